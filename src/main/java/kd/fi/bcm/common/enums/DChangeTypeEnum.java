/*
 * Change types of data (all, year-to-date, current period, and the year-to-date and periodic
 * views), as text codes "0" to "4" with names.
 */
package kd.fi.bcm.common.enums;

public enum DChangeTypeEnum {
    All("0", "全部"),
    YTD("1", "本年累计"),
    CurrentPeriods("2", "本期"),
    YTD_View("3", "本年累计视图"),
    Periodic("4", "期间视图");

    public final String index;
    public final String name;

    DChangeTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
