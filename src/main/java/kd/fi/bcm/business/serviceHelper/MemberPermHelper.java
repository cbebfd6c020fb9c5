package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Model administrators (bcm_modelperm: model and the user/user-group entry modelpermentry.eusers)
 * and member permissions (bcm_memberperm: model, dimension, member, users, usertype, permission).
 * A platform administrator administers every model. Permission rows are matched on the user and
 * on the groups the user belongs to; the most permissive row of a member wins.
 */
public class MemberPermHelper {

    private static final String MODEL_PERM = "bcm_modelperm";
    private static final String MEMBER_PERM = "bcm_memberperm";
    private static final String MODEL = "bcm_model";
    private static final String DIS_MODEL = "fidm_model";

    /** Cached member permissions, keyed "bcm_memberperm_" + dimension id, then user and model. */
    private static final Map<String, Map<String, Map<Long, Integer>>> PERM_CACHE = new ConcurrentHashMap<>(16);

    private static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static Set<Long> userAndGroups(long userId) {
        Set<Long> ids = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        ids.add(userId);
        return ids;
    }

    private static Set<Long> adminModels(long userId) {
        Set<Long> models = new HashSet<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(MODEL_PERM, "model",
                new QFilter[]{new QFilter("modelpermentry.eusers", "in", userAndGroups(userId))});
        for (DynamicObject row : rows) {
            models.add(row.getLong("model"));
        }
        return models;
    }

    private static Set<Long> allIds(String entity, QFilter filter) {
        Set<Long> ids = new HashSet<>(16);
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static QFilter appFilter(ApplicationTypeEnum app) {
        return app == null ? null : new QFilter("reporttype", "=", app.getOIndex());
    }

    public static boolean isManager(ApplicationTypeEnum app) {
        return PermissionServiceHelper.isAdminUser(currentUserId());
    }

    public static boolean isManager(ApplicationTypeEnum app, String formId) {
        return isManager(app);
    }

    /** Whether the current user administers the model (or the whole platform). */
    public static boolean isModelManager(long modelId) {
        return ifUserHasRootPermByModel(currentUserId(), String.valueOf(modelId));
    }

    public static boolean isModelAdmin(long modelId) {
        return isModelManager(modelId);
    }

    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        if (PermissionServiceHelper.isAdminUser(userId)) {
            return true;
        }
        if (modelId == null || modelId.isEmpty() || "null".equals(modelId)) {
            return false;
        }
        return adminModels(userId).contains(Long.valueOf(modelId));
    }

    /** The users among the given ones that administer the model. */
    public static Set<Long> checkUsersIsAdmin(Set<Long> userIds, Long modelId) {
        Set<Long> admins = new HashSet<>(16);
        for (Long userId : userIds) {
            if (userId != null && ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
                admins.add(userId);
            }
        }
        return admins;
    }

