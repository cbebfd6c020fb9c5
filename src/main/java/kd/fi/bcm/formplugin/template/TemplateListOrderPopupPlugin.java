/*
 * Shows the templates of one model as draggable text fields in a popup and saves the order the
 * user drags them into as each template's sequence. On open, modelChange queries the templates and
 * filterVersionTemplate reduces them to one row per number, caching every id per number. bindEntry
 * then builds a Page with one element per template. A "drop" custom event rearranges the elements
 * inside that Page. OK writes positions 1..n through templateSequenceOrderSave; cancel asks to
 * save first when the order differs from the loaded one. The Page (getPage/setPage) and page-cache
 * keys carry state between requests.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 模板排序界面
 */
public class TemplateListOrderPopupPlugin extends AbstractBaseListPlugin implements DynamicPage {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click, which tells them apart by control key.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a String parameter from the opening form; the model field is
        // then disabled, so the list stays bound to this one model.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        // Header text in the same "number | name" form that bindEntry writes into each row.
        this.getModel().setValue("textfield", ResManager.loadKDString("编码 | 名称", "TemplateListOrderPopupPlugin_2", "fi-bcm-formplugin", new Object[0]));
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
        this.modelChange(modelId);
    }

    private boolean isFromWp(){
        // The parent form id decides both which templates are listed and which log text the OK
        // button writes.
        return "bcm_paperlist".equals(this.getView().getFormShowParameter().getParentFormId());
    }

    /**
     * 加载模板列表信息
     *
     * @param modelid 模型id
     */
    private void modelChange(String modelid) {
        // Stores the id under the same key name as the show parameter.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        Long modelId = LongUtil.toLong(modelid);
        QFilter qFilter = new QFilter("model", "=", modelId);
        boolean fromWp = isFromWp();
        // Called from a "bcm_paperlist" parent, only work-paper template types in the MERGE_WP
        // catalog are listed; otherwise common template types are listed and the filter is
        // extended by TemplatePermCrossUtil.
        if(fromWp){
            //工作底稿的模板
            qFilter.and("templatetype", "in", TemplateTypeEnum.getWPTypes());
            qFilter.and("templatecatalog.number", "=", TemplateCatalogEnum.MERGE_WP.getNumber());
        }else {
            //报表模板
            qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
            TemplatePermCrossUtil.dealTemplatePermClassFilter(modelId, qFilter, false);
        }
        // Sorted by sequence and then number, so the popup opens in the stored order, and
        // bindEntry records that order as positions 1..n.
        DynamicObjectCollection adjustStatus = QueryServiceHelper.query("bcm_templateentity", "id,number,name,sequence,versionnumber", qFilter.toArray(), ORDERBY_STR);
        // With no rows, no Page is ever stored, and click later shows the "no data" tip.
        if (!adjustStatus.isEmpty()) {
            DynamicObject statusDyn[] = this.filterVersionTemplate(adjustStatus.toArray(new DynamicObject[0]));
            this.bindEntry(statusDyn);
        }
    }

    private void bindEntry(DynamicObject[] adjustStatus) {
        this.getModel().beginInit();
        if (adjustStatus.length > 0) {
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            Long seq = 0L;
            for (int j = 0; j < adjustStatus.length; j++) {
                // The element sign comes from the template id, so it is unique per row;
                // rebuildPage and setDraggable find elements and controls by this sign.
                sign = "sign_" + adjustStatus[j].getString("id");
                TextEditElement textEditElement = this.createTextEditElement(adjustStatus[j].getString("number"), sign.toLowerCase(), width, 1, seq);
                // Records the 1-based load position; templateChangedSeq compares it with the
                // current position, e.g. the third row stores 3.
                textEditElement.addUserObject("seq", j + 1);
                // Holds the id of the version kept by filterVersionTemplate; the number is stored
                // too, so the save can reach every version sharing it.
                textEditElement.addUserObject("template_number_id", adjustStatus[j].getLong("id"));
                textEditElement.addUserObject("template_number", adjustStatus[j].getString("number"));
                area.addElement(textEditElement);
            }
            page.addArea(area);
            setPage(this.getView(), page);
            page.updatePage(this.getView());
            page.setChangeable(true);
            // Runs after updatePage, looking up each control by its element sign to make it both a
            // drag source and a drop target.
            this.setDraggable(page);
            // A second pass fills each field with "number | name", e.g. "T01 | Balance"; the
            // element itself was created with the number alone.
            for (int j = 0; j < adjustStatus.length; j++) {
                sign = "sign_" + adjustStatus[j].getString("id");
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append(adjustStatus[j].getString("number")).append(" | ").append(adjustStatus[j].getString("name"));
                this.getModel().setValue(sign, stringBuffer.toString());
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    private void setDraggable(Page page) {
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> {
            this.getView().getControl(e.getSign()).setDroppable(true);
            this.getView().getControl(e.getSign()).setDraggable(true);
        }));
    }

    /**
     * Every row gets the same look: a 30px-high left-aligned field with its label hidden and zero
     * label width.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, long seq) {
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

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // Only "drop" is handled; the Page is re-rendered and stored again, and drag is re-enabled
        // on the re-rendered controls.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = getPage(this.getView());
            boolean rebuildPageState = this.rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(this.getView());
                setPage(this.getView(), page);
                this.setDraggable(page);
            }
        }
    }

    private boolean rebuildPage(Page page, String command) {
        // msg[0] is used as the drop-target sign and msg[1] as the dragged element's sign.
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) (Object) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        Area targetArea = ((Element) (Object) target).getArea();
        // The target's index is taken before the dragged element is removed. With A,B,C,D,
        // dropping D on B gives index 1 and A,D,B,C. Dropping A on C gives index 2, leaving B,C,D
        // after removal and B,C,A,D after insertion.
        int i = targetArea.getElementListList().indexOf(target);
        Element dropElement = source;
        // Removing from both areas also covers a move between areas; this popup builds only one
        // area.
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);
        // Always true, so customEvent always re-renders after a drop.
        return true;
    }


    /**
     * Sort order of the template query, which also sets the initial positions.
     */
    private static String ORDERBY_STR = "sequence asc,number asc";

    /**
     * Page-cache key for the JSON map from template number to all ids with that number.
     */
    private static String NUMBER_LIST = "numberlist";

    private static String PANEL = "datapanel";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();
        // Nothing happens for either button unless the validator passes.
        if (!this.validator()) {
            return;
        }
        Page page = getPage(this.getView());
        // The Page is missing when no templates were loaded; cancel still closes, while OK only
        // shows the tip.
        if (page == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }
        Area area = (Area) page.seaechSign(PANEL);
        if (area == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }
        // The element list is in the current dragged order, which is what gets saved or compared.
        List<Element> elementList = area.getElementListList();
        switch (key) {
            case "btnok": {
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Saved before logging, and before returning true to the parent and closing.
                this.templateSequenceOrderSave(elementList);
                String opDescription = "";
                if (this.isFromWp()) {
                    opDescription = String.format(ResManager.loadKDString("工作底稿模板排序 %1$s%2$s", "TemplateListOrderPopupPlugin_4", "fi-bcm-formplugin", new Object[0]), new Object[]{OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName()});
                } else {
                    opDescription = String.format(ResManager.loadKDString("报表模板排序 %1$s%2$s", "TemplateListOrderPopupPlugin_3", "fi-bcm-formplugin", new Object[0]), new Object[]{OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName()});
                }
                writeLog(OpItemEnum.SAVE.getName(), opDescription);
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                this.getView().close();
                break;
            }
            case "btncancel": {
                // A true result means no row has moved, so the popup closes without asking.
                boolean seqSign = templateChangedSeq(elementList);
                if (!seqSign) {
                    // The "exit_save" callback id is handled in confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("模板顺序发生了变化，是否进行保存？", "MultiViewTemplateProcess_69", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                    break;
                } else {
                    this.getView().close();
                    break;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            // Yes saves like OK but writes no log; any other answer closes without saving.
            if (MessageBoxResult.Yes == e.getResult()) {
                Area area = (Area) getPage(this.getView()).seaechSign(PANEL);
                List<Element> elementList = area.getElementListList();
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }
                this.templateSequenceOrderSave(elementList);
                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                this.getView().close();
            } else {
                this.getView().close();
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A different model reloads the whole list through modelChange.
        if (key.equals("model")) {
            DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
            if (modelDyn != null) {
                this.modelChange(modelDyn.getString("id"));
            }
        }
    }

    /**
     * 过滤版本模板
     *
     * @param adjustStatus 未过滤的信息数据
     */
    private DynamicObject[] filterVersionTemplate(DynamicObject[] adjustStatus) {
        // stringListMap gathers every id per number across versions, while dyCollections keeps one
        // row per number in order of first appearance, which keeps the query's sort.
        Map<String, List<Long>> stringListMap = new HashMap<>(adjustStatus.length);
        Map<String, DynamicObject> dyCollections = new LinkedHashMap<String, DynamicObject>(adjustStatus.length);
        for (DynamicObject dynamicObject : adjustStatus) {
            List<Long> ids = new ArrayList<>(8);
            String number = dynamicObject.getString("number");
            // The row with the highest versionnumber wins, and on a tie the later row wins. For
            // number T01 with versions 1 then 2, the version-2 row is kept and the id list is
            // [id1, id2].
            if (!dyCollections.containsKey(number)
                    || dyCollections.get(number).getInt("versionnumber") <= dynamicObject.getInt("versionnumber")) {
                dyCollections.put(number, dynamicObject);
            }
            if (stringListMap.containsKey(number)) {
                stringListMap.get(number).add(dynamicObject.getLong("id"));
            } else {
                ids.add(dynamicObject.getLong("id"));
                stringListMap.put(number, ids);
            }
        }
        // For empty input the original array is returned as is.
        if (!dyCollections.isEmpty()) {
            adjustStatus = dyCollections.values().toArray(new DynamicObject[0]);
        }
        if (!stringListMap.isEmpty()) {
            // templateSequenceOrderSave reads this map back to give all versions of a number the
            // same sequence.
            this.getPageCache().put(NUMBER_LIST, JSONObject.toJSONString(stringListMap));
        }
        return adjustStatus;
    }

    /**
     * 保存顺序
     */
    private void templateSequenceOrderSave(List<Element> elementList) {
        DynamicObject entity = null;
        String stringListMap = this.getPageCache().get(NUMBER_LIST);
        // The cached JSON is turned back into a map from number to id list.
        Map<String, Object> hashMap = (Map<String, Object>) SerializationUtils.fromJsonString(stringListMap, HashMap.class);
        List<DynamicObject> notVersionTemplate = new ArrayList<>(hashMap.size());
        Map<String, String> templateId2Sequence = new HashMap<>(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            // Each entity carries only an id and a sequence, so the update below touches just the
            // sequence.
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
            Element obj = elementList.get(i);
            Long templateId = Long.valueOf(obj.getUserObject("template_number_id").toString());
            // The new sequence is the 1-based position in the current order; e.g. the first row
            // gets 1.
            int sequence = i + 1;
            String number = obj.getUserObject("template_number").toString();
            templateId2Sequence.put(Long.toString(templateId), Integer.toString(sequence));
            // A number with more than one id gets one update object per id, all with the same
            // sequence; otherwise only the element's own id is updated.
            if (hashMap.containsKey(number) && (hashMap.get(number)) instanceof List && ((List<Long>) (hashMap.get(number))).size() > 1) {
                for (Long id : ((List<Long>) hashMap.get(number))) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                    dynamicObject.set("id", id);
                    dynamicObject.set("sequence", sequence);
                    notVersionTemplate.add(dynamicObject);
                }
            } else {
                entity.set("id", templateId);
                entity.set("sequence", sequence);
                notVersionTemplate.add(entity);
            }
        }
        OperateOption op = OperateOption.create();
        //不更新修改时间
        op.setVariableValue("updateModifyDate", String.valueOf(false));
        SaveServiceHelper.update(notVersionTemplate.toArray(new DynamicObject[notVersionTemplate.size()]), op);
        List<Long> ids = notVersionTemplate.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Cached template data for every updated id is cleared, so readers see the new sequence.
        TemplateServiceHelper.removeTemplateModelCacheByIds(this.getModelId(), ids.toArray());
        // The map from template id to new sequence, both as strings, is put into the page cache.
        this.getPageCache().put(templateId2Sequence);
    }

    /**
     * 模板序号是否未修改
     */
    private boolean templateChangedSeq(List<Element> elementList) {
        for (int i = 0; i < elementList.size(); i++) {
            // Returns false at the first row whose load position differs from its current index
            // plus one; true means the order is unchanged.
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != i + 1) {
                return false;
            }
        }
        return true;
    }
}
