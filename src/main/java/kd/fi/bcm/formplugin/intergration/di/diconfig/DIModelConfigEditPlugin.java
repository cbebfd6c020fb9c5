/*
 * Backs the edit form of a di_isngmodel record, which ties a connection tag to a data center and a
 * source model of a chosen application type. A new record gets a data center list holding only the
 * current account, and its user URL is set from the request context and locked. A loaded record
 * rebuilds that list without clearing the stored value. Whether the stored data center equals the
 * current account is kept in the page cache, and that flag decides whether the source selector is
 * relabelled. For CM and FR types the source combo is filled from bcm_model rows the user may see.
 * Save is blocked on missing fields or a duplicate connection tag; a save then writes an operation
 * log and closes the form.
 */
package kd.fi.bcm.formplugin.intergration.di.diconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.intergration.scheme.ISNgModelEditPlugin;

/**
 * description:新版集成模型编辑页面<br>
 * 只可以选择当前数据中心，体系取自当前数据中心<br>
 */
public class DIModelConfigEditPlugin extends AbstractBasePlugIn implements IOperationLog, BeforeF7SelectListener {
	private static final Log LOG = LogFactory.getLog(ISNgModelEditPlugin.class);

	private static final String BTN_SAVE = "btn_save";
	private static final String CONNECTTAG = "connecttag";
	private static final String DATACENTER = "datacenter";
	private static final String APPTYPE = "apptype";
	private static final String MODELSELECTED = "modelselected";
	private static final String USERURL = "userurl";
	private static final String DATACENTERNAME = "datacentername";
	private static final String MODELNUM = "modelnum";
	private static final String MODELNAME = "modelname";

