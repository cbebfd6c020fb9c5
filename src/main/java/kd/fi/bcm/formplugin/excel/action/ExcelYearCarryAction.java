package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.CarryConfirmModel;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description : 年初结转功能
 */
public class ExcelYearCarryAction extends AbstractExcelAction {

	/**
	 * logger
	 */
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());
	private static final String NUMBER = "number";

	/**
	 * 基础维度
	 */
	private static final String scenario = "scenario";
	/**
	 * These three keys are used three ways: as filter keys in the organization query, as the first
	 * element of each pair from getDimensionPairList, and as the case labels in
	 * handleTemplateViewPageDim. Changing one value affects all three uses at once.
	 */
	private static final String year = "year";
	private static final String period = "period";

	/**
	 * The map is kept by the base class as param and read by every method here. getModelId expects
	 * modelId to be stored as a Long, and getModelNumber expects modelNumber to be present.
	 */
	public ExcelYearCarryAction(Map<String, Object> param) {
		super(param);
	}

    /**
     * 获取年初结转可录入模板列表和组织范围
     * @return
     */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate() {
        Long yearId = getYearId();
        Long periodId = getPeriodId();
        Long modelId = getModelId();
        Long scenarioId = getScenarioId();
        String yearNumber = getYearNumber();
        // The scheme id and number are passed together as one pair to the organization query
        // below, so both should describe the same consolidation scheme.
        Long cslschemeId = LongUtil.toLong(param.get("cslschemeId"));
        String cslschemeNum = StringUtil.toString(param.get("cslschemeNum"));
        // 组织范围过滤项
        List<Long> orgIds = (List<Long>) param.get("entityIds");
        // 模板范围过滤项
        List<Long> filterTempIds = (List<Long>) param.get("templateIds");
        // Assigned in both branches of the template-range check further down, so the null here is
        // never read.
        Set<Long> templateIds = null;
        String strModelId = StringUtil.toString(getModelId());
        // filter数据准备
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", strModelId);
        param.setCslScheme(org.apache.commons.lang3.tuple.Pair.of(cslschemeId, cslschemeNum));
        param.set(year, yearNumber);
        param.set(period, periodId);
        param.set(scenario, scenarioId);
        // 获取机构范围
        DynamicObjectCollection orgs = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
        OrgServiceHelper.dealNoMergeOrgs(orgs, modelId, scenarioId, yearId, periodId, null);
        // 如果不选组织范围，则给出全部模型下组织
        if (null == orgIds || orgIds.size() == 0) {
        	// With no organization filter, every row from the query is a candidate. For example,
        	// rows with ids 11 and 12 give orgIds [11, 12].
        	orgIds = orgs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        }
        //换成写权限的成员,管理员忽略维度权限
        Set<Long> rightOrgIds = new HashSet<>(16);
        // A model administrator gets every candidate id as writable without a permission lookup.
        // Other users go through the write-permission match on the entity dimension.
        boolean isAdmin = MemberPermHelper.isModelAdmin(modelId);
        if(isAdmin){
            rightOrgIds = orgIds.stream().collect(Collectors.toSet());
        }else{
        	QFilter filter = new QFilter("model", QCP.equals, modelId);
    		filter.and("number", QCP.equals, PresetConstant.ENTITY_DIM);
    		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{filter});
            // If the model has no entity dimension row, 0 is passed as the dimension id instead of
            // failing at this point.
            long dimensionId=dimension==null?0L:dimension.getLong("id");
            rightOrgIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds);
        }
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        // Only query rows whose primary key is among the writable ids are kept. An id the user
        // requested but the organization query did not return is therefore dropped, even when it
        // is writable.
        for(Iterator iterator = orgs.iterator(); iterator.hasNext();) {
          DynamicObject org = (DynamicObject) iterator.next();
          if(rightOrgIds.contains(LongUtil.toLong(org.getPkValue()))) {
            orgsList.add(org);
          }
        }
		// 获取模板范围
		if (CollectionUtils.isNotEmpty(filterTempIds)) {  //如果有模板过滤
			// The requested ids are copied into a new set, so the removeAll below changes this set
			// and not the list in the request.
			templateIds = new HashSet<>(filterTempIds.size());
			templateIds.addAll(filterTempIds);
		} else { // 获取模板范围
			templateIds = TemplateRangeService.getAllTemplateIdByModel(getModelId());
		}
		// getPerm lists the templates the user is denied. It is empty for model managers, in which
		// case nothing is removed.
		Set<Long> perm = getPerm(modelId);
		if (!perm.isEmpty()) {
			// 剔除掉无权限的模板
			templateIds.removeAll(perm);
		}
		// Builds one node per kept organization, each holding only the templates that pass the
		// distribution, range, catalog-permission and template-state checks.
		List<YearCarryTemplate> temps = buildCollectDataNodes(orgsList, templateIds);
		//填充年初结转状态
		fillCarryStatus(temps,rightOrgIds);
		return temps;
    }

    /**
     * 查询年初结转的期间设置
     * @return
     */
    public ExcelApiOutput yearCarryPerform(){
        Long yearId = getYearId();
        Long modelId = getModelId();
        Long sceneId = getScenarioId();
        Long periodId = getPeriodId();
        // dseq gives the order of fiscal years. Only that column of the chosen year is needed, to
        // find its predecessor.
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", "=", yearId) });
        if (yearobj == null) {
            return new ExcelApiOutput(false, ResManager.loadKDString("当前所选财年不存在。", "ExcelYearCarryAction_1",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            // The previous year is the model member with a number starting with FY and the largest
            // dseq below the chosen year's. For example, with a chosen dseq of 5 and members at 3
            // and 4, the one at 4 is taken. Only one row is fetched.
            QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
            QFilter modelqfilter = new QFilter("model", "=", modelId);
            QFilter numberqf = new QFilter("number", "like", "FY%");
            DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id",
                    new QFilter[] { seqqfilter, modelqfilter, numberqf }, "dseq desc", 1);
            if (lastyearobj != null && lastyearobj.size() != 0) {
                Set<String> filterPeriods = new HashSet<>();
                // When CM012 is on, the proposed periods are limited to periods whose data status
                // row is A for every selected organization.
                boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(),"CM012");
                if(isEnable) {
                    // 组织数据
                    List<String> orgNumbers = (List<String>) param.get("entityNumbers");
                    // 期间状态过滤项
                    QFilter qfModel = new QFilter("model", QCP.equals, modelId);
                    QFilter qfOrg = new QFilter("orgnumber", QCP.in, orgNumbers);
                    QFilter qfScenario = new QFilter("scenario", QCP.equals, sceneId);
                    QFilter qfYear = new QFilter("year", QCP.equals, yearId);
                    // Only rows with datastatus A are counted. Each remaining row adds its period
                    // number to its organization's set.
                    QFilter qfStatus = new QFilter("datastatus", QCP.equals, "A");
                    QFilter [] qFilters = {qfModel, qfOrg, qfScenario, qfYear, qfStatus};
                    DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity",
                            "id, orgnumber, datastatus, entrystatus, period.number", qFilters);
                    Map<String, Set<String>> orgPeriodNums = new HashMap<>(16);
                    for (DynamicObject periodDyn : doc) {
                        String orgNumber = periodDyn.getString("orgnumber");
                        orgPeriodNums.putIfAbsent(orgNumber, new HashSet<>());
                        orgPeriodNums.get(orgNumber).add(periodDyn.getString("period.number"));
                    }
                    // Every requested organization must have at least one such row. For example,
                    // three requested numbers with rows for only two give map size 2 against list
                    // size 3, and the call fails.
                    if (orgPeriodNums.size() != orgNumbers.size()) {
                        return new ExcelApiOutput(false, ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。",
                                "ExcelYearCarryAction_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        // Computes the intersection of all organizations' period sets. For
                        // example, {M01,M02,M03} and {M02,M03,M04} leave {M02,M03}. The first set
                        // is taken by reference and then shrunk by retainAll. The loop stops early
                        // once the intersection is empty.
                        Set<String> includes = new HashSet<>();
                        boolean isStartCal = false;
                        for (Set<String> value : orgPeriodNums.values()) {
                            if (isStartCal && includes.size() == 0) {
                                break;
                            }
                            if (!isStartCal) {
                                includes = value;
                                isStartCal = true;
                            } else {
                                includes.retainAll(value);
                            }
                        }
                        // No period is open in all the selected organizations at once, so nothing
                        // can be proposed.
                        if (includes.size() == 0) {
                            return new ExcelApiOutput(false, ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。",
                                    "ExcelYearCarryAction_3", "fi-bcm-formplugin", new Object[0]));
                        }
                        filterPeriods.addAll(includes);
                    }
                }
                String modelNum = getModelNumber();
                // The selected period's number is the lower bound. Target periods whose number
                // sorts before it are removed below.
                String periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
                QFilter modelFilter = new QFilter("model", QCP.equals, modelId)
                        .and("scenario", QCP.equals, sceneId).and(new QFilter("year", QCP.equals, yearId));
                // Finds a saved carry map for the same model, scenario and year. If there is none,
                // the proposal falls back to the scenario's periods further down.
                DynamicObject first = QueryServiceHelper.queryOne("bcm_carrymap", "id", modelFilter.toArray());
                if (first != null){
                    long id =first.getLong("id");
                    // The map's id is added to the filter before the entry query, so that query
                    // reads entries of this map only.
                    modelFilter.and("id", QCP.equals, id);
                    // curperiod is aliased as curperiodid so these rows can be read by insertEntry
                    // in the same way as the period rows queried further down.
                    String selefields = "id,entryentity.curperiod as curperiodid,entryentity.lastscenario,entryentity.lastperiod,entryentity.lastyear ";
                    DynamicObjectCollection carryObj = QueryServiceHelper.query("bcm_carrymap",selefields, modelFilter.toArray(),"entryentity.seq");
                    if (carryObj.size()>0) {
                    	// Removes entries whose current period number sorts before the selected
                    	// one by plain string comparison. When open periods were collected, it
                    	// also removes entries outside them. With M03 selected, M01 and M02 go.
                    	// With filterPeriods {M04}, only M04 can stay.
                    	carryObj.removeIf(car -> {
                        	String cur = MemberReader.findPeriodMemberById(modelNum, car.getLong("curperiodid")).getNumber();
                        	boolean result;
                        	if (filterPeriods.size() == 0) {
                        		result = cur.compareTo(periodNum) < 0;
                        	} else {
                        		result = cur.compareTo(periodNum) < 0 || !filterPeriods.contains(cur);
                        	}
                        	return result;
                        });
                    	// With a saved map, each row keeps its own source scenario and period. The
                    	// source year comes from the first remaining entry, and the map id is
                    	// returned as carryId.
                    	if (carryObj.size() > 0) {
                    		//已完成结转设置
                    		return new ExcelApiOutput(insertEntry(carryObj, yearId, sceneId,
                        			Long.valueOf(carryObj.get(0).getLong("entryentity.lastyear")),true,String.valueOf(id)));
                    	}
                    }
                }
                QFilter filter1 = new QFilter("id", QCP.equals, sceneId);
                // Reads the periods attached to the selected scenario. Their ids are then used to
                // query the matching period members of this model.
                DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter1});
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection periods = dot.getDynamicObjectCollection("sceneperiod");
                periods.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
                QFilter idsFilter = new QFilter("id", "in", ids);
                // The rows are sorted by number and aliased to curperiodid. The last remaining row
                // is therefore the highest period number, which insertEntry uses as the source
                // period.
                DynamicObjectCollection periodCollection = QueryServiceHelper.query("bcm_periodmembertree", "id as curperiodid,number,name",
                		new QFilter[] { new QFilter("model", QCP.equals, modelId), idsFilter }, "number");
                if (periodCollection != null && periodCollection.size() > 0) {
                	// Applies the same lower-bound and open-period filter as for the carry map
                	// entries, but on the period number column.
                	periodCollection.removeIf(car -> {
                    	String cur = car.getString("number");
                    	boolean result;
                    	if (filterPeriods.size() == 0) {
                    		result = cur.compareTo(periodNum) < 0;
                        } else {
                        	result = cur.compareTo(periodNum) < 0 || !filterPeriods.contains(cur);
                        }
                    	return result;
                    });
                	// Without a saved map, the source year is the previous fiscal year found
                	// above, the source scenario is the target scenario, and carryId is empty.
                	if (periodCollection.size() > 0){
                		//已比较期间状态
                		return new ExcelApiOutput(insertEntry(periodCollection, yearId, sceneId,Long.valueOf(lastyearobj.get(0).getLong("id")),false,""));
                	}
                }
                // Reached when neither the carry map nor the scenario's periods leave any period
                // at or after the selected one.
                return new ExcelApiOutput(false, ResManager.loadKDString("不存在明细期间。", "ExcelYearCarryAction_4",
                        "fi-bcm-formplugin", new Object[0]));
            } else {
                return new ExcelApiOutput(false, ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                        "ExcelYearCarryAction_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 年结确认
     * @return
     */
    public ExcelApiOutput yearCarryConfirmOperation(){
    	Map<Long, YearCarryTemplate> yearCarryAllTemplates = new HashMap<>();
    	Map<Long, YearCarryTemplate> yearCarryTemplates = new HashMap<>();
    	// dataCollectTemps holds the JSON text of a YearCarryTemplate list, one element per
    	// organization chosen on the client.
    	Object object = param.get("dataCollectTemps");
    	if(object == null){
            return new ExcelApiOutput(false, ResManager.loadKDString("参数设置有误，请检查。", "ExcelYearCarryAction_16",
                    "fi-bcm-formplugin", new Object[0]));
        }
        List<YearCarryTemplate> dataCollectTemps = JSON.parseArray(object.toString(), YearCarryTemplate.class);
       Long orgid = null;
       // Organizations without templates go to the whole-organization carry, and the others go to
       // the per-template carry. Both maps are keyed by organization id, so a repeated id keeps
       // only its last element.
       for (YearCarryTemplate dataCollectTemp : dataCollectTemps) {
    	   orgid = dataCollectTemp.getOrgId();
    	   if (dataCollectTemp.getTemplates() == null || dataCollectTemp.getTemplates().size() == 0) {
       			yearCarryAllTemplates.put(orgid, dataCollectTemp);
    	   } else {
    		   yearCarryTemplates.put(orgid, dataCollectTemp);
    	   }
       }
    	
       // Starts as success, so a request with an empty list returns success without carrying
       // anything.
       ExcelApiOutput excelApiOutput = new ExcelApiOutput(true);
       if (yearCarryAllTemplates.size() > 0) {
    	   	excelApiOutput = carryOperationInAllTemplates(yearCarryAllTemplates);
       } 
       // 如果全表没有执行成功，则不继续往下执行
       if (excelApiOutput.isSuccess() && yearCarryTemplates.size() > 0) {
    	   	// 有模版选择年初结转
    	    for (Entry<Long, YearCarryTemplate> yearCarryTemplate : yearCarryTemplates.entrySet()) {
    	    	// The first failed organization's output is kept. Otherwise the returned result is
    	    	// that of the last organization processed.
    	    	ExcelApiOutput templateOutput = carryOperationInTemplates(yearCarryTemplate.getKey(), yearCarryTemplate.getValue());
    	    	// The loop does not stop on a failure, so organizations later in the map are still
    	    	// carried after one has failed.
    	    	if (excelApiOutput.isSuccess()) {
    	    		excelApiOutput = templateOutput;
    	    	}
     		}
       } 
		return excelApiOutput;
    }
    
    /**
     * 
     * @Description: 获取特殊设置
     */
    private Map<String, Map<String, List<String>>> getCarrySpecialSetting() {
        // carryId is cast to String, so it has to be stored as text when present. If it is missing
        // or empty, an empty map is returned.
        Object carryId = param.get("carryId");
    	Map<String, Map<String, List<String>>> map = new HashMap<>(16);
    	if (carryId != null && !StringUtils.isEmpty((String)carryId)) {
	    	// key:期间编码，值:key : 源期间编码;值:科目范围
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(carryId), "bcm_carrymap");
				if (dyn != null && dyn.getDynamicObjectCollection("specialentry").size() > 0) {
					DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
					for (DynamicObject carry : carryObjs) {
						// 没有科目范围的设置丢弃
						if (StringUtils.isNotEmpty(carry.getString("accountscope"))) {
							String sourceNum = carry.getDynamicObject("sourceperiod").getString(NUMBER);
							DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
							if (!CollectionUtils.isEmpty(colls)) {
								for (DynamicObject coll : colls) {
									// Builds target period number, then source period number, then
									// a list of account scopes. A row with source M12,
									// before-periods M01 and M02, and scope S adds S under M01→M12
									// and under M02→M12. LinkedHashMap keeps the sources in the
									// order they are first seen.
									map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
									Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
									tem.putIfAbsent(sourceNum, new ArrayList<>());
									tem.get(sourceNum).add(carry.getString("accountscope"));
								}
							}
						}
					}
				}
			}
		return map;
	}
    
    /**
     * 获取操作方式名称
     * @return
     */
    private static final String getOperationBeginningOfTheYear() {
		// Localized operation name that is used both as the log title and inside the log text of
		// the whole-organization carry.
		return ResManager.loadKDString("年初结转", "ExcelYearCarryAction_5",
				"fi-bcm-formplugin", new Object[0]);
	}
    
    /**
     * 操作方式返回
     * @return
     */
    private static final String getOperationStstusSuccess() {
		// Localized suffix appended to each success log entry of the whole-organization carry.
		return ResManager.loadKDString("成功", "ExcelYearCarryAction_6",
				"fi-bcm-formplugin", new Object[0]);
	}


    /**
     * 结转字表数据填充
     * @param collection
     */
    private JSONObject insertEntry(DynamicObjectCollection collection, Long yearId, Long scenarioId, Long lastYearId,boolean haveLastPeriod,String carryId) {
    	// Builds one confirm row per input row with ids, numbers and names resolved through the
    	// member cache. The caller always passes a non-empty collection, which the size-1 indexing
    	// below relies on.
    	String modelNum = getModelNumber();
    	Long lastPeriodId = null;
        Long lastScenarioId = null;
        String lastPeriodNum = "";
        String lastScenarioNum = "";
        String lastPeriodName = "";
        String lastScenarioName = "";
        // The previous-year member is resolved once and shared by every row. The same node
        // variable is then reused for the other lookups.
        IDNumberTreeNode idNumberTreeNode = MemberReader.findFyMemberById(modelNum, lastYearId);
        //获取上一年的财年成员
        String lastYearNum = idNumberTreeNode.getNumber();
        String lastYearName = idNumberTreeNode.getName();
        Long periodId = null;
        idNumberTreeNode = MemberReader.findFyMemberById(modelNum, yearId);
        //获取年的财年成员
        String yearNum = idNumberTreeNode.getNumber();
        String yearName = idNumberTreeNode.getName();
        idNumberTreeNode = MemberReader.findScenaMemberById(modelNum, scenarioId);
        //获取场景成员
        String scenarioNum = idNumberTreeNode.getNumber();
        String scenarioName = idNumberTreeNode.getName();
    	int size = collection.size();
    	// Without a saved map, every row shares one source: the last row of the collection, which
    	// is the highest period number because of the caller's sort, and the target scenario.
    	if (!haveLastPeriod) {
    		lastPeriodId = collection.get(size-1).getLong("curperiodid");
        	lastPeriodNum = collection.get(size-1).getString("number");
        	lastPeriodName = collection.get(size-1).getString("name");
        	lastScenarioId = scenarioId;
        	lastScenarioNum = scenarioNum;
        	lastScenarioName = scenarioName;
    	}
    	
    	List<CarryConfirmModel> carryConfirmModels = new ArrayList<>(size);
    	CarryConfirmModel carryConfirmModel = null;
    	for (DynamicObject obj : collection) {
    		// With a saved map, each row reads its own source period and scenario from its entry
    		// fields, so rows may differ.
    		if (haveLastPeriod) {
    			lastPeriodId = obj.getLong("entryentity.lastperiod");
        		idNumberTreeNode = MemberReader.findPeriodMemberById(modelNum, lastPeriodId);
        		lastPeriodNum = idNumberTreeNode.getNumber();
        		lastPeriodName = idNumberTreeNode.getName();
    			lastScenarioId = obj.getLong("entryentity.lastscenario");
    			idNumberTreeNode = MemberReader.findScenaMemberById(modelNum, lastScenarioId);
    			lastScenarioNum = idNumberTreeNode.getNumber();
    			lastScenarioName = idNumberTreeNode.getName();
    		}
    		carryConfirmModel = new CarryConfirmModel();
            carryConfirmModel.setYearId(yearId);
            carryConfirmModel.setYearNumber(yearNum);
            carryConfirmModel.setYearName(yearName);
            // curperiodid exists in both caller queries through the alias, so this read works for
            // either kind of collection.
            periodId = obj.getLong("curperiodid");
            carryConfirmModel.setPeriodId(periodId);
            idNumberTreeNode = MemberReader.findPeriodMemberById(modelNum, periodId);
            carryConfirmModel.setPeriodNumber(idNumberTreeNode.getNumber());
            carryConfirmModel.setPeriodName(idNumberTreeNode.getName());
            carryConfirmModel.setScenarioId(scenarioId);
            carryConfirmModel.setScenarioNumber(scenarioNum);
            carryConfirmModel.setScenarioName(scenarioName);
            carryConfirmModel.setLastYearId(lastYearId);
            carryConfirmModel.setLastYearNumber(lastYearNum);
            carryConfirmModel.setLastYearName(lastYearName);
            carryConfirmModel.setLastScenarioId(lastScenarioId);
            carryConfirmModel.setLastScenarioNumber(lastScenarioNum);
            carryConfirmModel.setLastScenarioName(lastScenarioName);
            carryConfirmModel.setLastPeriodId(lastPeriodId);
            carryConfirmModel.setLastPeriodNumber(lastPeriodNum);
            carryConfirmModel.setLastPeriodName(lastPeriodName);
            carryConfirmModels.add(carryConfirmModel);
    	}
    	// The client gets carryId (empty when no map was used) and the rows in input order. It
    	// returns both later as carryId and CaryyEntrys.
    	JSONObject returnData = new JSONObject(2);
    	returnData.put("carryId", carryId);
    	returnData.put("entryDatas", carryConfirmModels);
        return returnData;
    }
	
	private Set<Long> getPerm(Long modelId) {
		//模型管理员不剔除任何模板，否则查询用户无权限的模板
		boolean modelManager = MemberPermHelper.isModelManager(modelId);
		Set<Long> set = new HashSet<>();
		if (modelManager) {
			return set;
		}
		// The multimap is keyed by permission type index. Only values under the NO key are
		// collected, so these are the templates the user is denied, and a set keeps each id once.
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
		Collection<Entry<String, Long>> entries = map.entries();
		for (Entry<String, Long> entrie : entries) {
			if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
				set.add(entrie.getValue());
			}
		}
		return set;
	}

	/**
	 * 填充集合
	 * 
	 * @param orgs
	 * @param templateIds
	 * @return
	 */
	private List<YearCarryTemplate> buildCollectDataNodes(DynamicObjectCollection orgs, Set<Long> templateIds) {
		// A user with root permission on the model skips the catalog check, and noPerms stays
		// empty.
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()));
		List<Long> noPerms = new ArrayList<Long>(1);
		if (!adminUserBol) {
			ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
					String.valueOf(getModelId()), RequestContext.get().getUserId());
			// noPerms holds the template catalog ids the user is denied. A template in such a
			// catalog is removed for every organization.
			noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
		}
		// Template models are loaded once for all candidate ids and reused for every organization
		// in the loop.
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(templateIds, getModelId(),
				false);
		List<Pair<String, String>> dimensionPairList = getDimensionPairList();
		List<YearCarryTemplate> temInfoSet = new ArrayList<>(16);
		Long scenarioId = getScenarioId();
		// The scenario name is resolved once and copied onto every node. fillCarryStatus reads it
		// back as the default scene.
		IDNumberTreeNode idNumberTreeNode = MemberReader.findScenaMemberById(getModelNumber(), scenarioId);
		String scenarioName = idNumberTreeNode.getName();
		if (orgs != null) {
			for (DynamicObject org : orgs) {
				Long orgBaseId;
				YearCarryTemplate yearCarryTemplate = new YearCarryTemplate();
				yearCarryTemplate.setOrgNumber(org.getString(NUMBER));
				yearCarryTemplate.setOrgName(org.getString("name"));
				Long orrgId = org.getLong("id");
				yearCarryTemplate.setOrgId(orrgId);
				yearCarryTemplate.setScenarioId(scenarioId);
				yearCarryTemplate.setScenarioName(scenarioName);
				//从模板分发获取范围
				Set<Long> orgIdSet = new HashSet<>(1);
				IDNumberTreeNode node = MemberReader.findMemberById(getModelId().longValue(), "bcm_entitymembertree", orrgId);
				if (node.isShare()) { // 共享传的集合里面需要用源实体ID
					orgBaseId = node.getCopyfromId();
				} else {
					orgBaseId = orrgId;
				}
				// Distribution is looked up with the base id, so a shared member sees the
				// templates distributed to its source.
				orgIdSet.add(orgBaseId);
				// Each organization gets a fresh copy of the candidate ids for the distribution
				// lookup, so the shared set stays untouched across iterations.
				Set<Long> tempIds = new HashSet<>(templateIds.size());
				tempIds.addAll(templateIds);
				Map<Long, Set<Long>> disMaps = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(getModelId(),
						tempIds, orgIdSet);
				disMaps = delNoOrgMember(disMaps, orgIdSet);
				// Maps each distributed source template to the version valid for the selected year
				// and period. The version ids are what get filtered and shown from here on.
				Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), getYearId(),
						getPeriodId(), disMaps.keySet());
				Set<Long> rTempIds = new HashSet<>(source2Right.values());
				for (TemplateModel templateModel : templateModelList) {
					if (!rTempIds.contains(templateModel.getId())) {
						continue;
					}
					// A template is removed when any of scenario, year or period falls outside its
					// range, or when its catalog is denied to the user.
					boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
					if (flag || noPerms.contains(templateModel.getTemplateCatalog().getId())) {
						rTempIds.remove(templateModel.getId());
					}
				}

				// The query keeps templates of this model with usage and status equal to 1, of
				// fixed or dynamic type, and not read-only.
				QFilter qFilter = new QFilter("model", "=", getModelId());
				qFilter.and(new QFilter("id", "in", rTempIds));
				qFilter.and(new QFilter("usage", "=", "1"));
				qFilter.and(new QFilter("templatetype", "in", new String[] {String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())}));
				qFilter.and(new QFilter("status", "=", "1"));
				// 过滤只读报表
				qFilter.and(new QFilter("isonlyread", "=", false));
				DynamicObjectCollection templateColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[]{qFilter}, null);
				// rTempIds is rebuilt from the query result, so only templates that passed both
				// the in-memory and the database checks remain.
				rTempIds.clear();
				for (DynamicObject templateColl : templateColls) {
					rTempIds.add(templateColl.getLong("id"));
				}
				
				// Templates are added in the order of templateModelList. An organization with no
				// matching template still gets its node, with an empty list.
				templateModelList.forEach(t -> {
						if (rTempIds.contains(t.getId())) {
							yearCarryTemplate.getTemplates().add(getReportTemplate(t));
						}
				});
				temInfoSet.add(yearCarryTemplate);
			}
		}
		return temInfoSet;
	}
    
	
	/**
	 * 填充年初结转状态
	 * @param billNodes
	 * @param orgIdSet
	 */
	private void fillCarryStatus(List<YearCarryTemplate> billNodes, Set<Long> orgIdSet) {
		Long modelId = getModelId();
		Long yearId = getYearId();
		Long periodId = getPeriodId();
		Long scenarioId = getScenarioId();
		QFBuilder filter = new QFBuilder();
        filter.add("model", QCP.equals, modelId);
        filter.add("scene", QCP.equals, scenarioId);
        filter.add("year", QCP.equals, yearId);
        filter.add("period", QCP.equals, periodId);
        filter.add("org",QCP.in,orgIdSet);
        String seletFields = "model,scene,year,period,org.name,org.number,lastscene,lastperiod,carrystatus,modifier,modifydate,entryentity.account,entryentity.scope,entryentity.sourceperiod";
        // Loads the latest carry records for the selected model, scenario, year and period, newest
        // first. This order lets the loop below keep the first record per organization.
        DynamicObject[] allCarryStatus = BusinessDataServiceHelper.load("bcm_carryentity", seletFields, filter.toArray(), "modifydate desc");
        // 按修改时间倒序，每个组织只取最新的一条
        Map<String, DynamicObject> statustable = new HashMap<>(allCarryStatus.length);
        for (DynamicObject obj : allCarryStatus) {
        	// The key is the organization id as a string, which matches
        	// String.valueOf(n.getOrgId()) in the lookup below.
        	String key = obj.getString("org.id");
        	if (!statustable.containsKey(key)) {
        		statustable.put(key, obj);
        	}
        }
        // 获取默认值,即上一年度和期末期间
        String modelNum = getModelNumber();
        // The default source shown is the previous year of the selected year and the period
        // PeriodUtils returns for M_M01. Either one may be absent.
        Optional<String> lastYear = PeriodUtils.getLastYear(modelNum, getYearNumber());
        Optional<String> endPeriod = PeriodUtils.getLastPeriod(modelNum, "M_M01", true);
		billNodes.forEach(n -> {
        	DynamicObject dyObj = statustable.get(String.valueOf(n.getOrgId()));
        	if (dyObj != null) {
	        	n.setCarryStatus(dyObj.getString("carrystatus"));
	        	// Only a status other than 0 gets a content text, and only when a previous year
	        	// exists. If the default period is absent, null is passed as the default period.
	        	if (!dyObj.getString("carrystatus").equals("0") && lastYear.isPresent()) {
	        		String defaultPeriod = null;
	        		if (endPeriod.isPresent()) {
						defaultPeriod = MemberReader.findPeriodMemberByNum(modelNum, endPeriod.get()).getName();
		        	}
	        		n.setCarryContent(setAccountStr(n.getScenarioName(), MemberReader.findFyMemberByNum(modelNum, lastYear.get()).getName(), defaultPeriod, dyObj));
	        	}
	        }
		});
	}
    
    /**
     * Produces text like "默认：scene_year_period;" followed, when entry rows exist, by "特殊：" and one
     * account_period item per row, separated by commas.
     */
    private String setAccountStr(String defaultScene, String year, String defaultPeriod, DynamicObject dyObj) {
    	StringBuilder sb = new StringBuilder();
		DynamicObjectCollection dyns = dyObj.getDynamicObjectCollection("entryentity");
		// 判断期初是否有修改
		if (StringUtils.isNotEmpty(dyObj.getString("lastscene.name"))) {
			defaultScene = dyObj.getString("lastscene.name");
		}
		if (StringUtils.isNotEmpty(dyObj.getString("lastperiod.name"))) {
			defaultPeriod = dyObj.getString("lastperiod.name");
		}
		sb.append(ResManager.loadKDString("默认：", "ExcelYearCarryAction_7",
				"fi-bcm-formplugin", new Object[0])).append(defaultScene).append("_").append(year).append("_").append(defaultPeriod).append(";");
		if (dyns.size() != 0) {
		    sb.append(ResManager.loadKDString("特殊：", "ExcelYearCarryAction_8",
							"fi-bcm-formplugin", new Object[0]));
			for (DynamicObject dyn : dyns) {
				IDNumberTreeNode member = MemberReader.findMemberById(getModelId().longValue(), "bcm_accountmembertree", Long.valueOf(dyn.getLong("account.id"))); 
				// buildScopeShowName appends the account with its scope. The last character it
				// writes is then cut off before the period is appended.
				RangeEnum.buildScopeShowName(sb, member.getName(), dyn.getInt("scope"));
				sb = new StringBuilder(sb.substring(0, sb.length() - 1));
				String entryPeriod = defaultPeriod;
				if (dyn.getDynamicObject("sourceperiod") != null) {
					// A row without its own source period shows the default period.
					entryPeriod = dyn.getDynamicObject("sourceperiod").getString("name");
				}
				// Each item ends with a comma, and the final comma is removed after the loop. Two
				// rows give "A_M12,B_M11".
				sb.append("_").append(entryPeriod).append(",");
			}
			sb = new StringBuilder(sb.substring(0, sb.length() - 1));
		}
		return sb.toString();
    }
    

    /**
     * 无模板的年结
     * 
     * @return
     */
    private ExcelApiOutput carryOperationInAllTemplates(Map<Long, YearCarryTemplate> yearCarryAllTemplates) {
    	Long modelId = getModelId();
    	// The organization ids are copied into a list so the save loop below can index them.
    	List<Long> orgIds = new ArrayList<>(yearCarryAllTemplates.size());
    	orgIds.addAll(yearCarryAllTemplates.keySet());
    	Set<String> orgNumbers = new HashSet<>();
		// Each organization adds its own number and a parent_number form. For example, C01 under
		// P01 adds C01 and P01_C01. Both forms are passed to the carry and to the period check.
		DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent.number", 
				new QFilter[] {new QFilter("id", "in", yearCarryAllTemplates.keySet()), new QFilter("model", "=", modelId)});
		result.forEach(e -> {
			orgNumbers.add(e.getString("number"));
			orgNumbers.add(e.getString("parent.number") + "_" + e.getString("number"));
		});
		if (orgNumbers.size() == 0) {
			return new ExcelApiOutput(false, ResManager.loadKDString("没有查询到对应组织维度信息。", "ExcelYearCarryAction_17", 
					"fi-bcm-formplugin", new Object[0]));
		}
		// CaryyEntrys holds the confirmed rows and must not be empty, because several values are
		// read from its first element.
		List<CarryConfirmModel> CaryyEntrys = JSON.parseArray(param.get("CaryyEntrys").toString(), CarryConfirmModel.class);
		String modelNumber = MemberReader.findModelNumberById(modelId);
        // 场景、年取第一条结转设置
        Long scenarioId = CaryyEntrys.get(0).getScenarioId();
        String scenarioNumber = CaryyEntrys.get(0).getScenarioNumber();
        // The source scenario number for every carry also comes from the first row, while the
        // source year and period are read per row in the loop.
        String lastScenarioNumber = CaryyEntrys.get(0).getLastScenarioNumber();
        Long yearId = CaryyEntrys.get(0).getYearId();
        Set<Long> curPeriodIds = CaryyEntrys.stream().map(CarryConfirmModel::getPeriodId).collect(Collectors.toSet());
        // Target period id to period number, used to build readable messages. On a duplicate id,
        // the later number wins.
        Map<Long, String> periodIdToNumberMap = CaryyEntrys.stream().collect(Collectors.toMap(CarryConfirmModel::getPeriodId,
				CarryConfirmModel::getPeriodNumber, (key1, key2) -> key2));
        Set<String> orgAndPeriod = new HashSet<>(16);
        // Keys of the form orgNumber_scenarioId_yearId_periodId. They are looked up in the map
        // returned by batchCheckPeriodStatus, so they must match that map's key layout.
        for (YearCarryTemplate yearCarryAllTemplate : yearCarryAllTemplates.values()) {
	        for(CarryConfirmModel carryEntry :CaryyEntrys){
	            orgAndPeriod.add(String.format("%s_%s_%s_%s",yearCarryAllTemplate.getOrgNumber(),
	                    scenarioId,yearId,carryEntry.getPeriodId()));
	        }
        }
        // 存在已提交的组织则不允许结转
        Map<Long, McStatus> mcStatusMap = new HashMap<>(16);
        for (Long period : curPeriodIds) {
        	// Statuses are merged per organization across all periods, and a submitted status
        	// wins. Submitted in M02 but not in M01 therefore counts as submitted.
        	McStatus.batchGetMcStatus(modelId, orgIds, scenarioId, yearId,  period).forEach((k, v) -> mcStatusMap.merge(k, v, (o, n) -> o.getFlow().isSubmit() ? o : n));
        }
        if (mcStatusMap.values().stream().anyMatch(m -> m.getFlow().isSubmit())) {
        	return new ExcelApiOutput(false, ResManager.loadKDString("选中记录中包含已提交或者已归档的组织，无法执行此操作。", "ExcelYearCarryAction_9", 
					"fi-bcm-formplugin", new Object[0]));
        }
        // 期间是否关闭  orgAndPeriod 已有组织编码，判断所有期间是否打开
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(),"CM012");
        if(isEnable) {
            Set<Long> scenarioIdSet = new HashSet<>(16);
            scenarioIdSet.add(scenarioId);
            Set<Long> yearIdSet = new HashSet<>(16);
            yearIdSet.add(yearId);
            Map<String, Boolean> dataPeriodStatus = PeriodSettingHelper.batchCheckPeriodStatus(modelId, orgNumbers, scenarioIdSet, yearIdSet, curPeriodIds, "datastatus");
            List<String> notOpenPeriodOrgNumber = new ArrayList<>(10);
            // Each key whose data period is not open adds an entry such as C01_M02. The first and
            // fourth parts of the key give the organization and period for the message.
            for (String key : orgAndPeriod) {
                if(!dataPeriodStatus.get(key)){
                    String [] split = key.split("_");
                    notOpenPeriodOrgNumber.add(split[0] + "_" + periodIdToNumberMap.get(LongUtil.toLong(split[3])));
                }
            }
            if(notOpenPeriodOrgNumber.size() > 0){
                return new ExcelApiOutput(false, String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。",
                           "ExcelYearCarryAction_10", "fi-bcm-formplugin", new Object[0]), 
                        String.join(",", notOpenPeriodOrgNumber)));
            }
        }
        // One slot per confirmed row per organization. The nested loops below fill every slot in
        // order, row by row.
        DynamicObject[] dyns = new DynamicObject[CaryyEntrys.size() * orgIds.size()];
        // Special settings are keyed by target period number and read once per row below. They
        // only shape the saved sub-rows, not the carry call.
        Map<String, Map<String, List<String>>> carrySpecialSetting = CarryServiceHelper.getCarrySpecialSetting(modelNumber, scenarioNumber, CaryyEntrys.get(0).getYearNumber());
        int index = 0;
        for(CarryConfirmModel CaryyEntry :CaryyEntrys){
        	//执行年初结转操作
        	StringBuilder builder = CarryServiceHelper.simpleCarry(modelId,modelNumber,lastScenarioNumber,
                    CaryyEntry.getLastYearNumber(),CaryyEntry.getLastPeriodNumber(),scenarioNumber,
                    CaryyEntry.getYearNumber(),CaryyEntry.getPeriodNumber(),orgNumbers, Collections.emptySet(), null);
        	Map<String, List<String>> specials = carrySpecialSetting.get(CaryyEntry.getPeriodNumber());
        	// 按组织逐条写操作日志
        	if(builder.length() > 0){
                for (DynamicObject res : result) {
                    String opDescriotion = res.getString("number") + " " + res.getString("name") + " " + builder
                            + getOperationStstusSuccess();
                    OperationLogUtil.writeOperationLog(getOperationBeginningOfTheYear(), opDescriotion,
                            getModelId(), "bcm_carryconfirm_multi");
                }
        	} else {
                for (DynamicObject res : result) {
                    String opDescriotion = res.getString("number") + " " + res.getString("name") + ","
                            + getOperationBeginningOfTheYear() + getOperationStstusSuccess();
                    OperationLogUtil.writeOperationLog(getOperationBeginningOfTheYear(), opDescriotion,
                            getModelId(), "bcm_carryconfirm_multi");
                }
        	}
        	
        	// 保存封装
            for (int i = 0; i < orgIds.size(); i++) {
            	Long orgId = orgIds.get(i);
				DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
	    		carryObj.set("model", modelId);
	    		carryObj.set("scene", scenarioId);
	    		carryObj.set("lastscene", CaryyEntry.getLastScenarioId());
	    		carryObj.set(year, yearId);
	    		carryObj.set(period, CaryyEntry.getPeriodId());
	    		carryObj.set("lastperiod", CaryyEntry.getLastPeriodId());
	    		carryObj.set("org", orgId);
	    		carryObj.set("carrystatus","1");
	    		carryObj.set("modifier", RequestContext.get().getCurrUserId());
	    		carryObj.set("modifydate", TimeServiceHelper.now());
	    		// Sub-rows are built only when the carry returned text and special settings exist
	    		// for this target period.
	    		if(builder.length() > 0 &&  specials != null ){
	    			DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");
	    			Map<String, List<Pair<Long, String>>> sourcePeriod = new HashMap<>(16);
					specials.forEach((key1, val) -> {
						// 源期间等于上期期间则不需要保存字表值
						if (!key1.equals(CaryyEntry.getLastPeriodNumber())) {
							for (String v : val) {
								// Each scope string is JSON mapping a dimension sign to a list of
								// id and scope pairs. The entity part is expanded into member ids
								// through MembRangeItem.
								Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
								Set<String> entities = new HashSet<>(16);
								if (tempMapList.get(SysDimensionEnum.Entity.getSign()) != null) {
									tempMapList.get(SysDimensionEnum.Entity.getSign()).stream().forEach(map -> {
										Long id = Long.valueOf(map.get("id"));
										String scope = map.get("scope");
										String entityNum = MemberReader.findMemberById(modelId.longValue(), "bcm_entitymembertree", id).getNumber();
										new MembRangeItem("bcm_entitymembertree",id,entityNum,RangeEnum.getRangeByVal(Integer.parseInt(scope)),
												false,modelId).matchItems(c -> entities.add(c.id.toString()));
									});
								}
								// A setting without an entity part applies to every organization.
								// Otherwise it applies only inside the expanded range. A setting
								// that matches but has no account part still registers its source
								// period with an empty list.
								if (entities.size() == 0 || entities.contains(orgId.toString())) {
									sourcePeriod.putIfAbsent(key1, new ArrayList<>(10));
									if (tempMapList.get(SysDimensionEnum.Account.getSign()) != null) {
										tempMapList.get(SysDimensionEnum.Account.getSign()).stream()
												.forEach(map -> sourcePeriod.get(key1)
														.add(new Pair<Long, String>(Long.valueOf(map.get("id")), map.get("scope"))));
									}
								}
							}
						}
					});
					if (sourcePeriod.size() > 0) {
						// A source period with no accounts becomes one sub-row holding only that
						// period. Otherwise each account and scope pair becomes its own sub-row.
						sourcePeriod.forEach((per, pairs) -> {
							Long periodId = MemberReader.findPeriodMemberByNum(modelNumber, per).getId();
							if (pairs.size() == 0) {
								DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
								temp.set("sourceperiod", periodId);
								colls.add(temp);
							} else {
								for (Pair<Long, String> pair : pairs) {
									DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
									temp.set("account", pair.p1);
									temp.set("scope", pair.p2);
									temp.set("sourceperiod", periodId);
									colls.add(temp);
								}
							}
						});
	    			}
	    		}
	            dyns[index] = carryObj;
	            index++;
        	}
        }
        // All records are saved in one call after every carry has run. If an earlier carry throws,
        // nothing from this call is saved.
        SaveServiceHelper.save(dyns);
        return new ExcelApiOutput(true);
    }

	/**
	 * 有模板的年初结转
	 * @param yearCarryTemplate
	 * @return
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private ExcelApiOutput carryOperationInTemplates(Long orgid, YearCarryTemplate yearCarryTemplate) {
    	// Throws instead of returning a failure, so the caller must pass at least one template.
    	if (yearCarryTemplate == null || yearCarryTemplate.getTemplates() == null || yearCarryTemplate.getTemplates().size() == 0) {
    		throw new KDBizException(ResManager.loadKDString("没有需要年结的报表记录。", "ExcelYearCarryAction_11", 
					"fi-bcm-formplugin", new Object[0]));
    	}
    	boolean isDC = true;
    	//选中组织
        Map<Long, Set<String>> orgIdNumberMap = getOrgNumbers(orgid);
        Set<String> orgnumbers = new HashSet<>(16);
        for (Set<String> numset : orgIdNumberMap.values()) {
        	orgnumbers.addAll(numset);
		}
        Long modelId = getModelId();
		Long scenarioId = getScenarioId();
		Long yearId = getYearId();
		Long periodId = getPeriodId();
		// 筛选期间处于某种流程状态的数据，进行年结操作
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIdNumberMap.keySet(), scenarioId, yearId, periodId);
        for (Entry<Long, Set<String>> entry : orgIdNumberMap.entrySet()) {
			McStatus mcStatus = mcStatusMap.get(entry.getKey());
			if(mcStatus.getFlow().isSubmit()){
				// 非处理中的跳过不算入结转操作
				orgnumbers.removeAll(entry.getValue());
			}
		}
        String onlyselfOrNot = "1";
        if (orgnumbers.size() == 0) {
        	if ("1".equals(onlyselfOrNot)) {
        		return new ExcelApiOutput(false, ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不允许进行年初结转。",
        				"ExcelYearCarryAction_12", "fi-bcm-formplugin", new Object[0]));
        	} else {
        		return new ExcelApiOutput(true, ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。",
        				"ExcelYearCarryAction_13", "fi-bcm-formplugin", new Object[0]));
        	}
        }
    	// 勾选结转设置信息存储
    	List<CarryConfirmModel> CaryyEntrys = JSON.parseArray(param.get("CaryyEntrys").toString(), CarryConfirmModel.class);
    	// 内置记录日志
    	List<String> opDescriotions = new ArrayList<>(yearCarryTemplate.getTemplates().size());
    	for (ReportTemplate template : yearCarryTemplate.getTemplates()) {
    		long templateId = template.getId();
    		// 模板与科目交叉区域是否有功能科目，有则添加
			if (isDC) {
				Set<String> accounts = new HashSet<>();
				// Reads the change type and account members placed on each sheet region of the
				// template.
				List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateId), TemplateUtil.getTempModel(templateId), new String[] {
		        		 DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()
		         });
		         // 过滤只要科目
		         scope.forEach(e -> {
		        	 // Takes accounts only from regions whose change types include BFLY or BBOY. A
		        	 // region with {BFLY} and accounts {A1,A2} adds both, and a region without
		        	 // change types adds nothing.
		        	 Set<String> cts = e.get(PresetConstant.CHANGETYPE_DIM); 
		        	 if (cts != null && (cts.contains("BFLY") || cts.contains("BBOY"))) {
		        		 accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
		        	 } 
		         });
				// A template without such accounts is skipped, with no carry and no log. No carry
				// record is saved on this path.
				if (accounts.size() > 0) {
		    		for(CarryConfirmModel CaryyEntry :CaryyEntrys){
		            	CarryServiceHelper.simpleCarry(getModelId(),getModelNumber(),CaryyEntry.getLastScenarioNumber(),
		                    CaryyEntry.getLastYearNumber(),CaryyEntry.getLastPeriodNumber(),CaryyEntry.getScenarioNumber(),
		                    CaryyEntry.getYearNumber(),CaryyEntry.getPeriodNumber(), orgnumbers, accounts, null);
		                // One log line per template and confirmed row, naming the organization,
		                // then the template number and name.
		                IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), orgid);
			            opDescriotions.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,年结操作成功。",
								"ExcelYearCarryAction_18", "fi-bcm-formplugin", new Object[0]),
								node.getName(), template.getNumber(), template.getName()));
		            }
				}
			}
    	}
    	// Writes the log in one batch, and only when at least one carry ran.
    	if (opDescriotions.size() > 0) {
        	OperationLogUtil.batchWriteOperationLog(ResManager.loadKDString("年结", "ExcelYearCarryAction_19", 
        			"fi-bcm-formplugin", new Object[0]), opDescriotions, modelId, "bcm_carryconfirm");
    	}
    	if ("1".equals(onlyselfOrNot)) {
			return new ExcelApiOutput(true, ResManager.loadKDString("年结执行成功。", "ExcelYearCarryAction_14", 
					"fi-bcm-formplugin", new Object[0]));
    	} else {
    		return new ExcelApiOutput(true, ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。",
    				"ExcelYearCarryAction_15", "fi-bcm-formplugin", new Object[0]));
    	}
	}
    
    /**
     * 获取智能合并机构编码
     * @param orgid
     * @return
     */
    private Map<Long, Set<String>> getOrgNumbers(Long orgid) {
    	Map<Long, Set<String>> orgIdNumberMap = new HashMap<>(16);
    	String onlyselfOrNot = "1";
    	// Loads the member by id. Its number is compared with the entity dimension number to
    	// detect the dimension root.
    	DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(orgid), "bcm_entitymembertree");
    	// 选了组织维度根节点或者不是"2"时只选当前组织
		if (DimTypesEnum.ENTITY.getNumber().equals(org.getString(NUMBER)) || !onlyselfOrNot.equals("2")) {
			Set<String> tempnums = new HashSet<>(2);
				tempnums.add(org.getString(NUMBER));
				orgIdNumberMap.put(org.getLong("id"), tempnums);
		} else {
			// The other branch takes every member of the same scheme whose longnumber starts with
			// this one's, each adding its number and its parent_number form.
			QFBuilder qf = new QFBuilder("model", "=", getModelId());
			qf.add("cslscheme", "=", org.getLong("cslscheme"));
			qf.add("longnumber", "like", org.getString("longnumber") + "%");
	 	    DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number", qf.toArray());
	 	    result.forEach(e -> {
				Set<String> tempnums1 = new HashSet<>(2);
				tempnums1.add(e.getString(NUMBER));
				tempnums1.add(e.getString("parent.number") + "_" + e.getString(NUMBER));
				orgIdNumberMap.put(e.getLong("id"), tempnums1);
	 	    });
		}
    	return orgIdNumberMap;
    }
    
    /**
     * 去除汇率科目，不需要做年结
     * @param modelId
     * @param accountNums
     */
    private void removeExchangeAccount(Long modelId, Map<String, Set<String>> accountNums) {
    	// Keeps in each set only numbers of leaf accounts of this model that are not exchange-rate
    	// accounts. If the query finds none, the sets are left as they were.
    	Set<String> allAccount = new HashSet<>();
    	for (Set<String> nums : accountNums.values()) {
    		allAccount.addAll(nums);
		}
    	QFBuilder qb = new QFBuilder();
    	qb.add(NUMBER, "in", allAccount);
    	qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
    	qb.add("model", "=", modelId);
    	qb.add("isleaf", "=", true);
    	DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", NUMBER, qb.toArray());
    	if (!kd.bos.orm.util.CollectionUtils.isEmpty(cols)) {
    		Set<String> contains = cols.stream().map(col -> col.getString(NUMBER)).collect(Collectors.toSet());
    		for (Set<String> value : accountNums.values()) {
				value.retainAll(contains);
			}
    	}
    }
	
	/**
	 * 获取模型编码
	 * 
	 * @return
	 */
	private String getModelNumber() {
		// Returns the stored value's text, so modelNumber must be present in the request.
		return param.get("modelNumber").toString();
	}

	
	/**
	 * The cast does not convert, so modelId must be stored as a Long.
	 */
	@Override
	protected Long getModelId() {
		return (Long) param.get("modelId");
	}
	
	
	/**
	 * 分发成员只保留机构范围内的成员
	 * 
	 * @param distributeMap
	 * @param orgRangeBaseMember
	 * @return
	 */
	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
		// Entries with null or empty sets are dropped. The others are narrowed in place to the
		// given ids and kept even when that leaves them empty. {T1:{5,6}, T2:{}} with {5} gives
		// {T1:{5}}, and {T1:{6}} with {5} gives {T1:{}}.
		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
		distributeMap.forEach((p, v) -> {
			if (v != null && v.size() != 0) {
				v.retainAll(orgRangeBaseMember);
				distributeMapTemp.put(p, v);
			}
		});
		return distributeMapTemp;
	}

	/**
	 * 获取基础维度id,维度类型
	 * 
	 * @return
	 */
	private List<Pair<String, String>> getDimensionPairList() {
		// Returns the pairs in the order scenario, year, period, and handleTemplateViewPageDim
		// checks them in that order.
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(
				Pair.onePair(scenario, "bcm_scenemembertree"), Pair.onePair(year, "bcm_fymembertree"),
				Pair.onePair(period, "bcm_periodmembertree"));

		return dimensionPairList;
	}

	/**
	 * 判断模版是否不在范围内
	 * 
	 * @param dimensionPairList
	 * @param templateModel
	 * @param isNewModel
	 * @return
	 */
	private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList,
			TemplateModel templateModel, boolean isNewModel) {
		// 判断是否维度范围
		for (int i = 0; i < dimensionPairList.size(); i++) {
			// The scenario range is checked only for templates saved by dimension.
			if (!templateModel.isSaveByDim() && DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {
				continue;
			}
			String f7Key = dimensionPairList.get(i).p1;
			Long id = 0L;
			switch (f7Key) {
			case scenario:
				id = getScenarioId();
				break;
			case year:
				id = getYearId();
				break;
			case period:
				id = getPeriodId();
				break;
			default:
				break;
			}
			// Checks the currently selected member against the template's range for this
			// dimension.
			boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, id);
			//页面上本期本年，只要模板范围不包含当前业务日期，与模版范围中的本年或本期任一匹配上了，即开始显示。	
			if (isNewModel && f7Key.equals(year)) {
				if (!isInnerRange) {
					// For the year, a template whose range does not hold the selected year still
					// counts as in range when its range holds the CurrentYear or LastYear member.
					boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
							templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear",
									Long.valueOf(templateModel.getModelId())))
							|| TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(
									dimensionPairList.get(i).p2, "LastYear", Long.valueOf(templateModel.getModelId())));
					isInnerRange = isCurrentOrLastYear;
				}

			} else if (isNewModel && f7Key.equals(period)) {
				if (!isInnerRange) {
					// The same fallback applies to the period, using the CurrentPeriod and
					// LastPeriod members.
					boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
							templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod",
									Long.valueOf(templateModel.getModelId())))
							|| TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(
									dimensionPairList.get(i).p2, "LastPeriod", Long.valueOf(templateModel.getModelId())));
					isInnerRange = isCurrentOrLastPeriod;
				}
			}
			// The first dimension found out of range returns true. False is returned only when all
			// checked dimensions are in range.
			if (!isInnerRange) {
				return true;
			}
		}
		return false;
	}

	private Object getIdByNumber(String entity, String number, Long modelId) {
		// Looks up the id of the member with this number in the given model. It is cached in the
		// thread cache under id:entity|number, so repeated checks in one request query only once.
		return ThreadCache.get("id:" + entity + "|" + number, () -> {
			DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
					new QFilter[] { new QFilter(NUMBER, QCP.equals, number), new QFilter("model", QCP.equals, modelId) });
			return at.getLong("id");
		});
	}

}
