/*
 * Supplies localized tip texts shown by many forms, each loaded from the fi-bcm-common resource
 * project under its own key at call time, so the text follows the current language rather than
 * being fixed when the class loads.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Tip texts shown by many forms.
 */
public class MessageConstant {

    private static final String PROJECT = "fi-bcm-common";

    private MessageConstant() {
    }

    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入成员编码或名称。", "MessageConstant_0", PROJECT, new Object[0]);
    }

    public static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("体系不存在，请先选择体系。", "MessageConstant_1", PROJECT, new Object[0]);
    }

    public static String getNO_DATA() {
        return ResManager.loadKDString("没有找到匹配的数据。", "MessageConstant_2", PROJECT, new Object[0]);
    }

    /**
     * This and getSELECT_LAST report that paging through records has reached the first or the last
     * one.
     */
    public static String getSELECT_FIRST() {
        return ResManager.loadKDString("已经是第一条。", "MessageConstant_3", PROJECT, new Object[0]);
    }

    public static String getSELECT_LAST() {
        return ResManager.loadKDString("已经是最后一条。", "MessageConstant_4", PROJECT, new Object[0]);
    }

    public static String getMEMBER_NOPERM() {
        return ResManager.loadKDString("没有该成员的权限。", "MessageConstant_5", PROJECT, new Object[0]);
    }
}
