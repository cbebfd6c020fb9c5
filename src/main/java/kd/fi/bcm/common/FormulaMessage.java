package kd.fi.bcm.common;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/** Messages for members that a report formula may not use. */
public class FormulaMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Only the input process members (CSTE, IRpt, EIRpt) may be used. */
    public static String getProcessMseeage() {
        return ResManager.loadKDString("过程维度只能使用CSTE、IRpt、EIRpt成员。", "FormulaMessage_0", "fi-bcm-common", new Object[0]);
    }

    /** Only the audit trail members open to input may be used. */
    public static String getAuditTrailMseeage() {
        return ResManager.loadKDString("审计线索维度只能使用可录入的成员。", "FormulaMessage_1", "fi-bcm-common", new Object[0]);
    }

    /** Label and dynamic members hold no data of their own. */
    public static String getDetailMseeage() {
        return ResManager.loadKDString("不能使用标签成员或动态成员。", "FormulaMessage_2", "fi-bcm-common", new Object[0]);
    }
}
