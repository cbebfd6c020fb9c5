package kd.fi.bcm.formplugin.innertrade.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class IntrReportMultiExportService implements Serializable {

    private final static Log log = LogFactory.getLog(IntrReportMultiExportService.class);

    private final static long serialVersionUID = -2591357818293491255L;

    private Long modelId;
    private String modelShowNum;
    private String modelNum;
    private Long userId;

    private DynamicObject scene;

    private List<FYPeriodPair> fyPeriodPairs;
    private int dataunit = 0;
    private Integer scale = null;
    private BigDecimal divisor = BigDecimal.ONE;

    private String exportType;
    private String excelType;

    private DynamicObjectCollection effectOrgs;
    private DynamicObjectCollection effectTmpls;

    private boolean isPackDownload;
    private String fileRuleStr;
    private String sheetRuleStr;

    private String filetxt;
    private String sheettxt;


    private Map<String, String> fileMap = new HashMap<>(16);

    private Integer allSheetCount;

    //已完成
    private AtomicInteger completeSheet = new AtomicInteger(0);

    //已完成size占总数比例，进行通知
    private Consumer<Integer> taskConsumer;


    private HashMultimap<String, String> sheetName2Name = HashMultimap.create();

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    private SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");

    public IntrReportMultiExportService(IntrReportMultiExportPlugin plugin) {
        this.modelId = plugin.getModelId();
        this.modelShowNum = MemberReader.findModelSNumberById(modelId);
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.userId = plugin.getUserId();
        this.scene = plugin.scene;
        this.fyPeriodPairs = plugin.fyPeriodPairs;
        this.dataunit = plugin.viewDataunit;
        this.scale = plugin.scale;
        this.divisor = BigDecimal.valueOf(Math.pow(10, this.dataunit));
        //导出方式
        this.exportType = plugin.excelfiletype;
        //导出文件格式
        this.excelType = plugin.filetype;

        this.effectOrgs = plugin.effectOrgs;
        this.effectTmpls = plugin.effectTmpls;
        this.isPackDownload = plugin.isPackDownload;
        this.fileRuleStr = plugin.fileruleStr;
        this.sheetRuleStr = plugin.sheetruleStr;

        this.filetxt = plugin.filetxt;
        this.sheettxt = plugin.sheettxt;

        this.allSheetCount = effectOrgs.size() * fyPeriodPairs.size() * effectTmpls.size();
    }

    /**
     * 批量导出
     * @return FileUrl
     */
    public Map<String, String> doExportExcels() {
        //按单位导出
        if ("0".equals(exportType)) {
            for (Iterator iterator = this.effectOrgs.iterator(); iterator.hasNext();) {
                DynamicObject org = (DynamicObject)iterator.next();
                for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    sheetName2Name = HashMultimap.create();
                    for (DynamicObject effectTmpl : effectTmpls) {
                        //符合要求的模板
                        createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                    }
                    //单位文件名
                    String fileName = getFileName(org, fyPeriodPair, null, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        //按年期导出
        if ("1".equals(exportType)) {
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (DynamicObject effectTmpl : effectTmpls) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    sheetName2Name = HashMultimap.create();
                    for (Iterator iterator = this.effectOrgs.iterator(); iterator.hasNext();) {
                        DynamicObject org = (DynamicObject)iterator.next();
                        createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                    }
                    //期间文件名
                    String fileName = getFileName(null, fyPeriodPair, effectTmpl, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        //按模板导出
        if ("2".equals(exportType)) {
            for (Iterator iterator = this.effectOrgs.iterator(); iterator.hasNext();) {
                DynamicObject org = (DynamicObject)iterator.next();
                for (DynamicObject effectTmpl : effectTmpls) {
                    SXSSFWorkbook workbook = new SXSSFWorkbook(500);
                    sheetName2Name = HashMultimap.create();
                    for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                        createSheet(workbook, org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
                    }
                    //模板文件名
                    String fileName = getFileName(org, null, effectTmpl, fileRuleStr, filetxt);
                    addToResultMap(createFileDownloadUrl(fileName, workbook), fileName);
                }
            }
        }
        return fileMap;

    }


    private String getFillKey(long year, long period, long entity, long papertemplate) {
        return String.format("%s_%s_%s_%s", year, period, entity, papertemplate);
    }

    private void addToResultMap(String fileDownloadUrl, String fileName) {
        if (StringUtils.isNotBlank(fileDownloadUrl)) {
            fileMap.put(fileDownloadUrl, fileName);
        }
    }


    private String getFileName(DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String nameRuleStr, String fixTxt) {
        return getCustomName(org, fyPeriodPair, effectTmpl, nameRuleStr, fixTxt) + "." + this.getFileSuffix();
    }

    private String getCustomName(DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String nameRuleStr, String fixTxt) {
        String customName = nameRuleStr;
        if (effectTmpl != null) {
            DynamicObject tmplDoc = effectTmpl.getDynamicObject("intr_template_number");
            customName = customName.replace("reportnumber", StringUtils.isBlank(effectTmpl.getString("intr_definednumber")) ? tmplDoc.getString("number") : effectTmpl.getString("intr_definednumber"));
            customName = customName.replace("reportname", StringUtils.isBlank(effectTmpl.getString("intr_definedname")) ? tmplDoc.getString("name") : effectTmpl.getString("intr_definedname"));
            customName = customName.replace("tempcatalog", tmplDoc.getString("templatecatalog.name"));
        }
        if (org != null) {
            customName = customName.replace("orgnumber", org.getString("number"));
            customName = customName.replace("orgname", org.getString("name"));
            customName = customName.replace("orgcode", org.getString("orgcode"));
            customName = customName.replace("orgsimplename", org.getString("simplename"));
            customName = customName.replace("currencynumber", org.getString("currency.number"));
            customName = customName.replace("currencyname", org.getString("currency.name"));
        }
        if (fyPeriodPair != null) {
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("yearnumber", fyPeriodPair.getFy().getString("number"));
                customName = customName.replace("yearname", fyPeriodPair.getFy().getString("name"));
            }
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("periodnumber", fyPeriodPair.getPeriod().getString("number"));
                customName = customName.replace("periodname", fyPeriodPair.getPeriod().getString("name"));
            }
        }
        customName = customName.replace("systemtime", this.sdf.format(new Date()));
        customName = customName.replace("txt", StringUtils.isEmpty(fixTxt)?"":fixTxt);
        return customName;
    }

    private String createFileDownloadUrl(String fileName, SXSSFWorkbook workbook) {
        if (workbook != null && workbook.iterator().hasNext()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String fileUrl;
            try {
                workbook.write(out);
                fileUrl = this.downloadFile(out, fileName);
                return fileUrl;
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                return "";
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }

                    if (workbook != null) {
                        try {
                            workbook.dispose();
                            workbook.close();
                        } catch (IOException closeException) {
                            log.warn("导出Excel文件关闭输出流失败", closeException);
                        }
                    }
                } catch (IOException outCloseException) {
                    log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(outCloseException, 20));
                }
            }
        } else {
            return "";
        }
    }

    public String getFileSuffix() {
        switch(this.excelType) {
            case "0":
                return "xls";
            case "1":
            case "2":
            case "3":
            default:
                return "xlsx";
        }
    }

    public String downloadFile(ByteArrayOutputStream fileOut, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileName, fileOut.toByteArray(), 5000);
    }

    private void createSheet(SXSSFWorkbook workbook, DynamicObject org, FYPeriodPair fyPeriodPair, DynamicObject effectTmpl, String sheetRuleStr, String sheettxt){
        ByteArrayOutputStream spreadJsonOut = null;
        try {
            Optional<Long> tmplIdOpt = getEffectTmplId(modelId, org.getLong("id"), fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"), effectTmpl.getLong("intr_template_number_id"));
            if (!tmplIdOpt.isPresent()) {
                return;
            }
            Long verionTemplateId = tmplIdOpt.get();
            XSSFWorkbook tempWorkboox = null;
            String sheetName = getCustomName(org, fyPeriodPair, effectTmpl, sheetRuleStr, sheettxt);
            SheetInfo sheetInfo = new SheetInfo(0, sheetName, null);
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, MemberReader.findEntityMemberById(modelId, org.getLong("id")).getCurrency());
            DynamicObject report = IntrReportHelper.getReportInfo(modelId, verionTemplateId, org.getLong("id"), this.scene.getLong("id"),
                    fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"), currencyNode.getId());
            if (report != null && StringUtils.isNotEmpty(report.getString("spreadjson"))) {
                tempWorkboox = getWorkBook(report.getString("spreadjson"), sheetName);
                //计算最大行最大列
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(report.getString("data"));
                sheetInfo.setMaxRow(sm.getBook().getSheet(0).getMaxRowCount());
                sheetInfo.setMaxCol(sm.getBook().getSheet(0).getMaxColumnCount());
            } else {
                DynamicObject tmplInfo = IntrTemplateHelper.getAllTemplateInfo(modelId, verionTemplateId);
                if (tmplInfo != null) {
                    RangeModel range = SpreadAreaUtil.getRangModel(tmplInfo.getString("areapoint"));
                    //第n行 第m列
                    Pair<Integer, Integer> startPoint = Pair.onePair(range.getY_start() + 1, range.getX_start());
                    int maxColIndex = range.getColSize() + startPoint.p2;
                    //目前获取到的列，所以取得列数应该加上开始列的数量。
                    sheetInfo.setMaxCol(maxColIndex);
                    sheetInfo.setMaxRow(range.getY_start());

                    List<IntrField> fields = QueryIntrDataHelper.queryMergeFields(tmplInfo.getLong("id"));
                    Map<String, Integer> fieldIndexMap = getFieldIndexMap(tmplInfo, startPoint);
                    Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(verionTemplateId);
                    /***1.拷贝spreadjson****/
                    tempWorkboox = getWorkBook(tmplInfo.getString("spreadjson"), sheetName);
                    if (tempWorkboox == null) {
                        log.error("生成sheet失败，组织：%s，财年：%s，期间：%s，模板：%s", org.getString("number"), fyPeriodPair.getFy().getString("number")
                                , fyPeriodPair.getPeriod().getString("number"), effectTmpl.getDynamicObject("intr_template_number").getString("number"));
                        return;
                    }
                    //计算草稿态表达式
                    int formulaMaxCol = caculateRptInfoFormula(tempWorkboox.getSheetAt(0), sheetInfo, modelId, verionTemplateId, org, this.scene, fyPeriodPair);
                    maxColIndex = Math.max(maxColIndex, formulaMaxCol);
                    sheetInfo.setMaxCol(maxColIndex);
                    //2.获取数据-用数据填充对应列
                    IntrMergeParam queryParam = new IntrMergeParam(
                            Pair.onePair(modelId, modelShowNum),
                            verionTemplateId,
                            Tuple.create(org.getLong("id"), org.getString("number"), org.getString("longnumber")),
                            Pair.onePair(this.scene.getLong("id"), this.scene.getString("number")),
                            Pair.onePair(fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getFy().getString("number")),
                            Pair.onePair(fyPeriodPair.getPeriod().getLong("id"), fyPeriodPair.getPeriod().getString("number")),
                            Pair.onePair(null, org.getString("currency.number")));
                    queryParam.setModelNumber(modelNum);
                    IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(queryParam);
                    Integer maxRow = table.getMaxRow();
                    //3.如果是联查状态的，实际数据行要加上开始行的数量。
                    if ("0".equals(tmplInfo.getString("usage"))) {
                        maxRow = range.getY_start() + maxRow;
                    }
                    if (maxRow > sheetInfo.getMaxRow()) {
                        sheetInfo.setMaxRow(maxRow);
                    }
                    setSheetValue(tempWorkboox, table, startPoint, fields, fieldIndexMap, "1".equals(tmplInfo.getString("usage")), dimScopeMap);
                    //4。设置sheet样式
                    setCellStyle(tempWorkboox, startPoint, maxRow, maxColIndex);
                }
            }
            if (tempWorkboox == null) {
                log.error("生成sheet失败，组织：%s，财年：%s，期间：%s，模板：%s", org.getString("number"), fyPeriodPair.getFy().getString("number")
                        , fyPeriodPair.getPeriod().getString("number"), effectTmpl.getDynamicObject("intr_template_number").getString("number"));
                return;
            }
            //5.复制sheet
            copyWorkbook(tempWorkboox, workbook, sheetInfo);
        } catch (Throwable e) {
            //sheet生成失败，继续执行其余
            log.error("生成sheet失败，组织：%s，财年：%s，期间：%s，模板：%s",
                    org.getString("number"), fyPeriodPair.getFy().getString("number")
                    , fyPeriodPair.getPeriod().getString("number"), effectTmpl.getDynamicObject("intr_template_number").getString("number"),
                    e);
        } finally {
            closeBackCompleteOneSheet();
        }
    }

    private XSSFWorkbook getWorkBook(String spreadJson, String sheetName) throws IOException {
        ByteArrayOutputStream spreadJsonOut = null;
        try {
            String realSpreadJson = getRealSpreadJson(spreadJson);
            // a stored sheet is "base64" and its gzipped JSON, or the JSON itself (as SpecialCalLogic.dealSpreadJson reads it)
            String ssjson = spreadJson.startsWith("{") ? spreadJson : new String(GZIPUtils.uncompress(Base64.getDecoder().decode(realSpreadJson)), java.nio.charset.StandardCharsets.UTF_8);

            int freeRow = 0;
            int freecol = 0;
            JSONArray columns = new JSONArray();
            JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = jsonMap.getJSONObject("sheets");

            boolean isChange = false;
            if (sheets != null){
                JSONObject sheetObj = null;
                Optional<Map.Entry<String, Object>> sheetObjEntry = sheets.entrySet().stream().findFirst();
                if (sheetObjEntry.isPresent()){
                    sheetObj = (JSONObject) sheetObjEntry.get().getValue();
                }
                if (sheetObj != null){
                    if (sheetObj.containsKey("rowFilter")){
                        isChange = true;
                        sheetObj.remove("rowFilter");
                    }
                    columns = sheetObj.getJSONArray("columns");
                }
                Workbook gcbook = SpreadUtils.getWorkbook(isChange?jsonMap.toString():ssjson);
                freeRow = gcbook.getActiveSheet().getFreezeRow();
                freecol = gcbook.getActiveSheet().getFreezeColumn();
                spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
            }
            if(null == spreadJsonOut){
                return null;
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String excelUrl = cache.saveAsUrl(sheetName+"."+XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 1000);
            XSSFWorkbook tempWorkboox = new XSSFWorkbook(cache.getInputStream(excelUrl));
            tempWorkboox.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            tempWorkboox.setForceFormulaRecalculation(false);
            XSSFSheet sheet = tempWorkboox.getSheetAt(0);
            if (columns != null && !columns.isEmpty()) {
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.getJSONObject(i) != null && columns.getJSONObject(i).get("size") != null) {
                        int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
                        sheet.autoSizeColumn(i);
                        sheet.setColumnWidth(i, 35 * size);
                    }

                }
            }
            sheet.createFreezePane(freeRow, freecol);
            return tempWorkboox;
        } catch (Exception e) {
            throw e;
        } finally {
            if (spreadJsonOut != null) {
                spreadJsonOut.close();
            }
        }
    }

    private Optional<Long> getEffectTmplId(Long modelId, long orgId, long yearId, long periodId, long tmplId) {
        //表间关系，合并表
        Set<Long> groupTmpIds = IntrTemplateHelper.getGroupTmplIds(modelId, Sets.newHashSet(tmplId));
        PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INNERTRADE);
        filter.addFilter(new VersionFilter(yearId, periodId))
                //单位过滤
                .addFilter(new OrgAssignFilter(Sets.newHashSet(orgId)))
                //场景过滤
                .addFilter(new SceneFilter(scene.getLong("id")))
                //启用、留底过滤
                .addFilter(new StatusFilter(true))
                //产生的内部交易获取模板
                .addFilter(new IntrRecordAddition(groupTmpIds, Sets.newHashSet(orgId), scene.getLong("id"), yearId, periodId))
                //权限过滤
                .addFilter(new ReadOrWriteAuthFilter(userId));
        Set<Long> ids = filter.doFilter(groupTmpIds);

        return ids.stream().findFirst();
    }

    /**
     * 计算sheet页中的表达式，并将结果写回单元格
     *
     * @return 返回公式表达式中最大列
     */
    private int caculateRptInfoFormula(XSSFSheet sheet, SheetInfo sheetInfo, Long modelId, Long verionTemplateId, DynamicObject org, DynamicObject scene, FYPeriodPair fyPeriodPair) {
        int maxCol = 0;
        CalContext calContext = new CalContext(
                MemberReader.findModelNumberById(modelId)
                , org.getString("number")
                , fyPeriodPair.getFy().getString("number")
                , fyPeriodPair.getPeriod().getString("number")
                , this.scene.getString("number")
                , org.getString("currency.number")
        );
        DynamicObject currencyDyn = OrgCurrencyServiceHelper.getCurrencyDyn(org.getString("currency.number"),this.getModelId());

        DynamicObject report = IntrReportHelper.getReport(modelId,verionTemplateId,org.getLong("id"),
                scene.getLong("id"), fyPeriodPair.getFy().getLong("id"), fyPeriodPair.getPeriod().getLong("id"),currencyDyn.getLong("id"), "modifier.name");
        String intrModifyName = null;
        if(report != null && StringUtils.isNotBlank(report.getString("modifier.name"))) {
            intrModifyName = report.getString("modifier.name");
        }
        calContext.setProperty("intrModifyName", intrModifyName);
        CalculateService calculateService = new CalculateService(calContext);
        int rowCount = Math.max(sheetInfo.getMaxRow(), sheet.getLastRowNum());
        for (int i = 0; i <= rowCount; i++) {
            XSSFRow row = getOrCreateRow(sheet, i);
            Iterator<Cell> it = row.cellIterator();
            while (it.hasNext()) {
                XSSFCell cell = (XSSFCell) it.next();
                if (CellType.FORMULA == cell.getCellType()) {
                    //获取表达式
                    String formula = cell.getCellFormula();
                    if (!kd.fi.bcm.fel.common.StringUtils.isBlank(formula)) {
                        Object value = calculateService.singleCalculate(formula);
                        cell.removeFormula();
                        maxCol = Math.max(maxCol, cell.getColumnIndex());
                        SXSSFUtil.setCellValue(cell, value);
                    }
                }
            }
        }
        return maxCol;
    }

    private void setCellStyle(XSSFWorkbook workbook, Pair<Integer, Integer> startPoint, Integer maxRow, Integer maxCol) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        XSSFRow formateRow = getOrCreateRow(sheet, startPoint.p1);

        for (Integer i = startPoint.p1; i <= maxRow; i++) {
            XSSFRow row = getOrCreateRow(sheet, i);
            row.setHeight(formateRow.getHeight());
            row.setRowStyle(formateRow.getRowStyle());
            for (int colIndex = 0; colIndex < maxCol; colIndex++) {
                XSSFCell cell = formateRow.getCell(colIndex);
                if (cell != null) {
                    row.getCell(colIndex).setCellStyle(cell.getCellStyle());
                }
            }
        }
    }

    private XSSFRow getOrCreateRow(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    private XSSFCell getCell(XSSFRow row, int colIndex) {
        return row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
    }

    private void setSheetValue(XSSFWorkbook tempWorkboox, IntrTable table, Pair<Integer, Integer> startPoint, List<IntrField> fields, Map<String, Integer> fieldIndexMap, boolean isCslReport, Map<String, IntrTplDimScope> dimScopeMap) {
        if (table != null && !CollectionUtils.isEmpty(table.getRows())) {
            XSSFSheet sheet = tempWorkboox.getSheetAt(0);
            int rowIndex = startPoint.p1;
            for (IntrRow data : table.getRows()) {
                //保留行号
                if (isCslReport) {
                    rowIndex = data.getRowNumber();
                }

                for (IntrField field : fields) {
                    XSSFRow row = getOrCreateRow(sheet, rowIndex);
                    XSSFCell cell = getCell(row, fieldIndexMap.get(field.getNumber()));
                    Object value = data.getData().get(field.getNumber());
                    /*************写值，如果是金额进行转换单位*********/
                    if (value instanceof Number && DataTypeEnum.CURRENCY.getOIndex().equals(field.getDataType())) {
                        BigDecimal srcval = new BigDecimal(value.toString());
                        BigDecimal newval;
                        if (this.scale != null) {
                            newval = srcval.divide(divisor, this.scale, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                        }
                        SXSSFUtil.setCellValue(cell, newval);
                        continue;
                    }
                    if (value instanceof Pair) {
                        Pair<String, String> temp = (Pair<String, String>) value;
                        value = IntrReportHelper.getDisplayName(temp.p1, temp.p2, dimScopeMap.get(field.getNumber()) == null ? null : dimScopeMap.get(field.getNumber()).getDisplayMode());
                    }
                    SXSSFUtil.setCellValue(cell, value);
                }
                rowIndex++;
            }
        }
    }

    private Map<String, Integer> getFieldIndexMap(DynamicObject versionTmpl, Pair<Integer, Integer> startPoint) {
        Map<String, Integer> fieldIndexMap = new HashMap<>(16);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(versionTmpl.getString("data"));
        if (startPoint != null) {
            fieldIndexMap = new HashMap<>(16);
            List<kd.fi.bcm.spread.domain.Cell> headRow = spreadManager.getBook().getSheet(0).getRow(startPoint.p1 - 1, true);
            //由于读取模板的cell为空就不添加到维度中，而实际模板最左侧单位成员和内部单位在拖拽生成模板时，占满了第一个和第二个cell。所以这里手动给模板的两个cell赋上默认值，防止值包含为空。
            fieldIndexMap.put(IntrConstant.FIELD_ORG_NUMBER, startPoint.p2);
            fieldIndexMap.put(IntrConstant.FIELD_IC_NUMBER, startPoint.p2 + 1);
            for (int i = startPoint.p2; i < headRow.size(); i++) {
                kd.fi.bcm.spread.domain.Cell cell = headRow.get(i);
                if (cell.getUserObject() != null && cell.getUserObject().size() > 0 && cell.getUserObject("number") != null) {
                    String number = cell.getUserObject("number").toString();
                    if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(number)) {
                        number = IntrConstant.FIELD_ORG_NUMBER;
                    }
                    if (IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(number)) {
                        number = IntrConstant.FIELD_IC_NUMBER;
                    }
                    fieldIndexMap.put(number, i);
                }

            }
        }
        return fieldIndexMap;
    }

    private void copyWorkbook(XSSFWorkbook sourceWorkbook, SXSSFWorkbook targetWorkbook, SheetInfo sheetInfo){
        XSSFSheet sheet = sourceWorkbook.getSheetAt(0);
        //修正页签名称,修正后的放回SheetInfo中。
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        String addr = "";
        if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        //	unique the sheet name if duplicated
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            if (length >= 29) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }
        XSSFSheet newSheet = targetWorkbook.getXSSFWorkbook().createSheet(safeSheetName + addr);
        newSheet.setForceFormulaRecalculation(false);
        sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
        //清除超出外溢的行和列
        for (int row = sheetInfo.getMaxRow()+1;row<= sheet.getLastRowNum();row++){
            if (sheet.getRow(row) != null ){
                sheet.removeRow(sheet.getRow(row));
            }
        }
        POIUtil.copySheet(targetWorkbook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
        try {
            sourceWorkbook.close();
        } catch (IOException e) {
            log.warn("导出Excel文件关闭输出流失败", e);
        }
    }

    public static String createSafeSheetName(String nameProposal, char replaceChar) {
        if (nameProposal == null) {
            return "null";
        }
        if (nameProposal.length() < 1) {
            return "empty";
        }
        // remove '\n'
        nameProposal = nameProposal.replaceAll("\n", "");
        int length = Math.min(31, nameProposal.length());
        String shortenname = nameProposal.substring(0, length);
        StringBuilder result = new StringBuilder(shortenname);
        for (int i = 0; i < length; i++) {
            char ch = result.charAt(i);
            switch (ch) {
                case '\0':
                case '\u0003':
                case '*':
                case '/':
                case ':':
                case '?':
                case '[':
                case '\\':
                case ']':
                case '：':
                    result.setCharAt(i, replaceChar);
                    break;

                case '\'':
                    if (i == 0 || i == length - 1) { // Name must not begin or end with quote
                        result.setCharAt(i, replaceChar);
                    }
                    break;

                default:
                    break;
            }

        }

        return result.toString();
    }

    private String getRealSpreadJson(String spreadjson) {
        if (spreadjson.startsWith("#MERGE#")) {
            spreadjson = StringUtils.substring(spreadjson, "#MERGE#".length());
        }
        return spreadjson.substring(6);
    }

    /**
     * 通知进度
     */
    private void closeBackCompleteOneSheet() {
        taskConsumer.accept(completeSheet.incrementAndGet() * 100 / allSheetCount);
    }

    public Map<String, String> zipFiles(){
        Map<String, String> result = new HashMap<>(1);
        String fileName = String.format(ResManager.loadKDString("批量导出报表文件%s.zip", "IntrReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]), sdfss.format(new Date()));
        byte[] buffer = new byte[512];
        int readLength = 0;
        ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
        InputStream inputStream = null;
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!fileMap.isEmpty()) {
            try {
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(zipOut, Charset.forName("GBK"))) {
                    for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                        // 以文件名作为压缩包条目，按缓存地址读取文件内容
                        ZipEntry z = new ZipEntry(entry.getValue());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getKey());
                        while ((readLength = inputStream.read(buffer, 0, 512)) != -1)
                            zipOutputStream.write(buffer, 0, readLength);

                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }
                    zipOutputStream.finish();
                    result.put(cache.saveAsUrl(fileName, zipOut.toByteArray(), 5000), fileName);
                }
            } catch (IOException e) {
                log.warn(e);
            } finally {
                try {
                    zipOut.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        return result;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public Long getModelId(){
        return modelId;
    }
}
