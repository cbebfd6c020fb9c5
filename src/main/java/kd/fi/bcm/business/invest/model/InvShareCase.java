package kd.fi.bcm.business.invest.model;

import kd.bos.dataentity.entity.DynamicObject;


public class InvShareCase {
    public static final String ScopeEnum = "scopeenum";
    private Object id;

    public Object getId() {
        return id;
    }

    public static InvShareCase genEntityBy(DynamicObject dynamicObject) {
        // PENDING formplugin/invest/InvShareRelaListPlugin.java:341; formplugin/invest/InvShareRelaListPlugin.java:679
        return null;
    }

}
