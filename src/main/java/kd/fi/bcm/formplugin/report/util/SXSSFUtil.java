/*
 * Static helpers that edit an Apache POI XSSF workbook in place while a report is exported:
 * writing typed values into cells, inserting columns or rows while moving merged regions, widths
 * and styles along, merging runs of cells in one row, writing formulas back, growing an
 * organisation row to fit its longest text, reading cell text, copying style attributes and
 * closing the workbook and its stream. The methods keep no state between calls apart from the
 * shared logger, and each works only on the sheet or workbook passed in. Column insertion and the
 * styled row insertion copy cells through POIUtil.copyCell with a caller-owned style map.
 */
package kd.fi.bcm.formplugin.report.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRow;

public class SXSSFUtil {

    /**
     * Used only by setCellValue, to record cells whose formula could not be parsed.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    /**
     * 单元格赋值，字符串值与原内容相同时不重复赋值
     *
     * @param cell
     * @param value
     */
    public static void setCellValue(XSSFCell cell, Object value) {
        try {
            // A null value clears the cell, except that a formula cell is left untouched so its
            // formula survives.
            if (value == null) {
                if (cell.getCellType() != CellType.FORMULA) {
                    cell.setBlank();
                }
            } else if (value instanceof Date) {
                // 日期对象转 String
                try {
                    // A date goes in as a real date value only when the cell already has a date
                    // format; otherwise it is written as text in the cell's own format string. If
                    // that fails, the helper's default format is tried, and if that also fails the
                    // raw Date is stored.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        cell.setCellValue((Date) value);
                    } else {
                        String format = DateTimeUtils.format((Date) value, cell.getCellStyle().getDataFormatString());
                        cell.setCellValue(format);
                    }
                } catch (Exception e) {
                    try {
                        String format = DateTimeUtils.format((Date) value);
                        cell.setCellValue(format);
                    } catch (Exception e1) {
                        cell.setCellValue((Date) value);
                    }
                }
            } else if (value instanceof Double) {
                cell.setCellValue((Double) value);
            } else if (value instanceof String) {
                // The cell text is trimmed but the value is not, so "A" against a cell holding " A
                // " is skipped, while " A" is always written.
                if (!value.equals(cell.toString().trim())) {
                    cell.setCellValue((String) value);
                }
            } else if (value instanceof Boolean) {
                cell.setCellValue((Boolean) value);
            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar) value);
            } else if (value instanceof LocalDate) {
                cell.setCellValue((LocalDate) value);
            } else if (value instanceof LocalDateTime) {
                cell.setCellValue((LocalDateTime) value);
            } else if (value instanceof RichTextString) {
                cell.setCellValue((RichTextString) value);
            } else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            }
        } catch (FormulaParseException f) {
            // When the cell holds a formula, its formula text is removed and written back as a
            // plain string, so the cell keeps readable text; the position is logged as zero-based
            // row@column.
            if (cell.getCellType() == CellType.FORMULA) {
                String fval = cell.getCTCell().getF().getStringValue();
                cell.getCTCell().unsetF();
                cell.setCellValue(fval);
            }
            log.error("FormulaParseException:" + cell.getRowIndex() + '@' + cell.getColumnIndex());
        }
    }

    /**
     * 新增列
     *
     * @param currentSheet
     * @param inertColIndex 需要插入列的起始列号
     * @param counts        需要插入的列数
     * @param maxRow        最大行数
     * @param maxCol        最大列数
     * @param styles
     */
    public static void insertCol(XSSFSheet currentSheet, int inertColIndex, int counts, int maxRow, int maxCol,
            Map<Object, Short> styles) {
        // 需要插入列的起始列号
        int sourceCol = inertColIndex;
        // A column index of -1 or a count of zero leaves the sheet unchanged.
        if (sourceCol == -1 || counts == 0) {
            return;
        }
        // 合并单元格移动 -- 合并单元格后面的列秩加说明要插入的列号也要相应的加
        // 记录合并单元格的起始结束列索引号
        Map<Integer, CellRangeAddress> changeRegions = new HashMap<Integer, CellRangeAddress>(16);
        CellRangeAddress newRegion = null;
        int i;
        // Regions ending before the insert column are untouched, regions starting at or after it
        // move right by counts, and regions straddling it widen. Example: insert at column 3 with
        // counts 2 turns columns 4–6 into 6–8 and columns 1–4 into 1–6, while 0–2 stays.
        for (i = 0; i < currentSheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = currentSheet.getMergedRegion(i);
            int firstColumn = region.getFirstColumn();
            int lastColumn = region.getLastColumn();
            if (inertColIndex <= lastColumn) {
                if (inertColIndex <= firstColumn) {
                    firstColumn += counts;
                    lastColumn += counts;
                } else {
                    lastColumn += counts;
                }
                newRegion = new CellRangeAddress(region.getFirstRow(), region.getLastRow(), firstColumn,
                        lastColumn);
                changeRegions.put(i, newRegion);
            }
        }

        if (!changeRegions.isEmpty()) {
            // Changed regions are first gathered by index and then removed in one call, because
            // removing them inside the loop would renumber the regions still to be read; the new
            // ranges are then added without the overlap check.
            currentSheet.removeMergedRegions(changeRegions.keySet());
            changeRegions.values().forEach(changeRegion -> currentSheet.addMergedRegionUnsafe(changeRegion));
        }
        // 单元格位置移动
        // 首先将列宽暂存 List
        List<Integer> columnWidthList = new ArrayList<>(maxCol);
        // All widths from column 0 to maxCol inclusive are read before any are set, since widths
        // are rewritten while shifting and later reads would otherwise see values already moved.
        for (i = 0; i <= maxCol; i++) {
            columnWidthList.add(currentSheet.getColumnWidth(i));
        }
        // Only rows 0 to maxRow - 1 are processed; a missing row is created so every row in that
        // range receives the new columns.
        for (i = 0; i < maxRow; i++) {
            XSSFRow sourceRow = currentSheet.getRow(i);
            if (sourceRow == null) {
                sourceRow = currentSheet.createRow(i);
            }
            int lastCellInex = sourceRow.getLastCellNum() - 1;
            // 从后向前循环，被赋值的列号依次递减，赋值来源列号依次递减
            for (int j = lastCellInex + counts; j > sourceCol; j--) {
                XSSFCell templateCell;
                if (j <= sourceCol + counts) {
                    templateCell = sourceRow.getCell(sourceCol);
                } else {
                    templateCell = sourceRow.getCell(j - counts);
                }
                // 第 1 行的列宽跟随需要覆盖列号或原位置列的列宽赋值
                if (i == 0) {
                    if (j > sourceCol && j <= sourceCol + counts) {
                        if (columnWidthList.size() > sourceCol) {
                            // 新插入的列宽跟随源列的列宽
                            currentSheet.setColumnWidth(j, columnWidthList.get(sourceCol));
                        }
                    } else {
                        if (columnWidthList.size() > j - counts) {
                            // 非新插入的列宽跟随原位置列的列宽
                            currentSheet.setColumnWidth(j, columnWidthList.get(j - counts));
                        }
                    }
                }

                if (templateCell != null) {
                    // The template cell is blanked and its formula removed before the copy, so
                    // what reaches the target comes from the emptied cell.
                    templateCell.setBlank();
                    templateCell.removeFormula();
                    XSSFCell newCell = sourceRow.getCell(j);
                    if (newCell == null) {
                        newCell = sourceRow.createCell(j);
                    }
                    // 源单元格
                    POIUtil.copyCell(currentSheet.getWorkbook(), templateCell, newCell, styles, false);
                }
            }
        }
    }

    /**
     * 新增行并复制数据（只保留了样式）
     *
     * @param currentSheet
     * @param insertRowIndex 至少从有效数据行开始新增（ 标题行可能存在一行或两行，不能从标题开始删除 ）
     * @param rows           新增行数
     * @param maxRow         最大行数
     * @param maxCol         最大列数
     * @param styles
     */
    public static void insertRows(XSSFSheet currentSheet, int insertRowIndex, int rows, int maxRow, int maxCol,
            Map<Object, Short> styles) {
        // An index of -1 or a row count of zero leaves the sheet unchanged.
        if (insertRowIndex == -1 || rows == 0) {
            return;
        }

        // One row is added per pass: everything from insertRowIndex down moves one row, keeping
        // its height, and the row now at insertRowIndex + 1 serves as template for a fresh row
        // created at insertRowIndex.
        for (int j = 1; j <= rows; j++) {
            int lastRowNum2 = currentSheet.getLastRowNum();
            // 源行
            currentSheet.shiftRows(insertRowIndex, lastRowNum2, 1, true, false);
            XSSFRow rowSource = currentSheet.getRow(insertRowIndex + 1);
            if (rowSource == null) {
                rowSource = currentSheet.createRow(insertRowIndex + 1);
            }
            // Row style and height are carried over only when the template row has a row style of
            // its own.
            XSSFCellStyle rowStyle = rowSource.getRowStyle();
            // 目标行
            XSSFRow rowInsert = currentSheet.createRow(insertRowIndex);
            if (rowStyle != null) {
                rowInsert.setRowStyle(rowStyle);
                rowInsert.setHeight(rowSource.getHeight());
            }
            XSSFCell cellInsert;
            XSSFCell cellSource;
            // Columns run up to the template row's last cell; template cells missing in that span
            // are created first.
            int lastColIndex = rowSource.getLastCellNum() - 1;
            for (int col = 0; col <= lastColIndex; col++) {
                cellSource = rowSource.getCell(col);
                if (cellSource == null) {
                    cellSource = rowSource.createCell(col);
                }
                // Blanking the template cell and removing its formula before the copy means only
                // its formatting passes to the new cell.
                cellSource.setBlank();
                cellSource.removeFormula();
                cellInsert = rowInsert.getCell(col);
                if (cellInsert == null) {
                    cellInsert = rowInsert.createCell(col);
                }
                if (cellInsert == null || cellSource == null) {
                    continue;
                }
                POIUtil.copyCell(currentSheet.getWorkbook(), cellSource, cellInsert, styles, false);
            }

        }
    }

    /**
     * 新增行但不复制数据,仅继承样式(类似excel的增行)
     *
     * @param currentSheet
     * @param insertRowIndex 至少从有效数据行开始新增( 标题行可能存在一行或两行，不能从标题开始删除 )
     * @param rows           新增行数
     * @param maxRow         最大行数
     * @param maxCol         最大列数
     */
    public static void insertRows(XSSFSheet currentSheet, int insertRowIndex, int rows, int maxRow, int maxCol) {
        // An index of -1 or a row count of zero leaves the sheet unchanged.
        if (insertRowIndex == -1 || rows == 0) {
            return;
        }
        // 合并单元格移动 -- 合并单元格后面的行秩加说明要插入的行号也要相应的加

        // 合并单元格信息
        CellRangeAddress region = null;
        Map<Integer, CellRangeAddress> changeRegions = new HashMap<Integer, CellRangeAddress>(16);
        // Only merged regions containing insertRowIndex are changed. A region spanning it is
        // widened by the full rows count, taken out while the rows shift (so shiftRows cannot drop
        // it) and written back after; a region starting at it is left for shiftRows to move.
        for (int i = 0; i < currentSheet.getNumMergedRegions(); i++) {
            region = currentSheet.getMergedRegion(i);
            if (region.containsRow(insertRowIndex)) {
                // 获取合并区域的起始行号和结束行号
                int firstRow = region.getFirstRow();
                int lastRow = region.getLastRow();
                if (firstRow >= insertRowIndex) {
                    firstRow = firstRow + rows;
                    lastRow = lastRow + rows;
                } else if (firstRow < insertRowIndex && insertRowIndex <= lastRow) {
                    lastRow = lastRow + rows;
                    changeRegions.put(i, region);
                }
                // 保存移位后的合并区域行号
                region.setFirstRow(firstRow);
                region.setLastRow(lastRow);
            }
        }
        // Straddling regions stay out of the sheet during every shift pass and are added back
        // after the last one.
        currentSheet.removeMergedRegions(changeRegions.keySet());

        // Each pass shifts rows down by one and builds a fresh row at insertRowIndex from the row
        // just moved below it; unlike the overload above, the template row keeps its values.
        for (int j = 1; j <= rows; j++) {
            int lastRowNum2 = currentSheet.getLastRowNum();
            currentSheet.shiftRows(insertRowIndex, lastRowNum2, 1, true, false); // 将下面的行往下移动一行
            XSSFRow rowSource = currentSheet.getRow(insertRowIndex + 1);
            if (rowSource == null) {
                rowSource = currentSheet.createRow(insertRowIndex + 1); // 位置 5 所在行空创建一行 --
                // 返回位置 5 对应行
            }
            XSSFCellStyle rowStyle = rowSource.getRowStyle(); // 获取 5 行对应列样式
            XSSFRow rowInsert = currentSheet.createRow(insertRowIndex); // 创建 位置 4行（源数据待移动到该位置）
            if (rowStyle != null) {
                rowInsert.setRowStyle(rowStyle); // 位置 4
                rowInsert.setHeight(rowSource.getHeight());
            }
            XSSFCell cellInsert;
            XSSFCell cellSource;
            // Columns run from 0 to maxCol - 1, whatever the template row's own length.
            for (int col = 0; col < maxCol; col++) {
                cellSource = rowSource.getCell(col);
                // createCell on the freshly created row gives an empty cell at each column.
                cellInsert = rowInsert.createCell(col);
                if (cellInsert == null || cellSource == null) {
                    continue;
                }
                // 复制样式
                XSSFCellStyle cellStyle = cellSource.getCellStyle();

                CellType cellType = cellSource.getCellType();
                if (CellType.FORMULA == cellType) {
                    // 设置公式
                    cellInsert.setCellFormula(cellSource.getCellFormula());
                } else {
                    // 复制类型
                    cellInsert.setCellType(cellType);
                }
                if (cellStyle != null) {
                    // The new cell takes the source cell's style.
                    cellInsert.setCellStyle(cellStyle);
                }
            }
        }
        // Writes back the widened straddling regions removed before the shift, again without the
        // overlap check.
        changeRegions.values().forEach(changeRegion -> currentSheet.addMergedRegionUnsafe(changeRegion));
    }

    /**
     * Each entry maps a starting column to the number of extra columns to merge on the given row;
     * keys are taken in ascending order and each start is pushed right by the sum of earlier
     * values. Example: {1:2, 5:1} on row 3 merges columns 1–3, then 7–8.
     */
    public static void addMergedRegion(XSSFSheet sheet, Map<Integer, Integer> mergeRegions, Integer row) {
        if (!mergeRegions.isEmpty()) {
            int index = 0;
            List<Integer> list = mergeRegions.keySet().stream().sorted().collect(Collectors.toList());
            for (int i = 0; i < list.size(); i++) {
                Integer key = list.get(i);
                Integer value = mergeRegions.get(key);
                int firstCol;
                int lastCol;
                if (index == 0) {
                    firstCol = key;
                    lastCol = value + key;
                    sheet.addMergedRegionUnsafe(new CellRangeAddress(row, row, firstCol, lastCol));
                } else {
                    firstCol = key + index;
                    lastCol = value + key + index;
                    sheet.addMergedRegionUnsafe(new CellRangeAddress(row, row, firstCol, lastCol));
                }
                index = value + index;
            }
        }
    }

    /**
     * 更新公式
     *
     * @param formulas
     * @param sheet
     */
    public static void updateFormula(List<Map<String, Object>> formulas, XSSFSheet sheet) {
        if (!formulas.isEmpty()) {
            for (Map<String, Object> map : formulas) {
                // Each map must hold Integer row and column under "r" and "c" and the formula text
                // under "f".
                int row = (int) map.get("r");
                int col = (int) map.get("c");
                String formula = (String) map.get("f");
                XSSFRow row1 = sheet.getRow(row);
                if (row1 == null) {
                    row1 = sheet.createRow(row);
                }
                XSSFCellStyle style = null;
                // 需要新增的行公式所在的样式用第一列不为空的样式
                for (int i = row1.getFirstCellNum(); i < row1.getLastCellNum(); i++) {
                    if (row1.getCell(i) != null) {
                        style = row1.getCell(i).getCellStyle();
                        break;
                    }
                }
                XSSFCell cell = row1.getCell(col);
                if (cell == null) {
                    cell = row1.createCell(col);
                }
                // The style is set even on an existing cell, replacing its own style with the
                // row's first style.
                cell.setCellStyle(style);
                cell.setCellFormula(formula);
            }
        }
    }

    /**
     * 设置权组织行列样式
     *
     * @param xssfWorkbook
     * @param startRow
     */
    public static void setOrgRowStyle(XSSFWorkbook xssfWorkbook, int startRow) {
        // Works only on the first sheet, and the row at startRow must already exist.
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        XSSFRow row = sheet.getRow(startRow);
        CTRow ctRow = row.getCTRow();
        // 除去自定义行高
        ctRow.setCustomHeight(false);
        // 找到内容最长的单元格
        String maxStr = "";
        XSSFFont xssfFont = new XSSFFont();
        XSSFCell cell = null;
        for (int i = 0; i < row.getLastCellNum(); i++) {
            XSSFCell xssfCell = row.getCell(i);
            if (xssfCell == null) {
               continue;
            }
            // The style object is changed in place, so every other cell sharing it also gets
            // wrapping, centring and top alignment.
            XSSFCellStyle style = xssfCell.getCellStyle();
            // 设置【自动换行】、【水平居中】、【垂直靠上】
            style.setWrapText(true);
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(VerticalAlignment.TOP);
            // 获取单元格内容
            String cellContent = getCellContent(xssfCell);
            // The strict comparison keeps the earliest cell when two contents have the same
            // length.
            if (cellContent != null && cellContent.length() > maxStr.length()) {
                xssfFont = style.getFont(); // 单元格最长字符串字体
                maxStr = cellContent;
                cell = xssfCell;
            }
        }
        if (cell == null) {
            return;
        }
        int cellWidth = sheet.getColumnWidth(cell.getColumnIndex());// 取出内容最长单元格所在列的宽度
        double maxHeight = row.getHeight();
        short fontHeight = xssfFont.getFontHeight();
        // 按内容字节数估算单元格内容所需要的宽度
        double cellContentWidth = maxStr.getBytes().length * 2 * 256;
        double stringNeedsRows = cellContentWidth / cellWidth;
        if (stringNeedsRows < 1) {
            stringNeedsRows = 1;
        }
        double stringNeedsHeight = fontHeight * stringNeedsRows;
        // The height only grows; a row already taller than the estimate keeps its height.
        if (stringNeedsHeight > maxHeight) {
            maxHeight = stringNeedsHeight;
            maxHeight = Math.ceil(maxHeight);
            row.setHeight((short) maxHeight);
        }
    }

    /**
     * Returns "" for a null cell and for formula, blank and error cells, so callers never receive
     * null.
     */
    public static String getCellContent(XSSFCell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        String result = "";
        CellType cellType = xssfCell.getCellType();
        switch (cellType) {
            case STRING: // String类型
                result = xssfCell.getStringCellValue().trim();
                break;
            case NUMERIC: // 数字类型
                // 浮点数
                String s = String.valueOf(xssfCell.getNumericCellValue());
                // 去掉浮点数末尾的".0"
                if (s != null && s.endsWith(".0")) {
                    // Only a trailing ".0" is stripped: 3.0 becomes "3" and 3.5 stays "3.5", while
                    // 1e10 prints as "1.0E10" and is left as it is.
                    s = s.substring(0, s.length() - 2);
                }
                result = s;
                break;
            case BOOLEAN: // BOOLEAN类型
                result = String.valueOf(xssfCell.getBooleanCellValue());
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * Copies alignment, borders and their colours, fill background colour and pattern, data
     * format, protection flags, indent, rotation and wrapping from one style to another, one
     * setter at a time.
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {

        toStyle.setAlignment(fromStyle.getAlignment());
        // 边框和边框颜色
        toStyle.setBorderBottom(fromStyle.getBorderBottom());
        toStyle.setBorderLeft(fromStyle.getBorderLeft());
        toStyle.setBorderRight(fromStyle.getBorderRight());
        toStyle.setBorderTop(fromStyle.getBorderTop());
        toStyle.setTopBorderColor(fromStyle.getTopBorderColor());
        toStyle.setBottomBorderColor(fromStyle.getBottomBorderColor());
        toStyle.setRightBorderColor(fromStyle.getRightBorderColor());
        toStyle.setLeftBorderColor(fromStyle.getLeftBorderColor());

        // 背景
        toStyle.setFillBackgroundColor(fromStyle.getFillBackgroundColor());

        toStyle.setDataFormat(fromStyle.getDataFormat());
        toStyle.setFillPattern(fromStyle.getFillPattern());

        toStyle.setHidden(fromStyle.getHidden());
        toStyle.setIndention(fromStyle.getIndention());// 首行缩进
        toStyle.setLocked(fromStyle.getLocked());

        toStyle.setRotation(fromStyle.getRotation());// 旋转

        toStyle.setVerticalAlignment(fromStyle.getVerticalAlignment());
        toStyle.setWrapText(fromStyle.getWrapText());

    }

    /**
     * The workbook is closed before the stream, and null arguments are skipped; an IOException
     * from either is rethrown as KDBizException carrying only its message.
     */
    public static void close(Workbook workbook, FileOutputStream fileOutputStream) {
        try {
            if (workbook != null) {
                workbook.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }
}
