/*
 * Applies business-status results to the extension-column areas of the report spreadsheet shown in
 * the client, by locking cells and masking values with "******", and decides per area whether it
 * is locked for input. statusControl is the entry point. It first re-applies template locks, then
 * queries BizStatusServer once per position and once per float dimension, and merges every result
 * into one map. lockCell and invisibleCell then read that map. The rangeModel field, if set
 * beforehand through setRangeModel, replaces each area's own range when unlocking and locking.
 * cwpAt is loaded on the first isAreaLock call and kept for the instance.
 */
package kd.fi.bcm.formplugin.report.style;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 报表扩展列状态控制 权限校验 隐藏列处理
 */
public class EXTReportStyleHandle {
    /**
     * Source of the spread model, client view proxy, spread key, model ids and the viewpoint/page
     * filter members used by every method.
     */
    private AbstractMultiReportPlugin plugin;
    /**
     * Status query types attached to every command built by getQueryStatusCommonCommandInfo;
     * filled once by the static block below and shared by all instances.
     */
    public static final List<Integer> types = new ArrayList<>(16);
    /**
     * Numbers of audit-trail members whose datasource is table adjustment; null until isAreaLock
     * first runs with an extension area, then reused for this instance.
     */
    private Set<String> cwpAt;

    /**
     * 单元格范围 设置后取代扩展区域范围
     */
    private RangeModel rangeModel;

