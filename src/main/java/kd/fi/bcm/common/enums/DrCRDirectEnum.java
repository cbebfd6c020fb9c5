/*
 * Codes for an account's debit/credit direction: none, debit adds and credit subtracts, or debit
 * subtracts and credit adds. In all three constants oIndex and index hold the same digit.
 */
package kd.fi.bcm.common.enums;

public enum DrCRDirectEnum {
    NONE("0", "0", "无"),
    BORROW_PLUS_lOAN_MINUS("1", "1", "借加贷减"),
    BORROW_MINUS_lOAN_PLUS("2", "2", "借减贷加");

    public final String oIndex;
    public final String index;
    public final String name;

    DrCRDirectEnum(String oIndex, String index, String name) {
        this.oIndex = oIndex;
        this.index = index;
        this.name = name;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose oIndex is the given one; null when none is. */
    public static DrCRDirectEnum getDrCRDirectEnum(String oIndex) {
        // Matches on oIndex only; "2" gives BORROW_MINUS_lOAN_PLUS, and an unknown code or null
        // gives null.
        for (DrCRDirectEnum e : values()) {
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }
}
