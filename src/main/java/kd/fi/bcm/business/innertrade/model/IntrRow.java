package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row of an inner-trade table: field number -> value, and the row's place in the sheet. */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer rowNumber;
    private final Map<String, Object> data;

    public IntrRow(Map<String, Object> data, Integer rowNumber) {
        this.data = data == null ? new LinkedHashMap<>() : data;
        this.rowNumber = rowNumber;
    }

    /** A row not yet placed in the sheet (no row number). */
    public IntrRow(Map<String, Object> row) {
        this(row, null);
    }

    /** The row's place in the sheet; null while the row is not placed. */
    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int index) {
        this.rowNumber = index;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
