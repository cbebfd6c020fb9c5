/*
 * Codes whether a check member is a dimension member ("1") or a property value ("2").
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkMemberTypeEnum {
    DIMENSION("1", "维度成员"),
    PROPERTY("2", "属性值");

    public final String memberType;
    public final String name;

    ChkMemberTypeEnum(String memberType, String name) {
        this.memberType = memberType;
        this.name = name;
    }

    public String getMemberType() {
        return memberType;
    }

    public String getName() {
        return name;
    }
}
