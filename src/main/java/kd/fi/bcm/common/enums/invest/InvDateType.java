package kd.fi.bcm.common.enums.invest;

public enum InvDateType {
    PeriodBegin("1", "期初"),
    PeriodEnd("2", "期末"),
    BeginYear("3", "年初"),
    SignedDate("4", "签约日"),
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

    /** The constant whose type is the given one, its name; the value itself (a date picked) when none is. */
    public static String getNameByType(String type) {
        for (InvDateType e : values()) {
            if (e.type.equals(type)) {
                return e.name();
            }
        }
        return type;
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
