package kd.fi.bcm.business.chkcheck.util;

import java.util.Map;

public class FormulaAnalyseUtil {

    public static Map<String,String> packFormulaResult(String resultJson) {
        // The stored result map of a check (a JSON object such as {"left": ..., "right": ...}) as text values;
        // empty when nothing (or no JSON object) is stored, so callers rebuild the sides from the formulas.
        Map<String, String> result = new java.util.HashMap<>(4);
        if (resultJson == null || !resultJson.trim().startsWith("{")) {
            return result;
        }
        try {
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(resultJson);
            for (Map.Entry<String, Object> e : json.entrySet()) {
                result.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } catch (RuntimeException e) {
            result.clear();
        }
        return result;
    }
}
