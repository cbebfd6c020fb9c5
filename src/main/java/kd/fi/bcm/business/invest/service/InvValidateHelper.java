package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Runs a list of checks of a validator on one row after another. Each check returns an error
 * message for the validator's current row, or null when the row passes it.
 */
public class InvValidateHelper<T> {

    private final InvMergeStructValidator<T> validator;

    private final List<Supplier<String>> checks = new ArrayList<>();

    public InvValidateHelper(InvMergeStructValidator<T> validator) {
        this.validator = validator;
    }

    public InvValidateHelper<T> add(Supplier<String> check) {
        checks.add(check);
        return this;
    }

    /** The messages of the checks the row fails, in the order the checks were added. */
    public List<String> doValidate(T row) {
        validator.setCheckData(row);
        List<String> errors = new ArrayList<>();
        for (Supplier<String> check : checks) {
            String msg = check.get();
            if (msg != null && !msg.isEmpty()) {
                errors.add(msg);
            }
        }
        return errors;
    }
}
