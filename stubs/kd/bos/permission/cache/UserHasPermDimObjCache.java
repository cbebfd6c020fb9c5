// Stand-in for the host platform: the cached dimension-object permissions of a user.
package kd.bos.permission.cache;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermDimObjResult;

public class UserHasPermDimObjCache {
    /** An administrator may use every object of the entity; no other user has any granted here. */
    public HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String entityNumber) {
        return new HasPermDimObjResult(SuperUserCache.isSuperUser(userId), new ArrayList<>());
    }
}
