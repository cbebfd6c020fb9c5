/*
 * Drives a task-monitoring list page with two linked lists: the task records of the chosen model,
 * and the user tasks of the selected record, shown either as a flat bill list or as an
 * organisation tree entry grid. Model or organisation-view changes and toolbar clicks lead into
 * refreshBillListRecord. The record list's after-bind handler then selects a record and calls
 * refreshBillList, which filters the user task list or rebuilds the tree. The page cache holds the
 * view mode, the model id and the selected record id, while instance fields carry the selection
 * and page number between bind events of the record list. Tree rows load lazily on expand, and
 * export writes the current mode's rows limited to the user's visible columns.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ViewCommonUtil;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.EntryGridUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as a main page so other pages can send it refresh commands through dealMsg, and as a tree
 * node listener so expanding a tree row loads its children.
 */
public class UserTaskListPlugin extends AbstractBaseListPlugin implements MainPage, TreeNodeQueryListener {
  private static final String MODEL = "model";
  private static final String BILLLISTAP = "billlistap";// 用户任务明细
  private static final String BILLLISTAP_RECORD = "billlistap_record";// 任务记录
  private static final String STATUS = "status";
  private static final String ENDTIME = "endtime";
  private static final String TASKRECORD = "taskrecord";
  private static final String BILLLISTAP_RECORD_CARD = "billlistap_record_card";// 任务记录的卡片事件
  private static final String TREE_ENTITY = "treeentryentity";// Tab行网格
  private static final String TREE_FIELD_PRE = "tree_";// 树节点entry的字段前缀
  private static final String TREE_FIELD_MEMBERNAME = "tree_membername";// 树节点的成员名称
  private static final String BILL_FIELD_MEMBERNAME = "member.name";

  private static final String BTN_REFRESH = "btn_refresh";
  private static final String BTN_USERTASK_REFRESH = "btn_usertask_refresh";
  private static final String BTN_USERTASK_CLOSE = "btn_usertask_close";
  private static final String BTN_EXPORT = "btn_export";
  private static final String BTN_SHOW_TREE = "show_tree";
  private static final String BTN_SHOW_TABLE = "show_table";
  private static final String PAGE_ITEM = "pageItem";
  public static final String SUB_PAGEID_USERTASKINFOLIST = "SUB_PAGEID_USERTASKINFOLIST";
  /**
   * Tree columns hidden in the default grid setting that hideEntryFields builds before binding.
   */
  private static final Set<String> hideFields = Sets.newHashSet("tree_taskname", "tree_reportcomplete");

  //选中任务记录
  private Long selectTaskRecordId = 0L;

  //保存刷新明细的userTaskId
  private Long selectUserTaskId = 0L;

  //保存选中的页码
  private int selectPageIndex = 0;

  //记录是否已经添加过事件监听
  private boolean hasAddListener = false;

  // 刷新树分录时是否重置展开状态 true：重置；false：恢复之前展开的节点
  private boolean isClearCacheByTreeEntry = true;
  /**
   * Page cache key for the selected task record id as a string. It is written when a record is
   * read as selected or found in the application cache, removed when nothing is selected, and read
   * back after the record list rebinds.
   */
  private static final String CURRENT_CACHE_TASK_RECORD_ID = "CacheCurrentTaskRecordId";         // 保存当前选中任务记录Id 缓存的key

  /**
   * Routes hyperlink clicks from both the user task list and the tree grid to one handler and
   * listens to tree cell clicks; the list data providers are attached through
   * createListDataProviderListener.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(BILLLISTAP_RECORD_CARD, BTN_USERTASK_REFRESH, BTN_USERTASK_CLOSE);
    // 设置任务穿透监听
    ((BillList) getControl(BILLLISTAP)).addHyperClickListener(this::hyperLinkClick);
    // 设置单据穿透的监听
    TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
    if (null != treeEntry) {
      treeEntry.addHyperClickListener(this::hyperLinkClick);
      treeEntry.addCellClickListener(this);
    }
    createListDataProviderListener();
    // The organisation view field may be absent from the form, so each use of it first checks for
    // the control.
    if (null != getControl("cslscheme")) {
      ((BasedataEdit) getControl("cslscheme")).addBeforeF7SelectListener(this);
    }
  }

  /**
   * 监听明细和任务记录的列表事件
   */
  private void createListDataProviderListener() {
    ((BillList) getControl(BILLLISTAP)).addCreateListDataProviderListener(args ->
            args.setListDataProvider(new UserTaskListProvider())
    );

    // 任务记录列表监听
    ((BillList) getControl(BILLLISTAP_RECORD)).addCreateListDataProviderListener(args ->
            args.setListDataProvider(new TaskRecordListProvider(getModelId(), true))
    );
    // 任务记录设置绑定数据事件
    ((BillList) getControl(BILLLISTAP_RECORD)).addAfterBindDataListener(this::afterBindDataRecord);
    // getPageIndexByTaskRecordId checks this flag and attaches the providers itself if a record
    // list refresh comes first.
    this.hasAddListener = true;
  }

