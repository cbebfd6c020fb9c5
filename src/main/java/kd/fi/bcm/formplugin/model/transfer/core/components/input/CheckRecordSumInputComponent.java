/*
 * Input transfer component for bcm_checkrecordsum that, after the inherited non-key handling,
 * remaps each entry row's checktmplentry to the new key of the bcm_checktmpl entryentity row; the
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
 * 核对记录汇总
 */
@TransferComponent(entityNumber = "bcm_checkrecordsum")
public class CheckRecordSumInputComponent extends CommonBillInputComponent {

    public CheckRecordSumInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // 分录替换核对模板分录引用
        if(entityName.isBillEntry()){
            iteratorBatchProcess(obj -> {
                DynamicObject x = obj;
                // The old reference is read as a long, located by this row's checktmplentry value,
                // and resolved against the checktmpl entry table.
                Long originPk = x.getLong("checktmplentry");
                Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, "checktmplentry", originPk),
                        Optional.of(new EntityName("bcm_checktmpl", "entryentity")),
                        String.valueOf(originPk), true);
                // A missing mapping stores 0 rather than null, e.g. an old id with no new
                // counterpart leaves checktmplentry at 0.
                newPK = newPK==null ? 0L : newPK;
                x.set("checktmplentry", newPK);
            });
        }
    }
}
