/*
 * Pulls report data for one organization, year, period and currency from a remote web service,
 * maps it onto this model's OLAP dimension members and saves it as input data. collectRpt runs
 * doLoadData, then doOutput, then optionally doShowReport. doLoadData builds the request filter
 * through single-dimension member mappings, can clear existing data first, and returns the
 * response's "dt" map. doOutput walks that map per organization and template and writes every
 * value into one CellSet, which it saves at the end. The steps share state through the context's
 * custom params: doOutput needs the "models" and "mappedOrg" entries that doLoadData stores, so
 * doLoadData must run first on the same context.
 */
package kd.fi.bcm.formplugin.intergration.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.provider.formula.ws.WebServiceClient;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

public class ISSchemeDataCollectHelper {

	/**
	 * Timer shared by both collectRpt variants: startWatch opens it, each phase logs elapsed time,
	 * and debugEnd closes it.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectHelper.class);
	/**
	 * Custom-param key for the template ids the user selected. When it is present, those ids limit
	 * the permitted templates, and in replace-import mode they also trigger clearing before the
	 * fetch.
	 */
	private static final String SELECT_TEMPLATE = "selecttemplate";

    private static final boolean is_include_adjust_lastperiod = false;

	/**
	 * Returns doOutput's map. When that map holds a non-empty "reportList" of unmapped members,
	 * the mapping form is opened over the plugin's view before returning.
	 */
	public static Map<String, Object> collectRpt(IIntegrateContext ctx, AbstractFormPlugin plugin) {

		log.startWatch();
		Map<String, Object> data = doLoadData(ctx);
		WatchLoggerUtil.debug(log, ResManager.loadKDString("EAS接口调用耗时-->", "ISSchemeDataCollectHelper_0", "fi-bcm-formplugin", new Object[0]));

		Map<String, Object> result = doOutput(ctx, plugin.getPageCache(), data);
		WatchLoggerUtil.debug(log, ResManager.loadKDString("苍穹解析耗时-->", "ISSchemeDataCollectHelper_1", "fi-bcm-formplugin", new Object[0]));

		// Does nothing unless doOutput collected unmapped members.
		doShowReport(ctx, plugin, result);
		WatchLoggerUtil.debug(log, ResManager.loadKDString("弹出报告-->", "ISSchemeDataCollectHelper_2", "fi-bcm-formplugin", new Object[0]));
		WatchLoggerUtil.debugEnd(log, ResManager.loadKDString("总耗时-->", "ISSchemeDataCollectHelper_3", "fi-bcm-formplugin", new Object[0]));

		return result;

	}

	/**
	 * Same load and output as the plugin variant, without opening a form or changing the collect
	 * log. The caller reads any unmapped members from the returned "reportList".
	 */
	public static Map<String, Object> collectRpt(IIntegrateContext ctx, IPageCache pageCache) {

		log.startWatch();
		Map<String, Object> data = doLoadData(ctx);
		WatchLoggerUtil.debug(log, ResManager.loadKDString("EAS接口调用耗时-->", "ISSchemeDataCollectHelper_0", "fi-bcm-formplugin", new Object[0]));

		Map<String, Object> result = doOutput(ctx, pageCache, data);
		WatchLoggerUtil.debug(log, ResManager.loadKDString("苍穹解析耗时-->", "ISSchemeDataCollectHelper_1", "fi-bcm-formplugin", new Object[0]));

		WatchLoggerUtil.debugEnd(log, ResManager.loadKDString("总耗时-->", "ISSchemeDataCollectHelper_3", "fi-bcm-formplugin", new Object[0]));

		return result;
	}

