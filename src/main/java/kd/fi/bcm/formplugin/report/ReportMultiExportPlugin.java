package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    protected static final String SPLITSTR = "|";
    protected static final String SHEETRULE = "sheetrule";
    protected static final String FILERULE = "filerule";
    protected static final String INIRULE = "inirule";
    protected static final String SHEETRULESELECT = "sheetruleselect";
    protected static final String FILERULESELECT = "fileruleselect";
    protected static final String INIRULESELECT = "iniruleselect";
    protected static final String EXPORTSETTING = "EXPORTSETTING";
    protected static final String ISSCHEMEID = "isschemeid";
    protected static final String CURRENCY = "currency";
    protected static final String START_YEAR = "startyear";
    protected static final String END_YEAR = "endyear";
    public static final String DEFINEDPROP_NUMBER = "definedprop_number";
    protected String periodKey = "startperiod";
    protected String iniRuleCode = "";
    protected static final List<String> dimKeys = Lists.newArrayList(new String[] { "scenario", START_YEAR, "startperiod", END_YEAR, "endperiod", "currency" });
    protected static final String BOX_UNWEAVE = "box_unweave";
    protected static final String BOX_WEAVING = "box_weaving";
    protected static final String BOX_COMPLETE = "box_complete";
    protected static final String BOX_COMMIT = "box_commit";
    protected static final String BOX_BACK = "box_back";
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String ORG_NUMBER = "org_number";
    protected static final String SHEET_CLICK = "sheetclick";
    protected static final String FILE_CLICK = "fileclick";
    protected static final String CONNECT_STR = "connectstr";
    public static final String REPORT_ENTRY = "reportentry";
    protected static final String SCHEME_NAME_COMBOITEM = "schemename";
    protected static final String ENTITY_FLOWSTATUS = "entityflowstatus";
    protected static final String CREATEINIFILE = "createinifile";
    protected static final String MERGEINIFILE = "mergeinifile";
    protected static final String INI_ENTITYCODERULE = "inientitycoderule";
    protected static final String INICLICK = "iniclick";
    protected static final String FILE_ADDRESS = "fileaddress";
    protected static final String REPORT_DATA = "reportdata";
    protected static final String FILETYPE = "filetype";
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    // 币种
    protected DynamicObject cyDy;
    // 币种编码 -> 币种
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected boolean isFloat = false;
    protected boolean isSaveByDim = false;
    // sheet默认命名规则
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList(new String[] { "reportname" });
    // 文件默认命名规则
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList(new String[] { "yearname", "periodname", "orgnumber" });
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    protected String fileAddress;
    protected String entityflowstatus;
    public boolean isPackDownload = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    protected boolean isFormatEnum = false;
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);
    protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);
    private static final String DOWNLOADED = "downloaded";
    
    public enum FileSuffixEnum{
        XLS("xls",0),
        XLSX("xlsx",1),
        ;
        String suffix;
        int index;
        
        FileSuffixEnum(String suffix,int index){
            this.suffix=suffix;
            this.index = index;
        }
        
        /**
         * An index with no match falls back to "xls".
         */
        public static String getSuffix(int index){
            for (FileSuffixEnum value : FileSuffixEnum.values()) {
                if(value.index == index){
                    return value.suffix;
                }
            }
            return XLS.suffix;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "schemename" });
        addItemClickListeners(new String[] { "toolbarap" });
    }

    @Override
    public void initialize() {
        super.initialize();
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // All dimension F7s in dimKeys allow only leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, new String[] { "schemename", "entityflowstatus", "mergeinifile", "createinifile", "inientitycoderule", "iniclick" });
        // The model id is cached as text for later requests; the "model" field is also set from
        // it.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        this.getModel().setValue("model", getModelId());
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
        filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
        // "1" selects work-paper export plans, "0" report export plans; only the current user's
        // default plan for this model is loaded.
        filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0")); // 0报表导出方案，1底稿导出方案
        DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[] { filter });
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        // A non-zero first id in "selecttemplate" means the caller chose templates explicitly, so
        // the saved default plan is dropped and the form starts from the empty path below. A null
        // "selecttemplate" param throws on the cast/toArray before this check.
        if (tempIds != null && tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {
            defaultPlan = null;
        }
        initDataScheme();
        if (defaultPlan != null) {
            getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
            String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
            initData(planDetailId);
            this.getView().updateView();
        } else {
            initFilterControl();
            // Without a plan the data unit defaults to '1' and scale input is off until scale
            // handling is chosen.
            this.getModel().setValue("dataunit", '1');
            this.getView().setEnable(Boolean.FALSE, new String[] { "scale" });
            initEntry();
            bindUserSelectData();
        }
        if (!this.getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport")) {
            this.getView().setVisible(false, new String[] { "definednumber", "definedname" });
        }
        // 底稿/rpt 导出时去掉值为3的文件类型选项
        if (isFromWorkPaper() || isRPT()) {
            ComboEdit comboEdit = getControl("excelfiletype");
            List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            for (ValueMapItem item:comboItems) {
                if(!"3".equals(item.getValue())) {
                    items.add(new ComboItem(item.getName(),item.getValue()));
                }
            }
            comboEdit.setComboItems(items);
            this.getView().updateView("excelfiletype");
            if(isFromWorkPaper()){
                this.getView().setVisible(Boolean.FALSE,new String[] { "flexpanelap4", "flexpanelap6", "stylesource", "flexpanelap711", "filterdim" });
            }
        }
    }

    public boolean isFromWorkPaper() {
        // The param must be exactly "1"; any other value or absence means report export.
        return (this.getFormCustomParam("isFromWorkPaper") != null) && "1".equals(this.getFormCustomParam("isFromWorkPaper"));
    }
    
    public Long getSchemeId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    public Long getIsSchemeId() {
        // With no cached scheme id this returns 0.
        return this.getView().getPageCache().get(ISSCHEMEID) == null ? 0L : Long.parseLong(this.getView().getPageCache().get(ISSCHEMEID));
    }
    
    private void initData(String planDetailId) {
        initDataModel();
        this.getPageCache().put("planDetailId", planDetailId);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        model.setValue("currentplan", dynamicObject.get("name"));
        model.setValue("currency", dynamicObject.get("currency"));
        model.setValue("cslscheme", dynamicObject.get("cslscheme"));
        // Stored report-data codes "0", "1" and "2" are all mapped to "ERpt#ATTotal" when loaded;
        // any other stored value is copied as is.
        if ("0".equals(dynamicObject.get(REPORT_DATA)) || "1".equals(dynamicObject.get(REPORT_DATA)) || "2".equals(dynamicObject.get(REPORT_DATA))) {
            model.setValue(REPORT_DATA, "ERpt#ATTotal");
        } else {
            model.setValue(REPORT_DATA, dynamicObject.get(REPORT_DATA));
        }
        model.setValue("box_all", dynamicObject.get("box_all"));
        model.setValue(BOX_UNWEAVE, dynamicObject.get(BOX_UNWEAVE));
        model.setValue(BOX_WEAVING, dynamicObject.get(BOX_WEAVING));
        model.setValue(BOX_COMPLETE, dynamicObject.get(BOX_COMPLETE));
        model.setValue(BOX_COMMIT, dynamicObject.get(BOX_COMMIT));
        model.setValue(BOX_BACK, dynamicObject.get(BOX_BACK));
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        model.setValue("dataunit", dynamicObject.get("dataunit"));
        model.setValue("scale", dynamicObject.get("scale"));
        // The stored boolean becomes the radio group value: "1" for true, "2" for false;
        // isDealScale reads it back the same way.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        // Some form layouts have no watermark field, so it is set only when the property exists.
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }

        // The scale field is editable only when scale handling is on.
        this.getView().setEnable(Boolean.valueOf(dynamicObject.getBoolean("isdealscale")), new String[] { "scale" });
        bindUserSelectData();
        DynamicObjectCollection reportEntry = (DynamicObjectCollection) dynamicObject.getDynamicObjectCollection("reportentry");
        DynamicObjectCollection orgEntry = (DynamicObjectCollection) dynamicObject.getDynamicObjectCollection("orgentry");
        checkData(reportEntry);
        checkData(orgEntry);

        bindEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        bindEntry(dynamicObject, orgEntry, "orgentry", ORG_NUMBER);
    }

    /**
     * 对实体数据预处理,防止空数据进入表格
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        // Rows without a report number, and org rows with neither an org number nor a
        // defined-property number, are removed from the collection in place. They must go before
        // bindEntry builds the grid, which reads the same entry collections from the plan object.
        if (reportEntry == null || reportEntry.isEmpty())
            return;
        // The entry kind is told apart by which key property its type has; a type with neither key
        // is left unchanged.
        if (reportEntry.getDynamicObjectType().getProperties().containsKey("report_number")) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get("report_number") == null) {
                    it.remove();
                }
            }
        } else if (reportEntry.getDynamicObjectType().getProperties().containsKey(ORG_NUMBER)) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get(ORG_NUMBER) == null && dy.get("definedprop_number") == null) {
                    it.remove();
                }
            }
        }

    }

    private void initDataModel() {
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("startyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("endyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        f7Key2Dim.put("currency", DimTypesEnum.CURRENCY.getNumber());
        // The F7 key to dimension map is cached serialized so later requests can find the
        // dimension of each F7 field.
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        String selectProperties = "id,number,name,dimension.membermodel";
        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        // Custom params are applied only when they are Long ids; a missing or otherwise typed
        // param leaves the field unset. Year and period fill both the start and end fields.
        if (cslSchemeId instanceof Long) {
            DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme", "id,number,name");
            this.getModel().setValue("cslscheme", cslScheme);
        }
        if (sceneId instanceof Long) {
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", selectProperties);
            this.getModel().setValue("scenario", scene);
        }
        if (yearId instanceof Long) {
            DynamicObject year = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree", selectProperties);
            this.getModel().setValue("startyear", year);
            this.getModel().setValue("endyear", year);
        }
        if (periodId instanceof Long) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree", selectProperties);
            this.getModel().setValue("startperiod", period);
            this.getModel().setValue("endperiod", period);
        }
    }

    private boolean isDealScale() {
        String key = (String) this.getModel().getValue("isdealscalegroup");
        return "1".equals(key);
    }

    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        // Existing rows are always cleared, so a plan with an empty entry leaves the grid empty
        // and no view refresh is done.
        model.deleteEntryData(entryName);
        if (!entryNews.isEmpty()) {
            // Rows are filled inside beginInit/endInit so the setValue calls do not fire change
            // events row by row.
            model.beginInit();
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            for (int j = 0; j < entryNews.size(); j++) {
                model.setValue(entryNumber, ((DynamicObject) entryNews.get(j)).get(entryNumber), j);
                if ("orgentry".equals(entryName)) {
                    model.setValue("membrange", ((DynamicObject) entryNews.get(j)).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, ((DynamicObject) entryNews.get(j)).get(DEFINEDPROP_NUMBER), j);
                } else if ("reportentry".equals(entryName)) {
                    model.setValue("definednumber", ((DynamicObject) entryNews.get(j)).get("definednumber"), j);
                    model.setValue("definedname", ((DynamicObject) entryNews.get(j)).get("definedname"), j);
                    model.setValue("filterdimdata", ((DynamicObject) entryNews.get(j)).getString("filterdim"), j);
                    // "filterdim" is stored as a JSON array of {name, members:[{name}]} objects;
                    // the raw JSON goes to "filterdimdata" and a readable "dim:m1,m2;" summary to
                    // "filterdim". A null stored value becomes the text "null", which parses to
                    // null and leaves the summary empty.
                    JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(((DynamicObject) entryNews.get(j)).getString("filterdim")));
                    StringBuilder sb = new StringBuilder();
                    if (dims != null) {
                        for (Object dim : dims) {
                            JSONObject dimObj = (JSONObject)dim;
                            sb.append(dimObj.getString("name"));
                            sb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            for (Object memb : membs) {
                                JSONObject membObj = (JSONObject)memb;
                                sb.append(membObj.getString("name"));
                                sb.append(",");
                            }
                            // Each member name is followed by a comma; this replaces the last
                            // comma of the dimension with ';', so "Org:A,B," becomes "Org:A,B;".
                            // If a dimension has an empty "members" array, the ':' is overwritten
                            // instead, giving "Org;". A null "members" array throws.
                            sb.setCharAt(sb.length()-1, ';');
                        }
                    }
                    this.getModel().setValue("filterdim", sb.toString(), j);
                }
            }
            model.endInit();
            initShowFiledControl();
            this.getView().updateView(entryName);
        }
    }
    
    public void bindUserSelectData() {
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");

        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        // 批量导出方案明细 Id
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            // With no plan detail, -1 matches no plan, so only rules saved without a plan are
            // loaded.
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        // A cached ruleId takes priority over the user/plan lookup and loads that rule record
        // directly.
        if (ruleId == null) {
            dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[] { filter });
        }else {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        Label sheetclicklabel = (Label)(Object)this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label)(Object)this.getView().getControl("fileclick");

        if (dy != null) {
            Map<String, String> map = new HashMap<>(16);
            String filerule = dy.getString(FILERULE);
            String sheetrule = dy.getString(SHEETRULE);
            String joiner = dy.getString(CONNECT_STR);
            String sheetjoiner = dy.getString("sheetconnectstr");
            // A stored rule is a byte-serialized list of rule numbers; an empty one falls back to
            // the defaults, e.g. file rule "yearname_periodname_orgnumber" and sheet rule
            // "reportname".
            List<String> filerules = StringUtils.isEmpty(filerule) ? fileDefaultRuleNumbers : (List<String>)deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? sheetDefaultRuleNumbers : (List<String>)deSerializedBytes(sheetrule);
            // Defaults are joined with "_" (file) or "" (sheet); saved rules use the saved joiners
            // instead.
            map.put(FILERULE, StringUtils.isEmpty(filerule) ? String.join("_", fileDefaultRuleNumbers) : String.join(joiner, filerules));
            map.put(SHEETRULE, StringUtils.isEmpty(sheetrule) ? String.join("", sheetDefaultRuleNumbers) : String.join(sheetjoiner, sheetrules));
            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put(FILERULESELECT, toByteSerialized(filerules));
            map.put(SHEETRULESELECT, toByteSerialized(sheetrules));
            map.put(CONNECT_STR, joiner);
            map.put("sheetconnectstr", sheetjoiner);
            this.getPageCache().put(map);
            this.getModel().beginInit();
            this.getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            // Labels and the cached click texts must agree: each shows the saved name only when a
            // rule exists, otherwise the localized default text.
            fileclicklabel.setText(StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("sheetname"));
            this.getPageCache().put(SHEET_CLICK, StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("sheetname"));
            this.getPageCache().put(FILE_CLICK, StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("filename"));
            this.getModel().endInit();
        } else {
            fileclicklabel.setText(ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            sheetclicklabel.setText(ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            this.getPageCache().put(FILERULE, String.join("_", fileDefaultRuleNumbers));
            this.getPageCache().put(SHEETRULE, String.join("", sheetDefaultRuleNumbers));
            this.getPageCache().put("fileruletxt", "");
            this.getPageCache().put("sheetruletxt", "");
            this.getPageCache().put(FILERULESELECT, toByteSerialized(fileDefaultRuleNumbers));
            this.getPageCache().put(SHEETRULESELECT, toByteSerialized(sheetDefaultRuleNumbers));
        }
    }

}
