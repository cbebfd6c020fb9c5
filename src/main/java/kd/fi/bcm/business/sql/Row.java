package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/** One row of a query result: the members of the selected dimensions and the measure values. */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MDResultSetMetaData metaData;
    private final Object[] values;
    private final Object[] originalValues;

    public Row(MDResultSetMetaData metaData, Object[] values) {
        this.metaData = metaData;
        this.values = values;
        this.originalValues = values.clone();
    }

    public int getColIndex(String name) {
        return metaData.getColIndex(name);
    }

    public Object getValue(int index) {
        return values[index];
    }

    public Object getValue(String name) {
        int i = getColIndex(name);
        return i < 0 ? null : values[i];
    }

    public String getString(String name) {
        Object v = getValue(name);
        return v == null ? null : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return TypeConversionUtils.objToBigDecimal(getValue(name));
    }

    /** The value read from the store, before any replaceColumnValue. */
    public Object getOriginalValue(String name) {
        int i = getColIndex(name);
        return i < 0 ? null : originalValues[i];
    }

    /** Replaces the value of the column (a member number, a count or an amount). */
    public void replaceColumnValue(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
