/*
 * Rejects an imported row whose number is missing, empty or contains an underscore, returning the
 * same prohibit-underline message in all three cases.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class NumberStyleValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData billData) {
        Object numberValue = billData.getData().get("number");
        // A null cell becomes an empty string, so it fails with that message instead of throwing.
        String number = numberValue == null ? "" : numberValue.toString();
        if (!StringUtils.isEmpty(number) && !number.contains("_"))
            return Optional.empty();
        return Optional.of(ImportMsgUtils.prohibitNumberWithUnderline());
    }
}
