/*
 * Lists the intelligent schedule schemes of the currently selected model and runs the toolbar
 * actions on them. Toolbar clicks go through itemClick to add, delete, enable, disable, run, show
 * the log, refresh or close. Enabling and disabling change the schemes, their schedules and jobs,
 * and then ScheduleManager. Editing and deleting are blocked while a scheme is enabled; manual
 * runs are blocked while it is disabled. The field newListFields is filled when the data provider
 * receives its fields and read in beforePackageData, which adds an executor-name column to each
 * page. Model changes refresh the list and store the user's choice.
 */
package kd.fi.bcm.formplugin.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.task.IntelligentScheduleHelper;

/**
 * @Description 智能调度列表
 */
public class IntellScheduleListPlugin extends AbstractBaseListPlugin {
    /**
     * Toolbar control key and its button keys, which itemClick matches against the clicked item
     * key.
     */
    private static final String TOOL_BAR_AP = "toolbarap1";
    private static final String BTN_ADD_NEW = "btn_addnew";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_EXEC = "btn_exec";
    private static final String BTN_LOG = "btn_log";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";

    private static final String BILL_LIST_AP = "billlistap";
    private static final String M_MODEL = "model";
    private static final String IS_ENABLE = "isenable";
    /**
     * Callback ids that route the delete confirmation and the closing of the edit and add forms
     * back to confirmCallBack and closedCallBack.
     */
    private static final String DELETE_CALL_BACK = "deleteCallback";
    private static final String EDIT_PLAN = "editPlan";
    private static final String ADD_PLAN = "addPlan";
    /**
     * Resource project under which every localized message of this list is loaded.
     */
    private static final String FORM_PLUGIN = "fi-bcm-formplugin";
    private static final String SHOW_EXECUTOR = "showexecutor";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Holds each list column named showexecutor, after it gets a bare DynamicProperty in the data
     * provider's setListFields. beforePackageData adds these properties to every page's row type.
     * Entries are only ever appended, never removed.
     */
    private List<ListField> newListFields = new ArrayList<>(10);

