package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Parses JSON objects keeping the order of their keys.
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    /** The JSON object of the text with its keys in the text's order; null for null or empty text. */
    public static JSONObject parseObjectOrder(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, Feature.OrderedField);
    }
}
