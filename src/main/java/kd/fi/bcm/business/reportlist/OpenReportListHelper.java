package kd.fi.bcm.business.reportlist;

import java.util.Map;
import kd.bos.form.IFormView;

public class OpenReportListHelper {

    public static Long getIdFromParams(String paramName, Map<String,Object> customParams) {
        // The id passed under the key: a number, its text, a member/base-data object or a map holding "id"; null when absent.
        Object value = customParams == null ? null : customParams.get(paramName);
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

    public static String getTemplateselectedNodeId(IFormView view) {
        // The node last selected in the report list's template tree (page cache key "templateselectedNodeId").
        return view == null || view.getPageCache() == null ? null : view.getPageCache().get("templateselectedNodeId");
    }

    public static void openReportList(Map<String,Object> params, IFormView view) {
        // Opens the report list (form "bcm_report_list", the number its licence check names) in a new tab with the given parameters; the left tree tab
        // (lefttreetype) is passed as the tab key the list reads ("tabpageap_entity" / "tabpageap_template").
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("bcm_report_list");
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum) {
                    value = "tabpageap_" + ((kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum) value).getKey();
                }
                param.setCustomParam(entry.getKey(), value);
            }
        }
        param.getOpenStyle().setShowType(kd.bos.form.ShowType.NewTabPage);
        view.showForm(param);
    }
}
