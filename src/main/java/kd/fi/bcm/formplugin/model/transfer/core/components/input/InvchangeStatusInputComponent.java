/*
 * Re-maps model, scenario, year and period ids on records that are not bill entries, and does so
 * after the inherited non-key update has run. Each of the four fields is handled only when the
 * entity type declares it. Each record's current key is mapped back to its source key, which
 * builds a locator on "id" shared by all four exchanges. replaceProp then swaps each non-blank
 * value for the new key from the matching member table.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_invchangestatus")
public class InvchangeStatusInputComponent extends CommonBillInputComponent {
    public InvchangeStatusInputComponent(TransferContext transferContext, EntityName entityName,
                                         PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps(){
        super.updateEntityNonPKProps();
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        // Bill entries are left as the inherited update left them.
        if(!entityName.isBillEntry()){
            iteratorBatchProcess(x -> {
                DynamicObject dy = x;
                Object newPk = dy.get(pkProperty);
                String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                // The same locator, built on the "id" property, serves all four fields of the
                // record.
                RecordLocator recordLocator = new RecordLocator(entityName,"id",originPk);
                if(entityType.getProperties().containsKey("modelid")){
                    replaceProp(dy, recordLocator, "modelid", "bcm_model");
                }
                if(entityType.getProperties().containsKey("scenarioid")){
                    replaceProp(dy, recordLocator, "scenarioid", "bcm_scenemembertree");
                }
                if(entityType.getProperties().containsKey("fyid")){
                    replaceProp(dy, recordLocator, "fyid", "bcm_fymembertree");
                }
                if(entityType.getProperties().containsKey("periodid")){
                    replaceProp(dy, recordLocator, "periodid", "bcm_periodmembertree");
                }
            });
        }
    }

    /**
     * An empty value or "0" is left as it is, so a modelid of "0" stays "0". Any other value is
     * replaced by whatever getNewPK returns for the given member entity.
     */
    private void replaceProp(DynamicObject dy, RecordLocator recordLocator, String propName, String entityEntityNumber) {
        String originPropValue = dy.getString(propName);
        if(StringUtils.isEmpty(originPropValue) || "0".equals(originPropValue)){
            return;
        }
        Object newPropValue = pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName(entityEntityNumber)), originPropValue, true);
        dy.set(propName, newPropValue);
    }
}
