/*
 * Keeps an ordered, serializable list of report tab descriptors and answers lookups on it by tab
 * key, template id or selection flag. Tabs are added either by plain equality or, for keys split
 * by "|", by their first two segments, while removal, selection and the last-other-tab lookup
 * match the full key. getTabs and iterator hand out the live list, so changes made through them
 * alter the manager's own state.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * 管理多页签对象列表
 */
public class ReportTabManager implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<ReportTabInfo> tabs = new ArrayList<>();

    public boolean addReportTabInfo(ReportTabInfo tab) {
        // Duplicates are judged by contains, so by ReportTabInfo.equals; the method returns false
        // without adding when one is found.
        if (tabs.contains(tab)) {
           return false;
        }
        return tabs.add(tab);
    }

    /**
     * For a key with at least two "|"-separated parts, a tab is refused when a stored key shares
     * its first two parts, e.g. "a|b|1" is not added while "a|b|2" is stored; keys with fewer
     * parts fall back to addReportTabInfo. The result is true only when the tab was added.
     */
    public boolean addReportTabInfo4List(ReportTabInfo tab) {

        String[] splitArr = tab.getTabKey().split("\\|");
        if (splitArr.length >= 2) {
            boolean hasExists = tabs.stream().anyMatch(e -> {
                // A stored key with fewer than two parts never matches here.
                String[] splitArr1 = e.getTabKey().split("\\|");
                return splitArr1.length >= 2 && splitArr1[0].equals(splitArr[0]) && splitArr1[1].equals(splitArr[1]);
            });
            if (!hasExists){
                tabs.add(tab);
            }
            return !hasExists;
        }

        return addReportTabInfo(tab);
    }

    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo t : tabs) {
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }
        return null;
    }

    public void releaseAll() {
        tabs.clear();
    }

    /**
     * Only the first tab whose key equals key is removed; with no match the list is left
     * unchanged.
     */
    public void releaseByKey(String key) {
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            ReportTabInfo tab = tabs.get(i);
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
     * Scans from the end and returns the key of the latest tab whose key differs from key, e.g.
     * keys [A, B] with key B give A; the result is null when the list is empty or every tab has
     * that key.
     */
    public String getLastTabKey(String key) {
        for (int i = tabs.size() - 1; i >= 0; --i) {
            ReportTabInfo tab = tabs.get(i);
            String currentKey = tab.getTabKey();
            if (!tab.getTabKey().equals(key)) return currentKey;
        }
        return null;
    }

    public Iterator<ReportTabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Selects the tabs whose key equals tabKey and clears the flag on all others, so an unknown
     * key leaves nothing selected.
     */
    public void setSelectReportTabInfo(String tabKey) {
        tabs.forEach(e -> e.setSelected(e.getTabKey().equals(tabKey)));
    }

    public ReportTabInfo getCurrSelectReportTabInfo() {
        for (ReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    public ReportTabInfo getFirstReportTabInfo() {
        return !tabs.isEmpty() ? tabs.get(0) : null;
    }

    /**
     * A null id or an id no tab carries falls back to the first tab, so null comes back only for
     * an empty list.
     */
    public ReportTabInfo searchTabByTemplateId(Object templateId) {
        if (templateId != null) {
            for (ReportTabInfo tab : tabs) {
                if (templateId.equals(tab.getTemplateId())) {
                    return tab;
                }
            }
        }
        return getFirstReportTabInfo();
    }

    public List<ReportTabInfo> getTabs() {
        return tabs;
    }

}
