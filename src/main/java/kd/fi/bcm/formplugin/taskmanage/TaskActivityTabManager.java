/*
 * Holds the activity tabs of a page, and addActivityTabInfo keeps one tab per key by replacing any
 * earlier tab with that key. TaskRecordCreateBase caches the whole manager in the page cache and
 * reads it back, so changes last only once it is cached again.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TaskActivityTabManager implements Serializable {
    private static final long serialVersionUID = -1L;
    
    private List<TaskActivityTabInfo> tabs = new ArrayList<TaskActivityTabInfo>();


    /**
     * The new tab is always unselected and always goes to the end of the list, so a replaced tab
     * moves to the last position.
     */
    public TaskActivityTabInfo addActivityTabInfo(String tabkey, String tabname, Long activityId, List<Long> tplIds, List<String> tplNumbers) {
        TaskActivityTabInfo taskActivityTabInfo =  new TaskActivityTabInfo(tabkey, tabname, activityId,tplIds,tplNumbers);
        taskActivityTabInfo.setSelected(false);
        // Drop any older tab with the same key before adding the new one.
        tabs.removeIf(t -> Objects.equals(tabkey, t.getTabKey()));
        tabs.add(taskActivityTabInfo);
        return taskActivityTabInfo;
    }

    public List<TaskActivityTabInfo> getTabs() {
        return tabs;
    }


    /**
     * Returns the first tab whose key matches, or null when none does. A null tabKey throws
     * NullPointerException.
     */
    public TaskActivityTabInfo searchTab(String tabKey){
        for (TaskActivityTabInfo t : this.tabs) {
            if (tabKey.equals(t.getTabKey())) {
                return  t;
            }
        }
        return null;
    }


}
