/*
 * Ways to translate amounts into another currency, each with a text index, a display name and
 * cvtFactor, the rate name used for the translation. NONE has an empty cvtFactor because nothing
 * is translated. Indices 5 to 14 cover ten user-defined rates, and each of their cvtFactors equals
 * its constant name.
 */
package kd.fi.bcm.common.enums;

public enum ExchangeEnum {
    NONE("0", "不折算", ""),
    TERMINAL("1", "期末汇率", "EndRate"),
    AVERAGE("2", "平均汇率", "AvgRate"),
    ONE("3", "历史汇率", "HisRate"),
    CUSTOM("4", "自定义", "Custom"),
    UserdefinedRate1("5", "自定义汇率1", "UserdefinedRate1"),
    UserdefinedRate2("6", "自定义汇率2", "UserdefinedRate2"),
    UserdefinedRate3("7", "自定义汇率3", "UserdefinedRate3"),
    UserdefinedRate4("8", "自定义汇率4", "UserdefinedRate4"),
    UserdefinedRate5("9", "自定义汇率5", "UserdefinedRate5"),
    UserdefinedRate6("10", "自定义汇率6", "UserdefinedRate6"),
    UserdefinedRate7("11", "自定义汇率7", "UserdefinedRate7"),
    UserdefinedRate8("12", "自定义汇率8", "UserdefinedRate8"),
    UserdefinedRate9("13", "自定义汇率9", "UserdefinedRate9"),
    UserdefinedRate10("14", "自定义汇率10", "UserdefinedRate10");

    public final String index;
    public final String name;
    public final String cvtFactor;

    ExchangeEnum(String index, String name, String cvtFactor) {
        this.index = index;
        this.name = name;
        this.cvtFactor = cvtFactor;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getCvtFactor() {
        return cvtFactor;
    }

    /** The constant whose index is the given one; null when none is. */
    public static ExchangeEnum getExchangeEnumByIndex(String index) {
        // Exact text match on index: "10" gives UserdefinedRate6, while "010", " 1" or null give
        // null.
        for (ExchangeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
