package kd.fi.bcm.business.page.model.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;

public class DragUtil {

    public static void allDrag(IFormView arg0, Page arg1) {
        // TODO behaviour
    }

    public static String[] translateMessage(String arg0) {
        // TODO behaviour
        return null;
    }
}
