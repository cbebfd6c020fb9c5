package kd.fi.bcm.common.enums;

/** Account types; index is the value stored in the account member field "accounttype" (the account page's items). */
public enum AccountTypeEnum {
    ASSET("1", "1", "资产类"),
    DEBT("2", "2", "负债类"),
    RIGHTS("3", "3", "权益类"),
    LOSS("10", "10", "损益类"),
    CASHFLOW("7", "7", "现金流量类"),
    UNFINNANCE("9", "9", "非财务类"),
    OTHERS("11", "11", "其他类"),
    EXCHANGERATE("8", "8", "汇率类");

    public final String index;
    public final String oIndex;
    public final String name;

    AccountTypeEnum(String index, String oIndex, String name) {
        this.index = index;
        this.oIndex = oIndex;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getOIndex() {
        return oIndex;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static AccountTypeEnum getEnum(String index) {
        for (AccountTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
