// Stand-in for the host platform: the type of a DynamicObject; properties are added as the code sets them.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private String extendName;
    private String dbRouteKey;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String primaryKeyName = "id";
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get(primaryKeyName);
        if (p == null) {
            DynamicSimpleProperty pk = new DynamicSimpleProperty(primaryKeyName, Long.class, null);
            addProperty(pk);
            return pk;
        }
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        return null;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public synchronized DynamicProperty addProperty(DynamicProperty property) {
        if (property instanceof kd.bos.entity.property.BasedataProp && !"fbasedataid".equals(property.getName())
                && getProperty(property.getName() + "_id") == null) {
            // a base data field lists its id (field_id) before it, as the platform registers them; a multi-select's
            // row keeps its base data right after its pkid, as its callers read it
            addProperty(new DynamicSimpleProperty(property.getName() + "_id", Long.class, null));
        }
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
        return property;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return (DynamicSimpleProperty) addProperty(property);
    }

    /** The type of the rows of a new entry named entryName; entity types give entry types. */
    protected DynamicObjectType newItemType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    /** The property of a new entry named entryName; entity types give entry properties. */
    protected DynamicCollectionProperty newCollectionProperty(String entryName, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(entryName, itemType);
    }

    /** The property for name, created on first use from the kind of value the code puts in it. */
    public synchronized DynamicProperty ensureProperty(String propName, Object sample) {
        DynamicProperty p = getProperty(propName);
        if (p != null) {
            return p;
        }
        if (sample instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) sample).getDynamicObjectType();
            if (itemType == null) {
                itemType = newItemType(propName);
            }
            p = newCollectionProperty(propName, itemType);
        } else if (sample instanceof DynamicObject) {
            p = new DynamicComplexProperty(propName, ((DynamicObject) sample).getDynamicObjectType());
        } else {
            p = new DynamicSimpleProperty(propName, sample == null ? Object.class : sample.getClass(), null);
        }
        return addProperty(p);
    }

    /** The collection property for an entry, created on first use. */
    public synchronized DynamicCollectionProperty ensureCollectionProperty(String entryName) {
        DynamicProperty p = getProperty(entryName);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        DynamicCollectionProperty cp = newCollectionProperty(entryName, newItemType(entryName));
        return (DynamicCollectionProperty) addProperty(cp);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** A copy with copies of the properties, so that properties added to it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            IDataEntityProperty c = p instanceof DynamicProperty ? (IDataEntityProperty) ((DynamicProperty) p).clone() : p;
            if (c instanceof DynamicProperty) {
                ((DynamicProperty) c).setParent(copy);
            }
            copy.properties.add(c);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
