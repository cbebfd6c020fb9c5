/*
 * Imports organization members from a selectable source tree into a model's entity member tree,
 * building on a base import plugin that moves nodes from a left tree to a right tree. The left
 * root comes from the default organization view. Deeper levels are fetched on expansion from the
 * organization view, from a budget view type, or from an entity named by the combo value.
 * afterCreateNewData fills the page cache with intercompany and MyCompany dimension ids, parent
 * ids and dseq counters, which createICMember reads and advances while afterSave creates the
 * matching intercompany, MyCompany and OLAP members. Left nodes whose numbers already occur in the
 * right tree are painted blue.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.lang.Lang;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * @description 组织导入插件
 */
public class OrgImportPlugin extends DimensionImportBasePlugin implements ClickListener, TreeNodeQueryListener{

	/**
	 * Logger used by setCreditAndOrgCode to record members whose code lookup gives no 18-character
	 * value.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(OrgImportPlugin.class);

	/**
	 * Page cache key under which cacheLeftIds stores the left tree's number-to-id map as JSON.
	 */
	private static final String leftTreeNodeIds = "leftTreeNodeIds";

	/**
	 * Reads the currency from the defaultcurrency field and throws a business exception instead of
	 * returning null, so callers always receive a currency object.
	 */
	@Override
    protected DynamicObject getDefaultCurrencyByF7() {
        DynamicObject defaultcurrency = (DynamicObject) getModel().getValue("defaultcurrency");
        if (defaultcurrency == null) {
            throw new KDBizException(ResManager.loadKDString("默认币别不能为空。", "OrgImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        return defaultcurrency;
    }

	/**
	 * Combo items are rebuilt by setComboList before the source field is made visible, so the
	 * first render already shows the localized fixed sources plus any extra ones.
	 */
	@Override
	public void initialize() {
		super.initialize();
		setComboList();
		getView().setVisible(true, "combofield");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Chooses which left nodes to recolour from the button key. With doAll, the left root and its
	 * direct children get strColor. Otherwise each case collects left node ids into bakNoteLst and
	 * passes them to the private overload with a colour fixed per case, so strColor is ignored
	 * outside doAll.
	 */
	@Override
	protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
		
		
		if (doAll) {
			setLeftTreeNoteColor(null, null, null, strColor, true);
		} else {
	
			List<String> bakNoteLst = new ArrayList<>();
			switch (key) {
			// The first selected node is walked as a subtree; for each node the existence check
			// accepts, the left id stored under its number is collected and that left node's
			// colour is cleared to the empty string.
			case "btnback":
				Map<String, String> leftCache = cacheLeftTree();
				TreeNode rightRoot = selectNode.get(0);
				getRightTreeSelNote(rightRoot, leftCache, bakNoteLst);// 收集右树中左树已有的节点
				setLeftTreeNoteColor(bakNoteLst, null, null, "", false);// 清除左树对应节点颜色
				break;
			case "btngo":
				// Ids of the selected nodes are used unchanged as left tree ids, so this branch
				// only colours nodes whose ids match ones in the cached left root.
				for (int i = 0; i < selectNode.size(); i++) {
					bakNoteLst.add(selectNode.get(i).getId());
				}
				setLeftTreeNoteColor(bakNoteLst, null, null, "blue", false);// 左树对应节点标蓝
				break;
			default:
				// Reached with the empty key from afterBindData and propertyChanged: the whole
				// cached right tree is scanned against a freshly rebuilt number map, so every left
				// node already present on the right is painted blue.
				Map<String, String> leftCache1 = cacheLeftTree();
				TreeNode rightRoot1 = getCacheRightRoot();
				getRightTreeSelNote(rightRoot1, leftCache1, bakNoteLst);// 收集右树中左树已有的节点
				setLeftTreeNoteColor(bakNoteLst, null, null, "blue", false);// 左树对应节点标蓝
				break;
			}
		}
	}

	/**
	 * Null tree or root arguments fall back to the treeleft control and the cached left root. In
	 * the doAll case only the root and its direct children are recoloured and the root is
	 * expanded. Otherwise each id is looked up in the cached root, and null ids or ids with no
	 * match are skipped, so an unmapped number causes no colour change.
	 */
	private void setLeftTreeNoteColor(List<String> actSelectIds, TreeView treeleft, TreeNode leftRoot, String strColor, boolean doAll) {
		
		if (treeleft == null) {
			treeleft = getView().getControl("treeleft");
		}
		if (leftRoot == null) {
			leftRoot = getCacheLeftRoot();
		}
		if (doAll) {
			leftRoot.setColor(strColor);
			treeleft.updateNode(leftRoot);// 根节点
			if (leftRoot.getChildren() != null) {
				List<TreeNode> childs = leftRoot.getChildren();
				for (TreeNode trdNote : childs) {
					trdNote.setColor(strColor);
				}
				treeleft.updateNodes(childs);
			}
			treeleft.expand(leftRoot.getId());
		} else {
			List<TreeNode> colorNodeLst = new ArrayList<>();
			for (String id : actSelectIds) {
				if (id != null) {
					TreeNode selectNode = leftRoot.getTreeNode(id, 20);
					if (selectNode != null) {
						selectNode.setColor(strColor);
						colorNodeLst.add(selectNode);
					}
				}
			}
			treeleft.updateNodes(colorNodeLst);
		}
		// The modified root is written back so later reads of the cached left root, such as the
		// one in cacheLeftTree, see the new colours.
		cacheLeftRoot(leftRoot);
	}
	
    /**
     * Writes the number-to-id map to the page cache as JSON under leftTreeNodeIds;
     * afterCreateNewData seeds it with an empty map and cacheLeftTree replaces it on every
     * rebuild.
     */
    protected void cacheLeftIds(Map<String, String> LeftNodeIds) {
        getPageCache().put(leftTreeNodeIds, SerializationUtils.toJsonString(LeftNodeIds));
    }

    protected Map<String, String> getCacheLeftIds() {
        return SerializationUtils.fromJsonString(getPageCache().get(leftTreeNodeIds), Map.class);
    }
	
	/**
	 * Walks the loaded left subtree depth-first, mapping each node's number property to its id;
	 * for example a root numbered 100 with id 1 and a child 100.01 with id 5 yield {100=1,
	 * 100.01=5}. A later node with a duplicate number overwrites the earlier entry, and children
	 * not yet fetched are absent, so only expanded levels can be matched. A null root leaves the
	 * map unchanged.
	 */
	private Map<String, String> addLeftCache(Map<String, String> cache, TreeNode leftRoot) {
		
		if (leftRoot == null) {
			return cache;
		}
		String number = (String) getNodeProperty("number", leftRoot);
		cache.put(number, leftRoot.getId());
		
		if(leftRoot.getChildren()!=null){
			leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
				@Override
				public void accept(TreeNode t) {
					addLeftCache(cache, t);
				}
			});
		}
		return cache;
	}
	
	private Map<String, String> cacheLeftTree(){
        
        Map<String, String> leftCacheMap = new HashMap<>();
        // The id map is rebuilt from the cached left root on every use, so it follows source
        // switches and newly expanded levels.
		TreeNode leftRoot = getCacheLeftRoot();
		leftCacheMap = addLeftCache(leftCacheMap, leftRoot);
		// Also stored in the page cache, so getCacheLeftIds returns the map built by the most
		// recent rebuild.
		cacheLeftIds(leftCacheMap);
        return leftCacheMap;
	}
	
	/**
	 * Recursively visits the right subtree and, for each node the existence check accepts, appends
	 * the left id mapped to that node's number. If the number has no entry, the appended value is
	 * null, which the private colour overload skips. The list passed in is filled and returned.
	 */
	private List<String> getRightTreeSelNote(TreeNode rightFocusNode, Map<String, String> cache,
			List<String> returnList) {
		if(cache!=null && isNodeExists(cache, rightFocusNode, rightFocusNode)){
			returnList.add(cache.get(getNodeProperty("number", rightFocusNode)));
		}
		
		if(rightFocusNode.getChildren()!=null){
			rightFocusNode.getChildren().forEach(new Consumer<TreeNode>() {
				@Override
				public void accept(TreeNode t) {
					getRightTreeSelNote(t, cache, returnList);
				}
			});
		}
		return returnList;
	}

	/**
	 * The empty key selects the default branch, which paints left nodes already present in the
	 * bound right tree blue.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setLeftTreeNoteColor("", "blue", null, false);
	}
	
	/**
	 * Changing the source reloads the left tree. Clearing the default currency is undone by
	 * restoring the previous value with a tip, since that currency is copied into each member and
	 * its currency history row. Colours are reapplied after any property change so they match the
	 * current left and right trees.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		if ("combofield".equals(prop)) {
			initLeftTree();
		}
		if(StringUtils.equals(prop, "defaultcurrency")){
			// Only the first change in the change set is examined.
			DynamicObject orgCurreny = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if(orgCurreny == null){
				getModel().setValue("defaultcurrency", e.getChangeSet()[0].getOldValue());
				getView().showTipNotification(ResManager.loadKDString("默认币别不能为空。", "OrgImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
			}
		}
		setLeftTreeNoteColor("", "blue", null, false);
	}

	/**
	 * Only sources 0 and 1 get a root; any extension source returns null here. Rows of the default
	 * organization view with tree type 10 are sorted by level, and just the first one becomes the
	 * root. Both sources therefore start from the same top-level organization, even though
	 * expansion for source 1 queries view type 15.
	 */
	@Override
	protected TreeNode getLeftRoot() {
		String source = (String) getModel().getValue("combofield");
		if ("0".equals(source) || "1".equals(source)) {

			DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(),
					"bos_org_structure",
					"org.id,org.number,org.name,org.simplename,org.fcomment,org.enable,parent.id,isleaf",
					new QFilter[] { new QFilter("view.isdefault", "=", "1"),
							new QFilter("view.treetype", "=", "10") },
					"level");
			// The try-with-resources block closes the data set even though the loop returns on its
			// first row.
			try (final DataSet orgDs = ds) {
				for (final Iterator<Row> it = orgDs.iterator(); it.hasNext(); ) {
					Row rootRow = it.next();
					TreeNode rootleft = new TreeNode();
					
					Long leftRootId = rootRow.getLong("org.id");
					rootleft.setId(leftRootId.toString());
					rootleft.setText(rootRow.getString("org.number") + " " + rootRow.getString("org.name"));
					Map<String, String> data = new HashMap<>();
					// isNew marks nodes that originate from the source; isAddNew later looks for
					// this flag on right tree nodes to decide whether the effective date has to be
					// validated.
					data.put("isNew", "1");
					data.put("name", rootRow.getString("org.name"));
					data.put("number", rootRow.getString("org.number"));
					data.put("simplename", rootRow.getString("org.simplename"));
					data.put("id", rootRow.getLong("org.id").toString());
					data.put("comment", rootRow.getString("org.fcomment"));
					rootleft.setData(data);
					
					return rootleft;
				}
			}

		}
		return null;
	}

