package kd.fi.bcm.formplugin.report;

/**
 * 多维报表多页多选导出实现逻辑
 */
public class ReportMultiNewExportPlugin extends ReportMultiExportPlugin {

}
