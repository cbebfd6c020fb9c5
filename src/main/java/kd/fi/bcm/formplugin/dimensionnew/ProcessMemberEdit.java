/*
 * Edit form plugin for process dimension members, backed by the bcm_processmember entity and its
 * bcm_processmembertree tree. After binding, it locks storage type and aggregation, disables the
 * associated storage member field unless the member number is ERpt or Rpt, and re-enables storage
 * type on level 1 members. The associated member F7 lookup is filtered to the current model and to
 * a partner number that depends on this member's number.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

public class ProcessMemberEdit extends DimensionMemberBaseEdit {

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();
		// Clearing the changed flag keeps values set while loading from counting as unsaved user
		// edits.
		iDataModel.setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
		// 编辑界面时默认展开
		Container container = (Container) super.getControl("conentpanel");
		container.setCollapse(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 存储类型不可修改
		this.getView().setEnable(false, "storagetype");
		this.setEnableOfAsso();
		// 模型节点数据限制
		setRootMemberProp();
		PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
		// 聚合运算不可修改
		this.getView().setEnable(false, "aggoprt");
	}

	private void setRootMemberProp() {
		Integer level = (Integer) this.getModel().getValue("level");
		// A level 1 member has shield dimension locked and storage type unlocked, overriding the
		// earlier disable.
		if (level == 1) {
			this.getView().setEnable(false, "shielddim");
			this.getView().setEnable(true, "storagetype");
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addAssoBeforeF7SelectListenerNoDatatype(e);
	}

	@Override
	protected String getModelType() {
		return "bcm_processmember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_processmembertree";
	}


	/**
	 * 是否可以设置关联维度
	 */
	@Override
	protected void setEnableOfAsso() {
		String number = (String) this.getModel().getValue("number");
		// The field is only ever disabled here, never re-enabled, so a later call cannot unlock
		// it.
		if (!"ERpt".equalsIgnoreCase(number) && !"Rpt".equalsIgnoreCase(number)) {
			this.getView().setEnable(false, "assostoremem");
		}
	}
	
	
	@Override
	protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
		BasedataEdit assostoremem = (BasedataEdit) this.getControl("assostoremem");
		assostoremem.addBeforeF7SelectListener((event) ->{
			// The model id comes from the form's custom parameter as text and is parsed to a long
			// for the filter.
			String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			List<QFilter> customQFilters = event.getCustomQFilters();
			QFilter qFilter = new QFilter("model", "=", Long.parseLong(modelId));

			String number = (String) this.getModel().getValue("number");
			// ERpt may only pick EIRpt, and Rpt may only pick IRpt members whose storage type is
			// not share.
			if("ERpt".equalsIgnoreCase(number))
				qFilter.and("number", "=", "EIRpt");
			else if("Rpt".equalsIgnoreCase(number)) {
				qFilter.and("number", "=", "IRpt");
				qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
			} else
				qFilter.and("number", "=", "");
			customQFilters.add(qFilter);
		});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("storagetype".equals(name)) {
			this.setEnableOfAsso();
		}
	}
}
