/*
 * Copies content, styles, merged regions, column widths and freeze panes from one XSSF sheet into
 * another, and builds number-format strings for unit scaling. copySheet drives the copy: it adds
 * merged regions, sets widths, creates every target row, then passes each row to copyRow or
 * copyRowByIndex, which pass each cell to copyCell or copyCellByIndex. These cell methods share a
 * map owned by the caller that maps a style key to a style index in the target workbook, so each
 * distinct source style is cloned once and then reused. The "issmall" setting, cached per thread,
 * decides whether that key is built from the style's attributes or from its raw index or XML.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.export.SheetInfo;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.helpers.RowShifter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIUtil {
    /**
     * The logger is registered under ReportMultiExportTask, so output from these helpers appears
     * under that task's name.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    /**
     * Percent sign that getCellDataFontAddr tests for and returns as the suffix of percentage
     * formats.
     */
    public static final String PROPROTION = "%";

    /**
     * copy the style of the cell
     *
     * @param fromStyle
     * @param toStyle
     */
    public static void copyCellStyle(XSSFCellStyle fromStyle, XSSFCellStyle toStyle) {
        // Delegates entirely to POI's cloneStyleFrom, which overwrites the attributes of toStyle.
        toStyle.cloneStyleFrom(fromStyle);
    }

    /***
     * 合并单元格
     * 忽略单个单元格的合并区域：合并区域仅一个单元格则不合并。
     *
     * @param fromSheet 源工作表
     * @param toSheet   目标工作表
     */
    public static void mergeSheetAllRegion(XSSFSheet fromSheet, XSSFSheet toSheet) {
        // Region indexes run from 0 to num-1, and the source list is only read.
        int num = fromSheet.getNumMergedRegions();
        CellRangeAddress cellR = null;
        for (int i = 0; i < num; i++) {
            cellR = fromSheet.getMergedRegion(i);
            // A region of a single cell, such as A1:A1, is skipped because merging it would change
            // nothing.
            if (cellR.getNumberOfCells() >= 2) {
                // The unsafe variant adds the region without POI validating it against regions
                // already on the target sheet.
                toSheet.addMergedRegionUnsafe(cellR);
            }
        }
    }

    public static boolean validateRowShiftParameters(int firstShiftColumnIndex, int lastShiftColumnIndex, int step) {
        // Returns true only when POI accepts the column range and step; a rejection is logged and
        // reported as false instead of being thrown.
        try {
            RowShifter.validateShiftParameters(firstShiftColumnIndex, lastShiftColumnIndex, step);
        } catch (IllegalArgumentException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    public static String getCellStyleKey(XSSFCell cell) {
        // Builds a text key from the style's font, fill, border, format and alignment attributes;
        // cells whose keys are equal receive the same cloned style in copyCell and
        // copyCellByIndex.
        XSSFCellStyle cellStyle = cell.getCellStyle();
        String dataFormatStr = cellStyle.getDataFormatString();
        XSSFColor backgroundColorColor = cellStyle.getFillBackgroundColorColor();
        // A missing colour adds an empty string instead of calling getARGBHex on null.
        String backgroundColorColorKey = backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "";
        XSSFColor fillForegroundColor = cellStyle.getFillForegroundColorColor();
        String fillForegroundColorKey = fillForegroundColor != null ? fillForegroundColor.getARGBHex() : "";
        FillPatternType fillPattern = cellStyle.getFillPattern();
        String fillcode = fillPattern == null ? "" : fillPattern.getCode() + "";
        short alignment = cellStyle.getAlignment().getCode();
        short topcode = cellStyle.getBorderTop().getCode();
        short bottomcode = cellStyle.getBorderBottom().getCode();
        short leftcode = cellStyle.getBorderLeft().getCode();
        short rightcode = cellStyle.getBorderRight().getCode();
        short indention = cellStyle.getIndention();
        String topBorderColor = cellStyle.getTopBorderXSSFColor() == null ? "" : cellStyle.getTopBorderXSSFColor().getARGBHex();
        String bottomBorderColor = cellStyle.getBottomBorderXSSFColor() == null ? "" : cellStyle.getBottomBorderXSSFColor().getARGBHex();
        String leftBorderColor = cellStyle.getLeftBorderXSSFColor() == null ? "" : cellStyle.getLeftBorderXSSFColor().getARGBHex();
        String rightBorderColor = cellStyle.getRightBorderXSSFColor() == null ? "" : cellStyle.getRightBorderXSSFColor().getARGBHex();
        // Each border side is tagged t, b, l or r before its style code and colour, so a thin top
        // border with no colour contributes "t1" followed by the "b" part.
        String borderKey = "t" + topcode + topBorderColor + "b" + bottomcode + bottomBorderColor + "l" + leftcode + leftBorderColor + "r" + rightcode + rightBorderColor;
        XSSFFont font = cellStyle.getFont();
        if (font != null) {
            String fontName = font.getFontName();
            // For a 10-point font, fontHeightInPoints is 10 and fontHeight, in twentieths of a
            // point, is 200; both go into the key.
            short fontHeightInPoints = font.getFontHeightInPoints();
            short fontHeight = font.getFontHeight();
            boolean bold = font.getBold();
            // An absent font colour contributes an empty string.
            String color = font.getXSSFColor() == null ? "" : font.getXSSFColor().getARGBHex();
            // The parts are joined without separators, font attributes first, then the same fill,
            // alignment, border, format, indent, wrap and vertical-alignment parts used when there
            // is no font.
            return fontName + fontHeightInPoints + bold + font.getItalic() + font.getUnderline() + fontHeight + color + fillForegroundColorKey
                    + backgroundColorColorKey + fillcode + alignment + borderKey + dataFormatStr + indention
                    + cellStyle.getWrapText() + cellStyle.getVerticalAlignment();
        }
        // Key for a style with no font: the same trailing parts without any font attributes.
        return fillForegroundColorKey + backgroundColorColorKey + fillcode + alignment + borderKey + dataFormatStr + indention
                + cellStyle.getWrapText() + cellStyle.getVerticalAlignment();
    }

    /***
     * 更新各式
     *
     * @param wb
     * @param fromCell
     * @param toCell
     * @param styles
     */
    public static void copyCellByIndex(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        // The "issmall" setting is read once per thread through ThreadCache and reused for later
        // cells on that thread.
        String issmall = ThreadCache.get("issmall", () -> {
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        XSSFCellStyle newstyle;
        // In the default mode the cache key is the attribute string from getCellStyleKey, so
        // source styles that look the same share one target style.
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            // A miss looks up index -32768, which names no style, so newstyle is null and a new
            // style is cloned and recorded under the key.
            newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short) -32768));
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // When issmall is "1", the key is the source style's Short index, which avoids
            // building the attribute string; styles that look the same but have different indexes
            // each get their own copy.
            newstyle = wb.getCellStyleAt(styles
                    .getOrDefault(fromCell.getCellStyle().getIndex(), (short) -32768));
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
            }
        }
        toCell.setCellStyle(newstyle);
        // A cell comment is carried over only when the source has one.
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        CellType cType = fromCell.getCellType();
        // A formula source first makes the target a formula cell using the source's text form. If
        // POI rejects it, that text is stored as a plain value. If that also fails, the cell
        // position is logged and copying continues.
        if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
            try {
                toCell.setCellFormula(fromCell.toString());
            } catch (Exception e) {
                try {
                    toCell.setCellValue(fromCell.toString());
                } catch (Exception e1) {
                    log.error(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e1);
                }
            }
        } else {
            // For types other than formula, the source type is set on the target before the switch
            // writes the value.
            toCell.setCellType(cType);
        }
        // The switch writes the value that matches the source type; for FORMULA it passes the
        // formula text to setCellValue and logs a failure rather than throwing it.
        switch (cType) {
            case STRING:
                toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;
            case FORMULA:
                try {
                    toCell.setCellValue(fromCell.getCellFormula());
                } catch (Exception e) {
                    log.error(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e);
                }
                break;
            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;
            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;
            case BLANK:
                toCell.setBlank();
                break;
            // Any type not listed falls back to rich text.
            default:
                toCell.setCellValue(fromCell.getRichStringCellValue());
        }
    }

    /***
     * 更新各列数据，isCopyValue true 复制值，false只复制各式
     *
     * @param wb
     * @param fromCell
     * @param toCell
     * @param styles
     * @param isCopyValue
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles, boolean isCopyValue) {
        // Same per-thread "issmall" lookup as in copyCellByIndex.
        String issmall = ThreadCache.get("issmall", () -> {
            return ConfigServiceHelper.getStringParamNoModel("issmall");
        });
        XSSFCellStyle newstyle;
        if (!"1".equals(issmall)) {
            String key = getCellStyleKey(fromCell);
            newstyle = wb.getCellStyleAt(styles.getOrDefault(key, (short) -32768));
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        } else {
            // In "issmall" mode the key is the XML text of the cell format and style format plus
            // the background colour, so it is keyed on the raw records rather than on the readable
            // attributes.
            XSSFColor backgroundColorColor = fromCell.getCellStyle().getFillBackgroundColorColor();
            String key = fromCell.getCellStyle().getCoreXf().toString() + fromCell.getCellStyle().getStyleXf().toString()
                    + (backgroundColorColor != null ? backgroundColorColor.getARGBHex() : "");
            Short idx = styles.get(key);
            // A missing key becomes -32768, which names no style, so newstyle is null and a new
            // style is cloned.
            newstyle = wb.getCellStyleAt(idx == null ? -32768 : idx);
            if (newstyle == null) {
                newstyle = wb.createCellStyle();
                copyCellStyle(fromCell.getCellStyle(), newstyle);
                styles.put(key, newstyle.getIndex());
            }
        }
        toCell.setCellStyle(newstyle);
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
        // With isCopyValue false, only the style and comment are copied and the target's value is
        // left unchanged.
        if (isCopyValue) {
            CellType cType = fromCell.getCellType();
            if (cType == CellType.FORMULA && toCell.getCellType() != CellType.FORMULA) {
                try {
                    // Unlike copyCellByIndex, the formula is read with getCellFormula, and the
                    // same text is the plain-value fallback if setting a formula fails.
                    toCell.setCellFormula(fromCell.getCellFormula());
                } catch (Exception e) {
                    try {
                        toCell.setCellValue(fromCell.getCellFormula());
                    } catch (Exception e1) {
                        log.error(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e1);
                    }
                }
            } else {
                toCell.setCellType(cType);
            }
            switch (cType) {
                case STRING:
                    toCell.setCellValue(fromCell.getRichStringCellValue());
                    break;
                case NUMERIC:
                    toCell.setCellValue(fromCell.getNumericCellValue());
                    break;
                case FORMULA:
                    try {
                        toCell.setCellValue(fromCell.getCellFormula());
                    } catch (Exception e) {
                        log.error(fromCell.getRowIndex() + "@" + fromCell.getColumnIndex() + ":dealWorkBook:" + e);
                    }
                    break;
                case BOOLEAN:
                    toCell.setCellValue(fromCell.getBooleanCellValue());
                    break;
                case ERROR:
                    toCell.setCellValue(fromCell.getErrorCellValue());
                    break;
                case BLANK:
                    toCell.setBlank();
                    break;
                default:
                    toCell.setCellValue(fromCell.getRichStringCellValue());
            }
        }
    }

    /***
     * 默认复制数据
     *
     * @param wb
     * @param fromCell
     * @param toCell
     * @param styles
     */
    public static void copyCell(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        // Delegates with isCopyValue true, so style, comment and value are all copied.
        copyCell(wb, fromCell, toCell, styles, true);
    }

    /***
     * 更新各式
     *
     * @param wb
     * @param fromCell
     * @param toCell
     * @param styles
     */
    public static void copyCellWithoutValue(XSSFWorkbook wb, XSSFCell fromCell, XSSFCell toCell, Map<Object, Short> styles) {
        // The map key here is always the source style's index, whatever the issmall setting, and
        // no value is copied.
        XSSFCellStyle newstyle = wb.getCellStyleAt(styles
                .getOrDefault(fromCell.getCellStyle().getIndex(), (short) -32768));
        if (newstyle == null) {
            newstyle = wb.createCellStyle();
            copyCellStyle(fromCell.getCellStyle(), newstyle);
            styles.put(fromCell.getCellStyle().getIndex(), newstyle.getIndex());
        }
        toCell.setCellStyle(newstyle);
        if (fromCell.getCellComment() != null) {
            toCell.setCellComment(fromCell.getCellComment());
        }
    }

    /****
     * 根据数据格式获取格式后缀
     */
    public static Pair<String, String> getCellDataFontAddr(String srcFormat) {//0,#,,0.0%,¥#,##0.00,$#,##0.00,0.00E+00
        // Returns a prefix, always empty, and a suffix to append. "0.0%" starts with 0 and ends
        // with % and gets "%". "#,##0.00" gets "_ ". "0.00E+00" fails the first two tests and gets
        // "E+00".
        if (srcFormat.startsWith("0") && srcFormat.endsWith(PROPROTION)) {
            return Pair.onePair("", PROPROTION);//后缀一个%
        }
        if ((srcFormat.startsWith("#") || srcFormat.startsWith("0")) && !srcFormat.endsWith("E+00")) {
            return Pair.onePair("", "_ ");//千分位补空位
        } else if (srcFormat.startsWith("¥") || srcFormat.endsWith("$")) {
            return Pair.onePair("", "");
        } else if (srcFormat.endsWith("E+00")) {
            return Pair.onePair("", "E+00");
        } else {
            return Pair.onePair("", "");
        }
    }

    /****
     * 是否需要进行单位转换
     *
     * @param formatter
     * @return
     */
    public static boolean isNeedUnitChange(Object formatter) {
        if (formatter != null) {
            // A non-null formatter must be a String, since it is cast directly.
            String result = (String) formatter;
            // True for a value that kd.bos StringUtils.isNumeric accepts, or for an accounting
            // pattern that starts with "_(", has the given ending and contains "#,##0".
            if (StringUtils.isNumeric(result) || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))) {
                return true;
            } else if (result.startsWith("¥#,##0")
                    || result.startsWith("$#,##0")
                    || result.startsWith("#,##0")) {
                return true;
            }
        }
        // Null, and formats such as "0.00%" or "General", give false.
        return false;
    }

    /**
     * @param fmt
     * @param newscaleStr 0,#,,
     * @return
     */
    public static String dealforceValueFont(String fmt, String newscaleStr) {//0,#,,0.0%,¥#,##0.00,$#,##0.00,0.00E+00
        // Keeps the part of fmt before the first dot, then appends newscaleStr and the suffix from
        // getCellDataFontAddr. With fmt "#,##0.00" and newscaleStr ".00", the result is "#,##0" +
        // ".00" + "_ " = "#,##0.00_ ".
        Pair<String, String> addr = getCellDataFontAddr(fmt);
        String[] fs = fmt.split("\\.");
        // The length check covers inputs such as "." that split into an empty array; in that case
        // the whole of fmt is the prefix.
        String prex = fs.length > 0 ? fs[0] : fmt;
        String newformat;
        newformat = prex + newscaleStr + addr.p2;
        // Currency formats are rebuilt as a positive and a negative section, with ¥ replacing the
        // first character: "¥#,##0.00" with ".00" gives "¥#,##0.00;¥-#,##0.00".
        if (fmt.startsWith("¥") || fmt.endsWith("$")) {
            String cyFormat = "¥" + newformat.substring(1) + ";¥-" + newformat.substring(1);
            newformat = cyFormat;
        }
        // "General" overrides everything above and becomes "0" followed by newscaleStr, for
        // example "0.00".
        if (fmt.startsWith("General")) {
            String cyFormat = "0" + newscaleStr;
            newformat = cyFormat;
        }
        return newformat;
    }

    /***
     * 复制行
     *
     * @param wb
     * @param oldRow
     * @param toRow
     * @param maxCol
     * @param styles
     */
    public static void copyRow(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol, Map<Object, Short> styles) {
        // A null source row is logged and the target row is left untouched.
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }
        // Row height is copied before any cell.
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();
        while (cellIt.hasNext()) {
            Object next = cellIt.next();
            if (null == next) {
                continue;
            }
            XSSFCell tmpCell = (XSSFCell) next;
            // XSSFRow iterates cells in ascending column order, so the first cell past maxCol ends
            // the whole row; the cell at maxCol itself is still copied.
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            if (tmpCell.getCellStyle() != null) {
                // Blank cells whose style has no font are skipped, so no target cell is created
                // for them.
                if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
                    continue;
                }
            } else {
                log.info("dd");
            }
            // The target cell gets the same column index as the source cell.
            XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
            copyCell(wb, tmpCell, newCell, styles);
        }
    }

    /**
     * Same walk as copyRow, but it makes no null checks on the iterator value or the style, and
     * each cell goes through copyCellByIndex instead of copyCell.
     */
    public static void copyRowByIndex(XSSFWorkbook wb, XSSFRow oldRow, XSSFRow toRow, int maxCol, Map<Object, Short> styles) {
        if (oldRow == null) {
            log.warn("copy sourcerow is null");
            return;
        }
        toRow.setHeight(oldRow.getHeight());
        Iterator cellIt = oldRow.cellIterator();
        while (cellIt.hasNext()) {
            XSSFCell tmpCell = (XSSFCell) cellIt.next();
            if (tmpCell.getColumnIndex() > maxCol) {
                return;
            }
            if (tmpCell.getCellType() == CellType.BLANK && tmpCell.getCellStyle().getFont() == null) {
                continue;
            }
            XSSFCell newCell = toRow.createCell(tmpCell.getColumnIndex());
            copyCellByIndex(wb, tmpCell, newCell, styles);
        }
    }

    /***
     *
     * 复制工作表
     *
     * @param wb      XSSFWorkbook工作簿模型
     * @param fromSheet
     * @param toSheet
     * @param sheetInfo SheetInfo
     * @param stylesByWB 工作簿共享的样式缓存
     */
    public static void copySheet(XSSFWorkbook wb, XSSFSheet fromSheet, XSSFSheet toSheet, SheetInfo sheetInfo, Map<Object, Short> stylesByWB) {
        // Merged regions are added before any row exists on the target.
        mergeSheetAllRegion(fromSheet, toSheet);
        int firstRowNum = fromSheet.getFirstRowNum();
        if (firstRowNum >= 0) {
            // Widths are copied for columns 0 through the first row's getLastCellNum, which is one
            // past that row's last cell index; other rows do not widen this range.
            for (int i = 0; i <= fromSheet.getRow(firstRowNum).getLastCellNum(); i++) {
                toSheet.setColumnWidth(i, fromSheet.getColumnWidth(i));
            }
        }
        log.info("reportSize:" + sheetInfo.getMaxRow() + "*" + sheetInfo.getMaxCol());
        Map<Object, Short> styles;
        // Without a shared cache, a per-sheet map is used and rows go through copyRowByIndex; with
        // one, copyRow is used and an error is logged and thrown on to the caller.
        if (stylesByWB == null) {
            // A new map that lives only for this sheet's copy.
            styles = new HashMap<>(16);
        } else {
            styles = stylesByWB;
        }

        // The freeze pane is recreated from the source's split column and top row.
        if (fromSheet.getPaneInformation() != null) {
            toSheet.createFreezePane(fromSheet.getPaneInformation().getVerticalSplitLeftColumn(), fromSheet.getPaneInformation().getHorizontalSplitTopRow());
        }

        //预生成行对象，避免out of range
        Iterator rowIt = fromSheet.rowIterator();
        // Every target row is created in a separate first pass, so each source row number has a
        // target row before any cell is copied.
        while (rowIt.hasNext()) {
            Object next = rowIt.next();
            if (null == next) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            toSheet.createRow(oldRow.getRowNum());
        }
        //更新各列数据
        rowIt = fromSheet.rowIterator();
        while (rowIt.hasNext()) {
            Object next = rowIt.next();
            if (null == next) {
                continue;
            }
            XSSFRow oldRow = (XSSFRow) next;
            // Rows arrive in ascending order, so the first row past maxRow ends the copy; the row
            // at maxRow itself is still copied.
            if (oldRow.getRowNum() > sheetInfo.getMaxRow()) {
                return;
            }
            XSSFRow newRow = toSheet.getRow(oldRow.getRowNum());
            // Rows created in the first pass are expected here; any that are absent are skipped.
            if (newRow == null) {
                continue;
            }
            if (stylesByWB == null) {
                copyRowByIndex(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
            } else {
                try {
                    copyRow(wb, oldRow, newRow, sheetInfo.getMaxCol(), styles);
                } catch (Exception e) {
                    log.error(e);
                    throw e;
                }
            }

        }
    }


}
