/*
 * Input component for bcm_checktmpl that builds on the common non-key property handling. For the
 * detailscope and elimdetailscope entries it remaps one member id column through the key
 * exchanger. For the bill head it defaults an empty isenable value.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 检查方案处理逻辑
 *
 */
@TransferComponent(entityNumber = "bcm_checktmpl")
public class CheckTemplateInputComponent extends CommonBillInputComponent {

	public CheckTemplateInputComponent(TransferContext transferContext, EntityName entityName,
			PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();
		// Each of these two entries has exactly one member column to remap; any other entry gets
		// only the inherited date handling.
		if (entityName.isBillEntry() && "detailscope".equals(entityName.getEntryName())) {
			iteratorBatchProcess(entity -> replaceMemberIdProp(entity, "memberid"));
		} else if (entityName.isBillEntry() && "elimdetailscope".equals(entityName.getEntryName())) {
			iteratorBatchProcess(entity -> replaceMemberIdProp(entity, "elimmemberid"));
		}
		// Head rows whose isenable is null or empty are stored as enabled ("1") after transfer.
		if (!entityName.isBillEntry()) {
			iteratorBatchProcess(x -> {
				if (StringUtils.isEmpty(x.getString("isenable"))) {
					x.set("isenable", "1");
				}
			});
		}
	}

}
