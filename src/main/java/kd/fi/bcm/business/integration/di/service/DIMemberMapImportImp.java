/*
 * Opens the uploaded workbook from the attachment file service and hands each sheet to
 * importSheet. importSheet checks the sheet's marker cell, finds the dimension mapping by number
 * within the scheme, passes over unselected ones, and then checks and saves the rows. Messages and
 * the success count add up across sheets and across calls on the same instance.
 */
package kd.fi.bcm.business.integration.di.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Imports the member mappings (bcm_issinglemap) of a scheme's dimension mappings from a workbook in the
 * layout of the single-member mapping sheets: a sheet a dimension mapping, its first cell
 * "&lt;mapping number&gt; # bcm_issinglemap", the data from the fifth row on, the target member number in the
 * first column and the source member number in the third.
 */
public class DIMemberMapImportImp {
    /**
     * This is a zero-based row index, so data starts at sheet row five, the same row
     * DIMemberMapExportImp writes members from.
     */
    private static final int DATA_START_ROW = 4;
    /**
     * It collects format, row and read messages across all sheets and calls and is never cleared.
     */
    private List<Object> errorMsgs = new java.util.ArrayList<>();
    private Integer successCount = 0;

    /**
     * Imports the sheets of the selected dimension mappings (other sheets are passed over); with
     * deleteBeforeSave the mapping's member mappings are replaced, else a pair already kept is reported. A row
     * without both numbers, or whose target member is not a member of the mapping's target dimension, is
     * reported and left out.
     */
    public void importData(String url, Long schemeId, String modelNumber, List<Long> selectedDimMappingIds, boolean deleteBeforeSave) {
        // Try-with-resources closes both the stream and the workbook. An IOException ends the
        // import with its message recorded, and sheets saved before it stay saved.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                importSheet(workbook.getSheetAt(s), schemeId, modelNumber, selectedDimMappingIds, deleteBeforeSave);
            }
        } catch (java.io.IOException e) {
            errorMsgs.add(e.getMessage());
        }
    }

    private void importSheet(XSSFSheet sheet, Long schemeId, String modelNumber, List<Long> selectedDimMappingIds, boolean deleteBeforeSave) {
        // A missing first row or cell gives "", which splits into one part and is reported as a
        // format error.
        String flag = text(sheet.getRow(0), 0);
        // The separator includes its spaces, so "DM01 # bcm_issinglemap" gives ["DM01",
        // "bcm_issinglemap"] and the mapping number is trimmed before lookup.
        String[] parts = flag.split(" # ");
        if (parts.length < 2 || !"bcm_issinglemap".equals(parts[1])) {
            errorMsgs.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s: 数据模板格式错误，请上传正确格式的数据模板。", "DIMemberMapImportImp_0", "fi-bcm-business"), sheet.getSheetName()));
            return;
        }
        DynamicObject dimMapping = QueryServiceHelper.queryOne("bcm_isdimmap", "id,isdimmaptargentry.tagdimension.number",
                new QFilter[]{new QFilter("scheme", "=", schemeId), new QFilter("number", "=", parts[0].trim())});
        // A number that is not in this scheme, or a mapping that was not selected, is skipped
        // without a message.
        if (dimMapping == null || !selectedDimMappingIds.contains(dimMapping.getLong("id"))) {
            return;
        }
        long dimMapId = dimMapping.getLong("id");
        String targetDim = dimMapping.getString("isdimmaptargentry.tagdimension.number");
        QFilter[] kept = new QFilter[]{new QFilter("schemeid", "=", schemeId), new QFilter("dimmapid", "=", dimMapId)};
        Set<String> pairs = new HashSet<>();
        // The delete runs before any row is checked, so with deleteBeforeSave a sheet whose rows
        // all fail leaves the mapping with no member mappings. The pair set then starts empty, so
        // only repeats within the sheet are reported.
        if (deleteBeforeSave) {
            DeleteServiceHelper.delete("bcm_issinglemap", kept);
        } else {
            for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "targmembnumber,srcmembnumber", kept)) {
                // Pairs are keyed as target + "-" + source, for example "1001-A01".
                pairs.add(row.getString("targmembnumber") + "-" + row.getString("srcmembnumber"));
            }
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (int r = DATA_START_ROW; r <= sheet.getLastRowNum(); r++) {
            String target = text(sheet.getRow(r), 0);
            String source = text(sheet.getRow(r), 2);
            // Rows with both numbers blank are skipped silently, which allows gaps between data
            // rows.
            if (target.isEmpty() && source.isEmpty()) {
                continue;
            }
            // r + 1 is the row number as the sheet shows it; index 4 is reported as row 5.
            String at = String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s 第%d行：", "DIMemberMapImportImp_1", "fi-bcm-business"), sheet.getSheetName(), r + 1);
            if (target.isEmpty() || source.isEmpty()) {
                errorMsgs.add(at + kd.bos.dataentity.resource.ResManager.loadKDString("目标成员编码或源成员编码为空。", "DIMemberMapImportImp_2", "fi-bcm-business"));
                continue;
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, targetDim, target);
            // The target is looked up in the model's target dimension, and both a null result and
            // the NotFoundTreeNode marker count as a missing member.
            if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                errorMsgs.add(at + String.format(kd.bos.dataentity.resource.ResManager.loadKDString("目标成员%s不存在。", "DIMemberMapImportImp_3", "fi-bcm-business"), target));
                continue;
            }
            // add fails for a pair already kept or already read earlier in the sheet, so the first
            // occurrence wins.
            if (!pairs.add(target + "-" + source)) {
                errorMsgs.add(at + kd.bos.dataentity.resource.ResManager.loadKDString("映射已存在。", "DIMemberMapImportImp_4", "fi-bcm-business"));
                continue;
            }
            DynamicObject single = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
            single.set("schemeid", schemeId);
            single.set("dimmapid", dimMapId);
            single.set("targmembid", member.getId());
            single.set("targmembnumber", target);
            single.set("targmembname", member.getName());
            single.set("srcmembnumber", source);
            // The source name is taken from the fourth column and may be empty; the target name
            // comes from the member itself.
            single.set("srcmembname", text(sheet.getRow(r), 3));
            single.set("creator", RequestContext.get().getUserId());
            single.set("createtime", new Date());
            saved.add(single);
        }
        // Each sheet is saved in a single call, and only the rows saved here are added to the
        // success count.
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        successCount += saved.size();
    }

    private static String text(XSSFRow row, int column) {
        // DataFormatter returns the cell's text as displayed, so a numeric code such as 1001 reads
        // "1001" rather than "1001.0"; a missing row or cell reads "".
        return row == null || row.getCell(column) == null ? "" : new DataFormatter().formatCellValue(row.getCell(column)).trim();
    }

    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

}
