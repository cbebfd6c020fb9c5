/*
 * Runs the business-rule list page: a tree of process catalogs on the left and, on the right, a
 * bill list of rule-to-process allocation rows filtered by the tree node in focus. The tree is
 * built from the model's process members plus a common-library node. Outside report mode it also
 * gets a mounted node with one child per execute type. State is shared through the page cache: the
 * model id, the focused node id, the serialized tree, the hide-invalid flag and the selected row
 * ids. modelChange must store the model id before initTree parses it, and setFilter reads the
 * focused node on every refresh. Toolbar clicks add, copy, delete, commit, enable or disable,
 * import, export, sort and open side forms. Delete and commit first ask for confirmation, and the
 * confirm callback does the writes. Selected list rows are allocation ids, so most writes first
 * map them to rule ids.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * BCM业务规则列表插件
 **/
public class BizRuleListPlugin extends AbstractBaseListPlugin implements IRefreshList {
    /**
     * Callback id for the delete confirmation box; confirmCallBack matches on it to run the actual
     * deletion after the user answers Yes.
     */
    private final static String DELETEBIZRULE_COMFIRM = "deletebizrule_comfirm";
    private final static String KEY_BIZRULECATALOG = "bizrulecatalog";
    private final static String KEY_BILLLISTAP = "billlistap";
    /**
     * Page-cache key and custom-parameter key for the current model id, kept as a string. initTree
     * parses it with Long.parseLong, so it must be set by modelChange before the tree is built.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String allocate_formid = "bcm_brallocate";
    private static final String commitbizrule_comfirm = "commitbizrule_comfirm";
    /**
     * Page-cache key under which beforeItemClick stores the byte-serialized list of primary keys
     * of the rows selected at the moment a toolbar item is clicked.
     */
    private final static String billlist_selected_idlist = "BILLLIST_SELECTED_IDLIST";
    /**
     * Page-cache key of the focused tree node id. Values seen in this class are "-1" for the
     * common library, "-2" for the mounted root, an execute-type code, "0" for the root, or a
     * process member id.
     */
    public final static String FOCUS_NODE_ID = "FOCUS_NODE_ID";
    /**
     * Catalog numbers that initTree records in canAddBizRuleCatalogMap. When a process node's
     * number is in this set and the node is not top-level, its number is mapped to its node id.
     */
    public static final Set<String> CAN_ADD_BIZRULE_CATALOG_SET = Sets.newHashSet(BizRuleCatalogEnum.Normal.getNumber(), BizRuleCatalogEnum.BFLY.getNumber(), BizRuleCatalogEnum.PC.getNumber(), BizRuleCatalogEnum.IRpt.getNumber(), BizRuleCatalogEnum.Tra.getNumber(), BizRuleCatalogEnum.CS.getNumber(),
            BizRuleCatalogEnum.EICA.getNumber(), BizRuleCatalogEnum.EIT.getNumber(), BizRuleCatalogEnum.EOE.getNumber(), BizRuleCatalogEnum.ECF.getNumber(), BizRuleCatalogEnum.EOther.getNumber(), BizRuleCatalogEnum.ADJ.getNumber(), BizRuleCatalogEnum.DADJ.getNumber(), BizRuleCatalogEnum.DEJE.getNumber());

    /**
     * Page-cache key of the JSON map from catalog number to process node id that initTree writes
     * on every rebuild.
     */
    private static final String can_add_biz_rule_catalog_map = "canAddBizRuleCatalogMap";
    private static final String bar_import = "bar_import";
    private static final String bar_export = "bar_export";
    private static final String BAR_EXPORT_PART = "bar_export_part";
    private static final String EDIT_BIZRULE = "editbizrule";
    private static final String bar_copy = "bar_copy";
    /**
     * Toolbar buttons that setFilter shows or hides as a group, depending on which kind of tree
     * node is focused.
     */
    private static final String[] HIDDEN_BUTTONS = {"bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"};

