/*
 * Builds the failed-rows workbook of a batch import by taking parsed rows one at a time and
 * copying them into a streaming Excel workbook. On the first sheet, rows that fall in the logger's
 * deleted ranges are dropped and the rest are packed together. Each row with logged errors gets
 * its merged messages in column 0, and the data moves one column right when the source has no such
 * column. Later sheets and the dropdown sheet are copied cell by cell, and data validations and
 * header comments are re-applied through the same column shift. When the last sheet ends, the
 * workbook is uploaded and its URL is set as the logger's error file.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

public class BatchImportFailedSheetHandler extends SheetHandler {
    /**
     * Logs under the platform class of the same simple name, not under this class.
     */
    private static Log log = LogFactory.getLog(kd.bos.form.plugin.impt.BatchImportFailedSheetHandler.class);
    /**
     * Created by the first row handled; endDocument closes it and sets it back to null.
     */
    private SXSSFWorkbook book;
    /**
     * Cell styles keyed by format, fill, font colour and alignment, so each combination creates
     * one workbook style.
     */
    private Map<String, CellStyle> styles = new HashMap(16);
    private ImportLogger importLogger;
    private FileService service;
    private ImportContext ctx;
    /**
     * Next output row on the first sheet; it only advances for rows actually written, so dropped
     * rows leave no gap.
     */
    private int cursorRowNum;
    private ParsedRow currentRow;
    private Map<String, SXSSFSheet> sheets = new HashMap(16);
    /**
     * True when source column 0 already serves as the error column, or once a second sheet is
     * handled; while true, column indexes are kept, otherwise they shift right by one.
     */
    private boolean hasErrorCol;
    private static final int ERR_ROW_COUNT = 5000;

    public ParsedRow getCurrentRow() {
        return this.currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    BatchImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service) {
        this.setInterrupt(false);
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        // Sorted by start row so isRowSucceed can scan the ranges in order; the logger's own list
        // is sorted in place.
        importLogger.getDelRows().sort((o1, o2) -> {
            return o1[0] - o2[0];
        });
    }

    /**
     * Set only when a sheet is first seen, so it holds for every following row until another new
     * sheet is created.
     */
    private boolean isDropdownItemsSheet = false;
    /**
     * Header row written for each sheet, looked up again by handleSheetComments to attach
     * comments.
     */
    private Map<String, SXSSFRow> nameRows = new HashMap(16);

    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = this.sheets.get(row.getSheetName());
        if (sheet == null) {
            if (this.book == null) {
                // A window of 1000 rows stays in memory; older rows are flushed to temp files,
                // compressed by the next setting.
                this.book = new SXSSFWorkbook(1000);
                this.book.setCompressTempFiles(true);
            }

            sheet = this.book.createSheet(row.getSheetName());
            // Only the first sheet gets the wide column 0 that holds the error messages.
            if (this.sheets.size() == 0) {
                sheet.setColumnWidth(0, 10000);
            }

            this.isDropdownItemsSheet = "dropdown_items_sheet".equals(row.getSheetName());
            this.sheets.put(row.getSheetName(), sheet);
        }

        this.currentRow = row;
        int currRowNum = row.getRowNum();
        if (this.isDropdownItemsSheet) {
            this.handleDropdownSheet(sheet, currRowNum);
        } else if (this.sheets.size() > 1) {
            this.handleSheet(sheet, currRowNum);
        } else {
            this.handleWorkSheet(row, sheet, currRowNum);
        }

    }

    /**
     * Source row 0 decides the column layout, row 2 is the header, and rows after 2 are data; row
     * 1 is copied with no special handling. Every row not dropped is written at cursorRowNum,
     * which then moves on by one.
     */
    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum) {
        SXSSFRow nameRow;
        if (currRowNum > 2) {
            // Rows inside a deleted range are left out entirely and do not advance cursorRowNum.
            if (isRowSucceed(this.importLogger.getDelRows(), currRowNum)) {
                return;
            }

            List<ImportLogger.ImportLog> logs = (List)this.importLogger.getLogCache().get(currRowNum);
            if (logs != null && !logs.isEmpty()) {
                String mergeLogStr;
                // Full messages go only to rows up to 5000 past the header position; rows after
                // that get one generic localized message.
                if (this.cursorRowNum - 2 <= 5000) {
                    StringBuilder sb = new StringBuilder();
                    Iterator logIterator = logs.iterator();

                    while(logIterator.hasNext()) {
                        ImportLogger.ImportLog log = (ImportLogger.ImportLog)logIterator.next();
                        sb.append(log.toString()).append("\n\t");
                        // Caps the text at 4000 characters: with 4050 characters, positions 3997
                        // to 3999 become ... and the rest is cut, so the cell ends with the
                        // ellipsis.
                        if (sb.length() > 4000) {
                            sb.replace(3997, 4000, "...").setLength(4000);
                            break;
                        }
                    }

                    mergeLogStr = sb.toString();
                } else {
                    mergeLogStr = ResManager.loadKDString("引入失败，请检查行数据。", "BatchImportFailedSheetHandler_0", "fi-bcm-formplugin", new Object[0]);
                }

                nameRow = this.getRow(sheet, this.cursorRowNum);
                SXSSFCell cell = nameRow.createCell(0);
                JSONObject styleObj = new JSONObject();
                styleObj.put("color", IndexedColors.RED.getIndex());
                cell.setCellStyle(this.getCellStyle(styleObj));
                cell.setCellValue(mergeLogStr);
            }
        } else if (currRowNum == 2) {
            nameRow = this.getRow(sheet, this.cursorRowNum);
            // Kept so handleSheetComments can attach the source header comments to this row.
            this.nameRows.put(row.getSheetName(), nameRow);
            SXSSFCell cell = nameRow.createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "BatchImportFailedSheetHandler_1", "fi-bcm-formplugin", new Object[0]));
        } else if (currRowNum == 0) {
            String entityName = this.currentRow.get(0);
            // A blank first cell, or one without " # ", marks column 0 as an existing error
            // column.
            if (StringUtils.isBlank(entityName) || !entityName.contains(" # ")) {
                this.hasErrorCol = true;
            }
        }


        CellStyle style;
        for(Iterator entryIterator = this.currentRow.getData().entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<Integer, String> entry = (Map.Entry)entryIterator.next();
            // With an error column present, source column 0 is not copied, because the message
            // cell written above takes its place.
            if (!this.hasErrorCol || entry.getKey() != 0) {
                JSONObject styleObj = this.currentRow.getStyles().get(entry.getKey());
                int cellIndex = this.countIndex(entry.getKey());
                SXSSFCell cell = this.getRow(sheet, this.cursorRowNum).createCell(cellIndex);
                if (currRowNum == 2) {
                    styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                    if (entry.getValue().startsWith("*")) {
                        styleObj.put("color", IndexedColors.RED.getIndex());
                    }

                    // Width is the character count times 320, in units of 1/256 of a character,
                    // capped at 51200; US-ASCII turns each non-ASCII character into one byte, so a
                    // 5-character title gets 1600.
                    sheet.setColumnWidth(cellIndex, Math.min(entry.getValue().getBytes(StandardCharsets.US_ASCII).length * 2 * 160, 51200));
                }

                style = this.getCellStyle(styleObj);
                if (style != null) {
                    cell.setCellStyle(style);
                }

                // A non-blank format asks for a number: 12.50 is written as 12.5, while text that
                // fails to parse falls through to a string cell.
                String fmt = styleObj.getString("fmt");
                if (StringUtils.isNotBlank(fmt)) {
                    try {
                        cell.setCellValue((new BigDecimal(entry.getValue())).doubleValue());
                        continue;
                    } catch (Throwable e) {
                    }
                }

                cell.setCellValue(entry.getValue());
            }
        }

        this.cursorRowNum++;
    }

    private void handleSheet(SXSSFSheet sheet, int currRowNum) {
        // Setting this stops the column shift for every later countIndex call, including those
        // made for comments and validations.
        this.hasErrorCol = true;
        Iterator entryIterator = this.currentRow.getData().entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)entryIterator.next();
            JSONObject styleObj = this.currentRow.getStyles().get(entry.getKey());
            SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            CellStyle style = this.getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue((new BigDecimal(entry.getValue())).doubleValue());
                    continue;
                } catch (Throwable e) {
                }
            }

            cell.setCellValue(entry.getValue());
        }

    }

    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        Iterator entryIterator = this.currentRow.getData().entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry)entryIterator.next();
            SXSSFCell cell = this.getRow(sheet, currRowNum).createCell(entry.getKey());
            // Dropdown items are always stored as text at their source position, with no styling.
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }

    }

    /**
     * Maps a source column to its output column: unchanged when there is an error column, else one
     * to the right, so column 3 becomes 4.
     */
    private int countIndex(int index) {
        if (this.hasErrorCol) {
            return index;
        } else {
            ++index;

            return index;
        }
    }

    private CellStyle getCellStyle(JSONObject style) {
        // Without a format, the text format @ is used.
        String fmt = (String)style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");
        // A missing fill or colour prints as null in the key, so styles with and without it stay
        // distinct.
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = this.styles.get(styleStr);
        if (cellStyle == null) {
            this.styles.put(styleStr, cellStyle = this.book.createCellStyle());
            cellStyle.setDataFormat(this.book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }

            if (color != null) {
                Font font = this.book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }

            cellStyle.setAlignment(this.getAlignment(align));
        }

        return cellStyle;
    }

    /**
     * A null or unknown name throws and yields GENERAL; center maps to CENTER.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase(Locale.ENGLISH));
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    private CellType convertCellType(SheetHandler.XSSFDataType xssfDataType, String fmt) {
        if (xssfDataType != null) {
            switch(xssfDataType) {
                case BOOL:
                    return CellType.BOOLEAN;
                case ERROR:
                    return CellType.ERROR;
                case FORMULA:
                    return CellType.FORMULA;
                case INLINESTR:
                case SSTINDEX:
                    return StringUtils.isNotBlank(fmt) ? CellType.NUMERIC : CellType.STRING;
                case NUMBER:
                    return CellType.NUMERIC;
            }
        }

        return CellType.BLANK;
    }

    /**
     * Reports whether the row lies in a deleted range, skipping ranges that end before it. With
     * ranges [3,5] and [8,10], row 9 passes the first, stops at the second and returns true; row 6
     * also stops at the second and returns false, as 6 is below 8.
     */
    private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
        Iterator delRowIterator = delRows.iterator();

        int[] delRange;
        do {
            if (!delRowIterator.hasNext()) {
                return false;
            }

            delRange = (int[])delRowIterator.next();
        } while(delRange[1] >= delRange[0] && currRowNum > delRange[1]);

        return currRowNum >= delRange[0];
    }

    /**
     * Returns the existing row or creates it, so several cells can be added to one row across
     * calls.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }

        return row;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Runs as each sheet ends; the workbook is written only when no sheet other than the
        // current one is left in the set.
        Set<String> sheetNames = this.getSheetNames();
        sheetNames.remove(this.getSheetName());
        if (sheetNames.isEmpty()) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Throwable primaryError = null;

                try {
                    // The dropdown sheet stays in the file for the validation lists but is hidden
                    // from the user.
                    int indexDropdownItemsSheet = this.book.getSheetIndex("dropdown_items_sheet");
                    if (indexDropdownItemsSheet >= 0) {
                        this.book.setSheetHidden(indexDropdownItemsSheet, true);
                    }

                    this.book.write(os);
                    byte[] data = os.toByteArray();
                    TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    LocalDate now = LocalDate.now();
                    // The name holds the list name and a two-digit month and day; the pattern then
                    // strips spaces and the listed ASCII and full-width punctuation, so a list
                    // named My List gives MyList in the name.
                    String fileName = String.format(ResManager.loadKDString("引入失败_%1$s_%2$02d%3$02d.xlsx", "BatchImportFailedSheetHandler_2", "fi-bcm-formplugin", new Object[0]), this.ctx.getListName(), now.getMonthValue(), now.getDayOfMonth()).replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
                    String url = tempFile.saveAsUrl(fileName, data, data.length);
                    RequestContext requestContext = RequestContext.getOrCreate();
                    // The random UUID after the bill form id gives each upload its own path.
                    String path = FileNameUtils.getExportFileName(requestContext.getTenantId(), requestContext.getAccountId(), this.ctx.getAppId(), this.ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
                    // The bytes are read back from the temp cache and uploaded, and the returned
                    // path becomes the full attachment URL.
                    url = this.service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
                    this.importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
                } catch (Throwable e) {
                    primaryError = e;
                    throw e;
                } finally {
                    if (os != null) {
                        if (primaryError != null) {
                            try {
                                os.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            os.close();
                        }
                    }

                }
            } catch (Throwable e) {
                // Any failure becomes a KDBizException: one that already is one keeps its message,
                // others get a generic localized message.
                throw new KDBizException(e, new ErrorCode("", e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("错误数据文件生成失败，请查日志分析。", "BatchImportFailedSheetHandler_3", "fi-bcm-formplugin", new Object[0])), new Object[0]);
            } finally {
                try {
                    if (this.book != null) {
                        this.book.close();
                    }
                } catch (IOException e) {
                    log.error(e);
                }

                // References are dropped whether or not writing succeeded, so this handler
                // produces at most one file.
                this.ctx = null;
                this.sheets.clear();
                this.book = null;
                this.importLogger = null;
            }

        }
    }

    /**
     * Re-creates list validations on the output sheets. Each range is parsed into column and row
     * numbers, the column taking the current shift and the 1-based row becoming 0-based, and the
     * validation formula is used unchanged as the list source.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        Iterator validationIterator = cellValidations.iterator();

        while(validationIterator.hasNext()) {
            CellValidation validation = (CellValidation)validationIterator.next();
            SXSSFSheet sheet = this.sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String range = validation.getRange().toUpperCase(Locale.ENGLISH);
            // Sub-ranges are separated by spaces, each either one cell such as B3 or a block such
            // as B3:D10.
            String[] subRanges = range.split(" ");
            if (subRanges != null && subRanges.length > 0) {
                for(int i = 0; i < subRanges.length; ++i) {
                    String subRange = subRanges[i];
                    String[] fromVal = subRange.split(":");
                    List<Integer> ranges = this.splitRange(fromVal);
                    int rangeSize = ranges.size();
                    CellRangeAddressList addressList = null;
                    // A -1 from a bad column, or a count other than 2 or 4, leaves the sub-range
                    // without a validation.
                    if (!ranges.contains(-1)) {
                        if (rangeSize == 2) {
                            addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), ranges.get(0));
                        } else if (rangeSize == 4) {
                            // B3:D10 gives column B, row 3, column D, row 10; without an error
                            // column that becomes rows 2 to 9 and columns 2 to 4.
                            addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), ranges.get(2));
                        }
                    }

                    if (addressList != null) {
                        DataValidationConstraint constraint = helper.createFormulaListConstraint(validation.getValidation());
                        DataValidation dataValidation = helper.createValidation(constraint, addressList);
                        // Only XSSF validations are set to show the error box.
                        if (dataValidation instanceof XSSFDataValidation) {
                            dataValidation.setSuppressDropDownArrow(true);
                            dataValidation.setShowErrorBox(true);
                        } else {
                            dataValidation.setSuppressDropDownArrow(false);
                        }

                        sheet.addValidationData(dataValidation);
                    }
                }
            }
        }

    }

    /**
     * Copies header comments from the source sheets onto the output header row, through the same
     * column shift used for data.
     */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        if (!comments.isEmpty()) {
            Iterator entryIterator = comments.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<String, CommentsTable> entry = (Map.Entry)entryIterator.next();
                String sheetName = entry.getKey();
                SXSSFSheet sheet = this.book.getSheet(sheetName);
                SXSSFRow row = this.nameRows.get(entry.getKey());
                // A sheet with no recorded header row, such as one copied by handleSheet, gets no
                // comments.
                if (row == null) {
                    continue;
                }

                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                Iterator sheetcomments = entry.getValue().getCellAddresses();

                while(sheetcomments.hasNext()) {
                    CellAddress addr = (CellAddress)sheetcomments.next();
                    SXSSFCell cell = row.getCell(this.countIndex(addr.getColumn()));
                    XSSFComment comment = entry.getValue().findCellComment(addr);
                    // Only comments on source row 2, the header, are copied; the box spans from
                    // the cell's column to two columns right and from row 2 to row 5.
                    if (comment.getRow() == 2) {
                        Comment temp = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short)this.countIndex(comment.getColumn()), 2, (short)this.countIndex(comment.getColumn()) + 2, 5));
                        temp.setString(comment.getString());
                        cell.setCellComment(temp);
                    }
                }
            }

            // Empties the caller's map once its comments are applied.
            comments.clear();
        }

    }

    /**
     * Splits each part into a letter prefix and a row number, adding the column and then the row,
     * so B3:D10 yields four values. The scan starts at index 1, so the first character always
     * counts as a letter. A parse failure is logged and the values collected so far are returned,
     * which leaves an odd count that the caller rejects.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList(10);

        try {
            for(int i = 0; i < subRanges.length; ++i) {
                int j = 0;
                int k = 1;
                int len = subRanges[i].length();

                for(; k < len; ++k) {
                    char c = subRanges[i].charAt(k);
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                }

                ranges.add(this.CharsToNumber(subRanges[i].substring(j, k)));
                ranges.add(Integer.parseInt(subRanges[i].substring(k)));
            }
        } catch (Throwable e) {
            log.error(e);
        }

        return ranges;
    }

    /**
     * Returns -1 for null, empty or non-letter input.
     */
    private int CharsToNumber(String letter) {
        if (letter != null && !letter.isEmpty()) {
            String upperLetter = letter.toUpperCase(Locale.ENGLISH);
            if (!upperLetter.matches("[A-Z]+")) {
                return -1;
            } else {
                long num = 0L;
                long base = 1L;

                for(int i = upperLetter.length() - 1; i >= 0; --i) {
                    char ch = upperLetter.charAt(i);
                    // Each letter is a base-26 digit with A as 1; the total is then made 0-based
                    // and given the same shift used for data columns. With the shift, "B" gives 2.
                    // Values past Integer.MAX_VALUE return -1.
                    num += (long)(ch - 64) * base;
                    base *= 26L;
                    if (num > 2147483647L) {
                        return -1;
                    }
                }

                // AA gives 1 + 1 * 26 = 27, which is 26 before the shift is added.
                return (int)(num - 1L + this.countIndex(0));
            }
        } else {
            return -1;
        }
    }
}
