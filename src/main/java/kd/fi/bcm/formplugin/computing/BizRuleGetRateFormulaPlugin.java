/*
 * Drives a dialog that builds a GETRATE exchange-rate business-rule formula. afterCreateNewData
 * first fills the rate scheme combo from exchange-rate entity members, which also records the
 * common scheme number. It then either parses an incoming "formula" custom parameter into the
 * fields or fills in defaults. On btnok, click reads the fields back into a GETRATE parameter
 * list, in the same positional order that field2Index decodes, and returns the rendered formula to
 * the parent view. The scenario, year and period pickers are set up for leaf members.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 业务规则公式编辑器-> 汇率取数
 */
public class BizRuleGetRateFormulaPlugin extends AbstractBaseFormPlugin {
    /**
     * Scenario, year and period F7 fields: initialize maps each to SingleF7TypeEnum.LEAF, and
     * registerListener hooks their before-select events.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * Number of the rate scheme whose name equals the getDesc text. Only getRateComboItems sets
     * it, so it is null until that runs; afterCreateNewData calls that method before reading this
     * value as the default.
     */
    private String commonRateSchemeNumber;
    /**
     * Default source currency expression for a new formula.
     */
    private static String ORGCURRENCY = "ctx.E.EC";
    /**
     * Default target currency expression for a new formula.
     */
    private static String CURRENCYNOW = "ctx.C.number";

    /**
     * Maps a GETRATE parameter position to the key that transFormulaExpr2Formula fills and
     * afterCreateNewData reads. Positions 0-3 are the currency, rate type and scheme, and 4-6 are
     * the optional scenario, year and period numbers, in the order click writes them.
     */
    private static final Map<Integer, String> field2Index = new HashMap<>();

    static {

        field2Index.put(0, "source");
        field2Index.put(1, "target");
        field2Index.put(2, "ratetype");
        field2Index.put(3, "ratescheme");
        field2Index.put(4, "sNumber");
        field2Index.put(5, "yearNumber");
        field2Index.put(6, "periodNumber");

    }

    @Override
    public void initialize() {
        super.initialize();//初始化f7过滤条件
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit sceneEdit = getView().getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);

        BasedataEdit yearEdit = getView().getControl("year");
        yearEdit.addBeforeF7SelectListener(this);

