package kd.fi.bcm.business.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * User-group membership (bos_usergroupstaff rows: user, usergroup).
 */
public class UserDistributeServiceHelper {

    private static final String GROUP_STAFF = "bos_usergroupstaff";
    private static final String USER_FIELDS = "user,user.name name,user.number number,usergroup";

    /** The ids of all groups the user belongs to (a new, modifiable set). */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        Set<Long> groups = new HashSet<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(GROUP_STAFF, "usergroup",
                new QFilter[]{new QFilter("user", "=", userId)});
        for (DynamicObject row : rows) {
            groups.add(row.getLong("usergroup"));
        }
        return groups;
    }

    /** The members of a group: user id ("user"), name and number. */
    public static DynamicObjectCollection queryAllUsersByGroupId(Object groupId) {
        return QueryServiceHelper.query(GROUP_STAFF, USER_FIELDS, new QFilter[]{new QFilter("usergroup", "=", groupId)});
    }

    public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> groupIds) {
        return QueryServiceHelper.query(GROUP_STAFF, USER_FIELDS, new QFilter[]{new QFilter("usergroup", "in", groupIds)});
    }
}
