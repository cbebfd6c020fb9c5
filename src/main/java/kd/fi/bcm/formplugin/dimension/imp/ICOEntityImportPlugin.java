/*
 * Drives an import form that brings records from a chosen source entity into the ICOEntity branch
 * of the intercompany member tree. A left tree of the source's groups narrows a bill list of
 * source records, and the right tree is rooted at the ICOEntity member of the cached model and
 * dimension. The page cache carries state between requests: the chosen source ("presource"), the
 * clicked group ("leftClickNodeId") and the focused right node ("rightCurrentNode"). Button clicks
 * move records to the right tree or take nodes back out. On save, new tree members are also
 * created on the OLAP side unless the application is BGBD, and afterOperator then syncs the
 * storage type of intercompany nodes.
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
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Implements the tree-click and pager-click listeners itself, so the left tree and the bill list
 * call back into this instance; the rest of the import flow runs through base-class hooks
 * overridden below.
 */
public class ICOEntityImportPlugin extends DimensionImportBasePlugin implements TreeNodeClickListener,
        PagerClickListener {
    /**
     * Resource application name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String TREEVIEW_TREELEFT = "treeleft";

    private static final String TREEVIEW_TREERIGHT = "treeright";

    /**
     * Resource key for the "select a right tree node" tip, kept in a constant because the back
     * branch of click uses it.
     */
    private static final String ICOENTITYIMPORTPLUGIN_2 = "ICOEntityImportPlugin_2";

    /**
     * Seeds the source with bd_customer only when nothing is cached yet, so a source chosen
     * earlier in the same page is kept. The list form id is bound only while it is still empty,
     * and the search panel is hidden.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getBillList();
        if (this.getPageCache().get("presource") == null) {
            this.getPageCache().put("presource", "bd_customer");
        }
        if (StringUtils.isEmpty(billList.getBillFormId())) {
            this.setBillListFormId();
        }

        this.getView().setVisible(false, "searchflex");
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BillList billList = this.getBillList();
        TreeView treeleft = this.getView().getControl(TREEVIEW_TREELEFT);
        treeleft.addTreeNodeClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        billList.addPagerClickListener(this::pagerClick);
        billList.addListRowClickListener(this);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    protected QFilter[] getRightFilter(String modelId) {
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter dimensionId = new QFilter("dimension", "=", LongUtil.toLong(this.getPageCache().get("dimensionID")));
        QFilter fnumber = new QFilter("number", "=", "ICOEntity");
        return new QFilter[]{fmodel, dimensionId, fnumber};
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = this.getBillList();
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(this.getCacheSource())) {
            billList.setBillFormId(this.getCacheSource());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(this.getCacheSource());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String clickNodeId = this.getPageCache().get("leftClickNodeId");
        // 左侧没有选中，右侧条件全为空
        if (StringUtils.isNotEmpty(clickNodeId) && StringUtils.isNotEmpty(this.getSourceByIndex().getGroupEntityNum())) {
            // A clicked group that yields no ids adds no group condition, so the list then shows
            // every record of the source.
            Set<Long> groupIds = getGroupIds(clickNodeId);
            if (!groupIds.isEmpty()) {
                qFilters.add(new QFilter("group.id", "in", groupIds));
            }
        }
        // An org condition is added only when an org unit is set (non-zero) and the helper reports
        // that this source is filtered by org.
        if (this.getOrgUnit() != 0L && DimensionImportHelper.isOrgFilter(this.getCacheSource())) {
            qFilters.add(new QFilter("org.id", "=", Long.valueOf(this.getOrgUnit())));
        }
        // The default "effective and enabled" pair is added only when no filter on status or
        // enable exists yet. For example, if the user filters on status alone, the enable default
        // is dropped as well.
        QFilter qFilter = new QFilter("status", "=", "C").and(new QFilter("enable", "=",
                "1"));
        // 默认查询已生效启用
        if (!qFilters.stream().anyMatch(q -> "status".equals(q.getProperty()) || "enable".equals(q.getProperty()))) {
            qFilters.add(qFilter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();
        if (StringUtil.equals(key, TREEVIEW_TREELEFT)) {
            BillList billList = this.getBillList();
            // The node id must be cached before the refresh, because setFilter reads it back while
            // the list reloads.
            this.getPageCache().put("leftClickNodeId", clickNodeId);
            this.setBillListFormId();
            billList.refresh();
        } else {
            super.treeNodeClick(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        this.getPageCache().remove("leftClickNodeId");
        this.getPageCache().put("presource", this.getSourceByIndex().getEntityNum());
        this.initLeftTree();
        this.setBillListFormId();
        BillList billList = this.getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    protected void initLeftTree() {
        TreeView treeleft = this.getView().getControl(TREEVIEW_TREELEFT);
        treeleft.deleteAllNodes();
        TreeNode rootleft = this.getLeftRoot();
        if (rootleft == null) {
            return;
        }
        // 展开全部分组节点
        this.expandleftNextLevel(rootleft, true);
        this.cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
        this.getView().updateView(TREEVIEW_TREELEFT);
    }

    @Override
    protected TreeNode getLeftRoot() {
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("全部", "ICOEntityImportPlugin_1", FI_BCM_FORMPLUGIN,
                new Object[0]));
        Map<String, String> data = new HashMap<>(6);
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部", "ICOEntityImportPlugin_1",
                FI_BCM_FORMPLUGIN, new Object[0]));
        data.put("simplename", ResManager.loadKDString("全部", "ICOEntityImportPlugin_1",
                FI_BCM_FORMPLUGIN, new Object[0]));
        data.put("number", "all");
        data.put("id", "0");
        rootleft.setData(data);
        return rootleft;
    }

    @Override
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
        if (StringUtils.isNotEmpty(this.getSourceByIndex().getGroupEntityNum())) {

            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent.id", "=", LongUtil.toLong(parentNode.getId()));
            DynamicObject[] dys = BusinessDataServiceHelper.load(this.getSourceByIndex().getGroupEntityNum(),
                    this.getLeftSelectProperties(), qfBuilder.toArray());
            for (DynamicObject dy : dys) {
                TreeNode orgLeft = new TreeNode();
                orgLeft.setId(dy.getString("id"));
                orgLeft.setText(dy.getString("number") + ' ' + dy.getString(
                        "name"));
                // A group with no parent id is hung under "0", the synthetic root; any other group
                // uses the id of the node being expanded.
                orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
                Map<String, String> data = new HashMap<>(6);
                data.put("isNew", "1");
                data.put("name", dy.getString("name"));
                data.put("number", dy.getString("number"));
                data.put("id", dy.getString("id"));
                orgLeft.setData(data);
                // For a non-leaf group, isAll recurses at once. Otherwise an empty child list is
                // set, which marks the node as expandable for a later lazy load.
                if (!dy.getBoolean("isleaf")) {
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

    private String getLeftSelectProperties() {
        return "id,name,number,parent,isleaf";
    }

    private String getRightSelectProperties() {
        return "id,name,number,member,parent,dseq,level,longnumber,storageType,share,isleaf";
    }

    @Override
    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");
        String dimensionId = this.getPageCache().get("dimensionID");
        QFilter fid = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionId));
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter fnumber = new QFilter("number", "=", "ICOEntity");
        QFilter[] filters = {fid, fmodel, fnumber};
        DynamicObject rightRootDy = BusinessDataServiceHelper.loadSingle(membermodel,
                this.getRightSelectProperties(),
                filters);
        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        rootRight.setId(rightRootId);
        rootRight.setText(rightRootDy.getString("number") + ' ' + name);
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    public void click(EventObject evt) {
        // The source is read as a generic Control here; it is cast to Button only inside the
        // instanceof check below.
        String opkey = ((Control) evt.getSource()).getKey();
        checkPerm(opkey);
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            String key = btn.getKey();
            if ("btngo".equals(key) || "btnallgo".equals(key)) {
                String rightFocusId = this.getPageCache().get("rightCurrentNode");
                // Records can be moved only while the focused right node is the ICOEntity member
                // itself, as looked up in bcm_icmembertree. Any other focus, including none, shows
                // the tip and stops.
                if (!checkExistsICOEntityMemb(LongUtil.toLong(rightFocusId))) {
                    getView().showTipNotification(ResManager.loadKDString("仅外部组织允许引入。", "ICOEntityImportPlugin_0",
                            FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                this.goRight(key);
            } else if ("btnback".equals(((Button) evt.getSource()).getKey())) {
                TreeView treeright = this.getView().getControl(TREEVIEW_TREERIGHT);
                String rightFocusId = this.getPageCache().get("rightCurrentNode");
                if (StringUtils.isEmpty(rightFocusId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右树节点。", ICOENTITYIMPORTPLUGIN_2,
                                    FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                TreeNode tempRightRoot = this.getCacheRightRoot();

                if (rightFocusId.equals(tempRightRoot.getId())) {

                    this.getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "ICOEntityImportPlugin_6",
                            FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                // Looks up the focused node by id, searching at most 10 levels below the cached
                // root.
                TreeNode rightFocusNode = tempRightRoot.getTreeNode(rightFocusId, 10);
                if (this.isShareNode(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可直接移除共享节点。",
                            "ICOEntityImportPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }

                boolean skipOrBack = false;
                Map<String, String> tempRightIds = this.getCacheRightIds();
                // A node added in this session is simply removed from the tree and from the id
                // cache, along with its share nodes. An existing member goes through nodeBack
                // instead, and the skip-or-back message is shown afterwards.
                if (this.isNewNode(rightFocusNode)) {
                    TreeNode parentNode = tempRightRoot.deleteChildNode(rightFocusId);
                    this.removeRightCache(tempRightIds, rightFocusNode);
                    treeright.deleteNode(rightFocusId);

                    // Once its last child is gone, the parent's child list is reset to null, so
                    // the parent shows as a leaf again.
                    if (parentNode.getChildren() == null || parentNode.getChildren().isEmpty()) {
                        parentNode.setChildren(null);
                    }

                    this.removeShareNodes(tempRightRoot, rightFocusNode, tempRightIds);
                    // Focus moves to the parent, and a click on it is raised, so the right tree no
                    // longer points at the deleted node.
                    treeright.focusNode(parentNode);
                    treeright.treeNodeClick(null, parentNode.getId());
                    treeright.updateNode(parentNode);
                    treeright.expand(parentNode.getId());
                } else {
                    this.nodeBack(tempRightRoot, rightFocusNode, tempRightIds, false);
                    rightFocusNode.setExpend(true);
                    treeright.updateNode(rightFocusNode);
                    treeright.expand(rightFocusId);
                    treeright.focusNode(rightFocusNode);
                    skipOrBack = true;
                }
                // The edited root and id map are written back to the page cache, so the next
                // request sees the change in both branches.
                this.cacheRightRoot(tempRightRoot);
                this.cacheRightIds(tempRightIds);
                if (skipOrBack) {
                    this.getView().showTipNotification(this.getBackSlipMsg());
                }
            } else if ("btnallback".equals(((Button) evt.getSource()).getKey())) {
                this.allback();
            }
        }

        // Among the labels, allchoose checks the cached left root and allclear unchecks it.
        // allexpand expands the tree, and any other label key collapses it.
        if (evt.getSource() instanceof Label) {
            if ("allchoose".equals(((Label) evt.getSource()).getKey())) {
                TreeNode leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = this.getView().getControl(TREEVIEW_TREELEFT);
                treeleft.checkNode(leftRoot);
            } else if ("allclear".equals(((Label) evt.getSource()).getKey())) {
                TreeNode leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = this.getView().getControl(TREEVIEW_TREELEFT);
                this.allClear(leftRoot, treeleft);
            } else if ("allexpand".equals(((Label) evt.getSource()).getKey())) {
                this.spreadAll();
            } else {
                this.collapseAll();
            }

        }
        // The toolbar is checked apart from the button and label branches: confirm saves all
        // pending members in one batch, and cancel closes the form.
        if ("baritemconfirm".equals(((Control) evt.getSource()).getKey())) {
            this.batchSaveDim();

        } else if ("baritemcancel".equals(((Control) evt.getSource()).getKey())) {
            this.getView().close();
        }
    }

    /**
     * Returns true only when the id matches a bcm_icmembertree row whose number is ICOEntity.
     */
    private boolean checkExistsICOEntityMemb(long rightFocusId) {
        return QueryServiceHelper.exists("bcm_icmembertree",
                new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(rightFocusId)).and(new QFilter("number", "=",
                                "ICOEntity"))});
    }

    @Override
    public boolean isDimensionNone(TreeNode rightFocusNode) {
        Map data = (HashMap) rightFocusNode.getData();
        if (data.get("level") == null) {
            return false;
        }
        int level = (Integer) data.get("level");
        String parentNumber = (String) data.get("parent.number");
        String number = (String) data.get("number");
        if (level == 2 && number.equalsIgnoreCase(parentNumber + "None")) {
            return true;
        }

        return false;
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_icmembertree";
    }

    @Override
    protected String getModelType() {
        return "bcm_intercompanymember";
    }

    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        try {
            String longnumber = treeMem.getString("longnumber");
            String dimensionNum = longnumber.split("!")[0];
            OlapServiceHelper.createMember(this.getPageCache().get("modelNum"), dimensionNum, treeMem.getString("number"), treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("OLAP侧处理失败：%s。", "ICOEntityImportPlugin_8", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    @Override
    protected void afterSaveBatch(List<DimInfo> infos) {
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        if (!infos.isEmpty()) {
            DynamicObject treeDyn = infos.get(0).getTreeDyn();
            String dimensionNum = treeDyn.getString("longnumber").split("!")[0];
            String modelNum = this.getPageCache().get("modelNum");
            List<Tuple<String, Integer, String>> list = new ArrayList<>(16);
            for (DimInfo info : infos) {
                String parentNumber = info.getParentNumber();
                DynamicObject td = info.getTreeDyn();
                list.add(Tuple.create(td.getString("number"), Integer.valueOf(td.getInt("aggoprt")),
                        parentNumber));
            }
            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, list);
        }
    }

    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        treeMem.set("aggoprt", "1");
    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
        // 同步对方组织存储类型字段
        long modelId = LongUtil.toLong(this.getPageCache().get("modelID"));
        long dimensionId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        ShareNodeStructSyncHelper.syncICNodeStorageType(modelId, dimensionId);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        ListGridView listGridView = (ListGridView) billList.getItems().get(0);
        listGridView.getItems().remove(2);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        ListGridView listGridView = (ListGridView) billList.getItems().get(0);
        listGridView.getItems().remove(2);
    }
}
