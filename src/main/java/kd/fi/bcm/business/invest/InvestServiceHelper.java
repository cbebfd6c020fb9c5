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

    /** Drops the cached merge structure settings of the model, scenario, year and period. */
    public static void clearMergeStructInfoSettingCache(long modelId, long scenarioId, long yearId, long periodId) {
        kd.bos.cache.ThreadCache.remove(packMergeCacheKey("MergeStructInfoSetting", modelId, scenarioId, yearId, periodId));
    }

    /** The merge nodes among the given ones whose merge flow is submitted or archived, with their status. */
    public static Map<Long, McStatus> filterSubmitNode(Long modelId, Long scenarioId, Long yearId, Long periodId, HashSet<Long> mergeNodeIds) {
        Map<Long, McStatus> result = new java.util.HashMap<>(4);
        if (mergeNodeIds == null || mergeNodeIds.isEmpty()) {
            return result;
        }
        McStatus.batchGetMcStatus(modelId, mergeNodeIds, scenarioId, yearId, periodId).forEach((org, status) -> {
            if (status != null && (status.getFlow().isSubmit() || status.getArchive().isArchive())) {
                result.put(org, status);
            }
        });
        return result;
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

    /**
     * Copies the merge node's investment settings from the source scenario, year and period of
     * returnData ("sceneId", "yearId", "periodId") to the given ones, as returnData's module flags ask:
     * the merge structure ("mergestruct": bcm_mergestructinfo of the node, with "copyallstruct" also of
     * the merge nodes below it), the investment relations ("investref": bcm_invrelation of the node) and
     * the dynamic stock ratios ("dynamictype": bcm_dynamicstockratio of the node). The target's rows of
     * a copied module are replaced. Returns (error message, confirm header, detail), all blank on success.
     * The "mergenode" module is not copied (the merge node settings are kept nowhere in this repo).
     */
    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject orgDy, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        try {
            Long srcScenario = toLong(returnData.get("sceneId"));
            Long srcYear = toLong(returnData.get("yearId"));
            Long srcPeriod = toLong(returnData.get("periodId"));
            if (srcScenario == null || srcYear == null || srcPeriod == null) {
                return new Tuple<>(kd.bos.dataentity.resource.ResManager.loadKDString("请选择复制来源的情景、财年和期间。",
                        "InvestServiceHelper_0", "fi-bcm-business", new Object[0]), "", "");
            }
            if (srcScenario.equals(scenarioId) && srcYear.equals(yearId) && srcPeriod.equals(periodId)) {
                return new Tuple<>(kd.bos.dataentity.resource.ResManager.loadKDString("复制来源与当前期间相同。",
                        "InvestServiceHelper_1", "fi-bcm-business", new Object[0]), "", "");
            }
            long orgId = orgDy.getLong("id");
            String orgNumber = orgDy.getString("number");
            if (Boolean.TRUE.equals(returnData.get("mergestruct"))) {
                Set<String> parents = new HashSet<>(16);
                parents.add(orgNumber);
                if (Boolean.TRUE.equals(returnData.get("copyallstruct")) && orgDy.getString("longnumber") != null) {
                    for (DynamicObject child : QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{
                            new QFilter("model", "=", modelId), new QFilter("isleaf", "=", "0"),
                            new QFilter("longnumber", "like", orgDy.getString("longnumber") + "!%")})) {
                        parents.add(child.getString("number"));
                    }
                }
                copyRows("bcm_mergestructinfo", new QFilter("orgpnumber", "in", parents), modelId,
                        srcScenario, srcYear, srcPeriod, scenarioId, yearId, periodId);
            }
            if (Boolean.TRUE.equals(returnData.get("investref"))) {
                copyRows("bcm_invrelation", new QFilter("orgunit", "=", orgId), modelId,
                        srcScenario, srcYear, srcPeriod, scenarioId, yearId, periodId);
            }
            if (Boolean.TRUE.equals(returnData.get("dynamictype"))) {
                copyRows("bcm_dynamicstockratio", new QFilter("merge", "=", orgId), null,
                        srcScenario, srcYear, srcPeriod, scenarioId, yearId, periodId);
            }
            return new Tuple<>("", "", "");
        } catch (RuntimeException e) {
            return new Tuple<>(e.getMessage() == null ? e.toString() : e.getMessage(), "", "");
        }
    }

    private static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** Replaces the target period's rows of the entity (by the filter, and model when given) with copies of the source period's. */
    private static void copyRows(String entity, QFilter filter, Long modelId, Long srcScenario, Long srcYear, Long srcPeriod,
            Long scenarioId, Long yearId, Long periodId) {
        List<QFilter> target = new java.util.ArrayList<>(5);
        List<QFilter> source = new java.util.ArrayList<>(5);
        target.add(filter.copy());
        source.add(filter.copy());
        if (modelId != null) {
            target.add(new QFilter("model", "=", modelId));
            source.add(new QFilter("model", "=", modelId));
        }
        target.add(new QFilter("scenario", "=", scenarioId));
        target.add(new QFilter("year", "=", yearId));
        target.add(new QFilter("period", "=", periodId));
        source.add(new QFilter("scenario", "=", srcScenario));
        source.add(new QFilter("year", "=", srcYear));
        source.add(new QFilter("period", "=", srcPeriod));
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "*", source.toArray(new QFilter[0]));
        List<DynamicObject> copies = new java.util.ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(row, false, true);
            copy.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            copy.set("scenario", scenarioId);
            copy.set("year", yearId);
            copy.set("period", periodId);
            copies.add(copy);
        }
        try (kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.required()) {
            try {
                kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, target.toArray(new QFilter[0]));
                if (!copies.isEmpty()) {
                    kd.bos.servicehelper.operation.SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * The org member with the number that belongs to the merge node: its direct child, else one
     * below it (its long number under the merge node's); 0 when there is none.
     */
    public static Long queryEffectiveOrg(long modelId, long scenarioId, long yearId, long periodId, long mergeId, String number) {
        DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,longnumber",
                new QFilter[]{new QFilter("id", "=", mergeId)});
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,parent,longnumber",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        for (DynamicObject org : orgs) {
            if (org.getLong("parent") == mergeId) {
                return org.getLong("id");
            }
        }
        String prefix = merge == null ? null : merge.getString("longnumber");
        for (DynamicObject org : orgs) {
            String longNumber = org.getString("longnumber");
            if (prefix != null && longNumber != null && longNumber.startsWith(prefix + "!")) {
                return org.getLong("id");
            }
        }
        return 0L;
    }

        /** The model's shareholding rows in one share case. */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        return QueryServiceHelper.query("bcm_invsharerela", allFields("bcm_invsharerela"),
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("sharecase", "=", shareCaseId)}, "investdate");
    }

    /**
     * Whether the new merge structure rows (bcm_mergestructinfo) of the merge node differ from the
     * stored ones of the model, scenario, year and period: another set of child org numbers, or a
     * child with another merge flag or merge method.
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long yearId, long periodId, Long mergeNodeId, List<DynamicObject> newRows) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
                new QFilter[]{new QFilter("id", "=", mergeNodeId)});
        if (org == null) {
            return newRows != null && !newRows.isEmpty();
        }
        DynamicObjectCollection stored = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,ismerge,mergemethod",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                        new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                        new QFilter("orgpnumber", "=", org.getString("number"))});
        Set<String> oldKeys = new HashSet<>(16);
        for (DynamicObject row : stored) {
            oldKeys.add(mergeStructKey(row.getString("orgnumber"), row.get("ismerge"), row.get("mergemethod")));
        }
        Set<String> newKeys = new HashSet<>(16);
        if (newRows != null) {
            for (DynamicObject row : newRows) {
                Object method = row.get("mergemethod");
                if (method == null && row.getDataEntityType().getProperty("mergemethod_id") != null) {
                    method = row.get("mergemethod_id");
                }
                newKeys.add(mergeStructKey(row.getString("orgnumber"), row.get("ismerge"), method));
            }
        }
        return !oldKeys.equals(newKeys);
    }

    private static String mergeStructKey(String orgNumber, Object isMerge, Object mergeMethod) {
        String merge = isMerge == null ? "0" : ("1".equals(isMerge.toString()) || "true".equalsIgnoreCase(isMerge.toString()) ? "1" : "0");
        Object method = mergeMethod instanceof DynamicObject ? ((DynamicObject) mergeMethod).getPkValue() : mergeMethod;
        String methodId = method == null || "0".equals(method.toString()) ? "" : method.toString();
        return orgNumber + "|" + merge + "|" + methodId;
    }

        /** A cache key of the prefix and the model, scenario, year and period ids joined by "|". */
    public static String packMergeCacheKey(String prefix, long modelId, long scenarioId, long yearId, long periodId) {
        return prefix + "|" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId;
    }

    /** As periodCopy above, for the selected merge node of the model, scenario, year and period. */
    public static Tuple periodCopy(Map<String,Object> returnData, DynamicObject selectedNode, Long modelId, long scenarioId, long yearId, long periodId) {
        return periodCopy(returnData, selectedNode, modelId, Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId));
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

    /**
     * The enabled dynamic stock ratio rows (bcm_dynamicstockratio) of the merge node in the scenario,
     * for the report type: the period (monthly and the org reports), every period of the year (yearly)
     * or all years and periods (all). Each row carries the fields the share-change report shows.
     */
    public static DynamicObjectCollection queryDynamicShareRelation(long modelId, ReportTypeEnum reportTypeEnum, Long mergeId, long scenarioId, long yearId, long periodId) {
        List<QFilter> filters = new java.util.ArrayList<>(6);
        filters.add(new QFilter("merge", "=", mergeId));
        filters.add(new QFilter("scenario", "=", scenarioId));
        filters.add(new QFilter("status", "=", "0"));
        if (reportTypeEnum != ReportTypeEnum.ALL) {
            filters.add(new QFilter("year", "=", yearId));
            if (reportTypeEnum != ReportTypeEnum.YEAR) {
                filters.add(new QFilter("period", "=", periodId));
            }
        }
        String fields = "id,level,year,year.name,year.number,period,period.name,period.expmonth,period.expday,investdate,"
                + "investeecompany.id,investeecompany.number investeecompanynumber,investeecompany.name investeecompanyname,"
                + "shareholder.number shareholdernumber,shareholder.name shareholdername,invchangetype.id,"
                + "invchangetype.name invchangetypename,openscale,sharescale,confirmopenscale,confirmsharescale,"
                + "changescale,confirmchangescale,modifier,modifytime";
        return QueryServiceHelper.query("bcm_dynamicstockratio", fields, filters.toArray(new QFilter[0]), "seqnum");
    }

}
