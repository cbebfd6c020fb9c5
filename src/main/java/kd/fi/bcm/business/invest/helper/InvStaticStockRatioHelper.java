package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvStaticStockRatioHelper {
    public static void newAddSave(Set<DynamicObject> needNewSaveData) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:317
    }

    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:318
    }

    public static DynamicObjectCollection loadRelationByF7(long id, long id2, long id3, long id4, Collection<Long> collection, Object value) {
        // PENDING formplugin/invest/InvRelationSearchImportNewPlugin.java:454
        return null;
    }

}
