/*
 * Drives the edit form of a task template inside one model. On a new record it fills the type and
 * filter-dimension combos, writes the default filter dimensions (Scenario, Year, Period) and the
 * Entity filter dimension, and hides those parameter fields. On load it rebuilds the member-filter
 * text from the entryentity_disdim rows. Member filtering runs through a modal multi-member F7:
 * the click opens it, and the close callback stores the choice as JSON in the page cache and then
 * rewrites the entry rows from that JSON, so the cache links display text and entry. Save first
 * runs the permission check and the number and scene checks; a new default merge template also
 * gets its default activities stored then.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务模板编辑
 */
public class TaskTemplateEditPlugin extends AbstractBaseFormPlugin implements IBillPlugin {

    /**
     * Field and control keys; DISDIMENSIONITEM is at once the click key, the F7 close-callback
     * action id and the page cache key that carries the serialized member list.
     */
    private static final String MODEL = "model";
    private static final String FILTERDIM = "filterdim";
    private static final String SCENE = "scene";
    private static final String DISDIMENSIONENTITY = "disdimensionentity";
    private static final String DISDIMENSIONITEM = "disdimensionitem";
    private static final String ENTRYENTITY_DISDIM = "entryentity_disdim";
    private static final String ENTRYENTITY_ACT = "entryentity_act";

    /**
     * Custom form parameter read in initDefault and setDefaultAct by a direct cast and unboxing,
     * so the opener must pass it as a Boolean.
     */
    private static final String PARAM_DEFAULT = "default";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String ID = "id";
    /**
     * Both duplicate checks add comefrom = 0, so only templates with that value count as
     * conflicts.
     */
    private static final String COMEFROM = "comefrom";

