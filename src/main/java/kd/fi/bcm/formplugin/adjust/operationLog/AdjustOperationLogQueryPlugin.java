/*
 * A form plugin that queries adjustment operation logs for one model, scenario, year and period,
 * builds a SQL string from the filter fields and shows the rows in a new query-data tab. When new
 * data is created, it fills the operation-type combo, copies the model, scenario, year and period
 * from the form's custom parameters, and builds a dynamic area with one editor for each remaining
 * dimension. A cached AdjustOperationContext, built lazily by _ctx, supplies the dimension list
 * and the scenario, year and period ids and numbers. The cache is dropped whenever the model or
 * one of those three fields changes. A checkbox chooses between the current log table and the
 * older error-log table.
 */
package kd.fi.bcm.formplugin.adjust.operationLog;

import com.google.common.base.Predicates;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class AdjustOperationLogQueryPlugin extends MainQueryPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {
    /**
     * Field names of the three dimensions edited by fixed fields. They are left out of the dynamic
     * area, and a change to any of them drops the cached context.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Maps each result column name to its caption; the static block fills it and doQuery passes it
     * as "colNames". It is static, so every instance shares the same map.
     */
    private static final Map<String, String> newOperLogMap = new HashMap(16);
    private AdjustOperationContext ctx;

    /**
     * Registers scenario, year and period as single-member F7 fields limited to LEAF members.
     */
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Dynamic dimension editors are keyed "bcm_" plus the dimension's mapped field, so other
        // controls are left to the superclass.
        if (!ctrlKey.startsWith("bcm_")) {
            return;
        }
        // Stripping the prefix gives the mapped field; a key that matches no dimension of the
        // current context keeps the default control.
        Dimension dim = this._ctx().getSctx().getDimensionByField(ctrlKey.replace("bcm_", ""));
        if (dim == null) {
            return;
        }
        BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dim.getId(), ctrlKey, this, false, SingleF7TypeEnum.COMMON);
        sf7.setF7title(ResManager.loadKDString("成员选择", "AdjustOperationLogQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
        if ("Currency".equals(dim.getNumber())) {
            // The Currency member picker hides the members numbered DC, EC and PC.
            sf7.setCustomFilter(new QFilter("number", "not in", new String[]{"DC", "EC", "PC"}));
        }

        // The fixed scenario, year and period fields get the same flag in
        // initBasedataEditSingleMemberF7.
        sf7.setCustomData(MapInitHelper.ofMap("isNotPermFilterF7", "1"));
        sf7.addBeforeF7SelectListener(this);
        e.setControl(sf7);
    }

    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // Only the three fixed fields get this flag here; the dynamic editors get it in
        // onGetControl.
        if (f7Key.equals("scenario") || f7Key.equals("year") || f7Key.equals("period")) {
            f7.setCustomData(MapInitHelper.ofMap("isNotPermFilterF7", "1"));
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initAdjustOperTypeList();
        // Defaults are set before the area is built so that _ctx, if it is still unbuilt, reads
        // the passed scenario, year and period rather than empty fields.
        this.setDefaultValue();
        this.initDimensionArea();
    }

    private void initAdjustOperTypeList() {
        ComboEdit combo = (ComboEdit)this.getControl("opertype");
        // Each combo value is the enum value as a string; buildQuerySqlFilter compares it to
        // fopertype, and buildOldQuerySqlFilter only recognises "15", "2" and "7".
        List<ComboItem> items = (List)AdjustOperTypeEnum.getDataOperationLogEnums().stream().map((logEnum) -> {
            return new ComboItem(new LocaleString(logEnum.getName()), String.valueOf(logEnum.getValue()));
        }).collect(Collectors.toList());
        combo.setComboItems(items);
    }

    private void setDefaultValue() {
        this.setValue("model", this.getFormCustomParam("model"));
        this.setValue("scenario", this.getFormCustomParam("scenario"));
        this.setValue("year", this.getFormCustomParam("year"));
        this.setValue("period", this.getFormCustomParam("period"));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Resetting here makes the next _ctx call rebuild from the new model and member values.
        if ("model".equals(fieldKey) || dimKeys.contains(fieldKey)) {
            this.ctx = null;
        }
        if ("model".equals(fieldKey)) {
            // Only the first entry of the change set is checked.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                // An empty model is refused by restoring the old value; the message is only
                // visible in debug mode, see setMsg.
                this.setValue("model", e.getChangeSet()[0].getOldValue());
                this.setMsg(ResManager.loadKDString("体系值不能为空！", "AdjustOperationLogQueryPlugin_9", "fi-bcm-formplugin", new Object[0]));
            } else {
                // A different model can have different dimensions, so the area is rebuilt from the
                // fresh context.
                this.initDimensionArea();
            }
        }

    }

    /**
     * Builds one editor per dimension except scenario, year and period. Entity gets a plain text
     * field keyed by its bare mapped field, so doQuery reads it as a member number string. Every
     * other dimension gets a base-data editor keyed "bcm_" plus the field, which onGetControl then
     * replaces with a member F7. Each editor is 15% wide with 20px right and 10px bottom margin.
     */
    private void initDimensionArea() {
        Area area = new Area("flex_dimension");
        this._ctx().getSctx().getDimensions().forEach((dim) -> {
            if (!dimKeys.contains(dim.getFieldmapped())) {
                Element element = null;
                if ("Entity".equals(dim.getNumber())) {
                    element = new TextEditElement(dim.getName(), dim.getFieldmapped(), (String)null);
                    ((TextEditElement)element).setEditStyle(0);
                } else {
                    element = new BaseEditElement(dim.getName(), "bcm_" + dim.getFieldmapped(), dim.getEntity());
                }

                Style style = element.getStyle();
                Margin margin = new Margin();
                margin.setRight("20px");
                margin.setBottom("10px");
                style.setMargin(margin);
                element.setWidth(new LocaleString("15%"));
                area.addElement(element);
            }

        });
        Page page = new Page();
        page.addArea(area);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.resetSqlPage();
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query":
                this.doQuery();
                break;
            case "btn_reset":
                this.doReset();
                break;
            default:
                break;
        }

    }

    /**
     * Collects dimension member numbers into a map keyed by dimension number and runs one query.
     * For example, with Entity text "E01", an Account member "A1" and other dimensions empty, the
     * map is {Entity=E01, Account=A1}; empty dimensions are left out.
     */
    private void doQuery() {
        this.resetSqlPage();
        Map<String, String> dim2MemNumMap = new HashMap(16);

        for (Dimension dim : this._ctx().getSctx().getDimensions()) {
            String entityNum;
            switch (dim.getNumber()) {
                case "Scenario":
                    // The ids come from the context, which is reset on each change, so they match
                    // the current fields; an id of 0 means the field is empty, see getObjId.
                    if (this._ctx().getScenarioId() == 0L) {
                        throw new KDBizException(ResManager.loadKDString("情景、财年、期间是必录项，请输入。", "AdjustOperationLogQueryPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                    break;
                case "Year":
                    if (this._ctx().getFyId() == 0L) {
                        throw new KDBizException(ResManager.loadKDString("情景、财年、期间是必录项，请输入。", "AdjustOperationLogQueryPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                    break;
                case "Period":
                    if (this._ctx().getPeriodId() == 0L) {
                        throw new KDBizException(ResManager.loadKDString("情景、财年、期间是必录项，请输入。", "AdjustOperationLogQueryPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                    break;
                case "Entity":
                    entityNum = (String)this.getValue(dim.getFieldmapped());
                    if (StringUtils.isNotEmpty(entityNum)) {
                        dim2MemNumMap.put("Entity", entityNum);
                    }
                    break;
                default:
                    DynamicObject dimMemDy = (DynamicObject)this.getValue("bcm_" + dim.getFieldmapped());
                    if (dimMemDy != null) {
                        dim2MemNumMap.put(dim.getNumber(), dimMemDy.getString("number"));
                    }
            }
        }

        String excuteSql;
        if ((Boolean)this.getValue("issearcholddata")) {
            excuteSql = this.buildOldQuerySqlFilter(dim2MemNumMap);
        } else {
            excuteSql = this.buildQuerySqlFilter(dim2MemNumMap);
        }

        // A fresh random key opens a new result tab for each query instead of reusing one.
        String tabKey = String.valueOf(UUID.randomUUID().hashCode());
        String tabName = ResManager.loadKDString("数据查询结果", "AdjustOperationLogQueryPlugin_11", "fi-bcm-formplugin", new Object[0]);
        this.getQueryDataTabManger().addSqlQueryDataTabInfo(tabKey, tabName, new HashMap<String, Object>() {
            {
                this.put("dbRoute", "bcm");
                this.put("sql", excuteSql);
                // Row cap is taken from the form's limit field.
                this.put("type", 3);
                this.put("colNames", AdjustOperationLogQueryPlugin.newOperLogMap);
                this.put("limit", AdjustOperationLogQueryPlugin.this.getValue("limit"));
            }
        }).showTabView(this.getView());
        this.cacheQueryDataTabManger();
        // The generated SQL is echoed only in debug mode.
        this.setMsg(excuteSql);
    }

    /**
     * Clears the fixed fields and Entity under their bare field names and the other dimensions
     * under their "bcm_" keys, matching how initDimensionArea named them; the model is kept.
     */
    private void doReset() {
        this._ctx().getSctx().getDimensions().forEach((dim) -> {
            if (dimKeys.contains(dim.getFieldmapped()) || "Entity".equals(dim.getNumber())) {
                this.setValue(dim.getFieldmapped(), (Object)null);
            } else {
                this.setValue("bcm_" + dim.getFieldmapped(), (Object)null);
            }

        });
        this.setValue("user", (Object)null);
        this.setValue("startoptime", (Object)null);
        this.setValue("endoptime", (Object)null);
        this.setValue("traceid", (Object)null);
        this.setValue("opertype", (Object)null);
        this.resetSqlPage();
    }

    /**
     * Queries the older error-log table, aliasing its columns to the new names so the same
     * captions apply. It has no scenario, year or period columns, so those are matched through the
     * message text via buildDetaillogKey.
     */
    private String buildOldQuerySqlFilter(Map<String, String> dim2MemNumMap) {
        StringBuilder sqlBuilder = new StringBuilder("select fbiztype as fopertype,fcreatorid as fuserid,fcreatetime as foptime,ftraceid as ftraceid,fmessage as fdetaillog from t_bcm_errorlog where");
        sqlBuilder.append(" fmodelid = ").append(this.getModelId());
        Long userId = (Long)this.getValue("user_id");
        if (userId != null && userId != 0L) {
            sqlBuilder.append(" and fcreatorid = ").append(userId);
        }

        // The {ts'...'} wrapper is the JDBC escape syntax for a timestamp literal.
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date startoptime = (Date)this.getValue("startoptime");
        if (startoptime != null) {
            sqlBuilder.append(" and fcreatetime >= ").append(String.format("{ts'%s'}", df.format(startoptime)));
        }

        Date endoptime = (Date)this.getValue("endoptime");
        if (endoptime != null) {
            sqlBuilder.append(" and fcreatetime <= ").append(String.format("{ts'%s'}", df.format(endoptime)));
        }

        String traceid = (String)this.getValue("traceid");
        if (StringUtils.isNotEmpty(traceid)) {
            sqlBuilder.append(String.format(" and ftraceid = '%s'", escapeSqlLiteral(traceid)));
        }

        String opertype = (String)this.getValue("opertype");
        // Old rows store the operation as text, so only these three combo values map to a text
        // match; any other value adds no operation filter.
        if ("15".equals(opertype)) {
            sqlBuilder.append(" and fbiztype like '%清除%'");
        } else if ("2".equals(opertype)) {
            sqlBuilder.append(" and fbiztype like '%打回%'");
        } else if ("7".equals(opertype)) {
            sqlBuilder.append(" and fbiztype like '%审核%'");
        }

        // The dimension order follows the context's dimension list; buildDetaillogKey splits this
        // key on commas.
        String dimensionKey = TraceLogUtil.packDimIndexKey((Collection)this._ctx().getSctx().getDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList()));
        // Example: order Scenario,Year,Period,Entity,Account with numbers S1, FY1, P1 and map
        // {Entity=E01} gives the pattern "%S1,FY1,P1,E01,%%". The "%" for the unselected Account
        // acts as a LIKE wildcard.
        sqlBuilder.append(String.format(" and fmessage like '%s'", "%" + escapeSqlLiteral(this.buildDetaillogKey(dimensionKey, ",", dim2MemNumMap)) + "%"));
        sqlBuilder.append(" order by fcreatetime desc");
        return sqlBuilder.toString();
    }

    /**
     * Queries the current log table. Model, scenario, year and period ids are always required, and
     * the operation type is an exact match on the combo value.
     */
    private String buildQuerySqlFilter(Map<String, String> dim2MemNumMap) {
        StringBuilder sqlBuilder = new StringBuilder("select fopertype,fsource,fuserid,foptime,ftraceid,fdimensionkey,fdetaillog from t_bcm_adjustoperlog where");
        sqlBuilder.append(" fmodelid = ").append(this.getModelId());
        sqlBuilder.append(" and fscenarioid = ").append(this._ctx().getScenarioId());
        sqlBuilder.append(" and fyearid = ").append(this._ctx().getFyId());
        sqlBuilder.append(" and fperiodid = ").append(this._ctx().getPeriodId());
        String opertype = (String)this.getValue("opertype");
        if (StringUtils.isNotEmpty(opertype)) {
            sqlBuilder.append(String.format(" and fopertype = '%s'", escapeSqlLiteral(opertype)));
        }

        Long userId = (Long)this.getValue("user_id");
        if (userId != null && userId != 0L) {
            sqlBuilder.append(" and fuserid = ").append(userId);
        }

        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        Date startoptime = (Date)this.getValue("startoptime");
        if (startoptime != null) {
            sqlBuilder.append(" and foptime >= ").append(String.format("{ts'%s'}", df.format(startoptime)));
        }

        Date endoptime = (Date)this.getValue("endoptime");
        if (endoptime != null) {
            sqlBuilder.append(" and foptime <= ").append(String.format("{ts'%s'}", df.format(endoptime)));
        }

        String traceid = (String)this.getValue("traceid");
        if (StringUtils.isNotEmpty(traceid)) {
            sqlBuilder.append(String.format(" and ftraceid = '%s'", escapeSqlLiteral(traceid)));
        }

        // Without any selected dimension member, no dimension filter is added and every row of the
        // period qualifies.
        if (!dim2MemNumMap.isEmpty()) {
            sqlBuilder.append(" and (");
            // The key is built from the number map's key set, and rows must carry that exact
            // dimension key for the member pattern's positions to line up.
            String dimensionKey = TraceLogUtil.packDimIndexKey(this._ctx().getSctx().getNumberMap().keySet());
            // Example: key order Scenario,Year,Period,Entity with map {Entity=E01} gives
            // fdetaillog like "%S1|FY1|P1|E01=%", where the trailing "=" ends the member segment.
            sqlBuilder.append(String.format("fdimensionkey = '%s' and fdetaillog like '%s'", escapeSqlLiteral(dimensionKey), "%" + escapeSqlLiteral(this.buildDetaillogKey(dimensionKey, "|", dim2MemNumMap)) + "=%"));
            sqlBuilder.append(" )");
        }

        sqlBuilder.append(" order by foptime desc");
        return sqlBuilder.toString();
    }

    // Doubles single quotes so user input cannot end the SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null input is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one member number per dimension in key order, joined by the given separator. It falls
     * back to the number map's keys when the key is empty. Scenario, year and period always take
     * the context's numbers; other dimensions take the selected number or "%" when none is
     * selected.
     */
    private String buildDetaillogKey(String dimensionkey, String separator, Map<String, String> dim2MemNumMap) {
        List<String> dimList = new ArrayList();
        if (StringUtils.isEmpty(dimensionkey)) {
            dimList.addAll(this._ctx().getSctx().getNumberMap().keySet());
        } else {
            dimList.addAll(Arrays.asList(dimensionkey.split(",")));
        }

        String[] dimMemKey = new String[dimList.size()];

        for(int i = 0; i < dimList.size(); ++i) {
            String dimKey = dimList.get(i);
            if ("Scenario".equals(dimKey)) {
                dimMemKey[i] = this._ctx().getScenariodNum();
            } else if ("Year".equals(dimKey)) {
                dimMemKey[i] = this._ctx().getFyNum();
            } else if ("Period".equals(dimKey)) {
                dimMemKey[i] = this._ctx().getPeriodNum();
            } else {
                dimMemKey[i] = dim2MemNumMap.getOrDefault(dimKey, "%");
            }
        }

        return String.join(separator, dimMemKey);
    }

    /**
     * User-defined member trees list members of many dimensions, so the picker is limited to its
     * own dimension.
     */
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7)source;
            if ("bcm_userdefinedmembertree".equals(sf7.getEntity())) {
                sf7.setCustomFilter(new QFilter("dimension.id", "=", sf7.getDimId()));
            }
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        if (e.getSource() instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7)e.getSource();
            // For user-defined member trees, the standard F7 is also limited to the current model
            // and its own dimension.
            if ("bcm_userdefinedmembertree".equals(sf7.getEntity())) {
                ((List)e.getCustomQFilters()).add(new QFilter("model.id", "=", this.getModelId()));
                ((List)e.getCustomQFilters()).add(new QFilter("dimension.id", "=", sf7.getDimId()));
            }
        }

    }

    /**
     * Writes to the info text area only in debug mode; otherwise the message is dropped.
     */
    protected void setMsg(String msg) {
        if (DebugServiceHelper.isDebugModel()) {
            this.setValue("infomationtextarea", msg);
        }

    }

    @SDKMark
    protected AdjustOperationContext _ctx() {
        // Built from the scenario, year and period values present on first use, and reused until
        // the model, scenario, year or period changes.
        if (this.ctx == null) {
            // An empty field yields id 0 through getObjId, which doQuery then rejects as missing.
            Object scenarioO = this.getModel().getValue("scenario");
            long scenarioId = this.getObjId(scenarioO);
            Object fyO = this.getModel().getValue("year");
            long yearId = this.getObjId(fyO);
            Object periodO = this.getModel().getValue("period");
            long periodId = this.getObjId(periodO);
            this.ctx = new AdjustOperationContext(this.getModelId(), scenarioId, yearId, periodId);
        }

        return this.ctx;
    }

    /**
     * Returns 0 for null, otherwise reads the "id" of the DynamicObject.
     */
    private Long getObjId(Object dataObj) {
        Predicate<Object> isNull = Predicates.isNull();
        return isNull.test(dataObj) ? 0L : ((DynamicObject)dataObj).getLong("id");
    }

    static {
        // Captions for the new table's columns; the old query aliases into a subset of these
        // names, and "ftraceid" uses a fixed, untranslated caption.
        newOperLogMap.put("fopertype", ResManager.loadKDString("操作类型", "AdjustOperationLogQueryPlugin_1", "fi-bcm-formplugin", new Object[0]));
        newOperLogMap.put("fsource", ResManager.loadKDString("操作来源标记", "AdjustOperationLogQueryPlugin_2", "fi-bcm-formplugin", new Object[0]));
        newOperLogMap.put("fuserid", ResManager.loadKDString("操作用户", "AdjustOperationLogQueryPlugin_3", "fi-bcm-formplugin", new Object[0]));
        newOperLogMap.put("foptime", ResManager.loadKDString("操作时间", "AdjustOperationLogQueryPlugin_4", "fi-bcm-formplugin", new Object[0]));
        newOperLogMap.put("ftraceid", "traceid");
        newOperLogMap.put("fdimensionkey", ResManager.loadKDString("维度顺序", "AdjustOperationLogQueryPlugin_6", "fi-bcm-formplugin", new Object[0]));
        newOperLogMap.put("fdetaillog", ResManager.loadKDString("明细日志", "AdjustOperationLogQueryPlugin_7", "fi-bcm-formplugin", new Object[0]));
    }
}
