/*
 * Transfer handler for bcm_reportdata_custseting. The inherited non-key update runs for every
 * record. After it, only records of the detail entry have their dimensionmember reference
 * rewritten, through replaceMemberIdProp.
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
 * 自定义报表数值设置组件
 */
@TransferComponent(entityNumber = "bcm_reportdata_custseting")
public class ReportDataCustSetingInputComponent extends CommonBillInputComponent{

    public ReportDataCustSetingInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // The parent update runs before the entry check, so header records and other entries still
        // receive it.
        super.updateEntityNonPKProps();
        // 仅处理数值设置明细分录
        if (!entityName.isBillEntry() || !"detail".equals(entityName.getEntryName())) {
            return;
        }
        // 处理dimensionmember属性
        iteratorBatchProcess(obj -> replaceMemberIdProp(obj,"dimensionmember"));
    }
}
