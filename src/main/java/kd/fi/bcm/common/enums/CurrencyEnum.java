/*
 * Currency kinds as member numbers with names. CURRENCY's number is "Currency", unlike its
 * constant name, so valueOf cannot map numbers back to constants.
 */
package kd.fi.bcm.common.enums;

public enum CurrencyEnum {
    EC("EC", "本位币"),
    DC("DC", "记账币"),
    PC("PC", "母公司币"),
    OC("OC", "原币"),
    CURRENCY("Currency", "币种");

    public final String number;
    public final String name;

    CurrencyEnum(String number, String name) {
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
