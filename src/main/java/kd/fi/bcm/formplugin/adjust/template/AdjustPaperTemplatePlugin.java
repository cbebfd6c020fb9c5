/*
 * A form plugin for the base-information dialog of a paper adjustment template. afterCreateNewData
 * seeds the model, scenario, optional scene, default business type and currency fields from the
 * opener's custom parameters. Clicks open a scene picker or an effective-period picker, and
 * closedCallBack stores their results in the page cache under TMPL_SCENE_CACHE, TMPL_SCENE_ITEMS
 * and effectivecache. On OK, the input is validated and gathered into one map with those cached
 * values. The map is returned to the parent as a serialized string, and the dialog then closes.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * @description 调整模板事件插件-纸单模板
 */
public class AdjustPaperTemplatePlugin extends AbstractBaseFormPlugin {

    /**
     * One key serves three roles: the scene text field, the button that opens the scene picker,
     * and that picker's close-callback action id, which closedCallBack matches.
     */
    private static final String SCENARIOSET = "scenarioset";
    /**
     * Page cache key for the re-serialized "items" of the chosen scene. It is sent back to the
     * scene picker as its preselection.
     */
    public static final String TMPL_SCENE_ITEMS = "tmpl_scene_items";
    /**
     * Page cache key for the whole serialized scene string as received. It is forwarded unchanged
     * in the OK map.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    private static final String CTR_EFFECTIVETEXT = "effectivetext";
    private static final String CTR_EFFECTIVEDATA = "effectivedata";
    /**
     * Page cache key holding JSON of a map from string to a set of ids, as returned by the
     * effective-period picker.
     */
    private static final String CTR_EFFECTIVECACHE = "effectivecache";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here has a matching branch in click.
        addClickListeners("btn_ok", SCENARIOSET, CTR_EFFECTIVETEXT);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());
        BasedataEdit fcurrency = this.getControl("foreigncurrency");
        // The control may be absent from the form, so the listener is attached only when it
        // exists.
        if (fcurrency != null) {
            fcurrency.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if ("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("isleaf", "=", true);
            filter.and("number", "<>", "EC");
            filter.and("number", "<>", "DC");
            filter.and("number", "<>", "PC");
            filter.and("number", "<>", "OC");
            filter.and("number", "<>", "CNone");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), "dseq"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the opener as a custom parameter. If the parameter is absent,
        // null is written to the model field.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
        // 设置界面的数据
        Object tmplscenestr = getFormCustomParam("tmplscene");
        // The scene parameter is optional. When present, the raw string is cached first, so OK
        // returns it even if the picker is never opened.
        if (tmplscenestr != null) {
            getPageCache().put(TMPL_SCENE_CACHE, tmplscenestr.toString());
            Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(tmplscenestr.toString());
            if (tmplScene != null) {
                getModel().setValue(SCENARIOSET, tmplScene.get("name"));
                // 保留选中数据的串行化结果
                getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(tmplScene.get("items")));
            }
        }
        // The returned combo items become the business type options. The first one is taken as the
        // default value.
        List<ComboItem> bussnesstypeinput = AdjustModelUtil.setBusinessType(this.getModel(), this.getControl(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber()), modelId, false, true, null, false);
        if (!CollectionUtils.isEmpty(bussnesstypeinput)) {
            getModel().setValue(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstypeinput.get(0).getValue());
        }
        // 标题
        getView().setFormTitle(ResManager.getLocaleString("基本信息", "AdjustPaperTemplatePlugin_1", "fi-bcm-formplugin"));

        // This runs after the business type is set because refreshMultipleCurrency reads
        // "bussnesstype" to decide visibility.
        refreshMultipleCurrency();
    }

    /**
     * 校验模板编码是否重复、是否合规以及输入币是否填写
     */
    private boolean validateNumber() {
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fnumber = new QFilter("number", "=", getModel().getValue("number"));
        QFilter fcatalog = new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", new QFilter[]{fmodelid, fnumber, fcatalog})) {
            getView().showTipNotification(ResManager.loadKDString("编码“%s”已存在。", "AdjustPaperTemplatePlugin_4", "fi-bcm-formplugin", getModel().getValue("number")));
            return false;
        }
        // 模板编码格式校验
        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
            getView().showMessage(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin"));
            return false;
        }
        //多币种预算录入，输入币不能为空
        Long foreigncurrency = (Long) getModel().getValue("foreigncurrency_id");
        // The input currency is required only when multiplecurrency is "1". Both a null id and 0L
        // count as empty.
        if ("1".equals(getModel().getValue("multiplecurrency")) && (foreigncurrency == null || foreigncurrency == 0L))
        {
            this.getView().showTipNotification(ResManager.loadKDString("“输入币”不能为空。", "RptAdjustBasicInfoPlugin_7", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The catalog id is used both for the existence check and as a value in the returned map.
        Object templatecatalog = getView().getFormShowParameter().getCustomParam("templatecatalog");
        if ("btn_ok".equals(key)) {
            // The catalog may have been deleted while the dialog was open, so its existence is
            // checked again before anything is saved.
            boolean exists = QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter("id", "=", templatecatalog).toArray());
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("模板分类数据不存在或已被删除，请刷新列表。", "AdjustPaperTemplatePlugin_3", "fi-bcm-formplugin"));
                return;
            }
            // Generic control validation runs before the number checks. Its message, if any, stops
            // the save.
            Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
            if (showTipMesg.isPresent()) {
                getView().showTipNotification(showTipMesg.get());
                return;
            }
            if (!validateNumber()) {
                return;
            }
            Map<String, Object> map = new HashMap<>(16);
            // 模板属性信息
            Arrays.stream(AdjustTemplateControlEnum.values()).forEach(e -> {
                // EXECUTEORDER is always returned as 99999, whatever the form holds. Every other
                // enum entry copies the model value under its own number.
                if (e == AdjustTemplateControlEnum.EXECUTEORDER) {
                    map.put(e.getNumber(), 99999);
                } else {
                    map.put(e.getNumber(), getModel().getValue(e.getNumber()));
                }
            });
            map.put("permclass", getModel().getValue("permclass"));
            // 模板分类
            map.put("templatecatalog", templatecatalog);
            map.put("name", getModel().getValue("name"));
            map.put("number", getModel().getValue("number"));
            map.put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            map.put("scenario", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
            // Only the id of the input currency is returned, not the object.
            map.put("foreigncurrency", (Long) getModel().getValue("foreigncurrency_id"));
            // 场景
            map.put(TMPL_SCENE_CACHE, getPageCache().get(TMPL_SCENE_CACHE));
            String effectiveCache = getPageCache().get(CTR_EFFECTIVECACHE);
            // Effective data is added only when the cache is non-empty. The JSON is parsed back
            // into a map of id sets, and the displayed text goes with it.
            if (StringUtils.isNotEmpty(effectiveCache)) {
                Map<String, Set<Long>> effective = JSON.parseObject(effectiveCache, new TypeReference<Map<String, Set<Long>>>() {
                });
                map.put(CTR_EFFECTIVEDATA, effective);
                map.put(CTR_EFFECTIVETEXT, getModel().getValue(CTR_EFFECTIVETEXT));
            }
            // The whole map is returned as a serialized string. The view is closed only after the
            // data is handed back.
            getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(map));
            getView().close();
        } else if (SCENARIOSET.equals(key)) {
            // 选择场景，打开表单
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templatemutiscenceset");
            // The callback action id is the scene key, so closedCallBack can tell this picker's
            // result apart.
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            // Passes the previous selection so the picker can show it. This is null on the first
            // open.
            formShowParameter.setCustomParam("selecteditems", getPageCache().get(TMPL_SCENE_ITEMS));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        } else if (CTR_EFFECTIVETEXT.equals(key)) {
            openExpiredDateF7(CTR_EFFECTIVETEXT);
        }
    }

    /**
     * 有效期间
     */
    private void openExpiredDateF7(String key) {
        // A model id of 0 means no model is set, and the picker is not opened.
        long modelIdValue = getModelId();
        if (0L == modelIdValue) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdValue);
        formShowParameter.setCustomParam("entryId", key);
        String data = getPageCache().get(CTR_EFFECTIVECACHE);
        // Any earlier effective selection is sent so the picker starts from it.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(data)) {
            formShowParameter.setCustomParam("effective", data);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the picker was closed without a result, so nothing changes.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (SCENARIOSET.equals(actionId)) {
            // 选择场景
            String serialStr = closedCallBackEvent.getReturnData().toString();
            Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(serialStr);
            getModel().setValue(SCENARIOSET, tmplScene.get("name"));
            // The full scene string is cached as is, and its items are serialized separately for
            // the next picker open.
            getPageCache().put(TMPL_SCENE_CACHE, serialStr);
            getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(tmplScene.get("items")));
        } else if ("ExpiredDate".equals(actionId)) {
            // The return data deserializes to a JSON string with "text" and "effective" keys.
            String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            getModel().setValue(CTR_EFFECTIVETEXT, obj.get("text"));
            // If "effective" is missing or empty, the cache keeps its old value. If it parses to
            // an empty map, such as "{}", the cache entry is removed, so OK then omits effective
            // data.
            if (kd.bos.util.StringUtils.isNotEmpty(obj.getString("effective"))) {
                Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {
                });
                if (effective != null && effective.size() != 0) {
                    getPageCache().put(CTR_EFFECTIVECACHE, JSON.toJSONString(effective));
                } else {
                    getPageCache().remove(CTR_EFFECTIVECACHE);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        Object newValue = changeDatas[0].getNewValue();
        switch (key) {
            case "bussnesstype": // 业务类型
                refreshMultipleCurrency();
                break;
            case "multiplecurrency": // 多币种预算
                BasedataEdit foreigncurrency = this.getControl("foreigncurrency");
                // For "1", the input currency is shown and required. For any other value, it is
                // hidden, made optional and cleared, so validateNumber will not ask for it.
                if ("1".equals(newValue)) { // 是
                    this.getView().setVisible(Boolean.TRUE, "foreigncurrency");
                    if (foreigncurrency != null) {
                        foreigncurrency.setMustInput(true);
                    }
                } else { // 否
                    this.getView().setVisible(Boolean.FALSE, "foreigncurrency");
                    if (foreigncurrency != null) {
                        foreigncurrency.setMustInput(false);
                    }
                    this.getModel().setValue("foreigncurrency", null);
                }
                break;
            case SCENARIOSET: // 场景
                // Clearing the scene text drops both scene cache entries, so OK returns a null
                // scene and the picker opens with no preselection.
                if (newValue == null || kd.bos.util.StringUtils.isBlank(newValue.toString())) {
                    getPageCache().remove(TMPL_SCENE_CACHE);
                    getPageCache().remove(TMPL_SCENE_ITEMS);
                }
                break;
        }
    }

    // 刷新多币种和输入币类型
    private void refreshMultipleCurrency() {
        // 多币种预算(1:是,0:否)
        // 输入币
        String bussnesstype = (String) getModel().getValue("bussnesstype"); // 业务类型
        // Multi-currency is offered only when the business type's process is a relation process
        // and getMultipleCurrency returns at least one member.
        boolean isShowMultipleCurrency = OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber());
        if (isShowMultipleCurrency) {
            List<DimMember> multipleCurrency = getMultipleCurrency(getModelId(), bussnesstype);
            isShowMultipleCurrency = !CollectionUtils.isEmpty(multipleCurrency); // 如果存在多币种维度成员, 则显示.
        }
        this.getView().setVisible(isShowMultipleCurrency, "multiplecurrency", "foreigncurrency");
        BasedataEdit fcurrency = this.getControl("foreigncurrency");
        if (fcurrency != null) {
            fcurrency.setMustInput(isShowMultipleCurrency);
        }
        // The flag is set to match visibility. When hidden, the input currency is also cleared so
        // no stale value is returned.
        if (isShowMultipleCurrency) {
            this.getModel().setValue("multiplecurrency", "1");
        } else {
            this.getModel().setValue("multiplecurrency", "0");
            this.getModel().setValue("foreigncurrency", null);
        }
    }

    /**
     * Loads every bcm_entrycvtcurrency record of the model. A record applies when its
     * comma-separated businesstype list contains the index of the given type, or when the list is
     * blank. Currency member ids from the applicable records are merged, loaded and wrapped as
     * DimMember, skipping the numbers EC and DC. If no record applies, the result is an empty
     * list.
     */
    public static List<DimMember> getMultipleCurrency(long modelId, String businessType) {
        String businessTypeIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
        List<DimMember> currencyList = Lists.newArrayList();
        Set<Long> currencyAllIdSet = Sets.newHashSet();
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_entrycvtcurrency", "businesstype,entryentity,entryentity.dimensionnum,entryentity.memberid",
                QFilter.of("model = ?", modelId)
                        .toArray());
        for (DynamicObject obj : col) {
            boolean hasBusinessType = false;
            String value = obj.getString("businesstype");
            if (!kd.bos.util.StringUtils.isBlank(value)) {
                // Tokens are compared exactly. For example, with businesstype "1,3" and index "3"
                // the record applies, but "1, 3" yields the token " 3" and does not match.
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreElements()) {
                    if (st.nextToken().equals(businessTypeIndex)) {
                        hasBusinessType = true;
                        break;
                    }
                }
            } else {
                hasBusinessType = true;
            }
            if (hasBusinessType) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> currencyIdSet = Sets.newHashSet();
                for (DynamicObject membObj : entryCol) {
                    String dimNum = membObj.getString("dimensionnum");
                    // The EC and DC members are left out below, by their member number.
                    if (DimEntityNumEnum.CURRENCY.getNumber().equals(dimNum)
                            && !"EC".equals(dimNum)
                            && !"DC".equals(dimNum)) {
                        currencyIdSet.add(membObj.getLong("memberid"));
                    }
                }
                // If an applicable record has no currency entries, the method returns right away
                // with all leaf currencies of the model. Records not yet visited are ignored.
                if (currencyIdSet.isEmpty()) {
                    return getCurrencyResultList(modelId);
                }
                currencyAllIdSet.addAll(currencyIdSet);
            }
        }
        if (!currencyAllIdSet.isEmpty()) {
            // Members are read through the cache by id. The output order follows the iteration
            // order of the returned map.
            Map<Object, DynamicObject> members_Currency = BusinessDataServiceHelper.loadFromCache(
                    DimEntityNumEnum.CURRENCY.getEntityNum(), "id, name, number",
                    new QFBuilder("id", "in", currencyAllIdSet).toArray());
            for (Iterator<Map.Entry<Object, DynamicObject>> iterator = members_Currency.entrySet().iterator(); iterator.hasNext(); ) {
                DynamicObject currency = iterator.next().getValue();
                String currencyNumber = currency.getString("number");
                if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                    continue;
                }
                // Each member gets its own Dimension for the currency system dimension, with no
                // other fields set.
                Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
                DimMember memb = new DimMember(currency.getString("name"), currency.getString("number"),
                        null, dim);
                currencyList.add(memb);
            }
        }
        return currencyList;
    }

    /**
     * Queries leaf members of the model's currency member tree, excluding status 'E' and the
     * numbers EC, DC, PC and CNone. Each result is wrapped as a currency DimMember in query order.
     */
    private static List<DimMember> getCurrencyResultList(long modelId) {
        List<DimMember> currencyList = Lists.newArrayList();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isleaf", "=", true);
        filter.and(new QFilter("status", "<>", 'E'));
        filter.and(new QFilter("number", "<>", "EC"));
        filter.and(new QFilter("number", "<>", "DC"));
        filter.and(new QFilter("number", "<>", "PC"));
        filter.and(new QFilter("number", "<>", "CNone"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_currencymembertree", "id, name, number", new QFilter[]{filter});
        for (DynamicObject obj : col) {
            Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
            DimMember memb = new DimMember(obj.getString("name"), obj.getString("number"), null, dim);
            currencyList.add(memb);
        }
        return currencyList;
    }

}
