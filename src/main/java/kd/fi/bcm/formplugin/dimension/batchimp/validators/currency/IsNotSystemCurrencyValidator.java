/*
 * Rejects an imported currency row whose "number" matches no record in the bd_currency base data,
 * found through the cached single-record lookup.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.currency;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class IsNotSystemCurrencyValidator extends AbstractDimensionImportValidator {

	@Override
	public int getWeight() {
		return 100;
	}

	@Override
	public Optional<String> validate(ImportBillData bill) {
		QFBuilder qfBuilder=new QFBuilder("number","=",bill.getData().getString("number"));
		// Only whether a record exists matters; the loaded id and name are never read.
		DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache("bd_currency","id,name",qfBuilder.toArray());
		if (curr == null) {
			return Optional.of(ImportMsgUtils.isNotSystemCurrencyMember());
		}
		return Optional.empty();
	}

}
