package kd.fi.bcm.business.invest;

import java.util.List;

public class AccountTabManager {
    private List<AccountTabInfo> tabs;
    private AccountTabInfo currSelectReportTabInfo;
    private AccountTabInfo firstAccountTabInfo;

    public List<AccountTabInfo> getTabs() {
        return tabs;
    }

    public AccountTabInfo getCurrSelectReportTabInfo() {
        return currSelectReportTabInfo;
    }

    public AccountTabInfo getFirstAccountTabInfo() {
        return firstAccountTabInfo;
    }

    public Object searchTabInfo(String tabKey) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:215
        return null;
    }

}
