/*
 * Transfer handler for bcm_ratecvtdiff. The inherited non-key update runs for every record. After
 * it, only records of the entryentity entry have memberid remapped. Each nonempty, nonzero
 * memberid is looked up by the record's source key with the field name id and no target entity. It
 * is converted through defaultIdConverter before being written back.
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
 * 币值转换差异组折算差异科目映射分录组件
 */
@TransferComponent(entityNumber = "bcm_ratecvtdiff")
public class RateCvtDiffInputComponent extends CommonBillInputComponent {

    public RateCvtDiffInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Header records and any other entry stop here, right after the parent update.
        if(!entityName.isBillEntry() || !"entryentity".equals(entityName.getEntryName())){
            //非币值转换差异组分录，跳过处理
            return;
        }
        IDataEntityProperty memberIdProp = entityType.getProperties().get("memberid");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(obj -> {
            DynamicObject entity = obj;
            String oldMappingId = entity.getString(memberIdProp);
            // Empty or "0" ids have no mapping to look up and are left as they are.
            if(StringUtils.isNotEmpty(oldMappingId) && !"0".equals(oldMappingId)) {
                Object newPk = entity.get(pkProperty);
                String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                // The locator uses the field name id, not memberid, with the record's source key.
                RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
                // No target entity is named, so only the locator and the old id select the
                // mapping.
                Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), oldMappingId, true);
                entity.set(memberIdProp, defaultIdConverter.apply(newMemberId));
            }
        });
    }
}
