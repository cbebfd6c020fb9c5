/*
 * Input transfer component for bcm_annualaccount that keeps the inherited non-key property
 * handling and adds one step: when it handles the annualaccountbefore entry, it rewrites each
 * row's dimensionmember property through the inherited replaceMemberIdProp.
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
 * 年初数据
 */
@TransferComponent(entityNumber = "bcm_annualaccount")
public class AnnualAccountInputComponent extends CommonBillInputComponent{

    public AnnualAccountInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * 处理非主键属性值
     */
    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only an instance handling the annualaccountbefore entry rewrites dimensionmember; the
        // bill head and any other entry get just the base-class processing.
        if(entityName.isBillEntry() && "annualaccountbefore".equals(entityName.getEntryName())){
            iteratorBatchProcess(obj -> replaceMemberIdProp(obj,"dimensionmember"));
        }
    }
}
