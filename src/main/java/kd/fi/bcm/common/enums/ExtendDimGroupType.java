package kd.fi.bcm.common.enums;

/**
 * The type of an extended dimension's business group (bcm_structofextend.grouptype): the dimension pages and the data
 * dump compare a transaction group with "2" (its preset INTR fields) and an equity group with "3" (its investment data).
 */
public enum ExtendDimGroupType {
    COMMON("1", "通用"),
    TRANSACTION("2", "交易"),
    EQUITY("3", "权益"),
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
