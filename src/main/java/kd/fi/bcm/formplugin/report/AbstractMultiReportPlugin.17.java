package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataCollectUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	// 公式取数前需要校验的维度类型
	private static DimTypesEnum[] CHECKDIMTYPS = { DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
			DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP };

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Cell check marks are cleared on every click, including a close.
		clearCellMark4Chk(null);
		String itemKey = evt.getItemKey();
		// 执行任务界面点击关闭按钮时直接关闭页面
		if (getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)) {
			getView().close();
			return;
		}
		List<String> itemKeys = Lists.newArrayList("btn_commit", "btn_weaving", "btn_complete", "btn_back", "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert",
				"btn_datacollect", "btn_checkupchk", "btn_schemecollec", "btn_ybcarried", "btn_copyhis");
		// The period check gates only the listed items; save, calculate and export are not blocked
		// by a closed period.
		if (itemKeys.contains(itemKey)) {
			if (checkPeriodCanNotSave()) {
				getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
				return;
			}

		}
		// Both spans close before the switch runs, so they record only which item was clicked, not
		// how long handling took.
		try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick")) {
			try (TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
				ts.addTag("itemClick", itemKey);
			}
		}
		String opName = "";
		String tasktype = getPageCache().get("tasktype");
		switch (itemKey) {
		case "btn_save":
			// Only a cached tasktype of "5" uses actionSaveNotFin; any other value, or none, takes
			// syncDataAndSave.
			if ("5".equals(tasktype)) {
				actionSaveNotFin();
			} else {
				syncDataAndSave();
			}
			break;
		case "btn_calculate":
			refresh();
			controlSpreadStyle(null);
			break;
		case "btn_datacollect":
			invokeDataCollectEvent();
			break;
		case "btn_complete":
			if (checkSelectTabIsSave()) {
				// With no report record yet, the flag "afsa_cmp" is left in the page cache and the
				// report is saved; complete() is not called on this path.
				if (getReportRecord(tasktype) == null) {
					getPageCache().put("afsa_cmp", "true");
					syncDataAndSave();
				} else {
					complete();
				}

			}
			break;
		case "btn_allcomplete":
			opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--编制中、打回
			if (checkSelectTabIsSave()) {
				actionAllCompleteReport(new ReportStatusEnum[] { ReportStatusEnum.WEAVING, ReportStatusEnum.BACK }, ReportStatusEnum.COMPLETE);
				setRefreshListFlag();
			}
			break;
		case "btn_weaving":
			opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--已完成
			actionWeavingReport("btn_weaving", null);
			setRefreshListFlag();
			setReportStausBar(null);
			// 解锁按钮联动
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
			controlSpreadStyle(null);
			break;
		case "btn_allweaving":
			opName = ResManager.loadKDString("批量取消编制完成", "AbstractMultiReportPlugin_74", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--已完成
			actionAllWeaving(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.WEAVING);
			setRefreshListFlag();
			setReportStausBar(null);
			controlSpreadStyle(null);
			break;
		case "btn_commit":
			// When CM037 is on, commit opens the description dialog and returns under
			// "commit_callback" instead of changing status here.
			Boolean isApprovalFlow = ConfigServiceHelper.getBoolParam(getModelId(), "CM037");
			if (isApprovalFlow) {
				actionCommitOrCallback("commit_callback");
			} else {
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
				getPageCache().put("opName", opName);
				// status--编制完成
				actionCommitReport("btn_commit", null);
				setRefreshListFlag();
				setReportStausBar(null);
				controlSpreadStyle(null);
			}
			break;
		case "btn_allcommit":
			opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--编制完成
			setRefreshListFlag();
			actionSetReportCommit(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.COMMIT);
			setReportStausBar(null);
			controlSpreadStyle(null);
			break;
		case "btn_back":
			Boolean isshowback = ConfigServiceHelper.getBoolParam(getModelId(), "CM037");
			if (isshowback) {
				// The member permission check runs on both branches before anything is sent back.
				checkMemberPerm();
				actionCommitOrCallback("sendback_callback");
			} else {
				checkMemberPerm();
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
				getPageCache().put("opName", opName);
				// status--提交
				actionBackReport("btn_back", null);
				setRefreshListFlag();
				setReportStausBar(null);
				// 解锁按钮联动
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
				// 判断锁定该张模板
				controlSpreadStyle(null);
				// 打回后重新启用数据收集按钮
				setRPTEnable(true, "btn_datacollect");
			}
			break;
		case "btn_allback":
			checkMemberPerm();
			opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--提交
			actionAllBack(new ReportStatusEnum[] { ReportStatusEnum.COMMIT }, ReportStatusEnum.BACK);
			setRefreshListFlag();
			setReportStausBar(null);
			// 判断锁定该张模板
			controlSpreadStyle(null);
			break;
		case "btn_checkupchk":
			// With unsaved data and permission, the check waits for the "chkcheck_confirm" answer,
			// and the refresh flag is not set here.
			if (needAutoSave() && isHasPerm()) {
				showConfirm(ResManager.loadKDString("报表数据未保存，是否继续执行勾稽？", "AbstractMultiReportPlugin_267", "fi-bcm-formplugin", new Object[0]), "chkcheck_confirm");
				break;
			}
			actionCheckUpChk(true);
			setRefreshListFlag();
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_alltaskcompleted":
			TreeView tree0 = getControl("tasktree");
			Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
			// Nothing happens with no focused node or when the focused node's parentid is "0".
			if (focusnode0 != null && !"0".equals(focusnode0.get("parentid"))) {
				markTaskComplete(false);
			}
			break;
		case "btn_alltaskuncompleted":
			TreeView tree1 = getControl("tasktree");
			Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
			if (focusnode1 != null && !"0".equals(focusnode1.get("parentid"))) {
				markCancelTaskComplete(false);
			}
			break;
		// 点击维护浮动成员
		case "floatmember":
			floatMemberClickEvent();
			break;
		case "query_export":
		case "export":
			invokeExportEvent();
			break;
		case "export_pdf":
			invokeExportPDFEvent();
			break;
		case "btn_convert":
			if (isModified()) {
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "before_convert_change_confirm");
			} else {
				doConvert();
			}
			break;
		case "allclean":
			actionAllClean();
			break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit7":
		case "btn_unit8":
			invokeUnitChangeClickEvent(itemKey);
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		// 关联总账
		case "linkgl":
			// 关联明细账
		case "linkdetailaccount":
			// 批量关联现金流量
		case "linkcashflow":
			linkData(itemKey);
			break;
		case "linkquery":
			linkData();
			break;
		// 取消浮动
		case "bar_txtfloat":
		case "bar_nullzerofloat":
		case "bar_floatarea":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
			break;
		case "bar_allfloat":
			// Only bar_allfloat passes true, then resets "isTop" in both the page cache and the
			// thread cache before refreshing.
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
			getPageCache().put("isTop", "0");
			ThreadCache.put("isTop", "0");
			itemClickFresh();
			break;
		case "btn_showdim":
			// The toggle is also stored as the user's "isShowDim" preference.
			setDimVisible(true);
			saveUserSelect("isShowDim", true);
			break;
		case "btn_hidedim":
			setDimVisible(false);
			saveUserSelect("isShowDim", false);
			break;
		default:
			break;
		}
	}

	public void invokeDataCollectEvent() {
		// The value of model parameter isConInputWithOutDim is passed unchanged to every check
		// below.
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim");
		if (isBydimAndNotLeaf()) {
			return;
		}
		// The checks run left to right and stop at the first one that fails; this method then
		// returns without further messages.
		if (!(checkAtIsEntityInput(isConInputWithDim) && checkAtCurrency(isConInputWithDim) && checkAtProcess(isConInputWithDim) && checkAtUserDefine(isConInputWithDim)
				&& checkDimType(CHECKDIMTYPS, isConInputWithDim))) {
			return;
		}
		// 组织默认币报表流程状态为已提交或已归档时不允许公式取数
		if (checkECSubmitStatus()) {
			throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201", "fi-bcm-formplugin", new Object[0]));
		}
		// 检查总账会计期间是否关闭
		Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
		String error = null;
		try {
			// An exception from the ledger closing check stops collection, but a returned error
			// message only shows a tip and collection still continues.
			error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY), (String) params.get(DimTypesEnum.SCENARIO),
					(String) params.get(DimTypesEnum.YEAR), (String) params.get(DimTypesEnum.PERIOD));
		} catch (KDBizException e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		if (error != null) {
			getView().showTipNotification(error);
		}
		// 判断当前报表在公式取数列表是否在执行中,若在执行中，那么就给出提示
		if (checkIsExcute()) {
			// 点击此处跳转
			List<MessageBoxLink> msgLinkList = new ArrayList<>();
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处跳转", "AbstractMultiReportPlugin_208", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);
			// "#{0}" marks where the jump link from msgLinkList is placed in the message; the link
			// answers with "clickthis" under "datacollect_redirect".
			String msg = String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
					"AbstractMultiReportPlugin_209", "fi-bcm-formplugin", new Object[0]), "#{0}");
			this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollect_redirect", AbstractMultiReportPlugin.this));
			return;
		}
		// Same call the bar_allfloat toolbar item makes, done before collecting data.
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(), true);
		actionDataCollect();
	}

	public void invokeUnitChangeClickEvent(String itemKey) {
		// "btn_unit" is 8 characters long, so the digit after it is the unit size: "btn_unit3"
		// gives 3. Only the btn_unit0/3/4/6/7/8 cases reach here, so the rest always parses.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		// Choosing the unit already in use does nothing: no redraw, no log entry.
		if (newUnitSize == oldUnitSize) {
			return;
		}
		// The new unit is stored on the sheet before the display change and the log entry run.
		getEffectiveSheet().putUserObject("dataunit", newUnitSize);
		// 显示单位变化
		this.changeDataUnitDisplay();
		this.writeDataUnitLog();
		// The old unit size is put in the page cache under "oldunitsize" before
		// invokeUnitChangeEvent is raised; keep this order.
		if (!getTemplateModel().isSaveByDim()) {
			Map<String, String> cache = new HashMap<>(2);
			cache.put("oldunitsize", oldUnitSize + "");
			getPageCache().put(cache);
			invokeUnitChangeEvent();
			cacheSpreadModel();
		} else {
			this.updateClientValuesWhenUnitChange();
			cacheSpreadModel();
		}

	}

	public void invokeExportEvent() {
		Map<String, Object> map = new HashMap<>(16);
		// The exported file is named after the template, and the log records its number and name.
		map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
		SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map);
		Object number = getTemplateModel().getNumber();
		Object name = getTemplateModel().getName();
		writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("%1$s %2$s,导出成功", "AbstractMultiReportPlugin_81", "fi-bcm-formplugin", new Object[0]), number, name));
	}

	/**
	 * 打开浮动成员维护界面
	 */
	private void floatMemberClickEvent() {
		SpreadManager spreadManager = getSpreadModel();
		if (checkHaveFloat(spreadManager)) {
			// 获取打开一级容器的参数组装
			FormShowParameter showParameter = new FormShowParameter();
			// 维护浮动成员时选中的区域
			String selectArea = this.getSelectorRect();
			String spread = toSerialSpreadModel(spreadManager);
			showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.setCustomParam("selectarea", selectArea);
			showParameter.setFormId("bcm_floatmember_maintain");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.ADDNEW);
			// The maintenance form's result comes back under "dimmemberadd"; model_number is
			// passed on from this form's own parameters.
			CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("model_number", getView().getFormShowParameter().getCustomParam("model_number"));
			getView().getFormShowParameter();
			getView().showForm(showParameter);
		} else {
			getView().showMessage(
					ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。", "AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
	}

	public void setDimVisible(boolean isVisible) {
		// The show and hide buttons are always set opposite to each other.
		this.getView().setVisible(!isVisible, new String[]{"btn_showdim"});
		this.getView().setVisible(isVisible, new String[]{"btn_hidedim"});
		this.getView().setVisible(isVisible, new String[]{"fieldsetpanelap"});
		this.getView().setVisible(isVisible("isShowMore", false), new String[]{"show_less"});
		this.getView().setVisible(!isVisible("isShowMore", false), new String[]{"show_more"});
		// Hidden dimensions always hide the extra panel; otherwise the saved "isShowMore" choice,
		// false by default, decides.
		if(!isVisible){
			this.getView().setVisible(false, new String[]{"morefieldsetpanel"});
		}else{
			this.getView().setVisible(isVisible("isShowMore", false), new String[]{"morefieldsetpanel"});
		}
	}

	private void saveUserSelect(String key,boolean isVisible) {
		UserSelectModel userSelectModel = new UserSelectModel();
		// The saved config holds only this one key.
		Map<String, Object> configObj = new HashMap<>(2);
		configObj.put(key, isVisible);
		userSelectModel.setConfig(configObj);

		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		userSelectModel.setModel(String.valueOf(getModelId()));
		// Stored per model, application and current user, not per model alone.
		userSelectModel.setOnlyModel(false);
		userSelectModel.setApplication(application);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		UserSelectUtil.savetUserSelect(userSelectModel);
	}

	/**
	 * Returns isShow when no record exists, the config is empty or the key is absent; a stored
	 * value must be a JSON boolean, because it is cast to Boolean.
	 */
	public boolean isVisible(String key, boolean isShow) {
		DynamicObject userSelect = queryUserSelect();
		if (userSelect == null) {
			return isShow;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotEmpty(configJsonStr)) {
			JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
			Object isShowMore = jsonObject.get(key);
			if (isShowMore != null) {
				return (Boolean) isShowMore;
			}
		}
		return isShow;
	}

	public DynamicObject queryUserSelect() {
		String selectFileds = "config";
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds, application);
	}

	private void actionCommitOrCallback(String actionId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_rptdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, String> data = getDataMap();
		// The data map travels as a Base64 string in the "data" parameter; the dialog's close
		// returns under the given actionId.
		formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(formShowParameter);
	}
}
