// Stand-in for the host platform: helpers for list pages.
package kd.bos.list;

public class ViewCommonUtil {
    /** Visible bits of a list column: 1 in the list, 2 in a lookup list, 4 in an export, ... */
    public static final int LIST_BIT = 1;
    public static final int LOOKUP_BIT = 2;

    private ViewCommonUtil() {
    }

    /** Whether a column with these visible bits shows in the list (or in the lookup list, or the mobile list). */
    public static boolean getListColumnVisible(boolean lookUp, boolean mobile, Integer visible) {
        if (visible == null) {
            return true;
        }
        int bit = lookUp ? LOOKUP_BIT : LIST_BIT;
        return (visible & bit) == bit;
    }
}
