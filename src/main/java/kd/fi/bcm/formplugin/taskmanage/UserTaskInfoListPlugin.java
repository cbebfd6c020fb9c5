/*
 * Drives a list page of task-processing records for one user task, with a step wizard, a tab strip
 * and a custom progress control that mirror the same rows. Page parameters (user task id, activity
 * id, org id) come either from the slide panel's cache or from the form's custom parameters. They
 * are then kept as a JSON map in the page cache so later requests can read them back. Each refresh
 * reloads the list first and then rebuilds the wizard from the list's query result. Clicking a
 * row's operate link finishes or cancels a record through the task helper, after which this page,
 * the parent list and notices are updated.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.notice.TaskTplNoticeService;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 用户任务处理
 */
public class UserTaskInfoListPlugin extends AbstractBaseListPlugin implements SubPage {
    // 模型
    private static final String MODEL = "model";
    // 任务处理列表
    private static final String BILLLISTAP = "billlistap";
    // 任务处理向导步骤
    private static final String WIZARDAP = "usertaskinfowizardap";
    // 页签
    private static final String TABAP = "tabap";
    // 操作列
    private static final String OPERATE = "operate";
    // 环节名称
    private static final String ACTIVITY_NAME = "activity.name";
    // 刷新
    private static final String BTN_USERTASK_REFRESH = "btn_usertask_refresh";
    // 取消的记录ID，取消还原只能是最新记录
    public static final String KEY_CANCEL_USERTASKINFOID = "KEY_CANCEL_USERTASKINFOID";
    // 用户任务Id
    private static final String KEY_USERTASKID = "usertaskId";
    // 环节Id
    private static final String KEY_ACTIVITYID = "activityId";
    // 组织Id
    private static final String KEY_ORGID = "orgId";
    // 页面缓存参数
    private static final String KEY_PAGEPARAMS = "KEY_PAGEPARAMS";
    // 页面参数
    private Map<String, Long> pageParams;

