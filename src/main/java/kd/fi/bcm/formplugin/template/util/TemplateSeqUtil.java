/*
 * Writes sequence numbers (行次) into template spreadsheet cells and keeps their settings
 * consistent. Each PositionInfo may carry a SequenceInfo with a seqArea range, a direction, a
 * start value or fixed text, and an optional fromarea link to another SequenceInfo whose numbering
 * it continues. Start values are found by walking that fromarea chain. updateSeqArea blanks the
 * cells of the old settings, then writes the new ones, with invoker calls between setBatch(true)
 * and startToInvoke. The other methods rebind, break or cycle-check fromarea links, and move a
 * sequence range when its data area changes.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * @desc: 模板编辑页，数据区域行次编辑器相关工具类
 */
public class TemplateSeqUtil {

    /**
     * 根据延续范围获取的下的起始值
     *
     * @param fromarea
     * @return
     */
    public static int getInitvalueByFromArea(SequenceInfo fromarea) {
        // Recursive: the start value of an area that continues from fromarea is fromarea's own
        // start plus the number of cells it spans. Direct 1 spans the X range, anything else spans
        // the Y range. Example: fromarea start 1, direct 1, X 3..5 gives 1+5-3+1 = 4. If fromarea
        // continues from another area, its start comes from the same walk. The chain must end in a
        // null fromarea; updateSequenceInfo throws on chains that revisit a data area.
        int initvalue;
        String seqArea = fromarea.getSeqArea();
        RangeModel seqRange = new RangeModel(seqArea);
        int direct = fromarea.getDirect();
        int start;
        int end = 0;
        if (direct == 1) {
            start = seqRange.getX_start();
            end = seqRange.getX_end();
        } else {
            start = seqRange.getY_start();
            end = seqRange.getY_end();
        }
        if (fromarea.getFromarea() == null) {
            initvalue = fromarea.getInitvalue();
            initvalue = initvalue + end - start + 1;
        } else {
            initvalue = getInitvalueByFromArea(fromarea.getFromarea());
            initvalue = initvalue + end - start + 1;
        }
        return initvalue;
    }


    /**
     * 判断行次的延续方向，是横向还是纵向
     *
     * @param seqArea  行次区域
     * @param dataArea 数据区域
     * @return direct具体说明，0，横向纵向均相交，无法确定，1：纵向顺序，2：横向顺序
     */
    public static int getDirect(String seqArea, String dataArea) {
        // Column spans are tested first. Example: seq X 0..0 Y 0..1 against data X 0..5 Y 2..10:
        // the columns overlap and the rows don't, so the result is 1. Seq X 7..7 gives 2 whatever
        // the rows are.
        RangeModel seqRangeModel = new RangeModel(seqArea);
        RangeModel dataAreaModel = new RangeModel(dataArea);
        if (seqRangeModel.getX_end() >= dataAreaModel.getX_start()
                && seqRangeModel.getX_start() <= dataAreaModel.getX_end()) {
            if (seqRangeModel.getY_end() >= dataAreaModel.getY_start()
                    && seqRangeModel.getY_start() <= dataAreaModel.getY_end()) {

                //横向纵向均相交
                return 0;
            }
            //竖直方向延续
            return 1;
        }
        //水平方向延续
        return 2;
    }


