package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The reversal (charge) of adjustments into a chosen year and period: each becomes a new,
 * temporarily saved adjustment there whose entry rows carry the opposite amounts (debit and credit
 * swapped, sums negated).
 */
public class AdjustChargeOperation extends AdjustCopyOperation {

    public AdjustChargeOperation(Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds, false);
    }

    @Override
    protected void placeCopy(DynamicObject copy) {
        super.placeCopy(copy);
        if (!"bcm_rptadjustdata".equals(copy.getDataEntityType().getName())) {
            return;
        }
        swap(copy, "debit", "credit");
        swap(copy, "cvtbeforedebit", "cvtbeforecredit");
        negate(copy, "summoney");
        negate(copy, "cvtbeforesummoney");
    }

    private static void swap(DynamicObject row, String debitField, String creditField) {
        Object debit = row.get(debitField);
        row.set(debitField, row.get(creditField));
        row.set(creditField, debit);
    }

    private static void negate(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        if (value != null) {
            row.set(field, value.negate());
        }
    }

    @Override
    protected AdjustOperTypeEnum operType() {
        return AdjustOperTypeEnum.CHARGEOPERATION;
    }
}
