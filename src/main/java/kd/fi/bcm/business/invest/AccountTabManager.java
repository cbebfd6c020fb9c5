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

    /** The selected tab; null while none is (the form reads its tabs' stored rows before it selects the first). */
    public AccountTabInfo getCurrSelectReportTabInfo() {
        for (AccountTabInfo t : tabs) {
            if (t.isSelected()) {
                return t;
            }
        }
        return null;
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
