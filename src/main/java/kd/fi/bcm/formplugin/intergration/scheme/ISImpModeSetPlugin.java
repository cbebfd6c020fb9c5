/*
 * Drives the form that sets an integration scheme's import mode and, for replace import, the
 * replacement dimension and which data to clear first. Choosing merge import empties that
 * dimension and the clear settings. Changing or removing the dimension asks for confirmation and
 * drops the settings on yes. Clear settings live in the page cache as two JSON strings:
 * cacheClearConfig maps a dimension type to its dimList and dimDescription, and preDimensionScope
 * maps it to member id and scope. afterBindData rebuilds both from stored bcm_iscleardataconfig
 * rows, and a successful save writes them back. The bcm_model_olap modal edits them.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISImpModeSetPlugin extends AbstractBaseFormPlugin {
    private static final String OTHERDIM = "otherdim";//其它维度

    private static final String CLEARDATACONFIG = "clearDataConfig";
    /**
     * Page-cache key for the dimension type to member id to scope map; it is passed to the
     * clear-data page as paramData.
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";
    /**
     * Page-cache key for the per-dimension-type dimList and dimDescription JSON; saving and the
     * otherdim text both read it.
     */
    private static final String CACHECLEARCONFIG = "cacheClearConfig";
    private static final String CHANGEDIMENSION = "changeDimension";
    /**
     * Page-cache key holding the previous dimension id as a string, so a "No" answer can restore
     * it and the revert is not asked about again.
     */
    private static final String OLD_DIMENSION_VALUE = "old_dimension_value";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String DIMENSION = "dimension";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //此处设置监听器
        BasedataEdit dimension = this.getControl(DIMENSION);
        // Dimension lookups go through beforeF7Select below, which narrows the selectable
        // dimensions.
        dimension.addBeforeF7SelectListener(this::beforeF7Select);
        // click below acts only on otherdim, opening the clear-data page.
        addClickListeners(OTHERDIM);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();

        // A new record has no pk id, so its scheme and model come from the opener's schemeId and
        // KEY_MODEL_ID parameters.
        if (Objects.isNull(parameter.getPkId())) {
            getModel().setValue("scheme", parameter.getCustomParam("schemeId"));
            getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
        }
        //默认是不是增量导入，所以清除数据页面禁用
        this.getView().setEnable(Boolean.valueOf(false), OTHERDIM);
    }

    private void setFromDiVisible() {
        this.getView().setVisible(false, NUMBER, NAME);
        // The hidden number field gets a generated value, "number" plus the current milliseconds,
        // so the user never has to fill it in.
        getModel().setValue(NUMBER, "number" + System.currentTimeMillis());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String importmode = (String) getModel().getValue("importmode");
        //当增量导入时将指定替换维度设置为必填
        if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(importmode)) {
            BasedataEdit dimension = this.getControl(DIMENSION);
            dimension.setMustInput(true);
            this.getView().setEnable(Boolean.valueOf(true), OTHERDIM);
        }else {
            this.getView().setEnable(Boolean.valueOf(false), OTHERDIM);
        }
        // This must run before setClearDataText, which shows the cache this call fills from the
        // stored rows.
        setClearDataDisAndCache();
        setFromDiVisible();
        setClearDataText();
        // An XExtendProduct source scheme hides the dimension and its panel and swaps in a
        // different label text.
        if (isXExtendProduct()){
            setExtView();
        }
    }

    private void setExtView(){
        getView().setVisible(Boolean.FALSE, "dimension", "flexpanelap6");
        Label label = this.getView().getControl("labelap2");
        label.setText(ResManager.loadKDString("系统将根据拓展模型唯一性字段保留维度映射中设置的保留字段数据。", "ISImpModeSetPlugin_4", "fi-bcm-formplugin"));
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        //指定替换维度为自定义过滤，仅含有用户指定维度类型的自定义维度才可指定。
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Offers only target dimensions from this scheme's dimension maps of type TARGET_DEFAULT,
        // minus the six fixed system dimensions, within the model.
        if (DIMENSION.equals(key)) {

            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // Both custom parameters are cast to Long, so the opener must pass them as Long
            // values.
            Long modelId=(Long) showParameter.getCustomParam("KEY_MODEL_ID");
            Long schemeId = (Long) showParameter.getCustomParam("schemeId");
            QFilter qFilter = new QFilter("scheme", QCP.equals, schemeId);
            qFilter.and("mappedtype", QCP.equals, DimMappTypeEnum.TARGET_DEFAULT.getCode());

            DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype", qFilter.toArray());
            List<String> dimNums = new ArrayList<>(16);
            Arrays.asList(tarLackDimMaps).forEach(t -> {
                DynamicObjectCollection isdimmaptargentry = t.getDynamicObjectCollection("isdimmaptargentry");
                isdimmaptargentry.forEach(i -> {
                    dimNums.add(i.getString("tagdimension.number"));
                });
            });

            List<String> filterDimNum = Lists.newArrayList(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.YEAR.getNumber()
                    , DimEntityNumEnum.PERIOD.getNumber(), DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.CURRENCY.getNumber(), DimEntityNumEnum.PROCESS.getNumber());
            // removeAll drops every copy of each listed number, so a fixed dimension mapped more
            // than once is still excluded.
            dimNums.removeAll(filterDimNum);

            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "in", dimNums);
            beforeF7SelectEvent.addCustomQFilter(qf);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        //更改指定替换维度时
        if (CHANGEDIMENSION.equals(callBackId)) {
            // Restoring the old id fires propertyChanged again; that change's new id equals the
            // cached old id, so no second confirmation appears.
            if ("No".equals(messageBoxClosedEvent.getResultValue())) {//为否则设置为原来的维度
                String oldValue = getPageCache().get(OLD_DIMENSION_VALUE);
                getModel().setValue(DIMENSION, Long.valueOf(oldValue));
            } else { //维度更换，则清空编辑页面及所有清除数据设置缓存。
                // Emptying both cache keys means the next successful save deletes this scheme's
                // stored clear rows, since saveClearDataConfig treats an empty cache that way.
                getPageCache().put(OLD_DIMENSION_VALUE, null);
                getModel().setValue(OTHERDIM, null);
                getPageCache().put(PREDIMENSIONSCOPE, null);
                getPageCache().put(CACHECLEARCONFIG, null);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        if ("importmode".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            BasedataEdit dimension = this.getControl(DIMENSION);
            // The ThreadCache flag is set before the dimension is emptied so the dimension change
            // this triggers skips its confirmation.
            if (ISImpModeEnum.MERGEIMPORT.getCode().equals(newValue)) {
                ThreadCache.put("importmode", true);
                //当全量导入时,将指定替换维度设置成为空,并设置为非必填
                getModel().setValue(DIMENSION, null);
                setClearNull();
                dimension.setMustInput(false);
            } else {
                // Any non-merge mode makes the dimension required and enables otherdim; for
                // XExtendProduct the AuditTrail dimension is filled in automatically.
                dimension.setMustInput(true);
                this.getView().setEnable(Boolean.valueOf(true), OTHERDIM);

                //判断是否是扩展产品
                if (isXExtendProduct()){
                    setImportModel();
                    setExtView();
                }
            }
        } else if (DIMENSION.equals(name)) {
            // A flag set by the importmode branch means this change came from the code, so the
            // thread cache is cleared and no prompt is shown.
            if (ThreadCache.get("importmode") != null) {
                ThreadCache.clear();
                return;
            }
            //分别获取新值和旧值
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // && binds tighter than ||, so removing a dimension always prompts, while switching
            // ids prompts only when the new id is not the cached old one. Choosing a dimension
            // when none was set never prompts. Example: 5 to 7 with an empty cache prompts and
            // stores "5"; answering No sets 5 back, a change from 7 to 5 that matches "5", so no
            // prompt.
            if ((newValue == null && oldValue != null) || (newValue != null && oldValue != null && ( oldValue.getLong("id") != newValue.getLong("id"))) && !String.valueOf(newValue.getLong("id")).equals(getPageCache().get("old_dimension_value"))) {
                getPageCache().put("old_dimension_value", ""+oldValue.getLong("id"));
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGEDIMENSION);
                getView().showConfirm(ResManager.loadKDString("此操作将会清除“指定其它替换维度”的所有设置，仍要进行？", "ModelOlapOperationPlugin_18", "fi-bcm-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }

    /**
     * Finds the dimension numbered AuditTrail in the scheme's model and sets it as the replacement
     * dimension, which fires the dimension change handler.
     */
    private void setImportModel() {
        BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("schemeId"),"bcm_isscheme");
        QFilter atQf = new QFilter("model", "=", scheme.getLong("model_id"));
        atQf.and("number","=","AuditTrail");
        DynamicObject atDimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", atQf.toArray());
        getModel().setValue(DIMENSION, atDimension);
    }

        /**
         * Loads the scheme on every call and returns true only when it exists and its issrc number
         * is the XExtendProduct number.
         */
        private Boolean isXExtendProduct () {
        BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("schemeId"),"bcm_isscheme", "issrc.number");
        if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Used when switching to merge import: clears and locks otherdim and drops both cache keys so
     * nothing stale is saved.
     */
    private void setClearNull() {
        getModel().setValue(OTHERDIM, null);
        this.getView().setEnable(Boolean.valueOf(false), OTHERDIM);
        getPageCache().put(PREDIMENSIONSCOPE, null);
        getPageCache().put(CACHECLEARCONFIG, null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only a TextEdit keyed otherdim opens the page; other clicks, btn_ok included, do nothing
        // here beyond the base class.
        if (source instanceof TextEdit) {
            TextEdit button = (TextEdit) source;
            String key = button.getKey();
            if (OTHERDIM.equals(key)) {
                openClearDataPage();
            }
        }
    }

    /**
     * Opens bcm_model_olap as a modal in clear-data edit mode with the replacement dimension
     * number and the current scope map. It throws a business exception when no dimension is
     * chosen.
     */
    private void openClearDataPage() {
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("请选择指定替换维度", "ModelOlapOperationPlugin_23", "fi-bcm-formplugin"));

        }
        FormShowParameter formShowParameter = new FormShowParameter();
        final String formid = "bcm_model_olap";
        formShowParameter.setFormId(formid);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("operationStatus", Boolean.FALSE);
        formShowParameter.setCustomParam("isClearData", true);
        if (dimension != null) {
            formShowParameter.setCustomParam("replacedimension", dimension.getString("number"));
        }
        formShowParameter.setCustomParam("isEdit", true);
        formShowParameter.setCustomParam("paramData", getDimensionScope());
        formShowParameter.setCustomParam("pageFrom", "IsScheme");
        // The clearDataConfig action id lets closedCallBack refresh the otherdim text when the
        // modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLEARDATACONFIG));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //回调 设置清除数据文本
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null) {
            // Only the clear-data modal's close refreshes the text; it is rebuilt from the
            // cacheClearConfig entry.
            if (CLEARDATACONFIG.equals(actionId)) {
                setClearDataText();
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        List<Object> pkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
        // Clear settings are written only after a save that succeeded; a failed save shows its
        // message instead.
        if ("save".equalsIgnoreCase(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                //保存清除数据维度
                saveClearDataConfig((Long) pkIds.get(0));
            } else {
                this.getView().showTipNotification(afterDoOperationEventArgs.getOperationResult().getMessage());
            }
        }
    }

    private void saveClearDataConfig(Long id) {
        String returnDataStr = getPageCache().get(CACHECLEARCONFIG);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        QFilter qf = new QFilter("isscheme", "=", scheme.getLong("id"));
        // An empty cache means there are no settings, so the scheme's stored rows are deleted and
        // nothing is saved.
        if (StringUtils.isEmpty(returnDataStr)) {
            DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[]{qf});
            return;
        }
        // fastjson parses nested objects as JSONObject, which is a Map, and arrays as JSONArray,
        // which makes the casts below hold.
        LinkedHashMap<String, Object> cacheMap = JSONObject.parseObject(returnDataStr, LinkedHashMap.class);
        Map<String, Object> innerMap = null;
        JSONArray ja = null;
        JSONObject jo = null;
        DynamicObject clearConfig = null;
        List<DynamicObject> clearConfigList = new ArrayList<>();
        // Each dimList entry becomes one row whose dimtype is the outer key. Example:
        // {"D":{"dimList":[{"id":1,"number":"a","scope":"10"}]}} gives one row with dimtype D,
        // member 1, number a and scope "10".
        for (Map.Entry<String, Object> map : cacheMap.entrySet()) {
            innerMap = (Map<String, Object>) map.getValue();
            ja = (JSONArray) innerMap.get("dimList");
            for (Object object : ja) {
                jo = (JSONObject) object;
                clearConfig = BusinessDataServiceHelper.newDynamicObject("bcm_iscleardataconfig");
                clearConfig.set("dimmemberid", jo.getLong("id"));
                clearConfig.set("dimtype", map.getKey());
                clearConfig.set("membernumber", jo.getString("number"));
                clearConfig.set("scope", jo.getString("scope"));
                clearConfig.set("isscheme", scheme);
                clearConfigList.add(clearConfig);
            }
        }
        //先删除所有bcm_iscleardataconfig再保存
        DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[]{qf});
        SaveServiceHelper.save(clearConfigList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns an empty map when nothing is cached, so the clear-data page always gets a paramData
     * map.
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
     * Joins each dimension type's description in insertion order. Once the text reaches 30
     * characters it shows the first 30 plus "...": descriptions of 18 and 15 characters make 33,
     * so 30 are kept. setDataChanged(false) keeps this display text from marking the form as
     * edited.
     */
    private void setClearDataText() {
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
                    // A truncated text also resets the changed flag before the early return.
                    this.getModel().setDataChanged(false);
                    return;
                }
            }
            this.getView().getModel().setValue(OTHERDIM, sb.toString());
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Rebuilds both page-cache entries from this scheme's stored clear rows, grouped by dimtype.
     * With no rows, both keys hold "{}", not an empty string.
     */
    private void setClearDataDisAndCache() {
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        QFilter qf = new QFilter("isscheme", "=", scheme.getLong("id"));
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});

        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        Map<Long, Integer> dimMembers = null;
        //显示控件数据
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        Map<String, Object> cacheMapInner = null;
        JSONArray ja = null;
        StringBuilder dimDescription = null;
        String dimtype = null;
        Integer scope = null;
        Long membId = null;
        DynamicObject dimObj = null;
        String dimName = null;
        Set<String> dimNameSet  = new HashSet<>(configs.length);
        for (DynamicObject dynamicObject : configs) {
            dimtype = dynamicObject.getString("dimtype");
            dimMembers = dataMap.computeIfAbsent(dimtype, k -> new HashMap<>());
            membId = dynamicObject.getLong("dimmemberid");
            scope = dynamicObject.getInt("scope");
            dimMembers.put(membId, scope);
            //用来生成缓存的数据
            cacheMapInner = cacheMap.computeIfAbsent(dimtype, k -> new HashMap<String, Object>());
            ja = (JSONArray) cacheMapInner.computeIfAbsent("dimList", k -> new JSONArray());
            ja.add(getDim(dynamicObject));
            dimDescription = (StringBuilder) cacheMapInner.computeIfAbsent("dimDescription", k -> new StringBuilder());
            // The dimension found for the dimtype supplies the member form used for the cached
            // lookup and the display name used in the description.
            dimObj = IntegrationUtil.getDimPair(getModelId(), dimtype);
            IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), dimObj.getString("memberform"), membId);
            String memberName = "";
            // An id that is null or -1 means the member reader did not find it, so the name is
            // fetched through IntegrateDispatcher2.getMember instead.
            if (member.getId() == null || member.getId() == -1) {
                List<Long> membIds = new ArrayList<>();
                membIds.add(membId);
                Pair<Integer, Map<Object, DynamicObject>> memberMap = IntegrateDispatcher2.getMember(dimObj, membIds);
                memberName = getMemberName(memberMap.p2);
            } else {
                memberName = member.getName();
            }
            // A dimension name is written with "|" only the first time it appears across all rows,
            // so two members of one dimension read "Dim|A;" followed by "B" and its scope text.
            if (!dimNameSet.add(dimObj.getString("name"))) {
                dimName = "";
            } else {
                dimName = dimObj.getString("name") + "|";
            }

            dimDescription.append(dimName).append(memberName).append(getScopeDesc(scope));
        }
        // These writes are what setClearDataText and getDimensionScope read, and what
        // saveClearDataConfig writes back after a save.
        getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));


    }

    /**
     * Returns the name of the first entry, or null when the lookup returned nothing.
     */
    private String getMemberName(Map<Object, DynamicObject> memberMap) {
        Iterator<Map.Entry<Object, DynamicObject>> iterator = memberMap.entrySet().iterator();
        if (iterator.hasNext()) {
            return iterator.next().getValue().getString("name");
        }
        return null;
    }

    /**
     * Scope VALUE_10 adds only the ";" separator; any other scope adds its range name and then
     * ";".
     */
    private String getScopeDesc(Integer scope) {
        if (scope == RangeEnum.VALUE_10.getValue()) {
            return ";";
        }
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range.getName() + ";";
    }

    /**
     * Builds one dimList entry in the shape saveClearDataConfig reads back, with scope stored as a
     * string.
     */
    private JSONObject getDim(DynamicObject dynamicObject) {
        JSONObject jo = new JSONObject();
        jo.put("id", dynamicObject.getLong("dimmemberid"));
        jo.put("number", dynamicObject.getString("membernumber"));
        jo.put("scope", dynamicObject.getString("scope"));
        return jo;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String importmode = (String) getModel().getValue("importmode");
        // Runs before every operation, not only save: with import mode "2" and no dimension it
        // shows a tip for 1500 ms and cancels.
        if ("2".equals(importmode)) {
            Object dimension = getModel().getValue(DIMENSION);
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3", "fi-bcm-formplugin"), 1500);
                args.setCancel(true);
            }
        }

    }
}
