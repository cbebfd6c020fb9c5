/*
 * Dialog plugin for editing mappings between float areas of a report template and XML sub-table
 * codes, exchanged with the parent as one string of area：code pairs joined by semicolons. On new
 * data, initData parses the floatmapping parameter into entry rows and fills the tempfloatarea
 * dropdown from the template named by templateid. Editing xmlsubcode checks the code against the
 * serialized subTableCds list. The OK button validates the rows, then returns the rebuilt string
 * to the parent and closes. Warnings are shown on the parent view and pushed with sendFormAction.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能说明：集成方案启用附件配置 报表浮动范围 映射XML子表
 *
 */
public class ISSchemeFloatAreaMappingPlugin extends AbstractBaseFormPlugin {

    /**
     * Field keys of the entry grid columns: the chosen float area and the XML sub-table code.
     */
    private static final String COMB_TEMP_FLOAT = "tempfloatarea";
    private static final String XML_SUB_CODE = "xmlsubcode";

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_OK);
    }

    //打开页面读已有信息

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.initData();
    }

    //初始化数据源

    private void initData() {
        String floatMapping = (String) this.getFormCustomParam("floatmapping");
        // Pairs are split on ; and each pair on the full-width colon, so an ASCII colon inside an
        // area stays part of it. For example, R1：S1;R2 yields rows (R1, S1) and (R2, no code), and
        // an empty parameter still yields one row with an empty area.
        String[] split = floatMapping.split(";");
        ArrayList<String> floatAreas = new ArrayList<>(split.length);
        ArrayList<String> xmlSubCodes = new ArrayList<>(split.length);
        for (String s : split) {
            String[] parts = s.split("：");
            floatAreas.add(parts[0]);
            xmlSubCodes.add(parts.length > 1 ? parts[1] : null);
        }
        buildCombItem(this.getFormCustomParam("templateid"));
        if (split.length - 1 > 0) {
            // Adds split.length - 1 rows, so the grid ends with one row per pair only if it
            // already holds one row.
            this.getModel().batchCreateNewEntryRow("entryentity", split.length - 1);
        }
        // Values are written between beginInit and endInit so they are loaded as the model's
        // initial data.
        this.getModel().beginInit();
        for (int i = 0; i < split.length; i++) {
            this.getModel().setValue(COMB_TEMP_FLOAT, floatAreas.get(i), i);
            if (xmlSubCodes.get(i) != null) {
                this.getModel().setValue(XML_SUB_CODE, xmlSubCodes.get(i), i);
            }
        }
        this.getModel().endInit();

    }

    //根据模板ID构建“报表浮动范围”下拉

    private void buildCombItem(Object tempid) {
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity","id,data", new QFilter[]{new QFilter("id", "=", tempid)});//模板ID ： temp模板中的data
        // Items go into a HashSet, so the dropdown order follows set iteration rather than
        // template order.
        Set<ComboItem> tempComboIts = new HashSet<>(16);

        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(temp.getString("data"));
        Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        PositionInfo position;
        // Each area contributes the dynamic range of every base point, plus its own area range
        // when it has extend info.
        for (PositionInfo aPostionInfoSet : postionInfoSet) {
            position = aPostionInfoSet;
            for (BasePointInfo basePointInfo : position.getBasePoints()) {
                ComboItem tempComboIt = new ComboItem();
                tempComboIt.setCaption(new LocaleString(basePointInfo.getDynaRange()));
                tempComboIt.setValue(basePointInfo.getDynaRange());
                tempComboIts.add(tempComboIt);
            }
            ExtendInfo extendInfo = position.getExtendInfo();
            if (extendInfo != null) {
                ComboItem tempComboIt = new ComboItem();
                tempComboIt.setCaption(new LocaleString(position.getAreaRange()));
                tempComboIt.setValue(position.getAreaRange());
                tempComboIts.add(tempComboIt);
            }
        }
        ComboEdit tempComboEdit = (ComboEdit) this.getControl(COMB_TEMP_FLOAT);
        tempComboEdit.setComboItems(new ArrayList<>(tempComboIts));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            ArrayList<String> mappings = new ArrayList<>(entryentity.size());
            boolean chekFlag = true;
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dyn = entryentity.get(i);
                // An empty area aborts the whole save, and the message gives the 1-based row
                // number.
                if (StringUtils.isEmpty(dyn.getString(COMB_TEMP_FLOAT))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“报表浮动范围”不能为空，请检查第%d行。", "ISSchemeFloatAreaMappingPlugin_0", "fi-bcm-formplugin", new Object[0]), i + 1));
                }
                //xml子表不能重复

                if (chekFlag) {
                    // Each row is compared with the rows after it, and rows with an empty code are
                    // skipped. Once one duplicate is found checking stops, so only the first pair
                    // is reported, e.g. rows 2 and 4 both holding S1.
                    for (int j = i + 1; j < entryentity.size(); j++) {
                        if (!StringUtils.isEmpty(dyn.getString(XML_SUB_CODE)) && dyn.getString(XML_SUB_CODE).equals(entryentity.get(j).get(XML_SUB_CODE))) {
                            chekFlag = false;
                            this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("“XML子表标识”不能重复，请检查第%1$d行和第%2$d行。", "ISSchemeFloatAreaMappingPlugin_2", "fi-bcm-formplugin", new Object[0]), i + 1, j + 1));
                            break;
                        }
                    }
                }
                mappings.add(dyn.getString(COMB_TEMP_FLOAT) + "：" + dyn.getString(XML_SUB_CODE));
            }

            // On a duplicate the dialog stays open. sendFormAction pushes the parent view's
            // pending actions so the notice queued on the parent reaches the client.
            if (!chekFlag) {
                this.getView().sendFormAction(this.getView().getParentView());
                return;
            }
            // The rows are joined back in the same area：code;area：code form that initData parses.
            this.getView().returnDataToParent(String.join(";", mappings));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (XML_SUB_CODE.equals(e.getProperty().getName())) {
            // Only a non-empty new value is checked. A code missing from subTableCds, or an absent
            // list, just raises a warning, and the value stays in the field.
            if (!"".equals(e.getChangeSet()[0].getNewValue().toString())) {
                String newValue = e.getChangeSet()[0].getNewValue().toString();
                ArrayList<String> subTbaleCds = (ArrayList<String>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("subTableCds"));
                if (subTbaleCds == null || !subTbaleCds.contains(newValue)) {
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("XML文件中对应的报表不包含这个子表，请检查填写是否正确。", "ISSchemeFloatAreaMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }

    }
}
