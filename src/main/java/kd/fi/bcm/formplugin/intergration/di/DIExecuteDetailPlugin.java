/*
 * Drives a three-tab report page for one integration run. The user picks model, scheme,
 * organisation view, organisation, scenario, year, period and an optional currency; the page then
 * finds or inserts the matching execution record and caches its id together with the import and
 * converted table names. Toolbar actions import data, submit convert or export tasks to the
 * dispatcher, drill from an exported or converted row back to its source row, and open a mapping
 * detail for one converted row. Nearly all state lives in the page cache as strings: the execution
 * id, the current step, the table names and an extra SQL filter fragment. Each action or tab
 * switch sets that state first and then calls doSearch, so beforeQuery copies the new state into
 * the query's custom parameters.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.service.DIExtendDim4SchemeService;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;

/**
 * 数据集成（DI 集成）
 */
public class DIExecuteDetailPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Shared watch logger. importData writes unexpected import exceptions to it, and
     * setExeIdFromPropertyChanged writes failures that happen while it finds or inserts the
     * execution record.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExecuteDetailPlugin.class);

    // 工具栏 -- 查看
    private static final String BTN_LOOK = "btn_look";
    // 工具栏 -- 刷新
    private static final String BTN_REFRESH = "refresh";

    // 工具栏，按钮 -- 导入
    private static final String BTN_IMPORT = "btn_import";
    // 工具栏，按钮 -- 转换
    private static final String BTN_TURN = "btn_turn";
    // 工具栏，按钮 -- 导出
    private static final String BTN_EXPORT = "btn_export";
    // 工具栏，按钮 -- 联查
    private static final String BTN_LINK = "btn_link";

    // -------------- 当前执行的步骤，变量定义
    public static final String CURSTEP = "curStep";
    /**
     * Step values stored under CURSTEP. STEP1 goes with the import tab, STEP2 with the convert tab
     * and STEP3 with the export tab. beforeQuery reads the import table only for STEP1 and the
     * converted table for the other two.
     */
    public static final String STEP1 = "step1";
    public static final String STEP2 = "step2";
    public static final String STEP3 = "step3";

    // 数据采集目录类型：数据集成
    private static final String DI_CATALOG_TYPE = "2";

    //不为空时，可能是从收集入口过来的
    private static final String SCHEME = "scheme";

    /**
     * Page-cache key for the id of the bcm_isschemeexecuterec record that belongs to the current
     * selection. While it is null, refresh, import, convert, export and every tab switch refuse to
     * run and show a tip instead.
     */
    public static final String EXECUTEID = "executeId";
    // 导入扩展表名
    public static final String EXTENDSTABLE = "extendstable";
    // 转换后扩展表名
    public static final String EXTENDSTABLE_CP = "extendstable_cp";

    public static final String COLUMNNAMES = "columnNames";
    // 度量为金额的属性，从度量中取
    public static final String MONEY_ATTR = "money_attr";
    // 度量为文本的属性，从度量中取
    private static final String TEXT_ATTR = "text_attr";
    /**
     * Column-name suffixes that are appended after an "f" prefix: "_s" marks a source column, "_t"
     * a target dimension column and "_sum" a summary column. For example, the measure "amt" gives
     * "famt_s" and "famt_sum_s".
     */
    private static final String FILED_SOURCE = "_s";
    private static final String FILED_TARGET = "_t";
    private static final String FILED_SUM = "_sum";
    // 属性的中文<=>code值
    public static final String NAMELABLE = "nameLable";
    // 是何种数据集成方式，标准Di、动态扩展、情景扩展
    public static final String ISSRC = "isSrc";
    // 联查时，筛选条件
    public static final String OTHERFILTER = "otherFilter";
    // 导出页签默认筛选条件
    public static final String OTHERFILTER_CONDITION = " and fidnew = ftraceid ";
    /**
     * Keys of the tab pages inside TABAP. tabSelected dispatches on these keys, and activeTab
     * switches to them after import, convert, export and drill actions.
     */
    private static final String IMPORT_TAB = "tabpageap";
    private static final String TURN_TAB = "tabpageap1";
    private static final String EXPORT_TAB = "tabpageap2";
    /**
     * Report filter control. It is hidden when the page opens, and doSearch calls its search to
     * run the report query again, which goes back through beforeQuery.
     */
    private static final String REPORTFILTERAP = "reportfilterap";
    private static final String TABAP = "tabap";
    // 主键字段名称
    private static final String DEFAULT_PK = "fexecuteid";
    // 是否从链查过来的
    public static final String FROM_LINK = "fromLink";

    /**
     * Set only when the page opens without a usable preset selection. beforeQuery sees the flag
     * once, clears it and fills no parameters, so that one automatic search runs without an
     * execution id.
     */
    private static final String IS_FIRST_SEARCH = "isFirstSearch";

    /**
     * Used both as the prefix of a per-scheme page-cache key (the scheme id is appended) and as
     * the custom-parameter key. The value is the set of lowercase extended field numbers whose
     * data type is DEFAULT or UNCURRENCY.
     */
    private static final String EXT_FIELD_TYPE_SET = "extFieldTypeSet";

    /**
     * Prefix of the nameLable keys added by setExtLable that map a source column to a lowercase
     * target dimension number rather than to a display label.
     */
    private static final String EXT_FIELD_PRE_MARK = "$src$";

    /**
     * Custom-parameter key for the map from lowercase column name to lowercase database type,
     * merged from the import table and the converted table.
     */
    public static final String FIELD_TYPE_MAP = "fieldTypeMap";

    /**
     * Sends the F7 lookup of each of the eight base-data fields through beforeF7Select. It also
     * listens to tab switches on TABAP and to clicks on the "toolbarap" toolbar, so every user
     * action ends up in tabSelected, itemClick or beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册前监听， 体系
        BasedataEdit model = (BasedataEdit) getControl("model");
        model.addBeforeF7SelectListener(this);

        // 注册前监听，方案
        BasedataEdit scheme = (BasedataEdit) getControl("scheme");
        scheme.addBeforeF7SelectListener(this);

        // 注册前监听，组织
        BasedataEdit entity = (BasedataEdit) getControl("entity");
        entity.addBeforeF7SelectListener(this);

        // 注册前监听，情景
        BasedataEdit scene = (BasedataEdit) getControl("scenario");
        scene.addBeforeF7SelectListener(this);

        // 注册前监听，年
        BasedataEdit year = (BasedataEdit) getControl("year");
        year.addBeforeF7SelectListener(this);

        // 注册前监听，期间
        BasedataEdit period = (BasedataEdit) getControl("period");
        period.addBeforeF7SelectListener(this);

        // 注册前监听，组织视图
        BasedataEdit cslScheme = (BasedataEdit) getControl("cslscheme");
        cslScheme.addBeforeF7SelectListener(this);

        // 注册前监听，币种
        BasedataEdit currency = (BasedataEdit) getControl("currency");
        currency.addBeforeF7SelectListener(this);

        Tab bizTab = getControl(TABAP);
        bizTab.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        getView().setVisible(false, REPORTFILTERAP);
        // 第一次打开，步骤为起始步骤
        getPageCache().put(CURSTEP, getCurStepByShowParam());
        // Fills the selection either from the opening parameters or from the user's last choice.
        // It returns true only when parameters were given, all checks passed and the import table
        // exists.
        boolean _filledWithUserSelect = this.fillUserSelect();

        // When nothing usable was filled, the flag makes the search below skip parameter filling
        // once. Without it, beforeQuery would run with partial cache state.
        if (!_filledWithUserSelect) { // 如果是页面初次启动默认查询
            getPageCache().put(IS_FIRST_SEARCH, "1"); //  需要 beforeQuery 中过滤 增加标志
        }
        doSearch();
    }

    /**
     * A linkId custom parameter means the page was opened to follow a trace. The step becomes
     * STEP2, the filter limits ftraceid to that id, and the convert tab is activated. FROM_LINK
     * stops the tab's selection handler from wiping the filter. For example, linkId 42 gives " and
     * ftraceid = 42".
     */
    private String getCurStepByShowParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 如果是联查进入的，直接打开第二页签
        Long linkId = (Long) formShowParameter.getCustomParam("linkId");
        String curStep = STEP1;
        if (linkId != null) {
            curStep = STEP2;
            String linkFilter = " and ftraceid = " + linkId;
            getPageCache().put(FROM_LINK, "1");
            getPageCache().put(OTHERFILTER, linkFilter);
            activeTab(TURN_TAB); // 跳转到转换页签
        }
        return curStep;
    }

    /**
     * Runs the report filter's search. The resulting query reads every parameter from the page
     * cache through beforeQuery, so callers must update CURSTEP, OTHERFILTER and the table names
     * before they call this.
     */
    private void doSearch() {
        ReportFilter rf = getControl(REPORTFILTERAP);
        rf.search();
    }

    /**
     * Replaces stored codes with display text, column by column. In fdatafrom, "0" shows as import
     * and any other value as rule. In fmatchingstatus and folapstatus, only "1" shows as success
     * or yes and everything else as failure or no. In fmsg, a code known to DIOlapDescEnum shows
     * its name; otherwise the raw text is kept.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        ReportColumn rc = (ReportColumn) e.getSource();
        if ("fdatafrom".equals(rc.getFieldKey())) {
            // 来源标识：0、1
            String data = (String) e.getFormatValue();
            e.setFormatValue("0".equals(data) ? ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business")
                    : ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business"));
        } else if ("fmatchingstatus".equals(rc.getFieldKey())) {
            // 匹配状态：0、1
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data) ? ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-common")
                    : ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-common"));
        } else if ("folapstatus".equals(rc.getFieldKey())) {
            // 入库状态：1/0
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data) ? ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business")
                    : ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business"));
        } else if ("fmsg".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue(StringUtils.isEmpty(DIOlapDescEnum.getNameByIndex(data)) ? data : DIOlapDescEnum.getNameByIndex(data));
        }
    }

    /**
     * Returns the three column names an amount measure can appear under. For moneyStr "amount" the
     * result is famount, famount_s and famount_sum_s. The set is sized for exactly these three
     * entries.
     */
    public static Set<String> getMoneyAttrSet(String moneyStr) {
        Set<String> moneyAttrSet = new HashSet<>(3);
        moneyAttrSet.add("f" + moneyStr);
        moneyAttrSet.add("f" + moneyStr + FILED_SOURCE);
        moneyAttrSet.add("f" + moneyStr + FILED_SUM + FILED_SOURCE);
        return moneyAttrSet;
    }

    /**
     * Copies the page state into the custom parameters that the report data provider reads. The
     * execution id is always put, even when it is null. The method stops after that when the
     * execution id or the import table name is missing, so later parameters such as columnNames
     * are then absent.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The first automatic search clears the flag by storing null and returns before anything
        // is put, not even the execution id.
        if ((getPageCache().get(IS_FIRST_SEARCH)) != null) { // 首次查询 数据为空
            // 首次查询，主要为了剔除联查时，下面的方法导致的数据过滤失败。
            getPageCache().put(IS_FIRST_SEARCH, null); // 设空
            return;
        }
        String executeId = getPageCache().get(EXECUTEID);
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put(EXECUTEID, executeId);
        if (executeId == null) {
            return;
        }
        // These literal keys are the same strings as EXTENDSTABLE_CP and EXTENDSTABLE, which
        // getTableAndSendMsg and cacheTable fill.
        String extendstable_cp = getPageCache().get("extendstable_cp");
        String extendstable = getPageCache().get("extendstable");
        if (StringUtils.isEmpty(extendstable)) {
            return;
        }

        // 金额属性，获取值
        DynamicObject scheme = getScheme();
        String singlemetric = scheme.getString("singlemetric"); // 金额字段
        String textfield = scheme.getString("textfield"); // 文本字段
        getPageCache().put(MONEY_ATTR, singlemetric);
        getPageCache().put(TEXT_ATTR, textfield);
        customParam.put(MONEY_ATTR, singlemetric);
        String isSrc = getSchemeSrc(scheme);
        customParam.put(ISSRC, isSrc);
        String curStep = getPageCache().get(CURSTEP);
        customParam.put(CURSTEP, curStep);
        customParam.put("extendstable_cp", extendstable_cp);
        customParam.put("extendstable", extendstable);

        // Convert and export both read the converted table; only STEP1 switches to the import
        // table. With STEP3, for example, tableName stays the value of extendstable_cp.
        String tableName = extendstable_cp;
        if (STEP1.equals(curStep)) {
            // 当为导入时，表名为扩展表
            tableName = extendstable;
        }
        // The query service is chosen by the scheme's product number (isSrc), and it lists the
        // columns for this step, execution id and table.
        List<String> columnNames = DIDataQueryFactory.getDataQueryService(isSrc).getColumnNames(curStep,
                Long.parseLong(executeId), tableName);
        customParam.put("columnNames", columnNames);
        // Type information comes from both tables on every query, so filterable columns and
        // formatting match the current table layout.
        Map<String, String> fieldTypeMap = getFildTypeMap();
        customParam.put(FIELD_TYPE_MAP, fieldTypeMap);
        Set<String> extFieldTypeSet = this.getExtFieldTypeSet(scheme, isSrc);
        customParam.put(EXT_FIELD_TYPE_SET, extFieldTypeSet);

        // Builds the column-to-label map. It uses the scheme id, the product type and the extended
        // field set computed just above.
        Map<String, String> nameLable = this.initNameLable(scheme.getLong("id"), isSrc, extFieldTypeSet);
        customParam.put(NAMELABLE, nameLable);
        customParam.put(OTHERFILTER, getPageCache().get(OTHERFILTER));
    }

    /**
     * The result is cached per scheme id as JSON text, and later calls parse it back into a Set.
     * For a scheme that is not an extended product, an empty set is cached so that
     * DIExtendDim4SchemeService is not built again.
     */
    private Set<String> getExtFieldTypeSet(DynamicObject scheme, String isSrc) {
        String cacheKey = EXT_FIELD_TYPE_SET + scheme.getLong("id");
        String typeSetStr = getPageCache().get(cacheKey);
        if (typeSetStr != null) {
            return JSONObject.parseObject(typeSetStr, Set.class);
        }
        Set<String> extFieldTypeSet = new HashSet<>(16);
        if (!isExtDi(isSrc)) {
            getPageCache().put(cacheKey, JSONObject.toJSONString(extFieldTypeSet));
            return extFieldTypeSet;
        }
        DIExtendDim4SchemeService des = new DIExtendDim4SchemeService(scheme);

        // getFieldNumber2Name_DT_ID maps each field number to a pair whose p2 is the data-type
        // code as text. Only DEFAULT and UNCURRENCY codes are kept, and keys are lowercased to
        // match the lowercase column names used elsewhere.
        des.getFieldNumber2Name_DT_ID().forEach((key, value) -> {
            if (String.valueOf(DataTypeEnum.DEFAULT.getCode()).equals(value.p2)
                    || String.valueOf(DataTypeEnum.UNCURRENCY.getCode()).equals(value.p2)) {
                // 数据类型为普通或者不可货币存储时登记
                extFieldTypeSet.add(key.toLowerCase());
            }
        });
        getPageCache().put(cacheKey, JSONObject.toJSONString(extFieldTypeSet));
        return extFieldTypeSet;
    }

    /**
     * Builds the map from column name to display label. Import fields get "f"+number and a "_s"
     * source variant. Each model dimension gets "f"+dimension+"_t". The measure, summary, status,
     * id, remark and source columns get fixed labels. Extended mappings are added last, and every
     * key is lowercased at the end.
     */
    private Map<String, String> initNameLable(Long schemeId, String isSrc, Set<String> extFieldTypeSet) {
        Map<String, String> nameLableMap = new HashMap<>(16);
        // 导入中的属性名称
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number, name",
                new QFilter[] { new QFilter("scheme", "=", schemeId) });
        String preStr = "f";

        for (DynamicObject obj : load) {
            nameLableMap.put(preStr + obj.getString("number"), obj.getString("name"));
            nameLableMap.put(preStr + obj.getString("number") + FILED_SOURCE,
                    String.format(ResManager.loadKDString("%s_源", "DIDataHandleService_2", "fi-bcm-business"), obj.getString("name")));
        }

        // 取出体系对应的维度，维度名称
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(Long.parseLong(getPageCache().get("model")));
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            nameLableMap.put(preStr + map.getKey().toLowerCase() + FILED_TARGET,
                    String.format(ResManager.loadKDString("%s_目标", "DIDataHandleService_3", "fi-bcm-business"), map.getValue()));
        }
        // The source amount column and the plain amount column share one label. With singlemetric
        // "amt" the keys are "famt_s" and "famt". The text measure is handled the same way.
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量数值", "DIDataHandleService_4", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR),
                ResManager.loadKDString("度量数值", "DIDataHandleService_4", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量文本", "DIDataHandleService_5", "fi-bcm-business"));
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR),
                ResManager.loadKDString("度量文本", "DIDataHandleService_5", "fi-bcm-business"));

        // 汇总列名中文
        nameLableMap.put("f" + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量数值", "DIDataHandleService_8", "fi-bcm-business")); // 单指标（源）
        nameLableMap.put("f" + getPageCache().get(TEXT_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量文本", "DIDataHandleService_9", "fi-bcm-business")); // 文本（源）

        // 匹配状态，入库状态名称区分
        nameLableMap.put("fmatchingstatus", ResManager.loadKDString("匹配状态", "DIDataHandleService_6", "fi-bcm-business"));
        nameLableMap.put("folapstatus", ResManager.loadKDString("入库状态", "DIDataHandleService_7", "fi-bcm-business"));

        nameLableMap.put("fidnew", ResManager.loadKDString("ID_转换", "DIDataHandleService_11", "fi-bcm-business"));
        nameLableMap.put("fmsg", ResManager.loadKDString("备注_转换", "DIDataHandleService_12", "fi-bcm-business"));
        nameLableMap.put("fdatafrom", ResManager.loadKDString("来源", "DIDataHandleService_13", "fi-bcm-business"));

        // Extended labels are added before the lowercase pass, so their mixed-case keys also end
        // up lowercase.
        setExtLable(nameLableMap, schemeId, isSrc, extFieldTypeSet);

        return nameLableMapToLow(nameLableMap);
    }

    /**
     * Returns a new map with lowercased keys. If two keys differ only in case, they collapse into
     * one entry, and which label survives depends on HashMap iteration order.
     */
    private Map<String, String> nameLableMapToLow(Map<String, String> nameLableMap) {
        Map<String, String> resMap = new HashMap<>(16);
        for (Map.Entry<String, String> map : nameLableMap.entrySet()) {
            resMap.put(map.getKey().toLowerCase(), map.getValue());
        }
        return resMap;
    }

    /**
     * Does nothing for products other than the two extended ones. For each mapping of the scheme
     * with mappedtype 5, it reads the first source and first target entry. With source "A1" named
     * SA and target "CT" named TC, it adds "__A1__CT" → "SA_TC" and "A1_sum" → "SA" with the
     * summary suffix. When "ct" is in the extended field set, it also adds "$src$fA1" → "ct".
     */
    private void setExtLable(Map<String, String> nameLableMap, Long schemeId, String isSrc, Set<String> extFieldTypeSet) {
        if (!isExtDi(isSrc)) {
            return;
        }
        QFilter schemeQf = new QFilter("scheme", QCP.equals, schemeId);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, number, tagdimension, srcdimension, mappedtype", new QFilter[] { schemeQf });
        for (DynamicObject dynamicObject : dimMapping) {
            int mappedtype = dynamicObject.getInt("mappedtype");
            // Only mappings with mappedtype 5 produce labels. Each such mapping must have at least
            // one target and one source entry, because get(0) is read from both collections.
            if (mappedtype == 5) {
                DynamicObject isdimmaptargentry = dynamicObject.getDynamicObjectCollection("isdimmaptargentry").get(0);
                DynamicObject isdimmapsrcentry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry").get(0);
                String srcdimensionNumber = isdimmapsrcentry.getDynamicObject("srcdimension").getString("number");
                String srcdimensionName = isdimmapsrcentry.getDynamicObject("srcdimension").getString("name");
                String tagdimensionNumber = isdimmaptargentry.getDynamicObject("tagdimension").getString("number");
                String tagdimensionName = isdimmaptargentry.getDynamicObject("tagdimension").getString("name");
                nameLableMap.put("__" + srcdimensionNumber + "__" + tagdimensionNumber, srcdimensionName + "_" + tagdimensionName);
                nameLableMap.put(srcdimensionNumber + "_sum", String.format(ResManager.loadKDString("%s_汇总", "DIDataHandleService_14", "fi-bcm-business"), srcdimensionName));
                if (extFieldTypeSet.contains(tagdimensionNumber.toLowerCase())) {
                    nameLableMap.put(EXT_FIELD_PRE_MARK + "f" + srcdimensionNumber, tagdimensionNumber.toLowerCase());
                }
            }
        }

    }

    /**
     * True only when isSrc equals the number of DIMIDEXProduct or DIISCEXProduct. Both
     * getExtFieldTypeSet and setExtLable use this to decide whether extended columns need
     * handling.
     */
    private static boolean isExtDi(String isSrc) {
        return IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(isSrc)
                || IntegrateProductEnum.DIISCEXProduct.getNumber().equals(isSrc);
    }

    /**
     * Product number of the scheme's issrc base data. The data-query, data-handle and import
     * factories choose their service by this number.
     */
    private String getSchemeSrc(DynamicObject scheme) {
        return scheme.getDynamicObject("issrc").getString("number");
    }

    /**
     * Loads the scheme whose id is cached under "scheme", with only the fields the query and
     * import code need. setParentCache must have run first.
     */
    private DynamicObject getScheme() {
        Long id = Long.valueOf(getPageCache().get("scheme"));
        return BusinessDataServiceHelper.loadSingle("bcm_isscheme",
                "number,name,extendstable,singlemetric,textfield,issrc,extendsmodel",
                new QFilter[] { new QFilter("id", "=", id) });
    }

    /**
     * Stores every selected id as a string, plus the year, period and organisation numbers. The
     * model id goes under both "KEY_MODEL_ID" and "model". Currency is 0 when none is chosen. All
     * id arguments must be non-null because toString is called on each.
     */
    private void setParentCache(Long modelId, Long sceneId, Long yearId, String yearNumber,
            Long periodId, String periodNumber, Long currencyId, Long schemeId, Long entityId, String entityNumber) {
        getPageCache().put("scheme", schemeId.toString());
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        getPageCache().put("model", modelId.toString());
        getPageCache().put("scenario", sceneId.toString());
        getPageCache().put("year", yearId.toString());
        getPageCache().put("yearNumber", yearNumber);
        getPageCache().put("period", periodId.toString());
        getPageCache().put("periodNumber", periodNumber);
        getPageCache().put("currency", currencyId.toString());
        getPageCache().put("entity", entityId.toString());
        getPageCache().put("entityNumber", entityNumber);
    }

    /**
     * 数据集成（DI 集成），设置文本列，才能筛选  —— 反映在界面上，文本在查询条件下拉框内，才能选定并实现筛选
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Turns on filtering for columns whose database type contains "char" (varchar, for
        // example) and for the two status columns. An extended "__src__tag" column is judged by
        // the type of its "f"+src column.
        super.setSortAndFilter(allColumns);

        // 字段类型含char的列及匹配状态、入库状态列可筛选
        Map<String, String> fildTypeMap = getFildTypeMap();
        for (SortAndFilterEvent event : allColumns) {
            String columnName = getRealColumnName(event.getColumnName());
            if ((fildTypeMap.get(columnName) != null && fildTypeMap.get(columnName).contains("char"))
                    || "fmatchingstatus".equals(columnName)
                    || "folapstatus".equals(columnName)) {
                event.setFilter(true);
            }
        }
    }

    /**
     * Maps an extended column to the import column it came from. "__A1__CT" splits on "__" into
     * "", "A1" and "CT", which is three parts, so it becomes "fA1". A name like "__A1" splits into
     * only two parts and is returned unchanged.
     */
    private String getRealColumnName(String columnName) {
        if (columnName.startsWith("__")) {
            String[] split = columnName.split("__");// 第2个元素为编码number
            if (split.length > 2) {
                columnName = "f" + split[1];
            }
        }
        return columnName;
    }

    // 结构 <字段名称, 字段类型>
    private Map<String, String> getFildTypeMap() {
        // 导入表取值
        String extendstable = getPageCache().get("extendstable");
        // The import table is added first and the converted table second, so for a column present
        // in both, the converted table's type wins.
        Map<String, String> fildTypeMap = new HashMap<>();
        this.addFildTypeMap(fildTypeMap, extendstable);
        // 转换表取值
        String extendstable_cp = getPageCache().get("extendstable_cp");
        this.addFildTypeMap(fildTypeMap, extendstable_cp);
        return fildTypeMap;
    }

    /**
     * A null table name adds nothing. Collectors.toMap throws IllegalStateException if two fields
     * in one table lowercase to the same name.
     */
    private void addFildTypeMap(Map<String, String> fildTypeMap, String table) {
        if (table != null) {
            List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, table);
            fildTypeMap.putAll(fieldInfo.stream().collect(Collectors.toMap(fild -> fild.getFieldName().toLowerCase(), fild -> fild.getDataType().toLowerCase())));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 工具栏按钮
        super.itemClick(evt);
        // Import passes "1" as its service parameter. Convert and export share collect and differ
        // only in the operation enum. Refresh only runs the search again.
        switch (evt.getItemKey()) {
            case "btn_link": // 联查 执行并跳转到联查
                linkData();
                break;
            case "btn_look": // 查看 执行并跳转到查看
                lookData();
                break;
            case "btn_import":  // 导入
                importData("1");
                break;
            case "btn_turn":  // 转换
                collect(DIOperationEnum.OpConvert);
                break;
            case "btn_export":  // 导出
                collect(DIOperationEnum.OpExport);
                break;
            case BTN_REFRESH: // 刷新
                actionRefresh();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only base-data fields get filters. Year, organisation view and currency reuse
        // setSceneFilter, which only limits them to the chosen model. Period additionally limits
        // members to the periods configured for the scenario.
        if (!(e.getSource() instanceof BasedataEdit)) {
            return;
        }

        BasedataEdit baseData = (BasedataEdit) e.getSource();
        if ("scheme".equals(baseData.getKey())) {
            this.setSchemeFilter(e);
        } else if ("entity".equals(baseData.getKey())) {
            this.setEntityFilter(e);
        } else if ("scenario".equals(baseData.getKey())) {
            this.setSceneFilter(e);
        } else if ("year".equals(baseData.getKey())) {
            this.setSceneFilter(e);
        } else if ("period".equals(baseData.getKey())) {
            this.setPeriodMemberByRange(e);
        } else if ("cslscheme".equals(baseData.getKey())) {
            this.setSceneFilter(e);
        } else if ("currency".equals(baseData.getKey())) {
            this.setSceneFilter(e);
        } else if ("model".equals(baseData.getKey())) {
            this.setModelFilter(e);
        }
    }

    /**
     * Needs a model and a scenario, and cancels the lookup with a tip when either is missing. It
     * keeps the ids of the non-null fbasedataid periods returned for that model and scenario. When
     * that collection is null or empty, no filter is added and the lookup is not restricted.
     */
    private void setPeriodMemberByRange(BeforeF7SelectEvent e) {
        // 获取体系
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
            e.setCancel(true);
            return;
        }
        // 获取情景
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        if (scenario == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择情景。", "BCMBaseFunction_9", "fi-bcm-formplugin"));
            e.setCancel(true);
            return;
        }

        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(model.getLong("id"), scenario.getLong("id"));
        if (coll != null && coll.size() > 0) {
            List<Long> list = new ArrayList<Long>();
            QFilter filter = new QFilter("model", "=", model.getLong("id"));
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if (period != null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", QCP.in, list.toArray());
            e.getCustomQFilters().add(filter);
        }
    }

    /**
     * Collects the models allowed by the user's model limit, by effective function permission and
     * by role permission into one id set. It then replaces any existing custom filters with a
     * single "id in" filter on that set.
     */
    private void setModelFilter(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        Set<Long> superid = MemberPermHelper.getLimitedModelListByUser();
        Set<Long> haspermid = BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), ModelUtil.queryApp(view));
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model", ModelUtil.queryApp(view), view.getEntityId(), "47150e89000000ac");
        superid.addAll(haspermid);
        superid.addAll(perRoleids);
        List<QFilter> qfilters = new ArrayList<QFilter>();
        QFilter qf = new QFilter("id", QCP.in, superid);
        qfilters.add(qf);
        e.setCustomQFilters(qfilters);
    }

    /**
     * Schemes must belong to the chosen model, sit in a template catalog of type "2", and have
     * status "1". Without a model the lookup is cancelled with a tip.
     */
    private void setSchemeFilter(BeforeF7SelectEvent e) {
        // 获取体系
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
        e.getCustomQFilters().add(new QFilter("templatecatalog.type", "=", DI_CATALOG_TYPE));
        e.getCustomQFilters().add(new QFilter("status", "=", "1"));
    }

    private void setSceneFilter(BeforeF7SelectEvent e) {
        // 获取体系
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
    }

    /**
     * Organisations are limited to the chosen organisation view. Without a view the lookup is
     * cancelled with a tip.
     */
    private void setEntityFilter(BeforeF7SelectEvent e) {
        DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        if (cslScheme == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin"));
            e.setCancel(true);
            return;
        }
        QFilter cslQf = new QFilter("cslscheme", "=", cslScheme.getLong("id"));
        e.getCustomQFilters().add(cslQf);
    }

    /**
     * Refresh needs an execution id. On the export step it is refused while the record's collect
     * status is "2". On the import and convert steps it clears any drill filter; on export it
     * restores the default fidnew = ftraceid condition before searching.
     */
    private void actionRefresh() {
        String executeIdStr = getPageCache().get("executeId");
        if (executeIdStr == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // 如果正在执行，则不允许刷新，提示用户稍后操作。
        Long executeId = Long.valueOf(executeIdStr);
        String curStep = getPageCache().get(CURSTEP);
        List<String> statusList = new ArrayList<>();
        statusList.add("2");
        if (STEP3.equals(curStep) && this.checkExecuting(executeId, statusList)) { // 如果是第三步，即导出步骤，执行中的状态进行控制。
            getView().showTipNotification(
                    ResManager.loadKDString("当前记录正在执行，请稍后操作。", "DIExecuteDetailPlugin_30",
                            "fi-bcm-formplugin"));
            return;
        }
        if (STEP1.equals(curStep) || STEP2.equals(curStep)) {
            getPageCache().put(OTHERFILTER, null);
        } else if (STEP3.equals(curStep)) {
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        }
        this.doSearch();
    }

    /**
     * Runs the guard checks in order and stops at the first one that fails: an execution id
     * exists, the record's status is not "2" or "8", the scheme is not disabled, and the period is
     * open. It then builds an IntegrateEntity from the cached selection and submits it. Exceptions
     * hide the loading mask and are rethrown as KDBizException carrying the first cause's message.
     */
    private void collect(DIOperationEnum operation) {
        if (getPageCache().get(EXECUTEID) == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3", "fi-bcm-formplugin"));

            return;
        }

        // 如果正在排队或执行，则不允许操作，提示用户稍后操作。
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID));
        List<String> statusList = new ArrayList<>();
        statusList.add("2");
        statusList.add("8");
        if (this.checkExecuting(executeId, statusList)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前记录正在排队或执行，不能操作。", "DIExecuteDetailPlugin_22",
                            "fi-bcm-formplugin"));

            return;
        }
        // 检测方案的可用状态：可用、禁用
        Long schemeId = Long.valueOf(getPageCache().get("scheme"));
        if (this.checkExistDisableScheme(schemeId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前方案已禁用，不能操作。", "DIExecuteDetailPlugin_23",
                            "fi-bcm-formplugin"));

            return;
        }

        // 检测期间是否开启
        Long modelId = Long.valueOf(getPageCache().get("model"));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        if (!this.checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前期间未开启，不能操作。", "DIExecuteDetailPlugin_27",
                            "fi-bcm-formplugin"));
            return;
        }
        String tip = (operation == DIOperationEnum.OpConvert)
                ? ResManager.loadKDString("转换中......", "ISImpModeSetPlugin_6", "fi-bcm-formplugin")
                : ResManager.loadKDString("导出中......", "ISImpModeSetPlugin_5", "fi-bcm-formplugin");
        LocaleString tipText = new LocaleString(tip);
        this.getView().showLoading(tipText);
        try {
            Long currencyId = Long.valueOf(getPageCache().get("currency"));
            Long orgId = Long.valueOf(getPageCache().get("entity"));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
            IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);

            IDNumberTreeNode scenMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);

            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,number");

            IntegrateEntity intEntity = new IntegrateEntity();
            intEntity.setModel(modelId, modelNumber);
            intEntity.setScene(scenarioId, scenMember.getNumber());
            intEntity.setYear(yearId, fyMember.getNumber());
            intEntity.setPeriod(periodId, periodMember.getNumber());
            // With no currency the id is 0 and an empty number is passed instead of the currency
            // member's number.
            intEntity.setCurrency(currencyId, currencyId == 0 ? "" : currencyMember.getNumber());
            intEntity.putCustomParam("operation", operation);
            intEntity.putCustomParam(DIContextParam.FIRST_TYPE, 2);
            intEntity.putCustomParam(EXECUTEID, executeId);
            intEntity.addOrgSchemePair(orgId, entityMember.getNumber(), scheme.getLong("id"),
                    scheme.getString("number"));

            // submitTask2 returning false means the task went to the background. The mask is then
            // hidden and the method returns without the completion tip or a tab switch.
            if (!DIIntegrateDispatcher2.submitTask2(intEntity, true)) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21",
                        "fi-bcm-formplugin"));
                this.getView().hideLoading();
                return;
            }
        } catch (Exception e) {
            this.getView().hideLoading();
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        String resultTip = (operation == DIOperationEnum.OpConvert) ? ResManager.loadKDString("转换完成。",
                "DIExecuteDetailPlugin_28", "fi-bcm-formplugin")
                : ResManager.loadKDString("导出完成。", "DIExecuteDetailPlugin_29", "fi-bcm-formplugin");
        this.getView().showSuccessNotification(resultTip);
        // 设置当前执行步骤
        if (operation == DIOperationEnum.OpConvert) {
            boolean isCurTab = STEP2.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP2);
            getPageCache().put(OTHERFILTER, null);
            if (isCurTab) {
                this.doSearch();
            }
            this.activeTab(TURN_TAB);
            this.setLookEnable();
        } else {
            // Export mirrors convert: it sets STEP3, applies the default fidnew = ftraceid
            // condition, and searches here only when the page was already on STEP3. The view
            // button is disabled because viewing needs a converted row.
            boolean isCurTab = STEP3.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP3);
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
            if (isCurTab) {
                this.doSearch();
            }
            this.activeTab(EXPORT_TAB);
            this.setLookGrayedOut();
        }
        this.setLinkEnable();
        this.getView().hideLoading();
    }

    /**
     * Uses the same guard checks as collect, then creates the plan and imports through services
     * chosen by the scheme's product number. Every outcome writes a collect log: FAIL on an
     * exception or on a false "success", and SUCCESS with the import and derive counts otherwise.
     * The table names are then cached and the import tab is shown.
     */
    protected void importData(String serviceParam) {
        if (getPageCache().get(EXECUTEID) == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // 如果正在排队或执行，则不允许操作，提示用户稍后操作。
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID)); // 执行器日志主键
        List<String> statusList = new ArrayList<>();
        statusList.add("2");
        statusList.add("8");
        if (this.checkExecuting(executeId, statusList)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前记录正在排队或执行，不能操作。", "DIExecuteDetailPlugin_22",
                            "fi-bcm-formplugin"));
            return;
        }
        // 检测方案的可用状态：可用、禁用
        Long schemeId = Long.valueOf(getPageCache().get("scheme"));
        if (this.checkExistDisableScheme(schemeId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前方案已禁用，不能操作。", "DIExecuteDetailPlugin_23",
                            "fi-bcm-formplugin"));
            return;
        }

        // 检测期间是否开启
        Long modelId = Long.valueOf(getPageCache().get("model"));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        if (!this.checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            getView().showTipNotification(ResManager.loadKDString("当前期间未开启，不能操作。", "DIExecuteDetailPlugin_27",
                    "fi-bcm-formplugin"));
            return;
        }
        // Start time in milliseconds. writeExecuteLogs subtracts it from the current time to
        // record how long the import took.
        long startTime = new Date().getTime();
        LocaleString loadingText = new LocaleString(
                ResManager.loadKDString("导入中...", "ISImpModeSetPlugin_1", "fi-bcm-formplugin"));
        this.getView().showLoading(loadingText);
        Long currencyId = Long.valueOf(getPageCache().get("currency"));
        Long orgId = Long.valueOf(getPageCache().get("entity"));
        DynamicObject scheme = getScheme();
        String issrc = getSchemeSrc(scheme);
        Map<String, Object> result;
        try {
            // 创建沙盘
            DIDataHandleFactory.getDataHandleService(issrc).createPlan(schemeId, yearId, periodId);
            result = DIImportDataFactory.getImportDataService(issrc).importData(schemeId,
                    executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId, serviceParam);
        } catch (Exception e) {
            // A KDBizException's own message is shown and logged. Any other exception shows a
            // generic tip, logs the first cause's message and writes the full stack to the logger.
            String errorMgs = "data import error";
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
                errorMgs = e.getMessage();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志。",
                        "DIExecuteDetailPlugin_20", "fi-bcm-formplugin"));
                errorMgs = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
                log.error("data import error:", e);
            }
            writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                    CollectStatusEnum.FAIL.getValue(), errorMgs,
                    startTime, scenarioId);
            this.getView().hideLoading();
            return;
        }
        boolean success = (boolean) result.get("success");
        // When import reports failure, a FAIL log is written and the method returns as on an
        // exception: the failure is shown, and neither the completion tip nor the table cache follow.
        if (!success) {
            String errorMgs = "import failed" + result.get("msg");
            writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                    CollectStatusEnum.FAIL.getValue(), errorMgs, startTime, scenarioId);
            getView().showErrorNotification(ResManager.loadKDString("数据导入失败，请查看日志。",
                    "DIExecuteDetailPlugin_20", "fi-bcm-formplugin"));
            this.getView().hideLoading();
            return;
        }

        // The import service must return these counts as Integer values, because they are cast
        // directly and go into the success message.
        Integer importCount = (Integer) result.get("import_count");
        Integer deriveCount = (Integer) result.get("derive_count");

        String successLog = ResManager.loadKDString("导入完成。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin");
        getView().showSuccessNotification(successLog);

        // This branch always runs, because a false success has already returned above.
        if (success) {
            writeExecuteLogs(executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                    CollectStatusEnum.SUCCESS.getValue(),
                    String.format(ResManager.loadKDString("%1$s，导入数据：%2$s，规则派生数据：%3$s。过滤条件为：%4$s",
                            "DIExecuteDetailPlugin_21", "fi-bcm-formplugin"), successLog,
                            importCount, deriveCount, result.get("msg")),
                    startTime, scenarioId);
        }
        // 数据导入，记录缓存表名，转换，导出，查询时会使用。
        cacheTable(schemeId, getPageCache().get("yearNumber"), getPageCache().get("periodNumber"));

        // 切换到导入页签
        boolean isCurTab = STEP1.equals(getPageCache().get(CURSTEP));
        getPageCache().put(CURSTEP, STEP1);
        getPageCache().put(OTHERFILTER, null);
        if (isCurTab) {
            this.doSearch();
        }
        this.activeTab(IMPORT_TAB);
        this.getView().hideLoading();
        this.setLookGrayedOut();
        // Makes the report list visible once data has been imported.
        this.getView().setVisible(true, "reportlistap");
    }

    /**
     * Builds a one-element set from the cached organisation number. The period counts as open only
     * when that number comes back in the set of organisations whose "datastatus" is open.
     */
    private boolean checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Set<String> orgnumberset = new HashSet<>();
        String orgNumber = getPageCache().get("entityNumber");
        orgnumberset.add(orgNumber);
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgnumberset,
                scenarioId, yearId, periodId, "datastatus");

        return periodOpenOrgSet.contains(orgNumber);
    }

    private void activeTab(String curTab) {
        Tab bizTab = getControl(TABAP);
        bizTab.activeTab(curTab);
    }

    /**
     * Asks for the scheme's import and converted table names for this year and period. If p1 is
     * false, it hides the mask and throws. Otherwise p2.p1 is stored as the import table and p2.p2
     * as the converted table.
     */
    private void cacheTable(Long schemeId, String yearNumber, String periodNumber) {
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber,
                periodNumber);
        if (!levelTable.p1) {
            this.getView().hideLoading();
            throw new KDBizException(
                    ResManager.loadKDString(
                            "导入表初始化失败。",
                            "DIExecuteDetailPlugin_11", "fi-bcm-formplugin"));
        }

        getPageCache().put("extendstable", levelTable.p2.p1);
        getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);

    }

    /**
     * 校验是否存在禁用的方案
     */
    private boolean checkExistDisableScheme(Long schemeId) {
        // True when a scheme with this id has status "0". The F7 filter offers only schemes with
        // status "1".
        return QueryServiceHelper.exists("bcm_isscheme", new QFilter[] { new QFilter("id", "=", schemeId),
                new QFilter("status", "=", "0") });
    }

    /**
     * Writes one di_isschemecollectlog record with a new global id, step "C", the caller's status
     * and message, and the current user and time. For example, if startTime was 1500 ms ago, 1500
     * is passed to IntegrationNewServiceHelper.calculate, and its text is stored as "spend".
     */
    private static void writeExecuteLogs(long executeId, long modelId, long yearId,
            long periodId, long currencyId, long orgId, long schemeId, int status, String errorMsg,
            long startTime, long scenarioId) {

        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", modelId);
        dyObj.set("fy", yearId);
        dyObj.set("period", periodId);
        dyObj.set("scenario", scenarioId);
        dyObj.set("currency", currencyId);
        dyObj.set("org", orgId);
        dyObj.set("scheme", schemeId);
        dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(schemeId));
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", Long.valueOf(RequestContext.get().getCurrUserId()));
        dyObj.set("collectorstate", status);
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", executeId);
        dyObj.set("step", "C");

        long spend = new Date().getTime() - startTime;
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());

        SaveServiceHelper.save(new DynamicObject[] { dyObj });
    }

    /**
     * True when the execution record with this id has a collectstatus among the given codes.
     * collect and importData pass "2" and "8"; refresh passes only "2".
     */
    private boolean checkExecuting(Long executeId, List<String> status) {
        QFBuilder filters = new QFBuilder();
        filters.add("id", QCP.equals, executeId);
        filters.add("collectstatus", QCP.in, status);
        return QueryServiceHelper.exists("bcm_isschemeexecuterec", filters.toArray());
    }

    /**
     * 查看
     */
    private void lookData() {
        // Viewing only works on the convert step with exactly one selected row. It opens
        // di_mappingdetail as a modal with that row's fidnew and the cached execution id. The
        // scheme and model ids come from this page's own opening parameters, not from the current
        // selection.
        String curStep = getPageCache().get(CURSTEP);
        if (!STEP2.equals(curStep)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据", "DIExecuteDetailPlugin_3",
                    "fi-bcm-formplugin"));
            return;
        }
        ReportList reportList = getControl("reportlistap");

        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条转换的数据", "DIExecuteDetailPlugin_3",
                    "fi-bcm-formplugin"));
            return;
        }
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        String idStr = (String) rowData.get("fidnew");
        String executeId = getView().getPageCache().get(EXECUTEID);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_mappingdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("exeid", executeId);
        formShowParameter.setCustomParam("matchdataid", idStr);
        formShowParameter.setCustomParam("schemeid", getView().getFormShowParameter().getCustomParam("schemeId"));
        formShowParameter.setCustomParam("modelid", getView().getFormShowParameter().getCustomParam("modelId"));
        getView().showForm(formShowParameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // needSetExeId runs first so that dependent fields are cleared before validation. The
        // execution id is recomputed only when both checks pass.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!needSetExeId(name) || !checkNumberMapping(name)) {
            return;
        }
        this.setExeIdFromPropertyChanged();
    }

    /**
     * A null value clears the cached execution id and fails, except for currency, which may be
     * empty. Model, scheme and organisation view pass without further checks. Scenario, entity,
     * year, period and currency need a chosen scheme and a member mapping for it. On rejection the
     * field is set back to null.
     */
    private boolean checkNumberMapping(String name) {
        DynamicObject obj = (DynamicObject) getModel().getValue(name);

        if (obj == null) {
            if (!"currency".equals(name)) { // 币种可以为空
                getView().getPageCache().put(EXECUTEID, null);
                return false;
            }
            return true;
        }

        if (!"scenario".equals(name) && !"entity".equals(name) && !"year".equals(name) && !"period".equals(name) && !"currency".equals(name)) {
            return true;
        }

        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择方案。", "DIExecuteDetailPlugin_13", "fi-bcm-formplugin"));
            getModel().setValue(name, null);
            return false;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        List<Long> ids = new ArrayList<>(16);
        ids.add(scheme.getLong("id"));
        long modelId = model.getLong("id");
        if ("entity".equals(name)) {
            obj = (DynamicObject) getModel().getValue("entity");
            // An empty result means the organisation is not assigned to the selected scheme. The
            // number checked is the chosen entity's number.
            Set<Long> assIds = DIIntegrationUtil.filterSchemeAssignOrg(modelId, ids, obj.getString("number"));
            if (assIds.size() == 0) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s未分配给当前方案。", "DIExecuteDetailPlugin_14", "fi-bcm-formplugin"),
                        obj.getString("name")));
                getModel().setValue(name, null);
                return false;
            }
            // 处理组织读写权限
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
            List<Long> memList = new ArrayList<>();
            memList.add(obj.getLong("id"));
            // The user needs write permission on this one entity member in the entity dimension.
            // Otherwise the selection is cleared with a tip.
            if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", memList)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("没有该组织读写权限。", "DIExecuteDetailPlugin_25", "fi-bcm-formplugin"),
                        obj.getString("name")));
                getModel().setValue(name, null);
                return false;
            }
        }
        return checkNumberMappingByNumber(name, modelId, obj, ids);

    }

    /**
     * Despite its name, entityNumber holds the field key, such as "year". The member's number is
     * tried three ways in order: a direct mapping in the scheme, a default mapping, and a mapping
     * in an inherited scheme. The first hit refreshes the dependent selection through
     * propertyChangedUse and returns true. If none matches, the field is cleared.
     */
    private Boolean checkNumberMappingByNumber(String entityNumber, long modelId, DynamicObject obj, List<Long> ids) {
        if (obj == null) {
            return false;
        }
        String number = obj.getString("number");
        String name = obj.getString("name");

        // The field key is turned into a dimension type number, for example "year" to
        // DimTypesEnum.YEAR's number, and that is resolved to the model's dimension id.
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, getRealDimenNum(entityNumber));
        Set<Long> mapIds = DIIntegrationUtil.filterSchemeByDimNumber(dimensionId, number, ids, null);
        if (mapIds.size() > 0) { // 排除为0时的情况
            DIUserSelectUtil.propertyChangedUse(this.getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        }

        Set<Long> defIds = DIIntegrationUtil.filterSchemeByDimNumberDef(number, ids);
        if (defIds.size() > 0) { // 排除为0时的情况
            DIUserSelectUtil.propertyChangedUse(this.getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        }
        mapIds = handleInherit(dimensionId, number, ids);

        if (mapIds.size() > 0) { // 继承方案中查到映射
            DIUserSelectUtil.propertyChangedUse(this.getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        } else {
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("%s未查询到成员映射。", "DIExecuteDetailPlugin_15",
                                    "fi-bcm-formplugin"),
                            name));
            this.getModel().setValue(entityNumber, null);
            return false;
        }
    }

    /**
     * Only the first scheme id is used. For each SIMPLE mapping of that scheme targeting the
     * dimension, a non-zero inheritance scheme is searched for the member number within that
     * mapping's number. The first non-empty result is returned; otherwise the result is an empty
     * set.
     */
    private Set<Long> handleInherit(Long dimensionId, String number, List<Long> schemeIds) {
        Long id = schemeIds.get(0);
        QFilter schemeQf = new QFilter("scheme.id", QCP.equals, id);
        QFilter tagdimensionQf = new QFilter("isdimmaptargentry.tagdimension.id", QCP.equals, dimensionId);
        QFilter mappedType = new QFilter("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap",
                "id, inheritancescheme.id, number,isdimmaptargentry.tagdimension",
                new QFilter[] { schemeQf, tagdimensionQf, mappedType });
        for (DynamicObject doj : dimMapping) {
            Long inheritanceschemeId = doj.getLong("inheritancescheme.id");
            if (inheritanceschemeId != null && inheritanceschemeId != 0) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(inheritanceschemeId);
                Set<Long> resSetTemp = DIIntegrationUtil.filterSchemeByDimNumber(dimensionId, number, ids,
                        doj.getString("number"));
                if (resSetTemp.size() > 0) {
                    return resSetTemp;
                }
            }
        }
        return new HashSet<>(16);
    }

    /**
     * Maps the five field keys to dimension type numbers. Any other key gives null.
     */
    private String getRealDimenNum(String entityNumber) {
        switch (entityNumber) {
            case "scenario":
                return DimTypesEnum.SCENARIO.getNumber(); // 情景
            case "year":
                return DimTypesEnum.YEAR.getNumber(); // 年
            case "period":
                return DimTypesEnum.PERIOD.getNumber(); // 期间
            case "entity":
                return DimTypesEnum.ENTITY.getNumber(); // 组织
            case "currency":
                return DimTypesEnum.CURRENCY.getNumber(); // 币种
            default:
                return null;
        }

    }

    /**
     * Clears the fields that depend on the changed one. A model change resets scenario through
     * entity via DIUserSelectUtil; scenario clears year and period; organisation view clears
     * entity; scheme clears every dimension field. Returns true when the execution id should be
     * recomputed; year, period, currency and entity return true through the flag.
     */
    private boolean needSetExeId(String name) {
        if ("model".equals(name)) {
            DIUserSelectUtil.propertyChangedModelUse(this.getView(),
                    Arrays.asList("scenario", "year", "period", "currency", "cslscheme", "entity"));
            return true;
        }
        if ("scenario".equals(name)) { // 依赖编号的其余维度，清空
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
            return true;
        }
        if ("cslscheme".equals(name)) { // 依赖编号的其余维度，清空
            this.getModel().setValue("entity", null);
            DIUserSelectUtil.propertyChangedUse(this.getView(), name,
                    (DynamicObject) getModel().getValue(name), true, false);
            return true;
        }
        if ("scheme".equals(name)) {
            // 清空依赖方案的视图、组织及其余维度
            this.getModel().setValue("cslscheme", null);
            this.getModel().setValue("entity", null);
            this.getModel().setValue("scenario", null);
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            return true;
        }
        boolean flag = "year".equals(name) || "period".equals(name) || "currency".equals(name)
                || "scheme".equals(name) || "entity".equals(name);
        if (flag && getModel().getValue(name) != null) {
            if ("scheme".equals(name)) {  // 针对这个是特殊的，给维度值默认值
                DIUserSelectUtil.propertyChangedUse(this.getView(), name,
                        (DynamicObject) getModel().getValue(name), true, false);
            }
        }
        return flag;
    }

    /**
     * 联查
     */
    private void linkData() {
        // 如果是第二步，转换。第三步，导出时使用；其余步骤不让选择。
        String curStep = getPageCache().get(CURSTEP);
        // Drilling goes back one step and works only on the export or convert step with exactly
        // one selected row. From export it moves to the convert tab filtered by ftraceid = the
        // row's fidnew. From convert it moves to the import tab filtered by the import table's
        // key. FROM_LINK makes the next tab handler keep the filter.
        if (!STEP3.equals(curStep) && !STEP2.equals(curStep)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条转换或导出的数据",
                    "DIExecuteDetailPlugin_26", "fi-bcm-formplugin"));
            return;
        }

        ReportList reportList = getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条转换或导出的数据",
                    "DIExecuteDetailPlugin_26", "fi-bcm-formplugin"));
            return;
        }

        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);

        // 获取当前选择的数据id
        String idStr = (String) rowData.get("fidnew");
        String linkFilter = null;
        String curTab = null;
        if (STEP3.equals(curStep)) { // 导出，switch 第二个tab
            getPageCache().put(CURSTEP, STEP2);
            // fidnew is trimmed and parsed, so " 1001 " gives " and ftraceid = 1001". Text that is
            // not a number throws NumberFormatException.
            linkFilter = " and ftraceid = " + Long.parseLong(idStr.trim());
            getPageCache().put(FROM_LINK, "1");
            curTab = TURN_TAB;
        } else if (STEP2.equals(curStep)) { // 转换，switch 第一个tab
            getPageCache().put(CURSTEP, STEP1);
            linkFilter = getImpLinkFilter(idStr);
            getPageCache().put(FROM_LINK, "1");
            curTab = IMPORT_TAB;
        }
        getPageCache().put(OTHERFILTER, linkFilter);
        this.activeTab(curTab);
    }

    /**
     * The import table must have exactly one primary key besides fexecuteid. The key's type
     * decides quoting: any type containing "int" compares unquoted, while character varying,
     * varchar or character is quoted. With key "fid" and import id 77, that gives " and fid = 77"
     * or " and fid = '77'". Any other type throws.
     */
    private String getImpLinkFilter(String idStr) {
        String extendstable = getView().getPageCache().get("extendstable");

        List<String> pkFileds = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendstable);
        pkFileds = pkFileds.stream().filter(x -> !DEFAULT_PK.equals(x))
                .collect(Collectors.toList());
        if (pkFileds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到源表主键信息。",
                    "DIExecuteDetailPlugin_16", "fi-bcm-formplugin"));
        }

        if (pkFileds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("源表主键超过两个，不支持联查到导入表。",
                    "DIExecuteDetailPlugin_17", "fi-bcm-formplugin"));
        }

        String primaryFiled = pkFileds.get(0);
        List<FieldInfo> filedInfos = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
        Optional<FieldInfo> fieldInfoOpt = filedInfos.stream().filter(x -> x.getFieldName().equals(primaryFiled))
                .findFirst();
        if (!fieldInfoOpt.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("未找到主键字段信息。", "DIExecuteDetailPlugin_18",
                    "fi-bcm-formplugin"));
        }

        FieldInfo fieldInfo = fieldInfoOpt.get();

        String dataType = fieldInfo.getDataType();
        boolean isLongType = "bigint".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType)
                || dataType.toLowerCase().contains("int");
        boolean isStringType = "character varying".equalsIgnoreCase(dataType)
                || "varchar".equalsIgnoreCase(dataType) || "character".equalsIgnoreCase(dataType);

        // Reads the import row id (fimpid) stored on the converted row that has this fidnew.
        Long idImport = getIdImport(idStr);

        if (isLongType) {
            return " and " + primaryFiled + " = " + idImport;
        }

        if (isStringType) {
            return " and " + primaryFiled + " = '" + idImport + "'";
        }

        throw new KDBizException(String.format(
                ResManager.loadKDString("不支持联查的主键类型[%1$s]。", "DIExecuteDetailPlugin_19", "fi-bcm-formplugin"),
                dataType));
    }

    // 根据“数据集成转换后扩展表id”获取“数据集成导入后扩展表Id”值
    private Long getIdImport(String idStr) {
        // The lookup runs against the converted table, because that table records which import row
        // each converted row came from.
        String extendstable = getView().getPageCache().get(EXTENDSTABLE_CP);
        String impId = getMatchDataId(extendstable, idStr);
        return LongUtil.toLong(impId);
    }

    /**
     * Returns fimpid from the first converted row whose fidnew matches, or an empty string when
     * there is none. fidnew is bound as a parsed long parameter, and the table name is
     * concatenated from the cached value. The DataSet is closed by try-with-resources.
     */
    private String getMatchDataId(String table, String fidNew) {
        String fimpid = "";
        StringBuilder sql = new StringBuilder();
        sql.append("select fimpid from ");
        sql.append(table);
        sql.append(" where fidnew = ?");

        try (DataSet ds = DB.queryDataSet("getCompositeMapping", BCMConstant.DBROUTE, sql.toString(),
                new Object[] { Long.parseLong(fidNew.trim()) })) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                fimpid = row.getString("fimpid");
            }
        }
        return fimpid;
    }

    // 获取参数，使用用户选择
    private boolean fillUserSelect() {
        // With a schemeId parameter, the page was opened from the collection entry. All fields are
        // set inside beginInit/endInit, and the mapping checks then run explicitly. The selection
        // is cached and the caller's executeId is used as is. The return value tells whether the
        // tables exist. Without the parameter, the user's last selection is restored, the
        // execution id is resolved, and false is returned.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        // 不为空时表明是从数据采集入口跳过来的
        if (schemeId != null) {
            Long modelId = (Long) formShowParameter.getCustomParam("modelId");
            Long yearId = (Long) formShowParameter.getCustomParam("yearId");
            String yearNumber = (String) formShowParameter.getCustomParam("yearNumber");

            Long periodId = (Long) formShowParameter.getCustomParam("periodId");
            String periodNumber = (String) formShowParameter.getCustomParam("periodNumber");

            // Currency is read by going through a string, so any numeric parameter type is
            // accepted. A missing currency becomes 0, the same value used when no currency is
            // chosen.
            Long currencyId = (formShowParameter.getCustomParam("currencyId") == null) ? 0 : Long.valueOf(formShowParameter.getCustomParam("currencyId") + "");
            Long scenarioId = (Long) formShowParameter.getCustomParam("scenarioId");
            Long executeId = (Long) formShowParameter.getCustomParam("executeId");
            Long entityId = (Long) formShowParameter.getCustomParam("orgId");
            Long cslschemeId = (Long) formShowParameter.getCustomParam("cslschemeId");
            getModel().beginInit();
            getModel().setValue("model", modelId);
            getModel().setValue("scheme", schemeId);
            getModel().setValue("cslscheme", cslschemeId);
            getModel().setValue("entity", entityId);
            getModel().setValue("scenario", scenarioId);
            getModel().setValue("year", yearId);
            getModel().setValue("period", periodId);
            getModel().setValue("currency", currencyId);
            getView().updateView();
            getModel().endInit();
            boolean checkResult = this.checkNumberMappingFromPage();
            if (!checkResult) {
                return false;
            }
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            // entity is non-null here, because checkNumberMappingFromPage clears it and returns
            // false when the check fails.
            setParentCache(modelId, scenarioId, yearId, yearNumber, periodId, periodNumber, currencyId, schemeId, entityId, entity.getString("number"));
            getView().getPageCache().put(EXECUTEID, "" + executeId);
            return getTableAndSendMsg(schemeId, yearNumber, periodNumber);
        }
        // 使用用户选择填充维度
        DIUserSelectUtil.useSelectAfterCreateNewData(getView(),
                Arrays.asList("model", "scenario", "year", "period", "currency", "cslscheme", "entity"));
        this.setExeIdFromPropertyChanged();
        return false;
    }

    /**
     * Checks entity, scenario, year and period in that order and stops at the first failure.
     * Currency is not checked when the page is opened from parameters.
     */
    private boolean checkNumberMappingFromPage() {
        boolean isEntityRight = checkNumberMapping("entity");
        if (!isEntityRight) {
            return false;
        }
        boolean isSceneRight = checkNumberMapping("scenario");
        if (!isSceneRight) {
            return false;
        }
        boolean isYearRight = checkNumberMapping("year");
        if (!isYearRight) {
            return false;
        }
        return checkNumberMapping("period");
    }

    /**
     * Every field except currency must be chosen; otherwise the execution id is cleared. The
     * entity is resolved to its base tree node id, which is used for the search, the cache and any
     * new record. Under a distributed lock, the first matching execution record is reused or a new
     * one is inserted. The search runs only when the tables exist.
     */
    private void setExeIdFromPropertyChanged() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");

        if (model == null || scene == null || year == null || period == null || cslScheme == null ||
                entity == null || scheme == null) { // 用户没选完不算，必须选完用户才能执行查询
            getView().getPageCache().put(EXECUTEID, null); // 清空
            return;
        }

        // 币种可为空，为空时取0
        Long modelId = model.getLong("id");
        Long sceneId = scene.getLong("id");
        Long yearId = year.getLong("id");
        Long periodId = period.getLong("id");
        Long currencyId = (currency == null) ? 0 : currency.getLong("id");
        Long schemeId = scheme.getLong("id");
        Long entityId = entity.getLong("id");
        IDNumberTreeNode entityMem = MemberReader.findEntityMemberById(modelId, entityId);
        // The base tree node's id replaces the chosen entity id for the search, setParentCache and
        // the insert, so all three refer to the same record.
        entityId = entityMem.getBaseTreeNode().getId();

        QFBuilder filters = this.getExeFilter(modelId, sceneId, yearId, periodId, currencyId, schemeId, entityId);
        this.setParentCache(modelId, sceneId, yearId, year.getString("number"), periodId, period.getString("number"),
                currencyId, schemeId, entityId, entity.getString("number"));
        String currencyNumber = (currency == null) ? "" : currency.getString("number");
        // The lock name joins the model short number with the scenario, year, period and currency
        // numbers. For example, with M, S, Y1, P1 and no currency it is
        // "DIIntegrateDispatcher2.MSY1P1".
        DLock lock = DLock.create("DIIntegrateDispatcher2." + MemberReader.findModelSNumberById(modelId)
                + scene.getString("number") + year.getString("number") + period.getString("number")
                + currencyNumber);
        try {
            DynamicObject[] existLogs;
            // If tryLock(1000) does not obtain the lock, the busy message is thrown instead of
            // searching or inserting.
            if (lock.tryLock(1000)) {
                existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id", filters.toArray());
                if (existLogs.length > 0) {
                    this.getView().getPageCache().put(EXECUTEID, existLogs[0].getLong("id") + "");
                } else {
                    // The new record is inserted with the base node id, the same id the filter
                    // above searched by, so a later lookup finds this record.
                    this.getView().getPageCache().put(EXECUTEID,
                            insertExeLog(model.getLong("id"), scene.getLong("id"), year.getLong("id"),
                                    period.getLong("id"), currencyId, entityId, scheme.getLong("id")) + "");
                }
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                                "fi-bcm-business"));
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(
                    ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "DIIntegrationNewServiceHelper_16",
                            "fi-bcm-business"));

        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        // The search runs only when the scheme's tables exist for the chosen year and period.
        if (this.getTableAndSendMsg(schemeId, year.getString("number"), period.getString("number"))) {
            this.doSearch();
        }
    }

    /**
     * Inserts an execution record with READY check and collect statuses and a blank paramjson. It
     * returns the id read back from the object after saving.
     */
    private Long insertExeLog(long model, long scene, long fy, long period, Long currency, long org, long scheme) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        dynaObj.set("model", model);
        dynaObj.set("scheme", scheme);
        dynaObj.set("org", org);
        dynaObj.set("scenario", scene);
        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
        dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue());
        dynaObj.set("fy", fy);
        dynaObj.set("period", period);
        dynaObj.set("currency", currency);
        dynaObj.set("paramjson", " ");
        SaveServiceHelper.save(new DynamicObject[] { dynaObj });
        return dynaObj.getLong("id");
    }

    // 执行记录的查询条件
    private QFBuilder getExeFilter(Long modelId, Long sceneId, Long yearId, Long periodId, Long currencyId, Long schemeId, Long entityId) {
        // Every field must match exactly, including a currency of 0 when none is chosen. A
        // different currency therefore gets its own execution record.
        QFBuilder filters = new QFBuilder();
        filters.add("model", QCP.equals, modelId);
        filters.add("scenario", QCP.equals, sceneId);
        filters.add("fy", QCP.equals, yearId);
        filters.add("period", QCP.equals, periodId);
        filters.add("currency", QCP.equals, currencyId);
        filters.add("scheme", QCP.equals, schemeId);
        filters.add("org", QCP.equals, entityId);
        return filters;
    }

    /**
     * Caches the import and converted table names when they exist, and clears both otherwise, so
     * checkCanChandgeLable blocks tab switches. The return value tells whether the tables exist.
     */
    private boolean getTableAndSendMsg(Long schemeId, String yearNumber, String periodNumber) {
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber,
                periodNumber);
        if (levelTable.p1) {
            getPageCache().put("extendstable", levelTable.p2.p1);
            getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);

        } else { // 表不存在，清空缓存的表名
            getPageCache().put("extendstable", null);
            getPageCache().put(EXTENDSTABLE_CP, null);
        }
        return levelTable.p1;
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Clears the model's data-changed flag, then runs the handler for the selected tab. Keys
        // that are not one of the three tabs do nothing.
        String tabKey = evt.getTabKey();
        AbstractFormDataModel model = ((AbstractFormDataModel) getModel());
        model.setDataChanged(false);
        switch (tabKey) {
        case IMPORT_TAB:
            showImportEntryGridData();
            break;
        case TURN_TAB:
            showTurnEntryGridData();
            break;
        case EXPORT_TAB:
            showExportEntryGridData();
            break;
        default:
            break;
        }
    }

    /**
     * Shows import rows. A filter set by a drill (FROM_LINK present) is kept for this one switch;
     * otherwise the filter is cleared. FROM_LINK is then reset, so the next switch starts
     * unfiltered. Drill and view are disabled on this step.
     */
    private void showImportEntryGridData() {
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP1);
        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        clearTableHeadFilter();
        this.doSearch();
        this.setLinkGrayedOut();
        this.setLookGrayedOut();
    }

    /**
     * Works like the import tab, except that handle4Report runs after the FROM_LINK handling. When
     * the page was opened with linkId, that ftraceid filter therefore replaces any filter set here
     * or by a drill, every time this tab is selected.
     */
    private void showTurnEntryGridData() {
        if (!checkCanChandgeLable()) {
            return;
        }
        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        getPageCache().put(CURSTEP, STEP2);
        handle4Report();
        clearTableHeadFilter();
        this.doSearch();
        this.setLookEnable();
        this.setLinkEnable();
    }

    /**
     * Clears the column-header filter items of the current query, so header filters picked on one
     * tab are not applied to the next tab's query.
     */
    private void clearTableHeadFilter() {
        ReportQueryParam queryParam = this.getQueryParam();
        if (queryParam.getFilter() != null && queryParam.getFilter().getTableHeadFilterItems() != null) {
            queryParam.getFilter().getTableHeadFilterItems().clear();
        }
    }

    /*
     * 带有 linkId 参数打开时，转换页签按 linkId 过滤数据。
     */
    private void handle4Report() {
        // Puts the ftraceid filter for the opening linkId again. Without a linkId, the cached
        // filter stays as it is.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long linkId = (Long) formShowParameter.getCustomParam("linkId");
        if (linkId != null) {
            String linkFilter = " and ftraceid = " + linkId;
            getPageCache().put(OTHERFILTER, linkFilter);
        }
    }

    /**
     * The export tab always uses the default fidnew = ftraceid condition and ignores FROM_LINK.
     * Drill is enabled and view is disabled.
     */
    private void showExportEntryGridData() {
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP3);
        getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        clearTableHeadFilter();
        this.doSearch();
        this.setLinkEnable();
        this.setLookGrayedOut();
    }

    /**
     * Switching tabs needs a resolved execution id and an existing import table. Each missing
     * piece shows its own tip, the first one for 2000 ms.
     */
    private boolean checkCanChandgeLable() { // 动态修改列标签
        if (getPageCache().get(EXECUTEID) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_6",
                    "fi-bcm-formplugin"), 2000);
            return false;
        }
        if (getPageCache().get("extendstable") == null) { // 导入表不存在，为空
            getView().showTipNotification(ResManager.loadKDString("请先导入数据。", "DIExecuteDetailPlugin_12",
                    "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Disables the drill button. The import tab calls this because drilling has no earlier step to
     * go back to from there.
     */
    private void setLinkGrayedOut() {
        this.getView().setEnable(false, BTN_LINK);
    }

    /**
     * Disables the view button. The import and export steps, and the end of an import or export
     * run, call this because viewing needs a converted row.
     */
    private void setLookGrayedOut() {
        this.getView().setEnable(false, BTN_LOOK);
    }

    /**
     * Enables the drill button after convert or export runs and on the convert and export tabs.
     */
    private void setLinkEnable() {
        this.getView().setEnable(true, BTN_LINK);
    }

    /**
     * Enables the view button. Only the convert tab and a finished convert run call this.
     */
    private void setLookEnable() {
        this.getView().setEnable(true, BTN_LOOK);
    }

}
