package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractValidator {
    public DynamicObject adjust;

    public AbstractValidator() {
    }

    protected String getValidatorKey() {
        return null; // TODO
    }

    protected void validateSingle(DynamicObject arg0, List<DynamicObject> arg1) {
    }

    public void addErrorMessage(DynamicObject arg0, Object arg1) {
        // TODO behaviour
    }
}
