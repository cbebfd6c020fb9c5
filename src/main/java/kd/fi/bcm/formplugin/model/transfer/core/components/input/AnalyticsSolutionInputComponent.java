/*
 * Import-side component for analytics-solution entries. After the inherited reference remapping,
 * it remaps member ids stored as delimited text in the row, column and page dimension entries.
 * Bill headers instead get their create and update user set to the current user. The overloaded
 * hook marks three order-index properties as handled. replaceNewIds rewrites each comma-separated
 * item through the PKExchanger.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_analyticssoluentry")
public class AnalyticsSolutionInputComponent extends CommonBillInputComponent {

    private static final Set<String> invalidBasedataProps = new HashSet<>(Arrays.asList("orderindex","roworderindex","colorderindex"));

    public AnalyticsSolutionInputComponent(TransferContext transferContext,
                                           EntityName entityName, PKExchanger pkExchanger,
                                           List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityReferPK() {
        super.updateEntityReferPK();
        // Read once and shared by every header row in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        if ("rowdim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(x -> {
                // Each entry uses its own member-id column. The row's id is the locator key passed
                // to replaceNewIds.
                x.set("rowmenberid", replaceNewIds(x.getString("rowmenberid"), "rowmenberid", x.getLong("id")));
            });
        } else if ("coldim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(x -> {
                x.set("columnmenberid", replaceNewIds(x.getString("columnmenberid"), "columnmenberid", x.getLong("id")));
            });
        } else if ("pagedim".equals(entityName.getEntryName())) {
            iteratorBatchProcess(x -> {
                x.set("menberid", replaceNewIds(x.getString("menberid"), "menberid", x.getLong("id")));
            });
        } else if (!entityName.isBillEntry()) {
            iteratorBatchProcess(x -> {
                x.set("createuserid", currUserId);
                x.set("updateuserid", currUserId);
            });
        }
    }

    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName,
                                          IDataEntityProperty basedataProp, String propEntityName) {
        // Returns true for orderindex, roworderindex and colorderindex and false for every other
        // property; basedataProp must be non-null.
        if (invalidBasedataProps.contains(basedataProp.getName())) {
            return true;
        }
        return false;
    }

    private String replaceNewIds(String memberIdStr, String processProp, Long pk) {
        // Null or empty text is returned as is.
        if (StringUtils.isEmpty(memberIdStr)) {
            return memberIdStr;
        }
        String[] items = memberIdStr.split(",");
        for (int j = 0; j < items.length; j++) {
            // Each item is a semicolon list whose first part is a member id. That id is remapped
            // with no target entity given, and an unmapped id stays.
            String[] temMem = items[j].split(";");
            if (temMem.length > 0) {
                //自定义成员
                boolean isCustom = temMem.length >= 3;
                String memberId = temMem[0];
                Object newMemberId = pkExchanger.getNewPK(new RecordLocator(entityName, processProp, pk), Optional.empty(), memberId, true);
                if (newMemberId != null) {
                    // String.replace swaps every occurrence of the old id text within the item.
                    items[j] = items[j].replace(memberId, newMemberId.toString());
                }
                // A custom member item (three or more parts) of the ENTITY dimension with exactly
                // four parts also remaps its fourth part as a bcm_cslscheme id.
                if (isCustom && DimEntityNumEnum.ENTITY.getEntityNum().equals(entityName.getMainEntityName()) && temMem.length == 4) {
                    String clsId = temMem[3];
                    Object newclsId = pkExchanger.getNewPK(new RecordLocator(entityName, processProp, pk), Optional.of(new EntityName("bcm_cslscheme")), clsId, true);
                    if (newclsId != null) {
                        items[j] = items[j].replace(clsId, newclsId.toString());
                    }
                }
            }
        }
        // Example: "11;a,22;b;c;33" on the entity dimension, with 11->91, 22->92 and 33->93,
        // becomes "91;a,92;b;c;93".
        return String.join(",", Arrays.asList(items));
    }
}
