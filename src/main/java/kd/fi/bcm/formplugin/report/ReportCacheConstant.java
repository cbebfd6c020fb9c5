/*
 * Holds public string constants used as key names. Four of them equal their field names;
 * callback_shortcutchg, aftersave_complete and ISFLOATING hold different text, so callers must use
 * the constant and not the field name.
 */
package kd.fi.bcm.formplugin.report;

public class ReportCacheConstant {

    public static final String FilterDimensinInfo = "FilterDimensinInfo";
    //模板快改
    public static final String shortcutchangevalue = "shortcutchangevalue";
    //快速切换回调
    public static final String callback_shortcutchg = "shortcutchgcallback";
    //保存完成
    public static final String aftersave_complete = "afsa_cmp";

    public static final String needCheckPerm = "needCheckPerm";

    public static final String ISFLOATING= "isFloating";

    //不需要刷新报表
    public static final String notrefresh = "notrefresh";

}
