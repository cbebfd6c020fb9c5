/*
 * Keeps the tabs of a multi-tab page as an ordered list and is cached as a whole by
 * SheetCacheService. Tabs are matched by key. Selecting a tab sets the flag on every tab, so at
 * most one tab stays selected.
 */
package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 多标签页面--标签信息管理
 *
 */
public class SheetTabManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SheetTabInfo> tabs = new ArrayList<>();

	public SheetTabManager() {
	}

	public boolean addReportTabInfo(SheetTabInfo tab) {
		// contains relies on SheetTabInfo.equals, so adding a tab whose key already exists is
		// rejected and returns false.
		if (tabs.contains(tab)) {
			return false;
		}
		return tabs.add(tab);
	}

	public boolean addReportTabInfo4List(SheetTabInfo tab) {
		// tabKey以“|”分隔，前两段与现有标签一致时视为相同标签
		String[] splitArr = tab.getTabKey().split("\\|");
		// For example, "a|b|c" is rejected while "a|b|x" exists. A key without "|" falls back to
		// the check on the full key.
		if (splitArr.length >= 2) {
			boolean hasExists = tabs.stream().anyMatch(e -> {
				// An existing key with fewer than two segments never matches here.
				String[] otherSplit = e.getTabKey().split("\\|");
				return (otherSplit.length >= 2 && otherSplit[0].equals(splitArr[0]) && otherSplit[1].equals(splitArr[1]));
			});
			if (!hasExists) {
				tabs.add(tab);
			}
			return !hasExists;
		}
		return addReportTabInfo(tab);
	}

	public SheetTabInfo searchTab(String tabKey) {
		for (SheetTabInfo t : tabs) {
			// Linear scan that returns the first tab with this key; tabKey must not be null.
			if (tabKey.equals(t.getTabKey())) {
				return t;
			}
		}
		return null;
	}

	public void releaseAll() {
		this.tabs.clear();
	}

	public void releaseByKey(String key) {
		// Removes only the first tab with this key.
		int index = -1;
		for (int i = 0; i < tabs.size(); i++) {
			SheetTabInfo tab = tabs.get(i);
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
	 * Scans from the end. For example, with tabs a, b, c and key c it returns b; it returns null
	 * if the list is empty or every tab has this key.
	 */
	public String getLastTabKey(String key) {
		for (int i = tabs.size() - 1; i >= 0; i--) {
			SheetTabInfo tab = tabs.get(i);
			String currentKey = tab.getTabKey();
			if (!tab.getTabKey().equals(key)) {
				return currentKey;
			}
		}
		return null;
	}

	public Iterator<SheetTabInfo> iterator() {
		return this.tabs.iterator();
	}

	public int getTabCount() {
		return this.tabs.size();
	}

	public void setSelectReportTabInfo(String tabKey) {
		// Every tab is updated, so an unknown key leaves no tab selected.
		tabs.forEach(e -> e.setSelected(e.getTabKey().equals(tabKey)));
	}

	public SheetTabInfo getCurrSelectReportTabInfo() {
		for (SheetTabInfo tab : tabs) {
			if (tab.isSelected()) {
				return tab;
			}
		}
		return null;
	}

	public SheetTabInfo getFirstReportTabInfo() {
		return tabs.size() > 0 ? tabs.get(0) : null;
	}

	public SheetTabInfo searchTabByTemplateId(Object templateId) {
		if (templateId != null) {
			for (SheetTabInfo tab : tabs) {
				if (templateId.equals(tab.getTemplateId())) {
					return tab;
				}
			}
		}
		// Falls back to the first tab, or null for an empty list, when templateId is null or no
		// tab matches.
		return this.getFirstReportTabInfo();
	}

	public List<SheetTabInfo> getTabs() {
		// Returns the live list, so changes made through it change the manager.
		return tabs;
	}

}
