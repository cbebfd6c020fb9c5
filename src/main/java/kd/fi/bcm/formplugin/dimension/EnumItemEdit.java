/*
 * Drives a form for adding or editing one enum item of a dimension, switching behaviour on the
 * operation status captured when the form starts. Lifecycle handlers copy the dimension and item
 * ids from the form's show parameters into the page cache, and the add button handler reads them
 * back from there, so those handlers must run before a click. On add it validates the fields,
 * rejects a name already used in the dimension, saves a new bcm_enumitem and returns "addSuccess"
 * to the parent view. On edit it also rejects preset items, then saves the item, copies its name
 * and data type onto each bcm_enumvalue linked to it, and returns "editSuccess".
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 
 * 枚举项的编辑界面
 */
public class EnumItemEdit extends AbstractFormPlugin implements ClickListener {
	/**
	 * Set once in initialize; when it is neither ADDNEW nor EDIT, the add button does nothing and
	 * only cancel closes the form.
	 */
	private OperationStatus status = null;

	@Override
	public void initialize() {
		super.initialize();
		status = getView().getFormShowParameter().getStatus();
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only the add case stores the dimension id here; the edit case stores it in
		// afterBindData.
		if (OperationStatus.ADDNEW.equals(status)) {
			String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
			this.getPageCache().put("dimensionID", dimensionId);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (OperationStatus.EDIT.equals(status)) {
			String enumitemID = (String) this.getView().getFormShowParameter().getCustomParam("enumitemKeyID");
			this.getPageCache().put("enumitemKeyID", enumitemID);
			String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
			this.getPageCache().put("dimensionID", dimensionId);
			// Requires a numeric enumitemKeyID parameter, because Long.parseLong throws on null or
			// non-numeric text.
			QFilter enumValueFilter = new QFilter("enumitemid", "=", Long.parseLong(enumitemID));
			QFilter[] enumValueFilters = { enumValueFilter };
			DynamicObjectCollection enumValues = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumvalue",
					"id", enumValueFilters, null);
			// Once any enum value refers to this item, the data type field is locked, so values
			// that already exist keep the type they were created with.
			if (enumValues != null && enumValues.size() != 0) {
				this.getView().setEnable(false, new String[] { "datatype" });
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "bar_cancel", "bar_add" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("bar_add".equals(((Control) evt.getSource()).getKey())) {
			// Read from the parent view's parameters; it is used only to build operation log
			// titles, in both success and failure logs.
			String dimensionName=(String) this.getView().getParentView().getFormShowParameter().getCustomParams().get("dimensionName");
			if (OperationStatus.ADDNEW.equals(status)) {
				// The name is a multi-language value; size counts the languages filled in, so zero
				// means no name was entered in any language.
				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
				String datatype = this.getModel().getValue("datatype") == null ? "" : String.valueOf(this.getModel().getValue("datatype"));
				// A null datatype is treated as an empty string, so both null and empty
				// datatypes are rejected here.
				if (name.size()<=0 || StringUtils.isEmpty(datatype.trim())) {
					throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEdit_0", "fi-bcm-formplugin", new Object[0]));
				}
				
				// The duplicate check compares only the name in the current locale against names
				// in the same dimension.
				String fname = name.getLocaleValue();
				Long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
				QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
				QFilter nameFilter = new QFilter("name", "=", fname);
				QFilter[] filters = { dimensionFilter, nameFilter };
				DynamicObjectCollection matches = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumitem",
						"id", filters, null);
				// A duplicate does not throw: the form stays open with a tip and a failure log
				// entry, so the user can correct the name.
				if (!matches.isEmpty()) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("在维度内存在重复的枚举项。", "EnumItemEdit_1",
									"fi-bcm-formplugin", new Object[0]));
					OperationLogUtil.writeOperationLog(this.getView(),
							OpItemEnum.ENUMITEM.getName() + "-" + dimensionName + "-"
									+ OpItemEnum.ADD.getName()+ OpItemEnum.LEVEL.getName(),fname + " " + OpItemEnum.ADD.getName() + ResultStatusEnum.FAIL.getName(),Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
				}else {
					// Model id comes from the form parameters here, whereas the edit path takes it
					// from the stored item's model.
					long modelId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
					DynamicObject newEnumItem = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");
					newEnumItem.set("name", this.getModel().getValue("name"));
					newEnumItem.set("dimension", dimensionId);
					newEnumItem.set("datatype", datatype);
					newEnumItem.set("model",modelId);
					// Saves through the data writer directly, and the cache is cleared only after
					// this save.
					BusinessDataWriter.save(newEnumItem.getDynamicObjectType(), new Object[] { newEnumItem });
					OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.ENUMITEM.getName() + "-"+ dimensionName+"-" + OpItemEnum.ADD.getName()+OpItemEnum.LEVEL.getName(),fname + " " + OpItemEnum.ADD.getName() + ResultStatusEnum.SUCCESS.getName(),modelId);
					// 清除扩展维枚举项数据类型的缓存
					ExtDimensionHelper.clearCommonCacheForExtendDimEnumItemDataType(modelId);
					// The parent view receives this marker string, and changes are marked clean
					// before closing so no unsaved-data prompt appears.
					this.getView().returnDataToParent("addSuccess");
	                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumItemEdit_2", "fi-bcm-formplugin", new Object[0]));
	                this.getModel().setDataChanged(false);
	                this.getView().close();
				}
			} else if (OperationStatus.EDIT.equals(status)) {// 编辑
				String fname = String.valueOf(this.getModel().getValue("name"));
				String fdatatype = this.getModel().getValue("datatype") == null ? "" : String.valueOf(this.getModel().getValue("datatype"));
				if (StringUtils.isEmpty(fname.trim())|| StringUtils.isEmpty(fdatatype.trim())) {
					throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEdit_0", "fi-bcm-formplugin", new Object[0]));
				}
				String enumitemKeyID = this.getPageCache().get("enumitemKeyID");
				Long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
				QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
				// Excluding the item's own id lets an edit keep the current name; for example,
				// renaming item 1001 to a name held by item 1002 in the same dimension returns one
				// match and fails.
				QFilter excludeFilter = new QFilter("id", "!=", LongUtil.toLong(enumitemKeyID));
				QFilter nameFilter = new QFilter("name", "=", fname);
				QFilter[] filters = { excludeFilter, nameFilter,dimensionFilter };
				DynamicObjectCollection matches = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumitem",
						"name,model", filters, null);
				// This new object only supplies the entity type needed by loadSingle and is never
				// saved.
				DynamicObject newEnumItem = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");
				DynamicObject enumItem = BusinessDataServiceHelper.loadSingle(enumitemKeyID,newEnumItem.getDynamicObjectType());
				// The stored name before editing, used in both success and failure log text as the
				// old value.
				String originName=enumItem.getString("name");
				if(matches.size()>0) {
					this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的枚举项。", "EnumItemEdit_1",
							"fi-bcm-formplugin", new Object[0]));
					// The failure log takes its model id from the first conflicting item, which
					// belongs to the same dimension.
					OperationLogUtil.writeOperationLog(
							this.getView(),
							OpItemEnum.ENUMITEM.getName() + "-" + dimensionName + "-"
									+ OpItemEnum.EDIT.getName(),
									OpItemEnum.NAME.getName()+originName+ OpItemEnum.CHANGETO.getName()+fname + " " + OpItemEnum.EDIT.getName()+ResultStatusEnum.FAIL.getName(),  (Long) (matches.get(0)).getLong("model"));
					return;
				}
				QFilter idFilter = new QFilter("id", "=", LongUtil.toLong(enumitemKeyID));
				QFilter[] queryFilters = { idFilter, dimensionFilter};
				// Re-reads the stored name with both id and dimension filters; the preset check
				// below tests this stored name, not the edited one, so a preset item cannot be
				// renamed away from its preset name.
				DynamicObject enumItemRow = QueryServiceHelper.queryOne("bcm_enumitem", "name", queryFilters);
				String name = enumItemRow.getString("name");
				// Four localized preset names mark built-in items of an extended dimension; any
				// match stops the edit before anything is saved, after the duplicate check has
				// already passed.
				if(ResManager.loadKDString("财年","ExtDimEditPlugin_3",
						"fi-bcm-formplugin", new Object[0]).equals(name) || ResManager.loadKDString("期间","ExtDimEditPlugin_5",
					"fi-bcm-formplugin", new Object[0]).equals(name) || ResManager.loadKDString("业务类型","ExtDimEditPlugin_8",
				"fi-bcm-formplugin", new Object[0]).equals(name) || ResManager.loadKDString("是否差额","ExtDimEditPlugin_200",
			"fi-bcm-formplugin", new Object[0]).equals(name)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("拓展维预置枚举项不能修改。", "EnumItemEdit_6", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				enumItem.set("name", this.getModel().getValue("name"));
				enumItem.set("datatype", fdatatype);
				// The item is saved before its enum values, and the data type cache for its model
				// is cleared right after.
				SaveServiceHelper.save(new DynamicObject[] { enumItem });
				// 清除扩展维枚举项数据类型的缓存
				ExtDimensionHelper.clearCommonCacheForExtendDimEnumItemDataType(enumItem.getLong("model.id"));
				OperationLogUtil.writeOperationLog(
                        this.getView(),
                        OpItemEnum.ENUMITEM.getName() + "-" + dimensionName + "-"
                                + OpItemEnum.EDIT.getName(),
                        OpItemEnum.NAME.getName()+originName+ OpItemEnum.CHANGETO.getName()+fname + " " + OpItemEnum.EDIT.getName()+ResultStatusEnum.SUCCESS.getName(), (Long) enumItem.getLong("model.id"));
				// Every enum value whose enumitemid points at this item is updated to the new name
				// and data type so the values stay consistent with their item.
				QFilter enumValueFilter = new QFilter("enumitemid", "=", Long.parseLong(enumitemKeyID));
				QFilter[] enumValueFilters = { enumValueFilter };
				DynamicObjectCollection enumValues = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumvalue",
						"id", enumValueFilters, null);
				DynamicObject newEnumValue = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue");
				// Each value is loaded and saved in its own call; an exception partway leaves the
				// item and earlier values already saved.
				for (int i = 0; i < enumValues.size(); i++) {
					DynamicObject enumValue = BusinessDataServiceHelper.loadSingle(enumValues.get(i).get("id"),newEnumValue.getDynamicObjectType());
					enumValue.set("name", this.getModel().getValue("name"));
					enumValue.set("datatype", fdatatype);
					SaveServiceHelper.save(new DynamicObject[] { enumValue });
				}
				this.getView().returnDataToParent("editSuccess");
				this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEdit_3",
						"fi-bcm-formplugin", new Object[0]));
				this.getModel().setDataChanged(false);
				this.getView().close();
			}
		} else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {
			this.getView().close();
		}
	}
}
