/*
 * Direction of a change (none, increase or decrease), as text codes "0" to "2" with names.
 */
package kd.fi.bcm.common.enums;

public enum ChangeEnum {
    NoChange("0", "不变"),
    Increase("1", "增加"),
    Decrease("2", "减少");

    public final String index;
    public final String name;

    ChangeEnum(String index, String name) {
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
