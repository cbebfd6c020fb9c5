package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    protected String iniRuleCode = "";
    protected String fileAddress;

    protected String entityflowstatus;    //选择的组织流程状态

    //打包下载
    public boolean isPackDownload = false;

    //是否导出ini
    protected boolean isExportINI = false;
    //是否合并ini文件
    protected boolean isMergeINI = false;

    //是否导出Ixml
    protected boolean isExportXml = false;

    Map<String, Map<String /*guid*/, String /*entityNum*/>> jqOrgMappingsingleMap = new HashMap<String, Map<String, String>>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    String excelfiletype;

    List<FYPeriodPair> fyPeriodPairs;

    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);
    String rptType = null;

    protected DynamicObject startYear;
    protected DynamicObject endYear;

    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;

    protected DynamicObjectCollection tempDoc;

    protected DynamicObjectCollection orgDoc;
    protected String sourcestyle = "1";    //默认填报样式
    protected String floatdisplay = "0";   //默认浮动展开
    protected String filetype = "3";       //默认xlsx
    protected String reportDataType = "ERpt#ATTotal";

    boolean isCsl = true;

    DynamicObject cyObj_view = null;

    String fileruleStr = null;      //小规则
    String sheetruleStr = null;     //大规则
    String filetxt = null;          //小规则文本
    String sheettxt = null;
    DynamicObject scene_view;

    public void initAndRefreshSpeadReportV0() {

        // Clears the download flag from a previous run so a new export starts with nothing marked
        // as downloaded.
        getPageCache().remove("downloaded");

        orgDoc = checkCommonFilterNullValue();      //获取组织
        filetype = (String) getModel().getValue("filetype");
        // Validation order matters: null year, period and currency are checked first inside
        // checkCommonFilterNullValue, then the period range, then templates. Each failure hides
        // the loading mask before throwing so the page is not left blocked.
        fyPeriodPairs = initAllFYPeriodPair();  //获取该范围内所有的有效的年期间
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        tempDoc = (DynamicObjectCollection) getModel().getEntryEntity("reportentry");    //获取模板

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
        if ("3".equals(excelfiletype)) {

            // Integration export needs a single period, so start and end year and start and end
            // period must have the same numbers.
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
            checkOrgForJQ(orgDoc);

            // This value is overwritten later from the pack_download field, so it does not decide
            // the final packing.
            isPackDownload = true;

            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            // CSV is chosen only when the filetype control is on the form and its value is "4";
            // without the control the export is treated as non-CSV.
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            //非csv导出时校验保存地址并确定ini选项
            if (!isExportCsv) {
                fileAddress = (String) getModel().getValue("fileaddress");

                // Accepts an absolute Windows path such as D:\RPA or D:\RPA\out: a drive letter
                // and colon, then backslash-separated parts with none of the characters |><?*":/
                // and no trailing backslash.
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";

                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。", "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }

                // INI creation and merging apply only when the scheme's source number is "JQ"; for
                // other sources both flags stay false whatever the checkboxes say.
                isExportINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("createinifile");

                isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (Boolean) getModel().getValue("mergeinifile");
            } else {
                isExportXml = true;
            }

            //构建导出所需数据
            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);

        }


        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");

        unweave = (Boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();

        initAuditMember(auditMap);
        initSceneDy();

        initProcessMember(processMap);

        //小规则
        fileruleStr = getPageCache().get("filerule");

        //大规则
        sheetruleStr = getPageCache().get("sheetrule");

        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        if (getPageCache().get("iniruleselect") != null) {
            // The INI rule stored in the page cache is serialized and must be decoded; if nothing
            // is cached, the empty default code is kept.
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }

        isPackDownload = (Boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource") ;

        ReportMultiExportServiceV0 service = getTaskComsumerServiceV0();
        // Export settings are not kept for this run; buildServiceV0 then copies the state gathered
        // above into the service.
        service.setKeepSomeSetting(false);      //先不保留导出配置
        ExportServiceConstructor.buildServiceV0(service, this);
        DynamicObjectCollection reportDoc = (DynamicObjectCollection) getModel().getEntryEntity("reportentry");
        // Each template row must have a report_number, or this mapping fails with a null
        // reference.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;

        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            // Maps template ids to the versioned template ids the user may use for the start year
            // and period.
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"), startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);

            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;

            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                String versionNum = template.getString("versionnumber");
                // A template counts as permitted only if its id is one of the right-version ids
                // returned for the start year and period; unpermitted templates are dropped from
                // every sheet's candidate set so they cannot trigger the multi-template warning.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    //无权限
                    sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                } else {
                    // Permitted templates whose version number appears in the scheme's mapping are
                    // skipped; only unmapped ones are listed in the warning, e.g. two unmapped
                    // templates are joined with "、".
                    List<String> versions = templateVersionMap.get(number);
                    if (versions != null && versions.contains(versionNum)) {
                        continue;
                    }
                    templateNums.add(number);
                }
            }

            String message = null;

            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }

            // A sheet-conflict warning replaces the unmapped-version warning, so at most one
            // message is shown, and only the first sheet with more than one template is named.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }

            // When a warning is shown, dispatch waits for the user: the service is serialized into
            // the page cache and picked up again by confirmCallBack only if the user confirms.
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                getPageCache().put("service", toByteSerialized(service));
            }
        }

        if (canDispatch) {
            dispatchV0(service);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            dispatchService();
        }
    }

    private void dispatchService() {
        String serviceStr = getPageCache().get("service");
        if (StringUtils.isNotEmpty(serviceStr)) {
            // This reads back the cached service as ReportMultiExportService and dispatches it
            // through the non-V0 task class, although the cached object was built by
            // getTaskComsumerServiceV0.
            ReportMultiExportService service = (ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr);
            dispatch(service);
            // The cached service is removed after dispatch, so a second confirmation with nothing
            // cached does nothing.
            getPageCache().remove("service");
        }
    }
    public ReportMultiExportService getTaskComsumerService() {

        // 普通导出
        NewReportMultiExportService service = new NewReportMultiExportService();
        //通用报表异步导出
        if ("3".equals(excelfiletype) && "4".equals(filetype)) {
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    public ReportMultiExportServiceV0 getTaskComsumerServiceV0() {

        // 普通导出
        NewReportMultiExportServiceV0 service = new NewReportMultiExportServiceV0();
        return service;
    }

    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    public String getTaskClassNameV0() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0";
    }

    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }

    private void dispatch(ReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        // Passed to the job as the "time" parameter and read only by the task class.
        params.put("time", 100);
        // The service goes to the background task as serialized bytes, so everything it holds must
        // be serializable.
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // close事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    private void dispatchV0(ReportMultiExportServiceV0 service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassNameV0());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // close事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }


    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        // 60 * 240 seconds gives the job a four-hour timeout.
        clientJobInfo.setTimeout(60 * 240);
        clientJobInfo.setParentPageId(getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * 对集成方案映射关系做检查
     * 1.选定的组织中存在不在映射中的
     */
    private void checkOrgForJQ(DynamicObjectCollection orgs) {
        Long isSchemeId = getIsSchemeId();

        Set<Long> mappingOrgs = new HashSet<>(10);  // 单维度里面的 targembid
        Set<Long> assignIds = new HashSet<>(10);    // 所有在组织权限里面的
        Set<Long> selectOrgs = new HashSet<>(10);    // 选中的组织

        // 获取单维度上所有的组织
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)})
                .forEach(dyn -> mappingOrgs.add(dyn.getLong("targmembid")));

        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");

        // Assignments are read ordered by scheme and then applytype descending, so inclusions are
        // added before exclusions ("0") remove their members; changing that order changes which
        // organisations stay assigned.
        for (DynamicObject dyn : assignOrgs) {
            String applytype = dyn.getString("applytype");
            new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, getModelId())
                    .matchItems(item -> {
                        Long orgId = LongUtil.toLong(item.id);
                        Set<Long> orgIds = new HashSet<>(16);
                        orgIds.add(orgId);
                        // Members are mapped to their base tree node ids, so assignment, mapping
                        // and selection are compared on the same ids.
                        orgIds = getBaseIdSet(orgIds);
                        if ("0".equals(applytype)) {
                            // 不应用当前
                            assignIds.removeAll(orgIds);
                        } else {
                            assignIds.addAll(orgIds);
                        }
                    });
        }

        for (DynamicObject orgentry : orgs) {
            DynamicObject org = orgentry.getDynamicObject("org_number");
            new MembRangeItem("bcm_entitymembertree", org.getLong("id"), org.getString("number"), orgentry.getInt("membrange"), false, getModelId())
                    .matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
        }

        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);

        Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);

        // An organisation stays only if it is both mapped in the scheme's single-dimension mapping
        // and assigned to the scheme; the export fails only when none is left, not when just some
        // are missing.
        newSelectOrgs.removeIf(id -> !newMappingOrgs.contains(id) || !assignIds.contains(id));

        if (newSelectOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选组织全部“未分配集成方案”或者“未在集成方案维度组合映射中维护”，请检查。", "ReportMultiExportPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.isEmpty()) {
            return newSet;
        }
        for (Long id : selectOrgs) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            // Ids the model's member reader cannot resolve come back as -1 and are left out, so
            // the result can be smaller than the input.
            if (entityMemberById.getId() != -1)
                newSet.add(entityMemberById.getBaseTreeNode().getId());
        }
        return newSet;
    }


    boolean unweave = false;
    protected List<String> rNumbers = new ArrayList<>(16);

    /**
     * 下载文件
     */
    public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The zip is saved to the temp file cache with a timeout argument of 100, and its URL is
        // handed to the client as a download action.
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", zipUrl);
    }


    /**
     * 校验财年、期间和币种已填写，返回组织分录
     */
    public DynamicObjectCollection checkCommonFilterNullValue() {

        if (getModel().getValue("startyear") == null || getModel().getValue("endyear") == null
                || getModel().getValue("startperiod") == null || getModel().getValue("endperiod") == null
                || getModel().getValue("currency") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObjectCollection orgDoc_entry = (DynamicObjectCollection) getModel().getEntryEntity("orgentry");
        // The rows are copied into a new collection, so callers can change the returned list
        // without touching the form's entry.
        DynamicObjectCollection orgDoc = new DynamicObjectCollection();
        for (DynamicObject org : orgDoc_entry) {
            orgDoc.add(org);
        }
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        return orgDoc;

    }
}
