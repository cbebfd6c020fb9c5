// Stand-in for the host platform: the user's session: main page ids and the CSRF token.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class SessionManager {
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, String> mainPageIds = new ConcurrentHashMap<>();
    private final String csrfToken = UUID.randomUUID().toString().replace("-", "");

    public static SessionManager getCurrent() {
        return SESSIONS.computeIfAbsent(RequestContext.getOrCreate().getGlobalSessionId(), k -> new SessionManager());
    }

    public static String getCSRFTokenValue(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, k -> new SessionManager()).csrfToken;
    }

    /** Records that the page belongs to the given main page. */
    public void putMainPageId(String pageId, String mainPageId) {
        mainPageIds.put(pageId, mainPageId);
    }

    public String getMainPageId(String pageId) {
        return mainPageIds.get(pageId);
    }
}
