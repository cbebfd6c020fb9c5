/*
 * Built-in scenario members for monthly, quarterly, half-year, annual and adjustment reports, each
 * with its member number.
 */
package kd.fi.bcm.common.enums;

public enum ScenarioMemberEnum {
    MRPT("MRpt", "月报"),
    QRPT("QRpt", "季报"),
    SRPT("SRPT", "半年报"),
    YDRPT("YDRPT", "年报"),
    ARPT("ARPT", "调整报");

    public final String number;
    public final String name;

    ScenarioMemberEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant whose number is the given one; null when none is. */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum e : values()) {
            // The match is case-sensitive, and only MRPT and QRPT use mixed case ("MRpt", "QRpt"),
            // so "MRPT" finds nothing.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
