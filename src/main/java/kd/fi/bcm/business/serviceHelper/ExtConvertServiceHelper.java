package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    public static void clearExtGroupCache(Long arg0, long arg1) {
        // TODO behaviour
    }

    public static void clearExtModelCache(long arg0) {
        // TODO behaviour
    }

    public static void clearStandardCvtPlanAuditTrail(long arg0) {
        // TODO behaviour
    }

    public static ResultBox convertExtModels(ExecuteContext arg0, boolean arg1) {
        // TODO behaviour
        return null;
    }

    public static void convertIntrMergeData(Pair<Long,String> arg0, Pair<Long,String> arg1, IntrMergeParam arg2) {
        // TODO behaviour
    }
}
