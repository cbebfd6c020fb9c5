/*
 * Sources of a data value: report entry, in-table adjustment, entry adjustment and automatic
 * calculation. Each carries the same number as text index, int code and stored oIndex, and lookup
 * goes by oIndex.
 */
package kd.fi.bcm.common.enums;

public enum DataSourceEnum {
    REPORTENTRY("1", 1, "1", "报表录入"),
    TABLEADJUSTMENT("2", 2, "2", "表内调整"),
    ENTRYADJUSTMENT("3", 3, "3", "分录调整"),
    AUTOMATICCALCULATION("4", 4, "4", "自动计算");

    public final String index;
    public final int code;
    public final String oIndex;
    public final String name;

    DataSourceEnum(String index, int code, String oIndex, String name) {
        this.index = index;
        this.code = code;
        this.oIndex = oIndex;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getName() {
        return name;
    }

    /** The constant whose oIndex is the given one; null when none is. */
    public static DataSourceEnum getDataSourceEnumByIndex(String oIndex) {
        for (DataSourceEnum e : values()) {
            // The match is exact. Since oIndex equals index in every constant, passing the index
            // text finds the same constant, while "0" or null gives null.
            if (e.oIndex.equals(oIndex)) {
                return e;
            }
        }
        return null;
    }
}
