/*
 * Each setting carries a lookup key, a short label, a description, an optional form key, a default
 * text and an org flag. For the CM parameters the label equals the key. For the switches the key
 * is a camel-case identifier and the label is Chinese text, so a lookup by label finds nothing.
 * getConfigDataByNumber maps a key back to its constant by linear search.
 */
package kd.fi.bcm.common.enums.config;

/** The application settings (model parameters CMxxx and global switches). */
public enum ConfigEnum {
    /**
     * CM003 and CM045 share the form bcm_childconfig; ChildConfigEnum lists the items shown there
     * under these same numbers.
     */
    CM003("CM003", "CM003", "合并参数CM003", "bcm_childconfig", "", false),
    CM005("CM005", "CM005", "合并参数CM005", "bcm_adjustbiztypeconfig", "", false),
    /**
     * The form is null here, for several other parameters and for most switches, so callers of
     * getForm must handle null.
     */
    CM012("CM012", "CM012", "合并参数CM012", null, "", false),
    CM015("CM015", "CM015", "合并参数CM015", null, "", false),
    CM018("CM018", "CM018", "合并参数CM018", "bcm_rptparamconfig", "", false),
    CM021("CM021", "CM021", "合并参数CM021", "bcm_configsetting_cm021", "", false),
    CM024("CM024", "CM024", "合并参数CM024", "bcm_configsetting_cm024", "", false),
    CM025("CM025", "CM025", "合并参数CM025", null, "", false),
    CM030("CM030", "CM030", "合并参数CM030", "bcm_configsetting_cm030", "", false),
    CM033("CM033", "CM033", "合并参数CM033", null, "", false),
    CM041("CM041", "CM041", "合并参数CM041", "bcm_floatcolorconfig", "", false),
    CM043("CM043", "CM043", "合并参数CM043", null, "", false),
    CM044("CM044", "CM044", "合并参数CM044", "bcm_configsetting_cm044", "", false),
    CM045("CM045", "CM045", "合并参数CM045", "bcm_childconfig", "", false),
    CM047("CM047", "CM047", "合并参数CM047", "bcm_configsetting_cm047", "", false),
    CM052("CM052", "CM052", "合并参数CM052", "bcm_configsetting_cm052", "", false),
    CM054("CM054", "CM054", "合并参数CM054", null, "", false),
    CM056("CM056", "CM056", "合并参数CM056", "bcm_configsetting_cm056", "", false),
    IS_SUPPORT_NEWLINK("isSupportNewLink", "支持新联动", "支持新联动", null, "", false),
    IS_SUPPORT_NEW_MYTEMPLATE("isSupportNewMytemplate", "新我的模板", "支持新我的模板", "bcm_configsetting_mytemplate", "", false),
    IS_SILENTMEM("isSilentMem", "静默成员", "静默成员", null, "", false),
    IS_USE_PERMISSION_CROSS("isUsePermissionCross", "权限交叉", "使用权限交叉", null, "", false),
    IS_JOINORG_TOSEQ("isJoinOrgToSeq", "组织加入序列", "组织加入序列", null, "", false),
    IS_SHOW_OLDTASK("isShowOldTask", "显示旧任务", "显示旧任务菜单", null, "", false),
    IS_SHOW_REPORTTASK("isShowReportTask", "显示报表任务", "显示报表任务", null, "", false),
    IS_LINKREP_BYATTR("isLinkRepByAttr", "按属性联查", "按属性联查报表", null, "", false),
    IS_ALLOW_LINKREPORT("isAllowLinkReport", "允许联查报表", "允许联查报表", null, "", false),
    IS_NEW_DIMMAPPING("isNewDimMapping", "新维度映射", "使用新维度映射", null, "", false),
    IS_CALCULATE_BY_ORDER("isCalculateByOrder", "按顺序计算", "按顺序计算", null, "", false),
    IS_CALCULATE_BY_RECAL("isCalculateByRecal", "重算", "按重算计算", null, "", false),
    IS_CHECK_REPORTSSTATUS("isCheckReportsStatus", "检查报表状态", "检查报表状态", null, "", false),
    IS_NOTICE_BY_REMINDER("isNoticeByReminder", "催报通知", "催报时通知", null, "", false),
    /**
     * This is the only constant whose textConfig is not empty: "10000".
     */
    P_SYSTEM_PERM_REPORT_LIMIT("pSystemPermReportLimit", "权限报告上限", "权限报告行数上限", null, "10000", false);

    /**
     * Unique per constant; the lookup relies on this, since it returns the first match.
     */
    public final String number;
    public final String name;
    public final String description;
    public final String form;
    public final String textConfig;
    /**
     * False in every constant as declared.
     */
    public final boolean exceptOrg;

    ConfigEnum(String number, String name, String description, String form, String textConfig, boolean exceptOrg) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.form = form;
        this.textConfig = textConfig;
        this.exceptOrg = exceptOrg;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getForm() {
        return form;
    }

    public String getTextConfig() {
        return textConfig;
    }

    public boolean isExceptOrg() {
        return exceptOrg;
    }

    /** The constant whose number is the given one; null when none is. */
    public static ConfigEnum getConfigDataByNumber(String number) {
        for (ConfigEnum e : values()) {
            // The match is exact and case-sensitive: "CM003" finds CM003, while "cm003", a label
            // such as "支持新联动", or null returns null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
