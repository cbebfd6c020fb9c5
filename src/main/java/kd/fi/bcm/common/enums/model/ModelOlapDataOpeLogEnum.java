/*
 * Tells which path wrote OLAP data: import is "1" and task is "2".
 */
package kd.fi.bcm.common.enums.model;

public enum ModelOlapDataOpeLogEnum {
    OPE_IMPORT("1", "导入"),
    OPE_TASK("2", "任务");

    public final String code;
    public final String name;

    ModelOlapDataOpeLogEnum(String code, String name) {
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
