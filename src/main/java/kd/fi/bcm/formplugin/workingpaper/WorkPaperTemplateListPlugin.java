/*
 * Runs a list page of work paper templates from "bcm_templateentity", scoped to the model picked
 * on the page. The model id is kept in the page cache under "KEY_MODEL_ID", which is set on page
 * creation and on model changes; validator, the toolbar actions, delete confirmation and child
 * form parameters all read it from there. setFilter adds the model, template type and
 * permission-class filters, and the permission lookup also caches read-only ids under "readOnly".
 * Row clicks and hyperlink clicks use that cache to disable buttons or to pass a "read" flag to
 * the editor tab. Add, copy, delete, enable/disable and reorder end with refreshBill, and copy,
 * delete and status changes also write operation log entries.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Calls getModelId, getUserId, writeOperationLog and addItemClickListeners, which it inherits from
 * AbstractBaseListPlugin.
 */
public class WorkPaperTemplateListPlugin extends AbstractBaseListPlugin {

	private static final String BILLLISTAP = "billlistap";

	private static final String billlistap = "billlistap";

	/**
	 * Resource project name passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String NUMBER = "number";

	private static final String STR_MODEL = "model";

	private static final String FOCUS_NODE_ID = "focusnodeid";

	/**
	 * Close-callback action id for the template editor tab; closedCallBack matches on it to
	 * refresh the list.
	 */
	private static final String PROCESS_CLOSED_CALLLBACK = "processClosedCallBack";

