/*
 * Lists the formula or data-trace details behind a report cell and opens link queries for the rows
 * a user selects. On new data the plugin reads the form's custom parameters, turns each function
 * expression into one or more RowData rows, and writes the trace header fields and the formula
 * entry grid. V formulas are matched to templates by dimension members, and REF formulas look up
 * one template by number. Clicking OK either groups the selected rows by function name and opens
 * them through LinkFormulaUtil, or opens each row in a general ledger form; the global new-link
 * flag decides which. orgNum must be set before rows are built, because createFormulaRow fills
 * account-type parameters with it.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.integration.util.TransFormulaUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Form plugin behind the formula list dialog; the entry grid "formulalist" holds one row per
 * RowData.
 */
public class FormulaList extends AbstractFormPlugin {

    /**
     * Account ids collected for the current row's link query, then passed to the general
     * ledger show form.
     */
    private Set<Long> accountIds = new HashSet<>(16);
    /**
     * 追溯编号
     */
    private static final String TRACENUMBER = "tracenumber";
    /**
     * 追溯信息
     */
    private static final String TRACEINFO = "traceinfo";
    /**
     * 追溯信息超过最大长度展示提示信息
     */
    private static final String TRACEINFO_TAG = "traceinfo_tag";

    private static final String KEY_FORMULALIST = "formulalist";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * Read once when the plugin instance is created; it decides both whether the org number is
     * mapped to a GL member and which link-query path click takes.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
    /**
     * Either the raw "org" custom parameter or, with new link support, the mapped asstmember; set
     * in afterCreateNewData and read by createFormulaRow.
     */
    private String orgNum;

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click would never receive events from the OK and cancel
        // buttons.
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getGLMember hands back the same number when no mapping row matches, so orgNum stays
        // usable either way.
        orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
        if (supportNewLink)
            orgNum = this.getGLMember("Entity",orgNum);//取组织映射的GL成员编号
        // Must run after orgNum is resolved, since every formula row is rendered with it.
        fillData();
    }

    /**
     * A non-empty "formulas" parameter takes precedence: its text becomes the trace info and
     * "cellValue" the trace number. Otherwise the "datatrace" JSON is read as a DataTraceFrom,
     * whose M is the trace number, D the trace info and Df the items that become rows.
     */
    private void fillData() {
        List<RowData> rowData = new ArrayList<>(10);

        String formulas = (String) this.getView().getFormShowParameter().getCustomParam("formulas");
        String tractInfo;
        String traceNum;
        if (StringUtils.isNotEmpty(formulas)) {
            tractInfo = formulas;
            traceNum = (String) this.getView().getFormShowParameter().getCustomParam("cellValue");
            this.addData2List(formulas, rowData);
        } else {
            DataTraceFrom dtf = JacksonUtils.fromJson((String) this.getView().getFormShowParameter().getCustomParam("datatrace"), DataTraceFrom.class);
            traceNum = dtf.getM();
            tractInfo = dtf.getD();
            this.addData2List(dtf, rowData);
        }

        // Header fields are filled before the entry rows; the two steps touch different fields, so
        // either order gives the same model.
        this.fillData2Flex(traceNum, tractInfo);

        this.fillData2EntryEntity(rowData);
    }

    /**
     * Builds a new map on each call: first a copy of the "ids" parameter (which must carry "model"
     * and, for V formulas, "memberMap"), then "org", "fy" and "period" from the custom parameters.
     * The "org" put here is the raw parameter, because the local variable hides the mapped field.
     */
    private Map<String, Object> collectCommonParams() {
        Map<String, Object> ids = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        Map<String, Object> commParam = new HashMap<>(16);
        if (ids != null)
            commParam.putAll(ids);
        String orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
        String yearNum = (String) this.getView().getFormShowParameter().getCustomParam("year");
        String periodNum = (String) this.getView().getFormShowParameter().getCustomParam("period");
        commParam.put("org", orgNum);
        commParam.put("fy", yearNum);
        commParam.put("period", periodNum);
        return commParam;
    }

    /**
     * Shows at most 150 characters: a 200-character info is shown as its first 150 characters plus
     * "...", 153 in all, while traceinfo_tag keeps the full text. Both visible fields are then
     * made read-only.
     */
    private void fillData2Flex(String traceNum, String traceInfo) {
        this.getModel().setValue(TRACENUMBER, traceNum);

        if (traceInfo != null && traceInfo.length() > 150) {
            this.getModel().setValue(TRACEINFO, traceInfo.substring(0, 150) + "...");
        } else {
            this.getModel().setValue(TRACEINFO, traceInfo);
        }

        this.getModel().setValue(TRACEINFO_TAG, traceInfo);
        this.getView().setEnable(false, new String[]{TRACENUMBER, TRACEINFO});
    }

    /**
     * Every top-level function found in the text becomes one or more rows with no value; text with
     * no function gives no rows.
     */
    private void addData2List(String formulas, List<RowData> rowData) {
        List<FunctionExpr> data = FormulaAnalyze.analyticFun(formulas);
        for (FunctionExpr expr : data) {
            createFormulaRow(expr, null, rowData);
        }
    }

    /**
     * For each trace item only the first function of its D text is used. If none parses, the raw
     * D, value and operator are kept as a plain row, so the operator only ever appears on such
     * rows.
     */
    private void addData2List(DataTraceFrom dtf, List<RowData> rowData) {
        List<DataTraceFromItem> data = dtf.getDf();
        for (DataTraceFromItem item : data) {
            List<FunctionExpr> exprList = FormulaAnalyze.analyticFun(item.getD());
            if (!exprList.isEmpty()) {
                this.createFormulaRow(exprList.get(0), item.getV(), rowData);
            } else {
                RowData row = new RowData(item.getV(), item.getOprt(), item.getD(), null, null);
                rowData.add(row);
            }
        }
    }

    /**
     * Fills the account-type parameter from orgNum, then renders the expression back to text so
     * the row shows the filled form. The function name, compared case-insensitively, chooses
     * template matching for V, template lookup for ref, and a plain row with no template for any
     * other function.
     */
    private void createFormulaRow(FunctionExpr expr, String value, List<RowData> rowData) {
        StringBuffer stringBuffer = new StringBuffer();
        FormulaAnalyze.fillAcctTypeParam(expr, orgNum, null, null);
        expr.output(stringBuffer, null);
        String formula = stringBuffer.toString();
        if (expr.getFuncionName().equalsIgnoreCase("V")) {
            this.buildVFormulaRowData(rowData, formula, value);
        } else if (expr.getFuncionName().equalsIgnoreCase("ref")) {
            this.buildRefFormulaRowData(rowData, formula, value);
        } else {
            RowData row = new RowData(value, null, formula, null, null);
            rowData.add(row);
        }
    }

    /**
     * Collects the formatted parameters of the parsed formula; if parsing throws, the list stays
     * empty and only the memberMap from ids is used. Each parameter of the form "short.member"
     * overrides one dimension in a copy of that map.
     */
    private void buildVFormulaRowData(List<RowData> rowData, String formula, String value) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();

        List<Object> formulaParam = new ArrayList<>();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            pair.p2.forEach(fp -> {
                if (fp instanceof IFormatParam) {
                    formulaParam.addAll(((IFormatParam) fp).formatParam());
                }
            });
        } catch (Exception ignored) {
        }

        Map<String, Object> commParam = this.collectCommonParams();
        // "model" must be present in ids as a long, or the unboxing cast fails.
        long modelId = (long) commParam.get("model");

        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        Map<String, String> dimMemberMap = (Map<String, String>) commParam.get("memberMap");
        Map<String, String> map = new HashMap<>(dimMemberMap);
        // Example: with dimShort2Num {ACC -> Account}, the parameter "ACC.1001" puts Account ->
        // 1001. A parameter with no dot, or one starting with a dot (index not above 0), is
        // skipped.
        formulaParam.forEach(p -> {
            String e = p.toString();
            int index = e.indexOf(".");
            if (index > 0) {
                map.put(dimShort2Num.get(e.substring(0, index)), e.substring(index + 1));
            }
        });
        // Templates are matched only when the map holds as many entries as the model has
        // dimensions; otherwise the formula is listed without a template.
        if (map.size() != dimShort2Num.size()) {
            RowData row = new RowData(value, null, formula, null, null);
            rowData.add(row);
            return;
        }
        Map<Long, String> matchTemplates = LinkQueryUtil.getMatchTemplates(modelId, map);
        if (matchTemplates.isEmpty()) {
            RowData row = new RowData(value, null, formula, null, null);
            rowData.add(row);
        } else {
            // One row is added per matching template, so a single V formula may produce several
            // rows that differ only in template name and id.
            matchTemplates.forEach((k, v) -> {
                RowData row = new RowData(value, null, formula, v, k);
                rowData.add(row);
            });
        }
    }

    /**
     * Builds one row for a REF formula, naming the template its parameters refer to, or no
     * template when the number is missing or not found.
     */
    private void buildRefFormulaRowData(List<RowData> rowData, String formula, String value) {
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();

        List<Object> formulaParam = new ArrayList<>();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            pair.p2.forEach(fp -> {
                if (fp instanceof IFormatParam) {
                    formulaParam.addAll(((IFormatParam) fp).formatParam());
                }
            });
        } catch (Exception ignored) {
        }

        // The REF parameter list is read at index 5 for the template number, with double quotes
        // stripped; if parsing failed above or yields fewer than six parameters, the row is added
        // without a template.
        if (formulaParam.size() <= 5) {
            rowData.add(new RowData(value, null, formula, null, null));
            return;
        }
        // Example: a parameter written as "T01" in quotes becomes T01 before the query.
        String templateNum = formulaParam.get(5).toString().replaceAll("\"", "");
        Map<String, Object> commParam = this.collectCommonParams();
        long modelId = (long) commParam.get("model");
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("number", "=", templateNum);
        // Templates of type MSN and OTHERWP are excluded; the types are compared as strings, so
        // they are turned into text first.
        builder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""));
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("bcm_templateentity", "id,number,name", builder.toArray());
        String name = null;
        Long templateId = null;
        if (template != null) {
            // The display name is "number|name". When no template is found, both name and id stay
            // null, and openLinkQuery later skips such REF rows.
            name = template.getString("number") + "|" + template.getString("name");
            templateId = template.getLong("id");
        }
        RowData row = new RowData(value, null, formula, name, templateId);
        rowData.add(row);
    }

    /**
     * Creates all rows in one batch, then fills them by index. computeoprt is written only when
     * present, so other rows keep the field's default value. An empty list creates no rows.
     */
    private void fillData2EntryEntity(List<RowData> rowData) {
        IDataModel dataModel = this.getModel();
        int rowCount = rowData.size();
        this.getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
        for (int i = 0; i < rowCount; i++) {
            // Makes row i the current entry row before its fields are written.
            dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);

            RowData row = rowData.get(i);

            dataModel.setValue("value", row.getValue(), i);
            if (row.getComputeOprt() != null) {
                dataModel.setValue("computeoprt", row.getComputeOprt(), i);
            }
            dataModel.setValue("detail", row.getDetail(), i);
            dataModel.setValue("template", row.getTemplate(), i);
            dataModel.setValue("templateid", row.getTemplateId(), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // OK needs at least one selected row; otherwise a tip is shown and nothing opens.
        if (control.getKey().equals(KEY_BTNOK)) {
            EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
            int[] rowSelect = entryGrid.getSelectRows();
            if (rowSelect.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要联查的明细信息", "FormulaList_0",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // With new link support all selected rows go in one grouped request. Otherwise the
            // "itemKey" parameter is required, and each row is opened on its own in order; an
            // exception thrown for one row stops the rows after it.
            if (supportNewLink){
                this.openLinkQuery(rowSelect);
            } else {
                String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
                if (StringUtils.isEmpty(itemKey)){
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持联查到业务单据。", "FormulaList_2",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                for (int i : rowSelect) {
                    this.openLinkQuery(i);
                }
            }
        } else if (control.getKey().equals(KEY_BTNCANCEL)) {
            // Cancel only closes this dialog.
            this.getView().close();
        }
    }

    /**
     * Groups the selected rows by upper-cased function name into pairs of formula text and
     * template id, then asks LinkFormulaUtil for the pages to open for each group.
     */
    private void openLinkQuery(int[] rowSelect) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        //存放联查的公式Map --> key:公式函数名 value:公式及模板ID
        Map<String, PairList<String, Long>> formulaMap = new HashMap<>(16);
        for (int i : rowSelect) {
            String formulaStr = entryGrid.getModel().getValue("detail", i).toString();
            Long templateId = (Long) entryGrid.getModel().getValue("templateid", i);
            // Details containing "@" are left out of the link query.
            if(formulaStr.contains("@")){
                continue;
            }
            List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
            // Text that parses to no function is converted by transGLGroup2Acct and, if the result
            // is non-empty, grouped under ACCT; an empty result drops the row.
            if (lstFormula.isEmpty()) {
                formulaStr = TransFormulaUtil.transGLGroup2Acct(formulaStr);
                if (StringUtils.isNotEmpty(formulaStr)) {
                    // ACCT 公式
                    formulaMap.computeIfAbsent("ACCT", k -> new PairList<>());
                    PairList<String, Long> formulas = formulaMap.get("ACCT");
                    formulas.addPair(formulaStr, templateId);
                }
                continue;
            }
            FunctionExpr expr = lstFormula.get(0);
            // V and REF rows are kept only when they carry a template id; a null or 0 id skips the
            // row.
            if ((expr.getFuncionName().equalsIgnoreCase("V") || expr.getFuncionName().equalsIgnoreCase("REF"))
                    && (templateId == null || templateId == 0L)) {
                continue;
            }
            formulaMap.computeIfAbsent(expr.getFuncionName().toUpperCase(), k -> new PairList<>());
            PairList<String, Long> formulas = formulaMap.get(expr.getFuncionName().toUpperCase());
            formulas.addPair(formulaStr, templateId);
        }
        // Checked before the empty check, so any V or REF group blocks the whole request,
        // including other groups, unless the model allows report linking.
        if (!isAllowVLink() && (formulaMap.containsKey("V") || formulaMap.containsKey("REF"))) {
            this.getView().showTipNotification(ResManager.loadKDString("V公式、REF公式不支持进一步联查，如需查看数据来源请在报表编制或报表查询菜单下打开对应的报表。"
                    , "FormulaList_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (formulaMap.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查"
                    , "FormulaList_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> commParam = this.collectCommonParams();
        List<FormShowParameter> allParameters = new ArrayList<>();
        List<Map<String, Object>> mapList = new ArrayList<>();
        // The kind of each returned list is judged by its first element; a FormShowParameter list
        // is shown directly, a map list goes through FormulaLinkShowForm, and an empty list adds
        // nothing.
        formulaMap.forEach((k, v) -> {
            List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commParam);
            if (!parameters.isEmpty()) {
                if (parameters.get(0) instanceof FormShowParameter) {
                    allParameters.addAll((Collection<? extends FormShowParameter>) parameters);
                } else if (parameters.get(0) instanceof Map) {
                    mapList.addAll((Collection<? extends Map<String, Object>>) parameters);
                }
            }
        });
        if (allParameters.isEmpty() && mapList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查"
                    , "FormulaList_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            for (FormShowParameter e : allParameters) {
                // Each page is shown through the parent view, and the parent's actions are then
                // sent from this view.
                IFormView parentView = this.getView().getParentView();
                parentView.showForm(e);
                this.getView().sendFormAction(parentView);
            }
            // 通过Map打开页面
            boolean isEntityTab = (boolean) this.getView().getFormShowParameter().getCustomParam("isEntityTab");
            for (Map<String, Object> e : mapList) {
                FormulaLinkShowForm showForm = new FormulaLinkShowForm(this.getView(), e, isEntityTab);
                showForm.showForm();
            }
        }
    }

    /**
     * Opens one row in a general ledger, subledger, voucher or cash-flow form. The detail must
     * parse to at least one function, because the first one is used without a check.
     */
    private void openLinkQuery(int rowSelect) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        String formulaStr = entryGrid.getModel().getValue("detail", rowSelect).toString();
        String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
        accountIds = new HashSet<>(16);

        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
        FunctionExpr expr = lstFormula.get(0);
        // The formula definition is loaded by the lower-cased function name and must exist.
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        // Pads the parameter list with empty strings up to the definition's length so
        // generalledgerQueryParams can pair them by position; with 8 defined and 5 given, 3 are
        // added.
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }

        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), lstFormula.get(0).getParameters());
        // An ACCTCF prefix reads the cashflow parameter; any other formula reads the account
        // parameter.
        String formulaType = formulaStr.startsWith("ACCTCF") ? "cashflow" : "account";
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(param.get(formulaType).toString());
        String number = flexProp[0];
        // The first element holds the account ids: "[101, 102]" gives 101 and 102, "101,102" gives
        // both, and a single number is added only for the account type.
        if (number.contains("[")) {
            String tempStr = number.trim().substring(1, number.length() - 1);
            if (tempStr.contains(",")) {
                String[] split = tempStr.split(",");
                for (int j = 0; j < split.length; j++) {
                    // accountIds is made anew at the start of each row's link query, so only this
                    // row's ids are passed on.
                    accountIds.add(Long.parseLong(split[j].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(tempStr));
            }
        } else if (number.contains(",")) {
            String[] numberList = number.trim().split(",");
            for (String s : numberList) {
                accountIds.add(Long.parseLong(s));
            }
        } else if (formulaType.equals("account")) {
            accountIds.add(Long.parseLong(number.trim()));
        }
        //显示需要联查的界面
        String formId = this.getFormId(itemKey, flexProp);
        // The cash-flow link accepts only ACCTCF formulas, and the other links reject them; the
        // voucher form is opened without the account ids.
        if ("linkcashflow".equals(itemKey)) {
            if (formulaStr.startsWith("ACCTCF")) {
                new LinkQueryShowForm(this.getView(), formId, param).getCashflowReportShowParameter(false);
            } else {
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "FormulaList_3",
                        "fi-bcm-formplugin", new Object[0]));
            }
        } else if (formulaStr.startsWith("ACCTCF")) {
            throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "FormulaList_4",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            if (formId.equals("gl_voucher")) {
                new LinkQueryShowForm(this.getView(), formId, param).sendFormAction();
            } else {
                new LinkQueryShowForm(this.getView(), formId, param, true, accountIds).sendFormAction();
            }
        }
    }

    /**
     * Maps the link button key to a form id; more than one flexProp element selects the assist
     * variants. An unknown key gives an empty id.
     */
    private String getFormId(String itemKey, String[] flexProp) {
        switch (itemKey) {
            case "linkgl":
                if (flexProp.length > 1) {
                    return "gl_assisttotal";
                }
                return "gl_rpt_generalledger";
            case "linkdetailaccount":
                if (flexProp.length > 1) {
                    return "gl_rpt_subsidiaryledger";
                }
                return "gl_rpt_subledger";
            case "linkvoucher":
                return "gl_voucher";
            case "linkcashflow":
                return "gl_rpt_cashflow";
            default:
                return "";
        }
    }

    /**
     * Scans every member-map row of the model and returns the asstmember of the first row whose
     * dimension number and member both match; with no match the member number comes back
     * unchanged. The model id is read from the "ids" parameter.
     */
    private String getGLMember(String dimNum, String memberNum) {
        Long modelId = (Long) ((Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids")).get("model");
        QFilter modQ = new QFilter("model", "=", modelId);
        QFilter[] qs = new QFilter[]{modQ};
        DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity",
                "id, bcmdim, bcmdim.number, bcmmember, assttype, asstmember, model", qs);
        for (DynamicObject memberDim : memberDims) {
            if (memberDim.getString("bcmdim.number").equals(dimNum) && memberDim.getString("bcmmember").equals(memberNum)) {
                return memberDim.getString("asstmember");
            }
        }
        return memberNum;
    }

    /**
     * A per-model setting; when false, openLinkQuery refuses V and REF groups.
     */
    private boolean isAllowVLink() {
        Map<String, Object> commParam = this.collectCommonParams();
        long modelId = (long) commParam.get("model");
        return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_ALLOW_LINKREPORT.getNumber());
    }

    /**
     * Immutable holder for one grid row; its fields feed the columns value, computeoprt, detail,
     * template and templateid.
     */
    private static class RowData {
        private final String value;
        private final String computeOprt;
        private final String detail;
        private final String template;
        private final Long templateId;

        public RowData(String value, String computeOprt, String detail, String template, Long templateId) {
            this.value = value;
            this.computeOprt = computeOprt;
            this.detail = detail;
            this.template = template;
            this.templateId = templateId;
        }

        public String getValue() {
            return value;
        }

        public String getDetail() {
            return detail;
        }

        public String getTemplate() {
            return template;
        }

        public Long getTemplateId() {
            return templateId;
        }

        public String getComputeOprt() {
            return computeOprt;
        }
    }

}
