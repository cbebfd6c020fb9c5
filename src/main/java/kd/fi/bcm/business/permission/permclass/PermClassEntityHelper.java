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

    public static Map<Long,DynamicObject> batchGetPermissionClassByEntityAndId(Long modelId, String entityname, Set<Long> recordIdSet) {
        // Object id -> its permission-class row (id, entityid, permclass, permclass.number).
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (recordIdSet == null || recordIdSet.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entityname", "=", entityname));
        filter.and(new QFilter("entityid", "in", recordIdSet));
        for (DynamicObject row : QueryServiceHelper.query(PERM_CLASS_ENTITY, "id,entityid,permclass,permclass.number", new QFilter[]{filter})) {
            result.put(row.getLong("entityid"), row);
        }
        return result;
    }

    public static boolean checkDistribute(List<Long> authclass, long modelId) {
        // Whether any of the permission classes is assigned to a user or group of the model.
        if (authclass == null || authclass.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("authclass", "in", authclass);
        filter.and(new QFilter("model", "=", modelId));
        return QueryServiceHelper.exists(AUTH_INFO, new QFilter[]{filter});
    }

    public static boolean checkIsItReferenced(List<Long> permclass, long modelId) {
        // Whether any object of the model is classed under one of the permission classes.
        if (permclass == null || permclass.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("permclass", "in", permclass);
        filter.and(new QFilter("model", "=", modelId));
        return QueryServiceHelper.exists(PERM_CLASS_ENTITY, new QFilter[]{filter});
    }

    public static void deleteEntities(List<Long> idlist, long modelId) {
        // Removes the permission-class records of the deleted objects of the model.
        if (idlist == null || idlist.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entityid", "in", idlist);
        filter.and(new QFilter("model", "=", modelId));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{filter});
    }

    public static String getDataPermission(String userId, int index, String permclassId, String modelId) {
        // The user's (userId, with his groups) permission value ("1" none, "2" read, "3" read-write) on the
        // permission class permclassId of model modelId, the highest assignment; "1" when nothing is assigned.
        long user = Long.parseLong(userId);
        Set<Long> users = UserDistributeServiceHelper.queryAllGroupByUserId(user);
        users.add(user);
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        filter.and(new QFilter("users", "in", users));
        filter.and(new QFilter("authclass", "=", Long.parseLong(permclassId)));
        int best = Integer.parseInt(PermClassEnum.NOPERM.getValue());
        for (DynamicObject auth : QueryServiceHelper.query(AUTH_INFO, "data_auth", new QFilter[]{filter})) {
            best = Math.max(best, auth.getInt("data_auth"));
        }
        return String.valueOf(best);
    }

    /** Ids of the model's permission classes on which the current user (or his groups) has one of the permissions. */
    private static Set<Long> classesWith(long modelId, String... perms) {
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        Set<Long> users = UserDistributeServiceHelper.queryAllGroupByUserId(user);
        users.add(user);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("users", "in", users));
        java.util.List<String> wanted = java.util.Arrays.asList(perms);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject auth : QueryServiceHelper.query(AUTH_INFO, "authclass,data_auth", new QFilter[]{filter})) {
            if (wanted.contains(String.valueOf(auth.get("data_auth")))) {
                ids.add(auth.getLong("authclass"));
            }
        }
        return ids;
    }

    public static DynamicObject getDiscPermissionClassEntity(String entityName, long entityId, long modelId, String modelField, String appNumber) {
        // The permission-class record of object entityId of entity entityName in model modelId (model field named modelField), loaded
        // for change, or null. appNumber narrows nothing here (callers pass "").
        QFilter filter = new QFilter("entityname", "=", entityName);
        filter.and(new QFilter("entityid", "=", entityId));
        filter.and(new QFilter(modelField, "=", modelId));
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(PERM_CLASS_ENTITY,
                "id,entityname,entityid,permclass," + modelField, new QFilter[]{filter});
    }

    /**
     * As getPermissionMap, for the objects of a disclosure (FIDM) model: their permission-class records name the
     * model in the field "fidmmodel" (as saveDiscPermClass keeps them).
     */
    public static ArrayListMultimap<String,Long> getFIDMPermissionMap(String entityName, Long fidmModelId, long userId) {
        return permissionMap("fidmmodel", entityName, String.valueOf(fidmModelId), String.valueOf(userId), null);
    }

    public static Set<Long> getHasDataPermission(long modelId) {
        // Permission classes the current user may at least read.
        return classesWith(modelId, PermClassEnum.READONLY.getValue(), PermClassEnum.READWRITE.getValue());
    }

    public static QFilter getNoPermMemberFilter(long modelId) {
        // A filter (on the "org" field, as the data-collection logs use it) that leaves out the entity members of
        // model modelId on which the current user has no permission.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber())});
        Set<Long> noPerm = dim == null ? new HashSet<Long>() :
                MemberPermHelper.getNoPermissionIds("bcm_entitymembertree", dim.getLong("id"), modelId);
        return new QFilter("org", "not in", noPerm);
    }

    public static DynamicObjectCollection getPermClassListFromDb(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query(PERM_CLASS_ENTITY, selectFields, filters);
    }

    public static DynamicObject[] getPermissionClassByLoad(long modelId, String modelField) {
        // The permission classes (bcm_permissionclass) whose model field (named by modelField) is the model.
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_permissionclass", "id,number,name,remark,model",
                new QFilter[]{new QFilter(modelField, "=", modelId)});
    }

    public static Map<Object,DynamicObject> getPermissionClassByNum(Long modelId, String modelField, Set<String> permClassNumbers) {
        // The model's permission classes with the given numbers, by id.
        QFilter filter = new QFilter(modelField, "=", modelId);
        filter.and(new QFilter("number", "in", permClassNumbers == null ? new HashSet<String>() : permClassNumbers));
        Map<Object, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_permissionclass", "id,number,name,remark,model", new QFilter[]{filter})) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    public static DynamicObject[] getTotalDimensionPermissionClass(long modelId, String entityName) {
        // Every permission-class record of the model's objects of the entity (e.g. a dimension's members).
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("entityname", "=", entityName));
        return kd.bos.servicehelper.BusinessDataServiceHelper.load(PERM_CLASS_ENTITY, "id,entityid,entityname,permclass,model", new QFilter[]{filter});
    }

    public static Set<Long> getWriteDataPermission(String modelId, String modelField, String appNumber) {
        // Permission classes of model modelId the current user may write; modelField/appNumber narrow nothing here.
        return classesWith(Long.parseLong(modelId), PermClassEnum.READWRITE.getValue());
    }

    public static void saveBathPermClass(List<DynamicObject> saveDy, Long modelId, String permClassField) {
        // Stores the permission class (field permClassField of each saved object) of the objects saveDy of model modelId in
        // bcm_permclass_entity, replacing their earlier records; objects without a class get none.
        if (saveDy == null || saveDy.isEmpty()) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(saveDy.size());
        for (DynamicObject obj : saveDy) {
            if (obj == null || obj.getPkValue() == null) {
                continue;
            }
            String entityName = obj.getDataEntityType().getName();
            long entityId = Long.parseLong(String.valueOf(obj.getPkValue()));
            QFilter old = new QFilter("entityname", "=", entityName);
            old.and(new QFilter("entityid", "=", entityId));
            old.and(new QFilter("model", "=", modelId));
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(PERM_CLASS_ENTITY, new QFilter[]{old});
            Object permClass = obj.getDataEntityType().getProperties().containsKey(permClassField) ? obj.get(permClassField) : null;
            if (permClass instanceof DynamicObject) {
                permClass = ((DynamicObject) permClass).getPkValue();
            }
            if (permClass == null || "0".equals(String.valueOf(permClass))) {
                continue;
            }
            DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
            record.set("entityname", entityName);
            record.set("entityid", entityId);
            record.set("model", modelId);
            record.set("permclass", permClass);
            records.add(record);
        }
        if (!records.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps the permission class of a disclosure object (its field "permclass") as the object's permission-class
     * record in the disclosure model (model field modelField); the application (the caller's app) does not change it.
     */
    public static void saveDiscPermClass(DynamicObject discObject, Long modelId, String modelField, String application) {
        String entityName = discObject.getDynamicObjectType().getName();
        long entityId = discObject.getLong("id");
        Object permClass = discObject.get("permclass");
        long permClassId = permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id")
                : permClass == null ? 0L : Long.parseLong(permClass.toString());
        DynamicObject record = getDiscPermissionClassEntity(entityName, entityId, modelId, modelField, "");
        if (record == null) {
            record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
            record.set("entityname", entityName);
            record.set("entityid", entityId);
            record.set(modelField, modelId);
        }
        record.set("permclass", permClassId);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{record});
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
        return permissionMap("model", entityName, modelId, userId, ids);
    }

    /** Permission value -> object ids of the entity in the model (the records' model field modelField). */
    private static ArrayListMultimap<String, Long> permissionMap(String modelField, String entityName, String modelId, String userId, ArrayList<Long> ids) {
        ArrayListMultimap<String, Long> result = ArrayListMultimap.create();
        long user = Long.parseLong(userId);
        if (MemberPermHelper.ifUserHasRootPermByModel(user, modelId)) {
            return result;
        }
        long model = Long.parseLong(modelId);
        QFilter filter = new QFilter(modelField, "=", model);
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

    /**
     * The permission-class row of an object (fields id, permclass, permclass.number). The model is
     * given as its id, as text, or as the model's data entity (a form's "model_id" field value).
     */
    public static DynamicObject getPermissionClassEntity(String entityName, long entityId, Object model) {
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id")
                : model == null ? 0L : Long.parseLong(String.valueOf(model));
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
