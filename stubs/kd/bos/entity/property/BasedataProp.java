// Stand-in for the host platform: a field that references a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;

    private String displayProp = "name";

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The property that holds the referenced object's id ("<name>_id"). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getRefIdProp() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty p =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(getRefIdPropName(), Long.class, 0L);
        p.setParent(getParent());
        return p;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        IDataEntityType t = super.getComplexType();
        if (t == null && baseEntityId != null) {
            String target = baseEntityId;
            if ("$self".equals(target)) {
                IDataEntityType root = getParent();
                while (root != null && root.getParent() != null) {
                    root = root.getParent();
                }
                target = root == null ? null : root.getName();
            }
            if (target != null) {
                t = EntityMetadataCache.getDataEntityType(target);
                setComplexType(t);
            }
        }
        return t;
    }

    private String compareGroupID = "";

    @Override
    public String getCompareGroupID() {
        return compareGroupID;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }
}
