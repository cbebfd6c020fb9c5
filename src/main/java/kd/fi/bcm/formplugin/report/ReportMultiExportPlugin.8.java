package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    
    /**
     * Default key for the period field. It matches the model field name that the period lookups
     * read.
     */
    protected String periodKey = "startperiod";
    protected String iniRuleCode = "";

    /*审计追踪*/
    protected DynamicObject audittrial;
    /*流程*/
    protected DynamicObject process;
    /*场景*/
    protected DynamicObject scene;
    /*币种*/
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected boolean isFloat = false;
    protected boolean isSaveByDim = false;

    /**
     * Default naming rules. Sheets are named by report name, and files by year, period and
     * organization number.
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

    
    
    /*文件下载地址*/
    protected String fileAddress;
    protected String entityflowstatus;
    
    /**
     * 是否是打包下载
     */
    public boolean isPackDownload = false;
    
    /**
     * 是否导出INI文件
     */
    protected boolean isExportINI = false;
    /**
     * 是否合并INI文件
     */
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    
    protected boolean isFormatEnum = false;

    /**
     * 集团变更映射
     */
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);


    protected static final Map<String, String> fileTypeMap;
    
    
    /*查看数据单位*/
    int viewDataunit = 0;
    /**
     * The divisor and scale start at one and two, so values are shown unscaled with two decimals
     * until they are changed.
     */
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;

    public boolean isReport = false;
    String excelfiletype;
    List<FYPeriodPair> fyPeriodPairs;
    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);

    String rptType = null;
    
    /*开始年*/
    protected DynamicObject startYear;
    /*结束年*/
    protected DynamicObject endYear;
    /*开始周期*/
    protected DynamicObject startPeriod;
    /*结束周期*/
    protected DynamicObject endPeriod;
    /*表单模板*/
    protected DynamicObjectCollection tempDoc;
    /*报表组织*/
    protected DynamicObjectCollection orgDoc;
    
    /*表样式*/
    protected String sourcestyle = "1";
    protected String floatdisplay = "0";
    
    protected String filetype = "3";
    
    /**
     * Default report data type for the export. The value is used as it stands.
     */
    protected String reportDataType = "ERpt#ATTotal";
    
    //水印
    protected String watermark;
    
    
    
    boolean unweave = false;

    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Resolves the audit-trail member for the selected report data and stores it in the audittrial
     * field. The value "0" maps to EntityInput, "1" to ADJE, and "2" or any other value to
     * ATTotal. Members resolved once are kept in the given map under their number, so later calls
     * with the same selection skip the lookup.
     */
    public void initAuditMember(Map<String, DynamicObject> map) {
        String reportdata = (String) this.getModel().getValue("reportdata");
        String number;
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
            default:
                number = "ATTotal";
                break;
        }
        DynamicObject dy = map.get(number);
        // If the model has no audit trail dimension, a new member object is built that carries
        // only the number. It is still cached in the map like a loaded one.
        if (dy == null) {
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
            if (existAuditTrailDimension) {
                QFilter filter1 = new QFilter("model", "=", this.getModelId());
                QFilter filter2 = new QFilter("number", "=", number);
                DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                audittrial = memDy;
            } else {
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number", number);
            }
            map.put(number, audittrial);
        } else {
            audittrial = dy;
        }
        // The report data selection scheme takes precedence over the default above. This check
        // runs after the map was filled, so a missing scheme throws while the cached default
        // remains in the map.
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        if (dimNum2Items == null) {//取不到该方案时提示选择报表数据
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。", "ReportMultiExportPlugin_50", "fi-bcm-formplugin"));
        }
        // This overwrites only the audittrial field and leaves the map entry unchanged, so the map
        // keeps the default member and not the scheme member.
        if (dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    /**
     * When true, initProcessMember always uses the CSTE process and skips getRealProcess.
     */
    boolean isCsl = true;

    /**
     * Resolves the process member into the process field. When isCsl is set, the member is always
     * CSTE. Otherwise getRealProcess chooses it. Loaded members are cached in the given map by
     * number.
     */
    public void initProcessMember(Map<String, DynamicObject> map) {
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    DynamicObject cyObj_view = null;

    /**
     * Maps the report type (rptType) and the currency number to a process number. EC and DC are
     * matched by their exact number, and any other currency uses the third branch. For example,
     * rptType "1" with currency "DC" gives ERpt, and with "USD" gives RAdj. Both cyObj_view and
     * rptType must be set before this is called. For an rptType other than "0", "1" or "2", the
     * result stays null unless the scheme supplies a process member.
     */
    private String getRealProcess() {
        String processNumber = null;
        String cyNum = cyObj_view.getString("number");  //币种
        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum))
                    processNumber = "EIRpt";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum))
                    processNumber = "ERAdj";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }

                break;
            case "2":
                if ("EC".equals(cyNum))
                    processNumber = "ERpt";
                else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else
                    processNumber = "Rpt";
                break;
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        // A process member in the selection scheme overrides the table above for every report type
        // and currency.
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    /**
     * Compares the two form ids exactly. formBcmCslreportList must not be null.
     */
    public boolean isCsl(String formBcmCslreportList, String parentFormId) {
        return formBcmCslreportList.equals(parentFormId);
    }

    public void refreshSpread(String fileName, byte[] bytes) {
    }
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;
    
    
    
    
    
    /**
     * Loads the year members of the model whose number falls between the start year and the end
     * year, both ends included. Both startyear and endyear must be set on the model, or getString
     * fails.
     */
    private List<DynamicObject> getEffectiveYear() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        QFilter filter3 = new QFilter("model", "=", this.getModelId());
        QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties,
                new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }


    /**
     * Loads the period members linked to the selected scenario, requested in dseq order. The list
     * follows the iteration order of the returned map. A scenario is required, because its id is
     * read without a null check.
     */
    public List<DynamicObject> getEffectivePeriod() {
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(this.getModelId(), scenarioDy.getLong("id"));
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter("model", "=", this.getModelId());
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties,
                new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }

    /**
     * Keeps the periods whose number is at or after the start period, compared as text. The input
     * collection is not modified.
     */
    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString("number");
        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    /**
     * Keeps the periods whose number is at or before the end period, compared as text.
     */
    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString("number");
        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }
    
    /**
     * Reads the sheet mappings of the selected scheme that are both mapped and effective, where
     * both status values are "1". The first map lists every version per template number, and it
     * can hold repeats. The second map lists, per sheet name, the template number joined directly
     * with the version number, but only for templates in exportTemplates. A sheet whose templates
     * are all outside that set still gets an empty set.
     */
    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates) {
        // schemename holds a numeric id as text. A value that is not numeric throws
        // NumberFormatException.
        QFilter qf = new QFilter("scheme", "=", Long.parseLong(this.getModel().getValue("schemename").toString()));
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");
        DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.length); //报表模版->版本
        Map<String, Set<String>> sheetTemplate = new HashMap<>(16);  //sheet->列表(报表模版+版本)
        for (DynamicObject object : sheetMapping) {
            String templateNum = object.getString("template.number");
            String sheetNum = object.getString("sheetname");
            sheetMap.computeIfAbsent(templateNum, l -> new ArrayList<>());
            List<String> verions = sheetMap.get(templateNum);
            String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);
            sheetTemplate.computeIfAbsent(sheetNum, s -> new HashSet<>());
            Set<String> templates = sheetTemplate.get(sheetNum);
            if (exportTemplates.contains(templateNum))
                templates.add(templateNum + versionNum);
        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    /**
     * 获取报表状态
     */
    public List<String> getReportStatus() {
        // Statuses are added in checkbox order: weaving, complete, commit, back. When no box is
        // ticked, the list is empty.
        List<String> status = new ArrayList<>(10);
        if ((Boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((Boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((Boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }
        if ((Boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

  
    
    
    /**
     * Builds one FYPeriodPair per year and period in the selected range, keyed as "year|period".
     * The start year keeps periods from the start period onward. The end year keeps periods up to
     * the end period. Years in between take every scenario period. For example, 2022 P10 to 2023
     * P02 with periods P01 to P12 gives 2022|P10 to 2022|P12, then 2023|P01 and 2023|P02. All
     * bounds compare the number strings character by character, so the ordering follows the text
     * of the numbers.
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        List<DynamicObject> years = getEffectiveYear();
        List<DynamicObject> periods = getEffectivePeriod();
        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");

        String startYearNumber = startYear.getString("number");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        String endYearNumber = endYear.getString("number");
        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString("number");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString("number");
        List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
        List<DynamicObject> largePs = getLargeEffectivePeriod(periods);

        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);

        for (DynamicObject year : years) {
            String yearStr = year.getString("number");
            // The start-year branch is tested first. When start and end are the same year, this
            // branch alone handles that year, and both bounds are applied here.
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    String periodNumber = largeP.getString("number");
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0 && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (DynamicObject lessP : lessPs) {
                    String periodNumber = lessP.getString("number");
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"), year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                for (DynamicObject period : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString("number"), year, period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }

        }
        return fyPeriodKeys;
    }


    /**
     * Indexes every currency member of the model by number. If two members share a number, the
     * later one in iteration order replaces the earlier one.
     */
    protected void initCurrencyDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", this.getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    /**
     * Loads the scene from scene_view only while scene is still null, so a scene that was already
     * set is kept. The scheme member below replaces it on every call whenever the scheme defines
     * one.
     */
    protected void initSceneDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"),
                    "bcm_scenemembertree", selectProperties);
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(this.getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }


    /**
     * Hides the loading mask before the base teardown runs, so the mask does not outlive the form.
     */
    @Override
    public void destory() {
        this.getView().hideLoading();
        super.destory();
    }
    
    
    
    /**
     * This is one shared formatter with grouping separators enabled, and every instance of the
     * class uses it.
     */
    private static final NumberFormat format = NumberFormat.getInstance();

    static {
        // LinkedHashMap keeps the insertion order, so the file types are listed as xls, xlsx, zip.
        // The keys are the filetype codes, and the default filetype "3" selects xlsx.
        fileTypeMap = new LinkedHashMap<>(3);
        fileTypeMap.put("0", ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)", "ReportMultiExportPlugin_42", "fi-bcm-formplugin"));
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)", "ReportMultiExportPlugin_43", "fi-bcm-formplugin"));
        fileTypeMap.put("4", ResManager.loadKDString("文件包 (*.zip)", "ReportMultiExportPlugin_44", "fi-bcm-formplugin"));
        // 设置分组格式
        format.setGroupingUsed(true);
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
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

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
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

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    /**
     * Reads the current plan name directly from the model on every call, without caching it.
     */
    public String getSchemeName() {
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }
    
    
    
    
    
}
