/*
 * Scans the first sheet of a spreadsheet model for the dimension members shown on each positioned
 * area's headers, then writes them into the matching template area entry's row and column
 * dimension settings. scan handles each position info in turn. It finds the template area that
 * overlaps the start cell and collects member numbers down the first column and then across the
 * first row. Those numbers are resolved either through the member cache
 * (fillMemberToAreaRangeEntry) or, when fromCreateModel is set, through database loads
 * (handleQuery), and matching settings have their member lists replaced in place. getFloatFirst
 * separately collects the first cells of floating ranges where a formula may be set.
 */
package kd.fi.bcm.formplugin.template.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.batch.BatchQueryHelper;
import kd.fi.bcm.formplugin.batch.IQuery;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Holds the spread model that is read and the template whose area range entries are rewritten in
 * place by scan.
 */
public class TemplateScanMemberService {

    private SpreadManager sm;

    private TemplateModel template;

    /**
     * Defaults to false, so scan resolves members through the cache unless
     * setFromCreateModel(true) is called before scan.
     */
    private boolean fromCreateModel = false;

    public TemplateScanMemberService(SpreadManager sm, TemplateModel template) {
        this.sm = sm;
        this.template = template;
    }

    public boolean isFromCreateModel() {
        return fromCreateModel;
    }

    public void setFromCreateModel(boolean fromCreateModel) {
        this.fromCreateModel = fromCreateModel;
    }

