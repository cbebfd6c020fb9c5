/*
 * Transfer handler for bcm_ratecvtset. The inherited non-key update always runs. Then, for the
 * ratesetddetail entry only, each record's dimensionmember id is mapped to its target-model key.
 * The lookup uses the record's source key under the field name id, with no target entity. Its
 * result is passed through defaultIdConverter and stored back in dimensionmember.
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
 * 币值转换配置组件
 */
@TransferComponent(entityNumber = "bcm_ratecvtset")
public class RateCvtSetInputComponent extends CommonBillInputComponent {

    public RateCvtSetInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // The header and any other entry return here, so only detail rows have their member
        // rewritten.
        if(!entityName.isBillEntry() || !"ratesetddetail".equals(entityName.getEntryName())){
            //非ratesetddetail分录，跳过处理
            return;
        }
        IDataEntityProperty memberIdProp = entityType.getProperties().get("dimensionmember");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(obj -> {
            DynamicObject entity = obj;
            String oldMappingId = entity.getString(memberIdProp);
            // Empty or "0" members are skipped and keep their value.
            if(StringUtils.isNotEmpty(oldMappingId) && !"0".equals(oldMappingId)) {
                Object newPk = entity.get(pkProperty);
                String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                // The field name in the locator is id, not dimensionmember.
                RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
                // The target entity is left empty, so the locator and the old member id alone pick
                // the mapping.
                Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), oldMappingId, true);
                entity.set(memberIdProp, defaultIdConverter.apply(newMemberId));
            }
        });
    }
}
