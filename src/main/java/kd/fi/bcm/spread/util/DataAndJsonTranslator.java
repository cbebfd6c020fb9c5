package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads the parts of a client spread's JSON: {"sheets": {name: {"data": {"dataTable": {...}}, ...}}}.
 */
public class DataAndJsonTranslator {

    private DataAndJsonTranslator() {
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject o = parent.getJSONObject(key);
        if (o == null) {
            o = new JSONObject(true);
            parent.put(key, o);
        }
        return o;
    }

    /** The data table of the named sheet (made empty when missing). */
    public static JSONObject getDataTable(JSONObject spreadJson, String sheetName) {
        JSONObject sheets = child(spreadJson, "sheets");
        JSONObject sheet = sheetName != null && sheets.containsKey(sheetName) ? sheets.getJSONObject(sheetName)
            : sheets.isEmpty() ? child(sheets, sheetName == null ? "Sheet1" : sheetName)
            : sheets.getJSONObject(sheets.keySet().iterator().next());
        return child(child(sheet, "data"), "dataTable");
    }

    /** The first sheet's part of the spread JSON (null when there is no sheet). */
    public static JSONObject getSheetInfo(JSONObject spreadJson) {
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        return sheets.getJSONObject(sheets.keySet().iterator().next());
    }

    /** The Base64 text without a data URL prefix ("...base64,") or the "base64" prefix, quotes and line breaks. */
    public static String dealBase64Str(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int i = s.indexOf("base64,");
        if (i >= 0) {
            s = s.substring(i + "base64,".length());
        } else if (s.startsWith("base64")) {
            s = s.substring("base64".length());
        }
        return s.replace("\"", "").replace("\r", "").replace("\n", "");
    }
}
