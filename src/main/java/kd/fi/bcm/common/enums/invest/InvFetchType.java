/*
 * Describes four measures an investment value can be fetched as, each with a numeric type code, an
 * English number and a display description. getNumberByType turns a stored code into the number.
 * getTypeByName and getDescByName go the other way and accept either the constant name or the
 * number.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvFetchType {
    ShareScale("1", "ShareScale", "持股比例"),
    InvestScale("2", "InvestScale", "投资比例"),
    ControlScale("3", "ControlScale", "控制比例"),
    InvestAmount("4", "InvestAmount", "投资金额");

    public final String type;
    public final String number;
    public final String desc;

    InvFetchType(String type, String number, String desc) {
        this.type = type;
        this.number = number;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant whose type is the given one, its number; null when none is. */
    public static String getNumberByType(String type) {
        for (InvFetchType e : values()) {
            if (e.type.equals(type)) {
                // For example, type "3" yields "ControlScale".
                return e.number;
            }
        }
        return null;
    }

    /** The type code of the constant with the name (or number); "" for none. */
    public static String getTypeByName(String name) {
        for (InvFetchType e : values()) {
            // Every constant's name and number are spelled alike, so either test finds the same
            // constant.
            if (e.name().equals(name) || e.number.equals(name)) {
                return e.type;
            }
        }
        // A miss returns an empty string, not null as getNumberByType does, so callers must check
        // with isEmpty rather than a null test.
        return "";
    }

    public static String getDescByName(String name) {
        for (InvFetchType e : values()) {
            if (e.name().equals(name) || e.number.equals(name)) {
                return e.desc;
            }
        }
        return "";
    }
}
