package kd.fi.bcm.business.serviceHelper;

public class ModelPermHelper {

    /** Whether the current user may use the model (administers it, or the platform). */
    public static boolean hasModelPerm(long modelId) {
        return MemberPermHelper.isModelManager(modelId);
    }
}
