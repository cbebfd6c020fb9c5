/*
 * After the inherited non-key update, re-maps member references on member-list entries with the
 * inherited replaceMemberIdProp helper: memberid on static-list entries, base on dynamic-list
 * entries.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_memberlist")
public class MemberListInputComponent extends CommonBillInputComponent {

	public MemberListInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();

		// Any other entity or entry name leaves the records unchanged.
		if (entityName.isBillEntry() && "bcmstaticlist".equals(entityName.getEntryName())) {
			iteratorBatchProcess(x -> replaceMemberIdProp(x, "memberid"));
		} else if (entityName.isBillEntry() && "bcmdynamiclist".equals(entityName.getEntryName())) {
			iteratorBatchProcess(x -> replaceMemberIdProp(x, "base"));
		}
	}

}
