package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
    BeforeF7SelectListener {

    private static final String TASKTREE = "tasktree";
    private static final String R = "r";
    private static final String C = "c";
    private static final String V = "v";
    protected static final String DELEXTS = "delExts";

    protected ReportCacheService cacheService;

    private ReportTabManager manager;

    /**
     * 当前选中的tab
     */
    private ReportTabModel currTabModel;

    /**
     * 实体是否末级节点Map
     */
    private Map<Long, Boolean> entityIsLeafMap;

    protected static final String REPORT_TAB = "reporttab";

    private boolean isMockCreateNewData = false;

    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";

    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;

    protected static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";
    private static final String CLOSECACHEKEY = "confirmsave_tabkey";
    protected static final String tabkey_selected = "tabkey_selected";
    private static final String CMDNAMEKEY = "closeTab";
    private static final String CMDNAMEKEYS = "closeTabs";

    public static final String IS_MODIFY = "is_modify";
    private boolean inAllClean;
    private static final String NOTICE_ALLCLEAN = "notice_allclean";
    protected static final String VARDIM = "vardimension";

    public static final String CHK_MARK_CELL = "chkMarkCell";
    protected static final String callback_change_confirm = "change_confirm";
    protected static final String callback_change_confirm_refresh = "change_confirm_refresh";
    protected static final String callback_chkcheck_confirm = "chkcheck_confirm";
    private static final String MODEL = "model";
    private static final String SHOW_MORE = "show_more";
    private static final String SHOW_LESS = "show_less";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String OPNAME = "opName";
    private static final String ISHIDEFLOATTEXT = "isHideText";
    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";
    private static final String SUCCUNUMS = "succnums";
    private static final String FAILNUMS = "failnums";
    private static final String TIPNUMS = "tipnums";
    private boolean unnum = false;
    private boolean overlimit = false;
    /**
     * Read once when the plugin instance is created; later changes to the global parameter are not
     * seen by this instance.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    private List<Cell> needToClearCell = new ArrayList<>();
    private Map<String, Set<String>> inScopeMember;
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    protected int currencyScale = 2;
    private List<Object> isShowTip = new ArrayList<>();
    private List<Integer> updateenumindex;
    private static String[] entityNums = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree",
        "bcm_currencymembertree", "bcm_periodmembertree"};
    private static DimTypesEnum[] CHECKDIMTYPS = {DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
        DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
    public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";
    public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";
    private boolean isTip = true;
    private List<String> dimensionsList = new ArrayList<>();
    private List<String> rowAndCellList = new ArrayList<>();
    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";
    private AppCacheMutexRequestService appCacheMutexRequestService;
    private boolean isSyncSaveUpdate = false;
    private static final String PERMRCKEYS = "rcPerms";
    private String filterDimensinInfo = null;
    protected long modelId = 0L;
    private boolean iscallStyle = false;
    public static final String NOTSAVE = "notSave";
    protected boolean checkRep;
    private boolean isNewDisplayStyle = false;
    public static List<Integer> lockTypes = new ArrayList<>(16);
    private boolean hascheck;
    private JSONObject defaultDimInfo;
    private boolean isForConvert = false;
    private String parentCurrency;
    private List<String> pathNodes;
    private boolean isCacheSpreadModel = false;

    static {
        // Status codes gathered once at class load and shared by every instance through the public
        // static list.
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
    }

    /**
     * Builds the lock key from the entity, template id, scenario, year, period and currency
     * numbers joined by commas, for example "ORG1,1001,ACT,FY1,M01,CNY". A missing dimension in
     * the map throws a NullPointerException on toString.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // "EC" is replaced by the entity's own currency number, so a report opened with EC and one
        // opened with that explicit currency produce the same key.
        if ("EC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year,
                Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency);
    }

    protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
        if (appCacheMutexRequestService == null) {
            appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
        }
        return appCacheMutexRequestService;
    }

    /**
     * Releases the previously held key before requesting the new one, so switching dimensions does
     * not leave the old combination held by this page.
     */
    protected void mutexControl() {
        if (isView()) {
            return;
        }
        if (!this.isNeedMutexLock()) {
            return;
        }
        releaseOldMutexLock();

        String mutexKey = getMutexKey();
        boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);
        lockToolbar(success);
        // Recorded even when the request failed, so the next release targets the key of the latest
        // request.
        this.setLocalMutexKey(mutexKey);
    }

    /**
     * Keyed by page id plus template number in the main view's page cache, so each report page and
     * template pair keeps its own last key.
     */
    protected void setLocalMutexKey(String mutexKey) {
        getView().getMainView().getPageCache().put(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
    }

    protected String getLocalMutexKey() {
        return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    protected boolean isSortByEntity() {
        return false;
    }

    /**
     * All three must hold: global parameter P001 on, a non-empty "mutexisolation" custom param,
     * and a main view to hold the page cache.
     */
    protected boolean isNeedMutexLock() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(this.getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(this.getView().getMainView());
    }

    protected void releaseOldMutexLock() {
        if (!isNeedMutexLock())
            return;

        // On the first call no key has been stored yet, so the stored value passed here can be
        // null.
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
    }

    /**
     * Asks for confirmation only when the app-cache lock map already contains the current key. The
     * answer is handled by the confirm callback with id "forceReleaseMutex".
     */
    public void forceReleaseMutex() {
        if (!isNeedMutexLock())
            return;
        @SuppressWarnings("unchecked")
        Map<String, String> mutexCache = (Map<String, String>) AppCacheServiceHelper.get(this.getMutexCacheKey(), Map.class);
        boolean isOccupied = mutexCache != null && mutexCache.containsKey(this.getMutexKey());
        if (isOccupied) {
            getView().showConfirm(
                ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    protected String getMutexCacheKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /**
     * 锁定工具栏按钮，由子类实现
     *
     * @param success 是否成功获取互斥锁
     */
    protected void lockToolbar(boolean success) {

    }

    /**
     * Frees this page's lock when the page is released, so the combination does not stay held
     * after close.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.releaseOldMutexLock();
    }

    @Override
    public void initialize() {
        super.initialize();
        this.bindCtrlMapping();
        // Created after super.initialize(), once the page cache is available.
        this.cacheService = new ReportCacheService(this.getPageCache());
    }

    /**
     * CHK_MARK_CELL holds "row@col", for example "5@3". The tag is cleared unless the given cell
     * is that same position, and a null cell always clears it.
     */
    private void clearCellMark4Chk(Cell cell) {
        if (getPageCache().get(CHK_MARK_CELL) != null) {
            String[] split = getPageCache().get(CHK_MARK_CELL).split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            if (cell == null || cell.getRow() != row || cell.getCol() != col) {
                List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
                SpreadClientInvoker.invokeMethod((IClientViewProxy) getView().getService(IClientViewProxy.class), "setCellTag", "report", markRedPoints);
                getPageCache().remove(CHK_MARK_CELL);
            } else {
                return;
            }
        }
    }

    protected boolean isCsl() {
        return false;
    }

    protected boolean isCSTE() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "cste".equals(type.toString());
        }
        else {
            return false;
        }
    }

    /**
     * "cste" is always normal, "rpt" only for a leaf entity, and anything else, including no
     * param, is not.
     */
    protected boolean isNormal() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            if ("cste".equals(type.toString())) {
                return true;
            }
            else if ("rpt".equals(type.toString())) {
                return isLeafNodeOfEntity();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * 仅查看模式
     */
    protected boolean isView() {
		// Compared as a string, so only a value whose text is exactly "true" enables view-only
		// mode.
		return  "true".equals(getView().getFormShowParameter().getCustomParam("isonlyquery"));
	}

    /**
     * 是否是数据来源场景
     */
    protected boolean isSource() {
        // Presence alone decides; any non-null value counts.
        return getFormCustomParam("issource") != null;
    }

    protected boolean isNewTab() {
        // Presence alone decides; any non-null value counts.
        return getFormCustomParam("isewtap") != null;
    }

    protected boolean isCWPPortProcess() {
        // Memoised in ThreadCache under a fixed key, so repeated calls in the same thread reuse
        // the first result even if the filter changes. Adjust mode passes a null org.
        boolean cwpComb = (Boolean) ThreadCache.get("isCWPPortProcess", () -> {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
            String org = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            return LockSheetLogic.checkCWP(getModelId(), process, audittrail, isAdjust() ? null : org);
        });
        // True either from the CWP check or when the form itself is bcm_cwpportproces.
        return cwpComb || "bcm_cwpportproces".equals(getView().getFormShowParameter().getFormId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "toolbarap1");
        addClickListeners("taskcomplete", "taskcancelcomplete");
        // Show more/less buttons are wired only in the new display style.
        if (isNewDisplayStyle()) {
            addClickListeners(SHOW_MORE, SHOW_LESS);
        }
        Tab reporttab = this.getControl(REPORT_TAB);

        // Forms without a report tab control skip tab selection handling.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        this.initSpreadListener();

    }

    /**
     * Before-handlers can cancel an action. Row and column add/remove pass checkRowColCanDeal
     * first and reach invokeAddOrRemove only if not cancelled.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> invokeUpdateFormula(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> beforeUpdateMultiValue(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> beforeUpdateValue(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> checkRowColCanDeal(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> afterUpdateValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> afterUpdateMultiValue(e));
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);
    }

    /**
     * Skips the work when there is no entity or no report tab is selected. The cell is taken from
     * the selection's start row and column.
     */
    protected void invokeCellSelect(NotifyEvent e) {
        if (noEntity()) {
            return;
        }
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        setReportStausBar(e);
        // The note check runs only for cells without the "needseq" marker.
        if (cell.getUserObject("needseq") == null) {
            chkNote(e);
        }
        checkAndSendMsgToAnalysisHelper();
    }

    /**
     * Locked data-domain cells reject a formula: the client cell's formula is reset to null and
     * the event is cancelled, so the later float-area step and any after-handlers are skipped.
     * setModified(true) at the end still runs in that case.
     */
    protected void invokeUpdateFormula(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        Object locked = cell.getUserObject().get("locked");
        if (cell.isMdDataDomain() && cell.getUserObject().containsKey("locked") && locked != null
            && Boolean.parseBoolean(locked.toString())) {
            getView().showTipNotification(
                ResManager.loadKDString("数据填报区域不可设置公式！", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            Map<String, Object> formula = new HashMap<>(3);
            formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
            formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
            formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", Lists.newArrayList(formula));
            e.setCancel(true);
        }
        // 浮动区域首行（列）单元格的公式变更时，清除该行（列）整段的公式
        if (!e.isCancel() && e.getParam() == null) {
            SpreadManager spreadModel = getSpreadModel();
            PositionInfo posInfo = spreadModel.getInAreaPositionByRow(cell.getRow(), cell.getCol());
            if (posInfo != null) {
                BasePointInfo baseInfo = posInfo.getBasePoint(cell);
                if (baseInfo != null) {
                    RangeModel rangeModel = new RangeModel(baseInfo.getDynaRange());
                    boolean directHoriz = baseInfo.isDirectHoriz();
                    boolean isFirstIndex = directHoriz ? rangeModel.getX_start() == cell.getCol()
                        : rangeModel.getY_start() == cell.getRow();
                    int index = directHoriz ? cell.getRow() : cell.getCol();
                    if (isFirstIndex) {
                        Map<Integer, String> originFormulaByCellPosition = baseInfo.getOriginFormulaByCellPosition();
                        originFormulaByCellPosition.remove(index);
                        int startIndex = directHoriz ? rangeModel.getX_start() : rangeModel.getY_start();
                        int endIndex = directHoriz ? rangeModel.getX_end() : rangeModel.getY_end();
                        RangeModel loopRange = directHoriz ? new RangeModel(startIndex, endIndex, index, index)
                            : new RangeModel(index, index, startIndex, endIndex);
                        List<Map<String, Object>> features = new ArrayList<>(16);
                        // Each cleared cell is nulled in the server model and also queued for the
                        // client, so both sides stay in step after the single
                        // invokeSetFormulaMethod call.
                        spreadModel.getBook().getSheet(0).iteratorRangeCells(loopRange, c -> {
                            c.setFormula(null);
                            Map<String, Object> cellFormula = new HashMap<>(3);
                            cellFormula.put(SpreadProperties.SetFormulaMethod.R.k(), c.getRow());
                            cellFormula.put(SpreadProperties.SetFormulaMethod.C.k(), c.getCol());
                            cellFormula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                            features.add(cellFormula);
                        });
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", features);
                    }
                }
            }
        }
        setModified(true);
    }

    /**
     * Gathers member numbers from changed cells outside the data domain, ignoring those whose
     * formula is Excel-only.
     */
    protected void afterUpdateMultiValue(NotifyEvent e) {
        List<String> numbers = new ArrayList<>(16);
        getEffectiveSheet().iteratorCells(c -> {
            if (!c.isMdDataDomain() && c.isChangeVal()
                && (!c.hasFormula() || !TempFormulaUtil.checkIsOnlyExcel(c.getFormula()))
                && c.getMemberFromUserObject() != null) {
                for (IDimMember m : c.getMemberFromUserObject()) {
                    if (m != null) {
                        numbers.add(m.getNumber());
                    }
                }
            }
        });
        // Float styling applies only when the template saves by dimension, a float position exists
        // and at least one member was collected.
        if (getTemplateModel().isSaveByDim()
            && getSpreadModel().getAreaManager().getPostionInfoSet().stream().anyMatch(ps -> ps.isFloatPosition())
            && !numbers.isEmpty()) {
            List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource()).getValues();
            List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),
                linkedHashMaps.stream().collect(Collectors.toList()));
            // Ranges are collected into a set first, so a range hit by several commands is styled
            // once.
            for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
                controlFloatStyle(numbers, rangeModel);
            }
        }
    }

}
