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

    public static void dealScopePeriodByCommonDim(String text, Object value) {
        // PENDING formplugin/intergration/MemberMappingSaveValidator.java:49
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

    public static Object getErrorMsg(Exception exception) {
        // PENDING formplugin/report/util/DataCollectUtil.java:821; formplugin/report/util/DataCollectUtil.java:824
        return null;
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
