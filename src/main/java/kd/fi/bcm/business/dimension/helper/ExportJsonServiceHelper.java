package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONObject;

public class ExportJsonServiceHelper {

    /*
     * A model travels as JSON: {"entity": "bcm_model", "model": {field: value}, "records":
     * {entity: [{field: value}]}} with the model's dimensions (bcm_dimension) and the members of
     * each dimension's member entity. References are written as their id; entry collections are
     * not carried. ImportJsonServiceHelper reads the same shape.
     */
    static final String KEY_ENTITY = "entity";
    static final String KEY_MODEL = "model";
    static final String KEY_RECORDS = "records";

    public static String downloadJsonFile(String json, String shownumber) {
        // Keeps the JSON text as a temporary "<shownumber>.json" file and returns its download url.
        String name = (shownumber == null || shownumber.isEmpty() ? "model" : shownumber) + ".json";
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                (json == null ? "" : json).getBytes(java.nio.charset.StandardCharsets.UTF_8), 5000);
    }

    public static JSONObject getModel(String type, String modelid) {
        // The model row modelid of entity type with its dimensions and their members.
        JSONObject json = new JSONObject();
        long modelId = Long.parseLong(modelid.trim());
        kd.bos.dataentity.entity.DynamicObject model = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(modelId, type);
        if (model == null) {
            return json;
        }
        json.put(KEY_ENTITY, type);
        json.put(KEY_MODEL, toJson(model));
        JSONObject records = new JSONObject(true);
        kd.bos.orm.query.QFilter byModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        kd.bos.dataentity.entity.DynamicObject[] dims = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_dimension", null, byModel.toArray());
        records.put("bcm_dimension", toJson(dims));
        for (kd.bos.dataentity.entity.DynamicObject dim : dims) {
            String memberEntity = dim.getString("membermodel");
            if (memberEntity != null && !memberEntity.isEmpty() && !records.containsKey(memberEntity)) {
                records.put(memberEntity, toJson(kd.bos.servicehelper.BusinessDataServiceHelper.load(memberEntity, null,
                        new kd.bos.orm.query.QFilter("model", "=", modelId).toArray())));
            }
        }
        json.put(KEY_RECORDS, records);
        return json;
    }

    private static com.alibaba.fastjson.JSONArray toJson(kd.bos.dataentity.entity.DynamicObject[] rows) {
        com.alibaba.fastjson.JSONArray array = new com.alibaba.fastjson.JSONArray();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            array.add(toJson(row));
        }
        return array;
    }

    private static JSONObject toJson(kd.bos.dataentity.entity.DynamicObject row) {
        JSONObject obj = new JSONObject(true);
        for (java.util.Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
                obj.put(e.getKey(), ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
            } else if (v instanceof java.util.Collection) {
                continue;
            } else if (v instanceof java.util.Date) {
                obj.put(e.getKey(), ((java.util.Date) v).getTime());
            } else {
                obj.put(e.getKey(), v);
            }
        }
        return obj;
    }
}