  /**
   * Initial load order: restrict the organisation view F7 to schemes other than the default rate
   * scheme, attach the providers, pick the model from the form parameter or else the user's last
   * choice, restore the organisation view, start in table mode, then set the record list filter
   * without forcing a refresh.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    if (null != getControl("cslscheme")) {
      ((BasedataEdit) getControl("cslscheme")).setQFilter(new QFilter("number", "!=", CslSchemeEnum.DefaultRate.getNumber()));
    }
    this.createListDataProviderListener();

    // 加载用户选择的体系、模型
    if (!this.loadByCustomParam()) {
      this.loadByUserSelect(null);
    }

    this.loadCslschemeByUserSelect();
    this.setPageItem(BTN_SHOW_TABLE);

    // 刷新任务记录列表
    this.refreshBillListRecord(true);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // Runs before binding so the default column setting of the tree grid already carries the
    // hidden columns.
    this.hideEntryFields();
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The organisation view is only used to build the tree, so its selector is shown only in tree
    // mode.
    this.getView().setVisible(Objects.equals(BTN_SHOW_TREE, this.getPageItem()), new String[]{"cslscheme"});
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String keyName = e.getProperty().getName();
    switch (keyName) {
      case "model":
        // A null new value means the model was cleared, so the cached model id becomes "0".
        if (null == e.getChangeSet()[0].getNewValue()) {
          // 删除模型置空时
          this.getPageCache().put("KEY_MODEL_ID", "0");
        }
        // Reloads the saved organisation view for the new model, then falls through into the
        // refreshtime case with no break, so a model change also refreshes the record list.
        this.loadCslschemeByUserSelect();
      case "refreshtime":
        this.refreshBillListRecord();
        break;
      case "cslscheme":
        // Changing the organisation view rebuilds the user tasks of the selected record and stores
        // the model and view pair as the user's choice.
        this.refreshBillList();
        this.saveUserSelect();
        break;
      default:
        break;
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    super.beforeF7Select(beforeF7SelectEvent);
    String name = beforeF7SelectEvent.getProperty().getName();
    // The organisation view list depends on the model, so opening its F7 before a model is chosen
    // is cancelled with a tip.
    if (Objects.equals("cslscheme", name) && null == this.getValue(MODEL)) {
      this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0",
          "fi-bcm-formplugin", new Object[0]));
      beforeF7SelectEvent.setCancel(true);
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case BTN_REFRESH:
        this.refreshBillListRecord();
        break;
      case BTN_EXPORT:
        this.export();
        break;
      case BTN_SHOW_TREE:
      case BTN_SHOW_TABLE:
        // Switching to tree mode without an organisation view shows a tip but still switches; the
        // tree then stays empty because getFixedItem returns null when no view is set.
        if(Objects.equals(BTN_SHOW_TREE, itemKey) && null != getValue(MODEL) && null==getValue("cslscheme")) {
          getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。", "UserTaskListPlugin_1",
                  "fi-bcm-formplugin", new Object[0]));
        }
        // setPageItem must run before refreshBillList, which reads the mode back from the page
        // cache to choose between list and tree.
        this.setPageItem(itemKey);
        this.refreshBillList();
        break;
      default:
        break;
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String eKey = ((Control) evt.getSource()).getKey();

    switch (eKey) {
      case BILLLISTAP_RECORD_CARD: // 任务记录的卡片事件：查询明细
        // Clicking a record card reloads the user tasks for the record now selected.
        this.refreshBillList();
        break;
      default:
        break;
    }
  }

  public void hyperLinkClick(HyperLinkClickEvent e) {
    // Stays null for list rows; only tree rows carry the organisation member id.
    Long orgId = null;
    Long usertaskId;
    if (e instanceof BillListHyperLinkClickEvent) {
      // A bill list click carries the user task primary key directly, while a tree click reads the
      // task id and member id that queryUsertaskTreeEntry stored on the row.
      usertaskId = (Long) ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
    } else {
      usertaskId = getModel().getEntryRowEntity(TREE_ENTITY, e.getRowIndex()).getLong("usertaskid");
      orgId = getModel().getEntryRowEntity(TREE_ENTITY, e.getRowIndex()).getLong("memberid");
    }

    // The slide page needs the task's activity, so the task is loaded by id before opening.
    Long activityId = UserTaskModel.dynToModel(usertaskId).getActivity();
    TaskCommonHelper.openUsertaskinfolistBySlide(this.getView(),this.getModelId(),usertaskId,activityId,orgId);
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // Cancels the platform's default hyperlink handling so only hyperLinkClick opens the detail.
    args.setCancel(true);
  }

  /**
   * Runs after every bind of the record list, page turns included; it either moves to the
   * remembered page or selects a record and reloads its user tasks.
   */
  public void afterBindDataRecord(EventObject e) {
    // 如果是状态发生变化，那么取上次所选中的行，主要作用当翻页时，绑定数据事件会再次触发，此时要重选中上次选行
    BillList billList = getControl(BILLLISTAP_RECORD);
    // The page jump fires another bind, so this pass stops and the selection happens on the next
    // one.
    if (this.setPageIndexByTaskRecordId(billList)) {
      return;
    }
    // 选中缓存的任务记录，没有则默认选中第一条
    if (billList.getListModel().getQueryResult().getCollection().size() > 0) {
      // A cached id of 0, or one not on the current page, makes billListSelectRow pick the first
      // row of the page.
      selectTaskRecordId = this.getSelectedRecordIdFromCache();
      this.billListSelectRow(billList, selectTaskRecordId);
      // With no cached id, the first row's key becomes the selected record so the user task list
      // matches the highlighted row.
      if (selectTaskRecordId == 0L) {
        selectTaskRecordId = (Long) (billList.getListModel().getQueryResult().getCollection().get(0)).getPkValue();
      }
    }

    // 刷新用户任务列表
    this.refreshBillList(selectTaskRecordId, selectUserTaskId);
  }

  @Override
  public void dealMsg(CommandParam com) {

    // Re-attaches the data providers before any list is refreshed.
    this.createListDataProviderListener();

    if (Objects.equals("refreshlist", com.getOperation())) {
      // Parameters are positional: index 0 is the user task id to reselect, index 1 says whether
      // the record list itself is reloaded. With no parameters only the user tasks are reloaded
      // and none is reselected. Example: [123L, false] reloads the user tasks of the selected
      // record and reselects task 123.
      Boolean refreshRecord = CollectionUtils.isNotEmpty(com.getParam()) ? (Boolean) com.getParam().get(1) : Boolean.FALSE;
      selectUserTaskId = CollectionUtils.isNotEmpty(com.getParam()) ? (Long) com.getParam().get(0) : 0L;
      ListSelectedRowCollection selectedRows = ((BillList) getControl(BILLLISTAP_RECORD)).getSelectedRows();
      if (CollectionUtils.isNotEmpty(selectedRows)) {
        selectTaskRecordId = (Long) selectedRows.get(0).getPrimaryKeyValue();
      }

      // Keeps the tree's expanded nodes and selected row across this refresh instead of resetting
      // them.
      isClearCacheByTreeEntry = false;

      // A status change can move a record in or out of the filtered list, so the whole record list
      // is reloaded; its after-bind handler then reloads the user tasks.
      if (refreshRecord) {
        // 刷新状态，所以要干掉选择行
        this.refreshBillListRecord();
      } else {
        this.refreshBillList(selectTaskRecordId, selectUserTaskId);
      }
    }
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    String pageItem = this.getPageItem();
    if (Objects.equals(BTN_SHOW_TREE, pageItem)) {
    }
  }

