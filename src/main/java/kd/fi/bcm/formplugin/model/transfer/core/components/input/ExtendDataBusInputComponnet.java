/*
 * Stamps each bcm_extenddata_bus record with the target model's display number during transfer. It
 * replaces the inherited non-key property step and does not call it.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_extenddata_bus")
public class ExtendDataBusInputComponnet extends CommonBillInputComponent{

    public ExtendDataBusInputComponnet(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * Reads the target number once from the transfer context, then writes it into modelnumber on
     * every record in the batch iteration.
     */
    @Override
    public void updateEntityNonPKProps() {
        String targetModelShowNumber = getTransferContext().getTargetModelShowNumber();
        iteratorBatchProcess(item -> {
            DynamicObject entity = item;
            entity.set("modelnumber", targetModelShowNumber);
        });
    }
}
