package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.SpreadUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportMultiExportService implements Serializable {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected DynamicObject process;
    protected DynamicObject scene;
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected boolean isJQExport = false;
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);
    protected boolean isReport = false;
    protected String floatdispay = "1";
    public long currentRptId = 0;

    int viewDataunit = 0;
    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    private Map<String, Object> jsonChange = new HashMap<>(16);
    protected FileContext fileContext = new FileContext();

    /**
     * Splits a weaving key on "|". Position 0 and 1 form the fiscal-pair key, position 2 is the
     * org id and position 3 is the template id; a key with fewer than four parts throws on access.
     */
    public static class KeyParamProvider {
        String key;
        String[] strs;

        public KeyParamProvider(String key) {
            this.key = key;
            this.strs = key.split("\\|");
        }

        public String getKey() {
            return key;
        }

        public String getTempId() {
            return strs[3];
        }

        public String getOrgId() {
            return strs[2];
        }

        public String[] getStrs() {
            return strs;
        }
    }

    String cube = null;
    protected boolean hasTopSort = false;


    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        // 初始化各维度
        workPaperQueryHelper.initCommonFilterMap(this.getCommonFilterMap(currentOrg, currenctfp));
        workPaperQueryHelper.initSMForWp();
        spm = workPaperQueryHelper.getSm();
        jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        // Data is refreshed with the org's related members before debit/credit columns are
        // handled, since that step works on the loaded values.
        MDQADataQueryHelper.refreshData(spm, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")));
        workPaperQueryHelper.handleDebitCreditColum();
        return spm;
    }

    /**
     * 获取穿透workPaper公式sheet
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp,
                                                                                        FYPeriodPair currenctfp, DynamicObject currentOrg, SheetInfo sheetInfo) {

        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);

        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // 按组织取币种
        String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), cyObj_view.getString("number"), 0, 0).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"),
                currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        this.initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellvalues = effectiveSheet.getCellValuesForWp();
        // Defaults to the view-level unit so the later conversion has a value when no unit is
        // specified per sheet.
        tmpDataunit = viewDataunit;
        // 1为按指定单位展示
        if (getViewDataunit() == 1) {
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));
        }
        //处理数据单位
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        dealDataUnit(cellvalues, needChangeUnitCells);
        // 获得公式数据
        List<Map<String, Object>> formulalist = getFormulaList(spreadModel);
        return Pair.onePair(formulalist, cellvalues);
    }

    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {

        List<Map<String, Object>> formulalist = new ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells((cell) -> {
            // Only cells whose formula passes the Excel-only check are collected, each as row "r",
            // column "c" and formula "f".
            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("f", cell.getFormula());

                formulalist.add(e);
            }
        });
        return formulalist;
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList<>(20));
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        dealProgress(false);
        if (reportExportInfo.getWeavings() != null) {
            for (Map.Entry<String, DynamicObject> entry : reportExportInfo.getWeavings().entrySet()) {
                KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());
                DynamicObject tempDy = (DynamicObject) tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
                FYPeriodPair currenctfp = getFyPeriodPair(this.fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
                if (currenctfp == null) {
                    continue;
                }

                // Resolves the template actually exported for this fiscal pair. When no mapping
                // exists, the raw template id is still accepted if it appears as a mapped value
                // under either the fiscal-pair row or the full weaving key row; otherwise the
                // entry is skipped.
                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                if (l == null) {
                    // Mapping lookup falls back on values, not keys, so a template id that is
                    // itself a target of another source template is exported as is.
                    if (srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        l = Long.valueOf(tempid);
                    } else if (srcTmp2RightId.row(entry.getKey()).containsValue(Long.valueOf(tempid))) {
                        l = Long.valueOf(tempid);
                    } else {
                        continue;
                    }
                }
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);
                DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");
                DynamicObject report = currentreport;
                if (!"1".equals(getSourcestyle())) {
                    report = null;
                }
                DynamicObject currentOrg = (DynamicObject) tempReportInfo.getId2OrgDys().get(orgid);
                initProcessMember(currentOrg, processMap);
                fileContext.isReport = true;
                isReport = true;
                this.fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject(), currenctfp, currentOrg);
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {
                    SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);

                    String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();

                    currentRptId = report != null ? report.getLong("id") : temp.getId();
                    // Saved report layout is used only when it exists, no top sort was applied and
                    // float display mode is "3"; otherwise the template layout wins and the sheet
                    // is treated as a template export, so isReport flags are reset to false.
                    if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort || !"3".equals(floatdispay)) {
                        reportSpreadjson = temp.getRptSpreadJson();
                        currentRptId = temp.getId();
                        fileContext.isReport = false;
                        isReport = false;
                    }

                    // The stored spreadjson carries a six-character prefix ahead of the JSON body;
                    // it is dropped here before the body is handed to the workbook builder.
                    String spreadjson = reportSpreadjson.substring(6);

                    boolean isFilterTemp = false;
                    // Each filter set of a matching template yields its own sheet, rebuilt from a
                    // fresh spread model so filter changes from the previous set do not carry
                    // over.
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                        if (filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())) {
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                                StringBuilder sb = new StringBuilder();
                                for (JSONObject membObj : filters) {
                                    JSONObject dimObj = membObj.getJSONObject("dim");

                                    sb.append(dimObj.getString("name"));
                                    sb.append(":");
                                    Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"),
                                            "");
                                    DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "",
                                            dim);
                                    dimMember.setId(membObj.getLong("id"));
                                    dim.addMember(dimMember);
                                    sb.append(membObj.getString("name"));
                                    sb.append(";");
                                    // 改变筛选维度
                                    spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                    LinkReportUtil.changeRCSysValue(dim, spreadModel);
                                }
                                // The "filterdim" placeholder in the sheet name is replaced by the
                                // filter label, e.g. "Entity:Org A;".
                                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                                Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                                if (isKeepSomeSetting()) {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                                } else {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                                }
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                                // Both the per-number count and the file's sheet index advance per
                                // written sheet, since later sheet positions are computed from
                                // them.
                                fileInfo.getNum2IndexCounts().put(number, (Integer) fileInfo.getNum2IndexCounts().get(number) + 1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                            }
                        }
                    }
                    // Clears the placeholder for the unfiltered sheet and for the next entry.
                    sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                    if (!isFilterTemp) {
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                        if (isKeepSomeSetting()) {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                        } else {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                        }
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, (Integer) fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                    if (spreadModel != null) {
                        spreadModels.add(spreadModel);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                fileContext.isReport = false;
                // Top-sort state is per entry and must be cleared before the next entry decides
                // its layout.
                hasTopSort = false;
                dealProgress(true);
            }
        }
        return workbook;
    }

    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            // Each workbook becomes one ".xls" entry in the zip; the entry is left open for the
            // caller to close.
            ZipEntry z = new ZipEntry(fileName + ".xls");
            zipOutputStream.putNextEntry(z);
            zipOutputStream.write(excelBytes);
        } catch (IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            try {
                if (excelStream != null) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The zip is stored in the temp file cache and only its download URL is returned, with 100
        // passed as the cache timeout.
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
        return zipUrl;
    }

    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
        int index = getPageSourceEnum().getIndex();
        // For default and RPA sources, a template is exported only for orgs it is allocated to;
        // any other source skips this check.
        if ((index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) && !isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
            return null;
        }

        String tempNum = temp.getString("number");
        // Excel file type "0" groups files by template number, any other type groups by org id, so
        // entries whose number differs from the file being built are skipped.
        if ("0".equals(this.excelfiletype)) {
            if (!tempNum.equals(number)) {
                return null;
            }
        } else if (!String.valueOf(strs[2]).equals(number)) {
            return null;
        }

        // Seeds the per-file sheet counter so later reads in getSheetInfo and the increments after
        // each sheet never unbox null.
        fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
        FYPeriodPair currenctfp = null;
        for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
            // Fiscal pairs are matched by joining the first two key parts with "|", e.g.
            // "FY2023|M01"; the first match wins and null means the entry is not exported.
            if (fyPeriodPair.getKey().equals(strs[0] + "|" + strs[1])) {
                currenctfp = fyPeriodPair;
                break;
            }
        }
        return currenctfp;
    }

    /**
     * Returns false when the template has no allocation entry or an empty set, so unallocated
     * templates never match.
     */
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        Set<Long> orgIds = map.get(Long.parseLong(tempId));
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        } else {
            return orgIds.contains(orgId);
        }
    }

    boolean isCsl = true;
    long modelId = 0l;

    /**
     * The process member is cached in the map by number and loaded at most once per number; in the
     * consolidation case the number is always "CSTE". When isCsl is false, the current process
     * must already be set, or getRealProcess throws.
     */
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                    new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    DynamicObject cyObj_view = null;
    String rptType = null;

    private String getRealProcess() {
        return this.process.getString("number");
    }

    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo, BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()), fileInfo.getReportDataType());
        // The first sheet of a file names the whole file; later sheets keep that name.
        if (fileInfo.getSheetIndex() == 0) {
            fileInfo.setFileName(p.p1);
        }

        int index1 = 0;
        int index2 = 0;
        // Sheet position depends on file type: "2" uses the running sheet index, "1" offsets the
        // org's position by the sheets already written for this number, and otherwise the
        // template's position in the number sequence is offset the same way.
        if ("2".equals(this.excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(this.excelfiletype)) {
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            index1 = index2 + ((Integer) fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber())).intValue();
        } else {
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + ((Integer) fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber())).intValue();
        }
        // Repeated sheet names get a counter suffix: the first stays plain, the second becomes
        // "Name(1)", the third "Name(2)", keeping names unique within the file.
        if (fileInfo.getSheetNameMap().containsKey(p.p2)) {
            fileInfo.getSheetNameMap().put(p.p2, ((Integer) fileInfo.getSheetNameMap().get(p.p2)).intValue() + 1);
        } else {
            fileInfo.getSheetNameMap().put(p.p2, 0);
        }
        String sheetName = ((String) p.p2)
                + ((((Integer) fileInfo.getSheetNameMap().get(p.p2)).intValue() == 0) ? ""
                : ("(" + fileInfo.getSheetNameMap().get(p.p2) + ")"));
        // For JQ export, records which file each org, year, period and data type landed in, keyed
        // as "orgId@fy@period@type".
        if (fileInfo.getFileName() != null && isJQExport) {
            fileNm2OrgMap.put(
                    buildSheetContext.getCurrentOrg().getLong("id") + "@"
                            + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@"
                            + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@"
                            + fileInfo.getReportDataType(),
                    fileInfo.getFileName());
        }
        return new SheetInfo(index1, sheetName, fileInfo.getFileName());
    }

    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String schemeName = "";

}
