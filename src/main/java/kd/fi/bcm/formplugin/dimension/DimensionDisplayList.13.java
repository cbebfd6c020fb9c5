package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
	
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	/**
	 * Page cache key that holds the current dimension id as a string.
	 */
	protected static String dimensionCacheKey = "select";
	/**
	 * Page cache key that holds the member tree entity id shown in the list.
	 */
	protected static String memberformCacheKey = "memberformCache";

	
	
	/**
	 * 查询成员字段
	 */
	public String getSelectMemberFields(String menberentityid) {
		String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension"
				+ " ,dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2,dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4,dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,"
				+ "dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6,dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8,dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
		// Each member tree adds its own columns to the common list; a tree that matches none of
		// these checks gets only the common list.
		if ("bcm_entitymembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields
					+ ",cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
		}
		if ("bcm_accountmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",accounttype,drcrdirect,datatype";
		}
		if ("bcm_periodmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",effdate,expdate"; // 生效日期和失效日期
		}
		if ("bcm_scenemembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",enablehisrec,dchangetype";
		}
		
		if("bcm_eb_versionmembertree".equals(menberentityid)) {
			selectMemberFields = selectMemberFields + ",vtype"; // 版本成员树内容
		}
		
		if("eb_datetypemembertree".equals(menberentityid)) {
			// For the date type tree the whole field list is replaced, not appended to, so none of
			// the dpropertyid fields are queried for it.
			selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description,versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1"; // 日期类型成员树内容
		}
		return selectMemberFields;

	}

	/**
	 * 树型节点展开事件
	 *
	 * @param evt
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		String dimId = getPageCache().get(dimensionCacheKey);
		DynamicObject rowObj = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
		// 下级已加载则直接返回
		try {
			DynamicObject next = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
			// A following row that is a child of this node and has a non-blank number means the
			// children are already loaded, so nothing is queried. A child row with a blank number
			// does not count as loaded.
			if (next != null && (next.getLong("pid") == rowObj.getLong("id")) && StringUtils.isNotEmpty(next.getString("number").trim())) {
				return;
			}
		} catch (Throwable t) {
			log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
		}
		long memberId = rowObj.getLong("id");
		String storageType = rowObj.getString("storagetype");
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and(new QFilter("dimension", "=", Long.parseLong(dimId)));
		// The query returns the expanded member itself plus its direct children, not deeper
		// levels, so the result always holds one more record than the number of children.
		QFilter memFilter = new QFilter("parent","=",memberId).or(new QFilter("id","=",memberId));
		filter.and(memFilter);
		filter.and(new QFilter("status", "!=", "A"));
		String entityName = getPageCache().get(memberformCacheKey);
		// 组织成员树不展示已失效的组织
		if("bcm_entitymembertree".equals(entityName)) {
			filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
		}
		String fields = getSelectMemberFields(entityName);
		// Sorting by dseq keeps the inserted rows in the same order as the member sequence.
		DynamicObjectCollection members = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
		// No record means the member no longer matches the filter, so no rows are inserted.
		if (members.size() == 0) {
			return;
		}
		String appId = this.getView().getFormShowParameter().getAppId();
		List<String> properties = getProperties(entityName, appId);
		TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), rowObj.getLong("id"), storageType, entityName);
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
		// After the refresh, the children sit from rowKey + 1 onward. Because the member itself is
		// in the result, size - 1 rows are collapsed. For example, a node at row 5 with 3 children
		// returns 4 records, and rows 6, 7 and 8 are collapsed.
		this.getView().updateView("treeentryentity", evt.getRowKey());
		// 收起展开的子节点
		this.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
		// 设置新展开的节点选中
		int[] selectRows = treeEntry.getSelectRows();
		// The expanded row is added to the rows already selected instead of replacing them, and it
		// becomes the focused row.
		int[] newSelectRows = new int[selectRows.length + 1];
		System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
		newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
		treeEntry.selectRows(newSelectRows, evt.getRowKey());
		// Records the expanded node id so later loads know which nodes are open.
		VirtualLoadingUtil.cacheExpendIds(getView(), LongUtil.toLong(evt.getNodeId()));

	}

	/**
	 * 收起展开子节点
	 *
	 * @param beginRow
	 *            起始
	 * @param rowCount
	 *            个数
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// The caller passes the child count, which is never negative, because the query always
		// includes the member itself.
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
	}
	
	/**
	 * 显示批量上传页面按钮的后台操作
	 */
	private void invokeOperation() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_batch_bos_importstart");
		Map<String, Object> parameter = new HashMap<String, Object>();
		List<Object> plugins = new ArrayList<Object>();
		// A LinkedHashMap keeps the plugin keys in the order they are put.
		Map<String, Object> plugin = new LinkedHashMap<String, Object>();
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", getPluginClassName());
		plugin.put("Enabled", true);
		plugin.put("rowKey", null);
		plugin.put("modelid", this.getModelId());
		plugins.add(plugin);
		parameter.put("plugins", plugins);
		showParameter.setCustomParams(parameter);
		DynamicObject selectDimension;
		if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))) {
			selectDimension = getDimension();
			showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
		} else {
			selectDimension = getDimension();
			// The import form id comes from the tree id, for example bcm_accountmembertree becomes
			// bcm_accountmemberimp. Every occurrence of "tree" is replaced, so extension
			// structures are handled separately above.
			showParameter.setCustomParam("BillFormId",
					getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
		}
		if (selectDimension != null) {
			showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
		}
		showParameter.setCustomParam("ServiceAppId", this.getBizAppId());
		showParameter.setCustomParam("modelid", this.getModelId());
		// Throws if the dimension id is not in the page cache.
		showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
		showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(this.getBizAppId()).getOIndex());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("isfileimport", "1");
		// The close callback key lets the callback handler recognise the return from the import
		// form.
		showParameter.setCloseCallBack(new CloseCallBack(this,"isfileimport"));
		this.getView().showForm(showParameter);
	}
	
	/**
	 *  获取批量导入插件的类名
	 * @return 当前成员实体对应的批量导入插件类名
	 */
	@SDKMark
	public String getPluginClassName() {
		
		// A switch on a null string throws NullPointerException, so the member form cache must be
		// set before this runs.
		switch (getPageCache().get(memberformCacheKey)) {
		case "bcm_entitymembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
			
		case "bcm_accountmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
			
		case "bcm_changetypemembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
			
		case "bcm_userdefinedmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
			
		case "bcm_icmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
			
		case "bcm_currencymembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
		case "bcm_audittrialmembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
		case "bcm_scenemembertree":
			return "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
		case "bcm_structofextend":
			return "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
		default:
			break;
		}
		// Trees not listed here get an empty class name.
		return "";
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		if (e.getKey().equals("bdcurrency")) {
			BasedataEdit edit = this.getView().getControl("bdcurrency");
			edit.setKey("bdcurrency");
			// The F7 listener is attached when the platform asks for the bdcurrency control, so
			// its selection goes through this plugin.
			edit.addBeforeF7SelectListener(this);
			e.setControl(edit);
		}
	}
	
	/**
	 * 在删除之前检查成员是否已有多维数据
	 * @param memberNums 要删除的成员的NUMBER集合
	 * @param dimensionNum 删除的维度的NUMBER
	 * @return 如果有true 不允许删，false 允许
	 */
	public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
		// Uses the number of the model on the current form to query OLAP data; a true result
		// blocks the delete.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
		String modelNum = dynamicObject.getString("number");
		return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
	}
	
	private void sychDimMember() {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId("bcm_sycndimensionmember");
		formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage); //主页新开页
		formShow.getOpenStyle().setTargetKey("_submaintab_");
		this.getView().showForm(formShow);
	}
	
	private void dimensionOrgView() {
		// 获取维度ID
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelID = getPageCache().get("KEY_MODEL_ID");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dimensionorgview");
		showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
		showParameter.setCustomParam("dimensionId", dimensionID);
		showParameter.setCustomParam("KEY_MODEL_ID", modelID);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); //主页新开页
		this.getView().showForm(showParameter);
	}

	/**
	 * 删除科目对应的组织科目信息
	 * @param pks 科目主键
	 */
	private void deleteAccountpart(Object[] pks) {
		// Null or empty keys are a no-op.
		if (pks == null || pks.length <= 0)
			return;
		String menberentityid = getPageCache().get(memberformCacheKey);
		// Applies only to the account member tree; other trees delete nothing here.
		if ("bcm_accountmembertree".equals(menberentityid)) {
			DynamicObjectType dtType = (DynamicObjectType) BusinessDataServiceHelper
					.newDynamicObject(menberentityid).getDataEntityType();
			Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
			DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
			// Only members whose storage type is STORAGE keep their accountpart_id. The rest are
			// dropped, and the account part records of the kept ones are deleted.
			pks=Arrays.asList(records).stream().filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype")))
							.map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
			DeleteServiceHelper.delete(
					BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
		}
	}

	/**
	 * 检查所选组织是否已被其他组织成员设置为控股组织
	 * @param dimensionID
	 * @param selectMemberId
	 */
	private void checkCtrlOrgNumber(String dimensionID, String selectMemberId){
		DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionID));
		String dimensionNum = dimension.getString("number");
		// Only the entity dimension is checked. If any entity member of the model already names
		// the selected member as its controlling org, adding a child is refused.
		if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("model.id","=", getModelId());
			qfBuilder.add("ctrlorg","=", LongUtil.toLong(selectMemberId));
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
			if (org != null) {
				throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。","DimensionDisplayList_158", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * 构造组织视图
	 */
	protected void buildCslTree() {
		TreeView treeView = this.getControl("cslschemetree");
		long modelId = this.getModelId();
		// A model id of 0 means no model, so the tree is left empty.
		if(modelId == 0)
			return;
		try {
			TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
			IPageCache pageCache = this.getPageCache();
			String schemeId = pageCache.get("csltreenodeclick");

			// 组织视图根节点保存
			pageCache.put("cache_root", root.getId());

			// A node clicked earlier in this page takes precedence over the cslschemeId form
			// parameter.
			if (StringUtils.isEmpty(schemeId))
				schemeId = (String) this.getFormCustomParam("cslschemeId");
			TreeNode node = root;
			List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
			// With no remembered or passed id, the first enabled node of type 1 is chosen. If none
			// exists, the root stays selected, and the choice is cached so later builds reuse it.
			if (schemeId == null) {
				// 找到有效的组织视图
				for (TreeNode tn : nodeList) {
					DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()),
							"bcm_cslscheme");
					if (scheme != null && scheme.getBoolean("isenable")
							&& scheme.getInt("nodetype") == 1) {
						node = tn;
						break;
					}
				}
				pageCache.put("csltreenodeclick", node.getId());
			} else {
				// 定位
				for (TreeNode tn : nodeList) {
					if (tn.getId().equals(schemeId)) {
						node = tn;
						break;
					}
				}
			}

			treeView.expand(root.getId());

			treeView.focusNode(node);

			// Fires the node click so the selection loads as if the user had clicked it.
			treeView.treeNodeClick(node.getParentid(), node.getId());
			this.getView().setEnable(Boolean.valueOf(true), "baritemaddscheme");
		} catch (KDBizException ex) {
			this.getView().setEnable(Boolean.valueOf(false), "baritemaddscheme");
			this.getView().showErrorNotification(ex.getMessage());
		}
	}
	
	/**
	 * 新增组织分类
	 */
	private void addCslSchemeGroup() {
		// 检查体系是否存在
		if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		
		TreeView treeView = this.getControl("cslschemetree");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if(Objects.isNull(focusNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf = new QFilter("id", "=", focusNodeId);
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
		// Nodes of type 1 are views; categories can be added only under other node types.
		if(scheme.getInt("nodetype") == 1){
			this.getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_161", "fi-bcm-formplugin", new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bcm_cslscheme");
		parameter.setCustomParam("parent", focusNodeId);
		parameter.setCustomParam("model", this.getModelId());
		parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
		this.getView().showForm(parameter);

	}

	/**
	 * 编辑组织分类
	 */
	private void editCslSchemeGroup() {
		TreeView treeView = this.getControl("cslschemetree");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (Objects.isNull(focusNodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类。", "DimensionDisplayList_162", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(focusNodeId)) });
		// The focused node may have been deleted since the tree was drawn.
		if(dy==null){
			this.getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("bcm_cslscheme");
		baseShowParameter.setPkId(focusNodeId);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
		baseShowParameter.setStatus(OperationStatus.EDIT);
		// Only type "0" nodes get the category caption; other nodes keep the default one.
		if ("0".equals(dy.getString("nodetype"))) {
			baseShowParameter.setCaption(ResManager.loadKDString("组织视图分类", "DimensionDisplayList_207", "fi-bcm-formplugin", new Object[0]));
		}
		this.getView().showForm(baseShowParameter);

	}
	
	
}