    static {
        types.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode());
    }


    public EXTReportStyleHandle(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 状态控制
     */
    public void statusControl() {
        //扩展列分组无扩展列列组返回
        boolean hasExt = false;
        // Scans every position without breaking early; one extension area is enough to go on.
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                hasExt = true;
            }
        }
        if (!hasExt) {
            return;
        }
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        //按模板锁定状态获取锁定范围
        Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet, null);
        //扩展区域先解锁 再按模板锁定
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        // Each extension area is unlocked before the template locks are re-sent at the next step.
        // Template-locked cells stay locked, while the rest of the area becomes editable until
        // status checks lock it again. With rangeModel set, that same range is unlocked once per
        // extension area.
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                RangeModel areaRangeModel = new RangeModel(positionInfo.getAreaRange());
                if (rangeModel != null) {
                    areaRangeModel = rangeModel;
                }
                invoker.unlockCell(areaRangeModel.getY_start(),
                        areaRangeModel.getX_start(), areaRangeModel.getRowSize(), areaRangeModel.getColSize());
            }
        }
        // Sends one lock call per collected cell spec, each spanning a single cell.
        invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
        //权限状态控制
        Map<String, StatusResult> re = new HashMap<>(16);
        QueryStatusCommandInfo extComm;
        BizStatusContext extCT;
        // Every position gets an extension command, including those without extend info. putAll
        // lets a later position overwrite an earlier result under the same key.
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            extComm = getQueryStatusExtCommandInfo(positionInfo);
            extCT = new BizStatusContext(extComm);
            re.putAll(BizStatusServer.queryStatus(extCT));
        }
        //查询多维度结果
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                RangeModel curPosRangeModel = new RangeModel(positionInfo.getAreaRange());
                // When rangeModel is set, an area is skipped unless the range's rows lie inside
                // the area's rows. With rangeModel null, every extension area is queried.
                if (rangeModel != null && (rangeModel == null || rangeModel.getY_start() < curPosRangeModel.getY_start() || rangeModel.getY_end() > curPosRangeModel.getY_end())) {
                    continue;
                }
                // One multi-dimension query per float dimension, because
                // getQueryStatusExtCommandInfo removes those columns from the extension command.
                for (String floatDimNum : positionInfo.getExtendInfo().getFloatDimNums()) {
                    QueryStatusCommandInfo mddComm = getQueryStatusMddCommandInfo(floatDimNum, positionInfo);
                    BizStatusContext mddCT = new BizStatusContext(mddComm);
                    Map<String, StatusResult> mddRE = BizStatusServer.queryStatus(mddCT);
                    re.putAll(mddRE);
                }
            }
        }
        // Runs only after all results are merged, so one map drives both locking and masking.
        lockCell(sheet, re);
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(plugin.getClientViewProxy(), plugin.getSpreadKey(), plugin.getView());
        //状态锁不了的去锁
        viewHandle.lockExtSourceCols(plugin.getSpreadModel());
        //只读报表 只读状态设置
        if (plugin.getTemplateModel().getIsOnlyRead()) {
            // A read-only template locks the whole sheet from row 0, column 0. This comes after
            // all earlier unlocks, so no cell stays editable.
            invoker.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
        // Masking runs last, after all lock calls have been issued.
        invisibleCell(sheet, re);

    }

    /**
     * 权限校验
     */
    private QueryStatusCommandInfo getQueryStatusExtCommandInfo(PositionInfo positionInfo) {
        // Starts from the shared command: fixed viewpoint/page dimensions, status types and the
        // single cross dimension "Extends".
        QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
        if (positionInfo.getExtendInfo() != null) {
            //这里移除多维度扩展列
            List<String> extCols = new ArrayList<>(positionInfo.getExtendInfo().getCols());
            // Float-dimension columns are dropped here and queried separately in
            // getQueryStatusMddCommandInfo.
            extCols.removeAll(positionInfo.getExtendInfo().getFloatDimNums());
            for (String extCol : extCols) {
                // Each remaining column is added as its own one-member cross set.
                comm.addCrossMembers(Lists.newArrayList(extCol));
            }
            String extGroup = positionInfo.getExtendInfo().getExtGroup();
            QFilter modelQF = new QFilter("model.id", "=", plugin.getModelId());
            QFilter numQF = new QFilter("number", "=", extGroup);
            // Looks up the extension structure by model and group number. Its isparticipmerge flag
            // is stored on the command and read again by isAreaLock.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF, numQF});
            comm.setBizGroupInMerge(dy.getBoolean("isparticipmerge"));
            // The key packer prefixes each cross-dimension member with the extension group and
            // joins the parts with commas. Group "G1" with Extends member "C2" gives "G1C2", the
            // same form lockCell and invisibleCell build from the group plus a header's EXT column
            // number.
            comm.setKeyPacker((membs) -> {
                List<String> list = new ArrayList(10);
                comm.getCrossDimensions().forEach((dim) -> {
                    if (membs.get(dim) != null) {
                        list.add(extGroup + membs.get(dim));
                    }

                });
                return Joiner.on(',').join(list);
            });
        }
        ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        // A missing report id becomes 0 before conversion with LongUtil.toLong.
        if (reportId == null) {
            reportId = 0L;
        }

        comm.setReportId(LongUtil.toLong(reportId));
        return comm;
    }


    /**
     * 设置锁定区域
     */
    private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet, RangeModel rangeModel) {
        Map<String, Map<String, Object>> cellsMap = new HashMap(16);
        // getUserObject("locked", false) falls back to false, so cells without that flag are never
        // collected.
        sheet.iteratorRangeCells(rangeModel, (cell) -> {
            if (cell.getUserObject() != null && cell.getUserObject("locked", false)) {
                cellsMap.putAll(this.createLockMap(cell));
            }

        });
        return cellsMap;
    }

    private Map<String, Map<String, Object>> createLockMap(Cell cell) {
        Map<String, Map<String, Object>> maps = new HashMap<>(16);
        // Position key, e.g. row 3 col 5 gives "row:3col:5"; the caller's putAll therefore keeps
        // one entry per cell.
        String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
        Map<String, Object> map = new HashMap<>(16);
        map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
        map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
        // Row and column counts of 1 limit the lock to this single cell.
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
        maps.put(keyMap, map);
        return maps;
    }

    /**
     * 模板权限状态的基础返回
     */
    private QueryStatusCommandInfo getQueryStatusCommonCommandInfo() {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(plugin.getModelNumber());
        Map<String, String> dim2Membs = new HashMap<>(16);
        // Viewpoint members go in first and page members second, so a page member replaces a
        // viewpoint member of the same dimension.
        for (IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
        }
        for (IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
        }
//过程维是本位币  币别是功能本位币都换成实体的本位币/本位币
        String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
        String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
        // A currency member must be present in the viewpoint or page, since equals is called on it
        // directly. DC or EC is replaced by the second value of the pair translated from the
        // current org and process member.
        if (cyNum.equals("DC") || cyNum.equals("EC")) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
            dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
        for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        comm.setBizStatusQueryTypes(types);
        // Default cross dimension; getQueryStatusMddCommandInfo replaces it with the float
        // dimension.
        comm.setCrossDimensions(Collections.singletonList("Extends"));
        return comm;
    }

    /**
     * 加载函数的多维度扩展列模板 按扩展组分组计算
     */
    public QueryStatusCommandInfo getQueryStatusMddCommandInfo(String dim, PositionInfo positionInfo) {
        QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        if (positionInfo.getExtendInfo() != null) {
            HashMultimap<String, String> mddDim2Membsets = HashMultimap.create();
            // The area range has the form "start:end" in cell notation. pos2Point turns each end
            // into a point, whose y is passed as the row bound and x as the column bound.
            String[] range = positionInfo.getAreaRange().split(":");
            Point start = ExcelUtils.pos2Point(range[0]);
            Point end = ExcelUtils.pos2Point(range[1]);
            sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, (cell) -> {
                // Only cells whose first member belongs to the requested dimension are collected.
                // The multimap therefore holds at most that one dimension key, and its set drops
                // duplicate member numbers.
                if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty() && dim.equals(((IDimMember) cell.getMemberFromUserObject().get(0)).getDimension().getNumber())) {
                    mddDim2Membsets.put(((IDimMember) cell.getMemberFromUserObject().get(0)).getDimension().getNumber(), ((IDimMember) cell.getMemberFromUserObject().get(0)).getNumber());
                }

            });
            List<String> dims = Lists.newArrayList(mddDim2Membsets.keySet());
            // If no cell matched, the cross dimensions become an empty list and no cross members
            // are added.
            comm.setCrossDimensions(dims);

            for (String mddDim : dims) {
                for (String s : mddDim2Membsets.get(mddDim)) {
                    // Each member number becomes a one-element cross set, like the extension
                    // columns in getQueryStatusExtCommandInfo.
                    comm.addCrossMembers(Lists.newArrayList(new String[]{s}));
                }
            }
        }
        return comm;
    }


    /**
     * 锁定扩展列组的情况:
     * 如果有一个列存在状态控制结果 那么该列组可编辑数组都锁定
     * 锁定处理
     * 遍历扩展列分组的扩展列表头 对该组权限进行判断处理
     */
    private void lockCell(Sheet sheet, Map<String, StatusResult> re) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        // Batch mode queues the lock calls until startToInvoke sends them together.
        invoker.setBatch(true);
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                // The extension header is the row just above the area's first row.
                int headRow = positionInfo.getFirstRow() - 1;
                boolean isLockCol = false;
                for (Cell cell : sheet.getRow(headRow, true)) {
                    // A single header column with a result under group plus EXT column number
                    // marks the whole area.
                    if (!cell.getEXTColNumber().isEmpty() && re.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())) {
                        isLockCol = true;
                    }
                }
                if (isLockCol) {
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    if (rangeModel != null) {
                        // With rangeModel set, that range is locked instead of the area's own
                        // range.
                        posRangeModel = rangeModel;
                    }
                    invoker.lockCell(posRangeModel.getY_start(), posRangeModel.getX_start(), posRangeModel.getRowSize().intValue(), posRangeModel.getColSize().intValue());
                }
            }
        }
        invoker.startToInvoke();
    }


    /**
     * 隐藏单元格
     */
    private void invisibleCell(Sheet sheet, Map<String, StatusResult> re) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        // Header and row-header masking only run when the status queries returned something.
        if (!re.isEmpty()) {
            for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    int headRow = positionInfo.getFirstRow() - 1;
                    for (Cell cell : sheet.getRow(headRow, true)) {
                        //扩展列无权限 全体无权限
                        if (!cell.getEXTColNumber().isEmpty() && re.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())) {
                            // Only NoPermControl results mask values; other status codes are left
                            // to lockCell.
                            int code = re.get(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber()).getStatusCode();
                            if (BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == code) {
                                for (int i = 0; i < positionInfo.getRowSize(); i++) {
                                    // Masks the getRowSize cells below the header in this column.
                                    // A header at row 4 with row size 3 masks rows 5, 6 and 7.
                                    invoker.updataValue((cell.getRow() + 1) + i, cell.getCol(), "******");
                                }
                            }
                        }
                    }
                    //行头
                    String[] range = positionInfo.getAreaRange().split(":");
                    Point start = ExcelUtils.pos2Point(range[0]);
                    Point end = ExcelUtils.pos2Point(range[1]);
                    // Row headers: each cell in the area with a member is looked up by its bare
                    // member number, without a group prefix.
                    sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, (cell) -> {
                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                            String number = ((IDimMember) cell.getMemberFromUserObject().get(0)).getNumber();
                            StatusResult statusResult = re.get(number);
                            if (statusResult != null) {
                                int code = statusResult.getStatusCode();
                                if (BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == code) {
                                    for (int i = 0; i < positionInfo.getColSize(); i++) {
                                        // Masks getColSize cells to the right, starting at the
                                        // member cell itself.
                                        invoker.updataValue(cell.getRow(), cell.getCol() + i, "******");
                                    }
                                }
                            }
                        }
                    });
                }
                // Sends the queued header and row-header masks. The invoker stays in batch mode
                // for the area-wide masking below.
                invoker.startToInvoke();
            }
        }


        //清空计算刷新范围值
        //扩展列无权限时隐藏扩展区域的值
        boolean isNoPerm = (boolean) ThreadCache.get("checkMGStatus_noperm_" + RequestContext.get().getCurrUserId() + plugin.getModelId(), () -> {
            boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + RequestContext.get().getCurrUserId() + plugin.getModelId(), () -> {
                return BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), plugin.getModelId());
            });
            if (checkMGStatus) {
                return !plugin.checkECSubmitStatus_allCY();
            } else {
                return false;
            }

        });
        for (PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                String[] range = positionInfo.getAreaRange().split(":");
                Point start = ExcelUtils.pos2Point(range[0]);
                Point end = ExcelUtils.pos2Point(range[1]);
                // Masks every cell of every extension area, whether or not the status map had
                // entries.
                if (isNoPerm) {
                    sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, cell -> {
                        invoker.updataValue(cell.getRow(), cell.getCol(), "******");
                    });

                }
            }
        }
        // Sends whatever the area-wide masking queued.
        invoker.startToInvoke();
    }


    /**
     * 锁定列
     */
    public boolean isAreaLock(PositionInfo positionInfo) {
        if (positionInfo != null && positionInfo.getExtendInfo() != null) {
            if (cwpAt == null) {
                // Loaded once: the audit-trail tree of this model, filtered in memory to members
                // whose datasource is table adjustment.
                DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", plugin.getModelId())});
                cwpAt = (Set) atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map((m) -> {
                    return m.getString("number");
                }).collect(Collectors.toSet());
            }
            // 锁列 无权限不能录入
            QueryStatusCommandInfo extComm = getQueryStatusExtCommandInfo(positionInfo);
            BizStatusContext extCT = new BizStatusContext(extComm);
            Map<String, String> fixDimension = extCT.getQueryCommandInfo().getFixDimension();
            // All seven of entity, scenario, year, period, currency, process and audit trail must
            // be fixed in the command; otherwise the result is false.
            if (fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber()) && fixDimension.containsKey(DimTypesEnum.SCENARIO.getNumber()) && fixDimension.containsKey(DimTypesEnum.YEAR.getNumber()) && fixDimension.containsKey(DimTypesEnum.PERIOD.getNumber()) && fixDimension.containsKey(DimTypesEnum.CURRENCY.getNumber()) && fixDimension.containsKey(DimTypesEnum.PROCESS.getNumber()) && fixDimension.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
                String processNumber = "";
                String at = "";
                // Page members are read first and viewpoint members second, so here the viewpoint
                // wins for process and audit trail. This is the reverse of
                // getQueryStatusCommonCommandInfo.
                for (IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
                    if (member.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                        processNumber = member.getNumber();
                    }
                    if (member.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                        at = member.getNumber();
                    }
                }
                for (IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
                    if (member.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                        processNumber = member.getNumber();
                    }
                    if (member.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                        at = member.getNumber();
                    }
                }
                // Ids and numbers of the current report's common dimensions. The casts require
                // Long ids and String numbers.
                Map<DimTypesEnum, Object> reportParamIds = plugin.getCurrentReportCommonParam("id");
                Map<DimTypesEnum, Object> reportParamNums = plugin.getCurrentReportCommonParam("number");
                Long orgId = (Long) reportParamIds.get(DimTypesEnum.ENTITY);
                Long sceneId = (Long) reportParamIds.get(DimTypesEnum.SCENARIO);
                Long yearId = (Long) reportParamIds.get(DimTypesEnum.YEAR);
                Long periodId = (Long) reportParamIds.get(DimTypesEnum.PERIOD);
                String currencyNum = (String) reportParamNums.get(DimTypesEnum.CURRENCY);
                // DC or EC is translated to a concrete currency from the report's entity and the
                // process member.
                if (currencyNum.equals("DC") || currencyNum.equals("EC")) {
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), orgId, processNumber, currencyNum, 0L, 0L);
                    currencyNum = pair.p2;
                }
                String entityNum = (String) reportParamNums.get(DimTypesEnum.ENTITY);
                //自动折算标识
                boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(plugin.getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(entityNum, orgId));
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(extCT.getQueryCommandInfo().getModelNumber(), entityNum);
                // True when the report currency equals the entity's own currency.
                boolean isEC = currencyNum.equals(orgNode.getCurrency());
                // Translated again with the possibly already translated currency; its second value
                // is compared with the entity currency in the final branch.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), orgId, processNumber, currencyNum, 0L, 0L);
                // A non-leaf entity node is treated as a parent organisation.
                boolean isPOrg = !orgNode.isLeaf();
                boolean isInMerge = extCT.getQueryCommandInfo().isBizGroupInMerge();
                // Example: leaf entity, process EIRpt, currency equal to the entity's, audit trail
                // EntityInput → false. A parent entity reaches the same result only when the group
                // does not take part in merge.
                if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
                    return false;
                } else if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
                    return false;
                } else if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
                    // Leaf entity, IRpt, foreign currency, input audit trail: the result follows
                    // the auto-convert flag.
                    if (isAutoConvert) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
                    return false;
                } else if ("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
                    return false;
                } else {
                    // RAdj with a table-adjustment audit trail → false only when the entity
                    // currency differs from the translated one. Every other case returns true.
                    if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && cwpAt.contains(at)) {
                        return false;
                    }
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public RangeModel getRangeModel() {
        return rangeModel;
    }

    /**
     * Must be called before statusControl to take effect; null restores the per-area ranges.
     */
    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }
    /**
     * Audit-trail numbers that isAreaLock treats as input members in its EIRpt and IRpt branches.
     */
    private static Set<String> inputATs;

    static {
        inputATs = Sets.newHashSet("EntityInput", "DataCollection");
    }


}
