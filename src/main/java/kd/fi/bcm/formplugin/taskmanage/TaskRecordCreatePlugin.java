/*
 * Runs a four-step wizard that creates a task instance from a task template and saves it with its
 * user tasks. Step one picks a template from a list, step two fills one mandatory member F7 per
 * filter dimension, step three reviews report templates per activity and their exception
 * templates, and step four sets notice, start and close options before a confirm triggers
 * saveTaskRecord. Each request rebuilds state from the page cache, which holds the serialized
 * record model, the copied template model, the activity tab manager and the filter field map.
 * INIT_FILTER_FLAG and INIT_ACTIVITY_FLAG mark which dynamic panels are already built, and
 * removing a flag forces that panel to rebuild on the next tab switch.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskSwitchStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateFilterdim;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.notice.TaskNoticeContentHelper;
import kd.fi.bcm.business.taskmanage.notice.TaskTplNoticeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Wizard form plugin; the instance fields below only memoize values within one request, and
 * anything that must outlive the request has to be written back to the page cache.
 */
public class TaskRecordCreatePlugin extends AbstractBaseListPlugin implements DynamicPage, ClickListener, TabSelectListener, MainPage, TaskRecordCreateBase {
    /**
     * Keys of the four wizard tabs in step order; the last one turns the next button into the
     * finish button.
     */
    private static final String TAB_STEP1 = "tabpageap";
    private static final String TAB_STEP2 = "tabpageap1";
    private static final String TAB_STEP3 = "tabpageap2";
    private static final String TAB_STEP4 = "tabpageap3";
    private static final String TIP_INFO1 = "tipinfo";
    private static final String TIP_INFO2 = "tipinfo1";
    private static final String TIP_INFO3 = "tipinfo2";
    private static final String TIP_INFO4 = "tipinfo3";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String BTN_PRE = "btnprev";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTN_ADD_TPL = "addtpl";
    private static final String BTN_DELETE_TPL = "deletetpl";
    private static final String TAB_VIEW = "guidecontent";
    private static final String NOTICECONTENT = "noticecontent";
    private static final String PARSEDIM = "parsedim";
    /**
     * Page cache key for the id of the template row selected in step one.
     */
    private static final String CACHE_TASK_TPL_ID = "CACHE_TASK_TPL_ID";
    private static final String TAB_FILTER_DIM = "filterflex";
    /**
     * Page cache key for the serialized map from lowercase filter field key to a (dimension id,
     * dimension number) pair.
     */
    private static final String CACHE_TASK_TPL_FILTER_DIM_MAP = "filterDimMap";
    /**
     * While this flag is in the page cache, buildFilterPanel skips rebuilding; confirmTaskTemplate
     * removes it when a different template is copied.
     */
    private static final String INIT_FILTER_FLAG = "INIT_FILTER_FLAG";
    /**
     * While this flag is in the page cache, buildActivityPanel skips rebuilding; changing a filter
     * member or the template removes it.
     */
    private static final String INIT_ACTIVITY_FLAG = "INIT_ACTIVITY_FLAG";
    private static final String BILL_LIST_AP_ENTITY = "billlistapentity";
    private static final String COMBO_ACTIVITY = "activitylist";
    private static final String TAB_CHECKTPL = "checktpltab";
    private static final String CHECKTPL = "checktpl";
    private static final String EXCEPTIONTPL = "exceptiontpl";
    public static final String PANEL_EXCEPTIONTPL = "exceptiontplpanel";
    /**
     * Per-request copy of the activity tabs built in step three; saveTaskRecord reads the cached
     * one when this is null.
     */
    private TaskActivityTabManager taskActivityTabManager;
    /**
     * Per-request copy of the record being built; every setter call must be followed by
     * cacheTaskRecordModel or the change is lost at the end of the request.
     */
    private TaskRecordModel taskRecordModel;
    private static final String CACHE_TASK_RECORD_MODEL_KEY = "taskRecordModel";
    /**
     * Per-request copy of the template model, a copy of the selected template rather than the
     * template row itself.
     */
    private TaskTemplateModel taskTemplateModel;

    public void initialize() {
        super.initialize();
    }

