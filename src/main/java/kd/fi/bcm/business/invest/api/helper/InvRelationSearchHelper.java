package kd.fi.bcm.business.invest.api.helper;

import kd.fi.bcm.business.invest.function.TripleConsumer;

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

    /**
     * Shows the templates of the collection (rows with number and name): the display text
     * "number name" joined by ";", the configuration (ids) and the numbers, handed to the consumer.
     */
    public static void buildShowTxtAndConfig(Collection collection, TripleConsumer<String, String, String> consumer) {
        buildTxt(collection, consumer);
    }

    /** As buildShowTxtAndConfig, for the templates that take effect newly. */
    public static void buildShowTxtAndConfigNew(Collection collection, TripleConsumer<String, String, String> consumer) {
        buildTxt(collection, consumer);
    }

    private static void buildTxt(Collection<?> rows, TripleConsumer<String, String, String> consumer) {
        java.util.StringJoiner txt = new java.util.StringJoiner(";");
        java.util.StringJoiner ids = new java.util.StringJoiner(",");
        java.util.StringJoiner numbers = new java.util.StringJoiner(",");
        if (rows != null) {
            for (Object o : rows) {
                if (o instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) o;
                    txt.add(dy.getString("number") + " " + dy.getString("name"));
                    ids.add(String.valueOf(dy.getPkValue()));
                    numbers.add(dy.getString("number"));
                }
            }
        }
        consumer.accept(txt.toString(), ids.toString(), numbers.toString());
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

    /**
     * The elimination templates of the row's investment relation (its "invelimtemplate" ids and its
     * "effectnewtemp" numbers), the latter found by number and group through finder.
     */
    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(DynamicObject row,
            Map<Object, DynamicObject> templatesById, java.util.function.BiFunction<Long, String, DynamicObject> finder) {
        DynamicObjectCollection temps = new DynamicObjectCollection();
        DynamicObjectCollection newTemps = new DynamicObjectCollection();
        String ids = row.getDataEntityType().getProperty("invelimtemplates") != null ? row.getString("invelimtemplates") : null;
        if (ids != null) {
            for (String id : ids.split(",")) {
                DynamicObject t = id.trim().isEmpty() ? null : templatesById.get(Long.valueOf(id.trim()));
                if (t != null) {
                    temps.add(t);
                }
            }
        }
        String numbers = row.getDataEntityType().getProperty("effectnewtempnumbers") != null
                ? row.getString("effectnewtempnumbers") : null;
        if (numbers != null) {
            for (String number : numbers.split(",")) {
                DynamicObject t = number.trim().isEmpty() ? null : finder.apply(0L, number.trim());
                if (t != null) {
                    newTemps.add(t);
                }
            }
        }
        return Pair.onePair(temps, newTemps);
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


}
