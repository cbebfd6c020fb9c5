package kd.fi.bcm.common.enums;

public enum ElimRptAdjSourceTypeEnum {
    MANUAL(1, "手工"),
    AUTO(2, "自动"),
    LINK(3, "联动"),
    SHEETINV(4, "投资底稿"),
    IMPORT(5, "导入");

    public final int value;
    public final String name;

    ElimRptAdjSourceTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
