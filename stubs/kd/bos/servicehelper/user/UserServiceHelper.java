// Stand-in for the host platform: user data (id, number, name) from the bos_user entities in the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class UserServiceHelper {

    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject u = EntityStore.load("bos_user", id);
            if (u == null) {
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", u.getPkValue());
            m.put("number", u.getString("number"));
            m.put("name", new kd.bos.dataentity.entity.OrmLocaleValue(u.getString("name"))); // a multilingual name, as the platform gives it
            users.add(m);
        }
        return users;
    }
}
