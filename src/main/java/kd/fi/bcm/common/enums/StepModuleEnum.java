/*
 * The two modules a step can belong to, merge and adjust, with lowercase codes and labels.
 */
package kd.fi.bcm.common.enums;

public enum StepModuleEnum {
    MERGE("merge", "合并"),
    ADJUST("adjust", "调整");

    public final String code;
    public final String name;

    StepModuleEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
