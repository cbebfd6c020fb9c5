/*
 * Drives a dialog for picking and editing the formulas used in investment report sheets, and
 * returns the finished formula text to the page that opened it. On new data it fills the catalog
 * combo and a flat formula tree, both limited to the permitted formulas, and focuses the first
 * node so its description shows. A formula can be added in two ways. Confirming with an empty
 * text, or double-clicking a node, opens that formula's guide form and appends the result. The
 * formula button parses the current text and opens a list form, after which a chosen function is
 * replaced in place. The page cache holds the serialized tree nodes for search and the "rowSelect"
 * index that decides between appending and replacing.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * description: 报表类型公式设置插件
 */
public class InvestRptFormulaPlugin extends AbstractBaseFormPlugin {


    /**
     * Maps each operator button key to the text it inserts, filled in initialize. Because the map
     * is static, every instance shares it, and each initialize puts the same five entries again.
     */
    private static final Map<String, String> operationCharacter = new HashMap<>();
    /**
     * Endings checked by buildAndReturn. Only the last single character of the old text is
     * compared, so the one-character entries decide whether " + " is inserted.
     */
    private static final String[] operators =  new String[] {"+","-","*","/","<>"};
    /**
     * Page-cache key under which setFormulaTree stores the Base64-serialized list of tree nodes
     * currently shown; searchAndFocusNode reads it back.
     */
    private static final String catalog_list = "CATALOG_LIST";
    /**
     * 高级/参数录入控件
     */
    private static final String TEXT_AREA = "txtadvance";
    /**
     * 高级/参数录入tag
     */
    private static final String TEXT_AREA_TAG = "txtadvance_tag";
    /**
     * 公式向导编辑单据---根据公式类型/公式内容显示向导界面
     */
    private static final String RPTMODEL_EDIT = "bcm_invrptformulaedit";
    /**
     * 公式向导编辑单据的回调标识
     */
    private static final String RPT_CALLBACK = "formulaedit";
    /**
     * Close-callback id for a guide opened from the list form's "formulaedit" result; its returned
     * formula replaces one function in the text instead of being appended.
     */
    private static final String RPT_UPDATE_FORMULA = "updateFormula";
    /**
     * Custom-parameter key set to true when opening the guides for v, esp, p and desp.
     */
    public static final String IS_DRAFT = "is_draft";


    /**
     * Each entry is a map read here through the keys "number", "name" and "catalog". The method is
     * protected, so a subclass can supply a different list.
     */
    protected List<Map<String, String>> getFormulaList() {
        return InvestFormulaRegisterHelper.getInvestShowFxPlanelFormulaList();
    }

    private List<Map<String, String>> getCatalogList() {
        return FormulaConfig.getInstance().getCatalogList();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, String>> formulaList = getFormulaList();
        // Sorts the returned list in place by formula number, ignoring case. The catalog loop
        // below does not depend on this order.
        formulaList.sort((o1, o2) -> o1.get("number").compareToIgnoreCase(o2.get("number")));
        ComboEdit comboEdit = this.getControl("cmbtype");
        List<ComboItem> items = new ArrayList<>(10);
        List<String> cats = getCatalogFilter();
        List<Map<String, String>> catalogList = getCatalogList();
        for (Map<String, String> catalog : catalogList) {
            // A catalog is offered only if it is "all" or it is the catalog of at least one
            // formula that passes getFormulaFilter.
            if (cats.contains(catalog.get("number"))){//分类按照公式配置要过滤未配置公式的目录
                String number = catalog.get("number");
                // Hyphens become underscores only in the resource key; the combo value keeps the
                // raw number. For example, "a-b" is looked up as "InvestRptFormulaPlugin_a_b".
                if (number.contains("-")) {
                    number = catalog.get("number").replace("-", "_");
                }
                String name = ResManager.loadKDString(catalog.get("name"), "InvestRptFormulaPlugin_" + number, "fi-bcm-formplugin", new Object[0]);
                items.add(new ComboItem(new LocaleString(name), catalog.get("number")));
            }
        }
        comboEdit.setComboItems(items);
        // The initial type is "all", and the tree is built explicitly for it on the next line.
        this.getModel().setValue("cmbtype", "all");
        setFormulaTree("all");
        //回显参数
        Object txtadvance = this.getFormCustomParam(TEXT_AREA);
        if (txtadvance!=null) {
            this.getModel().setValue(TEXT_AREA_TAG, txtadvance);
        }
    }

