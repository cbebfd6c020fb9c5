/*
 * Edit form for a permission class. On confirm it checks the number when adding, writes either the
 * model or the FIDM model and app, stamps the modifier and time, saves, and writes logs. It then
 * returns "success" to the parent and closes. The show parameter's app id and the custom params
 * model, fidmmodel and edit decide which fields are set and which messages and logs apply. A
 * number is checked against the same model and against FIDM and FAR records that share the
 * fidmmodel.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 权限类编辑界面表单插件
 */
public class PermissionClassEdit extends AbstractBasePlugIn {

	/**
	 * Records exceptions raised while building or inserting permission logs.
	 */
	protected static WatchLogger watchLogger = BcmLogFactory.getWatchLogInstance(true, PermissionClassEdit.class);

	private static final String BTN_CONFIRM = "confirm";
	private static final String MODEL = "model";
	private static final String FIDMMODEL = "fidmmodel";
	private static final String MODELTYPE = "modeltype";
	private static final String MODIFIER = "modifier";
	private static final String MODIFY_TIME = "modifytime";
	private static final String SUCCESS = "success";
	private static final String APP = "app";

	/**
	 * Localized labels combined into operation-log text, such as number followed by the create and
	 * success labels.
	 */
	private String getOperationCreateNew() {
		return ResManager.loadKDString("新增", "PermissionClassEdit_1", "fi-bcm-formplugin");
	}

