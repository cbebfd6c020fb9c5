/*
 * Finishes the single imported model record after the inherited reference exchange by giving it
 * the target model's show number and name. It then rebuilds the cube number from the show number
 * and the record id.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.google.common.base.Preconditions;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_model")
public class ModelInputComponent extends CommonBillInputComponent {

	public ModelInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityReferPK() {
		// Exactly one model record is expected; any other count fails the state check before any
		// change is made.
		Preconditions.checkState(billOrEntries.size() == 1);
		super.updateEntityReferPK();
		iteratorBatchProcess((x -> {
			DynamicObject x1 = x;
            x1.set("shownumber", transferContext.getTargetModelShowNumber());
			x1.set("name", new LocaleString(transferContext.getTargetModelName()));
			// For example, show number " M01 " and id 123 give "CUBEM01123". The show number read
			// here is the one just set.
			String cubeName = "CUBE" + x1.getString("shownumber").trim() + x1.getString("id");
			x1.set("number", cubeName);
		}));
	}

}
