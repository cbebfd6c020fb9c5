/*
 * Caches base-data members resolved before an import, keyed by entity number, then by field key
 * and member number. Each entry maps to the member id and its dimension row. Lookups for anything
 * not cached return EMPTY_BASEDATA, an id of 0 with no dimension. Dimension rows are loaded once
 * per thread for the model, and organization currencies are kept by organization number.
 */
package kd.fi.bcm.formplugin.impexport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 导入预加载数据模型
 */
public class ImportPreDataModel {

    /**
     * Shared empty table, used only as the lookup fallback for entities that were never put.
     */
    private final static Table<String, String, Pair<Long, DynamicObject>> EMPTY_TABLE = HashBasedTable.create();
    public final static Pair<Long, DynamicObject> EMPTY_BASEDATA = Pair.onePair(0l, null);

    private long modelId;

    /**
     * <实体编码, <字段key, 编码, <成员ID, 维度>>>
     */
    private Map<String, Table<String, String, Pair<Long, DynamicObject>>> value = new HashMap<>(16);

    /**
     * 组织编码-币别缓存
     */
    private Map<String, DynamicObject> orgNumber2CurrencyMap = new HashMap<>();

    public ImportPreDataModel(long modelId) {
        this.modelId = modelId;
    }

    public void putOrg(String number, Long memberId, Long dimId) {
        this.put("bcm_entitymembertree", "bcm_entitymembertree", number, memberId, dimId);
    }

    public Pair<Long, DynamicObject> get(String entityNumber, String fieldKey, String number) {

        // For example, after putOrg("A01", 5L, 9L), get("bcm_entitymembertree",
        // "bcm_entitymembertree", "A01") returns id 5 with dimension 9's row, and any other number
        // returns EMPTY_BASEDATA.
        Pair<Long, DynamicObject> id2Dim = this.value.getOrDefault(entityNumber, EMPTY_TABLE).get(fieldKey, number);
        return id2Dim == null ? EMPTY_BASEDATA : id2Dim;
    }

    public void put(String entityNumber, String fieldKey, String number, Long memberId, Long dimId){

        // A repeated field key and number replaces the earlier pair; the dimension row is resolved
        // at put time.
        this.value.computeIfAbsent(entityNumber, k -> HashBasedTable.create()).put(fieldKey, number, Pair.onePair(memberId, getDimension(dimId)));
    }

    public Map<String, Pair<Long, DynamicObject>> rowNumberAndId(String entityNumber, String fieldKey){

        // The result is Guava's row view, so later puts for the same entity and field key show
        // through it.
        Map<String, Pair<Long, DynamicObject>> row = this.value.getOrDefault(entityNumber, EMPTY_TABLE).row(fieldKey);
        return row == null ? Collections.emptyMap() : row;
    }

    public DynamicObject getOrgCurrency(String orgNumber) {
        return orgNumber2CurrencyMap.get(orgNumber);
    }

    public void addOrgCurrency(String number, DynamicObject cy) {
        orgNumber2CurrencyMap.put(number, cy);
    }

    private DynamicObject getDimension(Long dimId) {

        // A null or 0 dimId returns null before any query.
        if(dimId == null || dimId == 0){
            return null;
        }

        // All dimensions of the model are queried once per thread under the key "dimension_" plus
        // the model id, and mapped by id.
        Map<Long, DynamicObject> dims = ThreadCache.get("dimension_" + this.modelId, () ->{
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_dimension",
                    "id,number,name,fieldmapped,membermodel,dseq",
                    new QFilter("model", "=", this.modelId).toArray());

            return docs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        });

        return dims.get(dimId);
    }


}
