package kd.fi.bcm.business.sql;

import java.io.Serializable;

/** One column of a query result: a dimension or a measure, and its position. */
public class MDColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mdName;
    private final int colIndex;

    public MDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }
}
