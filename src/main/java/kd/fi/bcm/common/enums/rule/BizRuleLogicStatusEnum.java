/*
 * Tracks a rule's logical status: new "0", valid "1" or deleted "2".
 */
package kd.fi.bcm.common.enums.rule;

public enum BizRuleLogicStatusEnum {
    NEW("0", "新增"),
    VALID("1", "有效"),
    DELETE("2", "删除");

    public final String status;
    public final String name;

    BizRuleLogicStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
