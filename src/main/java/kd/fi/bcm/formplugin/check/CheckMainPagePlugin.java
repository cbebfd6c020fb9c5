/*
 * Drives the reconciliation (check) report main page. The user picks a model, view, scenario,
 * year, period, own and opposite orgs, template catalog and templates. The matching check records
 * are then shown either in the bill list or as a matrix on the spreadsheet. Toolbar actions start
 * checks as background jobs, open detail, summary and difference pages, and run batch difference
 * processing, unaudit and exports. Shared state sits in the page cache: selected orgs
 * ("myorg"/"myorgCache" and the "opporg" pair), display style, precision and template permission
 * lists. Field changes go through propertyChanged, which saves the user's common selections,
 * resets dependent fields and then refreshes the data.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 对账报告插件
 */
public class CheckMainPagePlugin extends AbstractTemplateBasePlugin implements DynamicPage, HyperLinkClickListener, IListPlugin {

    /**
     * Key in the user's saved selection config JSON. Under it the own-org list is stored, each
     * entry holding id, scope and pid, at most 10 entries. initMyorgSelect reads it back when the
     * page or model is restored.
     */
    public static final String MY_ORG_LIST_KEY = "check-myorglist";

    /**
     * Config key for the last chosen report create type; when it is absent, setUserSelectF7Value
     * falls back to CHECKADJUST_CREATE.
     */
    public static final String CREATE_TYPE_KEY = "check-ct";

    /**
     * Negative operators. When rebuildQFilter widens a name condition to also test the number,
     * these are joined with AND so that both must not match; every other operator is joined with
     * OR so that either may match.
     */
    private static final Set<String> AND_CONDITION_SET = Sets.newHashSet("<>", "not like", "is not null");

    /**
     * Config key holding the saved view (cslscheme) id. Saving a new view also resets the saved
     * own-org list to empty.
     */
    public static final String CHECK_CSLSCHEME = "check-cslscheme";

    /**
     * Control key of the spreadsheet used in matrix mode; every client spread call in this class
     * targets it.
     */
    private static String spreadKey = "report";
    private static final String ctl_billlistap = "billlistap";
    /**
     * Order matters: several methods read these by index, with 0 as scenario, 1 as year and 2 as
     * period, when filling custom params for opened pages.
     */
    private final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Page-cache key for the display style: "number", "name" or "numbername". It is read by
     * packData, the matrix headers and both exports.
     */
    private static String SHOW_STYLE = "showstyle";
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    /**
     * Page-cache key for a JSON map from template id to permission class, written for non-admin
     * users by initCheckTmplPerm.
     */
    private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";
    /**
     * This and the next two keys hold JSON lists of template ids for the no, read-only and
     * read-write permission classes. Each list is "[]" when the user has no template in that
     * class.
     */
    private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";
    private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";
    private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";
    /**
     * Page-cache key whose value is forwarded unchanged as "KEY_ISROOT" to the detail and summary
     * pages.
     */
    private static final String KEY_ISROOT = "isroot";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * Columns that only matter for check-and-adjust reports. beforeCreateListColumns hides them
     * for plain check reports, and loadPageRowFromDB strips them from saved column layouts so a
     * stored layout cannot override that visibility.
     */
    private static final List<String> adjColumns = Arrays.asList("adjustnumber", "diffmode", "status", "isautoelim");
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckMainPagePlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Scenario, year and period F7 fields only accept leaf members.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        bcmInit();
        // The listeners below route list events of the billlistap control back into this plugin:
        // column creation, cell formatting, the data provider, hyperlinks and filter rewriting.
        BillList billList = getControl(ctl_billlistap);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(evt -> packData(evt));
        addBillCreateListDataProviderListener(billList);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * 重写注册事件监听器，添加事件处理
     *
     * @param e 事件参数对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the own and opposite org fields open the multi-member selector through
        // click().
        this.addClickListeners("myorg", "opporg");
        this.addItemClickListeners("toolbarap");
        // 给币种字段增加F7选择时事件监听器
        BasedataEdit currencyEdit = getControl("currency");
        // Both currency and view get beforeF7Select, which requires a model and narrows the
        // choices to it.
        currencyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cslschemeEdit = getControl("cslscheme");
        cslschemeEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Replaces the list's data provider so that summary (total) rows use the user-defined check
     * precision instead of the column default. Each SummaryResult with a precision object gets the
     * scale from getUserDefineScale, or 2 when that is null. For example, a model parameter
     * "checkScale" of "4" shows totals with 4 decimals, while a blank or "12" shows 2.
     */
    private void addBillCreateListDataProviderListener(BillList billList) {
        billList.addCreateListDataProviderListener(
                evt -> evt.setListDataProvider(
                        new AbstractBaseListPlugin.LangListDataProvider() {
                            @Override
                            public QueryResult getQueryResult() {
                                QueryResult qr = super.getQueryResult();
                                List sumResults = qr.getSummaryResults();
                                if (sumResults != null) {
                                    Integer scale = getUserDefineScale();
                                    scale = scale == null ? 2 : scale;
                                    for (SummaryResult sumResult : (List<SummaryResult>) sumResults) {
                                        if (sumResult.getNumberPrecision() != null) {
                                            sumResult.getNumberPrecision().setPrecision(scale);
                                        }
                                    }
                                }
                                return qr;
                            }
                        }
                )
        );
    }

    @Override
    public IPageCache getPageCache() {
        return this.getView().getPageCache();
    }

