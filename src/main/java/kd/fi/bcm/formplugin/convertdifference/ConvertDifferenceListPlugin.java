/*
 * Runs a list page of bcm_convertdiffentity records with a template tree beside it. The tree is
 * built from template catalogs and templates, narrowed by model, scenario and the user's
 * permissions, and the node in focus narrows the list through setFilter. The page cache links
 * separate events: it holds the serialized tree, the selected node id, the search hits and the
 * search cursor, and later handlers read them back. Toolbar items create, copy, enable, disable,
 * delete, export and import records, and each logs the operation. A hyperlink opens a record's
 * main page in a new tab. handleDys rewrites V formulas in the records it receives so they name
 * every relevant dimension.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

public class ConvertDifferenceListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    /**
     * Page-cache key for the id of the last selected tree node. Node clicks and tree builds write
     * it. The list filter and findCacheNode read it, and opened forms receive it as template_id.
     */
    private static final String NODE_SELECT_TEMPID = "templateselectedNodeId";
    private static final String treeview_template = "treeviewap";
    /**
     * Id of the extra first child node under the root. Selecting it filters the list to records
     * that have no template; it is not a real template id.
     */
    private static final String NOTEMPLATEID = "NOTEMPLATEID123456";
    /**
     * Page-cache key for the JSON list of node ids that the last search matched; null means no
     * search is active.
     */
    private static final String SEARCH_LIST_TEMP = "templist";
    /**
     * Page-cache key for the index of the search hit that currently has focus.
     */
    private static final String TREEFOCUS_TEMP = "tempfocus";
    /**
     * Action id given to the close callback of the main page opened for a newly created record.
     */
    private static String NEWCLOSECALLBACK = "new_closecallback";
    public static final String SCENARIOS = "scenarios";
    public static final String SCENARIONAMES = "scenarionames";

    /**
     * Display caches keyed by record id. setTemplateNameCache refills them each time the list
     * provider fetches a page, and packageData reads them. They stay null until the first fetch.
     */
    private Map<Long, String> templateNameMapCache;
    private Map<Long, String> sceneNameMapCache;

    @Override
    public void initialize() {
        super.initialize();
        // Registers the scenario field as a single-member F7 of type LEAF before the base class
        // sets up its single-member F7s.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The up and down vectors step through the search hits in click.
        addClickListeners("vectorap_up", "vectorap_down");
        TreeView tree = this.getControl(treeview_template);
        tree.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        // On enter, empty input clears the hit list, so the arrows later report that no search is
        // active; other text is lower-cased with the English locale and trimmed before the search.
        search.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getPageCache().put(SEARCH_LIST_TEMP, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            } else {
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        }
        );
    }

    /**
     * 搜索模板
     *
     * @param text
     */
    private void searchMember(String text) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView = this.getControl(treeview_template);
        // This is the tree model that buildLeftTree stored through ache2page; it is null when no
        // tree has been built yet, for example before a model is chosen.
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_template);
        if (treeModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ConvertDifferenceListPlugin_18", "fi-bcm-formplugin"));
            return;
        }
        ITreeNode<?> root = treeModel.getRoot();
        // Matching is a case-insensitive substring test on node names, run over the nodes that
        // seekAllChildrenIf visits below the root; text arrives already lower-cased, so
        // lower-casing it again leaves it unchanged.
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), item -> item.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }
        if (list.size() > 0) {
            // Hits are kept in tree order and the cursor is reset to 0, so the vector arrows start
            // from the first hit.
            this.getPageCache().put(SEARCH_LIST_TEMP, SerializationUtils.toJsonString(list));
            this.getPageCache().put(TREEFOCUS_TEMP, "0");
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            // A hit with no parent gets a null parent id in the TreeNode used for focusing and
            // clicking.
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            //展开其父节点
            while (parentId != null) {
                // Walks up the ancestors and expands each one so the focused hit is visible; the
                // loop stops at the first node whose parent is null.
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                } else {
                    parentId = treeModel.searchByNodeId(temp).getParent().getId();
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ConvertDifferenceListPlugin_18", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Applies the user's saved scenario selection first. The tree is built only when a model
        // value is present, because otherwise initLeftTree would just show a tip.
        refreshBillByUserSelect(getDimKeys(), Boolean.FALSE);
        if (this.getModel().getValue(getModelSign()) != null) {
            initLeftTree();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Every list query is narrowed by the tree selection through getDataFilter and sorted by
        // number, then by modify time.
        e.getQFilters().add(getDataFilter());
        e.setOrderBy("number,modifytime");
    }

    /**
     * Always filters on the model and on the ids that CheckUtil returns for the model and the
     * current scenario, then adds a template condition chosen from the focused tree node. A leaf
     * adds its template ids. A catalog below the root adds its template ids minus the denied ones.
     * The root only excludes denied templates and still admits records without a template. A
     * focused id that is not found in the cached tree adds nothing.
     */
    private QFilter getDataFilter() {
        QFilter qm = new QFilter("model", "=", getModelId());
        Set<Long> ids = CheckUtil.getApplySceneTmpls(getModelId(), getScenarioId(), "bcm_convertdiffentity");
        qm.and("id", "in", ids);
        TreeView treeView = this.getControl(treeview_template);
        // The tree's live focus wins; the cached id is used when the tree state carries no focus.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            // 树上没有焦点节点时取缓存的选中节点
            focusNodeId = getPageCache().get(NODE_SELECT_TEMPID);
        }
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String treeCache = getPageCache().get("treecache");
            // The no-template node needs no tree lookup; it keeps only rows whose template
            // reference is null or 0.
            if (NOTEMPLATEID.equals(focusNodeId)) {
                return qm.and(getNotemplateQFilter());
            }
            // The tree is restored from the serialized copy that initLeftTree stored under
            // treecache.
            TemplateTreeNode cachedTree = (TemplateTreeNode) deSerializedBytes(treeCache);
            TemplateTreeNode selectedNode = findFocusNode(focusNodeId, cachedTree);
            if (selectedNode != null) {
                boolean isLeaf = selectedNode.isLeaf();
                if (isLeaf) {
                    List<Long> ls = TemplateUtil.getTemplateIds(Long.valueOf(focusNodeId));
                    qm.and(new QFilter("multitemplate.fbasedataid", "in", ls));
                } else {
                    // Template ids the user is denied for this model; they are removed from a
                    // catalog's ids and excluded at the root.
                    Set<Long> noPermIds = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", DataTypeEnum.NO);
                    // The root is recognised by its number. When no templates are denied, no
                    // template condition is added, so every record of the model and scenario is
                    // listed.
                    if (selectedNode.getNumber().toLowerCase(Locale.ENGLISH).equals("root")) {
                        if (CollectionUtils.isNotEmpty(noPermIds)) {
                            qm.and(new QFilter("multitemplate.fbasedataid", "not in", noPermIds).or(getNotemplateQFilter()));
                        }
                        return qm;
                    }
                    List<Long> ls = TemplateUtil.getTemplateIds(getModelId(), Long.valueOf(focusNodeId));
                    // removeAll changes ls in place; if a catalog holds only denied templates, the
                    // in-list ends up empty.
                    ls.removeAll(noPermIds);
                    qm.and(new QFilter("multitemplate.fbasedataid", "in", ls));
                }
            }
        }
        return qm;
    }

    /**
     * Matches records whose multi-template entry has no base data id or has id 0. It serves the
     * no-template node and is the alternative condition at the root.
     */
    private QFilter getNotemplateQFilter() {
        return new QFilter("multitemplate.fbasedataid", "is null", null)
                .or("multitemplate.fbasedataid", "=", 0L);
    }

    /**
     * find the selected tree node
     *
     * @param focusNodeId 选中节点ID
     * @param treenode    节点树
     * @return 选中节点
     */
    private TemplateTreeNode findFocusNode(String focusNodeId, TemplateTreeNode treenode) {
        // Depth-first search in child order. It returns the first node whose id equals
        // focusNodeId, or null when the subtree has no match or no children. Children are cast to
        // TemplateTreeNode, so the cached tree must contain only that type.
        String id = treenode.getId();
        if (focusNodeId.equals(id)) {
            return treenode;
        } else {
            List<ITreeNode<Object>> subList = treenode.getChildren();
            if (subList == null || subList.isEmpty()) {
                return null;
            }
            for (ITreeNode<Object> child : subList) {
                TemplateTreeNode n = findFocusNode(focusNodeId, (TemplateTreeNode) child);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the template display type rebuilds only the tree; the list is not refreshed
        // here.
        if ("showtmptype".equals(key)) {
            initLeftTree();
        } else if ("model".equals(key)) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            // A cleared model is not kept; the value cached under KEY_MODEL_ID is written back to
            // the field.
            if (modelId != null) {
                // Clears dependent selections through the base helper, then rebuilds the tree and
                // refreshes the list for the new model.
                propertyChangedModelUse(getDimKeys());
                initLeftTree();
                refreshBillList();
            } else {
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }
        } else if ("scenario".equals(key)) {
            String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
            // The tree and list are rebuilt even when the scenario is cleared; getScenarioId then
            // yields 0, which setScenarioFilter and getDataFilter treat as no scenario.
            initLeftTree();
            refreshBillList();
            if (scenarioId != null) {
                // Only a non-null scenario is saved as the user's selection; the page cache always
                // receives the new id, which may be null.
                savetUserSelectWhenOtherChange("scenario", new UserSelectModel());
            }
            this.getPageCache().put("KEY_SCENARIO_ID", scenarioId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            //新增
            case "bar_new":
                newConvertDiff();
                break;
            //刷新
            case "bar_refresh":
                // Refresh rebuilds the tree first, so the list filter reads the newly cached tree.
                refreshTree();
                refreshBillList();
                break;
            //启用
            case "bar_enable":
                enable(true);
                break;
            //禁用
            case "bar_disable":
                enable(false);
                break;
            //删除
            case "bar_delete":
                delete();
                break;
            //复制
            case "bar_copy":
                copy();
                // Copy saves new records, so the list is refreshed to show them.
                refreshBillList();
                break;
            //导出
            case "bar_export":
                try {
                    // Sets authDownloadFileFlag on the form parameter before exporting.
                    this.getView().getFormShowParameter().setCustomParam("authDownloadFileFlag", 1);
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection ls = billList.getSelectedRows();
                    if (!ls.isEmpty()) {
                        // Only the selected rows are exported, filtered by their primary keys.
                        List<Object> collect = ls.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                        exportData("bcm_convertdiffentity", new QFilter("id", "in", collect).toArray(),
                                ResManager.loadKDString("折算差设置导出", "ConvertDifferenceListPlugin_47", "fi-bcm-formplugin"));
                        writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择记录。", "ConvertDifferenceListPlugin_19", "fi-bcm-formplugin"));
                    }
                } catch (Exception e) {
                    // Any failure during export logs a failed export and is rethrown as a business
                    // exception that carries only the message.
                    writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.FAIL.getName());
                    throw new KDBizException(e.getMessage());
                }
                break;
            //导入
            case "bar_import":
                // The callback id is the import plugin's simple class name; closedCallBack
                // compares against it to show success and refresh.
                CloseCallBack closeCallBack = new CloseCallBack(this, "ConvertDiffImportPlugin");
                String listName = ResManager.loadKDString("折算差", "ConvertDifferenceListPlugin_20", "fi-bcm-formplugin");
                ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
                AbsCommonImport.invokeOperation("bcm_convertdiffentity", "kd.fi.bcm.formplugin.convertdifference.ConvertDiffImportPlugin", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
                break;
            default:
                break;
        }
    }

    /**
     * Makes every V formula in both formula templates name each model dimension outside the seven
     * types in nonNeed, using that dimension's None member. A record whose formulas change is
     * replaced in the array by a deep clone, and template entries without base data are dropped
     * from every record.
     */
    @Override
    public void handleDys(DynamicObject[] dys) {
        // Deep clone so that only a copy is modified when a formula changes; the copy then
        // replaces the array slot.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Maps each dimension short number of the model to its dimension number, used for the
        // member lookups below.
        Map<String, String> dimShortNumMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getModelId()));
        HashSet<String> nonNeed = Sets.newHashSet(DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.MYCOMPANY.getShortNumber(), DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber());
        // dims holds every short number not listed in nonNeed; a V formula must mention each of
        // these.
        Set<String> dims = dimShortNumMap.keySet().stream().filter(e -> !nonNeed.contains(e)).collect(Collectors.toSet());
        Map<String, String> dimNoneMaps = new HashMap<>(16);
        // For each such dimension, the member numbered shortNum + "None" is looked up. When found,
        // dimNoneMaps gets shortNum mapped to shortNum + "." + member number, the text that is
        // appended as a V parameter. Dimensions without such a member are never appended.
        dims.forEach(shortNum -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimShortNumMap.get(shortNum), shortNum + "None");
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                dimNoneMaps.put(shortNum, shortNum + "." + node.getNumber());
            }
        });
        DynamicObject dy = null;
        for (int i = 0; i < dys.length; i++) {
            dy = dys[i];
            String rightformula = replaceVformula(dy.getString("rformulatemp"), dims, dimNoneMaps);
            String leftformula = replaceVformula(dy.getString("lformulatemp"), dims, dimNoneMaps);
            // A record is cloned at most once, and only when either formula came back non-null.
            if (rightformula != null || leftformula != null) {
                dy = (DynamicObject) cloneUtils.clone(dys[i]);
                dys[i] = dy;
            }
            if (rightformula != null) {
                dy.set("rformulatemp", rightformula);
            }
            if (leftformula != null) {
                dy.set("lformulatemp", leftformula);
            }
            DynamicObjectCollection multitemplate = dy.getDynamicObjectCollection("multitemplate");
            if (CollectionUtils.isNotEmpty(multitemplate)) {
                // Template entries without base data are removed from each record whether or not
                // it changed; for a record that was not cloned, this edits the object that was
                // passed in.
                multitemplate.removeIf(e -> e.get("fbasedataid") == null);
            }
        }

    }

    /**
     * Returns the formula with each V call completed by the None member of every dimension it
     * lacks, or null when nothing was recorded, which includes numeric formulas. Example: with
     * dims {A, B} and a call whose only string parameter is A.x, B is missing, so A's None text is
     * not added but B's is appended, and the old call text maps to the new text.
     */
    private String replaceVformula(String formula, Set<String> dims, Map<String, String> dimNoneMaps) {
        if (NumberUtils.isNumber(formula)) {
            return null;
        }
        Map<String, String> replaceMap = new HashMap<>(16);
        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
        List<IFormula> v = poolMng.pull("V");
        String vstr = null;
        for (IFormula vformula : v) {
            if (vformula instanceof VFormula) {
                // A fresh copy for each V call; removing the part before the first dot of each
                // string parameter leaves only the dimensions the call omits.
                Set<String> repairDims = new HashSet<>(dims);
                for (ParamItem paramItem : vformula.getParamList()) {
                    if (paramItem.getParam() != null && paramItem.getParam() instanceof StringExpr) {
                        String[] split = ((StringExpr) paramItem.getParam()).getValue().split("\\.");
                        repairDims.remove(split[0]);
                    }
                }

                // The text is captured before parameters are appended, so it matches the call as
                // written in the original formula.
                vstr = vformula.toString();
                if (!repairDims.isEmpty()) {
                    repairDims.forEach(e -> {
                        if (dimNoneMaps.containsKey(e)) {
                            vformula.getParamList().add(new ParamItem(new StringExpr(dimNoneMaps.get(e))));
                        }
                    });
                    // An entry is recorded whenever a dimension is missing, even if none of them
                    // could be appended. The text then maps to itself, yet the method still
                    // returns non-null and the record is cloned.
                    replaceMap.put(vstr, vformula.toString());
                }
            }
        }
        if (!replaceMap.isEmpty()) {
            for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                // String.replace swaps every occurrence, so one entry rewrites identical V calls
                // wherever they appear.
                formula = formula.replace(entry.getKey(), entry.getValue());
            }
            return formula;
        }
        return null;
    }

    /**
     * Loads the selected records in full, clones them, and saves the clones with a new number, a
     * unique copy name and status 0, the same status that enable(false) writes. Empty selection
     * only shows a tip.
     */
    private void copy() {
        DynamicObject[] records = loadSelectedRecords();
        if (records != null && records.length != 0) {
            DynamicObject[] copyDy = new DynamicObject[records.length];
            for (int i = 0; i < records.length; i++) {
                copyDy[i] = (DynamicObject) OrmUtils.clone(records[i], false, true);
            }
            try {
                // One code-rule number is requested per record; if the array comes back shorter,
                // the remaining copies fall back to the copy suffix.
                String[] codeeNumbers = CodeRuleUtil.getBatchCodeRuleNumber("bcm_convertdiffentity", "createtime", records.length);
                for (int i = 0; i < copyDy.length; i++) {
                    DynamicObject dyn = copyDy[i];
                    String codeRuleNumber = null;
                    if (codeeNumbers.length >= i + 1) {
                        codeRuleNumber = codeeNumbers[i];
                    }
                    if (codeRuleNumber == null) {
                        // Without a code-rule number, a number longer than 56 characters keeps its
                        // first 55 and gets copy appended. For example, a 60-character number
                        // becomes 59 characters, and a 10-character one becomes 14.
                        dyn.set("number", dyn.getString("number").length() > 56 ? dyn.getString("number").substring(0, 55) + "copy" : dyn.getString("number") + "copy");
                    } else {
                        dyn.set("number", codeRuleNumber);
                    }
                    // The copy name comes from CreateCopyNameUtil, checked against records of the
                    // same model.
                    dyn.set("name", new LocaleString(
                            CreateCopyNameUtil.createCopyName(dyn.getString("name"), "copy", "bcm_convertdiffentity", new QFBuilder("model", "=", getValue("model_id")))));
                    dyn.set("status", "0");
                }
                SaveServiceHelper.save(copyDy);
                // Up to 20 records are logged one by one; above that, a single entry names the
                // first record with a count suffix. The logged number and name are those of the
                // source records, not of the copies.
                if (records.length <= 20) {
                    for (DynamicObject dyn : records) {
                        writeOperationLog(OpItemEnum.COPY.getName(), dyn.getString("number"), dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
                    }
                } else {
                    DynamicObject dyn = records[0];
                    String andsoon = String.format(ResManager.loadKDString("等%s条", "ConvertDifferenceListPlugin_38", "fi-bcm-formplugin"), records.length);
                    writeOperationLog(OpItemEnum.COPY.getName(), dyn.getString("number"), dyn.getString("name") + andsoon, ResultStatusEnum.SUCCESS.getName());
                }
            } catch (Exception e) {
                // Any failure logs one failed entry naming the first source record and the count,
                // then rethrows as a business exception.
                DynamicObject dyn = records[0];
                String andsoon = String.format(ResManager.loadKDString("等%s条", "ConvertDifferenceListPlugin_38", "fi-bcm-formplugin"), records.length);
                writeOperationLog(OpItemEnum.COPY.getName(), dyn.getString("number"), dyn.getString("name") + andsoon, ResultStatusEnum.FAIL.getName());
                throw new KDBizException(e.getMessage());
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的记录。", "ConvertDifferenceListPlugin_21", "fi-bcm-formplugin"));
        }
    }

    /**
     * Primary keys of the selected rows, collected into a set, which drops duplicates.
     */
    private Set<Object> getSelectedRowIds() {
        Set<Object> set = new HashSet<>(10);
        BillList billList = this.getControl("billlistap");
        for (ListSelectedRow row : billList.getSelectedRows()) set.add(row.getPrimaryKeyValue());
        return set;
    }

    /**
     * Queries only id, number and name of the selected rows, which is enough for the operation
     * log; an empty selection returns an empty collection without querying.
     */
    private DynamicObjectCollection getSelectedRecords() {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()) {
            return new DynamicObjectCollection();
        } else {
            QFilter qf = new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues());
            return QueryServiceHelper.query("bcm_convertdiffentity", "id,number,name", qf.toArray());
        }
    }

    /**
     * Loads the full selected records using the list's entity type; an empty selection yields an
     * empty array, never null.
     */
    private DynamicObject[] loadSelectedRecords() {
        BillList billList = this.getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()) {
            return new DynamicObject[0];
        } else {
            return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
        }
    }

    /**
     * Only asks for confirmation; the delete itself runs in confirmCallBack under the id
     * confirm_delete.
     */
    private void delete() {
        BillList entryGrid = this.getControl("billlistap");
        ListSelectedRowCollection idxs = entryGrid.getSelectedRows();
        if (idxs != null && idxs.size() != 0) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "ConvertDifferenceListPlugin_34", "fi-bcm-formplugin", new Object[0]), idxs.size()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_delete", this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ConvertDifferenceListPlugin_33", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        int result = evt.getResult().getValue();
        //confirm delete
        if ("confirm_delete".equals(callBackId) && result == 6) {
            // Runs only for the confirm_delete callback with result value 6. Number and name are
            // read before deleting, so the log can still name the deleted rows.
            DynamicObjectCollection data = getSelectedRecords();
            DeleteServiceHelper.delete("bcm_convertdiffentity", new QFBuilder("id", "in", getSelectedRowIds().toArray()).toArray());
            // Same logging rule as copy: one entry per row up to 20, otherwise one summarising
            // entry.
            if (data.size() <= 20) {
                for (DynamicObject dyn : data) {
                    writeOperationLog(OpItemEnum.DELETE.getName(), dyn.getString("number"), dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
                }
            } else {
                DynamicObject dyn = data.get(0);
                String andsoon = String.format(ResManager.loadKDString("等%s条", "ConvertDifferenceListPlugin_38", "fi-bcm-formplugin"), data.size());
                writeOperationLog(OpItemEnum.DELETE.getName(), dyn.getString("number"), dyn.getString("name") + andsoon, ResultStatusEnum.SUCCESS.getName());
            }
            refreshBillList();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling and opens the record's main page instead.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        IFormView mainPageView = this.getView().getMainView();
        // The page id joins this page's id with the record key, so each record gets one tab; a
        // second click re-activates that tab instead of opening another.
        String pageId = this.getView().getPageId() + list.getFocusRowPkId().toString();
        IFormView parentView = this.getView().getParentView();
        if ((mainPageView != null) && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("bcm_convertdiffmainpage");
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            formShowParameter.setCustomParam("pkid", list.getFocusRowPkId().toString());
            formShowParameter.setCustomParam("type", "edit");
            // The record's template ids are passed under temp as serialized MultiTemplateModel
            // objects.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "bcm_convertdiffentity", "multitemplate");
            ArrayList<MultiTemplateModel> templs = new ArrayList<>();
            for (DynamicObject object : dy.getDynamicObjectCollection("multitemplate")) {
                templs.add(new MultiTemplateModel(object.getLong("fbasedataid.id")));
            }
            formShowParameter.setCustomParam("temp", toByteSerialized(templs));
            formShowParameter.setCaption(ResManager.loadKDString("折算差基本信息", "ConvertDifferenceListPlugin_36", "fi-bcm-formplugin"));
            // template_id carries the currently selected tree node.
            formShowParameter.setCustomParam("template_id", getPageCache().get(NODE_SELECT_TEMPID));
            CloseCallBack cb = new CloseCallBack(this, "bcm_convertdiffmainpage");
            formShowParameter.setCloseCallBack(cb);
            formShowParameter.setPageId(pageId);
            // When this view is embedded in a parent view, the parent shows the form and the
            // action is sent to it; otherwise this view shows the form.
            if (parentView != null) {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            } else {
                this.getView().showForm(formShowParameter);
            }

        }
        //记录点击详情的日志
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "bcm_convertdiffentity", "number,name");
        // A lookup is logged on every click, whether an existing tab was re-activated or a new one
        // opened.
        writeOperationLog(OpItemEnum.LOOKUP.getName(), dyn.getString("number"), dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Sets status 1 to enable or 0 to disable on the selected records, stamping modifier and
     * modify time. Records already in the target status are skipped; for example, enabling three
     * rows of which one is already enabled saves and logs two. If every row is skipped, an empty
     * array is saved, nothing is logged, and success is still shown.
     */
    private void enable(boolean isEnable) {
        DynamicObject[] dyns = loadSelectedRecords();
        if (dyns.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ConvertDifferenceListPlugin_33", "fi-bcm-formplugin"));
        } else {
            String status = isEnable ? "1" : "0";
            String opName = isEnable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
            ArrayList<DynamicObject> data = new ArrayList<>();
            // The user and time are read once, so every updated row gets the same stamp.
            long userId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            for (DynamicObject dyn : dyns) {
                if (!status.equals(dyn.getString("status"))) {
                    dyn.set("status", status);
                    dyn.set("modifier", userId);
                    dyn.set("modifytime", now);
                    data.add(dyn);
                }
            }
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
            if (data.size() <= 20) {
                for (DynamicObject dyn : data) {
                    writeOperationLog(opName, dyn.getString("number"), dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
                }
            } else {
                DynamicObject dyn = data.get(0);
                String andsoon = String.format(ResManager.loadKDString("等%s条", "ConvertDifferenceListPlugin_38", "fi-bcm-formplugin"), data.size());
                writeOperationLog(opName, dyn.getString("number"), dyn.getString("name") + andsoon, ResultStatusEnum.SUCCESS.getName());
            }
            this.getView().showSuccessNotification(opName + ResultStatusEnum.SUCCESS.getName());
            refreshBillList();
        }
    }

    /**
     * 模板搜索结果的上下箭头切换
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Vector) evt.getSource()).getKey();
        // Steps the search cursor through the hits stored by searchMember and focuses the hit at
        // the new index.
        if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
            // A model must be chosen before navigating.
            if (getModelId() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
            }
            int rowCount = 0;
            TreeView treeView = this.getControl(treeview_template);
            TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_template);
            String rowcache = this.getPageCache().get(SEARCH_LIST_TEMP);
            String count = this.getPageCache().get(TREEFOCUS_TEMP);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            // No cached hits means no search has run or the last input was empty.
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ConvertDifferenceListPlugin_39", "fi-bcm-formplugin"));
                return;
            }
            // The hits were stored as JSON; String.valueOf below turns an element into a node id
            // whatever element type the parser returns.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            if ("vectorap_up".equals(key)) {
                // The cursor stays between 0 and size minus 1. With three hits, pressing down at
                // index 2 or up at index 0 only shows a tip.
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ConvertDifferenceListPlugin_40", "fi-bcm-formplugin"));
                    return;
                } else {
                    rowCount--;
                }
            } else if ("vectorap_down".equals(key)) {
                if (rowList.size() - 1 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ConvertDifferenceListPlugin_41", "fi-bcm-formplugin"));
                    return;
                } else {
                    rowCount++;
                }
            }
            //高亮显示树节点
            String focusnode = String.valueOf(rowList.get(rowCount));
            // The new index is saved before focusing, so the next arrow press continues from it.
            this.getPageCache().put(TREEFOCUS_TEMP, String.valueOf(rowCount));
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            //展开其父节点
            while (parentId != null) {
                // Same ancestor expansion as in searchMember.
                String temp = parentId;
                treeView.expand(temp);
                if (treeModel.searchByNodeId(temp).getParent() == null) {
                    break;
                } else {
                    parentId = treeModel.searchByNodeId(temp).getParent().getId();
                }
            }
        }
    }

    /**
     * Rebuilds both display maps for the records of the current page. Template names are joined by
     * ";", and scenario settings are formatted by PaperTemplateSceneSettingHelper and also joined
     * by ";". An empty page leaves both maps empty rather than null.
     */
    private void setTemplateNameCache(DynamicObjectCollection docs) {
        templateNameMapCache = new HashMap<>(32);
        sceneNameMapCache = new HashMap<>(32);
        if (CollectionUtils.isNotEmpty(docs)) {
            List<Long> ids = docs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Loads the template and scenario entry fields for all of the page's ids in one query.
            DynamicObject[] data = BusinessDataServiceHelper.load("bcm_convertdiffentity",
                    "multitemplate,scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope", new QFilter("id", "in", ids).toArray());
            for (DynamicObject conEntiry : data) {
                DynamicObjectCollection tpls = conEntiry.getDynamicObjectCollection("multitemplate");
                DynamicObjectCollection scenes = conEntiry.getDynamicObjectCollection(SCENARIOS);
                templateNameMapCache.put(conEntiry.getLong("id"), DynUtils.joinString(";", "fbasedataid.name", tpls));
                StringJoiner stringJoiner = new StringJoiner(";");
                for (DynamicObject dyn : scenes) {
                    stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(dyn.getString("scenariomeb.number"), dyn.getString("scenariomeb.name"), dyn.getString("scenarioscope"), dyn.getString("isexcept")));
                }
                sceneNameMapCache.put(conEntiry.getLong("id"), stringJoiner.toString());
            }
        }

    }

    /**
     * Overridden with an empty body, so the superclass version does not run for this list.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

    }

    /**
     * Overridden with an empty body, so the superclass version does not run for this list.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each fetched page refreshes the display caches before
        // packageData formats its rows.
        args.setListDataProvider(new ListDataProvider() {
                                     @Override
                                     public DynamicObjectCollection getData(int start, int limit) {
                                         DynamicObjectCollection docs = super.getData(start, limit);
                                         setTemplateNameCache(docs);
                                         return docs;
                                     }
                                 }
        );
    }

    @Override
    public void packageData(PackageDataEvent e) {
        String key = ((AbstractColumnDesc) e.getSource()).getKey();
        // Fills the two computed columns from the caches; other columns keep their values, and
        // while the caches are null nothing is set.
        if ("multitemplatetext".equals(key) && templateNameMapCache != null) {
            e.setFormatValue(templateNameMapCache.get(e.getRowData().getLong("id")));
        } else if ("scenarioset".equals(key) && sceneNameMapCache != null) {
            e.setFormatValue(sceneNameMapCache.get(e.getRowData().getLong("id")));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every F7 except the model field is blocked until a model is chosen; the model field
        // itself is always allowed.
        if (!getModelSign().equals(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey())
                && getModelId() == 0L) {
            beforeF7SelectEvent.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
        }
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * Opens the modal info form with the model, the scenario and the selected tree node; its
     * result arrives in closedCallBack under action id bcm_convertdiffinfo. Without a model, only
     * a tip is shown.
     */
    private void newConvertDiff() {
        if (this.getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ConvertDifferenceListPlugin_42", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_convertdiffinfo");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
        String tpid = getPageCache().get(NODE_SELECT_TEMPID);

        formShowParameter.setCustomParam("template_id", tpid);
        formShowParameter.setCaption(ResManager.loadKDString("折算差基本信息", "ConvertDifferenceListPlugin_36", "fi-bcm-formplugin"));
        CloseCallBack cb = new CloseCallBack(this, "bcm_convertdiffinfo");
        formShowParameter.setCloseCallBack(cb);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns 0 when no scenario is set; callers treat 0 as no scenario.
     */
    private long getScenarioId() {
        DynamicObject d = this.getModel().getDataEntity().getDynamicObject("scenario");
        return d == null ? 0L : d.getLong("id");
    }

    private void refreshTree() {
        initLeftTree();
    }

    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        // Clears the selection before reloading, so later toolbar actions start from an empty
        // selection under the new filter.
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // An empty id is ignored; otherwise the id is cached for getDataFilter and the list is
        // refreshed.
        String selectedNodeId = (String) event.getNodeId();
        if (selectedNodeId.isEmpty()) {
            return;
        }
        treeNodeClickCache(selectedNodeId);
        refreshBillList();
    }

    private void treeNodeClickCache(String selectedNodeId) {
        this.getPageCache().put(NODE_SELECT_TEMPID, selectedNodeId);
    }

    /**
     * Rebuilds the template tree from the model's catalogs and from the model's templates with
     * usage 1, status 1, a type other than MSN and no denial for the user, then filters them by
     * scenario. A no-template node goes first under the root, and the root is serialized to page
     * key treecache for getDataFilter.
     */
    private void initLeftTree() {
        if (isNoModel()) {
            return;
        }
        long modelId = this.getModelId();
        DynamicObjectCollection rootNodeList = getTempTreeListCollection(modelId);
        TemplateTreeNode root = new TemplateTreeNode("root",
                ResManager.loadKDString("全部", "ConvertDifferenceListPlugin_44", "fi-bcm-formplugin"));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("usage", "=", "1");
        qfBuilder.add("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
        qfBuilder.add("status", "=", "1");
        Set<Long> noPermTemplateIds = PermClassCache.getPermClassIds(modelId, "bcm_templateentity", DataTypeEnum.NO);
        if (CollectionUtils.isNotEmpty(noPermTemplateIds)) {
            qfBuilder.add("id", "not in", noPermTemplateIds);
        }
        String showType = (String) this.getModel().getValue("showtmptype");
        // setScenarioFilter is passed as a callback that prunes the template collection before the
        // tree is assembled.
        root = TreeBuilder.getTemplateTreeNew(rootNodeList, root, qfBuilder::toArray, showType, this::setScenarioFilter);
        TemplateTreeNode child = new TemplateTreeNode(NOTEMPLATEID, ResManager.loadKDString("不区分模板", "ConvertDifferenceListPlugin_45", "fi-bcm-formplugin"), "TemplateNone", false);
        child.setParent(root);
        // Index 0 puts the no-template node before all catalogs.
        root.getChildren().add(0, child);
        root.SetIsOpened(true);
        buildLeftTree(root);
        getPageCache().put("treecache", toByteSerialized(root));
    }

    /**
     * Removes templates from templateColl in place. With a scenario chosen, templates whose
     * scenario range does not include it are removed. With none chosen, the scenario members the
     * user has no permission on are computed, and templates whose range falls in them according to
     * isInnerRangeBatch are removed; if no member is denied, nothing is removed.
     */
    private void setScenarioFilter(DynamicObjectCollection templateColl) {
        ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : templateColl) {
            ids.add(dynamicObject.getLong("id"));
        }
        Long cpId = getScenarioId();
        Long modelId = this.getModelId();
        Set<Long> noPermSceneIds = new HashSet<>(8);
        if (cpId == 0) {
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Set<Long> allSceneIds = MemberReader.getAllNodeFromCache("bcm_scenemembertree", modelId).keySet();
            noPermSceneIds = permissionService.matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Scenario"), "bcm_scenemembertree", allSceneIds);
        }

        // Range models for all candidate template ids are loaded in one call.
        List<TemplateModel> templist = TemplateRangeService.getTemplateModels(ids, getModelId(), false, true);
        Set<Long> notInSet = new HashSet<>();
        for (TemplateModel templateModel : templist) {

            if (cpId != 0 && !TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, cpId)) {
                notInSet.add(templateModel.getId());
                continue;
            }
            if (cpId == 0 && !noPermSceneIds.isEmpty() && TemplateRangeService.isInnerRangeBatch("bcm_scenemembertree", templateModel, noPermSceneIds)) {
                notInSet.add(templateModel.getId());
            }

        }
        // Removal goes through the iterator because the collection is being iterated at the same
        // time.
        for (Iterator<DynamicObject> it = templateColl.iterator(); it.hasNext(); ) {
            DynamicObject object = it.next();
            long templateId = object.getLong("id");
            if (notInSet.contains(templateId)) {
                it.remove();
            }
        }
    }

    /**
     * build the left tree
     */
    @SuppressWarnings({"rawtypes"})
    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(treeview_template);
        if (root != null) {
            // A tree model over the built nodes produces the node structure the tree view
            // displays.
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // 先全部收起，再展开0级节点
            nodeRoot.iterate(999, node -> node.setIsOpened(false));
            nodeRoot.iterate(0, node -> node.setIsOpened(true));
            // When the root has no children list, nothing is focused and the model is not cached,
            // so search and the arrows find no tree.
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = this.findCacheNode(nodeRoot);
            tree.focusNode(selectnode);
            // The focused id is cached again; after a rebuild, the selection falls back to the
            // root when the old node no longer exists.
            this.getPageCache().put(NODE_SELECT_TEMPID, selectnode.getId());
            // Stores the tree model in the page cache under the tree key, where searchMember and
            // click read it.
            treemodel.ache2page(this.getPageCache(), treeview_template);
        }
    }

    /**
     * this method is to focus on the cached node after freshing the tree
     *
     * @param root TreeNode
     * @return TreeNode
     */
    private TreeNode findCacheNode(TreeNode root) {
        // If the cached id names a node below the root, every node on its path is opened and the
        // last path node is returned. Otherwise, including when no id is cached or no path is
        // found, a node with parent id 0 carrying the root's id and text is returned.
        String selectNode = null;
        selectNode = this.getPageCache().get(NODE_SELECT_TEMPID);
        if (selectNode != null) {
            if (!selectNode.equals(root.getId())) {
                // 递归找下，然后把父路径下的所有节点都展开
                List<TreeNode> childPathNodes = root.getChildPathNodes(selectNode);
                childPathNodes.forEach(pathNode -> pathNode.setIsOpened(true));
                if (!childPathNodes.isEmpty()) {
                    return childPathNodes.get(childPathNodes.size() - 1);
                }
            }
        }
        return new TreeNode("0", root.getId(), root.getText());
    }

    /**
     * Template catalogs ordered by sequence; with model id 0, no conditions are added.
     */
    private DynamicObjectCollection getTempTreeListCollection(long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        if (modelId != 0L) {
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
        }
        return ReportListUtil.getCollection("bcm_templatecatalog", qfBuilder.toArray(), "sequence");
    }

    /**
     * Dimension fields restored from the user's saved selection and reset on model change.
     */
    public List<String> getDimKeys() {
        return Lists.newArrayList("scenario");
    }

    private boolean isNoScenario() {
        return this.getModel().getValue("scenario") == null;
    }

    /**
     * Returns true and shows a tip when the model value is empty.
     */
    private boolean isNoModel() {
        if (this.getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "ConvertDifferenceListPlugin_42", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The info form returns a serialized JSON string; its fields become parameters of the main
        // page, opened in a new tab as a new record.
        if ("bcm_convertdiffinfo".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            String jstr = (String) deSerializedBytes((String) e.getReturnData());
            //打开新的页面
            Map<String, Object> param = new HashMap<>();
            param.put("baseinfo", jstr);
            JSONObject jo = JSON.parseObject(jstr);
            param.put("name", jo.get("name"));
            param.put("number", jo.get("number"));
            param.put("isNew", Boolean.TRUE);
            ArrayList<MultiTemplateModel> templs = new ArrayList<>();
            // Template ids from multitemplate become MultiTemplateModel entries, serialized under
            // temp just as in the hyperlink path.
            for (Object multitemplate : jo.getJSONArray("multitemplate")) {
                templs.add(new MultiTemplateModel((Long) multitemplate));
            }
            param.put("temp", toByteSerialized(templs));
            long fromchkupid = jo.getLongValue("fromchkupid");
            // fromchkupid is passed only when it is nonzero.
            if (fromchkupid != 0L) {
                param.put("fromchkupid", jo.getLongValue("fromchkupid"));
            }
            param.put("KEY_MODEL_ID", getModelId());
            param.put("KEY_SCENARIO_ID", getScenarioId());
            param.put(SCENARIOS, jo.get(SCENARIOS));
            param.put(SCENARIONAMES, jo.get(SCENARIONAMES));
            CloseCallBack callBack = new CloseCallBack(this, NEWCLOSECALLBACK);
            showFormParameter("bcm_convertdiffmainpage", param, ShowType.MainNewTabPage, callBack);

        }
        // Import callback: any non-null return data shows success and refreshes the list.
        if (ConvertDiffImportPlugin.class.getSimpleName().equals(e.getActionId()) && e.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "ConvertDifferenceListPlugin_46", "fi-bcm-formplugin"));
            this.refreshBillList();
        }
    }

    /**
     * Opens the given form with the parameters and show type; the close callback is set only when
     * one is given.
     */
    private void showFormParameter(String entity, Map<String, Object> params, ShowType showType, CloseCallBack callBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(showType);
        formShowParameter.setFormId(entity);
        formShowParameter.setCustomParams(params);
        if (callBack != null) {
            formShowParameter.setCloseCallBack(callBack);
        }
        getView().showForm(formShowParameter);
    }
}
