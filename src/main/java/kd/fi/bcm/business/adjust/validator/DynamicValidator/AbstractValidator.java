package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * A check run on adjustment bills (bcm_rptadjust) with their entry rows (bcm_rptadjustdata)
 * before an operation; failures are collected per bill.
 */
public abstract class AbstractValidator {

    /** The bill being checked. */
    public DynamicObject adjust;
    private AdjustOperationContext ctx;
    private final List<Object[]> errors = new ArrayList<>(4);

    public AbstractValidator() {
    }

    protected abstract String getValidatorKey();

    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /** Runs the check on one bill. */
    public void validate(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        this.adjust = adjust;
        validateSingle(adjust, adjustDataList);
    }

    public void addErrorMessage(DynamicObject adjust, String message) {
        errors.add(new Object[]{adjust.getPkValue(), message, getValidatorKey()});
    }

    /** The failures found: bill id, message and the key of this check. */
    public List<Object[]> getErrors() {
        return errors;
    }
}
