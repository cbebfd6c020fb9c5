package kd.fi.bcm.business.formula.param;


public class ParamList {

    public ParamItem get(int index) {
        // PENDING formplugin/papertemplate/innertrade/LyvFunctionSettingPlugin.java:71; formplugin/papertemplate/innertrade/DvbFunctionSettingPlugin.java:75
        return null;
    }

    public boolean size() {
        // PENDING formplugin/computing/BizRuleGetRateFormulaPlugin.java:181; formplugin/computing/BizRuleGetRateFormulaPlugin.java:186
        return false;
    }

    public void add(ParamItem paramItem) {
        // PENDING formplugin/computing/BizRuleGetRateFormulaPlugin.java:209; formplugin/computing/BizRuleGetRateFormulaPlugin.java:210
    }

}
