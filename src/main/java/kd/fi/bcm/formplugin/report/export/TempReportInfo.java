/*
 * Serializable holder for the inputs of a multi-report export: the export requests, template and
 * org lookups, the org id list, a page source and a size. ReportPrintOneFileTaskService reads its
 * templates and org ids to decide what each merged file contains.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;

public class TempReportInfo implements Serializable {
	private List<ReportExportInfo> exportInfos;
	private Map<Long, Set<Long>> allocaMap;
	/**
	 * Template records keyed by Object; ReportPrintOneFileTaskService scans the values and matches
	 * each one on its "number" field.
	 */
	private Map<Object, DynamicObject> allTemps;
	private Map<Long, DynamicObject> id2OrgDys;
	/**
	 * Used as the per-file loop list when excelfiletype is "1" or "2".
	 */
	private List<String> orgIds;
	/**
	 * Neither constructor sets this; it stays 0 until setSize is called.
	 */
	private int size;

	private ReportMultiExportService.OrgInfo orgInfo;

	private ExportPageSourceEnum pageSourceEnum;
	/**
	 * Leaves every field null or 0; getIsFromPage still returns a value.
	 */
	public TempReportInfo() {}
	public TempReportInfo(List<ReportExportInfo> exportInfos, Map<Long, Set<Long>> allocaMap,
                          Map<Object, DynamicObject> allTemps, Map<Long, DynamicObject> id2OrgDys,
                          List<String> orgIds,ExportPageSourceEnum pageSourceEnum) {
		super();
		this.exportInfos = exportInfos;
		this.allocaMap = allocaMap;
		this.allTemps = allTemps;
		this.id2OrgDys = id2OrgDys;
		this.orgIds = orgIds;
		this.pageSourceEnum = pageSourceEnum;
	}
	/**
	 * Replaces a null page source with DEFAULT on first read, so this never returns null and the
	 * field is set as a side effect.
	 */
	public ExportPageSourceEnum getIsFromPage() {
		if(pageSourceEnum == null) {
			pageSourceEnum = ExportPageSourceEnum.DEFAULT;
		}
		return pageSourceEnum;
	}

	public ReportMultiExportService.OrgInfo getOrgInfo() {
		return orgInfo;
	}

	public void setOrgInfo(ReportMultiExportService.OrgInfo orgInfo) {
		this.orgInfo = orgInfo;
	}

	public void setIsFromPage(ExportPageSourceEnum pageSourceEnum) {
		this.pageSourceEnum = pageSourceEnum;
	}
	public List<ReportExportInfo> getExportInfos() {
		return exportInfos;
	}
	public void setExportInfos(List<ReportExportInfo> exportInfos) {
		this.exportInfos = exportInfos;
	}
	public Map<Long, Set<Long>> getAllocaMap() {
		return allocaMap;
	}
	public void setAllocaMap(Map<Long, Set<Long>> allocaMap) {
		this.allocaMap = allocaMap;
	}
	public Map<Object, DynamicObject> getAllTemps() {
		return allTemps;
	}
	public void setAllTemps(Map<Object, DynamicObject> allTemps) {
		this.allTemps = allTemps;
	}
	public Map<Long, DynamicObject> getId2OrgDys() {
		return id2OrgDys;
	}
	public void setId2OrgDys(Map<Long, DynamicObject> id2OrgDys) {
		this.id2OrgDys = id2OrgDys;
	}
	public List<String> getOrgIds() {
		return orgIds;
	}
	public void setOrgIds(List<String> orgIds) {
		this.orgIds = orgIds;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
   
	
}
