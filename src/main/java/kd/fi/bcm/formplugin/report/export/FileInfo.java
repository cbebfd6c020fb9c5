/*
 * Serializable state for one export file: a file name, a starting sheet index, an ordered list of
 * template numbers, a report data type and two maps from strings to integers. Each instance starts
 * with its own empty collections. The getters return those collections live so callers can fill
 * them, and the setters replace them outright. ExportGCExcelCache creates one with no name and
 * index 0, fills numSeqList in template order and seeds num2IndexCounts with 0 for each grouping
 * value.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfo implements Serializable{
	private String fileName;
	private int sheetIndex = 0;
	private Map<String, Integer> num2IndexCounts = new HashMap<>(16);
	private Map<String, Integer> sheetNameMap = new HashMap<>(16);
	private List<String> numSeqList = new ArrayList<>(16);
	private String reportDataType;

	public FileInfo(String fileName, int sheetIndex) {
		this.fileName = fileName;
		this.sheetIndex = sheetIndex;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public Map<String, Integer> getNum2IndexCounts() {
		return num2IndexCounts;
	}

	public void setNum2IndexCounts(Map<String, Integer> num2IndexCounts) {
		this.num2IndexCounts = num2IndexCounts;
	}

	public Map<String, Integer> getSheetNameMap() {
		return sheetNameMap;
	}

	public void setSheetNameMap(Map<String, Integer> sheetNameMap) {
		this.sheetNameMap = sheetNameMap;
	}

	public List<String> getNumSeqList() {
		return numSeqList;
	}

	public void setNumSeqList(List<String> numSeqList) {
		this.numSeqList = numSeqList;
	}

	public String getReportDataType() {
		return reportDataType;
	}

	public void setReportDataType(String reportDataType) {
		this.reportDataType = reportDataType;
	}
}
