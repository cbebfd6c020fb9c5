/*
 * Names a period relative to the current one (current, previous or next), keyed by the text codes
 * "0", "1" and "2".
 */
package kd.fi.bcm.common.enums;

public enum PeriodTypeEnum {
    CURRENT("0", "本期"),
    PRE("1", "上期"),
    NEXT("2", "下期");

    public final String index;
    public final String name;

    PeriodTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
