/*
 * Maintains the ordered approval steps (bcm_flowstep records) of a chosen model and scheme in an
 * editable grid and writes them back on save. refreshEntry reloads the grid from the database and
 * keeps two page-cache entries: sourcestep, the ids it loaded, and isChange, a flag that the row
 * and property events set. Those events also renumber sort, enforce the row limit and reject
 * duplicate names or statuses. actionSave compares the grid with sourcestep: rows without a stepid
 * become new records, rows with one are reloaded and updated, and loaded ids no longer in the grid
 * are deleted together with their bcm_approvalauthority rows. Successful saves end with
 * refreshEntry, which resets the cache for the next save and for the close prompt.
 */
package kd.fi.bcm.formplugin.flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepInitHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StepModuleEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 合并流程环节设置
 */
public class FlowStepSettingFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    private static final String btn_save = "btn_save";
    private static final String btn_close = "btn_close";
    private static final String btn_allo = "btn_allo";
    private static final String advcon_toolbarap = "advcontoolbarap";
    /**
     * One sequence letter per position for ADJUST-scheme steps: row index i takes interseq.get(i),
     * so the nine letters match the nine-row limit actionSave enforces for that scheme before
     * reading them.
     */
    private static final List<String> interseq = Arrays.asList("a","b","c","d","e","f","g","h","i");
    
    private String getOperationSave(){
        return ResManager.loadKDString("新增保存", "FlowStepSettingFormPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {btn_save,btn_close,btn_allo,advcon_toolbarap });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }


    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // Moving a row leaves sort values stale, so every row is renumbered 1..n in its new
        // display order; afterAddRow and afterDeleteRow do the same.
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < stepColls.size(); i++){
            this.getModel().setValue("sort", i + 1, i);
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < stepColls.size(); i++){
            this.getModel().setValue("sort", i + 1, i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case btn_close:
                // The permission check's result decides whether unsaved edits prompt for a save;
                // when it is 0, or nothing changed since the last refresh, the form just closes.
                int is = BcmBasePluginUtil.checkPermission(this.getUserId(),this.getModelId(),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                        getView().getEntityId(),"4715a0df000000ac");
                if (getEntryEntityDataChange() && is != 0) {
                    // The answer comes back through confirmCallBack under the id
                    // close_save_confirm.
                    this.getView().showConfirm(
                            ResManager.loadKDString("当前数据已经发生变化，是否需要保存？",
                                    "FlowStepSettingFormPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_save_confirm", this));
                } else {
                    this.getView().close();
                }

                break;
            case btn_save:
                actionSave();
                break;
            case btn_allo:
                // Opens bcm_approvalauthorityview in a new main tab for the current model, then
                // logs a lookup.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_approvalauthorityview");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("model", this.getModelId());
                this.getView().showForm(showParameter);
                writeOperationLog(OpItemEnum.LOOKUP.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Any operation is cancelled while no model is selected (model id 0).
        if (this.getModelId() == 0) {
            args.setCancel(true);
        }
    }



    private void actionSave(){
        if(!this.checkBeforeSave()){
            this.getView().showTipNotification(ResManager.loadKDString("请填写完整信息", "FlowStepSettingFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return ;
        }

        //保存前先初始化流程环节
        FlowStepInitHelper.initFlowStep(String.valueOf(this.getModelId()));

        // Ids loaded by the last refreshEntry; after the loop it is reduced to the ids whose rows
        // the user removed, while updateStep collects the ids still present in the grid.
        Set<String> sourceStep = SerializationUtils.fromJsonString(getPageCache().get("sourcestep"), Set.class);
        Set<String> updateStep = new HashSet<>(10);
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");

        // String.valueOf turns a null scheme into the text "null", which takes the non-ADJUST
        // branches below.
        String comSchemeValue = String.valueOf(this.getValue("comscheme"));

        //为空直接删掉原有数据
        if(stepColls.size() == 0){
            DynamicObject modelvalue = (DynamicObject) this.getValue("model");
            QFilter filter = new QFilter("model", QCP.equals, modelvalue.getLong("id"));
            // With no rows left, every stored step of this model and scheme is removed by filter
            // rather than by id; START is included only for ADJUST, matching the types
            // refreshEntry shows.
            String[] stepTypes = StepModuleEnum.ADJUST.getCode().equals(comSchemeValue)
                    ? new String[]{FlowStepTypeEnum.START.getValue(),FlowStepTypeEnum.NOMAL.getValue(),FlowStepTypeEnum.END.getValue()}
                    : new String[]{FlowStepTypeEnum.NOMAL.getValue(),FlowStepTypeEnum.END.getValue()};
            filter.and("steptype", QCP.in, stepTypes);
            filter.and("module",QCP.equals,comSchemeValue);
            DeleteServiceHelper.delete("bcm_flowstep", filter.toArray());
            // Authorities are cleared only for ids that were loaded, matched on approvallevel
            // against those step ids.
            if(sourceStep.size() > 0){
                QFilter authFilter = new QFilter("approvallevel",QCP.in,LongUtil.toLongList(sourceStep));
                DeleteServiceHelper.delete("bcm_approvalauthority",authFilter.toArray());
            }
            refreshEntry();
            this.getView().showSuccessNotification(OpItemEnum.SAVE.getName()+ResultStatusEnum.SUCCESS.getName());
            return ;
        }

        /**
         * 批量更新所有的合并流程环节
         */
        List<DynamicObject> newstepLists = new ArrayList<DynamicObject>(10);
        List<DynamicObject> updateList = new ArrayList<DynamicObject>(10);

        // Checked before any step record is built, so a rejected ADJUST save writes no step and
        // leaves isChange as it was.
        if(StepModuleEnum.ADJUST.getCode().equals(comSchemeValue) && stepColls.size() > 9){
            getView().showTipNotification(
                    ResManager.loadKDString("调整抵销分录最高9级自定义审批流程。",
                            "FlowStepSettingFormPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return ;
        }

        for (int i = 0; i < stepColls.size(); i++) {
            DynamicObject stepColl = stepColls.get(i);
            String stepid = stepColl.getString("stepid"); //获取已经保存的行
            // A blank stepid marks a row added since the last refresh; refreshEntry fills stepid
            // for each loaded row.
            if (stepid == null || "".equals(stepid)) {//新增数据 ， 创建合并流程环节对象
                DynamicObject newStep = BusinessDataServiceHelper.newDynamicObject("bcm_flowstep");
                newStep.set("name", stepColl.get("name"));
                newStep.set("flowstatus", stepColl.get("flowstatus"));
                newStep.set("sort", i + 1);
                newStep.set("model", this.getValue("model"));
                newStep.set("creator", RequestContext.get().getCurrUserId());
                newStep.set("createtime", TimeServiceHelper.now());
                newStep.set("modifier", RequestContext.get().getCurrUserId());
                newStep.set("modifytime", TimeServiceHelper.now());
                // Step type depends on position: NOMAL by default, END for the last row and, for
                // ADJUST, START for the first, set after END so a single ADJUST row becomes START.
                // Example: three ADJUST rows give START, NOMAL, END with interseq a, b, c; three
                // MERGE rows give NOMAL, NOMAL, END.
                newStep.set("steptype",FlowStepTypeEnum.NOMAL.getValue());
                if(i == stepColls.size()-1){
                    newStep.set("steptype",FlowStepTypeEnum.END.getValue());
                }

                newStep.set("module",comSchemeValue);

                if(StepModuleEnum.ADJUST.getCode().equals(comSchemeValue)) {
                    if(i == 0){
                        newStep.set("steptype",FlowStepTypeEnum.START.getValue());
                    }
                    newStep.set("interseq",interseq.get(i));
                }

                newstepLists.add(newStep);
            } else {// 编辑
                // Existing rows are reloaded and overwritten, so fields the grid does not hold
                // keep their stored values; sort again follows the row's current position.
                DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(stepid, "bcm_flowstep");
                updateObject.set("name", stepColl.get("name"));
                updateObject.set("flowstatus", stepColl.get("flowstatus"));
                updateObject.set("sort", i + 1);
                updateObject.set("modifier", RequestContext.get().getUserId());
                updateObject.set("modifytime", TimeServiceHelper.now());
                updateObject.set("steptype",FlowStepTypeEnum.NOMAL.getValue());


                if(i == stepColls.size()-1){
                    updateObject.set("steptype",FlowStepTypeEnum.END.getValue());
                }
                updateObject.set("module",comSchemeValue);
                if(StepModuleEnum.ADJUST.getCode().equals(comSchemeValue)) {
                    if (i == 0) {
                        updateObject.set("steptype", FlowStepTypeEnum.START.getValue());
                    }
                    updateObject.set("interseq",interseq.get(i));
                }
                updateList.add(updateObject);
                updateStep.add(stepid);
            }
        }

        // What remains are ids loaded earlier but absent from the grid, e.g. loaded {1,2,3} and
        // kept {1,3} leaves {2}; those steps and their approval authorities are deleted.
        sourceStep.removeAll(updateStep);
        if(sourceStep.size() >0){
            QFilter filter = new QFilter("id",QCP.in,LongUtil.toLongList(sourceStep));
            DeleteServiceHelper.delete("bcm_flowstep",filter.toArray());
            QFilter authFilter = new QFilter("approvallevel",QCP.in,LongUtil.toLongList(sourceStep));
            DeleteServiceHelper.delete("bcm_approvalauthority",authFilter.toArray());
        }

        // Updates and inserts are saved as two batches, each only when it is non-empty.
        if(updateList.size() > 0) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        
        if(newstepLists.size() > 0) {
            SaveServiceHelper.save(newstepLists.toArray(new DynamicObject[0]));
        }
        // Reloading rebuilds sourcestep with the new ids and clears isChange, which the
        // close-confirm path relies on.
        refreshEntry();
        writeOperationLog(this.getOperationSave(),ResultStatusEnum.SUCCESS.getName());
        this.getView().showSuccessNotification(OpItemEnum.SAVE.getName()+ResultStatusEnum.SUCCESS.getName());
    }

    private boolean checkBeforeSave(){
        // Fails when no model is chosen or any row lacks a name or flow status; an empty grid
        // passes, which lets actionSave delete all steps.
        boolean flag = true;
        DynamicObject modelvalue = (DynamicObject) this.getValue("model");
        if(modelvalue == null){
            flag = false;
            return flag;
        }
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject stepColl : stepColls){
            if(StringUtils.isEmpty(stepColl.getString("name")) || StringUtils.isEmpty(stepColl.getString("flowstatus"))) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id from UserSelectUtil is put into the model field, and refreshEntry then
        // loads that model's steps.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        this.getModel().setValue("model", modelId);
        refreshEntry();
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        //新增行后标记数据已变更
        getPageCache().put("isChange","true");
        // Adding a row shifts positions, so all rows are renumbered before the limit check.
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < stepColls.size(); i++){
            this.getModel().setValue("sort", i + 1, i);
        }
        // Ten rows is the cap. With eleven rows, deleting index 9 shifts the eleventh row into
        // index 9, and the saved name, status and stepid of the old tenth row are written back
        // onto it, so the first ten rows keep their contents and the extra one is dropped.
        if(stepColls.size() > 10){
            Object stepname = this.getModel().getValue("name",9);
            Object stepstatus = this.getModel().getValue("flowstatus",9);
            Object savedStepId = this.getModel().getValue("stepid",9);

            this.getModel().deleteEntryRow("entryentity",9);
            this.getModel().setValue("name",stepname,9);
            this.getModel().setValue("flowstatus",stepstatus,9);
            this.getModel().setValue("stepid",savedStepId,9);
            this.getView().showTipNotification(
                    ResManager.loadKDString("最多只能定义10个审批环节。",
                            "FlowStepSettingFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        //删除行后标记数据已变更
        getPageCache().put("isChange","true");
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");
        for(int i = 0; i < stepColls.size(); i++){
            this.getModel().setValue("sort", i + 1, i);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Each selected row is checked, and only if it has been saved (it has a stepid).
        for (int rowIndex : e.getRowIndexs()) {
        // A saved step that appears as flowstep or laststep in any bcm_flowdealinfo record blocks
        // the whole delete; the event is cancelled at the first such row, so no selected row is
        // removed.
        String id = (String)this.getModel().getValue("stepid",rowIndex);
        if(StringUtils.isNotEmpty(id)){
            QFilter filter = new QFilter("flowstep", QCP.equals, Long.parseLong(id));
            filter.or("laststep",QCP.equals,Long.parseLong(id));
            if(QueryServiceHelper.exists("bcm_flowdealinfo", filter.toArray())){
                getView().showTipNotification(ResManager.loadKDString(
                        "已审批步骤不允许删除。","FlowStepSettingFormPlugin_9","fi-bcm-formplugin",new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only name and status edits set the flag; sort and audit columns do not.
        if("name".equals(propName)||"flowstatus".equals(propName)) {
            getPageCache().put("isChange","true");
        }
        // Changing model or scheme discards unsaved grid edits and reloads the stored steps.
        if ("model".equals(propName) || "comscheme".equals(propName)){
            refreshEntry();
        }
        
        DynamicObjectCollection stepColls = this.getModel().getEntryEntity("entryentity");

        // A duplicate exists when there are fewer distinct non-empty names than non-empty names,
        // e.g. A, B, A gives 2 < 3, and the name in the current row is then cleared. Empty names
        // are ignored, so several blank rows are allowed.
        if("name".equals(propName) &&
                stepColls.stream().map(dy->dy.getString("name")).filter(StringUtils::isNotEmpty).distinct().count() <
                        stepColls.stream().map(dy->dy.getString("name")).filter(StringUtils::isNotEmpty).count()){
            getModel().setValue("name","",getModel().getEntryCurrentRowIndex("entryentity"));
        }

        // Same rule for flow status: each non-empty status may be used by one row only.
        if("flowstatus".equals(propName) &&
                stepColls.stream().map(dy->dy.getString("flowstatus")).filter(StringUtils::isNotEmpty).distinct().count() <
                        stepColls.stream().map(dy->dy.getString("flowstatus")).filter(StringUtils::isNotEmpty).count()){
            getModel().setValue("flowstatus","",getModel().getEntryCurrentRowIndex("entryentity"));

        }
    }

    private void refreshEntry(){
        DynamicObject modelvalue = (DynamicObject) this.getValue("model");
        String comSchemeValue = String.valueOf(this.getValue("comscheme"));
        // With no model the grid is emptied and sourcestep is left unchanged.
        if(modelvalue == null){
            getPageCache().put("isChange","false");
            getModel().deleteEntryData("entryentity");
            return;
        }
        getModel().deleteEntryData("entryentity");

        QFilter filter = new QFilter("model",QCP.equals,modelvalue.getLong("id"));
        String selectFields = "id,number,name,sort,flowstatus,creator.name,createtime,modifier.name,modifytime";
        //根据方案筛选，按排序号排序
        if(StepModuleEnum.ADJUST.getCode().equals(comSchemeValue)) {
            // ADJUST loads START, NOMAL and END steps of the ADJUST module; any other scheme value
            // loads NOMAL and END steps of the MERGE module.
            filter.and(new QFilter("module", QCP.equals, StepModuleEnum.ADJUST.getCode()));
            filter.and("steptype", QCP.in, new String[]{FlowStepTypeEnum.START.getValue(),FlowStepTypeEnum.NOMAL.getValue(),FlowStepTypeEnum.END.getValue()});
        }else{
            filter.and(new QFilter("module", QCP.equals, StepModuleEnum.MERGE.getCode()));
            filter.and("steptype", QCP.in,new String[]{FlowStepTypeEnum.NOMAL.getValue(),FlowStepTypeEnum.END.getValue()});
        }
        DynamicObject[] steps = BusinessDataServiceHelper.load("bcm_flowstep", selectFields, filter.toArray(),"sort");
        Set<String> ids = new HashSet<>(10);
        // With no stored steps an empty id set is cached, so a later save treats every row as new
        // and deletes nothing by id.
        if (steps == null || steps.length == 0) {
            getPageCache().put("isChange","false");
            getPageCache().put("sourcestep", SerializationUtils.toJsonString(ids));
            return;
        }
        // Rows are created in one batch and filled by index in sort order; stepid carries the
        // record id that actionSave and beforeDeleteRow use.
        this.getModel().batchCreateNewEntryRow("entryentity", steps.length);
        for (int i = 0; i < steps.length; i++) {
            this.getModel().setValue("name", steps[i].get("name"), i);
            this.getModel().setValue("sort", steps[i].get("sort"), i);
            this.getModel().setValue("flowstatus", steps[i].get("flowstatus"), i);
            this.getModel().setValue("creator", steps[i].get("creator.name"), i);
            this.getModel().setValue("createtime", steps[i].getDate("createtime"), i);
            this.getModel().setValue("modifier", steps[i].get("modifier.name"), i);
            this.getModel().setValue("modifytime", steps[i].getDate("modifytime"), i);
            this.getModel().setValue("stepid", steps[i].getString("id"), i);
            ids.add(steps[i].getString("id"));
        }
        getPageCache().put("sourcestep", SerializationUtils.toJsonString(ids));

        // Reset last, after every row has been filled, so the freshly loaded grid counts as
        // unchanged.
        getPageCache().put("isChange","false");
    }

    private  boolean getEntryEntityDataChange(){
        String isChange = getPageCache().get("isChange");
        // A missing cache entry counts as unchanged.
        return "true".equals(isChange) ? true : false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("save_confirm".equals(callBackId)) {
            // For save_confirm, Yes saves and any other answer reloads from the database, dropping
            // the edits.
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                actionSave();
            } else {
                refreshEntry();
            }
        } else if ("close_save_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                // On confirm the form stays open if data is incomplete; when actionSave is reached
                // the form closes only if the save went through, so a limit check keeps it open.
                if(!this.checkBeforeSave()){
                    this.getView().showTipNotification(ResManager.loadKDString("请填写完整信息", "FlowStepSettingFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return ;
                }
                actionSave();
                // refreshEntry is the only place that clears isChange, and actionSave calls it
                // only on the paths that finish writing; a flag that is still true means the save
                // stopped early.
                if (getEntryEntityDataChange()) {
                    return ;
                }
            }
            // Reached for any answer other than Yes, and after a save that cleared the flag.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
