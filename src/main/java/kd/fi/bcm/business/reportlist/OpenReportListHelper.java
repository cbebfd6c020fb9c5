package kd.fi.bcm.business.reportlist;

import java.util.Map;
import kd.bos.form.IFormView;

public class OpenReportListHelper {

    public static Long getIdFromParams(String arg0, Map<String,Object> arg1) {
        // TODO behaviour
        return null;
    }

    public static String getTemplateselectedNodeId(IFormView arg0) {
        // TODO behaviour
        return null;
    }

    public static void openReportList(Map<String,Object> arg0, IFormView arg1) {
        // TODO behaviour
    }
}
