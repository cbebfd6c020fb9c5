/*
 * Runs a list page of integration schemes (bcm_isscheme) for one model, with a catalog tree beside
 * the list that narrows which schemes are listed. The model id is kept in the page cache under
 * KEY_MODEL_ID. validate() must find it there before any toolbar, button or property handler acts.
 * A model change rebuilds the tree, replaces the list filter and reloads the list. Most toolbar
 * actions take the first selected row, check write permission and open another form. That form's
 * close callback, or a confirm dialog, comes back here to refresh, delete or change the scheme's
 * status. The page cache also holds the focused catalog node, the root node id and the serialized
 * tree list, which setFilter and the catalog actions read. Deleting a scheme first copies its
 * number, name and version into the collect logs, then removes the scheme and its dependent
 * records inside nested transactions.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * A list-form plugin: the form framework calls its overridden hooks, and the shared base list
 * plugin supplies model lookup (getModelId), operation logging and the log field.
 */
public class ISSchemeListPlugin extends AbstractBaseListPlugin {
	/**
	 * Key of the catalog tree control. The same string is also the custom parameter name that
	 * passes the focused catalog to the new-scheme forms.
	 */
	private static final String ctl_schemecatalog = "templatecatalog";
	private static final String ctl_billlistap = "billlistap";
	/**
	 * Key of the model F7 field on the list header. Several actions read the model from it, and
	 * propertyChanged handles changes to it.
	 */
	private static final String ctl_model = "model";

	/**
	 * Callback id of the confirm dialog raised by delTemplateCatalog; confirmCallBack deletes the
	 * catalog subtree when the user answers Yes.
	 */
	private static final String deletecatalog_confirm = "deletecatalog_confirm";

	/**
	 * Callback id of the confirm dialogs raised by checkEnable; on Yes, confirmCallBack enables
	 * the currently selected scheme.
	 */
	private static final String enable_schme = "enable_schme";

	/**
	 * Callback id of the delete confirm raised by actionDelete; on Yes, confirmCallBack runs
	 * deleteConfirm.
	 */
	private static final String deletescheme_confirm = "deletescheme_confirm";

	private static final String btn_addgroup = "btn_addgroup";

	private static final String btn_editgroup = "btn_editgroup";

	private static final String btn_delgroup = "btn_delgroup";

	private static final String ctl_checkbox_tree = "treecheckbox";

	private static final String btn_showlatest = "btn_showlatest";

	private static final String btn_showall = "btn_showall";

	private static final String btn_newversion = "btn_newversion";

	private static final String btn_frommiddle = "btn_frommiddle";

	private static final String btn_frommidlib = "btn_frommidlib";

	private static final String btn_usable = "btn_usable";

	private static final String btn_unusable = "btn_unusable";

	private static final String btn_syncbd = "btn_syncbd";

	private static final String btn_syncview = "btn_syncview";

	private static final String btn_easmemmap = "btn_easmemmap";

	private static final String btn_syncdimension = "btn_syncdimension";

	private static final String btn_autolog = "btn_autolog";

	private static final String btn_setintegratemode = "btn_setintegratemode";

	private static final String btn_sheetmapping = "btn_sheetmapping";

	private static final String btn_ngmodelconfig = "btn_ngmodelconfig";

	private static final String btn_collect = "btn_collect";

	private static final String btn_aisetting = "btn_aisetting";

	/**
	 * Page-cache key set on the first initialize call, so the filter container is set up once per
	 * page.
	 */
	private static final String CACHE_INIT = "CACHE_INIT";

	/**
	 * Action ids for close callbacks; closedCallBack uses them to tell the base-data sync dialog,
	 * the copy dialog and the new-version dialog apart.
	 */
	private static final String closecallback_sync = "sync";

	private static final String closecallback_copy = "copy";

	private static final String closecallback_newversion = "newversion";

	/**
	 * Catalog type written to newly created root catalogs and passed to the catalog and assign
	 * forms. initTree loads every type except DI_CATALOG_TYPE.
	 */
	public static final String BCM_CATALOG_TYPE = "1";

	/**
	 * Catalogs of this type are left out of the tree built by initTree.
	 */
	private static final String DI_CATALOG_TYPE = "2";

	/**
	 * Global switch read once per plugin instance; actionDimmapping uses it to choose between the
	 * two dimension-mapping forms.
	 */
	private final boolean isNewDimMapping = ConfigServiceHelper
			.getGlobalBoolParam(ConfigEnum.IS_NEW_DIMMAPPING.getNumber());

