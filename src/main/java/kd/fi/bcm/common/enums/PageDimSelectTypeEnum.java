package kd.fi.bcm.common.enums;

public enum PageDimSelectTypeEnum {
    PAGEDIM("0", "页面维"),
    FILTERDIM("1", "过滤维");

    public final String index;
    public final String name;

    PageDimSelectTypeEnum(String index, String name) {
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
