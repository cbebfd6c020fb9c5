package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/**
 * A sort rule of an extended data area: the field, the order and its priority among the rules.
 */
public class SortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How a field is sorted; {@code getIndex()} is the stored value. */
    public enum SortType {
        NO(0), ASC(1), DESC(2), MEMB(3);

        private final int index;

        SortType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** The sort type of the stored value; NO when unknown. */
        public static SortType getSortType(int index) {
            for (SortType t : values()) {
                if (t.index == index) {
                    return t;
                }
            }
            return NO;
        }
    }

    private final String sortField;
    private final SortType sortType;
    private int sortpriority;

    public SortInfo(String sortField, SortType sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    public int getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(int sortpriority) {
        this.sortpriority = sortpriority;
    }
}
