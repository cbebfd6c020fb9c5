/*
 * Writes check-record details into a streaming Excel workbook. initService must run first: it
 * builds the number format, font, cell styles and the single sheet. exportDetail then writes a
 * two-row header from the column configuration, pages through the record ids to write detail rows
 * plus one subtotal row per record, adds a grand total row and returns the workbook. Columns are
 * keyed by sign strings, optionally prefixed "my_" or "op_", and buildTableHead maps each sign to
 * a column index that every later write uses. Summable amounts are stored by row and column in a
 * UserObject, so subtotals and the total are added from stored values rather than read back from
 * cells.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class CheckDetailExport {
    public static final int FONT_SIZE = 9;
    public static final String FONT_NAME = "宋体";
    /**
     * Ids are processed in slices of this many, and each slice issues its own record and entry
     * queries.
     */
    public final static int PAGE_SIZE = 1000;
    /**
     * Sort used for each page's record query, so rows follow this order within a page only;
     * records of a later page start after the previous page ends.
     */
    public final static String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";
    /**
     * Streaming workbook keeping a window of 50000 rows in memory; rows older than that are
     * flushed and getRow no longer returns them.
     */
    private SXSSFWorkbook wb = new SXSSFWorkbook(50000);
    private Font font = null;
    private SXSSFSheet sheet = null;
    /**
     * Keyed by "row_col". It holds "key" for header columns, "money" for detail amounts and
     * "littleSum" for subtotal sums.
     */
    private UserObject userObject = new UserObject(); // 行值列值为键存储的值,包含金额
    private Long modelId;
    /**
     * The order of this list fixes which records fall into which page slice.
     */
    private List<Long> ids; // 需要导出的对账记录ids

    private String createType;  // 创建方式
    private String showStyle; // 对账单币显示方式
    /**
     * Decimal places used in the numeric cell format; initService replaces null with 2.
     */
    private Integer userScale; // 用户货币精度

    private XSSFCellStyle headStyle = null;
    /**
     * Index 0 and 1 are picked by colorIndex, which alternates between groups of a record;
     * markStyle and numStyle follow the same indexing.
     */
    private XSSFCellStyle[] textStyle = null;
    private XSSFCellStyle[] markStyle = null;
    private XSSFCellStyle[] numStyle = null;
    /**
     * Index 0 is the numeric subtotal style and index 1 the text style; totalStyle uses the same
     * layout.
     */
    private XSSFCellStyle[] subtotalStyle = null;
    private XSSFCellStyle[] totalStyle = null;

    /**
     * Data format index created in initService; the numeric, subtotal and total styles read it
     * when they are built, so it must exist first.
     */
    private Short dataFormate = null;
    /**
     * Set to ids.size() in initService; it bounds the last page slice and is the denominator of
     * the progress percentage.
     */
    private Integer allRecord = 0;
    /**
     * Incremented once per record written, and readable through getCompleteRecod.
     */
    private AtomicInteger completeRecod = new AtomicInteger(0);
    private XSSFColor borderColor = null;
    /**
     * Optional; receives a whole-number percentage after each record.
     */
    private Consumer<Integer> taskCallbackConsumer;

    /**
     * Base keys, with any prefix already stripped, whose values are summed into subtotal and total
     * rows.
     */
    private final static List<String> sumCol = Arrays.asList("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit",
            "entryelimmoney", "entrydebelimval", "entrycreelimval");

    // 数值字段
    private final static Set<String> twoPointCol = Sets.newHashSet("entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit",
            "entryelimmoney", "entrydebelimval", "entrycreelimval",
            // 本方
            "my_entryecmoney", "my_entrycvtmoney", "my_entrydebit", "my_entrycredit",
            "my_entryelimmoney", "my_entrydebelimval", "my_entrycreelimval",
            // 对方
            "op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit",
            "op_entryelimmoney", "op_entrydebelimval", "op_entrycreelimval",
            // 对账差异/对抵金额
            "cvtdifmoney", "entryocmoney", "my_entryocmoney", "op_entryocmoney", "ocdiffmoney");

    // 根据组合分组需合并的字段
    public final static List<String> GOURP_NEED_MERGE_COLUMN = Lists.newArrayList("cvtdifmoney", "difftype", "diffmode", "ocdiffmoney");
    /**
     * Passed to the cell formatter as the merge-key list when my/opposite columns are shown;
     * compared with MULTI_ROW it also holds myentity and oppositeentity.
     */
    public final static Set<String> MY_OP = Sets.newHashSet("checktmpl", "entity", "myentity", "oppositeentity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");
    public final static Set<String> MULTI_ROW = Sets.newHashSet("checktmpl", "entity", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime", "mark");

    // 对账差异明细列的表头合并
    // 第一行表头
    public final static Set<String> HEADER_1 = Sets.newHashSet("checktmpl", "entity", "entryaccount", "entryaudittrail", "entrychangetype",
            "adjustnumber", "diffmode", "difftype", "status", "modifier", "modifytime", "mark", "isautoelim", "ocdiffmoney");

    // 对账货币分组字段
    public final static Set<String> HEADER_2 = Sets.newHashSet("entryecmoney", "entrycvtpath", "entrycvtmoney", "entrydebit", "entrycredit", "entryocmoney");

    // 抵销货币分组字段
    public final static Set<String> HEADER_3 = Sets.newHashSet("entryelimmoney", "entrydebelimval", "entrycreelimval");

    /**
     * Column widths are in units of 1/256 of a character, so 3840 is 15 characters; 7680 gives 30
     * and 10240 gives 40.
     */
    private static final int DEFAULT_WIDTH = 3840;  // 默认宽度
    /**
     * Looked up by the full sign, so prefixed signs such as "my_entrydebit" always get the default
     * width.
     */
    private static final Map<String, Integer> COL_WIDTH_MAP = ImmutableMap.of("checktmpl", 7680,
            "entity", 10240, "myentity", 10240, "oppositeentity", 10240);


    /**
     * Only stores the arguments; nothing is created until initService is called.
     */
    public CheckDetailExport(Long modelId, List<Long> ids, String createType, String showStyle
            , Integer userScale, Consumer<Integer> taskCallbackConsumer) {
        this.modelId = modelId;
        this.ids = ids;
        this.createType = createType;
        this.showStyle = showStyle;
        this.userScale = userScale;
        this.taskCallbackConsumer = taskCallbackConsumer;
    }

    /**
     * Must be called once before exportDetail; sheet, font and all styles stay null until it runs.
     */
    public void initService() {
        // 货币精度位数
        if (userScale == null) {
            userScale = 2; // 默认两位小数
        }
        // The format is built from userScale: 2 gives "#,##0.00", 0 gives "#,##0" with no decimal
        // point, and a negative scale also gives "#,##0".
        StringBuilder sb = new StringBuilder("#,##0");
        // 根据用户货币精度设置小数位数
        if (userScale > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < userScale; i++) {
            sb.append("0");
        }
        dataFormate = wb.createDataFormat().getFormat(sb.toString());
        // borderColor is set before any style is built because commonStyle applies it to every
        // border.
        borderColor = getXSSFColor("c0c0c0");

        // The font is created before the styles because commonStyle attaches this single font to
        // each of them.
        font = wb.createFont();
        font.setFontHeightInPoints((short) FONT_SIZE);
        font.setFontName(FONT_NAME);

        // With this policy row.getCell returns a blank cell instead of null, which the header,
        // detail, subtotal and total code relies on when it touches cells it never created.
        wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        sheet = wb.createSheet("sheet1");
        // Freezes the two header rows so they stay visible while scrolling.
        sheet.createFreezePane(0, 2, 0, 2);  // 冻结行
        headStyle = getHeadCellStyle(wb);
        textStyle = new XSSFCellStyle[]{getTextStyle(wb, 1, false), getTextStyle(wb, 2, false)}; // str[0]=奇数行style, str[1]=偶数行style
        markStyle = new XSSFCellStyle[]{getTextStyle(wb, 1, true), getTextStyle(wb, 2, true)}; // str[0]=奇数行style, str[1]=偶数行style
        numStyle = new XSSFCellStyle[]{getNumStyle(wb, 1), getNumStyle(wb, 2)};
        subtotalStyle = new XSSFCellStyle[]{getSubtotalStyle(wb, "num"), getSubtotalStyle(wb, "text")};
        totalStyle = new XSSFCellStyle[]{getTotalStyle(wb, "num"), getTotalStyle(wb, "text")};
        // Records the total count used for paging and progress.
        allRecord = ids.size();
    }

    /**
     * Order matters: the header must be built first because its returned sign-to-column map drives
     * the detail writes, the autofilter range and the column widths.
     */
    public SXSSFWorkbook exportDetail() {
        Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType); // 列号和标识对应
        // 根据维度打印excel表头
        Map<String, Integer> signIndexConfig = buildTableHead(modelId, indexSignConfig); // 标识和列号对应
        // 打印明细
        buildDetailReport(signIndexConfig);
        // 设置自动筛选
        sheet.setAutoFilter(new CellRangeAddress(1, 1, 0, signIndexConfig.size() - 1));
        // 设置列宽
        for (Map.Entry<String, Integer> item : signIndexConfig.entrySet()) {
            // Each configured column gets its width from COL_WIDTH_MAP, or DEFAULT_WIDTH when the
            // sign has no entry.
            sheet.setColumnWidth(item.getValue(), COL_WIDTH_MAP.getOrDefault(item.getKey(), DEFAULT_WIDTH));
        }
        return wb;
    }

    /**
     * Layout starts at row 2 under the header. Each record gets its detail rows and then one
     * subtotal row, and after all pages one total row follows. groupRowIndex always points at the
     * next free row.
     */
    private void buildDetailReport(Map<String, Integer> signIndexConfig) {
        // Rows of every subtotal written; the grand total adds only the "littleSum" values on
        // these rows.
        List<Integer> littleSumRowIndex = new ArrayList(16); // 记录每个对账差异小计的行
        // 合并的字段
        final List<String> needMergeColumn = Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier", "modifytime", "mark");

        // 对账模板配置
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_checkrecord", "id,checktmpl.checkconfig,checktmpl.issingledc", new QFilter[]{new QFilter("id", "in", ids)});

        // Maps record id to its template configuration row; toMap throws IllegalStateException if
        // the query returns the same id twice.
        Map<Long, DynamicObject> tmplMap = query.stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
        // One-element array so the paging lambda can advance the shared row cursor.
        final int[] groupRowIndex = {2};  // 每一批使用的起始位置

        // 分页处理
        BatchProcessHelper.pageConsume(allRecord, PAGE_SIZE, index -> {
            // Slice bounds for a page index: with 2500 ids and page index 2, from 2000 to
            // min(3000, 2500) = 2500.
            int toIndex = (index + 1) * PAGE_SIZE;
            toIndex = toIndex > allRecord ? allRecord : toIndex;
            List<Long> subList = ids.subList(index * PAGE_SIZE, toIndex);
            // 对账项目公共属性
            DynamicObjectCollection checkrecords =
                    QueryServiceHelper.query("bcm_checkrecord",
                            "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number," + "entity.id,entity.number,entity.name,entity.longnumber," + "myentity.id,myentity.number,myentity.name,myentity.longnumber," + " oppositeentity.id,oppositeentity.number,oppositeentity.name,oppositeentity.longnumber," + "cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark",
                            new QFilter[]{new QFilter("id", "in", subList)}, ORDER_BY);
            // Groups the flat entry rows by their owning record id.
            Map<Long, DynamicObjectCollection> allEntryMap = new HashMap(subList.size()); // 某个对账条目下所有的双方分录

            // One row per entry line, with nested fields aliased to flat names that packageRowData
            // and the formatter read.
            DynamicObjectCollection allEntry = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id as entryid,entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrymyaccount.id as entrymyaccount.id,entryentity.entrycreditaccout.id as entrycreditaccout.id," + "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,"
                    + "entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entrychangetype.id as entrychangetype.id,"
                    + "entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim6.id as entrydim6.id,entryentity.entrycompany.id as entrycompany.id," +
                    "entryentity.entryprocess.id as entryprocess.id,entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrydatasort.id as entrydatasort.id," +
                    "entryentity.entryscene.id as entryscene.id,entryentity.entryyear.id as entryyear.id,entryentity.entryperiod.id as entryperiod.id,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id," +
                    "entryentity.entrydiffmode as entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath," +
                    "entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq,entryentity.groupkey as groupkey",
                    new QFilter[]{new QFilter("id", "in", subList)});
            // Builds the per-record entry lists lazily, creating a collection the first time an id
            // is seen.
            for (DynamicObject dyn : allEntry) {
                DynamicObjectCollection entryDoc = allEntryMap.get(dyn.getLong("id"));
                if (entryDoc == null) {
                    entryDoc = new DynamicObjectCollection();
                    allEntryMap.put(dyn.getLong("id"), entryDoc);
                }
                entryDoc.add(dyn);
            }
            // Records arrive in ORDER_BY order, and each one writes its rows starting at
            // groupRowIndex.
            for (DynamicObject checkrecord : checkrecords) {
                DynamicObjectCollection entryentity = allEntryMap.get(checkrecord.getLong("id")); // 获取list
                // When none of the four elimination-amount columns is shown, entries whose debit
                // and credit are both zero are dropped from the list before grouping.
                if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null && signIndexConfig.get("entrydebelimval") == null && signIndexConfig.get("my_entrydebelimval") == null) {  // 未显示抵销金额列时
                    entryentity.removeIf(e -> isDiffitem(e)); // 移除借贷方金额均为0的分录
                }
                // Number of rows written for this record so far; it is the offset from
                // groupRowIndex for each group.
                int lineCount = 0; // 对于本方和对方维度选中来说,会产生一对多的明细分录，处理完后非分组字段做合并
                boolean isMyOp = false;
                // Sorted by seq so groups and rows come out in entry order.
                entryentity.sort(Comparator.comparing(e -> e.getInt("seq"))); // entryentity按seq排序
                Set<String> headKeys; // 合并列列头
                // A "my_entryaccount" column switches to paired mode, where each data item is a
                // Pair of my-side and opposite-side entries.
                if (signIndexConfig.get("my_entryaccount") != null) {
                    isMyOp = true;
                    headKeys = MY_OP;
                } else {
                    headKeys = MULTI_ROW; // 会覆盖的字段
                }

                // 对分录数据做处理
                List<GroupData> groupDataList = CheckDetailHelper.packageRowData(
                        modelId, entryentity, checkrecord, tmplMap,
                        signIndexConfig, isMyOp, null, null);

                // 打印
                for (int a = 0; a < groupDataList.size(); a++) {
                    // colorIndex restarts at 0 for each record, so the first group of every record
                    // uses style index 0.
                    GroupData groupData = groupDataList.get(a);
                    List data = groupData.getData();
                    int colorIndex = a % 2; // 分组交替背景色
                    Object cellValue;
                    String key1;
                    DynamicObject entryData;
                    for (int i = 0; i < data.size(); i++) {
                        // Row of the i-th line of this group: record start plus rows already used
                        // by earlier groups.
                        int rowIndex = groupRowIndex[0] + lineCount + i;
                        SXSSFRow row1 = sheet.createRow(rowIndex);
                        Integer col;
                        for (Map.Entry<String, Integer> entry1 : signIndexConfig.entrySet()) { // key=标识,value列号
                            key1 = entry1.getKey();
                            boolean isOp = false;
                            // Strips the side prefix: "op_entrydebit" gives isOp true and key
                            // "entrydebit", and "my_entrydebit" gives isOp false.
                            if (key1.contains("_")) {
                                String[] s = key1.split("_");
                                isOp = "op".equals(s[0]);
                                key1 = s[1];
                            }

                            // 差异金额字段只在分组的首行填值
                            if ("ocdiffmoney".equalsIgnoreCase(key1) ||
                                    "cvtdifmoney".equalsIgnoreCase(key1)) {
                                // Rows after the first skip these cells entirely, since the group
                                // merge below covers them with the first row's value.
                                if (i != 0) {
                                    continue;
                                }
                            }

                            col = entry1.getValue();
                            // Never null, because the workbook's missing-cell policy returns a
                            // blank cell.
                            Cell cell1 = row1.getCell(col);
                            if (isMyOp) {
                                Pair<DynamicObject, DynamicObject> pair = (Pair<DynamicObject, DynamicObject>) data.get(i);
                                // p1 is the my-side entry and p2 the opposite side; the prefix
                                // chooses which one feeds this column.
                                entryData = isOp ? pair.p2 : pair.p1;
                                // Unprefixed direction and type columns fall back to the other
                                // side when the chosen side has no entry in this row.
                                if (("diffmode".equals(key1) || "difftype".equals(key1)) && entryData == null) { // 差异方向和差异类型不带前缀, 取不到值时取另一方的值
                                    entryData = isOp ? pair.p1 : pair.p2;
                                }
                            } else {
                                entryData = (DynamicObject) data.get(i);
                            }

                            // 明细字段显示格式化
                            cellValue = CheckDetailHelper.getCellShowValue(modelId, key1, checkrecord,
                                    entryData, new ArrayList(headKeys), groupData, this.showStyle, false);
                            // Numeric columns are written as doubles; a null value leaves the cell
                            // blank but still styled.
                            if (twoPointCol.contains(key1)) { // 数值字段
                                if (cellValue != null) {
                                    cell1.setCellValue(((BigDecimal) cellValue).doubleValue());
                                }
                                cell1.setCellStyle(numStyle[colorIndex]);
                            } else {
                                if (cellValue != null) {
                                    cell1.setCellValue(cellValue.toString());
                                }
                                // The remark column uses the left-aligned mark style; other text
                                // is centred.
                                if ("mark".equals(key1)) { // 备注字段
                                    cell1.setCellStyle(markStyle[colorIndex]);
                                } else {
                                    cell1.setCellStyle(textStyle[colorIndex]);
                                }
                            }
                            // 小计需要的数据
                            if (sumCol.contains(key1) && entryData != null) { // 用到的金额才去做加法运算
                                // The amount is stored even when null; the summing lookups treat a
                                // null or missing value as zero.
                                userObject.put(rowIndex, col, "money", cellValue);   // 本行该列的金额
                            }
                        }
                    }

                    // 按分组合并单元格
                    for (String sign1 : GOURP_NEED_MERGE_COLUMN) {
                        if (signIndexConfig.get(sign1) != null) {
                            // Merges the column across this group's rows; a one-row group makes a
                            // single cell, which mergeCell skips.
                            mergeCell(groupRowIndex[0] + lineCount, groupRowIndex[0] + lineCount + data.size() - 1, signIndexConfig.get(sign1), signIndexConfig.get(sign1));
                        }
                    }
                    // Moves the offset past this group so the next group starts directly below it.
                    lineCount += data.size();
                }

                // 进行单元格合并的字段
                for (String sign1 : needMergeColumn) {
                    // Merges across every detail row of the record; it is skipped when the record
                    // had exactly one row.
                    if (signIndexConfig.get(sign1) != null) {
                        //合并单元格(单独一行的除外)
                        mergeCell(groupRowIndex[0], groupRowIndex[0] + lineCount - 1, signIndexConfig.get(sign1), signIndexConfig.get(sign1));
                    }
                }

                // 一次循环结束,对账项目小计
                Integer checktmplIndex = signIndexConfig.get("checktmpl");
                // The subtotal row sits directly below the record's last detail row.
                Row subTotalRow = getOrCreateRow(groupRowIndex[0] + lineCount);
                // Styles columns 0 through signIndexConfig.size() - 1 as subtotal text before the
                // numeric cells override their style.
                addRowStyle(subTotalRow, 0, signIndexConfig.size(), subtotalStyle[1]);
                Cell subTotalText = subTotalRow.getCell(checktmplIndex);
                // The checktmpl and cvtdifmoney columns must be configured: a missing one gives a
                // null index, which throws when unboxed here.
                subTotalText.setCellValue(ResManager.loadKDString("合计", "CheckDetailPlugin_2", "fi-bcm-formplugin", new Object[0]));
                // 合并对账项目单元格
                mergeCell(groupRowIndex[0] + lineCount, groupRowIndex[0] + lineCount, checktmplIndex, checktmplIndex + 1);
                Cell subTotalNum = subTotalRow.getCell(signIndexConfig.get("cvtdifmoney"));
                // The difference subtotal is the record's own cvtdifmoney value, not a sum of its
                // detail rows.
                subTotalNum.setCellValue(checkrecord.getBigDecimal("cvtdifmoney").doubleValue());
                subTotalNum.setCellStyle(subtotalStyle[0]);
                // Stored so the grand total can add it from this row.
                userObject.put(groupRowIndex[0] + lineCount, signIndexConfig.get("cvtdifmoney"), "littleSum", checkrecord.getBigDecimal("cvtdifmoney")); // 保留该行累加值（对账差异）
                littleSumRowIndex.add(groupRowIndex[0] + lineCount); // 记录累加值行索引，总计累加用

                // 遍历金额字段
                BigDecimal sum1;
                // Each prefixed column is summed on its own by column index, so "my_entrydebit"
                // and "op_entrydebit" get separate subtotals.
                for (Map.Entry<String, Integer> entry1 : signIndexConfig.entrySet()) {
                    String sign1 = entry1.getKey();
                    String key1 = sign1.contains("_") ? sign1.split("_")[1] : sign1;
                    if (sumCol.contains(key1)) {
                        sum1 = new BigDecimal(0);
                        // 按行累加
                        for (int i = groupRowIndex[0]; i < groupRowIndex[0] + lineCount; i++) {
                            // Example: rows 2, 3 and 4 hold 100, nothing and 50, so the sum is
                            // 150.
                            BigDecimal money1 = userObject.get(i, entry1.getValue(), "money", BigDecimal.ZERO);
                            sum1 = sum1.add(money1);  // 获取当前行金额，计算合计
                        }
                        Cell cell1 = subTotalRow.getCell(entry1.getValue());
                        cell1.setCellStyle(subtotalStyle[0]);
                        cell1.setCellValue(sum1.doubleValue());
                        userObject.put(groupRowIndex[0] + lineCount, entry1.getValue(), "littleSum", sum1); // 保留该行累加值
                    }
                }
                // Example: start 2 and lineCount 3 puts detail rows at 2 to 4 and the subtotal at
                // 5, so the next record starts at 6.
                groupRowIndex[0] = groupRowIndex[0] + lineCount + 1;
                // Reported once per record, after its subtotal is written.
                updateProgress();
            }
        });
        // 全部数据处理完成后计算总计
        Row totalRow = getOrCreateRow(groupRowIndex[0]);
        addRowStyle(totalRow, 0, signIndexConfig.size(), totalStyle[1]);
        // 总计字样
        Cell totalText = totalRow.getCell(signIndexConfig.get("checktmpl"));
        totalText.setCellValue(ResManager.loadKDString("总计", "CheckDetailPlugin_34", "fi-bcm-formplugin", new Object[0]));
        totalText.setCellStyle(totalStyle[1]);
        // The total caption spans the checktmpl column and the next one, like the subtotal
        // captions.
        mergeCell(groupRowIndex[0], groupRowIndex[0], signIndexConfig.get("checktmpl"), signIndexConfig.get("checktmpl") + 1);
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            String sign = entry.getKey();
            String key = sign.contains("_") ? sign.split("_")[1] : sign;
            if (sumCol.contains(key)) {
                BigDecimal sum = new BigDecimal(0);
                // Adds only subtotal values, so detail amounts are never counted twice.
                for (Integer r : littleSumRowIndex) {
                    BigDecimal money = userObject.get(r, entry.getValue(), "littleSum", BigDecimal.ZERO);
                    sum = sum.add(money);
                }
                Cell cell = totalRow.getCell(entry.getValue());
                cell.setCellValue(sum.doubleValue());
                cell.setCellStyle(totalStyle[0]);
            }
        }
        // 对账差异总计
        BigDecimal sum = new BigDecimal(0);
        // Adds each record's stored cvtdifmoney subtotal to give the difference total.
        for (Integer r : littleSumRowIndex) {
            BigDecimal money = userObject.get(r, signIndexConfig.get("cvtdifmoney"), "littleSum", BigDecimal.ZERO);
            sum = sum.add(money);
        }
        Cell cvtdifmoneyCell = totalRow.getCell(signIndexConfig.get("cvtdifmoney"));
        cvtdifmoneyCell.setCellValue(sum.doubleValue());
        cvtdifmoneyCell.setCellStyle(totalStyle[0]);
        groupRowIndex[0]++;
    }

    /**
     * Integer percentage: 3 records done out of 8 gives 300 / 8 = 37.
     */
    private void updateProgress() {
        if (taskCallbackConsumer != null) {
            taskCallbackConsumer.accept(completeRecod.incrementAndGet() * 100 / allRecord);
        }
    }

    /**
     * Applies the style to columns from startCell up to colSize - 1; cells are returned blank by
     * the missing-cell policy.
     */
    private void addRowStyle(Row row, int startCell, int colSize, CellStyle style) {
        for (int i = startCell; i < colSize; i++) {
            row.getCell(i).setCellStyle(style);
        }
    }

    /**
     * 合并单元格，单个单元格不合并
     */
    private void mergeCell(int firstRow, int lastRow, int firstCol, int lastCol) {
        // POI rejects a merged region of a single cell, so that case is skipped.
        if (firstRow == lastRow && firstCol == lastCol) {
            return;

        }
        // The unsafe variant skips POI's overlap and validity checks on the new region.
        sheet.addMergedRegionUnsafe(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /**
     * Returns the row if it is still reachable in the streaming window, otherwise creates it.
     */
    private Row getOrCreateRow(int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 借方和贷方金额是否均为0
     */
    private boolean isDiffitem(DynamicObject entry) {
        BigDecimal debit = entry.getBigDecimal("entrydebit"); // 借方
        BigDecimal credit = entry.getBigDecimal("entrycredit"); // 贷方
        // compareTo ignores scale, so 0.00 counts as zero just as 0 does.
        return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * 根据应用，构建excel的列头
     *
     * @param modelId           应用id
     */
    public Map<String, Integer> buildTableHead(Long modelId, Map<Integer, Pair<String, String>> indexSignConfig) {
        // Insertion order follows indexSignConfig, and every later loop over columns iterates in
        // that order.
        Map<String, Integer> signIndexConfig = new LinkedHashMap<>(16); // 标识和列号对应

        // 表头，第一行，第二行
        final SXSSFRow row = sheet.createRow(0);
        final SXSSFRow row1 = sheet.createRow(1);
        // 第二行，表头
        String colName;
        // Writes row 1 captions; the four matched signs below override the configured name.
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int columnIndex = entry.getKey();
            colName = indexSignConfig.get(columnIndex).p2;
            // contains also matches prefixed signs such as "my_entrycvtmoney" and
            // "op_entrycvtmoney".
            if (entry.getValue().p1.contains("entrycvtmoney")) {
                colName = ResManager.loadKDString("对账金额", "CheckDetailPlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("entryelimmoney")) {
                colName = ResManager.loadKDString("抵销金额", "CheckDetailPlugin_4", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("myentity")) {
                colName = ResManager.loadKDString("组织/我方组织", "CheckDetailPlugin_5", "fi-bcm-formplugin", new Object[0]);
            } else if (entry.getValue().p1.contains("oppositeentity")) {
                colName = ResManager.loadKDString("往来组织", "CheckDetailPlugin_6", "fi-bcm-formplugin", new Object[0]);
            }
            Cell cell = row1.createCell(columnIndex);
            cell.setCellValue(colName);
            cell.setCellStyle(headStyle);
            // 设置标识对应的列值
            userObject.put(1, columnIndex, "key", indexSignConfig.get(columnIndex)); // 记录表头列的标识配置
            // A sign repeated in the configuration keeps only its last column index.
            signIndexConfig.put(indexSignConfig.get(columnIndex).p1, columnIndex); // key=标识,value列号。指标键插入map
        }

        // 第一行表头，合并字段
        Set<String> header1 = HEADER_1;
        // Copies the shared static set so adding dimension fields does not change it for later
        // exports.
        header1 = new HashSet<>(header1);
        // 查出维度
        QFilter query = new QFilter("model", "=", modelId);
        QFilter query2 = new QFilter("issysdimension", "=", "0");
        // The model's non-system dimensions add their "entry" + fieldmapped signs to the two-row
        // merged headers.
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "id,name,number,fieldmapped", new QFilter[]{query, query2}, "fieldmapped");
        for (DynamicObject dynamicObject : dimensionCollection) {
            header1.add("entry" + dynamicObject.getString("fieldmapped"));
        }

        Set<String> header2 = HEADER_2; // 本方，对方组
        Set<String> header3 = HEADER_3; // 本方，对方组

        List<Integer> myCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> myElimCurrencyCols = new ArrayList<>(16);
        List<Integer> oppCheckCurrencyCols = new ArrayList<>(16);
        List<Integer> oppElimCurrencyCols = new ArrayList<>(16);
        // Second pass over the columns: it fills row 0 and sorts the currency columns into my and
        // opposite groups.
        for (Map.Entry<String, Integer> entry : signIndexConfig.entrySet()) {
            String key = entry.getKey();
            if (key.contains("_")) {
                String[] s = key.split("_");
                key = s[1];
            }
            // 第一行表头
            Cell firstRowwCell = row.getCell(entry.getValue());  // 第一行单元格设置表头样式（为了合并单元格）
            // Every row 0 cell gets the header style so merged areas and blank cells share borders
            // and fill.
            firstRowwCell.setCellStyle(headStyle);
            if (header1.contains(key)) {
                Cell cell = firstRowwCell;
                cell.setCellStyle(headStyle);
                // These columns take the configured name in row 0 and span both header rows.
                cell.setCellValue(indexSignConfig.get(entry.getValue()).p2); // 填充单元格值，取设置项配置的名称

                // 合并两行
                mergeCell(0, 1, entry.getValue(), entry.getValue());
            }
            // 修改第一行名称
            if ("myentity".equalsIgnoreCase(key)) {
                // Entity and difference columns get their own row 0 caption.
                firstRowwCell.setCellValue(ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin", new Object[0]));
            } else if ("oppositeentity".equalsIgnoreCase(key)) {
                firstRowwCell.setCellValue(ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
            } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                firstRowwCell.setCellValue(ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin", new Object[0]));

                // 修改第二行名称
                Cell cvtDiffMoneyCell = row1.getCell(entry.getValue());
                cvtDiffMoneyCell.setCellStyle(headStyle);
                // The difference column also gets its own row 1 caption.
                cvtDiffMoneyCell.setCellValue(ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // 本方和对方字段分别记录，用于第一行合并
            if (header2.contains(key)) {  // 对账货币字段
                // Group columns are collected separately for each side: the my* lists hold the my
                // side or unprefixed columns, the opp* lists the opposite side, for the group
                // captions in row 0.
                if (entry.getKey().startsWith("op_")) {
                    oppCheckCurrencyCols.add(entry.getValue());
                } else {
                    myCheckCurrencyCols.add(entry.getValue());
                }
            } else if (header3.contains(key)) {  // 抵销货币字段
                if (entry.getKey().startsWith("op_")) {
                    oppElimCurrencyCols.add(entry.getValue());
                } else {
                    myElimCurrencyCols.add(entry.getValue());
                }
            }
        }
        // 处理第一行合并展示
        if (CollectionUtils.isEmpty(oppCheckCurrencyCols) && CollectionUtils.isEmpty(oppElimCurrencyCols)) { // 没有对方字段，则不需要添加（本方和对方）前缀
            // Without opposite columns the captions carry no side wording; each caption goes in
            // the group's leftmost column.
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                Integer minValue = getMinValueFromList(myCheckCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
                // Merged only when contiguous: columns 5, 6 and 7 give 7 - 5 + 1 = 3, which
                // matches the size, so 5 to 7 are merged, while columns 5 and 7 give 3 against 2
                // and stay unmerged.
                if (isAdjacentList(myCheckCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + myCheckCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                Integer minValue = getMinValueFromList(myElimCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myElimCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + myElimCurrencyCols.size() - 1);
                }
            }
        } else {
            // With opposite columns present, each of the four groups gets a side-specific caption.
            if (!CollectionUtils.isEmpty(myCheckCurrencyCols)) {
                Integer minValue = getMinValueFromList(myCheckCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myCheckCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + myCheckCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(myElimCurrencyCols)) {
                Integer minValue = getMinValueFromList(myElimCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(myElimCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + myElimCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(oppCheckCurrencyCols)) {
                Integer minValue = getMinValueFromList(oppCheckCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(oppCheckCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + oppCheckCurrencyCols.size() - 1);
                }
            }
            if (!CollectionUtils.isEmpty(oppElimCurrencyCols)) {
                Integer minValue = getMinValueFromList(oppElimCurrencyCols);
                row.getCell(minValue).setCellValue(ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin", new Object[0]));
                if (isAdjacentList(oppElimCurrencyCols)) {
                    mergeCell(0, 0, minValue, minValue + oppElimCurrencyCols.size() - 1);
                }
            }
        }

        return signIndexConfig;
    }

    /**
     * 表头样式
     */
    private XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        // Built on the underlying XSSF workbook so XSSFColor fills can be set on it.
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(headStyle);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        headStyle.setFillForegroundColor(getXSSFColor("dfdfdf"));
        return headStyle;
    }

    /**
     * 总计行
     */
    private XSSFCellStyle getTotalStyle(SXSSFWorkbook wb, String type) {
        // Same as the subtotal style apart from the fill colour.
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        if ("num".equals(type)) {  // 数字格式化
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(dataFormate);
        } else {
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setWrapText(true);
        }
        style.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return style;
    }

    /**
     * 单个对账项目小计行
     */
    private XSSFCellStyle getSubtotalStyle(SXSSFWorkbook wb, String type) {
        // "num" gives right-aligned numbers using the user's format; any other type gives centred,
        // wrapped text.
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        if ("num".equals(type)) {  // 数字格式化
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setDataFormat(dataFormate);
        } else {
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setWrapText(true);
        }
        style.setFillForegroundColor(getXSSFColor("d9d9d9"));
        return style;
    }

    /**
     * 数据单元格样式
     */
    private XSSFCellStyle getNumStyle(SXSSFWorkbook wb, int type) {
        // Right-aligned with the user's decimal format; type 1 and any other type pick the two
        // alternating fills.
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        style.setAlignment(HorizontalAlignment.RIGHT);

        style.setDataFormat(dataFormate);
        if (type == 1) { // 奇数行
            style.setFillForegroundColor(getXSSFColor("ffffff"));
        } else {  // 偶数行
            style.setFillForegroundColor(getXSSFColor("d9e1f2"));
        }
        return style;
    }

    /**
     * 文本单元格背景色
     *
     * @param type  type=1 奇数行  2 偶数行
     * @param isMark  true=备注列，左对齐
     */
    private XSSFCellStyle getTextStyle(SXSSFWorkbook wb, int type, boolean isMark) {
        // Type 1 and any other type choose the two alternating fills; remark cells are
        // left-aligned and others centred.
        XSSFCellStyle style = wb.getXSSFWorkbook().createCellStyle();
        commonStyle(style);
        if (isMark) {
            style.setAlignment(HorizontalAlignment.LEFT);
        } else {
            style.setAlignment(HorizontalAlignment.CENTER);
        }

        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        if (type == 1) { // 奇数行
            style.setFillForegroundColor(getXSSFColor("ffffff"));
        } else {  // 偶数行
            style.setFillForegroundColor(getXSSFColor("d9e1f2"));
        }
        return style;
    }

    /**
     * Shared base for every style: thin borders in borderColor, vertical centring, the shared font
     * and a solid fill, so it needs font and borderColor already set.
     */
    private void commonStyle(XSSFCellStyle style) {
        // 样式内容
        // 边框
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBottomBorderColor(borderColor);
        style.setTopBorderColor(borderColor);
        style.setLeftBorderColor(borderColor);
        style.setRightBorderColor(borderColor);
        // 居中
        style.setVerticalAlignment(VerticalAlignment.CENTER); //垂直居中
        // 字体
        style.setFont(font);
        // 填充
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setLocked(true);
    }

    /**
     * 判断一个数字集合中的数字是否相邻
     */
    private boolean isAdjacentList(List<Integer> list) {
        // True when the values form an unbroken range, assuming they have no duplicates.
        return getMaxValueFromList(list) - getMinValueFromList(list) + 1 == list.size() ? true:false;
    }
    /**
     * An empty list gives 0; the callers only pass non-empty lists.
     */
    private Integer getMinValueFromList(List<Integer> list) {
        Optional<Integer> min = list.stream().min(Integer::compareTo);
        if (min.isPresent()) {
            return min.get();
        }
        return 0;
    }

    private Integer getMaxValueFromList(List<Integer> list) {
        Optional<Integer> max = list.stream().max(Integer::compareTo);
        if (max.isPresent()) {
            return max.get();
        }
        return 0;
    }

    /**
     * Expects exactly six hex digits with no leading '#', read as red, green and blue pairs.
     */
    private XSSFColor getXSSFColor(String colorHex) {
       int r = Integer.parseInt(colorHex.substring(0,2),16);
       int g = Integer.parseInt(colorHex.substring(2,4),16);
       int b = Integer.parseInt(colorHex.substring(4,6),16);
       return new XSSFColor(new Color(r,g,b),new DefaultIndexedColorMap());
    }

    /**
     * Total number of records to export, available after initService.
     */
    public Integer getAllRecord() {
        return allRecord;
    }

    /**
     * Number of records written so far.
     */
    public Integer getCompleteRecod() {
        return completeRecod.get();
    }

    /**
     * Stores values per cell so amounts can be added later without reading cell contents back from
     * the streaming sheet.
     */
    static class UserObject {

        private Map<String, Map<String, Object>> dataMap = new HashMap(16);

        public UserObject() {
        }

        /**
         * Creates the inner map for a cell on first use; a second put with the same key replaces
         * the value.
         */
        public void put(int row, int col, String strKey, Object value) {
            String dataKey = this.createKey(row, col);
            Map<String, Object> map = this.dataMap.get(dataKey);
            if (map == null) {
                map = new HashMap(16);
                this.dataMap.put(dataKey, map);
            }

            map.put(strKey, value);
        }

        public <T> T get(int row, int col, String strKey) {
            return (T) this.get(row, col, strKey, null);
        }

        /**
         * Returns defaultValue when the cell has no entry or the stored value is null; the cast is
         * unchecked.
         */
        public <T> T get(int row, int col, String strKey, T defaultValue) {
            Map<String, Object> map = this.dataMap.get(this.createKey(row, col));
            if (map != null) {
                Object value = map.get(strKey);
                return value != null ? (T) value : defaultValue;
            } else {
                return defaultValue;
            }
        }

        /**
         * Example: row 12, column 3 gives "12_3".
         */
        private String createKey(int row, int col) {
            return row + "_" + col;
        }
    }
}
