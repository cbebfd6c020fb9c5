/*
 * Turns a model's selected extended data models into a JSON array in the layout the import reads
 * back, and stores text or JSON as temporary downloadable files. getModel resolves the selected
 * numbers to ids in one query, then builds one ordered object per model with a nested column list.
 * Both download methods encode the text as UTF-8 and hand the bytes to the temporary file cache
 * under a fixed file name, sharing one timeout.
 */
package kd.fi.bcm.business.extdata;

import com.alibaba.fastjson.JSONArray;
import java.util.List;

public class ExportExtModelServiceHelper {

    /**
     * Timeout passed to the temporary file cache for both downloads.
     */
    private static final int FILE_TIMEOUT = 5000;

    /** Keeps the text as a temporary .txt file and returns its download url. */
    public static String downloadTxtFile(String text) {
        // Null text is written as an empty file rather than failing.
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("extendsmodel_import_info.txt",
                (text == null ? "" : text).getBytes(java.nio.charset.StandardCharsets.UTF_8), FILE_TIMEOUT);
    }

    /**
     * The model's extended data models with the numbers, in the layout the import reads back
     * (XDMCode, XDMName, XGroup, Description, Status, CanTrans and Columns with ColCode, ColType,
     * NotNull, IsUnique).
     */
    public static JSONArray getModel(List<String> selectRowNums, long modelId) {
        JSONArray array = new JSONArray();
        // A null or empty selection returns an empty array without querying.
        if (selectRowNums == null || selectRowNums.isEmpty()) {
            return array;
        }
        // One query resolves all selected numbers, limited to this model, into a number-to-id map.
        java.util.Map<String, Long> idByNumber = new java.util.HashMap<>(selectRowNums.size());
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_extendsmodel", "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "in", selectRowNums)})) {
            idByNumber.put(row.getString("number"), row.getLong("id"));
        }
        // Walking the caller's list keeps its order; numbers not found in the model are skipped,
        // and a number listed twice yields two identical entries.
        for (String number : selectRowNums) {
            Long id = idByNumber.get(number);
            if (id == null) {
                continue;
            }
            kd.fi.bcm.business.extdata.model.ExtendsModel model = new kd.fi.bcm.business.extdata.model.ExtendsModel(id);
            // The true flag keeps keys in insertion order, so each object lists its keys in the
            // documented layout order.
            com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject(true);
            obj.put("XDMCode", model.getNumber());
            obj.put("XDMName", model.getName());
            obj.put("XGroup", model.getExtendsGroupNumber());
            obj.put("Description", model.getDescription());
            // Only an enable value of "1" is Valid; anything else, null included, is Invalid.
            obj.put("Status", "1".equals(model.getEnable()) ? "Valid" : "Invalid");
            obj.put("CanTrans", model.getIsConvert() ? "True" : "False");
            JSONArray columns = new JSONArray();
            for (kd.fi.bcm.business.extdata.model.FieldEntry f : model.getFieldEntry()) {
                com.alibaba.fastjson.JSONObject col = new com.alibaba.fastjson.JSONObject(true);
                col.put("ColCode", f.getNumber());
                // Any field type other than the dimension field type is written as an extended
                // field.
                col.put("ColType", f.getFieldType() == kd.fi.bcm.common.enums.dimension.FieldTypeEnum.DIM_FIELD.getType()
                        ? kd.fi.bcm.common.enums.dimension.FieldTypeEnum.DIM_FIELD.getNumber()
                        : kd.fi.bcm.common.enums.dimension.FieldTypeEnum.EXT_FIELD.getNumber());
                col.put("NotNull", f.getIsNecessary() ? "Y" : "N");
                col.put("IsUnique", f.getUniqueCheck() ? "Y" : "N");
                columns.add(col);
            }
            obj.put("Columns", columns);
            array.add(obj);
        }
        return array;
    }

    /** Keeps the JSON text as a temporary .json file and returns its download url. */
    public static String downloadJsonFile(String pretty) {
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("extendsmodel.json",
                (pretty == null ? "" : pretty).getBytes(java.nio.charset.StandardCharsets.UTF_8), FILE_TIMEOUT);
    }

}
