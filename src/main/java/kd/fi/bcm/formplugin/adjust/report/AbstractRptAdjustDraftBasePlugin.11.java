package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Shared base for report adjustment draft pages. It opens the linked source adjustment, checks
 * balance before a save, shows debit and credit totals in the status bar, switches the journal
 * type and fills the two title labels.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {


	/**
	 * Opens the source adjustment in a sub tab of the main view. A linkage source id of 0 means
	 * there is no linked source, so the adjustment's own id is used for both the page id and the
	 * load.
	 */
	private void actionViewSourcePage() {

		long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();

		AdjustModel soruceAdjust = new AdjustModel();
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		// The page id is the part of the current page id before the first "-", then "-", the id,
		// then "source". For example, "abc-12" with source 345 gives "abc-345source". Because the
		// id is stable, a second call activates the tab that is already open instead of opening
		// another.
		String pageId = getView().getPageId().split("-")[0] + "-"
				+ (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
		// 如果子页签已被打开，则显示
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			// 如果没有打开则重新组织参数，在子页签中打开
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(
					linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
					EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
			soruceAdjust.loadDynaObj2Model(dy);
			String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());

			long modelId = getModelId();
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setStatus(OperationStatus.EDIT);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCustomParam("KEY_MODEL_ID", modelId);
			param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			param.setCustomParam("isLinkPage", false);
			param.setCustomParam("opentype", opentype);
			param.setCustomParam("model", modelId);
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("process", soruceAdjust.getProcess());
			param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
			param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
			param.setFormId("bcm_adjustoffset_entry");
			int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
			param.setCustomParam("maxgroup", maxgroup);
			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));

			// With no parent view, this view shows the form. Otherwise the parent shows it, and
			// the action is sent to the parent so its client receives it.
			if(parentView == null) {
				this.getView().showForm(param);
			}else {
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}


	/**
	 * Returns true only when the check yields no non-balance messages. Throws when no rows are
	 * given. balanceType must parse as an int.
	 */
	private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType){
		if(effectRow.size() < 1)
		{
			throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
		}

		BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
		AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
		Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap =
				adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(), getAdjustModel(),this.getEffectiveSheet(), effectRow);


		//G0组存在数据且不平衡，则自动增加组别号
		if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
			//如果不平衡，则自动增加分组号
			String maxGroupNum = "G" + getMaxGroupNum();
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			//修改原先的分组号
			setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), (Integer)this.createOrGetIndexMap().get("groupnum"),
					this.getEffectiveSheet(), cellValues, maxGroupNum);
			// The spread model is cached before the client update, so the server side and the
			// client hold the same regrouped cells. The totals are then recalculated.
			this.cacheSpreadModel();
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
			calMoney();
			//若调整了 则当前窗口不允许关闭
			this.getPageCache().put("canCloseWindow", "false");
		}

		// Every message is shown in one tip, joined by newlines. Any message blocks the save.
		List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);

		if (!nonBalanceDataWithInfo.isEmpty()) {
			getView().showTipNotification(String.join("\n",nonBalanceDataWithInfo));
		}

		return nonBalanceDataWithInfo.isEmpty();
	}

	/**
	 * Without data permission, each total and the difference show "***". The page cache still
	 * receives the raw values.
	 */
	protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
		StatusBarModel statusBarModel = new StatusBarModel();
		String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
		statusBarModel.setStatus(reportStatus);
		StringBuilder info = new StringBuilder();
		// Groups thousands, keeps up to 15 decimals and drops trailing zeros. For example,
		// 1234567.50 gives "1,234,567.5".
		DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
		int dataPerm = getDataPerm();
		if (isCalcBefore() == false) {
			info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		} else {
			info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		}

		info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
		// The difference is debit minus credit. For example, 100 and 250 give "-150".
		info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
		statusBarModel.setCellNameStr(info.toString());
		this.getPageCache().put("debit_total", String.valueOf(debit_total));
		this.getPageCache().put("credit_total", String.valueOf(credit_total));
		this.getPageCache().put("debit_credit_sub", String.valueOf((debit_total.subtract(credit_total))));
		invokeSetDisplayContentMethod(statusBarModel);

	}

	protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
	}

	/**
	 * Maps a toolbar key to a target journal type and swaps the button visibility. The buttons
	 * switch even when no record is found. An unmatched key leaves the target empty, so nothing is
	 * saved.
	 */
	private void changeJournalType(String itemKey) {
		AdjustModel adjustModel = getAdjustModel();
		DynamicObject rptAadjust=getRptAdjustById(adjustModel.getId());
		String toJournalType="";
		switch (itemKey) {
			case "btn_normal_to_period":
				toJournalType = JournalTypeEnum.PERIOD.getKey();
				getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
				break;
			case "btn_normal_to_year":
				toJournalType = JournalTypeEnum.YEAR.getKey();
				getView().setVisible(Boolean.FALSE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.TRUE, "btn_continue_to_normal");
				break;
			case "btn_continue_to_normal":
				toJournalType = JournalTypeEnum.NORMAL.getKey();
				getView().setVisible(Boolean.TRUE, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(Boolean.FALSE, "btn_continue_to_normal");
				break;
			default:
				break;
		}

		// The record is saved before the form field and the cached model are updated, so the view
		// only changes after persistence. The journal type key must parse as an int.
		if(rptAadjust!=null&& !"".equals(toJournalType)) {
			rptAadjust.set("journaltype", toJournalType);
			rptAadjust.set("modifier", Long.valueOf(this.getUserId()));
			rptAadjust.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save(new DynamicObject[] {rptAadjust} );
			getModel().setValue("journaltype", toJournalType);
			adjustModel.setJournaltype(Integer.parseInt(toJournalType));
			cacheAdjustModel(adjust);
			getView().showSuccessNotification(ResManager.loadKDString("变更成功","AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));

		}
	}

	/**
	 * Returns false here. This flag is passed to the balance check on save.
	 */
	protected boolean isMultiCurrencySave() {
		return false;
	}


	/**
	 * Maps each dimension sign to its header column index. The map is built once per page and then
	 * read back from the "otherCurrencyMap" cache entry. Headers whose sign is empty, starts with
	 * "bcm_", or appears in NOT_DIMENSION are skipped. If a sign repeats, the last column wins.
	 */
	protected Map<String, Integer> getMuitlCurrencyIndexMap() {
		Map<String, Integer> muitlCurrencyIndexMap = null;
		if (getPageCache().get("otherCurrencyMap") != null)
			muitlCurrencyIndexMap = (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
		if (muitlCurrencyIndexMap == null) {
			muitlCurrencyIndexMap = new HashMap(16);
			Sheet effectiveSheet = this.getEffectiveSheet();
			for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
				Cell cell = this.getHeader(i);
				if (cell != null) {
					String sign = (String) cell.getUserObject("entitysign");
					if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_") && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
						muitlCurrencyIndexMap.put(sign, i);
					}
				}
			}
			getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
		}
		return muitlCurrencyIndexMap;
	}

	/**
	 * Segments are joined with " ； ". An input currency that is not found shows the "无" text. A
	 * business type missing from the lookup adds nothing after its label.
	 */
	protected void setTitle() {

		IDNumberTreeNode cvtBeforeNode = BcmThreadCache.findNodeById(this.getCtx().getModelNum(),
				"Currency", getAdjustModel().getCvtBeforeCurrencyId());

		String yes = ResManager.loadKDString("是", "AbstractRptAdjustDraftBasePlugin_109", "fi-bcm-formplugin",
				new Object[0]);
		String no = ResManager.loadKDString("否", "AbstractRptAdjustDraftBasePlugin_110", "fi-bcm-formplugin",
				new Object[0]);
		String non = ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103", "fi-bcm-formplugin",
				new Object[0]);

		Label title = this.<Label>getControl("title");
		title.setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0])
						.concat(getAdjustModel().getName()))
				.add(ResManager.loadKDString("分录多币别|", "AbstractRptAdjustDraftBasePlugin_112", "fi-bcm-formplugin",
						new Object[0])
						.concat("1".equals(getAdjustModel().getMultiplecurrency()) ? yes : no))
				.add(ResManager.loadKDString("输入币|", "AbstractRptAdjustDraftBasePlugin_111", "fi-bcm-formplugin",
						new Object[0])
						.concat(cvtBeforeNode == IDNumberTreeNode.NotFoundTreeNode ? non : cvtBeforeNode.getName()))
				.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
						.concat((String) AdjustBusinessTypeUtil.getBizType(this.getModelId())
								.getOrDefault(getAdjustModel().getBussnesstype(), "")))
				.toString());

	}

	/**
	 * Shows the member numbers, not the names, of the scenario, fiscal year and period.
	 */
	protected void setCommonTitle() {
		Label title = this.<Label>getControl("title2");
		title.setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("情景|", "AbstractRptAdjustDraftBasePlugin_107", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader
								.findScenaMemberById(getAdjustModel().getModelId(), getAdjustModel().getScenarioId())
								.getNumber()))
				.add(ResManager.loadKDString("财年|", "AbstractRptAdjustDraftBasePlugin_113", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader
								.findFyMemberById(getAdjustModel().getModelId(), getAdjustModel().getYearId()).getNumber()))
				.add(ResManager.loadKDString("期间|", "AbstractRptAdjustDraftBasePlugin_114", "fi-bcm-formplugin", new Object[0])
						.concat(MemberReader.findPeriodMemberById(getAdjustModel().getModelId(),
								getAdjustModel().getPeriodId()).getNumber()))
				.toString());
	}


}
