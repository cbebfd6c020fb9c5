/*
 * Holds the two ways a source can be chosen, direct superior or common parent, each with a code
 * and a description.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvFsfetchType {
    DIRECT_SUPER("DirectSuper", "直接上级"),
    COMMON_PARENT("CommonParent", "共同母公司");

    public final String code;
    public final String desc;

    InvFsfetchType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
