/*
 * Ways of change (current period, new, period end and opening-year adjustment), as text codes "1"
 * to "4" with names.
 */
package kd.fi.bcm.common.enums;

public enum ChangewayEnum {
    THIS("1", "本期"),
    CREATE("2", "新增"),
    End("3", "期末"),
    EARLYYEARADJUST("4", "年初调整");

    public final String index;
    public final String name;

    ChangewayEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static ChangewayEnum getChangewayEnumByIndex(String index) {
        for (ChangewayEnum e : values()) {
            // Compares with the stored code text, so "01" or null finds nothing and returns null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
