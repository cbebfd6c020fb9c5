/*
 * Static helpers that tell whether the current user administers models, in general or for one
 * application, and that build the comma-separated ids of the models the user may access for an
 * entity. Every check defers to MemberPermHelper or BcmFunPermissionHelper.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * <p>维度体系权限公共类</p>
 *
 */
public class ModelPermCommon {
    /**
     * form入参：维度ids
     */
    public static final String FORMSHOW_DIMENSIONOBJIDS = "FormShowParam_dimensionObjIds";
    public static final String PERTIP = "formShowParm_show_unableInfo";

    /**
     * 判断是否系统管理员
     */
    public static boolean isSysAdmin() {
        // Returns true when the user's limited model set is non-null and non-empty, and false
        // otherwise.
        Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
        if (models != null && models.size() > 0) return true;
        return false;
    }

    /**
     * 判断是否FIDM体系管理员
     */
    public static boolean isFidmAdmin() {
        return !CollectionUtils.isEmpty(MemberPermHelper.getFidmModelAdmin());
    }

    /**
     * True when the user administers at least one dimension model of the FAR application.
     */
    public static boolean isFarAdmin() {
        return !CollectionUtils.isEmpty(MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum()));
    }

    /**
     * A manager of the given application passes at once. A null application, or one the user does
     * not manage, falls back to the check for any administered model.
     */
    public static boolean isSysAdmin(ApplicationTypeEnum application) {
        if (application != null && MemberPermHelper.isManager(application)) return true;
        return isSysAdmin();
    }

    /**
     * 获取有权限的体系Id
     * 根据实体获取
     *
     * @param appId
     * @param entity
     * @return 逗号分隔的体系Id，没有时返回"0"
     */
    public static String getModelScop(String appId, String entity) {
        ApplicationTypeEnum application = ApplicationTypeEnum.getEnumByNumber(appId);
        // The result unions three sets: models granted through function permission on the entity,
        // models the user administers, and models reached through the user's roles on bcm_model or
        // fidm_model.
        Set<Long> ids = BcmFunPermissionHelper.getEffectiveByPermModel(entity, application);
        String entityName = "bcm_model";
        Set<Long> manageModelids;
        if (ApplicationTypeEnum.isFIDM(application) || ApplicationTypeEnum.isFAR(application)) {
            entityName = "fidm_model";
            manageModelids = MemberPermHelper.getDisModelAdmin(application.getAppnum());
        } else {
            //维度体系管理员
            manageModelids = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.getEnumByNumber(appId));
        }
        //维度体系授权用户
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), entityName, application);
        ids.addAll(manageModelids);
        ids.addAll(perRoleids);
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(',');
        }
        // Example: ids {5,7} build "5,7," and the trailing comma is cut to give "5,7", in set
        // iteration order. An empty union yields "0".
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(","));
        }
        return "0";
    }
}
