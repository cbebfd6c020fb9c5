/*
 * Runs a member picker with a tree of non-leaf members on the left and a member list on the right.
 * Clicking a tree node stores its id in the page cache, and the list filter is then rebuilt from
 * that id. initialize points the list at the entity given in the "entity" custom param and wires
 * up tree clicks. afterCreateNewData builds the tree and clicks its root, so the list is filtered
 * from the start. getFilters joins the model, dimension, permission, caller and focus-node
 * conditions, and both the list's set-filter listener and treeRefresh apply it. On OK the chosen
 * row is loaded, checked against the leaf, label and None flags, and returned to the parent view.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CommonModelEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

public class LTreeRListPlugin extends AbstractBaseFormPlugin {
    private static final String TREELEFT = "treeleft";
    private static final String LEFT_TREE_FOCUS_NODE_ID = "LeftTreeFocusNodeId";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Tree id of the extra "dimension variables" node. When getFilters sees it as the focus id, it
     * queries the dimension-variable model instead of the member tree.
     */
    private static final long DIM_VAR_NODE_ID = 1234567891L;
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
        TreeView tree = this.getView().getControl(TREELEFT);
        // With an empty "entity" param the list keeps its designed entity. getEntityName still
        // falls back to bcm_icmembertree for queries in that case.
        this.setFormId((String) this.getFormCustomParam("entity"));
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                LTreeRListPlugin.this.treeClick(tree);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(BILLLISTAP);
        // Every query the list issues gets getFilters added, so the focus node, permissions and
        // caller filters also hold on paging or reloads not started by treeRefresh.
        billList.addSetFilterListener(event -> event.getQFilters().add(LTreeRListPlugin.this.getFilters()));
    }

    @Override
    public void click(EventObject evt) {
        BillList billList = this.getControl(BILLLISTAP);

        // Only the current row is used, so exactly one member is returned even if several are
        // ticked.
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();

        if (null == selectRow) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "LTreeRListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long id = (Long) selectRow.getPrimaryKeyValue();
        // The full object is loaded so that isleaf, storagetype and dimension.shortnumber are
        // available to the checks below.
        DynamicObject selectedRow = BusinessDataServiceHelper.loadSingle(id, this.getEntityName());

        // isAll returns the row at once and skips every leaf, label and None check.
        if (this.getBooleanParam("isAll")) {
            this.getView().setReturnData(selectedRow);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
            return;
        }

        boolean isLeaf = selectedRow.getBoolean("isleaf");
        String parentView = this.getView().getParentView().getEntityId();
        // Leaf-only applies either from the param or from the parent form ids listed in
        // isOnlyLeaf.
        if ((this.getBooleanParam("isOnlyLeaf") || isOnlyLeaf(parentView)) && !isLeaf) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择明细成员。", "LTreeRListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 不能选择明细成员
        if (this.getBooleanParam("isNotLeaf") && isLeaf) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择非明细成员。", "SingleMemberF74NoLeafPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 不能选择标签成员
        if (this.getBooleanParam("isNotLabel") && StorageTypeEnum.LABEL.getOIndex().equals(selectedRow.getString("storagetype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择非标签成员。", "SingleMemberF74CustomPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 不能选择None成员
        String shortNum = selectedRow.getString("dimension.shortnumber");
        String number = selectedRow.getString("number");
        if (this.getBooleanParam("isNotNone") && number.equals(shortNum + "None")) {
            this.getView().showTipNotification(ResManager.loadKDString("不能选择None成员。", "LTreeRListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().setReturnData(selectedRow);
        this.getView().returnDataToParent(selectedRow);
        this.getView().close();
    }

    /**
     * Only a Boolean, or the String "true" in any case, counts as true. A missing param, "1" or
     * any other type gives false.
     */
    private boolean getBooleanParam(String param) {
        Object obj = this.getFormCustomParam(param);
        if (obj == null)
            return false;
        if ((obj instanceof String) && "true".equalsIgnoreCase((String) obj))
            return true;
        if (obj instanceof Boolean)
            return ((Boolean) obj).booleanValue();
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Subordinates are included by default, so the first root click lists the whole tree.
        getModel().setValue("includesubordinates", true);
        this.initLeftTree();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
    }

    private void treeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        // With no focus node the cached id stays as it was, and the list refreshes with the
        // previous focus.
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            this.getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
        }
        this.treeRefresh();
    }

    public void initLeftTree() {
        QFBuilder qfBuilder = new QFBuilder();
        // Only non-leaf members form the tree. For bcm_icmembertree, ICOEntity and ICNone are also
        // admitted through the OR.
        qfBuilder.add(new QFilter("model", QCP.equals, this.getModelId()));

        Long dimId = (Long) this.getFormCustomParam("dimId");// 按维度过滤左树
        if (dimId != null) {
            qfBuilder.add(new QFilter("dimension.id", QCP.equals, dimId));
        }
        QFilter filter = new QFilter("isleaf", QCP.equals, "0");
        if ("bcm_icmembertree".equalsIgnoreCase(this.getEntityName())) {
            filter.or(new QFilter("number", QCP.in, new String[] { "ICOEntity", "ICNone" }));
        }
        qfBuilder.add(filter);

        // Rows are ordered by level and then dseq before they are handed to the tree builder.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getEntityName(),
                "id,name,number,longnumber,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // The existing nodes are cleared only when the builder returns a root; otherwise the old
        // tree stays.
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            tree.deleteAllNodes();
            this.buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Every node is first collapsed, then the first level is reopened, so only the root's
            // direct children show.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(1, v -> v.setIsOpened(true));
            // A root without children returns here. No variable node is added, and the root is
            // never clicked.
            if (root.getChildren() == null) {
                return;
            }
            List<String> vars = (List<String>)this.getFormCustomParam("isShowSystemVariables");
            // The variable node is added at the top level only when the caller passes a non-empty
            // list of variable numbers.
            if(!CollectionUtils.isEmpty(vars)){
                TreeNode varNode = new TreeNode("", String.valueOf(DIM_VAR_NODE_ID),
                        ResManager.loadKDString("维度变量", "LTreeRListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                tree.addNode(varNode);
            }

            // The root id is cached before the simulated click, so the list filters on the root
            // even if the tree state reports no focus node.
            this.getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, root.getId());
            tree.treeNodeClick("", root.getId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Toggling the checkbox reruns the filter for the current focus node.
        if ("includesubordinates".equals(e.getProperty().getName())) {
            this.treeClick(this.getView().getControl(TREELEFT));
        }
    }

    @SuppressWarnings("unchecked")
    private void setCustomerFilter(QFilter qFilter) {
        // isContainShare defaults to true. Passing false drops members whose storage type is
        // shared.
        Boolean isContainShare = this.getFormCustomParam("isContainShare", true);
        if(!isContainShare){
            qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        }

        // customFilter is a serialized QFilter from the caller, and it is ANDed onto the result.
        String customFilter = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
        if (StringUtils.isNotEmpty(customFilter)) {
            QFilter filter = QFilter.fromSerializedString(customFilter);
            qFilter.and(filter);
        }
    }

    private QFilter getFilters() {
        String focusNodeId = this.getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        // A dimId of 0 means no dimension was found. The dimension condition is then skipped, but
        // the permission filter below still receives 0.
        long dimId = this.getDimId();
        if (dimId != 0) {
            qFilter.and(new QFilter("dimension.id", QCP.equals, dimId));
        }

        qFilter.and(PermissionServiceImpl.getInstance(this.getModelId()).getReadOrWritePermFilter(Long.valueOf(dimId),
                getEntityName(), "id"));
        this.setCustomerFilter(qFilter);
        // 过滤申报单位都是明细数据
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // Pickers opened from these three forms list only leaf members, never ICNone.
        if ("bcm_invsharechange".equals(parentFormId) || "bcm_invrelation_search".equals(parentFormId)|| "bcm_invsheetrelationadd".equals(parentFormId)) {
            QFilter invFilter = new QFilter("number", QCP.not_equals, "ICNone");
            invFilter.and("isleaf", QCP.equals, "1");
            qFilter.and(invFilter);
        }
        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            // The variable node returns a separate filter. The model, dimension, permission and
            // caller conditions built above are all dropped.
            if(id == DIM_VAR_NODE_ID){
                QFilter filter = new QFilter("model", QCP.equals, CommonModelEnum.DIMENSION_VAR.getModelId());
                List<String> vars = (List<String>)this.getFormCustomParam("isShowSystemVariables");
                if (!CollectionUtils.isEmpty(vars)){
                    filter.and("number", QCP.in, vars);
                }
                return filter;
            }
            IDNumberTreeNode focusNode = MemberReader.findMemberById(this.getModelId(), getEntityName(), id);
            // A form without the includesubordinates property behaves as if subordinates are
            // included.
            Object includeAll = this.getModel().getProperty("includesubordinates");
            boolean includeSubordinates = includeAll == null ? true
                    : (Boolean) this.getModel().getValue("includesubordinates");
            // A subtree match uses the "!"-separated long number. For example, focus "A!B" matches
            // "A!B!C" through "A!B!%" and the node itself through its id. If MemberReader cannot
            // find the node, only its direct children and itself are listed.
            if (includeSubordinates && IDNumberTreeNode.NotFoundTreeNode != focusNode) {
                qFilter.and(new QFilter("longnumber", QCP.like, focusNode.getLongNumber() + '!' + "%")
                        .or(new QFilter("id", QCP.equals, id)));
            } else {
                qFilter.and(
                        new QFilter("parent.id", QCP.equals, id).or(new QFilter("id", QCP.equals, id)));
            }
        }
        return qFilter;
    }

    private long getDimId() {
        Long dimId = (Long)this.getFormCustomParam("dimId"); //直接取维度id
        // A missing or zero dimId param leads to a lookup in bcm_dimension by model and
        // membermodel equal to the entity name. If no row is found, the result is 0.
        if(dimId == null || dimId == 0){ //如果没有取到维度id，则查询
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
            qFilter.and(new QFilter("membermodel", QCP.equals, this.getEntityName()));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilter.toArray());
            if (Objects.nonNull(dynamicObject)) {
                return dynamicObject.getLong("id");
            }
        }
        return dimId == null ? 0L : dimId;
    }

    private void treeRefresh() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilter(this.getFilters());
        // The list uses the same level-then-dseq order as the tree.
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }

    private void setFormId(String entityId) {
        BillList billList = this.getControl(BILLLISTAP);
        if (StringUtils.isNotEmpty(entityId)) {
            billList.setBillFormId(entityId);
            // The designed entry entity settings are cleared before the list is switched to the
            // new entity.
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(entityId);
            billList.setEntryEntity(entityId);
        }
    }

    private String getEntityName() {
        if (StringUtils.isNotEmpty((String) this.getFormCustomParam("entity"))) {
            return (String) this.getFormCustomParam("entity");
        } else {
            return "bcm_icmembertree";
        }
    }

    /*
     * 以下父页面只允许选择明细成员
     */
    private boolean isOnlyLeaf(String parentView) {
        return "bcm_rptadjustdraft_merge".equals(parentView) || "bcm_rptadjustdraft_offset".equals(parentView)
                || "bcm_rptadjustdraft_adjust".equals(parentView) || "bcm_invsheetttplentrys".equals(parentView) || "bcm_invelimtemplate".equals(parentView);
    }
}
