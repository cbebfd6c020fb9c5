package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Tuple;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtDimensionHelper {

    /**
     * The storage columns of each kind (numext, textext, dateext 1..n) of an extension group's data table: the first
     * commit shows no table layout, so the counts are chosen, the same for every group type.
     */
    private static final int NUM_COLUMNS = 20;
    private static final int TEXT_COLUMNS = 20;
    private static final int DATE_COLUMNS = 10;

    public static boolean checkIsExistOfField(String fieldMapped, String groupType) {
        // Whether the pre-mapped field is one of the storage columns of the group type's data table.
        Tuple<Integer, Integer, Integer> counts = getTypeDataByGroupType(0, 0, 0, groupType);
        return fieldMapped != null && (kd.fi.bcm.business.extdata.ExtDataServiceHelper.getSQLFieldArray("numext", counts.p1).contains(fieldMapped)
                || kd.fi.bcm.business.extdata.ExtDataServiceHelper.getSQLFieldArray("textext", counts.p2).contains(fieldMapped)
                || kd.fi.bcm.business.extdata.ExtDataServiceHelper.getSQLFieldArray("dateext", counts.p3).contains(fieldMapped));
    }

    public static void clearCommonCacheForExtendDimEnumItemDataType(long arg0) {
        // The enum members and values of extension fields are read from storage on every call here
        // (getExtMemberForEnumType, getExtMemberEnumValueByNumber): no cache is kept to clear.
    }

    public static DynamicObject getExtGroupByNumber(Long arg0, String arg1) {
        // The model's extension group member (bcm_structofextend) with the number.
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,grouptype,parent,level",
                new QFilter("model", "=", arg0).and(new QFilter("number", "=", arg1)).toArray());
    }

    public static Map<String,List<DynamicObject>> getExtMemberEnumValueByNumber(Long arg0, String arg1, List<String> arg2) {
        // Enum field number -> the values (id, enumvalue, name, dseq; by dseq) of its enum item.
        Map<String, List<DynamicObject>> result = new java.util.LinkedHashMap<>(16);
        for (Map.Entry<String, DynamicObject> e : getExtMemberForEnumType(arg0, arg1, arg2).entrySet()) {
            long itemId = e.getValue().getLong("enumitem");
            List<DynamicObject> values = new ArrayList<>();
            if (itemId != 0L) {
                values.addAll(QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue,name,dseq",
                        new QFilter("enumitemid", "=", itemId).toArray(), "dseq"));
            }
            result.put(e.getKey(), values);
        }
        return result;
    }

    public static Map<String,DynamicObject> getExtMemberForEnumType(Long arg0, String arg1, List<String> arg2) {
        // Number -> field (level 3 under the extension group arg1) of the named fields that are of enum type.
        Map<String, DynamicObject> result = new java.util.LinkedHashMap<>(16);
        if (arg2 == null || arg2.isEmpty()) {
            return result;
        }
        QFilter qf = new QFilter("model", "=", arg0).and(new QFilter("level", "=", 3))
                .and(new QFilter("parent.number", "=", arg1))
                .and(new QFilter("datatype", "=", kd.fi.bcm.common.enums.DataTypeEnum.ENUMTP.index))
                .and(new QFilter("number", "in", new ArrayList<>(arg2)));
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype,enumitem,fieldmapped", qf.toArray(), "dseq")) {
            result.put(row.getString("number"), row);
        }
        return result;
    }

    public static List<Long> getIdsByIds(Set<Long> arg0) {
        // Which of the ids still exist as extension dimension members.
        List<Long> ids = new ArrayList<>();
        if (arg0 == null || arg0.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id", new QFilter("id", "in", new ArrayList<>(arg0)).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static DynamicObjectCollection getSheetExtMemberByExtModel(long arg0, Set<String> arg1, Long arg2) {
        // The fields (id, number, name, dataType) with the numbers that belong to extension model arg2.
        if (arg1 == null || arg1.isEmpty() || arg2 == null) {
            return new DynamicObjectCollection();
        }
        List<Long> fieldIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_extmodelfield", "extfield.id extfield", new QFilter("extmodelid", "=", arg2).toArray())) {
            fieldIds.add(row.getLong("extfield"));
        }
        if (fieldIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter qf = new QFilter("model", "=", arg0).and(new QFilter("id", "in", fieldIds))
                .and(new QFilter("number", "in", new ArrayList<>(arg1)));
        return QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype dataType", qf.toArray());
    }

    public static DynamicObjectCollection getSheetExtMemberByTemplate(long arg0, Set<String> arg1, Long arg2) {
        // As above for the extension model of the elimination sheet template arg2.
        DynamicObject template = arg2 == null ? null : QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid", new QFilter("id", "=", arg2).toArray());
        if (template == null || template.getLong("extdimid") == 0L) {
            return new DynamicObjectCollection();
        }
        return getSheetExtMemberByExtModel(arg0, arg1, template.getLong("extdimid"));
    }

    public static Tuple<Integer,Integer,Integer> getTypeDataByGroupType(Integer numMax, Integer textMax, Integer dateMax, String groupType) {
        // How many number, text and date fields a group of the type maps (its data table's storage columns); the
        // callers pass zeros and read the answer.
        return new Tuple<>(NUM_COLUMNS, TEXT_COLUMNS, DATE_COLUMNS);
    }

    public static List<DynamicObject> savePreSharedMembers(List<DynamicObject> arg0) {
        // Missing: which preset members a business group (grouptype 2) shares is shown nowhere in the first commit.
        return new ArrayList<>();
    }

    public static List<DynamicObject> savePreSharedMembers(ArrayList<DynamicObject> arg0) {
        return savePreSharedMembers((List<DynamicObject>) arg0);
    }

    public static void setSeqValue(DynamicObject arg0, List<DynamicObject> arg1) {
        // The new member goes after its siblings (dseq one past the largest); the siblings are put into arg1.
        Object parent = arg0.get("parent");
        long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id")
                : parent == null || parent.toString().isEmpty() ? 0L : Long.parseLong(parent.toString());
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id,dseq", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
            if (arg1 != null) {
                arg1.add(row);
            }
        }
        arg0.set("dseq", max + 1);
    }
}
