/*
 * Transfer handler for bcm_reportentity. It limits the inherited non-key update to entry records,
 * so header records get no non-key update from this class.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 报表执行实体组件
 */
@TransferComponent(entityNumber = "bcm_reportentity")
public class ReportEntityInputComponent extends CommonBillInputComponent{

    public ReportEntityInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // 仅分录执行默认处理
        if (entityName.isBillEntry()) {
            // No extra step follows the parent call; this override only filters which records get
            // it.
            super.updateEntityNonPKProps();
        }
    }

}
