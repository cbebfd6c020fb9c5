/*
 * Helpers for enum values: looking up import template keys by number, rebuilding the leaf flag and
 * long number of every value under one enum item, and picking the next sequence number under a
 * parent from a cache of sequence numbers.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.enums.EnumValueDBCache;

import org.apache.commons.collections.CollectionUtils;

public class EnumUtils {

    /**
     * Returns the primary keys of import templates whose number equals the given value.
     */
    public static List<Object> getPreTemplateOfEnum(String preEntityNameImp) {
        QFilter qFilter = new QFilter("number", "=", preEntityNameImp);
        return QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",
                new QFilter[]{qFilter}, "", -1);
    }

    /**
     * Zero for either id means there is nothing to rebuild, and the call returns without querying.
     */
    public static void buildIsLeafAndLnumberAllEnumValue(long modelId, long enumItemId) {
        if (modelId == 0 || enumItemId == 0) {
            return;
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("enumitemid", "=", enumItemId);
        DynamicObject[] enumValues = BusinessDataServiceHelper.load("bcm_enumvalue_new",
                "id, number, parent, isleaf, longnumber, level", qf.toArray());

        if (enumValues == null || enumValues.length == 0) {
            return;
        }

        //对枚举值按照层级进行升序排序
        List<DynamicObject> enumValuesSorted = Arrays.stream(enumValues).sorted(Comparator.comparing(x -> x.getLong("level"))).collect(Collectors.toList());

        // Every id that appears as some value's parent is collected here, and only those values
        // get isleaf "0".
        Set<Long> pIds = Arrays.stream(enumValues).filter(x -> x.get("parent") != null).map(y -> y.getDynamicObject("parent").getLong("id")).collect(Collectors.toSet());

        Map<Long, String> id2Longnumbers = new HashMap<>(128);

        // Values are handled in ascending level order, so each parent's long number is already in
        // the map when its children are reached.
        for (DynamicObject enumValue : enumValuesSorted) {
            long id = enumValue.getLong("id");
            if (pIds.contains(id)) {
                //存在子节点
                enumValue.set("isleaf", "0");
            } else {
                //不存在子节点
                enumValue.set("isleaf", "1");
            }

            DynamicObject parent = enumValue.getDynamicObject("parent");
            String number = enumValue.getString("number");
            String longnumber = "";
            if (parent == null) {
                enumValue.set("longnumber", number);
                longnumber = number;
            } else {
                long pId = parent.getLong("id");
                //父节点不为空的情况下取 父节点id作为key
                longnumber = id2Longnumbers.get(pId) + '!' + number;
                enumValue.set("longnumber", longnumber);
            }

            id2Longnumbers.put(id, longnumber);
        }
        //保存修改
        SaveServiceHelper.save(enumValuesSorted.toArray(new DynamicObject[0]));
    }


    /**
     * Returns 1 when the parent has no cached sequence numbers, otherwise the highest one plus one.
     */
    public static int getAndIncreDseqOfEnum(long parentId) {
        LinkedHashSet<Integer> enumDseqs = EnumValueDBCache.getpId2Dseqs().get(parentId);
        if (CollectionUtils.isEmpty(enumDseqs)) {
            //如果为空则为1
            return new AtomicInteger(1).get();
        }
        // After sorting, the last element is the largest, so {3, 1, 5} gives 5 + 1 = 6.
        List<Integer> dseqs = enumDseqs.stream().sorted().collect(Collectors.toList());
        AtomicInteger ato = new AtomicInteger(dseqs.get(dseqs.size() - 1));
        return ato.incrementAndGet();
    }
}
