package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

public class PageManageUtil {

    public static Area findAreaByUserDefindSign(Page arg0, String arg1) {
        // The first area of the page whose user-defined sign is arg1.
        if (arg0 == null || arg1 == null) {
            return null;
        }
        for (Area area : arg0.getAreaList()) {
            if (arg1.equals(area.getUserDefindSign())) {
                return area;
            }
        }
        return null;
    }
}
