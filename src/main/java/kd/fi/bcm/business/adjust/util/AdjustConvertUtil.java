/*
 * Computes and stores rate difference rows for adjustments whose entries were converted from
 * another currency, and supplies helpers for group numbers, rate setting schemes and entry
 * sequence numbering. calRateDiff reads the rate difference account from queryRateCvtSetSchemes.
 * Then, for each adjustment, it deletes the old rate difference rows, reloads the rest and groups
 * them by group number, and it saves one new row per group that balanced before conversion but not
 * after, numbered after the highest existing dseq. seqKey turns sequence text into a sortable
 * number for both calRateDiff and resetSeq, while amount and idOf read missing amounts and
 * references as zero. Nothing is kept between calls; the only shared state is the database rows.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

public class AdjustConvertUtil {

    /**
     * The rate differences of adjustments entered in another currency: in each group of entry rows whose
     * amounts before conversion balance, what the converted debit and credit differ by is put on a rate
     * difference row (entryrowtype 1) on the account of the model's rate difference setting (bcm_ratecvtset of
     * type 1, its Account member), in place of the group's earlier one. An adjustment fails when no such
     * account is set.
     */
    public static OperationResult calRateDiff(long model, long scenario, long year, long period, Set<Long> adjustIds) {
        OperationResult result = new OperationResult();
        // Holds the first Account member found across the schemes; once set it is not replaced,
        // and while it stays null every adjustment fails below.
        Long diffAccountId = null;
        for (RateCvtSetScheme scheme : queryRateCvtSetSchemes(model, RATE_DIFF_TYPE)) {
            for (java.util.Map.Entry<kd.fi.bcm.business.scheme.Dimension, kd.fi.bcm.business.scheme.DimensionScope> detail : scheme.getSchemeDetails().entrySet()) {
                if ("Account".equals(detail.getKey().getNumber()) && !detail.getValue().isEmpty() && diffAccountId == null) {
                    // Takes the first key of the member ranges; the range attached to that member
                    // is not used here.
                    diffAccountId = detail.getValue().getMemberRanges().keySet().iterator().next();
                }
            }
        }
        for (Long adjustId : adjustIds) {
            // Without an account each adjustment gets its own error and is left unchanged; the
            // loop goes on so every id is reported.
            if (diffAccountId == null) {
                kd.bos.entity.operate.result.OperateErrorInfo info = new kd.bos.entity.operate.result.OperateErrorInfo("ratediff", kd.bos.entity.validate.ErrorLevel.Error, adjustId);
                info.setMessage(kd.bos.dataentity.resource.ResManager.loadKDString("未设置汇率折算差科目。", "AdjustConvertUtil_0", "fi-bcm-business"));
                result.addErrorInfo(info);
                continue;
            }
            kd.bos.orm.query.QFilter ofAdjust = new kd.bos.orm.query.QFilter("adjust", "=", adjustId);
            // Earlier rate difference rows are deleted before loading. Otherwise their converted
            // amounts would count in the group totals, a corrected group would look balanced, and
            // a rerun would never replace them.
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjustdata", new kd.bos.orm.query.QFilter[]{ofAdjust,
                    new kd.bos.orm.query.QFilter("entryrowtype", "=", String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()))});
            DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new kd.bos.orm.query.QFilter[]{ofAdjust});
            // Insertion order keeps groups in the order their first row loaded, so new rows are
            // numbered in that order; rows with no group number share the group "".
            java.util.Map<String, List<DynamicObject>> groups = new java.util.LinkedHashMap<>(8);
            int maxSeq = 0;
            for (DynamicObject row : rows) {
                groups.computeIfAbsent(row.getString("groupnum") == null ? "" : row.getString("groupnum"), k -> new java.util.ArrayList<>(4)).add(row);
                // Non-numeric dseq values key as Long.MAX_VALUE in seqKey, so they are capped at
                // Integer.MAX_VALUE before intValue; with dseq "1", "2", "3" maxSeq is 3 and the
                // first new row gets "4".
                maxSeq = Math.max(maxSeq, seqKey(row.get("dseq")).min(java.math.BigDecimal.valueOf(Integer.MAX_VALUE)).intValue());
            }
            List<DynamicObject> diffRows = new java.util.ArrayList<>(2);
            for (List<DynamicObject> group : groups.values()) {
                java.math.BigDecimal before = java.math.BigDecimal.ZERO;
                java.math.BigDecimal after = java.math.BigDecimal.ZERO;
                for (DynamicObject row : group) {
                    before = before.add(amount(row, "cvtbeforedebit")).subtract(amount(row, "cvtbeforecredit"));
                    after = after.add(amount(row, "debit")).subtract(amount(row, "credit"));
                }
                // A group gets a row only when it balanced before conversion (before is 0) and not
                // after; groups unbalanced in the source currency are left alone.
                if (before.signum() != 0 || after.signum() == 0) {
                    continue;
                }
                // The copy of the group's first row keeps its fields, the group number included,
                // but not its primary key, so saving inserts a new row in the same group.
                DynamicObject diff = AdjustOperationHelper.copyDynamicObject(group.get(0), false);
                diff.set("account", diffAccountId);
                // The row takes the opposite side of the net converted balance: debit 700 less
                // credit 690 gives after = 10, so credit 10 and debit 0; after = -10 gives debit
                // 10 and credit 0.
                diff.set("debit", after.signum() < 0 ? after.negate() : java.math.BigDecimal.ZERO);
                diff.set("credit", after.signum() > 0 ? after : java.math.BigDecimal.ZERO);
                // summoney is the negated balance when CheckRecordHelper.isDc holds for the
                // account and the balance itself otherwise, so the example above gives -10 or 10.
                diff.set("summoney", kd.fi.bcm.business.check.helper.CheckRecordHelper.isDc(model, diffAccountId) ? after.negate() : after);
                // Zero pre-conversion amounts keep the group's before total at 0 on the next run.
                diff.set("cvtbeforedebit", java.math.BigDecimal.ZERO);
                diff.set("cvtbeforecredit", java.math.BigDecimal.ZERO);
                diff.set("cvtbeforesummoney", java.math.BigDecimal.ZERO);
                diff.set("entryrowtype", String.valueOf(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()));
                diff.set("dseq", String.valueOf(++maxSeq));
                diffRows.add(diff);
            }
            if (!diffRows.isEmpty()) {
                kd.bos.servicehelper.operation.SaveServiceHelper.save(diffRows.toArray(new DynamicObject[0]));
            }
            result.addSuccessPkId(adjustId);
        }
        // The result is a success only when no adjustment got an error; adjustments that were
        // handled are listed as success ids either way.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** The type of the model's rate settings that names the rate difference account (0: rate setting). */
    private static final int RATE_DIFF_TYPE = 1;

    /**
     * A missing amount counts as 0, so partly filled rows still sum.
     */
    private static java.math.BigDecimal amount(DynamicObject row, String field) {
        return row.getBigDecimal(field) == null ? java.math.BigDecimal.ZERO : row.getBigDecimal(field);
    }

    /**
     * The cast selects the Set overload; without it this call would resolve to this method itself
     * and recurse.
     */
    public static OperationResult calRateDiff(long model, long scenario, long year, long period, HashSet<Long> adjustIds) {
        return calRateDiff(model, scenario, year, period, (Set<Long>) adjustIds);
    }

    public static String createNewGroupNum(int maxGroupNum, int width) {
        // Group number "G" + the number padded with zeros to the given width ("G007" for 7, width 3).
        StringBuilder digits = new StringBuilder(String.valueOf(maxGroupNum));
        // A number already as wide as width or wider is not cut: 1234 with width 3 gives "G1234".
        while (digits.length() < width) {
            digits.insert(0, '0');
        }
        return "G" + digits;
    }

    /**
     * The model's rate settings of the type (0 rate setting, 1 rate difference), as stored (bcm_ratecvtset rows,
     * their ratesetddetail rows: dimension, member and range), each dimension's members in one scope.
     */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelId, int type) {
        List<RateCvtSetScheme> schemes = new java.util.ArrayList<>(4);
        // Maps the model's dimensions by id, so each detail row's dimension reference resolves
        // without another query.
        java.util.Map<Long, kd.fi.bcm.business.scheme.Dimension> dims = new java.util.HashMap<>(16);
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,fieldmapped,membermodel,issysdimension,dseq",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            dims.put(dim.getLong("id"), new kd.fi.bcm.business.scheme.Dimension(dim));
        }
        // Settings load in id order, which is the order of the returned schemes; a setting with no
        // usable detail still yields an empty scheme.
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_ratecvtset", "id,model,type,ratesetddetail.dimension,ratesetddetail.dimensionmember,ratesetddetail.scope",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("type", "=", Integer.toString(type))}, "id")) {
            RateCvtSetScheme scheme = new RateCvtSetScheme(modelId, type);
            for (DynamicObject detail : row.getDynamicObjectCollection("ratesetddetail")) {
                kd.fi.bcm.business.scheme.Dimension dim = dims.get(idOf(detail.get("dimension")));
                long memberId = idOf(detail.get("dimensionmember"));
                // A detail is skipped when its dimension is not one of the model's or its member
                // id resolves to 0.
                if (dim == null || memberId == 0L) {
                    continue;
                }
                Object scope = detail.get("scope");
                // Details of the same dimension add their members to one DimensionScope. An empty
                // scope text means range 10, and any other text must parse as an int.
                scheme.getSchemeDetails().computeIfAbsent(dim, d -> new kd.fi.bcm.business.scheme.DimensionScope(String.valueOf(modelId), d))
                        .addDimeMemRange(memberId, scope == null || scope.toString().isEmpty() ? 10 : Integer.parseInt(scope.toString()));
            }
            schemes.add(scheme);
        }
        return schemes;
    }

    /**
     * A reference object gives its id, integer text gives its value, and anything else gives 0.
     */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || !value.toString().matches("-?\\d+") ? 0L : Long.parseLong(value.toString());
    }

    public static void resetSeq(List<DynamicObject> singleAdjustDatas, Boolean byDisplaySeq, AdjustDataSortRuleEnum adjustDataSortRuleEnum) {
        // Renumbers the entry lines 1..n ("dseq"), after ordering them by group number (then by
        // their old sequence) when the rule is by group sequence; byDisplaySeq: the display sequence
        // ("showseq") follows the new numbering too.
        if (singleAdjustDatas == null || singleAdjustDatas.isEmpty()) {
            return;
        }
        if (adjustDataSortRuleEnum == AdjustDataSortRuleEnum.GROUPSEQ_SORT) {
            // Group numbers sort by their digits only: "G007" keys as 7 and "G12" as 12, so
            // numeric order holds across widths. A null group number keys as 0 and comes first,
            // and because List.sort is stable, full ties keep their order.
            singleAdjustDatas.sort(java.util.Comparator.comparing((DynamicObject d) -> seqKey(d.get("groupnum") == null ? null : d.get("groupnum").toString().replaceAll("\\D", "")))
                    .thenComparing(d -> seqKey(d.get("dseq"))));
        }
        for (int i = 0; i < singleAdjustDatas.size(); i++) {
            singleAdjustDatas.get(i).set("dseq", String.valueOf(i + 1));
            // A null byDisplaySeq counts as false.
            if (Boolean.TRUE.equals(byDisplaySeq)) {
                singleAdjustDatas.get(i).set("showseq", i + 1);
            }
        }
    }

    /** A sequence value as a number for ordering (text that is no number goes last). */
    private static java.math.BigDecimal seqKey(Object value) {
        // Empty or missing values key as 0, ahead of every positive sequence.
        if (value == null || value.toString().trim().isEmpty()) {
            return java.math.BigDecimal.ZERO;
        }
        try {
            return new java.math.BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Long.MAX_VALUE puts unparseable text after any numeric sequence; calRateDiff caps
            // this value before using it.
            return java.math.BigDecimal.valueOf(Long.MAX_VALUE);
        }
    }
}