    @Override
    public void registerListener(EventObject e) {
        // The app id is settled before the base registration runs, so later code in this request
        // already finds it on the show parameter and in the thread cache.
        resetAppId();
        super.registerListener(e);
        this.addClickListeners(BTN_USERTASK_REFRESH);
        ((BillList) this.getControl(BILLLISTAP)).addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Parameters must be cached before refreshAll, because the list filter and the wizard read
        // the user task id and activity id back from the page cache.
        initPageParams();
        refreshAll();

        // 页面嵌在穿梭框中，关闭按钮隐藏
        getView().setVisible(!isShowSlide(), "btn_usertask_close");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control)evt.getSource()).getKey();
        switch (eKey) {
            case BTN_USERTASK_REFRESH:
                // Only the refresh button is handled here; other keys do nothing.
                refreshAll();
        }
    }

    // 点击超链接事件
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        switch (fieldName) {
            case OPERATE:
                // Finish and cancel share this link; finish() decides which one applies by
                // comparing the selected row with the cached cancel record id.
                finish();
                break;
            case ACTIVITY_NAME:
                openActivityPage();
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the list's default hyperlink handling leaves row links to the listener added
        // in registerListener, so a click does not also open the record itself.
        args.setCancel(true);
    }

    private void initPageParams() {
        // 0 stands for "no id"; on the custom-parameter path orgId keeps this 0, because only the
        // slide branch supplies it.
        Long usertaskId = 0L;
        Long activityId = 0L;
        Long orgId = 0L;

        if (isShowSlide()) {
            // 穿梭框中打开：用户任务Id，环节Id、组织Id
            Tuple<Long, Long, Long> ids = TaskCommonHelper.getUsertaskListParam(getPageCache());
            usertaskId = ids.p1;
            activityId = ids.p2;
            orgId = ids.p3;
        } else {
            // 从页面自定义参数中获取
            Object tempId = getFormCustomParam(KEY_USERTASKID);
            // The user task id is cast straight to Long, while the activity id goes through
            // String.valueOf so that both a number and a string are accepted.
            usertaskId = (Long)tempId;
            tempId = getFormCustomParam(KEY_ACTIVITYID);
            activityId = Long.valueOf(String.valueOf(tempId));
        }

        // Each call rewrites the whole map to the page cache, so after these three calls the cache
        // holds all three keys.
        updatePageParam(KEY_USERTASKID, usertaskId);
        updatePageParam(KEY_ACTIVITYID, activityId);
        updatePageParam(KEY_ORGID, orgId);
    }

    // 获取页面参数
    private Map<String, Long> getPageParams() {
        // The field only memoizes within this plugin instance; the page cache is the copy that
        // lasts between requests, so a fresh instance rebuilds the map from it.
        if (null == pageParams) {
            String seria = getPageCache().get(KEY_PAGEPARAMS);
            if (StringUtils.isNotEmpty(seria)) {
                // Values parsed from JSON into a raw Map are not guaranteed to be Long (small
                // numbers can come back as Integer), so the getters below convert through
                // String.valueOf and Long.parseLong instead of casting.
                pageParams = JacksonUtils.fromJson(seria, Map.class);
            } else {
                pageParams = new HashMap<String, Long>(4);
            }
        }
        return pageParams;
    }

    // 更新页面参数
    private void updatePageParam(String key, Long id) {
        Map<String, Long> map = getPageParams();
        map.put(key, id);
        getPageCache().put(KEY_PAGEPARAMS, JacksonUtils.toJson(map));
    }

    private Long getCurActivityId() {
        Object activityId = getPageParams().get(KEY_ACTIVITYID);
        // A missing key yields 0; a cached Integer 12, for example, becomes "12" and then 12L.
        return null != activityId ? Long.parseLong(String.valueOf(activityId)) : 0L;
    }

    private Long getUsertaskId() {
        Object usertaskId = getPageParams().get(KEY_USERTASKID);
        return null != usertaskId ? Long.parseLong(String.valueOf(usertaskId)) : 0L;
    }

    private Long getOrgId() {
        Object orgId = getPageParams().get(KEY_ORGID);
        return null != orgId ? Long.parseLong(String.valueOf(orgId)) : 0L;
    }

    private Long getCancelUsertaskinfoId() {
        // 列表中支持取消操作的记录Id
        String seria = getPageCache().get(KEY_CANCEL_USERTASKINFOID);
        // An empty or absent entry gives 0, which finish() treats as "no cancel record".
        return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
    }

    private void refreshAll() {
        // The list must be refreshed first, because initWizard builds its steps from the list's
        // current query result.
        refreshBillList();
        initWizard();
    }

    /**
     * 刷新单据列表
     */
    private void refreshBillList() {
        IPageCache pageCache = this.getPageCache();
        // 获取用户任务信息的筛选
        Long usertaskId = this.getUsertaskId();
        if (null == usertaskId) {
            usertaskId = 0L;
        }
        FilterParameter fp = new FilterParameter();
        // The same filter feeds both the list query and the count query below, so the page size
        // matches the rows that will be shown.
        QFilter filter = UserTaskHelper.getUsertaskinfoFilter(usertaskId);
        fp.getQFilters().add(filter);
        BillList billList = (BillList)this.getControl(BILLLISTAP);
        billList.clearSelection();
        // The provider adds a virtual operate column to each loaded page and records in the page
        // cache which finished row may be cancelled.
        billList.getListModel().setProvider(new ListDataProvider() {
            private DynamicSimpleProperty operateProperty = new DynamicSimpleProperty();
            {
                operateProperty.setName(OPERATE);
            }

            @Override
            public DynamicObjectCollection getData(int start, int end) {
                DynamicObjectCollection rows = super.getData(start, end);
                if (rows.isEmpty()) {
                    return rows;
                }
                // An empty page returns before this point, so it gets no operate column and leaves
                // any earlier cancel id in the cache untouched.
                rows.getDynamicObjectType().getProperties().add(operateProperty);

                int index = 0;
                // 默认未设置取消按钮
                pageCache.put(KEY_CANCEL_USERTASKINFOID, "0");
                // Rows are ordered by executeseq, so "next" means the next step. A finished row
                // shows cancel when it is the last row or when the next row is unfinished.
                // Statuses FINISH, FINISH, PROCESSING give "", cancel, finish; statuses FINISH,
                // FINISH give "", cancel.
                for (DynamicObject row : rows) {
                    // 每一个未完成的记录都需要完成操作
                    if (! Objects.equals(TaskStatusEnum.FINISH.getCode(), row.getString("status"))) {
                        row.set(OPERATE, OpItemEnum.FINISH.getName());
                    } else if ((index != rows.size() - 1)
                            && (((index + 1) >= rows.size())
                                || Objects.equals(TaskStatusEnum.FINISH.getCode()
                                        , rows.get(index + 1).getString("status")))) {
                        // 已完成且下一个记录也已完成，不需要操作按钮
                        row.set(OPERATE, "");
                    } else {
                        // 最新的已完成记录（最后一条或下一个记录未完成），支持取消完成
                        row.set(OPERATE, OpItemEnum.CANCEL.getName());
                        // Later matches overwrite earlier ones, so the cache ends up holding the
                        // last cancel-eligible row of this page.
                        pageCache.put(KEY_CANCEL_USERTASKINFOID, row.getString("id"));
                    }
                    index++;
                }
                return rows;
            }
        });

        // 按序号排序
        billList.setOrderBy("executeseq");
        // 查询设置每页显示记录数，避免截断
        int totalSize = QueryServiceHelper.queryOne("bcm_usertaskinfo", "count(1)", filter.toArray()).getInt(0);
        if (totalSize > 20) {
            billList.setPageRow(totalSize);
            billList.setPageRows(totalSize);
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * 加载任务向导步骤
     */
    private void initWizard() {
        // If the cached activity id matches no row, curStepIndex stays 0 and curStatus stays
        // "process".
        Long activityId = getCurActivityId();
        Wizard ap = (Wizard)this.getControl(WIZARDAP);
        List<StepsOption> stepsOptions = ap.getStepsOptions();
        // The wizard's own option list is cleared and refilled in place, then set back on the
        // control below.
        stepsOptions.clear();
        // 根据列表数据生成步骤信息
        String curStatus = "process";
        int curStepIndex = 0;
        BillList billList = (BillList)this.getControl(BILLLISTAP);
        DynamicObjectCollection list = billList.getListModel().getQueryResult().getCollection();
        // One step per list row, titled with that row's status name; statuses other than
        // processing and finished get no step status set here.
        for (int i = 0; i < list.size(); i++) {
            DynamicObject e = list.get(i);
            TaskStatusEnum statusEnum = TaskStatusEnum.getEnumByCode(e.getString("status"));
            StepsOption step = new StepsOption(new LocaleString(statusEnum.getName()), new LocaleString(""));
            // 步骤条已完成、进行中逻辑
            if (statusEnum == TaskStatusEnum.PROCESSING) {
                step.setStatus("process");
            } else if (statusEnum == TaskStatusEnum.FINISH) {
                step.setStatus("finish");
            }
            stepsOptions.add(step);
            // 记录当前步骤条位置
            if (Objects.equals(e.getLong("activity.id"), activityId)) {
                curStepIndex = i;
                curStatus = step.getStatus();
            }
        }
        // 当前步骤之后的步骤显示为待处理
        for (int i = 0; i < stepsOptions.size(); i++) {
            if (i > curStepIndex) {
                stepsOptions.get(i).setTitle(new LocaleString(TaskStatusEnum.READY.getName()));
            }
        }
        ap.setStepsOptions(stepsOptions);
        ap.setWizardStepsOptions(stepsOptions);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", curStepIndex);
        currentStepMap.put("currentStatus", curStatus);
        ap.setWizardCurrentStep(currentStepMap);

        // 根据步骤条 名字变化，需要更新对应的tabPage
        String curTabPage = "";
        // The tab metadata is rebuilt from scratch each time, so the page count and names follow
        // the steps; page keys are tabpageap0, tabpageap1 and so on by step index.
        TabAp tabAp = new TabAp();
        tabAp.setKey(TABAP);
        for (int i = 0; i < stepsOptions.size(); i++) {
            TabPageAp page = new TabPageAp();
            page.setKey("tabpageap" + i);
            page.setName(stepsOptions.get(i).getTitle());
            tabAp.getItems().add(page);
            if (i == curStepIndex) {
                curTabPage = page.getKey();
            }
        }
        this.getView().updateControlMetadata(TABAP, tabAp.createControl());
        Tab tab = (Tab)this.getControl(TABAP);
        // With no rows, no tab pages are built and curTabPage stays empty.
        tab.activeTab(curTabPage);

        // 画进度
        customControl(String.valueOf(curStepIndex), curStatus, stepsOptions.size());
    }

    // 完成操作
    private void finish() {
        // Nothing happens without a selection; only the first selected row is used.
        if (((BillList)this.getControl(BILLLISTAP)).getSelectedRows().size() == 0) {
            return;
        }
        // 任务处理Id
        Long usertaskinfoId = (Long)((BillList)this.getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
        // 默认是完成操作；当前任务处理记录是取消记录 ? 完成执行还原操作 : 其他
        boolean isFinishOper = ! Objects.equals(getCancelUsertaskinfoId(), usertaskinfoId);

        // 完成当前环节任务
        long orgId = getOrgId();
        // isFinishOper：表示支持取消时，判断当前任务处理记录是否取消记录
        TaskOperateResult result = TaskOperateHelper.finish(orgId, usertaskinfoId, isFinishOper);
        // Messages are shown before the success check, so a failed operation still reports its
        // first error or tip before the empty success list ends the method.
        showResultBoxInfo(result);
        List<UserTaskInfoModel> usertaskinfoList = result.getSuccessList();
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            return;
        }
        // 更新页面环节Id
        if (null != result.getCurActivityId()) {
            // Storing the helper's current activity id lets the rebuilt wizard move its current
            // step to the activity now active.
            updatePageParam(KEY_ACTIVITYID, result.getCurActivityId());
        }

        // 记录日志
        String opName = isFinishOper ? OpItemEnum.FINISH.getName() : OpItemEnum.CANCEL.getName();
        // The helper's description is a format string whose placeholder receives the operation
        // name.
        writeLogWithEntityNumber("bcm_usertasklist", opName, String.format(result.getOperDescriotion(), opName));

        // 刷新当前页面
        refreshAll();
        // 刷新父界面
        refreshParentList(StringUtils.isNotEmpty(result.getNewRecordStatus()));
        // 发送消息
        if (isFinishOper == Boolean.TRUE) {
            // Notices go out only for finish operations, never for cancel, and only for the
            // records the helper reported as successful.
            TaskTplNoticeService.sendMsgByUserTaskInfo(usertaskinfoList);
        }

        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "UserTaskInfoListPlugin_0", "fi-bcm-formplugin", new Object[0]));
    }

    // 打开环节页面
    private void openActivityPage() {
        if (((BillList)this.getControl(BILLLISTAP)).getSelectedRows().size() == 0) {
            return;
        }
        // 任务处理Id
        Long usertaskinfoId = (Long)((BillList)this.getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
        // The model is loaded from the stored record by id, so the activity type comes from
        // current data rather than from the list row.
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        TaskActivityTypeEnum actType = usertaskinfo.getActivityModel().getActType();

        // Activity types without a menu form id do nothing on click.
        if (StringUtils.isNotEmpty(actType.getMenuFormId())) {
            // 环节类型配置了菜单页面
            UserSelectModel userSelectModel = TaskOperateHelper.builtUserSelectModel(getView(), getModelId()
                    , usertaskinfo, getOrgId());
            // 打开任务处理对应的界面
            TaskOpenMenuHelper.openActMenuPage(getView(), usertaskinfo.getActivityModel(), userSelectModel
                    , (t) -> TaskCommonHelper.closeUsertaskinfolistBySlide(t));
        }
    }

    /**
     * 刷新父界面
     *
     * @param refreshRecord 是否需要刷新记录
     */
    private void refreshParentList(boolean refreshRecord) {
        // The command carries both form ids, the refreshlist command name, the user task id, and
        // whether records must be reloaded (true when the helper reported a new record status).
        CommandParam backCom = new CommandParam("bcm_usertaskinfolist", "bcm_usertasklist", "refreshlist"
                , getUsertaskId(), refreshRecord);
        if (isShowSlide()) {
            // Inside the slide panel, the parent is found by the page id that the panel cached;
            // otherwise the two-argument sendMsg overload is used.
            IFormView parentFormView = getView().getView(TaskCommonHelper.getParentPageId(getPageCache()));
            sendMsg(getView(), backCom, parentFormView);
        } else {
            sendMsg(getView(), backCom);
        }
    }

    private void customControl(String currentStep, String curStatus, int stepSize) {
        CustomControl custom = this.getView().getControl("customcontrolap");
        JSONObject data = new JSONObject();
        data.put("wizardId", WIZARDAP);
        // 将currentStep和stepSize传给前台，控制进度条流向下一步
        data.put("currentStep", currentStep);
        data.put("currentStatus", curStatus);
        data.put("stepSize", stepSize);
        // The timestamp makes each payload differ from the previous one, even when the step,
        // status and size repeat.
        data.put("time", TimeServiceHelper.now());
        custom.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        // When the slide panel shows this page again, parameters are re-read from its cache and
        // everything is rebuilt, as on first creation.
        if (Objects.equals("afterShowSlideBill", key)) {
            initPageParams();
            refreshAll();
        }
    }

    // 是否穿梭框中打开：未传递用户任务Id时视为穿梭框中打开
    private boolean isShowSlide() {
        // The absence of the usertaskId custom parameter is the only sign used to detect the slide
        // panel case.
        return null == getFormCustomParam(KEY_USERTASKID);
    }

    public void showResultBoxInfo(ResultBox result, String operName) {
        String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), operName);
        List<MessageInfo> messageList = result.getMessageList();
        // Every message in the box is shown, one per line, under the title.
        List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
    }

    // 展示信息
    public void showResultBoxInfo(TaskOperateResult result) {
        // On failure only the first error is shown, or the first tip when there is no error; the
        // list chosen must hold at least one entry.
        if (! result.getResult().isSuccess()) {
            // 有失败，直接展示第一条信息
            if (result.getResult().isError()) {
                this.getView().showErrorNotification(result.getResult().getErrorList().get(0).getMessage());
            } else {
                this.getView().showTipNotification(result.getResult().getTipList().get(0).getMessage());
            }
            return;
        }

        // On success, the last-status result's data acts as a flag: null or false means its
        // messages are listed under the operation name.
        if (null == result.getLastStatusResult().getData()
                || ! (Boolean)result.getLastStatusResult().getData()) {
            // lastStatusResult不成功时展示其信息
            showResultBoxInfo(result.getLastStatusResult(), result.getOperName());
        }
    }

    // 给父视图发消息
    private void sendMsg(IFormView curview, CommandParam com, IFormView pv) {
        // A null parent view, or one without a plugin proxy, receives nothing.
        if (pv != null) {
            FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                proxy.getPlugIns().forEach(e -> {
                    // Every plugin of the parent that implements MainPage receives the command,
                    // not just the first.
                    if (MainPage.class.isAssignableFrom(e.getClass())) {
                        MainPage.class.cast(e).disPatchMsg(pv, com);
                    }
                });
                // The parent view's pending actions are then passed through this view, so its
                // changes reach the client.
                curview.sendFormAction(pv);
            }
        }
    }

    // 重置应用Id
    private void resetAppId() {
        // Fallback order: the business app id, then an appId stored in the page cache, then "cm".
        String appId = getBizAppId();
        if (StringUtils.isEmpty(appId)) {
            // 从缓存中获取
            appId = this.getPageCache().get("appId");
            if (StringUtils.isEmpty(appId)) {
                appId = "cm";
            }
        }
        this.getView().getFormShowParameter().setAppId(appId);
        // The value is also put in the thread cache, so other code on this request thread can read
        // it without the view.
        ThreadCache.put("appId", appId);
    }
}