  /**
   * 列表选择行
   */
  private void billListSelectRow(BillList billList, Long id) {
    // Searches only the current page's rows; if the id is absent the index stays 0, selecting the
    // page's first row.
    DynamicObjectCollection list = billList.getListModel().getQueryResult().getCollection();
    int rowIndex = 0;
    for (int i = 0; i < list.size(); i++) {
      if (Objects.equals(id, list.get(i).getPkValue())) {
        rowIndex = i;
        break;
      }
    }
    // selectRows takes an absolute index across pages, so the page offset from getStartLine is
    // added to the in-page index.
    int startLine = this.getStartLine(billList);
    billList.selectRows(startLine + rowIndex);
  }

  private int getStartLine(BillList billList) {
    AbstractGrid.GridState entryState = billList.getEntryState();
    int startLine;
    // Example: page 3 with 20 rows per page gives (3 - 1) * 20 = 40; pages 0 and 1 both start at
    // 0.
    if (entryState.getCurrentPageIndex() <= 1) {
      startLine = 0;
    } else {
      startLine = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
    }
    return startLine;
  }

  /**
   * 加载当前用户所选择的模型
   */
  protected void loadByUserSelect(Set<Long> limitedModelIds) {
    // Takes the model the user last chose for this form; an empty id leaves the model field
    // unchanged.
    String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
    if (StringUtils.isNotEmpty(modelId)) {
      this.setValue(MODEL, modelId);
      this.getPageCache().put("KEY_MODEL_ID", modelId);
    }
  }

