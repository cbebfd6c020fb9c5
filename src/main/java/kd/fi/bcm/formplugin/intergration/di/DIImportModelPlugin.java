/*
 * Drives the edit form for a model's import mode record and the per-dimension data-clearing scope
 * attached to it. On binding, the saved clear-data rows for the record are loaded into two
 * page-cache JSON entries, and a readable summary is written into the otherdim field. The first
 * entry maps dimension type to a member list plus description, and the second maps dimension type
 * to member id and scope. Clicking the field opens a modal clearing form seeded with both entries,
 * and when it closes the summary is rebuilt from the cache. Saving checks that the number is
 * unique in the model, writes the mode record, replaces its clear-data rows from the cache and
 * writes an operation log.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 集成模式操作界面
 */
public class DIImportModelPlugin extends AbstractBaseFormPlugin {
    /**
     * Key of the text field that shows the clearing summary; clicking it opens the clearing form.
     */
    private static final String OTHERDIM = "otherdim";
    /**
     * Action id of the clearing form's close callback, matched in closedCallBack.
     */
    private static final String CLEARDATACONFIG = "clearDataConfig";
    /**
     * Page-cache key for JSON mapping dimension type to (member id to scope); passed to the
     * clearing form as paramData and under its own key.
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";
    /**
     * Page-cache key for JSON mapping dimension type to an object with dimList and dimDescription;
     * it is the source for both the field text and the rows saved.
     */
    private static final String CACHECLEARCONFIG = "cacheClearConfig";
    /**
     * Confirm-box callback id; confirmCallBack clears the clearing scope for it.
     */
    private static final String CHANGEDIMENSION = "changeDimension";
    private static final String MODELOLAPFORM = "di_model_olap";
    //保存按钮
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field and the button are told apart in click by control type: the field is a
        // TextEdit, the save key a Button.
        this.addClickListeners(OTHERDIM, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BaseShowParameter parameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // A null pkId means a new record, so the model comes from the caller's KEY_MODEL_ID
        // parameter.
        if (Objects.isNull(parameter.getPkId())) {
            this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
        }
        // Disabled by default; afterBindData enables it again for replace import.
        getView().setEnable(Boolean.FALSE, OTHERDIM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String importmode = (String) this.getModel().getValue("importmode");
        // After binding, only replace import leaves the clearing field editable.
        if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(importmode)) {
            getView().setEnable(Boolean.TRUE, OTHERDIM);
        } else {
            getView().setEnable(Boolean.FALSE, OTHERDIM);
        }
        // The cache must be filled from the database before setClearDataText reads it to build the
        // summary.
        setClearDataDisAndCache();
        setClearDataText();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CHANGEDIMENSION.equals(callBackId)) {
            // Any result other than "No" clears the field and both cache entries, so the clearing
            // form opens empty and a later save deletes the stored rows.
            if (!"No".equals(messageBoxClosedEvent.getResultValue())) {
                this.getModel().setValue(OTHERDIM, null);
                this.getPageCache().put(PREDIMENSIONSCOPE, null);
                this.getPageCache().put(CACHECLEARCONFIG, null);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("importmode".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Merge import has no clearing scope, so the field and cache are cleared and the field
            // is locked.
            if (ISImpModeEnum.MERGEIMPORT.getCode().equals(newValue)) {
                ThreadCache.put("importmode", true);
                setClearNull();
            } else {
                // Any other mode re-enables the field but keeps whatever scope is already cached.
                this.getView().setEnable(Boolean.TRUE, "otherdim");
            }
        }
    }

    /**
     * Nulls the field and both cache entries; with CACHECLEARCONFIG empty, saveClearDataConfig
     * then deletes every clear-data row of this mode.
     */
    private void setClearNull() {
        getModel().setValue("otherdim", null);
        this.getView().setEnable(Boolean.FALSE, "otherdim");
        this.getPageCache().put(PREDIMENSIONSCOPE, null);
        this.getPageCache().put(CACHECLEARCONFIG, null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit button = (TextEdit) source;
            String key = button.getKey();
            if (OTHERDIM.equals(key)) {
                openClearDataPage();
            }
        } else if (source instanceof Button) {
            Button button = (Button) source;
            // The form closes only when actionSave returns true, so a duplicate number keeps it
            // open with its tip.
            if (button.getKey().equals(BTN_OK) && actionSave()) {
                this.getView().close();
            }
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // The save button has no permission item of its own: a new record is checked as btn_add
        // and anything else as btn_edit, against the entity from getPermEntityId.
        if (BTN_OK.equals(opkey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW == status) {
                opkey = "btn_add";
            } else {
                opkey = "btn_edit";
            }
        }
        super.checkPerm(opkey);
    }

    @Override
    public String getPermEntityId() {
        return "di_importmodelist";
    }

    /**
     * description: 打开多维数据清除界面
     */
    private void openClearDataPage() {
        // Both cache entries go to the modal as they are; with nothing cached, paramData is an
        // empty map.
        FormShowParameter formShowParameter = new FormShowParameter();
        String formid = MODELOLAPFORM ;
        formShowParameter.setFormId(formid);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("operationStatus", false);
        formShowParameter.setCustomParam("isEdit", true);
        formShowParameter.setCustomParam("paramData", getDimensionScope());
        formShowParameter.setCustomParam(CACHECLEARCONFIG, getPageCache().get(CACHECLEARCONFIG));
        formShowParameter.setCustomParam(PREDIMENSIONSCOPE, getPageCache().get(PREDIMENSIONSCOPE));
        // Closing the modal comes back through closedCallBack with CLEARDATACONFIG.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLEARDATACONFIG));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // Only the field text is redrawn from CACHECLEARCONFIG here; clear-data rows reach the
        // database only on save.
        if (actionId != null && CLEARDATACONFIG.equals(actionId)) {
            setClearDataText();
        }
    }

    /**
     * Replaces all clear-data rows of mode id with one row per cached member. An empty cache entry
     * only deletes. Example:
     * {"X":{"dimList":[{"id":1,"number":"a","scope":"10"},{"id":2,"number":"b","scope":"10"}]}}
     * yields two rows with dimtype X.
     */
    private void saveClearDataConfig(Long id) {
        String returnDataStr = getPageCache().get(CACHECLEARCONFIG);
        QFilter qf = null;
        qf = new QFilter("importmode", "=", id);
        if (StringUtils.isEmpty(returnDataStr)) {
            DeleteServiceHelper.delete("di_cleardataconfig", new QFilter[]{qf});
            return;
        }
        LinkedHashMap<String, Object> cacheMap = JSONObject.parseObject(returnDataStr, LinkedHashMap.class);
        Map<String, Object> innerMap = null;
        JSONArray ja = null;
        JSONObject jo = null;
        DynamicObject clearConfig = null;
        List<DynamicObject> clearConfigList = new ArrayList<>();
        // The outer key becomes dimtype; dimDescription is ignored, and only dimList entries
        // become rows.
        for (Map.Entry<String, Object> map : cacheMap.entrySet()) {
            innerMap = (Map<String, Object>) map.getValue();
            ja = (JSONArray) innerMap.get("dimList");
            for (Object object : ja) {
                jo = (JSONObject) object;
                clearConfig = BusinessDataServiceHelper.newDynamicObject("di_cleardataconfig");
                clearConfig.set("dimmemberid", jo.getLong("id"));
                clearConfig.set("dimtype", map.getKey());
                clearConfig.set("membernumber", jo.getString("number"));
                clearConfig.set("scope", jo.getString("scope"));
                clearConfig.set("importmode", id);
                clearConfigList.add(clearConfig);
            }
        }
        // Old rows are deleted only after all new ones are built, so an exception while reading
        // the cache leaves the stored rows as they were.
        DeleteServiceHelper.delete("di_cleardataconfig", new QFilter[]{qf});
        SaveServiceHelper.save(clearConfigList.toArray(new DynamicObject[0]));
    }

    private boolean actionSave() {
        // pkId comes from the show parameter, so null or 0 means the form was opened for a new
        // record.
        Long pkId = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        Long modelId = getModelId();
        boolean isEditData = null != pkId && pkId != 0L;
        String number = getModel().getValue("number").toString();
        // 判断集成模式编码在当前模型是唯一的，如果再保存，存在一个相同的，则不保存。
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("number", "=", number);
        //如果修改数据，则过滤掉自身
        if (isEditData) {
            qf.and("id", "!=", pkId);
        }
        DynamicObject[] modeList = BusinessDataServiceHelper.load("di_importmode", "id", new QFilter[]{qf});
        if (modeList != null && modeList.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("编码重复。", "DIImportModelPlugin_3", "fi-bcm-formplugin"));
            return false;
        }
        DynamicObject integrateImpMode;
        // A stale pkId whose record no longer exists falls back to creating a new record. It is
        // still treated as an edit for the duplicate check, and as a new record from here on.
        if (null == pkId || pkId == 0L || !QueryServiceHelper.exists("di_importmode", pkId)) {
            // isEditData is reset here, so the log and the creator/modifier fields follow whether
            // a record was really loaded.
            integrateImpMode = BusinessDataServiceHelper.newDynamicObject("di_importmode");
            isEditData = false;
        } else {
            integrateImpMode = BusinessDataServiceHelper.loadSingle(pkId, "di_importmode");
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = TimeServiceHelper.now();
        // Refreshing the summary first makes the stored otherdim text match the cached scope being
        // saved.
        setClearDataText();
        String importmode = null;
        integrateImpMode.set("number", getModel().getValue("number"));
        integrateImpMode.set("name", getModel().getValue("name"));
        importmode = (String) getModel().getValue("importmode");
        integrateImpMode.set("importmode", getModel().getValue("importmode"));
        integrateImpMode.set("otherdim", getModel().getValue("otherdim"));
        integrateImpMode.set("model", modelId);
        if (isEditData) {
            integrateImpMode.set("modifier", userId);
            integrateImpMode.set("modifydate", now);
        } else {
            integrateImpMode.set("creator", userId);
            integrateImpMode.set("createdate", now);
        }
        // Clear-data rows are keyed by the saved id, which for a new record exists only after this
        // save, so they must be written afterwards.
        DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[]{integrateImpMode});
        if (result.length > 0) {
            Long newId = result[0].getLong("id");
            this.getModel().setValue("id", newId);
            // Marking the model unchanged stops the form from treating the just-saved values as
            // pending edits.
            getModel().setDataChanged(false);
            saveClearDataConfig(result[0].getLong("id"));
        }
        String opName = "";
        String opDescription = "";
        // The log text depends on whether a record was edited or created, and names the chosen
        // mode through its enum code.
        if (isEditData) {
            opName = ResManager.loadKDString("修改集成模式", "DIImportModelPlugin_1", "fi-bcm-formplugin");
            opDescription = String.format(ResManager.loadKDString("修改集成模式为“%1$s”", "DIImportModelPlugin_2", "fi-bcm-formplugin"), ISImpModeEnum.getNameByCode(importmode));
        } else {
            opName = ResManager.loadKDString("新增集成模式", "ISImpModeSaveOp_2", "fi-bcm-opplugin");
            opDescription = String.format(ResManager.loadKDString("新增集成模式为“%1$s”", "ISImpModeSaveOp_3", "fi-bcm-formplugin"), ISImpModeEnum.getNameByCode(importmode));

        }
        //记录集成模式的操作日志
        OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
        return true;
    }

    /**
     * Returns an empty map when nothing is cached, otherwise the parsed PREDIMENSIONSCOPE JSON.
     */
    private Map<String, Map<Long, Integer>> getDimensionScope() {
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        String dimensionScopeStr = getPageCache().get(PREDIMENSIONSCOPE);
        if (StringUtils.isNotEmpty(dimensionScopeStr)) {
            dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);
        }
        return dataMap;
    }

