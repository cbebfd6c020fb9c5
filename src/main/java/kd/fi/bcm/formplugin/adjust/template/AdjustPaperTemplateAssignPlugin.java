/*
 * Assigns adjustment paper templates to organizations and keeps the assignments in two stores:
 * grid "entryentity1" is backed by bcm_templateassignrecord, and grid "entryentity11" is backed by
 * bcm_merge_assign_data. A left tree lists the model's templates under two category nodes, and the
 * user may check templates of only one category at a time. Each change to the checks reloads both
 * grids from the stored records of the chosen templates. Modal member pickers return through
 * closedCallBack and append rows, while removals go through confirmCallBack. Save then replaces
 * every stored record of the chosen templates in one transaction. State between requests lives in
 * the page cache: model id, chosen category, checked nodes, the serialized tree and the search
 * position.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.TreeSearchResult;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整模板分配界面
 */
public class AdjustPaperTemplateAssignPlugin  extends AbstractBaseFormPlugin implements IOperationLog{

	/**
	 * Key of the left template tree control. Its node ids are "0" for the root, "1" and "2" for
	 * the two category nodes, and template ids for the leaves.
	 */
	public static final String ctl_temcatalogtree = "temcatalogtree";
	/**
	 * Category node id, compared with the cached category by checkCanOp and actionSelectOrg. It is
	 * stripped from selected id lists so that only template ids remain.
	 */
	private static final String TREE_MERGE_NODE_ID = "1";// 合并类分录
	/**
	 * Second category node id. Like "1", it is removed from selected id lists before they are used
	 * as template ids.
	 */
	private static final String TREE_ISLEAF_NODE_ID = "2";// 调整类分录
	/**
	 * Page cache key of the whole tree model, written by setLeftTemplateTree and read by
	 * searchTemplate to find nodes by text.
	 */
	private static final String TEMPLATE_TREE_MODEL_CACHE = "templateTreeModelCache";

	/**
	 * Holds "1" or "2" once a node is checked, and is removed when no node stays checked. While it
	 * is set, checks under the other category are refused.
	 */
	public static final String TREE_TEMPLATE_TYPE_CACHE = "treeTemplateType";// 左树选择数据缓存，合并类还是调整类

	private static final String CTL_ENTRYENTITY = "entryentity";
	/**
	 * Page cache key of the serialized TreeSearchResult, so the up and down buttons continue from
	 * the last hit. It is set to null when a search finds nothing.
	 */
	private static final String CACHE_SEARCH = "cache_search";
	
