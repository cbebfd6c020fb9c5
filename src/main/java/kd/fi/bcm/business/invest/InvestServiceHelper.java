package kd.fi.bcm.business.invest;

import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.orm.query.QFilter;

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

    private static final Map<Long, Map<String, ChangeTypeModel>> CHANGE_TYPE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();


        public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        return getInvChangetypeModel(modelId == null ? 0L : modelId.longValue());
    }

        /**
     * The formula with each change-type number written as "number(name)" so users can read it;
     * numbers that are no change type of the model are left as they are.
     */
    public static String translateInvformla(String vformula, long modelId) {
        if (vformula == null || vformula.isEmpty()) {
            return vformula;
        }
        Map<String, ChangeTypeModel> types = getInvChangetypeModel(modelId);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(vformula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            ChangeTypeModel t = types.get(m.group());
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(t == null ? m.group() : m.group() + "(" + t.name() + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

        public static void clearInvChangetypeSettingCache(long modelId) {
        CHANGE_TYPE_CACHE.remove(modelId);
    }

        /** The enabled change types (bcm_invchangetype) of the model by number, in dseq order; cached until cleared. */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(long modelId) {
        return CHANGE_TYPE_CACHE.computeIfAbsent(modelId, id -> {
            Map<String, ChangeTypeModel> map = new java.util.LinkedHashMap<>(16);
            DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invchangetype",
                    "id,number,name,isdefault,change,relatedchangetype,dseq,enable,model",
                    new QFilter[]{new QFilter("model", "=", id), new QFilter("enable", "=", "1")}, "dseq");
            for (DynamicObject row : rows) {
                map.putIfAbsent(row.getString("number"), new ChangeTypeModel(row));
            }
            return map;
        });
    }

        /** The change accounts set up for the model (bcm_invchangeacct: account.id, account.number, account.name). */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        return QueryServiceHelper.query("bcm_invchangeacct", "id,account.id,account.number,account.name",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

        /** Change type number -> its change mode ("change"), for the model's enabled change types. */
    public static Map<String, String> getInvChangetypeSetting(long modelId) {
        Map<String, String> map = new java.util.LinkedHashMap<>(16);
        getInvChangetypeModel(modelId).forEach((number, t) -> map.put(number, t.change()));
        return map;
    }

    public static void clearMergeStructInfoSettingCache(long modelId, long scenarioId, long yearId, long periodId) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:297
    }

    public static Map<Long, McStatus> filterSubmitNode(Long value, Long value2, Long value3, Long value4, HashSet<Long> hashSet) {
        // PENDING formplugin/invest/MergeNodeImportPlugin.java:278
        return null;
    }

        /** All equity change rows (bcm_invchangeentry, every field) of the investee company. */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        return QueryServiceHelper.query("bcm_invchangeentry", allFields("bcm_invchangeentry"),
                new QFilter[]{new QFilter("investeecompany", "=", invOrgId)});
    }

    /** The equity change rows of the investee company under one account. */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        return QueryServiceHelper.query("bcm_invchangeentry", allFields("bcm_invchangeentry"),
                new QFilter[]{new QFilter("investeecompany", "=", invOrgId), new QFilter("account", "=", accountId)});
    }

    private static String allFields(String entity) {
        return String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAllFields().keySet());
    }

        /** All shareholding rows (bcm_invsharerela, every field) of the investee company. */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        return QueryServiceHelper.query("bcm_invsharerela", allFields("bcm_invsharerela"),
                new QFilter[]{new QFilter("investeecompany", "=", invOrgId)}, "investdate");
    }

        /** The shareholding rows of the investee company in one share case, by invest date. */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        return QueryServiceHelper.query("bcm_invsharerela", allFields("bcm_invsharerela"),
                new QFilter[]{new QFilter("investeecompany", "=", invOrgId), new QFilter("sharecase", "=", shareCaseId)}, "investdate");
    }

    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject orgDy, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // PENDING task/CopyInvestOperator.java:101
        return null;
    }

    public static Long queryEffectiveOrg(long modelId, long scenarioId, long yearId, long periodId, long mergeId, String number) {
        // PENDING formplugin/adjust/importplugin/AdjustCommonImportPlugin.java:630
        return null;
    }

        /** The model's shareholding rows in one share case. */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        return QueryServiceHelper.query("bcm_invsharerela", allFields("bcm_invsharerela"),
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("sharecase", "=", shareCaseId)}, "investdate");
    }

    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long yearId, long periodId, Long id, List<DynamicObject> list) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:269; formplugin/invest/InvRelationSearchPlugin.java:2919
        return false;
    }

        /** A cache key of the prefix and the model, scenario, year and period ids joined by "|". */
    public static String packMergeCacheKey(String prefix, long modelId, long scenarioId, long yearId, long periodId) {
        return prefix + "|" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId;
    }

    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject selectedNode, Long mode, long id, long id2, long id3) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:1594
        return null;
    }

        /** The ids of the model's org members (bcm_entitymembertree) with these numbers. */
    public static Set<Long> selectStorageIds(Set<String> orgNumbers, long modelId) {
        Set<Long> ids = new HashSet<>(16);
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static DynamicObjectCollection queryDynamicShareRelation(long id, ReportTypeEnum reportTypeEnum, Long value, long id2, long id3, long id4) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:740
        return null;
    }

}
