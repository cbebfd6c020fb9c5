/*
 * Turns consolidation report data into flat row maps for an outbound report push, and does so in
 * two ways: execute reads cube data through an OLAP query, and executeExtend reads extension-model
 * datasets. Both first take the first template in the context and build a filter per data cell,
 * keyed by cell position, plus one merged query filter. They then run one query (or one per
 * extension group), test each result row against each mapped cell, and pack every match into a map
 * of header fields, value and floating-item key and name. The name cache, the sequence table, the
 * Bloom filter and paramStr are instance state that grows across all cells of a run, so a fresh
 * instance per push keeps numbering and deduplication separate. singleMapModel must be assigned
 * before any row is packed, and dataTypeMap is static, so every instance shares it.
 */
package kd.fi.bcm.formplugin.intergration.pusheasrpt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.io.Serializable;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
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
import kd.fi.bcm.formplugin.intergration.pusheasrpt.ctx.PushRpt2EasContext;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;

/**
 * <p>
 * 与eas对接
 */
public class PushRpt2EasService {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(PushRpt2EasService.class);
    /**
     * Key under which each target index param map, and each cell param map, stores the spreadsheet
     * position of its data cell; ExcelUtils.pos2Point converts it to x/y coordinates.
     */
    private final static String CELLPOSITION = "cp";
    /**
     * Key inside a per-cell filter whose value is the set of floating-dimension descriptors of the
     * form "dimension!offset", where offset is the line offset from the template.
     */
    private final static String FLOATDIMENSION = "floatDimension";
    /**
     * Keys of the map built by the filter builders: DATAFILTER holds the merged query filter,
     * CELLFILTER the per-cell filters, and DIMFILTER (extend path only) the view and page members.
     */
    private final static String DATAFILTER = "dataFilter";
    private final static String CELLFILTER = "cellFilter";
    private final static String DIMFILTER = "dimFilter";
    /**
     * Created lazily on first use and kept for the life of the instance, so extra floating-item
     * rows are deduplicated across every cell of one run.
     */
    private BloomFilter<String> dynaRowExistsFilter;
    /**
     * Static, so every instance and thread shares it; DataTypeUtil uses it as a lookup cache for
     * the data type of a member combination.
     */
    private static HashMap<String, DataTypeCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * Assigned in execute and executeExtend just before rows are built; getDynamicName and the
     * buildTar calls depend on it, so packing rows before that assignment would fail.
     */
    private SingleMapModel singleMapModel;
    /**
     * Read once from a global parameter in the constructor. When true, floating members are plain
     * sets; when false, intercompany scopes become a list of sets, and queryOlap may add a lazy
     * InternalCompany filter.
     */
    private boolean isNotUserMemLimit = false;
    /**
     * Collects diagnostic text across one execute call and is never cleared, so calling execute
     * twice on one instance appends to the earlier text.
     */
    private StringBuilder paramStr = new StringBuilder();

    public PushRpt2EasService() {
        isNotUserMemLimit = ConfigServiceHelper.getGlobalBoolParam("pushEasIsNotUserMemLimit");
    }

    /**
     * Runs the cube path: build filters, log a truncated copy, query OLAP with the merged data
     * filter, then match rows to cells. Every logging step sits in its own try block, so a
     * serialization failure there never stops the push.
     */
    public List<Map<String, Object>> execute(PushRpt2EasContext ctx, Map<String, Object> param) {
        Long startTime = System.currentTimeMillis();
        // Throws KDBizException when no cell yields a filter, so that case fails before any
        // logging or querying.
        Map<String, Object> filter = this.getDataFilterAndCellFilter(ctx);
        try {
            Pair<String, String> filter4Log = buildLogFilter(filter);
            log.info("PushRpt2EasService-cellFilter:" + filter4Log.p1);
            log.info("PushRpt2EasService-dataFilter:" + filter4Log.p2);
        } catch (Exception e) {
            log.error(e);
        }
        try {
            // A missing companyNumbers or tempNumber entry is appended as the text "null".
            paramStr.append(param.get("companyNumbers")).append(":").append(param.get("tempNumber"));
            paramStr.append(";;;param is:").append(JSONObject.toJSONString(param));
            paramStr.append(";;;DATAFILTER is:").append(JSONObject.toJSONString(filter.get(DATAFILTER)));
        } catch (Throwable e) {
            log.error("paramStr is error:", e);
        }
        // The data filter is null when the template does not store by dimension, in which case
        // there is nothing to query.
        if (filter.get(DATAFILTER) == null) {
            return new ArrayList<>(0);
        }
        // ctx.getModel().p2 is used as the model number for the query, while p1 is the model id
        // used for logging and data types.
        MDResultSet olapData = queryOlap(ctx.getModel().p2, (Map<String, Set<String>>) filter.get(DATAFILTER), ctx.getDimensions());
        try {
            // Walks the whole result set once; buildTableData rewinds it again per cell, so the
            // cursor position left here does not matter.
            paramStr.append(";;;olapData is:").append(JSONObject.toJSONString(getOlapDataList(olapData, ctx.getDimensions())));
        } catch (Throwable e) {
            log.error("paramStr is error:", e);
        }
        log.info("PushRpt2EasService-olapData-Row:" + olapData.getFetchSize());
        // Must run before buildTableData, because getDynamicName and buildTar read this model
        // while packing floating rows.
        this.singleMapModel = new SingleMapModel(ctx.getInteCtx());
        List<Map<String, Object>> maps = this.buildTableData(ctx, olapData, (Map<String, Map<String, Object>>) filter.get(CELLFILTER));
        try {
            paramStr.append(";;;maps is:").append(JSONObject.toJSONString(maps));
            paramStr.append(";;;cost is:").append(System.currentTimeMillis() - startTime);
            // The collected text is saved as an error-log entry under the model id on every run,
            // including successful ones.
            ErrorLogServiceHelper.saveErrorLog(ctx.getModel().p1, "PushRpt2Eas", paramStr.toString());
        } catch (Throwable e) {
            log.error("paramStr is error:", e);
        }
        return maps;
    }

    /**
     * Rewinds the result and copies each row into a map of dimension to member number plus the raw
     * money value; it feeds only the diagnostic text.
     */
    private List<Map<String, Object>> getOlapDataList(MDResultSet olapData, List<String> dimensions) {
        List<Map<String, Object>> res = new ArrayList<>(16);
        Map<String, Object> map = null;
        String valueColName = FacTabFieldDefEnum.FIELD_MONEY.getField();
        olapData.beforeFirst();
        while (olapData.next()) {
            Row row = olapData.getRow();
            map = new HashMap<>(16);
            for (String dim : dimensions) {
                map.put(dim, row.getString(dim));
            }
            map.put(valueColName, row.getOriginalValue(valueColName));
            res.add(map);
        }
        return res;
    }

