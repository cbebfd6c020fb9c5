package kd.fi.bcm.business.upgrade;


public class ConfigUpgradeService {

    public static Object upgradeBefore() {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
        return null;
    }

}
