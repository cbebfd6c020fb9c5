package kd.fi.bcm.business.formula.model;

import java.util.List;
import kd.fi.bcm.business.formula.param.ParamList;

public class VFormula {
    private List<Object> paramList;
    private String name;

    public void initParam(ParamList paramList) {
        // PENDING formplugin/convertdifference/ConvertDiffFormulaPlugin.java:858; formplugin/checkupchk/CheckedFormulaPlugin.java:588
    }

    public List<Object> getParamList() {
        return paramList;
    }

    public String getName() {
        return name;
    }

    public static String getVName() {
        // PENDING formplugin/computing/BizRuleVFormulaPlugin.java:187; formplugin/computing/BizRuleConfigFormulaHelper.java:241
        return null;
    }

    public Object toBizRuleFormulaString(String text) {
        // PENDING formplugin/computing/BizRuleConfigFormulaHelper.java:246; formplugin/computing/BizRuleConfigFormulaHelper.java:399
        return null;
    }

}
