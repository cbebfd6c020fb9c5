package kd.fi.bcm.business.upgrade;


public class ConfigUpgradeService {

    public static Object upgradeBefore() {
        // PENDING formplugin/config/ConfigListPlugin.java:174
        return null;
    }

}
