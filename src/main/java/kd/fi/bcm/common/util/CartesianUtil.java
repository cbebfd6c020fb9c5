package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/** Cartesian products. */
public class CartesianUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Adds to result every combination that takes one item from each list of dims from index layer
     * on, each after the items already in current (the combination built so far). Called with layer
     * 0 and an empty current list it gives the whole product, in order; an empty list anywhere gives
     * no combination.
     */
    public static void descarteObjs(List<List<JSONObject>> dims, List<List<JSONObject>> result, int layer, ArrayList<Object> current) {
        if (dims == null || dims.isEmpty()) {
            return;
        }
        if (layer >= dims.size()) {
            List<JSONObject> combination = new ArrayList<>(current.size());
            for (Object item : current) {
                combination.add((JSONObject) item);
            }
            result.add(combination);
            return;
        }
        List<JSONObject> items = dims.get(layer);
        if (items == null) {
            return;
        }
        for (JSONObject item : items) {
            current.add(item);
            descarteObjs(dims, result, layer + 1, current);
            current.remove(current.size() - 1);
        }
    }
}