    /**
     * Listeners have to be registered again on each request because controls are recreated, which
     * includes the filter F7 fields that buildFilterPanel added dynamically.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnprev", "btnnext", "addtpl", "deletetpl");
        Tab topTab = this.getControl("guidecontent");
        topTab.addTabSelectListener(this);
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
        PermClassEntityHelper.setPermClassFilter(this.getControl("permclass"), this.getModelId());
        // The keys come from the cached filter map, so this is a no-op until step two has been
        // built; keys whose control no longer exists are skipped inside addF7SelectListener.
        this.addF7SelectListener(this.getFilterDimMapFromCache().keySet().toArray(new String[0]));
        // The check-template tab reuses tabSelected, which tells the two tabs apart by the source
        // control key.
        topTab = this.getControl("checktpltab");
        topTab.addTabSelectListener(this);
    }

    /**
     * Sets up a fresh wizard: caches the model id, loads or creates the record model, lists the
     * selectable templates and fills the notice placeholder combo.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        this.loadTaskRecordModel();
        this.refreshTaskTplList();
        this.initNoticeDim(this.getModelId());
        // With a null group id the distribution list gets a filter that matches no rows, so it
        // starts empty.
        this.refreshDisList((String)null);
        // These three fields are enabled later by their switches: begintime by the scheduled start
        // mode, endtime by forceclose and channel by noticeswitch.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"begintime", "endtime", "channel"});
        this.getView().setVisible(false, new String[]{"exceptiontplpanel"});
    }

    /**
     * Mirrors each edited field into the record model and caches it again; dynamic filter F7
     * fields are checked first because their keys are not known at compile time.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (this.getFilterDimMapFromCache().containsKey(keyName)) {
            this.updateTaskRecordModelFilterDimMember(keyName);
        } else {
            TaskRecordModel recordModel = this.getTaskRecordModel();
            boolean enable;
            String startmode;
            boolean forceclose;
            Date begintime;
            Date endtime;
            switch (keyName) {
                case "activitylist":
                    // Switching the activity stores its id in the page cache and marks the
                    // exception sub page for refresh, so refreshCheckTpl reloads whichever inner
                    // tab is showing.
                    this.setCurrentActivityId(this.getPageCache(), (String)e.getChangeSet()[0].getNewValue());
                    this.refreshTemplateDistributionPage(true);
                    this.refreshCheckTpl(((Tab)this.getView().getControl("checktpltab")).getCurrentTab());
                    break;
                case "noticeswitch":
                    enable = (Boolean)this.getModel().getValue(keyName);
                    // The boolean switch maps to the enable or disable enum value; turning it off
                    // also disables and clears the channel.
                    recordModel.setNotice(enable ? TaskSwitchStatusEnum.ENABLE.getValue() : TaskSwitchStatusEnum.DISABLE.getValue());
                    this.setEnable(enable, "channel");
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "channel":
                    recordModel.setMessageNoticeMode((String)this.getModel().getValue(keyName));
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "noticecontent":
                    recordModel.setNoticeContent(this.getModel().getValue("noticecontent"));
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "permclass":
                    DynamicObject value = (DynamicObject)this.getModel().getValue(keyName);
                    // A cleared permission class is stored as null rather than zero.
                    recordModel.setPermClass(value == null ? null : value.getLong("id"));
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "startmode":
                    startmode = (String)this.getModel().getValue(keyName);
                    recordModel.setStartMode(startmode);
                    // Only the scheduled start mode keeps a begin time editable; any other mode
                    // disables the field and setEnable clears its value.
                    this.setEnable(Objects.equals(TaskRecordStartModeEnum.SCHEDULE_PLAN.getValue(), startmode), "begintime");
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "forceclose":
                    forceclose = (Boolean)this.getModel().getValue(keyName);
                    // Force close off clears endtime; saveTaskRecord also drops the end time when
                    // this is disabled.
                    recordModel.setForceClose(forceclose ? TaskSwitchStatusEnum.ENABLE.getValue() : TaskSwitchStatusEnum.DISABLE.getValue());
                    this.setEnable(forceclose, "endtime");
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "begintime":
                    begintime = (Date)this.getModel().getValue(keyName);
                    recordModel.setBeginTime(begintime);
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "endtime":
                    endtime = (Date)this.getModel().getValue(keyName);
                    recordModel.setEndTime(endtime);
                    this.cacheTaskRecordModel(recordModel);
                    break;
                case "parsedim":
                    // append the selected dimension placeholder to the notice content
                    Object content = this.getValue("noticecontent");
                    // The multilingual notice content arrives as a locale map; only the current
                    // locale text gets the chosen placeholder appended, for example text "Hello"
                    // plus placeholder X becomes "HelloX".
                    if (content instanceof Map) {
                        LocaleString tem = LocaleString.fromMap((Map)content);
                        tem.setLocaleValue(tem.getLocaleValue() + e.getChangeSet()[0].getNewValue());
                        this.getModel().setValue("noticecontent", tem.getLocaleValue());
                    }
            }
        }

    }

    /**
     * Disabling a field also clears it, so a value typed before the switch was turned off does not
     * remain in the form.
     */
    private void setEnable(boolean enable, String keyName) {
        this.getView().setEnable(enable, new String[]{keyName});
        if (!enable) {
            this.setValue(keyName, (Object)null);
        }

    }

    /**
     * Maps the edited F7 key to its dimension id via the cached filter map and writes the chosen
     * member id into every record entry for that dimension, with 0 when cleared.
     */
    private void updateTaskRecordModelFilterDimMember(String key) {
        LinkedHashMap<String, Pair<Long, String>> filterDimMap = this.getFilterDimMapFromCache();
        Pair<Long, String> dimPair = (Pair)filterDimMap.get(key);
        List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = this.getTaskRecordModel().getTaskRecordModelFilterMemEntry();

        for (TaskRecordModelFilterMemEntry entry : taskRecordModelFilterMemEntry) {
            if (Objects.equals(entry.getDimensionId(), dimPair.p1)) {
                DynamicObject value = (DynamicObject)this.getValue(key);
                entry.setMemberId(value == null ? 0L : value.getLong("id"));
            }
        }

        this.cacheTaskRecordModel(this.getTaskRecordModel());
        // Dropping the activity flag forces step three to rebuild, because the templates it offers
        // depend on the scenario, year and period fields read by buildActivityPanel.
        this.getPageCache().remove("INIT_ACTIVITY_FLAG");
    }

    /**
     * Only the next button is handled; nextCheck validates the step that was current when the
     * click arrived.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        String currentTabKey = this.getCurrentTabKey();
        switch (key) {
            case "btnnext":
                this.nextCheck();
                // Step 4 checks run in beforeClick (checkStep4_2), so a failed check cancels the
                // click before this point; a passed one reaches checkStep4's exit-guide confirm.
                if ("tabpageap3".equals(currentTabKey)) {
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs before click on the last tab, so a failed time or notice check cancels the click and
     * the exit confirm from checkStep4 is never shown.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String eKey = source.getKey();
        switch (eKey) {
            case "btnnext":
                if ("tabpageap3".equals(this.getCurrentTabKey()) && !this.checkStep4_2()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds one activity-template row of the record with no backing data object; the caller
     * supplies the activity, the template and the cycle-table flag.
     */
    private TaskRecordModelActTplEntry createRecordModelActTplEntry(Long activityId, Long templateId, boolean isCycleTable) {
        TaskRecordModelActTplEntry subEntry = new TaskRecordModelActTplEntry((DynamicObject)null);
        subEntry.setActivityId(activityId);
        subEntry.setTemplateId(templateId);
        subEntry.setCycleTable(isCycleTable);
        return subEntry;
    }

