/*
 * Static helpers that coerce loosely typed field values (numbers, referenced rows, text, locale
 * strings) to long, boolean, string or locale values, and test whether a row's type defines a
 * field.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/** Conversions shared by the task models when reading rows and form values. */
final class TaskModelValues {

    private TaskModelValues() {
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // A referenced row yields its id; null or blank text yields 0, and other non-numeric text
        // makes parseLong throw.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Only "true" in any case or exactly "1" count as true, so "yes" gives false.
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    static OrmLocaleValue toLocale(Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        if (v instanceof LocaleString) {
            return new OrmLocaleValue(((LocaleString) v).getLocaleValue());
        }
        return new OrmLocaleValue(v.toString());
    }

    static boolean has(DynamicObject dy, String field) {
        // Checks the entity type, not values, so a defined field with a null value still counts.
        return dy.getDataEntityType().getProperty(field) != null;
    }
}
