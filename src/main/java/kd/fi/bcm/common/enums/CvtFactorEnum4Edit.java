/*
 * Conversion factors offered when editing: begin, end, average and current-year average rate. Each
 * is numbered as its constant name, with lookup by number and a list of all factors.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

public enum CvtFactorEnum4Edit {
    BeginRate("BeginRate", "期初汇率"),
    EndRate("EndRate", "期末汇率"),
    AvgRate("AvgRate", "平均汇率"),
    CurYearAvgRate("CurYearAvgRate", "本年平均汇率");

    public final String number;
    public final String name;

    CvtFactorEnum4Edit(String number, String name) {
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
    public static CvtFactorEnum4Edit getCvtFactorEnum4EditByNumber(String number) {
        for (CvtFactorEnum4Edit e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The factors offered in the conversion setting. */
    public static List<CvtFactorEnum4Edit> getCurrentUsage() {
        // Lists every constant in declaration order in a fixed-size list, so a new constant
        // appears here without further change.
        return Arrays.asList(values());
    }
}
