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

public class ResourcesLoaderUtil {

    public static Formula getFormulaByNumber(String selectedNodeNumber) {
        // Missing: the formula definitions (bcmformula/*.json resources) are not in this repo.
        return null;
    }

    /** Reads a JSON array of objects from a class-path resource; an empty list when the resource is missing. */
    public static List<Map<String, Object>> getMapListFromResources(String text) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(text);
        if (in == null) {
            return result;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONArray array = JSON.parseArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    result.add(array.getJSONObject(i));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    public static Formula getFormulaFromResources(String text) {
        // Missing: the formula definitions (bcmformula/*.json resources) are not in this repo.
        return null;
    }

}
