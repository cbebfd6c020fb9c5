package kd.fi.bcm.common.enums;

public enum ExchangeEnum {
    NONE("0", "不折算", ""),
    TERMINAL("1", "期末汇率", "EndRate"),
    AVERAGE("2", "平均汇率", "AvgRate"),
    ONE("3", "历史汇率", "HisRate"),
    CUSTOM("4", "自定义", "Custom");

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
        for (ExchangeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