    /**
     * Produces JSON copies of both filters, truncated for logging. A Set in a cell filter keeps at
     * most 10 members. For a List of sets, one counter covers the whole list, so at most 100
     * members are kept in total. A data-filter dimension keeps up to 100 members, but it is
     * dropped from the log entirely once it reaches 100; for example, 250 members are capped at
     * 100 and then left out, while 99 members are logged in full.
     */
    private Pair<String, String> buildLogFilter(Map<String, Object> filter) {
        Map<String, Map<String, Set<String>>> cellFilter = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(filter.get(CELLFILTER))) {
            ((Map<String, Map<String, Object>>) filter.get(CELLFILTER)).forEach((k, v) -> {
                Map<String, Set<String>> oneCell = new HashMap<>(16);
                v.forEach((k1, v1) -> {
                    int max = 0;
                    Set<String> oneDim = new HashSet<>(10);
                    if (v1 instanceof Set) {
                        for (String member : (Set<String>) v1) {
                            if (max < 10) {
                                oneDim.add(member);
                                max++;
                            } else {
                                break;
                            }
                        }
                    } else if (v1 instanceof List) {
                        // The counter is not reset per set; once it reaches 100, every later set
                        // in the list breaks on its first member.
                        for (Set<String> memberSet : (List<Set<String>>) v1) {
                            for (String member : memberSet) {
                                if (max < 100) {
                                    oneDim.add(member);
                                    max++;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Values that are neither Set nor List are logged as an empty set.
                    oneCell.put(k1, oneDim);
                });
                cellFilter.put(k, oneCell);
            });
        }
        Map<String, Set<String>> dataFilter = new HashMap<>(16);
        if (!ObjectUtils.isEmpty(filter.get(DATAFILTER))) {
            ((Map<String, Set<String>>) filter.get(DATAFILTER)).forEach((k, v) -> {
                int max = 0;
                Set<String> oneDim = new HashSet<>(10);
                for (String member : v) {
                    if (max < 100) {
                        oneDim.add(member);
                        max++;
                    } else {
                        break;
                    }
                }
                // A dimension that hit the cap is left out of the log rather than printed
                // partially.
                if (oneDim.size() < 100) {
                    dataFilter.put(k, oneDim);
                }
            });
        }
        return Pair.onePair(ObjectSerialUtil.toJson(cellFilter), ObjectSerialUtil.toJson(dataFilter));


    }

    /**
     * 按模板单元格设置过滤olap数据
     *
     * @param ctx
     * @param data
     * @param cellsFilter
     * @return
     */
    private List<Map<String, Object>> buildTableData(PushRpt2EasContext ctx, MDResultSet data,
                                                     Map<String, Map<String, Object>> cellsFilter) {
        List<Map<String, Object>> table = new ArrayList<>(10);
        String valueColName = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Outer loop over cells, inner loop over all data rows, so the cost is cells × rows. A row
        // matching several cells yields one output row per cell, and the cell iteration order sets
        // row order and sequence numbering.
        ctx.getCellParams().forEach((k, v) -> {
            Map<String, Object> cellFilter = cellsFilter.get(k);

            // A cell with no filter, for example one outside any data area, contributes nothing.
            if (ObjectUtils.isEmpty(cellFilter)) {
                return;
            }
            // Each cell rescans the full result from the start, so the cursor must be rewound
            // here.
            data.beforeFirst();
            while (data.next()) {
                Row row = data.getRow();
                Object value = row.getOriginalValue(valueColName);
                // Null values are skipped, so cells with no stored data produce no rows.
                if (Objects.isNull(value)) {
                    continue;
                }
                if (!this.match(cellFilter, row, ctx.getDimensions())) {
                    continue;
                }
                BigDecimal amount = null;
                String txt = null;
                // Numeric values go to amount; anything else becomes text, formatted according to
                // the data type of the row's full member combination.
                if (value instanceof Number) {
                    amount = row.getBigDecimal(valueColName);
                } else {
                    Map<String, String> dim2Members = this.getDim2MembersMap(data.getRow(), ctx.getDimensions());
                    DataTypeEnum dataType = DataTypeUtil.getDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                    if (DataTypeEnum.DATETP == dataType) {
                        try {
                            // A date string is normalised to yyyy-MM-dd. If parsing fails, the raw
                            // string is pushed and the error is only logged.
                            Date date = DateTimeUtils.parseStrDate(data.getRow().getString(valueColName));
                            txt = DateTimeUtils.format(date, "yyyy-MM-dd");
                        } catch (Exception e) {
                            txt = data.getRow().getString(valueColName);
                            log.error("--PushRpt2EasService.buildTableData: convert date:", e);
                        }
                    } else {
                        txt = data.getRow().getString(valueColName);
                    }

                }

                // A cell filter without floating descriptors means a fixed cell, which yields
                // exactly one row with no floating item.
                if (CollectionUtils.isEmpty((Set<String>) cellFilter.get(FLOATDIMENSION))) {
                    this.packFixedRptRowInfo(table, row, ctx, amount, txt, v);
                } else {
                    //浮动维度设置
                    Set<String> floatDims = ((Set<String>) cellFilter.get(FLOATDIMENSION)).stream()
                            .map(dim -> dim.split("!")[0])
                            .collect(Collectors.toSet());
                    // <index,dim>,index 代表需要取值的浮动维度的列位置
                    Map<Integer, String> index2FloatDim = ((Set<String>) cellFilter.get(FLOATDIMENSION)).stream()
                            .filter(dim -> {
                                Integer index = Integer.parseInt(dim.split("!")[1]);
                                return index >= 0;
                            })
                            .collect(Collectors.toMap(dim -> Integer.valueOf(dim.split("!")[1]), dim -> dim.split("!")[0]));
                    // Pairs each floating dimension with this row's member number; the pairs feed
                    // both the choice of floating item and the sequence key.
                    List<Pair<String, String>> dynItem = new ArrayList<>(3);
                    floatDims.forEach(d -> {
                        dynItem.add(Pair.onePair(d, row.getString(d)));
                    });
                    this.packDynRptRowInfo(table, row, ctx, amount, txt, v, dynItem, index2FloatDim);
                }
            }
        });
        return table;
    }

    //获取维度成员映射
    private Map<String, String> getDim2MembersMap(Row row, List<String> allDim) {
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        allDim.forEach(dim -> {
            String s = dim2Members.put(dim, row.getString(dim));
        });
        return dim2Members;
    }

    /**
     * Adds the main row for a floating cell, carrying the value and the floating-item key and
     * name. It then adds one text-only row for each other floating dimension whose own column cell
     * on the same sheet row is mapped. Only those extra rows go through checkDynaRecordExists; the
     * main row is always added.
     */
    private void packDynRptRowInfo(List<Map<String, Object>> table, Row r, PushRpt2EasContext ctx,
                                   BigDecimal amount, String txt,
                                   Map<String, String> cellParam,
                                   List<Pair<String, String>> dynItem,
                                   Map<Integer, String> index2FloatDim) {
        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, r, ctx, cellParam);
        // Type code 1 marks a numeric value in famount, and 3 marks text in ftext.
        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("ftext", txt);
        row.put("famount", amount);
        //浮动维度处理
        //浮动维度编码
        String floatItemDim = this.getFloatItemDim(ctx.getSeqDimNum(), dynItem);
        // The own-company dimension joins the sequence key only for intercompany pushes whose
        // context contains that dimension.
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        // Must be called after the floating item is chosen, because the item dimension and member
        // form the row key of the sequence table.
        String appendSequence = getSeq(r, dynItem, floatItemDim, needMyCompany);
        //此都是按映射后存储的方式进行处理
        boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation()
                .getSingeDimRelationByDimId(ctx.getDimsMap().get(floatItemDim)).getSourceDimItem() == null;
        if (!hasNotMembMapped2Eas) {
            this.singleMapModel.buildTar(ctx.getDimsMap().get(floatItemDim));
        }
        String membNum = r.getString(floatItemDim);
        String targMembNam = getDynamicName(ctx, floatItemDim, membNum, hasNotMembMapped2Eas, null) + appendSequence;
        // The first occurrence is keyed by the plain member number. A repeat carries the suffixed
        // name, for example "1001" first and then "Cash@1", so repeated keys stay distinct.
        row.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : membNum);
        row.put("fdynaitemname", targMembNam);
        table.add(row);
        // Keyed by floating dimension, holding the cell params of the cell at that dimension's
        // offset column on this cell's row.
        Map<String, Map<String, String>> mem2ValueFloatDims = getMem2ValueFloatDims(ctx, cellParam, index2FloatDim);
        mem2ValueFloatDims.forEach((k, v) -> {
            Map<String, Object> rowFloatItem = new HashMap<>();
            packRowCommonInfo(rowFloatItem, r, ctx, v);
            // Extra rows share the main row's floating key and name, so the target groups them
            // with the main row.
            rowFloatItem.put("fdynaitemkey", StringUtils.isNotEmpty(appendSequence) ? targMembNam : membNum);
            rowFloatItem.put("fdynaitemname", targMembNam);
            rowFloatItem.put("fdatatype", 3);
            String floatMembNum = r.getString(k);
            String floatMembName = getDynamicName(ctx, k, floatMembNum, hasNotMembMapped2Eas, null);
            //isNum为2时取成员的name，否则取成员的number
            rowFloatItem.put("ftext", getFloatItemRowFtext(String.valueOf(v.get("isNum")), floatMembNum, floatMembName));
            rowFloatItem.put("famount", null);
            if (!this.checkDynaRecordExists(rowFloatItem)) {
                table.add(rowFloatItem);
            }
        });
    }

    /**
     * Turns each offset into a sibling cell position on the same sheet row: x is the offset and y
     * is this cell's row. The offset is used as an absolute column, so with y = 5 and offset 2 the
     * lookup is at xy2Pos(2, 5). Offsets whose cell has no params are skipped; if two offsets map
     * to the same dimension, the later one overwrites the earlier.
     */
    private Map<String, Map<String, String>> getMem2ValueFloatDims(PushRpt2EasContext ctx,
                                                                   Map<String, String> cellParam, Map<Integer, String> index2FloatDim) {
        String cp = cellParam.get("cp");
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
     * Picks the floating dimension that keys the item. InternalCompany wins as soon as it is met;
     * otherwise the last non-sequence dimension in list order is taken. If every pair is the
     * sequence dimension, the result is the empty string.
     */
    private String getFloatItemDim(String seqDimNum, List<Pair<String, String>> dynItem) {
        String floatItemDim = "";
        for (Pair<String, String> item : dynItem) {
            //如果是报告序列 跳过 因为报告序列前端需要显示所以不能删除，真正的浮动维度 需要去掉
            if (!item.p1.equals(seqDimNum)) {
                floatItemDim = item.p1;
            }
            if (item.p1.equals(PresetConstant.INTERNALCOMPANY_DIM)) {
                break;
            }
        }
        return floatItemDim;
    }

    /**
     * All dimensions must pass. A dimension with no filter passes. A Set passes only on
     * membership, so an empty set rejects every row. A List passes if any of its sets contains the
     * member. Filter keys that are not dimension names, such as the floating-descriptor entry, are
     * never consulted.
     */
    private boolean match(Map<String, Object> cellFilter, Row row, List<String> dimensions) {
        for (String dim : dimensions) {
            Object dimFilter = cellFilter.get(dim);
            if (dimFilter == null) {
                continue;
            }
            if (dimFilter instanceof Set) {
                if (!((Set<String>) dimFilter).contains(row.getString(dim))) {
                    return false;
                }
            } else if (dimFilter instanceof List) {
                //如果是浮动维度，只要满足任意一个浮动维度就满足;这个地方要注意当列明细和行明细都可能包含浮动维度的情况
//        如果行上面设置了多个浮动维度，数据成员都存在列的明细里面，此时列上面也需要按照这样遍历。
//        如果行列重复维度设置不同组成员，只有行成员值和列交集对应数据时才会取数；
                boolean isMatch = false;
                // The loop does not stop at the first hit; the outcome is the same either way.
                for (Set<String> set : (List<Set<String>>) dimFilter) {
                    if (set.contains(row.getString(dim))) {
                        isMatch = true;
                    }
                }
                if (!isMatch) {
                    return false;
                }
            }
        }
        return true;
    }

    //报表为主键+浮动明细+变动维度 组合 一般是单行单数，出现重复的情况主要是有成员映射的情况 ,标识后续编码+或者转换后相同
    private Table<String, String, SquenceCounter> sequenceTable = HashBasedTable.create();

    /**
     * 根据报表 行主键和浮动明细确定 唯一key，同时在获取行数据的时候再使用固定序列 编号递增，确定序列号
     *
     * @param r            行数据
     * @param dynItem      需要浮动维度数据的其他做作为列数据
     * @param floatItemDim 浮动几项 需要作为版本号使用
     */
    private String getSeq(Row r, List<Pair<String, String>> dynItem, String floatItemDim, boolean needMyCompany) {
        StringBuilder rowKeyBuilder = new StringBuilder();
        rowKeyBuilder.append(floatItemDim).append(r.getString(floatItemDim));
        if (needMyCompany) {
            rowKeyBuilder.append(PresetConstant.MYCOMPANY_DIM).append(r.getString(PresetConstant.MYCOMPANY_DIM));
        }
        String rowKey = rowKeyBuilder.toString();
        StringBuilder colKeyBuilder = new StringBuilder();
        // Sorting by dimension number makes the column key independent of set iteration order.
        List<Pair<String, String>> sortedItems = dynItem.stream().sorted(Comparator.comparing(d -> d.p1)).collect(Collectors.toList());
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
        SquenceCounter counter = sequenceTable.get(rowKey, colKey);
        if (counter == null) {
            counter = new SquenceCounter();
            // Counts distinct column keys for this row key, not rows, so repeats of the same
            // combination do not advance the number.
            if (sequenceTable.row(rowKey).size() > 0) {
                counter.setSequence(sequenceTable.row(rowKey).size());
            }
            sequenceTable.put(rowKey, colKey, counter);
        }
        return counter.sequence == 0 ? "" : String.format("@%d", counter.sequence);
    }

    /**
     * Holds a sequence number that is fixed when the counter is created and never incremented
     * afterwards.
     */
    protected static class SquenceCounter {
        private int sequence = 0;

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }
    }

    /**
     * Fixed cells carry no floating item; their rows are added without the duplicate check that
     * floating extra rows get.
     */
    private void packFixedRptRowInfo(List<Map<String, Object>> table, Row r, PushRpt2EasContext ctx,
                                     BigDecimal amount, String txt,
                                     Map<String, String> cellParam) {
        Map<String, Object> row = new HashMap<>();
        packRowCommonInfo(row, r, ctx, cellParam);
        row.put("fdynaitemkey", null);
        row.put("ftext", txt);
        row.put("fdatatype", amount == null ? 3 : 1);
        row.put("famount", amount);
        row.put("fdynaItemname", null);
        table.add(row);
    }

    /**
     * Fills the fields shared by every pushed row. headpk is a fresh id per row. fcompany maps the
     * row's entity member through the entity mapping. Currency is the first target currency, so an
     * empty list throws. Period type and source type are converted to target codes through their
     * enums.
     */
    private void packRowCommonInfo(Map<String, Object> row, Row r, PushRpt2EasContext ctx, Map<String, String> cellParam) {
        // 表头信息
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
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        // Own-company number and name are filled only for intercompany pushes that include that
        // dimension; otherwise the keys are absent from the map.
        if (needMyCompany) {
            boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation()
                    .getSingeDimRelationByDimId(ctx.getDimsMap().get(PresetConstant.MYCOMPANY_DIM)).getSourceDimItem() == null;
            String myNum = r.getString(PresetConstant.MYCOMPANY_DIM);
            row.put("fownnumber", myNum);
            row.put("fownname", getDynamicName(ctx, PresetConstant.MYCOMPANY_DIM, myNum, hasNotMembMapped2Eas, null));
        }
    }

    /**
     * Holds at most 100 names, keyed "dimension|member". Only mapped lookups are cached; direct
     * model lookups are not.
     */
    private Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(100).build();

    /**
     * @param srcDimNum     模板取数维度的编码
     * @param srcMembNumb
     * @param isGetSrc
     * @param targDimMembNumb
     * @return
     */
    private String getDynamicName(PushRpt2EasContext ctx, String srcDimNum, String srcMembNumb, boolean isGetSrc, String targDimMembNumb) {
        if (isGetSrc) {//如果是非数值类型, 或者映射维度和当期做数据取数维度一致 直接获取成员名称
            return MemberReader.findMemberByNumber(ctx.getModel().p2, srcDimNum, srcMembNumb).getName();
        }
        try {
            return cache.get(srcDimNum + "|" + srcMembNumb, () -> {
                MappedDimItem dimItem = ctx.getInteCtx().getMappedRelation()
                        .getSingeDimRelationByDimId(ctx.getDimsMap().get(srcDimNum)).getSourceDimItem().getDimItem();
                //映射表里面找到映射的ID
                Pair<Long, String> pair = this.singleMapModel.getSrc(srcDimNum, srcMembNumb);
                String entityNumb = dimItem.getEntityNumb();
                if (StringUtils.isNotEmpty(entityNumb) && pair != null) {
                    DynamicObject dyna = BusinessDataServiceHelper.loadSingle(entityNumb, "name", new QFBuilder().add("number", "=", pair.p2).toArray());
                    if (dyna != null) {
                        return dyna.getString("name");
                    }
                }
                return String.format(ResManager.loadKDString("找不到维度[%1$s]源成员[%2$s]对应名称", "SupplierCollector_0", "fi-bcm-business", new Object[0]), srcDimNum, srcMembNumb);
            });
        } catch (ExecutionException e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * Returns an empty map for templates not stored by dimension, which makes execute return an
     * empty list. For every target index param it merges the cell's row and column members with
     * the view members into one cell filter, and folds each into the data filter. It throws when
     * no cell filter survives or when the data filter ends up empty.
     */
    private Map<String, Object> getDataFilterAndCellFilter(PushRpt2EasContext ctx) {
        Map<String, Object> filter = new HashMap<>(3);
        List<TemplateModel> templateModels = ctx.getTemplateModels();
        TemplateModel tmplModel = templateModels.get(0);
        // 存储方式分类报表行维度和列维度分开存储
        if (!tmplModel.isSaveByDim()) {
            return filter;
        }
        Map<String, Map<String, Object>> cellsFilter = new HashMap<>(16);
        Map<String, Set<String>> dataFilter = new HashMap<>(16);
        // Built once and reused for every cell; it holds entity, scenario, year, period, currency,
        // view-point and page members.
        Map<String, Object> dimFilter = getFilterView(ctx);
        for (Map<String, String> m : ctx.getTarIndexParams()) {
            // 获取每一个数据单元格的dimension信息
            // 最终设置过滤时，取最后设置维度成员的并集
            Map<String, Object> rowAndColMap = this.getRowAndColDim(tmplModel, m.get(CELLPOSITION));
            Map<String, Object> allFilter = new HashMap<>(16);
            if (rowAndColMap.size() > 0) {
                rowAndColMap.forEach((k, v) -> {
                    if (FLOATDIMENSION.equals(k)) {
                        // The two branches differ only in the value type they expect: a Set per
                        // descriptor, or a Set or List when member limits apply.
                        if (isNotUserMemLimit) {
                            ((Map<String, Set<String>>) v).forEach((k1, v1) -> {
                                allFilter.put(k1.split("!")[0], v1);
                            });
                        } else {
                            ((Map<String, Object>) v).forEach((k1, v1) -> {
                                allFilter.put(k1.split("!")[0], v1);
                            });
                        }
                        // Stores the descriptor strings, such as "X!3", under FLOATDIMENSION;
                        // buildTableData later splits them into dimension and offset.
                        allFilter.put(FLOATDIMENSION, ((Map<String, String>) v).keySet());
                    } else {
                        Set<String> set = new HashSet<>(2);
                        set.add((String) v);
                        allFilter.put(k, set);
                    }
                });
                // Runs after the row and column members, so a view or page member replaces a row
                // or column member of the same dimension. Entity is stored as the set of mapped
                // entity numbers.
                dimFilter.forEach((k, v) -> {
                    Set<String> set = new HashSet<>(2);
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(k)) {
                        set = (Set<String>) v;
                    } else {
                        set.add((String) v);
                    }
                    allFilter.put(k, set);
                });
                cellsFilter.put(m.get(CELLPOSITION), allFilter);
                this.setDataFilter(allFilter, dataFilter, ctx.getDimensions());
            }
        }
        // The data filter can be empty even with cell filters present, because setDataFilter drops
        // every dimension not constrained by all cells.
        if (cellsFilter.size() > 0 && dataFilter.size() > 0) {
            filter.put(CELLFILTER, cellsFilter);
            filter.put(DATAFILTER, dataFilter);
            return filter;
        }
        log.info("PushRpt2EasService.getDataFilterAndCellFilter.cellsFilter is empty.");
        throw new KDBizException(ResManager.loadKDString("无数据区域数据需要返回，请检查单元格映射。", "PushRpt2EasServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * 数据获取会和当前单元格的默认维度成员一起取数
     *
     * @param allFilter
     * @param dataFilter
     * @param dims
     */
    private void setDataFilter(Map<String, Object> allFilter, Map<String, Set<String>> dataFilter, List<String> dims) {
        //首次取出所有维度的数据
        if (dataFilter.size() == 0) {
            dims.forEach(k -> {
                Set<String> set = dataFilter.put(k, new HashSet<>());
            });
        }
        // Removals are collected and applied after the loop; removing inside forEach would throw
        // ConcurrentModificationException.
        Set<String> needDeleteDim = new HashSet<>();
        dataFilter.forEach((k, v) -> {
            Object filterValue = allFilter.get(k);
            if (filterValue != null) {
                if (filterValue instanceof Set) {
                    if (!CollectionUtils.isEmpty((Set<String>) filterValue)) {
                        dataFilter.get(k).addAll((Set<String>) filterValue);
                    } else {
                        needDeleteDim.add(k);
                    }
                } else if (filterValue instanceof List) {
                    needDeleteDim.add(k);
                }
            } else {
                needDeleteDim.add(k);
            }
        });
        needDeleteDim.forEach(dataFilter::remove);
    }


    /**
     * 获取非行列维度信息
     *
     * @param ctx
     * @return
     */
    private Map<String, Object> getFilterView(PushRpt2EasContext ctx) {
        Map<String, Object> dimFilter = new HashMap<>(16);
        dimFilter.put(DimEntityNumEnum.ENTITY.getNumber(), ctx.getEntityMapping().keySet());
        dimFilter.put(DimEntityNumEnum.SCENARIO.getNumber(), ctx.getScene().p2);
        dimFilter.put(DimEntityNumEnum.YEAR.getNumber(), ctx.getYear().p2);
        dimFilter.put(DimEntityNumEnum.PERIOD.getNumber(), ctx.getPeriod().p2);
        dimFilter.put(DimEntityNumEnum.CURRENCY.getNumber(), ctx.getCurrency().p2);
        TemplateModel tm = ctx.getTemplateModels().get(0);
        //视点维度
        for (ViewPointDimensionEntry v : tm.getViewPointDimensionEntries()) {
            dimFilter.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }
        //页面维度
        for (PageDimensionEntry v : tm.getPageDimensionEntries()) {
            String dim = v.getDimension().getNumber();
            if (PresetConstant.ENTITY_DIM.equals(dim)
                    || PresetConstant.FY_DIM.equals(dim)
                    || PresetConstant.SCENE_DIM.equals(dim)
                    || PresetConstant.PERIOD_DIM.equals(dim)
                    || PresetConstant.CURRENCY_DIM.equals(dim)) {
                continue;
            }
            //取页面维度 参数映射的默认值
            String member = getTargetMember(ctx, v.getDimension().getId());
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("苍穹%1$s模板的页面维包含%2$s维度，维度映射未设置%3$s维度目标缺省值。", "PushRpt2EasServiceHelper_1", "fi-bcm-formplugin", new Object[0]), tm.getNumber(), dim, dim));
            }
            dimFilter.put(dim, member);
        }
        return dimFilter;
    }

    /**
     * 获取维度的默认
     * 1.参数映射 获取默认值
     * 2.如果参数和映射对应不上则取苍穹里面的默认值
     */
    private String getTargetMember(PushRpt2EasContext ctx, Long dimId) {
        IIntegrateContext inteCtx = ctx.getInteCtx();
        String member = null;
        DimMappedRelation.DimAndDefValRela dimDefVals = inteCtx.getTargetDefaultValsMap().get(dimId);
        if (dimDefVals != null && !ObjectUtils.isEmpty(dimDefVals.getDefVals())) {
            member = dimDefVals.getDefVals().get(0).getNumber();
        } else {//如果映射没有映射到上接口传过来的默认值 取参数映射的 默认值
            MappedDimItem dimItem = ctx.getInteCtx().getMappedRelation()
                    .getSingeDimRelationByDimId(dimId).getSourceDimItem().getDimItem();
            if (ctx.getDim2ParamMap().get(dimItem.getNumber()) != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add("schemeid", "=", ctx.getScheme().p1);
                qfb.add("dimmapid", "=", ctx.getInteCtx().getMappedRelation()
                        .getSingeDimRelationByDimId(dimId).getDimMappedId());
                qfb.add("srcmembnumber", "=", ctx.getDim2ParamMap().get(dimItem.getNumber()));
                DynamicObject[] dyn = BusinessDataServiceHelper.load("bcm_issinglemap",
                        "srcmembnumber,targmembnumber,targmembid",
                        qfb.toArray());
                if (dyn.length > 0) {
                    member = dyn[0].getString("targmembnumber");
                }
            }
        }
        return member;
    }

    /**
     * 单元格维度处理成map，维度为key，成员换忽略为value，特殊处理浮动维度成员（可能存在多个），需要获取多个成员的情况
     *
     * @param tmplModel
     * @param position
     * @return
     */
    private Map<String, Object> getRowAndColDim(TemplateModel tmplModel, String position) {
        Map<String, Object> map = new HashMap<>();
        boolean isFloat = TemplateTypeEnum.DYNA.getType() == tmplModel.getTemplateType();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmplModel.getRptData());
        Point cellPoint = ExcelUtils.pos2Point(position);
        // getCell takes row then column, hence y before x.
        Cell cell = sm.getBook().getSheet(0).getCell(cellPoint.y, cellPoint.x);
        //处理左侧和上面单独放置在关键维度的信息
        Object keyDimFlag = cell.getUserObject("KEY_DIM_FLAG");
        //动态报表 - 查找指定单元格在哪个基准点
        if (isFloat) {
            //默认取的是行数据所在的基准点
            int direct = 0;
            int fixIndex = 0;
            boolean isDataArea = false;
            BasePointInfo hitBasePoint = null;
            // Only the first area containing the cell is examined; the break after the inner block
            // ends the scan once such an area is found.
            for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
                isDataArea = ExcelUtils.isWithInScope(e.getAreaRange(), cellPoint.toString());
                if (!isDataArea) {
                    continue;
                }
                List<BasePointInfo> basePoints = e.getBasePoints();
                if (!ObjectUtils.isEmpty(basePoints)) {
                    // The direction of the first base point applies to all base points of the
                    // area.
                    direct = basePoints.get(0).getDirect();
                    for (BasePointInfo basePoint : basePoints) {
                        RangeModel b = new RangeModel(basePoint.getDynaRange());
                        //判断单元格所在的变化基准点 入股按列 增减 用行所在的区域维度，如果按行增减 用列所在的区域维度
                        if (direct == 2 && b.getY_start() <= cellPoint.y && cellPoint.y <= b.getY_end()) {
                            hitBasePoint = basePoint;
                            fixIndex = cell.getCol() - ExcelUtils.pos2X(e.getAreaRange().split(":")[0]);
                        } else if (direct == 1 && b.getX_start() <= cellPoint.x && cellPoint.x <= b.getX_end()) {
                            hitBasePoint = basePoint;
                            fixIndex = cell.getRow() - ExcelUtils.pos2Y(e.getAreaRange().split(":")[0]);
                        } else continue;
                    }
                }
                break;
            }
            // isDataArea is only still true here if the loop broke on an area containing the cell.
            if (isDataArea && hitBasePoint != null) {
                //    处理固定成员维度的信息 取该维度变化范围第默认成员
                hitBasePoint.getFixMemberPosition().get(fixIndex).forEach(dim -> {
                    map.put(dim.getDimension().getNumber(), dim.getNumber());
                });
                // 处理浮动维度信息
                List<BasePointInnerLineInfo> lines = hitBasePoint.getBasePointInnerLineInfo();
                if (isNotUserMemLimit) {
                    Map<String, Set<String>> floatDimension = new HashMap<>();
                    lines.forEach(line -> {
                        if (line.isFloated()) {
                            //每个浮动维度应该只有一个序列
                            Set<String> numbers = getDynaMembScopesMembers(line.getDynaMembScopes(), tmplModel.getModelId());
                            // Floating lines are keyed "dimension!offset" with every member of
                            // their scopes; non-floating lines contribute one member, the last
                            // scope winning.
                            floatDimension.put(line.getDimension().getNumber() + "!" + line.getOffset(), numbers);
                        } else {
                            line.getDynaMembScopes().forEach(scope -> {
                                map.put(line.getDimension().getNumber(), scope.getMember().getNumber());
                            });
                        }
                    });
                    map.put(FLOATDIMENSION, floatDimension);
                } else {
                    Map<String, Object> floatDimension = new HashMap<>();
                    lines.forEach(line -> {
                        if (line.isFloated()) {
                            //每个浮动维度应该只有一个序列
                            Object numbers = getDynaMembScopesMembersMemLimit(line.getDynaMembScopes(), tmplModel.getModelId());
                            floatDimension.put(line.getDimension().getNumber() + "!" + line.getOffset(), numbers);
                        } else {
                            line.getDynaMembScopes().forEach(scope -> {
                                map.put(line.getDimension().getNumber(), scope.getMember().getNumber());
                            });
                        }
                    });
                    map.put(FLOATDIMENSION, floatDimension);
                }
            } else if (isDataArea && keyDimFlag != null) {
                List<DimMember> members = (List<DimMember>) keyDimFlag;
                members.forEach(mem -> {
                    map.put(mem.getDimension().getNumber(), mem.getNumber());
                });
            }
        } else {
            if (keyDimFlag != null) {
                ((List<DimMember>) keyDimFlag).forEach(mem -> {
                    map.put(mem.getDimension().getNumber(), mem.getNumber());
                });
            }
        }
        return map;
    }

