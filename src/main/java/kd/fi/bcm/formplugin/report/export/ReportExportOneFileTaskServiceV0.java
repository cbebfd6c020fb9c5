/*
 * Follows the same merge-into-one-workbook flow on the V0 base service. It ignores the workbooks
 * returned by initUnWeavingReport and initWeavingReport, so both must fill the passed workbook in
 * place. The trace span is named "DB", and finally only disposes the workbook, leaving cache_wb
 * open.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.NewReportMultiExportServiceV0;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 多份报表合并导出到一个Excel文件中。
 */
public class ReportExportOneFileTaskServiceV0 extends NewReportMultiExportServiceV0 {

	public void doExport_Excel(ReportExportInfo pair) {
		SXSSFWorkbook workbook = new SXSSFWorkbook(500);
		try {
			sheetName2Name.clear();
			FileInfo fileInfo = new FileInfo(null, 0);
			fileInfo.setReportDataType(pair.getReportDataType());
			List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);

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
				try (TraceSpan ts = Tracer.create("DB", "rpt_export")) {
					ts.addTag("count", "doExport_Excel");
					// The return value is discarded; whatever this call writes must land in the
					// same workbook instance.
					initUnWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook);
					if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
						initWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook);
					}
				}



			}
			fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
			// When no sheet was written, the method returns without uploading, and finally still
			// disposes the workbook.
			if (fileInfo.getSheetIndex() == 0) {
				return;
			}

			if (fileInfo.getSheetIndex() != 0) {
				String url = upLoadFileTemp(fileInfo.getFileName(), workbook);
				fileUrls.add(url);
				int index = 0;
				String key = fileInfo.getFileName() + "." + getFileSuffix();
				// Same renaming as elsewhere: "R.xlsx", then "R(1).xlsx", "R(2).xlsx" until the
				// key is unused.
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

			// Deletes the streaming workbook's temporary row files.
			workbook.dispose();

		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
