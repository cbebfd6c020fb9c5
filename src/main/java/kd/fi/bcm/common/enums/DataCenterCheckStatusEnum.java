/*
 * Statuses of a data center check (unchecked, success, failure and stateless), as text codes "0"
 * to "3" with names.
 */
package kd.fi.bcm.common.enums;

public enum DataCenterCheckStatusEnum {
    NO_STATUS("0", "未检测"),
    SUCCESS("1", "成功"),
    FAIL("2", "失败"),
    STATELESS("3", "无状态");

    public final String index;
    public final String name;

    DataCenterCheckStatusEnum(String index, String name) {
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
