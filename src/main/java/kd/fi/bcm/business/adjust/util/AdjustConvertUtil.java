package kd.fi.bcm.business.adjust.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;

public class AdjustConvertUtil {

    public static OperationResult calRateDiff(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4) {
        // Not done: needs the currency-conversion (rate difference) engine, not in this repo.
        return null;
    }

    public static OperationResult calRateDiff(long arg0, long arg1, long arg2, long arg3, HashSet<Long> arg4) {
        // Not done: needs the currency-conversion (rate difference) engine, not in this repo.
        return null;
    }

    public static String createNewGroupNum(int arg0, int arg1) {
        // Group number "G" + the number padded with zeros to the given width ("G007" for 7, width 3).
        StringBuilder digits = new StringBuilder(String.valueOf(arg0));
        while (digits.length() < arg1) {
            digits.insert(0, '0');
        }
        return "G" + digits;
    }

    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long arg0, int arg1) {
        // Not done: RateCvtSetScheme offers no way to load a stored bcm_ratecvtset row (its owner has only (model, type)).
        return null;
    }

    public static void resetSeq(List<DynamicObject> arg0, Boolean arg1, AdjustDataSortRuleEnum arg2) {
        // Renumbers the entry lines 1..n ("dseq"), after ordering them by group number (then by
        // their old sequence) when the rule is by group sequence; arg1: the display sequence
        // ("showseq") follows the new numbering too.
        if (arg0 == null || arg0.isEmpty()) {
            return;
        }
        if (arg2 == AdjustDataSortRuleEnum.GROUPSEQ_SORT) {
            arg0.sort(java.util.Comparator.comparing((DynamicObject d) -> seqKey(d.get("groupnum")))
                    .thenComparing(d -> seqKey(d.get("dseq"))));
        }
        for (int i = 0; i < arg0.size(); i++) {
            arg0.get(i).set("dseq", String.valueOf(i + 1));
            if (Boolean.TRUE.equals(arg1)) {
                arg0.get(i).set("showseq", i + 1);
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
