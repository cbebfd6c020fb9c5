package kd.fi.bcm.business.adjust.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;

public class AdjustConvertUtil {

    public static OperationResult calRateDiff(long model, long scenario, long year, long period, Set<Long> adjustIds) {
        // Not done: needs the currency-conversion (rate difference) engine, not in this repo.
        return null;
    }

    public static OperationResult calRateDiff(long model, long scenario, long year, long period, HashSet<Long> adjustIds) {
        // Not done: needs the currency-conversion (rate difference) engine, not in this repo.
        return null;
    }

    public static String createNewGroupNum(int maxGroupNum, int width) {
        // Group number "G" + the number padded with zeros to the given width ("G007" for 7, width 3).
        StringBuilder digits = new StringBuilder(String.valueOf(maxGroupNum));
        while (digits.length() < width) {
            digits.insert(0, '0');
        }
        return "G" + digits;
    }

    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelId, int type) {
        // Not done: RateCvtSetScheme offers no way to load a stored bcm_ratecvtset row (its owner has only (model, type)).
        return null;
    }

    public static void resetSeq(List<DynamicObject> singleAdjustDatas, Boolean byDisplaySeq, AdjustDataSortRuleEnum adjustDataSortRuleEnum) {
        // Renumbers the entry lines 1..n ("dseq"), after ordering them by group number (then by
        // their old sequence) when the rule is by group sequence; byDisplaySeq: the display sequence
        // ("showseq") follows the new numbering too.
        if (singleAdjustDatas == null || singleAdjustDatas.isEmpty()) {
            return;
        }
        if (adjustDataSortRuleEnum == AdjustDataSortRuleEnum.GROUPSEQ_SORT) {
            singleAdjustDatas.sort(java.util.Comparator.comparing((DynamicObject d) -> seqKey(d.get("groupnum")))
                    .thenComparing(d -> seqKey(d.get("dseq"))));
        }
        for (int i = 0; i < singleAdjustDatas.size(); i++) {
            singleAdjustDatas.get(i).set("dseq", String.valueOf(i + 1));
            if (Boolean.TRUE.equals(byDisplaySeq)) {
                singleAdjustDatas.get(i).set("showseq", i + 1);
            }
        }
    }

    /** A sequence value as a number for ordering (text that is no number goes last). */
    private static java.math.BigDecimal seqKey(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return java.math.BigDecimal.ZERO;
        }
        try {
            return new java.math.BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return java.math.BigDecimal.valueOf(Long.MAX_VALUE);
        }
    }
}
