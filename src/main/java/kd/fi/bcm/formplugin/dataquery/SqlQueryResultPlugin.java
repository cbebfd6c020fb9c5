/*
 * Shows the result of either a dimensional data query or a custom SQL statement in an entry grid
 * that is built at runtime, and supports Excel export, an INSERT-script download and write-back of
 * edited amounts. afterCreateNewData picks the path: with no "sql" custom parameter it builds
 * columns from the measures and dimension keys, turns the remaining parameters into an SQLBuilder
 * and queries up to 5000 rows; otherwise it runs the statement through DB.query. Both paths store
 * the column list under "colNames", and the dimensional path also stores the model number under
 * "modelNum". getColNames reads that list back for export, script generation and propertyChanged,
 * so afterCreateNewData must have run first. Edits to a grid row are saved back to the cube
 * through OlapServiceHelper.saveData.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 查询结果
 */
public class SqlQueryResultPlugin extends MainQueryPlugin implements DynamicPage {

    /**
     * Key of the runtime-built entry grid; propertyChanged also compares it with the changed
     * entity's type name to tell grid edits apart from other field changes.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static String KEY_MSG = "msgflex";
    /**
     * Dimensions that must have at least one selected member; in createSQLBuilder an empty
     * selection for any of them blocks the query with a required-field tip.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");

    /**
     * Registers the toolbar so that btn_export and btn_sql clicks reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * 查询方式：标准查询 or 自定义 sql
     */
    private Boolean isOlap() {
        // A "sql" custom parameter selects the custom-statement path; without it the page runs the
        // standard dimensional query built from the other parameters.
        return getView().getFormShowParameter().getCustomParam("sql") == null;
    }

    /**
     * Reads the "type" custom parameter, defaulting to 0; the value 3 hides btn_sql, takes column
     * captions from the "colNames" parameter and turns fopertype codes into names.
     */
    private int getFromPageType() {
        return getFormCustomParam("type", 0);
    }