    /**
     * True only for a non-null template type equal to the MSN type. It switches column handling to
     * the extended column settings and stops members being cleared when a scan finds nothing.
     */
    private boolean isFromWp() {
        return template.getTemplateType() != null
                && template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    /**
     * Each position info is handled on its own. Row settings are filled before the column scan
     * runs, and the row and column passes write to separate setting lists of the same area entry.
     */
    public void scan() {
        sm.getAreaManager().getPostionInfoSet().forEach(e -> {
            int[] dataxy = ExcelUtils.pos2XY(e.getStartPosition());
            // pos2XY results are used as [column, row], and the end cell is taken from the text
            // after the colon of the area range.
            int[] endxy = ExcelUtils.pos2XY(e.getAreaRange().split(":")[1]);
            // 旧模板的起始行列需减一
            int srow = template.isOldTemplate() ? dataxy[1] - 1 : dataxy[1];
            int scol = template.isOldTemplate() ? dataxy[0] - 1 : dataxy[0];
            // End coordinates are not shifted for old templates; only the start is.
            int erow = endxy[1];
            int ecol = endxy[0];
            // 查找与起始位置重叠的区域
            AreaRangeEntry ar = getOverlapAreaRange(e.getStartPosition() + ":" + e.getStartPosition());
            if (ar == null) {
                // This return only leaves the lambda, so position infos without a matching area
                // are skipped while the rest are still scanned.
                return;
            }
            List<List<String>> members = scanDimMemberInfo(srow, scol, erow, ecol, true, ar);
            if (isFromCreateModel()) {
                handleQuery(members, ar, true);
                members = scanDimMemberInfo(srow, scol, erow, ecol, false, ar);
                handleQuery(members, ar, false);
            } else {
                fillMemberToAreaRangeEntry(members, ar, true);
                members = scanDimMemberInfo(srow, scol, erow, ecol, false, ar);
                fillMemberToAreaRangeEntry(members, ar, false);
            }
        });
    }

    /**
     * Resolves scanned member numbers through the member cache and replaces the members of the row
     * settings, or of the column settings (the extended ones for MSN templates). Dimension numbers
     * are listed in settings order and paired by position with each scanned list. For example,
     * with settings [Entity, Account] and a scanned list ["E1", "A1"], E1 is queued under Entity
     * and A1 under Account.
     */
    private void fillMemberToAreaRangeEntry(List<List<String>> members, AreaRangeEntry ar, boolean isRowDim) {
        if (!members.isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(template.getModelId());
            BatchQueryHelper<String, String, List<IDNumberTreeNode>> query = new BatchQueryHelper<>();
            String[] dimNums = new String[isRowDim ? ar.getRowDimEntries().size()
                    : (isFromWp() ? ar.getColDimEntriesExt().size() : ar.getColDimEntries().size())];
            int index = 0;
            for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries()
                    : (isFromWp() ? ar.getColDimEntriesExt() : ar.getColDimEntries()))) {
                dimNums[index++] = cd.getDimension().getNumber();
            }
            members.forEach(l -> {
                // Lists whose length differs from the number of settings are ignored entirely,
                // since position-based pairing would attach numbers to the wrong dimension.
                if (l.size() == dimNums.length) {
                    int idx = 0;

                    for (String n : dimNums) {
                        query.addQueryItem(n, l.get(idx++));
                    }
                }
            });
            String finalModelNum = modelNum;
            // The query callback gets one dimension number with its set of collected member
            // numbers and looks each up by model number, dimension and member number.
            query.doQuery(new IQuery<String, String, List<IDNumberTreeNode>>() {
                @Override
                public List<IDNumberTreeNode> query(String k, Set<String> v) {
                    List<IDNumberTreeNode> singleDimMem = new ArrayList<>(16);
                    v.forEach(num -> {
                        singleDimMem.add(MemberReader.findMemberByNumber(finalModelNum, k, num));
                    });

                    return singleDimMem;
                }
            }, (coll, k) -> {
                for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries()
                        : (isFromWp() ? ar.getColDimEntriesExt() : ar.getColDimEntries()))) {
                    if (cd.getDimension().getNumber().equals(k)) {
                        cd.getMembers().clear();

                        coll.forEach(m -> {
                            cd.getMembers().add(ObjectConvertUtils.toMember(m));
                        });
                    }
                }
            });
        } else {
            // 未扫描到成员时，清除维度成员
            if (!isFromWp()) {
                for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries()
                        : (isFromWp() ? ar.getColDimEntriesExt() : ar.getColDimEntries()))) {
                    if (cd.getMembers() != null) {
                        cd.getMembers().clear();
                    }
                }
            }
        }
    }

    /**
     * Returns the first template area, in list order, whose range overlaps the given range, or
     * null when none does.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * With isScanRow true it walks rows srow..erow at column scol, otherwise columns scol..ecol at
     * row srow. Each header cell yields one list of member numbers, kept only if non-empty. For
     * example, srow=3, scol=1, erow=5 reads cells (3,1), (4,1) and (5,1).
     */
    private List<List<String>> scanDimMemberInfo(int srow, int scol, int erow, int ecol, boolean isScanRow,
            AreaRangeEntry ar) {
        List<List<String>> items = new ArrayList<>();
        int from = isScanRow ? srow : scol;
        int end = isScanRow ? erow : ecol;
        // 当前方向的维度设置
        List<? extends MembSettingBaseDetail> membDetail = isScanRow ? ar.getRowDimEntries()
                : (isFromWp() && !isFromCreateModel() ? ar.getColDimEntriesExt() : ar.getColDimEntries());
        // 1.扫描交叉点维度信息
        for (int c = from; c <= end; c++) {
            List<IDimMember> members = getEffectiveSheet()
                    .getCell(isScanRow ? c : srow, isScanRow ? scol : c)
                    .getMemberFromUserObject();

            if (members != null && !members.isEmpty()) {
                List<String> item = new ArrayList<>(members.size());
                for (IDimMember m : members) {
                    // Members of dimensions not configured for this direction are dropped, which
                    // can leave a list shorter than the settings count; such lists are later
                    // skipped.
                    boolean isInclude = membDetail.stream().anyMatch(p -> m.getDimension().getNumber().equals(p.getDimension().getNumber()));
                    if (isInclude) {
                        String number = m.getNumber();
                        // 实体维度优先使用父子编码
                        if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
                            // The parent-son number replaces the plain number only when it is
                            // non-empty.
                            if (StringUtils.isNotEmpty(m.getPar_SonNum())) {
                                number = m.getPar_SonNum();
                            }
                        }
                        item.add(number);
                    }
                }
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        // 2.非旧模板，扫描不交叉单元格的成员编码
        if (!template.isOldTemplate()) {
            // This walks the whole rectangle, not just the header line, so a not-cross cell can
            // add a list to both the row and the column scan. Its serial is split into
            // dimension/member pairs, and only members of this direction's dimensions are kept.
            getEffectiveSheet().iteratorRangeCells(srow, erow, scol, ecol, cell -> {
                if (cell.isMdDataDomain() && cell.getUserObject("not_cross", false)) {
                    String serial = cell.getUserObject("cross_nums", "");
                    if (StringUtils.isNotEmpty(serial)) {
                        SerialSpliter spliter = new SerialSpliter(serial);
                        List<String> item2 = new ArrayList<>(membDetail.size());
                        spliter.getPairs().forEach(p -> {
                            boolean isInclude = membDetail.stream().anyMatch(d -> p.p1.equals(d.getDimension().getNumber()));
                            if (isInclude) {
                                item2.add(p.p2);
                            }
                        });
                        if (!item2.isEmpty()) {
                            items.add(item2);
                        }
                    }

                }
            });
        }
        return items;
    }

    /**
     * All reads use the first sheet of the book.
     */
    private Sheet getEffectiveSheet() {
        return sm.getBook().getSheet(0);
    }

    /**
     * Database variant of the cache path, used when building from a create model. Scanned lists
     * are paired by position with each setting's member entity number. Numbers are then loaded per
     * entity, restricted to the template's model and excluding share storage type. Column settings
     * here never switch to the extended list.
     */
    private void handleQuery(List<List<String>> members, AreaRangeEntry ar, boolean isRowDim) {
        BatchQueryHelper<String, String, DynamicObject[]> query = new BatchQueryHelper<>();
        if (!members.isEmpty()) {
            String[] entityNums = new String[
                    isRowDim ? ar.getRowDimEntries().size() : ar.getColDimEntries().size()];
            int index = 0;
            for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries())) {
                entityNums[index++] = cd.getDimension().getMemberEntityNumber();
            }
            // As in the cache path, only lists whose length equals the settings count are queued.
            members.forEach(l -> {
                if (l.size() == entityNums.length) {
                    int idx = 0;
                    for (String n : entityNums) {
                        query.addQueryItem(n, l.get(idx++));
                    }
                }
            });
            query.doQuery(new IQuery<String, String, DynamicObject[]>() {
                @Override
                public DynamicObject[] query(String k, Set<String> v) {
                    QFilter filtNum = new QFilter("number", "in", v);
                    QFilter filtshare = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
                    QFilter filtModel = new QFilter("model", "=", Long.valueOf(template.getModelId()));
                    return BusinessDataServiceHelper.load(k,
                            "id,name,number,member,dimension.id,dimension.number,dimension.membermodel,dimension.dseq",
                            new QFilter[] {filtNum.and(filtModel).and(filtshare)}, null);
                }
            }, (coll, k) -> {
                // Several settings can share one member entity, so each loaded row is added only
                // to the setting whose dimension number matches the row's dimension.number.
                for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries())) {
                    if (cd.getDimension().getMemberEntityNumber().equals(k)) {
                        cd.getMembers().clear();
                        for (DynamicObject m : coll) {
                            if (m.getString("dimension.number").equals(cd.getDimension().getNumber())) {
                                cd.getMembers().add(ObjectConvertUtils.toMember(m));
                            }
                        }
                    }
                }
            });
        } else {
            // 未扫描到成员时，清除维度成员
            if (!isFromWp()) {
                for (MembSettingBaseDetail cd : (isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries())) {
                    if (cd.getMembers() != null) {
                        cd.getMembers().clear();
                    }
                }
            }
        }
    }

    /**
     * The cache key uses only the template id, not spreadCopy. For each base point of each
     * position area, it records one start cell per row (direction 1) or per column (other
     * directions) of the whole area, positioned on the start of the point's dynamic range.
     */
    public Set<Point> getFloatFirst(SpreadManager spreadCopy) {
        String cacheKey = "getFloatFirst" + template.getId();
        return (Set<Point>) ThreadCache.get(cacheKey, () -> {
            Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
            if (infos.isEmpty()) {
                return new HashSet<>();
            } else {
                Set<Point> firstfloatCells = Sets.newHashSet();
                for (PositionInfo info : infos) {
                    String[] parea = info.getAreaRange().split(":");
                    int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
                    int[] pendXY = ExcelUtils.pos2XY(parea[1]);
                    // 该区域内的动态点
                    for (BasePointInfo baseInfo : info.getBasePoints()) {
                        // Fixed members are keyed by offset from the area start, so the first row
                        // or column of the area is key 0.
                        Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();
                        String[] area = baseInfo.getDynaRange().split(":");
                        int[] startXY = ExcelUtils.pos2XY(area[0]);
                        if (baseInfo.getDirect() == 1) {
                            // For example, with area rows 3 to 5, fixed-member keys 0, 1 and 2 are
                            // checked for rows 3, 4 and 5.
                            for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
                                //跳过不能设置公式的位置
                                boolean isClear = false;
                                // An empty map excludes every index for this base point. An index
                                // with no entry is kept, since only listed members can block it.
                                if (rcMems.size() == 0) {
                                    isClear = true;
                                } else if (rcMems.get(i - pstartXY[1]) != null) {
                                    for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
                                        String dimNum = iDimMember.getDimension().getNumber();
                                        String memNum = iDimMember.getNumber();
                                        // The first member whose dimension/member pair fails the
                                        // formula check excludes the index, and the rest are not
                                        // checked.
                                        if (isNotCanSetFormula(dimNum, memNum)) {
                                            isClear = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isClear) {
                                    // The point keeps the dynamic range's start column and uses
                                    // the area row i.
                                    firstfloatCells.add(new Point(startXY[0], i));
                                }
                            }
                        } else {
                            // 其他方向，按列记录首行位置
                            for (int i = pstartXY[0]; i <= pendXY[0]; i++) {
                                //跳过不能设置公式的位置
                                boolean isClear = false;
                                if (rcMems.size() == 0) {
                                    isClear = true;
                                } else if (rcMems.get(i - pstartXY[0]) != null) {
                                    for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
                                        String dimNum = iDimMember.getDimension().getNumber();
                                        String memNum = iDimMember.getNumber();
                                        if (isNotCanSetFormula(dimNum, memNum)) {
                                            isClear = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isClear) {
                                    // The point uses the area column i and keeps the dynamic
                                    // range's start row.
                                    firstfloatCells.add(new Point(i, startXY[1]));
                                }
                            }
                        }
                    }
                }
                return firstfloatCells;

            }
        });
    }

    /**
     * The formula check returns a message for a disallowed combination. Any non-empty message is
     * treated as "cannot set a formula".
     */
    private boolean isNotCanSetFormula(String dimNum, String memNum) {
        return StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, template.getModelId()));
    }
}
