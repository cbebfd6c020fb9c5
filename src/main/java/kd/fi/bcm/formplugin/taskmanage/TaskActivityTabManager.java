package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskActivityTabManager implements Serializable {
    private static final long serialVersionUID = -1L;
    
    private List<TaskActivityTabInfo> tabs = new ArrayList<TaskActivityTabInfo>();


    public TaskActivityTabInfo addActivityTabInfo(String tabkey, String tabname, Long activityId, List<Long> tplIds, List<String> tplNumbers) {
        TaskActivityTabInfo taskActivityTabInfo =  new TaskActivityTabInfo(tabkey, tabname, activityId,tplIds,tplNumbers);
        taskActivityTabInfo.setSelected(false);
        // TaskActivityTabInfo does not override equals, so this remove matches only the same
        // instance and never drops an older tab with the same key.
        tabs.remove(taskActivityTabInfo);
        tabs.add(taskActivityTabInfo);
        return taskActivityTabInfo;
    }

    public List<TaskActivityTabInfo> getTabs() {
        return tabs;
    }


    /**
     * Returns the first tab whose key equals tabKey, or null when none matches. A null tabKey
     * throws.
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
