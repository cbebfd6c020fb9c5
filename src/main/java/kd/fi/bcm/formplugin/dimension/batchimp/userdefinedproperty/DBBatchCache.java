/*
 * Keeps one process-wide map from property value number to its bcm_definedpropertyvalue record,
 * loaded for a model and dimension. The first getDBBatchCacheSingleInstance call loads the records
 * under a class lock. Later calls return the same instance whatever ids they pass, until
 * clearDbCache empties the map and drops the instance so the next call reloads. Saved records are
 * merged in by number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DBBatchCache {


    /**
     * Static, so every caller shares this one synchronized map.
     */
    private static Map<String, DynamicObject> propertyValuesCache;

    /**
     * 程序级别单例
     */
    private static volatile DBBatchCache dbBatchCache;
    private DBBatchCache() {
    }

    public Map<String, DynamicObject> getPropertyValuesCache() {
        return propertyValuesCache;
    }

    /**
     * Double-checked locking: the volatile field plus the recheck inside the lock lets only one
     * thread load; modelId and dimensionId matter only for that load.
     */
    public static DBBatchCache getDBBatchCacheSingleInstance(long modelId, long dimensionId){
        if (dbBatchCache == null) {
            synchronized (DBBatchCache.class) {
                if (dbBatchCache == null) {
                    initDBBatchCache(modelId, dimensionId);
                }
            }
        }
        return dbBatchCache;
    }

    public void onceBatchSaveUpdateNewInfo2Cache(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A record whose number is already present replaces the earlier one.
            propertyValuesCache.put(dynamicObject.getString("number"), dynamicObject);
        }
    }

    public void onceBatchSaveUpdateNewInfo2Cache(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            propertyValuesCache.put(dynamicObject.getString("number"), dynamicObject);
        }
    }

    public DynamicObject getPropertyValue(String number) {
        return propertyValuesCache.get(number);
    }

    public DynamicObject[] getAllValues() {
        // Returns a snapshot array in the map's iteration order.
        return propertyValuesCache.values().toArray(new DynamicObject[propertyValuesCache.size()]);
    }

    public void clearDbCache() {
        propertyValuesCache.clear();
        // Nulling the instance makes the next getDBBatchCacheSingleInstance call query the
        // database again.
        DBBatchCache.dbBatchCache = null;
    }

    private static void initDBBatchCache(long modelId, long dimensionId) {
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter dimensionQf = new QFilter("dimension.id", "=", dimensionId);
        DynamicObject[] propertyValues = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                "id,number,name,longnumber,parentid,level,dseq",
                new QFilter[]{modelQf, dimensionQf});

        // The map is filled before the volatile instance is published, so a thread that sees the
        // instance also sees the loaded map.
        propertyValuesCache = Collections.synchronizedMap(new HashMap<>(128));
        for (DynamicObject propertyValue : propertyValues) {
            propertyValuesCache.put(propertyValue.getString("number"), propertyValue);
        }
        DBBatchCache.dbBatchCache = new DBBatchCache();
    }
}
