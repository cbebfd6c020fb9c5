/*
 * Drives automatic expansion of the floating (dynamic) areas of a spreadsheet model from queried
 * data, working only on the sheet model and position ranges rather than on a view. autoFloat
 * queries one result-set map for all areas, then walks position infos and their base points in
 * sorted order; for each base point it sets the positionInfo and basePointInfo fields, gets and
 * filters rows, matches them against existing cross cells, deletes unmatched lines, inserts one
 * row or column per member group and writes the members into the cells. Every row or column insert
 * or delete goes through SpreadDataModel.adjustSheet followed by adjustPositonInfo, so that all
 * position ranges shift with the sheet. Each adjustment is also recorded as a FloatArea in a
 * thread-cached list under the floatarea key, and clearEffectiveThreadCache removes that list. The
 * suppliers, model id and other setters must be called before autoFloat, because the private steps
 * read them from fields.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.DimGroupKey;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds per-run state. Most private methods read the current positionInfo and basePointInfo fields
 * instead of taking them as arguments, so they are only valid inside the autoFloat loop, after
 * both fields have been set.
 */
public class AutoFloatWithoutViewHandle  implements Serializable{
    public static final String DIMENDIONAME = "dinemsioname";
    public static final String CLEARDATA = "cleardata";
    /**
     * Thread-cache key whose value is "col" or "row"; it is written by cacheFloatType and read by
     * isDirectHoriz.
     */
    public static final String FLOATTYPE = "floattype";
    public static final String UPADTEEVT = "updateevt";
    public static final String PROCESSING = "processing";
    public static final String PASTEINDEX = "pasteindex";
    /**
     * Thread-cache key for the list of AutoFloatLogicImpl.FloatArea records. clearNoDataRC,
     * clearNoValueRowOrCol and checkAndFloat each append to this list after they change a dynamic
     * range.
     */
    public static final String floatarea = "floatarea";

    private TemplateModel templateModel;
    private SpreadManager sm;
    /**
     * Filled by FloatLogicImpl.collectMemMsg for the current base point and keyed by dimension
     * number, then by member number. updateSheetModel reads the "simplename" entry of the inner
     * map.
     */
    private Map<String, Map<String, Map<String, String>>> result;
    private String reportOrgNumber;
    /**
     * Working row list for the current base point. checkAndFloat assigns it, and checkHasFloat
     * clears and refills it in place from its grouped rows.
     */
    private List<Row> rowslimitfix;
    private PositionInfo positionInfo;
    private BasePointInfo basePointInfo;
    /**
     * Passed to the sorter in sortRowsBySetting; it stays 0 unless setOrgSchemeId is called.
     */
    private long orgSchemeId = 0L;
    /**
     * Maps entity member numbers before member lookup in updateSheetModel. When it is an
     * OrgRelaMembSupplier, its main org id is also passed to the row filters and the offset
     * cleaner.
     */
    private IRelaMembSupplier<String,String> relaMembSupplier;
    private IRelaMembSupplier<String,String> periodSupplier;
    private String sceneNumber;
    private long modelId;
    /**
     * Recomputed at the start of each autoFloat call. It controls whether rows are interleaved by
     * AutoFloatUtil.alternateFloatData and whether intercompany sort settings are dropped.
     */
    private boolean isAlternateFloat = false;
    /**
     * Filled from the thread cache by getDataTypeThreadCache at the start of autoFloat, and passed
     * to the area-based row queries.
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap;

    /**
     * When it is set, this pattern overrides the base point's own display pattern for every cell
     * text written in updateSheetModel.
     */
    private PositionInfo.FloatMemDisplayPattern floatDisplayPattern = null;
    private ExtReportModelHandle extModelHandle;

