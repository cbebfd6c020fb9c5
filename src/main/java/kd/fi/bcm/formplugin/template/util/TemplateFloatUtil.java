/*
 * Supports floating (dynamic) areas in a spreadsheet report template, where member rows or columns
 * grow from base points. It checks new or changed data areas against existing ones and locates the
 * position and base point holding a cell. It writes float members back onto cells and into the row
 * or column domains, and builds member filters, member numbers and member ids from float scopes.
 * It expands formulas holding "@" into one formula per float member combination. Client calls lock
 * and format cells, and per-thread ThreadCache entries share member sets and deleted-line records
 * between calls in one request.
 */
package kd.fi.bcm.formplugin.template.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.BlockFloatNode;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; results shared between calls live in ThreadCache under the keys built
 * below, and every method is static.
 */
public class TemplateFloatUtil {

    /**
     * Key of the spread control passed to every client call made here, through both
     * SpreadClientInvoker and SpreadEasyInvoker, so all calls target the same spread.
     */
    protected static final String SPREAD_KEY = "report";
    /**
     * FLOATMEMTEXT, UNFLOATMEM and NEWMEMBAS are the sign keys that collectNotExitMemForFLoat
     * files missing members under; getTipsForNotExitMember maps each of them to its own section
     * text, and any other sign gets no section heading in the message.
     */
    public static final String FLOATMEMTEXT = "floatmemtext";
    public static final String UNFLOATMEM = "unfloatmem";
    public static final String NEWMEMBAS = "newmembas";
    public static final String ISTOP = "isTop";
    /**
     * Used where parsing an ACCT formula fails in the recursive scan; those exceptions are logged
     * and swallowed rather than raised.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, TemplateFloatUtil.class);

    /**
     * @return boolean
     * @description 选中区域与其他数据区域在浮动方向上不冲突时返回true
     */
    public static boolean isCanFloatSet(int direct, String floatAreaRange, String selectArea, Set<PositionInfo> positionInfos) {

        // Coordinates from pos2XY are read as [0] column and [1] row throughout this class,
        // matching the column and row counts checkCell derives from the same call.
        String[] arr = selectArea.split(":");
        int[] sp1 = ExcelUtils.pos2XY(arr[0]);
        int[] ep1 = ExcelUtils.pos2XY(arr[1]);
        for (PositionInfo e : positionInfos) {
            // 浮动区域内的选择不管
            if (selectArea.equals(e.getAreaRange())) {
                continue;
            }
            arr = e.getAreaRange().split(":");
            int[] sp2 = ExcelUtils.pos2XY(arr[0]);
            int[] ep2 = ExcelUtils.pos2XY(arr[1]);
            // A downward float (direct 2) grows rows, so an area sharing columns but lying on rows
            // the selection does not touch would be pushed into. Example: selection A1:C5 and area
            // B10:D12 share columns B to C while rows 1-5 and 10-12 do not meet, so false is
            // returned. Any other direct value is treated as a sideways float with rows and
            // columns swapped. Areas overlapping the selection on both axes trip neither test.
            if (direct == 2) {
                // 下拉
                if (Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1])
                        && Math.max(sp1[0], sp2[0]) > Math.min(ep1[0], ep2[0])) {
                    return false;
                }

            } else {
                // 横拉
                if (Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0])
                        && Math.max(sp1[1], sp2[1]) > Math.min(ep1[1], ep2[1])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查选区和已存在浮动的位置 是否可以新增浮动区域
     *
     * @param select1      选中区域
     * @param positionInfos 已存在浮动区域
     * @return boolean
     */
    public static boolean isAddNewAreaOnFloat(String select1, Set<PositionInfo> positionInfos) {
        // Only areas that already float, that is have base points, are tested; a plain data area
        // never blocks the selection here.
        String[] arr = select1.split(":");
        int[] sp1 = ExcelUtils.pos2XY(arr[0]);
        int[] ep1 = ExcelUtils.pos2XY(arr[1]);
        for (PositionInfo e : positionInfos) {
            arr = e.getAreaRange().split(":");
            int[] sp2 = ExcelUtils.pos2XY(arr[0]);
            int[] ep2 = ExcelUtils.pos2XY(arr[1]);
            if ((e.getBasePoints() != null) && (e.getBasePoints().size() > 0)) {
                // 浮动区域不能设置区域
                if (isOverLapping(sp1, ep1, sp2, ep2)) {
                    return false;
                }
                // The direction is read from the first base point only. For a downward float any
                // shared column forbids the new area, for a sideways float any shared row, however
                // far apart the areas are. Example: a float area B2:D4 growing down and a
                // selection C20:E22 share columns C to D, so false.
                if (e.getBasePoints().get(0).getDirect() == 2) {
                    // 下拉
                    if (Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1])) {
                        return false;
                    }
                } else {
                    // 横拉即右拉
                    if (Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 相互重合的区域
     *
     * @param sp1 item1 起点
     * @param ep1 item1 终点
     * @param sp2 item2 起点
     * @param ep2 item2 终点
     * @return boolean
     */
    private static boolean isOverLapping(int[] sp1, int[] ep1, int[] sp2, int[] ep2) {
        // Inclusive interval test on both axes: A1:B2 and B2:C3 touch at B2 and count as
        // overlapping, while A1:B2 and C3:D4 do not.
        if (Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1]) && Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0])) {
            return true;
        }
        return false;
    }

    public static void invokeJsSetF7TypeCellMethod(String areaRange, String startPosition, IClientViewProxy proxy, int selectType) {
        // Only the end cell of areaRange is used; the block runs from startPosition to that end,
        // so a start position inside the area narrows the block to the part below and right of it.
        String[] splitArr = areaRange.split(":");

        // 设置选择范围的起始行列
        int startRowIndex = ExcelUtils.pos2Y(startPosition);
        int startColIndex = ExcelUtils.pos2X(startPosition);
        // 设置列数和行数
        int cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(startPosition) + 1;
        int rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(startPosition) + 1;

        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();

        // Cells are listed column by column, each column from top to bottom, each as its own row
        // and column entry.
        for (int c = 0; c < cc; c++) {
            for (int j = 0; j < rc; j++) {
                Map<String, Object> feature = new HashMap<>();
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), startRowIndex + j);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startColIndex + c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(proxy, SPREAD_KEY, features);
        // After marking the cells as F7 selectors, the same block gets text format so values put
        // into them are kept as text.
        setStringStyle(startRowIndex, startColIndex, rc, cc, proxy);
    }

    /**
     * 设置该区域单元格数据类型为TEXT文本类型
     */
    public static void setStringStyle(int r, int c, int rc, int cc, IClientViewProxy proxy) {
        SpreadEasyInvoker in = new SpreadEasyInvoker(proxy, SPREAD_KEY);
        Map<String, Object> styleMap = new HashMap<>();
        // "@" is the spreadsheet text number format; only the format key is set, other styles of
        // the block are not passed.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        in.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * @return BasePointInfo
     */
    public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
        // Matches the cell against each base point's dynamic range, not the data area range, and
        // returns the first hit in set iteration order; null when the cell lies outside every
        // float strip.
        BasePointInfo base = null;
        // xy2Pos takes the column first, so the (r, c) arguments are swapped here; the same single
        // cell is then doubled into a range for isInArea.
        String position = ExcelUtils.xy2Pos(c, r);
        outer: for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    base = basePointInfo;
                    break outer;
                }
            }
        }
        return base;
    }

    /**
     * @return PositionInfo
     */
    public static PositionInfo getPositionInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
        // Same search as getBasePointInfoByRowAndCol but returns the owning PositionInfo; a cell
        // inside the data area but outside every base point's dynamic range gives null.
        PositionInfo base = null;
        String position = ExcelUtils.xy2Pos(c, r);
        outer: for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    base = positionInfo;
                    break outer;
                }
            }
        }
        return base;
    }

    /**
     * @return BasePointInnerLineInfo[]
     * @description 在模板浮动区找单元格所在行/列的浮动成员设置
     */
    public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager spmodel, int r, int c) {
        // Offsets of inner line infos count from the first column (downward float) or first row
        // (sideways float) of the dynamic range; an info matches when that start plus its offset
        // equals the cell's column or row.
        List<BasePointInnerLineInfo> items = new ArrayList<BasePointInnerLineInfo>();
        BasePointInfo basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
        if (basePointInfo != null) {
            String spreadArea = basePointInfo.getDynaRange();
            for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
                if (basePointInfo.getDirect() == 2) {
                    // Here y holds a column index. Example: dynamic range C5:F9 growing down,
                    // offset 1 points at column D, so only cells in column D match, whatever their
                    // row.
                    int y = ExcelUtils.pos2X(spreadArea.split(":")[0]);
                    if (y + innerInfo.getOffset() == c) {
                        items.add(innerInfo);
                    }
                } else {
                    int x = ExcelUtils.pos2Y(spreadArea.split(":")[0]);
                    if (x + innerInfo.getOffset() == r) {
                        items.add(innerInfo);
                    }

                }

            }
        }
        // Returns an empty array, never null, when the cell is outside any float or no inner line
        // sits on its column or row.
        return items.toArray(new BasePointInnerLineInfo[0]);
    }

    /**
     * @return boolean
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c) {
        // Shortest form: no entity number, sequence model updated, existing sequence member
        // reused, and position and base point looked up from the cell.
        return setMsgBack2Cell(modelId, spmodel, r, c, null);

    }

    /**
     * @return boolean
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber) {

        // Adds the entity number; sequence handling keeps the defaults of updating and reusing.
        return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber, false, false);

    }

    /**
     * @param noUpdateSeq false:更新seq模型，true:不更新seq
     * @return boolean
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {

        // Leaves the position and base point to be looked up from the cell.
        return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber, noUpdateSeq, isnewMem, null, null);

    }

    /**
     * @param noUpdateSeq false:更新seq模型，true:不更新seq
     * @return boolean
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem,
            PositionInfo pInfo, BasePointInfo basePointInfo) {

        // Passing the base point and PositionInfo skips the lookups below; when the cell lies in
        // no float the call changes nothing and returns false.
        if (basePointInfo == null) {
            basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
        }
        if (basePointInfo == null) {

            return false;
        }

        // Dimension number to member number from the page filter and then the view point, so a
        // view point member wins on a shared dimension; the numberfrom lookups below read this
        // map.
        Map<String, String> memmap = new HashMap<String, String>(16);
        spmodel.getFilter().getPageDomain().getAllMembers().forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        spmodel.getFilter().getViewPointDomain().getAllMembers().forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));

        String spreadArea = basePointInfo.getDynaRange();
        String startPoint = "";
        // Without a PositionInfo, the owner is found by comparing dynamic range strings; its start
        // position anchors the fixed member cells written after the loop.
        if (pInfo == null) {
            for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo bpi : positionInfo.getBasePoints()) {
                    if (bpi.getDynaRange().equals(spreadArea)) {
                        startPoint = positionInfo.getStartPosition();
                        pInfo = positionInfo;
                        break;
                    }
                }
            }
        } else {
            startPoint = pInfo.getStartPosition();
        }

        List<IDimMember> members = new ArrayList<>(10);
        RangeModel spreadAreaRange = new RangeModel(spreadArea);
        RangeModel rangeModel = null;
        // rangeModel is the single strip this call writes, passed at the end to the period and
        // year variable handling: a sideways float covers column c over the dynamic range rows, a
        // downward float row r over its columns.
        if (basePointInfo.isDirectHoriz()) {
            rangeModel = new RangeModel(c, c, spreadAreaRange.getY_start(), spreadAreaRange.getY_end());
        } else {
            rangeModel = new RangeModel(spreadAreaRange.getX_start(), spreadAreaRange.getX_end(), r, r);
        }

        // Mind the names: x is the first row and y the first column of the dynamic range, while
        // col and row come from the data area start. Inner line cells sit at y + offset (downward)
        // or x + offset (sideways); fixed member cells at col + key or row + key.
        int x = spreadAreaRange.getY_start(), y = spreadAreaRange.getX_start(), col = ExcelUtils.pos2X(startPoint), row = ExcelUtils.pos2Y(startPoint);
        // Fixed member positions map an offset from the data area start to the members written
        // onto that cell together with all float members collected below.
        Map<Integer, List<IDimMember>> map = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> set = map.entrySet();
        // Records offsets already taken by a floated inner info, so a second info on the same
        // offset copies members instead of validating the cell again.
        Set<Integer> checkset = new HashSet<Integer>(16);// 检查记录回填的位置
        String seqdim = null;
        IDimMember newseqmem = null;
        int showWay = basePointInfo.getFloatMemDisplayPattern().getIndex();
        Sheet sheet = spmodel.getBook().getSheet(0);
        // One node per call, starting at index -1, tracks the text last shown so repeated member
        // text can be left unwritten for offsets set to show their member once.
        BlockFloatNode blockFloatNode = new BlockFloatNode(-1, null);
        boolean isDirectV = basePointInfo.getDirect() == 2;

        for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // The sequence member always lives on the strip's first cell (offset 0). isnewMem
            // drops the cached seqobject, forcing a fresh member from SeqLogicImpl; a cached
            // member is reused and later recorded as the used sequence for each fixed cell.
            if (innerInfo.isSeq()) {
                Cell cell;
                if (isDirectV) {
                    cell = sheet.getCell(r, y + 0);
                } else {
                    cell = sheet.getCell(x + 0, c);
                }
                if (isnewMem) {
                    cell.removeUserObject("seqobject");
                }
                Object memsO = cell.getUserObject("seqobject");
                if (memsO != null) {
                    // cell里记录的Seq成员
                    newseqmem = (IDimMember) memsO;
                    members.add(newseqmem);
                } else {
                    // 自己生成的
                    DimMember member = SeqLogicImpl.getFirstSeqMem(modelId);
                    if (member != null) {
                        members.add(member);
                    }

                    // With noUpdateSeq false the dimension is remembered so the fixed cells get a
                    // needseq marker; newseqmem stays null in this path, so no used sequence is
                    // recorded.
                    if (!noUpdateSeq) {
                        seqdim = innerInfo.getDimension().getNumber();
                    }
                }
            } else if (innerInfo.isIshide()) {
                // 隐藏的成员，要从hidemems中取
                boolean fixHide = false;
                Cell cell;
                if (isDirectV) {
                    cell = sheet.getCell(r, y + 0);
                } else {
                    cell = sheet.getCell(x + 0, c);
                }
                List<IDimMember> hidem = SpecialCellObjectUtil.getHideMembers(cell);
                if (hidem != null) {
                    for (IDimMember m : hidem) {
                        if (innerInfo.getDimension().getNumber().equals(m.getDimension().getNumber())) {
                            members.add(m);
                            fixHide = true;
                            break;
                        }
                    }
                }
                if (!fixHide) {
                    return false;
                }

            } else if ((innerInfo.getDynaMembScopes().isEmpty() && ThreadCache.get("autoflaot_key") != null)
                    || (ThreadCache.get("autoflaot_key") == null && (innerInfo.getNumberfrom() != null && !innerInfo.getNumberfrom().isEmpty()) &&
                            DimTypesEnum.MYCOMPANY.getNumber().equals(innerInfo.getDimension().getNumber()))) {
                // 只含Excel公式的单元格不回写成员
                if (sheet.getCell(r, c).hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sheet.getCell(r, c).getFormula())) {
                    continue;
                }

                Cell cell;
                if (isDirectV) {
                    cell = sheet.getCell(r, y + innerInfo.getOffset());
                } else {
                    cell = sheet.getCell(x + innerInfo.getOffset(), c);
                }

                // A cell holding a value but not marked numberfrom was filled directly, so its own
                // member of this dimension is copied; otherwise the member is taken from the page
                // or view point through numberfrom.
                if (cell.getValue() != null && cell.getUserObject("numberfrom") == null) {
                    for (IDimMember member : cell.getMemberUserObject()) {
                        if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                            DimMember dimMember = copyDimMember(member);
                            members.add(dimMember);
                        }
                    }
                } else {

                    // 从viewpoint中取 取numberfrom
                    String membernumber = "";
                    // When numberfrom names no page or view point dimension, membernumber stays
                    // empty and no member is added for this info, although the display text below
                    // is still recomputed.
                    if (memmap.containsKey(innerInfo.getNumberfrom())) {
                        membernumber = memmap.get(innerInfo.getNumberfrom());
                    }

                    boolean isResetMC2InputMC = false;
                    if (!membernumber.isEmpty()) {
                        IDimension dim = innerInfo.getDimension();
                        IDNumberTreeNode treeNode =
                                MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dim.getNumber(), membernumber);
                        DimMember member = new DimMember(treeNode.getName(), membernumber, null, dim);
                        // If the cell already carries this member and the info has no scope, the
                        // member is replaced in place; with a scope the cell's own member of the
                        // dimension is kept and the numberfrom mark removed, so the next call
                        // copies it as a directly filled value.
                        if (cell.isMembUserObjContainMember(member)) {
                            if (innerInfo.getDynaMembScopes().isEmpty()) {
                                cell.replaceDims2UserObject(member);
                            } else {
                                isResetMC2InputMC = true;
                                member = cell.getMemb4UserObject(dim.getNumber());
                            }
                        } else {
                            cell.addDim2UserObject(member);
                        }

                        // 设置标记，方便公式取数
                        cell.setUserObject("floatmember", true);
                        if (isResetMC2InputMC) {
                            cell.removeUserObject("numberfrom");
                        } else {
                            cell.setUserObject("numberfrom", true);
                        }
                        members.add(member);
                    }

                    String msg = cell.displayDimMsg(showWay);
                    boolean isHasNode = false;
                    int rcIndex = basePointInfo.isDirectHoriz() ? cell.getRow() : cell.getCol();
                    // The first numberfrom cell of the call only resets the node; a later one adds
                    // a child, and addChildNode returning false counts as a repeat. The text is
                    // then left unwritten only when the top setting says this offset shows its
                    // member once.
                    if (blockFloatNode.rcIndex != -1 && (blockFloatNode.rcIndex != rcIndex || (blockFloatNode.value != null && blockFloatNode.value.equals(msg)))) {
                        isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
                    } else {
                        blockFloatNode.reSetNode(rcIndex, msg);
                    }

                    isHasNode = isHasNode && basePointInfo.isTopSettingOrder_memShowOne(innerInfo.getOffset());

                    if (!isHasNode) {
                        cell.setValue(msg);
                    }

                }
            } else if (innerInfo.isFloated()) {
                Cell cell;
                if (isDirectV) {
                    cell = sheet.getCell(r, y + innerInfo.getOffset());
                } else {
                    cell = sheet.getCell(x + innerInfo.getOffset(), c);
                }

                // A second info on an offset already checked copies members from that cell and
                // skips the empty-cell validation.
                if (!checkset.add(innerInfo.getOffset())) {
                    if (cell.getMemberFromUserObject() != null) {
                        for (IDimMember member : cell.getMemberFromUserObject()) {
                            if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                                DimMember dimMember = copyDimMember(member);
                                members.add(dimMember);
                            }
                        }
                    }
                    continue;
                }
                // An empty member cell means the strip has no member yet: every fixed member cell
                // of the strip loses its members, needseq, entity and data domain flag, and the
                // call returns false so no domain update happens.
                if (cell.getMemberUserObject().size() == 0) {
                    for (Map.Entry<Integer, List<IDimMember>> entry : set) {
                        if (isDirectV) {
                            cell = sheet.getCell(r, col + entry.getKey());
                        } else {
                            cell = sheet.getCell(row + entry.getKey(), c);
                        }
                        cell.clearMembersOfUserObject();
                        cell.removeUserObject("needseq");
                        cell.removeUserObject("entity");
                        cell.setMdDataDomain(false);
                    }
                    if (isDirectV) {
                        cell = sheet.getCell(r, y + innerInfo.getOffset());
                    } else {
                        cell = sheet.getCell(x + innerInfo.getOffset(), c);
                    }
                    // When the empty member cell lies in the column (downward) or row (sideways)
                    // being written, my-company cells filled through numberfrom and since changed
                    // lose their members too; this runs only while the current info is not itself
                    // my-company.
                    boolean isOP_MC_CELL = isDirectV ? c == cell.getCol() : r == cell.getRow();
                    if (isOP_MC_CELL) {

                        // 清除我方公司取自numberfrom且已改值的单元格成员
                        for (BasePointInnerLineInfo inInfo : basePointInfo.getBasePointInnerLineInfo()) {
                            if (!DimTypesEnum.MYCOMPANY.getNumber().equals(innerInfo.getDimension().getNumber())
                                    && DimTypesEnum.MYCOMPANY.getNumber().equals(inInfo.getDimension().getNumber())) {
                                if (StringUtils.isNotEmpty(inInfo.getNumberfrom())) {
                                    if (isDirectV) {
                                        cell = sheet.getCell(r, y + inInfo.getOffset());
                                    } else {
                                        cell = sheet.getCell(x + inInfo.getOffset(), c);
                                    }
                                    if (cell.getUserObject("numberfrom") != null && cell.isChangeVal()) {
                                        cell.clearMembersOfUserObject();
                                    }
                                }
                            }
                        }
                    }
                    return false;
                }
                for (IDimMember member : cell.getMemberUserObject()) {
                    if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                        DimMember dimMember = copyDimMember(member);
                        members.add(dimMember);
                    }
                }
            } else {
                // 不是浮动区也需要记录原来的位置
                if (!innerInfo.isFloated() && innerInfo.getOffset() != -1) {
                    Cell cell;
                    if (basePointInfo.getDirect() == 2) {
                        cell = sheet.getCell(r, y + innerInfo.getOffset());
                    } else {
                        cell = sheet.getCell(x + innerInfo.getOffset(), c);
                    }

                    IDimMember member = innerInfo.getDynaMembScopes().get(0).getMember();
                    DimMember dimMember = copyDimMember(member);
                    members.add(dimMember);

                    if (cell.isMembUserObjContainMember(member)) {
                        cell.replaceDims2UserObject(member);
                    } else {
                        cell.addDim2UserObject(member);
                    }

                    String msg = cell.displayDimMsg(showWay);
                    cell.setValue(msg);
                } else {
                    // 没有位置的成员只记录到成员列表
                    IDimMember member = innerInfo.getDynaMembScopes().get(0).getMember();
                    DimMember dimMember = copyDimMember(member);
                    members.add(dimMember);
                }
            }
        }
        // Each fixed cell gets the collected members plus that cell's fixed members: appended for
        // downward floats, put in front for sideways ones. removeAll afterwards takes the fixed
        // members back out, so the next fixed cell does not inherit them and the domain update
        // sees only the collected ones.
        for (Map.Entry<Integer, List<IDimMember>> entry : set) {
            Cell cell;
            if (isDirectV) {
                cell = sheet.getCell(r, col + entry.getKey());
                members.addAll(entry.getValue());
            } else {
                cell = sheet.getCell(row + entry.getKey(), c);
                members.addAll(0, entry.getValue());
            }
            cell.clearMembersOfUserObject();
            cell.removeUserObject("entity");
            cell.addDims2UserObject(members);
            // The entity mark was cleared just above and is set again only for a non-empty entity
            // number.
            if (kd.bos.util.StringUtils.isNotEmpty(entitynumber)) {
                cell.setUserObject("entity", entitynumber);
            }

            if (seqdim != null) {
                cell.setUserObject("needseq", seqdim);
            }

            if (newseqmem != null) {
                // Records the reused sequence member number under this cell's float key in the
                // base point.
                basePointInfo.setUsedSeq(SeqLogicImpl.getFloatKey(basePointInfo, cell), newseqmem.getNumber());
            }

            // isChangeVal set here is what the my-company clearing above tests on later calls.
            cell.setMdDataDomain(true);
            cell.setChangeVal(true);
            members.removeAll(entry.getValue());
        }

        // 回写维度信息到字段
        Tuple<RowDimDomain, ColumnDimDomain> randc = spmodel.getAreaManager().getRowAndColDomainByPosition(pInfo);
        // 判断是行浮动还是列浮动，分别修改行次或列次域中的维度、成员
        List<IDimension> dimlist;
        if (isDirectV) {
            dimlist = randc.k.getDimensions();

        } else {
            dimlist = randc.v.getDimensions();
        }
        for (IDimMember mem : members) {
            boolean iscon = false;
            for (IDimension dim : dimlist) {
                if (dim.getNumber().equals(mem.getDimension().getNumber())) {
                    dim.addMember(mem);
                    iscon = true;
                    break;
                }
            }
            if (!iscon) {
                Dimension dim = new Dimension(mem.getDimension().getName(), mem.getDimension().getNumber(), mem.getDimension().getUqCode());
                dim.addMember(mem);
                dimlist.add(dim);
            }
        }
        // Reorders the domain dimensions by the order members were collected, only when the counts
        // match.
        repairDimListSeq(members, dimlist);

        // 处理主界面过滤的期间或年度变量回写和变量值的更新
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(spmodel, null, rangeModel);
        return true;

    }

    private static DimMember copyDimMember(IDimMember member) {
        // Builds new Dimension and DimMember objects carrying name, number, simple name, unique
        // code and parent-son number, so the domain receives objects distinct from those held by
        // the cell.
        Dimension dim = new Dimension(member.getDimension().getName(), member.getDimension().getNumber(), member.getDimension().getUqCode());
        DimMember dimMember = new DimMember(member.getName(), member.getNumber(), member.getSimpleName(), dim);
        dimMember.setPar_SonNum(member.getPar_SonNum());
        return dimMember;
    }

    /**
     * @param members
     * @param dimlist
     * @description 回写维度时,按成员中维度出现的次序调整维度列表
     */
    public static void repairDimListSeq(List<IDimMember> members, List<IDimension> dimlist) {
        // Runs only when there are as many members as dimensions; the list is then rebuilt in
        // order of first appearance among members. Example: members Entity E1, Account A1 and list
        // Account, Entity become Entity, Account. Dimensions that no member names are not carried
        // over.
        if (members.size() != dimlist.size()) {
            return;
        }
        List<IDimension> repairDimlist = new ArrayList<>(16);
        List<String> dimForm = new ArrayList<>(16);
        for (IDimMember member : members) {
            if (!dimForm.contains(member.getDimension().getNumber())) {
                dimForm.add(member.getDimension().getNumber());
            }
        }
        for (String s : dimForm) {
            for (IDimension dim : dimlist) {
                if (s.equals(dim.getNumber())) {
                    repairDimlist.add(dim);
                    break;
                }
            }
        }
        // Cleared and refilled in place because callers keep using this list object, which in
        // setMsgBack2Cell is the one taken from the domain.
        dimlist.clear();
        dimlist.addAll(repairDimlist);
    }

    /**
     * 区域合并
     * 
     * @param basePointInnerLineInfo
     * @param basePointInfo
     * @return
     */
    public static String appendLineArea(BasePointInnerLineInfo basePointInnerLineInfo, BasePointInfo basePointInfo) {
        // Builds the one-line range of an inner line inside the dynamic range: for a right float
        // (direct 1) the row at the offset across all dynamic columns, otherwise the column at the
        // offset across all dynamic rows. Row labels are appended to column labels, so getRow and
        // getCol supply the two parts of an A1 address.
        String basePointRange = basePointInfo.getDynaRange();
        List<String> rows = SpreadAreaUtil.getRow(basePointRange);
        List<String> cols = SpreadAreaUtil.getCol(basePointRange);

        String str;
        if (basePointInfo.getDirect() == 1) {// 右拉
            // 行浮动Offset超出的没必要分层
            if (rows.size() <= basePointInnerLineInfo.getOffset()) {
                str = rows.get(0);
            } else {
                str = rows.get(basePointInnerLineInfo.getOffset());
            }

        } else {
            if (cols.size() <= basePointInnerLineInfo.getOffset()) {
                str = cols.get(0);
            } else {
                str = cols.get(basePointInnerLineInfo.getOffset());
            }
        }
        if (basePointInfo.getDirect() == 1) {// 右拉
            // An empty column or row list gives an empty string instead of a range.
            if (cols.isEmpty()) {
                return "";
            }
            return cols.get(0) + str + ":" + cols.get(cols.size() - 1) + str;
        } else {
            if (rows.isEmpty()) {
                return "";
            }
            return str + rows.get(0) + ":" + str + rows.get(rows.size() - 1);
        }
    }

    /**
     * 浮动区域绿色点区域合并
     * 
     * @param originalRange
     * @param basePointInfo
     * @return
     */
    public static String appendGreenLineArea(String originalRange, BasePointInfo basePointInfo) {
        // Same shape as appendLineArea, but the line is fixed by originalRange, a single cell
        // doubled into a range for getRowGreen and getColGreen. Example: start B2 with a right
        // float over D2:F9 gives D2:F2. The dynamic range must not be empty, as there is no empty
        // check here.
        String basePointRange = basePointInfo.getDynaRange();
        List<String> rows = SpreadAreaUtil.getRow(basePointRange);
        List<String> cols = SpreadAreaUtil.getCol(basePointRange);
        String orignalRangeArea = originalRange + ":" + originalRange;
        String originalRow = SpreadAreaUtil.getRowGreen(orignalRangeArea);
        String originalCol = SpreadAreaUtil.getColGreen(orignalRangeArea);
        if (basePointInfo.getDirect() == 1) {// 右拉
            return cols.get(0) + originalRow + ":" + cols.get(cols.size() - 1) + originalRow;
        } else {
            return originalCol + rows.get(0) + ":" + originalCol + rows.get(rows.size() - 1);
        }
    }

    /**
     * 通过InnerLineInfo 的范围得到基础过滤
     *
     * @param info
     * @return
     */
    public static QFilter getFilterByInnerInfo(BasePointInnerLineInfo info, long modelid, long dimensionId) {
        // Reads scope and dimension number from the inner line and builds the same filter as
        // getFloatQFilter.
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        String dimNumber = info.getDimension().getNumber();
        return getFloatQFilter(modelid, dimensionId, scope, dimNumber);
    }

    /**
     * @return QFilter
     * @description 按浮动成员范围生成成员过滤条件
     */
    public static QFilter getFloatQFilter(long modelid, long dimensionId, List<DynaMembScopeInfo> scope, String dimNumber) {
        // Base filter: leaf members only, except entity, which instead excludes exchange-rate
        // entities and so admits non-leaf ones; year and period additionally drop their current
        // and last variables.
        QFilter defaut = new QFilter("isleaf", "=", '1');

        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            defaut = new QFilter("isexchangerate", "=", '0');
        }
        // 如果是年度和期间那么 需要过滤掉一些特殊的值
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber)) {
            defaut.and("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            defaut.and("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod"));
        }

        QFilter modelQF = new QFilter("model", "=", modelid);
        modelQF.and(new QFilter("dimension", "=", dimensionId));
        // Without scope every member of the dimension in the model qualifies, narrowed by the
        // write permission filter when one exists, then by the base filter.
        if (scope.size() == 0) {
            QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
            return (permissonFilter == null ? modelQF : modelQF.and(permissonFilter)).and(defaut);
        }
        QFilter qf = null;
        Set<Long> singleids = new HashSet<>();

        for (DynaMembScopeInfo scinfo : scope) {
            // Single-member scopes that are not custom are gathered into one id IN condition
            // instead of one range filter each.
            if (RangeEnum.VALUE_10.getValue() == scinfo.getRangeId() && !scinfo.isCustom()) {
                // 提升单独成员的效率
                singleids.add(scinfo.getMember().getId());
                continue;
            }
            // The none member selects members whose ten property ids are all zero.
            if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                QFilter qb = new QFilter("model", "=", modelid);
                qb.and("dimension", "=", dimensionId).and("dpropertyid1", "=", 0).and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0).and("dpropertyid4", "=", 0)
                        .and("dpropertyid5", "=", 0).and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0).and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                        .and("dpropertyid10", "=", 0);
                qf = qb;
            } else {
                // Other scopes build a range filter from the member's long number, range id and
                // custom flag, and these filters are OR-ed together.
                long id = scinfo.getMember().getId();
                IDNumberTreeNode membNode = MemberReader.findMemberById(modelid, scinfo.getMember().getDimension().getUqCode(), id);
                String longnumber = membNode.getLongNumber();
                MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), id, longnumber, scinfo.getMember().getNumber(),
                        scinfo.getRangeId(), scinfo.isCustom(), modelid);

                if (qf == null) {
                    qf = item.buildFilterByScope();
                } else {
                    qf.or(item.buildFilterByScope());
                }
            }
        }

        // Single ids join the same disjunction, so members match if they hit any scope.
        if (!singleids.isEmpty()) {
            QFilter isd = new QFilter("id", "in", singleids);
            if (qf == null) {
                qf = isd;
            } else {
                qf.or(isd);
            }
        }
        // The disjunction is then AND-ed with the model, the write permission and, for entity, the
        // exchange-rate exclusion.
        if (qf != null) {
            QFilter model = new QFilter("model", "=", modelid);
            qf = model.and(qf);
            QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
            qf.and(permissonFilter);
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                qf.and(new QFilter("isexchangerate", "=", '0'));
            }
        }

        // The base filter is applied last, to either the scoped filter or alone.
        if (qf == null) {
            qf = defaut;
        } else {
            qf.and(defaut);
        }
        return qf;
    }

    /**
     * 通过InnerLineInfo 的范围得到范围成员的number
     *
     * @param info,Model
     * @return Set<String>
     */
    public static Set<String> getNumbersByInnerInfo(BasePointInnerLineInfo info, long modelid) {
        // Empty scope: entity returns a cached set of parent_number pairs, with roots, RateEntity
        // and its children left out; process, audit trail, currency, my company and period return
        // all member numbers uncached; any other dimension returns null, which callers must
        // handle.
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        if (scope == null || scope.size() == 0) {
            String dimNum = info.getDimension().getNumber();
            if (DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                // Example: member E2 under parent E1 becomes E1_E2. The set is built once per
                // thread under a fixed key.
                Set<String> partNumbers = ThreadCache.get("getNumbersByInnerInfo" + DimTypesEnum.ENTITY.getNumber(), () -> {
                    Collection<IDNumberTreeNode> nodes =
                            MemberReader.getAllNodeFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), modelid).values();
                    return nodes.stream().filter(e -> !"RateEntity".equals(e.getNumber()) && e.getParent() != null && !"RateEntity".equals(e.getParent().getNumber()))
                            .map(e -> e.getParent().getNumber() + "_" + e.getNumber()).collect(Collectors.toSet());
                });
                return partNumbers;
            } else if (dimNum.equals(DimTypesEnum.PROCESS.getNumber()) || dimNum.equals(DimTypesEnum.AUDITTRIAL.getNumber())
                    || dimNum.equals(DimTypesEnum.CURRENCY.getNumber()) || dimNum.equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                return MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum), modelid).values().stream()
                        .map(v -> v.getNumber()).collect(Collectors.toSet());
            } else if (dimNum.equals(DimTypesEnum.PERIOD.getNumber())) {
                return MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum), modelid).values().stream()
                        .map(v -> v.getNumber()).collect(Collectors.toSet());
            }

            return null;
        }

        // The cache key concatenates dimension number, member number, range id and custom flag of
        // every scope; example: dimension D1, member M1, range 50, not custom gives D1M150false.
        // The set is built once per thread for a given key.
        StringBuilder genKey = new StringBuilder();
        for (DynaMembScopeInfo scinfo : scope) {
            genKey.append(scinfo.getMember().getDimension().getNumber()).append(scinfo.getMember().getNumber()).append(scinfo.getRangeId())
                    .append(scinfo.isCustom());
        }
        Set<String> numbers = new HashSet<>();
        if (!ThreadCache.exists(genKey.toString())) {
            for (DynaMembScopeInfo scinfo : scope) {
                if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                    QFBuilder qb = new QFBuilder("model", "=", modelid);
                    qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber()).and("dpropertyid1", "=", 0).and("dpropertyid2", "=", 0)
                            .and("dpropertyid3", "=", 0).and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0).and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                            .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0).and("dpropertyid10", "=", 0);
                    DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(), "number", qb.toArray(), null, -1);
                    Set<String> pnumbers = doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
                    // 内部公司的范围成员逐个累加到缓存中
                    if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        if (ThreadCache.exists(genKey.toString())) {
                            numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                            numbers.addAll(pnumbers);
                            ThreadCache.put(genKey.toString(), numbers);
                        } else {
                            ThreadCache.put(genKey.toString(), pnumbers);
                        }
                    } else {
                        numbers.addAll(pnumbers);
                    }
                } else {
                    // 内部公司的范围成员逐个累加到缓存中
                    if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        Set<String> tempSet =
                                new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), (long) ((DimMember) scinfo.getMember()).getId(),
                                        scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid).matchItem4UnmodifiableSet();
                        if (ThreadCache.exists(genKey.toString())) {
                            numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                            numbers.addAll(tempSet);
                            ThreadCache.put(genKey.toString(), numbers);
                        } else {
                            ThreadCache.put(genKey.toString(), tempSet);
                        }
                    } else {
                        new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), (long) ((DimMember) scinfo.getMember()).getId(),
                                scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid).matchItems(c -> numbers.add(c.number));
                    }
                }
            }
            // Non-intercompany sets are stored after the loop, the year dimension first dropping
            // AllYear and Year.
            if (!info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                // 除掉特殊值
                if (info.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                    numbers.remove("AllYear");
                    numbers.remove("Year");
                }
                ThreadCache.put(genKey.toString(), numbers);
            }
        }
        // Returns the cached instance, so all callers in the thread share the same set.
        return (Set<String>) ThreadCache.get(genKey.toString());
    }

    /**
     * 通过InnerLineInfo 的范围得到成员的id
     *
     * @param info
     * @return
     */
    public static Set<Long> getIdsByInnerInfo(BasePointInnerLineInfo info, long modelid) {
        // Empty scope: entity gives ids of all entity members except roots, RateEntity and its
        // children, built fresh each call; any other dimension gives null.
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        Set<Long> ids = new HashSet<>();
        if (scope == null || scope.size() == 0) {
            if (DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                Collection<IDNumberTreeNode> values =
                        MemberReader.getAllNodeFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), modelid).values();
                Set<Long> idSets = new HashSet<>(values.size());
                values.forEach(e -> {
                    if (!"RateEntity".equals(e.getNumber()) && e.getParent() != null && !"RateEntity".equals(e.getParent().getNumber())) {
                        idSets.add(e.getId());
                    }
                });
                return idSets;
            }

            return null;
        }
        StringBuilder genKey = new StringBuilder();
        for (DynaMembScopeInfo scinfo : scope) {
            genKey.append(scinfo.getMember().getDimension().getNumber()).append(scinfo.getMember().getNumber()).append(scinfo.getRangeId())
                    .append(scinfo.isCustom());
        }
        // Cached per thread under the scope key plus -id. Only entity scopes add ids; for any
        // other dimension an empty set is cached and returned.
        if (!ThreadCache.exists(genKey + "-id")) {
            for (DynaMembScopeInfo scinfo : scope) {
                if (!DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                    continue;
                }

                // The none member maps to members whose ten property ids are all zero, queried by
                // id.
                if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                    QFBuilder qb = new QFBuilder("model", "=", modelid);
                    qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber()).and("dpropertyid1", "=", 0).and("dpropertyid2", "=", 0)
                            .and("dpropertyid3", "=", 0).and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0).and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                            .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0).and("dpropertyid10", "=", 0);
                    DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(), "id", qb.toArray(), null, -1);
                    ids.addAll((Collection<? extends Long>) doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
                } else {
                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), (long) scinfo.getMember().getId(), scinfo.getMember().getNumber(),
                            scinfo.getRangeId(), scinfo.isCustom(), modelid).matchItems(c -> ids.add(c.getId()));
                }
            }
            ThreadCache.put(genKey + "-id", ids);
        }
        return (Set<Long>) ThreadCache.get(genKey + "-id");
    }

    /**
     * @return PositionInfo.FloatMemDisplayPattern
     * @description 获取单元格所在浮动区域的浮动成员显示方式
     */
    public static PositionInfo.FloatMemDisplayPattern findFloatDisplayPattern(SpreadManager spmodel, int r, int c) {
        // Takes the pattern of the base point whose dynamic range contains the cell, passing the
        // position so the base point can resolve it.
        PositionInfo.FloatMemDisplayPattern pattern = null;
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : positionInfo.getBasePoints()) {
                String spreadArea = bs.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    pattern = bs.getFloatMemDisplayPattern(positionInfo);
                    break;
                }
            }
        }
        // 不在浮动区域内时，从拓展区域的浮动维度中取
        if (pattern == null) {
            // Outside float strips, the extended area's float dimension whose number equals the
            // extended header for the cell supplies the pattern; the last matching one wins, and
            // null is returned when none matches.
            PositionInfo posInfo = spmodel.getInAreaPositionByRow(r, c);
            if (posInfo != null && posInfo.getExtendInfo() != null && !posInfo.getExtendInfo().getFloatdims().isEmpty()) {
                for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
                    if (spmodel.getExtHeadCol2(r, c).equals(floatdim.getDimension().getNumber())) {
                        pattern = floatdim.getFloatMemDisplayPattern();
                    }
                }
            }
        }
        return pattern;
    }

    /**
     * @return Map<String,Set<String>>
     * @description 获取模板浮动区域中各浮动维度的范围成员编码
     */
    public static Map<String, Set<String>> getFloatDimmembMap(long tempId, String area) {
        // Reads the saved template JSON from the database, not an open view, and matches area
        // against original dynamic ranges rather than current ones.
        Map<String, Set<String>> map = new HashMap<>();
        String selectFields = "data,model";
        QFilter ftemid = new QFilter("id", "=", tempId);
        QFilter[] filters = new QFilter[] {ftemid};
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_templateentity", selectFields, filters);
        if (doc == null) {
            return map;
        }
        SpreadManager spmodel = JsonSerializerUtil.toSpreadManager(doc.getString("data"));
        BasePointInfo base = null;
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String spreadArea = basePointInfo.getOriginalDynaRange();
                if (SpreadAreaUtil.isInArea(area, spreadArea)) {
                    base = basePointInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        if (base != null) {
            for (BasePointInnerLineInfo info : base.getBasePointInnerLineInfo()) {
                if (!info.isFloated()) {
                    continue;
                }
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                // A floated info without scope gets a default scope, added only to the scope list
                // of the model deserialized here.
                if (scope.isEmpty()) {
                    setDefaultScope(doc.getLong("model"), info, scope);
                }
                Set<String> numbers = new HashSet<>();
                // Each scope is expanded to member numbers; the map holds one set per floated
                // dimension number, and is empty when the template or area is not found.
                for (DynaMembScopeInfo scinfo : scope) {
                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), (long) ((DimMember) scinfo.getMember()).getId(),
                            scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), doc.getLong("model")).matchItems(c -> numbers.add(c.number));
                }
                map.put(info.getDimension().getNumber(), numbers);
            }
        }
        return map;
    }

    /**
     * @param modelId
     * @param info
     * @description 设置默认的动态维度范围
     */
    public static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
        // Looks up the member whose number equals the dimension number and adds it with range
        // VALUE_50, the member built carrying the dimension's name and number; the lookup must
        // succeed, as its result is used without a null check.
        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, info.getDimension().getNumber(), info.getDimension().getUqCode());
        DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "", info.getDimension());
        mem.setId(member.getLong("id"));
        scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_50.getValue()));
    }

    /**
     * @param cell
     * @param spmodel
     * @return String
     */
    public static String setSpreadCellFormuala(Cell cell, SpreadManager spmodel) {
        // floatType 0 means no float and yields an empty string; 1 is taken as sideways (columns
        // grow), anything else as downward.
        int r = cell.getRow(), c = cell.getCol(), floatType = spmodel.isFloatType();
        if (0 == floatType) {
            return "";
        }
        boolean isDirectHoriz = 1 == floatType;

        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            String position = ExcelUtils.xy2Pos(c, r);
            if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                // 点是否在浮动成员设置区域内--取同行/列的区域的min行/列次，再和区域的intercection
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    // The box checked is the base point's dynamic span along the float axis and,
                    // on the other axis, the data area from its start position to its end.
                    int minrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition()) : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[0]);
                    int maxrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getAreaRange().split(":")[1]) : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[1]);
                    int mincol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[0]) : ExcelUtils.pos2X(positionInfo.getStartPosition());
                    int maxcol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[1]) : ExcelUtils.pos2X(positionInfo.getAreaRange().split(":")[1]);
                    if (mincol <= c && minrow <= r && maxcol >= c && maxrow >= r) {
                        // Only the first column (sideways) or first row (downward) of the dynamic
                        // range returns a key: original dynamic range, &, and the cell's index
                        // from the data area start. Example: downward float, start A3, dynamic
                        // range A5:D8, cell C5 gives the original range followed by &2.
                        if ((isDirectHoriz && mincol == c) || (!isDirectHoriz && minrow == r)) {
                            String floatarea = basePointInfo.getOriginalDynaRange();
                            int startpoint = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition()) : ExcelUtils.pos2X(positionInfo.getStartPosition());
                            int memberindex = isDirectHoriz ? r - startpoint : c - startpoint;

                            return floatarea + "&" + String.valueOf(memberindex);
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 分析科目取数公式，判断是否为自定义浮动，若是，则解析成多条公式
     *
     * @param dcs
     * @param modelId
     * @return
     */
    public static DynamicObject[] analysisAcct(DynamicObject[] dcs, long modelId) {
        // Returns null for no input. A formula floats when it has a float area and its datafrom
        // contains @; those are taken out and replaced by their expansions, appended after the
        // other formulas.
        if (dcs == null || dcs.length == 0) {
            return null;
        }

        List<DynamicObject> floatAcctList = new ArrayList<>();
        // acctList starts as a copy of all formulas, so removing the float ones keeps the rest in
        // their order.
        List<DynamicObject> acctList = new ArrayList<>(Arrays.asList(dcs));
        for (int i = 0; i < dcs.length; i++) {
            if (!kd.fi.bcm.fel.common.StringUtils.isEmpty(dcs[i].getString("floatarea")) && dcs[i].getString("datafrom").contains("@")) {
                floatAcctList.add(dcs[i]);
                acctList.remove(dcs[i]);
            }
        }
        DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        List<DynamicObject> acctFloatList = new ArrayList<>();

        for (DynamicObject dynamicObject : floatAcctList) {
            // 取浮动区域上的所有成员
            long templateId = dynamicObject.getLong("template.id") != 0 ? dynamicObject.getLong("template.id") : dynamicObject.getLong("template");
            Map<String, Set<String>> dimToMembs = getFloatDimmembMap(templateId, dynamicObject.getString("floatarea"));
            // Each float formula gets a fresh dimValue list, so combinations of one formula never
            // leak into the next.
            List<List<String>> dimValue = new ArrayList<>();
            generateFloatAcctDy(glDimToBcmDim, acctFloatList, dynamicObject, dimToMembs, dimValue);
        }
        acctList.addAll(acctFloatList);
        return acctList.toArray(new DynamicObject[acctList.size()]);
    }

    /**
     * @param formulas
     * @param dimMems4Float
     * @return List<DynamicObject>
     * @描述 把公式解析成带实际参数的公式
     */
    public static List<DynamicObject> analysisFloat(List<DynamicObject> formulas, List<List<String>> dimMems4Float, List<String> dims, long modelId) {
        // Only formulas with @ are returned, as their expansions; formulas without it are not
        // included. The backwards loop puts the last formula's expansions first.
        List<DynamicObject> result = new ArrayList<>(16);
        if (formulas == null || formulas.isEmpty()) {
            return result;
        }
        List<DynamicObject> floatAcctList = new ArrayList<>();
        for (int i = formulas.size() - 1; i >= 0; i--) {
            if (formulas.get(i).getString("datafrom").contains("@")) {
                floatAcctList.add(formulas.get(i));
            }
        }

        // Mappings from gl dimensions and from function parameters to model dimensions are loaded
        // once per call and shared by every formula.
        DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        Table<String, String, String> param2BcmDim = AnalysisFormulaUtil.getParam2BcmDim(modelId);
        for (DynamicObject dynamicObject : floatAcctList) {
            List<DynamicObject> floatFormulaDy = generateFloatDy(glDimToBcmDim, dynamicObject, dimMems4Float, dims, param2BcmDim);
            result.addAll(floatFormulaDy);
        }
        return result;

    }

    private static void generateFloatAcctDy(Map<String, String> glDimToBcmDim, List<DynamicObject> acctFloatList, DynamicObject dynamicObject, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
        // Expands one formula into one copy per combination of float members. pair.p1 collects
        // ACCT tokens like G1|@ and pair.p2 their gl dimensions.
        String acct = dynamicObject.getString("datafrom");

        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        // Each gl dimension whose model dimension has float members adds one column to dimValue; a
        // second gl dimension mapped to the same model dimension gets no column but records that
        // column's index, so both receive the same member in every combination.
        for (String key : pair.p2) {
            if (dimToMembs.get(glDimToBcmDim.get(key)) != null) {
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
                if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
                    bcmDimSeq.add(glDimToBcmDim.get(key));
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                }
            }
        }
        // Simple non-ACCT formulas with one float dimension are handled by plain replacement and
        // end here.
        if (analyNotAcctFormula(acctFloatList, dynamicObject, dimToMembs, acct, pair.p2)) {
            return;
        }

        // No float members for any parameter means no copies are added for this formula.
        if (dimValue.isEmpty()) {
            return;
        }

        List<List<String>> result = new ArrayList<>();
        // descartes builds every combination; combination index i is paired with pair.p2 index i
        // below.
        descartes(dimValue, result, 0, new ArrayList<>());

        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        // All values per gl dimension are gathered first so getAssgrpMapValue can resolve them in
        // one call; keys of its result are gl dimension and value joined by _-.
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                    }
                }
            }
        }
        HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap, null);
        // Per combination, each ACCT token maps to entries of the form glDim|resolved
        // value|member.
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                String key = String.join("_-", pair.p2.get(i), list.get(i));
                Set<String> vals = orgToAssgrpMap.get(key);
                for (String val : vals) {
                    group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, list.get(i)));
                }
            }

            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        String key = String.join("_-", pair.p2.get(i), s);
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for (String val : vals) {
                            group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, s));
                        }
                    }
                }
            }
            replaces.add(group);
        }

        String dimkey = dynamicObject.getString("dimkey");
        String membkey = dynamicObject.getString("membkey");
        String notAcctFloatMem = " ";
        for (HashMultimap<String, String> replace : replaces) {
            // Keys are split afresh per copy so each copy starts from the formula's @ placeholders
            // rather than values set by the previous copy.
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");
            // Each copy clones the source formula, so fields other than datafrom and membkey are
            // kept.
            DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(), false, true);
            String datafrom = dy.getString("datafrom");

            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                // A @ in the member key is replaced when its model dimension is the one the
                // entry's gl dimension maps to. Example: dimkey D1|D2, membkey M1|@, G1 mapped to
                // D2 and entry G1|V1|M9 give M1|M9|.
                for (int i = 0; i < mems.length; i++) {
                    if ("@".equals(mems[i])) {
                        for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                            if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                String param = params[2];
                                notAcctFloatMem = params[2];
                                mems[i] = param;
                            }
                        }

                    }
                }
                // The token is replaced by the gl dimension followed by all resolved values of
                // that gl dimension joined by commas, such as G1|V1,V2.
                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                for (String v : replace.get(entry.getKey())) {
                    String[] subparams = v.split("\\|");
                    if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                        astMembStr.append(",");
                        astMembStr.append(subparams[1]);
                    }
                }
                datafrom = datafrom.replace(entry.getKey(), astMembStr.toString());
            }
            // Any @ left is filled with the last member substituted, or a single space when none
            // was.
            if (datafrom.contains("@")) {
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }

            String memberkey = String.join("|", mems);
            // A trailing bar is appended to non-empty keys so each member ends with |.
            if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
                memberkey = memberkey + "|";
            }
            dy.set("datafrom", datafrom);
            dy.set("membkey", memberkey);
            acctFloatList.add(dy);
        }
    }

    private static List<DynamicObject> generateFloatDy(Map<String, String> glDimToBcmDim, DynamicObject dynamicObject, List<List<String>> dimMems4Float, List<String> dims4Index,
            Table<String, String, String> param2BcmDim) {
        List<DynamicObject> fillFloatFormulas = new ArrayList<>(16);
        String formulaStr = dynamicObject.getString("datafrom");

        // pair.p1 maps function names to their float parameters and pair.p2 lists the gl
        // dimensions of ACCT tokens, read through a parse cache.
        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formulaStr);
        // 优化效率
        if (!formulaStr.toLowerCase(Locale.ENGLISH).startsWith("acct(") && pair.p2.size() == 0 && dims4Index.size() == 1) {
            return analyNotAcctFormula4report(dynamicObject, dimMems4Float);
        }
        // 不是单浮动而是科目双浮动
        boolean isDoubleFloat = dims4Index.size() > 1;
        // Maps the position of each float dimension in dims4Index to its position in the dimkey,
        // -1 when the dimkey lacks it.
        Map<Integer, Integer> floatDimIndex = new HashMap<>(10);// 记录0，1浮动在dcs维度中的index
        // Without a dimkey there are no member slots to fill, so no copies are produced.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dynamicObject.getString("dimkey")) || dynamicObject.getString("dimkey").split("\\|") == null) {
            return fillFloatFormulas;
        }

        List<String> dimsList = Arrays.asList(dynamicObject.getString("dimkey").split("\\|"));
        for (int i = 0; i < dims4Index.size(); i++) {
            int index = dimsList.indexOf(dims4Index.get(i));
            floatDimIndex.put(i, index);
        }

        Map<String, List<String>> formulaParamMap = FormulaConfig.getInstance().getFormulaParamMap();
        // Several float dimensions used only as function parameters: one copy per combination in
        // dimMems4Float, with parameters and member key filled directly.
        if (isDoubleFloat && !pair.p1.isEmpty() && pair.p2.isEmpty()) {
            String[] memNums = dynamicObject.getString("membkey").split("\\|");
            for (List<String> mems : dimMems4Float) {
                DynamicObject formulaDy = genParamFloatFormula(dynamicObject, dims4Index, param2BcmDim, formulaStr, floatDimIndex, formulaParamMap, memNums, mems);
                fillFloatFormulas.add(formulaDy);
            }
        } else {
            fillFloatFormulas.addAll(genAcctFloatParamFormulas(glDimToBcmDim, dynamicObject, dimMems4Float, dims4Index, param2BcmDim, pair, isDoubleFloat, floatDimIndex, formulaParamMap));
        }

        return fillFloatFormulas;
    }

    private static DynamicObject genParamFloatFormula(DynamicObject dynamicObject, List<String> dims4Index, Table<String, String, String> param2BcmDim, String formulaStr,
            Map<Integer, Integer> floatDimIndex, Map<String, List<String>> formulaParamMap, String[] memNums, List<String> mems) {
        // Parses the formula, puts each combination member into the @ parameters it belongs to,
        // and overwrites the float slots of the member key. Example: membkey M1|@|@, float
        // dimensions at positions 1 and 2, combination [A,B] give M1|A|B|.
        DynamicObject formulaDy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(), false, true);
        Expression expression = replaceFloatParam(dims4Index, param2BcmDim, formulaParamMap, mems, formulaStr);
        // 浮动维度和成员key中的顺序是一致的
        List<String> memList = Arrays.asList(memNums);
        for (Map.Entry<Integer, Integer> dimIndex : floatDimIndex.entrySet()) {
            memList.set(dimIndex.getValue(), mems.get(dimIndex.getKey()));
        }
        String memberkey = String.join("|", memList);
        if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
            memberkey = memberkey + "|";
        }

        formulaDy.set("datafrom", expression.toString());
        formulaDy.set("membkey", memberkey);
        return formulaDy;
    }

    private static List<DynamicObject> genAcctFloatParamFormulas(Map<String, String> glDimToBcmDim, DynamicObject dynamicObject, List<List<String>> dimMems4Float, List<String> dims4Index,
            Table<String, String, String> param2BcmDim, Pair<Map<String, List<String>>, List<String>> pair, boolean isDoubleFloat, Map<Integer, Integer> floatDimIndex,
            Map<String, List<String>> formulaParamMap) {
        // Each entry of dimMems4Float is one finished combination ordered like dims4Index, so no
        // cartesian product is built here.
        List<DynamicObject> acctFloatList = new ArrayList<>(16);
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        for (String key : pair.p2) {
            if (dims4Index.contains(glDimToBcmDim.get(key))) {
                if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
                    bcmDimSeq.add(glDimToBcmDim.get(key));
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                }
            }
        }

        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>(10);

        // Gives each gl dimension its column in the combination, -1 when it maps to no float
        // dimension; those are skipped below.
        Map<String, Integer> glDim2bcmIndex = pair.p2.stream().collect(Collectors.toMap(glDim -> glDim, glDim -> {
            String bcmDim = glDimToBcmDim.get(glDim);
            return dims4Index.indexOf(bcmDim);
        }));

        for (List<String> list : dimMems4Float) {
            for (String glDim : pair.p2) {
                Integer index = glDim2bcmIndex.get(glDim);
                if (index == -1) {
                    continue;
                }
                // All members per gl dimension are gathered across combinations so
                // getAssgrpMapValue resolves them in one call.
                assgrpToDimvalueMap.computeIfAbsent(glDim, k -> new HashSet<>()).add(list.get(index));
            }
        }
        HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap, null);
        for (List<String> list : dimMems4Float) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < pair.p2.size(); i++) {
                String glDim = pair.p2.get(i);
                Integer bcmIndex = glDim2bcmIndex.get(glDim);
                if (bcmIndex == -1) {
                    continue;
                }
                String key = String.join("_-", glDim, list.get(bcmIndex));
                Set<String> vals = orgToAssgrpMap.get(key);
                for (String val : vals) {
                    // Entries are keyed by gl dimension plus |@, so the key matches the token text
                    // that the replace below finds after a bar in datafrom.
                    group.put(pair.p2.get(i) + "|@", String.join("|", glDim, val, list.get(bcmIndex)));
                }
            }

            // 如果包含单浮动的科目，且为科目为浮动
            if (pair.p1 != null) {
                Iterator<Map.Entry<String, List<String>>> iterator = pair.p1.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, List<String>> formula2param = iterator.next();
                    List<String> params = formula2param.getValue();
                    String formula = formula2param.getKey();
                    for (String param : params) {
                        String bcmDim = param2BcmDim.get(formula, param);
                        int index = dims4Index.indexOf(bcmDim);
                        if (index != -1) {
                            group.put("floatParamMem", bcmDim + "|" + list.get(index));
                        }
                    }
                }
            }

            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        String key = String.join("_-", pair.p2.get(i), s);
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for (String val : vals) {
                            group.put(pair.p2.get(i) + "|@", String.join("|", pair.p2.get(i), val, s));
                        }
                    }
                }
            }
            replaces.add(group);
        }

        String dimkey = dynamicObject.getString("dimkey");
        String membkey = dynamicObject.getString("membkey");
        List<String> bcmDims = Arrays.asList(dimkey.split("\\|"));
        String notAcctFloatMem = " ";
        for (HashMultimap<String, String> replace : replaces) {
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");
            DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(), false, true);
            String datafrom = dy.getString("datafrom");

            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                // floatParamMem entries set the member key slot of their dimension directly; other
                // entries fill @ slots through the gl mapping.
                if (entry.getKey().equals("floatParamMem") && params.length == 2) {
                    int index = bcmDims.indexOf(params[0]);
                    if (index != -1) {
                        notAcctFloatMem = params[1];
                        mems[index] = params[1];
                    }
                } else {
                    for (int i = 0; i < mems.length; i++) {
                        if ("@".equals(mems[i])) {
                            for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                                // key是公式维度，value是模板维度
                                if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                    String param = params[2];
                                    notAcctFloatMem = params[2];
                                    mems[i] = param;
                                }
                            }

                        }
                    }
                }

                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                for (String v : replace.get(entry.getKey())) {
                    String[] subparams = v.split("\\|");
                    if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                        astMembStr.append(",");
                        astMembStr.append(subparams[1]);
                    }
                }
                // The bar prefix keeps the replace from matching the same text inside another
                // token.
                datafrom = datafrom.replace("|" + entry.getKey(), "|" + astMembStr);

                // With several float dimensions the formula is parsed again after each entry so
                // function parameters get the members now in the float slots.
                if (isDoubleFloat && !pair.p1.isEmpty()) {
                    List<String> memList = new ArrayList<>(10);
                    for (int i = 0; i < dims4Index.size(); i++) {
                        Integer memIndex = floatDimIndex.get(i);
                        memList.add(mems[memIndex]);
                    }
                    Expression expression = replaceFloatParam(dims4Index, param2BcmDim, formulaParamMap, memList, datafrom);
                    datafrom = expression.toString();
                }
            }

            // Only single-float formulas fill a leftover @ with the last member; with several
            // float dimensions leftovers stay as they are.
            if (!isDoubleFloat && datafrom.contains("@")) {
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }
            String memberkey = String.join("|", mems);
            if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
                memberkey = memberkey + "|";
            }
            dy.set("datafrom", datafrom);
            dy.set("membkey", memberkey);
            acctFloatList.add(dy);
        }
        return acctFloatList;
    }

    private static Expression replaceFloatParam(List<String> dims4Index, Table<String, String, String> param2BcmDim,
            Map<String, List<String>> formulaParamMap, List<String> mems, String datafrom) {
        // Only functions in the batch list, containing @ and with a known parameter list are
        // changed. Parameter position i maps to a parameter name, then to a model dimension, and
        // the @ argument is replaced by the member in that dimension's slot of mems.
        Expression expression = AnalysisFormulaUtil.parseExpression(datafrom);
        AnalysisFormulaUtil.handleExpression(expression, e -> {
            FunctionExpr functionExpr = (FunctionExpr) e;
            String funcionName = functionExpr.getFuncionName().toLowerCase();
            List<String> paramLists = formulaParamMap.get(funcionName);
            if (!DataCollectUtil.getCanBatchFormulaNums().contains(funcionName) || !functionExpr.toString().contains("@") || paramLists == null) {
                return;
            }
            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                Object param = functionExpr.getParameters().get(i);

                // 匹配获取函数到bcm的维度
                if (!param.toString().contains("@")) {
                    continue;
                }

                String paramNum = paramLists.get(i);
                String bcmDim = param2BcmDim.get(funcionName, paramNum);
                int index = dims4Index.indexOf(bcmDim);
                // A parameter whose dimension is not floating ends the handling of this function,
                // leaving its later parameters unchanged.
                if (index == -1) {
                    return;
                }

                StringExpr stringExpr = new StringExpr(mems.get(index));
                functionExpr.getParameters().set(i, stringExpr);
            }
        });
        return expression;
    }

    private static boolean analyNotAcctFormula(List<DynamicObject> acctFloatList, DynamicObject dynamicObject, Map<String, Set<String>> dimToMembs, String acct, List<String> p2) {
        // Applies only when the formula does not start with acct(, has no ACCT float tokens and
        // exactly one float dimension; each member yields one copy with every @ replaced. Example:
        // membkey E1|@| with members M1 and M2 gives E1|M1| and E1|M2|. Returns true when handled
        // so the caller stops.
        if (!acct.toLowerCase(Locale.ENGLISH).startsWith("acct(") && p2.size() == 0 && dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(), false, true);
                    String datafrom = dy.getString("datafrom");
                    datafrom = datafrom.replaceAll("@", floatMember);
                    String membkey = dynamicObject.getString("membkey");
                    membkey = membkey.replaceAll("@", floatMember);
                    dy.set("datafrom", datafrom);
                    dy.set("membkey", membkey);
                    acctFloatList.add(dy);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * One copy per member across all combination lists; with one float dimension each list holds
     * one member, so this is one copy per combination.
     */
    private static List<DynamicObject> analyNotAcctFormula4report(DynamicObject dynamicObject, List<List<String>> dimMems4Float) {
        List<DynamicObject> acctFloatList = new ArrayList<>(16);
        for (List<String> mems : dimMems4Float) {
            for (String floatMember : mems) {
                DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(), false, true);
                String datafrom = dy.getString("datafrom");
                datafrom = datafrom.replaceAll("@", floatMember);
                String membkey = dynamicObject.getString("membkey");
                membkey = membkey.replaceAll("@", floatMember);
                dy.set("datafrom", datafrom);
                dy.set("membkey", membkey);
                acctFloatList.add(dy);
            }
        }
        return acctFloatList;
    }

    // 递归解析公式，收集ACCT中带@的浮动参数
    private static void generateFloatAcctDy(String acct, Pair<List<String>, List<String>> pair) {
        try {
            Expression exp = ExcelFormulaPaserHelper.parse(acct);
            // Binary operations are split and both sides scanned again as separate strings.
            if (exp instanceof BinaryOperationExpr) {
                Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
                Expression rightExp = ((BinaryOperationExpr) exp).getRight();
                String left = leftExp.toString();
                String right = rightExp.toString();
                generateFloatAcctDy(left, pair);
                generateFloatAcctDy(right, pair);
            } else if (exp instanceof FunctionExpr) {
                ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e1 -> {
                    if (e1 instanceof BinaryOperationExpr) {
                        generateFloatAcctDy(e1.toString(), pair);
                    } else if (e1 instanceof FunctionExpr) {
                        if (!((FunctionExpr) e1).getFuncionName().startsWith("ACCT")) {
                            return;
                        }
                        // The scan reads the whole acct string, not only the visited function,
                        // after removing quotes and brackets and splitting on commas.
                        String acctStr = acct.replace("\"", "");
                        acctStr = acctStr.replace("[", "");
                        acctStr = acctStr.replace("]", "");
                        String[] strs = acctStr.split(",");
                        for (String str : strs) {
                            if (str.contains("@")) {
                                String[] params = str.split("\\|");
                                for (int i = 0; i < params.length; i++) {
                                    // Within a piece, each @ parameter records the token before
                                    // it: piece G1|@ gives p1 G1|@ and p2 G1. A gl dimension
                                    // already in p2 is not added again, which keeps p1 and p2
                                    // aligned and stops repeated scans of the same string adding
                                    // duplicates.
                                    if (params[i].contains("@") && i > 0 && !pair.p2.contains(params[i - 1])) {
                                        pair.p1.add(params[i - 1] + "|" + params[i]);
                                        pair.p2.add(params[i - 1]);
                                    }
                                }
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Parse failures are only logged, leaving pair with whatever was collected, possibly
            // nothing.
            log.error(e.getMessage());
        }
    }

    /**
     * Depth-first product of the member lists; an empty list adds no element at its layer.
     * Example: [[a,b],[],[c]] gives [a,c] and [b,c]. An empty outer list gives no result.
     */
    private static void descartes(List<List<String>> dimvalue, List<List<String>> result, int layer, List<String> curList) {
        if (layer < dimvalue.size() - 1) {
            if (dimvalue.get(layer).isEmpty()) {
                descartes(dimvalue, result, layer + 1, curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    // 生成新的 list，避免修改之前的 curlist，导致之前的层数的 list 不断增长变化，最后所有结果都一样
                    List<String> list = new ArrayList<>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    descartes(dimvalue, result, layer + 1, list);
                }
            }

        } else if (layer == dimvalue.size() - 1) {
            if (dimvalue.get(layer).isEmpty()) {
                result.add(curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    // 生成新的 list，避免修改之前的 curlist，导致之前的层数的 list 不断增长变化，最后所有结果都一样
                    List<String> list = new ArrayList<>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    result.add(list);
                }
            }
        }
    }

    /**
     * @description 设置spread前端锁格子
     */
    public static void setFloatAreaCellLock(IFormView view, String key, PositionInfo currentPositioninfo, PositionInfo lastPositioninfo) {
        // Unlocks cells tied to the previous float, then locks those of the current one except its
        // start cell and clears their values on the client. A null position gives no cells, so
        // nothing is sent for it.
        List<Map<String, Object>> unLockCells = getAbountCells(lastPositioninfo);// 解锁
        List<Map<String, Object>> lockCells = getAbountCells(currentPositioninfo);// 上锁,
        List<Map<String, Object>> startpointCells = new ArrayList<>();

        if (!unLockCells.isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(view.getService(IClientViewProxy.class), key, unLockCells);
        }
        if (!lockCells.isEmpty()) {
            // 清楚起始位置的锁
            String startpoint = currentPositioninfo.getStartPosition();
            List<Map<String, Object>> values = new ArrayList<>(lockCells.size());
            for (Map<String, Object> m : lockCells) {
                // Reads r and c back from the maps built by getLockCellList, so this relies on the
                // lock keys being r and c.
                int r = (Integer) m.get("r");
                int c = (Integer) m.get("c");
                String point = ExcelUtils.xy2Pos(c, r);
                if (startpoint.equals(point)) {
                    startpointCells.add(m);
                } else {
                    // 清除单元格的值
                    values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, null));
                }
            }
            // 清楚起始位置的锁
            lockCells.removeAll(startpointCells);
            SpreadClientInvoker.invokeLockCellMethod(view.getService(IClientViewProxy.class), key, lockCells);

            // 清除单元格的值
            SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), key, values);
        }
    }

    public static List<Map<String, Object>> getAbountCells(PositionInfo lastPositioninfo) {
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
        if (lastPositioninfo == null) {
            return cells;
        }
        // 解锁浮动区域相关联的区域
        String originalRange = lastPositioninfo.getStartPosition();
        if (lastPositioninfo.getBasePoints() != null && lastPositioninfo.getBasePoints().size() > 0) {
            for (BasePointInfo basePointInfo : lastPositioninfo.getBasePoints()) {
                for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                    if (basePointInnerLineInfo.getOffset() != -1) {
                        String greenLineRange = TemplateFloatUtil.appendGreenLineArea(originalRange, basePointInfo);
                        int[] indexs = SpreadAreaUtil.getGreenIndex(greenLineRange);
                        cells.addAll(getLockCellList(indexs));
                        String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
                        indexs = SpreadAreaUtil.getGreenIndex(innerLineRange);
                    }
                }
            }
        }
        return cells;
    }

    public static void removeStartPointMem(Cell cell, AreaRangeEntry area, boolean isDirectHoriz) {
        // Removes, from the cell's member list, members of every dimension set on the area's
        // column entries (sideways float) or row entries (downward). A null or empty list returns
        // at once.
        List<IDimMember> memlist = cell.getMemberFromUserObject();
        if (memlist == null || memlist.size() == 0) {
            return;
        }
        List<?> dimEntries = isDirectHoriz ? area.getColDimEntries() : area.getRowDimEntries();
        for (int i = 0; i < dimEntries.size(); i++) {
            MembSettingBaseDetail mb = (MembSettingBaseDetail) dimEntries.get(i);
            for (int j = 0; j < memlist.size(); j++) {
                IDimMember mem = memlist.get(j);
                if (mem.getDimension().getNumber().equals(mb.getDimension().getNumber())) {
                    memlist.remove(mem);
                    // j-- rechecks the same index, which now holds the element after the removed
                    // one.
                    j--;
                }
            }
        }
    }

    /**
     * indexs holds start column, start row, end column and end row, all inclusive; one 1x1 entry
     * is made per cell.
     */
    public static List<Map<String, Object>> getLockCellList(int[] indexs) {
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
        for (int i = indexs[0]; i <= indexs[2]; i++) {
            for (int j = indexs[1]; j <= indexs[3]; j++) {
                Map<String, Object> cell = new HashMap<String, Object>();
                cell.put(SpreadProperties.LockCellMethod.R.k(), j);
                cell.put(SpreadProperties.LockCellMethod.C.k(), i);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * No position means nothing blocks a change. Direction comes from the first base point; a cell
     * whose column (column float) or row (row float) falls within any base point's dynamic span
     * cannot change its member. Example: a row float with dynamic range A5:D8 blocks every cell in
     * rows 5 to 8.
     */
    public static boolean checkIfCanChangeMember(PositionInfo ps, String cell) {
        if (ps == null) {
            return true;
        }

        if (ps.getBasePoints().size() > 0) {
            boolean isColFloat = ps.getBasePoints().get(0).isDirectHoriz();
            for (BasePointInfo bs : ps.getBasePoints()) {
                String area = bs.getDynaRange();
                int selectindex = isColFloat ? ExcelUtils.pos2X(cell) : ExcelUtils.pos2Y(cell);
                int minindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[0]) : ExcelUtils.pos2Y(area.split(":")[0]);
                int maxindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[1]) : ExcelUtils.pos2Y(area.split(":")[1]);
                if (selectindex >= minindex && selectindex <= maxindex) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Matches against the data area range, not dynamic ranges, and returns the first position
     * containing the cell, null otherwise.
     */
    public static PositionInfo getPositionInfobyCell(SpreadManager spread, String cell) {
        PositionInfo ps = null;
        for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            if (SpreadAreaUtil.isInArea(cell + ":" + cell, spreadArea)) {
                ps = positionInfo;
                break;
            }
        }
        return ps;
    }

    /**
     * @return PositionInfo
     * @description 这里的r，c 是基于0的
     */
    public static PositionInfo getPositionInfobyMemberCell(SpreadManager spread, int r, int c) {
        // Same search as getPositionInfoByRowAndCol, matching dynamic ranges of base points.
        PositionInfo ps = null;
        String position = ExcelUtils.xy2Pos(c, r);
        outer: for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    ps = positionInfo;
                    break outer;
                }
            }
        }
        return ps;
    }

    /**
     * @return Map<String,Long>
     * @description 返回维度编码到成员id的映射
     */
    public static Map<String, Long> getMemIdsByCell(Cell cell, long modelid) {

        // One query per member by number, dimension and model; a repeated dimension keeps the last
        // id. Each member must exist, since the query result is used without a null check.
        List<IDimMember> mems = cell.getMemberFromUserObject();
        Map<String, Long> dimMemberMap = new HashMap<>(16);
        if (mems != null && mems.size() > 0) {
            int i = 0;
            for (IDimMember mem : mems) {
                QFilter filter = new QFilter("number", "=", mem.getNumber());
                filter.and("dimension.number", "=", mem.getDimension().getNumber());
                filter.and("model", "=", modelid);
                String entity = DimEntityNumEnum.getEntieyNumByNumber(mem.getDimension().getNumber());
                DynamicObject dynaObj = QueryServiceHelper.queryOne(entity, "id,dimension.number", new QFilter[] {filter});
                dimMemberMap.put(dynaObj.getString("dimension.number"), dynaObj.getLong("id"));
            }
        }
        return dimMemberMap;
    }

    public static void setRightFloatModel(SpreadManager spread, TemplateModel template) {
        // 移除范围不合法或起始位置不符的数据区域
        Set<PositionInfo> removelist = new HashSet<>();
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            String[] area = ps.getAreaRange().split(":");
            int startcol = ExcelUtils.pos2X(area[0]), startrow = ExcelUtils.pos2Y(area[0]), endcol = ExcelUtils.pos2X(area[1]), endrow = ExcelUtils.pos2Y(area[1]);
            if (startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol || !ps.getStartPosition().equals(area[0])) {
                removelist.add(ps);

            } else {
                List<BasePointInfo> blist = ps.getBasePoints();
                for (int i = 0; i < blist.size(); i++) {
                    BasePointInfo bs = blist.get(i);
                    area = bs.getDynaRange().split(":");
                    startcol = ExcelUtils.pos2X(area[0]);
                    startrow = ExcelUtils.pos2Y(area[0]);
                    endcol = ExcelUtils.pos2X(area[1]);
                    endrow = ExcelUtils.pos2Y(area[1]);
                    if (startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol) {
                        blist.remove(bs);
                        // i-- keeps the index on the element that moved into the removed slot.
                        i--;
                    }
                }

            }
        }

        // Removal after the loop avoids changing the set while iterating it.
        spread.getAreaManager().getPostionInfoSet().removeAll(removelist);


        List<AreaRangeEntry> removetmplist = new ArrayList<>();
        // Template area entries get the same range and start position checks.
        for (AreaRangeEntry a : template.getAreaRangeEntries()) {
            String[] area = a.getAreaRange().split(":");
            int startcol = ExcelUtils.pos2X(area[0]), startrow = ExcelUtils.pos2Y(area[0]), endcol = ExcelUtils.pos2X(area[1]), endrow = ExcelUtils.pos2Y(area[1]);
            if ((startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol) || !a.getStartPosition().equals(area[0])) {
                removetmplist.add(a);
            }
        }
        template.getAreaRangeEntries().removeAll(removetmplist);
    }

    /**
     * @return BasePointInfo
     * @description 根据数据单元格获取所在的浮动区域
     */
    public static BasePointInfo getBasePointInfoByMdCell(SpreadManager spmodel, int r, int c) {
        // Direction comes from the first base point of the first position in set iteration order;
        // no position or no base point gives null.
        Boolean isH = null;
        if (spmodel.getAreaManager().getPostionInfoSet().size() > 0) {
            List<BasePointInfo> basePointInfos = spmodel.getAreaManager().getPostionInfoSet().iterator().next().getBasePoints();
            if (basePointInfos != null && basePointInfos.size() > 0) {
                isH = basePointInfos.get(0).isDirectHoriz();
            }
        }
        if (isH == null) {
            return null;
        }
        return getBasePointInfoByMdCell(spmodel, r, c, isH);
    }

    public static BasePointInfo getBasePointInfoByMdCell(SpreadManager spmodel, int r, int c, boolean isH) {
        BasePointInfo base = null;
        // Each base point's dynamic range is stretched to the data area's last row (column float)
        // or last column (row float), so data cells beyond the member line also match. Example: a
        // column float with dynamic range C2:F3 in a data area ending at row 20 checks C2:F20.
        RangeModel position = new RangeModel(c, c, r, r);
        outer: for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            RangeModel spreadArea;
            RangeModel dataarea = new RangeModel(positionInfo.getAreaRange());
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = new RangeModel(basePointInfo.getDynaRange());
                if (isH) {
                    spreadArea = new RangeModel(spreadArea.getX_start(), spreadArea.getX_end(), spreadArea.getY_start(), dataarea.getY_end());
                } else {
                    spreadArea = new RangeModel(spreadArea.getX_start(), dataarea.getX_end(), spreadArea.getY_start(), spreadArea.getY_end());
                }
                if (position.checkIsInArea(spreadArea)) {
                    base = basePointInfo;
                    break outer;
                }

            }
        }
        return base;
    }

    public static String fillMemberToFloatFormula(SpreadManager sm, int r, int c, long modelId, long templateId) {
        // Direction is taken from the last base point visited; null when there is none.
        Boolean isH = null;
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basepoint : position.getBasePoints()) {
                isH = basepoint.isDirectHoriz();
            }
        }
        if (isH == null) {
            return null;
        }
        // 获取基础浮动区域
        BasePointInfo bs = getBasePointInfoByMdCell(sm, r, c, isH);
        if (bs != null) {
            RangeModel rangeModel = new RangeModel(bs.getDynaRange());
            Cell cell = sm.getBook().getSheet(0).getCell(r, c);
            // The template formula sits on the first cell of the dynamic range in this row (column
            // float) or this column (row float).
            String tempFormula = isH ? sm.getBook().getSheet(0).getCell(r, rangeModel.getX_start()).getFormula() : sm.getBook().getSheet(0).getCell(rangeModel.getY_start(), c).getFormula();
            StringBuilder dimKey = new StringBuilder();
            StringBuilder membKey = new StringBuilder();
            // Formulas without @ are returned unchanged.
            if (tempFormula != null && tempFormula.contains("@")) {
                // 填充成员
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().forEach(m -> {
                        // oriNumber is used when set, else the member number.
                        if (kd.bos.util.StringUtils.isNotEmpty(((DimMember) m).getOriNumber())) {
                            membKey.append(((DimMember) m).getOriNumber()).append('|');
                        } else {
                            membKey.append(m.getNumber()).append('|');
                        }
                        dimKey.append(m.getDimension().getNumber()).append('|');
                    });
                }
                // A cell with no members gives null.
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dimKey)) {
                    return null;
                }
                List<String> dimList = Arrays.asList(dimKey.deleteCharAt(dimKey.toString().length() - 1).toString().split("\\|"));
                List<String> memberList = Arrays.asList(membKey.deleteCharAt(membKey.toString().length() - 1).toString().split("\\|"));
                Map<String, Set<String>> floatMap = new HashMap<>(10);
                List<String> floatNumber = new ArrayList<>();
                bs.getBasePointInnerLineInfo().forEach(basePointInnerLineInfo -> floatNumber.add(basePointInnerLineInfo.getDimension().getNumber()));
                // Only dimensions set on the base point's inner lines become float dimensions,
                // each with the single member this cell holds.
                for (int i = 0; i < dimList.size(); i++) {
                    if (floatNumber.contains(dimList.get(i))) {
                        Set<String> set = new HashSet<>(1);
                        set.add(memberList.get(i));
                        floatMap.put(dimList.get(i), set);
                    }
                }
                // The formula is expanded like a template formula, then the first result is
                // expanded again against this cell's members; no result raises an invalid-formula
                // error, otherwise the first copy's datafrom is returned.
                DynamicObject formulaDyo = AnalysisFormulaUtil.getCellFormulaDyo(sm, tempFormula, templateId, "", false);
                DynamicObject[] dcs = new DynamicObject[] {formulaDyo};
                dcs = analysisAcct(dcs, modelId);
                if (dcs == null) {
                    return null;
                }
                List<List<String>> dimValue = new ArrayList<>();
                List<DynamicObject> acctFloatList = new ArrayList<>();
                DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
                Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
                generateFloatAcctDy(glDimToBcmDim, acctFloatList, dcs[0], floatMap, dimValue);
                if (acctFloatList.isEmpty())
                    throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
                tempFormula = acctFloatList.get(0).getString("datafrom");// 最后剩余的就是一条了。
            }
            return tempFormula;
        } else {
            return null;
        }
    }

    public static boolean isTrue(String key, boolean isTrue, ApplicationTypeEnum application, String modelId) {

        // Reads key from the user's saved config JSON for the model and application; a missing
        // record, empty config or absent key gives the default. The stored value must be a
        // Boolean.
        DynamicObject userSelect = queryUserSelect(application, modelId);
        if (userSelect == null) {
            return isTrue;
        }
        String configJsonStr = userSelect.getString("config");
        if (kd.bos.util.StringUtils.isNotEmpty(configJsonStr)) {
            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if (isShowMore != null) {
                return (boolean) isShowMore;
            }
        }
        return isTrue;
    }

    public static DynamicObject queryUserSelect(ApplicationTypeEnum application, String modelId) {
        String selectFileds = "config";
        // Only the config field is fetched.
        return UserSelectUtil.getUserSelectById(String.valueOf(modelId), selectFileds, application);
    }

    public static void collectNotExitMemForFLoat(String floatRange, IDimMember iDimMember, String sign,
                                                 Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String number) {

        // A null map turns collection off, and system variable members are never reported. Members
        // nest as template number, float range, sign, list.
        if (notExitMember != null) {
            if (Arrays.stream(SystemVarsEnum.values()).anyMatch(e -> e.getNumber().equals(iDimMember.getNumber()))) {
                return;
            }
            Map<String, Map<String, List<IDimMember>>> memberAddMap = notExitMember.computeIfAbsent(number, k -> new HashMap<>(16));
            Map<String, List<IDimMember>> sign2Members = memberAddMap.computeIfAbsent(floatRange, k -> new HashMap<>(16));
            sign2Members.computeIfAbsent(sign, k -> new ArrayList<>(16)).add(iDimMember);
        }
    }

    public static String getTipsForNotExitMember(Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, boolean isImport) {
        // Builds one block per template: a prefix when importing, then per float range and sign a
        // section and one line per member, each section ending in a semicolon; an import turns the
        // last semicolon into a full stop. A closing prompt follows; an empty map gives an empty
        // string.
        StringBuilder message = new StringBuilder();
        if (!notExitMember.isEmpty()) {
            notExitMember.forEach((k, v) -> {
                if (isImport) {
                    message.append(String.format(ResManager.loadKDString("编码为【%s】的模板中", "TemplateFloatUtil_0", "fi-bcm-formplugin"), k));
                }
                v.forEach((k1, v1) -> {
                    message.append(String.format(ResManager.loadKDString("浮动区域【%s】：", "TemplateFloatUtil_2", "fi-bcm-formplugin"), k1));
                    v1.forEach((k2, v2) -> {
                        if (k2.equals(FLOATMEMTEXT)) {
                            message.append(String.format(ResManager.loadKDString("浮动成员范围设置中", "TemplateFloatUtil_3", "fi-bcm-formplugin")));
                        } else if (k2.equals(UNFLOATMEM)) {
                            message.append(String.format(ResManager.loadKDString("非浮动成员设置中", "TemplateFloatUtil_4", "fi-bcm-formplugin")));
                        } else if (k2.equals(NEWMEMBAS)) {
                            message.append(String.format(ResManager.loadKDString("报表上新增的成员作为设置中", "TemplateFloatUtil_5", "fi-bcm-formplugin")));
                        }
                        v2.forEach(member -> {
                            message.append(String.format(ResManager.loadKDString("维度【%1s】中的维度成员【编码为%2s】的id不存在，已经被删除或者id发生变化", "TemplateFloatUtil_6", "fi-bcm-formplugin"), member.getDimension().getName(), member.getNumber()));
                        });
                        // Drops the last enumeration comma in the message so far.
                        int index1 = message.lastIndexOf("、");
                        if (index1 != -1) {
                            message.deleteCharAt(index1);
                        }
                        message.append("；");
                    });
                });
                if (isImport) {
                    int index = message.lastIndexOf("；");
                    if (index != -1) {
                        message.deleteCharAt(index);
                    }
                    message.append("。");
                }
            });
            message.append(ResManager.loadKDString("请重新设置模板中的浮动设置。", "TemplateFloatUtil_1", "fi-bcm-formplugin"));
        }
        return message.toString();
    }

    /**
     * 检验单元是否是在正常范围 1.A1:A1 2.A1:XFD10000
     */
    public static boolean checkCell(String area) {
        // Any failure, including a missing colon or an unreadable address, becomes the same
        // business error. Example: B2:A1 gives a column count of 0 and is rejected; A1:A1 passes
        // with one row and one column.
        try {
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int cc = rangeExy[0] - rangeSxy[0] + 1, rc = rangeExy[1] - rangeSxy[1] + 1;
            if (cc <= 0 || rc <= 0) {
                throw new NumberFormatException();
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请输入正确的单元格范围。", "TemplateFloatUtil_7", "fi-bcm-formplugin"));
        }
        return true;
    }

    /**
     * 拓展区域的检查
     * 
     * @param ps
     * @param startPosition
     * @param postionInfoSet
     */
    public static boolean checkAreaForExt(PositionInfo ps, String startPosition, Set<PositionInfo> postionInfoSet) {
        // An empty template always passes.
        if (postionInfoSet.isEmpty()) {
            return true;
        }
        int minRow;
        int maxRow;
        String areRange;
        if (ps == null) {
            // Without ps the new area is taken to cover startPosition's column from its row to ten
            // rows below, eleven rows in all.
            Point point = ExcelUtils.pos2Point(startPosition);
            minRow = point.y;
            maxRow = point.y + 10;
            int maxCol = point.x;
            areRange = startPosition + ":" + ExcelUtils.xy2Pos(maxCol, maxRow);
        } else {
            areRange = ps.getAreaRange();
            String[] split = areRange.split(":");
            minRow = ExcelUtils.pos2Y(split[0]);
            maxRow = ExcelUtils.pos2Y(split[1]);
        }

        // A position whose range is already in the set passes unchanged.
        if (ps != null && postionInfoSet.stream().anyMatch(pos -> ps.getAreaRange().equals(pos.getAreaRange()))) {
            return true;
        }

        // 存在列浮动时不允许设置拓展数据区域
        if (postionInfoSet.stream()
                .anyMatch(e -> !e.getBasePoints().isEmpty() && e.getBasePoints().stream().anyMatch(b -> b.isDirectHoriz()))) {
            throw new KDBizException(ResManager.loadKDString("当前模板存在列浮动，不允许设置拓展数据区域。", "MultiViewTemplateProcess_84", "fi-bcm-formplugin",
                    new Object[] {}));
        }
        RangeModel seqRangeModel = new RangeModel(areRange);

        // 如果点击拓展数据区域的列头行，则 按拓展数据区域来计算
        if (ps != null && ps.getExtendInfo() != null) {
            RangeModel rangeModel = new RangeModel(areRange);
            rangeModel.setY_start(minRow - 1);
            rangeModel.setY_end(minRow - 1);
            seqRangeModel.setY_start(minRow - 1);

            // 拓展区域范围校验
            showMesage(postionInfoSet, new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo e) {
                    return ExcelUtils.isOverlap(e.getAreaRange(), rangeModel.getAreaRangeStr());
                }
            }, 0);
        }

        // 拓展区域和行次区域校验
        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo pos) {
                // Checks skip the position whose range equals ps's original range, so a moved area
                // is not compared with itself; code 1 tests sequence areas.
                return (ps == null || !pos.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null) && pos.getSequenceInfo() != null
                        && ExcelUtils.isOverlap(pos.getSequenceInfo().getSeqArea(), seqRangeModel.getAreaRangeStr());
            }
        }, 1);

        // 拓展区域范围校验
        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo pos) {
                // Code 2 raises on any overlap with another data area.
                return (ps == null || !pos.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null) && ExcelUtils.isOverlap(pos.getAreaRange(), areRange);
            }
        }, 2);

        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo positionInfo) {
                String[] arr = positionInfo.getAreaRange().split(":");
                Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
                Point psendPoint = ExcelUtils.pos2Point(arr[1]);
                // Code 3 raises for any area sharing a row with the extended area, whichever side
                // it lies on.
                return (ps == null || !positionInfo.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null) && (minRow <= psendPoint.y && maxRow >= psstartPoint.y);
            }
        }, 3);

        return true;
    }

    private static void showMesage(Set<PositionInfo> postionInfoSet, Predicate<PositionInfo> predicate, int i) {
        // Collects every position the predicate matches and passes them to showMessage, which
        // raises when the list is not empty.
        List<PositionInfo> infoList = postionInfoSet.stream().filter(predicate).collect(Collectors.toList());
        showMessage(infoList, i);
    }

    public static void showMessage(List<PositionInfo> infoList, int i) {
        // Codes 0 to 3 pick the message, which lists the offending ranges, or sequence areas for
        // code 1. An empty list or any other code raises nothing.
        String message = "";
        if (!infoList.isEmpty()) {
            switch (i) {
            case 0:
                message = String.format(ResManager.loadKDString("拓展数据区域列头行已存在数据区域%s，不允许设置拓展数据区域。", "MultiViewTemplateProcess_103", "fi-bcm-formplugin",
                        new Object[] {}), infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                break;
            case 1:
                message = String.format(ResManager.loadKDString("拓展数据区域或拓展数据区域列头行与行次区域%s重合，不允许设置拓展数据区域。", "TemplateFloatUtil_11", "fi-bcm-formplugin",
                        new Object[] {}), infoList.stream().map(e -> e.getSequenceInfo().getSeqArea()).collect(Collectors.toList()));
                break;
            case 2:
                message = String.format(ResManager.loadKDString("拓展数据区域与数据区域%s存在重叠，不允许设置拓展数据区域。", "MultiViewTemplateProcess_83", "fi-bcm-formplugin",
                        new Object[] {}), infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                break;
            case 3:
                message = String.format(ResManager.loadKDString("拓展区域的左边或者右边已经存在数据区域%s，不允许设置拓展数据区域。", "MultiViewTemplateProcess_93", "fi-bcm-formplugin",
                        new Object[] {}), infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                break;
            default:
                break;
            }
        }
        if (kd.bos.util.StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    public static void setDataAreaBeforeCheck(String selectArea, Set<PositionInfo> positionInfos) {
        // Raises instead of returning: an empty or colon-less selection first, then per existing
        // area: overlap, rows shared with an extended area, columns shared with a column float,
        // rows shared with a row float, and overlap with a sequence area.
        String msg = "";
        if (kd.bos.util.StringUtils.isEmpty(selectArea)) {
            msg = ResManager.loadKDString("区域不能为空。", "TemplateDataAreaSettingPlugin_2", "fi-bcm-formplugin");
        } else if (selectArea.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "TemplateDataAreaSettingPlugin_3", "fi-bcm-formplugin");
        }
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }

        // 不允许新增的区域
        if (positionInfos == null || positionInfos.isEmpty()) {
            return;
        }
        String[] arr = selectArea.split(":");
        Point startPoint = ExcelUtils.pos2Point(arr[0]);
        Point endPoint = ExcelUtils.pos2Point(arr[1]);

        positionInfos.forEach(ps -> {

            String areaRange = ps.getAreaRange();
            if (ExcelUtils.isOverlap(areaRange, selectArea)) {
                throw new KDBizException(String.format(ResManager.loadKDString("所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。", "MultiViewTemplateProcess_15", "fi-bcm-formplugin",
                        new Object[] {}), areaRange));
            }

            if (ps.getExtendInfo() != null) {
                String[] split = areaRange.split(":");
                Point extStartPoint = ExcelUtils.pos2Point(split[0]);
                Point extEndPoint = ExcelUtils.pos2Point(split[1]);
                // Row bands meet unless the selection lies wholly above or below the extended
                // area.
                if (!(startPoint.y > extEndPoint.y || endPoint.y < extStartPoint.y)) {
                    throw new KDBizException(
                            ResManager.loadKDString("选中行存在拓展区域或拓展区域列头行，不支持设置数据区域。", "MultiViewTemplateProcess_85", "fi-bcm-formplugin"));
                }
            } else if (!ps.getBasePoints().isEmpty()) {
                // A position floats by column if any of its base points does.
                boolean direct = ps.getBasePoints().stream().anyMatch(basePointInfo -> basePointInfo.isDirectHoriz());
                String[] split = areaRange.split(":");
                Point dynaStartPoint = ExcelUtils.pos2Point(split[0]);
                Point dynaEndPoint = ExcelUtils.pos2Point(split[1]);

                if (direct) {
                    if (!(startPoint.x > dynaEndPoint.x || endPoint.x < dynaStartPoint.x)) {
                        throw new KDBizException(
                                ResManager.loadKDString("选中列存在浮动的数据区域，不支持在上下新增数据区域。", "TemplateFloatUtil_8", "fi-bcm-formplugin"));
                    }
                } else {
                    if (!(startPoint.y > dynaEndPoint.y || endPoint.y < dynaStartPoint.y)) {
                        throw new KDBizException(
                                ResManager.loadKDString("选中行存在浮动的数据区域，不支持在左右新增数据区域。", "TemplateFloatUtil_9", "fi-bcm-formplugin"));
                    }
                }

            }

            if (ps.getSequenceInfo() != null) {
                String seqArea = ps.getSequenceInfo().getSeqArea();
                if (ExcelUtils.isOverlap(selectArea, seqArea)) {
                    throw new KDBizException(ResManager.loadKDString("选中区域与行次区域重合，不支持设置数据区域。", "TemplateFloatUtil_10", "fi-bcm-formplugin"));
                }
            }
        });

    }

    public static void clearNoDataRC(SpreadManager sm) {
        // Runs only for dynamic reports where isECPInRC holds or the last-period variable is used.
        if (!DynamicUtils.isDynamicReport(sm)
                || (!DCQueryHelper.isECPInRC(sm) && !ReportSpecialVariableUtil.hasLastPeriodVar(sm))) {
            return;
        }

        // isHorizon 1 deletes columns, otherwise rows.
        boolean isDir = sm.isHorizon() == 1;
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
            for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
                // Lines holding members but no values outside the original range are deleted, and
                // every position's range is shifted before the next base point is read.
                List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange(sm, ps, basePointInfo);

                if (deledata.isEmpty()) {
                    continue;
                }
                // The range is read before the deletion, while the dynamic range passed below is
                // read after it.
                String range = basePointInfo.getDynaRange();

                AskExcuteInfo excuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                        : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);

                adjustSheetModel(excuteinfo, sm);
                List<AutoFloatLogicImpl.FloatArea> cache;
                // Each deletion is appended to the per-thread floatarea list with the base point's
                // ranges and the deleted indexes.
                if (ThreadCache.get("floatarea") != null) {
                    cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
                } else {
                    cache = new ArrayList<>(16);
                }
                cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, basePointInfo.isDirectHoriz(), basePointInfo.getOriginalDynaRange(), basePointInfo.getDynaRange(), deledata));
                ThreadCache.put("floatarea", cache);
            }
        }

    }

    private static void adjustSheetModel(AskExcuteInfo excuteinfo, SpreadManager sm) {
        // After the sheet is changed, every position's range is shifted: by one per single index,
        // by the batch size per batch entry, negative for deletes.
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });

        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),
                    dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> {
                pos.adjustRange(adjust);
            });
        });
    }

    /**
     * 动态报表中存在设置了top的浮动区域时不允许全部清除
     *
     * @param isShowAll
     * @return boolean
     */
    public static boolean isNoAllowAllClean(SpreadManager sm, boolean isShowAll) {
        // Static reports or a show-all view never block. Otherwise any base point with a top
        // setting whose top value is set and not 0 blocks clearing.
        if (!DynamicUtils.isDynamicReport(sm) || isShowAll) {
            return false;
        }
        Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo positionInfo) {
                if (!positionInfo.getBasePoints().isEmpty()) {
                    return positionInfo.getBasePoints().stream().anyMatch(b -> !b.getTopSettingOrder().isEmpty()
                            && b.getTopSettingOrder().stream().anyMatch(k -> k.get("top") != null && !k.get("top").toString().equals("0")));
                }
                return false;
            }
        };
        return sm.getAreaManager().getPostionInfoSet().stream().anyMatch(predicate);
    }

    /**
     * 过滤 数据不完整的
     *
     * @param memberposition
     */
    public static void filterIllegalData(Map<Integer, List<IDimMember>> memberposition) {
        // Drops positions whose year member is LastYear or whose period member is LastPeriod,
        // checked on number or original number, so year and period members must be DimMember. Keys
        // are gathered first and removed after the loop to avoid changing the map while iterating
        // it.
        List<Integer> indexs = new ArrayList<>(16);
        List<String> list = Lists.newArrayList(DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
        for (Map.Entry<Integer, List<IDimMember>> entry : memberposition.entrySet()) {
            // 当前position中没有期间和年度，那么后续就不用判断了。
            if (!entry.getValue().stream().anyMatch(e -> list.contains(e.getDimension().getNumber()))) {
                continue;
            }
            // 判断当前postion中的年度期间是否包含上期上年
            if (entry.getValue().stream().anyMatch(p -> {
                String dimNum = p.getDimension().getNumber();
                if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
                    return "LastYear".equals(p.getNumber()) || "LastYear".equals(((DimMember) p).getOriNumber());
                } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
                    return "LastPeriod".equals(p.getNumber()) || "LastPeriod".equals(((DimMember) p).getOriNumber());
                }
                return false;
            })) {
                indexs.add(entry.getKey());
            }
        }

        if (CollectionUtils.isNotEmpty(indexs)) {
            indexs.forEach(k -> memberposition.remove(k));
        }
    }
}
