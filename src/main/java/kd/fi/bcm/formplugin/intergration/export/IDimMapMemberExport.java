package kd.fi.bcm.formplugin.intergration.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;

/**
 * Exports the members of one dimension mapping to an Excel sheet: the title row (the export flag
 * "caption # entity" that the import reads back), the head rows, the data rows; then the workbook
 * goes to the client as a download.
 */
public interface IDimMapMemberExport {

    /** The mapping type code (DimMappTypeEnum) this export serves. */
    String getDimMapType();

    /** The mapping entity with its target and source dimension entries. */
    DynamicObject getDimMapEntity(Long dimMappingId);

    /** The entity number that holds the mapping rows. */
    String getEntityNum();

    /** The text of the title cell: "caption # entity number". */
    String getExportFlat();

    void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping);

    void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet);

    /** The sheet name: the mapping's name (its number when it has none), made safe for Excel. */
    default String getSheetName(DynamicObject dimMapping) {
        String name = dimMapping == null ? null : dimMapping.getString("name");
        if (name == null || name.trim().isEmpty()) {
            name = dimMapping == null ? null : dimMapping.getString("number");
        }
        return WorkbookUtil.createSafeSheetName(name == null || name.trim().isEmpty() ? "Sheet1" : name.trim());
    }

    /** Bold, centred, bordered, grey-filled style of the head cells. */
    default CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        CellStyle style = workBook.createCellStyle();
        Font font = workBook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    default void setCellValueAndStyle(XSSFCell cell, String value, CellStyle style) {
        cell.setCellValue(value);
        if (style != null) {
            cell.setCellStyle(style);
        }
    }

    /** Fits every used column to its content. */
    default void setAutoSizeColumn(XSSFSheet sheet) {
        int maxColumn = 0;
        for (Row row : sheet) {
            maxColumn = Math.max(maxColumn, row.getLastCellNum());
        }
        for (int col = 0; col < maxColumn; col++) {
            sheet.autoSizeColumn(col);
        }
    }

    /** Writes the workbook to a temporary file and lets the client download it. */
    default void export(XSSFWorkbook workBook, Object clientViewProxy) {
        String fileName = workBook.getNumberOfSheets() > 0 ? workBook.getSheetName(0) : "dimmapping";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workBook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", out.toByteArray(), 10000);
            if (clientViewProxy instanceof IClientViewProxy) {
                ((IClientViewProxy) clientViewProxy).addAction("download", url);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
