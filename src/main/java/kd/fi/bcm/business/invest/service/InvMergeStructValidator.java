package kd.fi.bcm.business.invest.service;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Checks on one row of imported or edited investment data. The row (a JSON object of an import
 * or a data entity) is set with setCheckData; each check reads a value by its key (a dotted path
 * such as "shareholder.number" goes into nested objects) and returns an error message, or null when
 * the row passes.
 */
public class InvMergeStructValidator<T> {

    protected T data;

    public void setCheckData(T data) {
        this.data = data;
    }

    public T getCheckData() {
        return data;
    }

    /** The value has to be filled in. */
    public String notNull(String key, String propName) {
        return isEmpty(value(key)) ? String.format(ResManager.loadKDString("“%s”不能为空。",
                "InvMergeStructValidator_0", "fi-bcm-business"), propName) : null;
    }

    /** The value at the key path of the current row; null when a part of the path is missing. */
    protected Object value(String key) {
        Object current = data;
        for (String part : key.split("\\.")) {
            if (current == null) {
                return null;
            }
            if (current instanceof JSONObject) {
                current = ((JSONObject) current).get(part);
            } else if (current instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject) current;
                if (dy.getDataEntityType().getProperty(part) == null) {
                    return null;
                }
                current = dy.get(part);
            } else if (current instanceof java.util.Map) {
                current = ((java.util.Map<?, ?>) current).get(part);
            } else {
                return null;
            }
        }
        return current;
    }

    protected String stringValue(String key) {
        Object v = value(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getString("number");
        }
        return v == null ? null : v.toString();
    }

    protected BigDecimal decimalValue(String key) {
        Object v = value(key);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }
}
