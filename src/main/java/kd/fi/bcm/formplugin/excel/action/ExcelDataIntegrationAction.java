/*
 * Lists integration schemes for an Excel client, starts data collection for chosen org and scheme
 * pairs, and reports each pair's collection status. getISSchemes returns folder nodes followed by
 * the schemes left after filtering by year, period, scenario and entity, each with its valid
 * entity members and its assigned entities. collectISSchemeData builds one IntegrateEntity from
 * the request, hands it to IntegrateDispatcher2 and then writes an operation log through
 * printLogMessage. getDataCollectResult reads execution records and, for runs that are not ready,
 * running or successful, the newest collect-log error. All three read their inputs from the shared
 * param map passed to the constructor.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesAssignEntity;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * excel集成数据集成操作
 */
public class ExcelDataIntegrationAction extends AbstractExcelAction {
	/**
	 * Used only by printLogMessage, to record exceptions that it catches.
	 */
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

	/**
	 * construction 
	 * @param param
	 */
	public ExcelDataIntegrationAction(Map<String, Object> param) {
		super(param);
	}
	
	/**
	 * 获取集成方案
	 * @return
	 */
	public List<ISSchemesData> getISSchemes() {
		// Folder nodes are added first and scheme nodes after them, so the client can rebuild the
		// tree from parentId.
		List<ISSchemesData> result = new ArrayList<>(10);
		long modelId = LongUtil.toLong(this.param.get("modelId"));
		// toString() throws NullPointerException if the key is missing from param.
		String periodNumber = this.param.get("periodNumber").toString();
		String yearNumber = this.param.get("yearNumber").toString();
		String scenarioNum = this.param.get("scenarioNumber").toString();
		@SuppressWarnings("unchecked")
		List<String> EntityMembers = (List<String>) this.param.get("entityNumbers");
		
		// 集成方案目录数据
		QFilter fmodelid = new QFilter("model", "=", modelId);
		// Only catalogs of type "1" are read, and their ids limit which schemes are queried next.
		QFilter ftype = new QFilter("type", "=", "1");
		DynamicObjectCollection catalogs = QueryServiceHelper.query("bcm_schemecatalog", "id,name,number,parent",
				new QFilter[] { fmodelid, ftype }, "");
		// 添加目录
		for (DynamicObject model : catalogs) {
			ISSchemesData catelog = new ISSchemesData();
			catelog.setId(model.getLong("id"));
			catelog.setNumber(model.getString("number"));
			catelog.setName(model.getString("name"));
			catelog.setParentId(model.getLong("parent"));
			// Folder nodes always get import mode 1 and the catalog flag, so the client can tell
			// them apart from scheme rows.
			catelog.setImportMode(1);
			catelog.setIsCateLog(true);
			result.add(catelog);
		}
		
		// 根据返回的目录数据查询对应的集成方案
		List<Long> catalogIds = catalogs.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		List<QFilter> qFilters = new ArrayList<QFilter>(3);
		qFilters.add(new QFilter("model", QCP.equals, modelId));
		// Only schemes whose status is true are candidates.
		qFilters.add(new QFilter("status", QCP.equals, true));
		qFilters.add(new QFilter("templatecatalog.id", QCP.in, catalogIds));
		DynamicObjectCollection isschemes = QueryServiceHelper.query("bcm_isscheme",
				"id,name,number,templatecatalog.id,issrc.number,istarg.number,modifytime,versionnumber,importmodeid.importmode,note,\n"
				+ " effectivedate,expiringdate",
				qFilters.toArray(new QFilter[] {}), "");
		// 过滤数据，根据 生效日期与失效日期过滤，返回当前有效的集成方案
		List<Long> schemeIds = isschemes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenarioNum, periodNumber, yearNumber, schemeIds);
				
		// 查询维度数据
		List<QFilter> qFiltersDim = new ArrayList<QFilter>(2);
		qFiltersDim.add(new QFilter("model_id", QCP.equals, modelId));
		DynamicObjectCollection dimDatas = QueryServiceHelper.query("bcm_dimension", "id,number",
				qFiltersDim.toArray(new QFilter[] {}));
	
