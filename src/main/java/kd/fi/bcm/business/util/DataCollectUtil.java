package kd.fi.bcm.business.util;

import kd.fi.bcm.business.model.formula.Formula;


import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.bos.util.StringUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class DataCollectUtil {
    public static final String QCP = "qcp";
    public Object MemberReader;
    public Object TreeStructureServiceHelper;
    public Object SimpleItem;
    public Object BusinessDataServiceHelper;
    public Object TimeServiceHelper;
    public List<Object> RequestContext;
    public Object QueryServiceHelper;
    public List<Object> ThreadCache;
    public Object ResManager;
    public Object StringUtils;
    public Object GlobalIdUtil;
    public Object LongUtil;
    public DynamicObject EntityMetadataCache;
    public Object GZIPUtils;
    public Object JSONObjectUtil;
    public Object DimTypesEnum;
    public Object SpecialCalLogic;
    public Object ReportCalculateHelper;
    public Object ExcelUtils;
    public Object DataCollectServiceHelper;
    public Object SaveServiceHelper;
    public Object MemberPermHelper;
    public Object PermClassEntityHelper;

    public static Set<String> getCanBatchFormulaNums() {
        // PENDING formplugin/intergration/DataCollectLogPlugin.java:186; formplugin/template/util/TemplateFloatUtil.java:1682
        return null;
    }

    /**
     * Reads a period scope written on a common (assist) dimension: items separated by "," or ";",
     * each a single period number (e.g. "M_M01") or a range "from~to" (":" also accepted). Each
     * single item goes to onSingle and each range to onRange (either may be null); when the text
     * is malformed (an empty item, a range without both ends or with more than two) onFormatError
     * runs once and nothing further is handed on.
     */
    public static void dealScopePeriodByCommonDim(String text, Runnable onFormatError,
            java.util.function.Consumer<String> onSingle, java.util.function.BiConsumer<String, String> onRange) {
        if (text == null || text.trim().isEmpty()) {
            if (onFormatError != null) {
                onFormatError.run();
            }
            return;
        }
        List<String[]> items = new java.util.ArrayList<>();
        for (String item : text.split("[,;]", -1)) {
            String t = item.trim();
            String[] ends = t.split("[~:]", -1);
            boolean bad = t.isEmpty() || ends.length > 2;
            for (String e : ends) {
                bad |= e.trim().isEmpty();
            }
            if (bad) {
                if (onFormatError != null) {
                    onFormatError.run();
                }
                return;
            }
            items.add(ends);
        }
        for (String[] ends : items) {
            if (ends.length == 1) {
                if (onSingle != null) {
                    onSingle.accept(ends[0].trim());
                }
            } else if (onRange != null) {
                onRange.accept(ends[0].trim(), ends[1].trim());
            }
        }
    }

    public static List<Formula> getCanParamFloatFormulas() {
        // PENDING formplugin/intergration/FormulaParamMapPlugin.java:49
        return null;
    }

    public static Map<String, List> datacollectscreenById(Long planId) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:2203
        return null;
    }

    public static Map<Long, Map<String, String>> collectPageSelect(String curModelNumber, String key, List<Long> value) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:2399; formplugin/report/util/DataCollectCheckUtils.java:188
        return null;
    }

    /** The message to show for a failed fetch: the innermost cause's message, else its class name. */
    public static String getErrorMsg(Exception exception) {
        if (exception == null) {
            return "";
        }
        Throwable t = exception;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String msg = t.getMessage();
        if (msg == null || msg.isEmpty()) {
            msg = exception.getMessage();
        }
        return msg == null || msg.isEmpty() ? t.getClass().getSimpleName() : msg;
    }

    public static Object getNotPermNumsByNums(long model, String key, Set<String> set) {
        // PENDING formplugin/report/ReportDataSelectScheme.java:349
        return null;
    }

    public static Set<String> getReadOrWritePermMembersByNums(Long modelid, String dimNum, Set<String> membs) {
        // PENDING formplugin/report/style/DataPermService.java:76
        return null;
    }

    public static Map<String, List> datacollectscreenById(long planId) {
        // PENDING formplugin/report/context/ReportListContextProvider.java:154
        return null;
    }

    public static IDNumberTreeNode getDefautMem(String modelNumber, String number, long id) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:431
        return null;
    }

    public static void saveDataCollects(List<DynamicObject> dataCollectList) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:12121
    }

    public static void setCaculateStatus(char ch, Long value, Long value2, Long value3, Long value4, long id, Long value5, long id2) {
        // PENDING formplugin/report/util/DataCollectUtil.java:161
    }

}
