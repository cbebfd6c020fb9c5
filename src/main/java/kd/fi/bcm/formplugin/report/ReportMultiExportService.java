package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * RPT多表导出服务类
 */
public class ReportMultiExportService implements Serializable {
    long modelId = 0;
    protected TempReportInfo tempReportInfo;
    protected AtomicInteger completeSheet = new AtomicInteger(0);

    private static final long serialVersionUID = 5837583443464601633L;
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected static final String NUMBER = "number";
    public static final String SPLITSTR = "|";
    protected static final String MODEL = "model";
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String REPORT_ENTRY = "reportentry";
    protected List<String> rNumbers = new ArrayList<>(16);  // 仅当需要根据数据页签排序导出报表时候


    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();// sheet页签名称

    protected Set<String> numbers;// 公式编码集合
    protected DynamicObject audittrial;
    protected DynamicObject process;  // 流程实例
    protected DynamicObject scene;// 数据场景
    protected DynamicObject cslscheme_view; // 合併场景视图
    protected DynamicObject cyDy;
    protected DynamicObject scene_view;
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected List<String> reportStatus; // 汇报状态
    protected List<String> mcStatus; // 合并状态
    protected DynamicObject startYear;// 开始年成员
    protected DynamicObject endYear;// 结束年成员
    protected DynamicObject startPeriod;// 开始期间成员
    protected DynamicObject endPeriod;// 结束期间成员
    protected DynamicObjectCollection tempDoc; // 模板
    protected DynamicObjectCollection orgDoc; // 组织

    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    protected String excelfiletype; // 工作表显示
    protected List<FYPeriodPair> fyPeriodPairs; // 当前导出的年期
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16); // 状态Map
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected List<Long> unExportOrgs = new ArrayList<>(10); // 没有权限的组织列表
    protected boolean isJQExport = false; // 加签导出

    protected boolean isExportINI = false; // 是否是标准格式导出
    protected boolean isMergeINI = false; // 是否是标准格式合并导出
    protected boolean isExportXml = false; // 是否xml导出
    protected boolean isFormatEnum = false; // 是否是选项显示

    protected Long isSchemeId = 0L; // 是否是方案导出

    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16); // 文件名和组织对应关系 用于多表导出
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16); // 关联报表导出的联动关系 用于多表导出

    protected boolean isReport = false; // 是单张还是一张表
    protected String fileAddress; // 文件位置
    protected List<String> fileList = new ArrayList<String>(16); // 导出后的数据
    protected Set<String> noEffectiveOrg = new HashSet<>(16);// 没有权限的组织的名称
    // 文件名称-》URL
    public HashMap<String, String> fileNm2UrlMap = new HashMap<String, String>(16);
    protected String zipFileName = "unname"; // zip文件名称

    boolean unweave; // 本模板导出是否启用非平铺导出
    protected boolean isPackDownload = false; // 打包下载
    protected String sourcestyle = "1"; // 是否套用源格式
    protected String floatdispay = "1"; // 浮动显示方式
    protected String filetype = "3"; // 反显的文件类型
    protected boolean keepSomeSetting;
    public Map<String, String> rptNum2Defined = new HashMap<>(16);
    public Map<String, String> rptName2Defined = new HashMap<>(16);
    // 需要进行增值导出的组织
    public Map<String, Map<String, String>> jqOrgMappingsingleMap;
    // 要进行增值导出的每个组织对应的批次编号，对应批次编号有哪些组织
    public Map<String, Set<String>> reportData2OrgMap;

    protected Set<String> dataCells = new HashSet<>(16);
    private Consumer<Integer> taskConsumer;
    public long currentRptId = 0L;
    protected ExportGCExcelCache excelCache;

    public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMapping) {
        // 将数据类型编码替换为名称
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        Map<String, String> nameMap = rdss.getNames();
        jqOrgMapping.forEach((k, v) -> {
            String name = nameMap.get(v.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
            if (StringUtils.isNotEmpty(name)) {
                v.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), name);
            }
        });
        this.jqOrgMappingsingleMap = jqOrgMapping;
    }

    public void setReportData2OrgMap(Map<String, Set<String>> reportData2OrgMap) {
        this.reportData2OrgMap = reportData2OrgMap;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer; // 设置进度条
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    int viewDataunit = 0; // 数据单位
    String iniRuleCode = ""; // 规则编码
    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE; // 除数
    String scaleStr = ""; // 小数位
    String newscaleStr = ""; // 最新的小数位
    int scale = 2;
    private Map<String, Object> jsonChange = new HashMap<>(16);
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);

    // 导出文件时需要知道一些公共参数值
    protected FileContext fileContext = new FileContext();
    protected static final String tracer_type = "rpt_export";
    protected static final String audit_name = "rpt_exportCount";

    public static class FileContext implements Serializable {
        protected boolean isReport = false; // 是单张还是一张表
        protected boolean isFloat = false; // 是否关联报表
        protected boolean isSaveByDim = false; // 是否按照单维度资源表导出
        protected boolean unweave = true;


        public boolean isUnweave() {
            return unweave;
        }

        public void setUnweave(boolean unweave) {
            this.unweave = unweave;
        }

        public boolean isReport() {
            return isReport;
        }

        public boolean isFloat() {
            return isFloat;
        }

        public boolean isSaveByDim() {
            return isSaveByDim;
        }

        public void setReport(boolean report) {
            isReport = report;
        }

        public void setFloat(boolean aFloat) {
            isFloat = aFloat;
        }

        public void setSaveByDim(boolean saveByDim) {
            isSaveByDim = saveByDim;
        }
    }

    public boolean isKeepSomeSetting() {
        return keepSomeSetting;
    }

    public void setKeepSomeSetting(boolean keepSomeSetting) {
        this.keepSomeSetting = keepSomeSetting;
    }

    public void initService() {
        // 初始化rightMap
        Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());

        for (FYPeriodPair pair : fyPeriodPairs) {
            Map<Long, Long> source2Rights = new HashMap<>(16);
            // Working papers have no template versions, so each template maps to itself. Other
            // sources resolve the template id valid for each year and period.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                for (Long id : tempIds) {
                    source2Rights.put(id, id);
                }
            } else {
                source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"), pair.getPeriod().getLong("id"), tempIds);
            }
            for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
                srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
            }
        }
        tempReportInfo = this.getTempReportInfo(orgDoc, fyPeriodPairs);

        // Duplicate report numbers keep the first defined number and name, because without a merge
        // function toMap would throw.
        rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definednumber"), (o1, o2) -> o1));
        rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definedname"), (o1, o2) -> o1));

        int pSheetSize = 0;
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            // The total sheet count is the denominator for the progress percentage in
            // dealProgress.
            pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
            // 将联动报表的模板也登记到srcTmp2RightId
            for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                // Linked templates map to themselves under their own key, which
                // initUnWeavingReport relies on when the version lookup misses.
                srcTmp2RightId.put(entry.getKey(), entry.getValue().getLong("template.id"), entry.getValue().getLong("template.id"));
            }
        }
        tempReportInfo.setSize(pSheetSize);
        // 查询公式编码集合
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        // Called without incrementing, so the progress bar is refreshed with the initial count.
        dealProgress(false);
    }

    public String doMultiExport() {

        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
        // The streaming workbook keeps 10000 rows in memory before flushing older rows to disk.
        SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
        FileInfo fileInfo = null;
        try {

            boolean flag = false;
            int pSize = tempReportInfo.getExportInfos().size();
            int tag = 0;
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                tag += 1;
                fileInfo = new FileInfo(null, 0);

                List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
                // 按顺序来处理
                for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                    for (String str : numSeqListSort) {
                        if (obj.getString(NUMBER).equals(str)) {
                            fileInfo.getNumSeqList().add(obj.getString(NUMBER));
                            break;
                        }
                    }
                }

                try {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // For excelfiletype "1" or "2" the loop runs over org ids, and otherwise over
                    // template numbers; the number passed down is therefore either an org id or a
                    // template number.
                    for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() : "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
                        initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                        initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                    }
                    // Files that produced no sheet are skipped while nothing has been written yet.
                    if (fileInfo.getSheetIndex() == 0 && !flag) {
                        // TODO 怎么对zip文件进行处理
                        // TODO zip包为空的时候给对应文件提示
                        continue;
                    }
                    if (fileInfo.getSheetIndex() != 0) {
                        flag = true;
                        // Closes the JSON document that addSheet2JSONWorkBook builds in out, so
                        // the byte stream becomes valid only after this.
                        out.write("}}".getBytes(StandardCharsets.UTF_8));
                        refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
                    } else {
                        // 当前过滤条件实际导出报表数量为0,且为最后一个时候。抛出信息
                        if (!flag && tag == pSize) {
                            throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。", "ReportMultiExportService_0", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        } finally {
            try {
                if (zipOutputStream != null) {
                    // closeEntry is called even when no entry was opened.
                    zipOutputStream.closeEntry();
                    zipOutputStream.close();
                }
                if (oo != null) {
                    oo.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.toString(e));
            }
        }
        // Only the FileInfo from the last loop iteration is passed on.
        return downloadFile(oo, fileInfo);
    }


    public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo keys) {

        List<DynamicObject> templs = new ArrayList<>();
        if (fileContext.unweave && keys.getUnweavings() != null) {
            for (String notExitReportkey : keys.getUnweavings()) {
                // Keys are pipe-separated; index 3 holds the template id and index 2 the org id,
                // so a key with fewer than four parts throws ArrayIndexOutOfBoundsException here.
                String[] strs = notExitReportkey.split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }

        if (keys.getWeavings() != null) {
            for (Map.Entry<String, DynamicObject> entry : keys.getWeavings().entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }

        List<String> numSeqList;
        // When rNumbers is set, it replaces the sequence-based order completely, so templates
        // missing from rNumbers are never exported and the templs built above go unused.
        if (rNumbers.isEmpty()) {
            // Sorting reads "sequence" from every collected template; if allTemps has no entry for
            // an id, temp is null and this throws.
            numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence"))).map(t -> t.getString(NUMBER)).collect(Collectors.toList());
        } else {
            numSeqList = rNumbers;
        }

        return numSeqList;
    }

    public static class KeyParamProvider {
        String key;
        String[] strs;

        public KeyParamProvider(String key) {
            this.key = key;
            strs = key.split("\\|");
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

    /**
     * 导出RPT 报表 （非反向平铺）
     */
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo keys, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        return initUnWeavingReport(tempReportInfo, fileInfo, keys, out, number, workbook, new ArrayList<>(20));
    }

    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo keys, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        dealProgress(false);

        // Unwoven keys are processed only when the unweave setting allows it; otherwise this
        // method writes nothing.
        if (fileContext.unweave && keys.getUnweavings() != null) {
            for (String notExitReportkey : keys.getUnweavings()) {
                KeyParamProvider keyProvider = new KeyParamProvider(notExitReportkey);
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());
                DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
                FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
                // A key with no matching year-period pair for this number is skipped without
                // advancing progress.
                if (currenctfp == null) {
                    continue;
                }

                // 若当前版本没有对应模板是跳过
                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                if (l == null) {
                    // The version lookup misses, but the id may already be a right-side
                    // (versioned) id, since linked report templates are registered mapping to
                    // themselves in initService; only then is the raw id used directly.
                    if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        continue;
                    }
                    l = Long.valueOf(tempid);
                }
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);

                DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
                // 初始化流程实例
                initProcessMember(currentOrg, processMap);
                // The first six characters of the stored spread JSON are dropped before it is
                // written out, so the stored value must carry that prefix.
                String spreadjson = temp.getRptSpreadJson().substring(6); //获取单元格内容
                currentRptId = l;

                fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {

                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
                    // 非工作底稿
                    if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
                        SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);

                        boolean isFilterTemp = false;

                        // 在核对环节和分录维度导出时。需要根据原始的过滤器分析对应的组合值
                        for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : keys.getFilterAnalyiers()) {
                            // An analyser applies when either the template id or the template
                            // number matches, so it still matches after the id has been remapped
                            // to a versioned template.
                            if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber()))) {
                                continue;
                            }
                            // 为空时应该不会出现
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                // A fresh SpreadManager per combination, so filter dimensions
                                // changed for one combination do not leak into the next.
                                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                                fileContext.isReport = false;
                                isReport = false;
                                StringBuilder sb = new StringBuilder();
                                for (JSONObject membObj : filters) {
                                    JSONObject dimObj = membObj.getJSONObject("dim");
                                    sb.append(dimObj.getString("name"));
                                    sb.append(":");
                                    // TODO 应该设置到字段而非参数来处理应该
                                    Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
                                    DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
                                    dimMember.setId(membObj.getLong("id"));
                                    dim.addMember(dimMember);
                                    sb.append(membObj.getString("name"));
                                    sb.append(";");
                                    spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                    LinkReportUtil.changeRCSysValue(dim, spreadModel);
                                }
                                // 重新设置sheet名称
                                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                                if (isKeepSomeSetting()) {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                                } else {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                                }
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);

                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                // Num2IndexCounts must already hold an entry for number; otherwise
                                // get returns null and unboxing throws NullPointerException.
                                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                            }
                        }
                        // Clears any leftover placeholder for the unfiltered path. After the
                        // filter loop the real name is reset to the blank-placeholder form, so its
                        // result is not carried forward.
                        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                        // A filtered template has already written one sheet per combination;
                        // writing the unfiltered sheet as well would duplicate it.
                        if (!isFilterTemp) {
                            if (isKeepSomeSetting()) {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                            }
                            workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                        if (spreadModel != null) {
                            spreadModels.add(spreadModel);
                        }
                    }
                    // 工作底稿
                    else {
                        // Working papers use getWpOlapValue, which relies on jsonChange; it is
                        // cleared so one sheet's changes do not carry into the next.
                        jsonChange.clear();
                        cellValues = getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                dealProgress(true);
            }
        }
        return workbook;
    }

    public void dealProgress() {
        dealProgress(true);
    }

    /**
     * The consumer is notified only on multiples of 5 completed sheets, to limit progress updates.
     * Percent example: 12 of 40 gives 100*12/40 = 30, using integer division. The size check
     * guards against division by zero, but taskConsumer must be set once the size is positive.
     */
    public void dealProgress(boolean isAdd) {
        if (isAdd) completeSheet.incrementAndGet();
        if (completeSheet.get() % 5 == 0 && tempReportInfo != null && tempReportInfo.getSize() > 0) {
            taskConsumer.accept(100 * completeSheet.get() / tempReportInfo.getSize()); // 设置进度条
        }
    }

    protected Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    ReportExportInfo currentFileInfo = null;
    protected String watermark;
}
