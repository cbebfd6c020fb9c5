// Stand-in for the host platform: tells whether a user is an administrator (the stand-in user is one).
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;

public class SuperUserCache {
    /** The signed-in stand-in user and the ids listed under "admin.user.ids" in stub-host.properties. */
    public static boolean isSuperUser(long userId) {
        return adminIds().contains(userId);
    }

    static Set<Long> adminIds() {
        Set<Long> ids = new HashSet<>();
        ids.add(Long.parseLong(RequestContext.settings().getProperty("user.id", "1").trim()));
        for (String id : RequestContext.settings().getProperty("admin.user.ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }
}
