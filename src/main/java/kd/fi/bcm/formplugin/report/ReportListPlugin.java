package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList,MainPage {
	
	//环出树	
	private static final String TREEVIEW_CYCLETABLES = "treeview_cycletables";
	//环出表页签控件
	private static final String TABPAGEAP_CYCLETABLES = "tabpageap_cycletables";
	//环出树的缓存标识
	private static final String CACHE_TREECYCLETABLES = "cache_treecycletables";
	//当前视图是否为环出视图
	private static final String IS_CYCLETABLES_VIEW_KEY = "is_cycletables_view_key";
	
	// 以下为通用（与环出无关的）使用到的key
	/**
	 * 页签缓存标识
	 */
	private static final String TABINFO_KEY = "tabinfo_key";
	/**
	 * 树缓存标识
	 */
	private static final String CACHE_KEY = "cache_key";
	/**
	 * 树控件标识
	 */
	private static final String TREE_KEY = "tree_key";
	/**
	 * 列表缓存标识
	 */
	private static final String ROWCACHE_KEY = "rowcache_key";
	/**
	 * hasFocus缓存标识
	 */
	private static final String FOCUS_KEY = "focus_key";
	
	public static final String SCREENLIST = "screenlist";
	
	// 与环出无关
	private static final String ENTITYSEARCHAP = "entitysearchap";
	// 与环出无关
	private static final String TEMPLATESEARCHAP = "templatesearchap";
	//环出使用的搜索框
	private static final String CYCLETABLESSEARCH = "cycletablessearch";
	
	// 以下为传统节点视图的树、页签、缓存
	private static final String treeview_entity = "treeview_entity";
	//报表点树控件标识
	private static final String treeview_template = "treeview_template";
	/** 组织树的缓存标识 */
	private static final String cache_treeorg = "cache_treeentity";
	/** 模板树的缓存标识 */
	private static final String cache_treetemplate = "cache_treetemplate";
	/** 整体页签 */
	private static final String tabap = "tabap";
	/** 组织页签 */
	private static final String tabpageap_entity = "tabpageap_entity";
	/** 报表页签 */
	private static final String tabpageap_template = "tabpageap_template";
	
	
	private static final String tabpageap_usertask = "tabpageap_usertask";
	
	/**所有下属组织*/
	private static final String allsubordinate = "alllevel";
	/**直接下属组织*/
	private static final String directLevel = "directlevel";
	
	/**报表列表*/
	private static final String billlistap = "billlistap";

	private static final String selectorgs = "selectorgs";

	private static final String btn_complate = "baritemap_ok";
	/** 未汇总 */
	private static final String btn_cancel = "baritemap_cancel";
	/** 已提交 */
	private static final String btn_commit = "baritemap_submit";
	/** 被打回 */
	private static final String btn_sendback = "baritemap_return";
	
	private static final String btn_viewdes = "baritemap_viewdes";
	
	private static final String btn_refresh = "baritemap_refresh";
	
	private static final String btn_checkup = "baritemap_checkup";
	
	private static final String btn_result = "baritemap_report";
	/** 壹宝云 */
	private static final String btn_ybcarried = "btn_ybcarried";
	private static final String btn_copy = "baritemap_copy";
	/**启动机器人按钮*/
	private static final String btn_start_rpa = "btn_start_rpa";
	/**机器人日志查看按钮*/
	private static final String btn_rpa_log = "btn_rpa_log";
	
	private static final String BTN_DATACOLLECT ="btn_datacollect";

	private static final String BTN_REPORT_CALCULATE = "btn_report_calculate";
	
	private static final String BTN_STAGECOMMIT = "btn_stagecommit";
	
	private static final String BTN_STAGEBACK = "btn_stageback";
	// 以下为维度字段key
	private static final String model = "model";
	
	private static final String scenario = "scenario";
	
	private static final String year = "year";
	
	private static final String period = "period";
	
	private static final String currency = "currency";
	
	private static final String version = "version";
	/**
	 * 整体组织维度字段
	 */
	private static final String entity = "entity";
	
	/**
	 * These are the dimension fields whose pickers are set up as single-member F7s during
	 * initialize.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period, currency, entity);
	// 以下为维度F7的控件key
	private static final String modelf7id = "modelf7id";
	
	private static final String scenariof7id = "scenariof7id";
	
	private static final String yearf7id = "yearf7id";
	
	private static final String periodf7id = "periodf7id";
	
	private static final String currencyf7id = "currencyf7id";
	
	private static final String modelCacheKey = "KEY_MODEL_ID";
	
	private static final String PREFIX_ENT = "Prefix_Ent_";
	
	private static final String PREFIX_TEMPLATE = "Prefix_Template_";
	
	// 页面缓存组织树过滤类型
	private static final String  showorgtype_cache = "showorgtype";

	// 页面缓存模板树过滤类型
	private static final String  showtmptype_cache = "showtmptype";


	// 缓存树的环出结构过滤类型
	private static final String SHOWCTTYPE_CACHE = "showcttype";


	// 页面缓存组织与环出维度的所有状态
	private static final String  SHOW_CTSTATUS = "ctstatus";

	// 页面缓存组织与报表的所有状态
	private static final String  SHOW_TEMPLATESTATUS = "templatestatus";

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String ID = "id";

	private static final String PKS_CAHE = "PKS";

	private String description;

	private String permEntity;

	
	private static final String box_unweave = "box_unweave";
	
	private static final String box_weaving = "box_weaving";
	
	private static final String box_complete = "box_complete";
	
	private static final String box_commit = "box_commit";
	
	private static final String box_back = "box_back";
	
	private static final String prefix_lab = "lab_";
	
	private static final String queryreport = "queryreport";
		
	
	//快速定位的key
	protected static final String ROWLLIST = "llist";
	protected static final String LFOCUS = "lfocus";
	protected static final String ROWRLIST = "rlist";
	protected static final String RFOCUS = "rfocus";
	
	protected static final String ROWCLIST = "clist";
	protected static final String CFOCUS = "cfocus";
	
	private static final String treeview_id_cache = "treeEntity";

	protected static final String TABINFO_ORG = "orgTabInfo";
	protected static final String TABINFO_TEMP = "tempTabInfo";
	protected static final String TABINFO_CYCLETABLES = "ctTabInfo";
	protected static final String CYCLETABLES_SELECTEDNODEID = "ctselectedNodeId";
	protected static final String CACHE_ORG_CT_REPORTLIST = "org_ct_reportList";
	protected static final String CACHE_ORG_CT_TEMPLATE_RESULT = "org_ct_template_result";
	protected static final String CACHE_CT_ORG_RPTSTATUSMAP = "ct_org_rptstatusmap";
	protected static final String CACHE_ORG_CTNUMBER_FAILLIST = "org_ctnumber_faillist";
	protected static final String CACHE_SELECT_ORG = "org_select_list";
	public static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
	private static final String BTN_STATUSREPORT = "btn_statusreport";

	private IDataEntityProperty entitypro;
	private IDataEntityProperty currencypro;
	private IDataEntityProperty templatepro;
	private IDataEntityProperty template_grouppro;
	private static Map<String, ArrayList<Object>> logMessageMap = null;
	private boolean withoutOrgTree = false;
	private boolean isCTRoot = false;
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);
	private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel",
			"baritemap_submit", "baritemap_return", "btn_delete", "baritemap_checkup");
	private static final String ctl_cslscheme = "cslscheme";
	private Map<String, Integer> permMap;
	boolean initTempTree_BeforeOrgTree = false;
	private IDataEntityProperty rptPKDtProp;
	private final MergeControlService mergeService = MergeControlService.getInstance();
	private boolean isOpenMultiPeriodReport = false;
	private static final String ORG_CURR = "org_curr";
	private Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
	
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		//报表查询放开权限
		asMapF7toType(new ArrayList<String>(dimKeys), SingleF7TypeEnum.LEAF,map);

		if("bcm_report_search".equals(this.getView().getEntityId())){
			// Only the report search page lets its period picker go up to the root.
			asMapF7toType(Collections.singletonList(period), SingleF7TypeEnum.ROOT,map);
		}
		//实体
		asMapF7toType(Collections.singletonList(entity), SingleF7TypeEnum.ROOT,map);
		initSingleMemberF7(map);
		
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(false, new String[] { "btn_convert" });
		}

		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			this.getView().setVisible(false, new String[] { "btn_openexcel" });
		}

		if (BlackListUtils.hasFeatureInCm("CMOther")) {
			this.getView().setVisible(false, new String[] { "initperiodlist" });
		}

		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			this.getView().setVisible(false, new String[] { "btn_rpadataimport" });
		}
		
		// In this app mode more toolbar items are hidden; the copy and ybcarried buttons are
		// hidden in both branches.
		if (ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, new String[] { "btn_ybcarried","onekeymerge","baritemap","baritemap_copy","baritemap1","btn_convert"});
		}else{
			this.getView().setVisible(false, new String[] { "baritemap_copy","btn_ybcarried" });
		}

	}
	protected boolean isCsl(){
		return false;
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	
		Tab tab = getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		
		TreeView orgTreeView = getControl(ReportListPlugin.treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		TreeView modelTreeView = getControl(ReportListPlugin.treeview_template);
		modelTreeView.addTreeNodeClickListener(this);
		TreeView ctTreeView = getControl(TREEVIEW_CYCLETABLES);
		// The cycle-tables tree may be missing from the form, so its listener is only added when
		// the control exists.
		if(null != ctTreeView){
			ctTreeView.addTreeNodeClickListener(this);
		}
		
		addClickListeners("searchbefore", "searchnext", "searchbefore1","searchnext1","searchbefore2","searchnext2");
		addSearchEnterListener(ReportListPlugin.ENTITYSEARCHAP);
		// Only one of the template and cycle-tables search boxes gets a listener, depending on the
		// current view.
		addSearchEnterListener(isCycleTablesView() ? CYCLETABLESSEARCH : ReportListPlugin.TEMPLATESEARCHAP);
		
		BasedataEdit basedataEdit = this.getControl(entity);
		if(basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(evt->{
				BasedataEdit source = (BasedataEdit) evt.getSource();
				// Only the entity field's own picker receives the cslschemeisselect flag.
				if(source.getKey().equals(entity)) {
					FormShowParameter showParameter = evt.getFormShowParameter();
					showParameter.setCustomParam("cslschemeisselect", true);
				}
			});
		}
		
		BasedataEdit edit = (BasedataEdit) this.getView().getControl(ctl_cslscheme);
		edit.addBeforeF7SelectListener(evt->{
			ListShowParameter listShowParameter =  (ListShowParameter) evt.getFormShowParameter();
			// The DefaultRateScheme entry is always left out; once a scenario is chosen, the
			// schemes are also limited to those built for that scenario and the current model.
			QFilter qf = new QFilter(NUMBER,"!=", "DefaultRateScheme");
			Object sceneDy = getModel().getValue(scenario);
			if(null != sceneDy){
				qf.and(new QFilter(ID, "in", DimensionServiceHelper.buildCslschemeFilter(getModelId(), ((DynamicObject)sceneDy).getLong("id"))));
			}
			listShowParameter.getListFilterParameter().setFilter(qf);
		});
		
		BasedataEdit screenlist = this.getControl(SCREENLIST);
		screenlist.addBeforeF7SelectListener(this);
		
		BillList billList = getView().getControl(billlistap);
		// Select-all and clear-selection both pass the ids selected after the event to
		// rowClickEvent, the same way a row click does.
		billList.addListRowSelectAllListeners(event->{
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList , ids);
		});
		billList.addClearSelectionListener(event->{
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList , ids);
		});
		
		FilterContainer filtercontainerap = getControl("filtercontainerap");
		filtercontainerap.addBeforeF7SelectListener(f7evt->{
			// Every picker in the filter container is limited to the current model.
			f7evt.addCustomQFilter(new QFilter(model, "=", getModelId()));
			if("bcm_entitymembertree".equals(f7evt.getRefEntityId())){
				// Entity pickers also leave out exchange-rate members and the entity dimension's
				// base member.
				f7evt.addCustomQFilter(new QFilter("isexchangerate", "=", "0"));
				//不能选择实体基本数据
				f7evt.addCustomQFilter(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
			}
		});
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("screenlist")) {
			ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listParameter = parameter.getListFilterParameter();
			parameter.setShowApproved(false);
			long modelId = getModelId();
			long userId = this.getUserId();
			// Users with root permission on the model may pick any non-system screen list.
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
			
			QFilter qf = new QFilter(model, "=", modelId).and("issystem", "=", false);
			if(!isAdmin) {//管理员可以任意选选择，普通人员只能选择有权限的
				// Others get their own lists, lists of scope 1, and lists of scope 2 that are not
				// in their no-permission set; the two scope alternatives each repeat the model
				// condition.
				qf.and(new QFilter("creator", "=", LongUtil.toLong(RequestContext.get().getUserId())))
					.or(new QFilter(model, "=", modelId).and("scope", "=", '1'))
					.or(new QFilter(model, "=", modelId).and("scope", "=", '2')
							.and("id", "not in", DataCollectUtil.getNoPermSceenIds(modelId)));
			}
			List<QFilter> qFilters = listParameter.getQFilters();
			qFilters.add(qf);
		}
	}

	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit){
		super.setSingleF7Filter(bdEdit);
		if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())){
			Set<Long> range = getPeriodMemberByRange();
			QFilter qf = new QFilter("id","in",range.toArray());
			bdEdit.setCustomFilter(qf);
			// When the scenario has no periods, the id filter is also added to the F7's own query
			// filters, with an empty id set.
			if(range.isEmpty()){
				bdEdit.getQFilters().add(qf);
			}
		}
	}
	
	private Set<Long> getPeriodMemberByRange(){
		Set<Long> pk = new HashSet<>(12);
		DynamicObject dynamicObject = (DynamicObject)getModel().getValue(scenario);
		// Periods are read from the chosen scenario, so the period picker cannot be filled before
		// a scenario is set.
		if(dynamicObject == null){
			throw new KDBizException(ResManager.loadKDString("请选择情景!","AbstractMultiReportPlugin_149","fi-bcm-formplugin",new Object[0]));
		}
		Long id = dynamicObject.getLong("id");
		DynamicObjectCollection col = (DynamicObjectCollection) BusinessDataServiceHelper
				.loadSingle("bcm_scenemembertree","id,sceneperiod", new QFBuilder("id","=",id).toArray())
				.get("sceneperiod");
		if(col!=null) {
			// Period entries whose fbasedataid is null are skipped, so the result holds only real
			// member ids and may be empty.
			col.forEach(e -> {
				if(e.getDynamicObject("fbasedataid") != null){
					pk.add(e.getDynamicObject("fbasedataid").getLong("id"));
				}
			});
		}
		return pk;
	}
	
	private void addSearchEnterListener(final String searchKey) {
		Search sl = getControl(searchKey);
		String temp = null;
		boolean isOrg = false;
		// Each search box has its own row cache key, and only the organisation box searches the
		// organisation tree; an unknown key leaves the cache key null.
		switch (searchKey) {
		case ENTITYSEARCHAP:
			temp = ROWLLIST;
			isOrg = true;
			break;
		case TEMPLATESEARCHAP:
			temp = ROWRLIST;
			break;
		case CYCLETABLESSEARCH:
			temp = ROWCLIST;
			break;
		default:
			break;
		}
		final String finalTemp = temp;
		final boolean finalIsOrg = isOrg;
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				getPageCache().put("searchValue", event.getText());
				// Blank input clears this box's cached hits and stops, so the previous/next
				// buttons then report no data.
				if (event.getText() == null || "".equals(event.getText())) {
					getPageCache().put(finalTemp, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				// Text is lower-cased with a fixed locale and trimmed before matching, so the
				// match does not depend on the user's language setting.
				searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
			}
		});

	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Only the six previous/next buttons of the three search boxes are handled here; any other
		// clicked control returns at once.
		if (!"searchbefore".equals(key) && !"searchnext".equals(key)
				&& !"searchbefore1".equals(key) && !"searchnext1".equals(key) 
				&& !"searchbefore2".equals(key) && !"searchnext2".equals(key)) {
			return;
		}
		
		int rowCount = 0;
		
		//查找
		String currentTab = null;
		// The button suffix picks the tab: no suffix is the organisation tree, "1" the template
		// tree, and everything else the cycle-tables tree.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			currentTab = tabpageap_entity;
		} else if ("searchbefore1".equals(key) || "searchnext1".equals(key)){
			currentTab = tabpageap_template;
		}else{
			currentTab = TABPAGEAP_CYCLETABLES;
		}
		
		// If no tab info is cached for that tab, there are no search results to step through.
		Map<String, String> tabMap = getTabMap(currentTab);
		if (tabMap == null || tabMap.isEmpty()) {
			return;
		}
		
		TreeView treeView = this.getControl(tabMap.get(TREE_KEY));
		TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), tabMap.get(CACHE_KEY));
		// The row cache holds the JSON list of matching node ids, and the focus cache holds the
		// index of the hit now shown; with no stored index, the first hit counts as current.
		String rowcache = getPageCache().get(tabMap.get(ROWCACHE_KEY));
		String count = getPageCache().get(tabMap.get(FOCUS_KEY));
		if (count != null) {
			rowCount = Integer.parseInt(count);
		}
		if (rowcache == null) {
			getView().showTipNotification(MessageConstant.getNO_DATA());
			return;
		}
		// Search text must have been entered first, because the enter listener stores it and
		// empties the row cache on blank input.
		if (null == getPageCache().get("searchValue") || "".equals(getPageCache().get("searchValue"))) {
			getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
		
		if ("searchbefore".equals(key) || "searchbefore1".equals(key) || "searchbefore2".equals(key)) {
			// At index 0 there is no previous hit, so the index is not moved and the cached focus
			// is left alone.
			if (0 == rowCount) {
				getView().showTipNotification(
						ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			rowCount = rowCount - 1;
		} else if ("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)) {
			// The index is only moved when it stays inside the list; with three hits and index 2,
			// "next" stops here.
			if ((rowList.size() - 1) == rowCount) {
				getView().showTipNotification(
						ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			rowCount = rowCount + 1;
		}
		if (ObjectUtils.isEmpty(rowList.get(rowCount))) {
			return;
		}
		String focusnode = String.valueOf(rowList.get(rowCount));
		// The new index is cached only after the bounds checks pass, so a refused step leaves the
		// old focus in place.
		getPageCache().put(tabMap.get(FOCUS_KEY), String.valueOf(rowCount));
		ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
		// A root node has no parent, so parentId is null for it and the expand loop below does
		// nothing.
		String parentId = parent == null ? null : parent.getId();

		treeView.focusNode(new TreeNode(parentId, focusnode, ""));
		treeView.treeNodeClick(parentId, focusnode);
		// 逐级展开选中节点的所有上级
		while (parentId != null) {
			String temp = parentId;
			treeView.expand(temp);
			if (treeModel.searchByNodeId(temp).getParent() != null) {
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}else {
				return;
			}
		}
	}

}
