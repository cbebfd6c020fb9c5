/*
 * Single-method callback that receives a tab key and activates that report tab.
 */
package kd.fi.bcm.formplugin.report;

/**
 * action : 激活报表页签
 */
@FunctionalInterface
public interface IActiveReportTab {
    void activeReportTab(String tabKey);
}