	private String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "PermissionClassEdit_2", "fi-bcm-formplugin");
	}

	private String getOperationStatusUpdate() {
		return ResManager.loadKDString("修改", "PermissionClassEdit_3", "fi-bcm-formplugin");
	}

	@Override
	public void registerListener(EventObject e) {
		// Only the confirm button is registered, so click acts on that key alone.
		this.addClickListeners(new String[] { BTN_CONFIRM });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);


	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if (BTN_CONFIRM.equals(key)) {

			// Number checks run only when adding; for saved records afterBindData disables the
			// number field.
			if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {

				String errorMsg = checkNumber(); // 检查编码
				if (!StringUtil.isEmptyString(errorMsg)) {
					// checkNumber has already shown the error, so the save is abandoned.
					return;
				}
			}
			Object parentModelId = this.getView().getFormShowParameter().getCustomParam(MODEL); // 体系
			// Without a valid model custom param nothing is saved; a notification is shown
			// instead.
			if (!LongUtil.isvalidLong(parentModelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("您要读取的体系数据在系统中不存在，可能已被删除。",
						"AnalysisDesignListPlugin_23", "fi-bcm-formplugin"));
				return;
			}
			Long modelId = LongUtil.toLong(parentModelId);
			// FIDM and FAR records store the fidmmodel id and the app id instead of the model
			// field; all other apps store the model id.
			if (isFIDM() || isFar()) {
				Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
				getModel().setValue(FIDMMODEL, dmModelId);
				String appId = this.getView().getFormShowParameter().getAppId();
				getModel().setValue(APP, appId);
			} else {
				getModel().setValue(MODEL, modelId);
			}
			getModel().setValue(MODIFIER, RequestContext.get().getUserId());
			getModel().setValue(MODIFY_TIME, new Date());
			SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity() });
			String number = (String) getModel().getValue("number");
			// With number P01 this gives "P01," followed by the create label and the success
			// label.
			String log = String.format("%s,%s%s", number, getOperationCreateNew(), getOperationStatusSuccess());
			String edit = (String) this.getView().getFormShowParameter().getCustomParam("edit");

			// FIDM/FAR 不记录变更日志
			if (!isFIDM() && !isFar()) {

				// The edit custom param, not the form status, picks update versus create wording
				// in the operation log.
				if ("edit".equals(edit)) {
					String updatelog = String.format("%s,%s%s", number, getOperationStatusUpdate(),
							getOperationStatusSuccess());
					OperationLogUtil.writeOperationLog(getView(), getOperationStatusUpdate(), updatelog, modelId);
				} else {
					OperationLogUtil.writeOperationLog(getView(), getOperationCreateNew(), log, modelId);
				}

				// 新增 权限操作日志记录
				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				// isAddNew comes from the form status, so the permission log built below is
				// inserted only when the status is not EDIT.
				boolean isAddNew = true;
				if (status == OperationStatus.EDIT) {
					isAddNew = false;
				}
				String appId = this.getView().getFormShowParameter().getAppId();
				ArrayList<DynamicObject> permlogs = Lists.newArrayListWithExpectedSize(1);
				DynamicObject logs = null;
				try {
					if ("edit".equals(edit)) {
						logs = DataPermLogHelper.newPermClassControlLog(modelId, number,
								DataPermLogMultiLangEnum.PermCLASS_MODIFY.getOperateName(), appId);
					} else {
						logs = DataPermLogHelper.newPermClassControlLog(modelId, number,
								DataPermLogMultiLangEnum.PermCLASS_AddNew.getOperateName(), appId);
					}
					permlogs.add(logs);
					if (isAddNew && permlogs.size() > 0) {
						DataPermLogHelper.batchInsertDataPermLog(permlogs);
					}
				} catch (Exception e) {
					watchLogger.error(e);
				}
			}
			getView().returnDataToParent(SUCCESS);
			getView().close();
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A nonzero primary key means the record is already saved, so its number is locked against
		// editing.
		if (((Long) this.getModel().getDataEntity().getPkValue()).longValue() != 0L) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
			this.getView().updateView("number");

		}
	}

	/**
	 * Returns "error" after showing a notification, or "" when the number passes. The checks run
	 * in order: blank number, same model, FIDM records with the same fidmmodel, then FAR records
	 * with the same fidmmodel. The first failing check stops the rest.
	 */
	private String checkNumber() {
		// A number made only of whitespace counts as blank.
		if ("".equals(getModel().getValue("number").toString().trim())) { // 权限类编码不能为空
			this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不允许为空。",
					"PermissionClassEdit_8", "fi-bcm-formplugin"));
			return "error";
		}
		QFilter numberFilter = new QFilter("number", "=", getModel().getValue("number"));
		QFBuilder range = new QFBuilder();
		range.add(MODEL, "=", this.getView().getFormShowParameter().getCustomParam(MODEL));
		range.and(numberFilter);
		// Looks up records of the current form's entity type with the same number under the model
		// custom param.
		boolean exists = QueryServiceHelper.exists(getModel().getDataEntityType().getName(), range.toArray());
		if (exists) {
			if (isFIDM() || isFar()) {
				this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与合并报表同体系中其他权限类编码重复。",
						"PermissionClassEdit_4", "fi-bcm-formplugin"));// 权限类编码不能与合并报表同体系中其他权限类编码重复
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。",
						"PermissionClassEdit_0", "fi-bcm-formplugin")); // 权限类编码重复
			}
			return "error";
		}
		/**
		 *	FIDM与合并的两个菜单的分类编码不能重复 
		 */
		QFBuilder fidmRange =new QFBuilder();
		// Looks for a clash with FIDM-app records under the fidmmodel custom param. The message
		// depends on whether the current app is FIDM itself.
		fidmRange.add(new QFilter(FIDMMODEL, "=", this.getView().getFormShowParameter().getCustomParam(FIDMMODEL)));
		fidmRange.add(numberFilter);
		fidmRange.add(new QFilter(APP, "=", ApplicationTypeEnum.FIDM.getAppnum()));
		boolean fidmExists = QueryServiceHelper.exists(getModel().getDataEntityType().getName(), fidmRange.toArray());
		if (fidmExists) {
			if (isFIDM()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0", "fi-bcm-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与披露管理相同体系中其他权限类编码重复。",
						"PermissionClassEdit_7", "fi-bcm-formplugin"));
			}
			return "error";
		}
		
		QFBuilder farRange =new QFBuilder();
		// Same clash check as above, but against FAR-app records under the same fidmmodel.
		farRange.add(new QFilter(FIDMMODEL, "=", this.getView().getFormShowParameter().getCustomParam(FIDMMODEL)));
		farRange.add(numberFilter);
		farRange.add(new QFilter(APP, "=", ApplicationTypeEnum.FAR.getAppnum()));
		boolean farExists = QueryServiceHelper.exists(getModel().getDataEntityType().getName(), farRange.toArray());
		if (farExists) {
			if (isFar()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0", "fi-bcm-formplugin"));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与绩效分析相同体系中其他权限类编码重复。",
						"PermissionClassEdit_6", "fi-bcm-formplugin"));
			}
			return "error";
		}
		return "";
	}

	/**
	 * The app is identified by comparing the show parameter's app id with the enum's appnum.
	 */
	private boolean isFIDM() {
		String appId = this.getView().getFormShowParameter().getAppId();
		return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
	}
	private boolean isFar() {
		String appId = this.getView().getFormShowParameter().getAppId();
		return Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
	}

	/**
	 * Reads the modeltype custom param; isCmModel is true for "1" and isEpmModel for "2".
	 */
	private boolean isCmModel() {
		String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
		return "1".equals(modeltype);
	}

	private boolean isEpmModel() {
		String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
		return "2".equals(modeltype);
	}

}
