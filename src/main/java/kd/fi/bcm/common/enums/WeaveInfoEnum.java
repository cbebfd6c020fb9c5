/*
 * Pairs each compile dimension (unit, currency, date) with a formula prefix that ends in an open
 * parenthesis and with a text code.
 */
package kd.fi.bcm.common.enums;

public enum WeaveInfoEnum {
    UNIT("unit(", "1", "单位"),
    CURRENCY("currency(", "3", "币种"),
    /**
     * Date takes code "2" even though it is declared after currency's "3", so declaration order
     * differs from code order.
     */
    DATE("date(", "2", "日期");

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
