/*
 * Static helpers for auto-float report filling on sheet 0 of a SpreadManager. They fill in
 * parent-son codes for fixed entity members, clear and regenerate sequence-number cells, reorder
 * query rows so entity/intercompany counterparts sit next to each other, and decide whether saved
 * report data or template data is used for alternate-float read-only or query templates. Sequence
 * regeneration first sorts the sequence-bearing positions so each sequence runs after the one it
 * continues from. It then fills each target range cell by cell and stores the counter as the
 * sequence's end value for its dependents. The alternate-float flag lives in the sheet user object
 * "alternatefloat" and the lock flag in "isSyncLockStatus".
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 浮动填充相关的工具类
 */
public class AutoFloatUtil {

    /**
     * 为非浮动的组织维度成员补全父子编码
     */
    public static void fixBaseInfo(long modelId, BasePointInfo basePointInfo) {
        // Only non-floated entity lines are patched; floated lines and other dimensions are left
        // alone, and members that already have a parent-son number are skipped.
        basePointInfo.getBasePointInnerLineInfo().forEach(f -> {
            if (!f.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(f.getDimension().getNumber())) {
                f.getDynaMembScopes().forEach(s -> {
                    if (s.getMember().getPar_SonNum() == null) {
                        // The lookup uses the entity tree of the model's number, and the found
                        // node's parent-son number is copied onto the scope member, which must be
                        // a DimMember for the cast below.
                        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId),
                                DimEntityNumEnum.ENTITY.getEntityNum(), s.getMember().getId());
                        // 按ID找不到时再按编码查找
                        if (node == IDNumberTreeNode.NotFoundTreeNode) {
                            node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                                    DimTypesEnum.ENTITY.getNumber(), s.getMember().getNumber());
                        }
                        ((DimMember) s.getMember()).setPar_SonNum(node.getParent_SonNumber());
                    }
                });
            }
        });
    }

    /**
     * 重新生成序列列的值
     */
    public static void reGenerateSeqCol(SpreadManager sm, SpreadEasyInvoker invoker) {
        // Batch mode lets the cell updates below be collected and sent together by startToInvoke
        // at the end; without an invoker only the in-memory sheet changes.
        if (invoker != null) {
            invoker.setBatch(true);
        }

        Sheet sheet = sm.getBook().getSheet(0);
        // No area manager or no positions means there is nothing to renumber.
        if (Objects.isNull(sm.getAreaManager()) || CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return;
        }

        // Positions arrive in dependency order, so a sequence that continues another reads that
        // one's end value after it has been set earlier in this same loop.
        for (PositionInfo positionInfo : getSortSeqPositionInfo(sm)) {
            SequenceInfo sequenceInfo = positionInfo.getSequenceInfo();
            String seqArea = sequenceInfo.getSeqArea();
            SequenceInfo fromarea = sequenceInfo.getFromarea();
            int initvalue = sequenceInfo.getInitvalue();
            // A chained sequence starts where its source left off: the source's end value if it
            // produced numbers, else the source's own start. E.g. a source that started at 1 and
            // filled 5 cells has end value 6, so this one starts at 6.
            if (fromarea != null) {
                initvalue = fromarea.isExitEffectValue() ? fromarea.getEndValue() : fromarea.getInitvalue();
            }

            RangeModel effectRangModel = new RangeModel(seqArea);
            AtomicInteger endValue = new AtomicInteger(initvalue);

            // A fixed value goes into the top-left cell only, with a span over the whole sequence
            // area; e.g. rows 3..5 in one column give a 3-row by 1-column span. Setting
            // effectRangModel to null afterwards keeps the generic fill below from numbering the
            // area.
            if (sequenceInfo.isFixValue()) {
                effectRangModel = new RangeModel(seqArea);
                Cell cell = sheet.getCell(effectRangModel.getY_start(), effectRangModel.getX_start());
                cell.setValue(sequenceInfo.getFixValue());
                if (invoker != null) {
                    invoker.setSingleSpan(effectRangModel.getY_start(), effectRangModel.getX_start(), effectRangModel.getY_end() - effectRangModel.getY_start() + 1, effectRangModel.getX_end() - effectRangModel.getX_start() + 1);
                    invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                }
                effectRangModel = null;
            } else if (Objects.nonNull(positionInfo.getExtendInfo())) {
                effectRangModel = getLastEffectRangeModel(positionInfo.getExtendInfo().isDirectHoriz(), sequenceInfo.isDirectHoriz(), new RangeModel(sequenceInfo.getSeqArea()), new RangeModel(positionInfo.getAreaRange()), sheet, true);
            } else if (CollectionUtils.isNotEmpty(positionInfo.getBasePoints())) {
                effectRangModel = null;
                // Each base point's range is numbered at once and the counter carries over, so
                // numbering continues across base points in sorted order; resetting to null stops
                // the final fill from numbering the last range a second time.
                for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {

                    effectRangModel = getLastEffectRangeModel(basePointInfo.isDirectHoriz(), sequenceInfo.isDirectHoriz(), new RangeModel(sequenceInfo.getSeqArea()), new RangeModel(basePointInfo.getDynaRange()), sheet, false);
                    if (Objects.nonNull(effectRangModel)) {
                        sheet.iteratorRangeCells(effectRangModel, true, cell -> {
                            cell.setValue(TemplateSeqUtil.generateCellValueForSequence(sequenceInfo, endValue.get()));
                            if (invoker != null) {
                                invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                            }
                            endValue.getAndIncrement();
                        });
                        effectRangModel = null;
                    }
                }
            }

            // Reached with the full sequence area when the position has neither extend info nor
            // base points, or with the trimmed extend range; null means nothing is numbered.
            if (Objects.nonNull(effectRangModel)) {
                sheet.iteratorRangeCells(effectRangModel, true, (cell -> {
                    cell.setValue(TemplateSeqUtil.generateCellValueForSequence(sequenceInfo, endValue.get()));
                    endValue.getAndIncrement();
                    if (invoker != null) {
                        invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
                    }
                }));
            }
            // Stored so sequences chained to this one can start from it; it is one past the last
            // number written, or the start value if no cell was numbered.
            sequenceInfo.setEndValue(endValue.get());
        }

        if (invoker != null) {
            invoker.startToInvoke();
        }
    }


    /**
     * Same renumbering with no front-end invoker, so only the in-memory sheet changes.
     */
    public static void reGenerateSeqCol(SpreadManager sm) {
        reGenerateSeqCol(sm, null);
    }

    /**
     * 获取序列填充区域
     */
    private static RangeModel getLastEffectRangeModel(boolean floatType, boolean isDirect, RangeModel seqModel, RangeModel dataRangeModel, Sheet sheet, boolean isExt) {
        // A horizontal sequence (isDirect) becomes one row at the sequence's top row, spanning the
        // data range's columns. A vertical one becomes one column at the sequence's left column,
        // spanning the data range's rows. RangeModel takes columns first, then rows.
        int startRow = isDirect ? seqModel.getY_start() : dataRangeModel.getY_start();
        int endRow = isDirect ? seqModel.getY_start() : dataRangeModel.getY_end();
        int startCol = isDirect ? dataRangeModel.getX_start() : seqModel.getX_start();
        int endCol = isDirect ? dataRangeModel.getX_end() : seqModel.getX_start();
        RangeModel effectRangModel = new RangeModel(startCol, endCol, startRow, endRow);
        // In extended areas a cell counts as used when its value prints non-empty; in base-point
        // areas it counts when it is a multidimensional data cell.
        Predicate<Cell> predicate = new Predicate<Cell>() {
            @Override
            public boolean test(Cell cell) {
                if (isExt) {
                    return Objects.nonNull(cell.getValue()) && StringUtils.isNotEmpty(cell.getValue().toString());
                }
                return cell.isMdDataDomain();
            }
        };
        // Trimming applies only when the float direction matches the sequence direction; otherwise
        // the full span is returned. The scan runs backwards over whole sheet columns or rows, and
        // the first one with a used cell becomes the new end. E.g. a vertical sequence in column 1
        // with data rows 5..20 and last used row 12 gives column 1, rows 5..12.
        if ((isDirect && floatType) || (!isDirect && !floatType)) {
            int lastIndex = -1;
            for (int end = isDirect ? endCol : endRow; end >= (isDirect ? startCol : startRow); end--) {
                List<Cell> cells = isDirect ? sheet.getCol(end) : sheet.getRow(end);
                if (cells.stream().anyMatch(cell -> {
                    return predicate.test(cell);
                })) {
                    lastIndex = end;
                    break;
                }
            }
            // When no used cell is found in the span the result is null, so the caller numbers
            // nothing for it.
            if (lastIndex == -1) {
                effectRangModel = null;
            } else {
                if (isDirect) {
                    effectRangModel.setX_end(lastIndex);
                } else {
                    effectRangModel.setY_end(lastIndex);
                }
            }
        }
        return effectRangModel;
    }

    /**
     * 获取序列配置列表，并按照序列来源的依赖顺序排列
     */
    private static List<PositionInfo> getSortSeqPositionInfo(SpreadManager sm) {
        List<PositionInfo> positionInfos = new ArrayList<>(16);
        List<String> dataAreaList = new ArrayList<>(16);
        // Only positions with sequence info take part. Roots, whose sequence has no source area,
        // go first, and their area ranges seed the list of areas that chained sequences may
        // reference.
        Set<PositionInfo> infoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getSequenceInfo() != null).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(infoSet)) {
            for (Iterator<PositionInfo> iterator = infoSet.iterator(); iterator.hasNext(); ) {
                PositionInfo e = iterator.next();
                if (Objects.isNull(e.getSequenceInfo().getFromarea())) {
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }
            // Chains are resolved only when there are both roots and dependents; with no roots the
            // result is empty and nothing is renumbered.
            if (!infoSet.isEmpty() && !positionInfos.isEmpty()) {
                AtomicInteger cycNums = new AtomicInteger(0);
                // The pass bound is (roots + dependents) * dependents; e.g. 2 roots and 3
                // dependents allow about 15 passes before the recursion stops even if some source
                // area never gets placed.
                dealPositionInfos(positionInfos, dataAreaList, infoSet, cycNums, (positionInfos.size() + infoSet.size()) * infoSet.size());
            }
        }
        return positionInfos;
    }

    /**
     * Each pass moves every remaining position whose source data area belongs to an already placed
     * position, and appends its own area so later passes can follow chains of any length.
     * Recursion ends when all are placed or the counter passes maxCycNums; positions left over
     * stay out of the result and are not renumbered.
     */
    private static void dealPositionInfos(List<PositionInfo> positionInfos, List<String> dataAreaList, Set<PositionInfo> infoSet, AtomicInteger cycNums, int maxCycNums) {
        if (cycNums.get() > maxCycNums) {
            return;
        }
        cycNums.getAndIncrement();
        if (CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)) {
            for (Iterator<PositionInfo> iterator = infoSet.iterator(); iterator.hasNext(); ) {
                PositionInfo e = iterator.next();
                if (dataAreaList.contains(e.getSequenceInfo().getFromarea().getDataArea())) {
                    positionInfos.add(e);
                    dataAreaList.add(e.getAreaRange());
                    iterator.remove();
                }
            }
        }
        if (CollectionUtils.isNotEmpty(infoSet) && CollectionUtils.isNotEmpty(dataAreaList)) {
            dealPositionInfos(positionInfos, dataAreaList, infoSet, cycNums, maxCycNums);
        }
    }


    /**
     * 清理旧序列信息
     */
    public static void clearOldSeqInfo(SpreadManager sm) {
        // Blanks every cell of every sequence area on sheet 0, so no earlier sequence numbers
        // remain in those cells.
        if (Objects.isNull(sm.getAreaManager()) || CollectionUtils.isEmpty(sm.getAreaManager().getPostionInfoSet())) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        sm.getAreaManager().getPostionInfoSet().forEach(p -> {
            if (Objects.nonNull(p.getSequenceInfo())) {
                sheet.iteratorRangeCells(new RangeModel(p.getSequenceInfo().getSeqArea()), cell -> {
                    cell.setValue(null);
                });
            }
        });
    }

    /**
     * 重新交替查询的排放行
     */
    public static List<Row> alternateFloatData(List<Row> rows, List<String> dims, boolean isAlternateFloat) {
        // Rows come back unchanged unless alternate float is on, dims include both entity and
        // intercompany, and there is at least one row.
        if (!isAlternateFloat || !dims.containsAll(Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber())) || rows.isEmpty()) {
            return rows;
        }
        List<Row> newRows = new ArrayList<>(rows.size());
        Iterator<Row> iterator = rows.iterator();
        Map<String, String> map = new HashMap<>(16);
        boolean isFirst = true;
        // Walks the input in order. Before placing each row except the first, it looks among the
        // rows still in the input for the first unplaced one whose dims equal map, and places that
        // counterpart ahead of the current row. E.g. [A(X,Y), B(X,Z), C(Y,X)] gives [A, C, B]:
        // after A, C matches (Y,X) and goes before B, and C is skipped when reached.
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Map<String, String> tempMap = new HashMap<>(16);
            Predicate<Row> predicate = new Predicate<Row>() {
                @Override
                public boolean test(Row r) {
                    // An empty map or an already placed row never matches; placement is checked
                    // with Row.equals.
                    if (map.isEmpty() || newRows.contains(r)) {
                        return false;
                    }
                    tempMap.clear();
                    dims.forEach(k -> {
                        tempMap.put(k, r.getString(k));
                    });
                    return map.equals(tempMap);
                }
            };

            if (!isFirst) {
                Optional<Row> optional = rows.stream().filter(predicate).findFirst();
                if (optional.isPresent()) {
                    Row row1 = optional.get();
                    newRows.add(row1);
                    getLastRowMap(map, dims, row1);
                }
            } else {
                isFirst = false;
            }
            if (!newRows.contains(row)) {
                newRows.add(row);
                getLastRowMap(map, dims, row);
            }
            // Removing from the caller's list narrows the search pool to rows not yet visited and
            // leaves the passed list empty on return; the result is the new list.
            iterator.remove();
        }
        rows = newRows;
        return rows;
    }

    /**
     * 记录最后一行的维度值，组织与往来组织互换，用于匹配交替的下一行
     */
    private static void getLastRowMap(Map<String, String> map, List<String> dims, Row row) {
        // Entity takes the row's intercompany value and intercompany the row's entity value, while
        // other dims are copied, so the map describes the mirror row. E.g. entity X, intercompany
        // Y, dimension D = V gives {entity: Y, intercompany: X, D: V}.
        dims.forEach(k -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                map.put(DimTypesEnum.ENTITY.getNumber(), row.getString(DimTypesEnum.INTERCOMPANY.getNumber()));
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(k)) {
                map.put(DimTypesEnum.INTERCOMPANY.getNumber(), row.getString(DimTypesEnum.ENTITY.getNumber()));
            } else {
                map.put(k, row.getString(k));
            }
        });
    }

    /**
     * 获取交替查询时，需要处理的报表数据记录
     */
    public static DynamicObject getAlternateFloatRecord(TemplateModel template, Object pk, String selectProperties) {
        // Loads the report entity by pk with only the given properties; a missing record returns
        // null.
        DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(pk, "bcm_reportentity", selectProperties);
        if (Objects.isNull(currentreport)) {
            return currentreport;
        }
        // The loaded object's data and spreadjson fields are read and then overwritten in place
        // with the chosen pair.
        Pair<String, String> pair = dealAlternateFloatRecord(template, currentreport.getString("data"), currentreport.getString("spreadjson"));
        currentreport.set("data", pair.p1);
        currentreport.set("spreadjson", pair.p2);
        return currentreport;
    }

    /**
     * 获取交替查询时，需要处理的参数
     *
     * @param template   模板
     * @param spreadJson 保存的报表中的结果集
     */
    public static Pair<String, String> dealAlternateFloatRecord(TemplateModel template, String spreadSerial, String spreadJson) {
        // Without saved data the template's rpt data is used and spreadJson passes through
        // unchanged. Saved data is only altered for read-only or query templates; for other
        // templates both strings return as given.
        if (StringUtils.isNotEmpty(spreadSerial)) {
            if (TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
                SpreadManager templateSm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                // When the template is alternate float and has a base point that floats both
                // entity and intercompany, the saved report is replaced wholesale by the
                // template's data and spread JSON.
                if (isAlternateFloat(templateSm.getBook().getSheet(0)) && isOrgAndIcFloat(templateSm)) {
                    spreadSerial = template.getRptData();
                    spreadJson = template.getRptSpreadJson();
                } else {
                    SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                    // Otherwise the saved sheet's alternate-float flag is switched off and the
                    // spread is re-serialized, so the saved data is no longer treated as alternate
                    // float.
                    if (isAlternateFloat(sm.getBook().getSheet(0))) {
                        setAlternateFloat(sm.getBook().getSheet(0), false);
                        spreadSerial = JsonSerializerUtil.toJson(sm);
                    }
                }
            }
        } else {
            spreadSerial = template.getRptData();
        }
        return Pair.onePair(spreadSerial, spreadJson);
    }

    /**
     * 获取交替查询时，需要处理的参数
     *
     * @param template   模板
     * @param spreadJson 保存的报表中的结果集
     */
    public static Tuple<String, String, SpreadManager> dealAlternateFloatRecordV2(TemplateModel template, String spreadSerial, String spreadJson) {
        // Makes the same choice as dealAlternateFloatRecord and also returns the parsed
        // SpreadManager: the template's when its data was chosen, the saved one when saved data
        // was parsed, or null when saved data was empty or the template is neither read-only nor
        // query.
        SpreadManager sm = null;
        if (StringUtils.isNotEmpty(spreadSerial)) {
            if (TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
                SpreadManager templateSm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                if (isAlternateFloat(templateSm.getBook().getSheet(0)) && isOrgAndIcFloat(templateSm)) {
                    spreadSerial = template.getRptData();
                    spreadJson = template.getRptSpreadJson();
                    sm = templateSm;
                } else {
                    sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
                    if (isAlternateFloat(sm.getBook().getSheet(0))) {
                        setAlternateFloat(sm.getBook().getSheet(0), false);
                        spreadSerial = JsonSerializerUtil.toJson(sm);
                    }
                }
            }
        } else {
            spreadSerial = template.getRptData();
        }
        return Tuple.create(spreadSerial, spreadJson, sm);
    }

    /**
     * 是否是同步锁定
     */
    public static boolean isSyncLockStatus(Sheet sheet) {
        Object object = sheet.getUserObject("isSyncLockStatus");
        // Only a stored Boolean true counts; an absent or non-Boolean object reads as false.
        return object instanceof Boolean && (Boolean) object;
    }

    /**
     * 设置是否是同步锁定
     */
    public static void setSyncLockStatus(Sheet sheet, boolean flag) {
        sheet.putUserObject("isSyncLockStatus", flag);
    }

    /**
     * 是否交替查询
     */
    public static boolean isAlternateFloat(Sheet sheet) {
        Object object = sheet.getUserObject("alternatefloat");
        // Only a stored Boolean true counts; an absent or non-Boolean object reads as false.
        return object instanceof Boolean && (Boolean) object;
    }

    /**
     * 设置交替排放
     */
    public static void setAlternateFloat(Sheet sheet, boolean flag) {
        sheet.putUserObject("alternatefloat", flag);
    }

    /**
     * 是否是交替查询，仅对只读或查询模板生效
     */
    public static boolean isAlternateFloat(TemplateModel tm, Sheet sheet) {
        // The sheet flag counts only for read-only or query templates.
        return TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(tm) && isAlternateFloat(sheet);
    }

    /**
     * 判断组织和内部公司是否均为浮动维度
     *
     * @param sm 模板数据
     */
    private static boolean isOrgAndIcFloat(SpreadManager sm) {
        // Entity and intercompany must both float within the same base point; floats split across
        // base points or positions do not count, and an empty position set gives false.
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (CollectionUtils.isNotEmpty(postionInfoSet)) {

            Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo p) {
                    List<BasePointInfo> basePoints = p.getBasePoints();
                    if (CollectionUtils.isNotEmpty(basePoints)) {
                        return basePoints.stream().anyMatch(e -> {
                            boolean isOrgFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.ENTITY.getNumber().equals(b.getDimension().getNumber()));
                            boolean isIcFloat = e.getBasePointInnerLineInfo().stream().anyMatch(b -> b.isFloated() && DimTypesEnum.INTERCOMPANY.getNumber().equals(b.getDimension().getNumber()));
                            return isOrgFloat && isIcFloat;
                        });

                    }
                    return false;
                }
            };

            return postionInfoSet.stream().anyMatch(predicate);
        }
        return false;
    }

    /**
     * 获取指定行或列所在基准点的浮动取数区域
     */
    public static RangeModel getFloatRangeModel(PositionInfo pos, int index, boolean isRow) {
        // Defaults to the position's whole area. Only float positions without extend info are
        // narrowed: the first base point whose dynamic range contains the row (or column) index
        // supplies that axis's bounds, and the other axis stays. E.g. area rows 3..30, cols 1..8
        // with base points at rows 5..10 and 11..20 and row 12 gives rows 11..20, cols 1..8. With
        // no matching base point the whole area is returned.
        RangeModel rangeModel = new RangeModel(pos.getAreaRange());
        if (pos.getExtendInfo() == null && pos.isFloatPosition()) {
            Predicate<BasePointInfo> predicate = new Predicate<BasePointInfo>() {
                @Override
                public boolean test(BasePointInfo b) {
                    return isRow ? new RangeModel(b.getDynaRange()).isRowInArea(index) : new RangeModel(b.getDynaRange()).isColInArea(index);
                }
            };
            Optional<BasePointInfo> optional = pos.getBasePoints().stream().filter(predicate).findFirst();
            if (!optional.isPresent()) {
                return rangeModel;
            }
            BasePointInfo basePointInfo = optional.get();
            if (basePointInfo != null) {
                RangeModel range = new RangeModel(basePointInfo.getDynaRange());
                if (isRow) {
                    rangeModel.setY_start(range.getY_start());
                    rangeModel.setY_end(range.getY_end());
                } else {
                    rangeModel.setX_end(range.getX_end());
                    rangeModel.setX_start(range.getX_start());
                }
            }
        }
        return rangeModel;
    }
}
