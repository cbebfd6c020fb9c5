package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Maps;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * Consolidated report processing page: handles per-tab edit locks, the PC check, context menus,
 * the analysis helper and locking of formula cells.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * 强制解锁
	 **/
	@Override
	public void forceReleaseMutex() {
		if (!isNeedMutexLock()) {
			return;
		}

		Map<String, String> mutexCache = (Map) AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
		// The confirm is shown only when the shared mutex cache holds this page's key. Its
		// callback id must match the one handled in confirmCallBack.
		if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
			getView().showConfirm(
					ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]),
					"", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("forceReleaseMutex", this));
		}
	}

	@Override
	protected String getMutexCacheKey() {
		return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
	}

	@Override
	public void pageRelease(final EventObject e) {
		// All tab locks held by this page are released when the page is closed.
		releaseAllMutex();
	}

	/**
	 * 释放所有解锁
	 */
	private void releaseAllMutex() {
		for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
			String tmpNumber = templateModel.getNumber();
			String orgNum = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
			// The holder is kept in the main view's page cache, keyed by page id plus lock number.
			// It is set to null after release so the same lock is not released twice.
			String mutexHolder = (String) getView().getMainView().getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey");
			if (mutexHolder != null) {
				String locked = (String) this.getPageCache().get("pageCache_locked");
				if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
					// This return leaves the whole loop, so the remaining tabs are not released
					// either.
					if (!isNeedMutexLock()) {
						return;
					}
					String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin",
							new Object[0]);
					MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
					getView().getMainView().getPageCache().put(
							getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey", null);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		// The parent class handles its own callback ids first.
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("forceReleaseMutex".equals(callBackId)) {
			String mutexCacheKey = getMutexKey();
			String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
			// The forced release targets "bcm_templateentity", while releaseAllMutex releases
			// under "bcm_reportentity". On success the toolbar is locked and the sheet cells are
			// unlocked for editing.
			boolean bool = MutexServiceHelper.release(getMutexKey(), "bcm_templateentity", opDesc);
			if (bool) {
				// 强制后解锁
				lockToolbar(true);
				lockSheet(false);

				// mutexCacheKey was read before the release, so the lock is requested again under
				// the same key and this page becomes its holder.
				requestMutex(mutexCacheKey);
				setLocalMutexKey(mutexCacheKey);
				getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120",
						"fi-bcm-formplugin", new Object[0]));

			}
		}
	}

	private void lockSheet(boolean islock) {
		Sheet sheet = getEffectiveSheet();
		if (islock) {
			new SpreadEasyInvoker(getClientViewProxy(), "report")
					.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		} else {
			new SpreadEasyInvoker(getClientViewProxy(), "report")
					.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		}
	}

	@Override
	protected boolean isPC() {

		// The field is checked first because not every data entity using this plugin declares
		// these member properties.
		DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties()
				.containsKey("bcm_currencymembertree")
						? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;

		DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties()
				.containsKey("bcm_processmembertree")
						? getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;

		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		if (currency != null && process != null && ids != null) {

			String queryCurrency = null;
			Object entity = ids.get(DimTypesEnum.ENTITY);
			if (entity != null) {
				// Assumes YEAR and PERIOD are present whenever ENTITY is. A missing one throws
				// before any currency is compared.
				DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
						Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
						Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				if (orgCurrency != null) {
					queryCurrency = orgCurrency.getString("number");
				}

				Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
						(long) entity, process.getString("number"), currency.getString("number"), 0L, 0L);

				// Returns true when the currency converted for this org differs from the org's own
				// currency. If no org currency is found, queryCurrency stays null and the result
				// is true whenever p2 is non-null.
				return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
			}

			return super.isPC();

		} else {
			return super.isPC();
		}

	}

	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// 源表快捷菜单定制
		if (this.isSource()) {
			SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(),
					MapInitHelper.ofMap("isHide", true));
		} else {
			super.setSpreadCommonStyle(invoker);
			// Same condition as addSpecialMeniItems2.
			if (ConfigServiceHelper.getGlobalBoolParam("P004") && !this.isNewTab())
				invoker.addContextMenuItem("queryOlapOp",
						ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin",
								new Object[0]),
						new String[] { "viewport" });
			if (this.getTemplateModel().isSaveByDim() && !this.isFromQuery()) {
				invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("快捷表式调整",
						"AbstractMultiReportPlugin_238", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			}
		}
	}

	@Override
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
		if (this.getTemplateModel().isSaveByDim() && !this.isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
		}
	}

	@Override
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
		if (ConfigServiceHelper.getGlobalBoolParam("P004") && !this.isNewTab()) {
			invoker.addContextMenuItem("queryOlapOp",
					ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin", new Object[0]),
					new String[] { "viewport" });
		}
	}

	public void queryOlapOp() {
		checkPerm("queryOlapOp");
		Map<String, Object> cellInfo = getCellInfo();
		// Does nothing when there is no usable current cell.
		if (cellInfo == null) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_traceolapop");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formparam.setCustomParam("comb", cellInfo.get("dimNumber2MembNumber"));
		formparam.setCustomParam("cube", this.getModelNumber());
		formparam.setCustomParam("modelid", String.valueOf(getModelId()));
		this.getView().showForm(formparam);
	}

	@Override
	protected void initDefaultFirstFilterDomain(ORM orm) {
		super.initDefaultFirstFilterDomain(orm);
	}

	/**
	 * With isCellSelect true this only refreshes a helper that is already open. A cached page id
	 * whose view has closed is dropped. When opening, errors throw KDBizException; when
	 * refreshing, they are passed on as the "errorMsg" parameter.
	 */
	private void openAnalysisHelperView(boolean isCellSelect) {
		String pageId = (String) getPageCache().get("AnalysisHelperPageId");
		if (pageId == null && isCellSelect) {
			return;
		}
		IFormView helperView = getView().getMainView().getView(pageId);
		if (helperView == null && isCellSelect) {
			getPageCache().remove("AnalysisHelperPageId");
			return;
		}
		boolean isOpenForm = helperView == null;
		Map<String, String> commonMemberMap = getCommonMemberMap();
		dealCurrency(commonMemberMap);
		SpreadSelector selector = this.getSpreadSelector();
		Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
		List<Map<String, Integer>> selections = selector.getSelections();
		String errorMsg = checkAndBuildCells(isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
		// Keeps only the first cell for each distinct dimension combination. If A1 and B2 resolve
		// to the same members, only A1 is sent to the helper.
		selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);
		if (StringUtils.isEmpty(errorMsg)) {
			QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(
					MemberReader.findModelNumberById(getModelId()));
			new ReportStyleHandle(this).addCommonDimensions(queryStatusCommandInfo);
			errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo, commonMemberMap,
					selectedCellsInfoMap, false);
			if (StringUtils.isNotEmpty(errorMsg)) {
				buildExceptionMsg(isOpenForm, errorMsg);
			}
		}
		Sheet effectiveSheet = getEffectiveSheet();
		// The sheet must carry a "dataunit" user object, otherwise unboxing throws
		// NullPointerException.
		int unit = (Integer) effectiveSheet.getUserObject("dataunit");
		Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,
				getModelId());
		if (isOpenForm) {
			if (!(Boolean) checkResult.p1) {
				getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。",
						"AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number",
					new QFilter("model", "=", getModelId()).toArray());
			Map<Object, DynamicObject> dimMap = (Map<Object, DynamicObject>) doc.stream()
					.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			List<String> dimNums = (List<String>) dimMap.values().stream().map(o -> o.getString("number"))
					.collect(Collectors.toList());
			// The dimensions not fixed by the common members are the ones left for rows and
			// columns.
			dimNums.removeAll(commonMemberMap.keySet());
			FormShowParameter param = new FormShowParameter();
			OpenStyle openStyle = param.getOpenStyle();
			openStyle.setShowType(ShowType.Floating);
			openStyle.setFloatingDirection(FloatingDirection.BottomRight);
			param.setFormId("bcm_analysis_helper");
			// The new page id is cached so that later selection events find and refresh this
			// helper instead of opening another.
			String newPageId = getPageIdAndCache(getPageCache(), "bcm_analysis_helper");
			getPageCache().put("AnalysisHelperPageId", newPageId);
			param.setPageId(newPageId);
			param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			param.setCustomParam("changeDim", checkResult.p2);
			param.setCustomParam("isMutilchangeDim", Boolean.valueOf(!((Boolean) checkResult.p1).booleanValue()));
			param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(dimNums));
			param.setCustomParam("unit", String.valueOf(unit));
			param.setCustomParam("KEY_MODEL_ID", getModelId());
			getView().showForm(param);
		} else {
			CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh",
					isCellSelect);
			helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap",
					ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
			helperView.getFormShowParameter().setCustomParam("isMutilchangeDim",
					Boolean.valueOf(!((Boolean) checkResult.p1).booleanValue()));
			helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
			helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
			sendMsg(this.getView(), com1);
		}
	}

	private String checkAndBuildCells(boolean isOpenForm, Map<String, String> commonMemberMap, SpreadSelector selector,
			Map<String, Map<String, String>> selectedCellsInfoMap, List<Map<String, Integer>> selections) {
		String errorMsg = "";
		if (CollectionUtils.isEmpty(selections)) {
			boolean isEnd = false;
			// Both bounds are inclusive. Scanning stops at the first cell without a valid
			// dimension combination; in open mode processCell throws instead.
			for (int i = selector.getStartRow(); i < selector.getEndRow() + 1 && !isEnd; i++) {
				for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
					errorMsg = processCell(i, j, isOpenForm, selectedCellsInfoMap, commonMemberMap);
					if (StringUtils.isNotEmpty(errorMsg)) {
						isEnd = true;
						break;
					}
				}
			}
		} else {
			// Each selection entry must hold "row" and "col" keys; a missing key throws on
			// unboxing.
			for (Map<String, Integer> selection : selections) {
				errorMsg = processCell(((Integer) selection.get("row")).intValue(),
						((Integer) selection.get("col")).intValue(), isOpenForm, selectedCellsInfoMap, commonMemberMap);
				if (StringUtils.isNotEmpty(errorMsg)) {
					break;
				}
			}
		}
		return errorMsg;
	}

	private String processCell(int row, int col, boolean isOpenForm,
			Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
		Cell cell = getEffectiveSheet().getCell(row, col);
		if (!cell.isMdDataDomain()) {
			return buildExceptionMsg(isOpenForm, ResManager.loadKDString("所选单元格无有效维度组合。",
					"AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[0]));
		}
		// The key is the cell's Excel position, so a cell selected twice keeps only its last
		// member map.
		selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), getCellDimMemberMap(cell, false));
		return "";
	}

	private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
		if (isOpenForm) {
			throw new KDBizException(exceptionMsg);
		}
		return exceptionMsg;
	}

	private Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(
			Map<String, Map<String, String>> selectedCellsInfoMap) {
		Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
		for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
			// containsValue scans every kept entry, so the cost grows with the square of the
			// number of selected cells.
			if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())) {
				selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
			}
		}
		return selectedCellsInfoMapDuplicate;
	}

	private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap,
			Map<String, String> commonMemberMap, Cell cell) {
		List<IDimMember> memberList = cell.getMemberFromUserObject();
		if (memberList != null) {
			Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
			dimValueMap.putAll(commonMemberMap);
			for (IDimMember dimMember : memberList) {
				String dimNumber = dimMember.getDimension().getNumber();
				String number = dimMember.getNumber();
				// A member taken from the cell overrides the common member for the same dimension.
				dimValueMap.put(dimNumber, number);
			}
			selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
		}
	}

	@Override
	protected void checkAndSendMsgToAnalysisHelper() {
		openAnalysisHelperView(true);
	}

	public void lockCalculate() {
		checkPerm("lockcalculate");
		SelectCell selectCell = this.getSelectCell();
		List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
		// A selection that holds only extended-area cells gets its own message instead of the
		// generic "nothing to lock" message.
		if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null
				&& selectCell.getSelectOtherCell() == null) {
			getView().showTipNotification(ResManager.loadKDString("拓展数据区域不支持该操作。", "AbstractMultiReportPlugin_240",
					"fi-bcm-formplugin", new Object[0]));
			return;
		} else if (selectCellWithFormulaWithoutLock == null) {
			getView().showTipNotification(ResManager.loadKDString("无可锁定公式取数的单元格。", "AbstractMultiReportPlugin_241",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = selectCellWithFormulaWithoutLock.size();
		// The separator is skipped after the last cell, so three cells give "A1|A2|A3".
		int flag = size - 1;
		for (int i = 0; i < size; i++) {
			Cell cell = selectCellWithFormulaWithoutLock.get(i);
			cell.setUserObject("lockFormula", true);
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		// The lock flags set above are cached with the spread model before the status bar is
		// refreshed.
		cacheSpreadModel();
		this.setReportStausBar(null);
		getView().showSuccessNotification(
				ResManager.loadKDString("锁定成功。", "AbstractMultiReportPlugin_243", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				ResManager.loadKDString("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin",
						new Object[0]),
				ResManager.loadKDString("%1s,%2s,%3s,%4s 锁定单元格:%5s", "CslReportProcessPlugin_31", "fi-bcm-formplugin",
						new Object[0]),
				sb);
	}

}
