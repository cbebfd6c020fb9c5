/*
 * Edit form plugin for rule members backed by bcm_rulemember and bcm_rulemembertree. Like the
 * other member editors, it clears the changed flag after load and creation, registers the
 * inherited associated-member F7 filter, and after binding applies the inherited association
 * enablement.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class RuleMemberEdit extends DimensionMemberBaseEdit {

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	protected String getModelType() {
		return "bcm_rulemember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_rulemembertree";
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addAssoBeforeF7SelectListenerNoDatatype(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setEnableOfAsso();
		setRootMemberProp();
	}
	
	private void setRootMemberProp() {
		Integer level = (Integer) this.getModel().getValue("level");
		// For a level 1 member, shield dimension and aggregation operator are both locked; other
		// levels keep whatever state binding left.
		if (level == 1)
			this.getView().setEnable(false, "shielddim","aggoprt");
	}
}
