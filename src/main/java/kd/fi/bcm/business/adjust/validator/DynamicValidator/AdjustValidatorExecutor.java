/*
 * Collects the checks for one adjustment operation, the operation context they share and a single
 * OperationResult for their outcome.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * The checks to run on a set of adjustment bills, their context and the result they produce.
 */
public class AdjustValidatorExecutor {

    private AdjustOperationContext ctx;
    private final OperationResult validateResult = new OperationResult();
    private final List<AbstractValidator> validators = new ArrayList<>(4);

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    public void addValidator(AbstractValidator validator) {
        // The context is handed over when the check is added, so setCtx must come first; a later
        // setCtx does not reach checks already added.
        validator.setCtx(ctx);
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
