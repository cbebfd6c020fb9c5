package kd.fi.bcm.business.invest;

import kd.fi.bcm.common.enums.ReportTypeEnum;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Tuple;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;

public class InvestServiceHelper {

    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        // PENDING formplugin/util/TreeEntryEntityUtil.java:172; formplugin/dimension/util/DimensionUtil.java:619
        return null;
    }

    public static String translateInvformla(String vformula, long modelId) {
        // PENDING formplugin/invest/InvChangeFormulaPlugin.java:463; formplugin/invest/InvChangeFormulaPlugin.java:519
        return null;
    }

    public static void clearInvChangetypeSettingCache(long modelId) {
        // PENDING formplugin/invest/InvChangeTypeListPlugin.java:147; formplugin/invest/InvrelationSearchSetPlugin.java:387
    }

    public static Map<String, ChangeTypeModel> getInvChangetypeModel(long modelId) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:129; formplugin/invest/InvChangeTypePlugin.java:161
        return null;
    }

    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        // PENDING formplugin/invest/InvFunctionSettingPlugin.java:131
        return null;
    }

    public static List<Object> getInvChangetypeSetting(long modelId) {
        // PENDING formplugin/invest/InvChangeTypePlugin.java:122
        return null;
    }

    public static void clearMergeStructInfoSettingCache(long modelId, long scenarioId, long yearId, long periodId) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:297
    }

    public static Map<Long, McStatus> filterSubmitNode(Long value, Long value2, Long value3, Long value4, HashSet<Long> hashSet) {
        // PENDING formplugin/invest/MergeNodeImportPlugin.java:278
        return null;
    }

    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:336
        return null;
    }

    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:703
        return null;
    }

    public static Object queryInvShareRela(long invOrgId, long id) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:1325
        return null;
    }

    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject orgDy, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // PENDING task/CopyInvestOperator.java:101
        return null;
    }

    public static Long queryEffectiveOrg(long modelId, long scenarioId, long yearId, long periodId, long mergeId, String number) {
        // PENDING formplugin/adjust/importplugin/AdjustCommonImportPlugin.java:630
        return null;
    }

    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:811
        return null;
    }

    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long yearId, long periodId, Long id, List<DynamicObject> list) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:269; formplugin/invest/InvRelationSearchPlugin.java:2919
        return false;
    }

    public static String packMergeCacheKey(String text, long modelId, long id, long id2, long id3) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1562
        return null;
    }

    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject selectedNode, Long mode, long id, long id2, long id3) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1594
        return null;
    }

    public static Set<Long> selectStorageIds(Set<String> orgNumbers, long modelId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:3075
        return null;
    }

    public static DynamicObjectCollection queryDynamicShareRelation(long id, ReportTypeEnum reportTypeEnum, Long value, long id2, long id3, long id4) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:740
        return null;
    }

}