    /**
     * 根据成员范围获取浮动维度的成员编码集合
     * <p>
     * 权限判断逻辑 MembRangeItem.matchItems
     *
     * @param list
     */
    private Set<String> getDynaMembScopesMembers(List<DynaMembScopeInfo> list, Object modelId) {
        Set<String> numbers = new HashSet<>();
        for (DynaMembScopeInfo scInfo : list) {
            new MembRangeItem(scInfo.getMember().getDimension().getUqCode(),
                    scInfo.getMember().getId(),
                    scInfo.getMember().getNumber(),
                    scInfo.getRangeId(),
                    scInfo.isCustom(),
                    modelId).matchItems(c -> numbers.add(c.getNumber()));
        }
        return numbers;
    }


    /**
     * 往来公司维度返回成员集合列表，其他维度返回成员编码集合
     *
     * @param list
     */
    private Object getDynaMembScopesMembersMemLimit(List<DynaMembScopeInfo> list, Object modelId) {
        Set<String> numbers = new HashSet<>(16);
        List<Set<String>> numbersList = new ArrayList<>(16);
        String uqCode = null;
        for (DynaMembScopeInfo scInfo : list) {
            uqCode = scInfo.getMember().getDimension().getUqCode();
            if ("bcm_icmembertree".equals(uqCode)) {
                //获取自定义公司数据
                IDNumberTreeNode member = MemberReader.findMemberById((long) modelId, uqCode, scInfo.getMember().getId());
                MembBaseItem mbi = new MembBaseItem(uqCode, scInfo.getMember().getId(), member.getLongNumber(), scInfo.getMember().getNumber(), scInfo.getRangeId(), scInfo.isCustom(), modelId);
                Set<String> membersUnmodifiable = mbi.matchItem4UnmodifiableSet();
                if (membersUnmodifiable != null) {
                    numbersList.add(membersUnmodifiable);
                }

            } else {
                //对于非公司
                new MembRangeItem(uqCode,
                        scInfo.getMember().getId(),
                        scInfo.getMember().getNumber(),
                        scInfo.getRangeId(),
                        scInfo.isCustom(),
                        modelId).matchItems(c -> numbers.add(c.getNumber()));
            }
        }
        if ("bcm_icmembertree".equals(uqCode)) {
            return numbersList;
        } else {
            return numbers;
        }

    }

