/*
 * Imports inter-trade calculation formulas from an uploaded .xls sheet, checks every row and
 * either hands the rows to the parent view or sends back a workbook listing each row's errors. The
 * upload listener stores the file's URL and type in the page cache, and the OK click reads them
 * back, so a file must be uploaded before OK is pressed. On OK the file is fetched from the temp
 * file cache and turned into one map per row, keyed by the header cells. Each row is then checked
 * against the fields of the extension models named in the form's custom parameters. Failed rows,
 * and all other rows, are written out with an added error column.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.HashMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrCalculateFormulaHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class IntrFormulaImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * Column order of the error workbook; the LinkedHashMap keeps insertion order, so errorInfo
     * comes first and the rest follow in the order put in the static block. Apart from errorInfo,
     * the keys must equal the header cells of the uploaded sheet, because row values are looked up
     * by these keys.
     */
    private static Map<String, MultiLangEnumBridge> errorHeaderMap = new LinkedHashMap<>(16);
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrFormulaImportPlugin.class);

    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    private static final String XLS_FILETYPE = "xls";
    /**
     * Pattern.matches needs the whole text to match, so this accepts 1 to 99999 through the first
     * branch and exactly 100000 through the second. Examples: 0, 100001 and 2.5 fail.
     */
    private static String executeSeqReg = "^[1-9]\\d{0,4}$|^100000";
    /**
     * Formula parameters without an "@" pass handleFormula only if they are one of these names,
     * whatever the function is.
     */
    private static List<String> pnConst = Arrays.asList("startYear", "startPeriod", "currentYear", "currentPeriod");

    static {
        errorHeaderMap.put("errorInfo", new MultiLangEnumBridge("错误信息", "IntrFormulaImportPlugin_1", "fi-bcm-formplugin"));
        errorHeaderMap.put("executeseq", new MultiLangEnumBridge("执行顺序", "IntrFromulaFileHelper_0", "fi-bcm-formplugin"));
        errorHeaderMap.put("modelfield.number", new MultiLangEnumBridge("成员编码", "IntrFromulaFileHelper_3", "fi-bcm-formplugin"));
        errorHeaderMap.put("modelfield.name", new MultiLangEnumBridge("成员名称", "IntrFromulaFileHelper_4", "fi-bcm-formplugin"));
        errorHeaderMap.put("formula", new MultiLangEnumBridge("计算公式", "IntrFromulaFileHelper_2", "fi-bcm-formplugin"));
        errorHeaderMap.put("formulaname", new MultiLangEnumBridge("计算公式名称", "IntrFromulaFileHelper_5", "fi-bcm-formplugin"));
        errorHeaderMap.put("formuladesc", new MultiLangEnumBridge("说明", "IntrFromulaFileHelper_6", "fi-bcm-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id from the caller is kept in the page cache as text.
        Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            // Any exception in the steps below, including the missing-upload and file-type errors,
            // is logged and rethrown as a KDBizException that carries the original message.
            TempFileCacheDownloadable fileCache =
                    (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                String fileUrl = getPageCache().get(CACHEKEY_FILE_URL);
                if (fileUrl == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。",
                            "TemplateImportPlugin_0", "fi-bcm-formplugin"));
                }
                checkFileType();
                // The upload URL's query string holds the temp file cache keys. For example
                // "configKey=a&id=b" becomes {configKey=a, id=b}, and each pair must contain an
                // "=".
                String[] reqParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }

                TempFileCacheDownloadable.Content content =
                        fileCache.get(map.get("configKey"), map.get("id"));
                InputStream inputStream = content.getInputStream();
                List<Map<String, Object>> data = getMapFromInputStream(inputStream);

                // validData adds an errorInfo entry to every row map, so the data returned to the
                // parent carries that key too, as an empty string.
                if (validData(data)) {
                    if (getView().getParentView() != null) {
                        getView().getParentView().showSuccessNotification(
                                ResManager.loadKDString("导入成功。", "EnumList_13", "fi-bcm-formplugin")
                        );
                    }
                    getView().returnDataToParent(data);
                    getView().close();
                } else {
                    // Rows that passed are exported along with the failed ones; only their
                    // errorInfo cell is blank. The view is closed in both branches.
                    String url = export(data);
                    if (StringUtils.isNotEmpty(url)) {
                        getClientViewProxy().addAction("download", url);
                    }
                    if (getView().getParentView() != null) {
                        getView().getParentView().showErrorNotification(
                                ResManager.loadKDString("导入完成，存在导入失败情况，详情请查看附件。", "IntrFormulaImportPlugin_16", "fi-bcm-formplugin")
                        );
                    }
                    getView().close();
                }
            } catch (Exception e) {
                log.error("file import error", e);
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败:%s", "IntrFormulaImportPlugin_0", "fi-bcm-formplugin"), e.getMessage()));
            }
        }
    }

    /**
     * Writes every row under the errorHeaderMap headers into sheet1 and returns the value of
     * ExportUtil.writeFile, which click uses as a download URL when it is not empty.
     */
    private String export(List<Map<String, Object>> data) throws IOException {
        String fileName = String.format("%1$s_%2$s.xls",
                ResManager.loadKDString("引入失败", "IntrFormulaImportPlugin_2", "fi-bcm-formplugin"),
                ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin"));
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("sheet1");
        // buildTableHeader returns the index of the first free row, and data rows start there.
        int rowNum = IntrFromulaExportHelper.buildTableHeader(errorHeaderMap, sheet, IntrFromulaExportHelper.getCellStyle(wb));
        CellStyle cellCenterStyle = IntrFromulaExportHelper.getCellStyle(wb);
        // A separate style object, so that the red font and left alignment affect only the
        // errorInfo column.
        CellStyle errorCenterStyle = IntrFromulaExportHelper.getCellStyle(wb);
        Font font = wb.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errorCenterStyle.setFont(font);
        errorCenterStyle.setAlignment(HorizontalAlignment.LEFT);
        String[] keys = errorHeaderMap.keySet().toArray(new String[0]);

        for (Map<String, Object> entry : data) {
            Row tempRow = sheet.createRow(rowNum++);
            tempRow.setHeight((short)300);
            for (int i = 0; i < keys.length; i++) {
                Cell tempCell = tempRow.createCell(i);
                tempCell.setCellStyle("errorInfo".equals(keys[i]) ? errorCenterStyle : cellCenterStyle);
                String cellValue = entry.get(keys[i]) == null ? "" : entry.get(keys[i]).toString();
                // Numeric cells come back as doubles, so a sequence read as 3.0 prints as "3"
                // here. stripTrailingZeros alone would turn 100 into 1E+2, which toPlainString
                // turns back into "100".
                if ("executeseq".equals(keys[i]) && NumberUtils.isNumber(cellValue)) {
                    BigDecimal seq = new BigDecimal(cellValue);
                    cellValue = seq.stripTrailingZeros().toPlainString();
                }
                tempCell.setCellValue(cellValue);
            }
        }
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * Returns true only if every row got an empty message. An empty list counts as a pass, so
     * click then returns an empty list to the parent. Each multimap maps an extension model number
     * to the field numbers that one formula function may reference. Gev takes the merge fields,
     * plus the seller and purchaser fields under usage "0". Lyv takes numeric merge fields. Dvb
     * takes numeric seller fields. Pn takes the merge fields and four period names.
     */
    private boolean validData(List<Map<String, Object>> data) {
        // An AtomicBoolean because the flag is changed inside the forEach lambda, where a plain
        // local cannot be reassigned.
        AtomicBoolean isPass = new AtomicBoolean(true);
        if (data.isEmpty()) {
            return isPass.get();
        }
        HashMultimap<String, String> numMapForGev = HashMultimap.create();
        HashMultimap<String, String> numMapForLyv = HashMultimap.create();
        HashMultimap<String, String> numMapForDvb = HashMultimap.create();
        HashMultimap<String, String> numMapForPn = HashMultimap.create();
        DynamicObject mergeExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("mergenode")), "bcm_extendsmodel");
        List<IntrField> mergeFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("mergenode")));
        // Without the merge model or its fields the maps get nothing from it, and every row's
        // member number then fails the existence check below.
        if (mergeExtendsmodel != null && !mergeFieldInfo.isEmpty()) {
            numMapForPn.put(mergeExtendsmodel.getString("number"), "startyear");
            numMapForPn.put(mergeExtendsmodel.getString("number"), "startmonth");
            numMapForPn.put(mergeExtendsmodel.getString("number"), "endyear");
            numMapForPn.put(mergeExtendsmodel.getString("number"), "endmonth");
            mergeFieldInfo.forEach(f -> {
                numMapForGev.put(mergeExtendsmodel.getString("number"), f.getNumber());
                numMapForPn.put(mergeExtendsmodel.getString("number"), f.getNumber());
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(f.getDataType())) {
                    numMapForLyv.put(mergeExtendsmodel.getString("number"), f.getNumber());
                }
            });
        }
        // Only when usage is "0" are the seller and purchaser models loaded and Dvb allowed; for
        // any other value Dvb gets an error.
        boolean isMergeUsage = "0".equals(this.getFormCustomParam("usage"));
        if (isMergeUsage) {
            DynamicObject sellerExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("seller")), "bcm_extendsmodel");
            List<IntrField> sellerFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("seller")));
            if (sellerExtendsmodel != null && !sellerFieldInfo.isEmpty()) {
                sellerFieldInfo.forEach(f -> {
                    numMapForGev.put(sellerExtendsmodel.getString("number"), f.getNumber());
                    if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(f.getDataType())) {
                        numMapForDvb.put(sellerExtendsmodel.getString("number"), f.getNumber());
                    }
                });
            }
            DynamicObject purchaserExtendsmodel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getFormCustomParam("purchaser")), "bcm_extendsmodel");
            List<IntrField> purchaserFieldInfo = ExtDimHelper.getTmpFieldByExtModelId(LongUtil.toLong(this.getFormCustomParam("purchaser")));
            if (purchaserExtendsmodel != null && !purchaserFieldInfo.isEmpty()) {
                purchaserFieldInfo.forEach(f -> {
                    numMapForGev.put(purchaserExtendsmodel.getString("number"), f.getNumber());
                });
            }
        }
        Set<String> fieldNumberSet = new HashSet<>(16);
        // Checks add lines to msg instead of stopping early, so one row can report several
        // problems.
        data.forEach(map -> {
            IntrField curIntrField = null;
            StringBuilder msg = new StringBuilder(16);
            try {
                Object executeseq = map.get("executeseq");
                Object modelfieldNumber = map.get("modelfield.number");
                Object formula = map.get("formula");
                Object formuladesc = map.get("formuladesc");
                // More than 50 characters in the description is an error, while an empty
                // description is allowed.
                if (formuladesc != null && formuladesc.toString().length() > 50) {
                    msg.append(ResManager.loadKDString("说明的长度不能大于50。", "IntrFormulaImportPlugin_17", "fi-bcm-formplugin"));
                    msg.append("\n");
                }
                // Empty or non-numeric sequences fail at once. Numeric ones are normalised first,
                // so a cell read as 5.0 becomes "5" and passes the pattern.
                if (executeseq == null || "".equals(executeseq) || !NumberUtils.isNumber(executeseq.toString())) {
                    msg.append(ResManager.loadKDString("执行顺序的有效范围为[1,100000]的整数。", "IntrFormulaImportPlugin_3", "fi-bcm-formplugin"));
                    msg.append("\n");
                } else {
                    BigDecimal seq = new BigDecimal(executeseq.toString());
                    if (!Pattern.matches(executeSeqReg, seq.stripTrailingZeros().toPlainString())) {
                        msg.append(ResManager.loadKDString("执行顺序的有效范围为[1,100000]的整数。", "IntrFormulaImportPlugin_3", "fi-bcm-formplugin"));
                        msg.append("\n");
                    }
                }
                // The checks are in order: present, present in the merge model's fields, not
                // already used by an earlier row. The first row with a number keeps it, and later
                // rows with the same number are flagged.
                if (modelfieldNumber == null) {
                    msg.append(String.format(ResManager.loadKDString("请填写成员编码。", "IntrFormulaImportPlugin_4", "fi-bcm-formplugin"), modelfieldNumber));
                    msg.append("\n");
                } else if (mergeFieldInfo.stream().noneMatch(e -> Objects.equals(e.getNumber(), modelfieldNumber))) {
                    msg.append(String.format(ResManager.loadKDString("填写的成员编码%s在合并模型中不存在。", "IntrFormulaImportPlugin_5", "fi-bcm-formplugin"), modelfieldNumber));
                    msg.append("\n");
                } else if (!fieldNumberSet.add(modelfieldNumber.toString())) {
                    msg.append(String.format(ResManager.loadKDString("成员编码重复。", "IntrFormulaImportPlugin_6", "fi-bcm-formplugin"), modelfieldNumber));
                    msg.append("\n");
                }
                // The matched field, if any, is what the Lyv rule below tests; with no match the
                // Lyv check falls through to the parameter check.
                Optional<IntrField> optionalIntrField = mergeFieldInfo.stream().filter(e -> Objects.equals(e.getNumber(), modelfieldNumber)).findAny();
                if (optionalIntrField.isPresent()) {
                    curIntrField = optionalIntrField.get();
                }
                // A blank formula is allowed and skips all formula checks.
                if (formula != null && StringUtils.isNotEmpty(formula.toString().trim())) {
                    ExpressParser parser = new ExpressParser();
                    EncoderService encoder = new EncoderService();
                    List<Expression> expressions = parser.parse2(formula.toString(), encoder);
                    // A bare name anywhere in the parsed formula, one that is not a function call
                    // or literal, makes the formula invalid.
                    if (expressions.stream().anyMatch(p -> p instanceof NameExpr)) {
                        msg.append(ResManager.loadKDString("计算公式输入不正确。", "IntrFormulaImportPlugin_7", "fi-bcm-formplugin"));
                        msg.append("\n");
                    } else {
                        IntrField finalCurIntrField = curIntrField;
                        // walkExpress visits the parsed expression tree. The callback only records
                        // messages and returns each node unchanged. Function names are compared
                        // without regard to case, and functions not listed here are not checked.
                        IntrCalculateFormulaHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula.toString().trim()), fun -> {
                            if (fun instanceof FunctionExpr) {
                                String funcName = ((FunctionExpr) fun).getFuncionName();
                                if (FormulaEnum.Esp.getCode().equalsIgnoreCase(funcName)) {
                                    List<Object> paramList = ((FunctionExpr) fun).getParameters();
                                    // Esp needs at least one parameter, but what the parameters
                                    // contain is not checked.
                                    if (paramList == null || paramList.isEmpty()) {
                                        msg.append(String.format(ResManager.loadKDString("计算公式%s公式参数不正确。", "IntrFormulaImportPlugin_8", "fi-bcm-formplugin"), funcName));
                                        msg.append("\n");
                                    }
                                } else if (FormulaEnum.Gev.getCode().equalsIgnoreCase(funcName)) {
                                    handleFormula((FunctionExpr) fun, msg, funcName, numMapForGev);
                                } else if (FormulaEnum.Lyv.getCode().equalsIgnoreCase(funcName)) {
                                    // Lyv is refused on a member that references a dimension or
                                    // has a text-type data type.
                                    if (finalCurIntrField != null && ("dim".equals(finalCurIntrField.getExtFieldRefType()) || IntrConstant.DB_TEXT_DATA_TYPE.contains(finalCurIntrField.getDataType()))) {
                                        msg.append(String.format(ResManager.loadKDString("多维成员、文本、日期和枚举数据类型的拓展成员不允许设置%s公式。", "IntrFormulaImportPlugin_15", "fi-bcm-formplugin"), funcName));
                                        msg.append("\n");
                                    } else {
                                        handleFormula((FunctionExpr) fun, msg, funcName, numMapForLyv);
                                    }
                                } else if (FormulaEnum.Dvb.getCode().equalsIgnoreCase(funcName)) {
                                    if (isMergeUsage) {
                                        handleFormula((FunctionExpr) fun, msg, funcName, numMapForDvb);
                                    } else {
                                        msg.append(String.format(ResManager.loadKDString("录入版模板不允许配置%s公式。", "IntrFormulaImportPlugin_9", "fi-bcm-formplugin"), funcName));
                                        msg.append("\n");
                                    }
                                } else if (FormulaEnum.Pn.getCode().equalsIgnoreCase(funcName)) {
                                    handleFormula((FunctionExpr) fun, msg, funcName, numMapForPn);
                                }
                            }
                            return fun;
                        });
                    }
                }
            } catch (Exception e) {
                msg.append(ResManager.loadKDString("当前行数据解析异常。", "IntrFormulaImportPlugin_11", "fi-bcm-formplugin"));
            }

            map.put("errorInfo", msg.toString());
            // Once one row fails, the result stays false; the remaining rows are still checked so
            // that each gets its own errorInfo.
            isPass.set(isPass.get() && msg.length() == 0);
        });
        return isPass.get();
    }

    /**
     * Checks each string parameter of a Gev, Lyv, Dvb or Pn call against numMap and adds a message
     * for each bad one. A null list is an error, while an empty list adds nothing. Example:
     * "M01@amt" splits into "M01" and "amt", so it passes only if M01 is a key of numMap and "amt"
     * is among its values.
     */
    private void handleFormula(FunctionExpr fun, StringBuilder msg, String funcName, HashMultimap<String, String> numMap) {
        List<Object> paramList = fun.getParameters();
        if (paramList == null) {
            msg.append(String.format(ResManager.loadKDString("计算公式%s公式参数不正确。", "IntrFormulaImportPlugin_8", "fi-bcm-formplugin"), funcName));
            msg.append("\n");
        } else {
            boolean isDvb = FormulaEnum.Dvb.getCode().equalsIgnoreCase(funcName);
            for (int i = 0; i < paramList.size(); i++) {
                // Dvb only checks its first parameter
                if(isDvb && i > 0) {
                    break;
                }
                // Each parameter is taken as a string literal. Text without an "@" gives one part,
                // "a@b" gives two and "a@b@c" gives three.
                String p = ((StringExpr) paramList.get(i)).getValue();
                String[] split = p.split("@");
                if (split.length == 1) {
                    // A single part must be one of the pnConst names, such as currentYear.
                    if (!pnConst.contains(split[0])) {
                        msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的参数%2$s格式需为:dataModelNum@fieldNum。", "IntrFormulaImportPlugin_12", "fi-bcm-formplugin"), funcName, p));
                        msg.append("\n");
                    }
                } else if (split.length == 2) {
                    // The model number and the field number are reported as separate errors, so
                    // the message tells which half is wrong.
                    if (!numMap.containsKey(split[0])) {
                        msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的%2$s的数据模型编码不正确。", "IntrFormulaImportPlugin_13", "fi-bcm-formplugin"), funcName, p));
                        msg.append("\n");
                    } else if (!numMap.get(split[0]).contains(split[1])) {
                        msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的%2$s的成员编码不正确。", "IntrFormulaImportPlugin_14", "fi-bcm-formplugin"), funcName, p));
                        msg.append("\n");
                    }
                } else {
                    msg.append(String.format(ResManager.loadKDString("计算公式%1$s公式的参数%2$s格式需为:dataModelNum@fieldNum。", "IntrFormulaImportPlugin_12", "fi-bcm-formplugin"), funcName, p));
                    msg.append("\n");
                }
            }
        }
    }

    /**
     * Reads the first sheet of an .xls workbook. Row 0 supplies the map keys by column index, and
     * each later row becomes one map. Numeric cells become Double and all other cells are read as
     * strings. A cell missing under a header maps to null, and missing rows are skipped.
     */
    private List<Map<String, Object>> getMapFromInputStream(InputStream inputStream) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        HSSFWorkbook hssfWorkbook = null;
        try {
            hssfWorkbook = new HSSFWorkbook(inputStream);
            HSSFSheet sheetAt = hssfWorkbook.getSheetAt(0);
            // With a last row index below 2 there is no data row, so an empty list is returned.
            if (sheetAt.getLastRowNum() < 2) {
                return result;
            }
            Map<Integer, String> header = new HashMap<>(16);
            // Header cells are read as strings, so the header row must hold text; columns with no
            // header cell are ignored in every data row.
            sheetAt.getRow(0).forEach(c -> header.put(c.getColumnIndex(), c.getStringCellValue()));
            // data starts at the third row
            for (int i = 2; i <= sheetAt.getLastRowNum(); i++) {
                Map<String, Object> rowData = new HashMap<>(16);
                HSSFRow row = sheetAt.getRow(i);
                if (row == null) {
                    continue;
                }
                for (Map.Entry<Integer, String> entry : header.entrySet()) {
                    HSSFCell cell = row.getCell(entry.getKey());
                    if (cell == null) {
                        rowData.put(entry.getValue(), null);
                        continue;
                    }
                    rowData.put(entry.getValue(), CellType.NUMERIC.equals(cell.getCellType())
                            ? cell.getNumericCellValue() : cell.getStringCellValue());
                }
                result.add(rowData);
            }
        } catch (IOException e) {
            log.error("getMapFromInputStream error:" + e);
            throw new KDBizException(
                    ResManager.loadKDString("导入失败。", "InvTmplImportPlugin_6", "fi-bcm-formplugin"));
        }
        return result;
    }

    /**
     * Only a type stored by afterUpload can fail this check; with no stored type the check passes.
     */
    private void checkFileType() {
        String type = getPageCache().get(CACHEKEY_FILE_TYPE);
        if (type != null && !XLS_FILETYPE.equals(type)) {
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "TemplateImportPlugin_2", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each URL entry overwrites the cached pair, so with several files only the last one is
        // imported.
        for (Object url : evt.getUrls()) {
            getPageCache().put(CACHEKEY_FILE_URL, (String) ((Map) url).get("url"));
            getPageCache().put(CACHEKEY_FILE_TYPE, (String) ((Map) url).get("type"));
        }
    }

    /**
     * Clearing both keys makes a later OK click report that no file has been uploaded.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        getPageCache().remove(CACHEKEY_FILE_URL);
        getPageCache().remove(CACHEKEY_FILE_TYPE);
    }
}
