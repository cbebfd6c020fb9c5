/*
 * Assigns cycle tables to organisations within one model and reverses such assignments. A tree of
 * cycle tables and an entry grid of chosen organisation rows both drive one bill list. Every tree
 * check, grid row click, organisation change or view switch calls refreshBillList, whose filter
 * listener rebuilds the list query from the current tree and grid selection. Distributing crosses
 * each selected table with each selected organisation row, drops pairs already stored, saves the
 * rest in a transaction and refreshes task status and the dispense cache. The page cache holds the
 * model id, the serialized tree root and the search position, so afterCreateNewData has to run
 * before search, details or reverse distribution.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.FormUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Apart from the two final listener fields, the plugin keeps no instance state; anything needed
 * across requests goes through the page cache.
 */
public class CycleTableDisEntityPlugin extends AbstractBaseFormPlugin {

	private static final String ID = "id"; 
	private static final String NAME = "name"; 
	private static final String NUMBER = "number"; 
	private static final String MODEL = "model";
	private static final String ENTITY = "entity";
	/**
	 * Page-cache key for the serialized tree root; searchTemplate reads the same key written as a
	 * literal.
	 */
	private static final String ROOT_NODE = "rootNode";
	private static final String CYCLETABLE = "cycletable";
	/**
	 * Page-cache key for the serialized SearchResult, so the up and down arrows can continue a
	 * search made in an earlier request.
	 */
	private static final String CACHE_SEARCH = "cache_search";
	private static final String RANGE = "range";
	private static final String COPY_FROM = "copyfrom";
	private static final String RANGE_VALUE = "rangevalue";
	/**
	 * Entity names: the cycle table master data and the assignment records that the bill list
	 * shows and this form creates and deletes.
	 */
	private static final String ENTITY_CYCLETABLE = "bcm_cycletable";
	private static final String ENTITY_CYCLETABLEDISENTITY = "bcm_cycletabledisentity";
	
