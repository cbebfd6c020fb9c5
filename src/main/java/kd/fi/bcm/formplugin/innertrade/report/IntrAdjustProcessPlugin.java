/*
 * Builds a dialog listing the model's leaf processes for journal entries as checkboxes, all
 * checked at first, and returns the ids of those left checked. afterCreateNewData stores the model
 * passed in by the caller, then builds the list. The checkbox area is created under one sign, and
 * the OK handler finds that area again by the same sign. Each checkbox carries the process id as
 * its number, and its checked state is set and read through a model field keyed by the process
 * number.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.CheckBox;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:内部交易过程弹窗插件
 */
public class IntrAdjustProcessPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Sign of the area holding the checkboxes. The click handler finds the area again by this
     * value, so both places must use it.
     */
    public static final String PROCESSPANEL = "processpanel";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stored first, because initProcessList runs right after and filters its query by
        // getModelId().
        getModel().setValue("model",getFormCustomParam("model"));
        initProcessList();
    }

    private void initProcessList() {
        List<QFilter> qFilters = new ArrayList<>();
        //默认只加载分录工序
        QFilter number = new QFilter("number", "in", new String[]{"EJE", "ADJ", "CADJ", "CCADJ"});
        // A process qualifies if its long number contains the EJE segment or its number is one of
        // the four listed codes. The model and leaf-only conditions are ANDed with this OR.
        QFilter qFilter = new QFilter("longnumber", "like", "%!EJE!%").or(number);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("isLeaf", "=", Boolean.TRUE));
        qFilters.add(qFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree", "id,number,name",
                qFilters.toArray(new QFilter[0]), "longnumber asc");

        Page page = new Page();
        Area area = new Area(PROCESSPANEL);
        area.setWidth(new LocaleString("300px"));
        for ( DynamicObject process : doc ) {
            CheckBox box = new CheckBox(
                    String.format("%s - %s", process.getString("number"), process.getString("name")),
                    process.getString("number"));
            box.setNumber(process.getString("id"));
            box.setHeight(new LocaleString("35px"));
            box.setCustomStyle(fieldAp -> fieldAp.setStyle(getItemStyle()));
            area.addElement(box);
        }
        page.addArea(area);
        setPage(getView(),page);
        page.updatePage(getView());
        // Runs only after updatePage, so the checkbox fields exist in the model by the time each
        // one is set to checked.
        for ( DynamicObject process : doc ) {
            getModel().setValue(process.getString("number"),true);
        }
    }

    private Style getItemStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        // A 15px left margin indents every checkbox; the other three sides are zero.
        margin.setLeft("15px");
        margin.setRight("0px");

        margin.setTop("0px");
        margin.setBottom("0px");
        style.setMargin(margin);
        return style;
    }

    /**
     * 按钮点击事件
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(btnKey)) {
            // Walks the area recorded when the page was built. Only CheckBox elements whose model
            // value reads as true add their number, parsed as a Long process id.
            Area area = getPage(getView()).findAreaBySign(PROCESSPANEL);
            List<Long> processIds = new ArrayList<>(16);
            for (Element element : area.getElementListList()) {
                if ( element instanceof  CheckBox) {
                    CheckBox box = (CheckBox) element;
                    if (Boolean.parseBoolean(getModel().getValue(box.getSign()).toString())) {
                        processIds.add(Long.valueOf(box.getNumber()));
                    }
                }
            }
            // An empty selection keeps the dialog open with an error instead of returning an empty
            // list.
            if (CollectionUtils.isEmpty(processIds)) {
                getView().showErrorNotification(ResManager.loadKDString("分录过程不能为空。", "IntrAdjustProcessPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The same id list is sent to the parent and also set as return data before the dialog
            // closes.
            getView().returnDataToParent(processIds);
            getView().setReturnData(processIds);
            getView().close();
        }
    }

}
