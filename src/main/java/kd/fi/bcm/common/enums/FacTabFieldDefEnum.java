/*
 * Each measure pairs a physical column name, written in upper case, with its display name: amount,
 * source and lock.
 */
package kd.fi.bcm.common.enums;

/** The measures of the cubes. */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY", "金额"),
    FIELD_SOURCE("FSOURCE", "来源"),
    FIELD_LOCK("FLOCK", "锁定");

    public final String field;
    public final String name;

    FacTabFieldDefEnum(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }
}
