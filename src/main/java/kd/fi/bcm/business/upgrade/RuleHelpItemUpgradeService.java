package kd.fi.bcm.business.upgrade;


public class RuleHelpItemUpgradeService {

    public static Object upgrade() {
        // PENDING formplugin/computing/BizRuleHelpItemTreePlugin.java:91
        return null;
    }

}