    /**
     * Selects the money measure and every dimension, and restricts each dimension in the data
     * filter to its member set; dimensions absent from the filter are not restricted.
     */
    private MDResultSet queryOlap(String modelNum, Map<String, Set<String>> dataFilter, List<String> dimensions) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(dimensions.toArray(new String[0]));
        dataFilter.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
        if (!isNotUserMemLimit && !dataFilter.containsKey("InternalCompany")) {
            // The intersection cast makes the lambda Serializable as well as an ISqlLazyFilter.
            ISqlLazyFilter filter = (ISqlLazyFilter & Serializable) member -> true;
            sql.addLazyFilter("InternalCompany", filter);
        }
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 动态行整行数据重复的时候，推送接口的话 会报错，需要根据特定规则，只插入去重后的数据
     * <p>
     * 1.行上面存在动态维度且数据有重复的情况 当键值对都一样的时候会有重复行
     * <p>
     * 2.行上面不存在动态维度维度且存在行列交集取不同数的时候 也可能有重复行
     */
    private boolean checkDynaRecordExists(Map<String, Object> row) {
        if (this.dynaRowExistsFilter == null) {
            this.dynaRowExistsFilter = BloomFilter.create(
                    Funnels.stringFunnel(Charset.defaultCharset()),
                    1000000,
                    0.0010000000474974513);
        }
        String hashStr = new StringBuilder()
                .append(row.get("fcompany"))
                .append(row.get("fcurrency"))
                .append(row.get("frptitem"))
                .append(row.get("fyear"))
                .append(row.get("fperiod"))
                .append(row.get("fperiodtype"))
                .append(row.get("frptsrctype"))
                .append(row.get("fdataelement"))
                .append(row.get("fisInterexch"))
                .append(row.get("fdynaitemkey"))
                .append(row.get("fdynaitemname"))
                .append(row.get("fdatatype"))
                .append(row.get("fownnumber"))
                .append(row.get("fownname"))
                .append(row.get("ftext"))
                .append(row.get("famount"))
                .toString();
        boolean isExists = this.dynaRowExistsFilter.mightContain(hashStr);
        if (!isExists) {
            this.dynaRowExistsFilter.put(hashStr);
        }
        return isExists;
    }

