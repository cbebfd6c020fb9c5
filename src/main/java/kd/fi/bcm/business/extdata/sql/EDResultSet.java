package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Rows of extended data read for one area, walked with next()/getRow() or iteratorRows. */
public class EDResultSet {
    private final List<EDRow> rows = new ArrayList<>();
    private int cursor = -1;
    private EDRow row;
    private EDResultSetMetaData metaData;

    public EDResultSet() {
    }

    /** The rows read, walked from before the first. */
    public EDResultSet(List<EDRow> rows) {
        this.rows.addAll(rows);
    }

    /** The number of rows fetched. */
    public int getFetchSize() {
        return rows.size();
    }

    /** Hands every row, in order, to the consumer. */
    public Object iteratorRows(Consumer<EDRow> value) {
        for (EDRow r : rows) {
            value.accept(r);
        }
        return null;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() {
        if (cursor + 1 >= rows.size()) {
            row = null;
            return false;
        }
        cursor++;
        row = rows.get(cursor);
        return true;
    }

    public EDRow getRow() {
        return row;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

}
