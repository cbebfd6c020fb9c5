/*
 * Rewrites the reference keys on ext-model field records during a model transfer so they point at
 * records in the target. Only the inherited reference-key step is replaced. For each record, its
 * own key is mapped back to its source key. Each non-empty reference value is then swapped for the
 * new key the PKExchanger holds for that reference. The extmodelid field is always resolved
 * against bcm_extendsmodel.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_extmodelfield")
public class ExtModelFieldInputComponent extends CommonBillInputComponent {
    /**
     * Field holding the ext-model id. It is added to the exchanged set even when the refer map
     * does not contain it.
     */
    private static final String EXT_MODEL_ID = "extmodelid";
    public ExtModelFieldInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK(){
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // The type of the first record stands for all records, so the list must be non-empty and
        // hold records of one type.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();

        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();

        // The exchanged fields are the intersection of this type's properties with the refer map,
        // plus extmodelid.
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        exchangeSimpleProps.add(EXT_MODEL_ID);

        iteratorBatchProcess(item -> {
            DynamicObject entity = item;
            // Each reference lookup is located by the record's source key, which is found by
            // mapping its current key back through the PKExchanger.
            Object newPk = entity.get(pkProp);
            // 原新值pk
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true );

            for (String referIdProp : exchangeSimpleProps){

                Object oldPk = entity.get(referIdProp);
                // Null, a Long of 0 and an empty string are treated as having no reference and are
                // skipped.
                if (Objects.isNull(oldPk) || (oldPk instanceof Long && (Long)oldPk==0L) || (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString()))) {
                    continue;
                }
                String propEntityName = null;
                if (EXT_MODEL_ID.equals(referIdProp)) {// 扩展对象参数id，找对应的pk
                    propEntityName = "bcm_extendsmodel";
                } else {
                    IDataEntityProperty basedataProp = referPropMap.get(referIdProp);
                    // The cast requires every refer-map entry reached here to be a BasedataProp.
                    // Its base entity id selects the entity whose old-to-new key map is used.
                    propEntityName = ((BasedataProp)basedataProp).getBaseEntityId();
                }
                // oldpk:newpk
                entity.set(referIdProp,
                        pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk),
                                Optional.of(new EntityName(propEntityName)),entity.get(referIdProp).toString(), true));
            }
        });
    }
}
