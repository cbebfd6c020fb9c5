/*
 * Catalogs of business rules, each with a number equal to its constant name and a display name.
 */
package kd.fi.bcm.common.enums;

public enum BizRuleCatalogEnum {
    /**
     * number matches the constant name exactly, including case such as "EOther" or "Tra", so
     * valueOf(number) yields the same constant. The catalog numbers used in AdjustTypeEnum and
     * BusinessTypeEnum appear here too, except EJE.
     */
    Normal("Normal", "常规"),
    BFLY("BFLY", "年初结转"),
    PC("PC", "过程计算"),
    Tra("Tra", "折算"),
    CS("CS", "合并汇总"),
    CSTE("CSTE", "合并抵销"),
    IRpt("IRpt", "个别报表"),
    EICA("EICA", "内部往来抵销"),
    EIT("EIT", "内部交易抵销"),
    EOE("EOE", "权益抵销"),
    ECF("ECF", "现金流量抵销"),
    EOther("EOther", "其他抵销"),
    ADJ("ADJ", "调整"),
    DADJ("DADJ", "差额调整"),
    DEJE("DEJE", "抵销差额"),
    CT("CT", "合并");

    public final String number;
    public final String name;

    BizRuleCatalogEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
