/*
 * Keeps the ordered list of tabs for the multi-tab intercompany report, and IntrReportCacheService
 * serializes it whole into the page cache. Tabs are identified by tab key: adding skips a key
 * already present, and lookup and removal scan the list for the first match. Selection marks the
 * tabs whose key matches and clears the rest. Insertion order defines the first and last tab.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 内部交易报表页签管理器
 **/
public class IntrReportTabManager implements Serializable {

    private static final long serialVersionUID = 1404403617687847395L;

    //报表页签列表
    private List<IntrReportTabInfo> tabs = new ArrayList<>();

    /**
     * 往报表页签管理器中添加报表页签
     * @param tab 新增报表页签
     * @return 添加结果
     */
    public boolean addReportTabInfo(IntrReportTabInfo tab) {
        // contains relies on IntrReportTabInfo.equals, which compares tab keys, so this method and
        // addReportTabInfo4List reject the same duplicates.
        if (tabs.contains(tab)) {
            return false;
        }
        return tabs.add(tab);
    }

    public boolean addReportTabInfo4List(IntrReportTabInfo tab) {
        // Returns true only when the tab was actually added.
        boolean hasExists = tabs.stream().anyMatch(e -> e.getTabKey().equals(tab.getTabKey()));
        if (!hasExists) {
            tabs.add(tab);
        }
        return !hasExists;
    }

    /**
     * 根据报表页签key查询对应的页签信息
     * @param tabKey 报表页签key
     * @return IntrReportTabInfo
     */
    public IntrReportTabInfo searchTab(String tabKey) {
        for (IntrReportTabInfo t : tabs) {
            // tabKey must be non-null; the method returns null when no tab matches.
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }
        return null;
    }

    /**
     * 释放报表页签管理器中的所有缓存
     */
    public void releaseAll() {
        tabs.clear();
    }

    /**
     * 根据页签key把对应的页签信息从管理器中清除
     * @param key 报表页签key
     */
    public void releaseByKey(String key) {
        // Removes only the first tab with the key; a key that is not present is ignored.
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            IntrReportTabInfo tab = tabs.get(i);
            if (tab.getTabKey().equals(key)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            tabs.remove(index);
        }
    }

    /**
     * 获取最后一个页签key
     * @return key
     */
    public String getLastTabKey() {
        if (CollectionUtils.isNotEmpty(tabs)) {
            return tabs.get(tabs.size() - 1).getTabKey();
        }
        return null;
    }

    /**
     * 返回所有报表页签信息
     * @return Iterator<IntrReportTabInfo>
     */
    public Iterator<IntrReportTabInfo> iterator() {
        return tabs.iterator();
    }

    /**
     * 获取页签总数
     * @return int
     */
    public int getTabCount() {
        return tabs.size();
    }

    /**
     * 选中进入卡片页签
     * @param tabKey 页签key
     */
    public void setSelectReportTabInfo(String tabKey) {
        // Tabs with other keys are deselected, so an unknown key leaves no tab selected.
        tabs.forEach(e -> e.setSelected(e.getTabKey().equals(tabKey)));
    }

    /**
     * 获取当前选中的报表卡片
     * @return IntrReportTabInfo
     */
    public IntrReportTabInfo getCurrSelectReportTabInfo() {
        for (IntrReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    /**
     * 获取第一个报表卡片
     * @return IntrReportTabInfo
     */
    public IntrReportTabInfo getFirstReportTabInfo() {
        return tabs.size() > 0 ? tabs.get(0) : null;
    }

    /**
     * 根据templateId 匹配页签，未匹配到时返回第一个页签
     * @param templateId 模板id
     * @return IntrReportTabInfo
     */
    public IntrReportTabInfo searchTabByTemplateId(Object templateId) {
        // A null or unmatched id falls back to the first tab, which is null when the list is
        // empty.
        if (templateId != null) {
            for (IntrReportTabInfo tab : tabs) {
                if (templateId.equals(tab.getTemplateId())) {
                    return tab;
                }
            }
        }
        return getFirstReportTabInfo();
    }

    public List<IntrReportTabInfo> getTabs() {
        // Returns the field's own list, so changes made through it bypass the duplicate checks in
        // the add methods.
        return tabs;
    }
}
