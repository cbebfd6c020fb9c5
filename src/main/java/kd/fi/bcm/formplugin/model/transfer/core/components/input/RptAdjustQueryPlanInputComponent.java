/*
 * Remaps member references on transferred report adjustment query plans. After the base class
 * update, each commembentry row passes its commembid and pid values to replaceMemberIdProp. Head
 * records and other entries get only the base class handling.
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
        entityNumber = "bcm_rptadjustqueryplan"
)
public class RptAdjustQueryPlanInputComponent extends CommonBillInputComponent {
    public RptAdjustQueryPlanInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }
    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only commembentry rows hold these two member fields.
        if (entityName.isBillEntry() && "commembentry".equals(entityName.getEntryName())) {
            iteratorBatchProcess(obj -> {
                DynamicObject entity = obj;
                replaceMemberIdProp(entity, "commembid");
                // pid goes through the same replacement as commembid, so a parent reference stays
                // consistent with the member ids it refers to.
                replaceMemberIdProp(entity, "pid");
            });
        }
    }
}
