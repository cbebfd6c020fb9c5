package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

public class AdjustDimRedirectHelper {

    public static IDNumberTreeNode getParentRedirectChildMember(long arg0, String arg1, DynamicObject arg2) {
        // TODO behaviour
        return null;
    }

    public static SingleF7TypeEnum getSingeF7Type(String arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean isNoSupportRedirct(String arg0) {
        // TODO behaviour
        return false;
    }

    public static boolean isSupportRedirct(String arg0) {
        // TODO behaviour
        return false;
    }
}
