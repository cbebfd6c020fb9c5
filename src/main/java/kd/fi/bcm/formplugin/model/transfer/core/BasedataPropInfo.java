/*
 * Holds an entity type together with a property name and a referenced property name, all set once
 * in the constructor since no setters exist; toString renders the three values for logging.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BasedataPropInfo {

    private IDataEntityType entityType;

    private String propName;

    private String referPropName;

    public BasedataPropInfo(IDataEntityType entityType, String propName, String referPropName) {
        this.entityType = entityType;
        this.propName = propName;
        this.referPropName = referPropName;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public String getPropName() {
        return propName;
    }

    public String getReferPropName() {
        return referPropName;
    }

    @Override
    public String toString() {
        return "BasedataPropInfo{" +
                "entityType=" + entityType +
                ", propName='" + propName + '\'' +
                ", referPropName='" + referPropName + '\'' +
                '}';
    }
}
