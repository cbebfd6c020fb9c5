package kd.fi.bcm.formplugin.report.multi;

/**
 * Tells how a tab's content was produced; query4Cache reads saved data only for REPORT.
 */
public enum ReportModelTypeEnum {

    /** 表示是初始模版(旧控件)**/
    TEMPLATE,

    /**表示是自由报表保存的 **/
    REPORT,

    /**表示是grid控件(有js模版 bcm_realtemplate) **/
    REALTEMPLATE

}
