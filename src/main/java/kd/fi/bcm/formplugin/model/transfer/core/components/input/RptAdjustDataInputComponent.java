/*
 * Remaps foreign keys on transferred report adjustment data records after the base class has
 * updated their ordinary properties. On head records, a non-zero checkrecordentry value is
 * replaced with the new id of the matching bcm_checkrecord entry row. On rows of the entryentity
 * entry, the mappingentry member id is handed to replaceMemberIdProp.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
        entityNumber = "bcm_rptadjustdata"
)
public class RptAdjustDataInputComponent extends CommonBillInputComponent {
    public RptAdjustDataInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only head records carry checkrecordentry, so entry rows skip this pass.
        if (!entityName.isBillEntry()) {
            iteratorBatchProcess(obj -> {
                DynamicObject entity = obj;
                long checkrecordentry = entity.getLong("checkrecordentry");
                // A value of 0 means no check record entry is linked, so nothing needs to be
                // looked up.
                if (checkrecordentry != 0) {
                    // This local shadows the component's entityName field inside the lambda, so
                    // the locator points at the check record's entry table and not at this
                    // component's entity.
                    EntityName entityName = new EntityName("bcm_checkrecord", "entryentity");
                    RecordLocator recordLocator = new RecordLocator(entityName, "entryid", checkrecordentry);
                    Object newCheckId = pkExchanger.getNewPK(recordLocator, Optional.of(entityName),String.valueOf(checkrecordentry), true);
                    // If no new id is found, the field is reset to 0 rather than left holding a
                    // source-side id.
                    entity.set("checkrecordentry", newCheckId == null ? Long.valueOf(0L) : newCheckId);
                }
            });
        }
        // Only entryentity rows hold mappingentry.
        if (entityName.isBillEntry() && "entryentity".equals(entityName.getEntryName())) {
            iteratorBatchProcess(obj -> {
                DynamicObject entity = obj;
                replaceMemberIdProp(entity, "mappingentry");
            });
        }

    }
}
