package kd.fi.bcm.common.enums.integration.di;

public enum DiConditionEnum {
    LIKE("1", "like", "包含", true, false, false),
    LLIKE("2", "llike", "开头是", true, false, false),
    RLIKE("3", "rlike", "结尾是", true, false, false),
    NOT_LIKE("4", "not like", "不包含", true, false, false),
    IN("5", "in", "在列表中", false, true, false),
    NOT_IN("6", "not in", "不在列表中", false, true, false),
    BETWEEN("7", "between", "介于", false, true, false);

    public final String code;
    public final String number;
    public final String name;
    public final boolean singleCondValue;
    public final boolean multiCondValue;
    public final boolean nonCondValue;

    DiConditionEnum(String code, String number, String name, boolean singleCondValue, boolean multiCondValue, boolean nonCondValue) {
        this.code = code;
        this.number = number;
        this.name = name;
        this.singleCondValue = singleCondValue;
        this.multiCondValue = multiCondValue;
        this.nonCondValue = nonCondValue;
    }

    public String getCode() {
        return code;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isSingleCondValue() {
        return singleCondValue;
    }

    public boolean isMultiCondValue() {
        return multiCondValue;
    }

    public boolean isNonCondValue() {
        return nonCondValue;
    }

    /** The constant whose code is the given one; null when none is. */
    public static DiConditionEnum getEnumByCode(String code) {
        for (DiConditionEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one; null when none is. */
    public static DiConditionEnum getEnumByNumber(String number) {
        for (DiConditionEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
