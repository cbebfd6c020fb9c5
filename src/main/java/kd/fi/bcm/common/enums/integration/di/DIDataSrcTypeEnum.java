/*
 * Four data source types, coded "1" to "4" in declaration order, each with a display name; callers
 * match on value because no lookup is provided.
 */
package kd.fi.bcm.common.enums.integration.di;

public enum DIDataSrcTypeEnum {
    CurSysTable("1", "本系统表"),
    InServiceObj("2", "服务对象"),
    ModelAdptor("3", "模型适配"),
    EASReportPush("4", "EAS报表推送");

    public final String value;
    public final String name;

    DIDataSrcTypeEnum(String value, String name) {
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
