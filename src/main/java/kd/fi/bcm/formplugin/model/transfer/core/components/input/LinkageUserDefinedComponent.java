/*
 * Re-maps linkagemappingid on each record to the new key of its bcm_linkagemapping record, and
 * does so after the inherited non-key update has run. The record's current key is mapped back to
 * its source key to build the locator. The result is stored through defaultIdConverter.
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

@TransferComponent(entityNumber = "bcm_linkageuserdefined")
public class LinkageUserDefinedComponent extends CommonBillInputComponent {
    public LinkageUserDefinedComponent(TransferContext transferContext, EntityName entityName,
                                         PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // The property is looked up once and reused for every record; the entity type is assumed
        // to declare it.
        IDataEntityProperty mappingIdProp = entityType.getProperties().get("linkagemappingid");
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        iteratorBatchProcess(x -> {
            DynamicObject entity = x;
            String oldMappingId = entity.getString(mappingIdProp);
            // An empty or "0" mapping id means there is no link, so the record is left unchanged.
            if (StringUtils.isNotEmpty(oldMappingId) && !"0".equals(oldMappingId)) {
                Object newPk = entity.get(pkProperty);
                String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
                Object newMappingId = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName("bcm_linkagemapping")),
                        oldMappingId, true);
                // The exchanged key passes through the inherited defaultIdConverter before it is
                // stored.
                entity.set(mappingIdProp, defaultIdConverter.apply(newMappingId));
            }
        });
    }
}
