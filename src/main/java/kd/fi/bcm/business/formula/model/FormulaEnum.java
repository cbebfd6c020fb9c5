package kd.fi.bcm.business.formula.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * Functions of the investment and inner-trade sheets' formula language: the function name as
 * written in a formula (code) and what it returns (text).
 */
public enum FormulaEnum {
    Bn("BN", "期初数"),
    Dvb("DVB", "维度取值"),
    Desp("DESP", "取变动比例"),
    Esp("ESP", "表内取数"),
    Gev("GEV", "取扩展数"),
    Getinvact("GETINVACT", "取投资科目"),
    Getinvper("GETINVPER", "取投资比例"),
    Inv("INV", "取投资数据"),
    Lyv("LYV", "取上年数"),
    Mf("MF", "取合并数"),
    Pn("PN", "取期间数");

    private final String code;
    private final String text;

    FormulaEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, "FormulaEnum_" + name(), "fi-bcm-business");
    }

    /** The function with the given name, ignoring case; null when there is none. */
    public static FormulaEnum getEnumByCode(String code) {
        for (FormulaEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
