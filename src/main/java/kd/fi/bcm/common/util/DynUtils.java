package kd.fi.bcm.common.util;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * Helpers for data entities.
 */
public class DynUtils {

    private DynUtils() {
    }

    /** The id of the base data the field refers to (the field may hold the object or its id); 0 when empty. */
    public static Long getBaseId(DynamicObject dy, String field) {
        Object v = dy == null ? null : dy.get(field);
        if (v instanceof DynamicObject) {
            return LongUtil.toLong(((DynamicObject) v).getPkValue());
        }
        return LongUtil.toLong(v);
    }

    /** The field's values of the objects joined with the separator. */
    public static String joinString(String separator, String field, Iterable<DynamicObject> objects) {
        StringJoiner joiner = new StringJoiner(separator);
        for (DynamicObject dy : objects) {
            Object v = dy.get(field);
            joiner.add(v == null ? "" : v.toString());
        }
        return joiner.toString();
    }

    /** Shows decimal values of the packed row without trailing zeros. */
    public static void formatNumber(PackageDataEvent e) {
        Object v = e.getFormatValue();
        if (v instanceof java.math.BigDecimal) {
            e.setFormatValue(((java.math.BigDecimal) v).stripTrailingZeros().toPlainString());
        }
    }
}
