/*
 * Handles bcm_extenddata records during transfer by rewriting two non-key fields. It replaces the
 * inherited non-key property step without calling it.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 扩展主档
 */
@TransferComponent(entityNumber = "bcm_extenddata")
public class ExtendDataInputComponent extends CommonBillInputComponent {

    public ExtendDataInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // The target model's display number is read once and written into modelnumber on every
        // record.
        String targetModelShowNumber = getTransferContext().getTargetModelShowNumber();
        iteratorBatchProcess(item -> {
            DynamicObject entity = item;
            entity.set("modelnumber", targetModelShowNumber);
            // sid is built from the record's current id with a leading underscore; for example, id
            // 1001 gives sid "_1001".
            entity.set("sid", "_"+entity.get("id"));
        });
    }

}