    public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
		return floatDisplayPattern;
	}

	public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
		this.floatDisplayPattern = floatDisplayPattern;
	}



	/**
	 * Removes only the float-area list and the base-point match list. The float type and the
	 * cached dimension numbers stay in the thread cache.
	 */
	public void clearEffectiveThreadCache() {
        ThreadCache.remove(floatarea);
        ThreadCache.remove(MATCHBASEINFOWITHROWCOL);
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public AutoFloatWithoutViewHandle() {
    }

    public AutoFloatWithoutViewHandle(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier){
        this.relaMembSupplier = relaMembSupplier;
    }


    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        this.periodSupplier = periodSupplier;
        // Besides keeping the supplier for the row queries, it also registers the supplier against
        // the spread manager for special-variable handling.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm,periodSupplier);//添加周期缓存
    }


    /**
     * Processing order per base point: optionally clear old floated content, get rows, optionally
     * clear lines that have no value, fix the base info, then filter, match, insert and write.
     * After the last base point of a position, the row or column domain is pruned to the members
     * still on the sheet.
     */
    public void autoFloat(boolean isCsl, String orgNumber) {
        isAlternateFloat = AutoFloatUtil.isAlternateFloat(templateModel, getEffectiveSheet());
        // Must run before the row queries, because getRows passes dataTypeMap to the area-based
        // query.
        dataTypeMap = getDataTypeThreadCache(this.modelId);
        reportOrgNumber = orgNumber;

        //按动态区域查询取数结果集
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(this.sm, modelId, isDirectHoriz(),relaMembSupplier,periodSupplier);

        // Positions are processed in the order FloatLogicImpl returns for the current float
        // direction. Because every insert or delete shifts all position ranges, later positions
        // are handled on already-adjusted coordinates.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDirectHoriz())) {
            this.positionInfo = ps;
            // The external report is loaded only when the position carries extend info and an
            // ExtReportModelHandle has been set.
            if (this.positionInfo.getExtendInfo() != null && this.extModelHandle!=null) {
                this.extModelHandle.autoLoadExtReport(this.sm,this.relaMembSupplier,this.positionInfo);
            }
            if (this.positionInfo.getBasePoints() != null && !this.positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo bpi : FloatLogicImpl.sortBasePoint(this.positionInfo.getBasePoints())) {
                    this.basePointInfo = bpi;
                    //有排序设置时，先清除动态成员和值
                    if (this.basePointInfo.getTopSettingOrder() != null && !this.basePointInfo.getTopSettingOrder().isEmpty()) {
                        List<String> floatnumber = new ArrayList<>();
                        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
                            if (info.isFloated()) {
                                floatnumber.add(info.getDimension().getNumber());
                            }
                        }
                        this.clearFloatMemberAndValue(floatnumber);
                    }
                    List<String> dmNumberLis = getDmNumberLis();
                    // A base point with no fixed member positions is skipped entirely, so it gets
                    // neither a row query nor fixBaseInfo.
                    if (dmNumberLis == null) continue;
                    List<Row> rows = getRows(isCsl, setmap);

                    //无取数结果且区域内有交叉点时，按参数清除无值行或列
                    if (rows.isEmpty() && isNoRecord(setmap, bpi) && !isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))) {
                        if (ConfigServiceHelper.getBoolParam(modelId, "clearNoValueRowOrCol")) {
                            clearNoValueRowOrCol();
                        }
                    }
                    // Runs after any clearing and before checkAndFloat, so the matching step sees
                    // the fixed base info.
                    AutoFloatUtil.fixBaseInfo(this.modelId, bpi);
                    //执行补维度或者排序
                    checkAndFloat(rows);
                }
                // Runs once per position, after all of its base points have changed the sheet.
                clearUnExitMember(positionInfo);
            }
        }
    }


    /**
     * 
     * 清理动态区域中有成员但无值的多余行或列，删除后不足原始区域大小时补回行或列
     *
     */
    public void clearNoDataRC(SpreadManager sm) {
        // 	isDir，true表示从左到右读取维度下数据，false代表从上到下读取维度下数据
        boolean isDir = sm.isHorizon() == 1;
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
            for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
                //						当前区域无交叉点的行或列序号
                List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange(sm, ps, basePointInfo);
                RangeModel range = new RangeModel(basePointInfo.getDynaRange());
                String rangeStr = basePointInfo.getDynaRange();
                RangeModel oriRange = new RangeModel(basePointInfo.getOriginalDynaRange());
                String originalDynaRange = basePointInfo.getOriginalDynaRange();
                // Starts as a copy of the original range. It is re-read from the live dynamic
                // range only when lines have to be added back.
                RangeModel cur_range = new RangeModel(originalDynaRange);

                int areaFloatSize = isDir ? range.getColSize() : range.getRowSize();
                int ori_AreaFloatSize = isDir ? oriRange.getColSize() : oriRange.getRowSize();
                //无可删行列，或区域未变化且全部行列均无值时不删除
                if (deledata.isEmpty() || (areaFloatSize == ori_AreaFloatSize && deledata.size() == areaFloatSize)) {
                    continue;
                }
                //待删行列覆盖整个区域时保留一行或列
                if (areaFloatSize == deledata.size() && areaFloatSize > 0) {
                    deledata.remove(0);
                }
                // The first argument is 1 with column operations and 0 with row operations,
                // matching the float direction.
                AskExcuteInfo excuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                        : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                SpreadDataModel.adjustSheet(excuteinfo, sm);
                // Shifts every position's ranges by the deleted lines, so the base point's dynamic
                // range is current before it is re-read below.
                adjustPositonInfo(excuteinfo);

                // 缓存新的动态区域信息
                List<AutoFloatLogicImpl.FloatArea> cache;
                if (ThreadCache.get(floatarea) != null) {
                    cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
                } else {
                    cache = new ArrayList<AutoFloatLogicImpl.FloatArea>(16);
                }

                // 当前动态区域删除后的信息缓存
                cache.add(new AutoFloatLogicImpl.FloatArea(rangeStr, 0, basePointInfo.isDirectHoriz(),
                        originalDynaRange, basePointInfo.getDynaRange(), deledata));
                ThreadCache.put(floatarea, cache);

                // 动态区域需要补充的行列序号
                List<Integer> insertData = new ArrayList<Integer>(16);
                //						如果删除数，会导致当前区域比原始区域小(表格拉宽后，可能出现此现象)，需要补交叉数据点行或列。
                if (areaFloatSize - deledata.size() < ori_AreaFloatSize) {
                    cur_range = new RangeModel(basePointInfo.getDynaRange());
                    int cur_areaFloatSize = isDir ? cur_range.getColSize() : cur_range.getRowSize();
                    int repairRowSum = ori_AreaFloatSize - cur_areaFloatSize; // 需要补充的行/列数
                    int endIndex = isDir ? cur_range.getX_end() : cur_range.getY_end();
                    for (int i = 0; i < repairRowSum; i++) {
                        insertData.add(endIndex);
                    }
                }

                if (insertData.isEmpty())
                    continue;
                originalDynaRange = basePointInfo.getOriginalDynaRange();
                AskExcuteInfo insertExcuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertData)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertData);
                // The re-insert is flagged reversed for both the sheet adjustment and the range
                // events.
                insertExcuteinfo.setRev(true);
                SpreadDataModel.adjustSheet(insertExcuteinfo, sm);
                adjustPositonInfo(insertExcuteinfo);

                rangeStr = basePointInfo.getDynaRange();
                // The second record uses the range after the insert and the number of lines added.
                cache.add(new AutoFloatLogicImpl.FloatArea(rangeStr, insertData.size(), basePointInfo.isDirectHoriz(),
                        originalDynaRange, basePointInfo.getDynaRange(), deledata));
                ThreadCache.put(floatarea, cache);
            }
        }
    }

    /**
     * Gathers, per dimension, every member number found on the cells of the position's area. It
     * then removes from the row or column dimension domain any member that no cell carries.
     */
    private void clearUnExitMember(PositionInfo positionInfo) {
        if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) return;
        // The direction is taken from the first base point only. Horizontal floating prunes the
        // column domain (tu.v); otherwise the row domain (tu.k) is pruned.
        boolean isH = positionInfo.getBasePoints().get(0).isDirectHoriz();
        Tuple<RowDimDomain, ColumnDimDomain> tu = sm.getAreaManager().getRowAndColDomainByPosition(positionInfo);

        Multimap<String, String> map = HashMultimap.create();
        RangeModel pom = new RangeModel(positionInfo.getAreaRange());

        for (int x = pom.getX_start(); x <= pom.getX_end(); x++) {
            for (int y = pom.getY_start(); y <= pom.getY_end(); y++) {
                // Sheet cells are addressed as (row, column), so y is passed first.
                Cell cell = sm.getBook().getSheet(0).getCell(y, x);
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().forEach(m -> map.put(m.getDimension().getNumber(), m.getNumber()));
                }
            }
        }

        if (isH) {
            if (tu.v != null) {
                tu.v.getDimensions().forEach(d ->
                        d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        } else {
            if (tu.k != null) {
                tu.k.getDimensions().forEach(d ->
                        d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        }
    }

    /**
     * Clears values over two regions: the cross-point region and the dynamic range.
     * Floating-dimension members are removed only from cells listed by getFloatFirst; every other
     * cell loses all of its members.
     */
    private void clearFloatMemberAndValue(List<String> floatnumber) {
        TemplateScanMemberService service = new TemplateScanMemberService(sm, templateModel);
        // Cells reported by the scan service as floating-first points. Only the floating
        // dimensions named in floatnumber are removed from them.
        Set<Point> points = service.getFloatFirst(sm);
        String dynaRange = basePointInfo.getDynaRange();
        String areaRange = positionInfo.getAreaRange();
        RangeModel dynaRangeModel = SpreadAreaUtil.getRangModel(dynaRange);
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
        //汇总维度的交叉点区域
        String realRange = "";
        // The cross-point region spans the dynamic range along the float axis and the whole
        // position area across it. Horizontal floating uses the dynamic range's columns and the
        // area's rows; vertical floating uses the area's columns and the dynamic range's rows.
        if (basePointInfo.isDirectHoriz()) {
            realRange = ExcelUtils.xy2Pos(dynaRangeModel.getX_start(), areaRangModel.getY_start()) + ":" + ExcelUtils.xy2Pos(dynaRangeModel.getX_end(), areaRangModel.getY_end());
        } else {
            realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(), dynaRangeModel.getY_start()) + ":" + ExcelUtils.xy2Pos(areaRangModel.getX_end(), dynaRangeModel.getY_end());
        }
        //分别清除出交叉点区域和动态区域
        collectCell(points, SpreadAreaUtil.getRangModel(realRange), floatnumber);
        collectCell(points, dynaRangeModel, floatnumber);
    }

    /**
     * Every cell in the range gets a null value and has its change and data-domain flags cleared,
     * whether or not it holds members.
     */
    private void collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
                Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
                // Point takes the column first, matching how the points from getFloatFirst are
                // compared.
                Point point = new Point(cell.getCol(), cell.getRow());
                cell.setValue(null);
                cell.setChangeVal(false);
                cell.setMdDataDomain(false);
                if (points.contains(point)) {
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    // A floating-first cell without members needs nothing more than the value
                    // reset above.
                    if (null == userObject) {
                        continue;
                    }
                    Iterator<IDimMember> iterator = userObject.iterator();
                    while (iterator.hasNext()) {
                        IDimMember dimMember = iterator.next();
                        if (floatnumber.contains(dimMember.getDimension().getNumber())) {
                            iterator.remove();
                        }
                    }
                } else {
                    // Non-floating-first cells lose all members, along with their "floatmember"
                    // and "seqobject" entries.
                    cell.clearMembersOfUserObject();
                    if (cell.getUserObject().containsKey("floatmember")) {
                        cell.removeUserObject("floatmember");
                    }
                    if (cell.getUserObject().containsKey("seqobject")) {
                        cell.removeUserObject("seqobject");
                    }
                }
            }
        }
    }

    /**
     * True only when both the result set stored under the original dynamic range and the one
     * stored under that key plus "unleaf" are missing or have a count of zero or less.
     */
    private boolean isNoRecord(Map<String, MDResultSet> valueMap, BasePointInfo bp) {
        MDResultSet rs = valueMap.get(bp.getOriginalDynaRange());
        boolean isNoRecord = rs == null || rs.getCount() <= 0;
        rs = valueMap.get(bp.getOriginalDynaRange() + "unleaf");
        return isNoRecord && (rs == null || rs.getCount() <= 0);
    }

    /**
     * The recorder keeps the isMdDataDomain flag of each cell the iteration visits, and the
     * predicate returns the same flag. The method therefore returns true when the last cell
     * examined is not a data-domain cell.
     */
    private boolean isBlankAreaNoCrossDimCell(RangeModel range) {
        Recorder<Boolean> bool = new Recorder<>(false);
        getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), cell -> {
            bool.setRecord(cell.isMdDataDomain());
            return cell.isMdDataDomain();
        });
        return !bool.getRecord();
    }

    // 清除无值行或列
    private void clearNoValueRowOrCol() {
        String range = basePointInfo.getDynaRange();
        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        RangeModel originaldynaRange = new RangeModel(basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<Integer>(10);
        List<Integer> insertdata = new ArrayList<Integer>(10);
        // Original size along the float axis, inclusive of both ends.
        int originacolorrow = basePointInfo.isDirectHoriz() ? originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1
                : originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1;

        if (basePointInfo.isDirectHoriz()) {
            for (int i = rangeModel.getX_start(); i < rangeModel.getX_end(); i++) {
                deledata.add(i);
            }

            // The end index is offset by the original size because the insert below runs first and
            // pushes the old end line that far. For example, vertical rows 10..14 with an original
            // size of 2 give the delete list [10, 11, 12, 13, 16].
            deledata.add(rangeModel.getX_end() + originacolorrow);
        } else {
            for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getY_end() + originacolorrow);
        }

        // All inserted lines go at the current end index, one per line of the original size.
        int start2insert = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
        for (int i = 0; i < originacolorrow; i++) {
            insertdata.add(start2insert);
        }

        AskExcuteInfo insexcuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        if (!basePointInfo.isDirectHoriz()) {
            // The continuity flag is set only for row inserts.
            insexcuteinfo.setCon(true);
        }
        insexcuteinfo.setRev(AutoFloatLogicImpl.isRev);
        // The insert must precede the delete, because the delete indexes above already assume the
        // shift the insert causes.
        adjustSheetModelAndJs(insexcuteinfo);

        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
        adjustSheetModelAndJs(excuteinfo);
        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get(floatarea) != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
        } else {
            cache = new ArrayList<AutoFloatLogicImpl.FloatArea>(16);
        }
        //删除的行列序号升序排列
        deledata.sort(Comparator.naturalOrder());
        AutoFloatLogicImpl.FloatArea floatArea = new AutoFloatLogicImpl.FloatArea(range, insertdata.size(), basePointInfo.isDirectHoriz(), basePointInfo.getOriginalDynaRange(), basePointInfo.getDynaRange(), deledata);
        // Marks the record as not deleting first, unlike the default records built elsewhere.
        floatArea.setDel_pre(false);
        cache.add(floatArea);
        ThreadCache.put(floatarea, cache);
    }

    /**
     * Turns the filtered rows for the current base point into sheet lines. It returns early when
     * there are no fixed positions, clears the area when no rows remain, and otherwise either
     * matches existing cross cells (checkHasFloat) or inserts one line per member group.
     */
    private void checkAndFloat(List<Row> rows) {
        Map<Integer, List<IDimMember>> fixmem = this.basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = basePointInfo.getDynaRange();
        String originalDynaRange = basePointInfo.getOriginalDynaRange();
        // Start and end of the dynamic range along the float axis: columns for horizontal
        // floating, rows otherwise.
        int rangestartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        // Index across the float axis of the position's start cell. checkHasFloat adds the
        // fixed-member offset to it to find the line of cross cells.
        int startvalueindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(this.positionInfo.getStartPosition().split(":")[0])
                : ExcelUtils.pos2X(this.positionInfo.getStartPosition().split(":")[0]);
        // Number of lines across the float axis in the dynamic range. sortRowsBySetting treats any
        // orderby at or beyond this count as a value column rather than a member line.
        int floatAreaNumber = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) - ExcelUtils.pos2Y(range.split(":")[0]) + 1
                : ExcelUtils.pos2X(range.split(":")[1]) - ExcelUtils.pos2X(range.split(":")[0]) + 1;
        //判断动态行是否上面都有匹配的值，若没匹配上,则将当前动态行所在的行或列全部清除
        List<String> floatnumber = new ArrayList<>();
        if (fixmemset.isEmpty())
            return;
        // Fills floatnumber with the floated dimension numbers and filters rows in place through
        // HideLogicImpl.
        filterFloatDim(rows, floatnumber);
        // Rows are narrowed to the fixed positions only when floated members are not shown.
        if (!this.basePointInfo.getShowFloatMember(positionInfo)) {
            //根据固定维度及区域进行过滤其余行
            rows = filterByFixMembers(rows);
        }
        if(rows.isEmpty()){
            // No rows left means the floated members and values are wiped instead of expanded.
            clearFloatMemberAndValue(floatnumber);
            return;
        }
        if (this.basePointInfo.getTopSettingOrder() != null && !this.basePointInfo.getTopSettingOrder().isEmpty()) {
            rows = sortRowsBySetting(rows, floatAreaNumber);
        }
        this.rowslimitfix = rows;
        // Only the first fixed-position key is used as the offset of the cross-cell line. A true
        // result means cross cells exist but none matched, so only the deletions are recorded and
        // nothing is inserted.
        if (checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex, startvalueindex)) {
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get(floatarea) != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
            } else {
                cache = new ArrayList<AutoFloatLogicImpl.FloatArea>(16);
            }
            cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, basePointInfo.isDirectHoriz(),
                    originalDynaRange, basePointInfo.getDynaRange(), deledata));
            ThreadCache.put(floatarea, cache);
            // The deleted indexes are kept in a field between checkHasFloat and this record, then
            // cleared so the next base point starts empty.
            deledata.clear();
            return;
        }

        if (this.basePointInfo.getTopSettingOrder() == null || this.basePointInfo.getTopSettingOrder().isEmpty()) {
            // Without a top/sort setting, rows are ordered by the floating dimensions. With a
            // setting, the order from sortRowsBySetting is kept.
            FloatDataProvider.sortRowByDim(this.rowslimitfix, floatnumber.toArray(new String[] {}));
        }
        rows = AutoFloatUtil.alternateFloatData(rows, floatnumber, this.isAlternateFloat);
        this.rowslimitfix = rows;
        // Groups rows by their floating-dimension member numbers in first-seen order. Each group
        // becomes one inserted line.
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, floatnumber);
        //提前一次性生成floatindex
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        //从动态区域最后一个非空行或列之后开始插入
        int start2insert = findStart2insertIndex(basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz());
        this.result = FloatLogicImpl.collectMemMsg(this.rowslimitfix, basePointInfo, modelId);
        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get(floatarea) != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
        } else {
            cache = new ArrayList<AutoFloatLogicImpl.FloatArea>(16);
        }
        // Returns the number of lines actually inserted, which can be fewer than the group count
        // when existing lines of the range are reused.
        int insertSum = insertRank(start2insert, rowMap.size(), basePointInfo.getDynaRange(), basePointInfo.isDirectHoriz(), AutoFloatLogicImpl.isRev);
        cache.add(new AutoFloatLogicImpl.FloatArea(range, insertSum, basePointInfo.isDirectHoriz(),
                originalDynaRange, basePointInfo.getDynaRange(), deledata));
        deledata.clear();
        ThreadCache.put(floatarea, cache);

        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
        // Groups are written to consecutive lines starting at the insert index, in the map's
        // iteration order.
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            updateSheetModel(dimlist, start2insert, rangeModel, dimkey);
            start2insert += 1;
        }
    }

    /**
     * Builds sort settings from the base point's top-order maps and sorts the rows through
     * FloatDataProvider.Sorter. It returns the input list unchanged when no setting applies.
     */
    private List<Row> sortRowsBySetting(List<Row> rows, int floatAreaNumber) {
        List<Map<String, Object>> maps = this.basePointInfo.getTopSettingOrder();
        Map<Integer, String> floatnumbers = new HashMap<Integer, String>(16);
        boolean isOrgFloat = false;
        boolean isIcFloat = false;
        int index = -1;
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            String dimNum = info.getDimension().getNumber();
            // Inner lines by offset, so an orderby value below floatAreaNumber can be resolved to
            // a dimension number.
            floatnumbers.put(info.getOffset(), dimNum);
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                if (info.isFloated()) {
                    index = info.getOffset();
                    isIcFloat = true;
                }
            }
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                if (info.isFloated()) {
                    isOrgFloat = true;

                }

            }
        }
        List<FloatDataProvider.SortSetting> sortSettings = new ArrayList<FloatDataProvider.SortSetting>(16);
        for (Map<String, Object> topSetting : maps) {
            // Each setting map must hold "top", "orderby" and "sortorder" values whose string
            // forms parse as integers. A missing or non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            Integer top = Integer.valueOf(String.valueOf(topSetting.get("top")));
            Integer orderby = Integer.valueOf(String.valueOf(topSetting.get("orderby")));
            String sortorder = String.valueOf(topSetting.get("sortorder"));
            // An orderby at or beyond the number of member lines sorts by a value column and
            // carries an empty dimension number.
            if (orderby >= floatAreaNumber) {
            	//启用合并且，内部往来、组织都需要动态，且内往列号
            	if (isAlternateFloat && isIcFloat && isOrgFloat && index == orderby) continue;
                sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.valueOf(sortorder), ""));
            } else if (floatnumbers.get(orderby) != null) {
            	//启用合并且，内部往来、组织都需要动态，且内往列号
            	if (isAlternateFloat && isIcFloat && isOrgFloat && DimTypesEnum.INTERCOMPANY.getNumber().equals(floatnumbers.get(orderby))) continue;
                sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.valueOf(sortorder), floatnumbers.get(orderby)));
            }

        }
        if (CollectionUtils.isEmpty(sortSettings))
            return rows;
        // The base point's display pattern index is handed to the sorter through a supplier.
        int pattern = this.basePointInfo.getFloatMemDisplayPattern(positionInfo).getIndex();
        Supplier<Integer> sortbyer = () -> pattern;

        //排序
        FloatDataProvider.Sorter sorter = new FloatDataProvider.Sorter(sortSettings, rows, basePointInfo, modelId, sortbyer,positionInfo);
        sorter.setSchemeId(orgSchemeId);
        sorter.sortByStream();
        return sorter.getRows();
    }


    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    
    /**
    * 动态区域信息
    * 动态区域Range, originalDynaRange,rowMapSize，float_Size,是否列动态
    */
    public static class FloatArea implements Serializable{
        private boolean isHasFloat = false;
        private String dynaRange;
        private String originalDynaRange;
        private int originalStartIndex = 0;
        private int originalendIndex = 0;
        private int dynaStartindex = 0;
        private int dynaEndindex = 0;
        //动态区域大小
        private int floatSize = 0;
        //rowMap大小
        private int rowMapSize = 0;
        // 需补充的空行或列数
        private int needBlankFloat = 0;
        private boolean isCol = false;
        private List<Integer> deledata = new ArrayList<Integer>();

        /**
         * The start and end indexes give the original span, while the current bounds come from
         * parsing dynaRange along the chosen axis.
         */
        public FloatArea(int originalStartIndex, int originalendIndex, int rowMapSize, boolean isCol, String originalDynaRange, String dynaRange, List<Integer> deledata) {
        	this.originalDynaRange = originalDynaRange;
        	this.dynaRange = dynaRange;
        	this.originalStartIndex = originalStartIndex;
        	this.originalendIndex = originalendIndex;
            this.rowMapSize = rowMapSize;
            int tempfloatsize = originalendIndex - originalStartIndex + 1;

            this.dynaStartindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[0]) : ExcelUtils.pos2Y(dynaRange.split(":")[0]);
            this.dynaEndindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[1]) : ExcelUtils.pos2Y(dynaRange.split(":")[1]);
            this.floatSize = dynaEndindex - dynaStartindex + 1;
            // needBlankFloat depends on the original span minus rowMapSize. For a span of 5:
            // rowMapSize 3 gives 0, rowMapSize 4 gives 1, and rowMapSize 5 or more (for example 7)
            // gives 2.
            if (tempfloatsize - rowMapSize >= 2){
            	needBlankFloat = 0;
            }else if (tempfloatsize == rowMapSize) {
            	needBlankFloat = 2;
            }else if (tempfloatsize - rowMapSize == 1) {
                needBlankFloat = 1;
            } else {
                needBlankFloat = 2;
            }
            this.isCol = isCol;
            // The delete list is copied with addAll, so later changes to the caller's list do not
            // reach this record.
            this.deledata.addAll(deledata);
        }

        /**
         * Unlike the main constructor, this stores the given list reference itself, and leaves
         * ranges and sizes at their defaults.
         */
        public FloatArea(List<Integer> deledata, boolean isHasFloat){
            this.deledata = deledata;
            this.isHasFloat = isHasFloat;
        }

        public boolean isHasFloat() {
            return isHasFloat;
        }

        public String getDynaRange() {
            return dynaRange;
        }

        public String getOriginalDynaRange() {
            return originalDynaRange;
        }

        public int getOriginalStartIndex() {
            return originalStartIndex;
        }

        public int getOriginalendIndex() {
            return originalendIndex;
        }

        public int getDynaStartindex() {
            return dynaStartindex;
        }

        public int getDynaEndindex() {
            return dynaEndindex;
        }

        public int getFloatSize() {
            return floatSize;
        }

        public int getRowMapSize() {
            return rowMapSize;
        }

        public int getNeedBlankFloat() {
            return needBlankFloat;
        }

        public boolean isCol() {
            return isCol;
        }

        public List<Integer> getDeledata() {
            return deledata;
        }
    }

    /**
     * Keeps only rows whose fixed-dimension members match one of the base point's fixed positions.
     * The dimension order is taken from the first position's member list.
     */
    private List<Row> filterByFixMembers(List<Row> rows) {
        List<Row> realrows = new ArrayList<>(10);
        List<IDimMember> samplemems = this.basePointInfo.getFixMemberPosition().values().iterator().next();
        // A first position with no members disables filtering.
        if (samplemems.isEmpty())
            return rows;
        List<String> fixdim = new ArrayList<>(samplemems.size());
        for (IDimMember m : samplemems) {
            fixdim.add(m.getDimension().getNumber());
        }
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, fixdim);
        // Each position's key is built in that position's own member order, so it matches only
        // when the position lists its dimensions in the same order as the first one. Rows matching
        // several positions with equal keys are added once per position.
        for (List<IDimMember> members : this.basePointInfo.getFixMemberPosition().values()) {
            List<Object> objMembers = new ArrayList<>(10);
            for (IDimMember m : members) {
            	String memNum = m.getNumber();
                if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber()) && CurrencyTool.isTransCurrency(memNum)) {
                    //折算币别不过滤
                    return rows;
                }
                //期间为 LastPeriod 时不过滤
                if (PresetConstant.PERIOD_DIM.equals(m.getDimension().getNumber()) && "LastPeriod".equals(memNum) ) {
                    return rows;
                }
                if (!fixdim.contains(PresetConstant.PERIOD_DIM) && PresetConstant.FY_DIM.equals(m.getDimension().getNumber()) && "LastYear".equals(memNum)) {
                	return rows;
                }
                objMembers.add(memNum);
            }
            MemberGroupKey key = MemberGroupKey.create(objMembers);
            List<Row> list = rowMap.get(key);
            if (list != null) {
                realrows.addAll(list);
            }
        }

        return realrows;
    }

    /**
     * Fills the caller's list with the floated dimension numbers of the base point, then filters
     * rows in place using the main org id, or 0 when the supplier is not an OrgRelaMembSupplier.
     */
    private void filterFloatDim(List<Row> rows, List<String> floatnumber) {
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                floatnumber.add(info.getDimension().getNumber());
            }
        }
        long orgId = 0L;
        if(relaMembSupplier instanceof OrgRelaMembSupplier){
            orgId = ((OrgRelaMembSupplier)relaMembSupplier).get_mainOrgId();
        }
        HideLogicImpl.filterRows(rows, basePointInfo, sm, modelId,orgId);
    }

    /**
     * Returns the dimension numbers of the first fixed position, or null when the base point has
     * no fixed positions. autoFloat uses the null result to skip the base point.
     */
    private List<String> getDmNumberLis() {
        Iterator<List<IDimMember>> it = basePointInfo.getFixMemberPosition().values().iterator();
        List<String> dmNumberLis = new ArrayList<>(10);
        if (it.hasNext()) {
            List<IDimMember> dmList = it.next();
            for (IDimMember dm : dmList) {
                dmNumberLis.add(dm.getDimension().getNumber());
            }
            return dmNumberLis;
        }
        return null;
    }

    /**
     * Consolidation runs use the area-based query and then clean data through OffsetLogicImpl,
     * telling it whether an "Offset" thread-cache entry exists. Direct values 1 and 2 use the
     * area-based query alone, and any other value takes the rows stored under the original dynamic
     * range.
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
        List<Row> rows;
        if (isCsl) {
            rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, this.positionInfo, this.basePointInfo, this.dataTypeMap);
            long orgId = 0L;
            if(relaMembSupplier instanceof OrgRelaMembSupplier){
                orgId = ((OrgRelaMembSupplier)relaMembSupplier).get_mainOrgId();
            }
            OffsetLogicImpl.cleanMdData(this.sm, this.templateModel, this.positionInfo, this.basePointInfo, rows, ThreadCache.get("Offset") != null,orgId);
        } else if (basePointInfo.getDirect() == 1 || basePointInfo.getDirect() == 2) {
            rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, this.positionInfo, this.basePointInfo, this.dataTypeMap);
        } else {
            rows = FloatDataProvider.getResultRowByArea(setmap, basePointInfo.getOriginalDynaRange());
        }

        return rows;
    }
    

    /**
     * Line indexes deleted by checkHasFloat for the current base point. checkAndFloat puts them
     * into its FloatArea record and then clears them.
     */
    private List<Integer> deledata = new ArrayList<>();
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";
    // 按交叉点成员匹配取数结果，删除无匹配数据的行或列；无可用数据时返回true
    private boolean checkHasFloat(int entryKey, List<String> floatnumber, int rangestartindex, int rangeendindex, int startvalueindex) {
        Map<MemberGroupKey, List<Row>> mapData = null;
        // Local list of unmatched lines, separate from the deledata field, which only receives the
        // lines actually deleted.
        List<Integer> deledata = new ArrayList<>(10);
        int moneyColIndex = -1;
        boolean gobyfilter = false;
        List<Pair<String, String>> k = new ArrayList<>(10);
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            // The cell sits at row startvalueindex + entryKey for horizontal floating, or column
            // startvalueindex + entryKey otherwise, with i stepping along the float axis.
            Cell cell = basePointInfo.isDirectHoriz() ? getEffectiveSheet().getCell(startvalueindex + entryKey, i) : getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            if (cell.isMdDataDomain()) {
                gobyfilter = true;
                List<IDimMember> mems = cell.getMemberFromUserObject();
                if (mems == null || mems.isEmpty()) {
                    continue;
                }
                boolean floatEntity = false;
                for (IDimMember mem : mems) {
                    if (floatnumber.contains(mem.getDimension().getNumber())) {
                        k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                        //组织维度为动态维度时不再补报表组织
                        if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())){
                        	floatEntity = true;
                        }
                    }
                }
                // The entity part of the key comes from the cell's "entity" user object. Otherwise
                // the report org number is used, except when entity is itself a floating member
                // already in the key.
                if (cell.getUserObject("entity") != null)
                    k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), (String) cell.getUserObject("entity")));
                else{
                	if (!floatEntity) {
                		k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(), this.reportOrgNumber));
					}
				}

                // The grouping is built once, from the first cross cell's dimension order. Later
                // cells build their keys in their own member order, so they match only when their
                // members are listed in that same order.
                if (mapData == null) {
                    // rowslimitfix is non-empty here because checkAndFloat returns before this
                    // call when no rows remain.
                    moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    List<String> dims = new ArrayList<>(k.size());
                    for (Pair p : k) {
                        dims.add(p.p1.toString());
                    }
                    mapData = toRowMap(rowslimitfix, dims);
                }
                List<Object> members = new ArrayList<>(k.size());
                for (Pair p : k) {
                    members.add(p.p2);
                }
                MemberGroupKey key = MemberGroupKey.create(members);
                if (mapData.containsKey(key)) {
                    FloatDataProvider.dealRowByPack(mapData, key, cell, moneyColIndex);
                } else {
                        deledata.add(i);

                }
                k.clear();
            }
        }

        // Unmatched lines are reset, and only those before the last line that still has a value
        // are deleted.
        if (!deledata.isEmpty()) {
            List<Integer> clearData = dealFloatBlankRowCol(rangestartindex, rangeendindex, deledata);
            this.deledata.addAll(clearData);
        }
        // When at least one cross cell was seen, the result is true if no groups exist. Otherwise
        // the working rows are rebuilt from the groups left in mapData. With no cross cell at all,
        // the result is false and the rows stay unchanged.
        if (gobyfilter) {
            if (mapData == null || mapData.isEmpty())
                return true;
            this.rowslimitfix.clear();
            for (List<Row> rs : mapData.values()) {
                this.rowslimitfix.addAll(rs);
            }
        }
        return false;
    }

    // 1.重置待删行列的sheetmodel数据。2.删除最后一个有值行列之前的待删行列。3.调整position动态区域的range位置。
    private List<Integer> dealFloatBlankRowCol(int rangestartindex, int rangeendindex, List<Integer> deledata) {
        //重置待删行或列
        Sheet sheet = sm.getBook().getSheet(0);
        if (basePointInfo.isDirectHoriz()) {
            for (Integer del_num : deledata) {
                sheet.resetColumn(del_num);
            }
        } else {
            for (Integer del_num : deledata) {
                sheet.resetRow(del_num);
            }
        }

        // Stays 0 when no line in the range has a value, and then every unmatched line at or above
        // 0 is kept.
        int lastHasVauleIndex = 0;
        if (basePointInfo.isDirectHoriz()) {
            for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getCol(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        } else {
            for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getRow(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        }

        int final_LastHasVauleRow = lastHasVauleIndex;
        List<Integer> clearData = deledata.stream().filter(d -> d < final_LastHasVauleRow).collect(Collectors.toList());
        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, clearData)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, clearData);
        adjustSheetModelAndJs(excuteinfo);
        return clearData;
    }

    // 更新sheetmodel模型数据
    private void updateSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey) {
        int row = 0;
        int col = 0;
        List<IDimMember> members = new ArrayList<>(10);
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            // Floated lines take the member number for their dimension from the group key through
            // the dimension key's index.
            if (info.isFloated()) {
                members.clear();
                int offset = info.getOffset();
                if (info.isSeq() || info.isIshide()) {
                    offset = 0;
                }
                if (basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                IDimension dimension = info.getDimension();
                String numbernum = dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber())).toString();
                //组织维度按关联成员查找
                String findNum = DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) ? relaMembSupplier.access(numbernum) : numbernum;
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        dimension.getNumber(), findNum);

                String simpleName = "";
                // The simple name is empty when the result has no entry for this member.
                Map<String, Map<String, String>> mems = result.get(dimension.getNumber());
                if (mems != null && mems.size() > 0) {
                    Map<String, String> membermsg = mems.get(numbernum);
                    if (membermsg == null) {
                        simpleName = "";
                    } else
                        simpleName = membermsg.get("simplename");

                }
                IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
                // For entity members that have a parent, the parent-son number is also stored.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null) {
                    member.setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);
                Cell cur_cell = getEffectiveSheet().getCell(row, col);
                // Seq lines store the member as "seqobject", hidden lines go to HideLogicImpl, and
                // other lines replace an existing member of that dimension or append a new one.
                if (info.isSeq()) {
                    cur_cell.setUserObject("seqobject", member);
                } else if (info.isIshide()) {
                    //处理隐藏成员的逻辑
                    HideLogicImpl.fixHideMember(sm, cur_cell, basePointInfo, numbernum);
                } else {
                    //已包含该维度成员时替换，否则追加
                    if (cur_cell.isMembUserObjContainMember(members)) {
                        cur_cell.replaceDims2UserObject(members);
                    } else {
                        cur_cell.addDims2UserObject(members);
                    }
                }
                PositionInfo.FloatMemDisplayPattern pattern = floatDisplayPattern != null ?floatDisplayPattern : basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                // The display ordinal is the pattern's ordinal plus 1, or 0 when no pattern is
                // available.
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                String msg = cur_cell.displayDimMsg(ordinal);
                cur_cell.setValue(msg);
                TemplateFloatUtil.setMsgBack2Cell(this.modelId, this.sm, row, col, null, true, false, positionInfo, this.basePointInfo);
            } else if (info.isFloated() || !info.getDynaMembScopes().isEmpty()) {
                members.clear();
                int offset = info.getOffset();
                // An offset of -1 means the line has no cell on the sheet and is skipped.
                if (offset == -1) {
                    continue;
                }
                if (info.isSeq() || info.isIshide()) {
                    offset = 0;
                }
                if (basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                Cell currentCell = getEffectiveSheet().getCell(row,col);
                IDimMember member = info.getDynaMembScopes().get(0).getMember();
                String numbernum = member.getNumber();
                //组织维度按关联成员查找
                String findNum = DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber()) ? relaMembSupplier.access(numbernum) : numbernum;
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        member.getDimension().getNumber(), findNum);

                String simpleName = "";
                Map<String, Map<String, String>> mems = result.get(member.getDimension().getNumber());
                if (mems != null && mems.size() > 0) {
                    Map<String, String> membermsg = mems.get(numbernum);
                    // When the result has entries for this dimension but not for this member, the
                    // line is skipped without writing, unlike the floated branch, which writes an
                    // empty simple name.
                    if (membermsg == null) {
                        continue;
                    }
                    simpleName = membermsg.get("simplename");
                }

                member = new DimMember(node.getName(), node.getNumber(), simpleName, member.getDimension());
                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber()) && node.getParent() != null) {
                    member.setPar_SonNum(node.getParent_SonNumber());
                }
                members.add(member);

                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                } else if (info.isIshide()) {
                    //处理隐藏成员的逻辑
                    HideLogicImpl.fixHideMember(sm, getEffectiveSheet().getCell(row, col), basePointInfo, numbernum);
                } else {
                    getEffectiveSheet().getCell(row, col).replaceDims2UserObject(members);
                }
                PositionInfo.FloatMemDisplayPattern pattern = floatDisplayPattern != null ?floatDisplayPattern : basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                String msg = currentCell.displayDimMsg(ordinal);
                currentCell.setValue(msg);
                TemplateFloatUtil.setMsgBack2Cell(this.modelId,this.sm,row,col,null,true,false,positionInfo,this.basePointInfo);
            }
        }

    }

    /**
     * Packs a row, a column and a value under the update-value method's R, C and V keys.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Groups rows by the values in the given dimension columns. Column indexes are resolved from
     * the first row only, so every row must share that layout. The LinkedHashMap keeps groups in
     * first-seen order, and empty input gives an empty map.
     */
    private Map<MemberGroupKey, List<Row>> toRowMap(List<Row> rows, List<String> dims) {
        if (rows.isEmpty()) {
            return new LinkedHashMap<>();
        }
        int[] colIndeies = new int[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            colIndeies[i] = rows.get(0).getColIndex(dims.get(i));
        }

        Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<>(16);
        for (Row row : rows) {
            MemberGroupKey key = MemberGroupKey.create(colIndeies, row);
            List<Row> rs = rowMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            rs.add(row);
        }
        return rowMap;
    }

    // 找到开始插入的位置：最后一个非空行或列之后，区域全空时为区域起点
    public int findStart2insertIndex(String range, boolean isCol) {
        String start = range.split(":")[0];
        String end = range.split(":")[1];

        int start2insert = isCol ? ExcelUtils.pos2X(start) : ExcelUtils.pos2Y(start);
        int endInsert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);

        if (isCol) {
            for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); i--) {
                for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(j, i);
                    if ((cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                            || !cell.isNullValue()) {
                        return i + 1;
                    }
                }
            }

        } else {
            for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); i--) {
                for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(i, j);
                    if ((cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                            || !cell.isNullValue()) {
                        return i + 1;
                    }
                }
            }
        }

        return start2insert;
    }


    /**
     * All reads and writes in this class go to the first sheet of the book.
     */
    private Sheet getEffectiveSheet() {
        return sm.getBook().getSheet(0);
    }


    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        adjustPositonInfo(excuteinfo);
    }


    /**
     * Turns each operated index into an AdjustRangeEvent with a delta of -1 for deletes or +1 for
     * inserts. Batch entries use the batch size times that sign, and every event is applied to
     * every position, with the check and reverse flags copied from the operation.
     */
    private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

    }

    /**
     * Non-reversed form; its return value is discarded.
     */
    public void insertRank(int start2insert, int num, String range, boolean isCol) {
        insertRank(start2insert, num, range, isCol, false);
    }

    // 插入行或列并调整动态区域，返回实际插入数
    public int insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev) {
        List<Integer> insertdata = new ArrayList<>(10);
        boolean ischeck = true;
        //开始进入插入的第一行
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // When the insert point is inside the range, the lines up to the end are reused. For
            // example, range rows 10..14 with insert point 13 and num 5 gives 5 - (14 - 13) = 4
            // new lines, or 3 when reversed. An insert point past the end keeps 5.
            num = endindex < start2insert ? num : (num - (endindex - start2insert + (isrev ? 1 : 0)));
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>(10);
                tem.add(start2insert);
                // When not reversed and the insert point is the range start, it moves one line
                // down, and that moved index is also used as the insert position below.
                if (!isrev && (start2insert == beginindex)) // 插入点为区域起点时后移一位
                    start2insert += 1;
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                // The edge case is matched to base points and stored in the thread cache. The
                // check flag then follows the reverse flag.
                ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = isrev;

            }
        }

        if (num > 0) {
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Lines are inserted at the smaller of the range end and the insert point.
            int startInsertIndex = endindex < start2insert ? endindex : start2insert; //正向插入维度
            for (int i = 0; i < num; i++) {
                insertdata.add(startInsertIndex);
            }
        } else {
            // A reduced count of zero or less inserts nothing and returns 0.
            num = 0;
        }

        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);

        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        excuteinfo.setRev(isrev);
        // For a non-reversed insert, a single insert landing on the range start is moved one line
        // down.
        if (!isrev && StringUtils.isNotEmpty(range))
            adjustInsertIndex(excuteinfo, range);
        // Several inserts at the same index become one batch entry with the first index and the
        // count, which adjustPositonInfo turns into a single event of that size.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }

        SpreadDataModel.adjustSheet(excuteinfo, sm);

        adjustPositonInfo(excuteinfo);
        return num;
    }

    /**
     * Passes the operation's index list, run through serialization and back, to the matching
     * overload.
     */
    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil
                .deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata);
    }

    /**
     * Assigns each operated index to the first base point, across all positions, whose dynamic
     * range contains it on the given axis, removing it from the list as it is claimed. A final
     * entry with a null position carries the indexes left over, and the list is stored in the
     * thread cache and returned.
     */
    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
        List<AutoFloatLogicImpl.FMatchBaseInfo> matchbaseinfos = new ArrayList<>(10);
        sm.getAreaManager().getPostionInfoSet().forEach(position -> {
            position.getBasePoints().forEach(basepoint -> {
                AutoFloatLogicImpl.FMatchBaseInfo matchbaseinfo = new AutoFloatLogicImpl.FMatchBaseInfo(position, basepoint, new ArrayList<>(10));
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                for (Iterator<Integer> dataiterator = operationdata.iterator(); dataiterator.hasNext();) {
                    Integer data = dataiterator.next();
                    if (direct) {
                        if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        // A one-line-wide range is flagged. The flag is set inside the loop, so it
                        // applies only when the index list is non-empty at that base point.
                        if (rangemodel.getX_start() == rangemodel.getX_end()) //只有一行或列
                            matchbaseinfo.setOnlyOneRowCol(true);
                    } else {
                        if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        if (rangemodel.getY_start() == rangemodel.getY_end())
                            matchbaseinfo.setOnlyOneRowCol(true);
                    }
                }

                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
            });
        });
        matchbaseinfos.add(new AutoFloatLogicImpl.FMatchBaseInfo(null, null, operationdata));
        ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchbaseinfos);
        return matchbaseinfos;
    }

    // 修正插入位置：单个插入点为区域起点时后移一位
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        if (excuteinfo.isRev()) {
            return;
        }

        if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        } else {
            String startPoint = range.split(":")[0];
            int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint)
                    : ExcelUtils.pos2Y(startPoint);
            if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
                excuteinfo.getOperationdata().clear();
                excuteinfo.getOperationdata().add(start + 1);
            }

        }
    }


    //获取thread缓存的数据类型锁类的值,缺少的数据维度值
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache(long modelId) {
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeThreadCache();
        List<String> dims = getDataTypeDimNums(modelId);
        dims.removeAll(cachemap.keySet());
        dims.forEach(dim -> {
            if (!cachemap.containsKey(dim)) {
                DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                cachemap.put(dim, acctCacheInfo);
            }
        });
        if (!dims.isEmpty()) {
            CellDataTypeUtil.cacheDataTypeInfo2Thread(cachemap);
        }

        return cachemap;
    }

    // 所有维度
    public static List<String> getDataTypeDimNums(Object modelId) {
        return ThreadCache.get("dataTypeDimNums",() -> {
            List<String> dims = DataTypeEnum.getDataTypePerSetDims(modelId);
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                    "number",
                    new QFilter[] { new QFilter("model.id", "=", modelId), new QFilter("issysdimension", "=", "0") }
                    , null).values();
            coll.forEach(dy -> {
                dims.add(dy.getString("number"));
            });
            return dims;
        });
    }

    /**
     * True only when "col" is cached. A missing entry or "row" means vertical floating.
     */
    public static boolean isDirectHoriz() {
        String type = (String) ThreadCache.get(FLOATTYPE);
        return "col".equals(type);
    }

    /**
     * Must be called before autoFloat, because the result-set query reads the direction through
     * isDirectHoriz.
     */
    public static void cacheFloatType(boolean isH) {
        if (isH) {
            ThreadCache.put(FLOATTYPE, "col");
        } else
            ThreadCache.put(FLOATTYPE, "row");

    }

    public long getOrgSchemeId() {
        return orgSchemeId;
    }

    public void setOrgSchemeId(long orgSchemeId) {
        this.orgSchemeId = orgSchemeId;
    }

    public ExtReportModelHandle getExtModelHandle() {
        return extModelHandle;
    }

    public void setExtModelHandle(ExtReportModelHandle extModelHandle) {
        this.extModelHandle = extModelHandle;
    }
}