    /**
     * Sets up toolbar visibility, builds the grid columns, runs the chosen query, fills the grid
     * and caches the column list that later handlers need.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, KEY_MSG);
        Map<String, Object> paramValues = this.getView().getFormShowParameter().getCustomParams();
        // When SQL is hidden, both the tab navigation and the whole toolbar are hidden; otherwise
        // only the script button is hidden, and only for type 3.
        if (isHideSql()) {
            getView().updateControlMetadata("tabap", new HashMap<String, Object>(16) {{
                put("hideNav", true);
            }});
            getView().setVisible(false, "advcontoolbarap");
        } else {
            if (3 == getFromPageType()) {
                getView().setVisible(false, "btn_sql");
            }
        }
        List<String> colNames;
        if (isOlap()) {
            // These casts unbox to primitive boolean, so the dimensional path requires both
            // options to be present as Booleans in the custom parameters.
            boolean excludeDynaData = (boolean) paramValues.get("excludeDynaData");
            boolean excludeNullData = (boolean) paramValues.get("excludeNullData");
            String measures = (String) paramValues.get("measures");
            if (StringUtils.isEmpty(measures)) {
                getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The option entries are removed from the parameter map so that it holds mainly the
            // dimension selections that createSQLBuilder matches by key.
            boolean includeCalType = (boolean) paramValues.remove("includeCalType");
            getView().getFormShowParameter().getCustomParams().remove("excludeDynaData");
            paramValues.remove("hidesql");
            getView().setVisible(Boolean.FALSE, "btn_sql");
            String model = (String) paramValues.remove("model");
            List<String> dimensionKey = (List<String>) paramValues.remove("dimensionKey");
            // The grid is created before the query; its column order (measure columns first, then
            // dimension columns) must match the row layout fillDataToVs builds from the map
            // result.
            colNames = createTable(dimensionKey, true, measures);
            SQLBuilder sqlBuilder = createSQLBuilder(model, dimensionKey, paramValues, includeCalType);

            // A null builder means a required dimension is empty, or no non-calculated account
            // matched the selection; the grid stays empty and no column list is cached.
            if (sqlBuilder == null) {
                return;
            }
            // Measures are matched by substring against the measures text and added in enum order,
            // the same order createTable uses for the measure columns.
            for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
                if (measures.contains(m.getField())) {
                    sqlBuilder.addMeasures(m.getField());
                }
            }
            sqlBuilder.setExcludeDynaData(excludeDynaData);
            sqlBuilder.setExcludeNullData(excludeNullData);
            // Limits the dimensional result to 5000 rows.
            sqlBuilder.setTop(5000);
            MDResultSet data = OlapServiceHelper.queryData(sqlBuilder, true);
            int size = data.getCount();
            // fillDataToVs expects the multi-measure map keyed by "|"-joined dimension members
            // with a list of measure values per key.
            fillData(data.asMultiMeasureMap(), colNames);
            // propertyChanged later reads this model number to save edited amounts.
            this.autoInCache("modelNum", model);
            setMsg("Total:" + size + "\n" + sqlBuilder);
        } else {
            // On the SQL path excuteSql fills colNames from the result metadata, so the grid is
            // created only after the query and follows the result set's column order.
            colNames = new ArrayList<>(20);
            String sql = (String) paramValues.get("sql");
            DBRoute dbRoute = new DBRoute((String) paramValues.get("dbRoute"));
            List<List<Object>> queryData = excuteSql(dbRoute, sql, colNames);
            this.createTable(colNames, false, null);
            this.fillData(queryData, colNames);
        }
        // Export, script generation and cell-edit handling all read this list back through
        // getColNames.
        this.autoInCache("colNames", colNames);
    }

    @Override
    protected void setMsg(String msg) {
        // All status text, including query errors and the row count with the built query, goes to
        // this text area.
        getModel().setValue("infomationtextarea", msg);
    }

    /**
     * 执行 sql
     */
    private List<List<Object>> excuteSql(DBRoute rout, String sql, List<String> colNames) {
        if (sql.indexOf('*') > -1) {
            sql = "/*dialect*/" + sql;
        }
        List<List<Object>> rs = new ArrayList<>(10);
        try {
            // Column names come from the metadata, whose indexes start at 1; each value is stored
            // as its string form, with SQL NULL becoming an empty string.
            rs = DB.query(rout, sql, new ResultSetHandler<List<List<Object>>>() {
                @Override
                public List<List<Object>> handle(ResultSet rs) throws Exception {
                    List<List<Object>> data = new ArrayList<>(10);
                    ResultSetMetaData meta = rs.getMetaData();
                    int colNum = meta.getColumnCount();
                    int i;
                    for (i = 1; i <= colNum; i++) {
                        colNames.add(meta.getColumnName(i));
                    }
                    i = 0;
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>(10);
                        i++;
                        for (int n = 1; n <= colNum; n++) {
                            row.add(rs.getObject(n) == null ? "" : rs.getObject(n).toString());
                        }
                        data.add(row);
                        // The row cap is the smaller of the "limit" parameter (default 5000) and
                        // 5000; for example limit 200 stops at 200 rows, while limit 9000 still
                        // stops at 5000.
                        if (data.size() >= Math.min(getFormCustomParam("limit", 5000), 5000)) {
                            break;
                        }
                    }
                    return data;
                }
            });
        } catch (Exception e) {
            // On failure the message is shown and the empty list is returned, so the grid is built
            // with whatever column names were collected before the error.
            setMsg(e.getMessage());
        }
        return rs;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // btn_export downloads the generated Excel file; btn_sql builds an INSERT script for the
        // shown rows of the table named in the query.
        super.itemClick(evt);
        String url;
        switch (evt.getItemKey()) {
            case "btn_export":
                url = handleExportData();
                if (StringUtils.isNotEmpty(url)) {
                    getClientViewProxy().addAction("download", url);
                }
                break;

            case "btn_sql":
                // The statement is lowercased before matching and the first group is greedy, so
                // group 2 is the word that follows the last "from " in the text; in "select * from
                // t_a where id in (select id from t_b)" it is t_b.
                Pattern pattern = Pattern.compile("(.*from\\s)(\\w*)(.*)");
                Matcher matcher = pattern.matcher(getView().getFormShowParameter().getCustomParam("sql").toString()
                        .toLowerCase(Locale.ENGLISH));
                if (matcher.find()) {
                    List<String> colNames = getColNames();
                    List<String> pkids = new ArrayList<>(10);
                    String fields = String.join(",", colNames);
                    DynamicObjectCollection toExportData = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                    // Selected rows are scripted if there are any; otherwise every grid row is
                    // used, each identified by its FID value, so the result must contain an FID
                    // column.
                    int[] toLoadDatas = ((EntryGrid) getView().getControl(KEY_ENTRYENTITY)).getSelectRows();
                    if (toLoadDatas.length > 0) {
                        Arrays.stream(toLoadDatas).forEach(p -> pkids.add(toExportData.get(p).get("FID") + ""));
                    } else {
                        toExportData.forEach(p -> pkids.add(p.get("FID") + ""));
                    }
                    if (toExportData.size() > 0) {
                        DBRoute dbRoute = new DBRoute((String) getView().getFormShowParameter().getCustomParam("dbRoute"));
                        PreInsDataScriptBuilder pa = new PreInsDataScriptBuilder();
                        // The script covers the cached columns of rows whose FID is in the
                        // collected list; the returned map's "sql" entry holds the script text,
                        // which is reused in the url variable.
                        Map<String, Object> params = pa.genInsertSQLScript(dbRoute, matcher.group(2),
                                fields, String.format("FID IN (%s)", String.join(",", pkids)), "", "");
                        url = params.get("sql").toString();
                        // The file name is the table name, an underscore and the current date as
                        // yyyyMMdd, with a .sql extension.
                        String sqlFileName = String.format("%s_%s.sql", matcher.group(2),
                                new SimpleDateFormat("yyyyMMdd").format(new Date()));
                        try {
                            InputStream ins = new ByteArrayInputStream(url.getBytes("UTF-8"));
                            // The script text is encoded as UTF-8, saved to the temporary file
                            // cache with 5000 as the timeout argument, and opened through the
                            // returned URL.
                            getView().openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000));
                        } catch (UnsupportedEncodingException e) {
                            setMsg(e.getMessage());
                        }
                    }
                } else {
                    // Shown when no "from " followed by whitespace is found in the statement.
                    setMsg(ResManager.loadKDString("语句不规范", "SqlQueryResultPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to grid rows are handled; the edited row is written back as one cube cell,
        // using the model number that only the dimensional path caches.
        String dataType = e.getChangeSet()[0].getDataEntity().getDataEntityType().getName();
        if (KEY_ENTRYENTITY.equals(dataType)) {
            DynamicObject row = e.getChangeSet()[0].getDataEntity();
            SaveCommandInfo info = new SaveCommandInfo();
            // Removing every measure column, lowercased as createTable stores them, leaves only
            // dimension columns; fixed dimensions are then set from this row's members.
            List<String> colNames = getColNames();
            colNames.remove(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH));
            for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
                colNames.remove(m.getField().toLowerCase(Locale.ENGLISH));
            }
            // The first remaining dimension becomes the single varying dimension of the CellSet
            // and the others are fixed, so at least one dimension column is required.
            String firstDim = colNames.remove(0);
            for (String colName : colNames) {
                info.addfixedDimension(colName, row.getString(colName));
            }
            info.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            info.setDimensions(firstDim);
            CellSet cellSets = new CellSet(new String[]{firstDim}, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            String newValueStr = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH)).toString();
            // An empty amount is saved as null, a value that InvestUtils can convert is saved as a
            // BigDecimal, and any other text is saved unchanged as a string.
            if (StringUtils.isEmpty(newValueStr)) {
                cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
            } else {
                try {
                    cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), InvestUtils.convertToBigDecimal(newValueStr));
                } catch (Exception e1) {
                    cellSets.set(new String[]{row.getString(firstDim)}, FacTabFieldDefEnum.FIELD_MONEY.getField(), newValueStr);
                }
            }
            // The save uses the model number cached by afterCreateNewData, then confirms success.
            OlapServiceHelper.saveData(info, cellSets, this.getPageCache().get("modelNum"));
            getView().showSuccessNotification(ResManager.loadKDString("修改成功", "SqlQueryResultPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the grid columns and returns their field keys in column order: measure keys
     * lowercased first, then each dimension's key as given. On the dynamic path cols must be
     * non-empty; width is 90 divided by its size in integer arithmetic, so 4 dimensions give "22%"
     * each, while the SQL path uses 10%.
     */
    private List<String> createTable(List<String> cols, boolean isDynamicWidth, String measures) {
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
        LocaleString width = isDynamicWidth ? new LocaleString(90 / cols.size() + "%") : new LocaleString("10%");
        String sign = "";
        String name = "";
        if (isDynamicWidth) {
            for (FacTabFieldDefEnum m : FacTabFieldDefEnum.values()) {
                String measure = m.getField();
                if (measures != null && measures.contains(measure)) {
                    TextEditElement element = createTextEditElement(measure, measure.toLowerCase(), new LocaleString("10%"), 1);
                    // Measure columns are locked for new and edit unless the global isSupportDML
                    // parameter is true, in which case they stay editable and edits reach
                    // propertyChanged.
                    if (!ConfigServiceHelper.getGlobalBoolParam("isSupportDML")) {
                        element.setLock("new,edit");
                    } else {
                        element.setLock("");
                    }
                    entry.addElement(element);
                    colNames.add(measure.toLowerCase());
                }
            }
        }

        for (String param : cols) {
            // An entry of the form "key=caption" is split into field key and caption, for example
            // "Entity=Org" gives key Entity and caption Org; without "=" the text is used for
            // both.
            if (param.contains("=")) {
                sign = param.split("=")[0];
                name = param.split("=")[1];
            } else {
                name = param;
                sign = param;
            }
            Element element = buildColEditElement(name, sign, width, 1);
            element.setLock("new,edit");
            entry.addElement(element);
            colNames.add(sign);
        }
        // The page is registered on the view and then applied to it, which adds the entry grid.
        page.addEntry(entry);
        setPage(getView(), page);
        page.updatePage(getView());
        return colNames;
    }

    /**
     * For type 3 the caption comes from the "colNames" parameter map, looked up by lowercased key,
     * and an fuserid column becomes a bos_user reference field; other types use the given caption
     * as a text field.
     */
    private Element buildColEditElement(String name, String sign, LocaleString width, int editStyle) {
        if (3 == getFromPageType()) {
            Map<String, String> colNames = getFormCustomParam("colNames");
            if ("fuserid".equalsIgnoreCase(sign)) {
                BaseEditElement element = new BaseEditElement(colNames.get("fuserid"), sign, "bos_user");
                element.setWidth(width);
                return element;
            } else {
                return createTextEditElement(colNames.get(sign.toLowerCase(Locale.ENGLISH)), sign, width, editStyle);
            }
        } else {
            return createTextEditElement(name, sign, width, editStyle);
        }
    }

    /**
     * Locks the text field for new, edit and view; callers that need editable or differently
     * locked columns overwrite the lock afterwards.
     */
    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }

    /**
     * Builds the dimensional query from the selections: for each dimension key, each parameter
     * whose key before "=" matches adds a select field and, when non-empty, a filter on its JSON
     * array of member numbers. For example key "Entity=Org" with ["E1","E2"] filters Entity to E1
     * and E2. Returns null when selections are incomplete.
     */
    public SQLBuilder createSQLBuilder(String model, List<String> dimensionKey, Map<String, Object> paramValues, boolean includeCalType) {
        SQLBuilder sql = new SQLBuilder(model);
        Recorder<String> errMsg = new Recorder<>("");
        Recorder<Boolean> noAccount = new Recorder<>(false);
        for (String key : dimensionKey) {
            for (Map.Entry<String, Object> entry : paramValues.entrySet()) {
                String k = entry.getKey();
                if (k.split("=")[0].equals(key)) {
                    JSONArray values = (JSONArray) paramValues.get(k);
                    sql.addSelectField(key);
                    if (!values.isEmpty()) {
                        // Without calculated types the account selection is narrowed to members of
                        // this model's account tree whose iscaltype is '0'; if none remain the
                        // query is abandoned.
                        if ("Account".equals(key) && !includeCalType) {
                            Set<String> accounts = new HashSet<>(10);
                            QFBuilder builder = new QFBuilder("model", "=", MemberReader.findModelIdByNum(model));
                            builder.add("number", "in", values);
                            builder.add("iscaltype", "=", '0');
                            DynamicObjectCollection col = QueryServiceHelper.query("bcm_accountmembertree", "number,iscaltype", builder.toArray());
                            col.forEach(e -> accounts.add(e.getString("number")));
                            if (accounts.isEmpty()) {
                                noAccount.setRecord(true);
                            } else {
                                sql.addFilter(key, accounts.toArray(new String[0]));
                            }
                        } else {
                            sql.addFilter(key, values.toArray(new String[0]));
                        }
                    } else {
                        // An empty selection is only an error for the dimensions in MUSTINPUT;
                        // other empty dimensions are selected without a filter.
                        if (MUSTINPUT.contains(key)) {
                            errMsg.setRecord(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
        // The no-account case is checked first and returns without any tip, even when required
        // fields are also missing.
        if (noAccount.getRecord()) {
            return null;
        }
        if (!StringUtils.isEmpty(errMsg.getRecord())) {
            getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
            setMsg(ResManager.loadKDString("请填写必录项。", "SqlQueryResultPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        return sql;
    }

    /**
     * Bulk-creates grid rows between beginInit and endInit, with one field per column name in
     * order, so each row's values must follow the colNames order, and then refreshes the grid.
     */
    private void fillData(Object entryData, List<String> colNames) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (String colName : colNames) {
            vs.addField(colName);
        }
        vs = fillDataToVs(colNames, entryData, vs);
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
    }


    /**
     * A map result becomes one row per key: measure values first, then the key split on "|" into
     * dimension members; a list result is copied row by row.
     */
    private TableValueSetter fillDataToVs(List<String> colNames, Object entryData, TableValueSetter vs) {
        if (entryData instanceof Map) {
            // 按维度排序，保证 map 数据写入表格的有序性
            AtomicInteger measureSize=new AtomicInteger(1);
            List<List<Object>> allData = new ArrayList<>(16);
            ((Map) entryData).forEach((BiConsumer<String, Object>) (key, value) -> {
                List<Object> dimCombineList = new ArrayList<>(16);
                if (value instanceof List) {
                    List<Object> listValue = (List<Object>) value;
                    listValue.forEach(v -> {
                        if (v instanceof String) {
                            // String measure values are wrapped in an escaped quote on each side,
                            // so abc becomes \"abc\".
                            v = String.format("\\\"%s\\\"", v);
                        }
                        dimCombineList.add(v);
                    });
                    // Holds the measure count of the last list seen; the sort below treats that
                    // many leading cells as measures.
                    measureSize.set(listValue.size());
                }
                dimCombineList.addAll(Arrays.asList(key.split("\\|")));
                allData.add(dimCombineList);
            });
            // With two measures and key "E1|A1|S|FY|P1" a row is [m1, m2, E1, A1, S, FY, P1] and
            // is sorted by E1, then A1, S, FY and P1, so every key needs at least five members.
            allData.sort(Comparator.comparing((List<Object> c) -> (String) c.get(measureSize.get()))
                    .thenComparing(c -> (String) c.get(measureSize.get() + 1))
                    .thenComparing(c -> (String) c.get(measureSize.get() + 2))
                    .thenComparing(c -> (String) c.get(measureSize.get() + 3))
                    .thenComparing(c -> (String) c.get(measureSize.get() + 4)));
            allData.forEach(a -> vs.addRow(a.toArray()));
        } else {
            if (entryData instanceof List) {
                // For type 3 a numeric fopertype cell is replaced by the name of its
                // AdjustOperTypeEnum constant; values that do not convert are passed as -1000, and
                // when no constant is found the cell keeps its value.
                if (3 == getFromPageType()) {
                    int fopertypeIndex = IntStream.range(0, colNames.size())
                            .filter(i -> "fopertype".equalsIgnoreCase(colNames.get(i)))
                            .findFirst()
                            .orElse(-1);
                    if (fopertypeIndex != -1) {
                        ((List<List>) entryData).forEach(data -> {
                            Object[] rowData = data.toArray();
                            Integer fopertype = InvestUtils.convertToInteger(rowData[fopertypeIndex], -1000);
                            AdjustOperTypeEnum fopertypeEnum = AdjustOperTypeEnum.getEnumByValue(fopertype);
                            if (fopertypeEnum != null) {
                                rowData[fopertypeIndex] = fopertypeEnum.getName();
                            }
                            vs.addRow(rowData);
                        });
                    } else {
                        ((List<List>) entryData).forEach(p -> vs.addRow(p.toArray()));
                    }
                } else {
                    ((List<List>) entryData).forEach(p -> vs.addRow(p.toArray()));
                }
            }
        }
        return vs;
    }

    /**
     * Returns an empty list when nothing is cached yet, otherwise the deserialized list stored by
     * afterCreateNewData.
     */
    private List<String> getColNames() {
        String cloNamesCache = getPageCache().get("colNames");
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }

    /**
     * Writes the grid to an xlsx workbook and returns the download URL from ImportAndExportUtil.
     * The header uses the cached column keys, captioned from the "colNames" parameter when it is
     * present; an empty grid raises a business exception.
     */
    public String handleExportData() {
        DynamicObjectCollection toExportData = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (toExportData != null && toExportData.size() != 0) {
            try {
                XSSFWorkbook workBook = new XSSFWorkbook();
                Throwable e = null;

                try {
                    XSSFCellStyle style = workBook.createCellStyle();
                    style.setAlignment(HorizontalAlignment.LEFT);
                    style.setVerticalAlignment(VerticalAlignment.CENTER);
                    CellStyle headerStyle = workBook.createCellStyle();
                    headerStyle.setAlignment(HorizontalAlignment.CENTER);
                    headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                    headerStyle.setBorderTop(BorderStyle.THIN);
                    headerStyle.setBorderRight(BorderStyle.THIN);
                    headerStyle.setBorderBottom(BorderStyle.THIN);
                    headerStyle.setBorderLeft(BorderStyle.THIN);
                    short s = 0;
                    headerStyle.setFillForegroundColor(s);
                    headerStyle.setBottomBorderColor(s);
                    headerStyle.setLocked(true);
                    XSSFSheet xssfSheet = workBook.createSheet();
                    List<String> headerList = this.getColNames();
                    int rowNum = 0;
                    XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
                    Map<String, String> colNames = this.getFormCustomParam("colNames");

                    int i;
                    for (i = 0; i < headerList.size(); ++i) {
                        XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                        String headName = headerList.get(i);
                        // Captions are looked up by the lowercased key and fall back to the key
                        // itself when absent.
                        cell.setCellValue(colNames == null ? headName : colNames.getOrDefault(headName.toLowerCase(Locale.ENGLISH), headName));
                        cell.setCellStyle(headerStyle);
                    }

                    ++rowNum;

                    for (DynamicObject rowData : toExportData) {
                        List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());

                        for (i = 0; i < headerList.size(); ++i) {
                            // Values are read by column key, so the row's cells follow the header
                            // order.
                            row.add(rowData.get(headerList.get(i)));
                        }

                        XSSFRow xssfRow = xssfSheet.createRow(rowNum);

                        for (int j = 0; j < row.size(); ++j) {
                            XSSFCell cell = xssfRow.createCell(j);
                            Object cellData = row.get(j);
                            // Reference values such as the bos_user column are written as their
                            // "name"; other non-null values as text cut to the Excel 2007 cell
                            // limit; null leaves the cell blank but styled.
                            if (cellData instanceof DynamicObject) {
                                cell.setCellValue(((DynamicObject) cellData).getString("name"));
                            } else if (cellData != null) {
                                cell.setCellValue(cellData.toString().substring(0, Math.min(SpreadsheetVersion.EXCEL2007.getMaxTextLength(), cellData.toString().length())));
                            }

                            cell.setCellStyle(style);
                        }

                        ++rowNum;
                    }

                    return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "SqlQueryResultPlugin_5", "fi-bcm-formplugin", new Object[0]));
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (workBook != null) {
                        if (e != null) {
                            try {
                                workBook.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            workBook.close();
                        }
                    }

                }
            } catch (IOException ex) {
                // I/O failures while building or writing the workbook are rethrown as a system
                // error.
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "SqlQueryResultPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
