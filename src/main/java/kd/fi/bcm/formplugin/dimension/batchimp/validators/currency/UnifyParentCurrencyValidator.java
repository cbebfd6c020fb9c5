/*
 * Never rejects a row. It attaches the dimension's non-shared "Currency" member to each imported
 * row as its parent, so every currency lands under that one member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.currency;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class UnifyParentCurrencyValidator extends AbstractDimensionImportValidator {

	@Override
	public Optional<String> validate(ImportBillData bill) {

		// Calling get() on the Optional throws NoSuchElementException if no such member exists.
		DynamicObject currency = PersistProxy.instance.getNonShareMember("Currency", false).get();
		RowDataExtUtil.addParent(bill, currency);
		return Optional.empty();
	}
}
