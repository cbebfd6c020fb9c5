/*
 * Two field kinds, each with an int type, a short string number and a display name;
 * getTypeByNumber turns a number back into its type.
 */
package kd.fi.bcm.common.enums.dimension;

public enum FieldTypeEnum {
    DIM_FIELD(1, "dim", "维度字段"),
    EXT_FIELD(2, "ext", "拓展字段");

    public final int type;
    public final String number;
    public final String name;

    FieldTypeEnum(int type, String number, String name) {
        this.type = type;
        this.number = number;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant whose number is the given one, its type; null when none is. */
    public static Integer getTypeByNumber(String number) {
        for (FieldTypeEnum e : values()) {
            // Matching ignores case, so "DIM" gives 1; a null argument matches nothing and yields
            // null rather than throwing.
            if (e.number.equalsIgnoreCase(number)) {
                return e.type;
            }
        }
        return null;
    }
}
