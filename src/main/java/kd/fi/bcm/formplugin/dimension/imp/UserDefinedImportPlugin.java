/*
 * Adapts the shared dimension-import form to user-defined dimensions. A left tree of source groups
 * drives a source bill list, and a right tree holds the target member structure that members are
 * moved into and out of. Clicking a left node caches its id and refreshes the list, and setFilter
 * then narrows the query by that group, by organisation and by status/enable. Changing a property
 * resets the left tree and the list. Page-cache keys such as "presource", "leftClickNodeId",
 * "rightCurrentNode", "dimensionID", "modelID" and "modelNum" carry state between these events,
 * and saved members are then created on the OLAP side.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The right tree is backed by bcm_userdefinedmembertree and bcm_userdefinedmember. This plugin
 * listens for left-tree clicks, pager clicks, list filtering and row clicks on top of the base
 * plugin's behaviour.
 */
public class UserDefinedImportPlugin extends DimensionImportBasePlugin implements TreeNodeClickListener, PagerClickListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getBillList();
        // The default source is written only when none is cached, so a source chosen earlier on
        // this page survives a re-initialization.
        if (getPageCache().get("presource") == null) {
            getPageCache().put("presource", "bd_customer");
        }
        // The list is bound to a form only when it has none yet; later source changes rebind it
        // through propertyChanged and pagerClick.
        if (StringUtils.isEmpty(billList.getBillFormId())) {
            setBillListFormId();
        }

        this.getView().setVisible(false, new String[] { "searchflex" });// 隐藏搜索面板

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getBillList();
        TreeView treeleft = this.getView().getControl("treeleft");
        treeleft.addTreeNodeClickListener(this);
        // Filtering and paging use method references, while the row click and row double-click
        // handlers use this plugin itself.
        billList.addSetFilterListener(this::setFilter);
        billList.addPagerClickListener(this::pagerClick);
        billList.addListRowClickListener(this);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    protected QFilter[] getRightFilter(String modelId) {
        // Members are scoped to the model passed in and to the dimension id held in the page cache
        // under "dimensionID".
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter userdefinemodel = new QFilter("dimension", "=", LongUtil.toLong(getPageCache().get(
                "dimensionID")));
        return new QFilter[] { fmodel, userdefinemodel };
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = getBillList();
        // The list is rebound whenever its form id differs from the cached source. The context's
        // entry entity DTOs are cleared before the entity id is switched, so entries from the
        // previous source are not carried over.
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(getCacheSource())) {
            billList.setBillFormId(getCacheSource());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(getCacheSource());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The group filter needs both a clicked left node and a source that has a group entity. An
        // empty id set adds no condition, so the list then shows every record.
        String clickNodeId = getPageCache().get("leftClickNodeId");
        if (StringUtils.isNotEmpty(clickNodeId)
                && StringUtils.isNotEmpty(getSourceByIndex().getGroupEntityNum())) {
            Set<Long> groupIds = getGroupIds(clickNodeId);
            if (!groupIds.isEmpty()) {
                qFilters.add(new QFilter("group.id", "in", groupIds));
            }
        }
        // An organisation condition is added only when an org unit is set (non-zero) and the
        // source is one that DimensionImportHelper marks for org filtering.
        if (getOrgUnit() != 0L && DimensionImportHelper.isOrgFilter(getCacheSource())) {
            qFilters.add(new QFilter("org.id", "=", Long.valueOf(getOrgUnit())));
        }
        // The audited-and-enabled condition is added only when no existing filter names "status"
        // or "enable". For example, a caller filter on "enable" alone also suppresses the status
        // check.
        QFilter qFilter = (new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        if (!qFilters.stream().anyMatch(q -> "status".equals(q.getProperty()) || "enable".equals(q.getProperty()))) {
            qFilters.add(qFilter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {// 树形图节点点击事件
        String key = ((Control)evt.getSource()).getKey();
        String clickNodeId = (String)evt.getNodeId();
        // A click on the left tree caches the node for setFilter and reloads the list. A click on
        // any other tree is treated as a right-tree click.
        if (StringUtil.equals(key, "treeleft")) {
            BillList billList = getBillList();
            getPageCache().put("leftClickNodeId", clickNodeId);
            setBillListFormId();
            billList.refresh();
        } else {
            // Right-tree node ids are parsed as longs, so a non-numeric id throws
            // NumberFormatException here.
            Long parent = Long.valueOf(Long.parseLong(clickNodeId));
            String nodeId = getPageCache().get("rightCurrentNode");
            // With no current right node cached there is nothing to restore, so the base handling
            // runs directly.
            if (nodeId == null) {
                super.treeNodeClick(evt);
                return;
            }
            // The click is refused when the clicked member, or its parent, is flagged as a
            // sequence member.
            boolean exists = QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[] {
                    (new QFilter("id", "=", parent)).and(
                            (new QFilter("isseq", "=", Boolean.valueOf(true))).or(new QFilter("parent.isseq", "=", Boolean.valueOf(true)))) });
            if (exists){
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u5e8f\u53f7\u4e0d\u5141\u8bb8\u5f15\u5165\u3002","UserDefinedImportPlugin_0","fi-bcm-formplugin",new Object[0]));
                TreeView treeright = this.getView().getControl("treeright");
                // Focus goes back to the previously current right node. A parent of 0 marks a
                // top-level member, so that node is rebuilt with a null parent id.
                DynamicObject query = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id, name, parent",
                        new QFilter[] { new QFilter("id", "=", Long.valueOf(Long.parseLong(nodeId))) });

                if (query.getLong("parent") != 0L) {
                    treeright.focusNode(new TreeNode(query.getString("parent"), query.getString("id"), query.getString("name")));
                } else {
                    treeright.focusNode(new TreeNode(null, query.getString("id"), query.getString("name")));
                }
            }else {
                super.treeNodeClick(evt);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // This handler runs for any property change. The clicked left node is dropped so its group
        // filter is not applied to the new source, and "presource" is updated before the tree and
        // list are rebuilt from it.
        getPageCache().remove("leftClickNodeId");
        getPageCache().put("presource", getSourceByIndex().getEntityNum());
        initLeftTree();
        setBillListFormId();
        BillList billList = getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void initLeftTree() {// 初始化左树
        TreeView treeleft = this.getView().getControl("treeleft");
        // The left tree is emptied first, then rebuilt in full (isAll is true) and cached before
        // it is added, so later clicks such as allchoose can read the cached root.
        treeleft.deleteAllNodes();
        TreeNode rootleft = this.getLeftRoot();
        if (rootleft == null) {
            return;
        }
        this.expandleftNextLevel(rootleft, true);
        this.cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
        getView().updateView("treeleft");
    }

    @Override
    protected TreeNode getLeftRoot() {
        // The synthetic root has id "0". Its children are loaded with parent.id = 0, which returns
        // the top-level groups.
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("\u5168\u90e8","UserDefinedImportPlugin_1","fi-bcm-formplugin",new Object[0]));
        Map<String, String> data = new HashMap<String, String>();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("\u5168\u90e8","UserDefinedImportPlugin_1","fi-bcm-formplugin",new Object[0]));
        data.put("simplename", ResManager.loadKDString("\u5168\u90e8","UserDefinedImportPlugin_1","fi-bcm-formplugin",new Object[0]));
        data.put("number", "all");
        data.put("id", "0");
        rootleft.setData(data);
        return rootleft;
    }

    @Override
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {// 左树展开下一级节点
        // Sources without a group entity get a root with no children.
        if (StringUtils.isNotEmpty(getSourceByIndex().getGroupEntityNum())) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent.id", "=", LongUtil.toLong(parentNode.getId()));
            DynamicObject[] dys = BusinessDataServiceHelper.load(getSourceByIndex().getGroupEntityNum(),
                    getLeftSelectProperties(), qfBuilder.toArray());
            for (DynamicObject dy : dys) {
                TreeNode orgLeft = new TreeNode();
                orgLeft.setId(dy.getString("id"));
                orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
                // Groups with no parent hang under "0"; every other group hangs under the node
                // being expanded.
                orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
                Map<String, String> data = new HashMap<>();
                data.put("isNew", "1");
                data.put("name", dy.getString("name"));
                data.put("number", dy.getString("number"));
                data.put("id", dy.getString("id"));
                orgLeft.setData(data);
                // Assistant-data sources and leaf groups are not expanded. Otherwise isAll
                // recurses, which costs one query per non-leaf group, or an empty children list is
                // set so the node can be filled later.
                if (!DimensionImportHelper.isAssistantData(getSourceByIndex().getEntityNum()) && !dy.getBoolean("isleaf")) {
                    if (isAll) {
                        this.expandleftNextLevel(orgLeft, true);
                    } else {
                        List<TreeNode> tt = new ArrayList<>();
                        orgLeft.setChildren(tt);
                    }
                }
                parentNode.addChild(orgLeft);
            }
        }

    }

    /**
     * Fields loaded for each group; isleaf decides whether expandleftNextLevel descends.
     */
    private String getLeftSelectProperties() {
        return "id,name,number,parent,isleaf";
    }

    /**
     * Fields loaded for the right root record, which is stored whole as the node's data.
     */
    private String getRightSelectProperties() {
        return "id,name,number,member,parent,dseq,level,longnumber,storageType,share,isleaf";
    }

    @Override
    protected TreeNode getRightRoot() {// 获取右树根节点
        TreeNode rootRight = new TreeNode();
        String membermodel = getPageCache().get("membermodel");
        String modelId = getPageCache().get("modelID");
        String dimensionId = getPageCache().get("dimensionID");
        // The right root is the level-1 member of this dimension and model, read from the entity
        // named by the "membermodel" cache key.
        QFilter fnumber = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionId));
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter flevel = new QFilter("level", "=", 1);
        QFilter[] filters = { fnumber, fmodel, flevel };
        DynamicObject rightRootDy = BusinessDataServiceHelper.loadSingle(membermodel, getRightSelectProperties(), filters);
        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        rootRight.setId(rightRootId);
        rootRight.setText(rightRootDy.getString("number") + " " + name);
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control)evt.getSource();
        String opkey = btn.getKey();
        // Permission is checked from the control key before any branch, for Button and Label
        // sources alike.
        checkPerm(opkey);
        if (evt.getSource() instanceof Button) {
            String key = btn.getKey();
            TreeView treeView = this.getView().getControl("treeright");
            // Both forward buttons go through goRight. Every other button falls into the remove
            // logic below.
            if (!"btngo".equals(key) && !"btnallgo".equals(key)) {
                if ("btnback".equals(((Button)evt.getSource()).getKey())) {// 后退
                    String rightFocusId = getPageCache().get("rightCurrentNode");
                    // Removing a member requires a focused right node.
                    if (StringUtils.isEmpty(rightFocusId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u53f3\u6811\u8282\u70b9\u3002","UserDefinedImportPlugin_2","fi-bcm-formplugin",new Object[0]));
                        return;
                    }
                    TreeNode rightRoot = this.getCacheRightRoot();
                    // The right root can never be removed.
                    if (rightFocusId.equals(rightRoot.getId())) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u79fb\u9664\u6839\u8282\u70b9\u3002","UserDefinedImportPlugin_7","fi-bcm-formplugin",new Object[0]));
                        return;
                    }
                    TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);
                    // Shared nodes are refused here, so they can only leave the tree through
                    // removeShareNodes when their source node is removed.
                    if (this.isShareNode(rightFocusNode)) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("\u4e0d\u53ef\u76f4\u63a5\u79fb\u9664\u5171\u4eab\u8282\u70b9\u3002","UserDefinedImportPlugin_8","fi-bcm-formplugin",new Object[0]));
                        return;
                    }
                    boolean hasSkip = false;// 后退是否存在跳级
                    Map<String, String> cache = this.getCacheRightIds();
                    // Nodes added in this session are deleted outright, together with their cache
                    // entries and share copies. Focus then moves to the parent, and the node click
                    // keeps the form model's current node in step with the tree.
                    if (this.isNewNode(rightFocusNode)) {
                        TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                        this.removeRightCache(cache, rightFocusNode);
                        treeView.deleteNode(rightFocusId);
                        // Setting the parent's children to null when it has no children left makes
                        // it a leaf node again.
                        if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {// 父节点已无子节点时清空children
                            parentNode.setChildren(null);
                        }
                        this.removeShareNodes(rightRoot, rightFocusNode, cache);
                        treeView.focusNode(parentNode);
                        treeView.treeNodeClick(null, parentNode.getId());// 刷新表单模型当前节点
                        treeView.updateNode(parentNode);
                        treeView.expand(parentNode.getId());
                    } else {
                        // Nodes that already existed go through nodeBack instead. The tree is
                        // expanded at that node, and a notice is shown once the caches have been
                        // saved.
                        this.nodeBack(rightRoot, rightFocusNode, cache, false);
                        rightFocusNode.setExpend(true);
                        treeView.updateNode(rightFocusNode);
                        treeView.expand(rightFocusId);
                        treeView.focusNode(rightFocusNode);
                        hasSkip = true;
                    }
                    // The root and the id cache are saved on both paths before the notice returns,
                    // so the next event reads the updated tree.
                    this.cacheRightRoot(rightRoot);
                    this.cacheRightIds(cache);
                    if (hasSkip) {
                        this.getView().showTipNotification(this.getBackSlipMsg());
                        return;
                    }
                } else if ("btnallback".equals(((Button)evt.getSource()).getKey())) {// 全部后退
                    this.allback();

                }
            } else {// 前进
                this.goRight(key);
            }
        }
        // Any label other than allchoose, allclear and allexpand collapses the tree.
        if (evt.getSource() instanceof Label) {
            if ("allchoose".equals(((Label)evt.getSource()).getKey())) {// 全部勾选
                TreeNode leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = this.getView().getControl("treeleft");
                treeleft.checkNode(leftRoot);
            } else if ("allclear".equals(((Label)evt.getSource()).getKey())) {// 全部不选
                TreeNode leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = this.getView().getControl("treeleft");
                this.allClear(leftRoot, treeleft);
            } else if ("allexpand".equals(((Label)evt.getSource()).getKey())) {// 全部展开
                this.spreadAll();
            } else {
                // 全部收起
                this.collapseAll();
            }
        }
        // Toolbar keys are checked after the button and label branches, whatever the source type.
        if ("baritemconfirm".equals(((Control)evt.getSource()).getKey())) {// 保存
            this.batchSaveDim();
        } else if ("baritemcancel".equals(((Control)evt.getSource()).getKey())) {// 关闭
            getView().close();
        }
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    protected String getModelType() {
        return "bcm_userdefinedmember";
    }


    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
        try {
            String longnumber = treeMem.getString("longnumber");
            // The dimension number is the first "!" segment of longnumber; for example, "DIM!A!B"
            // gives "DIM".
            String dimensionNum = longnumber.split("!")[0];
            OlapServiceHelper.createMember(getPageCache().get("modelNum"), dimensionNum, treeMem.getString("number"), treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            // Any failure on the OLAP side is rethrown as KDBizException, with the original
            // message inserted into the localized text.
            throw new KDBizException(String.format( ResManager.loadKDString("olap\u4fa7\u5904\u7406\u5931\u8d25\uff1a\u201c%s\u201d\u3002","UserDefinedImportPlugin_9","fi-bcm-formplugin",new Object[0]), e.getMessage()));
        }
    }

    @Override
    protected void afterSaveBatch(List<DimInfo> infos) {
        // For the BGBD application type no OLAP members are created.
        if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        // The dimension number is taken from the first entry and used for the whole batch.
        if (infos.size() > 0) {
            DynamicObject treeDyn = infos.get(0).getTreeDyn();
            String dimensionNum = treeDyn.getString("longnumber").split("!")[0];
            String modelNum = getPageCache().get("modelNum");
            List<Tuple<String, Integer, String>> list = new ArrayList<>(16);
            // Each entry becomes a (number, aggoprt, parent number) tuple, and a single batch call
            // sends them all to OLAP.
            for (DimInfo info : infos) {
                String parentNumber = info.getParentNumber();
                DynamicObject td = info.getTreeDyn();
                list.add(Tuple.create(td.getString("number"), td.getInt("aggoprt"), parentNumber));
            }
            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, list);
        }
    }

    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        // Each imported member gets aggoprt and datatype "1", whatever the node data holds.
        treeMem.set("aggoprt", "1");
        treeMem.set("datatype", "1");
    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
    }

    @Override
    protected void afterTxResyncShareNode() throws KDBizException {
        // Model and dimension ids are read here from the form's custom parameters, not from the
        // page cache.
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");
        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        ShareNodeStructSyncHelper.resyncShareNodeStructure( "bcm_userdefinedmembertree", modelId, LongUtil.toLong(dimensionId));

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The list's first item is cast to ListGridView. When it holds more than two controls, its
        // third control is removed on each row click.
        List <Control>  items = ((ListGridView)((BillList)evt.getSource()).getItems().get(0)).getItems();
        if(items.size()>2){
            items.remove(2);
        }
    }
    @Override
    public void  listRowDoubleClick(ListRowClickEvent evt){
        // Same removal as listRowClick, for double clicks.
        List <Control>  items = ((ListGridView)((BillList)evt.getSource()).getItems().get(0)).getItems();
        if(items.size()>2){
            items.remove(2);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo list is filled after the base class has bound its data.
        setComboList();
    }

    @Override
    protected String getNodePropertyOfSto(TreeNode rightNode) {
        // When model parameter CM006 is on and the node has children, storage type is DYNAMIC.
        // Otherwise the base class decides.
        return ConfigServiceHelper.getBoolParam( Long.valueOf(getModelId()), "CM006")&& CollectionUtils.isNotEmpty(rightNode.getChildren())
                ? StorageTypeEnum.DYNAMIC.getOIndex() :super.getNodePropertyOfSto(rightNode);
    }
}
