package kd.fi.bcm.business.dimension.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;

public class SaveDimMemberHelper {

    public static void batchInsertDimMemberModifyLog(List<DynamicObject> arg0) {
        // TODO behaviour
    }

    public static Object batchSaveLog(DynamicObject[] arg0) {
        // TODO behaviour
        return null;
    }

    public static void batchSaveLog(DynamicObject[] arg0, DimMemberOperateTypeEnum arg1) {
        // TODO behaviour
    }

    public static List<DynamicObject> generateDimIntroduceSynchroLog(String arg0, Set<Long> arg1, Map<Long,String> arg2, long arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newMemberModifyLog(long arg0, long arg1, Long arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, long arg9, int arg10, String arg11) {
        // TODO behaviour
        return null;
    }

    public static void saveBatchImportUpdateLog(List<DynamicObject> arg0, DimMemberOperateTypeEnum arg1, Function<Long,DynamicObject> arg2) {
        // TODO behaviour
    }

    public static void saveDeleteLog(String arg0, Set<String> arg1, long arg2) {
        // TODO behaviour
    }

    public static void saveLog(DynamicObject arg0) {
        // TODO behaviour
    }

    public static void saveLog(List<DynamicObject> arg0, DimMemberOperateTypeEnum arg1) {
        // TODO behaviour
    }

    public static void savePasteMemberOperateLog(DynamicObject arg0, DynamicObject arg1) {
        // TODO behaviour
    }

    public static void saveSingleMemberOperateLog(String arg0, long arg1, long arg2, DimMemberOperateTypeEnum arg3) {
        // TODO behaviour
    }
}
