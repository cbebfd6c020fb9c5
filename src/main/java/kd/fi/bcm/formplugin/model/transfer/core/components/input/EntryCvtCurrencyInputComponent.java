/*
 * Imports entry currency conversion data after the inherited non-key property handling. For rows
 * of entryentity, it remaps the memberid column to the target model. The member may belong to
 * either the currency or the entity member tree, so both are tried in that order.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 分录币种转换模型数据导入组件
 *
 */
@TransferComponent(entityNumber = "bcm_entrycvtcurrency")
public class EntryCvtCurrencyInputComponent extends CommonBillInputComponent {

    public EntryCvtCurrencyInputComponent(TransferContext transferContext, EntityName entityName,
                                          PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Other entries and the main bill are left to the inherited handling.
        if (entityName.isBillEntry() && "entryentity".equals(entityName.getEntryName())) {
            IDataEntityProperty memberIdProp = entityType.getProperties().get("memberid");
            ISimpleProperty pkProperty = entityType.getPrimaryKey();
            iteratorBatchProcess(given0 -> {
                DynamicObject e = given0;
                String oldMappingId = e.getString(memberIdProp);
                // Empty and "0" ids mean there is no member, so they are left unchanged.
                if (StringUtils.isNotEmpty(oldMappingId) && !"0".equals(oldMappingId)) {
                    Object newPk = e.get(pkProperty);
                    // Source-side key of the row, used in the locator under the property name
                    // "id".
                    String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                    RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
                    // 先按币种成员查找，找不到再按组织成员查找
                    Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_currencymembertree")), oldMappingId, true);
                    // A null result from the currency tree lookup triggers the entity tree lookup.
                    // If both return null, defaultIdConverter receives null.
                    if (newMemberId == null) {
                        newMemberId = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_entitymembertree")), oldMappingId, true);
                    }
                    // The found key passes through the inherited defaultIdConverter before it is
                    // stored.
                    e.set(memberIdProp, defaultIdConverter.apply(newMemberId));
                }

            });
        }
    }
}