	private static void doShowReport(IIntegrateContext ctx, AbstractFormPlugin plugin, Map<String, Object> result) {
		// Entries come from checkAndReplaceMembers and carry easname, dimnumer, tempnumber,
		// floatarea and org keys.
		List<Map<String, String>> reportList = (List<Map<String, String>>) result.get("reportList");
		if (CollectionUtils.isEmpty(reportList)) {
			return;
		}
		DynamicObject existCol = (DynamicObject) ctx.getCustomParam("log");
		// The collect-log record kept under "log" is marked failed before the form opens, because
		// the unmapped base points were skipped and their data was not saved.
		setCollectStatusFail(existCol);
		IFormView mainPageView = plugin.getView().getMainView();
		// The page id is built from the main view's page id, so there is one mapping-form id per
		// main page.
		String pageId = ("easmapsetting" + mainPageView.getPageId());
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_easmapsetting");
		parameter.setCustomParam("easmsg", reportList);
		// The form receives the ids (p1) of year and period and the model id as a string, together
		// with the unmapped list.
		parameter.setCustomParam("year", ctx.getFy().p1);
		parameter.setCustomParam("period", ctx.getPeriod().p1);
		parameter.setCustomParam("modelid", ctx.getModel().p1.toString());
		parameter.setPageId(pageId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		parameter.setStatus(OperationStatus.EDIT);
		IFormView appPageView = plugin.getView().getParentView();
		appPageView.showForm(parameter);
		// The form is shown through the parent view, so this view sends the pending form action to
		// that parent.
		plugin.getView().sendFormAction(appPageView);
	}

	/**
	 * A null record, meaning no log in the context, leaves everything untouched. Otherwise it
	 * stamps the modifier, a FAIL status and the current time as both modify and end time, then
	 * saves.
	 */
	private static void setCollectStatusFail(DynamicObject existCol) {
		if (existCol != null) {
			existCol.set("modifier", RequestContext.get().getUserId());
			existCol.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
			// The LocalDateTime taken in the system zone and turned back into an Instant is simply
			// the current moment as a Date.
			existCol.set("modifydate", Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
			existCol.set("endtime", Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
			SaveServiceHelper.save(new DynamicObject[]{existCol});
		}
	}

	/**
	 * 调用远程接口获取数据
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> doLoadData(IIntegrateContext ctx) {
		// Stays null only on the early return for an empty template list. That null reaches
		// doOutput, which then returns an empty map.
		Map<String, Object> result = null;
		try {
			// 准备提交给远程接口的参数：组织、模板、年度、期间、币别、版本
			Map<String, Object> filter = new HashMap<>();
			// Holds only the context organization's number, so the "ons" filter always sends
			// exactly one remote code.
			List<String> orgs = new ArrayList<>();
			orgs.add(ctx.getOrg().p2);
			// 记录EAS组织编码与苍穹组织编码的映射
			Map<String, String> mappedOrg = new HashMap<>(16);
			ctx.putCustomParam("mappedOrg", mappedOrg);
			List<String> orgEASs = new ArrayList<>(10);
			for (String orgNG : orgs) {
				String orgEAS = getEASDimNum(ctx, "bcm_entitymembertree", orgNG);
				orgEASs.add(orgEAS);
				// The map was already placed in the context above, so these entries are visible
				// through it. The response's "dt" is keyed by the remote code, and doOutput uses
				// this map to turn it back into the local number.
				mappedOrg.put(orgEAS, orgNG); // orgEAS-->orgNG
			}
			filter.put("ons", orgEASs);

			List<TemplateModel> models = getDispTemplateModels(ctx);// 获取有权限、需要取数的模板
			// With no permitted template there is nothing to fetch or clear. The web service is
			// not called and null is returned.
			if (models.isEmpty()) {
				return null;
			}
			//保存以备后续使用
			ctx.putCustomParam("models", models);

			//过滤模板条件，修正后的模板编码集合
			filter.put("tns", models.stream().map(e -> e.getNumber()).collect(Collectors.toList()));
			// Year, period and currency are translated the same way as the organization. A member
			// with no single-dimension mapping makes getEASDimNum throw, naming that member.
			String eYear = getEASDimNum(ctx, "bcm_fymembertree", ctx.getFy().p2);
			filter.put("y", eYear);
			//期间
			String ePeriod = getEASDimNum(ctx, "bcm_periodmembertree", ctx.getPeriod().p2);
			filter.put("p", ePeriod);
			//币别
			String eCurrency = getEASDimNum(ctx, "bcm_currencymembertree", ctx.getCurrency().p2);
			filter.put("cn", eCurrency);

			//模板版本格式化为单精度的字符串
			filter.put("tvm", models.stream().map(model -> {
				if (model.getVersionNumber() != null) {
					// The "V" is a literal prefix and the number keeps one decimal place: version
					// 2 becomes "V2.0" and 1.5 becomes "V1.5". A null version is sent as "V1.0".
					// "tvm" is built from the same list as "tns", so both lists share one order.
					DecimalFormat dcmFmt = new DecimalFormat("V.0");
					return dcmFmt.format(model.getVersionNumber());
				}
				return "V1.0";
			}).collect(Collectors.toList()));

			boolean isReplaceImportMode = isReplaceImportMode(ctx.getSchema().p1);

			// Clearing runs before the remote call, so a clearing failure stops the whole
			// collection before any data is fetched.
			if (ctx.getCustomParam(SELECT_TEMPLATE) != null && isReplaceImportMode) {
				// 根据有权限的模板清数
				clearReportData(ctx, models);
			}
			WatchLoggerUtil.debug(log, String.format("Debug Info - Filter:\n%s",
					JSON.toJSONString(filter)));

			// When the model number contains this marker, the result comes from IntegrationUtil's
			// prepared data instead of the web service.
			if (ctx.getModel() != null && ctx.getModel().p2 != null
					&& ctx.getModel().p2.contains("930UnitTest12")) {
				result = IntegrationUtil.getGLReportReturnData();
			} else {
				result = WebServiceClient.getInstance().getRptDataList(ctx.getSchema().p1, filter);
			}
			WatchLoggerUtil.debug(log, String.format("Debug Info - Result:\n%s", JSON.toJSONString(result)));

			// In debug mode the raw response is added to the "msg" custom param, appended after a
			// dashed separator when a message is already there.
			if (isDebug()) {
				// 若存在自定义的msg，则追加
				String msg = (String) ctx.getCustomParam("msg");
				if (StringUtils.isNotEmpty(msg)) {
					ctx.putCustomParam("msg", String.format("%s\n------------\n%s", msg, JSON.toJSONString(result)));
				} else {
					ctx.putCustomParam("msg", JSON.toJSONString(result));
				}
			}

		} catch (Exception e) {
			// A business exception is re-created from its message alone. Any other exception
			// becomes a business exception whose text is built from its first cause.
			if (e instanceof KDBizException) {
				throw new KDBizException(e.getMessage());
			} else {
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}

		// Reached only after a call was made. A null response or one with no "dt" entry fails, and
		// the whole response goes into the message.
		if (result == null || result.get("dt") == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("EAS接口返回结果错误！\n%s", "ISSchemeDataCollectHelper_4", "fi-bcm-formplugin", new Object[0]),
					result));
		}
		// The "dt" map is keyed by remote organization code. Each value maps template numbers to
		// maps holding "rt" (the rate) and "dl" (the data), as doOutput reads them.
		return (Map<String, Object>) result.get("dt");

	}

	private static void clearReportData(IIntegrateContext ctx, List<TemplateModel> models) {
		Map<Pair<Long, String>, Map<String, String>> filterViews = new HashMap<>(models.size());
		// Leaf status picks the process member, "IRpt" or "CSTE", in each template's filter view.
		boolean isLeaf = TreeStructureServiceHelper.isLeafMembNode("bcm_entitymembertree", ctx.getOrg().p2, ctx.getModel().p1);
		for (TemplateModel model : models) {
			// Each template's scope is its viewpoint and page members as resolved by
			// getFilterView, keyed by (template id, template name).
			filterViews.put(Pair.onePair(model.getId(), model.getName()), getFilterView(ctx, model, ctx.getOrg().p2, isLeaf));
		}
		Map<String, Pair<Long, String>> rptParams = getRptParam(ctx);

		Map<String, Map<String, String>> cleanedRpts = new HashMap<>(filterViews.size());
		List<String> atDefVals = getATDefVals(ctx);
		//清数
		filterViews.forEach((k, v) -> {
			try {
				// The first clear uses the view's own audit-trail member, which is the first
				// target default when one is set. Each further default value then overwrites that
				// entry in the same map and clears again. With defaults [A, B, C], the view's
				// member is cleared, then B, then C.
				VerifyResult vr = ReportDataUtil.cleanAllData(k.p1, rptParams, v, OlapSourceEnum.I1);
				if (vr != null && !vr.isEmpty()) {
					throw new KDBizException(vr.toString());
				}
				cleanedRpts.put(k.p2, v);
				//按审计穿透维度默认值的值，分别循环再清一次
				if (atDefVals.size() > 1) {
					for (int i = 1; i < atDefVals.size(); i++) {
						v.put(DimTypesEnum.AUDITTRIAL.getNumber(), atDefVals.get(i));
						vr = ReportDataUtil.cleanAllData(k.p1, rptParams, v, OlapSourceEnum.I1);
						if (vr != null && !vr.isEmpty()) {
							throw new KDBizException(vr.toString());
						}
						// The stored value is the same map being changed, so after the loop
						// cleanedRpts shows the last audit-trail value used for each template.
						cleanedRpts.put(k.p2, v);
					}
				}
			} catch (KDBizException e) {
				// The failure message names the failing template and lists, as JSON, the templates
				// already cleared with their scopes. Throwing from inside forEach stops the
				// remaining templates.
				throw new KDBizException(String.format(
						ResManager.loadKDString("清数失败的报表为：%1$s; 错误信息为：%2$s; 不再执行取数;清数成功的报表及其清数范围如下：%3$s ", "ISSchemeDataCollectHelper_13", "fi-bcm-formplugin", new Object[0]), k.p2, e.getMessage(), JSON.toJSONString(cleanedRpts)));
			}
		});

		// 记录清数的报表参数及范围
		List<String> cleanedRptParams = rptParams.entrySet().stream().map(e-> e.getKey()+":"+e.getValue().p2).collect(Collectors.toList());
		// Each entry reads "dimensionNumber:memberNumber", taken from the context pairs' p2.
		ctx.putCustomParam("cleanedRptParams", String.format(ResManager.loadKDString("取数前进行了清数，清数报表位于：%s ;", "ISSchemeDataCollectHelper_14", "fi-bcm-formplugin", new Object[0]), JSON.toJSONString(cleanedRptParams)));
		ctx.putCustomParam("cleanedRptScopes", String.format(ResManager.loadKDString("执行清数的报表及其清数视点页面维分别如下：%s", "ISSchemeDataCollectHelper_15", "fi-bcm-formplugin", new Object[0]), JSON.toJSONString(cleanedRpts)));
	}

	/**
	 * Fixed clearing scope taken from the context: entity, scenario (the "scene" pair), year,
	 * period and currency, keyed by dimension number.
	 */
	private static Map<String, Pair<Long, String>> getRptParam(IIntegrateContext ctx) {
		Map<String, Pair<Long, String>> rptParams = new HashMap<>(10);
		rptParams.put(DimTypesEnum.ENTITY.getNumber(), ctx.getOrg());
		rptParams.put(DimTypesEnum.SCENARIO.getNumber(), (Pair<Long, String>) ctx.getCustomParam("scene"));
		rptParams.put(DimTypesEnum.YEAR.getNumber(), ctx.getFy());
		rptParams.put(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod());
		rptParams.put(DimTypesEnum.CURRENCY.getNumber(), ctx.getCurrency());
		return rptParams;
	}

	private static boolean isReplaceImportMode(Long schemeId) {
		// True when the scheme has an import-mode record with the replace-import code.
		QFilter qfScheme = new QFilter("scheme", "=", schemeId);
		QFilter qFilterMode = new QFilter("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
		return QueryServiceHelper.exists("bcm_isimportmode", new QFilter[]{qfScheme, qFilterMode});
	}

	/**
	 * 获取需要取数的模板：上下文中指定了模板则直接使用；
	 * 否则按模型、组织、场景、年、期间、币别及当前用户获取有权限的版本模板
	 *
	 * @param ctx ctx
	 * @return List
	 */
	private static List<TemplateModel> getDispTemplateModels(IIntegrateContext ctx) {

		// Template ids set on the context take precedence. Otherwise the ids come from the
		// permission and version lookup below, limited to the selected templates when there are
		// any.
		Set<Long> ids;
		if (!CollectionUtils.isEmpty(ctx.getTemplateIds())) {
			ids = ctx.getTemplateIds();
		} else {
			ids = new HashSet<>(16);
			List<Long> templateIds = (List<Long>) ctx.getCustomParam(SELECT_TEMPLATE);// 选中的模板
			RightVersionTemplateParams params = new RightVersionTemplateParams(
					ctx.getModel().p1,
					ctx.getOrg().p1,
					((Pair<Long, String>) ctx.getCustomParam("scene")).p1,
					ctx.getFy().p1,
					ctx.getPeriod().p1,
					ctx.getCurrency().p1,
					RequestContext.get().getCurrUserId(),
					CollectionUtil.isEmpty(templateIds) ? null : Sets.newHashSet(templateIds),
					false);
			// The lookup result is keyed by organization id after conversion to its base member
			// for this model. Only this organization's entry is used.
			List<Long> rightVersionTemplateForOrg = TemplateUtil.getRightVersionTemplateForOrgs(params).get(MemberReader.change2BaseMember(ctx.getModel().p2, ctx.getOrg()
					.p1));
			ids.addAll(rightVersionTemplateForOrg);
		}
		List<TemplateModel> models = new ArrayList<>();
		// Every id is loaded as a full TemplateModel, in the set's iteration order.
		ids.forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));
		return models;
	}

	private static List<String> getATDefVals(IIntegrateContext ctx) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", ctx.getModel().p1);
		qf.add("number", "=", PresetConstant.AUDITTRIAL_DIM);
		// Finds the model's audit-trail dimension by its preset number, then reads that
		// dimension's target default values from the context.
		Long atId = QueryServiceHelper.queryOne("bcm_dimension", "id,number", qf.toArray()).getLong("id");
		DimMappedRelation.DimAndDefValRela defValRela = ctx.getTargetDefaultValsMap().get(atId);
		if (defValRela != null && defValRela.getDefVals() != null) {
			// Returns the default values' member numbers in mapping order. Index 0 is the member
			// the filter views already use, and every later entry gets its own duplicate write or
			// clear.
			return defValRela.getDefVals().stream().map(e -> e.getNumber()).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	/**
	 * 对返回的结果进行解析，生成参数数组
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> doOutput(IIntegrateContext ctx, IPageCache pageCache, Map<String, Object> data) {

		// Returns a map that holds "reportList" only when some floating-area members could not be
		// mapped. Fixed templates are read cell by cell through their Excel axis. Floating
		// templates are read per base point: rows and columns come from the template's layout, and
		// member names are mapped first. All values go into one CellSet and are saved once at the
		// end.
		Map<String, Object> result = new HashMap<>();
		if (data == null) {
			return result;
		}
		// 循环模板，生成OLAP数据
		List<TemplateModel> models = (List<TemplateModel>) ctx.getCustomParam("models");
		List<String> allDim = DimensionServiceHelper.getAllDim(ctx.getModel().p1);
		// Position of the audit-trail dimension in allDim. Member arrays are built in allDim
		// order, so this index is where extra default values are swapped in.
		int indexOfAt = allDim.indexOf(PresetConstant.AUDITTRIAL_DIM);
		allDim.indexOf(PresetConstant.PROCESS_DIM);
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();

		// 准备olap的保存info和存放数据cellSets
		SaveCommandInfo info = new SaveCommandInfo();
		// Values are written to the money measure only, and the I1 source measure is added to the
		// save info.
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info,
				OlapSourceEnum.I1);// 模型-标识
		info.setDimensions(allDim.toArray(new String[0]));
		CellSet cellSets = new CellSet(allDim.toArray(new String[0]), new String[]{measure});
		List<String> atDefVals = getATDefVals(ctx);

		QFilter modelQFilter = new QFilter("model", "=", ctx.getModel().p1);
		// 查询模型是否存在本位币币别
		QueryServiceHelper.exists("bcm_currencymembertree", new QFilter[]{modelQFilter, new QFilter("number", "=", CurrencyEnum.DC.getNumber())});

		Map<String, String> mappedOrg = (Map<String, String>) ctx.getCustomParam("mappedOrg");

		for (Entry<String, Object> dataEntry : data.entrySet()) {
			String easorg = dataEntry.getKey();
			// The response key is a remote code. It becomes the local organization number through
			// the map filled in doLoadData.
			String org = mappedOrg.get(easorg);// easorg-->ngorg
			Map<String, Object> dataOrg = (Map<String, Object>) dataEntry.getValue();

			boolean isLeaf = TreeStructureServiceHelper.isLeafMembNode("bcm_entitymembertree", org, ctx.getModel().p1);
			for (TemplateModel model : models) {
				// Templates with no block for this organization, or with an empty "dl", are
				// skipped without error.
				Map<String, Object> dataTmp = (Map<String, Object>) dataOrg.get(model.getNumber());
				if (CollectionUtils.isEmpty(dataTmp)) {
					continue;
				}
				SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
				Map<String, String> filterView = getFilterView(ctx, model, org, isLeaf);
				Object dataAll = dataTmp.get("dl");
				if (ObjectUtils.isEmpty(dataAll)) {
					continue;
				}
				// 汇率
				BigDecimal dataRate = new BigDecimal(dataTmp.get("rt").toString());

				// 如果是固定模板
				if (!DynamicUtils.isDynamicReport(spread)) {
					// 固定表的dl按单元格坐标存放，从所有的cell取
					if (dataAll instanceof Map) {
						// Fixed layout: "dl" maps an Excel axis such as "C5" to a map holding "t"
						// (text) and/or "v" (numeric string).
						Map<String, Object> dataAxis = (Map<String, Object>) dataAll;
						if (!CollectionUtils.isEmpty(dataAxis)) {
							spread.getBook().getSheet(0).iteratorCells(c -> {
								// Only data-area cells that carry at least one member are read.
								// The double negation requires all three conditions.
								if (!(!c.isMdDataDomain() || c.getMemberFromUserObject() == null || c.getMemberFromUserObject().isEmpty())) {

									Map<String, String> crossMap = new HashMap<>();
									c.getMemberFromUserObject().stream().forEach(m -> {
										String dim = m.getDimension().getNumber();
										String member = m.getNumber();
										// Relative period and year members in the cell become the
										// context's concrete members. The previous period and year
										// are computed once per thread per current member and then
										// read from the cache.
										if (PresetConstant.PERIOD_DIM.equals(dim)) {
											if ("CurrentPeriod".equals(member)) {
												member = ctx.getPeriod().p2;
											}
                                            else if ("LastPeriod".equals(member))
                                            {
                                                // LastPeriod resolves from the current period and is
                                                // cached under a key built from the period.
                                                member = ThreadCache.get(
                                                        "lastperiod_of_" + ctx.getPeriod().p2, () -> {
                                                            return PeriodUtils.getLastPeriodElseThrowException(ctx.getModel().p2,
                                                                    ctx.getPeriod().p2, false);
                                                        });
                                            }
                                        }
                                        else if (PresetConstant.FY_DIM.equals(dim)) {
                                            if ("CurrentYear".equals(member)) {
                                                member = ctx.getFy().p2;
                                            } else if ("LastYear".equals(member)) {
                                                member = ThreadCache.get(
                                                        "lastyear_of_" + ctx.getFy().p2, () -> {
                                                            return PeriodUtils.getLastYearElseThrowException(ctx.getModel().p2,
                                                                    ctx.getFy().p2);
                                                        });
                                            }
                                        }
                                        crossMap.put(dim, member);
                                    });

									Object value1 = null;
									// 有文本值直接取文本，否则数值按汇率换算
									Map<String,String> cell = (Map<String, String>) dataAxis.get(c.getExcelAxis());
									if (cell == null)
									{
										value1 = null;
									}
									else
									{
										String t = cell.get("t");
										String v = cell.get("v");
										// Text wins over a number. A number is multiplied by the
										// rate: rate "6.5" and v "100" give 650.0.
										if (t != null){
											value1 = t;
										} else if (v != null)
										{
											value1 = dataRate.multiply(new BigDecimal(v));
										}
										else
										{
											value1 = null;
										}
									}

									if (value1 == null) {
										// Returning from the lambda skips only this cell. Cells
										// with no returned entry write nothing.
										return;
									}

									List<String> members1 = new ArrayList<>(10);
									for (String dim : allDim) {
										// Filter-view members take precedence over the cell's own
										// members. A dimension found in neither gets a null entry.
										members1.add(filterView.getOrDefault(dim, crossMap.get(dim)));
									}
									cellSets.set(members1.toArray(new String[0]), measure, value1);
									// With defaults [A, B], the value is written once with the
									// view's audit-trail member and again with B in its place.
									if (atDefVals.size() > 1) {
										for (int i = 1; i < atDefVals.size(); i++) {
											members1.set(indexOfAt, atDefVals.get(i));
											cellSets.set(members1.toArray(new String[0]), measure, value1);
										}
									}

								}
							});
						}
					} else {
						// A non-map "dl" means the remote template is not laid out as a fixed
						// table, so processing stops with a message naming the template.
						throw new KDBizException(String.format(
								ResManager.loadKDString("苍穹%1$s模板为固定表，请检查EAS的%2$s模板是否为固定表。", "ISSchemeDataCollectHelper_5", "fi-bcm-formplugin", new Object[0]), model.getNumber(),
								model.getNumber()));

					}
					// A fixed template is fully handled above, so the floating logic below is
					// skipped.
					continue;
				}
				Object[] dataBPList = null;
				// Floating layout: "dl" is a list or array with one entry per base point. Each
				// entry is the list of row maps for that base point. Response entries are matched
				// to base points by position, following the sorted order of positions and base
				// points.
				if (dataAll instanceof List) {
					// dl是list,直接转成数组
					dataBPList = ((List<Object>) dataAll).toArray();
				} else if (dataAll instanceof Object[]) {
					dataBPList = (Object[]) dataAll;
				} else {
					throw new KDBizException(String.format(ResManager
							.loadKDString("苍穹%1$s模板为浮动表，请检查EAS的%2$s模板是否为浮动表。", "ISSchemeDataCollectHelper_6", "fi-bcm-formplugin",
									new Object[0]), model.getNumber(), model.getNumber()));
				}

				// 判断是否为横向扩展
				boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);
				// 行指针
				int rowOfBP = 0;

				// Maps a sheet row to its sequence member. It is cleared after each float
				// position, so numbering does not carry over between positions.
				Map<Integer, String> seqMap = new HashMap<>();
				for (Iterator posIterator = FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(),
						isDirectHoriz).iterator(); posIterator.hasNext(); ) {
					PositionInfo p = (PositionInfo) posIterator.next();
					if (!p.isFloatPosition()) {
						continue;
					}
					// 基准点
					for (Iterator basePointIterator = FloatLogicImpl.sortBasePoint(p.getBasePoints()).iterator(); basePointIterator
							.hasNext(); ) {
						BasePointInfo basePoint = (BasePointInfo) basePointIterator.next();
						// Once the returned entries run out, the remaining base points of this
						// position get nothing.
						if (dataBPList.length <= rowOfBP) {
							break;
						}
						Object[] dataRowList = null;

						// 按基准点合计各行范围
						if (dataBPList[rowOfBP] instanceof List) {
							// 行list,直接转成数组
							dataRowList = ((List<Object>) dataBPList[rowOfBP++]).toArray();
						} else {
							// rowOfBP is advanced as each entry is taken, so a base point skipped
							// later still uses up its own entry and the ones after it stay
							// aligned.
							dataRowList = (Object[]) dataBPList[rowOfBP++];
						}
						String dynaRange = basePoint.getDynaRange();
						// Only the start cell of the range matters here. Index 0 of the point is
						// the column, as in the row and column reads below.
						String[] range = dynaRange.split(":");
						int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
						Map<Integer, String> dynColMap = new HashMap<>();// 浮动维度
						Map<String, String> fixFloatMap = new HashMap<>();// 固定维度
						Map<String, List<DynaMembScopeInfo>> scopeMap = new HashMap<>();
						// 序时簿
						boolean hasSeq = false;
						String seqDim = null;// 序时簿维度number
						// Each inner line is one of three kinds. A sequence line records its
						// dimension. A floating line maps its absolute column (start column plus
						// offset) to its dimension and keeps its scopes. Any other line
						// contributes a fixed member taken from its first scope.
						for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
							if (line.isSeq()) {
								hasSeq = true;
								seqDim = line.getDynaMembScopes().get(0).getMember().getDimension().getNumber();
							} else if (line.isFloated()) {
								// 浮动
								dynColMap.put(startXY[0] + line.getOffset(),
										line.getDimension().getNumber());
								scopeMap.put(line.getDimension().getNumber(),
										line.getDynaMembScopes());
							} else {
								// 固定
								fixFloatMap.put(line.getDynaMembScopes().get(0)
												.getMember().getDimension().getNumber(),
										line.getDynaMembScopes().get(0)
												.getMember().getNumber());
							}
						}

						// Gathers, per floating dimension, every distinct trimmed name returned in
						// that dimension's column, so each name is checked once.
						Map<String, Set<String>> allFloatMembers = new HashMap<>(16);
						// 收集各浮动维度返回的成员
						for (Object dr : dataRowList) {
							Map<String, Object> dataRow = (Map<String, Object>) dr;
							dataRow.forEach((axis, vMap) -> {
								int col = ExcelUtils.pos2X(axis);
								String dim = dynColMap.get(col);
								if (!StringUtils.isEmpty(dim)) {
									Set<String> members = allFloatMembers.get(dim);
									if (members == null) {
										members = new HashSet<String>(16);
										allFloatMembers.put(dim, members);
									}

									for (String value : ((Map<String, String>) vMap).values()) {
										members.add(value.trim());
									}
								}

							});
						}

						//按浮动行维度的整行 范围比较返回的浮动行
						boolean isCheckPass = true;//成员映射校验未通过时跳过当前基准点
						// p1 lists the names that could not be mapped. p2 maps each floating
						// dimension to its table from remote name to local member number.
						Pair<List<Map<String, String>>, Map<String, Map<String, String>>> mappedMember =
								checkAndReplaceMembers(ctx, allFloatMembers, scopeMap, model, dynaRange);

						//非空就说明有没map到的,直接取下一个
						if (!CollectionUtils.isEmpty(mappedMember.p1)) {

							// One unmapped name makes the whole base point be skipped, with
							// nothing written for it, and its names are added to the result's
							// "reportList".
							isCheckPass = false;
							List<Map<String, String>> reportList = (List<Map<String, String>>) result.get("reportList");
							if (reportList == null) {
								result.put("reportList", mappedMember.p1);
							}
							else {
								reportList.addAll(mappedMember.p1);
							}
						}

						if (!isCheckPass) {
							continue;
						}

						// Maps a sheet row to its floating members. A mapped number replaces the
						// trimmed name, and a name absent from the table is kept as it is.
						Map<Integer, Map<String, String>> rowMap = new HashMap<>();

						for (Object dr : dataRowList) {
							Map<String, Object> dataRow = (Map<String, Object>) dr;
							dataRow.forEach((axis, vMap) -> {
								int[] rc = ExcelUtils.pos2Point(axis).toArray();
								int row = rc[1];
								int col = rc[0];
								String dim = dynColMap.get(col);
								if (!StringUtils.isEmpty(dim)) {
									((Map<String, String>) vMap).forEach((tv, v) -> {
										String trimedV = v.trim();
										Map<String, String> dimMap = rowMap.get(row);
										if (dimMap == null) {
											dimMap = new HashMap<>();
											rowMap.put(row, dimMap);
										}

										if (mappedMember.p2.get(dim) != null)
										{
											dimMap.put(dim, mappedMember.p2.get(dim).getOrDefault(trimedV, trimedV));
										}
										else
										{
											dimMap.put(dim, trimedV);
										}
									});
								}
							});
						}

						// 设置序时簿成员
						if (hasSeq && rowMap.size() > 0) {
							// The sequence numbers are cached per thread under a key built from
							// the template, so each template uses the numbers of its own spread.
							List<String> seqNumbers = ThreadCache.get("seqNumbers_" + model.getId(),
							        new CacheLoader<List<String>>() {
                                        @Override
                                        public List<String> load() {
                                            return new SeqLogicImpl(spread, ctx.getModel().p1, isDirectHoriz)
                                                    .getSeqnumbers();
                                        }
                                    });
							// Rows with the same combination of floating members get successive
							// sequence numbers. For keys "X_", "X_", "Y_" met in that order, the
							// two X rows get entries 0 and 1 of seqNumbers and the Y row gets
							// entry 0. Order follows rowMap's iteration.
							Map<String, Integer> counterMap = new HashMap<>(rowMap.size());

							for (Map.Entry<Integer, Map<String, String>> entry : rowMap.entrySet()) {
								// 相同的交叉维度项，分别放到1，2，3...中
								StringBuilder key = new StringBuilder();
								// The key joins the row's members in dynColMap's value order. A
								// missing member shows as "null".
								for (String dim : dynColMap.values()) {
									key.append(entry.getValue().get(dim)).append('_');
								}
								Integer count = counterMap.get(key.toString());
								if (count == null) {
									count = 1;
								} else {
									count++;
								}
								counterMap.put(key.toString(), count);
								// key放1，2，3。。。字符
								seqMap.put(entry.getKey(), seqNumbers.get(count - 1));
							}
						}

						// 列维度按绝对列位置暂存
						Map<Integer, Map<String, String>> colMap = new HashMap<>(16);
						// 保存其他固定维度至此
						basePoint.getFixMemberPosition().forEach((col, dims) -> {
							// 数据的列存储，加上最左边的点
							Integer key = startXY[0] + dynColMap.size() + col;
							// Fixed-member columns sit after the floating columns. With the range
							// starting at column 1, two floating columns and fixed position 0, the
							// key is 3.
							Map<String, String> dimMap = colMap.get(key);
							if (dimMap == null) {
								dimMap = new HashMap<>(16);
								colMap.put(key, dimMap);
							}

							for (IDimMember dim : dims) {
								dimMap.put(dim.getDimension().getNumber(), dim.getNumber());
							}
						});

						// Cells in floating columns only carried member names, already used above.
						// Every other cell becomes one OLAP value per entry of its value map.
						for (Object dr : dataRowList) {
							Map<String, Object> dataRow = (Map<String, Object>) dr;
							for (Entry<String, Object> dataRowEntry: dataRow.entrySet())
							{
								String rowKey = dataRowEntry.getKey();
								int[] rc = ExcelUtils.pos2Point(rowKey).toArray();
								int row = rc[1];
								int col = rc[0];

								// 如果列不在浮动列范围内，则按该列生成olap数据
								if (dynColMap.containsKey(col)) {
									continue;
								}

								Map<String, String> axis = (Map<String, String>) dataRowEntry.getValue();
								for (Entry<String, String> axisEntry : axis.entrySet()) {
									String tv = axisEntry.getKey();
									String v = axisEntry.getValue();

									Map<String, String> dimMap = new HashMap<>();
									// 取出行成员
									if (rowMap.get(row) == null) {
										throw new KDBizException(
												String.format(ResManager
																.loadKDString(
																		"%1$s报表返回行中的单元格数据错误，请检查EAS映射关系。\ndataRow:\n%2$s",
																		"ISSchemeDataCollectHelper_7",
																		"fi-bcm-formplugin",
																		new Object[0]),
														model.getNumber(),
														JSON.toJSONString(dataRow)));
									}

									// 取出列成员
									if (colMap.get(col) == null) {
										throw new KDBizException(String.format(ResManager.loadKDString(
												"苍穹%1$s模板中第%2$s列无维度组合，请检查模板是否配置正确。\ndataRow:\n%3$s", "ISSchemeDataCollectHelper_8",
												"fi-bcm-formplugin", new Object[0]), model.getNumber(), col, JSON.toJSONString(dataRow)));
									}
									// 行成员
									rowMap.get(row).forEach((d, ms) -> {
										dimMap.put(d, ms);
									});

									// 列成员
									colMap.get(col).forEach((d, ms) -> {
										dimMap.put(d, ms);
									});
									// 固定维度
									fixFloatMap.forEach((d, ms) -> {
										dimMap.put(d, ms);
									});
									//添加模板的视点页面维
									filterView.forEach((d, ms) -> {
										dimMap.put(d, ms);
									});

									// 序时簿
									if (hasSeq) {
										dimMap.put(seqDim, seqMap.get(row));
									}

									List<String> members = new ArrayList<>(10);
									// Every model dimension must resolve to a member. Only an
									// empty MYCOMPANY member falls back to the context
									// organization, and any other gap throws with the row's data.
									for (String dim : allDim) {
										String m = dimMap.get(dim);
										if (StringUtils.isEmpty(m)) {
											// 本方实体维度为空时取当前组织
											if (!PresetConstant.MYCOMPANY_DIM.equals(dim)) {
												throw new KDBizException(String.format(ResManager
																.loadKDString(
																		"苍穹%1$s模板%2$s维度成员为空，请检查EAS返回数据。\ndataRow:\n%3$s",
																		"ISSchemeDataCollectHelper_9",
																		"fi-bcm-formplugin", new Object[0]),
														model.getNumber(), dim, JSON.toJSONString(dr)));
											}
											m = ctx.getOrg().p2;
										}
										members.add(m);
									}


									// The cell's data type decides how a text value is treated.
									DataTypeEnum dt = CellDataTypeUtil.getCellDataType(ctx.getModel().p1, pageCache, dimMap, null);
									Object value = null;
									// A "v" value is scaled by the rate. A "t" value in a DEFAULT
									// or UNCURRENCY cell is kept only if isNumeric accepts it:
									// "12.5" stays and "n/a" becomes null. Other cell types keep
									// the text, and any other key gives null. Null values are
									// still written.
									if ("v".equals(tv)) {
										value = dataRate.multiply(new BigDecimal(v));
									} else if ("t".equals(tv)) {
										// 金额类单元格只保留数字文本，其他类型直接取文本
										if (DataTypeEnum.DEFAULT == dt || DataTypeEnum.UNCURRENCY == dt) {
											if (StringUtils.isEmpty(v)) {
												value = null;
											} else if (isNumeric(v)) {
												value = v;
											} else {
												value = null;
											}
										} else {
											value = v;
										}
									} else {
										value = null;
									}

									cellSets.set(members.toArray(new String[0]), measure, value);
									// Duplicated for each extra audit-trail default, as in the
									// fixed branch.
									if (atDefVals.size() > 1) {
										for (int i = 1; i < atDefVals.size(); i++) {
											members.set(indexOfAt, atDefVals.get(i));
											cellSets.set(members.toArray(new String[0]), measure, value);
										}

									}

								}
							}
						}
					}
					seqMap.clear();
				}
			}

		}

		// All cells collected for every organization and template are saved in one call. The count
		// is stored as "InsertOlapCount" only after a successful save.
		int insertOlapCount = 0;
		try {
			insertOlapCount = cellSets.getCount();
			OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2);
			WatchLoggerUtil.debug(log, String.format("Debug Info - cellSets:\n%s", cellSets));
			ctx.putCustomParam("InsertOlapCount", insertOlapCount);
		} catch (Throwable t) {
			// On any failure the full CellSet is logged, and the error is rethrown as a business
			// exception carrying the cause's text.
			log.error(String.format("保存OLAP是出错！ --- CellSets：\n%s", cellSets.toString()));
			throw new KDBizException(String
					.format(ResManager.loadKDString("保存OLAP时出错!\n%s", "ISSchemeDataCollectHelper_10", "fi-bcm-formplugin",
							new Object[0]),
							ThrowableHelper.toString(t)));
		}

		// Duplicates are removed before the unmapped list is also published on the context under
		// "reportList".
		if (!ObjectUtils.isEmpty(result.get("reportList"))) {
			// 本方实体和商业伙伴都是按照名称进行的映射，在返回未映射集合时需要将两者去重
			distinctICAndMC(result);
			ctx.putCustomParam("reportList", result.get("reportList"));
			WatchLoggerUtil.debug(log, String.format("Debug Info - reportList:\n%s",
					result.get("reportList")));
		}
		return result;
	}

	/**
	 * 本方实体和商业伙伴都是按照名称进行的映射，在返回未映射集合时需要将两者去重
	 *
	 * @param result 值
	 */
	private static void distinctICAndMC(Map<String, Object> result) {
		// Only INTERCOMPANY and MYCOMPANY entries are deduplicated, keyed by remote name. The map
		// holds the last dimension seen for a name, so an entry is dropped only when the previous
		// one with that name had the same dimension: IC "A", IC "A" keeps one, while IC "A", MC
		// "A", IC "A" keeps all three.
		List<Map<String, String>> reportlist = (List<Map<String, String>>)result.get("reportList");
		Map<String, String> tempICAndMCMap = new HashMap<>(16);
		Iterator<Map<String, String>> iterator = reportlist.iterator();
		while (iterator.hasNext()) {
			Map<String, String> temp = iterator.next();
			if (temp.get("dimnumer").equals(DimTypesEnum.INTERCOMPANY.getNumber())
					|| temp.get("dimnumer").equals(DimTypesEnum.MYCOMPANY.getNumber())) {
				if (tempICAndMCMap.get(temp.get("easname")) != null
						&& tempICAndMCMap.get(temp.get("easname")).equals(temp.get("dimnumer"))) {
					iterator.remove();
					continue;
				} else {
					tempICAndMCMap.put(temp.get("easname"), temp.get("dimnumer"));
				}
			}
		}
	}

	/**
	 * Accepts strings made only of digits, dots and spaces, so " 12 " and "1.2.3" pass while "-5"
	 * and "1e3" fail. An empty string passes, which is why callers test for emptiness first.
	 */
	private static boolean isNumeric(final CharSequence cs) {
		if (cs == null) {
			return false;
		}
		final int sz = cs.length();
		for (int i = 0; i < sz; i++) {
			// 只允许数字、小数点和空格
			if (!Character.isDigit(cs.charAt(i)) && cs.charAt(i) != '.' && cs.charAt(i) != ' ') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each floating dimension's names are resolved in two passes, and every result must fall
	 * within that dimension's allowed scope members. The first pass reads the explicit
	 * member-mapping table. The second matches names directly against the dimension's member
	 * names. Names still unresolved are returned as report entries.
	 */
	public static Pair<List<Map<String, String>>, Map<String, Map<String, String>>> checkAndReplaceMembers(IIntegrateContext ctx,
																										   Map<String, Set<String>> allFloatMembers, Map<String, List<DynaMembScopeInfo>> scopeMap, TemplateModel model,
																										   String dynaRange) {

		// 把需要替换的成员名称，从成员映射中提取出来
		List<Map<String, String>> unMappedMember = new ArrayList<>();
		Map<String, Map<String, String>> mappedMember = new HashMap<>(16);
		QFBuilder qfBuilder = new QFBuilder();
		Set<String> numbers = new HashSet<>();
		for (Entry<String, Set<String>> entry : allFloatMembers.entrySet()) {
			String dim = entry.getKey();
			List<DynaMembScopeInfo> scopeList = scopeMap.get(dim);
			// The allowed member numbers are rebuilt for each dimension as the union of its
			// scopes. A custom range and a standard range use different lookups.
			numbers.clear();
			for (DynaMembScopeInfo scinfo : scopeList) {
				// 计算各个维度范围成员
				if (scinfo.isCustom()) {
					numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scinfo.getMember().
									getDimension().getUqCode(),
							((DimMember) scinfo.getMember()).getId(),
							scinfo.getMember().getNumber(),
							scinfo.getRangeId(),
							String.valueOf(model.getModelId()),
							DetailTypeEnum.OTHERS));
				} else {
					numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scinfo.getMember().
									getDimension().getUqCode(),
							((DimMember) scinfo.getMember()).getId(),
							((DimMember) scinfo.getMember()).getNumber(),
							scinfo.getRangeId(),
							String.valueOf(model.getModelId()),
							DetailTypeEnum.OTHERS));
				}
			}

			Set<String> members = entry.getValue();
			// 先查询成员映射中映射过的维度成员
			qfBuilder.add("model", "=", ctx.getModel().p1);
			qfBuilder.add("dimensionnumber", "=", dim);
			qfBuilder.add("easname", "in", members);
			// 往来单位和本方单位的映射不区分模板
            if (!dim.equals(PresetConstant.INTERNALCOMPANY_DIM) && !dim.equals(PresetConstant.MYCOMPANY_DIM)){

                // Intercompany and my-company mappings apply to all templates. Every other
                // dimension's mapping must belong to this template's number.
                qfBuilder.add("tmpnumber", "=", model.getNumber());
            }

            DynamicObjectCollection col = QueryServiceHelper.query("bcm_easmembermap",
					"easname,membernumber", qfBuilder.toArray());
			// The builder is reused for the next query, so its conditions are cleared right after
			// each query.
			qfBuilder.clear();

			Map<String, String> mappedMemb = new HashMap<>(16);
			mappedMember.put(dim, mappedMemb);

			for (DynamicObject d : col) {
				// 在这里，检查是否属于当前范围
				if (numbers.contains(d.getString("membernumber"))) {
					// A mapping row whose target number lies outside the allowed scope is ignored,
					// as if the name were unmapped.
					mappedMemb.put(d.getString("easname"), d.getString("membernumber"));
				}
			}

			Set<String> otherMembers = new HashSet<>(10);
			for (String member : members) {
				if (!mappedMemb.containsKey(member)) {
					otherMembers.add(member);
				}
			}

			if (otherMembers.size() > 0) {
				// 未映射的成员按名称查维度成员表
				String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
				// Names without a table mapping are matched by member name within the dimension's
				// member entity, which is looked up by dimension number.
				qfBuilder.add("model", "=", ctx.getModel().p1);
				qfBuilder.add("dimension.number", "=", dim);
				qfBuilder.add("name", "in", otherMembers);
				DynamicObjectCollection col1 = QueryServiceHelper.query(entity, "name, number", qfBuilder.toArray());
				qfBuilder.clear();
				// A name matched by more than one in-scope member is treated as ambiguous and
				// stays unmapped. The first match is added, the second removes it and marks the
				// name, and later matches are ignored.
				Set<String> repeatMembers = new HashSet<>(10);
				// 重名时，不使用此类规则
				for (DynamicObject d : col1) {
					// 只关心当前范围内的成员
					if (!numbers.contains(d.getString("number"))) {
						continue;
					}
					String easname = d.getString("name");
					if (mappedMemb.containsKey(easname) || repeatMembers.contains(easname)) {
						repeatMembers.add(easname);
						mappedMemb.remove(easname);
					} else {
						mappedMemb.put(easname, d.getString("number"));
					}
				}
			}

			// Each name left without a number becomes one report entry, recording the dimension,
			// template number, floating range and organization.
			for (String member : members) {
				if (!mappedMemb.containsKey(member)) {
					Map<String, String> names = new HashMap<>();
					names.put("easname", member);
					names.put("dimnumer", dim);
					names.put("tempnumber", model.getNumber());
					names.put("floatarea", dynaRange);
					names.put("org", ctx.getOrg().p2);
					unMappedMember.add(names);
				}
			}
		}

		return Pair.onePair(unMappedMember, mappedMember);
	}

	/**
	 * Returns the remote-side number (p2) of the single-dimension mapping for a local member. It
	 * throws when none is maintained, so every request parameter is always mapped.
	 */
	public static String getEASDimNum(IIntegrateContext ctx, String entityNum, String member) {

		Pair<Long, String> pair = IntegrationUtil.getCommonSingleMappedMembInfo(ctx, entityNum, member);
		if (pair == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("请维护单一维度映射： %s", "ISSchemeDataCollectHelper_11", "fi-bcm-formplugin", new Object[0]),
							member));
		}
		return pair.p2;
	}

	/**
	 * Builds the template's fixed members: viewpoint dimensions first, then page dimensions, then
	 * page properties. A dimension found in more than one group keeps the member from the later
	 * group.
	 */
	public static Map<String, String> getFilterView(IIntegrateContext ctx, TemplateModel template, String org, boolean isLeaf) {
		Map<String, String> filterView = new HashMap<>(16);
		// 模板中的视点维
		for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
			filterView.put(v.getDimension().getNumber(), getTargetMember(ctx, v, v.getMember().getNumber()));
		}

		// Members of page dimensions that are not preset come from the page domain stored on the
		// context.
		PageDimDomain pageDim = (PageDimDomain)ctx.getCustomParam("pageDomain");
		for (PageDimensionEntry v : template.getPageDimensionEntries()) {
			filterView.put(v.getDimension().getNumber(), getPageDimMember(ctx, v, isLeaf, pageDim, template.getNumber()));
		}

		for (PageDimPropEntry v : template.getPagePropEntries()) {
			filterView.put(v.getDimension().getNumber(), getPageDimMember(ctx, v, isLeaf, pageDim, template.getNumber()));
		}
		return filterView;

	}

	/**
	 * Preset dimensions take the context's members. The process member follows leaf status, and
	 * the audit trail uses the fixed input member. Other dimensions take the first page-domain
	 * member of that dimension, or null when the context has no page domain. A target default then
	 * overrides the result, and a member still missing makes it throw, naming the template and
	 * dimension.
	 */
	private static String getPageDimMember(IIntegrateContext ctx, BaseEntry dimensionEntry, boolean isLeaf, PageDimDomain pageDim, String tmplNum) {
		String dim = dimensionEntry.getDimension().getNumber();
		String member;
		if (PresetConstant.SCENE_DIM.equals(dim)) {
			member = ((Pair<Long,String>)ctx.getCustomParam("scene")).p2;
		}
        else if (PresetConstant.FY_DIM.equals(dim)) {
            member = ctx.getFy().p2;
        }
        else if (PresetConstant.PERIOD_DIM.equals(dim)) {
            member = ctx.getPeriod().p2;
        }
        else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
            member = ctx.getCurrency().p2;
        }
        else if (PresetConstant.ENTITY_DIM.equals(dim)) {
            member = ctx.getOrg().p2;
        }
        else if (PresetConstant.PROCESS_DIM.equals(dim)) {
            member = isLeaf ? "IRpt" : "CSTE";
        }
        else if (PresetConstant.AUDITTRIAL_DIM.equals(dim)) {
            member = "EntityInput";
        }
        else {
            member = (pageDim==null) ? null : pageDim.getAllMembers().stream().filter(e -> e.getDimension().getNumber().equals(dim)).findAny().get().getNumber();
        }
    member = getTargetMember(ctx,dimensionEntry,member);


    if (member == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("苍穹%1$s模板的页面维包含%2$s维度，维度映射未设置%3$s维度目标缺省值。", "ISSchemeDataCollectHelper_12", "fi-bcm-formplugin", new Object[0]), tmplNum, dim, dim));
        }
		return member;
	}

	/**
	 * The first target default value set for the dimension replaces the report's member, unless
	 * that default's number equals the dimension number. For example, defaults [X] turn any member
	 * into X, and with no defaults the report's member is returned unchanged.
	 */
	private static String getTargetMember(IIntegrateContext ctx, BaseEntry v, String memberInRpt) {
		DimMappedRelation.DimAndDefValRela dimDefVals = ctx.getTargetDefaultValsMap().get(v.getDimension().getId());
		if (dimDefVals !=null && dimDefVals.getDefVals() != null && dimDefVals.getDefVals().size() > 0) {
			// 目标缺省值取第一个
			String defMember = dimDefVals.getDefVals().get(0).getNumber();
			if (!v.getDimension().getNumber().equals(defMember)) {
				return defMember;
			}
		}
		return memberInRpt;
	}

	/**
	 * Decides whether doLoadData copies the raw response into the "msg" custom param.
	 */
	private static boolean isDebug() {
		return DebugServiceHelper.isDebugModel();
	}



}
