/*
 * Checks and prunes a multimap from selected organization id to template ids before formula data
 * collection runs. Some checks remove entries from the caller's multimap in place (unversioned
 * orgs, orgs whose general ledger is not closed, templates missing page-dimension members,
 * collections already ready or running, reports in certain statuses). Other checks throw
 * KDBizException, which check turns into a failed ApiResponseModel carrying the exception as back
 * data. Because the multimap is shared and modified across calls, it must be mutable, and each
 * later check sees only what the earlier ones left.
 */
package kd.fi.bcm.formplugin.report.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless apart from the logger and the excludeDims set; every method is static and reports
 * through either the passed multimap, the returned response or an exception.
 */
public class DataCollectCheckUtils {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectCheckUtils.class);

	/**
	 * Removes every row of an organization whose number is not in the versioned set of a quote
	 * scene, records the removed numbers as back data, and fails only when nothing is left to
	 * collect.
	 */
	public static ApiResponseModel checkOrgVersion(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg) {
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if(!result.isSuccess()){
			return result;
		}
		// Outside a quote scene the map is returned untouched, with a fresh response.
		if (!MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
			return new ApiResponseModel();
		}
		Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
		List<String> cantOrgs = new ArrayList<>(16);
		// The keys are copied first because removeAll below changes the live keySet view that a
		// direct loop would be iterating.
		List<Long> orgIds = new ArrayList<>(dataCollectRowsByOrg.keySet());
		for (Long orgId : orgIds) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNum = entity.getNumber();
			if (!versionOrgs.contains(orgNum)) {
				cantOrgs.add(orgNum);
				dataCollectRowsByOrg.removeAll(orgId);
			}
		}

		// A partial removal stays successful and only reports the skipped orgs; failure is set
		// below only when the map becomes empty.
		if (cantOrgs.size() > 0) {
			result.setBackData(String.format(ResManager.loadKDString("版本化情景下, 未执行版本化的组织 %s 不可公式取数。",
					"DataCollectCheckUtils_7",
					"fi-bcm-formplugin", new Object[0]), String.join(",", cantOrgs)));
		}
		if (dataCollectRowsByOrg.size() == 0) {
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * 检查账簿是否结账
	 */
	public static ApiResponseModel checkBookClose(String modelNum, String scenarioNum, String yearNum, String perionNum,
			Multimap<Long, Long> dataCollectRowsByOrg) {
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if(!result.isSuccess()){
			return result;
		}
		// Org number to selected org id, used later to turn general ledger results back into
		// multimap keys.
		Map<String, Long> orgNum2Id = new HashMap<>(16);
		Set<Long> orgSet = dataCollectRowsByOrg.keySet();
		for (Long orgId : orgSet) {
			IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
			orgNum2Id.put(entity.getNumber(), orgId);
		}
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		// key 组织编码,val 总帐组织编码
		Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, orgNum2Id.keySet(),
				"Entity");

		// key 总帐组织编码,val 组织编码
		HashMultimap<String, String> asstmember2bcms = HashMultimap.create();
		// Inverted as a multimap because several model organizations can map to the same general
		// ledger organization, and each of them must be pruned.
		dimMemMapByNum.forEach((k,v)->asstmember2bcms.put(v, k));
		List<String> cantOrgs = null;
		// If the ledger service fails, the exception becomes back data, cantOrgs stays null,
		// nothing is pruned and success is left unchanged.
		try {
			cantOrgs = DataCollectCheckUtils.filterGlBookClosingOrg(modelId, scenarioNum, yearNum, perionNum, dimMemMapByNum.values());
		} catch (KDBizException e) {
			result.setBackData(e);
		}
		if(!CollectionUtils.isEmpty(cantOrgs)){
			for (String org : cantOrgs) {
				if(asstmember2bcms.containsKey(org)){
					for (String asstOrg : asstmember2bcms.get(org)) {
						// Removes all template rows of each model organization mapped to the
						// unclosed ledger organization.
						dataCollectRowsByOrg.removeAll(orgNum2Id.get(asstOrg));
					}
				}
			}
			result.setBackData(String.format(ResManager.loadKDString("%s 组织总账未结账, 不执行取数。", "DataCollectCheckUtils_5",
					"fi-bcm-formplugin", new Object[0]), String.join(",", cantOrgs)));
			if (dataCollectRowsByOrg.size() == 0) {
				result.setSuccess(false);
			}
		}
		return result;
	}

	/**
	 * Runs the checks in a fixed order: period status, merge-control status, running collections,
	 * report status, then currency. The throwing checks abort the rest, and the pruning checks
	 * narrow what the later ones examine; checkCurrency, for example, only sees templates that
	 * survived the report-status pruning.
	 */
	public static ApiResponseModel check(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg, boolean isReCet, Multimap<Long, Long> realSelectRow) {
		log.startWatch();
		ApiResponseModel result = isEmptySelect(dataCollectRowsByOrg);
		if(!result.isSuccess()){
			return result;
		}
		Map<Long, Long> baseOrgIds = new HashMap<>(16);
		Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
		Map<Long, String> orgIdAndNum = new HashMap<>(16);
		Map<Long, Map<Long, Map<String,String>>> comMemMapsMaps = new HashMap<>(16);
		Set<Long> orgSet = dataCollectRowsByOrg.keySet();
		// Copied because initTemplateParam can remove an org's last template, which would change
		// the keySet while it is being iterated.
		List<Long> orgIds = new ArrayList<>(orgSet);
		for (Long orgId : orgIds) {
			initOrgParams(orgId, modelNum, baseOrgIds, orgIdAndNameMap, orgIdAndNum);
			initTemplateParam(modelNum, modelId, dataCollectRowsByOrg, orgIdAndNum, comMemMapsMaps, orgId);
		}
		try {
			checkPeriodStatus(modelId, scenarioId, yearId, periodId, orgIdAndNum.values());
			checkMcStatus(modelNum,modelId,scenarioId,yearId,periodId,orgIdAndNameMap,baseOrgIds.values());
			checkCollectStatus(modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg);
			checkByReportStatus(modelNum, modelId, scenarioId, yearId, periodId, baseOrgIds, dataCollectRowsByOrg,
					comMemMapsMaps, isReCet, realSelectRow);
			checkCurrency(modelNum, modelId, scenarioId, yearId, periodId, dataCollectRowsByOrg, baseOrgIds.values(),
					orgIdAndNameMap);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setBackData(e);
			log.error("datacollect check error :" + e);
		}
		log.info("datacollect check-->spantime");
		return result;
	}

	/**
	 * First drops templates that lack page-dimension selections for this org, then stores the page
	 * selections of the remaining templates under the org id for checkByReportStatus to read.
	 */
	private static void initTemplateParam(String modelNum, Long modelId, Multimap<Long, Long> dataCollectRowsByOrg,
			Map<Long, String> orgIdAndNum, Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps, Long orgId) {
		List<Long> templateIds = new ArrayList<>(dataCollectRowsByOrg.get(orgId));
		removeTemplateWithNllDim(templateIds, orgId, modelId, modelNum,dataCollectRowsByOrg);
		Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(modelNum,
				orgIdAndNum.get(orgId), templateIds);
		comMemMapsMaps.put(orgId, comMemMaps);
	}

	/**
	 * Returns a new response that is failed with a message when the map holds no rows; otherwise
	 * the response is left as constructed.
	 */
	private static ApiResponseModel isEmptySelect(Multimap<Long, Long> dataCollectRowsByOrg) {
		ApiResponseModel reslut = new ApiResponseModel();
		if (dataCollectRowsByOrg.size() == 0) {
			reslut.setSuccess(false);
			reslut.setBackData(
					ResManager.loadKDString("无可用的组织模板,不能执行公式取数。", "DataCollectCheckUtils_2", "fi-bcm-formplugin", new Object[0]));
		}
		return reslut;
	}

	/**
	 * Collapses the templates of all orgs into a set and resolves the versioned template id for
	 * each one.
	 */
	private static Map<Long, Long> getRightTemplateId(Long modelId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg) {
		Set<Long> templates = dataCollectRowsByOrg.values().stream().distinct().collect(Collectors.toSet());
		return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templates);
	}

	/**
	 * Fills three maps in one pass: selected id to base id, base id to display name, and selected
	 * id to number.
	 */
	private static void initOrgParams(Long orgId, String modelNum, Map<Long, Long> baseOrgIds, Map<Long, String> orgIdAndNameMap, Map<Long, String> orgIdAndNum) {
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
		Long copyfromId = entity.getCopyfromId();
		// A copied organization (copyfromId non-zero) is represented by its source id, so status
		// queries hit the source; a copyfromId of 0 means the org is its own base.
		Long baseId = copyfromId == 0L ? entity.getId() : copyfromId;
		baseOrgIds.put(orgId, baseId);
		orgIdAndNameMap.put(baseId, entity.getName());
		orgIdAndNum.put(orgId, entity.getNumber());
	}

	/**
	 * Throws, listing names, when any base organization's flow reports submitted.
	 */
	private static void checkMcStatus(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
		Map<Long, String> orgIdAndNameMap, Collection<Long> baseOrgIds) {
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, baseOrgIds, scenarioId, yearId, periodId);
		List<String> orgNameList = new ArrayList<>(16);
		for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
			if (entry.getValue().getFlow().isSubmit()) {
				orgNameList.add(orgIdAndNameMap.get(entry.getKey()));
			}
		}
		if (orgNameList.size() > 0) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织“%s”已经提交或者归档，不允许执行“公式取数”。", "DataCollectCheckUtils_3", "fi-bcm-formplugin", new Object[0]),
							String.join(",", orgNameList)));
		}
	}

	/**
	 * Only enforced when model parameter CM012 is on; throws with the org numbers whose data
	 * period status is not open.
	 */
	private static void checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Collection<String> orgNums) {
		boolean isEnable = ConfigServiceHelper.getBoolParam(modelId, "CM012");
		if (isEnable) {
			// The set drops duplicate numbers, and after removing the open ones, only the orgs
			// that block collection remain.
			Set<String> orgNumSet = new HashSet<>(orgNums);
			Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumSet,
					scenarioId, yearId, periodId, "datastatus");
			orgNumSet.removeAll(periodOpenOrgSet);
			if (orgNumSet.size() > 0) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("“%s”期间的数据期间状态为“已关闭”或“未开启”，无法进行操作。", "DataCollectCheckUtils_4",
								"fi-bcm-formplugin", new Object[0]),
						String.join(",", orgNumSet)));
			}
		}

	}

	/**
	 * Returns general ledger organization numbers whose book is not closed for the period, or an
	 * empty list when the check does not apply.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> filterGlBookClosingOrg(Long modelId, String scenario, String year, String period, Collection<String> orgNums) {
		boolean beforeClosingConfig = ConfigServiceHelper.getBoolParam(modelId, "CM042");
		// Applies only to the MRpt scenario with FY-prefixed years and M_M-prefixed periods, and
		// only when CM042 is off.
		boolean isMonth = "MRpt".equals(scenario) && year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
		List<String> cantOrgNums = new ArrayList<String>();
		if (!beforeClosingConfig && isMonth) {
			// Prefixes are stripped for the ledger service, e.g. period "M_M05" gives "05" and
			// year "FY" plus digits gives the digits.
			String yearNum = year.substring(2);
			String periodNum = period.substring(3);
			Map<String, Boolean> result = null;
			try {
				result = (Map<String, Boolean>) DispatchServiceHelper.invokeBizService("fi", "gl" ,
						"GLAccountBookService", "isAccountBookCloseBatch", new Object[] { new ArrayList<>(orgNums), null, yearNum, periodNum });
			} catch (Exception e) {
				// A service failure is rethrown as KDBizException with a condensed message, which
				// checkBookClose stores rather than propagates.
				String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
				throw new KDBizException(String.format(ResManager.loadKDString("总账接口异常, 跳过结账校验 : %s", "DataCollectCheckUtils_6",
						"fi-bcm-formplugin", new Object[0]), mes));
			}
			for (Map.Entry<String, Boolean> entry : result.entrySet()) {
				// A false value means the book is not closed, so that org cannot be collected.
				if (!entry.getValue()) {
					cantOrgNums.add(entry.getKey());
				}
			}
		}
		return cantOrgNums;
	}

	/**
	 * Looks up rate data for the organizations returned for the remaining templates and throws,
	 * listing names, for each org whose pair's first value is true.
	 */
	private static void checkCurrency(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Multimap<Long, Long> dataCollectRowsByOrg, Collection<Long> baseOrgIds,
			Map<Long, String> orgIdAndNameMap) {
		Set<Long> templateIds = dataCollectRowsByOrg.values().stream().distinct().collect(Collectors.toSet());
		Map<Long, Set<Long>> orgAndTemplates = DefaultPageDimSettingUtil.getOrgIdAndNotEc(modelNum, baseOrgIds,
				templateIds);
		List<String> orgNameList = new ArrayList<>(16);
		@SuppressWarnings("rawtypes")
		HashSet<SimpleVo> orgs = new HashSet<>(orgAndTemplates.size());
		for (Long orgId : orgAndTemplates.keySet()) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			orgs.add(SimpleVo.newOne(orgNode));
		}
		Map<Long, Pair<Boolean, Long>> dataMap = ExchangeQueryHelper.queryOrgRate(modelId, scenarioId, yearId, periodId,
				orgs);

		dataMap.forEach((k, v) -> {
			if (v.p1) {
				// Keys are base ids here, matching how orgIdAndNameMap was filled in
				// initOrgParams.
				orgNameList.add(orgIdAndNameMap.get(k));
			}
		});
		if (orgNameList.size() > 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("组织“%s”的折算币不能执行“公式取数”。", "DataCollectCheckUtils_1", "fi-bcm-formplugin", new Object[0]),
					String.join(",", orgNameList)));
		}
	}

	/**
	 * Removes rows whose report record already exists in the target currency, for status C or D
	 * always, and for status B only when this is not a recollect and the row was not explicitly
	 * selected.
	 */
	private static void checkByReportStatus(String modelNum, Long modelId, Long scenarioId, Long yearId, Long periodId,
			Map<Long, Long> baseOrgIds, Multimap<Long, Long> dataCollectRowsByOrg,
			Map<Long, Map<Long, Map<String, String>>> comMemMapsMaps, boolean isReCet,
			final Multimap<Long, Long> realSelectRow) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("scene", "=", scenarioId));
		builder.add(new QFilter("fyear", "=", yearId));
		builder.add(new QFilter("period", "=", periodId));

		Set<Long> orgs = new HashSet<>(10);
		Set<Long> templates = new HashSet<>(10);
		Map<String, String> orgAndTem2Cur = new HashMap<>(16);
		for (Long entityId : dataCollectRowsByOrg.keySet()) {
			Collection<Long> templateIds = dataCollectRowsByOrg.get(entityId);
			Long baseId = baseOrgIds.get(entityId);
			for (Long templateId : templateIds) {
				orgs.add(baseId);
				templates.add(templateId);
				Map<String, String> orgTempMap = comMemMapsMaps.get(entityId).get(templateId);
				// With no currency member on the page selection, the template is treated as EC.
				String curNum = "EC";
				if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
					curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
				}
				// The relative currencies EC, DC and PC are resolved to the org's concrete
				// currency number so they can be compared with currency.number on report rows.
				if ("EC".equals(curNum)
						|| "DC".equals(curNum)
						|| "PC".equals(curNum)) {
					Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(modelNum, entityId,
							"EIRpt", curNum, 0L, 0L);
					curNum = msg.p2;
				}
				// Key format "baseId|templateId" must match getCurrencyFromMap; if two selected
				// orgs share a base id and template, the later one's currency wins.
				orgAndTem2Cur.put(baseId + "|" + templateId, curNum);

			}
		}
		// The entity and template in-filters form a cross product, so rows for pairs that were
		// never selected can come back; those have no key in orgAndTem2Cur.
		builder.add(new QFilter("entity", "in", orgs));
		builder.add(new QFilter("template", "in", templates));
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus,currency.number", builder.toArray());

		for (DynamicObject dot : col) {
			String reportstatus = dot.getString("reportstatus");
			if (reportstatus.equals("C") || reportstatus.equals("D")) {
				String currency = getCurrencyFromMap(orgAndTem2Cur, dot);
				if (StringUtil.equals(dot.getString("currency.number"), currency)) {
					// The report row holds the base id, but the rows are keyed by the selected org
					// id, so the row is removed for every selected org with that base id.
					for (Map.Entry<Long, Long> baseEntry : baseOrgIds.entrySet()) {
						if (baseEntry.getValue().equals(dot.getLong("entity"))) {
							dataCollectRowsByOrg.remove(baseEntry.getKey(), dot.getLong("template"));
						}
					}
				}
			}
			// Status B rows are skipped on recollect (isReCet true) and when realSelectRow holds
			// the pair, so explicitly selected B reports are still collected.
			if (!isReCet && reportstatus.equals("B")
					&& !realSelectRow.containsEntry(dot.getLong("entity"), dot.getLong("template"))) {
				String currency = getCurrencyFromMap(orgAndTem2Cur, dot);
				if (StringUtil.equals(dot.getString("currency.number"), currency)) {
					dataCollectRowsByOrg.remove(baseOrgIds.get(dot.getLong("entity")), dot.getLong("template"));
				}
			}
		}
	}

	/**
	 * Rebuilds the "entity|template" key from a report row; entity is a base id, as stored in
	 * checkByReportStatus.
	 */
	private static String getCurrencyFromMap(Map<String, String> orgAndTem2Cur, DynamicObject dot) {
		long entity = dot.getLong("entity");
		long template = dot.getLong("template");
		return orgAndTem2Cur.get(entity + "|" + template);
	}

	/**
	 * Keeps the local list and the shared multimap in step, so collectPageSelect only receives
	 * templates that stay in the multimap.
	 */
	private static void removeTemplateWithNllDim(List<Long> templateIds, Long orgid, Long modelId, String modelNum
			, Multimap<Long, Long> dataCollectRowsByOrg) {
		Iterator<Long> iterator = templateIds.iterator();
		while (iterator.hasNext()) {
			Long next = iterator.next();
			if (isExistNullDimMemb(next, orgid, modelId, modelNum)) {
				dataCollectRowsByOrg.remove(orgid, next);
				iterator.remove();
			}
		}
	}

	/**
	 * Decides whether an org lacks members for a template's counted page dimensions by comparing
	 * its page-selection count with the template's counts.
	 */
	private static boolean isExistNullDimMemb(Long tmpId, Long orgid, Long modelId, String modelNum) {
		int pageselect = DataCollectUtil.getPageSelectNum(modelId, tmpId, orgid);
		// Counts are cached per template in the thread cache, so repeated orgs on the same
		// template reuse one computation.
		Pair<Integer, Integer> pair = ThreadCache.get("pagedimcount"+tmpId
				, () -> getPageViewCount(tmpId,modelNum));
		// A zero count (template not saved by dimension, or only excluded dimensions) never causes
		// removal.
		if (pair.p1 == 0) {
			return false;
		}
		// Example: three counted dimensions and two org selections gives 3 != 2, so the template
		// is removed; with no org selections, three defaults are kept while two defaults are
		// removed.
		if (pageselect > 0) {
			return pair.p1 != pageselect;
		} else {
			if (pair.p2 != pair.p1) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Entity, year, period and scenario member trees are left out of both page-dimension counts.
	 */
	private static Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree","bcm_fymembertree"
			,"bcm_periodmembertree","bcm_scenemembertree");
	/**
	 * Returns the count of page dimensions and page properties outside excludeDims as p1, and the
	 * number of comma-separated default member entries as p2.
	 */
	private static Pair<Integer,Integer> getPageViewCount(Long tmpId, String modelNum) {
		TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
		if(!t.isSaveByDim()){
			return Pair.onePair(0,0);
		}
		String pagedimStr = DataCollectUtil.getTemplatePageDimDefaultMembInfo(t,excludeDims, Maps.newHashMap(),modelNum);
		AtomicInteger count = new AtomicInteger();
		t.getPageDimensionEntries().forEach(p -> {
			if(!excludeDims.contains(p.getDimension().getMemberEntityNumber())){
				count.getAndIncrement();
			}
		});
		t.getPagePropEntries().forEach(p -> {
			if(!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
				count.getAndIncrement();
			}
		});
		return Pair.onePair(count.get(), pagedimStr.split(",").length);
	}


	/**
	 * Drops each (org, template) pair that already has a data collection record in ready or
	 * executing status for the same model, scenario, year and period.
	 */
	private static void checkCollectStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Multimap<Long, Long> dataCollectRowsByOrg) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("fy", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		// The in-filters match any org with any selected template, so some loaded records may name
		// pairs that were never selected.
		qfBuilder.add("org.id", "in", dataCollectRowsByOrg.keySet());
		qfBuilder.add("template.id", "in", dataCollectRowsByOrg.values());
		qfBuilder.add("collectstatus", "in",
				Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datacollect", "org,template,collectstatus",
				qfBuilder.toArray());
		for (DynamicObject dy : dys) {
			// Removing a pair that is not in the multimap leaves it unchanged, so the extra
			// matches from the cross product do no harm.
			dataCollectRowsByOrg.remove(dy.getLong("org.id"), dy.getLong("template.id"));
		}
	}

}
