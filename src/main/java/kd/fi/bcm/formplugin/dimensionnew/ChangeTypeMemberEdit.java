/*
 * Drives the edit page for change-type members stored as bcm_changetypemember, with their tree in
 * bcm_changetypemembertree. Within a model only one member may carry the isexchange flag.
 * beforeBindData disables the checkbox when another member already holds it, and beforeItemClick
 * cancels a save that would add a second holder. The data-source fields follow the ismerge value
 * and a model-level parameter. A datatype change either goes to dataTypeSelectEnum for type "6" or
 * clears the value and enumitem fields. Two page-cache keys link the change handlers:
 * beforePropertyChanged stores the prior datatype, and a resetdatatype entry makes propertyChanged
 * skip one datatype change.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * new 维度成员编辑页面--变动类型维度类型
 *
 */
public class ChangeTypeMemberEdit extends MemberSomeCommonFunEdit{

	/**
	 * Runs before binding so the isexchange enable state is in place when the controls are first
	 * shown.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// 判断当前模型下是否已经存在汇率折算的变动类型，如果有则不允许修改
		setIsExchangeEnable(); 
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setRootMemberProp();
		setBalDirection();
		PropertyChangeTips.afterOpenPage(this.getModel(), getView());
	}
	
	/**
	 * Root (level 1) members have ismerge forced to false; the changed flag is then cleared so
	 * this forced value is not reported as a user edit.
	 */
	private void setRootMemberProp() {
		Integer level = (Integer) this.getModel().getValue("level");
		if (level == 1) {
			this.getModel().setValue("ismerge", false);
			this.getModel().setDataChanged(false);
			getView().setEnable(false, "shielddim", "datatype","changeway",
					            "isyearendchargeagaint", "ismerge", "datafrom",
					            "isexchange", "permclass");
		} 
	}
	


	/**
	 * With no KEY_MODEL_ID no lookup is made and the checkbox stays as it is. Example: if member
	 * 10 holds the flag, editing member 10 leaves it enabled while editing member 11 disables it.
	 */
	private void setIsExchangeEnable() {
		// 查询当前模型下用于汇率折算的变动类型
		String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject doc = modelId == null ? null :
                getChangetypeDoc(Long.parseLong(modelId));
        if (doc != null && ((Long)doc.get("id")).longValue() == ((Long)this.getModel().getValue("id")).longValue() ) {
    		return;
    	}
        if(doc != null) {
        	getView().setEnable(false, "isexchange");
        }
	}
	