    /**
     * 获取公式的过滤列表（一级）
     */
    private List<String> getFormulaFilter() {
        // An explicit comma-separated "filter" parameter wins. For example, "v,p" allows only the
        // v and p formulas.
        String filter = (String) this.getFormCustomParam("filter");
        List<String> filters = new ArrayList<>();
        if (StringUtils.isNotEmpty(filter)) {
            // Arrays.asList gives a fixed-size list; it is only read afterwards.
            filters = Arrays.asList(filter.split(","));
        } else {
            List<Map<String, String>> formulaList = getFormulaList();
            for (Map<String, String> formula : formulaList) {
                String formulaNum = formula.get("number");
                // Without a filter, every registered formula is allowed except rptdate and
                // rptinfo.
                if (!formulaNum.equals("rptdate") && !formulaNum.equals("rptinfo")){
                    filters.add(formulaNum);
                }
            }
        }
        return filters;
    }

    /**
     * Collects "all" plus the catalog of each allowed formula. A catalog can appear more than
     * once, which is harmless because callers only use contains.
     */
    private List<String> getCatalogFilter() {
        List<String> formulas = getFormulaFilter();
        List<String> filters = new ArrayList<>();
        filters.add("all");
        List<Map<String, String>> formulaList = getFormulaList();
        for (Map<String, String> formula : formulaList){
            if (formulas.contains(formula.get("number"))){
                filters.add(formula.get("catalog"));
            }
        }
        return filters;
    }

