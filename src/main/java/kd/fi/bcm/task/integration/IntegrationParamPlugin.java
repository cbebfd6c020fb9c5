/*
 * Form plugin for the integration step of a schedule plan. The user picks scenario, year and
 * period as single leaf members, organizations through a multi-member dialog, enabled integration
 * schemes and collect statuses. sendConfig stores these under the keys year, period, scenario,
 * entity, isscheme and collectstatus, the same keys DataIntegrationOperator reads. The entity
 * field shows only display text, while the chosen organizations are kept as a JSON list in the
 * page cache under "entity". closedCallBack fills that cache, and afterCreateNewData refills it
 * when a saved config is edited.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class IntegrationParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * These fields get single-select leaf F7s in initialize. Entity is left out because it uses
     * the multi-member dialog instead.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario",
            "year", "period");

    /**
     * This one value is the field key, the page-cache key, the config key and the close-callback
     * action id, which is how closedCallBack recognizes the organization dialog.
     */
    public static final String entity = "entity";

    /**
     * 初始化单选成员F7
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Each of scenario, year and period is mapped to LEAF, so only leaf members can be picked.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * A click on the entity field opens the multi-member dialog, and the isscheme F7 gets the
     * filter built in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(entity);
        BasedataEdit multiisscheme = (BasedataEdit) this.getControl("isscheme");
        multiisscheme.addBeforeF7SelectListener(this);
    }

    /**
     * The model id comes from the custom parameter model. In ADDNEW mode only a scenario passed in
     * initdata is applied. In EDIT mode the saved JSON config is parsed and every field is
     * restored, including the cached entity list that sendConfig later requires.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getFormCustomParam("model");
        this.getModel().setValue("model", modelId);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        Map<String, Object> sceneParam = this.getView().getFormShowParameter().getCustomParam("initdata");
        // initdata is read without a null check, so it must be passed in. Its scenario entry, when
        // present, is a map holding an id.
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        if (OperationStatus.ADDNEW == status) {
            if (!(scenarioid == null || scenarioid == 0L)) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }
        } else if (OperationStatus.EDIT == status) {
            String param =this.getConfigFromFormShowParameter() ;
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);
            List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dimMap.get("entity"), Map.class);
            StringBuilder sb = new StringBuilder();
            // Rebuilds the display text from each saved entity map, which must carry name, number
            // and a numeric scope.
            for (Map<String, String> stringStringMap : list) {
                buildPageViewShowName(sb, stringStringMap);
            }

            if (!(scenarioid == null || scenarioid == 0L)) {
                this.getModel().setValue("scenario", scenarioid);
                this.getView().setEnable(false, "scenario");
            }
            // A nonzero custom parameter scenario overrides the initdata one, and the saved
            // scenario applies only when initdata has none. For example, initdata 5 with custom
            // parameter 0 keeps 5, while initdata 5 with custom parameter 7 ends with 7 and the
            // field disabled.
            if (!(this.getFormCustomParam("scenario") == null || (Long)this.getFormCustomParam("scenario") == 0L)) {
                this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
                this.getView().setEnable(false, "scenario");
            } else if (scenarioid == null || scenarioid == 0L) {
                this.getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }

            this.getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            this.getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            // Drops the last character of the built text. At least one saved entity is expected,
            // because an empty builder makes substring throw.
            this.getModel().setValue(entity, sb.substring(0, sb.length() - 1));
            String scheme = dimMap.get("isscheme");
            // The scheme ids are stored comma-separated and parsed the same way
            // DataIntegrationOperator parses them.
            List<Long> schemeList = Arrays.stream(scheme.split(","))
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            Object[] currencyIds = schemeList.toArray();
            this.getModel().setValue("isscheme", currencyIds);
            this.getModel().setValue("collectstatus",dimMap.get("collectstatus"));
            // The raw JSON list goes back into the cache, because sendConfig reads organizations
            // from there and not from the display field.
            this.getPageCache().put(entity, dimMap.get(entity));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (entity.equals(key)) {
            showMultiMemberF7(key);
        }
    }

    /**
     * Limits the scheme picker to schemes of the current model with status 1. It also excludes
     * sources listed by SchemeUtil.getDIProduct and the three IntegrateProductEnum products named
     * here. Status 1 is also the value DataIntegrationOperator keeps when it drops disabled
     * schemes.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        final String key = beforeF7SelectEvent.getProperty().getName();
        if ("isscheme".equals(key)) {

            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("status","=","1");
            //排除不支持的集成来源
            qFilter.and("issrc.number","not in", SchemeUtil.getDIProduct());

            //EXCELIMPORT、JQONLINE、JQ
            qFilter.and("issrc.number","not in",new String[]{IntegrateProductEnum.EXCELIMPORTProduct.getNumber(), IntegrateProductEnum.JQONLINEProduct.getNumber(), IntegrateProductEnum.JQProduct.getNumber()});
            lsp.getQFilters().add(qFilter);
        }
    }

    /**
     * 打开多选成员F7
     */
    private void showMultiMemberF7(String number) {
        // The dimension is found by number within the current model, ignoring case. When there is
        // no match, the dialog does not open.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) getModel().getValue("model")).getLong("id"), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();

        // The intercompany dimension gets its own dialog form, and every other dimension uses the
        // base form.
        if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }

        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        // The dialog receives the dimension's sequence as a string, the model id and the number it
        // was opened for.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject) getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        // The action id is the field number, which closedCallBack compares with entity.
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * 对话框的监听事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return leaves the field unchanged. An empty selection clears both the display
        // field and the cached list.
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            String key = evt.getActionId();
            if (entity.equals(key)) {
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                if (doc != null) {
                    IDataModel model = getModel();
                    if (doc.isEmpty()) {
                        model.setValue(key, null);
                        this.getPageCache().remove(key);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        // Columns are read by position: 4 is id, 5 is scope, 2 is number, 3 is
                        // name and 6 is pid. This is the map shape afterCreateNewData reads back
                        // from a saved config.
                        for (DynamicObject dynamicObject : doc) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            map.put("pid", dynamicObject.get(6).toString());
                            buildPageViewShowName(sb, map);
                            list.add(map);
                        }
                        // Only the display text goes to the field, and the full list is cached as
                        // JSON for sendConfig.
                        model.setValue(key, sb.substring(0, sb.length() - 1));
                        String s = SerializationUtils.toJsonString(list);
                        this.getPageCache().put(key, s);
                    }
                }
            }
        }
    }

    /**
     * 构建页面单据体多选基础资料显示的名称
     */
    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        // scope must be an integer string, or parseInt throws.
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));

    }

    /**
     * A missing scenario, missing cached organizations or an empty scheme list each throws a
     * KDBizException with its own message. Year and period are optional and are simply left out of
     * the map when empty.
     */
    @Override
    @Nullable
    public String sendConfig() {
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        String entitys = this.getPageCache().get(entity);
        if (StringUtils.isEmpty(entitys)) {
            throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        // 集成方案
        DynamicObjectCollection scheme = (DynamicObjectCollection) this.getModel().getValue("isscheme");
        if(CollectionUtil.isEmpty(scheme)){
            throw new KDBizException(ResManager.loadKDString("请选择集成方案。", "DispatchParamSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");
        Map<String, String> data = new HashMap<>();
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // A scenario from initdata, returned by sendScene, wins over the field value. sendScene
        // cannot throw here, because the field was already checked for null.
        if (sendScene() == null || sendScene() == 0L) {
            data.put("scenario", sceneDyn.getString("id"));
        } else {
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        }

        data.put(entity, entitys);
        // Scheme ids come from each row's fbasedataid_id and are joined with commas, so 101 and
        // 102 become "101,102", the format that afterCreateNewData and DataIntegrationOperator
        // split.
        List<String> schemes = scheme.stream()
                .map(s -> s.getString("fbasedataid_id"))
                .collect(Collectors.toList());
        String schemeStr = String.join(",", schemes);
        data.put("isscheme", schemeStr);
        // The raw collect status string is stored as it is, and DataIntegrationOperator splits it
        // on commas.
        data.put("collectstatus",(String) this.getModel().getValue("collectstatus"));
        return SerializationUtils.toJsonString(data);
    }

    /**
     * Returns the nonzero initdata scenario id when there is one, otherwise the id of the scenario
     * field. It throws when both are absent.
     */
    @Override
    @Nullable
    public Long sendScene() {
        Map<String, Object> sceneParam = this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        if (scenarioId != null && scenarioId != 0L) {
            return scenarioId;
        }
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return sceneDyn.getLong("id");
    }

    /**
     * Delegates to the interface default, and afterCreateNewData uses it to read the saved config
     * in EDIT mode.
     */
    @Override
    public String getConfigFromFormShowParameter() {
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
