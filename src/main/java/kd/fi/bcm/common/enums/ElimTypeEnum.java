/*
 * The elimination types, each with a one-digit text value, a short number and a display name; for
 * example, value "3" is EOE, the equity elimination.
 */
package kd.fi.bcm.common.enums;

public enum ElimTypeEnum {
    EICA("1", "EICA", "内部往来抵销"),
    EIT("2", "EIT", "内部交易抵销"),
    EOE("3", "EOE", "权益抵销"),
    ECF("4", "ECF", "现金流量抵销"),
    EOther("5", "EOther", "其他抵销");

    public final String value;
    public final String number;
    public final String name;

    ElimTypeEnum(String value, String number, String name) {
        this.value = value;
        this.number = number;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
