package kd.fi.bcm.business.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmFunPermissionHelper {
    /**
     * The preset administrator role of each app whose model administrators get roles (ModelDistributeEditPlugin: cm, whose
     * administrators get rpt's too, rpt, and the disclosure apps fidm and far; the budget apps hand theirs to the budgeting
     * app). The platform's role ids are texts; these ids are chosen here (the code names none), and the host settings
     * preset the roles under them.
     */
    public static final Map<ApplicationTypeEnum,String> APP2ADMINROLEID = new java.util.EnumMap<>(ApplicationTypeEnum.class);
    static {
        APP2ADMINROLEID.put(ApplicationTypeEnum.CM, "1900000000001");
        APP2ADMINROLEID.put(ApplicationTypeEnum.RPT, "1900000000002");
        APP2ADMINROLEID.put(ApplicationTypeEnum.FIDM, "1900000000003");
        APP2ADMINROLEID.put(ApplicationTypeEnum.FAR, "1900000000004");
    }
    public static final String USERFIELD = "user";

    /** The view permission item of a form, the one the callers ask for a list or page to open. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";
    // The model-permission scheme: no caller names its entity; chosen in the style of bcm_modelperm (model, user,
    // entryentity rows of form "entitytype" and permission item "permitem", the fields the callers filter on).
    private static final String MODEL_FUNC_PERM = "bcm_modelfuncperm";

    /** Grants the user (id userId) the permission items of each form (entity -> items) on the model. */
    public static void addPermByModel(String modelId, Map<String,List<String>> entityPermItems, String userId) {
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        filter.and(new QFilter(USERFIELD, "=", Long.valueOf(userId)));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(MODEL_FUNC_PERM, "model,user,entryentity.entitytype,entryentity.permitem", filter.toArray());
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(MODEL_FUNC_PERM);
            scheme.set("model", Long.valueOf(modelId));
            scheme.set(USERFIELD, Long.valueOf(userId));
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        Set<String> granted = new HashSet<>(16);
        for (DynamicObject entry : entries) {
            granted.add(entry.getString("entitytype") + "@" + entry.getString("permitem"));
        }
        for (Map.Entry<String, List<String>> entityItems : entityPermItems.entrySet()) {
            for (String permItem : entityItems.getValue()) {
                if (granted.add(entityItems.getKey() + "@" + permItem)) {
                    DynamicObject entry = entries.addNew();
                    entry.set("entitytype", entityItems.getKey());
                    entry.set("permitem", permItem);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** Makes the user an administrator of the model (its bcm_modelperm row), who holds every permission on it. */
    public static void addRootPermByUser(String modelId, String userId) {
        long user = Long.parseLong(userId);
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("bcm_modelperm", "model,username,modifier,modifytime,modelpermentry.eusers,modelpermentry.etype",
                new QFilter("model", "=", Long.valueOf(modelId)).toArray());
        if (perm == null) {
            perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
            perm.set("model", Long.valueOf(modelId));
            perm.set("creator", user);
            perm.set("createtime", TimeServiceHelper.now());
        }
        DynamicObjectCollection entries = perm.getDynamicObjectCollection("modelpermentry");
        for (DynamicObject entry : entries) {
            Object eusers = entry.get("eusers");
            long id = eusers instanceof DynamicObject ? ((DynamicObject) eusers).getLong("id") : eusers == null ? 0L : Long.parseLong(eusers.toString());
            if (id == user) {
                return;
            }
        }
        DynamicObject entry = entries.addNew();
        entry.set("eusers", user);
        entry.set("etype", "bos_user");
        perm.set("modifier", user);
        perm.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    public static void checkPerm(String permKey, String entityNum, Long modelId, Long givenUserId, String bizAppId) {
        // Arguments: operation key, form (entity) number, model, user, application. Throws when the user lacks the
        // function permission of the operation on the model; a model administrator has every permission.
        long userId = givenUserId != null ? givenUserId : kd.bos.context.RequestContext.get().getCurrUserId();
        if (modelId != null && kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return;
        }
        // The permission item of the operation, as registered for the form ("name@itemId" or the id);
        // the operation key itself when none is registered.
        Map<String,String> items = kd.fi.bcm.business.permission.cache.BcmPermSingleModel.getInstance().getPermitem().get(entityNum);
        String permItemId = items == null ? null : items.get(permKey);
        if (permItemId == null || permItemId.isEmpty()) {
            permItemId = permKey;
        } else if (permItemId.contains("@")) {
            permItemId = permItemId.substring(permItemId.indexOf('@') + 1);
        }
        kd.bos.entity.AppInfo app = bizAppId == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(bizAppId);
        String appId = app == null ? bizAppId : app.getId();
        int permission = kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model",
                modelId == null ? 0L : modelId, appId, entityNum, permItemId);
        if (permission == 0) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "您没有此操作权限。", "BcmFunPermissionHelper_0", "fi-bcm-business"));
        }
    }

    /** The models of the model-permission scheme rows that the filters (user, form of the entries) select. */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MODEL_FUNC_PERM, "model", filters)) {
            models.add(row.getLong("model"));
        }
        return models;
    }

    /** The models, by application, on which the current user may view the form. */
    public static Map<ApplicationTypeEnum,Set<Long>> getEffectiveByPermModel(String formId) {
        long userId = RequestContext.get().getCurrUserId();
        Map<ApplicationTypeEnum,Set<Long>> app2models = new HashMap<>(4);
        for (Map.Entry<Long, ApplicationTypeEnum> modelApp : permittedModels(userId, formId, VIEW_PERM_ITEM).entrySet()) {
            app2models.computeIfAbsent(modelApp.getValue(), app -> new HashSet<>(16)).add(modelApp.getKey());
        }
        return app2models;
    }

    public static Set<Long> getEffectiveByPermModel(String formId, ApplicationTypeEnum application) {
        return new HashSet<>(getEffectiveByPermModel(formId).getOrDefault(application, new HashSet<>(0)));
    }

    /**
     * The models of the application on which the user holds the permission item of the form: granted ones, and
     * (includeAdminModels) those the user administers.
     */
    public static Set<Long> getFuncAuthModel(long userId, String modelEntity, ApplicationTypeEnum application, String formId, String permItemId, boolean includeAdminModels, boolean includeGrantedModels) {
        Set<Long> models = new HashSet<>(16);
        if (includeGrantedModels) {
            for (Map.Entry<Long, ApplicationTypeEnum> modelApp : permittedModels(userId, formId, permItemId).entrySet()) {
                if (application == null || application == modelApp.getValue()) {
                    models.add(modelApp.getKey());
                }
            }
        }
        if (includeAdminModels) {
            QFilter filter = application == null ? null : new QFilter("reporttype", "=", application.getOIndex());
            for (DynamicObject row : QueryServiceHelper.query(modelEntity, "id", filter == null ? new QFilter[0] : filter.toArray())) {
                if (MemberPermHelper.ifUserHasRootPermByModel(userId, row.getString("id"))) {
                    models.add(row.getLong("id"));
                }
            }
        }
        return models;
    }

    public static Set<Long> getFuncAuthModel(long userId, String modelEntity, ApplicationTypeEnum application, String formId, String permItemId, Boolean includeAdminModels, Boolean includeGrantedModels) {
        return getFuncAuthModel(userId, modelEntity, application, formId, permItemId, Boolean.TRUE.equals(includeAdminModels), Boolean.TRUE.equals(includeGrantedModels));
    }

    /**
     * Model id -> its application (model field reporttype) for the models on which the user holds the permission
     * item of the form: every model for a platform administrator; otherwise the models the model-permission
     * scheme grants to the user or the user's groups.
     */
    private static Map<Long, ApplicationTypeEnum> permittedModels(long userId, String formId, String permItemId) {
        Map<Long, ApplicationTypeEnum> models = new HashMap<>(16);
        QFilter[] filters;
        if (PermissionServiceHelper.isAdminUser(userId)) {
            filters = new QFilter[0];
        } else {
            Set<Long> userAndGroups = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
            userAndGroups.add(userId);
            QFilter granted = new QFilter(USERFIELD, "in", userAndGroups);
            granted.and(new QFilter("entryentity.entitytype", "=", formId));
            granted.and(new QFilter("entryentity.permitem", "=", permItemId));
            filters = new QFilter[]{new QFilter("id", "in", getAllHasPermModel(granted.toArray()))};
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id,reporttype", filters)) {
            ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByIndex(row.getString("reporttype"));
            if (application != null) {
                models.put(row.getLong("id"), application);
            }
        }
        return models;
    }

    public static Set<Long> getRoleModel(long userId, String entityName, ApplicationTypeEnum application) {
        // The models (entity entityName, e.g. bcm_model) the user userId was given through roles.
        return toModelIds(kd.bos.servicehelper.permission.PermissionServiceHelper.getUserHasPermDimObjs(userId, entityName), entityName);
    }

    public static Set<Long> getRoleModel(long userId, String modelEntity, ApplicationTypeEnum applicationTypeEnum, String entityId, String permItemId) {
        // The models (entity modelEntity) on which the user userId holds, through roles, the permission item permItemId of form
        // entityId in application applicationTypeEnum.
        kd.bos.entity.AppInfo app = applicationTypeEnum == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(applicationTypeEnum.getAppnum());
        return toModelIds(kd.bos.servicehelper.permission.PermissionServiceHelper.getHasPermDimObjs(userId,
                app == null ? null : app.getId(), entityId, permItemId), modelEntity);
    }

    /** The model ids of a permission result: all models of the entity when it grants every object. */
    private static Set<Long> toModelIds(kd.bos.permission.api.HasPermDimObjResult result, String modelEntity) {
        Set<Long> ids = new java.util.HashSet<>(16);
        if (result == null) {
            return ids;
        }
        if (result.hasAllDimObjPerm()) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(modelEntity, "id", new QFilter[0])) {
                ids.add(row.getLong("id"));
            }
        } else if (result.getHasPermDimObjs() != null) {
            ids.addAll(result.getHasPermDimObjs());
        }
        return ids;
    }

    /** The report-platform models the current user administers (data management). */
    public static QFilter getRptAdminModelQFilter() {
        return new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.RPT));
    }

    public static boolean isHasModelFuncPermToPage(long modelId, String entityId) {
        // Whether the current user may open form entityId in model modelId: a model administrator may; others need the
        // form's view permission item (47150e89000000ac, the id the callers use for viewing) on the model.
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return true;
        }
        kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum());
        return kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId,
                app == null ? null : app.getId(), entityId, "47150e89000000ac") != 0;
    }

    public static Object needCheckMGStatus(long userId, long modelId) {
        // Users who administer the model (root permission) see the data whatever its merge status; the others
        // must pass the merge-status check. Callers unbox the answer, so it is never null.
        return !kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }
}
