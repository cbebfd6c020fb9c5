package kd.fi.bcm.business.bizrule;

import kd.bos.dataentity.entity.DynamicObject;

public class BizRuleCatalogServiceHelper {

    public static DynamicObject getNewBizRuleSCatalog(String arg0, String arg1, long arg2, long arg3) {
        // TODO behaviour
        return null;
    }
}