    /**
     * Leaves the filter at index 0 unchanged and replaces each later filter, in place, with
     * rebuildQFilter's flattened version. Nothing happens when there is only one filter.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters.size() > 1) {
            for (int i = 1; i < qFilters.size(); i++) {
                QFilter qFilter = qFilters.get(i);
                QFilter newQFilter = rebuildQFilter(qFilter);
                qFilters.set(i, newQFilter);
            }
        }
    }

    /**
     * Flattens a filter and its nested filters into one list, drops nested OR conditions whose
     * value is empty or whose operator is "is null", and joins everything kept with AND onto a "1
     * = 1" seed. Name conditions on template or entity columns are widened to the number. For
     * example, entity.name like 'X' also gets OR entity.number like 'X'. entity.name <> 'X' gets
     * AND entity.number <> 'X'.
     */
    private QFilter rebuildQFilter(QFilter qFilter) {
        List<QFilter> allQFilter = new ArrayList<>(16);
        // The head condition is copied without its nests, which are handled separately below.
        allQFilter.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter temp = nest.getFilter();
            // 空值或 is null 的 or 条件不保留
            if (QEmptyValue.value == temp.getValue() || temp.isCP("is null")) {
                // Empty or "is null" conditions are kept only when they were joined with AND.
                if (!nest.isAnd()) {
                    continue;
                }
            }
            allQFilter.add(new QFilter(temp.getProperty(), temp.getCP(), temp.getValue()));
        }
        // A "1 = 1" seed lets every kept condition be attached with and() without special-casing
        // the first.
        QFilter newQFilter = new QFilter("1", "=", 1);
        for (QFilter filter : allQFilter) {
            String property = filter.getProperty();
            String cp = filter.getCP();
            Object value = filter.getValue();
            if ("checktmpl.name".equals(property) || "entity.name".equals(property) || "myentity.name".equals(property) || "oppositeentity.name".equals(property)) {
                // For example, "checktmpl.name" becomes "checktmpl.number". The extra condition is
                // attached to this single filter before it joins the seed.
                property = property.replace(".name", ".number");
                if (AND_CONDITION_SET.contains(cp)) {
                    filter.and(property, cp, value);
                } else {
                    filter.or(property, cp, value);
                }
            }
            newQFilter.and(filter);
        }
        return newQFilter;
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Create type decides adjust-column visibility: value 0 when the report is a plain check
        // report, and 63 for every other create type, including null.
        Object createtype = getModel().getValue("createtype");
        args.getListColumns().forEach(e -> {
            if (adjColumns.contains(e.getListFieldKey())) {
                e.setVisible(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype) ? 0 : 63);
            }
        });
    }

    /**
     * 创建单据新数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        // The list shows filtered data at once, so the page is put into add-new status before the
        // header fields are filled.
        this.getView().setStatus(OperationStatus.ADDNEW);

        // 读取单据列表配置
        loadPageRowFromDB();
        // 默认显示编码|名称
        this.getPageCache().put(SHOW_STYLE, "numbername");
        // 隐藏矩阵表格
        this.getView().setVisible(false, new String[]{"matrixshow"});
        // There are two start paths. When opened from another page, the "myorg" param fills all
        // fields directly. Otherwise the user's saved common selection is restored.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("myorg")) {
            getModel().setValue("model", LongUtil.toLong(customParams.get("modelId")));
            // initCheckTmplPerm reads getModelId(), so it must run after the model value is set.
            initCheckTmplPerm();
            getModel().setValue("cslscheme", LongUtil.toLong(customParams.get("cslscheme")));
            getModel().setValue("scenario", LongUtil.toLong(customParams.get("scenarioId")));
            getModel().setValue("year", LongUtil.toLong(customParams.get("yearId")));
            getModel().setValue("period", LongUtil.toLong(customParams.get("periodId")));
            // Precondition: the passed org JSON carries "id", "number" and a "name" object with a
            // "zh_CN" entry. A missing "name" object makes the next line throw.
            JSONObject myorg = (JSONObject) customParams.get("myorg");
            String myorgName = myorg.getJSONObject(NAME).getString("zh_CN");
            // Builds the same cache shapes that closedCallBack produces from the member selector.
            // "myorg" is a JSON list of id/scope/number/name maps, and "myorgCache" is an
            // "id;scope" string. Scope is fixed to 10, so getOrgIds, checkParams and
            // checkUnEffectOrg treat it like a user pick.
            List<Map<String, String>> list = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(4);
            map.put(ID, myorg.getString(ID));
            map.put("scope", "10");
            map.put(NUMBER, myorg.getString(NUMBER));
            map.put(NAME, myorgName);
            list.add(map);
            this.getPageCache().put("myorg", SerializationUtils.toJsonString(list));
            this.getPageCache().put("myorgCache", myorg.getString(ID) + ";10");
            getModel().setValue("myorg", myorgName);
            getModel().setValue("process", "ARPT");
            // 设置对账类型
            setOffsetType();
            changeCheckTmpByOffsetType();
            // Finds the template by number within the passed model and scenario. When found, its
            // catalog and id replace what changeCheckTmpByOffsetType chose just before.
            QFilter qf = new QFilter("model", "=", LongUtil.toLong(customParams.get("modelId")));
            qf.and("scenario", "=", LongUtil.toLong(customParams.get("scenarioId")));
            qf.and(NUMBER, "=", customParams.get("checkImpdNumber"));

            DynamicObject checkImp = QueryServiceHelper.queryOne("bcm_checktmpl", "id,templatecatalog.number", new QFilter[]{qf});
            if (checkImp != null) {
                getModel().setValue("offsettype", checkImp.get("templatecatalog.number"));
                getModel().setValue("checktmp", checkImp.get("id"));
            }
            // 根据报告类型调整界面
            changeCreateType(null);
            // refreshData(true) shows a tip for any missing header field, unlike the restore path
            // below.
            refreshData(true);
        } else {
            // 获取常用选择的体系
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            // With no saved model, the list is refreshed with messages off. checkParams then fails
            // silently and the "1 = 0" filter shows an empty list.
            if (modelId == null) {
                // 若为空，则刷新表数据并返回
                refreshBillList(false);
                return;
            }
            getModel().setValue("model", modelId);
            // 设置对账类型
            setOffsetType();
            // 根据模型获取对账模板权限
            initCheckTmplPerm();
            // 给f7值赋默认值
            setUserSelectF7Value(modelId);
            // Run after setUserSelectF7Value so that the restored scenario and own orgs drive the
            // template options.
            changeCheckTmpByOffsetType();
            // 刷新表数据
            refreshBillList(false);
        }
        // Caches the model's precision parameter for packData and getUserDefineScale. The early
        // return above skips it, and refreshData re-reads it on every refresh anyway.
        this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Re-queries the focused record and throws when it was deleted after the list loaded. A
        // click on the adjust-number column needs the adjust list permission and opens the adjust
        // page. Any other hyperlink column opens the detail report for that single record. In both
        // cases a view log is written with the matching description.
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,adjustnumber", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pkId))});
        if (checkRecord == null){
           throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        String opDesc = ResManager.loadKDString("查看明细报告成功", "CheckMainPagePlugin_1", "fi-bcm-formplugin");
        switch (fieldName) {
            case "adjustnumber":
                super.doCheckPermission("bcm_rptadjust_list",
                        "47150e89000000ac",
                        getModelId(), getBizAppId());
                CheckHelper.openAdjustPage(getModelId(), checkRecord.getLong("id"), this);
                opDesc = ResManager.loadKDString("查看对账分录成功", "CheckMainPagePlugin_87", "fi-bcm-formplugin");
                break;
            default:
                openCheckDetailPage(Lists.newArrayList(LongUtil.toLong(pkId)));
                break;
        }
        writeSuccessLog(ResManager.loadKDString("查看", "CheckMainPagePlugin_0", "fi-bcm-formplugin"), opDesc);
    }

    /**
     * 处理单据列表格式
     */
    private void packData(PackageDataEvent e) {
        // Formats list cells by column. For template and entity name columns the text follows the
        // cached display style. For example, number "E01" and name "Org A" give "E01", "Org A" or
        // "E01|Org A". When no style is cached, the value is left as loaded.
        String showStyle = this.getPageCache().get(SHOW_STYLE);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("myentity.name".equals(key) || "oppositeentity.name".equals(key) || "entity.name".equals(key) || "checktmpl.name".equals(key)) {
                String preffix = key.split("\\.")[0];
                if (NUMBER.equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number"));
                } else if (NAME.equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".name"));
                } else if ("numbername".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number") + "|" + e.getRowData().getString(preffix + ".name"));
                }
            } else if ("cvtdifmoney".equals(key) || "opcvtmoney".equals(key) || "opecmoney".equals(key) || "mycvtmoney".equals(key) || "myecmoney".equals(key)) {
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                Integer scale = getUserDefineScale();
                DecimalFormat decimalFormat = null;
                if (scale != null) {
                    decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(scale);
                    decimalFormat.setMaximumFractionDigits(scale);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                } else {
                    // 未自定义精度则正常显示
                    decimalFormat = new DecimalFormat("#,###." + "###############");
                }
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }

    /**
     * Turns the cached "checkScale" text into a precision. It returns null for blank, non-numeric
     * or out-of-range text and the trimmed integer only when it is 0 to 10. For example, " 3 "
     * gives 3, "12" gives null, and "abc" gives null and logs the parse error.
     */
    private Integer getUserDefineScale(){
        String scaleStr = this.getPageCache().get("checkScale");
        if(StringUtils.isBlank(scaleStr)){
            return null;
        }
        try {
            Integer scale = Integer.valueOf(StringUtils.trim(scaleStr));
            return scale >= 0 & scale <= 10 ? scale : null;
        } catch (Exception e) {
            logger.error("获取用户自定义的精度出现异常。", e);
            return null;
        }
    }

    private void openCheckDetailPage(List<Long> ids) {
        // Every requested id must still exist. Any deleted record aborts the open with a message
        // asking for a refresh.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number",
                new QFilter[]{new QFilter("id", "in", ids)});
        if (dynamicObjects.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
        }

        // The page id joins this page id, app id, user id and the hash of the ids joined with "_".
        // Opening the same selection again therefore finds and activates the existing tab instead
        // of creating a new one.
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        // A new tab is opened when there is no main view, no view with this page id, or no parent
        // view. Only when all three exist is the existing tab re-activated.
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam(ID, ids);
            param.setPageId(pageId);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", this.getPageCache().get(KEY_ISROOT));
            Long cslschemeId = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
            param.setCustomParam("cslschemeId", cslschemeId);
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            // Assumes scenario, year and period have values, because hyperlink clicks do not run
            // checkParams first. A null here throws.
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(dimKeys.get(0))).getString("id"));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(dimKeys.get(1))).getString("id"));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(dimKeys.get(2))).getString("id"));
            // The CheckParam is built for the merge entity of the first record only.
            Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
            CheckParam checkParam = getCheckParam(org, true);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam(SHOW_STYLE, this.getPageCache().get(SHOW_STYLE));
            param.setCloseCallBack(new CloseCallBack(this, "openPage"));
            // Without a parent view the form is shown from this view. Otherwise it goes through
            // the parent view, and the matching view gets the pending form actions sent.
            if (parentView == null) {
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }
        if (ids != null && ids.size() > 0) {
            // Logs the number of records viewed.
            writeLog(OpItemEnum.DETIALREPORT.getName(), ids.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * 绑定数据后事件
     */
    @Override
    public void afterBindData(EventObject args) {
    }

    /**
     * 获取当前插件
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * 工具栏按钮事件处理
     *
     * @param evt 事件参数对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The create type's process value decides whether adjust-only actions may run: they need
        // "ARPT".
        String key = evt.getItemKey();
        String process = (String) this.getModel().getValue("process");
        switch (key) {
            case "btn_unaudit":
                // 反确认
                actionUnAudit();
                break;
            case "btn_diffprocess":
                // Difference processing is only offered when the process is ARPT; otherwise only a
                // tip is shown.
                if ("ARPT".equals(process)) {
                    actionDiffProcess(getSelectEntry());
                } else {
                    getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销", "CheckMainPagePlugin_2", "fi-bcm-formplugin"));
                }
                break;
            case "btn_check":
                // 对账
                actionCheck(false);
                break;
            case "btn_checkandadjust":
                // 对账并抵销
                if ("ARPT".equals(process)) {
                    actionCheck(true);
                } else {
                    // Does not run the check. It switches the process to ARPT, which fires
                    // propertyChanged and refreshes, and asks the user to click again.
                    this.getModel().setValue("process", ScenarioMemberEnum.ARPT);
                    getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。", "CheckMainPagePlugin_3", "fi-bcm-formplugin"));
                }
                break;
            case "btn_hidenodata":
                hideNoDataCell();
                break;
            case "btn_refresh":
                // 刷新
                this.refreshData(true);
                break;
            case "btn_rev":
                // Same as refresh.
                this.refreshData(true);
                break;
            case "detail_report":
                // 明细报告
                List<Long> ids = getSelectRowIds();
                // getSelectRowIds has already shown a tip when nothing is selected.
                if (ids == null) {
                    return;
                }
                openCheckDetailPage(ids);
                break;
            case "sum_report":
                // 汇总报告
                openCheckSumPage();
                break;
            case "btn_export":
                // 导出
                actionExport();
                break;
            case "btn_oldcheck":
                // 历史对账
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checkrecordlist");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            case "btn_shownumber":
                // 仅显示编码
                this.getPageCache().put(SHOW_STYLE, NUMBER);
                this.refreshData(true);
                break;
            case "btn_showname":
                // 仅显示名称
                this.getPageCache().put(SHOW_STYLE, NAME);
                this.refreshData(true);
                break;
            case "btn_shownumbername":
                // 编码|名称
                this.getPageCache().put(SHOW_STYLE, "numbername");
                this.refreshData(true);
                break;
            // Each batch button maps to one DiffModeEnum value and shares actionBatchDiffProcess.
            case "btn_batchfetchbig":
                actionBatchDiffProcess(DiffModeEnum.BIG);
                break;
            case "btn_batchfetchsmall":
                actionBatchDiffProcess(DiffModeEnum.SMALL);
                break;
            case "btn_batchfetchabsbig":
                actionBatchDiffProcess(DiffModeEnum.ABSBIG);
                break;
            case "btn_batchfetchsabsmall":
                actionBatchDiffProcess(DiffModeEnum.ABSSMALL);
                break;
            case "btn_batchfetchzero":
                actionBatchDiffProcess(DiffModeEnum.ZERO);
                break;
            case "btn_batchfetchdebit":
                actionBatchDiffProcess(DiffModeEnum.DEBIT);
                break;
            case "btn_batchfetchcredit":
                actionBatchDiffProcess(DiffModeEnum.CREDIT);
                break;
            case "btn_batchdirect":
                actionBatchDiffProcess(DiffModeEnum.DIRECT);
                break;
            case "btn_exportdetail":
                exportDetail();
                break;
            case "btn_exportdetailUnitTest":
                exportDetailUnitTest();
                break;
            case "btn_smartnotice":
                // Passes whatever getSelectRowIds returns, which is null after a tip when nothing
                // is selected.
                CheckHelper.openCheckSmartNoticePage(getModelId(), getSelectRowIds(), getView(), this);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the summary report for all usable own orgs. Read-only orgs are kept because
     * isRemoveReadOnly is false, and permission notices are shown first. The page needs at least
     * one org after filtering. The CheckParam is built for the first org, and afterwards every org
     * id and the view id are attached to it.
     */
    private void openCheckSumPage() {
        if (!checkParams(true)) {
            return;
        }
        Pair<List<Pair<Long, String>>, StringBuilder> mergeEntityPair = filterCompanyByPerm(false, "myorg");
        if (mergeEntityPair.p2 != null && mergeEntityPair.p2.length() > 0) {
            getView().showTipNotification(mergeEntityPair.p2.toString());
        }
        if (CollectionUtils.isEmpty(mergeEntityPair.p1)) {
            getView().showErrorNotification(ResManager.loadKDString("本方单位请选择有效的合并节点。", "CheckMainPagePlugin_93", "fi-bcm-formplugin"));
            return;
        }
        Pair<Long, String> orgPair = mergeEntityPair.p1.get(0);
        CheckParam checkParam = getCheckParam(orgPair, true);
        Long cslschemeId = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page id hashes templates, model, view, scenario, year, period and org ids, with
        // nulls such as a missing view skipped. For example, templates 5 and 6, model 1, view 2,
        // scene 3, year 4, period 7 and orgs 10 and 11 give keyStr "5_6_1_2_3_4_7" and obId
        // "10_11". The same combination then reuses its tab.
        List<Long> keys = new ArrayList<>(Arrays.asList(checkParam.getCheckTmpl().p1));
        keys.add(checkParam.getModel().p1);
        keys.add(cslschemeId);
        keys.add(checkParam.getScene().p1);
        keys.add(checkParam.getYear().p1);
        keys.add(checkParam.getPeriod().p1);
        String keyStr = keys.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining("_"));
        String obId = mergeEntityPair.p1.stream().map(e -> e.p1.toString()).collect(Collectors.joining("_"));
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + (keyStr + obId).hashCode();
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            mainPageView = mainPageView == null ? getView() : mainPageView;

            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checksumreport");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPageId(pageId);
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", this.getPageCache().get(KEY_ISROOT));
            param.setCustomParam("cslschemeId", cslschemeId);

            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(dimKeys.get(0))).getString("id"));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(dimKeys.get(1))).getString("id"));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(dimKeys.get(2))).getString("id"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam(SHOW_STYLE, this.getPageCache().get(SHOW_STYLE));

            checkParam.setMergeEntityIds(mergeEntityPair.p1.stream().map(e -> e.p1).collect(Collectors.toList()));
            checkParam.setCslschemeId(cslschemeId);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            if (parentView == null) {
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }
        // Logs how many org ids the summary covered.
        if (mergeEntityPair.p1 != null && mergeEntityPair.p1.size() > 0) {
            writeLog(OpItemEnum.DETIALREPORT.getName(), mergeEntityPair.p1.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Returns the selected record ids in displayed row order, or null after a tip when nothing is
     * selected. Existence is checked in batches of 10000 ids per query, and any missing record
     * throws instead of returning a partial list.
     */
    private List<Long> getSelectRowIds() {
        BillList billlistap = getControl(ctl_billlistap);
        ListSelectedRowCollection idList = billlistap.getSelectedRows();
        if (null == idList || idList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin"));
            return null;
        }
        idList.sort(Comparator.comparingInt(ListSelectedRow::getRowKey));
        Object[] id = idList.getPrimaryKeyValues();
        DynamicObjectCollection allRecords = new DynamicObjectCollection();
        BatchProcessHelper.batchConsume(Arrays.asList(id), 10000, t ->
                allRecords.addAll(QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{new QFilter(ID, "in", t)})));
        if (allRecords.size() != id.length) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        return Arrays.stream(id).map(e -> LongUtil.toLong(e)).collect(Collectors.toList());
    }

    /**
     * Runs the detail export directly in this request with the same inputs as exportDetail and no
     * background job. The last constructor argument is null here.
     */
    private void exportDetailUnitTest() {
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        CheckDetailExport export = new CheckDetailExport(getModelId(), ids, getModel().getValue("createtype").toString(), getPageCache().get(SHOW_STYLE), getUserDefineScale(), null);
        export.initService();
        export.exportDetail();
    }

    /**
     * Packs the model, selected ids, create type, display style and user scale for
     * CheckDetailExportTask. The task runs as a background job, and its result is handled in
     * closedCallBack under "checkdetailexporttaskclose".
     */
    private void exportDetail() {
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(5);
        params.put("modelId", getModelId());
        params.put("ids", ids);
        params.put("createType", getModel().getValue("createtype").toString());
        params.put("showStyle", getPageCache().get(SHOW_STYLE));
        params.put("userScale", getUserDefineScale());
        createTask(params, ResManager.loadKDString("导出明细对账报告", "CheckMainPagePlugin_84", "fi-bcm-formplugin"), "kd.fi.bcm.formplugin.check.CheckDetailExportTask", "checkdetailexporttaskclose");
    }

    /**
     * Builds a realtime job with a random id that runs as the current user in the current
     * language. closeCallBackId decides which branch of closedCallBack receives the finished task
     * info.
     */
    private void createTask(Map<String, Object> params, String JobInfoName, String taskClassName, String closeCallBackId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(JobInfoName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
        dispatch(jobInfo, this.getView(), closeCallBack);

    }

    /**
     * Wraps the job in a job form that may go to the background, with timeout value 3600, this
     * page as parent, and CheckTaskClickPlugin handling clicks on the task entry.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.check.CheckTaskClickPlugin");

        JobForm.dispatch(clientJobInfo, view);

    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    @Override
    public String getBizAppId() {
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }


    /**
     * 关闭前保存列表分页配置
     *
     * @param e 事件参数对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Saves the list's page size for its bill form and clears this page's page-row cache.
        // loadPageRowFromDB restores the size when the page or model loads again.
        super.beforeClosed(e);
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

    /**
     * F7选择前设置币种和视图的过滤条件
     *
     * @param beforeF7SelectEvent 事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Both currency and view need a model first. Without one the F7 is cancelled with an
        // error.
        String conKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Object model = this.getModel().getValue(getModelSign());
        Object sceneDy = this.getModel().getValue("scenario");
        if (("currency".equals(conKey) || "cslscheme".equals(conKey)) && model == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "CheckMainPagePlugin_5", "fi-bcm-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        } else if ("currency".equals(conKey) && (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = this.<BasedataEdit>getControl(getModelSign()).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.add(new QFilter(NUMBER, "not in", new Object[]{"EC", "PC", "Currency", "DC", "OC"}));
            qFilterList.add(new QFilter("isleaf", "=", Boolean.TRUE));
            qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if ("cslscheme".equals(conKey) && (sceneDy != null) && (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = this.<BasedataEdit>getControl(getModelSign()).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get("id")));
            qFilterList.add(new QFilter("id", "in", DimensionServiceHelper
                    .buildCslschemeFilter(((DynamicObject) model).getLong("id"),
                            ((DynamicObject) sceneDy).getLong("id"))));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // The single-member currency F7 excludes "EC".
        if ("currency".equals(f7Key)) {
            // 区别币种添加过滤 排除EC
            f7.setCustomFilter(new QFilter(NUMBER, "!=", "EC"));
        }
    }

    /**
     * Works only in matrix mode (report type "2"). It deletes rows, then columns, whose data cells
     * all show "-" and caches the changed spread model. Because rows go first, the column scan
     * only sees the rows that remain.
     */
    private void hideNoDataCell() {
        Sheet sheet = getEffectiveSheet();
        String selectValue = (String) getModel().getValue("reporttype");
        if ("2".equalsIgnoreCase(selectValue)) {
            deleteNoDataRow(sheet);
            deleteNoDataCol(sheet);
            cacheSpreadModel();
        }
    }

    /**
     * Data starts at row 2, because rows 0 and 1 are headers, and at column 1, because column 0
     * holds the opposite orgs. Indices are deleted from highest to lowest, so deleting a row does
     * not shift rows still to be deleted. For example, empty rows [3, 5] are deleted as 5 then 3.
     * The client gets the same ascending list.
     */
    private void deleteNoDataRow(Sheet sheet) {
        List<Integer> noDataRow = new ArrayList<>(sheet.getMaxRowCount());
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            boolean haveData = false;
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                // 此行无数据
                noDataRow.add(rowNum);
            }
        }
        // 删除行
        for (int i = noDataRow.size() - 1; i >= 0; i--) {
            sheet.delRow(noDataRow.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataRow);
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * Mirror of deleteNoDataRow for columns. A column is removed when every data row from row 2
     * down holds "-", and deletion again runs from the highest index so that earlier indices stay
     * valid.
     */
    private void deleteNoDataCol(Sheet sheet) {
        List<Integer> noDataCol = new ArrayList<>(sheet.getMaxRowCount());
        for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
            boolean haveData = false;
            for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                // 此列无数据
                noDataCol.add(colNum);
            }
        }
        // 删除列
        for (int i = noDataCol.size() - 1; i >= 0; i--) {
            sheet.delColumn(noDataCol.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataCol);
        SpreadClientInvoker.invokeDelCol(this.getClientViewProxy(), spreadKey, map);
    }



    /**
     * 设置F7选择值：<br/>
     * 从用户常用选择中获取视图、情景、财年、期间和本方单位
     */
    private void setUserSelectF7Value(String modelId) {
        // beginInit/endInit set fields without firing propertyChanged for each one. The updateView
        // calls after endInit push the values to the client.
        getModel().beginInit();
        // 1.获取到对应模型的配置参数
        List<String> dimensions = new ArrayList<>(10);
        // For each of scenario, year and period, it also selects the member's membermodel and
        // isleaf fields, plus the JSON "config" column.
        for (String key : dimKeys) {
            dimensions.add(UserSelectUtil.getDimensionByKey(key));
            dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
            dimensions.add(key + ".isleaf");
        }
        String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions) + ",config";
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, selectFileds, application);

        JSONObject jsonObject = null;
        if (userSelect != null) {
            String configJsonStr = userSelect.getString("config");
            if (StringUtils.isNotBlank(configJsonStr)) {
                jsonObject = JSONObject.parseObject(configJsonStr);
                // The view comes from the saved config, or from the model's default view when
                // nothing is saved.
                initCslScheme(jsonObject.getLong(CHECK_CSLSCHEME));
            } else {
                initCslScheme(null);
            }
            // 2.设置各F7类型字段的默认值
            for (String key : dimKeys) {
                Long dimensionId = userSelect.getLong(key);
                // A saved id of 0 means nothing was saved for that dimension, and the field is
                // left as is.
                if (dimensionId != 0) {
                    getModel().setValue(key, dimensionId);
                }
            }
            if (jsonObject != null) {
                // Own orgs are restored only when config JSON exists.
                initMyorgSelect(jsonObject.getJSONArray(MY_ORG_LIST_KEY));
            }
        }
        getModel().endInit();
        getView().updateView("myorg");
        getView().updateView("cslscheme");
        getView().updateView("scenario");
        getView().updateView("year");
        getView().updateView("period");
        getView().updateView("process");

        // 设置报告类型
        if (jsonObject != null) {
            // The create type is set after endInit, so its change event runs normally. A missing
            // saved value defaults to CHECKADJUST_CREATE.
            getModel().setValue("createtype", jsonObject.getString(CREATE_TYPE_KEY) == null ? CheckCreateTypeEnum.CHECKADJUST_CREATE.value : jsonObject.getString(CREATE_TYPE_KEY));
            changeCreateType(jsonObject);
        } else {
            changeCreateType(null);
        }
    }

    /**
     * Sets the saved view id, or lets CslSchemeUtils pick the model's default view. Precondition:
     * the model is set when no id is given, otherwise getString throws.
     */
    private void initCslScheme(Long cslschemeId) {
        if (cslschemeId != null) {
            getModel().setValue("cslscheme", cslschemeId);
        } else {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            CslSchemeUtils.setDefaultCslSchemeValue(model.getString(ID), false, this.getView());
        }
        getView().updateView("cslscheme");
    }

    /**
     * 通过用户常用选择参数，设置本方单位F7
     */
    private void initMyorgSelect(JSONArray myOrgList) {
        // Rebuilds the own-org cache from the saved list. Entries whose org no longer exists in
        // the model are dropped, and names and numbers are taken fresh from the org data. Scope 10
        // shows the bare name and other scopes show the name with the scope's range name. For
        // example, saved ids 101 and 102 with 102 deleted leave only 101 in both caches.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(myOrgList)) {
            int myOrgListSize = myOrgList.size();
            List<Long> idList = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                idList.add(myOrgList.getJSONObject(i).getLong("id"));
            }
            DynamicObjectCollection orgs = OrgServiceHelper.getOrgList(getModelId(), idList);
            Map<String, DynamicObject> orgMap = new HashMap<>(orgs.size());
            for (DynamicObject org1 : orgs) {
                orgMap.put(org1.getString("id"), org1);
            }
            JSONArray myorgListJson = new JSONArray();
            List<String> myorgCache = new ArrayList<>(myOrgListSize);
            List<String> myorg = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                JSONObject item = new JSONObject();
                JSONObject temp = myOrgList.getJSONObject(i);
                String id = temp.getString("id");
                DynamicObject org1 = orgMap.get(id);
                if (org1 != null) {
                    String scope = temp.getString("scope");
                    item.put("id", id);
                    item.put("pid", temp.getString("pid"));
                    item.put("number", org1.getString("number"));
                    item.put("scope", scope);
                    String orgName = new LocaleString(org1.getString("name")).toString();
                    item.put("name", orgName);
                    myorgListJson.add(item);
                    myorgCache.add(id + ";" + temp.getString("scope"));
                    if (RangeEnum.VALUE_10.getValue() == Integer.parseInt(scope)) {
                        myorg.add(orgName);
                    } else {
                        myorg.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin"), orgName, RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()));
                    }
                }
            }
            this.getPageCache().put("myorg", myorgListJson.toJSONString());
            this.getPageCache().put("myorgCache", StringUtils.join(myorgCache, ","));
            getModel().setValue("myorg", StringUtils.join(myorg, ","));
            // Re-checks the rebuilt selection against the current scenario, year and period merge
            // structure.
            checkUnEffectOrg();
        }
    }

    /**
     * 本方、对方单位点击时弹出成员选择
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("myorg".equals(key) || "opporg".equals(key)) {
            // The member selector needs year, period and scenario, because it passes them as
            // custom data.
            if(getPairByCtl("year")==null || getPairByCtl("period")==null || getPairByCtl("scenario")==null){
                getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin"));
                return;
            }
            FormShowParameter para = new FormShowParameter();
            Map<String, Object> params = new HashMap<>(16);
            params.put("lockcslscheme",true);
            para.setCustomParams(params);
            showMulTiF7(key, "Entity");

        }
    }

    /**
     * Opens the Entity-dimension multi-member selector as a modal and stores the model id in the
     * page cache for it. The scopes offered depend on the field. Own orgs in check-and-adjust mode
     * get scopes 10 and 110 with non-leaf members only; in plain check mode 10, 90 and 110.
     * Opposite orgs get 10 and 90.
     */
    private void showMulTiF7(String key, String number) {
        long modelId = getModelId();
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim == null) {
            return;
        }
        // 构建打开的动态表单的参数
        FormShowParameter para = new FormShowParameter();

        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 将要设置的值传递到弹窗页面
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Map<String, Object> params = new HashMap<>(16);
        params.put("lockcslscheme",true);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        if ("myorg".equals(key)) {
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype"))) {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 110}));
                params.put("customFilter", new QFilter("isleaf", "=", Boolean.FALSE).toSerializedString());
            } else {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90, 110}));
            }
        } else {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
        }
        // The current view is passed along so that the selector can filter by it.
        DynamicObject cslscheme = (DynamicObject) getModel().getValue("cslscheme");
        if (cslscheme != null) {
            params.put("cslscheme", cslscheme.getLong("id"));
        }
        para.setCustomParams(params);
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        if (year != null && period != null) {
            Map<String, Object> customData = new HashMap<>();
            customData.put("yearNum", year.p2);
            customData.put("yearId", year.p1);
            customData.put("periodId", period.p1);
            Pair<Long, String> scene = getPairByCtl("scenario");
            if (scene != null) {
                customData.put("sceneId", scene.p1);
            }
            para.setCustomParam("customData", customData);
        }
        String dimTitle = String.format(ResManager.loadKDString("%s - 成员选择", "CheckMainPagePlugin_6", "fi-bcm-formplugin"), dim.getString("name"));
        para.setCaption(dimTitle);
        // 创建ClosedCallBack以处理弹窗关闭事件
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        // 将CloseCallBack设置到弹窗表单参数
        para.setCloseCallBack(closeCallBack);
        // 使用视图对象（IFormView）以显示该弹窗表单
        getView().showForm(para);
    }

    /**
     * 重写窗口关闭回调事件
     *
     * @param cb 回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        // Handles three kinds of return. A finished check task is handed to CheckHelper and
        // refreshes silently. A finished detail export either starts the file download or shows
        // its error, and logs either way. Any other non-null return is treated as the member
        // selector's result for the field named by the action id.
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if ("actionchecktaskclose".equals(key)) {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // Tasks that have not ended yet are ignored.
                    if (taskInfo.isTaskEnd()) {
                        CheckHelper.handleCheckResult(getView(), taskInfo);
                        this.refreshData(false);
                    }
                }
            }
        } else if ("checkdetailexporttaskclose".equals(key)) {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            // The task data JSON carries "success" and either "fileUrl" or
                            // "message".
                            if (dataObj.getBoolean("success")) {
                                this.getClientViewProxy().addAction("download", dataObj.getString("fileUrl"));
                                writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"),
                                        ResManager.loadKDString("导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin"));
                            } else {
                                this.getView().showErrorNotification(dataObj.getString("message"));
                                writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"),
                                        ResManager.loadKDString("导出明细对账报告失败。", "CheckMainPagePlugin_86", "fi-bcm-formplugin"));
                            }
                        }
                    }
                }
            }
        } else if (cb.getReturnData() != null) {
            // 返回的存储组织信息的集合
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
            // Empty results for other action ids are ignored. For myorg and opporg an empty result
            // clears the field to an empty string.
            if (doc.size() > 0 || "myorg".equals(key) || "opporg".equals(key)) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                StringBuilder idSb = new StringBuilder();
                for (int i = 0; i < doc.size(); i++) {
                    Map<String, String> map = new HashMap<>(16);
                    // Selector rows are read by position: 2 is number, 3 is name, 4 is id, 5 is
                    // scope and 6 is pid.
                    map.put(ID, doc.get(i).get(4).toString());
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put(NUMBER, doc.get(i).get(2).toString());
                    map.put(NAME, doc.get(i).get(3).toString());
                    map.put("pid", doc.get(i).get(6).toString());
                    // Only top-level picks (empty pid) are checked. The first such org the user
                    // has no permission on rejects the whole selection and changes nothing.
                    if (StringUtils.isEmpty(map.get("pid"))) {

                        if (permissionService.isAllNoPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(LongUtil.toLong(doc.get(i).get(4))))) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户对组织%1$s %2$s 无权，请选择其他组织。", "CheckMainPagePlugin_70", "fi-bcm-formplugin"), doc.get(i).get(2).toString(), doc.get(i).get(3).toString()));
                            return;
                        }
                    }
                    if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                        sb.append(doc.get(i).get(3).toString()).append(',');
                    } else {
                        sb.append(doc.get(i).get(3).toString())
                                .append(ResManager.loadKDString("的", "CheckMainPagePlugin_7", "fi-bcm-formplugin"))
                                .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName())
                                .append(',');
                    }
                    list.add(map);
                    // Builds the "id;scope" cache text. For example, picks 101 with scope 10 and
                    // 102 with scope 90 give "101;10,102;90" after the trailing comma is trimmed
                    // below.
                    idSb.append(doc.get(i).get(4).toString()).append(';').append(doc.get(i).getInt(5)).append(',');
                }
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                // The trailing comma is cut only when the builder is non-empty, so an empty
                // selection stores "".
                this.getPageCache().put(key + "Cache", idSb.substring(0, StringUtils.isEmpty(idSb) ? idSb.length() : idSb.length() - 1));
                getModel().setValue(key, sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));
            }

        }
    }

    /**
     * Needs a model id. It re-reads the precision parameter, then refreshes the list for report
     * type "1" and the matrix for anything else.
     */
    private void refreshData(boolean showMsg) {
        if (this.getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin"));
            return;
        }
        this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
        String selectValue = (String) getModel().getValue("reporttype");
        if ("1".equalsIgnoreCase(selectValue)) {
            refreshBillList(showMsg);
        } else {
            refreshSpread(showMsg);
        }
    }

    /**
     * With an incomplete header the filter "1 = 0" shows an empty list. Otherwise records are
     * sorted by template, entity long number, own org and opposite org. The selection is cleared
     * because the old rows may no longer be shown.
     */
    private void refreshBillList(boolean showMsg) {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        FilterParameter fp = new FilterParameter();
        if (checkParams(showMsg)) {
            fp.setFilter(setBillListFilter());
            fp.setOrderBy("checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        } else {
            fp.setFilter(new QFilter("1", "=", 0));
        }
        billList.setFilterParameter(fp);
        billList.refresh();
        // 去掉选中
        billList.clearSelection();
    }

    /**
     * Builds the record filter shared by the list, the matrix and the template lookup.
     * Precondition: the model is set. Process ARPT matches records of process ARPT or ADJ with the
     * current create type. Any other process matches only "Rpt" records of any create type.
     */
    private QFilter setBillListFilter() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        long modelId = model.getLong(ID);
        QFilter filter = new QFilter("model", "=", modelId);
        setOrgFilterForBillList(filter, modelId);
        setMyEntityFilter(filter);
        setPageDimFilter(filter, "scene", "scenario");
        setPageDimFilter(filter, "year", "year");
        setPageDimFilter(filter, "period", "period");
        setPageDimFilter(filter, "currency", "currency");
        List processNums = new ArrayList<>(16);
        if ("ARPT".equals(getModel().getValue("process").toString())) {
            processNums.add("ARPT");
            processNums.add("ADJ");
            if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, getModel().getValue("createtype"))) {
                filter.and("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
            } else {
                filter.and("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            }

        } else {
            processNums.add("Rpt");
        }
        filter.and("process.number", "in", processNums);
        // Catalog numbers are compared as text and template ids as Longs.
        setOffsetAndTmpl(filter, "checktmpl.templatecatalog.number", "offsettype", false);
        setOffsetAndTmpl(filter, "checktmpl", "checktmp", true);
        // Show-zero option "2" hides records with a zero converted difference.
        if ("2".equals(getModel().getValue("showzero"))) {
            filter.and("cvtdifmoney", "!=", BigDecimal.ZERO);
        }
        return filter;
    }

    /**
     * Reads a comma list from the field. Any "all" or "0" part means no filter at all, and empty
     * parts are skipped. For example, "12,15," gives in [12, 15], while "12,all" adds nothing.
     */
    private void setOffsetAndTmpl(QFilter filter, String filterName, String selectNumName, boolean isConvertToLong) {
        String selectNum = "";
        if (getModel().getValue(selectNumName) != null) {
            selectNum = (String) getModel().getValue(selectNumName);
        }
        if (selectNum.length() > 0) {
            String[] split = selectNum.split(",");
            // 表示全选不需要过滤
            List<String> filterLst = new ArrayList<>(10);
            for (String spt : split) {
                if ("all".equals(spt) || "0".equals(spt)) {
                    return;
                }
                if (!"".equals(spt)) {
                    filterLst.add(spt);
                }
            }
            if (isConvertToLong) {
                filter.and(filterName, "in", ConvertUtil.convertListToLong(filterLst));
            } else {
                filter.and(filterName, "in", filterLst);
            }

        }
    }

    /**
     * Adds an equality on the field's id only when the field has a value.
     */
    private void setPageDimFilter(QFilter filter, String filterName, String entity) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(entity);
        if (obj != null) {
            filter.and(filterName, "=", obj.getLong(ID));
        }
    }

    /**
     * Matches records to own orgs after permission filtering, keeping read-only orgs. Leaf orgs
     * match records where they are the own or opposite side. Non-leaf orgs match the record's
     * merge entity. These are joined with OR, and the selected view is added with and(). With no
     * usable orgs, entity.id = -1 matches nothing.
     */
    private void setMyEntityFilter(QFilter filter) {
        Pair<List<Pair<Long, String>>, StringBuilder> myEntityPairs = filterCompanyByPerm(false, "myorg");
        if (!CollectionUtils.isEmpty(myEntityPairs.p1)) {
            QFilter qf = null;
            Set<String> leafNums = new HashSet<>(16);
            Set<String> mergeNums = new HashSet<>(16);
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            for (Pair<Long, String> p : myEntityPairs.p1) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, p.p1);
                if (node.isLeaf()) {
                    leafNums.add(node.getNumber());
                    continue;
                }
                mergeNums.add(node.getNumber());
            }
            if (!CollectionUtils.isEmpty(leafNums)) {
                qf = new QFilter("myentity.number", "in", leafNums);
                qf.or("oppositeentity.number", "in", leafNums);
            }
            if (!CollectionUtils.isEmpty(mergeNums)) {
                if (qf == null) {
                    qf = new QFilter("entity.number", "in", mergeNums);
                } else {
                    qf.or("entity.number", "in", mergeNums);
                }
            }
            if (qf != null) {
                Long cslschemeid = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                if (cslschemeid != null) {
                    qf.and("entity.cslscheme", "=", cslschemeid);
                }
                filter.and(qf);
            }
        } else {
            filter.and(new QFilter("entity.id", "=", -1L));
        }
    }

    /**
     * Opposite orgs narrow the records to those whose own or opposite side is one of their leaf
     * numbers. A selection that yields no usable leaf matches nothing (-1) instead of being
     * ignored.
     */
    private void setOrgFilterForBillList(QFilter filter, long modelId) {
        String[] innerComps = getInnerComps();
        if (innerComps != null) {
            QFilter qf = new QFilter("oppositeentity.number", "in", innerComps);
            qf.or("myentity.number", "in", innerComps);
            filter.and(qf);
        } else if (StringUtils.isNotEmpty(this.getPageCache().get("opporg"))) {
            filter.and(new QFilter("oppositeentity.id", "=", -1L));
        }
    }

    /**
     * 数据区样式：左边距30px
     */
    public static Style getStyleForData() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("30px");
        sl.setMargin(mg);
        return sl;
    }

    private void actionCheck(boolean isAdjust) {

        if (!checkParams(true)) {
            return;
        }
        // Adjusting needs model parameter CM022 to be true.
        if (isAdjust && !ConfigServiceHelper.getBoolParam(getModelId(), "CM022")) {
            getView().showTipNotification(ResManager.loadKDString("参数CM022设置为否，无法生成抵销数据。", "CheckMainPagePlugin_8", "fi-bcm-formplugin"));
            return;
        }
        String selectMC = this.getPageCache().get("myorgCache");
        if (isAdjust) {
            // Check-and-adjust always runs against all opposite orgs, so any opposite selection is
            // cleared.
            this.getPageCache().remove("opporgCache");
            this.getPageCache().remove("opporg");
            getModel().setValue("opporg", null);
        }
        if (selectMC != null) {
            // With isAdjust, read-only and leaf own orgs are removed as well as orgs the user has
            // no permission on.
            Pair<List<Pair<Long, String>>, StringBuilder> orgIdPair = filterCompanyByPerm(isAdjust, "myorg");
            List<Long> orgIds = orgIdPair.p1.stream().map(e -> e.p1).collect(Collectors.toList());
            DynamicObjectCollection entityCollection = OrgServiceHelper.getOrgList(getModelId(), orgIds);
            List<Tuple<Long, String, String>> entities = entityCollection.stream()
                    .map(dyna -> Tuple.create(dyna.getLong(ID), dyna.getString(NUMBER), dyna.getString("longnumber")))
                    .collect(Collectors.toList());
            // 按长编码倒序排列
            entities.sort((t1, t2) -> t2.p3.compareTo(t1.p3));
            // Removes orgs with a closed data period from entities in place and returns their
            // numbers.
            List<String> unOpenPeriodOrg = checkOrgPeriodStatus(entities);
            String jobName = isAdjust ? ResManager.loadKDString("对账并抵销", "CheckMainPagePlugin_88", "fi-bcm-formplugin") : ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin");
            if (!entities.isEmpty()) {
                Map<String, Object> params = new HashMap<>(5);
                // The CheckParam is built for the first entity, and the task receives the full
                // list.
                CheckParam checkParam = getCheckParam(Pair.onePair(entities.get(0).p1, entities.get(0).p2), isAdjust);
                // An opposite selection that yields no valid leaf aborts here instead of starting
                // the task without opposite numbers.
                if (StringUtils.isNotEmpty(getPageCache().get("opporg")) && checkParam.getIcNumbers() == null) {
                    getView().showTipNotification(ResManager.loadKDString("对方单位没有找到有效且有权的明细组织，操作失败。", "CheckMainPagePlugin_96", "fi-bcm-formplugin"));
                    return;
                }
                params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                params.put("entities", ObjectSerialUtil.toByteSerialized(entities));
                params.put("unOpenPeriodOrg", ObjectSerialUtil.toByteSerialized(unOpenPeriodOrg));
                params.put("permInfo", orgIdPair.p2.toString());
                params.put("isAdjust", Boolean.toString(isAdjust));
                // The request context is passed serialized when present, and null otherwise.
                params.put("requestContext", RequestContext.get() != null ? ObjectSerialUtil.toByteSerialized(RequestContext.get()) : null);
                this.createTask(params, jobName, "kd.fi.bcm.business.check.task.ActionCheckTask", "actionchecktaskclose");
            } else {
                // When no org is left, the permission and closed-period skips are shown and
                // logged. At most five closed-period org numbers are listed, followed by "......".
                StringBuilder sb = new StringBuilder(16);
                if (orgIdPair.p2 != null && orgIdPair.p2.length() > 0) {
                    sb.append(orgIdPair.p2).append("\n");
                }
                if (unOpenPeriodOrg.size() > 0) {
                    String notification = unOpenPeriodOrg.size() <= 5 ? Joiner.on(",").join(unOpenPeriodOrg) : Joiner.on(",").join(unOpenPeriodOrg.subList(0, 5)) + "......";
                    sb.append(String.format(ResManager.loadKDString("如下组织没有开启数据期间,已跳过执行对账： %s", "CheckMainPagePlugin_10", "fi-bcm-formplugin"), notification)).append("\n");
                }
                if (sb.length() > 0) {
                    getView().showMessage("", sb.toString(), MessageTypes.Default);
                    // 记录跳过的组织
                    writeLog(jobName, sb.toString());
                } else {
                    writeLog(jobName, ResManager.loadKDString("对账确认成功", "CheckMainPagePlugin_14", "fi-bcm-formplugin"));
                }
            }
        }
    }


    /**
     * Checks the header in a fixed order: model, view, scenario, year, period, own-org cache,
     * template. It reports only the first missing one, and only when showMsg is true. Currency and
     * opposite orgs are optional.
     */
    private boolean checkParams(boolean showMsg) {
        Object model = this.getModel().getValue("model");
        Object scene = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object checkTmpl = this.getModel().getValue("checktmp");
        if (model == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (cslscheme == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“视图”。", "CheckMainPagePlugin_69", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (scene == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“情景”。", "CheckMainPagePlugin_16", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (year == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“财年”。", "CheckMainPagePlugin_17", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (period == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“期间”。", "CheckMainPagePlugin_18", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (this.getPageCache().get("myorgCache") == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“本方单位”。", "CheckMainPagePlugin_19", "fi-bcm-formplugin"));
            }
            return false;
        }
        if (checkTmpl == null) {
            if (showMsg) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“对账模板”。", "CheckMainPagePlugin_20", "fi-bcm-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * Collects the header into a CheckParam for one entity. A missing model throws. Elimination is
     * generated only when requested and CM022 is on. Adjust data is included only when the process
     * is ARPT. Any create type other than CHECKADJUST_CREATE maps to CHECK_CREATE. The template
     * part is null when no explicit template ids are chosen.
     */
    private CheckParam getCheckParam(Pair<Long, String> entity, boolean isGenerateElim) {
        Pair<Long, String> model = getPairByCtl("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin"));
        }
        Pair<Long, String> scene = getPairByCtl("scenario");
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        Pair<Long, String> currency = getPairByCtl("currency");
        String elimType = (String) getModel().getValue("offsettype");
        Pair<Long[], String> checkTmpl = getPairByCtlTmpl();
        String[] icNumbers = getInnerComps();
        isGenerateElim = isGenerateElim && ConfigServiceHelper.getBoolParam(model.p1, "CM022");
        boolean isIncludeAdj = "ARPT".equals(getModel().getValue("process"));
        CheckCreateTypeEnum createTypeEnum = Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype")) ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE;
        return new CheckParam(model, scene, year, period, entity, currency, isIncludeAdj, isGenerateElim, icNumbers, elimType, checkTmpl, createTypeEnum);

    }

    /**
     * Returns the distinct leaf numbers among the permitted opposite orgs. It returns null, never
     * an empty array, when there are none, and callers test for null.
     */
    private String[] getInnerComps() {
        Pair<List<Pair<Long, String>>, StringBuilder> opporgs = filterCompanyByPerm(false, "opporg");
        // 这里去重
        Set<String> result = new HashSet<>(16);
        opporgs.p1.forEach(p -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), p.p1);
            if (node.isLeaf()) {
                result.add(p.p2);
            }
        });
        if (result.isEmpty()) {
            return null;
        }
        return result.toArray(new String[0]);
    }


    /**
     * Returns (id, number) of a base-data field, or null when it is empty.
     */
    private Pair<Long, String> getPairByCtl(String ctl) {
        DynamicObject dynaObj = (DynamicObject) this.getModel().getValue(ctl);
        if (dynaObj != null) {
            return Pair.onePair(dynaObj.getLong(ID), dynaObj.getString(NUMBER));
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Saves common selections only when the new value is non-null and the field is one of
        // those listed.
        if (e.getChangeSet()[0].getNewValue() != null
                && ("offsettype".equals(keyName) || "createtype".equals(keyName) || "cslscheme".equals(keyName)
                || "myorg".equals(keyName) || dimKeys.contains(keyName))) {
            UserSelectModel usm = new UserSelectModel();
            Map<String, Object> configObj = new HashMap<>(16);
            if ("myorg".equals(keyName)) {
                // 获取本方单位
                Object myorgName = getModel().getValue("myorg");
                if (myorgName != null && StringUtils.isNotBlank(myorgName.toString())) {
                    String orgListStr = this.getPageCache().get("myorg");
                    if (StringUtils.isNotBlank(orgListStr)) {
                        JSONArray orgListTemp = JSONArray.parseArray(orgListStr);
                        JSONArray orgList = new JSONArray();
                        // Only the first 10 own orgs are saved, each with id, scope and pid.
                        for (int i = 0; i < orgListTemp.size() && i < 10; i++) {
                            JSONObject item = new JSONObject();
                            JSONObject temp = orgListTemp.getJSONObject(i);
                            item.put(ID, temp.getLong(ID));
                            item.put("scope", temp.getLong("scope"));
                            item.put("pid", temp.getString("pid"));
                            orgList.add(item);
                        }
                        configObj.put(MY_ORG_LIST_KEY, orgList);
                    }
                }
            }
            if ("cslscheme".equals(keyName)){
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null && StringUtils.isNotBlank(obj.getString(ID))) {
                    configObj.put(CHECK_CSLSCHEME, obj.getLong(ID));
                    // A new view resets the saved own-org list, because org members are filtered
                    // by view.
                    configObj.put(MY_ORG_LIST_KEY, new JSONArray());
                }
            }
            if ("createtype".equals(keyName)) {
                Object createtype = getModel().getValue("createtype");
                configObj.put(CREATE_TYPE_KEY, createtype);
            }
            if ("offsettype".equals(keyName)) {
                Object createtype = getModel().getValue("createtype");
                Object offsettype = getModel().getValue("offsettype");
                if (createtype != null && offsettype != null) {
                    // The catalog choice is saved per create type under "check-ot-<createtype>".
                    // For example, create type "1" with "A,B" stores "A,B" under "check-ot-1".
                    // Splitting and rejoining leaves the text unchanged.
                    String[] split = offsettype.toString().split(",", 15);
                    String otKey = String.join("-", "check-ot", createtype.toString());
                    configObj.put(otKey, String.join(",", split));
                }
            }
            usm.setConfig(configObj);
            savetUserSelectWhenOtherChange(keyName, usm);
        }

        switch (keyName) {
            case ("reporttype"):
                // Report type "1" shows the list. Any other value shows the matrix and rebuilds it
                // at once, because reporttype skips the common refresh at the end.
                if ("1".equalsIgnoreCase(e.getChangeSet()[0].getNewValue().toString())) {
                    this.getView().setVisible(true, new String[]{"threelist"});
                    this.getView().setVisible(false, new String[]{"matrixshow"});
                } else {
                    this.getView().setVisible(false, new String[]{"threelist"});
                    this.getView().setVisible(true, new String[]{"matrixshow"});
                    this.refreshSpread(false);
                }
                break;
            case ("model"):
                // 体系更改
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Order matters. Fields are cleared before setUserSelectF7Value restores the saved
                // values for the new model, and template options are computed only after the
                // scenario and orgs are back.
                if (obj != null) {
                    long modelId = obj.getLong(ID);
                    // 保存体系到常用选择参数
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), String.valueOf(modelId));
                    // 读取单据列表配置
                    this.loadPageRowFromDB();
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
                    clearAllData(keyName);
                    // 根据模型获取对账模板权限
                    initCheckTmplPerm();
                    // 设置对账类型
                    setOffsetType();
                    // 设置常用选择和报告类型
                    setUserSelectF7Value(String.valueOf(modelId));

                    // 根据配置获取对账模板
                    changeCheckTmpByOffsetType();
                    // 存放对账精度
                    this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(modelId, "checkScale"));
                }
                break;
            // A new view invalidates selected orgs, currency and templates.
            case ("cslscheme"):
                clearAllData(keyName);
                break;
            case ("scenario"):
                //场景变更后 判断当前选择的视图是否合理 不合理就清空视图内容
                checkCslscheme();
                // 情景变更后 清空期间和本方
                clearAllData(keyName);
                break;
            case ("year"):
            case ("period"):
                // A new year or period may drop own orgs from the merge structure and changes
                // which templates are effective.
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case ("myorg"):
                // Clearing the text also removes both own-org cache entries, so checkParams and
                // getOrgIds see no selection.
                if ((e.getChangeSet()[0].getNewValue() == null) || e.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                    this.getPageCache().remove("myorgCache");
                    this.getPageCache().remove("myorg");
                }
                changeCheckTmpByOffsetType();
                break;
            case ("opporg"):
                if ((e.getChangeSet()[0].getNewValue() == null) || e.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                    this.getPageCache().remove("opporgCache");
                    this.getPageCache().remove("opporg");
                }
                break;
            case ("offsettype"):
                changeCheckTmpByOffsetType();
                break;
            case "createtype":
                // 根据报告类型调整成对账还是对账抵销
                changeCreateType(null);
                changeCheckTmpByOffsetType();
                break;
            case ("process"):
            default:
                break;
        }
        // Every change except reporttype pushes the cache and refreshes silently.
        if (!"reporttype".equals(keyName)) {
            pushCache();
            refreshData(false);
        }
    }

    /**
     * Clears the view when it is not among the ids buildCslschemeFilter allows for the current
     * model and scenario. Nothing happens when any of the three is empty.
     */
    private void checkCslscheme() {
        Object modelDy = this.getModel().getValue(getModelSign());
        Object sceneDy = this.getModel().getValue("scenario");
        Object cslSchemeDy = this.getModel().getValue("cslscheme");
        if (modelDy != null && sceneDy != null && cslSchemeDy != null) {
            List<Long> cslSchemeIds = DimensionServiceHelper
                    .buildCslschemeFilter(((DynamicObject) modelDy)
                                    .getLong("id"),
                            ((DynamicObject) sceneDy).getLong("id"));
            if(!cslSchemeIds.contains(((DynamicObject)cslSchemeDy).getLong("id"))){
                this.getModel().setValue("cslscheme",null);
            }
        }
    }


    /**
     * Adapts the page to the create type. Check-and-adjust clears own orgs that contain a leaf
     * member, clears and locks opposite orgs, forces process ARPT and shows the adjust buttons.
     * Plain check unlocks those fields and shows only the check button. Finally it restores the
     * catalog saved for this create type. When no config is passed, the user's saved selection is
     * read first.
     */
    private void changeCreateType(JSONObject userConfig) {

        // 读取单据列表配置
        loadPageRowFromDB();

        Object createtype = getModel().getValue("createtype");
        if (createtype != null) {
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, createtype)) {
                // 校验本方是否包含明细组织
                if (checkMyOrgContainsLeaf()) {
                    this.getPageCache().remove("myorgCache");
                    this.getPageCache().remove("myorg");
                    getModel().setValue("myorg", null);
                    getView().setEnable(true, "btn_check");
                    getView().showTipNotification(ResManager.loadKDString("报告类型为抵销对账报告时，本方单位不能存在明细组织成员，请重新选择。", "CheckMainPagePlugin_97", "fi-bcm-formplugin"));

                }
                this.getPageCache().remove("opporgCache");
                this.getPageCache().remove("opporg");
                getModel().setValue("opporg", null);
                getView().setEnable(Boolean.FALSE, new String[]{"opporg"});

                getModel().setValue("process", "ARPT");
                getView().setEnable(Boolean.FALSE, new String[]{"process"});

                getView().setVisible(Boolean.TRUE, new String[]{"btn_checkandadjust", "btn_diffprocess", "btn_unaudit", "sum_report"});
                getView().setVisible(Boolean.FALSE, new String[]{"btn_check"});
            } else if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype)) {
                getView().setEnable(Boolean.TRUE, new String[]{"opporg"});
                getView().setEnable(Boolean.TRUE, new String[]{"process"});
                getView().setVisible(Boolean.FALSE, new String[]{"btn_checkandadjust", "btn_diffprocess", "btn_unaudit", "sum_report"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_check"});
            }

            if (userConfig == null) {
                // 读取用户常用选择配置
                ApplicationTypeEnum application = ModelUtil.queryApp(getView());
                DynamicObject userSelect = UserSelectUtil.getUserSelectById(getModelId() + "", "id,config", application);
                if (userSelect != null) {
                    String configJsonStr = userSelect.getString("config");
                    if (StringUtils.isNotBlank(configJsonStr)) {
                        userConfig = JSONObject.parseObject(configJsonStr);
                    }
                }
            }
            // 如果userConfig != null  直接获取对应类型的差异性设置
            String otKey = String.join("-", "check-ot", createtype.toString());
            if (userConfig != null && userConfig.get(otKey) != null) {
                getModel().setValue("offsettype", userConfig.get(otKey));
            }
        }
    }

    /**
     * Resets dependent fields inside init so that no change events fire. A model change also
     * clears scenario, year, period and view. A scenario change clears period. Every call clears
     * own and opposite orgs with their caches, currency and template, and sets catalog to "all".
     * Year is not cleared on a scenario change.
     */
    private void clearAllData(String keyName) {
        getModel().beginInit();
        if ("model".equals(keyName)) {
            getModel().setValue("scenario", null);
            getModel().setValue("year", null);
            getModel().setValue("period", null);
            getModel().setValue("cslscheme",null);
        } else if ("cslscheme".equals(keyName)) {
            //不做处理
        }else if ("scenario".equals(keyName)) {
            getModel().setValue("period", null);
            getModel().setValue("myorg", null);
        }
        getModel().setValue("myorg", null);
        this.getPageCache().remove("myorg");
        this.getPageCache().remove("myorgCache");
        getModel().setValue("opporg", null);
        this.getPageCache().remove("opporgCache");
        this.getPageCache().remove("opporg");
        getModel().setValue("currency", null);
        getModel().setValue("offsettype", "all");
        getModel().setValue("checktmp", null);
        getModel().endInit();
        getView().updateView("cslscheme");
        getView().updateView("scenario");
        getView().updateView("year");
        getView().updateView("period");
        getView().updateView("myorg");
        getView().updateView("opporg");
        getView().updateView("currency");
        getView().updateView("offsettype");
        getView().updateView("checktmp");
    }

    /**
     * Picks the model's view numbered "DefaultScheme", ignoring case, or else the first view the
     * query returns. It sets null when the model has no views.
     */
    private void setCslScheme(long modelId) {

        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection cslscheme = QueryServiceHelper.query("bcm_cslscheme", "id,name,number", new QFilter[]{qFilter});

        if (cslscheme == null || cslscheme.size() == 0) {
            // 如果体系下没有视图
            getModel().setValue("cslscheme", null);
            return;
        }


        long cslId = cslscheme.get(0).getLong("id");
        for (DynamicObject csl : cslscheme) {
            if ("DefaultScheme".equalsIgnoreCase(csl.getString("number"))) {
                cslId = csl.getLong("id");
                break;
            }
        }
        getModel().setValue("cslscheme", cslId);
    }

    /**
     * Validates the cached own orgs against the current model, scenario, year and period. Entries
     * are "id;scope", and entries with a non-digit id are skipped. For example, "101;10,102;90"
     * gives ids [101, 102] and scopes {101: 10, 102: 90}. If any org no longer exists, or drops
     * out after the merge-structure filter, the whole selection is cleared with a tip.
     */
    private void checkUnEffectOrg() {
        if (getModel().getValue("myorg") == null) {
            return;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgId = this.getPageCache().get("myorgCache");
        Map<Long, Integer> orgScopeMap = new HashMap<>();
        if (model != null && year != null && scene != null && period != null && orgId != null) {
            List<Long> orgIdList = new ArrayList<>(16);
            for (String org : orgId.split(",")) {
                String[] orgScope = org.split(";");
                if (NumberUtils.isDigits(orgScope[0])) {
                    orgIdList.add(Long.valueOf(orgScope[0]));
                    orgScopeMap.put(Long.valueOf(orgScope[0]), Integer.valueOf(orgScope[1]));
                }
            }
            DynamicObjectCollection doc = OrgServiceHelper.getOrgList(getModelId(), orgIdList);
            if (doc == null || doc.size() != orgIdList.size()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin"));
                getModel().setValue("myorg", null);
                this.getPageCache().remove("myorg");
                this.getPageCache().remove("myorgCache");
                return;
            }

            // 按合并结构过滤组织及其上级
            List<DynamicObject> allFilterOrg = findAllParentOrgs(getModelId(), orgIdList);

            FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong(ID), scene.getLong(ID), year.getString(NUMBER), period.getLong(ID));
            orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);

            Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            doc.removeIf(e -> !effectOrgIds.contains(e.getLong("id")));
            if (doc == null || doc.size() != orgIdList.size()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin"));
                getModel().setValue("myorg", null);
                this.getPageCache().remove("myorg");
                this.getPageCache().remove("myorgCache");
                return;
            }

            // 设置不参与合并组织
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, getModelId(), scene.getLong(ID), year.getLong(ID), period.getLong(ID));
            if (noMerge != null && noMerge.size() > 0) {
                Set<Long> noMergeIds = new HashSet<>(16);
                for (DynamicObject dy : noMerge) {
                    noMergeIds.add(dy.getLong(ID));
                }
                for (DynamicObject dyn : doc) {
                    if (noMergeIds.contains(dyn.getLong(ID))) {
                        dyn.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "CheckMainPagePlugin_92", "fi-bcm-formplugin"), dyn.getString(NAME)));
                    }
                }
            }

            List<String> myOrgNameList = new ArrayList<>(doc.size());
            for (DynamicObject dy : doc) {
                Integer scope = orgScopeMap.get(dy.getLong(ID));
                if (RangeEnum.VALUE_10.getValue() == scope) {
                    myOrgNameList.add(dy.getString(NAME));
                } else {
                    myOrgNameList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin"), dy.getString(NAME), RangeEnum.getRangeByVal(scope).getName()));
                }
            }
            getModel().setValue("myorg", StringUtils.join(myOrgNameList, ","));
        }
    }

    /**
     * Returns the given org ids plus all their ancestors as bare records holding only the id.
     * filterOrgsByMergeStruct removes the ones not effective for the period.
     */
    private List<DynamicObject> findAllParentOrgs(long modelId, List<Long> orgIdList) {
        List<Long> filterOrgIds = new ArrayList<>(orgIdList);
        filterOrgIds.addAll(OrgServiceHelper.findAllParentOrgs(modelId, orgIdList));
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        return filterOrgIds.stream().map(e -> new DynamicObject(orgEntityType, e)).collect(Collectors.toList());
    }

    private void refreshSpread(boolean showMsg) {
        Sheet sheet = getEffectiveSheet();

        // The header is checked before the sheet is cleared, so an incomplete header leaves the
        // previous matrix on screen.
        if (!checkParams(showMsg)) {
            return;
        }

        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        // 构建矩阵表格和数据
        buildMatrixSpreadAndData(sheet);
        cacheSpreadModel();
    }

    /**
     * 根据对账类型和本方单位刷新对账模板下拉项
     */
    private void changeCheckTmpByOffsetType() {

        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        // 本方单位需要选择
        if (scene == null || StringUtils.isEmpty(getPageCache().get("myorg"))) {
            return;
        }

        // 重新获取单据头差异性类型值
        String offsettype = getModel().getValue("offsettype") == null ? "" : getModel().getValue("offsettype").toString();
        // Any "all" in the catalog value means no catalog filter.
        String[] numbers = offsettype.contains("all") ? null : offsettype.split(",");
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (numbers != null) {
            qFilter.and(new QFilter("templatecatalog.number", "in", numbers));
        }
        DynamicObjectCollection checkTmpCollection = QueryServiceHelper.query("bcm_checktmpl", "id,name,number,elimtype", new QFilter[]{qFilter}, "sequence asc,id asc");

        // 对账模板和本方单位都有值
        Set<Long> allAccessTmplIds = new HashSet<>(16);
        Set<Long> orgAccessTmplIds = new HashSet<>(16);
        // In check-and-adjust mode read-only and leaf own orgs do not count.
        List<Long> myOrgIds = filterCompanyByPerm(Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype")), "myorg").p1.stream().map(e -> e.p1).collect(Collectors.toList());
        if (myOrgIds.size() > 0 && checkTmpCollection.size() > 0) {

            Set<Long> tmplIds = checkTmpCollection.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            Set<String> orgnums = new HashSet<>(myOrgIds.size());
            for (Long id : myOrgIds) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", id);
                orgnums.add(memberNode.getNumber());
            }

            Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(getModelId(), scene.getLong(ID), tmplIds, offsettype, orgnums);

            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(getModelId(), year == null ? null : year.p1, period == null ? null : period.p1, dispensedTmpls);

            orgAccessTmplIds.addAll(tmplIdSet);

            allAccessTmplIds.addAll(tmplIdSet);
        }

        this.getModel().beginInit();
        // Template is set to "all" inside init so that setBillListFilter and checkParams do not
        // restrict or reject by template while record templates are collected. It is reset to null
        // right after.
        this.getModel().setValue("checktmp", "all");

        if (checkParams(false)) {
            // 查询所有满足条件的对账记录
            Set<Long> recordTmplIds = QueryServiceHelper.query("bcm_checkrecord", "id, number, checktmpl.id", new QFilter[]{setBillListFilter()}).stream().map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet());
            allAccessTmplIds.addAll(recordTmplIds);
        }
        this.getModel().setValue("checktmp", null);
        this.getModel().endInit();

        // With nothing accessible, the list is emptied rather than left unfiltered.
        if (allAccessTmplIds.size() > 0) {
            checkTmpCollection.removeIf(e -> !allAccessTmplIds.contains(e.getLong(ID)));
        } else {
            checkTmpCollection.clear();
        }

        // 非管理员权限用户需过滤无权限的模板
        List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
        // Non-admin users lose templates in the no-permission list. getAdminUserBol is false when
        // the flag was never cached.
        if (!getAdminUserBol() && !CollectionUtils.isEmpty(noPermCheckTmpIds)) {
            checkTmpCollection.removeIf(e -> noPermCheckTmpIds.contains(e.getLong(ID)));
        }
        ComboEdit comboEdit = this.getControl("checktmp");
        List<ComboItem> data = new ArrayList<>(10);
        for (DynamicObject obj : checkTmpCollection) {
            // Items show "number|name" with the template id as value.
            data.add(new ComboItem(new LocaleString(String.join("|", obj.getString(NUMBER), obj.getString(NAME))), obj.getString(ID)));
        }
        comboEdit.setComboItems(data);
        this.getModel().beginInit();
        if (checkTmpCollection.size() > 0) {
            StringBuilder ids = new StringBuilder();
            checkTmpCollection.forEach(e -> {
                if (orgAccessTmplIds.contains(e.getLong(ID))) {
                    ids.append(e.getLong(ID)).append(",");
                }
            });
            if (ids.length() > 0) {
                // The selection is a comma list with a trailing comma, which getChecktmplFilterId
                // and setOffsetAndTmpl skip as an empty part.
                getModel().setValue("checktmp", ids.toString());
            } else {
                getModel().setValue("checktmp", null);
            }
        } else {
            getModel().setValue("checktmp", null);
        }
        this.getModel().endInit();
        this.getView().updateView("checktmp");
    }

    /**
     * 生成矩阵表格和数据
     */
    private void buildMatrixSpreadAndData(Sheet sheet) {

        QFilter qFilter = setBillListFilter();
        DynamicObjectCollection record = QueryServiceHelper.query("bcm_checkrecord", "id,myentity,myentity.name,myentity.number,oppositeentity,oppositeentity.name,oppositeentity.number,cvtdifmoney", new QFilter[]{qFilter}, "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        for (int i = record.size() - 1; i >= 0; i--) {
            DynamicObject rec = record.get(i);
            String key = rec.getString("myentity") + ":" + rec.getString("oppositeentity");
            DynamicObject recIn = recordMap.get(key);
            if (recIn == null) {
                recordMap.put(key, rec);
            } else {
                recIn.set("cvtdifmoney", recIn.getBigDecimal("cvtdifmoney").add(rec.getBigDecimal("cvtdifmoney")));
                record.remove(i);
            }
        }
        List<String> myEntityList = new ArrayList<>(record.size());
        List<String> interEntityList = new ArrayList<>(record.size());
        Map<String, DynamicObject> recMap = new HashMap<>(16);
        String showstyle = this.getPageCache().get(SHOW_STYLE);
        for (DynamicObject rec : record) {
            String myEntity = rec.getString("myentity");
            String interEntity = rec.getString("oppositeentity");
            recMap.put(myEntity + "," + interEntity, rec);
            // Each header entry is "id,label". buildTableHead splits it on the comma, taking the
            // id for the cell's user object and the label for display.
            String myEntityEle = myEntity + "," + rec.getString("myentity.name");
            if (NUMBER.equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number");
            } else if (("numbername").equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number") + "-" + rec.getString("myentity.name");
            }
            if (!myEntityList.contains(myEntityEle)) {
                myEntityList.add(myEntityEle);
            }

            String interEntityEle = interEntity + "," + rec.getString("oppositeentity.name");
            if (NUMBER.equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number");
            } else if ("numbername".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number") + "-" + rec.getString("oppositeentity.name");
            }
            if (!interEntityList.contains(interEntityEle)) {
                interEntityList.add(interEntityEle);
            }

        }
        // 构造表头
        List<Map<String, Object>> cellValues = new ArrayList<>((interEntityList.size() + 2) * (myEntityList.size() + 1));
        // Layout: row 0 lists own orgs across from column 1, column 0 lists opposite orgs down
        // from row 2, and cells (0,0) and (1,0) hold the two captions.
        cellValues.add(packedUpdateCellMap(0, 0, ResManager.loadKDString("本方单位", "CheckMainPagePlugin_22", "fi-bcm-formplugin")));
        cellValues.add(packedUpdateCellMap(1, 0, ResManager.loadKDString("对方单位", "CheckMainPagePlugin_23", "fi-bcm-formplugin")));
        buildTableHead(sheet, interEntityList, 2, cellValues, false);
        buildTableHead(sheet, myEntityList, 1, cellValues, true);

        // 设置列宽
        setColumnWidth(sheet, 200);

        // 设置表头样式
        setTableHeadDisplay(sheet, 1);
        setFrozen();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);
        // Each own-org header spans rows 0 and 1, matching the two frozen header rows.
        for (int i = 1; i < sheet.getMaxColumnCount(); i++) {
            spreadEasyInvoker.setSpan(0, i, 2, 1);
        }
        spreadEasyInvoker.startToInvoke();
        buildMatrixSpreadData(sheet, recMap, cellValues);
        formatValue(sheet);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), spreadKey, Collections.singletonList(sheet.getSheetName()));
    }


    /**
     * Fills every data cell from the column header's id (own org) and the row header's id
     * (opposite org), looked up as "ownId,oppId" in recMap. Missing pairs get "-", which
     * hideNoDataCell later treats as empty. Each value is set both on the server sheet and in the
     * client update list.
     */
    private void buildMatrixSpreadData(Sheet sheet, Map<String, DynamicObject> recMap, List<Map<String, Object>> cellValues) {

        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                Cell rowCell = sheet.getCell(rowNum, 0);
                Cell colCell = sheet.getCell(0, colNum);
                String ids = colCell.getUserObject(ID) + "," + rowCell.getUserObject(ID);
                DynamicObject obj = recMap.get(ids);
                if (obj == null) {
                    // 此单元格无数据
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, "-"));
                    cell.setValue("-");
                } else {
                    cell.setValue(obj.get("cvtdifmoney"));
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, obj.get("cvtdifmoney")));
                }
            }
        }
    }


    /**
     * Writes header labels along row 0 from column num when isH is true, and otherwise down column
     * 0 from row num. Each header cell keeps the entity id as its user object for
     * buildMatrixSpreadData.
     */
    private void buildTableHead(Sheet sheet, List<String> entityList, int num, List<Map<String, Object>> cellValues, boolean isH) {
        for (String str : entityList) {
            String[] entitys = str.split(",");
            Cell cell = sheet.getCell(num, 0);
            if (isH) {
                cell = sheet.getCell(0, num);
                cellValues.add(packedUpdateCellMap(0, num, entitys[1]));
            } else {
                cellValues.add(packedUpdateCellMap(num, 0, entitys[1]));
            }
            cell.setUserObject(ID, entitys[0]);
            num++;
        }
    }

    /**
     * Applies a number format to the data block from row 2 and column 1. The pattern is "#,##0"
     * plus one zero per decimal of the user scale, defaulting to 2. For example, scale 2 gives
     * "#,##0.00" and scale 0 gives "#,##0".
     */
    private void formatValue(Sheet sheet) {

        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount() - 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount() - 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Integer scale = getUserDefineScale();
        if (scale == null) {
            scale = 2;
        }
        // 按精度设置数值格式
        Map<String, Object> styleMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder("#,##0");
        if (scale > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < scale; i++) {
            sb.append("0");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
    }

    /**
     * Sets every column of the sheet to the same width.
     */
    private void setColumnWidth(Sheet sheet, int width) {
        Map<String, Object> map = new HashMap<>(16);
        int[] colindex = new int[sheet.getMaxColumnCount()];
        for (int i = 0; i < colindex.length; i++) {
            colindex[i] = i;
        }
        map.put("index", colindex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * Styles the header block from cell (0,0) over rowCount rows and all columns with a background
     * color and horizontal alignment value 1.
     */
    private void setTableHeadDisplay(Sheet sheet, int rowCount) {
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
    }

    /**
     * Freezes the two header rows and the first column so that labels stay visible while
     * scrolling.
     */
    private void setFrozen() {
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 2);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#000000");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(), spreadKey, features);
    }


    /**
     * Unaudits the selected records. It needs a full header and a selection, and throws when there
     * is none. With period management (CM012) on, every record's period must be open. Any record
     * whose merge entity the user can only read aborts the whole action, as does any submitted
     * merge node. Records are then unaudited in groups using a CheckParam built from the first
     * record's entity.
     */
    private void actionUnAudit() {
        if (!checkParams(true)) {
            return;
        }
        Long[] ids = getSelectEntry();
        if (ids == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一条对账记录进行反确认。", "CheckMainPagePlugin_24", "fi-bcm-formplugin"));
        }

        // 管理期间来判断
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(ids), this, getModelId())) {
            return;
        }

        DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord", "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter("id", "in", ids)});
        if (null != dos && dos.size() > 0) {
            HashMap<String, ArrayList<Object>> map = new HashMap<>(16);// 记录id -> 本方单位名称、编号、模板名称
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);

            for (DynamicObject dy : dos) {
                if (permissionService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(dy.getLong("entity.id")))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin"), dy.getString("entity.number")));
                }
                ArrayList<Object> list = new ArrayList<>(10);
                list.add(dy.getString("myentity.name"));
                list.add(dy.getString(NUMBER));
                list.add(dy.getString("checktmpl.name"));
                map.put(dy.getString("id"), list);
            }
            checkAllInOneStatus(dos);
            Pair<Long, String> orgPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
            CheckParam checkParam = getCheckParam(orgPair, true);
            List<String> errIds = CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
            // The list is refreshed before the logs. Each record gets a success or failure log
            // depending on whether its id is in errIds.
            refreshData(false);
            // 更新记录再写反确认的日志。
            for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
                ArrayList<Object> value = entry.getValue();
                String org = (String) value.get(0);
                String number = (String) value.get(1);
                String name = (String) value.get(2);
                if (errIds.contains(entry.getKey())) {
                    // 失败记录
                    writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin"), org + " " + number + " " + name + " " + ResManager.loadKDString("反确认失败。", "CheckMainPagePlugin_32", "fi-bcm-formplugin"));
                } else {
                    // 成功记录
                    writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin"), org + " " + number + " " + name + " " + ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin"));
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin"));
        }
    }


    /**
     * Returns the distinct primary keys of the selected rows in selection order, or null when
     * nothing is selected.
     */
    private Long[] getSelectEntry() {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> values = new ArrayList<>();
        if (rows.size() > 0) {
            for (ListSelectedRow row : rows) {
                Long id = (Long) row.getPrimaryKeyValue();
                if (!values.contains(id)) {
                    values.add(id);
                }
            }
            return values.toArray(new Long[0]);
        }
        return null;
    }

    /**
     * 对账记录差异处理
     *
     * @param rows 选中行
     */
    private void actionDiffProcess(Long... rows) {
        if (!checkParams(true)) {
            return;
        }
        if (rows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条对账记录进行差异处理。", "CheckMainPagePlugin_34", "fi-bcm-formplugin"));
            return;
        }
        if (rows == null || rows.length <= 0) {
            return;
        }
        List<Object> ids = new ArrayList<>(rows.length);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number",
                new QFilter[]{new QFilter("id", "in", rows)});
        dynamicObjects.forEach(e -> ids.add(e.get(ID)));
        if (ids.size() != rows.length) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
        }

        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId = getView().getPageId() + rows[0];
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            mainPageView = mainPageView == null ? getView() : mainPageView;
            //定义表单弹出参数对象
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkbalance");
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(dimKeys.get(0))).getString("id"));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(dimKeys.get(1))).getString("id"));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(dimKeys.get(2))).getString("id"));
            Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
            CheckParam checkParam = getCheckParam(org, true);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("rows", rows);
            param.setCustomParam("parentLongNumber", EntityServiceHelper.getSecondLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));
            param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin"));
            if (parentView == null) {
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }

    }

    /**
     * Turns the explicit template ids into an array pair, or returns null when there are none,
     * meaning all templates.
     */
    private Pair<Long[], String> getPairByCtlTmpl() {
        List<Long> pkIds = getChecktmplFilterId();
        if (pkIds.size() > 0) {
            Long[] ids = new Long[pkIds.size()];
            int i = 0;
            for (Long id : pkIds) {
                ids[i] = id;
                i++;
            }
            return Pair.onePair(ids, null);
        }
        return null;
    }

    /**
     * Parses the template field. Any "0" means all and returns an empty list, empty parts are
     * skipped, and the rest must be numeric ids. For example, "5,8," gives [5, 8].
     */
    private List<Long> getChecktmplFilterId() {

        String checktmpls = (String) this.getModel().getValue("checktmp");
        List<Long> pkIds = new ArrayList<>(10);
        if (!StringUtils.isEmpty(checktmpls)) {
            String[] checktmplsArray = checktmpls.split(",");
            for (String id : checktmplsArray) {
                if ("0".equals(id)) {
                    return new ArrayList<>(10);
                } else if (!"".equals(id)) {
                    pkIds.add(Long.parseLong(id));
                }
            }
        }
        return pkIds;
    }

    /**
     * With period management (CM012) on, removes in place from entities every org whose data
     * period is not open for the scenario, year and period, and returns their numbers. Iteration
     * runs backward so that removals do not skip entries. With it off, the list is unchanged and
     * the result is empty.
     */
    private List<String> checkOrgPeriodStatus(List<Tuple<Long, String, String>> entities) {
        Set<String> entrystatus = new HashSet<>(0);
        List<String> list = new ArrayList<>(16);
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (periodManage) {
            Long scene = ((DynamicObject) getModel().getValue(dimKeys.get(0))).getLong("id");
            Long period = ((DynamicObject) getModel().getValue(dimKeys.get(2))).getLong("id");
            Long year = ((DynamicObject) getModel().getValue(dimKeys.get(1))).getLong("id");
            entrystatus = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), entities.stream().map(e -> e.p2).collect(Collectors.toSet()), scene, year, period, "datastatus");
            for (int i = entities.size() - 1; i >= 0; i--) {
                if (!entrystatus.contains(entities.get(i).p2)) {
                    list.add(entities.get(i).p2);
                    entities.remove(i);
                }
            }
        }
        return list;
    }

    /**
     * Caches whether the user has root permission on the model. For other users it also caches the
     * id-to-class map and the three template id lists, writing "[]" for any class with no ids. For
     * admins the lists are not rewritten, which is harmless because getAdminUserBol short-circuits
     * their use.
     */
    private void initCheckTmplPerm() {
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        this.getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl", String.valueOf(getModelId()), RequestContext.get().getUserId());
            // 对账模板所有权限
            Map<String, String> allCheckTmplPermMap = new HashMap<>();
            for (String key : checkTmplPermMap.keySet()) {
                List<Long> ids = checkTmplPermMap.get(key);
                ids.forEach(id -> allCheckTmplPermMap.put(id.toString(), key));
            }
            this.getPageCache().put(KEY_ALLCHECKTMPLPERMMAP, SerializationUtils.toJsonString(allCheckTmplPermMap));
            //对账模板无权限
            this.getPageCache().put(KEY_NOPERMCHECKTMPL, SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
            //对账模板只读权限
            this.getPageCache().put(KEY_READONLYCHECKTMPL, SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));
            //对账模板读写权限
            this.getPageCache().put(KEY_READWRITEHECKTMPL, SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null ? new ArrayList<>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));
        }
    }

    private Boolean getAdminUserBol() {
        return Boolean.parseBoolean(this.getPageCache().get(KEY_ADMINUSERBOL));
    }

    /**
     * Reads a cached JSON id list as Longs. It returns an empty list when the key is missing.
     */
    private List<Long> getCheckTmplPermByType(String key) {
        // 根据权限类型获取有对应权限的对账模板ID集合
        List<Long> result = new ArrayList<>();
        String s = this.getPageCache().get(key);
        if (StringUtils.isNotEmpty(s)) {
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> {
                result.add(LongUtil.toLong(e));
            });
        }
        return result;
    }

    /**
     * Reads the cached template id to permission-class map, or an empty map when it is missing.
     */
    private Map<String, String> getAllCheckTmplPermMap() {
        String s = this.getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
        if (StringUtils.isNotEmpty(s)) {
            return SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * 批量差异处理
     *
     * @param checkMode 差异处理方式
     */
    private void actionBatchDiffProcess(DiffModeEnum checkMode) {

        Long[] rows = this.getSelectEntry();
        if (rows != null && rows.length > 0) {
            checkParams(true);
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecord", "id, entity.id, entity.number, entity.name, number, status, diffmode, isautoelim,createtype,checktmpl.isenable,checktmpl.number", new QFilter[]{new QFilter("id", "in", rows)});
            if (doc.size() != rows.length) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
            }
            PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
            Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
            for (DynamicObject dy : doc) {
                if (permissionService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(dy.getLong("entity.id")))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin"), dy.getString("entity.number")));
                }
            }
            // 存在差异处理方式为空的记录
            boolean diffmode = doc.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("diffmode")));
            if (diffmode) {
                throw new KDBizException(ResManager.loadKDString("分录已被删除，请重新对账。", "CheckMainPagePlugin_66", "fi-bcm-formplugin"));
            }
            boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(rows), this, getModelId())) {
                return;
            }
            checkAllInOneStatus(doc);

            HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
            doc.forEach(e -> {
                if ("0".equals(e.getString("isautoelim")) || e.getInt("diffmode") == 3) {
                    // 状态是否为已启用
                    if (e.getInt("status") == 1) {
                        mulMap.put(Pair.onePair(e.getLong("entity.id"), e.getString("entity.number")), e.getLong("id"));
                    }
                }
            });
            if (mulMap.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("只能对手工确认且启用状态的对账模板对应的对账记录进行批量差异处理。", "CheckMainPagePlugin_40", "fi-bcm-formplugin"));
            } else {
                StringBuilder msg = new StringBuilder();
                Map<String, Set<Long>> result = new HashMap<>(16);
                // 无对账模板和合并节点锁定
                List<String> noTmpls = new ArrayList<>(16);
                List<String> quoteLocked = new ArrayList<>(16);
                mulMap.asMap().forEach((entityPair, ids) -> {
                    if (!ids.isEmpty()) {
                        CheckParam checkParam = getCheckParam(entityPair, true);
                        // Restricts this entity's check to its eligible record ids.
                        checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                        checkParam.setIsAutoElim("0");
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), checkMode);
                        // A null result skips the entity. A "fail" result adds its message. A map
                        // result adds per-entity flag sets.
                        if (checkResult == null) {
                            return;
                        } else if ("fail".equals(checkResult.getErrorCode())) {
                            msg.append(checkResult.getMessage());
                            msg.append("\n");
                        } else if (checkResult.getData() instanceof Map) {
                            // 包含部分失败
                            result.putAll((Map<String, Set<Long>>) checkResult.getData());
                        }
                    }
                });

                // -3 表示对账模板不存在，-4 表示合并节点未开启组织版本化
                for (Map.Entry<String, Set<Long>> entry : result.entrySet()) {
                    String entity = entry.getKey();
                    Set<Long> flag = entry.getValue();
                    if (flag.size() > 0) {
                        if (flag.stream().anyMatch(e -> e.intValue() == -3)) {
                            noTmpls.add(entity);
                        }
                        if (flag.stream().anyMatch(e -> e.intValue() == -4)) {
                            quoteLocked.add(entity);
                        }
                    }
                }
                if (noTmpls.size() > 0) {
                    // At most five entity names are listed, followed by "......".
                    String notification = noTmpls.size() <= 5 ? Joiner.on(",").join(noTmpls) : Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                    msg.append(String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83", "fi-bcm-formplugin"), notification)).append("\n");
                }
                if (quoteLocked.size() > 0) {
                    String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                    msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin"), notification)).append("\n");
                }
                // The list is refreshed before messages, so the processed records already show
                // their new state.
                refreshBillList(true);
                if (msg.length() > 0) {
                    getView().showTipNotification(msg.toString());
                    writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(), OpItemEnum.ERRORTIPS.getName());
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("批量差异处理完成", "CheckMainPagePlugin_41", "fi-bcm-formplugin"));
                    if (mulMap.size() > 0) {
                        String log;
                        // The multimap's size counts eligible record ids. For example, 5 selected
                        // with 3 eligible logs 3 successes and 2 failures.
                        if (rows.length > mulMap.size()) {
                            log = mulMap.size() + OpItemEnum.NUMOFLOG.getName() + ResultStatusEnum.SUCCESS.getName() + " " + (rows.length - mulMap.size()) + OpItemEnum.NUMOFLOG.getName() + ResultStatusEnum.FAIL.getName();
                        } else {
                            log = mulMap.size() + OpItemEnum.NUMOFLOG.getName() + ResultStatusEnum.SUCCESS.getName();
                        }
                        writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(), log);
                    }
                }
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_42", "fi-bcm-formplugin"));
        }
    }

    /**
     * List mode exports the selected records, read in batches of 10000 ids and sorted like the
     * list, using the current display style and create type. Matrix mode asks the client
     * spreadsheet to export itself. Any exception is logged and reported as a failure, and the
     * success log is written only when no exception occurred.
     */
    private void actionExport() {
        // 报告类型：1 为列表，其余为矩阵
        String selectValue = (String) getModel().getValue("reporttype");
        try {
            if ("1".equalsIgnoreCase(selectValue)) {
                // 调用导出方法
                BillList billlista = this.getControl(ctl_billlistap);
                List<Long> idLists = billlista.getSelectedRows().stream().map(p -> (Long) p.getPrimaryKeyValue()).collect(Collectors.toList());
                if (idLists.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin"));
                    return;
                }
                DynamicObjectCollection record = new DynamicObjectCollection();
                BatchProcessHelper.batchConsume(idLists, 10000, t -> {
                    record.addAll(QueryServiceHelper.query("bcm_checkrecord", "checktmpl.name,entity.name,myentity.name,oppositeentity.name,myecmoney,mycvtpath,mycvtmoney," +
                            "opecmoney,opcvtpath,opcvtmoney,cvtdifmoney,adjustnumber,diffmode,status,isautoelim,modifier.name,modifytime,id,myentity.number," +
                            "oppositeentity.number,entity.number,checktmpl.number", new QFilter[]{new QFilter(ID, "in", t)}, "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc"));
                });
                new CheckHelper().exportBillList(this.getClientViewProxy(), record, this.getPageCache().get(SHOW_STYLE), (String) getModel().getValue("createtype"));
            } else {
                Map<String, Object> exportParams = new HashMap<>(16);
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin"));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), spreadKey, exportParams);
            }
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"), ResManager.loadKDString("导出对账报告成功。", "CheckMainPagePlugin_45", "fi-bcm-formplugin"));
        } catch (Exception e) {
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin"), ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin"));
            log.error(ThrowableHelper.toString(e));
            this.getView().showErrorNotification(ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin"));
        }
    }

    /**
     * Fills the catalog combo with an "all" item first, then every template catalog of the model
     * except its root, and selects "all".
     */
    private void setOffsetType() {
        ComboEdit offsettype = this.getControl("offsettype");
        List<ComboItem> offsettypes = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.and("longnumber", "!=", "root");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_checktmplcatalog", "number,name", qfBuilder.toArray());
        offsettypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CheckMainPagePlugin_79", "fi-bcm-formplugin")), "all"));
        for (DynamicObject dn : query) {
            offsettypes.add(new ComboItem(new LocaleString(dn.getString("name")), dn.getString("number")));
        }
        offsettype.setComboItems(offsettypes);
        // 加载默认值
        getModel().setValue("offsettype", "all");
    }


    /**
     * True when any own-org member, after scope expansion and view filtering, is a leaf in the
     * entity tree.
     */
    private boolean checkMyOrgContainsLeaf() {

        List<Pair<Long, String>> orgIds = getOrgIds("myorg");
        if (!CollectionUtils.isEmpty(orgIds)) {
            for (Pair<Long, String> id : orgIds) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", id.p1);
                if (memberNode.isLeaf()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Expands each cached selection by its scope into concrete members through MembRangeItem,
     * keeping only members whose "cslscheme.id" equals the selected view. With no view a tip is
     * shown and all members are kept. A set removes duplicates, so the returned order is not the
     * pick order.
     */
    private List<Pair<Long, String>> getOrgIds(String key) {
        Set<Pair<Long, String>> orgids = new HashSet<>(16);
        String orgString = this.getPageCache().get(key);

        Long cslschemeid = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        if (cslschemeid == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "CheckMainPagePlugin_98", "fi-bcm-formplugin"));
        }
        if (StringUtils.isNotEmpty(orgString)) {
            List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);
            String modelNum = MemberReader.findModelNumberById(getModelId());
            for (Object org : orgList) {
                Map<String, String> map = (Map<String, String>) org;
                new MembRangeItem("bcm_entitymembertree",
                        Long.parseLong(map.get(ID)),
                        map.get(NUMBER),
                        Integer.parseInt(map.get("scope")),
                        !StringUtils.isEmpty(map.get("pid")),
                        getModelId()).matchItems(e -> {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, e.id);
                    if (cslschemeid == null || cslschemeid.equals(node.getProperty("cslscheme.id"))){
                        orgids.add(Pair.onePair(e.id, e.number));
                    }
                });
            }
        }
        return new ArrayList<>(orgids);
    }

    /**
     * Adds a merge-structure filter for the current scenario, year and period to getOrgIds. It
     * applies only when all four header fields are set and there is at least one org. The result
     * is stored in ThreadCache under a key per org field, and later calls that find it there reuse
     * it.
     */
    private List<Pair<Long, String>> getOrgIdsByVersion(String key) {
        return ThreadCache.get(String.format("CHECK_ORGID_VERDION_%s", key), () -> {
            List<Pair<Long, String>> myOrgIds = getOrgIds(key);
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
            DynamicObject period = (DynamicObject) getModel().getValue("period");

            if (myOrgIds.size() > 0 && model != null && year != null && scene != null && period != null) {
                List<DynamicObject> allFilterOrg = findAllParentOrgs(model.getLong(ID), myOrgIds.stream().map(e -> e.p1).collect(Collectors.toList()));
                FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong(ID), scene.getLong(ID), year.getString(NUMBER), period.getLong(ID));
                orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
                EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);
                Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                myOrgIds.removeIf(e -> !effectOrgIds.contains(e.p1));
            }
            return myOrgIds;
        });
    }

    /**
     * Returns the usable orgs and a message about skipped ones. It works on a copy of the
     * thread-cached list so that removals do not alter the cache. No-permission orgs are always
     * removed. Read-only orgs, and for "myorg" also leaf members, are removed only when
     * isRemoveReadOnly is true. An org in both permission sets counts as no-permission.
     */
    private Pair<List<Pair<Long, String>>, StringBuilder> filterCompanyByPerm(boolean isRemoveReadOnly, String key) {
        List<Pair<Long, String>> orgIds = getOrgIdsByVersion(key);
        List<Pair<Long, String>> result = new ArrayList<>(orgIds);
        boolean isRemoveLeaf = isRemoveReadOnly && "myorg".equals(key);
        // 移除只读时同时移除本方的明细组织
        if (isRemoveLeaf) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            result.removeIf(e -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, e.p1);
                return node.isLeaf();
            });
        }
        Set<Pair<Long, String>> noPermOrg = new HashSet<>(16);
        Set<Pair<Long, String>> readOnlyOrg = new HashSet<>(16);
        Set<Long> allOrgIds = result.stream().map(e -> e.p1).collect(Collectors.toSet());

        PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
        Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);

        Set<Long> noPermSet = permissionService.matchNoPermMembers(entityDimensionId, "bcm_entitymembertree", allOrgIds);
        Set<Long> readOnlyPermSet = permissionService.matchReadPermMembers(entityDimensionId, "bcm_entitymembertree", allOrgIds);

        for (Pair<Long, String> orgId : result) {
            if (noPermSet.contains(orgId.p1)) {
                noPermOrg.add(orgId);
            } else if (readOnlyPermSet.contains(orgId.p1)) {
                readOnlyOrg.add(orgId);
            }
        }
        StringBuilder msg = new StringBuilder();
        if (noPermOrg.size() > 0) {
            result.removeAll(noPermOrg);
            String nopermOrgNums = Joiner.on(",").join(noPermOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 无权,", "CheckMainPagePlugin_71", "fi-bcm-formplugin"), nopermOrgNums));
        }
        if (readOnlyOrg.size() > 0 && isRemoveReadOnly) {
            result.removeAll(readOnlyOrg);
            String readonlyOrgNums = Joiner.on(",").join(readOnlyOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 只读,", "CheckMainPagePlugin_72", "fi-bcm-formplugin"), readonlyOrgNums));
        }
        if (msg.length() > 0) {
            msg.append(ResManager.loadKDString("已跳过上述组织的操作。", "CheckMainPagePlugin_73", "fi-bcm-formplugin"));
        }
        return Pair.onePair(result, msg);
    }

    /**
     * Restores the saved page size. It also removes adjColumns entries from the user's saved
     * column settings of both list keys and writes the rest back, so those columns follow
     * beforeCreateListColumns.
     */
    private void loadPageRowFromDB() {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }

        String key = "bcm_checkmainpage.bcm_checkrecord.billlistap";
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), key);
        if (!StringUtils.isEmpty(setting)) {
            JSONArray array = JSON.parseArray(setting);
            array.removeIf(e -> adjColumns.contains(((JSONObject) e).getString("listFieldKey")));
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), key, array.toJSONString());
        }

        key = "bcm_checkrecord";
        setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), key);
        if (!StringUtils.isEmpty(setting)) {
            JSONArray array = JSON.parseArray(setting);
            array.removeIf(e -> adjColumns.contains(((JSONObject) e).getString("listFieldKey")));
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), key, array.toJSONString());
        }
    }

    /**
     * 校验智能合并流程状态，已提交的合并节点不允许操作
     */
    private void checkAllInOneStatus(DynamicObjectCollection dos) {
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        Pair<Long, String> scene = getPairByCtl("scenario");
        Pair<Long, String> model = getPairByCtl("model");
        if (year == null || period == null || scene == null || model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin"));
            return;
        }
        Map<String, String> nameMap = dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k2));
        Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model.p1, dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scene.p1, year.p1, period.p1);
        for (Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
            if (entry.getValue()) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin"), entry.getKey(), nameMap.get(entry.getKey())));
            }
        }
    }
}
