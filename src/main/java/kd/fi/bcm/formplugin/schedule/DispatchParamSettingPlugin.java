/*
 * Drives a modal dialog that edits the parameters of one scheduled dispatch operation and stores
 * them as a bcm_dspparamentity record. The opener passes an "initdata" custom parameter;
 * afterCreateNewData fills the form from it and, in edit status, from the stored record. The
 * dispatchtype value decides which panels are shown through setParamVisible, and types flagged by
 * IntelligentScheduleConfigHelper instead embed a sub page whose page id is kept in the page
 * cache. Entity and process selections are kept as JSON in the page cache by closedCallBack and
 * written by doSave. On btn_ok the dialog validates, saves, returns a summary map to the parent
 * and closes.
 */
package kd.fi.bcm.formplugin.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.task.common.IScheduleSubPage;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;

/**
 * @Description: 执行操作
 */
public class DispatchParamSettingPlugin extends AbstractBaseFormPlugin implements MainPage {
    /**
     * Field keys registered in initialize as single-member pickers restricted to leaf members.
     */
    private final static List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    /**
     * Page cache key for the embedded sub page's page id. showFrom writes it and getSubPageConfig
     * reads it to find the sub view again.
     */
    private final static String SUB_PAGE_ID_CACHE = "subPageId";
    /**
     * Panel that holds the sub page. It is shown only for dispatch types handled by the sub page
     * and hidden for all others.
     */
    private final static String SUB_PAGE_FLEX = "subpagepanel";
    /**
     * Target key of the container that the sub page form is opened into with ShowType.InContainer.
     */
    private final static String SUB_PAGE = "subpagepanelflex";

    /**
     * Sets up the single-member pickers before the form shows. scenario, year, period and
     * srcscenario are leaf-only and mergeentity allows non-leaf members. The "f7Key2Dim" entry
     * maps the two field keys that differ from their dimension numbers (mergeentity to entity,
     * srcscenario to scenario). It is serialized into the page cache before initSingleMemberF7
     * runs.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("srcscenario"), SingleF7TypeEnum.LEAF, map);
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("mergeentity", "entity");
        key2dim.put("srcscenario", "scenario");
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }

    /**
     * Narrows the list pickers of the three fields that register this plugin as their listener.
     * Each filter is limited to the current model and added to the list's existing QFilters, so
     * filters set earlier are kept. Any other field name gets only the base class handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("template".equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Excludes MSN-type templates. The type is compared as a string, built by appending ""
            // to the enum's type value.
            qFilter.and("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
            lsp.getQFilters().add(qFilter);
        } else if ("isscheme".equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("status", "=", "1");
            // Integration schemes must be enabled (status "1"). Their source product must be
            // neither one of SchemeUtil's DI products nor one of the three products listed in the
            // next condition.
            qFilter.and("issrc.number", "not in", SchemeUtil.getDIProduct());
            qFilter.and("issrc.number", "not in", new String[]{
                    IntegrateProductEnum.EXCELIMPORTProduct.getNumber(),
                    IntegrateProductEnum.JQONLINEProduct.getNumber(),
                    IntegrateProductEnum.JQProduct.getNumber()});
            lsp.getQFilters().add(qFilter);
        } else if ("datapushscheme".equals(name)) {
            // "数据提取方案"
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Only data push schemes whose exprtype is "0" can be picked.
            qFilter.and("exprtype", "=", "0");
            lsp.getQFilters().add(qFilter);
        }
    }

    /**
     * Controls that get click listeners. entity and process are text fields that open the
     * multi-member picker on click instead of a normal F7.
     */
    private static final String[] BTN_ARRAY = new String[] {
            "btn_ok",
            "entity", "process"
    };

