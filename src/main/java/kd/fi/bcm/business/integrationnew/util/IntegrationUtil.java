package kd.fi.bcm.business.integrationnew.util;

import java.util.HashSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;

public class IntegrationUtil {

    public static String getSelectField(boolean flag) {
        // PENDING formplugin/intergration/membermap/handel/GroupMemMapSheetHandel.java:1252; formplugin/intergration/membermap/handel/AggGroupMemMapSheetHandel.java:235
        return null;
    }

    public static Map<String, Object> getGLReportReturnData() {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:240
        return null;
    }

    public static Pair<Long, String> getCommonSingleMappedMembInfo(IIntegrateContext ctx, String entityNum, String member) {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:1061
        return null;
    }

    /** The model's dimension with the number (bcm_dimension: id, number, name, memberform, membermodel); null when none. */
    public static DynamicObject getDimPair(long modelId, String dimNumber) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,memberform,membermodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
    }

    public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
        // PENDING formplugin/intergration/scheme/ISSchemeCollectLogPlugin.java:212; formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:703
    }

    /** The ids of the model's exchange rate plans (orgs marked isexchangerate). */
    public static List<Long> getRateOrgIdList(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("isexchangerate", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }



    public static Set<Long> filterSchemeByScenario(long modelId, String scenarioNum, List<Long> schemeIds) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1876
        return null;
    }

    public static void saveIniRule(List<String> returnData, Long schemeid) {
        // PENDING formplugin/intergration/scheme/IsRpaSchemePlugin.java:837
    }

    public static void filterSchemeByDate(Long value, String text, String text2, Set<Long> set) {
        // PENDING formplugin/report/RpaDataImportPlugin.java:180
    }

    public static Object getMemePerm(long modelId, String key, String text) {
        // PENDING formplugin/datatrace/DataTraceHelper.java:609; formplugin/datatrace/DataTraceHelper.java:652
        return null;
    }

    public static Object getMemeClassPerm(long modelId, String key, String text) {
        // PENDING formplugin/datatrace/DataTraceHelper.java:614; formplugin/datatrace/DataTraceHelper.java:655
        return null;
    }

    /**
     * For the target dimension and schemes: p1 = target member number -> schemes whose single
     * mapping maps onto it, p2 = member number -> schemes where it is only the default target.
     * PENDING: the scheme mappings are not read yet, so both maps come back empty.
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId, java.util.Collection<Long> schemeIds, List<String> targetMembers) {
        return Pair.onePair(new java.util.HashMap<>(16), new java.util.HashMap<>(16));
    }


    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId, String orgNumber) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:296
    }

    public static void addExchangeRateOrg(DynamicObjectCollection doc, Long modelid) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:844
    }

    public static String checkDimMemberPerm(Map<String,String> commonMemberMap, long modelId) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:6473
        return null;
    }

    public static QFilter getFetchTypeFilter(DynamicObject scheme) {
        // PENDING formplugin/intergration/membermap/handel/AbstractMemMapSheetHandel.java:412; formplugin/intergration/scheme/ISDimMappingAddPlugin.java:295
        return null;
    }

    public static Long newVersion(Long schemeId, IDataModel model) {
        // PENDING formplugin/intergration/scheme/ISSchemeNewVersionPlugin.java:213
        return null;
    }

    public static Long copy(Long schemeId, Object value, Object value2) {
        // PENDING formplugin/intergration/scheme/ISSchemeCopyPlugin2.java:56
        return null;
    }

    public static List<Long> querySchemeIdsByTemplateIds(Long modelid, HashSet<Long> hashSet) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:1805
        return null;
    }

    private static final String DI_EAS_PUSH = kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum.EASReportPush.getValue();

    /** The model's integration schemes (bcm_isscheme) that push data from EAS to the application (data source type: EAS report push). */
    public static List<Long> querySchemeIdsByEAS2NG(Long modelid) {
        List<Long> ids = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isscheme", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelid),
                        new kd.bos.orm.query.QFilter("datasrctype", "=", DI_EAS_PUSH)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Set<Long> getMergeECFlowstatusOfOrgs(Long value, Long value2, Long value3, Long value4, Long[] longs) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:1939; formplugin/template/TemplateListPlugin.java:1576
        return null;
    }

    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, Long value, Long value2, Long value3, Long[] longs) {
        // PENDING formplugin/report/ReportListPlugin.java:6332
        return null;
    }


    /** As filterSingleMapMems for one target member. */
    public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String targetMember) {
        filterSingleMapMems(dimId, schemeIds, java.util.Collections.singletonList(targetMember));
    }
}
