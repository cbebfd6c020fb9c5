/*
 * Holds one account tab's equity change rows under the tab key, which AccountCacheService uses to
 * store the model in the page cache and to reload it.
 */
package kd.fi.bcm.business.invest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The equity change rows edited under one account tab. */
public class AccountTabModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;
    private final List<InvChangeModel> dyLists = new ArrayList<>();

    public AccountTabModel(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    /**
     * Returns the live list, so callers edit rows in place.
     */
    public List<InvChangeModel> getDyLists() {
        return dyLists;
    }
}
