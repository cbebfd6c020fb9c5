package kd.fi.bcm.common.enums;

/** Where a cube value came from (the source measure). */
public enum OlapSourceEnum {
    M1(1, "M1", "手工录入"),
    I1(2, "I1", "导入"),
    E1(3, "E1", "Excel"),
    A1(4, "A1", "自动计算"),
    A2(5, "A2", "数据采集"),
    A5(6, "A5", "历史数据导入"),
    F1(7, "F1", "公式"),
    J1(8, "J1", "调整分录"),
    R1(9, "R1", "规则");

    public final int type;
    public final String number;
    public final String name;

    OlapSourceEnum(int type, String number, String name) {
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

    /** The constant whose type is the given one; null when none is. */
    public static OlapSourceEnum getSourceEnumByType(int type) {
        for (OlapSourceEnum e : values()) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }

    /** The name of the source with the type; "" for an unknown type. */
    public static String getName(long type) {
        OlapSourceEnum e = getSourceEnumByType((int) type);
        return e == null ? "" : e.name;
    }

    public static String getNumber(long type) {
        OlapSourceEnum e = getSourceEnumByType((int) type);
        return e == null ? "" : e.number;
    }

    /** The number for a type held as a number or numeric text (e.g. a cell's source value); "" for none. */
    public static String getNumber(Object type) {
        if (type instanceof Number) {
            return getNumber(((Number) type).longValue());
        }
        if (type == null || !type.toString().trim().matches("-?\\d+")) {
            return "";
        }
        return getNumber(Long.parseLong(type.toString().trim()));
    }
}
