package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Members whose data is stored under another member (associated storage, the member field
 * assostoremem): dimension number -> member number -> number of the member the data is kept under.
 */
public class AssoStorageMemUtil {

    private static final String ASSO_STORE_MEM = "assostoremem";

    public static Table<String, String, String> getAllAssoMembers(String modelNumber) {
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber);
        return getAllAssoMembers(modelId == null ? 0L : modelId.longValue());
    }

    public static Table<String, String, String> getAllAssoMembers(long modelId) {
        return collect(modelId, null);
    }

    public static Table<String, String, String> getAllAssoMembers(Long modelId) {
        return getAllAssoMembers(modelId == null ? 0L : modelId.longValue());
    }

    /** As getAllAssoMembers, leaving out the associations of the org dimension (org given by number, or null). */
    public static Table<String, String, String> getAllAssoMembersExcludeOrg(Object modelNumber, Object org) {
        Long modelId = modelNumber == null ? null : kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber.toString());
        return collect(modelId == null ? 0L : modelId.longValue(), "bcm_entitymembertree");
    }

    private static Table<String, String, String> collect(long modelId, String excludedEntity) {
        Table<String, String, String> table = HashBasedTable.create();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,memberform",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String entity = dim.getString("memberform");
            if (entity == null || entity.isEmpty() || entity.equals(excludedEntity)
                    || !kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(ASSO_STORE_MEM)) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(entity, "number," + ASSO_STORE_MEM + ".number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dim.getLong("id")),
                            new QFilter(ASSO_STORE_MEM, "!=", 0L)})) {
                String storage = member.getString(ASSO_STORE_MEM + ".number");
                if (storage != null && !storage.isEmpty()) {
                    table.put(dim.getString("number"), member.getString("number"), storage);
                }
            }
        }
        return table;
    }

    /**
     * The data types a storage member of the member must have: "datatype" -> the member's data
     * type, and "edatatype" -> its enumeration item when it has one; null when the member has no data type.
     */
    public static Map<String, List<Object>> getDataTypeByMem(DynamicObject member) {
        if (member == null || !member.getDynamicObjectType().getProperties().containsKey("datatype")) {
            return null;
        }
        String datatype = member.getString("datatype");
        if (datatype == null || datatype.isEmpty()) {
            return null;
        }
        Map<String, List<Object>> result = new HashMap<>(4);
        List<Object> types = new ArrayList<>(1);
        types.add(datatype);
        result.put("datatype", types);
        if (member.getDynamicObjectType().getProperties().containsKey("enumitem")) {
            long enumItem = member.getLong("enumitem");
            if (enumItem != 0L) {
                List<Object> items = new ArrayList<>(1);
                items.add(enumItem);
                result.put("edatatype", items);
            }
        }
        return result;
    }
}
