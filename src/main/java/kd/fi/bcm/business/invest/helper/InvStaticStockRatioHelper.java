package kd.fi.bcm.business.invest.helper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvStaticStockRatioHelper {
    public static void newAddSave(Set<DynamicObject> needNewSaveData) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:317
    }

    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:318
    }

}
