package kd.fi.bcm.formplugin.report;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Runs the linkage check for the current report. It stores the result in the page cache and
     * switches the annotate tab to the check report. With isShowNotification it also updates the
     * report list, notifies the user and writes a log.
     */
    protected CheckResultenum actionCheckUpChk(boolean isShowNotification) {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        CheckResultenum rs = ReportServiceHelper.getCheckResultEnum(map, idMap, getModelNumber(), getTemplateModel().getNumber(), getSpreadModel());
        // Cached on every call, even when no notification is shown.
        getPageCache().put("chkresult", rs.toString());
        Tab t = (Tab) getControl("annotatetab");
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
        if (isShowNotification) {
            Object yearNum = map.get(DimTypesEnum.YEAR);
            Object periodNum = map.get(DimTypesEnum.PERIOD);
            if (rs == CheckResultenum.SUCCESS) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
                this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175", "fi-bcm-formplugin"), 2000);
                writeLog(ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查成功", "AbstractMultiReportPlugin_177", "fi-bcm-formplugin"), yearNum, periodNum));
            } else if (rs == CheckResultenum.FAIL) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.FAIL.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。", "AbstractMultiReportPlugin_178", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查不通过", "AbstractMultiReportPlugin_179", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            } else if (rs == CheckResultenum.REMIND) {
                // REMIND is recorded with the SUCCESS index on purpose: only weak checks failed,
                // which does not block submission, so the report list must show the report as
                // passed.
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            } else if (rs == CheckResultenum.NOFORMULA) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.NOFORMULA.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("未设置勾稽检查公式。", "AbstractMultiReportPlugin_191", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            }
        }
        return rs;

    }

	protected void chkNote(NotifyEvent e) {

	}

	
	@Override
	protected void afterSaveReportData() {
		// Closes the tab only when a confirm-save flow requested it; the flag is removed so later
		// saves keep the tab open.
		if("true".equals(this.getPageCache().get("is_confirmsave_closetab"))) {
			String key = this.getPageCache().get("confirmsave_tabkey");
			closeTab(key);
			this.getPageCache().remove("is_confirmsave_closetab");
		}
	}
	@Override
	public void linkData() {
		// Templates not saved by dimension link through the cell formula; the rest open the data
		// trace.
		if (!this.getTemplateModel().isSaveByDim()) {
			String errorMsg = this.linkFormula();
			if (StringUtils.isNotEmpty(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
			}
		} else {
			this.openDataTrace();
		}
	}
	@Override
	public void newLinkData() {
		// The thread cache flag must be set before linkData so the data trace path sees it in the
		// same thread.
		ThreadCache.put("openNewDataTrace", true);
		linkData();
	}
	/**
	 * 联查明细数据来源：根据当前选中的单个多维数据单元格解析维度组合，打开【bcm_sourcedetail】展示明细来源。
	 */
	@Override
	public void linkDataSource() {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		Map<String, Pair<Long, String>> cellInfo = new HashMap<>(16);

		// Any selection wider or taller than one cell is rejected, e.g. rows 3 to 4 in one column.
		if (selector.getStartRow() != selector.getEndRow()
				|| selector.getStartCol() != selector.getEndCol()) {
			this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。",
					"LinkDataTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Cell cell = sheet.getCell(selector.getStartRow(),
				selector.getStartCol());

		if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
			Map<String, String> map = new HashMap<>(16);
			@SuppressWarnings("unchecked")
			List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
			for (DimMember mem : dims) {
				mem.getDimension().getNumber();
				mem.getNumber();
				cellInfo.put(mem.getDimension().getNumber(),
						Pair.onePair(mem.getId(), mem.getNumber()));
			}
			List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain()
					.getAllMembers();
			commonMemberList
					.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
			// Page and viewpoint members are added after the cell's own dimensions, so for the
			// same dimension number they overwrite the cell's member.
			for (IDimMember mem : commonMemberList) {
				cellInfo.put(mem.getDimension().getNumber(),
						Pair.onePair(mem.getId(), mem.getNumber()));
			}
		}
		// Empty when the cell is not in the multidimensional data area or carries no dimension
		// list.
		if (cellInfo.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。",
					"LinkDataTracePlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		boolean isDynamic = false;
		// Iterates over a snapshot so each entry of cellInfo can be replaced with the resolved
		// tree node while looping.
		Map<String, Pair<Long, String>> map1 = new HashMap<>(cellInfo);
		for (Map.Entry<String, Pair<Long, String>> entry : map1.entrySet()) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), entry.getKey(),
					(String) entry.getValue().p2);
			Long nodeId = node.getId();
			// An entity whose number equals the real org's number takes the real org id instead of
			// the tree node id, so later lookups use the real org.
			if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
					&& this.getRealOrgInfo().p2.equals(node.getNumber())) {
				nodeId = this.getRealOrgInfo().p1;
			}
			cellInfo.put(entry.getKey(), Pair.onePair(nodeId, node.getNumber()));

			// One dynamically stored member anywhere in the combination is enough to allow the
			// link.
			if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
				isDynamic = true;
			}
		}

		if (!isDynamic) {
			this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅动态计算的维度组合。",
					"LinkDataTracePlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// DC and EC are converted to a concrete currency member before opening the form. This
		// needs Entity, Process, Currency, Year and Period entries in cellInfo.
		if ("DC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)
				|| "EC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)) {

			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
					cellInfo.get(SysDimensionEnum.Entity.getNumber()).p1,
					cellInfo.get(SysDimensionEnum.Process.getNumber()).p2,
					cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2,
					cellInfo.get(SysDimensionEnum.Year.getNumber()).p1,
					cellInfo.get(SysDimensionEnum.Period.getNumber()).p1).p2;
			@SuppressWarnings("unused")
			Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Currency.getNumber());
			IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(getModelNumber(), cur);
			cellInfo.put(SysDimensionEnum.Currency.getNumber(),
					Pair.onePair(node.getId(), node.getNumber()));
		}

		Map<String, Object> params = new HashMap<>(16);
		params.put("model", getModelId());
		params.put("redata", cell.getValue());
		params.putAll(cellInfo);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_sourcedetail");
		parameter.setCustomParams(params);

		String viewName = getView().toString();
		// The caption depends on the context: workpaper views first, then query-only reports,
		// otherwise report compilation.
		if (viewName.contains("bcm_workpaper")) {
			parameter.setCaption(ResManager.loadKDString("工作底稿：联查明细来源",
					"AbstractMultiReportPlugin_275", "fi-bcm-formplugin", new Object[0]));
		} else if ("true"
				.equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
			parameter.setCaption(ResManager.loadKDString("报表查询：联查明细来源",
					"AbstractMultiReportPlugin_276", "fi-bcm-formplugin", new Object[0]));
		} else {
			parameter.setCaption(ResManager.loadKDString("报表编制：联查明细来源",
					"AbstractMultiReportPlugin_277", "fi-bcm-formplugin", new Object[0]));
		}
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	private String linkFormula() {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		// Formula linking is offered only in the RPT and CM applications. Other applications get a
		// message naming the app.
		boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
		if (!isValidataApp) {
			return String.format(
					ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182",
							"fi-bcm-formplugin", new Object[0]),
					app.getName());
		}

		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		String express = cell.getFormula();

		// An empty formula, or one containing "@", is rebuilt from the float template with the
		// members at the selected cell.
		if (StringUtils.isEmpty(express) || express.contains("@")) {
			express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(),
					getSelectorStartRow(), getSelectorStartCol(), getModelId(), getTemplateId());
		}

		if (StringUtils.isEmpty(express)) {
			return ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183",
					"fi-bcm-formplugin", new Object[0]);
		}
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);

		String orgNum = (String) getCurrentOrgInfo().p2;

		DynamicObject yearDy;
		DynamicObject periodDy;
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType()
				.getProperties();

		// Year comes from the form field when the entity has one. Otherwise it is loaded by the id
		// held in the command filter. Period below follows the same rule.
		if (properties.containsKey("bcm_fymembertree")) {

			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		} else {
			Long yearId = (Long) (getCommondQFilter()
					.get("bcm_fymembertree")).getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId,
					"bcm_fymembertree");
		}

		if (properties.containsKey("bcm_periodmembertree")) {

			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		} else {
			Long periodId = (Long) (getCommondQFilter()
					.get("bcm_periodmembertree")).getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId,
					"bcm_periodmembertree");
		}

		Map<String, Object> cellInfo = getCellInfo(true, false);

		Map<String, Object> commParam;
		// Without cell info, the report's common member map is used instead of the cell's
		// dimension-to-member map.
		if (cellInfo != null) {
			commParam = this.collectCommonParams(orgNum, yearDy.getString("number"),
					periodDy.getString("number"),
					(Map<String, String>) cellInfo.get("dimNumber2MembNumber"));
		} else {
			commParam = this.collectCommonParams(orgNum, yearDy.getString("number"),
					periodDy.getString("number"), getCommonMemberMap());
		}

		if (lstFormula.isEmpty()) {
			return ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186",
					"fi-bcm-formplugin", new Object[0]);
		}
		// The custom parameter must be present; a missing value fails when it is unboxed to
		// boolean.
		boolean isEntityTab = (Boolean) getFormCustomParam("isselectentitytab");
		FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, express,
				cell.getValue(), orgNum, yearDy.getString("number"), periodDy.getString("number"),
				commParam);
		getView().showForm(parameter);
		// null means success; linkData only shows a tip for a non-empty message.
		return null;
	}

	private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
			Map<String, String> memberMap) {
		Map<String, Object> commParam = new HashMap<>(16);
		commParam.put("org", org);
		commParam.put("fy", yearNum);
		commParam.put("period", periodNum);

		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		ids.forEach((k, v) -> {
			commParam.put(k.getNumber(), v);
		});
		// model and memberMap are put after the dimension ids, so they win over any id stored
		// under the same key.
		commParam.put("model", getModelId());
		commParam.put("memberMap", memberMap);
		return commParam;

	}

}
