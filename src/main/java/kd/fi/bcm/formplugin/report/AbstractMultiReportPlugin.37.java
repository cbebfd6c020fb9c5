package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.QuickQueryOpEnum;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	private Map<String, Map<String,Map<String,String>>> result = new HashMap<>(8);
	private boolean isCacheSpreadModel = false;

    private void linkData(String itemKey) {
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        // Linking is only offered under RPT and CM. Other applications get a tip and nothing else
        // happens.
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin"), app.getName()));
            return;
        }
        String express = null;
        if (getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()) != null) {
            express = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getFormula();
        }
        // A blank formula, or one containing "@", marks a floating-row cell. The expression is
        // rebuilt from the template's float formula with this row's members filled in.
        if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol(), getModelId(), getTemplateId());
        }

        if (StringUtils.isEmpty(express)) {
            getView().showTipNotification(ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin"));
            return;
        }
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
        Long orgId = getCurrentOrgInfo().p1;
        StringBuilder result = new StringBuilder();
        DynamicObject yearDy;
        DynamicObject periodDy;
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // Year and period come from the form's own fields when present. Otherwise they come from
        // the common filter, where the value is cast to Long.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        // Every function must be ACCT or ACCTCF and have at least six parameters. A single bad
        // function aborts the whole link with a business exception, so no partial link is opened.
        lstFormula.forEach(item -> {
            if (!(item.getFuncionName().equalsIgnoreCase("acct")) && !(item.getFuncionName().equalsIgnoreCase("acctcf"))) {
                throw new KDBizException(ResManager.loadKDString("此公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin"));
            }
            if (item.getParameters().size() < 6) {
                throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin"));
            }
            // Quotes are stripped before the length check, so a quoted empty string also counts as
            // blank and takes the current org default.
            if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
            }
            if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
            }

            // Positions 4 and 5 hold year and period. Either "0" or blank is replaced with the
            // member resolved above.
            if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length()==0) {
                item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
            }

            if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length()==0) {
                item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
            }
            // Each rewritten function is appended with a trailing "+". For two functions the text
            // becomes "ACCT(...)+ACCT(...)+".
            result.append(String.format("%s+", item.toString()));
        });
        // This check runs after the loop, so an empty list reaches it with an empty builder and no
        // form opened.
        if (lstFormula.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin"));
        }
        if (lstFormula.size() > 1) {
            // The trailing "+" is dropped, turning "ACCT(a)+ACCT(b)+" into "ACCT(a)+ACCT(b)". The
            // user then chooses from a floating list.
            openForm(itemKey, result.substring(0, result.length() - 1));
            return;
        }
        // Parameter 2 decides the form. When it names more than one account or assist-type number,
        // the assist or subsidiary ledger form is used.
        String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
        FunctionExpr expr = lstFormula.get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        // The parameter list is padded with empty strings up to the defined count, so query params
        // pair by position. For example, 8 defined and 6 given adds two "". When more are given
        // than defined, size is negative and nothing is added.
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }
        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
        if ("linkcashflow".equals(itemKey)) {
            // The cash-flow check is a case-sensitive prefix test on the rendered single function.
            // An ACCT function never starts with "ACCTCF", so only ACCTCF passes.
            if (result.toString().startsWith("ACCTCF")){
                new LinkQueryShowForm(getView(), formId, param).getCashflowReportShowParameter(true);
            }else{
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin"));
            }
        } else {
            if (result.toString().startsWith("ACCTCF")){
                throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin"));
            }
            if(formId.equals("gl_voucher")){
                new LinkQueryShowForm(getView(), formId, param).showForm();
            }else{
                new LinkQueryShowForm(getView(), formId, param, true, null).showForm();
            }
        }
    }

    private void openForm(String itemKey, String formulas) {
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bcm_rptlinkquerylist");
        params.setCustomParam("itemKey", itemKey);
        params.setCustomParam("formulas", formulas);
        params.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(params);
    }

    /**
     * An unknown item key yields "".
     */
    private String getFormId(String itemKey, String number) {
        switch (itemKey) {
        case "linkgl":
            if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                return "gl_assisttotal";
            }
            return "gl_rpt_generalledger";
        case "linkdetailaccount":
            if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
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
     * Only sheet 0 is scanned. Prefixes are compared against the lower-cased formula, so they must
     * be lower case to match. Setting F to null clears the client formula, and an empty list is
     * still sent to the client.
     */
    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                }
            });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }

    /**
     * 刷新客户端Rptxxx值
     */
    protected void refreshClientRptValue() {
        // Client formulas with an rpt prefix are cleared first. Server-computed values are then
        // written into those cells. When no cell qualifies, no update is sent.
        clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }
    /**
     * 反写rpt公式
     *
     * @return 返回该表页中城rpt公式的单元格值
     */
    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // Both cache keys are removed before iterating, so entries left from an earlier refresh
        // are not reused.
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt"))) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                // When the result is null and the formula refers to modifier.name, the current
                // user's name is shown instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name") ? RequestContext.get().getUserName() : result);
                cellValues.add(e);
                // The flag is cleared so the value written here is not marked as changed.
                cell.setChangeVal(false);
            }
            // These formulas resend the stored cell value rather than recompute it. Cells whose
            // value is null are skipped.
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(
                    "get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(
                    "getjlentry")) && cell.getValue() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                // A value whose text is "0" is sent as null, which leaves the cell blank.
                e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
                cellValues.add(e);
            }
        });

        return cellValues;
    }

    /**
     * 是否报表编制-EC对应单据状态已提交
     *
     * @return true 是
     */

    public boolean checkECSubmitStatus() {
        // The check applies only when the page view holds a process member. Otherwise the result
        // is false.
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
            // Every common-filter entry must be a JSON object with "id" and "number".
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
            }

            String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
            long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
            long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
            long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
            String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

            // Any dimension that resolves to 0 or an empty number gives false rather than an
            // error.
            if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
                return false;
            }

            // DC and EC are translated to a concrete currency number before comparing with the org
            // currency.
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                // 查看ec所在位置
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum, currencyNum, yearId, periodId);
                // 核算主体名称 核算币种编码
                currencyNum = pair.p2;
            }

            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            String orgCurrencyNum = orgCurrency.getString("number");
            // The flow status is used when the currency matches the org's own currency. When the
            // parent org level is 3 or more and the parent currency matches, the pc flow status is
            // used instead. Every other case returns false.
            if (currencyNum.equals(orgCurrencyNum)) {
                McStatus.Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
                return flow.isSubmit();

            }
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId, periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if(parentCurrencyNum.equals(currencyNum)) {
                    McStatus.Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getPcFlow();
                    return flow.isSubmit();
                }


            }
        }
        return false;
    }

    /**
     * Members are resolved as in checkECSubmitStatus. The flow status is read without comparing
     * currencies.
     */
    public boolean checkECSubmitStatus_allCY(){
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
            }
            long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
            long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
            long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
            long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
            String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

            if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
                return false;
            }

            McStatus.Status flow = McStatus.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
            return flow.isSubmit();
        }
        return false;
    }

    /**
     * A page-view member takes precedence. Otherwise the dimension number is mapped to its member
     * entity number and looked up in the common filter. The dimension must be in one of the two
     * maps, or get returns null and reading p1 throws.
     */
    private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum,
                             Map<String, Pair<Long, String>> commonFilterMap) {
        long id = 0;
        if (pageViewMemberMap.containsKey(dimNum)) {
            id = pageViewMemberMap.get(dimNum).p1;
        } else {
            dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            id = commonFilterMap.get(dimNum).p1;
        }
        return id;

    }

    private String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum,
                                   Map<String, Pair<Long, String>> commonFilterMap) {
        String number = "";
        if (pageViewMemberMap.containsKey(dimNum)) {
            number = pageViewMemberMap.get(dimNum).p2;
        } else {
            dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            number = commonFilterMap.get(dimNum).p2;
        }
        return number;
    }


    @Override
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // This flag makes beforeDestroy persist the current tab model.
        isCacheSpreadModel = true;
        getCurrentTabModel().setSpreadModel(getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		// The tab model is cached only if cacheSpreadModel ran since the last destroy. The flag is
		// then reset for the next cycle.
		if(isCacheSpreadModel){
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

    protected boolean isVarDimension(String dimension) {
        // The page cache value may be null, in which case the result is false. A null dimension
        // throws.
        return dimension.equals(getPageCache().get("vardimension"));
    }
    /**
     * 按期间对比当前年
     */
    public void analyticsCurrentYearByPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.Period.getNumber());
    }

    /**
     * 按年对比当前期间
     */
    public void analyticsCurrentPeriodByYear() {
       openAnalyticsPage(QuickQueryOpEnum.Year.getNumber());
    }

    /**
     * 按期间对比核算主体当前年
     */
    public void analyticsOrgCurrentYearByPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_PERIOD.getNumber());
    }

    /**
     * 按年对比核算主体当前期间
     */
    public void analyticsOrgCurrentPeriodByYear() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_YEAR.getNumber());
    }

    /**
     * 查看当前核算主体的年和期间
     */
    public void analyticsCurrentOrgByYearPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.YEAR_PERIOD.getNumber());
    }

    /**
     * 以核算主体的年和期间为分析维度
     */
    public void analyticsByOrgYearPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_YEAR_PERIOD.getNumber());
    }

    /**
    * 按默认的分析维度（ 核算主体），以当前的年、期间为分析范围。
    */
    public void analyticsByOrgCurrentYearCurrentPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG.getNumber());
    }
}