    /**
     * Operation name written into the log entries made by saveAssignRecord, for both success and
     * failure.
     */
    private static String getOperationSend() {
		return ResManager.loadKDString("分配组织", "AdjustPaperTemplateAssignPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}
    /**
     * Tip shown when the root is checked or when a template from the other category is checked.
     */
    private static String getOperationTreeTypeSend() {
		return ResManager.loadKDString("不可跨分类选择模板。", "AdjustPaperTemplateAssignPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}
	

	/**
	 * Registers the listeners on every form load and always hides the viewcombo field.
	 */
	@Override
    public void initialize() {
        super.initialize();
        addListeners();
		getView().setVisible(Boolean.FALSE, "viewcombo");
    }

	/**
	 * Wires the buttons, the toolbar, the range field of the right grid, the tree check rules and
	 * the search box. All of them route back into this plugin's click, itemClick and listener
	 * methods.
	 */
	private void addListeners() {
		addClickListeners("btn_selectentity", "btn_delentity", "btn_detail", "btn_selectexceptentity", "btn_delexceptentity", "btn_exceptdetail", "imageup", "imagedown");
		addItemClickListeners("toolbarap");
		addClickListeners("rangetext11");
		// 左模板树
        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Enforces a single category per selection, and keeps the cached checked nodes and both
        // grids in step with the checks.
        tree.addTreeNodeCheckListener(evt -> {
        	// Checking the root would pull in both categories, so the root is unchecked again and
        	// the earlier checks are restored from the "selectNodeIds" cache.
        	if("0".equals(evt.getNodeId())) {
        		tree.uncheckNode("0");
        		repairByHistoryTreeNode();//由于可能存在选择多个节点，所以此处逻辑较为复杂，以当前已选择的节点为准。
        		this.getView().showTipNotification(getOperationTreeTypeSend());
        		return;
        	}
        	// On uncheck, the category lock is dropped once nothing stays checked, so the next
        	// check may start either category.
        	if(!evt.getChecked()) {
        		if(CollectionUtils.isEmpty(tree.getTreeState().getCheckedNodeIds())) {
            		this.getPageCache().remove(TREE_TEMPLATE_TYPE_CACHE);
            	}
            	cacheCheckTreeNode();
            	refreshAllBillList();
        	}else {
        		// Works out the category of the checked node: the node itself when its parent is
        		// the root, otherwise its parent. For example, checking template "9001" under "1"
        		// gives "1", and checking category node "2" gives "2".
        		String type = String.valueOf("0".equals(evt.getParentNodeId())? evt.getNodeId():evt.getParentNodeId());
            	String templdatetype = this.getPageCache().get(TREE_TEMPLATE_TYPE_CACHE);
            	// A different category while one is already cached is refused: the node is
            	// unchecked, the event is cancelled, and the cache stays as it was.
            	if(!type.equals(templdatetype) && !StringUtils.isEmpty(templdatetype)) {
            		tree.uncheckNode(evt.getNodeId().toString());
            		evt.setCancel(true);
            		this.getView().showTipNotification(getOperationTreeTypeSend());
            	}else {
            		// On the first check, or another check in the same category, the category is
            		// cached, the grids are reloaded from storage, and the checks are saved for a
            		// later restore.
            		this.getPageCache().put(TREE_TEMPLATE_TYPE_CACHE, type);
    	        	refreshAllBillList();
    	        	cacheCheckTreeNode();
            	}
        	}
        	
        });
        // Lets clicks on the right grid reach click(), where the range field opens its picker.
        setBillistrapListener();
        // Empty search text only shows a tip. Any other text is trimmed and searched in the cached
        // tree.
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent event) {
				String text = event.getText();
				if (text == null || "".equals(text)) {
		    		getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
		    	} else {
		    		searchTemplate(text.trim());
		    	}
			}
		});
	}
	
	/**
	 * Finds template nodes whose text matches, checks the hit the result points to, and reloads
	 * both grids. The result is cached so imageup and imagedown can step through the other hits.
	 */
	private void searchTemplate(String search) {
		TreeView tree = this.getControl(ctl_temcatalogtree);
		String rootNodeCache = this.getPageCache().get(TEMPLATE_TREE_MODEL_CACHE);
		// Nothing happens until setLeftTemplateTree has cached the tree, which is done in
		// afterCreateNewData.
		if(rootNodeCache !=null) {
			TreeNode root = (TreeNode)ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			root.getTreeNodeListByText(hitNode, search, 999);
			// Drops the root and both category nodes from the hits, so only templates can be
			// found.
			hitNode.removeIf(e -> "0".equals(e.getId()) || "1".equals(e.getId()) || "2".equals(e.getId()));
	    	TreeSearchResult result = null;
	    	if(hitNode.size()>0) {
	    		result = new TreeSearchResult(hitNode);
	    		// Advances the result one step forward to get the node to check.
	    		TreeNode next = result.next(1);
	    		// Only the currently selected nodes are unchecked before the hit is checked; other
	    		// checked nodes stay as they are.
	    		tree.uncheckNodes(tree.getTreeState().getSelectedNodeId());
	    		tree.checkNode(next);
	    		refreshAllBillList();
	    	}else {
	    		this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "AdjustPaperTemplateAssignPlugin_21", "fi-bcm-formplugin", new Object[0]));
	    	}
	    	// A failed search stores null, so searchNext then asks the user to search first.
	    	this.getPageCache().put(CACHE_SEARCH, result==null?null:ObjectSerialUtil.toByteSerialized(result));
		}
	}
	
	/**
	 * Adds this plugin as the click listener of the right grid.
	 */
	private void setBillistrapListener() {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity11");
		entryGrid.addClickListener(this);
	}
	
	/**
	 * 缓存左树当前勾选的节点
	 */
	private void cacheCheckTreeNode() {
		TreeView tree = this.getControl(ctl_temcatalogtree);
		List<Map<String,Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
		// Stores the checked nodes as a Base64 list of maps, which repairByHistoryTreeNode reads
		// back after a refused root check.
		String s = SerializationUtils.serializeToBase64(checkedNodes);
		this.getPageCache().put("selectNodeIds", s);
	}
	
	/**
	 * 按缓存的勾选节点恢复左树勾选状态
	 */
	private void repairByHistoryTreeNode() {
		// Nothing is restored when no check has been cached yet.
		String selectNodeIds = this.getPageCache().get("selectNodeIds");
		if(!StringUtils.isEmpty(selectNodeIds)) {
			List<Map<String,Object>> nodes = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(selectNodeIds);
			TreeView tree = this.getControl(ctl_temcatalogtree);
			// Rebuilds each node from the "parentid", "id" and "text" entries of its cached map.
			// Each of these entries must be non-null, or toString throws.
			List<TreeNode> collect = nodes.stream().map(e -> new TreeNode(e.get("parentid").toString(), e.get("id").toString(), e.get("text").toString())).collect(Collectors.toList());
			tree.checkNodes(collect);
		}
	}

	
	/**
	 * Handles the delete confirmation raised by actionDeleteOrg. The callback id carries the grid
	 * suffix after "&": for example, "delete_comfirm&11" targets "entryentity11".
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String  callBackId = messageBoxClosedEvent.getCallBackId();
		if (callBackId.contains("delete_comfirm")) {
			String suffix = callBackId.split("&")[1];
			// Only a Yes result removes the selected rows. The removal touches only the page
			// model, and storage changes only when Save runs.
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				EntryGrid entryGrid = this.getControl("entryentity"+suffix);
				getModel().deleteEntryRows("entryentity"+suffix, entryGrid.getSelectRows());
			}
		}
	}
	
	/**
	 * Dispatches control clicks by their lower-cased key. Each select and delete button passes
	 * whether it works on the right grid (true) or on the left grid (false).
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
			case "btn_selectentity":
				actionSelectOrg(false);
				break;
			case "btn_selectexceptentity":
				actionSelectOrg(true);
				break;
			case "btn_delentity":
				actionDeleteOrg(false);
				break;
			case "btn_delexceptentity":
				actionDeleteOrg(true);
				break;
			// Opens the multi-member Entity picker to edit the data range of the first selected
			// row in the right grid. The result comes back under "dataRangeEntityList".
			case "rangetext11":
			   EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity11");
			   int[] selectRows = entryGrid.getSelectRows();
			   // Needs at least one selected row, because only the first selected row is read.
			   String range = (String)this.getModel().getValue("range11", selectRows[0]);
			   // The "Entity" cache entry is cleared first, so a row without a range does not show
			   // the members of a range edited earlier.
			   this.getPageCache().remove("Entity");
			   if(!StringUtils.isEmpty(range)) {
				   DimensionScope o = (DimensionScope)ObjectSerialUtil.deSerializedBytes(range);
				   // Puts the current range members into the cache so the picker can show them as
				   // already chosen.
				   this.getPageCache().put("Entity", SerializationUtils.toJsonString(o.getdimMembers()));
			   }
			   FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), getModelId(), "Entity", null);
			   String entityid = (String)this.getModel().getValue("entityid11", selectRows[0]);
		       // The row's organization becomes the picker root, and its cslscheme is passed
		       // along. This requires the entity id to exist in bcm_entitymembertree; otherwise oo
		       // is null.
		       DynamicObject oo = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(entityid))});
		       para.setCustomParam("sign","Entity");
		       para.setCustomParam("rootid", oo.getLong("id"));
		       para.setCustomParam("cslscheme", oo.getLong("cslscheme"));
		       para.setCustomParam("cslschemeEnable", true);
		       para.setCustomParam("isNotPermFilterF7", "1");
		       CloseCallBack closeCallBack = new CloseCallBack(this, "dataRangeEntityList");
		       para.setCloseCallBack(closeCallBack);
		       this.getView().showForm(para);
			   break;
			// imageup steps back by one hit and imagedown steps forward by one, through
			// searchNext.
			case "imageup":
				searchNext(-1);
				break;
			case "imagedown":
				searchNext(1);
				break;
			default:
				break;
		}
		
		
	}
	
	/**
	 * Moves through the cached search hits: -1 goes back and 1 goes forward. Without a cached
	 * result, the method only asks the user to search first.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if(searchResultCache != null) {
			TreeSearchResult result = (TreeSearchResult)ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = this.getControl(ctl_temcatalogtree);
			// No further hit keeps the current selection. The tip depends on the direction: a
			// positive step reports the last item, and a negative step reports the first.
			if (next == null) {
				if(i>0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AdjustPaperTemplateAssignPlugin_22", "fi-bcm-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AdjustPaperTemplateAssignPlugin_23", "fi-bcm-formplugin", new Object[0]));
				}
	    	}else {
	    		tree.uncheckNodes(tree.getTreeState().getSelectedNodeId());
	    		tree.checkNode(next);
	    		// Clicking the hit makes it the selected node, which getTemSelectedAndResultList
	    		// reads when the grids refresh.
	    		tree.treeNodeClick(next.getParentid(), next.getId());
	    		// The advanced position is written back before the refresh, so the next button
	    		// press continues from this hit.
	    		pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
	    		refreshAllBillList();
	    	}
		}else {
	        this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "AdjustPaperTemplateAssignPlugin_24", "fi-bcm-formplugin", new Object[0]) );
		}
	}
    
	/**
	 * The toolbar offers two actions: the detail view of the left grid and Save.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_detail".equals(key)) {
			actionViewDetail();
		} else if ("btn_save".equals(key)) {
			actionSave();
		}
	}

	/**
	 * Save takes the rows of both grids and writes them in a single call, so both stores are
	 * replaced together.
	 */
	private void actionSave() {
		List<DynamicObject> leftDataCol = collectData(false);
		List<DynamicObject> rightDataCol = collectData(true);
		saveAssignRecord(leftDataCol, rightDataCol);
	}

	/**
	 * Turns the rows of one grid into new, unsaved entities. True selects grid "entryentity11" and
	 * bcm_merge_assign_data; false selects grid "entryentity1" and bcm_templateassignrecord. Only
	 * rows from the left grid are deduplicated.
	 */
	private List<DynamicObject> collectData(boolean dataRange) {
		String suffix = suffix(dataRange);
		EntryGrid gridControl = this.getControl("entryentity"+suffix);
		DynamicObject[] datas = gridControl.getEntryData().getDataEntitys();
		Long modelId = getModelId();
		Long userId = LongUtil.toLong(RequestContext.get().getUserId());
		List<DynamicObject> saveDyList = new ArrayList<>(datas.length);
		String entityname = dataRange ? "bcm_merge_assign_data" : "bcm_templateassignrecord";
		// Collects the keys already taken during this pass; the first left row with a given key
		// wins.
		Set<String> distinctKey = new HashSet<>(16);
		for (DynamicObject data : datas) {
			DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(entityname));
			if (dataRange) {
				dy.set("mergeorg", data.get("entityid" + suffix));
				dy.set("belongid", data.get("templateid" + suffix));
				// Type "1" is the value that refreshRightBillList filters on when it loads the
				// right grid back.
				dy.set("type", "1");
				String range11 = data.getString("range11");
				// range11 holds a serialized DimensionScope. Each of its members becomes one entry
				// row with the member id and its scope; an empty range saves no entries.
				if (!StringUtils.isEmpty(range11)) {
					DynamicObjectCollection newEntry = dy.getDynamicObjectCollection("entryentity");
					dy.set("entryentity", newEntry);
					DimensionScope ds = (DimensionScope) ObjectSerialUtil.deSerializedBytes(range11);
					ds.getDimensionMembers().stream().forEach(e -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("entity", e.getId());
						addNew.set("range", e.getScope());
						// For property value members, property1 gets the parent node from the
						// bcm_definedpropertyvalue cache, and falls back to the member itself.
						// Example: value 501 under property 500 gives property1 500 and
						// propertyvalue1 501, while an unknown 501 gives 501 for both.
						if (e instanceof SysPropertyDimensionMember) {
							IDNumberTreeNode pnode = MemberReader
									.getAllNodeFromCache("bcm_definedpropertyvalue", modelId)
									.get(e.getId());
							long pid = e.getId();
							if (pnode != null) {
								if (pnode.getParent() != null && pnode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
									pid = pnode.getParent().getId();
								}
							}
							addNew.set("property1", pid);
							addNew.set("propertyvalue1", e.getId());
						}
					});
				}
			} else {
				// Fields of a left record. The creator and create time are taken at save time, not
				// from the grid.
				dy.set("model", modelId);
				dy.set("entity", data.get("entityid" + suffix));
				dy.set("property", data.get("pid" + suffix));
				// A nonzero pid marks the row as a property value, so the row's entity id is also
				// stored as propertyvalue.
				if (dy.getLong("property") != 0) {
					dy.set("propertyvalue", data.get("entityid" + suffix));
				}
				dy.set("template", data.get("templateid" + suffix));
				dy.set("range", data.get("range" + suffix));
				dy.set("creator", userId);
				dy.set("createtime", TimeServiceHelper.now());
			}
			dy.set("isexcept", data.getString("isexcept" + suffix));
			// Right rows are always kept. A left row is kept only when its distinct key is new in
			// this pass.
			if (dataRange || (!dataRange && distinctKey.add(getDistinctKey(data, suffix)))) {
				saveDyList.add(dy);
			}
		}
		return saveDyList;
	}
	
	/**
	 * Builds a left-row key from the template, the entity number, whether the entity id is 0, the
	 * range and isexcept.
	 */
	private String getDistinctKey(DynamicObject data, String suffix) {
		return getDistinctKey(data.getLong("templateid" + suffix), data.getString("entitynumber" + suffix),
				data.getLong("entityid" + suffix) == 0, data.getString("range" + suffix),
				data.getString("isexcept" + suffix));
	}
	
	/**
	 * Joins the five parts with underscores. For example, template 7, number "E01", false, range
	 * "10" and isexcept "0" give "7_E01_false_10_0".
	 */
	private String getDistinctKey(Long templateId, String entityNum, boolean isCustom, String range, String isexcept) {
		return String.format("%s_%s_%s_%s_%s", templateId, entityNum, isCustom, range, isexcept);
	}

	/**
	 * Reacts to two fields: the hidden view combo and the range text of the right grid.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("viewcombo".equals(key)) {
			EntryGrid entryGrid = this.getControl("entryentity" + suffix(false));
			List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
			// Reorders the left grid's columns by swapping positions 0 and 3, then 2 and 4, so the
			// grid needs at least five field edits. A second change swaps them back.
			Collections.swap(fieldEdits, 0, 3);
			Collections.swap(fieldEdits, 2, 4);
			this.getView().updateView("entryentity" + suffix(false));
		}else if("rangetext11".equals(key)) {
			  ChangeData changeSet = e.getChangeSet()[0];
			  // Clearing the range text also clears the serialized range, so collectData saves
			  // that row without entries.
			  if(StringUtils.isEmpty((String)changeSet.getNewValue())) {
				  this.getModel().setValue("rangetext11", "");
				  this.getModel().setValue("range11", null);
			  }
		}
	}

	/**
	 * Stores the model id before the tree and grids are built, because getModelId reads it from
	 * the page cache.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// KEY_MODEL_ID must be numeric text, since writeLog later parses it with Long.parseLong.
		String modelid = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		String foucusId = (String)this.getView().getFormShowParameter().getCustomParam("focusnodeid");
		this.getPageCache().put("focusnodeid", foucusId);
		setLeftTemplateTree(LongUtil.toLong(modelid));
		refreshAllBillList();
	}
	
	/**
	 * Returns a "not in" filter on the given field that excludes the template ids listed under key
	 * "1" of the permission map. It returns null when the model is in the user's limited model
	 * list, or when that list of ids is empty.
	 */
	private QFilter getTemplatePermclassQFilter(String field) {
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
		if (!modelManage) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", String.valueOf(getModelId()), RequestContext.get().getUserId());
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				return new QFilter(field, "not in", noPermIds);
			}
		}
		return null;
	}

	/**
	 * Routes each picker result by its action id: the left picker, the right picker, or the data
	 * range picker.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("ccb_selectmember1".equals(actionId)) {
			generateAssignRecord(e, false);
		} else if ("ccb_selectmember11".equals(actionId)) {
			generateAssignRecord(e, true);
		}else if("dataRangeEntityList".equals(actionId)) {
			assignDataRange((DynamicObjectCollection)e.getReturnData());
		}
	}
	
	/**
	 * A null result means the picker was closed without a choice, and the row stays unchanged.
	 */
	private void assignDataRange(DynamicObjectCollection orgs) {
		if(orgs == null) {return;}
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity11");
		int[] selectRows = entryGrid.getSelectRows();
		// Clears the first selected row's range before writing, so an empty selection leaves the
		// range cleared.
		this.getModel().setValue("rangetext11", null,selectRows[0]);
		this.getModel().setValue("range11", null,selectRows[0]);
		if(!CollectionUtils.isEmpty(orgs)) {
			SchemeContext schemeContext = new SchemeContext(getModelId());
			// Builds the range over the Entity dimension of the model from the picked
			// organizations, then stores its text and its serialized form.
			DimensionScope ds = new DimensionScope(getModelId() + "",schemeContext.getDimensionByNumber("Entity"),orgs);
			this.getModel().setValue("rangetext11", ds.toString(),selectRows[0]);
			this.getModel().setValue("range11", ObjectSerialUtil.toByteSerialized(ds),selectRows[0]);
		}
	}

	/**
	 * The right picker returns a single object, and the left picker returns a collection.
	 */
	private void generateAssignRecord(ClosedCallBackEvent e, boolean dataRange) {
		if (e.getReturnData() == null) {
			return;
		}
		if (dataRange) {
			rightAssign((DynamicObject) e.getReturnData());
		} else {
			leftAssign((DynamicObjectCollection) e.getReturnData());
		}
	}
	
	/**
	 * Loads the id, name, number and business type of the chosen templates, leaving out those
	 * blocked by the permission filter. It returns an empty list when no template is chosen.
	 */
	private Collection<DynamicObject> querySelectedTemplates(){
		List<String> temlist = getTemSelectedAndResultList();
		if (!CollectionUtils.isEmpty(temlist)) {
			QFilter qf = new QFilter("id", "in", LongUtil.toLongList(temlist));
			qf.and(getTemplatePermclassQFilter("id"));
			return QueryServiceHelper.query(this.getTemplateEntityName(), "id,name,number,bussnesstype", qf.toArray());
		}
		return Collections.emptyList();
	}

	/**
	 * Appends one left-grid row for each pair of chosen template and picked organization, skipping
	 * pairs whose key is already in the grid. For example, 2 templates and 3 organizations with
	 * one pair present give 5 new rows.
	 */
	private void leftAssign(DynamicObjectCollection orgs) {
		String suffix = "1";
		DynamicObjectCollection oldRecord = getModel().getEntryEntity("entryentity" + suffix);
		// Keys cover only the rows present before this call. New rows are not added, so repeats
		// inside one picker result are left for collectData to drop on save.
		Set<String> distinctKeys = oldRecord.stream().map(e -> getDistinctKey(e, suffix)).collect(Collectors.toSet());
		Collection<DynamicObject> templateColl = querySelectedTemplates();
		if (!CollectionUtils.isEmpty(templateColl)) {
			for (DynamicObject tem : templateColl) {
				long templateId = tem.getLong("id");
				for (DynamicObject org : orgs) {
					// The key for a new row always uses isexcept "0" and treats mid1 equal to 0 as
					// custom.
					if (distinctKeys.contains(getDistinctKey(templateId, org.getString("mnum1"), (org.getLong("mid1") == 0L), org.getString("filltypevalue1"), "0"))) {
						continue;
					}
					int newEntryRow = getModel().createNewEntryRow("entryentity" + suffix);
					getModel().setValue("templateid" + suffix, templateId, newEntryRow);
					getModel().setValue("templatenumber" + suffix, tem.getString("number"), newEntryRow);
					getModel().setValue("templatename" + suffix, tem.getString("name"), newEntryRow);
					getModel().setValue("entityid" + suffix, org.get("mid1"),newEntryRow);
					// A pid1 that is neither empty nor "0" marks a property value, and its name
					// and number come from the picker. Otherwise the entity is looked up in the
					// member cache, which also supplies the long number. pid1 must not be null,
					// because trim is called on it.
					if(!StringUtils.isEmpty(org.getString("pid1").trim()) && !Objects.equals("0", org.getString("pid1").trim())) {
						getModel().setValue("entityname" + suffix, org.get("mname1"),newEntryRow);
						getModel().setValue("entitynumber" + suffix, org.get("mnum1"),newEntryRow);
						getModel().setValue("pid" + suffix, org.get("pid1"),newEntryRow);
					}else {
						IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", org.getLong("mid1"));
						getModel().setValue("entityname" + suffix, node.getName(),newEntryRow);
						getModel().setValue("entitynumber" + suffix, node.getNumber(),newEntryRow);
						getModel().setValue("entitylongnumber" + suffix, node.getLongNumber(),newEntryRow);
						getModel().setValue("pid" + suffix, 0,newEntryRow);
					}
					getModel().setValue("range" + suffix, org.get("filltypevalue1"),newEntryRow);
					// The range text comes from the RangeEnum entry that matches filltypevalue1.
					getModel().setValue("rangetext" + suffix, RangeEnum.getRangeByVal(org.getInt("filltypevalue1")).getName(),newEntryRow);
				}
			}
		}
		
	}
	
	/**
	 * Appends one right-grid row per chosen template for the single picked organization. Nothing
	 * is deduplicated here, and no range is set, so the text shows the VALUE_20 name.
	 */
	private void rightAssign(DynamicObject org) {
		String suffix = "11";
		Collection<DynamicObject> templateColl = querySelectedTemplates();
		if (!CollectionUtils.isEmpty(templateColl)) {
			for (DynamicObject tpl : templateColl) {
				String processNumber = BusinessTypeEnum.searchByName(tpl.getString("bussnesstype")).getProcessNumber();
				// Templates whose process number is DEJE or DADJ are never assigned in the right
				// grid.
				if ("DEJE".equals(processNumber) || "DADJ".equals(processNumber)) {
					continue;
				}
				Long templateId = tpl.getLong("id");
				String templateNumber = tpl.getString("number");
				String templateName = tpl.getString("name");
				int newEntryRow = getModel().createNewEntryRow("entryentity" + suffix);
				getModel().setValue("templateid" + suffix, templateId, newEntryRow);
				getModel().setValue("templatenumber" + suffix, templateNumber, newEntryRow);
				getModel().setValue("templatename" + suffix, templateName, newEntryRow);
				getModel().setValue("entityid" + suffix, org.get("id"), newEntryRow);
				getModel().setValue("entityname" + suffix, org.get("name"), newEntryRow);
				getModel().setValue("entitynumber" + suffix, org.get("number"), newEntryRow);
				// Looks up the organization in the entity member cache only to get its long
				// number.
				getModel().setValue("entitylongnumber" + suffix, MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", org.getLong("id")).getLongNumber(), newEntryRow);
				getModel().setValue("rangetext" + suffix, RangeEnum.VALUE_20.getName(),newEntryRow);
			}
		}
	}

	/**
	 * Replaces all stored assignments of the chosen templates with the rows of both grids. The
	 * grids hold only rows of those templates, so the stored records end up matching the grids.
	 */
	private void saveAssignRecord(List<DynamicObject> leftDataCol, List<DynamicObject> rightDataCol) {
		List<Long> tmplIds = LongUtil.toLongList(getTemSelectedAndResultList());
		// Without a chosen template nothing is deleted or saved.
		if (CollectionUtils.isEmpty(tmplIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择左树模板。", "AdjustPaperTemplateAssignPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		try (TXHandle tx = TX.required()) {
			try {
				// Left records are removed by model and template, and right records by template id
				// alone, before the new rows are saved in the same transaction.
				DeleteServiceHelper.delete("bcm_templateassignrecord",new QFilter[] { new QFilter("model", "=", getModelId()),new QFilter("template", "in", tmplIds) });
				DeleteServiceHelper.delete("bcm_merge_assign_data",new QFilter[] {new QFilter("belongid", "in", tmplIds) });
				SaveServiceHelper.save(leftDataCol.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(rightDataCol.toArray(new DynamicObject[0]));
				String msg = ResManager.loadKDString("分配成功。", "AdjustPaperTemplateAssignPlugin_5", "fi-bcm-formplugin", new Object[0]);
				this.getView().showSuccessNotification(msg);
				writeLog(getOperationSend(),msg);
				// Reloads the grids from storage, so the saved rows get their assignid values.
				refreshAllBillList();
				// Clears the assignment cache for this model and scenario, so readers see the new
				// assignments.
				AdjustTemplateHelper.clearAssignTemplateCache(getModelId(),getScenarioId());
			}catch (Exception e) {
				// Marks the transaction for rollback so the deletes are undone, writes a failure
				// log, and rethrows to the caller.
				tx.markRollback();
				String s = AdjustmentServiceHelper.toString_Adj(e);
				writeLog(getOperationSend(),
						String.format(ResManager.loadKDString("分配失败：%s","AdjustPaperTemplateAssignPlugin_6", "fi-bcm-formplugin", new Object[0]), s));
				throw e;
			}
		}
	}

	 /**
	  * Uses the form's data entity type name as the entity number in log entries.
	  */
	 public String getBizEntityNumber() {
			//元数据对象标识
			return this.getModel().getDataEntityType().getName();
		}
		 /**
		  * Returns the app id from the form's show parameters.
		  */
		 public String getBizAppId() {
			 //应用标识
			return this.getView().getFormShowParameter().getAppId();
		}
		 
	/**
	 * Logs a saved bill using the first successful primary key and the bill number stored under
	 * key 0L. It assumes the event source is a Save and that at least one key succeeded.
	 */
	public void writeLog(AfterDoOperationEventArgs evt, String opName,String operationStatus){
		//先取出单据信息，然后写日志
		Save source = (Save) evt.getSource();
		String entityId = source.getEntityId();
		Long id =(Long) evt.getOperationResult().getSuccessPkIds().get(0);
		QFilter qf = new QFilter("id", "=", id);
		DynamicObject dy = QueryServiceHelper.queryOne(entityId,"name",new QFilter[]{qf});
		writeOperationLog(opName,evt.getOperationResult().getBillNos().get(0L), dy.getString("name") ,operationStatus);
	}


	/**
	 * Writes one application log entry for the model passed in KEY_MODEL_ID, tagged with this
	 * form's entity number.
	 */
	public void writeLog(String opName, String opDescriotion){
		String modelid = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,Long.parseLong(modelid),getBizEntityNumber());
		logService.addLog(logInfo);	
	}
	
		/**
		 * The description has the form "<number label> <objNumber>，<opName><success text>".
		 */
		public void writeSuccessLog(String opName, String objNumber) {
	    	writeLog( opName, String.format("%1$s %2$s，%3$s%4$s", 
	    			ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_7", "fi-bcm-formplugin", new Object[0])
	    			, objNumber, opName, ResManager.loadKDString("成功", "AdjustPaperTemplateAssignPlugin_8", "fi-bcm-formplugin", new Object[0])));		
	    }
		
		
	    /**
	     * Same layout as writeSuccessLog, but it ends with the failure text.
	     */
	    public void writeFailLog(String opName, String objNumber) {
	    	writeLog( opName, String.format("%1$s %2$s，%3$s%4$s", 
	    			ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_7", "fi-bcm-formplugin", new Object[0])
	    			, objNumber, opName,ResManager.loadKDString("失败", "AdjustPaperTemplateAssignPlugin_9", "fi-bcm-formplugin", new Object[0])));		
	    }
	    
	    /**
	     * Like writeLog, but the caller chooses the entity number on the entry.
	     */
	    public void writeLogWithEntityNumber(String entityNumber,String opName, String opDescriotion){
			String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			ILogService logService = ServiceFactory.getService(ILogService.class);
			AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,Long.parseLong(modelId),entityNumber);
			logService.addLog(logInfo);	
		} 
	
	    /**
	     * The result text is passed to ResManager.loadKDString with an empty key and then appended
	     * after the operation name.
	     */
	    public void writeOperationLog(String opName, String objNumber,String objName, String result){
	    	writeLog(opName,objNumber + " " + objName + "," + opName +ResManager.loadKDString(result, "", "fi-bcm-formplugin", new Object[0]));
	    }
	    
	    /**
	     * Writes a short description made of the operation name followed by the result text.
	     */
	    public void writeOperationLog(String opName,String result){
	    	writeLog(opName,opName + ResManager.loadKDString(result, "", "fi-bcm-formplugin", new Object[0]));
	    }
	    
	    
	    /**
	     * Same layout as writeSuccessLog, with a comma before the success text, written under the
	     * given entity number.
	     */
	    public void writeSuccessLogWithEntityNumber(String entityNumber,String opName, String objNumber) {
	    	writeLogWithEntityNumber(entityNumber, opName, String.format("%1$s %2$s，%3$s,%4$s", 
	    			ResManager.loadKDString("编号", "AdjustPaperTemplateAssignPlugin_7", "fi-bcm-formplugin", new Object[0])
	    			, objNumber, opName, ResManager.loadKDString("成功", "AdjustPaperTemplateAssignPlugin_8", "fi-bcm-formplugin", new Object[0])));		
	    }
	
	/**
	 * Clears and reloads both grids from storage for the currently chosen templates.
	 */
	private void refreshAllBillList() {
		refreshRightBillList();
		refreshLeftBillList();
	}
	
	/**
	 * Rebuilds the left grid from bcm_templateassignrecord rows of this model and the chosen
	 * templates.
	 */
	private void refreshLeftBillList(){
		String suffix = suffix(Boolean.FALSE);
		getModel().deleteEntryData("entryentity" + suffix);
		QFilter filter = new QFilter("model", "=", getModelId());
		String selectProperties = "id,entity,template.id,template.name,template.number,range,isexcept,property,propertyvalue";
		QFilter filter1 = getTemQueryFilter("template");
		// With no chosen template, the "1 != 1" condition matches nothing, so the grid stays
		// empty.
		if(filter1 == null) {
			filter.and(new QFilter("1","!=",1)); 
		}else {
			filter.and(filter1);
		}
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_templateassignrecord", selectProperties, filter.toArray());
		for (DynamicObject dy : load) {
			int newEntryRow = getModel().createNewEntryRow("entryentity" + suffix);
			getModel().setValue("assignid" + suffix, dy.getLong("id"), newEntryRow);
			getModel().setValue("templateid" + suffix, dy.getLong("template.id"),newEntryRow);
			getModel().setValue("templatenumber" + suffix, dy.getString("template.number"),newEntryRow);
			getModel().setValue("templatename" + suffix, dy.getString("template.name"),newEntryRow);
			getModel().setValue("entityid" + suffix, dy.getLong("entity"),newEntryRow);
			getModel().setValue("pid" + suffix, dy.getLong("property"), newEntryRow);
			// Property 0 means a plain organization, whose number, name and long number come from
			// the entity member cache.
			if(dy.getLong("property") == 0) {
				IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelId(), dy.getLong("entity"));
				getModel().setValue("entitynumber" + suffix, entity.getNumber(),newEntryRow);
				getModel().setValue("entityname" + suffix, entity.getName(),newEntryRow);
				getModel().setValue("entitylongnumber" + suffix, entity.getLongNumber(),newEntryRow);
			}else {
				// For property values, shows "parent:value". For example, property "P1" with value
				// "V2" gives the number "P1:V2". A value without a parent repeats itself, as in
				// "V2:V2".
				IDNumberTreeNode oNode = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", getModelId()).getOrDefault(dy.getLong("propertyvalue"), IDNumberTreeNode.NotFoundTreeNode);
				IDNumberTreeNode pNode = oNode.getParent();
				if(pNode == null || pNode == IDNumberTreeNode.NotFoundTreeNode) {
					pNode = oNode;
				}
				getModel().setValue("entitynumber" + suffix, pNode.getNumber() + ":" + oNode.getNumber(), newEntryRow);
				getModel().setValue("entityname" + suffix, pNode.getName() + ":" + oNode.getName(), newEntryRow);
			}
			getModel().setValue("range" + suffix, dy.getInt("range"), newEntryRow);
			getModel().setValue("rangetext" + suffix, RangeEnum.getRangeByVal(dy.getInt("range")).getName(), newEntryRow);
			getModel().setValue("isexcept" + suffix, dy.getLong("isexcept"), newEntryRow);
		}
	}
	
	/**
	 * Rebuilds the right grid from bcm_merge_assign_data records of type "1" that belong to the
	 * chosen templates. The records are loaded with their entry rows.
	 */
	private void refreshRightBillList() {
		String suffix = suffix(Boolean.TRUE);
		getModel().deleteEntryData("entryentity" + suffix);
		QFilter filter = new QFilter("model", "=", getModelId());
		String selectProperties = "mergeorg.id,mergeorg.name,mergeorg.number,mergeorg.longnumber,belongid,isexcept,entryentity.entity,entryentity.range,entryentity.property1,entryentity.propertyvalue1";
		filter = new QFilter("type", "=", "1");
		QFilter filter1 = getTemQueryFilter("belongid");
		if(filter1 == null) {
			filter.and(new QFilter("1","!=",1)); 
		}else {
			filter.and(filter1);
		}
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_merge_assign_data", selectProperties, filter.toArray());
		Set<Long> templateIds = Arrays.stream(load).map(e -> e.getLong("belongid")).collect(Collectors.toSet());
		// Template numbers and names are fetched once for all loaded records, as a map keyed by
		// id.
		Map<Object, DynamicObject> templateMaps = BusinessDataServiceHelper.loadFromCache(getTemplateEntityName(), "id,name,number", new QFilter[] {new QFilter("id", "in",templateIds)});
		for (DynamicObject dy : load) {
			int newEntryRow = getModel().createNewEntryRow("entryentity" + suffix);
			getModel().setValue("assignid" + suffix, dy.getLong("id"), newEntryRow);
			long templateId = dy.getLong("belongid");
			getModel().setValue("templateid" + suffix, templateId, newEntryRow);
			DynamicObject temp = templateMaps.get(templateId);
			// A record whose template is not in the map keeps an empty template number and name.
			if(temp != null) {
				getModel().setValue("templatenumber" + suffix, temp.getString("number"), newEntryRow);
				getModel().setValue("templatename" + suffix, temp.getString("name"), newEntryRow);
			}
			getModel().setValue("entityid" + suffix, dy.getLong("mergeorg.id"),newEntryRow);
			getModel().setValue("entitynumber" + suffix, dy.getString("mergeorg.number"),newEntryRow);
			getModel().setValue("entityname" + suffix, dy.getString("mergeorg.name"),newEntryRow);
			getModel().setValue("entitylongnumber" + suffix, dy.getString("mergeorg.longnumber"), newEntryRow);
			getModel().setValue("isexcept" + suffix, dy.getLong("isexcept"), newEntryRow);
			DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
			// A record without entries has no stored range, and only the VALUE_20 name is shown.
			if(CollectionUtils.isEmpty(entryentity)) {
				getModel().setValue("rangetext" + suffix, RangeEnum.VALUE_20.getName(), newEntryRow);
			}else {
				SchemeContext schemeContext = new SchemeContext(getModelId());
				// Each entry is keyed by its entity id, or by its property value id when the
				// entity id is 0, and maps to its range. On a duplicate key the first entry is
				// kept.
				Map<Long,Integer> collect = entryentity.stream().collect(Collectors.toMap(e -> e.getLong("entity_id") != 0L? e.getLong("entity_id") : e.getLong("propertyvalue1_id"), v -> v.getInt("range"),(o1,o2)->o1));
				DimensionScope ds = new DimensionScope(getModelId() + "",schemeContext.getDimensionByNumber("Entity"),collect);
				this.getModel().setValue("rangetext11", ds.toString(),newEntryRow);
				this.getModel().setValue("range11", ObjectSerialUtil.toByteSerialized(ds),newEntryRow);
			}
			
		}
	}
	/**
	 * Returns an "in" filter on the given column for the chosen templates, or null when none is
	 * chosen.
	 */
	private QFilter getTemQueryFilter(String columnname) {
		List<String> rows = getTemSelectedAndResultList();
		QFilter filter = null;
		if (!rows.isEmpty()) {
			filter = new QFilter(columnname, "in", LongUtil.toLongList(rows).toArray());
		}
		return filter;
	}
	
	/**
	 * 获取选中的模板ID列表
	 *
	 */
	private List<String> getTemSelectedAndResultList(){
		// Uses the tree's selected node ids. When there are none, it falls back once to a JSON id
		// list cached under "templeteids", which is removed after it is read.
		TreeView tree = this.getControl(ctl_temcatalogtree);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			String cache = this.getPageCache().get("templeteids");
			tids = StringUtils.isNotEmpty(cache) ? (List<String>) SerializationUtils.fromJsonString(cache,List.class) : new ArrayList<>(10);
			this.getPageCache().remove("templeteids");
		}
		// Only the two category ids are stripped here; the root id "0" is not removed.
		tids.remove(TREE_MERGE_NODE_ID);
		tids.remove(TREE_ISLEAF_NODE_ID);
		return tids;
	}

	@Override
	public long getModelId() {
		// Reads the model id that afterCreateNewData cached.
		return ConvertUtil.convertStrToLong(this.getPageCache().get("KEY_MODEL_ID"));
	}

	
	
	/**
	 * Requires at least one chosen template other than the root and category nodes. It also counts
	 * how many of the chosen ids still exist in the template entity.
	 */
	private boolean checkLeftTreeNode() {
		TreeView tree = this.getControl(ctl_temcatalogtree);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		tids.remove("0");
		tids.remove(TREE_MERGE_NODE_ID);
		tids.remove(TREE_ISLEAF_NODE_ID);
		if (tids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左树模板。", "AdjustPaperTemplateAssignPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		QFilter qf = new QFilter("id", "in", LongUtil.toLongList(tids));
		int count;
		// The DataSet is closed by try-with-resources once it has been counted.
		try (DataSet ds = QueryServiceHelper.queryDataSet(getTemplateEntityName(), getTemplateEntityName(), "id", qf.toArray(), null)) {
			count = ds.count("id", false);
		}
		// When some templates no longer exist, a tip is shown but the method still returns true.
		if(count < tids.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("选择左树模板数据存在删除的，请重进入分配界面。", "AdjustPaperTemplateAssignPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
		return true;
	}
	
	/**
	 * The left grid is always allowed. The right grid is allowed only when the cached category is
	 * "1" and at least one chosen template has a process number that OrgRelaProcessMembPool treats
	 * as a relation process.
	 */
	private boolean checkCanOp(boolean dataRange) {
		if (dataRange) {
			boolean isMerge = TREE_MERGE_NODE_ID.equals(this.getPageCache().get(TREE_TEMPLATE_TYPE_CACHE));
			if(isMerge) {
				Collection<DynamicObject> templateCollect = querySelectedTemplates();
				if(templateCollect.stream().anyMatch(e -> {
					String processNumber = BusinessTypeEnum.searchByName(e.getString("bussnesstype")).getProcessNumber();
					if(OrgRelaProcessMembPool.isRelaProcess(processNumber) ) {
						return true;
					}
					return false;
				})) {
					return true;
				}
			}
			this.getView().showTipNotification(ResManager.loadKDString("非父_子分录不可以对数据范围进行操作。", "AdjustPaperTemplateAssignPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * Opens an organization picker whose result returns under "ccb_selectmember" plus the grid
	 * suffix. The right grid uses a single-member form and the left grid a multi-member form.
	 */
	private void actionSelectOrg(boolean dataRange) {
		if (!checkLeftTreeNode() || !checkCanOp(dataRange)) {
			return;
		}
		boolean isMerge = TREE_MERGE_NODE_ID.equals(this.getPageCache().get(TREE_TEMPLATE_TYPE_CACHE));
		String formId = dataRange  ? "bcm_singlemember_noleaf" : "bcm_mulmemberf7base_dis";
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParam("dimension", "1");
		// For the category "1", the picker also receives the setRange10_110 flag and a filter that
		// keeps only non-leaf members.
		if (isMerge) {
			formShowParameter.setCustomParam("setRange10_110", "1");
			formShowParameter.setCustomParam("customFilter", new QFilter("isleaf", "!=", true).toSerializedString());
		}
		if (dataRange) {
			// The right picker needs the model's Entity dimension: its member model, id and dseq
			// are loaded from bcm_dimension.
			QFilter numberFilter = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
			numberFilter.and("model", "=", getModelId());
			DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { numberFilter });
			formShowParameter.setCustomParam("entity", dim.getString("membermodel"));
			formShowParameter.setCustomParam("modelId", getModelId());
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam("dimId", dim.getLong("id"));
			formShowParameter.setCustomParam("f7Value", dim.getInt("dseq"));
		}
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "AdjustPaperTemplateAssignPlugin_13", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember" + suffix(dataRange));
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * Maps the grid choice to its key suffix, which all grid field and control keys share.
	 */
	private String suffix(boolean dataRange) {
		return dataRange ? "11" : "1";
	}
	
	/**
	 * Asks for confirmation before removing the selected rows of one grid. The grid suffix travels
	 * in the callback id.
	 */
	private void actionDeleteOrg(boolean dataRange) {
		if (!checkLeftTreeNode() || !checkCanOp(dataRange)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity" + suffix(dataRange));
		int[] rows = entryGrid.getSelectRows();
		if (rows.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移除记录的数据行。", "AdjustPaperTemplateAssignPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "AdjustPaperTemplateAssignPlugin_15", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,  new ConfirmCallBackListener("delete_comfirm&" + suffix(dataRange), this));
	}

	/**
	 * Opens the assignment detail for the left grid's selected rows, or for all rows when none is
	 * selected.
	 */
	private void actionViewDetail() {
		if (!checkLeftTreeNode()) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity" + suffix(false));
		FormShowParameter param = new FormShowParameter();
		param.setFormId(getTemplateAssignDetailEntityName());
		param.setCaption(ResManager.loadKDString("模板分配详情", "AdjustPaperTemplateAssignPlugin_16", "fi-bcm-formplugin", new Object[0]));
		int[] rows = entryGrid.getSelectRows();
		DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
		List<Long> ids = new ArrayList<>();
		if (rows.length <= 0) {
			if (dataEntitys.length > 0) {
				for (DynamicObject dataEntity : dataEntitys) {
					// Rows with assignid1 equal to 0 have not been saved yet and are skipped.
					if (dataEntity.getLong("assignid1") != 0L) {
						ids.add(dataEntity.getLong("assignid1"));
					}
				}
			}
		} else {
			for (int row : rows) {
				if (dataEntitys[row].getLong("assignid1") != 0L) {
					ids.add(dataEntitys[row].getLong("assignid1"));
				}
			}
		}
		// Keeps only the stored records whose isexcept is "0", and passes their ids to the detail
		// form as JSON.
		List<Object> id2s = QueryServiceHelper.queryPrimaryKeys("bcm_templateassignrecord",new QFilter[] { new QFilter("id", "in", ids).and("isexcept", "=","0")},	null, -1);
		param.setCustomParam("ids", SerializationUtils.toJsonString(id2s));
		param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	/**
	 * 设置左树
	 *
	 */
	private void setLeftTemplateTree(Long modelid) {
		// Builds the tree: root "0" holds categories "1" and "2", and each template becomes a leaf
		// under one of them. The tree is then shown and cached for searching.
		DynamicObjectCollection temlist = getTemplateColls(modelid);
		TreeNode rootNode = new TreeNode("", "0",TemplateCatalogEnum.PRTADJUST.getLocaleName());
		TreeNode mergeNode = new TreeNode(rootNode.getId(), "1",ResManager.loadKDString("抵销类分录模板", "AdjustPaperTemplateAssignPlugin_17", "fi-bcm-formplugin", new Object[0]));
		mergeNode.setIsOpened(true);
		TreeNode isleafNode = new TreeNode(rootNode.getId(), "2",ResManager.loadKDString("调整类分录模板", "AdjustPaperTemplateAssignPlugin_18", "fi-bcm-formplugin", new Object[0]));
		isleafNode.setIsOpened(true);
		rootNode.addChildren(Arrays.asList(new TreeNode[] { mergeNode, isleafNode }));
		String processNumber = null;
		for (DynamicObject e : temlist) {
			if (!StringUtils.isEmpty(e.getString("bussnesstype"))) {
				processNumber = BusinessTypeEnum.searchByName(e.getString("bussnesstype")).getProcessNumber();
				// Templates with an empty business type are left out. DEJE, DADJ and relation
				// process numbers go under "1", and all other process numbers go under "2".
				if ("DEJE".equals(processNumber) || "DADJ".equals(processNumber) || OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
					// 合并类
					mergeNode.addChild(new TreeNode(mergeNode.getId(), e.getString("id"),e.getString("number") + "  " + e.getString("name")));
				} else {
					// 调整类
					isleafNode.addChild(new TreeNode(isleafNode.getId(), e.getString("id"),e.getString("number") + "  " + e.getString("name")));
				}
			}
		}
		TreeView tree = this.getControl(ctl_temcatalogtree);
		BCMTreeUtils.spreadAllNode(rootNode);
		tree.addNode(rootNode);
		// Caches the tree as Base64, which searchTemplate reads back by text.
		this.getPageCache().put(TEMPLATE_TREE_MODEL_CACHE, SerializationUtils.serializeToBase64(rootNode));
		List<TreeNode> selNodes = new ArrayList<>();
		if(selNodes.size()<=0) {
			selNodes.add(rootNode);
		}
	}

	/**
	 * 获取调整模板集合
	 *
	 * @param modelId 模型ID
	 */
	private DynamicObjectCollection getTemplateColls(Long modelId) {
		// Restricts templates to this model and the adjustment template type, and removes those
		// blocked by the permission filter. The results are sorted by number.
		QFilter filter = new QFilter("model", "=", modelId);
		Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
		// When the form was opened with "tpks", only those template ids are listed.
		if (pks != null) {
			filter.and("id", "in", pks);
		}
		filter.and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
		filter.and(getTemplatePermclassQFilter("id"));
		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id, name, number,templatecatalog,templatecatalog.longnumber,versionnumber,group,bussnesstype";
		return QueryServiceHelper.query(getTemplateEntityName(), selectFields, filters, "number");
	}

	/**
	 * 单据标识
	 */
	public String getBillForm() {
		// Entity that stores the left grid's assignment records.
		return "bcm_templateassignrecord";
	}

	/**
	 * 模板实体标识
	 */
	public String getTemplateEntityName() {
		// Template entity that the tree, the template queries and the existence check all read.
		return "bcm_papertemplate";
	}

	/**
	 * 分配详情实体标识
	 */
	public String getTemplateAssignDetailEntityName() {
		// Form opened by actionViewDetail to show the details of an assignment.
		return "bcm_adjusttmpassigndetail";
	}
}