    /**
     * 清除数据配置信息设置到文本信息
     */
    private void setClearDataText() {
        // Concatenates each dimension type's dimDescription in cache order and stops at 30
        // characters. Example: "Entity|E1;" (10) then a 25-character description gives 35, so the
        // field shows the first 30 characters plus "...".
        String cacheClearConfigStr = getPageCache().get(CACHECLEARCONFIG);
        if (StringUtils.isNotEmpty(cacheClearConfigStr)) {
            LinkedHashMap<String, Map<String, Object>> cacheMap = JSONObject.parseObject(cacheClearConfigStr, LinkedHashMap.class);
            Map<String, Object> innerMap = null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Map<String, Object>> map : cacheMap.entrySet()) {
                innerMap = map.getValue();
                sb.append((String) innerMap.get("dimDescription"));
                if (sb.length() >= 30) {
                    this.getView().getModel().setValue(OTHERDIM, sb.substring(0, 30) + "...");
                    return;
                }
            }
            // With no cache entry the field is left as it is; an empty cached map sets it to an
            // empty string.
            this.getView().getModel().setValue(OTHERDIM, sb.toString());
            getModel().setDataChanged(false);
        }
    }

    /**
     * 根据数据库信息，设置清除数据配置的缓存
     */
    private void setClearDataDisAndCache() {
        // Loads the stored rows of this mode; with a null pkId no query runs and both cache
        // entries become empty JSON maps.
        QFilter qf = null;
        Long pkId = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        qf = new QFilter("importmode", "=", pkId);
        DynamicObject[] configs = new DynamicObject[0];
        if (pkId != null) {
            configs = BusinessDataServiceHelper.load("di_cleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
        }
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        Map<Long, Integer> dimMembers = null;
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        Map<String, Object> cacheMapInner = null;
        JSONArray ja = null;
        StringBuilder dimDescription = null;
        String dimtype = null;
        Integer scope = null;
        Long membId = null;
        DynamicObject dimObj = null;
        String memberName = null;
        String dimName = null;
        Set<String> dimNameSet = new HashSet<>(configs.length);
        for (DynamicObject dynamicObject : configs) {
            dimtype = dynamicObject.getString("dimtype");
            // Rows are grouped by dimension type, so several members of one dimension share one
            // scope map and one description.
            dimMembers = dataMap.computeIfAbsent(dimtype, k -> new HashMap<>());

            membId = dynamicObject.getLong("dimmemberid");
            scope = dynamicObject.getInt("scope");
            dimMembers.put(membId, scope);

            cacheMapInner = cacheMap.computeIfAbsent(dimtype, k -> new HashMap<>());
            ja = (JSONArray) cacheMapInner.computeIfAbsent("dimList", k -> new JSONArray());
            // Each dimList entry has the same id/number/scope shape that saveClearDataConfig reads
            // back.
            ja.add(getDim(dynamicObject));

            dimDescription = (StringBuilder) cacheMapInner.computeIfAbsent("dimDescription", k -> new StringBuilder());
            dimObj = IntegrationUtil.getDimPair(getModelId(), dimtype);
            // The member is looked up in the model's member cache by the dimension's memberform; a
            // null or -1 id counts as not found and falls back to a single-id getMember query,
            // taking the first name returned.
            IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), dimObj.getString("memberform"), membId);
            memberName = "";
            if (member.getId() != null && member.getId() != -1L) {
                memberName = member.getName();
            } else {
                List<Long> membIds = new ArrayList<>();
                membIds.add(membId);
                Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
                memberName = getMemberName(memberMap.p2);
            }
            // Only the first row of a dimension name gets the "Name|" prefix. Example: two Entity
            // members give "Entity|E1<scope>;E2<scope>;".
            if (!dimNameSet.add(dimObj.getString("name"))) {
                dimName = "";
            } else {
                dimName = dimObj.getString("name") + "|";
            }
            dimDescription.append(dimName)
                    .append(memberName)
                    .append(getScopeDesc(scope));
        }
        // Both entries are overwritten on each bind, discarding any unsaved scope from earlier in
        // the page.
        getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    /**
     * Returns the name of the first entry, or null for an empty map.
     */
    private String getMemberName(Map<Object, DynamicObject> memberMap) {
        Iterator<Map.Entry<Object, DynamicObject>> iterator = memberMap.entrySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next().getValue().getString("name");
        }
        return null;
    }

    private String getScopeDesc(Integer scope) {
        // Scope VALUE_10 adds only the separator, giving "E1;"; any other scope appends its range
        // name before the ";".
        if (scope == RangeEnum.VALUE_10.getValue()) {
            return ";";
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range.getName() + ";";
    }

    private JSONObject getDim(DynamicObject dynamicObject) {
        JSONObject jo = new JSONObject();
        jo.put("id", dynamicObject.getLong("dimmemberid"));
        jo.put("number", dynamicObject.getString("membernumber"));
        // Scope is stored as a string here and saved back as that string in saveClearDataConfig.
        jo.put("scope", dynamicObject.getString("scope"));
        return jo;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        // Cancels the operation when the number is empty or the localized name is null or has no
        // text.
        if (StringUtils.isEmpty((String) getModel().getValue("number"))
                || getModel().getValue("name") == null || ((OrmLocaleValue) getModel().getValue("name")).isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码名称不能为空。", "ISImpModeSetPlugin_3", "fi-bcm-formplugin"), 1500);
            args.setCancel(true);
        }
    }
}
