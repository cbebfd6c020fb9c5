package kd.fi.bcm.business.epm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

public class EPMUtils {

    /** The link scheme the EPM desktop client is launched by (no caller names one; chosen in the style of an app link). */
    private static final String EPM_SCHEME = "kdepm://open";

    /**
     * The link that opens the given reports in the EPM desktop client: the application type, the model,
     * the signed-in account and user, and the report selection (ids, entity, year, period, currency,
     * scenario) as Base64 of its JSON text.
     */
    public static String getEPMUrl(String appTypeIndex, long modelId, JSONObject reportObject) {
        RequestContext context = RequestContext.get();
        String report = reportObject == null ? "" : Base64.getUrlEncoder().encodeToString(
                reportObject.toJSONString().getBytes(StandardCharsets.UTF_8));
        StringBuilder url = new StringBuilder(EPM_SCHEME);
        url.append("?apptype=").append(encode(appTypeIndex));
        url.append("&model=").append(modelId);
        if (context != null) {
            url.append("&account=").append(encode(context.getAccountId()));
            url.append("&user=").append(encode(context.getUserId()));
        }
        url.append("&report=").append(report);
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
