// Stand-in for the host platform: the accounts of a tenant.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public final class AccountUtils {
    private AccountUtils() {
    }

    /** The stand-in's one account (the signed-in one). */
    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> list = new ArrayList<>();
        Account a = new Account();
        a.setAccountId(RequestContext.get().getAccountId());
        a.setAccountName(RequestContext.get().getAccountId());
        list.add(a);
        return list;
    }
}
