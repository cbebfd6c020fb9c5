/*
 * Prints the templates of one export request into a single merged PDF. The template numbers are
 * put in sorted order. Then each template, or each org depending on excelfiletype, is rendered
 * through the inherited unwoven and woven report builders, which collect sub-PDF URLs in
 * subPDFURLS. Those are merged into one PDF, and its URL is appended to fileUrls.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.NewReportMultiPrintService;

public class ReportPrintOneFileTaskService extends NewReportMultiPrintService {
    // no supertype declares this (as in ReportExportOneFileTaskService); @Override left out
    public void doExport_Excel(ReportExportInfo pair) {
        sheetName2Name.clear();
        FileInfo fileInfo = new FileInfo(null, 0);
        // Keeps only the sorted numbers that match a template in allTemps, in sorted order; a
        // number with no matching template is dropped.
        List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
        for (String seq : numSeqListSort) {
            for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                if (obj.getString("number").equals(seq)) {
                    fileInfo.getNumSeqList().add(obj.getString("number"));
                    break;
                }
            }
        }
        try (ByteArrayOutputStream workbookOStream = new ByteArrayOutputStream()) {
            // excelfiletype "1" or "2" loops over the org ids; any other value, null included,
            // loops over the template numbers.
            List<String> orgNumName = "2".equals(excelfiletype)
                    ? tempReportInfo.getOrgIds() : "1".equals(excelfiletype)
                    ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList();
            for (String number : orgNumName) {
                initUnWeavingReport(tempReportInfo, fileInfo, pair, workbookOStream, number, null);
                // Workpaper exports render only the unwoven report.
                if (!(ExportPageSourceEnum.WORKPAPER.getIndex()==getPageSourceEnum().getIndex())) {
                    initWeavingReport(tempReportInfo, fileInfo, pair, workbookOStream, number, null);
                }
            }
            String pdfUrl = mulFile2One(subPDFURLS, fileInfo.getFileName() + ".pdf");
            fileUrls.add(pdfUrl);
        } catch (IOException e) {
            log.error(getClass().toString() + e);
        } catch (Exception e) {
            log.error(e);
        }
    }
}
