package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

public class AdjustDimRedirectHelper {

    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String number, DynamicObject adjustment) {
        // TODO behaviour
        return null;
    }

    public static SingleF7TypeEnum getSingeF7Type(String dimNum) {
        // TODO behaviour
        return null;
    }

    public static boolean isNoSupportRedirct(String dimNum) {
        // TODO behaviour
        return false;
    }

    public static boolean isSupportRedirct(String propertyName) {
        // TODO behaviour
        return false;
    }
}
