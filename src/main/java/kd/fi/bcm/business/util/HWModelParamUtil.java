package kd.fi.bcm.business.util;


public class HWModelParamUtil {

    public static String getModelType(long modelId) {
        // Missing: the customer-specific model parameters (model type, first custom dimension view) are not stored anywhere in this repo.
        return "";
    }

    public static String getModelType(Long modelId) {
        // Missing: the customer-specific model parameters (model type, first custom dimension view) are not stored anywhere in this repo.
        return "";
    }

    public static String getFirstCustomDimIsView(Long modelId) {
        // Missing: the customer-specific model parameters (model type, first custom dimension view) are not stored anywhere in this repo.
        return "";
    }

}
