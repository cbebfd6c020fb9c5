/*
 * Contract for one dimension import check that returns an optional message per imported bill, with
 * a default weight.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;

public interface IDimensionImportValidator {
    default int getWeight() {return 1000;}

    Optional<String> validate(ImportBillData bill);

    default Optional<String> proxyValidate(ImportBillData bill) {
        return  validate(bill);
    }
}
