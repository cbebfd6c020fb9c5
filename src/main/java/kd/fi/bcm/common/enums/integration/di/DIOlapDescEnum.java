package kd.fi.bcm.common.enums.integration.di;

public enum DIOlapDescEnum {
    FMONEY("FMONEY", "金额"),
    FSOURCE("FSOURCE", "来源");

    public final String index;
    public final String name;

    DIOlapDescEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one, its name; null when none is. */
    public static String getNameByIndex(String index) {
        for (DIOlapDescEnum e : values()) {
            if (e.index.equals(index)) {
                return e.name;
            }
        }
        return null;
    }
}
