package kd.fi.bcm.business.serviceHelper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class ReportRecordHelper {

    public static int clearRepeatRoport(Object[] arg0) {
        // TODO behaviour
        return 0;
    }

    public static String delReportRecord(long arg0) {
        // TODO behaviour
        return null;
    }

    public static OperationResult delReportRecord(Object[] arg0, IFormView arg1) {
        // TODO behaviour
        return null;
    }
}
