/*
 * Input component for bcm_convertdiffentity that, besides the inherited date handling, remaps the
 * memberid column of the entryentity entry. Each row's old key is read back from the exchanger
 * using its current key and placed in a locator on "id". The new member id is then looked up with
 * no entity type hint, and a missing result is stored as 0. Empty and "0" member ids are kept as
 * they are.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 数据异动转换表数据主实体处理逻辑
 *
 */
@TransferComponent(entityNumber = "bcm_convertdiffentity")
public class ConvertDiffentityInputComponent extends CommonBillInputComponent {

	public ConvertDiffentityInputComponent(TransferContext transferContext, EntityName entityName,
			PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();

		if (entityName.isBillEntry() && "entryentity".equals(entityName.getEntryName())) {
			IDataEntityProperty memberIdProp = entityType.getProperties().get("memberid");
			ISimpleProperty pkProperty = entityType.getPrimaryKey();
			iteratorBatchProcess(entity -> {
				String oldMappingId = entity.getString(memberIdProp);
				// Unlike replaceMemberIdProp, "-1" is not skipped here, and the locator uses the
				// fixed name "id" rather than the key property name.
				if (StringUtils.isNotEmpty(oldMappingId) && !"0".equals(oldMappingId)) {
					Object newPk = entity.get(pkProperty);
					String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
					RecordLocator recordLocator = new RecordLocator(entityName, "id", originPk);
					Object newMemberId = pkExchanger.getNewPK(recordLocator, Optional.empty(), oldMappingId, true);
					entity.set(memberIdProp, defaultIdConverter.apply(newMemberId));
				}
			});
		}
	}


}
