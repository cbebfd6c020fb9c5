package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 多维报表导出插件
 */
public class MultiReportExport extends AbstractBaseFormPlugin {
}
