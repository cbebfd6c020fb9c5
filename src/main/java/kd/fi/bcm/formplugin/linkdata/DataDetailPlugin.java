/*
 * Fills a read-only grid with the nonzero OLAP cells beneath one drill-down cell, and when a row
 * is clicked shows where that row's value came from. afterCreateNewData reads each dimension's
 * member from the form's custom parameters. It expands members that are dimension roots, dynamic,
 * or the Rpt process into their storable children, queries the cube filtered on those lists, and
 * writes one row per distinct member combination. It leaves the expanded dimension list and a
 * combination-to-source-type map in the page cache, and showSourceInfo reads both back on a row
 * click. Depending on the row's source type, the click opens a formula trace, the adjustment entry
 * list or business rule details, or falls back to the last OLAP operation log; the page a trace or
 * adjustment list opens is cached so the next click closes it first.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.olap.OlapOpTraceUtil;
import kd.fi.bcm.formplugin.olap.OlapTraceResult;
import kd.fi.bcm.formplugin.olap.TransactionTraceInfo;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 联查明细数据插件
 */
public class DataDetailPlugin extends AbstractBaseFormPlugin implements RowClickEventListener {

    /**
     * Field that receives the custom parameter of the same name unchanged when the form is filled.
     */
    public static final String REDATA = "redata";
    /**
     * Header field holding every requested member as number|name, the members joined by commas.
     */
    public static final String PAGE = "page";
    public static final String ROW = "row";
    /**
     * Separator inside row keys and cell values; split calls escape it as \\| because a bare | is
     * regex alternation and would split between every character.
     */
    public static final String SPLIT = "|";
    public static final String SOURCE = "source";
    /**
     * Text field showing the trace or log for the clicked row; showSourceInfo clears it at the
     * start of every call.
     */
    public static final String SOURCE_INFO = "sourceinfo";
    public static final String DATA = "data";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_REFRESH = "btn_refresh";
    /**
     * Label showing a business rule number; made visible by showRuleInfo and clickable to preview
     * that rule.
     */
    public static final String BIZ_NUM = "biznum";
    /**
     * System dimensions that afterCreateNewData walks first, in this order, before the model's
     * remaining dimensions.
     */
    private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(Arrays
            .asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.ENTITY_DIM,
                    PresetConstant.PERIOD_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.AUDITTRIAL_DIM));

    /**
     * Process members for which openAdjustForm opens nothing.
     */
    private static final Set<String> doNotShowHyperlink = new HashSet<>(
            Arrays.asList("ADJT", "SADJ", "EJET", "SEJE", "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ",
                    "SEIC", "SEOE", "SEOther", "SEIT", "SECF"));

    /**
     * Every entry column key; afterCreateNewData hides each one that does not belong to an
     * expanded dimension.
     */
    private static final List<String> ALL_ENTRY_COLS =
            Collections.unmodifiableList(Arrays.asList("scenario", "year", "entity", "period", "process", "currency", "audittrail", "account",
                    "changetype", "internalcompany", "mycompany", "datasort", "multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    /**
     * Dimension numbers kept out of the leaf rule that sets scope 90 in openAdjustForm, so their
     * leaf members fall through to the later branches.
     */
    private static final Set<String> doNotIncludeSub = new HashSet<>(
            Arrays.asList("Account", "ChangeType", "Currency", "Process", "AuditTrail"));

    /**
     * Mapping checked in openAdjustForm's Process branch; when the looked-up key is present, its
     * value is passed as the dimension's Number parameter.
     */
    private static final Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ", "CADJ",
            "SCCADJ", "CCADJ");
    /**
     * Lowercased dimension numbers that openAdjustForm's last branches leave at scope 10, or 30
     * for the ADJE audit trail; any other dimension reaching that point gets 90.
     */
    private static final List<String> FIX_HEAD = Arrays.asList("process", "audittrail",
            "entity", "account", "changetype", "currency");
    /**
     * Dimensions left out of checkExistAdjustData's filter list because their ids go to the
     * adjustment query as separate arguments.
     */
    private static final List<String> NOT_INCLUDE_DIM_FILTER = Arrays.asList(SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());

    /**
     * Storage-type indexes whose members count as holding data; dynamic members are not in it and
     * are looked through instead.
     */
    private static final List<String> IN_STORAGE_TYPES = Arrays.asList(StorageTypeEnum.STORAGE.getOIndex(),
            StorageTypeEnum.SHARE.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex());

    /**
     * The refresh button also runs this, with a null event. It walks the ordered dimensions and
     * keeps dimList, dimensionValue and dimNameMap only for dimensions that expand to at least one
     * member, then fills the grid from one OLAP query. Example: Account requested at its root and
     * Entity at a stored leaf give dimList [Account], so Account gets the only visible dimension
     * column and Entity becomes a single-member filter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        getModel().setValue(REDATA, customParams.get(REDATA));

        // Dimension number to name for the model; its key order places the non-default dimensions
        // after DEFAULT_DIMS_SET.
        Map<String, String> dimNumNameMap = MemberReader.getDimNumberMapNameById(getModelId());
        Set<String> map = new LinkedHashSet<>(dimNumNameMap.keySet());
        // Removing the defaults from the key set before appending keeps any system dimension from
        // being listed twice.
        List<String> list = new ArrayList<>(DEFAULT_DIMS_SET);
        DEFAULT_DIMS_SET.forEach(map::remove);
        list.addAll(map);
        String modelNum = MemberReader.findModelNumberById(getModelId());

        List<List<String>> dimensionValue = new ArrayList<>(10);
        List<Map<String, String>> dimNameMap = new ArrayList<>(10);
        List<String> dimList = new ArrayList<>(10);
        StringJoiner dimSB = new StringJoiner(",");
        int index = 0;
        for (String dim : list) {
            // A missing or malformed parameter yields id 0, which is then looked up like any other
            // id.
            Pair<Long, String> pair = transferJSONObjectToPair(customParams.get(dim));
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(modelNum, dim), pair.p1);
            // One unknown member ends the whole fill before the grid is touched, leaving its rows
            // and PAGE as they were.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return;
            }
            List<String> dims = new ArrayList<>(10);
            String showValue = node.getNumber() + SPLIT + node.getName();
            dimSB.add(showValue);
            Map<String, String> temp = new HashMap<>(16);
            // The Rpt process is expanded over all its descendants, not only direct children,
            // keeping those that store data and are not skip-aggregated.
            if (SysDimensionEnum.Process.getNumber().equals(dim) && node.getNumber().equals("Rpt")) {
                node.getAllChildren().stream().filter(child -> IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex())
                        && !AggOprtEnum.SKIP.name.equals(child.getAggOprt())).forEach(child -> {
                    dims.add(child.getNumber());
                    temp.put(child.getNumber(), child.getName());
                });
            } else if (node.getStorageType() == StorageTypeEnum.DYNAMIC || node.getNumber().equals(dim)) {
                // A dynamic member or a dimension root (its number equals the dimension number) is
                // expanded through getValidChildNode; a stored member that is neither stays a
                // single-value filter.
                getValidChildNode(node, temp);
                if (temp.size() > 0) {
                    dims.addAll(temp.keySet());
                }
            }
            if (dims.size() > 0) {
                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    // The query filter uses the same substitutes that switchProcess applies
                    // elsewhere, while temp keeps the original numbers as name keys.
                    int index1 = dims.indexOf("EIRpt");
                    if (index1 >= 0) {
                        dims.set(index1, "IRpt");
                    }
                    int index2 = dims.indexOf("ERAdj");
                    if (index2 >= 0) {
                        dims.set(index2, "RAdj");
                    }
                }
                // These three adds keep dimensionValue, dimList and dimNameMap aligned by index,
                // which the fill loop and getOlapData rely on.
                dimensionValue.add(dims);
                dimList.add(dim);
                dimNameMap.add(temp);
            }
            index++;
        }
        // 维度名称
        if (dimSB.length() > 0) {
            getModel().setValue(PAGE, dimSB.toString());
        }
        // Maps dimension number to entry column key; mapToDim reverses it to find the dimension
        // behind a column.
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
        Map<String, String> mapToDim = new HashMap<>(16);
        dimensionNumMapped.forEach((key, val) -> mapToDim.put(val, key));

        List<String> appears = dimList.stream().map(dimensionNumMapped::get).collect(Collectors.toList());
        Map<String, Object> updateNameMap = new HashMap<>(8);
        // Only the generic dim columns need a new caption; each takes its dimension's name, set
        // under zh_CN.
        appears.stream().filter(appear -> appear.startsWith("dim")).forEach(appear -> {
            Map<String, Object> temp = new HashMap<>(8);
            temp.put("zh_CN", dimNumNameMap.get(mapToDim.get(appear)));
            updateNameMap.put(appear, temp);
        });
        getView().updateControlMetadata(ENTRY_ENTITY, updateNameMap);
        getView().setVisible(false, ALL_ENTRY_COLS.stream().filter(col -> !appears.contains(col)).toArray(String[]::new));
        // The source column is dropped when the model's cube has no source measure, matching
        // getOlapData, which then does not request it.
        if (!isShowDataSource()) {
            getView().setVisible(false, SOURCE);
        }
        // True only when Process is expanded and the requested process has an EIRpt or ERAdj
        // descendant; the fill loop then shows such rows under those numbers again.
        boolean appearDynProcess =
                isAppearDynProcess(dimList, transferJSONObjectToPair(customParams.get(SysDimensionEnum.Process.getNumber())));
        // With nothing expanded no query runs and the grid keeps its earlier rows.
        if (!dimensionValue.isEmpty()) {
            MDResultSet olapData = getOlapData(modelNum, list, dimList, dimensionValue);
            Map<String, Object> moneyMap = new LinkedHashMap<>(16);
            // 数据来源
            Map<String, Object> sourceMap = new HashMap<>(16);
            Map<String, String> rowSourceMap = new HashMap<>(16);
            boolean containsProcess = dimList.contains(SysDimensionEnum.Process.getNumber());
            // Each result row becomes one key: the expanded dimensions' values joined by | in
            // dimList order, e.g. account 1001 and process IRpt give 1001|IRpt.
            while (olapData.next()) {
                StringJoiner key = new StringJoiner(SPLIT);
                for (String dim : dimList) {
                    key.add(olapData.getString(dim));
                }
                String money = olapData.getString(FacTabFieldDefEnum.FIELD_MONEY.getField());
                BigDecimal bigDecimal = null;
                // A money string that does not parse is only logged and still kept as a row; only
                // an exact numeric zero such as 0.00 is skipped.
                try {
                    bigDecimal = new BigDecimal(money);
                } catch (Exception exp) {
                    log.info("linkdetail：" + money);
                }
                if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    continue;
                }
                // A repeated key overwrites the earlier amount while the LinkedHashMap keeps the
                // first-seen position.
                moneyMap.put(key.toString(), money);
                if (isShowDataSource()) {
                    sourceMap.put(key.toString(), olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
                }
            }

            if (moneyMap.size() > 0) {
                EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
                // The grid is cleared and recreated with one row per key while the model is in
                // init mode, and the setValue calls below fill those rows by index.
                getModel().beginInit();
                getModel().deleteEntryData(ENTRY_ENTITY);
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY, moneyMap.size());
                int processIndex = dimList.indexOf(SysDimensionEnum.Process.getNumber());
                int row = 0;
                // Source values are written only when at least one was captured; a key with no
                // source, or a null one, falls back to 0.
                boolean setSource = sourceMap.size() != 0;
                for (Map.Entry<String, Object> entry : moneyMap.entrySet()) {
                    String key = entry.getKey();
                    String[] split = key.split("\\" + SPLIT);
                    // A key whose parts do not match the count of expanded dimensions is not
                    // written.
                    if (split.length != dimList.size()) {
                        continue;
                    }
                    if (setSource) {
                        Object o = sourceMap.getOrDefault(key, 0L);
                        o = o == null ? 0L : o;
                        getModel().setValue(SOURCE, OlapSourceEnum.getName(Long.valueOf(Long.parseLong(o.toString()))), row);
                        // rowSourceMap keeps the source type per key so showSourceInfo can branch
                        // on it after a click.
                        rowSourceMap.put(key, o.toString());
                    }
                    getModel().setValue(DATA, entry.getValue(), row);
                    for (int j = 0; j < dimList.size(); j++) {
                        // Under appearDynProcess the IRpt and RAdj values returned by the query
                        // are shown as EIRpt and ERAdj, with the name read from that process
                        // member; showSourceInfo maps them back.
                        if (processIndex == j && appearDynProcess) {
                            String process = split[j];
                            if ("IRpt".equals(process)) {
                                process = "EIRpt";
                            } else if ("RAdj".equals(process)) {
                                process = "ERAdj";
                            }
                            String name = MemberReader.findProcessMemberByNum(modelNum, process).getName();
                            getModel().setValue(dimensionNumMapped.get(dimList.get(j)), process + "|" + name, row);
                        } else {
                            // Other cells show number|name; a number missing from the name map
                            // gets an empty name, e.g. 1001|.
                            Map<String, String> nameMap = dimNameMap.get(j);
                            String name = nameMap.getOrDefault(split[j], "");
                            getModel().setValue(dimensionNumMapped.get(dimList.get(j)), split[j] + SPLIT + name, row);
                        }
                    }
                    row++;
                }
                // selectDim is read back by showSourceInfo and checkExistAdjustData, keySourceMap
                // by showSourceInfo.
                getView().getPageCache().put("selectDim", toByteSerialized(dimList));
                getView().getPageCache().put("keySourceMap", toByteSerialized(rowSourceMap));
            }
            getModel().endInit();
            getView().setVisible(false, BIZ_NUM);

            // The entry's display name is then set to a localized title carrying the current year.
            EntryGrid control = this.getControl(ENTRY_ENTITY);
            ((EntryProp) getModel().getProperty(ENTRY_ENTITY)).setDisplayName(new LocaleString(
                    String.format(ResManager.loadKDString("联查明细来源_明细数据_%s", "DataDetailPlugin_5", "fi-bcm-formplugin"), DateTimeUtils.getYear(new Date()))));
        }
    }

    /**
     * 获取有效维度成员
     *
     * @param node 当前节点
     * @param temp 有效成员的编码与名称
     */
    private void getValidChildNode(IDNumberTreeNode node, Map<String, String> temp) {
        // A leaf is added itself when it stores data and is not skip-aggregated; for any other
        // node only its children are examined.
        if (node.isLeaf()) {
            if (IN_STORAGE_TYPES.contains(node.getStorageType().getOIndex()) && !AggOprtEnum.SKIP.name.equals(node.getAggOprt())) {
                temp.put(node.getNumber(), node.getName());
            }
        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                // A storable child is taken as is and not descended into, a dynamic child is
                // looked through by recursing on each of its children, and any other child is
                // dropped. Example: root with dynamic child D holding stored leaves A and B gives
                // A and B.
                if (IN_STORAGE_TYPES.contains(child.getStorageType().getOIndex()) && !AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
                    temp.put(child.getNumber(), child.getName());
                } else if (child.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    for (IDNumberTreeNode childChild : child.getChildren()) {
                        getValidChildNode(childChild, temp);
                    }
                }
            }
        }
    }

    /**
     * Looks up the requested process member by the id from the parameters and searches all its
     * descendants; with Process not expanded it returns false without any lookup.
     */
    private boolean isAppearDynProcess(List<String> dimList, Pair<Long, String> pair) {
        if (dimList.contains(SysDimensionEnum.Process.getNumber())) {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(getModelNumber(), pair.p1);
            return processNode.getAllChildren().stream()
                    .anyMatch(child -> child.getNumber().equals("EIRpt") || child.getNumber()
                            .equals("ERAdj"));
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Refresh rebuilds the grid by running the fill again with a null event, which
        // afterCreateNewData never reads, then clears the entry grid's state.
        if (BTN_REFRESH.equals(itemKey)) {
            afterCreateNewData(null);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            entryGrid.clearEntryState();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks drive showSourceInfo, the toolbar carries the refresh button, and the biznum
        // label opens the rule preview.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners(BIZ_NUM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The rule number is cached by showRuleInfo; without it the label click does nothing. The
        // rule is looked up by that number within the current model, and a number with no match
        // opens nothing.
        if (BIZ_NUM.equals(key) && getPageCache().get("biznum") != null) {
            QFBuilder qf = new QFBuilder("model", "=", getModelId());
            qf.add("number", "=", getPageCache().get("biznum"));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity",
                    "id", qf.toArray());
            if (!query.isEmpty()) {
                // Opens the first matching rule in a modal preview.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                showParameter.setCustomParam("bizRuleId", query.get(0).getLong("id"));
                showParameter.setFormId("bcm_configruleview");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("脚本预览", "DataDetailPlugin_4", "fi-bcm-formplugin"));
                getView().showForm(showParameter);
            }
        }


    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Any page left by the previous row is closed before the new row's source is shown.
        closeLastForm();
        showSourceInfo(row);
    }

    /**
     * 关闭上次打开的form
     */
    private void closeLastForm() {
        // The cached id belongs to the page opened by showFormulaSource or openAdjustForm; after
        // closing, sendFormAction sends the child view's close, and the entry is removed so the
        // same id is not closed again.
        String pageId = getPageCache().get("lastPageId");
        IFormView childView = getView().getView(pageId);
        if (StringUtils.isNotEmpty(pageId) && childView != null) {
            childView.close();
            getView().sendFormAction(childView);
            getPageCache().remove("lastPageId");
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        int row = evt.getRow();
        // A double click does the same as a single click.
        closeLastForm();
        showSourceInfo(row);
    }

    @Override
    public long getModelId() {
        // The form must be opened with a Long under model; a missing value fails when unboxed to
        // long.
        return (Long) getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        // Resolves the model number from the model parameter on every call.
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }


    /**
     * 展示数据来源信息
     *
     * @param row 行
     */
    private void showSourceInfo(int row) {
        // A negative row index is ignored.
        if (row < 0) {
            return;
        }
        getModel().setValue(SOURCE_INFO, "");
        // Rebuilds the row's key in the same form and order as the fill loop: the number before |
        // for each expanded dimension, with EIRpt and ERAdj turned back into IRpt and RAdj so the
        // key matches rowSourceMap.
        List<String> selectDim = deSerializedBytes(getView().getPageCache().get("selectDim"));
        StringJoiner key = new StringJoiner(SPLIT);
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
        for (String select : selectDim) {
            String numAndName = getModel().getValue(dimensionNumMapped.get(select), row).toString();
            if (numAndName.contains(SPLIT)) {
                numAndName = numAndName.split("\\" + SPLIT)[0];
            }
            if (select.equals(SysDimensionEnum.Process.getNumber())) {
                numAndName = switchProcess(numAndName);
            }
            key.add(numAndName);
        }
        Map<String, String> rowSourceMap = deSerializedBytes(getView().getPageCache().get("keySourceMap"));
        // dimMap collects one member number per model dimension and dimIdMap its id; expanded
        // dimensions read from the row, the rest from the form parameters.
        Set<String> allDim = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        // 维度Id，用于穿透
        Map<String, Long> dimIdMap = new HashMap<>(16);
        // Position of each expanded dimension; -1 marks a dimension fixed by the parameters.
        Map<String, Integer> dimIndexMap = selectDim.stream().collect(Collectors.toMap(k -> k, selectDim::indexOf));
        for (String dim : allDim) {
            Integer index = dimIndexMap.getOrDefault(dim, -1);
            if (index < 0) {
                Pair<Long, String> pair = transferJSONObjectToPair(getView().getFormShowParameter().getCustomParams().get(dim));
                String memNum = pair.p2;
                dimMap.put(dim, memNum);
                dimIdMap.put(dim, pair.p1);
                // For a fixed Process the id is looked up again from the switched number, so an
                // EIRpt request yields the IRpt member's id.
                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    memNum = switchProcess(memNum);
                    dimMap.put(dim, memNum);
                    dimIdMap.put(dim, MemberReader.findProcessMemberByNum(getModelNumber(), memNum).getId());
                }
                continue;
            }
            String memNum = getModel().getValue(dimensionNumMapped.get(dim), row).toString();
            // Process cells may hold EIRpt|name, so the number is split off before switching;
            // other cells are split afterwards.
            if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                memNum = switchProcess(memNum.split("\\" + SPLIT)[0]);
            }
            if (memNum.contains(SPLIT)) {
                memNum = memNum.split("\\" + SPLIT)[0];
            }
            dimMap.put(dim, memNum);
            dimIdMap.put(dim, MemberReader.findMemberByNumber(getModelNumber(), dim, memNum).getId());
        }
        // For a process flagged by OrgRelaProcessMembPool, the entity number becomes the
        // parent-son number of the requested entity, while dimIdMap keeps the plain id.
        if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
            Pair<Long, String> pair =
                    transferJSONObjectToPair(getView().getFormShowParameter().getCustomParams().get(SysDimensionEnum.Entity.getNumber()));
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelId(), pair.p1);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), node.getParent_SonNumber());
        }
        // Rows without a recorded source use type 0. When the type maps to no source enum, a
        // formula trace is tried first and then an existing adjustment entry; if either opens a
        // page the log is not shown.
        String sourceType = rowSourceMap.getOrDefault(key.toString(), "0");
        OlapSourceEnum enumByType = OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType));
        boolean noShowLog = false;
        if (enumByType == null) {
            if (!showFormulaSource(dimMap, dimIdMap)) {
                if (checkExistAdjustData(dimMap, dimIdMap)) {
                    openAdjustForm(dimMap, dimIdMap);
                    noShowLog = true;
                }
            } else {
                noShowLog = true;
            }
        } else {
            // F1, I1 and J1 open their page but leave noShowLog false, so the OLAP log is also
            // written to the info field; R1 shows rule details instead of the log.
            switch (enumByType) {
                case F1:
                case I1:
                    showFormulaSource(dimMap, dimIdMap);
                    break;
                case J1:
                    openAdjustForm(dimMap, dimIdMap);
                    break;
                case R1:
                    showRuleInfo(dimMap);
                    noShowLog = true;
                    break;
                default:
                    break;
            }
        }
        // The rule label is hidden whenever the log is shown, so a number from an earlier R1 row
        // does not stay on screen.
        if (!noShowLog) {
            showLastOlapLog(dimMap);
            getView().setVisible(false, BIZ_NUM);
        }
    }

    /**
     * 是否存在调整分录
     *
     * @param dimMap   维度信息
     * @param dimIdMap 维度id信息
     * @return true为存在数据
     */
    private boolean checkExistAdjustData(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        // Scenario, year and period go to the adjustment query as arguments; every other dimension
        // in dimMap becomes a filter on its id, with the exceptions below.
        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        List<QFilter> filters = new ArrayList<>(10);
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
        List<String> selectDim = deSerializedBytes(getView().getPageCache().get("selectDim"));
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            if (NOT_INCLUDE_DIM_FILTER.contains(entry.getKey())) {
                continue;
            }
            QFilter qFilter = null;
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                // Entity is matched by number on olaporg, so the parent-son number set for linked
                // processes is used as is.
                qFilter = new QFilter("olaporg", "=", entry.getValue());
            } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                // RAdj and ERAdj are searched together, so an entry under either member counts for
                // both.
                if (dimMap.get(SysDimensionEnum.Process.getNumber()).equals("RAdj")
                        || dimMap.get(SysDimensionEnum.Process.getNumber()).equals("ERAdj")) {
                    Long rAdj = MemberReader.findProcessMemberByNum(getModelNumber(), "RAdj").getId();
                    Long erAdj = MemberReader.findProcessMemberByNum(getModelNumber(), "ERAdj").getId();
                    qFilter = new QFilter("process", "in", Arrays.asList(rAdj, erAdj));
                } else {
                    qFilter = new QFilter("process", "=", dimIdMap.get(SysDimensionEnum.Process.getNumber()));
                }
            } else {
                // Dimensions with no column mapping add no filter.
                if (dimensionNumMapped.get(entry.getKey()) != null) {
                    qFilter = new QFilter(dimensionNumMapped.get(entry.getKey()), "=", dimIdMap.get(entry.getKey()));
                }
            }
            if (qFilter != null) {
                filters.add(qFilter);
            }
        }
        // True when at least one adjustment id matches.
        return !AdjustQueryServiceHelper.queryAdjustIds(getModelId(), scenario, year, period, null, filters).isEmpty();
    }

    /**
     * 打开调整分录表单
     *
     * @param dimMap   维度信息
     * @param dimIdMap 维度id信息
     */
    private void openAdjustForm(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        // Opens the adjustment entry list only when all of these hold: the process is not in
        // doNotShowHyperlink, the process is not EJE unless the EJE member is a leaf, the audit
        // trail is known, that audit trail's data source is entry adjustment, and the account is a
        // leaf. Otherwise no list opens and no new page id is cached.
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
        if (!doNotShowHyperlink.contains(processNum) && ((!"EJE".equals(processNum)) || processNode.isLeaf())
                && (auditNum != null)) {
            // The previous page is closed once the first checks pass, even if the later
            // data-source or account check then opens nothing.
            closeLastForm();
            Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
            DynamicObjectCollection query = QueryServiceHelper.query(MemberReader.getEntityNumberByDim(getModelNumber(), SysDimensionEnum.AuditTrail.getNumber()),
                    "datasource", new QFBuilder("id", "=", auditId).toArray());
            IDNumberTreeNode accountNode =
                    MemberReader.findMemberByNumber(getModelNumber(), SysDimensionEnum.Account.getNumber(), dimMap.get(SysDimensionEnum.Account.getNumber()));
            if (!query.isEmpty() && DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(query.get(0).getString("datasource")) && accountNode.isLeaf()) {
                // Without rights to the adjustment query list, a tip is shown and nothing opens.
                if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(getModelId(), "bcm_rptadjustquery_list")) {
                    getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。"
                            , "DataTracePlugin_23", "fi-bcm-formplugin"));
                    return;
                }
                // ADJ-调整抵销分录
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setCustomParam("datatrace", 1);
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                // Year, period and scenario are passed as id, name and scope 10.
                Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
                showParameter.setCustomParam("year", year);
                showParameter.setCustomParam("yearName",
                        MemberReader.findFyMemberById(getModelId(), year).getName());
                showParameter.setCustomParam("yearScope", "10");
                Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
                showParameter.setCustomParam("period", period);
                showParameter.setCustomParam("periodName",
                        MemberReader.findPeriodMemberById(getModelId(), period).getName());
                showParameter.setCustomParam("periodScope", "10");
                Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
                showParameter.setCustomParam("scenario", scenario);
                showParameter.setCustomParam("scenarioName",
                        MemberReader.findScenaMemberById(getModelId(), scenario).getName());
                showParameter.setCustomParam("scenarioScope", "10");
                IDNumberTreeNode entityNode =
                        MemberReader.findEntityMemberById(getModelId(), dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
                // Consolidation scheme of the row's entity, read from the member's cslscheme.id
                // property.
                showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
                // Each dimension gets its id, Name and Scope parameters keyed by the lowercased
                // dimension number; scope starts at 10 and the first matching branch below changes
                // it. Example: a leaf member of a custom dimension gets 90, a non-leaf Account
                // stays 10, and audit trail ADJE gets 30.
                for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                    String scope = "10";
                    String dimNum = entry.getKey().toLowerCase();
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                            MemberReader.getEntityNumberByDim(getModelNumber(), entry.getKey()), dimIdMap.get(entry.getKey()));
                    if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                        // For a linked process the entity's parent id is passed as mergeId.
                        if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                            showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                        }
                        showParameter.setCustomParam(dimNum + "Number", entry.getValue());
                    } else if (!doNotIncludeSub.contains(entry.getKey()) && node.isLeaf()) {
                        scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                    } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                        if (TRANSFER_PROCESS.containsKey(entry.getKey())) {
                            showParameter.setCustomParam(dimNum + "Number", TRANSFER_PROCESS.get(entry.getKey()));
                        }
                        String audiTracNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
                        // EJE combined with one of the listed audit trails sets the process scope
                        // to 30.
                        if ("EJE".equalsIgnoreCase(entry.getValue()) && ("ADJE".equalsIgnoreCase(audiTracNum) || "ManualJournal".equalsIgnoreCase(audiTracNum)
                                || "AutoJournal".equalsIgnoreCase(audiTracNum) || "LinkageJournal".equalsIgnoreCase(audiTracNum))) {
                            scope = "30";
                        }
                        // ADJT as process adds the specialAdjt flag.
                        if ("ADJT".equalsIgnoreCase(entry.getValue())) {
                            showParameter.setCustomParam("specialAdjt", true);
                        }
                    } else if (!FIX_HEAD.contains(dimNum)) {
                        scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                    } else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey()) && "ADJE".equals(
                            entry.getValue())) {
                        scope = "30";
                    }
                    showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
                    showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
                    showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
                }
                showParameter.setCustomParam("status", "3");
                showParameter.setBillFormId("bcm_rptadjustdata");
                showParameter.setFormId("bcm_rptadjustquery_edit");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin"));
                // A fresh page id is set on the list and cached as lastPageId so the next row
                // click can close it.
                String pageId = UUID.randomUUID().toString();
                showParameter.setPageId(pageId);
                getView().showForm(showParameter);
                getPageCache().put("lastPageId", pageId);
            }
        }
    }

    /**
     * Does nothing; the grid is filled in afterCreateNewData and on refresh.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * Returns false, opening nothing, when no trace origin is found for the member combination.
     * Otherwise the link service opens the origin with the common parameters plus every dimension
     * id keyed by dimension number, and the page id it returns is cached for closeLastForm.
     */
    private boolean showFormulaSource(Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
        DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
        if (dtf == null) {
            return false;
        }
        LinkQueryService linkService = new LinkQueryService(getModelId(), getView());
        Map<String, Object> commParam = collectCommonParams(dimMap.get("Entity"),
                dimMap.get("Year"), dimMap.get("Period"), dimMap);
        commParam.putAll(dimIdMap);
        String lastPageId = linkService.link(dtf, dimMap, true, commParam);
        getPageCache().put("lastPageId", lastPageId);
        return true;
    }

    /**
     * Puts entity, year and period numbers under org, fy and period, with the model id and the
     * member map, which is stored as the same map object.
     */
    private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
                                                    Map<String, String> memberMap) {
        Map<String, Object> commParam = new HashMap<>(16);
        commParam.put("org", org);
        commParam.put("fy", yearNum);
        commParam.put("period", periodNum);
        commParam.put("model", getModelId());
        commParam.put("memberMap", memberMap);
        return commParam;
    }

    /**
     * 查看olap日志
     *
     * @param dimMap 维度信息
     */
    private void showLastOlapLog(Map<String, String> dimMap) {
        // Switches the process in the caller's map in place, which changes nothing for numbers
        // already switched, then asks for trace records from the getDateString date and uses the
        // first record returned.
        dimMap.put(SysDimensionEnum.Process.getNumber(), switchProcess(dimMap.get(SysDimensionEnum.Process.getNumber())));
        OlapTraceResult res = OlapOpTraceUtil.queryTransactionTraceInfo(getModelNumber(), dimMap, getDateString(dimMap), "", 1);
        String msg = "";
        if (res.getError() != null) {
            // An error holding the FuntionManager_200 code is replaced by a localized upgrade
            // notice; other errors are shown as they are.
            if (res.getError().contains("FuntionManager_200")) {
                msg = ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpTracePlugin_3", "fi-bcm-formplugin");
            } else {
                msg = res.getError();
            }
        } else if (!res.getInfoList().isEmpty()) {
            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin"), traceInfo.getUsername()));
            sb.append(System.lineSeparator());
            sb.append(String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin"), traceInfo.getTime()));
            sb.append(System.lineSeparator());
            // The trace id is turned into hex before fetching the detail log; without a trace id
            // the log part stays empty.
            String traceId = traceInfo.getTraceId() != null ? TraceIdUtil.idToHex(traceInfo.getTraceId()) : "";
            String log = "";
            if (StringUtils.isNotEmpty(traceId)) {
                log = OlapOpTraceUtil.queryDetailByTraceid(getModelId(), traceId);
            }
            sb.append(String.format(ResManager.loadKDString("操作日志：%s", "DataDetailPlugin_2", "fi-bcm-formplugin"), log));
            msg = sb.toString();
        }
        // With no error and no record the field shows the not-found text.
        if (msg.isEmpty()) {
            getModel().setValue(SOURCE_INFO, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin"));
        } else {
            getModel().setValue(SOURCE_INFO, msg);
        }
    }

    /**
     * 查看业务规则
     *
     * @param dimMap 维度信息
     */
    private void showRuleInfo(Map<String, String> dimMap) {
        // Runs the same trace query as showLastOlapLog without switching the process first. Here
        // the trace id goes in its plain string form to extract the rule id, and the rule number
        // found is shown on the biznum label and cached for click.
        OlapTraceResult res = OlapOpTraceUtil.queryTransactionTraceInfo(getModelNumber(), dimMap, getDateString(dimMap), "", 1);
        String msg = "";
        if (res.getError() != null) {
            if (res.getError().contains("FuntionManager_200")) {
                msg = ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "OlapOpTracePlugin_3", "fi-bcm-formplugin");
            } else {
                msg = res.getError();
            }
        } else if (!res.getInfoList().isEmpty()) {
            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin"), traceInfo.getUsername()));
            sb.append(System.lineSeparator());
            sb.append(String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin"), traceInfo.getTime()));
            sb.append(System.lineSeparator());
            String traceId = traceInfo.getTraceId() != null ? traceInfo.getTraceId().toString() : "";
            String num = OlapOpTraceUtil.queryRule(getModelId(), OlapComTraceUtil.subRuleIdFromOlap(traceId));
            Label label = this.getControl("biznum");
            label.setText(String.format(ResManager.loadKDString("业务规则编码： %s", "DataDetailPlugin_9", "fi-bcm-formplugin"), num));
            getPageCache().put("biznum", num);
            msg = sb.toString();
        }
        // The label is made visible whenever a message was produced.
        if (StringUtils.isNotEmpty(msg)) {
            getModel().setValue(SOURCE_INFO, msg);
            getView().setVisible(true, BIZ_NUM);
        } else {
            getModel().setValue(SOURCE_INFO, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin"));
        }

    }

    /**
     * 获取日期
     *
     * @param dimMap 维度信息
     * @return 日期
     */
    private String getDateString(Map<String, String> dimMap) {
        // Uses the start date of the year and period; a start date after now is replaced by 1
        // January of the current year, so a period beginning next month yields this year's 1
        // January.
        String year = dimMap.get(SysDimensionEnum.Year.getNumber());
        String period = dimMap.get(SysDimensionEnum.Period.getNumber());
        Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), year, period);
        String queryDate = DateTimeUtils.format(dates[0]);
        Date now = new Date();
        if (dates[0].compareTo(now) > 0) {
            int queryYear = DateTimeUtils.getYear(now);
            Calendar instance = Calendar.getInstance();
            instance.set(queryYear, 0, 1);
            queryDate = DateTimeUtils.format(instance.getTime());
        }
        return queryDate;
    }

    /**
     * 获取OLAP数据
     *
     * @param modelNum   模型编码
     * @param allDims    所有维度
     * @param selectDims 已选择维度
     * @param result     已选择维度结果
     * @return 查询结果
     */
    private MDResultSet getOlapData(String modelNum, List<String> allDims, List<String> selectDims, List<List<String>> result) {
        // Requests the money measure, plus the source measure when the cube has it, with the
        // expanded dimensions as selected fields.
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        if (isShowDataSource()) {
            sql.addMeasures(FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }
        sql.addSelectField(selectDims.toArray(new String[0]));
        Map<String, Object> dimMap = getView().getFormShowParameter().getCustomParams();
        // Every dimension is filtered: a fixed one on its single requested number, an expanded one
        // on its member list from result at the same index as in selectDims.
        for (String dim : allDims) {
            Pair<Long, String> pair = transferJSONObjectToPair(dimMap.get(dim));
            int index = selectDims.indexOf(dim);
            if (index < 0) {
                String value = pair.p2;
                // Process filters use the substitute number, e.g. an ERAdj request is queried as
                // RAdj.
                if (SysDimensionEnum.Process.getNumber().equals(dim)) {
                    value = switchProcess(value);
                }
                // Entity is filtered on both its number and its parent-son number.
                if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, pair.p1);
                    sql.addFilter(dim, value, node.getParent_SonNumber());
                } else {
                    sql.addFilter(dim, value);
                }
            } else {
                // 交叉部分
                sql.addFilter(dim, result.get(index).toArray(new String[0]));
            }
        }
        return OlapServiceHelper.queryData(sql, true);
    }

    /**
     * Checks the model's cube for the source measure; afterCreateNewData asks again for every
     * result row in its read loop, and getOlapData asks separately.
     */
    private boolean isShowDataSource() {
        return OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(getModelId()),
                FacTabFieldDefEnum.FIELD_SOURCE.getField());
    }

    /**
     * Maps EIRpt to IRpt and ERAdj to RAdj; any other value, null included, comes back unchanged,
     * so calling it twice changes nothing.
     */
    private String switchProcess(String process) {
        String res = process;
        if ("EIRpt".equals(process)) {
            res = "IRpt";
        } else if ("ERAdj".equals(process)) {
            res = "RAdj";
        }
        return res;
    }

    /**
     * Reads a JSON object with p1 and p2 into an id-number pair. Anything else, or an object
     * missing either key, gives the default pair of 0 and an empty number; a p1 not held as Long,
     * such as an Integer, stays 0, and a non-string p2 stays empty.
     */
    private Pair<Long, String> transferJSONObjectToPair(Object pairObject) {
        Pair<Long, String> pair = Pair.onePair(0L, "");
        if (pairObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) pairObject;
            if (jsonObject.containsKey("p1") && jsonObject.containsKey("p2")) {
                long p1 = 0L;
                String p2 = "";
                if (jsonObject.get("p1") instanceof Long) {
                    p1 = (Long) jsonObject.get("p1");
                }
                if (jsonObject.get("p2") instanceof String) {
                    p2 = (String) jsonObject.get("p2");
                }
                pair = Pair.onePair(p1, p2);
            }
        }
        return pair;
    }
}
