/*
 * Whether a page selection is floating or fixed, named "float" and "fix".
 */
package kd.fi.bcm.common.enums;

public enum SelectPageType {
    FLOAT("float"),
    FIX("fix");

    public final String name;

    SelectPageType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