    /**
     * Wires the click and F7 listeners. template, isscheme and datapushscheme go through this
     * class's beforeF7Select. commonpapers and investedtemplates use inline listeners that add
     * their own custom filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ARRAY);
        BasedataEdit multitemplate = this.getControl("template");
        multitemplate.addBeforeF7SelectListener(this);
        BasedataEdit multiisscheme = this.getControl("isscheme");
        multiisscheme.addBeforeF7SelectListener(this);

        MulBasedataEdit commonPapers = this.getControl("commonpapers");
        // Common papers are limited to the current model with status "1", inside catalogs whose
        // longnumber starts with the PRTADJUST catalog's long number. The catalog ids are queried
        // first and then used in an "in" filter. The catalog number is also passed to the picker
        // as the "catalog" custom parameter.
        commonPapers.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object modelId = getModelId();
            TemplateCatalogEnum catalogEnum = TemplateCatalogEnum.PRTADJUST;
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                    .add("longnumber", "like", catalogEnum.getLongnumber() + "%");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", qfBuilder.toArray());
            Set<Long> catalogIds = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            QFilter customQFilter = new QFilter("model", "=", modelId);
            customQFilter.and("status", "=", "1");
            customQFilter.and("templatecatalog", "in", catalogIds);
            beforeF7SelectEvent.addCustomQFilter(customQFilter);
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("catalog", catalogEnum.getNumber());
        });
        MulBasedataEdit investedTemplates = this.getControl("investedtemplates");
        // Invested templates must belong to the current model and have billstatus "C".
        investedTemplates.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter customQFilter = new QFilter("model", "=", getModelId());
            customQFilter.and("billstatus", "=", "C");
            beforeF7SelectEvent.addCustomQFilter(customQFilter);
        });
        BasedataEdit dataPushScheme = this.getControl("datapushscheme");
        dataPushScheme.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the form when it opens. The "initdata" custom parameter must be present, because its
     * "model" entry is read without a null check. In edit status most values are then reloaded
     * from the stored bcm_dspparamentity record. In add status the defaults are set and the type
     * list may be narrowed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 界面状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        @SuppressWarnings("unchecked")
        Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long modelId = (Long) customParam.get("model");
        // The scenario arrives as a nested map and only its "id" entry is used. A null scenario
        // leaves the field empty and editable.
        Long scenarioid = customParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) customParam.get("scenario")).get("id");
        this.getModel().setValue("model", modelId);
        // The model id is also cached as a string under KEY_MODEL_ID.
        this.getPageCache().put("KEY_MODEL_ID", modelId+"");
        this.getModel().setValue("scenario", scenarioid);
        // A scenario given by the opener is locked, so the user cannot change it here.
        if (scenarioid != null) {
            // 设置不可用
            this.getView().setEnable(false, "scenario");
        }

        // In edit status the dispatch type is locked, so the loaded parameters always match the
        // type they were saved for. Header values come from initdata first. resulttype, sendtype
        // and receiver are then set again from the stored record, and the record's values are the
        // ones kept.
        if (opStatus == OperationStatus.EDIT) {
            this.getView().setEnable(false, "dispatchtype");
            // 修改
            String resulttypeParam = (String) customParam.get("resulttype");
            String sendtypeparam = (String) customParam.get("sendtype");
            // The receiver is a nested map as well, and its "id" is parsed into a Long through its
            // string form.
            Long receiverParam = customParam.get("receiver") == null ? null : Long.valueOf(((Map<String, Object>)customParam.get("receiver")).get("id").toString());
            String dispatchtypeParam = (String) customParam.get("dispatchtype");
            String laststatusParam = (String)customParam.get("laststatus");

            this.getModel().setValue("name", customParam.get("name"));
            this.getModel().setValue("remark", customParam.get("remark"));
            this.getModel().setValue("resulttype", resulttypeParam);
            this.getModel().setValue("sendtype", sendtypeparam);
            this.getModel().setValue("receiver", receiverParam);
            this.getModel().setValue("dispatchtype", dispatchtypeParam);
            this.getModel().setValue("laststatus", laststatusParam);
            // dispatchparamid is passed as a string, and an empty string becomes a null id before
            // the record is loaded.
            Long paramId = StringUtils.isEmpty((String) customParam.get("dispatchparamid")) ? null : Long.valueOf((String) customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");

            // Base data references are read as their "_id" columns and set as plain ids, which the
            // model turns back into references.
            this.getModel().setValue("scenario", dspparamentity.getLong("scenario_id"));
            this.getModel().setValue("year", dspparamentity.getLong("year_id"));
            this.getModel().setValue("period", dspparamentity.getLong("period_id"));
            this.getModel().setValue("mergeentity", dspparamentity.getLong("mergeentity_id"));
            this.getModel().setValue("datapushscheme", dspparamentity.getLong("datapushscheme_id"));
            // 组织和流程设置文本框显示值，
            if (StringUtils.isNotEmpty(dspparamentity.getString("entity"))) {
                List<Map<String,String>> list= SerializationUtils.fromJsonStringToList(dspparamentity.getString("entity"), Map.class);
                StringBuilder sb= new StringBuilder();
                for (Map<String,String>  map:list) {
                    buildPageViewShowName(sb,map);
                }
                this.getModel().setValue("entity", sb.substring(0, sb.length() - 1));
                this.getPageCache().put("entity", dspparamentity.getString("entity"));
            }

            // The process selection is restored in the same way as the entity selection, into the
            // "process" field and cache key.
            if (StringUtils.isNotEmpty(dspparamentity.getString("process"))) {
                List<Map<String,String>> list= SerializationUtils.fromJsonStringToList(dspparamentity.getString("process"), Map.class);
                StringBuilder sb= new StringBuilder();
                for (Map<String,String>  map:list) {
                    buildPageViewShowName(sb,map);
                }
                this.getModel().setValue("process", sb.substring(0, sb.length() - 1));
                this.getPageCache().put("process", dspparamentity.getString("process"));
            }

            this.getModel().setValue("mergeparam", dspparamentity.getString("mergeparam"));
            DynamicObjectCollection templateDys = (DynamicObjectCollection) dspparamentity.get("template");
            if (templateDys != null) {
                // Rows of the multi-value template collection whose fbasedataid is null are
                // dropped before the collection is bound to the field.
                templateDys.removeIf(templateDy -> templateDy.get("fbasedataid") == null);
            }
            this.getModel().setValue("template", templateDys);
            DynamicObjectCollection schemeDys = (DynamicObjectCollection) dspparamentity.get("isscheme");
            if (schemeDys != null) {
                // The same cleanup is applied to the integration scheme rows.
                schemeDys.removeIf(schemeDy -> schemeDy.get("fbasedataid") == null);
            }
            this.getModel().setValue("isscheme", schemeDys);
            this.getModel().setValue("optype", dspparamentity.getString("optype"));
            this.getModel().setValue("mergeradiogroup", dspparamentity.getString("mergeradiogroup"));
            this.getModel().setValue("ecradiogroup", dspparamentity.getString("ecradiogroup"));
            this.getModel().setValue("pcradiogroup", dspparamentity.getString("pcradiogroup"));
            this.getModel().setValue("chkradiogroup", dspparamentity.getString("chkradiogroup"));
            this.getModel().setValue("rightoffsetgroup", dspparamentity.getString("rightoffsetgroup"));
            this.getModel().setValue("shareadjustgroup", dspparamentity.getString("shareadjustgroup"));
            this.getModel().setValue("executeorder", dspparamentity.getBoolean("executeorder"));
            this.getModel().setValue("reexecute", dspparamentity.getBoolean("reexecute"));
            this.getModel().setValue("collectstatus", dspparamentity.getString("collectstatus"));
            this.getModel().setValue("resulttype", dspparamentity.get("resulttype"));
            this.getModel().setValue("sendtype", dspparamentity.get("sendtype"));
            this.getModel().setValue("receiver", dspparamentity.get("receiver"));
            this.getModel().setValue("mergeflowstatus", dspparamentity.getString("mergeflowstatus"));
            this.getModel().setValue("comfortablecurrency", dspparamentity.getString("comfortablecurrency"));
            this.getModel().setValue("caltype",dspparamentity.getString("caltype"));
            this.getModel().setValue("calrange",dspparamentity.getString("calrange"));
            this.getModel().setValue("staticstock",dspparamentity.getBoolean("staticstock"));
            this.getModel().setValue("dynamicstock",dspparamentity.getBoolean("dynamicstock"));
            this.getModel().setValue("srcscenario", dspparamentity.getLong("srcscenario_id"));
            this.getModel().setValue("yearoffset", dspparamentity.getString("yearoffset"));
            this.getModel().setValue("periodoffset", dspparamentity.getString("periodoffset"));
            this.getModel().setValue("effectiverange", dspparamentity.getString("effectiverange"));

            // mergeset is a comma-separated list of module mapping strings. Each InvCopyModuleEnum
            // checkbox, named by its type(), is ticked when its mapping string appears in the
            // list.
            List<String> mergeset = Arrays.asList(dspparamentity.getString("mergeset").split(","));
            for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
                this.getModel().setValue(copyModuleEnum.type(), mergeset.contains(copyModuleEnum.getMappingStr()));
            }
            // The auto-adjust fields read the same stored values: orgscope mirrors effectiverange,
            // and the four checkboxes use the mergeset codes that createAutoAdjustOrCopyInvest
            // writes for CREATE_AUTO_ADJUST. The literal "4" stands for the common-paper option.
            this.getModel().setValue("orgscope", dspparamentity.getString("effectiverange"));
            this.getModel().setValue("createadjust", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
            this.getModel().setValue("createelim", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
            this.getModel().setValue("iscommonpaperselected", mergeset.contains("4"));
            this.getModel().setValue("isinvesttempselected", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
            this.getModel().setValue("isinvsheetpaperselected", mergeset.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
            this.getModel().setValue("commonpapers", dspparamentity.get("commonpapers"));
            this.getModel().setValue("investedtemplates", dspparamentity.get("investedtemplates"));
            // Mode 2 keeps the loaded executeorder and reexecute values. The stored subpageconfig
            // is passed on so an embedded sub page can restore its own settings.
            setParamVisible(2, dspparamentity.getString("subpageconfig"));
        } else {
            // 新增
            boolean isChangeMergeStruct = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct");
            if (!isChangeMergeStruct) {
                this.getModel().setValue("copyallstruct", false);// 默认不勾选
                this.getView().setEnable(false, "copyallstruct");
            }
            // Mode 1 runs the same visibility pass that a type change triggers, including
            // resetting executeorder and reexecute. For the RPT application the type list is then
            // narrowed.
            setParamVisible(1, null);
            setVisibleRpt();
        }
    }

    /**
     * btn_ok runs the save pipeline in a fixed order: name and type check, then field checks (only
     * for types not configured in a sub page), then collection of the sub page config, then the
     * save, then the return. Any failed check stops it, and the dialog stays open. The entity and
     * process keys open the multi-member picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            String dspType = (String) this.getModel().getValue("dispatchtype");
            if (!beforeSaveCheck(dspType)) {
                return;
            }
            boolean isSubPageConfig = isSubPageConfig(dspType);
            if (!isSubPageConfig) {
                if (!beforeSave()) {
                    return;
                }
            }
            // The sub page's scenario wins when it supplies one. Otherwise the form's scenario id
            // is used, or null when no scenario is picked.
            Pair<Long, String> subPageConfig = getSubPageConfig(isSubPageConfig);
            IDataModel datamodel = this.getModel();
            // Example: a sub page that returns scene 100 saves scenario 100 whatever the form
            // shows. A null scene falls back to the form's scenario.
            Long scenario = subPageConfig.p1 != null ? subPageConfig.p1 : datamodel.getValue("scenario") == null ? null
                    : ((DynamicObject) datamodel.getValue("scenario")).getLong("id");

            Map<String, Object> resultMap = new HashMap<>(16);
            // doSave puts dispatchparamid into the map, and the fields below are added so the
            // parent can show the row without reloading it.
            doSave(resultMap, scenario, subPageConfig.p2);

            resultMap.put("name", datamodel.getValue("name"));
            resultMap.put("scenario", scenario);
            resultMap.put("remark", datamodel.getValue("remark"));
            resultMap.put("resulttype", datamodel.getValue("resulttype"));
            resultMap.put("sendtype", datamodel.getValue("sendtype"));
            resultMap.put("dispatchtype", datamodel.getValue("dispatchtype"));
            resultMap.put("laststatus", datamodel.getValue("laststatus"));
            resultMap.put("collectstatus", datamodel.getValue("collectstatus"));
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else if ("entity".equals(key)) {
            // When the entity text has been cleared by hand, the cached JSON is cleared too. This
            // keeps the picker and doSave from using a selection the user removed.
            if (StringUtils.isEmpty((String) this.getModel().getValue("entity"))) {
                this.getPageCache().put(key, null);
            }
            this.showMultiMemberF7(key);
        } else {
            // Among the keys registered here, only process reaches this branch.
            this.showMultiMemberF7(key);
        }
    }

    /**
     * Writes the form into bcm_dspparamentity. Add status creates a new record, and any other
     * status loads the record named by initdata's dispatchparamid. Base data fields are stored as
     * ids taken from the selected objects. entity and process come from the cached JSON, not from
     * the display text. mergeset and effectiverange are rebuilt by createAutoAdjustOrCopyInvest
     * for every type. The record id is put into resultMap for the parent.
     */
    private void doSave(Map<String, Object> resultMap, Long scenario, String subPageConfig) {
        // 界面状态
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus == OperationStatus.ADDNEW) {
            // 新增
            DynamicObject dspparamentity = BusinessDataServiceHelper.newDynamicObject("bcm_dspparamentity");
            dspparamentity.set("model", this.getModel().getValue("model") == null ? null
                    : ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", scenario);
            dspparamentity.set("year", this.getModel().getValue("year") == null ? null
                    : ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", this.getModel().getValue("period") == null ? null
                    : ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", this.getModel().getValue("mergeentity") == null ? null
                    : ((DynamicObject) this.getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("datapushscheme", this.getModel().getValue("datapushscheme") == null ? null
                    : ((DynamicObject) this.getModel().getValue("datapushscheme")).getLong("id"));
            dspparamentity.set("entity", this.getPageCache().get("entity"));
            dspparamentity.set("process", this.getPageCache().get("process"));
            dspparamentity.set("template", this.getModel().getValue("template") == null ? null
                    : (DynamicObjectCollection) this.getModel().getValue("template"));
            dspparamentity.set("isscheme", this.getModel().getValue("isscheme") == null ? null
                    : (DynamicObjectCollection) this.getModel().getValue("isscheme"));
            // 执行自定义参数
            dspparamentity.set("mergeparam", (String) this.getModel().getValue("mergeparam"));
            dspparamentity.set("optype", (String) this.getModel().getValue("optype"));
            dspparamentity.set("mergeradiogroup", (String) this.getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup", (String) this.getModel().getValue("ecradiogroup"));
            dspparamentity.set("pcradiogroup", (String) this.getModel().getValue("pcradiogroup"));
            dspparamentity.set("chkradiogroup", (String) this.getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup", (String) this.getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup", (String) this.getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder", (Boolean) this.getModel().getValue("executeorder"));
            dspparamentity.set("reexecute", (Boolean) this.getModel().getValue("reexecute"));
            dspparamentity.set("collectstatus", this.getModel().getValue("collectstatus"));
            dspparamentity.set("comfortablecurrency", this.getModel().getValue("comfortablecurrency"));
            dspparamentity.set("resulttype", this.getModel().getValue("resulttype"));
            dspparamentity.set("sendtype", this.getModel().getValue("sendtype"));
            dspparamentity.set("receiver", this.getModel().getValue("receiver"));
            dspparamentity.set("mergeflowstatus", this.getModel().getValue("mergeflowstatus"));
            // 投资、持股比例调整
            dspparamentity.set("srcscenario", this.getModel().getValue("srcscenario") == null ? null
                    : ((DynamicObject) this.getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset", this.getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset", this.getModel().getValue("periodoffset"));
            dspparamentity.set("caltype", this.getModel().getValue("caltype"));
            dspparamentity.set("calrange", this.getModel().getValue("calrange"));
            dspparamentity.set("staticstock", this.getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock", this.getModel().getValue("dynamicstock"));
            List<String> mergeSet = new ArrayList<>(5);
            Object effectiveRange = createAutoAdjustOrCopyInvest(mergeSet);
            dspparamentity.set("effectiverange", effectiveRange);
            dspparamentity.set("mergeset", String.join(",", mergeSet));
            dspparamentity.set("commonpapers", this.getModel().getValue("commonpapers"));
            dspparamentity.set("investedtemplates", this.getModel().getValue("investedtemplates"));
            dspparamentity.set("subpageconfig", subPageConfig);
            // SaveServiceHelper.save returns the saved objects, and the first one carries the
            // newly generated id that is sent back to the parent.
            Object[] result = SaveServiceHelper.save(new DynamicObject[] {dspparamentity});
            resultMap.put("dispatchparamid", ((DynamicObject) result[0]).getLong("id"));
        } else {
            // 编辑
            @SuppressWarnings("unchecked")
            Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
            // The record to update is found through the id the opener passed, which is also the id
            // returned afterwards.
            Long paramId = StringUtils.isEmpty((String) customParam.get("dispatchparamid")) ? null : Long.valueOf((String) customParam.get("dispatchparamid"));
            DynamicObject dspparamentity = BusinessDataServiceHelper.loadSingle(paramId, "bcm_dspparamentity");

            dspparamentity.set("model", this.getModel().getValue("model") == null ? null
                    : ((DynamicObject) this.getModel().getValue("model")).getLong("id"));
            dspparamentity.set("scenario", scenario);
            dspparamentity.set("year", this.getModel().getValue("year") == null ? null
                    : ((DynamicObject) this.getModel().getValue("year")).getLong("id"));
            dspparamentity.set("period", this.getModel().getValue("period") == null ? null
                    : ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
            dspparamentity.set("mergeentity", this.getModel().getValue("mergeentity") == null ? null
                    : ((DynamicObject) this.getModel().getValue("mergeentity")).getLong("id"));
            dspparamentity.set("datapushscheme", this.getModel().getValue("datapushscheme") == null ? null
                    : ((DynamicObject) this.getModel().getValue("datapushscheme")).getLong("id"));
            dspparamentity.set("entity", this.getPageCache().get("entity"));
            dspparamentity.set("process", this.getPageCache().get("process"));
            dspparamentity.set("template", this.getModel().getValue("template") == null ? null
                    : (DynamicObjectCollection) this.getModel().getValue("template"));
            dspparamentity.set("isscheme", this.getModel().getValue("isscheme") == null ? null
                    : (DynamicObjectCollection) this.getModel().getValue("isscheme"));
            // 执行自定义参数
            dspparamentity.set("mergeparam", (String) this.getModel().getValue("mergeparam"));
            dspparamentity.set("optype", (String) this.getModel().getValue("optype"));
            dspparamentity.set("mergeradiogroup", (String) this.getModel().getValue("mergeradiogroup"));
            dspparamentity.set("ecradiogroup", (String) this.getModel().getValue("ecradiogroup"));
            dspparamentity.set("pcradiogroup", (String) this.getModel().getValue("pcradiogroup"));
            dspparamentity.set("chkradiogroup", (String) this.getModel().getValue("chkradiogroup"));
            dspparamentity.set("rightoffsetgroup", (String) this.getModel().getValue("rightoffsetgroup"));
            dspparamentity.set("shareadjustgroup", (String) this.getModel().getValue("shareadjustgroup"));
            dspparamentity.set("executeorder", (Boolean) this.getModel().getValue("executeorder"));
            // In this branch reexecute is written as the string "1" or "0", derived from the
            // checkbox value.
            dspparamentity.set("reexecute", (Boolean) this.getModel().getValue("reexecute") ? "1" : "0");
            dspparamentity.set("resulttype", this.getModel().getValue("resulttype"));
            dspparamentity.set("sendtype", this.getModel().getValue("sendtype"));
            dspparamentity.set("receiver", this.getModel().getValue("receiver"));
            dspparamentity.set("comfortablecurrency", this.getModel().getValue("comfortablecurrency"));
            dspparamentity.set("mergeflowstatus", this.getModel().getValue("mergeflowstatus"));
            // 投资、持股比例调整
            dspparamentity.set("srcscenario", this.getModel().getValue("srcscenario") == null ? null
                    : ((DynamicObject) this.getModel().getValue("srcscenario")).getLong("id"));
            dspparamentity.set("yearoffset", this.getModel().getValue("yearoffset"));
            dspparamentity.set("periodoffset", this.getModel().getValue("periodoffset"));
            dspparamentity.set("caltype", this.getModel().getValue("caltype"));
            dspparamentity.set("calrange", this.getModel().getValue("calrange"));
            dspparamentity.set("staticstock", this.getModel().getValue("staticstock"));
            dspparamentity.set("dynamicstock", this.getModel().getValue("dynamicstock"));
            dspparamentity.set("collectstatus", this.getModel().getValue("collectstatus"));
            // The module list starts empty on every save, so only the boxes ticked now are stored.
            List<String> mergeSet = new ArrayList<>(5);
            Object effectiveRange = createAutoAdjustOrCopyInvest(mergeSet);
            dspparamentity.set("effectiverange", effectiveRange);
            dspparamentity.set("mergeset", String.join(",", mergeSet));
            dspparamentity.set("commonpapers", this.getModel().getValue("commonpapers"));
            dspparamentity.set("investedtemplates", this.getModel().getValue("investedtemplates"));
            dspparamentity.set("subpageconfig", subPageConfig);
            SaveServiceHelper.save(new DynamicObject[] {dspparamentity});
            resultMap.put("dispatchparamid", paramId);
        }
    }

    /**
     * Checks the fields that the chosen dispatch type needs, shows a tip for the first one missing
     * and returns false. A scenario is needed unless the type is BASEDATA or DATA_EXTRACTION. The
     * four merge-style types need mergeentity, and the other types except those two need the
     * entity text. Example: BASEDATA with no scenario and no entity passes every check and returns
     * true.
     */
    private boolean beforeSave() {
        String dsptype = (String) this.getModel().getValue("dispatchtype");
        DynamicObject tempscene = (DynamicObject) this.getModel().getValue("scenario");
        boolean baseDataOrDataExtraction = DispatchTypeEnum.BASEDATA.getValue().equals(dsptype) || DispatchTypeEnum.DATA_EXTRACTION.getValue().equals(dsptype);
        if (tempscene == null && !baseDataOrDataExtraction) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
            return false;
        } else {
        	//投资、持股比例调整 数据来源情景必录
        	if (DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype)) {
        		DynamicObject srcScene = (DynamicObject) this.getModel().getValue("srcscenario");
        		if (Objects.isNull(srcScene)) {
        			this.getView().showTipNotification(ResManager.loadKDString("请选择数据来源.情景。", "DispatchParamSettingPlugin_8", "fi-bcm-formplugin"));
        			return false;
        		}

			else {// 至少选择一项
				boolean mergeNode= (Boolean) this.getModel().getValue("mergenode");
				boolean mergeStruct= (Boolean) this.getModel().getValue("mergestruct");
				boolean copyAllStruct= (Boolean) this.getModel().getValue("copyallstruct");
				boolean investRef= (Boolean) this.getModel().getValue("investref");
				boolean dynamicType= (Boolean) this.getModel().getValue("dynamictype");
				if (!mergeNode && !mergeStruct && !investRef && !dynamicType &&!copyAllStruct ) {
        			this.getView().showTipNotification(ResManager.loadKDString("至少选择一项合并信息或持股比例信息。", "DispatchParamSettingPlugin_9", "fi-bcm-formplugin"));
					return false;
				}
			}
        	}
        	//持股比例调整计算 至少选择一项持重算内容
        	if (DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)) {
        		// For SHAREHOLDINGCALC at least one of staticstock and dynamicstock must be
        		// ticked. The local names here reuse the names of unrelated checkboxes.
        		boolean investRef= (Boolean) this.getModel().getValue("staticstock");
				boolean dynamicType= (Boolean) this.getModel().getValue("dynamicstock");
				if (!investRef && !dynamicType) {
        			this.getView().showTipNotification(ResManager.loadKDString("至少选择一项持重算内容。", "DispatchParamSettingPlugin_11", "fi-bcm-formplugin"));
					return false;
				}
			 }
        }
        // MERGE, COPYINVEST, SHAREHOLDINGCALC and CREATE_AUTO_ADJUST pick a single merge
        // organisation. Every other type uses the multi-select entity text.
        if (!DispatchTypeEnum.MERGE.getValue().equals(dsptype) && !DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype) && !DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype) && !DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dsptype)) {
            if (!baseDataOrDataExtraction) {
                String tempentity = (String) this.getModel().getValue("entity");
                if (StringUtils.isEmpty(tempentity)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
                    return false;
                }
            }
        } else {
            DynamicObject tempmergeentity = (DynamicObject) this.getModel().getValue("mergeentity");
            if (tempmergeentity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
                return false;
            }
        }
        // Last come the single-field requirements of five types. The chain is exclusive, because
        // each type matches at most one branch.
        if (DispatchTypeEnum.CALCULATE.getValue().equals(dsptype) && StringUtils.isEmpty((String) this.getModel().getValue("process"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择过程。", "DispatchParamSettingPlugin_4", "fi-bcm-formplugin"));
            return false;
        } else if (DispatchTypeEnum.FOMULAR.getValue().equals(dsptype) && (this.getModel().getValue("template") == null || ((List<?>) this.getModel().getValue("template")).size() == 0)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "DispatchParamSettingPlugin_5", "fi-bcm-formplugin"));
            return false;
        } else if (DispatchTypeEnum.INTEGRATION.getValue().equals(dsptype) && (this.getModel().getValue("isscheme") == null || ((DynamicObjectCollection) this.getModel().getValue("isscheme")).isEmpty())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择集成方案。", "DispatchParamSettingPlugin_6", "fi-bcm-formplugin"));
            return false;
        } else if (DispatchTypeEnum.PERIODMANAGE.getValue().equals(dsptype) && StringUtils.isEmpty((String) this.getModel().getValue("optype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择操作选项。", "DispatchParamSettingPlugin_7", "fi-bcm-formplugin"));
            return false;
        } else if (DispatchTypeEnum.DATA_EXTRACTION.getValue().equals(dsptype) && null == this.getModel().getValue("datapushscheme")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据提取方案。", "DispatchParamSettingPlugin_12", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Reacts to field edits. A type change reruns the visibility pass in mode 1. mergeflowstatus
     * "1" or "2" shows flexpanelap41111. mergeradiogroup "2" disables the two dependent groups.
     * executeorder resets reexecute and shows it only while executeorder is checked. The block
     * after these checks runs on every change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("dispatchtype".equals(propName)) {
            setParamVisible(1, null);
        }

        if ("mergeflowstatus".equals(propName)) {
            this.getView().setVisible("1".equals((String) e.getChangeSet()[0].getNewValue()) || "2".equals((String) e.getChangeSet()[0].getNewValue()), "flexpanelap41111");
        }
        if ("mergeradiogroup".equals(propName)) {
            if ("2".equals((String) e.getChangeSet()[0].getNewValue())) {
                this.getView().setEnable(false, "ecradiogroup", "pcradiogroup");
            } else {
                this.getView().setEnable(true, "ecradiogroup", "pcradiogroup");
            }
        }
        if ("executeorder".equals(propName)) {
        	this.setValue("reexecute",false);
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                this.getView().setVisible(true, "reexecute");
            } else {
                this.getView().setVisible(false, "reexecute");
            }
        }
        // The changes below are made between beginInit and endInit, and updateView refreshes the
        // changed field on the client. The copyallstruct lock is checked again against the model
        // parameter on every property change.
        this.getModel().beginInit();
        boolean isChangeMergeStruct = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isMergeInfoStruct");
        if (!isChangeMergeStruct) {
            this.getModel().setValue("copyallstruct", false);// 默认不勾选
            this.getView().setEnable(false, "copyallstruct");
        }
        // mergestruct and copyallstruct exclude each other: checking one unchecks the other.
        if("mergestruct".equals(propName)){
            this.getModel().setValue("copyallstruct", false);
            this.getView().updateView("copyallstruct");
        }else if("copyallstruct".equals(propName)){
            this.getModel().setValue("mergestruct", false);
            this.getView().updateView("mergestruct");
        }
        this.getModel().endInit();
    }

    /**
     * Sets field and panel visibility for the current dispatch type. Mode 1 is a fresh setup that
     * resets executeorder and reexecute. Mode 2 restores an existing record and hides reexecute
     * unless executeorder is set. Fields that become hidden are also cleared (entity, mergeparam,
     * datapushscheme, process, isscheme, template, optype), together with their cache entries
     * where those exist. This keeps values from an earlier type out of doSave.
     */
    private void setParamVisible(int type, String config) {
        String dsptype = (String) this.getModel().getValue("dispatchtype");
        // 使用智能调度新配置的操作类型，参数在子页面中配置
        if (IntelligentScheduleConfigHelper.isUpdated(dsptype)) {
            this.getView().setVisible(false, "exportparamflex", "notexportparamflex", "mergeparamflex", "mergeflowstatusflex", "copyinvestflex", "shareholdcalflex","createautoadjustap");
            this.getView().setVisible(true, SUB_PAGE_FLEX,"laststatusflex");
            showFrom(dsptype, config);
            return;
        }
        this.getView().setVisible(false, SUB_PAGE_FLEX);
        // With no type chosen yet, all type-specific panels are hidden.
        if (dsptype == null) {
            this.getView().setVisible(false, "exportparamflex", "notexportparamflex", "laststatusflex", "mergeparamflex", "mergeflowstatusflex", "copyinvestflex", "shareholdcalflex","createautoadjustap");
            return;
        }
        if (DispatchTypeEnum.BATCHEXPORT.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "exportparamflex","laststatusflex");
            this.getView().setVisible(false, "notexportparamflex");
        } else {
            this.getView().setVisible(false, "exportparamflex");
            this.getView().setVisible(true, "notexportparamflex","laststatusflex");
        }
        if(DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype)) {
        	this.getView().setVisible(true, "copyinvestflex");
        }else {
        	this.getView().setVisible(false, "copyinvestflex");
        }
        if(DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype)) {
        	this.getView().setVisible(true, "shareholdcalflex");
        }else {
        	this.getView().setVisible(false, "shareholdcalflex");
        }
        if (DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dsptype)) {
            this.getView().setVisible(true,"createautoadjustap");
        } else {
            this.getView().setVisible(false,"createautoadjustap");
        }
        // MERGE uses mergeentity, so any earlier entity text and its cached JSON are cleared.
        if (DispatchTypeEnum.MERGE.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "mergeparamflex");
            this.getModel().setValue("entity", null);
            this.getPageCache().put("entity", null);
        } else {
            this.getModel().setValue("mergeparam", null);
            this.getView().setVisible(false, "mergeparamflex");
        }
        // DATA_EXTRACTION needs only the data push scheme, so the entity, scenario, year and
        // period fields are hidden. beforeSave does not require a scenario for this type.
        if (DispatchTypeEnum.DATA_EXTRACTION.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "datapushscheme");
            this.getView().setVisible(false, "entity", "scenario", "year", "period");
        } else {
            this.getView().setVisible(false, "datapushscheme");
            this.getModel().setValue("datapushscheme", null);
            this.getView().setVisible(true, "scenario", "year", "period");
        }
        if (DispatchTypeEnum.MERGE.getValue().equals(dsptype) || DispatchTypeEnum.COPYINVEST.getValue().equals(dsptype) || DispatchTypeEnum.SHAREHOLDINGCALC.getValue().equals(dsptype) || DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "mergeentity");
            this.getView().setVisible(false, "entity");
        } else {
            if (DispatchTypeEnum.DATA_EXTRACTION.getValue().equals(dsptype)) {
                this.getView().setVisible(false, "entity");
            } else {
                this.getView().setVisible(true, "entity");
            }
            this.getView().setVisible(false, "mergeentity");
        }
        if (DispatchTypeEnum.CALCULATE.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "process");
        } else {
            this.getView().setVisible(false, "process");
            this.getModel().setValue("process", null);
            this.getPageCache().put("process", null);
        }
        if (DispatchTypeEnum.INTEGRATION.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "isscheme", "collectstatus");
        } else {
            this.getView().setVisible(false, "isscheme", "collectstatus");
            this.getModel().setValue("isscheme", null);// clean
        }
        // In mode 1 executeorder and reexecute are reset before the FOMULAR branch decides whether
        // they are visible.
        if (type == 1) {
            this.setValue("executeorder", false);
            this.setValue("reexecute", false);
        }
        if (DispatchTypeEnum.FOMULAR.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "template", "executeorder");
            if (type == 1) {
                this.getView().setVisible(false, "reexecute");
            } else if (type == 2) {
                if (!(Boolean) this.getModel().getValue("executeorder")) {
                    this.getView().setVisible(false, "reexecute");
                }
            }
        } else {
            this.getView().setVisible(false, "template", "executeorder", "reexecute");
            this.getModel().setValue("template", null);
        }
        if (DispatchTypeEnum.PERIODMANAGE.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "optype");
        } else {
            this.getView().setVisible(false, "optype");
            this.getModel().setValue("optype", null);
        }
        // BASEDATA hides the non-export panel that the earlier branch showed.
        if (DispatchTypeEnum.BASEDATA.getValue().equals(dsptype)) {
            this.getView().setVisible(false, "notexportparamflex");
        }
        if (DispatchTypeEnum.MERGEFLOW.getValue().equals(dsptype)) {
            this.getView().setVisible(true, "mergeflowstatusflex");
            // The inner panel follows the current mergeflowstatus value, using the same rule as in
            // propertyChanged.
            this.getView().setVisible("1".equals((String) this.getModel().getValue("mergeflowstatus")) || "2".equals((String) this.getModel().getValue("mergeflowstatus")),
                    "flexpanelap41111");
        } else {
            this.getView().setVisible(false, "mergeflowstatusflex");
        }
    }

    /**
     * In the RPT application the dispatchtype combo is replaced with the four types listed by
     * getRptComboItems. Other applications keep the combo as defined.
     */
    private void setVisibleRpt() {
        if (ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
            ComboEdit comboEdit = (ComboEdit) this.getView().getControl("dispatchtype");
            comboEdit.setComboItems(getRptComboItems());
        }
    }

    /**
     * Builds the reduced type list with values "1", "3", "4" and "7". Their labels are loaded from
     * the DispatchTypeEnum resource keys.
     */
    private List<ComboItem> getRptComboItems() {
        List<ComboItem> items = new ArrayList<>();
        // 期间管理
        ComboItem item = new ComboItem(new LocaleString(ResManager.loadKDString("期间管理", "DispatchTypeEnum_4", "fi-bcm-formplugin")), "1");
        items.add(item);
        // 公式取数
        item = new ComboItem(new LocaleString(ResManager.loadKDString("公式取数", "DispatchTypeEnum_3", "fi-bcm-formplugin")), "3");
        items.add(item);
        // 规则计算
        item = new ComboItem(new LocaleString(ResManager.loadKDString("规则计算", "DispatchTypeEnum_1", "fi-bcm-formplugin")), "4");
        items.add(item);
        // 基础资料
        item = new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "DispatchTypeEnum_6", "fi-bcm-formplugin")), "7");
        items.add(item);

        return items;
    }

    /**
     * Opens the multi-member picker for a field whose key is also a dimension number, looked up
     * case-insensitively in the current model. The model field must already be set. When the
     * dimension is not found, nothing opens. The intercompany dimension uses its own picker form.
     * The field key is passed as "sign" and as the close callback action id, so closedCallBack can
     * route the result back.
     */
    private void showMultiMemberF7(String number) {
        // 打开多选
        DynamicObject dim = QueryDimensionServiceHelper
                .getMsgByNumberIgnoreCase(((DynamicObject) this.getModel().getValue("model")).getLong("id"), number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }

        para.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        params.put("sign", number);
        // For process the picker is limited to scope 10 and to leaf members. It excludes the
        // members numbered BPNone and TCF and any member whose longnumber contains "TCF!".
        if ("process".equals(number)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] {10}));
            QFilter customFilter = new QFilter("number", "not in", Lists.newArrayList("BPNone", "TCF"));
            customFilter.and("longnumber", "not like", "%TCF!%");
            params.put("customFilter", customFilter.toSerializedString());
            params.put("onlyleaf", true);
        }
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        IFormView view = this.getView();
        CloseCallBack closeCallBack = new CloseCallBack(this, number);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * Takes the picker result for entity or process. An empty selection clears both the field and
     * its cache entry. Otherwise each row is turned into a map of id, scope, number, name and pid,
     * read by column positions 4, 5, 2, 3 and 6 of the returned row. The labels are joined into
     * the display text, and the list is cached as JSON. That JSON has the format
     * afterCreateNewData parses and doSave stores.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData != null) {
            String key = evt.getActionId();
            if ("entity".equals(key) || "process".equals(key)) {
                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
                if (doc!= null) {
                    IDataModel model = getModel();
                    if (doc.isEmpty()) {
                        model.setValue(key, null);
                        getPageCache().remove(key);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        List<Map<String,String>> list= new ArrayList<>(doc.size());
                        for (DynamicObject dynamicObject : doc) {
                            Map<String,String> map= new HashMap<>();
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            map.put("pid", dynamicObject.get(6).toString());
                            buildPageViewShowName(sb, map);
                            list.add(map);
                        }
                        // The last appended character is cut off, in the same way as when a saved
                        // selection is restored.
                        model.setValue(key, sb.substring(0, sb.length() - 1));
                        String s= SerializationUtils.toJsonString(list);
                        getPageCache().put(key, s);
                    }
                }
            }
        }
    }

    /**
     * Adds one item's label to the builder using its name, number and scope. scope is parsed as an
     * int, so a map without a numeric "scope" entry makes Integer.parseInt throw.
     */
    private void buildPageViewShowName(StringBuilder sb, Map<String,String> map) {
        buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
    }

    /**
     * Fills mergeSet with module codes and returns the organisation-range value to store. For
     * CREATE_AUTO_ADJUST the five auto-adjust checkboxes map to codes, with "4" for common papers,
     * and orgscope is returned. Every other type walks InvCopyModuleEnum in order, adds the code
     * of each ticked box and returns effectiverange. Example: CREATE_AUTO_ADJUST with createadjust
     * and iscommonpaperselected ticked gives the list [MERGE_NODE's mapping string, "4"].
     */
    private Object createAutoAdjustOrCopyInvest(List<String> mergeSet) {
        String dspType = (String) this.getModel().getValue("dispatchtype");
        if (DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dspType)) {
            if ((Boolean) getModel().getValue("createadjust")) {
                mergeSet.add(InvCopyModuleEnum.MERGE_NODE.getMappingStr());
            }
            if ((Boolean) getModel().getValue("createelim")) {
                mergeSet.add(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr());
            }
            if ((Boolean) getModel().getValue("isinvesttempselected")) {
                mergeSet.add(InvCopyModuleEnum.INVEST_REF.getMappingStr());
            }
            if ((Boolean) getModel().getValue("isinvsheetpaperselected")) {
                mergeSet.add(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr());
            }
            if ((Boolean) getModel().getValue("iscommonpaperselected")) {
                mergeSet.add("4");
            }
            return getModel().getValue("orgscope");
        }
        for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
            if ((Boolean) getModel().getValue(copyModuleEnum.type())) {
                mergeSet.add(copyModuleEnum.getMappingStr());
            }
        }
        return getModel().getValue("effectiverange");
    }

    /**
     * For CREATE_AUTO_ADJUST the mergeentity picker is switched to the COMMON type, overriding the
     * NOLEAF setting made in initialize. The decision uses the current dispatchtype each time the
     * keys are read.
     */
    @Override
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        Map<String, SingleF7TypeEnum> dimKeys = super.getDimKeysFromCache();
        String dspType = (String) this.getModel().getValue("dispatchtype");
        if (DispatchTypeEnum.CREATE_AUTO_ADJUST.getValue().equals(dspType)) {
            dimKeys.put("mergeentity", SingleF7TypeEnum.COMMON);
        }
        return dimKeys;
    }

    /**
     * Embeds the sub page form that the helper maps to this dispatch type. An empty form id shows
     * nothing. The child gets this dialog's status, the model id (under "model" and KEY_MODEL_ID),
     * the opener's initdata, and the stored config under the IScheduleSubPage class name. Its page
     * id is cached so the save can find it later.
     */
    private void showFrom(String dspType, String config) {
        String form = IntelligentScheduleConfigHelper.getConfigFormId(dspType);
        if(StringUtils.isEmpty(form)) {// 防止取值异常
            return;
        }
        String pageId = getPageIdAndCache(this.getPageCache(), form, true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(SUB_PAGE);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(pageId);
        FormShowParameter customParam = this.getView().getFormShowParameter();
        formShowParameter.setStatus(customParam.getStatus());
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("initdata", customParam.getCustomParam("initdata"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam(IScheduleSubPage.class.getName(), config);
        this.getPageCache().put(SUB_PAGE_ID_CACHE, pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Gets the scenario and config string from the embedded sub page. When there is no sub page,
     * no cached page id, or the view is no longer available, the result is (null, null), which
     * makes the caller fall back to the form's scenario. The first plugin of the sub view that
     * implements IScheduleSubPage supplies the values. A KDBizException is raised when no plugin
     * implements it.
     */
    private Pair<Long, String> getSubPageConfig(boolean subPageConfig) {
        if (subPageConfig) {
            String subPageId = this.getPageCache().get(SUB_PAGE_ID_CACHE);
            if (subPageId != null) {
                IFormView cv = this.getView().getView(subPageId);
                if (cv != null) {
                    String dspType = (String) this.getModel().getValue("dispatchtype");
                    // 校验
                    FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
                    IScheduleSubPage iSchedulePlanParam = proxy.getPlugIns().stream()
                            .filter(plugin -> IScheduleSubPage.class.isAssignableFrom(plugin.getClass()))
                            .map(IScheduleSubPage.class::cast).findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("%1$s执行参数子页面页面插件未实现接口：ISchedulePlanParam", "DispatchParamSettingPlugin_13", "fi-bcm-formplugin"),
                                    IntelligentScheduleConfigHelper.getOperatorName(dspType))));
                    Long sendScene = iSchedulePlanParam.sendScene();
                    FormShowParameter customParam = this.getView().getFormShowParameter();
                    Map<String, Object> initData = (Map<String, Object>) customParam.getCustomParam("initdata");
                    // The assertion requires the sub page scene to equal the scenario id given by
                    // the opener, unless either of them is null. Otherwise the save stops with the
                    // supplied KDBizException.
                    KDAssert.assertTrue(initData.get("scenario") == null || sendScene == null || sendScene.equals(((Map<String, Object>) initData.get("scenario")).get("id")),
                            () -> new KDBizException(ResManager.loadKDString("执行操作情景不可修改，且每个操作之间的情景应保持一致", "DispatchParamSettingPlugin_14", "fi-bcm-formplugin")));
                    return Pair.onePair(sendScene, iSchedulePlanParam.sendConfig());
                }
            }
            return Pair.onePair(null, null);
        }
        return Pair.onePair(null, null);
    }

    private boolean isSubPageConfig(String dspType) {
        return IntelligentScheduleConfigHelper.isUpdated(dspType);
    }

    /**
     * Runs first on btn_ok. A name must be given (neither the value nor its locale text may be
     * null), and a dispatch type must be chosen. Each failure shows a tip and returns false.
     */
    private boolean beforeSaveCheck(String dsptype) {
        // 执行参数校验
        OrmLocaleValue tempname = (OrmLocaleValue) this.getModel().getValue("name");
        if (tempname == null || tempname.getLocaleValue() == null) {
            // 名称未填写，提示
            this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "DispatchParamSettingPlugin_0", "fi-bcm-formplugin"));
            return false;
        }
        if (StringUtils.isEmpty(dsptype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择操作类型。", "DispatchParamSettingPlugin_1", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }
}
