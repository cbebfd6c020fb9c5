/*
 * Loads the enum values of one model and enum item once per thread and indexes them in four
 * thread-local maps: entity by name, entity by number, child order numbers by parent id, and child
 * names by parent id. The import validator reads these maps, and updateDBBatchCacheOfEnumValues
 * adds rows as they are saved, so later rows see them. A separate thread-local instance marks that
 * loading has happened, and clearDbCache resets all of it for that thread.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>枚举值批量加载缓存</p>
 */
public class EnumValueDBCache {
    /**
     * Holds the enum values of one model and enum item for the thread an import runs on (each import
     * its own), until clearDbCache runs.
     */
    protected static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, EnumValueDBCache.class);

    //<枚举值名称，枚举值实体>的键值对集合
    protected static ThreadLocal<Map<String, DynamicObject>> name2Enum = ThreadLocal.withInitial(() -> Collections.synchronizedMap(new HashMap<>(128)));

    //<枚举值编码，枚举值实体>的键值对集合
    protected static ThreadLocal<Map<String, DynamicObject>> num2Enum = ThreadLocal.withInitial(() -> Collections.synchronizedMap(new HashMap<>(128)));

    //<父节点主键id，父节点下面的节点dseq>的键值对集合
    protected static ThreadLocal<Map<Long, LinkedHashSet<Integer>>> pId2Dseqs = ThreadLocal.withInitial(() -> Collections.synchronizedMap(new HashMap<>(128)));

    //<父节点id，[父节点下面的name]>
    protected static ThreadLocal<Map<Long, Set<String>>> pId2Names = ThreadLocal.withInitial(() -> Collections.synchronizedMap(new HashMap<>(128)));

    /**
     * Holds no data itself; a non-null value only marks that this thread's maps have been loaded.
     */
    protected static final ThreadLocal<EnumValueDBCache> dbCache = new ThreadLocal<>();

    /**
     * Built once for the thread; later calls on it return the existing cache even when given another
     * model or enum item, so clearDbCache must run before switching.
     */
    public static EnumValueDBCache getDBBatchCacheOfEnumValues(long modelId, long enumItemId) {
        // The class-wide lock only serializes loading across threads; each thread still loads its
        // own maps, because the marker and the maps are per thread.
        if (dbCache.get() == null) {
            synchronized (EnumValueDBCache.class) {
                if (dbCache.get() == null) {
                    initDBBatchCacheOfEnumValues(modelId, enumItemId);
                }
            }
        }
        return dbCache.get();
    }

    private static void initDBBatchCacheOfEnumValues(long modelId, long enumItemId) {
        QFilter modelQf = new QFilter("model", "=", modelId);
        modelQf.and("enumitemid", "=", enumItemId);
        //仅加载需要使用到的字段
        String selectFields = "id, enumvalue, number, name, longnumber, parent, enumitemid, dseq, datatype, issysenumvalue, level, issysenumvalue";
        // The filter uses both model and enum item, so the maps never mix in values of other
        // items.
        DynamicObject[] enumValues = BusinessDataServiceHelper.load("bcm_enumvalue_new", selectFields, modelQf.toArray());
        for (DynamicObject enumvalue : enumValues) {
            String enumvalueName = enumvalue.getString("enumvalue");
            String number = enumvalue.getString("number");
            // Names are put without a guard, so if two loaded values share a name, the later one
            // in load order replaces the earlier.
            name2Enum.get().put(enumvalueName, enumvalue);
            //仅缓存有编码的枚举值
            if (StringUtils.isNotEmpty(number)) {
                num2Enum.get().put(number, enumvalue);
            }
            //父级、顺序号
            int dseq = enumvalue.getInt("dseq");
            Object parent = enumvalue.get("parent");
            if (parent == null) {
                // Top-level values are grouped under key 0 for ordering, but get no entry in
                // pId2Names, which only records names under a real parent id.
                pId2Dseqs.get().computeIfAbsent(0L, k -> new LinkedHashSet<>(10)).add(dseq);
            } else {
                pId2Dseqs.get().computeIfAbsent(((DynamicObject) parent).getLong("id"), k -> new LinkedHashSet<>(10)).add(dseq);
                pId2Names.get().computeIfAbsent(((DynamicObject) parent).getLong("id"), k -> new HashSet<>(10)).add(enumvalueName);
            }
        }
        // Set last, so the marker appears only after all four maps are filled.
        dbCache.set(new EnumValueDBCache());
    }

    /**
     * Synchronized on the class, it writes into the calling thread's maps; put replaces the value
     * of an existing key, so a saved row with a known name or number overwrites the cached entity.
     */
    public static synchronized void updateDBBatchCacheOfEnumValues(List<DynamicObject> savedEnums) {
        savedEnums.forEach(ele -> {
            //若名称存在，更新会在原来位置更新
            name2Enum.get().put(ele.getString("enumvalue"), ele);
            num2Enum.get().put(ele.getString("number"), ele);
            //父级、顺序号
            pId2Dseqs.get().computeIfAbsent(ele.getLong("parent"), k -> new LinkedHashSet<>(10)).add(ele.getInt("dseq"));
            pId2Names.get().computeIfAbsent(ele.getLong("parent"), k -> new LinkedHashSet<>(10)).add(ele.getString("enumvalue"));
        });
    }

    /**
     * These return the thread's live maps, so changes by callers change the cache itself.
     */
    public static Map<String, DynamicObject> getName2Enum() {
        return name2Enum.get();
    }

    public static Map<String, DynamicObject> getNum2Enum() {
        return num2Enum.get();
    }

    public static Map<Long, LinkedHashSet<Integer>> getpId2Dseqs() {
        return pId2Dseqs.get();
    }

    public static Map<Long, Set<String>> getpId2Names() {
        return pId2Names.get();
    }

    /**
     * Empties the thread's maps and drops its instance, so the next get reloads from the database.
     */
    public static void clearDbCache() {
        name2Enum.remove();
        num2Enum.remove();
        pId2Dseqs.remove();
        pId2Names.remove();
        dbCache.remove();
    }
}
