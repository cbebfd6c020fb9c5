/*
 * Drives the list page for adjustment and elimination records: a bill list filtered by the chosen
 * model, scenario, year, period and consolidation scheme, plus the node picked in an organisation
 * tree and in an entry-catalog tree. Page state lives in the page cache: both trees' selections
 * and serialized nodes, a JSON map of dimension ids, permission id lists ("noPerm", "readOnly")
 * and the detail display flag that switches between header and entry-level columns. initialize
 * wires the list listeners, afterCreateNewData fills the dimension fields and builds the entity
 * tree, then the catalog tree, then refreshes the list. On each list load setFilter adds the
 * permission and process filters. Toolbar items check the selection, start background operations
 * or open child forms, and the closed callbacks then reopen entries or refresh the list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBalanceCheckReportOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCreateLinkageOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.factory.AdjustSchemeContext;
import kd.fi.bcm.formplugin.adjust.model.ItreeListPage;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the listener for filter F7 selection, tree node clicks and tab switches, so
 * those events arrive at the overriding methods below.
 */
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin 
	implements IDataPermControl, SetFilterListener,TreeNodeClickListener, BeforeFilterF7SelectListener, ItreeListPage, TabSelectListener {

	/**
	 * Used to record hyperlink-open failures at info level and export failures at error level.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustdListPlugin.class);
	
	/**
	 * The four dimension fields that must all hold a value; collectDimensionF7Map returns an empty
	 * map when any one is missing, and export throws when any "<key>_id" is null.
	 */
	protected static final List<String> f7KEYS = Arrays.asList(new String[]{"model", "scenario", "year", "period"});
	/**
	 * Fields set up as leaf-only single-member F7s in initialize and restored from the user's last
	 * selection in initF7Value and on model change.
	 */
	protected static final List<String> dimKeys = Arrays.asList(new String[]{"scenario", "year", "period","currency"});
	private static final String model = "model";
	protected static final String ROWLLIST ="llist";
	protected static final String LFOCUS ="lfocus";
	/**
	 * Page-cache key read by beforeCreateListColumns, beforePackageData, the data provider's
	 * setListFields and export; any other value, or none, counts as summary mode.
	 */
	protected static final String DISPLAY_FLAG = "display_flag"; // detail / detail_link: 明细数据
	
	/**
	 * Close-callback id of the select dialog for the charge action; closedCallBack sends it, like
	 * action_continue, to handleActionECs.
	 */
	private static final String action_elim = "action_elim";
	private static final String action_continue = "action_continue";
	/**
	 * Page-cache key for a JSON map of dimension key to member id; written in afterCreateNewData
	 * and updated when period, year or scenario change.
	 */
	private static final String f7CACHEKEY = "f7Cache";
	/**
	 * Looked up by record number when the currencytext column is formatted in packageData.
	 */
	private Map<String, String> adjNumtocys = Maps.newHashMap();
	/**
	 * Toolbar keys for the three journal-type conversions, all routed to batchChangeJournalType.
	 */
	private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
	private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
	private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
	/**
	 * Tree signs passed to getTreeViewKey, getTreeCacheKey, getSelectId and setSelectId to pick
	 * the organisation tree or the catalog tree.
	 */
	private static final String entityTreeSign = "entity";
	private static final String caltlogTreeSign = "caltlog";
	/**
	 * Primary key string to [number, name] of the selected rows, captured before an operation so
	 * handleOperationLog can write one log line per record; it is reset to null after logging.
	 */
	private Map<String, ArrayList<String>> logMessageMap = null;
	/**
	 * Built lazily by getCtx from the current field values; propertyChanged sets it back to null
	 * so the next read rebuilds it.
	 */
	private AdjustOperationContext ctx;
	
	/**
	 * Saves the list's current page size under the bill form id so loadPageRowFromDB can restore
	 * it next time, then drops the page-row cache for this page id.
	 */
	@Override 
    public void beforeClosed(BeforeClosedEvent e) {
        BillList billList = getView().getControl("billlistap");

        // save page size
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

	/**
	 * The list form id is set before the list listeners are attached, so the data provider,
	 * column, package-data and filter hooks all apply to bcm_rptadjust records.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getView().getControl("billlistap");
		billList.setBillFormId("bcm_rptadjust");
		
		billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
		billList.addCreateListColumnsListener(this::beforeCreateListColumns);
		billList.addBeforePackageDataListener(this::beforePackageData);
		billList.addSetFilterListener(this::setFilter);
		billList.addPackageDataListener(this::packageData);
		
		// The filter panel gets the same bill form id and its own title, and sends its F7
		// selections to beforeF7Select(BeforeFilterF7SelectEvent).
		FilterContainer fc = (FilterContainer)getControl("filtercontainerap");
		fc.getContext();
		fc.setBillFormId("bcm_rptadjust");
		fc.setTitle(new LocaleString(ResManager.loadKDString("调整抵销分录序时簿","RptAdjustdListPlugin_0",
				"fi-bcm-formplugin",new Object[0])));
		fc.addBeforeF7SelectListener(this);
		// Scenario, year, period and currency each get a leaf-only single-member F7.
		Map<String,SingleF7TypeEnum> map = new HashMap<>(16);
	    asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}
	
	/**
	 * Adds the listeners for the filter search, hyperlink clicks, the cslscheme F7, both tree
	 * views, the tab control and both tree search boxes.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = (FilterContainer)getControl("filtercontainerap");
        fc.addSearchClickListener(this::doRefreshBillList);
        BillList billlist = getView().getControl("billlistap");
        billlist.addHyperClickListener(this::hyperLinkClick);
        BasedataEdit cslschemeEdit = (BasedataEdit) this.getControl("cslscheme");
        cslschemeEdit.addBeforeF7SelectListener(this);
        ((TreeView) getControl(getTreeViewKey(entityTreeSign))).addTreeNodeClickListener( this);
        ((TreeView) getControl(getTreeViewKey(caltlogTreeSign))).addTreeNodeClickListener( this);
        ((Tab) getControl("tabap")).addTabSelectListener(this);
        ((Search) this.getControl("entitysearchap_entity")).addEnterListener(searchEvent -> {
        	// Empty search text clears the shared "resultlist" cache so previous/next navigation
        	// starts fresh; otherwise the lower-cased, trimmed text is matched against the tree
        	// whose JSON is cached under that tree's key.
        	if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
        		getPageCache().put("resultlist", null);
        		getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
        	} else {
        		SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), false, this.getView(), 
        				this.getPageCache(), (TreeView) getControl(getTreeViewKey(entityTreeSign)),getTreeCacheKey(entityTreeSign));
        	}  	
		});

	       ((Search) this.getControl("entitysearchap_caltlog")).addEnterListener(searchEvent -> {
	        	// Same search handling as the organisation tree, aimed at the catalog tree and its
	        	// own cache key; both boxes share the "resultlist" cache entry.
	        	if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
	        		getPageCache().put("resultlist", null);
	        		getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
	        	} else {
	        		SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), false, this.getView(), 
	        				this.getPageCache(), (TreeView) getControl(getTreeViewKey(caltlogTreeSign)),getTreeCacheKey(caltlogTreeSign));
	        	}  	
			});
		// These previous/next buttons step through search hits and are handled in click.
		addClickListeners("searchbefore","searchnext","searchbefore_caltlog","searchnext_caltlog");
    }

    /**
     * Each button pair walks the search results of its own tree, passing both button keys so
     * SearchUtil can work on the matching pair.
     */
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
            case "searchnext":
                SearchUtil.getLeftOrRight(getPageCache(), getView(), key,
                		(TreeView) getControl(getTreeViewKey(entityTreeSign)), new String[]{"searchbefore", "searchnext"},
                		getTreeCacheKey(entityTreeSign));
                break;
            case "searchbefore_caltlog":
            case "searchnext_caltlog":
	                SearchUtil.getLeftOrRight(getPageCache(), getView(), key,
	                		(TreeView) getControl(getTreeViewKey(caltlogTreeSign)), new String[]{"searchbefore_caltlog", "searchnext_caltlog"},
	                		getTreeCacheKey(caltlogTreeSign));
	                break;
            default:
                break;
        }
    }
	
	/**
	 * Dimensions come from the caller's custom parameters when opened from a merge, intr or inv
	 * view; otherwise from the user's saved selections.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		checkGradeOrgScheme();
        if (isMergeOpenView() ||isIntrOpenView() ||isInvOpenView()) {
            setPageDimForMergeOpenView();
        } else {
            initF7Value();
        }
        // With no model chosen the page stops here, leaving both trees unbuilt and the list
        // unrefreshed.
        if (getModelId() == 0) {
            return;
        }


        // Snapshot of the dimension ids the user last picked, kept in the page cache;
        // propertyChanged edits this map when scenario, year or period change.
        Map<String, Object> f7KeyMap = new HashMap<>(16);
        for(String key :f7KEYS) {
            String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
            if(!StringUtils.isEmpty(f7id)) {
                f7KeyMap.put(key, f7id);
            }
        }
        this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));

        // Caches catalog permission classes for this model before the catalog tree is built and
        // filtered.
        PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
		// Copy-from and share-from pages overwrite the dimension fields here, after initF7Value,
		// so the trees below are built with their values.
		initCopyFromPage();
		// The entity tree is built first; its branch refreshes the catalog tab's label from the
		// org selection, and the catalog branch then refreshes the entity tab's label from the
		// catalog selection.
		buildLeftTree(entityTreeSign,false);
		buildLeftTree(caltlogTreeSign,false);
        setVisilble();
        refreshBillList();
        loadPageRowFromDB();
    }


	/**
	 * isClearCache drops the saved selection path, so findCacheNode falls back to the user's last
	 * org or the root instead of restoring the old node.
	 */
	private void buildLeftTree(String treeSign,boolean isClearCache) {
		if(isClearCache) {//树形切换
			clearSelectPath(treeSign);
		}
		TreeView treeView = (TreeView) getControl(getTreeViewKey(treeSign));
		// The tree control and its cached JSON are always cleared first, so a tree left unbuilt
		// stays empty with no stale cache.
		treeView.deleteAllNodes();
		getPageCache().remove(getTreeCacheKey(treeSign));

		if(entityTreeSign.equals(treeSign)) {
			getPageCache().remove("key_treemodel");
			// The org tree is built only when scenario, year and period all resolve to non-zero
			// ids in the current context.
			if (getCtx().getScenarioId() != 0 && getCtx().getFyId() != 0
					&& getCtx().getPeriodId() != 0) {
				AbstractTreeNode<Object> root = (AbstractTreeNode) initOrgTree(getModelId(),
						(String)getModel().getValue("showorgtype"), false, false);
				if (null == root) {
					getView().showTipNotification(ResManager.loadKDString("没有任何成员可加载。",
							"RptAdjustdListPlugin_126",
							"fi-bcm-formplugin", new Object[0]));
				} else {
					// A root without children returns before a node is focused or the tree cached,
					// so no selection is stored.
					if (root.getChildren() == null) {
						return;
					}
					TreeBuilder.setOpen(root);
					root.SetIsOpened(true);
					TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
					TreeNode treeNode = treemodel.buildEntryTree(treeView);
					
					// findCacheNode returns a detached node carrying only ids, so the real node is
					// fetched from the built tree by id before it is focused.
					TreeNode selectnode = treeNode.getTreeNode( findCacheNode(treeNode, treeSign).getId(), 100);
					treeView.focusNode(selectnode);
					setSelectId(treeSign,selectnode.getId());
					expandAllSelected(selectnode,treeSign);

					// Both the JSON tree and the tree model are cached: the JSON is read by search
					// and navigation, the model by getResolvedSelectOrgRange and batchGenAutoElim.
					getPageCache().put(getTreeCacheKey(treeSign), SerializationUtils.toJsonString(treeNode));
					treemodel.cache2page(getPageCache());
				}
			}
			// Updates the label on the catalog tab that shows the currently selected organisation.
			refreshTabInfo("tabpageap_caltlog");
		}else if (caltlogTreeSign.equals(treeSign)){
			// The catalog tree is filled under an empty root by TemplatePermCrossUtil, which works
			// from the permission data cached in the page.
			TreeNode treeNode = new TreeNode();
			TemplatePermCrossUtil.buildAdjustCalogTree(getPageCache(), getModelId(), treeNode);
			treeView.addNode(treeNode);
			TreeNode selectnode = findCacheNode(treeNode,treeSign);
			treeView.focusNode(selectnode);
			setSelectId(treeSign,selectnode.getId());
			expandAllSelected(treeNode,treeSign);

			getPageCache().put(getTreeCacheKey(caltlogTreeSign), SerializationUtils.toJsonString(treeNode));
			// Updates the label on the entity tab that shows the currently selected catalog.
			refreshTabInfo("tabpageap_entity");
		}
	}

	/**
	 * 查找节点
	 */
	private TreeNode findCacheNode(TreeNode treeNode,String treeSign) {
		// The node to select is the last id in the saved path; with no saved path the entity tree
		// uses the user's last org, and the catalog tree uses its root.
		String selectnode = null;
		List<String> selectOrgPathList = getSelectPathList(treeSign);
		if(CollectionUtil.isEmpty(selectOrgPathList)) {
			if(entityTreeSign.equals(treeSign)) {
				selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectnode));
				// Falls back to the root's first child, or the root itself when it has no
				// children, when the saved org is missing, is the "Entity" member or is not in
				// this tree.
				if (orgNode == IDNumberTreeNode.NotFoundTreeNode || ("Entity").equals(orgNode.getNumber())
						|| treeNode.getTreeNode(selectnode, 999) == null) {
					selectnode = CollectionUtil.isEmpty(treeNode.getChildren()) ? treeNode.getId()
							: treeNode.getChildren().get(0).getId();
				}
			}else {
				selectnode = treeNode.getId();
			}
		}else {
			selectnode = selectOrgPathList.get(selectOrgPathList.size()-1);
		}

		// The search depth 999 covers the whole tree; an id not found selects the root, so the
		// caller always gets a node.
		TreeNode childTreeNode = treeNode.getTreeNode(selectnode, 999);
		if (childTreeNode == null) {
			childTreeNode = treeNode;
		}
		// Returns a fresh node holding only the parent id and id with empty text, not the node
		// from the tree.
		return  new TreeNode(childTreeNode.getParentid(),childTreeNode.getId(), "");

	}

	/**
	 * With no saved path nothing is expanded; otherwise the given node and every node on the child
	 * path of each saved id are expanded, so a restored selection is visible.
	 */
	private void expandAllSelected(TreeNode treeNode,String treeSign) {
		List<String> selects = getSelectPathList(treeSign);
		if (CollectionUtil.isEmpty(selects)) {
			return;
		}
		TreeView treeView = (TreeView) getControl(getTreeViewKey(treeSign));
		treeView.expand(treeNode.getId());
		for (String nodeid : selects) {
			treeNode.getChildPath(nodeid).forEach(treeView::expand);
		}
	}

	/**
	 * Stores the active tab before refreshing, since refreshTabInfo is handed the stored key and
	 * not the event's.
	 */
	@Override
	public void tabSelected(TabSelectEvent event){
		setActiveTreeTab(event.getTabKey());
		refreshTabInfo(getActiveTreeTabKey());
	}

	/**
	 * The entity tab shows the catalog selection in caltlogtip, and the catalog tab shows the
	 * organisation selection in orgtip; either label may be absent, and then nothing is set.
	 */
	private void refreshTabInfo(String currentTab){
		if("tabpageap_entity".equals(currentTab)) {
			Label caltlogtip = getControl("caltlogtip");
			if(caltlogtip != null) {
				Long caltlogId = LongUtil.toLong(getSelectId(caltlogTreeSign));
				DynamicObject caltlogDy = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name",new QFBuilder("id", "=", caltlogId).toArray());
				String name = null;
				// No catalog record gives the "none" text, the root record (number "root") gives
				// the generic catalog title, and any other record gives its own name.
				if (caltlogDy == null){
					name = ResManager.loadKDString("无","RptAdjustdListPlugin_128",
							"fi-bcm-formplugin",new Object[0]);
				}else if ("root".equals(caltlogDy.getString("number"))){
					name = ResManager.loadKDString("分录分类","RptAdjustdListPlugin_127",
							"fi-bcm-formplugin",new Object[0]);
				}else {
					name = caltlogDy.getString("name");
				}
				caltlogtip.setText(String.format(ResManager.loadKDString("分类 : %s","RptAdjustdListPlugin_130",
						"fi-bcm-formplugin",new Object[0]),name));
			}

		}else if("tabpageap_caltlog".equals(currentTab)) {
			Label orgtip = getControl("orgtip");
			if(orgtip != null) {
				// The org name is read through MemberReader by the selected entity id; there is no
				// not-found branch here as there is for the catalog.
				orgtip.setText(String.format(ResManager.loadKDString("组织 : %s","RptAdjustdListPlugin_129",
						"fi-bcm-formplugin",new Object[0]),
						MemberReader.findEntityMemberById(getModelId(),LongUtil.toLong(getSelectId(entityTreeSign))).getName()));
			}
		}
	}
	
	/**
	 * With the CMTraJur feature on, the multiplecurrency column is hidden in both display modes.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);
		if(BlackListUtils.hasFeatureInCm("CMTraJur")) {
			for (IListColumn listColumn : e.getListColumns()) 
	        {
				if("multiplecurrency".equals(listColumn.getListFieldKey()))
				{
						listColumn.setVisible(0);
				}
	        }
		}
		// Summary mode: entry-level fields, approval and cancellation audit columns and dim1–dim6
		// get visibility 0, and scenario.number gets 63.
		if(!"detail".equals(getPageCache().get(DISPLAY_FLAG))&&!"detail_link".equals(getPageCache().get(DISPLAY_FLAG))) {
			for (IListColumn listColumn : e.getListColumns()) 
	        {
	            if("id".equals(listColumn.getListFieldKey()) || "cancelsubmitter.name".equals(listColumn.getListFieldKey())
						|| "cancelsubmittime".equals(listColumn.getListFieldKey()) || "ratifier.name".equals(listColumn.getListFieldKey())
						|| "ratifytime".equals(listColumn.getListFieldKey()) || "cancelratifier.name".equals(listColumn.getListFieldKey())
	            		|| "cancelratifytime".equals(listColumn.getListFieldKey()) || "dseq".equals(listColumn.getListFieldKey())
	            		|| "sumary".equals(listColumn.getListFieldKey()) || "org".equals(listColumn.getListFieldKey())
	            		|| "account".equals(listColumn.getListFieldKey()) 
	            		|| "changetype".equals(listColumn.getListFieldKey()) || "mycompany".equals(listColumn.getListFieldKey())
	            		|| "icorg".equals(listColumn.getListFieldKey()) || "multigaap".equals(listColumn.getListFieldKey())
						|| "process".equals(listColumn.getListFieldKey()) || "entrysource".equals(listColumn.getListFieldKey())
	            		|| "allshareorg".equals(listColumn.getListFieldKey()) || "currencytext".equals(listColumn.getListFieldKey())
	            		|| "dim1".equals(listColumn.getListFieldKey())  || "dim2".equals(listColumn.getListFieldKey())
	            		|| "dim3".equals(listColumn.getListFieldKey())  || "dim4".equals(listColumn.getListFieldKey()) 
	            		|| "dim5".equals(listColumn.getListFieldKey())  || "dim6".equals(listColumn.getListFieldKey()) 
	            		|| "debit".equals(listColumn.getListFieldKey()) || "audittrail.name".equals(listColumn.getListFieldKey())
	            		|| "credit".equals(listColumn.getListFieldKey())) {
	            	// Debit and credit columns are set not to show zero values before they are
	            	// given visibility 0.
	            	if ("debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
	            		((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
	    				((DecimalListColumn) listColumn).setZeroShow(false);
	            	}
	               listColumn.setVisible(0);
	            }
	            
	            if("scenario.number".equals(listColumn.getListFieldKey())) {
	            	listColumn.setVisible(63);
	            }
	        }
		}else {
			
			// Detail mode: cancellation and ratification audit columns get 0, and entry fields
			// such as dseq, org, account and debit/credit get 63.
			for (IListColumn listColumn : e.getListColumns()) 
	        {
				if("cancelsubmitter.name".equals(listColumn.getListFieldKey()) || "cancelsubmittime".equals(listColumn.getListFieldKey())
						|| "ratifier.name".equals(listColumn.getListFieldKey()) || "ratifytime".equals(listColumn.getListFieldKey())
						|| "cancelratifier.name".equals(listColumn.getListFieldKey()) || "cancelratifytime".equals(listColumn.getListFieldKey())) {
					listColumn.setVisible(0);
				}
	            if("id".equals(listColumn.getListFieldKey()) ||
	            		"dseq".equals(listColumn.getListFieldKey())|| "sumary".equals(listColumn.getListFieldKey()) || "org".equals(listColumn.getListFieldKey()) ||
	            		"account".equals(listColumn.getListFieldKey()) || "changetype".equals(listColumn.getListFieldKey()) || "mycompany".equals(listColumn.getListFieldKey()) ||
	            		"icorg".equals(listColumn.getListFieldKey()) || "multigaap".equals(listColumn.getListFieldKey())|| "modifier.name".equals(listColumn.getListFieldKey()) 
	            		|| 	"dim1".equals(listColumn.getListFieldKey()) ||"dim2".equals(listColumn.getListFieldKey()) ||"dim3".equals(listColumn.getListFieldKey()) ||
	            		"dim4".equals(listColumn.getListFieldKey()) ||"dim5".equals(listColumn.getListFieldKey()) ||"dim6".equals(listColumn.getListFieldKey())  
	            		|| "debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
	            	listColumn.setVisible(63);
	            }
				// These columns get visibility 0 in detail mode even though some get 63 in the
				// summary branch.
				if("process".equals(listColumn.getListFieldKey())
						|| "currencytext".equals(listColumn.getListFieldKey())
						|| "entrysource".equals(listColumn.getListFieldKey())
						|| "extendfrom".equals(listColumn.getListFieldKey())){
					listColumn.setVisible(0);
				}
				// mycompany and multigaap columns get 0 when the model lacks those dimensions.
				if ("mycompany".equals(listColumn.getListFieldKey()) && !DimensionServiceHelper.existsMyCompanyDim(getModelId())) {
	            	listColumn.setVisible(0);
	            }
				if ("multigaap".equals(listColumn.getListFieldKey()) && !DimensionServiceHelper.existsMGMultiGAAPDim(getModelId())) {
					listColumn.setVisible(0);
				}
				// The model id comes from the KEY_MODEL_ID custom parameter, not from the model
				// field.
				Object modelid = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
	            // This check runs last, so it settles each dim column: the model's user-defined
	            // dimensions get 63 and any other key starting with "dim" gets 0.
	            if(DimensionServiceHelper.getExitUserDefinedDim(modelid).contains(listColumn.getListFieldKey())) {
	            	listColumn.setVisible(63);
	            } else if(listColumn.getListFieldKey() != null && listColumn.getListFieldKey().startsWith("dim")) {
	            	listColumn.setVisible(0);
	            }
	        }
		}
		
	}

	/**
	 * Entry-level (adjustdata.*) fields collected by the data provider; beforePackageData adds
	 * their properties to page data in detail mode, and setListFields removes them from the query
	 * in summary mode.
	 */
	private List<ListField> newListFields = new ArrayList<>(10);
	/**
	 * Close-callback id of the share-setting dialog; closedCallBack opens the share operation log
	 * when it returns data.
	 */
	private static final String btn_sharesetting = "btn_sharesetting";
	/**
	 * Used as both the toolbar key and the callback id of the share-search dialog, whose returned
	 * id is opened by openShareAdjustPage.
	 */
	private static final String btn_shareentrysearch = "btn_shareentrysearch";
	/**
	 * Callback id of the delete confirmation; confirmCallBack deletes only when it sees this id
	 * with a Yes result.
	 */
	private static final String action_delete = "action_delete";

	/**
	 * Only column descriptors are formatted; other event sources pass through unchanged.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			switch (key) {
			case "templatecatalog.name":
				// The root catalog shows the localized catalog title instead of its stored name; a
				// row without data is left as is.
				if (e.getRowData() != null && "root".equals(e.getRowData().getString("templatecatalog.number"))) {
					e.setFormatValue(
							ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case "currencytext":
				// Yields null, and so an empty cell, for any record number with no entry in
				// adjNumtocys.
				e.setFormatValue(adjNumtocys.get(e.getRowData().getString("number")));
				break;
			case "debit":
			case "credit":
				DynUtils.formatNumber(e);
				break;
			default:
				break;
			}

		}
	}
	
	/**
	 * In either detail mode, adds each collected entry field's property to the page data's type so
	 * the rows can carry entry values; in summary mode nothing is added.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		String displayFlag = getPageCache().get(DISPLAY_FLAG);
        if("detail".equals(displayFlag)||"detail_link".equals(displayFlag)) {
            DynamicObjectCollection pageData = e.getPageData();
            DynamicObjectType dt = pageData.getDynamicObjectType();
            for (ListField listField : newListFields) {
				if (("adjustdata.id".equals(listField.getFieldName())
						|| "adjustdata.dseq".equals(listField.getFieldName())
						|| "adjustdata.sumary".equals(listField.getFieldName())
						|| "adjustdata.org".equals(listField.getFieldName())
						|| "adjustdata.account".equals(listField.getFieldName())
						|| "adjustdata.entryaudittrail".equals(listField.getFieldName())
						|| "adjustdata.entrydatasort".equals(listField.getFieldName())
						|| "adjustdata.entrycurrency".equals(listField.getFieldName())
						|| "adjustdata.changetype".equals(listField.getFieldName())
						|| "adjustdata.mycompany".equals(listField.getFieldName())
						|| "adjustdata.icorg".equals(listField.getFieldName())
						|| "adjustdata.multigaap".equals(listField.getFieldName())
						|| "adjustdata.dim1".equals(listField.getFieldName())
						|| "adjustdata.dim2".equals(listField.getFieldName())
						|| "adjustdata.dim3".equals(listField.getFieldName())
						|| "adjustdata.dim4".equals(listField.getFieldName())
						|| "adjustdata.dim5".equals(listField.getFieldName())
						|| "adjustdata.dim6".equals(listField.getFieldName())
						|| "adjustdata.debit".equals(listField.getFieldName())
						|| "adjustdata.credit".equals(listField.getFieldName())
						|| "adjustdata.merge".equals(listField.getFieldName()))){
	            	dt.addProperty((DynamicProperty) listField.getFieldProp());
				}
			}
        }

	}
	
	/**
	 * Linear search by field name over the collected entry fields; false when nothing has been
	 * collected yet.
	 */
	protected boolean isContainField(String key) {
		for (ListField listField : newListFields) 
        {
            if (key.equals(listField.getFieldName())) { 
                return true;
            }
        }
		return false;
	}
	
	/**
	 * Swaps in a data provider whose setListFields gives each adjustdata.* field its own named
	 * property and collects it into newListFields before the list query is built.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProviderExt4Adjust() {
			@Override
			public void setListFields(List<ListField> listFields) {
				for (ListField listField : listFields) 
		        {
					// Each branch builds a property named exactly like the field, which is the
					// name beforePackageData matches when it adds properties.
					if ("adjustdata.id".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.id");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dseq".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dseq");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.sumary".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.sumary");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.org".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.org");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.account".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.account");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.entryaudittrail".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.entryaudittrail");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.entrydatasort".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.entrydatasort");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.entrycurrency".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.entrycurrency");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.changetype".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.changetype");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.mycompany".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.mycompany");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.icorg".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.icorg");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.multigaap".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.multigaap");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim1".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim1");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim2".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim2");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim3".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim3");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim4".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim4");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim5".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim5");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.dim6".equals(listField.getFieldName())) {
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.dim6");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.debit".equals(listField.getFieldName())){
						// Debit and credit get a decimal property set not to show zeros, unlike
						// the plain dynamic properties of the other entry fields.
						DecimalProp dp = new DecimalProp();
						dp.setZeroShow(false);
						dp.setName("adjustdata.debit");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.credit".equals(listField.getFieldName())){
						DecimalProp dp = new DecimalProp();
						dp.setZeroShow(false);
						dp.setName("adjustdata.credit");
						listField.setFieldProp(dp);
						newListFields.add(listField);
					}else if ("adjustdata.merge".equals(listField.getFieldName())){
						DynamicProperty dp = new DynamicProperty();
						dp.setName("adjustdata.merge");
						listField.setFieldProp(dp);
						newListFields.add(listField);
                    }else if ("bussnesstype".equals(listField.getFieldName())) {
						try {
							ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
							List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(RptAdjustdListPlugin.this.getModelId(), false);
							List<ValueMapItem> comboItems = new ArrayList<>(bussinessType.size());
							for (Pair<LocaleString, String> pair : bussinessType) {
								comboItems.add(new ValueMapItem(null, pair.p2, pair.p1));
							}
							comboProp.setComboItems(comboItems);
							listField.setSrcFieldProp(comboProp);
						} catch (Exception e) {
							throw new KDBizException(ThrowableHelper.toString(e));
						}
					}
		        }
				// In summary mode the collected entry fields are removed before the list is built,
				// so only header columns are queried.
				if(!"detail".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))&&!"detail_link".equals(RptAdjustdListPlugin.this.getPageCache().get(DISPLAY_FLAG))) {
					listFields.removeAll(newListFields);
				}
				super.setListFields(listFields);
			}
			
		});
	}
	
	/**
	 * Resolves the selected org and the orgscope range (empty or unknown codes fall back to
	 * VALUE_10) into concrete entity ids, then keeps only ids present in the loaded tree that are
	 * not NOPERM for the entity dimension.
	 */
	@SDKMark
	protected Set<Long> getResolvedSelectOrgRange() {
		SchemeContext schemeContext = new SchemeContext(this.getModelId());
		DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()),
                schemeContext.getDimensionByNumber("Entity"));
		String orgscope = (String) getValue("orgscope");
		RangeEnum range = StringUtil.isEmptyString(orgscope) ? RangeEnum.VALUE_10
                : RangeEnum.getRangeByVal(Integer.parseInt(orgscope));
		ds.addDimeMemRange(LongUtil.toLong(getSelectId(entityTreeSign)), range==null?RangeEnum.VALUE_10.getValue():range.getValue());
		Set<Long> resolveScopeIds = ds.getResolveScopeIds();
		// An empty resolution is returned as is; the permission filter runs only on a non-empty
		// set.
		if(CollectionUtil.isEmpty(resolveScopeIds)) {
			return resolveScopeIds;
		}
		Set<String> dictNodeSet = TreeModel.getDictNodeSet(getPageCache());
		// The tree dictionary from the page cache limits the result: if scope resolves
		// {100,101,102} and the tree holds 100 and 101, then 102 is dropped. An empty dictionary
		// skips this filter.
		if(!CollectionUtil.isEmpty(dictNodeSet)) {
			resolveScopeIds.removeIf(orgId -> !dictNodeSet.contains(Long.toString(orgId))
            		|| (PermEnum.NOPERM.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), orgId, "Entity")));
		}
		return resolveScopeIds;
	}

	/**
	 * Built once and reused until propertyChanged clears it; unset fields turn into id 0 through
	 * getObjId.
	 */
	@SDKMark
	protected AdjustOperationContext getCtx() {
		if(ctx == null) {
			long modelId = getObjId(getModel().getValue(model));
			long cslschemeId = getObjId(getModel().getValue("cslscheme"));
			long scenarioId = getObjId(getModel().getValue("scenario"));
			long yearId = getObjId(getModel().getValue("year"));
			long periodId = getObjId(getModel().getValue("period"));
			ctx = new AdjustOperationContext(modelId, scenarioId, yearId, periodId);
			ctx.setCslId(cslschemeId);
		}
		return ctx;
	}

    /**
     * The permission check runs before anything else; a record deleted since the list loaded gives
     * an error notice and nothing opens.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent){
        String entityId = this.getView().getEntityId();
        String permItemId="47150e89000000ac";
        this.doCheckPermission(entityId,permItemId);
        String fieldName = hyperLinkClickEvent.getFieldName();
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        //获取rowid
        Object pkId = list.getFocusRowPkId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust",
                "number,name,status", new QFilter("id", "=", pkId).toArray());
        if(null==dynamicObject){
            this.getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。",
                    "RptAdjustdListPlugin_121",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //获取列表数据
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String opName = OpItemEnum.LOOKUP.getName();
        String objNumber = number + " " + name;
        try {
            // Only a number-column click opens the record, but the success log line is written for
            // any hyperlink column that reaches this point.
            if("number".equals(fieldName)){
                openAdjustPage(pkId);
            }
            writeSuccessLog(opName, objNumber);
        } catch (Exception e) {
            writeFailLog(opName, objNumber);
            log.info(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }
    /**
     * 点击调整抵销分录编号 查看
     * @param pkId
     */
    private void  openAdjustPage(Object pkId){
        // Re-reads the record within the current model; a missing record gives a tip and nothing
        // opens.
        BillList billList = (BillList) getView().getControl("billlistap");
        String sProcessNumber = "";
        // 获取model
        DynamicObject col = (DynamicObject) this.getModel().getValue("model");
        QFilter qFilter = new QFilter("model", "=", col.getLong("id"));
        qFilter.and("id", "=", pkId);
        DynamicObject solu = QueryServiceHelper.queryOne("bcm_rptadjust", "process,entrysource,linkcreatetype", qFilter.toArray());
        if (solu != null) {
            String process = solu.getString("process");
            sProcessNumber = process;
            AdjustModel am = getAdjustModel(pkId);
            IFormView mainPageView =this.getView().getMainView();
            // 存在父视图时在父视图中打开
            IFormView parentView = this.getView().getParentView();
            // The record counts as a linkage page when its entry source is either linkage source
            // value; this picks the caption, the page-id suffix and extra year/period parameters.
            boolean isLinkagePage = solu.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || solu.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            // The page id joins this page, app, user, record id and link/source suffix, so opening
            // the same record again reuses its tab.
            String pageId = this.getView().getPageId() + this.getBizAppId() + this.getUserId() +"-"+am.getId()+(isLinkagePage?"link":"source");
            // An entry tab already open under that id is activated and sent to the client instead
            // of opening a second copy.
            if( mainPageView != null 
                    && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                //激活已打开的页面
                getView().sendFormAction(childFormView);
            } else {
                String opentype = getOpenTypeByProcess(sProcessNumber);
                FormShowParameter param = new FormShowParameter();
                param.setPageId(pageId);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", col.getLong("id"));
                param.setCustomParam("modelNumber", col.getString("number"));
                param.setCustomParam("OpenSource","hyperLink");
                param.setCustomParam("selectedNodeId", getSelectId(entityTreeSign));
                param.setCustomParam("process", sProcessNumber);
                param.setCustomParam("templatecatalog", am != null?am.getTemplatecatalog():null);
                param.setCustomParam("inputMode", "summoney");
                // A missing consolidation scheme is passed on as null.
                DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
                param.setCustomParam("cslscheme", cslscheme != null ? cslscheme.getLong("id") : null);
                param.setCustomParam("read", getPageCache().get("read"));
                AdjustModel adjust = null;
                if (am == null) {
                    adjust = buildDefaultAdjustModel(null, new AdjustModel());
                } else {
                    // A non-zero check-record id loads its check-record details into the model
                    // before it is passed on.
                    if (am.getCheckrecordId() != 0L) {
                        setCheckrecordInfo(am);
                    }
                    adjust = am;
                }
                // The scenario, year and period given to the entry page come from this list's
                // current context, not from the record.
                param.setCustomParam("op_scene", getCtx().getScenarioId());
                param.setCustomParam("op_year", getCtx().getFyId());
                param.setCustomParam("op_period", getCtx().getPeriodId());
                adjust.put("isIncludeLinkage", isLinkagePage);
                // Attaches the record's permission class and marks the page read-only when the
                // record is in the cached read-only list.
                putPermClassCache(adjust, param, pkId);
                if(isLinkagePage) {
                    param.setCustomParam("yearNum", MemberReader.findFyMemberById(getModelId(), am.getYearId()).getNumber());
                    param.setCustomParam("periodId", am.getPeriodId());
                }
                adjust.setLinkCreateType(solu.getString("linkcreatetype"));
                param.setCustomParam("multiplecurrency", am!=null?am.getMultiplecurrency():null);
                param.setFormId("bcm_adjustoffset_entry");
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("isLinkPage", isLinkagePage);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
				// With more than one selected row, every selected primary key is passed
				// serialized, alongside the clicked record.
				if (billList.getSelectedRows().size() > 1) {
					List<Long> selectPkIdList = billList.getSelectedRows().getBillListSelectedRowCollection()
							.stream().map(p -> LongUtil.toLong(p.getPrimaryKeyValue())).collect(Collectors.toList());
					param.setCustomParam("showAdjustList", ObjectSerialUtil.toByteSerialized(selectPkIdList));
				}
                param.setCaption( isLinkagePage ? ResManager.loadKDString(
                        "联动分录", "RptAdjustdListPlugin_10",
                        "fi-bcm-formplugin", new Object[0]):
                        ResManager.loadKDString(
                        "调整抵销分录", "RptAdjustdListPlugin_11",
                        "fi-bcm-formplugin", new Object[0]));
                param.setCloseCallBack(new CloseCallBack(this, "openPage"));

                // An organisation that is read-only for the user opens the page in VIEW status;
                // otherwise it opens in EDIT.
                if (checkOrgMemberIsOnlyRead(getSelectId(entityTreeSign))) {
                    param.setStatus(OperationStatus.VIEW);
                }else{
                    param.setStatus(OperationStatus.EDIT);
                }
                // With a parent view the form is shown from the parent and the parent is sent to
                // the client; otherwise from this view.
                if(parentView == null) {
                    getView().showForm(param);
                } else {
                    parentView.showForm(param);
                    getView().sendFormAction(parentView);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。",
					"RptAdjustdListPlugin_9",
					"fi-bcm-formplugin", new Object[0]));
        }
    }
    /**
     * The read-only list is the JSON written by addPermClassFilter on the last list load; a
     * missing cache entry skips the check.
     */
    private void putPermClassCache(AdjustModel adjust, FormShowParameter param, Object pkId) {
    	DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", (Long)pkId, getModelId());
		if (perm != null) {
			adjust.setPermClass(perm.get("permclass"));
    	}

    	String readOnly = getPageCache().get("readOnly");
		if (null != readOnly) {
			List<Long> onlyRead = SerializationUtils.fromJsonString(readOnly, List.class);
			if (onlyRead.contains(pkId)) {
				param.setCustomParam("read", "true");
			}
		}
	}
    
    /**
     * True only when the enterType custom parameter is "mergeView"; a missing parameter gives
     * false.
     */
    private boolean isMergeOpenView() {
    	if(getFormCustomParam("enterType") == null ) {
    		return false;
    	}
    	if("mergeView".equals((String) getFormCustomParam("enterType"))) {
    		return true;
    	}

        return false;
    }

    /**
     * True only when enterType is "intrView".
     */
    private boolean isIntrOpenView() {
    	if(getFormCustomParam("enterType") == null ) {
    		return false;
    	}
    	if("intrView".equals((String) getFormCustomParam("enterType"))) {
    		return true;
    	}

        return false;
    }

    /**
     * True only when enterType is "invView".
     */
    private boolean isInvOpenView() {
    	if(getFormCustomParam("enterType") == null ) {
    		return false;
    	}
    	if("invView".equals((String) getFormCustomParam("enterType"))) {
    		return true;
    	}

        return false;
    }
    
	/**
	 * Requires the caller to pass all five ids as Long custom parameters; the period id is read
	 * under the key "perioId".
	 */
	private void setPageDimForMergeOpenView() {
        long modelId = (Long) getFormCustomParam("modelId");
        long scenarioId = (Long) getFormCustomParam("scenarioId");
        long yearId = (Long) getFormCustomParam("yearId");
        long periodId = (Long) getFormCustomParam("perioId");
        long orgId = (Long) getFormCustomParam("selectedOrgid");
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", scenarioId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // The consolidation scheme is taken from the passed organisation's entity member record.
        getModel().setValue("cslscheme",QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                new QFilter[]{new QFilter("id", "=", orgId)}).get("cslscheme") );
        setSelectId(entityTreeSign,orgId+"");
    }

    /**
     * Errors from hiding the entry-field controls are ignored, so the rest of the visibility rules
     * still run.
     */
    private void setVisilble() {
		try {
			getView().setVisible(false, new String[] {"dseq","sumary","org","account","changetype","mycompany","icorg","debit","credit"});
		} catch (Exception e) {
		}
	// The create-linkage button stays only when isCM017 holds.
	if (!isCM017()) {
        getView().setVisible(false, new String[] {"btn_createlinkage"});		
	}

        // The currency field is shown only on copy-from pages.
        getView().setVisible(isCopyFrom(), new String[]{"currency"});
		// CMTraJur and CMLink feature flags each hide their own set of buttons; refreshRigthList
		// applies these flags again after every refresh.
		if(BlackListUtils.hasFeatureInCm("CMTraJur")) {
			getView().setVisible(false, new String[] {"btn_entrysearch","btn_createlinkage","btn_sharefromother","btn_shareentrysearch","adjustcvtsetting"});
		}
		if(BlackListUtils.hasFeatureInCm("CMLink")) {
			getView().setVisible(false, new String[] {"btn_entrysearch","btn_createlinkage","btn_detail_link", "btn_checkTarLinkRepeat"});
		}
    }

    /**
     * Restores scenario, year, period and currency from the user's saved picks, then sets the
     * scheme from the passed org or the model default.
     */
    private void initF7Value(){
	    refreshBillByUserSelect(dimKeys, false);
		String selectedOrgid = (String) getFormCustomParam("selectedOrgid");
		// With no passed org the model's default scheme is applied; with one, the org's scheme is
		// used, saved as the user's entity choice and preselected in the tree.
		if (StringUtil.isEmptyString(selectedOrgid)) {
			initCslschemeValue(String.valueOf(getModelId()), false);
		} else {
			getModel().setValue("cslscheme",QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter[]{new QFilter("id", "=", LongUtil.toLong(selectedOrgid))}).get("cslscheme") );
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
			setSelectId(entityTreeSign,selectedOrgid);
		}
	}

	private void initCopyFromPage() {
        // Copy-from pages hide the filter panel, lock the model and load every dimension from the
        // caller's parameters, with currency forced to the DC member.
        if (this.getView().getPageId().startsWith("copyFrom")) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
            this.getView().setEnable(false, new String[]{"model"});
            FormShowParameter parameter = this.getView().getFormShowParameter();
            getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
            getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
            getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
            getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
            getModel().setValue("cslscheme", parameter.getCustomParam("cslscheme"));
            getModel().setValue("currency", MemberReader.findCurrencyMemberByNum(getCurModelNumber(), "DC").getId());
            // Year and period then move to the period before the passed one; when the helper
            // returns no year the passed values stay.
            String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(getCurModelNumber(),
                    ((DynamicObject)getModel().getValue("year")).getString("number"),
                    ((DynamicObject)getModel().getValue("period")).getString("number"),true);
            if (lastPeriod[0] != null) {
                getModel().setValue("year", MemberReader.findFyMemberByNum(getCurModelNumber(), lastPeriod[0]).getId());
                getModel().setValue("period", MemberReader.findPeriodMemberByNum(getCurModelNumber(), lastPeriod[1]).getId());
            }
        }else if (isShareFrom()) {
            this.getView().setVisible(false, new String[]{"flexpanelap"});
            this.getView().setEnable(false, new String[]{"model","scenario","period","year"});
            FormShowParameter parameter = this.getView().getFormShowParameter();
            getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
            getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
            getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
            getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
        }
    }
	
	/**
	 * The cached context is dropped before anything else, so every getCtx call below reads the new
	 * field values.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ctx = null;
        String propertyName = e.getProperty().getName();
        // Clearing the scheme puts the old value back and returns; that setValue fires this method
        // again, and the actual scheme change is handled in the later branch.
        if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue == null && oldValue != null) {
                getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
                return;
            }
        }
        // Switching the org display type rebuilds only the entity tree and clears its saved
        // selection.
        if("showorgtype".equals(propertyName)){
			buildLeftTree(entityTreeSign,true);
		}else if("model".equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName) || "period".equals(propertyName)) {
        	DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
	    	String key = e.getProperty().getName();
	    	DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
	    	// Clearing a dimension restores its previous value; selecting the same member again
	    	// does nothing.
	    	if (newValue == null && oldValue != null) {
	    		getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
	    		return;
	    	} else if (newValue != null && oldValue != null) {
	    		if (newValue.getPkValue().equals(oldValue.getPkValue())) {
	    			return;
	    		}
	    	}
			switch (key) {
			case "model":
			    // A model change reloads the stored page size, records the new model id in the
			    // thread cache (0 when none), resets dimensions and scheme, then rebuilds both
			    // trees from scratch.
			    loadPageRowFromDB();
			    ThreadCache.put("getModelId",(newValue==null)?"0":newValue.getLong("id"));
                if (!isCopyFrom() && !isShareFrom()) {
                    propertyChangedModelUse(dimKeys);
                }
			    refreshCommonDim();
                this.getView().setVisible(isCM017(), new String[] {"btn_createlinkage"});
                PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));

				buildLeftTree(entityTreeSign,true);
				buildLeftTree(caltlogTreeSign,true);
                refreshBillList();
				break;
			case "period":
			case "year":
			case "scenario":
			    if (!isCopyFrom() && !isShareFrom()) {
			        // The helper may veto the change; false stops here, before the f7 cache, trees
			        // or list are touched.
			        Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
                    if(!isSureReturn) {
                        return;
                    }
                }
                // Updates the cached dimension-id map: the new member's id is stored, or the key
                // is removed when the value is empty.
                String f7Str = this.getPageCache().get(f7CACHEKEY);
                Map<String, Object> f7KeyMap = new HashMap<>();
                if (f7Str != null) {
                    f7KeyMap= (Map<String, Object>) SerializationUtils.fromJsonString(f7Str, Map.class);
                }
                if (newValue != null) {
                    f7KeyMap.put(key, newValue.getLong("id"));
                } else {
                    f7KeyMap.remove(key);
                }
                this.getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
				// The cached ratify permission belongs to the old dimensions and is dropped.
				getPageCache().remove("radifyPerm");
				// The entity tree is rebuilt but keeps its saved selection, since only the period
				// context changed.
				buildLeftTree(entityTreeSign,false);
                refreshBillList();
				break;
			default:
				break;
			}
	        
        } else if ("cslscheme".equals(propertyName)) {
        	// Copy-from and share-from pages do not save the scheme as the user's choice; the
        	// entity tree is rebuilt with its selection cleared.
        	DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        	if (!isCopyFrom() && !isShareFrom()) {
                this.saveUserChangedCslscheme(newValue);
            }
        	buildLeftTree(entityTreeSign,true);
            refreshBillList();
        } else if ("orgscope".equals(propertyName)) {
            refreshBillList();
        }
	}
   
	/**
	 * Refreshes with no extra header or entry filters.
	 */
	protected void refreshBillList() {
		refreshRigthList(null,null);
	}
	/**
	 * 筛选条件要调用AdjustSchemeContext的方法解析为QFilter
	 * @param evt
	 */
	private void doRefreshBillList(SearchClickEvent evt) {
		// Without a model nothing is refreshed; with one, the model id plus the panel's fast and
		// common filters are joined to the header filters from the scheme filter values.
		QFBuilder qf = new QFBuilder();
		DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
		if(modelDy!=null) {
			qf.add("model", "=", modelDy.getLong("id"));
			if(evt.getFastQFilters()!=null) {
				qf.add(evt.getFastQFilters());
			}
			if (evt.getFilterParameter().getQFilters() != null) {
				qf.add(evt.getFilterParameter().getQFilters());
			}

			Pair<List<QFilter>, List<QFilter>> schemeQFilter = AdjustSchemeContext.batchConvertQFilter((List) evt.getFilterValues().get("schemefilter"));
			List<QFilter> adjfilter = schemeQFilter.p1;
			adjfilter.addAll(qf.toList());
	    	List<QFilter> entryfilter = schemeQFilter.p2;
	    	// Entry filters on the "merge" property are narrowed to processes in the relation
	    	// process pool.
	    	entryfilter.parallelStream().filter(p -> "merge".equals(p.getProperty())).forEach(p -> p.and(new QFilter("process.number", "in", OrgRelaProcessMembPool.getRelaProcessMembPool())));
	      
	    	refreshRigthList(adjfilter, entryfilter);
		}
	}
    
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Double-click opens the entry page in edit mode, and the list's default open is
		// cancelled.
		super.listRowDoubleClick(evt);
		openRptAdjustEntry(OperationStatus.EDIT, getAdjustModel(evt.getCurrentListSelectedRow().getPrimaryKeyValue()));
        evt.setCancel(true); // 取消默认弹窗打开的行为
	}
	
	@Override
	protected AdjustModel getAdjustModel(Object pkId) {
		AdjustModel adjust =null;
		try {
			adjust = super.getAdjustModel(pkId);
		} catch (Throwable t) {
			throw new KDBizException(t.getMessage());
		}
		return adjust;
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// With no model the filter "1 = 0" is added so the list loads no rows.
		super.setFilter(e);

    	if(getModelId()==0) {
    		e.getQFilters().add(new QFilter("1","=",0));
    		return;
    	}
		dealSpecialField(e);
	addPermClassFilter(e);
	}

	/**
	 * A "process" filter is rewritten: its property becomes "name", the model's process members
	 * matching it are queried, and their numbers replace it as a "process in" filter; other
	 * filters pass through unchanged.
	 */
	private void dealSpecialField(SetFilterEvent e) {
        List<QFilter> allFilters = new ArrayList<>(16);
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qf : qFilters) {
            if (StringUtil.equals(qf.getProperty(), "process")) {
                qf.__setProperty("name");
                List<String> process = QueryServiceHelper.query("bcm_processmembertree", "number", qf.and("model", "=", getModelId()).toArray())
                        .stream().map(t -> t.getString("number")).collect(Collectors.toList());
                allFilters.add(new QFilter("process", "in", process));
            } else {
                allFilters.add(qf);
            }
        }
        e.setQFilters(allFilters);
    }

    /**
     * A page opened with an id starting with "shareFrom" counts as a share-from page.
     */
    protected boolean isShareFrom() {
        return this.getView().getPageId().startsWith("shareFrom");
    }
    /**
     * A page opened with an id starting with "copyFrom" counts as a copy-from page.
     */
    protected boolean isCopyFrom() {
        return this.getView().getPageId().startsWith("copyFrom");
    }

	/**
	 * The three permission caches are cleared on every list load, so model managers, who get no
	 * filter, also keep no stale lists.
	 */
	private void addPermClassFilter(SetFilterEvent e) {
		getPageCache().remove("readOnly");
		getPageCache().remove("read");
		getPageCache().remove("noPerm");
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if(!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()),
					String.valueOf(getUserId()));
			// Ids under key "1" are left out of the list and cached as "noPerm"; ids under key "2"
			// are cached as "readOnly" for putPermClassCache.
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				QFilter qFilter = new QFilter("id", "not in", noPermIds);
				e.getQFilters().add(qFilter);
				getPageCache().put("noPerm", SerializationUtils.toJsonString(noPermIds));
			}
			if (map.get("2") != null) {
				getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
			}
		} 
	}
	
    /**
     * Without a cached catalog tree, or when the selected id is not in it, the always-false filter
     * "1 != 1" hides every row.
     */
    private QFilter getAdjCaltlogQFilter() {
		String caltlogTreeCache = getPageCache().get(getTreeCacheKey(caltlogTreeSign));
		if(StringUtil.isEmptyString(caltlogTreeCache)){
			return new QFilter("1","!=", 1);
		}
		TreeNode treeNode = SerializationUtils.fromJsonString(caltlogTreeCache, TreeNode.class);
		String caltlogId = getSelectId(caltlogTreeSign);
		Set<Long> ids = new HashSet<>(16);
		// Selecting the catalog root also includes catalog id 0, so records with no catalog appear
		// at the top level.
		if(StringUtil.equals(caltlogId,treeNode.getId())) {
			ids.add(0L);
		}
		treeNode = treeNode.getTreeNode(caltlogId,999);
		if(treeNode == null){
			return new QFilter("1","!=", 1);
		}

		Set<Long> noPermList = PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog",
				DataTypeEnum.NO);

		// Each visited node's id is added unless it is in the no-permission set; id 0 is always
		// kept. Selecting a node whose children are 5 and 6, with 6 denied, leaves 6 out.
		treeNode.iterate(999,  child -> {
			Long catalogId = LongUtil.toLong(child.getId());
			if(catalogId == 0 || !noPermList.contains(catalogId)){
				ids.add(catalogId);
			}
		});
		return new QFilter("templatecatalog.id","in", ids);
	}


	/**
	 * Every field except the model requires a model first; the cslscheme F7 also leaves out the
	 * scheme numbered DefaultRateScheme.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (!getModelSign().equals(key) && getModelId() == 0L){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。",
					"RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
		}
		if ("cslscheme".equals(key)) {
			ListShowParameter params = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = params.getListFilterParameter();
			listFilterParameter.getQFilters().add(new QFilter("number", "!=", "DefaultRateScheme"));
		}
		super.beforeF7Select(beforeF7SelectEvent);
	}


	@Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
		String realFieldName = e.getFieldName().replace("detail.", "");
		BasedataEdit fieldEdit = new BasedataEdit();
		fieldEdit.setFieldKey(realFieldName);
		fieldEdit.setKey(realFieldName);
		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, -1, null);
		beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
		this.beforeF7Select(beforeF7SelectEvent);
		List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
		qFilterList.add(new QFilter("model", "=", getModelId()));
		e.setQfilters(qFilterList);
     }
    /**
     * Needs a selection of records still present; the move dialog lists catalogs of the adjustment
     * type or top-level ones (parent id 0), starting at the selected catalog.
     */
    protected void moveAdjReport() {
		BillList billList = getView().getControl("billlistap");
		if (billList.getSelectedRows().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要移动的模板记录。","RptAdjustdListPlugin_13",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!QueryServiceHelper.exists("bcm_rptadjust", new QFBuilder("id", "in", billList.getSelectedRows().getPrimaryKeyValues()).toArray())) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templatemove_adjust");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
		QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType()+"");
		catalogtype = catalogtype.or("parent.id", "=","0");
		showParameter.setCustomParam("cataLogType",catalogtype.recombine());
		showParameter.setCustomParam("entryentity","bcm_rptadjust");
		showParameter.setCustomParam("cataLogEntryentity","bcm_templatecatalog");
		showParameter.setCustomParam("nodeid",getSelectId(caltlogTreeSign));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("移动到", "RptAdjustdListPlugin_136",
				"fi-bcm-formplugin", new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}
	/** 
	 * 校验当前人员的操作权限
	 * 
	 * @param opkey 当前操作项key
	 */
	@Override
	public void checkPerm(String opkey) {
		// Cancel-submit and cancel-ratify are checked against the submit and ratify permissions.
		if("btn_cancel_submit".equals(opkey)) {
			opkey = "btn_submit";
		} else if ("btn_cancel_ratify".equals(opkey)) {
			opkey = "btn_ratify";
		}
        super.checkPerm(opkey);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every item needs all of model, year, scenario, period and scheme; if any is missing only
		// a tip is shown.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) getControl("billlistap");
		DynamicObject model = (DynamicObject)getModel().getValue("model");
		DynamicObject year = (DynamicObject)getModel().getValue("year");
		DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
		DynamicObject period = (DynamicObject)getModel().getValue("period");
		DynamicObject csl = (DynamicObject)getModel().getValue("cslscheme");
		if(model == null || year == null || scenario == null || period == null || csl == null) {
			getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织视图为必选项。","RptAdjustdListPlugin_14",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		Long selectOrgId = LongUtil.toLong(getSelectId(entityTreeSign));
		switch (itemKey) {
		case "btn_catalog":
			showAdjManger();
			break;
		case "btn_mix":
			mixAdjustOperation();
			break;
		case "btn_move":
			moveAdjReport();
			break;
		case "btn_copyfrom":
			showCopyFrom();
			break;
		case "btn_addnew":
			// Adding needs write permission on the selected org and an unlocked quote state for
			// this period; the lock error names the org number, year and period.
			if (!PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), LongUtil.toLong(getSelectId(entityTreeSign)))) {
				throw new KDBizException(ResManager.loadKDString("当前组织无写入权限，无法进行操作。", "RptAdjustdListPlugin_135",  "fi-bcm-formplugin", new Object[0]));
			}
			if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
					getCtx().getPeriodId(), selectOrgId)){
				IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity",
						selectOrgId);
				throw new KDBizException(AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(),
						getCtx().getFyNum(), getCtx().getPeriodNum()));
			}
			openAddNewAdjustPage();
			break;
		case "btn_addbytmp": 
			 if (!PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), LongUtil.toLong(getSelectId(entityTreeSign)))) {
				 throw new KDBizException(ResManager.loadKDString("当前组织无写入权限，无法进行操作。", "RptAdjustdListPlugin_135",  "fi-bcm-formplugin", new Object[0]));
		     }
			if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(),
					getCtx().getPeriodId(), selectOrgId)){
				IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity",
						selectOrgId);
				throw new KDBizException(AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(),
						getCtx().getFyNum(), getCtx().getPeriodNum()));
			}
		     // The template picker shows this model's templates whose business type suits a leaf
		     // or non-leaf org, and its result comes back through the "addbytmp" callback.
		     ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_adjusttemplate", false);
	         lsp.setBillFormId("bcm_adjusttemplate");
	         IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)));
	         List<Pair<LocaleString, String>> bussinessTypeList = AdjustModelUtil.getBussinessType(getModelId(), orgNode.isLeaf());
	         lsp.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId())
	        		 .and("bussnesstype", "in", bussinessTypeList.stream().map(p -> p.p2).collect(Collectors.toList())));
	         lsp.setCloseCallBack(new CloseCallBack(this, "addbytmp"));
		     getView().showForm(lsp);
			break;
		// Refresh rebuilds both trees keeping their selections, then reloads the list.
		case "btn_refresh":
			buildLeftTree(entityTreeSign,false);
			buildLeftTree(caltlogTreeSign,false);
			refreshBillList();
			break;
		case "btn_delete":
			doDelete();
			break;
		case "btn_search":
			showSearchView();
			break;
		case ACTION_CONTINUE_TO_NORMAL:
		case ACTION_NORMAL_TO_PERIOD:
		case ACTION_NORMAL_TO_YEAR :
			batchChangeJournalType(itemKey);
			break;
		case "btn_continue":
			 String caption = ResManager.loadKDString("延续", "RptAdjustdListPlugin_50",
						"fi-bcm-formplugin", new Object[0]);
			 openAdjustSelectPage(action_continue,caption);
			break;
		case "btn_elim":
			openAdjustSelectPage(action_elim,AdjustOperTypeEnum.CHARGEOPERATION.getName());
			break;
		case "btn_audit":
			// When model parameter CM046 is on, audit runs as the auto-audit operation instead of
			// a plain audit.
			if(ConfigServiceHelper.getBoolParam(getModelId(), "CM046")){
				flowStatusClickEvent(AdjustOperTypeEnum.AUTOAUDITOPERATION,false);
				break;
			}else {
				flowStatusClickEvent(AdjustOperTypeEnum.AUDITOPERATION, false);
				break;
			}
		case "btn_ratify":
		case "btn_submit":
		case "btn_autoaudit":
			flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), false);
			break;
		case "btn_back":
		case "btn_cancel_submit":
		case "btn_cancel_ratify":
			// These three run the flow operation in cancel mode.
			flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), true);
			break;
		case "btn_adddiffentry":
			Map<String, Object> f7KeyMap = collectDimensionF7Map();
			Object[] adjustids = billList.getSelectedRows().getPrimaryKeyValues();
			// Rate differences are computed now for the selected ids: success shows a notice,
			// failure goes through handleOperationLog, which writes per-record logs and refreshes.
			if(adjustids.length > 0) {
			OperationResult op = AdjustConvertUtil.calRateDiff((Long) f7KeyMap.get("model"),
					(Long) f7KeyMap.get("scenario"),
					(Long) f7KeyMap.get("year"),
					(Long) f7KeyMap.get("period"), 
					Arrays.stream(adjustids).map(p -> (Long) p)
						.collect(Collectors.toSet()));
			if(op.isSuccess()) {
				 getView().showSuccessNotification(
				 			           ResManager.loadKDString("计算汇率差成功。", "RptAdjustdListPlugin_16",
									   "fi-bcm-formplugin", new Object[0]));
			}else {
				logMessageMap = getlogMessageMap();
				handleOperationLog(op, ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17",
						"fi-bcm-formplugin", new Object[0]));
			}
			writeSuccessLog(ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17",
					"fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("计算汇率差成功。", "RptAdjustdListPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			}else {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "RptAdjustdListPlugin_18",
						"fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "btn_invannacc":
			FormShowParameter paraInv = new FormShowParameter();
			paraInv.setFormId("bcm_invelimannacc");
			paraInv.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			Map<String, Object> invParams = new HashMap<>(16);
			invParams.put("model", getModelId());
			paraInv.setCustomParams(invParams);
			getView().showForm(paraInv);
			break; 
		case "btn_detailed":
		case "btn_detail_link":
			showDetailList(itemKey);
			break;
		case "btn_sharefromother":
			showShareFromOther();
			break;
		case btn_shareentrysearch:
			openShareSearchPage();
			break;
		case "btn_gencontinue":
			generateContinueJournal();
			this.refreshBillList();
			break;
		case "btn_export":  // 导出
			isNotHwP002Export();
			break;
		case "btn_import":
			importExcel();
			break;
		// Linkage creation first opens a confirm dialog; the work starts in closedCallBack once it
		// returns whether manual changes are kept.
		case "btn_createlinkage":
			ListSelectedRowCollection colls = billList.getSelectedRows();
			if(colls == null || colls.size() <= 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RptAdjustdListPlugin_25",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 先确认是否保留手工调整
			FormShowParameter parameter = new FormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this,"confirm_creatlinkage"));
			parameter.setFormId("bcm_confirm_creatlinkage");
			parameter.setCaption(ResManager.loadKDString("生成联动分录", "RptAdjustdListPlugin_26",
					"fi-bcm-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(parameter);
			break;
		// The save-options dialog floats; its result starts the save operation in closedCallBack.
		case "btn_save":
			ListSelectedRowCollection selectRows = billList.getSelectedRows();
			if (selectRows == null || selectRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。","RptAdjustdListPlugin_28",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
	    	FormShowParameter showParameter = new FormShowParameter();
	        showParameter.setFormId("bcm_adjust_save");
	        showParameter.setCustomParam("model", getModelId());
	        showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjust_save"));
	        showParameter.getOpenStyle().setShowType(ShowType.Floating);
	        this.getView().showForm(showParameter);
			break;
		case "showoperlog":
			FormShowParameter para = new FormShowParameter();
			para.setFormId("bcm_modelolap_recordpage");
			para.setCustomParam("model", getModelId());
			para.setCustomParam("adjust", true);
			para.setCaption(ResManager.loadKDString("操作日志", "RptAdjustdListPlugin_31",
					"fi-bcm-formplugin", new Object[0]));
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(para);
			break;
		case "showdimoperlog":
			FormShowParameter para2 = new FormShowParameter();
			para2.setFormId("bcm_showdetailoplog");
			para2.setCustomParam("model", getModelId());
			para2.setCustomParam("scenario", getCtx().getScenarioId());
			para2.setCustomParam("year", getCtx().getFyId());
			para2.setCustomParam("period", getCtx().getPeriodId());
			para2.setCaption(ResManager.loadKDString("分录入库日志",
					"RptAdjustOffsetPlugin_27",
					"fi-bcm-formplugin", new Object[0]));
			para2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(para2);
			break;
		case "showadjusttemplatelist":
			FormShowParameter para3 = new FormShowParameter();
			para3.setFormId("bcm_adjusttemplatelist");
			para3.setCustomParam("model", getModelId());
			para3.setCustomParam("cslscheme", getObjId(getModel().getValue("cslscheme")));
			para3.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(para3);
			break;
		case "btn_checkTarLinkRepeat":
			ListSelectedRowCollection selectRows1 = billList.getSelectedRows();
			if (selectRows1 == null || selectRows1.isEmpty()) {
				getView().showSuccessNotification(ResManager.loadKDString("请至少选择一行数据进行操作。","RptAdjustdListPlugin_28",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> f7Map = collectDimensionF7Map();
			// The repeat check covers the selected ids under the current scenario, year and
			// period; its log view opens before the background run starts.
			AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(this.getModelId(),
					(Long) f7Map.get("scenario"), (Long) f7Map.get("year"), (Long) f7Map.get("period"), Arrays.stream(selectRows1.getPrimaryKeyValues())
					.map(LongUtil::toLong).collect(Collectors.toList()));
			openAdjustOperLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
			tarLinkCheckService.asynexcute();
			break;
		case "adjustcvtsetting":
			openAdjustcvtSetting();
			break ;
		case "bcm_createautoelim":
			// The selected org must resolve to an entity member before the auto-elimination dialog
			// opens.
			IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), LongUtil.toLong(getSelectId(entityTreeSign)));
			if(IDNumberTreeNode.NotFoundTreeNode.equals(org)) {
				getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter2 = new FormShowParameter();
			showParameter2.setFormId("bcm_createautoelimset");
			showParameter2.setCustomParam("model", getModelId());
			showParameter2.setCustomParam("selectNodeId", getSelectId(entityTreeSign));
			showParameter2.setCloseCallBack(new CloseCallBack(this, "bcm_createautoelim"));
			showParameter2.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter2);
			break;
		case "btn_adjustbalancecheck":
			ListSelectedRowCollection selectRows2 = billList.getSelectedRows();
			if (selectRows2 == null || selectRows2.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。","RptAdjustdListPlugin_28",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> f7Map2= collectDimensionF7Map();
			AdjustBalanceCheckReportOperation ser = new AdjustBalanceCheckReportOperation(this.getModelId(),(Long)f7Map2.get("scenario"),(Long)f7Map2.get("year"),(Long)f7Map2.get("period"), Arrays.stream(selectRows2.getPrimaryKeyValues())
					.map(LongUtil::toLong).collect(Collectors.toList()));
			openAdjustOperLog(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION);
			ser.asynexcute();
			break;
		case "btn_continuehis":
			openContinueAdjustHisPage();
			break;
		case "btn_copy":
			openCopyAdjustPage();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the selected records in the background and opens the copy log with a callback that
	 * refreshes the list; with nothing selected only a tip is shown.
	 */
	private void openCopyAdjustPage() {
		Map<String, Object> f7Map2= collectDimensionF7Map();
		BillList billList = (BillList) getControl("billlistap");
		List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong)
				.collect(Collectors.toList());
		if (!pkIds.isEmpty()) {
			AdjustCopyOperation acs = new AdjustCopyOperation(this.getModelId(),(Long)f7Map2.get("scenario"),(Long)f7Map2.get("year"),(Long)f7Map2.get("period"),
					pkIds,false);
			acs.asynexcute();
			Map<String, Object> f7Map = new HashMap<>();
			f7Map.put("model",getModelId());
			f7Map.put("scenario",(Long)f7Map2.get("scenario"));
			f7Map.put("year",(Long)f7Map2.get("year"));
			f7Map.put("period",(Long)f7Map2.get("period"));
			AdjustOperationThreadHelper.openAdjustOperLog(getView(),AdjustOperTypeEnum.COPYOPERATION, f7Map,
					new CloseCallBack(this,"refreshBillList"));
		} else {
			getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据进行操作。","RptAdjustdListPlugin_28",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads the raw "_id" values of the dimension fields and needs at least two selected records
	 * before dispatching the mix operation.
	 */
	private void mixAdjustOperation() {
		long scenarioId = (long) getModel().getValue("scenario_id");
		long yearId = (long) getModel().getValue("year_id");
		long periodId = (long) getModel().getValue("period_id");
		AdjustOperationContext _ctx = new AdjustOperationContext(this.getModelId(), scenarioId, yearId, periodId);

		BillList billList = (BillList) getControl("billlistap");
		List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong)
				.collect(Collectors.toList());
		if (pkIds.size() < 2) {
			getView().showTipNotification(ResManager.loadKDString("请至少选择两行数据进行操作。","RptAdjustdListPlugin_134",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		Map<String,Object> params = new HashMap<>();
		AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx,AdjustOperTypeEnum.MIX_OPERATION,pkIds,params);
		openAdjustOperLog(AdjustOperTypeEnum.MIX_OPERATION);
	}

	/**
	 * Id "0" from either tree counts as no selection and is rejected before the basic-info dialog
	 * opens.
	 */
	private void openAddNewAdjustPage() {
		Map<String, Object> currentViewFilter = getCurrentViewFilter();
		FormShowParameter showParameter = new FormShowParameter();
		if ("0".equals(getSelectId(entityTreeSign))){
			throw new KDBizException(ResManager.loadKDString("选中组织Id不存在。", "RptAdjustdListPlugin_131",  "fi-bcm-formplugin", new Object[0]));
		}
		showParameter.setCustomParam("selectedNodeId",getSelectId(entityTreeSign));
		if ("0".equals(getSelectId(caltlogTreeSign))){
			throw new KDBizException(ResManager.loadKDString("选中分类Id不存在。", "RptAdjustdListPlugin_132",  "fi-bcm-formplugin", new Object[0]));
		}
		showParameter.setCustomParam("caltlogId",getSelectId(caltlogTreeSign));
		showParameter.setCustomParam("model",getModelId());
		showParameter.setCustomParam("modelNumber",getCurModelNumber());
		showParameter.setCustomParam("isOrgTreeType",true);
		showParameter.setCustomParam("cslscheme",currentViewFilter.get("cslscheme"));
		showParameter.setCustomParam("period",currentViewFilter.get("period"));
		showParameter.setCustomParam("scenario",currentViewFilter.get("scenario"));
		showParameter.setCustomParam("year",currentViewFilter.get("year"));
		// The dialog is told whether the selected org is a leaf; isSelectLeafEntity throws when
		// the org cannot be found.
		showParameter.setCustomParam("selectedNodeIsLeaf",isSelectLeafEntity());
		showParameter.setFormId("bcm_adjust_basicinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "newPage"));
		this.getView().showForm(showParameter);
	}
	private void openAdjustcvtSetting() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_adjustcvtsetting");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Each of the four dimension ids must be set; the export covers the selected ids, or with no
	 * selection the same org/catalog filters as the list.
	 */
	private void isNotHwP002Export() {
		BillList billList = getControl("billlistap");
		QFBuilder qfBuilder = new QFBuilder();
		for (String key : f7KEYS) {
			Object f7Id = getModel().getValue(key + "_id");
			if (Objects.isNull(f7Id)) {
				throw new KDBizException(ResManager.loadKDString("体系情景财年期间不能为空。", "RptAdjustdListPlugin_20",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				qfBuilder.add(key, "=", f7Id);
			}
		}

		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		if (ids == null || ids.length == 0) {
			if (!StringUtil.isEmptyString(getSelectId(entityTreeSign))) {
				qfBuilder.add(getRefreshRightListFilter(null,null).getQFilters());
			}
		} else {
			qfBuilder.add("id", "in", ids);
		}

		// Keeps the list's current sort and column filters (decoded from Base64) so the file
		// matches what is shown; with no sort it uses "number asc".
		String orderBy = StringUtils.isEmpty(billList.getEntryState().getSortInfo()) ? "number asc" :
				billList.getEntryState().getSortInfo();
		if(billList.getEntryState().getColumnQFilter() != null) {
			List<QFilter> columnQFilters = (List<QFilter>)SerializationUtils
					.deSerializeFromBase64(billList.getEntryState().getColumnQFilter());
			qfBuilder.add(columnQFilters);
		}
		HashMap<String, ArrayList<String>> map=null;
		String opName = ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", new Object[0]);
		try {
			map=getlogMessageMap();
			String url = AbjustExportUtil.export(getModelId(), getBizAppId(), qfBuilder, true,
					!"detail".equals(getPageCache().get(DISPLAY_FLAG)), orderBy);
			if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download",url);
			}
			// One success log line per selected record; with no selection no record lines are
			// written.
			if(map!=null) {
				for(ArrayList<String> mv : map.values()) {
					writeSuccessLog(opName, mv.get(0)+" "+mv.get(1));
				}
			}
		} catch (IOException e) {
			if(map!=null) {
				for(ArrayList<String> mv : map.values()) {
					writeFailLog(opName, mv.get(0)+" "+mv.get(1));
				}
			}
			log.error("export adjust record error.", e);
			throw new RuntimeException(e);
		}

	}


	/**
	 * Runs the import with the named import plugin; its IMPORT_CLOSE callback reaches the default
	 * branch of closedCallBack, which refreshes the list.
	 */
	private void importExcel(){
		String msg = ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_24", "fi-bcm-formplugin", new Object[0]);
		String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin";
		invokeOperation("bcm_rptadjust", plugin, msg, "IMPORT_CLOSE");
	}
	
	/**
	 * Needs the org to resolve and the tree model cached by buildLeftTree; either missing stops
	 * before anything runs.
	 */
	private void batchGenAutoElim(String selectedNodeId,AdjustBatchCreateParam param) {
		Map<String, Object> f7Map = collectDimensionF7Map();
		AdjustOperationContext actx = new AdjustOperationContext(getModelId(), (long)f7Map.get("scenario"), (long)f7Map.get("year"), (long)f7Map.get("period"));
		actx.setCslId((long) getModel().getValue("cslscheme_id"));
		IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(actx.getModelNum(), LongUtil.toLong(selectedNodeId));
		if (nodeTree == IDNumberTreeNode.NotFoundTreeNode) {
			getView().showTipNotification(ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin", new Object[0]));
		    return;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache());
		if (treeModel == null) {
			return;
		}
        ITreeNode<?> node = treeModel.searchByNodeId(selectedNodeId);
        // The count is the progress total that getCount reports to the thread helper; any scope
        // other than 1 counts each node the depth-10 iteration visits from the selected node.
        AtomicInteger count = new AtomicInteger();
        // 范围为 1 时只处理选中节点本身
        if (param.getScope() == 1) {
        	count.set(1);
        } else {
        	node.iterate(10, tree -> count.getAndIncrement());
	    }
        // The run takes the tree node from the page's cached model and needs it to be an
        // OrgTreeNode.
        AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION,f7Map,new OperationRunable() {
				@Override
				public void run(Map<String, Object> f7Map, AdjRecordLog log) {
					AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx,
							LongUtil.toLong(selectedNodeId), param, log);
					excutor.setOrgTreeNode((OrgTreeNode) node);
					excutor.excute();
				}
	
				@Override
				public int getCount() {
					return count.get();
				}
			}
		);
	}
	
	/**
	 * Opens the catalog maintenance dialog; its callback id is handled by the default branch,
	 * which refreshes the list.
	 */
	private void showAdjManger() {
		FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this,"bcm_adjustmange"));
        parameter.setFormId("bcm_adjustmange");
        parameter.setCaption(ResManager.loadKDString("调整抵销分录分类维护", "RptAdjustdListPlugin_34",
				"fi-bcm-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
	}
    /**
     * The detail page id is this page id plus a fixed suffix, so an open detail tab is activated
     * first; showForm still runs afterwards.
     */
    public void showDetailList(String key){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setPageId(getView().getPageId() + "bcm_rptadjust_list_dt");
		Map<String, Object> currentViewFilter = getCurrentViewFilter();
		formShowParameter.setCustomParams(currentViewFilter);
		String treeNodeId = getSelectId(entityTreeSign);
		// An empty org selection is passed as 0.
		formShowParameter.setCustomParam("orgId", StringUtils.isEmpty(treeNodeId) ? Long.valueOf(0L) : Long.valueOf(treeNodeId));
		formShowParameter.setCustomParam("key", key);
		if (getView().getParentView() != null) {
			formShowParameter.setParentPageId(getView().getParentView().getPageId());
		}
		formShowParameter.setCustomParam("isnewopen", key);
		formShowParameter.setFormId("bcm_rptadjust_list_dt");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		if (getView().getMainView() != null) {
			IFormView view = getView().getMainView().getView(getView().getPageId() + "bcm_rptadjust_list_dt");
			if (view != null) {
				view.activate();
			}
		}
		this.getView().showForm(formShowParameter);
	}
    
    /**
     * Unset fields come back as 0 rather than being left out, unlike collectDimensionF7Map.
     */
    protected Map<String, Object> getCurrentViewFilter( ) {
		long modelId = getObjId(getModel().getValue(model));
		long cslschemeId = getObjId(getModel().getValue("cslscheme"));
		long scenarioId = getObjId(getModel().getValue("scenario"));
		long yearId = getObjId(getModel().getValue("year"));
		long periodId = getObjId(getModel().getValue("period"));
		Map<String, Object> map = Maps.newHashMap();
		map.put("KEY_MODEL_ID", modelId);
		map.put("cslscheme", cslschemeId);
		map.put("scenario", scenarioId);
		map.put("year", yearId);
		map.put("period", periodId);
		return map;
	}

	/**
	 * Null maps to 0, anything else must be a DynamicObject with an "id".
	 */
	private Long getObjId(Object dy) {
		Predicate<Object> isNull = Predicates.isNull();
		return isNull.test(dy)? 0L : ((DynamicObject) dy).getLong("id");
	}
    /**
     * Re-applies the model's default consolidation scheme.
     */
    private void refreshCommonDim() {
        initCslschemeValue(String.valueOf(getModelId()), false);
    }


	/**
	 * Opens the share search over the selected ids; the id it returns is opened through the
	 * btn_shareentrysearch callback.
	 */
	public void openShareSearchPage() {
		BillList billList = getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		IFormView view = getView();
		if (colls == null || colls.size() <= 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RptAdjustdListPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		Object[] primaryKeyValues = colls.getPrimaryKeyValues();

		QFilter filter = new QFilter("id", "in", Stream.of(primaryKeyValues).collect(Collectors.toSet()));

		ListShowParameter formShowParameter = new ListShowParameter();

		formShowParameter.setFormId("bcm_adjustsharesearch");

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		listFilterParameter.setFilter(filter);

		formShowParameter.setCloseCallBack(new CloseCallBack(this, btn_shareentrysearch));

		getView().showForm(formShowParameter);

	}
	
	/**
	 * The text is keyed by the current language tag with hyphens turned into underscores, e.g.
	 * "zh-CN" becomes "zh_CN".
	 */
	protected void setDataHandleName(String name) {
		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		language.put(Lang.get().getLangTag().replace("-", "_"), name);
		parm.put("text", language);
		getView().updateControlMetadata("data_handle", parm);
	}
	
	/**
	 * Throws instead of returning false when the selected org cannot be found.
	 */
	private boolean isSelectLeafEntity() {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)));
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_122",  "fi-bcm-formplugin", new Object[0]));
		}
		return orgNode.isLeaf();
	}
	
	/**
	 * Only asks for confirmation; deletion runs in confirmCallBack and only on Yes.
	 */
	private void doDelete() {
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		if (colls != null && colls.size() > 0) {
			getView().showConfirm(ResManager.loadKDString("将要删除调整抵销分录记录，是否继续删除？","RptAdjustdListPlugin_47",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(action_delete, this));
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RptAdjustdListPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
		}
	}
	
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (action_delete.equals(messageBoxClosedEvent.getCallBackId()) && com.google.common.base.Objects.equal(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
            handleDelete();
        }
	}
	
	/**
	 * The dimension fields were already checked in itemClick; deletion runs in the background with
	 * the current context, and its log closes with a list refresh.
	 */
	private void handleDelete() {
		DynamicObject yearDyn = ((DynamicObject) getModel().getValue("year"));
		DynamicObject modelDyn = ((DynamicObject) getModel().getValue(model));
		DynamicObject periodDyn = ((DynamicObject) getModel().getValue("period"));
		DynamicObject scenarioDyn = ((DynamicObject) getModel().getValue("scenario"));
		BillList billList = (BillList) getControl("billlistap");
     	List<Long> listSelectedRows = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList());
     	AdjustClearOperation clearOper = new AdjustClearOperation(modelDyn.getLong("id"), scenarioDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"), listSelectedRows);
     	clearOper.setActx(getCtx());
     	clearOper.asynexcute();
     	openAdjustOperLog(AdjustOperTypeEnum.DELETEOPERATION);
	}
	
	/**
	 * Needs a selection plus model, year and period; the default target is the period one step
	 * after the current one.
	 */
	private void openAdjustSelectPage(String action,String caption) {
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		if(CollectionUtils.isEmpty(listSelectedRows)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的调整抵销分录。", "RptAdjustdListPlugin_60",
					"fi-bcm-formplugin", new Object[0]));
			return ;
		}
		IDataModel dataModel = getModel();
		DynamicObject yearDyn = ((DynamicObject) dataModel.getValue("year"));
		DynamicObject modelDyn = ((DynamicObject) dataModel.getValue(model));
		DynamicObject periodDyn = ((DynamicObject) dataModel.getValue("period"));
		DynamicObject scenarioDyn = ((DynamicObject) dataModel.getValue("scenario"));
		if(yearDyn == null || modelDyn == null || periodDyn == null) {
			getView().showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		String perid = periodDyn.getString("id");
		String modelId = modelDyn.getString("id");
		String yearid = yearDyn.getString("id");
		String[] yap = QCfilterUtils.getNextPeriod(modelId, yearid, perid, "1");
		// With no next period a tip is shown, and the dialog still opens without default year and
		// period.
		if (yap == null) {
			getView().showTipNotification(ResManager.loadKDString("无法找到默认的下一期间。", "RptAdjustdListPlugin_62",
					"fi-bcm-formplugin", new Object[0]));
		}
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustelimselect");
   		formShowParameter.setCaption(caption);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        if(yap != null) {
            formShowParameter.setCustomParam("year", yap[0]);
            formShowParameter.setCustomParam("period", yap[1]);
        }
      	formShowParameter.setCustomParam("model", modelId);
      	formShowParameter.setCustomParam("adjustIds", listSelectedRows.getPrimaryKeyValues());
      	formShowParameter.setCustomParam("bcm_scenemember",scenarioDyn.getLong("id"));
      	this.getView().showForm(formShowParameter);
	}
		
	/**
	 * Opens the entry query list with the cached dimension ids and an org range holding only the
	 * selected org, or none when the selection is empty or "0".
	 */
	private void showSearchView() {
		ListShowParameter param = new ListShowParameter();
		param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		param.setBillFormId("bcm_rptadjustdata");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("bcm_rptadjustquery_edit");
		String opentype = (String) this.getFormCustomParam("opentype");
		param.setCustomParam("f7Cache", SerializationUtils.toJsonString(collectDimensionF7Map()));
		param.setCustomParam("opentype", opentype);
		// 选择组织
		Set<Long> orgRange = new HashSet<>();
		if (this.getSelectId(entityTreeSign) != null && !"0".equals(this.getSelectId(entityTreeSign))) {
			orgRange.add(LongUtil.toLong(getSelectId(entityTreeSign)));
		}
		param.setCustomParam("orgRange", ObjectSerialUtil.toByteSerialized(orgRange));
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustdListPlugin_63",
				"fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(param);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		BillList billList = (BillList) getView().getControl("billlistap");
		// The selected rows' numbers and names are captured on every callback, before the branch
		// runs.
		logMessageMap = getlogMessageMap();
		switch (actionId) {
		case "refreshBillList":
			this.refreshBillList();
			break;
		case "bcm_reportadjustcopyto":
			this.refreshBillList();
			break;
		case "bcm_rptadjustdraft_entry":
			this.refreshBillList();
			break;
		case "newPage":
			// The basic-info result is merged with the current dimensions, scheme and org, then
			// the new entry page opens with the template id it returned.
			Map<String, Object> returnData = (Map)evt.getReturnData();
			if (returnData != null) {
				Map<String, Object> f7Map = collectDimensionF7Map();
				returnData.put("yearId", f7Map.get("year"));
				returnData.put("perioId", f7Map.get("period"));
				returnData.put("scenarioId", f7Map.get("scenario"));
				returnData.put("isOrgTreeType", true);
				returnData.put("cslscheme", getValue("cslscheme_id"));
				returnData.put("selectedNodeId", getSelectId(entityTreeSign));
				openAdjustOffsetEntry(OperationStatus.ADDNEW, null,returnData,(Long)returnData.get("template"));
			}
			break;
		case "bcm_templatemove":
		case "openPage":
			this.refreshBillList();
			break;
		case btn_shareentrysearch:
			openShareAdjustPage(evt);
			break;
		case btn_sharesetting :
			if (evt.getReturnData() != null) {
				this.openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
			}
			break ;
		case "addbytmp" :
			if (evt.getReturnData() != null) {
				// Only the first chosen template is used; the selected org is passed both as the
				// selected node and as "merge".
				@SuppressWarnings("rawtypes")
				ListSelectedRowCollection tmps = (ListSelectedRowCollection) evt.getReturnData();
				Long tmpid = (Long)tmps.get(0).getPrimaryKeyValue();
				Map<String, Object> returnData1 = new HashMap<>(16);
				Map<String, Object> f7Map = collectDimensionF7Map();
				returnData1.put("yearId", f7Map.get("year"));
				returnData1.put("perioId", f7Map.get("period"));
				returnData1.put("scenarioId", f7Map.get("scenario"));
				returnData1.put("isOrgTreeType", true);
				returnData1.put("selectedNodeId", getSelectId(entityTreeSign));
				returnData1.put("merge",  getSelectId(entityTreeSign));
				openAdjustOffsetEntry(OperationStatus.ADDNEW, null,returnData1,tmpid);
			}
			break ;
		case "sharefromother" :
			if (evt.getReturnData() != null) {
				this.openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
			}
			break ;
		case "confirm_creatlinkage":
			Object result = evt.getReturnData();
			if (result != null) {
				// A returned "2" means manual adjustments are kept.
				createLinkage(((String)result).equals("2"));
				this.refreshBillList();
			}
			break;
		case "bcm_adjust_save":
			if (evt.getReturnData() != null) {
				AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();
				List<Long> pkList = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
						.map(p -> (Long) p).collect(Collectors.toList());
				new AdjustSaveOperation(getCtx(), pkList, dataSaveParam).asynexcute();
				this.openAdjustOperLog(AdjustOperTypeEnum.SAVEOPERATION);
			}
			break;
		case "bcm_createautoelim":
			if (evt.getReturnData() != null) {
				AdjustBatchCreateParam dataSaveParam = (AdjustBatchCreateParam) evt.getReturnData();
				batchGenAutoElim(getSelectId(entityTreeSign), dataSaveParam);
				this.openAdjustOperLog(AdjustOperTypeEnum.CREATEAUTOOPERATION);
			}
			break;
		case "adjust_back":
			this.refreshBillList();
			break ;
		case action_elim:
		case action_continue:
			handleActionECs(evt);
			break;
		case "closeContinueAdjustHisPage":
			if (evt.getReturnData() != null) {
				openAdjustPageByContinueHisPage(evt.getReturnData());
			}
			break;
		// Any other callback id refreshes the list.
		default:
			this.refreshBillList();
			break;
		}


	}

	/**
	 * Opens a record picked in the continuation history, unless it is in the no-permission list
	 * cached by addPermClassFilter.
	 */
	private void openAdjustPageByContinueHisPage(Object pkId) {
		String entityId = this.getView().getEntityId();
		final String permItemId = "47150e89000000ac";
		this.doCheckPermission(entityId, permItemId);
		String noPerm = getPageCache().get("noPerm");
		if(null != noPerm) {
			List<Long> noPermIds = SerializationUtils.fromJsonString(getPageCache().get("noPerm"), List.class);
			if (noPermIds.contains(pkId)) {
				getView().showTipNotification(ResManager.loadKDString("当前用户对该调整分录无权，因此无权联查该分录数据。", "RptAdjustdListPlugin_125", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,status", new QFilter("id", "=", pkId).toArray());
		if(null==dynamicObject){
			this.getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除,请刷新。",
																		"RptAdjustdListPlugin_121",
																		"fi-bcm-formplugin", new Object[0]));
			return;
		}
		//获取列表数据
		String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
		String opName = ResManager.loadKDString("查看", "AdjustTemplateList_11", "fi-bcm-formplugin", new Object[0]);
        String objNumber = number+" "+name;
        // Failures write a fail log and are rethrown as KDBizException with only their message.
        try {
        	openAdjustPage(pkId);
		    writeSuccessLog(opName, objNumber);
		} catch (Exception e) {
			writeFailLog(opName, objNumber);
			log.info(e.getMessage());
            throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Needs a selection; the history list gets the ids under the key "asjustIds" and sends its
	 * pick back through "closeContinueAdjustHisPage".
	 */
	private void openContinueAdjustHisPage() {
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection	colls = billList.getSelectedRows();
		IFormView view = this.getView();
		if (colls == null || colls.size() <= 0) {
			view.showTipNotification(ResManager.loadKDString("请先选择要查询的数据。","RptAdjustdListPlugin_124",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Long> ids = Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong)
				.collect(Collectors.toList());

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bcm_adjustcontinuehislist");
		showParameter.setCaption(ResManager.loadKDString("延续分录联查列表", "RptAdjustdListPlugin_123",
				"fi-bcm-formplugin", new Object[0]));
		showParameter.setCustomParam("asjustIds",ids);
		showParameter.setCustomParam("KEY_MODEL_ID",getModelId()+"");
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		showParameter.setCloseCallBack(new CloseCallBack(this,"closeContinueAdjustHisPage"));
		this.getView().showForm(showParameter);
	}

	/**
	 * Runs linkage creation in the background over the selected ids and shows its operation log.
	 */
	private void createLinkage(boolean isKeepModified) {
		List<Long> pks = Arrays.stream(((BillList) getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues())
				.map(LongUtil::toLong).collect(Collectors.toList());
		AdjustCreateLinkageOperation createLinkageOperation = new AdjustCreateLinkageOperation(getModelId(), (Long) getValue("scenario_id"),
				(Long) getValue("year_id"), (Long) getValue("period_id"), pks, isKeepModified);
		createLinkageOperation.setActx(getCtx());
		createLinkageOperation.asynexcute();
		openAdjustOperLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION);
	}

	/**
	 * A null result, such as a cancelled search, opens nothing.
	 */
	private void openShareAdjustPage(ClosedCallBackEvent evt) {
		Object returnData2 = evt.getReturnData();
		if (returnData2 != null) {
			this.openAdjustPage(returnData2);
		}
	}

	/**
	 * Used for both the charge and continue callbacks; the returned target year and period replace
	 * the current ones before the charge operation runs over the selected ids.
	 */
	private void handleActionECs(ClosedCallBackEvent evt) {
		logMessageMap = getlogMessageMap();
        Object returnData = evt.getReturnData();
        if(returnData != null) {
            Map<String, Long> yearPeriod = (Map<String, Long>) returnData;
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection colls = billList.getSelectedRows();
            if(colls == null || colls.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RptAdjustdListPlugin_25",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> f7Value = collectDimensionF7Map();
            f7Value.put("year",yearPeriod.get("year"));
            f7Value.put("period",yearPeriod.get("period"));
            AdjustChargeOperation acs =  new AdjustChargeOperation((Long)f7Value.get("model"),(Long)f7Value.get("scenario"),(Long)f7Value.get("year"),
                                                     (Long)f7Value.get("period"),Arrays.stream(colls.getPrimaryKeyValues()).map(LongUtil::toLong).collect(Collectors.toList()));
            acs.asynexcute();
            AdjustOperationThreadHelper.openAdjustOperLog(getView(),AdjustOperTypeEnum.CHARGEOPERATION, f7Value,null);
        }
	}

	/**
	 * Each error text is expected as "number: message"; the part before the first colon is the
	 * failed record number. Every captured record is logged as failed or succeeded.
	 */
	private void handleOperationLog(OperationResult operationResult, String opName) {
		try {
			List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
			List<String> errNumbers = new ArrayList<>(10);
			for (OperateErrorInfo operateErrorInfo : errorList) {
				String number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(':'));
				if (number != null && !errNumbers.contains(number)) {
					errNumbers.add(number.trim());
				}
			}
			PairList<String, String> logs = new PairList<>();
			// With errors for "ADJ01" only, ADJ01 is logged as failed and each other captured
			// record as succeeded.
			logMessageMap.entrySet().forEach(e1 -> {
				String number = e1.getValue().get(0);
				String name = e1.getValue().get(1);
				boolean isErr = errNumbers.contains(number);
				String tips = isErr
						? ResManager.loadKDString("失败。", "RptAdjustdListPlugin_74", "fi-bcm-formplugin", new Object[0])
						: ResManager.loadKDString("成功。", "RptAdjustdListPlugin_75", "fi-bcm-formplugin",
								new Object[0]);
				logs.addPair(opName, number + " " + name + "," + opName + tips);
			});
			writeBatchLogs(logs, ((DynamicObject) getModel().getValue(model)).getLong("id"));
			logMessageMap = null;
		} catch (Exception e) {
			log.error(e);
		}
	    ShowOperationMsgUtil.showOperationResultMulti(operationResult,"",this.getView(),null);
	    this.refreshBillList();
	}

	/**
	 * Auto-audit uses its own operation; other types run as a cancel or a forward flow operation;
	 * each runs in the background with the log view opened.
	 */
	private void flowStatusClickEvent(AdjustOperTypeEnum operTypeEnum, boolean isCancelOpertaion) {
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		if(colls == null || colls.size() <= 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RptAdjustdListPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		OperationResult operationResult = new OperationResult();
		operationResult.setBillCount(colls.size());
		AdjustFlowOperation o;
		List<Long> pks = new ArrayList<>(10);
		Arrays.stream(colls.getPrimaryKeyValues()).forEach( p -> pks.add((Long)p));
		if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
			o = new AdjustAutoAuditOperation(getCtx(), pks);
		} else {
			if (isCancelOpertaion) {
				o = new AdjustFlowCancelOperation(getCtx(), pks, operTypeEnum);
			} else {
				o = new AdjustFlowOperation(getCtx(), pks, operTypeEnum);
			}
		}
		o.asynexcute();
		openAdjustOperLog(operTypeEnum);
	}

	/**
	 * Loads the selected records and maps each primary key string to its number and name; an empty
	 * selection gives an empty map.
	 */
	private HashMap<String, ArrayList<String>> getlogMessageMap() {
		ArrayList<Object> selectIdList = new ArrayList<>(10);
		BillList billlistap = getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
		HashMap<String, ArrayList<String>> map = new HashMap<>(16);

		for (DynamicObject dynamicObject : load) {
			ArrayList<String> list = new ArrayList<>(10);

			list.add(dynamicObject.getString("number"));

			list.add(dynamicObject.getString("name"));

			map.put(dynamicObject.getPkValue().toString(), list);

		}

		return map;

	}
	
    /**
     * Requires year, model and period; the scenario was already checked in itemClick. The caption
     * adds the target year and period names.
     */
    private void showCopyFrom() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = getModel();
        DynamicObject yearDyn = ((DynamicObject) dataModel.getValue("year"));
        DynamicObject modelDyn = ((DynamicObject) dataModel.getValue(model));
        DynamicObject periodDyn = ((DynamicObject) dataModel.getValue("period"));
		DynamicObject cslschemeDyn = ((DynamicObject) dataModel.getValue("cslscheme"));
		
		if(yearDyn == null || modelDyn == null || periodDyn == null) {
			getView().showErrorNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
        
        parameter.setCustomParam("KEY_MODEL_ID",modelDyn.getString("id"));
        parameter.setCustomParam("bcm_fymembertree",yearDyn.getLong("id"));
        parameter.setCustomParam("bcm_scenemember",((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
        parameter.setCustomParam("bcm_periodmembertree",periodDyn.getLong("id"));
        parameter.setCustomParam("bcm_entitymembertree",this.getSelectId(entityTreeSign));
        parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
        parameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportadjustcopyto"));
        parameter.setFormId("bcm_reportadjustcopyfrom");
        String str=ResManager.loadKDString("复制其他期间分录到", "RptAdjustdListPlugin_87", "fi-bcm-formplugin", new Object[0]);
        parameter.setCaption(String.format(str + " %s%s", yearDyn.getString("name"),periodDyn.getString("name")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }
    
    /**
     * Same dimension checks as copy-from; the caption shows the selected org's name.
     */
    private void showShareFromOther() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = getModel();
        DynamicObject yearDyn = ((DynamicObject) dataModel.getValue("year"));
        DynamicObject modelDyn = ((DynamicObject) dataModel.getValue(model));
        DynamicObject periodDyn = ((DynamicObject) dataModel.getValue("period"));
		DynamicObject cslschemeDyn = ((DynamicObject) dataModel.getValue("cslscheme"));
		
		if(yearDyn == null || modelDyn == null || periodDyn == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
        parameter.setCustomParam("KEY_MODEL_ID",modelDyn.getString("id"));
        parameter.setCustomParam("bcm_fymembertree",yearDyn.getLong("id"));
        parameter.setCustomParam("bcm_scenemember",((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
        parameter.setCustomParam("bcm_periodmembertree",periodDyn.getLong("id"));
        parameter.setCustomParam("bcm_entitymembertree",this.getSelectId(entityTreeSign));
        parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null : cslschemeDyn.getPkValue());
        parameter.setCustomParam("selectorgid", this.getSelectId(entityTreeSign));
        parameter.setCloseCallBack(new CloseCallBack(this, "sharefromother"));
        parameter.setFormId("bcm_sharefromother");
        parameter.setCaption(String.format(ResManager.loadKDString("共享其他组织分录 到  %1$s", "RptAdjustdListPlugin_88", 
      		  "fi-bcm-formplugin", new Object[0]), MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(getSelectId(entityTreeSign))).getName()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

	
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The list is refreshed after the "donothing-del" operation.
        if ("donothing-del".equals(key)) {
            this.refreshBillList();
        } 
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // Clicks need a model; an entity click also saves the org as the user's choice only when
        // DataPermControl is "0", then the list is refreshed.
        if (getModelId() == 0){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。",
					"RptAdjustdListPlugin_119", "fi-bcm-formplugin", new Object[0]));
		}
        String selectedId = event.getNodeId().toString();
		TreeView treeView = (TreeView) event.getSource();
		if (StringUtil.equals(treeView.getKey(), getTreeViewKey(entityTreeSign))) {
			setSelectId(entityTreeSign, selectedId);
			if (!getDataPerm()) {
				UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedId);
			}
		} else if (StringUtil.equals(treeView.getKey(), getTreeViewKey(caltlogTreeSign))) {
			setSelectId(caltlogTreeSign, selectedId);
		}
		refreshBillList();
	}
    
    /**
     * Any missing field returns an empty map, so callers treat an empty result as no dimensions;
     * e.g. a set model with no period still gives {}.
     */
    private Map<String, Object> collectDimensionF7Map(){
		Map<String, Object> f7KeyMap = new HashMap<>(4);
		for (String key : f7KEYS) {
			DynamicObject col = (DynamicObject)this.getModel().getValue(key);
			if(col != null) {
				f7KeyMap.put(key, col.getLong("id"));
			} else {
				return new HashMap<>(1);
			}
		}
		return f7KeyMap;
	}
	
    private void refreshRigthList(List<QFilter> adjustQF,List<QFilter> entryQF) {
		BillList billList = (BillList)getView().getControl("billlistap");
		// Selection is cleared so actions after a refresh never act on rows no longer shown; rows
		// are always ordered by number.
		billList.clearSelection();
		billList.setFilterParameter(getRefreshRightListFilter(adjustQF, entryQF));
		billList.setOrderBy("number asc");
		billList.refresh();
		AdjustShowStyleController.refreshListShowStyle(getView(),getModelId());
		// Feature-flag button hiding is repeated after every refresh, since the refresh of the
		// show style runs just before it.
		if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
			getView().setVisible(false, new String[] {"btn_entrysearch","btn_createlinkage","btn_sharefromother","btn_shareentrysearch"});
		}
		if(BlackListUtils.hasFeatureInCm("CMLink")) {
			getView().setVisible(false, new String[] {"btn_entrysearch","btn_createlinkage","btn_detail_link", "btn_checkTarLinkRepeat"});
		}
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			getView().setVisible(false, new String[] {"btn_adddiffentry"});
		}
	}
	
	/**
	 * Empty dimensions clear the list data and add "1 = 0"; otherwise the filters are the
	 * org-range id list, the catalog filter, view-mode status filters and any extra header
	 * filters.
	 */
	private FilterParameter getRefreshRightListFilter(List<QFilter> adjustQF,List<QFilter> entryQF) {
		FilterParameter fp = new FilterParameter();
		Map<String, Object> filterMap = collectDimensionF7Map();
		if(filterMap.isEmpty()) {
			BillList billList = (BillList)getView().getControl("billlistap");
			billList.clearData();
			fp.getQFilters().add(new QFilter("1","=",Integer.valueOf(0)));
		}else {
			if(entryQF == null) {
				entryQF = new ArrayList<>(16);
			}
			// Custom parameters from the caller can narrow entries by process numbers or
			// adjustment ids.
			if(this.getFormCustomParam("realProcess") != null) {
				entryQF.add(new QFilter("process.number","in",this.getFormCustomParam("realProcess")));
			}
			if(this.getFormCustomParam("adjustIds") != null) {
				entryQF.add(new QFilter("adjust","in",this.getFormCustomParam("adjustIds")));
			}
			//1 组织范围过滤
			fp.getQFilters().add(new QFilter("id","in",
					AdjustQueryServiceHelper.queryAdjustIds(this.getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(),
							getResolvedSelectOrgRange(), entryQF, null,!isShareFrom())));
			//2 分录分类过滤
			fp.getQFilters().add(getAdjCaltlogQFilter());
			//3 合并查看对其他显示范围的过滤
			if(this.isMergeOpenView() ) {
				// Merge views use adjustStatus: 0 shows only audited records, any other value only
				// records not audited; share-from pages show only audited ones.
				int adjustStatus = (Integer) this.getFormCustomParam("adjustStatus");
				if(adjustStatus == 0) {
					fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
				} else {
					fp.getQFilters().add(new QFilter("status", "!=", RptAdjustStatusEnum.AUDIT.status()));
				}
			} else if(this.isShareFrom()) {
				fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
			}
			if(adjustQF != null) {
				fp.getQFilters().addAll(adjustQF);
			}
		}
		return fp;
	}
	
	@Override
    public long getModelId() {
		DynamicObject modelDy = (DynamicObject)getModel().getValue(model);
        if (null != modelDy) {
            return modelDy.getLong("id");
        }
        return 0L;
    }
	
	/**
	 * 日常调整-调整序时簿-生成延续分录操作
	 */
	private void generateContinueJournal() {
		// Dispatches year continuation, then period continuation, each on its own copy of the org
		// range, and opens only the period log.
		long scenarioId = (long) getModel().getValue("scenario_id");
		long yearId = (long) getModel().getValue("year_id");
		long periodId = (long) getModel().getValue("period_id");
		Set<Long> selectOrgs = getResolvedSelectOrgRange();
		AdjustOperationContext _ctx = new AdjustOperationContext(this.getModelId(), scenarioId, yearId, periodId);
		AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx,AdjustOperTypeEnum.YEARCONTINUEOPERATION,new HashSet<>(selectOrgs),new HashMap<>());
		AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx,AdjustOperTypeEnum.PERIODCONTINUEOPERATION,new HashSet<>(selectOrgs),new HashMap<>());
		openAdjustOperLog(AdjustOperTypeEnum.PERIODCONTINUEOPERATION);
	}

	/**
	 * The operation log gets the dimension ids plus scheme and model; the model id is set even
	 * when the other dimensions are missing.
	 */
	private void openAdjustOperLog(AdjustOperTypeEnum continueoperation, CloseCallBack closeCallBack){
		Map<String, Object> f7Map = collectDimensionF7Map();
		f7Map.put("cslscheme", getModel().getValue("cslscheme_id"));
		f7Map.put("model",getModelId());
		AdjustOperationThreadHelper.openAdjustOperLog(getView(), continueoperation, f7Map, closeCallBack);
	}

	/**
	 * The default log callback refreshes the list when the log closes.
	 */
	private void openAdjustOperLog(AdjustOperTypeEnum continueoperation){
		openAdjustOperLog(continueoperation,new CloseCallBack(this,"refreshBillList"));
	}

	/**
	 * 批量修改分录为常规、延续
	 *
	 * @param key
	 */
	private void batchChangeJournalType(String key) {
		// Runs the conversion now, logs each record's result and refreshes; with no selection only
		// a tip is shown.
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		OperationResult operationResult = new OperationResult();
		if (selectedRows != null && selectedRows.size() > 0) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			String logType = "";
			switch (key) {
				case ACTION_NORMAL_TO_PERIOD:
					operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL),
							JournalTypeEnum.PERIOD, primaryKeyValues);
					logType = ResManager.loadKDString("常规转按期延续",
							"RptAdjustdListPlugin_110", "fi-bcm-formplugin", new Object[0]);
					break;
				case ACTION_NORMAL_TO_YEAR:
					operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL),
							JournalTypeEnum.YEAR, primaryKeyValues);
					logType = ResManager.loadKDString("常规转按年延续",
							"RptAdjustdListPlugin_111", "fi-bcm-formplugin", new Object[0]);
					break;
				case ACTION_CONTINUE_TO_NORMAL:
					operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.PERIOD,
							JournalTypeEnum.YEAR), JournalTypeEnum.NORMAL, primaryKeyValues);
					logType = ResManager.loadKDString("延续转常规",
							"RptAdjustdListPlugin_112", "fi-bcm-formplugin", new Object[0]);
					break;
				default:
					break;
			}
			//记录日志信息
			logMessageMap = getlogMessageMap();
			handleOperationLog(operationResult,logType);
			this.refreshBillList();
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","RptAdjustdListPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Runs the permission, scene-version and journal-type validators; only ids that pass are
	 * updated. Converting normal to period with one normal and one year-continued record changes
	 * only the normal one.
	 */
	private OperationResult transformContinueAndNormal(List<JournalTypeEnum> sources,JournalTypeEnum target,Object[] ids) {
		Set<String> typeSet = sources.stream().map(JournalTypeEnum::getKey).collect(Collectors.toSet());
		OperationResult operationResult = AdjustmentServiceHelper.checkAdjustByValidator(getModelId(),
				Arrays.stream(ids).collect(Collectors.toList()), e -> {
					e.setCtx(getCtx());
					e.getValidateResult().setBillCount(ids.length);
					e.addValidator(new AdjustCheckPermValidator());
					e.addValidator(new AdjustSceneVersionValidator());
					e.addValidator(new AbstractValidator() {
						@Override
						protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
							if (!typeSet.contains(adjust.getString("journaltype"))) {
								addErrorMessage(adjust,sources.contains(JournalTypeEnum.NORMAL)?
										ResManager.loadKDString("只能对常规分录操作才能成功", "RptAdjustdListPlugin_107", "fi-bcm-formplugin", new Object[0]):
										ResManager.loadKDString("只有延续类分录才能执行延续转常规的操作", "RptAdjustdListPlugin_108", "fi-bcm-formplugin", new Object[0]));
							}
						}

						@Override
						protected String getValidatorKey() {
							return "check JOURNAL_TYPE";
						}
					});
				});
		if (!operationResult.getSuccessPkIds().isEmpty()) {
			batchUpdateJournalType((BillList) getView().getControl("billlistap"), operationResult.getSuccessPkIds(), target.getKey());
		}
		return operationResult;
	}

	/**
	 * Loads the full records, sets the journal type, modifier and modify time, and saves them in
	 * one batch.
	 */
	private void batchUpdateJournalType(BillList billList, List<Object> idSet, String journalType) {
		DynamicObject[] rptAdjustArray = BusinessDataServiceHelper.load(idSet.toArray(), billList.getEntityType());
		for (DynamicObject dy : rptAdjustArray) {
			dy.set("journaltype", journalType);
			//更新修改人，修改时间
			dy.set("modifier", getUserId());
			dy.set("modifytime", TimeServiceHelper.now());
		}
		SaveServiceHelper.save(rptAdjustArray);
	}
	
    
	/**
	 * Applies the page size stored by beforeClosed; with no stored config the default stays.
	 */
	private void loadPageRowFromDB() {
        BillList billList = (BillList) getView().getControl("billlistap");
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
    }

	/**
	 * Calls the interface's default implementation by name, so the selection is stored as
	 * ItreeListPage defines it.
	 */
	@Override
    public void setSelectId(String treeSign, String selectedId){
		ItreeListPage.super.setSelectId(treeSign, selectedId);
	}

	/**
	 * Stored as "1" or "0" in the page cache for getDataPerm.
	 */
	public void setDataPerm(boolean hasDataPerm) {
		this.getPageCache().put("DataPermControl", hasDataPerm ? "1" : "0");
	}
	/**
	 * Only "0" counts as off; a missing entry counts as on.
	 */
	public boolean getDataPerm() {
		return !"0".equals(this.getPageCache().get("DataPermControl"));
	}
}
