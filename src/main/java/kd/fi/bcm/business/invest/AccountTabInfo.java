package kd.fi.bcm.business.invest;

import java.util.List;

public class AccountTabInfo {
    private List<Object> effectivePCkeys;
    private boolean accountId;
    private Object tabName;
    private boolean selected;

    public void clearEffivePCkey() {
        // PENDING formplugin/invest/InvShareChangePlugin.java:253
    }

    public void addEffivePCkey(String text) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:255; formplugin/invest/InvShareChangePlugin.java:258
    }

    public List<Object> getEffectivePCkeys() {
        return effectivePCkeys;
    }

    public boolean getAccountId() {
        return accountId;
    }

    public Object getTabName() {
        return tabName;
    }

    public void setSelected(boolean flag) {
        this.selected = flag;
    }

    public String getTabKey() {
        // PENDING formplugin/invest/InvShareChangePlugin.java:225; formplugin/invest/InvShareChangePlugin.java:982
        return null;
    }

    public AccountTabInfo(String text, long id, String text2) {
        // PENDING ctor formplugin/invest/InvShareChangePlugin.java:972
    }

}
