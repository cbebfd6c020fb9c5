/*
 * Lets a user assign business rules to report templates inside one model, and edit or remove those
 * assignments. The model comes from the "modelid" form parameter, and "templatetype" decides which
 * template kind is worked on. Two checkable trees drive the work: a template catalog tree and a
 * rule tree built from process members. Their selections feed refreshBillList, which queries
 * bcm_brallocateentity and refills the entry grid. The allocate button writes a record for each
 * selected template and rule pair. Anti-allocate deletes grid rows and renumbers execseq, and
 * btn_save flushes exec_type edits held in the page cache. The trees must be built before
 * refreshBillList, linkCheckOrUnCheck or the search handlers read the cached roots and catalog
 * lists.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state of its own; anything needed by a later event (tree roots, catalog id
 * lists, search position, renamed templates, pending edits) is kept in the page cache under the
 * keys below.
 */
public class NewBizRuleAllocatePlugin extends AbstractBaseFormPlugin {

    private static final String TOOLBAR_AP = "toolbarap";
    private static final String BIZ_RULE_TREE = "treeviewap";
    private static final String BTN_ANTI_ALLOCATE = "btn_antiallocate";
    /**
     * Page cache key for the template tree root, byte-serialized by refreshTemplateTree and read
     * back by searchTemplate.
     */
    private static final String ROOT_NODE = "rootNode";
    /**
     * Page cache key for the byte-serialized SearchResult of the last template search; searchNext
     * reads it and writes it back after moving, and a null value makes searchNext ask for a search
     * first.
     */
    private static final String CACHE_SEARCH = "cache_search";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VIEW_COMBO = "viewcombo";
    private static final String BAR_ALLOCATE = "bar_allocate";
    private static final String BAR_REFRESH = "bar_refresh";
    /**
     * Page cache key for the rule tree node ids that are catalogs rather than rules: the root "0",
     * process member ids, mounted catalog codes and "-2". They are stripped from selections before
     * allocating.
     */
    private static final String CATALOG_ID_LIST = "RULE_CATALOG_LIST";
    /**
     * Page cache key for template catalog ids, removed from the template selection so only
     * template ids reach allocateBizRule.
     */
    private static final String TEMPLATE_CATALOG_ID_LIST = "TEMPLATE_CATALOG_LIST";
    /**
     * Page cache key for a map from allocation record id to the newest exec_type code picked in
     * the grid; btn_save applies it and then removes it.
     */
    private static final String CACHE_UPDATE_DATA = "updateDataCache";
    /**
     * Joins a template id and a rule id into one pair key such as "10|5". Because String.split
     * takes a regex, the split in allocateBizRule escapes it.
     */
    private static final String SPLIT = "|";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Page cache key for template id to display name. It is filled when later rows of the same
     * template group carry a different name, and refreshBillList uses it for the name columns.
     */
    public static final String NEW_NAME_MAP = "new_name_map";
    public static final String TEM_CATALOG_TREE = "temcatalogtree";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items on TOOLBAR_AP arrive in itemClick (allocate and refresh).
        addItemClickListeners(TOOLBAR_AP);
        TreeView templateTree = this.getControl(TEM_CATALOG_TREE);
        // Checking a template node changes only the grid filter, so the grid is simply re-queried.
        templateTree.addTreeNodeCheckListener(evt -> {
            refreshBillList();
        });
        TreeView ruleTree = this.getControl(BIZ_RULE_TREE);
        ruleTree.addTreeNodeCheckListener(evt -> {
            // The rule tree root is kept as JSON under BIZ_RULE_TREE, unlike the template root, so
            // it is parsed with SerializationUtils here.
            Boolean checked = evt.getChecked();
            String nodeId = evt.getNodeId().toString();
            TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(BIZ_RULE_TREE), TreeNode.class);
            // Propagates the check state to every copy of the same rule, and from a catalog node
            // to its duplicated rule children, before the grid is refreshed with the new
            // selection.
            linkCheckOrUnCheck(ruleTree, checked, nodeId, root);
            refreshBillList();
        });
        Search searchTemp = this.getControl("tempap");
        searchTemp.addEnterListener(event -> {
            // An empty or null search text only shows a tip; no search runs and the cached
            // template search result is left as it was.
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            } else {
                searchTemplate(event.getText().trim());
            }
        });
        Search searchRule = this.getControl("searchap");
        searchRule.addEnterListener(event -> {
            if (event.getText() == null || "".equals((event.getText()))) {
                // Blank rule search text clears the "resultlist" entry in the page cache before
                // showing the tip.
                this.getPageCache().put("resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // The text is lower-cased with Locale.ENGLISH and trimmed before matching. When a node
            // comes back, it and all its duplicate copies are checked through linkCheckOrUnCheck.
            TreeNode node = SearchUtil.searchMember(
                    event.getText().toLowerCase(Locale.ENGLISH).trim(),
                    false,
                    this.getView(),
                    this.getPageCache(),
                    ruleTree,
                    BIZ_RULE_TREE);
            if (node != null) {
                TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(BIZ_RULE_TREE), TreeNode.class);
                linkCheckOrUnCheck(ruleTree, true, node.getId(), root);
            }
        });
        // Plain buttons go to click: rule search prev/next, template search prev/next, saving
        // exec_type edits and anti-allocate.
        this.addClickListeners("searchbefore", "searchnext", "tempbefore", "tempnext", "btn_save", BTN_ANTI_ALLOCATE);
    }

    /**
     * Node ids containing a comma are duplicate rule nodes made by dealSameTreeNode as
     * "ruleId,globalId". The part before the comma is the rule id, and every node whose id
     * contains it gets the same state. For example, rule 100 placed under two processes appears as
     * "100,g1" and "100,g2", and checking either one checks both.
     */
    private void linkCheckOrUnCheck(TreeView ruleTree, Boolean checked, String nodeId, TreeNode root) {
        if (nodeId.contains(",")) {
            String src = nodeId.split(",")[0];
            checkOrUnChekNode(ruleTree, checked, root, src);
        } else {
            // A plain id only spreads when it is a catalog listed under CATALOG_ID_LIST. Then each
            // direct child that is a duplicated rule node has its state spread to all its copies;
            // plain rule ids are left to the tree control.
            String str = this.getPageCache().get(CATALOG_ID_LIST);
            List<String> catalogList = (List<String>) ObjectSerialUtil.deSerializedBytes(str);
            if (CollectionUtils.isNotEmpty(catalogList) && catalogList.contains(nodeId)) {
                List<TreeNode> selectNodes = new LinkedList<>();
                findNodeChildren(nodeId, root, selectNodes);
                for (TreeNode selectNode : selectNodes) {
                    if (selectNode.getId().contains(",")) {
                        checkOrUnChekNode(ruleTree, checked, root, selectNode.getId().split(",")[0]);
                    }
                }
            }
        }
    }

    /**
     * Collects every node matching src through findNode. Checking passes the node objects, while
     * unchecking needs only their ids.
     */
    private void checkOrUnChekNode(TreeView ruleTree, boolean checked, TreeNode root, String src) {
        List<TreeNode> selectNodes = new LinkedList<>();
        findNode(src, root, selectNodes);
        if (checked) {
            ruleTree.checkNodes(selectNodes);
        } else {
            ruleTree.uncheckNodes(selectNodes.stream().map(TreeNode::getId).collect(Collectors.toList()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // isRPT comes from the base class; when it holds, the template type is locked.
        if (isRPT()) {
            this.getView().setEnable(false, "templatetype");
        }

        // getModelId parses the "modelid" form parameter, so a missing parameter fails here with
        // NumberFormatException. Model id 0 skips loading. The trees are built first because
        // refreshBillList reads both trees' selections and initTree fills the rule caches.
        long modelId = this.getModelId();
        if (modelId != 0L) {
            refreshTemplateTree();
            refreshRuleTree();
            refreshBillList();
        }
    }

    /**
     * Rebuilds the template tree from scratch. Templates are already reduced to one per group by
     * getTemplateCollection, which also refreshes NEW_NAME_MAP as a side effect.
     */
    private void refreshTemplateTree() {
        TreeView tree = this.getControl(TEM_CATALOG_TREE);
        tree.deleteAllNodes();
        DynamicObjectCollection temList = getTemplateCollection();
        List<Map<String, String>> catalogs = this.getTemplatecatalogList();
        TreeNode rootView = ReportListUtil.getTemplateTree(catalogs, temList, new ArrayList<>(), "0", new TreeNode());
        // Cached as bytes through ObjectSerialUtil; searchTemplate must read it back the same way.
        this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootView));
        // The catalog id list is written only when catalogs exist. Otherwise
        // TEMPLATE_CATALOG_ID_LIST keeps whatever value it held before.
        if (CollectionUtils.isNotEmpty(catalogs)) {
            List<String> templateCatalogIds = catalogs.stream().map(catalog -> catalog.get("id")).collect(Collectors.toList());
            this.getPageCache().put(TEMPLATE_CATALOG_ID_LIST, ObjectSerialUtil.toByteSerialized(templateCatalogIds));
        }
        BCMTreeUtils.spreadAllNode(rootView);
        tree.addNode(rootView);
        this.getView().updateView(TEM_CATALOG_TREE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_ALLOCATE:
                // Node ids from the rule tree may still carry the ",globalId" suffix;
                // allocateBizRule strips it through getRealRule.
                TreeView treeView = this.getControl("treeviewap");
                List<String> bizRuleIdList = treeView.getTreeState().getSelectedNodeId();
                if (bizRuleIdList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的业务规则。", "BizRuleAllocatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                    return;
                }

                String str = this.getPageCache().get(CATALOG_ID_LIST);
                List<String> catalogList = (List<String>) ObjectSerialUtil.deSerializedBytes(str);
                if (CollectionUtils.isNotEmpty(catalogList)) {
                    // Catalog ids are removed, so checking only a catalog leaves nothing and
                    // triggers the "no rule" tip below.
                    bizRuleIdList.removeAll(catalogList);
                }
                if (bizRuleIdList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可以分配的规则。", "NewBizRuleAllocatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                    return;
                }

                boolean openExec = (Boolean) this.getModel().getValue("execwhenopen");
                boolean saveExec = (Boolean) this.getModel().getValue("execwhensave");

                // At least one trigger is required only for template type "1". For other types
                // both flags may be off, which the grid shows as exec_type "4".
                if (!openExec && !saveExec && isNormalTemplate()) {
                    this.getView().showTipNotification(ResManager.loadKDString("至少勾选一个规则执行方式。", "NewBizRuleAllocatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                    return;
                }

                TreeView tempView = this.getControl(TEM_CATALOG_TREE);

                // The template selection is cleaned the same way: catalog ids are removed so only
                // template ids remain.
                List<String> templateIdList = tempView.getTreeState().getSelectedNodeId();

                String tempStr = this.getPageCache().get(TEMPLATE_CATALOG_ID_LIST);
                List<String> tempCatalogList = (List<String>) ObjectSerialUtil.deSerializedBytes(tempStr);
                if (CollectionUtils.isNotEmpty(tempCatalogList)) {
                    templateIdList.removeAll(tempCatalogList);
                }

                if (CollectionUtils.isEmpty(templateIdList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要分配的模板。", "BizRuleAllocatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                    return;
                }
                // The grid is re-queried so new rows appear under the current tree selections.
                allocateBizRule(bizRuleIdList, templateIdList);
                this.refreshBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "BizRuleAllocatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                break;
            case BAR_REFRESH:
                // Refresh rebuilds both trees, which also rewrites their page cache entries, and
                // then the grid; any checks made before are dropped with the old nodes.
                refreshTemplateTree();
                refreshRuleTree();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Button keys passed to SearchUtil.getLeftOrRight together with the rule tree and its
        // cache key.
        String[] btns = {"searchbefore", "searchnext"};
        switch (control.getKey()) {
            case "tempbefore":
                searchNext(-1);
                break;
            case "tempnext":
                searchNext(1);
                break;
            case "searchbefore":
                // The returned pair holds the node to uncheck in p1 and the node to check in p2.
                // Both go through linkCheckOrUnCheck so duplicate copies move together. A null
                // pair means nothing to move.
                Pair<String, String> beforPair = SearchUtil.getLeftOrRight(getPageCache(), getView(),
                        "searchbefore", this.getControl(BIZ_RULE_TREE), btns, BIZ_RULE_TREE);
                if (beforPair != null) {
                    TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(BIZ_RULE_TREE), TreeNode.class);
                    String uncheckNode = beforPair.p1;
                    String checkNode = beforPair.p2;
                    linkCheckOrUnCheck(this.getControl(BIZ_RULE_TREE), false, uncheckNode, root);
                    linkCheckOrUnCheck(this.getControl(BIZ_RULE_TREE), true, checkNode, root);
                }
                break;
            case "searchnext":
                Pair<String, String> afterPair = SearchUtil.getLeftOrRight(getPageCache(), getView(),
                        "searchnext", this.getControl(BIZ_RULE_TREE), btns, BIZ_RULE_TREE);
                if (afterPair != null) {
                    String uncheckNode = afterPair.p1;
                    String checkNode = afterPair.p2;
                    TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(BIZ_RULE_TREE), TreeNode.class);
                    linkCheckOrUnCheck(this.getControl(BIZ_RULE_TREE), false, uncheckNode, root);
                    linkCheckOrUnCheck(this.getControl(BIZ_RULE_TREE), true, checkNode, root);
                }
                break;
            case "btn_save":
                // Writes the exec_type edits collected in the page cache; edits in the grid are
                // not stored until this button is pressed.
                this.updateAllocate();
                break;
            case BTN_ANTI_ALLOCATE:
                // Deletes the allocations selected in the grid, then renumbers the remaining ones.
                this.antiAllocate();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("exec_type".equals(propName)) {
            // The edited row is the grid's current row. Its hidden "id" column holds the
            // allocation record id, which becomes the key in the edit cache.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            String key = this.getModel().getValue("id", row).toString();
            // Only the first change in the change set is read; repeated edits of one row overwrite
            // the cached code.
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            this.updateCache(key, newValue);
        } else if (propName.equals(VIEW_COMBO)) {
            // View "20" swaps which grid columns show templates and which show rules, so headers
            // and rows are rebuilt together.
            updateHeader(e.getChangeSet()[0].getNewValue().toString());
            refreshBillList();
        } else if ("templatetype".equals(propName)) {
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            // Template type "2" has no save trigger: execwhensave is forced false and hidden, and
            // the exec_type combo offers only codes "1" and "4". Any other type gets codes "1",
            // "2" and "3".
            this.getModel().beginInit();
            boolean isInvTemplate = "2".equals(newValue);
            this.getModel().setValue("execwhensave", !isInvTemplate);
            this.getView().setVisible(!isInvTemplate, "execwhensave");
            ComboEdit comboEdit = (ComboEdit) this.getView().getControl("exec_type");
            if (!isInvTemplate) {
                comboEdit.setComboItems(Arrays.asList(
                        new ComboItem(new LocaleString(ResManager.loadKDString("打开时执行", "NewBizRuleAllocatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0])), "1"),
                        new ComboItem(new LocaleString(ResManager.loadKDString("保存时执行", "NewBizRuleAllocatePlugin_11", FI_BCM_FORMPLUGIN, new Object[0])), "2"),
                        new ComboItem(new LocaleString(ResManager.loadKDString("打开和保存时执行", "NewBizRuleAllocatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0])), "3")));
            } else {
                comboEdit.setComboItems(Arrays.asList(
                        new ComboItem(new LocaleString(ResManager.loadKDString("打开时执行", "NewBizRuleAllocatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0])), "1"),
                        new ComboItem(new LocaleString(ResManager.loadKDString("手工执行", "NewBizRuleAllocatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0])), "4")));
            }
            this.getModel().endInit();
            this.getView().updateView("execwhensave");
            this.getView().updateView(ENTRY_ENTITY);
            // Both trees and the grid depend on the template type: catalogs, templates, process
            // members and rule execution types all change, so all three are rebuilt.
            refreshTemplateTree();
            refreshRuleTree();
            refreshBillList();
        }
    }

    /**
     * Makes sure that each selected template and rule pair has an allocation carrying the current
     * execwhenopen and execwhensave values. Pairs that already exist are updated, and missing
     * pairs are created with an execseq after that template's existing records.
     */
    private void allocateBizRule(List<String> originalBizRuleIdList, List<String> templateIdList) {

        long modelId = this.getModelId();
        List<String> bizRuleIdList = getRealRule(originalBizRuleIdList);
        boolean openExec = (Boolean) this.getModel().getValue("execwhenopen");
        boolean saveExec = (Boolean) this.getModel().getValue("execwhensave");

        if (CollectionUtils.isNotEmpty(bizRuleIdList) && CollectionUtils.isNotEmpty(templateIdList)) {
            // The cross product as "templateId|ruleId" keys. For example, templates [10, 11] and
            // rules [5] give {"10|5", "11|5"}.
            Set<String> res = new HashSet<>(16);
            for (String tempId : templateIdList) {
                for (String ruleId : bizRuleIdList) {
                    res.add(tempId + SPLIT + ruleId);
                }
            }
            QFilter modelQFilter = new QFilter("model", QCP.equals, modelId);
            QFilter templateQFilter = getTemplateQFilter(templateIdList);
            String selectFields = "id, template.id, bizrule.id,execwhenopen,execwhensave,modifier,modifydate,papertemplate.id";
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_brallocateentity", selectFields,
                    new QFilter[]{modelQFilter, templateQFilter});

            // Per template, holds the number of loaded records minus one: the first record stores
            // 0 and each further one adds 1, so three existing records leave 2.
            Map<Long, Integer> tempRuleSizeMap = new HashMap<>(16);
            for (DynamicObject record : records) {
                String allocateKey = getAllocateKey(record);
                // Existing pairs in the selection take the new flags and a fresh modifier and
                // date. Removing the key leaves only pairs with no record yet in res.
                if (res.contains(allocateKey)) {
                    record.set("execwhenopen", openExec);
                    record.set("execwhensave", saveExec);
                    record.set("modifier", RequestContext.get().getCurrUserId());
                    record.set("modifydate", TimeServiceHelper.now());
                }
                res.remove(allocateKey);
                Integer initSize = tempRuleSizeMap.get(getTemplateId(record));
                if (initSize != null) {
                    int size = initSize + 1;
                    tempRuleSizeMap.put(getTemplateId(record), size);
                } else {
                    tempRuleSizeMap.put(getTemplateId(record), 0);
                }
            }
            if (records.length > 0) {
                // Every loaded record is written back, including ones whose pair was not selected.
                // records[0] supplies the entity type, which is why an empty array is skipped.
                BusinessDataWriter.save(records[0].getDataEntityType(), records);
            }

            if (CollectionUtils.isNotEmpty(res)) {
                // Rule number and name are loaded only to build the operation log text for each
                // new allocation.
                QFilter qFilter = new QFilter("model", "=", modelId).and("id", "in", ConvertUtil.convertListToLong(bizRuleIdList));
                DynamicObjectCollection rules = QueryServiceHelper.query("bcm_bizruleentity", "id,number,name", qFilter.toArray());
                Map<Long, DynamicObject> ruleMap = new HashMap<>(16);
                for (DynamicObject rule : rules) {
                    ruleMap.put(rule.getLong("id"), rule);
                }
                DynamicObject[] allocateEntity = new DynamicObject[res.size()];
                int index = 0;
                // res is a HashSet, so new records are created, and sequenced, in hash order
                // rather than selection order.
                for (String re : res) {
                    // The pipe is escaped because split treats its argument as a regex.
                    String[] splits = re.split("\\" + SPLIT);
                    long tempId = Long.parseLong(splits[0]);
                    long ruleId = Long.parseLong(splits[1]);
                    // Continues that template's count. If template 10 has three records (map value
                    // 2), the new rules get 3, then 4. A template with no records gets 0, then 1,
                    // because the stored 0 is read back and incremented.
                    int seq =  tempRuleSizeMap.get(tempId) == null ? 0 : tempRuleSizeMap.get(tempId)+1;
                    tempRuleSizeMap.put(tempId, seq);
                    allocateEntity[index] = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
                    // The template id goes into "template" for type "1" and into "papertemplate"
                    // for type "2".
                    if (isNormalTemplate()) {
                        allocateEntity[index].set("template", tempId);
                    }
                    if (isInvTemplate()) {
                        allocateEntity[index].set("papertemplate", tempId);
                    }
                    allocateEntity[index].set("bizrule", ruleId);
                    allocateEntity[index].set("model", modelId);
                    allocateEntity[index].set("execseq", seq);
                    allocateEntity[index].set("execwhenopen", openExec);
                    allocateEntity[index].set("execwhensave", saveExec);
                    allocateEntity[index].set("modifier", RequestContext.get().getCurrUserId());
                    allocateEntity[index].set("modifydate", TimeServiceHelper.now());
                    DynamicObject ruleDyn = ruleMap.get(ruleId);
                    if(ruleDyn != null){
                        String logs = String.format("%s %s,%s%s",ruleDyn.getString("number"),ruleDyn.getString("name"), OpItemEnum.SEND.getName(), ResultStatusEnum.SUCCESS.getName());
                        OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.SEND.getName(),logs, modelId);
                    }
                    index++;
                }
                // Safe to index [0] because res was not empty, so at least one new record exists.
                BusinessDataWriter.save(allocateEntity[0].getDataEntityType(), allocateEntity);
            }
        }
    }

    /**
     * Builds the same "templateId|ruleId" form as the keys in allocateBizRule. For any other type
     * it returns "", which matches no key.
     */
    private String getAllocateKey(DynamicObject record) {
        if (isNormalTemplate()) {
            return record.getString("template.id") + SPLIT + record.getString("bizrule.id");
        } else if (isInvTemplate()) {
            return record.getString("papertemplate.id") + SPLIT + record.getString("bizrule.id");
        }
        return "";
    }

    /**
     * Any type other than "2" reads template.id.
     */
    private long getTemplateId(DynamicObject record) {
        return isInvTemplate() ? record.getLong("papertemplate.id") : record.getLong("template.id");
    }

    /**
     * An unknown type yields the filter "1" = 0, which loads no records.
     */
    private QFilter getTemplateQFilter(List<String> templateIdList) {
        if (isNormalTemplate()) {
            return new QFilter("template", "in", ConvertUtil.convertListToLong(templateIdList));
        } else if (isInvTemplate()) {
            return new QFilter("papertemplate", "in", ConvertUtil.convertListToLong(templateIdList));
        }
        return new QFilter("1", "=", 0);
    }

    /**
     * Drops the ",globalId" suffix and removes duplicates, so ["7,123", "7,456", "8"] becomes the
     * two rules "7" and "8". The HashSet does not keep selection order.
     */
    private List<String> getRealRule(List<String> rules) {
        Set<String> newRules = new HashSet<>();
        for (String rule : rules) {
            if (rule.contains(",")) {
                newRules.add(rule.split(",")[0]);
            } else {
                newRules.add(rule);
            }
        }
        return new ArrayList<>(newRules);
    }

    private void antiAllocate() {
        EntryGrid eg = this.getControl(ENTRY_ENTITY);
        // Selected rows come from the grid control; their hidden "id" column holds the allocation
        // ids.
        int[] selectRows = eg.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已分配的业务规则。", "BizRuleAllocatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>(10);
        for (int row : selectRows) {
            ids.add((Long) this.getModel().getValue("id", row));
        }
        // Rule number and name are queried before the delete because the log lines need them and
        // the records are gone afterwards.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_brallocateentity", "id, template, bizrule.id, bizrule.number,bizrule.name", new QFilter[]{new QFilter("id", "in", ids)});
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_brallocateentity"), ids.toArray());

        backSendOpLog(dynamicObjects, ResultStatusEnum.SUCCESS.getName());
        this.getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "BizRuleAllocatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
        this.refreshBillList();
        // Selection state is cleared since the row indexes no longer point at the same records
        // after the refresh.
        eg.clearEntryState();
        // After removal, execseq is rewritten 1, 2, 3, … per template in the order of the reloaded grid rows.
        // Only the rows visible in the grid are renumbered.
        updateAllocateRecord();
    }

    /**
     * Writes one BACKSEND log entry per deleted allocation, as "number name,<operation><status>".
     */
    private void backSendOpLog(DynamicObjectCollection dynamicObjects,String status){
        long modelId = getModelId();
        for(DynamicObject dy:dynamicObjects){
            String name = dy.getString("bizrule.name");
            String number = dy.getString("bizrule.number");
            String logs = String.format("%s %s,%s%s",number,name,OpItemEnum.BACKSEND.getName(),status);
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.BACKSEND.getName(), logs, modelId);
        }
    }

    /**
     * Renumbers the execseq of every allocation shown in the grid, starting from 1 for each template, in row order.
     */
    private void updateAllocateRecord() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Long> ids = new ArrayList<>();
        entryEntity.forEach(e -> ids.add(e.getLong("id")));
        // Loads the full records for the ids now in the grid, after the deleted rows have been
        // dropped by refreshBillList.
        DynamicObject[] records = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_brallocateentity"));
        Map<Long, Integer> seqMap = new HashMap<>(16);
        for (int i = 0; i < records.length; i++) {
            // Counts per template id in the order the records come back. Templates A, A, B get
            // execseq 1, 2, 1.
            int seq = seqMap.getOrDefault(getTemplateId(records[i]), 0) + 1;
            seqMap.put(getTemplateId(records[i]), seq);
            records[i].set("execseq", seq);
            records[i].set("modifier", RequestContext.get().getUserId());
            records[i].set("modifydate", TimeServiceHelper.now());
        }
        // Nothing is saved when the grid is empty.
        if (records.length > 0) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_brallocateentity"), records);
        }
    }


    private void updateHeader(String newView) {
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        // Under view "20", refreshBillList puts rule data in the temp_* columns and template data
        // in the rule_* columns, so the headers are swapped to match.
        if ("20".equals(newView)) {
            grid.setColumnProperty("temp_name", "header", new LocaleString(ResManager.loadKDString("业务规则名称", "NewBizRuleAllocatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("temp_number", "header", new LocaleString(ResManager.loadKDString("业务规则编码", "NewBizRuleAllocatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("rule_number", "header", new LocaleString(ResManager.loadKDString("模板编码", "NewBizRuleAllocatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("rule_name", "header", new LocaleString(ResManager.loadKDString("模板名称", "NewBizRuleAllocatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0])));
        } else {
            grid.setColumnProperty("temp_name", "header", new LocaleString(ResManager.loadKDString("模板名称", "NewBizRuleAllocatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("temp_number", "header", new LocaleString(ResManager.loadKDString("模板编码", "NewBizRuleAllocatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("rule_name", "header", new LocaleString(ResManager.loadKDString("业务规则名称", "NewBizRuleAllocatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0])));
            grid.setColumnProperty("rule_number", "header", new LocaleString(ResManager.loadKDString("业务规则编码", "NewBizRuleAllocatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0])));
        }
    }


    /**
     * Reads the pending edit map, adds or overwrites one record id, and writes the whole map back;
     * the serializers are inherited from the base class.
     */
    private void updateCache(String key, String newValue) {
        String cacheStr = this.getPageCache().get(CACHE_UPDATE_DATA);
        Map<String, String> updateMap = new HashMap<>(16);
        if (!StringUtils.isEmpty(cacheStr)) {
            updateMap = (Map<String, String>) deSerializedBytes(cacheStr);
        }
        updateMap.put(key, newValue);
        this.getPageCache().put(CACHE_UPDATE_DATA, toByteSerialized(updateMap));
    }

    /**
     * Returns an empty map when nothing is pending, so callers need no null check.
     */
    private Map<String, String> getAllocateCache() {
        String cacheStr = this.getPageCache().get(CACHE_UPDATE_DATA);
        Map<String, String> updateMap = new HashMap<>(16);
        if (!StringUtils.isEmpty(cacheStr)) {
            updateMap = (Map<String, String>) deSerializedBytes(cacheStr);
        }
        return updateMap;
    }

    /**
     * Applies each pending exec_type code to its allocation record, saves them, logs one EDIT line
     * per record and then drops the cache. The success tip shows even when nothing was pending.
     */
    private void updateAllocate() {
        Map<String, String> cache = this.getAllocateCache();
        if (cache.size() > 0) {
            List<String> des = new ArrayList<>(cache.size());
            DynamicObject[] loads = BusinessDataServiceHelper.load(ConvertUtil.convertListToLong(cache.keySet()).toArray(), EntityMetadataCache.getDataEntityType("bcm_brallocateentity"));
            for (DynamicObject load : loads) {
                String key = load.getString("id");
                String newExecType = cache.get(key);
                String execDes = "";
                // Codes map to flags as follows: "3" is open and save, "2" is save only, "4" is
                // neither, and anything else, including "1", is open only.
                if ("3".equals(newExecType)) {
                    load.set("execwhenopen", true);
                    load.set("execwhensave", true);
                    execDes = ResManager.loadKDString("打开和保存时执行", "NewBizRuleAllocatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
                } else if ("2".equals(newExecType)) {
                    load.set("execwhenopen", false);
                    load.set("execwhensave", true);
                    execDes = ResManager.loadKDString("保存时执行", "NewBizRuleAllocatePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]);
                } else if ("4".equals(newExecType)) {
                    load.set("execwhenopen", false);
                    load.set("execwhensave", false);
                    execDes = ResManager.loadKDString("手工执行", "NewBizRuleAllocatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]);
                } else {
                    load.set("execwhenopen", true);
                    load.set("execwhensave", false);
                    execDes = ResManager.loadKDString("打开时执行", "NewBizRuleAllocatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                load.set("modifier", RequestContext.get().getCurrUserId());
                load.set("modifydate", TimeServiceHelper.now());
                // Each log line names template.number. Records allocated to a paper template store
                // their template under papertemplate instead.
                des.add(String.format(ResManager.loadKDString("报表模板：%1s 业务规则：%2s, 执行方式%3s 保存成功",
                        "NewBizRuleAllocatePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]),
                        load.getString("template.number"), load.getString("bizrule.number"), execDes));
            }
            SaveServiceHelper.save(loads);
            OperationLogUtil.batchWriteOperationLog(this.getView(), OpItemEnum.EDIT.getName(), des, this.getModelId());
            // The cache is removed only after saving, so a failed save leaves the edits pending.
            this.getPageCache().remove(CACHE_UPDATE_DATA);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "NewBizRuleAllocatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
    }


    /**
     * Works on the cached root, so nothing happens if the template tree has not been built. The
     * root's own text search collects hits (999 is passed as its limit). The first hit is checked
     * and focused and the grid is re-queried; nodes checked earlier stay checked.
     */
    private void searchTemplate(String search) {
        TreeView tree = this.getControl(TEM_CATALOG_TREE);
        String rootNodeCache = this.getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (CollectionUtils.isNotEmpty(hitNode)) {
                result = new SearchResult(hitNode);
                TreeNode next = result.next(1);
                tree.checkNode(next);
                tree.focusNode(next);
                refreshBillList();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。", "NewBizRuleAllocatePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            // A null result is stored when nothing matched, so a later prev/next reports that a
            // search is needed.
            this.getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * i is +1 for next and -1 for previous. The cached SearchResult is moved, and a null next node
     * means the end of the hits in that direction, reported as last or first.
     */
    private void searchNext(int i) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(i);
            TreeView tree = this.getControl(TEM_CATALOG_TREE);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                }
            } else {
                tree.checkNode(next);
                if (i > 0) {
                    // Moving forward unchecks the hit before the new one, and moving back unchecks
                    // the hit after it, so only the current hit stays checked.
                    if (result.getPrevious() != null) {
                        tree.uncheckNode(result.getPrevious().getId());
                    }
                } else {
                    if (result.getNext() != null) {
                        tree.uncheckNode(result.getNext().getId());
                    }
                }
                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                // The result is written back because next() changed its position.
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Re-queries allocations of this model, narrowed by the checked templates and rules, and
     * rebuilds the grid from them. It always clears the grid first.
     */
    private void refreshBillList() {
        QFilter modelFilter = new QFilter("model", QCP.equals, this.getModelId());
        TreeView temTree = this.getControl(TEM_CATALOG_TREE);
        TreeView ruleTree = this.getControl(BIZ_RULE_TREE);
        List<String> selectedTemplates = temTree.getTreeState().getSelectedNodeId();
        List<String> selectedRules = ruleTree.getTreeState().getSelectedNodeId();
        // No checked templates means no template filter: allocations for all templates of the
        // model show.
        if (CollectionUtils.isNotEmpty(selectedTemplates)) {
            if (isNormalTemplate()) {
                modelFilter.and("template", "in", ConvertUtil.convertListToLong(selectedTemplates));
            }
            if (isInvTemplate()) {
                modelFilter.and("papertemplate", "in", ConvertUtil.convertListToLong(selectedTemplates));
            }

        }
        if (CollectionUtils.isNotEmpty(selectedRules)) {
            // Ids starting with "root" are dropped. If nothing is left, the filter bizrule = 0
            // keeps the grid empty instead of showing every rule.
            selectedRules.removeIf(rule -> rule.startsWith("root"));
            if (CollectionUtils.isNotEmpty(selectedRules)) {
                List<Long> newRules = selectedRules.stream()
                        .map(rule -> rule.contains(",") ? Long.valueOf(rule.split(",")[0]) : Long.valueOf(rule))
                        .collect(Collectors.toList());
                modelFilter.and("bizrule", "in", newRules);
            } else {
                modelFilter.and("bizrule", "=", 0);
            }
        }
        String selectFields = "id,template.id,template.number,template.name,"
                + "bizrule.id,bizrule.number,bizrule.name,execwhenopen,execwhensave,"
                + "papertemplate.id,papertemplate.number,papertemplate.name";
        // Also limited to rules whose execution type fits the template type, ordered by creation
        // date and capped at 1000 rows.
        DynamicObjectCollection colls = QueryServiceHelper.query("bcm_brallocateentity",
                selectFields, new QFilter[]{modelFilter, getExecTypeQf()}, "createdate", 1000);

        String newNameMapStr = this.getPageCache().get(NEW_NAME_MAP);
        Map<String, String> newNameMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(newNameMapStr)) {
            newNameMap = (Map<String, String>) deSerializedBytes(newNameMapStr);
        }

        this.getView().getModel().deleteEntryData(ENTRY_ENTITY);
        String view = this.getModel().getValue(VIEW_COMBO).toString();
        if (CollectionUtils.isNotEmpty(colls)) {
            this.getView().getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, colls.size());
            int row = 0;
            for (DynamicObject coll : colls) {
                this.getModel().setValue("id", coll.getLong("id"), row);
                String templateId = getTemplateProperty(coll, "id");
                String originalTemplateName = getTemplateProperty(coll, "name");
                // A name from NEW_NAME_MAP (the later version name of the template's group)
                // replaces the stored template name.
                String templateName = newNameMap.get(templateId) == null ? originalTemplateName : newNameMap.get(templateId);
                String templateNumber = getTemplateProperty(coll, "number");
                if ("20".equals(view)) {

                    this.getModel().setValue("temp_number", coll.getString("bizrule.number"), row);
                    this.getModel().setValue("temp_name", coll.getString("bizrule.name"), row);
                    this.getModel().setValue("rule_number", templateNumber, row);
                    this.getModel().setValue("rule_name", templateName, row);
                } else {

                    this.getModel().setValue("temp_number", templateNumber, row);
                    this.getModel().setValue("temp_name", templateName, row);
                    this.getModel().setValue("rule_number", coll.getString("bizrule.number"), row);
                    this.getModel().setValue("rule_name", coll.getString("bizrule.name"), row);
                }
                // Flags map back to the combo codes: both on gives "3", both off gives "4", open
                // only gives "1" and save only gives "2".
                if (coll.getBoolean("execwhenopen") && coll.getBoolean("execwhensave")) {
                    this.getModel().setValue("exec_type", "3", row);
                } else if (!coll.getBoolean("execwhenopen") && !coll.getBoolean("execwhensave")) {
                    this.getModel().setValue("exec_type", "4", row);
                } else {
                    this.getModel().setValue("exec_type", coll.getBoolean("execwhenopen") ? "1" : "2", row);
                }
                row++;
            }
            this.getView().getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * Reads the field under "template." or "papertemplate." by template type, and "" for any other
     * type.
     */
    private String getTemplateProperty(DynamicObject coll, String propertyName) {
        if (isNormalTemplate()) {
            return coll.getString(String.format("template.%s", propertyName));
        } else if (isInvTemplate()) {
            return coll.getString(String.format("papertemplate.%s", propertyName));
        }
        return "";
    }

    /**
     * String.valueOf turns a null template type into "null", so neither this check nor
     * isNormalTemplate matches before a type is picked.
     */
    private boolean isInvTemplate() {
        return "2".equals(String.valueOf(this.getModel().getValue("templatetype")));
    }

    private boolean isNormalTemplate() {
        return "1".equals(String.valueOf(this.getModel().getValue("templatetype")));
    }


    /**
     * With no template type, the rule tree stays empty, and empty values are still cached under
     * CATALOG_ID_LIST and BIZ_RULE_TREE so later reads find something to parse.
     */
    private void refreshRuleTree() {
        TreeView tree = this.getControl(BIZ_RULE_TREE);
        tree.deleteAllNodes();
        if (StringUtils.isEmpty((String) this.getModel().getValue("templatetype"))) {
            this.getPageCache().put(CATALOG_ID_LIST, ObjectSerialUtil.toByteSerialized(new ArrayList<>()));
            this.getPageCache().put(BIZ_RULE_TREE, SerializationUtils.toJsonString(new TreeNode()));
        } else {
            initTree();
        }
    }

    /**
     * Builds the rule tree. It picks process members by template type, loads the rules assigned to
     * them, orders the members, and turns both into flat id/name/number/parentid maps for
     * BCMTreeUtils. The tree and catalog ids are cached for the check handlers.
     */
    private void initTree() {
        long modelId = this.getModelId();
        TreeNode rootNode = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<>();
        List<String> catalogList = new ArrayList<>();

        String selectFields = "id,name,number,parent,longnumber";
        // Type "1" uses fixed process member numbers (plus CSTE when isCM) with unshared storage.
        List<String> memberList = Lists.newArrayList("IRpt", "RAdj", "EIRpt", "ERAdj");
        if (isCM()) {
            memberList.add("CSTE");
        }
        String orderBys = "dseq";
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter numberId = new QFilter("number", QCP.in, memberList);
        QFilter fstoragetype = new QFilter("storagetype", QCP.equals, StorageTypeEnum.UNSHARE.index);
        List<String> notBizRuleProcess = Arrays.asList("TCF", "BPNone", "TARPT");
        // Type "2" instead takes leaf members flagged isbizrule whose number is not TCF, BPNone or
        // TARPT, and excludes, through a not-like filter on longnumber, members whose path
        // contains those numbers between "!" marks.
        QFilter bizruleProcess = new QFilter("isbizrule", QCP.equals, Boolean.TRUE)
                .and("isleaf", QCP.equals, Boolean.TRUE)
                .and("number", QCP.not_in, notBizRuleProcess);
        notBizRuleProcess.forEach(p -> bizruleProcess.and(QFilter.notLike("longnumber", String.format("!%s!",p))));
        QFilter[] filters = isInvTemplate() ? new QFilter[]{fmodelid, bizruleProcess}
                : new QFilter[]{fmodelid, numberId, fstoragetype};
        DynamicObjectCollection processItems = QueryServiceHelper.query("bcm_processmembertree",
                selectFields,
                filters,
                orderBys);
        // With no process members, this returns before a root node is added or either cache is
        // written.
        if (CollectionUtils.isEmpty(processItems)) {
            return;
        }
        List<Long> processIds = processItems.stream().map(e -> (e.getLong("id"))).collect(Collectors.toList());

        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        QFilter deleteStatusQf = new QFilter("bizrule.deletestatus", QCP.equals, false);
        QFilter memberQf = new QFilter("member", QCP.in, processIds);
        QFilter execTypeQf = getExecTypeQf();
        // Only rules that are not deleted and whose execution type fits the template type, in
        // execsort order.
        DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizrulealloprocess",
                "id,bizrule.id,bizrule.name,bizrule.number,bizrule.executetype,member",
                new QFilter[]{modelQf, deleteStatusQf, memberQf, execTypeQf},
                "execsort");
        if (CollectionUtils.isNotEmpty(processItems)) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            StringBuilder stringBuilder = new StringBuilder();
            // Orders members by their longnumber paths split on "!". At the first differing
            // segment, the two members' dSeq values decide. For example, "A!B!C" against "A!D"
            // compares the dSeq of B and D. Paths equal up to the shorter length, such as a parent
            // and its child, compare as equal.
            processItems.sort((o1, o2) -> {
                String longnumber1 = o1.getString("longnumber");
                String longnumber2 = o2.getString("longnumber");
                String[] split1 = longnumber1.split("!");
                String[] split2 = longnumber2.split("!");
                for (int i = 0; i < Math.min(split1.length, split2.length); i++) {
                    if (!split1[i].equals(split2[i])) {
                        // The ThreadCache key is the text gathered in stringBuilder plus the
                        // member number. That builder is shared by every comparison and only grows
                        // as equal segments are appended.
                        return Integer.compare(getSeq(modelNum, split1[i], stringBuilder.toString()), getSeq(modelNum, split2[i], stringBuilder.toString()));
                    } else {
                        stringBuilder.append(split1[i]);
                    }
                }
                return 0;
            });
            rootNode.setId("0");
            rootNode.setText(ResManager.loadKDString("规则分类", "BizRuleAllocatePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
            rootNode.setParentid("");
            // With rules, generateTree fills treeList and catalogList, and dealSameTreeNode makes
            // repeated ids unique. Without rules, the bare root is recorded as a catalog so
            // selecting it allocates nothing.
            if (!bizrules.isEmpty()) {
                generateTree(rootNode, bizrules.toArray(new DynamicObject[0]), processItems, treeList, catalogList);
                dealSameTreeNode(treeList);
            } else {
                catalogList.add(rootNode.getId());
            }
        }
        BCMTreeUtils.setEntryNode(rootNode, treeList, rootNode.getId());
        BCMTreeUtils.spreadAllNode(rootNode);
        TreeView tree = this.getControl(BIZ_RULE_TREE);
        tree.addNode(rootNode);
        // The catalog list goes into the cache as bytes and the tree as JSON; readers must use the
        // matching deserializer.
        this.getPageCache().put(CATALOG_ID_LIST, ObjectSerialUtil.toByteSerialized(catalogList));
        this.getPageCache().put(BIZ_RULE_TREE, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Memoized in ThreadCache, so a member's dSeq is looked up once per key for the rest of the
     * sort.
     */
    private int getSeq(String modelNum, String member, String prefix) {
        return ThreadCache.get(prefix + member,
                () -> MemberReader.findProcessMemberByNum(modelNum, member).getdSeq());
    }

    /**
     * Type "1" allows ALL, RPT_ONLY and XSYN_ONLY rules, and type "2" allows only EQUITY_ONLY. Any
     * other value gives "1" = 0, which matches nothing. The rule tree and the grid query share
     * this filter.
     */
    private QFilter getExecTypeQf() {
        switch (String.valueOf(this.getModel().getValue("templatetype"))) {
            case "1":
                return new QFilter("bizrule.executetype", "in", Arrays.asList(BizRuleExecuteTypeEnum.ALL.getCode(),
                        BizRuleExecuteTypeEnum.RPT_ONLY.getCode(), BizRuleExecuteTypeEnum.XSYN_ONLY.getCode()));
            case "2":
                return new QFilter("bizrule.executetype", QCP.equals, BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode());
            default:
                return new QFilter("1", QCP.equals, 0);
        }

    }

    /**
     * First pass finds ids seen more than once. The second appends ",<global id>" to every
     * occurrence, the first one included, so all copies become unique but keep the rule id before
     * the comma. Ids seen once stay unchanged.
     */
    private void dealSameTreeNode(List<Map<String, String>> treeList) {
        Set<String> ids = new HashSet<>();
        Set<String> repeatIds = new HashSet<>();
        for (Map<String, String> nodeMap : treeList) {
            if (ids.contains(nodeMap.get("id"))) {
                repeatIds.add((nodeMap.get("id")));
            } else {
                ids.add(nodeMap.get("id"));
            }
        }
        for (Map<String, String> node : treeList) {
            if (repeatIds.contains(node.get("id"))) {
                node.put("id", node.get("id") + "," + GlobalIdUtil.genGlobalLongId());
            }

        }
    }


    private void generateTree(TreeNode rootNode,
                              DynamicObject[] bizrules,
                              DynamicObjectCollection processItems,
                              List<Map<String, String>> treeList,
                              List<String> catalogList) {
        // Codes of the execution types in BizRuleConstant.EXECUTE_TYPES; rules with these codes
        // are not hung under process nodes.
        List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream()
                .map(BizRuleExecuteTypeEnum::getCode)
                .collect(Collectors.toList());
        String templateType = this.getModel().getValue("templatetype").toString();
        // The root is always a catalog, so its id is stripped before allocating.
        catalogList.add(rootNode.getId());
        if ("1".equals(templateType)) {
            // Type "1": each process member becomes a child of the root (convertCatalog2Map is
            // given the root id as parent), and the rules assigned to it are attached beneath.
            for (DynamicObject process : processItems) {
                treeList.add(convertCatalog2Map(process, rootNode.getId()));
                if (!catalogList.contains(process.getString("id"))) {
                    catalogList.add(process.getString("id"));
                }
                TreeNode node = new TreeNode();
                node.setId(process.getString("id"));
                for (DynamicObject bizrule : bizrules) {
                    if (isIncludeProcessCatalog(node, bizrule)
                            && !mountedNode.contains(bizrule.getString("bizrule.executetype"))) {
                        treeList.add(convertProcessBizRule2Map(bizrule, node.getId()));
                    }
                }
            }
            // The XSYN_ONLY catalog hangs under "-2" and gathers every rule with that execution
            // type.
            treeList.add(addMountedCatalog(BizRuleExecuteTypeEnum.XSYN_ONLY));
            catalogList.add(BizRuleExecuteTypeEnum.XSYN_ONLY.getCode());
            for (DynamicObject bizrule : bizrules) {
                if (BizRuleExecuteTypeEnum.XSYN_ONLY.getCode().equals(bizrule.getString("bizrule.executetype"))) {
                    treeList.add(convertProcessBizRule2Map(bizrule, BizRuleExecuteTypeEnum.XSYN_ONLY.getCode()));
                }
            }
        } else if ("2".equals(templateType)) {
            // Type "2" has no process nodes: all rules sit under one EQUITY_ONLY catalog below
            // "-2".
            treeList.add(addMountedCatalog(BizRuleExecuteTypeEnum.EQUITY_ONLY));
            catalogList.add(BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode());
            for (DynamicObject bizrule : bizrules) {
                if (BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(bizrule.getString("bizrule.executetype"))) {
                    treeList.add(convertProcessBizRule2Map(bizrule, BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode()));
                }
            }
        }

        // Adds the "-2" parent for those catalogs only when isCM holds.
        if (isCM()) {
            treeList.add(addMountedRootCatalog());
            catalogList.add("-2");
        }
    }


    /**
     * The id is the rule id, so a rule assigned to two processes yields two maps with the same id
     * until dealSameTreeNode renames them. Display text is "number name".
     */
    private Map<String, String> convertProcessBizRule2Map(DynamicObject dynaObj, String parentId) {
        Map<String, String> map = new HashMap<>();
        map.put("id", dynaObj.getString("bizrule.id"));
        map.put("name", dynaObj.getString("bizrule.number") + " " + dynaObj.getString("bizrule.name"));
        map.put("number", dynaObj.getString("bizrule.number"));
        map.put("parentid", parentId);
        return map;
    }


    /**
     * The parent starts as the record's own "parent" field and is replaced whenever a parent
     * argument is given.
     */
    private Map<String, String> convertCatalog2Map(DynamicObject dynaObj, String parent) {
        Map<String, String> map = new HashMap<>();
        map.put("id", dynaObj.getString("id"));
        map.put("name", dynaObj.getString("number") + " " + dynaObj.getString("name"));
        map.put("number", dynaObj.getString("number"));
        map.put("parentid", dynaObj.getString("parent"));
        if (parent != null) {
            map.put("parentid", parent);
        }
        return map;
    }

    /**
     * The "-2" catalog under the root "0", marked as a non-leaf so it shows as a folder.
     */
    private Map<String, String> addMountedRootCatalog() {
        Map<String, String> mountedNode = new HashMap<>(4);
        mountedNode.put("id", "-2");
        mountedNode.put("number", "mounted");
        mountedNode.put("name", ResManager.loadKDString("挂载式", "BizRuleListPlugin_56", FI_BCM_FORMPLUGIN, new Object[0]));
        mountedNode.put("parentid", "0");
        mountedNode.put("isleaf", "0");
        return mountedNode;
    }


    /**
     * A catalog named after the execution type, with the type code as id and "-2" as parent.
     */
    private Map<String, String> addMountedCatalog(BizRuleExecuteTypeEnum executeTypeEnum) {
        Map<String, String> map = new HashMap<>();
        map.put("id", executeTypeEnum.getCode());
        map.put("name", executeTypeEnum.getDescription());
        map.put("number", executeTypeEnum.getShowNumber());
        map.put("parentid", "-2");
        return map;
    }

    /**
     * Matches when the rule's "member" value, as text, equals the process node id.
     */
    private boolean isIncludeProcessCatalog(TreeNode rootNode, DynamicObject bizrule) {
        return String.valueOf(bizrule.get("member")).equals(rootNode.getId());
    }


    /**
     * The model id is read from the "modelid" form parameter rather than a field; a missing or
     * non-numeric value throws NumberFormatException.
     */
    @Override
    public long getModelId() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        return Long.parseLong(modelId);
    }

    private List<Map<String, String>> getTemplatecatalogList() {
        DynamicObjectCollection doc = getAllTemplateCatologs();
        List<Map<String, String>> clist = new ArrayList<>();
        for (DynamicObject dd : doc) {
            // Keeps a catalog when its parent is not "0" or its longnumber is non-empty. Only a
            // catalog that has parent "0" and an empty or null longnumber is dropped.
            if (!"0".equals(dd.getString("parent")) || !(dd.getString("longnumber") == null || "".equals(dd.getString("longnumber")))) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dd.getString("id"));
                map.put("name", dd.getString("name"));
                map.put("parentid", dd.getString("parent"));
                clist.add(map);
            }
        }
        return clist;
    }

    private DynamicObjectCollection getAllTemplateCatologs() {
        // Type "1" reads report template catalogs limited by TemplateCatalogTypeEnum. Type "2"
        // reads paper template catalogs that are "root" itself or under "root.InvElim". Both are
        // ordered by longnumber, and any other type gets an empty collection.
        if (isNormalTemplate()) {
            QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
            QFilter[] filters = {filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter()};
            String selectFields = "id,parent,name,longnumber,number";
            String orderBys = "longnumber";
            return QueryServiceHelper.query("bcm_templatecatalog", selectFields,
                    filters, orderBys);
        } else if (isInvTemplate()) {
            QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
            QFilter invFilter = new QFilter("longnumber", "=", "root").or(QFilter.like("longnumber","root.InvElim%"));
            QFilter[] filters = {filter, invFilter};
            String selectFields = "id,parent,name,longnumber,number";
            String orderBys = "longnumber";
            return QueryServiceHelper.query("bcm_papertemplatecatalog", selectFields,
                    filters, orderBys);
        }
        return new DynamicObjectCollection();
    }

    /**
     * Keeps the first template of each group in query order (sequence, number, versionnumber).
     * Each later row of the group overwrites the kept row's name and records that name in
     * NEW_NAME_MAP. For example, group 7 with rows (id 1, "A") then (id 2, "A2") keeps id 1 shown
     * as "A2", and the map becomes {"1": "A2"}.
     */
    private DynamicObjectCollection getTemplateCollection() {
        DynamicObjectCollection queryResult = getAllTemplates();
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> groupIds = Sets.newHashSet();
        Map<Long, DynamicObject> groupDynMap = new HashMap<>(8);
        Map<String, String> newNameMap = new HashMap<>(16);
        // The old map is dropped first, so a rebuild without renamed groups leaves no entries
        // behind.
        this.getPageCache().remove(NEW_NAME_MAP);

        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            if (groupIds.add(groupId)) {
                result.add(c);
                groupDynMap.put(groupId, c);
            } else {
                groupDynMap.get(groupId).set("name", c.getString("name"));
                newNameMap.put(groupDynMap.get(groupId).getString("id"), c.getString("name"));
            }
        });

        if (newNameMap.size() > 0) {
            // Stored only when some group had more than one row; refreshBillList treats a missing
            // key as an empty map.
            this.getPageCache().put(NEW_NAME_MAP, toByteSerialized(newNameMap));
        }
        return result;
    }

    /**
     * Type "1" loads report templates of the common template types. Type "2" loads paper templates
     * that are enabled or disabled and sit in catalogs under "root.InvElim". Any other value
     * yields an empty collection.
     */
    private DynamicObjectCollection getAllTemplates() {
        switch (String.valueOf(this.getModel().getValue("templatetype"))) {
            case "1":
                QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
                filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
                String selectFields = "id,name,templatecatalog,number,group";
                return QueryServiceHelper.query("bcm_templateentity", selectFields,
                        filter.toArray(), "sequence,number,versionnumber");
            case "2":
                filter = new QFilter("model", QCP.equals, this.getModelId())
                        .and("status", "in", Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue()))
                        .and("templatecatalog.longnumber", "like", "root.InvElim%");
                selectFields = "id,name,templatecatalog,number,group";
                return QueryServiceHelper.query("bcm_papertemplate", selectFields,
                        filter.toArray(), "sequence,number,versionnumber");
            default:
                return new DynamicObjectCollection();
        }

    }

    /**
     * A node matches when its id contains nodeId as a substring. A matched node's subtree is not
     * searched further, while unmatched nodes are searched down to their leaves.
     */
    private void findNode(String nodeId, TreeNode treeNode, List<TreeNode> treeNodes) {
        if (treeNode.getId().contains(nodeId)) {
            treeNodes.add(treeNode);
        } else {
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                for (TreeNode child : treeNode.getChildren()) {
                    findNode(nodeId, child, treeNodes);
                }
            }
        }
    }

    /**
     * Adds only the direct children of the node whose id equals nodeId exactly; deeper descendants
     * are not collected.
     */
    private void findNodeChildren(String nodeId, TreeNode treeNode, List<TreeNode> treeNodes) {
        if (treeNode.getId().equals(nodeId)) {
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNodes.addAll(treeNode.getChildren());
            }
        } else {
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                for (TreeNode node : treeNode.getChildren()) {
                    findNodeChildren(nodeId, node, treeNodes);
                }
            }
        }
    }

}
