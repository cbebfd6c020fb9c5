/*
 * Holds the entity, property and primary key of one record, so an error message can say where a
 * problem lies.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import kd.bos.dataentity.resource.ResManager;

/**
 * 定位记录错误信息
 */
public class RecordLocator {
    private final EntityName entityName;
    private final String propName;
    private final Object pkValue;

    public RecordLocator(EntityName entityName, String propName, Object pkValue) {
        this.entityName = entityName;
        this.propName = propName;
        this.pkValue = pkValue;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getPropName() {
        return propName;
    }

    @Override
    public String toString() {
        // The arguments fill the localized pattern in this order: entity identifier, primary key,
        // property name.
        return String.format(ResManager.loadKDString("%1$s:%2$s 属性%3$s", "RecordLocator_0", "fi-bcm-formplugin", new Object[0]),
                entityName.buildIdentifier(), pkValue, propName);
    }
}
