package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.tab.AbstractTabInfo;

/**
 * One account tab on the equity change form: the account, and which conversion-currency slots
 * ("2" to "5") are in use under it.
 */
public class AccountTabInfo extends AbstractTabInfo {

    private static final long serialVersionUID = 1L;

    private final String accountNumber;
    private final long accountId;
    private final String tabName;
    private boolean selected;
    private final List<String> effectivePCkeys = new ArrayList<>();

    public AccountTabInfo(String accountNumber, long accountId, String accountName) {
        this.accountNumber = accountNumber;
        this.accountId = accountId;
        this.tabName = accountName;
    }

    public void clearEffivePCkey() {
        effectivePCkeys.clear();
    }

    public void addEffivePCkey(String key) {
        if (key != null && !effectivePCkeys.contains(key)) {
            effectivePCkeys.add(key);
        }
    }

    public List<String> getEffectivePCkeys() {
        return effectivePCkeys;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getTabName() {
        return tabName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The tab control key: "tab_" and the account number (callers lower-case it). */
    public String getTabKey() {
        return "tab_" + accountNumber;
    }
}
