/*
 * Builds multi-sheet spreadsheet exports of consolidation reports and packs them into one zip kept
 * in the temp file cache. Setters and initService prepare the run: getTempReportInfo expands the
 * orgs, finds saved reports and the templates to export, and classifySheet2JsonObject groups
 * pipe-separated report keys into one ReportExportInfo per output file according to excelfiletype.
 * doMultiExport walks each group, and initUnWeavingReport and initWeavingReport render every key
 * through getOlapValue or getWpOlapValue. setSheetValue then fills the template's spread JSON and
 * writeJson streams it. Per-sheet state lives in fields and ThreadCache entries, so keys are
 * processed one after another.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * One instance carries a whole export run. Setters supply the selection: orgs, templates,
 * year-period range, scene, currency, statuses and naming rules. initService derives the lookup
 * tables and doMultiExport consumes them. Fields such as process, scene, cyDy, divisor,
 * tmpDataunit, hasTopSort and fileContext are rewritten for every key.
 */
public class ReportMultiExportServiceV0 implements Serializable {
    /**
     * Number of report keys finished across all files of the run. dealProgress advances it once
     * per key, including keys whose sheet failed and was only logged.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    private static final long serialVersionUID = 5837583443464601633L;

    protected static final Log log = LogFactory.getLog(ReportMultiExportTask.class);
    protected static final String NUMBER = "number";
    protected static final String SPLITSTR = "|";
    protected static final String MODEL = "model";
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String REPORT_ENTRY = "reportentry";

    /**
     * 单个定义的报表编号
     */
    protected List<String> rNumbers = new ArrayList<>(16);
    /**
     * 定义的报表编号对应过的sheet名集合
     */
    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();
    /**
     * 公式编号（用于判断是否包含取数函数）
     */
    protected Set<String> numbers;
    /**
     * Audit-trail member chosen for the export. initSpreadFilter writes it into the audit-trail
     * page dimension. setSheetValue reads its number: for save-by-dim sheets the number ADJE makes
     * every pending value be written, even entries without a v key.
     */
    protected DynamicObject audittrial;
    /**
     * Process member. initProcessMember replaces it with the cached tree member for CSTE when
     * isCsl is set, or for its own current number otherwise. Its number then drives currency
     * translation, the process page dimension and the DIF rule in transStorageOrg.
     */
    protected DynamicObject process;
    /**
     * Scene member used for query and calculation contexts. initSceneDy loads it from scene_view
     * only while it is null, then lets the scenario entry of dimNum2Items override it.
     */
    protected DynamicObject scene;
    /**
     * Currency member picked by the last getCommonFilter call. With scale -1, dealDataUnit asks
     * CurrencyScaleHandler for this currency's precision.
     */
    protected DynamicObject cyDy;
    /**
     * Scene selected in the view. Its id filters saved reports in getReportQFilter (0 when null)
     * and flow statuses in JQExport, and initSceneDy loads scene from it.
     */
    protected DynamicObject scene_view;
    /**
     * Cache from currency number to bcm_currencymembertree row, filled by getCommonFilter. For
     * EC/DC, getExitReportMap looks up each org's own currency here, so that currency has to be
     * loaded before.
     */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /**
     * Report statuses counted as woven. getTempReportInfo queries reports in these statuses for
     * the woven set and the rest with not in, and keeps both sets out of the unwoven keys.
     */
    protected List<String> reportStatus;
    /**
     * Flow-state letters for JQExport. B keeps orgs whose flow is needed, C keeps successful ones
     * and D keeps archived ones; every other org with a status entry is dropped.
     */
    protected List<String> mcStatus;
    // 年
    protected DynamicObject startYear;
    /**
     * startYear/endYear and startPeriod/endPeriod bound the saved-report query built in
     * getReportQFilter, which compares year and period numbers.
     */
    protected DynamicObject endYear;
    // 期间
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    // 模板
    protected DynamicObjectCollection tempDoc;
    // 组织
    protected DynamicObjectCollection orgDoc;
    //源模板对应的权限模板
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

