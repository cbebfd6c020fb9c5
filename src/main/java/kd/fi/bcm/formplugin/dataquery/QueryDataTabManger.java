/*
 * Tracks the result tabs opened by a query page: a list of SQL tabs and a single OLAP tab, each a
 * QueryDataTabInfo identified by its tab key. Callers add tab entries, open them with showTabView,
 * and later reset (close) or hide them. Each reset or hide clears the matching state, so the
 * manager stops referring to those tabs. Views are looked up in the current SessionManager by tab
 * key, which works because showTabView uses the tab key as the page id. QueryDataTabMangerCache
 * serializes the whole object to JSON between requests.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class QueryDataTabManger implements Serializable {

    private static final long serialVersionUID = -1211749306483726L;

    /**
     * SQL result tabs in order of addition; the last element is the most recently added.
     */
    private List<QueryDataTabInfo> tabs = new ArrayList<>();
    /**
     * The one OLAP result tab, or null. addOlapQueryDataTabInfo reuses it rather than replacing
     * it.
     */
    private QueryDataTabInfo queryDataTabs;

    public QueryDataTabInfo addSqlQueryDataTabInfo(String tabKey, String tabName, Map<String, Object> paramvalue) {
        QueryDataTabInfo queryDataTabInfo = new QueryDataTabInfo(tabKey, tabName, false);
        queryDataTabInfo.setCommomnParams(paramvalue);
        // Removal uses equals, which compares only tab keys, so re-adding a key drops the old
        // entry and moves the tab to the end of the list.
        tabs.remove(queryDataTabInfo);
        tabs.add(queryDataTabInfo);
        return queryDataTabInfo;
    }

    public QueryDataTabInfo addOlapQueryDataTabInfo(String tabKey, String tabName, Map<String, Object> paramvalue) {
        // The OLAP entry is created once and then overwritten in place, so only one OLAP tab is
        // tracked at a time.
        if (queryDataTabs == null) {
            queryDataTabs = new QueryDataTabInfo();
        }
        queryDataTabs.setTabKey(tabKey);
        queryDataTabs.setTabName(tabName);
        queryDataTabs.setOlapTab(true);
        queryDataTabs.setCommomnParams(paramvalue);
        return queryDataTabs;
    }

    public void setTabs(List<QueryDataTabInfo> tabs) {
        this.tabs = tabs;
    }

    public List<QueryDataTabInfo> getListTabs() {
        return tabs;
    }

    public QueryDataTabInfo getQueryDataTabs() {
        return queryDataTabs;
    }

    public void setQueryDataTabs(QueryDataTabInfo queryDataTabs) {
        this.queryDataTabs = queryDataTabs;
    }

    public String getLastTabKey() {
        // Removes the OLAP entry from the SQL list if it is present, which changes the list as a
        // side effect.
        if (queryDataTabs != null) {
            tabs.remove(queryDataTabs);
        }

        if (tabs.size() > 0) {
            return tabs.get(tabs.size() - 1).getTabKey();
        } else {
            // Fallback key used when no SQL tab remains.
            return "tabpageap2";
        }
    }

    public Iterator<QueryDataTabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }

    private void releaseAll() {
        tabs.clear();
        queryDataTabs = null;
    }

    private void releaseOlap() {
        queryDataTabs = null;
    }

    public void resetExcute(IFormView iFormView) {
        if (tabs != null && tabs.size() > 0) {
            for (QueryDataTabInfo tab : tabs) {
                // Tabs whose view is no longer in the session are skipped here, but releaseAll
                // still drops them.
                IFormView formView = SessionManager.getCurrent().getView(tab.getTabKey());
                if (formView != null) {
                    formView.close();
                    Map<String, Object> arg = new HashMap<>();
                    arg.put("pageId", tab.getTabKey());
                    // Besides closing the server view, a closeWindow action for the same page id
                    // is queued on the caller's client proxy.
                    iFormView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
                }
            }
        }
        releaseAll();
    }

    public void resetOlapExcute(IFormView iFormView) {
        if (queryDataTabs != null) {
            closeTab(queryDataTabs.getTabKey(), iFormView);
        }
        releaseOlap();
    }


    public void resetSqlExecute(IFormView iFormView) {
        if (tabs != null && tabs.size() > 0) {
            // Only the SQL list is closed and cleared; the OLAP entry is left as it is.
            tabs.stream().forEach(tab -> closeTab(tab.getTabKey(), iFormView));
        }
        releaseSql();
    }

    private void closeTab(String tabkey, IFormView iFormView) {
        IFormView formView = SessionManager.getCurrent().getView(tabkey);
        if (formView != null) {
            formView.close();
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", tabkey);
            iFormView.getService(IClientViewProxy.class).addAction("closeWindow", arg);
        }
    }

    public void hideSqlExcute(IFormView iFormView) {

        if (tabs != null && tabs.size() > 0) {
            for (QueryDataTabInfo tab : tabs) {
                //olap页签，这里不隐藏
                if (tab.equals(queryDataTabs)) continue;
                IFormView formView = SessionManager.getCurrent().getView(tab.getTabKey());
                if (formView != null) {
                    // Hidden views stay open, but releaseSql clears the list after the loop, so
                    // the manager no longer tracks them.
                    formView.setVisible(false, tab.getTabKey());
                    formView.updateView();
                }
            }
        }
        releaseSql();
    }

    public void hideOlapExcute(IFormView iFormView) {
        if (queryDataTabs != null) {
            IFormView formView = SessionManager.getCurrent().getView(queryDataTabs.getTabKey());
            if (formView != null) {
                formView.setVisible(false, queryDataTabs.getTabKey());
            }
        }
        // The OLAP reference is dropped even when no view was found for it.
        releaseOlap();
    }

    private void releaseSql() {
        tabs.clear();
    }

    public static class QueryDataTabInfo implements Serializable {

        private static final long serialVersionUID = -1211749306483774426L;
        private static final String RESULT_GRID = "bcm_query_result";
        private static final String RESULT_TAB_KEY = "resulttab";

        private String tabKey;

        private String tabName;

        private boolean isOlapTab;

        private Map<String, Object> commomnParams = new HashMap<>();

        public String getTabKey() {
            return tabKey;
        }

        public String getTabName() {
            return tabName;
        }

        public boolean isOlapTab() {
            return isOlapTab;
        }

        public Map<String, Object> getCommomnParams() {
            return commomnParams;
        }

        public void setCommomnParams(Map<String, Object> commomnParams) {
            this.commomnParams = commomnParams;
        }

        public void addCommomnParam(String paramname, Object param) {
            commomnParams.put(paramname, param);
        }

        public void removeCommomnParam(String paramname) {
            commomnParams.remove(paramname);
        }

        /**
         * Opens bcm_query_result as a new tab in the resulttab container, passing commomnParams as
         * custom parameters and the caller's page as parent. The tab key serves as page id so
         * SessionManager can find the view later.
         */
        public void showTabView(IFormView iFormView) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(RESULT_GRID);
            showParameter.setCustomParams(commomnParams);
            showParameter.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
            showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            showParameter.setCaption(tabName);
            showParameter.setPageId(tabKey);
            showParameter.setParentFormId(iFormView.getFormShowParameter().getPageId());
            iFormView.showForm(showParameter);
        }


        public QueryDataTabInfo() {
        }

        public QueryDataTabInfo(String tabKey, String tabName, boolean isOlapTab) {
            this.tabKey = tabKey;
            this.tabName = tabName;
            this.isOlapTab = isOlapTab;
        }

        /**
         * Equality depends only on tabKey; name, OLAP flag and parameters are ignored. Both list
         * removal and the OLAP check in hideSqlExcute rely on this.
         */
        @Override
        public boolean equals(Object obj) {
            boolean isEquals = false;
            if (obj instanceof QueryDataTabInfo) {
                QueryDataTabInfo o = (QueryDataTabInfo) obj;
                isEquals = new EqualsBuilder()
                        .append(this.tabKey, o.getTabKey())
                        .isEquals();
            }
            return isEquals;
        }

        public void setTabKey(String tabKey) {
            this.tabKey = tabKey;
        }

        public void setTabName(String tabName) {
            this.tabName = tabName;
        }

        public void setOlapTab(boolean olapTab) {
            isOlapTab = olapTab;
        }
    }
}
