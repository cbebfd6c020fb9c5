/*
 * Serves a two-tree sharing dialog for the extended-dimension structure entity
 * "bcm_structofextend"; for any other member entity every overridden event is handed to the parent
 * class. The left tree-entry grid lists non-shared source members one level at a time. The right
 * lazy-loaded tree is mirrored by a DimensionTreeNode model that is serialized into the page cache
 * and rewritten after each change. Adding a share checks the selection, gives each member a free
 * pre-mapped storage field and stages blue nodes with generated ids. Saving walks the model
 * breadth-first, clones each staged source as a shared member, writes log and data in one new
 * transaction, then resyncs share structure asynchronously.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 多成员共享
 */
public class NewExtSharingTree extends NewSharingTree {

    /**
     * Page cache key for the dimension id copied from the show parameters by cacheParam; the
     * left-tree loaders and click parse it with Long.parseLong, so it must be cached before they
     * run.
     */
    protected static String dimensionCacheKey = "select";
    private final static String dimensionNumberCacheKey = "dimensionnumber";
    private final static String modelCacheKey = "defaultModel";
    /**
     * Page cache key for the id of the right-tree node last clicked; btngo adds shares under this
     * node and btnremove deletes it.
     */
    private final static String rightFocusNodeId = "rightFocusNodeId";
    private final static String memberCacheKey = "memberCache";
    /**
     * Key of the left tree-entry grid and of its entry entity; some calls use the literal
     * "treeentryentity" for the same entity.
     */
    private final static String treeentryentity = "treeentryentity";
    /**
     * Page cache key for the serialized right-tree model; cacheTree writes it and click and
     * pullRightTreeNextLevel read it back.
     */
    private final static String rightTree = "righttree";
    /**
     * Holds "true" once afterCreateNewData sees the extended structure entity;
     * queryTreeNodeChildren and click use it to pick this class's handling over the parent's.
     */
    private final static String ISEXTDIM = "isextdim";

    /**
     * Page cache keys for the left and right search result lists; an empty search clears the
     * matching key, so the left previous/next buttons ask for a search first.
     */
    private final static String LLIST = "lrowlist";
    private final static String RLIST = "rrowlist";

    /**
     * Category labels chosen in extDimDataCheck; the text after "_" is compared, ignoring case,
     * with the prefix of mapped field names, e.g. "ExtField_Num" gives "Num", which matches "num"
     * cut from "numext2" before its last "ext".
     */
    private static final String EXTFIELD_NUM = "ExtField_Num";
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";

    /**
     * Prefixes that extDimDataCheck joins with a 1-based slot number to name the field given to a
     * shared member, such as "textext1".
     */
    private static final String textPrefix = "textext";
    private static final String numPrefix = "numext";
    private static final String datePrefix = "dateext";


