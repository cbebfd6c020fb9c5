/*
 * Runs the consolidation-control list form: header selectors for model, scenario, year, period and
 * entity sit above a grid of organisation rows, shown as a lazily expanded tree or as a flat
 * table, with a toolbar of merge, calculation, translation, stage-flow, archive, check, versioning
 * and reminder actions. Header edits go through propertyChanged, which validates the selection,
 * saves it as the user's choice and rebuilds the rows through loadEntityMember. Toolbar clicks in
 * itemClick check the header and the selected rows, build a FixedItem context from them, and then
 * either call MergeControlService directly or open a modal form whose result comes back through
 * closedCallBack under the same action key. Many actions finish by calling reloadAllData, which
 * rebuilds the rows and re-expands the nodes the user had open, and by writing an operation log.
 * Button enablement is recomputed on every row click from the row's level, leaf flag and
 * versioning flag.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.merge.UserConfigUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 合并控制
 */
public class MergeControlListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener {


	/**
	 * Key of the id column, used both on header dimension objects and on grid rows.
	 */
	private static final String ID = "id";

	/**
	 * Toolbar whose item clicks reach itemClick; the listener is registered in initialize.
	 */
	private static final String TOOLBAR_AP = "mergetoolbarap";
	/**
	 * Entry key of the organisation grid in both display modes. Its rows carry id, memberid, pid,
	 * number, name, level, isleaf, isversioned and the status columns read by the hyperlink,
	 * enablement and action code below.
	 */
	protected static final String TREE_ENTITY = "treeentryentity";
	private static final String ITEM_KEYMERGE = "onekeymerge";
	private static final String ITEM_ALLMERGE = "allmerge";
	private static final String ITEM_MERGE_SUM = "mergesum";
	private static final String ITEM_CAL = "execcalculate";
	private static final String ITEM_CONVERT = "execconvert";
	private static final String ITEM_CONTRIBUTE = "execcontribution";
	private static final String ITEM_STAGEAPPR = "stageappr";
	private static final String ITEM_STAGECOMMIT = "stagecommit";
	private static final String ITEM_STAGEBACK = "stageback";
	private static final String ITEM_ARCHIVE = "archive";
	private static final String ITEM_CANCELARCHIVE = "cancelarchive";
	private static final String ITEM_FORCECOMMIT = "forcecommit";
	private static final String ITEM_CHKCHECK = "chkcheck";
	private static final String ITEM_COMPLETECHECK = "btn_completecheck";
	private static final String ITEM_UNAUDIT = "btn_unaudit";
	private static final String ITEM_VERSIONED = "versioned";
	private static final String ITEM_CANCEVERSIONED = "cancelversioned";
	private static final String ITEM_STAGEOP = "stageop";
	private static final String ITEM_SHOWCONFIG = "showconfig";
	private static final String ITEM_REMINDER = "reminder";
	private static final String ITEM_MERGEREMINDER = "mergereminder";
	private static final String ITEM_TASKREMINDER = "taskreminder";

	private static final String CHECK_FLOWSTATUS = "checkflowstatus";

	/** 合并处理类型 */
	private static final String PROCESS = "process";
	/** 合并列表展示方式 */
	private static final String PAGE_ITEM = "pageItem";

	/** 组织字段名称 */
	private static final String FIELD_NAME = "name";

	/**
	 * Dimensions whose F7 pickers are limited to leaf members in initialize, and whose changes go
	 * through propertyChangedDimUse in propertyChanged.
	 */
	protected static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period");

	/**
	 * Dimensions whose F7 also accepts non-leaf members, so a parent organisation can be the
	 * starting point of the tree.
	 */
	protected static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");

	/**
	 * Passed to propertyChangedModelUse when the model changes, so all four dependent selectors
	 * are re-checked against the new model.
	 */
	private static final Set<String> ALL_KEYS = Sets.newHashSet("scenario", "year", "period", "entity");

	/**
	 * Actions that apply to one organisation only; resetStatusMultiSelect disables the whole group
	 * as soon as more than one row is selected.
	 */
	private static final String[] SINGLE_OPTION_KEYS = { ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM, "showprogress",
			"showoperationlog", ITEM_CONTRIBUTE, "chkrecord", "showworkpaper", "showadjustlist", ITEM_REMINDER };

	/** 需要检查财年期间 的操作 */
	private static final List<String> CHECK_PERIOD_KEYS = Lists.newArrayList(ITEM_KEYMERGE, ITEM_ALLMERGE,
			ITEM_MERGE_SUM, ITEM_CAL, ITEM_CONVERT, ITEM_CONTRIBUTE, "stagestart", ITEM_STAGEAPPR, ITEM_STAGECOMMIT,
			ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_CHKCHECK, ITEM_FORCECOMMIT, ITEM_VERSIONED, ITEM_CANCEVERSIONED, ITEM_MERGEREMINDER, ITEM_TASKREMINDER);
	/**
	 * In a scenario that quotes another, these actions need every selected row to be versioned;
	 * see the checks in itemClick and resetClickControlBySceneVersion.
	 */
	private static final List<String> ALL_VERSIONED_KEYS	= Lists.newArrayList(ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM, ITEM_CONTRIBUTE);
	
	/**
	 * In a quoting scenario, these actions need at least one versioned row among the selection,
	 * not all of them.
	 */
	List<String> PART_VERSIONED_KEYS = Lists.newArrayList(ITEM_CAL, ITEM_CONVERT, ITEM_CHKCHECK, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT, "stagestart", ITEM_STAGEAPPR, ITEM_COMPLETECHECK, ITEM_UNAUDIT);
	
	/**
	 * Shared service that runs the queries and operations behind every action on this form.
	 */
	private final MergeControlService mergeService = MergeControlService.getInstance();

	/**
	 * Actions that skip onlySelectedLeafChk, so they accept a multi-selection that includes parent
	 * organisations.
	 */
	private static final Set<String> noLeafCheck = Sets.newHashSet(ITEM_CONVERT, ITEM_CHKCHECK, ITEM_COMPLETECHECK,
			ITEM_UNAUDIT, ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE,
			ITEM_FORCECOMMIT, ITEM_VERSIONED, ITEM_CANCEVERSIONED);

	/**
	 * 编制检查报告缓存的tab 页签
	 */
	public static final String CACHE_CHK_REPORT_TAB = "cache_chkReportTab";

