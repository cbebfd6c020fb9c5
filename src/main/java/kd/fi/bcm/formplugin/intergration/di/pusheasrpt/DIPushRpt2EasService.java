/*
 * Flattens stored report figures into row maps for a target system. execute takes the first
 * template and works out, for every target cell position, the members each dimension may take (the
 * cell filter). It merges these into one data filter for a single OLAP query. buildTableData then
 * rescans the result for each cell, keeps the rows that match its filter, and packs them with
 * target company, currency, period, report item and amount or text. Cells in dynamic areas also
 * get sequence-numbered item keys, mapped member names and extra description rows, which a Bloom
 * filter deduplicates. The sequence table, name cache and Bloom filter live on the instance and
 * the data type map is static, so their state carries over when one instance runs execute more
 * than once.
 */
package kd.fi.bcm.formplugin.intergration.di.pusheasrpt;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.PeriodTypeEnum;
import kd.fi.bcm.common.enums.integration.RptSrcTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

/**
 * description: 数据集成-推送rpt数据到eas
 */
public class DIPushRpt2EasService {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIPushRpt2EasService.class);
    /**
     * Key under which cell parameter maps and target index parameter maps hold the cell position;
     * the cell filter map is keyed by the same position, so the two meet in buildTableData.
     */
    private static final String CELLPOSITION = "cp";
    /**
     * Entry name inside a cell's filter for its floating dimension keys, each written as dimension
     * number, '!', then the line offset; a dimension D on offset 2 gives "D!2".
     */
    private static final String FLOATDIMENSION = "floatDimension";
    /**
     * Keys of the map built by getDataFilterAndCellFilter: the data filter holds one member set
     * per dimension for the OLAP query, and the cell filter holds one such map per cell position.
     */
    private static final String DATAFILTER = "dataFilter";
    private static final String CELLFILTER = "cellFilter";
    /**
     * Created on first use in checkDynaRecordExists and kept for the instance's lifetime, so
     * duplicates are caught across cells and across repeated execute calls.
     */
    private BloomFilter<String> dynaRowExistsFilter;
    /**
     * Static, so the map handed to DataTypeUtil for data type lookups is shared by every instance
     * and every call.
     */
    private static HashMap<String, DataTypeCacheInfo> dataTypeMap = new HashMap(16);

    public List<Map<String,Object>> execute(DIPushRpt2EasContext ctx){

        // 0.获取所需要(取数的过滤器)cellsFilter和dataFilter
        Map<String, Object> filter = getDataFilterAndCellFilter(ctx);
        // A null entry only arises when the first template is not saved by dimension, since
        // getDataFilterAndCellFilter then returns an empty map; every other empty case throws
        // there instead.
        if (filter.get(DATAFILTER) == null || filter.get(CELLFILTER) == null) {
            return new ArrayList<>(10);
        }

        // Logging the truncated filters sits in its own try, so a failure while serialising them
        // is only logged and never stops the push.
        try {
            Pair<String, String> filter4Log = buildLogFilter(filter);
            log.info("DIPushRpt2EasService-cellFilter:" + filter4Log.p1);
            log.info("DIPushRpt2EasService-dataFilter:" + filter4Log.p2);
        } catch (Exception e) {
            log.error(e);
        }
        // 1.取数
        MDResultSet olapData = queryOlap(ctx.getModel().p2, (Map<String, Set<String>>) filter.get(DATAFILTER),
                ctx.getDimensions());
        log.info("DIPushRpt2EasService-olapData-Row:" + olapData.getFetchSize());
        // 2.计算，返回表单数据
        return buildTableData(ctx, olapData, (Map<String, Map<String, Set<String>>>) filter.get(CELLFILTER));

    }

    /**
     * 记录日志时，对于参数进行限制，单元格过滤条件中每个维度只记录前10个成员，取数条件中成员达到100个的维度不记录
     */
    private Pair<String, String> buildLogFilter(Map<String, Object> filter) {
        // Each set is copied only up to its first ten members in iteration order; the floating
        // dimension entry is cut the same way as real dimensions.
        Map<String, Map<String, Set<String>>> cellFilter = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(filter.get(CELLFILTER))){
            ((Map<String, Map<String, Set<String>>>)filter.get(CELLFILTER)).forEach((k, v)->{
                Map<String, Set<String>> oneCell = new HashMap<>(16);
                v.forEach((k1, v1)->{
                    int max = 0;
                    Set<String> oneDim = new HashSet<>(10);
                    for (String member: v1){
                        if (max >= 10){
                            break;
                        }
                        oneDim.add(member);
                        max++;
                    }
                    oneCell.put(k1, oneDim);
                });
                cellFilter.put(k, oneCell);
            });
        }
        Map<String, Set<String>> dataFilter = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(filter.get(DATAFILTER))){
            ((Map<String, Set<String>>)filter.get(DATAFILTER)).forEach((k, v)->{
                int max = 0;
                Set<String> oneDim = new HashSet<>(10);
                for (String member: v){
                    if (max >= 100){
                        break;
                    }
                    oneDim.add(member);
                    max++;
                }
                // The copy loop stops at 100, so a size of 100 means the source had at least that
                // many and the dimension is left out of the log; 99 members are logged in full,
                // while 100 or 5000 are not logged at all.
                if (oneDim.size() < 100){
                    dataFilter.put(k, oneDim);
                }
            });
        }
        return Pair.onePair(ObjectSerialUtil.toJson(cellFilter), ObjectSerialUtil.toJson(dataFilter));
    }

    /**
     * 对每个单元格进行计算规则macth的数据
     */
    private List<Map<String,Object>> buildTableData(DIPushRpt2EasContext ctx, MDResultSet data,
            Map<String, Map<String, Set<String>>> cellsFilter) {

        // For each cell parameter the whole result set is rewound and scanned, so work grows as
        // cells times rows, and one OLAP row can yield rows for several cells.
        List<Map<String,Object>> table = new ArrayList<>(10);
        String valueColName = FacTabFieldDefEnum.FIELD_MONEY.getField();
        ctx.getCellParams().forEach((k, v)->{
            Map<String, Set<String>> cellFilter = cellsFilter.get(k);
            // Cells for which the template gave no dimensions have no filter and produce nothing.
            if (ObjectUtils.isEmpty(cellFilter)){
                return;
            }
            // beforeFirst rewinds the shared result set; without it only the first cell would see
            // any rows.
            data.beforeFirst();
            while (data.next()){
                Row row = data.getRow();
                Object value = row.getOriginalValue(valueColName);
                // Rows whose measure value is null produce no output.
                if (!Objects.isNull(value)){
                    if (!match(cellFilter, row, ctx.getDimensions())) {
                        continue;
                    } else {
                        BigDecimal amount = null;
                        String txt = null;
                        // A numeric value becomes the amount and leaves the text null; any other
                        // value is kept as text, with date-typed cells reformatted as yyyy-MM-dd
                        // and kept unchanged when parsing fails.
                        if (value instanceof Number) {
                            amount = row.getBigDecimal(valueColName);
                        }else {
                            Map<String, String> dim2Members = getDim2MembersMap(data.getRow(), ctx.getDimensions());
                            // The data type is resolved from the row's full member combination
                            // over all context dimensions.
                            DataTypeEnum dataType = DataTypeUtil.getDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                            if (DataTypeEnum.DATETP == dataType) {
                                try {
                                    Date date = DateTimeUtils.parseStrDate(data.getRow().getString(valueColName));
                                    txt = DateTimeUtils.format(date, "yyyy-MM-dd");
                                } catch (Exception e) {
                                    txt = data.getRow().getString(valueColName);
                                    log.error("--DIPushRpt2EasService.buildTableData: convert date:", e);
                                }
                            } else {
                                txt = data.getRow().getString(valueColName);
                            }
                        }
                        // No floating dimension in the cell's filter marks a fixed cell: one
                        // output row per matching OLAP row.
                        if (CollectionUtils.isEmpty(cellFilter.get(FLOATDIMENSION))) {
                            packFixedRptRowInfo(table, row, ctx, amount, txt, v);
                        } else {
                            // In a key such as "D!3" the part before '!' names the dimension and
                            // the part after is the offset. Negative offsets stay in floatDims but
                            // are left out of index2FloatDim, so they get no description rows, and
                            // two keys with the same offset make toMap throw
                            // IllegalStateException.
                            Set<String> floatDims =
                                    cellFilter.get(FLOATDIMENSION).stream().map(dim -> dim.split("!")[0]).collect(Collectors.toSet());
                            Map<Integer, String> index2FloatDim = cellFilter.get(FLOATDIMENSION).stream()
                                    .filter(dim -> Integer.parseInt(dim.split("!")[1]) >= 0)
                                    .collect(Collectors.toMap(dim -> Integer.valueOf(dim.split("!")[1]), dim -> dim.split("!")[0]));
                            List<Pair<String, String>> dynItem = new ArrayList<>(3);
                            // Pairs each floating dimension with this row's member; the pairs
                            // follow the set's iteration order, which getFloatItemDim depends on.
                            floatDims.forEach(d -> dynItem.add(Pair.onePair(d, row.getString(d))));
                            packDynRptRowInfo(table, row, ctx, amount, txt, v, dynItem, index2FloatDim);
                        }
                    }
                }
            }
        });
        return table;
    }

    /**
     * Maps every context dimension to this row's member number, giving the member combination used
     * for the data type lookup.
     */
    private Map<String,String> getDim2MembersMap(Row row, List<String> allDim) {
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        allDim.forEach(dim->{
            String s = dim2Members.put(dim, row.getString(dim));
        });
        return dim2Members;
    }

    /**
     * 浮动维度的数据打包
     */
    private void packDynRptRowInfo(List<Map<String, Object>> table, Row r, DIPushRpt2EasContext ctx,
                                   BigDecimal amount, String txt, Map<String, String> cellParam, List<Pair<String, String>> dynItem,
                                   Map<Integer, String> index2FloatDim) {
        // Main row of a floating cell: data type 1 with the amount when numeric, 3 with text
        // otherwise.
        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, r, ctx, cellParam);

        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("ftext", txt);
        row.put("famount", amount);
        String floatItemDim = getFloatItemDim(ctx.getSeqDimNum(), dynItem);
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        String appendSequence = getSeq(r, dynItem, floatItemDim, needMyCompany);
        // A dimension without a simple mapping is named from its source member in the model; a
        // mapped one is named through the mapping cache.
        boolean hasNotMembMapped2Eas = ctx.getInteCtx().getSimpleMappingByKey(floatItemDim) == null;
        String membNum = r.getString(floatItemDim);
        String targMembNam = getDynamicName(ctx, floatItemDim, membNum, hasNotMembMapped2Eas) + appendSequence;
        // With a suffix the key equals the suffixed name; without one it is the raw member number.
        // For member M1 named N1, the first combination gives key M1 and name N1, and the second
        // distinct combination gives N1@1 for both.
        row.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : membNum);
        row.put("fdynaitemname", targMembNam);
        table.add(row);

        //增加 浮动维度的行
        Map<String, Map<String, String>> mem2ValueFloatDims = getMem2ValueFloatDims(ctx, cellParam, index2FloatDim);
        mem2ValueFloatDims.forEach((k, v) -> {
            Map<String, Object> rowFloatItem = new HashMap<>();
            packRowCommonInfo(rowFloatItem, r, ctx, v);
            rowFloatItem.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : membNum);
            rowFloatItem.put("fdynaitemname", targMembNam);
            rowFloatItem.put("fdatatype", 3);
            String floatMembNum = r.getString(k);
            String floatMembName = getDynamicName(ctx, k, floatMembNum, ctx.getInteCtx().getSimpleMappingByKey(k) == null);
            // An isNum of "2" writes the member name; any other value, including a missing one
            // read as "null", writes the number.
            rowFloatItem.put("ftext", getFloatItemRowFtext(String.valueOf(v.get("isNum")), floatMembNum, floatMembName));
            rowFloatItem.put("famount", null);
            // Only these description rows are checked for duplicates; the main row above is added
            // without a check.
            if (!checkDynaRecordExists(rowFloatItem)) {
                table.add(rowFloatItem);
            }
        });
    }

    private Map<String, Map<String, String>> getMem2ValueFloatDims(DIPushRpt2EasContext ctx, Map<String, String> cellParam,
            Map<Integer, String> index2FloatDim) {
        // Each offset is used as a column index with the current cell's row to form a position, so
        // cell C5 with offset k looks up column k of row 5 as pos2Point numbers them; positions
        // without parameters are skipped.
        String cp = cellParam.get(CELLPOSITION);
        Point point = ExcelUtils.pos2Point(cp);
        Map<String, Map<String, String>> result = new HashMap<>(3);
        index2FloatDim.forEach((k, v) -> {
            String pos = ExcelUtils.xy2Pos(k, point.y);
            Map<String, String> floatCellMap = ctx.getCellParams().get(pos);
            if (floatCellMap != null) {
                result.put(v, floatCellMap);
            }
        });
        return result;
    }

    private String getFloatItemRowFtext(String isNum, String floatMembNum, String floatMembName) {
        if ("2".equals(isNum)) {
            return floatMembName;
        } else {
            return floatMembNum;
        }
    }

    /**
     * Scans in list order, keeping the latest dimension that is not the sequence dimension, and
     * stops right after the internal company dimension. With S as the sequence dimension, [A, S,
     * IC, B] gives IC and [A, S] gives A, while a list holding only S, or an empty one, gives "".
     */
    private String getFloatItemDim(String seqDimNum, List<Pair<String, String>> dynItem) {
        //取最后一个非序号维度的浮动维度，遇到内部往来维度即停止
        String floatItemDim = "";
        for (Pair<String, String> item: dynItem) {
            if(!item.p1.equals(seqDimNum)){
                floatItemDim = item.p1;
            }
            if (item.p1.equals(PresetConstant.INTERNALCOMPANY_DIM)){
                break;
            }
        }
        return floatItemDim;
    }

    /**
     * row中的值在cellFilter点中，match
     * @param cellFilter 单元格对应的 maps, key是dim, value是member set
     * @param row 数据源中的dim和对应的member字段
     * @param dimensions 所有维度number字段
     */
    private boolean match(Map<String, Set<String>> cellFilter, Row row, List<String> dimensions) {
        // A dimension absent from the cell filter sets no limit, and one present must contain the
        // row's member; the floating dimension key is never tested because only context dimensions
        // are iterated.
        for (String dim : dimensions){
            if (cellFilter.get(dim) != null){
                if (!cellFilter.get(dim).contains(row.getString(dim))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counters keyed by row key and column key persist for the instance's lifetime, so numbering
     * continues across cells and across execute calls.
     */
    private Table<String, String, SquenceCounter> sequenceTable = HashBasedTable.create();

    /**
     * 计算浮动项的序号：
     * 行键为浮动项维度及其成员（需要时加上本方公司），列键为其余浮动维度及其成员；
     * 同一行键下出现新的列键时，序号为该行键下已有的列键个数，序号为0时不追加。
     * @param r 数据行
     */
    private String getSeq(Row r, List<Pair<String, String>> dynItem, String floatItemDim, boolean needMyCompany) {
        // The row key is the floating item dimension with its member, plus the own-company
        // dimension and member when the push needs them.
        StringBuilder rowKeyBuilder = new StringBuilder();
        rowKeyBuilder.append(floatItemDim).append(r.getString(floatItemDim));
        if (needMyCompany) {
            rowKeyBuilder.append(PresetConstant.MYCOMPANY_DIM).append(r.getString(PresetConstant.MYCOMPANY_DIM));
        }
        String rowKey = rowKeyBuilder.toString();

        StringBuilder colKeyBuilder = new StringBuilder();
        // The other floating dimensions are sorted by number, so the column key does not depend on
        // list order; the item dimension and, when it is in the row key, the own-company dimension
        // are left out.
        List<Pair<String, String>> sortedItems =
                dynItem.stream().sorted(Comparator.comparing(d -> (d.p1))).collect(Collectors.toList());
        sortedItems.forEach(item -> {
            if (item.p1.equals(floatItemDim)) {
                return;
            }
            if (needMyCompany && item.p1.equals(PresetConstant.MYCOMPANY_DIM)) {
                return;
            }
            colKeyBuilder.append(item.p1).append(item.p2);
        });
        String colKey = colKeyBuilder.toString();

        // A new column key under an existing row key takes the count of column keys already there.
        // Under row key R, the first key X gives 0 (no suffix), a new key Y gives "@1", a third Z
        // gives "@2", and X again gives "".
        SquenceCounter counter = sequenceTable.get(rowKey, colKey);
        if (counter == null) {
            counter = new SquenceCounter();
            if (sequenceTable.row(rowKey).size() > 0) {
                counter.setSequence(sequenceTable.row(rowKey).size());
            }
            sequenceTable.put(rowKey, colKey, counter);
        }
        return counter.sequence == 0 ? "" : String.format("@%d", counter.sequence);
    }

    /**
     * Holds the sequence fixed when its column key first appears; getSeq never changes it
     * afterwards.
     */
    protected static class SquenceCounter{
        private int sequence = 0;

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * 固定维度数据打包
     */
    private void packFixedRptRowInfo(List<Map<String, Object>> table, Row r, DIPushRpt2EasContext ctx, BigDecimal amount, String txt, Map<String, String> cellParam) {
        // Fixed cells carry no floating item, so the item key and name stay null; the type is 1
        // for an amount and 3 for text.
        Map<String, Object>  row = new HashMap<>();
        packRowCommonInfo(row, r, ctx, cellParam);
        row.put("fdynaitemkey", null);
        row.put("ftext", txt);
        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("famount", amount);
        row.put("fdynaItemname", null);

        table.add(row);
    }

    /**
     * Fills the fields every row shares: a new id, the target company mapped from the row's entity
     * member, the first target currency, report item "ri" and data element "de" from the cell
     * parameters, target year and period, enum values of period type and report source type, and
     * the inter-exchange flag as 1 or 0.
     */
    private void packRowCommonInfo(Map<String, Object> row, Row r, DIPushRpt2EasContext ctx, Map<String, String> cellParam) {
        row.put("headpk", GlobalIdUtil.genStringId());
        row.put("fcompany", ctx.getEntityMapping().get(r.getString(PresetConstant.ENTITY_DIM)));
        row.put("fcurrency", ctx.getTarCurrencyNumbers().get(0));
        row.put("frptitem", cellParam.get("ri"));
        row.put("fdataelement", cellParam.get("de"));
        row.put("fyear", ctx.getTarYear());
        row.put("fperiod", ctx.getTarPeriod());
        row.put("fperiodtype", PeriodTypeEnum.getEnum(ctx.getTarPeriodType()).getValue());
        row.put("frptsrctype", RptSrcTypeEnum.getEnum(ctx.getTarRptType()).getValue());
        row.put("fisInterexch", ctx.isInterExch() ? 1 : 0);
        //当前帐套主体号
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        // Own-company number and name are written only for an inter-exchange push whose context
        // includes the own-company dimension; otherwise both keys are absent.
        if (needMyCompany) {
            boolean hasNotMembMapped2Eas =
                    (ctx.getInteCtx().getSimpleMappingByKey(PresetConstant.MYCOMPANY_DIM) == null);
            String myNum = r.getString(PresetConstant.MYCOMPANY_DIM);
            row.put("fownnumber", myNum);
            row.put("fownname", getDynamicName(ctx, PresetConstant.MYCOMPANY_DIM, myNum, hasNotMembMapped2Eas));
        }
    }

    /**
     * Per-instance name cache keyed by dimension and member number, bounded to 100 entries; the
     * key holds no model or scheme.
     */
    private Cache<String, String> cache = CacheBuilder
            .newBuilder()
            .maximumSize(100)
            .build();

    /**
     * isGetSrc true reads the source member's name from the model through MemberReader; otherwise
     * the name is resolved through the cache.
     */
    private String getDynamicName(DIPushRpt2EasContext ctx, String srcDimNum, String srcMembNumb, boolean isGetSrc) {
        if (isGetSrc) {
            return MemberReader.findMemberByNumber(ctx.getModel().p2, srcDimNum, srcMembNumb).getName();
        } else {
            try {
                return cache.get(srcDimNum + "|" + srcMembNumb, () -> {
                    List<DIMappedRow> simpleMappingByKey = ctx.getInteCtx().getSimpleMappingByKey(srcDimNum);
                    // Takes the first simple mapping row whose target values include the member,
                    // then the first value of its first source entry; a row mapping S1 to targets
                    // T1 and T2 gives S1 for T2, and no match gives "".
                    String memberNum = simpleMappingByKey.stream()//对于同一个enm的成员，只取一个
                            .filter(row -> row.getTarMappedRow().stream().anyMatch(r -> r.getValue().equals(srcMembNumb)))
                            .map(row -> row.getSrcMappedRow().get(0).getValue().get(0))
                            .findFirst().orElse("");
                    String entityNumb = "";
                    if (StringUtils.isNotEmpty(entityNumb) && StringUtils.isNotEmpty(memberNum)) {
                        DynamicObject dyna =
                                BusinessDataServiceHelper.loadSingle(entityNumb, "name", new QFBuilder().add("number", "=", memberNum).toArray());
                        if (dyna != null) {
                            return dyna.getString("name");
                        }
                    }
                    // When no name is loaded, a localized message naming the dimension and member
                    // is returned and cached in place of a name.
                    return String.format(ResManager.loadKDString("找不到维度[%1$s]源成员[%2$s]对应名称", "DIPushRpt2EasService_0", "fi-bcm-formplugin", new Object[0]), srcDimNum,
                            srcMembNumb);
                });
            } catch (ExecutionException e) {
                // Guava wraps checked exceptions from the loader in ExecutionException; these are
                // rethrown as a business exception carrying the cause's message.
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
    }

    /**
     * 根据模板获取浮动维度以及对应的成员编码
     */
    private Map<String, Object> getDataFilterAndCellFilter(DIPushRpt2EasContext ctx) {
        //cellsFilter, dataFilter
        Map<String, Object> filter = new HashMap<>(3);
         //cellsFilter --每个单元格，每个维度对应一些成员；dataFilter --全部成员(取数条件filter)
        List<TemplateModel> templateModels = ctx.getTemplateModels();
        // Only the first template is read; an empty list throws IndexOutOfBoundsException. A
        // template not saved by dimension yields an empty filter, which execute treats as nothing
        // to push.
        TemplateModel tmplModel = templateModels.get(0);
        if (!tmplModel.isSaveByDim()){
            return filter;
        }
        Map<String, Map<String, Set<String>>> cellsFilter = new HashMap<>(16);
        Map<String, Set<String>> dataFilter = new HashMap<>(16);

        //其他维度，页面、视图点、和用户选择，核算主体
        Map<String, Object> dimFilter = getFilterView(ctx);

        // Each target index parameter is one cell; cells whose template position yields no
        // dimensions add nothing to either filter.
        for (Map<String, String> m: ctx.getTarIndexParams()) {
            //行列浮动维度
            Map<String, Object> rowAndColMap = getRowAndColDim(tmplModel, m.get(CELLPOSITION));

            //收集该单元格、该模板的取数条件
            Map<String, Set<String>> allFilter = new HashMap<>(16);
            if (rowAndColMap.size() > 0) {
                rowAndColMap.forEach((k, v) -> {
                    if (FLOATDIMENSION.equals(k)){//动态行为动态的时候，把变动的维度直接放大维度数组里，详见模板解析处理
                        ((Map<String, Set<String>>)v).forEach((k1, v1)->allFilter.put(k1.split("!")[0], v1));
                        allFilter.put(FLOATDIMENSION, ((Map<String, Set<String>>)v).keySet());
                    } else {
                        Set<String> set = new HashSet<>(2);
                        set.add((String) v);
                        allFilter.put(k, set);
                    }
                });
                //拼装其他维度，页面、视图点、和用户选择，核算主体
                dimFilter.forEach((k, v) -> {
                    // Entity takes the full set of source entities, and every other context
                    // dimension takes one member. These are put after the cell's own dimensions,
                    // so they replace any same dimension the template fixed.
                    Set<String> set = new HashSet<>(2);
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(k)) {//核算主体
                        set = (Set)v;
                    } else {//其他维度
                        set.add((String) v);
                    }
                    allFilter.put(k, set);
                });
                cellsFilter.put(m.get(CELLPOSITION), allFilter);
                //构造取数filter，取浮动行浮动列的所有成员
                setDataFilter(allFilter, dataFilter, ctx.getDimensions());
            }
        }
        // Both filters must be non-empty here, or a business exception asks to check the cell
        // mapping, so execute never gets only one of them.
        if (cellsFilter.size() > 0 && dataFilter.size() > 0){
            filter.put(CELLFILTER, cellsFilter);
            filter.put(DATAFILTER, dataFilter);
        } else {
            log.info("DIPushRpt2EasService.getDataFilterAndCellFilter.cellsFilter is empty.");
            throw new KDBizException(ResManager.loadKDString("无数据区域数据需要返回，请检查单元格映射。", "DIPushRpt2EasService_1", "fi-bcm-formplugin", new Object[0]));
        }

        return filter;
    }

    /**
     *  构造取数filter，取浮动行浮动列的所有成员
     */
    private void setDataFilter(Map<String, Set<String>> allFilter, Map<String, Set<String>> dataFilter,
            List<String> dims) {
        // The first call seeds one empty set per context dimension. Each call then adds the cell's
        // members to every dimension it constrains and drops any it leaves open, so only
        // dimensions constrained by every cell remain, each with the union of their members. Cells
        // {Acc:{a1}, Yr:{y1}} and {Acc:{a2}} end as {Acc:{a1,a2}}.
        if (dataFilter.size() == 0){
            dims.forEach((k)->dataFilter.put(k, new HashSet<>()));
        }
        Set<String> needDeleteDim = new HashSet<>();
        dataFilter.forEach((k, v)->{
            Set<String> str = allFilter.get(k);
            if (!CollectionUtils.isEmpty(str)){
                dataFilter.get(k).addAll(str);
            } else {
                //若没有该维度的成员添加到filter，则将该维度删除
                needDeleteDim.add(k);
            }
        });
        // Removal waits until the loop ends, because removing from a HashMap during forEach throws
        // ConcurrentModificationException. If every dimension is dropped, the map is empty again
        // and the next call reseeds it.
        needDeleteDim.forEach(dataFilter::remove);
    }

    /**
     * 行和列之外的维度
     */
    private Map<String, Object> getFilterView(DIPushRpt2EasContext ctx) {
        // Entity maps to the set of source entity numbers and the other four context dimensions to
        // their chosen members. Viewpoint dimensions of the first template follow, then page
        // dimensions other than the five preset ones, which need a target member or the push
        // fails; later puts replace earlier ones for the same dimension.
        Map<String, Object> dimFilter = new HashMap<>(16);
        dimFilter.put(DimEntityNumEnum.ENTITY.getNumber(), ctx.getEntityMapping().keySet());
        dimFilter.put(DimEntityNumEnum.SCENARIO.getNumber(), ctx.getScene().p2);
        dimFilter.put(DimEntityNumEnum.YEAR.getNumber(), ctx.getYear().p2);
        dimFilter.put(DimEntityNumEnum.PERIOD.getNumber(), ctx.getPeriod().p2);
        dimFilter.put(DimEntityNumEnum.CURRENCY.getNumber(), ctx.getCurrency().p2);

        TemplateModel tm = ctx.getTemplateModels().get(0);
        for (ViewPointDimensionEntry v : tm.getViewPointDimensionEntries()){
            dimFilter.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }
        for (PageDimensionEntry v : tm.getPageDimensionEntries()) {
            String dim = v.getDimension().getNumber();
            if (!PresetConstant.ENTITY_DIM.equals(dim)
                    && !PresetConstant.FY_DIM.equals(dim)
                    && !PresetConstant.SCENE_DIM.equals(dim)
                    && !PresetConstant.PERIOD_DIM.equals(dim)
                    && !PresetConstant.CURRENCY_DIM.equals(dim)) {
                String member = getTargetMember(ctx, v.getDimension().getId(), v.getDimension().getNumber());
                if (member == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("苍穹%1$s模板的页面维包含%2$s维度，维度映射未设置%3$s维度目标缺省值。", "DIPushRpt2EasService_2", "fi-bcm-formplugin", new Object[0]),
                            tm.getNumber(), dim, dim));
                }
                dimFilter.put(dim, member);
            }
        }

        return dimFilter;
    }

    /**
     * 获取页面维度的目标成员编码
     * @param ctx 上下文
     * @param dimId 维度Id
     * @param dimNum 维度Number
     */
    private String getTargetMember(DIPushRpt2EasContext ctx, Long dimId, String dimNum) {
        // A default mapping wins, taking its first member. Otherwise the source dimension of the
        // first simple mapping row is looked up in the context parameters. With a value there, the
        // simple mapping for this target dimension leads to the group mapping, and its first
        // target member for that source member is used. No simple mapping, or no parameter,
        // returns null.
        DIIIntegrateContext inteCtx = ctx.getInteCtx();
        String member = null;

        List<String> members = inteCtx.getDefMapping().get(dimNum);
        if (!ObjectUtils.isEmpty(members)){
            member = members.get(0);
        } else {
            List<DIMappedRow> simpleMappingByKey = inteCtx.getSimpleMappingByKey(dimNum);
            if (simpleMappingByKey == null) {
                return member;
            }
            //维度源维度编码
            String srcDimNum = simpleMappingByKey.stream().map(row -> row.getSrcMappedRow().get(0).getKey()).findFirst().orElse("");
            if (ctx.getDim2ParamMap().get(srcDimNum) != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add("scheme", "=", ctx.getScheme().p1);
                qfb.add("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
                qfb.add("isdimmaptargentry.tagdimension", "=", dimId);
                DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
                // Clearing the builder keeps the first query's conditions out of the second query.
                qfb.clear();
                //扩展汇总映射查询目标
                qfb.add("schemeid", "=", ctx.getScheme().p1);
                // Both lookups take element 0 without a length check, so an empty result throws
                // ArrayIndexOutOfBoundsException rather than returning null.
                qfb.add("dimmapid", "=", dimmap[0].getLong("id"));
                qfb.add("isgroupsrcmapentry.srcmembnumber", "=", ctx.getDim2ParamMap().get(srcDimNum));
                DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isgroupmap", "isgrouptargmapentry.tarmembnumber", qfb.toArray());
                member = dyns[0].getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber");
            }
        }
        return member;
    }


    /**
     * 根据单元格位置获取行列维度成员
     * @param position 单元格位置
     * @return key: 维度number, value: 维度的成员number; 浮动区域另有 FLOATDIMENSION —— key: 维度number!偏移, value: 成员number集合
     */
    private Map<String, Object> getRowAndColDim(TemplateModel tmplModel, String position){
        // The template data is parsed again for every cell; only sheet 0 is read, and the cell is
        // addressed as row y, column x.
        Map<String,Object> map = new HashMap<>();
        boolean isFloat = (TemplateTypeEnum.DYNA.getType() == tmplModel.getTemplateType());
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmplModel.getRptData());
        Point cellPoint = ExcelUtils.pos2Point(position);
        Cell cell = sm.getBook().getSheet(0).getCell(cellPoint.y, cellPoint.x);
        // KEY_DIM_FLAG is read as the list of DimMember fixing the cell's members.
        Object keyDimFlag = cell.getUserObject("KEY_DIM_FLAG");

        if (isFloat) {
            int direct = 0;
            int fixIndex = 0;
            boolean isDataArea = false;
            BasePointInfo hitBasePoint = null;
            // Only the first area containing the cell is examined and the loop breaks after it, so
            // on exit isDataArea is true exactly when some area matched.
            for (PositionInfo e: sm.getAreaManager().getPostionInfoSet()){
                isDataArea = ExcelUtils.isWithInScope(e.getAreaRange(), cellPoint.toString());
                if (!isDataArea){
                    continue;
                }
                //命中动态区域，开始取数
                List<BasePointInfo> basePoints = e.getBasePoints();
                if (!ObjectUtils.isEmpty(basePoints)) {
                    // The first base point's direct sets the mode for all of them: 2 matches base
                    // points whose dynamic range covers the cell's row, and 1 those covering its
                    // column; with several matches the last one wins.
                    direct = basePoints.get(0).getDirect();
                    for (BasePointInfo basePoint: basePoints){
                        RangeModel b = new RangeModel(basePoint.getDynaRange());
                        if(direct==2 && b.getY_start()<=cellPoint.y && cellPoint.y<=b.getY_end()){//命中动态行
                            hitBasePoint = basePoint;
                            // fixIndex is the cell's offset from the area's first cell along the
                            // fixed axis: the column offset for a dynamic row, the row offset for
                            // a dynamic column. An area whose first cell has x 2 and a cell in
                            // column 5 give 3.
                            fixIndex = cell.getCol() - ExcelUtils.pos2X(e.getAreaRange().split(":")[0]);
                        }else if(direct==1 && b.getX_start()<=cellPoint.x && cellPoint.x<=b.getX_end()){//命中动态列
                            hitBasePoint = basePoint;
                            fixIndex = cell.getRow() - ExcelUtils.pos2Y(e.getAreaRange().split(":")[0]);
                        }
                    }
                }
                break;
            }

            // fixIndex picks the fixed member list from the base point. Floated inner lines become
            // "D!offset" keys with every member of their scopes, while other lines fix the
            // dimension to a scope member, the last scope winning.
            if (isDataArea && hitBasePoint != null) {
                //获取固定维度
                hitBasePoint.getFixMemberPosition().get(fixIndex).forEach(dim -> map.put(dim.getDimension().getNumber(), dim.getNumber()));
                //获取浮动维度
                List<BasePointInnerLineInfo> lines = hitBasePoint.getBasePointInnerLineInfo();
                //记录浮动行维度
                Map<String, Set<String>> floatDimension = new HashMap<>();
                lines.forEach(line -> {
                    if (line.isFloated()) {
                        Set<String> numbers = getDynaMembScopesMembers(line.getDynaMembScopes(), tmplModel.getModelId());
                        floatDimension.put(line.getDimension().getNumber() + "!" + line.getOffset(), numbers);
                    } else {
                        line.getDynaMembScopes().forEach(scope -> map.put(line.getDimension().getNumber(), scope.getMember().getNumber()));
                    }
                });
                map.put(FLOATDIMENSION, floatDimension);
            }else {
                // A cell inside a dynamic area but outside every base point falls back to its
                // KEY_DIM_FLAG members; a cell outside all areas gets an empty map.
                if (isDataArea && keyDimFlag != null){
                    List<DimMember> members = (List<DimMember>)keyDimFlag;
                    members.forEach(mem -> map.put(mem.getDimension().getNumber(), mem.getNumber()));
                }
            }
        }else {
            // Non-dynamic templates take the cell's members straight from KEY_DIM_FLAG, and a cell
            // without the flag yields an empty map.
            if (keyDimFlag != null) {
                List<DimMember> members = (List<DimMember>) keyDimFlag;
                members.forEach(mem -> map.put(mem.getDimension().getNumber(), mem.getNumber()));
            }
        }

        return map;
    }

    /**
     * 获取动态成员范围内的所有成员编码
     */
    private Set<String> getDynaMembScopesMembers(List<DynaMembScopeInfo> list, Object modelId) {
        // Expands every scope to its matching member numbers and unions them, so members shared by
        // several scopes appear once.
        Set<String> numbers = new HashSet<>();
        for ( DynaMembScopeInfo scInfo: list) {
            new MembRangeItem(scInfo.getMember().getDimension().getUqCode(),
                    scInfo.getMember().getId(),
                    scInfo.getMember().getNumber(),
                    scInfo.getRangeId(),
                    scInfo.isCustom(),
                    modelId)
                    .matchItems(c-> numbers.add(c.number));
        }
        return numbers;
    }

    /**
     * 查询olap
     */
    private MDResultSet queryOlap(String modelNum, Map<String, Set<String>> dataFilter, List<String> dimensions) {
        // Selects the money measure with every context dimension as a column, so each row carries
        // the members that matching and packing read; dimensions absent from the data filter are
        // not restricted.
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(dimensions.toArray(new String[0]));
        dataFilter.forEach((k,v)->sql.addFilter(k,v.toArray(new String[0])));
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 对于维度数据映射到动态行的数据，检测是否已经添加过，若添加过，则不需再次添加
     */
    private boolean checkDynaRecordExists(Map<String, Object> row){
        // Sized for a million entries at a 0.001 false-positive rate; as a Bloom filter it can
        // report a string never added as present, and that row is then skipped.
        if (dynaRowExistsFilter == null){
            dynaRowExistsFilter = BloomFilter.create(Funnels.stringFunnel(Charset.defaultCharset()), 1000000, 0.001f);
        }
        // The key joins the business fields but not headpk, which is new on every row and would
        // make each row unique.
        String hashStr = new StringBuilder().append(row.get("fcompany")).append(row.get("fcurrency"))
                .append(row.get("frptitem")).append(row.get("fyear"))
                .append(row.get("fperiod")).append(row.get("fperiodtype"))
                .append(row.get("frptsrctype")).append(row.get("fdataelement"))
                .append(row.get("fisInterexch")).append(row.get("fdynaitemkey"))
                .append(row.get("fdynaitemname")).append(row.get("fdatatype"))
                .append(row.get("fownnumber")).append(row.get("fownname"))
                .append(row.get("ftext")).append(row.get("famount")).toString();
        // The first occurrence of a key returns false and is recorded, and later equal keys return
        // true.
        boolean isExists = dynaRowExistsFilter.mightContain(hashStr);
        if (!isExists){
            dynaRowExistsFilter.put(hashStr);
        }
        return isExists;
    }




}
