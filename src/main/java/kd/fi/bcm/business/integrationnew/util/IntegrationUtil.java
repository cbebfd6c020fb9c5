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

    /** The fields of a group mapping row that the mapping sheets show; aggregate mappings add their expressions. */
    public static String getSelectField(boolean isAggregate) {
        String fields = "id,number,name,group,scope,computeoprt,iffloat,templateid,tarmembnumber,"
                + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.computeoprt,"
                + "isgroupsrcmapentry.istext,isgroupsrcmapentry.isdynadim,isgrouptargmapentry";
        return isAggregate ? fields + ",isgroupsrcexprentry" : fields;
    }

    /** The recording of the general-ledger web service's report reply that the unit-test model is collected from. */
    private static final String GL_REPORT_REPLY = "integration/gl-report-reply.json";

    /**
     * The general-ledger report reply recorded for the unit-test model (read from the recording each time, so
     * each collection gets its own copy): "dt" holds, by ledger organisation and template number, the rate
     * ("rt") and the cells ("dl", by cell position: a value "v" or a text "t").
     */
    public static Map<String, Object> getGLReportReturnData() {
        try (java.io.InputStream in = IntegrationUtil.class.getClassLoader().getResourceAsStream(GL_REPORT_REPLY)) {
            if (in == null) {
                throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("未找到 %s。", "IntegrationUtil_0", "fi-bcm-business"), GL_REPORT_REPLY));
            }
            java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            return com.alibaba.fastjson.JSON.parseObject(new String(text.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
    }

    /**
     * The source member (single mapping id, source member number) that the scheme's single-member
     * mapping of the dimension whose members the entity keeps maps onto the target member; null
     * when the scheme has no such mapping.
     */
    public static Pair<Long, String> getCommonSingleMappedMembInfo(IIntegrateContext ctx, String entityNum, String member) {
        if (ctx == null || ctx.getSchema() == null || ctx.getSchema().p1 == null) {
            return null;
        }
        List<Long> dimMaps = new ArrayList<>();
        for (DynamicObject dimMap : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter[]{
                new QFilter("scheme", "=", ctx.getSchema().p1), new QFilter("isdimmaptargentry.tagdimension.membermodel", "=", entityNum)})) {
            dimMaps.add(dimMap.getLong("id"));
        }
        QFilter filter = new QFilter("schemeid", "=", ctx.getSchema().p1);
        filter.and(new QFilter("dimmapid", "in", dimMaps));
        filter.and(new QFilter("targmembnumber", "=", member));
        DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query("bcm_issinglemap", "id,srcmembnumber,dimmapid", filter.toArray());
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return Pair.onePair(row.getLong("id"), row.getString("srcmembnumber"));
    }

    /** The model's dimension with the number (bcm_dimension: id, number, name, memberform, membermodel); null when none. */
    public static DynamicObject getDimPair(long modelId, String dimNumber) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,memberform,membermodel",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
    }

    /** Keeps (in place) the schemes that map onto the scenario and are in force in the year and period. */
    public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        Set<Long> scenarioSchemes = filterSchemeByScenario(modelId, scenarioNum, schemeIds);
        Set<Long> kept = new HashSet<>(scenarioSchemes);
        filterSchemeByDate(modelId, periodNum, yearNum, kept);
        schemeIds.removeIf(id -> !kept.contains(id));
    }

    private static final String ALL_MEMBERS = "*";

    /**
     * The month span [first day, first day of the next span) that a year number (FY2023) and a
     * period number (M05, Q2, H1, or none for the year) stand for; null when they cannot be read.
     */
    private static java.util.Date[] periodSpan(String yearNum, String periodNum) {
        String yearDigits = yearNum == null ? "" : yearNum.replaceAll("\\D", "");
        if (yearDigits.length() != 4) {
            return null;
        }
        int year = Integer.parseInt(yearDigits);
        int startMonth = 1;
        int months = 12;
        if (periodNum != null) {
            String digits = periodNum.replaceAll("\\D", "");
            String upper = periodNum.toUpperCase(java.util.Locale.ENGLISH);
            if (!digits.isEmpty()) {
                int n = Integer.parseInt(digits);
                if (upper.startsWith("Q") && n >= 1 && n <= 4) {
                    startMonth = (n - 1) * 3 + 1;
                    months = 3;
                } else if (upper.startsWith("H") && n >= 1 && n <= 2) {
                    startMonth = (n - 1) * 6 + 1;
                    months = 6;
                } else if (n >= 1 && n <= 12) {
                    startMonth = n;
                    months = 1;
                }
            }
        }
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.clear();
        cal.set(year, startMonth - 1, 1);
        java.util.Date start = cal.getTime();
        cal.add(java.util.Calendar.MONTH, months);
        return new java.util.Date[]{start, cal.getTime()};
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



    /**
     * The schemes whose scenario mapping reaches the scenario: a single-member mapping onto it (or
     * onto all members) in a scenario dimension mapping, or the scenario as default target.
     */
    public static Set<Long> filterSchemeByScenario(long modelId, String scenarioNum, List<Long> schemeIds) {
        Set<Long> result = new HashSet<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        DynamicObject scenarioDim = getDimPair(modelId, "Scenario");
        Long scenarioDimId = scenarioDim == null ? null : scenarioDim.getLong("id");
        List<String> targets = new ArrayList<>(2);
        targets.add(scenarioNum);
        targets.add(ALL_MEMBERS);
        Map<Long, Long> dimMapOfSingle = new java.util.HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_issinglemap", "schemeid.id,dimmapid",
                new QFilter[]{new QFilter("schemeid", "in", schemeIds), new QFilter("targmembnumber", "in", targets)})) {
            dimMapOfSingle.put(row.getLong("dimmapid"), row.getLong("schemeid.id"));
        }
        if (!dimMapOfSingle.isEmpty()) {
            QFilter filter = new QFilter("id", "in", dimMapOfSingle.keySet());
            filter.and(new QFilter("mappedtype", "=", "1"));
            if (scenarioDimId != null) {
                filter.and(new QFilter("isdimmaptargentry.tagdimension", "=", scenarioDimId));
            }
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "id", filter.toArray())) {
                Long scheme = dimMapOfSingle.get(row.getLong("id"));
                if (scheme != null) {
                    result.add(scheme);
                }
            }
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "scheme.id",
                new QFilter[]{new QFilter("scheme", "in", schemeIds),
                        new QFilter("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum)})) {
            result.add(row.getLong("scheme.id"));
        }
        return result;
    }

    /** Replaces the scheme's INI file naming rules (bcm_iniruledata: scheme, value, ordernum) by the chosen ones, in order. */
    public static void saveIniRule(List<String> returnData, Long schemeid) {
        if (returnData == null || schemeid == null) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[]{new QFilter("scheme", "=", schemeid)});
        List<DynamicObject> rows = new ArrayList<>(returnData.size());
        int order = 0;
        for (String value : returnData) {
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
            row.set("scheme", schemeid);
            row.set("value", value);
            row.set("ordernum", order++);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps (in place) the schemes in force in the period of the year (numbers): effective
     * before the period ends and not expired before it starts.
     */
    public static void filterSchemeByDate(Long modelId, String periodNumber, String yearNumber, Set<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        java.util.Date[] span = periodSpan(yearNumber, periodNumber);
        if (span == null) {
            return;
        }
        Set<Long> inForce = new HashSet<>(schemeIds.size() * 2);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isscheme", "id,effectivedate,expiringdate",
                new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            java.util.Date effective = row.getDate("effectivedate");
            java.util.Date expiring = row.getDate("expiringdate");
            if ((effective == null || effective.before(span[1])) && (expiring == null || !expiring.before(span[0]))) {
                inForce.add(row.getLong("id"));
            }
        }
        schemeIds.retainAll(inForce);
    }

    /** [dimension id, member id, member entity] of the member number in the model's dimension; null when unknown. */
    private static Object[] memberOf(long modelId, String dimNumber, String memberNumber) {
        DynamicObject dim = getDimPair(modelId, dimNumber);
        if (dim == null || memberNumber == null) {
            return null;
        }
        String entity = dim.getString("memberform");
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dim.getLong("id")),
                        new QFilter("number", "=", memberNumber)});
        if (member == null) {
            return null;
        }
        return new Object[]{dim.getLong("id"), member.getLong("id"), entity};
    }

    /** The current user's member permission (PermEnum) on the member of the dimension. */
    public static Object getMemePerm(long modelId, String dimNumber, String memberNumber) {
        Object[] member = memberOf(modelId, dimNumber, memberNumber);
        if (member == null) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        long dimId = (Long) member[0];
        Integer perm = kd.fi.bcm.business.serviceHelper.MemberPermHelper
                .getMemberPermission((String) member[2], dimId, modelId).get((Long) member[1]);
        int value = perm == null ? kd.fi.bcm.business.serviceHelper.MemberPermHelper.getDefaultPermValue(dimId) : perm.intValue();
        for (kd.fi.bcm.common.enums.PermEnum e : kd.fi.bcm.common.enums.PermEnum.values()) {
            if (e.getValue() == value) {
                return e;
            }
        }
        return kd.fi.bcm.common.enums.PermEnum.READWRITE;
    }

    /** The current user's permission (PermEnum) through the permission class of the member. */
    public static Object getMemeClassPerm(long modelId, String dimNumber, String memberNumber) {
        Object[] member = memberOf(modelId, dimNumber, memberNumber);
        if (member == null) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        Long memberId = (Long) member[1];
        ArrayList<Long> ids = new ArrayList<>(1);
        ids.add(memberId);
        com.google.common.collect.ArrayListMultimap<String, Long> map = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper
                .getPermissionMapBatch((String) member[2], String.valueOf(modelId),
                        String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), ids);
        if (map.get("1").contains(memberId)) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM;
        }
        if (map.get("2").contains(memberId)) {
            return kd.fi.bcm.common.enums.PermEnum.READONLY;
        }
        return kd.fi.bcm.common.enums.PermEnum.READWRITE;
    }

    /**
     * For the target dimension and schemes: p1 = target member number -> schemes whose single
     * mapping (bcm_issinglemap of a bcm_isdimmap onto the dimension) maps onto it, p2 = member
     * number -> schemes where it is only the default target of the dimension mapping.
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId, java.util.Collection<Long> schemeIds, List<String> targetMembers) {
        Map<String, List<Long>> mapped = new java.util.HashMap<>(16);
        Map<String, List<Long>> defaults = new java.util.HashMap<>(16);
        if (schemeIds == null || schemeIds.isEmpty() || targetMembers == null || targetMembers.isEmpty()) {
            return Pair.onePair(mapped, defaults);
        }
        Set<Long> dimMaps = new HashSet<>(16);
        QFilter dimFilter = new QFilter("scheme", "in", schemeIds);
        if (dimId != null) {
            dimFilter.and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "id", dimFilter.toArray())) {
            dimMaps.add(row.getLong("id"));
        }
        if (!dimMaps.isEmpty()) {
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_issinglemap", "schemeid.id,targmembnumber",
                    new QFilter[]{new QFilter("dimmapid", "in", dimMaps), new QFilter("targmembnumber", "in", targetMembers)})) {
                List<Long> list = mapped.computeIfAbsent(row.getString("targmembnumber"), k -> new ArrayList<>());
                Long scheme = row.getLong("schemeid.id");
                if (!list.contains(scheme)) {
                    list.add(scheme);
                }
            }
        }
        QFilter defFilter = dimFilter.copy();
        defFilter.and(new QFilter("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "in", targetMembers));
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap",
                "scheme.id,isdimmaptargentry.isdimmaptargdefval.targetmemnum as targetmemnum", defFilter.toArray())) {
            String member = row.getString("targetmemnum");
            Long scheme = row.getLong("scheme.id");
            List<Long> single = mapped.get(member);
            if (single != null && single.contains(scheme)) {
                continue;
            }
            List<Long> list = defaults.computeIfAbsent(member, k -> new ArrayList<>());
            if (!list.contains(scheme)) {
                list.add(scheme);
            }
        }
        return Pair.onePair(mapped, defaults);
    }


    /**
     * Puts the currencies whose rates the rate scheme fetches into the run: the targets of the
     * scheme's single-member mappings onto the Currency dimension.
     */
    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId, String orgNumber) {
        if (intEntity == null || intEntity.getModel() == null) {
            return;
        }
        long modelId = intEntity.getModel().p1;
        intEntity.getCurrency4Rate().clear();
        DynamicObject currencyDim = getDimPair(modelId, "Currency");
        if (currencyDim == null) {
            return;
        }
        Set<Long> dimMaps = new HashSet<>(8);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "id",
                new QFilter[]{new QFilter("scheme", "=", schemeId),
                        new QFilter("isdimmaptargentry.tagdimension", "=", currencyDim.getLong("id"))})) {
            dimMaps.add(row.getLong("id"));
        }
        if (dimMaps.isEmpty()) {
            return;
        }
        Set<String> numbers = new java.util.LinkedHashSet<>(8);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_issinglemap", "targmembnumber",
                new QFilter[]{new QFilter("dimmapid", "in", dimMaps)})) {
            numbers.add(row.getString("targmembnumber"));
        }
        if (numbers.isEmpty()) {
            return;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_currencymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)}, "dseq")) {
            intEntity.getCurrency4Rate().add(Pair.onePair(row.getLong("id"), row.getString("number")));
        }
    }

    /** Adds the model's exchange rate plans (orgs marked isexchangerate) to the org list, with its fields. */
    public static void addExchangeRateOrg(DynamicObjectCollection doc, Long modelid) {
        if (doc == null) {
            return;
        }
        Set<Long> present = new HashSet<>(doc.size() * 2);
        List<String> fields = new ArrayList<>();
        if (doc.getDynamicObjectType() != null) {
            doc.getDynamicObjectType().getProperties().forEach(p -> fields.add(p.getName()));
        }
        if (!fields.contains("id")) {
            fields.add(0, "id");
        }
        for (DynamicObject row : doc) {
            present.add(row.getLong("id"));
        }
        List<Long> rateOrgs = getRateOrgIdList(modelid);
        rateOrgs.removeAll(present);
        if (rateOrgs.isEmpty()) {
            return;
        }
        for (DynamicObject rate : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", rateOrgs)}, "dseq")) {
            DynamicObject row = doc.addNew();
            for (String field : fields) {
                row.set(field, rate.get(field));
            }
        }
    }

    /** The first member (dimension number -> member number) the user cannot access, or null. */
    public static String checkDimMemberPerm(Map<String,String> commonMemberMap, long modelId) {
        if (commonMemberMap == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
            if (kd.fi.bcm.common.enums.PermEnum.NOPERM == getMemePerm(modelId, entry.getKey(), entry.getValue())
                    || kd.fi.bcm.common.enums.PermEnum.NOPERM == getMemeClassPerm(modelId, entry.getKey(), entry.getValue())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The fetch types of the reclassification ledger (the group member mapping sheet allows its reclassification parameter only with them). */
    public static final List<String> RECLASS_FETCH_TYPES = java.util.Arrays.asList("JFCY", "DFCY", "JC", "DC", "JY", "DY",
            "LJFCY", "LDFCY", "LJC", "LDC", "LJY", "LDY");

    /**
     * The fetch types (bcm_fetchtype) a scheme's mappings may pick: a scheme from the reclassification ledger
     * (source NGACC_C, NGACC-C on the mapping sheet) takes the reclassification fetch types, any other source
     * the others.
     */
    public static QFilter getFetchTypeFilter(DynamicObject scheme) {
        DynamicObject source = scheme == null ? null : scheme.getDynamicObject("issrc");
        String product = source == null ? "" : source.getString("number");
        boolean reclass = kd.fi.bcm.common.enums.integration.IntegrateProductEnum.NGACC_CProduct.getNumber().equalsIgnoreCase(product)
                || "NGACC-C".equalsIgnoreCase(product);
        return new QFilter("number", reclass ? "in" : "not in", RECLASS_FETCH_TYPES);
    }

    /** A new version of the scheme: a copy with the version data entered on the form. */
    public static Long newVersion(Long schemeId, IDataModel model) {
        DynamicObject copy = cloneScheme(schemeId);
        for (String field : new String[]{"name", "effectivedate", "expiringdate", "description", "versionnumber", "versionnum"}) {
            if (copy.getDataEntityType().getProperties().containsKey(field)) {
                copy.set(field, model.getValue(field));
            }
        }
        return saveSchemeCopy(schemeId, copy);
    }

    /** Copies the scheme, with its dimension and single-member mappings, under a new number and name. */
    public static Long copy(Long schemeId, Object number, Object name) {
        DynamicObject copy = cloneScheme(schemeId);
        copy.set("number", number);
        copy.set("name", name);
        return saveSchemeCopy(schemeId, copy);
    }

    private static DynamicObject cloneScheme(Long schemeId) {
        DynamicObject scheme = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        if (scheme == null) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("未找到方案 %s。", "IntegrationUtil_1", "fi-bcm-business"), schemeId));
        }
        return (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(scheme, false, true);
    }

    private static Long saveSchemeCopy(Long schemeId, DynamicObject copy) {
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{copy});
        Long newId = copy.getLong("id");
        Map<Long, Long> dimMapIds = new java.util.HashMap<>(16);
        for (DynamicObject dimMap : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_isdimmap", "*",
                new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            DynamicObject dimCopy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(dimMap, false, true);
            dimCopy.set("scheme", newId);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{dimCopy});
            dimMapIds.put(dimMap.getLong("id"), dimCopy.getLong("id"));
        }
        List<DynamicObject> singles = new ArrayList<>();
        for (DynamicObject single : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_issinglemap", "*",
                new QFilter[]{new QFilter("schemeid", "=", schemeId)})) {
            DynamicObject singleCopy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(single, false, true);
            singleCopy.set("schemeid", newId);
            Long dimMap = dimMapIds.get(single.getLong("dimmapid"));
            if (dimMap != null) {
                singleCopy.set("dimmapid", dimMap);
            }
            singles.add(singleCopy);
        }
        if (!singles.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(singles.toArray(new DynamicObject[0]));
        }
        return newId;
    }

    /** The model's schemes with a sheet mapping (bcm_issheetmapping) onto one of the templates. */
    public static List<Long> querySchemeIdsByTemplateIds(Long modelid, HashSet<Long> templateIds) {
        List<Long> ids = new ArrayList<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_issheetmapping", "scheme.id",
                new QFilter[]{new QFilter("template", "in", templateIds), new QFilter("scheme.model", "=", modelid)})) {
            Long id = row.getLong("scheme.id");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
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

    /** The organisations whose merge (default currency) flow is submitted or archived in the period. */
    public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        Set<Long> locked = new HashSet<>(4);
        if (orgIds == null || orgIds.length == 0) {
            return locked;
        }
        Map<Long, kd.fi.bcm.business.allinone.model.McStatus> statuses = kd.fi.bcm.business.allinone.model.McStatus
                .batchGetMcStatus(modelId, java.util.Arrays.asList(orgIds), scenarioId, yearId, periodId);
        statuses.forEach((org, status) -> {
            if (status != null && (status.getFlow().isSubmit() || status.getArchive().isArchive())) {
                locked.add(org);
            }
        });
        return locked;
    }

    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, Long scenarioId, Long yearId, Long periodId, Long[] orgIds) {
        return getMergeECFlowstatusOfOrgs(Long.valueOf(modelId), scenarioId, yearId, periodId, orgIds);
    }


    /**
     * As filterSingleMapMems for one target member, as its other callers read it: keeps in schemeIds the schemes mapped
     * onto the member or onto all members ("*"), less those listed for the member in its second map.
     */
    public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String targetMember) {
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> maps = filterSingleMapMems(dimId, schemeIds, java.util.Arrays.asList(targetMember, ALL_MEMBERS));
        Set<Long> kept = new HashSet<>();
        maps.p1.values().forEach(kept::addAll);
        kept.removeAll(maps.p2.getOrDefault(targetMember, java.util.Collections.emptyList()));
        if (schemeIds != null) {
            schemeIds.retainAll(kept);
        }
    }
}
