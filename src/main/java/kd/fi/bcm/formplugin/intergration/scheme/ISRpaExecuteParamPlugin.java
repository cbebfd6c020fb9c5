/*
 * Collects the run parameters for a robot scheme (year, period, organizations, report options) and
 * starts one of two jobs when OK is pressed. If the form was opened with an rpaScheme id, it
 * validates the input, builds a NewReportMultiExportService from the scheme and the form, and
 * dispatches it as a realtime background job. The job's result is turned into downloads and
 * returned to the parent. Without that id, it checks the chosen organizations against the linked
 * integration scheme and queues a task on the robot service. The steps share state through the
 * page cache: the robot scheme id, the integration scheme id, the organization selection as a JSON
 * list of id/scope/number/name maps, the derived entity ids, and a downloaded flag. initPage must
 * have filled that state, on bind or on picking a scheme, before OK is handled.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * 集成 方案
 */
public class ISRpaExecuteParamPlugin extends AbstractBaseFormPlugin {
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    /**
     * 下载过文件标识
     */
    private static final String DOWNLOADED = "downloaded";
    /**
     * Custom show parameter key. A Long value here picks the export path in click and
     * beforeBindData; without it the form starts the robot process instead.
     */
    private static final String RPA_SCHEME = "rpaScheme";
    /**
     * Page-cache key for the id, as text, of the integration scheme linked to the robot scheme.
     * initPage writes it and checkParm parses it, refusing an empty value.
     */
    private static final String IS_SCHEME = "ISScheme";
    private static final String RPA_SCHEME_F7 = "rpaschemef7";
    /**
     * Page-cache key for the chosen robot scheme id as text. initPage and propertyChanged write
     * it; startRpa, confirmCallBack and beforeF7Select read it.
     */
    private static final String RPA_SCHEME_ID = "rpaschemeid";
    /**
     * Form field keys. The same strings are also matched against the Name entries of the robot
     * parameter list in startProcess for year, period and the two options.
     */
    private static final String fyear = "year";
    private static final String period = "period";
    private static final String entity = "entity";
    private static final String scenario = "scenario";
    private static final String currency = "currency";
    private static final String report = "report";
    private static final String reportdata = "reportdata";
    private static final String ignoresuccessorg = "ignoresuccessorg";//忽略已成功的组织
    private static final String entityMulit = "entity";
    private static final String notifyuser = "notifyuser";

    private static final String BTN_OK = "btnok";
    /**
     * 报表列表进入标识
     */
    private static final String REPORTPAGE = "reportPage";
    /**
     * Page-cache key for a JSON array of entity ids derived from the scheme's organization rows.
     * On forms opened from the report list it limits the organization picker, and its absence
     * blocks the picker.
     */
    private static final String SELECTENTITY = "selectEntity";
    /**
     * Page-cache key that carries the permitted organization numbers as JSON across the confirm
     * dialog, so confirmCallBack starts the process with the same set startRpa found.
     */
    private static final String SEND_RPA_ENTITY = "SendRpaEntity";
    /**
     * Year, scenario and period become single-member pickers limited to leaf members in
     * initialize.
     */
    private static final List<String> f7keys = Lists.newArrayList(fyear, scenario, period);


    /**
     * Filled by initFyPeriodPairs with one year|period pair per call; the export uses the same
     * year and period as both start and end.
     */
    private List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(1);
    /**
     * 审计轨迹
     */
    private Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /**
     * 流程
     */
    private Map<String, DynamicObject> processMap = new HashMap<>(16);
    /**
     * 货币
     */
    private Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /**
     * 忽略已成功的组织
     */
    private final List<Long> unExportOrg = new ArrayList<>(10);
    /**
     * 审计轨迹默认 多版本
     */
    private DynamicObject audittrial;

    /**
     * 流程
     */
    private DynamicObject process;
    /**
     * 选报表
     */
    private DynamicObjectCollection tempDoc;
    /**
     * 组织
     */
    private DynamicObjectCollection orgDoc;


