package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.util.DynamicUtils;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * The stored value maps org/template keys to data-model numbers to dataset cache ids. Every id
	 * is closed before its key is dropped from the page cache and the thread cache.
	 */
	@Override
	public void closeDataSetCache() {
		// Any exception ends cleanup at that point and is only logged, so callers never see it.
		try {
			String seriaStr = this.getPageCache().get("datamodel2datasetcacheid");
			if (StringUtils.isNotEmpty((seriaStr))) {
				Map<String, Map<String, String>>  orgtemp2ModelNum2CacheId = (Map<String, Map<String, String>> ) SerializationUtils.fromJsonString(seriaStr, Map.class);
				for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
					for(String value:dataModelNum2CacheId.values()) {
						DataSetUtil.close(value);
					}

				}
			}
			// The keys are removed even when nothing was stored, so a repeat call finds an empty
			// cache.
			this.getPageCache().remove("datamodel2datasetcacheid");
			this.getPageCache().remove("originRange2Cursors");

			ThreadCache.remove("datamodel2datasetcacheid");
			ThreadCache.remove("originRange2Cursors");

		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Builds the report descriptor from the current common dimension members. A missing Entity,
	 * Scenario, Year, Period or Currency entry fails on .p1.
	 */
	private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
		String modelNum = MemberReader.findModelNumberById(this.getModelId());
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
		Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
		Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
		Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
		Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
		String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
		// 获取 pageDimensions
		Map<String, Long> pageDimensions = new HashMap<>(16);
		// Members whose number is not found in the model are left out. When two members share a
		// dimension, the later one overwrites the earlier one.
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				pageDimensions.put(dimNum, numberTreeNode.getId());
			}
		});
		// 获取 filterDimensions
		Map<String, Long> filterDimensions = new HashMap<>(16);
		this.getSpreadModel().getFilter().getFilterDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				filterDimensions.put(dimNum, numberTreeNode.getId());
			}
		});
		// 组装
		JSONObject reportObject = new JSONObject();
		reportObject.put("ReportIds", selectTemplateIds);
		reportObject.put("EntityId", orgId);
		reportObject.put("YearId", yearId);
		reportObject.put("PeriodId", periodId);
		reportObject.put("CurrencyId", currencyId);
		reportObject.put("ScenarioId", sceneId);
		// ReportFormType is 0 only when isonlyquery is exactly "true". Otherwise it is 1,
		// including when the parameter is absent.
		reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);

		reportObject.put("PageDimensions", pageDimensions);
		reportObject.put("FilterDimensions", filterDimensions);
		return reportObject;
	}

	protected void execExtData2OlapBizRule() {
		// Each guard returns silently, so no rules run and no success log is written.
		if (!this.willExecuteBizRule()) {
			return;
		}
		if (this.isCommitNotExcuteRule()) {
			return;
		}
		BizRuleExecParam param = this.getBizRuleExecParam();
		if (param == null) {
			return;
		}

		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		if (processMemberPair == null) {
			return;
		}
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
		if (currencyMemberPair == null) {
			return;
		}

		// 处理前端查看指定币种的特殊逻辑
		String processNumber = processMemberPair.p2;
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		// The entity id is cast to Long directly, while year and period go through toString, so
		// they may be stored as any type whose text is a number. A missing key fails here.
		DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		// With no org currency, nothing runs, not even the default rule execution. The success log
		// is also skipped, and only the id map is logged.
		if (currencyDynaObj == null) {
			log.warn(idMap.toString());
			return;
		}
		// Special rule runs happen only for these process members: EIRpt, ERAdj or ERpt when the
		// report currency is the org currency, or IRpt, RAdj or Rpt when it is not. Every other
		// combination runs the original param once in the else branch.
		if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				&& currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种一致时，依次执行 EIRpt 和 ERAdj 的拓展规则
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			// The param built from the report is replaced here, so the rules run under EIRpt and
			// then ERAdj, in that order. The report's own process member is not executed.
			param = getBizRuleExecParam("EIRpt");
			log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

			param = getBizRuleExecParam("ERAdj");
			log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
		} else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				&& !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			// This mirrors the branch above for a foreign currency: IRpt runs first, then RAdj,
			// and the original param is discarded.
			param = getBizRuleExecParam("IRpt");
			log.info("Report_ExtData2OlapBizRule, IRpt exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, IRpt exec end");

			param = getBizRuleExecParam("RAdj");
			log.info("Report_ExtData2OlapBizRule, RAdj exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, RAdj exec end");
		} else {
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
		}

		// 记录日志
		try {
			this.writeLog(ResManager.loadKDString("拓展数据同步多维", "CslReportProcessPlugin_291",
					"fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s :操作成功。", "CslReportProcessPlugin_28", "fi-bcm-formplugin",
							new Object[0]), this.getTemplateModel().getName()));
		} catch (Exception e) {
			this.log.error(e);
		}
	}



	/**
	 * Asks the client for the current spread JSON. The callback goes to invokeAction, which names
	 * showFormulaView to receive that JSON.
	 */
	private void beforeShowFormulaView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	private void beforeshowReportVersionSaveView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showReportVersionSaveView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	public void showReportVersionSaveView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.setFormId("bcm_reportversion");// 表样保存版本
		// Uses the same callback key as showReportVersionView, so both forms share one close
		// handler.
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_reportversion");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	public void showReportVersionView() {
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_reportversionview");// 表样版本查看
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_reportversion");
		formShowParameter.setCloseCallBack(closeCallBack);
		// 选择当前表样版本
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		// With no saved version, a tip is shown and no form opens.
		if (verrpt == null) {
			getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。", "CslReportProcessPlugin_296",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
		this.getView().showForm(formShowParameter);
	}

	public void showFormulaView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setCustomParam("isreport", true);
		boolean isFloat = DynamicUtils.isExtOrFloatReport(getSpreadModel());
		formShowParameter.setCustomParam("isfloat", isFloat);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tempformula_view");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Holds the context shared by the modal child forms. orgid is the entity's base member id,
	 * while reportOrgId keeps the raw entity id.
	 */
	public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 1.父页面及打开方式
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(showType);

		// 2.模板SpreadModel
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));

		// 3.模板模型
		formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		formShowParameter.setCustomParam("orgid", Long.toString(orgId));
		formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
		formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
		formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		// Unboxing fails if any of these dimensions has no id in the current report parameters.
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);

		formShowParameter.setCustomParam("yearId", yearId);
		formShowParameter.setCustomParam("periodId", periodId);
		formShowParameter.setCustomParam("sceneId", sceneId);
		formShowParameter.setCustomParam("reportOrgId", reportOrgId);
		formShowParameter.setCustomParam("cyId", cyId);
		return formShowParameter;
	}

	// 版本数据对比
	public void compareverdata() {
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_versiondatacompare");// 表样版本数据对比
		// row/col and selrow/selcol carry the same start cell of the selection.
		formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
		formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_versiondatacompare");
		formShowParameter.setCloseCallBack(closeCallBack);
		// 选择当前表样版本
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		if (verrpt == null) {
			getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。", "CslReportProcessPlugin_296",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		SpreadSelector selector = this.getSpreadSelector();

		if (selector != null) {
			Integer row = selector.getStartRow();
			Integer col = selector.getStartCol();
			formShowParameter.setCustomParam("selrow", row);
			formShowParameter.setCustomParam("selcol", col);

			formShowParameter.setCustomParam("value",
					this.getEffectiveSheet().getCell(row.intValue(), col.intValue()).getValue());
			// showMessage is sent only when cell info exists, and that info must then carry
			// infoText.
			Map<String, Object> cellInfo = getCellInfo(true, true);
			if (cellInfo != null) {
				formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());
			}
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		this.getView().showForm(formShowParameter);
	}

	private void beforeShowFormulaLogView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaLogView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	public void showFormulaLogView(String json) {
		// 1. 表单参数及组织
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formula_log_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		String orgNumber = this.getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
		// 2. spreadmanager,spreadjson
		String spreadSerial = StringUtils.isNotEmpty(this.getTemplateModel().getRptData())
				? this.getTemplateModel().getRptData()
				: this.getTemplateModel().getData();
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
		// Formulas and locks are loaded for the base entity member, not the report entity id.
		List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, this.getTemplateModel().getModelId(),
				this.getTemplateModel().getId(), orgId, true);
		// The json argument from the client is replaced by the template's report spread JSON. That
		// JSON is then adjusted for the first sheet only.
		json = this.getTemplateModel().getRptSpreadJson();
		json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
		// 3. 传递参数
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
		formShowParameter.setCustomParam("orgId", Long.toString(orgId));
		formShowParameter.setCustomParam("orgNumber", orgNumber);
		formShowParameter.setCustomParam("periodId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("yearId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("scenarioId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		this.getView().showForm(formShowParameter);
	}




	@Override
	protected void lockToolbar(boolean success) {
		// Every toolbar key passed here is toggled together. btn_save also drives the notSave flag
		// in setRPTEnable.
		this.setRPTEnable(success, new String[]{"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit", "linkquery", "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport"});
	}

	private void beforeShowCvtFormulaView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showCvtFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}


	@Override
	public void setRPTEnable(Boolean value, String... ctlKeys) {
		super.setRPTEnable(value, ctlKeys);
		// The notSave flag is changed only when btn_save is among the keys. It is present while
		// saving is disabled and removed when saving is enabled.
		if (Lists.newArrayList(ctlKeys).contains("btn_save")) {
			if (value) {
				this.getPageCache().remove("notSave");
			} else {
				this.getPageCache().put("notSave", "0");
			}
		}
	}

	public void showCvtFormulaView(String json) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempcvtformula_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(this.getSpreadModel()));
		// The target scenario is passed only when the form model defines bcm_scenemembertree.
		if(this.getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")) {
			DynamicObject scenario = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
			formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
			formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
		}
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("json", json);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Collects schemes linked to every version of the current template, plus those from
	 * querySchemeIdsByEAS2NG. The filters then narrow that list in place, in this order.
	 */
	private List<Long> getSchemeIds() {
		Long modelid = this.getModelId();
		Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(getTemplateId()));
		// Version template ids are copied into a set, so each template id is queried once.
		List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid , Sets.newHashSet(allVersionTemplateIds));
		schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
		filterSchemeAssignOrg(schmeIds);
		filterSchemeByScenarioAndDate(schmeIds);
		filterSchemeSupportSingleRptCollect(schmeIds);
		return schmeIds;
	}
}
