/*
 * Shows the model's reconciliation templates as a draggable column of text fields and saves the
 * order the user arranges as their sequence values. When the form's data is created, model and
 * scenario ids are copied from the show parameters into the form. The templates that apply to the
 * model, minus any the parent view cached as "nopermchecktmpl", are then loaded in
 * sequence-then-id order. Each template becomes a text element in the "datapanel" area that
 * carries its 1-based loaded position as "seq" and its id. A "drop" custom event moves the dragged
 * element to the target element's index and redraws the page. OK writes each element's current
 * 1-based position back as the template's sequence; cancel asks whether to save only when some
 * element's seq no longer matches its position.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 对账模板排序
 */
public class CheckTmplOrderPlugin extends AbstractBaseListPlugin implements DynamicPage {

    /**
     * Sign of the single area that holds every template element; click and confirmCallBack look it
     * up by this sign.
     */
    private static String PANEL = "datapanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stored in model fields so that listCheckTmpl can read the model back through getValueId.
        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Long scenarioId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", scenarioId);
        listCheckTmpl();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // When no page was built (no templates loaded), both buttons simply close the view because
        // there is nothing to reorder.
        if (getPage(getView()) == null && ("btnok".equals(key) || "btncancel".equals(key))) {
            getView().close();
            return;
        }
        Area area = (Area) getPage(getView()).seaechSign(PANEL);
        List<Element> elementList = area.getElementListList();
        // An empty area leaves both buttons without effect.
        if (CollectionUtils.isEmpty(elementList)) {
            return;
        }
        switch (key) {
            case "btnok":
                updateTmplsOrder(elementList);
                writeLog(OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
                // The parent receives true both as return data and through returnDataToParent,
                // signalling that the order was saved.
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                this.getView().close();
                break;
            case "btncancel":
                if (checkChangedSeq(elementList)){
                    getView().showConfirm(ResManager.loadKDString("对账模板顺序发生了变化，是否进行保存？", "CheckTmplOrderPlugin_1", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                }else {
                    getView().close();
                }
                break;
        }
    }

    /**
     * Compares each element's stored seq with its current 1-based index; e.g. after dragging the
     * third element to the top, index 0 holds seq 3, so it returns true on the first step.
     */
    private boolean checkChangedSeq(List<Element> elementList) {
        for (int i = 0; i < elementList.size(); i++) {
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != i + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载对账模板数据
     */
    private void listCheckTmpl() {
        Set<Long> allTmplIds = CheckUtil.getApplySceneTmpls(getValueId("model"), 0L);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getValueId("model"));
        String nopermCheckListStr = getView().getParentView().getPageCache().get("nopermchecktmpl");
        // When the parent view's cache holds a JSON list of ids under "nopermchecktmpl", those ids
        // are removed from the set before the query.
        if(StringUtils.isNotBlank(nopermCheckListStr)){
            List<Long> nopermList = (List<Long>)SerializationUtils.fromJsonString(nopermCheckListStr, List.class);
            allTmplIds.removeAll(nopermList);
        }
        qf.add("id", "in", allTmplIds);
        // Sorting by id after sequence keeps the order fixed when sequences tie; this order sets
        // the seq numbers that checkChangedSeq later compares.
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_checktmpl", "id,number,name", qf.toArray(), "sequence asc,id asc");
        bindEntry(tmpls);
    }

    /**
     * 绘制界面
     */
    private void bindEntry(DynamicObjectCollection tmpls) {
        // The model changes below sit between beginInit and endInit, and updateView then refreshes
        // the whole form.
        getModel().beginInit();
        if (tmpls.size() > 0) {
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            for (int j = 0; j < tmpls.size(); j++) {
                DynamicObject tmp = tmpls.get(j);
                // The sign comes from the template id; e.g. id 12345 gives "sign_12345", the key
                // used later to find the element's control and set its value.
                sign = "sign_" + tmp.getString("id");
                TextEditElement textEditElement = createTextEditElement(tmp.getString("number"), sign.toLowerCase(Locale.ENGLISH), width, 1);
                // seq records the loaded 1-based position for change detection, and
                // template_number_id is the id that updateTmplsOrder writes back.
                textEditElement.addUserObject("seq", j + 1);
                textEditElement.addUserObject("template_number_id", tmp.getLong("id"));
                textEditElement.addUserObject("template_number", tmp.getString("number"));
                area.addElement(textEditElement);
            }
            page.addArea(area);
            this.setPage(getView(), page);
            page.updatePage(getView());
            page.setChangeable(true);
            setDraggable(page);
            // Values are set in a second pass, after updatePage has created the controls, with
            // each field showing "number | name".
            for (DynamicObject tmpl : tmpls) {
                sign = "sign_" + tmpl.getString("id");
                this.setValue(sign, tmpl.getString("number") + " | " + tmpl.getString("name"));
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 创建文本元素
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        // The caller passes the template number as the element name; the label is hidden and has
        // zero width, so only the field value shows.
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setFieldStyle(1);
        textEditElement.setShowLabel(false);
        textEditElement.setHeight(new LocaleString("30px"));
        textEditElement.setLabelWidth(new LocaleString("0%"));
        textEditElement.setFieldTextAlign("left");
        textEditElement.setLock("new");
        return textEditElement;
    }

    /**
     * 修改模板顺序号
     */
    private void updateTmplsOrder(List<Element> elementList) {
        // Each template's new sequence is its 1-based position in the list; e.g. elements for ids
        // [7, 3] write sequence 1 to id 7 and 2 to id 3. Only id and sequence are set on the new
        // objects.
        List<DynamicObject> tmpList = new ArrayList(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");
            Long templateId = Long.valueOf(elementList.get(i).getUserObject("template_number_id").toString());
            int sequence = i + 1;
            tmpl.set("id", templateId);
            tmpl.set("sequence", sequence);
            tmpList.add(tmpl);
        }

        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false"); //设置变量值，让其保持原样
        op.setVariableValue("currentUserId", "false"); //设置变量值，让其保持原样
        SaveServiceHelper.update(tmpList.toArray(new DynamicObject[0]), op);
        // Drops cached bcm_checktmpl entities so that later reads pick up the new sequences.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = getPage(getView());
            // rebuildPage returns true in every case, so each drop redraws the page.
            boolean rebuildPageState = rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(getView());
                this.setPage(getView(), page);
                // Drag and drop flags are applied again after each redraw, just as bindEntry does
                // after the first draw.
                setDraggable(page);
            }
        }
    }

    /**
     * 按拖拽结果重排页面元素
     */
    private boolean rebuildPage(Page page, String command) {
        // By its use below, msg[0] is the sign of the drop target and msg[1] the sign of the
        // dragged element.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        Area targetArea = ((Element) target).getArea();
        Element dropElement = source;
        // The index is taken before removal. Dragging index 4 onto index 1 inserts at 1, before
        // the target. Dragging index 0 onto index 3 shifts the target to 2 on removal and then
        // inserts at 3, after it.
        int i = targetArea.getElementListList().indexOf(target);
        // Removing from both areas keeps the element from being listed twice when source and
        // target areas are the same.
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);
        return true;

    }


    /**
     * 设置为可拖拽
     */
    private void setDraggable(Page page) {
        // Every element is made both a drag source and a drop target, so any template can be
        // dropped onto any other.
        page.getAreaList().forEach((a) -> {
            a.getElementListList().forEach((e) -> {
                this.getView().getControl(e.getSign()).setDroppable(true);
                this.getView().getControl(e.getSign()).setDraggable(true);
            });
        });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            // Yes saves the displayed order and returns true to the parent, as OK does, but no log
            // entry is written here.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                Area area = (Area) getPage(getView()).seaechSign(PANEL);
                updateTmplsOrder(area.getElementListList());
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                this.getView().close();
            } else {
                getView().close();
            }
        }
    }

    /**
     * 取字段所选数据的id，未选时为0
     */
    private Long getValueId(String keyName) {
        DynamicObject obj = (DynamicObject) getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }

}
