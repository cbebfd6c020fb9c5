/*
 * Codes for how a dimension is mapped (float, unfloat, common, formula), each with a
 * single-character index and a lower-case text value.
 */
package kd.fi.bcm.common.enums;

public enum DimmensionMappingEnum {
    FLOAT('1', "float"),
    UNFLOAT('0', "unfloat"),
    COMMON('2', "common"),
    FORMULA('3', "formula");

    public final char index;
    public final String value;

    DimmensionMappingEnum(char index, String value) {
        this.index = index;
        this.value = value;
    }

    public char getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
