/*
 * Turns each report sheet's compressed SpreadJS JSON into an Excel sheet and adds it to one
 * combined streaming workbook per file, and also builds INI mapping files and ZIP packages.
 * addSheet2JSONWorkBook converts the JSON once per report id, caches the resulting xlsx URL, then
 * reopens it with POI. It applies sizes, freeze panes and inserted rows or columns, writes values
 * through setSheetValue, and copies the sheet out in writeJson. Floating areas are expanded into
 * the scratch workbook cache_wb, which setSheetValue and writeJson then read instead of the
 * converted file. doExport_Excels starts one file task per export info; doMultiExport_IniFile and
 * zipFiles produce INI files and ZIPs.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.MergeIniFileModel;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.SpreadJSExportModel;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Web端excel下载
 *
 */
public class NewReportMultiExportService extends ReportMultiExportService {

    /**
     * Leaves numbers and excelCache unset; initService fills both before sheets are exported.
     */
    public NewReportMultiExportService() {
    }

    /**
     * Loads the formula number set straight away but does not bind excelCache, which
     * addSheet2JSONWorkBook reads, so initService is still needed before converting sheets.
     */
    public NewReportMultiExportService(TempReportInfo tempReportInfo) {
        super(tempReportInfo);
        this.numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    /**
     * Keys of the SpreadJS workbook JSON that addSheet2JSONWorkBook reads or rewrites: the tab
     * strip flag, the map of sheets by name, and each sheet's filter, validations, columns, rows,
     * print settings and size entries.
     */
    public static final String TAB_STRIP_VISIBLE = "tabStripVisible";
    public static final String SHEETS = "sheets";
    public static final String ROW_FILTER = "rowFilter";
    public static final String VALIDATIONS = "validations";
    public static final String COLUMNS = "columns";
    public static final String ROWS = "rows";
    public static final String PRINT_INFO = "printInfo";
    public static final String SIZE = "size";

    // 一次请求多报表导出Url
    protected List<String> fileUrls = new ArrayList<>(16);

    /**
     * Temporary file cache created lazily; every method here that uses it first checks for null.
     * It holds the converted xlsx per report, the INI files, the inner attachment ZIPs and the
     * final ZIP, each saved with a lifetime argument of 5000.
     */
    TempFileCache cache;

    /**
     * Scratch workbook that floatRowSheet builds with the floating rows already expanded. While it
     * is non-null, setSheetValue and writeJson work on it instead of the workbook passed in.
     * writeJson (multi-sheet branch) and upLoadFileTemp close it and set it back to null.
     */
    public XSSFWorkbook cache_wb;

    /**
     * Calls the parent set-up first, then binds the Excel cache that stores converted-sheet URLs
     * per report id, and reloads the formula numbers from the FormulaConfig singleton.
     */
    @Override
    public void initService() {
        super.initService();
        this.excelCache = ExportGCExcelCache.getExportGCExcelCache(this);
        this.numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    /**
     * Converts one sheet and appends it to allSheetBook. The first call for a report id decodes
     * the JSON, converts it with the GrapeCity workbook, stores the xlsx in the temp cache and
     * records the URL under currentRptId. Later calls for the same id reuse that URL. Any
     * exception is logged with the file and sheet name, and the unchanged allSheetBook is
     * returned, so one bad sheet does not stop the rest.
     */
    @Override
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
                                               Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues,
                                               OutputStream out, SXSSFWorkbook allSheetBook) {

        // Progress is reported once before conversion and once after it.
        dealProgress(false);

        if (cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        ByteArrayOutputStream spreadJsonOut = null;
        // The freeze counts and the column and row arrays keep these zero or empty defaults when
        // the report URL is already cached. In that case the sizing loops below do nothing and the
        // freeze pane is created from zeros.
        int freeRow = 0;
        int freecol = 0;
        JSONArray columns = new JSONArray();
        JSONArray rows = new JSONArray();

        try {

            String pdfURL;
            // A cached model counts only when its url is non-empty. The placeholder stored before
            // conversion has an empty url, so a report whose conversion failed is tried again on
            // its next sheet.
            if (excelCache.getCacheRptTmpJSURL().get(this.currentRptId + "") != null && !StringUtils.isEmpty(excelCache.getCacheRptTmpJSURL().get(this.currentRptId + "").url)) {
                pdfURL = excelCache.getCacheRptTmpJSURL().get(this.currentRptId + "").url;
            } else {
                SpreadJSExportModel jsExportModel;

                try {
                    //先放入默认对象,防止空指针
                    jsExportModel = new SpreadJSExportModel(currentRptId, 0l, "", columns, rows,
                            freeRow,
                            freecol);

                    // The placeholder goes into the cache before conversion so that later lookups
                    // of this report id find an object and read an empty url instead of hitting
                    // null.
                    excelCache.getCacheRptTmpJSURL().put(this.currentRptId + "", jsExportModel);
                    // The incoming string is Base64 text of GZIP-compressed JSON. It is
                    // Base64-decoded, uncompressed, and read as UTF-8.
                    String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), java.nio.charset.StandardCharsets.UTF_8);

                    // OrderedField keeps keys in document order, so the fallback to the first
                    // value of sheets below picks the first sheet as written in the JSON.
                    JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
                    // isChange records whether jsonMap now differs from the original text. Only
                    // then is the map serialised again for the converter; otherwise the original
                    // string is passed unchanged.
                    boolean isChange = false;

                    // The tab strip flag is forced to true when it is missing or false, and that
                    // counts as a change.
                    if (jsonMap.get(TAB_STRIP_VISIBLE) == null || !jsonMap.getBoolean(TAB_STRIP_VISIBLE)) {
                        jsonMap.put(TAB_STRIP_VISIBLE, true);
                        isChange = true;
                    }

                    // If the JSON has no sheets object, columns and rows stay empty and conversion
                    // still runs on the whole JSON.
                    JSONObject sheets = jsonMap.getJSONObject(SHEETS);

                    if (sheets != null) {
                        String sheetName = sheetInfo.getSheetName();

                        // A sheet is looked up by its sheet name, falling back to the first sheet
                        // in the JSON. An empty sheets object makes next() throw; the outer catch
                        // logs that and the sheet is skipped.
                        JSONObject sheetObj = sheets.getJSONObject(sheetName);
                        if (sheetObj == null) {
                            sheetObj = (JSONObject) sheets.values().iterator().next();
                        }
                        if (sheetObj != null) {

                            // Row filters and data validations are removed before conversion, and
                            // each removal marks the JSON as changed.
                            if (sheetObj.containsKey(ROW_FILTER)) {
                                isChange = true;
                                sheetObj.remove(ROW_FILTER);
                            }

                            if (sheetObj.containsKey(VALIDATIONS)) {
                                isChange = true;
                                sheetObj.remove(VALIDATIONS);
                            }

                            // Column and row arrays are kept for sizing the POI sheet later. They
                            // become null when the sheet lacks them, which is why the sizing loops
                            // check for null.
                            columns = sheetObj.getJSONArray(COLUMNS);
                            rows = sheetObj.getJSONArray(ROWS);
                        }
                    }

                    try {
                        // Converts the JSON, reads the freeze row and column from the active
                        // sheet, and writes the result as xlsx bytes.
                        Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
                        freeRow = gcbook.getActiveSheet().getFreezeRow();
                        freecol = gcbook.getActiveSheet().getFreezeColumn();
                        spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                    } catch (IllegalArgumentException e) {
                        if (sheets != null) {
                            String sheetName = sheetInfo.getSheetName();
                            try {
                                ((JSONObject) sheets.get(sheetName)).remove(PRINT_INFO);
                            } catch (NullPointerException ne) {
                                for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                                    ((JSONObject) entry.getValue()).remove(PRINT_INFO);
                                }
                            }
                        }
                        // The retry always serialises jsonMap, because removing printInfo changed
                        // it even when isChange was false.
                        Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
                        freeRow = gcbook.getActiveSheet().getFreezeRow();
                        freecol = gcbook.getActiveSheet().getFreezeColumn();
                        spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                    }
                } catch (IllegalArgumentException e) {
                    log.warn(
                            sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported"
                                    + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }

                // This is the second progress report, after the conversion attempt.
                dealProgress(false);

                // With no converted bytes the sheet is skipped and the combined workbook is
                // returned as it was.
                if (spreadJsonOut == null) {
                    return allSheetBook;
                }
                // The xlsx is stored as "<sheetName>.xlsx". Despite the variable name, the URL
                // points to that xlsx, and later sheets of the same report reopen it.
                pdfURL = cache.saveAsUrl(
                        sheetInfo.getSheetName() + "." + XSSFWorkbookType.XLSX.getExtension(),
                        spreadJsonOut.toByteArray(), 5000);
                // The placeholder is replaced by a model that carries the real URL plus the column
                // and row JSON and the freeze counts.
                jsExportModel = new SpreadJSExportModel(currentRptId, 0l, pdfURL, columns, rows,
                        freeRow,
                        freecol);
                excelCache.getCacheRptTmpJSURL().put(this.currentRptId + "", jsExportModel);
            }

            // The converted file is reopened as a POI workbook. Forced recalculation is switched
            // off so that Excel is not flagged to recompute formulas when the file is opened.
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(cache.getInputStream(pdfURL));
            xssfWorkbook.setForceFormulaRecalculation(false);
            // Only the first sheet of the converted file is processed from here on.
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            if (columns != null && !columns.isEmpty()) {
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.getJSONObject(i) != null && columns.getJSONObject(i).get(SIZE) != null) {

                        // Sizes may be decimals, so they are parsed as double and truncated. Width
                        // is size * 33 in POI's units of 1/256 character: for example, a size of
                        // 64 becomes 2112 units, about 8.25 characters.
                        int size = Double.valueOf(columns.getJSONObject(i).get(SIZE).toString())
                                .intValue();
                        // The auto-size result is overwritten at once by the explicit width, so
                        // the JSON size is what remains.
                        sheet.autoSizeColumn(i);
                        sheet.setColumnWidth(i, size * 33);
                    }
                }
            }
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.getJSONObject(i) != null && rows.getJSONObject(i).get(SIZE) != null) {

                        int size = Double.valueOf(rows.getJSONObject(i).get(SIZE).toString())
                                .intValue();
                        // Row height is size * 15 in twips (1/20 point): for example, a size of 20
                        // becomes 300 twips, which is 15 points.
                        sheet.getRow(i).setHeight((short) (size * 15));
                    }
                }
            }

            // Applies the freeze counts taken from the converted sheet.
            sheet.createFreezePane(freeRow, freecol);

            // Structural edits recorded in the JSON change map (inserted columns and rows) are
            // applied before any values are written.
            dealSheetForWp(sheet, cellValues);

            // For workpaper pages the first value list is replaced with an empty list, so
            // setSheetValue writes only the second list.
            if (ExportPageSourceEnum.WORKPAPER.getIndex()
                    == this.getPageSourceEnum().getIndex()) {

                cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
            }

            // Every missing row up to the last row is created, with blank cells up to the sheet's
            // maximum column. Later row and cell lookups and the style passes therefore find real
            // cells.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                if (sheet.getRow(i) == null) {
                    XSSFRow row = sheet.createRow(i);
                    for (int c = 0; c < sheetInfo.getMaxCol(); c++) {
                        row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

                    }
                }
            }

            // Writes the fetched values. For floating reports this may also build cache_wb, which
            // the next steps then read.
            this.setSheetValue(xssfWorkbook, cellValues);


            // Merged regions and organisation row styles from the change map are applied to the
            // converted workbook after the values are in.
            dealOrgRowStyle(xssfWorkbook);

            // Copies the finished sheet into the combined workbook, which becomes the return
            // value.
            return writeJson(xssfWorkbook, allSheetBook, sheetInfo);
        } catch (Exception e) {
            // Failures at any step are logged with the file and sheet name and the first 30 cause
            // entries. The method then falls through and returns allSheetBook unchanged.
            log.error(
                    sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:"
                            + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            // The conversion buffer is closed whether or not the sheet succeeded.
            try {
                if (spreadJsonOut != null) {
                    spreadJsonOut.close();
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }

        }
        return allSheetBook;
    }

    /**
     * Does nothing when the JSON change map is empty. Otherwise it inserts the recorded columns
     * and row into the sheet, adjusts merges for the inserted columns, and writes the formulas
     * from the first value list through SXSSFUtil.updateFormula.
     */
    private void dealSheetForWp(XSSFSheet sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        if(!getJsonChange().isEmpty()){
            Map<String, Object> jsonChange = getJsonChange();
            List<Integer> cols = new ArrayList<>(16);
            if (jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name())
                    || jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name())) {
                // The inserted-column list may be null when only a row was inserted; getInsertCols
                // then returns null and no columns are inserted.
                cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
                AtomicInteger atomicInteger = new AtomicInteger(0);

                // Maps each inserted column index to the number of insertions there, in descending
                // index order.
                Map<Integer, Integer> sum = getInsertCols(cols);
                Integer maxcol = (Integer) jsonChange.get("maxcol");
                Integer maxRow = (Integer) jsonChange.get("maxRow");
                // maxRow is raised to the sheet's last row when the sheet is more than one row
                // longer than the recorded maximum.
                if (maxRow + 1 < sheet.getLastRowNum()) {
                    maxRow = sheet.getLastRowNum();
                }
                int col = 0;

                // The column width used is the cell count of the first non-null row found before
                // the last row. It replaces maxcol only when larger.
                for (int j = 0; j < sheet.getLastRowNum(); j++) {
                    if (sheet.getRow(j) != null) {
                        col = sheet.getRow(j).getLastCellNum();
                        break;
                    }
                }
                if (maxcol < col) {
                    maxcol = col;
                }
                Integer finalMaxRow = maxRow;
                Integer finalMaxcol = maxcol;
                // One style map is passed to the column and row insert helpers as well.
                java.util.Map<Object, Short> styles = new HashMap<>(16);
                CellCopyPolicy copyPolicy = new CellCopyPolicy();
                copyPolicy.setCopyCellValue(false);
                copyPolicy.setCopyMergedRegions(false);
                // Entries come in descending column order, so each insertion lands to the right of
                // the ones still pending and does not move their indexes.
                if (sum != null && !sum.isEmpty()) {
                    sum.forEach((k, v) -> {
                        SXSSFUtil.insertCol(sheet, k, v, finalMaxRow, finalMaxcol, styles);
                    });
                }

                // The insertRows entry holds a single row index, and exactly one row is inserted
                // there.
                Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
                SXSSFUtil.insertRows(sheet, inserRows, 1, finalMaxRow, finalMaxcol, styles);


                // Merged regions are added for the inserted columns, using the inserted row as
                // well.
                if (sum != null && !sum.isEmpty()) {
                    SXSSFUtil.addMergedRegion(sheet, sum, inserRows);
                }

            }

            // The formulas in the first value list are pushed onto the sheet here.
            // addSheet2JSONWorkBook clears that list for workpaper pages afterwards.
            List<Map<String, Object>> p1 = cellValues.p1;
            SXSSFUtil.updateFormula(p1, sheet);
            cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
        }

    }

    /**
     * Does nothing when the change map is empty. Otherwise it applies the SETSPAN merges from the
     * map: template merges that overlap any of them are removed, then each new merge is added and
     * its top-left cell gets a centred, wrapped copy of its style. When a row was inserted,
     * organisation row styles are applied from the row after it.
     */
    private void dealOrgRowStyle(XSSFWorkbook xssfWorkbook) {
        if(!getJsonChange().isEmpty()){
            Map<String, Object> jsonChange = getJsonChange();
            Integer insertRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
            // 设置行样式
            int startRow = insertRows == null ? 0 : insertRows + 1;
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);

            // The SETSPAN entry of the change map is expected to hold a list of POI ranges.
            List<CellRangeAddress> cellRangeAddresses = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
            //新合并单元格处理
            if (cellRangeAddresses != null && !cellRangeAddresses.isEmpty()) {
                // 对区域进行重叠校验，处理重叠合并单元格
                List<CellRangeAddress> templateMergedRegions = sheet.getMergedRegions();
                // Each template merge is compared with every new merge as an A1-style range
                // string, using ExcelUtils.isOverlap.
                if (!templateMergedRegions.isEmpty()) {
                    List<Integer> indices = new ArrayList<>(16);
                    templateMergedRegions.forEach(tmpMr -> {
                        String tempMergeRange = getRangeStr(tmpMr);
                        if (cellRangeAddresses.stream().anyMatch(new Predicate<CellRangeAddress>() {
                            @Override
                            public boolean test(CellRangeAddress cellAddresses) {
                                String mergeRange = getRangeStr(cellAddresses);
                                return ExcelUtils.isOverlap(tempMergeRange, mergeRange);
                            }
                        })) {
                            // indexOf returns the first equal region, so two identical template
                            // merges both record that first index.
                            indices.add(templateMergedRegions.indexOf(tmpMr));
                        }
                    });

                    // Removal happens after the scan, so the indexes stay valid while the list is
                    // being examined.
                    if (!indices.isEmpty()) {
                        sheet.removeMergedRegions(indices);
                    }

                }

                // addMergedRegionUnsafe skips POI's overlap validation. Template merges that
                // overlapped have already been removed above.
                cellRangeAddresses.forEach(cellAddresses -> {
                    sheet.addMergedRegionUnsafe(cellAddresses);
                    XSSFCell xssfCell = sheet.getRow(cellAddresses.getFirstRow())
                            .getCell(cellAddresses.getFirstColumn());
                    // A new style is created for each merge. It copies the top-left cell's style,
                    // if any, and adds wrap text with horizontal and vertical centring.
                    XSSFCellStyle cellStyle = xssfWorkbook.createCellStyle();
                    if (xssfCell != null) {
                        if (xssfCell.getCellStyle() != null) {
                            POIUtil.copyCellStyle(xssfCell.getCellStyle(), cellStyle);
                        }
                        cellStyle.setWrapText(true);
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                        xssfCell.setCellStyle(cellStyle);
                    }
                });
            }

            // Organisation row styles are applied only when a row insert was recorded.
            if (insertRows != null) {
                SXSSFUtil.setOrgRowStyle(xssfWorkbook, startRow);
            }
        }
    }

    /**
     * Builds a "start:end" range string from the first and last corners through ExcelUtils.xy2Pos,
     * in the form ExcelUtils.isOverlap compares.
     */
    private String getRangeStr(CellRangeAddress cellAddresses) {
        String start = ExcelUtils.xy2Pos(cellAddresses.getFirstColumn(), cellAddresses.getFirstRow());
        String end = ExcelUtils.xy2Pos(cellAddresses.getLastColumn(), cellAddresses.getLastRow());
        return start + ":" + end;
    }

    /**
     * Counts repeated insertions per column index. For example, [2,5,2] is sorted to [5,2,2],
     * giving 5 a count of 1; the first 2 resets the count to 1 and the second raises it to 2,
     * giving {5=1, 2=2}. Sorting puts duplicates next to each other, which the running count
     * depends on. The LinkedHashMap keeps the descending order. Null or empty input returns null.
     */
    private Map<Integer, Integer> getInsertCols(List<Integer> cols) {
        if (cols != null && !cols.isEmpty()) {
            Map<Integer, Integer> mergeRegions = new LinkedHashMap<>(cols.size());

            cols = cols.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

            int count = 1;
            for (int i = 0; i < cols.size(); i++) {
                Integer integer = cols.get(i);
                if (mergeRegions.containsKey(integer)) {
                    count++;
                    mergeRegions.put(integer, count);
                } else {
                    count = 1;
                    mergeRegions.put(integer, count);
                }
            }
            return mergeRegions;
        }
        return null;
    }


    /**
     * Creates one file task per export info and lets it write that file. In JQ mode each info is
     * repeated for every report data type, keeping only the keys of that type's organisations.
     * Failures are logged, and the finally block always reports 100 to the task consumer. The
     * returned list is this service's fileUrls.
     */
    @Override
    public List<String> doExport_Excels() {

        try {

            // JQ mode: reportData2OrgMap maps each report data type to the organisation ids
            // exported with it.
            if (isJQExport) {
                // The data selection scheme is loaded once for the model and shared by every
                // report data type.
                ReportDataSelectScheme rdss = ReportDataSchemeUtil
                        .getReportDataSelectScheme(new SchemeContext(this.getModelId()), "2");
                // 根据选择的数据源生产不同维度导出结果，使用数据类型区分
                for (Map.Entry<String, Set<String>> entry : reportData2OrgMap.entrySet()) {
                    String reportDataType = entry.getKey();
                    Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(reportDataType);
                    // 过滤不同的数据类型主体
                    Set<String> orgIds = entry.getValue();
                    for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                        // The key list and weaving map are copied, so removing keys below does not
                        // change tempReportInfo. The DynamicObject values are still shared.
                        ReportExportInfo newPair = new ReportExportInfo(new ArrayList<String>(pair.getUnweavings()),
                                new HashMap<String, DynamicObject>(pair.getWeavings()), pair.getFilterAnalyiers());
                        if (newPair.getUnweavings() != null) {
                            Iterator<String> iterator = newPair.getUnweavings().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                // Keys are split on "|", and the third part is the organisation
                                // id: for example, "y|p|1001|2002" belongs to organisation 1001.
                                // Keys of organisations outside this data type are dropped.
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2])) {
                                    iterator.remove();
                                }

                            }
                        }

                        // The weaving map is filtered by the same third key part, through its key
                        // set iterator.
                        if (newPair.getWeavings() != null) {
                            Iterator<String> iterator = newPair.getWeavings().keySet().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2])) {
                                    iterator.remove();
                                }
                            }
                        }

                        // An info left with no keys for this data type produces no file.
                        if (newPair.getUnWeavingSize() == 0 && newPair.getWeavingSize() == 0) {
                            continue;
                        }
                        // 根据各自的数据类型对其更新
                        newPair.setReportDataType(reportDataType);

                        // A fresh task per file keeps per-file state apart. buildService then
                        // initialises it from this service.
                        ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();

                        ExportServiceConstructor.buildService(this, fileTaskService);

                        fileTaskService.setDimNum2Items(reportData);

                        // The process map is reset to hold only the scheme's Process member, keyed
                        // by its number.
                        fileTaskService.processMap.clear();
                        DynamicObject process = reportData.get("Process");
                        fileTaskService.processMap.put(process.getString("number"), process);

                        // The scheme's Process and AuditTrail members become the task's members,
                        // and its Currency member replaces the task currency only when present.
                        fileTaskService.process = process;
                        fileTaskService.audittrial = reportData.get("AuditTrail");
                        if (reportData.get("Currency") != null) {
                            fileTaskService.cyDy = reportData.get("Currency");
                        }

                        // Each file gets a new file context and a new sheet-name multimap, so
                        // duplicate-name counters start at zero for every file.
                        fileTaskService.fileContext = new ReportMultiExportService.FileContext();
                        fileTaskService.sheetName2Name = HashMultimap.create();

                        fileTaskService.doExport_Excel(newPair);
                    }
                }
            } else {
                // Normal mode: one task per export info, skipping infos that have no keys at all.
                for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {

                    if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                        continue;
                    }

                    // writeJson reads currentFileInfo to detect single-sheet files. It is only set
                    // in this branch.
                    currentFileInfo = pair;

                    ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                    ExportServiceConstructor.buildService(this, fileTaskService);

                    fileTaskService.fileContext = new ReportMultiExportService.FileContext();
                    fileTaskService.sheetName2Name = HashMultimap.create();
                    fileTaskService.doExport_Excel(pair);
                }
            }

        } catch (Exception e) {
            // Any failure is logged with the class name, and the loop is abandoned; the finally
            // block still runs.
            log.warn(
                    getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));

        } finally {
            // Without tempReportInfo the consumer is told 100. Otherwise the completed-sheet
            // counter is set to the total size. In both cases the consumer is then told 100.
            if (tempReportInfo == null) {
                if (this.getTaskConsumer() != null) {
                    this.getTaskConsumer().accept(100);
                }
            } else {
                this.setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
            }

            if (this.getTaskConsumer() != null) {
                this.getTaskConsumer().accept(100);
            }

        }

        return fileUrls;

    }

    /**
     * Builds one INI file per entry of fileNm2OrgMap (file key to file name) and records it in
     * fileUrls and fileNm2UrlMap as "<name>.ini". When isMergeINI is set, exportINIFile saves
     * nothing and returns null, so only the single merged INI built from mergeModel is saved.
     */
    @Override
    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {

        // Every writeINIContent call adds its file, sheet and nexus lines to this shared model,
        // which the merge step reads.
        MergeIniFileModel mergeModel = new MergeIniFileModel();
        // An encoding failure is logged and skips only that entry. The return inside the lambda
        // also skips entries whose URL is null.
        fileNm2OrgMap.forEach((k, v) -> {
            try {
                String url1 = exportINIFile(k, v, isSchemeId, mergeModel);
                if (url1 == null) {
                    return;
                }
                fileUrls.add(url1);
                fileNm2UrlMap.put(v + ".ini",url1);

            } catch (UnsupportedEncodingException e) {
                log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            }
        });

        // The merged file is named after zipFileName and is added after all per-organisation
        // files.
        if (isMergeINI) {
            // 合并ini zip对象
            String name = zipFileName;
            String url = mergeIniFile(name, mergeModel);
            fileUrls.add(url);
            fileNm2UrlMap.put(name +".ini",url);

        }
        return fileUrls;

    }

    /**
     * 获取源组织的编码和汇报类型，以目标组织编码作为键
     *
     * @return
     */
    public Map<String, Pair<String, String>> getSrcOrg2JQCodeType() {
        // Maps each target member number of the scheme's single mappings to its source member
        // number and source report type. If two rows share a target number, the later row wins.
        Map<String, Pair<String, String>> src2JQCodeTypes = new HashMap<String, Pair<String, String>>(16);
        QFBuilder qfBuilder = new QFBuilder("schemeid", "=", this.getIsSchemeId());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_issinglemap",
                "srcmembnumber,targmembnumber,srcreporttype",
                qfBuilder.toArray());
        for (DynamicObject dy : doc) {
            src2JQCodeTypes.put(dy.getString("targmembnumber"),
                    Pair.onePair(dy.getString("srcmembnumber"),
                            dy.getString("srcreporttype")));
        }

        return src2JQCodeTypes;
    }

    /**
     * 根据报表分类附件
     *
     * @param attachments
     * @return
     */
    public Table<String, String, List<Pair<String, String>>> classifyAttachment(DynamicObjectCollection attachments) {

        // Result table: the row key is the organisation number and the column key is
        // "scene&year&period&template number". The cell holds (attachment name, url) pairs.
        Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = HashBasedTable.create();
        // "<year number>_<period number>" pairs of the exported years and periods, used to keep
        // only matching attachments.
        Set<String> fy_Periods = new HashSet<>(16);

        for (FYPeriodPair pair : fyPeriodPairs) {
            fy_Periods.add(pair.getFy().getString("number") + "_" + pair.getPeriod().getString("number"));
        }

        // Every exported key, in the form year|period|orgId|templateId, from both the weaving maps
        // and the key lists.
        Set<String> filterKeys = new HashSet<String>(16);
        for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                filterKeys.addAll(exportInfo.getWeavings().keySet());
            }
            filterKeys.addAll(exportInfo.getUnweavings());
        }

        // Each attachment is kept only if its year|period|orgId|templateId key was exported and
        // its year and period pair is among the exported ones.
        for (DynamicObject attachment : attachments) {
            String orgNumber = attachment.getString("noteinfo.entity.number");
            String sceneNumber = attachment.getString("noteinfo.scene.number");
            String yearNumber = attachment.getString("noteinfo.year.number");
            String periodNumber = attachment.getString("noteinfo.period.number");
            String tmpId = attachment.getString("noteinfo.template.id");
            String tmpNumber = attachment.getString("noteinfo.template.number");
            String dimensionstr = attachment.getString("noteinfo.dimensionstr");
            // When the note has no entity reference, entity, scenario, year and period are read
            // from dimensionstr. For each one, the text after "<dimension number>|" is taken up to
            // the next comma.
            if (orgNumber == null) {
                String dimPart = dimensionstr.split(DimTypesEnum.ENTITY.getNumber() + "\\|")[1];
                orgNumber = dimPart.split(",")[0];
                dimPart = dimensionstr.split(DimTypesEnum.SCENARIO.getNumber() + "\\|")[1];
                sceneNumber = dimPart.split(",")[0];
                dimPart = dimensionstr.split(DimTypesEnum.YEAR.getNumber() + "\\|")[1];
                yearNumber = dimPart.split(",")[0];
                dimPart = dimensionstr.split(DimTypesEnum.PERIOD.getNumber() + "\\|")[1];
                periodNumber = dimPart.split(",")[0];
            }

            // The number-to-id map is rebuilt for every attachment. Collectors.toMap throws
            // IllegalStateException if two organisations share a number.
            Map<String, Long> orgNum2Ids = this.getTempReportInfo().getId2OrgDys()
                    .entrySet().stream().collect(Collectors.toMap(v -> v.getValue().getString("number"), k -> k.getKey()));
            // An organisation number missing from the map puts "null" into the key, which never
            // matches.
            if (filterKeys
                    .contains(yearNumber + "|" + periodNumber + "|" + orgNum2Ids.get(orgNumber) + "|" + tmpId)) {
                // A pair is appended to the existing list for its organisation and
                // scene/year/period/template, or a new list is started.
                if (fy_Periods.contains(yearNumber + "_" + periodNumber) && org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber) != null) {
                    org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber)
                            .add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
                } else if (fy_Periods.contains(yearNumber + "_" + periodNumber)) {
                    List<Pair<String, String>> urls = new ArrayList<>(8);
                    urls.add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
                    org2Tmp2URLs.put(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber,
                            urls);
                }

            }


        }

        return org2Tmp2URLs;
    }


    /**
     * 统计需要的附件
     *
     * @return
     */
    public DynamicObjectCollection getAttachments() {

        // Collects the filter values: year and period ids from fyPeriodPairs, and organisation ids
        // from the third part of every exported key.
        List<Long> yearIds = new ArrayList<>(16);
        List<Long> periodIds = new ArrayList<>(16);
        List<Long> entityIds = new ArrayList<>(16);

        for (FYPeriodPair pair : fyPeriodPairs) {
            yearIds.add(pair.getFy().getLong("id"));
            periodIds.add(pair.getPeriod().getLong("id"));

        }

        // Organisation ids must parse as longs; otherwise Long.valueOf throws
        // NumberFormatException.
        for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                    String orgKey = entry.getKey().split("\\|")[2];
                    entityIds.add(Long.valueOf(orgKey));
                }
            }
            for (String entry : exportInfo.getUnweavings()) {
                String orgKey = entry.split("\\|")[2];
                entityIds.add(Long.valueOf(orgKey));
            }

        }

        // Only templates that are part of this export are searched.
        Set<String> tmpNums = this.tempReportInfo.getAllTemps().values().stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        QFilter type2Filter = new QFilter("model", "=", Long.valueOf(this.modelId));
        type2Filter.and(new QFilter("scene", "=", Long.valueOf(this.scene_view.getLong("id"))));
        type2Filter.and(new QFilter("year", "in", yearIds));
        type2Filter.and(new QFilter("period", "in", periodIds));
        type2Filter.and(new QFilter("entity", "in", entityIds));
        type2Filter.and(new QFilter("template.number", "in", tmpNums));
        // The attachment type "2" condition also restricts model, scene, years, periods, entities
        // and templates.
        type2Filter.and(new QFilter("attachmenttype", "=", "2"));

        // The attachment type "1" condition checks only model and template, with no scene, period
        // or entity limits.
        QFilter type1Filter = new QFilter("model", "=", Long.valueOf(this.modelId));
        type1Filter.and(new QFilter("attachmenttype", "=", "1"));
        type1Filter.and(new QFilter("template.number", "in", tmpNums));
        // The type "2" and type "1" conditions are combined with or.
        type2Filter.or(type1Filter);

        // Note ids are found first. Their attachments are then loaded together with every note
        // field that classifyAttachment and zipFiles read.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", type2Filter.toArray());

        List<Long> noteInfoIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());

        return QueryServiceHelper.query("bcm_chkattachment",
                "id,noteinfo.dimensionstr,noteinfo.scene.id,noteinfo.scene.number,noteinfo.year.id,"
                        + "noteinfo.year.number,noteinfo.year.name,noteinfo.period.id,noteinfo.period.number,"
                        + "noteinfo.period.name,noteinfo.entity.id,noteinfo.entity.number,noteinfo.entity.name,"
                        + "noteinfo.template.id,noteinfo.template.number,noteinfo.template.name,url,name",
                new QFilter[]{new QFilter("noteinfo", "in", noteInfoIds)});
    }

    /**
     * Always builds the content, which also fills mergeModel. A file named "<fileNm>.ini", encoded
     * as GBK, is saved only when content exists and merging is off. Otherwise the method returns
     * null.
     */
    public String exportINIFile(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {

        if (cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        String content = writeINIContent(fileKey, fileNm, isSchemeId, mergeModel);

        // Null content means the organisation has no single mapping for this report data type, and
        // no INI is produced.
        if (content != null && !isMergeINI) {
            fileList.add(fileNm + ".ini");
            return cache.saveAsUrl(fileNm + ".ini", content.getBytes("GBK"), 5000);
        }
        return null;
    }

    /**
     * Saves the merged INI as "<name>.ini" in GBK and lists it in fileList.
     */
    private String mergeIniFile(String name, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
        if (cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        String content = mergeINIContent(mergeModel);
        fileList.add(name + ".ini");
        return cache.saveAsUrl(name + ".ini", content.getBytes("GBK"), 5000);
    }

    /**
     * Builds the merged INI from the model. The sections are [Set] with Dir, [File] with one line
     * per organisation file, [Sheet] as sheetname=template name, and [Nexus] as sheetname=cell
     * pairs. The [File], [Sheet] and [Nexus] sections are each preceded by a blank line.
     */
    private String mergeINIContent(MergeIniFileModel mergeModel) {
        StringBuilder sb = new StringBuilder();
        // The platform line separator is used, falling back to "\n".
        String sp = System.getProperty("line.separator", "\n");

        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);

        sb.append(sp).append("[File]").append(sp);
        mergeModel.getFileList().forEach(k -> {
            sb.append(k).append(sp);
        });

        sb.append(sp).append("[Sheet]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getSheetMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(sp);
        }

        sb.append(sp).append("[Nexus]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getNexusMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append(sp);
        }

        return sb.toString();
    }

    /**
     * Builds one organisation's INI. The organisation id is read from before the first '@' of the
     * file key, and the report data type from after the last '@'. For example, "1001@a@b@X" gives
     * 1001 and "X". The [Sheet] and [Nexus] sections follow the active sheet mappings of the
     * scheme in seqnum order.
     */
    private String writeINIContent(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) {
        // A key with no '@' makes indexOf return -1, and substring then throws.
        long orgId = Long.parseLong(fileKey.substring(0, fileKey.indexOf('@')));
        String reportData = fileKey.substring(fileKey.lastIndexOf('@') + 1);
        StringBuilder sb = new StringBuilder();

        String sp = System.getProperty("line.separator", "\n");
        // The organisation number read here joins the template name to look up float area info in
        // nexusMap.
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
        // 通过主体和汇报类型获取对应的一条单一映射数据

        DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap",
                "srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
                new QFilter[]{new QFilter("schemeid", "=", isSchemeId),
                        new QFilter("targmembid", "=", Long.valueOf(orgId)),
                        new QFilter("reportdatatype", "=", reportData)});
        // 当前主体还未存在映射关系，则不下载INI的Zip包
        if (dimMappingDyn == null) {
            return null;
        }

        // 所有SheetMapping
        DynamicObjectCollection sheetMappingDyns = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname, template.name,isfloat",
                new QFilter[]{new QFilter("scheme", "=", isSchemeId),
                        new QFilter("mappingstatus", "=", "1"),
                        new QFilter("effectstatus", "=", "1"),
                        new QFilter("template", "in",
                                tempDoc.stream().map(dyn -> dyn.get("report_number.id")).collect(Collectors.toList()))},
                "seqnum");
        // The sheet mappings above are active ones (both status fields equal "1") whose templates
        // are among the exported report templates. Their ids select the cell mapping rows.
        List<Long> sheetMappingIds = new ArrayList<>(sheetMappingDyns.size());
        sheetMappingDyns.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));

        // Each cell mapping row holds the mapping JSON of one sheet mapping.
        DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata",
                "sheetmappingid,mappingjson",
                new QFilter[]{new QFilter("sheetmappingid", "in", sheetMappingIds)});


        // The [Set] section holds the directory taken from fileAddress.
        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);

        sb.append(sp).append("[File]").append(sp);

        // The file-name prefix comes from the scheme's INI rule rows, or from source number plus
        // report type when the scheme has none.
        String fileYearMonth =
                getFileNameYearMonth(dimMappingDyn.getString("srcmembnumber"),
                        dimMappingDyn.getString("srcreporttype"), isSchemeId, fileKey);
        // The [File] line reads prefix=source member name&<dir>\<fileNm>.xls.
        sb.append(fileYearMonth)
                .append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress)
                .append("\\").append(fileNm).append(".xls").append(sp);
        StringBuilder filesb = new StringBuilder();
        // The same [File] line is added to the merge model's file list.
        mergeModel.getFileList().add(filesb.append(fileYearMonth)
                .append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress)
                .append("\\").append(fileNm).append(".xls").toString());

        sb.append(sp).append("[Sheet]").append(sp);

        // Every sheet mapping writes sheetname=template name into this file's [Sheet] section.
        sheetMappingDyns
                .forEach(dyn -> sb.append(dyn.getString("sheetname")).append("=")
                        .append(dyn.getString("template.name")).append(sp));
        //归并ini合并时使用
        sheetMappingDyns.forEach(dyn -> {
            // Only mappings whose isfloat is "0" go into the merged [Sheet] section.
            if ("0".equals(dyn.getString("isfloat"))) {
                mergeModel.getSheetMap().put(dyn.getString("sheetname"), dyn.getString("template.name"));
            }
        });


        sb.append(sp).append("[Nexus]").append(sp);

        // If several cell mapping rows share a sheet mapping id, the last one read is used.
        Map<Long, DynamicObject> cellMappingMap = new HashMap<>(cellMappings.size());
        cellMappings.forEach(dyn -> cellMappingMap.put(dyn.getLong("sheetmappingid"), dyn));
        // Each sheet mapping writes one [Nexus] line, "sheetname=" followed by pairs. A mapping
        // with no cell mapping row gets an empty value.
        for (DynamicObject sheetmapping : sheetMappingDyns) {

            sb.append(sheetmapping.getString("sheetname")).append("=");

            Long sheetMappingId = sheetmapping.getLong("id");
            // The mapping JSON has a "data" array whose objects map area keys to cell lists. Each
            // cell entry maps "row#col" to a list whose second item holds "[row,col]" indexes for
            // the other side.
            if (cellMappingMap.containsKey(sheetMappingId)) {
                JSONObject jsonMap = JSONObject
                        .parseObject(cellMappingMap.get(sheetMappingId).getString("mappingjson"));
                JSONArray dataList = jsonMap.getJSONArray("data");
                JSONObject data = null;
                // floatSeq selects the next float area info for this organisation and template.
                // floatRowCount is the number of extra rows added by earlier float areas; it
                // pushes the Excel rows of later areas down.
                int floatSeq = 1;
                int floatRowCount = 0;
                StringBuilder mergeNexusSb = new StringBuilder();
                for (int i = 0; i < dataList.size(); i++) {
                    data = (JSONObject) dataList.get(i);
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        // Float area infos are looked up as "<organisation number>|<template
                        // name>".
                        List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgDyn.get("number") + "|" + sheetmapping.get("template.name"));
                        JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
                        // g_开头为固定区域
                        if (entry.getKey().startsWith("g_")) {
                            // Fixed area cells each write "{a}{b}={row}{col};". For example, key
                            // "3#2" with second item "[5,7]" and no earlier float growth writes
                            // "{5}{7}={4}{...}", with the column text from ToNumberSystem26(3).
                            StringBuilder nexusSb = new StringBuilder();
                            for (int j = 0; j < cellIndexList.size(); j++) {
                                HashMap<String, Object> cellIndex = JSONObject
                                        .parseObject(cellIndexList.get(j).toString(), HashMap.class);
                                for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                    List<String> value = (List<String>) indexEntry.getValue();
                                    // Cells with an empty list or an empty second item are
                                    // skipped.
                                    if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                        continue;
                                    }
                                    // Brackets are stripped and the text is split on the comma, so
                                    // "[5,7]" gives "5" and "7".
                                    String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                    String JQIndex = "{" + JQIndexs[0] + "}" + "{" + JQIndexs[1] + "}";
                                    nexusSb.append(JQIndex).append("=");
                                    sb.append(JQIndex).append("=");
                                    // 浮动时后续的行标根据浮动行数进行变换
                                    String[] excelIndexs = indexEntry.getKey().split("#");
                                    // The Excel row is the zero-based row plus one plus the float
                                    // growth so far; the column is converted from the one-based
                                    // index.
                                    String excelIndex = "{" + (Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount) + "}" + "{"
                                            + TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1]) + 1) + "}";
                                    sb.append(excelIndex).append(";");
                                    nexusSb.append(excelIndex).append(";");
                                }
                            }
                            //合并用的映射主体数据
                            if ("0".equals(sheetmapping.getString("isfloat"))) {
                                // mergeNexusSb collects every area of this sheet mapping, so each
                                // put replaces the stored value with the running total.
                                mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), mergeNexusSb.append(nexusSb).toString());
                            }
                            continue;
                        } else {
                            // Float area cells are collapsed into one entry,
                            // "{rows}{cols}={first~last}{cols};". It lists the distinct index rows
                            // and columns, the first and last Excel rows of the area, and the
                            // distinct Excel columns.
                            StringBuilder nexusSb = new StringBuilder();
                            Set<String> rowSet = new LinkedHashSet<>(16);
                            Set<String> colSet = new LinkedHashSet<>(16);
                            Set<String> excelRowSet = new LinkedHashSet<>(16);
                            Set<String> excelColSet = new LinkedHashSet<>(16);

                            // Float area infos are used in order. Once they run out, or if none
                            // exist for this organisation and template, the float area is left out
                            // of the line.
                            if (floatAreaInfos != null && floatAreaInfos.size() >= floatSeq) {
                                FloatAreaInfo floatAreaInfo = floatAreaInfos.get(floatSeq - 1);
                                floatSeq++;

                                // countFRows is the number of rows the area has now.
                                int countFRows = floatAreaInfo.getFloatRowCount();
                                for (int i1 = 0; i1 < cellIndexList.size(); i1++) {
                                    HashMap<String, Object> cellIndex = JSONObject
                                            .parseObject(cellIndexList.get(i1).toString(), HashMap.class);
                                    for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                        List<String> value = (List<String>) indexEntry.getValue();
                                        if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                            continue;
                                        }
                                        String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                        rowSet.add(JQIndexs[0]);
                                        colSet.add(JQIndexs[1]);

                                        String[] excelIndexs = indexEntry.getKey().split("#");
                                        // For a cell at row 10 with no earlier growth and 3
                                        // current rows, the first row is 10 + 1 = 11 and the last
                                        // is 10 + 0 + 3 = 13, written as "{11~13}".
                                        excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount));
                                        excelRowSet
                                                .add(String.valueOf(Integer.parseInt(excelIndexs[0]) + floatRowCount + countFRows));
                                        excelColSet.add(TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1]) + 1));
                                    }
                                }

                                // Growth counts only rows beyond the original float size. For
                                // example, 2 original rows and 5 current rows add 3; shrinking
                                // adds 0.
                                floatRowCount += (floatAreaInfo.getOrgFloatRowCount() >= countFRows ? 0 : countFRows - floatAreaInfo.getOrgFloatRowCount());
                            } else{
                                continue;
                            }

                            // Writes the collapsed entry into this file's [Nexus] line; the same
                            // text is built for the merge model below.
                            sb.append("{");
                            sb.append(rowSet.stream().collect(Collectors.joining(",")));
                            sb.append("}").append("{");
                            sb.append(colSet.stream().collect(Collectors.joining(",")));
                            sb.append("}").append("=").append("{");
                            sb.append(String.join("~", excelRowSet));
                            sb.append("}").append("{");
                            sb.append(String.join(",", excelColSet));
                            sb.append("}").append(";");

                            nexusSb.append("{");
                            nexusSb.append(rowSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}").append("{");
                            nexusSb.append(colSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}").append("=").append("{");
                            nexusSb.append(String.join("~", excelRowSet));
                            nexusSb.append("}").append("{");
                            nexusSb.append(String.join(",", excelColSet));
                            nexusSb.append("}").append(";");

                            //合并用的映射主体数据
                            if ("0".equals(sheetmapping.getString("isfloat"))) {
                                // Only sheet mappings whose isfloat is "0" keep their nexus text
                                // for the merged file.
                                mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), mergeNexusSb.append(nexusSb).toString());
                            }
                        }
                    }
                }
                // Each sheet mapping's [Nexus] line ends with the line separator.
                sb.append(sp);
            } else {
                sb.append(sp);
            }

        }

        // The finished INI text is returned; the caller encodes it as GBK.
        return sb.toString();
    }

    /**
     * 获取文件年月前缀名称
     *
     * @param srcmembnumber
     * @param srcreporttype
     * @param isSchemeId
     * @param fileKey
     * @return
     */
    protected String getFileNameYearMonth(String srcmembnumber, String srcreporttype, Long isSchemeId, String fileKey) {
        // Without rule rows, the prefix is source number plus report type. Otherwise the parts are
        // appended in ordernum order: enterprise code, report type code, year or period, according
        // to each rule value. Any other value adds nothing.
        StringBuilder sb = new StringBuilder();
        QFilter pf = new QFilter("scheme", "=", isSchemeId);
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf},
                "ordernum asc");
        if (datas == null || datas.isEmpty()) {
            sb.append(srcmembnumber).append(srcreporttype);
        } else {
            // The year and period come from the file key only when rule rows exist.
            Pair<String, String> ymPair = getYmPair(fileKey);
            String value = null;
            for (DynamicObject data : datas) {
                DynamicObject dynamicObject = data;
                value = dynamicObject.getString("value");
                switch (RpaIniFileEnum.getRpaIniFileEnumByNumber(value)) {
                    case ENTERPRISECODE:
                        sb.append(srcmembnumber);
                        break;
                    case REPORTTYPECODE:
                        sb.append(srcreporttype);
                        break;
                    case YEAR:
                        sb.append(ymPair.p1);
                        break;
                    case PERIOD:
                        sb.append(ymPair.p2);
                        break;
                    default:
                        break;
                }


            }
        }
        return sb.toString();
    }

    /**
     * 获取年月对（月要先转换成标准的月）
     *
     * @param fileKey
     * @return
     */
    private Pair<String, String> getYmPair(String fileKey) {
        // The year is the second key part with "FY" removed. The period is the third part with
        // every period-type code in the list removed, in list order. For example, "M_Mxx" becomes
        // "xx".
        String[] fileNmArr = fileKey.split("@");
        List<String> mcodeList = new ArrayList<>();
        mcodeList.add("M_M");
        mcodeList.add("M_HF");
        mcodeList.add("M_Q");
        mcodeList.add("HF_HF");
        mcodeList.add("Q_Q");
        mcodeList.add("Q_HF");
        for (String str : mcodeList) {
            fileNmArr[2] = fileNmArr[2].replace(str, "");
        }
        return Pair.onePair(fileNmArr[1].replace("FY", ""), fileNmArr[2]);
    }

    /**
     * 保存文件到临时缓存并返回下载地址
     */
    public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
        // Saves through a cache it looks up itself rather than the cache field, and returns the
        // download URL.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        return cache.saveAsUrl(fileName + suffix, oo.toByteArray(), 5000);
    }

    /**
     * 获取文件后缀
     *
     * @return
     */
    protected String getFileSuffix() {
        // Maps the file type codes: "0" gives xls, "1" doc, "2" pdf, "3" xlsx, and any other code
        // also gives xlsx.
        switch (this.getFiletype()) {
            case "0":
                return "xls";
            case "1":
                return "doc";
            case "2":
                return "pdf";
            case "3":
                return "xlsx";
            default:
                return "xlsx";
        }
    }

    public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
        // Writes the combined workbook, saves it under the configured suffix, and returns the URL.
        // On an IOException it returns an empty string. Either way it closes cache_wb and disposes
        // and closes the streaming workbook, so the workbook cannot be used after this call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            workbook.write(out);
            return downloadFile(out, fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (cache_wb != null) {
                    try {
                        cache_wb.close();
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        cache_wb = null;
                    }
                }

                if (workbook != null) {
                    try {
                        // dispose removes the temporary files backing the streaming workbook
                        // before it is closed.
                        workbook.dispose();
                        workbook.close();
                        workbook = null;
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                        workbook = null;
                    } finally {
                        workbook = null;
                    }
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        return "";
    }

    /**
     * 将取数结果写入sheet，按单元格格式处理单位换算和数字格式
     *
     * @param workbook
     * @param values
     */
    protected void setSheetValue(XSSFWorkbook workbook,
                                 Pair<List<Map<String, Object>>, List<Map<String, Object>>> values)
            throws ParseException {
        // fmtStyles maps an original style index to the copy that carries the rebuilt number
        // format. formatedStyles records style indexes already handled, so each style is rebuilt
        // only once across both value passes.
        java.util.Map<Short, Short> fmtStyles = new HashMap<>(16);
        Set<Short> formatedStyles = new HashSet<>(16);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        copyPolicy.setCopyMergedRegions(false);

        // Float expansion may create cache_wb. From then on the values are written into that
        // workbook instead of the converted one.
        if (fileContext.isFloat) {
            dealFloatArea(workbook);
        }
        if (cache_wb != null) {
            workbook = this.cache_wb;
        }

        XSSFSheet sheet = workbook.getSheetAt(0);
        if (sheet == null) {
            return;
        }
        List<String> keys = new ArrayList<>(16);

        // Unless values are saved by dimension, every non-blank cell whose format needs unit
        // conversion is recorded as "row@col" before any value is written. Each cell's number
        // format is also rebuilt.
        if (!fileContext.isSaveByDim) {
            // 记录需要单位换算的单元格，并处理数字格式
            Iterator<Row> rowIt = sheet.rowIterator();
            List<String> failCells = new ArrayList<>(16);
            IllegalStateException error = null;
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Iterator<Cell> cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    Cell cell = cellIt.next();
                    try {
                        // The check uses the template's own format, so cells are chosen by layout
                        // rather than by the value later written into them.
                        if (cell.getCellType() != CellType.BLANK
                                && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {

                            keys.add(cell.getRowIndex() + "@" + cell.getColumnIndex());
                        }
                        dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
                    } catch (IllegalStateException e) {
                        if (error == null) {
                            error = e;
                        }
                        failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                    }
                }
            }
            if (error != null) {
                log.error("cell:" + String.join(",", failCells)
                        + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            }
        }
        // 非仅Excel计算的公式则清除公式
        Iterator<Row> rowIt = sheet.rowIterator();
        // Any formula that TempFormulaUtil does not count as Excel-only, checked on the lowercased
        // formula text, is removed so the cell keeps a plain value.
        List<String> failCells = new ArrayList<>(16);
        Exception error = null;
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            Iterator<Cell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                Cell cell = cellIt.next();
                try {
                    if (cell.getCellType() == CellType.FORMULA && !TempFormulaUtil
                            .checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                        cell.removeFormula();
                    }
                } catch (Exception f) {
                    if (error == null) {
                        error = f;
                    }
                    failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                }
            }
        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells)
                    + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            // The error and the cell list are reset so the second value pass reports only its own
            // failures.
            error = null;
            failCells.clear();
        }

        // 先赋值
        for (Map<String, Object> val : values.p1) {
            // "r" and "c" must be boxed Integers; other number types fail the cast.
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // When saving by dimension, "v" is written unless the cell keeps an Excel-only
            // formula. An "f" entry then sets the formula: a null formula clears it, and an empty
            // string leaves the cell as it is.
            if (fileContext.isSaveByDim) {

                if (val.containsKey("v") && (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil
                        .checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))) {
                    SXSSFUtil.setCellValue(cell, val.get("v"));
                }

                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty(((String) val.get("f"))))) {
                    cell.setCellFormula((String) val.get("f"));
                }
            } else {

                // A recorded cell with a numeric value is divided by divisor, rounding half up.
                // For example, 1234567 divided by 10000 gives 123.46 with a scale of 2. With a
                // scale of -1 the result keeps the dividend's scale of 0 and becomes 123.
                if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
                    Object value = val.get("v");

                    if (value instanceof Number) {

                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        BigDecimal newval;
                        if (scale == -1) {
                            newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);

                        }

                        SXSSFUtil.setCellValue(cell, newval);
                    } else {

                        // Non-numeric values in recorded cells are written unchanged.
                        SXSSFUtil.setCellValue(cell, val.get("v"));
                    }
                } else {

                    SXSSFUtil.setCellValue(cell, val.get("v"));
                }

                // Formulas from the first list are applied after the value in both modes, with the
                // same null and empty-string handling.
                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty(((String) val.get("f"))))) {
                    cell.setCellFormula((String) val.get("f"));
                }
            }
        }

        // The second list holds values only. Styles are rebuilt when an entry carries "s" or when
        // values are not saved by dimension.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");

            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            if (val.containsKey("s") || !this.isSaveByDim()) {
                dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
            }
            try {
                // When saving by dimension, cells with Excel-only formulas keep the formula and
                // skip the value.
                if (fileContext.isSaveByDim) {
                    if (cell.getCellType() == CellType.FORMULA && TempFormulaUtil.checkIsOnlyExcel(
                            cell.getCellFormula()
                                    .toLowerCase(Locale.ENGLISH))) {
                        continue;
                    }

                    SXSSFUtil.setCellValue(cell, val.get("v"));
                } else {
                    //单位转换
                    Object value = val.get("v");
                    // Here unit conversion depends on the cell's current format rather than the
                    // recorded keys, using the same divisor and scale rules.
                    if (value instanceof Number
                            && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {

                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        BigDecimal newval;
                        if (scale == -1) {
                            newval = srcval.divide(divisor, RoundingMode.HALF_UP);

                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        // An Excel-only formula is never overwritten by a converted value.
                        if (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(
                                cell.getCellFormula()
                                        .toLowerCase(Locale.ENGLISH))) {
                            SXSSFUtil.setCellValue(cell, newval);
                        }
                    } else if ((cell.getCellType() != CellType.FORMULA
                            || !TempFormulaUtil.checkIsOnlyExcel(
                            cell.getCellFormula()
                                    .toLowerCase(Locale.ENGLISH)))) {

                        SXSSFUtil.setCellValue(cell, value);
                    }
                }
            } catch (FormulaParseException f) {
                // If setting the value fails to parse a formula, the raw formula text is read from
                // the underlying XML, the formula element is removed, and the text is stored as a
                // string value.
                if (cell.getCellType() == CellType.FORMULA) {
                    String fval = cell.getCTCell().getF().getStringValue();
                    cell.getCTCell().unsetF();

                    cell.setCellValue(fval);
                }
                if (error == null) {
                    error = f;
                }
                failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
            }
        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells)
                    + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));

        }
        // The float thread-cache entries and the file's float flag are cleared, so the next sheet
        // starts without float state. cache_wb is left for writeJson.
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");
        fileContext.isFloat = false;
    }

    /**
     * Exists only to hand off to floatSheet; its return value is not used.
     */
    private void dealFloatArea(XSSFWorkbook workbook) {
        // 浮动行列处理
        floatSheet(workbook);
    }

    /**
     * 按精度重建单元格数字格式，百分比、货币和常规格式分别处理
     *
     * @param workbook
     * @param fmtStyles
     * @param formatedStyles
     * @param cell
     */
    private void dealforceValueFont(XSSFWorkbook workbook, Map<Short, Short> fmtStyles, Set<Short> formatedStyles,
                                    XSSFCell cell) {
        // Set.add is true only on the first sight of a style index. That call builds the new
        // format, and later cells with the same style reuse the mapped copy.
        if (formatedStyles.add(cell.getCellStyle().getIndex())) {
            String formatStr = cell.getCellStyle().getDataFormatString();
            Pair<String, String> addr = POIUtil.getCellDataFontAddr(formatStr);
            // The prefix is the format text before the first dot, or the whole format when it has
            // none. The new format is prefix plus newscaleStr plus the suffix from
            // getCellDataFontAddr.
            String[] fs = formatStr.split("\\.");
            String prex = fs.length > 0 ? fs[0] : formatStr;
            String newformat;
            // For percentages the first "00" of newscaleStr is dropped. For example, ".0000"
            // becomes ".00", and "0.00%" rebuilds as "0.00%". An empty newscaleStr keeps the
            // original format.
            if (addr.p2.equals("%")) {
                if (newscaleStr.isEmpty()) {
                    newformat = formatStr;
                } else {
                    String scaleStr = newscaleStr.replaceFirst("00", "");
                    newformat = prex + scaleStr + addr.p2;
                }
            } else {
                newformat = prex + newscaleStr + addr.p2;
            }
            // Formats that start with ¥ or end with $ become a two-part yuan format,
            // "¥<rest>;¥-<rest>", with the first character of the new format dropped.
            if (formatStr.startsWith("¥") || formatStr.endsWith("$")) {
                String cyFormat = "¥" + newformat.substring(1) + ";¥-" + newformat.substring(1);
                newformat = cyFormat;
            }
            // General formats become "0" followed by newscaleStr.
            if (formatStr.startsWith("General")) {
                String cyFormat = "0" + newscaleStr;
                newformat = cyFormat;
            }
            // The format is registered in the workbook's styles table, which returns the existing
            // index for a format it already holds.
            int formatIndex = workbook.getStylesSource().putNumberFormat(newformat);

            // Styles are copied only when a scale is set (scale > -1). With a scale of -1 the
            // format is registered but no cell is changed.
            if (scale > -1) {
                // 取整修改样式
                if (fmtStyles.containsKey(cell.getCellStyle().getIndex())) {
                    // Reuses the copy made earlier for this original style instead of creating
                    // another.
                    cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
                } else {
                    XSSFCellStyle copyStyle = cell.getCellStyle().copy();
                    copyStyle.setDataFormat(formatIndex);
                    fmtStyles.put(cell.getCellStyle().getIndex(), copyStyle.getIndex());
                    cell.setCellStyle(copyStyle);
                }
            }
        } else if (fmtStyles.get(cell.getCellStyle().getIndex()) != null) {
            // Later cells with an already handled style switch to its copy, if one exists.
            cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
        }
    }

    protected Map<String, List<String>> floatSheet(XSSFWorkbook workbook) {
        // Float areas are handed over through the thread cache under "floatarea". Without them
        // nothing changes. An empty map is returned in every case.
        Object floatAreasObj = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        if (floatAreasObj == null) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) floatAreasObj;
        //查看浮动对象浮动方向
        if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
            // The first area decides the direction: column floats widen columns, and all other
            // cases expand rows.
            this.floatColSheet(workbook, floatAreas);
        } else {
            this.floatRowSheet(workbook, floatAreas);
        }
        // The entry is removed so the same areas are not applied twice.
        ThreadCache.remove("floatarea");
        return deleteDatas;
    }

    /**
     * 行浮动
     *
     * @param workbook
     * @param floatAreas
     */
    private void floatRowSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Inserts the rows of each float area into the converted sheet and at the same time builds
        // cache_wb. Rows up to each area's end are copied, followed by empty rows that get the
        // area's first-row format. Deleted rows are applied before or after the insertion, as each
        // area specifies. The rest of the sheet, the formulas and the merged regions are then
        // rebuilt on both sheets.
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        // Single-cell merges are removed first, so they are never tracked or shifted.
        deleteOneCellMerge(sheet);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        // Merges are sorted by first row, then last row. A merge's index in this sorted list is
        // its key in index2fixRegions.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        mergedRegions.sort((r1, r2) -> {
            Integer firstRow1 = r1.getFirstRow();
            Integer firstRow2 = r2.getFirstRow();
            Integer lastRow1 = r1.getLastRow();
            Integer lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1.equals(firstRow2)) {
                return lastRow1.compareTo(lastRow2);
            } else {
                return 1;
            }
        });
        // Holds the adjusted range for each merge index touched by an insertion or deletion.
        // Merges not in this map are re-added unchanged.
        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
        java.util.Map<Object, Short> styles = new HashMap<>(16);

        // A new scratch workbook with one sheet is created for every sheet that has row floats. It
        // stays set until writeJson or upLoadFileTemp closes it.
        cache_wb = new XSSFWorkbook();
        XSSFSheet copy2cache_sheet = cache_wb.createSheet("copy2cache");

        // getFirstRowNum is -1 for an empty sheet, so widths are copied only when rows exist. They
        // are copied for columns 0 through the first row's last cell number.
        int firstRowNum = sheet.getFirstRowNum();
        if (firstRowNum >= 0) {
            for (int i = 0; i <= sheet.getRow(firstRowNum).getLastCellNum(); i++) {
                copy2cache_sheet.setColumnWidth(i, sheet.getColumnWidth(i));
            }

        }

        // Counts the areas that actually grew; formulas are copied only when more than one did.
        int needfloatSum = 0;

        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            // rowMapSize is the number of rows to add. The report start and end indexes are the
            // area's bounds in the current sheet.
            int needFloatSize = floatArea.getRowMapSize();
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report();
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();
            log.error(floatArea.getAreaSimpleInfo());
            // For areas whose deletions come first, deleted rows are removed from both sheets
            // before anything is inserted.
            if (floatArea.isDel_pre()) {
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
            // Areas that add no rows still have their deletions applied (before) but are otherwise
            // skipped.
            if (needFloatSize < 1) {
                continue;
            }
            needfloatSum++;
            boolean isOneLineFloat = false;
            // A one-row area (start equals end) starts its shift one row lower, so the area's own
            // row stays above the inserted rows.
            if (floatAreaEndIndex == floatAreaStartIndex) {
                isOneLineFloat = true;
            }
            int srcStartRow;
            // The default shift start is the area end, but it is clamped to the last row when the
            // area reaches the bottom.
            srcStartRow = floatAreaEndIndex + 1 > sheet.getLastRowNum() ? sheet.getLastRowNum() : floatAreaEndIndex;
            int del_size;
            if (!floatArea.getDeledata().isEmpty()) {

                // When deletions were applied first, they count toward del_size and pull the area
                // end up by the same number.
                del_size = floatArea.isDel_pre() ? floatArea.getDeledata().size() : 0;

                // The report indexes are used only for report exports without a top sort whose
                // source style is "1". Otherwise the area's original indexes apply.
                floatAreaEndIndex = isReport && !hasTopSort && getSourcestyle().equals("1")
                        ? floatArea.getOriginalendIndex_report() - del_size
                        : floatArea.getOriginalendIndex();
                floatAreaStartIndex = isReport && !hasTopSort && getSourcestyle().equals("1")
                        ? floatArea.getOriginalStartIndex_report()
                        : floatArea.getOriginalStartIndex();
                // For example, a report end of 10 with 2 rows deleted first gives a shift start of
                // 9, or 10 for a one-row area. That start is clamped to the last row.
                srcStartRow = floatArea.getOriginalendIndex_report() - del_size + 1;
                if (isOneLineFloat) {
                    srcStartRow++;
                }
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                // When the start is the last row itself, only that row is shifted down.
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize);
                }

                // Rows are copied into the cache sheet from its current row count up to the area
                // end, so rows copied for earlier areas are not copied again.
                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow == null) {
                        // 处理删除行
                        int lastNotNullRow = i;
                        // For a missing source row, the nearest existing row above it is copied
                        // instead.
                        do {
                            oldRow = sheet.getRow(--lastNotNullRow);
                            if (oldRow != null) {
                                POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                            }
                        } while (oldRow == null && lastNotNullRow >= 0);
                    } else {
                        POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    }

                }
                // start --end行重置
                for (int i = 0; i < needFloatSize; i++) {
                    // Empty rows are created in the cache sheet for the rows being added.
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }

                // If the area's first row did not reach the cache sheet, the method returns at
                // once, skipping remaining areas and merge rebuilding.
                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return;
                }
                // Each new row receives a copy of the area's first source row, sized to the cache
                // row's cell count.
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(cache_wb, sheet.getRow(floatAreaStartIndex),
                            copy2cache_sheet.getRow(floatAreaEndIndex + j + 1),
                            copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                // Merges that contain the area grow by the inserted count, and merges below it
                // move down by that count.
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize,
                        floatAreaEndIndex, floatAreaStartIndex);
            } else {
                // Without deletions, the shift start is the clamped area end, one row lower for
                // one-row areas.
                if (isOneLineFloat) {
                    srcStartRow++;
                }
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize);
                }

                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow != null) {
                        POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    } else {
                        // Here a missing source row is filled from the area's first row rather
                        // than from the row above.
                        oldRow = sheet.getRow(floatAreaStartIndex);
                        if (oldRow != null) {
                            POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(),
                                    styles);
                        }
                    }
                }
                // start --end行重置
                for (int i = 0; i < needFloatSize; i++) {
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }

                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return;
                }
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(cache_wb, sheet.getRow(floatAreaStartIndex),
                            copy2cache_sheet.getRow(floatAreaEndIndex + j + 1),
                            copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize,
                        floatAreaEndIndex, floatAreaStartIndex);
            }
            // For areas whose deletions come after the insertion, deleted rows are removed from
            // both sheets now.
            if (!floatArea.isDel_pre()) {
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
        }

        // Rows below the last processed area are copied into the cache sheet unchanged.
        for (int i = copy2cache_sheet.getLastRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
            XSSFRow row = copy2cache_sheet.createRow(i);
            XSSFRow oldRow = sheet.getRow(i);
            if (oldRow != null) {
                POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
            }
        }

        // Formula text is copied only when more than one area was expanded.
        if (needfloatSum > 1) {
            copyExcelFormula(sheet, copy2cache_sheet);
        }

        // Merges without an adjusted range are re-added as they were; the adjusted ones use their
        // new ranges.
        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);

        // The rebuilt merges are copied to the cache sheet with addMergedRegion, which validates
        // overlaps and throws if a range overlaps an existing merge.
        List<CellRangeAddress> mergeds = sheet.getMergedRegions();
        for (CellRangeAddress merged : mergeds) {
            copy2cache_sheet.addMergedRegion(merged);
        }
    }

    /**
     * After the shifts, rows in the source sheet and in the cache sheet share the same indexes.
     * Each formula is copied to the same address, skipping addresses where the cache sheet has no
     * row or cell.
     */
    private static void copyExcelFormula(XSSFSheet sheet, XSSFSheet copy2cache_sheet) {
        Iterator<Row> rowIt = sheet.rowIterator();
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            if (row == null) {
                continue;
            }
            Iterator<Cell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                // 将公式复制到缓存sheet的对应单元格
                Cell cell = cellIt.next();
                if (cell == null || CellType.FORMULA != cell.getCellType()) {
                    continue;
                }
                XSSFRow cacherow = copy2cache_sheet.getRow(cell.getRowIndex());
                if (cacherow == null) {
                    continue;
                }
                XSSFCell cachecell = cacherow.getCell(cell.getColumnIndex());
                if (cachecell == null) {
                    continue;
                }
                cachecell.setCellFormula(cell.getCellFormula());
            }
        }
    }

    /**
     * Removes an area's deleted rows from the sheet and records the matching merge adjustments.
     * The deleted indexes are sorted ascending.
     */
    private void dealCollectDelMerge(XSSFSheet sheet, List<CellRangeAddress> mergedRegions,
                                     Map<Integer, CellRangeAddress> index2fixRegions, AutoFloatLogicImpl.FloatArea floatArea) {
        List<Integer> deledata = floatArea.getDeledata();
        if (!deledata.isEmpty()) {
            deledata.sort(Comparator.naturalOrder());
            // With the isCollectDelMergeContinous2 flag off, consecutive deleted rows are shifted
            // as runs, each key being a run start and each value its length. With the flag on,
            // rows are shifted one at a time.
            if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.modelId), "isCollectDelMergeContinous2")) {
                // 连续删除的行按连续区间整体上移
                Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                for (java.util.Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                    try {
                        // All merged regions are cleared before each shift so shiftRows does not
                        // move them. They are re-added later from the tracked list.
                        List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed()
                                .collect(Collectors.toList());
                        sheet.removeMergedRegions(mergeIdxs);
                        // For example, a run at 5 of length 2 on a sheet whose last row is 20
                        // gives a start row of 7. Starts past the last row are clamped to it.
                        int startRow = entry.getKey() > sheet.getLastRowNum() ? sheet.getLastRowNum()
                                : (entry.getKey() + entry.getValue() > sheet.getLastRowNum() ? sheet.getLastRowNum()
                                : entry.getKey() + entry.getValue());
                        // For areas larger than 2 rows, the shift starts one row higher, at 6 in
                        // the example above.
                        if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper
                                .getBoolParam(Long.valueOf(this.modelId), "isCollectDelMergeContinous2")) {
                            sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), entry.getValue() * -1);
                        } else {
                            sheet.shiftRows(startRow, sheet.getLastRowNum(), entry.getValue() * -1);
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                    // Merges after the area start move up by the run length, and merges spanning
                    // it shrink by that length.
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, entry.getValue() * -1,
                            floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
                }
            } else {
                int delSum = 0;

                // delSum accounts for rows already removed. For example, deleting [3,4,7] shifts
                // from rows 4, 4 and 6 in turn, each time by one row.
                for (Integer r : deledata) {
                    // Negative indexes, and rows that would start beyond the current last row, are
                    // skipped.
                    if (r < 0 || (r + 1 - delSum) > sheet.getLastRowNum()) {
                        continue;
                    }
                    try {
                        sheet.shiftRows((r + 1 - delSum), sheet.getLastRowNum(), -1);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, -1, floatArea.getOriginalendIndex_report(),
                            floatArea.getOriginalStartIndex_report());
                    delSum++;
                }
            }
        }
    }

    /**
     * Applies the same deletions to the cache sheet, without tracking merges. All its merges are
     * cleared before each run shift, and any failure is logged.
     */
    private void dealCollectDelMerge_NoMerge(XSSFSheet sheet, AutoFloatLogicImpl.FloatArea floatArea) {
        try {

            List<Integer> deledata = floatArea.getDeledata();
            if (!deledata.isEmpty()) {
                deledata.sort(Comparator.naturalOrder());
                if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.modelId), "isCollectDelMergeContinous2")) {
                    // 连续删除的行按连续区间整体上移
                    Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                    for (java.util.Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                        try {
                            List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed()
                                    .collect(Collectors.toList());
                            sheet.removeMergedRegions(mergeIdxs);
                            // Unlike the tracked version, a run end past the last row is not
                            // clamped here.
                            int startRow = entry.getKey() > sheet.getLastRowNum() ? sheet.getLastRowNum()
                                    : entry.getKey() + entry.getValue();
                            if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper
                                    .getBoolParam(Long.valueOf(this.modelId), "isCollectDelMergeContinous2")) {
                                sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), entry.getValue() * -1);

                            } else {
                                sheet.shiftRows(startRow, sheet.getLastRowNum(), entry.getValue() * -1);
                            }

                        } catch (IllegalStateException e) {
                            log.error(e);
                        }

                    }
                } else {
                    int delSum = 0;
                    // The last row is read once before the loop, so later skips are judged against
                    // the sheet's original length.
                    int lastRowNum = sheet.getLastRowNum();

                    for (Integer r : deledata) {
                        int row = (r + 1 - delSum);
                        if (r < 0 || (row) > lastRowNum) {
                            continue;
                        }
                        try {
                            // A start beyond the current last row falls back to the row after the
                            // first deleted index.
                            sheet.shiftRows(row > sheet.getLastRowNum() ? deledata.get(0) + 1 : row,
                                    sheet.getLastRowNum(), -1);
                        } catch (IllegalStateException e) {
                            log.error(e);
                        }

                        delSum++;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Updates index2fixRegions after rows are inserted (positive size) or removed (negative size)
     * around an area. It starts from the already adjusted range of each merge when there is one.
     */
    private void collectFloatedMergeRegion(List<CellRangeAddress> mergedRegions,
                                           Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex,
                                           int floatAreaStartIndex) {
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstRow = (ra == null ? mr.getFirstRow() : ra.getFirstRow());
            int lastRow = (ra == null ? mr.getLastRow() : ra.getLastRow());
            // For example, with area 5..5 and 3 rows added, merge rows 5..6 contain the area and
            // become 5..9, while rows 8..9 lie below it and become 11..12.
            if (needFloatSize > 0) {
                boolean isOriInMerge = (firstRow <= floatAreaStartIndex && lastRow >= floatAreaStartIndex)
                        || (firstRow >= floatAreaStartIndex && lastRow <= floatAreaEndIndex);
                // A merge counts as below the area when it starts at or after the area end, even
                // if it begins on the end row.
                boolean isOriAfterMerge = firstRow >= floatAreaStartIndex && firstRow >= floatAreaEndIndex;
                if (isOriInMerge) {
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow() + needFloatSize,
                                ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize,
                                mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, p2);
                } else if (isOriAfterMerge) {
                    CellRangeAddress fixRange;
                    if (ra != null) {
                        // An existing adjusted range is moved in place, so the object already in
                        // the map changes.
                        fixRange = ra;
                        fixRange.setFirstRow(fixRange.getFirstRow() + needFloatSize);
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
                    } else {
                        fixRange = new CellRangeAddress(firstRow + needFloatSize,
                                mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, fixRange);
                }
            } else if (needFloatSize < 0) {
                // For a negative size with start row 5 and -2, merge rows 8..9 become 6..7, and
                // rows 4..9 shrink to 4..7. Merges ending above the start row are untouched.
                boolean isFirstRowAfterSrcRow = firstRow > floatAreaStartIndex;
                boolean isEndRowAfterSrcRow = lastRow >= floatAreaStartIndex;
                if (isFirstRowAfterSrcRow && isEndRowAfterSrcRow) {
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow() + needFloatSize,
                                ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow + needFloatSize,
                                mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, p2);
                } else if (!isFirstRowAfterSrcRow && isEndRowAfterSrcRow) {
                    CellRangeAddress fixRange;
                    if (ra != null) {
                        fixRange = ra;
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
                    } else {
                        fixRange = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize,
                                mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, fixRange);
                }
            }
        }
    }

    /**
     * Removes every tracked merge from the sheet, then re-adds the unchanged ones followed by the
     * adjusted ones. Ranges of fewer than two cells are dropped. The unsafe add skips POI's
     * overlap checks, and failures on adjusted ranges are logged without stopping.
     */
    private void dealSheetMergeRange(XSSFSheet sheet,
                                     List<Pair<Integer, CellRangeAddress>> index2Ranges,
                                     Map<Integer, CellRangeAddress> index2fixRegions) {
        // Unchanged indexes are removed from the adjusted map so that no merge is added twice.
        List<Integer> delOldRanges = index2Ranges.stream().map(r -> r.p1).collect(Collectors.toList());
        for (Integer delInt : delOldRanges) {
            index2fixRegions.remove(delInt);
        }
        delOldRanges.addAll(index2fixRegions.keySet());
        sheet.removeMergedRegions(delOldRanges);
        for (Pair<Integer, CellRangeAddress> index2Range : index2Ranges) {
            if (index2Range.p2.getNumberOfCells() >= 2) {
                sheet.addMergedRegionUnsafe(index2Range.p2);
            }
        }
        for (CellRangeAddress range : index2fixRegions.values()) {
            try {
                if (range.getNumberOfCells() >= 2) {
                    sheet.addMergedRegionUnsafe(range);
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    /**
     * Indexes are collected first and removed together, so indexes read during the scan stay
     * valid.
     */
    private static void deleteOneCellMerge(XSSFSheet sheet) {
        List<Integer> deleteIndexs = new ArrayList<>(16);
        for (int i = 0; i < sheet.getMergedRegions().size(); i++) {
            CellRangeAddress mergedRegion = sheet.getMergedRegions().get(i);
            if (mergedRegion.getFirstRow() == mergedRegion.getLastRow()
                    && mergedRegion.getFirstColumn() == mergedRegion.getLastColumn()) {
                deleteIndexs.add(i);
            }
        }
        sheet.removeMergedRegions(deleteIndexs);
    }

    /**
     * Column version of the float expansion. Deleted columns are cleared, and a column inside the
     * first row's cell count is also shifted left. Then, in every row, cells right of the area end
     * move right by the float size. The new cells take their style from the area's first cell, and
     * merges are rebuilt in the source sheet.
     */
    protected void floatColSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        // The sort orders by first row then last row, as in the row version. The index in this
        // list is the merge key.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        mergedRegions.sort((r1, r2) -> {
            int firstRow1 = r1.getFirstRow();
            int firstRow2 = r2.getFirstRow();
            int lastRow1 = r1.getLastRow();
            int lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1 == firstRow2) {
                if (lastRow1 < lastRow2) {
                    return -1;
                }
                if (lastRow1 == lastRow2) {
                    return 0;
                }
                return 1;
            } else {
                return 1;
            }
        });
        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
        java.util.Map<Object, Short> styles = new HashMap<>(16);
        // Unlike row floats, column floats work directly on the converted sheet and do not create
        // cache_wb.
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            int needFloatSize = floatArea.getRowMapSize();
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report();
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();

            if (floatArea.isHasFloat() && !floatArea.getDeledata().isEmpty()) {
                // The first row's physical cell count sets the limit for deleted columns that are
                // also shifted.
                int physicalNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getPhysicalNumberOfCells();
                // 删除的单元格
                for (Integer c : floatArea.getDeledata()) {
                    // The cells of that column are removed from every row, and the columns to its
                    // right move left by one. Merges are adjusted as if one column were removed at
                    // c.
                    if (c >= 0 && c <= physicalNumberOfCells) {
                        Iterator<Row> rowIt = sheet.rowIterator();
                        while (rowIt.hasNext()) {
                            Row row = rowIt.next();
                            List<Cell> del_cells = new ArrayList<>(16);
                            Iterator<Cell> cellIt = row.cellIterator();
                            while (cellIt.hasNext()) {
                                Cell cell = cellIt.next();
                                if (c == cell.getColumnIndex()) {
                                    del_cells.add(cell);
                                }
                            }
                            for (Cell del_cell : del_cells) {
                                row.removeCell(del_cell);

                            }
                        }
                        sheet.shiftColumns(c + 1, physicalNumberOfCells, -1);
                        dealColSheetMergeRange(mergedRegions, index2fixRegions, -1, c, c);
                        continue;
                    }

                    // A deleted column beyond the limit only has its cells removed, with no shift.
                    Iterator<Row> rowIt = sheet.rowIterator();
                    while (rowIt.hasNext()) {
                        Row row = rowIt.next();
                        List<Cell> del_cells = new ArrayList<>(16);
                        Iterator<Cell> cellIt = row.cellIterator();
                        while (cellIt.hasNext()) {
                            Cell cell = cellIt.next();
                            if (c == cell.getColumnIndex()) {
                                del_cells.add(cell);
                            }
                        }
                        for (Cell del_cell : del_cells) {
                            row.removeCell(del_cell);
                        }
                    }

                }
            }
            if (needFloatSize < 1) {
                continue;
            }
            Iterator<Row> rowIt = sheet.rowIterator();
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                // Rows that POIUtil rejects for this shift are left unchanged.
                if (!POIUtil.validateRowShiftParameters(floatAreaEndIndex + 1, row.getLastCellNum(),
                        needFloatSize)) {
                    continue;
                }
                // For example, with area end 3, float size 2 and a row whose last cell number is
                // 6, cells 4 through 6 move right by 2. New cells 4 and 5 then copy the area's
                // first cell without its value.
                row.shiftCellsRight(floatAreaEndIndex + 1 > row.getLastCellNum() ? row.getLastCellNum()
                        : floatAreaEndIndex + 1, row.getLastCellNum(), needFloatSize);
                for (int i = 0; i < needFloatSize; i++) {
                    row.createCell(floatAreaEndIndex + i + 1);
                    XSSFCell fromCell = (XSSFCell) row.getCell(floatAreaStartIndex);
                    XSSFCell toCell = (XSSFCell) row.getCell(floatAreaEndIndex + 1 + i);
                    if (fromCell != null && toCell != null) {
                        POIUtil.copyCellWithoutValue(workbook, fromCell, toCell, styles);
                    }
                }
            }
            dealColSheetMergeRange(mergedRegions, index2fixRegions, needFloatSize,
                    floatAreaEndIndex, floatAreaStartIndex);
        }
        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);
    }

    /**
     * Column counterpart of the merge tracking, used for both growth and deletion. For example,
     * removing column 2 (size -1) turns merge columns 1..3 into 1..2 and shifts columns 4..5 to
     * 3..4.
     */
    private static void dealColSheetMergeRange(List<CellRangeAddress> mergedRegions,
                                               Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex,
                                               int floatAreaStartIndex) {
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstCol = (ra == null ? mr.getFirstColumn() : ra.getFirstColumn());
            int lastCol = (ra == null ? mr.getLastColumn() : ra.getLastColumn());
            // A merge is inside the area when it spans the start column or lies fully within the
            // area. Inside merges widen or narrow at their right edge.
            boolean isOriInMerge = (firstCol <= floatAreaStartIndex && lastCol >= floatAreaStartIndex)
                    || (firstCol >= floatAreaStartIndex && lastCol <= floatAreaEndIndex);
            // Merges that start at or after the area end move sideways by the float size.
            boolean isOriAfterMerge = firstCol >= floatAreaStartIndex && firstCol >= floatAreaEndIndex;
            if (isOriInMerge) {
                CellRangeAddress p2;
                if (ra != null) {
                    p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow(), ra.getFirstColumn(),
                            ra.getLastColumn() + needFloatSize);
                } else {
                    p2 = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn(),
                            mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, p2);
            } else if (isOriAfterMerge) {
                CellRangeAddress fixRange;
                if (ra != null) {
                    fixRange = ra;
                    fixRange.setFirstColumn(fixRange.getFirstColumn() + needFloatSize);
                    fixRange.setLastColumn(fixRange.getLastColumn() + needFloatSize);
                } else {
                    fixRange = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(),
                            mr.getFirstColumn() + needFloatSize, mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, fixRange);
            }
        }
    }

    /**
     * Style mapping shared by every sheet copied into the combined workbook, so the same style is
     * reused across sheets. It is skipped when the ISUSEINWORKBOOK parameter is set.
     */
    java.util.Map<Object, Short> stylesByWB = new HashMap<>(16);

    /**
     * Copies the finished sheet, from cache_wb when present, into the combined workbook under a
     * safe, unique name. The very first sheet of a single-sheet file wraps its whole workbook
     * instead.
     */
    private SXSSFWorkbook writeJson(XSSFWorkbook workbook, SXSSFWorkbook allSheetBook, SheetInfo sheetInfo) {
        // WEB端excel多页支持
        if (cache_wb != null) {
            workbook = this.cache_wb;
        }

        // Only the first sheet is copied.
        XSSFSheet sheet = workbook.getSheetAt(0);

        // The sanitised name is written back to sheetInfo, so the duplicate check and the name map
        // use the safe form.
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);

        String addr = "";
        // A name already used gets the count of its earlier display names as a suffix: for
        // example, "Sheet" used once becomes "Sheet(1)". The HashMultimap keeps each distinct
        // display name only once.
        if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        // 超长处理
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            // When a suffix is added to a name of 29 or more characters, the name is cut to 31
            // minus the suffix length. For example, 31 characters with "(1)" become 28 + 3 = 31.
            if (length >= 29) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }

        // Rows from the template's maximum row through the last row are removed. Nothing is
        // removed when the maximum row is the last row.
        int sheetLastRowNum = sheet.getLastRowNum();
        // 单sheet文件首次写入时直接使用整个工作簿
        if (currentFileInfo != null && currentFileInfo.getSheetSize() == 1 && allSheetBook.getNumberOfSheets() == 0) {
            // This branch runs only for the first sheet of a single-sheet file.
            for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
                try {
                    if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                        sheet.removeRow(sheet.getRow(row));
                    }
                } catch (Exception e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
            // The streaming workbook is built on top of the converted workbook, so that workbook
            // becomes the file itself. cache_wb is not closed here because it may now back
            // allSheetBook; upLoadFileTemp closes it.
            allSheetBook = new SXSSFWorkbook(workbook);
            allSheetBook.getXSSFWorkbook().setSheetName(0, safeSheetName + addr);
            this.sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
            // The CM015 model parameter hides zero values when set.
            allSheetBook.getXSSFWorkbook().getSheetAt(0).setDisplayZeros(
                    !(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())));
            allSheetBook.getXSSFWorkbook().getSheetAt(0).setForceFormulaRecalculation(false);

        } else {
            // For any other sheet, a new sheet is created in the combined workbook and the rows
            // are copied into it.
            XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(safeSheetName + addr);

            newSheet.setDisplayZeros(!(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())));//设置零值单元格是否显示
            newSheet.setForceFormulaRecalculation(false);
            this.sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);

            for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
                try {
                    if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                        sheet.removeRow(sheet.getRow(row));
                    }
                } catch (Exception e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
            // When ISUSEINWORKBOOK is set, null is passed instead of the shared style map.
            if(!ConfigServiceHelper.getBoolParam(Long.valueOf(this.modelId), "ISUSEINWORKBOOK")){
                POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, this.stylesByWB);
            }else{
                POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
            }
            // After copying, the scratch workbook is closed and cleared, so the next sheet starts
            // without it.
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



        return allSheetBook;

    }

    /**
     * Turn a string to make a "safe" sheet name. The OpenXML specification
     * restricts sheet name length to fall within <[1..31]> characters range
     * and <[]:*?/\> punctuation marks. To meet the Excel requirements the
     * string representation of this object is trimmed if longer than 31
     * characters, line breaks are removed and not valid punctuation is
     * replaced by 'replaceChar' character.
     *
     */
    public static String createSafeSheetName(String nameProposal, char replaceChar) {

        // Null gives "null" and an empty string gives "empty", so a sheet name always exists.
        if (nameProposal == null) {
            return "null";
        }

        if (nameProposal.length() < 1) {
            return "empty";
        }

        // 将字符串中的换行符删除
        nameProposal = nameProposal.replaceAll("\n", "");

        // The name is cut to 31 characters before checking, so only the kept characters are
        // examined.
        final int length = Math.min(31, nameProposal.length());
        String shortenname = nameProposal.substring(0, length);
        StringBuilder result = new StringBuilder(shortenname);

        // Forbidden characters, including the full-width colon, are replaced: for example, "a:b*c"
        // with '_' becomes "a_b_c".
        for (int i = 0; i < length; i++) {
            char ch = result.charAt(i);
            switch (ch) {
                case 0x0:
                case 0x3:
                case 0x2A:  // *
                case 0x2F:
                case 0x3A:  // :
                case 0x3F:
                case 0x5B:
                case 0x5C:
                case 0x5D:  // ]
                case 0xFF1A: // ：
                    // These characters are against the rules but are
                    // seen in sheet names quite often.
                    result.setCharAt(i, replaceChar);
                    break;
                // An apostrophe is replaced only at the first or last position of the cut name.
                case 0x27:
                    if (i == 0 || i == (length - 1)) { // The ' character must not be placed
                        // at the beginning or end
                        result.setCharAt(i, replaceChar);
                    }
                    break;
            }
        }
        return result.toString();
    }

    /**
     * 将已生成的文件及各组织模板的附件打包为zip
     *
     * @param fileNm 压缩包名称
     * @return
     */
    @Override
    public List<String> zipFiles(String fileNm) {
        // Zips every generated file in fileNm2UrlMap under its recorded name. Then, for each
        // exported organisation, every template's attachments are packed into an inner ZIP stored
        // under a folder name. Entry names are GBK-encoded. The single URL returned is empty when
        // there were no files or when writing failed.
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = zipFileName;
        }
        // One 512-byte buffer is reused for every copy.
        byte[] buffer = new byte[512];
        int readLength = 0;
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        InputStream inputStream = null;
        String zipUrl = "";
        if (cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        // Source codes per target organisation number decide the folder name of each
        // organisation's attachments.
        Map<String, Pair<String, String>> src2JQCodeTypes = getSrcOrg2JQCodeType();

        if (!fileNm2UrlMap.isEmpty()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(zipBytes, Charset.forName("GBK"))) {
                for (Map.Entry<String, String> entry : fileNm2UrlMap.entrySet()) {
                    ZipEntry z = new ZipEntry(entry.getKey());
                    zipOutputStream.putNextEntry(z);
                    inputStream = cache.getInputStream(entry.getValue());
                    while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                        zipOutputStream.write(buffer, 0, readLength);
                    }
                    inputStream.close();
                    zipOutputStream.closeEntry();
                }

                // 如果其中一个存在着附件，则继续下载附件
                DynamicObjectCollection attachments = this.getAttachments();
                // Only organisations that are part of this export have attachments packed.
                Set<String> orgNums = getTempReportInfo().getId2OrgDys().values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());
                Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);// 所有要打包的附件URL
                for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
                    if (!orgNums.contains(entry.getKey())) {
                        continue;
                    }
                    if (cache == null) {
                        this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    }

                    for (java.util.Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
                        // The template part of the column key is replaced by its entry in
                        // rptNum2Defined when one exists.
                        String tmpNum = StringUtils.isEmpty(rptNum2Defined.get(tmpAttsEntry.getKey()
                                .split("&")[3])) ? tmpAttsEntry.getKey()
                                .split("&")[3]
                                : rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3]);
                        // The first 2 characters of the year number and the first 3 of the period
                        // number are dropped. For example, "FYxxxx" gives "xxxx" and "M_Mxx" gives
                        // "xx".
                        String fyNum = tmpAttsEntry.getKey().split("&")[1];
                        fyNum = fyNum.substring(2, fyNum.length());
                        String periodNum = tmpAttsEntry.getKey().split("&")[2];
                        periodNum = periodNum.substring(3, periodNum.length());
                        try {
                            try (ByteArrayOutputStream tempOStream = new ByteArrayOutputStream()) {

                                try (ZipOutputStream tempZipOStream = new ZipOutputStream(tempOStream,
                                        Charset.forName("GBK"))) {

                                    for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
                                        // The name goes through a GBK round trip, so characters
                                        // GBK cannot hold become the replacement character.
                                        ZipEntry tmpAttachmentEntry = new ZipEntry(
                                                new String(attUrl.p1.getBytes(Charset.forName("GBK")),
                                                        Charset.forName("GBK")));
                                        tempZipOStream.putNextEntry(tmpAttachmentEntry);

                                        // An attachment that cannot be read is logged, and its
                                        // entry is closed with whatever bytes were written.
                                        try (InputStream attStream = FileServiceFactory
                                                .getAttachmentFileService().getInputStream(attUrl.p2)) {
                                            while ((readLength = attStream.read(buffer, 0, 512)) != -1) {
                                                tempZipOStream.write(buffer, 0, readLength);
                                            }
                                        } catch (IOException e) {
                                            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                                        }
                                        tempZipOStream.closeEntry();
                                    }
                                    tempZipOStream.finish();
                                    // The inner ZIP is saved to the temp cache as "<organisation
                                    // number>.ZIP" and then streamed into the outer ZIP.
                                    String tempZipUrl = cache.saveAsUrl(entry.getKey() + ".ZIP",
                                            tempOStream.toByteArray(), 5000);
                                    Pair<String, String> pair = src2JQCodeTypes.get(entry.getKey());
                                    String orgFolderName;
                                    // Organisations without a single mapping use their own number
                                    // as the folder.
                                    if (pair == null) {

                                        orgFolderName = (pair == null ? entry.getKey() + "/" + tmpNum + ".ZIP"
                                                : pair.p1 + pair.p2 + "/" + tmpNum + ".ZIP");
                                    } else {
                                        // Otherwise the folder is the INI rule code with "&"
                                        // removed and each placeholder word replaced by its value.
                                        // For example, "enterpriseCode&reportTypeCode" with codes
                                        // E01 and R1 gives "E01R1/<template>.ZIP". replaceAll
                                        // reads its replacement text as a regex replacement, so
                                        // "$" or "\" in values have special meaning.
                                        orgFolderName = getIniRuleCode().replaceAll("&", "");
                                        orgFolderName = orgFolderName.replaceAll("enterpriseCode", pair.p1);
                                        orgFolderName = orgFolderName.replaceAll("reportTypeCode",
                                                pair.p2);
                                        orgFolderName = orgFolderName.replaceAll("year", fyNum);
                                        orgFolderName = orgFolderName.replaceAll("period", periodNum);
                                        orgFolderName = orgFolderName + "/" + tmpNum + ".ZIP";
                                    }

                                    ZipEntry z = new ZipEntry(orgFolderName);
                                    zipOutputStream.putNextEntry(z);
                                    inputStream = cache.getInputStream(tempZipUrl);
                                    while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                                        zipOutputStream.write(buffer, 0, readLength);
                                    }
                                    inputStream.close();
                                    zipOutputStream.closeEntry();
                                }
                            }
                        } catch (IOException e) {
                            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                        }
                    }

                }
                // The outer ZIP is finished before its bytes are read and saved as "<fileNm>.zip".
                zipOutputStream.finish();
                zipUrl = cache.saveAsUrl(fileNm + ".zip", zipBytes.toByteArray(), 5000);
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (zipBytes != null) {
                        zipBytes.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }

        // The ZIP name is recorded in fileList only for JQ exports.
        if (isJQExport) {
            fileList.add(fileNm + ".zip");
        }
        return Collections.singletonList(zipUrl);
    }

    @Override
    public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {
        // Zips only entries whose URL still exists in the temp cache, with UTF-8 entry names (the
        // ZipOutputStream default). Returns null when none exist.
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = zipFileName;
        }
        byte[] buffer = new byte[512];
        int readLength = 0;
        int exists = 0;
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        InputStream inputStream = null;
        if (cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        if (!fileNmUrlMap.isEmpty()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(zipBytes)) {
                for (Map.Entry<String, String> entry : fileNmUrlMap.entrySet()) {
                    if (cache.exists(entry.getValue())) {
                        exists++;
                        ZipEntry z = new ZipEntry(entry.getKey());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getValue());
                        while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                            zipOutputStream.write(buffer, 0, readLength);
                        }
                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }

                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (zipBytes != null) {
                        zipBytes.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
        // finally block.
        if (exists > 0) {
            return cache.saveAsUrl(fileNm + ".zip", zipBytes.toByteArray(), 5000);
        }

        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The clone gets its own FileContext, so per-file state is not shared with the original.
        NewReportMultiExportService copyObj = (NewReportMultiExportService) super.clone();
        copyObj.fileContext = new FileContext();
        return copyObj;
    }

    /**
     * Formula numbers loaded from FormulaConfig by the constructor or by initService.
     */
    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public HashMultimap<String, String> getSheetName2Name() {
        return sheetName2Name;
    }

    public void setSheetName2Name(HashMultimap<String, String> sheetName2Name) {
        this.sheetName2Name = sheetName2Name;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    public TempFileCache getCache() {
        return cache;
    }

    public void setCache(TempFileCache cache) {
        this.cache = cache;
    }
}