  /**
   * 加载当前用户所选择的组织视图
   */
  private void loadCslschemeByUserSelect() {
    if (null == getControl("cslscheme")) {
      return;
    }
    // Stays null when no valid model is set or no view was saved, so the field is cleared.
    Long cslschemeId = null;
    if (LongUtil.isvalidLong(getModelId())) {
      DynamicObject dyn = UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), "cslscheme", ModelUtil.queryApp(this.getView()));
      if (null != dyn && LongUtil.isvalidLong(dyn.getLong("cslscheme"))) {
        cslschemeId = dyn.getLong("cslscheme");
      }
    }
    this.setValue("cslscheme", cslschemeId);
    DynamicObject cslschemeDyn = (DynamicObject) this.getValue("cslscheme");
    // The default rate scheme is excluded from the F7 filter, so a saved choice pointing to it is
    // cleared too.
    if (null != cslschemeDyn && Objects.equals(cslschemeDyn.getString("number"), CslSchemeEnum.DefaultRate.getNumber())) {
      this.setValue("cslscheme", null);
    }
  }

  /**
   * 通过自定义参数加载模型
   *
   * @return true 传入的模型有效，false 传入的模型为空或无效
   */
  protected boolean loadByCustomParam() {
    // A model id passed by the opening page takes priority over the user's saved choice.
    Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");

    if (LongUtil.isvalidLong(modelId)) {
      this.setValue(MODEL, modelId);
      this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
      return true;
    }
    return false;
  }

  /**
   * 当选择条件后，刷新任务记录列表
   */
  private void refreshBillListRecord() {
    this.refreshBillListRecord(false);
  }

  /**
   * 当选择条件后，刷新任务记录列表
   *
   * @param init 是否初始加载列表
   */
  private void refreshBillListRecord(boolean init) {
    // Without a model, id 0 goes into both the cache and the filter.
    Long modelId = 0L;
    if (null != this.getValue(MODEL)) {
      modelId = this.getModelId();
    }
    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    FilterParameter fp = new FilterParameter();
    fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
    // Suspended records are never listed.
    fp.getQFilters().add(new QFilter(STATUS, "!=", TaskReocrdStatusEnum.SUSPEND.getValue()));
    if (LongUtil.isvalidLong(modelId)) {
      // Excludes records in which the user can see no user task under member permission; skipped
      // without a valid model.
      fp.getQFilters().add(new QFilter("id", "not in", this.getNotExistMemberRecordIds(modelId, fp.getQFilters())));
    }
    BillList billList = getControl(BILLLISTAP_RECORD);
    // Clearing the selection first makes afterBindDataRecord fall back to the cached record id or
    // the first row.
    billList.clearSelection();
    billList.setQueryFilterParameter(fp);
    billList.setOrderBy("id");
    // Must follow the filter and sort settings, because it repeats the same query to find the page
    // holding the remembered record.
    this.getPageIndexByTaskRecordId(billList, fp.getQFilters());// 取上次刷新后所选中的taskRecordId对应的页码
    // On initial load only the filter is set; otherwise the list reloads, which fires
    // afterBindDataRecord.
    if (!init) {
      billList.refresh();
    }
  }

  /**
   * 刷新用户任务列表
   */
  private void refreshBillList() {
    // Nothing reloads when no record is selected, so the earlier user task rows remain.
    Long taskRecordId = this.getSelectedRecordId();
    if (LongUtil.isvalidLong(taskRecordId)) {
      this.refreshBillList(taskRecordId);
    }
  }

  private void refreshBillList(Long taskRecordId) {
    if (null == taskRecordId) {
      taskRecordId = 0L;
    }
    // Remembered so later binds and commands reselect this record.
    selectTaskRecordId = taskRecordId;
    TaskRecordModel recordModel = LongUtil.isvalidLong(taskRecordId) ? TaskRecordModel.dynObjToTaskRecordModel(taskRecordId) : null;
    // Table mode filters the bill list by record and member permission and empties the tree; tree
    // mode points the bill list at record id 0 and builds the tree for the real record.
    if (Objects.equals(BTN_SHOW_TABLE, this.getPageItem())) {
      this.refreshBillList(this.getUsertaskFilter(taskRecordId, recordModel));
      // 清空tab行
      this.getModel().deleteEntryData(TREE_ENTITY);
    } else {
      this.refreshBillList(this.getUsertaskFilter(0L, null));
      this.refreshTreeEntry(taskRecordId, this.isClearCacheByTreeEntry);
    }
    // Column titles follow the record's distribution dimension.
    this.setColumnDimName(recordModel);
  }

  private void refreshBillList(QFilter filter) {
    BillList billList = getControl(BILLLISTAP);
    // Cleared so no stale task row stays selected after the filter changes.
    billList.clearSelection();
    billList.setQueryFilterParameter(new FilterParameter(filter, null));
    billList.refresh();
  }

  private QFilter getUsertaskFilter(Long taskRecordId, TaskRecordModel recordModel) {
    // With a record model, the filter is narrowed by the member permission of the record's task
    // template.
    QFilter filter = new QFilter(TASKRECORD, "=", taskRecordId);
    if (null != recordModel) {
      filter.and(TaskPermHelper.getDisMemberPerm(recordModel.getTaskTemplateId()));
    }
    return filter;
  }

  private void refreshBillList(Long taskRecordId, Long userTaskId) {
    this.refreshBillList(taskRecordId);
    // 0 means no task to reselect; otherwise the matching row on the current page of the user task
    // list is selected.
    if (userTaskId != 0L) {
      this.billListSelectRow(getControl(BILLLISTAP), userTaskId);
    }
  }

  /**
   * 通过后台自定义查询获取任务记录id，来设置页码
   *
   * @param billList 列表
   * @param qFilters 查询条件
   */
  private void getPageIndexByTaskRecordId(BillList billList, List<QFilter> qFilters) {
    if (!this.hasAddListener) {
      this.createListDataProviderListener();
    }
    // The record to reopen comes from an application-level cache; without a valid id the page
    // number is left unchanged.
    String taskRecordIdStr = TaskOpenMenuHelper.getAppCacheTaskRecordId();
    if (!LongUtil.isvalidLong(taskRecordIdStr)) {
      return;
    }
    // Copied into the page cache so afterBindDataRecord selects this record after the page jump.
    this.getPageCache().put(CURRENT_CACHE_TASK_RECORD_ID, taskRecordIdStr);
    Long taskRecordId = Long.valueOf(taskRecordIdStr);
    // Uses the same filters and sort as the list so row positions line up with the list's pages.
    DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord", "id", qFilters.toArray(new QFilter[]{}), billList.getOrderBy());
    if (CollectionUtils.isEmpty(list)) {
      return;
    }
    int pageRow = billList.getEntryState().getPageRows(); // 每页行数
    // If the id is not in the result, position 0 is kept and page 1 is chosen.
    int curIndex = 0; // 当前taskRecordId所属的行号
    // 得到当前选中的taskRecordId所属的行号
    for (int i = 0; i < list.size(); i++) {
      if (Objects.equals(list.get(i).getLong("id"), taskRecordId)) {
        curIndex = i;
        break;
      }
    }
    // Example: 20 rows per page and the record at position 45 gives 45 / 20 + 1 = page 3;
    // setPageIndexByTaskRecordId later applies it.
    selectPageIndex = (curIndex / pageRow) + 1;
    selectTaskRecordId = taskRecordId;
  }

  /**
   * 根据任务记录id设置页码
   *
   * @param billList 列表
   */
  private boolean setPageIndexByTaskRecordId(BillList billList) {
    // Acts only when a page was remembered and differs from the one shown; clearing
    // selectPageIndex before setPageIndex stops the following bind from jumping again.
    if (selectPageIndex > 0 && selectPageIndex != billList.getEntryState().getCurrentPageIndex()) {
      int tempIndex = selectPageIndex;
      selectPageIndex = 0;
      billList.setPageIndex(tempIndex);
      return true;
    }
    return false;
  }

  private Set<Long> getNotExistMemberRecordIds(Long modelId, List<QFilter> qFilters) {
    // Loads all records matching the record list filters, then the user tasks among them that the
    // user may see; records with no such task are returned for exclusion. Example: records {1, 2,
    // 3} with visible tasks only under 1 and 3 give {2}.
    DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_taskrecord", "id,tasktemplate,tasktemplate.disdimensionentity",
        qFilters.toArray(new QFilter[]{}));
    Set<Long> taskRecordIds = dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    QFilter filter = new QFilter(TASKRECORD, "in", taskRecordIds);
    filter.and(TaskPermHelper.getDisMemberPerm(modelId, SysDimensionEnum.Entity.getMemberTreemodel()));
    DynamicObjectCollection usertaskDyns = QueryServiceHelper.query("bcm_usertask", "id,taskrecord,member", filter.toArray());
    Set<Long> hasMemberRecordIds = usertaskDyns.stream().map(e -> e.getLong(TASKRECORD)).collect(Collectors.toSet());
    taskRecordIds.removeIf(e -> hasMemberRecordIds.contains(e));
    return taskRecordIds;
  }

  private void setColumnDimName(TaskRecordModel recordModel) {
    // Without a record, or when SysDimensionEnum does not know the template's dimension, the
    // entity dimension's sign is used.
    String disDimension = null != recordModel ? recordModel.getTaskTemplateModel().getDisdimensionentity() : SysDimensionEnum.Entity.getMemberTreemodel();
    SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByMemberTreemodel(disDimension);
    // The list column and the tree column get the same title.
    TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(),
        BILL_FIELD_MEMBERNAME, (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
    TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(),
        TREE_FIELD_MEMBERNAME, (null != dimEnum ? dimEnum : SysDimensionEnum.Entity).getSign());
  }

  /**
   * 获取选中任务记录id
   *
   * @return 选中任务记录id，未选中时为0
   */
  private Long getSelectedRecordId() {
    BillList recordBillList = getControl(BILLLISTAP_RECORD);
    if (recordBillList.getSelectedRows().size() > 0) {
      ListSelectedRow taskRecordListSelectedRow = recordBillList.getSelectedRows().get(0);
      Long taskRecordId = (Long) taskRecordListSelectedRow.getPrimaryKeyValue();
      // Reading the selection also caches it, so the cached id tracks the list; with several
      // selected rows the first wins.
      this.getPageCache().put(CURRENT_CACHE_TASK_RECORD_ID, String.valueOf(taskRecordId));
      return (Long)taskRecordListSelectedRow.getPrimaryKeyValue();
    } else {
      // Removing the key makes getSelectedRecordIdFromCache return 0.
      this.getPageCache().remove(CURRENT_CACHE_TASK_RECORD_ID);
      return 0L;
    }
  }

  /**
   * 从页面缓存获取选中任务记录id
   *
   * @return 缓存的任务记录id，没有时为0
   */
  private long getSelectedRecordIdFromCache() {
    String cacheTaskRecordId = this.getPageCache().get(CURRENT_CACHE_TASK_RECORD_ID);
    // A missing or empty value gives 0.
    return StringUtil.isEmptyString(cacheTaskRecordId) ? 0L : LongUtil.toLong(cacheTaskRecordId);
  }

  /**
   * Loads a tree node's children on expand for the record currently selected in the record list.
   */
  @Override
  public void queryTreeNodeChildren(TreeNodeEvent evt) {
    // Ignores row keys past the end of the tree entry.
    if (this.getModel().getEntryEntity(TREE_ENTITY).size() < evt.getRowKey() + 1) {
      return;
    }

    TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
    //插入返回的集合
    int[] re = this.addChildRows(evt.getRowKey(), this.getSelectedRecordId());
    // A null result means no child rows were inserted, so the node is folded back with a tip.
    if (re == null) {
      this.getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "MergeControlListPlugin_5", "fi-bcm-formplugin", new Object[0]));
      treeEntry.collapse(evt.getRowKey());
      return;
    }

    //展开节点
    IClientViewProxy po = getView().getService(IClientViewProxy.class);
    // Passes the inserted row indexes to the client to collapse them, so the new children appear
    // folded, then reselects the expanded row.
    po.invokeControlMethod(TREE_ENTITY, "collapseAllNode", new Object[]{re});
    treeEntry.selectRows(evt.getRowKey());
  }

  /**
   * 当点击展开子节点时增加数据
   */
  private int[] addChildRows(int rowKey, Long taskRecordId) {
    DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey);
    if (obj == null) {
      // An absent row yields an empty array, not null, so no tip is shown.
      return new int[0];
    }

    // Tree row ids are member ids, and child rows hold their parent's id in pid.
    long pid = (long) obj.get("id");
    try {
      DynamicObject next = getModel().getEntryRowEntity(TREE_ENTITY, rowKey + 1);
      // If the next row already has this row as parent and a non-empty number, the children are
      // loaded and nothing is inserted.
      if (next != null
          && next.getLong("pid") == pid
          && StringUtils.isNotEmpty(next.getString("number"))) {
        return new int[0];
      }
    } catch (Exception t) {
      // A failure reading the next row is logged, and the children are then loaded anyway.
      log.error(String.format("UserTaskListPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
    }

    // Loads the tree rows under pid, without pid itself, for the given record.
    DynamicObjectCollection orgChildren = this.queryUsertaskTreeEntry(taskRecordId, pid, null, false, BTN_SHOW_TREE);

    // queryTreeNodeChildren treats a null return here as no children.
    return TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, this.getTreeEntryProperties(), rowKey, pid, false);
  }


  private List<String> getTreeEntryProperties() {
    // The grid's properties minus the bookkeeping fields seq, isGroupNode and pid are the columns
    // copied from each row object into the grid.
    EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
    List<String> properties = entityType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
    properties.removeAll(Lists.newArrayList("seq", "isGroupNode", "pid"));
    return properties;
  }

  private void refreshTreeEntry(Long taskRecordId, boolean isClearCache) {
    TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTITY);
    if (null == treeEntry) {
      return;
    }
    // The current row's key is kept before the rows are deleted so that row can be reselected
    // after the rebuild.
    int rowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTITY);
    DynamicObject rowDyn = this.getModel().getEntryRowEntity(TREE_ENTITY, rowIndex);
    long rowId = null != rowDyn ? (Long) rowDyn.getPkValue() : 0L;
    this.getModel().deleteEntryData(TREE_ENTITY);
    String pageItem = this.getPageItem();
    // Includes the root row itself; an empty result leaves the grid empty.
    DynamicObjectCollection orgTree = this.queryUsertaskTreeEntry(taskRecordId, null, pageItem, true, BTN_SHOW_TREE);
    if (CollectionUtils.isNotEmpty(orgTree)) {
      List<String> properties = this.getTreeEntryProperties();
      if (Objects.equals(BTN_SHOW_TREE, pageItem)) {
        // The first row's level is passed as the parent level for the tree build.
        int parentLevel = orgTree.get(0).getInt("level");
        int[] re = TreeEntryEntityUtil.createTreeEntryFp(this.getView(), orgTree, properties, String.valueOf(parentLevel), false);

        // On a reset, the rows returned by the build are collapsed and the first row is selected.
        if (isClearCache) {
          //控制树的展开收缩
          treeEntry.setCollapse(false);
          treeEntry.collapse(re);
          treeEntry.selectRows(0);
        }
      } else {
        // In table mode the same rows are added flat, with values in the order of properties.
        BatchInsertService<DynamicObject> bs = new BatchInsertService<DynamicObject>(TREE_ENTITY, properties.toArray(new String[0]));
        bs.batchCreateNewEntryRow(this.getView(), orgTree, data -> {
          List<Object> mcRowData = new ArrayList<>(properties.size());
          properties.forEach(p -> mcRowData.add(data.get(p)));
          return mcRowData.toArray();
        });
      }
    }

    this.getView().updateView(TREE_ENTITY);

    // Without a reset, tree mode reopens the nodes that were expanded before and reselects the old
    // row by key, since positions shift; table mode reselects by index.
    if (!isClearCache) {
      if (Objects.equals(BTN_SHOW_TREE, pageItem)) {
        // 重刷树值时，恢复之前展开的节点，并重选中刷值前的选中行
        this.expandNodes(treeEntry, taskRecordId);
        DynamicObjectCollection list = this.getModel().getEntryEntity(TREE_ENTITY);
        for (int i = 0; i < list.size(); i++) {
          if (Objects.equals(rowId, list.get(i).getPkValue())) {
            treeEntry.selectRows(i);
            break;
          }
        }
      } else {
        treeEntry.selectRows(rowIndex);
      }
    }
  }

  /**
   * Reopens remembered nodes one at a time: each pass scans the current rows from index 1,
   * skipping the first row, for one remembered id. It then loads that row's children and rescans,
   * because the inserted rows shift positions. It stops when all ids are handled or no row
   * matches.
   */
  private void expandNodes(TreeEntryGrid treeEntry, Long taskRecordId) {
    List<Integer> rows = new ArrayList<>(10);
    List<String> exids = new ArrayList<>(10);
    Object expandNodes = treeEntry.getExpandNodes();
    if (Objects.nonNull(expandNodes)) {
      // The grid gives expanded node ids as strings, matched against each row's id string.
      exids.addAll((List<String>) expandNodes);
    }
    while (CollectionUtils.isNotEmpty(exids)) {
      DynamicObjectCollection objs = this.getModel().getEntryEntity(treeEntry.getKey());
      for (int i = 1; i < objs.size(); i++) {
        if (exids.contains(objs.get(i).getString("id"))) {
          rows.add(i);
          exids.remove(objs.get(i).getString("id"));
          break;
        }
      }
      if (CollectionUtils.isEmpty(rows)) {//集合为空，直接退出循环
        break;
      }
      for (Integer rid : rows) {
        this.addChildRows(rid, taskRecordId);
      }
      rows.clear();
    }
  }

  private DynamicObjectCollection queryUsertaskTreeEntry(Long taskRecordId, Long pid, String pageItem, boolean isContainSelf, String propType) {
    // Without a valid record or a usable organisation root, an empty collection is returned.
    if (!LongUtil.isvalidLong(taskRecordId)) {
      return new DynamicObjectCollection();
    }
    // 取组织维成员树
    TaskRecordModel recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
    FixedItem fixedItem = this.getFixedItem(recordModel);
    if (null == fixedItem) {
      return new DynamicObjectCollection();
    }
    if (null == pid) {
      // With no parent given, the tree starts at the organisation view's root member.
      pid = fixedItem.getEntityId();
    }
    long modelId = this.getModelId();
    DynamicObjectCollection orgTree = MergeControlService.getInstance().getOrgTree(fixedItem, pid, pageItem, isContainSelf, false);
    List<Long> allOrgId = orgTree.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    // Members without permission still appear as rows, only without task data.
    Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(
        MemberReader.getDimensionIdByNum(modelId, "Entity"),
        "bcm_entitymembertree", allOrgId);
    // 取各组织对应的底层组织
    Map<Long, Long> toBaseMemberMap = orgTree.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> TaskReportHelper.change2BaseOrg(modelId, e.getLong("id"))));
    // Each tree member maps to its base organisation and tasks are looked up by those base ids, so
    // several rows can show the same task. Tasks are keyed by member, and Collectors.toMap throws
    // IllegalStateException if two tasks share one.
    DynamicObjectCollection usertaskList = this.queryUsertask(recordModel, toBaseMemberMap.values().stream().collect(Collectors.toSet()));
    Map<Long, DynamicObject> usertaskMap = usertaskList.stream().collect(Collectors.toMap(e -> e.getLong("member"), e -> e));
    Map<String, Object> infoMap = UserTaskListProvider.getUsertaskListShowInfo(usertaskList, recordModel);
    // Reaching here means getFixedItem found an organisation view; its name fills each row's
    // taskname column.
    String cslschemeName = ((DynamicObject) this.getValue("cslscheme")).getString("name");
    boolean isTreeEntry = true;
    // Task columns on tree rows carry the tree_ prefix.
    String fieldPre = isTreeEntry ? TREE_FIELD_PRE : "";
    DynamicObjectType entityType = (DynamicObjectType) this.getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
    DynamicObjectCollection result = new DynamicObjectCollection();
    for (DynamicObject org : orgTree) {
      DynamicObject rowObj = new DynamicObject(entityType);
      Long orgId = org.getLong("id");
      rowObj.set("id", orgId);

      if (isTreeEntry) {
        rowObj.set("memberid", org.get("memberid"));
        rowObj.set("membernumber", org.getString("number"));
        rowObj.set("level", org.get("level"));
        rowObj.set("isleaf", org.get("isleaf"));
        rowObj.set(TREE_FIELD_PRE + "membername", org.getString("name"));
      }
      rowObj.set(fieldPre + "taskname", cslschemeName);

      // 判断是否有权限
      if (!noPermMembers.contains(orgId)) {
        // The task is found through the row's base organisation.
        DynamicObject usertaskDyn = usertaskMap.get(toBaseMemberMap.get(orgId));

        if (null != usertaskDyn) {
          if (isTreeEntry) {
            // hyperLinkClick reads this id for a tree row.
            rowObj.set("usertaskid", usertaskDyn.getLong("id"));
          }
          UserTaskListProvider.buildUsertaskData(rowObj, usertaskDyn, infoMap, fieldPre);
        }
      }
      // 保存行数据
      result.add(rowObj);
    }
    return result;
  }

  private DynamicObjectCollection queryUsertask(TaskRecordModel recordModel, Set<Long> memberIds) {
    // Same record and permission filter as the table list.
    QFilter filter = this.getUsertaskFilter(recordModel.getId(), recordModel);

    // A null or empty set leaves the query over all members of the record.
    if (CollectionUtils.isNotEmpty(memberIds)) {
      filter.and("member", "in", memberIds);
    }
    // member is also selected as member_id, the key getExportData uses in table mode.
    return UserTaskHelper.queryUserTaskList(filter,
        "id,member,activity,status,finishnum,totalnum,dimensiontype,member as member_id", "id");
  }

  private FixedItem getFixedItem(TaskRecordModel recordModel) {
    DynamicObject modelDy = (DynamicObject) this.getValue(MODEL);
    DynamicObject cslschemeDy = (DynamicObject) this.getValue("cslscheme");
    // No organisation view means no tree root, so no tree is built.
    if (null == cslschemeDy) {
      return null;
    }
    // Scenario, year and period come from the record's filter members.
    Map<String, Tuple<Long, String, String>> filterMember = recordModel.getFilterMemberInfo(true);
    Tuple<Long, String, String> scenarioDy = filterMember.get(SysDimensionEnum.Scenario.getNumber()),
        yearDy = filterMember.get(SysDimensionEnum.Year.getNumber()),
        periodDy = filterMember.get(SysDimensionEnum.Period.getNumber());

    // The root is the first child of the model's entity root whose cslscheme property equals the
    // selected view's number; if none matches, null is returned.
    IDNumberTreeNode entityRoot = MemberReader.findEntityMemberByNum(modelDy.getString("number"), "Entity")
        .getChildren().stream()
        .filter(e -> Objects.equals(cslschemeDy.get("number"), e.getProperty("cslscheme"))).findFirst().orElseGet(() -> null);
    if (null == entityRoot) {
      return null;
    }
    return FixedItem.newOne(
        SimpleItem.newOne(modelDy.getLong("id"), modelDy.getString("number")),
        SimpleItem.newOne(scenarioDy.p1, scenarioDy.p2),
        SimpleItem.newOne(yearDy.p1, yearDy.p2),
        SimpleItem.newOne(periodDy.p1, periodDy.p2),
        SimpleItem.newOne(entityRoot.getId(), entityRoot.getNumber()));
  }

  /**
   * 隐藏字段
   */
  private void hideEntryFields() {
    // Failures are logged and the page still opens with those columns visible.
    try {
      EntryGridUtils.createDefaultSetting(getView(), TREE_ENTITY, fieldApInfos -> {
        for (GridConfigurationRow field : fieldApInfos) {
          if (hideFields.contains(field.getFieldKey())) {
            field.setHide(true);
          }
        }
      });
    } catch (Exception ex) {
      log.error("hide field error", ex);
    }
  }

  /**
   * 获取页面缓存，是组织树还是列表
   *
   * @return 当前显示方式，默认为列表
   */
  private String getPageItem() {
    String seria = this.getPageCache().get(PAGE_ITEM);
    // Table mode is the default while nothing is cached.
    return StringUtils.isNotEmpty(seria) ? seria : BTN_SHOW_TABLE;
  }

  /**
   * 存储页面缓存，是组织树还是列表
   */
  private void setPageItem(String pageItem) {
    // Each mode button is visible only when it switches to the other mode, and export is offered
    // only in table mode.
    boolean showTree = Objects.equals(BTN_SHOW_TREE, pageItem);

    // 设置按钮可见及不可见
    this.getView().setVisible(!showTree, BTN_SHOW_TREE);
    this.getView().setVisible(showTree, BTN_SHOW_TABLE);
    this.getPageCache().put(PAGE_ITEM, pageItem);
    this.getView().setVisible(showTree, TREE_ENTITY, "cslscheme");
    this.getView().setVisible(!showTree, BILLLISTAP, BTN_EXPORT);
  }

  /**
   * 保存用户所选择的模型和组织视图
   */
  private void saveUserSelect() {
    // Saved only when both model and view hold valid ids.
    String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
    String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
    if (LongUtil.isvalidLong(modelId) && LongUtil.isvalidLong(cslschemeId)) {
      UserSelectModel userModel = new UserSelectModel();
      userModel.setApplication(ModelUtil.queryApp(this.getView()));
      userModel.setModel(modelId);
      userModel.setCslScheme(cslschemeId);
      userModel.setModifier(RequestContext.getOrCreate().getUserId());
      UserSelectUtil.savetUserSelect(userModel);
    }
  }

  /**
   * 同步用户配置
   */
  private void syncUserConfig(String pageItem) {
    // Copies column settings between the two grids: entering tree mode, the list's visibility,
    // freeze and alignment go to the tree grid; entering table mode, the tree grid's settings go
    // back to the list.
    if (Objects.equals(BTN_SHOW_TREE, pageItem)) {
      List<Map> billListSettingList = EntryGridUtils.getSettingByBillList(getView(), BILLLISTAP);
      EntryGridUtils.updateSetting(this.getView(), GridConfigDAO.buildUserConfigKey(
          getView().getEntityId(), TREE_ENTITY), GridConfigurationRow.class, settingRows -> {
        for (GridConfigurationRow row : settingRows) {
          Map billListRow = getBillListRow(billListSettingList, row.getFieldKey());
          if (null != billListRow) {
            row.setHide(!ViewCommonUtil.getListColumnVisible(false, false, (Integer) billListRow.get("visible")));
            row.setFreeze((Boolean) billListRow.get("fixed"));
            row.setTextAlign((String) billListRow.get("textAlign"));
          }
        }
      });
    }
    if (Objects.equals(BTN_SHOW_TABLE, pageItem)) {
      List<GridConfigurationRow> fieldApInfos = EntryGridUtils.getSetting(this.getView(), TREE_ENTITY);
      EntryGridUtils.updateSetting(this.getView(), EntryGridUtils.buildUserConfigKeyByBillList(getControl(BILLLISTAP)), Map.class, billListSettings -> {
        for (GridConfigurationRow row : fieldApInfos) {
          Map billListRow = getBillListRow(billListSettings, row.getFieldKey());
          if (null != billListRow) {
            billListRow.put("visible", row.isHide() ? 0 : 63);
            billListRow.put("fixed", row.isFreeze());
            billListRow.put("textAlign", row.getTextAlign());
          }
        }
      });
    }
  }

  private Map getBillListRow(List<Map> billListSettingList, String fieldKey) {
    // Matches a tree key to a list setting: tree_membername matches list key member.name directly,
    // and any other key matches when tree_ plus the list key equals it, such as tree_status with
    // status.
    boolean isMemberName = Objects.equals(TREE_FIELD_MEMBERNAME, fieldKey);
    String fkey = isMemberName ? BILL_FIELD_MEMBERNAME : fieldKey;
    String pre = isMemberName ? "" : TREE_FIELD_PRE;
    return billListSettingList.stream().filter(e -> Objects.equals(fkey, pre+e.get("listFieldKey"))).findFirst().orElseGet(() -> null);
  }

  private void export() {
    // Export needs a selected record; without one a tip is shown.
    Long taskRecordId = this.getSelectedRecordId();
    String emptyMsg = ResManager.loadKDString("暂无数据可以引出。", "UserTaskListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    if (!LongUtil.isvalidLong(taskRecordId)) {
      this.getView().showTipNotification(emptyMsg);
      return;
    }
    TaskRecordModel recordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
    DynamicObjectCollection dyns = this.getExportData(recordModel);

    if (CollectionUtils.isEmpty(dyns)) {
      this.getView().showTipNotification(emptyMsg);
      return;
    }
    // The name joins the translated label, the template name and the mode key, such as show_tree,
    // with dashes; exportData adds .xlsx.
    String filename = Joiner.on("-").join(
        ResManager.loadKDString("我的任务", "UserTaskListPlugin_2", "fi-bcm-formplugin", new Object[0]),
        recordModel.getTaskTemplateModel().getName(), this.getPageItem());
    String opDescription = recordModel.getTaskTemplateModel().getNumber() + " " + OpItemEnum.EXPORT.getName();
    try {
      // 导出当前列表
      this.exportData("bcm_usertask", dyns.toArray(new DynamicObject[]{}), filename);
      // The operation log records success or failure; a failure is rethrown as a business
      // exception with the original message.
      this.writeLog(OpItemEnum.EXPORT.getName(), opDescription + ResultStatusEnum.SUCCESS.getName());
    } catch (Exception e) {
      this.writeLog(OpItemEnum.EXPORT.getName(), opDescription + ResultStatusEnum.FAIL.getName());
      throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
  }

  private DynamicObjectCollection getExportData(TaskRecordModel recordModel) {
    DynamicObjectCollection rows;
    String memberIdKey;
    // Table mode exports the record's user tasks with list display data, and tree mode exports the
    // flattened organisation rows, whose id is the member id.
    if (Objects.equals(BTN_SHOW_TABLE, this.getPageItem())) {
      rows = this.queryUsertask(recordModel, null);
      UserTaskListProvider.buildUsertaskListData(rows);
      memberIdKey = "member_id";
    } else {
      // 组织树单独解析处理
      rows = this.queryUsertaskTreeEntry(recordModel.getId(), null, BTN_SHOW_TABLE, true, BTN_SHOW_TABLE);
      memberIdKey = "id";
    }

    if (CollectionUtils.isNotEmpty(rows)) {
      // Adds a map property named member to the row type so each row carries the member's name and
      // number for the member column.
      rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty("member", Map.class, Collections.emptyMap()));
      for (DynamicObject row : rows) {
        // Members are looked up in the entity tree of the record's model.
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(recordModel.getModelId()), row.getLong(memberIdKey));
        Map member = Maps.newHashMap();
        member.put("name", node.getName());
        member.put("number", node.getNumber());
        row.set("member", member);
      }
    }
    return rows;
  }

  private void exportData(String entityName, DynamicObject[] dys, String filename) throws Exception {
    String memberName = TaskCardHelper.getDimTitle(this.getModelId(), SysDimensionEnum.Entity.getSign());
    // The entity dimension title names the member name column, and the code column's heading is
    // built from it through a format string.
    String memberNumber = String.format(ResManager.loadKDString("%s编码", "TaskCommonHelper_6", "fi-bcm-formplugin", new Object[0]), memberName);
    Object importTemplateId = ExportUtil.getImportTemplateId(entityName);
    FormView formView = ((FormView) this.getView());
    String routeAppId = formView.getFormShowParameter().getServiceAppId();
    List<String> showFields = this.getUserConfigFields();
    // Inside the writer callback, fields outside the user's visible columns are dropped, the
    // member column headings are rebuilt and the fields are reordered to the user's column order.
    String url = ExportUtil.export(dys, importTemplateId, routeAppId, entityName, filename + ".xlsx", writer -> {
      ExportWriterFormat format = writer;
      // 根据用户配置，导出需要显示的字段
      format.fields.removeIf(e -> !showFields.contains(e));
      format.properties.keySet().removeIf(e -> !showFields.contains(e));

      // The member display headings are rebuilt in the flex column's order, keeping only the
      // number and name entries.
      List<String> member = (List<String>) format.flexColumnDisplay.get("member");
      if (null != member) {
        member.clear();
        List<String> flex = (List<String>) format.flexColumn.get("member");
        for (int i = 0; i < flex.size(); i++) {
          if (Objects.equals("member.number", flex.get(i))) {
            member.add(memberNumber);
          }
          if (Objects.equals("member.name", flex.get(i))) {
            member.add(memberName);
          }
        }
      }

      // 调整设置的字段顺序
      List<String> showFields2 = new ArrayList<>(showFields);
      // Dropping fields the output lacks keeps indexOf below from returning -1.
      showFields2.removeIf(e -> !format.fields.contains(e));
      // Each configured field is swapped into position i. Example: fields [a, b, c] and order [c,
      // a]: c moves to 0 giving [c, b, a], then a moves to 1 giving [c, a, b].
      for (int i = 0; i < showFields2.size(); i++) {
        String field = showFields2.get(i);
        Collections.swap(format.fields, format.fields.indexOf(field), i);
      }
    });
    // An empty url means nothing is downloaded; otherwise the url is authorised and the client is
    // told to download it.
    if (StringUtils.isNotEmpty(url)) {
      this.authorizedDownLoadFileUrl(url);
      // 调用前端的下载代码
      IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
      viewProxy.addAction("download", url);
    }
  }

  private List<String> getUserConfigFields() {
    List<String> fields;
    String memberKey;
    // Table mode reads the list's column setting, keeps visible columns and sorts them by seq;
    // tree mode keeps non-hidden tree columns in setting order and strips the tree_ prefix.
    if (Objects.equals(BTN_SHOW_TABLE, this.getPageItem())) {
      List<Map> billListSettingList = EntryGridUtils.getSettingByBillList(getView(), BILLLISTAP);
      // 过滤掉不可见的列，按列的顺序排序
      billListSettingList = billListSettingList.stream().filter(e -> ViewCommonUtil.getListColumnVisible(false, false, (Integer) e.get("visible"))).collect(Collectors.toList());
      billListSettingList.sort(Comparator.comparingInt(e -> (Integer) e.get("seq")));
      fields = billListSettingList.stream().map(e -> (String) e.get("listFieldKey")).collect(Collectors.toList());
      memberKey = BILL_FIELD_MEMBERNAME;
    } else {
      List<GridConfigurationRow> fieldApInfos = EntryGridUtils.getSetting(this.getView(), TREE_ENTITY);
      fields = fieldApInfos.stream().filter(e -> !e.isHide()).map(e -> e.getFieldKey()).collect(Collectors.toList());
      fields = fields.stream().map(e -> e.replace(TREE_FIELD_PRE, "")).collect(Collectors.toList());
      memberKey = TREE_FIELD_MEMBERNAME.replace(TREE_FIELD_PRE, "");
    }
    // 将组织成员字段转换成导出标准格式
    for (int i = 0; i < fields.size(); i++) {
      // The member name column is replaced in place by member, the map property added in
      // getExportData. Example: [membername, status] becomes [member, status].
      if (Objects.equals(memberKey, fields.get(i))) {
        fields.remove(i);
        fields.add(i, "member");
      }
    }
    return fields;
  }
}
