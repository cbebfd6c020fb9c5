/*
 * Input transfer component for bcm_bizrulescope that, after the inherited non-key property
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
 * 业务规则适用对象
 */
@TransferComponent(entityNumber = "bcm_bizrulescope")
public class BizRuleScopeInputComponent extends CommonBillInputComponent {

    public BizRuleScopeInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // No head-or-entry check is made, so the member replacement applies to whichever entity
        // this instance handles.
        iteratorBatchProcess(x -> {
            replaceMemberIdProp(x,"member");
        });
    }
}