    /**
     * Runs the extension-model path: build filters, log them, run one dataset query per model,
     * group and first column, then match rows to cells. The finally block closes every dataset
     * even when row building throws.
     */
    public List<Map<String, Object>> executeExtend(PushRpt2EasContext ctx) {
        Map<String, Object> filter = this.getDataFilterAndCellFilterExtend(ctx);
        try {
            Pair<String, String> filter4Log = buildLogFilter(filter);
            log.info("PushRpt2EasService-cellFilter:" + filter4Log.p1);
            log.info("PushRpt2EasService-dataFilter:" + filter4Log.p2);
        } catch (Exception e) {
            log.error(e);
        }
        if (filter.get(DATAFILTER) == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, DataSet>> resSet = this.queryExtend(ctx, (Map<String, Set<String>>) filter.get(DATAFILTER), ctx.getDimensions(), (Map<String, Object>) filter.get(DIMFILTER));
        try {
            this.singleMapModel = new SingleMapModel(ctx.getInteCtx());
            return this.buildTableDataExtend(ctx, resSet, (Map<String, Map<String, Set<String>>>) filter.get(CELLFILTER));
        } finally {
            resSet.forEach(m -> m.values().forEach(DataSet::close));
        }
    }

    /**
     * For every dataset, each row is tested against each cell param, so a row matching several
     * cells yields several output rows. dynKeyMap is new per dataset, so floating suffixes restart
     * for each query group.
     */
    private List<Map<String, Object>> buildTableDataExtend(PushRpt2EasContext ctx, List<Map<String, DataSet>> resSet,
                                                           Map<String, Map<String, Set<String>>> cellsFilter) {
        List<Map<String, Object>> table = new ArrayList<>(10);
        Pair<Map<String, String>, Map<String, String>> fieldPair = getFieldMapped(ctx.getModel().p1);
        for (Map<String, DataSet> dataMap : resSet) {
            // Each map from queryExtend holds exactly one entry, keyed "extension model:first
            // column".
            String key = dataMap.keySet().stream().findFirst().get();
            DataSet data = dataMap.get(key);
            RowMeta rowMeta = data.getRowMeta();
            Set<String> rowKey = this.getRowKey(rowMeta);
            Map<String, Integer> dynKeyMap = new HashMap<>(16);
            String[] keyArr = key.split(":");
            while (data.hasNext()) {
                kd.bos.algo.Row algoRow = data.next();
                for (Map.Entry<String, Map<String, String>> map : ctx.getCellParams().entrySet()) {
                    Map<String, Set<String>> cellFilter = cellsFilter.get(map.getKey());
                    // keyArr[0] is the extension model number, which matchExtend compares with the
                    // cell's own model.
                    if (ObjectUtils.isEmpty(cellFilter) || !matchExtend(cellFilter, algoRow, rowKey, keyArr[0], fieldPair.p1)) {
                        continue;
                    }
                    this.packDynRptRowInfoExtend(table, cellFilter, algoRow, ctx, map.getValue(), fieldPair, rowKey, dynKeyMap, keyArr[1]);
                }
            }
        }
        return table;
    }

    /**
     * Returns two lookups keyed by field number: p1 gives the database column of each extension
     * field and each non-system dimension, and p2 gives the data type of each extension field.
     * Enumeration fields take their enumeration item's data type. A datatype that is not numeric
     * makes Integer.parseInt throw.
     */
    private Pair<Map<String, String>, Map<String, String>> getFieldMapped(Long modelId) {
        DynamicObjectCollection extModel = QueryServiceHelper.query("bcm_structofextend",
                "number,fieldmapped, datatype,enumitem.datatype",
                new QFilter[]{
                        new QFilter("model", "=", modelId)
                });
        DynamicObjectCollection userDefined = QueryServiceHelper.query("bcm_dimension",
                "number,fieldmapped",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("issysdimension", "=", "0")
                });
        Map<String, String> fieldMapped = new HashMap<>(16);
        Map<String, String> fieldType = new HashMap<>(16);
        for (DynamicObject object : extModel) {
            fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
            if (DataTypeEnum.ENUMTP.getCode() == Integer.parseInt(object.getString("datatype"))) {
                fieldType.put(object.getString("number"), object.getString("enumitem.datatype"));
            } else {
                fieldType.put(object.getString("number"), object.getString("datatype"));
            }
        }
        for (DynamicObject object : userDefined) {
            fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
        }
        return Pair.onePair(fieldMapped, fieldType);
    }

