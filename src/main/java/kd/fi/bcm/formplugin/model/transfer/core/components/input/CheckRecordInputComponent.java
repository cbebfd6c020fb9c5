/*
 * Input transfer component for bcm_checkrecord that runs after the inherited non-key handling. On
 * entry rows it remaps checktmplentry to the new key of the matching bcm_checktmpl entryentity
 * row. On the bill head it converts the text values true and false in isautoelim to 1 and 0.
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
 * 核对记录
 */
@TransferComponent(entityNumber = "bcm_checkrecord")
public class CheckRecordInputComponent extends CommonBillInputComponent {

    public CheckRecordInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // 分录替换核对模板分录引用，单据头转换isautoelim取值
        if(entityName.isBillEntry()){
            iteratorBatchProcess(obj -> {
                DynamicObject row = obj;
                Long originPk = row.getLong("checktmplentry");
                // The locator is this row's checktmplentry value, and the target entity names the
                // checktmpl entry table whose mapping is used for the old id.
                Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, "checktmplentry", originPk),//核对记录表#checktmplentry
                        Optional.of(new EntityName("bcm_checktmpl", "entryentity")),
                        String.valueOf(originPk), true);
                // A missing mapping stores 0 rather than null, e.g. an old id with no new
                // counterpart leaves checktmplentry set to 0.
                newPK = newPK==null ? 0L : newPK;
                row.set("checktmplentry", newPK);//核对记录表#checktmplentry
            });
        } else {
            iteratorBatchProcess(obj -> {
                DynamicObject row = obj;
                String isautoelim = row.getString("isautoelim");
                // Only the exact strings true and false are converted; any other value stays as
                // read.
                if("true".equals(isautoelim)){
                    row.set("isautoelim", "1");
                } else if ("false".equals(isautoelim)){
                    row.set("isautoelim", "0");
                }
            });
        }
    }
}
