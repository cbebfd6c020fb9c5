/*
 * Five report states, coded as the letters A to E in declaration order with display names; no
 * reverse lookup exists, so callers compare value directly.
 */
package kd.fi.bcm.common.enums.innertrade;

public enum IntrReportStatusEnum {
    UNWEAVE("A", "未编制"),
    EDITING("B", "编制中"),
    REPORTED("C", "已上报"),
    COMPLETE("D", "已完成"),
    REJECTED("E", "已退回");

    public final String value;
    public final String name;

    IntrReportStatusEnum(String value, String name) {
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
