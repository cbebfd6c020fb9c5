/*
 * Defines the keys of the Excel request map (method name, parameters, gzip flag and application
 * id) and two fixed lists of method names kept as whitelists.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.List;

public class ExcelConstant {
    private ExcelConstant() {

    }

    public static final String METHOD_NAME = "method";
    public static final String PARAM = "param";
    public static final String IS_GZIP = "isGzip";
    public static final String APP_ID = "AppId";

    // 白名单
    protected static final List<String> CHECK_CM_MODEL_WHITELIST = Arrays.asList("getEpmServerVersion", "getModelList",
            "getUserInfo", "checkLicense", "LicenseCheckResult");
    protected static final List<String> CHECK_FIDM_MODEL_WHITELIST = Arrays.asList("getModels", "getCharts", "getGlobalLongId", "checkLicense");
}
