/*
 * Opens the report template that a cell of a check report points to. showReport loads the check
 * report and maps its organisation to the base entity member of the model. It picks the left or
 * right full formula by column key and finds the sub-formula whose UUID matches. XDM formulas go
 * to xdmFormulaJump2TemplateReport; other formulas take their scenario, year, period and currency
 * from the formula's template dimension map. Both paths resolve a version-correct template through
 * getShowTemplateId. jump2TemplateReport then builds a report postman, and handleFinTemplate
 * either refreshes an already open tab or opens a new one, passing a dimension-to-member map under
 * "numtomems".
 */
package kd.fi.bcm.formplugin.checkupchk.util;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.ParseException;

public class ChkReportJump2CellUtil {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(ChkReportJump2CellUtil.class);

	/**
	 * 查看钩稽校验报告跳转到原始报表
	 * 
	 * @param colKey 列编码  用于区分l和r
	 */
	@SDKMark
	public static void showReport(IFormView view, String fkey, String colKey, long reportId, long modelId, String yearNum, String periodNum) {
		// A missing check report row means the result was regenerated since the list was shown, so
		// the user is told to refresh rather than jump to stale data.
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_chkreport");
		if (report == null) {
			throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "CheckUpChkReportPlugin_10",
					"fi-bcm-formplugin", new Object[0]));
		}

		MemberReader.findModelNumberById(modelId);
		long entityId = report.getLong("org.id");
		long cslschemeId = report.getLong("cslscheme.id");

		// Only the organisation number is read here; the lookup below swaps the stored id for the
		// id of the base entity member with that number in this model, and that id is used for the
		// jump and the distribution check.
		DynamicObject orgdy = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bcm_entitymembertree", "number");
		if (orgdy == null) {
			throw new KDBizException(ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin",
					new Object[0]));
		}
		QFilter qfilter = new QFilter("model", "=", modelId);
		qfilter.and("number", "=", orgdy.getString("number"));

		orgdy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
		entityId = orgdy.getLong("id");
		
		String vformula = "";
		// Any key starting with "l" uses the left formula; every other key, including one starting
		// with "r", uses the right formula.
		if(colKey.startsWith("l")) {
			vformula = report.getString("fulllformula");
		}else {
			vformula = report.getString("fullrformula");
		}

		try {

			// A judge formula has no single source cell to open, so the call ends without any
			// message.
			if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
				return;
			}
			VTFormula vtFormula = new VTFormula(vformula);
			String formula = "";
			// Only the second part of the parsed pair is searched; if no sub-formula matches fkey,
			// formula stays empty, and unless the XDM test accepts it, the template check below
			// shows the tip.
			for (IFormula iFormula : vtFormula.getPair().p2) {
				if (iFormula.getUUID().equals(fkey)) {
					formula = iFormula.toString();
					break;
				}
			}
			
			if (ChkFormulaServiceHelper.isXdmFormula(formula)) {
				xdmFormulaJump2TemplateReport(view, modelId, formula, report);
				return;
			}
			// Only formulas that reference a template through V("@TMP. can be traced back to a
			// template.
			if (!formula.contains("V(\"@TMP.")) {
				view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckUpChkReportPlugin_11",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
			// The map is keyed by dimension short numbers, so each lookup below expects its
			// dimension to be present in the formula.
			Map<String, String> sNumToMems = fs.getDimToMem_Num();
			long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId,
					sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
			long yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId,
					sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
			long periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId,
					sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
			long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId,
					sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");
			// Rebuilds the map with the model's full dimension numbers as keys, keeping the
			// formula's order; the report page reads these under "numtomems".
			Map<String, String> linkMap = new LinkedHashMap<>(16);
			for (Map.Entry<String, String> entry : sNumToMems.entrySet()) {
				linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId), entry.getValue());
			}
			
			// A result of 0 means that neither the formula's template number nor the report itself
			// yields a template.
			long tempId = getShowTemplateId(report, yearId, periodId, modelId, fs.getTempNum());
			
			if (tempId == 0L) {
				view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckUpChkReportPlugin_11",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Checks that the template is distributed to the organisation before any page is
			// opened.
			ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, orgdy.getLong("id"), currencyId, tempId);
			jump2TemplateReport(view, modelId, entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId,
					report.getLong("orgparent.id"),cslschemeId);
			
		} catch (ParseException p) {
			log.error(p);
			view.showTipNotification(ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin",
					new Object[0]));
		} catch (Exception ext) {
			log.error(ext);
			throw new KDBizException(
					StringUtils.isEmpty(ext.getMessage())
							? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin",
									new Object[0])
							: ext.getMessage());
		}
	}
	
	/**
	 * Dimensions absent from the XDM formula fall back to the check report's own values. Any
	 * failure is logged and shown to the user as a tip.
	 */
	private static void xdmFormulaJump2TemplateReport(IFormView view, long modelId, String vformula, DynamicObject dy) {
		// Unlike showReport, every failure here is logged and shown as a tip, so nothing is thrown
		// to the caller.
		try {
			String modelNum = MemberReader.findModelNumberById(modelId);
			// The XDM text is parsed to bytes and deserialized into a CommonFormulaModel; a failed
			// cast or parse lands in the catch below.
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
			
			// Each dimension uses the formula's member id when getDimId returns one and otherwise
			// falls back to the check report's own field.
			long entityId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("org.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.ENTITY.getNumber());
			// The consolidation scheme is kept only when the formula names no entity; once it
			// does, 0 is passed, because the report's scheme belongs to the report's own
			// organisation.
			long cslschemeId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("cslscheme.id") : 0L;
			long scenarioId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.SCENARIO.getNumber()) == null ? dy.getLong("scenario.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.SCENARIO.getNumber());
			long yearId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.YEAR.getNumber()) == null ? dy.getLong("year.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.YEAR.getNumber());
			long periodId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.PERIOD.getNumber()) == null ? dy.getLong("period.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.PERIOD.getNumber());
			long currencyId = xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.CURRENCY.getNumber()) == null ? dy.getLong("currency.id") : xdmFormulaBuilder.getDimId(modelNum, DimTypesEnum.CURRENCY.getNumber());
			
			// The template number comes from the formula's "template" condition; when it is empty,
			// getShowTemplateId returns the report's own template.
			long tempId = getShowTemplateId(dy, yearId, periodId, modelId, (String) xdmFormulaBuilder.getCondition("template"));
			
			if (tempId == 0L) {
				view.showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			
			// Here the keys are full dimension numbers and the values are member numbers found by
			// id; the entity is not added, and a member id that cannot be found fails into the
			// catch.
			Map<String, String> linkMap = new LinkedHashMap<>();
			linkMap.put("extendsfield", (String) xdmFormulaBuilder.getCondition("extendsfield"));
			linkMap.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader
					.findMemberById(modelNum, "bcm_scenemembertree", scenarioId).getNumber());
			linkMap.put(DimTypesEnum.YEAR.getNumber(), MemberReader
					.findMemberById(modelNum, "bcm_fymembertree", yearId).getNumber());
			linkMap.put(DimTypesEnum.PERIOD.getNumber(),
					MemberReader.findMemberById(modelNum, "bcm_periodmembertree", periodId).getNumber());
			linkMap.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader
					.findMemberById(modelNum, "bcm_currencymembertree", currencyId).getNumber());
			// The process member is taken from the formula when present, otherwise from the check
			// report's process number.
			if (xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()) == null) {
				linkMap.put(DimTypesEnum.PROCESS.getNumber(), dy.getString("process.number"));
			} else {
				linkMap.put(DimTypesEnum.PROCESS.getNumber(),
						xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()));
			}
			
			jump2TemplateReport(view, modelId, entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"),cslschemeId);
		} catch (Exception e) {
			log.error("deSerializedBytes error!" + e);
			view.showTipNotification(StringUtils.isEmpty(e.getMessage())
					? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0])
					: e.getMessage());
		}
	}
	
	/**
	 * Packs the member ids under the keys the postman factory reads; the consolidation scheme is
	 * not part of this map and travels separately to the page parameters.
	 */
	private static void jump2TemplateReport(IFormView view, long modelId, long entityId, long scenarioId, long yearId, long periodId, long currencyId, Map<String, String> linkMap, long tempId, long orgParentId,long cslschemeId) {
		Map<String, Long> map = new HashMap<>(16);
		map.put("model", Long.valueOf(modelId));
		map.put("entity", Long.valueOf(entityId));
		map.put("scene", Long.valueOf(scenarioId));
		map.put("fyear", Long.valueOf(yearId));
		map.put("period", Long.valueOf(periodId));
		map.put("currency", Long.valueOf(currencyId));
		map.put("tem", Long.valueOf(tempId));
		map.put("orgparent", Long.valueOf(orgParentId));
		AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(true, map);
		handleFinTemplate(view, linkMap, postman, tempId, entityId,cslschemeId);
	}

	/**
	 * Registers the template and organisation pair in the postman, then shows the report page,
	 * either refreshing a tab already open for this entity or opening a new one.
	 */
	private static void handleFinTemplate(IFormView view, Map<String, String> linkMap, AbstractReportPostman postman,
			Long temId, Long orgId, Long cslschemeId) {
		// The pair key follows the postman's tab sorting: the template id when it sorts by entity,
		// otherwise the organisation id; the value is the matching report id, or 0 when none
		// exists.
		if (postman.isSortByEntity()) {
			postman.addPair(temId, getReportId(postman, orgId, temId));
		} else {
			postman.addPair(orgId, getReportId(postman, orgId, temId));
		}
		// The CM055 model parameter switches the form opened to bcm_unrefreshreport; this form id
		// is used only when a new tab is opened.
		String openPageId = "bcm_cslreportprocess";
		if (ConfigServiceHelper.getBoolParam(LongUtil.toLong(postman.getModelPK()), "CM055")) {
			openPageId = "bcm_unrefreshreport";
		}

		IFormView mainPageView = view.getMainView();
		IFormView parentView = FormUtils.findHomePage(view.getParentView());
		// The tab key joins the entity key and the list page id, so a later jump for the same
		// entity from the same list page finds this tab again.
		String menuPageId = getMenuPageId(postman, view);
		if ((mainPageView != null) && (mainPageView.getView(menuPageId) != null)) {
			// Reuse branch: the flag in ThreadCache marks the request as coming from a check
			// report, and the new map is cached on the existing tab's show parameter before
			// activating it so that the tab reads the new dimensions.
			ThreadCache.put("isFromChkReport", Boolean.valueOf(true));
			IFormView childFormView = mainPageView.getView(menuPageId);
			childFormView.getFormShowParameter().setCustomParam("numtomems",linkMap);
			childFormView.cacheFormShowParameter();
			childFormView.activate();
			if (ConfigServiceHelper.getBoolParam(LongUtil.toLong(postman.getModelPK()), "CM055")) {
				ThreadCache.put("numtomems", linkMap);
			}
			
			FormViewPluginProxy pluginProxy = 
					childFormView.getService(FormViewPluginProxy.class);
			AbstractReportPostman pm = postman;
			// Each plugin of the open tab that implements IIncreaseReportTab receives the postman
			// to add the report; sendFormAction then pushes the tab's changes to the client.
			pluginProxy.getPlugIns().forEach(e -> {
				if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
					IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
				}
			});
			
			view.sendFormAction(childFormView);
		} else {
			// New-tab branch: the postman travels serialized as bytes together with the list page
			// id, the map, the model, the scheme and the organisation permission, and the form
			// opens as a new tab inside _submaintab_.
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setPageId(menuPageId);
			formShowParameter.setFormId(openPageId);
			formShowParameter.setCaption(getOpenFormCaption(postman));
			formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
			formShowParameter.setCustomParam("listPageID", view.getPageId());
			formShowParameter.setCustomParam("numtomems", linkMap);
			formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelPK());
			formShowParameter.setCustomParam("cslscheme", String.valueOf(cslschemeId));
			formShowParameter.setCustomParam("orgpermvalue", getOrgMemberPerm(view, orgId).toString());
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			// When a home page is found, it hosts the form and its actions are sent along;
			// otherwise the current view opens it.
			if (parentView == null) {
				view.showForm(formShowParameter);
			} else {
				formShowParameter.setParentPageId(parentView.getPageId());
				formShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}

		}

	}
	
	/**
	 * Starts from the check report's template and replaces it only when a template number is
	 * given: that number is matched in the model, excluding MSN and OTHERWP templates, and mapped
	 * to the version valid for the year and period. With several matches the last entry visited
	 * wins, and with none the report's template id is kept.
	 */
	private static long getShowTemplateId(DynamicObject dy, long fyid, long periodid, long modelid, String tempNum) {
		QFBuilder qfBuilder = new QFBuilder();
		long tempId = dy.getLong("template.id");

		if (!StringUtil.isEmptyString(tempNum)) {
			qfBuilder.add("number", "=", tempNum);
			qfBuilder.add("model", "=", Long.valueOf(modelid));
			qfBuilder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "",
					TemplateTypeEnum.OTHERWP.getType() + ""));
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
			Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);

			for (Map.Entry<Long, Long> entry : id2Right.entrySet()) {
				tempId = entry.getValue();
			}
		}
		
		return tempId;
	}
	
	/**
	 * Finds the report for the postman's model, year, period, scenario and currency, plus the
	 * given organisation and template; returns 0 when no report exists yet.
	 */
	private static long getReportId(AbstractReportPostman postman, long orgid, long temId) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", postman.getModelPK());
		qf.add("fyear", "=", postman.getYearPK());
		qf.add("period", "=", postman.getPeriodPK());
		qf.add("scene", "=", postman.getScenarioPK());
		qf.add("currency", "=", postman.getCurrencyPK());
		qf.add("entity", "=", Long.valueOf(orgid));
		qf.add("template", "=", Long.valueOf(temId));
		DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
		return report == null ? 0L : report.getLong("id");
	}
	
	/**
	 * For example, entity key 1001 and page id "abc" give "1001abc".
	 */
	private static String getMenuPageId(AbstractReportPostman pm, IFormView view) {
		return new StringBuilder().append(pm.getEntityPK(null)).append(view.getPageId()).toString();
	}

	/**
	 * The caption uses the name of the record in the postman's tab-sort entity whose id is the
	 * sort view key, e.g. "勾稽校验：" followed by that name.
	 */
	private static String getOpenFormCaption(AbstractReportPostman pm) {
		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
				new QFilter[] { new QFilter("id", "=", pm.getSortViewPK()) });
		return String.format(ResManager.loadKDString("勾稽校验：%s", "CheckUpChkReportPlugin_13", "fi-bcm-formplugin",
				new Object[0]), new Object[] { entity.getString("name") });
	}

	/**
	 * A root user gets read-write. When the page holds a cached permission map, the organisation's
	 * entry is returned, or no permission when it has none, e.g. {"1001":1} gives 1 for org 1001
	 * and NOPERM for 1002. Without a map the result is read-write.
	 */
	@SuppressWarnings("unchecked")
	public static Integer getOrgMemberPerm(IFormView view, Long orgId) {
		if (Boolean.parseBoolean(view.getPageCache().get("isroot"))) {
			return PermEnum.READWRITE.getValue();
		}

		if (view.getPageCache().get("permMap") != null) {
			Map<String, Integer> permMap = (Map<String, Integer>) SerializationUtils
					.fromJsonString(view.getPageCache().get("permMap"), Map.class);
			Integer permNum = null;
			if (permMap != null) {
				permNum = permMap.get(orgId.toString());
			}
			if (permNum != null) {
				return permNum;
			} 
			return PermEnum.NOPERM.getValue();
		} 
		return PermEnum.READWRITE.getValue();
	}
}
