/*
 * Remaps member ids on transferred special rate records. After the base class update, each
 * entryentity row passes its memberid value to replaceMemberIdProp. Head records and other entries
 * get only the base class handling.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
        entityNumber = "bcm_specialrate"
)
public class SpecialRateInputComponent extends CommonBillInputComponent {
    public SpecialRateInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only entryentity rows carry memberid, so the extra pass is limited to them.
        if (entityName.isBillEntry() && "entryentity".equals(entityName.getEntryName())) {
            iteratorBatchProcess(obj -> {
                DynamicObject entity = obj;
                replaceMemberIdProp(entity, "memberid");
            });
        }
    }
}
