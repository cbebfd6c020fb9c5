// Stand-in for the host platform: the type of a data-set field.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.expr.Values;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType(1, "String", String.class);
    public static final DataType IntegerType = new DataType(2, "Integer", Integer.class);
    public static final DataType LongType = new DataType(3, "Long", Long.class);
    public static final DataType BigDecimalType = new DataType(4, "BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType(5, "Double", Double.class);
    public static final DataType BooleanType = new DataType(6, "Boolean", Boolean.class);
    public static final DataType DateType = new DataType(7, "Date", Date.class);
    public static final DataType TimestampType = new DataType(8, "Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType(0, "Any", Object.class);

    private final int number;
    private final String name;
    private final Class<?> javaType;

    protected DataType(int number, String name, Class<?> javaType) {
        this.number = number;
        this.name = name;
        this.javaType = javaType;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type a value of a query or expression is kept as. */
    public static DataType of(Object v) {
        v = Values.plain(v);
        if (v == null) {
            return AnyType;
        }
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    /** A value converted to this type (numbers, text and dates only as far as they convert). */
    public Object convert(Object v) {
        v = Values.plain(v);
        if (v == null || javaType.isInstance(v) || this == AnyType) {
            return v;
        }
        if (this == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (this == BooleanType) {
            return Values.isTrue(v);
        }
        if (this == DateType || this == TimestampType) {
            if (v instanceof Date) {
                return this == DateType ? v : new java.sql.Timestamp(((Date) v).getTime());
            }
            if (v instanceof Number) {
                return this == DateType ? new Date(((Number) v).longValue()) : new java.sql.Timestamp(((Number) v).longValue());
            }
            return v;
        }
        BigDecimal d = Values.toDecimal(v);
        if (d == null) {
            return v;
        }
        if (this == IntegerType) {
            return d.intValue();
        }
        if (this == LongType) {
            return d.longValue();
        }
        if (this == DoubleType) {
            return d.doubleValue();
        }
        return d;
    }

    @Override
    public String toString() {
        return name;
    }
}
