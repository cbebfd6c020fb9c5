package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

public class ReportMultiExportService implements Serializable {

    
    /**
     * Counts finished sheets across the export. It is an AtomicInteger so concurrent sheet writers
     * can increment it without losing counts. Compare it against the size set on tempReportInfo to
     * get progress.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    protected List<String> rNumbers = new ArrayList<>(16);

    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected DynamicObject cslscheme_view;
    protected DynamicObject scene_view;
    /**
     * 币别编码-》币别
     */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected List<String> reportStatus;
    
    protected List<String> mcStatus;
    
    protected DynamicObject startYear;

    protected DynamicObject endYear;

    protected DynamicObject startPeriod;

    protected DynamicObject endPeriod;

    protected DynamicObjectCollection tempDoc;

    protected DynamicObjectCollection orgDoc;

    /**
     * Row key is a template key string, column a source id, value the mapped right id. Only a
     * getter exists, so callers fill it in place.
     */
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs;
    
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);

    //是否启用JQ导出
    protected boolean isJQExport = false;
    //是否导出INI文件
    protected boolean isExportINI = false;
    //是否合并INI文件
    protected boolean isMergeINI = false;
    //是否导出XML
    protected boolean isExportXml = false;
    //是否格式化枚举类参数
    protected boolean isFormatEnum = false;


    //开始的数据准备阶段不导出的组织
    protected List<Long> unExportOrgs = new ArrayList<>(10);
    //方案ID
    protected Long isSchemeId = 0L;
    //文件名字->组织maps
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);
    //文件名字->浮动联动maps
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);
    //是否为报表 默认不是
    protected boolean isReport = false;
    //导出的时候的文件路径
    protected String fileAddress;
    //文件名称列表
    protected List<String> fileList = new ArrayList<>(16);
    //未生效版本的无法导出的组织
    protected Set<String> noEffectiveOrg = new HashSet<>(16);
    // 报表文件 文件名 => url
    public HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    //压缩包名称
    protected String zipFileName = "unname";
    //是否打包下载
    protected boolean isPackDownload = false;
    //取数类型
    protected String sourcestyle = "1";
    //浮动区域展示形式
    protected String floatdispay = "1";
    //表样类型
    protected String filetype = "3";
    /**
     * Set per file while exporting; null until the first file starts.
     */
    ReportExportInfo currentFileInfo = null;
    //水印文字变量
    protected String watermark;

    int viewDataunit = 0;
    /**
     * Values are divided by this for display. It defaults to ONE, so nothing is scaled unless a
     * caller sets a unit.
     */
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    /**
     * Decimal places used with divisor; defaults to 2.
     */
    int scale = 2;

    /**
     * Defaults to true, so getReportQFilter picks consolidated report types unless setCsl(false)
     * is called.
     */
    boolean isCsl = true;
    /**
     * Zero until set; getReportQFilter filters by this model id, so an unset value matches model
     * 0.
     */
    long modelId = 0L;

    DynamicObject cyObj_view = null;
    String rptType = null;

    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String schemeName = "";

    String cube = null;
    protected TempReportInfo tempReportInfo;

    /**
     * Maps each given template id to the org ids it is distributed to within the model.
     */
    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    /**
     * Reads year and period as fyear and period, with id and number for each. The result is a
     * fresh ArrayList, so callers may modify it without touching the query result.
     */
    public List<DynamicObject> getAllExitReport(QFilter filter) {
        DynamicObjectCollection map = QueryServiceHelper.query("bcm_reportentity", String.format("id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,%s.id,%s.number,%s.id,%s.number,currency.id,currency.number",
                "fyear", "fyear", "period", "period"
        ), new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    /**
     * Builds the filter for existing report entities to export. Preconditions: tempDoc,
     * reportStatus and the start and end year and period must be set first, or this throws.
     * Matching uses the template groups of the selected templates, so any template in those groups
     * matches, not only the selected ones. With onlyUnweave true the status list is excluded
     * instead of required.
     */
    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();
        for (DynamicObject dy : this.tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }
        //获取当前选择的模板组
        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", this.getModelId());
        // With no scene_view the filter asks for scene id 0, so no real scene is mixed in.
        filter.and(new QFilter("scene.id", "=", (scene_view != null ? scene_view.getLong("id") : 0L)));
        filter.and(new QFilter("entity.id", "in", orgIds));
        // Blank reporttype rows are matched alongside the consolidated or normal type chosen by
        // isCsl, so reports stored without a type are still exported.
        filter.and(new QFilter("reporttype", "in", new String[]{isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", this.reportStatus));
        // Period windows compare the year and period number strings, not ids. For 2022 period 10
        // through 2023 period 03, the three parts select 2022 with period >= "10", years strictly
        // between 2022 and 2023 (none here), and 2023 with period <= "03".
        QFilter filter11 = new QFilter("fyear.number", "=", this.startYear.getString("number")).and(new QFilter("period.number", ">=", this.startPeriod.getString("number")));
        QFilter filter21 = new QFilter("fyear.number", ">", this.startYear.getString("number")).and(new QFilter("fyear.number", "<", this.endYear.getString("number")));
        QFilter filter31 = new QFilter("fyear.number", "=", this.endYear.getString("number")).and(new QFilter("period.number", "<=", this.endPeriod.getString("number")));

        // When both ends fall in one year the two bounds must hold together (AND). OR-ing them
        // would also match every period of that year outside the range.
        if (this.startYear.equals(this.endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }
        return filter;
    }

    /**
     * Precondition: the export info list is non-empty, since get(0) throws on an empty list. The
     * total assumes every file has as many sheets as the first one. With 3 files and a first file
     * of 4 woven plus 2 unwoven sheets, the size is 3 * 6 = 18.
     */
    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        int pSheetSize = this.tempReportInfo.getExportInfos().get(0).getWeavingSize() + this.tempReportInfo.getExportInfos().get(0).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public Long schemeId = 0L;//导出页签方案ID

    public ExportPageSourceEnum pageSourceEnum;//导出页签方案枚举

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Lazily falls back to DEFAULT, so callers never get null here, even after
     * setPageSourceEnum(null).
     */
    public ExportPageSourceEnum getPageSourceEnum() {
        if (pageSourceEnum == null) {
            pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        }
        return pageSourceEnum;
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    public List<String> getrNumbers() {
        return rNumbers;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    public static WatchLogger getLog() {
        return log;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }


    public DynamicObject getScene() {
        return scene;
    }

    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }

    public DynamicObject getCslscheme_view() {
        return cslscheme_view;
    }

    public void setCslscheme_view(DynamicObject cslscheme_view) {
        this.cslscheme_view = cslscheme_view;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    /**
     * The float, save-by-dim, report and unweave flags live in fileContext, not on this class. The
     * field isReport above is not what these accessors read or write.
     */
    public boolean isFloat() {
        return fileContext.isFloat;
    }

    public void setFloat(boolean aFloat) {
        fileContext.isFloat = aFloat;
    }

    public boolean isSaveByDim() {
        return fileContext.isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        fileContext.isSaveByDim = saveByDim;
    }

    public boolean isReport() {
        return fileContext.isReport;
    }

    public void setReport(boolean report) {
        fileContext.isReport = report;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public void setExcelfiletype(String excelfiletype) {
        this.excelfiletype = excelfiletype;
    }

    public boolean isUnweave() {
        return fileContext.unweave;
    }

    public void setUnweave(boolean unweave) {
        fileContext.unweave = unweave;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        this.auditMap = auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public void setProcessMap(Map<String, DynamicObject> processMap) {
        this.processMap = processMap;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public void setScaleStr(String scaleStr) {
        this.scaleStr = scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public void setDataTypeMap(HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean csl) {
        isCsl = csl;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    /**
     * Replacing the counter drops the progress already counted on the old instance. Holders of the
     * old reference keep updating that one.
     */
    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }


    /**
     * Leaves tempReportInfo null and the size unset. The caller must set them before anything
     * reads progress.
     */
    public ReportMultiExportService() {
    }

    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public List<String> getReportStatus() {
        return reportStatus;
    }

    public TempReportInfo getTempReportInfo() {
        return tempReportInfo;
    }

    public void setTempReportInfo(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    public boolean isJQExport() {
        return isJQExport;
    }

    public void setJQExport(boolean JQExport) {
        isJQExport = JQExport;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public void setExportXml(boolean exportXml) {
        isExportXml = exportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public void setFormatEnum(boolean formatEnum) {
        isFormatEnum = formatEnum;
    }

    public List<Long> getUnExportOrgs() {
        return unExportOrgs;
    }

    public void setUnExportOrgs(List<Long> unExportOrgs) {
        this.unExportOrgs = unExportOrgs;
    }

    public List<String> getMcStatus() {
        return mcStatus;
    }

    public void setMcStatus(List<String> mcStatus) {
        this.mcStatus = mcStatus;
    }

    public Long getIsSchemeId() {
        return isSchemeId;
    }

    public void setIsSchemeId(Long isSchemeId) {
        this.isSchemeId = isSchemeId;
    }

    public Map<String, String> getFileNm2OrgMap() {
        return fileNm2OrgMap;
    }

    public void setFileNm2OrgMap(Map<String, String> fileNm2OrgMap) {
        this.fileNm2OrgMap = fileNm2OrgMap;
    }

    public HashMap<String, List<FloatAreaInfo>> getNexusMap() {
        return nexusMap;
    }

    public void setNexusMap(HashMap<String, List<FloatAreaInfo>> nexusMap) {
        this.nexusMap = nexusMap;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public Set<String> getNoEffectiveOrg() {
        return noEffectiveOrg;
    }

    public void setNoEffectiveOrg(Set<String> noEffectiveOrg) {
        this.noEffectiveOrg = noEffectiveOrg;
    }

    public HashMap<String, String> getFileNm2UrlMap() {
        return fileNm2UrlMap;
    }

    public void setFileNm2UrlMap(HashMap<String, String> fileNm2UrlMap) {
        this.fileNm2UrlMap = fileNm2UrlMap;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public void setSourcestyle(String sourcestyle) {
        this.sourcestyle = sourcestyle;
    }

    public Map<String, DynamicObject> getDimNum2Items() {
        return dimNum2Items;
    }

    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    public String getFloatdispay() {
        return floatdispay;
    }

    public void setFloatdispay(String floatdispay) {
        this.floatdispay = floatdispay;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public Table<String, Long, Long> getSrcTmp2RightId() {
        return srcTmp2RightId;
    }

    public ReportExportInfo getCurrentFileInfo() {
        return currentFileInfo;
    }

    public void setCurrentFileInfo(ReportExportInfo currentFileInfo) {
        this.currentFileInfo = currentFileInfo;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * 维度编码 -> 维度成员
     */
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
    /**
     * 文件上下文
     */
    protected FileContext fileContext = new FileContext();
}
