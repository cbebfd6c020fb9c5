package kd.fi.bcm.business.util;

import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.bos.dataentity.OperateOption;
import kd.fi.bcm.common.Pair;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.TimeServiceHelper;

import com.google.common.collect.Table;
import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplateUtil {
    public Object TemplateTypeEnum;
    public Object Pair;
    public Object ResManager;
    public Object BusinessDataServiceHelper;
    public Object SaveServiceHelper;
    public Object QueryServiceHelper;
    public Object DeleteServiceHelper;
    public Object LongUtil;
    public List<Object> RequestContext;
    public Object TimeServiceHelper;
    public Object TemplateSyncFormulaStatusEnum;
    public Object ExcelUtils;
    public Object MemberReader;
    public Object IDNumberTreeNode;
    public Object BcmThreadCache;
    public List<Object> ThreadCache;
    public Object OperateOption;
    public Object TemplateServiceHelper;
    public Object Cell;

    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> idSet) {
        // PENDING task/FormulaCollectionOperator.java:117; formplugin/intergration/EasMemberMapPlugin.java:781
        return null;
    }

    public static List<TemplateModel> batchGetTemplateModel(List<Long> primaryKeyValues, Long modelId, boolean flag) {
        // PENDING formplugin/util/TemplateUtil.java:178; formplugin/report/multi/ModelDataProvider.java:168
        return null;
    }

    public static String getListEntryOrderBy(boolean isTemplate) {
        // PENDING formplugin/util/TemplateUtil.java:454
        return null;
    }

    public static List<Long> getTemplateIds(Long value) {
        // PENDING formplugin/convertdifference/ConvertDifferenceListPlugin.java:237
        return null;
    }

    public static List<Long> getTemplateIds(long modelId, Long value) {
        // PENDING formplugin/convertdifference/ConvertDifferenceListPlugin.java:251
        return null;
    }

    public static List<Object> getRightVersionTemplateForOrgs(RightVersionTemplateParams params) {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:362
        return null;
    }

    public static TemplateModel getTempModel(String tmp) {
        // PENDING formplugin/intergration/EasMemberMapPlugin.java:154
        return null;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long id, long id2, long id3, Set<Long> set) {
        // PENDING formplugin/intergration/EasMemberMapPlugin.java:351; formplugin/report/CheckReportListPlugin.java:464
        return null;
    }

    public static TemplateModel getTempModel(Long value) {
        // PENDING formplugin/intergration/EasMemberMapPlugin.java:383; formplugin/report/MultiTabReportProcess4TemplateStyleShowPlugin.java:215
        return null;
    }

    public static Object getTemplatePageMemberFilter(String dimNum, Long dimId, TemplateModel templateModel) {
        // PENDING formplugin/intergration/PageDimMemSetPlugin.java:125
        return null;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, Long value, Long value2, Set<Long> havePermIds) {
        // PENDING formplugin/intergration/scheme/ISSchemeTemplateSelectPlugin.java:117; formplugin/adjust/report/RptAdjustOffsetTemplatePlugin.java:840
        return null;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, HashSet<Long> hashSet) {
        // PENDING formplugin/report/MultiTabReportProcess4TemplateStyleShowPlugin.java:203
        return null;
    }

    public static TemplateModel getTemplateModel(Object templateId) {
        // PENDING formplugin/report/multi/ModelDataProvider.java:172
        return null;
    }

    public static Object getReportDataDimNums(long modelId) {
        // PENDING formplugin/report/ReportDataSelectSchemeSetPlugin.java:179
        return null;
    }

    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        // PENDING formplugin/report/context/ReportListContextProvider.java:97
        return null;
    }

    public static List<Long> getTemplateIds(long id) {
        // PENDING formplugin/checkupchk/AbstractChkListPlugin.java:970; formplugin/checkupchk/CheckUpChkListPlugin.java:998
        return null;
    }

    public static List<Long> getTemplateIds(long modelId, long id) {
        // PENDING formplugin/checkupchk/AbstractChkListPlugin.java:973; formplugin/checkupchk/CheckUpChkListPlugin.java:1002
        return null;
    }

    public static void moveReportTemplate(long modelId, Set<Object> reportNumbers, String newnodeId) {
        // PENDING formplugin/template/TemplateMovePlugin.java:203
    }

    public static void moveInvTemplate(long modelId, Set<Object> reportNumbers, String newnodeId) {
        // PENDING formplugin/template/TemplateMovePlugin.java:207
    }

    public static void moveChangCaseTemplate(long modelId, Set<Object> reportNumbers, String newnodeId) {
        // PENDING formplugin/template/TemplateMovePlugin.java:211
    }

    public static Map<String,Object> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, HashSet<Long> hashSet) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:108
        return null;
    }

    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:353
        return null;
    }

    public static Object getTempModel(long templateId) {
        // PENDING formplugin/excel/action/ExcelYearCarryAction.java:945
        return null;
    }

    public static Object getCustomPropertyValueByNumber(String dimNum, String memNum, String modelNum) {
        // PENDING formplugin/template/util/TemplateImportPlugin.java:1664
        return null;
    }

    public static void updateTemplateMemberInfos(List<Long> templateIds) {
        // PENDING formplugin/template/TemplateListPlugin.java:1357
    }

    public static List<Map<String, String>> getLegalSelectOrgs(long modelId, Object value, String unCheckEntity, HashSet<Object> hashSet, HashSet<Object> hashSet2) {
        // PENDING formplugin/template/RptParamPlugin.java:144
        return null;
    }

    public static boolean isProcessInPageDim(List<PageDimensionEntry> list) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:2649
        return false;
    }

    public static boolean isAllDimInRC(TemplateModel templateModel) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:9321; formplugin/report/AbstractMultiReportPlugin.java:9648
        return false;
    }

    public static boolean isExtEntity(SpreadManager spreadModel, int row, int col) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:9716
        return false;
    }

    public static Object getMemberNumber(IDimMember m) {
        // PENDING formplugin/util/WorkPaperUtil.java:599; formplugin/util/WorkPaperUtil.java:602
        return null;
    }

    public static void filterVersionTemplateTree(List<DynamicObject> collect) {
        // PENDING formplugin/convertdifference/ConvertDiffImportPlugin.java:177
    }

    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, long modelId, Long value) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:2015
        return null;
    }

    public static void filterVersionTemplateTree(DynamicObjectCollection data) {
        // PENDING formplugin/intergration/scheme/ISSchemeListSelfPlugin.java:78; formplugin/form/DocumentFileEntityService.java:71
    }

    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        // PENDING formplugin/report/ReportListPlugin.java:1323; formplugin/report/ReportListPlugin.java:1346
        return null;
    }

    public static void addFilterForUserAuth(QFilter qFilter, long modelId, Long value) {
        // PENDING formplugin/report/ReportListPlugin.java:1891
    }

    public static Object getAllInPeriodTmpl(Set<Long> set) {
        // PENDING formplugin/report/ReportListPlugin.java:3418
        return null;
    }

    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> selectTemplateIdSet) {
        // PENDING formplugin/report/ReportListPlugin.java:5731; formplugin/report/ReportListPlugin.java:7085
        return null;
    }

    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Map<String,Long> templateNumber2Id) {
        // PENDING formplugin/report/ReportListPlugin.java:5741
        return null;
    }

    public static void filterVersionTemplateTree(Collection<DynamicObject> templates) {
        // PENDING formplugin/report/ReportListPlugin.java:5770; formplugin/template/TemplateListPlugin.java:1868
    }

    public static void addFilterForUserAuth(Set<Long> set, long id, Long value) {
        // PENDING formplugin/report/ReportListPlugin.java:5784
    }

    public static boolean isNeedShowTemplate(TemplateModel templateModel, boolean isFromReportWeave, Map<Long,Long> group2Id) {
        // PENDING formplugin/report/ReportListPlugin.java:5851; formplugin/report/ReportListPlugin.java:5886
        return false;
    }

    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(long id, Long value, List<Long> list, List<Long> list2, boolean flag) {
        // PENDING formplugin/report/ReportListPlugin.java:7035
        return null;
    }

    public static QFilter getReportTypeFilter() {
        // PENDING formplugin/report/ReportListPlugin.java:8714
        return null;
    }

    public static OperationResult moveAdjustTemplate(long modelId, Long value, Set<Object> reportNumbers, String newnodeId) {
        // PENDING formplugin/template/TemplateMovePlugin.java:218
        return null;
    }

    public static void setUserAuth(Long modelId, Long value, Set<String> hasAuthTmpNums, Set<String> notHasAuthTmpNums, QFilter qf) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:343
    }

    public static void setGroupAuth(Long modelId, Long value, Set<String> groupHasAuthTempNums, Set<String> groupNotHasAuthTempNums, QFilter groupQf) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:346
    }

    public static boolean isFilter(String number, boolean isDefaultHasAuth, Set<String> notHasAuthTmpNums, Set<String> groupNotHasAuthTempNums, Set<String> allTempNums) {
        // PENDING formplugin/excel/action/ExcelFormulaDataCollectAction.java:375
        return false;
    }

    public static Object getDTProperty(Table<String,String,IDataEntityProperty> form2key2DTProps, String text, String text2, DynamicObject p) {
        // PENDING formplugin/template/util/StatusReportExportService.java:120; formplugin/template/util/StatusReportExportService.java:121
        return null;
    }

    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager spreadCopy) {
        // PENDING formplugin/template/multiview/MultiViewTemplateProcess.java:1660
    }

}
