/*
 * Input component for bcm_dimcustompro_value. After the inherited reference rewrite, it remaps two
 * long columns per row through the exchanger. member is looked up with the entity named in the
 * row's dimtype as the type hint, and custompro with the entryentity entry of bcm_dimension.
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
 * 自定义属性值组件
 */
@TransferComponent(entityNumber = "bcm_dimcustompro_value")
public class CustomProValueInputComponent extends CommonBillInputComponent {
    public CustomProValueInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        // 更新成员id及自定义属性id字段
        this.iteratorBatchProcess(x -> {
            String dimtype = x.getString("dimtype");
            long member = x.getLong("member");
            x.set("member", pkExchanger.getNewPK(new RecordLocator(entityName, "member", member),
                    Optional.of(new EntityName(dimtype)), String.valueOf(member),
                    true));
            long custompro = x.getLong("custompro");
            x.set("custompro", pkExchanger.getNewPK(new RecordLocator(entityName, "member", member),
                    Optional.of(new EntityName("bcm_dimension", "entryentity")), String.valueOf(custompro),
                    true));

        });
    }
}
