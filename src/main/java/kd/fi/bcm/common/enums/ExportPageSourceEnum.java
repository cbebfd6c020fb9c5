/*
 * Codes for the page an export starts from: report (0), workpaper (1), RPA (2) or internal
 * transaction (3), each with a display name.
 */
package kd.fi.bcm.common.enums;

public enum ExportPageSourceEnum {
    DEFAULT(0, "报表"),
    WORKPAPER(1, "底稿"),
    RPA(2, "RPA"),
    INTR(3, "内部交易");

    public final int index;
    public final String name;

    ExportPageSourceEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
