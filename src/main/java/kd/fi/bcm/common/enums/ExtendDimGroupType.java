package kd.fi.bcm.common.enums;

public enum ExtendDimGroupType {
    COMMON("0", "通用"),
    TRANSACTION("1", "交易"),
    EQUITY("2", "权益"),
    UNKNOWN("-1", "未知");

    public final String index;
    public final String name;

    ExtendDimGroupType(String index, String name) {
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
