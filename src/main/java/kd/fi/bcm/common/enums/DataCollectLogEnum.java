/*
 * Levels of a data collection log entry, tip ("0") or error ("1"), with display names.
 */
package kd.fi.bcm.common.enums;

public enum DataCollectLogEnum {
    TIP("0", "提示"),
    ERROR("1", "错误");

    public final String index;
    public final String name;

    DataCollectLogEnum(String index, String name) {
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