    /** The models the current user administers (all models for a platform administrator). */
    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser((ApplicationTypeEnum) null);
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum app) {
        long userId = currentUserId();
        if (PermissionServiceHelper.isAdminUser(userId)) {
            return allIds(MODEL, appFilter(app));
        }
        Set<Long> models = adminModels(userId);
        if (app != null && !models.isEmpty()) {
            QFilter filter = new QFilter("id", "in", models);
            filter.and(appFilter(app));
            return allIds(MODEL, filter);
        }
        return models;
    }

    public static Set<Long> getLimitedModelListByUser(String formId, ApplicationTypeEnum app) {
        return getLimitedModelListByUser(app);
    }

    /** Models isolated from each other: only those the user administers himself. */
    public static Set<Long> getLimitedCompleteIsolationModelListByUser(ApplicationTypeEnum app) {
        Set<Long> models = adminModels(currentUserId());
        if (app == null || models.isEmpty()) {
            return models;
        }
        QFilter filter = new QFilter("id", "in", models);
        filter.and(appFilter(app));
        return allIds(MODEL, filter);
    }

    /** Disclosure/FAR models (fidm_model) the current user administers. */
    public static Set<Long> getDisModelAdmin(String appNumber) {
        long userId = currentUserId();
        if (PermissionServiceHelper.isAdminUser(userId)) {
            return allIds(DIS_MODEL, null);
        }
        Set<Long> own = adminModels(userId);
        own.retainAll(allIds(DIS_MODEL, null));
        return own;
    }

    public static Set<Long> getFidmModelAdmin() {
        return getDisModelAdmin(null);
    }

    public static boolean isFidmModelAdmin(Long userId, String modelId) {
        return ifUserHasRootPermByModel(userId, modelId);
    }

    public static boolean isDiscModelAdmin(Long userId, String modelId) {
        return ifUserHasRootPermByModel(userId, modelId);
    }

    /** A filter on the given model field to the models the current user administers. */
    public static QFilter getModelPermFilter(String modelField, String entityNumber, ApplicationTypeEnum app) {
        return new QFilter(modelField, "in", getLimitedModelListByUser(app));
    }

    /** parent id -> child ids of the given members (fields "id" and "parent"). */
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection members) {
        Map<Long, List<Long>> relation = new HashMap<>(16);
        for (DynamicObject member : members) {
            long parent = member.getLong("parent");
            relation.computeIfAbsent(parent, k -> new ArrayList<>(8)).add(member.getLong("id"));
        }
        return relation;
    }

    private static int rank(int perm) {
        if (perm == PermEnum.READWRITE.getValue()) {
            return 2;
        }
        if (perm == PermEnum.READONLY.getValue()) {
            return 1;
        }
        return 0;
    }

    /**
     * The default permission of members of the dimension that have no permission row: read-write,
     * unless the dimension (bcm_dimension.isuseddataperm) says otherwise.
     */
    public static int getDefaultPermValue(long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "isuseddataperm",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim == null || dim.get("isuseddataperm") == null || dim.getString("isuseddataperm").isEmpty()) {
            return PermEnum.READWRITE.getValue();
        }
        return Integer.parseInt(dim.getString("isuseddataperm"));
    }

    /**
     * member id -> permission of the current user for the members of the dimension that carry a
     * permission row. Administrators of the model get every member of the dimension, read-write
     * (the report list keeps only the organisations this map names).
     */
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelId) {
        long userId = currentUserId();
        if (ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            Map<Long, Integer> all = new HashMap<>(16);
            for (DynamicObject member : QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("dimension", "=", dimensionId)})) {
                all.put(member.getLong("id"), PermEnum.READWRITE.getValue());
            }
            return all;
        }
        String cacheKey = "bcm_memberperm_" + dimensionId;
        String userKey = userId + "|" + modelId;
        Map<String, Map<Long, Integer>> byUser = PERM_CACHE.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>(8));
        Map<Long, Integer> cached = byUser.get(userKey);
        if (cached != null) {
            return new HashMap<>(cached);
        }
        QFilter filter = new QFilter("model", "=", Long.valueOf(String.valueOf(modelId)));
        filter.and(new QFilter("dimension", "=", dimensionId));
        filter.and(new QFilter("users", "in", userAndGroups(userId)));
        Map<Long, Integer> perms = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MEMBER_PERM, "member,permission", new QFilter[]{filter})) {
            long member = row.getLong("member");
            int perm = row.getInt("permission");
            Integer old = perms.get(member);
            if (old == null || rank(perm) > rank(old)) {
                perms.put(member, perm);
            }
        }
        byUser.put(userKey, perms);
        return new HashMap<>(perms);
    }

    /** The member ids of the dimension that are not readable (no-permission rows). */
    public static Set<Long> getNoPermissionIds(String entityName, Long dimensionId, long modelId) {
        Set<Long> ids = new HashSet<>(16);
        getMemberPermission(entityName, dimensionId, modelId).forEach((id, perm) -> {
            if (perm == PermEnum.NOPERM.getValue()) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** The member ids of the dimension that carry a read-write row. */
    public static Set<Long> getWritePermissionIds(String entityName, Long dimensionId, Long modelId) {
        Set<Long> ids = new HashSet<>(16);
        getMemberPermission(entityName, dimensionId, modelId).forEach((id, perm) -> {
            if (perm == PermEnum.READWRITE.getValue()) {
                ids.add(id);
            }
        });
        return ids;
    }

    /** The no-permission and read-only rows only. */
    public static Map<Long, Integer> getNoPermAndReadPermission(String entityName, long dimensionId, Object modelId) {
        Map<Long, Integer> result = new HashMap<>(16);
        getMemberPermission(entityName, dimensionId, modelId).forEach((id, perm) -> {
            if (perm == PermEnum.NOPERM.getValue() || perm == PermEnum.READONLY.getValue()) {
                result.put(id, perm);
            }
        });
        return result;
    }

    /**
     * A member is shown when it is not marked no-permission, or when one of its descendants
     * (through the parent -> children relation) may be shown.
     */
    public static boolean memberCanShow(long memberId, Map<Long, Integer> permMap, Map<Long, List<Long>> relation) {
        return memberCanShow(memberId, permMap, relation, new HashSet<>(16));
    }

    private static boolean memberCanShow(long memberId, Map<Long, Integer> permMap, Map<Long, List<Long>> relation, Set<Long> seen) {
        if (!seen.add(memberId)) {
            return false;
        }
        Integer perm = permMap.get(memberId);
        if (perm == null || perm != PermEnum.NOPERM.getValue()) {
            return true;
        }
        List<Long> children = relation.get(memberId);
        if (children != null) {
            for (Long child : children) {
                if (memberCanShow(child, permMap, relation, seen)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean readable(String entityName, long memberId, long modelId, long dimensionId) {
        Map<Long, Integer> perms = getMemberPermission(entityName, dimensionId, modelId);
        Integer perm = perms.get(memberId);
        if (perm == null) {
            perm = getDefaultPermValue(dimensionId);
        }
        return perm != PermEnum.NOPERM.getValue();
    }

    public static Boolean checkMemberHasperm(String entityName, long memberId, long modelId, long dimensionId) {
        return readable(entityName, memberId, modelId, dimensionId);
    }

    /** Throws when the current user may not read the entity (or, when given, its parent). */
    public static void checkEntityMemberPerm(long parentId, long entityId, long modelId, long dimensionId) {
        if (!readable("bcm_entitymembertree", entityId, modelId, dimensionId)
                || (parentId != 0L && !readable("bcm_entitymembertree", parentId, modelId, dimensionId))) {
            throw new KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("没有该组织的权限。",
                    "MemberPermHelper_0", "fi-bcm-business"));
        }
    }

    /** Drops the cached member permissions stored under the given keys. */
    public static void clearPermCache(Object cacheType, Set<String> keys) {
        for (String key : keys) {
            PERM_CACHE.remove(key);
        }
    }
}
