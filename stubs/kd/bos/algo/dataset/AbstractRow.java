// Stand-in for the host platform: a data-set row kept as an array of values.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Values;

public abstract class AbstractRow implements Row {
    protected final RowMeta meta;
    protected final Object[] values;

    protected AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object[] values() {
        return values;
    }

    /** A row that keeps its values after the data set goes on. */
    public abstract AbstractRow persist();

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    @Override
    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    @Override
    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : Values.isTrue(v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.isTrue(v);
    }

    @Override
    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }

    @Override
    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    @Override
    public java.sql.Timestamp getTimestamp(String field) {
        return (java.sql.Timestamp) DataType.TimestampType.convert(get(field));
    }

    @Override
    public Double getDouble(String field) {
        return (Double) DataType.DoubleType.convert(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
