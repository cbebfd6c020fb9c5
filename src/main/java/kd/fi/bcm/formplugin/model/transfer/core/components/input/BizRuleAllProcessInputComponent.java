/*
 * Input transfer component for bcm_bizrulealloprocess that, after the inherited non-key property
 * handling, runs the inherited replaceMemberIdProp on the member property of the records passed to
 * iteratorBatchProcess.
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
 * 业务规则整合表
 */
@TransferComponent(entityNumber = "bcm_bizrulealloprocess")
public class BizRuleAllProcessInputComponent extends CommonBillInputComponent {

    public BizRuleAllProcessInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // There is no head-or-entry check here, so the member replacement runs for whichever
        // entity this instance was built for.
        iteratorBatchProcess(x -> {
            replaceMemberIdProp(x,"member");
        });
    }
}
