/*
 * Distinguishes the two ways a dimension can be placed on a page, keyed by a single-character
 * index, '0' or '1'.
 */
package kd.fi.bcm.common.enums;

public enum PageDimSelectTypeEnum {
    PAGEDIM('0', "页面维"),
    FILTERDIM('1', "过滤维");

    public final char index;
    public final String name;

    PageDimSelectTypeEnum(char index, String name) {
        this.index = index;
        this.name = name;
    }

    public char getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
