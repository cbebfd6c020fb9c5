/*
 * Execution statuses of a business rule, as text codes "1" to "4" with names. No constant has code
 * "0", and there is no lookup method.
 */
package kd.fi.bcm.common.enums;

public enum BRExecStatusEnum {
    SUCCESS("1", "成功"),
    FAILED("2", "失败"),
    LASTEXECUTED("3", "最近执行"),
    LASTSUCCESS("4", "最近成功");

    public final String index;
    public final String name;

    BRExecStatusEnum(String index, String name) {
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
