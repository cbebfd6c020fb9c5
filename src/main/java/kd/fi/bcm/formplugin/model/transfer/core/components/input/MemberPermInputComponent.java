/*
 * Overrides the base class's per-property reference hook so that the member field is exchanged
 * against an entity chosen row by row. Returning true tells the caller the property is handled.
 * Returning false leaves the property to the default handling.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_memberperm")
public class MemberPermInputComponent extends CommonBillInputComponent {

	public MemberPermInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk,
			String referIdPropName, IDataEntityProperty basedataProp, String propEntityName) {
		// Custom-property rows point at bcm_definedpropertyvalue; other rows name their target
		// entity in their own membertype field.
		if ("member".equals(basedataProp.getName())) {
			String referObjectEntity = "";
			if ("true".equals(dynamicObject.getString("iscustomprop"))) {
				referObjectEntity = "bcm_definedpropertyvalue";
			} else {
				referObjectEntity = dynamicObject.getString("membertype");
			}
			// The old id is read as a string and exchanged under a locator keyed by this record's
			// source key.
			String oldBasedataId = dynamicObject.get(referIdPropName).toString();
			dynamicObject.set(referIdPropName,
					pkExchanger.getNewPK(new RecordLocator(entityName, referIdPropName, dyOriginPk),
							Optional.of(new EntityName(referObjectEntity)), oldBasedataId, true));
			return true;
		}
		// Properties other than member fall back to the base class's exchange.
		return false;
	}

}
