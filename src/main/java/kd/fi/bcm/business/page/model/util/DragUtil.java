package kd.fi.bcm.business.page.model.util;

import java.util.Collections;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;

public class DragUtil {

    public static void allDrag(IFormView view, Page page) {
        // The client is told that every area takes drops and every element can be dragged.
        for (Area area : page.getAreaList()) {
            view.updateControlMetadata(area.getSign(), Collections.singletonMap("droppable", Boolean.TRUE));
            for (Element element : area.getElementListList()) {
                view.updateControlMetadata(element.getSign(), Collections.singletonMap("draggable", Boolean.TRUE));
            }
        }
    }

    public static String[] translateMessage(String eventArgs) {
        // A drop event's arguments as a JSON-like array of quoted strings, e.g. ["target","source"]:
        // brackets and the quotes around each item are removed.
        if (eventArgs == null) {
            return new String[0];
        }
        String text = eventArgs.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.isEmpty()) {
            return new String[0];
        }
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            String item = msg[i].trim();
            if (item.length() >= 2 && item.startsWith("\"") && item.endsWith("\"")) {
                item = item.substring(1, item.length() - 1);
            }
            msg[i] = item;
        }
        return msg;
    }
}
