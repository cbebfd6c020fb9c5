/*
 * Lists the six comparison operators of a check formula, each with an integer index 0 to 5, the
 * operator symbol written in formulas, and a display name.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CHKTypeEnum {
    EQUAL(0, "=", "等于"),
    LARGE_THAN(1, ">", "大于"),
    LESS_THAN(2, "<", "小于"),
    LARGE_EQUALS(3, ">=", "大于等于"),
    LESS_EQUALS(4, "<=", "小于等于"),
    /**
     * Inequality is written "<>", not "!=".
     */
    NOT_EQUALS(5, "<>", "不等于");

    public final int index;
    public final String symbol;
    public final String name;

    CHKTypeEnum(int index, String symbol, String name) {
        this.index = index;
        this.symbol = symbol;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {
        for (CHKTypeEnum e : values()) {
            // An index outside 0 to 5 returns null rather than throwing.
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
