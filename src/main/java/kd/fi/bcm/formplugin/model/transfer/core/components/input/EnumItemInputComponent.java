/*
 * Imports enum values. After the inherited reference remapping, it maps each row's enumitemid to
 * the matching bcm_enumitem key of the target model.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 枚举值模型数据输入组件
 *
 */
@TransferComponent(entityNumber = "bcm_enumvalue")
public class EnumItemInputComponent extends CommonBillInputComponent {


    public EnumItemInputComponent(TransferContext transferContext, EntityName entityName,
                                  PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }


    @Override
    public void updateEntityReferPK() {
        // Inherited remapping runs first, and enumitemid gets its own lookup afterwards.
        super.updateEntityReferPK();
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty enumItemIdProp = entityType.getProperties().get("enumitemid");
        iteratorBatchProcess(given0 -> {
            DynamicObject e = given0;
            Object newPk = e.get(pkProperty);
            // Source key of the row, tied into the locator so the lookup is made for this record.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            String oldEnumItemId = e.getString(enumItemIdProp);
            // Each row is looked up with no skip for empty or zero ids. The result goes through
            // defaultIdConverter before it is stored.
            Object newEnumItemId = pkExchanger.getNewPK(new RecordLocator(this.entityName, "id", originPk), Optional.of(new EntityName("bcm_enumitem")), oldEnumItemId, true);
            e.set(enumItemIdProp, defaultIdConverter.apply(newEnumItemId));
        });
    }


}
