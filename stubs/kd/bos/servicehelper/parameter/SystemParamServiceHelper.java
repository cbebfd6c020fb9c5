// Stand-in for the host platform: system and application parameters, from the settings file
// ("param.<app>.<name>=value"; "param.showStackTrace").
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(RequestContext.settings().getProperty("param.showStackTrace", "false"));
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        Properties p = RequestContext.settings();
        String prefix = "param." + appParam.getAppId() + ".";
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                params.put(key.substring(prefix.length()), p.getProperty(key));
            }
        }
        return params;
    }
}
