/*
 * Builds a shared map of spreadsheet export models, keyed by report or template id, before the
 * export runs. getExportGCExcelCache takes the export settings from a NewReportMultiExportService.
 * cacheGCExcel then walks each ReportExportInfo, puts its template numbers in order into a
 * FileInfo, and submits one report-export pool task per grouping value. Each task resolves a
 * fiscal-year/period pair through getFyPeriodPair, maps the template to its rights template
 * through srcTmp2RightId, loads the spread JSON and stores the model in cacheRptTmpJSURL. A
 * CountDownLatch makes cacheGCExcel wait for those tasks before it moves to the next
 * ReportExportInfo.
 */
package kd.fi.bcm.formplugin.report.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

public class ExportGCExcelCache {
	/**
	 * Chooses the grouping. "0" splits tasks by template number, while "1" and "2" split them by
	 * org id, which getFyPeriodPair matches against the third part of each entry key.
	 */
	protected String excelfiletype;
	protected TempReportInfo tempReportInfo;
	// 获取excel的范围
	protected List<String> rNumbers = new ArrayList<>(16);
	public ExportPageSourceEnum pageSourceEnum;
	/**
	 * getFyPeriodPair searches this list in order, and the first pair whose key equals the entry
	 * key's first two parts wins.
	 */
	protected List<FYPeriodPair> fyPeriodPairs;

	// 模板源与权限模板关系
	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

	/**
	 * Only "1" lets woven entries use the stored report's spread JSON and report id; any other
	 * value falls back to the template.
	 */
	protected String sourcestyle = "1";

	protected boolean hasTopSort = false;//是否存在顶端排序

	//协议浮动显示方式
	protected String floatdispay = "1";

