/*
 * Lets a component receive imported records grouped by full entity name.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模型导入组件
 */
public interface IModelInputComponent {

    void importData(Map<EntityName, DynamicObjectCollection> entityDataMap);
}