    /**
     * Rebuilds the tree from scratch for the chosen catalog type, so nodes from the previous type
     * never linger.
     */
    private void setFormulaTree(String type) {
        TreeView tree = this.getControl("formulatree");
        tree.deleteAllNodes();
        ArrayList<TreeNode> catalogList = new ArrayList<>();
        List<String> fors = getFormulaFilter();
        List<Map<String, String>> formulaList = getFormulaList();
        // "all" shows every allowed formula whatever its catalog; any other type also requires the
        // formula's catalog to equal it.
        if ("all".equals(type)){
            for (Map<String, String> formula : formulaList){
                if (!fors.contains(formula.get("number"))){
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(formula.get("number"));
                String number = formula.get("number");
                if (number.contains("-")) {
                    number = formula.get("number").replace("-", "_");
                }
                String name = ResManager.loadKDString(formula.get("name"), "InvestRptFormulaPlugin_" + number, "fi-bcm-formplugin", new Object[0]);
                // The node text is the raw number followed by the localized name. This is the text
                // that searchAndFocusNode matches against.
                node.setText(formula.get("number") + name);
                // Every node is a root with an empty parent id, so the tree is flat and its order
                // follows getFormulaList.
                node.setParentid("");
                tree.addNode(node);
                catalogList.add(node);
            }
        }else {
            for (Map<String, String> formula : formulaList){
                if (formula.get("catalog").equals(type) && fors.contains(formula.get("number"))){
                    TreeNode node = new TreeNode();
                    node.setId(formula.get("number"));
                    String number = formula.get("number");
                    if (number.contains("-")) {
                        number = formula.get("number").replace("-", "_");
                    }
                    String name = ResManager.loadKDString(formula.get("name"), "InvestRptFormulaPlugin_" + number, "fi-bcm-formplugin", new Object[0]);
                    node.setText(formula.get("number") + name);
                    node.setParentid("");
                    tree.addNode(node);
                    catalogList.add(node);
                }
            }
        }
        // The displayed nodes are cached so the search listener can scan them on a later request
        // without rebuilding the tree.
        getPageCache().put(catalog_list, SerializationUtils.serializeToBase64(catalogList));
        focusFirstNode(catalogList);
    }

    /**
     * With no nodes nothing is focused, and the description field keeps its previous content.
     */
    private void focusFirstNode(List<TreeNode> catalogList) {
        TreeView tree = this.getControl("formulatree");
        if (!catalogList.isEmpty()) {
            TreeNode node = catalogList.get(0);
            tree.focusNode(node);
            // Firing the click as well as the focus makes the tree listener refresh the
            // description for the first node.
            tree.treeNodeClick(node.getParentid(), node.getId());
        }
    }


    @Override
    @SuppressWarnings({"unchecked"})
    public void click(EventObject evt) {
        super.click(evt);
        // Reads the current formula text once; each branch below works on this snapshot.
        String formula = getModel().getValue(TEXT_AREA_TAG).toString();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnconfirm":
                // Non-empty text is validated and returned. Empty text instead opens the guide for
                // the selected tree node.
                if(StringUtils.isNotEmpty(formula)) {
                    returnFormulaToParent(formula);
                } else {
                    openFormulaEdit();
                }
                break;
            case "btnremove":
                // Clears both the visible field and its tag field, which hold the same formula
                // text.
                getModel().setValue(TEXT_AREA, "");
                getModel().setValue(TEXT_AREA_TAG, "");
                break;
            case "btnformula":
                // Any occurrence of the letters "if", in any case, stops the list form from
                // opening and shows a tip instead.
                if (formula.toLowerCase(Locale.ENGLISH).contains("if")) {
                    getView().showTipNotification(ResManager
                            .loadKDString("if公式请按照Excel格式手动维护。", "InvestRptFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formula);
                // Only text that parses into at least one function can open the list form;
                // otherwise a business exception is raised to the user.
                if (lstFormula != null && lstFormula.size() != 0) {
                    showListByFormula(formula);
                } else {
                    throw new KDBizException(ResManager.loadKDString("公式解析错误,请检查右侧输入公式。", "InvestRptFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                // Every other registered button is an operator key; its character from
                // operationCharacter is inserted into the tag field.
                String character = operationCharacter.get(key);
                FormulaEditHelper.insertExpression(getView(), key, TEXT_AREA_TAG, character);
                break;
        }
    }

    private void returnFormulaToParent(String formula) {
        // Removes every Unicode "other" character (control, format, unassigned and similar) before
        // parsing, so invisible characters do not reach the parent.
        formula = formula.replaceAll("\\p{C}", "");
        try {
            // Only the parse result matters: any exception shows a tip and leaves the dialog open
            // with the text unchanged.
            ExcelFormulaPaserHelper.parse(formula);
        }catch (Exception e){
            getView().showTipNotification(ResManager
                    .loadKDString("请检查公式。", "InvestRptFormulaPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // On success the cleaned string goes to the parent and the dialog closes; this is the
        // single exit path for a finished formula.
        getView().returnDataToParent(formula);
        getView().close();
    }

    /**
     * 根据当前公式进入向导界面
     * @param formula 以此公式为基础创建新的公式
     */
    private void showListByFormula(String formula) {
        // Opens the list form modally with the whole text. Its "formulaedit" result names the
        // function to edit and may carry a row index.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RPTMODEL_EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("formulas",formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, RPT_CALLBACK);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Guide for the formula selected in the tree.
     */
    private void openFormulaEdit() {
        // Clears any row index left by the list route, so a later "setPFormula" result is appended
        // rather than used as a replacement.
        getPageCache().remove("rowSelect");
        TreeView tree = this.getControl("formulatree");
        // Uses the first selected node id, so a node must be selected before this runs.
        String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
        kd.fi.bcm.business.model.formula.Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        FormShowParameter parameter = new FormShowParameter();
        // ShowFormulaUtil sets the default guide form; the branches below override the form id for
        // v, esp, p, desp and getjlentry.
        selectGuidePage(formula, parameter);
        parameter.setCaption(String.format(ResManager.loadKDString("%s公式向导", "InvestRptFormulaPlugin_4", "fi-bcm-formplugin", new Object[0]), formula.getNumber()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // Every guide except p reports back under "setFormula", which appends the result and
        // returns it to the parent.
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("invrelationtype",this.getFormCustomParam("invrelationtype"));
        if (formula.getNumber().equalsIgnoreCase("v")) {
            parameter.setFormId("bcm_invvformula");
            FormulaTicketer<DynamicObject> ticketer = buildTicketer();
            // The v guide receives the dimension ticketer, serialized, built from the current
            // model's dimensions.
            parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
            parameter.setCustomParam(IS_DRAFT, true);
        } else if (formula.getNumber().equalsIgnoreCase("esp")) {
            parameter.setCustomParam(IS_DRAFT, true);
            parameter.setFormId("bcm_espfunctionset");
        } else if (formula.getNumber().equalsIgnoreCase("p")) {
            Set<String> disableBtn = Sets.newHashSet("inv", "bn");
            parameter.setCustomParam(IS_DRAFT, true);
            parameter.setCustomParam("disable_btn", disableBtn);
            parameter.setFormId("bcm_invchangeformula");
            // The p guide reports under "setPFormula", whose handler wraps the result as P(...).
            parameter.setCloseCallBack(new CloseCallBack(this, "setPFormula"));
        } else if (formula.getNumber().equalsIgnoreCase("desp")) {
            parameter.setCustomParam(IS_DRAFT, true);
            parameter.setFormId("bcm_despfunctionset");
        } else if (formula.getNumber().equalsIgnoreCase("getjlentry")) {
            parameter.setFormId("bcm_getjlentryformula_inv");
        }
        getView().showForm(parameter);
    }


    /**
     * Registers one ticket per dimension of the current model, choosing the key and settings by
     * the dimension's member entity.
     */
    private FormulaTicketer buildTicketer() {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
        IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims =
                QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for (DynamicObject obj : alldims) {
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            // Entity, intercompany, my-company and currency dimensions are keyed by entity name,
            // with no validator and both flags false.
            if ("bcm_entitymembertree".equals(entity) || "bcm_icmembertree".equals(entity)
                    || "bcm_mycompanymembertree".equals(entity) || "bcm_currencymembertree"
                    .equals(entity)) {
                ticketer.addTicket(entity, new FTicket(entity, name, null, false, false));
            } else if ("bcm_accountmembertree".equals(entity) || "bcm_changetypemembertree".equals(entity)
                    || "bcm_userdefinedmembertree".equals(entity) || "bcm_audittrialmembertree"
                    .equals(entity)) {
                // These dimensions, and any entity not listed, are keyed by sugarF7Key of entity
                // and number and get the not-null validator with three true flags.
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket(entity, name, notnull, true, true,
                        true));
            } else if ("bcm_scenemembertree".equals(entity) || "bcm_fymembertree".equals(entity)
                    || "bcm_periodmembertree".equals(entity) || "bcm_processmembertree"
                    .equals(entity)) {
                // Scene, year, period and process dimensions are keyed by entity name, with no
                // validator and both flags true.
                ticketer.addTicket(entity, new FTicket(entity, name, null, true, true));
            } else {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign, new FTicket(entity, name, notnull, true, true,
                        true));
            }
        }
        return ticketer;
    }



    private void selectGuidePage(kd.fi.bcm.business.model.formula.Formula formula, FormShowParameter parameter) {
        // Forwards a non-empty "vticketer" parameter from this form to the guide before the shared
        // helper picks the guide page.
        String vticketer = (String) this.getFormCustomParam("vticketer");
        if (StringUtils.isNotEmpty(vticketer)) {
            parameter.setCustomParam("vticketer", vticketer);
        }
        ShowFormulaUtil.selectGuidePage(formula, parameter,getModelId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        switch (name) {
            // Only the catalog combo reacts; changing it rebuilds the tree for the new type.
            case "cmbtype":
                changeType();
                break;
        }
    }

    private void changeType() {
        String type = (String) this.getModel().getValue("cmbtype");
        setFormulaTree(type);
    }

    /**
     * 公式向导的返回结果，用来拼凑下一步的文本参数
     * @param closedCallBackEvent 公式向导返回的公式内容
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "setFormula":
                // A null result, such as a guide closed without confirming, changes nothing.
                if (closedCallBackEvent.getReturnData() != null) {
                    String formula = getFormula(closedCallBackEvent);
                    buildAndReturn(formula);
                }
                break;
            case "setPFormula":
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Map) {
                    Map<String, String> data = (Map<String, String>) returnData;
                    // The p guide returns only the inner argument text, so it is wrapped here; for
                    // example "x" becomes "P(x)".
                    String formula = String.format("P(%s)", data.get("formula"));
                    // A cached row index means the p guide was reached through the list form, so
                    // the chosen function is replaced in place; otherwise the result is appended
                    // and returned.
                    if (getPageCache().get("rowSelect") != null) {
                        update2Formula(this.getModel(), formula);
                    } else {
                        buildAndReturn(formula);
                    }
                }
                break;
            case "formulaedit":// 公式向导
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, Object> formulaMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    if (formulaMap!=null) {
                        String formula = (String) formulaMap.get("formula");
                        // The list form's row index is cached for update2Formula and for the
                        // "setPFormula" branch.
                        if (formulaMap.get("rowSelect") != null) {
                            getPageCache().put("rowSelect", formulaMap.get("rowSelect").toString());
                        }
                        // The function name is the text before the first "(", lowercased; for
                        // example "V(a,b)" gives "v". The returned formula must contain "(", or
                        // substring throws.
                        String selectedNodeNumber = formula.substring(0, formula.indexOf('(')).toLowerCase(Locale.ENGLISH);
                        showFormulaEdit(selectedNodeNumber, RPT_UPDATE_FORMULA, formula);
                    }
                }
                break;
            case RPT_UPDATE_FORMULA://FORMULA向导返回结果
                if (closedCallBackEvent.getReturnData() != null) {
                    String formula = closedCallBackEvent.getReturnData().toString();
                    // A guide can return either a plain value or a map with a "formula" entry;
                    // both forms are accepted.
                    if (closedCallBackEvent.getReturnData() instanceof Map) {
                        formula = ((Map<String, String>) closedCallBackEvent.getReturnData()).get("formula").toString();
                    }
                    update2Formula(this.getModel(), formula);
                } else {
                    // When the guide closes with no data, the list form reopens on the unchanged
                    // text so the user can pick again.
                    String formula = getModel().getValue(TEXT_AREA_TAG).toString();
                    showListByFormula(formula);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据公式向导的返回结果拼凑新的公式并直接返回给父页面！
     * @param formula 新公式或公式向导返回的公式
     */
    private void buildAndReturn(String formula) {
        // Appends to the existing text. A separator is added only when the text is not blank and
        // does not already end in an operator; for example "V(x)" plus "P(y)" gives "V(x) + P(y)",
        // while "V(x)-" plus "P(y)" gives "V(x)-P(y)".
        String oldtxt =getModel().getValue(TEXT_AREA_TAG).toString().trim();
        if (StringUtils.isNotBlank(oldtxt)) {
            String last_op = oldtxt.substring(oldtxt.length() - 1);
            if (!Arrays.asList(operators).contains(last_op)) {
                oldtxt += " + ";
            }
        }
        String newformula = oldtxt + formula;
        // The combined text goes through the same validation as the confirm button, so an invalid
        // result keeps the dialog open.
        returnFormulaToParent(newformula);
    }

    private String getFormula(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Map results carry the formula under "formula"; any other object is used through its
        // toString.
        if (returnData instanceof Map) {
            Map<String,String> data = (Map<String, String>) returnData;
            return data.get("formula");
        }
        return returnData.toString();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The five operator buttons have no case of their own in click and fall through to the
        // operator map.
        this.addClickListeners("btnformula", "btnconfirm", "btnremove", "btnadd", "btnsubtract", "btnmultiply",
                "btndivide",
                "btnnotequal");
        operationCharacter.put("btnadd", "+");
        operationCharacter.put("btnsubtract", "-");
        operationCharacter.put("btnmultiply", "*");
        operationCharacter.put("btndivide", "/");
        operationCharacter.put("btnnotequal", "<>");
        TreeView tree = this.getControl("formulatree");
        // A single click refreshes the description, and a double click opens that node's guide,
        // like confirming with empty text.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                //选中节点
                refreshFormulaDescriptionAndContent();
            }

            public void treeNodeDoubleClick(TreeNodeEvent evt) {
                openFormulaEdit();
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        // Pressing Enter in the search box searches the nodes cached by the most recent tree
        // build.
        search.addEnterListener(searchEnterEvent -> {
            String text = searchEnterEvent.getText();
            searchAndFocusNode(text);
        });
    }

    private void searchAndFocusNode(String text) {
        String catalogListStr = getPageCache().get(catalog_list);
        List<TreeNode> catalogList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(catalogListStr);
        TreeView tree = this.getControl("formulatree");
        // Every node whose text contains the search text, case-sensitively, is focused and clicked
        // in turn, so with several matches the last one ends up selected.
        for (TreeNode node : catalogList){
            if (node.getText().contains(text)){
                tree.focusNode(node);
                tree.treeNodeClick(node.getParentid(),node.getId());
            }
        }
    }

    private void refreshFormulaDescriptionAndContent() {
        TreeView tree = this.getControl("formulatree");
        String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
        kd.fi.bcm.business.model.formula.Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        // The description resource key uses the lowercased number. Each "?" in the localized text
        // becomes a line break in txtdesc.
        String des_trans = ResManager.loadKDString(formula.getDescription(), "InvestRptFormulaPlugin_des_" + formula.getNumber().toLowerCase(), "fi-bcm-formplugin", new Object[0]);
        this.getModel().setValue("txtdesc", des_trans.replace("?", "\n"));
    }

    /**
     * Opens the guide for a named function that already exists in the text, prefilled with that
     * function.
     */
    protected void showFormulaEdit(final String selectedNodeNumber, final String actionId, final String formula) {
        kd.fi.bcm.business.model.formula.Formula guideFormula = null;
        try {
            // If the lookup throws, the user gets a tip and the list form reopens on the current
            // text instead of a guide.
            guideFormula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        } catch (Exception e) {
            getView().showTipNotification(ResManager
                    .loadKDString("该公式不存在公式向导。", "InvestRptFormulaPlugin_6", "fi-bcm-formplugin", new Object[0]));
            String textFormula = getModel().getValue(TEXT_AREA_TAG).toString();
            showListByFormula(textFormula);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        selectGuidePage(guideFormula, parameter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if (formula != null){
            // The existing function is passed normalized by ShowFormulaUtil.formula2LowerCase so
            // the guide can prefill its fields.
            parameter.setCustomParam("formula",formula2LowerCase(formula));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        // Only v, esp and p override the form id here; any other formula keeps the page chosen by
        // selectGuidePage.
        if (guideFormula.getNumber().equalsIgnoreCase("v")) {
            parameter.setFormId("bcm_invvformula");
            FormulaTicketer<DynamicObject> ticketer = buildTicketer();
            parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
            parameter.setCustomParam(IS_DRAFT, true);
        } else if (guideFormula.getNumber().equalsIgnoreCase("esp")) {
            parameter.setCustomParam(IS_DRAFT, true);
            parameter.setFormId("bcm_espfunctionset");
        } else if (guideFormula.getNumber().equalsIgnoreCase("p")) {
            Set<String> disableBtn = Sets.newHashSet("inv", "bn");
            parameter.setCustomParam(IS_DRAFT, true);
            parameter.setCustomParam("disable_btn", disableBtn);
            parameter.setFormId("bcm_invchangeformula");
            parameter.setCloseCallBack(new CloseCallBack(this, "setPFormula"));
            if (formula !=null) {
                // For p the prefill is replaced by the inner argument: substring(2, length - 1)
                // strips the leading "P(" and the trailing ")", so "P(abc)" yields "abc".
                parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula.substring(2, formula.length() - 1)));
            }
        }
        getView().showForm(parameter);
    }

    private String formula2LowerCase(String formulaStr) {
        return ShowFormulaUtil.formula2LowerCase(formulaStr);
    }

    /**
     * Replaces the function at the cached row index (zero-based, default 0) with the new formula
     * and writes the result to both fields.
     */
    private void update2Formula(IDataModel model, String formula) {
        formula = formula2LowerCase(formula);
        String oldtxt =model.getValue(TEXT_AREA_TAG).toString().trim();
        // The old text is parsed into its functions in order; the row index selects among them.
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(oldtxt);
        int row = 0;
        if (getPageCache().get("rowSelect") != null){
            row = Integer.parseInt(getPageCache().get("rowSelect"));
        }
        StringBuilder subtxt = new StringBuilder();
        if (row > 0){
            // Each function before the target is found in the remaining text and moved, with
            // everything before it, into the kept prefix. This way an identical earlier function
            // cannot be matched as the target.
            for (int i = 0;i<row;i++){
                String formulaStr = lstFormula.get(i).toString().replaceAll(" ","");
                formulaStr = formula2LowerCase(formulaStr);
                int indexOf = oldtxt.indexOf(formulaStr);
                subtxt.append(oldtxt, 0, indexOf + formulaStr.length());
                oldtxt =oldtxt.substring(indexOf+formulaStr.length());
            }
        }
        String expr = lstFormula.get(row).toString().replaceAll(" ","");
        expr = formula2LowerCase(expr);
        // The target is found case-insensitively. For example, with string forms v(a) and v(b) in
        // the text "v(a)+v(b)" and row 1, the prefix becomes "v(a)+" and the rest "", so new
        // formula v(c) gives "v(a)+v(c)".
        int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(expr.toLowerCase(Locale.ENGLISH));
        subtxt.append(oldtxt, 0, indexOf);
        oldtxt = oldtxt.substring(indexOf + expr.length());
        // Both fields receive the same text so the visible area and the tag stay in step, and
        // updateView pushes the change to the client.
        this.getModel().setValue(TEXT_AREA , subtxt + formula + oldtxt);
        this.getModel().setValue( TEXT_AREA_TAG , subtxt + formula + oldtxt);
        this.getView().updateView();
    }


}
