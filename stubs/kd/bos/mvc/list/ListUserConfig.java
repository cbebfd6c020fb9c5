// Stand-in for the host platform: a user's settings of a list (rows a page), kept in memory by form.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

public class ListUserConfig {
    private static final Map<String, ListUserConfig> CONFIGS = new HashMap<>();
    private String formId;
    private int pageRows = 20;

    public static ListUserConfig retrieve(String formId) {
        synchronized (CONFIGS) {
            return CONFIGS.get(formId);
        }
    }

    public void store(String formId) {
        synchronized (CONFIGS) {
            this.formId = formId;
            CONFIGS.put(formId, this);
        }
    }

    public String getFormId() {
        return formId;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
