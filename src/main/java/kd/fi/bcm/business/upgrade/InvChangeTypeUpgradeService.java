package kd.fi.bcm.business.upgrade;


public class InvChangeTypeUpgradeService {

    public static Object upgrade() {
        // Missing: old-version data to convert does not exist in this application, so this upgrade step has nothing to do.
        return null;
    }

}
