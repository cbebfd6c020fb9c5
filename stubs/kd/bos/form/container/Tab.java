// Stand-in for the host platform: a tab container; choosing a page goes to the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container implements ISuportClick {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private String currentTab;

    /** Shows the page of the key; as on the host, the page it switches to is selected (its listeners hear of it), the current one is not. */
    public void activeTab(String tabKey) {
        if (tabKey != null && !tabKey.equals(getCurrentTab())) {
            tabSelected(tabKey);
        }
        this.currentTab = tabKey;
    }

    /** Selects the page of the key; no select event is sent for it. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        if (currentTab == null && getView() != null) { // none chosen yet: the first tab page the form's registry names
            kd.bos.form.FormConfig config = kd.bos.form.FormMetadataCache.getFormConfig(getView().getFormShowParameter().getFormId());
            currentTab = config == null ? null : config.getControlTypes().entrySet().stream()
                    .filter(e -> e.getValue().endsWith("TabPage")).map(java.util.Map.Entry::getKey).findFirst().orElse(null);
        }
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        // registered again in a later request (the same plug-in's method made anew): it replaces the one before
        selectListeners.removeIf(l -> l == listener || l.getClass().isSynthetic() && l.getClass() == listener.getClass());
        selectListeners.add(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
    }

    @Override
    public void addClickListener(ClickListener listener) {
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user chose the page of the key: it becomes current and the listeners hear of it. */
    public void tabSelected(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(selectListeners)) {
            l.tabSelected(evt);
        }
    }

    /** A click on an item of the tab's menu: beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }

    /** A click on the tab's current page: the select listeners hear of that page. */
    public void click() {
        if (currentTab != null) {
            tabSelected(currentTab);
        }
    }

    /** The user closed the pages of the keys. */
    public void closeTabs(String... tabKeys) {
        List<String> keys = Arrays.asList(tabKeys);
        if (keys.contains(currentTab)) {
            currentTab = null;
        }
        TabCloseEvent evt = new TabCloseEvent(this, keys);
        for (TabCloseListener l : new ArrayList<>(closeListeners)) {
            l.tabClose(evt);
        }
    }

    @Override
    protected String state() {
        return "currentTab=" + currentTab + ", " + super.state();
    }
}
