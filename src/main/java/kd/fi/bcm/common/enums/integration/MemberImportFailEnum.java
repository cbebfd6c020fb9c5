/*
 * Five reasons a member import can fail, coded "1" to "5", with getName turning a code into its
 * display name.
 */
package kd.fi.bcm.common.enums.integration;

public enum MemberImportFailEnum {
    membernotexist("1", "成员不存在"),
    dataerror("2", "数据错误"),
    Alreadyexists("3", "已存在"),
    repeat("4", "重复"),
    notexists("5", "不存在");

    public final String code;
    public final String name;

    MemberImportFailEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The constant whose code is the given one, its name; null when none is. */
    public static String getName(String code) {
        // This static getName(String) overloads the instance getName(), so the argument list
        // decides which one runs; an unknown or null code gives null.
        for (MemberImportFailEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }
}
