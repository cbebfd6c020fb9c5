package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperationThreadHelper {

    public static Object createAdjustOperRecord(AdjustOperTypeEnum arg0, long arg1, long arg2, long arg3, long arg4, int arg5) {
        // TODO behaviour
        return null;
    }

    public static void excuteInThread(AdjustOperTypeEnum arg0, Map<String,Object> arg1, Object arg2) {
        // TODO behaviour
    }

    public static DynamicObject getAdjLogFromCache(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static void openAdjustOperLog(IFormView arg0, AdjustOperTypeEnum arg1, Map<String,Object> arg2, CloseCallBack arg3) {
        // TODO behaviour
    }

    public static void shareAdjustOperation(Map<String,Object> arg0, boolean arg1, Multimap<Long,Long> arg2, Map<String,Object> arg3) {
        // TODO behaviour
    }

    public static void showDetailLogForm(IFormView arg0, Long arg1) {
        // TODO behaviour
    }
}
