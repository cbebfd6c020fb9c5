/*
 * Edits one parameter record (bcm_configsetting) of a model, either as a yes/no value in the
 * config field or as free text in configtext. Text mode applies only when the parent view passes
 * the custom parameter isBackParam as "true". On load it fills configtext and the per-number extra
 * controls from the stored config and json fields, then afterBindData shows, hides or disables
 * controls according to the parameter number. Before a save it rejects a duplicate number for the
 * model on a new record, maps the text back into config and rebuilds the json field. After a
 * successful save it reloads the record, refreshes cached values and dynamic-model state, writes
 * an operation log and clears the cache entry.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 参数公共编辑界面
 */
public class ConfigEditPlugin extends AbstractBaseBasicPlugIn {
    private static final String CONFIGTEXT = "configtext";
    protected static final String CONFIG = "config";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String BTNSAVE = "btnsave";
    /**
     * Key of the custom parameter read from the parent view's show parameter; only the exact
     * string "true" switches the form into text mode.
     */
    private static final String ISBACKPARAM = "isBackParam";
    protected static final String NUMBER = "number";
    protected static final String ID = "id";
    private static final String MODEL = "model";
    protected static final String MODEL_ID = "model.id";
    protected static final String SAVE = "save";
    private static final Log LOG = LogFactory.getLog(ConfigEditPlugin.class);
    /**
     * Name of the model field holding extra settings: a serialized map for most numbers, but a
     * plain value for CM012 and CM030.
     */
    private static final String JSON_2 = "json";
    private static final String INIT_PERIOD_STATUS = "initperiodstatus";
    protected static final String SHOW_NO_LEAF_NODE = "shownoleafnode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the save button is what makes beforeClick run and stamp the modifier before
        // the save operation.
        this.addClickListeners(new String[] { BTNSAVE });
        BasedataEdit scenariocol = this.getControl("scenario");
        // The scenario control may not exist on every form layout, so the F7 listener is attached
        // only when it is found.
        if (!Objects.isNull(scenariocol)) {
            scenariocol.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The number field is dereferenced without a null check here, so it must already hold a
        // value before any property change fires.
        String configNumber = (String)this.getValue(NUMBER);
        if (key.equalsIgnoreCase(CONFIG) && configNumber.equalsIgnoreCase("CM034")) {
            // Only the first change-set row is read; any new value other than the string "0" shows
            // the control, e.g. "1" shows scenario and "0" hides it.
            getView().setVisible(!"0".equals(e.getChangeSet()[0].getNewValue()), new String[]{"scenario"});
        }
        if (key.equalsIgnoreCase(CONFIG) && configNumber.equalsIgnoreCase("CM012")) {
            getView().setVisible(!"0".equals(e.getChangeSet()[0].getNewValue()), new String[]{"initperiodstatus"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same parent-view test is repeated in beforeDoOperation and setParamText, so all
        // three must agree on which of config and configtext is in use.
        IFormView parentView = getView().getParentView();
        // 如果存在父界面，则说明参数从新增界面进入的
        if (parentView != null) {
            String isBackParam = (String)parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            // In text mode the config field is hidden and the user edits configtext; in every
            // other case, including no parent view, configtext is hidden instead.
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                getView().setVisible(Boolean.FALSE, new String[] { CONFIG });            
            }else{
                getView().setVisible(Boolean.FALSE, new String[] { CONFIGTEXT });
            }
        }else{
            getView().setVisible(Boolean.FALSE, new String[] { CONFIGTEXT });
        }
        // In view status the save button is hidden, so no save can start from this form.
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(Boolean.FALSE, new String[] { BTNSAVE });
        }
        // This list lookup is case-sensitive, unlike the equalsIgnoreCase checks used for the
        // other numbers.
        List<String> configs = Arrays.asList("CM01", "P003");
        String configNumber = (String)this.getValue(NUMBER);
        if (configs.contains(configNumber)) {
            getView().setVisible(Boolean.FALSE, new String[] { MODEL });
        }

        if (configNumber.equalsIgnoreCase("CM006")) {
            // Only the model's number is loaded, because that is all the OLAP dynamic-computing
            // check needs.
            DynamicObject model =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model", "number");
            // Any failure of the cube check is treated like "not dynamic": showTipInfo forces
            // config to 0 and disables editing, and the message is shown and logged.
            try {
                Boolean isDy = OlapServiceHelper.checkCubeIsEnableDynamic(model.getString("number"));
                // 当前体系关联的OLAP服务没有配置动态计算，往界面加提示信息并禁用控件
                if (!isDy) {
                    showTipInfo(ResManager.loadKDString("当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。",
                        "ConfigEditPlugin_0", "fi-bcm-formplugin"));
                }
            } catch (Exception exception) {
                showTipInfo(exception.getMessage());
                LOG.error("ConfigEditPlugin afterBindData, error:" + exception.getMessage(), exception);
            }
        }
        // 源模板版本过期后是否允许选中源模板并更新
        if (configNumber.equalsIgnoreCase("CM032")) {
            // 显示选择框
            getView().setVisible(Boolean.TRUE, new String[] {"linkcreatetype"});
            // 隐藏取反框
            getView().setVisible(Boolean.FALSE, new String[] {CONFIG, CONFIGTEXT});
            // 如果选择框没有值(手动修改数据库),则设值
            String linkcreatetype = (String) getModel().getValue("linkcreatetype");
            // A blank linkcreatetype is filled from config, trimmed, or "0" if config is blank
            // too; e.g. config " 1 " gives "1".
            if(StringUtils.isBlank(linkcreatetype)) {
                String config = (String) getModel().getValue("config");
                getModel().setValue("linkcreatetype", StringUtils.isBlank(config) ? "0" : config.trim());
            }
        }else{
            //不是源模板版本过期后是否允许选中源模板并更新 隐藏选择框
            getView().setVisible(Boolean.FALSE, new String[] {"linkcreatetype"});
        }
        if (configNumber.equalsIgnoreCase("CM034")) {
            // Scenario is visible only when config is "1", ignoring case; toString() requires
            // config to be non-null here.
            getView().setVisible(getValue(CONFIG).toString().equalsIgnoreCase("1"), new String[] { "scenario" });
            boolean config = getValue(CONFIG).toString().equals("1");
            // When the parameter is on and the model's cube has the lock-field measure, both
            // config and scenario are disabled so the setting cannot be switched back.
            if(config && OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(getModelId()) , FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                getView().setEnable(false, new String[] { CONFIG });
                getView().setEnable(false, new String[] { "scenario" });
            }
        }else{
            getView().setVisible(false, new String[] { "scenario" });
        }
        if (configNumber.equalsIgnoreCase("CM012")) {
            // CM012 keeps its value as raw text in json, not as a map; an empty json defaults the
            // control to "0".
            String initPeriodStatusValue = (String)getModel().getValue(JSON_2);
            if (!StringUtil.isEmptyString(initPeriodStatusValue)) {
                getModel().setValue(INIT_PERIOD_STATUS, initPeriodStatusValue);
            }else{
                getModel().setValue(INIT_PERIOD_STATUS, "0");
            }
            getView().setVisible(getValue(CONFIG).toString().equalsIgnoreCase("1"), new String[] {INIT_PERIOD_STATUS});
        }else{
            getView().setVisible(Boolean.FALSE, new String[] { INIT_PERIOD_STATUS });
        }
        // Marks the values set above as not user edits, so the form does not treat them as unsaved
        // changes.
        getModel().setDataChanged(Boolean.FALSE);
        // 立场变动配置中，开启了自定义变动类型，就不允许编辑
        if (configNumber.equalsIgnoreCase("CM048")) {
            // Runs after setDataChanged, so its only effect is enabling state, not field values.
            setEnableOfCM048();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Runs for each registered click, i.e. the save button, so the current user id is written
        // before the save operation reads the model.
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * 设置 立场变动配置 值类型为“是” 不允许编辑
     */
    private void setEnableOfCM048() {
        // 自定义变动类型 and 合并系统模型
        QFilter qf = new QFilter("baldirection", "=", "1");
        // Matches members with baldirection "1" in the current model; a match in either member
        // tree below is enough to disable config.
        qf.and(MODEL, "=", getModelId());
        if (QueryServiceHelper.exists("bcm_changetypemembertree", qf.toArray())
            || QueryServiceHelper.exists("bcm_userdefinedmembertree", qf.toArray())) {
            getView().setEnable(false, new String[] { CONFIG });
        }
    }

    private void showTipInfo(String info) {
        // Forcing config to 0 before disabling config, configtext and save means the parameter is
        // left off and cannot be saved on.
        this.getModel().setValue(CONFIG, 0);
        getView().setEnable(Boolean.FALSE,
            new String[] {CONFIG, CONFIGTEXT, BTNSAVE});
        getView().showTipNotification(info);
    }
    
    /**
     * Acts only for CM006 with a model set; it is called after a save so the dynamic-model state
     * follows the saved config value.
     */
    private void changeCM006() {
        if (this.getValue(NUMBER).toString().equalsIgnoreCase("CM006")) {
            DynamicObject modelObj = (DynamicObject)this.getValue(MODEL);
            if (modelObj != null) {
                long modelId = modelObj.getLong(ID);
                // Turning on locks the model for upgrade before marking it dynamic; turning off
                // only clears the dynamic flag, with no unlock call.
                if (this.getValue(CONFIG).toString().equalsIgnoreCase("1")) {
                    // 切到“开启”，锁定数据模型
                    DynamicComputingServiceHelper.lockUpgradeModelForChangeCM006(modelObj.getLong(ID));
                    DynamicOlapHelper.setDynamicModel(modelId, null, true);
                } else {
                    // 取消“开启”
                    DynamicOlapHelper.setDynamicModel(modelId, null, false);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String number = e.getProperty().getName();
        // For the scenario F7 the list is limited to members of the current model and excludes the
        // member whose number is "Scenario".
        if (number.equals("scenario")) {
            ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
            QFilter qf = new QFilter(MODEL_ID, "=", getModelId());
            qf.and(NUMBER, "!=", "Scenario");
            lsp.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qf), null));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        // All checks below run only for the save operation; other operations pass through
        // unchanged.
        if (SAVE.equals(operate.getOperateKey())) {
            Boolean checkRepeatNum = checkRepeatNum();
            if (checkRepeatNum) {
                getView().showTipNotification(
                    ResManager.loadKDString("体系对应的参数编码已存在。", "ConfigEditPlugin_8", "fi-bcm-formplugin"));
                // Cancelling here stops the save, so afterDoOperation sees no success and no cache
                // or log work happens.
                args.setCancel(true);
                return;
            }
            IFormView parentView = getView().getParentView();
            // 如果存在父界面，则说明参数从新增界面进入的
            if (parentView != null) {
                String isBackParam = (String)parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
                if (isBackParam != null && TRUE.equals(isBackParam)) {
                    // 正常数值配置
                    String configTextVal = (String)getModel().getValue(CONFIGTEXT);
                    // An empty text leaves config unchanged; the localized yes/no words map to
                    // "1"/"0", and any other text is copied into config verbatim.
                    if (StringUtils.isNotEmpty(configTextVal)) {
                        if(ResManager.loadKDString("是","ConfigEditPlugin_6", "fi-bcm-formplugin").equals(configTextVal)) {
                            configTextVal = "1";
                        }else if(ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin").equals(configTextVal)) {
                            configTextVal = "0";
                        }
                        getModel().setValue(CONFIG, configTextVal);
                    }
                }
            }
            String configNumber = (String)this.getValue(NUMBER);
            //配置业务初始化期间选择是否是启用状态
            if (configNumber.equalsIgnoreCase("CM012")) {
                // String.valueOf turns an empty control into the text "null", which
                // initControlFromAdditionField would then copy back on the next load.
                getModel().setValue(JSON_2, String.valueOf(getModel().getValue(INIT_PERIOD_STATUS)));
            }
            else if (!configNumber.equalsIgnoreCase("CM044")
                && !configNumber.equalsIgnoreCase("CM053")) {
                if (configNumber.equalsIgnoreCase("CM030")) {
                    // The cast requires shownoleafnode to hold a Boolean; true is stored as "1",
                    // false as "0".
                    getModel().setValue(JSON_2, ((Boolean) getModel().getValue(SHOW_NO_LEAF_NODE)) ? "1" : "0");
                } else {
                    // All other numbers merge subclass-supplied values into the existing json map.
                    saveRegistAdditionField(String.valueOf(getModel().getValue(NUMBER)));
                }
            }
        }
    }

    private Boolean checkRepeatNum() {
        // Duplicates are checked only when adding; in edit or view status this always returns
        // FALSE.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            // With no model selected the lookup uses model id 0.
            Long modelId = 0L;
            DynamicObject modelObj = (DynamicObject)this.getValue(MODEL);
            if (modelObj != null) {
                modelId = modelObj.getLong(ID);
            }
            String configNumber = (String)this.getValue(NUMBER);
            if (StringUtils.isNotEmpty(configNumber) && modelId != null) {
                QFilter q1 = new QFilter("number", "=", configNumber);
                QFilter q2 = new QFilter("model", "=", modelId);
                QFilter[] filters = {q1, q2};
                // TRUE means another bcm_configsetting row already has this number for this model,
                // e.g. adding CM006 twice to one model.
                boolean exists = QueryServiceHelper.exists("bcm_configsetting", filters);
                if (exists) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 是否为正常数值配置:是-1, 否-0.   
     */
    private Boolean notTextParam() {
        // Returns TRUE only when config is exactly "1" or "0"; "true", free text or null give
        // FALSE, which skips the cacheIt calls after a save.
        Boolean isTextParam = Boolean.FALSE;
        String configVal = (String)getModel().getValue(CONFIG);
        if ("1".equals(configVal) || "0".equals(configVal)) {
            isTextParam = Boolean.TRUE;
        }
        return isTextParam;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Only the first saved primary key is used, since the form saves a single record.
        if (isSuccess && SAVE.equals(e.getOperateKey()) && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            QFBuilder qfBuilder = new QFBuilder(ID, "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number,name",
                qfBuilder.toArray());

            // Reloading from the database uses the stored config, not the form value, for the
            // cache, log and currency-member steps.
            boolean open = dy.getBoolean(CONFIG);
            // 获取旧的值
            boolean oldOpenStatus = ConfigServiceHelper.getBoolParam(dy.getLong(MODEL_ID), "CM006");
            // 是是打开状态 且旧的值是关闭的
            if (open && !oldOpenStatus) {
                // 如果是文本配置则不需要处理
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(Long.valueOf(dy.getLong(MODEL_ID)), dy.getString(NUMBER),
                            Boolean.valueOf(dy.getBoolean(CONFIG)));
                }
                changeCM006();
            }else {
                changeCM006();
                if (notTextParam()) {
                    ConfigServiceHelper.cacheIt(Long.valueOf(dy.getLong(MODEL_ID)), dy.getString(NUMBER),
                            Boolean.valueOf(dy.getBoolean(CONFIG)));
                }
            }
            String number = dy.getString(NUMBER);
            String name = dy.getString("name");
            
            // CM047 and CM052 write no log here; every other number logs success as "yes" or "no"
            // by the saved boolean.
            if(isCommonWriteLog(number)) {
                if (open) {
                    writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin"),
                        String.format(
                            ResManager.loadKDString("%s修改参数值为\"是\"成功", "ConfigEditPlugin_4", "fi-bcm-formplugin"),
                            number + " " + name + ","));
                } else {
                    writeLog(ResManager.loadKDString("修改参数值", "ConfigEditPlugin_3", "fi-bcm-formplugin"),
                        String.format(
                            ResManager.loadKDString("%s修改参数值为\"否\"成功", "ConfigEditPlugin_5", "fi-bcm-formplugin"),
                            number + " " + name + ","));
                }
            }
            // Runs before the cache is removed, so the currency member exists before later reads
            // rebuild the cache.
            initOriginalCurMember(dy);
            // 清理缓存
            ConfigServiceHelper.remove(dy.getLong(MODEL_ID), number);
        }
    }

    /**
     * 是否是用到的通用异步操作写日志
     */
    public boolean isCommonWriteLog(String number) {
        // Returns false only for the CM047 and CM052 numbers defined in ConfigEnum.
        if (ConfigEnum.CM047.getNumber().equals(number) || ConfigEnum.CM052.getNumber().equals(number)) {
            return false;
        }
        return true;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Text conversion runs before the extra controls are filled, and both happen before
        // afterBindData adjusts visibility.
        setParamText();
        initControlFromAdditionField();
    }

    private void setParamText() {
        IFormView parentView = getView().getParentView();
        // 如果存在父界面，则说明参数从新增界面进入的
        if (parentView != null) {
            String isBackParam = (String)parentView.getFormShowParameter().getCustomParam(ISBACKPARAM);
            if (isBackParam != null && TRUE.equals(isBackParam)) {
                String configNumber = this.getValue(NUMBER).toString();
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", getModelId());
                qf.add(NUMBER, "=", configNumber);
                // Reads the stored config by model and number, through the cache, instead of using
                // the form value.
                DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting",
                    CONFIG, qf.toArray());
                String configVal = configModel.getString(CONFIG);
                // "true" or "1" show the localized yes, "false" or "0" the localized no, and any
                // other stored text is shown as it is.
                if (TRUE.equals(configVal) || "1".equals(configVal)) {
                    getModel().setValue(CONFIGTEXT, ResManager.loadKDString("是","ConfigEditPlugin_6", "fi-bcm-formplugin"));
                }else if(FALSE.equals(configVal) || "0".equals(configVal)) {
                    getModel().setValue(CONFIGTEXT, ResManager.loadKDString("否", "ConfigEditPlugin_7", "fi-bcm-formplugin"));
                }else {
                    getModel().setValue(CONFIGTEXT, configVal);
                }
                // Prevents the text fill from counting as a user edit.
                getModel().setDataChanged(false);
                // CM031 switched on cannot be turned off in text mode either.
                if ("CM031".equals(getModel().getValue(NUMBER)) && "1".equals(getModel().getValue(CONFIG))) {
                    getView().setEnable(Boolean.FALSE, new String[] { CONFIGTEXT });
                }
            }
        }
        //启用按科目原币汇率换算,不可编辑
        if ("CM031".equals(getModel().getValue(NUMBER)) && "1".equals(getModel().getValue(CONFIG))) {
            // This check runs whether or not text mode applies, so an enabled CM031 is always
            // locked in the config field.
            getView().setEnable(Boolean.FALSE, new String[] { CONFIG });
        }
    }

    /**
     * 配置科目按原币折算时,初始化原币成员
     * 
     * @param dy
     *            bcm_configsetting
     */
    private void initOriginalCurMember(DynamicObject dy) {
        // Acts only when CM031 is saved as on; turning it off removes no member.
        if ("CM031".equals(dy.getString(NUMBER))) {
            if (dy.getBoolean(CONFIG)) {
                DynamicObject modelDy = (DynamicObject)dy.get(MODEL);
                QFilter modelId = new QFilter("model", "=", modelDy.getLong(ID));
                // Looks for an existing member with long number "Currency!OC" in the model, so
                // repeated saves create it at most once.
                QFilter curNum = new QFilter("longnumber", "=", "Currency!OC");
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_currencymembertree", ID,
                        new QFilter[] {modelId, curNum});
                if (dynamicObject == null) {
                    QFilter showNumber = new QFilter("shownumber", "=", modelDy.getString("shownumber"));
                    // The model is looked up again by shownumber only to get the number that
                    // createCurrencyMember needs.
                    DynamicObject cubeDy = QueryServiceHelper.queryOne("bcm_model", NUMBER, new QFilter[] {showNumber});
                    DimensionServiceHelper.createCurrencyMember(modelDy.getLong(ID), cubeDy.getString(NUMBER),
                            CurrencyEnum.OC.getNumber(), CurrencyEnum.OC.getName(), getClass().getName());
                }
            }
        }
    }

    protected void saveRegistAdditionField(String configNumber) {
        // New keys override old ones and old-only keys survive, e.g. old {a:1,b:2} with new {b:3}
        // gives {a:1,b:3}.
        Map<String, Object> oldAdditionfieldMap = getOldAdditionFieldMap();
        Map<String, Object> newAdditionfieldMap = getjsonDATA(configNumber);
        // If both maps are null, json is left as it was.
        if (oldAdditionfieldMap != null) {
            if (newAdditionfieldMap != null) {
                oldAdditionfieldMap.putAll(newAdditionfieldMap);
            }
            getModel().setValue(JSON_2, SerializationUtils.toJsonString(oldAdditionfieldMap));
        }else if (newAdditionfieldMap != null) {
            getModel().setValue(JSON_2, SerializationUtils.toJsonString(newAdditionfieldMap));
        }
    }

    /**
     * Returns null when json is null or empty, so saveRegistAdditionField falls back to the new
     * map alone.
     */
    private Map<String, Object> getOldAdditionFieldMap() {
        if (getModel().getValue(JSON_2) != null) {
            String addtionfield = String.valueOf(getModel().getValue(JSON_2));
            if (!StringUtil.isEmptyString(addtionfield)) {
                Map<String, Object> additionfieldMap =
                    SerializationUtils.fromJsonString(addtionfield, Map.class);
                return additionfieldMap;
            }
        }
        return null;
    }

    protected Map<String, Object> getjsonDATA(String configNumber) {
        // The base form adds no extra settings; subclasses override this to supply values gathered
        // from their own controls.
        return null;
    }

    protected void initControlFromAdditionField() {
        // Mirrors the save path: CM012 copies the raw json into its control, CM044 and CM053 are
        // skipped, and other numbers parse json as a map for setControlValue.
        if (getModel().getValue(JSON_2) != null) {
            String configNumber = (String)this.getValue(NUMBER);
            if (configNumber.equalsIgnoreCase("CM012")) {
                getModel().setValue(INIT_PERIOD_STATUS, getModel().getValue(JSON_2));
            } else if (!configNumber.equalsIgnoreCase("CM044")
                && !configNumber.equalsIgnoreCase("CM053")) {
                String addtionfield = String.valueOf(getModel().getValue(JSON_2));
                if (!StringUtil.isEmptyString(addtionfield)) {
                    Map<String, Object> additionfieldMap = SerializationUtils.fromJsonString(addtionfield, Map.class);
                    setControlValue(additionfieldMap);
                }
            }
        }
    }

    /**
     * No-op in the base form; subclasses override it to push parsed json values into their own
     * controls.
     */
    protected void setControlValue(Map<String, Object> additionfieldMap) {}

}
