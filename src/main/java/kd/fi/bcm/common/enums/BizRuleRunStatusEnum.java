/*
 * Run states of a business rule (added, modified and committed), as int indexes 0, 1 and 2 with
 * display names.
 */
package kd.fi.bcm.common.enums;

public enum BizRuleRunStatusEnum {
    ADDED(0, "新增"),
    MODIFIED(1, "已修改"),
    COMMITED(2, "已提交");

    public final int index;
    public final String name;

    BizRuleRunStatusEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
