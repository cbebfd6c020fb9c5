/*
 * Input transfer component for bcm_checkrecord_link that, after the inherited non-key handling,
 * remaps each entry row's checkrecord reference to the new key of the bcm_checkrecord bill; the
 * head is left to the base class.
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

/**
 * 核对记录关联单据
 */
@TransferComponent(entityNumber = "bcm_checkrecord_link")
public class CheckRecordLinkInputComponent extends CommonBillInputComponent {

    public CheckRecordLinkInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // 分录替换核对记录单据引用
        if(entityName.isBillEntry()){
            iteratorBatchProcess(obj -> {
                DynamicObject x = obj;
                // The old reference is read as a long and passed to the exchanger as a string,
                // with bcm_checkrecord as the entity whose mapping is used.
                Long originPk = x.getLong("checkrecord");
                Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, "checkrecord", originPk),
                        Optional.of(new EntityName("bcm_checkrecord")),
                        String.valueOf(originPk), true);
                // Without a mapping the reference becomes 0 instead of null, so the row then
                // points at no check record.
                newPK = newPK==null ? 0L : newPK;
                x.set("checkrecord", newPK);//核对记录单据#checkrecord
            });
        }
    }
}