    /**
     * 扩展模型
     *
     * @param table
     * @param cellFilter
     * @param r
     * @param ctx
     * @param cellParam
     * @param fieldPair
     * @param rowKey
     * @param dynKeyMap
     * @param firstCol
     */
    private void packDynRptRowInfoExtend(List<Map<String, Object>> table, Map<String, Set<String>> cellFilter,
                                         kd.bos.algo.Row r, PushRpt2EasContext ctx,
                                         Map<String, String> cellParam, Pair<Map<String, String>, Map<String, String>> fieldPair, Set<String> rowKey,
                                         Map<String, Integer> dynKeyMap, String firstCol) {
        Map<String, Object> row = new HashMap<>(20);
        packRowCommonInfoExtend(row, r, ctx, cellParam, rowKey);
        //字段编码与数据库字段的映射
        Map<String, String> fieldMapped = fieldPair.p1;
        //单元格映射的列类型，如果是自定义则是自定义的类型
        Map<String, String> fieldType = fieldPair.p2;
        List<String> dimensions = ctx.getDimensions();
        // Each cell filter has exactly one extension column, set by setMap from the cell's column
        // offset.
        String col = cellFilter.get("extCol").stream().findFirst().get();
        Object cellValue = null;
        // Columns are named in lower case in the dataset, so a dimension column is read by its own
        // name and any other field through its mapped database column.
        if (rowKey.contains(col.toLowerCase())) {//维度列
            cellValue = r.get(col);
        } else {//非维度 从数据库字段取
            cellValue = r.get(fieldMapped.get(col));
        }
        // Typed extension fields that are not dimensions get a value by type. Types outside the
        // listed ones put no fdatatype, ftext or famount at all.
        if (fieldType.containsKey(col) && !dimensions.contains(col)) {//如果是非维度列
            int type = Integer.parseInt(fieldType.get(col));
            if (DataTypeEnum.DEFAULT.getCode() == type ||//数值
                    DataTypeEnum.CURRENCY.getCode() == type ||//本位币
                    DataTypeEnum.UNCURRENCY.getCode() == type || //非本位币
                    DataTypeEnum.PROPORTION.getCode() == type) {
                row.put("fdatatype", 1);//数值

                // A null numeric field is pushed as zero.
                BigDecimal res = new BigDecimal(cellValue == null ? "0" : cellValue.toString());
                row.put("ftext", null);
                // stripTrailingZeros alone can leave an exponent, for example 100.00 becomes 1E+2.
                // Going through toPlainString turns it back into 100 with scale 0, and 12.500
                // becomes 12.5.
                row.put("famount", new BigDecimal(res.stripTrailingZeros().toPlainString()));
            } else if (DataTypeEnum.DATETP.getCode() == type) {//日期类型
                row.put("fdatatype", 3);
                // Date fields are cast to Date and formatted yyyy-MM-dd; null gives an empty
                // string.
                String txt = cellValue == null ? "" : DateTimeUtils.format((Date) cellValue, "yyyy-MM-dd");
                row.put("ftext", txt);
                row.put("famount", null);
            } else if (DataTypeEnum.TXT.getCode() == type) {//文本类型
                row.put("fdatatype", 3);
                row.put("ftext", cellValue == null ? "" : cellValue.toString());
                row.put("famount", null);
            }
        } else {
            row.put("fdatatype", 3);
            //维度列
            String isNum = String.valueOf(cellParam.get("isNum"));
            // With isNum "2" a dimension column shows the member name, mapped where a source
            // mapping exists; otherwise the raw value as text.
            if ("2".equals(isNum) && dimensions.contains(col)) {
                //此都是按映射后存储的方式进行处理
                boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(ctx.getDimsMap().get(col)).getSourceDimItem() == null;
                if (!hasNotMembMapped2Eas) {
                    this.singleMapModel.buildTar(ctx.getDimsMap().get(col));
                }
                String floatMembName = getDynamicName(ctx, col, cellValue.toString(), hasNotMembMapped2Eas, null);
                row.put("ftext", floatMembName);
            } else {
                row.put("ftext", cellValue == null ? "" : cellValue.toString());
            }
            row.put("famount", null);
        }
        // The first column of the extension area keys the floating item, except that intercompany
        // pushes use InternalCompany when the dataset has that column.
        String floatItemDim = firstCol;
        //遇到列上面存在内部交易公司
        if (ctx.isInterExch() && rowKey.contains(DimEntityNumEnum.INTERCOMPANY.getNumber().toLowerCase())) {
            floatItemDim = DimEntityNumEnum.INTERCOMPANY.getNumber();
        }
        if (dimensions.contains(floatItemDim)) {//如果是维度字段
            boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation().getSingeDimRelationByDimId(ctx.getDimsMap().get(floatItemDim)).getSourceDimItem() == null;
            if (!hasNotMembMapped2Eas) {
                this.singleMapModel.buildTar(ctx.getDimsMap().get(floatItemDim));
            }
            String membNum = "";
            if (rowKey.contains(floatItemDim.toLowerCase())) {
                membNum = r.getString(floatItemDim.toLowerCase());
            } else {
                membNum = r.getString(fieldMapped.get(floatItemDim));
            }
            String targMembNam = getDynamicName(ctx, floatItemDim, membNum, hasNotMembMapped2Eas, null);
            //处理浮动维度序列
            String seq = getSeqExtend(dynKeyMap, membNum, cellParam.get("ri") + cellParam.get("de"), floatItemDim);
            targMembNam += seq;
            // As in the cube path, the first occurrence is keyed by the plain number and repeats
            // by the suffixed name.
            row.put("fdynaitemkey", StringUtils.isEmpty(seq) ? membNum : targMembNam);
            row.put("fdynaitemname", targMembNam);
        } else {//除了扩展模型的维度字段外，其他字段
            // For a non-dimension first column, key and name are both the mapped field value plus
            // any suffix.
            String membNum = r.getString(fieldMapped.get(floatItemDim));
            String seq = getSeqExtend(dynKeyMap, membNum, cellParam.get("ri") + cellParam.get("de"), floatItemDim);
            membNum += seq;
            row.put("fdynaitemkey", membNum);
            row.put("fdynaitemname", membNum);
        }
        table.add(row);
    }

