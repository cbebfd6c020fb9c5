// Stand-in for the host platform: permissions. The signed-in stand-in user is an administrator and may do
// everything; another user what a role given to him on the object grants. Role assignments are kept as the platform
// keeps them (perm_userrole: user, role, org, dimtype), a role's items on its perm_roleperm, a user's direct grants on an
// object on perm_userperm (user, dimtype, org; entryentity: bizapp, entitytype, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return userId == RequestContext.get().getCurrUserId();
    }

    /** 1 if the user has the permission item on the object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        if (isAdminUser(userId)) {
            return 1;
        }
        for (DynamicObject grant : QueryServiceHelper.query("perm_userrole", "role", new QFilter[] { new QFilter("user", "=", userId),
                new QFilter("org", "=", dimObjId) })) {
            if (QueryServiceHelper.exists("perm_roleperm", new QFilter[] { new QFilter("roleid", "=", grant.get("role")),
                    new QFilter("roleperm.entity.number", "=", entityNum), new QFilter("roleperm.permitem.id", "=", permItemId) })) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return isAdminUser(userId);
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermDimObjResult(isAdminUser(userId), new ArrayList<>());
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return new HasPermDimObjResult(isAdminUser(userId), new ArrayList<>());
    }

    /** Gives (add true) or takes the role on each org or dimension object the map names to/from the users listed under it. */
    public static synchronized Boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> orgUsers,
            Map<Long, Boolean> orgInfo, Boolean add, String source, Long bizRoleId) {
        for (Map.Entry<Long, List<Long>> e : orgUsers.entrySet()) {
            for (Long userId : e.getValue()) {
                assign(userId, roleId, dimType, e.getKey(), Boolean.TRUE.equals(add));
            }
        }
        return Boolean.TRUE;
    }

    /** Gives (add true) or takes the role on the org object to/from the user: one perm_userrole row. */
    private static void assign(Long userId, String roleId, String dimType, Long orgId, boolean add) {
        DeleteServiceHelper.delete("perm_userrole", new QFilter[] { new QFilter("user", "=", userId), new QFilter("role", "=", roleId),
                new QFilter("org", "=", orgId) });
        if (add) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
            row.set("user", userId);
            row.set("role", roleId);
            row.set("org", orgId);
            row.set("dimtype", dimType);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
    }

    /** Gives (add true) or takes the role to/from each user, on the org or dimension objects the map names. */
    public static synchronized Boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> userOrgs, Map<Long, Boolean> orgInfo, boolean add) {
        return roleAssignUserOrg(roleId, null, userOrgs, orgInfo, add);
    }

    public static synchronized Boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userOrgs,
            Map<Long, Boolean> orgInfo, boolean add) {
        for (Map.Entry<Long, List<Long>> e : userOrgs.entrySet()) {
            for (Long orgId : e.getValue()) {
                assign(e.getKey(), roleId, dimType, orgId, add);
            }
        }
        return Boolean.TRUE;
    }

    public static synchronized Boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> orgInfo, Boolean add) {
        for (Map.Entry<Long, List<String>> e : assignInfo.entrySet()) {
            for (String roleId : e.getValue()) {
                assign(userId, roleId, dimType, e.getKey(), Boolean.TRUE.equals(add));
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Gives (add) or takes the items of each app and entity to/from the role: the rows of its role permissions (perm_roleperm, and
     * t_perm_rolepermdetial), as the role page keeps them.
     */
    public static synchronized void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems,
            boolean add, StringBuilder processInfo) {
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("perm_roleperm", "id,roleid,roleperm", new QFilter("roleid", "=", roleId).toArray());
        if (perm == null) {
            perm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            perm.set("roleid", roleId);
        }
        changeItems(perm.getDynamicObjectCollection("roleperm"), "entity", appEntityPermItems, add);
        SaveServiceHelper.save(new DynamicObject[] { perm });
        DB.execute(DBRoute.permission, "delete from t_perm_rolepermdetial where fid = ?", new Object[] { perm.getString("id") });
        for (DynamicObject row : perm.getDynamicObjectCollection("roleperm")) {
            DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, fentitytypeid, fpermitemid) values (?, ?, ?)",
                    new Object[] { perm.getString("id"), row.getDynamicObject("entity").getPkValue(), row.getDynamicObject("permitem").getPkValue() });
        }
    }

    /** Gives (add) or takes the items of each app and entity to/from the user on the object directly: his perm_userperm row of it. */
    public static synchronized void userDirectAssignPerm(long userId, String dimType, Long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItems, boolean add) {
        QFilter[] filters = { new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType), new QFilter("org", "=", dimObjId) };
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("perm_userperm", "id,user,dimtype,org,entryentity", filters);
        if (perm == null) {
            perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            perm.set("user", userId);
            perm.set("dimtype", dimType);
            perm.set("org", dimObjId);
        }
        changeItems(perm.getDynamicObjectCollection("entryentity"), "entitytype", appEntityPermItems, add);
        if (perm.getDynamicObjectCollection("entryentity").isEmpty()) {
            DeleteServiceHelper.delete("perm_userperm", filters);
        } else {
            SaveServiceHelper.save(new DynamicObject[] { perm });
        }
    }

    /** Adds the rows (bizapp, entity, permitem) of the items not yet held, or removes those held. */
    private static void changeItems(DynamicObjectCollection rows, String entityField, Map<String, Map<String, List<String>>> appEntityPermItems,
            boolean add) {
        for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
            for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                for (String item : entity.getValue()) {
                    DynamicObject held = null;
                    for (DynamicObject row : rows) {
                        held = entity.getKey().equals(String.valueOf(row.getDynamicObject(entityField).getPkValue()))
                                && item.equals(String.valueOf(row.getDynamicObject("permitem").getPkValue())) ? row : held;
                    }
                    if (add && held == null) {
                        DynamicObject row = rows.addNew();
                        row.set("bizapp", BusinessDataServiceHelper.loadSingle(app.getKey(), "bos_devportal_bizapp"));
                        row.set(entityField, BusinessDataServiceHelper.loadSingle(entity.getKey(), "bos_entityobject"));
                        row.set("permitem", BusinessDataServiceHelper.loadSingle(item, "perm_permitem"));
                    } else if (!add && held != null) {
                        rows.remove(held);
                    }
                }
            }
        }
    }
}