	/**
	 * These getters resolve localized labels on each call, so log entries follow the current
	 * request's language.
	 */
	private static String getOperationDel() {
		return ResManager.loadKDString("删除", "WorkPaperTemplateListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationCopy() {
		return ResManager.loadKDString("复制", "WorkPaperTemplateListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationView() {
		return ResManager.loadKDString("查看", "WorkPaperTemplateListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationDisadle() {
		return ResManager.loadKDString("禁用", "WorkPaperTemplateListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationAdle() {
		return ResManager.loadKDString("启用", "WorkPaperTemplateListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "WorkPaperTemplateListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "WorkPaperTemplateListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	@Override
	public void initialize() {
		super.initialize();
		// Binds the list to the "bcm_templateentity" form and hooks row clicks so button
		// enablement follows the selection.
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.setBillFormId("bcm_templateentity");
		billList.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
				checkTmpAuth(evt);
			}
		});
	}

	/**
	 * Model managers keep delete, enable and disable enabled. For other users these buttons are
	 * disabled when any selected row is in the cached read-only ids. Example: with readOnly [5],
	 * selecting rows 3 and 5 disables them, and selecting only row 3 enables them.
	 */
	private void checkTmpAuth(ListRowClickEvent evt) {
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager) {
			ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
			if (isReadOnly(rows)) {
				this.getView().setEnable(false, "btn_delete", "btn_enable", "btn_disable");
				return;
			}
		}
		this.getView().setEnable(true, "btn_delete", "btn_enable", "btn_disable");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		billList.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent event) {
				BillList list = (BillList) event.getSource();
				// The "read" cache entry is cleared on each click and set to "true" only when the
				// focused row's id is read-only. openTemplateProcessPage forwards it as the "read"
				// parameter.
				String readOnly = getPageCache().get("readOnly");
				if (null != readOnly) {
					List<Long> onlyRead = SerializationUtils.fromJsonString(getPageCache().get("readOnly"), List.class);

					if (!StringUtils.isEmpty(getPageCache().get("read"))) {
						getPageCache().remove("read");
					}
					if (onlyRead.contains(list.getFocusRowPkId())) {
						getPageCache().put("read", "true");
					}
				}

				// Loads the full focused record so that constructTemplateModel can fill a
				// TemplateModel from it.
				DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(),
						list.getFocusRowPkId());
				handleOpenProcess(dyna);

			}
		});
	}

	/**
	 * Returns true at the first selected row whose primary key is in the cached read-only list.
	 * Returns false when the cache was never filled or when the selection is empty.
	 */
	private boolean isReadOnly(ListSelectedRowCollection dys) {
		String readOnly = getPageCache().get("readOnly");
		if (null != readOnly) {
			List<Long> onlyRead = SerializationUtils.fromJsonString(getPageCache().get("readOnly"), List.class);
			for (ListSelectedRow dy : dys) {
				if (onlyRead.contains(dy.getPrimaryKeyValue())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the list's default hyperlink handling. Here the row is only checked for
		// permission and the view is logged.
		args.setCancel(true);
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
		// The no-permission ids are read again here because a row loaded before a permission
		// change can still be clicked until the list is refreshed.
		List<Long> noPermIds = getNoPermList();
		if (noPermIds != null && noPermIds.contains(currentRow.getPrimaryKeyValue())) {
			throw new KDBizException(ResManager.loadKDString("该模板已设置无权不能打开，请点击刷新",
					"WorkPaperTemplateListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		this.writeOperationLog(getOperationView(), currentRow.getNumber(), currentRow.getName(),
				getOperationStstusSuccess());

	}

	private List<Long> getNoPermList() {
		// Superusers and users with root permission on the model get an empty list. Everyone else
		// gets the ids stored under key "1" of the template permission map.
		boolean superUser = SuperUserCache.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
		if (!superUser
				&& !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(this.getModelId()))) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
					String.valueOf(this.getModelId()), String.valueOf((Object) this.getUserId()));
			return map.get("1");
		}
		return new ArrayList<Long>();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "modelbd");
		if (StringUtils.isEmpty(modelId)) {
			// With no model resolved, the filter "1 != 1" matches nothing, so the list stays
			// empty. "KEY_MODEL_ID" is left unset, so validator blocks later events.
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			FilterParameter fParameter = billList.getFilterParameter();
			fParameter.getQFilters().add(new QFilter("1", "!=", "1", true));
			billList.setFilterParameter(fParameter);
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		// The model id is cached before the model field is set, so the page cache holds the model
		// id when the validator and later events run.
		getPageCache().put("KEY_MODEL_ID", modelId);
		this.getModel().setValue(STR_MODEL, modelId);

		// modelChange writes the same cache key again and then reloads the list for that model.
		modelChange(modelId);
	}

	private void modelChange(String modelid) {
		getPageCache().put("KEY_MODEL_ID", modelid);
		refreshBill(Long.parseLong(modelid));
	}

	private void refreshBill(long modelid) {
		// Replaces any earlier filter parameter with this model and template type "2". setFilter
		// adds its own filters when the list loads.
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(STR_MODEL, "=", modelid);
		filter.and("templatetype", "=", "2");
		fp.setFilter(filter);
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		billList.setFilterParameter(fp);
		// Clears the selection so that primary keys chosen under the previous model are not picked
		// up by delete, copy or status actions.
		billList.setClearSelection(true);
		billList.refresh();
	}

	@Override
	protected boolean validator() {
		// Only the cached model id is checked, so everything gated by this waits until
		// afterCreateNewData or a model change has stored it.
		String modelid = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelid)) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return false;
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (!this.validator()) {
			return;
		}
		String key = e.getProperty().getName();
		switch (key) {
			case STR_MODEL:
				// A null F7 selection puts the cached model back in the field. Re-selecting the
				// same model returns without reloading. A new model saves the user's choice and
				// switches the list to it.
				String modelId = UserSelectUtil.getF7SelectId(this.getView(), STR_MODEL);
				if (modelId == null) {
					this.getModel().setValue(STR_MODEL, getPageCache().get("KEY_MODEL_ID"));
				} else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
					return;
				} else {
					UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
					this.modelChange(modelId);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Every toolbar action is blocked while no model id is cached.
		if (!this.validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
			case "btn_add":
				this.openFormPage();
				break;
			case "btn_refresh":
				this.refreshBill(this.getModelId());
				break;
			case "btn_delete":
				this.deleteTemplate();
				break;
			case "btn_copy":
				this.copyTemplate();
				break;
			case "btn_enable":
			// Enable and disable share statusControl, which reads the item key to choose the
			// target status.
			case "btn_disable":
				this.statusControl(key);
				break;
			case "btn_template_order":
				showTemplateOrderView();
				break;
			default:
				break;
		}
	}

	private void showTemplateOrderView() {
		// When the list is embedded, the parent page id is passed as the popup's root page id. The
		// "refresh" close callback is handled in closedCallBack.
		String rootPageId = null;
		if (getView().getParentView() != null) {
			rootPageId = getView().getParentView().getPageId();
		}
		getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_template_order_popup",
				ShowType.Modal,
				ResManager.loadKDString("工作底稿模板顺序（支持拖拽移动排序）", "TemplateListPlugin_13", FI_BCM_FORMPLUGIN,
						new Object[0]),
				new CloseCallBack(this, "refresh"), rootPageId, this.getPageCache().get("KEY_MODEL_ID")));
	}

	private void statusControl(String key) {
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		// An empty or missing selection aborts with a business exception before any status is
		// read.
		if ((dys == null) || (dys.isEmpty())) {
			throw new KDBizException(
					ResManager.loadKDString("请选择具体行。", "WorkPaperTemplateListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			OperationResult operationResult = new OperationResult();
			// The bill count is the full selection size, so the result message counts every
			// selected row, including those that fail.
			operationResult.setBillCount(dys.size());
			TemplateModel.TplStatus enable = StringUtil.equals("btn_enable", key) ? TemplateModel.TplStatus.ENABLE
					: TemplateModel.TplStatus.DISABLE;

			Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
			// updateReportStatus records its outcome in operationResult. A template is logged as
			// success only when its id is among the success ids, and as failure otherwise.
			TemplateUtil.updateReportStatus(enable, templateStatus, operationResult, true, getModelId());
			if (!templateStatus.isEmpty()) {
				List<Object> successPkIds = operationResult.getSuccessPkIds();
				String operation = StringUtil.equals("btn_enable", key) ? getOperationAdle()
						: getOperationDisadle();
				templateStatus.forEach((k, v) -> this.writeOperationLog(operation, v.getString(NUMBER), v.getString("name"),
						successPkIds.contains(k) ? getOperationStstusSuccess() : getOperationStstusFail()));
			}

			ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
			// Reloads even when some rows failed, so the list shows the statuses as actually
			// stored.
			this.refreshBill(getModelId());
		}
	}

	/**
	 * Builds a copy of each selected template, rejects the batch on over-long or clashing numbers,
	 * and otherwise saves all copies in one write.
	 */
	private void copyTemplate() {
		DynamicObject[] tempObjs = this
				.getSelectedTempDynaObjs(ResManager.loadKDString("请选择要复制的模板记录。", "WorkPaperTemplateListPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
		if ((tempObjs == null) || (tempObjs.length <= 0)) {
			return;
		}

		List<DynamicObject> saveObj = new ArrayList<>(tempObjs.length);
		List<String> numberList = new ArrayList<>(tempObjs.length);
		for (DynamicObject obj : tempObjs) {
			TemplateModel model = new TemplateModel();
			model.loadDynaObj2Model(obj);
			// Names and numbers longer than 56 characters are cut to 56 before "copy" is appended.
			// A 60-character number becomes 56 + 4 = 60 characters, and a 20-character number
			// becomes 24.
			model.setName(model.getName().length() > 56 ? model.getName().substring(0, 56) + "copy"
					: model.getName() + "copy");
			model.setNumber(model.getNumber().length() > 56 ? model.getNumber().substring(0, 56) + "copy"
					: model.getNumber() + "copy");
			numberList.add(model.getNumber());
			// Fresh ids for the header and every entry row make the copy save as new records
			// instead of reusing the source's ids.
			model.setId(GlobalIdUtil.genGlobalLongId());
			model.getAreaRangeEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPageDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getViewPointDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			model.getPagePropEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
			Date time = new Date();
			model.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
			model.setCreateTime(time);
			model.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
			model.setModifyTime(time);
			DynamicObject t = model.genDynamicObject();
			// Each copy also gets its own newly generated "group" value.
			t.set("group", GlobalIdUtil.genGlobalLongId());
			saveObj.add(t);
		}

		// A copied number over 50 characters aborts the whole batch before saving. Because 4
		// characters are appended, any source number of 47 or more characters triggers this.
		boolean isLarge = numberList.stream().anyMatch(e -> e.length() > 50);
		if (isLarge) {
			throw new KDBizException(ResManager.loadKDString("所选数据复制时编码超长，请先修改编码。", "WorkPaperTemplateListPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
		}

		QFilter qfnumber = new QFilter(NUMBER, "in", numberList);
		QFilter qfmodel = new QFilter(STR_MODEL, "=", getModelId());
		// Clashes are searched across every work paper template type in the current model, not
		// only the type shown in this list.
		QFilter templatetypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getWPTypes());// 所有底稿类型
		DynamicObjectCollection numberCol = QueryServiceHelper.query("bcm_templateentity", NUMBER,
				new QFilter[]{qfnumber, qfmodel, templatetypeFilter});

		if ((numberCol != null) && (numberCol.size() > 0)) {
			List<String> tip = new ArrayList<>();
			for (DynamicObject num : numberCol) {
				tip.add(num.getString(NUMBER));
			}

			// On a clash every selected template is logged as a failed copy, and nothing is saved.
			for (int i = 0; i < tempObjs.length; i++) {
				this.writeOperationLog(getOperationCopy(), tempObjs[i].getString(NUMBER),
						tempObjs[i].getString("name"), getOperationStstusFail());
			}
			throw new KDBizException(String.format(ResManager.loadKDString("所选数据复制时会产生重复的编码：（%s）请先修改编码", "WorkPaperTemplateListPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]),
					String.join(",", tip)));
		}

		// The entity type comes from the first copy; the list is not empty here because tempObjs
		// had at least one element.
		BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
		this.refreshBill(this.getModelId());
		for (int i = 0; i < tempObjs.length; i++) {
			this.writeOperationLog(getOperationCopy(), tempObjs[i].getString(NUMBER), tempObjs[i].getString("name"),
					getOperationStstusSuccess());
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
				"WorkPaperTemplateListPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	/**
	 * Shows the optional tip and returns null when nothing is selected. Otherwise it loads the
	 * full records for the selected primary keys.
	 */
	private DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {
		BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		if (billList.getSelectedRows().size() == 0) {
			if (StringUtils.isNotEmpty(noSelectedMsg)) {
				this.getView().showTipNotification(noSelectedMsg);
			}
			return null;
		} else {
			return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
					billList.getEntityType());
		}
	}

	private void deleteTemplate() {
		BillList billList = (BillList) this.getControl(BILLLISTAP);

		ListSelectedRowCollection dys = billList.getSelectedRows();

		if (dys == null || dys.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请选择具体行。", "WorkPaperTemplateListPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			// Deletion stops with a tip if any selected template has status "1". Otherwise the
			// user confirms, and confirmCallBack receives the "deletetemplate" id.
			boolean status = this.checkStatus(dys);
			if (status) {
				this.getView().showTipNotification(ResManager.loadKDString("启用状态的工作底稿模板不允许被删除，只允许删除禁用状态的工作底稿。",
						"WorkPaperTemplateListPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				this.getView().showConfirm(ResManager.loadKDString("是否删除？", "WorkPaperTemplateListPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletetemplate", this));
			}
		}

	}

	/**
	 * Returns true at the first selected template whose status is "1". Returns false for a null
	 * status map or when no template matches.
	 */
	private boolean checkStatus(ListSelectedRowCollection dys) {
		Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(dys.getPrimaryKeyValues());
		if (templateStatus == null) {
			return false;
		}
		for (Map.Entry<Long, DynamicObject> entry : templateStatus.entrySet()) {
			if ("1".equals(entry.getValue().getString("status"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// The cached model id is used below to drop the cached template models and to reload the
		// list.
		long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
		if ("deletetemplate".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
			// Ids are read from the selection as it is when the dialog closes, not as it was when
			// delete was clicked.
			Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObjectCollection tempCollection = QueryServiceHelper.query("bcm_templateentity",
					"id, number,name", new QFilter[]{filter});
			// A success entry is logged for each queried row before the delete call runs.
			for (DynamicObject object : tempCollection) {
				super.writeOperationLog(getOperationDel(), object.getString(NUMBER), object.getString("name"),
						getOperationStstusSuccess());
			}

			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_templateentity"), ids);
			// 删除缓存
			TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, ids);
			this.refreshBill(modelId);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
					"WorkPaperTemplateListPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
		}

	}

	private void openFormPage() {
		// A model id of 0 means no model is chosen, so the new form is not opened.
		if (getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。",
					"WorkPaperTemplateListPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		// The new template is placed in the model's work paper catalog; the name is left empty.
		JSONObject catalog = new JSONObject();
		catalog.put("id", getWpcatalogId());
		catalog.put("name", "");

		Map<Object, Object> customParams = new HashMap<>(16);
		customParams.put("modelId", getPageCache().get("KEY_MODEL_ID"));
		customParams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		customParams.put("catalog", catalog.toJSONString());
		customParams.put("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());

		// When the form closes, closedCallBack gets the "bcm_templateentity" action and, if a
		// serialized model is returned, opens its editor.
		this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_templateentity",
				ShowType.Modal,
				ResManager.loadKDString("基本信息", "WorkPaperTemplateListPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]),
				new CloseCallBack(this, "bcm_templateentity"), null, customParams));
	}

	private Long getWpcatalogId() {
		// Picks the catalog row of this model with the work paper catalog type and the MERGE_WP
		// number, and takes its id.
		QFilter qFilter = new QFilter(STR_MODEL, "=", getModelId());
		qFilter.and("catalogtype", "=", TemplateCatalogTypeEnum.WPCATALOG.getType()).and(NUMBER,
				"=", TemplateCatalogEnum.MERGE_WP.getNumber());
		return BusinessDataServiceHelper
				.loadSingle("bcm_templatecatalog", "id", qFilter.toArray())
				.getLong("id");
	}


	/**
	 * 处理工作底稿打开过程
	 *
	 * @param dyna
	 */
	private void handleOpenProcess(DynamicObject dyna) {
		TemplateModel template = constructTemplateModel(dyna);
		openTemplateProcessPage(template);
	}

	/**
	 * 构造模板模型
	 *
	 * @param dyna
	 * @return TemplateModel
	 */
	private TemplateModel constructTemplateModel(DynamicObject dyna) {
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		return template;
	}

	/**
	 * 打开工作底稿编辑界面
	 *
	 * @param template
	 */
	private void openTemplateProcessPage(TemplateModel template) {
		IFormView mainPageView = getView().getMainView();
		// The tab page id joins the list page id and the template id. Example: list page "abc" and
		// template 123 give "abc123", so reopening the same template from this list maps to the
		// same tab.
		String pageId = this.getView().getPageId() + template.getId();
		IFormView parentView = this.getView().getParentView();
		// 处理重复打开框架的问题
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			// An existing tab with that page id is activated instead of opened again.
			// sendFormAction pushes the activation to the client.
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			HashMap<Object, Object> customParams = Maps.newHashMap();

			customParams.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			customParams.put("read", getPageCache().get("read"));
			customParams.put("List_entry", Boolean.TRUE);
			// The template is passed as serialized bytes, together with the cached "read" flag and
			// this list's page id.
			customParams.put("template_model",
					ObjectSerialUtil.toByteSerialized(template));
			customParams.put("listPageID", this.getView().getPageId());
			FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(
					"bcm_papertmpl_process", ShowType.MainNewTabPage,
					String.format(
							ResManager.loadKDString("编辑工作底稿模板-%s", "WorkPaperTemplateListPlugin_19",
									FI_BCM_FORMPLUGIN, new Object[0]),
							template.getName()),
					new CloseCallBack(this, PROCESS_CLOSED_CALLLBACK), null,
					customParams);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			formShowParameter.setPageId(pageId);

			// A standalone list opens the tab itself. An embedded list has the parent view show it
			// with parent ids set, then flushes the parent's pending action.
			if (parentView == null) {
				this.getView().showForm(formShowParameter);
			} else {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(formShowParameter);
				getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
			case "bcm_templateentity":
				// A new template form returns its model as a serialized string, which is opened in
				// the editor before the shared refresh below.
				if (evt.getReturnData() != null) {
					final String tempser = (String) evt.getReturnData();
					TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
					this.openTemplateProcessPage(template);
				}
				// falls through to refresh the list
			case PROCESS_CLOSED_CALLLBACK:
				this.refreshBill(getModelId());
				break;
			case "refresh":
				// The order popup returns a boolean. Only true shows the success tip and reloads
				// the list.
				if (returnData != null) {
					boolean isRefresh = (boolean) returnData;
					if (isRefresh) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("修改成功", "TemplateListOrderPlugin_0",
										FI_BCM_FORMPLUGIN, new Object[0]));
						this.refreshBill(this.getModelId());
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Rows are sorted by sequence first, so the order saved in the reorder popup is the
		// primary sort key.
		e.setOrderBy("sequence,number,name,templatecatalog.longnumber,createtime");
		e.getQFilters().add(new QFilter(STR_MODEL, "=", getModelId()));
		e.getQFilters().add(new QFilter("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType())));
		boolean superUser = SuperUserCache.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));
		// Only users who are neither superuser nor root-permitted on the model get the
		// permission-class filter.
		if (!superUser
				&& !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(this.getModelId()))) {
			QFilter filter = this.getPermClassFilter();
			if (filter != null) {
				e.getQFilters().add(filter);
			}
		}
	}

	/**
	 * Ids under key "1" are hidden from the list. Ids under key "2" are cached as "readOnly" for
	 * the row and hyperlink click handlers.
	 */
	private QFilter getPermClassFilter() {
		QFilter qFilter = null;
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
				String.valueOf(this.getModelId()), String.valueOf((Object) this.getUserId()));
		List<Long> noPermIds = map.get("1");
		if (!CollectionUtils.isEmpty(noPermIds)) {
			qFilter = new QFilter("id", "not in", noPermIds);
		}
		// ArrayListMultimap.get returns an empty list rather than null, so restricted users get
		// "readOnly" written each time the filter is built.
		if (map.get("2") != null) {
			getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
		}
		return qFilter;
	}

}
