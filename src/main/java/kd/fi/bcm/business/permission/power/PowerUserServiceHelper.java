package kd.fi.bcm.business.permission.power;

public class PowerUserServiceHelper {

    /** Whether the current user is a power user of the model: its administrator (cached per thread). */
    public static boolean isPowerUserThreadCache(long modelId) {
        return kd.bos.cache.ThreadCache.get("bcm_poweruser_" + modelId,
                () -> kd.fi.bcm.business.serviceHelper.MemberPermHelper.isModelManager(modelId));
    }
}
