/*
 * Seven comparison conditions, each with a string code "1" to "7", a lower-case operator number, a
 * name held as a MultiLangEnumBridge, and three flags for the kind of condition value it takes.
 * The four like variants take a single value, and in, not in and between take several; no constant
 * sets nonCondValue. getEnumByCode and getEnumByNumber resolve a code or an operator back to its
 * constant.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DiConditionEnum {
    LIKE("1", "like", new MultiLangEnumBridge("包含", "DiConditionEnum_0", "fi-bcm-common"), true, false, false),
    LLIKE("2", "llike", new MultiLangEnumBridge("开头是", "DiConditionEnum_1", "fi-bcm-common"), true, false, false),
    RLIKE("3", "rlike", new MultiLangEnumBridge("结尾是", "DiConditionEnum_2", "fi-bcm-common"), true, false, false),
    NOT_LIKE("4", "not like", new MultiLangEnumBridge("不包含", "DiConditionEnum_3", "fi-bcm-common"), true, false, false),
    IN("5", "in", new MultiLangEnumBridge("在列表中", "DiConditionEnum_4", "fi-bcm-common"), false, true, false),
    NOT_IN("6", "not in", new MultiLangEnumBridge("不在列表中", "DiConditionEnum_5", "fi-bcm-common"), false, true, false),
    BETWEEN("7", "between", new MultiLangEnumBridge("介于", "DiConditionEnum_6", "fi-bcm-common"), false, true, false);

    public final String code;
    /**
     * Numbers may contain a space, as in "not like" and "not in", so they must be matched whole,
     * not split on spaces.
     */
    public final String number;
    public final MultiLangEnumBridge name;
    /**
     * Exactly one of singleCondValue and multiCondValue is true in each constant, and nonCondValue
     * is false in all seven.
     */
    public final boolean singleCondValue;
    public final boolean multiCondValue;
    public final boolean nonCondValue;

    DiConditionEnum(String code, String number, MultiLangEnumBridge name, boolean singleCondValue, boolean multiCondValue, boolean nonCondValue) {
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

    public MultiLangEnumBridge getName() {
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
            // Case is ignored, so "NOT IN" finds NOT_IN; a null number matches nothing and gives
            // null.
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
