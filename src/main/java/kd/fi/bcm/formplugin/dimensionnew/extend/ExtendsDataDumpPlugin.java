/*
 * Clears extension-model data rows for the current model across selected scenes, years and periods
 * and an optional organization range, then shows what was and was not cleared. The user picks
 * scene, year and period members in model-limited multi-select F7s, and organizations in a
 * separate member picker whose JSON result is kept in the page cache under "org", together with
 * "radio" and "showtext". On confirmation, modelDataDump collects
 * "extModel;entity;scene;year;period" keys for rows that really exist. It then narrows them in
 * stages: period data status, multi-entity merge flow, report status for models whose group type
 * is not "3", and invlim sheets for models whose group type is "3". Each stage's rejected keys are
 * returned for a tip form, and rows are deleted in one transaction only if some key passes every
 * stage. The page cache carries the model id, model number and organization choice between the
 * separate UI callbacks.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * <h1>周边页面 -清除拓展表中的数据插件</h1>
 *
 * @see AbstractBaseFormPlugin
 */
public class ExtendsDataDumpPlugin extends AbstractBaseFormPlugin implements DynamicPage {
    /**
     * Records the key sets of each filtering stage and any delete failure, so a clear that removed
     * less than expected can be traced afterwards.
     */
    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtendsDataDumpPlugin.class);
    /**
     * 模型id
     */
    private static final String MODEL_ID = "model";
    /**
     * 标识
     */
    private static final String SIGN_KEY = "sign";
    /**
     * 组织
     */
    private static final String ORG_F7 = "org";
    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btn_ok";
    /**
     * 情景
     */
    private static final String SCENE_F7 = "scene";
    /**
     * 财年
     */
    private static final String YEAR_F7 = "year";
    /**
     * 期间
     */
    private static final String PERIOD_F7 = "period";
    /**
     * 组织成员范围
     */
    private static final String SCOPE = "scope";
    /**
     * 成员选中范围key
     */
    private static final String RADIO = "radio";

    /**
     *基础资料f7数组
     */
    private static final String[] F7ARR = new String[]{SCENE_F7,YEAR_F7,PERIOD_F7};

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Registers the OK button and the organization field as clickable, and adds a before-select
     * hook to each of the scene, year and period F7s that shapes their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The organization field is handled as a click, not as a base-data F7, because click opens
        // the custom member picker in openEntityF7View.
        this.addClickListeners(BTN_OK, ORG_F7);
        // One shared lambda serves all three F7s; it tells them apart by the key of the event
        // source, so the branches below each run for only one field.
        Arrays.asList(F7ARR).forEach(x -> {
            MulBasedataEdit mulF7= this.getControl(x);
            mulF7.addBeforeF7SelectListener(evt -> {
                ListShowParameter form = (ListShowParameter ) evt.getFormShowParameter();
                // Every F7 list is limited to the current model. The scene, year and period
                // filters below are added alongside this one, so each list keeps the model
                // filter as well as its own.
                form.getListFilterParameter().setFilter(new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model")));
                // Excludes the member whose long number is "Scenario", so only members below it
                // can be picked.
                if (SCENE_F7.equals(((MulBasedataEdit) evt.getSource()).getKey())) {
                    form.getListFilterParameter().getQFilters().add(new QFilter("longnumber", "!=", "Scenario"));
                }
                // The period list depends on the scenes already chosen: only periods linked to
                // those scenes through their "sceneperiod" multi-base field are offered.
                if (PERIOD_F7.equals(((MulBasedataEdit) evt.getSource()).getKey())){
                    DynamicObjectCollection scenes = (DynamicObjectCollection) this.getModel().getValue(SCENE_F7);
                    // Throwing from the hook stops the F7 from opening and shows the message, so
                    // periods cannot be picked before any scene is chosen.
                    if(scenes == null || scenes.size() == 0){
                        throw new KDBizException(ResManager.loadKDString("请先选择情景。", "ExtendsDataDumpPlugin_32", "fi-bcm-formplugin", new Object[0]));
                    }
                    // Collects the ids of the selected scenes; a Set removes duplicates before the
                    // "in" filter is built.
                    Set<Long> sceneIds = scenes.stream().map(y -> y.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    QFilter qf = new QFilter("id", "in",sceneIds);
                    DynamicObject[] result = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", qf.toArray());
                    Set<DynamicObjectCollection> sceneperiod = Arrays.stream(result).map(sc -> sc.getDynamicObjectCollection("sceneperiod")).collect(Collectors.toSet());
                    // Flattens the period collections of all loaded scenes into one id set, e.g.
                    // scene A with periods {1,2} and scene B with {2,3} gives {1,2,3}.
                    Set<Long> periodIds = sceneperiod.stream().flatMap(sc -> sc.stream().map(per -> per.getLong("fbasedataid.id"))).collect(Collectors.toSet());
                    form.getListFilterParameter().getQFilters().add(new QFilter("id", "in", periodIds));
                }
                // Years are limited to direct children of "Year!AllYear" and sorted by dseq only;
                // scene and period lists are sorted by level first, then dseq.
                if (YEAR_F7.equals(((MulBasedataEdit) evt.getSource()).getKey())) {
                    form.getListFilterParameter().getQFilters().add(new QFilter("parent.longnumber", "=", "Year!AllYear"));
                    form.getListFilterParameter().setOrderBy("dseq");
                } else {
                    form.getListFilterParameter().setOrderBy("level, dseq");
                }
            });
        });
    }

    /**
     * Caches the model id and the model's shownumber once, when the page data is created, so later
     * handlers can read them without new queries.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "model" custom parameter is required; toString fails with NullPointerException if
        // the page was opened without it.
        this.getPageCache().put("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("model").toString());
        QFilter qf = new QFilter("id", "=",getModelId());
        // The show number is what filterHaveDataCombs and datadumpOfExtend compare against the
        // "modelnumber" column of the extension data tables.
        String modelNumber = QueryServiceHelper.queryOne("bcm_model", "id, shownumber", qf.toArray()).getString("shownumber");
        getPageCache().put("KEY_MODEL_NUMBER", modelNumber);
    }

    /**
     * Routes clicks: the organization field opens the member picker, and the OK button validates
     * the selection before asking for confirmation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (ORG_F7.equals(key)) {
            this.openEntityF7View(key);
        } else if (BTN_OK.equals(key)) {
            // A non-empty message means a required dimension is missing; the confirm box is not
            // shown in that case, so nothing is cleared.
            String msg = this.checkNotNull();
            if(StringUtils.isNotEmpty(msg)){
                this.getView().showTipNotification(msg);
                return;
            }
            // The answer arrives in confirmCallBack under the callback id "clear_data"; only Yes
            // leads to modelDataDump.
            this.getView().showConfirm(ResManager.loadKDString("确定清除所选拓展数据模型对应情景、财年、期间和组织上的数据？此操作不可恢复。", "ExtendsDataDumpPlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("clear_data", this));
        }
    }

    /**
     * Returns the first missing required dimension, checked in the fixed order scene, year,
     * period, or "" when all three have at least one member; organizations are optional because
     * modelDataDump falls back to every organization of the model.
     */
    private String checkNotNull(){
        //情景
        DynamicObjectCollection scenes = (DynamicObjectCollection) this.getModel().getValue(SCENE_F7);
        // getValue is cast without a null check, so the field must hold a collection, possibly
        // empty.
        if(scenes.size() == 0){
            return String.format(ResManager.loadKDString("缺失必选维度 - %s", "ExtendsDataDumpPlugin_2", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.SCENARIO.getName());
        }
        //财年
        DynamicObjectCollection years = (DynamicObjectCollection) this.getModel().getValue(YEAR_F7);
        if(years.size() == 0){
            return String.format(ResManager.loadKDString("缺失必选维度 - %s", "ExtendsDataDumpPlugin_2", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.YEAR.getName());
        }
        //期间
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue(PERIOD_F7);
        if(periods.size() == 0){
            return String.format(ResManager.loadKDString("缺失必选维度 - %s", "ExtendsDataDumpPlugin_2", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.PERIOD.getName());
        }
        // The empty string is the success signal tested with isNotEmpty in click.
        return "";
    }

    /**
     * 打开组织选择页面
     * @param key
     */
    private void openEntityF7View(String key) {
        // Finds the "Entity" dimension of this model, whose id is passed to the picker so it lists
        // that dimension's members.
        FormShowParameter param = this.getView().getFormShowParameter();
        QFilter qf = new QFilter("model", "=", param.getCustomParam("model"));
        QFilter qf1 = new QFilter("number", "=", "Entity");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{qf, qf1});
        // With no Entity dimension defined for the model, the picker cannot be built, so the click
        // ends with an error.
        if(dynamicObject == null){
            throw new KDBizException("the dimension of entity is not exist");
        }
        FormShowParameter para = new FormShowParameter();
        // The picker form is opened modal, so the user must close it before returning to this
        // page.
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimensionid", dynamicObject.getLong("id"));
        // Both "sign" and "ext_data_dump" carry the field key; the picker form reads them as its
        // own parameters.
        params.put("sign", key);
        params.put("ext_data_dump", key);
        params.put("KEY_MODEL_ID", param.getCustomParam("model").toString());
        para.setCustomParams(params);
        para.setCaption(ResManager.loadKDString("组织 - 成员选择", "ExtendsDataDumpPlugin_0", "fi-bcm-formplugin", new Object[0]));
        // The close callback's action id is the field key "org", which is the id closedCallBack
        // checks for before reading the returned members.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Receives the picker result and keeps four values in step: the visible field text, the JSON
     * member list under "org", the range mode under "radio", and the display text under
     * "showtext".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (ORG_F7.equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) event.getReturnData();
            // A null return means the picker was closed without confirming, so the current choice
            // is kept unchanged.
            if (map == null) {
                return;
            }
            DynamicObjectCollection memScopes = (DynamicObjectCollection) map.get("doc");
            //当返回值为空时，清除当前值
            if(memScopes == null || memScopes.size() == 0){
                // An empty selection clears the field and all three cache entries, so
                // modelDataDump later treats it as "all organizations".
                this.getModel().setValue(actionId, "");
                this.getPageCache().put(actionId, "");
                this.getPageCache().put(RADIO, "");
                this.getPageCache().put("showtext", "");
                return;
            }
            // MultiF7Results turns the returned members into a display text and a list of maps;
            // the maps carry at least id, number, name and scope, which pottingChoisesParms and
            // modelDataDump read back.
            MultiF7Results results = MultiF7Results.buildParam(memScopes, this.getModelId());
            this.getModel().setValue(actionId, results.getShowText());
            // The list is stored as a JSON string because the page cache holds only strings; it is
            // parsed back with SerializationUtils.fromJsonString.
            this.getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
            // The radio value chooses how modelDataDump expands each member: "10" uses
            // getAllMemsByScope, any other value uses the defined-range helper.
            this.getPageCache().put(RADIO, (String) map.get("radio"));
            this.getPageCache().put("showtext", results.getShowText());
        }
    }

    /**
     * On a Yes to "clear_data", runs the clearing and then opens the result tip form with the
     * per-stage key sets, the chosen member names and the extension model list.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // A Cancel or closed box skips everything, so no data is touched.
        if ("clear_data".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {
            // modelDataDump both deletes and returns the result map; a delete failure throws from
            // here and the tip form is not opened.
            Map<String, Object> result = modelDataDump();
            // 打开清除结果提示页面
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("bcm_extdata_dump_tip");
            param.setCustomParam("model", this.getModelId());
            // The result map always has the six keys noOpenDims, noFitMergeDims,
            // noCompleteRepDims, noInvSheetsDims, mapped and mappedInv, whichever stage ended the
            // run.
            param.setCustomParam("result_log", result);
            Map<String, List<String>> params = new HashMap<>(4);
            // Fills params with display names of the chosen scenes, years, periods and, if chosen,
            // organizations.
            pottingChoisesParms(params);
            param.setCustomParam("params", params);
            param.setCustomParam("ext_model_list", this.getView().getFormShowParameter().getCustomParam("extModelList"));
            // The tip form's close is reported back with the action id "log_download";
            // closedCallBack in this class reacts only to "org".
            param.setCloseCallBack(new CloseCallBack(this, "log_download"));
            this.getView().showForm(param);
        }
    }

    /**
     * 维度信息封装
     * @param params
     */
    private void pottingChoisesParms(Map<String, List<String>> params) {
        //情景
        DynamicObjectCollection scenes = (DynamicObjectCollection) this.getModel().getValue(SCENE_F7);
        // Scene names keep the order in which they were selected; only years and periods are
        // sorted.
        List<String> sceneNams = scenes.stream().map(x -> x.getString("fbasedataid.name")).collect(Collectors.toList());
        //财年
        DynamicObjectCollection years = (DynamicObjectCollection) this.getModel().getValue(YEAR_F7);
        // Years and periods are sorted by level, then dseq, so the tip shows them in tree order,
        // e.g. level 1 dseq 2 comes before level 2 dseq 1.
        List<String> yearNams = years.stream().sorted(Comparator.comparingInt((DynamicObject x) -> x.getInt("fbasedataid.level")).thenComparingInt(x -> x.getInt("fbasedataid.dseq")))
                .map(x -> x.getString("fbasedataid.name")).collect(Collectors.toList());
        //期间
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue(PERIOD_F7);
        List<String> periodNams = periods.stream().sorted(Comparator.comparing((DynamicObject x) -> x.getInt("fbasedataid.level")).thenComparingInt(y -> y.getInt("fbasedataid.dseq")))
                .map(x -> x.getString("fbasedataid.name")).collect(Collectors.toList());
        params.put("scenes", sceneNams);
        params.put("years", yearNams);
        params.put("periods", periodNams);
        // The "entitys" key is added only when an organization was chosen; otherwise the tip form
        // gets just the three other lists.
        String entityStr = this.getPageCache().get(ORG_F7);
        List<String> entStrs = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(entityStr)){
            List<Map<String, String>> entitys = (List<Map<String, String>>) SerializationUtils.fromJsonString(entityStr, List.class);
            entitys.forEach(x -> {
                StringBuilder entStr = new StringBuilder(8);
                // Each entry reads as the member name, a dot, then the scope label from appScope,
                // e.g. a name "North" with scope "50" gives "North." followed by the label for all
                // descendants including itself.
                entStr.append(x.get("name")).append('.');
                appScope(entStr, x);
                entStrs.add(entStr.toString());
            });
            params.put("entitys", entStrs);
        }
    }

    /**
     * 范围name拼接
     * @param entStr
     * @param x
     */
    private void appScope(StringBuilder entStr, Map<String, String> x) {
        // - 10: 自己 20: 直属子级无自己 30: 直属子级有自己 40: 所有下级无自己 50: 所有下级有自己 60: 所有平级无自己 70: 所有平级有自己
        String scope = x.get(SCOPE);
        // The scope value must be present, since a switch on a null String throws
        // NullPointerException; an unknown code appends nothing, leaving just "name.".
        switch (scope){
            case "10":
                entStr.append(ResManager.loadKDString("仅自己", "ExtendsDataDumpPlugin_5", "fi-bcm-formplugin", new Object[0]));
                break;
            case "20":
                entStr.append(ResManager.loadKDString("直接下级不含自己", "ExtendsDataDumpPlugin_6", "fi-bcm-formplugin", new Object[0]));
                break;
            case "30":
                entStr.append(ResManager.loadKDString("直接下级含自己", "ExtendsDataDumpPlugin_7", "fi-bcm-formplugin", new Object[0]));
                break;
            case "40":
                entStr.append(ResManager.loadKDString("所有下级不含自己", "ExtendsDataDumpPlugin_8", "fi-bcm-formplugin", new Object[0]));
                break;
            case "50":
                entStr.append(ResManager.loadKDString("所有下级含自己", "ExtendsDataDumpPlugin_9", "fi-bcm-formplugin", new Object[0]));
                break;
            case "60":
                entStr.append(ResManager.loadKDString("所有平级不含自己", "ExtendsDataDumpPlugin_10", "fi-bcm-formplugin", new Object[0]));
                break;
            case "70":
                entStr.append(ResManager.loadKDString("所有平级含自己", "ExtendsDataDumpPlugin_11", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }


    /**
     * 进行拓展表模型按照情景+组织+财年+期间清除清除数据
     */
    private Map<String, Object> modelDataDump(){
        // Sized for the six result keys that every return path fills.
        Map<String, Object> map = new HashMap<>(6);
        long modelId = this.getModelId();
        // 获取所有拓展表模型
        List<Map> extModelList = JSONArray.parseArray(((JSONArray) this.getView().getFormShowParameter().getCustomParam("extModelList")).toJSONString(), Map.class);
        // All extension models of the model, with their group type, are used later to split the
        // chosen models into those with group type "3" and the rest.
        List<DynamicObject> extModels = this.getAllExtModels(modelId);
        // 获取组织
        String entityStr = this.getPageCache().get(ORG_F7);
        // The radio mode is read once, before the loop, so every cached organization entry is
        // expanded the same way.
        String radio = this.getPageCache().get(RADIO);
        //获取组织成员范围
        List<Map<String, String>> objects = null;
        Set<String> entNums = new HashSet<>(16);
        Set<Long> entIds = new HashSet<>(16);
        Map<String, Long> num2Ids = new HashMap<>(16);
        // entNums (member numbers), entIds and num2Ids (number to id) are filled together; entNums
        // filters the data queries and num2Ids feeds the merge check.
        if(StringUtils.isNotEmpty(entityStr)){
            objects = (List<Map<String, String>>) SerializationUtils.fromJsonString(entityStr, List.class);
            for (Map<String, String> combs : objects) {
                // In mode "10" each entry's scope is expanded by getAllMemsByScope, which adds to
                // all three collections.
                if("10".equals(radio)){ // 组织成员范围选择
                    this.getAllMemsByScope(combs, entNums, entIds, num2Ids);
                } else {
                    // In other modes entIds is replaced by this entry's range ids, while
                    // getAllNumsByIds adds their non-shared numbers to entNums and num2Ids, so
                    // numbers from every entry build up.
                    entIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree", Long.valueOf(Long.parseLong(combs.get("id"))), Integer.parseInt(combs.get(SCOPE)), Long.toString(modelId), DetailTypeEnum.OTHERS);
                    getAllNumsByIds(entIds, entNums, num2Ids);
                }
            }
        } else{// 未选择时,默认取模型下所有组织维度成员
            // With no organization chosen, every entity member of the model is used.
            QFilter qf = new QFilter("model", "=", modelId);
            DynamicObjectCollection orgMems = QueryServiceHelper.query("bcm_entitymembertree", "id, number, storagetype", qf.toArray());
            // 过滤共享数据
            List<DynamicObject> filterOrgMems = orgMems.stream().filter(x -> !StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype"))).collect(Collectors.toList());
            Set<String> nums = filterOrgMems.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
            Set<Long> ids = filterOrgMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            // The merge function keeps the first id when one number appears more than once, so
            // toMap does not throw on duplicate numbers.
            num2Ids = filterOrgMems.stream().collect(Collectors.toMap(x -> x.getString("number"), y -> y.getLong("id"), (v1, v2) -> v1));
            entNums.addAll(nums);
            entIds.addAll(ids);
        }

        // 过滤出情景、财年、期间下有模型数据的组合维度集合
        //情景
        DynamicObjectCollection scenes = (DynamicObjectCollection) this.getModel().getValue(SCENE_F7);
        // The "fbasedataid_id" value of each selected row is the member id of the chosen scene;
        // years and periods follow the same pattern.
        Set<Long> sceneIds = scenes.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        //财年
        DynamicObjectCollection years = (DynamicObjectCollection) this.getModel().getValue(YEAR_F7);
        Set<Long> yearIds = years.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        //期间
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue(PERIOD_F7);
        Set<Long> periodIds = periods.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Scene, year and period members are reloaded by id to get their numbers, because the
        // extension data tables store numbers, not ids.
        QFilter qf = new QFilter("id", "in", sceneIds);
        DynamicObjectCollection sceneList = QueryServiceHelper.query("bcm_scenemembertree", "id, number, name", qf.toArray());
        QFilter qf1 = new QFilter("id", "in", yearIds);
        DynamicObjectCollection yearList = QueryServiceHelper.query("bcm_fymembertree", "id, number, name", qf1.toArray());
        QFilter qf2 = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periodList = QueryServiceHelper.query("bcm_periodmembertree", "id, number, name", qf2.toArray());
        Set<String> sceneNums = sceneList.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        Set<String> yearNums = yearList.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        Set<String> periodNums = periodList.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        // toMap without a merge function throws IllegalStateException on a repeated number, so the
        // selected members of each dimension must have distinct numbers.
        Map<String, String> sceneMap = sceneList.stream().collect(Collectors.toMap(x -> x.getString("number"), y -> y.getString("id")));
        Map<String, String> yearMap = yearList.stream().collect(Collectors.toMap(x -> x.getString("number"), y -> y.getString("id")));
        Map<String, String> periodMap = periodList.stream().collect(Collectors.toMap(x -> x.getString("number"), y ->y.getString("id")));

        // 根据维度组合，过滤出有数据的组合
        // combs集合元素为拓展表模型、组织、情景、财年、期间五个维度的组合：datamodel;entity;scenario;year;period
        Set<String> combs = filterHaveDataCombs(entNums, sceneNums, yearNums, periodNums, extModelList);
        // With no data at all, every result set is empty and nothing is deleted.
        if(combs == null || combs.size() == 0){
            map.put("noOpenDims", new HashSet<>(0));
            map.put("noFitMergeDims", new HashSet<>(0));
            map.put("noCompleteRepDims", new HashSet<>(0));
            map.put("noInvSheetsDims", new HashSet<>(0));
            map.put("mapped", new HashSet<>(0));
            map.put("mappedInv", new HashSet<>(10));
            return map;
        }
        // 将情景、财年、期间编码替换为ID
        combs = replaceNum2Id(combs, sceneMap, yearMap, periodMap);
        // 针对维度组合集合，按照组织、情景、财年、期间组装对应维度组合
        // dimsComb集合元素为：entity;scenario;year;period
        // combMaps存储维度组合与带拓展表模型编码的维度组集合
        Set<String> dimsComb = new HashSet<>(32);
        // combMaps groups the full keys by their part without the extension model, since the
        // period status check works on entity, scene, year and period only.
        Map<String, List<String>> combMaps = new HashMap<>(32);
        for (String comb : combs) {
            // Drops the text up to the first ";", e.g. "EM01;E1;101;201;301" becomes
            // "E1;101;201;301".
            String dims = comb.substring(comb.indexOf(";") + 1);
            dimsComb.add(dims);
            List<String> list = combMaps.computeIfAbsent(dims, k -> new ArrayList<>(16));
            list.add(comb);
        }

        // 针对对应维度组合，校验组合的期间是否开启数据状态,过滤出期间均开启的维度组集合
        Map<String, Set<String>> opResult = filterNoOpenPeriodList(combs, dimsComb, combMaps);
        // Keys whose period data is not open stop here; keys missing from the status map land in
        // neither set.
        Set<String> noOpenDims = opResult.get("noOpenDims");
        Set<String> opendDims = opResult.get("opendDims");
        // If no period is open, the run ends with only noOpenDims filled.
        if(opendDims.size() == 0){
            map.put("noOpenDims", noOpenDims);
            map.put("noFitMergeDims", new HashSet<>(0));
            map.put("noCompleteRepDims", new HashSet<>(0));
            map.put("noInvSheetsDims", new HashSet<>(0));
            map.put("mapped", new HashSet<>(0));
            map.put("mappedInv", new HashSet<>(10));
            return map;
        }
        LOG.info("noOpenDims content：" + String.join(",", noOpenDims));
        LOG.info("opendDims content：" + String.join(",", opendDims));

        // 针对期间数据均开启维度组进行多主体合并检查，过滤存在多主体合并数据的维度组集合
        Map<String, Set<String>> mcResult = smartMergeCheck(opendDims, num2Ids);
        // Keys whose merge flow is submitted or archived stop here; mcSubmitDims is the same set
        // object as opendDims, shrunk in place.
        Set<String> noFitMergeDims = mcResult.get("noFitMergeDims");
        Set<String> mcSubmitDims = mcResult.get("mcSubmitDims");
        // If every open key is blocked by merge status, the run ends before the report and sheet
        // checks.
        if(mcSubmitDims.size() == 0){
            map.put("noOpenDims", noOpenDims);
            map.put("noFitMergeDims", noFitMergeDims);
            map.put("noCompleteRepDims", new HashSet<>(0));
            map.put("noInvSheetsDims", new HashSet<>(0));
            map.put("mapped", new HashSet<>(0));
            map.put("mappedInv", new HashSet<>(10));
            return map;
        }
        LOG.info("noFitMergeDims content：" + String.join(",", noFitMergeDims));
        LOG.info("mcSubmitDims content：" + String.join(",", mcSubmitDims));

        // 获取非穿透类拓展表模型ID
        Set<Long> noInvIds = extModels.stream().filter(x -> !"3".equals(x.getString("extendsgroup.grouptype"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Only models whose group type is not "3" go through the report status check.
        List<Map> noInvExtModelList = extModelList.stream().filter(x -> noInvIds.contains(x.get("pkv"))).collect(Collectors.toList());
        // 针对多主体合并已上报维度组，通过上报状态进行过滤，排除上报状态为已完成和提交的维度组集合
        Map<String, Set<String>> reResult = reportStatusFilter(mcSubmitDims, noInvExtModelList);
        // reportStatusFilter removes completed keys from mcSubmitDims in place and returns that
        // same set as noCompleteRepDims, so the sheet check below sees only keys that passed the
        // report check.
        Set<String> completedRepDims = reResult.get("completedRepDims");
        Set<String> noCompleteRepDims = reResult.get("noCompleteRepDims");
        Set<String> mapped = reResult.get("mapped");
        // If every key has a committed or completed report, nothing is deleted.
        if(noCompleteRepDims.size() == 0){
            map.put("noOpenDims", noOpenDims);
            map.put("noFitMergeDims", noFitMergeDims);
            map.put("noCompleteRepDims", noCompleteRepDims);
            map.put("noInvSheetsDims", new HashSet<>(10));
            map.put("mapped", mapped);
            map.put("mappedInv", new HashSet<>(10));
            return map;
        }
        LOG.info("completedRepDims content：" + String.join(",", completedRepDims));
        LOG.info("noCompleteRepDims content：" + String.join(",", noCompleteRepDims));
        LOG.info("mapped content：" + String.join(",", mapped));

        // 获取穿透拓展表维度信息
        Set<Long> invIds = extModels.stream().filter(x -> "3".equals(x.getString("extendsgroup.grouptype"))).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Models of group type "3" are checked against invlim sheets instead of reports.
        List<Map> invExtModelList = extModelList.stream().filter(x -> invIds.contains(x.get("pkv"))).collect(Collectors.toList());
        // invSheetFilter also removes its hits from the set passed in and returns that same set as
        // noInvSheetsDims.
        Map<String, Set<String>> invResult = this.invSheetFilter(mcSubmitDims,invExtModelList);
        Set<String> invSheetsDims = invResult.get("invSheetsDims");
        Set<String> noInvSheetsDims = invResult.get("noInvSheetsDims");
        Set<String> mappedInv = invResult.get("mapped");
        // If every remaining key is covered by an invlim sheet, nothing is deleted.
        if(noInvSheetsDims.size() == 0){
            map.put("noOpenDims", noOpenDims);
            map.put("noFitMergeDims", noFitMergeDims);
            map.put("noCompleteRepDims", noCompleteRepDims);
            map.put("noInvSheetsDims", noInvSheetsDims);
            map.put("mapped", mapped);
            map.put("mappedInv", mappedInv);
            return map;
        }
        // Reaching here means at least one key passed every stage; the delete runs next and the
        // operation log is written only if it does not throw.
        LOG.info("invSheetsDims content：" + String.join(",", invSheetsDims));
        LOG.info("noInvSheetsDims content：" + String.join(",", noInvSheetsDims));
        LOG.info("mappedInv content：" + String.join(",", mappedInv));
        // 针对单报表拓展表按照财年+期间+情景+组织+拓展表进行数据清除
        datadumpOfExtend(noCompleteRepDims,noInvSheetsDims, scenes, years, periods, extModelList);
        // 记录日志到系统日志中去
        writeOperationLogDefined(extModelList, scenes, years, periods, radio);
        map.put("noOpenDims", noOpenDims);
        map.put("noFitMergeDims", noFitMergeDims);
        map.put("noCompleteRepDims", noCompleteRepDims);
        map.put("noInvSheetsDims", noInvSheetsDims);
        map.put("mapped", mapped);
        map.put("mappedInv", mappedInv);
        return map;
    }

    /**
     * 记录日志到系统日志
     * @param extModelList
     * @param scenes
     * @param years
     * @param periods
     * @param radio
     */
    private void writeOperationLogDefined(List<Map> extModelList, DynamicObjectCollection scenes, DynamicObjectCollection years, DynamicObjectCollection periods, String radio) {
        // 记录日志到系统日志中去
        String opName = ResManager.loadKDString("清除数据", "ExtendsDataDumpPlugin_27", "fi-bcm-formplugin", new Object[0]);
        // Sets remove repeated numbers, so each model and member appears once in the log text;
        // their order follows the HashSet, not the selection.
        String extModel = String.join(",", extModelList.stream().map(x -> (String) x.get("nu")).collect(Collectors.toSet()));
        String scene = String.join(",", scenes.stream().map(x -> x.getString("fbasedataid.number")).collect(Collectors.toSet()));
        String year = String.join(",", years.stream().map(x -> x.getString("fbasedataid.number")).collect(Collectors.toSet()));
        String period = String.join(",", periods.stream().map(x -> x.getString("fbasedataid.number")).collect(Collectors.toSet()));
        // "showtext" is set only by closedCallBack and cleared when the organization choice is
        // cleared, so it tells whether organizations were chosen.
        String showtext = this.getPageCache().get("showtext");
        String opDescriotion = "";
        // Without an organization choice the log text names just the model, extension models,
        // scenes, years and periods.
        if (StringUtils.isEmpty(showtext)) {
            opDescriotion = String.format(ResManager.loadKDString("对“%1$s”的“%2$s”拓展数据模型，在情景“%3$s”，财年“%4$s”，期间“%5$s”上清除数据。", "ExtendsDataDumpPlugin_33", "fi-bcm-formplugin", new Object[0]),
                    getModelNumber(), extModel, scene, year, period);
        } else {
            // With a choice, the label reads as organization for mode "10" and as custom attribute
            // for any other mode, followed by the chosen text.
            String entityName = "10".equals(radio) ? ResManager.loadKDString("组织", "", "", new Object[0]) :
                    ResManager.loadKDString("自定义属性", "", "", new Object[0]);
            opDescriotion = String.format(ResManager.loadKDString("对“%1$s”的“%2$s”拓展数据模型，在情景“%3$s”，财年“%4$s”，期间“%5$s”，“%6$s”“%7$s”上清除数据。",
                    "ExtendsDataDumpPlugin_30", "fi-bcm-formplugin", new Object[0]), getModelNumber(), extModel, scene, year, period, entityName, showtext);
        }
        writeLog(opName, opDescriotion);
    }

    /**
     * 根据组织ids获取组织nums
     * @param entIds
     * @param entNums
     * @param num2Ids
     */
    private void getAllNumsByIds(Set<Long> entIds, Set<String> entNums, Map<String, Long> num2Ids) {
        // Loads the entity members for the given ids to get their numbers and storage type.
        QFilter qf = new QFilter("id", "in", entIds);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, storagetype", qf.toArray());
        // 过滤共享数据
        List<DynamicObject> filterOrgMems = result.stream().filter(x -> !StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype"))).collect(Collectors.toList());
        // Adds each non-shared member's number to entNums and maps number to id; an id already in
        // num2Ids under the same number is overwritten with the same value.
        filterOrgMems.forEach(x -> {
            String number = x.getString("number");
            Long id = x.getLong("id");
            entNums.add(number);
            num2Ids.put(number, id);
        });
    }

    /**
     * 按照组织+财年+期间+情景+拓展表清除拓展表数据
     * @param noCompleteRepDims
     * @param noInvSheetsDims
     * @param scenes
     * @param years
     * @param periods
     * @param extModels
     */
    private void datadumpOfExtend(Set<String> noCompleteRepDims,Set<String> noInvSheetsDims, DynamicObjectCollection scenes, DynamicObjectCollection years, DynamicObjectCollection periods, List<Map> extModels) {
        // The extension model numbers are taken from the first part of each key before the inv
        // keys are added, so extIds holds only models from the report-checked keys.
        Set<String> extModelNums = noCompleteRepDims.stream().map(x -> x.substring(0, x.indexOf(";"))).collect(Collectors.toSet());
        // Maps model number to id from the page's extension model list; the first id wins if a
        // number repeats.
        Map<Object, Object> num2IdMap = extModels.stream().collect(Collectors.toMap(x -> x.get("nu"), y -> y.get("pkv"), (v1, v2) -> v1));
        // 获取需要进行清除数据的拓展表模型
        Set<Object> extIds = extModelNums.stream().map(x -> num2IdMap.get(x)).collect(Collectors.toSet());
        // 将穿透表维度添加到noCompleteRepDims中进行清除数据
        if(noInvSheetsDims.size() > 0){
            // Merges the keys that passed the invlim sheet check into the set of keys to delete.
            noCompleteRepDims.addAll(noInvSheetsDims);
        }
        // 拓展表编码、组织编码、情景编码、财年编码、期间编码
        List<String[]> combs = new ArrayList<>(64);
        // Each key is split into five parts; parts 2 to 4 hold ids and are turned back into
        // numbers from the selected rows, because the delete filters compare numbers.
        for (String dimStr : noCompleteRepDims) {
            String[] arr = new String[5];
            String[] dims = dimStr.split(";");
            arr[0] = dims[0];
            arr[1] = dims[1];
            // findFirst().get() throws if no selected scene has the id; every id in a key comes
            // from the selected members, so a match is expected; years and periods work the same.
            arr[2] = scenes.stream().filter(x -> Long.parseLong(dims[2]) == x.getDynamicObject("fbasedataid").getLong("id")).findFirst().get().getString("fbasedataid.number");
            arr[3] = years.stream().filter(x -> Long.parseLong(dims[3]) == x.getDynamicObject("fbasedataid").getLong("id")).findFirst().get().getString("fbasedataid.number");
            arr[4] = periods.stream().filter(x -> Long.parseLong(dims[4]) == x.getDynamicObject("fbasedataid").getLong("id")).findFirst().get().getString("fbasedataid.number");
            combs.add(arr);
        }
        // 区分拓展表类型
        QFilter qfModel = new QFilter("id", "in", extIds);
        // Group type decides the table: "2" goes to bcm_extenddata_bus, "3" to bcm_extenddata_inv,
        // and any other value to bcm_extenddata.
        DynamicObjectCollection extModelList = QueryServiceHelper.query("bcm_extendsmodel", "id, number, extendsgroup.grouptype", qfModel.toArray());
        // A model whose id is not in extIds is found in neither list, so its keys fall through to
        // the bcm_extenddata branch.
        List<DynamicObject> jyGroups = extModelList.stream().filter(x -> "2".equals(x.getString("extendsgroup.grouptype"))).collect(Collectors.toList());
        List<String> jyNums = jyGroups.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        List<DynamicObject> qyGroups = extModelList.stream().filter(x -> "3".equals(x.getString("extendsgroup.grouptype"))).collect(Collectors.toList());
        List<String> QyNums = qyGroups.stream().map(x -> x.getString("number")).collect(Collectors.toList());
        // The loading mask is hidden on both exit paths: in the catch before the rethrow, and
        // after the try block on success.
        this.getView().showLoading(ResManager.getLocaleString("清除中，请稍候。", "ExtendsDataDumpPlugin_31", "fi-bcm-formplugin"));
        // 事物处理
        try(TXHandle tx = TX.required("ExtendsDataDumpPlugin_delete_extend_model_data")) {
            // All deletes of one run share one transaction, so a failure in any combination rolls
            // back the rows already deleted in this run.
            try {
                // One delete per key, filtered on extension model, entity or org, scene, year,
                // period and model number together, so only rows matching all six are removed.
                for (String[] comb : combs) {
                    QFilter qf2 = new QFilter("scenario", "=", comb[2]);
                    QFilter qf3 = new QFilter("year", "=", comb[3]);
                    QFilter qf4 = new QFilter("period", "=", comb[4]);
                    // The model number comes from the page cache set in afterCreateNewData, tying
                    // the delete to this model.
                    QFilter qf5 = new QFilter("modelnumber","=", this.getModelNumber());
                    QFilter qf = new QFilter("datamodel", "=", comb[0]);
                    String extModelNumber = comb[0];
                    // jyNums and QyNums hold model numbers, so the routing matches the first part
                    // of the key directly.
                    if (jyNums.contains(extModelNumber)) {
                        QFilter qf1 = new QFilter("entity", "=", comb[1]);
                        DeleteServiceHelper.delete("bcm_extenddata_bus", new QFilter[]{qf, qf1, qf2, qf3, qf4, qf5});
                    } else if (QyNums.contains(extModelNumber)) {
                        // bcm_extenddata_inv表的组织字段为org
                        QFilter qf1 = new QFilter("org", "=", comb[1]);
                        DeleteServiceHelper.delete("bcm_extenddata_inv", new QFilter[]{qf, qf1, qf2, qf3, qf4, qf5});
                    } else {
                        // Every model not in either group-type list is deleted from the general
                        // extension data table.
                        QFilter qf1 = new QFilter("entity", "=", comb[1]);
                        DeleteServiceHelper.delete("bcm_extenddata", new QFilter[]{qf, qf1, qf2, qf3, qf4, qf5});
                    }
                }
            } catch (Exception e) {
                // markRollback is set before the handle is closed by try-with-resources, so
                // closing rolls back instead of committing.
                tx.markRollback();
                LOG.error(String.format(ResManager.loadKDString("拓展数据清除失败：%s", "ExtendsDataDumpPlugin_3", "fi-bcm-formplugin", new Object[0]), e.getMessage()), e);
                this.getView().hideLoading();
                // The original exception is wrapped with its message, so the caller sees why the
                // clear failed and confirmCallBack does not open the tip form.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // This line is reached on success; when the catch block rethrows, it hides the loading
        // itself first.
        this.getView().hideLoading();
    }

    /**
     * 针对多主体合并已上报维度组，通过上报状态进行过滤，排除上报状态为已完成和提交的维度组集合
     * @param mcSubmitDims
     * @param extModelList
     * @return
     */
    private Map<String, Set<String>> reportStatusFilter(Set<String> mcSubmitDims, List<Map> extModelList) {
        // Takes the extension model numbers from the first part of each key and turns them into
        // ids through the page's model list.
        Set<String> extModelNums = mcSubmitDims.stream().map(x -> x.substring(0, x.indexOf(";"))).collect(Collectors.toSet());
        // The first id wins when a model number repeats in the list.
        Map<Object, Object> num2IdMap = extModelList.stream().collect(Collectors.toMap(x -> x.get("nu"), y -> y.get("pkv"), (v1, v2) -> v1));
        // 获取需要进行清除数据的拓展表模型
        Set<Object> extIds = extModelNums.stream().map(x -> num2IdMap.get(x)).collect(Collectors.toSet());
        // 获取拓展表模型与模板的对应关系
        QFilter qf = new QFilter("model", "=", getModelId());
        qf.and(new QFilter("extmodel", "in", extIds));
        // Each row links one extension model to one report template of this model; a model may
        // have several templates and a template several models.
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_extmodelref", "template.id, extmodel.number, template.number", qf.toArray());
        // key: 拓展表模型编码，value: 模板ID
        Map<String, Set<Long>> extNum2TemIds = templates.stream().collect(Collectors.groupingBy(x -> x.getString("extmodel.number"),
                Collectors.mapping(y -> y.getLong("template.id"), Collectors.toSet())));
        // Reverse map from template id to the extension model numbers on it, used to turn each
        // found report back into keys.
        Map<Long, List<String>> temId2ExtNum = new HashMap<>(16);
        for (DynamicObject template : templates) {
            long temId = template.getLong("template.id");
            String extNum = template.getString("extmodel.number");
            List<String> extNums = temId2ExtNum.computeIfAbsent(temId, k -> new ArrayList<>(16));
            extNums.add(extNum);
        }
        // 过滤出有效的BCM模板报表
        List<DynamicObject> reportEntitys = new ArrayList<>(16);
        // One report query per key, matching every template of the key's model, plus entity
        // number, scene, year and period ids.
        for (String combs : mcSubmitDims) {
            String[] result = combs.split(";");
            // Keys that do not split into exactly five parts are skipped and stay in the returned
            // set.
            if(result.length != 5) continue;
            // Reports under every template mapped to the extension model are looked up here.
            // A model with no mapping gives an empty template filter.
            QFilter qf1 = new QFilter("template", "in", extNum2TemIds.getOrDefault(result[0], new HashSet<>()));
            // Entity is matched by number because the keys carry entity numbers, while scene, year
            // and period are parsed back to ids.
            QFilter entNum = new QFilter("entity.number", "=", result[1]);
            QFilter sceneId = new QFilter("scene", "=", Long.valueOf(Long.parseLong(result[2])));
            QFilter yearId = new QFilter("fyear", "=", Long.valueOf(Long.parseLong(result[3])));
            QFilter periodId = new QFilter("period", "=", Long.valueOf(Long.parseLong(result[4])));
            qf1.and(entNum);
            qf1.and(sceneId);
            qf1.and(yearId);
            qf1.and(periodId);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id, entity.number, scene.id, scene.number, fyear.id, fyear.number, " +
                    "period.id, period.number, reportstatus, template.id, currency, template.number", qf1.toArray());
            reportEntitys.addAll(reports);
        }
        // Only reports whose status is complete or commit block a key; reports in any other status
        // do not count.
        Set<DynamicObject> filterReports = reportEntitys.stream().filter(x -> ReportStatusEnum.COMPLETE.status().equals(x.getString("reportstatus")) || ReportStatusEnum.COMMIT.status().equals(x.getString("reportstatus")))
                .collect(Collectors.toSet());

        Set<String> completedDims = new HashSet<>(16); // 获取上报状态为已完成和提交的单报表拓展表维度组
        Set<String> mapped = new HashSet<>(16); // 拓展表编码;组织编码;情景、财年、期间编码;模板编码
        // map is used only to walk the reports and fill completedDims and mapped; the collected
        // set is not kept.
        filterReports.stream().map(x -> {
            // Every template of a found report is in temId2ExtNum, because reports are searched
            // only by templates taken from the same query.
            List<String> extNums1 = temId2ExtNum.get(x.getLong("template.id"));
            for (String extNum1 : extNums1) {
                // Keys are built only for models among the candidates; other models sharing the
                // template are ignored.
                if(extModelNums.contains(extNum1)){
                    String dims = String.format("%s;%s;%s;%s;%s", extNum1, x.getString("entity.number"), x.getString("scene.id"), x.getString("fyear.id"), x.getString("period.id"));
                    completedDims.add(dims);
                    String dimNums = String.format("%s;%s;%s;%s", x.getString("entity.number"), x.getString("scene.number"), x.getString("fyear.number"), x.getString("period.number"));
                    // A mapped entry reads model;entity;scene;year;period numbers;template, e.g.
                    // "EM01;E1;S1;FY1;P1;T1", for display on the tip form.
                    String mapping = String.format("%s;%s;%s", extNum1, dimNums, x.getString("template.number"));
                    mapped.add(mapping);
                }
            }
            return x;
        }).collect(Collectors.toSet());
        // 提交和已完成状态过滤
        mcSubmitDims.removeAll(completedDims);
        // mcSubmitDims is returned as noCompleteRepDims after the removal, so the caller's set and
        // the returned one are the same object.
        Map<String, Set<String>> result = new HashMap<>(2);
        // key: noCompleteRepDims,value: 上报状态不为提交和已完成的维度组集合
        result.put("noCompleteRepDims", mcSubmitDims);
        // key: completedRepDims,value: 上报状态为提交和已完成的维度组集合
        result.put("completedRepDims", completedDims);
        // 拓展表编码，组织、情景、财年、期间编码，模板编码
        result.put("mapped", mapped);
        return result;
    }

    /**
     * 针对期间数据均开启维度组进行多主体合并检查，过滤多主体合并已提交或已归档的维度组集合
     * @param opendDims
     */
    private Map<String, Set<String>> smartMergeCheck(Set<String> opendDims, Map<String, Long> num2Ids) {
        // For each key, looks up the multi-entity merge status of its entity, scene, year and
        // period and collects the keys whose flow is submitted or archived.
        long modelId = getModelId();
        Set<String> noFitMergeDims = new HashSet<>(16);
        // 进行多主体合并检查
        for (String opendDim : opendDims) {
            // Keys with fewer than five parts are skipped and remain in opendDims.
            String[] dims = opendDim.split(";");
            if(dims.length < 5){
                continue;
            }
            String entNum = dims[1];
            String scenarioId = dims[2];
            String fyId = dims[3];
            String periodId = dims[4];
            // The entity id comes from num2Ids by the key's entity number; a number missing from
            // the map makes get return null and toString throw.
            String entityId = num2Ids.get(entNum).toString();
            // 多主体合并状态检查
            McStatus mc = McStatus.getMcStatus(modelId, entityId, scenarioId, fyId, periodId);
            // Either a submitted or an archived flow is enough to keep that key's data from being
            // cleared.
            if(mc.getFlow().isSubmit() || mc.getFlow().isArchive()) {
                noFitMergeDims.add(opendDim);
            }
        }
        // The blocked keys are removed from opendDims in place, and that same set is returned as
        // mcSubmitDims.
        opendDims.removeAll(noFitMergeDims);
        Map<String, Set<String>> result = new HashMap<>(2);
        // key:noFitMergeDims value:多主体合并不符合条件的维度组集合
        result.put("noFitMergeDims", noFitMergeDims);
        // key:mcSubmitDims value:通过条件过滤后的数据维度组集合
        result.put("mcSubmitDims", opendDims);
        return result;
    }

    /**
     * 针对对应维度组合，校验组合的期间是否开启数据状态,过滤出期间均开启的维度组集合
     * @param combs
     * @param dimsComb
     * @param combMaps
     */
    private Map<String, Set<String>> filterNoOpenPeriodList(Set<String> combs, Set<String> dimsComb, Map<String, List<String>> combMaps) {
        // Splits the keys into those whose period data status is open and those whose status is
        // not.
        Map<String, Set<String>> result = new HashMap<>(2);
        Set<String> noOpenDims = new HashSet<>(16);
        // 未启用期间数据状态控制时，全部视为已开启
        if(!ConfigServiceHelper.getBoolParam(getModelId(), "CM012")){
            result.put("noOpenDims", noOpenDims);
            result.put("opendDims", combs);
            return result;
        }
        Set<String> entNums = new HashSet<>(16);
        Set<Long> sceneIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        // Gathers the distinct entity numbers and scene, year and period ids from all keys, so the
        // period status is read in one batch call instead of once per key.
        combs.forEach(x -> {
            String[] arrs = x.split(";");
            entNums.add(arrs[1]);
            sceneIds.add(Long.parseLong(arrs[2]));
            yearIds.add(Long.parseLong(arrs[3]));
            periodIds.add(Long.parseLong(arrs[4]));
        });
        // The batch call may return statuses for more combinations than were asked for, since it
        // is given separate sets per dimension; its keys have the form entity;scene;year;period.
        Map<String, Boolean> isOpenMap = PeriodSettingHelper.batchCheckPeriodStatus2(this.getModelId(), entNums, sceneIds, yearIds, periodIds, "datastatus");
        Iterator<Map.Entry<String, Boolean>> iterator = isOpenMap.entrySet().iterator();
        // 过滤期间已开启的维度组
        Set<String> allValidDims = new HashSet<>(32);
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> next = iterator.next();
            String key = next.getKey();
            // Only statuses for combinations that really have data are used; each matches its full
            // keys through combMaps.
            if (dimsComb.contains(key)) {
                // An open status moves all of that combination's keys, one per extension model,
                // into allValidDims at once; a closed one moves them all into noOpenDims.
                if (next.getValue()) {
                    allValidDims.addAll(combMaps.get(key));
                } else {
                    noOpenDims.addAll(combMaps.get(key));
                }
            }
        }
        result.put("noOpenDims", noOpenDims);
        result.put("opendDims", allValidDims);
        return result;
    }

    /**
     * 选中范围获取成员
     * @param memScope
     * @param entNums
     * @param entIds
     * @param num2Ids
     */
    private void getAllMemsByScope(Map<String, String> memScope, Set<String> entNums, Set<Long> entIds, Map<String, Long> num2Ids) {
        // 10：仅自己 30:本级+直接下级 50:本级+所有下级
        String scopeValue = memScope.get(SCOPE);
        // Scope "10" means the member alone, so it is added straight from the cached entry without
        // a query.
        if("10".equals(scopeValue)){
            String number = memScope.get("number");
            Long id = Long.parseLong(memScope.get("id"));
            // 组装视图展示数据
            entNums.add(memScope.get("number"));
            entIds.add(Long.parseLong(memScope.get("id")));
            // 组装核心数据
            num2Ids.put(number, id);
            return;
        }
        // Other scopes are expanded by the range helper, which returns the member numbers, the ids
        // as strings and a number-to-id map.
        Map<String, Object> result = QueryMemberDetailsHelper.getMemberIdsByRange(
                "bcm_entitymembertree", Long.valueOf(Long.parseLong(memScope.get("id"))),
                memScope.get("number"), Integer.parseInt(scopeValue), String.valueOf(getModelId()));
        // 组装视图展示数据
        entNums.addAll((Set<String>) result.get("numbers"));
        // 组装核心数据
        Set<Long> ids = ((Set<String>) result.get("ids")).stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());
        // The helper's ids are strings and are parsed to Long before being added to entIds.
        entIds.addAll(ids);
        // putAll adds to num2Ids, so members found by earlier entries stay; a repeated number
        // takes the id from the later entry.
        num2Ids.putAll((Map<String, Long>) result.get("num2Ids"));
    }

    /**
     * Keeps the cached organization choice in step with the field when the user clears its text
     * directly.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        if(ORG_F7.equals(name)){
            // Only the first change in the set is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            // An empty or null new value removes the cached member list and display text, so the
            // next run falls back to all organizations; the radio value is left as it is.
            if(newValue == null || StringUtils.isEmpty(newValue.toString())){
                this.getPageCache().remove(ORG_F7);
                this.getPageCache().remove("showtext");
            }
        }

    }

    /**
     * 获取数据维度组合
     * @param entNums
     * @param sceneNums
     * @param yearNums
     * @param periodNums
     * @param extModelList
     * @return
     */
    private Set<String> filterHaveDataCombs(Set<String> entNums, Set<String> sceneNums,
                                            Set<String> yearNums, Set<String> periodNums, List<Map> extModelList) {
        Set<String> combs = new HashSet<>(32);
        // The model show number cached in afterCreateNewData restricts every query to this model's
        // rows.
        String modelNumber = this.getPageCache().get("KEY_MODEL_NUMBER");
        // 拓展表模型编码集合
        Set<String> extendModels = extModelList.stream().map(x -> (String) x.get("nu")).collect(Collectors.toSet());
        // 按组织、情景、财年、期间进行多组合过滤
        for (String datamodel : extendModels) {
            // Runs three queries per extension model and collects one key for each distinct row
            // found.
            Set<String> dims = new HashSet<>(32);
            // The same model, data model, scene, year and period filter is shared by all three
            // tables; only the entity column differs.
            QFilter qf = new QFilter("modelnumber", "=", modelNumber);
            qf.and(new QFilter("datamodel", "=", datamodel));
            qf.and(new QFilter("scenario", "in", sceneNums));
            qf.and(new QFilter("year", "in", yearNums));
            qf.and(new QFilter("period", "in", periodNums));
            QFilter qfOth = new QFilter("entity", "in", entNums);
            // The inv table stores the organization in "org", so it gets its own filter on the
            // same entity numbers.
            QFilter qfInv = new QFilter("org", "in", entNums);
            DynamicObjectCollection extDatas = QueryServiceHelper.query("bcm_extenddata", "datamodel, entity, scenario, year, period", new QFilter[]{qf, qfOth});
            DynamicObjectCollection extDataBus = QueryServiceHelper.query("bcm_extenddata_bus", "datamodel, entity, scenario, year, period", new QFilter[]{qf, qfOth});
            // Selecting "org as entity" lets the same getString("entity") call build keys for all
            // three tables.
            DynamicObjectCollection extDataInv = QueryServiceHelper.query("bcm_extenddata_inv", "datamodel, org as entity, scenario, year, period", new QFilter[]{qf, qfInv});
            // Keys use the member numbers as stored in the rows, e.g. "EM01;E1;S1;FY1;P1"; since
            // dims is a Set, the same combination found in several tables is kept once.
            extDatas.stream().map(x -> dims.add(String.format("%s;%s;%s;%s;%s", datamodel, x.getString("entity"), x.getString("scenario"), x.getString("year"), x.getString("period")))).collect(Collectors.toSet());
            extDataBus.stream().map(x -> dims.add(String.format("%s;%s;%s;%s;%s", datamodel, x.getString("entity"), x.getString("scenario"), x.getString("year"), x.getString("period")))).collect(Collectors.toSet());
            extDataInv.stream().map(x -> dims.add(String.format("%s;%s;%s;%s;%s", datamodel, x.getString("entity"), x.getString("scenario"), x.getString("year"), x.getString("period")))).collect(Collectors.toSet());
            // 针对所有拓展表
            combs.addAll(dims);
        }
        // The keys still hold scene, year and period numbers; replaceNum2Id turns them into ids
        // afterwards.
        return combs;
    }

    /**
     * 将维度组合中的维度成员编码转换为ID
     * @param combsSet
     * @param sceneNum2Ids
     * @param yearNum2Ids
     * @param perNum2Ids
     * @return
     */
    private Set<String> replaceNum2Id(Set<String> combsSet, Map<String, String> sceneNum2Ids, Map<String, String> yearNum2Ids, Map<String, String> perNum2Ids) {
        // Rewrites parts 2 to 4 of each key from numbers to ids, leaving the model and entity
        // numbers unchanged.
        Set<String> newCombs = new HashSet<>(32);
        for (String comb : combsSet) {
            String[] arrs = comb.split(";");
            // A number missing from its map yields null, which String.format writes as the text
            // "null".
            arrs[2] = sceneNum2Ids.get(arrs[2]);
            arrs[3] = yearNum2Ids.get(arrs[3]);
            arrs[4] = perNum2Ids.get(arrs[4]);
            // Example: "EM01;E1;S1;FY1;P1" with S1 to 101, FY1 to 201 and P1 to 301 becomes
            // "EM01;E1;101;201;301".
            String newComb = String.format("%s;%s;%s;%s;%s", arrs[0], arrs[1], arrs[2], arrs[3], arrs[4]);
            newCombs.add(newComb);
        }
        return newCombs;
    }

    /**
     * Returns every extension model of the model with its id, number and group type, the source
     * for the group-type split in modelDataDump.
     */
    private List<DynamicObject> getAllExtModels(long modelId){
        QFilter qf = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query("bcm_extendsmodel", "id, number, extendsgroup.grouptype", qf.toArray());
    }

    /**
     * 过滤穿透类模板
     * @param noCompleteRepDims
     * @return
     */
    private Map<String, Set<String>> invSheetFilter(Set<String> noCompleteRepDims,List<Map> invExtModelList){
        // Works like reportStatusFilter, but any invlim sheet found for a key removes it, with no
        // status check.
        Set<String> extModelNums = noCompleteRepDims.stream().map(x -> x.substring(0, x.indexOf(";"))).collect(Collectors.toSet());
        // Only models of group type "3" are in this map; models of other types map to null here,
        // find no template and so keep their keys.
        Map<Object, Object> num2IdMap = invExtModelList.stream().collect(Collectors.toMap(x -> x.get("nu"), y -> y.get("pkv"), (v1, v2) -> v1));
        // 获取需要进行清除数据的拓展表模型
        Set<Object> extIds = extModelNums.stream().map(x -> num2IdMap.get(x)).collect(Collectors.toSet());
        // 获取拓展表模型与模板的对应关系
        QFilter qf = new QFilter("model", "=", getModelId());
        // Templates of this model whose "extdimid" points to one of the candidate extension models
        // are the only ones searched.
        QFilter qf1 = new QFilter("extdimid", "in", extIds);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id, extdimid.number", new QFilter[]{qf, qf1});
        // key: 拓展表模型编码，value: 模板ID
        Map<String, Set<Long>> extNum2TemIds = templates.stream().collect(Collectors.groupingBy(x -> x.getString("extdimid.number"),
                Collectors.mapping(y -> y.getLong("id"), Collectors.toSet())));
        // Reverse map from template id to extension model numbers, used to turn each found sheet
        // back into keys.
        Map<Long, List<String>> temId2ExtNum = new HashMap<>(16);
        for (DynamicObject template : templates) {
            long temId = template.getLong("id");
            String extNum = template.getString("extdimid.number");
            List<String> extNums = temId2ExtNum.computeIfAbsent(temId, k -> new ArrayList<>(16));
            extNums.add(extNum);
        }
        // 穿透表单据
        List<DynamicObject> invEntitys = new ArrayList<>(16);
        // Field names differ from reportentity: scenario and year here, against scene and fyear
        // there.
        String selectedFields = "entity.number, scenario.id, scenario.number, year.id, year.number, " +
                "period.id, period.number, template.id, template.number";
        for (String combs : noCompleteRepDims) {
            String[] result = combs.split(";");
            if(result.length != 5) continue;
            // A key whose model has no template gets an empty "in" list, which leaves that key in
            // the set.
            QFilter qf2 = new QFilter("template", "in", extNum2TemIds.getOrDefault(result[0], new HashSet<>()));
            QFilter entNum = new QFilter("entity.number", "=", result[1]);
            QFilter sceneId = new QFilter("scenario", "=", Long.valueOf(Long.parseLong(result[2])));
            QFilter yearId = new QFilter("year", "=", Long.valueOf(Long.parseLong(result[3])));
            QFilter periodId = new QFilter("period", "=", Long.valueOf(Long.parseLong(result[4])));
            qf2.and(entNum);
            qf2.and(sceneId);
            qf2.and(yearId);
            qf2.and(periodId);
            // The model filter is passed as a separate filter alongside the per-key one, so both
            // must match.
            DynamicObjectCollection invSheets = QueryServiceHelper.query("bcm_invlimsheetentity", selectedFields, new QFilter[]{qf, qf2});
            invEntitys.addAll(invSheets);
        }

        Set<String> mapped = new HashSet<>(16); // 拓展表编码;组织编码;情景、财年、期间编码;模板编码
        Set<String> invSheetReports = new HashSet<>(16);
        // map is used only to walk the sheets and fill invSheetReports and mapped; the collected
        // set is not kept.
        invEntitys.stream().map(x -> {
            List<String> extNums1 = temId2ExtNum.get(x.getLong("template.id"));
            for (String extNum1 : extNums1) {
                if(extModelNums.contains(extNum1)){
                    String dims = String.format("%s;%s;%s;%s;%s", extNum1, x.getString("entity.number"), x.getString("scenario.id"), x.getString("year.id"), x.getString("period.id"));
                    invSheetReports.add(dims);
                    String dimNums = String.format("%s;%s;%s;%s", x.getString("entity.number"), x.getString("scenario.number"), x.getString("year.number"), x.getString("period.number"));
                    String mapping = String.format("%s;%s;%s", extNum1, dimNums, x.getString("template.number"));
                    mapped.add(mapping);
                }
            }
            return x;
        }).collect(Collectors.toSet());
        // The keys with sheets are removed from the set passed in, so the caller's
        // noCompleteRepDims shrinks to the keys still to be cleared.
        noCompleteRepDims.removeAll(invSheetReports);
        Map<String, Set<String>> result = new HashMap<>(2);
        // invSheetsDims holds the keys with sheets, and mapped holds their
        // model;entity;scene;year;period;template numbers for the tip form's "mappedInv".
        result.put("noInvSheetsDims", noCompleteRepDims);
        result.put("invSheetsDims", invSheetReports);
        result.put("mapped", mapped);
        return result;
    }
}