	/**
	 * Each of these accessors loads its text when called, so operation-log entries use the current
	 * request's language.
	 */
	public static String getOperationDel() {
		return ResManager.loadKDString("删除", "ISSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationView() {
		return ResManager.loadKDString("查看", "ISSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationDisable() {
		return ResManager.loadKDString("禁用", "ISSchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationEnable() {
		return ResManager.loadKDString("启用", "ISSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationBtnShowall() {
		return ResManager.loadKDString("显示所有版本", "ISSchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationShowlatest() {
		return ResManager.loadKDString("显示最新版本", "ISSchemeListPlugin_5", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Status texts passed as the last argument of writeOperationLog to mark an operation as
	 * succeeded or failed.
	 */
	public static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]);
	}

	public static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "ISSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		// The filter container is bound to the scheme entity and given its title only when the
		// page cache has no CACHE_INIT entry yet; the entry is then set.
		if (this.getPageCache().get(CACHE_INIT) == null) {
			FilterContainer fc = this.getControl("filtercontainerap");
			fc.setBillFormId("bcm_isscheme");
			fc.setTitle(new LocaleString(ResManager.loadKDString("集成方案列表", "ISSchemeListPlugin_8", "fi-bcm-formplugin")));
			this.getPageCache().put(CACHE_INIT, "false");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the three catalog buttons are registered here; they are dispatched in click(),
		// while toolbar items reach itemClick through the base class.
		this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
		TreeView treeView = this.getControl(ctl_schemecatalog);
		BillList billList = this.getControl(ctl_billlistap);
		FilterContainer fc = this.getControl("filtercontainerap");
		// Pressing search only reloads the list; the catalog and permission conditions are added
		// again in setFilter on every reload.
		fc.addSearchClickListener(evt -> {
			this.refreshBillList();
		});
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				// The clicked node id is stored as a string; getFilter, click, newScheme and
				// actionAddNew read it back as the current catalog.
				ISSchemeListPlugin.this.getPageCache().put("focusnodeid", evt.getNodeId().toString());
				// Selection is cleared before reloading so rows picked under the previous catalog
				// do not stay selected once the list is narrowed to the new one.
				billList.clearSelection();
				ISSchemeListPlugin.this.refreshBillList();
			}
		});
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		if (Objects.isNull(currentListSelectedRow)) {
			// No current row, for example after a deselect, hides the integrate-mode and
			// sheet-mapping buttons.
			this.getView().setVisible(Boolean.FALSE, new String[] { btn_setintegratemode, btn_sheetmapping });
		} else {
			Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme",
					"issrc.number,istarg.number", new QFilter("id", "=", primaryKeyValue).toArray());
			if (scheme != null) {
				String tarNum = scheme.getString("istarg.number");
				String srcNum = scheme.getString("issrc.number");
				// The integrate-mode button is visible only when the target product is the NG
				// product.
				boolean isNGTarget = IntegrateProductEnum.NGProduct.getNumber().equals(tarNum);
				this.getView().setVisible(isNGTarget, new String[] { btn_setintegratemode });
				// A JQONLINE source hides base-data handling and sheet mapping and leaves every
				// other button as it was.
				if(IntegrateProductEnum.JQONLINEProduct.getNumber().equals(srcNum)){
					this.getView().setVisible(false, new String[] { "basehan" });
					this.getView().setVisible(false, new String[] { btn_sheetmapping });
				}else{
					// Example: source "EXCEL" shows sheet mapping and AI setting, and hides
					// dimension mapping, member combination, base handling and the sync/EAS
					// buttons. Source "JQ" shows both groups; any other source hides the first
					// group and shows the second.
					boolean isJQSrc = "JQ".equals(srcNum);
					boolean isExcelSrc = "EXCEL".equals(srcNum);
					this.getView().setVisible(isJQSrc||isExcelSrc, new String[]{btn_sheetmapping,btn_aisetting});
					this.getView().setVisible(!isExcelSrc, new String[]{"btn_dimmapping", "btn_dimmemcom",
							"basehan", btn_syncbd, btn_syncview, btn_easmemmap});
				}
			}else{
				// The row is still listed but the scheme id no longer exists, so the user is told
				// to refresh.
				this.getView().showTipNotification("This data has been deleted, please refresh.");
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		log.info("DISchemeListPlugin__ afterCreateNewData");
		// The model must be resolved first; settingButtonIsVisibleByConfigParam then adjusts
		// buttons independently of it.
		createHand();
		this.settingButtonIsVisibleByConfigParam();
	}

	/**
	 * Resolves the model for a newly opened list. It prefers KEY_MODEL_ID from the show parameter;
	 * an empty value or "0" counts as not passed and falls back to the user's remembered
	 * selection.
	 */
	public void createHand() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
		log.info("DISchemeListPlugin__ createHand,model value:" + modelId);
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), ctl_model);
			log.info("DISchemeListPlugin__ createHand,model null:" + modelId);

		} else {
			// A model passed in by the opener is saved as the user's latest choice, so the
			// fallback branch returns it next time.
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			log.info("DISchemeListPlugin__ createHand,model not null:" + modelId);
		}

		// With no model at all, the list gets a "1!=1" filter and shows no rows. modelChange later
		// replaces the whole filter parameter, which removes it.
		if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
			billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
			log.info("DISchemeListPlugin__ createHand,model null——1:" + modelId);
		} else {
			// Setting the field also writes the F7 value, and modelChange caches the id, resets
			// the list filter and builds the tree.
			this.getView().getModel().setValue(ctl_model, modelId);
			log.info("DISchemeListPlugin__ createHand,model mot null——1:" + modelId);
			modelChange(modelId);

		}
	}

	private void settingButtonIsVisibleByConfigParam() {
		// Show-latest starts hidden because showall() and showlatest() swap it with show-all.
		// Sheet mapping stays hidden until listRowClick finds a JQ or EXCEL source.
		this.getView().setVisible(false, new String[] { btn_showlatest, btn_sheetmapping,btn_collect});
		// Which button group is hidden depends on the isHwApp configuration: one branch hides the
		// sync and EAS buttons, the other hides middle-lib import, auto-log and the new dimension
		// mapping.
		if (ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, new String[] { btn_syncbd, btn_syncview, btn_easmemmap });
		} else {
			this.getView().setVisible(false, new String[] { btn_frommiddle, btn_autolog, "btn_dimmapping_new"});
		}

	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Every toolbar item is refused with a business exception while no model is resolved.
		// validate() may also copy the model id from the field into the page cache.
		if (!validate()) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
		}
		String key = evt.getItemKey();
		switch (key) {
		// Only schemetype 1 is created from this list.
		case "btn_addnew":
			this.actionAddNew(1);
			break;
		case "btn_oldscheme":
			this.actionShowOldScheme();
			break;
		case "btn_delete":
			this.actionDelete();
			break;
		case "btn_move":
			this.actionMove();
			break;
		case "btn_assign":
			this.actionAssign();
			break;
		case "btn_copy":
			this.actionCopy();
			break;
		case "btn_dimmapping":
			this.actionDimmapping();
			break;
		case "btn_dimmemcom":
			this.actionDimmemberCom();
			break;
		case "btn_refresh":
			this.actionRefresh();
			break;
		case "basehan":
			this.actionBaseHandle();
			break;
		case btn_syncbd:
			this.actionSyncBd();
			break;
		case btn_syncview:
			this.actionSyncView();
			break;
		case btn_easmemmap:
			this.showEasMap();
			break;
		case btn_newversion:
			this.newVersion();
			break;
		// Both import buttons open the same middle-library creation form.
		case btn_frommiddle:
		case btn_frommidlib:
			this.newScheme();
			break;
		case btn_showlatest:
			this.showlatest();
			break;
		case btn_showall:
			this.showall();
			break;
		// The item key is passed on so setUsable can tell enabling from disabling.
		case btn_usable:
		case btn_unusable:
			this.setUsable(key);
			break;
		case btn_syncdimension:
			this.syncDimensionMember();
			break;
		case btn_autolog:
			this.actionLog();
			break;
		case btn_setintegratemode:
			this.openIntegrateModeSetting();
			break;
		case btn_sheetmapping:
			this.openSheetMapping();
			break;
		case btn_ngmodelconfig:
			this.openNgModelList();
			break;
		case btn_collect:
			this.openCollectList();
			break;
		case btn_aisetting:
			this.openAiSetting();
			break;
		default:
		}
	}

	/**
	 * Opens the collect list in a new main tab without a model parameter or close callback.
	 */
	private void openCollectList(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_isschemecollectlist2");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the import-mode setting of the first selected scheme. Write permission and a true
	 * enable flag are required; the tip treats enable=false as dimension mapping not confirmed.
	 */
	private void openIntegrateModeSetting() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object schemeId = rows.get(0).getPrimaryKeyValue();
		if (!DIIntegrationUtil.isWriteSchemePerm((Long) schemeId, this.getModelId())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
							"fi-bcm-formplugin"), 1500);
			return;
		}
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id, enable");
		if (!scheme.getBoolean("enable")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("方案维度映射为未确认，不能设置集成模式。", "ISSchemeListPlugin_50", "fi-bcm-formplugin"), 1500);
			return;
		}
		// If an import-mode record already exists for the scheme, the form opens it by primary
		// key; otherwise the form opens empty for a new record.
		DynamicObject integrateImpMode = QueryServiceHelper.queryOne("bcm_isimportmode", "id",
				new QFilter("scheme", "=", schemeId).toArray());
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setFormId("bcm_isimportmode");
		if (!Objects.isNull(integrateImpMode)) {
			formShowParameter.setPkId(integrateImpMode.get("id"));
		}
		formShowParameter.setCustomParam("schemeId", schemeId);
		// Besides the id, the scheme object loaded with id and enable is handed to the form.
		formShowParameter.setCustomParam("scheme", scheme);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Closing the form fires "bcm_isimportmode", which closedCallBack handles by refreshing
		// the list data so the import-mode column shows the new value.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_isimportmode"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the AI setting of the first selected scheme as a modal. Unlike most actions here, it
	 * checks no permission and registers no close callback.
	 */
	private void openAiSetting() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object schemeId = rows.get(0).getPrimaryKeyValue();

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_aisetting");
		formShowParameter.setCustomParam("schemeId", schemeId);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	private void openSheetMapping() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
		// The EXCEL flag tells the sheet-mapping list which kind of source it serves; a scheme
		// that is missing or has another source passes false.
		boolean isExcelImport = false;
		QFilter filter = new QFilter("id", "=", primaryKeyValue);
		DynamicObject schemeObj = QueryServiceHelper.queryOne("bcm_isscheme",
				"id, issrc.number", new QFilter[]{filter});
		if(schemeObj != null && "EXCEL".equals(schemeObj.getString("issrc.number"))){
			isExcelImport = true;
		}

		// One tab per scheme per list page. Example: list page id "p1" and scheme 101 give
		// "p1101actionSheetMapping", so a second click on the same scheme activates the open tab
		// instead of opening another.
		String pageId = this.getView().getPageId() + primaryKeyValue + "actionSheetMapping";
		IFormView view = this.getView();
		IFormView mainPageView = view.getMainView();
		if(!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))){
			IFormView childView = mainPageView.getView(pageId);
			childView.activate();
			// sendFormAction queues the child view's pending actions, here the activation, into
			// this response so the client applies them.
			view.sendFormAction(childView);
		}else{
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_issheetmappinglist");
			formShowParameter.setPageId(pageId);
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
			formShowParameter.setCustomParam("scheme", primaryKeyValue);
			formShowParameter.setCustomParam("isExcelImport", isExcelImport);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// When a parent view exists the tab is opened from it and its actions are forwarded;
			// otherwise this list view opens the form itself.
			IFormView parentView = view.getParentView();
			if(ObjectUtils.isEmpty(parentView)){
				this.getView().showForm(formShowParameter);
			}else{
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}
		}
	}

	private void openNgModelList() {
		// The NG model list takes the model under "modelId", not the KEY_MODEL_ID key used by most
		// other forms.
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setBillFormId("bcm_isngmodel");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("modelId", getModelId());
		this.getView().showForm(formShowParameter);
	}

	private void actionLog() {
		IFormView mainPageView = this.getView().getMainView();
		// The page id is derived from the main view's id, so each main page holds at most one
		// auto-log tab and a repeat click only activates it.
		String pageId = "bcm_isdimmap_autolog" + mainPageView.getPageId();
		IFormView childView = mainPageView.getView(pageId);
		if (childView == null) {
			ListShowParameter parameter = new ListShowParameter();
			parameter.setBillFormId("bcm_isdimmap_autolog");
			parameter.setPageId(pageId);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setStatus(OperationStatus.EDIT);
			// The log list is opened from the parent view, and that view's actions are pushed back
			// with this response.
			IFormView appPageView = this.getView().getParentView();
			appPageView.showForm(parameter);
			this.getView().sendFormAction(appPageView);
		} else {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		}
	}

	private void newScheme() {
		// The focused catalog travels as a JSON object like {"id":"123"}. A close with action
		// "bcm_schemeentity" refreshes the list.
		String catalogId = this.getPageCache().get("focusnodeid");
		JSONObject catalog = new JSONObject();
		catalog.put("id", catalogId);

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_frommiddle");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
		formShowParameter.setCustomParam(ctl_schemecatalog, catalog.toJSONString());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schemeentity"));
		this.getView().showForm(formShowParameter);
	}

	private void syncDimensionMember() {
		// Only the first selected scheme is synchronized.
		Object[] ids = this.getSelectedEntry();
		if ((ids == null) || (ids.length == 0)) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选方案再进行操作", "ISSchemeListPlugin_9", "fi-bcm-formplugin"));
			return;
		}
		// The microservice is addressed by model number and scheme number rather than ids, and
		// only the Account dimension is requested.
		String modelNum = ((DynamicObject) this.getModel().getValue(ctl_model)).getString("number");
		String schemeNum = BusinessDataServiceHelper
				.loadSingleFromCache(ids[0], "bcm_isscheme").getString("number");
		Set<String> dimenSet = new HashSet<>(16);
		dimenSet.add("Account");
		// The service result is cast to Boolean and drives the success or failure tip.
		boolean success = (Boolean) MsServiceHelper.invokeService("fi", "bcm", "DimenMemberSyncMsService",
				"syncDimensionMember", new Object[] { modelNum, schemeNum, dimenSet });
		if (success) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("执行成功", "ISSchemeListPlugin_10", "fi-bcm-formplugin"));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("执行失败", "ISSchemeListPlugin_11", "fi-bcm-formplugin"));
		}
	}

	private void actionShowOldScheme() {
		// Opens the legacy scheme list for the same model in a new main tab.
		ListShowParameter param = new ListShowParameter();
		param.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
		param.setCaption(ResManager.loadKDString("集成方案（旧）", "ISSchemeListPlugin_12", "fi-bcm-formplugin"));
		param.setFormId("bcm_schemelist");
		param.setBillFormId("bcm_schemeentity");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}

	/**
	 * Returns the model id from the page cache. When the cache holds null or "0", it copies the id
	 * from the model field and caches it if the field is set to a non-zero id. It can still return
	 * null (nothing cached, field empty) or "0" (cached "0", field empty).
	 */
	private String getModelIdNotNull() {
		log.info("DISchemeListPlugin__ getModelIdNotNull");
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		log.info("DISchemeListPlugin__ getModelIdNotNull modelId：" + modelId);
		if (modelId == null || "0".equals(modelId)) {
			if (((DynamicObject) this.getModel().getValue(ctl_model)) != null
					&& ((DynamicObject) this.getModel().getValue(ctl_model)).getLong("id") != 0l) {
				modelId = ((DynamicObject) this.getModel().getValue(ctl_model)).getLong("id") + "";
				log.info("DISchemeListPlugin__ getModelIdNotNull modelId1：" + modelId);
				this.getPageCache().put("KEY_MODEL_ID", modelId);
			}

		}
		log.info("DISchemeListPlugin__ getModelIdNotNull modelId2：" + modelId);
		return modelId;
	}

	/**
	 * Enables or disables the first selected scheme after a write-permission check. The list is
	 * refreshed only when the status update succeeds.
	 */
	private void setUsable(String key) {
		BillList billList = this.getControl(ctl_billlistap);
		ListSelectedRowCollection dy = billList.getSelectedRows();
		if (dy == null || dy.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}

		if (!DIIntegrationUtil.isWriteSchemePerm((Long) dy.get(0).getPrimaryKeyValue(), this.getModelId())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
							"fi-bcm-formplugin"), 1500);
			return;
		}
		if (StringUtil.equals(btn_usable, key)) {
			DynamicObject schme = BusinessDataServiceHelper.loadSingle(dy.get(0).getPrimaryKeyValue(),
					"bcm_isscheme");
			String number = schme.getString("issrc.number");
			// EXCEL and JQ sources go through checkEnable, which may ask for confirmation, and it
			// refreshes the list itself. Hence the early return.
			if("EXCEL".equals(number) || "JQ".equals(number)){
				checkEnable((Long) dy.get(0).getPrimaryKeyValue());
				return;
			}
			if (!updateSchemeStatus(true, dy.get(0).getPrimaryKeyValue())) {
				return;
			}
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin"));
		} else if (StringUtil.equals(btn_unusable, key)) {

			if (!updateSchemeStatus(false, dy.get(0).getPrimaryKeyValue())) {
				return;
			}
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功。", "ISSchemeListPlugin_15", "fi-bcm-formplugin"));
		}

		this.refreshBillList();
	}

	/**
	 * Decides whether enabling a sheet-based scheme needs confirmation. It asks when there are no
	 * sheet mappings, or none with mappingstatus 1. It also asks when a mapping with mappingstatus
	 * 1 has effectstatus 0. Otherwise it enables at once. Example: (mappingstatus, effectstatus)
	 * pairs (1,1) and (1,0) give the "not yet effective" confirm.
	 */
	private void checkEnable(Long schmeId) {
		QFilter qf = new QFilter("scheme", "=", schmeId);
		DynamicObject[] sheetMaping = BusinessDataServiceHelper.load("bcm_issheetmapping",
				"id,mappingstatus,effectstatus", new QFilter[] { qf });
		if(sheetMaping == null || sheetMaping.length == 0){
			// A Yes answer arrives in confirmCallBack under enable_schme, which reads the selected
			// row again to find the scheme.
			this.getView().showConfirm(ResManager.loadKDString("该方案不存在表格映射，确定启用？", "ISSchemeListPlugin_45", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(enable_schme, this));
			return;
		}
		boolean isMapping = false;
		int mappingstatus = 0;
		for (DynamicObject dynamicObject : sheetMaping) {
			mappingstatus = dynamicObject.getInt("mappingstatus");
			if(mappingstatus == 1){
				isMapping = true;
				break;
			}
		}
		if(!isMapping){
			this.getView().showConfirm(ResManager.loadKDString("该方案不存在表格映射，确定启用？", "ISSchemeListPlugin_45", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(enable_schme, this));
			return;
		}
		int effectstatus = 0;
		// The second pass runs only when at least one mapping has mappingstatus 1, and it stops at
		// the first such mapping with effectstatus 0.
		for (DynamicObject dynamicObject : sheetMaping) {
			mappingstatus = dynamicObject.getInt("mappingstatus");
			if(mappingstatus == 1){
				effectstatus = dynamicObject.getInt("effectstatus");
				if(effectstatus == 0){
					this.getView().showConfirm(ResManager.loadKDString("该方案存在未生效的表格映射，确定启用？", "ISSchemeListPlugin_46", "fi-bcm-formplugin"),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(enable_schme, this));
					return;
				}
			}
		}
		if (!updateSchemeStatus(true, schmeId)) {
			return;
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin"));
		this.refreshBillList();
	}

	/**
	 * Writes status "1" (enabled) or "0" (disabled) and returns whether it did. checkDeleteStatus
	 * later treats status 1 as blocking deletion.
	 */
	private boolean updateSchemeStatus(boolean isUsable, Object primaryKeyValue) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("id", "=", primaryKeyValue);

		DynamicObject dos = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
				"id, number, name, enable, status,note", qfBuilder.toArray());
		// Enabling is refused with an exception when the note field holds text; the message says
		// some target members are empty.
		if (isUsable && org.apache.commons.lang3.StringUtils.isNotBlank(String.valueOf(dos.get("note")))) {
			throw new KDBizException(
					ResManager.loadKDString("当前集成方案的目标成员存在空的情况，不可启用。", "ISSchemeListPlugin_16", "fi-bcm-formplugin"));
		}
		BillList billList = this.getControl(ctl_billlistap);
		billList.getSelectedRows();

		// The status changes only while the enable flag is true. Each outcome writes one
		// operation-log entry, and the false branch also shows a tip and returns false.
		if (dos.getBoolean("enable")) {
			dos.set("status", isUsable ? "1" : "0");
			SaveServiceHelper.save(new DynamicObject[] { dos });
			if (isUsable) {
				this.writeOperationLog(getOperationEnable(), dos.getString("number"),
						dos.getString("name"), getOperationStstusSuccess());
			} else {
				this.writeOperationLog(getOperationDisable(), dos.getString("number"),
						dos.getString("name"), getOperationStstusSuccess());
			}
		} else {
			// This failure is logged as the requested enable or disable attempt.
			this.writeOperationLog(isUsable ? getOperationEnable() : getOperationDisable(), dos.getString("number"),
					dos.getString("name"), getOperationStstusFail());

			this.getView().showTipNotification(
					ResManager.loadKDString("方案维度映射为未确认，不能进行启用/禁用。", "ISSchemeListPlugin_59", "fi-bcm-formplugin"));
			return false;
		}
		return true;

	}

	private void newVersion() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		doNewVersion(rows.get(0));
	}

	/**
	 * Fetches every scheme of the model that shares the selected row's number. They are sorted by
	 * versionnumber descending, so the first row carries the highest version. Example: versions
	 * 1.0 and 2.0 give 2.0 as maxVersionNumber.
	 */
	private void doNewVersion(ListSelectedRow listSelectedRow) {
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
		QFBuilder qf = new QFBuilder("model", "=",
				Long.valueOf(modelDyn.getLong("id")));
		qf.add("number", "=", listSelectedRow.getNumber());
		// 根据number拿到所有条数据
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, versionnumber",
				qf.toArray(), "versionnumber desc");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_isschemenewversion");
		formShowParameter.setCaption(ResManager.loadKDString("版本新增", "ISSchemeListPlugin_18", "fi-bcm-formplugin"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 点击版本新增的时候，当前选中的哪一条数据
		formShowParameter.setCustomParam(closecallback_newversion, listSelectedRow.getPrimaryKeyValue());
		// 当前number下最大的版本号
		formShowParameter.setCustomParam("maxVersionNumber",
				schemes.get(0).getBigDecimal("versionnumber"));
		// The modal receives the model id as a long under "modelId". Its close callback
		// "newversion" logs and refreshes when an id comes back.
		formShowParameter.setCustomParam("modelId", modelDyn.getLong("id"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, closecallback_newversion));
		this.getView().showForm(formShowParameter);
	}

	private void showall() {
		// The flag goes into the page cache, then the two buttons swap and the list reloads.
		this.getPageCache().put("showall", "true");
		this.getView().setVisible(false, new String[] { btn_showall });
		this.getView().setVisible(true, new String[] { btn_showlatest });
		this.refreshBillList();
		this.writeOperationLog(getOperationBtnShowall(), getOperationStstusSuccess());
	}

	private void showlatest() {
		// Removes the flag set by showall() and swaps the buttons back.
		this.getPageCache().remove("showall");
		this.getView().setVisible(false, new String[] { btn_showlatest });
		this.getView().setVisible(true, new String[] { btn_showall });
		this.refreshBillList();
		this.writeOperationLog(getOperationShowlatest(), getOperationStstusSuccess());
	}

	private void showEasMap() {
		ListShowParameter param = new ListShowParameter();
		param.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
		param.setBillFormId("bcm_easmembermap");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}

	private void actionRefresh() {
		this.refreshBillList();
	}

	private void actionCopy() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		doCopy(rows.get(0));
	}

	/**
	 * Copying is allowed only for a scheme whose enable flag is true. The copy dialog returns the
	 * copied scheme's id to the "copy" close callback.
	 */
	private void doCopy(ListSelectedRow listSelectedRow) {
		if(QueryServiceHelper.exists("bcm_isscheme", QFilter.of("id = ? and enable = ?", listSelectedRow.getPrimaryKeyValue(), true).toArray())){
			DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_isschemecopy");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("modelId", modelDyn.getLong("id"));
			formShowParameter.setCustomParam("scheme", listSelectedRow.getPrimaryKeyValue());
			formShowParameter.setCloseCallBack(new CloseCallBack(this, closecallback_copy));
			this.getView().showForm(formShowParameter);
		}else{
			this.getView().showTipNotification(
					ResManager.loadKDString("方案维度映射未确认，确认的方案才允许复制。", "ISSchemeListPlugin_19", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Starts a base-data sync for the first selected scheme. The query matches only when the
	 * scheme's source system type is not IERP, so an IERP source falls through to the "source
	 * system not found" tip.
	 */
	private void actionSyncBd() {
		Object[] ids = this.getSelectedEntry();
		if ((ids == null) || (ids.length == 0)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"));
			return;
		}
		if (!DIIntegrationUtil.isWriteSchemePerm((Long) ids[0], this.getModelId())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
							"fi-bcm-formplugin"), 1500);
			return;
		}
		QFBuilder qfbuiler = new QFBuilder();
		qfbuiler.add("id", "=", ids[0]);
		qfbuiler.add("isscheme.srcsystype.number", "!=", "IERP");

		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_isscheme",
				"isscheme.srcsystype.number, isscheme.number, isscheme",
				qfbuiler.toArray());
		if (dynaObj != null) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("isc_data_copy_trigger_f7");
			Map<String, String> params = new HashMap<>(16);
			// The trigger dialog is told which integration source system to copy from; its result
			// is handled in callBackSync.
			params.put("ds_srcsys_number",
					dynaObj.getString("isscheme.number"));
			showParameter.setCustomParam("params", params);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, closecallback_sync));
			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("应用【集成管理】中未找到与集成云方案配置对应的来源系统。", "ISSchemeListPlugin_21", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Opens the sync execution list with an empty parameter map.
	 */
	private void actionSyncView() {
		ListShowParameter showParameter = new ListShowParameter();
		Map<String, String> params = new HashMap<>(16);
		showParameter.setCustomParam("params", params);
		showParameter.setBillFormId("isc_data_copy_execution");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * Opens scheme assignment. The permission check runs only when exactly one row is selected;
	 * with several rows, or none (rows is null), the form opens without it.
	 */
	public void actionAssign() {
		Object[] rows = this.getSelectedEntry();
		if (rows != null) {
			if(rows.length == 1){
				if (!DIIntegrationUtil.isWriteSchemePerm((Long) rows[0], this.getModelId())) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
									"fi-bcm-formplugin"), 1500);
					return;
				}
			}
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_isschemeassign");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
		// The catalog type is passed under a dotted key, "templatecatalog.type".
		formShowParameter.setCustomParam(ctl_schemecatalog + ".type", BCM_CATALOG_TYPE);
		formShowParameter.setCustomParam("rows", rows);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("方案分配", "ISSchemeListPlugin_22", "fi-bcm-formplugin"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Returns the primary keys of the selected rows, or null when nothing is selected, so callers
	 * test for null rather than an empty array.
	 */
	private Object[] getSelectedEntry() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows.size() > 0) {
			return rows.getPrimaryKeyValues();
		}
		return null;
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink handling is cancelled so the scheme can be opened here with a
		// status chosen from the user's permission.
		args.setCancel(true);
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
		Long selectRowId = (Long) currentRow.getPrimaryKeyValue();
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId("bcm_isscheme");
		bs.getOpenStyle().setShowType(ShowType.Modal);
		// An id of 0 skips the permission check and opens in edit status; a non-zero id without
		// write permission opens read-only.
		if (selectRowId != 0 && !DIIntegrationUtil.isWriteSchemePerm(selectRowId, this.getModelId())) {
			bs.setStatus(OperationStatus.VIEW);
		} else {
			bs.setStatus(OperationStatus.EDIT);
		}
		bs.setPkId(selectRowId);
		this.getView().showForm(bs);
		this.writeOperationLog(getOperationView(), currentRow.getNumber(), currentRow.getName(), getOperationStstusSuccess());
	}

	/**
	 * Opens base-data maintenance for the first selected scheme, after a write-permission check.
	 */
	private void actionBaseHandle() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
		if (!DIIntegrationUtil.isWriteSchemePerm((Long) primaryKeyValue, this.getModelId())) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
							"fi-bcm-formplugin"), 1500);
			return;
		}

		DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib,issrc",
				new QFilter[] { new QFilter("id", "=", primaryKeyValue) });
		DynamicObject src = scheme.getDynamicObject("issrc");
		String srcNum = src.getString("number");
		DynamicObject metadata = scheme.getDynamicObject("middlelib");
		// A MIDLIB source must have a middle library set before its base data can be maintained.
		if (srcNum.equals("MIDLIB") && null == metadata) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前集成方案没有选择中间表，请维护后重试。", "ISSchemeListPlugin_23", "fi-bcm-formplugin"));
			return;
		}
		String pageId =  this.getView().getPageId() + primaryKeyValue + "actionBaseHandle";
		IFormView view = this.getView();
		IFormView mainPageView = view.getMainView();
		if(!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))){
			IFormView childView = mainPageView.getView(pageId);
			childView.activate();
			view.sendFormAction(childView);
		}else{
			ListShowParameter formShowParameter = new ListShowParameter();
			// The base-data list is pre-filtered to the scheme and also receives it as a custom
			// parameter.
			formShowParameter.getListFilterParameter().getQFilters()
					.add(QFilter.of("scheme = ?", new Object[] { primaryKeyValue }));
			formShowParameter.setBillFormId("bcm_isbaseentlist");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCustomParam("scheme", primaryKeyValue);
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setPageId(pageId);
			formShowParameter.setCaption(ResManager.loadKDString("基础资料维护", "ISSchemeListPlugin_24", "fi-bcm-formplugin"));
			IFormView parentView = view.getParentView();
			if(ObjectUtils.isEmpty(parentView)){
				this.getView().showForm(formShowParameter);
			}else{
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}
		}
	}

	/**
	 * Opens member and combination settings for the first selected scheme. An already open tab is
	 * activated before the enable flag is read, so only a new tab requires enable=true.
	 */
	public void actionDimmemberCom() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
		String pageId = this.getView().getPageId() + primaryKeyValue + "actionDimmemberCom";
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		IFormView mainPageView = view.getMainView();
		// With no main view there is nothing to look up, so a new tab is opened.
		IFormView childView = (mainPageView == null) ? null : mainPageView.getView(pageId);
		if (childView == null) {
			DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bcm_isscheme", "id, enable");
			if (scheme.getBoolean("enable")) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_ismemmapsetting");
				formShowParameter.setPageId(pageId);
				formShowParameter.setCustomParam("scheme", primaryKeyValue);
				formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				if (parentView == null) {
					view.showForm(formShowParameter);
				} else {
					parentView.showForm(formShowParameter);
					view.sendFormAction(parentView);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("方案维度映射为未确认，不能进行维度成员及组合设置。", "ISSchemeListPlugin_25", "fi-bcm-formplugin"), 1500);
			}
		} else {
			childView.activate();
			view.sendFormAction(childView);
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		if (!validate()) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
		}
		// Relies on focusnodeid having been cached by initTree or a tree click; the catalog
		// buttons always act on that node.
		Long nodeId = Long.valueOf(this.getPageCache().get("focusnodeid"));
		// Control keys are lower-cased before matching; the button constants are already
		// lower-case.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) { // 小写
		case btn_addgroup:
			this.newTemplateCatalog(nodeId, true);
			break;
		case btn_delgroup:
			this.delTemplateCatalog(nodeId);
			break;
		case btn_editgroup:
			this.newTemplateCatalog(nodeId, false);
			break;
		default:
		}

	}

	/**
	 * dec:deletecatalog
	 *
	 * @param nodeId
	 */
	public void delTemplateCatalog(Long nodeId) {
		// The root node, cached as headnodeid by initTree, cannot be deleted.
		if (nodeId.toString().equals(this.getPageCache().get("headnodeid"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("根节点不能删除。", "ISSchemeListPlugin_26", "fi-bcm-formplugin"));
			return;
		}
		// A catalog is deletable only when neither it nor any descendant holds a new or legacy
		// scheme.
		if (checkIsHasScheme(nodeId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前分类下存在集成方案，不可删除。", "ISSchemeListPlugin_27", "fi-bcm-formplugin"));
			return;
		}
		this.getView().showConfirm(
				ResManager.loadKDString("是否确认删除该方案分类？", "ISSchemeListPlugin_28", "fi-bcm-formplugin"),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_confirm, this));
	}

	/**
	 * Opens the catalog editor modal. Adding passes the focused node as parent and primary key 0,
	 * which showForm treats as a new record. Editing opens the node itself by key, except the
	 * root, which is refused.
	 */
	public void newTemplateCatalog(Long nodeId, boolean isAddNew) {
		Map<String, Object> params = new HashMap<>(16);
		params.put("model", getModelIdNotNull());
		params.put("type", BCM_CATALOG_TYPE);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_schemecatalog");

		if (isAddNew) {
			Long id = nodeId;
			params.put("parent", id);
			showForm("bcm_schemecatalog", params, closeCallBack, ShowType.Modal, 0L);
		} else {
			if (nodeId.toString().equals(this.getPageCache().get("headnodeid"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("根节点不能修改。", "ISSchemeListPlugin_29", "fi-bcm-formplugin"));
			} else {
				showForm("bcm_schemecatalog", params, closeCallBack, ShowType.Modal, nodeId);
			}
		}

	}

	/**
	 * Looks for at least one scheme, in the new or the legacy entity, whose catalog lies in the
	 * subtree of nodeId.
	 */
	private boolean checkIsHasScheme(Long nodeId) {
		List<Long> ids = this.getTempIds(nodeId);
		QFilter filter = new QFilter("templatecatalog", "in", ids);
		DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter[] { filter });
		DynamicObject dyn_ids_old = QueryServiceHelper.queryOne("bcm_schemeentity", "id", new QFilter[] { filter });
		return dyn_ids != null || dyn_ids_old != null;
	}

	/**
	 * Walks up the parent chain from e and reports whether nodeId is e itself or one of its
	 * ancestors. Example: C's parent is B and B's parent is A; with nodeId A, C yields true. The
	 * walk stops when a parent id is missing from the map, such as the root's parent 0.
	 */
	private boolean isParent(DynamicObject e, Long nodeId, Map<Long, DynamicObject> idDys) {
		while (e != null) {
			if (e.getLong("id") == nodeId) {
				return true;
			}
			e = idDys.get(e.getLong("parent"));
		}
		return false;
	}

	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			Long id) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// An id of 0 opens the form empty for a new record; any other id opens that record in edit
		// status.
		if (id != 0L) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		// Custom parameters are set only when the map has entries.
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	private void actionMove() {
		BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		// Every selected key is passed on, though modelChange sets the list to single selection.
		// Closing the move form refreshes both the tree and the list.
		Object[] ids = rows.getPrimaryKeyValues();
		String modelkey = this.getModelIdNotNull();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_schememove");
		showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
		showParameter.setCustomParam("nodeids", ids);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schememove"));
		this.getView().showForm(showParameter);
	}

	public void actionDelete() {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
		// Assignments are looked up for the current model only; finding one changes the confirm
		// text, and both texts lead to the same deletescheme_confirm handling.
		DynamicObjectCollection assignSchemeCol =
				QueryServiceHelper.query("bcm_schemeassignentity", "scheme",
						new QFBuilder()
								.add("model", "=", getModelId())
								.add("scheme", "=", primaryKeyValue).toArray());
		if (assignSchemeCol.size() !=0){
			this.getView().showConfirm(ResManager.loadKDString("所选集成方案已分配，确认是否删除？", "ISSchemeListPlugin_31", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletescheme_confirm, this));
		}else {
			this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletescheme_confirm, this));
		}
	}

	private void actionDimmapping() {
		// The config flag read at construction picks the v2 dimension-mapping view or the original
		// one.
		String fromId = isNewDimMapping ? "bcm_isdimmapview_v2" : "bcm_isdimmapview";
		actionDimmapping(fromId);
	}

	private void actionDimmapping(String formId) {
		BillList billList = this.getView().getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		if (rows == null || rows.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin"), 1500);
			return;
		}
		Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
		// As in openSheetMapping, the page id binds one tab to each scheme per list page, and an
		// open tab is activated instead of duplicated.
		String pageId = this.getView().getPageId() + primaryKeyValue + "actionDimmapping";
		IFormView view = this.getView();
		IFormView mainPageView = view.getMainView();
		if(!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))){
			IFormView childView = mainPageView.getView(pageId);
			childView.activate();
			view.sendFormAction(childView);
		}else{
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(formId);
			formShowParameter.setPageId(pageId);

			formShowParameter.setCustomParam("scheme", primaryKeyValue);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadKDString("维度映射", "ISSchemeListPlugin_33", "fi-bcm-formplugin"));
			IFormView parentView = view.getParentView();
			if(ObjectUtils.isEmpty(parentView)){
				this.getView().showForm(formShowParameter);
			}else{
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}
		}
	}

	/**
	 * schemetype is passed to the scheme form as a custom parameter. The focused catalog goes as
	 * {"id": ...} JSON, and closing with "bcm_schemeentity" refreshes the list.
	 */
	private void actionAddNew(int schemetype) {
		String catalogId = this.getPageCache().get("focusnodeid");
		JSONObject catalog = new JSONObject();
		catalog.put("id", catalogId);
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setFormId("bcm_isscheme");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdNotNull());
		formShowParameter.setCustomParam(ctl_schemecatalog, catalog.toJSONString());
		formShowParameter.setCustomParam("schemetype", schemetype);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("方案新增", "ISSchemeListPlugin_34", "fi-bcm-formplugin"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_schemeentity"));
		this.getView().showForm(formShowParameter);
	}

	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case deletecatalog_confirm:
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				// The catalog names are collected before deletion, so the log entry can still name
				// the removed catalogs.
				String catalogStr = deletecatalog();
				this.writeLog(ResManager.loadKDString("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin"),
						String.format(ResManager.loadKDString("%s删除成功。", "ISSchemeListPlugin_56", "fi-bcm-formplugin"), catalogStr), "bcm_schemecatalog");
			}
			break;
		case deletescheme_confirm:
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				deleteConfirm();
			}
			break;
		// Besides the close-callback case of the same id, this routes a confirm callback with id
		// "bcm_isimportmode" to an update of the import-mode control.
		case "bcm_isimportmode":
			this.getView().updateView("importmode");
			break;
		case enable_schme:
			if (MessageBoxResult.Yes.equals(mbce.getResult())) {
				// The scheme to enable is taken from the current selection rather than the id
				// checked in checkEnable.
				BillList billList = this.getControl(ctl_billlistap);
				ListSelectedRowCollection rows = billList.getSelectedRows();
				Object[] ids = rows.getPrimaryKeyValues();
				if (!updateSchemeStatus(true, ids[0])) {
					return;
				}
				this.getView().showSuccessNotification(
						ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin"));
				this.refreshBillList();
			}
			break;
		default:
		}
	}

	/**
	 * Deletes every selected scheme. checkDeleteStatus throws before any change if any of them is
	 * enabled.
	 */
	public void deleteConfirm() {
		BillList billList = this.getControl(ctl_billlistap);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		Object[] ids = rows.getPrimaryKeyValues();
		checkDeleteStatus(ids);
		List<Long> idlist = new ArrayList<>(10);
		for (Object id : ids) {
			idlist.add(Long.valueOf(id.toString()));
		}
		// The outer transaction wraps doDelete and the success log. On any exception a failure
		// entry is logged for every selected row, rollback is marked and the error is rethrown as
		// a business exception.
		try (TXHandle tx = TX.required()) {
			try {
				doDelete(idlist);
				this.writeOperationLog(rows, getOperationStstusSuccess());
			} catch (Exception e) {
				this.writeOperationLog(rows, getOperationStstusFail());
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}
		// Reached only when deletion did not throw, so the refresh and success tip never follow a
		// failure.
		refreshBillList();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin"));
	}

	/**
	 * Writes one delete-log entry for each selected row, using the row's number and name.
	 */
	private void writeOperationLog(ListSelectedRowCollection rows, String status) {
		for (int i = 0; i < rows.size(); i++) {
			this.writeOperationLog(this.getOperationDel(), rows.get(i).getNumber(), rows.get(i).getName(), status);
		}
	}

	/**
	 * Deletes the focused catalog and all its descendants, taking the node from the tree control's
	 * focus state. Legacy scheme entities directly on that node are then passed to doDelete.
	 * Returns the concatenated catalog names for logging.
	 */
	public String deletecatalog() {
		TreeView tree = (TreeView) getControl(ctl_schemecatalog);
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		Long nodeId = LongUtil.toLong(map.get("id"));
		QFilter filter = new QFilter("id", "in", getTempIds(nodeId));
		String catalogStr = getCatalogStr(filter);
		try (TXHandle tx = TX.required()) {
			try {
				// The deletion filter and the name lookup share the same subtree id list, so the
				// returned names match exactly the catalogs removed.
				BusinessDataWriter.delete("bcm_schemecatalog", new QFilter[] { filter });
				// Only scheme entities whose catalog equals the node itself are matched here, not
				// those in descendant catalogs.
				filter = new QFilter("templatecatalog", "=", nodeId);
				DynamicObjectCollection dyn_ids = QueryServiceHelper.query("bcm_schemeentity",
						"id", new QFilter[] { filter });
				if (dyn_ids != null && dyn_ids.size() > 0) {
					List<Long> ids = new ArrayList<>(10);
					dyn_ids.forEach(dyn -> ids.add(Long.valueOf(dyn.getLong("id"))));
					doDelete(ids);
				}
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}

		}
		this.refreshTree();
		this.refreshBillList();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin"));
		return catalogStr;
	}

	private String getCatalogStr(QFilter filter) {
		// Names are appended with no separator. Example: catalogs "A" and "B" give "AB".
		StringBuilder sb = new StringBuilder();
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_schemecatalog",
				"name", new QFilter[] { filter });
		for (DynamicObject dynamicObject : load) {
			sb.append(dynamicObject.getString("name"));
		}
		return sb.toString();
	}

	/**
	 * Throws on the first loaded scheme whose status is 1; ids with no matching scheme are
	 * skipped.
	 */
	private void checkDeleteStatus(Object[] ids) {
		QFilter filter = new QFilter("id", "in", ids);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isscheme", "id,status",
				new QFilter[] { filter });
		DynamicObject dynamicObject = null;
		int status = 0;
		for (int i = 0; i < load.length; i++) {
			dynamicObject = load[i];
			status = dynamicObject.getInt("status");
			if (1 == status) {
				throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。",
						"ISDimMappingV2Plugin_0", "fi-bcm-formplugin"));
			}
		}
	}

	private void doDelete(List<Long> idlist) {
		// Scheme names and versions are copied into the collect logs before anything is deleted,
		// while the schemes can still be read. This runs in the caller's transaction.
		updateIntergrationLog(idlist);
		// This block runs in its own transaction (requiresNew), so its commit or rollback is
		// separate from the caller's.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				QFilter filter = new QFilter("id", "in", idlist);
				DeleteServiceHelper.delete("bcm_isscheme", new QFilter[] { filter });
				filter = new QFilter("scheme", "in", idlist);
				// Dimension-mapping ids are collected before bcm_isdimmap is deleted below,
				// because the mapping JSON is keyed by dimmapid, not by scheme.
				DynamicObjectCollection maps = QueryServiceHelper.query("bcm_isdimmap",
						"id", new QFilter[] { filter });
				List<Long> mapids = new ArrayList<>(10);
				if (maps != null) {
					for (DynamicObject map : maps) {
						mapids.add(Long.valueOf(map.getLong("id")));
					}
				}
				QFilter dimmapfilter = new QFilter("dimmapid", "in", mapids);
				DeleteServiceHelper.delete("bcm_ismapjson", new QFilter[] { dimmapfilter });

				// filter was reassigned above to match on "scheme", so assignments, dimension maps
				// and base-data entries go by scheme id.
				DeleteServiceHelper.delete("bcm_schemeassignentity", new QFilter[] { filter });
				DeleteServiceHelper.delete("bcm_isdimmap", new QFilter[] { filter });
				DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[] { filter });

				// Single and group maps key the scheme as "schemeid", and the comparison,
				// cell-mapping and sheet-mapping entities as "scheme.id", so each group needs its
				// own filter.
				QFilter schemefilter = new QFilter("schemeid", "in", idlist);
				DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[] { schemefilter });
				DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[] { schemefilter });

				QFilter schemeFilter = new QFilter("scheme.id", "in", idlist);
				DeleteServiceHelper.delete("bcm_datacomparisontable", new QFilter[] { schemeFilter });
				DeleteServiceHelper.delete("bcm_iscellmappingdata", new QFilter[] { schemeFilter });
				DeleteServiceHelper.delete("bcm_issheetmapping", new QFilter[] { schemeFilter });

				// Permission-class entries for the removed schemes are cleared within the current
				// model.
				PermClassEntityHelper.deleteEntities(idlist, this.getModelId());

				//删除附件
				try (final TXHandle tx1 = TX.requiresNew()) {
					try {
						// Attachments are matched by bill type and by interior ids given as
						// strings, which is why getStringList converts the ids. Each file is
						// removed through the attachment service, then the remaining attachment
						// rows are deleted directly.
						DynamicObjectCollection dynObj =QueryServiceHelper.query("bos_attachment", "fnumber,fInterID", new QFilter[] { new QFilter("fbilltype", "=", "bcm_isscheme"), new QFilter("fInterID", "in", getStringList(idlist)) });
						if (dynObj != null && dynObj.size()>0) {
							for (DynamicObject obj : dynObj) {
								AttachmentServiceHelper.remove("bcm_isscheme", obj.getLong("fInterID"),obj.getString("fnumber"));
							}
						}
						QFilter attachFilter = new QFilter("fInterID", "in", getStringList(idlist)).and("fBillType", "=", "bcm_isscheme");
						DeleteServiceHelper.delete("bos_attachment", new QFilter[] { attachFilter });
					} catch (Exception ex) {
						tx1.markRollback();
						throw new KDBizException(ex.toString());
					}
				}


			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}
	}

	/**
	 * For every collect log that references a scheme being deleted, stores its number, name and
	 * version in the pre* fields, so the log keeps them once the scheme is gone.
	 */
	private void updateIntergrationLog(List<Long> idlist) {
		Map<Long, Pair<String, Pair<Object, String>>> schemeNameMap = getSchemeNameMap(idlist);
		QFilter filter = new QFilter("scheme", "in", schemeNameMap.keySet());
		// The log entities are loaded with every field of their type, so the save writes back
		// complete objects.
		String fieldStr = String.join(",",
				EntityMetadataCache.getDataEntityType("bcm_isschemecollectlog").getAllFields().keySet());
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isschemecollectlog", fieldStr,
				new QFilter[] { filter });
		for (DynamicObject doj : load) {
			Long id = doj.getDynamicObject("scheme").getLong("id");
			doj.set("preschemenumber", schemeNameMap.get(id).p1);
			doj.set("preschemename", schemeNameMap.get(id).p2.p1);
			doj.set("preschemeversion", schemeNameMap.get(id).p2.p2);
		}
		SaveServiceHelper.save(load);
	}

	/**
	 * Maps scheme id to Pair(number, Pair(name, versionnumber)). The name is kept as the raw
	 * stored value and the version as a string.
	 */
	private Map<Long, Pair<String, Pair<Object, String>>> getSchemeNameMap(List<Long> idlist) {
		QFilter filter = new QFilter("id", "in", idlist);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isscheme", "id,number,name,versionnumber",
				new QFilter[] { filter });
		Map<Long, Pair<String, Pair<Object, String>>> nameMap = new HashMap<>(16);
		for (DynamicObject doj : load) {
			nameMap.put(doj.getLong("id"),
					Pair.onePair(doj.getString("number"),
							Pair.onePair(doj.get("name"), doj.getString("versionnumber"))));
		}
		return nameMap;
	}

	/**
	 * Converts ids to decimal strings for the attachment query, for example 101L to "101".
	 */
	private List<String> getStringList(List<Long> idlist) {
		List<String> list = new ArrayList<>(idlist.size());
		for (Long id : idlist) {
			list.add(id.toString());
		}
		return list;
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "bcm_schemeentity":
			this.refreshBillList();
			break;
		case "bcm_schemecatalog":
			closeAddCatalog(evt);
			break;
		case "bcm_schememove":
			this.refreshTree();
			this.refreshBillList();
			break;
		case closecallback_sync:
			this.callBackSync(evt.getReturnData());
			break;
		case closecallback_copy:
			// The copy dialog returns a scheme id, or null when nothing was copied. Only a
			// non-null id triggers the tip, refresh and log entry with that scheme's name.
			Long schmeId = (Long) evt.getReturnData();
			if (schmeId != null) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("复制成功。", "ISSchemeListPlugin_36", "fi-bcm-formplugin"));
				this.refreshBillList();

				DynamicObject schemeOld = BusinessDataServiceHelper.loadSingle(schmeId, "bcm_isscheme");
				writeLog(ResManager.loadKDString("复制", "ModelOlapOperationListPlugin_7", "fi-bcm-formplugin"),
						String.format(ResManager.loadKDString("%s复制成功。", "ISSchemeListPlugin_57", "fi-bcm-formplugin"), schemeOld.getString("name")));
			}
			break;
		case closecallback_newversion:
			// The new-version dialog returns a scheme id on success; its name goes into the log
			// entry.
			Long schmeIdOldVer = (Long) evt.getReturnData();
			if (schmeIdOldVer != null) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("新增版本成功", "ISSchemeListPlugin_37", "fi-bcm-formplugin"));
				this.refreshBillList();
				DynamicObject schemeOld = BusinessDataServiceHelper.loadSingle(schmeIdOldVer, "bcm_isscheme");
				writeLog(ResManager.loadKDString("新增保存", "AbstractRptAdjustQueryPlugin_4", "fi-bcm-formplugin"),
						String.format(ResManager.loadKDString("%s新增版本成功", "ISSchemeListPlugin_58", "fi-bcm-formplugin"), schemeOld.getString("name")));
			}
			break;
		case "bcm_isimportmode":
			BillList billList = (BillList) this.getControl(ctl_billlistap);
			billList.refreshData();
			break;
		default:
		}

	}

	public void closeAddCatalog(ClosedCallBackEvent evt) {
		// The catalog editor returns a list of saved ids. A null or empty list means it was
		// cancelled, and nothing is refreshed.
		JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List) evt.getReturnData());
		if (ids == null || ids.size() <= 0) {
			return;
		}
		// The tree is rebuilt first so the cached treelist holds the new node before it is
		// searched. Rebuilding focuses the root, which the loop then moves to the saved node.
		refreshTree();
		String nodeid = ids.get(0).toString();
		List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"),
				List.class);
		for (Map<String, String> m : treeList) {
			if (nodeid.equals(m.get("id"))) {
				TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
				((TreeView) this.getControl(ctl_schemecatalog)).focusNode(node);
				this.getPageCache().put("focusnodeid", nodeid);
			}
		}
		refreshBillList();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "ISSchemeListPlugin_49", "fi-bcm-formplugin"));
	}

	private void callBackSync(Object returnData) {
		// The scheme is re-read from the current selection, because the trigger dialog returns
		// only the chosen scheme numbers.
		Object[] ids = this.getSelectedEntry();
		if ((ids == null) || (ids.length == 0)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请勾选方案再进行删除操作", "ISSchemeListPlugin_38", "fi-bcm-formplugin"));
			return;
		}
		List<Map<String, Object>> returnDataList = returnData == null ? null : (List) returnData;
		List<String> schemes = new ArrayList<>(10);
		if (returnDataList != null && returnDataList.size() > 0) {
			// Numbers are de-duplicated in first-seen order. Example: returned rows numbered a, a,
			// b give [a, b].
			returnDataList.forEach(e -> {
				String number = e.get("number").toString();
				if (!schemes.contains(number)) {
					schemes.add(number);
				}
			});
		}
		// An empty or missing return list means the dialog was closed without a choice, and no
		// sync is started.
		if (schemes.isEmpty()) {
			return;
		}
		QFBuilder qfbuiler = new QFBuilder();
		qfbuiler.add("id", "=", ids[0]);
		DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_isscheme",
				"isscheme.srcsystype.number, isscheme.number, isscheme", qfbuiler.toArray());
		if (dynaObj != null) {
			Map<String, Object> syncParam = new HashMap<>(16);
			// The sync receives the source system's id, number and type together with the chosen
			// numbers; the tip only says the sync has started.
			syncParam.put("srcsysid", dynaObj.getLong("isscheme"));
			syncParam.put("srcsysnumber", dynaObj.getString("isscheme.number"));
			syncParam.put("srcsystype", dynaObj.getString("isscheme.srcsystype.number"));
			syncParam.put("schemes", schemes);
			IntegrationServiceHelper.syncBaseData(syncParam);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("基础资料同步中，请到基础资料维护的查看结果中进行查询。", "ISSchemeListPlugin_39", "fi-bcm-formplugin"), 3000);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("未找到来源系统或来源系统类型为当前系统。", "IntegrationSchemeListPlugin_2", "fi-bcm-formplugin"));
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Property changes are ignored until a model is resolved, so the tree checkbox cannot
		// reload a list that has no model filter.
		if (!this.validate()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
			case ctl_model:
				this.propertyChangedModel();
				break;
			// Toggling the include-children checkbox reloads the list, and getFilter reads the new
			// value.
			case ctl_checkbox_tree:
				this.refreshBillList();
				break;
			default:
		}
	}

	public void propertyChangedModel() {
		// Clearing the F7 gives null, and the field is reset to the cached model id instead of
		// leaving the page without a model.
		String modelId = UserSelectUtil.getF7SelectId(this.getView(), ctl_model);
		if (modelId == null) {
			this.getView().getModel().setValue(ctl_model, this.getPageCache().get("KEY_MODEL_ID"));
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			modelChange(modelId);
		}
	}

	/**
	 * True when getModelIdNotNull yields a non-empty string; only emptiness is tested, not the
	 * value.
	 */
	public boolean validate() {
		String modulid = getModelIdNotNull();

		if (StringUtils.isEmpty(modulid)) {
			return false;
		}

		return true;
	}

	private void modelChange(String modelid) {
		log.info("DISchemeListPlugin__ modelChange,model:" + modelid);
		// Caches the id first, because initTree and the filters read the model back through
		// getModelIdNotNull.
		this.getPageCache().put("KEY_MODEL_ID", modelid);
		// The list's filter parameter is replaced by one on the model alone, dropping earlier
		// conditions such as the "1!=1" set in createHand.
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter("model", "=", Long.parseLong(modelid));
		fp.setFilter(filter);
		BillList billList = (BillList) this.getControl(ctl_billlistap);
		// Single selection matches the many actions that use only the first selected row.
		billList.setMulti(false);
		billList.setFilterParameter(fp);
		this.refreshTree();
		this.refreshBillList();

	}

	private void refreshTree() {
		log.info("DISchemeListPlugin__ refreshTree");
		TreeView tree = this.getControl(ctl_schemecatalog);
		// All nodes are removed before initTree adds the root again, so the tree is not
		// duplicated. This also resets focusnodeid to the root.
		tree.deleteAllNodes();
		this.initTree();
	}

	public void refreshBillList() {
		BillList billList = this.getControl(ctl_billlistap);
		billList.refresh();
		// Clearing the selection after each reload keeps actions from acting on rows chosen before
		// the refresh.
		billList.clearSelection();
	}

	public void setFilter(SetFilterEvent e) {
		// Called by the list on every load; the catalog and permission condition is added to
		// whatever filter is already set.
		e.getQFilters().add(this.getFilter());
	}

	/**
	 * Builds the list condition from the focused catalog. Without a focus it returns the
	 * never-true "1 = 0", so the list is empty. With the include-children box ticked, descendant
	 * catalogs are OR-ed in.
	 */
	public QFilter getFilter() {
		String nodeid = this.getPageCache().get("focusnodeid");
		if (nodeid == null) {
			return new QFilter("1", "=", 0);
		}
		// Example: root R has children A and B, and A has child A1. Focusing A with the box ticked
		// gives templatecatalog = A OR templatecatalog IN (A1).
		boolean isallchild = Boolean.parseBoolean(this.getView().getModel().getValue(ctl_checkbox_tree).toString());
		QFilter qFilter = new QFilter("templatecatalog", "=", ConvertUtil.convertStrToLong(nodeid));
		if (isallchild) {
			List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
			List<String> list = new ArrayList<>(10);
			queryAllChildNodeList(nodeid, treeList, list);
			if (list.size() > 0) {
				qFilter.or(new QFilter("templatecatalog", "in", ConvertUtil.convertListToLong(list)));
			}
		}
		// 排除当前用户只读、无权限及已禁用的方案
		qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserReadAndNoPermAndDisableScheme(Long.valueOf(this.getModelId())));
		return qFilter;
	}

	/**
	 * Depth-first search over the flat tree list. Each child of nodeid is appended, then its own
	 * children, in the order the list holds them.
	 */
	private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryAllChildNodeList(m.get("id"), treeList, allnodelist);
			}
		}
		return allnodelist;
	}

	/**
	 * Loads the model's catalogs ordered by id, skipping DI-type ones. The catalog whose parent is
	 * "0" becomes the root and is cached as both the focused and the head node.
	 */
	private void initTree() {
		log.info("DISchemeListPlugin__ initTree");
		TreeNode schemecatalog = new TreeNode();
		String algoKey = this.getClass().getName();
		String modelID = getModelIdNotNull();
		String entityName = "bcm_schemecatalog";
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelID));
		QFilter typeQf = new QFilter("type", "!=", DI_CATALOG_TYPE);
		QFilter[] filters = { fmodelid, typeQf };
		String orderBys = "id";
		Long rootid = null;
		log.info("DISchemeListPlugin__ initTree modelID：" + modelID);
		// The class name is passed as the first argument of the query, ahead of the entity name.
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		List<Map<String, String>> treeList = new ArrayList<>(10);
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", (String) task.get("number"));
				memberMap.put("name", (String) task.get("name"));
				memberMap.put("parentid", task.get("parent").toString());
				treeList.add(memberMap);
				if ("0".equals(task.get("parent").toString())) {
					rootid = task.getLong("id");
					this.getPageCache().put("focusnodeid", rootid.toString());
					this.getPageCache().put("headnodeid", rootid.toString());
				}
			}
		} else {
			// A model without catalogs gets a root saved with a new global id, which then exists
			// for later loads. The cached tree list stays empty in that case.
			rootid = GlobalIdUtil.genGlobalLongId();
			setDefaultRootNode(modelID, rootid);
			this.getPageCache().put("focusnodeid", rootid.toString());
			this.getPageCache().put("headnodeid", rootid.toString());
		}

		// The displayed root is a fixed-caption node carrying the root's id. setEntryNode hangs
		// the loaded catalogs under it, and every node is expanded.
		schemecatalog.setId(rootid != null ? rootid.toString() : "");
		schemecatalog.setParentid("");
		schemecatalog
				.setText(ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin"));
		this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() : "");
		BCMTreeUtils.spreadAllNode(schemecatalog);
		TreeView tree = (TreeView) this.getControl(ctl_schemecatalog);
		tree.addNode(schemecatalog);
		tree.focusNode(schemecatalog);
	}

	/**
	 * Saves a root catalog for the model directly through the data writer. Parent 0 marks it as
	 * root, which initTree recognizes on later loads.
	 */
	private static void setDefaultRootNode(String modelid, Long rootid) {
		DynamicObject catalogTree = BusinessDataServiceHelper
				.newDynamicObject("bcm_schemecatalog");
		catalogTree.set("id", rootid);
		catalogTree.set("number", "root");
		catalogTree.set("model", ConvertUtil.convertStrToLong(modelid));
		catalogTree.set("name", ResManager.loadKDString("方案分类",
				"ISSchemeListPlugin_40", "fi-bcm-formplugin"));
		catalogTree.set("parent", 0);
		catalogTree.set("longnumber", "root");
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("type", BCM_CATALOG_TYPE);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
	}

	/**
	 * Returns nodeId and every descendant among the current model's catalogs; unlike initTree it
	 * includes all catalog types. Each catalog is tested by walking up its parents with isParent.
	 */
	private List<Long> getTempIds(Long nodeId) {
		List<Long> ids = new ArrayList<>(10);
		QFilter filter = new QFilter("model", "=", this.getModelId());
		DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_schemecatalog",
				"id,parent", new QFilter[] { filter });
		Map<Long, DynamicObject> idDys = schemecatalogs.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		schemecatalogs.forEach(e -> {
			if (isParent(e, nodeId, idDys)) {
				ids.add(Long.valueOf(e.getLong("id")));
			}
		});
		return ids;
	}

	@Override
	public void packageData(PackageDataEvent e) {
		String key = ((ColumnDesc)e.getSource()).getKey();
		if ("importmodeid.importmode".equals(key)) {
			String importmode = IntegrationNewServiceHelper.setImportmode(e.getFormatValue(), getModelId(),
					e.getRowData().getLong("id"), 30);
			e.setFormatValue(importmode);
		}

	}

	@Override
	public String getBizEntityNumber() {
		// The business entity used for operation logs is the one behind this list's data model.
		return this.getModel().getDataEntityType().getName();

	}

	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				Long.valueOf(getModelIdNotNull()), this.getBizEntityNumber());
		logService.addLog(logInfo);
	}

	/**
	 * Variant that tags the entry with the given entity; catalog deletion uses it to log against
	 * the catalog entity.
	 */
	public void writeLog(String opName, String opDescriotion, String bizEntityNumber) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				Long.valueOf(this.getModelIdNotNull()), bizEntityNumber);
		logService.addLog(logInfo);
	}
}
