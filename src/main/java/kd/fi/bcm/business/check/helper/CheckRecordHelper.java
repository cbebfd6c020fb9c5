package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class CheckRecordHelper {

    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject arg0, DynamicObject arg1, EntrySourceEnum arg2, ICheckContext arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject buildElimDynamicObject(ICheckContext arg0, DynamicObject arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean isDc(long arg0, long arg1) {
        // Whether the account (id) of the model has the debit-plus/credit-minus balance direction.
        kd.fi.bcm.common.cache.IDNumberTreeNode account = kd.fi.bcm.common.cache.MemberReader.findMemberById(arg0, "bcm_accountmembertree", arg1);
        if (account == null || account == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        return kd.fi.bcm.common.enums.DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(String.valueOf(account.getProperty("drcrdirect")));
    }

    public static void resetAdjustBalance(Long arg0, ArrayList<DynamicObject> arg1, DynamicObjectCollection arg2) {
        // TODO behaviour
    }

    public static void saveAdjustMapping(DynamicObjectCollection arg0) {
        // TODO behaviour
    }

    public static DynamicObject toCheckDynamicObject(DynamicObject arg0, DynamicObjectCollection arg1) {
        // TODO behaviour
        return null;
    }
}
