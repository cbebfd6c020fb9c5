/*
 * Node types of a task tree, from the root through reports and labels to report units and
 * organization display, coded 0 to 8.
 */
package kd.fi.bcm.common.enums;

public enum TaskTypeEnum {
    ROOT(0, "根节点"),
    PARAM(1, "参数"),
    EXPLAIN(2, "说明"),
    REPORT(3, "报表"),
    LABEL(4, "标签"),
    UNFITASK(5, "非填报任务"),
    VIRTUAL(6, "虚拟节点"),
    REPORT_UNIT(7, "报表单元"),
    ORG_DISPLAY(8, "组织展示");

    public final int value;
    public final String name;

    TaskTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static TaskTypeEnum getTaskTypeByVal(int value) {
        for (TaskTypeEnum e : values()) {
            // A linear scan over the nine constants, in which a value outside 0 to 8, e.g. 9,
            // gives null.
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
