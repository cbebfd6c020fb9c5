/*
 * Edits one scheme catalog entry in a dialog and saves it directly from the OK button. On open, a
 * new entry takes model, parent and type from the caller's custom parameters, while an edit loads
 * the stored record by the passed id and locks the number. Clicking btn_ok runs validate, which
 * checks required fields, the number format, and duplicate numbers or names among type "2" entries
 * of the same model. It then builds or loads the record, saves it, logs the save against the
 * model, returns the id to the parent view and closes. afterDoOperation handles a successful Save
 * operation the same way.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 归集方案目录编辑插件
 */
public class DISchemeCatalogEditPlugin extends AbstractBaseFormPlugin implements IOperationLog {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		// For a new entry nothing is read from storage; the caller must pass model, parent and
		// type as custom parameters.
		if (OperationStatus.ADDNEW.equals(status)) {
			getModel().setValue("model", map.get("model"));
			getModel().setValue("parent", map.get("parent"));
			getModel().setValue("type", map.get("type"));
		} else if (OperationStatus.EDIT.equals(status)) {
			// When no id parameter is given, the filter matches id 0.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_schemecatalog", "id,name,number,parent,type,model",
					new QFilter[] {
							new QFilter("id", "=", map.getOrDefault("id", 0L)) });
			getModel().setValue("model", dy.get("model"));
			getModel().setValue("parent", dy.get("parent"));
			getModel().setValue("type", dy.get("type"));
			getModel().setValue("name", dy.get("name"));
			getModel().setValue("number", dy.get("number"));
			// The number is locked because the edit path in click copies only the name back to the
			// stored record.
			getView().setEnable(false, "number");
		}
		// Clears the changed flag so the values filled in above do not count as user edits when
		// the form closes.
		getModel().setDataChanged(false);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Saving is driven by this button's click handler, not by a form operation.
		this.addClickListeners("btn_ok");

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Requires both a Save operation and a passing validation; the parent then receives the
		// list of saved primary keys.
		if (e.getSource() instanceof Save && isSuccess) {
			getView().returnDataToParent(ids);
			getView().close();
			this.writeLog(ResManager.loadKDString("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin"),
					String.format(ResManager.loadKDString("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin"),
							this.getModel().getValue("number")));
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// An id of 0 or an absent id means a new entry is being created.
		Long id = getFormCustomParam("id", 0L);
		if ("btn_ok".equals(key)) {
			if (validate()) {
				DynamicObject dy = null;
				// On edit only the name is copied; number, model, parent and type stay as stored.
				if (id != null && id != 0) {
					dy = BusinessDataServiceHelper.loadSingle(id, this.getBizEntityNumber());
					dy.set("name", this.getValue("name"));
				} else {
					dy = BusinessDataServiceHelper.newDynamicObject(this.getBizEntityNumber());
					// The id is generated before saving so that it can be returned to the parent
					// afterwards.
					dy.set("id", GlobalIdUtil.genGlobalLongId());
					dy.set("number", this.getValue("number"));
					dy.set("name", this.getValue("name"));
					dy.set("model", this.getValue("model"));
					dy.set("parent", this.getValue("parent"));
					dy.set("type", this.getValue("type"));
					dy.set("creator", RequestContext.get().getCurrUserId());
					dy.set("createtime", TimeServiceHelper.now());
					dy.set("enable", "1");
				}
				// Modifier and modify time are set on both the new and the edit path.
				dy.set("modifier", RequestContext.get().getCurrUserId());
				dy.set("modifytime", TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[] {
						dy });
				this.writeLog(ResManager.loadKDString("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin"),
						String.format(ResManager.loadKDString("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin"),
								this.getModel().getValue("number")));
				// Returns a one-element id list, the same shape that afterDoOperation sends to the
				// parent.
				getView().returnDataToParent(Collections.singletonList(dy.getLong("id")));
				getView().close();
			}
		}
	}

	/**
	 * Shows a tip and returns false at the first failing check; returns true only when all checks
	 * pass.
	 */
	private boolean validate() {
		Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
		if (showTipMesg.isPresent()) {
			this.getView().showTipNotification(showTipMesg.get());
			return false;
		}
		// 编码为 单字节 数字、字母、 -
		if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString(
									"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
									"AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin"));
			return false;
		}
		// 根据编码唯一性
		// 根据名称唯一性
		Long id = getFormCustomParam("id", 0L);
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		QFilter filter1 = new QFilter("number", "=", this.getValue("number"));
		QFilter filter2 = new QFilter("name", "=", this.getValue("name").toString());
		QFilter filter3 = new QFilter("model", "=", model.getLong("id"));
		// Excludes the record being edited, so keeping its own name is not reported as a
		// duplicate.
		QFilter filter4 = new QFilter("id", "!=", id);
		// Duplicates are only counted among type "2" entries within the same model.
		QFilter typeQf = new QFilter("type", "=", "2");

		StringBuilder msg = new StringBuilder();
		// 是否是修改
		boolean isEdit = QueryServiceHelper.exists(this.getBizEntityNumber(), id);
		boolean numberFlag = false;
		// The number is checked only for new entries, because it cannot change on edit.
		if (!isEdit) {
			// 新增编码是否重复
			QFilter[] qFilters1 = new QFilter[] {
					filter1, filter3, typeQf };
			numberFlag = (QueryServiceHelper.exists(this.getBizEntityNumber(), qFilters1));
		}
		// 名称是否重复
		QFilter[] qFilters2 = new QFilter[] {
				filter2, filter3, filter4, typeQf };
		boolean nameFlag = (QueryServiceHelper.exists(this.getBizEntityNumber(), qFilters2));
		// If both the number and the name clash, one combined message is shown instead of two.
		if (nameFlag && numberFlag) {
			msg.append((ResManager.loadKDString("“编码”、“名称”重复。", "SchemeCatalogConfirmValidator_5",
					"fi-bcm-opplugin")));
		} else if (numberFlag) {
			msg.append((ResManager.loadKDString("“编码”重复。", "SchemeCatalogConfirmValidator_3", "fi-bcm-opplugin")));
		} else if (nameFlag) {
			msg.append((ResManager.loadKDString("“名称”重复。", "SchemeCatalogConfirmValidator_4", "fi-bcm-opplugin")));
		}
		if (msg.length() > 0) {
			this.getView().showTipNotification(msg.toString());
			return false;
		}
		return true;
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_schemecatalog";
	}

	@Override
	public String getBizAppId() {
		// Uses the app id from the dialog's show parameters.
		return getView().getFormShowParameter().getAppId();

	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logservice = ServiceFactory.getService(ILogService.class);
		// The log entry is keyed to the id of the selected model, so model must already be set on
		// the form.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				Long.valueOf(((DynamicObject) this.getModel().getValue("model")).getLong("id")),
				this.getBizEntityNumber());
		logservice.addLog(logInfo);

	}

}
