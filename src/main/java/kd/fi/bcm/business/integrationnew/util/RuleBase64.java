package kd.fi.bcm.business.integrationnew.util;

public class RuleBase64 {
    public static String decode(String eventArgs) {
        // PENDING formplugin/computing/BizRuleEditPlugin.java:638
        return null;
    }

}
