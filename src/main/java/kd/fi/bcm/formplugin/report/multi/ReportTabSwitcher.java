/*
 * Keeps the tab list for one form plugin and turns a tab, or a tab key, into its ReportTabModel
 * through a ReportCacheService built on the plugin's page cache at each call. initSwitcher fills
 * the list through the equality-based add and must run before a key lookup can find a tab.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *
 * 报表页签切换的控制器
 */
public class ReportTabSwitcher {

    // 管理所有的页签列表
    private ReportTabManager manager = new ReportTabManager();

    private AbstractFormPlugin plugin;

    public ReportTabSwitcher(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    // 初始化所有的页签
    public void initSwitcher(List<ReportTabInfo> records) {
        records.forEach(e -> manager.addReportTabInfo(e));
    }

    /**
     * 切换到指定的tab
     */
    public ReportTabModel switchTab(ReportTabInfo tab) {
        ReportCacheService reportCacheService = new ReportCacheService(plugin.getPageCache());
        return reportCacheService.getReportTabModel(tab);
    }

    /**
     * 切换到指定tabkey的tab
     */
    public ReportTabModel switchTab(String tabKey) {
        ReportCacheService reportCacheService = new ReportCacheService(plugin.getPageCache());
        // An unknown key makes searchTab return null, which is passed on to the cache service.
        return reportCacheService.getReportTabModel(manager.searchTab(tabKey));
    }
}
