package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An inner-trade table: its fields (head) and rows; maxRow is the highest row number in it. */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrField> head;
    private final List<IntrRow> rows;

    public IntrTable(List<IntrField> fields, List<IntrRow> rows) {
        this.head = fields == null ? new ArrayList<>() : fields;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public List<IntrField> getHead() {
        return head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }

    /** The highest row number of the rows (0 without rows). */
    public Integer getMaxRow() {
        int max = 0;
        for (IntrRow r : rows) {
            if (r.getRowNumber() != null) {
                max = Math.max(max, r.getRowNumber());
            }
        }
        return max;
    }
}
