// Stand-in for the host platform: permissions. The signed-in stand-in user is an administrator and may do
// everything; other users may do nothing. Role assignments are kept in memory.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {
    /** roleId -> (user id -> org/dimension ids) assigned through roleAssignOrgUser / userAssignRole. */
    private static final Map<String, Map<Long, List<Long>>> ROLE_USERS = new HashMap<>();
    /** roleId -> function permissions (app -> entity -> perm items) assigned through roleAssignFuncPerm. */
    private static final Map<String, Map<String, Map<String, List<String>>>> ROLE_FUNC_PERMS = new HashMap<>();

    public static boolean isAdminUser(long userId) {
        return userId == RequestContext.get().getCurrUserId();
    }

    /** 1 if the user has the permission item on the object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
        return isAdminUser(userId) ? 1 : 0;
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

    public static synchronized Boolean roleAssignOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> orgInfo, Boolean add, String source, Long bizRoleId) {
        Map<Long, List<Long>> users = ROLE_USERS.computeIfAbsent(roleId, k -> new HashMap<>());
        for (Map.Entry<Long, List<Long>> e : assignInfo.entrySet()) {
            if (Boolean.TRUE.equals(add)) {
                users.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
            } else if (users.containsKey(e.getKey())) {
                users.get(e.getKey()).removeAll(e.getValue());
            }
        }
        return Boolean.TRUE;
    }

    /** Gives (add true) or takes the role to/from each user, on the org or dimension objects the map names. */
    public static synchronized Boolean roleAssignUserOrg(String roleId, Map<Long, List<Long>> userOrgs, Map<Long, Boolean> orgInfo, boolean add) {
        return roleAssignOrgUser(roleId, null, userOrgs, orgInfo, add, null, null);
    }

    public static synchronized Boolean roleAssignUserOrg(String roleId, String dimType, Map<Long, List<Long>> userOrgs,
            Map<Long, Boolean> orgInfo, boolean add) {
        return roleAssignOrgUser(roleId, dimType, userOrgs, orgInfo, add, null, null);
    }

    public static synchronized Boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> orgInfo, Boolean add) {
        for (Map.Entry<Long, List<String>> e : assignInfo.entrySet()) {
            for (String roleId : e.getValue()) {
                Map<Long, List<Long>> users = ROLE_USERS.computeIfAbsent(roleId, k -> new HashMap<>());
                if (Boolean.TRUE.equals(add)) {
                    users.computeIfAbsent(userId, k -> new ArrayList<>()).add(e.getKey());
                } else if (users.containsKey(userId)) {
                    users.get(userId).remove(e.getKey());
                }
            }
        }
        return Boolean.TRUE;
    }

    public static synchronized void roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems,
            boolean add, StringBuilder processInfo) {
        if (add) {
            ROLE_FUNC_PERMS.put(roleId, appEntityPermItems);
        } else {
            ROLE_FUNC_PERMS.remove(roleId);
        }
    }

    public static synchronized void userDirectAssignPerm(long userId, String dimType, Long dimObjId,
            Map<String, Map<String, List<String>>> appEntityPermItems, boolean add) {
        String key = "user:" + userId + ":" + dimType + ":" + dimObjId;
        if (add) {
            ROLE_FUNC_PERMS.put(key, appEntityPermItems);
        } else {
            ROLE_FUNC_PERMS.remove(key);
        }
    }
}
