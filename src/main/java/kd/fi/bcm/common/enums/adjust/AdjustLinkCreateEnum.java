/*
 * Codes how an adjustment entry came about: ordinary ("0"), generated automatically ("1"), or
 * generated by manual linkage ("2").
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustLinkCreateEnum {
    COMMONADJUST("0", "普通分录"),
    AUTOCREATEADJUST("1", "自动生成"),
    MANUALCREATEADJUST("2", "手工联动生成");

    public final String status;
    public final String name;

    AdjustLinkCreateEnum(String status, String name) {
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
