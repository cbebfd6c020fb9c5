/*
 * Rewrites the comma-separated audittrail field of transferred adjustment share settings after the
 * base class update. Each non-empty id in the list is swapped for the new id the PK exchanger
 * returns. The locator for that lookup is built from the record's original primary key. Ids with
 * no mapping keep their old value, and the order of the list is preserved.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
        entityNumber = "bcm_ajshareglobalsetting"
)
public class RptAdjustShareInputComponent extends CommonBillInputComponent {
    public RptAdjustShareInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
            iteratorBatchProcess(obj -> {
            DynamicObject x = obj;
            String memberIdValue = x.getString("audittrail");
                String newStr = "";
            if (StringUtils.isNotEmpty(memberIdValue)) {
                // String.split drops trailing empty strings, so "1,,2," yields ["1","","2"]; inner
                // empty parts remain and are skipped below.
                String[] splits = memberIdValue.split(",");
                for (int i = 0; i < splits.length; i++) {
                    if (StringUtils.isNotEmpty(splits[i])) {
                        Object newPk = x.get(entityType.getPrimaryKey());
                        // The record's current key is mapped back through getOldPK to form the
                        // locator; this value is the same for every part of the list.
                        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
                        RecordLocator recordLocator = new RecordLocator(entityName, entityType.getPrimaryKey().getName(), originPk);
                        // No target entity is given, so the exchanger resolves the id from the
                        // locator alone.
                        Object newPK =  pkExchanger.getNewPK(recordLocator, Optional.empty(), splits[i], false);
                        // A null or empty result keeps the original id in that slot.
                        if(newPK != null&& StringUtils.isNotEmpty(newPK.toString())){
                            splits[i] = newPK.toString();
                        }
                    }
                }
                // For example, "11,22", with 11 mapping to 91 and 22 unmapped, becomes "91,22".
                newStr = String.join(",", Arrays.asList(splits));
            }
            // An empty or all-comma audittrail yields an empty string, and the field is left
            // untouched.
            if(StringUtils.isNotEmpty(newStr)){
                x.set("audittrail",newStr);
            }
        });
    }



}
