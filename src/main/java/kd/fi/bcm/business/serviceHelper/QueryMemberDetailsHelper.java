package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class QueryMemberDetailsHelper {

    public static Set<Long> change2BaseMember(Set<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> change2BaseMember(HashSet<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getBaseMember(Long arg0, String arg1, String[] arg2) {
        // TODO behaviour
        return null;
    }

    public static long getBaseMemberId(long arg0, String arg1) {
        // TODO behaviour
        return 0;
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

    public static Object getDetailNumbers(String arg0, long arg1, int arg2, String arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getMemberIdsByDefinedRange(String arg0, long arg1, int arg2, String arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends Long> getMemberIdsByDefinedRange(String arg0, long arg1, String arg2, int arg3, String arg4, Object arg5) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends String> getMemberIdsByDefinedRange4Number(String arg0, long arg1, String arg2, int arg3, String arg4, Object arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> getMemberIdsByRange(String arg0, Long arg1, String arg2, int arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Set<String>> getMemberIdsByRange(String arg0, long arg1, String arg2, int arg3, String arg4, Long arg5) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Set<String>> getMemberIdsByRange(String arg0, long arg1, String arg2, int arg3, long arg4, Long arg5) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> queryMemberByRange(String arg0, Long arg1, Object arg2, String arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryMemberIdsByListData(long arg0, String arg1, List<Map<String,String>> arg2) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends Long> queryMemberIdsByRange(String arg0, long arg1, int arg2, String arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> queryMemberIdsByRangeOfExt(String arg0, long arg1, int arg2, String arg3, Object arg4) {
        // TODO behaviour
        return null;
    }

    public static Collection<? extends String> queryMemberNumbersByRange(String arg0, long arg1, String arg2, int arg3, String arg4, Object arg5) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject queryOrgMemberDateById(Object arg0) {
        // TODO behaviour
        return null;
    }
}