    /**
     * 获取浮动明细的序列后缀，会计科目不加序列
     *
     * @param dynKeyMap    已出现的浮动明细计数
     * @param membNum      浮动明细成员编码
     * @param ri           报表项目与数据元素拼接的键
     * @param floatItemDim 浮动明细维度
     * @return
     */

    private String getSeqExtend(Map<String, Integer> dynKeyMap, String membNum, String ri, String floatItemDim) {
        if (DimEntityNumEnum.ACCOUNT.getNumber().equals(floatItemDim)) {
            return "";
        }
        String dynKey = membNum + ri;
        Integer seq = dynKeyMap.get(dynKey);
        if (seq == null) {
            dynKeyMap.put(dynKey, 1);
            return "";
        } else {
            dynKeyMap.put(dynKey, seq + 1);
            return "@" + seq;
        }
    }

    /**
     * Same header fields as packRowCommonInfo, except that the company is the first mapped entity
     * value rather than the row's entity, and own-company fields are added only when the dataset
     * has that column.
     */
    private void packRowCommonInfoExtend(Map<String, Object> row, kd.bos.algo.Row r, PushRpt2EasContext ctx,
                                         Map<String, String> cellParam, Set<String> rowKey) {
        // 表头信息
        row.put("headpk", GlobalIdUtil.genStringId());
        row.put("fcompany", ctx.getEntityMapping().values().stream().findFirst().get());
        row.put("fcurrency", ctx.getTarCurrencyNumbers().get(0));
        row.put("frptitem", cellParam.get("ri"));
        row.put("fdataelement", cellParam.get("de"));
        row.put("fyear", ctx.getTarYear());
        row.put("fperiod", ctx.getTarPeriod());
        row.put("fperiodtype", PeriodTypeEnum.getEnum(ctx.getTarPeriodType()).getValue());
        row.put("frptsrctype", RptSrcTypeEnum.getEnum(ctx.getTarRptType()).getValue());
        row.put("fisInterexch", ctx.isInterExch() ? 1 : 0);
        boolean needMyCompany = ctx.isInterExch() && ctx.isContainMyCompany();
        if (needMyCompany && rowKey.contains(PresetConstant.MYCOMPANY_DIM.toLowerCase())) {
            boolean hasNotMembMapped2Eas = ctx.getInteCtx().getMappedRelation()
                    .getSingeDimRelationByDimId(ctx.getDimsMap().get(PresetConstant.MYCOMPANY_DIM)).getSourceDimItem() == null;
            String myNum = r.getString(PresetConstant.MYCOMPANY_DIM);
            row.put("fownnumber", myNum);
            row.put("fownname", getDynamicName(ctx, PresetConstant.MYCOMPANY_DIM, myNum, hasNotMembMapped2Eas, null));
        }
    }

    /**
     * Collects the dataset's field names; callers test them against lower-cased dimension names.
     */
    private Set<String> getRowKey(RowMeta rowMeta) {
        Set<String> keySet = new HashSet<>(16);
        for (String key : rowMeta.getFieldNames()) {
            keySet.add(key);
        }
        return keySet;
    }

