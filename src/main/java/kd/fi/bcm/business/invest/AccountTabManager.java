package kd.fi.bcm.business.invest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The account tabs of the equity change form and which one is selected. */
public class AccountTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<AccountTabInfo> tabs = new ArrayList<>();

    public List<AccountTabInfo> getTabs() {
        return tabs;
    }

    /** The selected tab, else the first tab; null when there are none. */
    public AccountTabInfo getCurrSelectReportTabInfo() {
        for (AccountTabInfo t : tabs) {
            if (t.isSelected()) {
                return t;
            }
        }
        return getFirstAccountTabInfo();
    }

    public AccountTabInfo getFirstAccountTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /** The tab with the key (case ignored); null when none has it. */
    public AccountTabInfo searchTabInfo(String tabKey) {
        for (AccountTabInfo t : tabs) {
            if (t.getTabKey().equalsIgnoreCase(tabKey)) {
                return t;
            }
        }
        return null;
    }
}
