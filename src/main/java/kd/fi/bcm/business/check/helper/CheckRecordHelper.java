package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class CheckRecordHelper {

    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject newObj, DynamicObject elimDynaObj, EntrySourceEnum entrySourceEnum, ICheckContext ctx) {
        // Not done: building elimination rows from a check record needs the adjustment-entry data model, which no
        // caller shows.
        return null;
    }

    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject newObj) {
        // Not done: the elimination entry's head fields (bcm_rptadjust) are not shown by any caller for this use.
        return null;
    }

    public static boolean isDc(long modelId, long accountId) {
        // Whether the account (id) of the model has the debit-plus/credit-minus balance direction.
        kd.fi.bcm.common.cache.IDNumberTreeNode account = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId);
        if (account == null || account == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return kd.fi.bcm.common.enums.DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(String.valueOf(account.getProperty("drcrdirect")));
    }

    public static void resetAdjustBalance(Long modelId, ArrayList<DynamicObject> eliminations, DynamicObjectCollection elimDataDynaObj) {
        // Not done: balancing an adjustment entry needs the adjustment-entry engine's balance rules, not in this repo.
    }

    public static void saveAdjustMapping(DynamicObjectCollection elimDataDynaObj) {
        // Not done: the entity that maps check records to adjustment entries is not named by any caller.
    }

    public static DynamicObject toCheckDynamicObject(DynamicObject storedRecord, DynamicObjectCollection gridRows) {
        // The check record rebuilt from the stored record storedRecord (head fields, same primary key) and the grid rows
        // gridRows, which replace its entry rows.
        DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(storedRecord.getDataEntityType().getName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : storedRecord.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"entryentity".equals(name)) {
                record.set(name, storedRecord.get(name));
            }
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        if (gridRows != null) {
            for (DynamicObject row : gridRows) {
                DynamicObject entry = entries.addNew();
                for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                    entry.set(property.getName(), row.get(property.getName()));
                }
            }
        }
        return record;
    }
}
