/*
 * Codes how a member range limits a check: general ("0"), inside the range ("1") or outside it
 * ("2").
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkMemberRangeLimitTypeEnum {
    COMMON("0", "通用"),
    INBOUND("1", "范围内"),
    OUTBOUND("2", "范围外");

    public final String limitType;
    public final String name;

    ChkMemberRangeLimitTypeEnum(String limitType, String name) {
        this.limitType = limitType;
        this.name = name;
    }

    public String getLimitType() {
        return limitType;
    }

    public String getName() {
        return name;
    }
}
