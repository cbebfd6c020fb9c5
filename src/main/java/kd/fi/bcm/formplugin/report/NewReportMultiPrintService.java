/*
 * Turns report sheets, stored as Base64 GZIP-compressed spread JSON, into cached per-sheet files
 * and merges cached files into a single PDF. addSheet2JSONWorkBook decodes each sheet, reindexes
 * and renames it, and trims its print settings. setSheetValue then writes the fetched cell values,
 * and dealforceValueFont adjusts number formats. writeJson saves the result to the temporary file
 * cache and records its URL in subPDFURLS. mulFile2One later merges a list of cached URLs and can
 * stamp page numbers and a watermark. The cache field and the isshowfooter flag are set while
 * sheets are processed and read while merging, so sheet processing must come first.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;
import com.kingdee.bos.ctrl.swing.KDFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.utils.WatermarkUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportPrintOneFileTaskService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class NewReportMultiPrintService extends ReportMultiExportService {
    /**
     * URL list returned by doExport_Excels and exposed through the getter and setter.
     */
    protected List<String> fileUrls = new ArrayList<>(16);
    /**
     * Temporary file cache, created lazily on the first addSheet2JSONWorkBook call or injected
     * through setCache. mulFile2One reads from it, so it must be set before merging. Being
     * transient, it is left out of Java serialization.
     */
    transient TempFileCache cache;

    public NewReportMultiPrintService() {
    }

    public NewReportMultiPrintService(TempReportInfo tempReportInfo) {
        super(tempReportInfo);
        // Takes the formula number set from the FormulaConfig singleton; initService reloads it
        // after the parent's initialization.
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    @Override
    public void initService() {
        super.initService();
        // Reassigned after super.initService(), so the FormulaConfig set replaces whatever the
        // parent left in numbers.
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    /**
     * Raised when a sheet's centered footer was exactly &P/&N and was removed because the model's
     * isshowfooter parameter is off; mulFile2One then draws its own page numbers. Nothing in this
     * class sets it back to false, so it stays on for later merges by the same instance.
     */
    boolean isshowfooter = false;

    @Override
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, SXSSFWorkbook allSheetBook) {
        // Fetched once here; mulFile2One depends on this field being set.
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        try {
            // Reverses the storage encoding: Base64 decode, GZIP uncompress, then read as UTF-8
            // JSON. OrderedField keeps the stored key order of sheets, rows and cells.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), StandardCharsets.UTF_8);
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Map.Entry<String, Object> sheetEntry : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) sheetEntry.getValue();
                // Shifts the sheet's own index by the position from sheetInfo. For example,
                // sheetInfo index 3 and a stored index 0 give 3.
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                // Every sheet in this JSON gets the same real sheet name from sheetInfo.
                sheet.put("name", sheetInfo.getReal_sheetName());
                if (sheet.containsKey("rowFilter")) {
                    sheet.remove("rowFilter");
                }
                // Applies only when the model parameter isshowfooter is off. A footerCenter of
                // exactly &P/&N is removed and noted in isshowfooter, so page numbers are added to
                // the merged PDF instead; any other footer is kept.
                if (!ConfigServiceHelper.getBoolParam(modelId, "isshowfooter") && sheet.containsKey("printInfo") && sheet.getJSONObject("printInfo") != null) {
                    String rptfooter = sheet.getJSONObject("printInfo").getString("footerCenter");
                    if ("&P/&N".equals(rptfooter)) {
                        isshowfooter = true;
                        sheet.getJSONObject("printInfo").remove("footerCenter");
                    }
                }
                // Margin entries whose string value is empty are removed; a numeric 0 reads as "0"
                // and is kept.
                if (sheet.containsKey("printInfo") && sheet.getJSONObject("printInfo") != null && sheet.getJSONObject("printInfo").containsKey("margin")) {
                    JSONObject margin = sheet.getJSONObject("printInfo").getJSONObject("margin");
                    if (margin.containsKey("left") && StringUtils.isEmpty(margin.getString("left"))) {
                        margin.remove("left");
                    }
                    if (margin.containsKey("right") && StringUtils.isEmpty(margin.getString("right"))) {
                        margin.remove("right");
                    }
                    if (margin.containsKey("top") && StringUtils.isEmpty(margin.getString("top"))) {
                        margin.remove("top");
                    }
                    if (margin.containsKey("bottom") && StringUtils.isEmpty(margin.getString("bottom"))) {
                        margin.remove("bottom");
                    }
                    if (margin.containsKey("header") && StringUtils.isEmpty(margin.getString("header"))) {
                        margin.remove("header");
                    }
                    if (margin.containsKey("footer") && StringUtils.isEmpty(margin.getString("footer"))) {
                        margin.remove("footer");
                    }
                }
                // Writes cellValues into this sheet: p1 updates only existing cells, while p2 may
                // create them. This happens before the per-sheet reset below.
                setSheetValue(sheet, cellValues);
                // needChangeUnitCells_print是用来记录已经处理过的单元格, 一个sheet处理完需要清空, 否则第二个sheet金额后缀不生效
                needChangeUnitCells_print.clear();
            }

            // Called once per spread JSON, after all its sheets are edited; sheetInfo's index
            // becomes the cached file name.
            writeJson(obj, out, sheetInfo.getIndex());
            return allSheetBook;
        } catch (Exception e) {
            // Any failure is rethrown as a KDException with the system error code. This includes a
            // bad Base64 or GZIP payload and a JSON without a sheets object.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    // <editor-fold desc="-----------数据转excel处理------">
    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        // dataTable maps row keys to objects, which in turn map column keys to cell objects
        // holding value, style and formula. A sheet without a dataTable is left unchanged.
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        // Floating sheets go through floatSpreadJson before any values are written; isFloat also
        // triggers the numeric key sort at the end.
        if (fileContext.isFloat) {
            floatSpreadJson(dataTable, sheet);
        }
        // With cell-level storage, each existing value whose formatter calls for a unit change is
        // divided by divisor here. Dimension storage skips this pass.
        if (!fileContext.isSaveByDim) {
            for (Map.Entry<String, Object> row : dataTable.entrySet()) {
                if (row.getValue() == null) {
                    continue;
                }
                JSONObject cells = (JSONObject) row.getValue();
                for (Map.Entry<String, Object> cell : cells.entrySet()) {
                    try {
                        JSONObject cellObj = (JSONObject) cell.getValue();
                        if (cellObj.containsKey("value")) {
                            BigDecimal srcval = cellObj.getBigDecimal("value");
                            JSONObject cellStyle = cellObj.getJSONObject("style");
                            if (POIUtil.isNeedUnitChange(cellStyle.get("formatter"))) {
                                BigDecimal newval;
                                // scale -1 keeps the dividend's own scale, so 12345.678 / 1000
                                // gives 12.346. Otherwise the result is rounded HALF_UP to scale
                                // places; with scale 2 it gives 12.35.
                                if (scale == -1) {
                                    newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                                } else {
                                    newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                                }
                                // Key format is row@column, the same form used for
                                // needChangeUnitCells_print.
                                String key = row.getKey() + "@" + cell.getKey();
                                dealforceValueFont(key, cellStyle);
                                cellObj.put("value", newval);
                            }
                        }
                    } catch (Exception e) {
                        // A non-numeric value or a cell without a style fails inside the try. It
                        // is logged and the cell keeps its original value.
                        log.error("cell:" + row.getKey() + ":" + cell.toString() + e);
                    }
                }
            }
        }
        // Checked once per sheet. For the ADJE audit trail, dimension-stored cells always take the
        // p1 value, even when there is no v key, which writes null.
        boolean isADJE = audittrial.getString("number").equals("ADJE");
        // p1 entries only update cells already in the template; positions without a row or cell
        // are skipped.
        for (Map<String, Object> val : values.p1) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            // Under dimension storage, a missing v leaves the template value in place, except for
            // ADJE. Under cell storage, the value is always overwritten, null included.
            if (fileContext.isSaveByDim) {
                if(isADJE) {
                    cell.put("value", val.get("v"));
                    continue;
                }
                if (val.containsKey("v")) {
                    cell.put("value", val.get("v"));
                }
            } else {
                cell.put("value", val.get("v"));
            }
        }
        // p2 entries are written even where the template has no row or cell, creating empty
        // objects as needed.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String key = rowIndex + "@" + colIndex;
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }

            // A string value that equals the template's string after trimming is left alone. The
            // cell keeps its original spacing, and its format is not touched either.
            if (val.get("v") != null && cell.get("value") instanceof String && val.get("v") instanceof String
                    && cell.get("value").toString().trim().equals(val.get("v").toString().trim())) {
                continue;
            }
            Object style = cell.get("style");

            boolean needUnitChange = false;
            // Dimension storage writes the value as given; number formats are handled by
            // dealforceValueFont below.
            if (fileContext.isSaveByDim) {
                cell.put("value", val.get("v"));
            } else {
                Object value = val.get("v");
                if (style != null) {
                    Object formatter = ((JSONObject) style).get("formatter");
                    if (formatter != null) {
                        if (value instanceof Number && needUnitChange) {
                            BigDecimal srcval = new BigDecimal(val.get("v").toString());
                            BigDecimal newval;
                            if (scale == -1) {
                                newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                            } else {
                                newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                            }
                            cell.put("value", newval);
                        } else {
                            cell.put("value", val.get("v"));
                        }
                    } else {
                        cell.put("value", val.get("v"));
                    }
                } else {
                    cell.put("value", val.get("v"));
                }
            }
            
            // Cells created above have no style, so they skip format handling.
            if (style != null) {
                dealforceValueFont(key, (JSONObject) style);
            }
        }
        // 移除非纯Excel的公式; 非报表时移除值为0的value
        dataTable.forEach((r, p) -> {
            if (p != null) {
                ((JSONObject) p).forEach((c, v) -> {
                    if (v != null) {
                        Object formula = ((JSONObject) v).get("formula");
                        Object value1 = ((JSONObject) v).get("value");
                        // The formula is lower-cased with the English locale before the pure-Excel
                        // check. Any formula that fails the check is removed, and the cell keeps
                        // only its value.
                        if(formula != null && !TempFormulaUtil.checkIsOnlyExcel(formula.toString().toLowerCase(Locale.ENGLISH))) {
                            ((JSONObject) v).remove("formula");
                        }
                        // Only Integer zeros are removed; a BigDecimal or Long 0 stays. When
                        // isReport is true, all zeros are kept.
                        if (!isReport && value1 instanceof Integer && (Integer) value1 == 0) {
                            ((JSONObject) v).remove("value");
                        }
                    }
                });
            }
        });
        // 浮动表按行列排序
        if (fileContext.isFloat) {
            // Keys are sorted as integers so row 10 follows row 9, whereas string order would put
            // "10" before "9". A non-numeric key would throw NumberFormatException.
            ArrayList<String> keys = new ArrayList<>(16);
            keys.addAll(dataTable.keySet());
            keys.sort(Comparator.comparing(Integer::valueOf));

            // JSONObject(true) is backed by an ordered map, so the sorted insertion order survives
            // serialization.
            @SuppressWarnings("serial")
            JSONObject sortdataTable = new JSONObject(true);
            for (String key : keys) {
                JSONObject rowObj = (JSONObject) dataTable.get(key);
                if (rowObj == null) {
                    // Null rows keep their place in the sorted table.
                    sortdataTable.put(key, null);
                    continue;
                }

                @SuppressWarnings("serial")
                JSONObject sortRowObj = new JSONObject(true);

                ArrayList<String> colKeys = new ArrayList<>(16);
                colKeys.addAll(rowObj.keySet());
                colKeys.sort(Comparator.comparing(Integer::valueOf));

                for (String colKey : colKeys) {
                    sortRowObj.put(colKey, rowObj.get(colKey));
                }

                sortdataTable.put(key, sortRowObj);
            }
            // The sorted copy replaces the original dataTable.
            data.put("dataTable", sortdataTable);
        }
        // Float state is cleared after every sheet, so the next sheet does not reuse this sheet's
        // floating type, area or isFloat flag.
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");
        fileContext.isFloat = false;
    }

    /**
     * 单元格格式化处理
     * @param key 关联needChangeUnitCells_print单元格key
     * @param style 样式值
     */
    private void dealforceValueFont(String key, JSONObject style) {
        // Under dimension storage, only cells recorded in needChangeUnitCells_print are
        // reformatted; cell storage reformats every cell passed in.
        if (fileContext.isSaveByDim && !needChangeUnitCells_print.contains(key)) {
            return;
        }
        Object formatter = style.get("formatter");
        boolean needUnitChange = POIUtil.isNeedUnitChange(formatter);
        // A unit-changed format is rewritten with newscaleStr through POIUtil only when a fixed
        // scale is set; scale -1 leaves it unchanged.
        if (formatter != null && needUnitChange && scale > -1) {
            String newFmt = POIUtil.dealforceValueFont(formatter.toString(), newscaleStr);
            style.put("formatter", newFmt);
        }
        // 维度存储下单元格格式被清空的需补上
        if (fileContext.isSaveByDim && formatter == null && scale != -1) {
            style.put("formatter", "#,##0" + newscaleStr);
        }
        // A General format on a cell without unit change gets a number pattern. That is two
        // decimals without separators when scale is -1, otherwise the thousands-separator pattern
        // with newscaleStr.
        if (formatter != null && formatter.toString().equals("General") && !needUnitChange) {
            if(scale == -1) {
                style.put("formatter", "###0.00");
            } else{
                style.put("formatter", "#,##0" + newscaleStr);
            }
        }
    }
    // </editor-fold>

    protected List<String> subTempURLS = new ArrayList<>(16);
    /**
     * URLs of the per-sheet files saved by writeJson, in call order.
     */
    protected List<String> subPDFURLS = new ArrayList<>(16);

    @Override
    public List<String> doExport_Excels() {
        try {
            // Each export info gets its own task service, built from this service, with a fresh
            // FileContext and sheet-name multimap so per-file state is not shared between files.
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                ReportPrintOneFileTaskService fileTaskService = new ReportPrintOneFileTaskService();
                ExportServiceConstructor.buildService(this, fileTaskService);
                fileTaskService.fileContext = new ReportMultiExportService.FileContext();
                fileTaskService.sheetName2Name = HashMultimap.create();
                fileTaskService.doExport_Excel(pair);
            }
        } catch (Exception e) {
            // An exception ends the loop at the failing file and is only logged as a warning.
            log.warn(this.getClass().toString() + e);
        } finally {
            // The completed-sheet count is set to the total in the finally block, whether or not
            // every file was exported.
            setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
        }
        return fileUrls;
    }

    /**
     * 将内容转为pdf并上传到临时文件缓存
     *
     * @param fileName 文件名
     * @param bytes 内容
     * @return pdf地址
     */
    public String upLoadFileTemp(String fileName, byte[] bytes) {
        // 用byte数组构造inputstream
        InputStream excelStream = new ByteArrayInputStream(bytes);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();


        // The bytes are read back as UTF-8 text and handed to SpreadUtils as spread JSON; the
        // resulting bytes are saved as fileName.pdf.
        String json = SpreadUtils.getStrFromInsByCode(excelStream, StandardCharsets.UTF_8);

        ByteArrayOutputStream out = null;
        String pdfURL = "";
        try {
            //json转字节流
            out = SpreadUtils.getByteArrayOutputStream(json);
            // On failure the error is logged and the empty string is returned instead of a URL.
            pdfURL = cache.saveAsUrl(fileName + ".pdf", out.toByteArray(), 100);
        } catch (Exception e) {
            log.error(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (excelStream != null) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        return pdfURL;
    }

    public String uploadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // suffix is appended exactly as given, so it must include its dot: "report" with ".pdf"
        // gives report.pdf.
        return cache.saveAsUrl(fileName + suffix, oo.toByteArray(), 5000);
    }
    @Override
    protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {
        // The tab strip is switched on before the JSON is serialized.
        allSheetObj.put("tabStripVisible", Boolean.TRUE);

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = SpreadUtils.getInputStream(allSheetObj.toString())) {
            // Each sheet set is cached under its index with a .pdf name. On failure the error is
            // logged and no URL is added, so subPDFURLS can hold fewer entries than calls made.
            String zipUrl = cache.saveAsUrl(index + ".pdf", inputStream, 5000);
            subPDFURLS.add(zipUrl);
        }catch (Exception e){
            log.error(e);
        }
    }

    /**
     * Merges the cached files at the given URLs, in list order, into one PDF named targetPath,
     * saving a new cached copy after each stage. Page numbers and a watermark are optional stages.
     * The cache field must be set first. Returns the URL of the last saved copy, or an empty
     * string if the merge itself fails.
     */
    public String mulFile2One(List<String> files, String targetPath) {
        //批量合并
        PDFMergerUtility mergePdf = new PDFMergerUtility();
        mergePdf.setDocumentMergeMode(PDFMergerUtility.DocumentMergeMode.OPTIMIZE_RESOURCES_MODE);
        mergePdf.setAcroFormMergeMode(PDFMergerUtility.AcroFormMergeMode.JOIN_FORM_FIELDS_MODE);
        for (String f : files) {
            // Sources are opened from the cache in list order, which becomes the page order.
            mergePdf.addSource(cache.getInputStream(f));
        }
        mergePdf.setDestinationFileName(targetPath);
        String pdfUrl = "";
        try(ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream()){
            mergePdf.setDestinationStream(pdfOutputStream);
            // The merge buffers through temporary files rather than heap memory, and the output
            // goes to the in-memory stream.
            mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
            pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            // Page numbers are drawn only when a footer was removed earlier and the model
            // parameter is still off.
            if(isshowfooter && !ConfigServiceHelper.getBoolParam(modelId,"isshowfooter")) {//需要加页码
                try (PDDocument document = PDDocument.load(cache.getInputStream(pdfUrl))) {
                    int numberOfPages = document.getNumberOfPages();
                    for (int i = 0;i < numberOfPages;i++) {
                        PDPage page = document.getPage(i);
                        float width = page.getMediaBox().getWidth(); // 获取页面宽度
                        //页码占位
                        //底部
                        PDPageContentStream pageContentStream = new PDPageContentStream(document,page, PDPageContentStream.AppendMode.APPEND, true, true);
                        pageContentStream.beginText();
                        // x sits 10 points left of the page center and y sits 20 points above the
                        // bottom edge; a page 600 points wide gives x 290.
                        pageContentStream.newLineAtOffset(width / 2 - 10, 20); // 页码的位置，这里设置为页面底部居中
                        try {
                            // Uses the font at KDFont's font file path if that file exists. If it
                            // is missing, or loading fails, it falls back to the built-in Symbol
                            // font at size 8.
                            File file = new File(KDFont.getFontFilesDir());
                            if(!file.exists()) {
                                pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                            } else {
                                pageContentStream.setFont(PDType0Font.load(document, file), 8);
                            }
                        } catch (Exception e) {
                            pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                        }
                        // The text is page/total, for example "3/12" on the third of twelve pages.
                        pageContentStream.showText(String.format("%d/%s",i+ 1, numberOfPages));
                        pageContentStream.endText();
                        //关闭流
                        pageContentStream.restoreGraphicsState();
                        pageContentStream.close();
                    }
                    // The stream still holds the merged bytes, so it is reset before the numbered
                    // document is saved into it.
                    pdfOutputStream.reset();
                    document.save(pdfOutputStream);
                    pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
                }
            }
            //水印
            if(StringUtils.isNotEmpty(getWatermark())){
                pdfOutputStream.reset();
                WatermarkUtil.pdfWatermarkTxt(pdfOutputStream,  cache.getInputStream(pdfUrl), getWatermark());
                pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            }
        } catch (Exception e) {
            // Any failure is logged, and the URL of the last successful save is returned.
            log.error(e);
        }
        return pdfUrl;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        NewReportMultiExportService copyObj = (NewReportMultiExportService) super.clone();
        // The copy gets its own FileContext, so per-file flags are not shared with the original.
        copyObj.fileContext = new FileContext();
        return copyObj;
    }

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
