// Stand-in for the host platform: runs an operation on stored entities. The stand-in knows the plain data
// operations (save, submit, audit, unaudit, delete); any other operation is reported as not available.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(pks == null ? 0 : pks.length);
        String key = operationKey == null ? "" : operationKey.toLowerCase();
        List<DynamicObject> objs = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = EntityStore.load(entityNumber, pk);
                if (o == null) {
                    OperateErrorInfo err = new OperateErrorInfo();
                    err.setPkValue(pk);
                    err.setMessage("No " + entityNumber + " with id " + pk);
                    result.addErrorInfo(err);
                } else {
                    objs.add(o);
                }
            }
        }
        switch (key) {
            case "delete":
                for (DynamicObject o : objs) {
                    EntityStore.delete(entityNumber, new Object[]{o.getPkValue()});
                    result.addSuccessPkId(o.getPkValue());
                }
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                for (DynamicObject o : objs) {
                    if ("submit".equals(key)) {
                        o.set("billstatus", "B");
                    } else if ("audit".equals(key)) {
                        o.set("billstatus", "C");
                    } else if ("unaudit".equals(key)) {
                        o.set("billstatus", "A");
                    }
                    EntityStore.save(new DynamicObject[]{o});
                    result.addSuccessPkId(o.getPkValue());
                }
                break;
            default:
                OperateErrorInfo err = new OperateErrorInfo();
                err.setMessage("Operation " + operationKey + " of " + entityNumber + " is not available on the stand-in platform.");
                result.addErrorInfo(err);
                break;
        }
        return result;
    }
}
