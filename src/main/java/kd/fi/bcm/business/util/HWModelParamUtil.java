package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * The customer-specific parameters of a model, kept as model parameters (chosen numbers, in the
 * style of "isHwApp": "hwModelType", a HWModelTypeEnum number, and "hwFirstCustomDimIsView", "1"
 * when the first custom dimension is a view); "" when the model does not set them.
 */
public class HWModelParamUtil {

    public static String getModelType(long modelId) {
        return valueOf(modelId, "hwModelType");
    }

    public static String getModelType(Long modelId) {
        return modelId == null ? "" : getModelType(modelId.longValue());
    }

    public static String getFirstCustomDimIsView(Long modelId) {
        return modelId == null ? "" : valueOf(modelId, "hwFirstCustomDimIsView");
    }

    private static String valueOf(long modelId, String number) {
        String value = ConfigServiceHelper.getStringParam(modelId, number);
        return value == null ? "" : value;
    }
}