	/**
	 * Page cache key holding "true" when the record's data center is the current account;
	 * afterLoadData writes only "true", checkDataCenter writes either value, and
	 * checkIsSameDataSource reads it.
	 */
	private static final String IS_SAME_DATA_SOURCE = "is_same_data_source";
	private static final String SUCCESS = "success";
	private static final String ISLOAD = "isLoad";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{CONNECTTAG});
		BasedataEdit modelEdit = (BasedataEdit) this.getControl("model");
		// F7 on the model field goes through beforeF7Select, which refuses to open until an
		// application type is chosen.
		modelEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// "1" clears the data center before rebuilding its items, so a new record starts with none
		// selected.
		setDataCenterItems("1");
		this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
		// The URL field is locked, so it always carries the current client context path rather
		// than user input.
		this.getView().setEnable(false, new String[]{USERURL});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(false, new String[]{BTN_SAVE});
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String appType = (String) this.getModel().getValue(APPTYPE);
		// "2" rebuilds the combo items but keeps the stored data center, since items are set only
		// at runtime and a loaded record would otherwise show a value with no matching item.
		setDataCenterItems("2");
		getPageCache().put(ISLOAD, "true");
		String dataCenter = (String) this.getModel().getValue(DATACENTER);
		String accountId = RequestContext.get().getAccountId();
		if (accountId.equals(dataCenter)) {
			getPageCache().put(IS_SAME_DATA_SOURCE, "true");
		} else {
			QFilter qfModel = new QFilter("model", "=", ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
			QFilter qfId = new QFilter("issrcmodel", "=", (Long) this.getModel().getValue("id"));
			// A scheme counts as a user of this configuration when it matches both this record's
			// model and this record as its source model; any match locks the connection fields so
			// the configuration cannot be re-pointed.
			DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[]{qfModel, qfId});
			if (exists.length > 0) {
				this.getView().setEnable(false, new String[]{CONNECTTAG, APPTYPE, DATACENTER, USERURL});
			}
			reSetModelSelectedCaption(appType);
		}
		// Source combo items are also runtime-only, so they are rebuilt here for the loaded
		// application type.
		setModelItems(appType);
	}

	/**
	 * CM and FR types label the selector as a source system code and BG as a source dataset code;
	 * any other type keeps the current caption. Callers invoke it only when the data center
	 * differs from the current account.
	 */
	private void reSetModelSelectedCaption(String appType) {
		ComboEdit modelSelected = (ComboEdit) this.getControl(MODELSELECTED);
		if (!(NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(appType))
				&& !(NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType))) {
			if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(appType)) {
				// 源数据集编码
				modelSelected.setCaption(new LocaleString(ResManager.loadKDString("源数据集编码", "DINgModelEditPlugin_1", "fi-bcm-formplugin", new Object[0])));
			}
		} else {
			// 源体系编码
			modelSelected.setCaption(new LocaleString(ResManager.loadKDString("源体系编码", "DINgModelEditPlugin_0", "fi-bcm-formplugin", new Object[0])));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case DATACENTER:
				checkDataCenter(e);
				break;
			case APPTYPE:
				// A cleared type becomes "", which setModelItems treats as nothing to fill.
				String type = e.getChangeSet()[0].getNewValue() == null ? ""
						: String.valueOf(e.getChangeSet()[0].getNewValue());
				setModelItems(type);
				break;
			case MODELSELECTED:
				setNameNumber(e);
				break;
			case USERURL:
				// Changing the URL clears the chosen data center and rebuilds the list of data
				// centers.
				setDataCenterItems("1");
				break;
			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * Values come from setModelItems in the form "shownumber:name"; for example "M01:Group" sets
	 * modelnum to "M01" and modelname to "Group".
	 */
	private void setNameNumber(PropertyChangedArgs e) {
		String modelSelected = e.getChangeSet()[0].getNewValue() == null ? null
				: (String) e.getChangeSet()[0].getNewValue();
		// A cleared selection leaves the number and name fields as they are.
		if (modelSelected == null) {
			return;
		}
		String[] split = modelSelected.split(":");
		String shownumber = split[0];
		String name = split[1];
		this.getModel().setValue(MODELNUM, shownumber);
		this.getModel().setValue(MODELNAME, name);
	}

	/**
	 * Fills the source combo for the given application type, but only after a data center is set;
	 * with none set it shows a tip and clears the application type instead.
	 */
	private void setModelItems(String appType) {
		if (StringUtils.isEmpty(appType)) {
			return;
		}
		Object dataCenter = this.getModel().getValue(DATACENTER);
		// 需先选择数据中心
		if (dataCenter == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写“数据中心”。", "DINgModelEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
			this.getModel().setValue(APPTYPE, "");
			return;
		}
		boolean isSameDataSource = checkIsSameDataSource();
		if (!isSameDataSource) {
			reSetModelSelectedCaption(appType);
		}
		// Only CM and FR types fill the combo: CM loads models of report type CM and FR loads RPT
		// models; for other types the existing items stay.
		if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(appType)
				|| NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
			Map<String, Object> models = getModels(new String[]{ApplicationTypeEnum.CM.index});
			if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
				models = getModels(new String[]{ApplicationTypeEnum.RPT.index});
			}
			List<ComboItem> comboItems = new ArrayList<>(16);
			models.values().forEach(model -> {
				Map<String, String> modelMap = (Map<String, String>) model;
				// Caption and value are the same "shownumber:name" string, which is what
				// setNameNumber later splits.
				String value = modelMap.get("shownumber") + ":" + modelMap.get("name");
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(value));
				comboItem.setValue(value);
				comboItems.add(comboItem);
			});
			ComboEdit comboEdit = (ComboEdit) this.getControl(MODELSELECTED);
			comboEdit.setComboItems(comboItems);
		}
	}

	/**
	 * Requires an application type before the model F7 opens; BG points the F7 at the BGMD
	 * application, FR at RPT, and other types leave the F7's application unchanged.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String appType = (String) this.getModel().getValue(APPTYPE);
		if (StringUtils.isEmpty(appType)) {
			// 请先选择“应用”。
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“应用”。", "DINgModelEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}
		if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(appType)) {
			event.getFormShowParameter().setAppId(ApplicationTypeEnum.BGMD.getAppnum());
		} else if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
			event.getFormShowParameter().setAppId(ApplicationTypeEnum.RPT.getAppnum());
		}
	}

	/**
	 * description:保存前校验必填项及连接标记是否重复<br>
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Save) {
			String accountId = (String) this.getModel().getValue(DATACENTER);
			String connecttag = (String) this.getModel().getValue(CONNECTTAG);
			String appType = (String) this.getModel().getValue(APPTYPE);
			String modelSelected = (String) this.getModel().getValue(MODELSELECTED);
			// All four fields are required; any one empty cancels the save.
			if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(connecttag)
					|| StringUtils.isEmpty(appType) || StringUtils.isEmpty(modelSelected)) {
				// 请填写“连接标记”、“数据中心”、“应用”、“选择体系”。
				this.getView().showTipNotification(ResManager.loadKDString("请填写“连接标记”、“数据中心”、“应用”、“选择体系”。", "DINgModelEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			//连接标记不能重复
			QFilter qfConnect = new QFilter("connecttag", "=", connecttag);
			Long curId = (Long) this.getModel().getValue("id");
			// A new record has no id, so 0 is used and the check covers every saved record; when
			// editing, the record's own id is excluded, so re-saving with an unchanged tag passes.
			curId = curId == null ? 0L : curId;
			QFilter qfId = new QFilter("id", "!=", curId);
			boolean exists = QueryServiceHelper.exists("di_isngmodel", new QFilter[]{qfConnect, qfId});
			if (exists) {
				// 连接标记已存在
				this.getView().showTipNotification(ResManager.loadKDString("连接标记已存在", "DINgModelEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			String exist = checkModelExist();
			if (!SUCCESS.equals(exist)) {
				e.setCancel(true);
				return;
			}
			// The display name comes from the page cache, where setDataCenterItems stored it under
			// the account id. If no name is cached there, the stored name is kept.
			String dataCenterName = this.getPageCache().get(accountId);
			if (dataCenterName != null) {
				this.getModel().setValue(DATACENTERNAME, dataCenterName);
			}
		}
	}

	private String checkModelExist() {
		return SUCCESS;
	}

	/**
	 * description:是否是租户下面的数据
	 *
	 * @return true 数据来源当前数据中心
	 */
	private boolean checkIsSameDataSource() {
		// A missing cache entry reads as false, the same as a different data center.
		return "true".equals(this.getPageCache().get(IS_SAME_DATA_SOURCE));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// On save, logs "<connecttag> saved", shows success on the parent view and closes this
		// form.
		super.afterDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Save) {
			String connecttag = (String) this.getModel().getValue(CONNECTTAG);
			writeLog(ResManager.loadKDString("保存", "DINgModelEditPlugin_6", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s保存成功", "DINgModelEditPlugin_7", "fi-bcm-formplugin", new Object[0]), connecttag));
			// 保存成功后在父页面提示并关闭当前界面
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DINgModelEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
			this.getView().close();
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object source = e.getSource();
		if (source instanceof Save) {
			this.getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());

		}
	}

	/**
	 * Any data center change clears application type, source selection, number and name, because
	 * the source list depends on the data center. Then the same-source flag is reset.
	 */
	private void checkDataCenter(PropertyChangedArgs e) {
		this.getModel().setValue(APPTYPE, null);
		this.getModel().setValue(MODELSELECTED, null);
		this.getModel().setValue(MODELNAME, null);
		this.getModel().setValue(MODELNUM, null);
		this.getView().updateView();
		// A cleared value becomes the string "null", which never equals the account id, so the
		// flag becomes "false".
		String id = String.valueOf(e.getChangeSet()[0].getNewValue());
		String accountId = RequestContext.get().getAccountId();
		if (!accountId.equals(id)) {
			getPageCache().put(IS_SAME_DATA_SOURCE, "false");
		} else {
			getPageCache().put(IS_SAME_DATA_SOURCE, "true");
		}
	}

	/**
	 * Lists the tenant's accounts but keeps only the current one, so the combo holds at most one
	 * item. Each kept account's name is cached under its id, and beforeDoOperation copies it into
	 * datacentername. On any exception the combo is left unchanged, and a tip is shown and the
	 * error logged.
	 */
	private void setDataCenterItems(String isLoad) {
		if ("1".equals(isLoad)) {
			this.getModel().setValue(DATACENTER, null);
		}
		try {

			String tenantId = RequestContext.get().getTenantId();
			List<Account> allAccounts = AccountUtils.getAllAccounts(tenantId);
			String accountId = RequestContext.get().getAccountId();
			List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
			for (Account account : allAccounts) {
				if (!accountId.equals(account.getAccountId())) {
					continue;
				}
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(account.getAccountName()));
				comboItem.setValue(account.getAccountId());
				comboItems.add(comboItem);
				this.getPageCache().put(account.getAccountId(), account.getAccountName());
			}
			ComboEdit comboEdit = (ComboEdit) this.getControl(DATACENTER);
			comboEdit.setComboItems(comboItems);
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "DINgModelEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
			LOG.error("DINgModelEditPlugin get data center error", e);
		}

	}

	@Override
	public String getBizEntityNumber() {
		// Used as the entity for operation logs; the save check looks up duplicate connection tags
		// in the same entity.
		return "di_isngmodel";
	}

	@Override
	public String getBizAppId() {
		return "";
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, 0L, this.getBizEntityNumber());
		logService.addLog(logInfo);
	}

	/**
	 * Users with permission on all bcm_model objects get a filter that always matches; others are
	 * limited to the model ids MemberPermHelper returns. Results are keyed by model number, each
	 * value a map of shownumber, name and reporttype; being a HashMap, the order of the combo
	 * items built from it is not fixed.
	 */
	private Map<String, Object> getModels(String[] appTypes) {
		HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), "bcm_model");
		QFilter qf;
		if (result.hasAllDimObjPerm()) {
			qf = new QFilter("1", "=", 1);
		} else {
			Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
			qf = new QFilter("id", "in", modelids);
		}

		QFilter reporttype = new QFilter("reporttype", "in", appTypes);

		DynamicObject[] modelDyns = BusinessDataServiceHelper.load("bcm_model", "number,shownumber,name,reporttype", new QFilter[]{qf, reporttype});
		Map<String, Object> models = new HashMap<>(modelDyns.length);
		for (DynamicObject d : modelDyns) {
			Map<String, Object> map = new HashMap<>(4);
			map.put("shownumber", d.getString("shownumber"));
			map.put("name", d.getString("name"));
			map.put("reporttype", d.getString("reporttype"));
			models.put(d.getString("number"), map);
		}
		return models;
	}
}
