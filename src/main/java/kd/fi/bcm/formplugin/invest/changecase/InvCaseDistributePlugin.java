/*
 * A form that links change-case records (bcm_invchangecaseentity) to nodes of a left tree built
 * from the consolidation schemes of the model passed in as the "model" custom parameter. The link
 * is a distributeentry row whose cslscheme is the node id. Clicking a node sets whether the two
 * buttons are enabled and reloads the grid with the cases linked to that node. The select button
 * opens a modal multi-select list, and on close the newly picked cases get a link row, are saved
 * and are appended to the grid. The delete button removes the node's link rows from the chosen
 * cases, except cases that have a successful run record for organisations under that node. The
 * selected tree node, read from the tree state, is the context for every action.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;

import org.apache.commons.collections4.CollectionUtils;

public class InvCaseDistributePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_SELECTELEMENT = "selectelement";
    private static final String BTN_DELETEELEMENT = "deleteelement";
    private static final String CTL_TEMCATALOGTREE = "temcatalogtree";
    private static final String CTL_DENTITY = "dentity";
    /**
     * Page-cache key under which buildLeftTree stores the serialized root node of the left tree.
     */
    private static final String CACHE_ROOT = "cache_root";
    /**
     * Grid field holding the case reference: it is written with a case id and read back as a
     * DynamicObject whose "id" is taken.
     */
    private static final String NUMBER = "number";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseDistributePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SELECTELEMENT, BTN_DELETEELEMENT);
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                Object nodeId = evt.getNodeId();
                // The node id is turned into text and parsed, so a non-numeric id throws
                // NumberFormatException here.
                Long nodeIdLongValue = Long.valueOf(nodeId + "");
                // A node whose bcm_cslscheme record has nodetype "0" shows a tip and disables both
                // buttons; any other node enables them.
                if (QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("id = ? and nodetype = ?", nodeIdLongValue, "0").toArray())) {
                    getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u9009\u62e9\u7ec4\u7ec7\u89c6\u56fe\u5206\u7c7b\u3002", "InvCaseDistributePlugin_0", "fi-bcm-formplugin", new Object[0]));
                    getView().setEnable(false, BTN_SELECTELEMENT, BTN_DELETEELEMENT);
                } else {
                    getView().setEnable(true, BTN_SELECTELEMENT, BTN_DELETEELEMENT);
                }
                // The grid reloads in both branches, so a node with disabled buttons still shows
                // its linked cases.
                refreshEntry();


            }
        });
    }

    /**
     * 刷新单据体数据
     */
    private void refreshEntry() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        IDataModel model = this.getModel();
        //先清空后加载
        model.deleteEntryData(CTL_DENTITY);
        //当前选中节点
        List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
        // The grid was already cleared, so with no selected node it stays empty.
        if (CollectionUtils.isEmpty(selectedNodeId)) {
            return;
        }
        String nodeId = selectedNodeId.get(0);
        // Ids of cases the permission helper reports for the model are collected so the query
        // below leaves them out.
        List<Long> noPermEntryCase = new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(this.getModelId()))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity")
                .noPermEntryIds();
        //过滤组织视图有这个节点的所有组织变动方案
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invchangecaseentity", "id",
                QFilter.of("distributeentry.cslscheme = ?", LongUtil.toLong(nodeId)).and("id","not in",noPermEntryCase).toArray());
        if (query.isEmpty()) {
            return;
        }
        int size = query.size();
        // Rows are created in one batch and filled by index, so grid row i gets the id of query
        // row i and the grid keeps the query order.
        model.batchCreateNewEntryRow(CTL_DENTITY, query.size());
        for (int i = 0; i < size; i++) {
            model.setValue(NUMBER, query.get(i).getLong("id"), i);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes every click source is a Control; the key decides the action.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SELECTELEMENT.equals(key)) {
            openElimSelectPage();
        } else if (BTN_DELETEELEMENT.equals(key)) {
            removeDistributeNode();
            // The log is written whenever removeDistributeNode returns normally, including its
            // early returns with a tip; it is skipped only when that method throws.
            writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * 移除分配组织视图
     */
    private void removeDistributeNode() {
        IDataModel model = this.getModel();
        DynamicObjectCollection deEntry = model.getDataEntity(true).getDynamicObjectCollection(CTL_DENTITY);
        // An empty grid gives the same error as an empty row selection.
        if (deEntry == null || deEntry.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u79fb\u9664\u7684\u7ec4\u7ec7\u53d8\u52a8\u65b9\u6848\u3002", "InvCaseDistributePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        EntryGrid control = this.getControl(CTL_DENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u79fb\u9664\u7684\u7ec4\u7ec7\u53d8\u52a8\u65b9\u6848\u3002", "InvCaseDistributePlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else { //判断移除的组织变动方案是否有执行记录
            // Selected case ids go into a set, so two rows for the same case count once.
            Set<Long> selectElims = Sets.newHashSetWithExpectedSize(selectRows.length);
            for (int index : selectRows) {
                //获取选中行的组织变动方案
                selectElims.add(deEntry.get(index).getDynamicObject(NUMBER).getLong("id"));
            }
            // Matches bcm_invcasepagedim records of the selected cases whose status equals the
            // SUCCESS index.
            QFilter extisFilter = new QFilter("case","in", selectElims);
            extisFilter.and("status","=",InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
            //当前组织视图下的组织
            DynamicObject[] org = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number", new QFilter[]{
                    new QFilter("model", "=", getModelId()),
                    new QFilter("cslscheme", "=", getTreeNodeSelectedId())
            });
            // Organisation numbers narrow the filter only when the node has member-tree entries
            // for this model; with none, any successful record of a case blocks its removal.
            if (org != null && org.length > 0) {
                Set<String> orgNumber = Arrays.stream(org).map(o -> o.getString("number"))
                        .collect(Collectors.toSet());
                extisFilter.and("org.number","in", orgNumber);
            }
            DynamicObject[] pageDim = BusinessDataServiceHelper.load("bcm_invcasepagedim", "id,case", extisFilter.toArray());
            if (pageDim != null && pageDim.length > 0) {
                Set<Long> removeCase = Arrays.stream(pageDim).map(p -> p.getLong("case.id"))
                        .collect(Collectors.toSet());
                // Cases with a successful record are dropped silently. For example, if three cases
                // are selected and one has such a record, the other two are processed and no
                // message is shown.
                selectElims.removeAll(removeCase);
            }
            // The tip appears only when every selected case was dropped.
            if (selectElims.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("\u5b58\u5728\u6210\u529f\u6267\u884c\u8bb0\u5f55\uff0c\u65e0\u6cd5\u79fb\u9664\u3002", "InvCaseDistributePlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            //查询选中数据
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invchangecaseentity","id, distributeentry.cslscheme",new QFilter("id", "in", selectElims).toArray());
            // If none of the ids load, it returns before saving or refreshing.
            if(load.length<=0) return;
            //删除分录记录
            for (DynamicObject l : load) {
                DynamicObjectCollection distributeentry = l.getDynamicObjectCollection("distributeentry");
                // Keeps every link row of the case whose cslscheme id equals the selected node id,
                // so duplicate links to the node are removed together; rows with a null cslscheme
                // are kept.
                List<DynamicObject> toDelete = distributeentry.stream().filter(p ->
                    (p.get("cslscheme") != null && p.getDynamicObject("cslscheme").getLong("id")== getTreeNodeSelectedId())
                            ).collect(Collectors.toList());
                distributeentry.removeAll(toDelete);
            }
            //保存数据
            SaveServiceHelper.save(load);
            refreshEntry();
            // Rows were rebuilt, so the old row selection is cleared.
            control.clearEntryState();
        }

    }

    /**
     * 打开分配组织视图弹窗
     */
    private void openElimSelectPage() {
        // 未选中组织视图时抛出异常
        getTreeNodeSelectedId();
        // The scenario id, with the model id, limits which cases the list offers.
        long modelId = getModelId();
        long scenarioid = getScenarioId();

        ListShowParameter invLimF7Paramter = new ListShowParameter();
        OpenStyle openStyle = invLimF7Paramter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        invLimF7Paramter.setShowTitle(false);
        invLimF7Paramter.setMultiSelect(true);
        invLimF7Paramter.setLookUp(true);
        invLimF7Paramter.setFormId("bos_listf7");
        invLimF7Paramter.setBillFormId("bcm_invchangecaseentity");
        // 设置过滤条件
        QFilter filter = new QFilter("model", "=", modelId);
        // Only case ids returned by CheckUtil.getApplySceneTmpls for this model and scenario are
        // listed.
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioid, "bcm_invchangecaseentity"));

        List<Long> noPermEntryCase = new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity")
                .noPermEntryIds();
        // The same permission exclusion as refreshEntry, so the list offers no case the grid would
        // hide.
        filter.and("id","not in",noPermEntryCase);

        invLimF7Paramter.getListFilterParameter().setFilter(filter);
        // The action id equals the button key, which closedCallBack matches to handle the returned
        // rows.
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SELECTELEMENT);
        invLimF7Paramter.setCloseCallBack(closeCallBack);
        // The model id is also passed to the list form as a custom parameter.
        invLimF7Paramter.getCustomParams().put("modelId", modelId);
        invLimF7Paramter.setCaption(ResManager.loadKDString("\u7ec4\u7ec7\u53d8\u52a8\u65b9\u6848\u5217\u8868", "InvCaseDistributePlugin_3", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(invLimF7Paramter);
    }


    /**
     * 获取选中节点
     *
     * @return 选中节点的id
     */
    private long getTreeNodeSelectedId() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        List<String> checkedNodeIds = treeView.getTreeState().getSelectedNodeId();
        if (checkedNodeIds != null && !checkedNodeIds.isEmpty()) {
            // Only the first selected node is used; an id that is not numeric makes parseLong
            // throw.
            return Long.parseLong(checkedNodeIds.get(0));
        }
        throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u89c6\u56fe\u3002", "InvCaseDistributePlugin_4", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public long getModelId() {
        // The "model" parameter must be stored as a Long, or the cast fails; a missing value
        // throws a business exception.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5141\u8bb8\u4e3a\u7a7a\u3002", "InvCaseDistributePlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        return modelId;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once, when the form's new data is created.
        buildLeftTree();
    }



    private void buildLeftTree() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        // The root node returned after the tree is filled is serialized into the page cache under
        // CACHE_ROOT.
        TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(this.getModelId(), true, treeView);
        this.getPageCache().put(CACHE_ROOT, ObjectSerialUtil.toByteSerialized(root));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (BTN_SELECTELEMENT.equals(actionId)) {
            // getNeedAddElims has already saved the new links before the node check below, so that
            // check only controls the grid update.
            Set<Long> needAddElims = getNeedAddElims(closedCallBackEvent);
            int size = needAddElims.size();
            TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
            List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(selectedNodeId)) {
                return;
            }
            if (size > 0) {
                IDataModel model = this.getModel();
                int entryRowCount = model.getEntryRowCount(CTL_DENTITY);
                // New rows are appended after the existing ones. For example, with 2 existing rows
                // and 3 new ids, the ids fill rows 2, 3 and 4 in set iteration order.
                model.batchCreateNewEntryRow(CTL_DENTITY, size);
                int index = 0;
                for (Long elimId : needAddElims) {
                    model.setValue(NUMBER, elimId, entryRowCount + index);
                    index++;
                }
            }
        }
    }

    /**
     * 获取需要添加的组织变动方案，并将其分配到当前组织视图
     *
     * @param closedCallBackEvent 　关闭回调事件
     * @return 需要添加的组织变动方案
     */
    private Set<Long> getNeedAddElims(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is null when the list closes without a choice; result then stays empty, but
        // the load, save and log below still run.
        ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        HashSet<Long> result = Sets.newHashSet();
        if (selectRows != null) {
            selectRows.forEach(r -> result.add((Long)r.getPrimaryKeyValue()));
        }
        DynamicObjectCollection dentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(CTL_DENTITY);
        // 去除单据体中已存在的方案
        dentity.forEach(r -> {
            DynamicObject elim = r.getDynamicObject(NUMBER);
            if (elim == null) {
                return;
            }
            result.remove(elim.getLong("id"));
        });

        //增加数据
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invchangecaseentity", "id,number,name,distributeentry.cslscheme", new QFilter("id", "in", result).toArray());
        for (DynamicObject l : load) {

            DynamicObjectCollection distributeentry = l.getDynamicObjectCollection("distributeentry");
            DynamicObject addNew = distributeentry.addNew();
            // The new link row stores the selected node id; with no node selected this throws
            // before anything is saved.
            addNew.set("cslscheme", getTreeNodeSelectedId());

        }
        // All changed cases are saved in one call and the send log is written; the returned ids
        // are the ones closedCallBack adds to the grid.
        SaveServiceHelper.save(load);
        this.writeOperationLog(OpItemEnum.SEND.getName(), ResultStatusEnum.SUCCESS.getName());
        return result;
    }

}