    /**
     * Only a Yes on the exit-guide confirm saves and closes; if saveTaskRecord throws, close is
     * never reached and the wizard stays open.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("exitGuideCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            this.saveTaskRecord();
            this.getView().close();
        }

    }

    /**
     * Keeps the selected template id in the page cache for later requests; clearing the selection
     * removes it, so checkStep1 then fails.
     */
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList)evt.getSource();
        String key = billList.getKey();
        if ("billlistap".equals(key)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                // Without an id, getTaskTemplateId returns 0 and LongUtil.isvalidLong rejects it.
                this.getPageCache().remove("CACHE_TASK_TPL_ID");
            } else {
                Object taskTemplateId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                this.getPageCache().put("CACHE_TASK_TPL_ID", taskTemplateId.toString());
            }
        }

    }

    /**
     * Copies the selected template only when it differs from the source of the current copy, so
     * going back and forth with the same selection keeps the filter and activity input already
     * entered.
     */
    private void confirmTaskTemplate() {
        Long taskTemplateId = this.getTaskTemplateId();
        if (LongUtil.isvalidLong(taskTemplateId)) {
            TaskTemplateModel oldTaskTplModel = this.getTaskTemplateModel();
            // getComeFrom holds the source id of the copy; for example a copy of template 100 has
            // 100 there, so reselecting 100 does nothing while selecting 200 makes a new copy.
            if (!Objects.equals(taskTemplateId, oldTaskTplModel.getComeFrom())) {
                this.taskTemplateModel = TaskTemplateHelper.copyTaskTemplate(LongUtil.toLong(taskTemplateId));
                // The fresh copy is cached and both init flags are removed, so steps two and three
                // are rebuilt for the new template.
                this.getPageCache().put("CACHE_TASK_TPL_MODEL", ObjectSerialUtil.toByteSerialized(this.taskTemplateModel));
                this.getPageCache().remove("INIT_FILTER_FLAG");
                this.getPageCache().remove("INIT_ACTIVITY_FLAG");
            }
        }
    }

    /**
     * Dispatches the next-button check by the current guide tab; the third step has no check.
     */
    private void nextCheck() {
        String currentTabKey = this.getCurrentTabKey();
        switch (currentTabKey) {
            case "tabpageap":
                this.checkStep1();
                break;
            case "tabpageap1":
                this.checkStep2();
                break;
            case "tabpageap2":
                this.checkStep3();
                break;
            case "tabpageap3":
                this.checkStep4();
                break;
            default:
                break;
        }

    }

    /**
     * Handles both tab controls: the inner check-template tab only reloads its content, while
     * guide tab switches validate step one and build the panel of the step being entered.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab sourceTab = (Tab)tabSelectEvent.getSource();
        String sourceTabKey = sourceTab.getKey();
        String currentTab = tabSelectEvent.getTabKey();
        if ("checktpltab".equals(sourceTabKey)) {
            this.refreshCheckTpl(currentTab);
        } else {
            // This runs on every guide tab switch, so entering a later step without a selected
            // template shows an error and activates step one again.
            this.checkStep1();
            switch (currentTab) {
                case "tabpageap1":
                    // The template copy must exist before buildFilterPanel reads its filter
                    // dimensions.
                    this.confirmTaskTemplate();
                    this.buildFilterPanel();
                    break;
                case "tabpageap2":
                    this.buildActivityPanel();
                    break;
                default:
                    break;
            }

            // The next button reads "finish" on the last tab and "next" on all others.
            Map<String, Object> captionInfo = new HashMap(16);
            if ("tabpageap3".equals(currentTab)) {
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("完成", "TaskRecordCreatePlugin_1", "fi-bcm-formplugin", new Object[0])));
            } else {
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("下一步", "TaskRecordCreatePlugin_0", "fi-bcm-formplugin", new Object[0])));
            }

            this.getView().updateControlMetadata("btnnext", captionInfo);
        }
    }

    /**
     * Requires a selected template; on failure it shows an error and activates the first tab.
     */
    private void checkStep1() {
        Long taskTplId = this.getTaskTemplateId();
        if (!LongUtil.isvalidLong(taskTplId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择任务模板。", "TaskRecordCreatePlugin_4", "fi-bcm-formplugin", new Object[0]));
            Tab tab = this.getControl("guidecontent");
            tab.activeTab("tabpageap");
        }

    }

    /**
     * Requires every filter F7 field to hold a member; for merge-type templates it also rejects a
     * filter combination that already has a merge task instance.
     */
    private void checkStep2() {
        Map<String, Pair<Long, String>> filterDimMap = this.getFilterDimMapFromCache();
        boolean allInput = true;
        // An empty filter map means the template has no filter dimensions, so the step passes on
        // the first check.
        if (filterDimMap.size() > 0) {
            for (Map.Entry<String, Pair<Long, String>> entry : filterDimMap.entrySet()) {
                if (this.getValue(entry.getKey()) == null) {
                    allInput = false;
                    break;
                }
            }
        }

        if (!allInput) {
            this.getView().showErrorNotification(ResManager.loadKDString("过滤维度需要全部填写。", "TaskRecordCreatePlugin_3", "fi-bcm-formplugin", new Object[0]));
            ((Tab)this.getControl("guidecontent")).activeTab("tabpageap1");
        } else {
            // Builds a map from dimension number to chosen member id; for example field "year"
            // mapped to (7, "Year") with entry member 501 gives {"Year": 501}.
            if (this.getTaskTemplateModel().getType() == TaskTemplateModel.TypeEnum.MERGE) {
                Map<String, Long> dimMap = new HashMap(4);
                // Collectors.toMap throws IllegalStateException if two entries share a dimension
                // id, so the record keeps one entry per dimension.
                Map<Long, Long> dimMemberMap = (Map)this.getTaskRecordModel().getTaskRecordModelFilterMemEntry().stream().collect(Collectors.toMap((e) -> {
                    return e.getDimensionId();
                }, (e) -> {
                    return e.getMemberId();
                }));
                filterDimMap.entrySet().forEach((e) -> {
                    dimMap.put(e.getValue().p2, dimMemberMap.get(e.getValue().p1));
                });
                boolean isExist = TaskRecordServiceHelper.existDimByMergeTask(this.getModelId(), dimMap);
                if (isExist) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该情景、财年、期间下已存在合并任务实例，请检查。", "TaskRecordCreatePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    ((Tab)this.getControl("guidecontent")).activeTab("tabpageap1");
                }
            }

        }
    }

    private void checkStep3() {
    }

    /**
     * Saving happens only in confirmCallBack once the user answers Yes.
     */
    private void checkStep4() {
        this.getView().showConfirm(ResManager.loadKDString("将按以上设置生成任务实例并关闭向导，是否继续？", "TaskRecordCreatePlugin_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitGuideCallBack", this));
    }

    /**
     * Returns false if any check fails; begin and end times are combined with a short-circuit AND,
     * while both notice checks always run so each missing notice field gets its own tip.
     */
    private boolean checkStep4_2() {
        boolean flag = this.validateTime("begintime") && this.validateTime("endtime");
        TaskRecordModel recordModel = this.getTaskRecordModel();
        // With notices enabled a message channel is required.
        if (TaskSwitchStatusEnum.ENABLE == recordModel.getNotice() && StringUtils.isEmpty(recordModel.getMessageNoticeMode())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“消息渠道”。", "TaskRecordCreatePlugin_9", "fi-bcm-formplugin", new Object[0]));
            flag = false;
        }

        // With notices enabled the notice text for the current locale must be non-empty.
        if (TaskSwitchStatusEnum.ENABLE == recordModel.getNotice() && (null == recordModel.getNoticeContent() || StringUtils.isEmpty(recordModel.getNoticeContent().getLocaleValue()))) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入“通知内容”。", "TaskRecordCreatePlugin_10", "fi-bcm-formplugin", new Object[0]));
            flag = false;
        }

        return flag;
    }

    private String getCurrentTabKey() {
        Tab tab = this.getView().getControl("guidecontent");
        return tab.getCurrentTab();
    }

    /**
     * Reads the activity id chosen in the activity combo from the page cache; an empty entry gives
     * 0.
     */
    private Long getCurrentActivityId() {
        String seria = getCurrentActivityId(this.getPageCache());
        return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
    }

    /**
     * Builds the step-two panel of mandatory F7 fields, one per filter dimension, and caches the
     * field-to-dimension map used by validation and propertyChanged.
     */
    private void buildFilterPanel() {
        if (null == this.getPageCache().get("INIT_FILTER_FLAG")) {
            TaskRecordModel taskRecordModel = this.getTaskRecordModel();
            List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = taskRecordModel.getTaskRecordModelFilterMemEntry();
            // A new record resets its filter entries from the template, one per dimension with
            // member 0; an edited record keeps its loaded entries.
            if (this.isNew()) {
                taskRecordModelFilterMemEntry.clear();
                TaskTemplateModel taskTemplateModel = this.getTaskTemplateModel();
                List<TaskTemplateFilterdim> templateFilterDim = taskTemplateModel.getTaskTemplateFilterdim();

                for (TaskTemplateFilterdim filterDim : templateFilterDim) {
                    Long dimensionId = filterDim.getBasedataid();
                    TaskRecordModelFilterMemEntry subEntry = new TaskRecordModelFilterMemEntry((DynamicObject)null);
                    subEntry.setDimensionId(dimensionId);
                    subEntry.setMemberId(0L);
                    subEntry.setId(taskRecordModel.getId());
                    taskRecordModelFilterMemEntry.add(subEntry);
                }

                this.cacheTaskRecordModel(taskRecordModel);

                // Fields left from a previously chosen template are cleared using the old cached
                // map, which is replaced further below.
                for (String f7Key : this.getFilterDimMapFromCache().keySet()) {
                    if (null != this.getControl(f7Key)) {
                        this.setValue(f7Key, (Object)null);
                    }
                }

                this.getView().updateView("filterflex");
            }

            Area area = new Area("filterflex");
            Style style = this.getF7Style();
            LinkedHashMap<String, Pair<Long, String>> dimIgnoreCaseMap = new LinkedHashMap(16);

            for (TaskRecordModelFilterMemEntry filterDim : taskRecordModelFilterMemEntry) {
                Long dimensionId = filterDim.getDimensionId();
                // Dimensions that MemberReader cannot resolve are skipped and get no field and no
                // map entry.
                DynamicObject dimDyn = MemberReader.getDimensionDynById(dimensionId);
                if (dimDyn != null) {
                    String dimNumber = dimDyn.getString("number");
                    // The field key is the dimension number in lowercase with Locale.ENGLISH, so
                    // case mapping does not depend on the server locale; for example number "Year"
                    // with id 7 gives key "year" and the pair (7, "Year").
                    dimIgnoreCaseMap.put(dimNumber.toLowerCase(Locale.ENGLISH), Pair.onePair(dimensionId, dimNumber));
                    String dimEntityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
                    BaseEditElement f7Element = new BaseEditElement(dimDyn.getString("name"), dimNumber.toLowerCase(Locale.ENGLISH), dimEntityNumber);
                    f7Element.setLabelDirection("v");
                    f7Element.setFieldTextAlign("left");
                    f7Element.setHeight(new LocaleString("50px"));
                    f7Element.setTextAlign("left");
                    f7Element.setStyle(style);
                    f7Element.setMustInput(true);
                    area.addElement(f7Element);
                }
            }

            Page page = new Page();
            page.setChangeable(true);
            page.addArea(area);
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
            // Caching this map is what lets registerListener, propertyChanged and checkStep2 find
            // the dynamic fields on later requests.
            this.getPageCache().put("filterDimMap", ObjectSerialUtil.toByteSerialized(dimIgnoreCaseMap));
            // Each filter field is restricted to leaf members by registerTreeF7.
            this.registerTreeF7(dimIgnoreCaseMap);
            this.getPageCache().put("INIT_FILTER_FLAG", "true");
        }
    }

    /**
     * Builds the step-three data: one tab entry per report activity with the templates valid for
     * the chosen scenario and period, and for a new record one activity-template entry per pair.
     */
    private void buildActivityPanel() {
        if (null == this.getPageCache().get("INIT_ACTIVITY_FLAG")) {
            TaskRecordModel taskRecordModel = this.getTaskRecordModel();
            if (this.isNew()) {
                taskRecordModel.getTaskRecordModelActTplEntry().clear();
            }

            TaskTemplateModel taskTemplateModel = this.getTaskTemplateModel();
            List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();
            List<TaskTemplateActModel> reportActivity = (List)taskTemplateAct.stream().filter((r) -> {
                return r.isReport();
            }).collect(Collectors.toList());
            // Versioned mapping for ordinary templates and the scenario-filtered id set for cycle
            // tables are each computed once for all activities.
            Map<Long, Long> allSource2Right = this.filterTemplateByVersioned(reportActivity);
            Set<Long> allCycleIdsByScenario = this.filterCycleByScenario(reportActivity);
            this.taskActivityTabManager = new TaskActivityTabManager();

            for (TaskTemplateActModel actModel : reportActivity) {
                long actId = actModel.getId();
                String tabKey = actId + "";
                String actName = actModel.getActName().getLocaleValue();
                List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
                // An activity counts as cycle-table from its first template entry alone; an
                // activity with no templates is treated as ordinary.
                final boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
                if (!isCycleTable) {
                    // replace source templates with the versioned ones valid for the selected period
                    taskTemplateActTpl.removeIf((e) -> {
                        return !allSource2Right.containsKey(e.getTemplateid());
                    });
                    taskTemplateActTpl.forEach((e) -> {
                        e.setTemplateid(allSource2Right.get(e.getTemplateid()));
                    });
                } else {
                    // Cycle tables have no versioning, so they are only kept when the scenario
                    // filter returned their id.
                    taskTemplateActTpl.removeIf((e) -> {
                        return !allCycleIdsByScenario.contains(e.getTemplateid());
                    });
                }

                List<Long> reportTplIdList = (List)taskTemplateActTpl.stream().map((r) -> {
                    return r.getTemplateid();
                }).collect(Collectors.toList());
                List<String> reportTplNumberList = (List)taskTemplateActTpl.stream().map((r) -> {
                    return r.getTemplatenumber();
                }).collect(Collectors.toList());
                TaskActivityTabInfo info = this.taskActivityTabManager.addActivityTabInfo(tabKey, actName, actId, reportTplIdList, reportTplNumberList);
                info.setCycleTable(isCycleTable);
                if (this.isNew()) {
                    // Record entries are added only for new records; an edited record keeps the
                    // entries it was loaded with.
                    reportTplIdList.stream().forEach((e) -> {
                        taskRecordModel.getTaskRecordModelActTplEntry().add(this.createRecordModelActTplEntry(actId, e, isCycleTable));
                    });
                }
            }

            this.cacheTaskActivityTabManager(this.taskActivityTabManager);
            this.cacheTaskRecordModel(taskRecordModel);
            this.getPageCache().put("INIT_ACTIVITY_FLAG", "true");
            // Adding or deleting templates is only possible when the template has at least one
            // report activity.
            if (CollectionUtils.isEmpty(reportActivity)) {
                this.getView().setEnable(false, new String[]{"addtpl", "deletetpl"});
            } else {
                this.getView().setEnable(true, new String[]{"addtpl", "deletetpl"});
            }

            // Distribution rows of this page's group are always deleted first, so the list never
            // keeps rows from an earlier template or filter choice.
            TaskRecordServiceHelper.deleteDisList(this.gainGroupId());
            if (CollectionUtils.isNotEmpty(reportActivity)) {
                TaskRecordServiceHelper.createDisList(this.getTaskTemplateModel(), this.gainGroupId());
            }

            // Fills the activity combo last, after the tab manager it depends on has been cached.
            this.buildComboActivity(reportActivity);
        }
    }

    /**
     * Maps each ordinary template id to the version valid for the chosen year and period, then
     * keeps only targets allowed for the chosen scenario; this expects the scenario, year and
     * period fields to hold values.
     */
    private Map<Long, Long> filterTemplateByVersioned(List<TaskTemplateActModel> reportActivity) {
        List<Long> pagememberSceneids = Lists.newArrayList(new Long[]{((DynamicObject)this.getValue("scenario")).getLong("id")});
        Long yearId = ((DynamicObject)this.getValue("year")).getLong("id");
        Long periodId = ((DynamicObject)this.getValue("period")).getLong("id");
        Set<Long> allTemplateIds = new HashSet(16);

        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            final boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            if (!isCycleTable) {
                allTemplateIds.addAll(taskTemplateActTpl.stream().map((e) -> {
                    return e.getTemplateid();
                }).collect(Collectors.toSet()));
            }
        }

        // No ordinary templates gives an empty immutable map, which callers only read.
        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        } else {
            Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(), yearId, periodId, allTemplateIds);
            Set<Long> templateIdsByScene = TaskRecordServiceHelper.filterTemplateByScenario(this.getModelId(), pagememberSceneids, allSource2Right.values());
            // Entries are dropped by their target id, so a source whose valid version is outside
            // the scenario disappears from the result.
            allSource2Right.entrySet().removeIf((e) -> {
                return !templateIdsByScene.contains(e.getValue());
            });
            return allSource2Right;
        }
    }

    /**
     * Collects cycle-table template ids and keeps only those that TaskReportHelper lists for the
     * chosen scenario.
     */
    private Set<Long> filterCycleByScenario(List<TaskTemplateActModel> reportActivity) {
        List<Long> pagememberSceneids = Lists.newArrayList(new Long[]{((DynamicObject)this.getValue("scenario")).getLong("id")});
        Set<Long> allCycleIds = new HashSet(16);

        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            final boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            if (isCycleTable) {
                allCycleIds.addAll(taskTemplateActTpl.stream().map((e) -> {
                    return e.getTemplateid();
                }).collect(Collectors.toSet()));
            }
        }

        if (CollectionUtils.isEmpty(allCycleIds)) {
            return Collections.emptySet();
        } else {
            DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(this.getModelId(), (List)allCycleIds.stream().collect(Collectors.toList()), false, pagememberSceneids);
            return (Set)dyns.stream().map((e) -> {
                return e.getLong("id");
            }).collect(Collectors.toSet());
        }
    }

    /**
     * Registers every filter field as a single-member F7 limited to leaf members; a null map
     * registers nothing.
     */
    private void registerTreeF7(Map<String, Pair<Long, String>> f7KeyMap) {
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        if (f7KeyMap != null) {
            this.asMapF7toType(new ArrayList(f7KeyMap.keySet()), SingleF7TypeEnum.LEAF, map);
            this.initSingleMemberF7(map);
        }

    }

    /**
     * Each call deserializes a new map, so changes to the returned map are not kept; with nothing
     * cached it returns an empty map so callers can iterate without null checks.
     */
    private LinkedHashMap<String, Pair<Long, String>> getFilterDimMapFromCache() {
        String serialStr = this.getPageCache().get("filterDimMap");
        if (StringUtils.isNotEmpty(serialStr)) {
            return (LinkedHashMap)ObjectSerialUtil.deSerializedBytes(serialStr);
        } else {
            return new LinkedHashMap();
        }
    }

    /**
     * A new record starts with the immediate start mode; otherwise the record is loaded by the
     * taskRecordId custom parameter, which must be present because it is unboxed to a long.
     */
    private void loadTaskRecordModel() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        long taskRecordModelId;
        if (OperationStatus.ADDNEW == operationStatus) {
            this.taskRecordModel = this.getTaskRecordModel();
            this.taskRecordModel.setStartMode(TaskRecordStartModeEnum.RIGHT_NOW.getValue());
        } else {
            taskRecordModelId = (Long)this.getView().getFormShowParameter().getCustomParam("taskRecordId");
            this.taskRecordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordModelId);
        }

        // The model id is set in both cases and the record is cached at once so later requests
        // find it.
        this.taskRecordModel.setModelId(this.getModelId());
        this.cacheTaskRecordModel(this.taskRecordModel);
    }

    /**
     * Returns the memoized record, else the cached one, else a new empty one; a new record is not
     * cached here, so callers that change it cache it themselves.
     */
    private TaskRecordModel getTaskRecordModel() {
        if (null != this.taskRecordModel) {
            return this.taskRecordModel;
        } else {
            String serial = this.getPageCache().get("taskRecordModel");
            if (StringUtils.isNotEmpty(serial)) {
                this.taskRecordModel = (TaskRecordModel)deSerializedBytes(serial);
            } else {
                this.taskRecordModel = new TaskRecordModel();
            }

            return this.taskRecordModel;
        }
    }

    private void cacheTaskRecordModel(TaskRecordModel taskRecordModel) {
        this.getPageCache().put("taskRecordModel", toByteSerialized(taskRecordModel));
    }

    /**
     * Turns the wizard state into stored data: finalizes the record's status and times, builds one
     * user task per distributed org with its activity rows, expands exception templates per org
     * and writes all of it in a new transaction.
     */
    private void saveTaskRecord() {
        TaskTemplateModel taskTemplateModel = this.getTaskTemplateModel();
        long taskTemplateId = taskTemplateModel.getId();
        DynamicObject taskTemplateDyna = taskTemplateModel.genDynamicObject();
        List<DynamicObject> actList = taskTemplateModel.genActDynamicObject();
        TaskRecordModel taskRecordModel = this.getTaskRecordModel();
        taskRecordModel.setTaskTemplateId(Long.valueOf(taskTemplateId));
        // Status defaults to suspended; an immediate start becomes running with the current time,
        // a manual start has no begin time and a scheduled start keeps the entered time.
        taskRecordModel.setTaskRecordStatus(TaskReocrdStatusEnum.SUSPEND.getValue());
        if (taskRecordModel.getStartMode() == TaskRecordStartModeEnum.RIGHT_NOW) {
            taskRecordModel.setBeginTime(TimeServiceHelper.now());
            taskRecordModel.setTaskRecordStatus(TaskReocrdStatusEnum.RUNNING.getValue());
        } else if (taskRecordModel.getStartMode() == TaskRecordStartModeEnum.MANUAL) {
            taskRecordModel.setBeginTime((Date)null);
        }

        if (taskRecordModel.getForceClose() == TaskSwitchStatusEnum.DISABLE) {
            taskRecordModel.setEndTime((Date)null);
        }

        List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
        // The distribution dimension is the first entry of the template's distribution list, or 0
        // when it has none.
        long dimensionId = CollectionUtils.isNotEmpty(taskTemplateDisdim) ? taskTemplateDisdim.get(0).getDisdimensionid() : 0L;
        List<Long> orgIds = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(taskTemplateModel);
        taskRecordModel.setTotalnum(orgIds.size());
        List<DynamicObject> allUserTask = new ArrayList(10);
        List<DynamicObject> allUserTaskInfo = new ArrayList(10);
        if (orgIds.size() > 0) {
            // one user task per distributed org, with one entry per applicable activity
            for (Long orgId : orgIds) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.getModelId(), orgId);
                UserTaskModel userTaskModel = new UserTaskModel();
                userTaskModel.setTaskrecord(taskRecordModel.getId());
                userTaskModel.setDimension(dimensionId);
                userTaskModel.setDimensiontype(DimensionUtil.getDimMembEntityNumByDimNum(MemberReader.getDimensionNumById(dimensionId)));
                userTaskModel.setMember(orgId);
                userTaskModel.setStatus(TaskStatusEnum.READY.getCode());
                List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();
                int executeSeq = 1;

                for (TaskTemplateActModel templateActModel : taskTemplateAct) {
                    // A leaf org gets activities marked for detail and a non-leaf org those marked
                    // for merge, always skipping MergePcSubmit; for example a leaf with activities
                    // A (detail), B (merge only) and C (detail) gets A as seq 1 and C as seq 2.
                    if ((orgNode.isLeaf() && templateActModel.isApplydetail() || !orgNode.isLeaf() && templateActModel.isApplymerge()) && templateActModel.getRelevantop() != TaskRelaOperEnum.MergePcSubmit) {
                        UserTaskInfoModel userTaskInfoModel = new UserTaskInfoModel();
                        userTaskInfoModel.setUsertask(userTaskModel.getId());
                        userTaskInfoModel.setActivity(templateActModel.getId());
                        userTaskInfoModel.setStatus(TaskStatusEnum.READY.getCode());
                        userTaskInfoModel.setExecuteseq(executeSeq);
                        // The first applicable activity becomes the user task's current activity,
                        // and both rows are set to processing.
                        if (executeSeq == 1) {
                            userTaskModel.setActivity(templateActModel.getId());
                            userTaskModel.setStatus(TaskStatusEnum.PROCESSING.getCode());
                            userTaskInfoModel.setStatus(TaskStatusEnum.PROCESSING.getCode());
                        }

                        ++executeSeq;
                        allUserTaskInfo.add(userTaskInfoModel.genDynamicObject());
                    }
                }

                // The total is the number of activity rows created; with no applicable activity
                // the user task stays ready with a total of 0.
                userTaskModel.setTotalnum(executeSeq - 1);
                allUserTask.add(userTaskModel.genDynamicObject());
            }
        }

        List<DynamicObject> exceptiontplList = new ArrayList(8);
        List<TaskActivityTabInfo> tabInfos = this.getTaskActivityTabManagerFromCache().getTabs();
        Dimension dimension = TaskRecordServiceHelper.getDimensionByTaskTemplate(taskTemplateModel);
        if (null != dimension) {
            for (TaskActivityTabInfo info : tabInfos) {
                Set<String> uniqueSet = new HashSet(16);

                // Each exception template is expanded to every org in its range; the
                // activity_org_template key drops repeats within one tab, for example two items
                // for activity 5 and template 9 both covering org 3 give one row with key "5_3_9".
                for (TaskRecordTplModel item : info.getExceptiontpl()) {
                    Set<Long> orgIdsBuRange = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(this.getModelId(), dimension, item);

                    for (Long orgId : orgIdsBuRange) {
                        String uniqueKey = Joiner.on("_").join(item.getActivity(), orgId, item.getTemplate());
                        if (uniqueSet.add(uniqueKey)) {
                            TaskRecordTplModel tplModelSub = TaskRecordTplModel.clone(item);
                            tplModelSub.setEntity(orgId);
                            exceptiontplList.add(tplModelSub.genDynamicObject());
                        }
                    }
                }
            }
        }

        // Only a scheduled start passes a begin time to the schedule; the schedule is created
        // before the transaction so its id can be stored on the record.
        Date beginTime = taskRecordModel.getStartMode() == TaskRecordStartModeEnum.SCHEDULE_PLAN ? taskRecordModel.getBeginTime() : null;
        String scheduleId = TaskScheduleHelper.createSchedule(taskRecordModel.getId(), beginTime, taskRecordModel.getEndTime());
        taskRecordModel.setScheduleId(scheduleId);
        DynamicObject taskRecordDyna = taskRecordModel.genDynamicObject();
        TXHandle tx = TX.requiresNew();
        Throwable primaryException = null;

        try {
            try {
                // Template, activity, record and user-task data are replaced by deleting existing
                // rows and saving the new ones; user task info rows and exception template rows
                // are only saved.
                BusinessDataWriter.delete(taskTemplateDyna.getDataEntityType(), new Object[]{taskTemplateDyna.getPkValue()});
                BusinessDataWriter.save(taskTemplateDyna.getDataEntityType(), new Object[]{taskTemplateDyna});
                BusinessDataWriter.delete("bcm_tasktplactivity", (new QFilter("tasktemplate", "=", taskTemplateDyna.getPkValue())).toArray());
                if (!actList.isEmpty()) {
                    BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
                }

                BusinessDataWriter.delete(taskRecordDyna.getDynamicObjectType(), new Object[]{taskRecordDyna.getPkValue()});
                BusinessDataWriter.save(taskRecordDyna.getDynamicObjectType(), new Object[]{taskRecordDyna});
                BusinessDataWriter.delete("bcm_usertask", (new QFilter("taskrecord", "=", taskRecordDyna.getPkValue())).toArray());
                if (!allUserTask.isEmpty()) {
                    BusinessDataWriter.save(allUserTask.get(0).getDataEntityType(), allUserTask.toArray());
                }

                if (!allUserTaskInfo.isEmpty()) {
                    BusinessDataWriter.save(allUserTaskInfo.get(0).getDataEntityType(), allUserTaskInfo.toArray());
                }

                if (CollectionUtils.isNotEmpty(exceptiontplList)) {
                    BusinessDataWriter.save(exceptiontplList.get(0).getDataEntityType(), exceptiontplList.toArray());
                }

                // The permission class is stored separately only when the record has one.
                if (StringUtils.isNotEmpty((String)taskRecordDyna.get("permclass"))) {
                    PermClassEntityHelper.savePermClass(taskRecordDyna, this.getModelId());
                }

                TaskTplNoticeService.sendMsgByTaskRecord(taskRecordModel, taskTemplateModel);
            } catch (Throwable saveException) {
                // On any failure the transaction is rolled back, the schedule created above is
                // deleted and the cause is rethrown wrapped in a KDBizException.
                tx.markRollback();
                TaskScheduleHelper.deleteSchedule(scheduleId);
                throw new KDBizException(saveException, new ErrorCode("save taskRecord error", saveException.getMessage()), new Object[0]);
            }
        } catch (Throwable thrown) {
            primaryException = thrown;
            throw thrown;
        } finally {
            // Closes the transaction in every case; a failure while closing is attached as
            // suppressed to the earlier exception instead of replacing it.
            if (tx != null) {
                if (primaryException != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    tx.close();
                }
            }

        }

        // Reached only after a normal close, so the schedule is activated only when the save
        // succeeded.
        TaskScheduleHelper.addSchedule(scheduleId);
    }

    /**
     * Lists enabled templates of the current model whose comefrom is 0, which leaves out the
     * copies made for task instances.
     */
    private void refreshTaskTplList() {
        long modelId = this.getModelId();
        BillList taskTplBillList = this.getControl("billlistap");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().add((new QFilter("model", "=", modelId)).and("enable", "=", true).and("comefrom", "=", 0L));
        taskTplBillList.setQueryFilterParameter(filterParameter);
        taskTplBillList.getRealCount();
        taskTplBillList.refresh();
    }

    /**
     * Adds this plugin as before-F7 listener on each key that has a basedata control; missing keys
     * are ignored.
     */
    private void addF7SelectListener(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit basedata = this.getControl(f7Key);
            if (basedata != null) {
                basedata.addBeforeF7SelectListener(this);
            }
        }

    }

    /**
     * Limits scenario selection to the scenarios of the copied template; the filter is set on the
     * single-member F7 control as well as on the event.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (Objects.equals("scenario", propName)) {
            Set<Long> scenarioIds = (Set)this.getTaskTemplateModel().getTaskTemplateScene().stream().map((e) -> {
                return e.getBasedataid();
            }).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", scenarioIds);
            ((BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource()).setCustomFilter(filter);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }

    }

    /**
     * Returns the template id chosen in step one, or 0 when none is cached.
     */
    private Long getTaskTemplateId() {
        String idStr = this.getPageCache().get("CACHE_TASK_TPL_ID");
        return !StringUtils.isEmpty(idStr) ? LongUtil.toLong(idStr) : 0L;
    }

    /**
     * Memoizes the template copy for this request, falling back to the cached copy.
     */
    private TaskTemplateModel getTaskTemplateModel() {
        if (null != this.taskTemplateModel) {
            return this.taskTemplateModel;
        } else {
            this.taskTemplateModel = this.getTaskTemplateModelFromCache(this.getPageCache());
            return this.taskTemplateModel;
        }
    }

    /**
     * Memoizes the activity tab manager for this request, falling back to the cached one.
     */
    private TaskActivityTabManager getTaskActivityTabManagerFromCache() {
        if (null != this.taskActivityTabManager) {
            return this.taskActivityTabManager;
        } else {
            this.taskActivityTabManager = this.getTaskActivityTabManagerFromCache(this.getPageCache());
            return this.taskActivityTabManager;
        }
    }

    private void cacheTaskActivityTabManager(TaskActivityTabManager taskActivityTabManager) {
        this.cacheTaskActivityTabManager(this.getPageCache(), taskActivityTabManager);
    }

    /**
     * True only when the wizard was opened in add-new status; edit mode keeps the record's stored
     * filter and activity entries.
     */
    private boolean isNew() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return status == OperationStatus.ADDNEW;
    }

    /**
     * Spacing for the generated filter fields in px.
     */
    private Style getF7Style() {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        return style;
    }

    /**
     * Fills the placeholder combo with the model's notice dimensions and shows the helper text
     * returned with them as a tip.
     */
    private void initNoticeDim(Long modelId) {
        Pair<List<ComboItem>, String> noticeDim = TaskNoticeContentHelper.getNoticeDim(modelId, false);
        ComboEdit comboEdit = this.getControl("parsedim");
        comboEdit.setComboItems((List)noticeDim.p1);
        comboEdit.addTips(new Tips("text", null, new LocaleString(noticeDim.p2), false, null));
    }

    /**
     * Validates one time field against the record model; a failed check shows a tip, clears that
     * field and returns false.
     */
    private boolean validateTime(String keyName) {
        TaskRecordModel recordModel = this.getTaskRecordModel();
        boolean flag = true;
        if (Objects.equals("begintime", keyName)) {
            // The begin time is only checked for a scheduled start, where it is required and must
            // be later than now.
            if (recordModel.getStartMode() != TaskRecordStartModeEnum.SCHEDULE_PLAN) {
                return true;
            }

            if (recordModel.getStartMode() == TaskRecordStartModeEnum.SCHEDULE_PLAN && null == recordModel.getBeginTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入“计划启动时间”。", "TaskRecordCreatePlugin_8", "fi-bcm-formplugin", new Object[0]));
                return false;
            }

            if (recordModel.getBeginTime().getTime() <= System.currentTimeMillis()) {
                this.getView().showTipNotification(ResManager.loadKDString("“计划启动时间”不得早于当前系统时间。", "TaskRecordCreatePlugin_5", "fi-bcm-formplugin", new Object[0]));
                flag = false;
            }
        } else {
            // The end time is only checked when force close is enabled and a time was entered; an
            // empty end time passes.
            if (recordModel.getForceClose() != TaskSwitchStatusEnum.ENABLE || null == recordModel.getEndTime()) {
                return true;
            }

            // The end time must be later than now and, when a begin time exists, later than it;
            // for example begin 10:00 and end 09:30 is rejected.
            if (recordModel.getEndTime().getTime() <= System.currentTimeMillis()) {
                this.getView().showTipNotification(ResManager.loadKDString("“计划关闭时间”不得早于当前系统时间。", "TaskRecordCreatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                flag = false;
            } else if (null != recordModel.getBeginTime() && recordModel.getEndTime().getTime() <= recordModel.getBeginTime().getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("“计划关闭时间”不得早于“计划启动时间”。", "TaskRecordCreatePlugin_7", "fi-bcm-formplugin", new Object[0]));
                flag = false;
            }
        }

        if (!flag) {
            this.setValue(keyName, (Object)null);
        }

        return flag;
    }

    /**
     * Removes this page's temporary distribution rows before the form closes, whether or not the
     * record was saved.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        String groupId = this.gainGroupId();
        TaskRecordServiceHelper.deleteDisList(groupId);
        super.beforeClosed(e);
    }

    /**
     * Rebuilds the activity combo from the report activities and selects the first one, or clears
     * it when there are none.
     */
    private void buildComboActivity(List<TaskTemplateActModel> reportActivity) {
        ComboEdit edit = this.getControl("activitylist");
        List<ComboItem> items = new ArrayList(reportActivity.size());
        if (CollectionUtils.isEmpty(reportActivity)) {
            edit.setComboItems(items);
            this.setValue("activitylist", (Object)null);
        } else {
            for (TaskTemplateActModel act : reportActivity) {
                items.add(new ComboItem(new LocaleString(act.getActNameString()), String.valueOf(act.getId())));
            }

            edit.setComboItems(items);
            // Setting null first means the final value differs from the previous one even when the
            // first activity id is unchanged.
            this.setValue("activitylist", (Object)null);
            this.setValue("activitylist", String.valueOf(reportActivity.get(0).getId()));
        }
    }

    /**
     * Shows the distribution rows of one group; an empty group id uses the filter "1 = 0", which
     * matches no row.
     */
    private void refreshDisList(String groupId) {
        BillList billList = this.getControl("billlistapentity");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().clear();
        QFilter qFilter;
        if (StringUtils.isNotEmpty(groupId)) {
            qFilter = new QFilter("groupid", "=", groupId);
        } else {
            qFilter = new QFilter("1", "=", 0);
        }

        filterParameter.getQFilters().add(qFilter);
        billList.setQueryFilterParameter(filterParameter);
        billList.clearSelection();
        this.setColumnDimName();
        billList.refresh();
    }

    /**
     * The check-template inner tab shows the distribution list; the other inner tab shows the
     * exception template sub page, and only the matching control is visible.
     */
    private void refreshCheckTpl(String currentTab) {
        if ("checktpl".equals(currentTab)) {
            this.refreshDisList(this.gainGroupId());
        } else {
            this.openTemplateDistributionPage();
        }

        this.getView().setVisible("checktpl".equals(currentTab), new String[]{"billlistapentity"});
        this.getView().setVisible(!"checktpl".equals(currentTab), new String[]{"exceptiontplpanel"});
    }

    /**
     * Opens or refreshes the embedded exception template page for the current activity, but only
     * when the refresh flag is absent or true, after which it sets the flag to false.
     */
    private void openTemplateDistributionPage() {
        String pageIdCacheKey = "SUB_PAGEID_TPLDIS";
        String refreshFlag = this.getPageCache().get("SUB_PAGEID_TPLDIS_REFRESH_FLAG");
        if (StringUtils.isEmpty(refreshFlag) || Boolean.parseBoolean(refreshFlag)) {
            // Clearing the flag first means later tab switches reuse the page as it is until an
            // activity change marks it for refresh again.
            this.refreshTemplateDistributionPage(false);
            TaskActivityTabInfo info = this.getTaskActivityTabInfo(this.getPageCache());
            Map<String, Object> params = new HashMap(8);
            params.put("KEY_MODEL_ID", this.getModelId());
            params.put("iscycletable", info.isCycleTable());
            params.put("tpks", info.getReportTplId());
            Set rows;
            // Ordinary templates are passed as template numbers and cycle tables as template ids
            // in string form.
            if (!info.isCycleTable()) {
                rows = (Set)info.getExceptiontpl().stream().map((e) -> {
                    return e.getTemplateNumber();
                }).collect(Collectors.toSet());
            } else {
                rows = (Set)info.getExceptiontpl().stream().map((e) -> {
                    return String.valueOf(e.getTemplate());
                }).collect(Collectors.toSet());
            }

            params.put("rows", rows.stream().collect(Collectors.toList()));
            String formId = "bcm_taskcreate_tpldistrib";
            String oldPageId = this.getPageCache().get(pageIdCacheKey);
            // If the sub page is still open, its parameters are merged and a refresh command is
            // sent to it instead of opening another one.
            if (StringUtils.isNotEmpty(oldPageId) && this.getView().getView(oldPageId) != null) {
                // reuse the already opened sub page and ask it to refresh
                this.getView().getView(oldPageId).getFormShowParameter().getCustomParams().putAll(params);
                CommandParam com = new CommandParam("bcm_createtaskrecord_new", formId, "refresh", params);
                sendMsg(this.getView(), com);
            } else {
                // Otherwise a new page id is created, cached and used to open the form inside the
                // exception template panel.
                String pageId = getPageIdAndCache(this.getPageCache(), formId);
                this.getPageCache().put(pageIdCacheKey, pageId);
                FormShowParameter formParameter = new FormShowParameter();
                formParameter.setFormId(formId);
                formParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formParameter.getOpenStyle().setTargetKey("exceptiontplpanel");
                formParameter.setPageId(pageId);
                formParameter.setCustomParams(params);
                this.getView().showForm(formParameter);
            }

        }
    }

    /**
     * Stores whether the sub page must reload on its next display.
     */
    private void refreshTemplateDistributionPage(boolean refresh) {
        this.getPageCache().put("SUB_PAGEID_TPLDIS_REFRESH_FLAG", String.valueOf(refresh));
    }

    /**
     * Sets the scenario and entity column headers of the distribution list from the current
     * model's dimensions.
     */
    private void setColumnDimName() {
        TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(), "scene", "scenario");
        TaskCommonHelper.setColumnDimNumAndName(this.getView(), this.getModelId(), new String[]{"disnumber", "disname"}, "entity");
    }

    /**
     * Returns true when the org's currency differs from its parent's, or when any of its share
     * nodes has a currency different from that share node's parent; nodes without a parent are not
     * compared.
     */
    private boolean checkAllShareOrgExitConvert(IDNumberTreeNode orgNode) {
        IDNumberTreeNode parentNode = orgNode.getParent();
        if (null != parentNode && !orgNode.getCurrency().equals(parentNode.getCurrency())) {
            return true;
        } else {
            List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();

            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode shareParentNode = shareNode.getParent();
                if (null != shareParentNode && !shareNode.getCurrency().equals(shareParentNode.getCurrency())) {
                    return true;
                }
            }

            return false;
        }
    }
}
