/*
 * Rejects a row whose dimension column does not name the dimension being imported into.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>导入内容校验
 */
public class InputContentValidator extends AbstractDimensionImportValidator {
	
	@Override
    public int getWeight() {
        return 1000;
    }
	
	@Override
	public Optional<String> validate(ImportBillData bill) {
		DimensionImportContext context = ImportContextHolder.getImportContext();
		
		Map<String, Object> billData = bill.getData();
		String dimensionNumber = context.getImportDimension().getString("number");
		// The comparison ignores case, so a context of "X1" accepts "x1". A missing column becomes
		// "null" and fails. The check is skipped when the context dimension has no number.
		if (dimensionNumber != null && !dimensionNumber.equalsIgnoreCase(String.valueOf(billData.get("dimension")))) {
			return Optional.of(ImportMsgUtils.importDimensionNumberError());
		}
		return Optional.empty();
	}

}
