package kd.fi.bcm.business.invest.helper;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class InvDynamicStockRatioHelper {
    public static void newAddSave(Set<DynamicObject> needNewSaveData) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:288; formplugin/invest/InvRelationSearchPlugin.java:2091
    }

    public static void updateDynStockRadioInfo(Set<DynamicObject> needUpdateData) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:289; formplugin/invest/InvRelationSearchPlugin.java:2093
    }

    public static Object qfBuilderQueryEffectiveList(long scenarioId, long yearId, long periodId, Set<Long> newDelOrgMemberPerm) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1438
        return null;
    }

    public static void updateDynStockRadioStatus(Set<Long> needDeleteData, String text) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:2089
    }

}
