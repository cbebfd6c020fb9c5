/*
 * Codes for the place of a step in a flow: start (0), normal (1) or end (2), each with a display
 * name.
 */
package kd.fi.bcm.common.enums;

public enum FlowStepTypeEnum {
    START("0", "开始"),
    NOMAL("1", "普通"),
    END("2", "结束");

    public final String value;
    public final String name;

    FlowStepTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
