package kd.fi.bcm.business.formula.model;


public class Formula {
    private String name;

    public String getName() {
        return name;
    }

    public String toBizRuleFormulaString(String formulaName) {
        // PENDING formplugin/computing/BizRuleConfigFormulaHelper.java:220; formplugin/computing/BizRuleConfigFormulaHelper.java:403
        return null;
    }

}
