/*
 * Runs the task record list page: it binds a custom data provider to the list control, limits rows
 * to the chosen model, and handles the new, start, stop, reset, refresh and delete buttons for the
 * selected rows. Most row actions share one order: require a selection, reject records the user
 * may only read, reload the records from the selected primary keys, check their status, call the
 * service helper, then refresh the list and report success. Delete waits for a confirm box and
 * start may wait for an end time dialog, so both finish in the callbacks. The provider listener is
 * attached again in each of those callbacks and after new data is created.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务业务模型-列表Plugin
 */
public class TaskRecordListPlugin extends AbstractBaseListPlugin {

    private static final String BTN_NEW = "btn_new";
    private static final String BTN_START = "btn_start";
    private static final String BTN_STOP = "btn_stop";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Key of the list control; every selection read, filter and refresh in this page goes through
     * it.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Field holding the chosen model. A change to it reloads the list, and an empty value blocks
     * creating records.
     */
    private static final String MODEL = "model";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        createListDataProviderListener();
    }

    /**
     * Makes the list fetch its rows through TaskRecordListProvider for the current model, with
     * progress columns turned off, so each page gets its filter member and permission class
     * columns filled.
     */
    private void createListDataProviderListener() {
        ((BillList) this.getControl(BILLLISTAP))
                .addCreateListDataProviderListener(args -> args.setListDataProvider(
                        new TaskRecordListProvider(this.getModelId(), false)));
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        createListDataProviderListener();
        this.refreshBillByUserSelect(new ArrayList<>(), true);
        // Applies the model filter once when the page opens. With no model chosen, the filter uses
        // model 0.
        this.refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW:
                this.createNewTaskRecord(itemKey);
                break;
            case BTN_START:
                this.startTaskRecord();
                break;
            case BTN_STOP:
                this.stopTaskRecord();
                break;
            case BTN_RESET:
                this.resetTaskRecord();
                break;
            case BTN_REFRESH:
                this.refreshBillList();
                break;
            case BTN_DELETE:
                // Delete runs the same selection and read-only checks as the other actions. The
                // removal itself happens only in confirmCallBack, and only after the user answers
                // Yes.
                if (!this.checkSelectRows()) return;
                if (!this.validatePerm(this.getSelectRows())) return;
                // 只有挂起状态的实例能被删除
                if (!this.validateStatusReverse(Arrays.asList(this.getSelectTaskRecords()), TaskReocrdStatusEnum.SUSPEND))
                    return;
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("确认要删除选中的实例吗？", "TaskRecordListPlugin_3", "fi-bcm-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The provider listener is attached again before the answer is handled, so the refresh
        // that follows still builds rows through TaskRecordListProvider.
        this.createListDataProviderListener();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                // Only a Yes result deletes. Cancel, or closing the box, leaves the records as
                // they are.
                if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResultValue())) {
                    this.deleteTaskRecord();
                    this.refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.createListDataProviderListener();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Closing the creation wizard reloads the list, whatever the wizard returned.
            case BTN_NEW:
                this.refreshBillList();
                break;
            case BTN_START:
                // The records are loaded again from the current selection. The end time dialog
                // opened from here returns null return data when it is closed without its OK, and
                // in that case the records are left as they are.
                if (null == closedCallBackEvent.getReturnData()) break;
                DynamicObject[] records = this.getSelectTaskRecords();
                //特殊处理：修改结束时间
                this.modifyTaskRecordEndTime(records, (Map<String, Object>) closedCallBackEvent.getReturnData());
                // The same loaded objects, now carrying the new endtime and scheduleid values, are
                // passed to the status change. Every selected record is set to running here, not
                // only the ones whose end time changed.
                this.modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING, records);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case MODEL:
                // Picking another model rebuilds the filter and clears the selection.
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the list filter from the model field and reloads the list. The model id is cached
     * in the page under KEY_MODEL_ID and falls back to 0 when no model is set, so the list then
     * shows only rows whose model equals 0.
     */
    private void refreshBillList() {
        Long modelId = 0L;
        if (null != this.getValue(MODEL)) modelId = this.getModelId();
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());

        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // Clears the selection so that no earlier pick carries over to the reloaded rows.
        billList.clearSelection();

        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
        // When LongUtil.isvalidLong accepts the id, records that the permission helper returns for
        // the NO data type in this model are excluded through an id not in filter.
        if (LongUtil.isvalidLong(modelId))
            fp.getQFilters().add(new QFilter("id", "not in",
                    TaskPermHelper.getPerm(modelId, "bcm_taskrecord",
                            new DataTypeEnum[]{DataTypeEnum.NO})));

        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Opens the creation wizard as a modal child page and passes the current model id as
     * KEY_MODEL_ID. The action id passed in becomes the close callback id, which closedCallBack
     * matches against btn_new to reload the list.
     */
    private void createNewTaskRecord(String actionId) {
        // 校验体系
        if (!this.validateModel()) return;

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("bcm_createtaskrecord_new");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("创建任务向导", "TaskRecordListPlugin_1", "fi-bcm-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    private boolean checkSelectRows() {
        return this.checkSelectRows(false);
    }

    /**
     * Returns true when at least one row is selected and, if single is set, no more than one.
     * Otherwise it shows the matching tip and returns false. Example: two rows with single true
     * show the choose-one-record tip.
     */
    private boolean checkSelectRows(boolean single) {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0)
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条记录。", "TaskRecordListPlugin_2", "fi-bcm-formplugin"));
        else if (single && selectedRows.size() > 1)
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TaskRecordListPlugin_6", "fi-bcm-formplugin"));
        else return true;
        return false;
    }

    private Set<Long> getSelectRows() {
        Set<Long> selectIds = new HashSet<>();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Each primary key is cast to Long, and a key that appears twice is kept once in the set.
        for (ListSelectedRow row : selectedRows) selectIds.add((Long) row.getPrimaryKeyValue());
        return selectIds;
    }

    /**
     * Starts the selected records. A single record that is already running or complete blocks the
     * whole batch. If any selected record has isforceclose set, the end time dialog opens and the
     * start finishes in closedCallBack; otherwise all selected records are set to running at once.
     */
    private void startTaskRecord() {
        if (!this.checkSelectRows()) return;
        if (!this.validatePerm(this.getSelectRows())) return;
        DynamicObject[] records = this.getSelectTaskRecords();
        // 已开始的实例无需再次开始
        DynamicObject dyn = Arrays.asList(records).stream().filter(
                        e -> Objects.equals(TaskReocrdStatusEnum.RUNNING.getValue(), e.getString("status"))
                                || Objects.equals(TaskReocrdStatusEnum.COMPLETE.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的实例中存在已开始的实例，请重新选择。", "TaskRecordListPlugin_7", "fi-bcm-formplugin"));
            return;
        }
        // Example: if three records are selected and one has isforceclose true, only that one goes
        // to the dialog, but all three are later set to running.
        List<DynamicObject> needModifyEndTimes = this.needModifyEndTime(Arrays.asList(records));
        if (CollectionUtils.isNotEmpty(needModifyEndTimes)) this.openEndTimePage(needModifyEndTimes);
        else this.modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING, records);
    }

    /**
     * Suspends the selected records. If any one of them is already suspended, validateStatus stops
     * the whole batch, so none of the others change either.
     */
    private void stopTaskRecord() {
        if (!this.checkSelectRows()) return;
        if (!this.validatePerm(this.getSelectRows())) return;
        DynamicObject[] records = this.getSelectTaskRecords();
        // 已挂起的实例无需再次挂起
        if (!this.validateStatus(Arrays.asList(records), TaskReocrdStatusEnum.SUSPEND)) return;
        this.modifyTaskRecordStatus(TaskReocrdStatusEnum.SUSPEND, records);
    }

    private void resetTaskRecord() {
        if (!this.checkSelectRows()) return;
        if (!this.validatePerm(this.getSelectRows())) return;
        DynamicObject[] records = this.getSelectTaskRecords();
        // 只有挂起状态的实例能被重置
        if (!this.validateStatusReverse(Arrays.asList(records), TaskReocrdStatusEnum.SUSPEND)) return;
        // The service helper receives the selected ids rather than the loaded records that passed
        // the status check.
        TaskRecordServiceHelper.resetTaskRecord(this.getSelectRows());
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }

    /**
     * Called only from confirmCallBack after a Yes. The service helper deletes the selected
     * records and returns their schedule ids, which are then removed through TaskScheduleHelper.
     */
    private void deleteTaskRecord() {
        Set<String> scheduleIds = TaskRecordServiceHelper.deleteTaskRecord(this.getSelectRows());
        //删除关联的定时计划
        TaskScheduleHelper.deleteSchedule(scheduleIds);
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }

    /**
     * Shared last step for start, stop and the end time callback: it applies the status through
     * the service helper, reloads the list and reports success.
     */
    private void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        TaskRecordServiceHelper.modifyTaskRecordStatus(statusEnum, records);
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }

    /**
     * 特殊处理：修改结束时间
     */
    private void modifyTaskRecordEndTime(DynamicObject[] records, Map<String, Object> returnData) {
        // Writes the dialog's endtime onto each isforceclose record among those passed in. A
        // record that already has a schedule id has that id queued for an end time update. A
        // record without one gets a new schedule, built from its id and the end time, stored in
        // scheduleid and added, unless the end time is null. The queued ids are updated in one
        // call at the end, even when the end time is null.
        Date endTime = (Date) returnData.get("endtime");
        List<DynamicObject> needModifyEndTimes = this.needModifyEndTime(Arrays.asList(records));
        List<String> updateScheduleIds = new ArrayList<>(needModifyEndTimes.size());
        for (DynamicObject e : needModifyEndTimes) {
            e.set("endtime", endTime);
            String scheduleId = e.getString("scheduleid");
            if (StringUtils.isNotEmpty(scheduleId))
                updateScheduleIds.add(scheduleId);
            else if (null != endTime) {
                //基于任务实例生成定时计划
                scheduleId = TaskScheduleHelper.createSchedule(e.getLong("id"), null, endTime);
                //记录定时计划id
                e.set("scheduleid", scheduleId);
                TaskScheduleHelper.addSchedule(scheduleId);
            }
        }
        //update schedulerCfg endTime.
        TaskScheduleHelper.updateTaskRecordEndTime(updateScheduleIds, endTime);
    }

    /**
     * Reloads the selected records by primary key, so status and flags come from the service
     * helper rather than from the list rows.
     */
    private DynamicObject[] getSelectTaskRecords() {
        return TaskRecordServiceHelper.loadTaskRecords(this.getSelectRows());
    }

    private boolean validateModel() {
        if (Objects.isNull(this.getValue(MODEL))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Picks out the records whose isforceclose flag is set; these are the ones that need an end
     * time before they start.
     */
    private List<DynamicObject> needModifyEndTime(List<DynamicObject> records) {
        return records.stream().filter(e -> (e.getBoolean("isforceclose"))
        ).collect(Collectors.toList());
    }

    /**
     * Returns false, with a tip naming the status, when any record has the given status. An empty
     * list passes.
     */
    private boolean validateStatus(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        DynamicObject dyn = records.stream()
                .filter(e -> Objects.equals(statusEnum.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("选择的实例中存在”%s“状态，请重新选择。", "TaskRecordListPlugin_4", "fi-bcm-formplugin"),
                            statusEnum.getName()));
            return false;
        }
        return true;
    }

    /**
     * Returns false when any record's status differs from the given one, so it passes only when
     * all records share that status; an empty list passes. Example: checking SUSPEND against one
     * suspended and one running record fails on the running one.
     */
    private boolean validateStatusReverse(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        DynamicObject dyn = records.stream()
                .filter(e -> !Objects.equals(statusEnum.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("选择的实例中存在非”%s“状态，请重新选择。", "TaskRecordListPlugin_4", "fi-bcm-formplugin"),
                            statusEnum.getName()));
            return false;
        }
        return true;
    }


    /**
     * Opens the end time dialog for the isforceclose records. A stored end time is offered only
     * when exactly one row is selected and that time is still in the future; otherwise the dialog
     * gets no end time.
     */
    private void openEndTimePage(List<DynamicObject> needModifyEndTimes) {
        // 仅单选时带出尚未过期的结束时间
        Date endTime = this.getSelectRows().size() == 1 ? needModifyEndTimes.get(0).getDate("endtime") : null;
        endTime = null != endTime && endTime.getTime() > System.currentTimeMillis() ? endTime : null;

        // 获取开始时间最大的记录
        List<Pair<Long, Date>> beginTimeList = needModifyEndTimes.stream().filter(
                        e -> Objects.equals(TaskRecordStartModeEnum.SCHEDULE_PLAN.getValue(), e.getString("startmode"))
                                && null != e.getDate("begintime"))
                .map(e -> Pair.onePair(e.getLong("id"), e.getDate("begintime")))
                .collect(Collectors.toList());
        // Sorts newest first, considering only schedule-plan records that have a begin time.
        // Example: begin times of 1000 ms and 5000 ms order as 5000, 1000, so the 5000 ms record
        // supplies maxBeginTime and the template name.
        beginTimeList.sort((o1, o2) -> Long.compare(o2.p2.getTime(), o1.p2.getTime()));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_taskrecord_endtime");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (null != endTime)
            formShowParameter.setCustomParam("endtime", endTime);
        if (CollectionUtils.isNotEmpty(beginTimeList)) {
            formShowParameter.setCustomParam("maxBeginTime", beginTimeList.get(0).p2);
            formShowParameter.setCustomParam("taskRecordName",
                    TaskRecordModel.dynObjToTaskRecordModel(beginTimeList.get(0).p1).getTaskTemplateModel().getName());
        }
        // The dialog closes back with the btn_start action id, which closedCallBack uses to finish
        // the start.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_START));
        this.getView().showForm(formShowParameter);
    }


    /**
     * Fails, with a tip, when any given id is among the records that TaskPermHelper returns for
     * the READ data type in the current model. An empty id set passes.
     */
    private boolean validatePerm(Set<Long> ids) {
        //选中的实例不能有只读权限
        Set<Long> onlyRead = TaskPermHelper.getPerm(this.getModelId(), "bcm_taskrecord",
                new DataTypeEnum[]{DataTypeEnum.READ});
        Long exist = ids.stream().filter(e -> onlyRead.contains(e)).findFirst().orElseGet(() -> null);
        if (null != exist) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的实例中存在绑定了”只读“权限类的实例，请重新选择。", "TaskRecordListPlugin_8", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

}
