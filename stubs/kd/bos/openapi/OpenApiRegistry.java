// Stand-in for the host platform: the open API registry's settings of each API, by its URL: whether the API checks
// the caller's permission (setting openapi.auth.<url>, on unless set to false).
package kd.bos.openapi;

import kd.bos.context.RequestContext;

public class OpenApiRegistry {

    public static boolean isAuthChecked(String apiUrl) {
        return !"false".equalsIgnoreCase(RequestContext.settings().getProperty("openapi.auth." + apiUrl, "true").trim());
    }
}
