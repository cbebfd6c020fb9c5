/*
 * Enumerates the operations on adjustment entries, each with a unique integer code 1 to 20, a
 * button key and a display name. Lookups map a code, its text form or a button key back to a
 * constant, and return null when none matches. getDataOperationLogEnums gives the fixed subset
 * that the log covers.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.List;

public enum AdjustOperTypeEnum {
    SAVEOPERATION(1, "btn_save", "保存"),
    DELETEOPERATION(2, "btn_delete", "删除"),
    AUDITOPERATION(3, "btn_audit", "审核"),
    AUTOAUDITOPERATION(4, "btn_autoaudit", "自动审核"),
    BACKOPERATION(5, "btn_back", "退回"),
    CANCELCOMITOPERATION(6, "btn_cancel_submit", "撤销提交"),
    RATIFYOPERATION(7, "btn_ratify", "批准"),
    CANCELRATIFYOPERATION(8, "btn_cancel_ratify", "取消批准"),
    CHARGEOPERATION(9, "btn_charge", "冲销"),
    COPYOPERATION(10, "btn_copy", "复制"),
    SHAREOPERATION(11, "btn_share", "共享"),
    PERIODCONTINUEOPERATION(12, "btn_periodcontinue", "期间延续"),
    YEARCONTINUEOPERATION(13, "btn_yearcontinue", "年度延续"),
    CREATEAUTOOPERATION(14, "btn_createauto", "生成自动分录"),
    BATCHCREATEINVESTOPERATION(15, "btn_batchcreateinvest", "批量生成投资分录"),
    CHECKTARLINKREPEATOPERATION(16, "btn_checktarlinkrepeat", "检查联动重复"),
    CHECK_BALANCE_OPERATION(17, "btn_checkbalance", "平衡检查"),
    CREATE_LINKAGE_OPERATION(18, "btn_createlinkage", "生成联动"),
    MIX_OPERATION(19, "btn_mix", "混合操作"),
    SUBMITOPERATION(20, "btn_submit", "提交");

    public final int value;
    public final String operation;
    public final String name;

    AdjustOperTypeEnum(int value, String operation, String name) {
        this.value = value;
        this.operation = operation;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getOperation() {
        return operation;
    }

    public String getName() {
        return name;
    }

    /** The constant whose value is the given one; null when none is. */
    public static AdjustOperTypeEnum getEnumByValue(int value) {
        for (AdjustOperTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose operation is the given one; null when none is. */
    public static AdjustOperTypeEnum getEnumByOperation(String operation) {
        for (AdjustOperTypeEnum e : values()) {
            // A null key, or an unknown one such as "btn_save2", falls through to null.
            if (e.operation.equals(operation)) {
                return e;
            }
        }
        return null;
    }

    public static AdjustOperTypeEnum getEnumByValue(String value) {
        // Null or blank text gives null before any parsing. Otherwise the trimmed text is parsed:
        // " 7 " gives RATIFYOPERATION, "21" gives null, and non-numeric text such as "7a" throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : getEnumByValue(Integer.parseInt(value.trim()));
    }

    /** The operations that write data, which the data operation log lists. */
    public static List<AdjustOperTypeEnum> getDataOperationLogEnums() {
        // Leaves out codes 15 to 19 (batch investment, linkage repeat check, balance check,
        // linkage creation, mixed). The list is fixed-size, so add or remove throws, and
        // SUBMITOPERATION comes third rather than in code order.
        return Arrays.asList(SAVEOPERATION, DELETEOPERATION, SUBMITOPERATION, AUDITOPERATION, AUTOAUDITOPERATION, BACKOPERATION,
                CANCELCOMITOPERATION, RATIFYOPERATION, CANCELRATIFYOPERATION, CHARGEOPERATION, COPYOPERATION, SHAREOPERATION,
                PERIODCONTINUEOPERATION, YEARCONTINUEOPERATION, CREATEAUTOOPERATION);
    }
}