    /**
     * 生成行次单元格的值：固定值，或前缀+序号+后缀
     *
     * @param sequenceInfo
     * @param value        序号
     */
    public static String generateCellValueForSequence(SequenceInfo sequenceInfo, int value) {
        // Fixed text is returned unchanged and value is ignored. Otherwise, e.g. prefix "(" and
        // suffix ")" with value 3 give "(3)". An empty prefix or suffix is skipped.
        if (sequenceInfo.isFixValue()) {
            return sequenceInfo.getFixValue();
        }
        String prefix = sequenceInfo.getPrefix();
        String suffix = sequenceInfo.getSuffix();
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isEmptyString(prefix)) {
            sb.append(prefix);
        }
        sb.append(value);
        if (!StringUtil.isEmptyString(suffix)) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * @param positionInfos
     * @param sm
     * @param mark          为true时写入行次，否则清空行次区域
     * @param invoker
     */
    public static void markSeqAreaCells(Set<PositionInfo> positionInfos, SpreadManager sm,
            boolean mark, SpreadEasyInvoker invoker) {
        // Only sheet 0 is touched, and position infos without a SequenceInfo are skipped. Each
        // write goes to the sheet model and to the invoker so model and view stay in step.
        if (!positionInfos.isEmpty()) {
            Sheet sheet = sm.getBook().getSheet(0);
            for (PositionInfo ps : positionInfos) {
                SequenceInfo sequenceInfo = ps.getSequenceInfo();
                if (sequenceInfo != null) {
                    RangeModel rangeModel = new RangeModel(sequenceInfo.getSeqArea());

                    if (mark) {
                        // Fixed text is sent only to the range's top-left cell, and only through
                        // the invoker, not into the sheet model.
                        if (sequenceInfo.isFixValue()) {
                            // 标记行次固定值
                            invoker.updataValue(rangeModel.getY_start(), rangeModel.getX_start(),
                                    sequenceInfo.getFixValue());
                        } else {
                            // An AtomicInteger serves as a counter the lambda below can increment,
                            // since captured locals must be effectively final.
                            AtomicInteger initvalue = new AtomicInteger(sequenceInfo.getInitvalue());
                            SequenceInfo fromarea = sequenceInfo.getFromarea();
                            if (fromarea != null) { // 有延续自范围
                                initvalue.set(getInitvalueByFromArea(fromarea));
                            }
                            AtomicInteger finalInitvalue = initvalue;
                            sheet.iteratorRangeCells(rangeModel, true, cell -> {
                                // A formula is cleared in model and view first, so a formula
                                // cannot override the written number.
                                if (cell.hasFormula()) {
                                    cell.setFormula(null);
                                    invoker.setFormula(cell.getRow(), cell.getCol(), null);
                                }
                                String value = TemplateSeqUtil.generateCellValueForSequence(sequenceInfo, finalInitvalue.get());
                                cell.setValue(value);
                                invoker.updataValue(cell.getRow(), cell.getCol(), value);

                                // Increments once per visited cell, so numbers follow the
                                // iteration order of iteratorRangeCells.
                                finalInitvalue.getAndIncrement();
                            });
                        }
                    } else {
                        // Clear mode empties every cell of the range, whether the setting is fixed
                        // text or numbered.
                        sheet.iteratorRangeCells(rangeModel, true, cell -> {
                            cell.setValue(null);
                            invoker.updataValue(cell.getRow(), cell.getCol(), null);
                        });
                    }
                }
            }
        }
    }

    /**
     * 清除行次设置区域
     *
     * @param positionInfos
     * @param sm
     * @param invoker
     */
    public static void clearSeqArea(Set<PositionInfo> positionInfos, SpreadManager sm,
            SpreadEasyInvoker invoker) {
        markSeqAreaCells(positionInfos, sm, false, invoker);
    }

    /**
     * Always returns a new non-null set, empty when the area manager has no position infos, so
     * callers can iterate it directly.
     */
    private static Set<PositionInfo> getSeqPostInfo(SpreadManager lastSm) {
        //有行次设置的定位信息
        Set<PositionInfo> postionInfoSet = lastSm.getAreaManager().getPostionInfoSet();
        Set<PositionInfo> positionInfos = new HashSet<PositionInfo>(16);
        if (postionInfoSet != null && !postionInfoSet.isEmpty()) {
            positionInfos =
                    postionInfoSet.stream().filter(ps -> ps.getSequenceInfo() != null).collect(Collectors.toSet());
        }
        return positionInfos;
    }

    /**
     * 获取SpreadManager中PositionInfo中包含行次配置信息的项，将原来spreadManager以及后面spreadManager中的序列信息，区分开，
     * 便于后续操作，来确定行次区域的增删
     *
     * @param lastSm
     * @param sm
     * @return
     */
    private static Pair<Set<PositionInfo>, Set<PositionInfo>> mergeSeqPosInfos(SpreadManager lastSm,
            SpreadManager sm) {
        // p1 holds the settings of lastSm and p2 those of sm; both sets are filtered to infos that
        // have a SequenceInfo.
        Set<PositionInfo> oldSeqPosInfos = getSeqPostInfo(lastSm);
        Set<PositionInfo> seqPostInfo = getSeqPostInfo(sm);
        return Pair.onePair(oldSeqPosInfos, seqPostInfo);
    }

    public static void setSeqArea(Set<PositionInfo> seqPostInfo, SpreadManager sm, SpreadEasyInvoker invoker) {
        markSeqAreaCells(seqPostInfo, sm, true, invoker);
    }


    /**
     * Clearing must come before writing: where old and new ranges overlap, the reverse order would
     * blank the newly written numbers. The old ranges are cleared on sm's sheet, not lastSm's.
     */
    public static void updateSeqArea(SpreadManager lastSm, SpreadManager sm, SpreadEasyInvoker invoker) {
        invoker.setBatch(true);
        Pair<Set<PositionInfo>, Set<PositionInfo>> mergeSeqPosInfos = mergeSeqPosInfos(lastSm, sm);
        Set<PositionInfo> oldSeqPosInfos = mergeSeqPosInfos.p1;
        Set<PositionInfo> seqPostInfo = mergeSeqPosInfos.p2;
        clearSeqArea(oldSeqPosInfos, sm, invoker);
        setSeqArea(seqPostInfo, sm, invoker);
        invoker.startToInvoke();
    }

