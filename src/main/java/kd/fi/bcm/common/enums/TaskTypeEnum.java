package kd.fi.bcm.common.enums;

public enum TaskTypeEnum {
    ROOT(0, "根节点"),
    VIRTUAL(1, "虚拟节点"),
    REPORT(2, "报表"),
    UNFITASK(3, "非填报任务"),
    PARAM(4, "参数"),
    EXPLAIN(5, "说明"),
    REPORT_UNIT(6, "报表单元"),
    LABEL(7, "标签"),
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
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
