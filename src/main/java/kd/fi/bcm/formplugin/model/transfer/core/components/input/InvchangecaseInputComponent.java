/*
 * Re-maps memberid on dimscope entry rows, whose target member table depends on each row's
 * dimension. This runs after the inherited reference exchange. It queries the target model's
 * dimensions, selected by its show number, into a map from dimension id to membermodel, which is
 * the member entity name. That name picks the entity that pkExchanger uses for the row's memberid.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_invchangecaseentity")
public class InvchangecaseInputComponent extends CommonBillInputComponent {

	/**
	 * Logger registered under the base class, not this class.
	 */
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(CommonBillInputComponent.class);

	public InvchangecaseInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityReferPK() {
		super.updateEntityReferPK();

		String targetModelShowNumber = transferContext.getTargetModelShowNumber();
		QFilter qf = new QFilter("model.shownumber", "=", targetModelShowNumber);
		DynamicObjectCollection results = QueryServiceHelper.query("bcm_dimension", "id, membermodel", qf.toArray());
		// Collectors.toMap throws on a duplicate dimension id, and it also throws on a null
		// membermodel value.
		Map<Long, String> id2tableName = results.stream()
				.collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("membermodel")));

		iteratorBatchProcess((x) -> {
			DynamicObject dynObj = x;
			if (entityName.isBillEntry()) {
				if (entityName.getEntryName().equals("dimscope")) {
					// Runs after the inherited exchange, so the id read here is the one that step
					// left, and it is looked up among the target model's dimensions.
					long dimension = dynObj.getLong("dimension_id");
					String dimTable = id2tableName.get(dimension);
					// When the dimension has no table in the map, or its name is empty, memberid
					// keeps its old value.
					if (!StringUtils.isEmpty(dimTable)) {
						// The locator carries an empty source key rather than the record's key.
						dynObj.set("memberid", pkExchanger.getNewPK(new RecordLocator(entityName, "memberid", ""),
								Optional.of(new EntityName(dimTable)), dynObj.get("memberid").toString(), true));
					}
				}
			}
		});
	}


}
