/*
 * Supplies captions for the places a dimension can be referenced from, and the column headers
 * shown for each. getReportItem and getReportMap share the same four keys: reportTemplate,
 * bizRule, convertDiff and convertSetting. A caller can therefore walk the ordered item map and
 * fetch each section's header list by the same key. Both maps are rebuilt on every call from a
 * single lazily created instance.
 */
package kd.fi.bcm.formplugin.dimension.vo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class ReportQuote {

    /**
     * Created on the first getInstance call and reused afterwards; the class keeps no other state.
     */
    private static ReportQuote instance = null;

    public static ReportQuote getInstance() {
        if (instance == null) {
            instance = new ReportQuote();
        }
        return instance;
    }

    /**
     * Each private getter loads its caption on every call rather than caching it.
     */
    private String getReportTemplate() {
        return ResManager.loadKDString("报表模板/底稿模板", "ReportQuote_0", "fi-bcm-formplugin");
    }

    private String getBizRule() {
        return ResManager.loadKDString("业务规则", "ReportQuote_1", "fi-bcm-formplugin");
    }

    private String getConvertDiff() {
        return ResManager.loadKDString("折算差设置", "ReportQuote_2", "fi-bcm-formplugin");
    }

    private String getConvertSetting() {
        return ResManager.loadKDString("折算设置", "ReportQuote_3", "fi-bcm-formplugin");
    }

    /**
     * Returns a new LinkedHashMap, so iteration follows insertion order: report templates,
     * business rules, translation difference settings, then translation settings. The anonymous
     * subclass's initializer fills it by calling the private getters.
     */
    public Map<String, String> getReportItem() {
        return new LinkedHashMap<String, String>() {
            {
                put("reportTemplate", getReportTemplate());
                put("bizRule", getBizRule());
                put("convertDiff", getConvertDiff());
                put("convertSetting", getConvertSetting());
            }
        };
    }

    public Map<String, List<String>> getReportMap() {
        // Every header list starts with the sequence-number caption under the shared key
        // ReportQuote_4. Report templates have eight headers, business rules six, translation
        // differences five and translation settings three. The Arrays.asList lists are fixed-size,
        // so adding or removing headers throws.
        List<String> reportTemplatelist = Arrays.asList(ResManager.loadKDString("序号", "ReportQuote_4", "fi-bcm-formplugin"), ResManager.loadKDString("报表编码", "ReportQuote_5", "fi-bcm-formplugin"), ResManager.loadKDString("报表名称", "ReportQuote_6", "fi-bcm-formplugin"), ResManager.loadKDString("隐藏维", "ReportQuote_7", "fi-bcm-formplugin"), ResManager.loadKDString("页面维", "ReportQuote_8", "fi-bcm-formplugin"), ResManager.loadKDString("联动页面维", "ReportQuote_22", "fi-bcm-formplugin"), ResManager.loadKDString("行列维", "ReportQuote_9", "fi-bcm-formplugin"), ResManager.loadKDString("V公式", "ReportQuote_10", "fi-bcm-formplugin"));
        List<String> bizRulelist = Arrays.asList(ResManager.loadKDString("序号", "ReportQuote_4", "fi-bcm-formplugin"), ResManager.loadKDString("规则分录", "ReportQuote_11", "fi-bcm-formplugin"), ResManager.loadKDString("规则编码", "ReportQuote_12", "fi-bcm-formplugin"), ResManager.loadKDString("规则名称", "ReportQuote_13", "fi-bcm-formplugin"), ResManager.loadKDString("运行状态", "ReportQuote_14", "fi-bcm-formplugin"), ResManager.loadKDString("生效状态", "ReportQuote_15", "fi-bcm-formplugin"));
        List<String> convertDifflist = Arrays.asList(ResManager.loadKDString("序号", "ReportQuote_4", "fi-bcm-formplugin"), ResManager.loadKDString("编码", "ReportQuote_16", "fi-bcm-formplugin"), ResManager.loadKDString("名称", "ReportQuote_17", "fi-bcm-formplugin"), ResManager.loadKDString("公式适用维度", "ReportQuote_18", "fi-bcm-formplugin"), ResManager.loadKDString("折算差涉及的维度", "ReportQuote_19", "fi-bcm-formplugin"));
        List<String> convertSettinglist = Arrays.asList(ResManager.loadKDString("序号", "ReportQuote_4", "fi-bcm-formplugin"), ResManager.loadKDString("特殊汇率方案", "ReportQuote_20", "fi-bcm-formplugin"), ResManager.loadKDString("特殊折算公式", "ReportQuote_21", "fi-bcm-formplugin"));

        // Unlike getReportItem, this is a plain HashMap, so iteration order is not guaranteed to
        // match insertion order. Read entries by key.
        return new HashMap<String, List<String>>(16) {
            {
                put("reportTemplate", reportTemplatelist);
                put("bizRule", bizRulelist);
                put("convertDiff", convertDifflist);
                put("convertSetting", convertSettinglist);
            }
        };
    }
}
