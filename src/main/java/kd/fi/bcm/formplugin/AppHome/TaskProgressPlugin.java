/*
 * Shows the progress of one task batch, chosen for the current model, scenario, year and period,
 * on a dashboard card. When the card is created or refreshed, the "statuscategory" combo is filled
 * with the batches found for those dimensions, and the first one is selected. refreshInfo then
 * draws the status-count chart, the remaining-time label, the drill-through link and the template
 * name. Only on the progress-list card form does it also filter the bill list to the batch's user
 * tasks. That bill list uses a custom data provider that adds report completion and commit
 * progress to each page of rows.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskProgressPlugin extends TaskChartCardPlugin {


    private static final String BASEINFO = "baseinfo";
    private static final String ENDTIME = "endtime";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Dimension keys checked by validateDim before anything loads; "entity" is absent, so
     * hasEntity returns false.
     */
    public static final List<String> ALL_DIM_INFO = Arrays.asList("model", "scenario", "year", "period");
    /**
     * Set to true once the custom data provider is attached, so refreshBillList can attach it
     * later if the bill list was missing when registerListener ran.
     */
    private boolean hasAddListener = false;


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(BASEINFO);
        this.createListDataProviderListener();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // With all four dimensions valid, the combo is rebuilt first, and then the card is drawn
        // for whatever value that rebuild selected; otherwise the card is cleared.
        if (validateDim(ALL_DIM_INFO)) {
            this.initTaskRecordList();
            this.refreshInfo(this.getStatusCategory());
        } else {
            this.cleanInfo();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BASEINFO: this.baseinfo(); break;
            default: break;
        }
    }


    @Override
    public void refreshData() {
        // The combo is rebuilt in both branches, and this method does not call refreshInfo itself.
        // When the dimensions are invalid, initTaskRecordList empties the combo and its value
        // before cleanInfo hides the detail controls.
        if (validateDim(ALL_DIM_INFO)) {
            this.initTaskRecordList();
        }else{
            this.initTaskRecordList();
            this.cleanInfo();
        }
    }

    @Override
    public void refreshInfo(String taskrecordId) {
        setTitle(taskrecordId);
        // refreshTaskRecordInfo runs before refreshBillList because the list filter and column
        // names need the loaded batch; an empty id gives a null model and so an empty list.
        refreshChart(null, getAllDimInfo(ALL_DIM_INFO), getTaskStatusData(taskrecordId));
        TaskRecordModel recordModel = refreshTaskRecordInfo(taskrecordId);
        refreshBillList(taskrecordId, recordModel);

    }

    /**
     * Turns status codes into display names and keeps the helper's iteration order in a
     * LinkedHashMap; an empty id returns null rather than an empty map.
     */
    private LinkedHashMap<String, Integer> getTaskStatusData(String statusCategory){
        if (StringUtils.isEmpty(statusCategory)) {
            return null;
        }
        Map<String, Integer> map = UserTaskHelper.getTaskRecordStatusCount(Long.valueOf(statusCategory));
        LinkedHashMap<String, Integer> resultMap = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String name = TaskStatusEnum.getEnumByCode(entry.getKey()).getName();
            resultMap.put(name, entry.getValue());
        }
        return resultMap;
    }

    @Override
    public String getTitleDefalut() {
        return ResManager.loadKDString("任务进度", "TaskProgressPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public String getStatusColor(Object statusEnum,String statusName){
        return TaskStatusEnum.getStatusColor(statusName);
    }

    @Override
    protected int getItemMaxNum() {
        return 4;
    }

    @Override
    protected boolean hasEntity() {
        // Always false, because ALL_DIM_INFO never contains "entity".
        return ALL_DIM_INFO.contains("entity");
    }

    private void cleanInfo() {
        // Passing nulls to refreshBillList leaves the bill list with no rows, so nothing from the
        // previously shown batch stays visible.
        setTitle(getStatusCategory());
        cleanChart();
        getView().setVisible(false, BASEINFO, ENDTIME);
        this.refreshBillList(null, null);
    }

    private void initTaskRecordList() {
        ComboEdit comboEdit = (ComboEdit) getControl("statuscategory");

        Long modelId = this.getModelId();
        Long scenarioId = getCtrlId("scenario");
        Long yearId = getCtrlId("year");
        Long periodId = getCtrlId("period");

        // If any of the four ids is invalid, the combo is emptied and cleared before any query is
        // made.
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(scenarioId) || !LongUtil.isvalidLong(yearId) || !LongUtil.isvalidLong(periodId)) {
            comboEdit.setComboItems(Collections.emptyList());
            setValue("statuscategory", null);
            return;
        }

        // The scenario, year and period ids are keyed by system dimension number; the model id is
        // passed to the loader separately.
        Map<String, Long> dimMap = new HashMap<>(3);
        dimMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
        dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
        dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
        List<TaskRecordModel> recordModelList = UserTaskHelper.loadTaskRecordByDataSet(modelId, dimMap);

        List<ComboItem> items = new ArrayList<>(recordModelList.size());
        for (TaskRecordModel e : recordModelList) {
            // Each item shows the template name and stores the batch id as a string, which
            // getStatusCategory later returns and Long.valueOf parses.
            items.add(new ComboItem(new LocaleString(e.getTaskTemplateModel().getName()), String.valueOf(e.getId())));
        }
        comboEdit.setComboItems(items);

        // The first loaded batch becomes the default selection; an empty result sets the value to
        // null.
        String selectValue = null;
        if (CollectionUtils.isNotEmpty(recordModelList)) {
            selectValue =  String.valueOf(recordModelList.get(0).getId());
        }
        setValue("statuscategory", selectValue);
    }

    /**
     * 穿透任务列表
     */
    private void baseinfo() {
        // Needs a selected batch; refreshTaskRecordInfo hides this link when the selection is
        // empty.
        Long taskRecordId = Long.valueOf(this.getStatusCategory());
        TaskRecordModel recordModel = UserTaskHelper.loadTaskRecord(taskRecordId);
        // A suspended batch only shows a tip, and the user task list is not opened.
        if(TaskReocrdStatusEnum.SUSPEND == recordModel.getTaskRecordStatus()){//任务批次暂停时
            getView().showTipNotification(ResManager.loadKDString("任务已暂挂", "TaskProgressPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TaskOpenMenuHelper.openUserTaskList(getView(), this.getModelId(), taskRecordId);
    }

    private TaskRecordModel refreshTaskRecordInfo(String statusCategory){
        if(StringUtils.isEmpty(statusCategory)){
            getView().setVisible(false, BASEINFO, ENDTIME);
            return null;
        }
        Long taskRecordId  = Long.valueOf(statusCategory);
        TaskRecordModel recordModel = UserTaskHelper.loadTaskRecord(taskRecordId);
        if(null != recordModel.getEndTime()){
            Label endTime = getControl(ENDTIME);

            // Remaining milliseconds, converted to days with one decimal place, HALF_UP. For
            // example, 100,000,000 ms / 86,400,000 = 1.157…, shown as 1.2.
            long remainTime = recordModel.getEndTime().getTime() - System.currentTimeMillis();
            if(remainTime > 0){
                BigDecimal t = new BigDecimal(remainTime).divide(new BigDecimal(86400000), 1, RoundingMode.HALF_UP);
                endTime.setText(String.format(ResManager.loadKDString("任务剩余时间：%s天。", "TaskProgressPlugin_4", "fi-bcm-formplugin", new Object[0]), t));
            }else{
                // Also covers a remaining time of exactly zero.
                endTime.setText(ResManager.loadKDString("任务已结束", "TaskProgressPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
        }

        int permResult = BcmBasePluginUtil.checkPermission(getUserId(), this.getModelId(), getBizAppId(), "bcm_usertasklist", "47150e89000000ac");
        // The drill-through link is hidden only when checkPermission returns 0 and the user has no
        // root permission for the model; in every other case it is shown.
        boolean permflag = permResult == 0  && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()));
        getView().setVisible(!permflag, BASEINFO);
        // 无结束时间时不显示剩余时间
        getView().setVisible(null != recordModel.getEndTime(), ENDTIME);
        Label statusLabel = (Label) getControl("taskstatusname");
        statusLabel.setText(recordModel.getTaskTemplateModel().getName());
        return recordModel;
    }

    /**
     * 刷新单据列表
     * @param statusCategory 任务批次id
     * @param recordModel 任务批次
     */
    private void refreshBillList(String statusCategory, TaskRecordModel recordModel) {
        // 仅任务进度列表卡片有单据列表
        if(!Objects.equals("bcm_card_taskprogresslist", getView().getFormShowParameter().getFormId())){
            return;
        }
        // Attaches the provider here if registerListener found no bill list control at that point.
        if(! hasAddListener){
            this.createListDataProviderListener();
        }
        BillList billList = getControl(BILLLISTAP);
        FilterParameter fp = new FilterParameter();
        if (StringUtils.isEmpty(statusCategory) || null == recordModel) {
            // The condition "1" = 2 never holds, so the list loads no rows when no batch is
            // selected.
            fp.getQFilters().add(new QFilter("1", "=", 2));
        } else {
            fp.getQFilters().add(new QFilter("taskrecord", "=", Long.valueOf(statusCategory)));
            // Adds the permission filter that TaskPermHelper builds from the batch's template id,
            // on top of the batch filter.
            fp.getQFilters().add(TaskPermHelper.getDisMemberPerm(Long.valueOf(recordModel.getTaskTemplateId())));
        }
        // Clears the selection before the new filter is applied, so rows selected under the
        // previous batch do not remain selected.
        billList.clearSelection();
        billList.setQueryFilterParameter(fp);
        // 设置列名称
        this.setColumnDimName(recordModel);
        billList.refresh();
    }

    private void createListDataProviderListener() {
        if(null == getControl(BILLLISTAP)){
            return;
        }
        hasAddListener = true;
        ((BillList)getControl(BILLLISTAP)).addCreateListDataProviderListener(args -> args.setListDataProvider(new ListDataProvider(){
            private static final String REPORTCOMPLETE = "reportcomplete";
            private static final String REPORTCOMMIT = "reportcommit";
            private List showProps = Lists.newArrayList(
                    new DynamicSimpleProperty(REPORTCOMPLETE, String.class, "-"),
                    new DynamicSimpleProperty(REPORTCOMMIT, String.class, "-")
            );
            @Override
            public DynamicObjectCollection getData(int start, int limit){
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned unchanged, so rows.get(0) below always has a row to
                // read.
                if(rows.isEmpty()){
                    return rows;
                }
                // Adds the two string properties with "-" as their default, so rows without
                // progress data show "-".
                showProps.forEach(e -> rows.getDynamicObjectType().getProperties().add((DynamicSimpleProperty) e));

                // The batch is loaded from the first row's user task; the taskrecord filter keeps
                // every row on the page in that batch.
                TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(UserTaskModel.dynToModel(rows.get(0).getLong("id")).getTaskrecord());
                //构造key为UserTaskId，value为OrgId
                Map<Long, Long> usertaskAndOrgIds = rows.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> TaskOperateHelper.getEntityMemberId(e)));
                Map<Long, Tuple<Integer, Integer, Integer>> reportProgressMap = TaskRecordServiceHelper.getUserTaskReportProgress(taskRecord, usertaskAndOrgIds);

                for(DynamicObject row : rows){
                    Tuple<Integer, Integer, Integer> reportPregress = reportProgressMap.get(row.getLong("id"));
                    // p1 is the denominator for both columns, with p2 for completion and p3 for
                    // commit. Rows with no tuple, or with p1 of zero, keep "-", which also avoids
                    // a zero denominator.
                    if(null != reportPregress && reportPregress.p1 > 0){
                        row.set(REPORTCOMPLETE, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p2, reportPregress.p1)));
                        row.set(REPORTCOMMIT, TaskCommonHelper.convertProgress(Pair.onePair(reportPregress.p3, reportPregress.p1)));
                    }
                }
                return rows;
            }
        }));
    }

    private void setColumnDimName(TaskRecordModel recordModel) {
        // Without a batch, the Entity tree model is used. An unrecognised tree model also falls
        // back to Entity below, so the sign passed for the membernumber and membername columns is
        // never null.
        String disDimension = (null != recordModel ? recordModel.getTaskTemplateModel().getDisdimensionentity() : SysDimensionEnum.Entity.getMemberTreemodel());
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByMemberTreemodel(disDimension);
        TaskCommonHelper.setColumnDimNumAndName(getView(), getModelId(), new String[]{"membernumber", "membername"}, (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
    }

}
