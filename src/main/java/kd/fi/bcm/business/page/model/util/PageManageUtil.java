package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

public class PageManageUtil {

    public static Area findAreaByUserDefindSign(Page arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
