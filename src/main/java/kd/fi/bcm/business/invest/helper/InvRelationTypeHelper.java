package kd.fi.bcm.business.invest.helper;

import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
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
    /** As the three-argument form, also passing each type's row index (0, 1, 2, ...). */
    public static void consumeStaticRelationsType(Long modelId, QuadraConsumer<String, ILocaleString, Boolean, Integer> consumer) {
        int[] i = {0};
        consumeStaticRelationsType(modelId, (TripleConsumer<String, ILocaleString, Boolean>) (n, name, use) -> consumer.accept(n, name, use, i[0]++));
    }

    public static void consumeStaticRelationsType(Long modelId, TripleConsumer<String, ILocaleString, Boolean> consumer) {
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "number,name,status",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            consumer.accept(dy.getString("number"), new LocaleString(dy.getString("name")), "1".equals(dy.getString("status")));
        }
    }

    /** Whether every id is a stored relation type (bcm_invrelatype). */
    public static boolean allPkExists(Set<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        Set<Long> found = new HashSet<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            found.add(dy.getLong("id"));
        }
        for (Object id : ids) {
            if (id == null || !found.contains(Long.valueOf(id.toString()))) {
                return false;
            }
        }
        return true;
    }

    /** Relation type id -> number, for the model's types with these numbers. */
    public static Map<Long, String> getIdsByNumber(long modelId, Set<String> numbers) {
        Map<Long, String> map = new java.util.LinkedHashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "id,number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)})) {
            map.put(dy.getLong("id"), dy.getString("number"));
        }
        return map;
    }

    /**
     * The relation types (id, number, name, categorized, status) among the rows (each row's type id
     * taken by idOf) that belong to the catalog, in the rows' order.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection categorizedRelationDysInIds(java.util.Collection<DynamicObject> rows,
            kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum catalog,
            java.util.function.Function<DynamicObject, Long> idOf) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        if (rows != null) {
            for (DynamicObject r : rows) {
                ids.add(idOf.apply(r));
            }
        }
        kd.bos.dataentity.entity.DynamicObjectCollection found = QueryServiceHelper.query("bcm_invrelatype",
                "id,number,name,categorized,status", new QFilter[]{new QFilter("id", "in", ids),
                        new QFilter("categorized", "=", catalog.getCode())});
        Map<Long, DynamicObject> byId = new java.util.HashMap<>();
        for (DynamicObject dy : found) {
            byId.put(dy.getLong("id"), dy);
        }
        kd.bos.dataentity.entity.DynamicObjectCollection ordered = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                ordered.add(byId.get(id));
            }
        }
        return ordered;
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

    /** The numbers of the model's relation types that are in use (status "1"). */
    public static Set<String> getEnableStaticTypeNumbers(long modelId) {
        Set<String> numbers = new java.util.LinkedHashSet<>();
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelatype", "number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            numbers.add(dy.getString("number"));
        }
        return numbers;
    }

    /** Whether the model has a relation type in use. */
    public static boolean haveUsingStaticRlt(long modelId) {
        return !getEnableStaticTypeNumbers(modelId).isEmpty();
    }

}
