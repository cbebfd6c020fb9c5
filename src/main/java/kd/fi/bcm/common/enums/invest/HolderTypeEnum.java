/*
 * Enumerates shareholder kinds, each pairing a string code "1" to "8" with a display label.
 * getNameByNumber scans values() in declaration order to turn a stored code back into its label.
 */
package kd.fi.bcm.common.enums.invest;

public enum HolderTypeEnum {
    direct("1", "直接持股"),
    little("2", "少数股东"),
    equivalentAdd("3", "等价相加"),
    equivalentMulti("4", "等价相乘"),
    littleAdd("5", "少数股东相加"),
    littleMulti("6", "少数股东相乘"),
    DefindScale("7", "自定义比例"),
    UniteScale("8", "统一比例");

    public final String number;
    public final String name;

    HolderTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant whose number is the given one, its name; null when none is. */
    public static String getNameByNumber(String number) {
        for (HolderTypeEnum e : values()) {
            // Calling equals on the constant's field means a null argument never throws; it simply
            // matches nothing.
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return null;
    }
}
