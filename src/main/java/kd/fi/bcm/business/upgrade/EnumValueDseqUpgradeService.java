package kd.fi.bcm.business.upgrade;


public class EnumValueDseqUpgradeService {

    public static Object upgrade() {
        // PENDING formplugin/model/transfer/DimImportUpgradeHelper.java:16
        return null;
    }

}
