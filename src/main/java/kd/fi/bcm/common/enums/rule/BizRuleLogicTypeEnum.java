package kd.fi.bcm.common.enums.rule;

public enum BizRuleLogicTypeEnum {
    IF("1", "if"),
    ELSEIF("2", "elseif"),
    ELSE("3", "else");

    public final String code;
    public final String type;

    BizRuleLogicTypeEnum(String code, String type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    /** The constant whose type is the given one, its code; null when none is. */
    public static String getCodeByType(String type) {
        for (BizRuleLogicTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e.code;
            }
        }
        return null;
    }

    /** The constant whose code is the given one, its type; null when none is. */
    public static String getTypeByCode(String code) {
        for (BizRuleLogicTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.type;
            }
        }
        return null;
    }
}