        BasedataEdit periodEdit = getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit fieldEditor1 = getView().getControl("ratescheme");
        List<ComboItem> comboItemsRate = getRateComboItems();
        fieldEditor1.setComboItems(comboItemsRate);
        if (getFormCustomParam("formula") != null) {
            String formula = (String) this.getFormCustomParam("formula");
            // Parsing happens before the try block, so the KDBizException for fewer than four
            // parameters propagates instead of being logged.
            Map<String, String> info = transFormulaExpr2Formula(formula);
            try {
                String source = info.get("source");
                String target = info.get("target");
                String ratetype = info.get("ratetype");
                String ratescheme = info.get("ratescheme");
                String sNumber = info.get("sNumber");
                String yearNumber = info.get("yearNumber");
                String periodNumber = info.get("periodNumber");
                // Optional numbers missing from the formula are null in the map. A member lookup
                // that returns null leaves that field unset.
                DynamicObject scenario = DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", this.getModelId(), sNumber);
                DynamicObject year =DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", this.getModelId(), yearNumber);
                DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", this.getModelId(), periodNumber);
                if (scenario != null)
                    getModel().setValue("scenario", scenario.getLong("id"));
                if (year != null)
                    getModel().setValue("year", year.getLong("id"));
                if (period != null)
                    getModel().setValue("period", period.getLong("id"));
                getModel().setValue("source", source);
                getModel().setValue("target", target);
                getModel().setValue("ratetype", ratetype);
                getModel().setValue("ratescheme", ratescheme);
            } catch (Exception ex) {
                log.error("error", ex);
            }
        } else {
            // New formula defaults: entity currency to current currency at the closing rate, with
            // the common rate scheme preselected when one was found.
            getModel().setValue("source", ORGCURRENCY);
            getModel().setValue("target", CURRENCYNOW);
            getModel().setValue("ratetype", "ClosingRate");
            if (StringUtils.isNotEmpty(commonRateSchemeNumber))
                getModel().setValue("ratescheme", commonRateSchemeNumber);
        }
    }

    /**
     * Queries this model's entity members flagged isexchangerate and turns each into a combo item,
     * labelled by name with the number as value. If several carry the getDesc name, the last one
     * seen becomes commonRateSchemeNumber.
     */
    private List<ComboItem> getRateComboItems() {
        List<ComboItem> comboItems = Lists.newArrayList();
        QFilter filter1 = new QFilter("model", "=", this.getModelId());
        QFilter filter2 = new QFilter("isexchangerate", "=", Boolean.TRUE);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_entitymembertree", "number,name", new QFilter[]{filter1, filter2});
        if (dynamicObjectCollection != null) {
            for (DynamicObject dyo : dynamicObjectCollection) {
                if (getDesc().equals(dyo.getString("name"))) {
                    commonRateSchemeNumber = dyo.getString("number");
                }
                ComboItem item = new ComboItem(new LocaleString(dyo.getString("name")), dyo.getString("number"));
                comboItems.add(item);
            }
        }
        return comboItems;
    }

    /**
     * Localized name that marks the common rate scheme among the queried members.
     */
    private String getDesc() {
        return ResManager.loadKDString("通用汇率方案", "BizRuleGetRateFormulaPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Returns the parameters of the first GETRATE call found, keyed by position through
     * field2Index, or an empty map when there is none. For example, getRate(A, B, ClosingRate, R1,
     * S1) yields source=A, target=B, ratetype=ClosingRate, ratescheme=R1 and sNumber=S1, with no
     * yearNumber or periodNumber.
     */
    private Map<String, String> transFormulaExpr2Formula(String formula) {
        Map<String, String> resultMap = new HashMap<>(7);
        List<IFormula> iFormulaList = ChkFormulaServiceHelper.getIFormulaList(formula, "GETRATE");
        if (CollectionUtils.isEmpty(iFormulaList)) {
            return resultMap;
        }
        GETRATEFormula getrateFormula = (GETRATEFormula) iFormulaList.get(0);
        ParamList paramList = getrateFormula.getParamList();
        if (paramList.size() < 4) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"),
                    new Object[]{"getRate", 4});
        }

        for (int i = 0; i < paramList.size(); i++) {
            resultMap.put(field2Index.get(i), paramList.get(i).toString());
        }
        return resultMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            String sNumber = getNumber("scenario");
            String yNumber = getNumber("year");
            String pNumber = getNumber("period");
            String source = (String) getModel().getValue("source");
            String target = (String) getModel().getValue("target");
            String ratetype = (String) getModel().getValue("ratetype");
            String ratescheme = (String) getModel().getValue("ratescheme");
            // The optional member numbers are appended only when selected or when a later one is
            // selected (an empty number keeps its place), and they must stay in scenario, year,
            // period order because they are read back by position.
            GETRATEFormula getrateFormula = new GETRATEFormula();
            ParamList paramList = new ParamList();
            paramList.add(new ParamItem(source));
            paramList.add(new ParamItem(target));
            paramList.add(new ParamItem(ratetype));
            paramList.add(new ParamItem(ratescheme));
            // Example: with only a period selected, the list is source, target, ratetype,
            // ratescheme, "", "", period number, so the period still sits at position 6.
            if (StringUtils.isNotEmpty(sNumber) || StringUtils.isNotEmpty(yNumber) || StringUtils.isNotEmpty(pNumber)) {
                paramList.add(new ParamItem(sNumber));
            }
            if (StringUtils.isNotEmpty(yNumber) || StringUtils.isNotEmpty(pNumber)) {
                paramList.add(new ParamItem(yNumber));
            }
            if (StringUtils.isNotEmpty(pNumber)) {
                paramList.add(new ParamItem(pNumber));
            }

            getrateFormula.initParam(paramList);
            Map<String, String> map = Maps.newHashMap();
            // The result goes back under the same "formula" key that afterCreateNewData reads from
            // its custom parameters.
            map.put("formula", getrateFormula.toBizRuleFormulaString("getRate"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }


    /**
     * Returns the selected member's number, or an empty string when nothing is selected; click
     * treats an empty string as not set.
     */
    private String getNumber(String controlName) {
        return getModel().getValue(controlName) == null ? "" : ((DynamicObject) getModel().getValue(controlName)).getString("number");
    }
}
