package kd.fi.bcm.business.reportlist;

import java.util.Map;
import kd.bos.form.IFormView;

public class OpenReportListHelper {

    public static Long getIdFromParams(String arg0, Map<String,Object> arg1) {
        // The id passed under the key: a number, its text, a member/base-data object or a map holding "id"; null when absent.
        Object value = arg1 == null ? null : arg1.get(arg0);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || !String.valueOf(value).trim().matches("-?\\d+")) {
            return null;
        }
        return Long.valueOf(String.valueOf(value).trim());
    }

    public static String getTemplateselectedNodeId(IFormView arg0) {
        // TODO behaviour
        return null;
    }

    public static void openReportList(Map<String,Object> arg0, IFormView arg1) {
        // TODO behaviour
    }
}
