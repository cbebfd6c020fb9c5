package kd.fi.bcm.business.upgrade;

/**
 * How a member node is shown in a dimension view: a stored member, a shared member opened for
 * editing, or a shared member opened for viewing only.
 */
public enum DimNodeType {
    STORE("store"), SHARE_E("share_e"), SHARE_V("share_v");

    private final String value;

    DimNodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The node type with the given value; null for none or an unknown value. */
    public static DimNodeType getType(String value) {
        for (DimNodeType t : values()) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        return null;
    }
}
