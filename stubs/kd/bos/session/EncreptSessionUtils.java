// Stand-in for the host platform: adds the session's ticket to a URL that is called on behalf of the user.
package kd.bos.session;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String token = SessionManager.getCSRFTokenValue(RequestContext.getOrCreate().getGlobalSessionId());
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "kd_cs_ticket=" + token;
    }
}
