package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.scheme.Dimension;

public class AdjustOperationHelper {

    public static List<String> batchGetNumbers(String entityNumber, List<DynamicObject> adjustments) {
        // One number per object (same order), from the entity's numbering rule.
        List<String> numbers = new java.util.ArrayList<>(adjustments == null ? 0 : adjustments.size());
        if (adjustments == null) {
            return numbers;
        }
        for (DynamicObject obj : adjustments) {
            String[] batch = kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getBatchNumber(entityNumber, obj, null, 1);
            numbers.add(batch == null || batch.length == 0 ? null : batch[0]);
        }
        return numbers;
    }

    public static DynamicObject copyDynamicObject(DynamicObject row, boolean keepPk) {
        // A full copy of the object (entries included); its primary key is kept only when keepPk.
        return row == null ? null : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(row, false, !keepPk);
    }

    public static void fillAdjustDataOfOlapOrg(String modelNum, String process, DynamicObject newDy) {
        // TODO behaviour
    }

    public static void fillAdjustDataOfOlapOrg(String modelNum, DynamicObject process, boolean newDy) {
        // TODO behaviour
    }

    public static List<Dimension> getUseBalanceDims(long modelId) {
        // TODO behaviour
        return null;
    }

    public static boolean isRedirectNegate(long modelId, Map<String,Long> rowDimData) {
        // TODO behaviour
        return false;
    }

    public static void resetMoneyNode(long modelId, String accNum, ConvertMoneyNode convertMoneyNode, BigDecimal cvtbeforecredit, BigDecimal cvtbeforedebit, BigDecimal cvtbeforesummoney) {
        // TODO behaviour
    }

    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode convertMoneyNode, BigDecimal cvtbeforecredit, BigDecimal cvtbeforedebit, BigDecimal cvtbeforesummoney) {
        // TODO behaviour
    }

    public static void transformMyCompanyVars(String modelNum, DynamicObject newDy) {
        // TODO behaviour
    }
}
