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

    public static boolean checkIsExistOfField(String arg0, String arg1) {
        // Missing: which storage columns (textext/numext/dateext n) each extension group type's data table has is given nowhere.
        return false;
    }

    public static void clearCommonCacheForExtendDimEnumItemDataType(long arg0) {
        // TODO behaviour
    }

    public static DynamicObject getExtGroupByNumber(Long arg0, String arg1) {
        // The model's extension group member (bcm_structofextend) with the number.
        return QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,grouptype,parent,level",
                new QFilter("model", "=", arg0).and(new QFilter("number", "=", arg1)).toArray());
    }

    public static Map<String,List<DynamicObject>> getExtMemberEnumValueByNumber(Long arg0, String arg1, List<String> arg2) {
        // TODO behaviour
        return null;
    }

    public static Map<String,DynamicObject> getExtMemberForEnumType(Long arg0, String arg1, List<String> arg2) {
        // TODO behaviour
        return null;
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
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getSheetExtMemberByTemplate(long arg0, Set<String> arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public static Tuple<Integer,Integer,Integer> getTypeDataByGroupType(Integer arg0, Integer arg1, Integer arg2, String arg3) {
        // Missing: the number of number/text/date storage columns per extension group type is given nowhere.
        return null;
    }

    public static List<DynamicObject> savePreSharedMembers(List<DynamicObject> arg0) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> savePreSharedMembers(ArrayList<DynamicObject> arg0) {
        // TODO behaviour
        return null;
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
