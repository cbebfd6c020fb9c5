/*
 * Two states keyed by an int index, 1 and 0, each with a display name. The index lookup returns
 * null for any other value.
 */
package kd.fi.bcm.common.enums.template;

public enum DisEffectWayEnum {
    APPLY(1, "生效"),
    UNAPPLY(0, "失效");

    public final int index;
    public final String name;

    DisEffectWayEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** The constant whose index is the given one; null when none is. */
    public static DisEffectWayEnum getDisEffectWayEnum(int index) {
        for (DisEffectWayEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only APPLY's index passes, so 0 and any unknown index, such as 2, count as not applied.
     */
    public static boolean isApply(int index) {
        return APPLY.index == index;
    }
}