    /**
     * 延续自的行次已被删除时，清空延续自范围
     *
     * @param newSm
     * @param removeSequenceInfo
     */
    public static void adjustSeqArea(SpreadManager newSm, List<SequenceInfo> removeSequenceInfo) {
        // Breaks, in place, every fromarea link whose target equals one of the removed settings.
        // The area then numbers from its own initvalue.
        boolean isSeqArea = newSm.getAreaManager().getPostionInfoSet().stream()
                .anyMatch(ps -> ps.getSequenceInfo() != null);
        if (isSeqArea) {
            Set<PositionInfo> newPositionFos = newSm.getAreaManager().getPostionInfoSet();
            if (!newPositionFos.isEmpty()) {
                newPositionFos.forEach(ps -> {
                    SequenceInfo sequenceInfo = ps.getSequenceInfo();
                    if (sequenceInfo != null && sequenceInfo.getFromarea() != null
                            && removeSequenceInfo.contains(sequenceInfo.getFromarea())) {
                        sequenceInfo.setFromarea(null);
                    }
                });
            }
        }
    }


    /**
     * Called when a data area changes from oldInfo's range to ps's range. The range and marks are
     * redone only for direct 1, or when the sequence range now falls in the new data area. The new
     * data area is always stored at the end.
     */
    public static void updateSequenceInfoByPs(SpreadManager sm, PositionInfo oldInfo, PositionInfo ps, IFormView view, String spreadkey) {
        if (ps == null || oldInfo == null || oldInfo.getSequenceInfo() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(ps.getAreaRange());
        SequenceInfo sequenceInfo = oldInfo.getSequenceInfo();
        //需要移除旧数据，重新标记
        Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {

            // Matches only settings whose fromarea equals this one, one level deep; links further
            // down the chain are not matched.
            @Override
            public boolean test(PositionInfo positionInfo) {
                SequenceInfo sequenceInfo1 = positionInfo.getSequenceInfo();
                return sequenceInfo1 != null && sequenceInfo1.getFromarea() != null && sequenceInfo1.getFromarea()
                        .equals(sequenceInfo);
            }

        };
        boolean isNeedAdjust = adjustSequenceInfo(oldInfo, ps);

        if (sequenceInfo.getDirect() == 1 || isNeedAdjust) {

            Set<PositionInfo> positionInfoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(predicate)
                    .collect(
                            Collectors.toSet());
            // oldInfo is added by hand because the predicate matches only its dependents, and its
            // own cells need clearing and re-marking too.
            positionInfoSet.add(oldInfo);
            // 清除原有行次标记
            MarkSpecialCell.markSeqAreaCells(positionInfoSet, false, view, spreadkey, sm);
            positionInfoSet.clear();
            //重新设置seq-area
            String seqArea = sequenceInfo.getSeqArea();
            RangeModel seqRangeModel = new RangeModel(seqArea);
            // Example: new data area X 2..6 with the sequence at X 4: the sequence becomes the
            // single column X 7..7. Otherwise only its X end is stretched to 6.
            if (isNeedAdjust) {
                //行次区域落入数据区域内，移到数据区域后一列
                seqRangeModel.setX_start(rangeModel.getX_end() + 1);
                seqRangeModel.setX_end(rangeModel.getX_end() + 1);
            } else {
                //只调整行次区域的结束位置
                seqRangeModel.setX_end(rangeModel.getX_end());
            }
            sequenceInfo.setSeqArea(seqRangeModel.getAreaRangeStr());
            //重新计算行次，并设置到行次区域中，并对计算后的重新标记
            positionInfoSet = sm.getAreaManager().getPostionInfoSet().stream().filter(predicate)
                    .collect(
                            Collectors.toSet());
            positionInfoSet.add(oldInfo);
            // Dependents are marked again after the range change, so their start values follow the
            // new length of this range.
            MarkSpecialCell.markSeqAreaCells(positionInfoSet, true, view, spreadkey, sm);
        }
        sequenceInfo.setDataArea(ps.getAreaRange());
    }

    /**
     * Maps each data area string to its SequenceInfo; with duplicate areas the last one wins, and
     * the value may be null. It rebinds every fromarea to the instance held in sm, then checks
     * each chain for cycles, throwing KDBizException on the first one found.
     */
    public static void updateSequenceInfo(SpreadManager sm) {
        Map<String, SequenceInfo> seqMap = new HashMap<>(16);
        sm.getAreaManager().getPostionInfoSet().forEach(ps -> seqMap.put(ps.getAreaRange(), ps.getSequenceInfo()));
        for (Map.Entry<String, SequenceInfo> entry : seqMap.entrySet()) {
            List<String> areList = new ArrayList<>(16);
            areList.add(entry.getKey());
            updateSingleSeq(seqMap, entry.getValue(), areList);
        }
        seqMap.forEach((k, v) -> {
            List<String> areaList = new ArrayList<>(16);
            areaList.add(k);
            checkCycleRefrence(v, areaList, true);
        });
    }

    /**
     * flag is true only for the top call, whose area the caller has already listed. Each later
     * step adds its own data area before testing its fromarea. Example: A continues from B and B
     * from A: the list becomes [A, B], and B's fromarea area A is found, so it throws.
     */
    private static void checkCycleRefrence(SequenceInfo sequenceInfo, List<String> areaList, boolean flag) {
        if (!flag && sequenceInfo != null) {
            areaList.add(sequenceInfo.getDataArea());
        }
        if (sequenceInfo != null && sequenceInfo.getFromarea() != null) {
            SequenceInfo sequenceInfoFromarea = sequenceInfo.getFromarea();
            if (areaList.contains(sequenceInfoFromarea.getDataArea())) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("以下数据区域中%s的行次设置中延续自范围存在循环引用的情况，请重新设置行次设置再操作。",
                                "MultiViewTemplateProcess_82", "fi-bcm-formplugin", new Object[0]),
                        areaList));
            }
            checkCycleRefrence(sequenceInfoFromarea, areaList, false);
        }
    }

    private static void updateSingleSeq(Map<String, SequenceInfo> seqMap, SequenceInfo sequenceInfo,
            List<String> areList) {
        // areList starts with the entry's own area and grows with each area visited. A repeat,
        // such as A linked to B linked to A, throws.
        if (sequenceInfo != null && sequenceInfo.getFromarea() != null) {
            SequenceInfo infoFromarea = sequenceInfo.getFromarea();
            String dataArea = infoFromarea.getDataArea();
            if (areList.contains(dataArea)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("以下数据区域中%s的行次设置中延续自范围存在循环引用的情况，请重新设置行次设置再操作。",
                                "MultiViewTemplateProcess_82", "fi-bcm-formplugin", new Object[0]),
                        areList));
            }
            // The link is replaced by the instance mapped to that data area. If no entry has that
            // area, the link becomes null.
            sequenceInfo.setFromarea(seqMap.get(dataArea));
            areList.add(dataArea);
            //递归调用，设置延续目标的数据区域对应的本事实体中SeqenceInfo属性
            if (infoFromarea.getFromarea() != null) {
                // The recursion goes on with the old target's own fromarea, not with the instance
                // just bound.
                updateSingleSeq(seqMap, infoFromarea.getFromarea(), areList);
            }
        }
    }

    /**
     * Removes from data every candidate whose fromarea chain reaches currentArea or an area
     * removed before it. Example: with currentArea A, a setting for B continuing from A is
     * dropped. A later setting whose chain reaches B is dropped as well. Earlier ones are not
     * checked again.
     */
    public static void filterCycleRefrence(List<SequenceInfo> data, String currentArea) {
        if (data.isEmpty()) {
            return;
        }
        List<SequenceInfo> sequenceInfos = new ArrayList<>(16);

        List<String> areas = new ArrayList<>(16);
        areas.add(currentArea);
        for (SequenceInfo info : data) {
            if (hasBeenRefrence(areas, info)) {
                sequenceInfos.add(info);
                areas.add(info.getDataArea());

            }
        }
        data.removeAll(sequenceInfos);
    }

    /**
     * 判断是否是循环引用
     *
     * @param areas
     * @param sequenceInfo
     * @return
     */
    private static boolean hasBeenRefrence(List<String> areas, SequenceInfo sequenceInfo) {
        // True when this setting's data area, or that of any setting along its fromarea chain, is
        // already in areas.
        if (areas.contains(sequenceInfo.getDataArea())) {
            return true;
        }
        SequenceInfo fromarea = sequenceInfo.getFromarea();
        if (fromarea != null) {
            return hasBeenRefrence(areas, fromarea);
        }
        return areas.contains(sequenceInfo.getDataArea());
    }

    /**
     * 是否需要对行次进行调整->横向联动判断的结果
     *
     * @param oldInfo
     * @param ps
     */
    public static boolean adjustSequenceInfo(PositionInfo oldInfo, PositionInfo ps) {
        // Returns false on any null input, otherwise RangeModel.checkIsInArea of the sequence
        // range against ps's data range. updateSequenceInfoByPs uses this result to move the range
        // beside the data area.
        if (ps == null || oldInfo == null || oldInfo.getSequenceInfo() == null) {
            return false;
        }
        RangeModel rangeModel = new RangeModel(ps.getAreaRange());
        SequenceInfo sequenceInfo = oldInfo.getSequenceInfo();
        RangeModel seqRangeModel = new RangeModel(sequenceInfo.getSeqArea());
        return seqRangeModel.checkIsInArea(rangeModel);

    }

}
