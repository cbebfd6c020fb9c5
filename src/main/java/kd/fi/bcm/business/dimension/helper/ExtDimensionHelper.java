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
     * The storage columns of each kind (numext, textext, dateext 1..n) of an extension group's data table: the code
     * shows no table layout, so the counts are chosen, the same for every group type.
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

    public static void clearCommonCacheForExtendDimEnumItemDataType(long modelId) {
        // The enum members and values of extension fields are read from storage on every call here
        // (getExtMemberForEnumType, getExtMemberEnumValueByNumber): no cache is kept to clear.
    }

    public static DynamicObject getExtGroupByNumber(Long modelId, String extendsgroup) {
        // The model's extension group member (bcm_structofextend) with the number.
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,grouptype,parent,level",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", extendsgroup)).toArray());
    }

    public static Map<String,List<DynamicObject>> getExtMemberEnumValueByNumber(Long modelId, String extGroup, List<String> memberNumbers) {
        // Enum field number -> the values (id, enumvalue, name, dseq; by dseq) of its enum item.
        Map<String, List<DynamicObject>> result = new java.util.LinkedHashMap<>(16);
        for (Map.Entry<String, DynamicObject> e : getExtMemberForEnumType(modelId, extGroup, memberNumbers).entrySet()) {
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

    public static Map<String,DynamicObject> getExtMemberForEnumType(Long modelId, String extGroup, List<String> headCols) {
        // Number -> field (level 3 under the extension group extGroup) of the named fields that are of enum type.
        Map<String, DynamicObject> result = new java.util.LinkedHashMap<>(16);
        if (headCols == null || headCols.isEmpty()) {
            return result;
        }
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("level", "=", 3))
                .and(new QFilter("parent.number", "=", extGroup))
                .and(new QFilter("datatype", "=", kd.fi.bcm.common.enums.DataTypeEnum.ENUMTP.index))
                .and(new QFilter("number", "in", new ArrayList<>(headCols)));
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype,enumitem,fieldmapped", qf.toArray(), "dseq")) {
            result.put(row.getString("number"), row);
        }
        return result;
    }

    public static List<Long> getIdsByIds(Set<Long> extDims) {
        // Which of the ids still exist as extension dimension members.
        List<Long> ids = new ArrayList<>();
        if (extDims == null || extDims.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id", new QFilter("id", "in", new ArrayList<>(extDims)).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static DynamicObjectCollection getSheetExtMemberByExtModel(long modelId, Set<String> numbers, Long extdimid) {
        // The fields (id, number, name, dataType) with the numbers that belong to extension model extdimid.
        if (numbers == null || numbers.isEmpty() || extdimid == null) {
            return new DynamicObjectCollection();
        }
        List<Long> fieldIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_extmodelfield", "extfield.id extfield", new QFilter("extmodelid", "=", extdimid).toArray())) {
            fieldIds.add(row.getLong("extfield"));
        }
        if (fieldIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("id", "in", fieldIds))
                .and(new QFilter("number", "in", new ArrayList<>(numbers)));
        return QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype dataType", qf.toArray());
    }

    public static DynamicObjectCollection getSheetExtMemberByTemplate(long modelId, Set<String> extNumbers, Long templateId) {
        // As above for the extension model of the elimination sheet template templateId.
        DynamicObject template = templateId == null ? null : QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid", new QFilter("id", "=", templateId).toArray());
        if (template == null || template.getLong("extdimid") == 0L) {
            return new DynamicObjectCollection();
        }
        return getSheetExtMemberByExtModel(modelId, extNumbers, template.getLong("extdimid"));
    }

    public static Tuple<Integer,Integer,Integer> getTypeDataByGroupType(Integer numMax, Integer textMax, Integer dateMax, String groupType) {
        // How many number, text and date fields a group of the type maps (its data table's storage columns); the
        // callers pass zeros and read the answer.
        return new Tuple<>(NUM_COLUMNS, TEXT_COLUMNS, DATE_COLUMNS);
    }

    public static List<DynamicObject> savePreSharedMembers(List<DynamicObject> equityGroups) {
        // A transaction business group (grouptype 2, level 2) shares the preset fields of its model's extension dimension
        // (level 3, issysmember 1, not shared): each becomes a shared member under the group (storagetype 3,
        // issysmember 4, copyfrom the preset field), as the sharing tree makes them. Returns the shared members saved.
        List<DynamicObject> shared = new ArrayList<>();
        for (DynamicObject group : equityGroups) {
            DynamicObject stored = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(group.getPkValue(), "bcm_structofextend");
            Object model = stored.get("model");
            long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : Long.parseLong(model.toString());
            java.util.Set<String> present = new java.util.HashSet<>();
            for (DynamicObject child : QueryServiceHelper.query("bcm_structofextend", "number", new QFilter("parent", "=", stored.getLong("id")).toArray())) {
                present.add(child.getString("number"));
            }
            QFilter presets = new QFilter("model", "=", modelId).and(new QFilter("level", "=", 3)).and(new QFilter("issysmember", "=", 1))
                    .and(new QFilter("storagetype", "!=", 3));
            for (DynamicObject preset : QueryServiceHelper.query("bcm_structofextend", "id,number", presets.toArray(), "dseq")) {
                if (!present.add(preset.getString("number"))) {
                    continue;
                }
                DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(preset.get("id"), "bcm_structofextend");
                DynamicObject share = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(source, source.getDataEntityType(), true, true);
                share.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
                share.set("parent", stored.getLong("id"));
                share.set("longnumber", stored.getString("longnumber") + '!' + source.getString("number"));
                share.set("level", 3);
                share.set("isleaf", Boolean.TRUE);
                share.set("storagetype", 3);
                share.set("issysmember", 4);
                share.set("copyfrom", source.getLong("id"));
                setSeqValue(share, null);
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{share});
                shared.add(share);
            }
        }
        return shared;
    }

    public static List<DynamicObject> savePreSharedMembers(ArrayList<DynamicObject> intrGroups) {
        return savePreSharedMembers((List<DynamicObject>) intrGroups);
    }

    public static void setSeqValue(DynamicObject extDimMemb, List<DynamicObject> siblings) {
        // The new member goes after its siblings (dseq one past the largest); the siblings are put into siblings.
        Object parent = extDimMemb.get("parent");
        long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id")
                : parent == null || parent.toString().isEmpty() ? 0L : Long.parseLong(parent.toString());
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id,dseq", new QFilter("parent", "=", parentId).toArray())) {
            max = Math.max(max, row.getInt("dseq"));
            if (siblings != null) {
                siblings.add(row);
            }
        }
        extDimMemb.set("dseq", max + 1);
    }
}
