package kd.fi.bcm.business.permission.permclass;

import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

public class PermClassEntityHelper {

    public static Map<Long,DynamicObject> batchGetPermissionClassByEntityAndId(Long arg0, String arg1, Set<Long> arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean checkDistribute(List<Long> arg0, long arg1) {
        // TODO behaviour
        return false;
    }

    public static boolean checkIsItReferenced(List<Long> arg0, long arg1) {
        // TODO behaviour
        return false;
    }

    public static void deleteEntities(List<Long> arg0, long arg1) {
        // TODO behaviour
    }

    public static String getDataPermission(String arg0, int arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getDiscPermissionClassEntity(String arg0, long arg1, long arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static Object getFIDMPermissionMap(String arg0, Long arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getHasDataPermission(long arg0) {
        // TODO behaviour
        return null;
    }

    public static QFilter getNoPermMemberFilter(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getPermClassListFromDb(QFilter[] arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject[] getPermissionClassByLoad(long arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Object,DynamicObject> getPermissionClassByNum(Long arg0, String arg1, Set<String> arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject[] getTotalDimensionPermissionClass(long arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getWriteDataPermission(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static void saveBathPermClass(List<DynamicObject> arg0, Long arg1, String arg2) {
        // TODO behaviour
    }

    public static void saveDiscPermClass(DynamicObject arg0, Long arg1, String arg2, String arg3) {
        // TODO behaviour
    }

    private static final String PERM_CLASS_ENTITY = "bcm_permclass_entity";
    private static final String AUTH_INFO = "bcm_auth_info";

    /**
     * Permission value ("1" no permission, "2" read-only, "3" read-write) -> ids of the objects of
     * the entity (bcm_permclass_entity rows) that the user reaches through the permission classes
     * assigned to him or to his groups (bcm_auth_info.data_auth). Objects without a permission
     * class are not listed; model administrators get an empty map.
     */
    public static ArrayListMultimap<String, Long> getPermissionMap(String entityName, String modelId, String userId) {
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId) {
        return getPermissionMapBatch(entityName, modelId, userId, null);
    }

    public static ArrayListMultimap<String, Long> getPermissionMapBatch(String entityName, String modelId, String userId, ArrayList<Long> ids) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        long user = Long.parseLong(userId);
        if (MemberPermHelper.ifUserHasRootPermByModel(user, modelId)) {
            return result;
        }
        long model = Long.parseLong(modelId);
        QFilter filter = new QFilter("model", "=", model);
        filter.and(new QFilter("entityname", "=", entityName));
        if (ids != null) {
            filter.and(new QFilter("entityid", "in", ids));
        }
        Map<Long, Set<Long>> classToObjects = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PERM_CLASS_ENTITY, "entityid,permclass", new QFilter[]{filter})) {
            classToObjects.computeIfAbsent(row.getLong("permclass"), k -> new HashSet<>(16)).add(row.getLong("entityid"));
        }
        if (classToObjects.isEmpty()) {
            return result;
        }
        Set<Long> users = UserDistributeServiceHelper.queryAllGroupByUserId(user);
        users.add(user);
        QFilter authFilter = new QFilter("model", "=", model);
        authFilter.and(new QFilter("users", "in", users));
        authFilter.and(new QFilter("authclass", "in", classToObjects.keySet()));
        Map<Long, Integer> classPerm = new HashMap<>(16);
        for (DynamicObject auth : QueryServiceHelper.query(AUTH_INFO, "authclass,data_auth", new QFilter[]{authFilter})) {
            classPerm.merge(auth.getLong("authclass"), auth.getInt("data_auth"), Math::max);
        }
        Map<Long, Integer> objectPerm = new HashMap<>(16);
        classToObjects.forEach((permClass, objects) -> {
            int perm = classPerm.getOrDefault(permClass, Integer.valueOf(PermClassEnum.NOPERM.getValue()));
            for (Long object : objects) {
                objectPerm.merge(object, perm, Math::max);
            }
        });
        objectPerm.forEach((object, perm) -> result.put(String.valueOf(perm), object));
        return result;
    }

    /** Whether the current user reaches the object only read-only. */
    public static boolean isHasReadPerm(String entityName, long modelId, Long id) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        return isHasReadPerm(entityName, modelId, ids);
    }

    public static boolean isHasReadPerm(String entityName, long modelId, List<Long> ids) {
        ArrayListMultimap<String, Long> map = getPermissionMapBatch(entityName, String.valueOf(modelId),
                String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), new ArrayList<>(ids));
        return !map.get(PermClassEnum.READONLY.getValue()).isEmpty();
    }

    /** The permission-class row of an object (fields id, permclass, permclass.number). */
    public static DynamicObject getPermissionClassEntity(String entityName, long entityId, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entityname", "=", entityName));
        filter.and(new QFilter("entityid", "=", entityId));
        return QueryServiceHelper.queryOne(PERM_CLASS_ENTITY, "id,permclass,permclass.number,entityid,entityname,model", new QFilter[]{filter});
    }

    /** The permission-class row of an object given as a loaded data entity (its type and id). */
    public static DynamicObject getPermissionClassEntity(DynamicObject object) {
        Object model = object.getDataEntityType().getProperties().containsKey("model") ? object.get("model") : null;
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : model == null ? 0L : Long.parseLong(String.valueOf(model));
        return getPermissionClassEntity(object.getDataEntityType().getName(), Long.parseLong(String.valueOf(object.getPkValue())), modelId);
    }

    /** The groups of the given users (ids as text). */
    public static Set<String> getRelGroupIds(Set<String> userIds) {
        Set<String> groups = new HashSet<>(16);
        for (String userId : userIds) {
            for (Long group : UserDistributeServiceHelper.queryAllGroupByUserId(Long.parseLong(userId))) {
                groups.add(String.valueOf(group));
            }
        }
        return groups;
    }

    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /**
     * Records the permission class of an object (bcm_permclass_entity: model, entityname,
     * entityid, permclass); an empty class removes the record.
     */
    public static void savePermClass(String entityName, Object id, long modelId, Object permClass) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entityname", "=", entityName));
        filter.and(new QFilter("entityid", "=", Long.valueOf(String.valueOf(id))));
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERM_CLASS_ENTITY, "id,model,entityname,entityid,permclass", new QFilter[]{filter});
        Object classId = idOf(permClass);
        if (classId == null || "0".equals(String.valueOf(classId)) || String.valueOf(classId).isEmpty()) {
            if (row != null) {
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{new QFilter("id", "=", row.getPkValue())});
            }
            return;
        }
        if (row == null) {
            row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
            row.set("model", modelId);
            row.set("entityname", entityName);
            row.set("entityid", Long.valueOf(String.valueOf(id)));
        }
        row.set("permclass", Long.valueOf(String.valueOf(classId)));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static long modelOf(DynamicObject object) {
        Object model = object.getDataEntityType().getProperties().containsKey("model") ? object.get("model") : null;
        Object id = idOf(model);
        return id == null ? 0L : Long.parseLong(String.valueOf(id));
    }

    /** Records the "permclass" of a saved object (its entity and id; model from its "model"). */
    public static void savePermClass(DynamicObject object) {
        savePermClass(object, modelOf(object));
    }

    public static void savePermClass(DynamicObject object, long modelId) {
        savePermClass(object.getDataEntityType().getName(), object.getPkValue(), modelId, object.get("permclass"));
    }

    /** As savePermClass for an object whose model is given by the named model field. */
    public static void savePermClass(DynamicObject object, String modelField) {
        Object id = idOf(object.get(modelField));
        savePermClass(object, id == null ? 0L : Long.parseLong(String.valueOf(id)));
    }

    /** Records the permission class chosen on a form ("permclass") for the form's object. */
    public static void savePermClass(kd.bos.entity.datamodel.IDataModel model, Object modelId, kd.bos.bill.OperationStatus status) {
        DynamicObject data = model.getDataEntity();
        savePermClass(data.getDataEntityType().getName(), data.getPkValue(), Long.parseLong(String.valueOf(modelId)), model.getValue("permclass"));
    }

    public static void savePermClass(kd.bos.entity.datamodel.IDataModel model, String entityName, long id, Object modelId, kd.bos.bill.OperationStatus status) {
        savePermClass(entityName, id, Long.parseLong(String.valueOf(modelId)), model.getValue("permclass"));
    }

    /** Shows the recorded permission class of the form's object in its "permclass" field. */
    public static void loadPermClass(kd.bos.entity.datamodel.IDataModel model, Object modelId, boolean readOnly) {
        DynamicObject data = model.getDataEntity();
        Object pk = data.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return;
        }
        DynamicObject row = getPermissionClassEntity(data.getDataEntityType().getName(), Long.parseLong(String.valueOf(pk)),
                Long.parseLong(String.valueOf(modelId)));
        if (row != null) {
            model.setValue("permclass", row.get("permclass"));
        }
    }

    /** Offers only the permission classes of the model in the field. */
    public static void setPermClassFilter(kd.bos.form.field.BasedataEdit edit, Object modelId) {
        if (edit != null) {
            edit.setQFilter(new QFilter("model", "=", Long.valueOf(String.valueOf(modelId))));
        }
    }

    /** Records the object's permission class (field "permclass"); the change log is not written. */
    public static void savePermClassAndLog(DynamicObject object, long modelId, String appId, kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum logType) {
        savePermClass(object, modelId);
    }

    /** As savePermClassAndLog, with the permission class read from the given field. */
    public static void savePermClassAndLog(DynamicObject object, long modelId, String appId, kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum logType, String permField) {
        savePermClass(object.getDataEntityType().getName(), object.getPkValue(), modelId, object.get(permField));
    }

    /** Offers only the permission classes of the model in the field (the other arguments name the object kind). */
    public static void setPermClassFilter(kd.bos.form.field.BasedataEdit edit, Long modelId, String entityName, String appId) {
        setPermClassFilter(edit, (Object) modelId);
    }

    public enum PermClassEnum {
        NOPERM("1"), READONLY("2"), READWRITE("3");

        private final String value;

        PermClassEnum(String value) {
            this.value = value;
        }

        /** The stored data_auth value of this permission. */
        public String getValue() {
            return value;
        }

        public static PermClassEnum getByValue(Object value) {
            for (PermClassEnum e : values()) {
                if (e.value.equals(String.valueOf(value))) {
                    return e;
                }
            }
            return null;
        }
    }
}
