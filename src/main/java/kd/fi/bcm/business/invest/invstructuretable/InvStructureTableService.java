/*
 * Builds one context's structure table in three steps. It reads dated shareholdings among a group
 * of organisations and keeps each holder's latest non-zero share per investee. It turns each
 * investee into one row, with its largest holder as parent and the other holders as entry lines.
 * It then deletes the context's earlier rows for the group and saves the new ones. Indirect shares
 * come from InvCalculateShareRelaService.groupShare, which gets the whole holder map and one share
 * map kept for the run.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class InvStructureTableService {
    /**
     * Generate both writes and clears this entity, so the new and the deleted rows always refer to
     * the same table.
     */
    private static final String ENTITY = "bcm_invstructuretable";
    /**
     * Divisor that turns the product of two percentages back into a percentage.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    private final InvStructureContext ctx;
    /** Which organisations: the merge organisation's own ("0"), or with all below it ("1", InvDynamicStockService.CalcRangeEnum). */
    private final String calcRange;

    public InvStructureTableService(InvStructureContext ctx, String calcRange) {
        this.ctx = ctx;
        this.calcRange = calcRange;
    }

    /**
     * Generates the structure table (bcm_invstructuretable) of the context from the share case's
     * shareholdings as of the period's end, among the merge organisation and the organisations below
     * it (its children only with the range "0"): a row per held organisation, under its largest
     * holder of the group (pentity, with that share as directscale), its other holders of the group
     * listed with the share the group's top (the merge organisation's holding company, else itself)
     * holds through each (indirectscale). The rows made before for these organisations are replaced.
     */
    public BusinessResult generate() {
        BusinessResult r = new BusinessResult();
        IDNumberTreeNode mergeOrg = ctx.queryMergeOrg();
        if (mergeOrg == IDNumberTreeNode.NotFoundTreeNode) {
            r.add(BusinessResult.NotificationEnum.ERROR, ResManager.loadKDString("请选合并节点。", "InvStructureTableService_0", "fi-bcm-business", new Object[0]));
            return r;
        }
        // Number-to-id map of the group: its keys filter the query, and its ids fill the rows and
        // the delete filter.
        Map<String, Long> group = new LinkedHashMap<>(16);
        group.put(mergeOrg.getNumber(), mergeOrg.getId());
        // Only the exact string "1" selects all descendants; "0", null or any other value takes
        // direct children only.
        for (IDNumberTreeNode below : String.valueOf(InvDynamicStockService.CalcRangeEnum.includeSub.getCode()).equals(calcRange)
                ? mergeOrg.getAllChildren() : mergeOrg.getChildren()) {
            // putIfAbsent keeps the first id seen for a number, so the merge org stays the first
            // key.
            group.putIfAbsent(below.getNumber(), below.getId());
        }
        long shareCaseId = ctx.getShareCaseId();
        // An unset share case (0) falls back to the model's default case; with no default it stays
        // 0 and is passed as 0 to the filter, the rows and the delete.
        if (shareCaseId == 0L) {
            InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(ctx.getModelId());
            shareCaseId = defaultCase == null ? 0L : defaultCase.getId();
        }
        // Index 1 of the start and end pair is the end date of the context's period, so holdings
        // dated up to and including that day count.
        Date lastDate = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), MemberReader.findFyMemberById(ctx.getModelNum(), ctx.getFyId()).getNumber(),
                MemberReader.findPeriodMemberById(ctx.getModelNum(), ctx.getPeriodId()).getNumber())[1];
        QFBuilder filter = InvShareRelaService.getIsolationQFilter(ctx.getModelId(), shareCaseId);
        // Both sides must be in the group, so holdings with outside companies are ignored and
        // every number met later has an id in group.
        filter.add("shareholder.number", "in", group.keySet());
        filter.add("investeecompany.number", "in", group.keySet());
        filter.add("investdate", "<=", lastDate);
        Map<String, Map<String, BigDecimal>> holdersOf = new LinkedHashMap<>(16);
        // Rows come in investdate order, so a later holding of the same holder in the same
        // investee overwrites the earlier one.
        for (DynamicObject holding : QueryServiceHelper.query("bcm_invsharerela", "shareholder.number,investeecompany.number,sharescale",
                filter.toArray(), "investdate")) {
            BigDecimal share = holding.getBigDecimal("sharescale");
            Map<String, BigDecimal> holders = holdersOf.computeIfAbsent(holding.getString("investeecompany.number"), k -> new LinkedHashMap<>());
            // A null or zero share ends the holding: A holding B 60 and later 0 leaves B with no
            // holders. The investee's map is still created, which is why empty maps are skipped
            // below.
            if (share == null || share.signum() == 0) {
                holders.remove(holding.getString("shareholder.number"));
            } else {
                holders.put(holding.getString("shareholder.number"), share);
            }
        }
        DynamicObject ctrlOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.number", new QFilter[] { new QFilter("id", "=", mergeOrg.getId()) });
        // The group's top is the control org of the merge org's member row, or the merge org
        // itself when there is no row or no control org.
        String top = ctrlOrg == null || ctrlOrg.getString("ctrlorg.number") == null ? mergeOrg.getNumber() : ctrlOrg.getString("ctrlorg.number");
        // One map is handed to every groupShare call of this run, while each call gets a new
        // visited set.
        Map<String, BigDecimal> topShares = new HashMap<>(16);
        List<DynamicObject> rows = new ArrayList<>(holdersOf.size());
        for (Map.Entry<String, Map<String, BigDecimal>> investee : holdersOf.entrySet()) {
            if (investee.getValue().isEmpty()) {
                continue;
            }
            Map.Entry<String, BigDecimal> largest = null;
            for (Map.Entry<String, BigDecimal> holder : investee.getValue().entrySet()) {
                // The strict comparison keeps the first holder in map order on ties: with A 40 and
                // C 40, A becomes pentity and C an entry line.
                if (largest == null || holder.getValue().compareTo(largest.getValue()) > 0) {
                    largest = holder;
                }
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", ctx.getModelId());
            row.set("cslscheme", ctx.getCslschemeId());
            row.set("scenario", ctx.getScenarioId());
            row.set("year", ctx.getFyId());
            row.set("period", ctx.getPeriodId());
            row.set("sharecase", shareCaseId);
            row.set("entity", group.get(investee.getKey()));
            row.set("pentity", group.get(largest.getKey()));
            row.set("directscale", largest.getValue());
            for (Map.Entry<String, BigDecimal> holder : investee.getValue().entrySet()) {
                // Identity comparison works because both loops walk the same map's entries; every
                // holder except the largest becomes an entry line.
                if (holder != largest) {
                    DynamicObject other = row.getDynamicObjectCollection("entryentity").addNew();
                    other.set("shareholder", group.get(holder.getKey()));
                    // Group share times the holder's share over 100, six decimals half-up,
                    // trailing zeros stripped: 80 and 30 give 2400 / 100 = 24.000000, stored as
                    // 24.
                    other.set("indirectscale", InvCalculateShareRelaService.groupShare(top, holder.getKey(), holdersOf, topShares, new java.util.HashSet<>())
                            .multiply(holder.getValue()).divide(HUNDRED, 6, RoundingMode.HALF_UP).stripTrailingZeros());
                }
            }
            rows.add(row);
        }
        // The delete covers every group org, including those that now get no row, so an org whose
        // holders all ended loses its old row.
        QFBuilder made = new QFBuilder("model", "=", ctx.getModelId());
        made.add("cslscheme", "=", ctx.getCslschemeId());
        made.add("scenario", "=", ctx.getScenarioId());
        made.add("year", "=", ctx.getFyId());
        made.add("period", "=", ctx.getPeriodId());
        made.add("sharecase", "=", shareCaseId);
        made.add("entity", "in", group.values());
        DeleteServiceHelper.delete(ENTITY, made.toArray());
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // An empty result still runs the delete and an empty save, then reports a tip instead of
        // success.
        if (rows.isEmpty()) {
            r.add(BusinessResult.NotificationEnum.TIP, ResManager.loadKDString("组织之间没有持股关系，结构表为空。", "InvStructureTableService_1", "fi-bcm-business", new Object[0]));
        } else {
            r.add(BusinessResult.NotificationEnum.SUCCESS, String.format(ResManager.loadKDString("生成%s条结构表记录。", "InvStructureTableService_2", "fi-bcm-business", new Object[0]), rows.size()));
        }
        return r;
    }

    /** How many shareholder columns (shareholder1..N) the structure table shows. */
    public static int getMaxShareholderLevel() {
        return 10;
    }

    /** How many company level columns (companylevel1..N) the structure table shows. */
    public static int getMaxCompanyLevel() {
        return 10;
    }

}
