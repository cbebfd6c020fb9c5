/*
 * Names the organisation a value refers to: holder "1", invested organisation "2" or a chosen
 * member "3".
 */
package kd.fi.bcm.common.enums.invest;

public enum InvOrgType {
    HOLDER("1", "投资方"),
    INVESTORG("2", "被投资方"),
    MEMBER("3", "指定成员");

    public final String type;
    public final String desc;

    InvOrgType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** The type code of the constant with the name; "" for none. */
    public static String getTypeByName(String name) {
        for (InvOrgType e : values()) {
            // The match is on the Java constant name and is case-sensitive, so "HOLDER" gives "1"
            // while "holder" gives "".
            if (e.name().equals(name)) {
                return e.type;
            }
        }
        return "";
    }
}
