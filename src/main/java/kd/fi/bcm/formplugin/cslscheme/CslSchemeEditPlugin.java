/*
 * Edits one organization view as a tree of bcm_entitymembertree members. The scheme's members are
 * loaded into the orgtree control, and the tree is kept as JSON in the page cache together with a
 * serialized set of member numbers. Every edit (drag, add, import, remove, reorder, field change)
 * deserializes the cached root, changes that copy and writes it back with cacheTreeRoot. Saving
 * walks the cached tree, builds rows for nodes flagged isNew, updates nodes flagged isEdit, and
 * reconciles with the longnumber snapshot taken at load time, all inside one transaction. Enabling
 * and disabling go through CslSchemeUtils, and an enabled scheme locks the editing toolbar,
 * dragging and saving.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.SearchUtil;

/**
 * Listens for node clicks to show the clicked member in the right-hand fields, and for drags
 * through an anonymous listener; the SubPage role is used by beforeClosed to send a refresh
 * command to the list page. State that must survive between requests sits in the page cache under
 * keys such as isenable, focusNodeId, model_id, oldLongNumber2Dy, forCompareCurrentTree,
 * treeStatus and isClosePageConfirm; the instance fields only carry values computed during a save.
 */
public class CslSchemeEditPlugin extends AbstractBaseBasicPlugIn implements TreeNodeClickListener, SubPage {

    private static final String orgtree = "orgtree";//组织树的标识
    /**
     * Page-cache key of the JSON tree. getCacheRoot returns a newly deserialized copy on every
     * call, so a change reaches later requests only after cacheTreeRoot writes the root back.
     */
    private static final String cache_tree = "cache_tree";
    /**
     * Page-cache key of the serialized set of member numbers in the tree; the merge code uses it
     * to detect members already present, and the add and import dialogs receive it as
     * existNumbers.
     */
    private static final String cache_nodeNumbers = "cache_nodeNumbers";
    /**
     * Page-cache key: itemClick stores the pressed button key under it and handleFictitiousOrg
     * reads it back.
     */
    private final static String AddNewCslSchemeType = "";//添加平级还是添加，用于区分子母节点
    /**
     * Depth bound passed to every getTreeNode and getTreeNodeByText lookup in this class.
     */
    private static final int MAXLEVEL = 20;

    /**
     * These four keep their initial values until handleSaveTree assigns them just before the tree
     * walk; assembleMemObj and getRootNodeSeq read them.
     */
    private Long modelId=0L;
    private Long dimensionId=0L;
    private Date beginDate=null;
    private Long cslSchemeId=0L;
    /**
     * Ids of existing members that gained children during the current save; resetParentIsleaf adds
     * to it, handleSaveTree clears it before the walk and issues one fisleaf update per id inside
     * the transaction.
     */
    private List<Long> leafResetIds = new ArrayList<>();

    /**
     * Columns read for every loaded member; the rows become node data, and the keys later read
     * through getNodeProperty, such as status, longnumber, copyfrom, storagetype, currency.id,
     * dseq, level and isleaf, come from this list.
     */
    public static final String selector = "id,name,number,shownumber,parent.id,dseq,level,isleaf,longnumber,aggoprt,storagetype,currency.id,currency.name,currency.number,ctrlorg,isindependentorg,isinnerorg,copyfrom,status";

