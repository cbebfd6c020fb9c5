/*
 * Runs the dimension member list page, and for the intercompany dimension it pairs a left tree of
 * intercompany members with a bill list of bcm_icmembertree rows. The id of the focused tree node
 * is kept in the page cache under LEFT_TREE_FOCUS_NODE_ID and is the state the methods share:
 * nodeClick stores it, buildLeftTree falls back to the root when it is missing, and getFilters
 * turns it into the list filter that treeRefresh applies. treeOnClick must cache the chosen
 * dimension id before anything else runs, because itemClick, initLeftTree and getFilters read it
 * back. For other dimensions it only switches panels and hands off to the parent class. Moving
 * members up or down works on one selected row, and deleting runs in a transaction that also
 * updates the cache and the OLAP dimension.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

public class ICEntityDisplayList extends DimensionDisplayList {

    private static final String TREELEFT = "treeleft";

    // 左边树上次聚焦节点ID
    private static final String LEFT_TREE_FOCUS_NODE_ID = "LeftTreeFocusNodeId";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getView().getControl(TREELEFT);
        // Clicking a node in the left tree caches that node as the focus and reloads the list, so
        // the list follows the tree selection.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(tree);
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILLLISTAP);
        billList.addHyperClickListener(event -> {
            // The hyperlink row is looked up by id, so a row deleted elsewhere makes queryOne
            // return null and the click is ignored.
            long id = (long) billList.getFocusRowPkId();
            DynamicObject curMember = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,name,parent.number",
                    new QFilter[]{new QFilter("id", "in", new long[]{id})});
            if (curMember == null) {
                return;
            }
            onhyperLinkClick(event, id, curMember,curMember.getString("parent.number"), false);
        });

        // Each time the list builds its query, the focus-node filter from getFilters is added and
        // rows are sorted by level and then dseq, the same order used to build the left tree.
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(getFilters());
            event.setOrderBy("level,dseq");
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The dimension id was cached by treeOnClick. Refresh and move are only handled here for
        // the intercompany dimension; any other dimension, and any other toolbar item, goes to the
        // parent class.
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNumber = MemberReader.getDimensionNumById(dimId);
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
            switch (key) {
                case "baritemrefresh":
                    TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
                    nodeClick(tree);
                    break;
                case "baritemdowm":
                case "baritemup":
                    moveMember(key, dimId);
                    break;
                default:
                    super.itemClick(evt);
                    break;
            }
        } else {
            super.itemClick(evt);
        }
    }

    /**
     * Needs exactly one selected row and shows a tip for zero or several. After a successful move,
     * the row index is shifted by one so the moved member stays selected once the list reloads;
     * for example, row 3 moved up becomes row 2. If the move fails, the index is left as it was.
     */
    private void moveMember(String key, long dimId) {
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin"));
            return;
        }
        // 当前选中行号
        int selectRows = selectedRows.getRowKeys()[0];
        // Levels are corrected before the move, so the move helpers work on the updated level
        // values.
        this.updateIcLevel();
        long id = (long) selectedRows.get(0).getPrimaryKeyValue();
        if("baritemup".equals(key)){
            if (this.moveUpMember("bcm_icmembertree", id)) {
                /* 上移成功 */
                selectRows--;
            }
        }else if("baritemdowm".equals(key)){
            if (this.moveDownMember("bcm_icmembertree", id)) {
                /* 下移成功 */
                selectRows++;
            }
        }
        // The dimension's change time is stamped before the list reloads.
        DimMemberSortUtil.upadteDimChangeTime(getModelId(), 0L, dimId, "changetime");
        this.treeRefresh();
        billList.selectRows(selectRows);
    }

    /**
     * 内部公司顶层成员下存在第3级成员时，将其层级更新为4
     */
    private void updateIcLevel() {
        // Finds the ICEntity and ICOEntity members of the current model. If any child of either is
        // at level 3, one SQL update sets flevel to 4 for every child of both parents in
        // t_bcm_structoficentity. Any exception is logged and swallowed, so the caller's move
        // still goes ahead.
        try {
            long modelId = getModelId();
            String modelNum = MemberReader.findModelNumberById(modelId);
            long icId = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICEntity").getId();
            long icoId = MemberReader.findMemberByNumber(modelNum, "InternalCompany", "ICOEntity").getId();

            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("parent", "in", Lists.newArrayList(icoId, icId)));
            filter.and(new QFilter("level", "=", 3));

            boolean exist = QueryServiceHelper.exists("bcm_icmembertree", filter.toArray());
            if (exist) {
                DB.execute(DBRoute.of("bcm"), "update t_bcm_structoficentity set flevel = 4 where fmodelid = ? and fparentid in(?,?)",
                    new Object[]{modelId, icId, icoId});
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    @Override
    protected void treeOnClick(TreeView tree) {
        // An empty dimension id stops the click with a business exception before anything is
        // cached.
        String dimensionID = getSelectDimensionId(tree);
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String dimensionNumber = dimension.getString("number");
        String dimMemberSign = dimension.getString("membermodel");
        handleOnClickCommonEvent(dimensionNumber);
        // The dimension id has to be in the page cache before initLeftTree runs in the
        // intercompany branch, because initLeftTree reads it from there.
        getPageCache().put(dimensionCacheKey, dimensionID);

        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            getPageCache().put(memberformCacheKey, "bcm_icmembertree");
            // Subtree listing is switched on each time the intercompany dimension is opened.
            getModel().setValue("includesubordinates", true);
            // 刷新左侧树
            initLeftTree();
            // In intercompany mode, splitcontainerap1 is the only container shown, and the move
            // toolbar items are enabled.
            getView().setVisible(false, "splitcontainerap2");
            getView().setVisible(true, "splitcontainerap1");
            getView().setVisible(false, "splitcontainerap3");
            getView().setVisible(false, "flexpanelap7");
            getView().setEnable(Boolean.TRUE, "baritemmove","baritemap");
        } else {
            getPageCache().put(memberformCacheKey, dimMemberSign);
            getPageCache().put("dimensionNum", dimensionNumber);
            // For other dimensions, the "show_table" page item brings back the flat table for
            // entity, account and user-defined members. When isCM is true, entity members get the
            // consolidation tree with its left panel shown. Every remaining case uses the parent
            // class's handling with the left panel of splitcontainerap2 hidden.
            String pageItem = getPageCache().get("pageItem");
            // 展示表视图，恢复表格
            if ("show_table".equals(pageItem) && ("bcm_entitymembertree".equals(dimMemberSign)
                    || "bcm_accountmembertree".equals(dimMemberSign)
                    || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                super.treeOnClick(tree);
                getView().setVisible(true, "flexpanelap7");
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap2", "splitcontainerap3");
                if(isCM()) {
                    getView().setVisible(false, "flexpanelap3");
                }
            } else if (isCM() && "bcm_entitymembertree".equals(dimMemberSign)) {
                buildCslTree();
                getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
            } else if (isRPT() && "bcm_entitymembertree".equals(dimMemberSign)) {
                super.treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");
                SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            } else {
                super.treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");
                SplitContainer container = (SplitContainer) getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Toggling includesubordinates reloads the list, which switches the filter between the
        // focused node's whole subtree and its direct children.
        if ("includesubordinates".equals(propertyName)) {
            TreeView tree = (TreeView) this.getView().getControl(TREELEFT);
            nodeClick(tree);
        }
    }

    /**
     * 左树的初始化
     */
    public void initLeftTree() {
        // Loads the non-leaf members of the cached dimension in this model, plus the three fixed
        // members ICOEntity, ICEntity and ICNone even when they are leaves, sorted by level and
        // dseq. If the builder returns no root, the existing tree is left as it is.
        QFBuilder qfBuilder = new QFBuilder();
        // 模型过滤
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qfBuilder.add(new QFilter("dimension", "=", dimId));
        qfBuilder.add(new QFilter("isleaf", "=", "0").or(
                new QFilter("number", "in", new String[]{"ICOEntity", "ICEntity", "ICNone"})));
        // 仅查询树所需字段
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree",
                "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode<Object> root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            // Old nodes are cleared before the rebuild so the tree does not show duplicates.
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);
            // Every node is expanded. If the root has no children, the method returns without
            // setting a focus or reloading the list.
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            if (root.getChildren() == null) {
                return;
            }
            String focusNodeId = getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
            // A cached focus id is kept only while that node can still be found in the rebuilt
            // tree, searched to depth 999. Otherwise the focus falls back to the root id, which is
            // also written to the cache so getFilters uses it.
            if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
                focusNodeId = root.getId();
                getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
            }
            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
            tree.focusNode(node);
            treeRefresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a "delete_close" confirmation answered Yes while the intercompany member form is
        // active deletes intercompany members here. Every other callback goes to the parent class.
        if("delete_close".equals(closedCallBackEvent.getActionId())
                && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())
                && "bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))){
            deleteICMember();
        }else{
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    /**
     * 删除内部公司成员
     */
    private void deleteICMember() {
        // Deletes the selected list rows. If any of them is a preset member (issysmember 1), the
        // whole delete stops before anything is changed.
        BillList billList = (BillList) getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> ids = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        // Groups each deleted member's number and aggoprt under its parent number, the shape
        // batchDropAggFactor expects.
        Multimap<String,Pair<String,Integer>> multiMap = ArrayListMultimap.create();
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        String modelNum = model.getString("number");
        for (ListSelectedRow row : selectedRows) {
            ids.add((long) row.getPrimaryKeyValue());
        }
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,issysmember,isleaf,longnumber,number,member.id,parent.number,aggoprt",
                filter.toArray());
        Set<String> strIds = new HashSet<>(doc.size());
        for (DynamicObject object : doc) {
            if (object.getInt("issysmember") == 1) {
                getView().showErrorNotification(ResManager.loadKDString("不可删除预置成员。", "ICEntityDisplayList_6", "fi-bcm-formplugin"));
                return;
            }
            strIds.add(object.getString("id"));
            numbers.add(object.getString("number"));
            multiMap.put(object.getString("parent.number"), Pair.onePair(object.getString("number"),object.getInt("aggoprt")));
        }
        String dimId = getPageCache().get(dimensionCacheKey);
        // The delete log, both entity deletes (intercompany member rows first, then tree rows,
        // both using the same id filter), the cache sync and the OLAP drops all run in one
        // transaction. Any Throwable marks it for rollback and is rethrown as a KDBizException
        // that carries its message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveDimMemberHelper.saveDeleteLog("bcm_icmembertree",strIds,getUserId());
                DeleteServiceHelper.delete("bcm_intercompanymember", filter.toArray());
                DeleteServiceHelper.delete("bcm_icmembertree", filter.toArray());
                if(SyncCacheUtil.isBroadcastCache("bcm_icmembertree")){
                    SyncCacheUtil.saveMemberCache(model.getLong("id"), LongUtil.toLong(dimId), ids);
                }
                //同步删除Olap中的成员
                OlapServiceHelper.batchDropAggFactor(modelNum,DimTypesEnum.INTERCOMPANY.getNumber(),multiMap);
                OlapServiceHelper.batchDropDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), numbers);
                billList.clearSelection();
            } catch (Throwable ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        // Storage type sync, the success tip and the list reload happen only after the transaction
        // block ends without an exception.
        ShareNodeStructSyncHelper.syncICNodeStorageType(getModelId(), LongUtil.toLong(dimId));
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ICEntityDisplayList_7", "fi-bcm-formplugin"));
        treeRefresh();
    }

    private QFilter getFilters() {
        // Always limits rows to the current model and the cached dimension, and filters by node
        // only when a focus id is cached.
        String focusNodeId = getPageCache().get(LEFT_TREE_FOCUS_NODE_ID);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        qFilter.and(new QFilter("dimension", "=", dimId));
        // 左树未选中节点时不按节点过滤
        if (StringUtils.isNotEmpty(focusNodeId)) {
            long id = LongUtil.toLong(focusNodeId);
            Object includeAll = getModel().getProperty("includesubordinates");
            // If the form has no includesubordinates property, subordinates are included.
            boolean includeSubordinates = includeAll == null ? true
                    : (boolean) getModel().getValue("includesubordinates");
            QFilter focusFilter = new QFilter("model", "=", getModelId());
            focusFilter.and(new QFilter("id", "=", id));
            DynamicObject focusNode = QueryServiceHelper.queryOne("bcm_icmembertree",
                    "longnumber,number", focusFilter.toArray());
            // Subtree mode matches the focus node itself by number and its descendants by long
            // number prefix; for a focus long number "ICEntity", this matches "ICEntity!X" and
            // "ICEntity!X!Y". When subordinates are excluded, or the focus node cannot be found,
            // only direct children of the focus id are listed.
            if (includeSubordinates && focusNode != null) {
                qFilter.and(new QFilter("longnumber", "like", focusNode.getString("longnumber") + '!' + "%")
                        .or(new QFilter("number", "=", focusNode.getString("number"))));
            } else {
                // 不包含下级
                qFilter.and(new QFilter("parent.id", "=", id));
            }

        }
        return qFilter;
    }

    private void nodeClick(TreeView tree) {
        // The cached focus id changes only when the tree has a focused node. The list is reloaded
        // either way, using whatever focus id is cached.
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            getPageCache().put(LEFT_TREE_FOCUS_NODE_ID, focusNodeId);
        }
        treeRefresh();
    }

    private void treeRefresh() {
        // Clears the selection, then applies a newly built node filter and the level/dseq order
        // before reloading. Tree clicks, tree rebuilds, moves and deletes all go through this
        // method.
        BillList billList = (BillList) getControl(BILLLISTAP);
        QFilter qFilter = getFilters();
        billList.setClearSelection(true);
        billList.getFilterParameter().setFilter(qFilter);
        billList.setOrderBy("level,dseq");
        billList.refresh();
    }

}
