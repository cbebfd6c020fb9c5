/*
 * Remaps the member reference of transferred aggregation shield rule distribution records after
 * the base class update. For each record with a non-empty, non-zero member id, it recovers the
 * record's original key with getOldPK. It uses that key to locate the member property, then writes
 * back whatever new id the PK exchanger returns.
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

@TransferComponent(
        entityNumber = "bcm_aggshieldruledis"
)
public class ShieldRuleInputComponent extends CommonBillInputComponent {
    public ShieldRuleInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // The property and primary key are resolved once, outside the loop, and are shared by
        // every record.
        IDataEntityProperty memberProp = entityType.getProperties().get("member");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(obj -> {
            DynamicObject entity = obj;
            String memberId = entity.getString(memberProp);
            // Empty or "0" member ids mean no member is set, so they are skipped.
            if (StringUtils.isEmpty(memberId) || "0".equals(memberId)) {
                return;
            }
            Object newPk = entity.get(pkProperty);
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            // The locator names the member property of the record as identified by its original
            // key.
            RecordLocator recordLocator = new RecordLocator(entityName, "member", originPk);
            Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), memberId, false);
            // The exchanger's result is written directly, including a null one, replacing the old
            // member id.
            entity.set(memberProp, newMemberId);
        });
    }
}