    /**
     * 组织视图操作：保存
     */
    private String getOperationSave() {
        // Looked up on each call rather than held in a constant, so the label is resolved in the
        // current request; it is the operation name written to the log on save.
        return ResManager.loadKDString("\u4fdd\u5b58", "CslSchemeEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 组织视图操作：禁用
     */
    private String getOperationDisadle() {
        // Label of the disable action, used in the bar_disable branch of itemClick both inside the
        // formatted log text and as the operation name.
        return ResManager.loadKDString("\u7981\u7528", "CslSchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 组织视图操作：启用
     */
    private String getOperationAdle() {
        // Label of the enable action; enableScheme passes it to the log on both its success and
        // its failure branch.
        return ResManager.loadKDString("\u542f\u7528", "CslSchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作成功
     */
    private String getOperationStatusSuccess() {
        // Result suffix appended after the operation label in log text: number CS01 and name Main
        // give "CS01 Main," followed by the operation label and then this suffix.
        return ResManager.loadKDString("\u6210\u529f", "CslSchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 操作失败
     */
    private String getOperationStatusFail() {
        return ResManager.loadKDString("\u5931\u8d25", "CslSchemeEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks arrive in itemClick, where checkPerm runs before any branch.
        addItemClickListeners("toolbar");
        // Plain buttons arrive in click: the two search-step buttons and the quick import button
        // that is visible while the scheme has no members.
        addClickListeners("searchbefore", "searchnext", "btn_quickimport");
        TreeView tree = this.getControl(orgtree);
        // Drag events go to handleTreeNodeDragged, which re-parents the dragged subtree.
        tree.addTreeNodeDragListener(new TreeNodeDragListener() {
            @Override
            public void treeNodeDragged(TreeNodeDragEvent event) {
                handleTreeNodeDragged(event);
            }
        });
        tree.addTreeNodeClickListener(this);
        // The view and page cache are captured in locals so the anonymous search listener below
        // can use them when it fires later.
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        Search sr = this.getControl("searchap");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The search text is lowercased with the English locale and trimmed before
                // SearchUtil searches the tree stored under cache_tree.
                if (event.getText() != null && !"".equals(event.getText())) {
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false, view, pageCache, tree, cache_tree);
                } else {
                    // An empty search clears the stored result list, so the step buttons do not
                    // keep walking hits of an earlier search.
                    pageCache.put("resultlist", null);
                    view.showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked node is looked up in a fresh copy of the cached tree and its values are
        // copied into the form fields; nothing happens when no tree is cached.
        String focusNodeId = evt.getNodeId().toString();
        TreeNode rootNode = getCacheRoot();
        if (rootNode != null) {
            TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
            // parentNode can be null, as for the root, and parentname is then cleared.
            TreeNode parentNode = rootNode.getTreeNode(focusNode.getParentid(), MAXLEVEL);
            DynamicObject model = getModel().getDataEntity();
            // Remembered so propertyChanged knows which node the form is editing, and so the
            // reload after a save can focus the same node again.
            getPageCache().put("focusNodeId", focusNodeId);
            model.set("number", getNodeProperty("number", focusNode));
            model.set("name", getNodeProperty("name", focusNode));
            model.set("parentname", parentNode != null ? getNodeProperty("name", parentNode) : null);
            model.set("storagetype", getNodeProperty("storagetype", focusNode));
            model.set("aggoprt", getNodeProperty("aggoprt", focusNode));
            Object nodeProperty = getNodeProperty("currency.id", focusNode);
            // A node without currency.id falls back to id 0 rather than failing on null.
            String currencyId = nodeProperty == null ? "0" : nodeProperty.toString();
            model.set("currency", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId), "bd_currency", "id"));
            model.set("isinnerorg", getNodeProperty("isinnerorg", focusNode));
            model.set("isouterorg", getNodeProperty("isouterorg", focusNode));
            // Disabled after every click; propertyChanged is where edits to these fields flow back
            // into the node data.
            this.getView().setEnable(false, "name", "aggoprt", "ctrlorg", "currency", "isindependentorg", "isinnerorg","isouterorg");
            this.getView().updateView("vieworg");
        }
    }

    /**
     * 拖拽组织节点（连同其下级）
     *
     * @param evt
     */
    private void handleTreeNodeDragged(TreeNodeDragEvent evt) {
        // isenable is "1" while the scheme is enabled; afterCreateNewData sets it, and
        // enableScheme and the bar_disable branch change it.
        if ("1".equals(getPageCache().get("isenable"))){
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5904\u4e8e\u542f\u7528\u72b6\u6001\uff0c\u4e0d\u80fd\u62d6\u52a8\u3002","CslSchemeEditPlugin_5","fi-bcm-formplugin",new Object[0]));
            return;
        }
        // Works on a new copy of the cached tree, which is written back with cacheTreeRoot near
        // the end.
        TreeNode rootNode = getCacheRoot();
        if (rootNode == null) {
            return;
        }
        String fromParentId = evt.getFromParentId().toString();
        String nodeId = evt.getNodeId().toString();
        String toParentId = evt.getToParentId().toString();
        //拖动根节点、父节点未变或拖到自身时不处理
        if (rootNode.getId().equals(nodeId) || fromParentId.equals(toParentId) || nodeId.equals(toParentId)) {
            return;
        }
        // The drop target must be a fictitious or storage-type member, or a share member whose
        // source row is not a leaf; any other target is refused.
        TreeNode toParentNode = rootNode.getTreeNode(toParentId, MAXLEVEL);
        TreeNode focusNode = rootNode.getTreeNode(nodeId, MAXLEVEL);
        // 拖入的不是虚拟组织、不是非叶子共享组织
        if (!isShareNonLeafOrg(toParentNode) && !isFictitiousOrg(toParentNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u62d6\u52a8\u81f3\u660e\u7ec6\u7684\u5171\u4eab\u7ec4\u7ec7\u3002","CslSchemeEditPlugin_6","fi-bcm-formplugin",new Object[0]));
            return;
        }

        // getChildPath gives the ids from the root down to the target; if the dragged id is on
        // that path the target lies inside the dragged subtree, and the move would make the
        // subtree its own ancestor.
        List<String> path = rootNode.getChildPath(toParentId);
        if (path.contains(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u62d6\u52a8\u81f3\u4e0b\u7ea7\u5b50\u5b59\u7ec4\u7ec7\u3002","CslSchemeEditPlugin_7","fi-bcm-formplugin",new Object[0]));
            return;
        }
        // collectChildren lists the dragged node and all its descendants; wholeOne re-creates them
        // under the target with new ids, so the original text is kept to find the moved node again
        // afterwards.
        List<TreeNode> actNodes = new ArrayList<>();
        List<String> sourceIds = new ArrayList<>();
        String text = focusNode.getText();
        collectChildren(focusNode, actNodes, sourceIds);

        TreeView tree = this.getControl(orgtree);
        // The subtree is removed from both the cached copy and the control before it is re-added
        // under the target.
        TreeNode oldParentNode = rootNode.deleteChildNode(nodeId);
        tree.deleteNode(nodeId);
        // An emptied old parent gets null children, is flagged isEdit so the save writes it, and
        // becomes a leaf unless it is audited.
        if (oldParentNode.getChildren() == null || oldParentNode.getChildren().size() == 0) {
            oldParentNode.setChildren(null);
            setNodeProperty("isEdit", "1", oldParentNode);//标记为已修改
            if (!isAuditStoragetOrg(oldParentNode)) {
                setNodeProperty("isleaf", true, oldParentNode);
            }
        }

        // The moved numbers leave the number set first; otherwise totalMerge would see them as
        // already present and merge instead of adding them.
        Set<String> cacheNodeNumbers = getNodeNumbers();
        removeCache(cacheNodeNumbers, focusNode);
        //修改数据
        wholeOne(rootNode, toParentNode, cacheNodeNumbers, actNodes, sourceIds);
        // Updating the root pushes the whole changed tree to the control.
        tree.updateNode(rootNode);

        // Both the new and the old parent paths are opened so each affected place stays visible.
        List<TreeNode> childPathNodes1 = rootNode.getChildPathNodes(toParentId);
        childPathNodes1.forEach(node -> node.setIsOpened(true));
        List<TreeNode> childPathNodes2 = rootNode.getChildPathNodes(fromParentId);
        childPathNodes2.forEach(node -> node.setIsOpened(true));
        cacheTreeRoot(rootNode);

        // Found by text because cloning gave the moved node a new id; the text is number plus
        // name, and the merge keeps numbers from repeating.
        focusNode = rootNode.getTreeNodeByText(text, MAXLEVEL);
        // Firing treeNodeClick reloads the form fields for the moved node.
        tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        tree.focusNode(focusNode);
    }

    private void collectChildren(TreeNode focusNode, List<TreeNode> actNodes, List<String> sourceIds) {
        // Pre-order: for A with children B and C, and D under C, the lists receive A, B, C, D in
        // that order.
        actNodes.add(focusNode);
        sourceIds.add(focusNode.getId());
        List<TreeNode> children = focusNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                collectChildren(child, actNodes, sourceIds);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scheme id arrives as a string custom parameter and is parsed to a long for the
        // query.
        String cslschemeId = (String) getFormCustomParam("cslschemeId");
        DynamicObject cslscheme = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable,model", new QFilter[]{new QFilter("id", "=", Long.parseLong(cslschemeId))});
        // For an enabled scheme the editing toolbar is disabled and only bar_disable is shown;
        // otherwise only bar_enable is visible.
        if (cslscheme.getBoolean("isenable")){
            getPageCache().put("isenable","1");
            setBarEnable(false);
        }else {
            getPageCache().put("isenable","0");
            this.getView().setVisible(true,"bar_enable");
            this.getView().setVisible(false,"bar_disable");
        }
        // Kept for numberIsExsit, which filters by this model id.
        getPageCache().put("model_id",cslscheme.getString("model"));
        initTreeByCslschemeId(cslschemeId);
    }

    private void initTreeByCslschemeId(String cslschemeId) {
        if (cslschemeId==null){
            return;
        }
        Long modelId=getModelId();
        // Members of this scheme in this model, except disabled ones, sorted by level then dseq:
        // initTreeByOrgs takes the first row as root, and siblings keep their dseq order.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("cslscheme", "=", Long.valueOf(cslschemeId));
        qf.add("status","!=",OrgStoreStatusEnum.DISABLE.getValue());
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", selector, qf.toArray(), "level, dseq");
        // hasSuffix true marks share members with the suffix and records the two longnumber
        // snapshots used on save and on close.
        TreeNode rootNode = initTreeByOrgs(orgs, true);
        if (rootNode == null) return;
        // 设置焦点和展开
        String focusNodeId = getPageCache().get("focusNodeId");
        // After a reload following a save, the last clicked node is focused again and its
        // ancestors opened; on the first load the root is clicked instead, which fills the form.
        if (focusNodeId != null) {
            List<TreeNode> childPathNodes = rootNode.getChildPathNodes(focusNodeId);
            childPathNodes.forEach(node -> node.setIsOpened(true));
            TreeView tree = this.getControl(orgtree);
            TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
            if (focusNode != null) {
                tree.focusNode(focusNode);
            }
        } else if (rootNode != null) {
            TreeView tree = this.getControl(orgtree);
            tree.addTreeNodeClickListener(this);
            tree.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            tree.focusNode(rootNode);
        }
        // When the page is opened as a legal org view and the scheme already has audited members,
        // the editing toolbar, the enable buttons and the field panel are disabled.
        if (Boolean.parseBoolean(getFormCustomParam("islegalorgview").toString()) &&
                QueryServiceHelper.exists("bcm_entitymembertree",
                        new QFBuilder("cslscheme", "=", ConvertUtil.convertStrToLong(cslschemeId))
                                .add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
            this.getView().setEnable(false, "bar_save", "bar_import", "bar_remove", "bar_addfictitiousorg",
                    "bar_moveup", "bar_movedown", "bar_enable", "bar_disable", "vieworg");
        }
        // The same controls are disabled when PermClassEntityHelper.isHasReadPerm returns true for
        // this scheme.
        if (PermClassEntityHelper.isHasReadPerm("bcm_cslscheme",Long.valueOf(getModelId()), LongUtil.toLong(cslschemeId))){
            this.getView().setEnable(false, "bar_save", "bar_import", "bar_remove", "bar_addfictitiousorg",
                    "bar_moveup", "bar_movedown", "bar_enable", "bar_disable", "vieworg");
        }
    }

    private TreeNode initTreeByOrgs(DynamicObjectCollection orgs, boolean hasSuffix) {
        // With no rows the member panel and right split panel are hidden, quick import is shown,
        // both caches are dropped and null is returned.
        boolean notHaveOrg = orgs.isEmpty();
        setVisible(notHaveOrg);
        TreeView treeView = getControl(orgtree);
        treeView.deleteAllNodes();
        if (notHaveOrg) {
            this.getPageCache().remove(cache_tree);
            this.getPageCache().remove(cache_nodeNumbers);
            return null;
        }
        //根节点
        DynamicObject rootDy = orgs.get(0);
        // Node text is number, space, name: number 100 and name HQ give "100 HQ", or "100 HQ（S）"
        // for a share member when hasSuffix is set.
        String rootText = rootDy.getString("number") + " " + rootDy.getString("name");
        // The root is created without a parent id and keeps the query row as its data, which
        // assember reads as a DynamicObject before the first cache write.
        TreeNode rootNode = new TreeNode("", rootDy.getString("id"), rootText, rootDy);
        if (hasSuffix && StorageTypeEnum.SHARE.getOIndex().equals(rootDy.getString("storagetype"))) {
            rootNode.setText(getShareText(rootNode.getText()));
        }
        // The number set starts with the root and collects every non-removed member during
        // expansion.
        Set<String> nodeNumbers = new HashSet<>();
        nodeNumbers.add(rootDy.getString("number"));
        expandNextLevel(rootNode, orgs, nodeNumbers, hasSuffix);
        // Cached before it is added to the control, so later handlers read the same structure the
        // user sees.
        cacheTreeRoot(rootNode);
        cacheNodeNumbers(nodeNumbers);
        treeView.addNode(rootNode);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * One flag drives the layout: true hides the member panel and the right split panel, shows
     * quick import and disables both add buttons; false does the reverse.
     */
    private void setVisible(boolean notHaveOrg) {
        this.getView().setVisible(!notHaveOrg, "existorg");
        this.getView().setVisible(notHaveOrg, "quickimport");
        SplitContainer splitOrgn = this.getView().getControl("splitcontainerap");
        // 设置不可见
        splitOrgn.hidePanel(SplitDirection.right, notHaveOrg);
        this.getView().setEnable(!notHaveOrg, "bar_addfictitiousorg");
        this.getView().setEnable(!notHaveOrg, "addnewlevel");
    }

    private void expandNextLevel(TreeNode parentNode, DynamicObjectCollection orgs, Set<String> nodeNumbers, boolean hasSuffix) {
        // Maps each parent id to its children in query order, which keeps siblings in dseq order.
        Map<Long, List<TreeNode>> result = new HashMap<>(5);
        if (orgs != null && orgs.size() > 0) {
            // Two longnumber-keyed snapshots, both seeded with the root row: oldLongNumber2Dy
            // keeps every loaded row including REMOVE status, while forCompareCurrentTree skips
            // REMOVE rows and is the baseline of isOrgTreeChange.
            Map<String, Object> forCompareCurrentTree=new HashMap<>();
            forCompareCurrentTree.put(orgs.get(0).getString("longnumber"), orgs.get(0));
            Map<String, Object> oldLongNumber2Dy=new HashMap<>();
            oldLongNumber2Dy.put(orgs.get(0).getString("longnumber"), orgs.get(0));
            // Starts at 1 because row 0 is the root, which the caller already turned into a node.
            for (int i = 1; i < orgs.size(); i++) {
                DynamicObject org = orgs.get(i);
                String longNumber=org.getString("longnumber");
                // Snapshots are written only when hasSuffix is set, which the scheme load uses;
                // the quick-import build passes false and writes none.
                if (hasSuffix){
                    oldLongNumber2Dy.put(longNumber, org);
                    if (!OrgStoreStatusEnum.REMOVE.getValue().equals(org.getString("status"))){
                        forCompareCurrentTree.put(longNumber, org);
                    }
                }
                // REMOVE members stay in oldLongNumber2Dy so a later save can revive their rows,
                // but they get no node.
                if (!OrgStoreStatusEnum.REMOVE.getValue().equals(org.getString("status"))){
                    String text = org.getString("number") + " " + org.getString("name");
                    if (hasSuffix && StorageTypeEnum.SHARE.getOIndex().equals(org.getString("storagetype"))) {
                        text = getShareText(text);
                    }
                    long parentId = org.getLong("parent.id");
                    List<TreeNode> children = result.get(parentId);
                    if (children == null) {
                        children = new ArrayList<>();
                        result.put(parentId, children);
                    }
                    TreeNode node = new TreeNode();
                    node.setText(text);
                    node.setId(org.getString("id"));
                    node.setData(org);
                    children.add(node);
                    nodeNumbers.add(org.getString("number"));
                }
            }
            // Stored as JSON; handleOrgTreeChanged and isOrgTreeChange read them back as maps
            // whose values are LinkedHashMap.
            if (hasSuffix){
                this.getPageCache().put("oldLongNumber2Dy",SerializationUtils.toJsonString(oldLongNumber2Dy));
                this.getPageCache().put("forCompareCurrentTree",SerializationUtils.toJsonString(forCompareCurrentTree));
            }
        }
        assember(parentNode, result);
    }

    private void assember(TreeNode parentNode, Map<Long, List<TreeNode>> result) {
        // Recursively attaches the children listed for each node id: with rows 2 and 3 under root
        // 1 and row 4 under 3, node 3 receives 4 after 1 receives 2 and 3. Rows whose parent is
        // never reached stay out of the tree.
        Long rootid = Long.valueOf(parentNode.getId());
        List<TreeNode> realChildren = result.get(rootid);
        if (realChildren != null && realChildren.size() > 0) {
            for (TreeNode child : realChildren) {
                parentNode.addChild(child);
                child.setParentid(parentNode.getId());
                assember(child, result);
            }
        } else {
            // A node without children is coloured green when its storage type is STORAGE.
            DynamicObject data = (DynamicObject) parentNode.getData();
            if (StorageTypeEnum.STORAGE.getOIndex().equals(data.getString("storagetype"))) {
                parentNode.setColor("green");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The add-org dialog returns a TreeNode; null means nothing was returned, and nothing
        // changes.
        if (actionId.equals("callback_addfictitiousorg")) {
            TreeNode returnData = (TreeNode) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // setBaseInfo flags the node isNew and chooses between share (blue, with suffix) and
            // plain (green).
            setBaseInfo(false, returnData, returnData);
            String parentId = returnData.getParentid();
            TreeNode rootNode;
            TreeView tree = this.getControl(orgtree);
            Set<String> nodeNumbers;
            // With a parent id the node joins that parent in the cached tree; without one it
            // becomes the root of an empty tree.
            if (StringUtils.isNotEmpty(parentId)) {
                rootNode = getCacheRoot();
                if (rootNode != null) {
                    TreeNode focusNode = rootNode.getTreeNode(parentId, MAXLEVEL);
                    List<TreeNode> children = focusNode.getChildren();
                    // Siblings are renumbered 1 to n and the new node gets n+1: three children
                    // become 1, 2, 3 and the new node 4.
                    modifyTreeSeq(children);
                    setNodeProperty("dseq", !CollectionUtils.isEmpty(children) ? children.size() + 1 : 1, returnData);
                    focusNode.addChild(returnData);
                    tree.updateNode(focusNode);
                    tree.expand(focusNode.getId());
                }
                nodeNumbers = getNodeNumbers();
            } else {
                // A new root starts a fresh number set and takes the next root dseq;
                // setVisible(false) then reveals the tree panels.
                nodeNumbers = new HashSet<>();
                setNodeProperty("dseq", getRootNodeSeq(), returnData);
                rootNode = returnData;
                tree.addNode(rootNode);
                setVisible(false);
            }
            cacheTreeRoot(rootNode);
            addNodeCache(nodeNumbers, returnData);
            cacheNodeNumbers(nodeNumbers);
            // The simulated click fills the form with the new node and stores it as focusNodeId.
            tree.addTreeNodeClickListener(this);
            tree.treeNodeClick(returnData.getParentid(), returnData.getId());
            tree.focusNode(returnData);
        } else if (actionId.equals("callback_import")) {
            // The import dialog returns a map with importFrom, actNodes and hasSkip; an existing
            // tree is merged into, otherwise a tree is built from the chosen ids.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            TreeNode rootNode = getCacheRoot();
            if (rootNode != null) {
                handleHasTree(rootNode, returnData);
            } else {
                handleNotHasTree(returnData);
            }
        } else if ("callback_setEnableDate".equals(actionId)) {
            // The enable date from the date dialog; a null return leaves the scheme as it is.
            Date enableDate = (Date) closedCallBackEvent.getReturnData();
            if (enableDate != null) {
                enableScheme(Long.valueOf((String) getFormCustomParam("cslschemeId")), enableDate);
            }
        }
    }

    private void modifyTreeSeq(List<TreeNode> children) {
        if (children == null) {
            return;
        }
        // Changes only node data, so the caller must re-cache the tree; children X and Y get dseq
        // 1 and 2 in list order.
        int seq = 1;
        for (TreeNode child : children) {
            setNodeProperty("dseq", seq, child);
            seq++;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Runs before super and before any branch; a denied check throws KDBizException and the
        // click stops there.
        checkPerm(key);
        super.itemClick(evt);
        if (key.equals("bar_baseinfo")) {
            // Opens the scheme header form modally in edit mode, passing isScheme to that form.
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setCaption(ResManager.loadKDString("\u7ec4\u7ec7\u89c6\u56fe\u57fa\u672c\u4fe1\u606f", "CslSchemeEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslscheme");
            parameter.setPkId(Long.valueOf((String) getFormCustomParam("cslschemeId")));
            parameter.setCustomParam("isScheme", true);
            parameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(parameter);
        } else if (key.equals("bar_save")) {
            handleSaveTree();
        } else if (key.equals("bar_import")) {
            importOrg();
        } else if (key.equals("bar_remove")) {
            handleRemoveNode();
        } else if (key.equals("bar_addfictitiousorg")) {
            // The pressed key is stored before handleFictitiousOrg runs, which reads it:
            // bar_addfictitiousorg adds under the focused node, addnewlevel adds beside it.
            this.getPageCache().put(CslSchemeEditPlugin.AddNewCslSchemeType, "bar_addfictitiousorg");
            handleFictitiousOrg();
        } else if (key.equals("addnewlevel")) {
            this.getPageCache().put(CslSchemeEditPlugin.AddNewCslSchemeType, "addnewlevel");
            handleFictitiousOrg();
        } else if (key.equals("bar_moveup") || key.equals("bar_movedown")) {
            moveNode(key);
        } else if (key.equals("bar_enable")) {
            // Enabling needs the scheme row to still exist and not to be enabled already, as the
            // list page can also enable it.
            if (!existData(Long.valueOf((String) getFormCustomParam("cslschemeId")))) return;
            DynamicObject cslscheme = QueryServiceHelper.queryOne("bcm_cslscheme", "isenable", new QFilter[]{new QFilter("id", "=", Long.valueOf((String) getFormCustomParam("cslschemeId")))});
            if (cslscheme.getBoolean("isenable")) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5df2\u7ecf\u5728\u5217\u8868\u542f\u7528\u3002", "CslSchemeEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // If the tree differs from the load snapshot, or a save in this page already changed
            // it (treeStatus), the user must confirm a save first through setEnableWhetherSave;
            // otherwise the enable-date dialog opens directly.
            if (isOrgTreeChange() || this.getView().getPageCache().get("treeStatus")!=null) {
                this.getView().showConfirm(ResManager.loadKDString("\u5171\u4eab\u7684\u7ec4\u7ec7\u6210\u5458\u5c42\u7ea7\u5173\u7cfb\u53d1\u751f\u53d8\u52a8\uff0c\u4f1a\u5bf9\u5176\u7236\u7ea7\u5b58\u50a8\u7c7b\u578b\u7684\u6570\u636e\u4ea7\u751f\u5f71\u54cd\uff0c\u8bf7\u786e\u5b9a\u662f\u5426\u4fdd\u5b58\u5e76\u542f\u7528\uff1f", "CslSchemeEditPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("setEnableWhetherSave"));
            }else {
                handleEnableScheme();
            }
        } else if (key.equals("bar_disable")) {
            Long cslSchemeId = Long.valueOf((String) getFormCustomParam("cslschemeId"));
            if (!existData(cslSchemeId)) return;
            // Disabling takes effect at once, logs the number, name and labels, unlocks the
            // editing toolbar and resets isenable; without a tree bar_addfictitiousorg stays
            // disabled.
            CslSchemeUtils.updateCslSchemeStatus(cslSchemeId, false, getView(), ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002", "CslSchemeEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            QFilter qf = new QFilter("id", "=", cslSchemeId);
            DynamicObject data = QueryServiceHelper.queryOne("bcm_cslscheme", "name,number", new QFilter[]{qf});
            String log = String.format("%s %s,%s%s",
                                        data.getString("number"),
                                        data.getString("name"),
                                        getOperationDisadle(),
                                        getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationDisadle(),log, Long.valueOf(getModelId()), "bcm_cslscheme");
            setBarEnable(true);
            if (getCacheRoot() == null) {
                this.getView().setEnable(false, "bar_addfictitiousorg");
            }
            getPageCache().put("isenable","0");
        }
    }

    private void checkPerm(String opkey) {
        // Permission items are kept per entity id and then per operation key; an entry has the
        // form "x@y" and its two parts go to checkPermission. Keys without an entry, or entries
        // with fewer than two parts, pass unchecked.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map= permitem.get(this.getView().getEntityId());

        if (map!=null&&map.get(opkey)!=null){
            String[] perm = map.get(opkey).split("@");
            if(perm.length<2)return;
            int is = BcmBasePluginUtil.checkPermission(getUserId(),getModelId(),AppMetadataCache.getAppInfo(this.getBizAppId()).getId(),perm[0],perm[1]);
            // A result of 0 denies unless the user holds root permission on the model; any other
            // result allows.
            if (is==0){
                if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId())))return;
                throw new KDBizException(ResManager.loadKDString("\u60a8\u6ca1\u6709\u6b64\u64cd\u4f5c\u6743\u9650\uff01", "CslSchemeEditPlugin_12","fi-bcm-formplugin",new Object[0]));
            }else {
                return;
            }
        }
    }

    private boolean existData(Long cslschemeId) {
        // Catches a scheme deleted from the list while this page is open: shows a tip and returns
        // false.
        if (!QueryServiceHelper.exists("bcm_cslscheme", cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5df2\u7ecf\u5728\u5217\u8868\u5220\u9664\u3002", "CslSchemeEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void setBarEnable(boolean isEnable) {
        // true unlocks editing, shows bar_enable and hides bar_disable; false does the reverse.
        this.getView().setEnable(isEnable, "bar_save", "bar_import", "bar_remove", "bar_addfictitiousorg",
                "bar_moveup", "bar_movedown", "vieworg");
        this.getView().setVisible(isEnable, "bar_enable");
        this.getView().setVisible(!isEnable, "bar_disable");
    }

    private void importOrg() {
        // Import needs a tree and a focused node that can take children, as checked by
        // getFocusNode; without a tree the user is told to add a node first.
        TreeNode rootNode = getCacheRoot();
        String focusNodeId = null;
        if (rootNode != null) {
            TreeNode focusNode = getFocusNode(rootNode);
            if (focusNode == null) return;
            focusNodeId = focusNode.getId();
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u65b0\u589e\u5408\u5e76\u8282\u70b9\u540e\u518d\u6267\u884c\u9009\u5165\u64cd\u4f5c","CslSchemeEditPlugin_32","fi-bcm-formplugin",new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschemeimport");
        parameter.setCustomParam("focusNodeId", focusNodeId);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // The number set is passed in its stored serialized form so the dialog can skip members
        // already in the tree.
        parameter.setCustomParam("existNumbers", getPageCache().get(cache_nodeNumbers));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_import");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 上移下移
     *
     * @param moveType
     */
    private void moveNode(String moveType) {
        TreeView tree = this.getControl(orgtree);
        // Uses the control's own focus state, not the cached focusNodeId.
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u52a8\u7684\u7ec4\u7ec7\u3002", "CslSchemeEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeNode rootNode = getCacheRoot();
        if (rootNode == null) return;
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
        if (focusNode == null) return;
        TreeNode parentNode = rootNode.getTreeNode(focusNode.getParentid(), MAXLEVEL);
        // Only the root has no parent in the tree, so it is the one node that cannot move.
        if (parentNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6839\u7ec4\u7ec7\u4e0d\u80fd\u79fb\u52a8\u3002", "CslSchemeEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<TreeNode> children = parentNode.getChildren();
        // The top and bottom positions are refused before the index search, so i-1 and i+1 below
        // stay inside the list.
        if ("bar_moveup".equals(moveType) && focusNodeId.equals(children.get(0).getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u5df2\u7ecf\u5904\u4e8e\u9996\u4f4d\u3002", "CslSchemeEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("bar_movedown".equals(moveType) && focusNodeId.equals(children.get(children.size() - 1).getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u5df2\u7ecf\u5904\u4e8e\u672b\u4f4d\u3002", "CslSchemeEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeNode targetNode = null;
        int focusNodeIndex = 0;
        int targetNodeIndex = 0;
        for (int i = 0; i < children.size(); i++) {
            TreeNode treeNode = children.get(i);
            if (focusNodeId.equals(treeNode.getId())) {
                focusNodeIndex = i;
                if ("bar_moveup".equals(moveType)) {
                    targetNode = children.get(i - 1);
                    targetNodeIndex = i - 1;
                } else {
                    targetNode = children.get(i + 1);
                    targetNodeIndex = i + 1;
                }
                break;
            }
        }
        // Both nodes are flagged isEdit so the save writes their dseq through handleUpdateOrg.
        setNodeProperty("isEdit", "1", focusNode);//标记为已修改
        setNodeProperty("isEdit", "1", targetNode);//标记为已修改
        // List positions are swapped, then dseq values: a node at index 2 with dseq 3 moved up
        // past one with dseq 2 ends at index 1 with dseq 2, and the other gets 3. The index
        // variables are reused to hold the dseq values.
        children.set(targetNodeIndex, focusNode);
        children.set(focusNodeIndex, targetNode);
        focusNodeIndex = (int) getNodeProperty("dseq", focusNode);
        if (targetNode != null) {
            targetNodeIndex = (int) getNodeProperty("dseq", targetNode);
        }
        setNodeProperty("dseq", targetNodeIndex, focusNode);
        setNodeProperty("dseq", focusNodeIndex, targetNode);
        cacheTreeRoot(rootNode);
        tree.updateNode(parentNode);
        parentNode.setIsOpened(true);
        tree.focusNode(focusNode);//保留在当前节点上
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Steps through the hits of the last search.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key, this.getControl(orgtree), btns, cache_tree);
        }else if ("btn_quickimport".equals(key)){
            String cslschemeId=(String)getFormCustomParam("cslschemeId");
            // Quick import is refused while the scheme is enabled; otherwise it opens the add-org
            // dialog with a null focus id, and closedCallBack makes a node returned without a
            // parent the new root.
            DynamicObject cslscheme=BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(cslschemeId),"bcm_cslscheme","isenable,model");
            if (cslscheme.getBoolean("isenable")){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u7981\u7528\u8be5\u7ec4\u7ec7\u89c6\u56fe\u3002","CslSchemeEditPlugin_31","fi-bcm-formplugin",new Object[0]));
                return;
            }
            handleFictitiousOrg();
        }
    }

    /**
     * 启用组织
     */
    private void handleEnableScheme() {
        Long cslschemeId = Long.valueOf((String) getFormCustomParam("cslschemeId"));
        // Same existence check as existData, needed because confirmCallBack reaches this method
        // after a save.
        if (!QueryServiceHelper.exists("bcm_cslscheme", cslschemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5df2\u7ecf\u5728\u5217\u8868\u5220\u9664\u3002", "CslSchemeEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("\u64cd\u4f5c\u786e\u8ba4", "CslSchemeEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschemesetdate");
        // When the scheme already has audited members the dialog receives a text parameter;
        // otherwise it shows its default.
        if (QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", cslschemeId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
            parameter.setCustomParam("text", ResManager.loadKDString("\u8bf7\u786e\u8ba4\u7ec4\u7ec7\u53d8\u66f4\u7684\u751f\u6548\u65e5\u671f\u3002", "CslSchemeEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        // The chosen date comes back in closedCallBack as callback_setEnableDate and goes to
        // enableScheme.
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setEnableDate");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 启用组织视图
     *
     * @param cslschemeId
     * @param enableDate
     */
    private void enableScheme(Long cslschemeId, Date enableDate) {
        QFilter qf = new QFilter("id", "=", cslschemeId);
        // Name and number are read before enabling, for the log text.
        DynamicObject data = QueryServiceHelper.queryOne("bcm_cslscheme", "name,number", new QFilter[]{qf});
        // handleEnable returns null on success and a detail text on failure, which is shown in the
        // message.
        String result = CslSchemeUtils.handleEnable(cslschemeId, this.getClass().getName(), enableDate);
        if (result != null) {
            this.getView().showMessage(ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u67e5\u770b\u5931\u8d25\u8be6\u60c5\u3002", "CslSchemeEditPlugin_20", "fi-bcm-formplugin", new Object[0]), result, MessageTypes.Default);
            String log = String.format("%s %s,%s%s",
                                data.getString("number"),
                                data.getString("name"),
                                getOperationAdle(),
                                getOperationStatusFail());
            OperationLogUtil.writeOperationLog(getOperationAdle(),log, Long.valueOf(getModelId()), "bcm_cslscheme");
        } else {
            // On success the toolbar is locked, isenable set and the tree reloaded so statuses and
            // snapshots match the stored rows.
            CslSchemeUtils.updateCslSchemeStatus(cslschemeId, true, getView(),
                    ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002", "CslSchemeEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
            String log = String.format("%s %s,%s%s",
                                data.getString("number"),
                                data.getString("name"),
                                getOperationAdle(),
                                getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationAdle(),log, Long.valueOf(getModelId()), "bcm_cslscheme");
            setBarEnable(false);
            getPageCache().put("isenable", "1");
            initTreeByCslschemeId((String) getFormCustomParam("cslschemeId"));
        }
    }

    //添加合并节点
    private void handleHasTree(TreeNode rootNode, Map<String, Object> returnData) {
        // The target is the node last clicked (page-cache focusNodeId), not the control's focus.
        String focusNodeId = getPageCache().get("focusNodeId");
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
        TreeView tree = this.getControl(orgtree);
        Set<String> cache = getNodeNumbers();
        String from = (String) returnData.get("importFrom");
        // deSerializedBytes turns the dialog's string back into the node list.
        List<TreeNode> actNodes = deSerializedBytes(returnData.get("actNodes").toString());

        //从组织视图选入
        if (from.equals("fromscheme")) {
            // Nodes from another organization view are merged through wholeOne with every returned
            // id as a source id, so whole subtrees are cloned; nodes from other sources are
            // appended directly and their numbers registered.
            List<String> sourceIds = actNodes.stream().map(a -> a.getId()).collect(Collectors.toList());
            wholeOne(rootNode, focusNode, cache, actNodes, sourceIds);
        } else {//其他来源选入，直接添加
            actNodes.forEach(o -> {
                focusNode.addChild(o);
                addNodeCache(cache, o);
            });
            tree.updateNode(focusNode);
            tree.expand(focusNode.getId());
        }
        cacheTreeRoot(rootNode);
        cacheNodeNumbers(cache);
        tree.focusNode(focusNode);
        // hasSkip reports that the dialog left out members already in the view.
        boolean hasSkip = (boolean) returnData.get("hasSkip");
        if (hasSkip) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u8df3\u8fc7\u7ec4\u7ec7\u89c6\u56fe\u4e2d\u5b58\u5728\u7684\u6210\u5458\u3002", "CslSchemeEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void handleNotHasTree(Map<String, Object> returnData) {
        // Here actNodes holds member ids; their rows are loaded and built into a tree without
        // suffix or snapshot.
        List<String> checkedNodeIds = deSerializedBytes(returnData.get("actNodes").toString());
        DynamicObjectCollection orgs = getOrgInfoByIds(checkedNodeIds);
        initTreeByOrgs(orgs, false);
        TreeNode rootNode = getCacheRoot();
        if (rootNode != null) {
            // Each node then becomes a new share copy: setBaseInfo records the current id as
            // copyfrom before setId gives a fresh global id, so this order must stay; resetData
            // does the same for every descendant.
            setBaseInfo(true, rootNode, rootNode);
            String parentId = String.valueOf(GlobalIdUtil.genGlobalLongId());
            rootNode.setId(parentId);
            Set<String> nodeNumbers = new HashSet<>();
            addNodeCache(nodeNumbers, rootNode);
            List<TreeNode> children = rootNode.getChildren();
            resetData(parentId, children, nodeNumbers);
            cacheTreeRoot(rootNode);
            cacheNodeNumbers(nodeNumbers);
            // The control is rebuilt from the changed root, replacing what initTreeByOrgs added.
            TreeView treeView = getControl(orgtree);
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            rootNode.setIsOpened(true);
        }
    }

    /**
     * 删除组织
     */
    private void handleRemoveNode() {
        TreeView tree = this.getView().getControl(orgtree);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        TreeNode rootNode = getCacheRoot();
        TreeNode focusNode;
        // The assignment inside the condition resolves the node only after the first two checks
        // pass; any failing step shows the same tip.
        if (StringUtils.isEmpty(focusNodeId) || rootNode == null || (focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL)) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ec4\u7ec7\u8282\u70b9\u3002", "CslSchemeEditPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //删除根节点
        if (focusNodeId.equals(rootNode.getId())) {
            // The root can be removed only while it is new or temp-saved; removal empties the tree
            // and both caches, and the next save then deletes every member row of the scheme.
            if (!isNewNode(rootNode) && !OrgStoreStatusEnum.TEMPSAVE.getValue().equals(getNodeProperty("status", rootNode))) {
                this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u79fb\u9664\u6839\u8282\u70b9\u3002", "CslSchemeEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            tree.deleteAllNodes();
            this.getPageCache().remove(cache_tree);
            this.getPageCache().remove(cache_nodeNumbers);
            setVisible(true);
            return;
        }
        Set<String> nodeNumbers = getNodeNumbers();
        // The subtree leaves the cached copy, the number set and the control.
        TreeNode parentNode = rootNode.deleteChildNode(focusNodeId);
        removeCache(nodeNumbers, focusNode);//移除缓存

        tree.deleteNode(focusNodeId);
        // An emptied parent gets null children, is flagged isEdit and becomes a leaf unless
        // audited, as in dragging.
        if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
            parentNode.setChildren(null);
            setNodeProperty("isEdit", "1", parentNode);//标记为已修改
            if (!isAuditStoragetOrg(parentNode)) {
                setNodeProperty("isleaf", true, parentNode);
            }
        }
        tree.updateNode(parentNode);
        tree.expand(parentNode.getId());
        cacheTreeRoot(rootNode);
        cacheNodeNumbers(nodeNumbers);
    }

    /**
     * 新增组织
     */
    private void handleFictitiousOrg() {
        TreeNode rootNode = getCacheRoot();
        TreeNode focusNode = null;
        String focusNodeId = null;
        String selectNodeName = null;
        // With a tree the focused node must accept children; in sibling mode the target switches
        // to its parent, and the root cannot get a sibling.
        if (rootNode != null) {
            focusNode = getFocusNode(rootNode);
            TreeNode treeNode = null;
            //判断新增方式，添加平级
            if ("addnewlevel".equals(getPageCache().get(CslSchemeEditPlugin.AddNewCslSchemeType))){
                if (focusNode!=null&&focusNode!=rootNode){
                    treeNode = rootNode.getTreeNode(focusNode.getParentid(), MAXLEVEL);
                    if (treeNode!=null&&treeNode!=focusNode){
                        focusNode=treeNode;
                    }
                }else if (focusNode!=null&&focusNode==rootNode){
                    this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u65b0\u589e\u5e73\u7ea7\u3002", "CslSchemeEditPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            if (focusNode == null) return;
            focusNodeId = focusNode.getId();
            selectNodeName = (String) getNodeProperty("name", focusNode);
        }
        // Without a tree focusNodeId and selectNodeName stay null, and closedCallBack treats the
        // returned node as the new root.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("\u7ec4\u7ec7\u57fa\u672c\u4fe1\u606f", "CslSchemeEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschemeaddorg");
        parameter.setCustomParam("focusNodeId", focusNodeId);
        parameter.setCustomParam("selectNodeName", selectNodeName);
        // The dialog receives the stored number set and the model id.
        parameter.setCustomParam("existNumbers", getPageCache().get(cache_nodeNumbers));
        parameter.setCustomParam("KEY_MODEL_ID",getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addfictitiousorg");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void handleSaveTree() {
        // Sets the field that assembleMemObj writes into the cslscheme of each new row.
        cslSchemeId=Long.valueOf((String) getFormCustomParam("cslschemeId"));
        if (!existData(cslSchemeId)) return;
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingleFromCache(cslSchemeId, "bcm_cslscheme", "isenable,number");
        if (cslscheme.getBoolean("isenable")) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u89c6\u56fe\u5df2\u7ecf\u5728\u5217\u8868\u542f\u7528\u3002", "CslSchemeEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Taken before saving, because the reload at the end replaces forCompareCurrentTree and
        // the difference would no longer show; cacheTreeStatus keeps the result.
        boolean isChanged = isOrgTreeChange();
        TreeNode rootNode = getCacheRoot();
        // Empty tree: every member row of the scheme is deleted, both snapshots dropped and
        // success reported.
        if (rootNode == null) {
            DeleteServiceHelper.delete("bcm_entitymembertree",new QFBuilder("cslscheme","=",cslSchemeId).toArray());
            this.getPageCache().remove("oldLongNumber2Dy");
            this.getPageCache().remove("forCompareCurrentTree");
            super.writeOperationLog(getOperationSave(),cslscheme.getString("number"),this.getModel().getValue("name").toString(),getOperationStatusSuccess());
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "CslSchemeEditPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The number check uses the form's current values, which belong to the node last clicked.
        if (numberIsExsit()) {
            String number = ""+getModel().getValue("number");
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5f80\u6765\u7ec4\u7ec7\u5df2\u5b58\u5728\u7f16\u7801\u4e3a\u201c%s\u201d\u7684\u7ec4\u7ec7\u3002", "CslSchemeEditPlugin_27", "fi-bcm-formplugin", new Object[0]),number));
            return;
        }

        List<Long> copyFromIds = new ArrayList<>();
        List<TreeNode> updateNode =new ArrayList<TreeNode>();
        Map<String, String> nonLeaf2Copyfrom = new HashMap<>();
        // The walk collects the source ids of new nodes that are neither fictitious nor storage
        // type; these are the rows to clone.
        assembleSaveInfo(rootNode, copyFromIds, updateNode, nonLeaf2Copyfrom);

        // The root's parent becomes the model's entity org id; assembleMemObj uses it as the
        // parent of a new root.
        rootNode.setParentid(CslSchemeServiceHelper.getEntityOrgId(getModelId()).getString("id"));
        DynamicObjectType orgEntityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        // Source rows are loaded in one batch and indexed by string id to match the copyfrom
        // strings.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(copyFromIds.toArray(), orgEntityType);
        Map<String, DynamicObject> orgId2DyMap = new HashMap<>(orgs.length);
        for (DynamicObject dy : orgs) {
            orgId2DyMap.put(dy.getString("id"), dy);
        }
        Set<String> newOrgStructure=new HashSet<>();
        List<DynamicObject> toSaveOrgs = new ArrayList<>();
        Map<Long, TreeNode> toUpdateOrgs = new HashMap<>();
        modelId=getModelId();
        // Entity dimension id, model id and model begin date are prepared for assembleMemObj;
        // beginDate dates the new name records.
        dimensionId = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id",
                new QFBuilder("model", "=", modelId).add("number", "=", "Entity").toArray()).getLong("id");
        beginDate = EntityVersioningUtil.getModelBeginDate(modelId);

        // Cleared so ids from an earlier save in this instance are not reset again.
        leafResetIds.clear();
        // Fills newOrgStructure with every longnumber in the tree, toSaveOrgs with new rows and
        // toUpdateOrgs with edited existing nodes.
        assembleNode(rootNode, null, 0, orgId2DyMap,newOrgStructure, toSaveOrgs, toUpdateOrgs);

        Set<Long> realDel = new HashSet<>();
        List<LinkedHashMap<String, Object>> updateInvalid = new ArrayList<>();
        // Compares with the load snapshot to find rows to delete, rows to invalidate and old rows
        // to reuse.
        handleOrgTreeChanged(newOrgStructure, toSaveOrgs, realDel, updateInvalid);
        // All writes share one transaction; any throwable marks it for rollback, logs a failure
        // and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                for (Long leafResetId : leafResetIds) {
                    DB.execute(new DBRoute("bcm"), "update t_bcm_structofent set fisleaf=0 where fid=?", new Object[]{leafResetId});
                }
                if (!toSaveOrgs.isEmpty()) {
                    SaveServiceHelper.save(orgEntityType, toSaveOrgs.toArray(new DynamicObject[0]));
                }
                if (!realDel.isEmpty()) {
                    DeleteServiceHelper.delete(orgEntityType, realDel.toArray());
                }
                if (!updateInvalid.isEmpty()) {
                    List<String> toInvalid = new ArrayList<>();
                    List<String> toSetLeaf = new ArrayList<>();
                    // Each audited member no longer in the tree gets status D; a non-leaf one with
                    // no child in status C, D or E is also made a leaf. The child check runs
                    // before the status update.
                    updateInvalid.forEach(org -> {
                        String orgId = org.get("id").toString();
                        toInvalid.add(orgId);
                        if (!Boolean.parseBoolean(org.get("isleaf").toString()) && !QueryServiceHelper.exists("bcm_entitymembertree",
                                new QFBuilder("parent", "=", ConvertUtil.convertStrToLong(orgId))
                                        .add("status", "=", "C").or("status", "=", "D").or("status", "=", "E").toArray())) {
                            toSetLeaf.add(orgId);
                        }
                    });
                    // The ids come from the snapshot as strings and are joined into an IN list.
                    DB.execute(new DBRoute("bcm"),"update t_bcm_structofent set fstatus='D' where fid in ("+String.join(",",toInvalid)+")");
                    if (!toSetLeaf.isEmpty()) {
                        DB.execute(new DBRoute("bcm"), "update t_bcm_structofent set fisleaf='1' where fid in (" + String.join(",", toSetLeaf) + ")");
                    }
                }
                if (!toUpdateOrgs.isEmpty()) {
                    handleUpdateOrg(orgEntityType, toUpdateOrgs);
                }

                // Reloads the tree from the database so ids, statuses, flags and both snapshots
                // match what was saved.
                initTreeByCslschemeId(cslSchemeId.toString());
                DimMemberSortUtil.upadteDimChangeTime(modelId, cslSchemeId, dimensionId, "changetime");
                // While the close confirmation is running (isClosePageConfirm) neither message nor
                // log entry is written.
                if (getPageCache().get("isClosePageConfirm")==null){
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","CslSchemeEditPlugin_26","fi-bcm-formplugin",new Object[0]));
                    super.writeOperationLog(getOperationSave(),cslscheme.getString("number"),this.getModel().getValue("name").toString(),getOperationStatusSuccess());
                }
            } catch (Throwable e) {
                tx.markRollback();
                super.writeOperationLog(getOperationSave(),cslscheme.getString("number"),this.getModel().getValue("name").toString(),getOperationStatusFail());
                throw e;
            }
        }
        // Reached only when the transaction block ended without an exception.
        cacheTreeStatus(isChanged);
    }

    private void cacheTreeStatus(boolean isChanged) {
        // Once set, treeStatus stays for the life of the page, and bar_enable then always asks for
        // confirmation.
        if (isChanged)this.getView().getPageCache().put("treeStatus","change");
    }

    /**
     * 内部或外部组织的编码是否与往来组织重复
     *
     * @return
     */
    private boolean numberIsExsit() {
        boolean flag=false;
        IDataModel model = this.getModel();
        // Reads the form fields of the clicked node; concatenation turns a null into "null", which
        // parses as false.
        String modelid = this.getPageCache().get("model_id");
        String number = ""+model.getValue("number");
        String isinnerorg = ""+model.getValue("isinnerorg");
        String isouterorg = ""+model.getValue("isouterorg");

        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelid));
        // exsit is true when a member of the model with this number is flagged internal or has
        // entitypart.isouterorg set.
        QFilter orgFilter = new QFilter("isinnerorg", "=","1").or("entitypart.isouterorg", "=","1");
        boolean exsit = QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{numberFilter, orgFilter, modelFilter});

        List<QFilter> qFilters=new ArrayList<>();
        qFilters.add(new QFilter("number", "=", number));
        qFilters.add(new QFilter("model", "=", ConvertUtil.convertStrToLong(modelid)));
        // Returns true only when the form node is flagged internal or external, no such flagged
        // member exists, and bcm_icmembertree has the number in this model: number 200 flagged
        // internal, no flagged member 200 and an icmembertree row 200 give true.
        if (Boolean.parseBoolean(isinnerorg)||Boolean.parseBoolean(isouterorg)){
            if (!exsit){
                flag=QueryServiceHelper.exists("bcm_icmembertree", qFilters.toArray(new QFilter[0]));
            }
        }
        return flag;
    }

    /**
     * 更新已编辑的组织
     *
     * @param orgEntityType
     * @param toUpdateOrgs
     */
    private void handleUpdateOrg(DynamicObjectType orgEntityType, Map<Long, TreeNode> toUpdateOrgs) {
        if (toUpdateOrgs.isEmpty()) {
            return;
        }
        // Rows are loaded by the Long keys; each takes name, aggoprt, currency id, the inner and
        // outer flags, isleaf and dseq from its node data, and all are saved together.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(toUpdateOrgs.keySet().toArray(), orgEntityType);
        for (int i = 0; i < orgs.length; i++) {
            DynamicObject org = orgs[i];
            TreeNode node = toUpdateOrgs.get(org.getLong("id"));
            Map<String, Object> data = (Map<String, Object>) node.getData();
            org.set("name", data.get("name"));
            org.set("aggoprt", data.get("aggoprt"));
            org.set("currency", data.get("currency.id"));
            org.set("isinnerorg", data.get("isinnerorg"));
            org.set("isouterorg", data.get("isouterorg"));
            org.set("isleaf", data.get("isleaf"));
            org.set("dseq", data.get("dseq"));
        }
        SaveServiceHelper.save(orgs);
    }

    private void handleOrgTreeChanged(Set<String> newOrgStructure,
                                      List<DynamicObject> toSaveOrgs, Set<Long> realDel, List<LinkedHashMap<String, Object>> updateInvalid) {
        // Without a snapshot nothing is compared and the new rows are saved as they are.
        String oldCache = getPageCache().get("oldLongNumber2Dy");
        if (oldCache == null) {
            return;
        }
        Map<String, LinkedHashMap<String, Object>> oldLongNumber2Dy = SerializationUtils.fromJsonString(oldCache, Map.class);
        Set<String> delSet = new HashSet<>();
        // Snapshot paths missing from the new tree are split by status: temp-saved rows are
        // deleted, audited ones invalidated, others left alone; a missing temp-saved
        // Entity!100!110 is deleted.
        oldLongNumber2Dy.keySet().forEach(oldValue -> {
            if (!newOrgStructure.contains(oldValue)) {
                delSet.add(oldValue);
            }
        });
        delSet.forEach(d -> {
            LinkedHashMap<String, Object> dy = oldLongNumber2Dy.get(d);
            String status = dy.get("status").toString();
            if (OrgStoreStatusEnum.TEMPSAVE.getValue().equals(status)) {
                realDel.add(Long.valueOf(dy.get("id").toString()));
            } else if (OrgStoreStatusEnum.AUDIT.getValue().equals(status)) {
                updateInvalid.add(dy);
            }
        });

        List<DynamicObject> restore = new ArrayList<>();
        // A new row whose path existed before is swapped for the old row, so the old id is reused;
        // a REMOVE status goes back to AUDIT, any other status is kept, and the editable fields
        // come from the new row.
        toSaveOrgs.removeIf(org -> {
            LinkedHashMap<String, Object> oldDy = oldLongNumber2Dy.get(org.getString("longnumber"));
            if (oldDy != null) {
                DynamicObject old = BusinessDataServiceHelper.loadSingle(Long.valueOf(oldDy.get("id").toString()), "bcm_entitymembertree");
                String status = oldDy.get("status").toString();
                if (OrgStoreStatusEnum.REMOVE.getValue().equals(status)) {
                    old.set("status", OrgStoreStatusEnum.AUDIT.getValue());
                } else {
                    old.set("status", status);
                }
                old.set("name", org.get("name"));
                old.set("aggoprt", org.get("aggoprt"));
                old.set("currency", org.get("currency"));
                old.set("isinnerorg", org.get("isinnerorg"));
                old.set("isouterorg", org.get("isouterorg"));
                old.set("dseq", org.get("dseq"));
                restore.add(old);
                return true;
            }
            return false;
        });
        toSaveOrgs.addAll(restore);
    }

    private void assembleSaveInfo(TreeNode rootNode, List<Long> copyFromIds, List<TreeNode> updateNode, Map<String, String> nonLeaf2Copyfrom) {
        String copyfromId = getNodeProperty("copyfrom", rootNode).toString();
        //copyfromId为0,表示没有被选入
        if (!isFictitiousOrg(rootNode) && isNewNode(rootNode)) {//虚拟组织不需要选入，直接保存。
            copyFromIds.add(Long.valueOf(copyfromId));
        }
        if (isEditNode(rootNode)) {//已编辑的节点需要更新。
            updateNode.add(rootNode);
        }
        // Children are visited after their parent, so copyFromIds is filled in pre-order.
        List<TreeNode> children = rootNode.getChildren();
        if (children != null && children.size() > 0) {
            if (StorageTypeEnum.SHARE.getOIndex().equals(getNodeProperty("storagetype", rootNode))) {
                //共享组织被选入，出现非叶子组织，需要记录。
                nonLeaf2Copyfrom.put(rootNode.getId(), copyfromId);
            }
            for (TreeNode node : children) {
                assembleSaveInfo(node, copyFromIds, updateNode, nonLeaf2Copyfrom);
            }
        }
    }

    /**
     * 保存树形结构的组织成员表
     *
     * @param node
     * @param parentNode
     * @param seq
     * @param orgId2DyMap
     * @param newOrgStructure
     * @param toSaveOrgs
     * @param toUpdateOrgs
     */
    public void assembleNode(TreeNode node, TreeNode parentNode, int seq, Map<String, DynamicObject> orgId2DyMap, Set<String> newOrgStructure,
                             List<DynamicObject> toSaveOrgs, Map<Long, TreeNode> toUpdateOrgs) {
        // New nodes are built with seq+1, one past the previous sibling's dseq; existing nodes
        // with isEdit go to the update map. A node flagged both new and edited is handled as new.
        if (isNewNode(node)) {
            assembleMemObj(node, parentNode, seq + 1, orgId2DyMap, toSaveOrgs);
        } else if (isEditNode(node)) {
            toUpdateOrgs.put(Long.valueOf(node.getId()), node);
        }
        // assembleMemObj has already written a new node's longnumber into its data, so the new
        // path enters the set.
        newOrgStructure.add(getNodeProperty("longnumber", node));
        List<TreeNode> childs = node.getChildren();
        if (childs != null && childs.size() > 0) {
            for (int i = 0; i < childs.size(); i++) {
                // Siblings with dseq 1 and 2 followed by two new nodes: the first gets 3 and
                // writes 3 into its data, the second reads that and gets 4.
                int lastSeq = getLastSeq(childs, i);
                TreeNode treeNode = childs.get(i);
                assembleNode(treeNode, node, lastSeq, orgId2DyMap, newOrgStructure, toSaveOrgs, toUpdateOrgs);
                newOrgStructure.add(getNodeProperty("longnumber", treeNode));
            }
            //有下级的已有组织需重置isleaf。
            resetParentIsleaf(node);
        }
    }

    private int getLastSeq(List<TreeNode> childs, int i) {
        // Walks back to the nearest earlier sibling that has a dseq: index 3 with sibling 2
        // lacking dseq and sibling 1 at 5 gives 5; index 0 gives 0.
        if (i == 0) {
            return 0;
        }
        Object seq = getNodeProperty("dseq", childs.get(i - 1));
        if (seq != null) {
            return Integer.parseInt(seq.toString());
        } else {
            return getLastSeq(childs, i - 1);
        }
    }

    /**
     * 构建用于保存的member对象
     *
     * @param node
     * @param parentNode
     * @param seq
     * @param orgId2DyMap
     * @param toSaveOrgs
     */
    private void assembleMemObj(TreeNode node, TreeNode parentNode, int seq, Map<String, DynamicObject> orgId2DyMap, List<DynamicObject> toSaveOrgs) {
        List<TreeNode> children = node.getChildren();
        boolean isFictitiousOrg = isFictitiousOrg(node);//虚拟组织不需要选入
        String storageType = getNodeProperty("storagetype", node);
        boolean isShare = storageType.equals(StorageTypeEnum.SHARE.getOIndex());
        String copyfromId = getNodeProperty("copyfrom", node).toString();
        String number = getNodeProperty("number", node);
        DynamicObject orgSource = orgId2DyMap.get(copyfromId);
        // Fictitious and storage nodes start as blank rows; all others deep-clone the source row
        // found by copyfrom.
        DynamicObject orgNewData = isFictitiousOrg ? BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree") : (DynamicObject) OrmUtils.clone(orgSource, true, true);
        DimensionServiceHelper.initDimensionDyObject(orgNewData);
        orgNewData.set("id", node.getId());
        DynamicObject copyfromDy=BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        copyfromDy.set("id",copyfromId);
        // Only share rows keep a copyfrom reference.
        orgNewData.set("copyfrom", isShare ? copyfromDy:0);
        orgNewData.set("storageType", storageType);
        orgNewData.set("number", number);
        orgNewData.set("shownumber", getNodeProperty("shownumber", node));
        orgNewData.set("issysmember", isShare ? DimMemTypeEnum.SHAREMEM.getIndex() : DimMemTypeEnum.UNSYSMEM.getIndex());
        orgNewData.set("isleaf", children == null || children.isEmpty());
        // A parent at level 2 with longnumber Entity!100 and number 110 gives level 3 and
        // Entity!100!110; a root with number 110 gets level 2 and Entity!110.
        orgNewData.set("level", parentNode != null ? (int) getNodeProperty("level", parentNode) + 1 : 2);
        orgNewData.set("longnumber", parentNode != null ? getNodeProperty("longnumber", parentNode) + "!" + number : "Entity" + '!' + number);
        orgNewData.set("dseq", parentNode != null ? seq : getRootNodeSeq());
        // Every new row starts temp-saved, which is what lets handleOrgTreeChanged and
        // handleRemoveNode treat it as removable outright later.
        orgNewData.set("status", OrgStoreStatusEnum.TEMPSAVE.getValue());
        DynamicObject parentOrg=BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        // For the root the parent id set in handleSaveTree is used.
        parentOrg.set("id",parentNode != null ? parentNode.getId() : node.getParentid());
        orgNewData.set("parent", parentOrg);
        DynamicObject cslScheme=BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        cslScheme.set("id",cslSchemeId);
        orgNewData.set("cslscheme",cslScheme);
        orgNewData.set("entitypart", null);
        String name = getNodeProperty("name", node);
        // Non-share rows get one fresh name record effective from the model begin date.
        if (!isShare) {
            DynamicObjectCollection nameRecords = orgNewData.getDynamicObjectCollection("namechangerds");
            nameRecords.clear();
            DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
            nameRecord.set("namerds", name);
            nameRecord.set("simplenamerds", name);
            nameRecord.set("nameeffdate", beginDate);
            nameRecord.set("namemodifier", RequestContext.get().getUserId());
            nameRecord.set("namemodifytime", TimeServiceHelper.now());
            nameRecord.set("seq", 1);//这是一个新的记录
            nameRecords.add(nameRecord);
        }
        if (isFictitiousOrg || !orgNewData.getBoolean("isleaf")) {//虚拟组织或非明细的组织。
            // Leaf share rows skip this block and keep the values cloned from their source.
            orgNewData.set("name", name);
            orgNewData.set("aggoprt", getNodeProperty("aggoprt", node));
            Object nodeProperty = getNodeProperty("currency.id", node);
            if (nodeProperty != null) {
                orgNewData.set("currency", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(nodeProperty.toString()), "bd_currency", "id"));
            }
            orgNewData.set("isinnerorg", getNodeProperty("isinnerorg", node));
            orgNewData.set("isouterorg", getNodeProperty("isouterorg", node));
            orgNewData.set("model", modelId);
            orgNewData.set("dimension", dimensionId);
        }
        Object data = node.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        // Written back so the next sibling's getLastSeq and the children's longnumber and level
        // use this save's values.
        nodeData.put("dseq", seq);
        nodeData.put("longnumber", orgNewData.getString("longnumber"));
        nodeData.put("level", orgNewData.getInt("level"));
        toSaveOrgs.add(orgNewData);
    }

    /**
     * 计算根组织的顺序号
     *
     * @return 新增根组织的顺序号
     */
    private int getRootNodeSeq() {
        // Highest dseq among level-2 members of the model plus one, or 1 when there are none; it
        // reads the modelId field.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "dseq",
                new QFBuilder("model", "=", modelId).add("level", "=", 2).toArray(), "dseq desc");
        if (orgs != null && orgs.size() > 0) {
            return orgs.get(0).getInt("dseq") + 1;
        }
        return 1;
    }

    /**
     * 重置父级组织的isleaf属性。父级组织虽然被选入，但它为非明细组织时，重置其isleaf属性。
     *
     * @param parent
     */
    private void resetParentIsleaf(TreeNode parent) {
        if (isNewNode(parent)) {//新增的父组织在上面的数据构造时已经考虑。
            return;
        }
        // An existing leaf that gained children is queued for the database reset and flagged
        // non-leaf in the node.
        if ((boolean) getNodeProperty("isleaf", parent)) {
            leafResetIds.add(LongUtil.toLong(parent.getId()));
            setNodeProperty("isleaf", false, parent);
        }
    }

    /**
     * 设置其它属性
     *
     * @param isShare
     * @param source
     * @param copy
     */
    private void setBaseInfo(boolean isShare, TreeNode source, TreeNode copy) {
        Object data = copy.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        // Marks the copy as new and unedited.
        nodeData.put("isNew", "1");
        nodeData.put("isEdit", "0");
        String text = getNodeProperty("number", source) + " " + getNodeProperty("name", source);
        // Only a fictitious or storage source that is not audited, taken with isShare false, stays
        // plain; every other case becomes a share copy.
        if (isShare || (!isShare && !isFictitiousOrg(source)) || OrgStoreStatusEnum.AUDIT.getValue().equals(getNodeProperty("status", source))) {//已发布的存储型组织为共享组织
            text = getShareText(text);
            nodeData.put("storagetype", StorageTypeEnum.SHARE.getOIndex());
            // copyfrom always points at the original row: a source with copyfrom 0 is the original
            // and its id is used, while a source that is itself a copy passes its copyfrom on, so
            // copying a copy of 123 keeps 123.
            String copyfrom = getNodeProperty("copyfrom", source).toString();
            if ("0".equals(copyfrom)) {
                nodeData.put("copyfrom", source.getId());
            } else {
                nodeData.put("copyfrom", copyfrom);
            }
            copy.setColor("blue");
        } else {//未发布的组织
            copy.setColor("green");
        }
        copy.setText(text);
    }

    private boolean isNewNode(TreeNode focusNode) {
        String isNew = getNodeProperty("isNew", focusNode);
        if ("1".equals(isNew)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否虚拟组织或存储型组织
     */
    private boolean isFictitiousOrg(TreeNode focusNode) {
        String isFictitiousOrg = getNodeProperty("isFictitiousOrg", focusNode);
        String storageType = getNodeProperty("storagetype", focusNode);
        if ("1".equals(isFictitiousOrg) || StorageTypeEnum.STORAGE.getOIndex().equals(storageType)) {
            return true;
        }
        return false;
    }

    /**
     * 判断组织是否已审核
     *
     * @param focusNode
     * @return
     */
    private boolean isAuditStoragetOrg(TreeNode focusNode) {
        if (OrgStoreStatusEnum.AUDIT.getValue().equals(getNodeProperty("status", focusNode))) {
            return true;
        }
        return false;
    }

    /**
     * 判断否非叶子共享组织
     *
     * @param focusNode
     * @return
     */
    private boolean isShareNonLeafOrg(TreeNode focusNode) {
        String storageType = getNodeProperty("storagetype", focusNode);
        // Only share nodes qualify, and their source row's isleaf is read from the database on
        // each call.
        if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
            String copyfrom = getNodeProperty("copyfrom", focusNode).toString();
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(copyfrom));
            boolean isleaf = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf", qFilter.toArray()).getBoolean("isleaf");
            if (!isleaf) {
                return true;
            }
        }
        return false;
    }

    private boolean isEditNode(TreeNode focusNode) {
        String isEdit = getNodeProperty("isEdit", focusNode);
        if ("1".equals(isEdit)) {
            return true;
        }
        return false;
    }

    private void removeCache(Set<String> nodeNumbers, TreeNode copy) {
        // Removes the numbers of the node and all its descendants.
        String number = getNodeProperty("number", copy);
        nodeNumbers.remove(number);
        if (copy.getChildren() != null) {
            copy.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    removeCache(nodeNumbers, t);
                }
            });
        }
    }

    private DynamicObjectCollection getOrgInfoByIds(List<String> checkedNodeIds) {
        // Same columns and ordering as the scheme load, so the lowest-level selected row becomes
        // the root.
        QFBuilder qf = new QFBuilder("id", "in", ConvertUtil.convertObjsToLongArray(checkedNodeIds));
        return QueryServiceHelper.query("bcm_entitymembertree", selector, qf.toArray(), "level, dseq");
    }

    private void resetData(String parentId, List<TreeNode> children, Set<String> nodeNumbers) {
        if (children != null) {
            for (TreeNode node : children) {
                // setBaseInfo runs before setId so copyfrom takes the original id; the children
                // then get the new id as parent.
                setBaseInfo(true, node, node);
                node.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
                node.setParentid(parentId);
                nodeNumbers.add(getNodeProperty("number", node));
                resetData(node.getId(), node.getChildren(), nodeNumbers);
            }
        }
    }

    private TreeNode getFocusNode(TreeNode rootNode) {
        TreeView tree = this.getControl(orgtree);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9\u3002", "CslSchemeEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
        // Valid targets are fictitious or storage members, or shares whose source row is non-leaf;
        // any other node gives a tip and null.
        if (focusNode != null && (isShareNonLeafOrg(focusNode) || isFictitiousOrg(focusNode))) {
            return focusNode;
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9\u3002", "CslSchemeEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
        return null;
    }

    /**
     * 添加合并、从组织视图拖拽
     *
     * @param rootNode
     * @param focusNode
     * @param nodeNumbers
     * @param actNodes
     * @param sourceIds
     */
    private void wholeOne(TreeNode rootNode, TreeNode focusNode, Set<String> nodeNumbers, List<TreeNode> actNodes, List<String> sourceIds) {
        TreeView tree = this.getView().getControl(orgtree);
        // Each listed node is cloned under focusNode and then merged; members already present by
        // number are merged rather than duplicated.
        for (TreeNode actNode : actNodes) {
            TreeNode copy = cloneNode(actNode, focusNode, sourceIds);
            totalMerge(focusNode, nodeNumbers, copy, rootNode, sourceIds);
        }
        tree.updateNode(focusNode);
        tree.expand(focusNode.getId());
    }

    protected List<TreeNode> totalMerge(TreeNode focusNode, Set<String> nodeNumbers, TreeNode copy, TreeNode rootNode, List<String> sourceIds) {
        // Number not present yet: descendants that are already present are stripped by
        // slipTreeNode, the copy is added and its numbers registered.
        if (!isNodeExists(nodeNumbers, copy)) {//不存在 直接添加
            slipTreeNode(nodeNumbers, copy, focusNode);
            focusNode.addChild(copy);
            addNodeCache(nodeNumbers, copy);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        }
        //存在,查看内部是否含有已存在节点
        TreeNode matchNode = isMatch(focusNode, copy);
        // Present and matched among the direct children of focusNode by id or text: merging
        // continues one level down against that child.
        if (matchNode != null) {//存在即继续判断子节点
            if(copy.getChildren()!=null) {
                wholeOne(rootNode, matchNode, nodeNumbers, copy.getChildren(), sourceIds);
            }
            return null;
        } else { //全链路存在其中 但是copy为其中子节点,直接提到focusNode层级下
            // Present elsewhere: the copy itself is dropped and its remaining children are
            // attached straight under focusNode.
            slipTreeNode(nodeNumbers, copy, focusNode);
            if (copy.getChildren() != null) {
                focusNode.addChildren(copy.getChildren());
                copy.getChildren().forEach(node -> node.setParentid(focusNode.getId()));
                copy.getChildren().forEach(node -> addNodeCache(nodeNumbers, node));
                return copy.getChildren();
            }
        }
        return null;
    }

    /**
     * 查看对比节点在focusNode内是否存在对应节点(或同名)
     *
     * @param focusNode
     * @param copy
     * @return
     */
    protected TreeNode isMatch(TreeNode focusNode, TreeNode copy) {
        if (focusNode.getChildren() != null) {
            for (TreeNode focusChild : focusNode.getChildren()) {
                // Looks only at direct children, matching by id or by displayed text.
                if (focusChild.getId().equals(copy.getId()) || focusChild.getText().equals(copy.getText())) {
                    return focusChild;
                }
            }
        }
        return null;
    }

    private void addNodeCache(Set<String> nodeNumbers, TreeNode node) {
        if (node == null) return;
        String number = getNodeProperty("number", node);
        nodeNumbers.add(number);
        if (node.getChildren() != null) {
            node.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    addNodeCache(nodeNumbers, t);
                }
            });
        }
    }

    /**
     * 移除copy中已存在的子节点，并将这些节点的下级上提到copy下
     */
    protected void slipTreeNode(Set<String> nodeNumbers, TreeNode copy, TreeNode focusNode) {
        if (copy.getChildren() != null) {
            // Removing a present child decrements i so the same index is read again, and that
            // child's children are appended at the end to be checked later: [B (present, child D),
            // C] becomes [C, D], and both are checked.
            for (int i = 0; copy.getChildren() != null && i < copy.getChildren().size(); i++) {
                TreeNode t = copy.getChildren().get(i);
                if (isNodeExists(nodeNumbers, t)) {
                    copy.deleteChildNode(t.getId());
                    i--;
                    // An emptied list is set to null; the loop condition rechecks for null on
                    // every pass.
                    if (copy.getChildren() != null && copy.getChildren().size() == 0) {
                        copy.setChildren(null);
                    }
                    if (t.getChildren() != null) {
                        copy.addChildren(t.getChildren());
                        t.getChildren().forEach(node -> node.setParentid(copy.getId()));
                    }
                } else {
                    slipTreeNode(nodeNumbers, t, focusNode);
                }
            }
        }
    }

    /**
     * 从组织视图复制的节点
     *
     * @param source
     * @param focusNode
     * @param sourceIds
     * @return
     */
    private TreeNode cloneNode(TreeNode source, TreeNode focusNode, List<String> sourceIds) {
        TreeNode copy = new TreeNode();
        // Every clone gets a new global id, so the merge never reuses source ids; parent ids are
        // corrected later by cacheTreeRoot.
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(focusNode.getId());
        Object data = source.getData();
        Map<String, Object> sourceData = (Map<String, Object>) data;
        // Data is copied into a new map, so setBaseInfo changes the copy and not the source.
        Map<String, Object> copyData = new HashMap<>();
        if (sourceData != null) {
            copyData.putAll(sourceData);
        }
        copy.setData(copyData);
        setBaseInfo(false, source, copy);
        if (source.getChildren() != null) {
            source.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    // Only children listed in sourceIds are cloned.
                    if (sourceIds.contains(t.getId())) {
                        copy.addChild(cloneNode(t, focusNode, sourceIds));
                    }
                }
            });
        }
        return copy;
    }

    private String getShareText(String text) {
        // "100 HQ" becomes "100 HQ（S）", with full-width brackets.
        return text + '（' + 'S' + '）';
    }

    private void cacheNodeNumbers(Set<String> nodeNumbers) {
        // Stored with toByteSerialized; getNodeNumbers reads it back with deSerializedBytes.
        this.getPageCache().put(cache_nodeNumbers, toByteSerialized(nodeNumbers));
    }

    private void cacheTreeRoot(TreeNode rootNode) {
        // Before serializing, every child's parentid is reset to the node that actually holds it,
        // so parent links stay right after moves, clones and merges.
        Queue<TreeNode> queue = SearchUtil.getQueue(rootNode);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                }
            }
        }
        this.getPageCache().put(cache_tree, SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getCacheRoot() {
        String str = this.getPageCache().get(cache_tree);
        if (str != null) {
            // A new object per call; changes need cacheTreeRoot to persist.
            return SerializationUtils.fromJsonString(str, TreeNode.class);
        }
        return null;
    }

    private Set<String> getNodeNumbers() {
        String str = this.getPageCache().get(cache_nodeNumbers);
        Set<String> nodeNumbers = new HashSet<>();
        if (str != null) {
            // A missing cache entry gives an empty set.
            nodeNumbers = deSerializedBytes(str);
        }
        return nodeNumbers;
    }

    private boolean isNodeExists(Set<String> nodeNumbers, TreeNode copy) {
        String number = getNodeProperty("number", copy);
        return nodeNumbers.contains(number);
    }

    private <T> T getNodeProperty(String key, TreeNode node) {
        Object data = node.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        // Falls back to the upper-case key, so a missing "number" tries "NUMBER". The cast is
        // unchecked, so a wrong expected type fails at the caller's assignment.
        return nodeData.get(key) != null ? (T) nodeData.get(key) : (T) nodeData.get(key.toUpperCase(Locale.ENGLISH));
    }

    private void setNodeProperty(String key, Object value, TreeNode node) {
        // A null node is ignored.
        if (node != null) {
            Object data = node.getData();
            Map<String, Object> nodeData = (Map<String, Object>) data;
            nodeData.put(key, value);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Changes are ignored until a node has been clicked and a tree exists.
        String focusNodeId = getPageCache().get("focusNodeId");
        if (focusNodeId == null) {
            return;
        }
        TreeNode rootNode = getCacheRoot();
        if (rootNode == null) {
            return;
        }
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId, MAXLEVEL);
        if (focusNode == null) {
            return;
        }
        if ("isinnerorg".equals(propName) || "isouterorg".equals(propName)) {
            boolean isOuter = (boolean) getModel().getValue("isouterorg");
            boolean isInner = (boolean) getModel().getValue("isinnerorg");
            // Internal and external are exclusive: ticking one clears the other.
            if (isOuter && isInner) {//外部和内部组织 只能单选
                if ("isinnerorg".equals(propName)) {
                    getModel().setValue("isouterorg", false);
                } else {
                    getModel().setValue("isinnerorg", false);
                }
            }
        }else if (("currency").equals(propName)){
            DynamicObject currency= (DynamicObject) getModel().getValue("currency");
            // Clearing the currency restores the old value and stops before the node is touched.
            if (currency==null){
                DynamicObject oldData= (DynamicObject) e.getChangeSet()[0].getOldValue();
                this.getModel().getDataEntity().set("currency",oldData);
                return;
            }
        }else if (("name").equals(propName)){
            String name = (String) getModel().getValue("name");
            // A blank name is likewise replaced by the old value.
            if (StringUtils.isBlank(name)){
                String oldData = (String) e.getChangeSet()[0].getOldValue();
                this.getModel().getDataEntity().set("name",oldData);
                return;
            }
        }

        // All editable values go into the node data, which is flagged isEdit and re-cached, so
        // isOrgTreeChange and the save both see them.
        Object data = focusNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        nodeData.put("name", getModel().getValue("name").toString());
        nodeData.put("aggoprt", getModel().getValue("aggoprt").toString());
        nodeData.put("currency.id", currency.getLong("id"));
        nodeData.put("currency.number", currency.getString("number"));
        nodeData.put("currency.name", currency.getString("name"));
        nodeData.put("isinnerorg", (boolean) getModel().getValue("isinnerorg"));
        nodeData.put("isouterorg", (boolean) getModel().getValue("isouterorg"));
        nodeData.put("isEdit", "1");//设置为编辑态

        cacheTreeRoot(rootNode);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The refresh command goes to the list page first, even when closing is cancelled below.
        CommandParam commandParam = new CommandParam("bcm_cslschemeedit", "bcm_tpl_treelist", "refresh");
        sendMsg(this.getView(), commandParam);

        if ("1".equals(getPageCache().get("isenable"))){
            return;
        }
        // The prompt is shown once per page; the same flag silences the save messages in
        // handleSaveTree.
        if (this.getPageCache().get("isClosePageConfirm")!=null){
            return;
        }
        this.getPageCache().put("isClosePageConfirm","true");
        boolean orgTreeChange = isOrgTreeChange();
        // With pending changes the close is cancelled and exitWhetherSave asks whether to save.
        if (orgTreeChange) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("\u7ec4\u7ec7\u89c6\u56fe\u53d1\u751f\u53d8\u52a8\uff0c\u662f\u5426\u4fdd\u5b58\uff1f", "CslSchemeEditPlugin_29", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitWhetherSave"));
        }
    }

    /**
     * 判断当前组织视图是否发生变化
     * @return true 发生变动
     */
    private boolean isOrgTreeChange() {
        String oldCache = this.getPageCache().get("forCompareCurrentTree");
        TreeNode rootNode = getCacheRoot();
        // Both missing means no change; exactly one missing means a change.
        if (oldCache==null&&rootNode==null){
            return false;
        }else if (oldCache==null&&rootNode!=null || oldCache!=null&&rootNode==null){
            return true;
        }
        Map<String, LinkedHashMap<String, Object>> forCompareCurrentTree = SerializationUtils.fromJsonString(oldCache, Map.class);
        Map<String, LinkedHashMap<String, Object>> currentTree = new HashMap<>();
        // The current map is keyed by a longnumber rebuilt from "Entity" down, so root 100 gives
        // Entity!100; both key sets must be equal.
        assembleCurrentTree(rootNode, "Entity", currentTree);
        if (!(forCompareCurrentTree.keySet().containsAll(currentTree.keySet())&&currentTree.keySet().containsAll(forCompareCurrentTree.keySet()))) {
            return true;
        }
        for (Map.Entry<String, LinkedHashMap<String, Object>> entry : forCompareCurrentTree.entrySet()) {
            LinkedHashMap<String, Object> newValue = currentTree.get(entry.getKey());
            LinkedHashMap<String, Object> oldValue = entry.getValue();
            // Fields are compared per path; isouterorg is compared by truth, so null and false
            // count as equal.
            boolean isOrgTreeChange=isOrgTreeChangeByField(newValue,oldValue,"dseq","name","aggoprt","currency.id","isinnerorg")
                    || Boolean.TRUE.equals(newValue.get("isouterorg")) != Boolean.TRUE.equals(oldValue.get("isouterorg"));
            if (isOrgTreeChange){
                return true;
            }
        }
        return false;
    }

    private boolean isOrgTreeChangeByField(LinkedHashMap<String, Object> newValue, LinkedHashMap<String, Object> oldValue, String... field) {
        // Uses Objects.equals, so the same number held in different boxed types counts as
        // different.
        return Stream.of(field).anyMatch(f->!Objects.equals(newValue.get(f), oldValue.get(f)));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Yes runs the permission check and the save; the page closes either way, and beforeClosed
        // then returns early on isClosePageConfirm.
        if ("exitWhetherSave".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                checkPerm("bar_save");
                handleSaveTree();
            }
            this.getView().close();
        } else if ("setEnableWhetherSave".equals(callBackId)) {
            // After a confirmed save, enabling goes on only if the tree now matches the reloaded
            // snapshot.
            if (!MessageBoxResult.Yes.equals(e.getResult())) {
                return;
            }
            checkPerm("bar_save");
            handleSaveTree();
            if (isOrgTreeChange()) {
                return;
            }
            handleEnableScheme();
        }
    }

    private void assembleCurrentTree(TreeNode node, String parentLongNumber, Map<String, LinkedHashMap<String, Object>> currentTree) {
        // Data is read as LinkedHashMap, the form it has after the cache round trip.
        LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) node.getData();
        String longNumber=parentLongNumber+'!'+data.get("number");
        currentTree.put(longNumber,data);
        List<TreeNode> children = node.getChildren();
        if (children != null && children.size() > 0) {
            for (TreeNode child : children) {
                assembleCurrentTree(child,longNumber,currentTree);
            }
        }
    }
}
