/*
 * String keys for the analytics modify flag, the organization-ID lists for editable and
 * non-editable data, and building all data.
 */
package kd.fi.bcm.formplugin.analytics;

public class AnalyConstant {

    public static final String IS_MODIFY = "is_modify";
    
    /**
     * 可直接修改数据的组织ID
     */
    public static final String GADMIORGIDS = "gadmiorgids";

    /**
     * 该数据不允许编辑的组织ID
     */
    public static final String DISABLEORGIDS = "disableorgIds";
    
    public static final String BUILDALLDATA = "buildAllData";
}
