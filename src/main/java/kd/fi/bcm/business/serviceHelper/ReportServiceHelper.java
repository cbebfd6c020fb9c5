package kd.fi.bcm.business.serviceHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportServiceHelper {

    public static List<Object> TestReportIsSave(List<Object> arg0, long arg1, long arg2, Long arg3, long arg4, long arg5, List<Long> arg6) {
        // TODO behaviour
        return null;
    }

    public static Map<Pair<Long,Long>,CheckResultenum> checkUpChkForCt(Map<String,String> arg0, DynamicObject[] arg1, boolean arg2, boolean arg3, long arg4, String arg5, boolean arg6, boolean arg7, boolean arg8, boolean arg9, boolean arg10, Object[] arg11, long arg12) {
        // TODO behaviour
        return null;
    }

    public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum,Object> arg0, Map<DimTypesEnum,Object> arg1, String arg2, String arg3, SpreadManager arg4) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getCommitCycleTableByReport(DynamicObject arg0, Set<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getCommitTemplateByReport(DynamicObject arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getDataMap(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getExcutingRecords(HashSet<Long> arg0, long arg1, long arg2, long arg3, long arg4, Set<Long> arg5) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getExcutingRecords(Set<Long> arg0, long arg1, long arg2, long arg3, long arg4, Set<Long> arg5) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection getListDataMap(List<Object> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> getMap(DynamicObject arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object arg0, Object arg1) {
        // TODO behaviour
        return null;
    }

    public static Object loadCurrencyMemberByDBCurrency(Object arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryCycleTableReport(List<Object> arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryReport(List<Object> arg0) {
        // TODO behaviour
        return null;
    }

    public static void saveDescriptionData(long arg0, Object[] arg1, Map<String,String> arg2, String arg3) {
        // TODO behaviour
    }

    public static void saveNewNofinancialRecords(long arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Long arg6) {
        // TODO behaviour
    }

    public static void updateDescription(Object[] arg0, Map<String,String> arg1) {
        // TODO behaviour
    }

    public static List<String> updateReportStatus(ReportStatusEnum arg0, Object[] arg1) {
        // TODO behaviour
        return null;
    }

    public static String verifyBackStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, boolean arg8, String arg9) {
        // TODO behaviour
        return null;
    }

    public static String verifyCancelStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, boolean arg8, String arg9) {
        // TODO behaviour
        return null;
    }

    public static String verifyCompeteStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, boolean arg7, String arg8) {
        // TODO behaviour
        return null;
    }

    public static String verifySubmitStatus(Map<String,Object> arg0, String arg1, long arg2, String arg3, DynamicObject arg4, DynamicObject arg5, DynamicObject arg6, DynamicObject arg7, Object arg8, boolean arg9, String arg10) {
        // TODO behaviour
        return null;
    }
}
