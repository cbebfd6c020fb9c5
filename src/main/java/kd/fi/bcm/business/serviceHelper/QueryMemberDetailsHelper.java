package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class QueryMemberDetailsHelper {

    public static Set<Long> change2BaseMember(Set<Long> orgSet) {
        // Share members of the organisation tree are replaced, in the given set, by their base member (copyfrom).
        if (orgSet == null) {
            return new HashSet<>();
        }
        if (orgSet.isEmpty()) {
            return orgSet;
        }
        Set<Long> base = new HashSet<>(orgSet.size());
        Set<Long> found = new HashSet<>(orgSet.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom", new QFilter("id", "in", new ArrayList<>(orgSet)).toArray())) {
            long id = row.getLong("id");
            long copyfrom = row.get("copyfrom") == null ? 0L : row.getLong("copyfrom");
            found.add(id);
            base.add(copyfrom != 0L ? copyfrom : id);
        }
        for (Long id : orgSet) {
            if (!found.contains(id)) {
                base.add(id);
            }
        }
        orgSet.clear();
        orgSet.addAll(base);
        return orgSet;
    }

    public static Set<Long> change2BaseMember(HashSet<Long> orgSet) {
        return change2BaseMember((Set<Long>) orgSet);
    }

    public static DynamicObject getDefinedPropertyById(Long memberId) {
        if (memberId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(memberId, "bcm_definedpropertyvalue");
    }

    public static List<DynamicObject> getDefinedPropertyByIds(Set<Long> collect) {
        return getDefinedPropertyByIds(collect == null ? new ArrayList<Long>() : new ArrayList<>(collect));
    }

    public static List<DynamicObject> getDefinedPropertyByIds(List<Long> collect) {
        List<DynamicObject> result = new ArrayList<>();
        if (collect == null || collect.isEmpty()) {
            return result;
        }
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_definedpropertyvalue", "id,number,name,propertyid", new QFilter("id", "in", collect).toArray())) {
            result.add(dy);
        }
        return result;
    }

    public static Map<String, Long> getDetailNumbers(String memberEntityNumber, long memberId, int scope, String modelid, DetailTypeEnum detailTypeEnum) {
        // number -> id of the members a member and range cover in the model.
        Map<String, Long> number2Id = new java.util.LinkedHashMap<>(16);
        new MembRangeItem(memberEntityNumber, memberId, null, scope, false, Long.valueOf(modelid)).matchItems(i -> number2Id.put(i.getNumber(), i.getId()));
        return number2Id;
    }

    public static Set<Long> getMemberIdsByDefinedRange(String entity, long member, int range, String model, DetailTypeEnum detailTypeEnum) {
        return getMemberIdsByDefinedRange(entity, member, null, range, model, detailTypeEnum);
    }

    public static Set<Long> getMemberIdsByDefinedRange(String membermodel, long propertyvalueId, String propertyvalueNumber, int range, String modelid, DetailTypeEnum detailTypeEnum) {
        // Members of the entity in the model that carry the property value (or, by the range, its sub-values)
        // in one of their dpropertyid1..10 fields; for the property value entity itself, the values in range.
        Set<Long> valueIds = definedValueIdsInRange(propertyvalueId, range);
        if ("bcm_definedpropertyvalue".equals(membermodel)) {
            return valueIds;
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : queryMembersByDefinedValues(membermodel, valueIds, modelid, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Collection<? extends String> getMemberIdsByDefinedRange4Number(String uqCode, long valueId, String memberNumber, int rangeId, String modelId, DetailTypeEnum detailTypeEnum) {
        Set<Long> valueIds = definedValueIdsInRange(valueId, rangeId);
        Set<String> numbers = new LinkedHashSet<>(16);
        if ("bcm_definedpropertyvalue".equals(uqCode)) {
            for (DynamicObject row : QueryServiceHelper.query(uqCode, "number", new QFilter("id", "in", new ArrayList<>(valueIds)).toArray())) {
                numbers.add(row.getString("number"));
            }
            return numbers;
        }
        for (DynamicObject row : queryMembersByDefinedValues(uqCode, valueIds, modelId, "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    public static Map<String,Object> getMemberIdsByRange(String entityName, Long memberId, String number, int scopeValue, String modelId) {
        // "ids" -> member ids (as text), "numbers" -> member numbers, "num2Ids" -> number to id.
        Set<String> ids = new LinkedHashSet<>(16);
        Set<String> numbers = new LinkedHashSet<>(16);
        Map<String, Long> num2Ids = new HashMap<>(16);
        new MembRangeItem(entityName, memberId, number, scopeValue, false, Long.valueOf(modelId)).matchItems(i -> {
            ids.add(String.valueOf(i.getId()));
            numbers.add(i.getNumber());
            num2Ids.put(i.getNumber(), i.getId());
        });
        Map<String, Object> result = new HashMap<>(4);
        result.put("ids", ids);
        result.put("numbers", numbers);
        result.put("num2Ids", num2Ids);
        return result;
    }

    public static Set<Long> queryMemberIdsByListData(long modelId, String entity, List<Map<String,String>> rows) {
        // The ids of the model's members of the entity whose numbers the list rows carry under "number".
        Set<Long> ids = new LinkedHashSet<>(16);
        if (rows == null || rows.isEmpty()) {
            return ids;
        }
        List<String> numbers = new ArrayList<>(rows.size());
        for (Map<String, String> row : rows) {
            if (row != null && row.get("number") != null) {
                numbers.add(row.get("number"));
            }
        }
        if (numbers.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Set<Long> queryMemberIdsByRangeOfExt(String memberType, long memberId, int range, String modelid, DetailTypeEnum detailType) {
        // Extension structure members: the range is read on the same member tree as other members.
        return queryMemberIdsByRange(memberType, memberId, range, modelid, detailType);
    }

    public static DynamicObject queryOrgMemberDateById(Object orgId) {
        if (orgId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,isleaf,parent,longnumber,level",
                new QFilter("id", "=", Long.valueOf(orgId.toString())).toArray());
    }

    /** The ids of the members a member and range (RangeEnum value) cover in the model. */
    public static Set<Long> queryMemberIdsByRange(String entity, long memberId, int range, String modelId, DetailTypeEnum detailType) {
        Set<Long> ids = new LinkedHashSet<>(16);
        new MembRangeItem(entity, memberId, null, range, false, Long.valueOf(modelId)).matchItems(i -> ids.add(i.getId()));
        return ids;
    }

    /** The numbers of the members a member and range cover in the model. */
    public static Set<String> queryMemberNumbersByRange(String entity, long memberId, String memberNumber, int range, String modelId, DetailTypeEnum detailType) {
        Set<String> numbers = new LinkedHashSet<>(16);
        new MembRangeItem(entity, memberId, memberNumber, range, false, Long.valueOf(modelId)).matchItems(i -> numbers.add(i.getNumber()));
        return numbers;
    }

    /** The rows (id, number, name) of the members a member and range cover in the model. */
    public static List<DynamicObject> queryMemberByRange(String entity, Long memberId, int range, String modelId, DetailTypeEnum detailType) {
        List<Long> ids = new ArrayList<>(queryMemberIdsByRange(entity, memberId, range, modelId, detailType));
        return new ArrayList<>(QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /** A shared member's base member (copyfrom), or the member itself. */
    public static long getBaseMemberId(long memberId, String entity) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "copyfrom", new QFilter[]{new QFilter("id", "=", memberId)});
        if (row == null || row.get("copyfrom") == null || row.getLong("copyfrom") == 0L) {
            return memberId;
        }
        return row.getLong("copyfrom");
    }

    /** The base member of a member, with the given fields. */
    public static DynamicObject getBaseMember(Long memberId, String entity, String[] fields) {
        long baseId = getBaseMemberId(memberId, entity);
        return QueryServiceHelper.queryOne(entity, String.join(",", fields), new QFilter[]{new QFilter("id", "=", baseId)});
    }

    /**
     * Members covered by a range on a custom property value, within a consolidation scheme
     * (member id -> range). Not supported: the model keeps no link from members to property
     * values that could be read here.
     */
    public static java.util.Map<Long, Integer> getMemberIdsByRange(String entity, long propertyValueId, String propertyValueNumber, int range, long modelId, Long schemeId) {
        throw new UnsupportedOperationException("member ranges on custom property values are not supported");
    }

    /** The members a member and range cover: "ids" -> their ids (as text), "numbers" -> their numbers. */
    public static java.util.Map<String, Set<String>> getMemberIdsByRange(String entity, long memberId, String memberNumber, int range, String modelId, DetailTypeEnum detailType) {
        Set<String> ids = new LinkedHashSet<>(16);
        Set<String> numbers = new LinkedHashSet<>(16);
        new MembRangeItem(entity, memberId, memberNumber, range, false, Long.valueOf(modelId)).matchItems(i -> {
            ids.add(String.valueOf(i.getId()));
            numbers.add(i.getNumber());
        });
        java.util.Map<String, Set<String>> result = new java.util.HashMap<>(4);
        result.put("ids", ids);
        result.put("numbers", numbers);
        return result;
    }

    /** The property value and, by the range (RangeEnum value), its sub-values of the same property. */
    private static Set<Long> definedValueIdsInRange(long valueId, int range) {
        Set<Long> result = new LinkedHashSet<>(16);
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,propertyid", new QFilter("id", "=", valueId).toArray());
        if (value == null) {
            return result;
        }
        boolean self = range == 10 || range == 30 || range == 50 || range == 70 || range == 110 || range == 0;
        boolean onlyChildren = range == 20 || range == 30;
        boolean onlyLeaves = range == 60 || range == 70 || range == 90 || range == 110;
        if (self) {
            result.add(valueId);
        }
        if (range == 10 || range == 0) {
            return result;
        }
        Map<Long, List<Long>> children = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_definedpropertyvalue", "id,parentid", new QFilter("propertyid", "=", value.getLong("propertyid")).toArray())) {
            children.computeIfAbsent(row.getLong("parentid"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        List<Long> stack = new ArrayList<>(children.getOrDefault(valueId, new ArrayList<Long>()));
        while (!stack.isEmpty()) {
            Long id = stack.remove(stack.size() - 1);
            List<Long> subs = children.get(id);
            boolean leaf = subs == null || subs.isEmpty();
            if (!onlyLeaves || leaf) {
                result.add(id);
            }
            if (!onlyChildren && !leaf) {
                stack.addAll(subs);
            }
        }
        return result;
    }

    /** The model's members of the entity with one of the property values in a dpropertyid1..10 field. */
    private static DynamicObjectCollection queryMembersByDefinedValues(String entity, Set<Long> valueIds, String modelId, String fields) {
        if (valueIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        List<Long> values = new ArrayList<>(valueIds);
        QFilter anyValue = new QFilter("dpropertyid1", "in", values);
        for (int seq = 2; seq <= 10; seq++) {
            anyValue = anyValue.or(new QFilter("dpropertyid" + seq, "in", values));
        }
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId)).and(anyValue);
        return QueryServiceHelper.query(entity, fields, filter.toArray());
    }
}
