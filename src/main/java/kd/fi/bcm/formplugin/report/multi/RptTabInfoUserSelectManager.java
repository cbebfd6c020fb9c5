/*
 * Records, per tab key, the values a user chose in a base-data selector, one key-value map per tab
 * in a serializable list. add merges into the map already held for that key or stores the given
 * map as a new entry; get returns that live map, or null when the tab has none.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多页签基础资料f7用户选择保存
 **/
public class RptTabInfoUserSelectManager implements Serializable {


    private List<UserSelectModel> userSelectModels = new ArrayList<>();

    public void add(String tabKey, Map<String, Object> f7KVMaps) {
        boolean isExit = false;
        // The loop does not stop at a match, so every entry with this key receives the values, and
        // names already present are overwritten.
        for (UserSelectModel userSelectModel : userSelectModels) {
            if (userSelectModel.getTabKey().equals(tabKey)) {
                userSelectModel.getMap().putAll(f7KVMaps);
                isExit = true;
            }
        }
        if (!isExit) {
            UserSelectModel newUserSelectModel = new UserSelectModel();
            newUserSelectModel.setTabKey(tabKey);
            // The caller's map is stored itself, not copied, so later add calls for this key write
            // into it.
            newUserSelectModel.setMap(f7KVMaps);
            userSelectModels.add(newUserSelectModel);
        }
    }

    public Map<String, Object> get(String tabKey) {
        for (UserSelectModel userSelectModel : userSelectModels) {
            if (userSelectModel.getTabKey().equals(tabKey)) {
                return userSelectModel.getMap();
            }
        }
        return null;
    }

    static class UserSelectModel implements Serializable {
        private String tabKey;
        private Map<String, Object> map = new HashMap<>();

        public String getTabKey() {
            return tabKey;
        }

        public void setTabKey(String tabKey) {
            this.tabKey = tabKey;
        }

        public Map<String, Object> getMap() {
            return map;
        }

        public void setMap(Map<String, Object> map) {
            this.map = map;
        }
    }
}
