/*
 * Codes adjustment entry rows as normal (0) or exchange rate difference (1). The value is a boxed
 * Integer, so compare it with equals.
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustEntryRowTypeEnum {
    NORMAL(0, "普通"),
    RATE_DIFF(1, "汇率差异");

    public final Integer value;
    public final String name;

    AdjustEntryRowTypeEnum(Integer value, String name) {
        this.value = value;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
