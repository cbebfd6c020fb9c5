package kd.fi.bcm.business.invest;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Keeps the account tab manager and each tab's change rows in the form's page cache. */
public class AccountCacheService {

    private static final String KEY_MANAGER = "invchange_accounttabmanager";
    private static final String KEY_TAB_PREFIX = "invchange_accounttabmodel_";

    private final IPageCache pageCache;

    public AccountCacheService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void cacheAccountTabManager(AccountTabManager manager) {
        pageCache.put(KEY_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /** The cached manager, or a new empty one. */
    public AccountTabManager getAccountTabManager() {
        String s = pageCache.get(KEY_MANAGER);
        if (s == null) {
            return new AccountTabManager();
        }
        AccountTabManager m = ObjectSerialUtil.deSerializedBytes(s);
        return m == null ? new AccountTabManager() : m;
    }

    /** The cached rows of the tab, or a new empty model for it. */
    public AccountTabModel getAccontTabModel(AccountTabInfo tabinfo) {
        String key = tabinfo.getTabKey();
        String s = pageCache.get(KEY_TAB_PREFIX + key);
        if (s == null) {
            return new AccountTabModel(key);
        }
        AccountTabModel m = ObjectSerialUtil.deSerializedBytes(s);
        return m == null ? new AccountTabModel(key) : m;
    }

    public void cacheAccontTabModel(AccountTabModel currTabModel) {
        pageCache.put(KEY_TAB_PREFIX + currTabModel.getTabKey(), ObjectSerialUtil.toByteSerialized(currTabModel));
    }
}
