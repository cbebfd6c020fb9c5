package kd.fi.bcm.common.enums;

/** Member ranges: which members around a member are meant (value is stored in "scope"/"range" fields). */
public enum RangeEnum {
    VALUE_10(10, "Self", "本身"),
    VALUE_20(20, "Children", "直接下级"),
    VALUE_30(30, "IChildren", "本身及直接下级"),
    VALUE_40(40, "Descendants", "所有下级"),
    VALUE_50(50, "IDescendants", "本身及所有下级"),
    VALUE_60(60, "Base", "所有明细"),
    VALUE_70(70, "IBase", "本身及所有明细"),
    VALUE_90(90, "AllBase", "所有下级明细"),
    VALUE_110(110, "IAllBase", "本身及所有下级明细"),
    VALUE_300(300, "AllOrg", "所有组织"),
    VALUE_310(310, "SelfOrg", "本组织");

    public final int value;
    public final String number;
    public final String name;

    RangeEnum(int value, String number, String name) {
        this.value = value;
        this.number = number;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one; null when none is. */
    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(String value) {
        return value == null || value.trim().isEmpty() ? null : getRangeByVal(Integer.parseInt(value.trim()));
    }

    /** The range whose value (as text), number or name is the given code. */
    public static RangeEnum getRangeByNumberOrName(String code) {
        for (RangeEnum e : values()) {
            if (String.valueOf(e.value).equals(code) || e.number.equals(code) || e.name.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The ranges offered when distributing templates: self, children, descendants, base members. */
    public static RangeEnum getTempDistributeRangeByVal(int value) {
        RangeEnum e = getRangeByVal(value);
        return e == VALUE_10 || e == VALUE_20 || e == VALUE_30 || e == VALUE_40 || e == VALUE_50 || e == VALUE_60
                || e == VALUE_70 ? e : null;
    }

    /** Appends "name" plus "的" and the range name for any range but self, then ",". */
    public static void buildScopeShowName(StringBuilder sb, String name, int value) {
        RangeEnum e = getRangeByVal(value);
        sb.append(name);
        if (e != null && e != VALUE_10) {
            sb.append("的").append(e.name);
        }
        sb.append(",");
    }
}