	/**
	 * Wires the grid so hyperlinks reach hyperLinkClick and row clicks recompute button
	 * enablement. With one selected row the per-row rules apply, with several the multi-select
	 * rules apply, and with none nothing changes.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(TOOLBAR_AP);
		TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
		treeEntry.addHyperClickListener(this);
		treeEntry.addCellClickListener(this);
		treeEntry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				int[] rows = getTreeSelectedRows();
				if (rows.length == 1) {
					resetStatusOnEntryClick(rows[0]);
				}
				if (rows.length > 1) {
					resetStatusMultiSelect();
				}
			}
		});

		// 设置单选维度tag使树form启用f7,对于非叶子比较字段
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Year, period and scenario pickers only offer leaf members, while the entity picker is a
		// common picker that also offers parents.
		asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
		asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
		super.initSingleMemberF7(map);
		// When these feature flags are set, the translation button, the pccalstatus and
		// pcflowstatus columns and the merge data source control are hidden for the whole session.
		if(BlackListUtils.hasFeatureInCm("CMTra")){
			getView().setVisible(false, "execconvert","pccalstatus","pcflowstatus");
		}
		if(BlackListUtils.hasFeatureInCm("CMCSTE")){
			getView().setVisible(false, "mergedatasource");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 加载用户选择数据
		refreshBillByUserSelect(DIM_KEYS, true);
		// The starting entity comes from the guide-page selection first; only when that is blank
		// is it read from the user's saved CM selection.
		String entityId = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
		if (StringUtils.isBlank(entityId)) {
			UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
					"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
					ApplicationTypeEnum.CM);
			entityId = userSelect.getOrg();
		}

		DynamicObject modelDy = getCtrl("model");
		if (modelDy != null && StringUtils.isNotBlank(entityId)) {
			// A rate-view organisation cannot be the starting point, so it is rejected with a tip
			// and the entity field is left as it was.
			if (CslSchemeServiceHelper.checkOrgIsRateOrgById(modelDy.getLong(ID), LongUtil.toLong(entityId))) {
				getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。",
						"MergeControlListPlugin_62", "fi-bcm-formplugin"));
			} else {
				getModel().setValue("entity", Long.valueOf(entityId));
				// Validates the entity against the merge structure of the current period without
				// the no-merge check, then saves the accepted selection.
				changeEntityF7ShowName(Boolean.FALSE);
				saveUserSelect();
			}
		}
		
		setVisible();
		// Builds the grid from the header, collapses it and selects the first row; setVisible runs
		// first so buttons match the model's settings.
		loadEntityMember(true);

		//组织文案标题设置成组织树头上的文案
		DynamicObject entityDyn = getCtrl("entity");
		// Copies the name of the first grid row into the entity field, so the header caption
		// matches the label on the root of the tree.
		DynamicObject entryRowEntity = this.getView().getControl("treeentryentity").getModel().getEntryRowEntity("treeentryentity", 0);
		if (entityDyn != null && entryRowEntity != null) {
			entityDyn.set(FIELD_NAME, entryRowEntity.getString(FIELD_NAME));
			this.getView().updateView("entity");
		}
	}


	/**
	 * Called when a tree node is expanded. The row-count guard drops clicks on rows that a reload
	 * has already removed.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// 行已经刷新了，但用户点击节点时还是老的节点信息
		if (getModel().getEntryEntity(TREE_ENTITY).size() < evt.getRowKey() + 1) {
			return;
		}
		TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
		// addChildRows returns an empty array when the node is already expanded or the header is
		// incomplete, so null can only come from TreeEntryEntityUtil.insertTreeEntry; it is
		// treated as "no valid children in this period" and the node is collapsed again.
		int[] childRows = addChildRows(evt.getRowKey());
		if (childRows == null) {
			getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。",
					"MergeControlListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			treeEntry.collapse(evt.getRowKey());
			return;
		}
		IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
		// The new child rows are told to collapse, so one expansion shows a single extra level
		// rather than a deep subtree.
		viewProxy.invokeControlMethod(TREE_ENTITY, "collapseAllNode", childRows);
		// 选中被点击行
		treeEntry.selectRows(evt.getRowKey());
	}

	/**
	 * 点击超链接
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 字段key
		String key = evt.getFieldName();
		// Header ids are read before branching; the scenario id may be replaced below when the
		// row's organisation is not versioned.
		Long modelId = this.getCtrlId("model");
		Long sceneId = this.getCtrlId("scenario");
		Long yearId = this.getCtrlId("year");
		Long periodId = this.getCtrlId("period");
		// 选中的合并组织ID
		DynamicObjectCollection orgTree = this.getModel().getEntryEntity(TREE_ENTITY);
		DynamicObject selectRow = orgTree.get(evt.getRowIndex());
		long currentOrgId = selectRow.getLong("memberid");
		
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
		boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		String sceneNameTitle = sceneNode.getName();
		// In a versioned scenario, an organisation that has not been versioned still reads its
		// data from the quoted scenario, so sceneId and the title name switch to scenequote.id.
		// The adjust list and the check result form then receive the quoted scenario.
		if(isVersioned && !MergeEntityService.getInstance().isVersionedOrg(modelId, sceneId, yearId, periodId, currentOrgId)) {
			sceneId = (Long) sceneNode.getProperty("scenequote.id");
			sceneNameTitle = MemberReader.findScenaMemberById(modelId, sceneId).getName();
		}
		
		// The key "pcflowstatus" does not begin with "flowstatus", so the two prefix tests cannot
		// both match; each opens the processing info for its own data id.
		if (key.startsWith("flowstatus")) {
			FormShowParameter parameter = new FormShowParameter();
			// 当前行数据id
			parameter.setCustomParam("bizid", selectRow.getLong("ecdataid"));
			parameter.setFormId("bcm_viewdealinfo");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		} else if (key.startsWith("pcflowstatus")) {
			FormShowParameter parameter = new FormShowParameter();
			// 当前行数据id
			parameter.setCustomParam("bizid", selectRow.getLong("pcdataid"));
			parameter.setFormId("bcm_viewdealinfo");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		} else if ("adjuststatus".equals(key)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCustomParam("enterType", "mergeView");
			parameter.setCustomParam("selectedOrgid", selectRow.getLong("memberid"));
			parameter.setCustomParam("adjustStatus", selectRow.getInt("adjuststatus"));
			parameter.setCustomParam("modelId", modelId);
			parameter.setCustomParam("scenarioId", sceneId);
			parameter.setCustomParam("yearId", yearId);
			parameter.setCustomParam("perioId", periodId);
			parameter.setFormId("bcm_rptadjust_list");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		} else if ("chkstatus".equals(key)) {
			DynamicObject modeldo = getCtrl("model");
			DynamicObject scenariodo = getCtrl("scenario");
			DynamicObject yeardo = getCtrl("year");
			DynamicObject perioddo = getCtrl("period");
			StringBuilder title= new StringBuilder();
			// Builds a caption of four "dimension：value" parts joined by " | ", for example
			// Scenario：S1 | Year：Y1 | Period：P1 | Entity：Org A.
			title.append(DimTypesEnum.SCENARIO.getName()).append("：").append(sceneNameTitle).append(" | ");
			title.append(DimTypesEnum.YEAR.getName()).append("：").append(yeardo.getString("name")).append(" | ");
			title.append(DimTypesEnum.PERIOD.getName()).append("：").append(perioddo.getString("name")).append(" | ");
			title.append(DimTypesEnum.ENTITY.getName()).append("：").append(selectRow.getString("name"));
			FormShowParameter parameter = new FormShowParameter();
			// Each dimension is sent as an id/number pair and serialized as a whole; the scenario
			// pair combines the possibly swapped id with the header scenario's number.
			Map<String, Pair<Long, String>> mergedim = new HashMap<>(8);
			mergedim.put("model", Pair.onePair(modeldo.getLong("id"), modeldo.getString("number")));
			mergedim.put("scenario", Pair.onePair(sceneId, scenariodo.getString("number")));
			mergedim.put("year", Pair.onePair(yeardo.getLong("id"), yeardo.getString("number")));
			mergedim.put("period", Pair.onePair(perioddo.getLong("id"), perioddo.getString("number")));
			mergedim.put("org", Pair.onePair(currentOrgId, selectRow.getString("number")));
			
			parameter.setCustomParam("mergedim", toByteSerialized(mergedim));
			// Falls back to the ERPT adjust type when no processing type is chosen in the header.
			parameter.setCustomParam("bpType", getProcess() == null ? AdjustTypeEnum.ERPT.getValue() : getProcess());
			parameter.setCustomParam("title", title);
			parameter.setFormId("bcm_mergecheckshowbybp");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// 回调监听关闭
			parameter.setCloseCallBack(new CloseCallBack(this, "bcm_mergecheckshowbybp"));
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 执行字段值修改
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Header ids are captured before any branch, so later checks see the values as they were
		// after this change.
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		Long modelId = this.getCtrlId("model");
		Long sceneId = this.getCtrlId("scenario");
		Long yearId = this.getCtrlId("year");
		Long periodId = this.getCtrlId("period");
		String modelNumber = getCtrlNumber("model");
		// Changing the processing type needs a complete header; it then reloads the rows and keeps
		// their expansion, without saving the user selection.
		if (PROCESS.equals(propName)) {
				if (modelId == null || sceneId == null || yearId == null || periodId == null) {
					getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。",
							"MergeControlListPlugin_2", "fi-bcm-formplugin"));
					return;
				}
				//切换单据类型一并刷新单据组织及状态
				this.reloadAllData();
				return;
		}

		// Only reference-field changes go further. A null new value, meaning the field was
		// cleared, still passes on.
		if (e.getChangeSet()[0].getNewValue() != null && !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject))
		{
			return;
		}

		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Stops when the id did not change. changeEntityF7ShowName writes a clone with the same id
		// back into the entity field, and this guard ends the resulting change event without
		// another reload.
		if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
			return;
		}
		// A new model invalidates every dependent selector and the whole grid, and the buttons are
		// re-evaluated for the new model's settings.
		if ("model".equals(propName)) {
			this.propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
			// 清空树形
			getModel().deleteEntryData(TREE_ENTITY);
			setVisible();
		} else if ("entity".equals(propName)) {
			if (null != newValue && null != modelId) {
				// Confirms that the chosen organisation exists as a member of the current model.
				// If it does not, the field is cleared and an empty selection model is saved for
				// the entity.
				QFilter changeOrgFilter = (new QFilter("model", "=", modelId)).and(ID, "=", newValue.getLong("id"));
				DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
				if (null == changeToOrg) {
					this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。"
							, "MergeControlListPlugin_63", "fi-bcm-formplugin"));
					this.getModel().setValue("entity", null);
					this.savetUserSelectWhenOtherChange("entity", new UserSelectModel());
					return;
				}
			}
			// The success notice about the consolidation scheme appears only when the new entity
			// has a non-blank scheme name that differs from the old entity's.
			DynamicObject oldEntity = (DynamicObject) e.getChangeSet()[0].getOldValue();
			String oldSchemeName = null;
			if (oldEntity != null) {
				oldSchemeName = mergeService.getSchemeNameById(oldEntity.getLong("id"));
			}
			DynamicObject newEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newEntity != null) {
				String schemeName = mergeService.getSchemeNameById(newEntity.getLong("id"));
				if (StringUtils.isNotBlank(schemeName) && !schemeName.equals(oldSchemeName)) {
					String msg = String.format(MergeMessage.TIP_SCHEMA.getText(), schemeName);
					getView().showSuccessNotification(msg);
				}
			}
			changeEntityF7ShowName(Boolean.FALSE);
		} else if (DIM_KEYS.contains(propName)) {
			// propertyChangedDimUse returning FALSE means the change was refused or handled, so no
			// save or reload follows.
			Boolean isSureReturn = this.propertyChangedDimUse(propName, newValue, false, false);
			if (Boolean.FALSE.equals(isSureReturn)) {
				return;
			}

			// Versioning buttons and the scene name show only for a scenario whose isversioned
			// property is TRUE; the check-status columns follow the CM044 rules.
			if ("scenario".equals(propName)){
				IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
				getView().setVisible(Boolean.TRUE.equals(sceneNode.getProperty("isversioned")), "versioned", "cancelversioned", "scenename");
				this.updateCheckStatusView();	//CM-044	前端控制检查结果有效性展示
			}
			
			// An incomplete header clears the entity. That re-enters this method with a null
			// entity: changeEntityF7ShowName returns early, saveUserSelect skips because the
			// entity is blank, and loadEntityMember empties the grid.
			if (modelId == null || sceneId == null || yearId == null || periodId == null) {
				getModel().setValue("entity", null);
				return;
			}
			// After a dimension change the entity is also checked for taking part in the merge in
			// the new period.
			changeEntityF7ShowName(true);
		}
		// Reached by entity and dimension changes and by a model change; the selection is saved
		// first, then the grid is rebuilt and collapsed.
		saveUserSelect();
		loadEntityMember(true);
	}

	/**
	 * 校验组织是否为无报告组织，如果是，则清空
	 *
	 * @param isNoMerge 是否校验不参与合并的组织
	 */
	private void changeEntityF7ShowName(boolean isNoMerge) {
		// Needs all four of scenario, year, period and entity; if any is empty the field is left
		// as it is.
		DynamicObject scenario = (DynamicObject) getValue("scenario");
		DynamicObject year = (DynamicObject) getValue("year");
		DynamicObject period = (DynamicObject) getValue("period");
		DynamicObject org = (DynamicObject) getValue("entity");
		if (scenario == null || year == null || period == null || org == null) {
			return;
		}
		CloneUtils cloneUtils = new CloneUtils(true, false);
		// The filter runs on a clone inside a one-element collection. Only when the clone survives
		// is it written back; otherwise the field is cleared.
		DynamicObject clone = (DynamicObject) cloneUtils.clone(org.getDataEntityType(), org);
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),
				scenario.getLong("id"),
				year.getString("number"),
				period.getLong("id"));
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(clone);
		// filterOrgsByMergeStruct removes organisations outside the merge structure for this
		// scenario, year and period; an empty collection means the chosen organisation is no
		// longer valid there.
		EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);
		if (CollectionUtils.isEmpty(dys)) {
			getView().showTipNotification(
					ResManager.loadKDString("所选期间范围组织已发生变更，请重选择组织成员。",
							"MergeControlListPlugin_3", "fi-bcm-formplugin"));
			getModel().setValue("entity", null);
			return;
		}
		if (isNoMerge) {
			DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dys, getModelId(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
			if (CollectionUtils.isNotEmpty(noMerge)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("%s,在此期间不参与合并。",
						"MergeControlListPlugin_4", "fi-bcm-formplugin"), noMerge.get(0).getString("name")));
				// After the tip, the entity is cleared unless model parameter CM030 is on; with
				// CM030 on, a non-merging organisation stays selected.
				if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030") || (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030") && !ConfigServiceHelper.getNonLeafOfCM030(getModelId()))) {
					getModel().setValue("entity", null);
					return;
				}
			}
		}
		// Writing the clone fires propertyChanged again with the same id, which returns at the
		// id-equality check.
		getModel().setValue("entity", clone);
	}

	/**
	 * 工具条点击
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Keys handled before the default branch need no header or row checks; any other key needs
		// a complete header and at least one selected row.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(itemKey.equals("exit")){
			return;
		}
		switch (itemKey) {
			// 刷新
			case "refresh":
				this.reloadAllData();
				break;
			// 合并进度
			case "showprogress":
				this.showMergeProgress(null);
				break;
			case "showoperationlog":
				this.openOperationLog();
				break;
			case "showchkrecord":
				this.openChkReport();
				break;
			case "showadjustlist":
				this.openAdjustList();
				break;
			case "showworkpaper":
				this.openWorkPaperList();
				break;
			case "showcolumnconfig":
				break;
			case "showconfig":
				this.openShowConfig();
				break;
			// Export clicks a hidden real export button and then logs the export as successful.
			case "elicitdata": {
				Button button = getControl("elicit_data_real");
				button.click();
				// 合并列表导出日志记录
				writeLog(OpItemEnum.EXPORT.getName(),
						OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
				break;
			}
			// Validation order matters: complete header, a selection, period status, versioning,
			// then the leaf-only rule, and the action runs only when all of them pass.
			default:
				// 其他操作都需要选取起点组织
				Long modelId = this.getCtrlId("model");
				Long scenarioId = this.getCtrlId("scenario");
				Long yearId = this.getCtrlId("year");
				Long periodId = this.getCtrlId("period");
				Long entityId = this.getCtrlId("entity");
				if (modelId == null || scenarioId == null || yearId == null || periodId == null || entityId == null) {
					getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织不能为空。",
							"MergeControlListPlugin_6", "fi-bcm-formplugin"));
					return;
				}
				// 未选数据
				List<DynamicObject> selectRows = getSelectRows();
				if (selectRows.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
							"MergeControlListPlugin_21", "fi-bcm-formplugin"));
					return;
				}

				// With CM012 on, period-bound actions need the data period of the first selected
				// organisation to be open.
				if(ConfigServiceHelper.getBoolParam(getModelId(),"CM012") && CHECK_PERIOD_KEYS.contains(itemKey)){
					String orgNumber = getSelectRow().getString("number");
					if(!checkPeriodStatus(getModelId(), orgNumber, scenarioId, yearId, periodId, "datastatus")){
						getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，请前往期间管理进行开启。",
								"MergeControlListPlugin_23", "fi-bcm-formplugin"));
						return;
					}
				}

				// In a quoting scenario, take 3 selected rows with 1 unversioned: a merge action
				// is refused because not all are versioned, while a calculation goes ahead because
				// 1 of 3 is not all. With 3 of 3 unversioned, both kinds are refused.
				if((ALL_VERSIONED_KEYS.contains(itemKey) || PART_VERSIONED_KEYS.contains(itemKey)) && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
					List<DynamicObject> notVersions = selectRows.stream().filter(d -> !d.getBoolean("isversioned")).collect(Collectors.toList());
					if((ALL_VERSIONED_KEYS.contains(itemKey) && !notVersions.isEmpty()) ||notVersions.size() == selectRows.size()){
						getView().showTipNotification(ResManager.loadKDString("所选组织未版本化。",
								"MergeControlListPlugin_58", "fi-bcm-formplugin"));
						return;
					}
				}
				
				// Actions outside noLeafCheck reject multi-selections that contain parent
				// organisations; onlySelectedLeafChk shows its own tip.
				if (!noLeafCheck.contains(itemKey) && !onlySelectedLeafChk()) {
					return;
				}
				// The context's single org is the first selected row, while orgList carries every
				// selected row for batch actions.
				long orgId = selectRows.get(0).getLong("id");
				String orgNumber = selectRows.get(0).getString("number");
				FixedItem fixedItem = this.getFixedItem();
				fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
				List<SimpleItem> orgList = selectRows.stream()
						.map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
						.collect(Collectors.toList());
				fixedItem.setOrgList(orgList);
				switch (itemKey) {
					case ITEM_KEYMERGE:
						// One-key merge first passes checkMerge, then asks for confirmation; the
						// confirmed MergeCondition comes back under ITEM_KEYMERGE and reaches
						// executeCslInOne.
						ResultBox keyResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_KEYMERGE);
						if (keyResult.isSuccess()) {
							this.showConfirmDialog("bcm_mergeoneconfirm", ITEM_KEYMERGE, fixedItem);
						} else {
							getView().showTipNotification(keyResult.getMessageText());
						}
						break;
					case ITEM_ALLMERGE:
						ResultBox allResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
						if (allResult.isSuccess()) {
							// Full merge starts at once, without a confirmation dialog; a null
							// progress id means no progress record exists to show.
							Long mergeProgressId = mergeService.execAllMerge(fixedItem);
							if (mergeProgressId != null) {
								this.showMergeProgress(mergeProgressId);
							} else {
								getView().showTipNotification(ResManager.loadKDString(
										"当前合并进度不存在，请重新执行”智能合并“操作。", "MergeControlListPlugin_7", "fi-bcm-formplugin"));
							}
						} else {
							getView().showTipNotification(allResult.getMessageText());
						}
						break;
					case ITEM_MERGE_SUM: {
						ResultBox mergeSumCheckResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_MERGE_SUM);
						if(mergeSumCheckResult.isSuccess()) {
							fixedItem.setOrgList(orgList);
							// Merge summary runs as a real-time job with the service's default
							// condition instead of a confirmation form.
							RealTimeJobHelper.createMergeSumTask(this, mergeService.defaultMergeCondition(), fixedItem);
						} else {
							getView().showTipNotification(mergeSumCheckResult.getMessageText());
						}
						break;
					}
					case ITEM_CAL: {
						ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
						if (result.isSuccess()) {
							// Calculation and translation share the bcm_mergecalconfirm form;
							// dialogtype tells it which one, and the callback key sends the result
							// to the matching task-job method.
							showConfirmDialog("bcm_mergecalconfirm", ITEM_CAL, fixedItem);
						} else {
							getView().showTipNotification(result.getMessageText());
						}
						break;
					}
					case ITEM_CONVERT: {
						ResultBox convResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONVERT);
						if (convResult.isSuccess()) {
							showConfirmDialog("bcm_mergecalconfirm", ITEM_CONVERT, fixedItem);
						} else {
							getView().showTipNotification(convResult.getMessageText());
						}
						break;
					}
					case ITEM_CONTRIBUTE: {
						ResultBox contResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONTRIBUTION);
						if (contResult.isSuccess()) {
							// Contribution runs in the background, so only a "running" notice is
							// shown here; its outcome shows up after a refresh or in the merge
							// log.
							mergeService.execContribution(fixedItem);
                            String msg = String.format(ResManager.loadKDString(
                                    "%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。",
                                    "MergeControlListPlugin_10", "fi-bcm-formplugin"),
									OpItemEnum.EXEC_CONTRIBUTION.getName());
							getView().showSuccessNotification(msg);
						} else {
							getView().showTipNotification(contResult.getMessageText());
						}
						break;
					}
					case ITEM_STAGEAPPR:
						// Approve, commit and send-back all open step selection with their own
						// action code, and each returns through the shared ITEM_STAGEOP callback
						// to stageOp.
						this.openSelectStepForm(StageOpTypeEnum.APPR);
						break;
					case ITEM_STAGECOMMIT:
						this.openSelectStepForm(StageOpTypeEnum.COMMIT);
						break;
					case ITEM_STAGEBACK:
						this.openSelectStepForm(StageOpTypeEnum.BACK);
						break;
					case ITEM_ARCHIVE:
						this.archive();
						break;
					case ITEM_CANCELARCHIVE:
						this.cancelArchive();
						break;
					case ITEM_FORCECOMMIT:
						this.openForceSelectStepForm();
						break;
					case ITEM_CHKCHECK:
						this.chkCheck();
						break;
					case ITEM_COMPLETECHECK:
					case ITEM_UNAUDIT:
						// Complete-check and unaudit ask about children only when parent
						// organisations are selected; see openSelectOrgForm.
						this.openSelectOrgForm(itemKey);
						break;
					case ITEM_VERSIONED:
						this.openVerSelectForm(true);
						break;
					case ITEM_CANCEVERSIONED:
						this.openVerSelectForm(false);
						break;
					case ITEM_MERGEREMINDER:
					case ITEM_TASKREMINDER:
						this.reminder(itemKey);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Used by the adjust list and workpaper actions before they read the first selected row.
	 */
	private boolean checkSelectOneData() {
		List<DynamicObject> selectRows = getSelectRows();
		if (selectRows.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
					"MergeControlListPlugin_21", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}


	/**
	 * Returns the ids of the selected grid rows, or an empty set when the selection is empty.
	 */
	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = Collections.emptySet();
		List<DynamicObject> selectRows = getSelectRows();
		if (CollectionUtils.isEmpty(selectRows)) {
			return entityIds;
		}
		entityIds = selectRows.stream().map(r -> r.getLong(ID)).collect(Collectors.toSet());

		return entityIds;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The first block handles results by their type and the second chain by action id; the
		// second chain runs after the first for every callback.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// String results are only meaningful for the display-configuration dialog, and empty
		// strings are ignored.
		if (returnData instanceof String) {
			String data = (String) evt.getReturnData();
			if (StringUtils.isEmpty(data)) {
				return;
			}
			if ("showconfig".equals(actionId)) {
				this.showPageByConfig(data);
			}
		} else if (returnData instanceof MergeCondition) {
			MergeCondition condition = (MergeCondition) evt.getReturnData();
			// A confirmation form that was cancelled returns an unconfirmed condition and nothing
			// runs.
			if (!condition.isConfirmed()) {
				return;
			} else {
				switch (actionId) {
					case ITEM_KEYMERGE:
						executeCslInOne(condition);
						break;
					case ITEM_CAL:
						executeCalculateByTaskJob(condition);
						break;
					case ITEM_CONVERT:
						executeConvertByTaskJob(condition);
						break;
					case ITEM_CHKCHECK:
						// For the check, condition 1 runs it on the selected organisations alone
						// and 2 includes their children; other values do nothing.
						if (1 == condition.getCheckCondition()) {
							this.checkUpChk(false);
						} else if (2 == condition.getCheckCondition()) {
							this.checkUpChk(true);
						}
					default:
						break;
				}
			}
		}

		if (ITEM_STAGEOP.equals(actionId)) {
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			if (resultMap == null) {
				return;
			} else {
				this.stageOp(resultMap);
			}
		} else if (ITEM_COMPLETECHECK.equals(actionId) || ITEM_UNAUDIT.equals(actionId)) {
			if (evt.getReturnData() == null) {
				return;
			}
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			// An Integer -1 in "data" means the confirmation was cancelled; "2" means children are
			// included and any other value means they are not.
			if(Objects.equals(-1,resultMap.get("data"))) {
				return;
			}
			this.updateCheckStatus(actionId,Objects.equals("2",String.valueOf(resultMap.get("data"))));
		}else if ("bcm_mergecheckshowbybp".equals(actionId) && evt.getReturnData() != null) {
			// The check result form returns its own serialized show parameters; they are re-sent
			// as a new tab under the parent view with the model id added.
			FormShowParameter parameter = (FormShowParameter) deSerializedBytes(evt.getReturnData().toString());
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setParentPageId(getView().getParentView().getPageId());
			showParameter.setParentFormId(getView().getParentView().getFormShowParameter().getFormId());
			Map<String, Object> customParams = parameter.getCustomParams();
			customParams.put("KEY_MODEL_ID", String.valueOf(getModelId()));
			showParameter.setCustomParams(customParams);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setFormId("bcm_chkspeechlist");
			getView().showForm(showParameter);
		} else if ("calculateTaskCloseBack".equals(actionId) || "convertTaskCloseBack".equals(actionId) || "mergeSumTaskCloseBack".equals(actionId)) {
			if(returnData == null ){ 
				return;
			}
			// The task result is JSON under "taskinfo" shaped as data.success plus a data.error
			// object. For example, an error of {"ORG1":"failed"} becomes the line "ORG1:failed" in
			// the failure dialog.
			String taskInfoJson = ((Map<String, String>) returnData).get("taskinfo");
			JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
			boolean success = taskInfo.getJSONObject("data").getBoolean("success");
			if (success) {
				reloadAllData();
				getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
						"MergeControlListPlugin_59", "fi-bcm-formplugin"));
			} else {
				JSONObject errorInfo = taskInfo.getJSONObject("data").getJSONObject("error");
				Set<Map.Entry<String, Object>> entries = errorInfo.entrySet();
				List<String> errorMsgItem = new ArrayList<>(entries.size());
				for (Map.Entry<String, Object> entry : entries) {
					errorMsgItem.add(entry.getKey() + ":" + entry.getValue());
				}
				String title = ResManager.loadKDString("执行失败情况", "MergeControlListPlugin_67", "fi-bcm-formplugin");
				getView().showMessage(title, Joiner.on("\n").join(errorMsgItem), MessageTypes.Default);
			}
		} else if(ITEM_VERSIONED.equals(actionId)) {
			//版本化
			Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
			if (resultMap == null) {
				return;
			} else {
				this.versioned(resultMap);
			}
		} else if (ITEM_CANCEVERSIONED.equals(actionId)) {
			//取消版本化
			Map<String, Object> conMap = (Map<String, Object>) evt.getReturnData();
			if (conMap == null) {
				return;
			} else {
				this.cancelVersioned(conMap);
			}
		} else if ("mergeProgress".equals(actionId)) {
			// Closing the progress dialog reloads the grid so finished merges show their new
			// status.
			reloadAllData();
		}


	}

	/**
	 * 获取当前合并条件
	 * 
	 * @return 合并条件
	 */
	private FixedItem getFixedItem() {
		// Callers must make sure all five header values are set, as itemClick's default branch
		// does, because each one is read through getLong and getString without a null check.
		DynamicObject modelDy = getCtrl("model");
		DynamicObject scenarioDy = getCtrl("scenario");
		DynamicObject yearDy = getCtrl("year");
		DynamicObject periodDy = getCtrl("period");
		DynamicObject entityDy = getCtrl("entity");

		FixedItem ctx = FixedItem.newOne(
				SimpleItem.newOne(modelDy.getLong(ID), modelDy.getString("number")),
				SimpleItem.newOne(scenarioDy.getLong(ID), scenarioDy.getString("number")),
				SimpleItem.newOne(yearDy.getLong(ID), yearDy.getString("number")),
				SimpleItem.newOne(periodDy.getLong(ID), periodDy.getString("number")),
				SimpleItem.newOne(entityDy.getLong(ID), entityDy.getString("number")));

		return ctx;
	}

	/**
	 * 按钮权限 合并控制菜单权限   报表顶部工具按钮权限  NALZ=PRF4B
	 * 报表顶部工具按钮权限  NAJMRI3LY0
	 */
	private void setVisible() {
		boolean mergePerm = true;
		try{
			// The calculate button is visible when the merge-control permission passes; the
			// report-toolbar permission is checked only when that first check fails.
			doCheckPermission("bcm_mergecontrollist", "/=NALZ=PRF4B");
		}catch (KDBizException e) {
			mergePerm = false;
		}
		boolean rptPerm = true;
		if(!mergePerm) {
			try{
				doCheckPermission("bcm_mergecontrollist", "/=NAJMRI3LY0");
			}catch (KDBizException e) {
				rptPerm = false;
			}
		}
		getView().setVisible(rptPerm, "calculate");
		// 强制上报按钮显隐
		boolean boolParam = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM025.getNumber());
		getView().setVisible(boolParam, ITEM_FORCECOMMIT);

		// 是否有上阶段
		Long modelId = this.getCtrlId("model");
		if(modelId != null){
			// Stage approval is offered only when the model defines earlier flow steps.
			DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
			getView().setVisible(!flowSteps.isEmpty(), ITEM_STAGEAPPR);
		}

		// 是否启用编制检查
		this.updateCheckStatusView();
		
		//版本化按钮显隐
		String modelNumber = getCtrlNumber("model");
		Long sceneId = this.getCtrlId("scenario");
		boolean isVersioned = false;
		if (sceneId != null) {
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
			isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		}
		getView().setVisible(isVersioned, "versioned", "cancelversioned", "scenename");
		
		//提醒相关按钮显隐
		boolean isNotice = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_NOTICE_BY_REMINDER.getNumber());
		getView().setVisible(isNotice, ITEM_REMINDER);
		boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
		getView().setVisible(isContribution, ITEM_CONTRIBUTE);
	}

	/**
	 * 设置按钮状态
	 *
	 * @param enabled 是否可用
	 */
	private void setBtnEnableStatus(boolean enabled) {
		// Enables or disables the standard action set as one group; callers narrow it afterwards
		// for leaf rows and versioning.
		getView().setEnable(enabled, ITEM_KEYMERGE, ITEM_ALLMERGE, "showprogress", "showoperationlog", "calculate", ITEM_CAL,
				ITEM_CONVERT, ITEM_CONTRIBUTE, ITEM_MERGE_SUM, ITEM_CHKCHECK, "showchkrecord", "showworkpaper", "showadjustlist",
				ITEM_FORCECOMMIT, "flowstatus", "flowcommit", "flowappr", "flowback", "flowstart", ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_COMPLETECHECK, ITEM_UNAUDIT, ITEM_REMINDER);
	}

	/**
	 * 多选时屏蔽按钮
	 */
	private void resetStatusMultiSelect() {
		// Single-org actions are switched off first, then the versioning rules may switch off
		// more.
		getView().setEnable(false, SINGLE_OPTION_KEYS);
		this.resetClickControlBySceneVersion();
	}

	/**
	 * 单选组织时重置按钮状态
	 *
	 * @param rowidx 行号
	 */
	private void resetStatusOnEntryClick(int rowidx) {

		// A row index beyond the current rows comes from a stale click and is ignored.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREE_ENTITY);
		if (entryEntity.size() < rowidx + 1) {
			return;
		}
		DynamicObject selectRow = entryEntity.get(rowidx);
		// The level "1" row is the root, and every action is disabled on it. A parent row enables
		// the full set; a leaf row disables merging and reminders but keeps calculation, flow,
		// archive and check actions.
		if ("1".equals(selectRow.getString("level"))) {
			this.setBtnEnableStatus(false);
		} else {
			if (!selectRow.getBoolean("isleaf")) {
				this.setBtnEnableStatus(true);
			} else {
				getView().setEnable(false, ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM, ITEM_REMINDER);
				getView().setEnable(true, "calculate", ITEM_CAL, ITEM_CONVERT, ITEM_CONTRIBUTE, ITEM_CHKCHECK, "showchkrecord", "refresh",
						 ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_STAGECOMMIT, ITEM_STAGEAPPR, ITEM_STAGEBACK, ITEM_FORCECOMMIT,"stagestart",
						 "showprogress", "showoperationlog", "showworkpaper", "showadjustlist", ITEM_COMPLETECHECK, ITEM_UNAUDIT);
			}
			this.resetClickControlBySceneVersion();
		}
	}
	
	/**
	 * 根据情景版本化情况重置按钮状态
	 */
	private void resetClickControlBySceneVersion(){
		// Needs model and scenario; the versioning rules apply only to quoting scenarios, while
		// the leaf rule below applies always.
		Long modelId = this.getCtrlId("model");
		Long scenarioId = this.getCtrlId("scenario");
		if (modelId == null || scenarioId == null) {
			return;
		}
		List<DynamicObject> selectRows = getSelectRows();
		if(MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			List<DynamicObject> notVersions = selectRows.stream().filter(d -> !d.getBoolean("isversioned")).collect(Collectors.toList());
			// Merge-type keys need a non-empty selection with no unversioned rows; partial keys
			// need fewer unversioned rows than selected ones. For example, 2 selected with 1
			// unversioned gives false for the first group and true for the second.
			getView().setEnable(!selectRows.isEmpty() && notVersions.isEmpty(), ALL_VERSIONED_KEYS.toArray(new String[0]));
			getView().setEnable(!selectRows.isEmpty() && notVersions.size() < selectRows.size(), PART_VERSIONED_KEYS.toArray(new String[0]));
		}
		// Merging needs parent organisations, so any leaf in the selection disables the three
		// merge buttons.
		if(getSelectRows().stream().anyMatch(e -> e.getBoolean("isleaf"))) {
			getView().setEnable(false, ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM);
		}
		
	}

	/**
	 * 显示确认框
	 * 
	 * @param formId 表单id
	 * @param itemName 条目名
	 */
	private void showConfirmDialog(String formId, String itemName, FixedItem fixedItem) {
		// The context travels to the dialog Base64-serialized; the callback uses itemName as its
		// action id, so closedCallBack dispatches on the same key.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		if (itemName.equals(ITEM_CONVERT)) {
			showParameter.setCaption(ResManager.loadKDString("报表折算操作确认",
					"MergeControlListPlugin_11", "fi-bcm-formplugin"));
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("dialogtype", itemName);
		showParameter.setCustomParam("modelId", getCtrlId("model"));
		showParameter.setCustomParam("scenarioId", getCtrlId("scenario"));
		showParameter.setCustomParam("yearId", getCtrlId("year"));
		showParameter.setCustomParam("yearNum", getCtrlNumber("year"));
		showParameter.setCustomParam("periodId", getCtrlId("period"));
		showParameter.setCustomParam("ctxContext", SerializationUtils.serializeToBase64(fixedItem));
		DynamicObject selectRow = this.getSelectRow();
		// The starting organisation is passed only when the first selected row is a parent.
		if (!selectRow.getBoolean("isleaf")) {
			showParameter.setCustomParam("selectOrgNumber", selectRow.getString("number"));
			showParameter.setCustomParam("selectOrgId", selectRow.getLong("memberid"));
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, itemName);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * 显示合并进度
	 */
	private void showMergeProgress(Long mergeProgressId) {

		// Opens the progress dialog for the current header; with an id it follows that merge run.
		// Closing it reloads the grid through the "mergeProgress" callback.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_showprogress");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
		param.setCustomParam("scenario", this.getCtrlId("scenario"));
		param.setCustomParam("year", this.getCtrlId("year"));
		param.setCustomParam("period", this.getCtrlId("period"));
		param.setCloseCallBack(new CloseCallBack(this, "mergeProgress"));

		if(mergeProgressId != null) {
			param.setCustomParam("mergeProgressId", mergeProgressId);
		}

		getView().showForm(param);

	}

	/**
	 * 根据配置显示控件
	 */
	private void showPageByConfig(String data) {
		// The chosen pageItem is kept in the page cache, where loadEntityMember, reloadAllData,
		// openShowConfig and getF7CustomData read it; "show_table" selects the flat table instead
		// of the tree.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> returnData = (HashMap<String, Object>) SerializationUtils.fromJsonString(data,
				HashMap.class);
		String pageItem = returnData.get(PAGE_ITEM).toString();
		getPageCache().put(PAGE_ITEM, pageItem);
		this.loadEntityMember(true);
		String opName = OpItemEnum.SHOW_TREE.getName();
		if (OpItemEnum.SHOW_TABLE.getCode().equals(pageItem)) {
			opName = OpItemEnum.SHOW_TABLE.getName();
		}
		writeLog(OpItemEnum.SHOWCONFIG.getName(), opName + ResultStatusEnum.SUCCESS.getName());
	}

	/**
	 * 打开操作日志
	 */
	private void openOperationLog() {
		// The page id is derived from this page's id, so a second click activates the existing log
		// tab instead of opening another.
		String pageId = this.getView().getPageId() + "mergeoperationlog";
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		IFormView mainPageView = view.getMainView();
		IFormView childView = null;
		if (null != mainPageView)
		{
			childView = mainPageView.getView(pageId);
		}

		if (childView == null) {
			Long modelId = this.getCtrlId("model");
			if (modelId == null) {
				getView().showTipNotification(ResManager.loadKDString("未选择体系。",
						"MergeControlListPlugin_0", "fi-bcm-formplugin"));
				return;
			}
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setFormId("bcm_mergeoperationlog");
			param.setCustomParam("fromMerge", true);
			param.setCustomParam("model", modelId);
			param.setCustomParam("scenario", this.getCtrlId("scenario"));
			param.setCustomParam("year", this.getCtrlId("year"));
			param.setCustomParam("period", this.getCtrlId("period"));

			DynamicObject selectedRow = this.getSelectRow();
			param.setCustomParam("selectedOrgid", selectedRow.getString("id"));

			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// When shown through the parent view, sendFormAction pushes the parent's queued
			// actions to the client, since they were queued on another view.
			if (null != parentView) {
				parentView.showForm(param);
				view.sendFormAction(parentView);
			} else {
				getView().showForm(param);
			}
		} else {
			childView.activate();
			view.sendFormAction(childView);
		}
	}

	/**
	 * 打开流程步骤选择页面
	 * 
	 * @param opEnum 流程动作
	 */
	private void openSelectStepForm(StageOpTypeEnum opEnum) {

		// Only the model and the action code go to the step form; the organisations are read again
		// from the selection when stageOp runs.
		Long modelId = this.getCtrlId("model");
		FormShowParameter param = new FormShowParameter();
		param.setCaption(opEnum.getText());
		param.setFormId("bcm_selectflowstep");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("modelId", modelId);
		param.setCustomParam("stageaction", opEnum.getCode());
		param.setCloseCallBack(new CloseCallBack(this, ITEM_STAGEOP));
		this.getView().showForm(param);

	}

	private void openForceSelectStepForm() {

		// Force commit reuses the step form with the COMMIT code and a forcecommit flag, and its
		// result also goes to stageOp.
		StageOpTypeEnum opEnum = StageOpTypeEnum.COMMIT;
		Long modelId = this.getCtrlId("model");
		FormShowParameter param = new FormShowParameter();
		param.setCaption(OpItemEnum.FORCE_COMMIT.getName());
		param.setFormId("bcm_selectflowstep");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("modelId", modelId);
		param.setCustomParam("stageaction", opEnum.getCode());
		param.setCustomParam("forcecommit", true);
		param.setCloseCallBack(new CloseCallBack(this, ITEM_STAGEOP));
		this.getView().showForm(param);

	}

	/**
	 * 打开检查报告
	 */
	private void openChkReport() {
		// Header ids are read as strings here because they are passed straight into custom params
		// and into the report form's model.
		IFormView mainPageView = this.getView().getMainView();
		String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
		String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(getView(), "period");

		int[] selectRows = ((TreeEntryGrid) getControl(TREE_ENTITY)).getSelectRows();
		// With no selection the first row is used, so this action does not need a selected row.
		DynamicObject treeEntity = getModel().getEntryEntity(TREE_ENTITY).get(selectRows == null || selectRows.length == 0 ? 0 : selectRows[0]);
		long treeEntityId = 0;
		// The root row whose number is "Entity" maps to id 0, and the scheme is then looked up for
		// 0.
		if (treeEntity.get("number") != null && !"Entity".equals(treeEntity.get("number"))) {
			treeEntityId = treeEntity.getLong(ID);
		}
		String cslSchemeId = mergeService.getSchemeById(this.getCtrlId("model"),treeEntityId);
		// One tab per organisation: the page id ends with the entity id, and the previous report
		// tab stored in the page cache is closed before a new one opens.
		String pageId = this.getView().getPageId() + "openChkReport" + treeEntityId;

		if (mainPageView == null || mainPageView.getView(pageId) == null) {
			// 关闭上一个页签
			if (mainPageView != null && getPageCache().get(CACHE_CHK_REPORT_TAB) != null) {
				IFormView view = mainPageView.getView(getPageCache().get(CACHE_CHK_REPORT_TAB));
				if (view != null) {
					view.close();
					this.getView().sendFormAction(view);
				}
			}
			getPageCache().put(CACHE_CHK_REPORT_TAB, pageId);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_chkspeechlist");
			showParameter.setPageId(pageId);
			IFormView pageView = this.getView().getParentView();
			if (pageView != null) {
				showParameter.setParentPageId(this.getView().getParentView().getPageId());
			}
			showParameter.setCustomParam("page", "MergeControl");
			showParameter.setCustomParam("model", modelId);
			showParameter.setCustomParam("scenario", sceneId);
			showParameter.setCustomParam("year", yearId);
			showParameter.setCustomParam("period", periodId);
			showParameter.setCustomParam("entity", treeEntity.getString("id"));
			showParameter.setCustomParam("cslscheme", cslSchemeId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The form is shown once, through the parent view, or through this view if there is
			// no parent.
			IFormView targetView = (pageView != null) ? pageView : this.getView();
			targetView.showForm(showParameter);
			this.getView().sendFormAction(targetView);
		} else {
			// When this organisation's tab is already open, the new header values are pushed into
			// its model and the tab is brought forward.
			IFormView pageView = mainPageView.getView(pageId);
			pageView.getModel().setValue("model", modelId);
			pageView.getModel().setValue("scenario", sceneId);
			pageView.getModel().setValue("year", yearId);
			pageView.getModel().setValue("period", periodId);
			pageView.getModel().setValue("cslscheme", cslSchemeId);
			pageView.activate();
			this.getView().sendFormAction(pageView);
		}

	}

	/**
	 * 打开调整列表
	 */
	private void openAdjustList() {

		// The tab id ends with the row's memberid, so each organisation has at most one adjust
		// list tab from this page.
		if (this.checkSelectOneData()) {
			IFormView mainPageView = this.getView().getMainView();
			DynamicObject selectedRow = this.getSelectRow();
			String pageId = this.getView().getPageId() + "adjust" + selectedRow.getString("memberid");

			if (mainPageView == null || mainPageView.getView(pageId) == null) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_rptadjust_list");
				formShowParameter.setPageId(pageId);
				formShowParameter.setStatus(OperationStatus.EDIT);
				formShowParameter.setCustomParam("enterType", "mergeView");
				formShowParameter.setCustomParam("selectedOrgid", selectedRow.getLong("memberid"));
				formShowParameter.setCustomParam("adjustStatus", selectedRow.getInt("adjuststatus"));
				formShowParameter.setCustomParam("modelId", getCtrlId("model"));
				formShowParameter.setCustomParam("scenarioId", getCtrlId("scenario"));
				formShowParameter.setCustomParam("yearId", getCtrlId("year"));
				formShowParameter.setCustomParam("perioId", getCtrlId("period"));
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				IFormView pageView = this.getView().getParentView();
				if (pageView == null) {
					pageView = this.getView();
				}
				pageView.showForm(formShowParameter);
				this.getView().sendFormAction(pageView);
			} else {
				IFormView pageView = mainPageView.getView(pageId);
				pageView.activate();
				this.getView().sendFormAction(pageView);
			}
		}
	}

	/**
	 * 打开底稿列表
	 * */
	private void openWorkPaperList() {
		// Same tab-reuse rule as the adjust list, keyed by memberid under the "workpaper" suffix.
		if(this.checkSelectOneData()){
			//打开工作底稿列表
			DynamicObject selectedRow = this.getSelectRow();
			IFormView mainPageView = this.getView().getMainView();
			String pageId = this.getView().getPageId() + "workpaper" + selectedRow.getString("memberid");

			if (mainPageView == null || mainPageView.getView(pageId) == null) {
				ListShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setFormId("bcm_workpaper_list");
				formShowParameter.setPageId(pageId);
				formShowParameter.setCustomParam("KEY_MODEL_ID", getCtrlId("model"));
				formShowParameter.setCustomParam("model",getCtrlId("model"));
				formShowParameter.setCustomParam("scenario",getCtrlId("scenario"));
				formShowParameter.setCustomParam("year",getCtrlId("year"));
				formShowParameter.setCustomParam("period",getCtrlId("period"));
				formShowParameter.setCustomParam("common_guide_page",getView().getFormShowParameter().getCustomParam("common_guide_page"));
				formShowParameter.setCustomParam("selectedOrgid",selectedRow.getString("memberid"));
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setCaption(ResManager.loadKDString("工作底稿列表",
						"MergeControlListPlugin_51", "fi-bcm-formplugin"));
				IFormView pageView = this.getView().getParentView();
				if (pageView == null) {
					pageView = this.getView();
				}
				pageView.showForm(formShowParameter);
				this.getView().sendFormAction(pageView);
			} else {
				IFormView pageView = mainPageView.getView(pageId);
				pageView.activate();
				this.getView().sendFormAction(pageView);
			}
		}
	}
	/**
	 * 打开显示配置
	 */
	private void openShowConfig() {

		// Needs a complete model, scenario, year and period; the current display mode is passed in
		// so the dialog can preselect it.
		if (!this.checkSelectParam(true)) {
			return;
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			if (getPageCache().get(PAGE_ITEM) != null) {
				showParameter.setCustomParam(PAGE_ITEM, getPageCache().get(PAGE_ITEM));
				this.getView().setVisible("show_table".equals(getPageCache().get(PAGE_ITEM)), "elicit_data");
			}
			showParameter.setFormId("bcm_showconfig");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SHOWCONFIG);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}

	}

	/**
	 * 打开版本化选择窗口(可选/不可选组织)
	 *
	 * @param isVersioned 是否版本化
	 */
	private void openVerSelectForm(boolean isVersioned) {
		// One form handles both directions; the callback key tells closedCallBack whether to run
		// versioned or cancelVersioned.
		OpItemEnum opEnum = isVersioned ? OpItemEnum.VERSION : OpItemEnum.CANCELVERSION;
		FormShowParameter param = new FormShowParameter();
		param.setCaption(opEnum.getName());
		param.setFormId("bcm_versionedconfirm");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("isVersioned", isVersioned);
		param.setCloseCallBack(new CloseCallBack(this, isVersioned ? ITEM_VERSIONED : ITEM_CANCEVERSIONED));
		this.getView().showForm(param);

	}

	/**
	 * 检查所选参数维度是否有效
	 * 
	 * @param showTips 是否在无效时展示提示
	 * @return 结果
	 */
	private boolean checkSelectParam(boolean showTips) {
		// Checks only the four dimensions, not the entity; with showTips false it fails silently.
		DynamicObject modelDyn = getCtrl("model");
		DynamicObject sceneDyn = getCtrl("scenario");
		DynamicObject yearDyn = getCtrl("year");
		DynamicObject periodDyn = getCtrl("period");
		if (modelDyn == null || sceneDyn == null || yearDyn == null || periodDyn == null) {
			if (showTips) {
				getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。",
						"MergeControlListPlugin_2", "fi-bcm-formplugin"));
			}
			return false;
		}
		return true;
	}

	/**
	 * 加载控件数据
	 *
	 * @param isClearCache 是否重置树形展开与选中状态
	 */
	private void loadEntityMember(boolean isClearCache) {
		// Any missing header value empties the grid. isClearCache true collapses the new tree and
		// selects row 0, while reloadAllData passes false so it can restore expansion itself.
		Long modelId = this.getCtrlId("model");
		Long sceneId = this.getCtrlId("scenario");
		Long yearId = this.getCtrlId("year");
		Long periodId = this.getCtrlId("period");
		Long entityId = this.getCtrlId("entity");
		String pageItem = getPageCache().get(PAGE_ITEM);
		if (modelId == null || sceneId == null || yearId == null || periodId == null || entityId == null) {
			getModel().deleteEntryData(TREE_ENTITY);
			return;
		}

		// A rate-view organisation is cleared from the header and nothing is loaded.
		if (modelId > 0 && entityId > 0) {
			//组织不能为汇率组织
			if (CslSchemeServiceHelper.checkOrgIsRateOrgById(modelId, entityId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。",
						"MergeControlListPlugin_62", "fi-bcm-formplugin"));
				getModel().setValue("entity", null);
				return;
			}
			//若是合并列表下
			if(!"show_table".equals(pageItem)){
				PermissionService instance = PermissionServiceImpl.getInstance(modelId);
				Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
				if (instance.hasNoPerm(dimId, entityId)) {
					getModel().deleteEntryData(TREE_ENTITY);
					getView().showTipNotification(ResManager.loadKDString("当前组织无权，请选择其他有权限的组织。", "MergeControlListPlugin_66", "fi-bcm-formplugin"));
					getModel().setValue("entity", null);
					return;
				}
			}
		}
		// Old rows are always removed before the query, so an empty result leaves an empty grid.
		getModel().deleteEntryData(TREE_ENTITY);
		EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);

		// 查询组织数据
		DynamicObjectCollection orgTree = mergeService.queryMergeControlEntity(getFixedItem(), entityId, entityType,
				pageItem, true, this.getProcess());
		if (CollectionUtils.isNotEmpty(orgTree)) {
			List<String> properties = mergeService.getProperties(null);
			if (!"show_table".equals(pageItem)) {
				TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
				// The first returned row is the root, and its level is the base level that
				// createTreeEntry builds the tree from.
				int parentLevel = orgTree.get(0).getInt("level");
				int[] treeRows = TreeEntryEntityUtil.createTreeEntry(getView(), orgTree, properties,
						String.valueOf(parentLevel), false);
				if (isClearCache) {
					treeEntry.setCollapse(false);
					treeEntry.collapse(treeRows);
					treeEntry.selectRows(0);
				}

			} else {
				// In table mode every row is inserted flat, and each row's values are taken in the
				// order of the property list.
				BatchInsertService<DynamicObject> insertService = new BatchInsertService<>(TREE_ENTITY,
						properties.toArray(new String[0]));
				insertService.batchCreateNewEntryRow(getView(), orgTree, mcData -> {
					List<Object> mcRowData = new ArrayList<>(10);
					properties.forEach(p -> mcRowData.add(mcData.get(p)));
					return mcRowData.toArray();
				});
			}
		}
		// Buttons are enabled in bulk here; the next row click narrows them again through
		// resetStatusOnEntryClick.
		this.setBtnEnableStatus(true);
		this.getView().setVisible("show_table".equals(pageItem), "elicitdata");
		this.getView().updateView(TREE_ENTITY);


	}

	/**
	 * 重新加载所有数据
	 */
	private void reloadAllData() {
		// Expanded node ids are read from the grid after loadEntityMember rebuilds the rows; table
		// mode stops early because it has nothing to expand.
		TreeEntryGrid treeEntry = getControl(TREE_ENTITY);
		loadEntityMember(false);
		this.getView().setVisible(false, "elicit_data"); // 引出数据按钮默认隐藏
		if ("show_table".equals(getPageCache().get(PAGE_ITEM))) {
			this.getView().setVisible(true, "elicit_data");
			return;
		}
		List<Integer> rows = new ArrayList<>(10);
		List<String> exids = new ArrayList<>(10);
		Object expandNodes = treeEntry.getExpandNodes();
		if (Objects.nonNull(expandNodes)) {
			exids.addAll((List<String>) expandNodes);
		}
		// Each pass finds the first row, after the root, whose id is still in the expanded list,
		// expands it and removes the id. Children inserted by one pass can match in the next, so
		// nested expansions come back level by level. The loop ends when no ids are left or none
		// match.
		while (CollectionUtils.isNotEmpty(exids)) {
			DynamicObjectCollection objs = getModel().getEntryEntity(TREE_ENTITY);
			for (int i = 1; i < objs.size(); i++) {
				if (exids.contains(objs.get(i).getString(ID))) {
					rows.add(i);
					exids.remove(objs.get(i).getString(ID));
					break;
				}
			}
			if (CollectionUtils.isEmpty(rows)) {
				break;
			}
			for (Integer rid : rows) {
				this.addChildRows(rid);
			}
			rows.clear();
		}
		this.updateCheckStatusView();
	}

	/**
	 * 展开节点时添加子节点
	 *
	 * @param rowKey 点击行号
	 * @return 新增子节点行号
	 */
	private int[] addChildRows(int rowKey) {
		// Returns an empty array when the row is missing, already has a loaded child below it, or
		// the header is incomplete.
		DynamicObject obj = getModel().getEntryRowEntity(TREE_ENTITY, rowKey);
		if (obj == null) {
			return new int[0];
		}
		long pid = (Long) obj.get(ID);
		try {
			// A next row whose pid equals this id and has a number means the children are already
			// in place; reading past the last row can throw, which is logged and then loading goes
			// on.
			DynamicObject next = getModel().getEntryRowEntity(TREE_ENTITY, rowKey + 1);
			if (next != null && next.getLong("pid") == pid && StringUtils.isNotBlank(next.getString("number"))) {
				return new int[0];
			}
		} catch (Exception t) {// 最后一行有个异常
			log.error(String.format("MergeControlListPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
		}
		Long modelId = this.getCtrlId("model");
		Long sceneId = this.getCtrlId("scenario");
		Long yearId = this.getCtrlId("year");
		Long periodId = this.getCtrlId("period");
		if (modelId == null || sceneId == null || yearId == null || periodId == null) {
			return new int[0];
		}
		EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
		// Queries the children of pid in tree form, and insertTreeEntry puts them directly under
		// rowKey.
		DynamicObjectCollection orgChildren = mergeService.queryMergeControlEntity(getFixedItem(), pid, entityType,
				null, false, this.getProcess());
		List<String> properties = mergeService.getProperties(null);
		return TreeEntryEntityUtil.insertTreeEntry(getView(), orgChildren, properties, rowKey, pid, false);
	}

	/**
	 * 保存用户选择
	 */
	private void saveUserSelect() {
		// Saves nothing unless all five header values are set, so a partial header never
		// overwrites the stored choice.
		String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
		String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
		String entityId = UserSelectUtil.getF7SelectId(getView(), "entity");
		if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId)
				|| StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId)) {
			return;
		}
		UserSelectModel userModel = new UserSelectModel();
		userModel.setApplication(ModelUtil.queryApp(this.getView()));
		userModel.setModel(modelId);
		userModel.setScene(sceneId);
		userModel.setPeriod(periodId);
		userModel.setYear(yearId);
		userModel.setOrg(entityId);
		userModel.setModifier(RequestContext.getOrCreate().getUserId());
		UserSelectUtil.savetUserSelect(userModel);
	}

	/**
	 * 检查用户选择的组织是否为明细组织
	 * 
	 * @return 多选时是否全为明细组织
	 */
	private boolean onlySelectedLeafChk() {
		// A single selection always passes; two or more must all be leaf organisations, otherwise
		// a tip is shown and false is returned.
		boolean result = true;

		List<DynamicObject> rows = getSelectRows();
		if (rows.size() < 2) {
			rows.clear();
			return true;
		}
		long count = rows.stream().filter(t -> !t.getBoolean("isleaf")).count();
		if (count > 0) {
			result = false;
			getView().showTipNotification(ResManager.loadKDString("请选择明细组织。",
					"MergeControlListPlugin_22", "fi-bcm-formplugin"));
		}
		rows.clear();
		return result;
	}

	/**
	 * 获取所选组织
	 *
	 * @return 第一条所选行
	 */
	private DynamicObject getSelectRow() {
		// Returns the first selected row; with no selection getSelectRows throws first.
		if (CollectionUtils.isNotEmpty(getSelectRows())) {
			return getSelectRows().get(0);
		}
		throw new KDBizException(ResManager.loadKDString("请选择一条数据。",
				"MergeControlListPlugin_21", "fi-bcm-formplugin"));
	}

	/**
	 * In a quoting scenario, unversioned rows are dropped, so calculation and translation run only
	 * on versioned organisations.
	 */
	private List<DynamicObject> getSelectRowsFilterVersion() {
		List<DynamicObject> selectRows = getSelectRows();
		if(MergeControlHelper.isQuoteScene(getCtrlId("model"), getCtrlId("scenario"))) {
			selectRows = selectRows.stream().filter(d -> d.getBoolean("isversioned")).collect(Collectors.toList());
		}
		return selectRows;
	}
	/**
	 * 获取所选中的树形行
	 * 
	 * @return 所选行数据
	 */
	private List<DynamicObject> getSelectRows() {
		// Row indexes that no longer resolve to an entry are skipped, and a KDBizException is
		// thrown when no row remains.
		List<DynamicObject> rows = new ArrayList<>(10);
		int[] rs = getTreeSelectedRows();
		for (int r : rs) {
			if (getModel().getEntryRowEntity(TREE_ENTITY, r) != null) {
				rows.add(getModel().getEntryRowEntity(TREE_ENTITY, r));
			}
		}
		if (rows.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择一条数据。",
					"MergeControlListPlugin_21", "fi-bcm-formplugin"));
		}
		return rows;
	}

	/**
	 * 获取树形控件选中行号
	 *
	 * @return 选中行号
	 */
	private int[] getTreeSelectedRows() {
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTITY);
		return treeEntry.getSelectRows();
	}

	/**
	 * 获取合并处理方式
	 * 
	 * @return 合并处理方式
	 */
	private String getProcess() {
		// Returns null when no processing type is chosen; callers pass it through or substitute a
		// default.
		return (String) this.getModel().getValue(PROCESS);
	}

	/**
	 * 获取表单控件值
	 *
	 * @return 控件值
	 */
	private DynamicObject getCtrl(String ctl) {
		return (DynamicObject) getModel().getValue(ctl);
	}

	/**
	 * 获取表单控件值Id
	 *
	 * @return 控件值Id
	 */
	private Long getCtrlId(String ctl) {
		// Null when the field is empty, which the callers treat as "header incomplete".
		DynamicObject obj = getCtrl(ctl);
		return obj != null ? obj.getLong(ID) : null;
	}

	/**
	 * 获取表单控件值编号
	 *
	 * @return 控件值编号
	 */
	private String getCtrlNumber(String ctl) {
		DynamicObject obj = getCtrl(ctl);
		return obj != null ? obj.getString("number") : null;
	}

	/**
	 * 单组织合并
	 * 
	 * @param condition 合并条件
	 */
	private void executeCslInOne(MergeCondition condition) {

		// Only the first selected row is merged, and checkOnProcessing must confirm that no run is
		// already in progress for it.
		DynamicObject selectRow = this.getSelectRow();
		long orgId = selectRow.getLong("id");
		String orgNumber = selectRow.getString("number");
		FixedItem fixedItem = this.getFixedItem();
		fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
		ResultBox result = mergeService.checkOnProcessing(fixedItem);
		if (result.isSuccess()) {
			Long mergeProgressId = mergeService.executeCslInOne(fixedItem, condition);
			if (mergeProgressId != null) {
				this.showMergeProgress(mergeProgressId);
			} else {
				getView().showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。",
						"MergeControlListPlugin_7", "fi-bcm-formplugin"));
			}
		} else {
			getView().showTipNotification(result.getMessageText());
		}

	}

	/**
	 * 实时任务方式执行数据处理
	 *
	 * @param condition 合并条件
	 */
	private void executeCalculateByTaskJob(MergeCondition condition) {
		FixedItem fixedItem = this.getFixedItem();
		// Rows are sorted by level, highest first, so with levels 2, 4 and 3 the task list order
		// is 4, 3, 2; "1" marks a calculation task.
		List<SimpleItem> orgList = getSelectRowsFilterVersion().stream().sorted(Comparator.comparingInt((DynamicObject t)-> t.getInt("level")).reversed())
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number")))
				.collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		RealTimeJobHelper.createTask(this, condition, fixedItem, "1");
	}

	/**
	 * 实时任务方式执行报表折算
	 *
	 * @param condition 合并条件
	 */
	private void executeConvertByTaskJob(MergeCondition condition) {
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRowsFilterVersion().stream().sorted(Comparator.comparingInt((DynamicObject t)-> t.getInt("level")).reversed())
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number")))
				.collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		// Same ordering and version filtering as calculation; "2" marks a translation task.
		RealTimeJobHelper.createTask(this, condition, fixedItem,"2");
	}

	/**
	 * 提交/审批/驳回 执行
	 * 
	 * @param resultMap 阶段操作参数
	 */
	private void stageOp(Map<String, Object> resultMap) {

		// Runs the chosen stage action on every selected organisation, shows the outcome and logs
		// a summary such as "S1 Y1 P1 ORG1 Org A" followed by the multi-selection and child-scope
		// suffixes.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		// 阶段操作类型
		String opType = (String) resultMap.get("stageoptype");
		// 包含下级范围：2-直接下级、3-所有下级
		String includeson = (String) resultMap.get("includeson");
		StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
		String opTypeText = "";
		String opTypeItem = "";
		if (opEnum != null) {
			opTypeText = opEnum.getText();
			opTypeItem = opEnum.getItem();
		}

		// The service call runs inside MethodOpProxy, built for this app, model and the action's
		// item name.
		ResultBox result = MethodOpProxy
				.createInstance(this.getBizAppId(), fixedItem.getModelNum(), this.getClass(), opTypeItem)
				.executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));

		StringBuilder message = new StringBuilder();
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		// With more than one selection, the log text adds the number of selected organisations.
		if (getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin"), getSelectRows().size()));
		}
		if ("2".equals(includeson)) {
			message.append(ResManager.loadKDString("直接下级", "MergeControlListPlugin_35", "fi-bcm-formplugin"));
		} else if ("3".equals(includeson)) {
			message.append(ResManager.loadKDString("所有下级", "MergeControlListPlugin_36", "fi-bcm-formplugin"));
		}

		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("[%s]已完成。",
					"MergeControlListPlugin_31", "fi-bcm-formplugin"), opTypeText);
			getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			// 待处理
			String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录",
					"MergeControlListPlugin_32", "fi-bcm-formplugin"), opTypeText);
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}

		// 写流程日志
		if (opEnum != null) {
			this.writeLog(opTypeText, message.toString());
		}
		this.reloadAllData();
	}

	/**
	 * 归档
	 */
	private void archive() {
		// Archives every selected organisation; on failure each unprocessed record message is
		// shown on its own line and also appended to the log.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		ResultBox result = mergeService.archive(fixedItem);

		StringBuilder message = new StringBuilder();
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin"), getSelectRows().size()));
		}

		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("[%s]已完成。",
					"MergeControlListPlugin_31", "fi-bcm-formplugin"), OpItemEnum.ARCHIVE.getName());
			getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			// 待处理
			String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录",
					"MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.ARCHIVE.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}

		// 写流程日志
		this.writeLog(OpItemEnum.ARCHIVE.getName(), message.toString());
		this.reloadAllData();

	}

	/**
	 * 取消归档
	 */
	private void cancelArchive() {
		// Same flow as archive, calling cancelArchive and logging under the cancel-archive name.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		ResultBox result = mergeService.cancelArchive(fixedItem);

		StringBuilder message = new StringBuilder();
		message.append(fixedItem.getScenarioNum()).append(" ");
		message.append(fixedItem.getFyNum()).append(" ");
		message.append(fixedItem.getPeriodNum()).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin"), getSelectRows().size()));
		}

		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("[%s]已完成。",
					"MergeControlListPlugin_31", "fi-bcm-formplugin"), OpItemEnum.CANCEL_ARCHIVE.getName());
			getView().showSuccessNotification(msg);
			message.append(msg);
		} else {
			// 待处理
			String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录",
					"MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.CANCEL_ARCHIVE.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
			message.append(title).append(" ");
			message.append(Joiner.on("\n").join(msgs));
		}

		// 写流程日志
		this.writeLog(OpItemEnum.CANCEL_ARCHIVE.getName(), message.toString());
		this.reloadAllData();
	}

	/**
	 * 执行编制检查
	 */
	private void chkCheck() {
		boolean containsParent = false;
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		// Reads the merge status of all selected organisations in one batch; any organisation
		// whose flow is submitted blocks the whole check with an exception.
		Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(fixedItem.getModelId(),
				fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(),
				orgList.stream().map(o -> o.getId()).collect(Collectors.toList()));
		//判断所选组织的默认币流程状态是否为已提交或已归档
		boolean hasFlowSubmit = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmit());
		if (hasFlowSubmit) {
			throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已提交”或“已归档”，不允许执行勾稽检查。",
					"MergeControlListPlugin_41", "fi-bcm-formplugin"));
		}
		for (DynamicObject row : getSelectRows()) {
			if (!row.getBoolean("isleaf")) {
				containsParent = true;
				break;
			}
		}
		// When any selected organisation is a parent, the user first chooses in bcm_checkconfirm
		// whether children are included; a leaf-only selection runs at once without children.
		if (!getSelectRow().getBoolean("isleaf") || containsParent) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_checkconfirm");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_CHKCHECK);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		} else {
			this.checkUpChk(false);
		}

	}

	/**
	 * 执行编制检查结果上报
	 *
	 * @param containsChild 是否包含子组织
	 */
	private void checkUpChk(boolean containsChild) {

		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		// The check runs in the background, so only a "running" notice is shown; its results
		// appear after a refresh.
		mergeService.batchCheckUpChk(fixedItem, containsChild, "0");

		String msg = String.format(
				ResManager.loadKDString("%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。",
						"MergeControlListPlugin_10", "fi-bcm-formplugin"),
				OpItemEnum.EXEC_CHKCHECK.getName());
		getView().showSuccessNotification(msg);
	}
	/**
	 * 完成检查
	 */
	private void openSelectOrgForm(String itemKey) {
		// Any parent in the selection opens a confirmation form; leaf-only selections update at
		// once without children.
		List<DynamicObject> dyns = getSelectRows();
		boolean existUnitOrg = dyns.stream().anyMatch(s -> s.getBoolean("isleaf") == Boolean.FALSE);
		if (existUnitOrg) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_confirm_copyhis");
			param.setCustomParam("operationKey", itemKey);
			// When the only selected row is the root "Entity", the form is told so through
			// isOnlyEntity.
			if (dyns.size() == 1 && "Entity".equals(dyns.get(0).get("number"))) {
				param.setCustomParam("isOnlyEntity", "true");
			}
			param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17","fi-bcm-formplugin"));
			param.setCloseCallBack(new CloseCallBack(this, itemKey));
			param.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(param);
		} else {
			this.updateCheckStatus(itemKey,Boolean.FALSE);
		}
	}

	/**
	 * 敲定检查结果
	 */
	private void updateCheckStatus(String itemKey,Boolean includeChildren) {
		// The same method handles complete-check and unaudit; the item key selects which, and
		// skipped records are listed in a dialog.
		boolean isComplete = Objects.equals(itemKey, ITEM_COMPLETECHECK);
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		ResultBox result = mergeService.updateCheckStatus(fixedItem,isComplete,includeChildren);
		String opName = isComplete ? OpItemEnum.EXEC_COMPLETECHECK.getName() : OpItemEnum.EXEC_UNCHECK.getName();
		boolean success = true;
		if (result.isSuccess()) {
			String msg = String.format(ResManager.loadKDString("%s操作成功。",
					"MergeControlListPlugin_56", "fi-bcm-formplugin"), opName);
			getView().showSuccessNotification(msg);
		} else {
			success = false;
			List<MessageInfo> messageList = result.getMessageList();
			String title = String.format(ResManager.loadKDString("[%s]存在跳过的记录",
					"MergeControlListPlugin_57", "fi-bcm-formplugin"), opName);
			List<String> tipMsgList = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(tipMsgList), MessageTypes.Default);
		}
		StringBuilder oplog = new StringBuilder();
		oplog.append(fixedItem.getScenarioNum()).append(" ");
		oplog.append(fixedItem.getFyNum()).append(" ");
		oplog.append(fixedItem.getPeriodNum()).append(" ");
		Collection<SimpleItem> itemOrgList = fixedItem.getOrgList();
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		oplog.append(number).append(" ").append(name);
		// The multi-org suffix depends on the size of the org list, while the count in it comes
		// from a fresh read of the selection.
		if (itemOrgList.size() > 1) {
			oplog.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin"), getSelectRows().size()));
		}
		oplog.append(opName).append(success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
		// Writes the operation log through OperationLogUtil for the bcm_mergecontrollist form,
		// then reloads the grid.
		OperationLogUtil.writeOperationLog(opName, oplog.toString(), fixedItem.getModelId(), "bcm_mergecontrollist");
		this.reloadAllData();
	}

	/**
	 * 根据情景业务规则设置更新组织
	 * CM-044	前端控制检查结果有效性展示
	 */
	private void updateCheckStatusView(){
		// Check-status columns and buttons show only when CM044 is on and the current scenario is
		// not listed with the EXCEPTION type.
		Pair<Boolean, List<SceneSettingVo>> cm044SceneSetting = ConfigServiceHelper.getCM044SceneSetting(getModelId());
		boolean checkParam = false;
		String sceneNumber = getCtrlNumber("scenario");
		if(cm044SceneSetting.p1){
			checkParam = true;
			for (SceneSettingVo sceneSettingVo : cm044SceneSetting.p2){
				if(sceneSettingVo.getSceneNumber().equals(sceneNumber) && CM053TypeEnum.EXCEPTION.getValue().equals(sceneSettingVo.getType())){
					checkParam = false;
					break;
				}
			}
		}
		getView().setVisible(checkParam,"checkstatus");
		getView().setVisible(checkParam, ITEM_COMPLETECHECK, ITEM_UNAUDIT);
		getView().updateView("entity");

	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getF7CustomData(String f7Key) {
		// Gives the entity F7 the current year, period and scenario, includes shared members,
		// disables rate organisations and turns on fuzzy search; other F7s get no extra data.
		if ("entity".equals(f7Key)) {
			Map<String, Object> customData = new HashMap<>(16);
			DynamicObject yearDy = getCtrl("year");
			String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
			DynamicObject scenarioDy = getCtrl("scenario");
			if (yearDy != null) {
				customData.put("yearNum", yearDy.getString("number"));
				customData.put("yearId", yearDy.getLong(ID));
			}
			if (periodId != null) {
				customData.put("periodId", periodId);
			}
			if (scenarioDy != null) {
				customData.put("scenarioId", scenarioDy.getLong(ID));
			}
			customData.put("isContainShare", true);
			customData.put("disableRateCls", true);
			// Table mode lets the picker list organisations without checking member permissions.
			if ("show_table".equals(getPageCache().get(PAGE_ITEM))) {
				customData.put("selectMemberCheckPerm", false);
			}
			customData.put("org_fuzzySearch_flag", 1);
			return customData;
		}
		return Collections.emptyMap();
	}

	/**
	 * 版本化
	 *
	 * @param resultMap 参数
	 */
	private void versioned(Map<String, Object> resultMap) {
		// Sends the selection and the dialog result to the service; the log line starts with the
		// header scenario, year and period numbers.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		ResultBox result = mergeService.versioned(fixedItem, resultMap);

		StringBuilder message = new StringBuilder();
		message.append(this.getCtrlNumber("scenario")).append(" ").append(this.getCtrlNumber("year")).append(" ").append(this.getCtrlNumber("period")).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (getSelectRows().size() > 1) {
			message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织",
					"MergeControlListPlugin_34", "fi-bcm-formplugin"), getSelectRows().size()));
		}

		if (result.isSuccess()) {
			getView().showSuccessNotification(ResManager.loadKDString("版本化成功。",
					"MergeControlListPlugin_64", "fi-bcm-formplugin"));
			message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
		} else {
			// 待处理
			String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录",
					"MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.VERSION.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
			message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.FAIL.getName());
		}

		// 写流程日志
		this.writeLog(OpItemEnum.VERSION.getName(), message.toString());
		this.reloadAllData();
	}

	/**
	 * 取消版本化
	 * 
	 * @param resultMap 参数
	 */
	private void cancelVersioned(Map<String, Object> resultMap) {
		// Same flow as versioned, but the log line has no multi-organisation suffix.
		FixedItem fixedItem = this.getFixedItem();
		List<SimpleItem> orgList = getSelectRows().stream()
				.map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
		fixedItem.setOrgList(orgList);
		ResultBox result = mergeService.cancelVersioned(fixedItem, resultMap);

		StringBuilder message = new StringBuilder();
		message.append(this.getCtrlNumber("scenario")).append(" ").append(this.getCtrlNumber("year")).append(" ").append(this.getCtrlNumber("period")).append(" ");
		DynamicObject selectRow = this.getSelectRow();
		String number = selectRow.getString("number");
		String name = selectRow.getString("name");
		message.append(number).append(" ").append(name);
		if (result.isSuccess()) {
			getView().showSuccessNotification(ResManager.loadKDString("取消版本化成功。",
					"MergeControlListPlugin_65", "fi-bcm-formplugin"));
			message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
		} else {
			// 待处理
			String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录",
					"MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.CANCELVERSION.getName());
			List<MessageInfo> messageList = result.getMessageList();
			List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
			getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
			message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.FAIL.getName());
		}

		// 写流程日志
		this.writeLog(OpItemEnum.CANCELVERSION.getName(), message.toString());
		this.reloadAllData();
	}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the user's column settings for the grid; when none exist they are built from form
        // metadata and saved for this user.
        try {
            FormView formView = (FormView) e.getSource();
            FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
            UserConfig gridConfig=service.loadUserConfig(UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY));
            String treeEntitySetting=gridConfig.getSetting();
            boolean isNew=false;
			if(StringUtils.isEmpty(treeEntitySetting)) {
                List<GridConfigurationRow> fieldApInfo = this.getFieldApInfo(formView.getFormId(), TREE_ENTITY);
                treeEntitySetting= SerializationUtils.toJsonString(fieldApInfo);
                isNew=true;
            }
            JSONArray jsonArray= JSON.parseArray(treeEntitySetting);
            // The flowtime and flowusername columns are always marked hidden, whether the settings
            // were stored or newly built.
            for (Object o : jsonArray) {
                JSONObject field = (JSONObject) o;
				if(field.getString("fieldKey").equals("flowtime") || field.getString("fieldKey").equals("flowusername")){
					field.put("hide",true);
				}
			}
			gridConfig.setSetting(jsonArray.toJSONString());
            // Only newly built settings are saved; stored settings are changed in memory only. Any
            // error is logged and binding goes on.
            if (isNew){
                UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                        UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY), jsonArray.toJSONString());
            }
        } catch (Exception ex) {
            log.error("hide field error", ex);
        }
    }

	public List<GridConfigurationRow> getFieldApInfo(String formId, String entryId) {
		// Both ids must be non-null; the runtime form metadata is read and the grid's container id
		// is found by its key.
		Objects.requireNonNull(entryId);
		Objects.requireNonNull(formId);
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
		String entryApId = null;
		for (ControlAp<?> ctlAp : formMeta.getItems()){
			if(ctlAp instanceof EntryAp && Objects.equals(entryId, ctlAp.getKey())){
				entryApId = ctlAp.getId();
				break;
			}
		}
		return buildGridConfiguration(formMeta.getItems(), entryApId);
	}

	private List<GridConfigurationRow> buildGridConfiguration(List<ControlAp<?>> items, String entryApId) {
		// Keeps column, column group, container and operation-column controls that belong to the
		// given parent, are not hidden and are visible at "init"; groups are walked recursively
		// with their own id as parent.
		List<GridConfigurationRow> currentFields = new ArrayList<>(items.size());
		for (ControlAp<?> ctlAp : items) {
			if (!((ctlAp instanceof EntryFieldAp) || (ctlAp instanceof EntryFieldGroupAp) || (ctlAp instanceof EntryFieldContainerAp) || (ctlAp instanceof OperationColumnAp))
					|| !(Objects.equals(entryApId, ctlAp.getParentId())) || ctlAp.isHidden()) {
				continue;
			}
			if (ctlAp.getVisible().contains("init")) {
				int visibleValue = ctlAp.getVisibleValue();
				FormShowParameter formShowParameter = getView().getFormShowParameter();
				int statusVal = (getView() instanceof BillView) ? ((BillShowParameter) formShowParameter).getBillStatus().getValue() : formShowParameter.getStatus().getValue();
				// The form status is tested against bits of the control's visible value: 0 needs
				// bit 1, 1 needs 2, 2 needs 4, 4 needs 16 and 5 needs 32. Any other status is
				// never filtered out.
				if ((statusVal == 0 && (visibleValue & 1) != 1) || (statusVal == 1 && (visibleValue & 2) != 2)
						|| (statusVal == 2 && (visibleValue & 4) != 4) || (statusVal == 4 && (visibleValue & 16) != 16)
						|| (statusVal == 5 && (visibleValue & 32) != 32)) {
					continue;
				}
				LocaleString name = ctlAp.getName();
				String textAlign = ctlAp.getTextAlign();
				String key = ctlAp.getKey();
				int width = 0;
				if (ctlAp.getWidth() != null) {
					for (Map.Entry<String, String> entry : ctlAp.getWidth().entrySet()) {
						if (StringUtils.isNotEmpty(entry.getValue()) && !entry.getValue().contains("%")) {
							// Takes the first width value that is not a percentage. For example
							// "120.5px" becomes "120.5", and the part before the dot gives 120.
							width = Integer.parseInt(entry.getValue().replace("px", "").split("\\.")[0]);
							break;
						}
					}
				}
				GridConfigurationRow bean = new GridConfigurationRow(name, width, textAlign, key);
				if (ctlAp instanceof EntryFieldGroupAp) {
					EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
					bean.setChildren(buildGridConfiguration(fieldGroupAp.getItems(), ctlAp.getId()));
				}
				currentFields.add(bean);
			}
		}
		return currentFields;
	}

	/**
	 * 提醒相关操作
	 */
	private void reminder(String itemKey){
		// Merge reminder returns nothing and is always reported as a success; task reminder
		// returns a message, and a non-empty one is shown and logged as a failure.
		String resultMsg = null;
		String opName;
		DynamicObject currentOrg = this.getSelectRow();
		// 合并提醒
		if (Objects.equals(ITEM_MERGEREMINDER, itemKey)){
			mergeService.mergeReminder(getFixedItem(), currentOrg);
			opName = OpItemEnum.MERGE_REMINDER.getName();
		} else {
			// 任务提醒
			resultMsg = mergeService.taskReminder(this.getFixedItem(), currentOrg);
			opName = OpItemEnum.TASK_REMINDER.getName();
		}
		String status;
		//若提示文案不为空，则显示提醒失败信息
		if (StringUtils.isNotEmpty(resultMsg)){
			this.getView().showTipNotification(resultMsg);
			status = new StringBuilder(ResultStatusEnum.FAIL.getName()).append(":").append(resultMsg).toString();
		} else {
			//否则提示操作成功
			resultMsg = String.format(
					ResManager.loadKDString("%s操作成功。",
							"MergeControlListPlugin_56", "fi-bcm-formplugin"), opName);
			getView().showSuccessNotification(resultMsg);
			status = ResultStatusEnum.SUCCESS.getName();
		}
		// 写流程日志
		String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", currentOrg.getString("number"),
				this.getCtrlNumber("year"), this.getCtrlNumber("period"), opName, status);
		this.writeLog(opName, opDescription);
	}
}
