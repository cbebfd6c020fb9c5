/*
 * Runs a list page whose left side is a catalog tree: it builds the tree, tracks the focused node,
 * and lets toolbar buttons add, edit, delete and reorder catalog nodes, or cycle-table nodes when
 * the cached "currentview" is "cycletableview". The page cache is the shared state. FOCUS_NODE_ID
 * and PARENT hold the focused node and its parent, HEADNODEID marks the root, and TREELIST is a
 * JSON list of node maps read back to find descendants and names. Deletes ask for confirmation and
 * finish in confirmCallBack. Modal add or edit forms report saved ids back through closedCallBack,
 * which rebuilds the tree and restores focus. Subclasses change the entities and behaviour through
 * the protected getters and the empty hooks.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class AbstractTemplateTreePlugin extends AbstractBaseListPlugin {

    /**
     * Key of the tree view control, and also the field on the template entity that links a
     * template to its catalog.
     */
    public static final String TEMPLATECATALOG = "templatecatalog";
    protected final static String MODEL = "model";
    private final static String NAME = "name";
    private final static String NUMBER = "number";
    /**
     * Cache key for the focused node id as a string; every button in click acts on this value, and
     * initTree uses it to restore focus after a rebuild.
     */
    protected final static String FOCUS_NODE_ID = TemplateConstant.FOCUSNODEID;
    protected final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Localized word appended to each delete log line by writeDelLog.
     */
    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "AbstractTemplateTreePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "AbstractTemplateTreePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    /**
     * Operation name for delete logs when the list form is bcm_invelimlist or bcm_templatelist.
     */
    private String getOperationDeleteTemplate() {
        return ResManager.loadKDString("删除模板分类", "AbstractTemplateTreePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    /**
     * Operation name for delete logs when the list form is bcm_anaysishelper_list.
     */
    private String getOperationDeleteAnalysisHelper() {
        return ResManager.loadKDString("删除助手方案分类", "AbstractTemplateTreePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built once the page's new data exists; refrushTree clears old nodes first,
        // so this can run again without adding a second root.
        super.afterCreateNewData(e);
        refrushTree();
    }

    @Override
    public void initialize() {
        super.initialize();
        addListeners();
    }

    @Override
    public String getModelSign() {
        return "modelbd";
    }

    /**
     * The switch in click handles btn_addnew, btn_delete, btn_modify, btn_up and btn_down; the
     * other keys registered here match no case in that switch.
     */
    protected void addListeners() {
        this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down", "baritemup", "baritemdown", "btn_reset");
        TreeView tview = this.getControl(TEMPLATECATALOG);
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Node and parent ids are cached before the hooks run, so refrushBillList and
                // treeNodeClick1 can read the new focus from the page cache.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                getPageCache().put(TemplateConstant.PARENT, evt.getParentNodeId().toString());
                refrushBillList();
                treeNodeClick1(LongUtil.toLong(evt.getNodeId().toString()));
            }
        });
    }

    /**
     * Empty hook called after each node click with the clicked node id as a Long.
     */
    protected void treeNodeClick1(Long nodeId) {
    }

    /**
     * Empty hook called after node clicks, deletes and closed edit forms, so that a subclass can
     * reload the bill list for the new focus.
     */
    protected void refrushBillList() {
    }

    /**
     * Catalog-type filter passed to the old tree builder in initTree.
     */
    protected QFilter getCatalogtypeQFilter() {
        return TemplateCatalogTypeEnum.getTemplateCalcog();
    }

    /**
     * Returns null in this class, and nothing in this class calls it.
     */
    protected QFilter getTemplateIdsQFilter(QFilter qFilter){
     return null;
    }

    /**
     * Columns passed to the old tree builder when it reads catalog rows.
     */
    protected String getSelectFields() {
        return "id,name,number,parent,catalogtype";
    }

    /**
     * 使用 交叉授权策略 树机制
     */
    protected boolean isUsePermissionCross() {
        return false;
    }

    /**
     * Builds the root by one of three routes: the permission-cross builder when
     * isUsePermissionCross is true, the adjust-catalog builder when the entry entity is
     * bcm_rptadjust, or the old builder fed with the catalog entity, fields and type filter.
     */
    protected void initTree() {
        TreeNode templatecatalog = new TreeNode();

        // The focus id is read before the builder runs, because the builder receives the same page
        // cache.
        String nodeid = getPageCache().get(FOCUS_NODE_ID);
        if(isUsePermissionCross()){
            TemplatePermCrossUtil.buildTemplateTree(getPageCache(), getModelId(), templatecatalog,null);
        }else{
            if("bcm_rptadjust".equals(getEntryEntity())){
                TemplatePermCrossUtil.buildAdjustCalogTree(getPageCache(), getModelId(), templatecatalog);
            }else{
                TemplatePermCrossUtil.buildOldTemplateTree(getPageCache(), getModelId(), templatecatalog, this.getClass().getName(),
                        getTemplateCataLogEntryEntity(), getSelectFields(), getCatalogtypeQFilter(), Collections.emptyMap());
            }
        }
        templatecatalog.setText(getRootName());
        // When the builder leaves the root without an id, nothing is added and the tree stays
        // empty.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }
        // When no focus was cached before the build, a value the cache holds after it is used
        // instead.
        if (StringUtils.isEmpty(nodeid)) {
            nodeid = getPageCache().get(FOCUS_NODE_ID);
        }

        TreeView tree = this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        TreeNode focusNode = findFocusNodeById(nodeid, templatecatalog);
        // If the cached focus no longer exists in the tree, for example after it was deleted,
        // focus falls back to the root. The cache is reset to the root id only when some id was
        // cached. With nothing cached, FOCUS_NODE_ID stays empty, so click shows the select-a-node
        // tip until a node is clicked.
        if (focusNode == null) {
            focusNode = templatecatalog;
            if (StringUtils.isNotEmpty(nodeid)) {
                getPageCache().put(FOCUS_NODE_ID, focusNode.getId());
            }
            getPageCache().put(TemplateConstant.PARENT, focusNode.getParentid());
        } else {
            getPageCache().put(FOCUS_NODE_ID, focusNode.getId());
        }
        tree.focusNode(focusNode);
    }

    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0",
                FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Depth-first, pre-order search that returns the first node whose id equals the given id; it
     * returns null for an empty id or a null tree.
     */
    private TreeNode findFocusNodeById(String id, TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        } else {
            if (id.equals(tree.getId())) {
                return tree;
            } else {
                if (tree.getChildren() != null) {
                    for (TreeNode child : tree.getChildren()) {
                        TreeNode foundNode = findFocusNodeById(id, child);
                        if (foundNode != null) {
                            return foundNode;
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Walks the flat TREELIST maps and recursively collects every descendant of nodeid into
     * allnodelist, depth first, without adding nodeid itself. Example: entries A(parent 0),
     * B(parent A), C(parent B), D(parent 0) with nodeid A give [B, C].
     */
    protected List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get(TemplateConstant.PARENTID).equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The validator check runs before anything else, so a failed check stops every button
        // here.
        if (!validator()) {
            return;
        }
        // Buttons act on the cached focus id; the up and down buttons then move the tree's last
        // selected node instead.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        if (StringUtil.isEmptyString(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中模板分类树节点后再操作。", "AbstractTemplateTreePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        Control c = (Control) evt.getSource();
        // Lower-casing with a fixed English locale keeps key matching independent of the server's
        // default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {// 转化该名字 小写
            case "btn_addnew":
                // In the cycle-table view, adding opens the cycle-table form instead of the
                // catalog form.
                if("cycletableview".equals(getPageCache().get("currentview"))){
                    newCycleTable(nodeId,true);
                    return;
                }
                newTemplateCatalog(nodeId, true);
                break;
            case "btn_delete":
                // The root node, whose id is cached under HEADNODEID, can never be deleted.
                if (nodeId.equals(getPageCache().get(TemplateConstant.HEADNODEID))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                if("bcm_rptadjust".equals(getEntryEntity())){
                    // For adjust catalogs, the focused node and all its descendants are checked
                    // against five entities in order, limited to this model. The first entity that
                    // references any of them through adjustcatalog.id shows its tip and stops the
                    // delete.
                    List<String> ids = queryAllChildNodeList(nodeId, (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class), new ArrayList<>(16));
                    ids.add(nodeId);
                    if(QueryServiceHelper.exists("bcm_checktmpl", new QFilter[]{new QFilter(MODEL, "=",
                            getModelId()), new QFilter("adjustcatalog.id", "in", LongUtil.toLongList(ids))})){
                        this.getView().showTipNotification(ResManager.loadKDString("所选分类或其下级分类已被对账模板引用，无法删除。",
                                "AbstractTemplateTreePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                    if (QueryServiceHelper.exists("bcm_adjsetting", new QFilter[]{new QFilter(MODEL, "=",
                            getModelId()), new QFilter("adjustcatalog.id", "in", LongUtil.toLongList(ids))})) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选分类或其下级分类已被内部交易分录设置引用，无法删除。",
                                "AbstractTemplateTreePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                    if (QueryServiceHelper.exists("bcm_papertemplate", new QFilter[]{new QFilter(MODEL, "=", getModelId()), new QFilter("adjustcatalog.id", "in", LongUtil.toLongList(ids))})) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选分类或其下级分类已被通用分录模板引用，无法删除。",
                                "AbstractTemplateTreePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                    if (QueryServiceHelper.exists("bcm_invelimtemplate", new QFilter[]{new QFilter(MODEL, "=", getModelId()), new QFilter("adjustcatalog.id", "in", LongUtil.toLongList(ids))})) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选分类或其下级分类已被通用分录模板引用，无法删除。",
                                "AbstractTemplateTreePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                    if(QueryServiceHelper.exists("bcm_invsheetttplentrys", new QFilter[]{new QFilter(MODEL, "=", getModelId()),
                                                             new QFilter("adjustcatalog.id", "in", LongUtil.toLongList(ids))})) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选分类或其下级分类已被通用分录模板引用，无法删除。",
                                "AbstractTemplateTreePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                }
                // A cycle table with compiled or reported records cannot be deleted. Otherwise the
                // confirmation's callback id deletecycletable_comfirm sends the real delete to
                // confirmCallBack.
                if("cycletableview".equals(getPageCache().get("currentview"))){
                    if (CycleTablesServiceHelper.isExitCycleTableRecord(getModelId(), LongUtil.toLong(nodeId))) {
                        this.getView().showTipNotification(ResManager.loadKDString("套表存在编制完成或已上报的套表编制记录，无法删除。",
                                "AbstractTemplateTreePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                    this.getView().showConfirm(ResManager.loadKDString("删除套表将会删除该套表的模板分配记录及该套表分配组织的记录，是否继续删除？",
                            "AbstractTemplateTreePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecycletable_comfirm", this));
                    return;
                }
                // Only the prompt text is chosen here; moving the templates and deleting the
                // catalog happen in confirmCallBack under the deletecatalog_comfirm id.
                String msg = ResManager.loadKDString("被删模板分类下的模板将会被移动到其直接上级模板分类上，是否继续删除？",
                        "AbstractTemplateTreePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
                if ("bcm_rptadjust".equals(getEntryEntity())) {
                    msg = ResManager.loadKDString("被删分录分类及其下级的分录将被移动到根节点，是否继续删除？",
                            "AbstractTemplateTreePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_comfirm", this));
                break;
            case "btn_modify":
                // Outside the cycle-table view, modify edits the focused catalog. In that view,
                // the root is ignored without a message.
                if(!"cycletableview".equals(getPageCache().get("currentview"))){
                    newTemplateCatalog(nodeId, false);
                    break;
                }
                if (nodeId.equals(getPageCache().get(TemplateConstant.HEADNODEID))) {
                    return;
                }
                newCycleTable(nodeId, false);
                break;
            case "btn_up":
                if("cycletableview".equals(getPageCache().get("currentview"))){
                    // The lower-cased key equals the case label, which is what downAndUpCycleTable
                    // and downAndUpMember compare against.
                    downAndUpCycleTable(c.getKey().toLowerCase(Locale.ENGLISH));
                    break;
                }
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
            case "btn_down":
                if("cycletableview".equals(getPageCache().get("currentview"))){
                    downAndUpCycleTable(c.getKey().toLowerCase(Locale.ENGLISH));
                    break;
                }
                downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
                break;
        }
    }

    /**
     * Moves the last selected cycle-table node within bcm_cycletable; unlike downAndUpMember, it
     * does not renumber sequences first.
     */
    private void downAndUpCycleTable(String key) {
        TreeView treeView = (TreeView) getView().getControl(TEMPLATECATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        // An empty selection leaves nothing to move.
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            return;
        }
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        if ("btn_up".equals(key)) {
            moveCatelogUp(selectedNodeId, "bcm_cycletable");
        } else if ("btn_down".equals(key)) {
            moveCatalogDown(selectedNodeId, "bcm_cycletable");
        }
    }

    /**
     * Siblings are renumbered by checkCatalogSeq before each move, because the move methods do
     * nothing for a node whose sequence is 0.
     */
    protected void downAndUpMember(String key) {
        TreeView treeView = (TreeView) getView().getControl(TEMPLATECATALOG);
        TreeView.TreeState treeState = treeView.getTreeState();
        List<String> selectNodeIds = treeState.getSelectedNodeId();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "AbstractTemplateTreePlugin_3",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        // With several nodes selected, only the last selected id is moved.
        String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
        if ("btn_up".equals(key)) {
            checkCatalogSeq(selectedNodeId);
            moveCatelogUp(selectedNodeId, getTemplateCataLogEntryEntity());
        } else if ("btn_down".equals(key)) {
            checkCatalogSeq(selectedNodeId);
            moveCatalogDown(selectedNodeId, getTemplateCataLogEntryEntity());
        }
    }

    protected void checkCatalogSeq(String selectNodeId) {
        // Renumbering is scoped to the selected node's parent, so only its siblings change.
        String parentId = queryParentId(selectNodeId, getTemplateCataLogEntryEntity());
        dealChildSeq(parentId);// 如果sequence是0 重新排下序
    }


    /**
     * Moves a node up by swapping its sequence with the sibling that has the nearest smaller
     * sequence under the same parent. Example: sequences 1, 2, 3 with the node at 3; the query
     * sorted by sequence desc with limit 1 picks the 2, which becomes 3 while the node becomes 2.
     */
    protected void moveCatelogUp(String id, String formId) {
        // The new empty objects only supply the entity type name for loadSingle, which replaces
        // them.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

        // getDSeq returns 1 when the row is not found exactly once, so a missing row is treated as
        // already at the top.
        int seq = getDSeq(Long.parseLong(id), formId); //获得节点seq
        if (seq == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。",
                    "AbstractTemplateTreePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            writeOperationLog(OpItemEnum.UP.getName(), dyTree.getString(NUMBER), dyTree.getString(NAME), ResultStatusEnum.FAIL.getName());
            return;
        }
        QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter(TemplateConstant.PARENT, "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence", filters, "sequence desc", 1);
        // A sequence of 0 falls through silently: no swap, no tip and no log.
        if (seq != 0) {
            if (!CollectionUtils.isNotEmpty(dcs)) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最顶层，不能上移。",
                        "AbstractTemplateTreePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                writeOperationLog(OpItemEnum.UP.getName(), dyTree.getString(NUMBER), dyTree.getString(NAME), ResultStatusEnum.FAIL.getName());
                return;
            }
            dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);
            // Both rows are saved in one call so the swap is stored together. The tree is then
            // rebuilt and refocused on the moved node, built from its parent, id and name.
            SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
            (this.<TreeView>getControl(TEMPLATECATALOG)).deleteAllNodes();
            initTree();
            TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));// 设置选中
            (this.<TreeView>getControl(TEMPLATECATALOG)).focusNode(node);
            writeOperationLog(OpItemEnum.UP.getName(), dyTree.getString(NUMBER), dyTree.getString(NAME), ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Returns the parent id as a string, or an empty string when the id does not match exactly one
     * row.
     */
    protected String queryParentId(String id, String entityId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId,
                "parent", filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getString("parent");
        } else {
            return "";
        }
    }

    /**
     * Renumbers all children of the parent as 1..n, by position in the loaded array, but only when
     * at least one child has sequence 0. Example: sequences 0, 0, 2 become 1, 2, 3; sequences 1,
     * 2, 4 are left unchanged.
     */
    protected void dealChildSeq(String parentId) {
        QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{parent};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTemplateCataLogEntryEntity(), "id,sequence", filters, "longnumber");
        if (CollectionUtils.isNotEmpty(dcs)) {
            Map<Long, Integer> map = new HashMap<>(16);
            List<Long> arrayList = new ArrayList<>(16);
            for (DynamicObject dy : dcs) {
                Long id = dy.getLong("id");
                arrayList.add(id);
                map.put(id, dy.getInt("sequence"));
            }
            // Without a zero, gaps in the numbering are kept, since the moves only swap existing
            // values.
            if (map.values().contains(0)) {
                DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getTemplateCataLogEntryEntity());
                DynamicObject[] dyDealSeq = BusinessDataReader.load(arrayList.toArray(),
                                        EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
                for (int i = 0; i < dyDealSeq.length; i++) {
                    dyDealSeq[i].set("sequence", i + 1);
                }
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()), dyDealSeq);
            }
        }
    }

    /**
     * Reads the stored sequence of one row in the given entity; it returns 1 when the row is
     * absent or duplicated.
     */
    protected int getDSeq(long id, String formId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "sequence", filters, "sequence");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("sequence");
        } else {
            return 1;
        }
    }

    /**
     * Mirror of moveCatelogUp: the node swaps with the sibling that has the nearest larger
     * sequence, found with an ascending sort and limit 1. Example: node 2 with siblings 3 and 5
     * swaps with 3. The bottom case is only detected when no such sibling exists.
     */
    protected void moveCatalogDown(String id, String formId) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));

        int seq = getDSeq(Long.parseLong(id), formId); //获得节点seq
        QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
        String parentId = queryParentId(id, formId);
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence",
                new QFilter[]{qf1, filter}, "sequence asc", 1);
        // As in moving up, a sequence of 0 skips the move with no tip or log.
        if (seq != 0) {
            if (!CollectionUtils.isNotEmpty(dcs)) {
                this.getView().showTipNotification(ResManager.loadKDString("该模板目录已是当前父节点的最底层，不能下移。",
                        "AbstractTemplateTreePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                writeOperationLog(OpItemEnum.DOWN.getName(), dyTree.getString(NUMBER), dyTree.getString(NAME),
                        ResultStatusEnum.FAIL.getName());
                return;
            }
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int seq2 = dyTree2.getInt("sequence");
            dyTree2.set("sequence", seq);
            dyTree.set("sequence", seq2);

            SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[]{dyTree, dyTree2});
            (this.<TreeView>getControl(TEMPLATECATALOG)).deleteAllNodes();
            initTree();
            TreeNode node = new TreeNode(parentId, id, dyTree.getString(NAME));// 设置选中
            (this.<TreeView>getControl(TEMPLATECATALOG)).focusNode(node);
            writeOperationLog(OpItemEnum.DOWN.getName(), dyTree.getString(NUMBER), dyTree.getString(NAME),
                    ResultStatusEnum.SUCCESS.getName());
        }
    }

    protected void newCycleTable(String nodeId, boolean isAddNew) {
        // Opens the cycle-table form modally. Its close callback id bcm_cycletable is handled in
        // closedCallBack.
        BaseShowParameter param = new BaseShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_cycletable");
        // The id is parsed before the add or edit branch, so a non-numeric node id throws even
        // when adding.
        long id = Long.parseLong(nodeId);
        // The parent passed to the form is always the root id, not the focused node.
        params.put(TemplateConstant.PARENT,getPageCache().get(TemplateConstant.HEADNODEID));
        if (isAddNew) {
            params.put("type", "add");
            param.setStatus(OperationStatus.ADDNEW);
        } else {
            if (nodeId.equals(getPageCache().get(TemplateConstant.HEADNODEID))){
            }
            params.put("type", "edit");
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(getCycleTableEntity());
        params.put("entity", getCycleTableEntity());
        param.setCustomParams(params);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Adding passes the focused node as the parent and id 0, so showForm leaves the form in its
     * default add state. Editing passes the cached parent and the node id as the primary key.
     */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {

        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get("KEY_MODEL_ID"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatecatalog");

        if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put(TemplateConstant.PARENT, id);
            params.put("catcalogType", getCatalogType());
            params.put("type", "add");
            showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, 0);
        } else {
            long id = Long.parseLong(nodeId);
            params.put("catcalogType", getCatalogType());
            params.put(TemplateConstant.PARENT, getCatalogTreeParentId());
            params.put("type", "edit");
            showForm(getTemplateCataLogEntryEntity(), params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * Builds and shows a form whose caption depends on catalogType: type "3" gets the
     * entry-catalog caption, and the change-case type gets that type's name. A non-zero id opens
     * the record in edit status.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
                            long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // Writes the catalog entity into the caller's map, so params is never empty when the
        // custom-params check below runs.
        params.put("entity", getTemplateCataLogEntryEntity());
        if ("3".equals(params.get("catcalogType"))) {
            param.setCaption(ResManager.loadKDString("分录分类", "AbstractTemplateTreePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (String.valueOf(TemplateCatalogTypeEnum.CHANGECASELOG.getType()).equals(params.get("catcalogType"))) {
            param.setCaption(TemplateCatalogTypeEnum.CHANGECASELOG.getName());
        }
        if (id!=0){
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if(params.size()>0){
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * Loads the rows selected in the billlistap list as full objects. It returns null, not an
     * empty array, when nothing is selected, and shows a tip only when a message is given.
     */
    protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {

        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (CollectionUtils.isEmpty(billList.getSelectedRows())) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                this.getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    protected DynamicObject[] getSelectedTempDynaObjs() {
        return getSelectedTempDynaObjs(null);
    }

    /**
     * Nodes are cleared before initTree adds the root again; without this, every refresh would
     * stack another root.
     */
    public void refrushTree() {
        TreeView treeView = this.getControl(TEMPLATECATALOG);
        treeView.deleteAllNodes();
        initTree();
    }

    private String getCatalogTreeParentId() {

        // Falls back to "0" when no parent is cached, for example before any node click.
        return StringUtils.isNotEmpty(getPageCache().get(TemplateConstant.PARENT)) ? getPageCache().get(TemplateConstant.PARENT) : "0";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        String callBackId = mbce.getCallBackId();
        // The catalog delete reads the focus from the tree state, not from the cached
        // FOCUS_NODE_ID, and runs inside a new transaction.
        if (callBackId.equals("deletecatalog_comfirm")) {
            if (MessageBoxResult.Yes == mbce.getResult()) {
                PlatUtil.executeWithTXNew(tx -> {
                    TreeView tree = this.getControl(TEMPLATECATALOG);
                    Map<String, Object> map = tree.getTreeState().getFocusNode();
                    String nodeId = (String) map.get("id");
                    String parentId = (String) map.get(TemplateConstant.PARENTID);
                    // Descendants come from the cached TREELIST, so the delete covers the focused
                    // node and every catalog below it.
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
                    List<String> list = new ArrayList<>(16);
                    queryAllChildNodeList(nodeId, treeList, list);
                    list.add(nodeId);
                    DynamicObject[] templates = (DynamicObject[]) queryTemplateByCatalogIds(LongUtil.toLongList(list));

                    // Every template under the deleted catalogs is moved to the focused node's
                    // parent, then its model cache entry is cleared by id.
                    List<Long> idList = new ArrayList<>(templates.length);
                    for (DynamicObject template : templates) {
                        template.set("templatecatalog", parentId);
                        idList.add(template.getLong("id"));
                    }
                    SaveServiceHelper.save(templates);
                    TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, idList.toArray());
                    List<Long> ids = list.stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
                    QFilter qfilter = new QFilter("id", "in", ids);
                    // The catalog rows are loaded before they are deleted so that the log lines
                    // can still show number and name.
                    DynamicObject[] delTemplates = BusinessDataServiceHelper.load(getTemplateCataLogEntryEntity(), "id,number,name", new QFilter[]{qfilter});

                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()), list.toArray());
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));

                    // The operation name in the log depends on which list form hosts the plugin.
                    String formId = getView().getFormShowParameter().getFormId();
                    if ("bcm_invelimlist".equals(formId) || "bcm_templatelist".equals(formId)) {
                        writeDelLog(delTemplates,getOperationDeleteTemplate());
                    }else if("bcm_anaysishelper_list".equals(formId)){
                        writeDelLog(delTemplates,getOperationDeleteAnalysisHelper());
                    }else{
                        writeDelLog(delTemplates,getOperationDelete());
                    }
                });
                // The tree and list refresh only after the transaction block has returned.
                refrushTree();
                refrushBillList();
            }
        }else if (callBackId.equals("deletecycletable_comfirm")){
            if (MessageBoxResult.Yes == mbce.getResult()) {
                // Deletion comes first, then the rebuild; initTree then finds the old focus gone
                // and falls back to the root.
                deleteCycleTable();
                refrushTree();
                refrushBillList();
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "AbstractTemplateTreePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * Clears the cycle table link on templates (sets it to 0) before deleting the table and its
     * distribution rows. Exceptions from the three deletes are passed on to the caller.
     */
    private void deleteCycleTable() {
        TreeView tree = this.getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String nodeId = (String) map.get("id");
        // qFilter matches the cycle-table row itself; ctQF matches template, distribution and org
        // rows that point to it.
        QFilter qFilter = new QFilter("id","=", LongUtil.toLong(nodeId));
        QFilter ctQF = new QFilter("cycletable","=", LongUtil.toLong(nodeId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_templateentity", "id,cycletable", ctQF.toArray());
        if(!dynamicObjectCollection.isEmpty()) {
            List<DynamicObject> dyos = new ArrayList<>(16);
            dynamicObjectCollection.forEach(dyo -> {
                dyo.set("cycletable", 0);
                dyos.add(dyo);
            });
            SaveServiceHelper.update(dyos.toArray(new DynamicObject[0]));
        }
        DeleteServiceHelper.delete("bcm_cycletable", new QFilter[]{qFilter});
        DeleteServiceHelper.delete("bcm_tempdiscycletable", new QFilter[]{ctQF});
        DeleteServiceHelper.delete("bcm_cycletabledisentity", new QFilter[]{ctQF});
    }

    /**
     * Writes one log entry per deleted row, formatted as "number name," followed by the localized
     * delete and success words, under the given operation name.
     */
    public void writeDelLog(DynamicObject[] delTemplates,String opName) {
        for (DynamicObject dy : delTemplates) {
            String number = dy.getString(NUMBER);
            String name = dy.getString(NAME);
            String log = String.format("%s %s,%s%s", number, name, getOperationDelete(), getOperationStatusSuccess());
            ILogService logService = ServiceFactory.getService(ILogService.class);
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, log, Long.valueOf(getModelId()), getTemplateCataLogEntryEntity());
            logService.addLog(logInfo);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the one given to the CloseCallBack when the form was opened.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "bcm_templatecatalog":
                // The form is expected to return an ArrayList<Long> of saved ids; the first one
                // becomes the new focus.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids != null && !ids.isEmpty()) {
                    String nodeid = ids.get(0).toString();
                    // This must run before refrushTree: an id already in the old TREELIST means an
                    // edit, while after the refresh a new node would also be listed.
                    boolean isUpdate = isUpdate(nodeid);
                    refrushTree();
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
                    // The refreshed TREELIST supplies the parent and name needed to focus the
                    // saved node and re-cache its ids.
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get(TemplateConstant.PARENTID), m.get("id"), m.get(NAME));// 设置选中
                            this.<TreeView>getControl(TEMPLATECATALOG).focusNode(node);
                            getPageCache().put(FOCUS_NODE_ID, nodeid);
                            getPageCache().put(TemplateConstant.PARENT, m.get(TemplateConstant.PARENTID));
                        }
                    }

                    refrushBillList();
                    // Ids of templates under the saved catalogs are appended to the same list, so
                    // catalog and template cache entries are cleared in one call; this also
                    // changes the returned list.
                    QFilter filter1 = new QFilter("templatecatalog", "in", ids);
                    DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id",
                            new QFilter[]{filter1});
                    if (dcs != null && !dcs.isEmpty()) {
                        for (DynamicObject dd : dcs) {
                            ids.add(dd.getLong("id"));
                        }
                        TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), ids.toArray());
                    }
                    if(isUpdate){
                        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。",
                                "AbstractTemplateTreePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
                    }else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。",
                                "AbstractTemplateTreePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                }
                break;
            case "bcm_cycletable":
                // Same refocus flow as for catalogs, but with no cache clearing and no success
                // tip.
                List<Long> ids1 = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids1 != null && !ids1.isEmpty()) {
                    refrushTree();
                    String nodeid = ids1.get(0).toString();
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get(TemplateConstant.PARENTID), m.get("id"), m.get(NAME));// 设置选中
                            this.<TreeView>getControl(TEMPLATECATALOG).focusNode(node);
                            getPageCache().put(FOCUS_NODE_ID, nodeid);
                            getPageCache().put(TemplateConstant.PARENT, m.get(TemplateConstant.PARENTID));
                        }
                    }
                    refrushBillList();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Treats a node id as existing when it appears in the cached TREELIST at the time of the call.
     */
    private boolean isUpdate(String nodeid) {
        List<Map<String, String>> treeList1 = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(TemplateConstant.TREELIST), List.class);
        for(Map<String, String> stringStringMap:treeList1){
            if(stringStringMap.get("id").equals(nodeid)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Finds template ids by catalog with a light query, then loads the full objects so
     * confirmCallBack can change and save them. Elements are DynamicObject, although the return
     * type is Object[].
     */
    protected Object[] queryTemplateByCatalogIds(List<Long> pks) {

        QFilter filter1 = new QFilter("templatecatalog", "in", pks);
        DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id",
                new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>(dcs.size());
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }

    /**
     * Entity listed under the catalogs. When it is bcm_rptadjust, initTree, the delete checks and
     * the delete prompt switch to adjust-catalog handling.
     */
    protected String getEntryEntity() {
        return "bcm_templateentity";
    }

    protected String getCatalogType() {
        // Catalog type passed to the catalog form, where showForm uses it to pick the caption.
        return TemplateCatalogTypeEnum.TEMPLATECATALOG.getType() + "";
    }

    protected String getTemplateCataLogEntryEntity() {
        return "bcm_templatecatalog";
    }

    protected String getCycleTableEntity() {
        return "bcm_cycletable";
    }
}