    @Override
    public void initialize() {

        // The parent initialize runs first so the base list plugin is set up before this class
        // configures its own controls.
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        // Binds the filter container to the allocation entity, so the search fields come from
        // bcm_bizrulealloprocess, the same entity whose rows the list shows.
        fc.setBillFormId("bcm_bizrulealloprocess");
        fc.setTitle(new LocaleString(ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin", new Object[0])));

        BillList billList = getView().getControl(KEY_BILLLISTAP);
        // Registers packageData with the bill list so that each cell of the custom columns gets a
        // computed display value while the list is rendered.
        billList.addPackageDataListener(this::packageData);
    }

    /**
     * 格式化列表中场景、模板、类型、流程列的显示值
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        // The event source is the column descriptor, and its key picks which of the cases below
        // computes the text. Any other column keeps the platform's default value.
        String key = ((ColumnDesc) packageDataEvent.getSource()).getKey();
        switch (key) {
            case "bizrule.listscatalog":
                // Runs once per row. The rule is loaded through the cache with its multi-valued
                // scatalog collection, and empty entries are skipped.
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_bizruleentity", "id, name, number, scatalog");
                DynamicObjectCollection scenarios = rule.getDynamicObjectCollection("scatalog");
                if (!scenarios.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject scenario : scenarios) {
                        if (ObjectUtils.isEmpty(scenario.getDynamicObject("fbasedataid"))) {
                            continue;
                        }
                        // Each name is followed by ';'. For example, scenarios named A and B give
                        // "A;B;". With an empty collection no format value is set and the default
                        // stays.
                        stringBuilder.append(scenario.getDynamicObject("fbasedataid").getString("name")).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
                break;
            case "bizrule.listtemplate":
                // Reads this rule's allocation rows and keeps the nonzero group ids of their
                // templates and paper templates. A zero group means that kind of template is
                // absent on the row.
                long id1 = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter = new QFilter("bizrule", QCP.equals, id1);
                DynamicObjectCollection queryResult;
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("bcm_brallocateentity", "template.id,template.group,papertemplate.id,papertemplate.group",
                        filter.toArray());
                List<Long> templateGroups = ruleCollection.stream().map(tem -> tem.getLong("template.group")).filter(groupId->groupId!=0).collect(Collectors.toList());
                List<Long> papertemplateGroups = ruleCollection.stream().map(tem -> tem.getLong("papertemplate.group")).filter(groupId->groupId!=0).collect(Collectors.toList());
                queryResult = null;
                // Paper-template groups are looked up only when no template group exists. A rule
                // with both kinds therefore names only its templates.
                if (CollectionUtils.isNotEmpty(templateGroups)) {
                    QFBuilder qf = new QFBuilder("model", QCP.equals, getModelId());
                    qf.and("group", QCP.in, templateGroups);
                    // Sorting by sequence, number and versionnumber matters for the map below.
                    // When a group has several versions, the name that sorts last overwrites the
                    // others in newNameMap.
                    queryResult = QueryServiceHelper.query("bcm_templateentity", "id,name,group", qf.toArray(), "sequence,number,versionnumber");
                } else if (CollectionUtils.isNotEmpty(papertemplateGroups)) {
                    QFBuilder qf = new QFBuilder("model", QCP.equals, getModelId());
                    qf.and("group", QCP.in, papertemplateGroups);
                    queryResult = QueryServiceHelper.query("bcm_papertemplate", "id,name,group", qf.toArray(), "sequence,number,versionnumber");
                }

                if (queryResult != null && !queryResult.isEmpty()) {
                    Map<Long, String> newNameMap = new HashMap<>(16);
                    for (DynamicObject query : queryResult) {
                        newNameMap.put(query.getLong("group"), query.getString("name"));
                    }
                    if (!ruleCollection.isEmpty() && !queryResult.isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        // Walks the allocation rows, not the query result, so a group shared by
                        // two rows appends its name twice. For example, rows in groups 5 and 7
                        // with map {5:"T1", 7:"T2"} give "T1;T2;".
                        for (DynamicObject rule2 : ruleCollection) {
                            long group = rule2.getLong("template.group");
                            String newName = newNameMap.get(group);
                            if (!StringUtils.isEmpty(newName)) {
                                stringBuilder.append(newName).append(';');
                            }
                            long papertemplateGroup = rule2.getLong("papertemplate.group");
                            String papertemplateName = newNameMap.get(papertemplateGroup);
                            if (!StringUtils.isEmpty(papertemplateName)) {
                                stringBuilder.append(papertemplateName).append(';');
                            }
                        }
                        packageDataEvent.setFormatValue(stringBuilder.toString());
                    }
                }
                break;
            case "bizrule.type":
                // A blank rule type is shown as the script type's description; non-blank types
                // keep their default formatting.
                String type = packageDataEvent.getRowData().getString("bizrule.type");
                if (StringUtils.isEmpty(type)) {
                    packageDataEvent.setFormatValue(BizRuleTypeEnum.SCRIPT.getDesc());
                }
                break;
            case "bizrule.alloprocessname":
                long ruleId = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter2 = new QFilter("bizrule", QCP.equals, ruleId);
                // Keeps only allocation rows whose dimension is the model's process dimension,
                // found by the PROCESS dimension number through MemberReader.
                filter2.and(new QFilter("dimension", QCP.equals, MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber())));
                DynamicObjectCollection collection =
                        QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[] { filter2 });
                if (!collection.isEmpty()) {
                    List<Long> processIds =
                            collection.stream().map(dy -> dy.getLong("member")).collect(Collectors.toList());
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    List<String> names = processIds.stream()
                            .map(process -> MemberReader.findProcessMemberById(modelNum, process).getName())
                            .collect(Collectors.toList());
                    packageDataEvent.setFormatValue(String.join(",", names));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public String getModelSign() {
        // Field key of the model selector. afterCreateNewData passes it to UserSelectUtil and sets
        // the chosen model into that field.
        return "modelbd";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    private void addListeners() {
        // Button listeners are registered through the base class; the tree, search and pager
        // listeners below all end in refreshList, which makes setFilter rebuild the filters from
        // the page cache.
        addClickListeners("btnadd", "btndel", "btnedit");
        TreeView treeView = this.getControl("bizrulecatalog");
        BillList billList = this.getControl(KEY_BILLLISTAP);

        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addSearchClickListener(evt -> refreshList());
        billList.addPagerClickListener(pagerClickEvent -> refreshList());
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id is cached before refreshList because setFilter reads FOCUS_NODE_ID
                // during the refresh. Clearing the selection first stops row ids from the previous
                // node from surviving into the new list.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                billList.clearSelection();//清除选择行
                refreshList();
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no app id on the show parameter, no model is loaded and the list is left as the
        // platform builds it.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            return;
        }
        String modelId = (String) getView().getFormShowParameter().getCustomParam(modelCacheKey);
        // A missing or "0" model id falls back to the user's last selection. A model passed in by
        // the caller is instead saved as the user's new selection.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), this.getModelSign());
        } else {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        if (!StringUtils.isEmpty(modelId) && !"0".equals(modelId)) {
            getModel().setValue(this.getModelSign(), modelId);
            modelChange(modelId);
        } else {
            BillList billList = getView().getControl(KEY_BILLLISTAP);
            // Without a usable model, the filter 1 != 1 matches no rows, so the list is empty and
            // a tip says the model does not exist.
            billList.setFilter(new QFilter("1", "!=", 1));
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        }

    }

    private void modelChange(String modelId) {
        // The model id must be cached first: initTree parses it from the cache, and most handlers
        // read it later. The list is then limited to the model, the selection is cleared, and the
        // tree is rebuilt before the list refreshes.
        getPageCache().put(modelCacheKey, modelId);
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        fp.setFilter(filter);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.setFilterParameter(fp);
        billList.clearSelection();
        refreshTree();
        refreshList();
    }

    @Override
    public void refreshList() {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        // Refreshing the bill list makes the platform call setFilter again, so the current
        // page-cache state decides which rows appear.
        billList.refresh();
    }

    /**
     * Walks a flat list of maps linked by "parentid" depth first and appends every descendant id
     * of nodeId, but not nodeId itself, in pre-order. For example, with parent links 2→1, 3→2 and
     * 4→1, node 1 gives [2, 3, 4]. The links must form a tree, or the recursion does not end.
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * Scans only the direct children of nodeId. The first leaf child is added and stops the scan.
     * A non-leaf child adds all of its descendants, leaf or not. "isleaf" goes through
     * Boolean.parseBoolean, so only the text "true", in any case, counts as a leaf. initTree uses
     * this only to check whether the result is empty.
     */
    private void queryAllChildNodeListByIsleaf(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                if (Boolean.parseBoolean(map.get("isleaf"))) {
                    allChildNodeList.add(map.get("id"));
                    return;
                } else {
                    queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
                }
            }
        }
    }

    private void refreshTree() {
        TreeView tree = this.getControl(KEY_BIZRULECATALOG);
        // All nodes are removed before initTree adds the new root, so nodes from the previous
        // model do not remain.
        tree.deleteAllNodes();
        initTree();
    }

    private void refreshTree4Click() {
        // The focus id is read before the rebuild because initTree overwrites FOCUS_NODE_ID with
        // "0" when it meets a top-level member.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        refreshTree();
        // When isCM or isRPT is true and a node was focused, the id is put back and a click plus
        // focus is simulated on it. That selects the same catalog again and refreshes its rules.
        if ((this.isCM() || isRPT()) && StringUtils.isNotEmpty(nodeId)) {
            getPageCache().put(FOCUS_NODE_ID, nodeId);
            TreeView tree = this.getControl(KEY_BIZRULECATALOG);
            tree.treeNodeClick("", nodeId);
            TreeNode bizrulecatalog = new TreeNode("", nodeId, "");
            tree.focusNode(bizrulecatalog);
        }

    }

