/*
 * Input component for bd_currency. Its reference and non-key updates do nothing, and because
 * isRequireSave returns false, saveData writes nothing. Only updatePk is inherited unchanged.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 内置币别方案不需要处理
 *
 */
@TransferComponent(entityNumber = "bd_currency")
public class CurrencyInputComponent extends CommonBillInputComponent {

	public CurrencyInputComponent(TransferContext transferContext, EntityName entityName,
			PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);

	}

	@Override
	public Map<String, String> exchangePk(Set<String> oldPks) {
		// Key exchange for currency rows always throws, so no new currency keys are generated
		// here.
		throw new RuntimeException("not supported");
	}

	@Override
	public void updateEntityReferPK() {
		// do nothing
	}

	@Override
	public void updateEntityNonPKProps() {
		// do nothing
	}

	@Override
	protected boolean isRequireSave() {
		return false;
	}

}
