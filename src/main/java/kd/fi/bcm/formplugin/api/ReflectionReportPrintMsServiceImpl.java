/*
 * Turns a print request into PDF download URLs for consolidation reports, keyed by each print
 * item's key. getPrintUrls first calls initParam, which resolves the year, scenario, period,
 * currency, audit trial and process rows into instance fields that every later step reads. It then
 * expands and filters organizations, versions and distributes templates, and matches saved reports
 * through an "orgId_templateId" key. For each match, getOlapValue rebuilds and refreshes a spread
 * model, and addSheet2JSONWorkBook merges the resulting clear and fill lists into the decompressed
 * spread JSON. generatePDFUrl then caches that JSON as a PDF. Fields such as divisor, membCache
 * and cyNumber2Dy change while reports are processed, so each instance carries one request's
 * state.
 */
package kd.fi.bcm.formplugin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.api.dto.PrintInfoDTO;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ReflectionReportPrintMsServiceImpl {
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,ReflectionReportPrintMsServiceImpl.class);
	private static final String SEPARATOR = "_";
	/**
	 * Equals 7200 and is passed as the expiry argument of TempFileCache.saveAsUrl for every
	 * generated PDF.
	 */
	private int timeout = 1 * 60 * 60 * 2;
	
	//查询维度参数
	private Long modelId;
	private String modelNumber;
	private Long fyId; 
	private DynamicObject fyDy;
	private Long scenarioId;
	private DynamicObject scene;
	private Long periodId;
	private DynamicObject periodDy;
	private Long currencyId;
	private DynamicObject currencyDy;	
	/**
	 * Maps a currency number to its currency row. initCurrencyDy fills it with every currency of
	 * the model, and getCommonFilter adds rows on a miss, so later lookups by number need no
	 * query.
	 */
	private Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
	/**
	 * Set by initAuditMember to the member numbered ATTotal. initSpreadFilter writes its number
	 * into the audit-trial page dimension, and setSheetValue compares it with ADJE.
	 */
	private DynamicObject audittrial;// 审计试算，默认为总计
    /**
     * Resolved by initProcessMember from the request currency: ERpt for EC or DC, Rpt otherwise.
     * It is used for page filters and for the DC currency translation in isEffectReport.
     */
    private DynamicObject process;// 流程
    //查询其他参数
    int viewDataunit = 0;
    /**
     * Unit actually applied to the current report; it is reset to viewDataunit at the start of
     * each getOlapValue call.
     */
    int tmpDataunit =0;
    /**
     * Ten to the power of the data unit, so dataUnit 3 gives 1000. It is handed to the export
     * service, and getOlapValue may update it per report.
     */
    private BigDecimal divisor = BigDecimal.ONE;
    /**
     * Decimal places for the export service, or -1 when the request does not ask for rounding.
     */
    private Integer scale = 2;
    /**
     * Created in initReportMultiExportService after scale and divisor are known. For every report
     * it sets the cell year and period, formulas, currency text and unit conversion.
     */
    ReportMultiExportService reportMultiExportService;
    //其他常用字段
    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String LONG_NUMBER = "longnumber";
    private static final String FORMULA = "formula";
    private static final String VALUE = "value";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Shared select list. dimension.membermodel is the key collectDimensionInfo uses for each
     * dimension row.
     */
    private static final String commonSelectProperties = ID + "," + NUMBER + "," + NAME + ",dimension,dimension.membermodel";
	
    /**
     * 获取打印URL接口
     * @param reportParamObject 入参
     * reportParamObject.get(modelId);
     * reportParamObject.get(fyId);
     * reportParamObject.get(scenarioId);
     * reportParamObject.get(periodId);
     * reportParamObject.get(currencyId);
     * reportParamObject.get(dataUnit);
     * reportParamObject.get(isDealScale);
     * reportParamObject.get(scale);
     * reportParamObject.get(orgs);
     * reportParamObject.get(templateIds);
     * reportParamObject.get(isOnlyReport);
     */
	public Map<String, String> getPrintUrls(Map<String,Object> reportParamObject) {
		// 处理入参 , 初始化维度限定值
		initParam(reportParamObject);
		// 取值
		Map<Long,Integer> orgs = (Map<Long,Integer>) reportParamObject.get("orgs");
		// The cast requires an ArrayList of template ids. Duplicates disappear when the ids are
		// turned into a set below.
		List<Long> templateIds = (ArrayList<Long>)reportParamObject.get("templateIds");
		// Must not be null, because getReports negates it. True means only organization and
		// template pairs that already have a saved report are printed.
		Boolean isOnlyReport = (Boolean)reportParamObject.get("isOnlyReport");
		// 初始化URL MMAP
		Map<String, String> urlMap = Maps.newHashMap();
        // Logged after initParam because getLogInitParam dereferences the resolved dimension rows.
        logger.info("打印接口 " + getLogInitParam());
		//1、处理所有组织
		List<Pair<Long, String>> orgPairs = getAllOrgByIdsAndRange(modelId, orgs);
		if(CollectionUtils.isEmpty(orgPairs)) {
			logger.info("打印接口 -- 未找到任何有效组织");
			return urlMap;
		}
		// Keeps only organizations that are valid under versioning for the chosen year, period and
		// scenario, keyed by Long id.
		Map<Object, DynamicObject> effectOrgMap = getEffectOrgMap(orgPairs);
		// 有效组织id
		Set<Long> effectOrgIds = effectOrgMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet());
		//判断是否is归并提交
		if (isCM(modelId)) {
			// For consolidation models, an organization is kept only when its McStatus flow
			// reports submitted for this scenario, year and period.
			effectOrgIds = getOrgIdsFromMergeCommit(effectOrgIds);
        }
        if (CollectionUtils.isEmpty(effectOrgIds)) {
            logger.info("打印接口 -- 组织版本化后未找到任何有效组织");
            return urlMap;
        }
        //2、处理所有模板
		Map<Long,Long> templateIdsVersion = TemplateUtils.getRightTplIdByVersioned(modelId, fyId, periodId,
				templateIds.stream().collect(Collectors.toSet()));
		if (MapUtils.isEmpty(templateIdsVersion)) {
		    logger.info("打印接口 -- 模板版本化后未找到任何有效模板");
			return urlMap;
		}
        //3、处理分配表
        //按报表表类分组
		Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId),Sets.newHashSet(templateIdsVersion.values()), effectOrgIds);
		List<Long> effectTemplateIds = template2OrgMapOfDispense.keySet().stream().collect(Collectors.toList());
		//再组装为pair<组织,模板>
        List<Pair<Long, Long>> orgTemplatePairs = Lists.newArrayList();
		// Flattens the distribution into (orgId, templateId) pairs. For example, template 7
		// distributed to orgs 101 and 102 gives (101,7) and (102,7).
		template2OrgMapOfDispense.forEach((templateId, orgIds) -> {
            orgIds.forEach(orgId -> {
                orgTemplatePairs.add(Pair.onePair(orgId, templateId));
            });
        });
		if (CollectionUtils.isEmpty(orgTemplatePairs)) {
            logger.info("打印接口 -- 未找到有效模板分配组织记录");
		    return urlMap;
		}

		// 查询有效的报表
		Map<String, List<DynamicObject>> queryReports = queryReports(modelId, fyId, scenarioId, periodId, effectOrgIds, effectTemplateIds, isOnlyReport);
		//查询出所有有效模板
		Map<Long, DynamicObject> queryTemplates = queryTemplates(effectTemplateIds);
		if(MapUtils.isEmpty(queryTemplates)) {
            logger.info("打印接口 -- 未找到任何有效模板或报表");
			return urlMap;
		}
		//分离要打印的报表
		//根据有效的（组织，模板组）组合，去匹配有效报表，有则添加模板和报表id
		List<PrintInfoDTO> printInfoDTOS = getReports(effectOrgMap, orgTemplatePairs, queryReports,queryTemplates, isOnlyReport);
        if (CollectionUtils.isEmpty(printInfoDTOS)) {
            logger.info("打印接口 -- 未生成需要打印的有效对象DTOs");
            return urlMap;
        }
		//处理模板和报表，生成有效字节数组
        Map<String, byte[]> outMaps = printReports(queryTemplates,printInfoDTOS,effectOrgMap);
        logger.info("打印接口 -- 需要打印的有效字节数组outMaps:"+outMaps.toString());
        if (MapUtils.isEmpty(outMaps)) {
            logger.info("打印接口 -- 未生成需要打印的有效字节数组");
            return urlMap;
        }
		//生成pdf链接，拼装
		urlMap = getPDFUrls(outMaps);
        logger.info("打印接口 -- 出参：" + urlMap.toString());
		return urlMap;
	}


	/**
     * 是否是合并报表
     * @param modelId
     * @return
     */
    private boolean isCM(Long modelId) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype",
				new QFilter("id", "=", modelId).toArray());
		// Compares the model's reporttype with the CM application type index. Any other type skips
		// the submission filter in getPrintUrls.
		return ApplicationTypeEnum.CM.getOIndex().equals(dynamicObject.getString("reporttype"));
	}

	/**
	 * 各种初始化
	 * @param reportParamObject
	 */
	private void initParam(Map<String, Object> reportParamObject) {
	    try {
            modelId = LongUtil.toLong(reportParamObject.get("modelId"));
            modelNumber = MemberReader.findModelNumberById(modelId);
            //取出维度值 并调用维度初始化方法
            fyId = LongUtil.toLong(reportParamObject.get("fyId"));
            scenarioId = LongUtil.toLong(reportParamObject.get("scenarioId"));
            periodId = LongUtil.toLong(reportParamObject.get("periodId"));
            currencyId = LongUtil.toLong(reportParamObject.get("currencyId"));
            // String.valueOf turns a missing dataUnit into "null", which fails to parse and ends
            // in the catch below.
            viewDataunit = Integer.parseInt(String.valueOf(reportParamObject.get("dataUnit")));
			// These three values are read here only for the entry log.
			Map<Long,Integer> orgs = (Map<Long,Integer>)reportParamObject.get("orgs");
			List<Long> templateIds = (ArrayList<Long>)reportParamObject.get("templateIds");
			Boolean isOnlyReport = (Boolean)reportParamObject.get("isOnlyReport");
            logger.info("打印接口 " + getLogEnterParam(orgs, templateIds, isOnlyReport));
            // Order matters. initProcessMember reads currencyDy, initDealScale reads viewDataunit,
            // and initReportMultiExportService copies scale, divisor and currencyDy, so each call
            // must follow what it reads.
            initYear();
            initSceneDy();
            initPeriod();
            initCurrencyDy();
            initAuditMember();
            initProcessMember();
            initDealScale(reportParamObject);
            initReportMultiExportService();

        }catch (Exception e) {
            logger.info("打印接口 -- 初始化参数异常");
            // Runtime exceptions, such as the KDBizException from isParamNotNull, pass through
            // unchanged. Checked ones are wrapped as a system error.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new KDException(e, BosErrorCode.systemError);
        }
	}

	/**
     * 初始化年
     */
    private void initYear() {
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(ID, "=", fyId);
        // Matches the year id within the model. isParamNotNull throws a business exception naming
        // the dimension when no row is found.
        fyDy = QueryServiceHelper.queryOne("bcm_fymembertree",
                commonSelectProperties,new QFilter[] { filter1, filter2 });
        isParamNotNull(fyDy,DimTypesEnum.YEAR.getName());
    }    
	
    /**
     * 期间默认类型
     */
    public void initPeriod() {
        // The effective and expiry month and day columns are loaded together with the period row.
        String selectProperties = "id,number,name,dimension,dimension.membermodel,effmonth,effday,expmonth,expday";
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(ID, "=", periodId);
        periodDy = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties,
                new QFilter[] { filter1, filter2 });
        isParamNotNull(periodDy,DimTypesEnum.PERIOD.getName());
    }
    
    /**
     * 情景默认类型
     */
    private void initSceneDy() {
        // Unlike the other dimensions, the scenario is matched by id alone, without a model
        // filter.
        scene = QueryServiceHelper.queryOne("bcm_scenemembertree", commonSelectProperties,
                new QFilter[] { new QFilter(ID, "=", scenarioId) });
        isParamNotNull(scene,DimTypesEnum.SCENARIO.getName());
    }
    
	/** 
	 * 初始化币类
	 */
    private void initCurrencyDy() {
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        // Loads every currency of the model once to fill cyNumber2Dy. The requested currency is
        // picked from the same rows instead of a second query.
        QueryServiceHelper.query("bcm_currencymembertree",
                commonSelectProperties,
                new QFilter[] { filter1 }).forEach(value -> {
                    cyNumber2Dy.put(value.getString(NUMBER), value);
                    if (value.getLong(ID) == currencyId) {
                        currencyDy = value;
                    }
                });
        // Throws when no currency of the model has the requested id.
        isParamNotNull(currencyDy,DimTypesEnum.CURRENCY.getName());
    }
    
	/**
	 * 审计试算默认类型
	 */
    public void initAuditMember() {
        // The audit trial is not a request parameter; the model's ATTotal member is always used.
        String number = "ATTotal";
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(NUMBER, "=", number);
        DynamicObject memDy = QueryServiceHelper.queryOne("bcm_audittrialmembertree", commonSelectProperties,
                new QFilter[] { filter1, filter2 });
        isParamNotNull(memDy,DimTypesEnum.AUDITTRIAL.getName());
        audittrial = memDy;
    }
    
	/**
	 * 初始化流程
	 */
    private void initProcessMember() {
		String number;
		String cyNum = currencyDy.getString(NUMBER);
		// EC and DC both map to ERpt. Any other currency number maps to Rpt.
		if ("EC".equals(cyNum)) {
			number = "ERpt";
		} else if ("DC".equals(cyNum)) {
			number = "ERpt";
		} else {
			number = "Rpt";
		}
		QFilter filter1 = new QFilter(MODEL, "=", modelId);
		QFilter filter2 = new QFilter(NUMBER, "=", number);
		DynamicObject memDy = QueryServiceHelper.queryOne("bcm_processmembertree", commonSelectProperties,
				new QFilter[] { filter1, filter2 });
        isParamNotNull(memDy,DimTypesEnum.PROCESS.getName());
		process = memDy;
	}

    /**
     * 初始化处理精度
     * @param reportParamObject
     */
    private void initDealScale(Map<String, Object> reportParamObject) {
    	Boolean isDealScale = (Boolean)reportParamObject.get("isDealScale");
		// With isDealScale absent or false, scale becomes -1. When it is true, the scale entry
		// must be an Integer.
		scale = (isDealScale != null && isDealScale == true) ? (Integer) reportParamObject.get("scale") : -1;
		// Math.pow yields a double, so viewDataunit 4 gives a divisor of 10000.0.
		divisor = BigDecimal.valueOf(Math.pow(10, viewDataunit));
    }
	
    /**
     * 判断有参
     * @param object
     * @param paramName
     * @return
     */
    private boolean isParamNotNull(DynamicObject object, String paramName) {
        // Never returns false: a null row throws a KDBizException whose message carries the
        // dimension name.
        if (object == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请求维度参数 %1$s 未匹配到记录，请确认参数是否正确", "ReportPrintMsServiceImpl_0", FI_BCM_FORMPLUGIN, new Object[0]), paramName));
        }
        return true;
    }
    
    /**
     * 初始化多维引擎
     */
    private void initReportMultiExportService() {
        // A fresh service is created per request. setDivisor is called again in getOlapValue when
        // the sheet dictates the unit.
        reportMultiExportService = new ReportMultiExportService();
        reportMultiExportService.setModelId(modelId);
        reportMultiExportService.setCube(modelNumber);
        reportMultiExportService.setViewDataunit(viewDataunit);
        reportMultiExportService.setScale(scale);
        reportMultiExportService.setDivisor(divisor);
        reportMultiExportService.setCyObj_view(currencyDy);
    }
    
    /**
     * 根据组织id和范围获取组织
     * @param modelId
     * @param orgs
     * @return
     */
    private List<Pair<Long, String>> getAllOrgByIdsAndRange(Long modelId, Map<Long,Integer> orgs) {
    	List<Pair<Long, String>> orgPairs = Lists.newArrayList();
		orgs.forEach((orgId, rangeId) -> {
			// Looks the id up in the model's entity tree cache.
			IDNumberTreeNode member = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
			if (member != null) {
				// MembRangeItem calls back once per member in the range. Overlapping ranges can
				// add the same organization twice; getEffectOrgMap collapses these because it
				// queries by id.
				new MembRangeItem("bcm_entitymembertree", orgId, member.getNumber(), rangeId, false, modelId).matchItems(c -> { orgPairs.add(Pair.onePair(LongUtil.toLong(c.id), c.number)); });
			} else {
				logger.info("未找到组织:" + orgId);
			}
		});
		return orgPairs;
	}
    
    /**
     * @param modelId
     * @param orgNumbers
     * @return
     */
    private List<DynamicObject> getOrgThree(Long modelId, Collection<String> orgNumbers) {
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter(MODEL, "=", modelId));
        qb.and(new QFilter(NUMBER, "in", orgNumbers));
        // Matches organizations by number within the model and returns them as a new ArrayList for
        // the versioning filter.
        DynamicObjectCollection orgThree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number",qb.toArray());
        return Lists.newArrayList(orgThree);
    }

    /**
     * 获取有效的打印对象列表
     * @param effectOrgMap
     * @param orgTemplatePairs
     * @param queryReports
     * @param queryTemplates
     * @param isOnlyReport
     * @return
     */
	private List<PrintInfoDTO> getReports(Map<Object, DynamicObject> effectOrgMap,
            List<Pair<Long, Long>> orgTemplatePairs, Map<String, List<DynamicObject>> queryReports,
            Map<Long, DynamicObject> queryTemplates, Boolean isOnlyReport) {
        List<PrintInfoDTO> reports = Lists.newArrayList();
        orgTemplatePairs.forEach(pair -> {
            // The key format matches queryReports, so org 101 and template 7 give "101_7".
            String key = pair.p1 + SEPARATOR + pair.p2;
            if (MapUtils.isNotEmpty(queryReports) && queryReports.containsKey(key)) {
                // When saved reports exist for the pair, the template fallback below is not used,
                // even if none of them passes the currency check.
                queryReports.get(key).forEach(dynamicObject -> {
                    //再对内外币判断一层
                    if (isEffectReport(dynamicObject, effectOrgMap) != null) { 
                    	reports.add(new PrintInfoDTO(pair.p1, pair.p2, dynamicObject.getLong("id"), true, dynamicObject));
                    }
                });
            } else if (!isOnlyReport && queryTemplates.containsKey(pair.p2)) {
            	// Template DTOs carry no report id and are printed from the template's own data.
            	reports.add(new PrintInfoDTO(pair.p1, pair.p2, false, queryTemplates.get(pair.p2)));
            }
        });
        return reports;
    }

    /**
     * 判断内外币
     * @param exitReport
     * @param effectOrgMap
     * @return
     */
    private DynamicObject isEffectReport(DynamicObject exitReport, Map<Object, DynamicObject> effectOrgMap) {
        // Returns the report when its currency fits the request currency, otherwise null.
        String cyNumberStr = currencyDy.getString(NUMBER);
        // EC: the report must be in the organization's own currency, looked up by number in
        // cyNumber2Dy.
        if("EC".equals(cyNumberStr)) {
            DynamicObject orgObject = effectOrgMap.get(exitReport.getLong("entity.id"));
            if(orgObject == null) {
            	return null;
            }
        	String cynumber = orgObject.getString("currency.number");
            long cyId = cyNumber2Dy.get(cynumber).getLong(ID);
            if(exitReport.getLong("currency.id") == cyId) {
                return exitReport;
            }
        }else if ("DC".equals(cyNumberStr)) {
            // DC: TransMemberUtil gives the target currency number in p2 for this organization and
            // process, and the report must carry that currency.
            Pair<String,String> pair = TransMemberUtil.transOrgAndCurbyOrgId(
                    modelId, exitReport.getLong("entity.id"), process.getString("number"), cyNumberStr, 0L, 0L);
            long cyId = cyNumber2Dy.get(pair.p2).getLong(ID);
            if(exitReport.getLong("currency.id") == cyId) {
                return exitReport;
            }
        }else if(exitReport.getLong("currency.id") == currencyId) {
            return exitReport;
        }
        return null;
    }
	
    /**
     * 获取有效组织Map
     * @param orgPairs
     * @return
     */
	private Map<Object, DynamicObject> getEffectOrgMap(List<Pair<Long, String>> orgPairs) {
		List<Long> orgIds = orgPairs.stream().map(p -> p.p1).collect(Collectors.toList());
		//需要判断组织一逻辑所使用的变量
		List<DynamicObject> orgThree = getOrgThree(modelId,orgPairs.stream().map(p -> p.p2).collect(Collectors.toList()));
		EntityVersioningUtil.filterVersionOrgTree(orgThree, modelId, fyId, periodId, scenarioId);
		// Keeps rows whose id was requested and whose number is not the entity dimension's own
		// number, so the dimension root is never printed.
		List<Long> effectOrgIds = orgThree.stream().filter(dynamicObject -> orgIds.contains(dynamicObject.getLong("id")) && !dynamicObject.getString("number").equals(DimTypesEnum.ENTITY.getNumber())).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
		// Re-queries the kept ids with currency.number and names for later steps. Keys are Long
		// ids, so callers must look up with long values.
		return QueryServiceHelper.query("bcm_entitymembertree", "id,number,orgcode,name,isleaf,currency.number,simplename",new QFilter[]{new QFilter("id", "in", effectOrgIds)}).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
	}

	/**
	 * 判断是归并提交
	 * @param effectOrgIds
	 */
	private Set<Long> getOrgIdsFromMergeCommit(Set<Long> effectOrgIds) {
		Set<Long> orgIds = Sets.newHashSet();

		// An empty input returns an empty set without calling McStatus.
		if (CollectionUtils.isNotEmpty(effectOrgIds)) {
			Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, effectOrgIds, scenarioId, fyId,
					periodId);
			for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
				// Only organizations with a submitted flow survive. The rest are dropped silently,
				// which can leave the set empty.
				if (entry.getValue().getFlow().isSubmit())
					orgIds.add(entry.getKey());
			}
		}
		return orgIds;
	}

	/**
	 * 查询所有有效报表（非模板）
	 * @param modelId
	 * @param fyId
	 * @param scenarioId
	 * @param periodId
	 * @param orgIds
	 * @param templateIds
	 * @param isOnlyReport
	 * @return
	 */
	private Map<String, List<DynamicObject>> queryReports(Long modelId, Long fyId, Long scenarioId, Long periodId, Set<Long> orgIds, List<Long> templateIds, Boolean isOnlyReport) {
		// Reports are restricted to the model, scenario, year, period, effective organizations and
		// distributed templates.
		QFilter qFilter = new QFilter(MODEL, "=", modelId)
				.and("scene", "=", scenarioId)
				.and("fyear", "=", fyId)
				.and("period", "=", periodId)
				.and("entity", "in", orgIds)
				.and("template", "in", templateIds);
		
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
				"id,entity.id,template.id,currency.id,modifier,modifytime,data,spreadjson", qFilter.toArray());
        logger.info("打印接口 -- 查询报表记录数： " + reports.size());

        // Groups by "entityId_templateId". One pair may hold several reports, which isEffectReport
        // later filters by currency.
        Map<String, List<DynamicObject>> reportMap = reports.stream().
                collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("entity.id") + SEPARATOR + dynamicObject.getLong("template.id")));
		return reportMap;
	}

	/**
	 * 查询所有有效模板
	 * @param templateIds
	 * @return
	 */
	private Map<Long, DynamicObject> queryTemplates(List<Long> templateIds) {
		// Loads full template objects, which TemplateModel.genImmutableModel reads in
		// printReports. The result is keyed by id.
		DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(),
				EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        logger.info("打印接口 -- 查询报表模板记录数： " + templates.length);

		return Lists.newArrayList(templates).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(ID),Function.identity()));
	}

	/**
	 * 处理有效对象DTOs
	 * @param queryTemplates
	 * @param printInfoDTOS
	 * @param effectOrgMap
	 * @return
	 */
	private Map<String, byte[]> printReports(Map<Long, DynamicObject> queryTemplates, List<PrintInfoDTO> printInfoDTOS, Map<Object, DynamicObject> effectOrgMap) {
		Map<String, byte[]> outsMap = Maps.newHashMapWithExpectedSize(printInfoDTOS.size());
		for (PrintInfoDTO printInfoDTO : printInfoDTOS) {
			String key = printInfoDTO.getKey();
			long effectTemplateId = printInfoDTO.getTemplateId();
			DynamicObject effectTemplate = queryTemplates.get(effectTemplateId);
			// A template model is built per DTO, even when several DTOs share a template.
			TemplateModel templateModel = TemplateModel.genImmutableModel(effectTemplate);
			// isSaveByDim must be set before getReportsBytes, because clearing, value collection
			// and setSheetValue all branch on it.
			printInfoDTO.setIsSaveByDim(templateModel.isSaveByDim());
			byte[] bytes = getReportsBytes(printInfoDTO, templateModel, effectOrgMap);
			logger.info("打印接口 -- 需要打印的有效字节数组："+Arrays.toString(bytes));
			// A null result, such as from empty spread JSON, leaves the DTO out of the map.
			if (bytes != null) {
				outsMap.put(key, bytes);
			}
		}
		return outsMap;
	}

	/**
	 * 获取字节数组
	 * @param printInfoDTO
	 * @param templateModel
	 * @param effectOrgMap
	 * @return
	 */
	private byte[] getReportsBytes(PrintInfoDTO printInfoDTO,TemplateModel templateModel,
			Map<Object, DynamicObject> effectOrgMap) {
        // Entity member from the model cache. Its number is used as the organization number for
        // floating, refresh and the formula context.
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, printInfoDTO.getOrgId());
        DynamicObject effectOrg = effectOrgMap.get(printInfoDTO.getOrgId());
		DynamicObject report = printInfoDTO.getDynamicObject();

        String spreadjson = report.getString("spreadjson");
        // A report without its own spread JSON falls back to the template's report spread JSON.
        if(spreadjson == null || StringUtils.isEmpty(spreadjson)) {
        	spreadjson = templateModel.getRptSpreadJson();
        }
        // 去掉前6位前缀
        if (!(spreadjson == null || StringUtils.isEmpty(spreadjson))) {
        	// The stored string has a six-character prefix ahead of the Base64 payload that
        	// addSheet2JSONWorkBook decodes.
        	spreadjson = spreadjson.substring(6);
        }
        // The returned pair holds the clear list first and the fill list second.
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> olapValue = getOlapValue(printInfoDTO, templateModel, report, effectOrg, entityMember);
        //解压spreadjson 并添加赋值 返回字节数组
        return addSheet2JSONWorkBook(printInfoDTO, spreadjson, olapValue);
    }

	/**
	 * 
	 * @param printInfoDTO
	 * @param templateModel
	 * @param report
	 * @param currentOrg
	 * @param entityMember
	 * @return
	 */
	protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(PrintInfoDTO printInfoDTO,TemplateModel templateModel,DynamicObject report, DynamicObject currentOrg, IDNumberTreeNode entityMember) {
		SpreadManager spreadModel = null;
		// Saved report data is used only for report DTOs with non-empty data. Otherwise the
		// template's report data seeds the model.
		if(printInfoDTO.isReport() && report.getString("data") != null && !StringUtils.isEmpty(report.getString("data"))) {
			spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
		}else {
			spreadModel = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
		}
		// Builds or adjusts the filter from the template and the current organization before the
		// year, period and floating steps run.
		initSpreadFilter(spreadModel, templateModel, currentOrg);
		reportMultiExportService.initCellPeriod(spreadModel, periodDy.getString(NUMBER));
		reportMultiExportService.initCellYear(spreadModel, fyDy.getString(NUMBER));
        AutoFloatUtil.clearOldSeqInfo(spreadModel);// 清除模板已有的suqcol值数据（序时簿行）
		// Floating expands rows or columns for the organization and may mark the DTO as floating.
		autoFloat(printInfoDTO, entityMember.getNumber(), spreadModel, templateModel);
		//重要数据操作1、清空hold及以下数据,获取需要清空的数据集合 
		List<Map<String, Object>> clearValues = clearMdDataDomainValue(printInfoDTO,spreadModel);
		tmpDataunit = viewDataunit;
		// When the export service reports unit 1, the sheet's dataunit user object decides the
		// unit. A value of 4 gives divisor 10000, and the service is updated for this report.
		if(reportMultiExportService.getViewDataunit() == 1) {
			tmpDataunit = (Integer)spreadModel.getBook().getSheet(0).getUserObject("dataunit");
			divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));	
			reportMultiExportService.setDivisor(divisor);
		}
		//重要数据操作2、刷新取数
		CellDimFilterUtil.cellDimFilterBuild(spreadModel);
		// Refresh pulls OLAP values for the organization and for the chosen year, period and
		// scenario.
		new ReportDataRefleshService().reflesh(spreadModel, modelNumber,
            getOrgRelaMembSupplier(printInfoDTO.getOrgId(), entityMember.getNumber(), modelId),
            (IRelaMembSupplier) new PeriodRelaMembSupplier(modelNumber, fyDy.getString(NUMBER), periodDy.getString(NUMBER), scene.getString(NUMBER)));
		//清除无数据的行列
        TemplateFloatUtil.clearNoDataRC(spreadModel);
		//重要重数操作3、重新生成SeqCol
		AutoFloatUtil.reGenerateSeqCol(spreadModel);

        // Only the first sheet is refreshed into client values and formula entries.
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        // The formula context uses the organization's own currency number from cyNumber2Dy, not
        // the request currency.
        ICalContext ctx = new CalContext(modelNumber, entityMember.getNumber(), fyDy.getString(NUMBER),
                periodDy.getString(NUMBER), scene.getString(NUMBER), cyNumber2Dy.get(currentOrg.getString("currency.number")).getString(NUMBER));
        //初始化报表公式
        reportMultiExportService.initRptInfoFormulaV2Model(effectiveSheet, ctx);
        //报表填充、得出cellValues与clearValues
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(printInfoDTO,templateModel,effectiveSheet,fyDy, periodDy, report, currentOrg);
		//返回集合的修改
		List<Map<String, Object>> cellValues = effectiveSheet.createClientValues_All(true);
		// All client values of the refreshed sheet come first, and the weave formula entries from
		// createClientValuesConfig follow them.
		cellValues.addAll(pair.p1);
		// Account-formula entries join the clear list.
		clearValues.addAll(pair.p2);
		// 报表填充、报表取数和取数公式单元格，需要根据所选单位进行转换
		Set<String> needChangeUnitCells = reportMultiExportService.getNeedChangeUnitCells(spreadModel, effectiveSheet);
		// Only cells named by getNeedChangeUnitCells are converted by the divisor.
		reportMultiExportService.dealDataUnit(cellValues, needChangeUnitCells); 
		// The first list is the clear list and the second is the fill list; setSheetValue applies
		// them in that order.
		return Pair.onePair(clearValues, cellValues);
	}

	/**
	 * 自动浮动
	 * @param printInfoDTO
	 * @param orgNum
	 * @param sm
	 * @param templateModel
	 */
	protected void autoFloat(PrintInfoDTO printInfoDTO, String orgNum, SpreadManager sm, TemplateModel templateModel) {
        // The handle works on the spread model and template without a view. It resolves
        // organization members through the same supplier type as the refresh.
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier(printInfoDTO.getOrgId(), orgNum, modelId));
        // 存在基点时标记为浮动并缓存浮动方向
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Any position with at least one base point marks the DTO as floating, which later
            // makes setSheetValue rebuild the layout. Each base point's direction is passed to
            // cacheFloatType.
            if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                	printInfoDTO.setFloat(true);
                	AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        // Floating is then run with false as its first argument for the given organization number.
        impl.setPeriodSupplier((IRelaMembSupplier) new PeriodRelaMembSupplier(modelNumber, fyDy.getString(NUMBER), periodDy.getString(NUMBER), scene.getString(NUMBER)));
        // 自动浮动
        impl.autoFloat(false, orgNum);
	}

	/**
	 * 生成报表 cellValues、clearValues集合实例
	 * @param printInfoDTO
	 * @param tmplModel
	 * @param sheet
	 * @param year
	 * @param period
	 * @param report
	 * @param currentOrg
	 * @return
	 */
	private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(PrintInfoDTO printInfoDTO,TemplateModel tmplModel,Sheet sheet, DynamicObject year,
			DynamicObject period, DynamicObject report, DynamicObject currentOrg) {
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Map<String, Object>> cellFValues = new ArrayList<>(10);
        // Only cells with a formula produce entries. Each entry is a map with r, c and, when
        // known, v.
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e;

                e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                // Formulas starting with rpt are resolved by the export service using the
                // template, year, period, report and organization.
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
					cellValue = reportMultiExportService.dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Keeps the text from index 5 up to, but excluding, the last character, then
                    // appends a space and the organization name.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + currentOrg.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    // Same slice, followed by a space, the year name and the period name with no
                    // space between them.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + year.getString("name") + period.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
					cellValue = reportMultiExportService.dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                	//取数公式单独存放
                	cellFValues.add(e); 
                	// Account formulas go to the second list. Their value is kept only for
                	// multidimensional data-domain cells; otherwise the entry has no v key.
                	if (cell.isMdDataDomain())e.put("v", cell.getValue());
                } 
                // Only the weave formulas above yield text, and an empty result adds nothing.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
				// When the report is not saved by dimension, every formula cell also contributes
				// its current value.
				if (!printInfoDTO.isSaveByDim()) {
					e = new HashMap<>(3);
					e.put("r", cell.getRow());
					e.put("c", cell.getCol());
					e.put("v", cell.getValue());
					cellValues.add(e);
				}			
			}
        });
		Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = Pair.onePair(cellValues, cellFValues);
        return pair;
    }
	
	/**
	 * Builds the list of cells to blank before refresh. It holds the multidimensional data-domain
	 * cells of each sheet when the report is saved by dimension, plus every column of each empty
	 * row in the first sheet. Each entry is r, c and a null v.
	 */
	private List<Map<String, Object>> clearMdDataDomainValue(PrintInfoDTO printInfoDTO,SpreadManager spreadModel) {
        List<Map<String, Object>> eValues = new ArrayList<>(10);
        //清空hold及以下数据
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {
		        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
		        	if (printInfoDTO.isSaveByDim()) {
            	    	 if(cell.isMdDataDomain()){
	                         Map<String, Object> e1 = new HashMap<>(3);
	                         e1.put("r", cell.getRow());
	                         e1.put("c", cell.getCol());
	                         e1.put("v", null);
                             eValues.add(e1);	   	    	           
	       	    	         }
            	     }	
		        });
		        //清空空行的数据
	            Sheet sheet = spreadModel.getBook().getSheet(0);
	            for (int row = 0; row < sheet.getMaxRowCount(); row++) {
	                // Rows that are missing (null) are not blanked; only rows that exist but are
	                // empty are.
	                if (sheet.getRow(row) != null && sheet.getRow(row).isEmpty()) {
	                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
	                        Map<String, Object> e = new HashMap<>(3);
	                        e.put("r", row);
	                        e.put("c", col);
	                        e.put("v", null);
	                        eValues.add(e);
	                    }
	                }
	            }
	        }
        return eValues;
    }
	
	
    /**
     * 
     * @param orgId
     * @param orgNum
     * @param modelId
     * @return
     */
	protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum, Long modelId) {
		// Raw cast to the generic supplier type. Subclasses can override this protected method to
		// change how organization members are resolved.
		return (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
	}
	
	/**
	 * 与OLAP相关的业务
	 * @param printInfoDTO
	 * @param spreadjson
	 * @param cellValues
	 * @return
	 */
	public byte[] addSheet2JSONWorkBook(PrintInfoDTO printInfoDTO, String spreadjson,Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        try {
            // Returns null rather than failing when there is no spread JSON or no values, and
            // printReports then skips the DTO.
            if (spreadjson == null || StringUtils.isEmpty(spreadjson) || cellValues == null) {
                return null;
            }
            
            // The payload is Base64 of gzip-compressed UTF-8 JSON.
            String reportJson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), StandardCharsets.UTF_8);
            // OrderedField keeps keys in document order, which floatSpreadJson depends on when it
            // walks row keys in sequence.
            JSONObject reportObject = JSON.parseObject(reportJson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) reportObject.get("sheets");
             // Every sheet gets the same clear and fill lists.
             for (Map.Entry<String, Object> k : sheets.entrySet()) {
             	JSONObject sheet = (JSONObject) k.getValue();
             	setSheetValue(printInfoDTO, sheet, cellValues);
             }
             return reportObject.toJSONString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including corrupt or wrongly prefixed data, becomes a system error for
            // the whole getPrintUrls call.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

	/**
	 * Writes one sheet's values into its JSON dataTable. Steps: optional float relayout, the clear
	 * list p1, the fill list p2, then formula and zero cleanup. Keys are decimal strings, so an
	 * entry with r 3 and c 5 writes dataTable["3"]["5"].value.
	 */
	private void setSheetValue(PrintInfoDTO printInfoDTO, JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        // A sheet without a dataTable is left as it is.
        if (dataTable == null) {
            return;
        }
        //浮动处理
        if(printInfoDTO.isFloat()) {
	        // When relayout reports deleted rows or columns, every value in the table is removed,
	        // so only values from the two lists remain.
	        Map<String, List<String>> deleteData = floatSpreadJson(dataTable,sheet);
			if(deleteData!=null && !deleteData.isEmpty()) {
	            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
	                for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
	                    ((JSONObject) cellEntry.getValue()).remove("value");
	                }
	            }
			 }
        }
        // Compared with the audit trial member resolved by initAuditMember.
        boolean isADJE = audittrial.getString(NUMBER).equals("ADJE");
        for (Map<String, Object> val : values.p1) {
        	//保存维度数据方式保存 ADJE 每次做clear
        	int rowIndex = (int)val.get("r");
            int colIndex = (int)val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            // Clear entries touch only cells that already exist; missing rows or cells are
            // skipped.
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            // Saved by dimension with ADJE, the value is always overwritten, becoming null when v
            // is absent. Otherwise only entries holding a v key, including an explicit null,
            // change the cell.
            if(printInfoDTO.isSaveByDim()) {
            	if(isADJE) {
            		cell.put("value", val.get("v"));          		
            	}else {
            		if (val.containsKey("v"))cell.put("value", val.get("v")); 
            	}
            }else {
                cell.put("value", val.get("v"));            	
            }
        }
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int)val.get("r");
            int colIndex = (int)val.get("c");
            String rowKey = String.valueOf(rowIndex);
            // Fill entries create any missing rows and cells.
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }
            // 字符和数字转换的问题处理
            if (val.get("v") != null) {
                // Strings that are equal after trimming keep the existing value, so a cell holding
                // "1 " is not replaced by "1".
                if (cell.get("value") instanceof String && val.get("v") instanceof String && cell.get("value").toString().trim().equals(val.get("v").toString().trim())){
                    continue;
                }
            }
            // Saved by dimension, a null fill value blanks the cell; otherwise a null leaves the
            // cell unchanged.
            if(printInfoDTO.isSaveByDim()) {
            	cell.put("value", val.get("v"));	
        	}else {
        		if(val.get("v") != null) {
        			cell.put("value", val.get("v"));	
        		}
        	}
        }
        // Formula numbers come from FormulaConfig. The formula text is lowercased but these
        // numbers are not, so only lowercase entries can match.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = s -> {
            for (String number : numbers) {
                if (s.contains(number)) {
                    return true;
                }
            }
            return false;
        };
        // Cleanup pass: matching formulas are dropped so the printed sheet shows the filled value.
        // For template DTOs, an Integer 0 value is removed, leaving the cell blank.
        dataTable.forEach((r,p) -> {
        	if (p != null) {
				((JSONObject)p).forEach((c,v) ->{
                    if(v!=null){
                    	 Object formula = ((JSONObject)v).get(FORMULA);
                         Object value = ((JSONObject)v).get(VALUE);
                         if (formula !=null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                             ((JSONObject)v).remove(FORMULA);
                         }
                         if(!printInfoDTO.isReport() && value instanceof Integer && (int)value == 0) {
                        	 ((JSONObject)v).remove(VALUE);
                         }
                    }
				});
        	}
		});
        if(printInfoDTO.isFloat()) {        	
	        // floatSpreadJson refilled this same object in place, and it is put back under
	        // dataTable.
	        data.put("dataTable", dataTable);
        }
        // The float areas belong to one report, so the thread cache entry is cleared after each
        // sheet and the next report cannot pick them up.
        ThreadCache.remove("floatarea"); // 清理自动浮动缓存
    }
	
    /**
     * javaScrpit:floatSpreadJson处理
     * @param dataTable
     */
	@SuppressWarnings("unused")
	protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable,JSONObject sheet) {
        // Reads the float areas from the thread cache entry floatarea. With none, nothing moves
        // and an empty map is returned.
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        if (serialStr == null) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>)serialStr;
        // For column floats the table is transposed in place, so the loop below treats columns as
        // rows.
        dataTable = transposeTable(dataTable, floatAreas);
        JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
        int allFloatSize = 0;
        int anti_lastEndIndex = 0;
        int lastEndIndex = 0;
        // Areas are processed in list order. Each area that is not hasFloat rewrites the rows from
        // the previous area's end up to its own end into copydataTable.
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            // Areas flagged hasFloat only report their deleted indexes under r or c; their rows
            // are not moved here.
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList<>(16);
                for (Integer index : floatArea.getDeledata()) {
                    deleteData.add(String.valueOf(index));
                }
                String key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
            } else {
                // The area's last original row is the model for every row added beyond the
                // original span.
                JSONObject copyRow = dataTable.getJSONObject(String.valueOf(floatArea.getOriginalendIndex()));
                if (copyRow == null) {
                    // Without the template row there is nothing to copy. Any transposition is
                    // undone and the table is returned otherwise untouched.
                    transposeTable(dataTable, floatAreas);
                    return deleteDatas;
                }
                // Serialized once, so each added row is parsed into a fresh, independent copy.
                String copyRowJson = copyRow.toJSONString();
                int floatfixIndex = 0;
                int fixIndex = 0;
                for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                    int anti_row = Integer.parseInt(entry.getKey());
                    // Rows after the previous area and before this one, plus row 0 for the first
                    // area, keep their order and move to lastEndIndex plus a running offset.
                    if ((anti_row < floatArea.getOriginalStartIndex() && anti_row > anti_lastEndIndex) || (anti_row == 0 && anti_lastEndIndex == 0)) {
                        copydataTable.put(String.valueOf(lastEndIndex + fixIndex), entry.getValue());
                        fixIndex++;
                    } else if (anti_row == floatArea.getOriginalStartIndex()) {
                        // Example for a first area with start 3, end 4 and floatSize 5: rows 0 to
                        // 2 stay at 0 to 2, and rows 3 and 4 stay at 3 and 4. Copies of row 4 fill
                        // 5 to 7, and lastEndIndex becomes 8, so later rows shift down by three.
                        for (int i = 0; i < floatArea.getFloatSize(); i++) {
                            int index = lastEndIndex + fixIndex + floatfixIndex + i;
                            // Original rows of the area are copied while they last; after the end
                            // row, copies of the model row fill the rest of the float size. Rows
                            // after the start are therefore never matched on their own.
                            if (anti_row >= floatArea.getOriginalStartIndex() && anti_row <= floatArea.getOriginalendIndex()) {
                                copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                                anti_row++;
                            } else {
                                JSONObject value = JSON.parseObject(copyRowJson, Feature.OrderedField);
                                copydataTable.put(String.valueOf(index), value);
                            }
                        }
                    }
                }
                anti_lastEndIndex = floatArea.getOriginalendIndex();
                allFloatSize += floatArea.getFloatSize();
                // The next area's output starts after everything written so far.
                lastEndIndex = lastEndIndex + fixIndex + floatArea.getFloatSize() + floatfixIndex;
            }
        }
        //区域分区调整
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        // Merged cell spans are adjusted for the same float areas.
        Object spansObj = sheet.get("spans");
        fservice.doAdjust(spansObj);
    	
        int endFixIndex = 0;
        for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
            int anti_row = Integer.parseInt(entry.getKey());
            // Rows after the last moved area follow the last written index. If no area was moved,
            // every row is renumbered from 0 in its existing order.
            if (anti_row > anti_lastEndIndex || anti_lastEndIndex == 0) {
                copydataTable.put(String.valueOf(lastEndIndex + endFixIndex), entry.getValue());
                endFixIndex++;
            }
        }
        // Turns the rebuilt table back for column floats and copies it into the caller's dataTable
        // object.
        copydataTable = transposeTable(copydataTable, floatAreas);
        dataTable.clear();
        dataTable.putAll(copydataTable);
        return deleteDatas;

    }

    /**
     * 列式浮动情况下 若列式浮动，务必转置二维数组
     *
     * @param dataTable
     * @param floatAreas
     */
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Only the first area's direction is checked. If it is not a column float, the table is
        // returned unchanged.
        if (floatAreas == null || floatAreas.isEmpty() || !floatAreas.get(0).isCol()) {
            return dataTable;
        }
        JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                // Swaps the keys, so {"0":{"2":a},"1":{"2":b}} becomes {"2":{"0":a,"1":b}}.
                Object o = transPoseTable.get(colEntry.getKey());
                if (o != null) {
                    ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                } else {
                    JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
                    transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                    transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                }
            }
        }
        ArrayList<String> keys = new ArrayList<>(16);
        keys.addAll(transPoseTable.keySet());
        // Outer keys are sorted numerically, so "10" follows "9". Inner keys keep the order in
        // which the rows were visited.
        keys.sort(Comparator.comparing(Integer::valueOf));
        JSONObject sortdataTable = new JSONObject(true);
        for (String key : keys) {
            sortdataTable.put(key, transPoseTable.get(key));
        }
        // The argument is refilled in place and returned, so callers see the transposed table
        // through their own reference.
        dataTable.clear();
        dataTable.putAll(sortdataTable);
        return dataTable;
    }
		
    /**
	 * 根据文件名和字节数组生成URL
	 * @param fileName
	 * @param bytes
	 * @return
	 */
	private String generatePDFUrl(String fileName, byte[] bytes) {
		InputStream excelStream = new ByteArrayInputStream(bytes);
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The bytes are the merged spread JSON, read back as a UTF-8 string.
		String json = SpreadUtils.getStrFromInsByCode(excelStream, StandardCharsets.UTF_8);
		logger.info("打印接口 -- 生成打印报表url:json:"+json);
		String pdfURL = "";
		ByteArrayOutputStream out = null;
		try {
	        // SpreadUtils turns the JSON into the bytes stored under fileName.pdf with the timeout
	        // expiry.
	        out = SpreadUtils.getByteArrayOutputStream(json);
			logger.info("打印接口 -- 生成打印报表url:out:"+out.toString());
	        pdfURL = cache.saveAsUrl(fileName + ".pdf", out.toByteArray(), timeout); 
	        logger.info("打印接口 -- 生成打印报表url:pdfURL:"+pdfURL);
        } catch (Exception e) {
            // Failures are logged and an empty URL is returned, which getPDFUrls still adds under
            // the key.
            logger.error(e);
        } finally {
			// Both streams are closed even when conversion fails; a close error is only logged.
			try {
	    		if (out != null) {
					out.close();
				}
                excelStream.close();		                        		
            } catch (IOException e) {
                logger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
		return pdfURL;
	}
	
	/**
	 * 根据Mmap生成URLMap
	 * @param outMaps
	 * @return
	 */
	private Map<String, String> getPDFUrls(Map<String, byte[]> outMaps) {
		Map<String, String> urlMap = Maps.newHashMap();
		outMaps.forEach((key,bytes) -> {
			// Zero-length byte arrays get no URL. Any other entry is added, even when its URL is
			// empty.
			if (bytes.length == 0) {
				return;
            }
			String url = generatePDFUrl(key, bytes);
			urlMap.put(key, url);
		});
		return urlMap;
	}	
	
	/**
	 * Maps member id and scope, joined as "id#scope", to the resolved filter member. It lives for
	 * the whole request, so a page default member is resolved once across all reports.
	 */
	Map<String,IDimMember> membCache = new HashMap<>(16);
	/**
	 * 初始化报表过滤维度
	 * @param spm
	 */
	protected void initSpreadFilter(SpreadManager spm, TemplateModel template, DynamicObject orgDy) {
		FilterView spmFilter = spm.getFilter();
		// Without a stored filter, one is built from the template. With a stored filter, only the
		// audit trial and process page members are replaced.
		if (spmFilter == null) {
			ViewPointDimDomain view = new ViewPointDimDomain();
			PageDimDomain page = new PageDimDomain();

			IDimension dim = null;
			IDimMember member = null;
			boolean isViewEntity = false;
			// isViewEntity is true when the organization dimension appears among the view, page or
			// page property dimensions. It decides which currency getCommonFilter uses.
			Predicate<String> testEntity = s -> {
				return s.equals("bcm_entitymembertree");
			};

			for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
				String entityNumber = v.getDimension().getMemberEntityNumber();
				if (testEntity.test(entityNumber)) {
					isViewEntity = true;
				}
			}
			for (PageDimensionEntry v : template.getPageDimensionEntries()) {
				String entityNumber = v.getDimension().getMemberEntityNumber();
				if (testEntity.test(entityNumber)) {
					isViewEntity = true;
				}
			}
			for (PageDimPropEntry v : template.getPagePropEntries()) {
				String entityNumber = v.getDimension().getMemberEntityNumber();
				if (testEntity.test(entityNumber)) {
					isViewEntity = true;
				}
			}

			// Viewpoint dimensions keep the template's members unchanged.
			for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
				dim = ObjectConvertUtils.toIDimension(v.getDimension());
				member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
				logger.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
				dim.addMember(member);
				view.addDimension(dim);
			}

			// Holds scenario, year, period, currency and the current organization, keyed by
			// dimension entity number.
			JSONObject dims = collectDimensionInfo(orgDy, isViewEntity);

			for (PageDimensionEntry v : template.getPageDimensionEntries()) {
				dim = ObjectConvertUtils.toIDimension(v.getDimension());
				String entityNumber = v.getDimension().getMemberEntityNumber();
				// Dimensions found there take the request's member. The organization dimension is
				// always found, because collectDimensionInfo adds it.
				if (dims.containsKey(entityNumber)) {
					JSONObject item = (JSONObject) dims.get(entityNumber);
					Member m = new Member();
					m.setName(item.getString(NAME));
					m.setNumber(item.getString(NUMBER));
					member = ObjectConvertUtils.toDimMember(m, dim);
				} else {
					if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
						throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置！","ReportPrintMsServiceImpl_1", FI_BCM_FORMPLUGIN, new Object[0]));
					}
					// Other page dimensions need at least one default member, and the first one is
					// used.
					Member vMemb = v.getMembers().get(0);
					if ("bcm_processmembertree".equals(entityNumber)) {
						Member m = vMemb;
						member = getMember(m, dim);
						// Process and audit trial keep the resolved member but take the number of
						// the request's process or audit trial.
						member.setNumber(process.getString(NUMBER));
						logger.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
					} else if ("bcm_audittrialmembertree".equals(entityNumber)) {
						Member m = vMemb;
						member = getMember(m, dim);
						member.setNumber(audittrial.getString(NUMBER));
					} else {
						Member m = vMemb;
						member = getMember(m, dim);
					}
					// Cached under the default member's id and scope, so getMember returns it
					// directly next time.
					membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
				}
				dim.addMember(member);
				page.addDimension(dim);
			}

			for (PageDimPropEntry v : template.getPagePropEntries()) {
				dim = ObjectConvertUtils.toIDimension(v.getDimension());
				if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
					JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
					Member m = new Member();
					m.setName(item.getString(NAME));
					m.setNumber(item.getString(NUMBER));
					member = ObjectConvertUtils.toDimMember(m, dim);
					dim.addMember(member);
				} else {
					// Property dimensions not supplied by the request take the first member
					// matching the template's properties. With no match, the dimension is added
					// without a member.
					DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(),v.getAllMembProperties(), v.getDimension());
					if (members != null && members.size() > 0) {
						Member m = new Member();
						m.setName(members.get(0).getString(NAME));
						m.setNumber(members.get(0).getString(NUMBER));
						member = ObjectConvertUtils.toDimMember(m, dim);
						dim.addMember(member);
					}
				}
				page.addDimension(dim);
			}
			spm.setFilter(new FilterView(view, page));
		} else {
			// For a stored filter, the audit trial and process page dimensions are reset to a
			// single member built from the request's row; the others stay as saved.
			for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
				if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
					dimension.getMembers().clear();
					DimMember dimMember = new DimMember(audittrial.getString(NAME), audittrial.getString(NUMBER),
							null, dimension);
					dimension.addMember(dimMember);
				} else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
					dimension.getMembers().clear();
					DimMember dimMember = new DimMember(process.getString(NAME), process.getString(NUMBER),
							null, dimension);
					dimension.addMember(dimMember);
				}
			}
		}
	}
	
	/**
	 * 根据成员范围转换成可以筛选的成员
	 * 
	 * @param m
	 * @param dim
	 * @return
	 */
	protected IDimMember getMember(Member m, IDimension dim) {
		int scope = m.getScope();
		long memberid = m.getId();
		IDimMember member = null;
		String key = memberid + "#" + scope;
		// Cache hits return before any query.
		if (membCache.containsKey(key)) {
			return membCache.get(key);
		}

		// 非常规成员
		if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {// 私有组、共享组
			// 取直接下级
			QFilter qf = new QFilter("parent", "=", memberid);
			// Scope 20 or 40 resolves to the first direct child in level and dseq order, or null
			// when there is none.
			DynamicObject dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf });
			if (dot != null) {
				member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString(NAME), dim);
			}

			return member;
		} else if (scope == RangeEnum.VALUE_60.getValue()) { // 常规的同级
			QFilter qf = new QFilter(ID, "=", memberid);
			DynamicObject dot = this.queryOne(m.getDataEntityNumber(), "parent", new QFilter[] { qf });
			if (dot != null) {
				long parentid = dot.getLong("parent");
				QFilter qf1 = new QFilter("parent", "=", parentid);
				QFilter qf2 = new QFilter(ID, "!=", memberid);
				dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf1, qf2 });
			}
			if (dot != null) {
				member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
			}

			return member;
		} else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
			// 全部下级成员和全部末级成员
			String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), LONG_NUMBER, new QFilter[] { new QFilter(ID, "=", m.getId()) }).getString(LONG_NUMBER);
			// Scopes 90 and 110 search the member and everything under its long number, so A!B
			// matches A!B and A!B!C. The search is limited to leaves for 90 and to non-leaves for
			// 110.
			DynamicObject dot = this.queryOne(m.getDataEntityNumber(),"id,name,number,simpleName",
			new QFilter[] { new QFilter("longnumber", "like", pLongNum + "!" + "%").or("longnumber", "=", pLongNum),
					new QFilter(MODEL, "=", modelId),
					new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue()) });
			if (dot != null) {
				member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
			}
			return member;
		} else {
			// Any other scope uses the given member's own name and number.
			member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
		}

		return member;
	}
    /**
     * 获取一条记录
     * 
     * @param entityName
     * @param selectFields
     * @param filters
     * @return
     */
	private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		// Fetches at most one row, ordered by level then dseq, so the shallowest first-sequenced
		// match wins. An empty result gives null.
		DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields,
				filters, "level, dseq", 1);
		return (list.size() == 0) ? null : list.get(0);
	}
	
	/**
	 * 收集维度信息
	 * 
	 * @param orgDy
	 * @param isViewEntity
	 * @return
	 */
	private JSONObject collectDimensionInfo(DynamicObject orgDy, boolean isViewEntity) {
		// Rows from getCommonFilter are keyed by their dimension.membermodel value.
		List<DynamicObject> dims = getCommonFilter(orgDy, isViewEntity);
		JSONObject dimInfoMap = new JSONObject();
		for (DynamicObject dy : dims) {
			Map<String, Object> dimItem = new HashMap<>(16);
			dimItem.put(NAME, dy.getString(NAME));
			dimItem.put(NUMBER, dy.getString(NUMBER));
			dimItem.put(ID, dy.getLong(ID));
			dimInfoMap.put(dy.getString("dimension.membermodel"), JSON.toJSON(dimItem));
		}
		String orgName = orgDy.getString(NAME);
		String orgNumber = orgDy.getString(NUMBER);
		long orgId = orgDy.getLong(ID);
		Map<String, Object> dimItem = new HashMap<>(16);
		dimItem.put(NAME, orgName);
		dimItem.put(NUMBER, orgNumber);
		dimItem.put(ID, orgId);
		// The current organization is always added under the entity tree key, replacing any
		// earlier entry there.
		dimInfoMap.put("bcm_entitymembertree", JSON.toJSON(dimItem));
		return dimInfoMap;
	}

	/**
	 * 获取情景、年、期间、货币
	 * 
	 * @param orgDy
	 * @param isViewEntity
	 * @return
	 */
	private List<DynamicObject> getCommonFilter(DynamicObject orgDy, boolean isViewEntity) {
		// 年、期间、情景默认赋值
		DynamicObject year = fyDy;
		DynamicObject period = periodDy;
		DynamicObject currency;
		DynamicObject scence = scene;
		// For EC or DC, the currency is the organization's own currency when the template shows
		// the organization dimension. Otherwise it is the EC or DC member itself.
		if (currencyDy.getString(NUMBER).equals("EC")
				|| currencyDy.getString(NUMBER).equals("DC")) {
			String cyNumber = isViewEntity ? orgDy.getString("currency.number")
					: currencyDy.getString(NUMBER);
			// Misses are queried by number within the model and stored, so later reports reuse the
			// row.
			if (cyNumber2Dy.get(cyNumber) == null) {
				QFilter f = new QFilter(NUMBER, "=", cyNumber);
				f.and(new QFilter(MODEL, "=", modelId));
				currency = QueryServiceHelper.queryOne("bcm_currencymembertree",commonSelectProperties, new QFilter[] { f });
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}
		} else {
			String cyNumber = currencyDy.getString(NUMBER);
			if (cyNumber2Dy.get(cyNumber) == null) {
				// Other currencies are fetched by the request currency's id and cached by its
				// number.
				currency = QueryServiceHelper.queryOne("bcm_currencymembertree",
						commonSelectProperties, new QFilter[] { new QFilter(ID, "=", currencyDy.getLong(ID)) });
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}
		}
		List<DynamicObject> dys = new ArrayList<>(10);
		dys.add(scence);
		dys.add(year);
		dys.add(period);
		dys.add(currency);
		return dys;
	}
    
	/**
     * 初始化参数日志
     * @return
     */
    private String getLogInitParam() {    	
    	// Needs initParam to have resolved every row, since each one is dereferenced here.
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append("--- initParam ---").append(System.lineSeparator())
    	.append("fyId:").append(fyDy.getLong(ID)).append(" ")
    	.append("scenarioId:").append(scene.getLong(ID)).append(" ")
    	.append("periodId:").append(periodDy.getLong(ID)).append(" ")
    	.append("currencyId").append(currencyDy.getLong(ID)).append(" ")
    	.append("audittrial").append(audittrial.getLong(ID)).append(" ")
        .append("process").append(process.getLong(ID));
    	return stringBuilder.toString();
    }
    
    /**
     * 入参日志
     * @param orgs
     * @param templateIds
     * @param isOnlyReport
     * @return
     */
    private String getLogEnterParam(Map<Long,Integer> orgs, List<Long> templateIds, Boolean isOnlyReport) {
    	// Built from the raw request values before any lookup, so it is logged even when
    	// initialization fails later.
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append("--- enterParam ---").append(System.lineSeparator())
    	.append("modelId:").append(modelId).append(" ")
    	.append("fyId:").append(fyId).append(" ")
    	.append("scenarioId:").append(scenarioId).append(" ")
    	.append("periodId:").append(periodId).append(" ")
    	.append("currencyId").append(currencyId).append(" ")
    	.append("viewDataunit").append(viewDataunit).append(" ")
    	.append("isOnlyReport").append(isOnlyReport).append(" ")
    	.append("templateIds").append(templateIds.toArray())
    	.append("orgs").append(orgs.toString());
    	return stringBuilder.toString();
    }
}
