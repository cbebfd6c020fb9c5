package kd.fi.bcm.business.bizrule.logicconfig.component;

/**
 * A part of a configured rule (condition, range, copy source, function) and its form in the rule script
 * (kd.fi.bcm.business.computing.BizRuleScript); toString() is the text that the logic page stores.
 */
public abstract class BizRuleComponent {

    /** The component's form in the rule script. */
    public abstract Object generateJsScript();

    /** The text as a JavaScript string literal (in double quotes). */
    protected static String literal(String text) {
        return com.alibaba.fastjson.JSON.toJSONString(text == null ? "" : text);
    }
}
