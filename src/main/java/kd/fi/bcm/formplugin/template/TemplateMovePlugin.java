/*
 * Lets the user pick a target catalog node in a tree and moves the rows selected in the parent
 * list under it. Before binding, the tree is built from show parameters: the model id, the catalog
 * entity, a serialized or JSON-derived filter and an optional root id. Its root is then cached as
 * JSON. The search box reads that cached copy, matches node text case-insensitively and focuses
 * the first hit. Clicking bar_add reads the focused node and uses the entryentity show parameter
 * to pick the matching TemplateUtil move call. It then returns the node id to the parent and
 * closes.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

/**
 * description:模板移动
 *
 */
public class TemplateMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Cache key for the JSON array of nodes matched by the last search; it is cleared when the
     * search text is empty.
     */
    protected static final String ROWLIST = "rowlist";

    /**
     * Cache key for the index of the focused match within ROWLIST; a successful search always
     * stores 0.
     */
    protected static final String FOCUS = "focus";
    /**
     * Cache key for the JSON form of the tree root, written by initTree and read back by
     * searchMember under the same literal value.
     */
    protected static final String TREEROOT = "treeroot";
    protected static final String TEMPLATECATALOG = "templatecatalog";
    /**
     * Show-parameter key for a serialized QFilter; when present it replaces the filter built from
     * cataLogType.
     */
    public static final String CUSTOM_QFITER = "template_customQfiter";
    /**
     * Show-parameter key for an optional root node id; when set it is handed to the tree builder
     * and the default root label is not applied.
     */
    public static final String ROOT_NODE_ID = "rootNodeId";

    private static final String getOperationMove() {
        return ResManager.loadKDString("移动", "TemplateMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TemplateMovePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TemplateMovePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        Search se = this.getControl("searchap");
        // Empty or null text clears the cached match list and shows a prompt; other text is
        // lowercased with the English locale and trimmed, so "  Abc " searches for "abc".
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    TemplateMovePlugin.this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                } else {
                    TemplateMovePlugin.this.getPageCache().put(ROWLIST, null);
                    TemplateMovePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_add", "bar_cancel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    /**
     * Fills a fresh root node via buildOldTemplateTree and shows it only if the builder gave it an
     * id; otherwise the tree stays empty, nothing is cached under TREEROOT and a later search
     * reports no data.
     */
    private void initTree() {
        TreeNode templatecatalog = new TreeNode();
        String algoKey = this.getClass().getName();
        String modelID = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("cataLogEntryentity");
        String selectFields = "id,name,number,parent";
        QFilter customQfilter;
        if (this.getView().getFormShowParameter().getCustomParam(CUSTOM_QFITER) != null) {
            // The custom filter arrives as a serialized string and is restored with
            // deSerializedBytes before use.
            customQfilter = (QFilter) deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_QFITER));
        } else {
            // Without a custom filter, the cataLogType JSON array becomes the filter, widened with
            // OR so nodes whose parent id is 0 also match.
            customQfilter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) this.getView().getFormShowParameter().getCustomParam("cataLogType")).or("parent.id", "=", 0);
        }
        String headid = (String) this.getView().getFormShowParameter().getCustomParam(ROOT_NODE_ID);
        Map<String, Object> extendParam = new HashMap(16);
        if (StringUtils.isNotEmpty(headid)) {
            extendParam.put(ROOT_NODE_ID, headid);
        }
        this.buildOldTemplateTree(this.getPageCache(), LongUtil.toLong(modelID), templatecatalog, algoKey, entityName, selectFields, customQfilter, extendParam);
        // The default root label is set only when no explicit root id was given, so the builder's
        // text is kept otherwise.
        if (StringUtils.isEmpty(headid)) {
            templatecatalog.setText(this.getRootName());
        }

        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }

        TreeView tree = this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        // This cached copy is what searchMember deserializes, so searches run against the tree as
        // built here.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(templatecatalog));
    }

    /**
     * 根据分类条件构建模板树
     *
     * @param pageCache    缓存对象
     * @param modelId      模型id
     * @param node         模板树根节点
     * @param algoKey      算法key
     * @param entityName   实体名
     * @param selectFields 查询字段
     * @param qFilter      基础过滤条件，最好为根据业务自定义的一组过滤条件
     * @param extendParam  扩展参数
     */
    protected void buildOldTemplateTree(IPageCache pageCache, Long modelId, TreeNode node, String algoKey, String entityName, String selectFields, QFilter qFilter, Map<String, Object> extendParam) {
        // Subclasses can override this to change how the tree is filled; the default passes every
        // argument through unchanged.
        TemplatePermCrossUtil.buildOldTemplateTree(pageCache, modelId, node, algoKey,
                entityName, selectFields, qFilter, extendParam);
    }

    /**
     * Picks the root label from the pluginName show parameter: the template and
     * investment-elimination list plugins get the template label, the change-case and
     * analysis-helper plugins get the scheme label, and any other or absent value gets the entry
     * label.
     */
    protected String getRootName() {
        if ("kd.fi.bcm.formplugin.template.TemplateListPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName")) || "kd.fi.bcm.formplugin.invest.InvLimListPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName"))) {
            return ResManager.loadKDString("模板分类", "TemplateMovePlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        if ("kd.fi.bcm.formplugin.invest.changecase.InvChangeDataCaseSettingListPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName"))){
            return ResManager.loadKDString("方案分类", "TemplateMovePlugin_5", "fi-bcm-formplugin", new Object[0]);
        }else if("kd.fi.bcm.formplugin.analysishelper.AnaysisHelperSettingPlugin".equals(this.getView().getFormShowParameter().getCustomParam("pluginName"))){
            return ResManager.loadKDString("方案分类", "TemplateMovePlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("分录分类", "AdjModelMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "bar_add":
                // Only bar_add acts here; bar_cancel is registered as a listener but falls to the
                // default branch.
                movetemplate();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Moves the parent list's selected rows under the focused tree node; the parent view must
     * expose a billlistap list control.
     */
    private void movetemplate() {
        TreeView tree = this.getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String newnodeId = (String) map.get("id");
        String entryentity = (String) this.getView().getFormShowParameter().getCustomParam("entryentity");
        BillList billList = (BillList) this.getView().getParentView().getControl("billlistap");
        // The selected rows are serialized into the parent's page cache under selectData before
        // any move runs.
        this.getView().getParentView().getPageCache().put("selectData", toByteSerialized(billList.getSelectedRows()));
        Set<Object> reportNumbers = new HashSet<>();
        // Each entity type identifies rows differently: report templates and change cases by
        // number, investment templates by bill number and adjustments by primary key, while
        // analysis helpers pass the primary key values directly. An unknown type moves nothing.
        switch (entryentity) {
            case "bcm_templateentity":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getNumber()));
                TemplateUtil.moveReportTemplate(getModelId(), reportNumbers, newnodeId);
                break;
            case "bcm_invelimtemplate":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getBillNo()));
                TemplateUtil.moveInvTemplate(getModelId(), reportNumbers, newnodeId);
                break;
            case "bcm_invchangecaseentity":
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getNumber()));
                TemplateUtil.moveChangCaseTemplate(getModelId(), reportNumbers, newnodeId);
                break;
            case "bcm_rptadjust": {
                billList.getSelectedRows().forEach(p -> reportNumbers.add(p.getPrimaryKeyValue()));
                IFormView parentView = this.getView().getParentView();
                // Adjustment moves also need the scenario id from the parent model, and this is
                // the only case whose operation result is shown, on the parent view.
                OperationResult op = TemplateUtil.moveAdjustTemplate(getModelId(), LongUtil.toLong(parentView.getModel().getValue("scenario_id")), reportNumbers, newnodeId);
                ShowOperationMsgUtil.showOperationResultMulti(op, "", this.getView().getParentView(), "");
                break;
            }
            case "bcm_analysishelper":
                TemplateUtil.moveAnalysisHelperTemplate(getModelId(), billList.getSelectedRows().getPrimaryKeyValues(), newnodeId);
                break;
            default:
                break;
        }
        // The target node id is returned to the parent and the view closes whichever branch ran,
        // including the default one.
        this.getView().returnDataToParent(newnodeId);
        this.getView().close();
    }

    /**
     * Joins the remaining iterator elements into a parenthesized, comma-space list, for example 1,
     * 2, 3 gives "(1, 2, 3)" and an empty iterator gives "()"; the iterator is consumed.
     */
    public String toListString(Iterator<Object> iterator) {
        if (!iterator.hasNext()) {
            return "()";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('(');

            while (true) {
                Object e = iterator.next();
                sb.append(e);
                if (!iterator.hasNext()) {
                    return sb.append(')').toString();
                }

                sb.append(',').append(' ');
            }
        }
    }

    /**
     * Searches the cached tree rather than the live control, so it reports no data when initTree
     * never cached a root.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("treeroot"), TreeNode.class);
        if (root == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TemplateMovePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeView mTree = this.getControl(TEMPLATECATALOG);
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        treeNodes = this.getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
        // An empty search string matches every node because any text contains "", so this call
        // collects the whole tree in order to open all nodes.
        alltreeNodes = this.getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        // All nodes are sent back with isOpened set, so the focused match is not hidden inside a
        // collapsed parent.
        mTree.updateNodes(alltreeNodes);
        if (!treeNodes.isEmpty()) {
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            // Matches come in pre-order, parent before children, so the first match met in that
            // walk is focused and index 0 is cached under FOCUS.
            TreeNode asd = treeNodes.get(0);
            int selOrdinal = 0;
            this.getPageCache().put(FOCUS, String.valueOf(selOrdinal));
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TemplateMovePlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Walks the tree depth-first in pre-order and appends to the given list every node whose
     * lowercased text contains the lowercased search text; it returns that same list.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {

        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null)
            for (TreeNode child : node.getChildren()) {
                this.getTreeNodeListByText(child, treeNodes, text);
            }
        return treeNodes;
    }
}
