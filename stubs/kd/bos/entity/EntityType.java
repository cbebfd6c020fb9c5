// Stand-in for the host platform: an entity type (main entity or entry) with its fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private String appId;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType newItemType(String entryName) {
        return new EntryType(entryName);
    }

    @Override
    protected DynamicCollectionProperty newCollectionProperty(String entryName, DynamicObjectType itemType) {
        return new EntryProp(entryName, itemType);
    }

    public String getAppId() {
        if (appId == null && getParent() instanceof EntityType) {
            return ((EntityType) getParent()).getAppId();
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and every entry type under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType t, Map<String, EntityType> all) {
        all.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) { // a multi-select field's rows are no entry
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item instanceof EntityType) {
                    collectEntities((EntityType) item, all);
                }
            }
        }
    }

    /** The fields of this type (not of its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if ((!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp) && !all.containsKey(p.getName())) {
                    all.put(p.getName(), p);
                }
            }
        }
        return all;
    }
}
