package kd.fi.bcm.business.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmFunPermissionHelper {
    public static final Map<ApplicationTypeEnum,String> APP2ADMINROLEID = java.util.Collections.emptyMap();
    public static final String USERFIELD = "user";

    public static void addPermByModel(String arg0, Map<String,List<String>> arg1, String arg2) {
        // Not done: granting function permissions by model is the host's role/permission service, which the stand-in does not model.
    }

    public static void addRootPermByUser(String arg0, String arg1) {
        // Not done: granting root permission is the host's role/permission service, which the stand-in does not model.
    }

    public static void checkPerm(String arg0, String arg1, Long arg2, Long arg3, String arg4) {
        // Arguments: operation key, form (entity) number, model, user, application. Throws when the user lacks the
        // function permission of the operation on the model; a model administrator has every permission.
        long userId = arg3 != null ? arg3 : kd.bos.context.RequestContext.get().getCurrUserId();
        if (arg2 != null && kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(arg2))) {
            return;
        }
        // The permission item of the operation, as registered for the form ("name@itemId" or the id);
        // the operation key itself when none is registered.
        Map<String,String> items = kd.fi.bcm.business.permission.cache.BcmPermSingleModel.getInstance().getPermitem().get(arg1);
        String permItemId = items == null ? null : items.get(arg0);
        if (permItemId == null || permItemId.isEmpty()) {
            permItemId = arg0;
        } else if (permItemId.contains("@")) {
            permItemId = permItemId.substring(permItemId.indexOf('@') + 1);
        }
        kd.bos.entity.AppInfo app = arg4 == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(arg4);
        String appId = app == null ? arg4 : app.getId();
        int permission = kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model",
                arg2 == null ? 0L : arg2, appId, arg1, permItemId);
        if (permission == 0) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "您没有此操作权限。", "BcmFunPermissionHelper_0", "fi-bcm-business"));
        }
    }

    public static Set<Long> getAllHasPermModel(QFilter[] arg0) {
        // Not done: the model-permission scheme entity behind this query is not named by any caller.
        return null;
    }

    public static Map<ApplicationTypeEnum,Set<Long>> getEffectiveByPermModel(String arg0) {
        // Not done: the model-permission scheme entity (models granted per form and application) is not named by any caller.
        return null;
    }

    public static Set<Long> getEffectiveByPermModel(String arg0, ApplicationTypeEnum arg1) {
        // Not done: the model-permission scheme entity (models granted per form and application) is not named by any caller.
        return null;
    }

    public static Set<Long> getFuncAuthModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4, boolean arg5, boolean arg6) {
        // Not done: the grant-permission (authorise) data of the host's permission service is not in the host stand-in.
        return null;
    }

    public static Set<Long> getFuncAuthModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4, Boolean arg5, Boolean arg6) {
        // Not done: the grant-permission (authorise) data of the host's permission service is not in the host stand-in.
        return null;
    }

    public static Set<Long> getRoleModel(long arg0, String arg1, ApplicationTypeEnum arg2) {
        // The models (entity arg1, e.g. bcm_model) the user arg0 was given through roles.
        return toModelIds(kd.bos.servicehelper.permission.PermissionServiceHelper.getUserHasPermDimObjs(arg0, arg1), arg1);
    }

    public static Set<Long> getRoleModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4) {
        // The models (entity arg1) on which the user arg0 holds, through roles, the permission item arg4 of form
        // arg3 in application arg2.
        kd.bos.entity.AppInfo app = arg2 == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(arg2.getAppnum());
        return toModelIds(kd.bos.servicehelper.permission.PermissionServiceHelper.getHasPermDimObjs(arg0,
                app == null ? null : app.getId(), arg3, arg4), arg1);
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

    public static QFilter getRptAdminModelQFilter() {
        // Not done: which models a report administrator manages is not shown by any caller.
        return null;
    }

    public static boolean isHasModelFuncPermToPage(long arg0, String arg1) {
        // Whether the current user may open form arg1 in model arg0: a model administrator may; others need the
        // form's view permission item (47150e89000000ac, the id the callers use for viewing) on the model.
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        if (kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(arg0))) {
            return true;
        }
        kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum());
        return kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model", arg0,
                app == null ? null : app.getId(), arg1, "47150e89000000ac") != 0;
    }

    public static Object needCheckMGStatus(long userId, long modelId) {
        // Users who administer the model (root permission) see the data whatever its merge status; the others
        // must pass the merge-status check. Callers unbox the answer, so it is never null.
        return !kd.fi.bcm.business.serviceHelper.MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }
}
