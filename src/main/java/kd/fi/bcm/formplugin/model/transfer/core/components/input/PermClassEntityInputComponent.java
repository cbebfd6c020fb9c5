/*
 * Transfer handler for bcm_permclass_entity records. After the inherited non-key update, each
 * record's entityid is mapped to its key in the target model. The record's own entityname field
 * says which entity that id belongs to. The mapping is located by the record's source key,
 * recovered from its current key, together with the field name entityid.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 屏蔽分类关联的实体组件
 */
@TransferComponent(entityNumber = "bcm_permclass_entity")
public class PermClassEntityInputComponent extends CommonBillInputComponent {

    public PermClassEntityInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        IDataEntityProperty entityIdProp = entityType.getProperties().get("entityid");
        IDataEntityProperty entityNameProp = entityType.getProperties().get("entityname");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(obj -> {
            DynamicObject entity = obj;
            String entityId = entity.getString(entityIdProp);
            String referEntityName = entity.getString(entityNameProp);
            // 实体id为空或为0时跳过转换
            if(StringUtils.isNotEmpty(entityId) && !"0".equals(entityId)){
                Object newPk = entity.get(pkProperty);
                // The source key is recovered from the record's current key so the mapping can be
                // found in the source model.
                String originPk = pkExchanger.getOldPK(Optional.of(entityName),newPk.toString(),true);
                RecordLocator recordLocator = new RecordLocator(entityName,"entityid",originPk);
                // This lookup passes false as its last flag, where most lookups in these handlers
                // pass true. The result goes through defaultIdConverter before it is written back.
                Object newEntityId = pkExchanger.getNewPK(recordLocator,Optional.of(new EntityName(referEntityName)),entityId,false);
                entity.set(entityIdProp,defaultIdConverter.apply(newEntityId));
            }
        });
    }
}
