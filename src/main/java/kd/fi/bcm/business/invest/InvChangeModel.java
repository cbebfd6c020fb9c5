package kd.fi.bcm.business.invest;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvChangeModel {

    public InvChangeModel(String text) {
        // text
    }

    public void put(String text, long modelId) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:316; formplugin/invest/InvShareChangePlugin.java:359
    }

    public Set<String> keySet() {
        // PENDING formplugin/invest/InvShareChangePlugin.java:442
        return null;
    }

    public Object get(String i) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:453; formplugin/invest/InvShareChangePlugin.java:455
        return null;
    }

    public DynamicObject genDynamicObject() {
        // PENDING formplugin/invest/InvShareChangePlugin.java:844
        return null;
    }

}
