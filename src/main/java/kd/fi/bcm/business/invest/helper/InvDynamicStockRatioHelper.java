package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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

    public static DynamicObjectCollection loadGroupChangeTypeRelation(long id, long id2, long id3, List<Object> list, Collection<Long> collection, Object value) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:150
        return null;
    }

    public static Object loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId, List<Object> list, Long selectedOrgId, Object selectFields) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3983
        return null;
    }

    public static Object loadGroupChangeTypeRelation(long id, long id2, long id3, ArrayList<String> arrayList, Long value, Object value2) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3985
        return null;
    }

}
