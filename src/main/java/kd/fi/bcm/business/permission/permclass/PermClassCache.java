package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

public class PermClassCache {

    public static Set<Long> getPermissionIds(IPageCache pageCache, Collection<DynamicObject> permClasses) {
        // The ids of the rows (tree rows with "id" and "parent.id") the user may see: neither the row nor an
        // ancestor among the rows is of a no-permission class (as cached by cachePermission for the page).
        Set<Long> noPerm = new HashSet<>(getPermissionMap(pageCache, DataTypeEnum.NO.getIndex()));
        java.util.Map<Long, Long> parents = new java.util.HashMap<>(permClasses == null ? 0 : permClasses.size() * 2);
        if (permClasses != null) {
            for (DynamicObject row : permClasses) {
                parents.put(row.getLong("id"), row.getLong("parent.id"));
            }
        }
        Set<Long> ids = new HashSet<>(parents.size() * 2);
        for (Long id : parents.keySet()) {
            Long node = id;
            boolean allowed = true;
            Set<Long> seen = new HashSet<>(8);
            while (node != null && node != 0L && seen.add(node)) {
                if (noPerm.contains(node)) {
                    allowed = false;
                    break;
                }
                node = parents.get(node);
            }
            if (allowed) {
                ids.add(id);
            }
        }
        return ids;
    }

    /*
     * The current user's permission-class results of one entity (see
     * PermClassEntityHelper.getPermissionMap), kept in a form's page cache as comma-separated ids
     * per permission. Permission.DataTypeEnum NO/READ/WRITEIN stand for no permission, read-only
     * and read-write.
     */
    private static final String KEY = "permclass_";

    private static String permValue(DataTypeEnum type) {
        switch (type) {
            case NO:
                return PermClassEntityHelper.PermClassEnum.NOPERM.getValue();
            case READ:
                return PermClassEntityHelper.PermClassEnum.READONLY.getValue();
            default:
                return PermClassEntityHelper.PermClassEnum.READWRITE.getValue();
        }
    }

    private static ArrayListMultimap<String, Long> load(String entity, String modelId) {
        return PermClassEntityHelper.getPermissionMap(entity, modelId, String.valueOf(RequestContext.get().getCurrUserId()));
    }

    private static String join(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    private static List<Long> split(String text) {
        List<Long> ids = new ArrayList<>(16);
        if (text != null && !text.isEmpty()) {
            for (String s : text.split(",")) {
                ids.add(Long.valueOf(s));
            }
        }
        return ids;
    }

    /** Caches the entity's results for the page, by permission index ("0", "1", "2"). */
    public static void cachePermission(IPageCache cache, String entity, String modelId) {
        ArrayListMultimap<String, Long> map = load(entity, modelId);
        for (DataTypeEnum type : DataTypeEnum.values()) {
            cache.put(KEY + type.getIndex(), join(map.get(permValue(type))));
        }
    }

    /** The ids cached by cachePermission with the given permission index. */
    public static List<Long> getPermissionMap(IPageCache cache, String permIndex) {
        return split(cache.get(KEY + permIndex));
    }

    /** Caches the entity's results for the page, under the entity. */
    public static void cacheNewPermission(IPageCache cache, String entity, String modelId) {
        ArrayListMultimap<String, Long> map = load(entity, modelId);
        for (DataTypeEnum type : DataTypeEnum.values()) {
            cache.put(KEY + entity + "_" + type.getIndex(), join(map.get(permValue(type))));
        }
        cache.put(KEY + entity, "1");
    }

    public static List<Long> getPermissionMap(IPageCache cache, String entity, DataTypeEnum type) {
        return split(cache.get(KEY + entity + "_" + type.getIndex()));
    }

    public static boolean isExistsPermClassCache(IPageCache cache, String entity) {
        return cache.get(KEY + entity) != null;
    }

    public static void removePermissionCache(IPageCache cache, String entity) {
        for (DataTypeEnum type : DataTypeEnum.values()) {
            cache.remove(KEY + entity + "_" + type.getIndex());
        }
        cache.remove(KEY + entity);
    }

    /** The objects of the entity the current user reaches with one of the given permissions. */
    public static Set<Long> getPermClassIds(long modelId, String entity, DataTypeEnum... types) {
        ArrayListMultimap<String, Long> map = load(entity, String.valueOf(modelId));
        Set<Long> ids = new HashSet<>(16);
        for (DataTypeEnum type : types) {
            ids.addAll(map.get(permValue(type)));
        }
        return ids;
    }
}
