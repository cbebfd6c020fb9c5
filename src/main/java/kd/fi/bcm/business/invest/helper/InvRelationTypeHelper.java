package kd.fi.bcm.business.invest.helper;

import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.function.Consumer;
import kd.fi.bcm.common.util.QFBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.field.ComboItem;

public class InvRelationTypeHelper {

    /** Hands number, name and use flag of each of the model's static relation types to the consumer. */
    public static void consumeStaticRelationsType(Long modelId, TripleConsumer<String, ILocaleString, Boolean> consumer) {
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "number,name,status",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            consumer.accept(dy.getString("number"), new LocaleString(dy.getString("name")), "1".equals(dy.getString("status")));
        }
    }

    public static Object allPkExists(HashSet<Object> hashSet) {
        // PENDING formplugin/invest/sheet/InvSheetTemplateEditPlugin.java:1203
        return null;
    }

    public static Map<Long, String> getIdsByNumber(long modelId, Set<String> numbers) {
        // PENDING formplugin/invest/InvChangeTypeListPlugin.java:133
        return null;
    }

    /** Lets the updater change the model's relation types (by number) and saves them. */
    public static void updateStaticRelationsType(long modelId, Consumer<Map<String, DynamicObject>> updater) {
        DynamicObject[] types = BusinessDataServiceHelper.load("bcm_invrelatype", "id,number,name,status,model",
                new QFilter[]{new QFilter("model", "=", modelId)});
        Map<String, DynamicObject> byNumber = new java.util.LinkedHashMap<>();
        for (DynamicObject t : types) {
            byNumber.put(t.getString("number"), t);
        }
        updater.accept(byNumber);
        SaveServiceHelper.save(byNumber.values().toArray(new DynamicObject[0]));
    }

    /** Combo items ("name # number") of the model's relation types that the filter lets through. */
    public static List<ComboItem> getComboItems(Long modelId, Consumer<QFBuilder> filter) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        filter.accept(qf);
        List<ComboItem> items = new java.util.ArrayList<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "number,name", qf.toArray(), "number")) {
            items.add(new ComboItem(new LocaleString(dy.getString("name") + " # " + dy.getString("number")),
                    dy.getString("number")));
        }
        return items;
    }

    public static Set<String> getEnableStaticTypeNumbers(long modelId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1413
        return null;
    }

    public static boolean haveUsingStaticRlt(long modelId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1786
        return false;
    }

}
