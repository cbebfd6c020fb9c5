/*
 * Sets up a copy or clear of a model's multidimensional data on a form. Each dimension's member
 * scope is chosen through a picker, and the picker's close callback writes that range into the
 * shared scheme. Buttons then either confirm and start a realtime background job, save the scheme
 * as a record, load a saved scheme, or, when the form is opened as a clear-data sub-picker, hand
 * the chosen clear scopes back through the parent page's cache. A global cache entry keyed by
 * model number is set before a job is dispatched and removed when the job form closes, so only one
 * copy or clear job runs per model.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * The copy/clear mode, model id, scheme details and dimension ranges come from the parent class,
 * and the inherited modelOlapScheme field is shared by every handler below.
 */
public class ModelOlapOperationPlugin extends AbstractModelOlapOperation {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String BTN_CLEAR = "btn_clear";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CHANGE = "btn_change";
    /**
     * Key of a JSON map in the parent page cache, from dimension number to an object holding
     * "dimList" and "dimDescription"; read and written only in clear-data mode.
     */
    private static final String CACHECLEARCONFIG = "cacheClearConfig";
    /**
     * Key of a JSON map in the parent page cache, from dimension number to a map of member id
     * (mid1) to its filltypevalue1 integer.
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";
    /**
     * Joined with the model number to form the global cache key; while that key holds a value, a
     * job for the model counts as running and new ones are refused.
     */
    private static final String MODELOLAP_KEY = "MODEL_OLAP_THREAD_";

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ModelOlapOperationPlugin.class);

    /**
     * Reset to false at the start of each batchExcute and set true only after a job is handed to
     * dispatch; the copy and clear handlers read it to write their success log only when a job
     * actually started.
     */
    private boolean dispatched;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the form is opened with isClearData true, it only collects clear scopes for the
        // parent, so OK is the single action button; otherwise OK is hidden and the normal action
        // buttons stay.
        Boolean isClearData = (Boolean) this.getView().getFormShowParameter().getCustomParam("isClearData");
        if (isClearData != null && isClearData) {
            this.getView().setVisible(false, new String[]{BTN_CLEAR, BTN_RESET, BTN_SAVE, BTN_CHANGE});
            this.initPassValue();
            hidePreDimension();
        } else {
            this.getView().setVisible(false, new String[]{BTN_OK});
        }
    }

    /**
     * Hides the clear field of the dimension passed as replacedimension and of six fixed
     * dimensions, so their scopes can't be set in clear-data mode; field keys are "clear_" plus
     * the lower-cased dimension number.
     */
    private void hidePreDimension() {
        String replacedimension = (String) getView().getFormShowParameter().getCustomParam("replacedimension");
        if (replacedimension != null) {
            this.getView().setVisible(false, new String[]{"clear_" + replacedimension.toLowerCase()});
        }
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.ENTITY.getNumber().toLowerCase()});
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.YEAR.getNumber().toLowerCase()});
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.PERIOD.getNumber().toLowerCase()});
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.SCENARIO.getNumber().toLowerCase()});
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.CURRENCY.getNumber().toLowerCase()});
        this.getView().setVisible(false, new String[]{"clear_" + DimEntityNumEnum.PROCESS.getNumber().toLowerCase()});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Buttons other than the four action buttons are handled first: change opens the
        // saved-scheme picker, reset clears the form, and any other key does nothing here.
        String key = ((Control) evt.getSource()).getKey();
        if (!StringUtil.equals(key, BTN_CLEAR) && !StringUtil.equals(key, "btn_copy") && !StringUtil.equals(key, BTN_SAVE) && !StringUtil.equals(key, BTN_OK)) {
            if (StringUtil.equals(key, BTN_CHANGE)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("bcm_modelolap_temp");
                formShowParameter.setCaption(isCopy() ? ResManager.loadKDString("体系多维数据复制方案", "ModelOlapOperationPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]) : ResManager.loadKDString("体系多维数据清除方案","ModelOlapOperationPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]));
                formShowParameter.setCustomParam("isCopy", this.isCopy());
                formShowParameter.setCustomParam("isShowLog", false);
                formShowParameter.setCustomParam("model", this.getModelId());
                // The action id btn_change routes the picker's result, the chosen record's primary
                // key, back to closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            } else if (StringUtil.equals(key, BTN_RESET)) {
                this.resetForm();
            }

        } else {
            // The resolved parameters are built and stored on the scheme before any action;
            // getMultiF7Param throws KDBizException for an invalid scheme, which ends the click
            // before any confirm, job or save. The scheme's string form is shown in the confirm
            // text.
            getModelOlapScheme().setResolveParams(getMultiF7Param());
            String rundetails = getModelOlapScheme().toString();
            switch (key) {
                case BTN_CLEAR:
                    // Clearing doesn't start here; the confirm's callback id btn_clear makes
                    // confirmCallBack run the job.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CLEAR);
                    this.getView().showConfirm(ResManager.loadKDString("此操作不可逆，将清除已选成员的所有多维数据，仍要进行？所有已选成员如下：", "ModelOlapOperationPlugin_0",FI_BCM_FORMPLUGIN,new Object[0])+ "\n" + rundetails, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                    break;
                case "btn_copy":
                    // Copy starts at once, with no confirm step.
                    batchExcute();
                    // dispatched stays false when another job holds the model or the code rule is
                    // missing, so no success log is written for a copy that never started.
                    if (!dispatched) {
                        break;
                    }
                    String number = ((DynamicObject) getModel().getValue("model")).getString("shownumber");
                    String name = ((DynamicObject) getModel().getValue("model")).getString("name");
                    String msg = number + " " + name;
                    writeLog(ResManager.loadKDString("复制数据", "ModelOlapOperationPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]),
                            String.format(ResManager.loadKDString("“%s”，复制数据成功。","ModelOlapOperationPlugin_2",FI_BCM_FORMPLUGIN,new Object[0]), msg));
                    break;
                case BTN_SAVE:
                    // Storage type "1" is set on the scheme before it is serialized to Base64 and
                    // passed to the record form.
                    getModelOlapScheme().setStoragetype("1");
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_modelolap_record");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager.loadKDString("方案另存为", "ModelOlapOperationPlugin_3",FI_BCM_FORMPLUGIN,new Object[0]));
                    formShowParameter.setCustomParam("model", this.getModelId());
                    formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(getModelOlapScheme()));
                    // The saveTemplate callback shows a success notice only when the record form
                    // returns data.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "saveTemplate");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(formShowParameter);
                    break;
                case BTN_OK:
                    // OK writes the pruned clear scopes into the parent cache before closing, so
                    // the parent reads them after this form is gone.
                    finalSetClearConfig();
                    getView().close();
                    break;
                default: //do nothing
                    break;
            }
        }
    }

    /**
     * Reads both parent cache maps, drops the entries of every dimension whose clear field is now
     * empty, and writes both back. Example: the cache holds Account and Entity, and the user has
     * emptied clear_account, so Account leaves both maps and Entity stays.
     */
    private void finalSetClearConfig() {
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if (StringUtils.isNotEmpty(clearConfig)) {
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        String preDimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        if (StringUtils.isNotEmpty(preDimensionScopeStr)) {
            dataMap = JSONObject.parseObject(preDimensionScopeStr, LinkedHashMap.class);
        }
        for (Dimension dim : getSchemeContext().getDimensions()) {
            String value = (String) getModel().getValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(value)) {
                cacheMap.remove(dim.getNumber());
                dataMap.remove(dim.getNumber());
            }
        }
        getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Returns early when nothing came back, except for the job form's callback, which must go
        // on even without data so that the model's running-job key is still cleared.
        if (closedCallBackEvent.getReturnData() == null && !"model_olap_task_close_back".equals(closedCallBackEvent.getActionId())) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // Picker callbacks carry an action id of from_, to_ or clear_ plus the dimension number;
        // splitting on the underscore and taking index 1 gives that number, e.g. "from_account"
        // gives "account".
        if (actionId != null && (actionId.startsWith("from_") || actionId.startsWith("to_") || actionId.startsWith("clear_"))) {
            DynamicObjectCollection returnDatas = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

            Dimension dim = getSchemeContext().getDimensionByNumber(actionId.split("\\_")[1]);
            DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, returnDatas);
            Boolean isClearData = (Boolean) this.getView().getFormShowParameter().getCustomParam("isClearData");
            //清除回调
            if (isClearData != null && isClearData) {
                // In clear-data mode the selection is also stored in the parent cache, in addition
                // to being set as the field's range.
                cacheClearConfig(dim, returnDatas, dimensionScope);
            }
            if (isCopy()) {
                // In copy mode a scope that isn't exactly one member is set on both the from and
                // the to field. Example: picking three accounts in from_account fills to_account
                // with the same three.
                if (dimensionScope.size() != 1) {
                    setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope);
                    setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope, false);
                } else {
                    // For a single member, if the picked field already held a value, the opposite
                    // field is cleared and both are enabled again; the new member is then set only
                    // on the picked field, so a one-to-one mapping between different members can
                    // be built.
                    DimensionScope oldValue = getDimensionRange(actionId);
                    if (oldValue != null && oldValue.size() >= 1) {
                        setDimensionRange((actionId.startsWith("from_") ? "to_" : "from_") + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                        this.getView().setEnable(Boolean.TRUE, new String[]{"to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), "from_" + dim.getNumber().toLowerCase(Locale.ENGLISH)});
                    }
                    setDimensionRange(actionId, dimensionScope);
                }
            } else {
                // The clear mode stores the range through the number-keeping setter.
                setDimensionRangeContainNumber(actionId, dimensionScope);
            }
            // The scheme is cached after every range change, so later requests see the current
            // selection.
            cacheModelOlapScheme();
        } else if (StringUtil.equals(actionId, BTN_CHANGE)) {
            // The form is reset first so that ranges from the old scheme don't remain; the return
            // data is the chosen record's primary key.
            resetForm();
            long pkid = (long) closedCallBackEvent.getReturnData();
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pkid, "bcm_modelolap_record");
            this.modelOlapScheme = new ModelOlapScheme(getModelId(), dy);
            cacheModelOlapScheme();
            if (isCopy()) {
                // Detail group "0" holds the from scopes, "1" the to scopes and "2" the clear
                // scopes. A multi-member from scope is mirrored into a disabled to field; a single
                // member takes its own saved to value, and its to field stays editable.
                getSchemeDetails().get("0").forEach((dim, dimscope) -> {
                    setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope);
                    boolean isScope = dimscope.size() != 1;
                    setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), isScope ? dimscope : getSchemeDetails().get("1").get(dim), isScope);
                    this.getView().setEnable(!isScope, new String[]{"to_" + dim.getNumber().toLowerCase(Locale.ENGLISH)});
                });
            } else {
                getSchemeDetails().get("2").forEach((dim, dimscope) -> setDimensionRange("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope));
            }
        } else if (StringUtil.equals(actionId, "saveTemplate") && closedCallBackEvent.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "ModelOlapOperationPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]));
        } else if (StringUtil.equals(actionId, "model_olap_task_close_back")) {
            // After the job form closes, the result is shown, the model's running-job key is
            // removed so a new job can start, and the scheme is dropped so the next
            // getModelOlapScheme call builds it again.
            taskCallBack(closedCallBackEvent.getReturnData());
            String modelnumber = ((DynamicObject) getModel().getValue("model")).getString("number");
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(MODELOLAP_KEY + modelnumber);
            this.modelOlapScheme = null;
            return;
        }
    }

    /**
     * Expects a Map whose "taskinfo" entry is a JSON TaskInfo, and shows something only once the
     * task has ended. The task data is JSON with success, message and code. A failure in clear
     * mode with code "500" opens a check dialog; any other failure shows a tip, and success shows
     * a message box.
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        JSONObject jsonData = JSON.parseObject(data);
                        String message = jsonData.getString("message");
                        if (Boolean.FALSE.toString().equals(jsonData.getString("success"))) {
                            if (isCopy()) {
                                this.getView().showTipNotification(message);
                            } else {
                                if ("500".equals(jsonData.getString("code"))) {
                                    showTipView(message);
                                } else {
                                    this.getView().showTipNotification(message);
                                }
                            }
                        } else {
                            this.getView().showMessage(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a modal check form that shows the job's failure message under a fixed heading.
     */
    private void showTipView(String checkMsg) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_olapclear_check");
        formShowParameter.setCustomParam("checkInfos",checkMsg);
        formShowParameter.setCustomParam("msg",ResManager.loadKDString("无法执行数据清除操作，原因和对应操作路径如下：","ModelOlapOperationPlugin_20",FI_BCM_FORMPLUGIN,new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Does a read-modify-write of the parent cache: the dimension's entry is replaced as a whole,
     * so picking the same dimension again overwrites it. The description is the dimension name,
     * "|", and the scope text.
     */
    private void cacheClearConfig(Dimension dim, DynamicObjectCollection returnDatas, DimensionScope dimensionScope) {
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if (StringUtils.isNotEmpty(clearConfig)) {
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        Map<String, Object> innerMap = new HashMap<>();
        innerMap.put("dimList", getDimList(returnDatas));
        innerMap.put("dimDescription", dim.getName() + "|" + dimensionScope.toString());
        cacheMap.put(dim.getNumber(), innerMap);
        this.getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        // The member map is rebuilt from the existing cache plus this dimension, and then written
        // back.
        Map<String, Map<Long, Integer>> dataMap = getDataMap(dim.getNumber(), returnDatas);
        this.getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    /**
     * Parses any existing cache with turnDataMap, then maps each returned row's mid1 to its
     * filltypevalue1. If mid1 repeats, the last row wins, and the dimension's old member map is
     * replaced, not merged.
     */
    private Map<String, Map<Long, Integer>> getDataMap(String dimtype, DynamicObjectCollection returnDatas) {
        String dimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(dimensionScopeStr)) {
            dataMap = turnDataMap(dimensionScopeStr);
        }
        Map<Long, Integer> dimMembers = new HashMap<>();
        for (DynamicObject dynamicObject : returnDatas) {
            dimMembers.put(Long.parseLong(String.valueOf(dynamicObject.getLong("mid1"))),
                    dynamicObject.getInt("filltypevalue1"));
        }
        dataMap.put(dimtype, dimMembers);
        return dataMap;
    }

    /**
     * fastjson parses into untyped maps, so inner keys come back as strings and values as generic
     * numbers; each one is parsed again into Long and Integer. Example: {"Account":{"101":2}}
     * becomes Account to {101L to 2}. A dimension with an empty inner map is left out, because
     * computeIfAbsent runs only inside the inner loop.
     */
    private Map<String, Map<Long, Integer>> turnDataMap(String dimensionScopeStr) {
        getModelOlapScheme().getSchemeDetails();
        Map<String, Map<Long, Integer>> dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);
        Map<String, Map<Long, Integer>> newDataMap = new HashMap<>();
        Map<Long, Integer> newMapInner = null;
        for (Map.Entry<String, Map<Long, Integer>> outerEntry : dataMap.entrySet()) {
            for (Map.Entry<Long, Integer> innerEntry : outerEntry.getValue().entrySet()) {
                newMapInner = newDataMap.computeIfAbsent(outerEntry.getKey(), k -> new HashMap<>());
                newMapInner.put(Long.parseLong(String.valueOf(innerEntry.getKey())),
                        Integer.parseInt(String.valueOf(innerEntry.getValue())));
            }
        }
        return newDataMap;
    }

    /**
     * Builds one JSON object per returned row with id, number and scope. The scope is read here as
     * a string from filltypevalue1, while getDataMap reads the same field as an int.
     */
    private JSONArray getDimList(DynamicObjectCollection returnDatas) {
        JSONArray dimJsonArray = new JSONArray();
        JSONObject dimJsonObject = null;
        for (DynamicObject dynamicObject : returnDatas) {
            dimJsonObject = new JSONObject();
            dimJsonObject.put("id", dynamicObject.getLong("mid1"));
            dimJsonObject.put("number", dynamicObject.getString("mnum1"));
            dimJsonObject.put("scope", dynamicObject.getString("filltypevalue1"));
            dimJsonArray.add(dimJsonObject);
        }
        return dimJsonArray;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than "No" runs the clear, and the log is written only when a job was
        // dispatched.
        if (BTN_CLEAR.equals(callBackId) && !"No".equals(messageBoxClosedEvent.getResultValue())) {
            batchExcute();
            if (!dispatched) {
                return;
            }
            String number = ((DynamicObject) getModel().getValue("model")).getString("shownumber");
            String name = ((DynamicObject) getModel().getValue("model")).getString("name");
            String msg = number + " " + name;
            writeLog(ResManager.loadKDString("清除数据", "ModelOlapOperationPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]),
                    String.format(ResManager.loadKDString("“%s”，清除成功。","ModelOlapOperationPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]), msg));
        }
    }

    /**
     * If no job holds the model's key, a number is taken from the code rule. Without a number an
     * error is shown and nothing runs; otherwise the number goes on the scheme and into the global
     * key, which marks the model busy, and the job is dispatched. If the key is present, a tip
     * names the busy model.
     */
    private void batchExcute() {
        this.dispatched = false;
        // Binds the scheme to the field, so the number set below and the serialized job parameters
        // use the same instance.
        this.modelOlapScheme = getModelOlapScheme();
        String modelnumber = ((DynamicObject) getModel().getValue("model")).getString("number");
        final Object threadCache = GlobalCacheServiceHelper.getCommonCache().getIfPresent(MODELOLAP_KEY + modelnumber);
        if (threadCache == null) {
            String number = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
            if (number == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("分析方案实体编码规则为空，请在配置工具中配置该规则。", "ModelOlapOperationPlugin_14",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            } else {
                this.modelOlapScheme.setNumber(number);
                GlobalCacheServiceHelper.getCommonCache().replaceCache(MODELOLAP_KEY + modelnumber, this.modelOlapScheme.getNumber());
                this.dispatch(this.modelOlapScheme, modelnumber);
                this.dispatched = true;
            }
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该体系“%s”正在进行多维库数据复制或者清除操作，要等其结束方可操作。","ModelOlapOperationPlugin_9",FI_BCM_FORMPLUGIN,new Object[0]), modelnumber));
        }
    }

    /**
     * Builds the job's parameters: the scheme in Base64, the model number, the resolved scopes as
     * JSON (getMultiF7Param runs again and can throw), the passed-through operationStatus, the set
     * of dimension numbers and the current user id.
     */
    private void dispatch(ModelOlapScheme modelOlapScheme, String modelnumber) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelOlapScheme", SerializationUtils.serializeToBase64(modelOlapScheme));
        params.put("modelnumber", modelnumber);
        params.put("multiparam", SerializationUtils.toJsonString(this.getMultiF7Param()));
        params.put("operationStatus", this.getView().getFormShowParameter().getCustomParam("operationStatus"));
        params.put("dimensions", SerializationUtils.toJsonString(this.getSchemeContext().getDimensions().stream().map(x -> x.getNumber()).collect(Collectors.toSet())));
        params.put("creater", RequestContext.get().getCurrUserId());
        JobInfo jobInfo = new JobInfo();
        String appId = this.getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        // A realtime job with a random UUID runs ModelOlapOperationTask in the current language;
        // its name says copy or clear according to the mode.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format(ResManager.loadKDString("多维数据%s任务","ModelOlapOperationPlugin_24",FI_BCM_FORMPLUGIN,new Object[0]), isCopy() ? ResManager.loadKDString("复制", "ModelOlapOperationListPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]) : ResManager.loadKDString("清除", "ModelOlapOperationListPlugin_8",FI_BCM_FORMPLUGIN,new Object[0])));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.model.ModelOlapOperationTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        // The job form can be sent to the background and has a timeout of 3600. Its close callback
        // id routes the task result to closedCallBack, which shows the result and frees the
        // model's key.
        CloseCallBack closeCallBack = new CloseCallBack(this, "model_olap_task_close_back");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, getView());
    }

    /**
     * In copy mode a dimension with a scope on only one side is stored under its bare lower-cased
     * number, and that scope must have more than one member or the call throws. With both sides
     * present it is stored as from_ and to_. In clear mode only dimensions with a clear range are
     * added.
     */
    private Map<String, Set<String>> getMultiF7Param() {
        Map<String, Set<String>> result = new HashMap<>();
        boolean isAllEqual = true;
        for (Dimension dimension : getSchemeContext().getDimensions()) {
            if (isCopy()) {
                DimensionScope fromDS = getSchemeDetails().get("0").get(dimension);
                DimensionScope toDS = getSchemeDetails().get("1").get(dimension);
                if (fromDS == null ^ toDS == null) {
                    DimensionScope ds = fromDS == null ? toDS : fromDS;
                    if (ds.isEmpty() || ds.size() == 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("源维度和目标维度不应存在一方为空一方有值的场景，请检查维度%s。","ModelOlapOperationPlugin_11",FI_BCM_FORMPLUGIN,new Object[0]), dimension.getName()));
                    }
                    result.put(dimension.getNumber().toLowerCase(Locale.ENGLISH), ds.getResolveScopes());
                    continue;
                }
                if (fromDS != null && toDS != null) {
                    result.put("from_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), fromDS.getResolveScopes());
                    result.put("to_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), toDS.getResolveScopes());
                    // Compares the first resolved scope of each side, ignoring case. Example: from
                    // 2023 to 2024 makes isAllEqual false. If no dimension has both sides, it
                    // stays true, and a copy is refused below.
                    isAllEqual = isAllEqual && toDS.getResolveScopes().iterator().next().equalsIgnoreCase(fromDS.getResolveScopes().iterator().next());
                }
            } else {
                String clearKey = "clear_" + dimension.getNumber().toLowerCase(Locale.ENGLISH);
                DimensionScope clearDS = getDimensionRange(clearKey);
                if (clearDS == null) {
                    continue;
                }
                Set<String> scopes = clearDS.getResolveScopes();
                if ("Process".equals(dimension.getNumber())) {
                    replaceProcess(scopes);
                }
                result.put(clearKey, scopes);
            }
        }
        String pageFrom = (String) this.getView().getFormShowParameter().getCustomParam("pageFrom");
        // An empty result is refused unless pageFrom is "IsScheme".
        if (result.isEmpty() && !"IsScheme".equals(pageFrom)) {
            throw new KDBizException(ResManager.loadKDString("方案不能为空。","ModelOlapOperationPlugin_12",FI_BCM_FORMPLUGIN,new Object[0]));
        } else if (isCopy() && isAllEqual) {
            throw new KDBizException(ResManager.loadKDString("源维度和目标维度不能完全相同。","ModelOlapOperationPlugin_13",FI_BCM_FORMPLUGIN,new Object[0]));
        } else {
            return result;
        }
    }

    /**
     * Edits the set in place, so the caller's scope set must be mutable. Example: {"EIRpt","CS"}
     * becomes {"CS","IRpt"}.
     */
    private void replaceProcess(Set<String> process) {
        if (CollectionUtils.isNotEmpty(process)) {
            // 将 EIRpt 替换为 IRpt，ERAdj 替换为 RAdj
            if (process.remove("EIRpt")) {
                process.add("IRpt");
            }
            if (process.remove("ERAdj")) {
                process.add("RAdj");
            }
        }
    }

    /**
     * 笛卡尔积
     *
     * @param lists 待组合的列表
     * @return 以 "_" 连接的组合结果
     */
    @SuppressWarnings("unchecked")
    private List<String> descartes(List<String>... lists) {
        // Folds the lists from left to right: the first non-empty list is taken as the start
        // without copying, and each later list joins every current item to every one of its items
        // with "_". Example: [a,b] and [x,y] give [a_x,a_y,b_x,b_y]. An empty list empties the
        // result, and the next list then starts it afresh.
        List<String> tempList = new ArrayList<>(16);
        for (List<String> list : lists) {
            if (tempList.isEmpty()) {
                tempList = list;
            } else {
                tempList = tempList.stream().flatMap(item -> list.stream().map(item2 -> item + "_" + item2)).collect(Collectors.toList());
            }
        }
        return tempList;
    }
}
