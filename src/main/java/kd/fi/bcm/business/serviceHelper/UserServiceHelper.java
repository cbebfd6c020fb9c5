/*
 * Looks up a user's name in bos_user by id. The text overload returns null for a null or empty id
 * and parses any other id, so a non-numeric id throws NumberFormatException.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    /** The name of the user (bos_user), or null when there is none. */
    public static String getUsernameByUserid(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        return user == null ? null : user.getString("name");
    }

    public static String getUsernameByUserid(String userId) {
        return userId == null || userId.isEmpty() ? null : getUsernameByUserid(Long.parseLong(userId));
    }
}
