/*
 * Sources of data traces. The only constant marks output of data integration, coded "DI_OUTPUT".
 */
package kd.fi.bcm.common.enums;

public enum DataTraceSourceEnum {
    DI_OUTPUT("DI_OUTPUT", "数据集成输出");

    public final String code;
    public final String name;

    DataTraceSourceEnum(String code, String name) {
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
