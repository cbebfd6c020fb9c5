/*
 * Maps "dimension number|member number" to the enum item bound to each member of a model that has
 * one, across five member entities. Each distinct enum item id is loaded once from bcm_enumvalue
 * per call, and every member bound to that item gets the same MemberEnum instance.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnumItemServiceHelper {

    public static Map<String,MemberEnum> getAllEnumDimensionMember(Long modelId) {
        // "dimension number|member number" -> the enum item of each member of the model that has one (account,
        // scenario, change type, user-defined and extension members), with the item's values in dseq order.
        Map<String, MemberEnum> result = new HashMap<>(64);
        Map<Long, MemberEnum> items = new HashMap<>(16);
        String[] entities = {"bcm_accountmembertree", "bcm_scenemembertree", "bcm_changetypemembertree", "bcm_userdefinedmembertree", "bcm_structofextend"};
        for (String entity : entities) {
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("enumitem", "!=", 0L));
            for (DynamicObject member : QueryServiceHelper.query(entity, "number,enumitem,dimension.number dimnumber", filter.toArray())) {
                long item = member.getLong("enumitem");
                // The query already excludes 0; rows whose enumitem still reads as 0 are skipped
                // here, so no item is ever loaded for id 0.
                if (item == 0L) {
                    continue;
                }
                MemberEnum memberEnum = items.computeIfAbsent(item, EnumItemServiceHelper::loadEnumItem);
                // put overwrites: a later entity's member with the same dimension and member
                // number replaces an earlier entry.
                result.put(member.getString("dimnumber") + "|" + member.getString("number"), memberEnum);
            }
        }
        return result;
    }

    private static MemberEnum loadEnumItem(Long itemId) {
        List<Enumvalue> values = new ArrayList<>();
        // Values are read in dseq order, which becomes the order of the EnumItem list; an item
        // with no values yields an empty list, not null.
        for (DynamicObject v : QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue,name,dseq", new QFilter("enumitemid", "=", itemId).toArray(), "dseq")) {
            values.add(new Enumvalue(v.getLong("id"), v.getString("enumvalue"), v.getString("name")));
        }
        return new MemberEnum(new MemberEnum.EnumItem(values));
    }
}
