/*
 * Carries the reports of one export job: unweavings as a list of strings, weavings as a map of
 * report objects, and the filter analyzers that expand templates by filter combinations.
 * initSpreadJSAndModel must run before getBReport. It queries bcm_reportentity rows for the
 * weavings' ids and caches them under cacheDataSetId, and getBReport then scans that cache page by
 * page. sheetSize is computed only by the constructor that takes filter analyzers; the other
 * constructors leave it at 0.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportExportInfo implements Serializable {

	private List<String> unweavings;
	private Map<String, DynamicObject> weavings;
	private String cacheDataSetId;
	private CachedDataSet dataSet;
	/**
	 * These are the columns queried from bcm_reportentity and copied onto the object returned by
	 * getBReport.
	 */
	public static final String b_props = "id,spreadjson,data";
	/**
	 * Page size for the cached scan in getBReport: rows 0–19 are read, then 20–39, and so on.
	 */
	private int maxInMemory = 20;
	private String reportDataType;

	private List<FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
	private int sheetSize;

	/**
	 * The fileInfo argument is not stored.
	 */
	public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings, FileInfo fileInfo) {
		this.unweavings = unweavings;
		this.weavings = weavings;
	}

    public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings) {
        this.unweavings = unweavings;
        this.weavings = weavings;
    }

	public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings,
			List<FilterDomainAnalyier> filterAnalyiers) {
		this.unweavings = unweavings;
		this.weavings = weavings;
		this.filterAnalyiers = filterAnalyiers;
		// Example: 2 weavings, 3 unweavings and one analyzer with filter lists of sizes 2 and 3
		// give 2 + 3 + 6 − 1 = 10. A null analyzer list throws here.
		sheetSize = getWeavingSize() + getUnWeavingSize() + getFilterSheetSize()-filterAnalyiers.size();
	}

	public int getSheetSize(){
		return sheetSize;
	}

	public static class FilterDomainAnalyier {
		public long templateid;
		public String tempNum;
		public List<List<JSONObject>> fitlers;

		public FilterDomainAnalyier(long templateid, String tempNum, List<List<JSONObject>> fitlers) {
			this.templateid = templateid;
			this.tempNum = tempNum;
			this.fitlers = fitlers;
		}
		public long getTemplateid() {
			return templateid;
		}
		public String getTempNum() {
			return tempNum;
		}
		public List<List<JSONObject>> getFitlers() {
			return fitlers;
		}
	}
	/**
	 * Each analyzer contributes the product of its filter list sizes, and these products are
	 * summed. An analyzer with no lists counts 1, and one containing an empty list counts 0.
	 */
	private int getFilterSheetSize(){
		int filterSheetSize = 0;
		for(FilterDomainAnalyier filterAnalyier:filterAnalyiers){
			int reportSheetSize = 1;
			for(List<JSONObject> fitler:filterAnalyier.fitlers){
				reportSheetSize =reportSheetSize * fitler.size();
			}
			filterSheetSize = filterSheetSize + reportSheetSize;

		}
		return filterSheetSize;
	}

	public final void initSpreadJSAndModel() {
		if (weavings == null || weavings.isEmpty()) {
			return;
		}
		List<Long> ids = weavings.values().stream().map(d -> d.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", ids);
		DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_exportQueryReport", "bcm_reportentity", b_props,
				new QFilter[] { filter }, "id");
		try {
			CacheHint cacheHint = new CacheHint();
			// Once the rows are cached, the source DataSet is closed in finally; later reads go
			// through the cache id only.
			this.cacheDataSetId = dataSet.cache(cacheHint).getCacheId();
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

	}

	/**
	 * Returns a new object that always has the id set. spreadjson and data are filled only when a
	 * cached row matches. The do-while reads the first page even when the cache has zero rows.
	 */
	public DynamicObject getBReport(long id) {
		dataSet = Algo.getCacheDataSet(cacheDataSetId);
		int rowCount = dataSet.getRowCount();
		int index = 0;
		DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
		report.set("id", id);
		// 分页遍历缓存数据集查找指定报表
		do {

			Iterator<Row> it = dataSet.iterator(index, index + maxInMemory);
			while (it.hasNext()) {
				Row row = it.next();
				if (id == row.getLong("id")) {
					report.set("spreadjson", row.getString("spreadjson"));
					report.set("data", row.getString("data"));
					return report;
				}

			}
			index += maxInMemory;
		} while (index < rowCount);

		return report;

	}

	public int getUnWeavingSize() {
		return unweavings == null ? 0 : unweavings.size();
	}

	public int getWeavingSize() {
		return weavings == null ? 0 : weavings.size();
	}

	public List<String> getUnweavings() {
		return unweavings;
	}

	public void setUnweavings(List<String> unweavings) {
		this.unweavings = unweavings;
	}

	public Map<String, DynamicObject> getWeavings() {
		return weavings;
	}

	public void setWeavings(Map<String, DynamicObject> weavings) {
		this.weavings = weavings;
	}

	public List<FilterDomainAnalyier> getFilterAnalyiers() {
		return filterAnalyiers;
	}

	public void setFilterAnalyiers(List<FilterDomainAnalyier> filterAnalyiers) {
		this.filterAnalyiers = filterAnalyiers;
	}
	public String getReportDataType() {
		return reportDataType;
	}
	public void setReportDataType(String reportDataType) {
		this.reportDataType = reportDataType;
	}
}
