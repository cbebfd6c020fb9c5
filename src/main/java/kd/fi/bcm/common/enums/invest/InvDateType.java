package kd.fi.bcm.common.enums.invest;

public enum InvDateType {
    PeriodBegin("1", "期初"),
    PeriodEnd("2", "期末"),
    SignedDate("3", "签约日"),
    BeginYear("4", "年初"),
    None("5", "无");

    public final String type;
    public final String desc;

    InvDateType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant whose type is the given one, its desc; null when none is. */
    public static String getNameByType(String type) {
        for (InvDateType e : values()) {
            if (e.type.equals(type)) {
                return e.desc;
            }
        }
        return null;
    }

    /** The type code of the constant with the name; "" for none. */
    public static String getTypeByName(String name) {
        for (InvDateType e : values()) {
            if (e.name().equals(name)) {
                return e.type;
            }
        }
        return "";
    }
}
