/*
 * Maps the OLAP data source to a target key instead of exchanging references, and the record
 * itself is never saved. In LOCAL_COPY each old key maps to itself. Otherwise the single key maps
 * to the olapsource parameter, or, when that parameter is absent, to the id that
 * OlapServiceHelper.selectDatasource returns.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_datasourceedit")
public class OlapDataSourceInputComponent extends CommonBillInputComponent {

	public OlapDataSourceInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public Map<String, String> exchangePk(Set<String> oldPks) {
		// A local copy keeps the same data source, so each key maps to itself.
		if (ModelTransferType.LOCAL_COPY == transferContext.getTransferType()) {
			return oldPks.stream().collect(Collectors.toMap(x -> x, x -> x));
		}
		// Outside local copy, exactly one data source key is allowed.
		Preconditions.checkState(oldPks.size() == 1);
		Map<String, Long> olapSourceParam = transferContext.getParam();
		Long newOlapSourceId = null;
		if (olapSourceParam.get("olapsource") != null) {
			newOlapSourceId = olapSourceParam.get("olapsource");
		} else {
			newOlapSourceId = OlapServiceHelper.selectDatasource(true);
		}
		return Collections.singletonMap(oldPks.iterator().next(), newOlapSourceId.toString());
	}

	/**
	 * Left empty: this record has no references to exchange.
	 */
	@Override
	public void updateEntityReferPK() {
	}

	/**
	 * The record is not written to the target; only its key mapping is used.
	 */
	@Override
	protected boolean isRequireSave() {
		return false;
	}
}
