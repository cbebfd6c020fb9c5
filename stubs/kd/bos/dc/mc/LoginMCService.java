// Stand-in for the host platform: the management centre's view of an account's databases.
package kd.bos.dc.mc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.DBObject;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    /** The stand-in has one database, the in-memory one, for every account. */
    public List<DBObject> getDbInstanceList(String accountId) {
        List<DBObject> list = new ArrayList<>();
        list.add(new DBObject("bcm", "bcm"));
        return list;
    }
}