		// 过滤单维对照表数据
		Optional<DynamicObject> yearOpt = dimDatas.stream().filter(x -> x.getString("number").equals(PresetConstant.FY_DIM)).findFirst();
		Optional<DynamicObject> periodOpt = dimDatas.stream().filter(x -> x.getString("number").equals(PresetConstant.PERIOD_DIM)).findFirst();
		Optional<DynamicObject> EntityOpt = dimDatas.stream().filter(x -> x.getString("number").equals(PresetConstant.ENTITY_DIM)).findFirst();
		
		// 比较年、期间的时候，需要把集成方案的单据值和维度上成员'*'的值放入2个集合，比较的时候如果2个集合都不存在，
		// 就应该比较通过，如果集成方案的单据值存在，*的集合不存在就应该比较不通过
		if (yearOpt.isPresent() && periodOpt.isPresent()&&
			EntityOpt.isPresent()) {
			Long yearDimId = yearOpt.get().getLong("id");
			Long periodDimId = periodOpt.get().getLong("id");
			Long entityId = EntityOpt.get().getLong("id");
			
			// 比较刚刚过滤完的集成方案中目标年成员，是否和从前端传来的一致，剔除不符合的
			List<String> yearTarMembs = new ArrayList<>(16);
			// Schemes are matched on the chosen year number and on the wildcard "*", so wildcard
			// mappings also count as matches.
			yearTarMembs.add(yearNumber);
			yearTarMembs.add("*");
			Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = 
			IntegrationUtil.filterSingleMapMems(yearDimId, schemeIds, yearTarMembs);
			// 到这一步就可以获得 那些集成方案中的目标成员是*或者是我们选择的一个值
			Set<Long> set = new HashSet<Long>();
			// Example: p1 = {Y1:[1,2], *:[3]} and p2 = {Y1:[2]} give the set {1,3}. Only ids under
			// the chosen year key in p2 are removed, not ids under "*".
			yearMemberPair.p1.values().forEach(set::addAll);
			if (yearMemberPair.p2.get(yearNumber) != null) {
				set.removeAll(yearMemberPair.p2.get(yearNumber));
			}
		
			// 比较刚刚过滤完的集成方案中目标期间成员，是否和从前端传来的一致，剔除不符合的
			List<String> periodTarMembs = new ArrayList<>(16);
			periodTarMembs.add(periodNumber);
			periodTarMembs.add("*");
			Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = 
			IntegrationUtil.filterSingleMapMems(periodDimId, set, periodTarMembs);
			Set<Long> set1 = new HashSet<Long>();
			periodMemberPair.p1.values().forEach(set1::addAll);
			if (periodMemberPair.p2.get(periodNumber) != null) {
				set1.removeAll(periodMemberPair.p2.get(periodNumber));
			}
			
			// 最终有效方案ID集合（过滤了年、期间）
			schemeIds = new ArrayList<>(set1);
		
			// 再次根据场景过滤集成方案
			Set<Long> sidSet = filterByScenario(schemeIds,scenarioNum);
			
			// 过滤集成方案中的有效主体成员集合
			EntityMembers.add("*");
			Pair<Map<String, List<Long>>, Map<String, List<Long>>> EntityMemberPair = 
					IntegrationUtil.filterSingleMapMems(entityId, set1, EntityMembers);
			// 到这一步就可以获得 主体成员键值对集合
			// 例如：主体成员：A       |   集成方案ID集合：1、2、3、4
			//      主体成员：B       |   集成方案ID集合：2、3、4
			// 我们获得的数据类似于这样子
			Map<Long, List<String>> entityAvalideMap = new HashMap<Long, List<String>>();
			// Inverts member→schemes into scheme→members, keeping a pair only if p2 does not
			// exclude it. Example: p1 = {A:[1,2], *:[3]} and p2 = {A:[2]} give {1:[A], 3:[*]}.
			for (Map.Entry<String, List<Long>> entry:EntityMemberPair.p1.entrySet()) {
				for (Long schemeId:entry.getValue()) {
					/**
					 * 排除的条件，类比年、期间的比较逻辑：
					 * 主体成员在p2中对应的方案被排除，其余方案即为该主体成员的有效方案
					 */
					if (!EntityMemberPair.p2.containsKey(entry.getKey()) ||
						!EntityMemberPair.p2.get(entry.getKey()).contains(schemeId)) {
						
						// The first member found for a scheme creates its list; later members are
						// added only if not already present.
						if (!entityAvalideMap.containsKey(schemeId)){
							List<String> entitys = new ArrayList<>(16); 
							entitys.add(entry.getKey());
							entityAvalideMap.put(schemeId, entitys);
						}else {
							List<String> entitys = entityAvalideMap.get(schemeId);
							if (!entitys.contains(entry.getKey())){
								entitys.add(entry.getKey());
							}
						}
					}
				}
			}
			
			// Rows keep the order of the scheme query, and any scheme not in sidSet is skipped.
			for (DynamicObject model : isschemes) {
				// 再次根据场景比较，剔除不符合的最终剩下的就是有效方案
				if(!sidSet.contains(model.getLong("id"))) {
					continue;
				}
				
				ISSchemesData scheme = new ISSchemesData();
				scheme.setId(model.getLong("id"));
				scheme.setNumber(model.getString("number"));
				scheme.setName(model.getString("name"));
				scheme.setParentId(model.getLong("templatecatalog.id"));
				scheme.setIssrc(model.getString("issrc.number"));
				scheme.setIstarg(model.getString("istarg.number"));
				scheme.setModifyTime(model.getDate("modifytime"));
				scheme.setImportMode(model.getInt("importmodeid.importmode"));
				// Import mode 0 is reported as 1, the same value used for folder nodes.
				if (scheme.getImportMode() == 0) {
					scheme.setImportMode(1);
				}
				scheme.setVersionNumber(model.getString("versionnumber"));
				scheme.setNote(model.getString("note"));
				scheme.setEffectiveDate(model.getDate("effectivedate"));
				scheme.setExpiringDate(model.getDate("expiringdate"));
				scheme.setIsCateLog(false);
				
				// 添加了主体成员 有效范围
				scheme.setValideEntity(entityAvalideMap.get(scheme.getId()));
				
				result.add(scheme);
			}
			
			// 集成方案分配主体
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("model", "=", modelId);
			qfBuilder.add(QFilter.of("scheme.enable = ?",true));
			// Assignments are read only for enabled schemes in the year- and period-filtered id
			// list.
			qfBuilder.add(new QFilter("scheme.id", "in", schemeIds));
			String selectProperties = "scheme.id,entity.id,range";
			DynamicObjectCollection assignList = QueryServiceHelper.query("bcm_isschemeassignentity", selectProperties, qfBuilder.toArray());
			for (DynamicObject assign : assignList) {
				Long schemeId = assign.getLong("scheme.id");
				// Linear search through the result list. Assignments whose scheme was dropped by
				// the scenario check find no match and are ignored.
				Optional<ISSchemesData> find = result.stream().filter(f -> f.getId() == schemeId.longValue()).findFirst();
				if (find.isPresent()) {
					ISSchemesAssignEntity entity = new ISSchemesAssignEntity();
					entity.setEntityId(assign.getLong("entity.id"));
					entity.setRange(assign.getInt("range"));
					find.get().getAssignEntityList().add(entity);
				}
			}
			return result;
		}else {
			return new ArrayList<>(16);
		}
	}
	
	/**
	 * 集成数据采集操作
	 * @return
	 */
	public ExcelApiOutput collectISSchemeData() {
		// Unboxing throws NullPointerException if isSync is missing.
		boolean isSync = (Boolean)param.get("isSync");
		// Always false here; it is stored on the entity and passed to submitTask2.
		boolean isEntryIntegrate = false;
		long modelId = LongUtil.toLong(param.get("modelId"));
		String modelNumber = param.get("modelNumber").toString();
		long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		String scenarioNumber = param.get("scenarioNumber").toString();
		long yearId = LongUtil.toLong(param.get("yearId"));
		String yearNumber = param.get("yearNumber").toString();
		long periodId = LongUtil.toLong(param.get("periodId"));
		String periodNumber = param.get("periodNumber").toString();
		long currencyId = LongUtil.toLong(param.get("currencyId"));
		String currencyNumber = param.get("currencyNumber").toString();
		// For model 42 this gives "EPM_42_" followed by a 17-digit timestamp down to milliseconds.
		// The same name is returned on success.
		String batchName = "EPM_" + Long.toString(modelId) + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> details = (ArrayList<Map<String, Object>>) param.get("details");
		// An empty detail list fails before any entity is built.
		if (details.size() == 0){
			return new ExcelApiOutput(false,ResManager.loadKDString("请选择需要集成的数据。", "ExcelSerivce_6", "fi-bcm-formplugin", new Object[] {}));
		}
		try {
			IntegrateEntity intEntity = new IntegrateEntity();
			intEntity.setModel(modelId, modelNumber);
			intEntity.setScene(scenarioId, scenarioNumber);
			intEntity.setYear(yearId, yearNumber);
			intEntity.setPeriod(periodId, periodNumber);
			intEntity.setCurrency(currencyId, currencyNumber);
			intEntity.putCustomParam("isEntryIntegrate", isEntryIntegrate);
			intEntity.putCustomParam("batchname", batchName);
			// Orgs in this list take the rate-currency path below.
			List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList( intEntity.getModel().p1 );
			for(Map<String, Object> row:details){
				long orgId = LongUtil.toLong(row.get("orgId"));
				String orgNumber = row.get("orgNumber").toString();
				long schemeId = LongUtil.toLong(row.get("schemeId"));
				String schemeNumber = row.get("schemeNumber").toString();
				// Rate orgs get one org-scheme pair for each rate currency stored on the entity,
				// so zero rate currencies add no pair. Other orgs always get exactly one pair.
				if ( rateOrgIdList.contains(orgId) ) {
					IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNumber);
					List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
					for ( int i=0;i<currency4Rate.size();i++ ) {
						intEntity.addOrgSchemePair( orgId, orgNumber, schemeId, schemeNumber );
					}
				}else {
					intEntity.addOrgSchemePair( orgId, orgNumber, schemeId, schemeNumber );
				}
				
			}
			
			// 如果没有任何待执行，则提示对应方案只支持PR报表实现
			if (intEntity.getOrgSchemePairs().isEmpty()) {
				// details is not empty, so no pairs means every row was a rate org with no rate
				// currencies.
				return new ExcelApiOutput(false,ResManager.loadKDString("法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_20", "fi-bcm-formplugin", new Object[] {}));
			}
			
			// 执行集成
			if(!IntegrateDispatcher2.submitTask2(intEntity, isSync, isEntryIntegrate, null)) {
				// A false result returns a message saying the task moved to the background, and no
				// operation log is written for it.
				return new ExcelApiOutput(false, ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[] {}));
			}
			
			// 写操作日志
			printLogMessage(details,modelId,isSync);
			
		} catch (Exception e) {
			// Exceptions become a failure output that carries the throwable's text.
			if (null != e.getCause()) {
				return new ExcelApiOutput(false,ThrowableHelper.toString(e));
			}
			if (null != e.getStackTrace()) {
				return new ExcelApiOutput(false,ThrowableHelper.toString(e));
			}
		}
		// Reached after a successful submit. The batch name goes back to the caller.
		return new ExcelApiOutput(batchName);
	}
	
	/**
	 * 获取集成结果
	 */
	public  List<ISSchemesResult> getDataCollectResult() {
		// Each filter map yields one result, in the same order.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> paramList = (List<Map<String, Object>>) this.param.get("Filters");
		List<ISSchemesResult> result = new ArrayList<ISSchemesResult>(paramList.size());
		for (Map<String, Object> item : paramList) {
			ISSchemesResult data = new ISSchemesResult();
			data.setModelId(LongUtil.toLong(item.get("modelId"))); 
			data.setScenarioId(LongUtil.toLong(item.get("scenarioId")));
			data.setFyId(LongUtil.toLong(item.get("yearId")));
			data.setPeriodId(LongUtil.toLong(item.get("periodId")));
			// Currency is optional. The currency condition on the execution record is added only
			// when the id is non-zero.
			if (item.get("currencyId") != null && !StringUtil.isEmptyString(item.get("currencyId").toString())) {
				data.setCurrencyId(LongUtil.toLong(item.get("currencyId")));
			}
			data.setSchemeId(LongUtil.toLong(item.get("schemeId")));
			data.setOrgId(LongUtil.toLong(item.get("orgId")));
			
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("model", QCP.equals, data.getModelId()));
			qfBuilder.add(new QFilter("scenario", QCP.equals, data.getScenarioId()));
			qfBuilder.add(new QFilter("fy", QCP.equals, data.getFyId()));
			qfBuilder.add(new QFilter("period", QCP.equals, data.getPeriodId()));
			qfBuilder.add(new QFilter("scheme", QCP.equals, data.getSchemeId()));
			qfBuilder.add(new QFilter("org", QCP.equals, data.getOrgId()));
			if(data.getCurrencyId() != 0) {
				qfBuilder.add(new QFilter("currency", QCP.equals, data.getCurrencyId()));
			}
			String selectProperties = "id,collectstatus";
			// An execution record is looked up by model, scenario, year, period, scheme, org and,
			// if set, currency.
			DynamicObject cacheData = BusinessDataServiceHelper.loadSingleFromCache( "bcm_isschemeexecuterec", selectProperties, qfBuilder.toArray());
			// The log filter has no scenario or currency; the log's execution record, which has
			// them, narrows it to this record's runs below.
			QFBuilder qfLogBuilder = new QFBuilder();
			qfLogBuilder.add(new QFilter("model", QCP.equals, data.getModelId()));
			qfLogBuilder.add(new QFilter("fy", QCP.equals, data.getFyId()));
			qfLogBuilder.add(new QFilter("period", QCP.equals, data.getPeriodId()));
			qfLogBuilder.add(new QFilter("scheme", QCP.equals, data.getSchemeId()));
			qfLogBuilder.add(new QFilter("org", QCP.equals, data.getOrgId()));
			
			// Only statuses other than READY, RUNNING and SUCCESS look up an error text.
			if (cacheData != null){
				data.setCollectStatus(cacheData.getInt("collectstatus"));
				if ( 
					(data.getCollectStatus() != CollectStatusEnum.READY.getValue()) && 
					(data.getCollectStatus() != CollectStatusEnum.RUNNING.getValue()) && 
					(data.getCollectStatus() != CollectStatusEnum.SUCCESS.getValue()) 
				   ) {
					qfLogBuilder.add(new QFilter("executerec", QCP.equals, cacheData.getLong("id")));
					// Sorted by collecttime descending with a limit of 1, so only the newest log's
					// error is used.
					DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "error", qfLogBuilder.toArray(), "collecttime desc", 1);
					if (logs.size() > 0) {
						data.setCollectResult(logs.get(0).getString("error"));
					}
				}	
			}else {
				// With no execution record, the pair is reported as READY.
				data.setCollectStatus(CollectStatusEnum.READY.getValue());
			}
			// The display name comes from the enum value, whether it was read from the record or
			// set to READY.
			data.setCollectStatusName( CollectStatusEnum.getEnum(data.getCollectStatus() ).getName() );
			result.add(data);
		}
		return result;
	}
	
	/**
	 * 过滤单维对照、维度映射表集成方案目标成员
	 * @param schemeIds 方案ID集合
	 * @param scenarioNum 场景编码
	 * @return 集成方案ID集合（有效）
	 */
	private Set<Long> filterByScenario(List<Long> schemeIds, String scenarioNum) {
		// Returns the union of scheme ids matched by either table. A scheme matched by both tables
		// appears once.
		Set<Long> result=new HashSet<>();
		
		// 过滤单维对照表中的目标成员
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", schemeIds);
		// Passes a single scenario number to "in", which works as an equality check on the target
		// member.
		qfb.add("targmembnumber", "in", scenarioNum);
		DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_issinglemap","schemeid.id", qfb.toArray());
		singMaps.forEach(item -> result.add(item.getLong("schemeid.id")));
		
		// 过滤维度映射表中的目标成员
		qfb.clear();
		// The same builder is cleared and reused for the dimension-map query.
		qfb.add("scheme","in", schemeIds);
		qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
		DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap","id,scheme.id", qfb.toArray());
		dimMaps.forEach(item -> result.add(item.getLong("scheme.id")));
		
		return result;
	}
	
	
	/**
	 * 执行采集以及实时抽取写操作
	 * @param details 前台数据
	 * @param modelId 模型id
	 * @param isSync 是否前台界面集成
	 */
	private void printLogMessage(List<Map<String, Object>> details, long modelId,boolean isSync) {
		// Nothing is logged for a null or empty detail list.
		if (details == null || details.size() == 0) {
			return;
		}
		
		String doName = "";
		String doSuccesss = "";
		// Synchronous runs are logged as "execute collection" and other runs as "real-time
		// extraction", each with its own success text.
		if (isSync) {
			doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[] {});
			doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[] {});
		}else {
			doName = ResManager.loadKDString("实时抽取", "ISSchemeDataCollectPlugin2_28", "fi-bcm-formplugin", new Object[] {});
			doSuccesss = ResManager.loadKDString("实时抽取成功", "ISSchemeDataCollectPlugin2_29", "fi-bcm-formplugin", new Object[] {});
		}
		
		Map<Integer, List<Object>> map = null;
		
		try {
			List<String> opDescriptions=new ArrayList<>(details.size());
			Map<String, String> orgNames=new HashMap<>(5);
			Map<String, String> schemeNames=new HashMap<>(5);
			
			String orgNumber=null;
			String schemeNumber=null;
			// The model number is resolved once and used for every entity-name lookup.
			String modelNumber = MemberReader.findModelNumberById(modelId);
			for(Map<String, Object> row:details){
				orgNumber = row.get("orgNumber").toString();
		
				// Names are cached by number, so each org and each scheme is looked up only once.
				// A scheme's name comes from the first row that carries its number.
				if( !orgNames.containsKey(orgNumber) ){
					orgNames.put(orgNumber, MemberReader.findEntityMemberByNum(modelNumber,orgNumber).getName());
				}
		
				schemeNumber = row.get("schemeNumber").toString();
				if(!schemeNames.containsKey(schemeNumber)){
					// Scheme names are looked up from the scheme record by the row's scheme id.
					schemeNames.put(schemeNumber, QueryServiceHelper.queryOne("bcm_isscheme", "name", new QFilter[] { new QFilter("id", QCP.equals, LongUtil.toLong(row.get("schemeId"))) }).getString("name"));
				}
			}
			
			// Builds one entry per row. Example: org "North" numbered N01 with scheme S1 named
			// "Sales" gives "North N01 S1 Sales," followed by the success text.
			for(Map<String, Object> row:details){
				orgNumber = row.get("orgNumber").toString();
				schemeNumber = row.get("schemeNumber").toString();
				opDescriptions.add( orgNames.get(orgNumber) + " " +orgNumber + " " + schemeNumber + " " + schemeNames.get(schemeNumber) + "," + doSuccesss);
			}
			// Writes all entries in one batch against the bcm_isschemecollectlist2 page.
			OperationLogUtil.batchWriteOperationLog(doName, opDescriptions, modelId,"bcm_isschemecollectlist2");
		}catch (Exception e) {
			// Failures are only logged, so a logging error never changes the result of
			// collectISSchemeData.
			log.error(e);
		}
		
	}
}