    /**
     * Builds a key-to-type map from f7keys with the LEAF type and hands it to initSingleMemberF7,
     * before any data is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(6);
        asMapF7toType(f7keys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Clicks on the OK button and on the organization text field both reach click. The scheme,
     * year and period pickers reach beforeF7Select, which filters the scheme list and blocks year
     * and period until a scheme is chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, entity);
        BasedataEdit rpaschemef7 = this.getControl(RPA_SCHEME_F7);
        rpaschemef7.addBeforeF7SelectListener(this);
        BasedataEdit yearf7 = this.getControl(fyear);
        yearf7.addBeforeF7SelectListener(this);
        BasedataEdit periodf7 = this.getControl(period);
        periodf7.addBeforeF7SelectListener(this);
    }


    /**
     * Handles two sources. For OK, the export path validates first, then runs the init methods,
     * each filling a field that buildService reads, so they must come before it. Without the
     * rpaScheme param, OK runs startRpa instead. For the organization field, it opens the member
     * picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                // Read from the show parameter on every click, so the path always follows how the
                // form was opened, not anything picked later.
                Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
                if (rpaSchemeId != null) {
                    checkParm();
                    NewReportMultiExportService service = new NewReportMultiExportService();
                    initFyPeriodPairs();
                    initAuditMember(auditMap);
                    initProcessMember(processMap);
                    initOrgDoc();
                    initTempDoc();
                    initCurrencyDy();
                    initUnExportOrgs();
                    buildService(service);
                    // Clearing the flag before dispatch lets the task-end handling in
                    // closedCallBack run once for this new job.
                    getPageCache().remove(DOWNLOADED);
                    dispatch(service);
                } else {
                    startRpa();
                }
                break;
            // The organization picker opens unless the form came from the report list and no
            // scheme has yet supplied SELECTENTITY, since that list limits the picker there.
            // Otherwise control falls through to showMulTiF7.
            case entity: {
                String selectEntity = getPageCache().get(SELECTENTITY);
                if (selectEntity == null && isFormReportList()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一个方案", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            showMulTiF7(entity, "Entity");
            break;
        }
    }

    /**
     * 启动机器人
     */
    private void startRpa() {
        // Only the page cache supplies the scheme id here, so a scheme must have been picked or
        // loaded through initPage first.
        String idStr = getPageCache().get(RPA_SCHEME_ID);
        if (idStr == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择一个方案", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        Long id = Long.valueOf(idStr);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
        // The scheme's linked integration scheme id is passed on. p1 holds the numbers of selected
        // organizations the user may read or write. p2 holds the base-tree ids among them that
        // lack a mapping or an assignment in the integration scheme.
        Pair<Set<String>, Set<Long>> orgs = getOrg(scheme.getDynamicObject("scheme").getLong("id"));
        // Equal sizes mean every permitted organization is unmatched, so the run is refused.
        // Example: three permitted numbers and three unmatched ids stop here; three numbers and
        // one unmatched id go on to the confirm dialog.
        if (orgs.p1.size() == orgs.p2.size()) {
            throw new KDBizException(ResManager.loadKDString("所选组织全部“未分配集成方案”或者“未在集成方案维度组合映射中维护”，请检查。", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        // Some organizations are unmatched, so the user must confirm. The number set is parked in
        // the page cache for confirmCallBack, and the form stays open until the answer.
        if (orgs.p2.size() > 0) {
            startRpaConfirm(orgs.p2);
            getPageCache().put(SEND_RPA_ENTITY, JSONObject.toJSONString(orgs.p1));
            return;
        }
        // Every permitted organization is matched, so the process starts at once with the number
        // set as JSON, and the form then closes.
        startProcess(id, JSONObject.toJSONString(orgs.p1));
        getView().close();
    }


    /**
     * Loads number and name of the given entity ids and builds one "number:name" line per member
     * as detail text. It then shows an OK/Cancel confirm whose callback id StartRpaConfirm is
     * handled in confirmCallBack.
     */
    private void startRpaConfirm(Set<Long> ids) {
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", "number,name",
                new QFilter[]{new QFilter("id", "in", ids)});
        StringBuilder msgDetail = new StringBuilder();
        for (DynamicObject dynamicObject : load) {
            msgDetail.append(dynamicObject.getString("number")).append(":").append(dynamicObject.getString("name")).append("\n");
        }
        String msg = ResManager.loadKDString("以下组织“未分配集成方案”或者“未在集成方案维度组合映射中维护”，是否确定执行?", "ISRpaExecuteParamPlugin_8", "fi-bcm-formplugin", new Object[0]);
        getView().showConfirm(msg, msgDetail.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("StartRpaConfirm", this));
    }

    /**
     * Asks the robot service for the parameter list of the scheme's process code, fills in the
     * values this form knows, and queues one task. Year and period must already be chosen, as
     * their numbers are read directly.
     */
    private void startProcess(Long id, String orgs) {
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        Long modelId = getModelId();
        DynamicObject bcmModel = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        DynamicObject periodF7 = (DynamicObject) getModel().getValue("period");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
        String proccode = scheme.getString("proccode");
        String runrobot = scheme.getString("runrobot");
        // An empty runrobot falls back to deptall. Otherwise only the first comma-separated entry
        // is used; "r1,r2" yields r1.
        if (StringUtils.isEmpty(runrobot)) {
            runrobot = "deptall";
        }
        String name = scheme.getString("name");
        runrobot = runrobot.split(",")[0];
        List<Map<String, String>> isRpaParams = null;
        try {
            log.info("RpaService.getProcessParms: " + proccode);
            // If fetching process parameters fails, the error is logged and rethrown. With a null result
            // no task is added, yet the parent still receives "Start_RPA_OK".
            isRpaParams = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms", new Object[]{proccode, null});
        } catch (Exception e) {
            log.error("RPA getProcessParms error", e);
            throw new KDBizException(e.getMessage());
        }
        // Entries are matched by their Name key and get a Value only when the name is one listed
        // here. Any other entry is passed back unchanged. pattern always receives the literal "2".
        if (isRpaParams != null) {
            for (Map<String, String> map : isRpaParams) {
                if (fyear.equals(map.get("Name"))) {
                    map.put("Value", year.getString(NUMBER));
                } else if (period.equals(map.get("Name"))) {
                    map.put("Value", periodF7.getString(NUMBER));
                } else if ("modelnumber".equals(map.get("Name"))) {
                    map.put("Value", bcmModel.getString("showNumber"));
                } else if ("orgs".equals(map.get("Name"))) {
                    map.put("Value", orgs);
                } else if ("pattern".equals(map.get("Name"))) {
                    map.put("Value", "2");
                } else if ("rpaname".equals(map.get("Name"))) {
                    map.put("Value", name);
                } else if (ignoresuccessorg.equals(map.get("Name"))) {
                    map.put("Value", (String.valueOf(getModel().getValue(ignoresuccessorg))));
                } else if (notifyuser.equals(map.get("Name"))) {
                    // The notify user comes from the form field, or from the current user id when
                    // that field is empty. Forms opened from the report list hide the field in
                    // beforeBindData and always use the current user.
                    if (!isFormReportList()) {
                        if (getModel().getValue(notifyuser) != null)
                            map.put("Value", String.valueOf(getModel().getValue(notifyuser)));
                        else
                            map.put("Value", RequestContext.get().getUserId());
                    } else {
                        map.put("Value", RequestContext.get().getUserId());
                    }
                }
            }
            try {
                log.info("RpaService.addTask: " + proccode + " | " + runrobot + " | " + ObjectSerialUtil.toJson(isRpaParams));
                // The call takes the process code, the robot, a null third argument and the filled
                // list. A failure is logged and rethrown as a business exception, so the success
                // message below is then not sent.
                DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask", new Object[]{proccode, runrobot, null, isRpaParams});
            } catch (Exception e) {
                log.error("RPA auto add Task error", e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Tells the parent the robot was started; startRpa and confirmCallBack close the view
        // afterwards.
        this.getView().returnDataToParent("Start_RPA_OK");
    }

    /**
     * Only a Yes on the StartRpaConfirm dialog proceeds. The scheme id and organization numbers
     * come from the page-cache entries that startRpa wrote, so both must still be present. Any
     * other answer leaves the form open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (Objects.equals(callBackId, "StartRpaConfirm") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            startProcess(Long.valueOf(getPageCache().get(RPA_SCHEME_ID)), getPageCache().get(SEND_RPA_ENTITY));
            getView().close();
        }
    }


    /**
     * Expands each cached organization selection (id, number, scope) into its matching members,
     * keyed by number. It keeps those numbers the user may read or write and then checks their ids
     * against the integration scheme. A missing cache entry means nothing was picked and is
     * refused.
     */
    private Pair<Set<String>, Set<Long>> getOrg(Long rpaSchmeId) {
        List<Map<String, String>> list = JSON.parseObject(getPageCache().get(entity), List.class);
        if (list == null) {
            throw new KDBizException(ResManager.loadKDString("组织不允许为空", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Long> orgMap = new HashMap<>();
        for (Map<String, String> map : list) {
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree",
                    Long.valueOf(Long.parseLong(map.get("id"))),
                    map.get(NUMBER),
                    RangeEnum.getRangeByVal(Integer.parseInt(map.get("scope"))),
                    false,
                    getModelId()
            );
            // When two matched members share a number, the later id replaces the earlier one in
            // orgMap.
            mri.matchItems(c -> orgMap.put(c.getNumber(), c.getId()));
        }

        // Permission is tested by number. All permitted member rows are loaded, and those whose
        // number occurs in orgMap are kept, with the id taken from orgMap, not from the loaded
        // row.
        Set<Long> orgIds = getHavePemOrgs();

        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "in", orgIds)});
        Set<String> orgPemissionNumberSet = new HashSet<>();
        Set<Long> orgPemissionIdSet = new HashSet<>();
        for (DynamicObject org : load) {
            String orgNumber = org.getString("number");
            if (orgMap.containsKey(orgNumber)) {
                orgPemissionNumberSet.add(orgNumber);
                orgPemissionIdSet.add(orgMap.get(orgNumber));
            }
        }
        Set<Long> orgNoPemissionSet = getOrgNopemissionSet(orgPemissionIdSet, rpaSchmeId);
        return Pair.onePair(orgPemissionNumberSet, orgNoPemissionSet);
    }

    /**
     * 拥有权限的组织 减去 已映射和已分配后剩下的组织
     *
     * @param orgPemissionSet
     * @return
     */
    private Set<Long> getOrgNopemissionSet(Set<Long> orgPemissionSet, Long rpaSchmeId) {
        // Mapped ids come from the mapping target members of the scheme. Assigned ids come from
        // expanding each assignment row of this model by its range. All three sets are turned into
        // base-tree ids before comparing, so members sharing a base node compare equal.
        Set<Long> mappingOrgs = new HashSet<>(10);

        Set<Long> assignIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", rpaSchmeId)}).forEach(dyn1 -> {
            mappingOrgs.add(dyn1.getLong("targmembid"));
        });


        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range", new QFilter[]{new QFilter(MODEL, "=", getModelId()), new QFilter("scheme", "=", rpaSchmeId)});
        for (DynamicObject dyn : assignOrgs) {
            new MembRangeItem("bcm_entitymembertree",
                    Long.valueOf(dyn.getLong("entity.id")),
                    dyn.getString("entity.number"),
                    dyn.getInt("range"),
                    false,
                    getModelId()
            ).matchItems(item -> assignIds.add(LongUtil.toLong(item.id)));
        }
        Set<Long> orgPemissionSetNew = getBaseIdSet(orgPemissionSet);
        Set<Long> mappingOrgsNew = getBaseIdSet(mappingOrgs);
        Set<Long> assignIdsNew = getBaseIdSet(assignIds);

        // An id stays only if it is missing from the mapped set or from the assigned set. Example:
        // permitted {A,B,C}, mapped {A,B}, assigned {B,C} leaves {A,C}, since only B is in both.
        orgPemissionSetNew.removeIf(id -> mappingOrgsNew.contains(id) && assignIdsNew.contains(id));

        return orgPemissionSetNew;
    }

    /**
     * The scheme picker lists only robot schemes of the current model with status 1 and the
     * scenario passed in as pageSceneod. The year and period pickers refuse to open until a scheme
     * id is in the page cache.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (RPA_SCHEME_F7.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("model.id", "=", this.getModelId()));

            Long pageSceneod = (Long) this.getFormCustomParam("pageSceneod");
            qFilterList.add(new QFilter("scenario", "=", pageSceneod));
            qFilterList.add(new QFilter("status", "=", "1"));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (fyear.equals(key) || period.equals(key)) {
            String idStr = getPageCache().get(RPA_SCHEME_ID);
            if (idStr == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择一个方案", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }


    /**
     * Picking a scheme reloads the page from it through initPage. Clearing the picker leaves the
     * earlier cache entries and field values in place.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (RPA_SCHEME_F7.equals(propertyName)) {
            DynamicObject rpaScheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (rpaScheme != null) {
                Long rpaSchemeId = rpaScheme.getLong("id");
                initPage(rpaSchemeId);
                getPageCache().put(RPA_SCHEME_ID, rpaSchemeId.toString());
            }
        }
    }


    /**
     * Opens the modal multi-member picker for the dimension with the given number in this model;
     * if the model has no such dimension, nothing opens. The picker is leaf-only and tagged with
     * pageFrom RPA. It always answers closedCallBack under action id entity.
     */
    private void showMulTiF7(String key, String number) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
        if (dim == null) {
            return;
        }
        // A blank field also drops the cached selection, so the earlier list cannot outlive an
        // emptied field.
        if (getModel().getValue(key) == null || StringUtils.isEmpty(getModel().getValue(key).toString())) {
            setValue(key, null);
            this.getPageCache().remove(key);
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        params.put("resourceKey", key);
        params.put("sign", key);
        params.put("onlyleaf", true);
        // From the report list, the picker is limited to the scheme-derived ids, passed as a
        // serialized filter.
        if (isFormReportList()) {
            List<Long> selectEntityList = getSelectEntityList();
            QFilter customFilter = new QFilter("id", "in", selectEntityList);
            params.put("customFilter", customFilter.toSerializedString());
        }
        params.put("pageFrom", "RPA");
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Parses the SELECTENTITY JSON array of id strings into longs. The cache entry must exist;
     * click checks this before opening the picker on report-list forms, the only case that calls
     * here.
     */
    private List<Long> getSelectEntityList() {
        String selectEntity = getPageCache().get(SELECTENTITY);
        List<String> selectEntityList = JSONArray.parseArray(selectEntity, String.class);
        List<Long> selectEntityLongList = new ArrayList<>(10);
        for (String id : selectEntityList) {
            selectEntityLongList.add(Long.valueOf(Long.parseLong(id)));
        }
        return selectEntityLongList;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * With rpaScheme set, the page is filled from that scheme and the scheme picker is hidden,
     * since the scheme is fixed. Otherwise year, period and scenario come from custom params,
     * where 0 means no value. These params must be present, as the comparison unboxes them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        if (rpaSchemeId != null) {
            initPage(rpaSchemeId);
            this.getView().setVisible(false, new String[]{RPA_SCHEME_F7});
            TextEdit entityText = (TextEdit) getControl(entity);
            entityText.hideTips();
        } else {
            Long pageYear = (Long) this.getView().getFormShowParameter().getCustomParam("pageYear");
            Long pagePeriod = (Long) this.getView().getFormShowParameter().getCustomParam("pagePeriod");
            Long pageSceneod = (Long) this.getView().getFormShowParameter().getCustomParam("pageSceneod");
            getModel().setValue(fyear, 0L == pageYear ? null : pageYear);
            getModel().setValue(period, 0L == pagePeriod ? null : pagePeriod);
            getModel().setValue(scenario, 0L == pageSceneod ? null : pageSceneod);
        }
        // Scenario, currency, report data and report come from the scheme, so they are read-only
        // on every path.
        this.getView().setEnable(Boolean.FALSE, new String[]{scenario, currency, reportdata, report});
        if (isFormReportList()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{notifyuser});
        }
    }

    /**
     * 是否是报表列表发起
     *
     * @return
     */
    private boolean isFormReportList() {
        // True when actionType is reportPage or the parent view's entity is bcm_report_list. Such
        // forms hide the notify user field, limit the organization picker, and always notify the
        // current user.
        return REPORTPAGE.equals(getFormCustomParam("actionType")) || "bcm_report_list".equals(getView().getParentView().getEntityId());
    }

    /**
     * Loads the robot scheme and copies its reports, scenario and currency into the form. It then
     * sets the organization field and caches SELECTENTITY, the organization list and IS_SCHEME. It
     * runs on bind for the export path and on every scheme pick.
     */
    private void initPage(Long rpaSchemeId) {

        getPageCache().put(RPA_SCHEME_ID, rpaSchemeId.toString());

        String actionType = (String) this.getFormCustomParam("actionType");
        // Manual runs, with actionType man, hide the option to skip organizations that already
        // succeeded.
        if ("man".equals(actionType)) {
            getView().setVisible(false, new String[]{ignoresuccessorg});
        }

        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");

        // The basedatafield of each report row is appended as a new row to the scheme's
        // multitemplate collection, which already holds its own rows; the combined collection then
        // becomes the report field's value.
        DynamicObjectCollection multitemplate = rpaScheme.getDynamicObjectCollection("reportentry");
        DynamicObjectCollection template = rpaScheme.getDynamicObjectCollection("multitemplate");
        DynamicObjectType type = template.getDynamicObjectType();
        for (DynamicObject dy : multitemplate) {
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("fbasedataid", dy.get("basedatafield"));
            template.add(dynamicObject);
        }
        setValue(report, template);
        setValue(scenario, rpaScheme.get("scenario"));
        setValue(currency, rpaScheme.get("currency"));

        StringBuilder sb = new StringBuilder();

        DynamicObjectCollection entitys = rpaScheme.getDynamicObjectCollection("entryentity");

        // Besides returning the ids, this call sets the organization field and the cached
        // organization list as side effects.
        Set<Long> selectEntityNumber = getSelectEntityNumber(entitys);
        getPageCache().put(SELECTENTITY, JSONObject.toJSONString(selectEntityNumber));

        // Stored as the text form of scheme.id; an empty value makes checkParm refuse the run.
        getPageCache().put(IS_SCHEME, rpaScheme.getString("scheme.id"));
    }


    /**
     * Returns ids of this model's entity members that the current user may read or write, using
     * the permission filter of the Entity dimension.
     */
    private Set<Long> getHavePemOrgs() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree", "id");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{modelFilter, readOrWritePermFilter});

        return query.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * For each scheme organization row, expands its range into member ids for SELECTENTITY. A row
     * goes into the cached list and the display text only when at least one of its own matches is
     * permitted. The result holds ids, not numbers.
     */
    private Set<Long> getSelectEntityNumber(DynamicObjectCollection entitys) {
        Set<Long> selectEntityId = new HashSet<>();
        Set<Long> orgIds = getHavePemOrgs();
        List<Map<String, String>> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : entitys) {
            String id = dyn.getString("entity.id");
            String scope = dyn.getString("entityscope");
            String number = dyn.getString("entity.number");
            String name = dyn.getString("entity.name");

            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree",
                    Long.valueOf(Long.parseLong(id)),
                    number,
                    RangeEnum.getRangeByVal(Integer.parseInt(scope)),
                    false,
                    getModelId()
            );

            Set<Long> tempIdSet = new HashSet<>();

            mri.matchItems(c -> {
                // For scopes 110, 90, 20 and 40 the row's own member is added as well, but only if
                // at least one member matches; the set drops repeats.
                if ("110".equals(scope) || "90".equals(scope) || "20".equals(scope) || "40".equals(scope)) {
                    selectEntityId.add(Long.valueOf(id));
                }
                selectEntityId.add(c.getId());
                tempIdSet.add(c.getId());
            });

            // Scope 90 is expanded a second time with range 110, and those ids are added too. They
            // do not enter tempIdSet, so they play no part in the permission check below.
            if ("90".equals(scope)) {
                mri = new MembRangeItem("bcm_entitymembertree",
                        Long.valueOf(id),
                        number,
                        RangeEnum.VALUE_110,
                        false,
                        getModelId()
                );
                mri.matchItems(c -> {
                    selectEntityId.add(c.getId());
                });
            }
            boolean iscontainsSelect = false;
            for (Long tempId : tempIdSet) {
                if (orgIds.contains(tempId)) {
                    iscontainsSelect = true;
                    break;
                }
            }

            if (iscontainsSelect) {
                Map<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("scope", scope);
                map.put("number", number);
                map.put("name", name);
                list.add(map);
                // Display text is the row's name, plus the range name unless the range is
                // VALUE_10, with a trailing comma.
                buildPageViewShowName(sb, dyn.getString("entity.name"), dyn.getInt("entityscope"));
            }
        }

        String entityShow = sb.toString();
        // The last comma is cut, so "OrgA,OrgB," becomes "OrgA,OrgB"; empty text stays empty.
        setValue(entity, StringUtils.isEmpty(entityShow) ? "" : entityShow.substring(0, entityShow.length() - 1));
        // The cached list has the same id/scope/number/name shape that closedCallBack writes, so
        // getOrg, initOrgDoc, checkParm and closedCallBack can read it from either source.
        getPageCache().put(entity, SerializationUtils.toJsonString(list));
        return selectEntityId;
    }

    /**
     * 初始化审计轨迹
     *
     * @param map
     */
    public void initAuditMember(Map<String, DynamicObject> map) {
        // Looks up this model's ATTotal audit trail member once per map and stores it in
        // audittrial; later calls reuse the map entry. If no member matches, null is stored and
        // the next call queries again.
        String number = "ATTotal";//默认多版本
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter(MODEL, "=", getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            audittrial = memDy;
        } else {
            audittrial = dy;
        }
    }

    /**
     * 初始化流程
     *
     * @param map
     */
    public void initProcessMember(Map<String, DynamicObject> map) {
        // Same lookup as initAuditMember, but for the process member chosen by getRealProcess,
        // stored in process.
        String number = getRealProcess();
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter(MODEL, "=", getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    /**
     * Maps the currency field to a process member number: EC gives EIRpt, DC gives ERpt, and any
     * other number or an empty currency gives IRpt.
     */
    private String getRealProcess() {
        String processNumber;
        if (getModel().getValue("currency") == null) {
            processNumber = "IRpt";
        } else {
            String cyNum = ((DynamicObject) getModel().getValue("currency")).getString(NUMBER);
            if ("EC".equals(cyNum)) {
                processNumber = "EIRpt";
            } else if ("DC".equals(cyNum)) {
                processNumber = "ERpt";
            } else {
                processNumber = "IRpt";
            }
        }
        return processNumber;
    }

    /**
     * Builds one pair keyed "year|period" from the form's numbers, for example "Y1|P3", with the
     * matching members of this model. It adds nothing if either field is empty, but checkParm runs
     * first and requires both.
     */
    private void initFyPeriodPairs() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (year != null && period != null) {
            QFilter filter1 = new QFilter(MODEL, "=", getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", year.getString(NUMBER));
            QFilter filter3 = new QFilter(NUMBER, "=", period.getString(NUMBER));
            DynamicObject queryFy = QueryServiceHelper.queryOne("bcm_fymembertree", selectProperties, new QFilter[]{filter1, filter2});
            DynamicObject queryPeriod = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties, new QFilter[]{filter1, filter3});
            FYPeriodPair pair = new FYPeriodPair(year.getString(NUMBER) + '|' + period.getString(NUMBER)
                    , queryFy
                    , queryPeriod);
            fyPeriodPairs.add(pair);
        }
    }

    /**
     * Builds organization rows on a fresh batch-export detail object. When the organization cache
     * is empty it uses the scheme's own organization rows. Otherwise it uses the cached selection
     * and looks up each member by id for the org_number reference.
     */
    private void initOrgDoc() {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObject exportBaseData = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        //操作orgDoc
        DynamicObjectCollection orgs = exportBaseData.getDynamicObjectCollection("orgentry");
        if (getPageCache().get(entity) == null) {
            DynamicObjectCollection entryentity = rpaScheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", dyn.getDynamicObject("entity"));
                newobj.set("org_number_id", (dyn.getLong("entity.id")));
                newobj.set("membrange", dyn.getLong("entityscope"));
            }
        } else {
            List<Map<String, String>> list = JSON.parseObject(getPageCache().get(entity), List.class);
            List<Long> ids = list.stream().map(m -> Long.parseLong(m.get("id"))).collect(Collectors.toList());
            DynamicObjectCollection entityDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,orgcode,simplename," +
                    "currency.id,currency.name,currency.number", new QFilter[]{new QFilter("id", "in", ids)});
            // A cached id with no member row gives a null org_number, while org_number_id and
            // membrange still take the cached id and scope strings.
            Map<Long, DynamicObject> org2IdMap = entityDyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            for (Map<String, String> map : list) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", org2IdMap.get(Long.parseLong(map.get("id"))));
                newobj.set("org_number_id", map.get("id"));
                newobj.set("membrange", map.get("scope"));
            }
        }
        orgDoc = orgs;
    }

    /**
     * Collects the template ids from the report field's rows and loads them into reportentry rows
     * of a fresh batch-export detail object. Ids the query does not return get no row.
     */
    private void initTempDoc() {
        DynamicObjectCollection selectReport = (DynamicObjectCollection) getModel().getValue(report);
        String selectProperties = "id,number,name,templatecatalog.number,templatecatalog.name";
        ArrayList<Long> longs = new ArrayList<>(16);
        for (DynamicObject dyn : selectReport) {
            longs.add(dyn.getDynamicObject("fbasedataid").getLong("id"));
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", selectProperties, new QFilter[]{new QFilter("id", "in", longs)});
        DynamicObject orgEntry = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection temps = orgEntry.getDynamicObjectCollection("reportentry");
        for (DynamicObject temp : templates) {
            DynamicObject newobj = temps.addNew();
            newobj.set("report_number", temp);
            newobj.set("report_number_id", (temp.getLong("id")));
        }
        tempDoc = temps;
    }

    /**
     * Indexes this model's currency members by number for the export; a later member with the same
     * number replaces the earlier one.
     */
    private void initCurrencyDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter(MODEL, "=", getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString(NUMBER), value);
        }
    }

    /**
     * When the skip option is on, collects organizations to leave out: those from the scheme's
     * last task rows whose task log for this scheme has status 1 or 3. The field must hold a
     * Boolean, since it is unboxed.
     */
    private void initUnExportOrgs() {
        boolean ignoreSuccessOrg = (boolean) getModel().getValue(ignoresuccessorg);
        if (ignoreSuccessOrg) {
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
            String execparam = rpaScheme.getString("execparam");
            if (StringUtils.isEmpty(execparam)) {
                return;
            }
            String scenarioName = ((DynamicObject) getModel().getValue(scenario)).getString("name");
            String yearName = ((DynamicObject) getModel().getValue(fyear)).getString("name");
            String periodName = ((DynamicObject) getModel().getValue(period)).getString("name");
            // Applies only if the stored execparam text contains the current scenario, year and
            // period names, checked by plain substring match. If any one is missing, nothing is
            // skipped.
            if (!execparam.contains(scenarioName) || !execparam.contains(yearName) || !execparam.contains(periodName)) {
                return;
            }
            DynamicObjectCollection lastTask = rpaScheme.getDynamicObjectCollection("rpataskid");
            List<Long> orgIds = new ArrayList<>(10);
            lastTask.forEach(e -> {
                orgIds.add(e.getLong("orgid.id"));
            });
            QFBuilder builder = new QFBuilder("rpascheme", "=", rpaSchemeId);
            builder.add("entity", "in", orgIds);
            builder.add("status", "in", Arrays.asList("1", "3"));
            DynamicObjectCollection lastTaskLog = QueryServiceHelper.query("bcm_rpaschemetask", "entity,rpataskid,status", builder.toArray());
            for (DynamicObject obj : lastTaskLog) {
                unExportOrg.add(obj.getLong("entity"));
            }
        }
    }

    /**
     * Copies everything the export needs into the service. This covers the maps and members from
     * the init methods, the scheme's file, status and INI settings, and the form's year, period,
     * scenario and currency. Start and end are both the chosen year and period.
     */
    private void buildService(NewReportMultiExportService service) {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        IDataModel iDataModel = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", NUMBER);
        service.setAuditMap(auditMap);
        service.setAudittrial(audittrial);
        service.setCsl(false);
        service.setCube(dynamicObject.getString(NUMBER));
        service.setCyNumber2Dy(cyNumber2Dy);
        service.setCyObj_view((DynamicObject) iDataModel.getValue(currency));
        service.setViewDataunit(1);
        service.setDivisor(BigDecimal.ONE);
        service.setExcelfiletype("0");

        // The zip name is scheme name, year name, period name and a yyyyMMddHHmmss stamp joined by
        // underscores, as in name_year_period_stamp. The year and period fields must be set.
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        Pair<String, String> codeStr = RpaFileModel.getCodeStr(rpaSchemeId);
        service.setFileruleStr(codeStr.p1);
        service.setZipFileName(rpaScheme.getString("name") + '_' + ((DynamicObject) getModel().getValue(ISRpaExecuteParamPlugin.fyear)).getString("name") + '_' + ((DynamicObject) getModel().getValue(ISRpaExecuteParamPlugin.period)).getString("name") + '_' + timeStr);

        service.setFloat(false);
        service.setFyPeriodPairs(fyPeriodPairs);
        service.setModelId(getModelId());
        service.setProcess(process);
        service.setProcessMap(processMap);
        service.setReport(false);
        service.setRptType("2");
        service.setSaveByDim(false);
        service.setScale(-1);
        service.setScaleStr("");
        service.setScene_view((DynamicObject) iDataModel.getValue(scenario));
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(((DynamicObject) iDataModel.getValue(scenario)).getLong("id"), "bcm_scenemembertree");
        service.setScene(scene);
        service.setSheetruleStr(codeStr.p2);
        // reportstatus is a comma list. A is removed and becomes the unweave flag. Example:
        // "A,B,C" gives unweave true with statuses [B,C], and "B" gives false with [B]. remove
        // drops only the first A.
        String status = rpaScheme.getString("reportstatus");
        List<String> reportStatus = Lists.newArrayList(status.split(","));
        boolean inculdeUnWeave = reportStatus.remove("A");
        service.setUnweave(inculdeUnWeave);
        service.setReportStatus(reportStatus);
        List<String> mcStatus = Lists.newArrayList(rpaScheme.getString("entityflowstatus").split(","));
        service.setMcStatus(mcStatus);
        service.setStartYear((DynamicObject) iDataModel.getValue(fyear));
        service.setStartPeriod((DynamicObject) iDataModel.getValue(period));
        service.setEndYear((DynamicObject) iDataModel.getValue(fyear));
        service.setEndPeriod((DynamicObject) iDataModel.getValue(period));
        service.setTempDoc(tempDoc);
        service.setOrgDoc(orgDoc);
        service.setUnExportOrgs(unExportOrg);
        service.setPageSourceEnum(ExportPageSourceEnum.RPA);
        service.setSchemeId(0L);
        service.setExcelfiletype("0");
        service.setIsSchemeId(rpaScheme.getLong("scheme.id"));
        service.setJQExport(true);
        // An empty scheme filetype falls back to "0".
        service.setFiletype(StringUtils.isEmpty(rpaScheme.getString("filetype")) ? "0" : rpaScheme.getString("filetype"));


        boolean exportINI = rpaScheme.getBoolean("createinifile");
        service.setExportINI(exportINI);
        boolean mergeINI = rpaScheme.getBoolean("mergeinifile");
        service.setMergeINI(mergeINI);
        service.setPackDownload(true);
        service.setFileAddress(rpaScheme.getString("fileaddress"));
        // 集成方案映射
        Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
        Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);
        // Both maps start empty and are filled by the helper from the integration scheme, then
        // handed to the service.
        IsRpaSchemeUtil.buildJqExportParamMap(rpaScheme.getLong("scheme.id"), jqOrgMappingsingleMap, reportData2OrgMap);
        service.setJqOrgMappingsingleMap(jqOrgMappingsingleMap);
        service.setReportData2OrgMap(reportData2OrgMap);
        service.setIniRuleCode(getIniRuleCode(rpaScheme.getLong("scheme.id")));
    }

    /**
     * Joins the value of each INI rule row of the integration scheme, in ordernum order, with "&".
     * Values a and b give "a&b"; no rows or an empty joined text give null.
     */
    private String getIniRuleCode(long id) {
        QFilter pf = new QFilter("scheme", "=", id);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
        if (load != null) {
            String joinStr = Arrays.stream(load).map(r -> r.getString("value")).collect(Collectors.joining("&"));
            if (StringUtil.isNotEmpty(joinStr)) {
                return joinStr;
            }

        }
        return null;
    }

    /**
     * Wraps the service, serialized to bytes, in a realtime job run by ReportMultiExportTask as
     * the current user. The callback id taskcloseback brings the result to closedCallBack when the
     * progress form closes.
     */
    private void dispatch(NewReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[]{}));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.ReportMultiExportTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * Shows the job progress form with a timeout of 3600 seconds (one hour), allows it to run in
     * the background, and links it to this page as parent.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(60 * 60);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * taskcloseback handles the finished export once. It starts one browser download per returned
     * URL, shows any message, returns file and organization details to the parent and closes. The
     * DOWNLOADED flag, set before the downloads, makes later callbacks for the same run do
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "taskcloseback":
                if (e.getReturnData() != null) {
                    Object returnData = e.getReturnData();
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    if (result.containsKey("taskinfo")) {
                        String taskInfoStr = (String) result.get("taskinfo");
                        if (StringUtils.isNotEmpty(taskInfoStr)) {
                            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                            // Callbacks for a task that has not ended are ignored.
                            if (taskInfo.isTaskEnd()) {
                                if (getPageCache().get(DOWNLOADED) == null) {
                                    String data = taskInfo.getData();
                                    JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                                    JSONArray urls = dataObj.getJSONArray("data");
                                    String message = (String) dataObj.get("message");
                                    getPageCache().put(DOWNLOADED, "1");
                                    if (StringUtils.isNotEmpty(message)) {
                                        getView().showTipNotification(message);
                                    }
                                    for (Object o : urls.toArray()) {
                                        getView().getService(IClientViewProxy.class).addAction("download", o.toString());
                                    }
                                    // The parent receives the task's file list, names and
                                    // organization maps, plus the open mode, the scheme id, the
                                    // year and period ids (0 when empty), and the cached
                                    // organization numbers.
                                    HashMap<String, Object> returnParam = new HashMap<>();
                                    returnParam.put("fileList", dataObj.get("fileList"));
                                    returnParam.put("actionType", getView().getFormShowParameter().getCustomParam("actionType"));
                                    returnParam.put(RPA_SCHEME, getView().getFormShowParameter().getCustomParam(RPA_SCHEME));
                                    returnParam.put("noEffOrgs", dataObj.get("noEffOrgs"));
                                    returnParam.put("zipName", dataObj.get("zipName"));
                                    returnParam.put("fileNm2OrgMap", dataObj.get("fileNm2OrgMap"));
                                    DynamicObject year = (DynamicObject) getModel().getValue("year");
                                    DynamicObject period = (DynamicObject) getModel().getValue("period");
                                    returnParam.put("year", year == null ? 0L : year.getLong("id"));
                                    returnParam.put("period", period == null ? 0L : period.getLong("id"));
                                    // Reads the organization cache set by initPage or the picker;
                                    // it must hold a list at this point.
                                    List<Map<String, String>> list = JSON.parseObject(getPageCache().get(entity), List.class);
                                    Set<String> entityNumberSet = list.stream().map(m -> m.get(NUMBER)).collect(Collectors.toSet());
                                    returnParam.put("entityNumberSet", entityNumberSet);
                                    getView().setReturnData(returnParam);
                                    getView().returnDataToParent(returnParam);
                                    getView().close();
                                }
                            }
                        }
                    }
                }
                break;
            // Handles the member picker's result by reading row fields by position: 4 is id, 5
            // scope, 2 number, 3 name. An empty selection clears both the field and the cached
            // list. A null result changes nothing.
            case entity: {
                DynamicObjectCollection doc = (DynamicObjectCollection) e.getReturnData();
                if (doc != null) {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(10);
                    for (DynamicObject dot : doc) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", dot.get(4).toString());
                        map.put("scope", dot.get(5).toString());
                        map.put(NUMBER, dot.get(2).toString());
                        map.put("name", dot.get(3).toString());
                        buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                        list.add(map);
                    }
                    if (StringUtils.isEmpty(sb.toString())) {
                        setValue(actionId, sb.toString());
                        this.getPageCache().remove(actionId);
                    } else {
                        setValue(actionId, sb.substring(0, sb.length() - 1));
                        this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Appends the name and a comma for range VALUE_10. For any other range it appends the name,
     * the localized connector and the range's name, then a comma. Callers strip the final comma.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "TemplatePageSettingPlugin_5", "fi-bcm-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName())
                    .append(",");
        }
    }

    /**
     * Checks the export input. Year, period and organization text must be set, and neither the
     * integration scheme nor the robot scheme may have a false status. At least one selected
     * organization must be both mapped and assigned in the integration scheme. A scheme row that
     * does not load skips its status check.
     */
    private void checkParm() {
        if (getModel().getValue(fyear) == null) {
            throw new KDBizException(ResManager.loadKDString("财年不允许为空", "ISRpaExecuteParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        if (getModel().getValue(period) == null) {
            throw new KDBizException(ResManager.loadKDString("期间不允许为空", "ISRpaExecuteParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        if (getModel().getValue(entity) == null || "".equals(getModel().getValue(entity))) {
            throw new KDBizException(ResManager.loadKDString("组织不允许为空", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

        String schemeIdStr = getPageCache().get(IS_SCHEME);
        if (StringUtils.isEmpty(schemeIdStr)) {
            throw new KDBizException(ResManager.loadKDString("所选机器人方案中的集成方案为空，请检查", "ISRpaExecuteParamPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        long isSchemeId = Long.parseLong(schemeIdStr);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
        if (scheme != null) {
            if (!scheme.getBoolean("status")) {
                throw new KDBizException(ResManager.loadKDString("所选机器人方案中的集成方案为禁用状态，请检查。", "ISRpaSchemeListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            }

        }

        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        if (rpaScheme != null) {
            if (!rpaScheme.getBoolean("status")) {
                throw new KDBizException(ResManager.loadKDString("所选方案已失效，请检查。", "ISRpaSchemeListPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
        }

        Set<Long> mappingOrgs = new HashSet<>(10);
        Set<Long> assignIds = new HashSet<>(10);
        Set<Long> selectOrgs = new HashSet<>(10);
        // The cached selection must exist; it is the list behind the organization text checked
        // above.
        List<?> orgs = SerializationUtils.fromJsonStringToList(getPageCache().get(entity), HashMap.class);
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach(dyn1 -> {
            mappingOrgs.add(dyn1.getLong("targmembid"));
        });

        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range", new QFilter[]{new QFilter(MODEL, "=", getModelId()), new QFilter("scheme", "=", isSchemeId)});
        for (DynamicObject dyn : assignOrgs) {
            new MembRangeItem("bcm_entitymembertree",
                    Long.valueOf(dyn.getLong("entity.id")),
                    dyn.getString("entity.number"),
                    dyn.getInt("range"),
                    false,
                    getModelId()
            ).matchItems(item -> assignIds.add(LongUtil.toLong(item.id)));
        }

        for (int i = 0; i < orgs.size(); i++) {
            HashMap<String, String> org = (HashMap<String, String>) orgs.get(i);
            new MembRangeItem("bcm_entitymembertree",
                    LongUtil.toLong(org.get("id")),
                    org.get(NUMBER),
                    Integer.parseInt(org.get("scope")),
                    false,
                    getModelId()
            ).matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
        }

        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);

        Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);

        Set<Long> newAssignIds = getBaseIdSet(assignIds);

        // Unlike getOrgNopemissionSet, this keeps only ids present in both sets. Example: selected
        // {A,B,C}, mapped {A,B}, assigned {B,C} keeps {B}. With none left, the export is refused.
        newSelectOrgs.removeIf(id -> !newMappingOrgs.contains(id) || !newAssignIds.contains(id));

        if (newSelectOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选组织全部“未分配集成方案”或者“未在集成方案维度组合映射中维护”，请检查。", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }

    }


    /**
     * 根据口径获取BaseId

     * @param selectOrgs
     * @return
     */
    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        // Replaces each entity id with the id of its base tree node in the model's cube. Ids whose
        // lookup gives id -1 are dropped, so the result can be smaller than the input, and an
        // empty input returns an empty set at once.
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.size() == 0) {
            return newSet;
        }
        for (Long id : selectOrgs) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            if (entityMemberById.getId() != -1) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }
}