	/**
	 * Returns one row of the model's members whose isexchange is "1", or null when none; the
	 * selected name is what the save warning shows.
	 */
	public static DynamicObject getChangetypeDoc(long modelId) {
		QFilter filter = new QFilter("model", "=",Long.valueOf(modelId));
		filter.and(new QFilter("isexchange", "=", "1"));
        QFilter[] filters = new QFilter[]{filter};
        return QueryServiceHelper.queryOne("bcm_changetypemembertree", "id, name, number,masterid", filters);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Only the save toolbar button is checked; other buttons pass through.
		if ("bar_save".equals(evt.getItemKey())) {
			Boolean isexchange = (Boolean) this.getModel().getValue("isexchange");
			// The check applies only when this member is ticked and its storage type is not SHARE.
			if (isexchange 
					&& !StorageTypeEnum.SHARE.getOIndex().equals(getModel().getValue("storagetype"))) {
				String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
				DynamicObject doc = modelId == null ? null :
                    getChangetypeDoc(Long.parseLong(modelId));
				// Example: member 10 already holds the flag and member 11 is being saved with it
				// ticked, so the tip names member 10 and the click is cancelled; saving member 10
				// itself passes.
				if (doc != null && ((Long)doc.get("id")).longValue() != ((Long)this.getModel().getValue("id")).longValue() ) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("该体系已存在变动类型“%s”用于生成汇率折算差。",
									"ChangeTypeMemberEdit_0", "fi-bcm-formplugin",new Object[0]), doc.get("name")));
					evt.setCancel(true);
				}
			}
			
		}
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Limits the permclass picker to the model passed in KEY_MODEL_ID.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl("permclass"),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	@Override
	protected String getModelType() {
		return "bcm_changetypemember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_changetypemembertree";
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The value field is both disabled and hidden on a new member.
		getView().setEnable(false, new String[] { "value" });
		getView().setVisible(false, new String[] { "value" });
		// When the open parameter is present, the map parameter carries a Base64-serialized map
		// whose changeway, isyearendchargeagaint, value and ismerge entries prefill the new
		// member.
		if (this.getView().getFormShowParameter().getCustomParam("open") != null) {
			String map = (String)this.getView().getFormShowParameter().getCustomParam("map");
			Map<String, Object> temp = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(map);
			this.getModel().setValue("changeway", temp.get("changeway"));
			this.getModel().setValue("isyearendchargeagaint", temp.get("isyearendchargeagaint"));
			this.getModel().setValue("value", temp.get("value"));
			this.getModel().setValue("ismerge", temp.get("ismerge"));
		}
		// Data-source visibility and enablement are applied after the prefill, so a prefilled
		// ismerge is already in the model when setDataFrom reads it.
		setVisibleOfDataFromByParam();
		setDataFrom();
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}

	/**
	 * Shows exactly one of the two data-source fields: when the model's isCusConfigDataFromOfCT
	 * parameter is true datafrom is hidden and datafromnum stays, otherwise datafromnum is hidden.
	 * KEY_MODEL_ID must parse as a long.
	 */
	private void setVisibleOfDataFromByParam() {
		String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		boolean isCusConfigDataFromOfCT = ConfigServiceHelper.getBoolParam(Long.valueOf(Long.parseLong(modelId)),
		        "isCusConfigDataFromOfCT");
		if (isCusConfigDataFromOfCT) {
			getView().setVisible(false, new String[] {"datafrom" });
		} else {
			getView().setVisible(false, new String[] {"datafromnum" });
		}
	}
	
	public void afterLoadData(EventObject e) {

		super.afterLoadData(e);
		String storagetypechange = (String) this.getView().getFormShowParameter().getCustomParam("isstorage");
		// The isstorage parameter is compared with the localized text of resource
		// ChangeTypeMemberEdit_1; on a match name, number, storagetype, isyearendchargeagaint and
		// description are locked.
		if (ResManager.loadKDString("共享", "ChangeTypeMemberEdit_1", "fi-bcm-formplugin",new Object[0])
				.equals(storagetypechange)) {
			getView().setEnable(false, new String[] { "name" });
			getView().setEnable(false, new String[] { "number" });
			getView().setEnable(false, new String[] { "storagetype" });
			getView().setEnable(false, new String[] { "isyearendchargeagaint" });
			getView().setEnable(false, new String[] { "description" });

		}
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
		// The stored datatype decides the aggregation setting applied through setAggoprtStatus.
		String dataTypeValue = (String)this.getModel().getValue("datatype");
		setAggoprtStatus(dataTypeValue);
		setVisibleOfDataFromByParam();
		setDataFrom();
		setDisableFeilds();
		PermClassEntityHelper.loadPermClass(this.getModel(),
		        this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
		        StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
		// Shared members keep their loaded permission class read-only.
		if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
		    getView().setEnable(false, "permclass");
		}
	}

	/**
	 * Members numbered BFLY lose changeway, isyearendchargeagaint and ismerge; members numbered
	 * BBOY01 lose only changeway.
	 */
	private void setDisableFeilds() {
		String number = (String)this.getModel().getValue("number");
		if (!StringUtil.isEmptyString(number) && "BFLY".equals(number)) {
			getView().setEnable(false, new String[] { "changeway" });
			getView().setEnable(false, new String[] { "isyearendchargeagaint" });
			getView().setEnable(false, new String[] { "ismerge" });
		}
		if (!StringUtil.isEmptyString(number) && "BBOY01".equals(number)) {
			getView().setEnable(false, new String[] { "changeway" });
		}
	}

	/**
	 * Does nothing unless ismerge holds a Boolean. When true, both data-source fields are disabled
	 * and reset, datafrom to DataFromEnum.NULL and datafromnum to an empty string.
	 */
	private void setDataFrom() {
		Object ismerge = this.getModel().getValue("ismerge");
		if (ismerge instanceof Boolean) {
			if  ((Boolean)ismerge) {
				getView().setEnable(false, new String[] { "datafrom" });
				getView().setEnable(false, new String[] { "datafromnum" });
				this.getModel().setValue("datafrom", DataFromEnum.NULL.getValue());
				this.getModel().setValue("datafromnum", "");
			} else {
				// CT_DATAFROMISNULL 中的变动类型不允许设置数据来源
				Object number = this.getModel().getValue("number");
				// When false, numbers listed in CarryServiceHelper.CT_DATAFROMISNULL keep both
				// fields disabled and every other number enables them; their values are not
				// changed in this branch.
				if (number != null && CarryServiceHelper.CT_DATAFROMISNULL.contains(number.toString())) {
					getView().setEnable(false, new String[] { "datafrom" });
					getView().setEnable(false, new String[] { "datafromnum" });
				} else {
					getView().setEnable(true, new String[] { "datafrom" });
					getView().setEnable(true, new String[] { "datafromnum" });
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		PermClassEntityHelper.savePermClass(this.getModel(),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				this.getView().getFormShowParameter().getStatus());
	}

	@Override
	public void initialize() {
		super.initialize();
		// The isexchange checkbox is hidden whenever the CMTraJur feature check returns true.
		if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
			getView().setVisible(false, "isexchange");
		}
	};
	
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propName = e.getProperty().getName();
		// Captures the datatype as it was before the change, under the page-cache key datatype.
		if ("datatype".equals(propName)) {
			String oldvalue = (String)this.getModel().getValue("datatype");
			this.getPageCache().put("datatype", oldvalue);
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (propName == null || propName.length() == 0) {
			return;
		}

		switch (propName) {
		case "value":
			// Keeps enumitem equal to value whenever value changes.
			this.getModel().setValue("enumitem", this.getModel().getValue("value"));
			break;
		case "ismerge":
			setDataFrom();
			break;
		case "datatype":
			// 存在 resetdatatype 标记时跳过本次处理
			if (this.getPageCache().get("resetdatatype") != null) {
				this.getPageCache().remove("resetdatatype");
				return;
			}
			String dataTypeValue = (String)this.getModel().getValue("datatype");
			// Type "6" hands the change to dataTypeSelectEnum; any other type clears value and
			// enumitem between beginInit and endInit, disables value and re-applies the
			// aggregation setting.
			if (dataTypeValue.equals("6")) {
				dataTypeSelectEnum(e);
			} else {
				this.getModel().beginInit();
				this.getModel().setValue("value", "");
				this.getModel().setValue("enumitem", "");
				this.getModel().endInit();
				getView().setEnable(false, new String[] { "value" });
				setAggoprtStatus(dataTypeValue);
			}
			break;
		default:
			break;
		}
	}


	
}
