package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplateRangeService {

    public static boolean handleViewPointRange(String text, TemplateModel templateModel) {
        // PENDING formplugin/report/AbstractReportBasePlugin.java:438
        return false;
    }

    public static List<TemplateModel> getTemplateModels(ArrayList<Object> ids, long modelId, boolean flag, boolean flag2) {
        // PENDING formplugin/convertdifference/ConvertDifferenceListPlugin.java:907; formplugin/task/TaskConfigPlugin.java:557
        return null;
    }

    public static boolean isInnerRange(String text, TemplateModel templateModel, Long cpId) {
        // PENDING formplugin/convertdifference/ConvertDifferenceListPlugin.java:913; formplugin/intergration/scheme/ISSchemeTemplateSelectPlugin.java:127
        return false;
    }

    public static boolean isInnerRangeBatch(String text, TemplateModel templateModel, Set<Long> noPermSceneIds) {
        // PENDING formplugin/convertdifference/ConvertDifferenceListPlugin.java:917
        return false;
    }

    public static boolean isInnerRange(String text, TemplateModel templateModel, Object value) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:286; formplugin/tree/task/TaskTreeBulider.java:307
        return false;
    }

    public static List<TemplateModel> getTemplateModels(Set<Object> tempids, long modelId, boolean flag, boolean flag2) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:375
        return null;
    }

    public static DynamicObjectCollection getHavePermOrgSet_task(Long modelId) {
        // PENDING formplugin/tree/task/TaskTreeBulider.java:483
        return null;
    }

    public static DynamicObjectCollection getHavePermOrgSet(Long modelId) {
        // PENDING formplugin/intergration/DataScreenPlanPlugin.java:612
        return null;
    }

    public static List<TemplateModel> getCompleteTemplateModels(Set<Long> tmplids) {
        // PENDING formplugin/report/util/ReportToVoucherUtil.java:104; formplugin/linkagemapping/util/LinkageMappingUtil.java:144
        return null;
    }

    public static Set<Long> getAllTemplateIdByModel(long modelid) {
        // PENDING formplugin/linkagemapping/util/LinkageMappingUtil.java:52; formplugin/linkagemapping/util/LinkageMappingUtil.java:142
        return null;
    }

    public static boolean isInnerRange(String text, TemplateModel templateModelItem, Long yearId, boolean flag) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:136; formplugin/excel/action/ExcelFormulaDataCollectAction.java:137
        return false;
    }

    public static DynamicObjectCollection getHavePermOrgSetWithShare(Long modelId) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:147
        return null;
    }

    public static Set<Long> getAllTemplateIdByModel(Long modelId) {
        // PENDING formplugin/excel/action/ExcelYearCarryAction.java:162
        return null;
    }

    public static boolean isInnerRange(String text, TemplateModel tempModel, long scenceId) {
        // PENDING formplugin/template/TemplateTreeListPlugin.java:320
        return false;
    }

    public static boolean isInnerPageRange(String membTreeEntity, TemplateModel t, Long id) {
        // PENDING formplugin/report/util/DataCollectUtil.java:453; formplugin/report/util/DataCollectUtil.java:460
        return false;
    }

    public static boolean isViewInnerRange(String text, TemplateModel templateModel, long id) {
        // PENDING formplugin/report/ReportListPlugin.java:5224
        return false;
    }

    public static Boolean isInnerRangeNotAnalyCY(String text, TemplateModel templateModel, long id, Long value) {
        // PENDING formplugin/report/ReportListPlugin.java:5269; formplugin/report/ReportListPlugin.java:5521
        return null;
    }

    public static boolean isInnerRangeNotAnalyCY(String entity, TemplateModel templateModel, Long memberid, long id) {
        // PENDING formplugin/excel/action/ExcelTemplateAction.java:375
        return false;
    }

}
