/*
 * Backs a list page for running organisation-change cases on investment page-dimension records.
 * The user picks model, scenario, year and consolidation scheme, and optionally a target period
 * and owning entity. A left tree then shows the change cases that apply, and the bill list shows
 * matching records. A tree click or Refresh stores the focused case id in the page cache under
 * "focusCase", so a rebuilt tree can focus it again. The tree must be built before the list is
 * refreshed, because refrushBillList reads the tree's focus node to narrow the list to one case.
 * The toolbar loads changes through a modal form, deletes records after a confirmation, and runs
 * execute or recall under a distributed lock.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimLoadOrgService;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimRunService;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.helper.InvLockHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class InvCaseHandleListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Key of the tree control. It holds one node per change case under a virtual root whose id is
     * "0".
     */
    private static final String CTL_TEMCATALOGTREE = "temcatalogtree";
    //变动
    public static final String LOADORG = "loadorg";
    //数据处理记录列表
    public static final String BILLLISTAP = "billlistap";
    //目标期间
    public static final String TARPERIOD = "period";
    //归属组织
    public static final String TARENTITY = "entity";

    /**
     * These keys get leaf-only member pickers in initialize, and their saved user selection is
     * restored in afterCreateNewData.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * The entity picker uses the COMMON type, so it is not limited to leaf members the way dimKeys
     * are.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * Any of these keys (or cslscheme) changing saves the user's selection; a change of model
     * passes them to propertyChangedModelUse.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseHandleListPlugin.class);

    /**
     * Builds a map from field key to picker type: scenario, year and period use LEAF, entity uses
     * COMMON. The map is then handed to initSingleMemberF7.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        // A tree click remembers the clicked case so a later buildLeftTree can focus it again. An
        // empty node id leaves the previous value in place. Only the list is refreshed;
        // refrushBillList narrows it by the tree's focus node.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent event) {
                String nodeId = (String) event.getNodeId();
                if (StringUtils.isNotEmpty(nodeId)) {
                    getPageCache().put("focusCase", nodeId);
                }
                refrushBillList();
            }
        });

        // The entity and cslscheme pickers both route to beforeF7Select, but only entity gets a
        // filter there.
        BasedataEdit entityEdit = getControl(TARENTITY);
        entityEdit.addBeforeF7SelectListener(this);

        BasedataEdit cslEdit = getControl("cslscheme");
        cslEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the first selected tree node as a case id. It returns 0 when nothing is selected or
     * only the virtual root is selected, and handleLoadOrg passes that 0 on as the case id.
     */
    private long getTreeNodeSelectedId(){
        TreeView treeView = (TreeView) this.getControl(CTL_TEMCATALOGTREE);
        List<String> checkedNodeIds = treeView.getTreeState().getSelectedNodeId();

        if(!checkedNodeIds.isEmpty() && !"0".equals(checkedNodeIds.get(0))){
            return  Long.parseLong(checkedNodeIds.get(0));
        }
       return 0;
    }

    /**
     * Order matters here. The saved selection for dimKeys and the default consolidation scheme are
     * set first, so the tree and list queries below see them. The tree is built before the list
     * because the list reads the tree's focus.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        refreshBillByUserSelect(dimKeys, false);
        String modelId = String.valueOf(getModelId());
        if (!org.apache.commons.lang.StringUtils.isEmpty(modelId)) {
            // 初始化设置参考方案默认值
            initCslschemeValue(modelId, false);
        }
        buildLeftTree();
        refrushBillList();
    }
    /**
     * Every property change rebuilds the tree and refreshes the list, even for fields that do not
     * affect them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // When the model changes, the dependent fields are reset and the consolidation scheme
        // default is recomputed. The model id is read from the page cache key KEY_MODEL_ID, not
        // from the field.
        if ("model".equals(key)) {
            propertyChangedModelUse(ALL_KEYS);
            String modelid = getPageCache().get("KEY_MODEL_ID");
            // 初始化设置参考方案默认值
            initCslschemeValue(modelid,false);
        }
        if (ALL_KEYS.contains(key) || "cslscheme".equals(key)) {
            // Only the first change in the change set is read. A cleared field (null new value) is
            // not saved as a user selection.
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                savetUserSelectWhenOtherChange(key, new UserSelectModel());
            }
        }
        buildLeftTree();
        refrushBillList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();

        // 归属组织组织F7过滤
        if (TARENTITY.equals(f7Key)) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
            QFilter qFilters = new QFilter("model", "=",  Long.valueOf(modelId));
            qFilters.and(new QFilter("cslscheme", "=", Long.valueOf(cslschemeId)));

            //  增加组织过滤(参考方案下无填报权限的组织不显示)
            permFilter(PermEnum.READWRITE, qFilters, "id", ConvertUtil.convertStrToLong(modelId));

            BasedataEdit entityEdit = getControl(TARENTITY);
            entityEdit.setQFilter(qFilters);
        }
    }

    /**
     * Gives the entity picker the selected year, period and scenario as context. Each value is
     * added only when that field is set; keys other than entity return null, meaning no custom
     * data.
     */
    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // 组织取财年的权限组织
        if (TARENTITY.equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
            DynamicObject scenarioDy = getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }

    /**
     * Returns the field value cast to DynamicObject, or null when the field is empty.
     */
    private DynamicObject getCtrl(String ctl){
       return (DynamicObject) this.getModel().getValue(ctl);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Every toolbar button, including the handling in super.itemClick, is blocked until model,
        // scenario, year and consolidation scheme are all chosen. Period and entity are optional.
        if (this.getModel().getValue("model")==null||this.getModel().getValue("scenario")==null||this.getModel().getValue("year")==null||this.getModel().getValue("cslscheme")==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。","InvCaseHandleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }else {
            super.itemClick(evt);
            switch (key) {
               case "btn_loadorg": //变动
                    // This only opens the modal form; the load itself runs in closedCallBack. The
                    // success log entry is written as soon as the form opens.
                    openLoadOrg();
                   writeOperationLog(OpItemEnum.LOADORG.getName(), ResultStatusEnum.SUCCESS.getName());
                    break;
               case "btn_delete": //删除
                    BillList billList = (BillList) getView().getControl(BILLLISTAP);

                    if (billList.getSelectedRows().isEmpty()) {
                        // 请至少选择一条记录进行操作。
                        this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                   Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                    // Loads the selected rows that are already in SUCCESS status. If every
                    // selected row succeeded there is nothing to delete, so the action stops here.
                    // Example: with 3 selected and 1 successful, 1 ≠ 3, so the confirmation is
                    // shown and the delete later removes only the other 2.
                    DynamicObject[] pages = BusinessDataServiceHelper.load("bcm_invcasepagedim", "id", new QFilter("id", "in", ids)
                            .and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());

                    if (ids.length == pages.length) {
                        // 成功执行记录，无法删除。
                        this.getView().showTipNotification(ResManager.loadKDString("成功执行记录，无法删除。", "InvCaseHandleListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                   // The callback id "delete_confirm" is handled in confirmCallBack.
                   this.getView().showConfirm(ResManager.loadKDString("将要删除组织变动数据处理记录，是否继续删除？",
                                      "InvCaseHandleListPlugin_14", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_confirm", this));
                    break;
               case "btn_refresh": //刷新
                    TreeView treeView = (TreeView) getControl(CTL_TEMCATALOGTREE);
                    // Remembers the focused case, ignoring the root "0", so buildLeftTree can
                    // focus it again after clearing all nodes.
                    Map<String,Object>focusNode=treeView.getTreeState().getFocusNode();
                    if(focusNode!=null&&focusNode.get("id")!=null&&!"0".equals(focusNode.get("id"))){
                        getPageCache().put("focusCase", focusNode.get("id").toString());
                    }
                    buildLeftTree();
                    refrushBillList();
                    writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                    break;
               case "btn_handle": //执行
                    // The list is refreshed after the action so run status changes show. The log
                    // entry is written as SUCCESS whatever the per-row outcome was.
                    execute();
                    refrushBillList();
                    writeOperationLog(OpItemEnum.EXCUTE.getName(), ResultStatusEnum.SUCCESS.getName());
                    break;
                case "btn_back": //撤回
                    recall();
                    refrushBillList();
                    writeOperationLog(OpItemEnum.CALLBACK.getName(), ResultStatusEnum.SUCCESS.getName());
                    break;
               case "btn_log": //日志
                    openLogPage();
                    writeOperationLog(OpItemEnum.OPENLOG.getName(), ResultStatusEnum.SUCCESS.getName());
                    break;
            }
        }
    }

    /**
     * The selection is read again when the user confirms. The delete runs through a lock helper
     * keyed by the selected year, and its filter skips SUCCESS rows a second time. A message
     * returned by the helper is shown and logged as FAIL; no message is logged as SUCCESS.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();

            String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
            Optional<String> rs = InvLockHelper.newAddOrRemoveCasePageDimTryLock(LongUtil.toLong(yearId), 1L,
                    () -> DeleteServiceHelper.delete("bcm_invcasepagedim", new QFilter("id", "in", ids).and("status", "!=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray()));
            rs.ifPresent(msg -> this.getView().showTipNotification(msg));
            refrushBillList();
            String result = rs.isPresent() ? ResultStatusEnum.FAIL.getName() : ResultStatusEnum.SUCCESS.getName();
            writeOperationLog(OpItemEnum.DELETE.getName(), result);
        }
	}

   /**
    * Opens the execution log list in a new main tab, passing the current model, scenario, year and
    * consolidation scheme. The scheme id is passed as a Long, while the other ids are passed as
    * strings.
    */
   private void openLogPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invcasehandleloglist");
       formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
       //获取当前维度选择的模型
       String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
       //获取当前维度选择的情景
       String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
       //获取当前维度选择的财年
       String yearId = UserSelectUtil.getF7SelectId(getView(), "year");

       /**
        * 获取用户选择的当前维度的参考方案
        */
       Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "cslscheme"));

       formShowParameter.setCustomParam("modelId", modelId);
       formShowParameter.setCustomParam("scenarioId", scenarioId);
       formShowParameter.setCustomParam("yearId", yearId);
       formShowParameter.setCustomParam("cslSchemeId", cslSchemeId);
       formShowParameter.setCaption(ResManager.loadKDString("执行日志列表", "InvCaseHandleLogListPlugin_4", "fi-bcm-formplugin", new Object[0]));

       this.getView().showForm(formShowParameter);
   }

   /**
     * 执行按钮
     */
    private void execute() {
        // 执行
        String operationName = ResManager.loadKDString("执行", "InvCaseHandleListPlugin_28", "fi-bcm-formplugin", new Object[0]);

        ExecuteContext context = getCovertContext();

        viewAction(context, operationName, (dimAndCase,dealInfo)-> {
            // 校验
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo,
                    (dimPageObject, caseObject) -> invCasePageDimRunService.executeCheck(dealInfo, dimPageObject, caseObject));
            if (dimAndCase.p1.isEmpty()){
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            List<DynamicObject> allPageDimRun = invCasePageDimRunService.getPageDimRunLogDys(dimAndCase, logList);
            invCasePageDimRunService.doExecute(dimAndCase, logList, allPageDimRun);

            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy.getString("status")))
                    .forEach(dy -> dealInfo.add(dy.getString("reason")));
            return dealInfo.size();
        });
    }


    /**
     * 撤回按钮
     */
    private void recall() {
        // 撤回
        String operationName = ResManager.loadKDString("撤回", "InvCaseHandleListPlugin_29", "fi-bcm-formplugin", new Object[0]);
        ExecuteContext context = getCovertContext();
        viewAction(context, operationName, (dimAndCase, dealInfo)-> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(dimAndCase, dealInfo,
                    (dimPageObject, caseObject) -> invCasePageDimRunService.recallCheck(dealInfo, dimPageObject, caseObject));
            if (dimAndCase.p1.isEmpty()){
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                return dealInfo.size();
            }
            List<Long> pageIds = invCasePageDimRunService.getRecallPageDimIds(dimAndCase, logList);
            if (!pageIds.isEmpty()) {
                invCasePageDimRunService.doRecall(dimAndCase, logList, pageIds);
            }
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy.getString("status")))
                    .forEach(dy -> dealInfo.add(dy.getString("reason")));
            return dealInfo.size();
        });
    }

   /**
    * Builds the run context from the selected model (its shownumber), year and scenario numbers,
    * with the other two slots null. It dereferences all three fields, which itemClick guarantees
    * are set.
    */
   private ExecuteContext getCovertContext() {
        DynamicObject modelDo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDo = (DynamicObject) this.getModel().getValue("year");
        return new ExecuteContext(SimpleItem.newOne(modelDo.get("id"), modelDo.getString("shownumber")), null,
               SimpleItem.newOne(yearDo.get("id"), yearDo.getString("number")), null,
               SimpleItem.newOne(scenarioDo.get("id"), scenarioDo.getString("number")), false);
    }


    /**
     * 执行和撤回动作
     */
    private void viewAction(ExecuteContext context, String operationName,
                            BiFunction<Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>>, Set<String>, Integer> action) {

        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int selectedRowsNum = selectedRows.size();

        if (selectedRowsNum == 0) {
            //请至少选择一条记录进行操作。
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Set<String> dealInfo = new HashSet<>(16);
        Object[] selectedKey = selectedRows.getPrimaryKeyValues();


        // try-with-resources closes the lock even if lock() throws; the finally block below
        // releases it after the action.
        try (DLock lock = DLock.create(InvChangeHandleServiceHelper.getLockKey(context))) {
            try {
                lock.lock();
                Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(selectedKey);
                int fail = action.apply(dimAndCase, dealInfo);
                // Example: 5 rows selected and the action returns 2 gives success 3 and fail 2 in
                // the message.
                int success = selectedRowsNum - fail;

                // When there are messages, a dialog shows them one per line as detail. Otherwise a
                // plain success notification is shown.
                if (!dealInfo.isEmpty()) {
                    StringBuilder message = new StringBuilder();
                    dealInfo.forEach(s -> message.append(s).append("\r\n"));
                    //成功%1$s %2$s 条，失败%3$s条。
                    this.getView().showMessage(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]),
                            operationName, success, fail
                    ), message.toString(), MessageTypes.Default);
                } else {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]),
                            operationName, success, fail));
                }
            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * 变动按钮
     */
    private void openLoadOrg() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_invcaseloadorg");
        param.getOpenStyle().setShowType(ShowType.Modal);

        //获取当前维度选择的模型
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        //获取当前维度选择的情景
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        //获取当前维度选择的财年
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String cslschemeId =UserSelectUtil.getF7SelectId(getView(), "cslscheme");

        param.setCustomParam("modelId", modelId);
        param.setCustomParam("scenarioId", scenarioId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("cslschemeId", cslschemeId);

        param.setCloseCallBack(new CloseCallBack(this, LOADORG));
        this.getView().showForm(param);
    }

    /**
     * 左侧树
     */
    private void buildLeftTree() {
        TreeView treeView = (TreeView) this.getControl(CTL_TEMCATALOGTREE);
        treeView.deleteAllNodes();
        TreeNode focusNode = null;
        String focusCase = getPageCache().get("focusCase");
        // The model id comes from the page cache, not the model field.
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        if(org.apache.commons.lang.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "cslscheme"))||org.apache.commons.lang.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "scenario"))){
            return;
        }
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
        Long scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        QFilter filter=new QFilter("model", "=", modelId);
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId,scenarioId, "bcm_invchangecaseentity"));
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);

        //过滤无权限的变动方案
        List<Long> noPermCase = getNoPermCase(modelId);
        if(!noPermCase.isEmpty()){
            filter.and("id", "not in", noPermCase);
        }

        DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", filter.toArray(), "number");

        //虚拟根节点
        TreeNode tempNode = new TreeNode();
        tempNode.setId("0");
        tempNode.setParentid("");
        tempNode.setText(ResManager.loadKDString("方案分类", "InvCaseHandleListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        tempNode.setExpend(true);
        tempNode.setIsOpened(true);
        for (DynamicObject aCase : cases) {
            TreeNode childNode = new TreeNode();
            childNode.setId(aCase.getString("id"));
            childNode.setParentid(tempNode.getId());
            childNode.setText(buildShowName(aCase));
            tempNode.addChild(childNode);
            // The focused case is matched by its string id. If that case is no longer in the
            // result, no node is focused.
            if(org.apache.commons.lang.StringUtils.isNotEmpty(focusCase)&&aCase.getString("id").equals(focusCase)){
                focusNode = childNode;
            }
        }

        treeView.addNode(tempNode);
        if (focusNode != null){
            treeView.focusNode(focusNode);
        }
    }

    /**
     * The showorgtype value picks the label: "1" shows the number, "2" shows the name, and
     * anything else shows both. Example: number C01 and name Merge give "C01    Merge", with four
     * spaces between them.
     */
    private String buildShowName(DynamicObject aCase) {
        String showName;
        String showType = (String) this.getModel().getValue("showorgtype");
        if ("1".equals(showType)) {
            showName = aCase.getString("number");
        } else if ("2".equals(showType)) {
            showName = aCase.getString("name");
        } else {
            showName = aCase.getString("number") + "    " + aCase.getString("name");
        }
        return showName;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the load-org form's close is handled. If it returns null data, the method returns
        // early and skips the list refresh below. A KDBizException thrown while loading is shown
        // to the user in an OK dialog.
        if (LOADORG.equals(closedCallBackEvent.getActionId())) {
            Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            try{
                handleLoadOrg(returnData);
            }catch (KDBizException ex){
                this.getView().showConfirm(ex.getMessage(), MessageBoxOptions.OK);
            }
        }
        refrushBillList();
    }

    /**
     * Any selection that is missing becomes id 0. The case id is the selected tree node, or 0 when
     * none is selected. The form's returned map must hold isAllCase, entityNumber and period as
     * strings. Cases the user has no permission on are passed on so the service can leave them
     * out. The result message, or a "no change records" text when it is blank, is shown in an OK
     * dialog.
     */
    private void handleLoadOrg(Map<?, ?> returnData) {
        Long modelId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "model"))
                .map(LongUtil::toLong).orElseGet(() -> 0L);

        Long cslSchemeId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "cslscheme"))
                .map(LongUtil::toLong).orElseGet(() -> 0L);

        Long scenarioId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "scenario"))
                .map(LongUtil::toLong).orElseGet(() -> 0L);

        Long yearId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "year"))
                .map(LongUtil::toLong).orElseGet(() -> 0L);

        long caseId = getTreeNodeSelectedId();
        String isAllCase = (String) returnData.get("isAllCase");
        String entityNumber = (String) returnData.get("entityNumber");
        String periodStr = (String) returnData.get("period");
        InvCasePageDimLoadOrgService loadOrgService = new InvCasePageDimLoadOrgService(modelId,cslSchemeId,scenarioId,yearId);
        ResultBox resultBox = loadOrgService.doHandleLoadOrg(periodStr, entityNumber, caseId, isAllCase, getNoPermCase(modelId));
        String messageText = resultBox.getMessageText();
        if (!org.apache.commons.lang.StringUtils.isBlank(messageText) ) {
            this.getView().showConfirm(messageText, MessageBoxOptions.OK);
        }else{
            messageText = ResManager.loadKDString("无变动记录", "InvCaseHandleListPlugin_43", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(messageText, MessageBoxOptions.OK);
        }
    }

    /**
     * 刷新列表
     */
    protected void refrushBillList() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");

        String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
        String tarperiodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String tarentityId = UserSelectUtil.getF7SelectId(getView(), "entity");

        // Without model, scenario, year and consolidation scheme, the list is emptied and a tip is
        // shown.
        if (org.apache.commons.lang.StringUtils.isEmpty(modelId) || org.apache.commons.lang.StringUtils.isEmpty(scenarioId) || org.apache.commons.lang.StringUtils.isEmpty(yearId) || org.apache.commons.lang.StringUtils.isEmpty(cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            billList.clearData();
            return;
        }

        // Finds the entity tree members of this model and scheme. Records are limited to those
        // orgs, and with none the list is left empty.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", new QFilter[] {
                new QFilter("model", "=", Long.valueOf(modelId)),
                new QFilter("cslscheme", "=", Long.valueOf(cslschemeId))
        });
        if (orgs == null || orgs.length == 0) {
            billList.clearData();
            return;
        }
        Set<Long> orgIds = Arrays.stream(orgs).map(o -> o.getLong("id")).collect(Collectors.toSet());

        TreeView treeView = (TreeView) getControl(CTL_TEMCATALOGTREE);
        Map<String,Object> focusNode = treeView.getTreeState().getFocusNode();

        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        if(org.apache.commons.lang.StringUtils.isNotEmpty(scenarioId)){
            filter.and("scenario", "=", Long.valueOf(scenarioId));
        }
        if(org.apache.commons.lang.StringUtils.isNotEmpty(yearId)){
            filter.and("year", "=", Long.valueOf(yearId));
        }

        if(org.apache.commons.lang.StringUtils.isNotEmpty(cslschemeId)){
            filter.and("org", "in", orgIds);
        }
        if(org.apache.commons.lang.StringUtils.isNotEmpty(tarentityId)){
            filter.and("tarparentorg", "=", Long.valueOf(tarentityId));
        }

        if(org.apache.commons.lang.StringUtils.isNotEmpty(tarperiodId)){
            filter.and("tarperiod", "=", Long.valueOf(tarperiodId));
        }

        // A focused case (not the root "0") limits the list to that case. Otherwise the list shows
        // every case that applies to the scenario and is distributed to the scheme, the same set
        // the tree shows but without the permission exclusion, which is applied just below.
        if(focusNode!= null&&focusNode.get("id")!=null&&!"0".equals(focusNode.get("id"))){
            filter.and("case", "=", Long.valueOf(focusNode.get("id").toString()));
        }else{
            Long cslSchemeId = Long.valueOf(cslschemeId);
            QFilter caseFilters=new QFilter("model", "=", Long.valueOf(modelId));
            caseFilters.and("id", "in", CheckUtil.getApplySceneTmpls(Long.valueOf(modelId),Long.valueOf(scenarioId), "bcm_invchangecaseentity"));
            caseFilters.and("distributeentry.cslscheme", "=", cslSchemeId);

            DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name"
                                                            , caseFilters.toArray(), "number");
            Set<Long> casesIds = cases.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());

            filter.and("case", "in", casesIds);
        }

        List<Long> noPermCase = getNoPermCase(Long.valueOf(modelId));
        if(!noPermCase.isEmpty()){
            filter.and("case", "not in", noPermCase);
        }

        // Adds a write-permission filter on the target parent org. The selection is cleared before
        // the new filter is set, so the buttons never act on rows from the old result. Rows are
        // sorted by case, org, target org number and target period.
        permFilter(PermEnum.READWRITE, filter, "tarparentorg", ConvertUtil.convertStrToLong(modelId));
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, "case.number,org.number,tarorgnumber,tarperiod.number"));

        billList.refresh();
    }


    /**
     * 单据权限过滤
     *
     * @param filter 过滤条件
     */
    private void permFilter(PermEnum permenum,QFilter filter,String filterKey, Long modelId) {
        Long dimId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        QFilter permFilter = PermissionServiceImpl.getInstance(modelId)
                .getWritePermFilter(dimId, "bcm_entitymembertree", filterKey);
        filter.and(permFilter);

    }

    /**
     * Returns the ids of change cases the user may not access, worked out from the template
     * catalog tree and the change case bills. The tree, the list and the load-org service all
     * leave these cases out.
     */
    private List<Long> getNoPermCase(Long modelId){
        final TreeBillPermUtil treeBillPermUtil = new TreeBillPermUtil(this.getView());
        treeBillPermUtil
                .setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity");
        return treeBillPermUtil.noPermEntryIds();
    }

}
