/*
 * Names the form actions that can trigger business rules, each with a lower-case value and a
 * display name. getEnumByValue resolves a value back to its constant.
 */
package kd.fi.bcm.common.enums.rule;

public enum ExecBizRuleActionEnum {
    OPEN("open", "打开"),
    REFRESH("refresh", "刷新"),
    SAVE("save", "保存"),
    CALCULATE("calculate", "计算"),
    ALLCLEAN("allclean", "全部清除");

    public final String value;
    public final String name;

    ExecBizRuleActionEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static ExecBizRuleActionEnum getEnumByValue(String value) {
        for (ExecBizRuleActionEnum e : values()) {
            // The match is case-sensitive, so "Save" misses and null comes back.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
