/*
 * Two update flags coded "0" and "1", each with a display name.
 */
package kd.fi.bcm.common.enums.template;

public enum OrgRptTemplateUpdateEnum {
    NO_UPDATE("0", "无需更新"),
    NEED_UPDATE("1", "需要更新");

    public final String code;
    public final String name;

    OrgRptTemplateUpdateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Turns a boolean into the code: true gives "1" and false gives "0".
     */
    public static String getCode(boolean needUpdate) {
        return needUpdate ? NEED_UPDATE.code : NO_UPDATE.code;
    }
}
