package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 *
 * 抽象调整工作底稿 抽象类
 */

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * Status codes in this list lock the sheet in lockAuditedSheet, together with "3", "4" and
	 * "5".
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

	/**
	 * 用于流程操作：提交、撤销提交、审核、撤销审核等，并记录具体操作人员。
	 * @param operTypeEnum
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			// Scenario, year and period come from the form parameters, with the model's own values
			// passed as the second argument. getCtx reads the same keys, so both contexts agree.
			long scene = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
			long year = getFormCustomParam("op_year", getAdjustModel().getYearId());
			long period = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);
			AdjustFlowOperation o = null;
			// Auto audit is tested first, so it wins even when isCancelOpertaion is true.
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				o = new AdjustAutoAuditOperation(ctx, Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				o = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), operTypeEnum);
			} else {
				o = new AdjustFlowOperation(ctx, Collections.singletonList(id), operTypeEnum);
			}

			o.excute();
			OperationResult r = o.getOperationResult();

			// Success needs both the success flag and an empty error list. A successful result
			// that still carries errors takes the failure branch.
			if (r.isSuccess() && r.getAllErrorInfo().size() <= 0) {
				// 更新状态
				setDisplayContent(statusEnum.text());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION
						|| operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				// Every successful operation stamps the modifier, whichever branch ran.
				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				// Runs after the model status is updated, so locking follows the new status.
				lockAuditedSheet();

				getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", // 参数对应 提交，与提交按钮名称对应
						"AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin", new Object[0]), statusEnum.text()));// 目标状态参数

			} else {
				// Reports a heading with the operation name, then the first error, then the
				// overall result message.
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				getErrorCatcher().collectErrorMsg(-1, ((OperateErrorInfo) r.getAllErrorInfo().get(0)).getMessage());
				getErrorCatcher().collectErrorMsg(-1, r.getMessage());
				writeOperationLogForConsole(operTypeEnum.getName(), false);
			}

		}
	}

	/**
	 * With no cached entry this returns a new empty list. Otherwise it returns the list
	 * deserialized from the page cache.
	 */
	protected List<Integer> getEffectRows() {
		String effectRowString = this.getPageCache().get("effectRow");

		if (StringUtils.isEmpty(effectRowString)) {
			return new ArrayList<>(10);
		}
		@SuppressWarnings("unchecked")
		List<Integer> rowlist = (List<Integer>) deSerializedBytes(effectRowString);
		return rowlist;
	}

	/**
	 * Returns true without any check when there is no adjust model. The existence check runs
	 * first, so the linkage and diff-entry checks below only see a missing record for a new entry
	 * or for btn_refresh_style.
	 */
	private boolean beforeActionCheck(String key, OperationResult result) {
		AdjustModel am = getAdjustModel();
		if (am == null)
			return true;
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
					"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。",
					"AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			if (checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;

			} else if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if ("btn_adddiffentry".equals(key) && isModifyStatus()) {
			getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
					"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * A linkage header checks its own status. Any other entry checks the entry stored in
	 * linkagelinksource instead. When that id is 0 under isCM017 the answer is always false.
	 */
	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		boolean isLinkageHeader = adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || adjust.getString("entrysource")
						.equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		long sourceAdjustId = adjust.getLong("linkagelinksource");

		if (sourceAdjustId == 0 && isCM017())
		{
			return false;
		}

		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}

		// A missing linked entry yields false rather than an exception.
		return adjust != null && adjust.getString("status").equals(status.status());
	}

	/**
	 * Starts from the base context and overrides its scenario, year and period with the same form
	 * parameters used by flowStatusOperation.
	 */
	@Override
	public AdjustOperationContext getCtx() {
		long sceneId = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
		long yearId = getFormCustomParam("op_year", getAdjustModel().getYearId());
		long periodId = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(sceneId);
		ctx.setFyId(yearId);
		ctx.setPeriodId(periodId);
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		ctx.addUserObject("isRADJ", getAdjustModel().isRADJ());
		ctx.addUserObject("process", getAdjustModel().getProcess());
		return ctx;
	}

	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * 执行重建联动
	 *
	 * @param isKeepModified
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		// Common adjustments have no linkage, so the model and view are left untouched.
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		// 修正状态
		model.setModifyStatus("0");
		model.setLinkagelinksourceId(
				linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));// 增加联动分录的拉链关系
		if (linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。",
					"AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
					"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]), 5000);
		}
		cacheAdjustModel(model);
		// Only the link page reloads its sheet here.
		if (this.isLinkPage()) {
			refreshSpreadData();
		}
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Stops before clearing anything if the entry is not in the database.
	 */
	protected void refreshSpreadData() {
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		// Drops both the cached spread model and the field, so buildSpreadData rebuilds from the
		// reloaded spreadjson and data.
		this.getPageCache().remove(KEY_SPREAD_MODEL);
		this.spread = null;

		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[] { qfilter });
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();// 刷新数据
		setModifyStatus(false);
		this.getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	private void clearGroupNum(List<Integer> list) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (int i : list) {
			// Row 0 is skipped. getMaxGroupNum also starts at row 1, and restAjustLockCell locks
			// row 0.
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		this.cacheSpreadModel();
		getView()
				.showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48",
						"fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 查找所有以G字母开头的分组号，取其后数字的最大值并加一
	 */

	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		// Example: G3, G12, Gx and 7 give 12 + 1 = 13. An empty column gives 1. A bare "G" leaves
		// an empty suffix that fails the digit pattern and counts as 0.
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);

			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();

				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;

					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}

			}
		}
		return maxGroupNum + 1;

	}

	/**
	 * This hook treats every row as calculable unless a subclass overrides it.
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		return true;
	}

	protected void afterBack() {
	}

	protected void afterRatify() {
	}

	protected void lockAuditedSheet() {
		// 提交后不能调整右键菜单
		hideContextMenuItems();
		if (getAdjustModel() != null && RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));


		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			// Statuses 3, 4, 5 and those in interseq always lock the sheet. Other statuses unlock
			// it only when getOperationPerm is true.
			if (("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status))) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}
			}

		}
		// Runs for every status, so the row-0 and currency locks are reapplied after any unlock
		// above.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		// The currency column is locked unless the process is "RAdj". Sheets without a Currency
		// column skip this step.
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess()))
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());
	}

	@SuppressWarnings("unchecked")
	protected void lockCell(int r, int c, int rc, int cc) {
		List<Map<String, Object>> cells = new ArrayList<>(10);

		// Sends one rectangle, with start row, start column, row count and column count, as a
		// single-entry list.
		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), r);
		cel.put(SpreadProperties.LockCellMethod.C.k(), c);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		cells.add(cel);
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
	}

	/**
	 * Returns null when the number is empty or the mutex reply has no p2. Otherwise p2 is handed
	 * back to the caller.
	 */
	protected String isMutexLocked() {
		String number = getModel().getValue("number").toString();

		if (StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}

		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		// Stored as "1" or "0" in the page cache.
		this.getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	public boolean getOperationPerm() {
		// Needs both read-write data permission and the cached flag. An unset flag counts as no
		// permission.
		return PermEnum.READWRITE.getValue() == this.getDataPerm()
				&& "1".equals(this.getPageCache().get("OperationPermControl"));
	}

}
