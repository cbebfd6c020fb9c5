package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.scheme.Dimension;

public class AdjustOperationHelper {

    public static List<String> batchGetNumbers(String arg0, List<DynamicObject> arg1) {
        // One number per object (same order), from the entity's numbering rule.
        List<String> numbers = new java.util.ArrayList<>(arg1 == null ? 0 : arg1.size());
        if (arg1 == null) {
            return numbers;
        }
        for (DynamicObject obj : arg1) {
            String[] batch = kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getBatchNumber(arg0, obj, null, 1);
            numbers.add(batch == null || batch.length == 0 ? null : batch[0]);
        }
        return numbers;
    }

    public static DynamicObject copyDynamicObject(DynamicObject arg0, boolean arg1) {
        // A full copy of the object (entries included); its primary key is kept only when arg1.
        return arg0 == null ? null : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(arg0, false, !arg1);
    }

    public static void fillAdjustDataOfOlapOrg(String arg0, String arg1, DynamicObject arg2) {
        // TODO behaviour
    }

    public static void fillAdjustDataOfOlapOrg(String arg0, DynamicObject arg1, boolean arg2) {
        // TODO behaviour
    }

    public static List<Dimension> getUseBalanceDims(long arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean isRedirectNegate(long arg0, Map<String,Long> arg1) {
        // TODO behaviour
        return false;
    }

    public static void resetMoneyNode(long arg0, String arg1, ConvertMoneyNode arg2, BigDecimal arg3, BigDecimal arg4, BigDecimal arg5) {
        // TODO behaviour
    }

    public static void resetMoneyNode(long arg0, String arg1, CurrencyMoneyNode arg2, BigDecimal arg3, BigDecimal arg4, BigDecimal arg5) {
        // TODO behaviour
    }

    public static void transformMyCompanyVars(String arg0, DynamicObject arg1) {
        // TODO behaviour
    }
}