    /**
     * 按照顺序加载
     */
    public static final List<String> DEFAULT_FILTERDIM = Arrays.asList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());
    /**
     * The only dimension offered in the filter-dimension combo; its item value is the member tree
     * model, not the dimension number.
     */
    public static final List<SysDimensionEnum> COMBO_DISDIMENSION = Collections.singletonList(SysDimensionEnum.Entity);
    /**
     * Equals the value of the single combo item built from COMBO_DISDIMENSION, so the default
     * picks that item.
     */
    private static final String DEFAULT_DISDIMENSION = SysDimensionEnum.Entity.getMemberTreemodel();
    /**
     * The list order sets both the activity entry row index and the activity id taken from the
     * batch of generated ids in setDefaultAct.
     */
    private static final List<TaskActivityEnum> DEFAULT_ACTIVITY = Arrays.asList(TaskActivityEnum.PeriodManage, TaskActivityEnum.YearCarry,
            TaskActivityEnum.ExchangeRate,
            TaskActivityEnum.Invest, TaskActivityEnum.InvestRelation,
            TaskActivityEnum.Formula, TaskActivityEnum.Integration,
            TaskActivityEnum.Report, TaskActivityEnum.Check,
            TaskActivityEnum.Adjust, TaskActivityEnum.Merge,
            TaskActivityEnum.MergeEcSubmit, TaskActivityEnum.MergeArchive
    );



    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * The filterdim and scene F7s are routed to beforeF7Select, which limits them to the current
     * model.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(DISDIMENSIONITEM);
        ((BasedataEdit) getControl("filterdim")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("scene")).addBeforeF7SelectListener(this);
    }

    /**
     * Combo items are filled before initDefault writes the type and filter-dimension values, and
     * setF7DimName runs last because it reads the disdimensionentity value that initDefault sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setValue(MODEL, getModelId());
        initDisDimensionComboItem();
        initTaskTypeCommoItem();
        initDefault();
        // 隐藏参数行
        getView().setVisible(Boolean.FALSE, FILTERDIM, DISDIMENSIONENTITY);
        setF7DimName();
    }

    /**
     * Reports-only apps (isRPT) get only the report type; other apps also get the merge type.
     */
    private void initTaskTypeCommoItem() {
        ComboEdit comboItem = this.getControl(TYPE);
        List<ComboItem> list = new ArrayList<>(2);
        list.add(new ComboItem(ResManager.getLocaleString("编制任务", "TaskTemplateEditPlugin_3", "fi-bcm-formplugin"), TaskTemplateModel.TypeEnum.REPORT.getCode()));
        if(!isRPT()){
            list.add(new ComboItem(ResManager.getLocaleString("合并任务", "TaskTemplateEditPlugin_4", "fi-bcm-formplugin"), TaskTemplateModel.TypeEnum.MERGE.getCode()));
        }
        comboItem.setComboItems(list);
    }

    /**
     * Name, scene and member filter stay editable, and the confirm button visible, only while the
     * template status equals the DISABLE value.
     */
    @Override
    public void afterLoadData(EventObject e) {
        initDisDimensionComboItem();
        initDisDimensionItem();
        getView().setVisible(Boolean.FALSE, FILTERDIM, DISDIMENSIONENTITY);
        boolean disable = Objects.equals(TaskTemplateModel.EnableEnum.DISABLE.getStatusValue(), getValue("enable"));
        getView().setEnable(disable, NAME, SCENE, DISDIMENSIONITEM);
        getView().setVisible(disable, "confirm");
        setF7DimName();
        // initDisDimensionItem writes the member-filter text through setValue; clearing the
        // changed flag keeps a freshly loaded record from counting as edited.
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case DISDIMENSIONITEM:
                // 成员过滤F7
                mulMemberF7Click(eKey);
                break;
            default:
        }
    }

    /**
     * Only a Save whose validation succeeded logs the action, passes the record's primary key to
     * the parent form and closes this form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (e.getSource() instanceof Save && isSuccess) {
            writeOperationLog(OpItemEnum.SAVE.getName(), getModel().getValue(NUMBER).toString(), getModel().getValue(NAME).toString(),
                    ResultStatusEnum.SUCCESS.getName());
            getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
            getView().close();
        }
    }

    /**
     * Both F7s are limited to the current model; the scene F7 also drops entries whose parent is
     * 0, so top-level nodes cannot be picked.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        QFilter modelQf = new QFilter(MODEL, "=", this.getModelId());
        if(Objects.equals(SCENE, beforeF7SelectEvent.getProperty().getName())){
            modelQf.and("parent", "!=", 0L);
        }
        beforeF7SelectEvent.getCustomQFilters().add(modelQf);
    }

    /**
     * The checks run only for Save, and the number check runs first, so a bad number cancels the
     * save without the scene check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        setF7DimName();
        FormShowParameter parameter = getView().getFormShowParameter();
        if (args.getSource() instanceof Save) {
            // The status name is lowercased for the permission check, e.g. ADDNEW becomes
            // "addnew".
            checkPerm(parameter.getStatus().name().toLowerCase(Locale.ENGLISH));
            if (!validateNumber() || !validateScene()) {
                args.setCancel(true);
                return;
            }
            // Default activities are created on any status other than EDIT; setDefaultAct applies
            // its own further conditions.
            if (!OperationStatus.EDIT.equals(parameter.getStatus())) {
                setDefaultAct();
            }
        }
    }


    /**
     * A null return means the F7 closed without a selection, and both the field and the entry are
     * left unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case DISDIMENSIONITEM://成员过滤F7 返回数据设置
                if(null == e.getReturnData()){ return; }
                // This must run before setDisdimensionItem, which rebuilds the entry rows from the
                // JSON this call places in the page cache.
                mulMemberF7CallBack(actionId, e.getReturnData());
                //单据保存序列化数据
                setDisdimensionItem();

                break;
            default:
        }
    }

    /**
     * The form works on a clone of the main entity type, so the display names that setF7DimName
     * sets on field properties go to this copy.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Clearing the member-filter text also sets the cache to an empty JSON list and removes every
     * filter row, so cache, text and entry stay in step; only the first change set entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case DISDIMENSIONITEM:
                if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
                    getPageCache().put(DISDIMENSIONITEM, "[]");
                    getModel().deleteEntryData(ENTRYENTITY_DISDIM);
                }
                break;
            default:
        }
    }

    /**
     * 过滤维度下拉框
     */
    private void initDisDimensionComboItem() {
        // Each item shows the model's own name for the dimension, looked up by the dimension
        // number, and stores the member tree model as its value.
        ComboEdit comboItem = this.getControl(DISDIMENSIONENTITY);
        List<ComboItem> list = new ArrayList<>(COMBO_DISDIMENSION.size());
        for (SysDimensionEnum dim : COMBO_DISDIMENSION) {
            String dimName = MemberReader.getDimensionNameById(MemberReader.getDimensionIdByNum(getModelId(), dim.getNumber()));
            list.add(new ComboItem(new LocaleString(dimName), dim.getMemberTreemodel()));
        }
        comboItem.setComboItems(list);
    }

    /**
     * 设置默认
     */
    private void initDefault() {
        // Dimension ids are resolved for this model in the order of DEFAULT_FILTERDIM and written
        // as an array to the multi-select filterdim field.
        List<Long> dimIds = new ArrayList<>(DEFAULT_FILTERDIM.size());
        for (String dimNumber : DEFAULT_FILTERDIM) {
            dimIds.add(MemberReader.getDimensionIdByNum(getModelId(), dimNumber));
        }
        this.setValue(FILTERDIM, dimIds.toArray());
        setValue(DISDIMENSIONENTITY, DEFAULT_DISDIMENSION);
        if( (Boolean) getFormCustomParam(PARAM_DEFAULT)){
            setValue(TYPE, TaskTemplateModel.TypeEnum.MERGE.getCode());
        }
    }



    /**
     * 编码校验
     * @return 校验结果
     */
    private boolean validateNumber() {
        // An empty number skips the format check but still goes through the duplicate query below.
        String number = (String) this.getValue(NUMBER);
        if (StringUtils.isNotEmpty(number)) {
            // The pattern allows only letters, digits, '-', '_' and '.', and forbids a leading
            // '_'; e.g. "A.01" passes and "_a" fails.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "TaskTemplateEditPlugin_0", "fi-bcm-formplugin", new Object[0]), number);
            if (!matcher.matches()) {
                this.getView().showTipNotification(showMsg);
                return false;
            } else {
                // Cases the pattern lets through: "a..b" fails on the double dot, and ".a" or "-a"
                // fail on the first character.
                if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                    this.getView().showTipNotification(showMsg);
                    return false;
                }
            }
        }
        // While editing, the record's own primary key is excluded so its stored number does not
        // count as a duplicate.
        Long pkId = null;
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(NUMBER, "=", number);
        filter.and(COMEFROM, "=", 0L);
        if (Objects.nonNull(pkId)) {
            filter.and(ID, "!=", pkId);
        }
        if( QueryServiceHelper.exists("bcm_tasktemplate", filter.toArray())){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s: “编码” 已存在。", "TaskTemplateEditPlugin_2",
                    "fi-bcm-formplugin", new Object[0]), number));
            return false;
        }
        return true;
    }

    /**
     * 打开多成员F7
     * @param eKey
     */
    private void mulMemberF7Click(String eKey){
        // The combo value is mapped back to its dimension; e.g. "bcm_entitymembertree" resolves to
        // the Entity dimension's number and then to its id in this model.
        Long modelId = getModelId();
        String entityNumber = (String) this.getValue(DISDIMENSIONENTITY);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId,
                SysDimensionEnum.getEnumByMemberTreemodel(entityNumber).getNumber());
        String dimName = MemberReader.getDimensionNameById(dimensionId);
        Map<String, Object> params = new HashMap<>(16);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 维度ID
        params.put("dimensionid", dimensionId);
        // The clicked key travels both as the "sign" parameter and as the close-callback action
        // id, which closedCallBack switches on.
        params.put("sign", eKey);
        // modelId
        params.put("KEY_MODEL_ID", modelId.toString());
        // 组织维度不过滤汇率成员
        if ("bcm_entitymembertree".equals(entityNumber)) {
            params.put("disableRateCls", "true");
        }
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateDimSettingPlugin_3", "fi-bcm-formplugin",
                new Object[0]), dimName));
        // The callback action id is the clicked key, so closedCallBack routes the result back to
        // the same field.
        CloseCallBack closeCallBack = new CloseCallBack(this, eKey);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * 初始化过滤维度成员
     */
    private void initDisDimensionItem() {
        // Turns the saved filter rows into FilterDimMember objects so MultiF7Results can build the
        // display text and the JSON cached for later rewrites; with no rows both come from an
        // empty list.
        String entityNumber = (String) this.getValue(DISDIMENSIONENTITY);
        DynamicObjectCollection list = (DynamicObjectCollection) this.getValue(ENTRYENTITY_DISDIM);
        List<FilterDimMember> members = new ArrayList<>(list.size());
        if (CollectionUtils.isNotEmpty(list)) {
            // The kind is decided once from the first row: when its memberid is not a valid long
            // per LongUtil, every row is read as a custom property value.
            boolean isCustom = !LongUtil.isvalidLong(list.get(0).getLong("memberid"));
            Map<Long, DynamicObject> propertyValueMap = null;
            // 自定义成员获取
            if (isCustom) {
                // Custom property value details are fetched once for all rows and keyed by id,
                // rather than queried per row.
                List<Long> propertyValueIds = list.stream().map(e -> e.getLong("propertyvalue")).collect(Collectors.toList());
                propertyValueMap = QueryMemberDetailsHelper.getDefinedPropertyByIds(propertyValueIds).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            }

            for (DynamicObject e : list) {
                FilterDimMember m = new FilterDimMember();
                m.setId(!isCustom ? e.getLong("memberid") : e.getLong("propertyvalue"));
                m.setScope(e.getInt("range"));
                // Regular members are looked up in the tree named by the filter dimension; custom
                // values in the defined-property-value tree, by the same id.
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), !isCustom ? entityNumber :
                    "bcm_definedpropertyvalue", m.getId());
                m.setNumber(memberNode.getNumber());
                m.setName(memberNode.getName());
                // 自定义成员获取
                if (null != propertyValueMap && isCustom && propertyValueMap.containsKey(m.getId())) {
                    m.setCustom(isCustom);
                    DynamicObject pDyn = propertyValueMap.get(m.getId());
                    MembProperty membProperty = new MembProperty();
                    membProperty.setCustomProperty(new CustomProperty(pDyn.getLong("propertyid.id")));
                    membProperty.setNumber(m.getNumber());
                    membProperty.setName(m.getName());
                    membProperty.getCustomProperty().setNumber(pDyn.getString("propertyid.number"));
                    membProperty.getCustomProperty().setName(pDyn.getString("propertyid.name"));
                    m.setMembProperty(membProperty);
                }
                members.add(m);
            }

        }
        MultiF7Results results = MultiF7Results.buildParamForFd(members, this.getModelId());
        this.setValue(DISDIMENSIONITEM, results.getShowText());
        getPageCache().put(DISDIMENSIONITEM, SerializationUtils.toJsonString(results.toList()));
    }

    /**
     * 多成员F7返回赋值事件
     * 结果写入PageCache
     * @param actionId
     * @param returnData
     */
    private void mulMemberF7CallBack(String actionId, Object returnData){
        // The return data must be a DynamicObjectCollection; the display text goes into the field
        // named by the action id and the member list is cached as JSON under the same key.
        DynamicObjectCollection doc = (DynamicObjectCollection) returnData;
        MultiF7Results results = MultiF7Results.buildParam(doc, getModelId());
        this.setValue(actionId, results.getShowText());
        getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
    }

    /**
     * 返回结果设置过滤成员
     */
    private void setDisdimensionItem() {
        // A missing or empty cache entry leaves the filter rows untouched; the string "[]" is not
        // empty, so it clears the rows and then returns.
        String json = getPageCache().get(DISDIMENSIONITEM);
        if (StringUtils.isEmpty(json)) {
            return;
        }
        // Every rebuilt row gets the id of the dimension currently chosen in the filter-dimension
        // combo.
        Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(),
                SysDimensionEnum.getEnumByMemberTreemodel((String) this.getValue(DISDIMENSIONENTITY)).getNumber());
        List<Map<String, String>> list = SerializationUtils.fromJsonString(json, List.class);

        // The old rows are removed first, so the entry always matches the cached list exactly;
        // e.g. two cached maps become rows 0 and 1.
        getModel().deleteEntryData(ENTRYENTITY_DISDIM);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        getModel().batchCreateNewEntryRow(ENTRYENTITY_DISDIM, list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> e = list.get(i);
            String id = e.get("id");
            getModel().setValue("disdimensionid", dimensionId, i);
            getModel().setValue("range", e.get("scope"), i);
            // 有pid的为自定义属性值
            if (StringUtils.isEmpty(e.get("pid"))) {
                getModel().setValue("memberid", id, i);
            } else {
                getModel().setValue("propertyvalue", id, i);
            }
        }
    }

    /**
     * 新增时注册默认活动
     */
    private void setDefaultAct() {
        // Runs only when the default parameter is true and the type is not report, so only default
        // merge templates get activities.
        if( ! (Boolean) getFormCustomParam(PARAM_DEFAULT)){
            return;
        }
        if(Objects.equals(getValue(TYPE), TaskTemplateModel.TypeEnum.REPORT.getCode())){
            return;
        }
        // An id already set here means an earlier save attempt of this form stored the default
        // activities for it, so they are kept rather than created again.
        Object existingId = getValue(ID);
        if (existingId instanceof Long && (Long) existingId != 0L) {
            return;
        }
        List<TaskActivityEnum> list = DEFAULT_ACTIVITY;
        // The template id is generated and set before the activities are built so each activity
        // carries it as its template id, and this save keeps that id.
        long taskTemplateId = GlobalIdUtil.genGlobalLongId();
        this.setValue(ID, taskTemplateId);
        getModel().deleteEntryData(ENTRYENTITY_ACT);
        getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());
        // One id per default activity is generated in a single batch and indexed by the loop
        // position.
        long[] activityIds = GlobalIdUtil.genGlobalLongIds(list.size());
        List<DynamicObject> saveDyns = new ArrayList<>(list.size());
        // The loop never advances incrementer itself; each pass's row index and activity id come
        // from the value genDynamicObject leaves in it, starting from 1.
        AtomicInteger incrementer = new AtomicInteger(1);
        for (TaskActivityEnum e : list) {
            int index = incrementer.get() - 1;
            long activityId = activityIds[index];
            TaskTemplateActModel activity = TaskTemplateActModel.getDefaultModel(e);
            activity.setId(activityId);
            activity.setTaskTemplateId(taskTemplateId);
            saveDyns.add(activity.genDynamicObject(incrementer));
            getModel().setValue("activity_id", activityId, index);
        }
        if (CollectionUtils.isNotEmpty(saveDyns)) {
            // The activities are stored directly here during beforeDoOperation, apart from the
            // template's own save.
            SaveServiceHelper.save(saveDyns.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 合并任务校验情景下是否已存在模板
     */
    private boolean validateScene(){
        // Only merge templates are checked; any other type passes at once.
        if(! Objects.equals(TaskTemplateModel.TypeEnum.MERGE.getCode(), getValue(TYPE))){
            return true;
        }

        Long pkId = null;
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
        }
        // Collects every scene used by the model's other merge templates with comefrom 0,
        // excluding the record being edited.
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(TYPE, "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
        filter.and(COMEFROM, "=", 0L);
        if (Objects.nonNull(pkId)) {
            filter.and(ID, "!=", pkId);
        }

        Set<Long> existSceneIds = new HashSet<>(8);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_tasktemplate",
                "id,scene", new QFilter[]{filter});
        for (int i = 0; i < dyns.length; i++){
            dyns[i].getDynamicObjectCollection(SCENE).stream().forEach(e ->
                existSceneIds.add( e.getLong("fbasedataid.id"))
            );
        }
        // The first selected scene already held by another template stops the save, and its name
        // is shown; e.g. if template A uses S1, a new merge template with S1 and S2 is rejected
        // naming S1.
        DynamicObject sceneItem =
                ((DynamicObjectCollection) getValue(SCENE)).stream().
                        filter(e -> existSceneIds.contains(e.getLong("fbasedataid.id"))).findFirst().
                        orElseGet(() -> null);
        if (Objects.nonNull(sceneItem)) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("已存在“%s”情景下的合并任务模板，请检查。", "TaskTemplateEditPlugin_1","fi-bcm-formplugin", new Object[0]),
                    sceneItem.getString("fbasedataid.name"))
            );
            return false;
        }
        return true;
    }

    /**
     * Sets the same caption on both the control and the field's display name, for the scene field
     * and for the member-filter field.
     */
    private void setF7DimName(){
        Long modelId = this.getModelId();
        LocaleString sceneCaption = new LocaleString(TaskCommonHelper.getSceneTitle(getModelId()));
        ((MulBasedataEdit) getControl(SCENE)).setCaption(sceneCaption);
        ((MulBasedataProp) getModel().getDataEntityType().getAllFields().get(SCENE)).setDisplayName(sceneCaption);

        // The member-filter title comes from the sign of the dimension chosen in the
        // filter-dimension combo, so that value must already be set.
        LocaleString disdimitemCaption = new LocaleString(TaskCardHelper.getDimTitle(modelId,
                SysDimensionEnum.getEnumByMemberTreemodel((String) getValue("disdimensionentity")).getSign()));
        ((TextEdit) getControl(DISDIMENSIONITEM)).setCaption(disdimitemCaption);
        ((TextProp) getModel().getDataEntityType().getAllFields().get(DISDIMENSIONITEM)).setDisplayName(disdimitemCaption);

    }

}
