package kd.fi.bcm.common.enums.workpaper;

public enum DimensionMemberDisplayTypeEnum {
    NUMBER(0, "btn_number", "编码"),
    NAME(1, "btn_name", "名称"),
    NUMBERANDNAME(2, "btn_numberandname", "编码和名称");

    public final int index;
    public final String itemKey;
    public final String text;

    DimensionMemberDisplayTypeEnum(int index, String itemKey, String text) {
        this.index = index;
        this.itemKey = itemKey;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getText() {
        return text;
    }

    /** The constant whose index is the given one; null when none is. */
    public static DimensionMemberDisplayTypeEnum getEnumByIndex(int index) {
        for (DimensionMemberDisplayTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose itemKey is the given one; null when none is. */
    public static DimensionMemberDisplayTypeEnum getEnumByItemKey(String itemKey) {
        for (DimensionMemberDisplayTypeEnum e : values()) {
            if (e.itemKey.equals(itemKey)) {
                return e;
            }
        }
        return null;
    }
}
