/*
 * Decides which data cells on the first sheet of a multi-area report are locked, masked or flagged
 * as redirected, and explains why a single cell is locked. initQueryStatusCommandInfo turns
 * view-point and page members into fixed dimensions and each data cell's row/column members into
 * cross members. BizStatusServer.queryStatus then returns results keyed by the same "dim|member;"
 * text that getCrossMemberKey rebuilds per cell, and each match becomes a lock, a "******" mask or
 * a "p"/"r" flag. Unlocks and locks are queued on a batched SpreadEasyInvoker and sent together by
 * startToInvoke. dimMoveRCModel is rewritten by each query build and read by later key building,
 * so a query must be built before its keys are matched.
 */
package kd.fi.bcm.formplugin.report.style;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class ReportStyleHandle {
    /**
     * Host report plugin; supplies the spread model, template model, model id and number, client
     * proxy and current report tab, and receives the redirect flags and spread model cache writes.
     */
    private AbstractMultiReportPlugin plugin;
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ReportStyleHandle.class);
    /**
     * Status codes queried for a normal, non-adjust report when cells are to be locked rather than
     * only masked.
     */
    protected static final List<Integer> inUseType = new ArrayList<>(16);
    /**
     * Status codes for the redirect checks in statusControlRedirect and statusControlWithRedirect.
     */
    public static final List<Integer> hasRedirectMember = new ArrayList<>(16);
    /**
     * Status codes used whenever the plugin is in adjust mode, and for the second query of
     * statusAdjustControl.
     */
    public static final List<Integer> adjustCheckType = new ArrayList<>(16);
    /**
     * Holds only the no-permission code, so a query using it feeds invisibleCell masking and
     * nothing else.
     */
    protected static final List<Integer> typeNoPerm = new ArrayList<>(16);
    /**
     * When null, unlocking covers the whole sheet and the extended-area pass runs; when set,
     * unlocking covers only this rectangle and it is passed to every range scan.
     */
    private RangeModel rangeModel;
    /**
     * Set by each initQueryStatusCommandInfo call and read afterwards by getCrossMemberKey; while
     * it is still null, keys are built from cell members alone, with no period handling.
     */
    private DimMoveRCModel dimMoveRCModel;

    static {
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
        hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
        inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());

        adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
        adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustMemberSelfControl.getCode());
        adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
    }


    public ReportStyleHandle(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }

    /**
     * Relocks cells for an adjustment view in two passes over one command object: a no-permission
     * query drives masking, then an adjust-type query drives locking, after which the redirect
     * marks are refreshed.
     */
    public void statusAdjustControl() {
        LOG.startWatch();
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        // When the CM045 lock-cell child parameter is on, template-locked and special-member cells
        // seed the lock map; otherwise only status matches are locked.
        boolean isLockCellBySheet = ConfigServiceHelper.getBoolChildParam(plugin.getModelId(), "CM045", ChildConfigEnum.LOCKCELL.getBusinesstypevalue());
        Map<String, Map<String, Object>> cellsMap = isLockCellBySheet ? lockCellByTemplateStyle(sheet) : new HashMap<String, Map<String, Object>>(16);
        // Status queries run only for a range refresh or for a template saved by dimension whose
        // spread model has common position info; otherwise nothing is unlocked or relocked here.
        if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
            QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(true, true);
            // Overrides the types chosen by initQueryStatusCommandInfo, so this first query
            // returns only no-permission results.
            commandInfo.setBizStatusQueryTypes(typeNoPerm);
            markRedirectFixMember(commandInfo);
            invisibleCell(sheet, BizStatusServer.queryStatus(new BizStatusContext(commandInfo)), invoker, commandInfo.getCrossDimensions());
            // Clears old locks before relocking; unlockCell takes row, column, row count and
            // column count, so a range with rows 2..5 and columns 1..3 gives unlockCell(2, 1, 4,
            // 3).
            if (rangeModel != null) {
                invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
            } else {
                invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
            }
            // Reuses the same fixed dimensions and cross members and changes only the status
            // types, so the keys used by invisibleCell and lockCell stay comparable.
            commandInfo.setBizStatusQueryTypes(adjustCheckType);
            Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(new BizStatusContext(commandInfo));
            List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, commandInfo.getCrossDimensions(), false);
            if (!cells.isEmpty()) {
                invoker.lockCell(cells);
            }
            markRedirectMember(commandInfo);
        }

        // Sends the queued value updates, unlocks and locks to the client in one batch.
        invoker.startToInvoke();

        // 第一次加载的时候不走范围锁定,扩展类型的除外
        if (rangeModel == null) {
            EXTReportStyleHandle handle = new EXTReportStyleHandle(plugin);
            handle.statusControl();
        }
        LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusAdjustControl"));
    }

    /**
     * Applies template and status locks and returns the lock map keyed "row:Rcol:C". The map ends
     * up holding the template locks plus any status locks added by lockCell. With isNoPerm,
     * statuses only mask and flag cells, and no status-based unlocking or locking happens.
     */
    public Map<String, Map<String, Object>> statusControl(boolean isNoPerm) {
        LOG.startWatch();
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);
        // Without a range, and without a dimension-saved template that has common position info,
        // only the template-style locks are applied and no status query is made.
        if (rangeModel == null && (!plugin.getTemplateModel().isSaveByDim() || plugin.getSpreadModel().getCommonPositionInfo() == null)) {
            invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
        } else {
            QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, false);
            // When there are no cross dimensions, nothing is queried or locked here, and the
            // returned map holds template-style entries that were not sent.
            if (commandInfo.hasCrossDims()) {
                BizStatusContext statusContext = new BizStatusContext(commandInfo);
                markRedirectFixMember(commandInfo);
                Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
                List<String> commonDimsDimensions = commandInfo.getCrossDimensions();
                invisibleCell(sheet, statusMap, invoker, commonDimsDimensions);
                // 未标记issource时才处理附件样式
                if (!sheet.getUserObject().containsKey("issource")) {
                    CellControlerByAttachment attchController = new CellControlerByAttachment(plugin);
                    attchController.setRangeModel(rangeModel);
                    attchController.controlStyle();
                }
                sheet.getUserObject().remove("issource");
                if (!isNoPerm) {
                    if (rangeModel != null) {
                        invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
                    } else {
                        invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
                    }
                    // Because cellsMap already holds the template locks, the list includes them,
                    // so they are reapplied after the broad unlock above.
                    List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, commonDimsDimensions, false);
                    if (!cells.isEmpty()) {
                        invoker.lockCell(cells);
                    }
                    markRedirectMember(commandInfo);
                }
            }
        }
        invoker.startToInvoke();
        // 第一次加载的时候不走范围锁定,扩展类型的除外
        if (rangeModel == null) {
            EXTReportStyleHandle handle = new EXTReportStyleHandle(plugin);
            handle.statusControl();
        }
        LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
        return cellsMap;
    }

    /**
     * Follows the statusControl flow but queries the redirect status types, mapping members
     * through redirect tables when isNeedRedirect is set, and returns the cell rectangles it
     * locked. It returns an empty list at once when the model's CM043 parameter is off. It also
     * returns an empty list on the template-only path and when isNoPerm is set.
     */
    public List<Map<String, Object>> statusControlRedirect(boolean isNoPerm, boolean isNeedRedirect) {
        if (!ConfigServiceHelper.getBoolParam(plugin.getModelId(), "CM043")) {
            return new ArrayList<>();
        }
        LOG.startWatch();
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);
        List<Map<String, Object>> cells = new ArrayList<>(16);
        if (rangeModel == null && (!plugin.getTemplateModel().isSaveByDim() || plugin.getSpreadModel().getCommonPositionInfo() == null)) {
            // These template locks are sent but not returned, since cells stays empty on this
            // branch.
            invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
        } else {
            QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, isNeedRedirect);
            // Replaces the types picked in initQueryStatusCommandInfo, including the adjust-mode
            // ones.
            commandInfo.setBizStatusQueryTypes(hasRedirectMember);
            BizStatusContext statusContext = new BizStatusContext(commandInfo);
            markRedirectFixMember(commandInfo);
            Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
            List<String> commonDimsDimensions = commandInfo.getCrossDimensions();
            invisibleCell(sheet, statusMap, invoker, commonDimsDimensions);
            if (!isNoPerm) {
                if (rangeModel != null) {
                    invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getY_end() - rangeModel.getY_start() + 1, rangeModel.getX_end() - rangeModel.getX_start() + 1);
                } else {
                    invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
                }
                cells = lockCell(statusMap, sheet, cellsMap, commonDimsDimensions, true);
                if (!cells.isEmpty()) {
                    invoker.lockCell(cells);
                }
                markRedirectMember(commandInfo);
            }
        }
        // Unlike statusControl, no extended-area pass follows.
        invoker.startToInvoke();
        LOG.info(String.format("报表重定向锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
        return cells;
    }

    /**
     * 查询单元格是否存在重定向相关的锁定状态
     */
    public boolean statusControlWithRedirect(Cell cell, boolean isNoPerm) {
        LOG.startWatch();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        // Builds the query for this one cell with redirect mapping; dimMoveRCModel is rewritten as
        // a side effect.
        QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, true);
        commandInfo.setBizStatusQueryTypes(hasRedirectMember);
        BizStatusContext statusContext = new BizStatusContext(commandInfo);
        Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
        // With isNoPerm the answer is false whatever the query returned; otherwise any status
        // entry means the cell has a redirect-related lock.
        if (!isNoPerm) {
            if (statusMap.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the filter's hasReactFixMember flag when any fixed member of the built query appears as
     * a dimension/member pair in the entity's redirect table; this method never clears the flag.
     * Adjust mode uses the table for a null entity. Otherwise the common entity value is first
     * resolved to its stored member number. Without an entity common dimension the table is empty,
     * so no flag is set.
     */
    private void markRedirectFixMember(QueryStatusCommandInfo commandInfo) {
        Map<String, String> fixDimension = commandInfo.getFixDimension();
        Table<String, String, String> assoMembs;
        if (isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber())) {
            if (plugin.isAdjust()) {
                // The "_null" key suffix equals the key markRedirectMember builds in adjust mode,
                // so both share one table per thread.
                assoMembs = ThreadCache.get("assoMembInModel_" + commandInfo.getModelNumber() + "_null", () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), null));
            } else {
                String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
                // The member lookup is cached per thread under "on" plus the common entity value,
                // so repeated calls for the same entity skip the read.
                String orgRealNum = ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(commandInfo.getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
                assoMembs = ThreadCache.get("assoMembInModel_" + commandInfo.getModelNumber() + "_" + orgRealNum, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), orgRealNum));
            }

        } else {
            assoMembs = HashBasedTable.create();
        }
        for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
            // Once set, the flag makes later initQueryStatusCommandInfo calls map fixed members
            // through the redirect table even when isNeedRedirect is false.
            if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
                plugin.getSpreadModel().getFilter().setHasReactFixMember(true);
            }
        }
    }

    /**
     * True only when the command has a common-dimension map with a non-null entry for the given
     * dimension number; a null command gives false.
     */
    public boolean isCommonDimsIncludeDim(QueryStatusCommandInfo commandInfo, String dimNum) {
        if (commandInfo != null) {
            Map<String, Object[]> commonDims = commandInfo.getCommonDims();
            if (commonDims != null && commonDims.get(dimNum) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the filter flag, then checks every data cell of the whole first sheet, ignoring
     * rangeModel. A cell is marked redirected when one of its members is a row/column pair in the
     * redirect table. The spread model is then stored so the marks persist for later requests.
     */
    private void markRedirectMember(QueryStatusCommandInfo commandInfo) {
        markRedirectFixMember(commandInfo);
        // Stays the empty string when there is no entity common dimension, so the table is then
        // loaded for an empty entity value.
        Recorder<String> org = new Recorder("");
        if (isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber())) {
            org.setRecord((String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1]);
        }
        // Outside adjust mode the key uses the raw common entity value, not the resolved number
        // used by markRedirectFixMember, so the two may cache separate tables.
        Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel_" + commandInfo.getModelNumber() + "_" + (plugin.isAdjust() ? null : org.getRecord()), () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), plugin.isAdjust() ? null : org.getRecord()));
        plugin.getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                // Cells without members keep their previous mark; the others are overwritten and
                // end false when none of their members is redirected.
                if (!memberFromUserObject.isEmpty()) {
                    for (IDimMember member : memberFromUserObject) {
                        // The loop stops at the first redirected member, so the cell is marked
                        // when any of its members is redirected.
                        boolean redirectMem = assoMembs.contains(member.getDimension().getNumber(), member.getNumber());
                        cell.setHasReactMember(redirectMem);
                        if (redirectMem) {
                            break;
                        }
                    }
                }
            }
        });
        // Persists the cell marks, which getCrossMembersByCell and lockCell read on later redirect
        // passes.
        plugin.cacheSpreadModel();
    }


    /**
     * Builds one cell's status key as "dim|member;" for each cross dimension in order; cross
     * dimensions [X, Y] with members x1 and y1 give "X|x1;Y|y1;". A dimension the cell lacks
     * appends the text "null", whereas the key packer skips such a dimension, so that cell matches
     * no status entry.
     */
    private String getCrossMemberKey(List<IDimMember> memberFromUserObject, List<String> crossDimNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        Map<String, String> map = new HashMap<>(16);
        memberFromUserObject.forEach(iDimMember -> {
            map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
        });
        Predicate<DimMember> testLastYear = (DimMember c) -> DimTypesEnum.YEAR.getNumber().equals(c.getDimension().getNumber()) && "LastYear".equals(c.getOriNumber());
        // The do-while(false) only serves as a block that break can leave early.
        do {
            // Only when the period was moved into rows/columns is it filled from the full
            // point-of-view members and the LastYear rewrite tried.
            if (dimMoveRCModel != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
                Recorder<Boolean> isLastYear = new Recorder<Boolean>(false);
                memberFromUserObject.forEach(iDimMember -> {
                    map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                    if (testLastYear.test((DimMember) iDimMember)) {
                        isLastYear.setRecord(true);
                    }
                });
                if (!map.containsKey(DimTypesEnum.PERIOD.getNumber())) {
                    map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
                }
                if (!dimMoveRCModel.isNeedPutPeriodInRC() || !isLastYear.getRecord()) {
                    break;
                }
                // 上年成员按CM056配置替换为对应的转换期间
                List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
                for (SamePeriodLastYearVo pyVo : pyVos) {
                    // The first CM056 entry whose scenario equals the point-of-view scenario and
                    // whose current period equals the cell's period supplies the exchange period.
                    // With no such entry the period is kept. This mirrors getCrossMembersByCell,
                    // so the key equals the cross members sent to the server.
                    if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber())) && pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
                        map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
                        break;
                    }
                }
            }
        } while (false);

        crossDimNumber.forEach(dimNumber -> stringBuilder.append(dimNumber).append('|').append(map.get(dimNumber)).append(";"));
        return stringBuilder.toString();
    }

    /**
     * 无权限单元格显示为******，并在userObject中标记无权限或只读
     */
    private void invisibleCell(Sheet sheet, Map<String, StatusResult> re, SpreadEasyInvoker invoker, List<String> crossDimNumber) {
        // Only no-permission and permission-control results matter here; cells with other status
        // codes just lose any stale flags.
        Map<String, StatusResult> noPermMap = new HashMap<>(16);
        Map<String, StatusResult> onlyReadPermMap = new HashMap<>(16);
        for (Map.Entry<String, StatusResult> entry : re.entrySet()) {
            if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()) {
                noPermMap.put(entry.getKey(), entry.getValue());
            } else if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode()) {
                onlyReadPermMap.put(entry.getKey(), entry.getValue());
            }
        }
        sheet.iteratorRangeCells(rangeModel, cell -> {

            if (cell.isMdDataDomain()) {
                String crossMemberKey = getCrossMemberKey(cell.getMemberFromUserObject(), crossDimNumber);
                if (noPermMap.containsKey(crossMemberKey)) {
                    // Masks the shown value and marks "p"; removing "r" keeps the two flags
                    // exclusive.
                    invoker.updataValue(cell.getRow(), cell.getCol(), "******");
                    cell.setUserObject("p", 1);
                    cell.removeUserObject("r");
                } else if (onlyReadPermMap.containsKey(crossMemberKey)) {
                    cell.setUserObject("r", 1);
                    cell.removeUserObject("p");
                } else {
                    // Cells with no match lose both flags, clearing marks left by an earlier run.
                    cell.removeUserObject("r");
                    cell.removeUserObject("p");
                }
            }
        });
    }

    /**
     * Collects lock rectangles for cells locked in the template. When the page view lacks the year
     * or the period, it also collects data cells showing a LastYear or LastPeriod member. Keys are
     * "row:Rcol:C", so a cell matched twice yields one entry.
     */
    private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet) {
        Map<String, Map<String, Object>> cellsMap = new HashMap<>(16);
        Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
        boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber()) || !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
        sheet.iteratorRangeCells(rangeModel, cell -> {
            if (cell.isLock()) {
                cellsMap.putAll(createLockMap(cell));
            } else if (cell.isMdDataDomain() && isNeedCheck) {
                if (hasSpecialMember(cell)) {
                    cellsMap.putAll(createLockMap(cell));
                }
            }
        });
        return cellsMap;
    }

    /**
     * True when any member is a year member whose number or original number is "LastYear", or a
     * period member whose number or original number is "LastPeriod". Year and period members must
     * be DimMember instances for the cast.
     */
    private boolean hasSpecialMember(Cell cell) {
        boolean hasSpecialMember = false;
        for (IDimMember m : cell.getMemberFromUserObject()) {
            String dNumber = m.getDimension().getNumber();
            if ((PresetConstant.FY_DIM.equals(dNumber) && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastYear")) || (PresetConstant.PERIOD_DIM.equals(dNumber) && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastPeriod"))) {
                hasSpecialMember = true;
            }
        }
        return hasSpecialMember;
    }

    /**
     * Returns a one-entry map describing a single-cell rectangle; row 3, column 4 gives key
     * "row:3col:4" with row and column counts of 1, the same key lockCell checks to avoid
     * duplicates.
     */
    private Map<String, Map<String, Object>> createLockMap(Cell cell) {
        Map<String, Map<String, Object>> maps = new HashMap<>(16);
        String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
        Map<String, Object> map = new HashMap<>(16);
        map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
        map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
        maps.put(keyMap, map);
        return maps;
    }

    private QueryStatusCommandInfo initQueryStatusCommandInfo(boolean isNoPerm, boolean isNeedRedirect) {
        return initQueryStatusCommandInfo(null, isNoPerm, isNeedRedirect);
    }

    /**
     * Builds the status query: point-of-view and page members become fixed dimensions, and each
     * data cell contributes its cross-dimension member numbers. That is either the given cell or
     * every cell scanned with rangeModel. Status types, key packer, report and template ids and
     * common dimensions are then set, and dimMoveRCModel is rewritten.
     */
    private QueryStatusCommandInfo initQueryStatusCommandInfo(Cell cell, boolean isNoPerm, boolean isNeedRedirect) {
        QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(plugin.getModelNumber());
        Map<String, String> dim2Membs = new HashMap<>(16);
        Map<String, String> fixDim2RCMembs = new HashMap<>(16);
        FilterView filterView = plugin.getSpreadModel().getFilter();
        for (IDimMember member : filterView.getViewPointDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
        }
        // Page members are put after view-point members, so a dimension present in both takes the
        // page member.
        for (IDimMember member : filterView.getPageDomain().getAllMembers()) {
            dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
        }
        // 币别为DC/EC时按组织转换为实际币别
        String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
        String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
        String orgNum = dim2Membs.get(DimTypesEnum.ENTITY.getNumber());
        // Converts only when currency is DC or EC, a process member exists and an entity member is
        // present; it uses the plugin's current org id and keeps the second pair value as the
        // currency.
        if (cyNum != null && (bpNum != null) && (cyNum.equals("DC")
                || cyNum.equals("EC")) && StringUtils.isNotEmpty(orgNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
            dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
        // Must run before moveCommonDim2RC, which may take the period out of the fixed members.
        dimMoveRCModel = getDimMoveRCModel(dim2Membs);
        moveCommonDim2RC(dim2Membs, fixDim2RCMembs, dimMoveRCModel);
        for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
            // Without redirect needs, fixed members are added as they are; otherwise each one is
            // replaced by its redirect target when the per-entity table has one.
            if (!isNeedRedirect && !filterView.isHasReactFixMember()) {
                queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
            } else {
                // The table is cached per thread under a key that includes the model and the
                // entity, apart from the full table of getCrossMembersByCell and lockCell.
                Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel_" + plugin.getModelNumber() + "_" + dim2Membs.get(DimTypesEnum.ENTITY.getNumber()), () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(plugin.getModelNumber(), dim2Membs.get(DimTypesEnum.ENTITY.getNumber())));
                if (assoMembs.get(entry.getKey(), entry.getValue()) != null) {
                    queryStatusCommandInfo.addFixDimension(entry.getKey(), assoMembs.get(entry.getKey(), entry.getValue()));
                } else {
                    queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
                }
            }
        }

        // Built after dimMoveRCModel so that a moved period is included as a cross dimension.
        List<String> crossDimensions = getcrossDimensionNumber(dimMoveRCModel);
        queryStatusCommandInfo.setCrossDimensions(crossDimensions);
        if (cell != null) {
            if (cell.isMdDataDomain()) {
                queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(cell, crossDimensions, isNeedRedirect, dimMoveRCModel));
            }
        } else {
            plugin.getSpreadModel().getBook().getSheet(0).iteratorRangeCells(rangeModel, singeleCell -> {
                if (singeleCell.isMdDataDomain()) {
                    queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(singeleCell, crossDimensions, isNeedRedirect, dimMoveRCModel));
                }
            });
        }

        // Adjust mode takes precedence over isNoPerm; callers may still override the types
        // afterwards.
        if (plugin.isAdjust()) {
            queryStatusCommandInfo.setBizStatusQueryTypes(adjustCheckType);
        } else {
            queryStatusCommandInfo.setBizStatusQueryTypes(isNoPerm ? typeNoPerm : inUseType);
        }

        // Packs a member map into "dim|member;" pieces in cross-dimension order, skipping
        // dimensions without a member; getCrossMemberKey and lockCell build the per-cell keys
        // compared against these.
        queryStatusCommandInfo.setKeyPacker(membs -> {
            StringBuilder sb = new StringBuilder();
            crossDimensions.forEach(dim -> {
                if (membs.get(dim) != null) {
                    sb.append(dim).append('|').append(membs.get(dim)).append(";");
                }
            });
            return sb.toString();
        });

        // 动态/固定模板设置reportId和templateId
        if (Sets.newHashSet(TemplateTypeEnum.DYNA.getType(), TemplateTypeEnum.FIX.getType()).contains(plugin.getTemplateModel().getTemplateType())) {
            ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
            Object reportId = reportTabInfo.getReportId();
            // A missing report id becomes 0 before conversion.
            if(reportId==null){
                reportId=0L;
            }
            queryStatusCommandInfo.setReportId(LongUtil.toLong(reportId));
            queryStatusCommandInfo.setTemplateId(LongUtil.toLong(reportTabInfo.getTemplateId()));

            // 增加固定区域锁定
            addCommonDimensions(queryStatusCommandInfo);
        }
        return queryStatusCommandInfo;
    }

    /**
     * Stores the full member map first, so the period stays available through getAllDim2Membs.
     * When needed, it then moves the period from the fixed map into fixDim2RCMembs. Both maps are
     * mutated in place.
     */
    private void moveCommonDim2RC(Map<String, String> dim2Membs, Map<String, String> fixDim2RCMembs, DimMoveRCModel dimMoveRCModel) {
        dimMoveRCModel.putAllDim2Membs(dim2Membs);
        if (dimMoveRCModel.isNeedPutPeriodInRC()) {
            fixDim2RCMembs.put(DimTypesEnum.PERIOD.getNumber(), dim2Membs.remove(DimTypesEnum.PERIOD.getNumber()));
        }
        dimMoveRCModel.putDim2Membs(dim2Membs);
        dimMoveRCModel.putFixDim2RCMembs(fixDim2RCMembs);
    }

    /**
     * Decides whether the period is handled as a row/column dimension. That requires CM056 entries
     * for the model, a point of view holding a period but no year, and some area's row or column
     * domain with a year member whose original number is "LastYear". Example: period in the page
     * and a LastYear member on the rows gives true.
     */
    private DimMoveRCModel getDimMoveRCModel(Map<String, String> dim2Membs) {
        DimMoveRCModel dimMoveRCModel = new DimMoveRCModel();
        boolean isPeriodInPV = false;
        boolean isfyInPV = false;
        for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
            if (DimTypesEnum.YEAR.getNumber().equals(entry.getKey())) {
                isfyInPV = true;
                continue;
            }
            if (DimTypesEnum.PERIOD.getNumber().equals(entry.getKey())) {
                isPeriodInPV = true;
                continue;
            }
        }
        List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
        MultiAreaPositionsManager spreadmanager = plugin.getSpreadModel().getAreaManager();
        boolean isLastYearInRC = false;
        if (!pyVos.isEmpty()) {
            for (PositionInfo pos : spreadmanager.getPostionInfoSet()) {
                // The test does not depend on pos, so when it fails every position is skipped; the
                // breaks leave the position loop at the first LastYear found.
                if (!isfyInPV && isPeriodInPV) {
                    if (spreadmanager.getRowDimDoman(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
                        for (IDimMember member : spreadmanager.getRowDimDoman(pos).getAllMembers()) {
                            if ("LastYear".equals(((DimMember) member).getOriNumber())) {
                                isLastYearInRC = true;
                                break;
                            }
                        }
                        if (isLastYearInRC) {
                            break;
                        }
                    }
                    if (spreadmanager.getColDimDomain(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
                        for (IDimMember member : spreadmanager.getColDimDomain(pos).getAllMembers()) {
                            if ("LastYear".equals(((DimMember) member).getOriNumber())) {
                                isLastYearInRC = true;
                                break;
                            }
                        }
                        if (isLastYearInRC) {
                            break;
                        }
                    }
                }

            }
        }
        dimMoveRCModel.setNeedPutPeriodInRC(isLastYearInRC);
        return dimMoveRCModel;
    }

    /**
     * 将固定区域信息添加至锁定状态中
     *
     * @param queryStatusCommandInfo 锁定状态信息
     */
    public void addCommonDimensions(QueryStatusCommandInfo queryStatusCommandInfo) {
        String commonFilterDimensionInfo = plugin.getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            String dimNumber = "";
            // Each value must be a JSON object carrying "number" and "id"; any other value type
            // fails this cast.
            JSONObject item = (JSONObject) entry.getValue();
            String key = entry.getKey();
            String memNumber = item.getString("number");
            Long id = item.getLong("id");
            switch (key) {
                case "bcm_fymembertree":
                    dimNumber = DimTypesEnum.YEAR.getNumber();
                    break;
                case "bcm_periodmembertree":
                    dimNumber = DimTypesEnum.PERIOD.getNumber();
                    break;
                case "bcm_entitymembertree":
                    IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(plugin.getModelNumber(), id);
                    if (numberTreeNode.getParent() != null) {
                        memNumber = numberTreeNode.getParent().getNumber() + "_" + numberTreeNode.getNumber();
                    }
                    dimNumber = DimTypesEnum.ENTITY.getNumber();
                    break;
                case "bcm_currencymembertree":
                    dimNumber = DimTypesEnum.CURRENCY.getNumber();
                    break;
                case "bcm_scenemembertree":
                    dimNumber = DimTypesEnum.SCENARIO.getNumber();
                    break;
                default:
                    break;
            }
            queryStatusCommandInfo.addCommonDims(dimNumber, id, memNumber);
        }
    }


    /**
     * Returns the dimension list of the template's common area range, with the period appended
     * when it was moved into rows/columns; without a common area the list is empty.
     */
    private List<String> getcrossDimensionNumber(DimMoveRCModel dimMoveRCModel) {
        Pair<AreaRangeEntry, List<String>> pair = kd.fi.bcm.formplugin.util.TemplateUtil
                .getCommonAreaRangeEntry(plugin.getTemplateModel());
        if (pair != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
            pair.p2.add(DimTypesEnum.PERIOD.getNumber());
        }
        return pair == null ? new ArrayList<>(16) : pair.p2;
    }

    /**
     * Returns one data cell's member numbers in crossDimensions order, with null where the cell
     * has no member for a dimension; non-data cells give an empty list. On a redirect pass, a
     * marked cell's members are replaced by their targets from the model-wide table cached under
     * "assoMembInModel".
     */
    private List<String> getCrossMembersByCell(Cell cell, List<String> crossDimensions, boolean isNeedRedirect, DimMoveRCModel dimMoveRCModel) {
        List<String> rowOrColDimNumber = new ArrayList<>(16);
        if (cell.isMdDataDomain()) {
            Map<String, String> map = new HashMap<>(16);
            Recorder<Boolean> isLastYear = new Recorder<Boolean>(false);
            Predicate<DimMember> testLastYear = (DimMember c) -> DimTypesEnum.YEAR.getNumber().equals(c.getDimension().getNumber()) && "LastYear".equals(c.getOriNumber());
            if (isNeedRedirect && cell.hasReactMember()) {
                Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber()));
                cell.getMemberFromUserObject().forEach(iDimMember -> {
                    if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
                        map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                    } else {
                        map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
                    }
                    if (testLastYear.test((DimMember) iDimMember)) {
                        isLastYear.setRecord(true);
                    }
                });
            } else {
                cell.getMemberFromUserObject().forEach(iDimMember -> {
                    map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                    if (testLastYear.test((DimMember) iDimMember)) {
                        isLastYear.setRecord(true);
                    }
                });
            }
            // The period comes from the full point-of-view map saved by moveCommonDim2RC, because
            // it was removed from the fixed members.
            if (!map.containsKey(DimTypesEnum.PERIOD.getNumber()) && dimMoveRCModel.isNeedPutPeriodInRC()) {
                map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
            }
            do {
                if (!dimMoveRCModel.isNeedPutPeriodInRC() || !isLastYear.getRecord()) {
                    break;
                }
                // 上年成员按CM056配置替换为对应的转换期间
                List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
                for (SamePeriodLastYearVo pyVo : pyVos) {
                    if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber())) && pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
                        map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
                        break;
                    }
                }

            } while (false);
            crossDimensions.forEach(dimNumber -> rowOrColDimNumber.add(map.get(dimNumber)));
        }
        return rowOrColDimNumber;
    }

    /**
     * Adds a lock rectangle to cellsMap for each data cell in range whose key is in statusMap,
     * skipping cells already present. It returns every value in cellsMap, template locks included.
     * An empty statusMap returns just the existing entries.
     */
    private List<Map<String, Object>> lockCell(Map<String, StatusResult> statusMap, Sheet sheet, Map<String, Map<String, Object>> cellsMap, List<String> crossDimensions, boolean isNeedRedirect) {
        if (!statusMap.isEmpty()) {
            sheet.iteratorRangeCells(rangeModel, cell -> {
                if (cell.isMdDataDomain()) {
                    List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                    if (!memberFromUserObject.isEmpty()) {
                        String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
                        // Marked cells on a redirect pass build their key inline from mapped
                        // members; this path skips the period fill and LastYear rewrite done in
                        // getCrossMemberKey.
                        if (isNeedRedirect && cell.hasReactMember()) {
                            Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber()));
                            StringBuilder stringBuilder = new StringBuilder();
                            Map<String, String> map = new HashMap<>(16);
                            memberFromUserObject.forEach(iDimMember -> {
                                if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
                                    map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
                                } else {
                                    map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
                                }
                            });
                            crossDimensions.forEach(dimNumber -> stringBuilder.append(dimNumber).append('|').append(map.get(dimNumber)).append(";"));
                            String crossMemberKey = stringBuilder.toString();
                            if (statusMap.containsKey(crossMemberKey)) {
                                if (!cellsMap.containsKey(keyMap)) {
                                    cellsMap.putAll(createLockMap(cell));
                                }
                            }
                        } else {
                            String crossMemberKey = getCrossMemberKey(memberFromUserObject, crossDimensions);
                            if (statusMap.containsKey(crossMemberKey)) {
                                if (!cellsMap.containsKey(keyMap)) {
                                    cellsMap.putAll(createLockMap(cell));
                                }
                            }
                        }

                    }
                }
            });

        }
        if (cellsMap.values().isEmpty()) {
            return new ArrayList<>(16);
        }
        return cellsMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns the first matching lock reason, in this order: template lock flag or a double click
     * on a template not saved by dimension; read-only template; LastYear/LastPeriod member without
     * both year and period in the page view. Then come business status, extended-area status, and
     * a committed or completed report. It returns empty when none applies.
     */
    public String getLockMsg(Cell cell, boolean isNoPerm, boolean isDoubleClick, List<Integer> lockTypes) {

        String lockMsg = "";
        if (cell.getUserObject("locked", false) || (isDoubleClick && !plugin.getTemplateModel().isSaveByDim())) {
            return ResManager.loadKDString("模板内设置锁定。", "ReportStyleHandle_3", "fi-bcm-formplugin");
        }
        // 只读模板
        if (isOnlyReadTempStatus()) {
            return ResManager.loadKDString("只读状态锁定。", "ReportStyleHandle_2", "fi-bcm-formplugin");
        }
        if (cell.isMdDataDomain()) {
            Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
            boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber()) || !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
            if (isNeedCheck && hasSpecialMember(cell)) {
                lockMsg = ResManager.loadKDString("特殊财年期间上年上期锁定。", "ReportStyleHandle_5", "fi-bcm-formplugin");
            }
            if (StringUtils.isEmpty(lockMsg)) {
                QueryStatusCommandInfo commandInfo = this.initQueryStatusCommandInfo(cell, isNoPerm, false);
                if (lockTypes != null) {
                    commandInfo.setBizStatusQueryTypes(lockTypes);
                }
                BizStatusContext statusContext = new BizStatusContext(commandInfo);
                Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
                if (!statusMap.isEmpty()) {
                    // Only the first entry's status code is used, so with several results the
                    // message depends on map iteration order.
                    int statusCode = statusMap.values().iterator().next().getStatusCode();
                    lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
                }
            }
        }
        // The extended-area check runs only for a cell inside an area position that has extend
        // info, and only while no message has been found.
        PositionInfo pos = plugin.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
        if (pos != null && pos.getExtendInfo() != null && StringUtils.isEmpty(lockMsg)) {
            QueryStatusCommandInfo commandInfo = this.initQueryStatusCommandInfo(cell, isNoPerm, false);
            commandInfo.setBizStatusQueryTypes(EXTReportStyleHandle.types);
            BizStatusContext statusContext = new BizStatusContext(commandInfo);
            Map<String, StatusResult> statusMap = BizStatusServer.queryExtStatus(statusContext);
            if (!statusMap.isEmpty()) {
                int statusCode = statusMap.values().iterator().next().getStatusCode();
                lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
            }
        }
        if (StringUtils.isNotEmpty(lockMsg)) {
            return lockMsg;
        }
        if (isCommitOrCompleteForReport()) {
            return ResManager.loadKDString("报表状态控制锁定。", "ReportStyleHandle_4", "fi-bcm-formplugin");
        }
        return lockMsg;
    }

    /**
     * True when the current tab's template row in bcm_templateentity has isonlyread equal to "1".
     */
    private boolean isOnlyReadTempStatus() {
        ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
        Long templateId = LongUtil.toLong(reportTabInfo.getTemplateId());
        QFilter templateFilter = new QFilter("id", "=", templateId);
        templateFilter.and("isonlyread", "=", "1");
        return QueryServiceHelper.exists("bcm_templateentity", templateFilter.toArray());
    }

    /**
     * False when the tab has no report id or the id equals the Long 0. Otherwise true when the
     * report row in bcm_reportentity has a committed or completed status.
     */
    public boolean isCommitOrCompleteForReport() {
        ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        if (reportId == null || reportId.equals(0L)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
        filter.and("reportstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
        return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
    }
}
