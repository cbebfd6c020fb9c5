package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

/**
 * Form plugin that checks the multi-report export filters, copies them into an export service and
 * dispatches it, asking for confirmation first when integration template versions don't fit.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * INI文件规则
     */
    protected String iniRuleCode = "";

    /**
     * 文件所在地址
     */
    protected String fileAddress;

    /**
     * 组织流程状态
     */
    protected String entityflowstatus;

    /**
     * 是否打包下载
     */
    public boolean isPackDownload = false;

    /**
     * 是否生成集成文件，金桥方案使用
     */
    protected boolean isExportINI = false;

    /**
     * 是否合并集成文件，金桥方案使用
     */
    protected boolean isMergeINI = false;

    /**
     * 导出格式：xml, true是导出为xml,false是excel
     */
    protected boolean isExportXml = false;

    /**
     * 集成方案是否格式化枚举
     */
    protected boolean isFormatEnum = false;

    /**
     * Keyed per organisation for the "JQ" scheme; filled by buildJqExportParamMap only during
     * integration export.
     */
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);// 金桥 组织映射

    /**
     * Filled together with the organisation mapping above and used to filter organisations per
     * report data type.
     */
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16); // 金桥 组织过滤

    /**
     * 导出文件格式
     */
    String excelfiletype;

    /**
     * 各年份期间
     **/
    List<FYPeriodPair> fyPeriodPairs;
    /**
     * 审批阶段名称
     **/
    Map<String, DynamicObject> auditMap = new HashMap<>(16);

    /**
     * 流程步骤
     **/
    Map<String, DynamicObject> processMap = new HashMap<>(16);

    /**
     * 报表范围
     **/
    String rptType = null;

    /**
     * 起始年份
     */
    protected DynamicObject startYear;

    /**
     * 结束年份
     */
    protected DynamicObject endYear;

    /**
     * 起始期间
     */
    protected DynamicObject startPeriod;

    /**
     * 结束期间
     */
    protected DynamicObject endPeriod;

    /**
     * 模板分录
     */
    protected DynamicObjectCollection tempDoc;

    /**
     * 组织
     */
    protected DynamicObjectCollection orgDoc;

    /**
     * 样式来源
     */
    protected String sourcestyle = "1";

    /**
     * 浮动控制
     */
    protected String floatdisplay = "0";

    /**
     * 文件类型
     */
    protected String filetype = "3";

    /**
     * 数据口径
     */
    protected String reportDataType = "ERpt#ATTotal";

    /**
     * 水印内容
     */
    protected String watermark;

    /**
     * 是否勾选拆分
     */
    boolean unweave = false;

    /**
     * 是否从合并报表列表打开
     */
    boolean isCsl = true;

    /**
     * 币种
     */
    DynamicObject cyObj_view = null;

    /**
     * 文件规则
     */
    String fileruleStr = null;

    /**
     * sheet规则
     */
    String sheetruleStr = null;

    /**
     * 文件规则名称
     */
    String filetxt = null;

    /**
     * sheet规则名称
     */
    String sheettxt = null;

    /**
     * 场景
     */
    DynamicObject scene_view;

    /**
     * 合并方案
     */
    DynamicObject cslScheme_view;

    /**
     * 校验过滤条件并发起导出
     **/
    public void initAndRefreshSpeadReport() {
        // Clearing the downloaded marker lets a new export run start over from a clean state.
        getPageCache().remove("downloaded");
        orgDoc = checkCommonFilterNullValue();
        filetype = (String) getModel().getValue("filetype");

        fyPeriodPairs = initAllFYPeriodPair();
        // Each failed check hides the loading mask before throwing so the page is not left
        // blocked.
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }

        tempDoc = getModel().getEntryEntity("reportentry");
        // Organisations and templates are checked only after the period range, so an empty period
        // range is reported first.
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("模板不可为空。", "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }

        startYear = (DynamicObject) getModel().getValue("startyear");
        endYear = (DynamicObject) getModel().getValue("endyear");
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        reportDataType = (String) getModel().getValue("reportdata");
        // Only the print subclass reads a watermark; plain export leaves the field unset.
        if (this instanceof ReportMultiPrintPlugin) {
            watermark = (String) getModel().getValue("watermark");
        }
        // Excel file type "3" means integration export; every check in this block applies only to
        // it.
        if ("3".equals(excelfiletype)) {//集成导出校验
            // Integration export covers exactly one year and one period, so start and end must
            // have the same numbers.
            if (!startYear.getString("number").equals(endYear.getString("number"))
                    || !startPeriod.getString("number").equals(endPeriod.getString("number"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            }

            if (StringUtils.isEmpty((String) getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(getModel().getValue("schemename"), "bcm_isscheme");
            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            entityflowstatus = (String) getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            //集成方案模板起用期间校验
            Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), startYear.getString("number"),
                    startPeriod.getString("number"));
            // The scheme must be in effect for the single export period; dates holds the start and
            // end of that period.
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            isFormatEnum = isscheme.getBoolean("formatenum");

            checkOrgForJQ(orgDoc);
            isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            // When the filetype control is absent from this form, export is never treated as CSV.
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            if (!isExportCsv) {
                fileAddress = (String) getModel().getValue("fileaddress");
                // The address must be an absolute Windows path with a drive letter, no characters
                // illegal in file names and no trailing backslash; for example "D:\RPA" passes and
                // "D:\RPA\" fails.
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35",
                            "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。",
                                    "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }
                // INI files only apply when the scheme source number is "JQ"; with any other
                // source both INI flags stay false.
                isExportINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("createinifile");
                isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("mergeinifile");
            } else {
                // Filetype "4" (CSV) needs no file address, and sets the XML export flag instead.
                isExportXml = true;
            }
            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }
        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");
        cslScheme_view = (DynamicObject) getModel().getValue("cslscheme");
        unweave = (boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        // 初始化审批阶段
        initAuditMember(auditMap);
        // 初始化场景
        initSceneDy();
        // 初始化流程阶段
        initProcessMember(processMap);
        // 设置 自定义规则
        fileruleStr = getPageCache().get("filerule");
        // sheet规则
        sheetruleStr = getPageCache().get("sheetrule");
        // 文件规则名称
        filetxt = getPageCache().get("fileruletxt");
        // sheet规则名称
        sheettxt = getPageCache().get("sheetruletxt");
        // INI文件规则
        if (getPageCache().get("iniruleselect") != null) {
            // The INI rule is stored serialized in the page cache; the empty default is kept when
            // nothing was selected.
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        // This overwrites the true set for integration export above, so the pack_download field is
        // what finally decides packing.
        isPackDownload = (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource");
        ReportMultiExportService service = getTaskComsumerService();
        service.setKeepSomeSetting(false);
        // Settings are copied from this plugin into the service, so every field above must be
        // filled before this call.
        ExportServiceConstructor.buildService(service, this);
        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        // Report numbers come from the report entry rows, in row order.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));

        boolean canDispatch = true;
        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            // Template keys are cast to Long, so the map keys must be Long ids.
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"), startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);
            Map<String, List<String>> templateVersionMap = (Map<String, List<String>>)pair.p1;
            Map<String, Set<String>> sheetTemplate = (Map<String, Set<String>>)pair.p2;
            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
               String number = template.getString("number");
               String versionNum = template.getString("versionnumber");
               // A template whose id is not among the period's right version ids is not used in
               // the export period, so it is neither checked nor reported.
               if (!id2Right.containsValue(template.getLong("id"))) {
                   // Drop this template's number+version key from every sheet set so an
                   // out-of-period version can't trigger the "sheet mapped to different templates"
                   // warning.
                   sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                   continue;   //当前期间没有用上模板的版本，无需提示
               }
               List<String> versions = templateVersionMap.get(number);
               // The version is listed in the scheme mapping for this template number, so it
               // exports without a warning.
               if (versions != null && versions.contains(versionNum)) {
                   continue;
               }
               templateNums.add(number);
           }
            String message = null;
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }
            // The sheet-conflict message replaces the missing-version message when both apply, so
            // only one of the two warnings is ever shown.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
               if (entry.getValue().size() > 1) {
                   message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                   break;
               }
            }
            // Any warning asks for confirmation instead of failing, so the user can still choose
            // to export.
            if (StringUtils.isNotEmpty(message)) {
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                // The service is cached serialized so the confirm callback can dispatch it later;
                // dispatch here is skipped until the user answers.
                getPageCache().put("service", toByteSerialized(service));
            }
        }
        if (canDispatch) {
            dispatch(service);
        }
    }

}
