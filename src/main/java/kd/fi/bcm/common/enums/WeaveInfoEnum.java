package kd.fi.bcm.common.enums;

public enum WeaveInfoEnum {
    UNIT("=UNIT(", "unit", "单位"),
    CURRENCY("=CURRENCY(", "currency", "币种"),
    DATE("=DATE(", "date", "日期");

    public final String formlua;
    public final String weavefiled;
    public final String name;

    WeaveInfoEnum(String formlua, String weavefiled, String name) {
        this.formlua = formlua;
        this.weavefiled = weavefiled;
        this.name = name;
    }

    public String getFormlua() {
        return formlua;
    }

    public String getWeavefiled() {
        return weavefiled;
    }

    public String getName() {
        return name;
    }
}
