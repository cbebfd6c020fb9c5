/*
 * Splits business rules into configured "0" and scripted "1", each with a description and an
 * upper-case showNumber. getEnumByType resolves a stored type.
 */
package kd.fi.bcm.common.enums.rule;

public enum BizRuleTypeEnum {
    CONFIG("0", "配置规则", "CONFIG"),
    SCRIPT("1", "脚本规则", "SCRIPT");

    public final String type;
    public final String desc;
    public final String showNumber;

    BizRuleTypeEnum(String type, String desc, String showNumber) {
        this.type = type;
        this.desc = desc;
        this.showNumber = showNumber;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /** The constant whose type is the given one; null when none is. */
    public static BizRuleTypeEnum getEnumByType(String type) {
        for (BizRuleTypeEnum e : values()) {
            // The lookup matches type only; passing showNumber such as "SCRIPT" returns null.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
