/*
 * Reads typed values out of nested fastjson JSONObject trees, one, two or three keys deep, and
 * converts Long values in a JSON tree to strings in place. Each getter walks the path from the
 * root and checks every step before going deeper. If the root, a key name, an intermediate object
 * or the final value is absent, it returns the caller's default, or null for the getters that take
 * no default. The Java type of the default argument picks the overload, and with it both the
 * return type and the fastjson getter used on the last key. The class holds no state.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 披露json操作相关帮助类
 */
public class DisclosureJsonHelper {

    /**
     * 返回itemProperty一级节点取值
     *
     * @return java.lang.String
     */
    public static String getValue(JSONObject itemProperty, String propertyName, String defaultVal) {
        // A null root short-circuits before any key is read, so callers can pass an unchecked
        // lookup result straight in.
        if (itemProperty == null) {
            return defaultVal;
        }
        // getString returns the text of a non-string value, so {"align":2} with propertyName
        // "align" yields "2". A null result, or one StringUtils.isEmpty treats as empty such as
        // {"align":""}, yields defaultVal instead.
        String propertyVal = itemProperty.getString(propertyName);
        if (StringUtils.isEmpty(propertyVal)) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return java.lang.String
     */
    public static String getValue(JSONObject itemProperty, String firstNodeName, String propertyName, String defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        // The path checks run in a fixed order: root, then first key name, then the child object.
        // Each later step can therefore assume the earlier ones held, and the child is fetched
        // again below rather than kept in a local.
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        // Example: {"font":{"size":"12"}} with keys "font","size" returns "12", while
        // {"font":{"size":""}} or {"font":{}} returns defaultVal.
        String propertyVal = itemProperty.getJSONObject(firstNodeName).getString(propertyName);
        if (StringUtils.isEmpty(propertyVal)) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return java.lang.String
     */
    public static String getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, String defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        // The second level is checked the same way as the first. For {"a":{}} with keys
        // "a","b","c", the walk stops at the second-level object check just below and returns
        // defaultVal without calling getString.
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        String propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getString(propertyName);
        if (StringUtils.isEmpty(propertyVal)) {
            return defaultVal;
        }
        return propertyVal;
    }


    /**
     * 返回itemProperty一级节点取值
     *
     * @return int
     */
    public static int getValue(JSONObject itemProperty, String propertyName, int defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        // Only a null Integer falls back to the default, so a stored 0 comes back as 0. The String
        // overloads differ: there an empty string also gives the default. Conversion is left to
        // fastjson's getInteger, and nothing here catches what it throws for a value it cannot
        // convert.
        Integer propertyVal = itemProperty.getInteger(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return int
     */
    public static int getValue(JSONObject itemProperty, String firstNodeName, String propertyName, int defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        // The default's type picks the overload: getValue(obj, "style", "width", 0) binds here
        // because 0 is an int. Passing 0L binds the long version and "0" binds the String version,
        // each with its own return type.
        Integer propertyVal = itemProperty.getJSONObject(firstNodeName).getInteger(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return int
     */
    public static int getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, int defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        // This follows the same three-step walk as the String version, but only an absent or null
        // value triggers the default.
        Integer propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getInteger(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }


    /**
     * 返回itemProperty一级节点取值
     *
     * @return long
     */
    public static long getValue(JSONObject itemProperty, String propertyName, long defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        // This is the long counterpart of the int getter: a present value, including 0, is
        // returned unboxed, and a missing key gives the default.
        Long propertyVal = itemProperty.getLong(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return long
     */
    public static long getValue(JSONObject itemProperty, String firstNodeName, String propertyName, long defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        Long propertyVal = itemProperty.getJSONObject(firstNodeName).getLong(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return long
     */
    public static long getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, long defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        // Both levels must hold JSON objects before getLong is tried on the final key.
        Long propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getLong(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return boolean
     */
    public static boolean getValue(JSONObject itemProperty, String firstNodeName, String propertyName, boolean defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        // A stored false is returned as false, not replaced by the default; only a null from
        // getBoolean, such as an absent key, yields defaultVal.
        Boolean propertyVal = itemProperty.getJSONObject(firstNodeName).getBoolean(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return boolean
     */
    public static boolean getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, boolean defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        Boolean propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getBoolean(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty一级节点取值
     *
     * @return double
     */
    public static double getValue(JSONObject itemProperty, String propertyName, double defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        // getDouble supplies the value, and only null falls back, so 0.0 is returned as stored.
        Double propertyVal = itemProperty.getDouble(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }


    /**
     * 返回itemProperty二级节点取值
     *
     * @return double
     */
    public static double getValue(JSONObject itemProperty, String firstNodeName, String propertyName, double defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        Double propertyVal = itemProperty.getJSONObject(firstNodeName).getDouble(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return double
     */
    public static double getValue(JSONObject itemProperty, String firstNodeName, String secondNodeName, String propertyName, double defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        // The three-level double lookup uses the same guard order as the other three-level
        // getters.
        Double propertyVal = itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getDouble(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }


    /**
     * 返回itemProperty二级节点取值
     *
     * @return BigDecimal
     */
    public static BigDecimal getValue(JSONObject itemProperty, String firstNodeName, String propertyName, BigDecimal defaultVal) {
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        // A literal null default fits both this overload and the two-level String one, so the call
        // is ambiguous and the default must be cast to pick one.
        BigDecimal propertyVal = itemProperty.getJSONObject(firstNodeName).getBigDecimal(propertyName);
        if (propertyVal == null) {
            return defaultVal;
        }
        return propertyVal;
    }

    /**
     * 递归将json中的Long值转为字符串
     */
    public static void convertLongToStringFromJson(Object object) {
        // Only JSONObject and JSONArray nodes are walked. Any other value, including a Long passed
        // in directly, is left as it is, because the method returns nothing and can only rewrite
        // entries inside containers.
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            Iterator iter = jsonObject.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                Object o = entry.getValue();
                if (o instanceof Long) {
                    // Entry.setValue writes through the entry set, so the object changes in place
                    // during iteration without adding or removing keys. For example, an object
                    // holding "id"=123L and "sub"={"pid"=7L} becomes
                    // {"id":"123","sub":{"pid":"7"}}. Integer and other number types stay numbers.
                    entry.setValue(entry.getValue()
                                        .toString());
                } else {
                    // Non-Long values recurse, so nested objects and arrays are converted too;
                    // strings and other scalars end the recursion at once.
                    convertLongToStringFromJson(o);
                }
            }
        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;

            for (int i = 0; i < jsonArray.size(); i++) {
                // Each array element is handed to the recursive call, so objects inside arrays are
                // converted. A Long stored directly as an array element stays a Long, since only
                // object entries are rewritten.
                convertLongToStringFromJson(jsonArray.get(i));
            }
        }
    }


    /**
     * 返回itemProperty二级节点取值
     *
     * @return jsonObject
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName) {
        // Any missing step makes this method return null rather than a default. The overload that
        // takes a default JSONObject walks the same path but returns that default instead.
        if (itemProperty == null) {
            return null;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return null;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return null;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return null;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return null;
        }
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName);
    }

    /**
     * 返回itemProperty三级节点取值
     *
     * @return jsonObject
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName, String thirdNodeName) {
        if (itemProperty == null) {
            return null;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return null;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return null;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return null;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return null;
        }
        if (StringUtils.isEmpty(thirdNodeName)) {
            return null;
        }
        // The third key is checked like the first two, and the object under it must itself be a
        // JSON object.
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONObject(thirdNodeName) == null) {
            return null;
        }
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName).getJSONObject(thirdNodeName);
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return jsonObject
     */
    public static JSONObject getJsonObject(JSONObject itemProperty, String firstNodeName, String secondNodeName, JSONObject defaultVal) {
        // Passing null as defaultVal makes this behave exactly like the two-level overload without
        // a default.
        if (itemProperty == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return defaultVal;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return defaultVal;
        }
        if (itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName) == null) {
            return defaultVal;
        }
        return itemProperty.getJSONObject(firstNodeName).getJSONObject(secondNodeName);
    }

    /**
     * 返回itemProperty一级节点取值
     *
     * @return JSONArray
     */
    public static JSONArray getJSONArray(JSONObject itemProperty, String firstNodeName) {
        if (itemProperty == null) {
            return null;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return null;
        }
        // The result is null when the root is null, the key is empty, or no array is stored under
        // the key.
        if (itemProperty.getJSONArray(firstNodeName) == null) {
            return null;
        }
        return itemProperty.getJSONArray(firstNodeName);
    }

    /**
     * 返回itemProperty二级节点取值
     *
     * @return JSONArray
     */
    public static JSONArray getJSONArray(JSONObject itemProperty, String firstNodeName, String secondNodeName) {
        if (itemProperty == null) {
            return null;
        }
        if (StringUtils.isEmpty(firstNodeName)) {
            return null;
        }
        if (itemProperty.getJSONObject(firstNodeName) == null) {
            return null;
        }
        if (StringUtils.isEmpty(secondNodeName)) {
            return null;
        }
        // The array is read from the first-level object, so the path is two keys: an object under
        // firstNodeName, and an array under secondNodeName inside it.
        if (itemProperty.getJSONObject(firstNodeName).getJSONArray(secondNodeName) == null) {
            return null;
        }
        return itemProperty.getJSONObject(firstNodeName).getJSONArray(secondNodeName);
    }

}
