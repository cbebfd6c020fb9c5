/*
 * Drives a batch-export form for inter-company trade working-paper templates: the user picks a
 * scenario, a year/period range, a consolidation scheme, a set of templates, a set of organisation
 * or defined-property members, and naming rules for the output files and sheets. The form settings
 * are saved and reloaded as per-user or shared export plans, and the naming rules are kept as
 * separate rule records tied to a plan. The page cache is the shared state between the handlers,
 * under keys such as planId, planDetailId, ruleId, the rule strings and the joiners. On export,
 * exportExcel checks the input, expands the year-period pairs and the permitted organisations, and
 * copies the settings into fields. It then passes the plugin to IntrReportMultiExportService,
 * which is serialized into a realtime background job. The job's close callback turns the returned
 * URLs into client downloads, and it does so at most once per export.
 */
package kd.fi.bcm.formplugin.innertrade.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;

/**
 * 内部交易报表批量导出插件
 */
public class IntrReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Separator constant. The year-period keys built in initAllFYPeriodPair use the same "|"
     * character, but they write it as a literal.
     */
    protected static final String SPLITSTR = "|";
    /**
     * This key is used three ways: as the page-cache key for the joined sheet rule numbers, as the
     * field name on the naming-rule entity, and as the cacheKey passed to saveFileNameRule.
     * Appending "txt" gives "sheetruletxt", the cache key for the sheet's fixed text.
     */
    protected static final String SHEETRULE = "sheetrule";
    /**
     * File-side counterpart of SHEETRULE. "filerule" + "txt" gives "fileruletxt", which is where
     * setClickLable stores the file's fixed text.
     */
    protected static final String FILERULE = "filerule";
    /**
     * Page-cache key for the sheet rule number list, serialized with toByteSerialized.
     * showFileSheetNameRuleView hands it to the rule dialog as defaultruleselect.
     */
    protected static final String SHEETRULESELECT = "sheetruleselect";
    protected static final String FILERULESELECT = "fileruleselect";
    protected static final String START_YEAR = "startyear";
    protected static final String END_YEAR = "endyear";
    /**
     * onGetControl sets this to whichever period F7 (startperiod or endperiod) was requested last,
     * and getPeriodLogo returns it to the base plugin.
     */
    protected String periodKey = "startperiod";
    /**
     * Each of these keys is registered in initialize as a single-member F7 with the LEAF type.
     */
    protected static final List<String> dimKeys = Lists.newArrayList("scenario", START_YEAR, "startperiod", END_YEAR,
            "endperiod");
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String ORG_NUMBER = "org_number";
    protected static final String SHEET_CLICK = "sheetclick";
    protected static final String FILE_CLICK = "fileclick";
    protected static final String CONNECT_STR = "connectstr";
    protected static final String TEMPLATE_ENTRY = "intrtemplateentry";
    /**
     * Page-cache marker that taskCompleteCallback sets before it acts. Repeated close callbacks
     * for the same finished job therefore do not start the download again. exportExcel clears it
     * at the start of each export.
     */
    private static final String DOWNLOADED = "downloaded";
    protected static final String FILETYPE = "filetype";
    protected static final String DEFINEDPROP_NUMBER = "definedprop_number";

    // 数据单位
    protected int viewDataunit = 0;
    // 小数位数
    protected Integer scale = null;
    // excel导出方式
    protected String excelfiletype;
    // 所有的财年期间组合
    protected List<FYPeriodPair> fyPeriodPairs;
    /**
     * This group of fields and the naming-rule strings below are copied from the model and the
     * page cache in exportExcel. The copy happens just before the plugin itself is handed to
     * IntrReportMultiExportService.
     */
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection effectTmpls;
    protected DynamicObjectCollection effectOrgs;
    // 导出文件类型 0=xls 3=xlsx
    protected String filetype = "3";
    // 文件命名规则
    protected String fileruleStr = null;
    // sheet命名规则
    protected String sheetruleStr = null;
    /**
     * Fixed text for file names, copied from the fileruletxt cache key in exportExcel; sheettxt
     * comes from sheetruletxt in the same way.
     */
    protected String filetxt = null;
    protected String sheettxt = null;
    protected DynamicObject scene;
    /**
     * These are the fallback rule lists when no rule record exists. Joined, they give "reportname"
     * for sheets (joined with "") and "yearname_periodname_orgnumber" for files (joined with "_").
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

    // 压缩包下载标记
    public boolean isPackDownload = false;

    // 文件类型
    protected static final Map<String, String> fileTypeMap;
    static {
        // A LinkedHashMap keeps insertion order, so loadFileTypeCombo always lists "0" before "3".
        fileTypeMap = new LinkedHashMap<>(3);
        fileTypeMap.put("0", ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)",
                "ReportMultiExportPlugin_42", "fi-bcm-formplugin", new Object[0]));
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)",
                "ReportMultiExportPlugin_43", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two naming labels and the confirm button are routed to click. Toolbar items are
        // routed to itemClick.
        this.addClickListeners(SHEET_CLICK, "fileclick", "bar_confirm");
        this.addItemClickListeners("toolbarap");

        BasedataEdit edit = (BasedataEdit) this.getView().getControl("cslscheme");
        // Before the consolidation-scheme picker opens, its list filter is replaced so that the
        // scheme numbered DefaultRateScheme is not offered.
        edit.addBeforeF7SelectListener((evt) -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qf = new QFilter("number", "!=", "DefaultRateScheme");
            listShowParameter.getListFilterParameter().setFilter(qf);
        });
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers a SpreadDataModel bound to this plugin as the view's ISpreadAction service.
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Marks every key in dimKeys with SingleF7TypeEnum.LEAF. The map is then handed to
        // initSingleMemberF7, which is inherited from the base plugin.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        // 初始化维度成员F7控件
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is cached as text under KEY_MODEL_ID so later requests on this page can
        // read it without the model value.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        getModel().setValue(MODEL, getModelId());

        // When the caller passes selecttemplate, the caller's templates and organisations are used
        // and no saved plan is loaded.
        Object selecttemplate = this.getView().getFormShowParameter().getCustomParam("selecttemplate");
        // 自动打开
        if (selecttemplate != null) {
            initSelectTemplate();
        } else {
            DynamicObject defaultPlan = null;
            // 当前模型 + 默认方案 + 个人
            QFilter filter = new QFilter(MODEL, "=", getModelId());
            filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
            filter.and(new QFilter("exporttype", "=", "2"));
            // Looks up the current user's own default plan first. The trailing 1 caps the load at
            // one record.
            DynamicObject[] defaultPlans = BusinessDataServiceHelper.load("bcm_batchexportplan", "id,user.id,plan",
                    new QFilter[] { filter, new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())) },
                    null, 1);
            if (defaultPlans != null && defaultPlans.length > 0) {
                defaultPlan = defaultPlans[0];
            }

            if (defaultPlan == null) {// 再按 共享 查找
                // If the user has no default plan, the first shared plan (applicationscope "2") of
                // this model is taken, whoever owns it.
                DynamicObject[] otherPlan = BusinessDataServiceHelper.load("bcm_batchexportplan", "id,user.id,plan",
                        new QFilter[] { filter, new QFilter("applicationscope", "=", "2") }, null, 1);
                if (otherPlan != null && otherPlan.length > 0) {
                    defaultPlan = otherPlan[0];
                }
            }
            // 有默认方案
            if (defaultPlan != null) {
                // planId holds the plan master record. planDetailId, cached in initData, holds the
                // detail record that the master's plan field points to; saves and updates go to
                // that detail.
                getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
                String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
                initData(planDetailId);
                this.getView().updateView();
            } else {
                // 初始模板体系、组织等数据
                initSelectTemplate();
            }
        }
    }

    /**
     * Fallback setup when no plan applies. It applies the caller's parameters, sets dataunit to
     * '0', locks scale, fills the grids from the custom parameters and restores the naming rule.
     */
    private void initSelectTemplate() {
        initFilterControl();
        this.getModel().setValue("dataunit", '0');
        this.getView().setEnable(false, "scale");
        initEntry();
        bindUserSelectData();
    }

    // 填充方案数据
    private void initData(String planDetailId) {
        // initDataModel applies the caller's scheme, scenario, year and period first. From the
        // plan detail only cslscheme is written back afterwards, so years, periods and scenario
        // stay as the caller passed them.
        initDataModel();
        // 方案子表id,便于直接更改保存
        getPageCache().put("planDetailId", planDetailId);
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        model.setValue("currentplan", dynamicObject.get("name"));
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        model.setValue("dataunit", dynamicObject.get("dataunit"));
        model.setValue("scale", dynamicObject.get("scale"));
        // The stored boolean is mapped onto the radio group: true becomes "1" (deal with scale)
        // and false becomes "2". isDealScale reads the group back the same way.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("cslscheme", dynamicObject.get("cslscheme"));
        // The scale field is editable only when the plan deals with scale, which matches what
        // propertyChanged does when the group changes.
        this.getView().setEnable(dynamicObject.getBoolean("isdealscale"), "scale");
        bindUserSelectData();

        DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection(TEMPLATE_ENTRY);
        DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);
        // Rows whose reference field is empty are dropped first, so bindEntry never copies blank
        // rows into the grids.
        checkData(reportEntry);
        checkData(orgEntry);
        bindEntry(dynamicObject, TEMPLATE_ENTRY, "intr_template_number");
        bindEntry(dynamicObject, ORG_ENTRY, ORG_NUMBER);
    }

    /**
     * Identifies the entry by the properties of its row type. Template rows need
     * intr_template_number. Organisation rows are kept if either org_number or definedprop_number
     * is set. Any other row type is left untouched.
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        if (reportEntry == null || reportEntry.isEmpty()) {
            return;
        }
        if (reportEntry.getDynamicObjectType().getProperties().containsKey("intr_template_number")) {
            // Uses the iterator's remove so that rows can be dropped while walking the collection.
            Iterator<DynamicObject> it = reportEntry.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                if (dy.get("intr_template_number") == null) {
                    it.remove();
                }
            }
        } else if (reportEntry.getDynamicObjectType().getProperties().containsKey(ORG_NUMBER)) {
            Iterator<DynamicObject> it = reportEntry.iterator();
            while (it.hasNext()) {
                DynamicObject dy = it.next();
                if (dy.get(ORG_NUMBER) == null && dy.get(DEFINEDPROP_NUMBER) == null) {
                    it.remove();
                }
            }
        }
    }

    private void initDataModel() {
        // Maps each period/year F7 key to its dimension number; scenario maps to the literal
        // "scenario". The map is stored serialized under f7Key2Dim.
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put(START_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put(END_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");

        // Each custom parameter is applied only when it arrived as a Long. Missing or differently
        // typed values leave the field as it is.
        if (cslSchemeId instanceof Long) {
            this.getModel().setValue("cslscheme", cslSchemeId);
        }

        if (sceneId instanceof Long) {
            this.getModel().setValue("scenario", sceneId);
        }

        // A single year or period parameter fills both ends of the range, which gives a one-period
        // export by default.
        if (yearId instanceof Long) {
            this.getModel().setValue(START_YEAR, yearId);
            this.getModel().setValue(END_YEAR, yearId);
        }

        if (periodId instanceof Long) {
            this.getModel().setValue("startperiod", periodId);
            this.getModel().setValue("endperiod", periodId);
        }
    }

    private boolean isDealScale() {
        String key = (String) getModel().getValue("isdealscalegroup");
        return "1".equals(key);
    }

    /**
     * Replaces the grid's rows with the plan's rows, in the same order. Rows are created in one
     * batch and filled by index inside beginInit/endInit. initShowFiledControl then derives the
     * display columns for organisation rows. If the plan has no rows, the grid is only cleared.
     */
    private void bindEntry(DynamicObject dynamicObject, String entryName, String entryNumber) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        // 清除entry数据
        model.deleteEntryData(entryName);
        if (entryNews.size() > 0) {
            model.beginInit();
            // 根据方案创建行数
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            for (int j = 0; j < entryNews.size(); j++) {
                // 设置表格子单据体的值
                model.setValue(entryNumber, entryNews.get(j).get(entryNumber), j);
                // Only the organisation entry carries membrange and the defined-property
                // reference; only the template entry carries the defined number and name.
                if (ORG_ENTRY.equals(entryName)) {
                    model.setValue("membrange", entryNews.get(j).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, entryNews.get(j).get(DEFINEDPROP_NUMBER), j);
                } else if (TEMPLATE_ENTRY.equals(entryName)) {
                    model.setValue("intr_definednumber", entryNews.get(j).get("intr_definednumber"), j);
                    model.setValue("intr_definedname", entryNews.get(j).get("intr_definedname"), j);
                }
            }
            model.endInit();
            initShowFiledControl();
            this.getView().updateView(entryName);
        }
    }

    /**
     * Restores the naming rule into the page cache and the two labels. A cached ruleId takes
     * priority. Otherwise the rule is looked up by user and plan detail, where -1 stands for "no
     * plan yet", which is the value saveFileNameRule stores before a plan exists.
     */
    public void bindUserSelectData() {
        // 按用户和方案查询文件命名规则
        String userId = RequestContext.getOrCreate().getUserId();
        // 方案子表id ,为了打开个人方案
        String planDetailId = getPageCache().get("planDetailId");
        // 当前规则所属id id,为了编辑唯一规则,更改|修改规则数据
        String ruleId = getPageCache().get("ruleId");
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule",
                    "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan",
                            new QFilter[] { filter });
        } else {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
        Label fileclicklabel = this.getView().getControl(FILE_CLICK);
        if (dy != null) {
            Map<String, String> map = new HashMap<>(16);
            String filerule = dy.getString("filerule");
            String sheetrule = dy.getString(SHEETRULE);
            String joiner = dy.getString(CONNECT_STR);
            String sheetjoiner = dy.getString("sheetconnectstr");
            // Stored rules are serialized lists and are decoded here. For example,
            // ["orgnumber","reportname"] with connectstr "-" is cached under filerule as
            // "orgnumber-reportname".
            List<String> filerules = StringUtils.isEmpty(filerule) ? this.fileDefaultRuleNumbers
                    : (List<String>) deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? this.sheetDefaultRuleNumbers
                    : (List<String>) deSerializedBytes(sheetrule);
            map.put(FILERULE, StringUtils.isEmpty(filerule) ? String.join("_", this.fileDefaultRuleNumbers)
                    : String.join(joiner, filerules));
            map.put(SHEETRULE, StringUtils.isEmpty(sheetrule) ? String.join("", this.sheetDefaultRuleNumbers)
                    : String.join(sheetjoiner, sheetrules));// sheet名称
            // A missing fixed text is cached as an empty string, so later readers of fileruletxt
            // and sheetruletxt get "" rather than null.
            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt",
                    StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put(FILERULESELECT, toByteSerialized(filerules));
            map.put(SHEETRULESELECT, toByteSerialized(sheetrules));
            map.put(CONNECT_STR, joiner);
            map.put("sheetconnectstr", sheetjoiner);
            getPageCache().put(map);
            // Wrapped in beginInit/endInit so that setting excelfiletype counts as initialization.
            // propertyChanged for this field would otherwise run setLabelName, which replaces and
            // saves the default rules over the rule just loaded.
            getModel().beginInit();
            // excel文件类型
            getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            // Labels and the sheetclick/fileclick cache keys show the stored display names. When
            // the rule side is empty, they fall back to the localized default names that match the
            // default rule lists.
            fileclicklabel.setText(StringUtils.isEmpty(filerule)
                    ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0",
                            FI_BCM_FORMPLUGIN, new Object[0])
                    : dy.getString("filename"));
            sheetclicklabel
                    .setText(StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1",
                            FI_BCM_FORMPLUGIN, new Object[0]) : dy.getString("sheetname"));
            getPageCache()
                    .put(SHEET_CLICK,
                            StringUtils.isEmpty(sheetrule)
                                    ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN,
                                            new Object[0])
                                    : dy.getString("sheetname"));
            getPageCache()
                    .put(FILE_CLICK,
                            StringUtils.isEmpty(filerule)
                                    ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0",
                                            FI_BCM_FORMPLUGIN, new Object[0])
                                    : dy.getString("filename"));
            getModel().endInit();
        } else {// 表单规则名称
            fileclicklabel
                    .setText(ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN,
                            new Object[0]));
            sheetclicklabel.setText(
                    ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            getPageCache().put(FILERULE, String.join("_", this.fileDefaultRuleNumbers));
            getPageCache().put(SHEETRULE, String.join("", this.sheetDefaultRuleNumbers));
            getPageCache().put("fileruletxt", "");
            getPageCache().put("sheetruletxt", "");
            getPageCache().put(FILERULESELECT, toByteSerialized(this.fileDefaultRuleNumbers));
            getPageCache().put(SHEETRULESELECT, toByteSerialized(this.sheetDefaultRuleNumbers));
        }
    }

    // 根据传入的模板和组织初始化子表
    public void initEntry() {
        Object selecttemplate = this.getView().getFormShowParameter().getCustomParam("selecttemplate");
        if (selecttemplate != null) {
            Object[] tempIds = ((JSONArray) selecttemplate).toArray();
            if (tempIds.length > 0) {
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate",
                        "number,name,templatecatalog.name", new QFilter[] { new QFilter("id", "in", tempIds) });

                Map<Object, DynamicObject> sortMap = new LinkedHashMap<Object, DynamicObject>(16);
                for (Object id : tempIds) { // 按传入顺序排列
                    sortMap.put(id, map.get(id));
                }
                EntryGrid reportEntryGrid = (EntryGrid) this.getView().getControl(TEMPLATE_ENTRY);
                reportEntryGrid.getModel().deleteEntryData(TEMPLATE_ENTRY);
                // Rows are created first. initEntryModel is then called with a null index array,
                // so it fills rows 0 to size-1 with the base data only.
                reportEntryGrid.getModel().batchCreateNewEntryRow(TEMPLATE_ENTRY, sortMap.size());
                initEntryModel("intr_template_number", reportEntryGrid, sortMap.size(), sortMap, null);
            }
        }

        Object orgStr = this.getView().getFormShowParameter().getCustomParam("org");
        if (orgStr != null) {
            // The JSON array is converted to Long[] so the ids can be passed to the "in" filter of
            // getBaseOrgMap.
            Long[] orgIds = ((JSONArray) orgStr).toArray(new Long[0]);
            if (orgIds.length > 0) {
                Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
                EntryGrid orgEntryGrid = (EntryGrid) this.getView().getControl(ORG_ENTRY);
                orgEntryGrid.getModel().deleteEntryData(ORG_ENTRY);
                orgEntryGrid.getModel().batchCreateNewEntryRow(ORG_ENTRY, orgMap.size());
                initEntryModel(ORG_NUMBER, orgEntryGrid, orgMap.size(), orgMap, null);
                // Organisation rows need their display columns (number, name, type, currency), and
                // initShowFiledControl derives them from the references just set.
                initShowFiledControl();
                this.getView().updateView(ORG_ENTRY);
            }
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
        String selectField = "number,name,isleaf,currency.number";
        return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField,
                new QFilter[] { new QFilter("id", "in", ids) });
    }

    public void initFilterControl() {// 过滤控件初始化
        this.initDataModel();
        // setCheckbox writes pack_download only if the form's entity has that field.
        this.setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Remembers the last period control the client asked for, so getPeriodLogo tells the base
        // plugin which period F7 is active.
        if (key.equals("startperiod") || key.equals("endperiod")) {
            periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";
        switch (key) {
        // 批量导出
        case "bar_confirm":
            // dataunit is read as text and parsed, so the field must hold a numeric string. scale
            // is taken only when the scale group is "1".
            viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());
            boolean isDealScale = isDealScale();
            scale = isDealScale ? ((BigDecimal) this.getModel().getValue("scale")).intValue() : null;
            exportExcel();
            IFormView parentView = this.getView().getParentView();
            // An operation log entry is written only when this form is bcm_reportlistmultiprint
            // and a parent view exists. The log goes to the parent.
            if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(),
                        OpItemEnum.PRINTSUCCESS.getName(), getModelId());
            }
            break;
        // 保存方案
        case "bar_plansave":
            // checkData only requires a model. Without one, an error notification is shown and
            // nothing is saved.
            if (!this.checkData()) {
                return;
            }
            planDeatilId = getPageCache().get("planDetailId");
            // A plan detail is already open, so it is overwritten in place. On a first save,
            // getNewPlanDetailId inserts a new detail first, because the plan form needs the
            // detail id.
            if (planDeatilId != null) { // 打开个人方案覆写
                updatePlan(planDeatilId);
            } else {// 首次保存
                planDeatilId = getNewPlanDetailId();
            }
            openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);// 方案子表id
            break;
        // 方案另存
        case "bar_plansaveas":
            if (!this.checkData()) {
                return;
            }
            // Save-as always inserts a new detail record. The plan form is then opened in ADDNEW
            // status, so a new master record is created around it.
            planDeatilId = getNewPlanDetailId();
            openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
            break;
        // 打开方案
        case "bar_planlist":
            if (!this.checkData()) {
                return;
            }
            // 进入子表 维护方案名称 ；选一个显示在方案
            this.openListShowView("bcm_planlist", "bar_planlist");
            break;
        // Opens the list of earlier export results. The list is restricted to this model, to
        // records the current user created, and to the INTR export source index written as a
        // string.
        case "bar_download":
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bcm_exporturllist");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(true);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("modelId", getModelId());
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter(MODEL, "=", getModelId()));
            filters.add(new QFilter("creater", "=", getUserId()));
            int type = ExportPageSourceEnum.INTR.getIndex();
            filters.add(new QFilter("type", "=", Integer.toString(type)));
            showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
            showParameter.getListFilterParameter().setQFilters(filters);
            this.getView().showForm(showParameter);
            break;
        default:
            break;
        }
    }

    /**
     * Inserts a new plan detail from the current form and caches its id. A rule saved while no
     * plan existed (plan -1, id in ruleId) is re-pointed to the new detail, and ruleId is dropped
     * so later lookups go by user and plan. Without a pending rule, setLabelName stores the
     * default rules for the current Excel type under the new plan.
     */
    private String getNewPlanDetailId() {
        String planDetailId = savePlan();
        getPageCache().put("planDetailId", planDetailId);
        // 绑定 新增 规则到方案
        String ruleId = getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule"); // 查询规则
            if (dynamicObject != null) {
                dynamicObject.set("plan", planDetailId);
                SaveServiceHelper.update(dynamicObject);
                getPageCache().remove("ruleId");
            }
        } else {
            setLabelName(String.valueOf(getModel().getValue("excelfiletype")));
        }
        return planDetailId;
    }

    /**
     * Only the model field is checked; an empty template or organisation grid still passes.
     */
    private boolean checkData() {
        boolean result = true;
        DynamicObject obj = (DynamicObject) this.getModel().getValue(MODEL);
        if (obj == null) {
            result = false;
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择体系", "ReportMultiExportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        return result;
    }

    /**
     * Opens the plan master form modally. It passes the detail id, the current user, exporttype
     * "2" and an isSave flag ("1" for save, "0" for save-as), and the close callback reports back
     * under actionId.
     */
    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCustomParam(MODEL, getModelId());
        formShowParameter.setCustomParam("planDeatilId", planDeatilId); // 新建方案
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", "2");// 导出内部交易抵销底稿
        formShowParameter.setCustomParam("actionSign", "intr");
        formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
        case "bar_plansave":
            // With a cached planId whose master record still exists, the form opens that record
            // for editing. Otherwise it opens in ADDNEW status.
            Object planId = getPageCache().get("planId");// 方案id
            boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
            if (flag) {
                formShowParameter.setPkId(planId);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("status", OperationStatus.EDIT);
            } else {
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
            }
            break;
        case "bar_plansaveas":
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
            break;
        default:
            break;
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the plan list with the currently selected master planId. On close, closedCallBack
     * (bar_planlist) loads whichever detail was chosen.
     */
    private void openListShowView(String formId, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.setCustomParam(MODEL, getModelId());
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("planId", getPageCache().get("planId")); // 当前选中的方案主表id
        formShowParameter.setCustomParam("exporttype", "2");// 导出内部交易抵销底稿
        formShowParameter.setCustomParam("actionSign", "intr");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    // 子单据体填值准备
    private DynamicObject getBatchExportPlanDetail() {
        IDataModel model = this.getModel();
        // 子单据体
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("name", "examplecorp");
        dynamicObject.set("status", "A");
        dynamicObject.set("enable", "1");
        dynamicObject.set(START_YEAR, model.getValue(START_YEAR));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set(END_YEAR, model.getValue(END_YEAR));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));

        dynamicObject.set("sheetname", getPageCache().get(SHEET_CLICK));// 规则名称
        dynamicObject.set("filename", getPageCache().get(FILE_CLICK));// 规则名称

        DynamicObjectCollection reportEntry = model.getEntryEntity(TEMPLATE_ENTRY);
        DynamicObjectCollection orgEntry = model.getEntryEntity(ORG_ENTRY);
        buildEntry(dynamicObject, reportEntry, TEMPLATE_ENTRY, "intr_template_number");
        buildEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);
        return dynamicObject;
    }

    /**
     * Appends a new entry object for each grid row, built from the detail collection's row type.
     * The reference, seq and entry-specific columns are copied. An empty grid adds nothing.
     */
    private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName,
            String entryNumber) {
        // 遍历组装子表数据
        if (entryEntity.size() > 0) {
            DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
            for (DynamicObject obj : entryEntity) {
                DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
                entryObj.set(entryNumber, obj.get(entryNumber));
                entryObj.set("seq", obj.get("seq"));
                if (ORG_ENTRY.equals(entryName)) {
                    entryObj.set("membrange", obj.get("membrange"));
                    entryObj.set(DEFINEDPROP_NUMBER, obj.get(DEFINEDPROP_NUMBER));
                } else if (TEMPLATE_ENTRY.equals(entryName)) {
                    entryObj.set("intr_definednumber", obj.get("intr_definednumber"));
                    entryObj.set("intr_definedname", obj.get("intr_definedname"));
                }
                reportEntryNews.add(entryObj);
            }
        }
    }

    /**
     * Saves the new detail and returns its primary key as text, or null if the save returns no
     * objects.
     */
    private String savePlan() {
        // 子单据体
        String id = null;
        DynamicObject obj = getBatchExportPlanDetail();
        // 保存
        DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[] { obj });
        int len = ids.length;
        if (len > 0) {
            id = String.valueOf(ids[0].getPkValue());
        }
        return id;
    }

    /**
     * Overwrites the stored detail with the form's current values. The ids of the detail's
     * existing template and organisation rows are queried and deleted before buildEntry appends
     * the grid rows, and the detail is then saved once.
     */
    private void updatePlan(String planDetailId) {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set(START_YEAR, model.getValue(START_YEAR));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set(END_YEAR, model.getValue(END_YEAR));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));
        dynamicObject.set("sheetname", getPageCache().get(SHEET_CLICK));
        dynamicObject.set("filename", getPageCache().get(FILE_CLICK));

        DynamicObjectCollection reportEntry = model.getEntryEntity(TEMPLATE_ENTRY);
        DynamicObjectCollection orgEntry = model.getEntryEntity(ORG_ENTRY);
        QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
        // The query returns one row per template entry row of this detail, and each is reduced to
        // the entry id used for deletion.
        List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "intrtemplateentry.id", new QFilter[] { filters }).stream().map(id -> id.get("intrtemplateentry.id")).collect(Collectors.toList());
        if (entryIds.size() > 0) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("intrtemplateentry").getDynamicObjectType(), entryIds.toArray());
        }
        buildEntry(dynamicObject, reportEntry, TEMPLATE_ENTRY, "intr_template_number");

        List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[] { filters }).stream().map(id -> id.get("orgentry.id")).collect(Collectors.toList());
        if (orgEntryIds.size() > 0) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
        }
        buildEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);
        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if ("reportnewentry".equals(operateKey)) {
                showMultiF7("bcm_papertemplate", "reportnewentry");
            } else if ("orgnewentry".equals(operateKey)) {
                showSelectOrgView();
            }
        }
    }

    /**
     * Opens the multi-member picker for the entity dimension. The current organisation rows are
     * passed as JSON so the dialog starts with them, together with the chosen scheme id, a
     * serialized non-leaf filter and two allowed range scopes. The result returns under
     * selectmember.
     */
    private void showSelectOrgView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = getOrgList();
        if (orgList != null) {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        } else {
            // With no rows, an empty JSON array is sent so the dialog always receives an Entity
            // parameter.
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }

        Object cslscheme = this.getModel().getValue("cslscheme");
        if (cslscheme != null) {
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
        }

        formShowParameter.setCustomParam("customFilter", new QFilter("isleaf", "=", false).toSerializedString());

        formShowParameter.setCustomParam("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { RangeEnum.VALUE_10.getValue(),
                RangeEnum.VALUE_110.getValue() }));
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Converts the organisation grid into maps for the member picker. The first row decides the
     * mode: if it has an org reference, every row is read as an organisation; otherwise every row
     * is read as a defined-property value and also carries its property id as pid. An empty grid
     * returns null.
     */
    private List<Map<String, String>> getOrgList() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("orgentry");
        if (entryEntity.size() > 0) {
            List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
            if (entryEntity.get(0).get(ORG_NUMBER) != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put(NUMBER, object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put(NUMBER, object.getString(NUMBER));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject(DEFINEDPROP_NUMBER).getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        }
        return null;
    }

    /**
     * Opens a multi-select list of inter-company templates, with the grid's current templates
     * preselected. The candidates pass a filter chain (scene, enabled status, trade records for
     * the scene, read/write permission for the user). Only the highest version in each template
     * group is offered.
     */
    private void showMultiF7(String entityForm, String closeCallbackkey) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entityForm);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TEMPLATE_ENTRY);
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong("intr_template_number_id"));
        }
        param.setSelectedRows(ids.toArray());

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter(MODEL, "=", getModelId()));
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("scenario");
        PaperTmplChainFilter tmplFilter = new PaperTmplChainFilter(getModelId(), PaperTemplateTypeEnum.INNERTRADE,
                true);
        tmplFilter.addFilter(new SceneFilter(sceneId)) // 按场景过滤
                .addFilter(new StatusFilter(true)) // 模板有效
                .addFilter(new IntrRecordAddition(null, sceneId)).addFilter(new ReadOrWriteAuthFilter(getUserId()));// 有交易记录且有权限

        // When the chain yields no ids, the filter "1" = 0 matches nothing, so the list opens
        // empty rather than unfiltered.
        Collection<Long> tmpls = tmplFilter.doFilter(null); // 过滤符合的模板id
        if (CollectionUtils.isEmpty(tmpls)) {
            filters.add(new QFilter("1", "=", 0));
        } else { // 取版本
            // Rows come back ordered by versionnumber descending, and the merge function keeps the
            // first value per group. For example, group G with version 3 (id 30) and version 2 (id
            // 20) maps to 30.
            Map<String, Long> valueMaps = QueryServiceHelper.query("bcm_papertemplate", "group, id", new QFilter[] {
                    new QFilter("id", "in", tmpls) }, "versionnumber desc")// 按版本号倒序取最大的版本
                    .stream().collect(Collectors.toMap(k -> k.getString("group"), v -> v.getLong("id"), (e1, e2) -> e1));
            filters.add(new QFilter("id", "in", valueMaps.values()));
        }
        listFilter.setQFilters(filters);
        param.setListFilterParameter(listFilter);
        param.setSearchKeyword(NUMBER);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setSelectedEntity("bcm_papertemplate");
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        param.setCaption(ResManager.loadKDString("内部交易抵销底稿列表", "IntrReportMultiExportPlugin_3", FI_BCM_FORMPLUGIN,
                new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("reportnewentry".equals(actionKey)) {
            fillBackReportEntrys(e);
        } else if ("orgnewentry".equals(actionKey)) {
            setEntryGrid(e, ORG_ENTRY, "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)) {
            fillBackOrgEntrys(e);
        } else if (SHEET_CLICK.equals(actionKey)) {
            setClickLable(e, SHEET_CLICK, SHEETRULE);
        } else if (FILE_CLICK.equals(actionKey)) {
            setClickLable(e, FILE_CLICK, FILERULE);
        } else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            // planDetailId was cached before the plan form opened, either by getNewPlanDetailId or
            // as the open plan that updatePlan overwrote. The detail is reloaded here to show its
            // name in currentplan.
            String planDetailId = getPageCache().get("planDetailId");
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // A null result means the plan form closed without returning data, so nothing is
            // refreshed.
            if (returnData == null) {
                return;
            }
            String planId = String.valueOf(returnData.get("planId"));
            if (planId != null) {
                getPageCache().put("planId", planId);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
            getModel().setValue("currentplan", dynamicObject.getString("name"));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if ("bar_planlist".equals(actionKey)) {
            // The chosen plan's master id is cached. If a naming rule is bound to the chosen
            // detail, its id is cached so that bindUserSelectData, called inside initData, loads
            // that rule.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                getPageCache().put("planId", String.valueOf(planId));
                if (planId != null) {
                    DynamicObject planDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id",
                            new QFilter[] { new QFilter("plan", "=", planDetailId) });
                    if (planDy != null) {
                        getPageCache().put("ruleId", planDy.getString("id"));
                    }
                }
                this.initData(String.valueOf(planDetailId));
                getView().updateView();
            }
        } else if ("taskcloseback".equals(actionKey)) {
            taskCompleteCallback(e);
        }
    }

    // 开始任务后，任务完成的回调
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // 任务公共信息，是否运行结束，如执行完，则下载文件
                    if (taskInfo.isTaskEnd() && getPageCache().get(DOWNLOADED) == null) {
                        // 获取任务执行数据
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                        // 获取下载地址
                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String) dataObj.get("message");
                        // The marker is set before any action, so a second callback for the same
                        // job exits early.
                        getPageCache().put(DOWNLOADED, "1");
                        // A non-empty message is logged as a failed export and shown as a tip. Any
                        // URLs returned are still downloaded afterwards.
                        if (StringUtils.isNotEmpty(message)) {
                            writeLog(OpItemEnum.EXPORT.getName(),
                                    OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
                            this.getView().showTipNotification(message);
                        } else {
                            writeLog(OpItemEnum.EXPORT.getName(),
                                    OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
                        }
                        if (urls != null && urls.size() > 0) {
                            // 添加下载操作，触发下载
                            for (Object o : urls.toArray()) {
                                this.getView().getService(IClientViewProxy.class)
                                        .addAction("download", o.toString());
                            }
                        } else {
                            // No URLs and no message means the job found nothing to export, and
                            // the user is told to check the settings.
                            if (StringUtils.isEmpty(message)) {
                                this.getView().showTipNotification(ResManager.loadKDString(
                                        "没有找到可导出的报表数据，请检查导出设置。", "IntrReportMultiExportPlugin_4",
                                        FI_BCM_FORMPLUGIN, new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole template grid with the selection, in the selection's order. Rows are
     * created for every selected id but are filled from the top only for ids that the cache load
     * returned, with i counting the filled rows.
     */
    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            QFBuilder qf = new QFBuilder("id", "in", ids);
            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate",
                    "name,templatecatalog.name", qf.toArray());
            int newSize = ids.size();

            getModel().deleteEntryData(TEMPLATE_ENTRY);
            if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
                int[] rows = getModel().batchCreateNewEntryRow(TEMPLATE_ENTRY, newSize);
                int i = 0;
                for (Long id : ids) {
                    DynamicObject object = id2newDys.get(id);
                    if (object != null) {
                        getModel().setValue("intr_template_number", object, rows[i]);
                        i++;
                    }
                }
                this.getView().updateView(TEMPLATE_ENTRY);
            }
        }
    }

    /**
     * The picker's first row decides the mode. A blank pid1 means organisation members; a
     * non-blank pid1 means defined-property values. Either path rebuilds the grid, and
     * initShowFiledControl then recomputes the display columns.
     */
    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc == null || newdoc.isEmpty()) {
                return;
            }
            Object pid1 = newdoc.get(0).get("pid1");
            if (org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString())) {
                fillBackOrgProp(newdoc);
            } else {
                fillBackDefinedProp(newdoc);
            }
            initShowFiledControl();
        }
    }

    /**
     * Replaces the organisation grid with the picked members. mid1 is the member id and
     * filltypevalue1 its range, written into membrange. Collectors.toMap throws
     * IllegalStateException if the same mid1 occurs twice in the result.
     */
    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "number,name,isleaf,currency.number", qf.toArray());
        int newSize = ids.size();

        getModel().deleteEntryData(ORG_ENTRY);
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    // The reference and its _id column are both set, so getOrgList and
                    // getEffectOrgs can read org_number_id directly.
                    getModel().setValue(ORG_NUMBER, object, rows[i]);
                    getModel().setValue("org_number_id", object.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView(ORG_ENTRY);
        }
    }

    /**
     * Same flow as fillBackOrgProp, but the rows reference defined-property values, loaded
     * together with their property number and name, and the reference goes into
     * definedprop_number.
     */
    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
                "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();

        getModel().deleteEntryData(ORG_ENTRY);
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    getModel().setValue(DEFINEDPROP_NUMBER, object, rows[i]);
                    getModel().setValue("definedprop_number_id", object.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView(ORG_ENTRY);
        }
    }

    /**
     * Derives the display columns of every organisation row. Organisation rows get the member's
     * number, name and currency, basetype "0", and an editable range. Defined-property rows get
     * "property:value" texts, basetype "1", currency "-", and a locked range. getEffectOrgs relies
     * on basetype to tell the two row kinds apart.
     */
    private void initShowFiledControl() {
        DynamicObjectCollection doc = getModel().getEntryEntity(ORG_ENTRY);
        int count = getModel().getEntryRowCount(ORG_ENTRY);
        getModel().beginInit();
        Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);
        if (count > 0) {
            // The first row is the only one checked before querying. When it is a defined-property
            // row, all property ids are fetched in one query and keyed by id for the loop below.
            Object pid1 = doc.get(0).getDynamicObject(DEFINEDPROP_NUMBER);
            if (pid1 != null) {
                List<Long> pids = doc.stream()
                        .filter(d -> d.getDynamicObject(DEFINEDPROP_NUMBER) != null)
                        .map(d -> d.getDynamicObject(DEFINEDPROP_NUMBER).getLong("propertyid_id"))
                        .collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id", "in", pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                        qfBuilder.toArray());
                for (DynamicObject custom : customs) {
                    id2PropDys.put(custom.getLong("id"), custom);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            if (doc.get(i).get(ORG_NUMBER) != null) {
                Object org_number = getModel().getValue(ORG_NUMBER, i);
                if (org_number != null) {
                    getModel().setValue(NUMBER, ((DynamicObject) org_number).getString(NUMBER), i);
                    getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    getModel().setValue("basetype", "0", i);
                    getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
                    this.getView().setEnable(true, i, "membrange");
                }
            } else {
                Object definedprop_number = getModel().getValue(DEFINEDPROP_NUMBER, i);
                if (definedprop_number != null) {
                    DynamicObject definedpropDy = (DynamicObject) definedprop_number;
                    DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    String propNumber = propertyidId != null ? propertyidId.getString(NUMBER) : "";
                    String propName = propertyidId != null ? propertyidId.getString("name") : "";
                    // For example, property number P01 and value number V1 give "P01:V1". If the
                    // property was not found, the prefix is empty and the text is ":V1".
                    getModel().setValue(NUMBER, propNumber + ":" + definedpropDy.getString(NUMBER), i);
                    getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    getModel().setValue("basetype", "1", i);
                    getModel().setValue("cynumber", "-", i);
                    this.getView().setEnable(false, i, "membrange");
                }
            }
        }
        getModel().endInit();
        this.getView().updateView(ORG_ENTRY);
    }

    // 命名规则弹窗关闭后回填规则
    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        if (e.getReturnData() == null) {
            return;
        }
        if (SHEET_CLICK.equals(ctrlKey) || FILE_CLICK.equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");
            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if (SHEET_CLICK.equals(ctrlKey)) {
                getPageCache().put(SHEETRULESELECT, toByteSerialized(ruleNumbers));
                // Sheet joiners are cached under "sheetconnectstr", the same key that
                // bindUserSelectData writes and showFileSheetNameRuleView reads.
                getPageCache().put("sheetconnectstr", joiner);
            } else if (FILE_CLICK.equals(ctrlKey)) {
                getPageCache().put(FILERULESELECT, toByteSerialized(ruleNumbers));
                getPageCache().put(CONNECT_STR, joiner);
            }
            // 固定文字
            getPageCache().put(cacheKey + "txt", fixvalue);
            // 显示到ui
            Label label = this.getView().getControl(ctrlKey);
            // The label shows the rule names rather than the numbers. For example, names
            // ["Year","Period"] with joiner "-" display as "Year-Period", and that text is later
            // saved as the plan's filename or sheetname.
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
            // 规则入库
            saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
        }
    }

    /**
     * Upserts the user's naming rule. It uses the cached ruleId if present; otherwise it matches
     * on user and plan detail, with -1 when no plan exists. Only the file-side or the sheet-side
     * fields are replaced, chosen by cacheKey, and the other side keeps its stored values. The
     * saved id is cached as ruleId, so later calls update the same record.
     */
    private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue,
            String clickName) {
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());// 保存当前用户规则
        QFilter filter = new QFilter("user.id", "=", userId);
        // 和哪一个方案绑定-根据方案id查询当前规则
        String planDetailId = getPageCache().get("planDetailId");
        // 当前规则所属id
        String ruleId = getPageCache().get("ruleId");
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject ruleDy = null;
        if (ruleId == null) {
            ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule",
                    "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan",
                    new QFilter[] { filter });
        } else {
            ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        if (ruleDy == null) {
            ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
            ruleDy.set("user", userId);
            // With no plan yet, the plan is set to -1, the value the lookups use for "no plan". The
            // new rule's ruleId is cached below, and getNewPlanDetailId later binds it to the new plan.
            ruleDy.set("plan", planDetailId != null ? LongUtil.toLong(planDetailId) : Long.valueOf(-1L));
        }
        // The Excel type is written on every save, whichever rule side changed.
        ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
        ruleDy.set(FILERULE, FILERULE.equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get(FILERULE));
        ruleDy.set(SHEETRULE, SHEETRULE.equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get(SHEETRULE));
        ruleDy.set("filename", FILERULE.equals(cacheKey) ? clickName : ruleDy.get("filename"));
        ruleDy.set("sheetname", SHEETRULE.equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
        ruleDy.set("fixvalue", FILERULE.equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
        ruleDy.set("sheetfixvalue", SHEETRULE.equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
        ruleDy.set(CONNECT_STR, FILERULE.equals(cacheKey) ? joiner : ruleDy.get(CONNECT_STR));
        ruleDy.set("sheetconnectstr", SHEETRULE.equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
        DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[] { ruleDy });
        getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));
    }

    /**
     * Appends picked records to a grid, skipping ids already present. With nothing new, it returns
     * before creating any rows. The new rows are filled through initEntryModel at the indexes that
     * batchCreateNewEntryRow returned.
     */
    private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm,
            String entryFiled) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);
            EntryGrid reportentry = (EntryGrid) this.getView().getControl(entryGridKey);
            // The grid's existing ids are read from org_number_id for the organisation entry and
            // from intr_template_number_id for any other entry.
            Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc, ORG_ENTRY.equals(entryGridKey) ? "org_number_id" : "intr_template_number_id");
            lsc.removeIf(item -> idSet.contains(item.getPrimaryKeyValue()));
            int size = lsc.size();
            if (size == 0) {
                return;
            }
            int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
            Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm, entryFiled);
            initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);
        }
    }

    /**
     * Fills grid rows from an id-to-record map in the map's iteration order. With an index array,
     * each record goes to the returned row, and the row's _id column is set from the map key
     * (org_number_id for org_number, otherwise intr_template_number_id). Without one, rows 0 to
     * size-1 get only the reference.
     */
    private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size,
            Map<Object, DynamicObject> tempMap, int[] newRowIndex) {
        if (newRowIndex != null) {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
                getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "intr_template_number_id",
                        objectEntry.getKey(), newRowIndex[i]);
                i++;
            }
        } else {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                if (i < size) {
                    reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
                    i++;
                }
            }
        }
    }

    /**
     * Loads the picked rows' records from cache, keyed by id, with only the requested fields.
     */
    private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm,
            String entryFiled) {
        List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
        QFBuilder qf = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // A new Excel type resets both naming rules to that type's defaults and saves them
        // (setLabelName), rebuilds the file-type combo and reapplies visibility.
        if ("excelfiletype".equals(propertyName)) {
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            setLabelName(excelfiletype);
            loadFileTypeCombo(excelfiletype);
            setControlVisible();
        } else if (FILETYPE.equals(propertyName)) {
            setControlVisible();
        } else if ("isdealscalegroup".equals(propertyName)) {
            // scale stays editable for any group value except "2", the value that initData writes
            // for plans that do not deal with scale.
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            this.getView().setEnable(!"2".equals(excelfiletype), "scale");
        } else if ("pack_download".equals(propertyName)) {
            // The new checkbox value is written back through setCheckbox, which also refreshes the
            // control.
            boolean value = (boolean) e.getChangeSet()[0].getNewValue();
            setCheckbox("pack_download", value);
        }
    }

    /**
     * load FileTypeCombo
     * 
     * @param excelFileType
     */
    private void loadFileTypeCombo(String excelFileType) {
        List<ComboItem> comboItems = new ArrayList<>();
        fileTypeMap.forEach((k, v) -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v));
            comboItem.setValue(k);
            comboItems.add(comboItem);
        });
        ComboEdit comboEdit = (ComboEdit) getControl(FILETYPE);
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
            if ("4".equals(getModel().getValue(FILETYPE)) && !excelFileType.equals("3")) {
                getModel().setValue(FILETYPE, "0");
            }
        }
    }

    /**
     * 控件隐藏|显示
     */
    private void setControlVisible() {
        // On the bcm_reportlistmultiprint form, the pack-download checkbox is hidden. Everywhere
        // else it is shown along with the naming controls.
        if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")) {
            this.getView().setVisible(false, "pack_download");
            this.getView().setVisible(true, SHEET_CLICK, FILE_CLICK, "labelap2122", "labelap21221");
        } else {
            this.getView().setVisible(true, SHEET_CLICK, FILE_CLICK, "labelap2122", "labelap21221",
                    "pack_download");
        }
    }

    /**
     * Writes the value only when the form's entity defines the field, so forms without it do not
     * fail.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    /**
     * Applies the preset naming rules for Excel types "0", "1" and "2": it caches the lists and
     * joined strings, updates both labels, and saves both sides through saveFileNameRule. File
     * rules are joined with "_" and sheet rules with "". For example, type "1" gives file
     * "yearname_periodname_reportname" and sheet "orgnumber". Any other value changes nothing.
     */
    private void setLabelName(String excelfiletype) {
        Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
        Label fileclicklabel = this.getView().getControl(FILE_CLICK);
        if ("0".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
            Map<String, String> caches = new HashMap<>(16);
            caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
            caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
            caches.put(FILERULE, String.join("_", fileRuleNumbers));
            caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
            getPageCache().put(caches);
            String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);// sheet名称文本
            saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
            saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
        } else if ("1".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");
            Map<String, String> caches = new HashMap<>(16);
            caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
            caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
            caches.put(FILERULE, String.join("_", fileRuleNumbers));
            caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
            getPageCache().put(caches);
            String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
            saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
        } else if ("2".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "reportname");
            Map<String, String> caches = new HashMap<>(16);
            caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
            caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));
            caches.put(FILERULE, String.join("_", fileRuleNumbers));
            caches.put(SHEETRULE, String.join("", sheetRuleNumbers));
            getPageCache().put(caches);
            String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", FI_BCM_FORMPLUGIN,
                    new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);// sheet名称文本
            saveFileNameRule(FILERULE, "_", fileRuleNumbers, "", fileClick);
            saveFileNameRule(SHEETRULE, "", sheetRuleNumbers, "", sheetClick);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The confirm button exports behind a loading mask. exportExcel hides the mask itself
        // before each validation error it throws.
        if ("bar_confirm".equals(key)) {
            getView().showLoading(new LocaleString(
                    ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", FI_BCM_FORMPLUGIN, new Object[0])));
            this.exportExcel();
            getView().hideLoading();
        } else {
            // Any other registered click is one of the two naming labels, and its key becomes the
            // dialog's callback id.
            showFileSheetNameRuleView(key);
        }
    }

    /**
     * 文件命名规则弹窗
     * @param key 点击的控件标识
     */
    public void showFileSheetNameRuleView(String key) {
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", getModel().getValue("excelfiletype"));
        if (FILE_CLICK.equals(key)) {
            params.put(CONNECT_STR, getPageCache().get(CONNECT_STR));
            params.put("txt", getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", getPageCache().get(FILERULESELECT));
            params.put("issheetclick", false);
            if ("3".equals(params.get("filestyle"))) {
                params.put("isRpaSchemeType", "1");
            }
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", FI_BCM_FORMPLUGIN,
                    new Object[0]));
        } else if (SHEET_CLICK.equals(key)) {
            params.put(CONNECT_STR, getPageCache().get("sheetconnectstr"));
            params.put("txt", getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", getPageCache().get(SHEETRULESELECT));
            params.put("issheetclick", true);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名", "ReportMultiExportPlugin_13",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        }
        params.put("isIntrType", "1");
        fp.setCustomParams(params);
        this.getView().showForm(fp);
    }

    /**
     * Validates the export and then dispatches it. The steps run in order: year/period presence,
     * the year-period pairs, the permitted organisations, then the templates, and each failure
     * hides the loading mask and throws. The settings are then copied into fields before the
     * service is built from this plugin, because the service reads them from this instance.
     */
    public void exportExcel() {
        if (getModel().getValue(START_YEAR) == null || getModel().getValue(END_YEAR) == null
                || getModel().getValue("startperiod") == null || getModel().getValue("endperiod") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", FI_BCM_FORMPLUGIN,
                    new Object[0]));
        }
        // 每次导出都要重新判断
        getPageCache().remove(DOWNLOADED);
        filetype = (String) getModel().getValue(FILETYPE);
        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.size() == 0) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        }
        effectOrgs = getEffectOrgs();
        if (effectOrgs.size() == 0) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有找到有效的组织，请检查组织的权限配置。",
                    "IntrReportMultiExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        effectTmpls = getEffectTmpls();
        if (effectTmpls.size() == 0) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有找到有效的模板，请检查模板的配置。", "IntrReportMultiExportPlugin_2",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        }

        startYear = (DynamicObject) getModel().getValue(START_YEAR);
        endYear = (DynamicObject) getModel().getValue(END_YEAR);
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        scene = (DynamicObject) getModel().getValue("scenario");
        fileruleStr = getPageCache().get(FILERULE);
        sheetruleStr = getPageCache().get(SHEETRULE);
        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        isPackDownload = (boolean) getModel().getValue("pack_download");

        IntrReportMultiExportService service = new IntrReportMultiExportService(this);
        dispatch(service);
    }

    /**
     * 获取所有有效模板对象
     * 
     * @return 多个模板
     */
    private DynamicObjectCollection getEffectTmpls() {
        return getModel().getEntryEntity(TEMPLATE_ENTRY);
    }

    /**
     * 获取所有有效组织对象
     * 
     * @return 多个组织
     */
    private DynamicObjectCollection getEffectOrgs() {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(getUserId(),
                String.valueOf(getModelId()));// 用户所有组织权限标记

        DynamicObjectCollection orgs = getModel().getEntryEntity(ORG_ENTRY);
        Long cslschemeId = getModel().getValue("cslscheme") == null ? null
                : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");// 合并方案id
        String modelNum = MemberReader.findModelNumberById(getModelId());
        // Keyed by member id, so a member reached through several rows or ranges is kept once.
        Map<Long, String> effectOrg = new HashMap<>(16);
        long mid = 0;
        String number = "";
        boolean isCustom = false;
        for (DynamicObject org : orgs) {
            mid = 0;
            number = "";
            isCustom = false;
            // basetype "1" marks rows filled from defined-property values (set in
            // initShowFiledControl). Those rows are expanded as custom members from their
            // definedprop reference.
            if ("1".equals(org.getString("basetype"))) {// 自定义属性成员
                mid = org.getLong("definedprop_number_id");
                number = org.getDynamicObject(DEFINEDPROP_NUMBER).getString(NUMBER);
                isCustom = true;
            } else {// 组织成员
                mid = org.getLong("org_number_id");
                number = org.getDynamicObject(ORG_NUMBER).getString(NUMBER);
            }
            new MembRangeItem("bcm_entitymembertree", mid, number,
                    org.getInt("membrange"), isCustom, getModelId()).matchItems(e -> {
                        if (cslschemeId != null) {
                            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, e.getId());
                            if (cslschemeId.equals(node.getProperty("cslscheme.id"))) {
                                effectOrg.put(e.getId(), e.getNumber());
                            }
                        } else {
                            effectOrg.put(e.getId(), e.getNumber());
                        }
                    });
        }

        // An empty result short-circuits to an empty collection, which exportExcel reports as "no
        // valid organisation".
        if (CollectionUtils.isEmpty(effectOrg)) {
            return new DynamicObjectCollection();
        }
        if (!adminUserBol) {
            // 非全组织权限用户过滤组织权限
            Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(),
                    PresetConstant.ENTITY_DIM);
            PermissionService permService = PermissionServiceImpl.getInstance(getModelId());
            Set<Long> noPermissionIds = permService.matchNoPermMembers(entityDimensionId,
                    "bcm_entitymembertree", effectOrg.keySet());
            noPermissionIds.forEach(effectOrg::remove);
        }

        if (CollectionUtils.isEmpty(effectOrg)) {
            return new DynamicObjectCollection();
        }
        // Each surviving id is replaced by the id of its base tree node, so the final query goes
        // by those ids.
        Set<Long> orgIdSet = effectOrg.keySet().stream().map(s -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), s);
            return node.getBaseTreeNode().getId();
        }).collect(Collectors.toSet());

        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", getModelId());
        qf.add("id", "in", orgIdSet);
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber,name,simplename,orgcode,currency.number,currency.name", qf.toArray());
    }

    /**
     * Fully qualified name of the task class the scheduler runs for this export. The method is
     * public, so a subclass can override it.
     */
    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.innertrade.export.IntrReportMultiExportTask";
    }

    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Builds a realtime job with a random UUID id. The serialized service goes under "service" and
     * 100 under "time", and the job runs in the current language and as the current user.
     * Completion comes back through the taskcloseback callback.
     */
    private void dispatch(IntrReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        // 设置发起任务的应用
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        // 实时任务
        jobInfo.setJobType(JobType.REALTIME);
        // 设置任务描述
        jobInfo.setName(getTaskJobInfoName());
        // 唯一任务标识
        jobInfo.setId(UUID.randomUUID().toString());
        // 设置实现任务类
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Shows the job progress form. It can be moved to the background, uses a timeout of 3600, and
     * its parent page is this view.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    /**
     * Stores the bytes in the temp file cache as the file name plus ".zip", passing 100 as the
     * last argument of saveAsUrl, and then triggers a client download of the returned URL.
     */
    public void downloadFile(ByteArrayOutputStream outputStream, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", outputStream.toByteArray(), 100);
        this.getView().getService(IClientViewProxy.class).addAction("download", zipUrl);
    }

    /**
     * Plain equality of two form ids; the first argument must not be null.
     */
    public boolean isCsl(String formBcmCslreportList, String parentFormId) {
        return formBcmCslreportList.equals(parentFormId);
    }

    /**
     * Returns the fiscal years of this model whose numbers fall between the start and end year
     * numbers. The bounds use the filter's ">=" and "<=" on the number field. The result has no
     * explicit ordering.
     */
    private List<DynamicObject> getEffectiveYear() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) getModel().getValue(START_YEAR);
        DynamicObject endYear = (DynamicObject) getModel().getValue(END_YEAR);
        QFilter filter3 = new QFilter(MODEL, "=", getModelId());
        QFilter filter1 = new QFilter(NUMBER, ">=", startYear.getString(NUMBER));
        QFilter filter2 = new QFilter(NUMBER, "<=", endYear.getString(NUMBER));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties,
                new QFilter[] { filter3, filter1, filter2 });
        return Lists.newArrayList(map.values());
    }

    /**
     * Returns the period members assigned to the chosen scenario, ordered by dseq. The scenario
     * field must be set, or getLong fails on null.
     */
    public List<DynamicObject> getEffectivePeriod() {
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(), scenarioDy.getLong("id"));
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter(MODEL, "=", getModelId());
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                selectProperties, new QFilter[] { filter3, filter0 }, "dseq"); // 有序
        return Lists.newArrayList(map.values());
    }

    /**
     * Keeps the periods whose number is at or after the start period's number by String.compareTo.
     * The comparison is lexicographic, so for example "M03" sorts before "M10".
     */
    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString(NUMBER);
        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (startPNumber.compareTo(dy.getString(NUMBER)) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    /**
     * Mirror of getLargeEffectivePeriod: keeps the periods whose number is at or before the end
     * period's number, using the same string comparison.
     */
    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString(NUMBER);
        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString(NUMBER)) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }

    /**
     * Expands the year/period range into FYPeriodPair entries keyed "year|period". The start year
     * keeps periods from the start period onward, the end year keeps periods up to the end period,
     * and years in between keep every scenario period. For example, FY2021 M11 to FY2022 M02 over
     * M01..M12 gives FY2021|M11, FY2021|M12, FY2022|M01 and FY2022|M02.
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        List<DynamicObject> years = getEffectiveYear();
        List<DynamicObject> periods = getEffectivePeriod();

        DynamicObject startYear = (DynamicObject) this.getModel().getValue(START_YEAR);
        String startYearNumber = startYear.getString(NUMBER);

        DynamicObject endYear = (DynamicObject) this.getModel().getValue(END_YEAR);
        String endYearNumber = endYear.getString(NUMBER);

        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString(NUMBER);

        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString(NUMBER);

        List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
        List<DynamicObject> largePs = getLargeEffectivePeriod(periods);
        String yearStr;
        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        String periodNumber;
        for (DynamicObject year : years) {
            yearStr = year.getString(NUMBER);
            // startyear
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    periodNumber = largeP.getString(NUMBER);
                    // When the start and end years are the same, both bounds apply within that
                    // year. For example, M03 to M05 keeps only M03, M04 and M05.
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0
                            && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(
                                startYearNumber + "|" + largeP.getString(NUMBER), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(
                                startYearNumber + "|" + largeP.getString(NUMBER), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (DynamicObject lessP : lessPs) {
                    periodNumber = lessP.getString(NUMBER);
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString(NUMBER),
                                year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                // Every scenario period is taken for a year strictly between the start and end
                // years.
                for (DynamicObject period : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString(NUMBER), year,
                            period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }
        return fyPeriodKeys;
    }

    @Override
    public void destory() {
        // The loading mask shown by click is hidden before the base cleanup runs, so it does not
        // stay up when the form closes.
        getView().hideLoading();
        super.destory();
    }

}
