/*
 * Expands a start member and a range code into the members that the range covers in a member tree.
 * Both chooseMethodByRange overloads work out the start member and a query scope, then hand them
 * to membersInRange. That method loads every member in the scope once, indexes the members by id
 * and by parent, and walks down from the start. One overload returns member numbers and the other
 * returns member ids, both in walk order.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class DistributionDetailsSpreadLogic {

    public DistributionDetailsSpreadLogic() {
    }

    public Set chooseMethodByRange(String memberModel, int range, Long pageDimId, String pageDimNum, String modelid, String parentField) {
        // Numbers of the members the range (RangeEnum value) covers around the dimension's root member (number pageDimNum;
        // pageDimId is the dimension id), walking the tree by the parent field parentField.
        DynamicObject start = QueryServiceHelper.queryOne(memberModel, "id",
                new QFilter("model", "=", Long.valueOf(modelid)).and(new QFilter("number", "=", pageDimNum)).toArray());
        Set<String> numbers = new java.util.LinkedHashSet<>();
        // An unknown root number yields an empty set without loading the tree.
        if (start == null) {
            return numbers;
        }
        QFilter scope = new QFilter("model", "=", Long.valueOf(modelid));
        // For the user-defined member table the scope is also narrowed to dimension pageDimId;
        // other tables are scoped by model alone.
        if (pageDimId != null && "bcm_userdefinedmembertree".equals(memberModel)) {
            scope.and(new QFilter("dimension", "=", pageDimId));
        }
        for (DynamicObject row : membersInRange(memberModel, scope, start.getLong("id"), range, parentField)) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    public Set chooseMethodByRange(String memberModel, int range, Long pageDimId, String pageDimNum, String modelid, DetailTypeEnum detailTypeEnum) {
        // Ids of the members (or property values) the range covers around member pageDimId of model pageDimNum,
        // walking the tree by the parent field modelid.
        Set<Long> ids = new java.util.LinkedHashSet<>();
        if (pageDimId == null) {
            return ids;
        }
        QFilter scope;
        // Property values are scoped to the property of the start value, which is looked up first;
        // any other table is scoped by the model id parsed from pageDimNum, and a non-numeric
        // string throws NumberFormatException.
        if ("bcm_definedpropertyvalue".equals(memberModel)) {
            DynamicObject value = QueryServiceHelper.queryOne(memberModel, "propertyid", new QFilter("id", "=", pageDimId).toArray());
            if (value == null) {
                return ids;
            }
            scope = new QFilter("propertyid", "=", value.getLong("propertyid"));
        } else {
            scope = new QFilter("model", "=", Long.valueOf(pageDimNum));
        }
        for (DynamicObject row : membersInRange(memberModel, scope, pageDimId, range, modelid)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The rows (id, number) the range covers around the start: 10 itself, 20 children, 30 itself and children,
     * 40 descendants, 50 itself and descendants, 60/90 leaf descendants, 70/110 itself and leaf descendants.
     */
    private static List<DynamicObject> membersInRange(String entity, QFilter scope, long startId, int range, String parentField) {
        Map<Long, DynamicObject> byId = new HashMap<>(64);
        Map<Long, List<Long>> children = new HashMap<>(64);
        // The whole scope is loaded in one query; children maps each parent id to the ids that
        // name it as parent, and that map is all the walk below needs.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number," + parentField, scope.toArray())) {
            byId.put(row.getLong("id"), row);
            children.computeIfAbsent(row.getLong(parentField), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        List<DynamicObject> result = new ArrayList<>();
        // Range 0 is treated like 10, the start member alone; a code not listed here, e.g. 40,
        // leaves out the start and walks all descendants.
        boolean self = range == 10 || range == 30 || range == 50 || range == 70 || range == 110 || range == 0;
        boolean onlyChildren = range == 20 || range == 30;
        boolean onlyLeaves = range == 60 || range == 70 || range == 90 || range == 110;
        if (self && byId.containsKey(startId)) {
            result.add(byId.get(startId));
        }
        if (range == 10 || range == 0) {
            return result;
        }
        // Ids are taken from the front of this list, so the walk is breadth-first: children come
        // before grandchildren.
        List<Long> stack = new ArrayList<>(children.getOrDefault(startId, new ArrayList<Long>()));
        while (!stack.isEmpty()) {
            Long id = stack.remove(0);
            List<Long> subs = children.get(id);
            boolean leaf = subs == null || subs.isEmpty();
            if ((!onlyLeaves || leaf) && byId.containsKey(id)) {
                result.add(byId.get(id));
            }
            // For 20 and 30 the children are added but never expanded; for leaf-only ranges, inner
            // members are expanded but not returned, e.g. start S with leaf A and child B (with
            // leaf C) under range 70 gives S, A, C.
            if (!onlyChildren && !leaf) {
                stack.addAll(subs);
            }
        }
        return result;
    }
}
