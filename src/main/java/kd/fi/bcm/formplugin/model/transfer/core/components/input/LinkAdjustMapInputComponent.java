/*
 * Re-maps linkid on each record to the new key of the record it links to, and does so after the
 * inherited non-key update has run. The biztype field chooses the linked entity: "1" inv extend
 * data, "2" adjust setting, "3" bus extend data, "4" the check record entry. Any other biztype
 * leaves linkid unchanged.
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

import org.apache.commons.lang3.StringUtils;

@TransferComponent(entityNumber = "bcm_linkadjust_mapping")
public class LinkAdjustMapInputComponent extends CommonBillInputComponent {
    public LinkAdjustMapInputComponent(TransferContext transferContext, EntityName entityName,
                                       PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps(){
        super.updateEntityNonPKProps();

        iteratorBatchProcess(x -> {
            DynamicObject dynObj = x;

            // The raw linkid serves as the locator's source key below.
            long linkid = dynObj.getLong("linkid");

            String biztype = dynObj.getString("biztype");
            String entityNum = "";
            String entryNum = "";
            // A null biztype makes this switch throw a NullPointerException.
            switch (biztype) {
                case "1":
                    entityNum = "bcm_extenddata_inv";
                    break;
                case "2":
                    entityNum = "bcm_adjsetting";
                    break;
                case "3":
                    entityNum = "bcm_extenddata_bus";
                    break;
                case "4":
                    entityNum = "bcm_checkrecord";
                    entryNum = "entryentity";
                    break;
                default:
                    break;
            }
            if (StringUtils.isNotEmpty(entityNum)) {
                // This local variable hides the component's entityName field, so both the locator
                // and the target entity name the linked entity, not this one.
                EntityName entityName = null;
                if (StringUtils.isNotEmpty(entryNum)) {
                    entityName = new EntityName(entityNum, entryNum);
                } else {
                    entityName = new EntityName(entityNum);
                }

                RecordLocator recordLocator = new RecordLocator(entityName, "linkid", linkid);
                // The final argument is false here, unlike the other exchanges in these
                // components, which pass true.
                Object newPK = pkExchanger.getNewPK(recordLocator, Optional.of(entityName), dynObj.get("linkid").toString(), false);

                dynObj.set("linkid",newPK);
            }

        });
    }
}