    /**
     * Localized labels for the operation log: distribute and reverse distribute as the operation,
     * success and failure as the status.
     */
    private static final String getOperationSend() {
		return ResManager.loadKDString("分配", "DistributionPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}
    private static final String getOperationBackSend() {
		return ResManager.loadKDString("反分配", "DistributionPlugin_20", "fi-bcm-formplugin", new Object[0]);
	}
	private static final String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DistributionPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}
	private static final String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DistributionPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Control keys of the organisation entry grid and the cycle table tree, used for both reading
	 * selections and registering listeners.
	 */
	public static final String selectOrg_entityID = "dentity";
	public static final String cycleTable_treeID = "cycletabletree";
	private static final String  VIEW_COMBO ="viewcombo";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	public void initialize() {
		super.initialize();
	}
	
	public void registerListener(EventObject e){
		super.registerListener(e);
		this.addListeners();
	}

	/**
	 * 添加监听器
	 */
	private void addListeners() {
		this.addClickListeners("selectorg","deleteorg","deletedistribution","details","imageup", "imagedown");
		addItemClickListeners("toolbarap");
		TreeView tree = this.getControl(cycleTable_treeID);
		// Checking or unchecking a tree node changes the cycle table filter, so the list is
		// refreshed.
		tree.addTreeNodeCheckListener(treeNodeCheckListener);
		
		EntryGrid orgeg = this.getControl(selectOrg_entityID);
		// 为分录添加行点击事件
		orgeg.addRowClickListener(new RowClickEventListener() {
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				refreshBillList();
			}
		});
		BillList billList = getView().getControl("billlistap");  
		billList.addSetFilterListener(setFilterListener);
		
		//搜索框回车时检索套表树节点
		Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent evt) {
				String text = evt.getText();
				// Text made only of spaces passes this check and is searched as an empty string
				// after trim.
				if (text == null || "".equals(text)) {
					CycleTableDisEntityPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				} else {
					searchTemplate(text.trim());
				}
			}
		});
	}
	
	/**
	 * 检索套表树节点
	 */
	private void searchTemplate(String search) {
		TreeView tree = this.getControl(cycleTable_treeID);
		String rootNodeCache = this.getPageCache().get("rootNode");
		if(rootNodeCache!=null){
			// Searches a deserialized copy of the root cached by initCycleTableTree rather than
			// the live tree control.
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			
			List<TreeNode> hitNode = new ArrayList<TreeNode>(16);
			// 检索树节点
			root.getTreeNodeListByText(hitNode, search, 999);
			SearchResult result = null;
			if(!hitNode.isEmpty()){
				result = new SearchResult(hitNode);
				
				// Steps forward once in the new result and checks that node, so a successful
				// search selects a hit at once.
				TreeNode next = result.next(1);
				tree.checkNode(next);
				refreshBillList();
			}else{
				this.getView().showTipNotification( ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			// A failed search overwrites any earlier cached result, so the arrows no longer
			// continue an older search.
			this.getPageCache().put(CACHE_SEARCH, result==null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_distribute":// 分配
			distributeMember();
			break;
		default:
			break;
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		// Keys are lower-cased with a fixed locale so the match does not depend on the user's
		// locale.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "selectorg":
			//选择组织
			showSelectOrgView();
			break;
		case "deleteorg":
			//删除组织
			deleteOrgMember();
			break;
		case "deletedistribution":
			//反分配
			deleteDistribution();
			break;
		case "details":
			//分配详情
			showDetailsView();
			break;
		case "imageup":
			//查找上一个
			searchNext(-1);
			break;
		case "imagedown":
			//查找下一个
			searchNext(1);
			break;
		default:
			break;	
		}
	}

	/**
	 * 在搜索结果的基础上进行查找，如果没有先前的结果给出提示
	 * @param direction 查找方向
	 */
	private void searchNext(int direction) {
		IPageCache pageCache = this.getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if(searchResultCache!=null){
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			// The code treats a null from next as having reached the end in that direction, and
			// shows the first or last item tip to match.
			TreeNode next = result.next(direction);
			TreeView tree = this.getControl(cycleTable_treeID);
			if(next==null){
				if(direction>0){
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
				}	
			}else{
				tree.checkNode(next);
				// Besides checking the node, clicking it moves the tree focus to the hit.
				tree.treeNodeClick(next.getParentid(), next.getId());
				// Stores the result back after next, so the next arrow click starts from this
				// state.
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
			
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		
	}
		    	
	private void showDetailsView() {
		BillList billlist = (BillList) this.getControl("billlistap");
		Object[] ids;
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_disentity_details");
		param.setCaption(ResManager.loadKDString("套表分配详情","DistributionPlugin_25",FI_BCM_FORMPLUGIN, new Object[0]));
		// With no rows selected, details cover every row currently in the list; with, say, two
		// rows selected, only those two ids are passed.
		if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
			ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
		} else {
			ids = billlist.getSelectedRows().getPrimaryKeyValues();			
		}
		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		// The model id comes from the page cache filled in afterCreateNewData.
		param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	/**
	 * 反分配
	 */
	private void deleteDistribution() {
		BillList billlist = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if(CollectionUtils.isEmpty(list)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		// The callback id has to match the case in confirmCallBack, which performs the actual
		// delete.
		this.getView().showConfirm( ResManager.loadKDString("确认是否反分配？", "DistributionPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delete_comfirm", this));
	}

	/**
	 * 分配成员
	 */
	private void distributeMember() {
		List<Long> cycleTableList = getSelectedCycleTables();
		// Runs before the empty checks, so a selection holding only the root node ends in the
		// select tables tip.
		checkRoot(cycleTableList);
		List<DynamicObject> orgList = getOrgSelectedAndResultList();
		if(cycleTableList.isEmpty()){
			this.getView().showTipNotification( ResManager.loadKDString("请选择要分配的套表。", "DistributionPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		if(orgList.isEmpty()){
			this.getView().showTipNotification( ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		//获取分配的套表编码和名称
		QFilter qcf = new QFilter(ID, QCP.in,cycleTableList);
		// Table numbers and names are read only for the operation log.
		DynamicObjectCollection data = QueryServiceHelper.query( ENTITY_CYCLETABLE, NUMBER + ", " + NAME, new QFilter[] { qcf });
		// One success entry per table is written before the records are built and saved; any
		// exception then adds one failure entry per table and is rethrown.
		try {
			for(int i = 0; i < data.size(); i++) {
				writeOperationLog(getOperationSend(), data.get(i).getString(NUMBER), data.get(i).getString(NAME), getOperationStstusSuccess());
			}
			List<DynamicObject> disList = mergeResult(orgList,cycleTableList);
			saveDistributeRecord(disList,cycleTableList);
		} catch (Exception e) {
			for(int i = 0; i < data.size(); i++) {
				writeOperationLog(getOperationSend(), data.get(i).getString(NUMBER), data.get(i).getString(NAME), getOperationStstusFail());
			}
			throw e;
		}
		
	}

	/**
	 * 检查分配的套表中是否有root层套表
	 * @param cycleTableList
	 */
	private void checkRoot(List<Long> cycleTableList) {
		QFilter qFilter = new QFilter(ID, QCP.in, cycleTableList);
		DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_CYCLETABLE, ID + ", " + NUMBER, new QFilter[] { qFilter });
		for(DynamicObject ct : data) {
			if("root".equals(ct.get(NUMBER))) {
				// getLong returns a long, which is boxed to Long, so this removes by value rather
				// than by index.
				cycleTableList.remove(ct.getLong(ID));
			}
		}
	}

	/**
	 * 获取选中的套表
	 */
	private List<Long> getSelectedCycleTables(){
		TreeView tree = this.getControl(cycleTable_treeID);
		// Tree node ids are strings and are converted to Long ids.
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		return DataTypeConvertUtil.convert(tids);
	}
	
	/**
	 * 获取选中的组织
	 */
	private List<DynamicObject> getOrgSelectedAndResultList() {
		EntryGrid eg = this.getControl(selectOrg_entityID);
		// Uses the grid's selected rows, not all rows; rows that return no entity are skipped.
		int[] rows = eg.getEntryState().getSelectedRows();
		List<DynamicObject> list = new ArrayList<>(16);
		for(int row : rows){
			DynamicObject dd = this.getModel().getEntryRowEntity(selectOrg_entityID, row);
			if(dd!=null){
				list.add(dd);
			}
		}
		return list;
	}
	
	/**
	 * 保存分配记录
	 * @param disList
	 * @param cycleTablelist 
	 */
	private void saveDistributeRecord(List<DynamicObject> disList, List<Long> cycleTablelist) {
		long modelid = getModelId();
		
		//重复性检查
		QFilter filter = new QFilter(MODEL, QCP.equals, modelid);
		QFilter ctFilter = new QFilter(CYCLETABLE, "in", cycleTablelist);
		QFilter[] filters = {filter, ctFilter};
		String selectFields = "id, entity, cycletable, range";
		// Loads existing assignments for this model and these tables to avoid saving duplicates.
		DynamicObjectCollection oldDisData = QueryServiceHelper.query(ENTITY_CYCLETABLEDISENTITY, selectFields, filters);
		// A new record counts as a duplicate when table, entity and range all match; for each
		// stored record only the first matching new record is removed, so an old (5, 9, "a") drops
		// one new (5, 9, "a").
		for(DynamicObject dis : oldDisData) {
			int index = 0;
			for(DynamicObject newDis : disList) {
				if (dis.getLong(CYCLETABLE) == newDis.getLong(CYCLETABLE) 
						&& dis.getLong(ENTITY) == newDis.getLong(ENTITY)
						&& dis.getString(RANGE).equals(newDis.getString(RANGE))) {
					disList.remove(index);
					break;
				}
				index ++;
			}
		}
		// When every pair already exists, nothing is saved, no message is shown and the list is
		// not refreshed.
		if(disList.isEmpty()){
			return ;
		}
		// Save, task status refresh and cache removal share one transaction; any exception marks
		// it for rollback and is rethrown.
		try( TXHandle tx = TX.required("bcm_actionsave") ){//保存分配数据
			try {
				DynamicObject[] newDis = disList.toArray(new DynamicObject[disList.size()]);
				Object[] oo = SaveServiceHelper.save(newDis);
				//刷新相关套表的任务状态
		    	Long[] templateids=new Long[newDis.length];
		    	int i = 0;
		    	for(DynamicObject dd:newDis){
		    		Long tempid = (Long) dd.getLong("cycletable");
		    		templateids[i] =tempid;
		    		i++;
		    	}
				MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateids);
				
				if (oo.length > 0) {
					this.getView().showSuccessNotification( ResManager.loadKDString("分配成功。", "DistributionPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
				}
				// The dispense cache is keyed by model number, looked up from the model id.
				AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelid));
			} catch (KDBizException e) {
				tx.markRollback();
			    throw e;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
		//刷新
		refreshBillList();
		
	}
	
	/**
	 * 刷新列表
	 */
	private void refreshBillList() {
		BillList billlist = (BillList) this.getControl("billlistap");
		
		//重新添加筛选事件
		billlist.addSetFilterListener(setFilterListener);
		billlist.refresh();
		//清空选择
		billlist.clearSelection();
	}
	

	/**
	 * 套表树节点勾选或取消勾选事件，刷新billlist
	 */
	private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {
		@Override
		public void treeNodeCheck(TreeNodeCheckEvent evt) {
			refreshBillList();
		}
	};
	
	/**
	 * 根据套表和组织filter进行数据查询刷新列表
	 */
	private final SetFilterListener setFilterListener = new SetFilterListener() {
		@Override
		public void setFilter(SetFilterEvent evt) {
			// Reads the view combo and list through the event source's view rather than this
			// plugin.
			Control source = (Control) evt.getSource();
			String viewid = (String) source.getModel().getValue(VIEW_COMBO);
			BillList billList = (BillList) source.getView().getControl("billlistap");
			List<QFilter> filters = evt.getQFilters();
			// Only for the view value "20" is the list's bill form id switched to the assignment
			// entity.
			if (viewid.equals("20")) {
				FormUtils.setBillFormId4FormBill(billList, "bcm_cycletabledisentity");
			}
			QFilter filter1 = getTemQueryFilter();
			QFilter filter2 = getOrgQueryFilter("oid");
			// No tables checked gives the never-true filter 1 != 1 and an empty list whatever
			// organisations are chosen; tables without organisations filter by tables only; both
			// together combine with and.
			if(filter1 == null && filter2 == null){
				filters.add(new QFilter("1", "!=", 1));
			}else if(filter1 == null){
				filters.add(new QFilter("1", "!=", 1));
			}else if(filter2 == null){
				filters.add(filter1);
			}else{
				filters.add(filter1.and(filter2));
			}
		}
	};

	/**
	 * 获取选择的套表列表进行过滤
	 */
	private QFilter getTemQueryFilter() {
		List<Long> rows = getSelectedCycleTables();
		QFilter filter = null;
		if(!rows.isEmpty()){
			// Filters the list by the ids of the checked tree nodes; none checked returns null.
			filter = new QFilter(CYCLETABLE, QCP.in,rows.toArray());
		}
		
		return filter;
	}
	
	/**
	 * 获取选择的组织列表进行过滤
	 * @param idname
	 */
	private QFilter getOrgQueryFilter(String idname) {
		List<DynamicObject> orglist = getOrgSelectedAndResultList();
		List<Long> mrows = new LinkedList<>();
		Long[] orgids = new Long[orglist.size()];
		for(int i = 0; i < orglist.size(); i++) {
			orgids[i] = orglist.get(i).getLong("oid");   
		}
		// Organisation members are loaded from cache by oid to read their copy source.
		Map<Object, DynamicObject> orgs =  BusinessDataServiceHelper.loadFromCache(orgids,"bcm_entitymembertree");
		for(DynamicObject org : orglist){
			DynamicObject nowOrg = orgs.get(org.getLong(idname));
			// A member copied from another shows assignments of its source: an oid 12 with
			// copyfrom id 7 filters on entity 7.
			if(nowOrg.get(COPY_FROM)!=null){
				mrows.add(nowOrg.getDynamicObject(COPY_FROM).getLong("id"));
			}else{
			    mrows.add(Long.valueOf(org.getString(idname)));
			}
		}
		QFilter filter = null;
		// No selected organisations returns null, which the filter listener treats as no
		// organisation condition.
		if(!mrows.isEmpty()){
			filter = new QFilter(ENTITY, QCP.in,mrows.toArray());
		}
		return filter;
	}

	/**
	 * 合并组织和套表进而生成分配记录
	 * @param orgList
	 * @param cycleTableList
	 */
	private List<DynamicObject> mergeResult(List<DynamicObject> orgList, List<Long> cycleTableList) {
		//加载组织成员，用于取复制来源
		Long[] orgids = new Long[orgList.size()];
		for(int i = 0; i < orgList.size(); i++) {
			orgids[i] = orgList.get(i).getLong("oid");
		}
		// The same cache lookup as the list filter, so records are saved under the copy source
		// where one exists.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids,"bcm_entitymembertree");
		
		List<DynamicObject> disList = new ArrayList<>(16);
		// Builds the cross product of tables and selected rows: 2 tables and 3 organisation rows
		// give 6 records.
		for(Long ct : cycleTableList){
			for(DynamicObject org : orgList){
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject(ENTITY_CYCLETABLEDISENTITY);
				// The entity is set only for rows whose pid is blank after trim; other rows get
				// range, table and model only.
				if (StringUtils.isEmpty(org.getString("pid").trim())) {
					DynamicObject nowOrg = orgs.get(org.getLong("oid"));
					if(nowOrg.get(COPY_FROM)!=null){
						distribute.set(ENTITY, nowOrg.getDynamicObject(COPY_FROM).get("id"));
					} else {
						distribute.set(ENTITY, org.get("oid"));
					}
				}
				// The range comes from each grid row's range value, so one organisation with two
				// ranges yields two records per table.
				distribute.set(RANGE, org.get(RANGE_VALUE));
				distribute.set(CYCLETABLE, ct);
				distribute.set(MODEL, getModelId());
				disList.add(distribute);
			}
		}
		return disList;
	}

	/**
	 * 显示组织选择模板.
	 */
	private void showSelectOrgView(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		// Parameters for the member selection form: dimension 1, rate scheme filtering and the
		// local radio hidden.
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCustomParam("isFilterRateScheme", java.lang.Boolean.TRUE);
		formShowParameter.setCustomParam("isHiddenLocalradio",Boolean.TRUE.toString());
		formShowParameter.setCaption( ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id selectmember is matched in closedCallBack to add the returned members to
		// the grid.
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		long modelid = getModelId();
		// Stored as a string for showDetailsView and deleteDisCT, which read it back from the page
		// cache.
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf((modelid)));
		TreeView treeView = (TreeView)getControl(cycleTable_treeID);
		// Clears the tree before building it so the root is added only once.
		treeView.deleteAllNodes();
		//初始化套表树
		initCycleTableTree();
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, QCP.equals, modelid);
		fp.setFilter(filter);
		BillList billList = getView().getControl("billlistap");  
		// The base filter limits the list to this model; setFilterListener adds the table and
		// organisation conditions on each query.
		billList.setFilterParameter(fp);  
		billList.addSetFilterListener(setFilterListener);
	}

	private void initCycleTableTree() {
		TreeView tree = (TreeView) this.getControl(cycleTable_treeID);
		TreeNode rootView = getCycleTableTree();
		// The root is cached before spreading, so searches work on the serialized tree as built.
		this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootView));
		BCMTreeUtils.spreadAllNode(rootView);
		tree.addNode(rootView);
	}
	
	public TreeNode getCycleTableTree(){
		TreeNode cycleTableTree = new TreeNode();
		// The always-true filter 1 = 1 lets buildOldTemplateTree load every cycle table of the
		// model with id, name, number and parent.
		TemplatePermCrossUtil.buildOldTemplateTree(getPageCache(), getModelId(), cycleTableTree, 
				this.getClass().getName(),ENTITY_CYCLETABLE, "id,name,number,parent", new QFilter("1", "=", 1), Collections.emptyMap());
		cycleTableTree.setText(getRootName());
		return cycleTableTree;
	}
	

	private String getRootName() {
		return ResManager.loadKDString("套表", "TemplateListPlugin_66",FI_BCM_FORMPLUGIN, new Object[0]);
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		// Switching the view combo refreshes the list so the filter listener can apply the form id
		// chosen for that view.
		case VIEW_COMBO:
			refreshBillList();
			break;
		default:
			break;
		}
	
	}


	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		IDataModel model = this.getModel();
		boolean isexist = false;
		// A set merges new and previously selected row indexes without duplicates; its order is
		// not kept.
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = this.getControl(selectOrg_entityID);
		int[] rows = eg.getSelectRows();
		for(DynamicObject newone : newdoc) {
			isexist = false;
			// 返回数据按列序号取值
			for(DynamicObject oldone : olddoc) {
				
				// Returned rows are read by column position: 3 is the entity, 4 the oid, 5 the
				// range and 6 the pid; a member already listed with the same oid and range is
				// skipped.
				if(newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get(RANGE_VALUE))) {
					isexist = true;
					break;
				}
			}
			if(!isexist) {
				// Each new member gets its own grid row, and its index is added so it ends up
				// selected.
				int index = model.createNewEntryRow(selectOrg_entityID);
				model.setValue(ENTITY, newone.get(3), index);
				model.setValue(RANGE_VALUE, newone.get(5), index);
				model.setValue("oid", newone.get(4), index);
				model.setValue("pid", newone.get(6), index);
				list.add(index);
			}
		}
		// Previously selected rows stay selected alongside the newly added ones.
		for(int t : rows){
			list.add(t);
		}
		if(list.isEmpty()){
			return ;
		}
		rows = new int[list.size()];
		int index=0;
		for(Integer row : list){
			rows[index++] = row;
		}
		// Selects all gathered rows and uses the first index from the set as the focus row.
		eg.selectRows(rows,rows[0]);
	}
	
	/**
	 * 删除组织
	 */
	private void deleteOrgMember(){
		EntryGrid eg = this.getControl(selectOrg_entityID);
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			this.getView().showTipNotification( ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		// Only grid rows are removed; saved assignments are untouched, and the refresh drops those
		// organisations from the list filter.
		this.getModel().deleteEntryRows(selectOrg_entityID, row);
		refreshBillList();
	}
	
	public void closedCallBack(ClosedCallBackEvent e){
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The current grid rows are read for every callback but used only to detect duplicates on
		// selectmember.
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(selectOrg_entityID);
		switch (actionId) {
		case "selectmember":// 选择成员
			// A null return, for example when the selector is closed without confirming, adds
			// nothing.
			if (e.getReturnData() != null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				selectOrgMember(olddoc, newdoc);	
				refreshBillList();
			} 
			break;
		default:
			break;
		}
	}
	
	public void confirmCallBack(MessageBoxClosedEvent e){
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "delete_comfirm":// 反分配确认
			deleteDisCT(e);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 反分配套表
	 * @param e
	 */
	private void deleteDisCT(MessageBoxClosedEvent e){
		// The delete runs only for a Yes result; any other answer does nothing.
		if(MessageBoxResult.Yes ==(e.getResult())){
			BillList billlist = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection listrows = billlist.getSelectedRows();
		    String selectFields = "id, entity, cycletable, range, cycletable.number, cycletable.name";
		    Object[] rows = listrows.getPrimaryKeyValues();
		    QFilter filter = new QFilter("id", "in", rows);
		    DynamicObjectCollection doc = QueryServiceHelper.query(ENTITY_CYCLETABLEDISENTITY, selectFields, new QFilter[] { filter });
		    List<Long> idList = new ArrayList<>(16);
		    // Keyed by table number, so several records of one table give a single log entry.
		    HashMap<String,String> numberNameMap = new HashMap<>(doc.size());
		    for(DynamicObject d : doc) {
		    	idList.add(d.getLong("id"));
		    	String cycletableName = d.getString("cycletable.name");
		    	String cycletableNumber = d.getString("cycletable.number");
		    	numberNameMap.put(cycletableNumber, cycletableName);
		    }
		    // When the selected ids match no stored records, nothing is deleted, yet the cache is
		    // still cleared and completion is shown.
		    if(!idList.isEmpty()) {
		    	try(TXHandle tx = TX.required("bcm_deleteDisCT")) {
		    		try {
			    		//根据id进行删除
				    	DeleteServiceHelper.delete(ENTITY_CYCLETABLEDISENTITY, new QFilter[] { new QFilter("id", "in",idList) });
				    	// The success log is written inside the transaction; any exception logs
				    	// failure per table, rolls back and is rethrown.
				    	backSendOpLog(numberNameMap, getOperationStstusSuccess());
				    } catch (KDBizException ex) {
				    	backSendOpLog(numberNameMap, getOperationStstusFail());
				    	tx.markRollback();
				    	throw ex;
				    } catch (Throwable ex) {
				    	backSendOpLog(numberNameMap, getOperationStstusFail());
				    	tx.markRollback();
				    	throw ex;
				    }
		    	}
		    }
			// The model id here is the string stored in afterCreateNewData.
			AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(this.getPageCache().get("KEY_MODEL_ID")));
			refreshBillList();
			this.getView().showSuccessNotification(ResManager.loadKDString("反分配完成。", "DistributionPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}
	
	/**
	 * 反分配成功失败 操作日志
	 * @param numberNameMap
	 * @param status
	 */
	private void backSendOpLog(HashMap<String, String> numberNameMap, String status) {
		// Writes one operation log entry per distinct table number with the given status.
		for(Map.Entry<String, String> numberName : numberNameMap.entrySet()) {
			writeOperationLog(getOperationBackSend(), numberName.getKey(), numberName.getValue(), status);
		}
	}
}
