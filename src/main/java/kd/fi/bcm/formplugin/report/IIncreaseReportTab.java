/*
 * Single-method callback that receives a report postman describing the report to open in a newly
 * added tab.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * action : 增加并打开新的报表页签
 */
@FunctionalInterface
public interface IIncreaseReportTab {

    void increaseReportTab(AbstractReportPostman reportPostman);
}
