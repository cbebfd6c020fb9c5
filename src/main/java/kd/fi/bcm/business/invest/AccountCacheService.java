package kd.fi.bcm.business.invest;

import kd.bos.form.IPageCache;


public class AccountCacheService {
    private AccountTabManager accountTabManager;

    public void cacheAccountTabManager(AccountTabManager manager) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:218; formplugin/invest/InvShareChangePlugin.java:233
    }

    public AccountTabModel getAccontTabModel(AccountTabInfo tabinfo) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:290; formplugin/invest/InvShareChangePlugin.java:376
        return null;
    }

    public void cacheAccontTabModel(AccountTabModel currTabModel) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:292; formplugin/invest/InvShareChangePlugin.java:330
    }

    public AccountTabManager getAccountTabManager() {
        return accountTabManager;
    }

    public AccountCacheService(IPageCache pageCache) {
        // PENDING ctor formplugin/invest/InvShareChangePlugin.java:133
    }

}