    /**
     * In extended mode this registers every listener the dialog uses and does not call the
     * parent's registerListener; in any other mode only the parent's registration runs.
     */
    @Override
    public void registerListener(EventObject evt) {
        if ("bcm_structofextend".equals(getView().getFormShowParameter().getCustomParam("memberentity"))) {
            // These button keys are the ones handled by the switch in click.
            this.addClickListeners(new String[]{"bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove","vectorap", "vectorap1", "vectorap2","vectorap11"});
            Search sl = this.getControl("searchapleft");
            Search sr = this.getControl("searchapright");
            sl.addEnterListener(new SearchEnterListener() {
                public void search(SearchEnterEvent e) {
                    // Search text is lowercased with the English locale and trimmed before the
                    // member search; empty text clears the cached result list and shows a tip
                    // instead.
                    if (e.getText() != null && !"".equals(e.getText())) {
                        NewExtSharingTree.this.searchLeftMember(e.getText().toLowerCase(Locale.ENGLISH).trim());
                    } else {
                        NewExtSharingTree.this.getPageCache().put(LLIST, null);
                        NewExtSharingTree.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    }
                }
            });
            sr.addEnterListener(new SearchEnterListener() {
                public void search(SearchEnterEvent e) {
                    if (e.getText() != null && !"".equals(e.getText())) {
                        NewExtSharingTree.this.searchRightMember(e.getText().toLowerCase(Locale.ENGLISH).trim());
                    } else {
                        NewExtSharingTree.this.getPageCache().put(RLIST, null);
                        NewExtSharingTree.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    }
                }
            });
            // Cell clicks on the left grid are handled by this plugin instance.
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            treeEntry.addCellClickListener(this);

            // Right-tree clicks only record the focus node; btngo and btnremove read it later from
            // the page cache.
            TreeView rightTreeV = getView().getControl("treeright");
            rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    rightTreeNodeClick(evt);
                }
            });
            // 拉取下级监听
            rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {
                @Override
                public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                    // Lazy loading: each expand of a right-tree node queries that node's children
                    // and adds them to both the view and the cached model.
                    TreeView treeView = (TreeView) treeNodeEvent.getSource();

                    String curNodeId = (String) treeNodeEvent.getNodeId();

                    // 拉取下一级数据， 往树模型上添加数据， 放入pagecache.
                    pullRightTreeNextLevel(treeView, curNodeId);
                }
            });
        } else {
            super.registerListener(evt);
        }
    }

    /**
     * Sets up the dialog on first load: hides the user property field unless the entity is the
     * organization member tree, then, for the extended structure entity, builds both trees.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 非组织成员树时隐藏用户属性
        if (!"bcm_entitymembertree".equals(getView().getFormShowParameter().getCustomParam("memberentity"))) {
            getView().setVisible(false, "userproperty");
        }

        if ("bcm_structofextend".equals(getView().getFormShowParameter().getCustomParam("memberentity"))) { // 区分模板

            // The flag is cached first so that every later event from this page takes the extended
            // branch.
            this.getPageCache().put(ISEXTDIM, Boolean.TRUE.toString());
            // cacheParam must run before the left tree is built, because initExtLeftTree parses
            // the dimension and model ids from the page cache.
            this.cacheParam();
            this.safeCombox();
            // The left panel of the split container is hidden in extended mode.
            SplitContainer container = this.getControl("splitcontainerap");
            container.hidePanel(SplitDirection.left, true);
            //初始化左树
            initExtLeftTree(null);
            //初始化右树
            TreeView treeRight = getView().getControl("treeright");
            // A null node id makes pullRightTreeNextLevel rebuild the right root and load its
            // first level.
            pullRightTreeNextLevel(treeRight, null);
        } else {
            // Other member entities keep the parent's initialization.
            super.afterCreateNewData(e);
        }
    }

    /**
     * Copies the model, dimension, entity and dimension number show parameters into the page cache
     * so later requests can read them; each parameter is cast to String.
     */
    private void cacheParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String memberKey = (String) this.getView().getFormShowParameter().getCustomParam("memberentity");
        String dimensionnumber = (String) this.getView().getFormShowParameter().getCustomParam("dimensionnumber");
        this.getPageCache().put(dimensionNumberCacheKey, dimensionnumber);
        this.getPageCache().put(modelCacheKey, modelId);
        this.getPageCache().put(dimensionCacheKey, dimensionId);
        this.getPageCache().put(memberCacheKey, memberKey);
    }

    /**
     * Only remembers the clicked node id; nothing is loaded here.
     */
    private void rightTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        getPageCache().put(rightFocusNodeId, nodeId);

    }

    /**
     * Fills the dimension combo with one item, the dimension name from the show parameters,
     * selects it and disables the field so the dimension cannot be switched in this dialog.
     */
    private void safeCombox() {
        ComboEdit edit = (ComboEdit) this.getControl("selectdimension");
        List<ComboItem> items = new ArrayList(1);
        String selectName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));
        edit.setComboItems(items);
        this.getModel().getDataEntity().set("selectdimension", selectName);
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"selectdimension"});
    }

    /**
     * 初始化父子维度左树节点
     */
    private void initExtLeftTree(String cslschemeIdStr) {
        // Clears the grid, writes the dimension root as row 0 with pid 0, appends its children and
        // expands it; if the dimension has no root row the grid is just left empty.
        long dimensionId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
        long modelid = Long.parseLong(this.getPageCache().get(modelCacheKey));

        // 加载根节点
        this.getModel().deleteEntryData(treeentryentity);
        Optional<DynamicObject> root = listTreeLevelRoot(dimensionId, "bcm_structofextend", modelid);
        if (root.isPresent()) {
            // 挂载根节点
            IDataModel model = this.getModel();
            model.deleteEntryData("treeentryentity");
            // Row creation sits between beginInit and endInit, the same pattern updateLeftTreeView
            // uses for inserted rows.
            model.getDataEntity(true);
            model.beginInit();
            model.batchCreateNewEntryRow("treeentryentity", 1);
            model.endInit();
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, 0);

            rootNodeV.set("number", root.get().getString("number"));
            rootNodeV.set("name", root.get().getString("name"));
            rootNodeV.set("storagetype", root.get().getString("storagetype"));
            rootNodeV.set("id", root.get().getLong("id"));
            rootNodeV.set("pid", 0);
            // A root that is not a leaf is marked as a group so the grid shows an expander.
            rootNodeV.set("isgroupnode", !root.get().getBoolean("isleaf"));


            // 补充第二层成员
            updateLeftViewNextLevel(0);

            // Row 0's children were appended just above, so expanding row 0 shows the second level
            // at once.
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            treeEntry.expandOne(0);
            getView().updateView(treeentryentity);
        }
    }

    /**
     * Finds the root of a dimension in two queries: first the lowest id whose parent is 0 in that
     * dimension and model, then the full field set for that id.
     */
    private Optional<DynamicObject> listTreeLevelRoot(long dimensionid, String entityName, long modelid) {
        QFilter filterdimension = new QFilter("dimension", "=", dimensionid);
        filterdimension.and("parent", "=", 0L);
        filterdimension.and("model", "=", modelid);
        DynamicObjectCollection root = QueryServiceHelper.query(this.getClass().getName(),
                entityName, "id", filterdimension.toArray(), "id asc", 1);
        Long parentId = null;
        // Empty when the dimension has no parentless member; callers then show nothing or a tip.
        if (root.isEmpty()) {
            return Optional.empty();
        } else {
            parentId = root.get(0).getLong("id");
            // 实体层级根节点
            return Optional.of(getOrgCollectionForShare(entityName,
                    new QFilter("id", "=", parentId).toArray(), "level").get(0));
        }
    }

    /**
     * Lazily fills the children of one grid row: reads the row's member id, queries its non-shared
     * children, inserts them under the row and collapses the new group rows so each loads its own
     * children only when expanded.
     */
    private void updateLeftViewNextLevel(int appendEntryIndex) {
        Long dimensionId = Long.valueOf(getPageCache().get(dimensionCacheKey));
        Long modelid = Long.valueOf(getPageCache().get(modelCacheKey));

        // 加载第二层成员
        long parentId = getModel().getEntryRowEntity(treeentryentity, appendEntryIndex)
                .getLong("id");
        DynamicObjectCollection child = listLeftTreeLevelMembers(modelid, dimensionId, "bcm_structofextend", parentId);
        List<Integer> groupIndexes = updateLeftTreeView(child, parentId, appendEntryIndex, "bcm_structofextend");
        if (!groupIndexes.isEmpty()) {
            // The returned list is copied into an int array because collapse takes an array of row
            // indexes.
            int[] indexes = new int[groupIndexes.size()];
            for (int j = 0; j < groupIndexes.size(); j++) {
                indexes[j] = groupIndexes.get(j);
            }
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            treeEntry.collapse(indexes);
        }
    }

    /**
     * Queries the children of one member in the given model and dimension, ordered by level then
     * dseq; a null parent id throws IllegalArgumentException.
     */
    private DynamicObjectCollection listLeftTreeLevelMembers(long modelid,
                                                             long dimensionId, String entityName, Long parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        } else {
            QFilter memberFilter = new QFilter("model.id", "=", modelid);
            memberFilter.and(new QFilter("dimension.id", "=", dimensionId));
            // Members with storage type "3", labelled as shared by getStorage, are kept out of the
            // left tree, so only non-shared members can be picked as sources.
            memberFilter.and(new QFilter("storagetype", "!=", "3"));

            memberFilter.and("parent", "=", parentId);
            return getOrgCollectionForShare(entityName,
                    memberFilter.toArray(), "level,dseq");
        }
    }

    /**
     * 更新指定数据为懒加载异步拉取数据
     */
    private void pullRightTreeNextLevel(TreeView treeView, String clickNodeId) {
        // 请求参数
        FormShowParameter parameters = this.getView().getFormShowParameter();
        // Ids come straight from the show parameters here, while the entity name comes from the
        // page cache written by cacheParam.
        Long dimensionId = Long.valueOf((String) parameters.getCustomParam("dimensionId"));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));
        String entitynumber = getPageCache().get(memberCacheKey);


        // 未指定展开节点时重新初始化根节点
        if (StringUtils.isEmpty(clickNodeId)) {
            // With no clicked node the whole right tree is rebuilt from the database, which also
            // drops every staged share from view and model; btnallremove relies on this.
            Optional<DynamicObject> root = listTreeLevelRoot(dimensionId, entitynumber, modelId);
            if (!root.isPresent()) {
                getView().showTipNotification(
                        ResManager.loadKDString("缺少根节点进行新增共享。",
                                "NewSharingTree_26", "fi-bcm-formplugin"));
                return;
            }

            // The root view node has parent id "" and is marked expandable when the member is not
            // a leaf.
            TreeNode rootNode = new TreeNode("", root.get().getString("id"),
                    buildNodeName(root.get(), false, false), !root.get().getBoolean("isleaf"));
            rootNode.setIsOpened(true);
            // Old view nodes are removed before the fresh root is added.
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            // From here on the root id is treated as the clicked node, so its first level loads
            // below.
            clickNodeId = String.valueOf(root.get().getLong("id"));

            // 焦点
            this.getPageCache().put(rightFocusNodeId, clickNodeId);

            // 构建成树模型结构
            DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all");
            // The root alone is wrapped in a collection; with no parent-child pairs
            // getDimensionTree returns that single node as the model root.
            DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
            rootCollectionWrap.add(0, root.get());
            DimensionTreeNode rootTreeNode = getDimensionTree(rootCollectionWrap, rootTemp,
                    root.get().getString("parent"));
            // The new one-node model replaces any cached one.
            cacheTree(rootTreeNode);
        }

        String parentId = clickNodeId;

        // 查询下一级数据
        DynamicObjectCollection child = listTreeLevelMembers(dimensionId, entitynumber, modelId, parentId);
        // 读取右树模型
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(),
                rightTree);
        // The clicked node is looked up in the cached model so its staged state can be checked.
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.
                searchByNodeId(clickNodeId);
        // If this node or any ancestor is still unsaved, the loaded children are drawn as new:
        // blue, with the shared label.
        boolean isNew = isNeedSave(rightFocusNode);
        updateRightTreeModel(parentId, child, false, isNew);
    }

    /**
     * Common query behind every member lookup in this class; it always returns the same nine
     * fields, sorted by the given order string.
     */
    private DynamicObjectCollection getOrgCollectionForShare(String entityName,
                                                             QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName,
                "id,name,number,parent,isleaf,storagetype,level,datatype,fieldmapped",
                filters, orderBys);
    }

    /**
     * 更新模型 并且返回组织对象数组
     */
    protected List<Integer> updateLeftTreeView(DynamicObjectCollection childMembers, long parentId,
                                               int appendEntryIndex, String entityName) {
        // Inserts child rows under a grid row and returns the indexes of those that should act as
        // groups; with no children the parent row is just marked as not a group and an empty list
        // is returned.
        IDataModel model = this.getModel();
        if (childMembers.isEmpty()) {
            DynamicObject parentNodeV = model.getEntryRowEntity("treeentryentity", appendEntryIndex);
            parentNodeV.set("isgroupnode", false);
            return Collections.EMPTY_LIST;
        }
        model.beginInit();
        // batchInsertEntryRow returns the new row indexes, in the same order as childMembers, so
        // index i maps member i to row newEntries[i].
        int[] newEntries = model.batchInsertEntryRow(treeentryentity, appendEntryIndex, childMembers.size());
        model.endInit();
        List<Integer> groupLineIndexes = new ArrayList<>(8);
        for (int i = 0; i < childMembers.size(); i++) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, entryIndex);
            DynamicObject member = childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", String.valueOf(parentId));
            boolean isGroup = false;
            // 针对非明细成员需要判断是否存在非共享的下级成员
            if (!member.getBoolean("isleaf")) {
                // A non-leaf member counts as a group only if it has a child whose storage type is
                // not the share value; a parent whose children are all shared is shown as a leaf.
                // Each non-leaf member costs one extra query.
                DynamicObjectCollection members = findMemberById(getModelId(), entityName, member.getLong("id"));
                for (DynamicObject dynamicObject : members) {
                    if (!StorageTypeEnum.SHARE.index.equals(dynamicObject.getString("storagetype"))) {
                        isGroup = true;
                        break;
                    }
                }
            }
            // Group rows are collected so the caller can collapse them for lazy loading.
            rootNodeV.set("isgroupnode", isGroup);
            if (isGroup) {
                groupLineIndexes.add(entryIndex);
            }
        }
        return groupLineIndexes;
    }

    /**
     * Returns number and storage type of every member whose parent is the given id in the given
     * model; there is no dimension filter.
     */
    private DynamicObjectCollection findMemberById(long modelId, String entityName, long id) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("parent", "=", id));
        return QueryServiceHelper.query(entityName,
                "number,storagetype", new QFilter[]{qf});
    }

    /**
     * In extended mode the row key is the index of the expanded grid row: its children are loaded,
     * then the row is expanded, selected, focused on "number" and refreshed.
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        if (Boolean.TRUE.toString().equals(this.getPageCache().get(ISEXTDIM))) {
            // 延迟加载
            updateLeftViewNextLevel(evt.getRowKey());
            // Expansion comes after loading so the newly inserted rows are visible.
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            treeEntry.expandOne(evt.getRowKey());

            treeEntry.selectRows(evt.getRowKey());
            treeEntry.focusCell(evt.getRowKey(), "number");
            getView().updateView(treeentryentity, evt.getRowKey());
            treeEntry.selectRows(new int[]{evt.getRowKey()}, evt.getRowKey());
        } else {
            super.queryTreeNodeChildren(evt);
        }
    }

    /**
     * Builds a view label "number name" followed by a storage-type label; for staged or newly
     * drawn nodes the label for type "3" is used whatever the stored type is.
     */
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        String storageTypeName = (isChildForShare || isNew) ? DimensionTreeNode.getStorage("3")
                : DimensionTreeNode.getStorage(dy.getString("storagetype"));
        return dy.getString("number") + ' ' + dy.getString("name") + storageTypeName;
    }

    /**
     * Wraps the root in a TreeModel and writes it to the page cache under rightTree; any change to
     * the model that is not passed through here is lost at the next request.
     */
    private void cacheTree(DimensionTreeNode root) {
        TreeModel<DimensionTreeNode> treemodel = new TreeModel<>(root);
        treemodel.ache2page(getPageCache(), rightTree);

    }

    /**
     * Queries every child of one member, of any storage type, in the given dimension and model,
     * ordered by level then dseq; parentId must be a numeric string, and null throws
     * IllegalArgumentException.
     */
    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, String parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        } else {
            QFilter filters = new QFilter("dimension", "=", dimensionid);
            filters.and("model", "=", modelId);
            filters.and("parent", "=", Long.valueOf(parentId));
            return getOrgCollectionForShare(entityName,
                    filters.toArray(), "level,dseq");
        }
    }

    /**
     * 上溯父节点是否未保存
     */
    private boolean isNeedSave(DimensionTreeNode node) {
        // Climbs the parent chain and returns true at the first node flagged as needing save; a
        // null node returns false. For example, expanding a child of a staged node returns true
        // through its parent.
        if (node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        } else {
            if (node.getParent() != null) {
                return isNeedSave((DimensionTreeNode) node.getParent());
            } else {
                return false;
            }
        }
    }

    /**
     * 获取树结构
     *
     * @param rootNodeList     根结点集合对象
     * @param parent           根结点
     * @param rootParentId     树根结点的父结点id
     * @return DimensionTreeNode
     */
    private DimensionTreeNode getDimensionTree(
            DynamicObjectCollection rootNodeList,
            DimensionTreeNode parent, String rootParentId) {
        // Builds a node for every row keyed by id, then links each child to its parent. Rows whose
        // parent is null, 0 or rootParentId become the root. With rows A (parent 0) and B, C
        // (parent A), A is returned, opened and detached, holding B and C.
        Iterator<DynamicObject> iter = rootNodeList.iterator();
        // 记录维度成员的键值对
        Map<String, DimensionTreeNode> IdNodeMap = new HashMap<>(rootNodeList.size());
        // 记录非聚合维度成员的父子对应数据的多值映射
        Multimap<String, String> parent2ChildMap = ArrayListMultimap.create();
        String rootId = rootParentId;
        String dimensionNumber = rootNodeList.get(0).getString("number");
        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            String childId = map.getString("id");
            DimensionTreeNode child = buildDimensionTreeNode(map, dimensionNumber, true);
            IdNodeMap.put(childId, child);
            Long parentId;
            // The parent field may hold a referenced object or a plain id, so both forms are read.
            if (map.get("parent") instanceof DynamicObject) {
                parentId = map.getLong("parent.id");
            } else {
                parentId = map.getLong("parent");
            }
            if (parentId == null || parentId == 0L || String.valueOf(parentId).equals(rootParentId)) {
                rootId = childId;
            } else {
                // 不是根结点
                parent2ChildMap.put(String.valueOf(parentId), childId);
            }
        }
        // With no parent-child pairs the lone root row's node is returned opened and detached.
        if (parent2ChildMap.size() == 0) {
            // 没有子节点
            parent = IdNodeMap.get(rootId);
            parent.SetIsOpened(true);
            parent.setParent(null);
            return parent;
        }
        Set<Map.Entry<String, Collection<String>>> set = parent2ChildMap.asMap()
                .entrySet();
        for (Map.Entry<String, Collection<String>> entry : set) {
            DimensionTreeNode parentNode = IdNodeMap.get(entry.getKey());
            // Pairs whose parent row is not in the collection are skipped.
            if (parentNode == null) {
                continue;
            }
            for (String childId : entry.getValue()) {
                parentNode.addChild(IdNodeMap.get(childId));
            }
            // Only the node matching the root id replaces the placeholder passed in; if the root
            // gets no children here, the placeholder is what is returned.
            if (entry.getKey().equals(rootId)) {
                parent = parentNode;
                parent.SetIsOpened(true);
                parent.setParent(null);
            }
        }
        return parent;
    }

    /**
     * Maps id, name, number, storage type, level and leaf flag into a DimensionTreeNode, filling
     * the other constructor arguments with fixed values.
     */
    private DimensionTreeNode buildDimensionTreeNode(DynamicObject memberDy, String rootNumber, boolean fromSync) {
        DimensionTreeNode treeNode = new DimensionTreeNode(memberDy.getString("id"),
                memberDy.getString("name"),
                memberDy.getString("number"),
                memberDy.getString("storagetype"),
                "", "", 0, memberDy.getInt("level"), 0, memberDy.getBoolean("isleaf"),
                false, false, "");
        // The node's name becomes its display label, e.g. number "F01", name "Sales" and storage
        // type "3" give "F01 Sales（共享）".
        treeNode.setName(treeNode.getNumber() + ' ' + treeNode.getName()
                + getStorage(treeNode.getStoragetype()));
        return treeNode;
    }

    /**
     * 存储方式
     */
    private static String getStorage(String storagetype) {
        // Maps storage type codes "1" to "4" to the labels tag, stored, shared and not shared; any
        // other code leaves the result null.
        String result = null;
        switch (storagetype) {
            case "1":
                result = ResManager.loadKDString("（标签）", "ExtDimEditPlugin_24", "fi-bcm-formplugin");
                break;
            case "2":
                result = ResManager.loadKDString("（存储）", "ExtDimEditPlugin_25", "fi-bcm-formplugin");
                break;
            case "3":
                result = ResManager.loadKDString("（共享）", "ExtDimEditPlugin_26", "fi-bcm-formplugin");
                break;
            case "4":
                result = ResManager.loadKDString("（不共享）", "ExtDimEditPlugin_23", "fi-bcm-formplugin");
                break;
        }
        return result;
    }

    private void updateRightTreeModel(String treeViewParentId, DynamicObjectCollection childMembers,
                                      boolean isChildForShare, boolean isNew) {
        // Adds child members under one node in the right view and in the cached model; an empty
        // list changes nothing.
        if (childMembers.isEmpty()) {
            return;
        }
        // Maps source member id to the id used for its view node, so the model nodes built later
        // reuse the same generated ids.
        Map<String, String> sourceIdShareIdMap = new HashMap<>(8);


        Map<String, String> idMap;
        // temp_ids maps generated share ids to source member ids; it builds up across adds in one
        // dialog and btnremove reads it back.
        if (StringUtils.isNotEmpty(getPageCache().get("temp_ids"))) {
            // 不是第一次添加，在上次缓存的基础上添加
            idMap = (Map<String, String>) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("temp_ids"));
        } else {
            //第一次添加
            idMap = new HashMap<>(1);
        }

        // Read before anything changes; temp_ids is written back only when this key has been set,
        // which btngo does before staging.
        String oper_key = getView().getPageCache().get("oper_key");

        // 更新右侧的树控件（视图层）
        List<TreeNode> childNodes = childMembers.stream().map(x -> {
            String nodeId = x.getString("id");
            // For a share a fresh global id is made for the node, so the same source can sit under
            // several parents without clashing with its own id.
            if (isChildForShare) {
                nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                idMap.put(nodeId, x.getString("id"));
            }
            sourceIdShareIdMap.put(x.getString("id"), nodeId);
            boolean isParent = !(x.getBoolean("isleaf"));
            TreeNode oneNode = new TreeNode(treeViewParentId, nodeId,
                    buildNodeName(x, isChildForShare, isNew), false);
            oneNode.setIsOpened(false);
            // Non-leaf nodes get an empty child list so the view shows an expander and lazy
            // loading fires on expand.
            if (isParent) {
                oneNode.setChildren(new ArrayList(1));
            }
            // Staged shares and children of unsaved nodes are drawn in blue.
            if (isChildForShare || isNew) {
                oneNode.setColor("blue");
            }
            return oneNode;
        }).collect(Collectors.toList());
        TreeView rightTreeView = this.getView().getControl("treeright");
        rightTreeView.addNodes(childNodes);

        // 更新树模型
        TreeModel<?> treeModel = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(rightTree));
        // The model is read again from the cache here rather than reused from the caller.
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        // The parent node is searched by id down to a depth of 999.
        DimensionTreeNode targetNode = (DimensionTreeNode) treeModelRoot
                .getTreeNode(String.valueOf(treeViewParentId), 999);
        // If the parent is not in the model the view nodes stay added but the model and temp_ids
        // are left as they were.
        if (targetNode == null) {
            // 展开节点中所属的聚合节点数据为空
            return;
        }
        List<DimensionTreeNode> dimensionChild = childMembers.stream()
                .map(x -> {
                    DimensionTreeNode treeNode = buildDimensionTreeNode(x, null, false);
                    // Staged model nodes record the source id in copyfrom, take the generated id,
                    // carry the share storage type and are flagged for saving; bar_add reads these
                    // four values.
                    if (isChildForShare) {
                        treeNode.setCopyfrom(treeNode.getId());
                        treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                        treeNode.setStoragetype(StorageTypeEnum.SHARE.index);
                        treeNode.setNeadsave(true);
                    }
                    return treeNode;
                })
                .collect(Collectors.toList());
        // A child is added only if no existing child has the same number, so expanding a node
        // again does not duplicate its model children.
        dimensionChild.stream().forEach(x -> {
            if (!targetNode.getChildren().stream()
                    .map(t -> ((DimensionTreeNode) t).getNumber())
                    .filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                targetNode.addChild(x);
            }
        });
        // The changed model is written back before temp_ids.
        cacheTree(treeModelRoot);

        if (StringUtil.isNotEmpty(oper_key)) {
            getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(idMap));
        }
    }

    /**
     * In extended mode handles every dialog button; any other mode goes to the parent. The right
     * model is loaded once per click and nothing happens if none is cached.
     */
    public void click(EventObject evt) {
        if ("true".equals(this.getPageCache().get(ISEXTDIM))) {
            String key = ((Control) evt.getSource()).getKey();
            String dimensionid = this.getPageCache().get(dimensionCacheKey);
            String modelId = this.getPageCache().get(modelCacheKey);
            String entityname = this.getPageCache().get(memberCacheKey);
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
            if (treeModel == null) {
                return;
            }
            TreeView treeright = getControl("treeright");
            DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();
            // The focus node may be null when the cached id is missing or no longer in the model.
            String rightFocusId = this.getPageCache().get(rightFocusNodeId);
            DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);
            switch (key) {
                // 新增共享
                case "btngo":
                    // 展开右侧所选的节点
                    TreeView rightTreeV = getView().getControl("treeright");
                    // Asks the right tree to load the focused node's children before the checks
                    // below run.
                    rightTreeV.queryTreeNodeChildren(null, rightFocusId);

                    // Checks run in order and the first failure shows a tip and stops: a selection
                    // exists, every selected member is a field member, the focus is not a shared
                    // node, the focus exists, and the focus is neither root nor field level.
                    List<DynamicObject> leftChoseNodes = getCurrentSelectIds();
                    if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择需要共享的维度成员。", "ExtDimEditPlugin_28",
                                        "fi-bcm-formplugin"));
                        return;
                    }
                    if (!checkIsFieldMember(leftChoseNodes)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("拓展维非明细节点不能共享。", "ExtDimEditPlugin_30",
                                        "fi-bcm-formplugin"));
                        return;
                    }
                    if (rightFocusNode != null
                            && StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype())) {
                        getView().showTipNotification(
                                ResManager.loadKDString("共享节点下级不允许新增共享。",
                                        "NewSharingTree_3", "fi-bcm-formplugin"));
                        return;
                    }
                    if (StringUtils.isEmpty(rightFocusId) || rightFocusNode == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("无法创建根节点的共享成员。",
                                        "NewSharingTree_2", "fi-bcm-formplugin"));
                        return;
                    }
                    // 判断是否当前节点是否属于业务分组成员
                    String msg = checkIsBizGroupMember(rightFocusId);
                    if (StringUtils.isNotEmpty(msg)) {
                        getView().showTipNotification(msg);
                        return;
                    }
                    // 判断左树的选定节点单一父节点中同级下的预映射字段的数据量是否超标
                    Map<Long, Map<String, String>> pid2Id2Mapping = new HashMap<>(16);
                    // Mappings staged by earlier adds in this dialog are reloaded so new members
                    // do not reuse their fields.
                    if (StringUtils.isNotEmpty(getPageCache().get("pid2Id2MappingShare"))) {
                        pid2Id2Mapping = JSONObject.parseObject(
                                getPageCache().get("pid2Id2MappingShare"),
                                Map.class);
                    }
                    // Besides checking capacity, this fills pid2Id2Mapping with a field for each
                    // selected member; the map is written back only after all checks pass, so a
                    // rejected add leaves the cached mapping unchanged.
                    if (!checkMaxMappingField(leftChoseNodes, pid2Id2Mapping,
                            Long.valueOf(rightFocusId))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。",
                                        "NewExtSharingTree_0", "fi-bcm-formplugin"));
                        return;
                    }
                    // 判断获取的字段在字典中是否存在并且进行比较，都验证通过后才能继续新增
                    Map<Object, DynamicObject> odmap = BusinessDataServiceHelper.loadFromCache(
                            "bcm_structofextend", "grouptype", new QFilter("id", "=", rightFocusId).toArray());
                    // For group type "3" no field existence check is made; checkMaxMappingField
                    // gives such members an empty mapping.
                    String grouptype = odmap.get(Long.parseLong(rightFocusId)).getString("grouptype");
                    // 判断字段是否存在，如果字段不存在的话就不能共享
                    if (!"3".equals(grouptype)) {
                        for (DynamicObject leftChoseNode : leftChoseNodes) {
                            long id = leftChoseNode.getLong("id");
                            String fieldName = pid2Id2Mapping.get(Long.parseLong(rightFocusId)).get(String.valueOf(id));
                            if (!ExtDimensionHelper.checkIsExistOfField(fieldName, grouptype)) {
                                getView().showTipNotification(
                                        ResManager.loadKDString("预映射字段在对应数据表中不存在。",
                                                "NewExtSharingTree_1", "fi-bcm-formplugin"));
                                return;
                            }
                        }
                    }

                    // 查询右树成员的同级成员来判断是否重复共享
                    DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionid), entityname,
                            Long.parseLong(modelId), rightFocusId);
                    // 新增共享时 所选的左树上的节点数据集合
                    Set<Long> selectLeftIds = new HashSet<>(16);
                    // All selected members must share the first one's grid parent, and none may
                    // have a number already used by a saved child of the focus or by a staged
                    // model child.
                    long sameParentId = (Long) leftChoseNodes.get(0).get("pid");
                    for (DynamicObject leftChoseNode : leftChoseNodes) {
                        String leftNodeNum = leftChoseNode.getString("number");
                        if (sameParentId != ((Long) leftChoseNode.get("pid")).longValue()) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("批量共享仅支持同一父级下的成员进行操作。",
                                            "NewSharingTree_5", "fi-bcm-formplugin"));
                            return;
                        }
                        if (child.stream().map(x -> x.getString("number"))
                                .filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("在目标节点下已经存在相同编码的成员，不能共享。",
                                            "NewSharingTree_6", "fi-bcm-formplugin"));
                            return;
                        }
                        if (rightFocusNode.getChildren().stream().map(x -> ((DimensionTreeNode) x).getNumber())
                                .filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("不能重复共享。",
                                            "NewSharingTree_7", "fi-bcm-formplugin"));
                            return;
                        }
                        Long selectLeftId = leftChoseNode.getLong("id");
                        selectLeftIds.add(selectLeftId);
                    }
                    // Selected members are queried again by id, ordered by dseq, so staged nodes
                    // follow dseq order rather than selection order.
                    DynamicObjectCollection leftNodeDys = getOrgCollectionForShare(entityname,
                            new QFilter("id", "in", selectLeftIds).toArray(), "dseq");
                    // Setting oper_key makes updateRightTreeModel persist temp_ids for this and
                    // later staging.
                    this.getView().getPageCache().put("oper_key", key);
                    // Staging as shares gives each node a generated id, the shared label and a
                    // needs-save flag.
                    updateRightTreeModel(rightFocusId, leftNodeDys, true, false);

                    // 记录多成员共享预映射的字段变化
                    this.getPageCache().put("pid2Id2MappingShare", JSONObject.toJSONString(pid2Id2Mapping));
                    // The new mapping is cached before the focus node is expanded to show the
                    // staged nodes.
                    this.getPageCache().remove("sourceIdShareIdMap");
                    treeright.expand(rightFocusId);
                    break;
                // 移除共享
                case "btnremove":
                    // Only nodes staged in this dialog can be removed; saved members and a missing
                    // focus are refused.
                    if (rightFocusNode == null || !rightFocusNode.isNeadsave()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("不可删除非本次操作新增节点。",
                                        "NewSharingTree_9", "fi-bcm-formplugin"));
                        return;
                    }
                    // 移除树模型中的节点
                    String focusNodeParentId = rightFocusNode.getParent().getId();
                    // deleteChild fills this set with the removed nodes and returns the model root
                    // to cache.
                    Set<DimensionTreeNode> nodes = new HashSet<>(16);
                    root = DimensionTreeNode.deleteChild(rightFocusNode, root, nodes);
                    cacheTree(root);
                    // 更新视图
                    for (DimensionTreeNode node : nodes) {
                        // A parent left with no children is redrawn as a non-expandable node
                        // before the removed node's view entry is deleted.
                        ITreeNode<Object> parent = (ITreeNode) node.getParent();
                        if (parent.getChildren().size() == 0) {
                            String parentId = parent.getParent() == null
                                    ? "0" : parent.getParent().getId();
                            TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                            treeright.updateNode(treeNode);
                        }
                        treeright.deleteNode(node.getId());

                    }
                    // 更新焦点
                    treeright.focusNode(new TreeNode("0", focusNodeParentId, ""));
                    // Focus moves to the removed node's parent so the next add targets it.
                    getPageCache().put(rightFocusNodeId, focusNodeParentId);
                    // Both maps are adjusted together, e.g. staging source 101 under group 50 as
                    // node G gives temp_ids {G:101} and mapping {50:{101:"textext1"}}; removing G
                    // drops both entries and frees that field for a later add.
                    if (StringUtils.isNotEmpty(getPageCache().get("temp_ids"))
                            && StringUtils.isNotEmpty(getPageCache().get("pid2Id2MappingShare"))) {
                        Map<String, String> map = (Map<String, String>) SerializationUtils
                                .deSerializeFromBase64(getPageCache().get("temp_ids"));
                        // 删除对应的左树成员id
                        String leftNodeId = map.remove(rightFocusId);

                        // 调整焦点节点的预映射字段，修正父子映射缓存关系
                        Map<Long, Map<String, String>> pid2Id2mapped = JSONObject.parseObject(
                                getPageCache().get("pid2Id2MappingShare"),
                                Map.class);
                        // The mapping for the parent may be absent, in which case only temp_ids
                        // changes.
                        Map<String, String> id2Mapped = pid2Id2mapped.get(Long.parseLong(focusNodeParentId));
                        if (id2Mapped != null) {
                            id2Mapped.remove(leftNodeId);
                        }
                        getPageCache().put("pid2Id2MappingShare", JSONObject.toJSONString(pid2Id2mapped));
                        getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(map));

                    }
                    break;
                // 移除全部
                case "btnallremove":
                    // 初始化右主树
                    TreeView treeRight = getView().getControl("treeright");
                    // Rebuilding from a null node id reloads the right tree from the database,
                    // discarding staged nodes from view and model.
                    pullRightTreeNextLevel(treeRight, null);

                    break;
                case "bar_add":
                    // Collects the share members to save, walking the model breadth-first from the
                    // root so every staged node is reached.
                    List<DynamicObject> listobj = new ArrayList<>(10);
                    // 广度遍历树模型并进行操作
                    Queue<DimensionTreeNode> queue = new LinkedList<>();
                    queue.add(root);
                    // Tracks, per parent id, a count of children; its keys are the parents passed
                    // to updateOriginParentIsLeafProperty.
                    Map<String, Integer> parentToChildrenSize = new HashMap<>(16);

                    // The staged field mappings, keyed by parent id then source member id, are
                    // read here and looked up for each new share.
                    Map<Long, Map<String, String>> pid2Id2MappingShare = (Map<Long, Map<String, String>>) JSONObject.parse(this.getPageCache().get("pid2Id2MappingShare"));
                    while (!queue.isEmpty()) {
                        DimensionTreeNode node = queue.poll();
                        // Nodes flagged as changed go through alterIsleaf before their flag is
                        // cleared.
                        if (node.getIschanged()) {
                            alterIsleaf(node.getId(), entityname);
                            node.setIschanged(false);
                        }
                        // The needs-save flag is cleared as each staged node is turned into a
                        // record.
                        if (node.isNeadsave()) {
                            node.setNeadsave(false);
                            // 存储该层次成员
                            DynamicObject sourceDy = BusinessDataServiceHelper
                                    .loadSingle(node.getCopyfrom(), entityname);
                            // The parent record is loaded for its long number, which is the prefix
                            // of the new member's long number.
                            String parentId = node.getParent().getId();
                            DynamicObject shareParentDy = BusinessDataServiceHelper
                                    .loadSingle(parentId, entityname);
                            // 设置多语言名称与长编码
                            Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "", "fi-bcm-business");
                            // The source's name is replaced by its multi-language form from
                            // LanguageUtil.
                            sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));
                            // E.g. parent long number "EXT!G01" and source number "F02" give
                            // "EXT!G01!F02".
                            sourceDy.set("longnumber", shareParentDy.getString("longnumber") + '!'
                                                                  + sourceDy.getString("number"));
                            // 明细
                            sourceDy.set("level", 3);

                            // The first visit to a parent counts its distinct child ids; later
                            // visits to the same parent add one.
                            Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());
                            if (tempSeq == null) {
                                Set<String> noRepeatChildren = new HashSet<>(16);
                                //去重
                                for (ITreeNode<Object> objectITreeNode : node.getParent().getChildren()) {
                                    noRepeatChildren.add(objectITreeNode.getId());
                                }
                                parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                            } else {
                                parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                            }

                            // Each share gets the next dseq above the model's highest; the value
                            // is cached so the next share continues from it.
                            int addLaterDseq = setSeqValue(modelId); //设置新增成员的dseq值;
                            sourceDy.set("dseq", addLaterDseq);
                            this.getPageCache().put("addLaterDseq", String.valueOf(addLaterDseq));
                            // Storage type 3 matches the share code used across this class.
                            sourceDy.set("storagetype", 3);
                            sourceDy.set("issysmember", 4);
                            Date createTime = TimeServiceHelper.now();
                            sourceDy.set("modifytime", createTime);
                            sourceDy.set("createtime", createTime);
                            // Creator and modifier both point at the current user, with creation
                            // and modification times set to the same instant.
                            DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                            modifierDy.set("id", RequestContext.get().getUserId());
                            sourceDy.set("modifier", modifierDy);
                            sourceDy.set("creator", modifierDy);
                            DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityname);
                            parent.set("id", parentId);
                            sourceDy.set("parent", parent);
                            // Shares are leaves; their field mapping comes from the staged map for
                            // this parent and source id.
                            sourceDy.set("isleaf", "1");
                            // 写入fieldmapped的字段值
                            sourceDy.set("fieldmapped",
                                    pid2Id2MappingShare.get(Long.parseLong(parentId)).get(sourceDy.getString("id")));

                            // 复制为新的共享成员
                            DynamicObject newShareDy = (DynamicObject) OrmUtils
                                    .clone(sourceDy, sourceDy.getDataEntityType(), true, true);
                            // The source record is cloned, then given copyfrom pointing at the
                            // source id and the staged node's generated id; only the clone is
                            // saved.
                            DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                            copyfrom.set("id", sourceDy.getLong("id"));
                            newShareDy.set("copyfrom", copyfrom);

                            newShareDy.set("id", node.getId());

                            // Children of every node are queued, whether or not the node itself
                            // was staged.
                            listobj.add(newShareDy);
                        }
                        // 添加子节点到队列中
                        node.getChildren().forEach(e -> {
                            queue.add((DimensionTreeNode) e);
                        });
                    }
                    // Nothing staged means nothing to save, so the dialog stays open.
                    if (listobj.isEmpty()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前没有未保存数据。",
                                        "NewSharingTree_10", "fi-bcm-formplugin"));
                        return;
                    }
                    // Log, parent leaf update and member save share one new transaction; any
                    // failure marks it for rollback and is rethrown as a business exception.
                    try (TXHandle th = TX.requiresNew()) {
                        try {
                            SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                            updateOriginParentIsLeafProperty(entityname, parentToChildrenSize.keySet());
                            BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                        } catch (Exception e) {
                            th.markRollback();
                            // Error text containing AggFactorMetadataCommand300 is turned into the
                            // aggregation-operator message. Any other error is rethrown with its
                            // original text. An exception with a null message is rethrown the
                            // same way.
                            if (StringUtils.contains(e.getMessage(), "AggFactorMetadataCommand300")) {
                                throw new KDBizException(
                                        ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。",
                                                "NewSharingTree_11", "fi-bcm-formplugin"));
                            }
                            throw new KDBizException(e.getMessage());
                        }
                    }
                    // 异步同步共享节点结构
                    BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityname, Long.parseLong(modelId), Long.parseLong(dimensionid)));
                    // Once the transaction closes, the share structure resync runs asynchronously,
                    // staging caches are cleared, success is shown and the dialog closes.
                    this.getPageCache().remove("pid2Id2MappingShare");
                    this.getPageCache().remove("temp_ids");
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。","NewSharingTree_12", "fi-bcm-formplugin"));
                    getView().close();
                    break;
                case "vectorap":
                case "vectorap1":
                    // 在左树搜索结果中切换上一条/下一条
                    String rowcache = this.getPageCache().get(LLIST);
                    // Steps through the cached left search results; a missing list means no search
                    // has run.
                    if (rowcache == null) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                                        "NewSharingTree_13", "fi-bcm-formplugin"));
                        return;
                    }
                    // lfocus is the index of the current result in the cached id list.
                    List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
                    int rowCount = Integer.parseInt(this.getPageCache().get("lfocus"));
                    Set<String> beforeshowRow = SerializationUtils.fromJsonString(this.getPageCache().get(allshowrowid), Set.class);

                    if ("vectorap".equals(key)) {
                        // The previous button stops at index 0 with a tip; otherwise the index
                        // moves back and the grid is redrawn from the rows already cached for
                        // display.
                        if (0 == rowCount) {
                            getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin"));
                            return;
                        }
                        rowCount = rowCount - 1;
                        this.getPageCache().put("lfocus", String.valueOf(rowCount));
                        Long focusID = rowList.get(rowCount);

                        insertAndRefreshTreeEntry(beforeshowRow, "bcm_structofextend", focusID, false);

                    } else {
                        // The next button stops at the last index; otherwise it moves forward and
                        // adds the rows needed to show the new result before redrawing.
                        if (rowList.size() - 1 == rowCount) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("当前选中的是最后一条内容。",
                                            "NewSharingTree_15", "fi-bcm-formplugin"));
                            return;
                        }
                        rowCount = rowCount + 1;
                        this.getPageCache().put("lfocus", String.valueOf(rowCount));
                        Long focusID = rowList.get(rowCount);
                        beforeshowRow.addAll(getAllShowRowID(modelId, dimensionid, String.valueOf(focusID), "bcm_structofextend"));// ① 添加新的节点成员
                        this.getPageCache().put(allshowrowid, SerializationUtils.toJsonString(beforeshowRow));// ② 更新pagecache
                        insertAndRefreshTreeEntry(beforeshowRow, "bcm_structofextend", focusID, false);// ③ 进行页面更新、刷新
                    }
                    break;
                case "vectorap2":
                // These two buttons keep the parent class's handling in extended mode.
                case "vectorap11":
                    super.click(evt);
                    break;
                default:
                    break;
            }
        } else {
            super.click(evt);
        }
    }

    /**
     * 获取当前选中行的dys
     */
    private List<DynamicObject> getCurrentSelectIds() {
        // Returns the selected grid rows in selection order, or null when none is selected, which
        // btngo treats as an empty selection.
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        int[] selectIndexs = treeEntry.getSelectRows();
        // 没有选中记录
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(treeentryentity);
        List<DynamicObject> selectDys = new ArrayList<>(10);
        for (int index : selectIndexs) {
            selectDys.add(dyc.get(index));
        }
        return selectDys;
    }

    /**
     * 校验拓展维是否明细成员
     */
    private boolean checkIsFieldMember(List<DynamicObject> leftNodes) {
        // Only members at level 3 count; one selected member at another level makes the whole
        // check fail. Ids absent from the table are not counted.
        List<Long> ids = leftNodes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_structofextend", "id,level", new QFilter[]{qFilter});
        List<DynamicObject> noLeafList = result.stream().filter(x -> 3 != x.getInt("level")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(noLeafList)) {
            return false;
        }
        return true;
    }

    /**
     * 校验是否业务分组成员
     */
    private String checkIsBizGroupMember(String id) {
        // Returns a root-node message for level 1, a field-member message for level 3, and an
        // empty string otherwise, which btngo takes as valid.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
        DynamicObject result = QueryServiceHelper.queryOne("bcm_structofextend", "id,level", new QFilter[]{qFilter});
        if (1 == result.getInt("level")) {
            return ResManager.loadKDString("无法创建根节点的共享成员。", "NewSharingTree_2", "fi-bcm-formplugin");
        }
        if (3 == result.getInt("level")) {
            return ResManager.loadKDString("字段成员不允许新增共享。", "NewSharingTree_28", "fi-bcm-formplugin");
        }
        return "";
    }


    /**
     * 设置新增共享成员的dseq，比模型下已有成员的dseq大
     */
    private int setSeqValue(String modelId) {
        // Starts at -1, so a model with no members gives 0.
        int max = -1;
        // After the first share in a save the cached value is used instead of querying, e.g.
        // highest dseq 40 gives 41, and the next call gives 42 from the cache.
        String cacheDseq = getPageCache().get("addLaterDseq");
        if (StringUtils.isNotEmpty(cacheDseq)) {
            max = Integer.parseInt(cacheDseq);
        } else {
            // The maximum is taken across the whole model, not only this dimension.
            QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
            DynamicObjectCollection seqs = QueryServiceHelper.query("bcm_structofextend",
                    "dseq", new QFilter[]{qFilter});
            for (DynamicObject seq : seqs) {
                int dseq = seq.getInt("dseq");
                max = max > dseq ? max : dseq; // 取最大值
            }
        }
        // The result is simply max plus one.
        AtomicInteger at = new AtomicInteger(max);
        at.getAndIncrement();
        return at.get();
    }

    /**
     * 校验单一父节点下最大的预映射字段的数据量是否超标
     *
     * @param leftChoseNodes  拓展维的选中节点DyC
     * @param pid2Id2Mapping  拓展维已用的预映射字段map
     * @param parentId        业务分组成员Long id
     * @return boolean true  是  false否
     */
    private boolean checkMaxMappingField(List<DynamicObject> leftChoseNodes, Map<Long, Map<String, String>> pid2Id2Mapping, Long parentId) {
        // Checks whether the target group can hold the selected members and, if so, records a
        // field for each in pid2Id2Mapping under parentId.
        boolean flag = true;
        // parentId为点击共享按钮选择的右侧的节点
        QFilter qfr = new QFilter("parent", "=", parentId);
        // Persisted children of the target group, with their data types and mapped fields, give
        // the fields already in use.
        DynamicObjectCollection rightChildDy = QueryServiceHelper
                .query("bcm_structofextend", "id, parent, datatype, enumitem, fieldmapped, parent.grouptype", new QFilter[]{qfr});

        //获取parent成员Dy
        QFilter qfp = new QFilter("id", "=", parentId);
        DynamicObject dyPar = QueryServiceHelper
                .queryOne("bcm_structofextend", "id, grouptype", new QFilter[]{qfp});

        //获取点击所有选中对象的左边节点的Dy
        QFilter qfl = new QFilter("id", "in", leftChoseNodes.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection leftFocusDy = QueryServiceHelper
                .query("bcm_structofextend", "id, parent, datatype, enumitem", new QFilter[]{qfl});
        // For group type "3" every selected member gets an empty mapping and the check passes
        // without counting fields.
        if ("3".equals(dyPar.getString("grouptype"))) {
            for (DynamicObject dy : leftFocusDy) {
                pid2Id2Mapping.computeIfAbsent(parentId, k -> new HashMap<>()).put(dy.getString("id"), "");
            }
            return flag;
        }
        //针对左边枚举类型的datatype重新赋值
        for (DynamicObject leftDy : leftFocusDy) {
            // Enum members (data type "6") take the data type of their enum item, so they compete
            // for that type's fields.
            if ("6".equals(leftDy.getString("datatype"))) {
                QFilter qFilter = new QFilter("id", "=", leftDy.get("enumitem"));
                leftDy.set("datatype", QueryServiceHelper.queryOne(
                        "bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString("datatype"));
            }
        }
        flag = extDimDataCheck(leftFocusDy, pid2Id2Mapping, rightChildDy, parentId);
        return flag;
    }

    private boolean extDimDataCheck(DynamicObjectCollection leftChoseNodes, Map<Long, Map<String, String>>
            pid2Id2Mapping, DynamicObjectCollection rightChildDy, Long parentId) {
        // txts, nums and dates hold fields given to earlier members in this call so later members
        // skip them.
        List<String> dataFieldArray = new ArrayList<>();
        String type = "";
        List<String> txts = new ArrayList<>(16); // 暂存的要更新到预映射字段的缓存
        List<String> nums = new ArrayList<>(16); // 暂存的要更新到预映射字段的缓存
        List<String> dates = new ArrayList<>(16);// 暂存的要更新到预映射字段的缓存

        Map<Object, DynamicObject> odmap = BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "grouptype",
                new QFilter("id", "=", parentId).toArray());
        Integer numMax = 0;
        Integer textMax = 0;
        Integer dateMax = 0;
        // The tuple gives the field limits for the group type: p1 numeric, p2 text, p3 date.
        Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax,
                odmap.get(parentId).getString("grouptype"));
        numMax = tuple.p1;
        textMax = tuple.p2;
        dateMax = tuple.p3;

        // For each selected member the category is picked from its data type: text, the four
        // numeric types together, or date. Used fields of that category are counted from persisted
        // children, enum children and this dialog's staged mappings.
        for (DynamicObject leftDy : leftChoseNodes) {
            List<String> dataTypeEnums = new ArrayList<>(16);

            String datatype = leftDy.getString("datatype");
            if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray("textext", textMax);
                type = "ExtField_Text";
            } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype
                    .equals(DataTypeEnum.UNCURRENCY.getOIndex()) || datatype
                    .equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype
                    .equals(DataTypeEnum.DEFAULT.getOIndex())) {
                dataTypeEnums.addAll(Arrays.asList(new String[]{DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                        DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()}));
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray("numext", numMax);
                type = "ExtField_Num";
            } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray("dateext", dateMax);
                type = "ExtField_Date";
            }
            // Persisted children count when their data type is in the same category.
            List<DynamicObject> results = rightChildDy.stream().
                    filter(x -> dataTypeEnums.contains(x.getString("datatype"))).collect(Collectors.toList());
            List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList());
            // 将enumitem的数据量也考虑进来
            DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);
            // 计算相应类型已使用到的预映射字段的数量
            int sum = results.size();
            // 由枚举值引用的expand数量（查询数据库得到）
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                sum = sum + dynamicObjects.size();
                fieldmapped.addAll(dynamicObjects.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
            }
            // 本次操作已暂存的预映射字段（缓存获取）
            Map<String, String> id2Mapping = pid2Id2Mapping.get(parentId);
            // The parent's staged map includes members mapped earlier in this call, so each of
            // them adds to the count.
            if (id2Mapping != null) {
                Iterator<Map.Entry<String, String>> mapping = id2Mapping.entrySet().iterator();
                while (mapping.hasNext()) {
                    String mapped = mapping.next().getValue();
                    if (StringUtils.isNotEmpty(mapped)) {
                        // The prefix is cut before the last "ext", e.g. "textext3" gives "text"
                        // and "dateext1" gives "date".
                        String mapped_pre = mapped.substring(0, mapped.lastIndexOf("ext"));
                        if (  type.split("_")[1].equalsIgnoreCase(mapped_pre)) {
                            fieldmapped.add(mapped);
                            sum++;
                        }
                    }
                }
            }

            if (EXTFIELD_TEXT.equals(type)) {
                if (txts.size() > 0) {
                    fieldmapped.addAll(txts);
                }
                // Reaching the limit fails the whole check. Otherwise the member gets the prefix
                // plus the 1-based position of the first candidate not yet used; e.g. with
                // candidates textext1 to textext3 and textext1, textext2 taken, it gets
                // "textext3".
                if (sum >= textMax) {
                    return false;
                }
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        pid2Id2Mapping.computeIfAbsent(parentId, k -> new HashMap<>(16))
                                .put(leftDy.getString("id"), textPrefix + i);
                        txts.add(textPrefix + i);
                        break;
                    }
                }
            } else if (EXTFIELD_NUM.equals(type)) {
                if (nums.size() > 0) {
                    fieldmapped.addAll(nums);
                }
                if (sum >= numMax) {
                    return false;
                }
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        pid2Id2Mapping.computeIfAbsent(parentId, k -> new HashMap<>(16))
                                .put(leftDy.getString("id"), numPrefix + i);
                        nums.add(numPrefix + i);
                        break;
                    }
                }
            } else if (EXTFIELD_DATE.equals(type)) {
                if (dates.size() > 0) {
                    fieldmapped.addAll(dates);
                }
                if (sum >= dateMax) {
                    return false;
                }
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        pid2Id2Mapping.computeIfAbsent(parentId, k -> new HashMap<>(16))
                                .put(leftDy.getString("id"), datePrefix + i);
                        dates.add(datePrefix + i);
                        break;
                    }
                }
            }

        }
        return true;
    }

    /**
     * 查询关联枚举成员中的指定字段类型的数据量
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {

        // If present, "0" is removed from the caller's list in place before the query.
        if (dataTypeEnums.contains("0")) {
            dataTypeEnums.remove("0");
        }
        // Counts children of the group that are enum members whose enum item's data type is in the
        // list, returning their mapped fields.
        QFilter qf = new QFilter("parent", "=", parentId);
        qf.and(new QFilter("datatype", "=", "6"));
        qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
        return QueryServiceHelper.query(
                "bcm_structofextend", "fieldmapped", qf.toArray());
    }
}
