/*
 * When a new form's data is created, reads the "custom" show parameter and builds show parameters
 * from it, or falls back to a report list. Either form then opens as a new tab inside the
 * "_submaintab_" target, after this page is registered as its own main page in the session.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 独立的报表TAB页容器
 */
public class IndepTabPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String custom = (String) getView().getFormShowParameter().getCustomParam("custom");
        // 自定义参数为空时打开报表列表；否则按 key:value|key:value 解析为打开参数
        FormShowParameter fs;
        if (custom != null) {
            String[] customs = custom.split("\\|");
            Map<String, Object> openParameter = new HashMap<>();
            for (String cus : customs) {
                String[] param = cus.split(":");
                // Segments that do not split into exactly two parts, such as "a" or "a:b:c", are
                // dropped; for example "formId:x|bad" yields only formId=x.
                if (param.length==2) {
                    openParameter.put(param[0], param[1]);
                }
            }
            fs = FormShowParameter.createFormShowParameter(openParameter);
        } else { // 默认报表列表
            fs = new ListShowParameter();
            ((ListShowParameter) fs).setBillFormId("bcm_reportlistentitylay");
            fs.setFormId("bcm_report_list");
            fs.setCustomParam("used", "weavereport");
        }
        // Both branches share this open style, so either form lands in a new tab page under the
        // same target key.
        fs.getOpenStyle().setShowType(ShowType.NewTabPage);
        fs.getOpenStyle().setTargetKey("_submaintab_");
        SessionManager current = SessionManager.getCurrent();
        // The page id is mapped to itself in the session's main page registry before the form is
        // shown.
        current.putMainPageId(getView().getPageId(), getView().getPageId());
        getView().showForm(fs);
    }
}
