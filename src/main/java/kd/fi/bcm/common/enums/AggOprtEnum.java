package kd.fi.bcm.common.enums;

/** How a member aggregates into its parent; sign is the value stored in the member field "aggoprt". */
public enum AggOprtEnum {
    ADD("1", 1, "+", "加"),
    SUBSTRACT("2", -1, "-", "减"),
    MULTI("3", 2, "*", "乘"),
    DIVIDE("4", 3, "/", "除"),
    SKIP("0", 0, "~", "忽略"),
    NONE("5", 4, "#", "不汇总");

    public final String sign;
    /** The stored value too, under the name the member-tree code compares a node's aggoprt with. */
    public final String name;
    public final int intSign;
    public final String miniDesc;
    public final String description;

    AggOprtEnum(String sign, int intSign, String miniDesc, String description) {
        this.sign = sign;
        this.name = sign;
        this.intSign = intSign;
        this.miniDesc = miniDesc;
        this.description = description;
    }

    public String getSign() {
        return sign;
    }

    public int getIntSign() {
        return intSign;
    }

    public String getMiniDesc() {
        return miniDesc;
    }

    public String getDescription() {
        return description;
    }

    /** The constant whose sign is the given one; null when none is. */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        for (AggOprtEnum e : values()) {
            if (e.sign.equals(sign)) {
                return e;
            }
        }
        return null;
    }
}
