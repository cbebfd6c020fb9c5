/*
 * Input transfer component for bcm_carrymap that, for the specialentry entry only, rewrites member
 * ids stored as JSON text after the inherited non-key handling. accountscope holds a JSON list of
 * maps; dimensionscope holds a JSON object whose values are such lists. In both, each map's id is
 * looked up in the PKExchanger and replaced when a new id comes back. The locator is the row's
 * original key plus the property name. The edited structure is then serialized back into the same
 * property.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 结转映射处理
 */
@TransferComponent(entityNumber = "bcm_carrymap")
public class CarryMapInputComponent extends CommonBillInputComponent{

    public CarryMapInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        if(entityName.isBillEntry() && "specialentry".equals(entityName.getEntryName())){
            // The key and the two scope properties are resolved once from entityType, outside the
            // callback, and reused for every row.
            ISimpleProperty pkProperty = entityType.getPrimaryKey();
            IDataEntityProperty accountScopeProperty = entityType.getProperties().get("accountscope");
            IDataEntityProperty dimensionScopeProperty = entityType.getProperties().get("dimensionscope");

            iteratorBatchProcess(obj -> {
                DynamicObject entity = obj;
                String accountScopeStr = entity.getString(accountScopeProperty);
                String dimensionScopeStr = entity.getString(dimensionScopeProperty);
                // The current primary key is the new key; getOldPK maps it back so each locator
                // names the row as it was in the source data.
                Object newPk = entity.get(pkProperty);
                if(StringUtils.isNotEmpty(accountScopeStr)){
                    String originPk = pkExchanger.getOldPK(Optional.of(entityName),newPk.toString(), true);
                    RecordLocator recordLocator = new RecordLocator(entityName, "accountscope", originPk);
                    // Each list item is a string map, e.g. an item whose id is 11 gets the new id
                    // for 11 written into it when the exchanger returns one.
                    List<Map<String,String>> list = SerializationUtils.fromJsonString(accountScopeStr, List.class);
                    for(Map<String,String> map : list ) {
                        String oldMemberId = map.get("id");
                        Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), oldMemberId, true);
                        // With no new id returned the item keeps its old id; it is neither removed
                        // nor cleared.
                        if (newMemberId == null) {
                            continue;
                        }
                        // The new id is written into the parsed map, and the list is serialized
                        // back to JSON after the loop.
                        map.put("id", newMemberId.toString());
                    }
                    // The property is written back even when no id changed, so its text is always
                    // re-serialized from the parsed list.
                    entity.set(accountScopeProperty,SerializationUtils.toJsonString(list));
                }
                if(StringUtils.isNotEmpty(dimensionScopeStr)){
                    String originPk = pkExchanger.getOldPK(Optional.of(entityName),newPk.toString(), true);
                    RecordLocator recordLocator = new RecordLocator(entityName, "dimensionscope", originPk);
                    // The top-level values are lists of id maps, and every inner id gets the same
                    // lookup as accountscope, except that the locator names the dimensionscope
                    // property.
                    Map<String, List<Map<String,String>>> map = SerializationUtils.fromJsonString(dimensionScopeStr, Map.class);

                    for(Map.Entry<String, List<Map<String ,String>>> entry : map.entrySet()) {
                        for(Map<String,String> inMap : entry.getValue()) {
                            String oldMemberId = inMap.get("id");
                            Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), oldMemberId, true);
                            if (newMemberId == null) {
                                continue;
                            }
                            inMap.put("id", newMemberId.toString());
                        }
                    }
                    // The whole object, including any ids that could not be remapped, is
                    // serialized back into dimensionscope.
                    entity.set(dimensionScopeProperty,SerializationUtils.toJsonString(map));
                }
            });
        }
    }
}
