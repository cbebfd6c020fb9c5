/*
 * Merges several reports into one streaming workbook. It iterates either organisation ids, when
 * excelfiletype is "1" or "2", or template numbers in the order from sortTemplateSeqByNumber. For
 * each one it calls the inherited initUnWeavingReport and initWeavingReport, which return the
 * workbook to continue with. If no sheet was written, nothing is uploaded; otherwise the workbook
 * is uploaded and its URL is registered under a unique file name. Exceptions are logged, not
 * rethrown, and finally releases the workbook and cache_wb.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 多份报表合并导出到一个Excel文件中。
 */
public class ReportExportOneFileTaskService extends NewReportMultiExportService {

	public void doExport_Excel(ReportExportInfo pair) {
		// Keeps a window of 500 rows per sheet in memory and flushes older rows to temporary
		// files, which dispose removes.
		SXSSFWorkbook workbook = new SXSSFWorkbook(500);
		try {
			// Cleared on every call so sheet names recorded by a previous export cannot affect
			// naming in this workbook.
			sheetName2Name.clear();
			FileInfo fileInfo = new FileInfo(null, 0);
			fileInfo.setReportDataType(pair.getReportDataType());
			List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);

			// Keeps the sorted order but adds only numbers that match a template in getAllTemps.
			for (String numSeq : numSeqListSort) {
				for(DynamicObject obj : tempReportInfo.getAllTemps().values()){
					if(obj.getString("number").equals(numSeq)){
						fileInfo.getNumSeqList().add(obj.getString("number"));
						break;
					}
				}
			}
			for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() :
					"1".equals(excelfiletype) ? tempReportInfo.getOrgIds():fileInfo.getNumSeqList() ) {
				try (TraceSpan ts = Tracer.create("rpt_export", "rpt_export")) {
					ts.addTag("count", "doExport_Excel");
					workbook = initUnWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook);
					// On the workpaper page source, only unweaving reports are exported.
					if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
						workbook = initWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook);
					}
				}



			}
			// Only the first "filterdim" occurrence in the file name is removed.
			fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
			if (fileInfo.getSheetIndex() == 0) {
				return;
			}

			if (fileInfo.getSheetIndex() != 0) {
				String url = upLoadFileTemp(fileInfo.getFileName(), workbook);
				fileUrls.add(url);
				int index = 0;
				String key = fileInfo.getFileName() + "." + getFileSuffix();
				// If "R.xlsx" is already taken, the key becomes "R(1).xlsx", then "R(2).xlsx",
				// until it is free.
				while (fileNm2UrlMap.containsKey(key)) {
					index++;
					key = fileInfo.getFileName() + "(" + (index) + ")." + getFileSuffix();
				}
				fileNm2UrlMap.put(key, url);
			}
			if (isJQExport) {
				fileList.add(fileInfo.getFileName() + "." + getFileSuffix());
			}

		} catch (Exception ex) {
			log.error(ex);
		} finally {
			// The underlying workbook is closed before dispose deletes the temp files. The local
			// is nulled on every path.
			if (workbook != null) {
				try {
					workbook.getXSSFWorkbook().close();
					workbook.dispose();
					workbook = null;
				} catch (IOException e) {
					log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
					workbook = null;
				} finally {
					workbook = null;
				}
			}
			if (cache_wb != null) {
				try {
					cache_wb.close();
				} catch (IOException e) {
					log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));

				} finally {
					cache_wb = null;
				}
			}
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
