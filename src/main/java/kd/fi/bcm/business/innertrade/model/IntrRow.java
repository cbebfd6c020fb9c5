package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row of an inner-trade table: field number -> value, and the row's place in the sheet. */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNumber;
    private final Map<String, Object> data;

    public IntrRow(Map<String, Object> data, int rowNumber) {
        this.data = data == null ? new LinkedHashMap<>() : data;
        this.rowNumber = rowNumber;
    }

    public IntrRow(Map<String, Object> row) {
        this(row, 0);
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int index) {
        this.rowNumber = index;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
