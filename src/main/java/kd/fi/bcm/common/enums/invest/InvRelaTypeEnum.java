/*
 * Lists five investment relation kinds with type codes "1" to "5"; valueof maps a stored code back
 * to its constant.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvRelaTypeEnum {
    DirectRelaType("1", "直接投资"),
    INDirectRelaType("2", "间接投资"),
    MultiRelaType("3", "多层投资"),
    SameLevelRelaType("4", "同级投资"),
    MinRelaType("5", "少数股东");

    public final String type;
    public final String desc;

    InvRelaTypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant whose type is the given one; null when none is. */
    public static InvRelaTypeEnum valueof(String type) {
        for (InvRelaTypeEnum e : values()) {
            // Unlike the built-in valueOf, this matches the type code, so valueof("3") is
            // MultiRelaType, and a miss returns null instead of throwing.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