    /**
     * Grouping mode for files and sheets. 0 makes one file per year-period and org with a sheet
     * per template. 1 makes one file per year-period and template with a sheet per org. Any other
     * value makes one file per org and template with a sheet per year-period.
     * classifySheet2JsonObject, doMultiExport, getFyPeriodPair, getSheetInfo and getFileSheetName
     * all branch on it.
     */
    protected String excelfiletype;
    /**
     * Selected year-period pairs. Each pair key must equal the first two parts of a report key for
     * getFyPeriodPair to find it.
     */
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /**
     * Cache from process number to process tree row, kept by initProcessMember.
     */
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    // 所有组织不满足条件的
    protected List<Long> unExportOrgs = new ArrayList<>(10);
    /**
     * Turns on JQExport filtering, the file-to-org map in getSheetInfo, and the INI/XML extras at
     * the end of getOlapValue.
     */
    protected boolean isJQExport = false;
    /**
     * With isJQExport set, this records float-area ranges per org and sheet into nexusMap.
     * isExportXml below instead sends enumeration cells to dealDataUnit4Csv.
     */
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    /**
     * Interface scheme id. JQExport uses it to read mapped orgs from bcm_issinglemap and assigned
     * orgs from bcm_isschemeassignentity.
     */
    protected Long isSchemeId = 0L;
    // 文件名与组织的映射，一个组织-表-期间-表类型映射一个文件名
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);
    // 组织浮动区内容映射，一个组织-表-期间-表类型包含的所有浮动区信息
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);

    /**
     * Set alongside fileContext.isReport by the render methods. getSpreadManager sets only this
     * one.
     */
    protected boolean isReport = false;
    protected String fileAddress;
    protected List<String> fileList = new ArrayList<>(16);

    //无效的组织
    protected Set<String> noEffectiveOrg = new HashSet<>(16);

    protected HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    protected String zipFileName = "unname";
    boolean unweave;
    protected boolean isPackDownload = false;
    // 数据来源样式
    protected String sourcestyle = "1";
    // 浮动区显示方式
    protected String floatdispay = "1";
    protected String filetype = "3";

    // 是否沿用现有设置
    protected boolean keepSomeSetting;

    // 模板显示名称
    public Map<String, String> rptNum2Defined = new HashMap<>(16);
    /**
     * initService fills rptNum2Defined and rptName2Defined, mapping template number to defined
     * number and defined name. getFileSheetName uses them when not empty and otherwise falls back
     * to the number or name in the sheet key.
     */
    public Map<String, String> rptName2Defined = new HashMap<>(16);

    // orgId+集团编码+社会信用代码，行业代码，机构名称
    public Map<String, Map<String, String>> jqOrgMappingsingleMap;
    // orgId+指标数据类型id+报表类型编码
    public Map<String, Set<String>> reportData2OrgMap;

    /**
     * Stores the org mapping used by naming rules. First it turns each mapping's REPORTDATATYPE
     * code into its display name from data select scheme 2 of the current model. Codes without a
     * name are kept. The caller's map is changed in place, and modelId must be set before.
     */
    public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMappingsingleMap) {
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        Map<String, String> nameMap = rdss.getNames();
        jqOrgMappingsingleMap.forEach((k, v) -> {
            String name = nameMap.get(v.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
            if (StringUtils.isNotEmpty(name)) {
                v.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), name);
            }
        });
        this.jqOrgMappingsingleMap = jqOrgMappingsingleMap;
    }

    public void setReportData2OrgMap(Map<String, Set<String>> reportData2OrgMap) {
        this.reportData2OrgMap = reportData2OrgMap;
    }

    /**
     * dealProgress calls this consumer without a null check once every five keys, so it has to be
     * set before an export starts.
     */
    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    private Consumer<Integer> taskConsumer;

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    /**
     * Data-unit mode. 1 reads the unit exponent from each sheet's dataunit user object and derives
     * divisor from it. Any other value is copied into tmpDataunit as is, while divisor keeps the
     * value given through setDivisor.
     */
    int viewDataunit = 0;
    String iniRuleCode = "";
    /**
     * Unit exponent of the sheet being built. getDataUnitStr turns it into the unit word, and with
     * scale -1 it is added to the currency precision.
     */
    int tmpDataunit = 0;
    /**
     * Every converted value is divided by this. For a unit exponent of 3 it is 10^3, so 1234567
     * becomes 1234.567 before rounding.
     */
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    /**
     * dealDataUnit rebuilds this as a dot followed by scale zeros, for example .000 when scale is
     * 3.
     */
    String newscaleStr = "";
    /**
     * Decimal places for converted values. A positive value or 0 rounds to that many places. -1
     * switches to the currency precision plus the unit exponent, and in getOlapValue a per-account
     * precision comes first.
     */
    int scale = 2;
    /**
     * Spread JSON changes from the last workpaper build. It is cleared before every workpaper
     * sheet and exposed through getJsonChange.
     */
    private Map<String, Object> jsonChange = new HashMap<>(16);
    /**
     * Map handed to CellDataTypeUtil on every data-type lookup of a cell.
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * Dimension number to member, overriding template defaults. initSpreadFilter uses it for page
     * dimensions without a collected member, and initSceneDy uses it for the scenario.
     */
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);

    /**
     * Flags for the sheet currently being built. The render methods reset them piecemeal rather
     * than creating a new context.
     */
    protected FileContext fileContext = new FileContext();

    /**
     * Per-sheet switches. isReport marks a sheet rendered from a saved report, which keeps zero
     * Integer values. isFloat asks setSheetValue to rebuild float areas and is cleared after each
     * sheet. isSaveByDim comes from the template. unweave decides whether keys without a saved
     * report are exported.
     */
    public static class FileContext implements Serializable {
        protected boolean isReport = false;
        protected boolean isFloat = false;
        protected boolean isSaveByDim = false;
        /**
         * Defaults to also exporting templates that have no saved report.
         */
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

    /**
     * Prepares lookup state before doMultiExport: defined names per template, the table from
     * source template to right template per year-period, tempReportInfo with its groups, and the
     * progress total. orgDoc, tempDoc, fyPeriodPairs, modelId and the members read by
     * getTempReportInfo must be set first.
     */
    public void initService() {
        // This first build may run while srcTmp2RightId is still empty. getAllReportKey only emits
        // keys for templates found in that table, so the result is rebuilt below once the table is
        // filled.
        tempReportInfo = this.getTempReportInfo(orgDoc, fyPeriodPairs);
        // Collectors.toMap hands the existing value first and the incoming one second to the merge
        // function. Despite the parameter names, a repeated template number therefore keeps the
        // value from the later row.
        rptNum2Defined = tempDoc.stream()
                .collect(Collectors.toMap(k -> k.getString("report_number.number"),
                        v -> v.getString("definednumber"), (newValue, oldValue) -> oldValue));

        rptName2Defined = tempDoc.stream()
                .collect(Collectors.toMap(k -> k.getString("report_number.number"),
                        v -> v.getString("definedname"), (newValue, oldValue) -> oldValue));

        Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());

        //初始化真实模板和查询条件模板对应关系
        for (FYPeriodPair pair : fyPeriodPairs) {
            Map<Long, Long> source2Rights = new HashMap<>(16);
            // Workpaper exports have no versioned right templates, so each template maps to
            // itself.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                for (Long id : tempIds) {
                    source2Rights.put(id, id);
                }
            } else {
                // Other sources ask TemplateUtils for the right template valid in this year and
                // period, keyed by source template id.
                source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"), pair.getPeriod().getLong("id"), tempIds);
            }
            for (Entry<Long, Long> entry : source2Rights.entrySet()) {
                // The row is the pair key, the column the source template id, and the value the
                // template whose model is rendered.
                srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
            }
        }
        // Second build. The unwoven keys now carry right template ids taken from srcTmp2RightId.
        tempReportInfo = this.getTempReportInfo(orgDoc, fyPeriodPairs);
        int excelSize = tempReportInfo.getExportInfos().size();
        // Progress total, estimated from the first group only. For example, 4 groups whose first
        // group holds 3 woven and 5 unwoven keys give 4 × 8 = 32.
        int pSheetSize = tempReportInfo.getExportInfos().get(0).getWeavingSize() + tempReportInfo.getExportInfos().get(0).getUnWeavingSize();
        tempReportInfo.setSize(excelSize * pSheetSize);

        // 公式编号（用于判断是否包含取数函数）
        this.numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    /**
     * 多excel导出
     *
     * @return 压缩文件数据url
     */
    public String doMultiExport() {
        // The whole zip is assembled in memory and handed to the temp file cache at the end.
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
        SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
        FileInfo fileInfo = null;
        try {
            // Becomes true once any group has produced a file. It decides whether an empty last
            // group is an error.
            boolean flag = false;
            int pSize = tempReportInfo.getExportInfos().size();
            int tag = 0;
            // One ReportExportInfo per output file, as grouped by classifySheet2JsonObject.
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                tag++;
                // New file state for each group. After the loop, the last one supplies the zip
                // name in downloadFile.
                fileInfo = new FileInfo(null, 0);
                // Each file starts its own spreadsheet JSON, so the header flag of the previous file is dropped.
                ThreadCache.remove("setTag");
                // Template numbers in export order. The nested loop keeps each number once, and
                // only if it belongs to a loaded template.
                List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
                for (String str : numSeqListSort) {
                    for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                        if (obj.getString("number").equals(str) && !fileInfo.getNumSeqList().contains(str)) {
                            fileInfo.getNumSeqList().add(obj.getString(NUMBER));
                            break;
                        }
                    }
                }
                // 按组织或模板依次写入sheet
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Sheet loop item: org id strings for modes 1 and 2, template numbers
                    // otherwise. Every key of the group is offered to each item, and
                    // getFyPeriodPair keeps only the keys belonging to it. The order of items
                    // therefore sets the sheet order.
                    for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() : ("1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList())) {

                        // 初始化非穿透
                        initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);

                        // 初始化穿透
                        initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);

                    }
                    // A group that wrote no sheet is skipped unless it is the last one. An empty
                    // last group raises the error only when no earlier group produced a file.
                    if (fileInfo.getSheetIndex() == 0 && !flag && tag != pSize) {
                        continue;
                    } else if (fileInfo.getSheetIndex() != 0) {
                        flag = true;

                        // Closes the sheets object and the root object that writeJson opened with
                        // the first sheet.
                        out.write("}}".getBytes(StandardCharsets.UTF_8));
                        // Converts the finished JSON into one zip entry named after the file.
                        refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
                    } else if (!flag && tag == pSize) {
                        throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。", "ReportMultiExportService_0", "fi-bcm-formplugin"));
                    }
                } catch (IOException e) {
                    // A write failure drops this file only; the next group still runs.
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
                    // 报表生成Excel缓存失败
                }
            }
        } finally {
            try {
                if (zipOutputStream != null) {
                    // closeEntry finishes the last entry, and close then writes the zip directory.
                    // The bytes in oo are complete only after this block.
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
        // The zip is named after the last group's file name.
        return downloadFile(oo,fileInfo);
    }

    /**
     * 按照模板序号排序
     */
    public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {

        // Collects the template of every key in the group, read from the fourth key part. Unwoven
        // keys count only when unweave is on. Duplicates are left for the caller to skip.
        List<DynamicObject> templs = new ArrayList<>();
        if(fileContext.unweave&&pair.getUnweavings()!=null){
            for (String notExitReportkey : pair .getUnweavings()) {
                String[] strs = notExitReportkey.split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }
        if(pair.getWeavings()!=null){
            for (Entry<String, DynamicObject> entry : pair.getWeavings().entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.valueOf(tempid));
                templs.add(temp);
            }
        }

        List<String> numSeqList;
        // A preset rNumbers list replaces the computed order for every group. Otherwise templates
        // are ordered by their sequence field; for example, sequences 30, 10, 20 give the order
        // 10, 20, 30.
        if (rNumbers.isEmpty()) {
            numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence")))
                    .map(t -> t.getString(NUMBER)).collect(Collectors.toList());
        } else {
            numSeqList = rNumbers;
        }
        return numSeqList;
    }

    // 处理key
    public static class KeyParamProvider {
        /**
         * Splits a report key into its parts. Parts 0 and 1 form the year-period pair key, part 2
         * is the org id and part 3 the template id. split takes a regex, so the pipe is escaped.
         */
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

    /**
     * 初始化非穿透的报表
     *
     * @param tempReportInfo 组织，模板，查询条件
     * @param fileInfo       文件名和已存在sheet下标，计数
     */
    public void initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        // Renders keys of templates without a saved report. Each key is matched to the loop item
        // and resolved to the template model to render. It then becomes one sheet, or one sheet
        // per filter combination. Every key ends with the counter update and a progress tick, even
        // when rendering failed.
        if(fileContext.unweave&&reportExportInfo.getUnweavings() != null){
            for (String notExitReportkey : reportExportInfo.getUnweavings()) {

                KeyParamProvider keyProvider = new KeyParamProvider(notExitReportkey);
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());

                DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
                // Null means the template is not allocated to the org, the key belongs to another
                // sheet item, or no year-period pair matches.
                FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
                if (currenctfp == null) {
                    continue;
                }
                // 模板存在新的权限模板版本要使用新的
                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                // Keys from getAllReportKey already carry the right template id, which is a value
                // rather than a column of srcTmp2RightId. Such an id is accepted when it appears
                // among the values of this year-period row; otherwise the key is skipped.
                if (l == null) {
                    if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        continue;
                    }
                    // 源若被分发了
                    l = Long.valueOf(tempid);
                }
                // Loads the template model of the resolved id, which is either the id itself or
                // its right template.
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);
                DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
                // 生成process报表用process
                initProcessMember(currentOrg, processMap);
                // Drops the first six characters of the stored spread JSON. addSheet2JSONWorkBook
                // expects the remainder to be Base64 of gzip data.
                String spreadjson = temp.getRptSpreadJson().substring(6);

                // Must be set before getOlapValue and setSheetValue, which both read it for this
                // sheet.
                fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
                // Also names the file when this is its first sheet, and sets the sheet's position.
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {
                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
                    // Non-workpaper sources render through the multi-dimensional report model;
                    // workpapers use getWpOlapValue below.
                    if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
                        // Base model used when no filter analyzer matches this template.
                        SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                        // 过滤维度导出解决思路
                        boolean isFilterTemp = false;
                        for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                            // 查出来的模板可能是源模板可能是目标模板
                            if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber()))) {
                                continue;
                            }
                            // Each inner list is one combination of filter members and yields its
                            // own sheet.
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                // Rebuilt for each combination so member changes from the previous
                                // one do not carry over.
                                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                                // Unwoven sheets come from the template, so setSheetValue later
                                // drops their zero Integer values.
                                fileContext.isReport = false;
                                isReport = false;
                                // Sheet label for the combination. For example, members P1 of
                                // Product and C2 of Channel give Product:P1;Channel:C2;
                                StringBuilder sb = new StringBuilder();
                                for (JSONObject membObj : filters) {
                                    JSONObject dimObj = membObj.getJSONObject("dim");
                                    sb.append(dimObj.getString("name"));
                                    sb.append(":");

                                    Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
                                    DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
                                    dimMember.setId(membObj.getLong("id"));
                                    dim.addMember(dimMember);
                                    sb.append(membObj.getString("name"));
                                    sb.append(";");
                                    // Puts the member into the filter view and into the row/column
                                    // system values of the model.
                                    spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                    LinkReportUtil.changeRCSysValue(dim, spreadModel);
                                }
                                // 如果有多层过滤维度需要生成两个以上的sheet页 要给sheetName留个标志位用于替换
                                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                                if (isKeepSomeSetting()) {
                                    // With curreport null, both branches end in the seven-argument
                                    // getOlapValue with the same arguments.
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                                } else {
                                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                                }

                                isFilterTemp = true;
                                addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                                // Each further combination sheet gets the next JSON sheet index.
                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                                //把表针放到下一份sheet
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                            }
                        }
                        // When no combination was written, the placeholder is simply removed.
                        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                        if (!isFilterTemp) {
                            if (isKeepSomeSetting()) {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                            }
                            addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    } else {
                        // Cleared so that a failed workpaper build does not leave the previous
                        // sheet's changes behind.
                        jsonChange.clear();
                        cellValues = getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);

                        addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                } catch (Exception e) {
                    // Any failure of this key is only logged; the counters below still advance.
                    log.error(e);
                }
                // Runs for every key, including keys that failed or wrote no sheet, so sheet
                // positions of later keys move on by one.
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                // One progress tick per key.
                dealProgress();
            }
        }

    }

    /**
     * Ticks the finished-key counter and reports every fifth key. Example: with 10 of 40 keys done
     * it sends 100 × 10 / 40 = 25 to taskConsumer; integer division truncates.
     */
    public void dealProgress() {
        completeSheet.incrementAndGet();
        if (completeSheet.get() % 5 == 0) {
            taskConsumer.accept(100 * completeSheet.get() / tempReportInfo.getSize());
        }
    }

    protected Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    /**
     * 构造底稿的多维表并刷新数据
     *
     * @param temp
     * @param currenctfp
     * @param currentOrg
     * @return
     */
    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        // Builds a workpaper model. It loads the template's report data and sets its filter view,
        // then lets WorkPaperQueryHelper apply the common filter members. It keeps the helper's
        // JSON changes in jsonChange, refreshes data against the cube for the org supplier, and
        // finally handles debit/credit columns.
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, currentOrg, currenctfp);

        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        workPaperQueryHelper.initCommonFilterMap(getCommonFilterMap(currentOrg, currenctfp));
        workPaperQueryHelper.initSMForWp();
        spm = workPaperQueryHelper.getSm();
        jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        MDQADataQueryHelper.refreshData(spm, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString(NUMBER)));
        workPaperQueryHelper.handleDebitCreditColum();
        return spm;
    }

    /**
     * Workpaper counterpart of getOlapValue. It fills newrptinfo formulas and converts data units.
     * It returns Excel-only formulas as the first element and cell values as the second.
     * setSheetValue reads only the v key from first-element entries, which these formula entries
     * do not have.
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, SheetInfo sheetInfo) {
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);

        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());

        // Currency number for the org from TransMemberUtil, given the process and the view
        // currency; the second element of the result is used.
        String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString(NUMBER), cyObj_view.getString(NUMBER), 0L, 0L).p2;

        ICalContext ctx = new CalContext(cube, // 模型编码
                currentOrg.getString(NUMBER), // 单位的编码
                currenctfp.getFy().getString(NUMBER), // 年的编码
                currenctfp.getPeriod().getString(NUMBER), // 期间的编码
                scene.getString(NUMBER), // 场景的编码
                cyNum); // 币种的编码
        // Calculates newrptinfo formulas with this context before values are read.
        initRptInfoFormulaV2Model(effectiveSheet, ctx);

        List<Map<String, Object>> cellValues = effectiveSheet.getCellValuesForWp();
        tmpDataunit = viewDataunit;
        // With unit mode 1, the sheet's stored dataunit sets the exponent; for example, 4 gives
        // divisor 10000.
        if (getViewDataunit() == 1) {
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));
        }
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        dealDataUnit(cellValues, needChangeUnitCells);
        List<Map<String, Object>> formulaValues = getFormulaList(spreadModel);
        return Pair.onePair(formulaValues, cellValues);
    }

    /**
     * Collects row, column and formula text for cells whose formula uses only Excel functions, as
     * judged by TempFormulaUtil. Formulas with report functions are not returned.
     */
    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {

        List<Map<String, Object>> formulaValues = new ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            // 只保留仅含Excel函数的公式
            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("f", cell.getFormula());
                formulaValues.add(e);
            }
        });
        return formulaValues;
    }

    /**
     * 初始化穿透的报表
     *
     * @param tempReportInfo
     * @param fileInfo
     */
    public void initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
        // Renders keys that have a saved report. It works like the unwoven path, but when
        // sourcestyle is 1 the model and spread JSON come from the saved report. isReport then
        // stays true, so setSheetValue keeps zero values.
        if (reportExportInfo.getWeavings()!=null) {
            for (Entry<String, DynamicObject> entry : reportExportInfo.getWeavings().entrySet()) {

                KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
                String tempid = keyProvider.getTempId();
                long orgid = Long.parseLong(keyProvider.getOrgId());
                DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));

                FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
                if (currenctfp == null) {
                    continue;
                }
                // 模板存在新的权限模板版本要使用新的
                Long l = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
                if (l == null) {
                    if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                        continue;
                    }
                    // 源若被分发了
                    l = Long.valueOf(tempid);
                }
                TemplateModel temp = ModelDataProvider.getTemplateModel(l);
                // Loads the saved report's spreadjson and data. It is kept as currentreport even
                // when sourcestyle hides it, so keep-setting exports can still read its stored
                // data unit.
                DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(entry.getValue().getLong("id"), "bcm_reportentity", b_props);
                DynamicObject report = currentreport;
                // Any source style other than 1 renders from the template instead of the saved
                // report.
                if (!"1".equals(getSourcestyle())) {
                    report = null;
                }
                DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
                // 生成process报表用process
                initProcessMember(currentOrg, processMap);
                // Assumes a report-based sheet; reset below when the template JSON has to be used.
                fileContext.isReport = true;
                isReport = true;
                fileContext.isSaveByDim = temp.isSaveByDim();
                BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject(), currenctfp, currentOrg);
                SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
                try {
                    SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);

                    // The stored layout is used only when present and no base point has a top
                    // setting order. Otherwise the template layout is taken and the sheet counts
                    // as template-based.
                    String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
                    if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort) {
                        reportSpreadjson = temp.getRptSpreadJson();
                        fileContext.isReport = false;
                        isReport = false;
                    }
                    String spreadjson = reportSpreadjson.substring(6);
                    boolean isFilterTemp = false;
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                        // 查出来的模板可能是源模板可能是目标模板
                        if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber()))) {
                            continue;
                        }
                        for (List<JSONObject> filters : filterAnalyier.fitlers) {
                            // Rebuilt from the saved report for every combination so earlier
                            // member changes do not leak into the next sheet.
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                            StringBuilder sb = new StringBuilder();
                            for (JSONObject membObj : filters) {
                                JSONObject dimObj = membObj.getJSONObject("dim");
                                sb.append(dimObj.getString("name"));
                                sb.append(":");
                                Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString(NUMBER), "");
                                DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString(NUMBER), "", dim);
                                dimMember.setId(membObj.getLong("id"));
                                dim.addMember(dimMember);
                                sb.append(membObj.getString("name"));
                                sb.append(";");
                                spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                                LinkReportUtil.changeRCSysValue(dim, spreadModel);
                            }
                            // 如果有多层过滤维度需要生成两个以上的sheet页 要给sheetName留个标志位用于替换
                            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));
                            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                            if (isKeepSomeSetting()) {
                                // Keep-setting mode hands the saved report over, so its stored
                                // data unit wins over the current sheet's.
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                            }
                            isFilterTemp = true;

                            addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    }
                    sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                    if (!isFilterTemp) {
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                        if (isKeepSomeSetting()) {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                        } else {
                            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                        }
                        addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                // Reset for the next key. Counters advance, and isReport and hasTopSort are
                // cleared so they do not leak into the next key.
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                fileContext.isReport = false;
                hasTopSort = false;
                dealProgress();
            }
        }

    }

    /**
     * 把模版向文件内输出sheet
     */
    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {

        // Turns the workbook JSON bytes into spreadsheet bytes with SpreadUtils.fromJson and
        // writes them as the entry fileName.xls. An IOException is only logged.
        InputStream excelStream = new ByteArrayInputStream(bytes);
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            ZipEntry z = new ZipEntry(fileName + ".xls");
            zipOutputStream.putNextEntry(z);
            zipOutputStream.write(excelBytes);
        } catch (IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
        } finally {
            try {
                if (excelStream != null) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
            }
        }
    }


    /**
     * 下载压缩文件
     *
     * @param oo
     * @param fileInfo
     */
    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        // Stores the zip bytes in the temp file cache under the file name plus .zip and returns
        // the URL given by saveAsUrl.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
    }

    /**
     * 获取模板与组织对应后的的报表key
     *
     * @param fyPeriodPairs
     * @param tempReportInfo
     * @param fileInfo
     * @param number
     * @param strs
     * @return
     */
    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
        // Decides whether a key belongs to the current sheet item and returns its year-period
        // pair. For the default and RPA sources, the template must be allocated to the org. Mode 0
        // then compares the template number with the item; other modes compare the key's org id.
        int index = getPageSourceEnum().getIndex();
        if (index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) {
            // 模板未分发给该组织时不导出
            if (!isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
                return null;
            }
        }

        String tempNum = temp.getString(NUMBER);
        if ("0".equals(excelfiletype)) {
            if (!tempNum.equals(number)) {
                return null;
            }
        } else {
            if (!String.valueOf(strs[2]).equals(number)) {
                return null;
            }
        }
        // Registers the item with count 0 so getSheetInfo can add to it. Only keys that passed the
        // checks above reach this line.
        fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
        FYPeriodPair currenctfp = null;
        // 需要组织--年期间的报表
        for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
            // A pair matches when its key equals key parts 0 and 1 joined by a pipe; no match
            // returns null.
            if (fyPeriodPair.getKey().equals(strs[0] + "|" + strs[1])) {
                currenctfp = fyPeriodPair;
                break;
            }
        }
        return currenctfp;
    }

    /**
     * True only when the template has a non-empty set of allocated org ids that contains the org.
     * A template with no allocation entry counts as not allocated.
     */
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        Set<Long> orgIds = map.get(Long.valueOf(tempId));
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        return orgIds.contains(orgId);
    }

    /**
     * Consolidation mode. When set, initProcessMember uses the CSTE process and getReportQFilter
     * the CSTE report type. Otherwise the current process and the normal report type are used.
     */
    boolean isCsl = true;
    /**
     * Model id shared by all queries; set before initService.
     */
    long modelId = 0;

    /**
     * 初始化流程成员
     *
     * @param org
     * @param map
     */
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        // Resolves the process tree member for the export and stores it in process. Loaded rows
        // are cached in the given map by number, so the lookup runs once per number as long as it
        // finds a row.
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }

        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter(MODEL, "=", modelId);
            QFilter filter2 = new QFilter(NUMBER, "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    /**
     * Currency chosen in the view. EC and DC are resolved per org in getCommonFilter and
     * getExitReportMap; other numbers are used as they stand.
     */
    DynamicObject cyObj_view = null;
    String rptType = null;

    /**
     * Reached only when isCsl is false; process must already hold a member.
     */
    private String getRealProcess() {
        return process.getString(NUMBER);
    }

    /**
     * 初始化sheet页头
     *
     * @param tempReportInfo    所有报表导出所需要的信息
     * @param fileInfo          文件信息缓存
     * @param buildSheetContext 模板、期间、组织
     * @return 该sheet其他页信息
     */
    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo, BuildSheetContext buildSheetContext) {
        // Computes the sheet name and JSON position for one key. The first sheet of a file also
        // sets the file name, and repeated sheet names get a counter suffix. JQ exports also
        // record which file an org, year, period and data type went to.
        Pair<String, String> p = getFileSheetName(getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()), fileInfo.getReportDataType());
        if (fileInfo.getSheetIndex() == 0) {
            fileInfo.setFileName(p.p1);
        }
        int index1 = 0;
        int index2 = 0;
        // Position rule. Mode 2 uses the running sheet index of the file. Mode 1 uses the org's
        // position in orgIds plus the sheets already written for that org. Other modes use the
        // template's position in numSeqList plus the sheets already written for it; for example,
        // the second template with 0 earlier sheets gives 1.
        if ("2".equals(excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(excelfiletype)) {
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        } else {
            // 严格按照用户选择模板顺序
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString(NUMBER));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        }
        // The first use of a name stores 0 and leaves the name bare; later uses store 1, 2 and
        // give Balance(1), Balance(2).
        if (fileInfo.getSheetNameMap().containsKey(p.p2)) {
            fileInfo.getSheetNameMap().put(p.p2, fileInfo.getSheetNameMap().get(p.p2) + 1);
        } else {
            fileInfo.getSheetNameMap().put(p.p2, 0);
        }
        String sheetName = p.p2 + (fileInfo.getSheetNameMap().get(p.p2) == 0 ? "" : ("(" + fileInfo.getSheetNameMap().get(p.p2) + ")"));
        if (null != fileInfo.getFileName()) {
            // Key orgId@year number@period number@report data type. A later file for the same key
            // overwrites the entry.
            if (isJQExport) {
                fileNm2OrgMap.put(buildSheetContext.getCurrentOrg().getLong("id") + "@" + buildSheetContext.getCurrenctfp().getFy().getString(NUMBER) + "@" + buildSheetContext.getCurrenctfp().getPeriod().getString(NUMBER) + "@" + fileInfo.getReportDataType(), fileInfo.getFileName());
            }
        }
        // Index, display name and file name for addSheet2JSONWorkBook and writeJson.
        return new SheetInfo(index1, sheetName, fileInfo.getFileName());
    }

    /**
     * Naming rules. fileruleStr and sheetruleStr are texts with placeholder words; filetxt and
     * sheettxt replace the word txt.
     */
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;

    /**
     * 获取文件名和sheet名称
     */
    public Pair<String, String> getFileSheetName(String key, String reportDataType) {
        // Builds the file name and sheet name from a key made by getSheetKey. Without a rule,
        // fixed patterns apply per mode. With a rule, the placeholder words in the rule text are
        // replaced one after another by key parts, the view currency and, for JQ exports, org
        // mapping values.
        String sheetName = "";
        String fileName = "";
        String[] keys = key.split("\\|");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Simple names from key parts. Mode 2 gives orgnumber_templatename, mode 1
        // yearname_periodname_templatename, and others yearname_periodname_orgnumber.
        if (StringUtils.isEmpty(fileruleStr)) {     // 以下为简单规则
            if ("2".equals(excelfiletype)) {  // 组织
                fileName = keys[2] + "_" + keys[1];
            } else if ("1".equals(excelfiletype)) { // 年期间
                fileName = keys[7] + "_" + keys[9] + "_" + keys[1];
            } else {
                fileName = keys[7] + "_" + keys[9] + "_" + keys[2];
            }
        } else {    // 以下为复杂规则设置
            // The defined template number and name win over the key's number and name when they
            // are not empty.
            fileName = fileruleStr.replace("reportnumber", rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            fileName = fileName.replace("reportname", rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            fileName = fileName.replace("orgnumber", keys[2]);
            fileName = fileName.replace("orgname", keys[3]);
            fileName = fileName.replace("orgcode", keys[4]);
            fileName = fileName.replace("orgsimplename", keys[5]);
            fileName = fileName.replace("yearnumber", keys[6]);
            fileName = fileName.replace("yearname", keys[7]);
            fileName = fileName.replace("periodnumber", keys[8]);
            fileName = fileName.replace("periodname", keys[9]);
            // systemtime is the current date formatted as yyyyMMdd.
            fileName = fileName.replace("systemtime", sdf.format(new Date()));
            fileName = fileName.replace("currencynumber", cyObj_view.getString(NUMBER));
            fileName = fileName.replace("currencyname", cyObj_view.getString("name"));
            fileName = fileName.replace("txt", StringUtils.isEmpty(filetxt) ? "" : filetxt);
            fileName = fileName.replace("tempcatalog", keys[10]);

            // JQ mappings are keyed by the org number from key part 2, plus @ and the report data
            // type. Without an entry, the interface placeholders stay unchanged.
            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }

            }
        }
        // Simple sheet names: mode 2 uses year name plus period name, mode 1 the org number, and
        // other modes the defined name or else the template name.
        if (StringUtils.isEmpty(sheetruleStr)) {
            if ("2".equals(excelfiletype)) {  // 组织
                sheetName = keys[7] + keys[9];
            } else if ("1".equals(excelfiletype)) { // 年期间
                sheetName = keys[2];
            } else {
                sheetName = rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]);
            }
        } else {

            // Same placeholder set as the file name, using sheettxt for txt.
            sheetName = sheetruleStr.replace("reportnumber", rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            sheetName = sheetName.replace("reportname", rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            sheetName = sheetName.replace("orgnumber", keys[2]);
            sheetName = sheetName.replace("orgname", keys[3]);
            sheetName = sheetName.replace("orgcode", keys[4]);
            sheetName = sheetName.replace("orgsimplename", keys[5]);
            sheetName = sheetName.replace("yearnumber", keys[6]);
            sheetName = sheetName.replace("yearname", keys[7]);
            sheetName = sheetName.replace("periodnumber", keys[8]);
            sheetName = sheetName.replace("periodname", keys[9]);
            sheetName = sheetName.replace("systemtime", sdf.format(new Date()));
            sheetName = sheetName.replace("currencynumber", cyObj_view.getString(NUMBER));
            sheetName = sheetName.replace("currencyname", cyObj_view.getString("name"));
            sheetName = sheetName.replace("txt", StringUtils.isEmpty(sheettxt) ? "" : sheettxt);
            sheetName = sheetName.replace("tempcatalog", keys[10]);

            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }

            }
        }
        return Pair.onePair(fileName, sheetName);
    }

    /**
     * Pipe-joined key read by getFileSheetName: 0 template number, 1 template name, 2 org number,
     * 3 org name, 4 org code, 5 simple name, 6 year number, 7 year name, 8 period number, 9 period
     * name, 10 template catalog name.
     */
    protected String getSheetKey(DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        return temp.getString(NUMBER) + SPLITSTR + temp.getString("name") + SPLITSTR
                + currentOrg.getString(NUMBER) + SPLITSTR + currentOrg.getString("name") + SPLITSTR + currentOrg.getString("orgcode") + SPLITSTR + currentOrg.getString("simplename") + SPLITSTR
                + currenctfp.getFy().getString(NUMBER) + SPLITSTR + currenctfp.getFy().getString("name") + SPLITSTR + currenctfp.getPeriod().getString(NUMBER) + SPLITSTR + currenctfp.getPeriod().getString("name") + SPLITSTR
                + temp.getString("templatecatalog.name");
    }

    /**
     * 往JSONWorkBook添加JSONSheet数据
     *
     * @param sheetInfo，包含sheet下标和sheet名称
     * @param spreadjson
     * @param cellValues，sheet所有单元格数据（包括指标，公式）
     * @param out 输出文件流
     *
     */
    public void addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, SXSSFWorkbook workbook) {
        // Decodes the template spread JSON, renames and re-indexes each sheet in it, fills the
        // cell values and streams the result. Any error is only logged.
        try {
            // Base64 first, then gzip, then UTF-8 text.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), StandardCharsets.UTF_8);
            // OrderedField keeps the key order of the stored JSON, so writeJson emits root
            // properties and sheets in template order.
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                // Offsets the template's own sheet index by the sheet position; for example,
                // position 3 and template index 0 give 3.
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                setSheetValue(sheet, cellValues);
            }
            // writeJson writes the root header only for index 0 or for the first sheet of a file.
            writeJson(obj, out, sheetInfo.getIndex());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 填充单元格值到sheet中
     *
     * @param sheet
     * @param values
     */
    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        // Writes values into the template's dataTable. p1 entries only update cells that already
        // exist, while p2 entries create missing rows and cells. Float areas are rebuilt first.
        // Afterwards, formulas containing fetch functions are removed so those cells keep the
        // exported value, and zero Integer values are hidden for template-based sheets.
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        // Without a dataTable nothing is written, and the float flag and floatarea cache entry are
        // left as they are.
        if (dataTable == null) {
            return;
        }

        // 存在浮动区时先按浮动结果重排行列
        if (fileContext.isFloat) {
            // 有删除的行列时清空全部原值
            Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
            // When the float step deleted rows or columns, all existing values are removed so only
            // the values written below remain.
            if (deleteData != null && !deleteData.isEmpty()) {
                for (Map.Entry<String, Object> r : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> c : ((JSONObject) r.getValue()).entrySet()) {
                        ((JSONObject) c.getValue()).remove(VALUE);
                    }
                }
            }
        }

        // audittrial must be set; its number decides how save-by-dim p1 entries are written.
        boolean isADJE = audittrial.getString(NUMBER).equals("ADJE");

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
            // Save-by-dim: with ADJE every p1 entry is written, otherwise only entries that carry
            // a v key. Other templates always write v, which may be null.
            if (fileContext.isSaveByDim) {
                if (isADJE) {
                    cell.put(VALUE, val.get("v"));
                } else {
                    if (val.containsKey("v")) {
                        cell.put(VALUE, val.get("v"));
                    }
                }
            } else {
                cell.put(VALUE, val.get("v"));
            }
        }
        // p2 carries the computed values. Missing rows and cells are created so values outside the
        // template grid still reach the file.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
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

            //如果公式取得的值和单元格显示的值一样就不填入单元格
            if (!(val.get("v") != null && (cell.get(VALUE) instanceof String && val.get("v") instanceof String)
                    && cell.get(VALUE).toString().trim().equals(val.get("v").toString().trim()))) {
                // Skipped when old and new values are equal strings after trimming. Save-by-dim
                // writes null too, clearing the cell; other templates write only non-null values.
                if (fileContext.isSaveByDim) {
                    cell.put(VALUE, val.get("v"));
                } else {
                    if (val.get("v") != null) {
                        cell.put(VALUE, val.get("v"));
                    }
                }

            }
        }
        // Formula numbers from FormulaConfig. Any formula whose lower-cased text contains one of
        // them counts as a fetch function.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = s -> {
            for (String number : numbers) {
                if (s.contains(number)) {
                    return true;
                }
            }
            return false;
        };
        //把关联公式中包含取数函数的去除
        dataTable.forEach((r, p) -> {
            // Rows or cells stored as JSON null are skipped.
            if (p != null) {
                ((JSONObject) p).forEach((c, v) -> {
                    if (v != null) {
                        Object formula = ((JSONObject) v).get(FORMULA);
                        Object value = ((JSONObject) v).get(VALUE);
                        if (formula != null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))) {
                            // 如果包含取数公式，就删掉
                            ((JSONObject) v).remove(FORMULA);
                        }
                        // 值为0的不展示
                        if (!fileContext.isReport && value instanceof Integer && (int) value == 0) {
                            ((JSONObject) v).remove(VALUE);
                        }
                    }
                });
            }
        });
        // Writes the rebuilt table back under data after a float rebuild.
        if (fileContext.isFloat) {
            data.put("dataTable", dataTable);
        }

        // Float state applies to one sheet only, so both the cached areas and the flag are cleared
        // here.
        ThreadCache.remove("floatarea");
        fileContext.isFloat = false;
    }

    /**
     * 同步浮动区数据
     *
     * @param dataTable spread行列json
     * @return
     */
    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable, JSONObject sheet) {

        // Rebuilds dataTable in place for expanded float areas. Static rows keep their order. Each
        // float area is written at its floated size, copying its unfloated rows and then cloning a
        // pattern row for the extra rows. Rows after the last area are appended and merged ranges
        // are adjusted. Column floats are transposed first and back at the end. Returns the
        // deleted indexes per direction key r or c.
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        // With no cached float areas, nothing is changed and an empty map is returned.
        if (serialStr == null) {
            return deleteDatas;
        }

        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;

        // 列浮动时先转置表格
        dataTable = transposeTable(dataTable, floatAreas);
        //重新建立一张表  把静态行复制
        JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
        // anti_lastEndIndex is the end of the previous area in source rows, lastEndIndex the next
        // free output row before static rows are added, and newFloatSize the total growth of
        // earlier areas.
        int anti_lastEndIndex = 0;
        int lastEndIndex = 0;
        int newFloatSize = 0;

        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList<>(16);

                // Deleted row or column indexes of this area, as strings.
                floatArea.getDeledata().forEach(index -> deleteData.add(String.valueOf(index)));

                // Column areas collect under c and row areas under r, merging with earlier areas
                // of the same direction.
                String key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
            }
            int float_oriendIndex = floatArea.getOriginalendIndex_report();
            int float_oristartIndex = floatArea.getOriginalStartIndex_report();
            // Unfloated size in the report; for example, rows 5 to 7 give 3.
            int rptFloatSize = float_oriendIndex - float_oristartIndex + 1;
            // 取不到浮动区结束行时改用起始行
            JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
            // Pattern row for extra floated rows: the area's last row, or its first row when the
            // last is missing.
            if (copyRow == null) {
                copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
                if (copyRow == null) {
                    // When neither the end row nor the start row of the area exists, the table is
                    // transposed back and left as it was. Only the deletions collected so far are returned.
                    transposeTable(dataTable, floatAreas);
                    return deleteDatas;
                }
            }
            // Serialized once so every extra row is an independent copy.
            String copyRowJson = copyRow.toJSONString();
            int fixIndex = 0;
            int lastati_row = 0;
            for (Entry<String, Object> entry : dataTable.entrySet()) {
                int anti_row = Integer.parseInt(entry.getKey());
                // Number of missing row keys between this row and the previous one; for example,
                // rows 2 then 5 give 2. The gaps are kept in the output.
                int diff_sum = ((anti_row - lastati_row - 1) > 0) ? (anti_row - lastati_row - 1) : 0;
                lastati_row = anti_row;
                // 如果是静态区，补充到新的表头
                if ((anti_row < float_oristartIndex - newFloatSize && anti_row > anti_lastEndIndex) || (anti_row == 0 && anti_lastEndIndex == 0)) {
                    // Static row between the previous area and this one, shifted by the output
                    // already written.
                    copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), entry.getValue());
                    fixIndex = fixIndex + 1 + diff_sum;
                    // 如果是浮动区，按浮动后的行数补充，超出原浮动区的行复制浮动区末行
                } else if (anti_row == float_oristartIndex - newFloatSize) {
                    // Start row of this area: floatSize rows are written from here.
                    fixIndex += diff_sum;
                    int index = lastEndIndex + fixIndex;
                    // Example: an area of rows 3 to 4 floated to 5 rows writes rows 3 and 4 as
                    // they are, then three clones of the pattern row.
                    for (int i = 0; i < floatArea.getFloatSize(); i++) {
                        // Past the unfloated area the pattern row is cloned. Inside it the row is
                        // kept as is, or the nearest earlier existing row is used when it is
                        // missing.
                        if (anti_row < float_oristartIndex - newFloatSize || anti_row > float_oriendIndex - newFloatSize) {
                            JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
                            copydataTable.put(String.valueOf(index), value);
                        } else {
                            if (dataTable.get(anti_row) == null) {// 该行不存在时取前面最近的一行
                                for (Integer j = anti_row; j >= 0; j--) {
                                    if (dataTable.get(j) != null) {
                                        copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
                                        break;
                                    }
                                }
                            } else {
                                // 浮动区内容保留原内容
                                copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                            }
                            anti_row++;
                        }
                        index++;
                    }
                }
            }
            // Growth of this area is added to the running total; for example, a 3-row area floated
            // to 5 adds 2.
            newFloatSize += floatArea.getFloatSize() - rptFloatSize;
            // End of this area in source coordinates after subtracting growth. Rows beyond it
            // count as static for the next area or the tail.
            anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
            // Output rows used so far: static rows plus the floated area.
            lastEndIndex += fixIndex + floatArea.getFloatSize();
        }

        // 调整合并单元格
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        // Merged cell ranges in the sheet's spans are shifted for the same float areas.
        Object spansObj = sheet.get("spans");
        fservice.doAdjust(spansObj);

        int endFixIndex = 0;

        // 复制最后一个浮动区之后的行
        int lastati_row = 0;
        // Tail rows after the last area are appended as copies, again keeping gaps. With
        // anti_lastEndIndex 0, every row is appended.
        for (Entry<String, Object> entry : dataTable.entrySet()) {
            int anti_row = Integer.parseInt(entry.getKey());
            int diff_sum = ((anti_row - lastati_row - 1) > 0) ? (anti_row - lastati_row - 1) : 0;
            lastati_row = anti_row;
            if ((anti_row > anti_lastEndIndex) || anti_lastEndIndex == 0) {
                copydataTable.put(String.valueOf(lastEndIndex + endFixIndex + diff_sum), JSONObject.parseObject(entry.getValue().toString(), Feature.OrderedField));
                endFixIndex = endFixIndex + 1 + diff_sum;
            }
        }
        // 转置回去
        copydataTable = transposeTable(copydataTable, floatAreas);

        // 补充数据，用于返回
        dataTable.clear();
        // Contents are swapped into the caller's object so setSheetValue keeps using the same
        // reference.
        dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * 转置表格
     *
     * @param dataTable 行展示的：｛ 0:{0:{value:核算主体,number:Entity}}, 1:{0:{value:核算主体,number:Entity}} ｝
     * @return 列展示的dataTable（交换 0:, 1:等）
     */
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Swaps row and column keys when the first float area floats by column, then orders the
        // new row keys numerically; otherwise the table is returned untouched. Example: {0:{2:x}}
        // becomes {2:{0:x}}. The input object is rewritten in place and also returned.
        if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
            JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
            for (Entry<String, Object> rowEntry : dataTable.entrySet()) {
                for (Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {

                    Object o = transPoseTable.get(colEntry.getKey());
                    if (o != null) {
                        ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                    } else {
                        JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
                        transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                        transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                    }
                }
            }

            // List方式排列
            ArrayList<String> keys = new ArrayList<>(16);
            keys.addAll(transPoseTable.keySet());

            // 按数字顺序排列后转json
            keys.sort(Comparator.comparing(Integer::valueOf));
            // Ordered object, so keys keep numeric order, for example 2 before 10, rather than
            // string order.
            JSONObject sortdataTable = new JSONObject(true);
            for (String key : keys) {
                sortdataTable.put(key, transPoseTable.get(key));
            }
            dataTable.clear();
            dataTable.putAll(sortdataTable);
        }
        return dataTable;
    }


    /**
     * 流式写入json
     *
     * @param allSheetObj
     * @param out
     * @param index
     * @throws IOException
     */
    protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {

        // Streams one sheet's JSON as part of the file's workbook JSON. The first call per file
        // writes every root property except sheets and opens the sheets object. Later calls only
        // add a comma and their sheet entries, and doMultiExport closes both objects.
        JSONObject sheets = allSheetObj.getJSONObject("sheets");
        boolean first = true;

        try {
            StringBuilder sb = new StringBuilder();
            // The setTag marker in ThreadCache records that the header has been written;
            // doMultiExport clears it per file.
            if (index == 0 || ThreadCache.get("setTag") == null) {
                ThreadCache.put("setTag", "1");
                // Sheet tabs are switched on in the exported workbook.
                allSheetObj.put("tabStripVisible", true);
                sb.append('{');
                for (Entry<String, Object> en : allSheetObj.entrySet()) {
                    if ("sheets".equals(en.getKey())) {
                        continue;
                    }
                    if (first) {
                        first = false;
                    } else {
                        sb.append(',');
                    }
                    sb.append("\"").append(en.getKey()).append("\"").append(':');
                    if (en.getValue() instanceof JSONObject) {
                        sb.append(((JSONObject) en.getValue()).toJSONString());
                    } else {
                        sb.append(JSONObject.toJSONString(en.getValue()));
                    }
                }
                sb.append(",\"sheets\":{");
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(",".getBytes(StandardCharsets.UTF_8));
            }

            first = true;
            for (Entry<String, Object> en : sheets.entrySet()) {

                JSONObject sheet = (JSONObject) en.getValue();
                // Context menu on and protection off for every exported sheet.
                sheet.put("allowContextMenu", true);
                sheet.put("isProtected", false);
                if (first) {
                    first = false;
                } else {
                    out.write(",".getBytes(StandardCharsets.UTF_8));
                }

                String s = "\"" + en.getKey() + "\":" + sheet.toJSONString();
                out.write(s.getBytes(StandardCharsets.UTF_8));
            }

        } catch (IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
        }
    }

    /**
     * Model number used as the cube in queries, contexts and suppliers.
     */
    String cube = null;

    /**
     * Set when a saved report's base points carry a top setting order. initWeavingReport then
     * renders from the template and clears the flag after each key.
     */
    protected boolean hasTopSort = false;

    /**
     * Same as the full version, with no saved report supplied for keep-setting data units.
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo) {
        return getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, null);
    }

    /**
     * 获取sheet的所有单元格数据
     *
     * @param spreadModel
     * @param temp
     * @param currenctfp
     * @param currentOrg
     * @param report
     * @param sheetInfo
     * @return sheet的所有单元格数据
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo, DynamicObject curreport) {

        // Builds the values for one sheet in this order: data unit, period and year placeholders,
        // scene, float expansion, clear entries, data refresh, permission masking, newrptinfo
        // formulas, sequence columns, then unit conversion. Returns clear entries first and cell
        // values second. tmpDataunit, divisor, scene, cyDy and fileContext change on the way.
        tmpDataunit = viewDataunit;
        if (getViewDataunit() == 1) {
            // 获取已保存的报表单位
            tmpDataunit = (Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            // Keep-setting exports take the unit stored with the saved report, or the template's
            // when the report has no data.
            if (isKeepSomeSetting() && curreport != null) {
                SpreadManager old;
                if (curreport.getString("data").isEmpty()) {
                    old = getSpreadModel(temp, currentOrg, currenctfp);
                } else {
                    old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
                }
                tmpDataunit = (Integer) old.getBook().getSheet(0).getUserObject("dataunit");
            }
            // For example, unit 2 gives divisor 100.
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));
        }

        // 替换当前期间、上期
        initCellPeriod(spreadModel, currenctfp.getPeriod().getString(NUMBER));
        // 替换当前年、上年
        initCellYear(spreadModel, currenctfp.getFy().getString(NUMBER));
        // 刷新维度信息
        initSceneDy();

        // Floats the areas and may set fileContext.isFloat, which setSheetValue uses later.
        autoFloat(currentOrg.getLong("id"), currentOrg.getString(NUMBER), spreadModel, temp, currenctfp);
        // 收集需要清空的单元格
        List<Map<String, Object>> clearValues = clearMdDataDomainValue(spreadModel);

        // 刷新表格内容，维度过滤用
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);
        // Fills cells from the cube with org and period relation suppliers.
        new ReportDataRefleshService().reflesh(spreadModel, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString(NUMBER)), new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString(NUMBER), currenctfp.getPeriod().getString(NUMBER)));
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        // Status query over org, scene, year and period, used by NoPermAccess on the model.
        QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
        addCommonDims(queryInfo, currenctfp, currentOrg);
        BizStatusContext bsCTX = new BizStatusContext(queryInfo);
        NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
        noPermAccess.encryptedSpreadModel(spreadModel);

        // Currency number for the calculation context from TransMemberUtil; the second result
        // element is used.
        String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString(NUMBER), cyObj_view.getString(NUMBER), 0L, 0L).p2;

        ICalContext ctx = new CalContext(cube, // 模型编码
                currentOrg.getString(NUMBER), // 单位的编码
                currenctfp.getFy().getString(NUMBER), // 年的编码
                currenctfp.getPeriod().getString(NUMBER), // 期间的编码
                scene.getString(NUMBER), // 场景的编码
                cyNum // 币种的编码
        );
        // Template id passed to the formulas as a context property.
        ctx.setProperty("templateId", temp.getId());
        initRptInfoFormulaV2Model(effectiveSheet, ctx);

        AutoFloatUtil.reGenerateSeqCol(spreadModel);

        // 按CM015参数清除零值
        if (this instanceof NewReportMultiExportServiceV0) {
            // Zero clearing by model parameter CM015 runs only for NewReportMultiExportServiceV0
            // instances.
            clearZeroValue_CM015(effectiveSheet);
        }
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // p1 holds values of report-info formulas; p2 holds cells whose formula contains acct,
        // which are added to the clear list.
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(temp, effectiveSheet, currenctfp.getFy(), currenctfp.getPeriod(), report, currentOrg);
        // All cell values of the sheet, extended below with the formula-derived values.
        List<Map<String, Object>> cellValues = effectiveSheet.createClientValues_All(false);
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);

        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        // 处理行列全部按科目、单位类型等数据单位转换
        if (scale == -1) {
            // 科目精度优先
            Map<String, Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(effectiveSheet);
            // With scale -1, cells that have an account precision are converted with that
            // precision and removed from the general set, so they are not divided twice.
            needChangeUnitCells.removeAll(needAccountUnitCells.keySet());
            dealDataUnit(cellValues, needAccountUnitCells);
        }
        // Remaining cells use the fixed scale or the currency precision.
        dealDataUnit(cellValues, needChangeUnitCells);

        if (isJQExport) {
            //记录浮动区的行列，方便后续处理nexus
            if (isExportINI) {

                // Float ranges are recorded once per org number and sheet name.
                if (!nexusMap.containsKey(currentOrg.getString(NUMBER) + "|" + sheetInfo.getSheetName())) {
                    addNexusData(currentOrg.getString(NUMBER), sheetInfo.getSheetName(), spreadModel);
                }
            }
            if (isExportXml) {
                Set<String> enumCells = getEnumTypeCells(spreadModel, effectiveSheet);
                dealDataUnit4Csv(cellValues, enumCells);
            }
        }
        // clearValues first and cellValues second, matching setSheetValue's p1 and p2.
        return Pair.onePair(clearValues, cellValues);
    }

    /**
     * Picks the model for a sheet. A saved report with data is deserialized. If a base point has a
     * top setting order, the template model is used instead; otherwise the report model's filter
     * is rebuilt for the current org and period. Without saved data the template model is used.
     */
    protected SpreadManager getSpreadManager(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report) {
        SpreadManager spreadModel;
        if (report != null && StringUtils.isNotEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
            for (PositionInfo ps : spreadModel.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : ps.getBasePoints()) {
                    if (!basePoint.getTopSettingOrder().isEmpty()) {
                        // break leaves only the inner loop; the flag stays set for the rest of the
                        // key.
                        hasTopSort = true;
                        break;
                    }
                }
            }
            if (hasTopSort) {
                spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
            } else {
                isReport = true;
                // The stored filter is discarded so initSpreadFilter builds a new one instead of
                // only swapping audit-trail and process members.
                spreadModel.setFilter(null);
                initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
            }
        } else {
            isReport = false;
            spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
        }
        return spreadModel;
    }

    /**
     * When model parameter CM015 is on, sets cells holding a BigDecimal equal to zero to null;
     * compareTo treats 0 and 0.00 alike.
     */
    private void clearZeroValue_CM015(Sheet effectiveSheet) {
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            effectiveSheet.iteratorCells(cell -> {
                Variant v = cell.getVariant();
                if (v.getValue() instanceof BigDecimal
                        && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                    cell.setValue(null);
                }
            });
        }
    }

    /**
     * Common dimensions for the status query: org, scene (loaded here if needed), year and period.
     */
    private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair currenctfp, DynamicObject currentOrg) {

        queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), currentOrg.getLong("id"), currentOrg.getString(NUMBER));
        // 补充场景成员
        initSceneDy();
        queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString(NUMBER));
        queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), currenctfp.getFy().getLong("id"), currenctfp.getFy().getString(NUMBER));
        queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), currenctfp.getPeriod().getLong("id"), currenctfp.getPeriod().getString(NUMBER));
    }

    /**
     * True for EC or DC, or when the view currency number equals the org's currency number. An
     * exception during the check is logged and gives false.
     */
    public boolean isEC(DynamicObject orgDy) {
        try {
            if (cyObj_view.getString(NUMBER).equals("EC") || cyObj_view.getString(NUMBER).equals("DC")) {
                return true;
            } else if (!cyObj_view.getString(NUMBER).equals(orgDy.getString("currency.number"))) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            log.error(ex);
        }
        return false;
    }

    /**
     * For every base point of every area, stores the dynamic and unfloated ranges as
     * FloatAreaInfo, sorted by their natural order, under orgNumber|sheetName.
     */
    private void addNexusData(String orgNumber, String sheetName, SpreadManager spreadModel) {
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
        for (PositionInfo positionInfo : postionInfoSet) {
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String dynaRange = basePointInfo.getDynaRange();
                String originalDynaRange = basePointInfo.getOriginalDynaRange();
                floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
            }
        }
        Collections.sort(floatAreaInfos);
        nexusMap.put(orgNumber + "|" + sheetName, floatAreaInfos);
    }

    /**
     * 获取所有需要数据转换的单元格
     * ①多维数据区单元格②浮动区所在行的单元格
     *
     * @param spreadModel
     * @param effectiveSheet
     * @return
     */

    public Set<String> getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {
        // Cells to divide by the data unit, keyed row@col. The set holds data-domain cells of
        // default or currency type. Unless scale is -1, it also holds cells in float-area rows
        // that are numeric with default type or of currency type.
        Set<String> needChangeUnitCells = new HashSet<>(16);
        // ①
        effectiveSheet.iteratorCells(cell1 -> {
            if (cell1.isMdDataDomain()) {
                DataTypeEnum dataType1 = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell1, spreadModel, dataTypeMap);
                if (DataTypeEnum.DEFAULT == dataType1 || DataTypeEnum.CURRENCY == dataType1) {
                    needChangeUnitCells.add(cell1.getRow() + "@" + cell1.getCol());
                }
            }
        });
        // ②
        if (scale != -1) {

            for (PositionInfo posinfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (posinfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        for (Cell cell : effectiveSheet.getRow(i)) {
                            Variant value = cell.getVariant();
                            DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                            // 只处理数值类型
                            if ((value.isNumeric() && DataTypeEnum.DEFAULT == dataType) || DataTypeEnum.CURRENCY == dataType) {
                                // Currency cells are taken even when not numeric; dealDataUnit
                                // later converts only Number values.
                                needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
                            }
                        }
                    }
                }
            }
        }
        // Clears this ThreadCache entry before returning.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        return needChangeUnitCells;
    }

    /**
     * Maps row@col of data cells to the precision of their account, read from
     * CurrencyScaleHandler. Accounts without a precision are left out. The table stores -1 as a
     * placeholder before the lookup.
     */
    public Map<String, Integer> getNeedAccountChangeUnitCells(Sheet effectiveSheet) {
        // rc-num-scale
        Table<String, String, Integer> rc2Num2Scales = HashBasedTable.create();
        effectiveSheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && null != cell.getMemberFromUserObject()) {
                for (IDimMember member : cell.getMemberFromUserObject()) {
                    // 只需要处理科目
                    if (member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber())) {
                        rc2Num2Scales.put(cell.getRow() + "@" + cell.getCol(), member.getNumber(), -1);
                    }
                }
            }
        });
        Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId, rc2Num2Scales.columnKeySet());

        Map<String, Integer> rc2Scales = new HashMap<>(16);
        for (Entry<String, Integer> entry : account2Scales.entrySet()) {
            if (entry.getValue() != null) {
                // 因为目前只有科目数据源一个维度所以这里可以直接这么取
                Map<String, Integer> columns = rc2Num2Scales.column(entry.getKey());
                // Every cell of that account gets its precision.
                for (Entry<String, Integer> colEntry : columns.entrySet()) {
                    rc2Scales.put(colEntry.getKey(), entry.getValue());
                }
            }
        }
        return rc2Scales;
    }


    /**
     * Cells of enumeration type, from data domains and from float-area rows, keyed row@col.
     */
    protected Set<String> getEnumTypeCells(SpreadManager spreadModel, Sheet sheet) {
        Set<String> enumCells = new HashSet<>(16);

        // ①
        sheet.iteratorCells(cell1 -> {
            if (cell1.isMdDataDomain()) {
                DataTypeEnum dataType1 = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell1, spreadModel, dataTypeMap);
                if (DataTypeEnum.ENUMTP == dataType1) {
                    enumCells.add(cell1.getRow() + "@" + cell1.getCol());
                }
            }
        });
        // ②
        for (PositionInfo posinfo : spreadModel.getAreaManager().getPostionInfoSet()) {
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    for (Cell cell : sheet.getRow(i)) {
                        if (cell.isMdDataDomain()) {
                            DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap);
                            if (DataTypeEnum.ENUMTP == dataType) {
                                enumCells.add(cell.getRow() + "@" + cell.getCol());
                            }
                        }
                    }
                }
            }
        }
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        return enumCells;
    }

    /**
     * Calculates only newrptinfo formulas and ignores their errors. Then, in cells whose formula
     * mentions template.data, it inserts the data unit word right after the first formula
     * argument; for example, argument Unit: with unit 3 gives Unit: followed by the word for
     * thousand.
     */
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
        ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")), error -> {
        });
        String unitName = getDataUnitStr();
        effectiveSheet.iteratorCells(cell -> {
            String formula = cell.getFormula();
            if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
                try {
                    FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
                    // First argument without quotes; it is located in the cell text and the unit
                    // word is inserted after it.
                    String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
                    String cellValue = (String) cell.getValue();
                    cellValue = cellValue.replaceFirst(s, s + unitName);
                    cell.setValue(cellValue);
                } catch (Exception e) {
                    log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_204", "fi-bcm-formplugin"));
                }
            }
        });

    }

    /**
     * Does nothing here; getOlapValue calls it for XML exports with the enumeration cells.
     */
    protected void dealDataUnit4Csv(List<Map<String, Object>> cellValues, Set<String> enumCells){}
    /**
     * 数据单位转换
     *
     * @param cellValues：所有单元格数据
     * @param needChangeUnitCells：需要数据转换的单元格下标
     */
    public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
        // Divides numeric values of the listed cells by divisor with HALF_UP rounding. With a
        // fixed scale it marks each result with s = 1. With scale -1 the precision is the currency
        // precision plus tmpDataunit. Example: 123456789 with divisor 1000 and scale 2 gives
        // 123456.79.
        if (scale > 0) {
            newscaleStr = ".";
            for (int i = 0; i < scale; i++) {
                newscaleStr += "0";
            }
        }
        int defaultScale = 2;
        // Currency precision of scene and cyDy in this cube, plus the unit exponent so shifted
        // digits are kept; for example, 2 + 3 gives 5 places.
        if (scale == -1) {
            try {
                defaultScale = CurrencyScaleHandler.getCurrencyScale(scene.getString(NUMBER), cyDy.getString(NUMBER), cube);

                defaultScale = defaultScale + tmpDataunit;
            } catch (Exception e) {
                // On failure the default precision 2 is kept.
                log.error("getSceneCYSacle");
            }
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            // Only Number values are changed; strings and nulls pass through.
            if ((value instanceof Number) && needChangeUnitCells.contains(key)) {
                BigDecimal val = new BigDecimal(value.toString());
                if (scale == -1) {
                    BigDecimal newval = val.divide(divisor, defaultScale, RoundingMode.HALF_UP);
                    cell.put("v", newval);
                } else {
                    BigDecimal newval = val.divide(divisor, scale, RoundingMode.HALF_UP);
                    cell.put("v", newval);
                    // 标记为已转换后的值
                    cell.put("s", 1);

                }
            }
        }
    }

    /**
     * 数据单位转换
     *
     * @param cellValues：所有单元格数据
     * @param needChangeUnitCells：需要数据转换的单元格下标与精度
     */
    public void dealDataUnit(List<Map<String, Object>> cellValues, Map<String, Integer> needChangeUnitCells) {
        // Account-precision conversion, used only with scale -1. Each listed cell is divided by
        // divisor and rounded to its account's precision, skipping cells whose precision is -1.
        // Any exception stops the loop and is logged.
        if (scale == -1) {
            try {
                for (Map<String, Object> cell : cellValues) {
                    Object value = cell.get("v");
                    String key = cell.get("r").toString() + "@" + cell.get("c").toString();
                    if ((value instanceof Number) && needChangeUnitCells.containsKey(key)) {
                        BigDecimal val;
                        if (value instanceof BigDecimal) {
                            val = (BigDecimal) value;
                        } else {
                            val = new BigDecimal(value.toString());
                        }
                        Integer ascale = needChangeUnitCells.get(key);
                        if ((scale == -1) && (ascale != -1)) {
                            BigDecimal newval = val.divide(divisor, ascale, RoundingMode.HALF_UP);
                            cell.put("v", newval);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("setAccountScale");
            }
        }
    }


    /**
     * Entries that set cells to null. With save-by-dim it adds every cell inside each area range
     * and each base point's dynamic range. Then, for sheet 0, it adds every column of empty rows
     * and every null cell up to the column count. The pass repeats once per sheet in the book.
     */
    private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
        List<Map<String, Object>> eValues = new ArrayList<>(10);
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {

            // 按维度保存时清空区域内的单元格
            if (fileContext.isSaveByDim) {
                for (PositionInfo pos : spreadModel.getAreaManager().getPostionInfoSet()) {
                    RangeModel posRange = new RangeModel(pos.getAreaRange());
                    spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                        if (posRange.checkIsInArea(cell)) {
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", cell.getRow());
                            e.put("c", cell.getCol());
                            e.put("v", null);
                            eValues.add(e);
                        }
                    });
                    for (BasePointInfo basePos : pos.getBasePoints()) {
                        RangeModel basePosRange = new RangeModel(basePos.getDynaRange());
                        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                            if (basePosRange.checkIsInArea(cell)) {
                                Map<String, Object> e = new HashMap<>(3);
                                e.put("r", cell.getRow());
                                e.put("c", cell.getCol());
                                e.put("v", null);
                                eValues.add(e);
                            }
                        });
                    }
                }
            }

            Sheet sheet = spreadModel.getBook().getSheet(0);
            for (int row = 0; row < sheet.getMaxRowCount(); row++) {
                List<Cell> tableRow = sheet.getTableRow(row);
                if (tableRow == null || tableRow.isEmpty()) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                } else {
                    if (tableRow != null) {
                        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                            if (tableRow.get(col) == null) {
                                Map<String, Object> e = new HashMap<>(3);
                                e.put("r", row);
                                e.put("c", col);
                                e.put("v", null);
                                eValues.add(e);
                            }
                        }
                    }
                }
            }
        }
        return eValues;

    }

    /**
     * 获取指定组织的下属组织的supplier
     *
     * @param orgId  组织id
     * @param orgNum 组织编码
     * @return 该组织（包含下属组织）的supplier
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum) {
        return new OrgRelaMembSupplier(orgId, orgNum, modelId);
    }

    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        return new OrgECTranSupplier(modelId);
    }


    /**
     * Members resolved by getMember, keyed id#scope; initSpreadFilter also stores default page
     * members here.
     */
    Map<String, IDimMember> membCache = new HashMap<>(16);
    protected static final String ORG_NUMBER = "org_number";
    /**
     * Fields loaded for saved reports; getExitReportMap reads entity, template, year, period and
     * currency from them to build keys.
     */
    public static final String s_props = "id,template.id,template.number,template.name,template.templatecatalog.name," + "reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number," + "period.id,period.number,currency.id,currency.number";
    /**
     * Template fields loaded by getAllTemplate, including sequence for ordering and number for
     * matching.
     */
    public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence," + "effectivedate,status,issavebydim";
    /**
     * Saved report fields needed to render: spread layout, model data and modify time.
     */
    public static final String b_props = "id,spreadjson,data,modifytime";

    /**
     * Groups, templates, orgs and allocation built by getTempReportInfo, read throughout the
     * render.
     */
    protected TempReportInfo tempReportInfo;

    /**
     * 初始化维度信息
     *
     * @param spm
     * @param temp
     * @param orgDy
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        // Sets the filter view of a model for one org and year-period. Without a view, viewpoint
        // members come from the template. Page members come from the collected
        // scene/year/period/currency/org, the process and audit-trail choices, dimNum2Items or
        // template defaults. Property-based pages take the first matching member, and filter
        // dimensions get their first member. With a view, only audit-trail and process members are
        // replaced.
        FilterView spmFilter = spm.getFilter();
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            boolean isViewEntity = false;
            // isViewEntity becomes true when any viewpoint, page or page-property dimension uses
            // the org tree. getCommonFilter then resolves EC/DC to the org's translated currency.
            Predicate<String> testEntity = s -> s.equals("bcm_entitymembertree");
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }
            // Members keyed by member model: scene, year, period, currency and the org.
            JSONObject dims = collectDimensionInfo(orgDy, currenctfp, isViewEntity);
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An org dimension not covered above needs a template default member.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)){
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置！","ReportMultiExportService_1", "fi-bcm-formplugin"));
                    }
                    Member vMemb = v.getMembers().get(0);
                    // Process and audit-trail pages resolve the default member's range, then take
                    // the export's process or audit-trail number.
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m;
                        m = vMemb;

                        member = getMember(m, dim);
                        member.setNumber(process.getString(NUMBER));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m;
                        m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(audittrial.getString(NUMBER));
                    } else {
                        DynamicObject dataSchemeDy = dimNum2Items.get(v.getDimension().getNumber());
                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString(NUMBER));
                            member = getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = getMember(m, dim);
                        }
                    }

                    // Cached under the default member's id#scope, so later getMember calls with it
                    // return the resolved member.
                    membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    //根据成员属性查询过滤成员
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    // When no member matches the properties, the dimension is added with no
                    // member.
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString(NUMBER));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }
            // Filter dimensions are applied after the view is set, because changeFilterDim works
            // on it.
            spm.setFilter(new FilterView(view, page));

            // 按过滤维度更换成员
            initDefaultFirstFilterDomain(temp, spm, orgDy);
        } else {  // 已有过滤视图时只替换审计线索和流程成员
            // With an existing view, members of the audit-trail and process page dimensions are
            // swapped and the rest is left unchanged.
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString("name"), audittrial.getString(NUMBER), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(process.getString("name"), process.getString(NUMBER), null, dimension);
                    dimension.addMember(dimMember);
                }
            }
        }
    }

    /**
     * 按过滤维度的第一个成员更换过滤视图中的成员
     */
    private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {
        // 用于获取成员实体类型
        ORM orm = ORM.create();
        // For every filter dimension with members, takes a copy of the first member and applies it
        // to the filter view and the row/column system values. An org-tree dimension takes the
        // current org. A custom member is resolved by its property to the first matching member.
        // Dimensions without a resolvable member are skipped.
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();

            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);

            // 拷贝一份进行操作，避免影响模板
            FilterDimMember srcm = e.getMembers().get(0);
            // Deep copy through serialization, so the id and name changes below do not touch the
            // template's member.
            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));
            if (!m.isCustom()) {
                // 加载Member
                if (entityNum.equals("bcm_entitymembertree")) {
                    // Org members are replaced with the current org, found by id in the cube.
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(cube, orgDy.getLong("id"));
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }
                IDimMember member = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                member.setId(m.getId());
                long id = member.getId();

                memberDyna.set("id", id);
                memberDyna.set(NUMBER, member.getNumber());
                memberDyna.set("name", member.getName());
                // 更换SpreadManager中的View的Member
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else { // 自定义成员：根据成员属性查询实际成员
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }

                DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
                if (members == null || members.isEmpty()) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();

                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);

                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set(NUMBER, members.get(0).get(NUMBER));
                memberDyna.set("name", members.get(0).get("name"));
                sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            }
        }
    }

    /**
     * 获取指定scope的成员
     *
     * @param m   维度默认成员
     * @param dim 维度
     * @return 指定成员
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        // Resolves a default member by its scope, picking rows by level then dseq. Scopes VALUE_20
        // and VALUE_40 take the first child. VALUE_60 takes the first other member with the same
        // parent. VALUE_90 and VALUE_110 take the first descendant or the member itself, with
        // isleaf true for VALUE_90 and false for VALUE_110. Any other scope uses the member as
        // given. May return null when no row is found.
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        String key = memberid + "#" + scope;
        // Returns a member cached under the same id#scope without querying.
        if (membCache.containsKey(key)) {
            return membCache.get(key);
        }
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) { // 直属下级
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString(NUMBER), dot.getString("name"), dim);
            }
        } else if (scope == RangeEnum.VALUE_60.getValue()) { // 本级
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            if (dot != null) {
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter("id", "!=", memberid);
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            }
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString(NUMBER), dot.getString("simpleName"), dim);
            }
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) { // 明细,最底层明细
            String pLongNum = BusinessDataServiceHelper
                    .loadSingle(m.getId(), m.getDataEntityNumber(), "longnumber").getString("longnumber");

            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName",
                    new QFilter[]{new QFilter("longnumber", "like", pLongNum + '!' + "%")
                            .or("longnumber", "=", pLongNum), // 下级
                                // 或等于自身
                            new QFilter("model", "=", modelId), new QFilter("isleaf", "=",
                            scope == RangeEnum.VALUE_90.getValue())});

            List<String> items = new ArrayList<>();
            new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(),
                    RangeEnum.getRangeByVal(m.getScope()), false, modelId)
                            .matchItems(c -> items.add(c.number));
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString(NUMBER),
                        dot.getString("simpleName"), dim);
            }
        } else { // 其他范围直接使用成员本身

            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        }
        return member;
    }

    /**
     * 查询第一条记录
     *
     * @return
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // First row ordered by level, then dseq, with the result limited to one row; null when
        // there is none.
        DynamicObjectCollection list = QueryServiceHelper.query(getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 收集维度信息
     *
     * @return
     */

    private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        // JSON map from member model to name, number and id of the scene, year, period and
        // currency members. The org is added last under bcm_entitymembertree, so it wins any
        // clash.
        List<DynamicObject> dims = getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        // 为多维表设置各个维度（存储模型编码标识）的全局成员
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString(NUMBER));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }
        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString(NUMBER);
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));
        return dimInfoMap;
    }

    /**
     * 获取各个维度（存储模型编码标识）当前成员对象(包含场景、年、期间、币种)
     *
     * @param currenctfp   --当前年期间
     * @param orgDy        --当前组织
     * @param isViewEntity --模板中是否包含组织维度
     * @return
     */
    private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
        // Scene, year, period and currency for the org and pair. For EC/DC, the currency becomes
        // the org's translated currency when isViewEntity is true, otherwise EC/DC itself. Loaded
        // currencies are cached in cyNumber2Dy, and the chosen one is kept in cyDy.
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        // 获取场景全局成员
        initSceneDy();
        DynamicObject year = currenctfp.getFy();
        DynamicObject period = currenctfp.getPeriod();
        // 获取币种全局成员

        DynamicObject currency;
        if (cyObj_view.getString(NUMBER).equals("EC") || cyObj_view.getString(NUMBER).equals("DC")) {
            String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgDy.getLong("id"),
                    process.getString(NUMBER), cyObj_view.getString(NUMBER), 0L, 0L).p2;
            String cyNumber = isViewEntity ? cyNum : cyObj_view.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null) {
                QFilter f = new QFilter(NUMBER, "=", cyNumber);
                f.and(new QFilter(MODEL, "=", modelId));
                currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties, new QFilter[]{f});
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }
        } else {
            String cyNumber = cyObj_view.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null) {
                currency = BusinessDataServiceHelper.loadSingle(cyObj_view.getLong("id"), "bcm_currencymembertree", selectProperties);
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }
        }
        List<DynamicObject> dys = new ArrayList<>(10);
        cyDy = currency;
        dys.add(scene);
        dys.add(year);
        dys.add(period);
        dys.add(currency);

        return dys;
    }

    /**
     * 初始化场景成员
     */
    protected void initSceneDy() {
        // Loads scene from scene_view once, then lets a scenario override in dimNum2Items replace
        // it on every call. scene_view must be set while scene is null.
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        DynamicObject sceneDy = scene_view;
        if (scene == null)
            scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"), "bcm_scenemembertree", selectProperties);

        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }

    }

    /**
     * @param orgDy
     * @param currenctfp
     * @return 维度编码成员的map
     */
    public Map<String, Pair<String, Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
        // Maps dimension member model to (number, id) for the org and pair, always resolving EC/DC
        // per org, and adds the model under bcm_model.
        Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
        JSONObject dims = collectDimensionInfo(orgDy, currenctfp, true);
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));
        return commonFilterMap;
    }

    /**
     * New model from the template's report data, with its filter view set up.
     */
    public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        // 同步视角和维度成员，默认成员
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, orgDy, currenctfp);
        return spm;
    }

    /**
     * Runs the float expansion for a model. It marks the sheet as floating when any area has
     * extend info or base points, and maps floatdispay to a display pattern. It loads extension
     * report data and caches each base point's direction. Then it floats with the org's supplier
     * and the pair's periods.
     */
    protected void autoFloat(long orgId, String orgNum, SpreadManager sm, TemplateModel templateModel, FYPeriodPair currenctfp) {
        ExtReportViewHandle viewHandle = new ExtReportViewHandle();
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, sm, templateModel, viewHandle);
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                fileContext.isFloat = true;
                break;
            }
        }
        // floatdispay 0 means name, 1 number, 2 name and number, 4 simple name; other values pass
        // null.
        if ("0".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
        } else if ("1".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
        } else if ("2".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
        } else if ("4".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
        } else {
            impl.setFloatDisplayPattern(null);
            modelHandle.setFloatDisplayPattern(null);
        }
        modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum), null);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));
        impl.setPeriodSupplier(new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString(NUMBER), currenctfp.getPeriod().getString(NUMBER)));

        // 标记浮动并缓存浮动方向
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    fileContext.isFloat = true;
                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }

        impl.autoFloat(isCsl, orgNum);
    }

    /**
     * 刷新cell中的CurrentPeriod、LastPeriod字段，更新为当前期间
     *
     * @param spreadModel--模型
     * @param currentPeriod--当前期间
     */
    public void initCellPeriod(SpreadManager spreadModel, String currentPeriod) {
        // Replaces member numbers CurrentPeriod and LastPeriod in the area domains with the actual
        // period and the previous one. The previous period is cached in ThreadCache per period,
        // and the current period is used when there is none.
        String lastPeriod = ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
            Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
            if (opt.isPresent()) {
                return opt.get();
            }
            return null;
        });
        if (lastPeriod == null) {
            lastPeriod = currentPeriod;
        }
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Period")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentPeriod")) {
                                m.setNumber(currentPeriod);
                            } else if (m != null && m.getNumber().equals("LastPeriod")) {
                                m.setNumber(lastPeriod);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新cell中的CurrentYear、LastYear字段，更新为当前年
     *
     * @param spreadModel--模型
     * @param currentYear--当前年
     */
    public void initCellYear(SpreadManager spreadModel, String currentYear) {
        // Year counterpart: CurrentYear and LastYear become the current and previous year number,
        // falling back to the current year.
        String lastYear = ThreadCache.get(currentYear + "'s last year", () -> {
            Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
            if (opt.isPresent()) {
                return opt.get();
            }
            return null;
        });
        if (lastYear == null) {
            lastYear = currentYear;
        }
        Iterator<Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while (it.hasNext()) {
            Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建在模板基础上需要重新构造的数据，如：rpt函数获取到的数据 （如rptinfo）
     *
     * @param tmplModel
     * @param sheet
     * @param year
     * @param period
     * @return pair.p1 该sheet下包含rpt函数内容数据，pair.p2 公式中包含acct的单元格
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(TemplateModel tmplModel, Sheet sheet, DynamicObject year, DynamicObject period, DynamicObject report, DynamicObject currentOrg) {

        // Walks formula cells. rpt formulas, newrpt formulas and the unit, date and currency weave
        // formulas yield display text for the first list. Formulas containing acct go to the
        // second list, keeping their value only for data cells. Cells whose text stays empty are
        // left out of the first list.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Map<String, Object>> cellFValues = new ArrayList<>(10);
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                    cellValue = dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrpt")) {
                    cellValue = dealNewRPT(cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // 编制单位
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    // Drops the first five characters and the last one of the formula, leaving the
                    // argument as a label before the org name.
                    cellValue = ss + " " + currentOrg.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    // 日期
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    // Label followed by year name and period name.
                    cellValue = ss + " " + year.getString("name") + period.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    // 申报币种
                    cellValue = dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) { // 存公式中包含ACCT的cell
                    cellFValues.add(e);
                    if (cell.isMdDataDomain()) {
                        // 数据区单元格保留值
                        e.put("v", cell.getValue());
                    }
                }
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
            }
        });
        return Pair.onePair(cellValues, cellFValues);
    }

    /**
     * Label from the formula after dropping its first nine characters and its last one, followed
     * by the currency name. The localized default-currency name is replaced by the org's currency
     * for the year and period, and the localized RMB name by the localized yuan word.
     */
    public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
        String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);
        String curname = cyObj_view.getString("name");
        if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin").equals(curname)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrg.getLong("id"), year.getString(NUMBER), period.getLong("id"));
            if (cur != null) {
                curname = cur.getString("name");
            }
        }
        if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin").equals(curname)) {
            curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin");
        }
        return ss + " " + curname;
    }

    /**
     * Text of the already calculated cell value.
     */
    public String dealNewRPT(Cell cell) {
        return cell.getVariant().toString();
    }

    /**
     * Localized magnitude word for exponents 1 to 10 (ten up to ten billion); any other value
     * gives a single space.
     */
    public String getDataUnitStr() {
        String unitName;
        switch (tmpDataunit) {
            case 1:
                unitName = ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin");
                break;
            case 2:
                unitName = ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin");
                break;
            case 3:
                unitName = ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin");
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin");
                break;
            case 5:
                unitName = ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin");
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin");
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin");
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin");
                break;
            case 9:
                unitName = ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin");
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin");
                break;
            default:
                unitName = " ";
                break;
        }
        return unitName;
    }

    /**
     * rptdate formulas are evaluated by RptFormulaContext, with the user name as the fallback for
     * modifier.name. rptinfo formulas name a field. Without a saved report, or for template.data,
     * the value comes from the template, view currency, year, period, org or user; scene.name,
     * template.data and unknown fields keep the passed cellValue. Otherwise the report's field is
     * read.
     */
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period, DynamicObject report, DynamicObject currentOrg, Cell cell,
            String cellValue) {
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) { //年月日
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), year, period, report);
            Object result = fcontext.getResult();
            cellValue = (result == null && cell.getFormula().contains("modifier.name")) ? RequestContext.get().getUserName() : (String) result;
        } else { // rptinfo
            // Strips the wrapper; for example, rptinfo("period.name") gives period.name.
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            if (report == null || "template.data".equals(field) ) {
                switch (field) {
                    case "template.name":
                        cellValue = tmplModel.getName();
                        break;
                    case "currency.name":
                        cellValue = cyObj_view.getString("name");
                        break;
                    case "fyear.name":
                        cellValue = year.getString("name");
                        break;
                    case "period.name":
                        cellValue = period.getString("name");
                        break;
                    case "entity.name":
                        cellValue = currentOrg.getString("name");
                        break;
                    case "modifier.name":
                        cellValue = RequestContext.get().getUserName();
                        break;
                    case "scene.name":
                    case "template.data":
                    default:
                        break;
                }
            } else {
                cellValue = report.getString(field);
            }
        }
        return cellValue;
    }

    /**
     * Returns an empty list in this class.
     */
    public List<String> doExport_Excels() {
        return new ArrayList<>(16);
    }

    public List<String> zipFiles(String fileNm) {
        return new ArrayList<>(16);
    }

    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
        return new ArrayList<>(16);
    }

    public List<String> doExport_Xml() {
        return new ArrayList<>(16);
    }

    /**
     * 获取模板、组织、年期间、查询条件
     *
     * @param orgDoc
     * @param fyPeriodPairs
     * @return
     */
    public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc, List<FYPeriodPair> fyPeriodPairs) {
        // Collects everything the export needs: expanded and storage-mapped org ids (filtered by
        // JQExport), org rows, saved reports split into woven and all, the templates with their
        // groups, the unwoven keys, the per-file groups, and template allocation to orgs.
        List<Long> idls = new ArrayList<>(16);
        // Sorts the caller's collection by org number in place.
        Collections.sort(orgDoc, Comparator.comparing(o -> o.getDynamicObject(ORG_NUMBER).getString(NUMBER)));
        for (DynamicObject dy : orgDoc) {
            // Range 10 keeps the org itself; other ranges expand to members through
            // QueryMemberDetailsHelper.
            if (dy.getInt("membrange") != 10) {
                Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", dy.getDynamicObject(ORG_NUMBER).getLong("id"),
                        dy.getInt("membrange"), String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                idls.addAll(ids);
            } else {
                idls.add(dy.getDynamicObject(ORG_NUMBER).getLong("id"));
            }
        }
        DynamicObjectCollection sOrgDys = null;
        // Workpapers use the ids as they are; other sources map them through transStorageOrg.
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
            sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{new QFilter("id", "in", idls)});
        } else {
            sOrgDys = transStorageOrg(idls);
        }

        List<Long> ids = sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<String> orgIds = sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());


        // 按接口导出方案过滤组织
        JQExport(ids, orgIds, idls);

        // Org rows loaded by id; their key order sets the org order used in grouping.
        Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,orgcode,name,isleaf,currency.number,simplename",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
        for (Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
            id2OrgDys.put((Long) entry.getKey(), entry.getValue());
        }
        boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();

        Map<String, DynamicObject> removeReports = new HashMap<>(16);
        Map<String, DynamicObject> exitReports = new HashMap<>(16);
        // exitReports holds reports in the chosen statuses and becomes the woven set.
        // removeReports adds reports in every other status, so no existing report is exported as
        // an unwoven template.
        if (!isWorkPaper) {
            QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
            List<DynamicObject> exitReportls = this.getAllExitReport(exitFilter);

            QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
            List<DynamicObject> otherExitReports = this.getAllExitReport(otherExitFilter);

            exitReports = getExitReportMap(id2OrgDys, exitReportls);
            Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports);

            removeReports = new HashMap<>(16);
            removeReports.putAll(exitReports);
            removeReports.putAll(otherStatusReports);
        }
        //获取所有要导出的模板
        Map<Object, DynamicObject> allTemps = getAllTemplate();
        List<String> notExitReports = this.getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);

        List<ReportExportInfo> reportExportInfos = this.classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports, id2OrgDys);
        Set<Long> set = new HashSet<>();
        allTemps.keySet().forEach(k -> set.add(Long.valueOf(String.valueOf(k))));
        // 模板对应的分发组织
        Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) : getAllTemplateIdByModelAndOrg(getModelId(), set);

        return new TempReportInfo(reportExportInfos, allocaMap, allTemps, id2OrgDys, orgIds, getPageSourceEnum());
    }


    /**
     * For each template row with filter dimension data, parses the dimension list and attaches
     * each member to its dimension under dim. It then combines the member lists through
     * CartesianUtil into the lists rendered as separate sheets. The loop ends at the first row
     * whose type has no filterdimdata property.
     */
    public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
        for (DynamicObject temp : tempDoc) {
            if (!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
                break;
            }
            String filterDimData = temp.getString("filterdimdata");
            if (!StringUtils.isEmpty(filterDimData)) {
                List<List<JSONObject>> result = new LinkedList<>();
                JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
                if (dims != null) {
                    List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
                    // 获取过滤成员
                    for (Object dim : dims) {
                        JSONObject dimObj = (JSONObject) dim;
                        JSONArray membs = dimObj.getJSONArray("members");
                        if (membs != null) {
                            List<JSONObject> membls = membs.toJavaList(JSONObject.class);
                            for (JSONObject membl : membls) {
                                membl.put("dim", dimObj);
                            }
                            dims_Membs.add(membls);
                        }
                    }
                    CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));
                }
                filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"), result));
            }
        }

        return filterAnalyiers;
    }


    /**
     * 按接口方案过滤可导出的组织
     */

    public void JQExport(List<Long> ids, List<String> orgIds, List<Long> idls) {
        // Interface-scheme filter, active only with isJQExport. It keeps orgs that are both mapped
        // in the scheme and assigned to it, compared by base tree ids, then drops unExportOrgs,
        // then applies the flow-state letters. Names of orgs removed by the first step go to
        // noEffectiveOrg. ids and orgIds are changed in place.
        if (isJQExport) {
            // 只导出下发组织
            log.info("JQExport start ids: " + ids);
            List<Long> mapOrgIds = new ArrayList<>(16);
            QueryServiceHelper
                    .query("bcm_issinglemap", "targmembid",
                            new QFilter[]{new QFilter("schemeid", "=", isSchemeId)})
                    .forEach(dyn -> mapOrgIds.add(dyn.getLong("targmembid")));
            // 只导出分配的组织
            DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity",
                    "entity.id,entity.number,range", new QFilter[]{new QFilter(MODEL, "=", modelId),
                            new QFilter("scheme", "=", isSchemeId)});
            Set<Long> assignIds = new HashSet<>(10);
            for (DynamicObject dyn : assignOrgs) {
                // Each assignment expands by its range through MembRangeItem.
                new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"),
                        dyn.getInt("range"), false, modelId).matchItems(
                        item -> assignIds.add(LongUtil.toLong(item.id)));
            }
            Set<Long> noEffOrgIds = new HashSet<>(10);
            Set<Long> newAssignIds = getBaseIdSet(assignIds);
            List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
            List<Long> newIdls = getBaseIdList(idls);
            Iterator<Long> it = newIdls.iterator();
            while (it.hasNext()) {
                Long id = it.next();
                // An org must be both assigned and mapped.
                if (!newAssignIds.contains(id) || !newMapOrgIds.contains(id)) {
                    it.remove();
                    noEffOrgIds.add(id);
                }
            }
            if (!noEffOrgIds.isEmpty()) {
                DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name",
                        new QFilter[]{new QFilter("id", "in", noEffOrgIds)});
                noEffOrgs.forEach(dyn -> noEffectiveOrg.add(dyn.getString("name")));
            }
            orgIds.removeIf(id -> !newAssignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)));
            ids.removeIf(id -> !newAssignIds.contains(id) || !newMapOrgIds.contains(id));

            log.info("JQExport afterRemoveAssign ids: " + ids);

            if (unExportOrgs != null && !unExportOrgs.isEmpty()) {
                orgIds.removeIf(id -> unExportOrgs.contains(Long.parseLong(id)));
                ids.removeIf(id -> unExportOrgs.contains(id));
            }
            log.info("JQExport afterUnExportOrg ids: " + ids);
            if (mcStatus != null && !mcStatus.isEmpty()) {
                // Flow states are checked for the first pair only.
                FYPeriodPair pair = fyPeriodPairs.get(0);
                // 获取流程状态
                Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(
                        modelId, ids, scene_view.getLong("id"), pair.getFy().getLong("id"), pair.getPeriod().getLong("id"));

                Map<String, String> statusLog = new HashMap<>(16);
                orgStatus.forEach((k, v) -> {
                    statusLog.put(String.valueOf(k), v.toString());
                    // return keeps the org; falling through removes it.
                    if (mcStatus.contains("B") && v.getFlow().isNeeded()) {
                        return;
                    } else if (mcStatus.contains("C") && v.getFlow().isSuccess()) {
                        return;
                    } else if (mcStatus.contains("D") && v.getFlow().isArchive()) {
                        return;
                    }
                    ids.remove(k);
                    orgIds.remove(String.valueOf(k));
                });
                log.info("JQExport orgStatus: " + JSONObject.toJSONString(statusLog)
                + ":modelId:" + modelId + ":ids:" + ids+ ":scene_view:" + scene_view.getLong("id")
                + ":getFy:" + pair.getFy().getLong("id") + ":getPeriod:" + pair.getPeriod().getLong("id"));
                log.info("JQExport afterMcStatus ids: " + ids);
            }
        }
    }

    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Base tree node id for each id in the model cube.
     */
    private List<Long> getBaseIdList(List<Long> mapOrgIds) {
        String modelCube = MemberReader.findModelNumberById(getModelId());
        List<Long> newList = new ArrayList<>(10);
        if (mapOrgIds.isEmpty()) {
            return newList;
        }
        for (Long id : mapOrgIds) {
            newList.add(MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
        }
        return newList;
    }

    /**
     * Same as getBaseIdList, but skips ids whose lookup returns id -1.
     */
    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.isEmpty()) {
            return newSet;
        }
        for (Long id : selectOrgs) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            if (entityMemberById.getId() == -1) {
                continue;
            }
            newSet.add(entityMemberById.getBaseTreeNode().getId());
        }
        return newSet;
    }

    /**
     * Maps selected orgs to storage members: same numbers in this model, storage type not 3, and
     * only non-leaf members when the process is DIF.
     */
    private DynamicObjectCollection transStorageOrg(List<Long> idls) {
        DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "number,copyfrom.id", new QFilter[]{new QFilter("id", "in", idls)});
        List<String> number = memID2Dys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
        QFilter numFilter = new QFilter(NUMBER, "in", number);
        QFilter sTypeF = new QFilter("storagetype", "!=", "3");
        if (process.getString(NUMBER).equals("DIF")) {
            sTypeF.and(new QFilter("isleaf", "=", "0"));
        }
        QFilter modelFilter = new QFilter(MODEL, "=", modelId);

        return QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{numFilter, sTypeF, modelFilter});
    }

    // 按币种筛选已存在的报表
    public Map<String, DynamicObject> getExitReportMap(Map<Long, DynamicObject> id2OrgDys, List<DynamicObject> exitReports) {
        // Keys saved reports as year number|period number|org id|template id, the same shape as
        // keys from getAllReportKey. Only reports in the view currency are kept; for EC/DC, the
        // report currency must equal the org's own currency.
        Map<String, DynamicObject> key2Reports = new HashMap<>(16);
        String cyNumberStr = cyObj_view.getString(NUMBER);
        long currencyId = cyObj_view.getLong("id");
        for (DynamicObject exitReport : exitReports) {
            if ("EC".equals(cyNumberStr) || "DC".equals(cyNumberStr)) {
                // EC/DC按组织本位币匹配
                String cynumber = id2OrgDys.get(exitReport.getLong("entity.id")).getString("currency.number");
                long cyId = cyNumber2Dy.get(cynumber).getLong("id");
                if (exitReport.getLong("currency.id") == cyId) {
                    String key = exitReport.getString("fyear.number") + SPLITSTR
                            + exitReport.getString("period.number") + SPLITSTR
                            + exitReport.getString("entity.id") + SPLITSTR
                            + exitReport.getString("template.id");
                    key2Reports.put(key, exitReport);
                }
            } else if (exitReport.getLong("currency.id") == currencyId) {
                String key = exitReport.getString("fyear.number") + SPLITSTR
                        + exitReport.getString("period.number") + SPLITSTR
                        + exitReport.getString("entity.id") + SPLITSTR
                        + exitReport.getString("template.id");
                key2Reports.put(key, exitReport);
            }
        }
        return key2Reports;
    }

    /**
     * Every year-period, org and mapped template combination as a pipe key; for example, 2 pairs ×
     * 3 orgs × 4 templates give up to 24 keys. Templates without a row in srcTmp2RightId are
     * skipped and duplicates are dropped.
     */
    public List<String> getAllReportKey(Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {

        List<String> keys = new ArrayList<>(16);
        for (FYPeriodPair pair : fyPeriodPairs) {
            for (String orgId : orgIds) {
                for (Object o : temps.keySet()) {
                    if (srcTmp2RightId.get(pair.getKey(), o) != null) {
                        String key = pair.getKey() + SPLITSTR + orgId + SPLITSTR + srcTmp2RightId.get(pair.getKey(), o);
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }
        return keys;
    }


    /**
     * 返回所有不包含已存在报表的key
     *
     * @param exitReports
     * @param temps
     * @param fyPeriodPairs
     * @param orgIds
     * @return 返回所有不包含已存在报表的key
     */
    public List<String> getNotExitReportKey(Map<String, DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
        // All possible keys minus those of existing reports.
        List<String> allKeys = this.getAllReportKey(temps, fyPeriodPairs, orgIds);
        allKeys.removeAll(exitReports.keySet());
        return allKeys;
    }


    /**
     *
     * @return 获取所有的模板
     */
    public Map<Object,DynamicObject> getAllTemplate() {
        // Loads the selected templates and, except for workpapers, every template in the same
        // groups, keyed by primary key; an empty result gives an empty map.
        Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(tempDoc, "report_number");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group",
                new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Long> groupids = doc.stream().map(d -> d.getLong("group")).collect(Collectors.toSet());
        QFilter allFilter = new QFilter("id", "in", tempIds);
        //如果导出来源不是工作底稿则还要添加同组的模板
        if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
            QFilter groupFilter = new QFilter("group", "in", groupids);
            allFilter.or(groupFilter);
        }
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_templateentity", s_tprops,
                new QFilter[]{allFilter});
        if (dys == null || dys.length < 1) {
            return new HashMap<>();
        }
        return Lists.newArrayList(dys).stream().collect(Collectors.toMap(k -> k.getPkValue(), v -> v));
    }


    /**
     * 按导出文件类型对报表分组
     *
     */
    public  List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs, List<String> notExitReports, Map<String, DynamicObject> exitReports, Map<Long, DynamicObject> id2OrgDys) {
        // Groups keys into one ReportExportInfo per output file: per year-period and org in mode
        // 0, per year-period and template in mode 1, per org and template in other modes. In modes
        // 1 and 2, each unwoven group is paired with the woven reports of the same key, which may
        // be none, and leftover woven groups get an empty unwoven list. Unwoven keys are skipped
        // when unweave is off in modes 0 and 1.
        List<ReportExportInfo> reInfos = new ArrayList<>(10);

        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = getFilterAnalyier();
        if ("0".equals(excelfiletype)) {
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (Long aLong : id2OrgDys.keySet()) {

                    // Woven reports of this year-period and org.
                    Map<String, DynamicObject> map = new IdentityHashMap<>(exitReports.size());
                    for (Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + SPLITSTR + strs[1] + SPLITSTR + strs[2]).equals(fyPeriodPair.getKey() + SPLITSTR + aLong)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    if(isUnweave()){
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[0] + SPLITSTR + strs[1] + SPLITSTR + strs[2]).equals(fyPeriodPair.getKey() + SPLITSTR + aLong)) {
                                notExitReportKeys.add(key);
                            }
                        }}
                    ReportExportInfo exportInfo = new ReportExportInfo(notExitReportKeys, map, filterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else if ("1".equals(excelfiletype)) {
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }
            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            if(isUnweave()){
                for (String key : notExitReports) {
                    String[] strs = key.split("\\|");
                    notExitReportIds.add(strs[3]);
                }
            }
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + SPLITSTR + strs[1] + SPLITSTR + strs[3]).equals(fyPeriodPair.getKey() + SPLITSTR + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    maps.put(fyPeriodPair.getKey() + SPLITSTR + reportId, map);
                }
                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                for (String tempId : notExitReportIds) {
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    for (String key : notExitReports) {
                        String[] strs = key.split("\\|");
                        if ((strs[0] + SPLITSTR + strs[1] + SPLITSTR + strs[3]).equals(fyPeriodPair.getKey() + SPLITSTR + tempId)) {
                            notExitReportKeys.add(key);
                        }
                    }
                    listmaps.put(fyPeriodPair.getKey() + SPLITSTR + tempId, notExitReportKeys);
                }
                for (Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    // Removed so the loop below only adds woven groups that had no unwoven keys.
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }
                for (Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else {
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }
            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            for (String key : notExitReports) {
                String[] strs = key.split("\\|");
                notExitReportIds.add(strs[3]);
            }
            for (Long aLong : id2OrgDys.keySet()) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[2] + SPLITSTR + strs[3]).equals(aLong + SPLITSTR + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    maps.put(aLong + SPLITSTR + reportId, map);
                }
                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                for (String notExitReportId : notExitReportIds) {
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    for (String key : notExitReports) {
                        String[] strs = key.split("\\|");
                        if ((strs[2] + SPLITSTR + strs[3]).equals(aLong + SPLITSTR + notExitReportId)) {
                            notExitReportKeys.add(key);
                        }
                    }
                    listmaps.put(aLong + SPLITSTR + notExitReportId, notExitReportKeys);
                }
                for (Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }
                for (Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }

        }


        return reInfos;
    }

    /**
     * Template id to the ids of the orgs it was distributed to.
     */
    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    /**
     * 获取所有已存在的报表
     *
     * @param filter
     * @return
     */

    public List<DynamicObject> getAllExitReport(QFilter filter) {
        // Loads saved reports with the s_props fields.
        DynamicObject[] map = BusinessDataServiceHelper.load("bcm_reportentity", s_props,
                new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    /**
     * 返回一个过滤器
     *
     * @return 报表查询条件
     */

    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {

        // 模板id
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();
        // Saved reports of the model, scene, orgs, report type (CSTE or normal, plus a blank
        // type), selected templates and statuses, within the year-period range. onlyUnweave
        // switches the status test to not in.
        for (DynamicObject dy : tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }
        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);

        // 模型、场景
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(new QFilter("scene.id", "=", scene_view != null ? scene_view.getLong("id") : 0));

        // 组织
        filter.and(new QFilter("entity.id", "in", orgIds));
        // 报表类型
        filter.and(new QFilter("reporttype", "in", new String[]{isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        // 模板
        filter.and(new QFilter("template.id", "in", tempIds));

        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", reportStatus));

        // Range example, start Y1/P10 and end Y3/P03: (Y1 and period >= P10) or (year strictly
        // between Y1 and Y3) or (Y3 and period <= P03). For a single year, both bounds apply
        // together.
        QFilter filter11 = new QFilter("fyear.number", "=", startYear.getString(NUMBER))
                .and(new QFilter("period.number", ">=", startPeriod.getString(NUMBER)));
        QFilter filter21 = new QFilter("fyear.number", ">", startYear.getString(NUMBER))
                .and(new QFilter("fyear.number", "<", endYear.getString(NUMBER)));
        QFilter filter31 = new QFilter("fyear.number", "=", endYear.getString(NUMBER))
                .and(new QFilter("period.number", "<=", endPeriod.getString(NUMBER)));

        if (startYear.equals(endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }
        return filter;
    }

    public ReportMultiExportServiceV0() {
    }

    /**
     * @param tempReportInfo 所有的信息
     */
    public ReportMultiExportServiceV0(TempReportInfo tempReportInfo) {
        // Uses a prepared TempReportInfo and sets the progress total like initService, from the
        // first group's woven plus unwoven counts.
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        int pSheetSize = this.tempReportInfo.getExportInfos().get(0).getWeavingSize() + this.tempReportInfo.getExportInfos().get(0).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public Long schemeId = 0L;
    public ExportPageSourceEnum pageSourceEnum;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Defaults to DEFAULT and stores it on first read.
     */
    public ExportPageSourceEnum getPageSourceEnum() {
        if(pageSourceEnum==null){
            pageSourceEnum=ExportPageSourceEnum.DEFAULT;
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

    public static Log getLog() {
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

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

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

    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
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

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
