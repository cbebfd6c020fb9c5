/*
 * Conversion factors. The only constant is the current-year average rate, numbered
 * "CurYearAvgRate".
 */
package kd.fi.bcm.common.enums;

public enum CvtFactorEnum {
    CurYearAvgRate("CurYearAvgRate", "本年平均汇率");

    public final String number;
    public final String name;

    CvtFactorEnum(String number, String name) {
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
