package kd.fi.bcm.business.invest.api.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

import com.google.common.collect.Table;
import java.util.Collection;

public class InvRelationSearchHelper {

    public static void buildShowTxtAndConfig(Collection collection, Object value) {
        // PENDING formplugin/invest/InvChangeAcctExportPlugin.java:106
    }

    public static void buildShowTxtAndConfigNew(Collection collection, Object value) {
        // PENDING formplugin/invest/InvChangeAcctExportPlugin.java:110
    }

    public static Table<Integer, Long, String> analysisEachRow(String tmpConfig) {
        // PENDING formplugin/invest/InvRltEffectTempPlugin.java:235; formplugin/invest/InvRltEffectTempPlugin.java:250
        return null;
    }

    public static Object loadTemp(Table<Integer,Long,String> table, String text, Object value) {
        // PENDING formplugin/invest/InvRltEffectTempPlugin.java:239
        return null;
    }

    public static Map<Object, DynamicObject> getNewTempId2Dy(ArrayList<DynamicObject> arrayList) {
        // PENDING formplugin/invest/InvChangeAcctExportPlugin.java:87; formplugin/invest/InvRelationSearchPlugin.java:4559
        return null;
    }

    public static Object getTempAndTempNewPair(DynamicObject dynamicObject, Map<Object,DynamicObject> map, Object value) {
        // PENDING formplugin/invest/InvChangeAcctExportPlugin.java:95
        return null;
    }

    public static Object queryDataAndDoFillRowAction(List<Long> tempIds, List<Consumer<Map<Object,DynamicObject>>> fillRowActions, List<Long> tempNewIds, List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:2082; formplugin/invest/InvRelationSearchPlugin.java:3745
        return null;
    }

    public static void collectTempAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp, List<Long> tempIds, List<Consumer<Map<Object,DynamicObject>>> fillRowActions) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:2603; formplugin/invest/InvRelationSearchPlugin.java:3722
    }

    public static void collectTempNewAndFillRowAction(String tmpNewConfig, DynamicObjectCollection effectTemp, List<Long> tempNewIds, List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:2605; formplugin/invest/InvRelationSearchPlugin.java:3724
    }

    public static Map<Object, DynamicObject> getNewTempId2Dy(DynamicObjectCollection doc) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:4005
        return null;
    }

    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(DynamicObject dynaObj, Map<Object,DynamicObject> temId2Dy, Object value) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:4037; formplugin/invest/InvRelationSearchPlugin.java:4631
        return null;
    }

}
