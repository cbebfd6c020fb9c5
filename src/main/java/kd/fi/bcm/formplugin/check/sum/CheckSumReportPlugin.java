/*
 * Renders a locked spreadsheet of summarized reconciliation records and lets the user confirm,
 * un-confirm or open the detail report for selected rows. Opening the form re-aggregates the
 * records on the server and then rebuilds the sheet; toolbar buttons repeat that, redraw only, run
 * a batch audit mode, or open the detail report. Each cell is written both to the client through a
 * batched invoker and to the server-side Sheet model, and column 0 of every data row stores the
 * record id and isautoelim value that selections are mapped back through. The model is held in
 * currentManager and mirrored as JSON in the page cache.
 */
package kd.fi.bcm.formplugin.check.sum;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.sum.CheckSumHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.check.CheckHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总对账报告
 */

public class CheckSumReportPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /**
     * Shared logger; an exception from the summarization step is written here as its full stack
     * text.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckSumReportPlugin.class);
    /**
     * Control key of the spreadsheet, returned by getSpreadKey and passed to every client invoker
     * call in this class.
     */
    protected static final String SPREAD_KEY = "report";

    /**
     * Page-cache key under which cacheSpreadModel stores the sheet model as JSON and
     * getSpreadModel reads it back.
     */
    public static final String CHECK_SM_CACHE_KEY = "check_spreadManager";
    /**
     * Row count of the empty grid sent to the client before each rebuild; bulidData appends rows
     * only when its computed total exceeds this.
     */
    public static final int INIT_ROW_COUNT = 50;
    /**
     * Style applied to the whole used area after the data is written, centering cells both ways;
     * numeric columns get their alignment replaced later by formatValue.
     */
    private final static Map<String, Object> CENTER_STYLE_MAP = ImmutableMap
            .of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1,
                    SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
    /**
     * 需要展示的对账记录字段
     */
    public static final String SELECT_FIELDS = "id,model,createtime,modifytime,modifier.name,status,scene,creator,"
            + "checktmpl,checktmpl.number,year,period,process,cvtdifmoney,currency,oppositeentity,"
            + "oppositeentity.number,myentity,myentity.number,mycvtmoney,opcvtmoney,myelimmoney,opelimmoney,"
            + "isautoelim,createtype,mark,entity,entity.longnumber,number, entryentity.ismydata, "
            + "entryentity.checktmplentry, entryentity.entrycvtmoney, entryentity.entryelimmoney, "
            + "entryentity.isdiffitem,entryentity.seq";

    /**
     * Column count of the empty grid sent to the client before each rebuild.
     */
    public static final int INIT_COL_COUNT = 20;

    private final static String KEY_YEAR_ID = "KEY_YEAR_ID";
    private final static String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Formats the modify time shown for summed records as year-month-day followed by 24-hour time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Sheet model for the current call; refreshSpread replaces it with a fresh one, and
     * getSpreadModel falls back to the page cache when it is null.
     */
    private SpreadManager currentManager = null;


    @Override
    public void initialize() {
        super.initialize();
        // Registers for clicks on the toolbarap toolbar so that itemClick receives the button
        // keys.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id custom parameter is unboxed straight into a primitive long, so the form
        // must be opened with it set; it is kept in the page cache as a string.
        long modelId = (long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelId + "");
        // Caches the configured check precision for this model; getUserDefineScale parses it later
        // when numeric columns are formatted.
        this.getPageCache().put("checkScale",
                ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
        // Summarizes on open, so the first view shows freshly aggregated records rather than
        // whatever summary rows were stored before.
        refreshSumData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_refreshsum re-aggregates on the server and then redraws, btn_refresh only redraws
        // from the stored summary rows, and each batch fetch button passes its DiffModeEnum value
        // to doAudit.
        switch (key) {
        case "btn_refreshsum":
            refreshSumData();
            break;
        case "btn_refresh":
            refreshSpread(true);
            break;
        case "btn_checkdetail":// 打开明细对账报告
            openCheckDetail();
            break;
        case "btn_batchaudit": // 行确认
            doAudit(DiffModeEnum.DIRECT.getValue());
            break;
        case "btn_batchfetchbig":// 对方取大
            doAudit(DiffModeEnum.BIG.getValue());
            break;
        case "btn_batchfetchsmall":// 对方取小
            doAudit(DiffModeEnum.SMALL.getValue());
            break;
        case "btn_batchfetchabsbig":// 绝对值取大
            doAudit(DiffModeEnum.ABSBIG.getValue());
            break;
        case "btn_batchfetchsabsmall": // 绝对值取小
            doAudit(DiffModeEnum.ABSSMALL.getValue());
            break;
        case "btn_batchfetchdebit": // 借方取值
            doAudit(DiffModeEnum.DEBIT.getValue());
            break;
        case "btn_batchfetchcredit":// 贷方取值
            doAudit(DiffModeEnum.CREDIT.getValue());
            break;
        case "btn_batchfetchzero": // 零值取值
            doAudit(DiffModeEnum.ZERO.getValue());
            break;
        case "btn_unaudit":
            // 0 is the value doAudit treats as un-audit instead of a diff mode.
            doAudit(0);
            break;
        default:
            break;
        }
    }

    /**
     * 对账报告 取大、取小、反确认...
     */
    private void doAudit(int type) {
        // The check parameters travel as a serialized string in the form's custom parameters and
        // are rebuilt for each action.
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        // Only rows whose first cell carries both id and isautoelim count, so header and total
        // rows inside a selection are ignored; an empty map ends the action with a tip.
        Map<Long, String> idAutoelimMap = getSelectedRows();
        if (idAutoelimMap.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效行的单元格。", "CheckSumReportPlugin_22", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }
        CheckResult checkResult = new CheckResult();
        // Type 0 un-audits the selected summary ids; any other value is resolved to a DiffModeEnum
        // and applied to all selected ids in one call.
        if (type == 0) {// 反确认
            checkResult = CheckSumHelper.unAudit(idAutoelimMap.keySet(), checkParam);
        } else {// 其他批量取值操作
            checkResult = CheckSumHelper.doAudit(idAutoelimMap.keySet(), checkParam, DiffModeEnum.getEnum(type));
        }

        // Localized verb shared by the failure and success log entries below.
        String action = type == 0
                ? ResManager.loadKDString("反确认", "CheckSumReportPlugin_28", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("确认", "CheckSumReportPlugin_27", "fi-bcm-formplugin", new Object[0]);
        // On failure the CheckResult message is shown and the sheet is not redrawn, so the user
        // still sees the state before the action.
        if (!checkResult.getSuccess()) {
            getView().showErrorNotification(checkResult.getMessage());
            this.writeLog(
                    ResManager.loadKDString("汇总报告", "CheckSumReportPlugin_29", "fi-bcm-formplugin", new Object[0]),
                    String.format(
                            ResManager.loadKDString("%1$s失败", "CheckSumReportPlugin_33", "fi-bcm-formplugin", new Object[0]),
                            action));
            return;
        }
        // Any data returned by a successful audit is shown to the user in its string form.
        if (checkResult.getData() != null) {
            getView().showMessage(
                    ResManager.loadKDString("操作完成", "CheckSumReportPlugin_31", "fi-bcm-formplugin", new Object[0]),
                    checkResult.getData().toString(), MessageTypes.Default);
        }
        this.writeLog(ResManager.loadKDString("汇总报告", "CheckSumReportPlugin_29", "fi-bcm-formplugin", new Object[0]),
                String.format(
                        ResManager.loadKDString("%1$s成功", "CheckSumReportPlugin_34", "fi-bcm-formplugin", new Object[0]),
                        action));
        // Redraws under a loading mask because the audit changes the status and amounts of the
        // shown records.
        refreshSpread(true);
    }

    /**
     * 刷新汇总的数据
     */
    private void refreshSumData() {
        // The mask stays up through refreshSpread, which is called with false below so it does not
        // show a second one; refreshSpread's last step hides it.
        getView()
                .showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "CheckSumReportPlugin_23", "fi-bcm-formplugin",
                new Object[0])));
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        try {
            // Re-aggregates detail check records into summary records for the parameter's merge
            // nodes; the success log reports how many merge node ids the parameter holds.
            CheckServiceHelper.sumCheckRecord(checkParam);
            this.writeLog(
                    ResManager.loadKDString("汇总数据", "CheckSumReportPlugin_25", "fi-bcm-formplugin", new Object[0]),
                    String.format(
                            ResManager.loadKDString("%1$s个合并节点汇总数据成功", "CheckSumReportPlugin_26", "fi-bcm-formplugin",
                            new Object[0]), checkParam.getMergeEntityIds().size()));
            getView().showSuccessNotification(
                    ResManager.loadKDString("汇总数据执行成功。", "CheckSumReportPlugin_30", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            // A failure is reported and logged but does not stop the redraw below, which then
            // draws whatever summary rows are stored.
            getView().showErrorNotification(e.getMessage());
            getView().hideLoading();
            logger.error(ThrowableHelper.toString(e));
        }
        // Runs after both success and failure of the summarization.
        refreshSpread(false);
    }

    /**
     * 重新加载报告
     */
    private void refreshSpread(boolean isShowLoading) {
        // Callers that have not already shown a mask pass true.
        if (isShowLoading) {
            getView().showLoading(new LocaleString(
                    ResManager.loadKDString("数据加载中，请稍后...", "CheckSumReportPlugin_23", "fi-bcm-formplugin", new Object[0])));
        }
        // Without a checkParam custom parameter there is nothing to query, so the method returns
        // before touching the sheet.
        String checkParamStr = (String) getView().getFormShowParameter().getCustomParam("checkParam");
        if (StringUtil.isEmptyString(checkParamStr)) {
            return;
        }
        CheckParam param = (CheckParam) ObjectSerialUtil
                .deSerializedBytes(checkParamStr);
        // Resets the client to an empty grid of INIT_ROW_COUNT by INIT_COL_COUNT so rows, spans
        // and styles from the previous build do not remain.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(),
                AdjustModelUtil.getEmptyJson(INIT_ROW_COUNT, INIT_COL_COUNT));
        //关闭插件的功能列表
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
        // The new model must be assigned before getEffectiveSheet, because getSpreadModel returns
        // currentManager when it is set and would otherwise hand back the model restored from the
        // page cache.
        currentManager = new SpreadManager("check_report_sum", null);
        Sheet sheet = getEffectiveSheet();
        // Clears the server-side sheet so that it matches the emptied client grid.
        sheet.clear();
        buildSpreadAndData(param);
        // Stores the rebuilt model so getSpreadModel can restore it on a later call where
        // currentManager is null, as getSelectedRows needs when mapping a selection.
        cacheSpreadModel(getSpreadModel());
        getView().hideLoading();
    }



    /**
     * 构建Excel模型
     */
    private void buildSpreadAndData(CheckParam param) {
        // Batch mode queues every value, style and span call and sends them together in
        // startToInvoke at the end.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);

        Sheet sheet = getEffectiveSheet();
        // The model's check layout decides both the column set and how my-side and opposite-side
        // entries are placed in rows.
        CheckLayoutEnum checkLayout = CheckHelper.getCheckLayout(getModelId());

        List<CheckReportColumn> headerColumns = getHeaderColumn(checkLayout);
        // The header goes to row 0; bulidData starts writing data at row 1.
        buildHeader(headerColumns, sheet, invoker);

        // 构建数据行
        bulidData(headerColumns, param, checkLayout, sheet, invoker);

        // 锁定单元格
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(),
                sheet.getMaxColumnCount());
        // Locking, centering and borders use the sheet's max row and column counts, which are read
        // only after the data rows are written so the whole used area is covered.
        invoker.setStyle(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), CENTER_STYLE_MAP);
        CheckHelper.setSpreadBorder(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), invoker);

        // 数值列格式化
        formatValue(headerColumns.stream().filter(CheckReportColumn::isDigital).map(CheckReportColumn::getIndex)
                .collect(Collectors.toList()), sheet, invoker);

        // Sends all queued client calls; nothing queued above reaches the client before this line.
        invoker.startToInvoke();
    }

    /**
     * 填报Excel数据
     */
    private void bulidData(List<CheckReportColumn> headerColumns, CheckParam param, CheckLayoutEnum checkLayout,
            Sheet sheet, SpreadEasyInvoker invoker) {
        //按照对账记录的排序规则进行排列
        QFBuilder builder = new QFBuilder();
        // Summary records are filtered by model, scene, year, period, the parameter's merge nodes
        // (converted from ids to member numbers in the entity tree), the consolidation scheme and
        // the check templates.
        builder.add("model", "=", param.getModel().p1);
        builder.add("scene", "=", param.getScene().p1);
        builder.add("year", "=", param.getYear().p1);
        builder.add("period", "=", param.getPeriod().p1);
        builder.add("entity.number", "in", MemberReader
                .change2MemberNumsById(param.getModel().p1.longValue(), "bcm_entitymembertree", param.getMergeEntityIds()));
        builder.add("entity.cslscheme", "=", param.getCslschemeId());
        builder.add("checktmpl", "in", param.getCheckTmpl().p1);
        // Each returned row is one summary record joined to one of its entry rows, since
        // SELECT_FIELDS includes entryentity fields; the sort keeps rows of the same template,
        // merge node, entity pair, status and isautoelim value together in that order.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordsum",
                SELECT_FIELDS, builder.toArray(),
                "checktmpl.number asc," +//对账模板
                        "entity.longnumber asc, " +//合并节点
                        "myentity.number asc, " +//本方单位
                        "oppositeentity.number asc, " +//对方单位
                        "status asc, " +//状态
                        "isautoelim asc");
        // With no records the sheet keeps only its header row, and no hyperlinks or filter are
        // set.
        if (doc == null || doc.size() <= 0) {
            return;
        }

        // Column lookup by number, used for the total row; on duplicate numbers the first column
        // wins.
        Map<String, CheckReportColumn> colMap = headerColumns.stream()
                .collect(Collectors.toMap(CheckReportColumn::getNumber, e -> e, (e1, e2) -> e1));
        // 页签的显示样式
        String showStyle = getShowStyle();

        //查出分录,方便显示科目时获取顺序
        Set<Long> checktmplIds = doc.stream().map(e -> e.getLong("checktmpl")).collect(
                Collectors.toSet());
        // Loads template entries whose detail scope sign is accounttree, one row per entry and
        // scope member, sorted by entry sequence and then by scope sequence.
        QFBuilder tmpBuilder = new QFBuilder();
        tmpBuilder.add("model", "=", param.getModel().p1);
        tmpBuilder.add("id", "in", checktmplIds);
        tmpBuilder.add("entryentity.detailscope.sign", "in", "accounttree");
        DynamicObjectCollection tmpDocs = QueryServiceHelper.query("bcm_checktmpl",
                "id,number,name,entryentity.id,entryentity.detailscope.memberid,entryentity.detailscope.scope",
                tmpBuilder.toArray(), "entryentity.seq asc,entryentity.detailscope.seq asc");
        // Maps template id to its number and name; a template with no matching entry rows is
        // absent and later displays as an empty string.
        Map<Long, Pair<String, String>> tmplMap = new HashMap<>(16);
        // Maps template entry id to its scope member ids and scope values, in scope order, for
        // building the account text.
        Map<Long, List<Pair<Long, Integer>>> entryAccountMap = new HashMap<>(16);
        //缓存分录顺序
        Map<Long, Integer> tmplEntryIndexMap = new HashMap<>(16);
        // The row index doubles as the entry's order key; an entry with several scope rows keeps
        // the index of its last one, which still ranks it after earlier entries since rows are
        // sorted by entry sequence first. Example: entry E1 at rows 0 and 1 and E2 at row 2 give
        // E1 → 1 and E2 → 2.
        for (int i = 0; i < tmpDocs.size(); i++) {
            DynamicObject tmp = tmpDocs.get(i);
            tmplMap.put(tmp.getLong("id"), Pair.onePair(tmp.getString("number"), tmp.getString("name")));

            Long entryId = tmp.getLong("entryentity.id");
            tmplEntryIndexMap.put(entryId, i);
            // 组装方案的科目
            List<Pair<Long, Integer>> accounts = entryAccountMap.computeIfAbsent(entryId, k -> new ArrayList<>(16));
            accounts.add(
                    Pair.onePair(tmp.getLong("entryentity.detailscope.memberid"),
                            tmp.getInt("entryentity.detailscope.scope")));
        }

        // Row 0 holds the header, so data starts at row 1; rowCount is the next free row
        // throughout the loop below.
        int rowCount = 1;
        // Merge type 2 columns span every entry row of a record; merge type 1 columns span only
        // the rows of one side in the split layout.
        Set<Integer> bigSpans = headerColumns.stream().filter(e -> e.getMergeType() == 2)
                .map(CheckReportColumn::getIndex).collect(Collectors.toSet());
        Set<Integer> smallSpans = headerColumns.stream().filter(e -> e.getMergeType() == 1)
                .map(CheckReportColumn::getIndex).collect(Collectors.toSet());

        // Groups joined rows by summary record id; LinkedHashMap keeps the records in the query's
        // sort order.
        Map<Long, List<DynamicObject>> groupMap = doc.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("id"), LinkedHashMap::new, Collectors.toList()));

        //先遍历groupMap获取总行数，一次性追加行
        int allCount = getAllRowCount(groupMap, checkLayout);
        //总行数超过初始行数时追加行
        if (allCount > INIT_ROW_COUNT) {
            // Appends all extra rows after the initial 50 in one call; for example a computed
            // total of 80 appends 30 rows starting at index 50.
            SpreadClientInvoker.appendRows(getClientViewProxy(), getSpreadKey(), INIT_ROW_COUNT, allCount - INIT_ROW_COUNT);
        }

        // 超级链接记录明细
        List<Map<String, Object>> hyperLinkRangeList = new ArrayList<>(16);
        // For each record: write its entry rows, span the shared columns, then write one total
        // row.
        for (Map.Entry<Long, List<DynamicObject>> kv : groupMap.entrySet()) {
            // First row of this record, used for its spans and its hyperlink range.
            int gourpStartIndex = rowCount;
            List<DynamicObject> allDoc = kv.getValue();
            if (CollectionUtils.isEmpty(allDoc)) {
                continue;
            }
            // Entry row count of the record; the side-by-side layout replaces it with the length
            // of the longer side.
            int mergeRowSize = allDoc.size();
            // Record-level fields are the same on every joined row, so the first row supplies
            // them.
            DynamicObject header = allDoc.get(0);

            // Splits entries into my side (true) and opposite side (false); a missing side becomes
            // an empty list.
            Map<Boolean, List<DynamicObject>> myoppoMap = allDoc.stream().collect(
                    Collectors.groupingBy(e -> e.getBoolean("entryentity.ismydata")));

            // Sorted into the template's entry order so accounts appear in the sequence defined on
            // the template.
            List<DynamicObject> myDocs = sortByTmplEntry(
                    myoppoMap.getOrDefault(true, new ArrayList<>(16)),
                    tmplEntryIndexMap);
            List<DynamicObject> oppoDocs = sortByTmplEntry(
                    myoppoMap.getOrDefault(false, new ArrayList<>(16)),
                    tmplEntryIndexMap);

            // Side-by-side layout: row i pairs the i-th my entry with the i-th opposite entry and
            // the shorter side leaves blanks. Example: 3 my and 2 opposite entries give 3 rows,
            // the third with empty opposite columns.
            if (CheckLayoutEnum.USING == checkLayout) {
                int groupMaxSize = Math.max(myDocs.size(), oppoDocs.size());
                mergeRowSize = groupMaxSize;
                for (int i = 0; i < groupMaxSize; i++) {
                    setRowData(header, getDoc(myDocs, i), getDoc(oppoDocs, i), headerColumns, tmplMap,
                            entryAccountMap, sheet, invoker, rowCount, showStyle, i == 0);
                    rowCount++;
                }
            } else {
                // Split layout: my entries first, then opposite entries, one per row, so 3 my and
                // 2 opposite entries give 5 rows; only the record's very first row is flagged as
                // its first row.
                boolean isGroupFirstRow = true;
                int mystart = rowCount;
                for (DynamicObject myDoc : myDocs) {
                    setRowData(header, myDoc, null, headerColumns, tmplMap, entryAccountMap, sheet, invoker, rowCount,
                            showStyle, isGroupFirstRow);
                    isGroupFirstRow = false;
                    rowCount++;
                }

                // Spans each merge type 1 column over the my-side rows.
                for (Integer colIndex : smallSpans) {
                    invoker.setSpan(mystart, colIndex, myDocs.size(), 1);
                }

                // The opposite-side block starts directly below the my-side rows.
                int oppostart = rowCount;
                for (DynamicObject oppoDoc : oppoDocs) {
                    setRowData(header, null, oppoDoc, headerColumns, tmplMap, entryAccountMap, sheet, invoker, rowCount,
                            showStyle, isGroupFirstRow);
                    isGroupFirstRow = false;
                    rowCount++;
                }

                for (Integer colIndex : smallSpans) {
                    invoker.setSpan(oppostart, colIndex, oppoDocs.size(), 1);
                }

            }
            //超级连接
            addToRangMap(hyperLinkRangeList, gourpStartIndex, 0, mergeRowSize, 1);

            // Merge type 2 columns (difference, status, isautoelim, modifier, modify time) span
            // all entry rows of the record but not its total row, which is why setRowData writes
            // the difference only on the first row; the hyperlink range added just before covers
            // column 0 over the same rows.
            for (Integer colIndex : bigSpans) {
                invoker.setSpan(gourpStartIndex, colIndex, mergeRowSize, 1);
            }

            // 合计行金额取自汇总记录表头
            BigDecimal mycvtmoney = header.getBigDecimal("mycvtmoney");
            // Total row amounts come from the summary record's own fields, not from adding up the
            // entry cells.
            BigDecimal myelimmoney = header.getBigDecimal("myelimmoney");
            BigDecimal opcvtmoney = header.getBigDecimal("opcvtmoney");
            BigDecimal oppoelimmoney = header.getBigDecimal("opelimmoney");
            BigDecimal cvtdifmoney = header.getBigDecimal("cvtdifmoney");
            // The difference total is written in both layouts; each layout's money columns must be
            // present under these numbers for the lookups below.
            Integer cvtdifmoneyIndex = colMap.get("cvtdifmoney").getIndex();
            if (CheckLayoutEnum.USING == checkLayout) {//使用方单据布局
                Integer mycvtmoneyIndex = colMap.get("mycvtmoney").getIndex();
                Integer myelimmoneyIndex = colMap.get("myelimmoney").getIndex();
                Integer opcvtmoneyIndex = colMap.get("oppocvtmoney").getIndex();
                Integer oppoelimmoneyIndex = colMap.get("oppoelimmoney").getIndex();

                // Each value goes to the client and to the server-side sheet so the cached model
                // matches what is shown.
                invoker.updataValue(rowCount, mycvtmoneyIndex, mycvtmoney);
                sheet.getCell(rowCount, mycvtmoneyIndex).setValue(mycvtmoney);
                invoker.updataValue(rowCount, myelimmoneyIndex, myelimmoney);
                sheet.getCell(rowCount, myelimmoneyIndex).setValue(myelimmoney);
                invoker.updataValue(rowCount, opcvtmoneyIndex, opcvtmoney);
                sheet.getCell(rowCount, opcvtmoneyIndex).setValue(opcvtmoney);
                invoker.updataValue(rowCount, oppoelimmoneyIndex, oppoelimmoney);
                sheet.getCell(rowCount, oppoelimmoneyIndex).setValue(oppoelimmoney);

                invoker.updataValue(rowCount, cvtdifmoneyIndex, cvtdifmoney);
                sheet.getCell(rowCount, cvtdifmoneyIndex).setValue(cvtdifmoney);
            } else {
                // The split layout has a single amount column, so its total is my plus opposite
                // with null counted as zero; for example 100 and null give 100.
                Integer entrycvtmoneyIndex = colMap.get("entrycvtmoney").getIndex();
                Integer entryelimmoneyIndex = colMap.get("entryelimmoney").getIndex();

                // 对账金额和抵销金额取两边金额之和
                BigDecimal cvtsum = addBigDecimal(mycvtmoney, opcvtmoney);
                BigDecimal elimsum = addBigDecimal(myelimmoney, oppoelimmoney);
                invoker.updataValue(rowCount, entrycvtmoneyIndex, cvtsum);
                sheet.getCell(rowCount, entrycvtmoneyIndex).setValue(cvtsum);
                invoker.updataValue(rowCount, entryelimmoneyIndex, elimsum);
                sheet.getCell(rowCount, entryelimmoneyIndex).setValue(elimsum);

                invoker.updataValue(rowCount, cvtdifmoneyIndex, cvtdifmoney);
                sheet.getCell(rowCount, cvtdifmoneyIndex).setValue(cvtdifmoney);
            }

            // 合计行
            String sumStr = ResManager.loadKDString("合计", "CheckSumReportPlugin_20", "fi-bcm-formplugin", new Object[0]);
            // The label sits in column 0, the whole row gets color style 3, and the label spans
            // the first three columns.
            invoker.updataValue(rowCount, 0, sumStr);
            sheet.getCell(rowCount, 0).setValue(sumStr);
            invoker.setStyle(rowCount, 0, 1, headerColumns.size(), CheckHelper.getColorStyleMap("3"));
            invoker.setSpan(rowCount, 0, 1, 3);
            // Moves past the total row so the next record starts directly below it.
            rowCount++;
        }

        // 追加超链接
        invoker.setHyperLinkCellSimple(hyperLinkRangeList, "openCheckDetail");

        // 在表头设置筛选
        setSpreadFilter(1, 0, rowCount - 1, headerColumns.size());
    }

    /**
     * 获取total的所有参与计算的行数
     */
    private int getAllRowCount(Map<Long, List<DynamicObject>> groupMap,CheckLayoutEnum checkLayout){
        // Starts at 1 for the header row and counts entry rows the same way the drawing loop in
        // bulidData does.
        int allCount = 1;
        int groupCount = 0;
        for (Map.Entry<Long, List<DynamicObject>> kv : groupMap.entrySet()) {
            List<DynamicObject> allDocs = kv.getValue();
            // The side-by-side layout counts the longer side; the split layout counts every entry
            // row.
            if (CheckLayoutEnum.USING == checkLayout) {
                Map<Boolean, List<DynamicObject>> myoppoMap = allDocs.stream().collect(
                        Collectors.groupingBy(e -> e.getBoolean("entryentity.ismydata")));
                List<DynamicObject> myDocs = myoppoMap.getOrDefault(true, new ArrayList<>(16));
                List<DynamicObject> oppoDocs = myoppoMap.getOrDefault(false, new ArrayList<>(16));
                groupCount = Math.max(myDocs.size(), oppoDocs.size());
            }else{
                groupCount = allDocs.size();
            }

            allCount += groupCount;
        }
        //加上合计行和预留的5行
        allCount = allCount + groupMap.size() + 5;

        // Adds one total row per record and five spare rows. Example: two side-by-side records
        // with 3/2 and 1/1 entries give 1 + 3 + 1 = 5, plus 2 total rows and 5 spare, so 12.
        return allCount;
    }

    /**
     * 获取选择的多行信息
     */
    private Map<Long, String> getSelectedRows() {
        // Keys are summary record ids, values their isautoelim; selecting several rows of the same
        // record collapses to one entry.
        Map<Long, String> idAutoelimMap = new HashMap<>(16);
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        // Prefers the selection list, each item giving a start row and a row count; column 0 of
        // every covered row is checked whatever columns were actually selected.
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; i++) {
                    // Rows lacking either user object, such as the header and total rows, are
                    // skipped.
                    Object autoElim = sheet.getCell(row + i, 0).getUserObject("isautoelim");
                    Object id = sheet.getCell(row + i, 0).getUserObject("id");
                    if (autoElim != null && id != null) {
                        idAutoelimMap.put(LongUtil.toLong(id), autoElim.toString());
                    }
                }
            }
        } else {
            // Without a selection list, the range position string is parsed and its rows from
            // Y_start to Y_end inclusive are scanned.
            String rangePosition = selector.getRangePosition();
            if (StringUtils.isNotEmpty(rangePosition)) {
                RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
                for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                    Object autoElim = sheet.getCell(i, 0).getUserObject("isautoelim");
                    Object id = sheet.getCell(i, 0).getUserObject("id");
                    if (autoElim != null && id != null) {
                        idAutoelimMap.put(LongUtil.toLong(id), autoElim.toString());
                    }
                }
            }
        }
        // May be empty; both callers stop with a tip in that case.
        return idAutoelimMap;
    }

    /**
     * 去明细对账报告
     */
    public void openCheckDetail() {
        // 获取选择的行,只取id和isautoelim不为null的
        Map<Long, String> idAutoelimMap = getSelectedRows();
        // At least one data row must be selected before anything is queried.
        if (idAutoelimMap.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效行的单元格。", "CheckSumReportPlugin_22", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }
        // 查找汇总记录关联的明细对账记录
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_checkrecord_link",
                "id,checkrecordsum,checkrecord",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("checkrecordsum", "in", idAutoelimMap.keySet())});

        //没有关联数据时提示刷新
        if (docs.size() <= 0) {
            // No link rows for the selected summary ids means the summary was rebuilt since the
            // sheet was drawn, so the user is asked to refresh.
            getView().showErrorNotification(
                    ResManager.loadKDString("关联对账记录已被更新，请刷新后再查看明细对账报告。", "CheckSumReportPlugin_32", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }
        //判断是否是各自确认或者汇总取值
        Set<Long> autoManualTypes = new HashSet<>(16);
        Set<Long> sumTypes = new HashSet<>(16);
        // Linked detail ids are sorted by the isautoelim value of their summary record: automatic
        // and manual go to one set, summed to the other, and other values to neither.
        for (DynamicObject doc : docs) {
            long sumId = doc.getLong("checkrecordsum");
            long recordId = doc.getLong("checkrecord");
            String autoelimeType = idAutoelimMap.get(sumId);
            if (CheckSumStatusEnum.AUTO.getValue().equals(autoelimeType) || CheckSumStatusEnum.MANUAL.getValue()
                    .equals(autoelimeType)) {
                //如果是自动 手动
                autoManualTypes.add(recordId);
            }
            if (CheckSumStatusEnum.SUM.getValue().equals(autoelimeType)) {
                sumTypes.add(recordId);
            }
        }
        // For automatic or manual summaries every linked detail record must still exist; any
        // missing one asks the user to re-summarize.
        if (CollectionUtils.isNotEmpty(autoManualTypes)) {
            DynamicObjectCollection checkRecords = QueryServiceHelper.query("bcm_checkrecord",
                    "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", autoManualTypes)});
            if (autoManualTypes.size() != checkRecords.size()) {
                getView().showErrorNotification(
                        ResManager.loadKDString("关联对账记录已被更新，请重新汇总数据。", "CheckSumReportPlugin_24", "fi-bcm-formplugin",
                                new Object[0]));
                return;
            }
        }
        if (CollectionUtils.isNotEmpty(sumTypes)) {//如果汇总取值
            // For summed records it is enough that at least one linked detail record still exists.
            DynamicObjectCollection checkRecords = QueryServiceHelper.query("bcm_checkrecord",
                    "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", sumTypes)});
            if (checkRecords == null || checkRecords.size() <= 0) {
                getView().showErrorNotification(
                        ResManager.loadKDString("关联对账记录已被更新，请重新汇总数据。", "CheckSumReportPlugin_24", "fi-bcm-formplugin",
                                new Object[0]));
                return;
            }
        }

        // 关联的明细对账记录
        Set<Long> checkRecordIds = docs.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
        // All linked ids joined with underscores; its hash goes into the page id so the same set
        // of ids leads back to one tab.
        String obId = checkRecordIds.stream().map(Object::toString).collect(Collectors.joining("_"));
        IFormView mainPageView = getView().getMainView();// 主页面视图
        IFormView parentView = getView().getParentView(); // 父级视图
        // Page id combines this page, the app, the user and that hash.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_"+getUserId()+"_" + obId.hashCode();
        // 子页签不存在时新开页签，存在时切换到该子页签
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            // A new tab is opened when there is no main view, no child view with this page id, or
            // no parent view; with no main view the current view stands in for it.
            mainPageView = (mainPageView == null) ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The detail form receives the linked detail record ids plus this form's model,
            // scheme, year, period, scenario, check and display parameters, and fromPage marks it
            // as opened from the summary report.
            param.setCustomParam("id", checkRecordIds);
            param.setPageId(pageId);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", getModelId());
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("createtype", getView().getFormShowParameter().getCustomParam("createtype"));
            param.setCustomParam("KEY_ISROOT", getView().getFormShowParameter().getCustomParam("KEY_ISROOT"));
            param.setCustomParam("cslschemeId", getView().getFormShowParameter().getCustomParam("cslschemeId"));
            param.setCustomParam("KEY_SCENARIO_ID", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
            param.setCustomParam("KEY_YEAR_ID", getView().getFormShowParameter().getCustomParam("KEY_YEAR_ID"));
            param.setCustomParam("KEY_PERIOD_ID", getView().getFormShowParameter().getCustomParam("KEY_PERIOD_ID"));
            param.setCustomParam("checkParam", getView().getFormShowParameter().getCustomParam("checkParam"));
            param.setCustomParam("showstyle", getView().getFormShowParameter().getCustomParam("showstyle"));
            param.setCustomParam("fromPage", "sum_page");
            // With no parent view the current view shows the form, otherwise the parent does, and
            // the form action is sent to the view that showed it.
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        } else {
            // An existing tab for the same ids is activated instead of being opened again.
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }

        if (checkRecordIds != null &&  checkRecordIds.size() > 0){
            // Logs how many detail records were opened.
            this.writeLog(OpItemEnum.DETIALREPORT.getName(),checkRecordIds.size()
                    +OpItemEnum.NUMOFLOG.getName()+OpItemEnum.LOOKUP.getName()+ResultStatusEnum.SUCCESS.getName());
        }
    }
    /**
     * 两个金额相加，null按0处理
     */
    private BigDecimal addBigDecimal(BigDecimal a, BigDecimal b) {
        // Null on either side counts as zero, so null plus null gives zero rather than null.
        if (a == null) {
            a = BigDecimal.ZERO;
        }
        if (b == null) {
            b = BigDecimal.ZERO;
        }
        return a.add(b);
    }

    /**
     * 按照模板分录的顺序排序分录,未匹配到模板分录的排在最后
     */
    private List<DynamicObject> sortByTmplEntry(List<DynamicObject> docs, Map<Long, Integer> tmplEntryIndexMap) {
        // Overwrites entryentity.seq on each row with its template entry's index; an entry missing
        // from the map gets Integer.MAX_VALUE and sorts last.
        for (DynamicObject doc : docs) {
            doc.set("entryentity.seq", tmplEntryIndexMap
                    .getOrDefault(doc.getLong("entryentity.checktmplentry"), Integer.MAX_VALUE));
        }
        // List.sort is stable, so rows with equal keys keep their query order; the list is sorted
        // in place and the same list is returned.
        docs.sort(Comparator.comparing(e -> e.getInt("entryentity.seq")));
        return docs;
    }

    /**
     * The parent page's cached showstyle takes precedence; if it is empty the form's own showstyle
     * parameter is used, and a null there makes getDisplayName show number and name together.
     */
    private String getShowStyle() {
        String parentShowstyle = getView().getParentView().getPageCache().get("showstyle");
        if (StringUtils.isNotEmpty(parentShowstyle)) {
            return parentShowstyle;
        }
        return (String) getView().getFormShowParameter().getCustomParam("showstyle");
    }

    /**
     * Gives numeric columns a thousands-separated format with the user's precision, defaulting to
     * 2 places. Example: scale 3 yields #,##0.000, scale 0 yields #,##0 with no decimal point.
     */
    private void formatValue(List<Integer> digitalColumns, Sheet sheet, SpreadEasyInvoker invoker) {
        if (digitalColumns.size() > 0) {
            Integer scale = getUserDefineScale();
            if (scale == null) {//没有自定义的，使用默认的两位小数
                scale = 2;
            }
            Map<String, Object> styleMap = new HashMap<>(16);
            StringBuilder sb = new StringBuilder("#,##0");
            if (scale > 0) {//小数点
                sb.append(".");
            }
            for (int i = 0; i < scale; i++) {//填充精度
                sb.append("0");
            }
            styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
            // This alignment replaces the centered value set on the whole sheet for these cells.
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

            List<Map<String, Object>> rangeList = new ArrayList<>(16);
            // Each numeric column is styled from row 1 for maxRowCount - 1 rows, leaving the
            // header row untouched.
            digitalColumns
                    .forEach(columnIdx -> addToRangMap(rangeList, 1, columnIdx, sheet.getMaxRowCount() - 1, 1));
            invoker.setStyle(rangeList, styleMap);
        }
    }

    /**
     * 获取当前用户配置中心自定义的精度；
     */
    private Integer getUserDefineScale() {
        // Reads the precision cached in afterCreateNewData; only whole numbers from 0 to 10 after
        // trimming are accepted, and anything else, including a parse error, gives null.
        String scaleStr = this.getPageCache().get("checkScale");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(StringUtils.trim(scaleStr));
                if (scale >= 0 & scale <= 10) {
                    return Integer.valueOf(scale);
                }

            } catch (Exception e) {
                log.error("获取用户自定义的精度出现异常。", e);
            }
            return null;
        }
        return null;
    }

    /**
     * Builds one range entry of start row, start column, row count and column count under the
     * hyperlink keys; formatValue reuses it for its style ranges.
     */
    public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c, int rc, int cc) {
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
    }

    /**
     * Writes column names into row 0, gives them color style 1, sets each column width and freezes
     * the first row.
     */
    private void buildHeader(List<CheckReportColumn> headerColumns, Sheet sheet, SpreadEasyInvoker invoker) {
        // 以下是通用的数据处理
        int size = headerColumns.size();
        for (CheckReportColumn header : headerColumns) {
            invoker.updataValue(0, header.getIndex(), header.getName());
            sheet.getCell(0, header.getIndex()).setValue(header.getName());
        }
        invoker.setStyle(0, 0, 1, size, CheckHelper.getColorStyleMap("1"));
        for (CheckReportColumn header : headerColumns) {
            invoker.setColumnsWidth(header.getIndex(), header.getColWidth());
        }
        invoker.setFrozenSheet(1, 0, 0, 0, "gray", 0);
    }

    /**
     * Fills one data row column by column. myDoc and oppoDoc are the entry rows for each side and
     * either may be null; header supplies record-level fields, and doc is whichever side is
     * present, preferring my side, for the single-side columns of the split layout.
     */
    private void setRowData(DynamicObject header, DynamicObject myDoc, DynamicObject oppoDoc,
            List<CheckReportColumn> headerColumns, Map<Long, Pair<String, String>> tmplMap,
            Map<Long, List<Pair<Long, Integer>>> entryAccountMap,
            Sheet sheet, SpreadEasyInvoker invoker, int rowIndex, String showStyle, boolean isGroupFirstRow) {
        DynamicObject doc = (myDoc != null) ? myDoc : oppoDoc;
        for (CheckReportColumn column : headerColumns) {
            Integer columnIndex = column.getIndex();
            switch (column.getNumber()) {
            case "number": // 编号
                // The number cell also stores the record id and isautoelim as user objects;
                // getSelectedRows reads exactly these from column 0 to map selections back to
                // records.
                updateValue(header, invoker, sheet, rowIndex, columnIndex, "number");
                sheet.getCell(rowIndex, columnIndex).setUserObject("id",
                        header.getLong("id"));
                sheet.getCell(rowIndex, columnIndex).setUserObject("isautoelim",
                        header.getString("isautoelim"));
                break;
            case "checktmpl":
                Long tmplId = header.getLong("checktmpl");
                // Templates missing from tmplMap fall back to an empty pair and display as an
                // empty string.
                String tmplName = getDisplayName(tmplMap.getOrDefault(tmplId, Pair.onePair("", "")), showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(tmplName);
                invoker.updataValue(rowIndex, columnIndex, tmplName);
                break;
            case "entity":
                String entity = getMemberStr(
                        header.getLong("entity"), "bcm_entitymembertree",
                        showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(entity);
                invoker.updataValue(rowIndex, columnIndex, entity);
                break;
            case "currency":
                String currency = getMemberStr(
                        header.getLong("currency"), "bcm_currencymembertree",
                        showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(currency);
                invoker.updataValue(rowIndex, columnIndex, currency);
                break;

            case "myentity":// 本方公司
                String myentity = getMemberStr(header.getLong("myentity"), "bcm_entitymembertree",
                        showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(myentity);
                invoker.updataValue(rowIndex, columnIndex, myentity);
                break;
            case "multimyentity":
                // In the split layout a my-side row shows the record's own entity and an opposite
                // row shows the opposite entity, so the column names the side that owns the row;
                // with neither doc the id stays 0.
                long myentityId = 0L;
                if (myDoc != null) {
                    myentityId = header.getLong("myentity");
                }
                if (oppoDoc != null) {
                    myentityId = header.getLong("oppositeentity");
                }
                String multimyentity = getMemberStr(myentityId, "bcm_entitymembertree", showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(multimyentity);
                invoker.updataValue(rowIndex, columnIndex, multimyentity);
                break;
            case "myaccount":// 本方科目
                // Filled only when the row has a my-side entry; in the side-by-side layout the
                // shorter side leaves these cells blank.
                if (myDoc != null) {
                    String accountStr = getAccountString(
                            entryAccountMap.get(myDoc.getLong("entryentity.checktmplentry")),
                            showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                    invoker.updataValue(rowIndex, columnIndex, accountStr);
                }
                break;
            case "mycvtmoney":
                if (myDoc != null) {
                    BigDecimal mycvtmoney = myDoc.getBigDecimal("entryentity.entrycvtmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(mycvtmoney);
                    invoker.updataValue(rowIndex, columnIndex, mycvtmoney);
                }
                break;
            case "myelimmoney":
                if (myDoc != null) {
                    BigDecimal myelimmoney = myDoc.getBigDecimal("entryentity.entryelimmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(myelimmoney);
                    invoker.updataValue(rowIndex, columnIndex, myelimmoney);
                }
                break;
            case "oppositeentity":// 对方公司
                String oppositeentity = getMemberStr(header.getLong("oppositeentity"),
                        "bcm_entitymembertree", showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(oppositeentity);
                invoker.updataValue(rowIndex, columnIndex, oppositeentity);
                break;
            case "multioppositeentity":
                // Mirror of multimyentity: a my-side row shows the opposite entity and an opposite
                // row shows the record's own entity.
                long oppoentityId = 0L;
                if (myDoc != null) {
                    oppoentityId = header.getLong("oppositeentity");
                }
                if (oppoDoc != null) {
                    oppoentityId = header.getLong("myentity");
                }
                String multioppoentity = getMemberStr(oppoentityId, "bcm_entitymembertree", showStyle);
                sheet.getCell(rowIndex, columnIndex).setValue(multioppoentity);
                invoker.updataValue(rowIndex, columnIndex, multioppoentity);
                break;
            case "oppoaccount":// 对方科目
                if (oppoDoc != null) {
                    String accountStr = getAccountString(
                            entryAccountMap.get(oppoDoc.getLong("entryentity.checktmplentry")),
                            showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                    invoker.updataValue(rowIndex, columnIndex, accountStr);
                }
                break;
            case "oppocvtmoney":
                if (oppoDoc != null) {
                    BigDecimal oppocvtmoney = oppoDoc.getBigDecimal("entryentity.entrycvtmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(oppocvtmoney);
                    invoker.updataValue(rowIndex, columnIndex, oppocvtmoney);
                }
                break;
            case "oppoelimmoney":
                if (oppoDoc != null) {
                    BigDecimal oppoelimmoney = oppoDoc.getBigDecimal("entryentity.entryelimmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(oppoelimmoney);
                    invoker.updataValue(rowIndex, columnIndex, oppoelimmoney);
                }
                break;
            case "cvtdifmoney":// 对账差异
                // Written on the record's first row only, since this column spans all of its entry
                // rows.
                if (isGroupFirstRow) {
                    BigDecimal cvtdifmoney = header.getBigDecimal("cvtdifmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(cvtdifmoney);
                    invoker.updataValue(rowIndex, columnIndex, cvtdifmoney);
                }
                break;
            case "status":
                // An unknown status code leaves the cell empty rather than failing.
                CheckStatusEnum status = CheckStatusEnum.getEnumNotThrow(header.getInt("status"));
                if (status != null) {
                    sheet.getCell(rowIndex, columnIndex).setValue(status.getName());
                    invoker.updataValue(rowIndex, columnIndex, status.getName());
                }
                break;
            case "isautoelim":
                CheckSumStatusEnum autoelim = CheckSumStatusEnum
                        .getEnumByValue(header.getString("isautoelim"));
                if (autoelim != null) {
                    sheet.getCell(rowIndex, columnIndex).setValue(autoelim.getName());
                    invoker.updataValue(rowIndex, columnIndex, autoelim.getName());
                }
                break;
            case "modifier":
                // Modifier and modify time are shown only for records whose isautoelim maps to
                // SUM; all others show an empty string.
                String modifier = "";
                CheckSumStatusEnum autoelimStatus = CheckSumStatusEnum
                        .getEnumByValue(header.getString("isautoelim"));
                if (autoelimStatus != null && CheckSumStatusEnum.SUM == autoelimStatus) {
                    modifier = header.getString("modifier.name");
                }
                sheet.getCell(rowIndex, columnIndex).setValue(modifier);
                invoker.updataValue(rowIndex, columnIndex, modifier);
                break;
            case "modifytime":
                String modifytime = "";
                CheckSumStatusEnum autoStatus = CheckSumStatusEnum
                        .getEnumByValue(header.getString("isautoelim"));
                if (autoStatus != null && CheckSumStatusEnum.SUM == autoStatus) {
                    Date modifyDate = header.getDate("modifytime");
                    if (modifyDate != null) {
                        modifytime = dateFormat.format(modifyDate);
                    }
                }
                sheet.getCell(rowIndex, columnIndex).setValue(modifytime);
                invoker.updataValue(rowIndex, columnIndex, modifytime);
                break;
            case "account":// 单一科目
                // Uses whichever side's entry sits on this row.
                if (doc != null) {
                    String accountStr = getAccountString(
                            entryAccountMap.get(doc.getLong("entryentity.checktmplentry")),
                            showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                    invoker.updataValue(rowIndex, columnIndex, accountStr);
                }
                break;
            case "entrycvtmoney":
                if (doc != null) {
                    BigDecimal oppocvtmoney = doc.getBigDecimal("entryentity.entrycvtmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(oppocvtmoney);
                    invoker.updataValue(rowIndex, columnIndex, oppocvtmoney);
                }
                break;
            case "entryelimmoney":
                if (doc != null) {
                    BigDecimal oppoelimmoney = doc.getBigDecimal("entryentity.entryelimmoney");
                    sheet.getCell(rowIndex, columnIndex).setValue(oppoelimmoney);
                    invoker.updataValue(rowIndex, columnIndex, oppoelimmoney);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resolves a member id in the given dimension tree and formats it by showStyle; a member that
     * is not found gives an empty string.
     */
    private String getMemberStr(long memberId, String entityNum, String showStyle) {
        IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), entityNum,
                Long.valueOf(memberId));
        if (IDNumberTreeNode.NotFoundTreeNode != node) {
            return getDisplayName(Pair.onePair(node.getNumber(), node.getName()), showStyle);
        }
        return "";
    }

    private void updateValue(DynamicObject header, SpreadEasyInvoker invoker, Sheet sheet, int rowIndex,
            Integer columnIndex, String field) {
        // Writes a record-level field as a string to both the sheet model and the client.
        String value = header.getString(field);
        sheet.getCell(rowIndex, columnIndex).setValue(value);
        invoker.updataValue(rowIndex, columnIndex, value);
    }

    /**
     * 获取列头数据
     *
     * @param checkLayout 对账布局
     * @return 列头
     */
    public List<CheckReportColumn> getHeaderColumn(CheckLayoutEnum checkLayout) {
        // The side-by-side layout has separate my and opposite entity, account and amount columns;
        // the split layout has one of each, with entity columns that swap per row. Columns built
        // with merge type 2 span the whole record.
        List<CheckReportColumn> result = new ArrayList<>(16);
        if (CheckLayoutEnum.USING == checkLayout) {
            result = Lists
                    .newArrayList(new CheckReportColumn[]{
                            new CheckReportColumn("number",
                                    ResManager.loadKDString("编码", "CheckSumReportPlugin_1", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//编号
                            new CheckReportColumn("checktmpl",
                                    ResManager.loadKDString("对账模板", "CheckSumReportPlugin_2", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//对账模板
                            new CheckReportColumn("entity",
                                    ResManager.loadKDString("合并节点", "CheckSumReportPlugin_3", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//合并节点
                            new CheckReportColumn("currency",
                                    ResManager.loadKDString("币别", "CheckSumReportPlugin_21", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),// 币别
                            new CheckReportColumn("myentity",
                                    ResManager.loadKDString("本方单位", "CheckSumReportPlugin_4", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//本方公司
                            new CheckReportColumn("myaccount",
                                    ResManager.loadKDString("本方科目", "CheckSumReportPlugin_5", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//本方科目
                            new CheckReportColumn("mycvtmoney",
                                    ResManager.loadKDString("本方对账金额", "CheckSumReportPlugin_6", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),//本方对账金额
                            new CheckReportColumn("myelimmoney",
                                    ResManager.loadKDString("本方抵销金额", "CheckSumReportPlugin_18", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),
                            new CheckReportColumn("oppositeentity",
                                    ResManager.loadKDString("对方单位", "CheckSumReportPlugin_7", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//对方公司
                            new CheckReportColumn("oppoaccount",
                                    ResManager.loadKDString("对方科目", "CheckSumReportPlugin_8", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//对方科目
                            new CheckReportColumn("oppocvtmoney",
                                    ResManager.loadKDString("对方对账金额", "CheckSumReportPlugin_9", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),//对方对账金额
                            new CheckReportColumn("oppoelimmoney",
                                    ResManager.loadKDString("对方抵销金额", "CheckSumReportPlugin_19", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),
                            new CheckReportColumn("cvtdifmoney",
                                    ResManager.loadKDString("对账差异", "CheckSumReportPlugin_10", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 2),//对账差异
                            new CheckReportColumn("status",
                                    ResManager.loadKDString("状态", "CheckSumReportPlugin_11", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//状态
                            new CheckReportColumn("isautoelim",
                                    ResManager.loadKDString("是否自动", "CheckSumReportPlugin_12", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//是否自动
                            new CheckReportColumn("modifier",
                                    ResManager.loadKDString("最后修改人", "CheckSumReportPlugin_13", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//最后修改人
                            new CheckReportColumn("modifytime",
                                    ResManager.loadKDString("最后修改时间", "CheckSumReportPlugin_14", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//最后修改时间

                    });
        } else {
            result = Lists
                    .newArrayList(new CheckReportColumn[]{
                            new CheckReportColumn("number",
                                    ResManager.loadKDString("编码", "CheckSumReportPlugin_1", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//编号
                            new CheckReportColumn("checktmpl",
                                    ResManager.loadKDString("对账模板", "CheckSumReportPlugin_2", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//对账模板
                            new CheckReportColumn("entity",
                                    ResManager.loadKDString("合并节点", "CheckSumReportPlugin_3", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//合并节点
                            new CheckReportColumn("currency",
                                    ResManager.loadKDString("币别", "CheckSumReportPlugin_21", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),// 币别
                            new CheckReportColumn("multimyentity",
                                    ResManager.loadKDString("本方单位", "CheckSumReportPlugin_4", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),
                            new CheckReportColumn("multioppositeentity",
                                    ResManager.loadKDString("对方单位", "CheckSumReportPlugin_7", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),
                            new CheckReportColumn("account",
                                    ResManager.loadKDString("科目", "CheckSumReportPlugin_15", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 0),//科目
                            new CheckReportColumn("entrycvtmoney",
                                    ResManager.loadKDString("对账金额", "CheckSumReportPlugin_16", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),//对账金额
                            new CheckReportColumn("entryelimmoney",
                                    ResManager.loadKDString("抵销金额", "CheckSumReportPlugin_17", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 0),
                            new CheckReportColumn("cvtdifmoney",
                                    ResManager.loadKDString("对账差异", "CheckSumReportPlugin_10", "fi-bcm-formplugin",
                                            new Object[0]),
                                    true, 2),//对账差异
                            new CheckReportColumn("status",
                                    ResManager.loadKDString("状态", "CheckSumReportPlugin_11", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//状态
                            new CheckReportColumn("isautoelim",
                                    ResManager.loadKDString("是否自动", "CheckSumReportPlugin_12", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//是否自动
                            new CheckReportColumn("modifier",
                                    ResManager.loadKDString("最后修改人", "CheckSumReportPlugin_13", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//最后修改人
                            new CheckReportColumn("modifytime",
                                    ResManager.loadKDString("最后修改时间", "CheckSumReportPlugin_14", "fi-bcm-formplugin",
                                            new Object[0]),
                                    false, 2),//最后修改时间

                    });
        }

        // Indexes follow list position, so reordering the array moves columns; bulidData and
        // setRowData find columns by number, not by position.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setIndex(i);
        }
        return result;
    }

    /**
     * 获取科目的展示字段（包括属性值、范围等信息）
     */
    private String getAccountString(List<Pair<Long, Integer>> pairs, String showStyle) {
        // No scope members gives an empty string.
        if (CollectionUtils.isEmpty(pairs)) {
            return "";
        }
        List<String> strList = new ArrayList<>(16);
        for (Pair<Long, Integer> pair : pairs) {
            // Each member is looked up first as an account; if not found, as a defined property
            // value, shown as its top ancestor's name, a colon and its own name, plus the range
            // name unless the range is VALUE_10. Members found in neither tree are left out, and
            // the parts are joined with commas.
            IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(),
                    "bcm_accountmembertree", pair.p1);
            if (IDNumberTreeNode.NotFoundTreeNode != node) {
                strList.add(getDisplayName(Pair.onePair(node.getNumber(), node.getName()), showStyle));
            } else {
                IDNumberTreeNode propertyNode = MemberReader.findMemberById(this.getModelId(),
                        "bcm_definedpropertyvalue", pair.p1);
                if (IDNumberTreeNode.NotFoundTreeNode != propertyNode) {
                    IDNumberTreeNode topParentNode = propertyNode;
                    // Walks up to the root of the property value tree to get the property's own
                    // name.
                    while (topParentNode.getParent() != null) {
                        topParentNode = topParentNode.getParent();
                    }
                    String str = topParentNode.getName() + ":" + propertyNode.getName();
                    if (RangeEnum.getRangeByVal(pair.p2) != RangeEnum.VALUE_10) {
                        str += "," + RangeEnum.getRangeByVal(pair.p2.intValue()).getName();
                    }
                    strList.add(str);
                }
            }
        }
        return String.join(",", strList);
    }

    /**
     * 获取组织节点的展示字段
     */
    private String getDisplayName(Pair<String, String> pair, String showStyle) {
        // Both parts blank gives an empty string. Style number shows the number, name shows the
        // name, and anything else, including null, shows both; for example number 1001 and name
        // Cash give 1001|Cash.
        if (StringUtils.isBlank(pair.p1) && StringUtils.isBlank(pair.p2)) {
            return "";
        }
        if ("number".equals(showStyle)) {
            return pair.p1;
        }
        if ("name".equals(showStyle)) {
            return pair.p2;
        }
        return pair.p1 + "|" + pair.p2;

    }

    private DynamicObject getDoc(List<DynamicObject> docs, Integer index) {
        // Returns null past the end, which makes setRowData leave that side's cells blank.
        if (index < docs.size()) {
            return docs.get(index);
        }
        return null;
    }

    /**
     * Sets the client row filter over the given range; bulidData passes row 1, column 0, rowCount
     * - 1 rows and all columns, covering every data and total row. For example, if drawing ended
     * with rowCount 9, rows 1 to 8 are covered.
     */
    void setSpreadFilter(int r, int c, int rc, int cc) {
        Map<String, Object> range = new HashMap<>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetRowFilterMethod(getClientViewProxy(), getSpreadKey(),
                Lists.newArrayList(range));
    }

    protected Sheet getEffectiveSheet() {
        // The report uses only the first sheet of the model's book.
        return getSpreadModel().getBook().getSheet(0);// 第一张逻辑Sheet
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Returns the in-memory model if set, otherwise restores it from the page cache JSON, or
        // null when nothing has been cached yet.
        if (currentManager != null) {
            return currentManager;
        }
        String data = getPageCache().get(CHECK_SM_CACHE_KEY);
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        currentManager = JsonSerializerUtil.toSpreadManager(data);
        return currentManager;
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // Keeps the model in memory and writes its JSON to the page cache so getSpreadModel can
        // restore it when currentManager is null.
        currentManager = sm;
        getPageCache().put(CHECK_SM_CACHE_KEY, JsonSerializerUtil.toJson(sm));
    }

}
