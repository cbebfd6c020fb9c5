package kd.fi.bcm.business.upgrade;


public class InvChangeTypeUpgradeService {

    public static Object upgrade() {
        // PENDING formplugin/invest/InvShareRelaListPlugin.java:620
        return null;
    }

}
