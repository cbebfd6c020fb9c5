package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.param.ParamList;

public class GETRATEFormula {
    private ParamList paramList;

    public ParamList getParamList() {
        return paramList;
    }

    public void initParam(ParamList paramList) {
        // PENDING formplugin/computing/BizRuleGetRateFormulaPlugin.java:223
    }

    public Object toBizRuleFormulaString(String text) {
        // PENDING formplugin/computing/BizRuleGetRateFormulaPlugin.java:225
        return null;
    }

}
