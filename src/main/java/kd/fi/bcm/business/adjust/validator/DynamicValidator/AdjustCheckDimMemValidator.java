package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import kd.bos.dataentity.resource.ResManager;

public class AdjustCheckDimMemValidator {

    /** An account used in an adjustment must have a debit/credit direction. */
    public static String acctDirectTextmessage() {
        return ResManager.loadKDString("科目的借贷方向不能为空。", "AdjustCheckDimMemValidator_0", "fi-bcm-business");
    }

    /** Calculated accounts cannot take adjustments. */
    public static String calAcctTextMessage() {
        return ResManager.loadKDString("计算类科目不能录入调整分录。", "AdjustCheckDimMemValidator_1", "fi-bcm-business");
    }

    /** Format with the dimension name: a label member cannot take data. */
    public static String labelTextMessage() {
        return ResManager.loadKDString("维度“%s”不能使用标签成员。", "AdjustCheckDimMemValidator_2", "fi-bcm-business");
    }

    /** Format with the dimension name: a variable did not resolve to a member. */
    public static String varTestMessage() {
        return ResManager.loadKDString("维度“%s”的变量未能解析出成员。", "AdjustCheckDimMemValidator_3", "fi-bcm-business");
    }
}