    /**
     * Connects three BillList events to this plugin's handlers: hyperlink clicks open a scheme,
     * and the data provider and package-data hooks together build the computed executor-name
     * column.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOL_BAR_AP);
    }

    /**
     * Opens the clicked scheme for editing in a main-window tab, but only while it is disabled.
     * For an enabled scheme, checkPlanStatusAndTips shows a tip and nothing opens.
     */
    private void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        checkPerm(BTN_ADD_NEW);
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object focusRowPkId = list.getFocusRowPkId();
        // The focus row key is parsed with Long.valueOf, so it must be a numeric primary key.
        if (!checkPlanStatusAndTips(Collections.singletonList(Long.valueOf(focusRowPkId.toString())))) {
            return;
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page id joins the class name, this page id, the app id, the user id and the row key,
        // for example ending in "-1024" for row 1024. A second click on the same row then finds
        // the existing tab and does not open another.
        String pageId = this.getClass().getSimpleName() + this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + focusRowPkId;
        // Reuse path: the existing tab is activated, and sendFormAction sends that view's pending
        // action out with this response.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {

            BillShowParameter param = new BillShowParameter();
            param.setPageId(pageId);
            param.setPkId(focusRowPkId);
            param.setFormId("bcm_intelschedule");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.EDIT);
            // When the editor closes, closedCallBack receives EDIT_PLAN and refreshes the list.
            param.setCloseCallBack(new CloseCallBack(this, EDIT_PLAN));
            // Without a parent view the form opens from this view. Otherwise the parent opens it,
            // and the parent's pending action is sent along.
            if (parentView == null) {
                this.getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), M_MODEL);
        // With a usable model, the field is set and the list is filtered to that model at once.
        if (modelId != null && !Objects.equals("0", modelId)) {
            this.getModel().setValue(M_MODEL, modelId);
            this.getBillListAp().setFilterParameter(getRefreshFilter());
        } else {
            // Without a model, the list gets a filter comparing 1 with 1 by inequality, so it
            // shows no scheme rows until a model is chosen.
            FilterParameter fp = new FilterParameter();
            fp.setFilter(new QFilter("1", "!=", 1));
            this.getBillListAp().setFilterParameter(fp);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    if (SHOW_EXECUTOR.equals(listField.getFieldName())) {
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(SHOW_EXECUTOR);
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    }
                }
                super.setListFields(listFields);
            }
        });
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        for (ListField newListField : newListFields) {
            e.getPageData().getDynamicObjectType().addProperty((DynamicProperty) newListField.getFieldProp());
        }
        for (DynamicObject pageDatum : e.getPageData()) {
            pageDatum.set(SHOW_EXECUTOR, setShowType(pageDatum.getDynamicObject("executor")));
        }
    }

    /**
     * Maps an executor reference to its name. A row with no executor gets "".
     */
    private String setShowType(DynamicObject dy) {
        return dy == null ? "" : dy.getString(NAME);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADD_NEW:
                showIntelligentSchedulePage();
                break;
            case BTN_DELETE:
                beforeDeleteRow();
                break;
            case BTN_ENABLE:
                changeStatus(Boolean.TRUE);
                break;
            case BTN_DISABLE:
                changeStatus(Boolean.FALSE);
                break;
            case BTN_EXEC:
                execSchedulePlan();
                break;
            case BTN_LOG:
                showLogList();
                break;
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_CLOSE:
                this.getView().close();
                break;
        }
    }

    /**
     * Runs the selected schemes once by hand. If any selected scheme is disabled, none runs.
     * Otherwise execPlan is called for each selected row, followed by one combined log entry and
     * one success message.
     */
    private void execSchedulePlan() {
        // Throws when nothing is selected, so the operation ends before anything is loaded.
        ListSelectedRowCollection selectedRows = getSelectedRowsOrTips();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_intelschedule", "id,number,name,isenable,executor", qFilter.toArray());
        ArrayList<String> disableNumbers = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            // An isenable of "0" marks a disabled scheme.
            if ("0".equals(dy.getString(IS_ENABLE))) {
                disableNumbers.add(dy.getString(NUMBER));
            }
        }
        // All or nothing. If S1 is enabled and S2 is disabled, the tip names only S2, and S1 is
        // not run either.
        if (!disableNumbers.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案[ %1$s ]状态为禁用，不能手动执行。", "IntellScheduleListPlugin_4", FORM_PLUGIN), String.join(", ", disableNumbers)));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // Each selected row is executed with the app id of this form's show parameter.
        selectedRows.forEach(row -> IntelligentScheduleHelper.execPlan(Long.parseLong(row.getPrimaryKeyValue().toString()), appId));
        StringBuilder sb = new StringBuilder();
        String opName = ResManager.loadKDString("执行", "IntellScheduleListPlugin_12", FORM_PLUGIN);
        for (DynamicObject schedule : dys) {
            // For schemes S1 "Plan A" and S2 "Plan B", the text becomes " S1 Plan A , S2 Plan B ,"
            // followed by the localized words for execute and success.
            sb.append(" ").append(schedule.getString(NUMBER)).append(" ").append(schedule.getString(NAME)).append(" ,");
        }
        sb.append(opName).append(this.getOperationStstusSuccess());
        writeLog(opName, sb.toString());
        this.getView().showSuccessNotification(ResManager.loadKDString("方案已全部手动执行。", "IntellScheduleListPlugin_5", FORM_PLUGIN));
    }

    /**
     * Returns the list selection. When it is empty, it throws KDBizException with a "select a
     * scheme first" message, which stops the caller before any load or change.
     */
    private ListSelectedRowCollection getSelectedRowsOrTips() {
        ListSelectedRowCollection selectedRows = getBillListAp().getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要执行操作的方案。", "IntellScheduleListPlugin_6", FORM_PLUGIN));
        }
        return selectedRows;
    }

    /**
     * 显示执行日志列表
     */
    private void showLogList() {
        // The page id ends in "-showLogList", so repeated clicks bring back the same log tab and
        // do not open new ones.
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId = this.getClass().getSimpleName() + this.getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + "showLogList";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(pageId);
            // The bill form id names the log entity whose rows are listed. The form id names the
            // list form that shows them, and the current model id is passed as custom parameter
            // model.
            showParameter.setBillFormId("bcm_intelschedule_log");
            showParameter.setFormId("bcm_intelschedule_logtemp");
            showParameter.setCustomParam("model", getModelId());
            if (parentView == null) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Enables or disables the selected schemes together with their schedules and jobs. isenable
     * and both status fields take "1" for enable and "0" for disable. Order: scheme and schedule
     * rows are saved, then ScheduleManager is told about each schedule and each job, then the
     * success message, the logs and a refresh.
     */
    private void changeStatus(Boolean enable) {
        String status = "status";
        String enableStatus = Boolean.TRUE.equals(enable) ? "1" : "0";
        ListSelectedRowCollection selectedRows = getSelectedRowsOrTips();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_intelschedule", "id,name,number,isenable,scheduleplanid", qFilter.toArray());
        ArrayList<String> schedulePlanIds = new ArrayList<>();
        ArrayList<String> jobIds = new ArrayList<>();
        // Keyed by scheme number, this map yields one operation log per distinct number.
        Map<String, String> schemeNumAndName = new HashMap<>(dys.length);
        // Maps a schedule plan id back to its scheme id, so a schedule without a job can be traced
        // to the scheme named in the error.
        Map<String, Long> idmap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dys) {
            dynamicObject.set(IS_ENABLE, enableStatus);
            schedulePlanIds.add(dynamicObject.getString("scheduleplanid"));
            idmap.put(dynamicObject.getString("scheduleplanid"), dynamicObject.getLong("id"));
            schemeNumAndName.put(dynamicObject.getString(NUMBER), dynamicObject.getString(NAME));
        }
        qFilter = new QFilter("id", "in", schedulePlanIds);
        DynamicObject[] scheduleDys = BusinessDataServiceHelper.load("sch_schedule", "id,status,job", qFilter.toArray());
        for (DynamicObject scheduleDy : scheduleDys) {
            // Enabling a schedule whose job is gone throws inside the loop, before any save, so no
            // scheme in the selection changes. The scheme's name is queried by id for the message.
            if (scheduleDy.getDynamicObject("job") == null && enable) {
                QFilter schemeQf = new QFilter("id", "=", idmap.get(scheduleDy.getString("id")));
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_intelschedule", NAME, new QFilter[]{schemeQf});
                String name = query.get(0).getString(NAME);
                throw new KDBizException(String.format(ResManager.loadKDString("方案%1$s调度被删除，请删除方案重新设置。", "IntellScheduleListPlugin_13", FORM_PLUGIN), name));
            }
            // Reached only with a job present, because the enable-without-job case has already
            // thrown. The schedule and job both get the new status, and the job id is collected.
            // When disabling, a schedule without a job is left unchanged here, but its plan id
            // still reaches disableSchedule below.
            if (scheduleDy.getDynamicObject("job") != null || enable) {
                scheduleDy.set(status, enableStatus);
                jobIds.add(scheduleDy.getString("job.id"));
                scheduleDy.getDynamicObject("job").set(status, enableStatus);
            }
        }
        // Both saves happen before the ScheduleManager calls.
        SaveServiceHelper.update(dys);
        SaveServiceHelper.update(scheduleDys);
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        for (String schedulePlanId : schedulePlanIds) {
            if (Boolean.TRUE.equals(enable)) {
                scheduleManager.enableSchedule(schedulePlanId);
            } else {
                scheduleManager.disableSchedule(schedulePlanId);
            }
        }
        for (String jobId : jobIds) {
            if (Boolean.TRUE.equals(enable)) {
                scheduleManager.enableJob(jobId);
            } else {
                scheduleManager.disableJob(jobId);
            }
        }
        String operation = Boolean.TRUE.equals(enable) ? ResManager.loadKDString("启用", "IntellScheduleListPlugin_8", FORM_PLUGIN) : ResManager.loadKDString("禁用", "IntellScheduleListPlugin_9", FORM_PLUGIN);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("方案%1$s成功。", "IntellScheduleListPlugin_7", FORM_PLUGIN), operation));
        // Writes one operation log for each number and name pair collected above.
        schemeNumAndName.forEach((k, v) -> this.writeOperationLog(operation, k, v, this.getOperationStstusSuccess()));
        refresh();
    }


    /**
     * Localized word for success, appended to the log texts.
     */
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "IntellScheduleListPlugin_10", FORM_PLUGIN);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case M_MODEL:
                if (e.getChangeSet()[0].getNewValue() == null) {
                    this.setValue(M_MODEL, e.getChangeSet()[0].getOldValue());
                    break;
                }
                refresh();
                saveUserSelect(e);
                break;
            default:
        }
    }

    /**
     * 保存用户上次选择的体系
     */
    private void saveUserSelect(PropertyChangedArgs e) {
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
        DynamicObject dobj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String modelId = dobj.getString("id");
        if (user == null) {
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModifier(RequestContext.get().getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setModel(modelId);
            userSelectModel.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(userSelectModel);
        } else {
            user.setModel(modelId);
            user.setOnlyModel(true);
            UserSelectServiceHelper.saveUserSelect(user);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case DELETE_CALL_BACK:
                if (result.equals(MessageBoxResult.Yes)) {
                    execDeleteRow();
                    refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "RptAdjustdListPlugin_52", FORM_PLUGIN));
                }
                break;
        }
    }

    /**
     * Deletes the selected schemes first. Then it deletes their schedules through the delete
     * operation of sch_schedule, and those schedules' jobs through sch_job. The job ids are read
     * from the schedule rows before any delete runs.
     */
    private void execDeleteRow() {
        ListSelectedRowCollection selectedRows = getBillListAp().getSelectedRows();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        // Loads full scheme objects by primary key, for their schedule plan ids and for the number
        // and name used in the log.
        DynamicObject[] intellScheduleDys = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_intelschedule"));
        List<String> schedulePlanIds = Arrays.stream(intellScheduleDys).map(dy -> dy.getString("scheduleplanid")).collect(Collectors.toList());
        // 获取调度任务和作业
        QFilter qf = new QFilter("id", "in", schedulePlanIds);
        DynamicObjectCollection scheduleDys = QueryServiceHelper.query("sch_schedule", "job", new QFilter[]{qf});
        // Each schedule's job reference, read as a string id, becomes the key list for the sch_job
        // delete.
        Object[] jobIds = scheduleDys.stream().map(dy -> dy.getString("job")).toArray();
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_intelschedule"), ids.toArray());
        OperationServiceHelper.executeOperate("delete", "sch_schedule", schedulePlanIds.toArray(), null);
        OperationServiceHelper.executeOperate("delete", "sch_job", jobIds, null);
        // Builds one log line listing " number name ," for each deleted scheme, followed by the
        // localized words for delete and success.
        StringBuilder sb = new StringBuilder();
        String opName = ResManager.loadKDString("删除", "IntellScheduleListPlugin_11", FORM_PLUGIN);
        for (DynamicObject schedule : intellScheduleDys) {
            sb.append(" ").append(schedule.getString(NUMBER)).append(" ").append(schedule.getString(NAME)).append(" ,");
        }
        sb.append(opName).append(this.getOperationStstusSuccess());
        writeLog(opName, sb.toString());
    }

    /**
     * Only asks for confirmation; the deletion itself happens in confirmCallBack. An empty
     * selection gets an error message. If any selected scheme is enabled, the tip from
     * checkPlanStatusAndTips appears and no prompt follows.
     */
    private void beforeDeleteRow() {
        BillList billListAp = getBillListAp();
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        if (selectedRows.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的行。", "IntellScheduleListPlugin_0", FORM_PLUGIN));
        } else if (checkPlanStatusAndTips(ids)) {
            this.getView().showConfirm(ResManager.loadKDString("确认删除此方案？", "IntellScheduleListPlugin_1", FORM_PLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CALL_BACK));
        }
    }


    /**
     * Returns true when none of the given schemes is enabled. Otherwise it shows one tip listing
     * the enabled numbers joined by commas, for example "S1,S3", and returns false.
     */
    private boolean checkPlanStatusAndTips(List<Long> ids) {
        ArrayList<String> numbers = getEnablePlanNumber(ids);
        if (!numbers.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案 %1$s 状态为启用，请禁用后再进行后续操作。",
                    "IntellScheduleListPlugin_2", FORM_PLUGIN), String.join(",", numbers)));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case EDIT_PLAN: case ADD_PLAN:
                refresh();
                break;
        }
    }


    /**
     * 查询启用的方案编码
     */
    private ArrayList<String> getEnablePlanNumber(List<Long> ids) {
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_intelschedule", "isenable,number",
                new QFilter("id", "in", ids).toArray());
        ArrayList<String> numbers = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            String status = dy.getString(IS_ENABLE);
            if ("1".equals(status)) {
                numbers.add(dy.getString(NUMBER));
            }
        }
        return numbers;
    }

    private BillList getBillListAp() {
        return this.getControl(BILL_LIST_AP);
    }


    /**
     * With a model, it reapplies the model filter, reloads the list and clears the selection, so
     * later toolbar actions start from an empty selection. Without a model, it only shows the
     * "select a model" tip.
     */
    private void refresh() {
        if (checkModelIsNull()) {
            return;
        }
        this.getBillListAp().setFilterParameter(getRefreshFilter());
        this.getBillListAp().refresh();
        this.getBillListAp().clearSelection();
    }

    /**
     * Filters rows to those whose model field equals the current model id.
     */
    private FilterParameter getRefreshFilter() {
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("model", "=", getModelId()));
        return fp;
    }

    /**
     * Opens a blank scheme form in a new main-window tab, passing the current model as custom
     * parameter model. No page id is set, so each click opens a fresh tab. Closing it fires
     * ADD_PLAN, which refreshes the list.
     */
    private void showIntelligentSchedulePage() {
        if (checkModelIsNull()) {
            return;
        }
        FormShowParameter params = new FormShowParameter();
        params.setStatus(OperationStatus.ADDNEW);
        params.setFormId("bcm_intelschedule");
        params.setCustomParam("model", getModelId());
        params.setCloseCallBack(new CloseCallBack(this, ADD_PLAN));
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(params);
    }

    /**
     * A model id of 0 means no model is chosen. The method then shows a tip and returns true, so
     * callers stop.
     */
    private boolean checkModelIsNull() {
        if (getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "IntellScheduleListPlugin_3", FORM_PLUGIN));
            return true;
        }
        return false;
    }
}
