package kd.fi.bcm.common.enums;

public enum ElimRptAdjSourceTypeEnum {
    MANUAL(1, "手工"),
    AUTO(2, "自动"),
    // a link page's adjustment: 4, the entry source that a link page gives its rows, as the query and the Excel entry compare
    // a row's entry source with it; the investment sheet's number is chosen (the 3 left free)
    LINK(4, "联动"),
    SHEETINV(3, "投资底稿"),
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
