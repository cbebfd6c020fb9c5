/*
 * Balanced or unbalanced, as int indexes 1 and 0 with display names.
 */
package kd.fi.bcm.common.enums;

public enum BalanceTypeEnum {
    BALANCE(1, "平衡"),
    UNBALANCE(0, "不平衡");

    public final int index;
    public final String name;

    BalanceTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        // Scans both constants in turn. Any index other than 0 or 1, such as 2, returns null
        // rather than throwing.
        for (BalanceTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
