package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.param.ParamList;

public class EspFormula {

    public void initParam(ParamList paramList) {
        // PENDING formplugin/computing/BizRuleEspFormulaPlugin.java:161
    }

    public String toBizRuleFormulaString(String text) {
        // PENDING formplugin/computing/BizRuleEspFormulaPlugin.java:162
        return null;
    }

}