	/**
	 * Builds a node from an organization object: sources 0 and 1 take the id from the org
	 * reference, and other sources use the object's own id. The long number, not the short number,
	 * is used both in the label and as the number property that addLeftCache keys on.
	 */
	private TreeNode genTreeNode(DynamicObject orgObj) {
		TreeNode rootleft = new TreeNode();

		Long leftRootId;
		String source = (String) getModel().getValue("combofield");
		// 核算组织和业务单元取 org，其他来源取自身 id
		if ("0".equals(source) || "1".equals(source))
			leftRootId = orgObj.getLong("org");
		else
			leftRootId = orgObj.getLong("id");
		rootleft.setId(leftRootId.toString());
		rootleft.setText(orgObj.getString("longnumber") + " " + orgObj.getString("name"));
		Map<String, String> data = new HashMap<>();
		data.put("isNew", "1");
		data.put("name", orgObj.getString("name"));
		data.put("number", orgObj.getString("longnumber"));
		data.put("id", leftRootId.toString());
		rootleft.setData(data);
		return rootleft;
	}

	/**
	 * Loads the Entity root of the entity type named by the membermodel page cache key for the
	 * cached model, taking the first row by dseq; an empty result makes next() throw. The whole
	 * row object is kept as node data rather than a string map.
	 */
	@Override
	protected TreeNode getRightRoot() {

		TreeNode rootRight = new TreeNode();
		String membermodel = getPageCache().get("membermodel");
		String modelId = getPageCache().get("modelID");

		QFilter fnumber = new QFilter("number", "=", "Entity");
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));

		QFilter[] filters = { fnumber, fmodel };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), membermodel,
				getRightSelector(), filters, "dseq");

		DynamicObject rightRootDy = dcs.iterator().next();
		String rightRootId = rightRootDy.getString("id");
		String name = rightRootDy.getString("name");
		rootRight.setId(rightRootId);
		rootRight.setText(rightRootDy.getString("number") + " " + name);

		rootRight.setData(rightRootDy);
		return rootRight;
	}

	/**
	 * Fetches the children of parentNode from the loader chosen by the source: 0 uses the
	 * organization view service with type 10, 1 uses the local query with type 15, and any other
	 * value is passed as the entity name to getExtChildrenTreeData. Each row becomes a node tagged
	 * isNew. Non-leaf rows either recurse when isAll is set or receive an empty child list, which
	 * keeps them distinct from leaf nodes whose children stay null.
	 */
	@Override
	protected void expandleftNextLevel(TreeNode parentNode,boolean isAll) {
		List<Map<String, String>> levelNodes = null;
		String combofield = (String) getModel().getValue("combofield");
		long parentId = Long.parseLong(parentNode.getId());
		if ("0".equals(combofield)) {
			// orgview 通过id找当前父节点的下一层的id和name
			levelNodes = OrgViewServiceHelper.getOrgChildrenTreeData("10", parentId);
		} else if("1".equals(combofield)){
			levelNodes = getOrgChildrenTreeDataEB("15", parentId);
		}else{
            levelNodes = getExtChildrenTreeData(combofield, parentId);
		}
		if (levelNodes != null) {
		    WatchLoggerUtil.debug(log, String.format("expandleftNextLevel:\n%s", JSON.toJSONString(levelNodes)));
			for (Map<String, String> task : levelNodes) {
				TreeNode orgLeft = new TreeNode();
				orgLeft.setId(task.get("id"));
				orgLeft.setText(task.get("number") + " " + task.get("name"));
				orgLeft.setParentid(task.get("parentid")); // 父id
				task.put("isNew", "1");
				orgLeft.setData(task);
				if ("0".equals(task.get("isleaf"))) {
					// Recursion is skipped only when the row both names parentNode as its parent
					// and is itself parentNode's parent. For example, parentNode id 5 with parent
					// 3 and a row with id 3 and parent 5 is not expanded, so a two-node cycle
					// cannot recurse without end. The row's own parent id is still in place at
					// this point.
					if (isAll && (!orgLeft.getParentid().equals(parentNode.getId()) || !orgLeft.getId().equals(parentNode.getParentid()))) {// 展开全部时递归加载下级
						expandleftNextLevel(orgLeft,true);
					} else {// 非叶子节点先挂空子节点列表
						List<TreeNode> tt = new ArrayList<TreeNode>();
						orgLeft.setChildren(tt);
					}
				}
				parentNode.addChild(orgLeft);
				// The parent id is overwritten with the actual parent node's id after attaching.
				// For an extension source expanded from id -1, rows carry parent 0 but end up
				// pointing at -1.
				orgLeft.setParentid(parentNode.getId());
			}
		}
	}

	/**
	 * Reads children of parentid in organization view type ovType, keeping only enabled
	 * organizations whose freeze flag is 0 or unset. Rows with a null or empty org id are dropped,
	 * and other missing fields default to 0 or the empty string. A null isleaf is treated as a
	 * leaf, so such rows are never expanded.
	 */
	private List<Map<String, String>> getOrgChildrenTreeDataEB(String ovType, Long parentid) {
		List<Map<String, String>> orgTreeData = new ArrayList<>();

		ORM ormOV = ORM.create();
		QFilter f2 = new QFilter("view.treetype", "=", ovType);
		QFilter f3 = new QFilter("parent", "=", parentid);
		QFilter f4 = new QFilter("org.enable", "=", "1");
		// 过滤掉冻结组织
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        // Joining the null case lets organizations without a freeze flag pass as well as those
        // explicitly unfrozen.
        freezeFilter.or(freezeFilter1);

		String orderBys = "org.number asc";
		// 预算类应用按层级、排序码和长编码排序
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
		// Budget applications order siblings by level, sort code and long number; all others sort
		// by organization number ascending.
		if(ApplicationTypeEnum.EB == applicationTypeEnum || ApplicationTypeEnum.BGBD == applicationTypeEnum
				|| ApplicationTypeEnum.BGMD == applicationTypeEnum){
			orderBys = "level,sortcode,longnumber";
		}

		DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
				"org.id,org.name,org.number,org.simplename,org.fcomment,parent.id,isleaf",
				new QFilter[] { f2, f3, f4,freezeFilter }, orderBys);
        try (final DataSet ds1 = ds) {
			final Iterator iter = ds1.iterator();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				if (row.get("org.id") == null
						|| (row.get("org.id") != null && kd.bos.orm.util.StringUtils.isEmpty(row.getString("org.id"))))
					continue;
				Map<String, String> map = new HashMap<>();
				map.put("id", row.get("org.id") == null ? "0" : row.getString("org.id"));
				map.put("name", row.get("org.name") == null ? "" : row.getString("org.name"));
				map.put("number", row.get("org.number") == null ? "" : row.getString("org.number"));
				map.put("simplename", row.get("org.simplename") == null ? "" : row.getString("org.simplename"));
				map.put("comment", row.get("org.fcomment") == null ? "" : row.getString("org.fcomment"));
				map.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
				if (row.get("isleaf") == null)
					map.put("isleaf", "1");
				else
					map.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");

				orgTreeData.add(map);
			}
		}
		return orgTreeData;
	}
	
	/**
	 * Reads children from the entity named by source, ordered by long number. A parent id of -1 is
	 * mapped to 0, so the top level is fetched as the rows whose parent is 0. Unlike the
	 * organization view loaders, these maps carry no simplename or comment keys, and an empty or
	 * null result yields an empty list.
	 */
	private List<Map<String, String>> getExtChildrenTreeData(String source, Long parentId) {
		List<Map<String, String>> orgTreeData = new ArrayList<>(16);
		if (parentId == -1) {
			parentId = 0L;
		}
		QFilter filter = new QFilter("parent", "=", parentId);

		DynamicObjectCollection docs = QueryServiceHelper.query(source,
				"id,number,longnumber,name,isleaf,level,parent.id", new QFilter[]{filter}, "longnumber");
		if (docs == null || docs.isEmpty())
			return orgTreeData;
		for (DynamicObject row : docs) {
			Map<String, String> map = new HashMap<>(1);
            map.put("id", row.get("id") == null ? "0" : row.getString("id"));
            map.put("name", row.get("name") == null ? "" : row.getString("name"));
            map.put("number", row.get("number") == null ? "" : row.getString("number"));
            map.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
            if (row.get("isleaf") == null) {
                map.put("isleaf", "1");
            } else {
                map.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
            }
			map.put("isNew", "1");
			orgTreeData.add(map);
		}
		return orgTreeData;
	}
	
	/**
	 * Returns the bd_currency row with number CNY and status C, holding only its id;
	 * afterCreateNewData sets the field only when such a row is returned.
	 */
	private DynamicObject getDefaultCurrency() {
		QFilter qfnumber = new QFilter("number", "=", "CNY");
		QFilter currencyFilter = new QFilter("status", "=", "C");
		QFilter[] filters = {qfnumber,currencyFilter};
		return QueryServiceHelper.queryOne("bd_currency", "id", filters);
	}

	/**
	 * Fills fixed flags and adds a first history row to each of the name, business and currency
	 * change collections. Every row has seq 1, the effective date from datefield, the current user
	 * and the current time. The aggoprt value 1 set here is what createICMember copies and what
	 * afterSave passes to the OLAP calls.
	 */
	@Override
	protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
		treeMem.set("aggoprt", "1");
		treeMem.set("isclearorg", "0");
		treeMem.set("isinnerorg", "1");
		DynamicObject currency = (DynamicObject) getModel().getValue("defaultcurrency");
		treeMem.set("currency", currency);
		treeMem.set("description", data.get("comment"));

		Date effdate = (Date) getModel().getValue("datefield");
		Date nowTime = TimeServiceHelper.now();
		String userId = RequestContext.get().getUserId();
		DynamicObjectCollection nameRecords = treeMem.getDynamicObjectCollection("namechangerds");
		DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
		nameRecord.set("namerds", treeMem.get("name"));
		nameRecord.set("simplenamerds", treeMem.get("simplename"));
		nameRecord.set("nameeffdate", effdate);
		nameRecord.set("namemodifier", userId);
		nameRecord.set("namemodifytime", nowTime);
		nameRecord.set("seq", 1);
		nameRecords.add(nameRecord);
		DynamicObjectCollection bizRecords = treeMem.getDynamicObjectCollection("bizchangerds");
		DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
		bizRecord.set("changetype", getModel().getValue("addtype"));
		bizRecord.set("bizeffdate", effdate);
		bizRecord.set("bizmodifier", userId);
		bizRecord.set("bizmodifytime", nowTime);
		bizRecord.set("seq", 1);
		bizRecords.add(bizRecord);

		DynamicObjectCollection currencyRecords = treeMem.getDynamicObjectCollection("currencychangerds");
		DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
		currencyRecord.set("currencyrds", currency);
		currencyRecord.set("currencyeffdate", effdate);
		currencyRecord.set("currencymodifier", userId);
		currencyRecord.set("currencymodifytime", nowTime);
		currencyRecord.set("seq", 1);
		currencyRecords.add(currencyRecord);
	}
	
	/**
	 * Creates a member with the same number in the intercompany tree when isIc is set, otherwise
	 * in the MyCompany tree. It needs the page cache keys written by afterCreateNewData: the
	 * dimension id, parent id and max dseq for the chosen tree. A missing max key makes parseInt
	 * fail.
	 */
	private void createICMember(DynamicObject basemem, DynamicObject treeMem, boolean isIc) {
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		String number = treeMem.getString("number");
		String name = treeMem.getString("name");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);

		String entityName = isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree";
		// An existing member with this number is not duplicated. For the intercompany tree, a
		// business exception aborts when the isAdjustHierarchyIC parameter is off and OLAP data
		// exists for the number; otherwise the member is moved under ICEntity. An existing
		// MyCompany member is left as it is.
		if (QueryServiceHelper.exists(entityName, new QFilter[]{mFilter, nFilter})) {
			//当组织参数“往来组织层级调整”=false时：
			// 若已被关联为报表数据(余额），则提示，“往来组织已经存在报表数据(余额)，不能跟组织进行关联。”
			boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isAdjustHierarchyIC");
			if (isIc && needCheck && OlapServiceHelper.hasOlapData(modelNum,
					Lists.newArrayList(treeMem.getString("number")), "InternalCompany")) {
				throw new KDBizException(ResManager.loadKDString(
						"往来组织已经存在报表数据(余额)，不能跟组织进行关联。",
						"EntityMemberSaveOp_1", "fi-bcm-opplugin", new Object[0]));
			}
			if (isIc) changeICMemberToInner(modelId, name, number);
			return;// 已存在直接返回
		}

		long dimension = LongUtil.toLong(getPageCache().get(isIc ? "icDimension" : "mcDimension"));
		DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(
				isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree");
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("number", number);
		memberTree.set("name", name);
		StringBuilder longnumber = new StringBuilder();

		// Long numbers are fixed paths: a number 1001 becomes
		// InternalCompany!ICTotal!ICEntity!1001 at level 4, or MyCompany!1001 at level 2.
		if (isIc) longnumber.append("InternalCompany").append('!')
				.append("ICTotal").append('!')
				.append("ICEntity").append('!').append(treeMem.getString("number"));
		else longnumber.append("MyCompany").append('!').append(treeMem.getString("number"));

		memberTree.set("simplename", treeMem.get("simplename"));
		memberTree.set("longnumber", longnumber.toString());
		memberTree.set("storagetype", 4);
		memberTree.set("aggoprt", treeMem.get("aggoprt"));
		memberTree.set("description", treeMem.get("description"));
		memberTree.set("model", basemem.get("model"));
		memberTree.set("dimension", dimension);
		memberTree.set("issysmember", 2);
		memberTree.set("isleaf", 1);
		memberTree.set("level", isIc ? 4 : 2);
		// The counter is advanced in the page cache at once, so several members created in one
		// session get consecutive dseq values; with icMaxSeq 7 this member gets 8 and the cache
		// then holds 8.
		int seq = Integer.parseInt(getPageCache().get(isIc ? "icMaxSeq" : "mcMaxSeq")) + 1;
		getPageCache().put(isIc ? "icMaxSeq" : "mcMaxSeq", String.valueOf(seq));//更新最大值到缓存
		memberTree.set("dseq", seq);
		Long parentId = Long.valueOf(getPageCache().get(isIc ? "icParent" : "mcParent"));
		memberTree.set("parent", parentId);
		BusinessDataWriter.save(memberTree.getDynamicObjectType(), new Object[]{memberTree});

		// The parent is looked up in the same tree that the member was created in.
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(
				parentId, entityName, "id, isleaf");
		// A parent still flagged as a leaf is switched to non-leaf once it has received this
		// child.
		if (parent != null && parent.getBoolean("isleaf")) {
			parent.set("isleaf", 0);
			BusinessDataWriter.save(parent.getDynamicObjectType(), new Object[]{parent});
		}
	}
	
	@Override
	protected String getModelType() {
		return "bcm_entitymember";
	}
	
	@Override
	protected String getTreeModelType() {
		return "bcm_entitymembertree";
	}

	/**
	 * For budget applications the source combo is reduced to two items with values 0 and 1 and
	 * preset to 0. The model begin date becomes both the default and the minimum effective date.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
		if(ApplicationTypeEnum.EB == applicationTypeEnum || ApplicationTypeEnum.BGBD == applicationTypeEnum
				|| ApplicationTypeEnum.BGMD == applicationTypeEnum){
			ComboEdit edit = getControl("combofield");
			List<ComboItem> items1 = new ArrayList<>();
			items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务单元",
					"OrgImportPlugin_2", "fi-bcm-formplugin", new Object[0])), "0"));
			items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("预算职能",
					"OrgImportPlugin_4", "fi-bcm-formplugin", new Object[0])), "1"));
			edit.setComboItems(items1);
			getModel().setValue("combofield", "0");
		}
		
		String modelId = getPageCache().get("modelID");
		Date modelDate = EntityVersioningUtil.getModelBeginDate(modelId);
		if (modelDate != null) {
			getModel().setValue("datefield", modelDate);
			DateEdit de = this.getControl("datefield");
			de.setMinDate(modelDate);
			getModel().setValue("tiptext", ResManager.loadKDString("生效日期：", "OrgImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
		}
		//缓存信息
		Map<String, String> cacheMap = new HashMap<>();
		// The model must have an InternalCompany dimension holding an ICEntity member, since both
		// query results are dereferenced without a null check.
		DynamicObject icDimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number",
						new QFBuilder("model", "=", LongUtil.toLong(modelId))
								.add("number", "=", "InternalCompany").toArray());
		cacheMap.put("icDimension", icDimension.getString("id"));
		DynamicObject icParent = QueryServiceHelper.queryOne(
				"bcm_icmembertree", "id",
				new QFBuilder("dimension", "=", icDimension.getLong("id"))
				.add("number", "=", "ICEntity").toArray());
		cacheMap.put("icParent", icParent.getString("id"));
		// The highest dseq among ICEntity's children is found by sorting descending with a limit
		// of one. With no children the counter starts at 0, so the first created member gets dseq
		// 1.
		int icMaxSeq = 0;
		DynamicObjectCollection icChildren = QueryServiceHelper.query(
		    "bcm_icmembertree", "dseq",
						new QFBuilder("parent", "=", icParent.getLong("id")).toArray(),
						"dseq desc", 1);
		if (icChildren != null && icChildren.size() > 0) {
			icMaxSeq = icChildren.get(0).getInt("dseq");
		}
		cacheMap.put("icMaxSeq", String.valueOf(icMaxSeq));
		//分子公司部分
		DynamicObject mcDimension = DimensionServiceHelper.queryMyCompanyDim(Long.parseLong(modelId));
		// MyCompany keys are cached only when the model has that dimension; afterSave tests
		// mcDimension to decide whether MyCompany members are created.
		if (mcDimension != null) {
			cacheMap.put("mcDimension", mcDimension.getString("id"));
			DynamicObject mcParent = QueryServiceHelper.queryOne("bcm_mycompanymembertree", "id",
					new QFBuilder("dimension", "=", mcDimension.getLong("id"))
					.add("number", "=", "MyCompany").toArray());
			cacheMap.put("mcParent", mcParent.getString("id"));
			DynamicObjectCollection mcChildren = QueryServiceHelper.query("bcm_mycompanymembertree", "dseq",
					new QFBuilder("parent", "=", mcParent.getLong("id")).toArray(), "dseq desc", 1);
			int mcMaxSeq = 0;
			if (mcChildren != null && mcChildren.size() > 0) {
				mcMaxSeq = mcChildren.get(0).getInt("dseq");
			}
			cacheMap.put("mcMaxSeq", String.valueOf(mcMaxSeq));
		}
		// All collected keys are written in one call, so createICMember can read them from the
		// page cache together.
		getPageCache().put(cacheMap);
		// An empty left-id map is stored so the cache key holds a value before any tree rebuild.
		Map<String, String> leftNodeIds = new HashMap<>();
		cacheLeftIds(leftNodeIds);

        DynamicObject defaultCurrency = getDefaultCurrency();
        if (defaultCurrency  !=  null) {
            getModel().setValue("defaultcurrency", defaultCurrency.get("id"));
        }
	}

	/**
	 * On confirm, the right tree is read from the righttree page cache and its children are
	 * searched for nodes tagged isNew. If one is found, the effective date is checked against the
	 * model. A non-empty message shows an error, clears the flag and returns before super.click,
	 * so the base confirm handling does not run. All other keys go straight to the base class.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("baritemconfirm".equals(key)) {
			TreeNode rightRoot = SerializationUtils
					.fromJsonString(getPageCache().get("righttree"), TreeNode.class);
			if (rightRoot.getChildren() != null) {
				List<TreeNode> childs = rightRoot.getChildren();
				for (int i = 0; i < childs.size(); i++) {
					isAddNew(childs.get(i), rightRoot, i);
				}
			}
			if ("1".equals(getPageCache().get("isNew"))) {
				Date effDate = (Date) getModel().getValue("datefield");
				String messge = EntityVersioningUtil.checkModelDate(getPageCache().get("modelID"), effDate);
				if (StringUtils.isNotEmpty(messge)) {
					this.getView().showErrorNotification(messge);
					getPageCache().put("isNew", null);
					return;
				}

			}
		}
		super.click(evt);

	}

	/**
	 * A node flagged isNew sets the isNew page flag and ends that branch; only nodes without the
	 * flag have their children searched. The flag is only ever set to 1 here, never cleared.
	 */
	private void isAddNew(TreeNode rightRoot, TreeNode parent, int seq) {
		Map<String, Object> rightRootMap = (Map<String, Object>) rightRoot.getData();
		List<TreeNode> childs = rightRoot.getChildren();
		if ("1".equals(rightRootMap.get("isNew"))) {
			getPageCache().put("isNew", "1");
			return;
		} else {
			if (childs != null) {
				for (int i = 0; i < childs.size(); i++) {
					isAddNew(childs.get(i), rightRoot, i);
				}
			}
		}
	}

    /**
     * Runs after a member is saved. The intercompany tree member is created first, so a business
     * exception from the OLAP data check stops before any OLAP member is written. Then OLAP
     * members are created for the intercompany dimension under ICEntity and for the entity
     * dimension under parentNumber, plus its derived node. Last come the MyCompany tree and OLAP
     * members, when that dimension was cached.
     */
    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
    	String modelNum = getPageCache().get("modelNum");
        createICMember(basemem, treeMem, true);
        OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(),
				basemem.getString("number"), treeMem.getInt("aggoprt"), "ICEntity");
        OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), treeMem.getString("number"),
				treeMem.getInt("aggoprt"), parentNumber);
		// 衍生节点同步
		OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(),
				OlapPresetHelper.getDeriveNum(treeMem, parentNumber));
		
        if (getPageCache().get("mcDimension") != null) {
            createICMember(basemem, treeMem, false);
			OlapServiceHelper.createMember(modelNum, "MyCompany",
					treeMem.getString("number"), treeMem.getInt("aggoprt"), "MyCompany");
        }
	}

	/**
	 * Refreshes the model's task status record, then looks up the model number to clear its
	 * template dispense cache.
	 */
	@Override
	protected void afterOperator() throws KDBizException {
		String model = getPageCache().get("modelID");
		// 刷新服务器端缓存：维度成员任务状态记录
		MyTaskStatusHelper.refreshTaskStatusRecord4Model(model);
		// 清除模板分发缓存
		String mNumber = QueryServiceHelper.queryOne("bcm_model", "number",
				new QFBuilder().add("id", "=", LongUtil.toLong(model)).toArray()).getString("number");
		AppCacheServiceHelper.removeTemplateDispenseCache(mNumber);
	}

	/**
	 * The share node structure of the entity tree is resynced for the dimension passed as a custom
	 * show parameter; nothing happens when no model id is cached.
	 */
	@Override
	protected void afterTxResyncShareNode() throws KDBizException {
		String dimensionId = (String)getView().getFormShowParameter().getCustomParam("dimensionId");
		String modelId = getPageCache().get("modelID");
		if (modelId != null) {
			ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
		}
	}
	
	/**
	 * Right tree rows are limited to the model and to isexchangerate 0. In the isCM case rows must
	 * also match the scheme passed as schemeid, and the or-condition lets the Entity row through
	 * so the root stays present.
	 */
	@Override
	protected QFilter[] getRightFilter(String modelId) {
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter fefilter = new QFilter("isexchangerate", "=", "0");
		if (isCM()) {
			QFilter fscheme = new QFilter("cslscheme", "=", LongUtil
					.toLong(this.getView().getFormShowParameter().getCustomParam("schemeid")));
			fscheme.or("number", "=", "Entity");
			return new QFilter[] {fmodel, fefilter, fscheme};
		}
		return new QFilter[] { fmodel, fefilter };
	}

	/**
	 * Rebuilds the source combo: values 0 and 1 get localized labels in the current language, and
	 * every other item from the field metadata is appended after them. The extra items pass
	 * through a HashSet, so their order need not follow the metadata.
	 */
	@Override
	public void setComboList() {
		ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("combofield");
		ComboProp prop = (ComboProp) fieldEditor.getProperty();
		List<ValueMapItem> valueMapItems = prop.getComboItems();
		Set<ComboItem> extCombo = new HashSet<>(10);
		String currLCId = Lang.get().toString();
		if (!valueMapItems.isEmpty()) {
			valueMapItems.forEach(v -> {
				if(!"0".equals(v.getValue()) && !"1".equals(v.getValue()))
				   extCombo.add(new ComboItem(v.getName(),v.getValue()));
			});
		}
		List<ComboItem> items = new ArrayList<>(10);
		items.add(new ComboItem(new LocaleString(currLCId, ResManager.loadKDString("核算组织",
				"OrgImportPlugin_1", "fi-bcm-formplugin", new Object[0])), "0"));
		items.add(new ComboItem(new LocaleString(currLCId, ResManager.loadKDString("业务单元",
				"OrgImportPlugin_2", "fi-bcm-formplugin", new Object[0])), "1"));
		if (!extCombo.isEmpty()) {
			items.addAll(extCombo);
		}
		fieldEditor.setComboItems(items);
	}
	
	/**
	 * 往来组织已存在时，将其移到ICEntity下并更新名称
	 */
	private void changeICMemberToInner(Long modelId, String name, String number) {
		// The target parent ICEntity is read from the member cache. The member found by model and
		// number gets that parent, and its long number becomes the parent's long number plus !
		// plus its own number.
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode parent = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICEntity");
		QFilter filter = new QFilter("model", "=", modelId);
		QFilter filter1 = new QFilter("number", "=", number);
		DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_icmembertree",
				"number,name,aggoprt,longnumber,parent",
				new QFilter[]{filter, filter1});
		// 将成员移到ICEntity下
		dot.set("parent", parent.getId());
		dot.set("longnumber", parent.getLongNumber() + '!' + number);
		// A modify log entry recording the old and new name is written only when the name actually
		// changes.
		if (!dot.getString("name").equals(name)) {
			long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.INTERCOMPANY.getNumber());
			DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(
					modelId, dimId, dot.getLong("id"), number, name,
					DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
					dot.getString("name"), name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
			SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
		}
		dot.set("name", name);
		BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[]{dot});

		// The member's aggregation factor, built from its number and aggoprt, is dropped from
		// ICOEntity and created under ICEntity in OLAP, matching the move in the member tree.
		List<AggFactorMetadataItem> factorList = new ArrayList<>(16);
		factorList.add(OlapUtils.createAggFactorMetadataItem(number, dot.getInt("aggoprt")));
		// 从ICOEntity中clear
		OlapServiceHelper.dropAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICOEntity", factorList);
		// 在ICEntity加入
		OlapServiceHelper.createAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), "ICEntity", factorList);
	}
	
    /*
     * 设置统一社会信用代码
     */
	@Override
	protected void setCreditAndOrgCode(MainEntityType treeType, List<DynamicObject> treeList, long modelId) {
		// 设置社会信用代码如果正确则拆分成机构代码和统一社会信用代码
		for (DynamicObject treeDyn : treeList) {
			// For each member, an 18-character code from getOrgCode is stored whole as creditcode,
			// and its characters at indexes 8 to 16 become orgcode; any other length or an empty
			// value is only logged. A leaf member is marked independent only when none of the
			// parents returned for its parent long number is independent. For example, longnumber
			// Entity!A!B checks parents from Entity!A. A leaf long number without ! would make
			// substring fail.
			String number = treeDyn.getString("number");
			String orgcode = getOrgCode(number);
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(orgcode) && orgcode.length() == 18) {
				treeDyn.set("orgcode", orgcode.substring(8, 17));
				treeDyn.set("creditcode", orgcode);
			} else {
				LOG.warn("the uniformsocialcreditcode is null or is error data, the number is " + number);
			}
			// 叶子节点：上级存在独立核算组织时置为否
			boolean isleaf = treeDyn.getBoolean("isleaf");
			if (isleaf) {
				String longNumber = treeDyn.getString("longnumber");
				int pidx = longNumber.lastIndexOf('!');
				String parentLongNum = longNumber.substring(0, pidx);
				boolean pIsDependent = false;
				DynamicObjectCollection allParent = QueryDimensionServiceHelper.getOrgParents(modelId, parentLongNum, true, "isindependentorg");
				for (DynamicObject dot : allParent) {
					if (dot.getBoolean("isindependentorg")) {
						pIsDependent = true;
						break;
					}
				}
				treeDyn.set("isindependentorg", !pIsDependent);
			}
		}
	}
	
}
