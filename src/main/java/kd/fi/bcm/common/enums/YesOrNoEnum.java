/*
 * Maps yes and no to the text codes "1" and "0", with Chinese labels.
 */
package kd.fi.bcm.common.enums;

public enum YesOrNoEnum {
    Yes("1", "是"),
    No("0", "否");

    public final String index;
    public final String name;

    YesOrNoEnum(String index, String name) {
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
