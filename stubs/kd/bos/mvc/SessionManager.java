// Stand-in for the host platform: the signed-in session and the pages open in it, by page id.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, String> mainPageIds = new LinkedHashMap<>();
    private final String csrfToken = UUID.randomUUID().toString();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public synchronized void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized void removeView(String pageId) {
        views.remove(pageId);
    }

    public synchronized List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public synchronized void putMainPageId(String rootPageId, String mainPageId) {
        mainPageIds.put(rootPageId, mainPageId);
    }

    public synchronized String getMainPageId(String rootPageId) {
        return mainPageIds.get(rootPageId);
    }

    public String getCSRFTokenValue(String sessionId) {
        return csrfToken;
    }
}