    private void initTree() {
        TreeNode bizrulecatalog = new TreeNode();
        // Throws NumberFormatException if the model id was never cached, which is why modelChange
        // stores it before calling refreshTree.
        long modelid = Long.parseLong(getPageCache().get(modelCacheKey));
        String selectFields = "id,name,number,parent,isleaf,isbizrule";
        QFilter modelFilter = new QFilter("model", QCP.equals, modelid);
        DynamicObjectCollection processObjs = QueryServiceHelper.query("bcm_processmembertree", selectFields, modelFilter.toArray(), "dseq");
        // 去除非规则的叶子节点
        processObjs.removeIf(processObj -> !processObj.getBoolean("isbizrule") && processObj.getBoolean("isleaf"));
        Map<String, String> canAddBizRuleCatalogMap = new HashMap<>(16);
        // tmpList mirrors every remaining process member, including isleaf. It is used only for
        // the pruning lookups below, while treeList becomes the visible tree. Names are shown as
        // "name(number)".
        List<Map<String, String>> tmpList = processObjs.stream().map(processObj -> {
            StringBuilder nameSb = new StringBuilder();
            Map<String, String> memberMapForList = new HashMap<>(16);
            memberMapForList.put("id", processObj.getString("id"));
            memberMapForList.put("number", processObj.getString("number"));
            memberMapForList.put("name", nameSb.append(processObj.getString("name")).append("(").append(processObj.getString("number")).append(")").toString());
            memberMapForList.put("parentid", processObj.getString("parent"));
            memberMapForList.put("isleaf", processObj.getString("isleaf"));
            return memberMapForList;
        }).collect(Collectors.toList());

        //下面没有叶子节点的非叶子节点,移除
        List<String> notContains = new ArrayList<>();
        // notContains collects node ids left out of the visible tree: the listed special catalogs
        // with their whole subtrees, and non-leaf nodes for which queryAllChildNodeListByIsleaf
        // finds nothing.
        for (DynamicObject dynamicObject : processObjs) {
            String number = dynamicObject.getString("number");
            String id = dynamicObject.getString("id");
            boolean isleaf = dynamicObject.getBoolean("isleaf");
            // "TCF", "BPNone", "TARPT", "DIF"及其所有子节点都移除
            if (Arrays.asList("TCF", "BPNone", "TARPT", "DIF").contains(number)) {
                // The whole subtree and the node itself are excluded. Descendants that were
                // already removed by removeIf simply do not appear in tmpList.
                queryAllChildNodeList(id, tmpList, notContains);
                notContains.add(id);
            } else if (!isleaf){
                List<String> tmpNoChildNodeList = new ArrayList<>(16);
                // A non-leaf is kept when a direct child is a leaf or a non-leaf child still has
                // descendants. A non-leaf whose leaves were all removed above becomes empty and is
                // dropped.
                queryAllChildNodeListByIsleaf(id, tmpList, tmpNoChildNodeList);
                if (tmpNoChildNodeList.isEmpty()) {
                    notContains.add(id);
                }
            }
        }

        List<Map<String, String>> treeList = new ArrayList<>(10);
        Map<String, String> memberByCommonLibMap = new HashMap<>(4);
        // The synthetic common-library node uses id "-1" under root "0". setFilter maps "-1" to
        // allocations with member -1, and addBizRule marks rules created there as common.
        memberByCommonLibMap.put("id", "-1");
        memberByCommonLibMap.put("number", "commonlib");
        memberByCommonLibMap.put("name", ResManager.loadKDString("公共库(None)", "BizRuleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        memberByCommonLibMap.put("parentid", "0");
        treeList.add(memberByCommonLibMap);
        for (DynamicObject dynamicObject : processObjs) {
            StringBuilder sb = new StringBuilder();
            Map<String, String> memberMap = new HashMap<>(16);
            String nodeId = dynamicObject.getString("id");
            if (notContains.contains(nodeId)) {
                continue;
            }
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", sb.append(dynamicObject.getString("name")).append("(").append(dynamicObject.getString("number")).append(")").toString());
            memberMap.put("parentid", dynamicObject.getString("parent"));
            // In report mode only process numbers in BizRuleConstant.RPT_PROCESS enter the tree.
            // The root and catalog bookkeeping below still runs for every kept member, shown or
            // not.
            if ((isRPT() && BizRuleConstant.RPT_PROCESS.contains(dynamicObject.getString("number"))) || !isRPT()) {
                treeList.add(memberMap);
            }
            // A parent of "0" marks a top-level member. Finding one gives the root TreeNode the id
            // "0" and caches "0" as both the focus and the root id. addBizRule later compares
            // against that root id.
            if ("0".equals(dynamicObject.get("parent").toString())) {
                bizrulecatalog.setId("0");
                getPageCache().put(FOCUS_NODE_ID, "0");
                getPageCache().put("rootnodeid", "0");
            } else {
                // Records the node id for each number in CAN_ADD_BIZRULE_CATALOG_SET. Later
                // members with the same number overwrite earlier ones.
                if (CAN_ADD_BIZRULE_CATALOG_SET.contains(dynamicObject.getString("number"))) {
                    canAddBizRuleCatalogMap.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
                }
            }

        }
        if (!isRPT()) {
            // The mounted catalog and its execute-type children are added only outside report
            // mode.
            addRuleExecuteTypeCatalog(treeList);
        }
        bizrulecatalog.setParentid("");
        bizrulecatalog.setText(ResManager.loadKDString("规则分类", "BizRuleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
        getPageCache().put(can_add_biz_rule_catalog_map, JSON.toJSONString(canAddBizRuleCatalogMap));
        if (!treeList.isEmpty()) {
            // setFilter reads this JSON to find descendants of the focused node. treeList already
            // holds the common-library entry at this point, so the check is passed.
            getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        }
        // BCMTreeUtils receives the flat list and the root id "0" to attach the entries under the
        // root TreeNode, and then all nodes are expanded before the tree is added and focused.
        BCMTreeUtils.setEntryNode(bizrulecatalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(bizrulecatalog);
        TreeView tree = this.getControl(KEY_BIZRULECATALOG);
        tree.addNode(bizrulecatalog);
        tree.focusNode(bizrulecatalog);
    }

    private void addRuleExecuteTypeCatalog(List<Map<String, String>> treeList) {

        Map<String, String> mountedNode = new HashMap<>(4);
        // The synthetic mounted root uses id "-2". setFilter lists the rules of every execute type
        // under it, and itemClick treats its children as places where a script rule is added
        // directly.
        mountedNode.put("id", "-2");
        mountedNode.put("number", "mounted");
        mountedNode.put("name", ResManager.loadKDString("挂载式", "BizRuleListPlugin_56", "fi-bcm-formplugin", new Object[0]));
        mountedNode.put("parentid", "0");
        mountedNode.put("isleaf", "0");
        treeList.add(mountedNode);
        // 在挂载式节点下添加各执行类型节点
        for (BizRuleExecuteTypeEnum executeType : BizRuleConstant.EXECUTE_TYPES) {
            Map<String, String> node = new HashMap<>(4);
            // Each child's id is the execute-type code, so FOCUS_NODE_ID holds a code, not a
            // member id, when one of these nodes is clicked. setFilter and itemClick check for
            // these codes.
            node.put("id", executeType.getCode());
            node.put("number", executeType.getShowNumber());
            node.put("name", executeType.getDescription());
            node.put("parentid", "-2");
            node.put("isleaf", "1");
            treeList.add(node);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Property changes are ignored when the base-class validator rejects the current state.
        if (!validator()) {
            return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            case "treecheckbox":
                refreshList();
                break;
            case "modelbd":
                String modelId = UserSelectUtil.getF7SelectId(getView(), "modelbd");
                // A null selector value puts the cached model back into the field, so the model
                // cannot be cleared. Picking the same model again does nothing, and only a
                // different id triggers modelChange.
                if (modelId == null) {
                    getModel().setValue("modelbd", getPageCache().get(modelCacheKey));
                } else if (!modelId.equals(getPageCache().get(modelCacheKey))) {
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    modelChange(modelId);
                }
                break;
            case "hideinvalidrule":
                boolean flag = (boolean) getModel().getValue("hideinvalidrule");
                String op = ResManager.loadKDString("无效规则", "BizRuleListPlugin_69", "fi-bcm-formplugin",new Object[0]);
                if (flag) {
                    // While invalid rules are hidden, the move-up and move-down buttons are
                    // disabled. The "hideinvalidtag" flag makes setFilter keep only rules with
                    // status 1 and non-null content, and removing the flag drops that filter.
                    getView().setEnable(Boolean.FALSE,new String[]{"moveup", "movedown"});
                    getPageCache().put("hideinvalidtag", "1");
                    writeLog(BizRuleConstant.getOperationHideRule(),BizRuleConstant.getOperationHideRule() + op + BizRuleConstant.getOperationStatusSuccess());
                } else {
                    getView().setEnable(Boolean.TRUE,new String[]{"moveup", "movedown"});
                    writeLog(BizRuleConstant.getOperationAppearRule(),BizRuleConstant.getOperationAppearRule() + op + BizRuleConstant.getOperationStatusSuccess());
                    getPageCache().remove("hideinvalidtag");
                }
                // The list is refreshed so the new filter takes effect. The case then falls into
                // default, which only breaks.
                refreshList();
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before any toolbar click is handled and stores the selected primary keys, in
        // serialized form, under billlist_selected_idlist.
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> idList = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
        getPageCache().put(billlist_selected_idlist, ObjectSerialUtil.toByteSerialized(idList));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validator()) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("modelbd");
        // Every toolbar action needs a model. Without one, a business exception stops the click.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleListPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
        String key = evt.getItemKey();
        BillList billList = this.getControl(KEY_BILLLISTAP);
        String modelId = getPageCache().get(modelCacheKey);
        switch (key) {
            case "bar_add":
                FormShowParameter formShowParameter = new FormShowParameter();
                // On the common library or an execute-type node, a script rule is opened directly.
                // Otherwise a modal type picker opens, and its close callback "bcm_ruleconfigtype"
                // calls addBizRule with the chosen type.
                List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
                String nodeId = getPageCache().get(FOCUS_NODE_ID);
                if (getIsCommon() || mountedNode.contains(nodeId)) {
                    addBizRule("bcm_bizruleentity", BizRuleTypeEnum.SCRIPT.getType());
                } else {
                    formShowParameter.setFormId("bcm_ruleconfigtype");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_ruleconfigtype"));
                    getView().showForm(formShowParameter);
                }
                break;
            case bar_copy:
                copyBizrule(billList);
                break;
            case "bar_delete":
                if (null == billList.getSelectedRows() || billList.getSelectedRows().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleListPlugin_20", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The count of selected rows is put into the question. Rows are deleted only in
                // confirmCallBack after a Yes answer.
                getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "BizRuleListPlugin_21", "fi-bcm-formplugin", new Object[0]), billList.getSelectedRows().size()), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEBIZRULE_COMFIRM, this));
                break;
            case "bar_commit":
                // commitBizRule only opens a confirmation, so this refresh runs before the user
                // answers. The commit and a second refresh happen in confirmCallBack.
                commitBizRule();
                refreshList();
                break;
            case "bar_enable":
            case "bar_disable":
                boolean isEnable = "bar_enable".equals(key);
                if (null == billList.getSelectedRows() || billList.getSelectedRows().isEmpty()) {
                    // Enable and disable share this branch. With nothing selected, disable shows a
                    // tip and enable returns without a message.
                    if (!isEnable) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizRuleListPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    }
                    return;
                }
                List<Object> idList = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
                // isChange must run before updateBizRuleStatus because it reads the current
                // status. The model's calculation status is updated only when some rule with
                // content actually changes state.
                if (isChange(idList, isEnable)) {
                    BizRuleHelper.updateCalculateStatus(modelId);
                }
                updateBizRuleStatus(getRuleIdByRuleProcessId(idList), isEnable);
                //操作日志
                QFilter qcf = new QFilter("id", QCP.in, idList);
                // One log entry is written per selected allocation row, so a rule selected through
                // two allocations is logged twice.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess",
                        "bizrule.name,bizrule.number", new QFilter[]{qcf});
                if (isEnable) {
                    for (int i = 0; i < data.size(); i++) {
                        this.writeOperationLog(BizRuleConstant.getOperationEnable(),
                                data.get(i).getString("bizrule.number"), data.get(i).getString("bizrule.name"),
                                BizRuleConstant.getOperationStatusSuccess());
                    }
                } else {
                    for (int i = 0; i < data.size(); i++) {
                        this.writeOperationLog(BizRuleConstant.getOperationDisable(),
                                data.get(i).getString("bizrule.number"), data.get(i).getString("bizrule.name"),
                                BizRuleConstant.getOperationStatusSuccess());
                    }
                }

                refreshList();
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizRuleListPlugin_23", "fi-bcm-formplugin", new Object[0]));
                break;
            case "bar_allocate":
                showAllocateForm();
                break;
            case "bar_executeinfo":
                showExecInfoForm(key);
                break;
            case "bar_refresh":
                // The tree is rebuilt, restoring the focus in CM or RPT mode, and then the
                // selection is cleared and the list refreshed.
                refreshTree4Click();
                //清除选择行
                billList.clearSelection();
                refreshList();
                break;
            case bar_import:
                showImportView(model, key);
                break;
            case bar_export:
            // Full and partial export share exportRule, which tells them apart by the key.
            case BAR_EXPORT_PART:
                exportRule(model, key);
                break;
            case "bar_sort":
                bizRuleSort();
                break;
            case "bar_retrieval":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_bizruleentitretrieva");
                showParameter.setCustomParam(modelCacheKey, modelId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // getPageId combines the list page, the key and the model, so the retrieval tab
                // gets the same page id for the same list and model.
                showParameter.setPageId(getPageId(key));
                this.getView().showForm(showParameter);
                this.writeOperationLog(ResManager.loadKDString("查看规则检索", "BizRuleListPlugin_55", "fi-bcm-formplugin", new Object[0]), BizRuleConstant.getOperationStatusSuccess());
                break;
            case "bar_help":
                // 帮助手册
                FormShowParameter showParameter1 = new FormShowParameter();
                showParameter1.setFormId("bcm_rulehelperguide");
                showParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter1.setPageId(getPageId(key));
                this.getView().showForm(showParameter1);
                this.writeOperationLog(ResManager.loadKDString("查看帮助手册", "BizRuleListPlugin_68", "fi-bcm-formplugin", new Object[0]), BizRuleConstant.getOperationStatusSuccess());
                break;
            default:
                break;
        }
    }

    private void exportRule(DynamicObject model, String key) {
        String errMsg;
        // Full export passes an empty id list. Partial export sends the selected allocation ids
        // and refuses an empty selection.
        if (bar_export.equals(key)) {
            errMsg = BizRuleExportHelper.exportBizRule(getClientViewProxy(), model.getLong("id"),
                    model.getString("shownumber"), getUserId(), Collections.emptyList());
        } else {
            BillList billList = this.getControl(KEY_BILLLISTAP);
            List<Object> idList = new ArrayList<>(10);
            billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
            if(idList.size()==0){
                getView().showTipNotification(ResManager.loadKDString("请选择要导出的业务规则。", "BizRuleListPlugin_71", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            errMsg = BizRuleExportHelper.exportBizRule(getClientViewProxy(), model.getLong("id"), model.getString("shownumber"), getUserId(), idList);
        }
        // A non-null message from BizRuleExportHelper means the export failed. A fail log and an
        // error notification follow, while null leads to a success log.
        if(errMsg != null){
            this.writeLog(BizRuleConstant.getOperationExport(), BizRuleConstant.getOperationExportDetail() + BizRuleConstant.getOperationStatusFail());
            getView().showErrorNotification(errMsg);
        }else {
            this.writeLog(BizRuleConstant.getOperationExport(), BizRuleConstant.getOperationExportDetail() + BizRuleConstant.getOperationStatusSuccess());
        }

    }

    /**
     * 规则复制
     */
    private void copyBizrule(BillList billList) {
        if (null == billList.getSelectedRows() || billList.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要复制的业务规则。", "BizRuleListPlugin_62", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The selected allocation ids are turned into a set of distinct rule ids, so a rule
        // selected through two allocation rows is copied once.
        Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
        Set<Long> bizruleIds = QueryServiceHelper.query("bcm_bizrulealloprocess",
                "bizrule.id", new QFilter[]{new QFilter("id", QCP.in, selectIds)}).stream().map(dyn -> dyn.getLong("bizrule.id")).collect(Collectors.toSet());
        // Loading with the bcm_bizruleentityconfig type brings the full rule, including its
        // entries, for cloning.
        DynamicObject[] bizRules = BusinessDataServiceHelper.load(bizruleIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        if (bizRules != null && bizRules.length > 0) {
            DynamicObject[] bizruleProcess = BusinessDataServiceHelper.load("bcm_bizrulealloprocess",
                    "bizrule.id,dimension.id,member,execsort,model.id", new QFilter[]{new QFilter("bizrule.id", QCP.in, bizruleIds)}
                    , "bizrule.id, member");
            HashMap<Long, ArrayList<DynamicObject>> biz2ProcessMap = new HashMap<>(bizruleIds.size());
            for (Long id : bizruleIds) {
                // Groups the loaded process allocations by rule id with a linear scan per rule;
                // the sort on bizrule.id and member keeps each group in member order.
                ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizruleProcess).filter(p -> p.getLong("bizrule.id") == id).collect(Collectors.toList());
                biz2ProcessMap.put(id, collect);
            }
            DynamicObject[] bizAllocates = BusinessDataServiceHelper.load("bcm_brallocateentity",
                    "template.id,papertemplate.id,bizrule.id,dimension.id,model.id,execseq,execwhenopen,execwhensave,creator,createdate,modifier,modifydate", new QFilter[]{new QFilter("bizrule.id",
                            QCP.in, bizruleIds)});
            HashMap<Long, ArrayList<DynamicObject>> biz2AllocateMap = new HashMap<>(bizruleIds.size());
            for (Long id : bizruleIds) {
                ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizAllocates).filter(p -> p.getLong("bizrule.id") == id).collect(Collectors.toList());
                biz2AllocateMap.put(id, collect);
            }

            ArrayList<DynamicObject> copyBizrules = new ArrayList<>(bizRules.length);
            ArrayList<DynamicObject> copyBizBps = new ArrayList<>(10);
            ArrayList<DynamicObject> copyBizAllocates = new ArrayList<>(10);
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            for (DynamicObject bizrule : bizRules) {
                // The clone gets a fresh global id. The number and name get the same copy suffix,
                // which CreateCopyNameUtil derives from existing numbers in the model. Content is
                // cleared, so the copy has no committed run version. The copy is marked ADDED and
                // placed one executeseq later.
                DynamicObject copyBizrule = (DynamicObject) OrmUtils.clone(bizrule, false, true);
                long copyBizruleId = DBServiceHelper.genGlobalLongId();
                copyBizrule.set("id", copyBizruleId);
                String suffix = CreateCopyNameUtil.getCopyNumberOrNameSuffix("number", bizrule.getString("number"), "copy", "bcm_bizruleentity", new QFBuilder("model", "=", getModelId()));
                copyBizrule.set("number", bizrule.getString("number") + suffix);
                copyBizrule.set("name", bizrule.getString("name") + suffix);
                copyBizrule.set("content", null);
                copyBizrule.set("executeseq", bizrule.getInt("executeseq") + 1);
                copyBizrule.set("runstatus", BizRuleRunStatusEnum.ADDED.getIndex());
                copyBizrule.set("createtime", TimeServiceHelper.now());
                copyBizrule.set("modifytime", TimeServiceHelper.now());
                copyBizrule.set("creator", RequestContext.get().getUserId());
                copyBizrule.set("modifier", RequestContext.get().getUserId());
                copyBizrules.add(copyBizrule);
                ArrayList<DynamicObject> process = biz2ProcessMap.get(bizrule.getLong("id"));
                StringJoiner stringJoiner = new StringJoiner(",");
                if (CollectionUtils.isNotEmpty(process)) {
                    for (DynamicObject bizBp : process) {
                        // Each process allocation is copied field by field into a new allocation
                        // object, pointed at the cloned rule and placed one execsort later. Its
                        // process name is collected for config rules.
                        DynamicObject copyBizBp = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                        DynamicObjectUtils.copy(bizBp, copyBizBp);
                        copyBizBp.set("bizrule", copyBizrule);
                        copyBizBp.set("execsort", copyBizBp.getInt("execsort") + 1);
                        copyBizBps.add(copyBizBp);
                        stringJoiner.add(MemberReader.findProcessMemberById(modelNumber, bizBp.getLong("member")).getName());
                    }
                }
                // For config-type rules, the comma-joined process names are stored on the copy,
                // and its debug script is regenerated by BizRuleConfigFormulaHelper from the
                // copied rule.
                if (BizRuleTypeEnum.CONFIG.getType().equals(bizrule.getString("type"))) {
                    copyBizrule.set("alloprocessname",stringJoiner.toString());
                    copyBizrule.set("debug", BizRuleConfigFormulaHelper.buildScript(copyBizrule));
                }
                stringJoiner.setEmptyValue("");
                ArrayList<DynamicObject> allocates = biz2AllocateMap.get(bizrule.getLong("id"));
                if (CollectionUtils.isNotEmpty(allocates)) {
                    for (DynamicObject allocate : allocates) {
                        // Template allocations are copied the same way and repointed to the cloned
                        // rule.
                        DynamicObject copyAllocate = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
                        DynamicObjectUtils.copy(allocate, copyAllocate);
                        copyAllocate.set("bizrule", copyBizrule);
                        copyBizAllocates.add(copyAllocate);
                    }
                }
            }

            // The three saves share one transaction and run in order: rules first, then the
            // process and template allocations that refer to them. On any exception, a fail log is
            // written per source rule, the transaction is marked for rollback, and a business
            // exception is thrown.
            try (TXHandle tx = TX.required()){
                try {
                    SaveServiceHelper.save(copyBizrules.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(copyBizBps.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(copyBizAllocates.toArray(new DynamicObject[0]));
                } catch (Exception e){
                    for (DynamicObject biz : bizRules) {

                        this.writeOperationLog(BizRuleConstant.getOperationCopy(), biz.getString("number"), biz.getString("name"), BizRuleConstant.getOperationStatusFail());
                    }

                    log.error("Bizrule copy fail: ", e);
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadKDString("复制规则失败。", "BizRuleListPlugin_63", "fi-bcm-formplugin", new Object[0]));
                }
                for (DynamicObject biz : bizRules) {

                    this.writeOperationLog(BizRuleConstant.getOperationCopy(), biz.getString("number"), biz.getString("name"), BizRuleConstant.getOperationStatusSuccess());
                }
            }
            // The list is refreshed only after the transaction block has closed, so the copied
            // rows can be read back.
            billList.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BizRuleListPlugin_64", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private String getPageId(String key) {
        // For example, list page "P", key "bar_help" and model 5 give "Pbar_help5". The same
        // action for the same model reuses that page id.
        return getView().getPageId() + key + getModelId();
    }

    private void showImportView(DynamicObject model, String key) {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_bizruleimport");
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setStatus(OperationStatus.ADDNEW);
        formparam.setCustomParam("modelId", model.getLong("id"));
        formparam.setCustomParam("modelNum", model.getString("shownumber"));
        formparam.setCustomParam("userId", getUserId());
        // The callback's action id is bar_import. closedCallBack shows success and refreshes only
        // when the import form returns "OK".
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formparam.setCloseCallBack(closeCallBack);
        getView().showForm(formparam);
    }

    /**
     * 判断启用/禁用是否会改变有内容的业务规则的状态
     *
     * @param idList 规则流程分配Id集合
     * @param isEnable true为启用，false为禁用
     * @return 有状态会改变的有内容规则时返回true
     */
    public boolean isChange(List<Object> idList, boolean isEnable) {
        // Rules are reached through their allocation ids. With no rules found, the answer is
        // false.
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            boolean hasContent = StringUtils.isNotEmpty(obj.getString("content"));
            // Status 1 is enabled and 2 is disabled, matching updateBizRuleStatus. For example,
            // disabling a rule with status 1 and non-empty content gives true. Rules without
            // content never count.
            if (((status == 1 && !isEnable) || (status == 2 && isEnable)) && hasContent) {
                return true;
            }
        }
        return false;
    }

    public boolean isChange(List<Object> idList) {
        // Used before a commit: true as soon as any affected rule has status 1, whatever its
        // content.
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    public DynamicObject[] getBizRuleEntitys(List<Object> idList) {
        // The allocation ids are first mapped to rule ids. Only the fields read by isChange are
        // loaded.
        QFilter filter = new QFilter("id", QCP.in, getRuleIdByRuleProcessId(idList).toArray());
        return BusinessDataServiceHelper.load("bcm_bizruleentity", "id,status,runstatus,content", new QFilter[]{filter});
    }

    /**
     * 业务规则排序
     */
    private void bizRuleSort() {
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        // Works on the rows the list currently shows. An empty list ends with a tip instead of
        // opening the sort form.
        ListSelectedRowCollection ls = billList.getCurrentListAllRowCollection();
        if (null == ls || ls.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有规则需要排序。", "BizRuleListPlugin_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bizrulesort"));
        // The focused node and the model are passed to the sort form. Its close callback
        // "bizrulesort" refreshes the list only on an "OK" return.
        formShowParameter.setCustomParam("processid", nodeId);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setFormId("bcm_bizrulesort");
        getView().showForm(formShowParameter);
    }

    /**
     * 业务规则提交
     */
    private void commitBizRule() {
        // checkSelection returns true when nothing is selected, after showing the tip, so true
        // means stop.
        if (checkSelection(ResManager.loadKDString("请选择需要提交的业务规则。", "BizRuleListPlugin_33", "fi-bcm-formplugin", new Object[0]))) {
            return;
        }
        getView().showConfirm(
                ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleListPlugin_34", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(commitbizrule_comfirm, this));

    }

    private void commitBizRule(String modelId) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> ids = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        // The selected allocation rows become rule ids, and the full rules are loaded with the
        // config type so that the entryentity logic rows come with them.
        DynamicObject[] array = BusinessDataServiceHelper.load(getRuleIdByRuleProcessId(ids).toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        if (array != null && array.length > 0) {
            for (DynamicObject rule : array) {
                // Committing copies the debug version into content, the run version.
                rule.set("content", rule.get("debug"));
                rule.set("modifier", RequestContext.get().getUserId());
                rule.set("modifytime", TimeServiceHelper.getTimeStamp());
                // Runs before runstatus is set at the end of the loop. Doing it after would make
                // every config rule look already committed and skip this step. Logic rows flagged
                // by BizRuleHelper.isDelete are dropped, and the rest are marked valid with a
                // commit expression built from each row.
                if (BizRuleTypeEnum.CONFIG.getType().equals(rule.getString("type")) && BizRuleRunStatusEnum.COMMITED.getIndex() != rule.getInt("runstatus")) {
                    DynamicObjectCollection ruleLogics = rule.getDynamicObjectCollection("entryentity");
                    ruleLogics.removeIf(BizRuleHelper::isDelete);
                    ruleLogics.forEach(ruleLogic -> {
                        ruleLogic.set("isdelete", BizRuleLogicStatusEnum.VALID.getStatus());
                        ruleLogic.set("logic_commitexpr", BizRuleExportHelper.getRuleInfoBean(ruleLogic));
                    });
                }
                rule.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            }

            // All rules are saved in one call. With no rules loaded, nothing is saved, but the
            // success tip still shows.
            SaveServiceHelper.save(array);
        }
        getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleListPlugin_67", "fi-bcm-formplugin", new Object[0]));
        billList.clearSelection();
    }

    private boolean checkSelection(String tips) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        if (null == billList.getSelectedRows() || billList.getSelectedRows().isEmpty()) {
            getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Called on every list refresh. The filters come from the focused node and the hide flag
        // in the page cache.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        String tag = getPageCache().get("hideinvalidtag");
        QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
        List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream().map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
        if ("1".equals(tag)) {
            // With invalid rules hidden, only rules with status 1 and non-null content remain.
            QFilter tagFilter= new QFilter("bizrule.status","=","1");
            tagFilter.and("bizrule.content", "is not null", null);
            e.getQFilters().add(tagFilter);
        }
        if ("-1".equals(nodeId)) {
            // The common library is the catalog whose allocation member is -1.
            QFilter commonFilter = new QFilter("member", QCP.equals, -1);
            e.getQFilters().add(commonFilter);
            getView().setVisible(Boolean.TRUE,HIDDEN_BUTTONS);
        } else if ("-2".equals(nodeId)) {
            // The mounted root lists one allocation per rule across all execute types, with the
            // editing buttons hidden. A single execute-type node lists that type's rules with the
            // buttons shown.
            Set<Long> ids = getIds(mountedNode);
            e.getQFilters().add(new QFilter("id", QCP.in, ids));
            getView().setVisible(Boolean.FALSE,HIDDEN_BUTTONS);
        } else if (mountedNode.contains(nodeId)){
            Set<Long> ids = getIds(Collections.singletonList(nodeId));
            e.getQFilters().add(new QFilter("id", QCP.in, ids));
            getView().setVisible(Boolean.TRUE,HIDDEN_BUTTONS);
        } else {
            String treeListJson = getPageCache().get("treelist");
            // Without a cached tree the node cannot be placed, so 1 != 1 matches no rows.
            if (treeListJson == null) {
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            List<String> nodeids = Lists.newArrayList();
            nodeids.add(nodeId);
            // Long.parseLong needs a numeric node id. A null focus, which happens before initTree
            // has found a top-level member, throws NumberFormatException here.
            List<Long> collect = nodeids.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter memberFilter = new QFilter("member", QCP.in, collect);
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(treeListJson, List.class);
            List<String> childNodes = new ArrayList<>(10);
            // A node that still has descendants in the cached tree lists nothing, so rules are
            // shown only under bottom-level catalogs.
            queryAllChildNodeList(nodeId, treeList, childNodes);
            if (!childNodes.isEmpty()) {
                // 若有子节点，即非最底层，隐藏按钮且不显示数据
                getView().setVisible(Boolean.FALSE,HIDDEN_BUTTONS);
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            // 是否可以编辑，默认可以编辑
            boolean isEdit = true;
            if (isRPT()) {
                // 是否可以编辑
                IDNumberTreeNode process = MemberReader.findMemberById(getModelId(), "bcm_processmembertree", Long.parseLong(nodeId));
                // In report mode, editing buttons stay visible only for the process numbers EIRpt,
                // ERAdj, IRpt and RAdj.
                if (!"EIRpt".equals(process.getNumber()) && !"ERAdj".equals(process.getNumber()) && !"IRpt".equals(process.getNumber()) && !"RAdj".equals(process.getNumber())) {
                    isEdit = false;
                }
            }

            getView().setVisible(isEdit,new String[]{"bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"});
            e.getQFilters().add(memberFilter);
            // Process catalogs list only rules whose execute type is ALL or RPT_ONLY. Mounted-only
            // rules appear under the mounted nodes instead.
            e.getQFilters().add(new QFilter("bizrule.executetype", QCP.in, Arrays.asList(BizRuleExecuteTypeEnum.ALL.getCode(), BizRuleExecuteTypeEnum.RPT_ONLY.getCode())));

        }
        // Rows whose rule is soft-deleted are excluded, the list is limited to the model, and rows
        // are ordered by execsort. The early returns above skip this, but their 1 != 1 filter
        // already matches no rows.
        QFilter filter = new QFilter("bizrule.deletestatus", QCP.equals, false);
        filter.and(modelFilter);
        e.getQFilters().add(filter);
        e.setOrderBy("execsort");
    }

    /**
     * Returns, for allocation rows in the model whose rule has one of the given execute types, the
     * first allocation id seen for each rule number. The query sets no order, so which allocation
     * represents a rule is not fixed. For example, rule R allocated to processes 10 and 11 yields
     * one of the two row ids.
     */
    private Set<Long> getIds(List<String> mountedNode) {
        QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
        modelFilter.and(new QFilter("bizrule.executetype", QCP.in, mountedNode));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizrulealloprocess",
                "id,bizrule.number", modelFilter.toArray());
        Set<String> nums = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject object : query) {
            if (!nums.contains(object.getString("bizrule.number"))) {
                ids.add(object.getLong("id"));
                nums.add(object.getString("bizrule.number"));
            }
        }
        return ids;
    }

    /**
     * 业务规则执行信息
     */
    private void showExecInfoForm(String key) {
        IFormView mainPageView = getView().getMainView();
        String pageId = getPageId(key);
        // A tab with the same page id in the main view is reactivated and pushed to the client.
        // Otherwise the execute-info list opens in a new tab with the model id and, when there is
        // one, the parent page id.
        if (null == mainPageView || null == mainPageView.getView(pageId)) {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            param.setCustomParam("modelid", getPageCache().get(modelCacheKey));
            param.setPageId(pageId);
            IFormView pageView = getView().getParentView();
            if (pageView != null) {
                param.setParentPageId(getView().getParentView().getPageId());
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String exeInfo = ResManager.loadKDString("执行情况", "BizRuleListPlugin_46", "fi-bcm-formplugin", new Object[0]);
            param.setCaption(exeInfo);
            getView().showForm(param);
            this.writeOperationLog(BizRuleConstant.getOperationView() + exeInfo, BizRuleConstant.getOperationStatusSuccess());
        } else {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            getView().sendFormAction(pageView);

        }
    }

    private void showAllocateForm() {
        FormShowParameter param = new FormShowParameter();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String modelId = getPageCache().get(modelCacheKey);
        // The page id joins the model id and the list page id, so each list page opens one
        // allocation tab per model.
        String pageId = "ruleAllocate" + modelId + getView().getPageId();
        if (null == mainPageView || null == mainPageView.getView(pageId)) {
            param.setFormId(allocate_formid);
            param.setCustomParam("modelid", modelId);
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("业务规则分配", "BizRuleListPlugin_47", "fi-bcm-formplugin", new Object[0]));
            if (parentView == null) {
                getView().showForm(param);
            } else {
                // With a parent view, the form is shown through it, and sendFormAction passes the
                // parent's queued actions on to the client.
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
    }


    private DynamicObject[] updateBizRule(List<Object> idList) {
        // Loads the rules to delete, with the fields needed for the calculation check and for the
        // delete logs in confirmCallBack.
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", "number,name,content," +
                        "status,deletestatus,modifier,modifytime", new QFilter[]{new QFilter("id",
                        QCP.in, idList.toArray())});
        // If any rule being deleted is enabled and has content, the model's calculation status is
        // updated once.
        Arrays.stream(entitys).filter(e ->"1".equals(e.getString("status"))&& StringUtils.isNotEmpty(e.getString("content")))
                .findFirst().ifPresent(ru -> BizRuleHelper.updateCalculateStatus(String.valueOf(getModelId())));
        if (entitys.length > 0) {
            // All rules are deleted with the first entity's type. An empty array deletes nothing
            // and is returned as is.
            DeleteServiceHelper.delete(entitys[0].getDynamicObjectType(), entitys);
        }
        return entitys;
    }


    private void updateBizRuleStatus(List<Object> idList, boolean isEnable) {
        Map<String, Object> saveInfo = new HashMap<>(16);
        // Status 1 enables and 2 disables, which is what isChange compares against.
        saveInfo.put("status", isEnable ? 1 : 2);
        saveInfo.put("modifier", RequestContext.get().getUserId());
        saveInfo.put("modifytime", TimeServiceHelper.getTimeStamp());
        QFilter filter = new QFilter("id", QCP.in, idList.toArray());
        // Turns the key set into a field list by stripping the brackets. "[status, modifier,
        // modifytime]" becomes "status, modifier, modifytime", in HashMap order, which does not
        // matter for the load.
        String properties = saveInfo.keySet().toString().substring(1, saveInfo.keySet().toString().length() - 1);
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", properties, new QFilter[]{filter});
        if (entitys.length > 0) {
            for (DynamicObject e : entitys) {
                for (Map.Entry<String, Object> entry : saveInfo.entrySet()) {
                    e.set(entry.getKey(), entry.getValue());
                }
            }
            // Every loaded rule gets the same three values and is saved in one call. No match
            // means no save.
            BusinessDataServiceHelper.save(entitys[0].getDynamicObjectType(),entitys);
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Entity of the list rows. Every selected primary key in this class is an allocation id,
        // not a rule id.
        return "bcm_bizrulealloprocess";
    }

    private void addBizRule(String formId, String type) {
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        String rootNodeId = getPageCache().get("rootnodeid");
        // FOCUS_NODE_ID is unset until initTree finds a top-level member, so adding is refused
        // until a catalog is known.
        if (null == focusNodeId) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Outside report mode the root catalog cannot hold rules. rootNodeId is set only when
        // initTree met a top-level member, so that must have happened.
        if (!isRPT() && rootNodeId.equals(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("不可在此分类上创建业务规则，请选择其他分类后重试。", "BizRuleListPlugin_49", "fi-bcm-formplugin", new Object[0]));

            return;
        }
        JSONObject catalog = new JSONObject();
        long normalId = getNormalProcessCatalogId();
        long iRptId = getIrptProcessCatalogId();
        // Report mode uses the Normal catalog id, and other modes use the IRpt catalog id. Both
        // lookups run anyway, and each needs its catalog row to exist in the model, since
        // queryOne's result is dereferenced directly.
        if (isRPT()) {
            catalog.put("id", normalId);
            catalog.put("processcatalog", normalId);
        } else {
            catalog.put("id", iRptId);
            catalog.put("processcatalog", iRptId);
        }
        catalog.put("scatalog", focusNodeId);
        BillShowParameter formShowParameter = new BillShowParameter();
        // Only the common-library node "-1" opens the editor in common mode.
        if ("-1".equals(focusNodeId)) {
            formShowParameter.setCustomParam("iscommon", true);
        } else {
            formShowParameter.setCustomParam("iscommon", false);
        }
        formShowParameter.setCustomParam("nodeId", focusNodeId);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setFormId(formId);
        // BizRuleTypeEnum.getEnumByType must know the type, since its description goes into the
        // tab caption.
        formShowParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin", new Object[0]), BizRuleTypeEnum.getEnumByType(type).getDesc()));
        formShowParameter.setCustomParam(modelCacheKey, getPageCache().get(modelCacheKey));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("listPageID", getView().getPageId());
        formShowParameter.setCustomParam("addFlag", "1");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The callback action id is the form id. "bcm_bizruleentity" refreshes the list, and the
        // config form id reaches the default branch of closedCallBack, which refreshes as well.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private long getIrptProcessCatalogId() {
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("number", QCP.equals, BizRuleCatalogEnum.IRpt.getNumber());
        // Looks up the model's IRpt catalog by number and reads its id.
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");

    }

    private long getNormalProcessCatalogId() {
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("number", QCP.equals, BizRuleCatalogEnum.Normal.getNumber());
        // Same lookup as above for the Normal catalog number.
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETEBIZRULE_COMFIRM.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                // Selected allocation rows are mapped to rule ids, because deletion works on whole
                // rules.
                List<Object> ruleIds = getRuleIdByRuleProcessId(ids);
                QFilter filter = new QFilter("bizrule", QCP.in, ruleIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("bcm_brallocateentity",
                        "id, template, bizrule", new QFilter[]{filter});
                Set<Long> templateIdSet = new TreeSet<>();
                collection.forEach(e -> templateIdSet.add(e.getLong("template")));
                // Rules are deleted first, and their loaded objects still provide the number and
                // name for each delete log. Then the template allocations, execute-info rows and
                // process allocations of those rules are removed with the same rule filter.
                DynamicObject[] deleteRules = updateBizRule(ruleIds);
                for (DynamicObject rule : deleteRules) {
                    this.writeOperationLog(BizRuleConstant.getOperationDel(), rule.getString("number"), rule.getString("name"), BizRuleConstant.getOperationStatusSuccess());

                }
                QFilter filter1 = new QFilter("bizrule", QCP.in, ruleIds);
                BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[]{filter1});
                BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[]{filter1});
                BusinessDataWriter.delete("bcm_bizrulealloprocess", new QFilter[]{filter1});
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleListPlugin_50", "fi-bcm-formplugin", new Object[0]));
                // The list is refreshed, then the selection is cleared, so deleted rows no longer
                // count as selected.
                refreshList();
                billList.clearSelection();
            }
        } else if (commitbizrule_comfirm.equals(callBackId)) {
            // Rows are logged as submitted first. isChange then reads the status from before the
            // commit, and commitBizRule writes the run version.
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                //提交--操作日志
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                QFilter qcf = new QFilter("id", QCP.in, ids);
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess",
                        "bizrule.name,bizrule.number", new QFilter[]{qcf});
                for (int i = 0; i < data.size(); i++) {
                    this.writeOperationLog(BizRuleConstant.getOperationSubmit(), data.get(i).getString("bizrule.number"),
                            data.get(i).getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                }

                String modelId = getPageCache().get(modelCacheKey);

                boolean changeFlag = isChange(ids);
                if (changeFlag) {
                    BizRuleHelper.updateCalculateStatus(modelId);
                }
                commitBizRule(modelId);
                refreshList();
            }
        }
        // The edit-confirm callback id is built as "editbizrule|<id>|<name>|<type>" in
        // billListHyperLinkClick. The type is the last part and the name is everything between the
        // id and the type, so any extra '|' stays inside the name.
        // For example, "editbizrule|12|Rule A|1" gives exactly four parts. Fewer parts are
        // reported and logged as a failed view instead of opening the rule.
        if (callBackId.startsWith(EDIT_BIZRULE + '|') && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The limit -1 keeps trailing empty parts, so "editbizrule|12|Rule|" still has four
            // parts with an empty type, which opens the script form. A Yes answer opens the rule
            // read-only.
            String[] split = callBackId.split("\\|", -1);
            if (split.length < 4) {
                getView().showTipNotification(ResManager.loadKDString("传递的参数不正确，请查看操作日志。", "BizRuleListPlugin_70", "fi-bcm-formplugin", new Object[0]));
                writeOperationLog(BizRuleConstant.getOperationView(), callBackId, "", BizRuleConstant.getOperationStatusFail());
            } else {
                editBizRule(split[1], String.join("|", Arrays.copyOfRange(split, 2, split.length - 1)), split[split.length - 1], true);
            }
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        if (!list.getSelectedRows().isEmpty()) {
            // Loads the focused row's reference data to get the rule id, name and type. A double
            // click opens the editor without the lock check that hyperlink clicks perform.
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            String id = dynamicObject.get("bizrule.id").toString();
            String name = dynamicObject.get("bizrule.name").toString();
            String type = dynamicObject.get("bizrule.type").toString();
            editBizRule(id, name, type);
        }
        // The event is cancelled in every case so the platform does not open its own bill form for
        // the row.
        evt.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        DynamicObject row = BillListHyperLinkClickUtil.getDynamicObjectFromEvt(args,
                "bizrule.id,bizrule.name,bizrule.number,bizrule.type");
        // A row that can no longer be found raises the data-not-exist business error.
        if (null == row) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.dataNotExist"), new Object[]{ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin", new Object[0])});
        }
        String bizRuleId = row.getString("bizrule.id");
        String bizRuleName = row.getString("bizrule.name");
        String bizRuleNumber = row.getString("bizrule.number");
        String type = row.getString("bizrule.type");

        try {
            // 检查是否被锁
            boolean lock = MutexServiceHelper.request(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
            if (!lock) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
                if (lockInfo != null && lockInfo.get("userid") != null && !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                    getView().showConfirm(String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。是否继续查看？", "BizRuleListPlugin_66", "fi-bcm-formplugin", new Object[0]), bizRuleNumber, UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(String.format("%s|%s|%s|%s", EDIT_BIZRULE, bizRuleId, bizRuleName, type), this));
                    args.setCancel(true);
                    return;
                }
            }
        } catch (Exception e) {
            // Errors from the lock service are logged and editing continues, as if the lock had
            // been taken.
            log.error("request lock error!", e);
        }
        editBizRule(bizRuleId, bizRuleName, type);
        // Cancelling stops the platform's default hyperlink action, so the only editor opened is
        // the one from editBizRule.
        args.setCancel(true);
        this.writeOperationLog(BizRuleConstant.getOperationView(), bizRuleNumber, bizRuleName, BizRuleConstant.getOperationStatusSuccess());
    }

    private boolean getIsCommon() {
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        boolean isCommon = false;
        // True only when the common-library node "-1" is focused.
        if ("-1".equals(focusNodeId)) {
            isCommon = true;
        }
        return isCommon;
    }

    private void editBizRule(String bizRuleId, String bizRuleName, String type) {
        // Opens the editor in editable mode.
        editBizRule(bizRuleId, bizRuleName, type, false);
    }

    private void editBizRule(String bizRuleId, String bizRuleName, String type, boolean isOnlyRead) {
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        if (null == focusNodeId) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        // Type "2" opens the config editor form, and any other type opens the script editor form.
        if ("2".equals(type)) {
            openParameter.put("formId", "bcm_bizruleentityconfig");
        } else {
            openParameter.put("formId", "bcm_bizruleentity");
        }
        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", getView().getPageId());
        openParameter.put("iscommon", getIsCommon());
        openParameter.put("nodeId", focusNodeId);
        //每个业务规则在单独的页签中打开
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // If the page cache maps this rule id to a page that is still open, that tab is
        // reactivated and shown again with the current caption and read-only flag.
        if (getPageCache().get(bizRuleId) != null) {
            String pageId = getPageCache().get(bizRuleId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                FormShowParameter showParameter = childFormView.getFormShowParameter();
                showParameter.setPageId(pageId);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin", new Object[0]), bizRuleName));
                showParameter.setCustomParam("isOnlyRead", isOnlyRead);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
                showParameter.setCloseCallBack(closeCallBack);
                if (ObjectUtils.isEmpty(parentView)) {
                    getView().showForm(showParameter);

                } else {
                    parentView.showForm(showParameter);
                    getView().sendFormAction(parentView);
                }
                return;
            }
        }

        // Each rule gets its own tab, with the list page id plus the rule id as page id. An
        // existing tab is just activated, so its earlier read-only setting stays.
        String pageId = getView().getPageId() + bizRuleId;
        if (null == mainPageView || null == mainPageView.getView(pageId)) {
            // A new tab is built from openParameter. The close callback "bcm_bizruleentity"
            // refreshes the list when the editor closes.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin", new Object[0]), bizRuleName));
            showParameter.setCustomParam("isOnlyRead", isOnlyRead);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            if (ObjectUtils.isEmpty(parentView)) {
                getView().showForm(showParameter);

            } else {
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // The switch is on the callback's action id. Unknown ids, including the config editor's
        // form id, fall to default and refresh the list.
        switch (actionId) {
            case "bcm_bizruleentity":
                refreshList();
                break;
            case "bizrulesort":
                if ("OK".equals(returnData)) {
                    refreshList();
                }
                break;
            case bar_import:
                if ("OK".equals(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BizRuleListPlugin_53", "fi-bcm-formplugin", new Object[0]));
                    refreshList();
                }
                break;
            //选择了业务规则类型
            case "bcm_ruleconfigtype":
                // The type picker returns the chosen type. Anything other than the config or
                // script type, such as null when it is closed without a choice, opens nothing.
                if (BizRuleTypeEnum.CONFIG.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentityconfig", returnData.toString());
                } else if (BizRuleTypeEnum.SCRIPT.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentity", returnData.toString());
                }
                break;

            default:
                this.refreshList();
        }
    }


    private List<Object> getRuleIdByRuleProcessId(List<Object> idList) {
        QFilter filter = new QFilter("id", QCP.in, idList);
        // Loads each allocation row's rule reference and returns one rule key per row, in load
        // order, keeping duplicates. For example, rows 101 and 102 on rule 7 give [7, 7]. Every
        // row must reference a rule, since getDynamicObject's result is dereferenced.
        DynamicObject[] ruleIds = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule", new QFilter[]{filter});
        return Stream.of(ruleIds).map(v -> v.getDynamicObject("bizrule").getPkValue()).collect(Collectors.toList());
    }


}
