/*
 * Static helpers that always use the normal report type and ignore the passed SpreadManager, both
 * for the type value and for the query filter on the reporttype field.
 */
package kd.fi.bcm.formplugin.report.record;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class MultiRecordImpl {
	
	/**
     * 获取报表类型，默认是普通报表
     * @return 报表类型索引
     */
    public static String getReportType(SpreadManager spread){
        return ReportType.NORMAL.index;
    }

    /**
     * 获取报表类型过滤条件，reporttype 为空字符串的数据也包含在内
     * @return 过滤条件
     */
    public static QFilter getReportTypeFilter(SpreadManager spread){
        return new QFilter("reporttype", QCP.equals, ReportType.NORMAL.index).or(new QFilter("reporttype", QCP.equals, ""));
    }

}
