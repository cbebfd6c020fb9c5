package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;
import java.util.List;

/**
 * The enum item bound to one dimension member: the list of values a cell of that member may take.
 * Kept serialized in the page cache, so it and its parts are Serializable.
 */
public class MemberEnum implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EnumItem enumItem;

    public MemberEnum(EnumItem enumItem) {
        this.enumItem = enumItem;
    }

    public EnumItem getEnumItem() {
        return enumItem;
    }

    /** One enum item (bcm_enumitem) with its values in display order. */
    public static class EnumItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private final List<Enumvalue> enumvalues;

        public EnumItem(List<Enumvalue> enumvalues) {
            this.enumvalues = enumvalues;
        }

        public List<Enumvalue> getEnumvalues() {
            return enumvalues;
        }
    }
}
