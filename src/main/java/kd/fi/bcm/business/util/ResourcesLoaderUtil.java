package kd.fi.bcm.business.util;

import kd.fi.bcm.business.model.formula.Formula;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.Locale;
import kd.fi.bcm.business.formula.register.FormulaConfig;

public class ResourcesLoaderUtil {

    public static Formula getFormulaByNumber(String selectedNodeNumber) {
        // The definition file bcmformula/<number>.json; a function of the formula registry without one
        // is described from the registry (name, catalog, description, its parameter names).
        Formula formula = getFormulaFromResources("bcmformula/" + selectedNodeNumber.toLowerCase(Locale.ENGLISH) + ".json");
        if (formula != null) {
            return formula;
        }
        for (Map<String, String> registered : FormulaConfig.getInstance().getFormulaList()) {
            if (selectedNodeNumber.equalsIgnoreCase(registered.get("number"))) {
                JSONObject definition = new JSONObject(new java.util.LinkedHashMap<>(registered));
                JSONArray params = new JSONArray();
                for (String param : FormulaConfig.getInstance().getFormulaParamMap().getOrDefault(registered.get("number"), new ArrayList<>())) {
                    JSONObject item = new JSONObject();
                    item.put("number", param);
                    item.put("name", param);
                    item.put("value", param);
                    params.add(item);
                }
                definition.put("param", params);
                return JSON.parseObject(definition.toJSONString(), Formula.class, Feature.SupportNonPublicField);
            }
        }
        return null;
    }

    /** Reads a JSON array of objects from a class-path resource; an empty list when the resource is missing. */
    public static List<Map<String, Object>> getMapListFromResources(String path) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        String json = readResource(path);
        JSONArray array = json == null ? null : JSON.parseArray(json);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    /** The formula defined by a class-path JSON object resource; null when the resource is missing. */
    public static Formula getFormulaFromResources(String path) {
        String json = readResource(path);
        return json == null ? null : JSON.parseObject(json, Formula.class, Feature.SupportNonPublicField);
    }

    /** The UTF-8 text of a class-path resource; null when the resource is missing. */
    private static String readResource(String path) {
        InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
