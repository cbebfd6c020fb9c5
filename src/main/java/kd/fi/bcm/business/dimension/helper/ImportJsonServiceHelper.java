/*
 * Imports a model exported as JSON in the shape ExportJsonServiceHelper writes. loadTextFileString
 * reads the uploaded text, importSave saves the model row and every record set it carries,
 * createCube builds the model's cube, and changeModelPerm and addAllRootPermByUser give the
 * importing user ownership and root permissions. Each method that takes the JSON text parses it
 * again on its own. modelOf raises a business error when there is no "model" object, so those
 * callers stop before saving or creating anything.
 */
package kd.fi.bcm.business.dimension.helper;

public class ImportJsonServiceHelper {

    public static void addAllRootPermByUser(String modelid) {
        // The importing user gets the root member permissions of the imported model modelid.
        if (modelid == null || modelid.isEmpty()) {
            return;
        }
        kd.fi.bcm.business.permission.BcmFunPermissionHelper.addRootPermByUser(modelid, kd.bos.context.RequestContext.get().getUserId());
    }

    public static String changeModelPerm(String json) {
        // The importing user becomes the owner of the imported model (a bcm_modelperm row with
        // the user in its entry); returns the model id.
        long modelId = modelOf(json).getLongValue("id");
        // The user id is taken from the current request context, so the permission goes to whoever
        // runs the import.
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        kd.bos.dataentity.entity.DynamicObject perm = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model", modelId);
        perm.set("creator", userId);
        perm.set("modifier", userId);
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_user", "name",
                new kd.bos.orm.query.QFilter("id", "=", userId).toArray());
        if (user != null) {
            perm.set("username", user.getString("name"));
        }
        java.util.Date now = new java.util.Date();
        perm.set("createtime", now);
        perm.set("modifytime", now);
        kd.bos.dataentity.entity.DynamicObject entry = perm.getDynamicObjectCollection("modelpermentry").addNew();
        entry.set("eusers", userId);
        entry.set("etype", "bos_user");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{perm});
        return String.valueOf(modelId);
    }

    public static void createCube(String json) {
        // The cube of the imported model (named by the model number).
        com.alibaba.fastjson.JSONObject model = modelOf(json);
        kd.bos.dataentity.entity.DynamicObject dy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityOf(json));
        // The id comes from the JSON so the cube matches the saved model row; fastjson's
        // getLongValue gives 0 when the key is absent.
        dy.set("id", model.getLongValue("id"));
        dy.set("number", model.getString("number"));
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createCubeSchemes(dy);
    }

    public static String getCubeName(String json) {
        // The cube of a model is named by the model number.
        return modelOf(json).getString("number");
    }

    public static void importSave(String table) {
        // Saves the model row and every record the JSON carries (see ExportJsonServiceHelper), ids kept.
        com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(table);
        // The model row is saved first and alone, before the dimension and member batches below.
        save(entityOf(table), java.util.Collections.singletonList(modelOf(table)));
        com.alibaba.fastjson.JSONObject records = json.getJSONObject("records");
        if (records == null) {
            return;
        }
        // Each entity's rows are saved as one batch through save, one batch per key of the records
        // object.
        for (String entity : records.keySet()) {
            com.alibaba.fastjson.JSONArray rows = records.getJSONArray(entity);
            java.util.List<com.alibaba.fastjson.JSONObject> list = new java.util.ArrayList<>();
            // A key whose value is not an array, or is null, yields an empty list, which save
            // skips.
            for (int i = 0; rows != null && i < rows.size(); i++) {
                list.add(rows.getJSONObject(i));
            }
            save(entity, list);
        }
    }

    private static void save(String entity, java.util.List<com.alibaba.fastjson.JSONObject> rows) {
        // An empty list returns before any object is created, so no empty save call is made.
        if (rows.isEmpty()) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] dys = new kd.bos.dataentity.entity.DynamicObject[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            kd.bos.dataentity.entity.DynamicObject dy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
            for (java.util.Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                // Numbers, strings, booleans and nulls pass through unchanged; any other value,
                // such as a nested object or array, is set as its string form. Dates were exported
                // as epoch milliseconds, so they arrive as Long and pass unchanged.
                dy.set(e.getKey(), e.getValue() instanceof java.math.BigDecimal || e.getValue() instanceof Integer || e.getValue() instanceof Long
                        || e.getValue() instanceof String || e.getValue() instanceof Boolean || e.getValue() == null ? e.getValue() : String.valueOf(e.getValue()));
            }
            dys[i] = dy;
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(dys);
    }

    private static com.alibaba.fastjson.JSONObject modelOf(String json) {
        // A null text gives a null model, which leads to the same business error as a file without
        // "model".
        com.alibaba.fastjson.JSONObject model = json == null ? null : com.alibaba.fastjson.JSON.parseObject(json).getJSONObject("model");
        if (model == null) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("文件中没有体系。", "ImportJsonServiceHelper_0", "fi-bcm-business"));
        }
        return model;
    }

    private static String entityOf(String json) {
        String entity = com.alibaba.fastjson.JSON.parseObject(json).getString("entity");
        // A file that names no entity, or an empty one, is treated as a bcm_model export.
        return entity == null || entity.isEmpty() ? "bcm_model" : entity;
    }

    public static String loadTextFileString(String url) {
        // The text (UTF-8) of an uploaded file, read through the temporary file cache by its url.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            // A url the cache cannot resolve yields null text rather than an exception.
            if (in == null) {
                return null;
            }
            return org.apache.commons.io.IOUtils.toString(in, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Read failures become a business error carrying the I/O message.
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
    }
}
