package kd.fi.bcm.business.invest;

import kd.bos.dataentity.entity.DynamicObject;

public class InvShareRelaModel {

    public InvShareRelaModel(String text) {
        // text
    }

    public void put(String text, long modelId) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:414; formplugin/invest/InvShareChangePlugin.java:423
    }

    public DynamicObject genDynamicObject() {
        // PENDING formplugin/invest/InvShareChangePlugin.java:813
        return null;
    }

}
