// Stand-in for the host platform: the object-relational access to the in-process entity store.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps entity types registered per instance, otherwise falling back to the shared metadata cache
 * and data service helper. Counts and data-set queries all run EntityStore.query, wrapping its
 * names and rows in a MemDataSet; algoKey and the distinct option go unused. Converting a data set
 * back consumes it, building one flat type from its row metadata and keying values by lower-cased
 * field name.
 */
public class ORM {
    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public IDataEntityType getDataEntityType(String entityName) {
        IDataEntityType t = types.get(entityName);
        return t != null ? t : EntityMetadataCache.getDataEntityType(entityName);
    }

    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    public DynamicObject newDynamicObject(String entityName) {
        IDataEntityType t = types.get(entityName);
        if (t instanceof DynamicObjectType) {
            return new DynamicObject((DynamicObjectType) t);
        }
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, "id", filters, null, -1).data.size();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null, -1).data.size();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        EntityStore.Rows rows = EntityStore.query(entityName, selectFields, filters, orderBy, top);
        return MemDataSet.of(rows.names, rows.data);
    }

    /** Each entity (or entry) row once: the store's rows are distinct already. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
            kd.bos.orm.query.WithEntityEntryDistinctable distinct) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    /** Rows of a data set (from start, at most limit; limit &lt; 0 for all) as plain DynamicObjects. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (Field f : dataSet.getRowMeta().getFields()) {
            type.addProperty(new DynamicSimpleProperty(f.getName(), f.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
        int i = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (i++ < start) {
                continue;
            }
            if (limit >= 0 && coll.size() >= limit) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            Field[] fields = dataSet.getRowMeta().getFields();
            for (int k = 0; k < fields.length; k++) {
                o.getValueMap().put(fields[k].getName().toLowerCase(), row.get(k));
            }
            coll.add(o);
        }
        return coll;
    }
}
