package kd.fi.bcm.business.page.model.util;

import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Page;

public class PageManageUtil {

    public static Area findAreaByUserDefindSign(Page page, String sign) {
        // The first area of the page whose user-defined sign is sign.
        if (page == null || sign == null) {
            return null;
        }
        for (Area area : page.getAreaList()) {
            if (sign.equals(area.getUserDefindSign())) {
                return area;
            }
        }
        return null;
    }
}
