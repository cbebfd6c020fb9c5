// Stand-in for the host platform: the web socket push server. An open page's browser holds a socket on the channel
// (identify type) that the page's custom component was given (its data's "identifytype"); a message pushed on the
// channel reaches each such page as its component's custom event, the message text as the event's argument.
package kd.bos.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public class WebSocketPushServer {

    /** Whether a page open in the session holds a socket on the channel. */
    public static boolean isAlive(String identifyType) {
        return !subscribers(identifyType).isEmpty();
    }

    /** Pushes the message to the pages on the channel; returns how many it reached (none: it is dropped). */
    public static int push(String identifyType, String message) {
        List<Object[]> pages = subscribers(identifyType);
        for (Object[] page : pages) {
            ((AbstractFormView) page[0]).customEvent((String) page[1], "message", message);
        }
        return pages.size();
    }

    /** The open pages (view, component key) whose custom component was given the channel. */
    private static List<Object[]> subscribers(String identifyType) {
        List<Object[]> pages = new ArrayList<>();
        for (IFormView view : SessionManager.getCurrent().getViews()) {
            if (!(view instanceof AbstractFormView) || ((AbstractFormView) view).isClosed()) {
                continue;
            }
            for (Map.Entry<String, Control> control : ((AbstractFormView) view).getControls().entrySet()) {
                Object data = control.getValue() instanceof CustomControl ? ((CustomControl) control.getValue()).getData() : null;
                if (data instanceof Map && identifyType != null && identifyType.equals(((Map<?, ?>) data).get("identifytype"))) {
                    pages.add(new Object[] { view, control.getKey() });
                }
            }
        }
        return pages;
    }
}
