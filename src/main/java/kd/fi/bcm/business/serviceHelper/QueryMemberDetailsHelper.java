package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class QueryMemberDetailsHelper {

    public static Set<Long> change2BaseMember(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> change2BaseMember(HashSet<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getDefinedPropertyById(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> getDefinedPropertyByIds(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> getDefinedPropertyByIds(List<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Object getDetailNumbers(String arg0, long arg1, int arg2, String arg3, DetailTypeEnum arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getMemberIdsByDefinedRange(String arg0, long arg1, int arg2, String arg3, DetailTypeEnum arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getMemberIdsByDefinedRange(String arg0, long arg1, String arg2, int arg3, String arg4, DetailTypeEnum arg5) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends String> getMemberIdsByDefinedRange4Number(String arg0, long arg1, String arg2, int arg3, String arg4, DetailTypeEnum arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> getMemberIdsByRange(String arg0, Long arg1, String arg2, int arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryMemberIdsByListData(long arg0, String arg1, List<Map<String,String>> arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryMemberIdsByRangeOfExt(String arg0, long arg1, int arg2, String arg3, DetailTypeEnum arg4) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject queryOrgMemberDateById(Object arg0) {
        // TODO behaviour
        return null;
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
}
