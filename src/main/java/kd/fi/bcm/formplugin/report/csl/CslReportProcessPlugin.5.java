package kd.fi.bcm.formplugin.report.csl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 *
 *  合并调整和报表录入
 *
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	/**
	 * newmems is returned unchanged unless moveMC2RCFromPV holds and the cell is an MD data cell
	 * that was changed or deleted, is clearable, has no temp member, and has a react member or
	 * CM043 is on.
	 */
	@Override
	protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
		// 视图页签维度信息
		List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
		String cubecatalog = getModelNumber();
		boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
		if (!isMoveMC) {
			return newmems;
		}
		// 模型关联维度
		Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);

		Recorder<String> orgNum = new Recorder<>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
		String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
		boolean isOpen = (Boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(),
				() -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		// 当前浮动区域信息
		List<RangeModel> rangeModels = ps.getFloatDataArea();
		if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
			boolean hasTempMember = false;
			if(cell.getMemberFromUserObject()!= null){
				hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
			}
			// 不包含临时成员
			if (!hasTempMember && (cell.hasReactMember() || isOpen)) {
				List<String> arrs = new ArrayList<>();
				int mcIndex = -1;
				if (cell.getMemberFromUserObject() != null) {
					// 1. 组装用于保存的维度成员集合
					for (IDimMember m : cell.getMemberFromUserObject()) {
						if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
							// Each member adds exactly one entry, so the current size is the index
							// MyCompany will take in arrs; it is used later to overwrite that
							// entry in place.
							mcIndex = arrs.size();
						}
						// The cell's entity is used only when Entity is not a common filter
						// dimension; otherwise the filter value read above stays in orgNum.
						if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
							orgNum.setRecord(m.getNumber());
						}
						// MyCompany is never mapped through the model associations. Other members
						// are replaced only when a non-empty associated number exists, otherwise
						// the cell's own number is kept.
						if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())
								&& assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
								&& org.apache.commons.lang3.StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
							arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
						} else {
							arrs.add(m.getNumber());
						}
					}
				}
				// 2. 开启重定向时处理往来组织维度成员
				if (isOpen) {
					// 是否在当前浮动区域内，分别处理
					if (PositionInfo.isInArea(rangeModels,cell)) {
						if (isMCInPV) {
							// 按基本点的往来组织转换设置处理
							if ("MyCompany".equals(mcNum)) {
								BasePointInfo basePoint = ps.getBasePoint(cell);
								String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
								if (bpCovertNum.equals("MCNone")){
									arrs.add(bpCovertNum);
								} else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.add(orgNum.getRecord());
								} else {
									arrs.add(mcNum);
								}
							} else {
								arrs.add(mcNum);
							}
						} else {
							BasePointInfo basePoint = ps.getBasePoint(cell);
							if (basePoint != null) {
								BasePointInnerLineInfo
										mcLine =
										basePoint.getBasePointInnerLineInfo().stream().filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
								if (mcIndex != -1 && mcLine != null) {
									// The entity number replaces MyCompany only when that line is
									// floated, hidden and takes its number from Entity.
									if (mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
										arrs.set(mcIndex, orgNum.getRecord());
									}
								}
							}
						}
					} else {
						// Outside the float area the model-level MyCompany association decides
						// instead of a base point.
						if (isMCInPV) {
							if ("MyCompany".equals(mcNum)) {
								String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
								if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.add(orgNum.getRecord());
								} else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
									arrs.add(mcNum);
								} else {
									arrs.add(dimCovertNum);
								}
							} else {
								arrs.add(mcNum);
							}
						} else {
							// This applies only when the cell's own MyCompany member is the
							// placeholder "MyCompany".
							if (mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
								String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
								if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.set(mcIndex, orgNum.getRecord());
								}
							}
						}
					}

				}
				newmems = arrs;
			}
		}
		return newmems;
	}

	@Override
	protected BizRuleExecParam getBizRuleExecParam() {
		// Any of these checks returning null skips the parent's parameter build completely.
		if (checkPeriodCanNotSave()) {
			return null;
		}
		if (checkECSubmitStatus() || getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status())
				|| getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status())) {
			return null;
		}

		if (noEntity()) {
			return null;
		}
		BizRuleExecParam p = super.getBizRuleExecParam();
		// The CWP audit-trail parameter is added only for the consolidation process when audit
		// trail is ATTotal.
		if(isCsl()&&isATTotal()&&p!=null){//只有合并过程且审计追踪为合计才需要
			p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
		}
		return p;

	}

	public void selectCurAgain() {
		Tab tab = (Tab) getControl("reporttab");
		TabSelectEvent evt = new TabSelectEvent(tab, getCurrentReportTabInfo().getTabKey());
		reportTabSelected(evt);
	}

	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		try {
			// The lock is always released in the finally block, including on the early return and
			// on an exception.
			BcmDLockUtil.lockOpenReport(getView().getPageId());
			// The flag suppresses one tab-selection event and is removed as it is consumed.
			if (isTrueFlagInCache("isNotFireTabSelectListener")) {
				getPageCache().remove("isNotFireTabSelectListener");
				return;
			}
			// 数据有变化时先确认是否保存
			if (isCanSave() && isModified() && !isView()
					&& getTemplateModel().getTemplateType().intValue() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
				// The target tab key is kept under "readytoselect" and the switch is not done
				// here; it waits for the "change_confirm" answer.
				getPageCache().put("readytoselect", evt.getTabKey());
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
						"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[]{}), "change_confirm");
			} else {
				checkRep = true;
				super.reportTabSelected(evt);
				if (isCsl()) {
					// Recorded after the parent has switched, so it holds the tab just selected.
					getPageCache().put("tabkey_lastselected", getPageCache().get("tabkey_selected"));
				}
				mutexControl();
			}
		} catch (Exception e) {
			// Any failure is rethrown as a business exception carrying the first cause message.
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		} finally {
			BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
		}
	}

	@Override
	protected void forcePushCache() {
		super.forcePushCache();
		// The open-report lock is released only after the parent has pushed the cache.
		BcmDLockUtil.unLockOpenReport(getView().getPageId());
	}

	/***
	 * 模板更新后提示重置报表状态
	 */
	@Override
	protected void showTipsUpdateTemplate() {
		Object type = getView().getFormShowParameter().getCustomParam("processtype");
		if (type != null && "rpt".equals(type.toString())) {
			Date modifyTime = getTemplateModel().getModifyTime();
			ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
			Object reportId = reportTabInfo.getReportId();
			// Without a saved report (null, zero or empty id) there is nothing to compare against.
			if (reportId == null || LongUtil.toLong(reportId) == 0 || StringUtils.isEmpty(reportId.toString())) {
				return;
			}
			DynamicObject object = null;
			try {
				// A failed query leaves object null, so no tip is shown.
				object = QueryServiceHelper.queryOne("bcm_reportentity", "modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
			} catch (Exception e) {
				//防止旧数据兼容
			}
			if (object != null) {
				Date date = object.getDate("modifytime");
				// 已提交和已完成状态不提示
				if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus"))) {
					// The tip shows only when the template was modified after the report, and
					// never for committed or completed reports.
					if (modifyTime.after(date)) {
						getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。",
								"CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[]{}), 3000);
					}
				}
			}
		}
	}

	@Override
	public boolean isCanSave() {
		// A page size of -1 means no paging; otherwise dynamic (float) templates can never be
		// saved from here.
		if (AutoFloatLogicImpl.getPageSizeSetting(getModelId()) != -1) {//不分页，浮动表格不做限制
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(getCurrentReportTabInfo().getTemplateId());
			boolean isFloat = TemplateTypeEnum.DYNA.getType() == templateModel.getTemplateType().intValue();
			if (isFloat) {
				return !isFloat;
			}
		}
		// Any value cached under "notSave" blocks saving.
		return getPageCache().get("notSave") == null;
	}

	public void rangeValues(String data) {
		JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));

		if (array == null || array.size() == 0) {
			return;
		}

		JSONArray valueArray = (JSONArray) array.get(0);
		for (int i = 0; i < valueArray.size(); i++) {
			Object val = valueArray.get(i);
			if (val instanceof String) {
				val = BCMStringUtil.trim(val.toString());
			}
			// Only scalars and null are normalised; other elements are left as they are and
			// skipped when writing.
			if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
				valueArray.set(i, SpreadDataModelUtil.dealValue(val));
			}
		}

		// The last element of the first array is the range object (r, c, rc, cc), not a cell
		// value; the scalar values come before it in the order the range is iterated.
		JSONObject range = (JSONObject) valueArray.get(valueArray.size() - 1);
		int rc = range.getInteger("rc");
		int cc = range.getInteger("cc");
		int r = range.getInteger("r");
		int c = range.getInteger("c");

		Sheet sheet = getEffectiveSheet();
		int maxRowCount = sheet.getMaxRowCount();/*表体区域行数*/
		int maxColumnCount = sheet.getMaxColumnCount();/*表体区域列数*/
		// A range that differs from the sheet body is only logged; the values are still written
		// using the passed range.
		if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
			// 传入范围与表体区域不一致时记录日志
			log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
			log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
		}

		// Refreshed before writing so the per-cell updates below use the current scale.
		currencyScale = getCurrencyScale();

		Recorder<Integer> index = new Recorder<>(0);
		// The index advances before any check, so a skipped value or a null cell still uses up its
		// slot and later values stay lined up with their cells.
		sheet.iteratorRangeCells(r, rc, c, cc, false, true, cell -> {
			Object val = valueArray.get(index.getRecord());
			index.setRecord(index.getRecord() + 1);
			if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
				return;
			}
			if (cell == null) {
				return;
			}
			if (val!=null){
				Variant paramData = new Variant(val);
				Variant cellData = new Variant(cell.getValue());
				// When get0UnitValue returns null the incoming value is written as is; otherwise
				// its result is used, numerics as BigDecimal.
				Variant checkParam = get0UnitValue(paramData, cellData, cell);
				if (checkParam == null) {
					cell.setValue(paramData.getValue());
				} else {
					cell.setValue(checkParam.isNumeric() ? checkParam.toBigDecimal() : checkParam.getValue());
				}
			} else {
				cell.setValue(val);
			}
			DataTypeEnum datatype = getCellDataType(cell);
			afterUpdateValueByDataType(cell, datatype, true);
		});
		cacheSpreadModel();
	}

	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		if(isCsl()){
			// This calls the parent directly, so the period, submit-status and entity checks in
			// this class's override do not apply here.
			BizRuleExecParam param = super.getBizRuleExecParam();
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
			BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
		}
	}

	/**
	 * 合并调整和报表录入过程下，清空折算差异审计追踪上的对应数据
	 */
	@Override
	protected void saveCvtData2Null() {
		if (isView()) {
			return;
		}
		String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		// Only the IRpt and CS processes have conversion-difference data cleared.
		if (StringUtils.isEmpty(process) || (!"IRpt".equals(process) && !"CS".equals(process))) {
			return;
		}

		Map<String, Map<String, ? extends Object>> allData = getAllData();

		Map<String, String> commonMemberMap = getCommonMemberMap();

		List<String> dimAll = getAllDim();

		if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber())) || CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
			//EC/DC 币种转换为组织实际币种
			String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
			String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
			// EC and DC are resolved to the organisation's actual currency so the cleared cells
			// match the currency the data is stored under.
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, processNumber, currencyNumber, 0L, 0l);
			commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}

		doCleanData(allData, commonMemberMap, dimAll);
	}

	/**
	 * 将源过程审计追踪合计的数据写入目标过程的录入审计追踪
	 */
	private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
		RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
		// The script assigns ATTotal of the source process to EntityInput of the target process.
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput").addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal").addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();

		getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
		commonFilterMap().forEach((d,mid)->{
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			// Filter members are added only for dimensions the common member map does not already
			// cover.
			if(!getCommonMemberMap().containsKey(dimnum)){
				String m = MemberReader.findMemberById(getModelId(),d,mid).getNumber();
				addRunScope(sourceBPNum,run,dimnum,m);
			}
		});
		run.runScript();
	}

	private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, sourceBPNum, memnum, 0L, 0l).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	protected void anchor() {
	}

	/**
	 * 将数据对应在折算差异审计追踪上的单元格置空并保存
	 *
	 * @param allData      报表数据
	 * @param dimValMap   公共维度成员
	 * @param dimAll      所有维度
	 */
	private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> dimValMap, List<String> dimAll) {
		Set<String> cells = new HashSet<>(16);
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		// With no number, non-leaf number or text cells there is nothing to clear and nothing is
		// saved.
		if (cells.isEmpty()) {
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure(getModelNumber(), info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});

		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0L).getCvtDiffAudittrial();//折算差异审计追踪
		// 这里将数据设置为NULL
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String, String> memberMap = new HashMap<>(16);
			//拷贝公共维度信息
			memberMap.putAll(dimValMap);
			String[] ds = k.split(",");
			for (String dim : ds) {
				String[] pair = dim.split(":");
				memberMap.put(pair[0], pair[1]);
			}

			dimAll.forEach(d -> {
				//审计追踪取折算差异成员
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}

			});
			// A null value clears the stored cell when saved.
			cellSets.set(difMembers.toArray(new String[0]), measure, null);
		});
		OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
	}

}
