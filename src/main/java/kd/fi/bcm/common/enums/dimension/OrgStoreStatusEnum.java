/*
 * Four organization storage states, each a one-letter string value (A, C, D, R) with a display
 * name; no lookup by value is provided.
 */
package kd.fi.bcm.common.enums.dimension;

public enum OrgStoreStatusEnum {
    TEMPSAVE("A", "暂存"),
    AUDIT("C", "已审核"),
    DISABLE("D", "禁用"),
    REMOVE("R", "已移除");

    public final String value;
    public final String name;

    OrgStoreStatusEnum(String value, String name) {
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
