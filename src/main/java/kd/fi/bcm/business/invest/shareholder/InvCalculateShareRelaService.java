package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class InvCalculateShareRelaService {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    private boolean supportRuleExc;

    private final InvRelationSearchConfig config;
    private final boolean calcStaticStock;
    private final boolean calcDynamicStock;
    private final int calcType;
    private final int calcRange;
    private final Set<Long> orgSet;
    /** The share case of each organisation of orgSet (its case setting's, else the model's default). */
    private final Map<Long, Long> orgToShareCase = new HashMap<>(16);

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgSet) {
        this.config = config;
        this.calcStaticStock = isCalcStaticStock;
        this.calcDynamicStock = isCalcDynamicStock;
        this.calcType = calcType;
        this.calcRange = calcRange;
        this.orgSet = orgSet;
    }

    /**
     * The reasons the recalculation may not run; empty when it may: no organisation left to
     * recalculate (none permitted with its period open), or an organisation without a share case
     * (its shareholdings are kept by case).
     */
    public List<String> doCheck() {
        List<String> rs = new ArrayList<>(1);
        if (orgSet == null || orgSet.isEmpty()) {
            rs.add(ResManager.loadKDString("没有可重算的组织（无权限或期间未开启）。", "InvCalculateShareRelaService_0", "fi-bcm-business", new Object[0]));
            return rs;
        }
        orgToShareCase.putAll(InvShareCaseSetHelper.findShareCaseByOrg(config.getModelId(), config.getScenarioId(), orgSet));
        InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(config.getModelId());
        for (Long orgId : orgSet) {
            if (!orgToShareCase.containsKey(orgId)) {
                if (defaultCase == null) {
                    rs.add(String.format(ResManager.loadKDString("组织%s没有持股方案，无法重算。", "InvCalculateShareRelaService_1", "fi-bcm-business", new Object[0]),
                            MemberReader.findEntityMemberById(config.getModelId(), orgId).getNumber()));
                } else {
                    orgToShareCase.put(orgId, defaultCase.getId());
                }
            }
        }
        return rs;
    }

    /**
     * Recalculates the shareholding ratios of each merge organisation of orgSet from the stored
     * shareholdings (bcm_invsharerela) among the organisation and those below it, as of the
     * period's end: static ratios as the relation search reads them (bcm_invrelation of the
     * organisation's base member: direct holdings, and the indirect or multi-layer holdings of its
     * holding company, else of the organisation itself, through the chains), dynamic ratios of the
     * holdings changed within the period (bcm_dynamicstockratio). The ratios made by an earlier recalculation are replaced; dynamic
     * rows entered by hand (no share case) are kept. Returns a message per organisation.
     */
    public List<String> doCalculate() {
        if (orgToShareCase.isEmpty() && !doCheck().isEmpty()) {
            return new ArrayList<>(0);
        }
        String modelNumber = MemberReader.findModelNumberById(config.getModelId());
        Date[] periodDates = PeriodUtils.calcStartAndEndDate(config.getModelId(),
                MemberReader.findFyMemberById(modelNumber, config.getYearId()).getNumber(),
                MemberReader.findPeriodMemberById(modelNumber, config.getPeriodId()).getNumber());
        List<String> messages = new ArrayList<>(orgSet.size());
        com.alibaba.fastjson.JSONArray orgTraces = new com.alibaba.fastjson.JSONArray();
        for (Long orgId : orgSet) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(config.getModelId(), orgId);
            if (org == IDNumberTreeNode.NotFoundTreeNode || org.getChildren().isEmpty()) {
                continue;
            }
            Set<String> group = new HashSet<>(16);
            group.add(org.getNumber());
            for (IDNumberTreeNode below : org.getAllChildren()) {
                group.add(below.getNumber());
            }
            long baseOrgId = org.getBaseTreeNode().getId();
            long shareCaseId = orgToShareCase.get(orgId);
            List<DynamicObject> holdings = loadHoldings(shareCaseId, group, periodDates[1]);
            com.alibaba.fastjson.JSONArray staticRatios = new com.alibaba.fastjson.JSONArray();
            int staticCount = calcStaticStock ? saveStaticRatios(org, baseOrgId, shareCaseId, latestByPair(holdings, periodDates[1]), staticRatios) : 0;
            int dynamicCount = calcDynamicStock ? saveDynamicRatios(baseOrgId, shareCaseId, holdings, periodDates) : 0;
            messages.add(String.format(ResManager.loadKDString("%1$s：静态股比%2$s条，动态股比%3$s条。", "InvCalculateShareRelaService_2", "fi-bcm-business", new Object[0]),
                    org.getNumber(), calcStaticStock ? staticCount : "-", calcDynamicStock ? dynamicCount : "-"));
            orgTraces.add(orgTrace(org.getNumber(), shareCaseId, holdings, staticRatios, dynamicCount));
        }
        if (WatchLoggerUtil.isDebug()) {
            saveTraceLog(modelNumber, orgTraces, messages);
        }
        return messages;
    }

    /** What the recalculation of one organisation worked on and made: its share case, the holdings read and the static ratios kept. */
    private static com.alibaba.fastjson.JSONObject orgTrace(String orgNumber, long shareCaseId, List<DynamicObject> holdings,
            com.alibaba.fastjson.JSONArray staticRatios, int dynamicCount) {
        com.alibaba.fastjson.JSONArray read = new com.alibaba.fastjson.JSONArray();
        for (DynamicObject holding : holdings) {
            com.alibaba.fastjson.JSONObject row = new com.alibaba.fastjson.JSONObject(true);
            row.put("shareholder", holding.getString("shareholder.number"));
            row.put("investee", holding.getString("investeecompany.number"));
            row.put("sharescale", holding.getBigDecimal("sharescale"));
            row.put("investdate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(holding.getDate("investdate")));
            read.add(row);
        }
        com.alibaba.fastjson.JSONObject trace = new com.alibaba.fastjson.JSONObject(true);
        trace.put("org", orgNumber);
        trace.put("sharecase", shareCaseId);
        trace.put("holdings", read);
        trace.put("staticratios", staticRatios);
        trace.put("dynamicratios", dynamicCount);
        return trace;
    }

    /**
     * Keeps the recalculation's trace log under the request's trace id (debug mode), which the relation search then shows on
     * the trace message page.
     */
    private void saveTraceLog(String modelNumber, com.alibaba.fastjson.JSONArray orgTraces, List<String> messages) {
        com.alibaba.fastjson.JSONObject log = new com.alibaba.fastjson.JSONObject(true);
        log.put("model", modelNumber);
        log.put("scenario", MemberReader.findScenaMemberById(modelNumber, config.getScenarioId()).getNumber());
        log.put("year", MemberReader.findFyMemberById(modelNumber, config.getYearId()).getNumber());
        log.put("period", MemberReader.findPeriodMemberById(modelNumber, config.getPeriodId()).getNumber());
        log.put("staticstock", calcStaticStock);
        log.put("dynamicstock", calcDynamicStock);
        log.put("calctype", calcType);
        log.put("calcrange", calcRange);
        log.put("orgs", orgTraces);
        log.put("messages", messages);
        TraceLogUtil.saveLogDetail(RequestContext.get().getTraceId(), log.toJSONString());
    }

    /** The shareholdings of the case among the group's organisations up to the date, in date order. */
    private List<DynamicObject> loadHoldings(long shareCaseId, Set<String> group, Date lastDate) {
        QFBuilder filter = InvShareRelaService.getIsolationQFilter(config.getModelId(), shareCaseId);
        filter.add("shareholder.number", "in", group);
        filter.add("investeecompany.number", "in", group);
        filter.add("investdate", "<=", lastDate);
        return QueryServiceHelper.query("bcm_invsharerela", "id,shareholder,shareholder.number,investeecompany,investeecompany.number,"
                + "sharescale,investdate,invchangetype", filter.toArray(), "investdate");
    }

    /** The latest holding of each shareholder in each investee on or before the date ("holder|investee" to row). */
    private static Map<String, DynamicObject> latestByPair(List<DynamicObject> holdings, Date date) {
        Map<String, DynamicObject> latest = new LinkedHashMap<>(16);
        for (DynamicObject row : holdings) {
            if (!row.getDate("investdate").after(date)) {
                latest.put(row.getString("shareholder.number") + "|" + row.getString("investeecompany.number"), row);
            }
        }
        return latest;
    }

    /**
     * Replaces the organisation's calculated static ratios (direct, indirect, multi-layer) of the
     * period: a direct row per holding, and for each investee the organisation holds through others,
     * its whole share through the chains (products of the shares along each chain, summed).
     */
    private int saveStaticRatios(IDNumberTreeNode org, long baseOrgId, long shareCaseId, Map<String, DynamicObject> latest,
            com.alibaba.fastjson.JSONArray trace) {
        List<DynamicObject> rows = new ArrayList<>(latest.size() + 4);
        Map<String, Map<String, BigDecimal>> holdersOf = new LinkedHashMap<>(16);
        Map<String, Long> investeeIds = new HashMap<>(16);
        for (DynamicObject holding : latest.values()) {
            BigDecimal share = holding.getBigDecimal("sharescale");
            if (share == null || share.signum() == 0) {
                continue;
            }
            String investee = holding.getString("investeecompany.number");
            holdersOf.computeIfAbsent(investee, k -> new LinkedHashMap<>()).put(holding.getString("shareholder.number"), share);
            investeeIds.put(investee, holding.getLong("investeecompany"));
            rows.add(newRelation(baseOrgId, shareCaseId, InvRelaTypeEnum.DirectRelaType, holding.getLong("shareholder"), holding.getLong("investeecompany"), share));
            trace.add(ratioTrace(InvRelaTypeEnum.DirectRelaType, holding.getString("shareholder.number"), investee, share));
        }
        DynamicObject ctrlOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.number", new QFilter[] { new QFilter("id", "=", org.getId()) });
        String top = ctrlOrg == null || ctrlOrg.getString("ctrlorg.number") == null ? org.getNumber() : ctrlOrg.getString("ctrlorg.number");
        Long orgHolderId = icMemberId(top);
        Map<String, BigDecimal> groupShares = new HashMap<>(16);
        for (String investee : holdersOf.keySet()) {
            BigDecimal share = groupShare(top, investee, holdersOf, groupShares, new HashSet<>());
            Map<String, BigDecimal> holders = holdersOf.get(investee);
            boolean throughOthers = holders.size() > (holders.containsKey(top) ? 1 : 0);
            if (orgHolderId != null && throughOthers && share.signum() > 0) {
                InvRelaTypeEnum type = holders.containsKey(top) ? InvRelaTypeEnum.MultiRelaType : InvRelaTypeEnum.INDirectRelaType;
                rows.add(newRelation(baseOrgId, shareCaseId, type, orgHolderId, investeeIds.get(investee), share));
                trace.add(ratioTrace(type, top, investee, share));
            }
        }
        QFilter calculated = periodFilter().and(new QFilter("orgunit", "=", baseOrgId)).and(new QFilter("invrelatype", "in", new String[] {
                InvRelaTypeEnum.DirectRelaType.getType(), InvRelaTypeEnum.INDirectRelaType.getType(), InvRelaTypeEnum.MultiRelaType.getType() }));
        DeleteServiceHelper.delete("bcm_invrelation", calculated.toArray());
        int seq = 1;
        for (DynamicObject row : rows) {
            row.set("relaseq", seq++);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }

    /**
     * The organisation's share (in %) of the investee: its own share plus each holder's share of it times that holder's group share
     * (the structure table's indirect share of the top organisation too).
     */
    public static BigDecimal groupShare(String orgNumber, String investee, Map<String, Map<String, BigDecimal>> holdersOf,
            Map<String, BigDecimal> groupShares, Set<String> visiting) {
        if (orgNumber.equals(investee)) {
            return HUNDRED;
        }
        if (groupShares.containsKey(investee)) {
            return groupShares.get(investee);
        }
        if (!visiting.add(investee)) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> holder : holdersOf.getOrDefault(investee, Collections.emptyMap()).entrySet()) {
            BigDecimal holderShare = groupShare(orgNumber, holder.getKey(), holdersOf, groupShares, visiting);
            sum = sum.add(holderShare.multiply(holder.getValue()).divide(HUNDRED, 6, RoundingMode.HALF_UP));
        }
        visiting.remove(investee);
        sum = sum.stripTrailingZeros();
        sum = sum.setScale(Math.max(sum.scale(), 0));
        groupShares.put(investee, sum);
        return sum;
    }

    private static com.alibaba.fastjson.JSONObject ratioTrace(InvRelaTypeEnum type, String shareholder, String investee, BigDecimal share) {
        com.alibaba.fastjson.JSONObject ratio = new com.alibaba.fastjson.JSONObject(true);
        ratio.put("invrelatype", type.getType());
        ratio.put("shareholder", shareholder);
        ratio.put("investee", investee);
        ratio.put("equvscale", share);
        return ratio;
    }

    private DynamicObject newRelation(long baseOrgId, long shareCaseId, InvRelaTypeEnum type, Long shareholderId, Long investeeId, BigDecimal share) {
        DynamicObject row = newPeriodRow("bcm_invrelation");
        row.set("orgunit", baseOrgId);
        row.set("shareholder", shareholderId);
        row.set("investeecompany", investeeId);
        row.set("invrelatype", type.getType());
        row.set("equvscale", share);
        row.set("confirmscale", share);
        row.set("minconfirmscale", HUNDRED.subtract(share));
        row.set("isusedinvrule", false);
        row.set("isconfirmed", false);
        row.set("isdelete", "0");
        row.set("sharecase", shareCaseId);
        row.set("createtime", new Date());
        row.set("modifytime", new Date());
        return row;
    }

    /**
     * Replaces the organisation's dynamic ratios made from shareholdings in the period: a row per
     * holding dated within it, its share before (openscale), after (sharescale) and the change.
     */
    private int saveDynamicRatios(long baseOrgId, long shareCaseId, List<DynamicObject> holdings, Date[] periodDates) {
        Map<String, BigDecimal> before = new HashMap<>(16);
        List<DynamicObject> rows = new ArrayList<>(4);
        for (DynamicObject holding : holdings) {
            String pair = holding.getString("shareholder.number") + "|" + holding.getString("investeecompany.number");
            BigDecimal share = holding.getBigDecimal("sharescale") == null ? BigDecimal.ZERO : holding.getBigDecimal("sharescale");
            BigDecimal open = before.getOrDefault(pair, BigDecimal.ZERO);
            before.put(pair, share);
            if (holding.getDate("investdate").before(periodDates[0])) {
                continue;
            }
            DynamicObject row = newPeriodRow("bcm_dynamicstockratio");
            row.set("merge", baseOrgId);
            row.set("shareholder", holding.getLong("shareholder"));
            row.set("investeecompany", holding.getLong("investeecompany"));
            row.set("invchangetype", holding.get("invchangetype"));
            row.set("openscale", open);
            row.set("changescale", share.subtract(open));
            row.set("sharescale", share);
            row.set("confirmopenscale", open);
            row.set("confirmchangescale", share.subtract(open));
            row.set("confirmsharescale", share);
            row.set("sharecase", shareCaseId);
            row.set("status", "0");
            row.set("seqnum", rows.size() + 1);
            row.set("modifytime", new Date());
            rows.add(row);
        }
        QFilter calculated = periodFilter().and(new QFilter("merge", "=", baseOrgId)).and(new QFilter("sharecase", "!=", 0L));
        DeleteServiceHelper.delete("bcm_dynamicstockratio", calculated.toArray());
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows.size();
    }

    /** A new row of the entity in the model, scenario, year and period calculated. */
    private DynamicObject newPeriodRow(String entity) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("model", config.getModelId());
        row.set("scenario", config.getScenarioId());
        row.set("year", config.getYearId());
        row.set("period", config.getPeriodId());
        return row;
    }

    private QFilter periodFilter() {
        return new QFilter("model", "=", config.getModelId()).and(new QFilter("scenario", "=", config.getScenarioId()))
                .and(new QFilter("year", "=", config.getYearId())).and(new QFilter("period", "=", config.getPeriodId()));
    }

    /** The organisation's intercompany member (the shareholder side of a relation); null when it has none. */
    private Long icMemberId(String orgNumber) {
        DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", "id", new QFilter[] {
                new QFilter("model", "=", config.getModelId()), new QFilter("number", "=", orgNumber) });
        return member == null ? null : member.getLong("id");
    }

    public boolean isSupportRuleExc() {
        return supportRuleExc;
    }

}