	/**
	 * Concurrent because pool tasks write to it at the same time. Keys are report or template ids
	 * as strings, and a key that is already present makes later entries skip the rebuild.
	 */
	protected Map<String, SpreadJSExportModel> cacheRptTmpJSURL = new ConcurrentHashMap<>(16);

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportMultiExportTask.class);

	/**
	 * Each field is set from the matching service getter, so rNumbers, fyPeriodPairs and
	 * srcTmp2RightId hold whatever objects those getters return.
	 */
	public static ExportGCExcelCache getExportGCExcelCache(NewReportMultiExportService inst) {
		ExportGCExcelCache exportGCExcelCache = new ExportGCExcelCache();
		exportGCExcelCache.excelfiletype = inst.getExcelfiletype();
		exportGCExcelCache.tempReportInfo = inst.getTempReportInfo();

		exportGCExcelCache.rNumbers = inst.getrNumbers();

		exportGCExcelCache.pageSourceEnum = inst.getPageSourceEnum();

		exportGCExcelCache.fyPeriodPairs = inst.getFyPeriodPairs();

		exportGCExcelCache.srcTmp2RightId = inst.getSrcTmp2RightId();
		exportGCExcelCache.sourcestyle = inst.getSourcestyle();

		exportGCExcelCache.floatdispay = inst.getFloatdispay();

		return exportGCExcelCache;
	}

	public void cacheGCExcel() {
		Iterator<ReportExportInfo> reportExportInfos = tempReportInfo.getExportInfos().iterator();
		while (reportExportInfos.hasNext()) {
			ReportExportInfo reportExportInfo = reportExportInfos.next();
			// A ReportExportInfo with no woven and no unwoven entries creates no tasks and no
			// latch wait.
			if (reportExportInfo.getUnWeavingSize() == 0 && reportExportInfo.getWeavingSize() == 0) {
				continue;
			}
			FileInfo fileInfo = new FileInfo(null, 0);
			fileInfo.setReportDataType(reportExportInfo.getReportDataType());

			// The sorted list holds one number per entry, so a template used by several entries
			// appears several times. Numbers that match no template in getAllTemps are dropped.
			List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), reportExportInfo);
			for (String str : numSeqListSort) {
				for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
					if (obj.getString("number").equals(str)) {
						fileInfo.getNumSeqList().add(obj.getString("number"));
						break;
					}
				}
			}

			// The latch is sized to one count per entry for each of the loop tasks below, each of
			// which counts down once per entry.
			int sum = reportExportInfo.getUnweavings().size() + reportExportInfo.getWeavings().size();
			// Tasks are split by org id when excelfiletype is "1" or "2", and by the ordered
			// template numbers otherwise; each value gets its own pool task.
			Collection<String> numbers = "2".equals(excelfiletype) ? tempReportInfo.getOrgIds()
					: ("1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList());
			// Example: 2 unwoven and 3 woven entries over 4 org ids give a count of 20.
			CountDownLatch latch = new CountDownLatch(sum * numbers.size());

			for (String number : numbers) {
				ThreadPoolService.runInReportExportThread(() -> {
					if (reportExportInfo.getUnweavings() != null) {
						for (String unweavingKey : reportExportInfo.getUnweavings()) {
							ReportMultiExportService.KeyParamProvider keyParams = new ReportMultiExportService.KeyParamProvider(unweavingKey);
							String tempid = keyParams.getTempId();
							Long.parseLong(keyParams.getOrgId());
							DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
							FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number,
									keyParams.getStrs(), tempDy);
							// Null means the entry does not fit this task's number, is not
							// allocated to its org, or has no matching period pair. The entry
							// still counts down.
							if (currenctfp == null) {
								latch.countDown();
								continue;
							}
							// Rows are period keys and columns are source template ids. If no cell
							// exists but the template id appears as a value in that row, the
							// template serves as its own rights template; otherwise the entry is
							// skipped.
							Long rightTmpId = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
							if (rightTmpId == null) {
								if (srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
									rightTmpId = Long.valueOf(tempid);
								} else {
									latch.countDown();
									continue;
								}
							}

							// An earlier entry or another task may already have built this rights
							// template, so the entry counts down without reloading it.
							if (cacheRptTmpJSURL.containsKey(rightTmpId + "")) {
								latch.countDown();
								continue;
							}
							try {
							TemplateModel temp = ModelDataProvider.getTemplateModel(rightTmpId);
							
							// The first six characters of the stored spread JSON are dropped
							// before the rest is turned into the export model.
							String spreadjson = temp.getRptSpreadJson().substring(6);
							SpreadJSExportModel jsExportModel = SpreadJSExportModel.getJSExportModel(rightTmpId,
									rightTmpId, spreadjson);

							// A null model is not cached, but the entry still counts down.
							if (jsExportModel != null) {
								cacheRptTmpJSURL.put(jsExportModel.rptId+"", jsExportModel);
							}
							latch.countDown();
							} catch (Exception e) {
								latch.countDown();
								log.error(e);
							}
						}
					}
					
					if(reportExportInfo.getWeavings() != null) {
					   for (Entry<String, DynamicObject> ent : reportExportInfo.getWeavings().entrySet()) {
							ReportMultiExportService.KeyParamProvider keyParams = new ReportMultiExportService.KeyParamProvider(ent.getKey());
							String tempid = keyParams.getTempId();
							DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
							FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number,
									keyParams.getStrs(), tempDy);
							if (currenctfp == null) {
								latch.countDown();
								continue;
							}
							Long rightTmpId = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
							if (rightTmpId == null) {
								if (srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
									rightTmpId = Long.valueOf(tempid);
								} else {
									latch.countDown();
									continue;
								}
							}
							try {
							TemplateModel temp = ModelDataProvider.getTemplateModel(rightTmpId);
							
							DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(ent.getValue().getLong("id"),
									"bcm_reportentity", "id,spreadjson,data,modifytime");

							DynamicObject report = currentreport;	
							// With any source style other than "1", the stored report is ignored
							// and the template is used instead.
							if (!"1".equals(sourcestyle)) {
								report = null;
							}

							// The lookup key is the report id when a report is used, and the
							// template id otherwise.
							if (cacheRptTmpJSURL
									.containsKey(report != null ? report.getString("id"): temp.getId() + "")) {
								latch.countDown();
								continue;
							}
							
								
								String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
								boolean isTran2Temp=false;
								
								// Falls back to the template's JSON when the report has none, when
								// a top sort exists, or when floatdispay is not "3". The model is
								// then cached under its template id instead of the report id.
								if (StringUtils.isEmpty(reportSpreadjson) ||  hasTopSort || !floatdispay.equals("3")) {
									reportSpreadjson= temp.getRptSpreadJson();
									isTran2Temp=true;
								}
								
								String spreadjson = reportSpreadjson.substring(6);
								
								SpreadJSExportModel jsExportModel = SpreadJSExportModel.getJSExportModel((report != null ? report.getLong("id"): temp.getId()),
										rightTmpId, spreadjson);
								
								if(jsExportModel != null) {
									cacheRptTmpJSURL.put(isTran2Temp ? jsExportModel.tmpId+"" : jsExportModel.rptId+"", jsExportModel);
								}
								latch.countDown();
							} catch (Exception e) {
								latch.countDown();
								log.error(e);
							}
					   }
					}
				});
			}
			
			// Blocks until every task for this ReportExportInfo has counted down once per entry,
			// before the next ReportExportInfo is handled.
			try {
				latch.await();
			} catch(InterruptedException e) {
				// On interrupt it logs, restores the interrupt flag and stops, so the cache may be incomplete.
				log.warn(this.getClass().toString() + e);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Splits each entry key on '|' and takes the fourth part as the template id to look up. The
	 * templates are sorted by their integer sequence and mapped to their numbers, unless rNumbers
	 * has content, in which case rNumbers itself is returned.
	 */
	public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps0, ReportExportInfo pair) {
		List<DynamicObject> templs = new ArrayList<>();

		if(pair.getUnweavings() != null) {
			for (String unweavingKey : pair.getUnweavings()) {
				String strs[] = unweavingKey.split("\\|");
				String tempid = strs[3];// 模板id
				DynamicObject temp = allTemps0.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		}
		if(pair.getWeavings() != null) {
			for (Entry<String, DynamicObject> ent : pair.getWeavings().entrySet()) {
				String strs[] = ent.getKey().split("\\|");
				String tempid = strs[3];// 模板id
				DynamicObject temp = allTemps0.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		}

		List<String> numSeqList;
		if (rNumbers.isEmpty()) {
			numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence")))
					.map(t -> t.getString("number")).collect(Collectors.toList());
		} else {
			numSeqList = rNumbers;
		}
		return numSeqList;
	}

	/**
	 * Returns a period pair only when the entry fits this task. For the "0" file type the template
	 * number must equal number; for other types the org id part strs[2] must equal number. The
	 * pair is then the one whose key equals strs[0] and strs[1] joined by '|', or null if none
	 * matches.
	 */
	protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number,
			String[] strs, DynamicObject temp) {
		int index = pageSourceEnum.getIndex();

		// 模板合理性判断
		if (index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) {

			// For default and RPA page sources, an entry whose org is not in the template's
			// allocation set is rejected first.
			Long orgId = Long.parseLong(strs[2]);
			if (!isAllocaTpl(orgId, temp.getString("id"), tempReportInfo.getAllocaMap()))
				return null;
		}

		String tempNum = temp.getString("number");
		
		//编码
		if ("0".equals(excelfiletype)) {
			if (!tempNum.equals(number)) {
				return null;
			} 
		//公司
		}else if(!String.valueOf(strs[2]).equals(number)) {
				return null;
		}
		// Seeds a count of 0 for this number without overwriting an existing count, even when no
		// period pair matches below.
		fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
		FYPeriodPair currenctfp = null;
		for (FYPeriodPair fm : fyPeriodPairs) {
			if (fm.getKey().equals(strs[0] + "|" + strs[1])) {// 方案+期间
				currenctfp = fm;
				break;
			}
		}
		return currenctfp;
	}

	/**
	 * Returns false when the template has no allocation set or an empty one; otherwise it returns
	 * true only if the org id is in the set.
	 */
	public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
		Set<Long> orgIds = map.get(Long.valueOf(tempId));
		if (orgIds == null || orgIds.isEmpty())
			return false;
		return orgIds.contains(orgId);
	}

	/**
	 * Returns the live map, so callers also see entries that running tasks add later.
	 */
	public Map<String, SpreadJSExportModel> getCacheRptTmpJSURL() {
		return cacheRptTmpJSURL;
	}
}