    /**
     * Rejects the row when the cell belongs to another extension model. For every other entry it
     * compares the row value by lower-cased dimension name and by mapped database column, when
     * either is a dataset field. Sets containing "*" accept any value, and entries matching no
     * field are ignored.
     */
    private boolean matchExtend(Map<String, Set<String>> cellFilter, kd.bos.algo.Row algoRow, Set<String> rowKey,
                                String key, Map<String, String> mappingKey) {
        for (Map.Entry<String, Set<String>> map : cellFilter.entrySet()) {
            if (!key.equals(cellFilter.get("extModelNumber").stream().findFirst().get())) {
                return false;
            }
            if (rowKey.contains(map.getKey().toLowerCase()) && !map.getValue().contains("*")
                    && !map.getValue().contains(algoRow.get(map.getKey().toLowerCase()))) {
                return false;
            }
            if (rowKey.contains(mappingKey.get(map.getKey())) && !map.getValue().contains("*")
                    && !map.getValue().contains(algoRow.get(mappingKey.get(map.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same shape as the cube variant, but every filter value is a Set. View members are added
     * first and row/column members after, so here the cell's own members override view members of
     * the same dimension. It also returns the view members under DIMFILTER for the process and
     * audit-trail filters.
     */
    private Map<String, Object> getDataFilterAndCellFilterExtend(PushRpt2EasContext ctx) {
        Map<String, Object> filter = new HashMap<>(3);
        List<TemplateModel> templateModels = ctx.getTemplateModels();
        TemplateModel tmplModel = templateModels.get(0);
        // 存储方式分类报表行维度和列维度分开存储
        if (!tmplModel.isSaveByDim()) {
            return filter;
        }
        Map<String, Map<String, Set<String>>> cellsFilter = new HashMap<>(16);
        Map<String, Set<String>> dataFilter = new HashMap<>(16);
        Map<String, Object> dimFilter = this.getFilterView(ctx);

        for (Map<String, String> m : ctx.getTarIndexParams()) {
            // 获取每一个数据单元格的dimension信息
            Map<String, Object> rowAndColMap = this.getRowAndColDimExtend(tmplModel, m.get(CELLPOSITION), ctx.getModel().p1);

            Map<String, Set<String>> allFilter = new HashMap<>(16);
            // Non-empty only for cells inside an extension area; setMap then guarantees the four
            // keys setDataFilterExtend reads.
            if (rowAndColMap.size() > 0) {
                dimFilter.forEach((k, v) -> {
                    Set<String> set = new HashSet<>(2);
                    // Set values such as the mapped entity numbers are stored as the same
                    // instance, not copied.
                    if (v instanceof Set) {
                        set = (Set<String>) v;
                    } else {
                        set.add((String) v);
                    }
                    allFilter.put(k, set);
                });
                rowAndColMap.forEach((k, v) -> {
                    Set<String> set = new HashSet<>(2);
                    if (v instanceof Set) {
                        set = (Set<String>) v;
                    } else {
                        set.add((String) v);
                    }
                    allFilter.put(k, set);
                });
                cellsFilter.put(m.get(CELLPOSITION), allFilter);
                this.setDataFilterExtend(allFilter, dataFilter);
            }
        }
        if (cellsFilter.size() > 0 && dataFilter.size() > 0) {
            filter.put(CELLFILTER, cellsFilter);
            filter.put(DATAFILTER, dataFilter);
            filter.put(DIMFILTER, dimFilter);
            return filter;
        }
        log.info("PushRpt2EasService.getDataFilterAndCellFilter.cellsFilter is empty.");
        throw new KDBizException(ResManager.loadKDString("无数据区域数据需要返回，请检查单元格映射。",
                "PushRpt2EasServiceHelper_0",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Parses the template spread data for each call and collects the extension-area settings that
     * contain the cell.
     */
    private Map<String, Object> getRowAndColDimExtend(TemplateModel tmplModel, String position, Long modelId) {
        Map<String, Object> map = new HashMap<>();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmplModel.getRptData());
        Point cellPoint = ExcelUtils.pos2Point(position);
        getExtendCol(map, sm, cellPoint, modelId);
        return map;
    }

    /**
     * 获取扩展模型所在的列并且获取扩展模型间的其它维度的值
     *
     * @param map
     * @param sm
     * @param cellPoint
     * @param modelId
     */
    private void getExtendCol(Map<String, Object> map, SpreadManager sm, Point cellPoint, Long modelId) {
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = e.getExtendInfo();
            if (extendInfo != null) {
                String areaRange = e.getAreaRange();
                String[] areaRangeArr = areaRange.split(":");
                Point cellStart = ExcelUtils.pos2Point(areaRangeArr[0]);
                Point cellEnd = ExcelUtils.pos2Point(areaRangeArr[1]);
                if (this.includeCell(cellPoint, cellStart, cellEnd)) {
                    // The column offset within the area selects the extension column for this
                    // cell.
                    setMap(map, extendInfo, cellPoint.x - cellStart.x, modelId);
                }
            }
        }
    }

    /**
     * Records model, group, this cell's column and the area's first column, each as a single
     * string. Each floating dimension gets the members matched by its scopes, else its single
     * member, else "*", which matchExtend treats as accepting any value.
     */
    private void setMap(Map<String, Object> map, ExtendInfo extendInfo, int index, Long modelId) {
        map.put("extModelNumber", extendInfo.getExtModelNumber());
        map.put("extGroup", extendInfo.getExtGroup());
        List<String> cols = extendInfo.getCols(true);
        map.put("extCol", cols.get(index));
        map.put("firstCol", cols.get(0));

        List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        for (FloatDimInfo fdi : floatdims) {
            String number = fdi.getDimension().getNumber();
            Set<String> numberSet = new HashSet<>(16);
            if (fdi.getDynaMembScopes().size() > 0) {
                for (DynaMembScopeInfo dmsi : fdi.getDynaMembScopes()) {
                    MembRangeItem rangItem = new MembRangeItem(
                            fdi.getDimension().getUqCode(),
                            dmsi.getMember().getId(),
                            dmsi.getMember().getNumber(),
                            RangeEnum.getRangeByVal(dmsi.getRangeId()),
                            dmsi.isCustom(), modelId);
                    rangItem.matchItems(c -> numberSet.add(c.getNumber()));
                }
            } else if (fdi.getMember() != null) {
                numberSet.add(fdi.getMember().getNumber());
            }
            if (numberSet.size() == 0) {
                numberSet.add("*");
            }
            map.put(number, numberSet);
        }
    }

    /**
     * Bounds are inclusive on both axes.
     */
    private boolean includeCell(Point cellPoint, Point cellStart, Point cellEnd) {
        return cellPoint.x >= cellStart.x && cellPoint.y >= cellStart.y && cellPoint.x <= cellEnd.x
                && cellPoint.y <= cellEnd.y;
    }

    /**
     * 按 扩展模型:分组:首列 归集需要查询的列
     *
     * @param allFilter
     * @param dataFilter
     */
    private void setDataFilterExtend(Map<String, Set<String>> allFilter, Map<String, Set<String>> dataFilter) {
        String extModelNumber = allFilter.get("extModelNumber").stream().findAny().get();
        String extGroup = allFilter.get("extGroup").stream().findAny().get();
        String firstCol = allFilter.get("firstCol").stream().findAny().get();
        String extCol = allFilter.get("extCol").stream().findAny().get();
        Set<String> extColSet = dataFilter.computeIfAbsent(extModelNumber + ":" + extGroup + ":" + firstCol, e -> new HashSet<>());
        extColSet.add(extCol);
    }


    /**
     * Issues one dataset query per group key. Each dataset is wrapped in a single-entry map keyed
     * by model and first column, and the caller must close every dataset.
     */
    private List<Map<String, DataSet>> queryExtend(PushRpt2EasContext ctx,
                                                   Map<String, Set<String>> dataFilter,
                                                   List<String> dimensions,
                                                   Map<String, Object> dimFilter) {
        String modelSNumber = MemberReader.findModelSNumberById(ctx.getModel().p1);
        //分组 每个分组单独取数,只要模式和分组一样就可以取到数据
        List<Map<String, DataSet>> resList = new ArrayList<>(16);
        Map<String, DataSet> resMap = null;
        for (Map.Entry<String, Set<String>> map : dataFilter.entrySet()) {
            EdQueryComInfo eqi = BuildComInfo(modelSNumber, map.getKey(), map.getValue(), dimensions, ctx, dimFilter);
            try {
                log.info("PushRpt2EasService-queryExtend ：" + this.getEqiToString(eqi));
            } catch (Exception e) {
                log.error("PushRpt2EasService condition error", e);
            }
            resMap = new HashMap<>(16);
            String[] keyArr = map.getKey().split(":");
            // The group is dropped from the key; buildTableDataExtend needs only the model and
            // first column.
            resMap.put(keyArr[0] + ":" + keyArr[2], ExtDataServiceHelper.queryDataset(eqi));
            resList.add(resMap);
        }
        return resList;
    }


    private String getEqiToString(EdQueryComInfo eqi) {
        StringBuilder sb = new StringBuilder(16);
        sb.append(eqi.getModelNum()).append(":");
        sb.append(eqi.getExtGroup()).append(":");
        sb.append(JSONObject.toJSONString(eqi.getDimFilter())).append(":");
        return sb.toString();
    }

    /**
     * keyArr holds model, group and first column. Entity is limited to the first mapped entity
     * only; year, period, currency and scenario come from the context, and process and audit trial
     * from the view members, where an absent one becomes a null element.
     */
    private EdQueryComInfo BuildComInfo(String modelSNumber, String key, Set<String> value,
                                        List<String> dimensions,
                                        PushRpt2EasContext ctx,
                                        Map<String, Object> dimFilter) {
        String[] keyArr = key.split(":");
        EdQueryComInfo eqi = new EdQueryComInfo(modelSNumber, keyArr[1], keyArr[0]);
        Pair<String[], String[]> filedPair = this.getFiledPair(ctx, keyArr[0], dimensions, value, keyArr[2]);
        eqi.setDimselects(filedPair.p1);
        eqi.setExtselects(filedPair.p2);
        eqi.addDimFilter(DimEntityNumEnum.ENTITY.getNumber(), new String[]{
                ctx.getEntityMapping().keySet().stream().findFirst().get()});
        eqi.addDimFilter(DimEntityNumEnum.YEAR.getNumber(), new String[]{ctx.getYear().p2});
        eqi.addDimFilter(DimEntityNumEnum.PERIOD.getNumber(), new String[]{ctx.getPeriod().p2});
        eqi.addDimFilter(DimEntityNumEnum.CURRENCY.getNumber(), new String[]{ctx.getCurrency().p2});
        eqi.addDimFilter(DimEntityNumEnum.SCENARIO.getNumber(), new String[]{ctx.getScene().p2});
        eqi.addDimFilter(DimEntityNumEnum.PROCESS.getNumber(), new String[]{
                (String) dimFilter.get(DimEntityNumEnum.PROCESS.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.AUDITTRIAL.getNumber(), new String[]{
                (String) dimFilter.get(DimEntityNumEnum.AUDITTRIAL.getNumber())});
        return eqi;
    }

    /**
     * Adds the first column to the caller's set, which is the data-filter entry itself. It then
     * splits the fields into dimension selects and extension-field selects, adds all dimensions of
     * the extension model, and removes duplicates.
     */
    private Pair<String[], String[]> getFiledPair(PushRpt2EasContext ctx, String extNumber,
                                                  List<String> dimensions,
                                                  Set<String> fieldSet,
                                                  String firstCol) {
        Long modelId = ctx.getModel().p1;
        List<String> extselectsList = new ArrayList<>();
        List<String> dimselectsList = new ArrayList<>();
        fieldSet.add(firstCol);
        for (String field : fieldSet) {
            if (dimensions.contains(field)) {
                dimselectsList.add(field);
            } else {
                extselectsList.add(field);
            }
        }
        Set<String> extDimSet = getExtDimSet(modelId, extNumber);
        dimselectsList.addAll(extDimSet);
        dimselectsList = dimselectsList.stream().distinct().collect(Collectors.toList());
        extselectsList = extselectsList.stream().distinct().collect(Collectors.toList());
        return Pair.onePair(dimselectsList.toArray(new String[0]), extselectsList.toArray(new String[0]));
    }

    /**
     * Looks up the extension model by number within the model and collects the numbers of its
     * dimension fields; when no such model exists, query.get(0) throws.
     */
    private Set<String> getExtDimSet(Long modelId, String extNumber) {
        Set<String> extDimSet = new HashSet<>(16);
        QFBuilder qfBuilder = new QFBuilder("number", "=", extNumber)
                .add("model.id", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
        ExtendsModel extendsModel = new ExtendsModel(query.get(0).getLong("id"));
        extendsModel.getDimFieldEntry().stream().forEach(e -> {
            extDimSet.add(e.getDimension().getNumber());
        });
        return extDimSet;
    }
}
