package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Tuple;

public class ExtDimensionHelper {

    public static boolean checkIsExistOfField(String arg0, String arg1) {
        // TODO behaviour
        return false;
    }

    public static void clearCommonCacheForExtendDimEnumItemDataType(long arg0) {
        // TODO behaviour
    }

    public static DynamicObject getExtGroupByNumber(Long arg0, String arg1) {
        // TODO behaviour
        return null;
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
        // TODO behaviour
        return null;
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
        // TODO behaviour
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
        // TODO behaviour
    }
}
