/*
 * Codes for the two model types, a financial model (FIN) and a statutory model (LG), each with a
 * display name.
 */
package kd.fi.bcm.common.enums;

public enum HWModelTypeEnum {
    FIN("FIN", "财务模型"),
    LG("LG", "法定模型");

    public final String number;
    public final String name;

    HWModelTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
