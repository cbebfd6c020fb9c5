/*
 * Supplies the localized status and action words written to operation log entries, each loaded
 * from the fi-bcm-common resource project under its own key, so each call returns the text in the
 * current language.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operation names and results written to the operation log.
 */
public class LogConstant {

    private static final String PROJECT = "fi-bcm-common";

    /**
     * The constructor is public, but all members are static and need no instance.
     */
    public LogConstant() {
    }

    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "LogConstant_0", PROJECT, new Object[0]);
    }

    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "LogConstant_1", PROJECT, new Object[0]);
    }

    public static String getOperationStatusSave() {
        return ResManager.loadKDString("保存", "LogConstant_2", PROJECT, new Object[0]);
    }

    public static String getOperationStatusAddSave() {
        return ResManager.loadKDString("新增保存", "LogConstant_3", PROJECT, new Object[0]);
    }

    public static String getOperationStatusDel() {
        return ResManager.loadKDString("删除", "LogConstant_4", PROJECT, new Object[0]);
    }
}
