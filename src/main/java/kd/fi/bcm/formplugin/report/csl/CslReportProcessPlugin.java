/*
 * Drives the consolidated report processing page: it reacts to toolbar clicks, tab switches and
 * dimension changes, and keeps the client spread sheet, the cached spread model and the OLAP data
 * in step. Saving goes either straight to the parent save or, when the audit trail resolves to
 * ATTotal in consolidated mode, through a client round trip that ends in actionSaveSpreadJson.
 * After a save at the CSTE process with the EntityInput audit trail, it copies ATTotal data
 * forward to IRpt and resets the translation status. Quick table adjustment gathers the selected
 * cells' dimension combinations, validates them and hands them to a modal form. Those results come
 * back through closedCallBack, as do scheme collection and the merge dialogs. Edit rights use a
 * mutex key stored per tab in the main view's page cache. Several entry points bracket their work
 * with BcmDLockUtil open-report locks, which forcePushCache releases.
 */
package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.DynamicUtils;
import org.apache.commons.collections.CollectionUtils;

/**
 * 合并报表数据填报插件
 *
 * Consolidated-report form plugin: guards single-report collection with several business checks,
 * and after saving at the CSTE input node runs the audit trail and resets translation status.
 *
 *  合并调整和报表录入
 *
 * Consolidated report processing page: handles per-tab edit locks, the PC check, context menus,
 * the analysis helper and locking of formula cells.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {
    private static final String TXT = "txt";

    private static final String NUMBER = "number";

    private static final String NUMBER_UNLEAF = "number_unleaf";

    private static final String OLD_DATA = "oldData";

    private static final String READYTOSELECT = "readytoselect";

    private static final String BTN_SCHEMECOLLECT = "btn_schemecollect";

    private static final String BTN_COLLECT = "btn_collect";

    // 是否隐藏浮动文本和空/0
    private static final String ISHIDEFLOATTEXT = "isHideText";

    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    /**
     * Currency numbers that are not concrete currencies; dealCurrencyByProcess swaps any of them
     * for the number that TransMemberUtil resolves for the current organisation and process.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");

    /**
     * Rewrites the Currency entry of the given map in place, and only when Currency, Entity and
     * Process are all present and the currency is PC, EC or DC. For example, {Currency: EC,
     * Process: EIRpt, Entity: …} gets Currency replaced by p2 of the resolved pair. Any other
     * currency number is left untouched.
     */
    private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
        if (commonMemberMap.containsKey("Currency") && commonMemberMap.containsKey("Entity") && commonMemberMap.containsKey("Process")) {
            String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            if (SYSCURRENCY.contains(curNum)) {
                // The cast unboxes p1 of the current org info, so that value must be a non-null
                // Long.
                long orgId = (long) this.getCurrentOrgInfo().p1;
                long modelId = getModelId();
                String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                // Zero is passed for both the year and the period id, so the resolution here is
                // not tied to a particular year or period.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
            }

        }
    }

    // 可调整过程
    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt");

    // 不可调整变动类型
    private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");

    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";

    private static final String EXTROWPKID = "extrowpkid";

    private static final String EXT_MODEL_NUMBER = "extModelNumber";

    private static final String EXT_COLS = "extModelExtColsNumber";

    // 浮动报表每页条数
    private static final String FLOATPAGESIZE = "floatpagesize";

    // tab选中的key
    private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";

    // 是否触发tab的选择事件
    private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";

    /**
     * Same text as the literal "pageCache_locked" that requestMutex sets when another holder owns
     * the mutex; releaseOldMutexLock and releaseAllMutex release nothing while it is set.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";

    /**
     * Suffix of the main-view page cache key that holds a tab's current mutex key; the full key is
     * page id + template or org number + this suffix.
     */
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    /**
     * Toolbar items that initBtnState hides first, before it shows either the rpt set or the cs
     * set, so anything absent from the chosen set stays hidden.
     */
    private static final String[] all = {"btn_mergesum", "btn_mergeext", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_selectdynaitem",
            "btn_postil", "btn_dataunit", "query_export", "btn_more_normal", "btn_calculate", "btn_modify", "btn_offset", "btn_refresh", "btn_more"};

    /**
     * Buttons shown on the plain report page, which applies when neither isCsl nor isCSTE holds.
     */
    private static final String[] rpt = {"btn_mergesum", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_datacollect", "btn_selectdynaitem",
            "btn_postil", "btn_dataunit", "btn_more_normal", "btn_refresh", "btn_viewversioindata"};

    /**
     * Buttons shown in consolidated mode or at the CSTE process.
     */
    private static final String[] cs = {"btn_mergesum", "btn_mergeext", "btn_save", "btn_offset", "btn_refresh", "btn_more", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_viewversioindata"};

    /**
     * When the page Process is one of these, tableAdjust passes isAdj=true to the adjustment form.
     */
    private static final List<String> ADJ_PROCESS = Arrays.asList("ERpt", "Rpt");//调整过程成员

    /**
     * Reverses lockCalculate on the selected range. It removes the lockFormula mark from every
     * selected cell that has one and reports no lock message, caches the model, refreshes the
     * status bar, and logs the affected cell addresses.
     */
    public void unLockCalculate() {
        checkPerm("unlockcalculate");
        SelectCell lockFormulaCell = getLockFormulaCell();
        List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
        // A null list means getLockFormulaCell found no unlockable cell, so a tip is shown and
        // nothing changes.
        if (lockFormulaCells == null) {
            getView().showTipNotification(ResManager.loadKDString("无可解锁公式取数的单元格。", "AbstractMultiReportPlugin_242", "fi-bcm-formplugin"));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = lockFormulaCells.size();
        // flag is the index of the last cell, so the separator goes between items only; cells A1,
        // B1 and C1 produce "A1|B1|C1".
        int flag = size - 1;
        for (int i = 0; i < size; i++) {
            Cell cell = lockFormulaCells.get(i);
            cell.removeUserObject("lockFormula");
            sb.append(cell.getExcelAxis());
            if (i != flag) {
                sb.append("|");
            }

        }
        // The removed marks live on Cell objects of the spread model, so the model is cached again
        // here for later requests to see the change.
        cacheSpreadModel();
        setReportStausBar(null);
        getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "AbstractMultiReportPlugin_244", "fi-bcm-formplugin"));
        saveOpLog(ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin"), ResManager.loadKDString("%1s,%2s,%3s,%4s 解锁单元格:%5s", "CslReportProcessPlugin_32", "fi-bcm-formplugin"), sb);
    }

    /**
     * Fills the op template with year, period and org numbers from the current report, the
     * template name and the cell list, in that order, and writes the result to the operation log
     * under opKey.
     */
    private void saveOpLog(String opKey, String op, StringBuilder sb) {
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        writeLog(opKey, (String.format(op, yearNum, periodNum, orgNum, template.getName(), sb)));
    }

    /**
     * Opens the quick table adjustment form for the selected cells. The steps are: mark locked
     * cells, gather common members, split the selected cells into float and non-float
     * combinations, check the audit trail, process and change type, resolve associated storage
     * members, filter out cells that cannot be adjusted, and pass what remains to
     * bcm_tableadjustment, or to bcm_tableadjustment_exten for extended rows. When a single cell
     * is selected, most failed checks show an error or throw; in a larger range the failing cells
     * are dropped without a message.
     */
    public void tableAdjust() {
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(); //存放扩展模型number和扩展列number
        SpreadSelector selector = getSpreadSelector();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        // isOne changes every later check from silently filtering a cell to reporting an error
        // about it.
        boolean isOne = (startCol == endCol && startRow == endRow);
        for (int i = startRow; i < endRow + 1; i++) {
            for (int j = startCol; j < endCol + 1; j++) {
                Cell cell = getEffectiveSheet().getCell(i, j);
                // For a multi-cell range, a cell accepted by checkAndTipCellLock is tagged
                // canTableAdjust; getSelectCellDim then removes the tag and leaves that cell out
                // of the selection. For a single cell the method stops here.
                if (checkAndTipCellLock(cell, isOne, true)) {
                    if (isOne) {
                        return;
                    }
                    cell.setUserObject("canTableAdjust", "1");
                }
            }
        }
        Map<String, String> commonMemberMap = new HashMap<>(16);//公用维度组合
        // Page-domain and viewpoint-domain members are put into one map keyed by dimension number,
        // and viewpoint entries overwrite page entries for the same dimension.
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        boolean isAdj = ADJ_PROCESS.contains(commonMemberMap.get("Process"));//是否是调整过程
        // isMyCompany holds only when MyCompany sits in the common filter with the member
        // MyCompany itself; only then does getSelectCellDim split cells by float area.
        boolean isMyCompany = commonMemberMap.containsKey("MyCompany") && "MyCompany".equals(commonMemberMap.get("MyCompany"));
        // p1 holds float-area cells that carry their own resolved MyCompany, and p2 holds all
        // other selected cells, fixed or extended.
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
        // Float cells and fixed cells cannot be adjusted together in this MyCompany mode, so a
        // mixed selection is rejected.
        if (!result.p1.isEmpty() && !result.p2.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("目前我方组织成员在页面维不支持固定区域和浮动区域同时执行快捷表式调整。", "AbstractMultiReportPlugin_253", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, String>> selectDimCell = result.p2;
        // Whether the selection is extended data is judged from the first collected map alone; an
        // empty list yields an empty map and therefore false.
        boolean isExtCell = selectDimCell.stream().findFirst().orElseGet(HashMap::new).containsKey("extrowpkid");
        boolean leafNodeOfEntity = isLeafNodeOfEntity();
        // Extended data is adjustable only at a leaf entity; at a consolidation node the method
        // stops with an error.
        if (!leafNodeOfEntity && isExtCell) {
            getView().showErrorNotification(ResManager.loadKDString("目前拓展数据暂不支持在合并节点执行快捷表式调整。", "AbstractMultiReportPlugin_234", "fi-bcm-formplugin"));
            return;
        }
        if (isExtCell) {
            // Extended rows whose extrowpkid is "0" are dropped; if a single selected cell leaves
            // nothing, the user gets the non-detail storage error.
            selectDimCell = selectDimCell.stream().filter(map -> map.containsKey("extrowpkid") && !"0".equals(map.get("extrowpkid"))).collect(Collectors.toList());
            if (isOne && (selectDimCell.isEmpty())) {
                getView().showErrorNotification(ResManager.loadKDString("拓展数据非明细存储数据，不可表式调整。", "AbstractMultiReportPlugin_254", "fi-bcm-formplugin"));
                return;
            }
        }

        //检查审计线索维度成员是否有数据来源为表式调整的
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        Long adjeId = MemberReader.findMemberByNumber(this.getModelNumber(), "AuditTrail", "ADJE").getId();
        qfBuilder.add("parent", "=", adjeId);
        qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
        if (!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())) {
            getView().showErrorNotification(ResManager.loadKDString("缺失数据来源为表式调整的审计线索成员，不可表式调整。", "AbstractMultiReportPlugin_260", "fi-bcm-formplugin"));
            return;
        }

        String cube = getModelNumber();//体系编码
        // The association table of the model is computed once per thread and model number and
        // reused through ThreadCache.
        Table<String, String, String> allAssoMembers = ThreadCache.get("assoMembInModel" + cube, () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        // Common members are replaced by their associated storage members. A page-level MyCompany
        // mapped to $Cur keeps its own number, and one mapped to $ECur takes the Entity member,
        // when Entity is in the map.
        if (!selectDimCell.isEmpty()) {
            for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
                String dim = entry.getKey();
                String member = entry.getValue();

                if (allAssoMembers.contains(entry.getKey(), member)) {
                    String assoMember = allAssoMembers.get(dim, member);
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)) {
                        if ("$Cur".equals(assoMember)) {
                            assoMember = member;
                        } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
                            assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
                        }
                    }
                    entry.setValue(assoMember);
                }
            }
        }
        // A dimension missing from the common map lies on rows or columns, so its members are
        // checked per cell in yearAndPeriodAndProcessCheck instead of here.
        boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
        boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
        boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
        // When Process is a page-level member, it must be EIRpt, ERpt, IRpt or Rpt for anything to
        // proceed.
        if (!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process"))) {
            getView().showErrorNotification(ResManager.loadKDString("过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_261", "fi-bcm-formplugin"));
            return;
        }
        //变动类型不能是BFLY
        if (CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))) {
            getView().showErrorNotification(ResManager.loadKDString("变动类型是BFLY，不可表式调整。", "AbstractMultiReportPlugin_232", "fi-bcm-formplugin"));
            return;
        }
        // Filled by checkDimMemCanSave with the names of the members it resolves, then serialized
        // into the form parameters.
        Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
        Map<DimTypesEnum, Object> commonParamNumber = getCurrentReportCommonParam("number");
        // Float cells already carry MyCompany resolved per float area, so the page-level MyCompany
        // is removed before they join the list; otherwise the common value would override theirs
        // on the form side.
        if (!result.p1.isEmpty()) {
            commonMemberMap.remove("MyCompany");
            selectDimCell.addAll(result.p1);
        }
        //年 期间 过程校验 && 行列成员校验 && 数据类型校验
        selectDimCell = selectDimCell.stream().filter(e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne)
                && (isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
                && (isExtCell || dateTypeCheck(e, commonMemberMap, isOne))
        ).collect(Collectors.toList());
        if (selectDimCell.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("没有可执行表式调整的数据记录，请重新选择单元格。", "AbstractMultiReportPlugin_233", "fi-bcm-formplugin"));
            return;
        }
        // Currency is resolved only after filtering, because dateTypeCheck reads the common map
        // with its original currency number.
        dealCurrencyByProcess(commonMemberMap);

        //配置提交的各项参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("cube", cube);
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        showParameter.setCustomParam("commonMember", commonMemberMap);
        showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
        showParameter.setCustomParam("orgId", this.getCurrentOrgInfo().p1);
        showParameter.setCustomParam("isAdj", isAdj);
        String yearNum = (String) commonParamNumber.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonParamNumber.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonParamNumber.get(DimTypesEnum.ENTITY);
        String templateNumber = this.template.getNumber();
        showParameter.setCustomParam("year", yearNum);
        showParameter.setCustomParam("period", periodNum);
        showParameter.setCustomParam("entity", orgNum);
        showParameter.setCustomParam("template", templateNumber);

        // The close callback id matches the form id, so closedCallBack can tell a fixed-area
        // adjustment from an extended one.
        if (!isExtCell) {
            showParameter.setFormId("bcm_tableadjustment");
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tableadjustment");
            showParameter.setCloseCallBack(closeCallBack);
        } else {
            showParameter.setFormId("bcm_tableadjustment_exten");
            showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
            showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extModelExtColsNumber")));
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tableadjustment_exten");
            showParameter.setCloseCallBack(closeCallBack);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }


    /**
     * Checks each dimension entry of one cell map through checkDimMemCanSave and stops at the
     * first that is not storable. It returns false for that cell, or throws when a single cell is
     * selected. Entries checked before the failure have already been rewritten to their associated
     * members.
     */
    private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map<String, String> e, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap, boolean isOne) {
        Boolean canSave = true;
        for (Map.Entry<String, String> dim2mem : e.entrySet()) {
            canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
            if (isOne && !canSave) {
                throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的，不可表式调整。", "AbstractMultiReportPlugin_256", "fi-bcm-formplugin"));
            }
            if (!canSave) {
                break;
            }
        }
        return canSave;
    }

    /**
     * Resolves one dimension entry to its storage member and reports whether it can hold data. The
     * cellvalue entry is always accepted. Associated members replace the number, and MyCompany
     * with $Cur or $ECur is handled as in tableAdjust. The resolved value is written back into the
     * cell map. Process and AuditTrail are accepted with their names recorded. Any other member is
     * rejected when its storage type is LABEL or DYNAMIC.
     */
    private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map.Entry<String, String> dim2mem, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap) {
        String dimNum = dim2mem.getKey();
        if ("cellvalue".equals(dimNum)) {
            return true;
        }
        String memNum = dim2mem.getValue();
        String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
        if ("MyCompany".equals(dimNum)) {
            if ("$Cur".equals(assoMember)) {
                assoMember = memNum;
            } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
                assoMember = commonMemberMap.get("Entity");
            }
        }
        memNum = assoMember;
        dim2mem.setValue(memNum);
        // A MyCompany still equal to $ECur here means the common map had no Entity; it is accepted
        // without a member lookup.
        if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
            return true;
        }
        // Entity values are stored as "number|id" by getSelectCellDim, so only the part before the
        // bar is used for lookup and for the name table. The map itself keeps the full value,
        // because setValue ran earlier.
        if ("Entity".equals(dimNum)) {
            memNum = memNum.split("\\|")[0];
        }
        IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
        if ("Process".equals(dimNum) || "AuditTrail".equals(dimNum)) {
            dimMemNum2Name.put(dimNum, memNum, member.getName());
            return true;
        }
        if (StorageTypeEnum.LABEL == member.getStorageType() || StorageTypeEnum.DYNAMIC == member.getStorageType()) {
            return false;
        }
        dimMemNum2Name.put(dimNum, memNum, member.getName());
        return true;
    }

    /**
     * Merges the common members with the cell's members, the cell winning on conflicts, and asks
     * CellDataTypeUtil for the data type of that combination. Only DEFAULT, UNCURRENCY and
     * CURRENCY cells can be adjusted; text and date cells are refused.
     */
    private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
        HashMap<String, String> dim2mems = new HashMap<>();
        dim2mems.putAll(commonMap);
        dim2mems.putAll(e);
        // $ECur in MyCompany is replaced by the Entity value of the merged map before the type
        // lookup, so the lookup receives an actual member number.
        if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
            dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
        }
        dim2mems.remove("cellvalue");
        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(getModelId(), dim2mems, dataTypeMap);
        boolean result = DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum;
        if (isOne && !result) {
            throw new KDBizException(ResManager.loadKDString("单元格数据类型是文本或日期时，不可表式调整。", "AbstractMultiReportPlugin_257", "fi-bcm-formplugin"));
        }
        return result;
    }

    /**
     * Checks the row and column Year, Period and Process of one cell against the open report.
     * CurrentYear and CurrentPeriod are rewritten in the cell map to the report's numbers and
     * pass. Any other year or period must equal the report's exactly, so report year Y1 against a
     * cell year Y2 fails, and so does a missing value. A row or column Process must be in
     * CAN_ADJUST_PROCESS. A single-cell selection throws instead of returning false.
     */
    private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol, Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            if ("CurrentYear".equals(yearNum)) {
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            } else {
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }
        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if ("CurrentPeriod".equals(periodNum)) {
                e.put("Period", commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            } else {
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }
        if (processOnRowCol) {
            Object processNum = e.get("Process");
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }
        if (isOne && (!yearResult || !periodResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的财年、期间与报表打开时的财年、期间不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin"));
        }
        if (isOne && (!processResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin"));
        }

        return yearResult && periodResult && processResult;
    }

    /**
     * Appends a suffix to the form entity id so that permissions are checked per processtype:
     * "cste" gives "<entity>_cste", "query" gives "<entity>_query", and any other value or no
     * value keeps the plain id.
     */
    @Override
    public String getPermEntityId() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        String entityId = getView().getEntityId();
        if (type != null) {
            if ("cste".equals(type.toString())) {
                entityId += "_" + "cste";
            } else if ("query".equals(type.toString())) {
                entityId += "_" + "query";
            }
        }
        return entityId;
    }

    /**
     * Consolidated mode means processtype "rpt" at an entity that is not a leaf; without a
     * processtype it is false.
     */
    @Override
    protected boolean isCsl() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }

    /**
     * Refresh pipeline: drop dataset cursors, reload through the parent, then reapply button
     * state, clear float rows without data, renumber the sequence column and sync front formulas.
     * It ends by optionally trimming the client sheet.
     */
    @Override
    protected void refreshReport() {

        // The dataset cache survives a refresh that follows a save on the same thread
        // (save2refresh), unless calExtVFormula is present in the page cache.
        if (!ThreadCache.exists("save2refresh") || getPageCache().get("calExtVFormula") != null) {
            closeDataSetCache();
        }
        super.refreshReport();

        initBtnState();
        setSaveBtnEnabe();
        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        updateFrontFormulaToData();
        // With isCutTable on, surplus rows and columns are deleted on the client; the first
        // arguments are the used extents plus ten rows and five columns, with fixed values 52 and
        // 2000 passed alongside.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }
        getPageCache().remove("syncSpreadJsData2SpreadModel");
    }

    /**
     * 关闭页面前清空数据集缓存
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        closeDataSetCache();
    }

    /**
     * Runs with the open-report lock held and prepares the page once: the float page size is
     * cached, the report tab strip is hidden for the HW app or when CM055 is on, a busy tip is set
     * on the save button, dimension visibility is applied, and offset buttons are hidden. Any
     * failure is rethrown as KDBizException carrying the first cause message.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            BcmDLockUtil.lockOpenReport(getView().getPageId());
            super.afterCreateNewData(e);

            getOrCacheFloatPageSizeByPageCache();
            if (ConfigServiceHelper.isHwApp() || ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
                getView().setVisible(false, new String[]{"reporttab"});
            }

            // Metadata for btn_save: a busy tip with a timeout of 1 on itemClick, plus
            // controlLoading, sent through updateControlMetadata.
            Map<String, Object> btnMetadataMap = Maps.newHashMap();
            Map<String, Object> timeout = Maps.newHashMap();
            Map<String, Object> busyTip = Maps.newHashMap();
            timeout.put("time", 1);
            timeout.put("methods", Lists.newArrayList("itemClick"));
            busyTip.put("timeout", timeout);
            btnMetadataMap.put("busyTip", busyTip);
            btnMetadataMap.put("controlLoading", true);
            this.getView().updateControlMetadata("btn_save", btnMetadataMap);

            setDimVisible(isVisible("isShowDim", true));

            if (isRPT()) {
                hideBtn("btn_extdata2olap", "ext_showmore");
            }
            this.hideBtn("btn_offset");
        } catch (Exception ex) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
        }
    }

    /**
     * True when the AuditTrail member in the spread filter is literally ATTotal.
     */
    private boolean isATTotal() {
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    /**
     * Like isATTotal, but the filter member is first mapped through the association table. A
     * member associated with ATTotal therefore counts as ATTotal for saving even though isATTotal
     * returns false for it.
     */
    private boolean isATTotal4Save() {
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(getModelNumber());
        if (table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi) != null) {
            audi = table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi);
        }
        return "ATTotal".equals(audi);
    }

    /**
     * In consolidated mode the default Process is the model's EIRpt member, read from cache;
     * otherwise the parent's default applies.
     */
    @Override
    protected DynamicObject getProcessDefaultMember() {
        if (isCsl()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add(NUMBER, "=", "EIRpt");
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
        }
        return super.getProcessDefaultMember();
    }

    /**
     * At the CSTE process the default AuditTrail is EntityInput with only id, number, name and
     * dimension loaded.
     */
    @Override
    protected DynamicObject getAuditTrialDefaultMember() { // 数据处理页面，默认是本级
        if (isCSTE()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add(NUMBER, "=", "EntityInput");
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
        }
        return super.getAuditTrialDefaultMember();
    }

    /**
     * Consolidated and CSTE button tweaks: save enabled, modify disabled, offset hidden, and the
     * collect button shown only at CSTE.
     */
    private void configControl() {
        setRPTEnable(true, "btn_save");
        setRPTEnable(false, "btn_modify");
        hideBtn("btn_offset");
        getView().setVisible(isCSTE(), new String[]{"btn_collect"});
    }

    /**
     * Does nothing without an entity. After loading, all float areas go through hideArea with the
     * flag true, then text floats and null/zero floats are handled when the template float
     * settings ask for it.
     */
    @Override
    protected void afterLoadReport() {
        if (noEntity()) {
            return;
        }
        super.afterLoadReport();
        anchor();
        FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(), true);
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(), false);
        }
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(), false);
        }
    }

    /**
     * Button visibility is layered, and later calls override earlier ones. The whole toolbar is
     * hidden without an entity. Otherwise all buttons are hidden, the cs or rpt set is shown, the
     * parent adjusts, and then read-only orgs, blacklisted features, the HW app, my-template
     * settings, the RPT app, source mode, new-tab mode and paged float reports each hide or
     * disable more.
     */
    @Override
    protected void initBtnState() {
        if (noEntity()) {
            getView().setVisible(false, new String[]{"toolbarap"});
            return;
        }
        getView().setVisible(true, new String[]{"toolbarap"});
        if (isCsl() || isCSTE()) {
            getView().setVisible(false, all);
            getView().setVisible(true, cs);
            if (ConfigServiceHelper.getBoolParam(getModelId(), "isConInput") || ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim"))
                getView().setVisible(true, new String[]{"btn_datacollect"});
            configControl();
        } else {
            getView().setVisible(false, all);
            getView().setVisible(true, rpt);
        }
        getView().setVisible(false, new String[]{"ebimport", "ebexport", "btn_datatrace"});
        super.initBtnState();

        // A read-only organisation disables save and bulk editing items; setRPTEnable also sets
        // the notSave marker because btn_save is among them.
        boolean isOnlyRead = isOrgRead();
        if (isOnlyRead) {
            setRPTEnable(false, "btn_save", "btn_batchoprt", "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_allclean", "btn_ybcarried", "allclean",
                    "floatmember", "btn_ybcarried", BTN_SCHEMECOLLECT, "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview", "btn_copyhis");
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(false, new String[]{"btn_convert"});
        }

        if (BlackListUtils.hasFeatureInCm("CMMI")) {
            getView().setVisible(false, new String[]{BTN_SCHEMECOLLECT});
        }
        if (BlackListUtils.hasFeatureInCm("CMlist")) {
            getView().setVisible(false, new String[]{"btn_openexcel"});
        }
        if (ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, new String[]{"btn_datacollect", "linkquery", "btn_ybcarried", "btn_copyhis", "btn_convert"});
            getView().setVisible(false, new String[]{"btn_batchoprt"});
        } else {
            getView().setVisible(false, new String[]{"btn_link_integration"});
        }
        // The base member id of the entity is used, so organisation copies share their base's own
        // template.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), orgId);
        // The formula log view is hidden unless new my-templates are enabled and the organisation
        // has no template data yet.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")  //未启用此参数，或组织模板已有数据
                || ((orgTemplate != null && !StringUtils.isEmpty(orgTemplate.getString("data"))))) {
            getView().setVisible(false, new String[]{"bar_formulalogview"});
        }
        String bizAppId = getBizAppId();
        if (StringUtil.equals(bizAppId, ApplicationTypeEnum.RPT.getAppnum())){
            getView().setVisible(false, new String[]{"btn_analysishelper"});

        }

        if (isSource()) {
            hideBtn("btn_save", "btn_datacollect", "btn_convert", "btn_complete", "btn_checkupchk", "linkquery", "btn_analysishelper", "btn_newtap");
            hideBtn("btn_viewversioindata", "btn_copyhis", "btn_ybcarried", "btn_allclean", "btn_collect", "btn_offset",
                "btn_extdata2olap", "btn_openexcel", "btn_mergeext", "btn_batchnote", "btn_showsource", "print", "import", "history", "showdescription",
                "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview", BTN_SCHEMECOLLECT, "floatmember",
                "reportinfomemory", "allclean");
        }
        if (isNewTab()) {
            hideBtn("btn_close", "btn_newtap");
            hideBtn("linkquery");
        }
        // A float report with a page size of zero or more is paged, so saving and other bulk data
        // buttons are hidden. A page size of -1, which showMoreData(true) sets to show all rows,
        // leaves them visible.
        if(getSpreadModel().hasFloat() && getOrCacheFloatPageSizeByPageCache() >= 0){
            hideBtn("btn_mergesum", "btn_showdim", "btn_analysishelper", "btn_hidedim", "btn_more_normal", "btn_more","btn_more_float",
                "btn_dataunit", "btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate",
                "btn_datacollect", "allclean", "btn_allclean", "btn_checkupchk", "btn_ybcarried", "btn_convert", "btn_copyhis","btn_extdata2olap");
        }
    }

    /**
     * Reads the float page size from the model setting on first call, stores it as a string in the
     * page cache, and parses the cached string on later calls, so the value stays fixed for the
     * page's lifetime.
     */
    public int getOrCacheFloatPageSizeByPageCache() {
        int size;
        String str = getPageCache().get(FLOATPAGESIZE);
        if (org.apache.commons.lang3.StringUtils.isEmpty(str)) {
            size = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
            getPageCache().put(FLOATPAGESIZE, String.valueOf(size));
        } else {
            size = Integer.parseInt(str);
        }
        return size;
    }

    /**
     *  Description Redirect输入、输入转公式控制
     */
    @Override
    protected boolean checkbyRedirectMembers(NotifyEvent e) {
        // Reacts to posted cell values. It computes the bounding box of the posted cells, with
        // 1000000 and 0 as starting minimum and maximum. In a plain, non-extended area it lets
        // ReportStyleHandle pick the redirect-controlled cells and writes their model values back
        // to the client. It returns true only when it sent values.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();

        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        Recorder<Integer> x_start = new Recorder(1000000);
        Recorder<Integer> x_end = new Recorder(0);
        Recorder<Integer> y_start = new Recorder(1000000);
        Recorder<Integer> y_end = new Recorder(0);
        data.getValues().stream().forEach(c -> {
            x_start.setRecord(Math.min((Integer) c.get("c"), x_start.getRecord()));
            y_start.setRecord(Math.min((Integer) c.get("r"), y_start.getRecord()));
            x_end.setRecord(Math.max((Integer) c.get("c"), x_end.getRecord()));
            y_end.setRecord(Math.max((Integer) c.get("r"), y_end.getRecord()));
        });
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());
        if(ps != null && ps.getExtendInfo() == null) {
            // RangeModel takes column bounds first and row bounds second; "c" is the column and
            // "r" is the row of each posted value.
            reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(), y_end.getRecord()));
            List<Map<String, Object>> cells = reportStyleHandle.statusControlRedirect(false, true);
            if (!cells.isEmpty()) {
                int unitSize = getReportUnitInfo();
                BigDecimal unit = BigDecimal.TEN.pow(unitSize);
                List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
                for (Map<String, Object> cell : cells) {
                    Integer r = (Integer) cell.get("r");
                    Integer c = (Integer) cell.get("c");
                    Cell sCell = getEffectiveSheet().getCell(r, c);
                    // Cells whose formula is visible in Excel only are left alone.
                    if (sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) { // 只Excel可见公式不处理
                        continue;
                    }
                    // A cell qualifies only when it has a react member itself or the filter has a
                    // react fix member.
                    if (!(sCell.hasReactMember() || getSpreadModel().getFilter().isHasReactFixMember())) { // 单元格有反应成员或全局过滤有反应成员时才处理
                        continue;
                    }
                    Object value = sCell.getValue();
                    LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                    cellMap.put("r", r);
                    cellMap.put("c", c);
                    // The model stores full values while the client shows them in the report unit,
                    // so numeric DEFAULT or CURRENCY values are divided by 10^unit. With unit 3, a
                    // stored 12000 is sent as 12. Dividing by a power of ten always terminates, so
                    // the unscaled divide is exact.
                    if (unitSize != 0 && value != null && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY)) {
                        if (StringUtil.checkNumber(value.toString()))
                            if (value instanceof String) {
                                cellMap.put("v", new BigDecimal(value.toString()).divide(unit));
                            } else {
                                cellMap.put("v", ((BigDecimal)value).divide(unit));
                            }
                        else cellMap.put("v", value);
                    } else {
                        cellMap.put("v", value);
                    }
                    clearvalues.add(cellMap);
                }
                if (!clearvalues.isEmpty()) {
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    /**
     * anchor has an empty body in this class, so the call only matters where a subclass overrides
     * it.
     */
    @Override
    protected void actionRefresh() {
        super.actionRefresh();
        anchor();
    }

    /**
     * Refresh button path: marks isTop in the thread cache when the page has it, clears pending
     * close and convert confirmations, reloads, recolours IC members, restyles the sheet and
     * re-requests the edit mutex.
     */
    @Override
    protected void itemClickFresh() {
        if (getPageCache().get("isTop") != null) {
            ThreadCache.put("isTop", "0");
        }
        getPageCache().remove("isClosePageConfirm");
        getPageCache().remove("before_convert_change_confirm");
        this.refresh();
        this.setICMemeberBackgroundColor();
        controlSpreadStyle(null);
        mutexControl();
    }


	/**
	 * The parent handles the click first, then this switch adds page-specific actions. Cases that
	 * return early also skip the attachment panel refresh at the end.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "btn_refresh":
			itemClickFresh();
			break;
		case "btn_showsource":
			showSourcePage();
			break;
		case "btn_newtap":
			showNewPage();
			break;
		case "btn_modify":
			super.switchTab(getPageCache().get("tabkey_selected"));
			super.loadReport();
			break;
		case "btn_offset":
			// Offset runs only with an AuditTrail dimension whose filter member is ATTotal. It
			// sets the Offset flag in the thread cache, discards both cached spread models, resets
			// the tab to the template's report spread, rebuilds the SpreadManager keeping the
			// current filter and data unit, and reloads. Which notification appears depends on
			// whether something put "cwp" into the thread cache during the reload.
			if(isExistAuditTrailDimension() && isATTotal()) {
				ThreadCache.put("Offset", true);
				getPageCache().remove(KEY_SPREAD_MODEL);
				ThreadCache.remove(KEY_SPREAD_MODEL);
		        getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
		        getCurrentTabModel().cache();
				SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
				newsm.setFilter(getSpreadModel().getFilter());
				newsm.getBook().getSheet(0).getUserObject().put("dataunit", getEffectiveSheet().getUserObject("dataunit"));
				spread = newsm;
				this.reloadReportSchema();
				this.refreshReport();
				this.updateClientSpreadValues();
				if(ThreadCache.get("cwp") != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u6ca1\u6709\u6307\u5b9a\u62b5\u9500\u5217\u6216\u4e0d\u5b58\u5728\u53ef\u5220\u9664\u7684\u5df2\u62b5\u9500\u884c\u3002", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
				}
				anchor();
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5207\u6362\u5230\u6570\u636e\u6c47\u603b", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "btn_allclean":
			actionAllClean();
			break;
		case "btn_schemecollect":
		case "btn_collect":
			actionSchemeCollect();
			break;
		case "bar_formulaview":
			beforeShowFormulaView();
			break;
		case "bar_formulalogview":
			beforeShowFormulaLogView();
			break;
		case "bar_cvtformulaview":
			beforeShowCvtFormulaView();
			break;
		case "ext_showmore":
			// showMoreData returns true when it only showed a tip, and then nothing else runs.
			if(showMoreData(false)) {
				return;
			}
		break;
		case "b1tn_showall":
			if(showMoreData(true)) {
				return;
			}
			break;
		case "btn_extdata2olap":
			// Pushing extended data to OLAP requires an open data period and no submitted or
			// archived EC flow. After the rules run, the page refreshes.
			if (checkPeriodCanNotSave()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                return;
            }
			if (checkECSubmitStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u667a\u80fd\u5408\u5e76\u6d41\u7a0b\u72b6\u6001\u5df2\u63d0\u4ea4\u6216\u5df2\u5f52\u6863\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002", "CslReportProcessPlugin_293", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            execExtData2OlapBizRule();
            itemClickFresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u5b8c\u6210\uff0c\u53ef\u5728\u89c4\u5219\u6267\u884c\u60c5\u51b5\u4e2d\u67e5\u770b\u65e5\u5fd7\u3002", "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
            break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit7":
		case "btn_unit8":
			// Unit buttons only refresh an analysis helper that is already open; isCellSelect=true
			// makes openAnalysisHelperView return when none is open.
			openAnalysisHelperView(true);
			break;
        case "btn_analysishelper":
        	openAnalysisHelperView(false);
        	break;
        case "btn_openexcel":
        	getView().showTipNotification(ResManager.loadKDString("\u8bf7\u786e\u4fdd\u5df2\u5b89\u88c5WPS\u6216Office\u548c\u6700\u65b0\u7248\u672c\u7684EPM\u5ba2\u6237\u7aef\uff0c\u5982\u65e0\u6cd5\u6253\u5f00\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
			// The EPM client is started by downloading a URL built from the current report's
			// dimension ids.
			JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
			String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
		    getView().download(epmUrl);
        	break;
        case "btn_mergeext":
        	selectExtMergeType();
        	break;
        case "btn_saveversion":
        	beforeshowReportVersionSaveView();
        	break;
        case "btn_viewversioindata":
        	showReportVersionView();
        	break;
		case "btn_mergesum":
        	// The merge-control permission check applies only in the CM application; the parameter
        	// dialog opens either way.
        	if(isCM()){
        		doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getModelId(), getBizAppId());
        	}
        	showMergeParma();
        	break;
		default:
			break;
		}
		// After any handled click, an annotate tab showing attachments is redrawn.
		Tab reporttab = this.getControl("annotatetab");
		if("attachment".equals(reporttab.getCurrentTab())) {
			this.showAttachmentPanel();
		}
		
	}

	private void showSourcePage() {
		// Needs the source measure on the model's fact table, otherwise the user gets a tip. The
		// source view opens modally as this same form with issource=true; in that mode isModified
		// returns false, editing buttons are hidden and no mutex is taken.
		if(!OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
			this.getView().showTipNotification(ResManager.loadKDString("\u672a\u542f\u7528\u6570\u636e\u6765\u6e90\u6807\u8bb0\uff0c\u5982\u9700\u4f7f\u7528\u8bf7\u5230\u4f53\u7cfb\u754c\u9762\u4fee\u6539\u542f\u7528\u3002", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = this.getNewPageParam();
		formShowParameter.setCustomParam("issource", true);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public boolean isModified() {
		if(isSource()) {
			return false;
		}
		return super.isModified();
	}

	/**
	 * 分屏填报
	 */
	private void showNewPage() {
		// Opens the report in a new browser window with a generated page id; CM055 switches to the
		// bcm_unrefreshreport form. isewtap marks the page, and the action is logged.
		FormShowParameter formShowParameter = getNewPageParam();
		if(ConfigServiceHelper.getBoolParam(getModelId(),"CM055")) {
			formShowParameter.setFormId("bcm_unrefreshreport");
		}
		formShowParameter.setCustomParam("isewtap", true);
		formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		formShowParameter.setPageId("newreporttap"+GlobalIdUtil.genGlobalLongId());
		this.getView().showForm(formShowParameter);	
	
		writeLog(ResManager.loadKDString("\u5206\u5c4f\u586b\u62a5", "CslReportProcessPlugin_35", "fi-bcm-formplugin", new Object[0]),String.format(ResManager.loadKDString("%s \u6253\u5f00\u5206\u5c4f\u586b\u62a5\u3002", "CslReportProcessPlugin_36", "fi-bcm-formplugin", new Object[0]), getReportMsgForLog()));
	}

	/**
	 * 获取表单参数
	 */
	private FormShowParameter getNewPageParam() {
		// Copies this page's custom parameters and narrows the report postman to the current
		// report only. The pair is (template id, report id) when sorted by entity and (org id,
		// report id) otherwise, with report id 0 when no record exists. The current tab's page
		// view filter is passed along as sourcepageselect.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		String postman = (String) this.getView().getFormShowParameter().getCustomParam("reportpostman");
		AbstractReportPostman reportpostman =  (AbstractReportPostman)ObjectSerialUtil.deSerializedBytes(postman);
		reportpostman.getPairs().clear();
		DynamicObject reportrecord = queryReportRecord(commonFilterMap());
		long repid =reportrecord!= null ? reportrecord.getLong("id") : 0L;
		if(reportpostman.isSortByEntity()) {
			reportpostman.addPair(this.getTemplateId(),repid);
		}else {
			reportpostman.addPair(this.getCurrentOrgId(),repid);
		}
		formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(reportpostman));
		formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
		formShowParameter.setFormId("bcm_cslreportprocess");
		return formShowParameter;
	}
	
	
	/**
	 * Chooses between extended and float paging from the area at the selection's top-left cell. It
	 * returns true when it only showed a tip: "show all" inside an extended area, or no area
	 * selected.
	 */
	private boolean showMoreData(boolean isShowAll) {
        PositionInfo selPos = this.getSpreadModel().getInAreaPositionByRow(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (selPos != null) {
            if (selPos.getExtendInfo() != null) {
                if (isShowAll) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u62d3\u5c55\u7ef4\u533a\u57df\u6682\u4e0d\u652f\u6301\u8be5\u529f\u80fd\u3002", "AbstractMultiReportPlugin_263", "fi-bcm-formplugin", new Object[0])); 
                    return true;
                }
                extDataShowMore();
            } else {
                if (isShowAll) {
                    // Show-all sets the thread's page size to -1, so the next float page loads
                    // every row.
                    AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), -1);
                }
                floatDataShowMore();
            }
        } else if (isShowAll) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u6d6e\u52a8\u6570\u636e\u533a\u57df\u7684\u5355\u5143\u683c\uff0c\u518d\u70b9\u51fb\u663e\u793a\u5168\u90e8\u6570\u636e\u3002", "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u6d6e\u52a8\u6570\u636e\u533a\u57df\u6216\u62d3\u5c55\u533a\u57df\u7684\u5355\u5143\u683c\uff0c\u518d\u70b9\u51fb\u663e\u793a\u66f4\u591a\u6570\u636e\u3002", "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
	
    /**
     * Loads the next page of float rows at the selected cell. It collects origin float formulas,
     * lets AutoFloatLogicImpl extend the area, refreshes data for the new range, clears
     * zero-storage cells, renumbers, copies Excel formulas, and pushes values to the client, with
     * needCheckPerm set only around that push. It finishes by caching the model.
     */
    private void floatDataShowMore() {
        int r = this.getSpreadSelector().getStartRow();
        int c = this.getSpreadSelector().getStartCol();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, this.getView(), true);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
        impl.setSchemeId(this.getSchemeId());
        impl.nextPageFloat(isBase64Model(), r, c);
        // 刷新后的数据
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
        PositionInfo selPos = this.getSpreadModel().getInAreaPositionByRow(this.getSelectorStartRow(), this.getSelectorStartCol());

        new ReportDataRefleshService().refleshByPosition(this.getSpreadModel(), selPos, impl.getNextRangeModel(), this.getModelNumber(),
            isInner ? (IRelaMembSupplier) getViewpointOrgRelaMembSupplier() : getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());
        //清空当前数据区域下对应的存储为0的格子中的值；
        AutoFloatLogicImpl.clearNoDataRC(this.getSpreadModel(), this);
        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
        ReportFormulaUtil.copyExcel(getSpreadModel(), this.getClientViewProxy(), "report");
        updateFrontFormulaToData();
        ThreadCache.put("needCheckPerm", 1);
        this.updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        this.cacheSpreadModel();
        this.getView().hideLoading();    
    }

    /**
     * Loads the next page of extended rows using the model's extended-data page size. It renumbers
     * the sequence column, caches the model and reapplies read-only and freeze styles.
     */
    private void extDataShowMore() {
        int r = this.getSpreadSelector().getStartRow();
        int c = this.getSpreadSelector().getStartCol();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(), getTemplateModel(), viewHandle);
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
        //先复位原有的SeqNo方便后面找重新插入位置（seq0）
        AutoFloatUtil.clearOldSeqInfo(this.getSpreadModel());
        modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), r, c, this.getOrgRelaMembSupplier()); 
        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
        this.cacheSpreadModel();
        //刷新后处理只读跟冻结
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        this.getView().hideLoading();
    }
    
    /**
     * True when the template saves by dimension and at least one area carries extend info.
     */
    @Override
    protected boolean isExtReport() {
		boolean isExtReport = false;
		if(getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
			for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if(positionInfo.getExtendInfo() != null) {
					isExtReport = true;
				}
			}
		}
    	return isExtReport;
	}

	/**
	 * Returns true, after showing a tip, when whole-table clearing is not allowed for some
	 * extended area under the current process, currency and audit trail. It returns false when
	 * every extended area allows it or none exists.
	 */
	@Override
	protected boolean isCanClearExtReport() {
		Set<String> inputATs = Sets.newHashSet("EntityInput","DataCollection");
		DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
				"number,datasource",
				new QFilter[] {new QFilter("model.id", "=", getModelId())});
		Set<String> cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
				.map(m -> m.getString("number")).collect(Collectors.toSet());
		Map<DimTypesEnum, Object> commonIdParams = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		Map<String, String> commonMemberMap = this.getCommonMemberMap();
		Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
        Long yearId = (Long) commonIdParams.get(DimTypesEnum.YEAR);
        Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
        String currencyNum =  (String) commonNumParams.get(DimTypesEnum.CURRENCY);
        String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        // DC and EC are resolved to a real currency for the report year and period before
        // comparing with the organisation's own currency.
        if("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
        	Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber,
        			currencyNum, yearId, periodId);
        	currencyNum = pair.p2; 
        }
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId,
                SimpleVo.newOne(orgNum, orgId));
        String at = commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String entyNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelNumber() , entyNum);
        // isEC holds when the resolved currency equals the entity's own currency.
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber,currencyNum, 0L, 0L);
        // isPOrg is true for a leaf or label entity; such entities also require the extended group
        // not to take part in merging.
        boolean isPOrg =isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(),entyNum);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				String extGroup = positionInfo.getExtendInfo().getExtGroup();
				QFilter modelQF = new QFilter("model.id", "=", getModelId());
				QFilter numQF = new QFilter("number", "=", extGroup);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",new QFilter[] { modelQF , numQF});
				// Rules per area: EIRpt at the own currency with an input audit trail; IRpt at a
				// foreign currency with an input audit trail, and for leaf or label entities also
				// no auto conversion; ERAdj with a table-adjustment audit trail; RAdj with a
				// table-adjustment audit trail when the org currency differs from the resolved
				// one.
				boolean isInMerge = dy.getBoolean("isparticipmerge");
				boolean isCanClear = false;
				if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
					isCanClear = true;
				}
				if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
					isCanClear = true;
				}
				if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
					isCanClear = true;
				}
				if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert
						&& !isInMerge) {
					isCanClear = true;
				}
				if ("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
					isCanClear = true;
				}
				if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && cwpAt.contains(at)) {
					isCanClear = true;
				}
				if (!isCanClear) {
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u3001\u5ba1\u8ba1\u7ebf\u7d22\u6210\u5458\u4e0d\u53ef\u8fdb\u884c\u6574\u8868\u6e05\u9664\u3002", "AbstractMultiReportPlugin_92",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
        return false;
	}


	@Override
	public void closeDataSetCache() {
		// The page cache holds JSON mapping org/template to data model number to dataset cache id.
		// Every id is closed, and both the page-cache and thread-cache keys are removed. Failures
		// are only logged, so closing the page is not blocked.
		try {
			String seriaStr = this.getPageCache().get("datamodel2datasetcacheid");
			if (StringUtils.isNotEmpty((seriaStr))) {
				Map<String, Map<String, String>>  orgtemp2ModelNum2CacheId = (Map<String, Map<String, String>> ) SerializationUtils.fromJsonString(seriaStr, Map.class);
				for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
					for(String value:dataModelNum2CacheId.values()) {
						DataSetUtil.close(value);
					}

				}
			}
			this.getPageCache().remove("datamodel2datasetcacheid");
			this.getPageCache().remove("originRange2Cursors");

			ThreadCache.remove("datamodel2datasetcacheid");
			ThreadCache.remove("originRange2Cursors");

		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Builds the JSON the EPM client needs: template ids, the five main dimension ids,
	 * ReportFormType 0 for query-only pages and 1 otherwise, and page and filter members mapped to
	 * ids. Members not found in the model are left out.
	 */
	private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
		String modelNum = MemberReader.findModelNumberById(this.getModelId());
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
		Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
		Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
		Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
		Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
		String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
		// 获取 pageDimensions
		Map<String, Long> pageDimensions = new HashMap<>(16);
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				pageDimensions.put(dimNum, numberTreeNode.getId());
			}
		});
		// 获取 filterDimensions
		Map<String, Long> filterDimensions = new HashMap<>(16);
		this.getSpreadModel().getFilter().getFilterDomain().getAllMembers().forEach(e -> {
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			if (numberTreeNode != null) {
				filterDimensions.put(dimNum, numberTreeNode.getId());
			}
		});
		// 组装
		JSONObject reportObject = new JSONObject();
		reportObject.put("ReportIds", selectTemplateIds);
		reportObject.put("EntityId", orgId);
		reportObject.put("YearId", yearId);
		reportObject.put("PeriodId", periodId);
		reportObject.put("CurrencyId", currencyId);
		reportObject.put("ScenarioId", sceneId);
		reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);

		reportObject.put("PageDimensions", pageDimensions);
		reportObject.put("FilterDimensions", filterDimensions);
		return reportObject;
	}

	/**
	 * Runs the extended-data-to-OLAP business rules. It returns early when rules are off, when a
	 * commit skips them, when getBizRuleExecParam returns null, or when process, currency or org
	 * currency is missing.
	 */
	protected void execExtData2OlapBizRule() {
		if (!this.willExecuteBizRule()) {
			return;
		}
		if (this.isCommitNotExcuteRule()) {
			return;
		}
		BizRuleExecParam param = this.getBizRuleExecParam();
		if (param == null) {
			return;
		}

		Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
		if (processMemberPair == null) {
			return;
		}
		Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
		if (currencyMemberPair == null) {
			return;
		}

		// 处理前端查看指定币种的特殊逻辑
		String processNumber = processMemberPair.p2;
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
				Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
				Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
		if (currencyDynaObj == null) {
			log.warn(idMap.toString());
			return;
		}
		// At the org's own currency, EIRpt, ERAdj and ERpt all run the EIRpt rules and then the
		// ERAdj rules. At a foreign currency, IRpt, RAdj and Rpt run IRpt and then RAdj. Any other
		// case runs the rules with the current parameter once.
		if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
				&& currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			// 币种与组织币种一致时，依次执行 EIRpt 和 ERAdj 的拓展规则
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			param = getBizRuleExecParam("EIRpt");
			log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

			param = getBizRuleExecParam("ERAdj");
			log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
		} else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
				&& !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
			log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
			param = getBizRuleExecParam("IRpt");
			log.info("Report_ExtData2OlapBizRule, IRpt exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, IRpt exec end");

			param = getBizRuleExecParam("RAdj");
			log.info("Report_ExtData2OlapBizRule, RAdj exec start");
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
			log.info("Report_ExtData2OlapBizRule, RAdj exec end");
		} else {
			BizRuleExecStarter.execBizRuleWhenExtData2Olap(this.getTemplateId(), param,
					ModelUtil.queryApp(this.getView()));
		}

		// 记录日志
		try {
			// Logging failures are caught, so a completed rule run is not reported as an error.
			this.writeLog(ResManager.loadKDString("拓展数据同步多维", "CslReportProcessPlugin_291",
					"fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s :操作成功。", "CslReportProcessPlugin_28", "fi-bcm-formplugin",
							new Object[0]), this.getTemplateModel().getName()));
		} catch (Exception e) {
			this.log.error(e);
		}
	}



	/**
	 * First half of a round trip: asks the client for its spread JSON, and the client answers
	 * through invokeAction, which calls showFormulaView with that JSON.
	 */
	private void beforeShowFormulaView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	/**
	 * Same round trip, ending in showReportVersionSaveView.
	 */
	private void beforeshowReportVersionSaveView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showReportVersionSaveView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	/**
	 * Opens the version save dialog with the common parameters and the client's JSON; closing
	 * returns with action id bcm_reportversion.
	 */
	public void showReportVersionSaveView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.setFormId("bcm_reportversion");// 表样保存版本
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_reportversion");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Opens the version viewer for the latest report version found by ReportVersionDataHandle,
	 * passing its id and the sheet name; without a version only a tip is shown.
	 */
	public void showReportVersionView() {
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_reportversionview");// 表样版本查看
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_reportversion");
		formShowParameter.setCloseCallBack(closeCallBack);
		// 选择当前表样版本
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		if (verrpt == null) {
			getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。", "CslReportProcessPlugin_296",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
		this.getView().showForm(formShowParameter);
	}

	public void showFormulaView(String json) {
		FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setCustomParam("isreport", true);
		// isfloat tells the formula view whether the model has float or extended areas.
		boolean isFloat = DynamicUtils.isExtOrFloatReport(getSpreadModel());
		formShowParameter.setCustomParam("isfloat", isFloat);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_tempformula_view");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Packs the context shared by the formula, version and compare views: serialized spread and
	 * template models, the client JSON, org, year and period numbers, base org id, template id,
	 * report status and the ids of the five main dimensions. The Long casts unbox the ids, so
	 * every one must be present.
	 */
	public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// 1.父页面及打开方式
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(showType);

		// 2.模板SpreadModel
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(this.getSpreadModel()));

		// 3.模板模型
		formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(this.getTemplateModel()));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		formShowParameter.setCustomParam("orgid", Long.toString(orgId));
		formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
		formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
		formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);

		formShowParameter.setCustomParam("yearId", yearId);
		formShowParameter.setCustomParam("periodId", periodId);
		formShowParameter.setCustomParam("sceneId", sceneId);
		formShowParameter.setCustomParam("reportOrgId", reportOrgId);
		formShowParameter.setCustomParam("cyId", cyId);
		return formShowParameter;
	}

	// 版本数据对比
	public void compareverdata() {
		// Compares version data for the selected cell. Besides the common context it passes the
		// selected row and column, the cell value, the cell info text when available, and the
		// latest version id.
		FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
		formShowParameter.setFormId("bcm_versiondatacompare");// 表样版本数据对比
		formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
		formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_versiondatacompare");
		formShowParameter.setCloseCallBack(closeCallBack);
		// 选择当前表样版本
		DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
		if (verrpt == null) {
			getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。", "CslReportProcessPlugin_296",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		SpreadSelector selector = this.getSpreadSelector();

		if (selector != null) {
			Integer row = selector.getStartRow();
			Integer col = selector.getStartCol();
			formShowParameter.setCustomParam("selrow", row);
			formShowParameter.setCustomParam("selcol", col);

			formShowParameter.setCustomParam("value",
					this.getEffectiveSheet().getCell(row.intValue(), col.intValue()).getValue());
			Map<String, Object> cellInfo = getCellInfo(true, true);
			if (cellInfo != null) {
				formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());
			}
		}
		formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
		this.getView().showForm(formShowParameter);
	}

	private void beforeShowFormulaLogView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaLogView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}

	public void showFormulaLogView(String json) {
		// 1. 表单参数及组织
		FormShowParameter formShowParameter = new FormShowParameter();
		// Opens the formula log view. The spread comes from the template's report data, falling
		// back to its data, and the org's my-template formula and lock cells are merged into both
		// the spread model and the template's report spread JSON.
		formShowParameter.setFormId("bcm_formula_log_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(
				Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		String orgNumber = this.getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
		// 2. spreadmanager,spreadjson
		String spreadSerial = StringUtils.isNotEmpty(this.getTemplateModel().getRptData())
				? this.getTemplateModel().getRptData()
				: this.getTemplateModel().getData();
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
		List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, this.getTemplateModel().getModelId(),
				this.getTemplateModel().getId(), orgId, true);
		json = this.getTemplateModel().getRptSpreadJson();
		json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
		// 3. 传递参数
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("templateId", this.getTemplateModel().getId());
		formShowParameter.setCustomParam("orgId", Long.toString(orgId));
		formShowParameter.setCustomParam("orgNumber", orgNumber);
		formShowParameter.setCustomParam("periodId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("yearId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("scenarioId", this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

		this.getView().showForm(formShowParameter);
	}




	/**
	 * Enables or disables the data-changing toolbar items together; success=false locks them.
	 */
	@Override
	protected void lockToolbar(boolean success) {
		this.setRPTEnable(success, new String[]{"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit", "linkquery", "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport"});
	}

	private void beforeShowCvtFormulaView() {
		Map<String, String> params = new HashMap(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showCvtFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}


	@Override
	public void setRPTEnable(Boolean value, String... ctlKeys) {
		super.setRPTEnable(value, ctlKeys);
		if (Lists.newArrayList(ctlKeys).contains("btn_save")) {
			if (value) {
				this.getPageCache().remove("notSave");
			} else {
				this.getPageCache().put("notSave", "0");
			}
		}
	}

	public void showCvtFormulaView(String json) {
		// Opens the conversion formula view with the template and spread models; scenario id and
		// number are added only when the page model has a scenario field.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempcvtformula_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(this.getSpreadModel()));
		if(this.getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")) {
			DynamicObject scenario = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
			formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
			formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
		}
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("json", json);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Candidate collection schemes come from every version of the template plus the EAS-to-NG
	 * schemes. The list is then narrowed in place by org assignment, by scenario/date/member
	 * mapping, and by source system, in that order.
	 */
	private List<Long> getSchemeIds() {
		Long modelid = this.getModelId();
		Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(getTemplateId()));
		List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid , Sets.newHashSet(allVersionTemplateIds));
		schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
		filterSchemeAssignOrg(schmeIds);
		filterSchemeByScenarioAndDate(schmeIds);
		filterSchemeSupportSingleRptCollect(schmeIds);
		return schmeIds;
	}


	private void actionSchemeCollect() {

		// Each check throws KDBizException, and the first failure aborts collection before the
		// scheme list is built.
		Long modelid = getModelId();
		// 判断当前组织数据期间是否开启
		this.handlePeriodManager(modelid);
		//检查当前维护单位是否有写入权限
		this.checkOrgMemberPerm(modelid);
		//合并节点需切换至CSTE过程
		this.checkProcess();

		// 是否存在智能合并流程中的组织
		this.checkMergeECFlowstatusOfOrg(modelid);
		// 校验维护单位能否执行采集
		this.handleEntVersion(modelid);

		// 方案ID列表
		List<Long> schmeIds = this.getSchemeIds();
		// The F7 list shows only the surviving scheme ids, single-select, and returns to
		// closedCallBack with action id btn_schemecollect.
		if (!schmeIds.isEmpty()) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setMultiSelect(false);
			OpenStyle openStyle = showParameter.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			openStyle.setInlineStyleCss(css);
			showParameter.setBillFormId("bcm_isscheme");
			showParameter.setShowTitle(false);
			showParameter.setMultiSelect(false);
			showParameter.setLookUp(true);
			showParameter.setCustomParam("modelid", modelid);
			showParameter.setFormId("bcm_inte_listf7");
			ArrayList<QFilter> filters = Lists.newArrayList(new QFilter[] { new QFilter("id", "in", schmeIds) });
			showParameter.getListFilterParameter().setQFilters(filters);
			showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
			this.getView().showForm(showParameter);
		} else {
			getView().showTipNotification(ResManager.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	// 当前组织未版本化时不能执行采集
	private void handleEntVersion(Long modelid) {
		// Blocks collection when MergeControlHelper reports the entity as quote-locked for the
		// scenario, year and period.
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1,
				entityPair.p1);
		if (isEnver) {
			throw new KDBizException(ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6",
					"fi-bcm-business", new Object[] {}));
		}
	}

	/**
	 * Keeps only schemes whose source system is EAS report or EAS accounting; the list is cleared
	 * and refilled from the load result.
	 */
	private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {

		if (schmeIds.isEmpty()) {
			return;
		}
		//只保留来源系统为EAS报表或EAS账务的集成方案
		QFBuilder qf = new QFBuilder("id", "in", schmeIds);
		qf.add("issrc.number", "in",
				new String[] { IntegrateProductEnum.EASREPProduct.getNumber(), IntegrateProductEnum.EASACCProduct.getNumber() });
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
		schmeIds.clear();
		for (DynamicObject dyn : dyns) {
			schmeIds.add(dyn.getLong("id"));
		}
	}

	private void handlePeriodManager(Long modelid) {
		// With CM012 on, the organisation's data period must be open; a null status counts as not
		// open.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
		if (periodManage) {
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
			Boolean dataStatus  = PeriodSettingHelper.checkPeriodStatus(modelid,entityPair.p2,scene.p1,yearPair.p1,periodPair.p1,"datastatus");
			if (dataStatus == null || !dataStatus) {// 数据期间未开启或已关闭
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21",
						"fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * Blocks collection when the org's smart-merge default-currency flow is submitted or archived
	 * and the page currency is EC, DC or the org's own currency. Viewing a currency other than
	 * these passes even while the flow is locked.
	 */
	private void checkMergeECFlowstatusOfOrg(Long modelid) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
		//获取组织真正币种
		Pair<Long, String> currencyRealPair = currencyPair;
		// For anything other than EC, the org's real currency is looked up so that the page
		// currency can be compared with it.
		if (!"EC".equals(currencyPair.p2)) {
			Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,
					new Long[] { entityPair.p1 });
			currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
		}

		// 指定期间、组织是否已经录入智能合并，且当前币、当前组织报表的智能合并默认币流程状态是已提交或已归档
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1,
				new Long[] { entityPair.p1 });

		if (!orgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
			throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。",
					"CslReportProcessPlugin_13", "fi-bcm-formplugin", new Object[] {}));
		}
	}

	/**
	 * 检查当前维护单位是否有写入权限
	 */
	private void checkOrgMemberPerm(Long modelid) {
		// Users whose limited model set contains this model skip the check; everyone else needs
		// write permission on the current entity.
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelid)) {
			return;
		}
		Pair<Long, String> entityPair = this.getCurrentReportCommonParam4Pair()
				.get(SysDimensionEnum.Entity.getNumber());
		Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid,
				DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(entityPair.p1);
		if (!PermissionServiceImpl.getInstance(modelid).isAllWritePerm(orgDimId, "bcm_entitymembertree",
				orgIds)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14",
					"fi-bcm-formplugin", new Object[] {}));
		}

	}

	private void checkProcess() {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
		// Consolidation nodes may only collect at the CSTE process; leaf entities have no process
		// restriction here.
		if (!org.isLeaf()) {
			Map<String, String> commonMap = this.getCommonMemberMap();
			String process = commonMap.get("Process");
			if (!"CSTE".equals(process)) {
				throw new KDBizException(ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。",
						"CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[] {}));
			}
		}
	}

	/**
	 * 根据场景、年、期间、组织，过滤出有效的方案
	 */
	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {

		// Narrows schemes by scenario and date, then by single-member mappings of Year, Entity and
		// Period, each call mutating the list.
		Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(),scenario, period, year, schemeIds);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.YEAR.getNumber()),schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.ENTITY.getNumber()),schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(this.getModelId(),DimTypesEnum.PERIOD.getNumber()),schemeIds, period);

	}

	/**
	 * 根据分配范围，过滤出有效的方案，需要考虑维度成员排除
	 */
	public void filterSchemeAssignOrg(List<Long> schmeIds) {
		// Keeps schemes whose assignment ranges contain the current org, matched by number. The
		// query orders rows by scheme and then applytype descending, so a "0" exclusion row is
		// processed after the inclusion rows of the same scheme. For example, a scheme including
		// the org's parent range but excluding the org itself is added and then removed.
		if (schmeIds.isEmpty()) {
			return;
		}
		String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
		DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load(
				"bcm_isschemeassignentity",
				selectProperties, new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Set<Long> temp = new HashSet<Long>();
		for (DynamicObject schemeAssign : schemeAssignEntitys) {

			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
			if (schemeDyn == null) {
				continue;
			}
			Long mId = 0l;
			String mnumber = null;
			boolean isCustom = false;
			// 自定义成员使用属性值
			if (entity == null) {
				isCustom = true;
				DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
				if (ObjectUtils.isEmpty(propertyvalue)) {
					continue;
				}
				mId = propertyvalue.getLong("id");
				mnumber = propertyvalue.getString("number");
			} else {
				mId = entity.getLong("id");
				mnumber = entity.getString("number");
			}

			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
					RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
			String applytype = schemeAssign.getString("applytype");
			rangItem.matchItems(c -> {
				// 按编码匹配当前组织
				if (kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
					if ("0".equals(applytype)) {
						temp.remove(schemeDyn.getLong("id"));// 不包含排除
					} else {
						temp.add(schemeDyn.getLong("id"));// 包含加入
					}
				}
			});

		}
		schmeIds.clear();
		schmeIds.addAll(temp);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The open-report lock is taken before any work. forcePushCache releases it on success,
		// and the finally block calls canUnlockOpenReport for the other paths.
		BcmDLockUtil.lockOpenReport(this.getView().getPageId());
		try {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
					"AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
			// Dimension F7 fields start with "bcm", and those changes plus shortcut_select reload
			// data, so the selected cell is remembered before the parent handles the change and
			// selected again afterwards.
			boolean isChangeData =  "shortcut_select".equals(e.getProperty().getName()) || e.getProperty().getName().startsWith("bcm");
			//处理页面单元格状态
			if (isChangeData && getSpreadSelector(false) != null) {
				this.getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
			}
			super.propertyChanged(e);
			//处理页面单元格状态
			if ( isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1 ) {
				selectCell(getCurrentReportTabInfo().getSelRow(),getCurrentReportTabInfo().getSelCol());
			}
			forcePushCache();
			showTipsUpdateTemplate();
			mutexControl(); // 互斥提示
		} finally {
			BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
			this.getView().hideLoading();
		}
	}

	@Override
	public void updateClientSpreadValues() {
		// In consolidated mode the anchor step runs after each client value push.
		super.updateClientSpreadValues();
		if (!isCsl()) {
			return;
		}
		anchor();
	}

	@Override
	public void actionSave() {
		// Save path. A failed model check ends the save at once. In consolidated mode with a
		// non-ATTotal audit trail, and outside consolidated mode, the parent saves and then the
		// CSTE audit trail step may run. In consolidated mode with ATTotal, the client is asked
		// for its spread JSON and the save finishes in actionSaveSpreadJson.
		checkPerm("btn_save");
		// 模型校验不通过时不保存
		if (this.checkmodelWhenSave()) {
			this.endSave();
			return;
		}
		if (isCsl()) {
			if (!isATTotal4Save()) {
				super.actionSave();

				// CSTE+录入节点且取数来源校验通过时，执行审计轨迹
				if (isCSTE_EntityInput() && checkMergeDataSource()) {
					// CT为动态存储时，直接从CSTE执行到IRpt
					if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
						runAuditTrailProcess("CSTE", "IRpt");
					} else {// 否则依次执行CSTE到CT、CT到IRpt
						runAuditTrailProcess("CSTE", "CT");
						runAuditTrailProcess("CT", "IRpt");
					}

					// 重置折算状态
					Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
					// The copied data changes IRpt, so the translation status under Rpt is reset
					// for the org, scenario, year and period.
					ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(),
							Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
							Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
				}
				return;
			}
			log.startWatch();
			try {
				// Failures are recorded through isSaveFail and an error notification rather than
				// propagated.
				this.invokeSaveSpreadJsonEvent();
			} catch (Throwable t) {
				this.getPageCache().put("isSaveFail", "true");
				this.getView().showErrorNotification(t.getMessage());
				log.error("actionSave------------" + ThrowableHelper.toString(t));
			}

		} else {
			super.actionSave();

			// CSTE+录入节点且取数来源校验通过时，执行审计轨迹
			if (isCSTE_EntityInput() && checkMergeDataSource()) {
				// CT为动态存储时，直接从CSTE执行到IRpt
				if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
					runAuditTrailProcess("CSTE", "IRpt");
				} else {// 否则依次执行CSTE到CT、CT到IRpt
					runAuditTrailProcess("CSTE", "CT");
					runAuditTrailProcess("CT", "IRpt");
				}

				// 重置折算状态
				Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
				ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(),
						Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
						Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
						Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
			}
		}
	}

	/**
	 * True only for the CSTE process combined with the EntityInput audit trail in the common
	 * filter.
	 */
	protected boolean isCSTE_EntityInput() {
		// 检查CSTE+录入节点
		Map<String, String> commonMap = this.getCommonMemberMap();
		if ("CSTE".equals(commonMap.get("Process")) && "EntityInput".equals(commonMap.get("AuditTrail"))) {
			return true;
		}
		return false;
	}

	/**
	 * Finishes a client-driven save. It stores the record and sets save2refresh on the thread so
	 * the following refresh keeps the dataset cache. It then either follows a pending tab switch
	 * or refreshes, runs the after-save hooks, and handles queued requests: closing the page, a
	 * pending tab in readytoselect, a shortcut scheme change, and the merge to start after saving.
	 */
	@Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
        	this.saveRecord(spreadJson);
        	if (isCsl()) {
        		if (isATTotal4Save()) {
        			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[] {}));
        		}
        	}
        	if (OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
        		this.getView().showSuccessNotification(ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。", "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[] {}));
        	}
        	this.anchor();
        	this.setModified(false);
            isSuccess =  true;
            ThreadCache.put("save2refresh",1);
        }catch (Throwable t) {
            this.getPageCache().put("isSaveFail", "true");
            if(!StringUtils.isEmpty(t.getMessage())) {
                this.getView().showErrorNotification(t.getMessage());
            }
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        //判断是否是切换报表
        String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // A selected tab key that differs from the current tab means the save was triggered by a
        // tab switch. On failure the previous tab is reactivated, with isNotFireTabSelectListener
        // set so that reportTabSelected ignores that activation.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if(isSuccess) {
                this.actionRefresh();
            } else {
                //保存失败，恢复原选中页签
                String tabkey = getPageCache().get("tabkey_lastselected");
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove("tabkey_lastselected");
                Tab tab = getControl("reporttab");//把当前页签切回，同时不触发页签的监听事件
                getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess) {
            //未关闭页签时才判断是否要刷新
        	if(!"true".equals(getPageCache().get("is_confirmsave_closetab"))) {
        		if (getPageCache().get("notrefresh") == null) {
            		this.actionRefresh();
            		this.controlSpreadStyle(null);
            	}else {
            		getPageCache().remove("notrefresh");
            	}
        	}
        }
        this.endSave();

        //保存后回调
        afterSaveReportData();

        //关闭界面
        if (isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }
        this.afterSwitchChangeValue(false);
        
        //用于处理切换方案重新加载数据
        String shortcutchangevalues = getPageCache().get("shortcutchangevalue");
        if(shortcutchangevalues!=null) {
            // Only the first ";"-separated value of the pending shortcut change is reloaded.
            String[] value =shortcutchangevalues.split(";");
            this.loadReportDataSelectScheme(value[0], true);
            getPageCache().remove("shortcutchangevalue");
        }
        //用于处理校验保存后发起合并
        if(getPageCache().get("afsa_cmp")!=null) {
            complete();
            getPageCache().remove("afsa_cmp");
        }
        if(getPageCache().get("isTop")!=null) {
            getPageCache().remove("isTop");
        }
    }

	private void saveRecord(String spreadJson) {
		this.saveReportRecord(spreadJson, null, false);
	}


	@Override
	protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
		// 视图页签维度信息
		List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
		List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
		String cubecatalog = getModelNumber();
		boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
		if (!isMoveMC) {
			return newmems;
		}
		// 模型关联维度
		Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);

		// The org starts as the filter's Entity and is replaced by the cell's Entity member when
		// Entity is not in the common filter.
		Recorder<String> orgNum = new Recorder<>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
		String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
		boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
		// CM043 is read once per thread and model number.
		boolean isOpen = ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(),
				() -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
		// 当前浮动区域信息
		List<RangeModel> rangeModels = ps.getFloatDataArea();
		if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
			boolean hasTempMember = false;
			if(cell.getMemberFromUserObject()!= null){
				hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
			}
			// 不包含临时成员
			if (!hasTempMember && (cell.hasReactMember() || isOpen)) {
				List<String> arrs = new ArrayList<>();
				int mcIndex = -1;
				if (cell.getMemberFromUserObject() != null) {
					// 1. 组装用于保存的维度成员集合
					for (IDimMember m : cell.getMemberFromUserObject()) {
						if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
							mcIndex = arrs.size();
						}
						if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
							orgNum.setRecord(m.getNumber());
						}
						if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())
								&& assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
								&& org.apache.commons.lang3.StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
							arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
						} else {
							arrs.add(m.getNumber());
						}
					}
				}
				// 2. 开启重定向时处理往来组织维度成员
				if (isOpen) {
					// 是否在当前浮动区域内，分别处理
					if (PositionInfo.isInArea(rangeModels,cell)) {
						// Inside a float area with MyCompany in the filter, the filter value
						// MyCompany follows the base point's auto-convert setting: MCNone is used
						// literally, relate-entity becomes the org number, and anything else keeps
						// MyCompany. These values are appended after the cell's own members.
						if (isMCInPV) {
							// 按基本点的往来组织转换设置处理
							if ("MyCompany".equals(mcNum)) {
								BasePointInfo basePoint = ps.getBasePoint(cell);
								String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
								if (bpCovertNum.equals("MCNone")){
									arrs.add(bpCovertNum);
								} else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.add(orgNum.getRecord());
								} else {
									arrs.add(mcNum);
								}
							} else {
								arrs.add(mcNum);
							}
						} else {
							// Inside a float area without MyCompany in the filter, a hidden
							// floated MyCompany line fed from Entity has its member replaced by
							// the org number at the recorded position.
							BasePointInfo basePoint = ps.getBasePoint(cell);
							if (basePoint != null) {
								BasePointInnerLineInfo
										mcLine =
										basePoint.getBasePointInnerLineInfo().stream().filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
								if (mcIndex != -1 && mcLine != null) {
									if (mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
										arrs.set(mcIndex, orgNum.getRecord());
									}
								}
							}
						}
					} else {
						// Outside float areas the model-level association of MyCompany/MyCompany
						// decides: relate-entity gives the org number, current keeps the member,
						// and any other value is used as is. Without MyCompany in the filter, only
						// the relate-entity case rewrites the cell's MyCompany.
						if (isMCInPV) {
							if ("MyCompany".equals(mcNum)) {
								String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
								if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.add(orgNum.getRecord());
								} else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
									arrs.add(mcNum);
								} else {
									arrs.add(dimCovertNum);
								}
							} else {
								arrs.add(mcNum);
							}
						} else {
							if (mcIndex != -1 && "MyCompany".equals(arrs.get(mcIndex))) {
								String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
								if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
									arrs.set(mcIndex, orgNum.getRecord());
								}
							}
						}
					}

				}
				newmems = arrs;
			}
		}
		return newmems;
	}

	@Override
	protected BizRuleExecParam getBizRuleExecParam() {
		// No rule parameters, and so no rule run, when the period cannot be saved, the EC flow is
		// submitted, the report is committed or completed, or there is no entity.
		if (checkPeriodCanNotSave()) {
			return null;
		}
		if (checkECSubmitStatus() || getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status())
				|| getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status())) {
			return null;
		}

		if (noEntity()) {
			return null;
		}
		BizRuleExecParam p = super.getBizRuleExecParam();
		// In consolidated mode with ATTotal, the CWP audit trail is added as an extra common
		// scope.
		if(isCsl()&&isATTotal()&&p!=null){//只有合并过程且审计追踪为合计才需要
			p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
		}
		return p;

	}

	public void selectCurAgain() {
		// Runs the tab selection logic again for the current tab, including the unsaved-change
		// confirmation.
		Tab tab = (Tab) getControl("reporttab");
		TabSelectEvent evt = new TabSelectEvent(tab, getCurrentReportTabInfo().getTabKey());
		reportTabSelected(evt);
	}

	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		try {
			// Tab switch guard. A suppressed activation just consumes its flag. Unsaved changes on
			// an editable, non-MSN template with permission park the target in readytoselect and
			// ask for confirmation under change_confirm. Otherwise the switch proceeds and, in
			// consolidated mode, the previous key is kept so a failed save can restore it.
			BcmDLockUtil.lockOpenReport(getView().getPageId());
			if (isTrueFlagInCache("isNotFireTabSelectListener")) {
				getPageCache().remove("isNotFireTabSelectListener");
				return;
			}
			// 数据有变化时先确认是否保存
			if (isCanSave() && isModified() && !isView()
					&& getTemplateModel().getTemplateType().intValue() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
				getPageCache().put("readytoselect", evt.getTabKey());
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
						"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[]{}), "change_confirm");
			} else {
				checkRep = true;
				super.reportTabSelected(evt);
				if (isCsl()) {
					getPageCache().put("tabkey_lastselected", getPageCache().get("tabkey_selected"));
				}
				mutexControl();
			}
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		} finally {
			BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
		}
	}

	@Override
	protected void forcePushCache() {
		// Pushing the cache ends the open-report lock taken by propertyChanged, reportTabSelected
		// and similar entry points.
		super.forcePushCache();
		BcmDLockUtil.unLockOpenReport(getView().getPageId());
	}

	/***
	 * 模板更新后提示重置报表状态
	 */
	@Override
	protected void showTipsUpdateTemplate() {
		// For rpt pages with a stored report, warns when the template was modified after the
		// report record, unless the report is committed or completed. A failing query is ignored
		// and simply gives no warning.
		Object type = getView().getFormShowParameter().getCustomParam("processtype");
		if (type != null && "rpt".equals(type.toString())) {
			Date modifyTime = getTemplateModel().getModifyTime();
			ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
			Object reportId = reportTabInfo.getReportId();
			if (reportId == null || LongUtil.toLong(reportId) == 0 || StringUtils.isEmpty(reportId.toString())) {
				return;
			}
			DynamicObject object = null;
			try {
				object = QueryServiceHelper.queryOne("bcm_reportentity", "modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
			} catch (Exception e) {
				//防止旧数据兼容
			}
			if (object != null) {
				Date date = object.getDate("modifytime");
				// 已提交和已完成状态不提示
				if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus"))) {
					if (modifyTime.after(date)) {
						getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。",
								"CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[]{}), 3000);
					}
				}
			}
		}
	}

	@Override
	public boolean isCanSave() {
		// While float paging is on (page size other than -1), a DYNA template on the current tab
		// can never be saved. Otherwise saving depends on the notSave marker that setRPTEnable
		// maintains.
		if (AutoFloatLogicImpl.getPageSizeSetting(getModelId()) != -1) {//不分页，浮动表格不做限制
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(getCurrentReportTabInfo().getTemplateId());
			boolean isFloat = TemplateTypeEnum.DYNA.getType() == templateModel.getTemplateType().intValue();
			if (isFloat) {
				return !isFloat;
			}
		}
		return getPageCache().get("notSave") == null;
	}

	public void rangeValues(String data) {
		// Applies values posted by the client to the effective sheet. The payload is a compressed
		// JSON array whose first element is the value list, and the last entry of that list is the
		// range object with r, c, rc and cc.
		JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));

		if (array == null || array.size() == 0) {
			return;
		}

		JSONArray valueArray = (JSONArray) array.get(0);
		for (int i = 0; i < valueArray.size(); i++) {
			Object val = valueArray.get(i);
			if (val instanceof String) {
				val = BCMStringUtil.trim(val.toString());
			}
			// Strings are trimmed first, then every scalar or null is normalised through
			// dealValue; the range object and other non-scalars are left as they are.
			if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
				valueArray.set(i, SpreadDataModelUtil.dealValue(val));
			}
		}

		JSONObject range = (JSONObject) valueArray.get(valueArray.size() - 1);
		int rc = range.getInteger("rc");
		int cc = range.getInteger("cc");
		int r = range.getInteger("r");
		int c = range.getInteger("c");

		Sheet sheet = getEffectiveSheet();
		int maxRowCount = sheet.getMaxRowCount();/*表体区域行数*/
		int maxColumnCount = sheet.getMaxColumnCount();/*表体区域列数*/
		// A range other than the whole sheet body from (0,0) is logged with the tab key and report
		// id, but the values are still applied.
		if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
			// 传入范围与表体区域不一致时记录日志
			log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
			log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
		}

		currencyScale = getCurrencyScale();

		Recorder<Integer> index = new Recorder<>(0);
		// index advances once per visited cell before any skip, so values stay aligned with cells
		// even when a cell is null or its value is not a scalar.
		sheet.iteratorRangeCells(r, rc, c, cc, false, true, cell -> {
			Object val = valueArray.get(index.getRecord());
			index.setRecord(index.getRecord() + 1);
			if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
				return;
			}
			if (cell == null) {
				return;
			}
			if (val!=null){
				Variant paramData = new Variant(val);
				Variant cellData = new Variant(cell.getValue());
				// get0UnitValue may adjust the posted value against the cell; a null result keeps
				// the posted value, otherwise the adjusted one is stored, numeric as BigDecimal.
				Variant checkParam = get0UnitValue(paramData, cellData, cell);
				if (checkParam == null) {
					cell.setValue(paramData.getValue());
				} else {
					cell.setValue(checkParam.isNumeric() ? checkParam.toBigDecimal() : checkParam.getValue());
				}
			} else {
				cell.setValue(val);
			}
			DataTypeEnum datatype = getCellDataType(cell);
			afterUpdateValueByDataType(cell, datatype, true);
		});
		cacheSpreadModel();
	}

	/**
	 * In consolidated mode, after float data is handled, the save rules run with the AutoCWP audit
	 * trail. The parent's getBizRuleExecParam is called directly, so the period and status checks
	 * of this class's override do not apply here.
	 */
	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		if(isCsl()){
			BizRuleExecParam param = super.getBizRuleExecParam();
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
			BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
		}
	}

	/**
	 * 合并调整和报表录入过程下，清空折算差异审计追踪上的对应数据
	 */
	@Override
	protected void saveCvtData2Null() {
		// Clears, on the conversion-difference audit trail, the data of every MD cell on the
		// sheet, and only for the IRpt or CS process on editable pages. EC and DC in the common
		// filter are first resolved to the org's real currency.
		if (isView()) {
			return;
		}
		String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		if (StringUtils.isEmpty(process) || (!"IRpt".equals(process) && !"CS".equals(process))) {
			return;
		}

		Map<String, Map<String, ? extends Object>> allData = getAllData();

		Map<String, String> commonMemberMap = getCommonMemberMap();

		List<String> dimAll = getAllDim();

		if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber())) || CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
			//EC/DC 币种转换为组织实际币种
			String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
			String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, processNumber, currencyNumber, 0L, 0l);
			commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}

		doCleanData(allData, commonMemberMap, dimAll);
	}

	/**
	 * 将源过程审计追踪合计的数据写入目标过程的录入审计追踪
	 */
	private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
		// Writes V(AuditTrail=EntityInput, Process=target) = V(AuditTrail=ATTotal,
		// Process=source), scoped to the page's members. For example, CSTE→CT copies the ATTotal
		// figures at CSTE into EntityInput at CT.
		RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput").addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal").addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();

		getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
		// Filter members not already in the common map are added to the scope too, after turning
		// the entity key into a dimension number and the id into a member number.
		commonFilterMap().forEach((d,mid)->{
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			if(!getCommonMemberMap().containsKey(dimnum)){
				String m = MemberReader.findMemberById(getModelId(),d,mid).getNumber();
				addRunScope(sourceBPNum,run,dimnum,m);
			}
		});
		run.runScript();
	}

	/**
	 * AuditTrail and Process are kept out of the scope because the expression fixes them. A
	 * translatable currency is resolved for the source process before it is scoped.
	 */
	private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, sourceBPNum, memnum, 0L, 0l).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	/**
	 * Hook called after refreshes and saves; it does nothing in this class.
	 */
	protected void anchor() {
	}

	/**
	 * 将数据对应在折算差异审计追踪上的单元格置空并保存
	 *
	 * @param allData      报表数据
	 * @param dimValMap   公共维度成员
	 * @param dimAll      所有维度
	 */
	private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> dimValMap, List<String> dimAll) {
		// Writes null to the money measure for every collected cell key, on the
		// conversion-difference audit trail member. Each key has the form "Dim:Mem,Dim:Mem" and is
		// laid over the common members, then ordered by dimAll. For example, "Account:A1" with
		// dimAll [Account, AuditTrail, …] gives [A1, cvtAt, …common members]. Dimensions found in
		// neither map become null in the tuple.
		Set<String> cells = new HashSet<>(16);
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		if (cells.isEmpty()) {
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		// The write is tagged with source M1.
		OlapCommandUtil.addSourceMeasure(getModelNumber(), info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});

		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0L).getCvtDiffAudittrial();//折算差异审计追踪
		// 这里将数据设置为NULL
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String, String> memberMap = new HashMap<>(16);
			//拷贝公共维度信息
			memberMap.putAll(dimValMap);
			String[] ds = k.split(",");
			for (String dim : ds) {
				String[] pair = dim.split(":");
				memberMap.put(pair[0], pair[1]);
			}

			dimAll.forEach(d -> {
				//审计追踪取折算差异成员
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}

			});
			cellSets.set(difMembers.toArray(new String[0]), measure, null);
		});
		OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
	}


	/**
	 * Viewpoint members overwrite page members of the same dimension.
	 */
	private Map<String, String> getCommonMemberMap() {
		Map<String, String> commonMemberMap = new HashMap<>();
		this.getSpreadModel().getFilter().getPageDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
				.forEach(m -> commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
		return commonMemberMap;
	}

	/**
	 * Dimension numbers ordered by dseq; doCleanData builds each tuple in this order, matching the
	 * dimensions set on the save command.
	 */
	private List<String> getAllDim() {
		List<String> allDim = new ArrayList<>();
		QueryServiceHelper
				.query("bcm_dimension", "number",
						new QFilter[] { new QFilter("model", "=", getModelId()) }, "dseq")
				.forEach(e -> {
					allDim.add(e.getString("number"));
				});
		return allDim;
	}

	/**
	 * Collects MD cell values keyed by their members sorted by dimension number, for example
	 * "Account:A1,ChangeType:C1". Non-numeric cells go to "txt", and numeric cells go to "number"
	 * or, when any member is non-leaf or label, to "number_unleaf".
	 */
	private Map<String, Map<String, ? extends Object>> getAllData() {
		Map<String, Map<String, ? extends Object>> data = new HashMap<>();
		Map<String, BigDecimal> numberData = new HashMap<>();
		Map<String, BigDecimal> unleafNumberData = new HashMap<>();
		Map<String, Object> txtData = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			// The area range is "start:end" in Excel notation; pos2Point gives [column, row], so
			// rows loop over index 1 and columns over index 0.
			String[] range = p.getAreaRange().split(":");
			int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
			int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
			for (int r = startXY[1]; r <= endXY[1]; r++) {
				for (int c = startXY[0]; c <= endXY[0]; c++) {
					Cell cell = this.getEffectiveSheet().getCell(r, c);
					if (isDiffableCell(cell)) {
						sb.setLength(0);
						cell.getMemberFromUserObject().stream()
								.sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
								.forEach(m -> sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber())
										.append(','));
						boolean isLeaf = !cell.getMemberFromUserObject().stream()
								.anyMatch(m -> isNoneLeafOrLableMember(m));
						if (sb.length() > 0) {
							if (!cell.getVariant().isNumber()) {
								// deleteCharAt drops the trailing comma left by the join.
								txtData.put(sb.deleteCharAt(sb.length() - 1).toString(),
										cell.getValue() != null ? cell.getValue().toString() : null);
							} else {
								if (isLeaf) {
									numberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
											cell.getVariant().toBigDecimal());
								} else {
									unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(),
											cell.getVariant().toBigDecimal());
								}
							}
						}
					}
				}
			}
		}
		data.put("number", numberData);
		data.put("number_unleaf", unleafNumberData);
		data.put("txt", txtData);
		return data;
	}

	/**
	 * Only MD data cells with at least one member have a key to clear.
	 */
	private boolean isDiffableCell(Cell cell) {
		return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null
				&& !cell.getMemberFromUserObject().isEmpty();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		if ("btn_schemecollect".equals(actionId) && evt.getReturnData() != null) {
			// The OLAP source marker lives in the thread cache only while callBackAllClean runs
			// and is removed right after, also when it throws, so later saves on this thread do
			// not see it.
			ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
			try {
				callBackAllClean();
			} finally {
				ThreadCache.remove("mdsave.ose");
			}
			// 集成执行
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
			IDataModel model = this.getModel();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Year.getNumber());
			Pair<Long, String> currencyPair = currentReportCommonParam4Pair
					.get(SysDimensionEnum.Currency.getNumber());
			DynamicObject currencyDim = model.getDataEntity()
					.getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
			ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();

			DynamicObjectCollection col = new DynamicObjectCollection();
			for (DynamicObject scheme : BusinessDataServiceHelper.load(selectRows.stream().map(row -> {
				return row.getPrimaryKeyValue();
			}).toArray(), MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
				col.add(scheme);
			}
			// Submits the chosen schemes for the current org, scenario, currency, year and period,
			// with a hook that marks the run as coming from this page and collects into this
			// report. A false return means it went to the background, and only a tip is shown.
			if (entityPair != null && periodPair != null && yearPair != null && currencyDim != null) {
				try {
					Pair<Long, String> currencyDimPair = Pair.onePair(currencyDim.getLong("id"),
							currencyDim.getString("number"));
					if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, currencyDimPair,
							Pair.onePair(this.getModelId(), this.getModelNumber()), scene, currencyPair, yearPair,
							periodPair, Sets.newHashSet(this.getTemplateId()), ctx -> {
								ctx.putCustomParam("isFromProcess", Boolean.TRUE);
								ctx.putCustomParam("pageDomain", this.getSpreadModel().getFilter().getPageDomain());
								ISSchemeDataCollectHelper.collectRpt(ctx, this);
							})) {
						getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志",
								"CslReportProcessPlugin_16", "fi-bcm-formplugin", new Object[0]), 3000);
						return;
					}
				} catch (Exception e) {
					getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
					return;
				}
				// On synchronous success the report reloads and then saves the spread after
				// calculation.
				this.refresh();
				this.invokeSaveSpreadJsonAfterCalculate();
				getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看",
						"CslReportProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), 3000);
			} else {
				getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币别",
						"CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
			}
			// The log lists the chosen scheme numbers; the early returns above skip it.
			Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
			writeLog(ResManager.loadKDString("集成取数", "CslReportProcessPlugin_25", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("体系，方案编码：%s，执行成功", "CslReportProcessPlugin_26",
							"fi-bcm-formplugin", new Object[0]), numbers));
		}
		if ("import".equals(actionId) && evt.getReturnData() != null) {
			getView().showSuccessNotification(
					ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin", new Object[0]));
			this.refresh();
		} else if ("extty_callback".equals(actionId)) {
			this.extTYCallback();
		} else if ("mergeByTemplate".equals(actionId)) {
			Object data = evt.getReturnData();
			if (data != null) {
				this.execMergeSumBYTemplate((Boolean) data);
			}
		} else if ("mergesum_callback".equals(actionId)) {
			this.execMergeSumByTplCallBack();
		}
		if ("bcm_tableadjustment_exten".equals(actionId) && evt.getReturnData() != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			this.refresh();
		}

		// A saved table adjustment triggers the save rules, current-period or YTD generation and
		// the beginning-period carry, in that order, before reloading.
		if ("bcm_tableadjustment".equals(actionId)) {
			if (evt.getReturnData() != null) {
				this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
				this.generateDataOfCurrPeriodOrYDT();
				this.generateBeginPeriodCarry();
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
						"fi-bcm-formplugin", new Object[0]));
				this.refresh();
			}
		}

		if ("bcm_extmergetype".equals(actionId)) {
			if (evt.getReturnData() != null) {
				// The returned merge type decides whether source organisations are kept.
				this.extTY(ExtMergeEnum.KEEPENTITY.getType().equals((evt.getReturnData().toString())));
			}
		}
	}

	private boolean checkMergeDataSource() {
		// True when the merge setting for the org's base member (copyfromId when non-zero),
		// scenario, year and period has CSTE as merge data source. Without a setting it is false.
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		QFBuilder builder = new QFBuilder();
		Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
		IDNumberTreeNode entity = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", orgid);
		Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
		builder.add("org", "=", baseId);
		builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
		builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
		builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
		builder.add("model", "=", this.getModelId());
		DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());
		return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
	}

	@Override
	protected void setPageComponentEnable() {
		// Page dimensions are editable only with an entity present. The Entity page F7 is enabled
		// only for the HW app, unless Entity is also in the filter domain, where the second loop
		// enables it. Filter-domain F7s are always enabled.
		for (IDimension page : this.getSpreadModel().getFilter().getPageDomain().getDimensions()) {
			String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
			if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
				this.setRPTEnable(!noEntity(), f7key);
			} else {
				Set<String> nums = this.getSpreadModel().getFilter().getFilterDomain().getDimensions()
						.stream().map(d -> d.getNumber()).collect(Collectors.toSet());
				if (!nums.contains(page.getNumber())) {
					this.setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
				}
			}
		}
		for (IDimension page : this.getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
			String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
			this.setRPTEnable(true, f7key);
		}
		this.setRPTEnable(!noEntity(), "shortcut_select");
	}

	@Override
	protected void afterSwitchChangeValue(boolean addTabListener) {
		// Completes a tab switch parked in readytoselect: clears the modified flag, pushes the
		// cache, optionally re-adds the listener and selects the tab. reportTabSelected then
		// proceeds because nothing is marked modified.
		String tapkey = this.getPageCache().get("readytoselect");
		if (StringUtils.isNotEmpty(tapkey)) {
			setModified(false);
			this.getPageCache().remove("readytoselect");
			this.forcePushCache();
			Tab reporttab = (Tab) this.getControl("reporttab");
			if (reporttab != null) {
				if (addTabListener) {
					reporttab.addTabSelectListener(this::reportTabSelected);
				}
				reporttab.selectTab(tapkey);
			}
		}
	}

	/**
	 * The edit mutex key is the MD5 of "org,template,scenario,year,period,currency,isonlyquery",
	 * so query-only pages and editing pages lock separately. EC or DC are replaced by the org's
	 * real currency, so both lock the same key as that currency.
	 */
	private String getMutexKey() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String org = map.get(DimTypesEnum.ENTITY).toString();
		String template = String.valueOf(this.getTemplateId());
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String currency = map.get(DimTypesEnum.CURRENCY).toString();

		if ("EC".equals(currency) || "DC".equals(currency)) {
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			DynamicObject memberTree = OrgCurrencyServiceHelper
					.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year,
							Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
			currency = memberTree.getString("currency.number");
		}

		String isOnlyQuery = (String) this.getView().getFormShowParameter().getCustomParam("isonlyquery");
		return kd.fi.bcm.fel.common.StringUtils.stringToMD5(
				String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency, isOnlyQuery));
	}

	@Override
	protected void mutexControl() {
		// When the mutex cannot be obtained, toolbar and sheet are locked only if the current user
		// is online from more than one IP.
		if (!isNeedMutexLock()) {
			return;
		}
		String mutexKey = getMutexKey();
		boolean success = requestMutex(mutexKey);
		if (!success && isCurUserMultiIPLogin()){
			lockToolbar(success);
			lockSheet(!success);
		}
	}

	/**
	 * Reads up to 10000 open sessions (no logout time) of the current user, newest first, and
	 * reports true when they come from more than one distinct IP.
	 */
	private boolean isCurUserMultiIPLogin(){
		// 查询在线的用户是否在多个地方登录
		long currUserId = RequestContext.getOrCreate().getCurrUserId();
		QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
		QFilter userFilter = new QFilter("userid", "=", currUserId);
		DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his",
				"userid,username,loginip,client,logintime", new QFilter[] { logouttimeFilter, userFilter },
				"logintime desc", 10000);
		Set<String> ips = onlineRecords.stream().map(m->m.getString("loginip")).collect(Collectors.toSet());
		log.info(String.join(",",ips));
		if (ips.size()>1){
			return true;
		}
		return false;
	}

	/**
	 * Success means the mutex service grants the key or this page already holds the same key. On
	 * failure the old key is released first, while pageCache_locked is still empty so the release
	 * goes through, and then the page is marked locked. On success the key is stored for the tab
	 * and a different old key is released.
	 */
	private boolean requestMutex(String mutexKey) {
		String oldkey = getLocalMutexKey();
		String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
				"fi-bcm-formplugin", new Object[0]);
		boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc)
				|| mutexKey.equals(oldkey);
		if (!mutex) {
			this.releaseOldMutexLock(oldkey);
			this.getPageCache().put("pageCache_locked", "true");
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey,
					"bcm_reportentity", opDesc);
			if (lockInfo != null && isCurUserMultiIPLogin()) {
				String tips = String.format(
						ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63",
								"fi-bcm-formplugin", new Object[0]),
						UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
				this.getView().showTipNotification(tips, 3000);
			}
		} else {
			this.setLocalMutexKey(mutexKey);
			if (!mutexKey.equals(oldkey)) {
				this.releaseOldMutexLock(oldkey);
			}
		}
		return mutex;
	}

	@Override
	protected void closeTab(String key) {
		// Closing a tab releases the mutex stored for it, under the open-report lock.
		BcmDLockUtil.lockOpenReport(this.getView().getPageId());
		if (key != null && !key.isEmpty()) {
			String mutexHolder = this.getLocalMutexKey();
			if (mutexHolder != null) {
				this.releaseOldMutexLock();
				String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
						"fi-bcm-formplugin", new Object[0]);
				MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
			}
		}
		super.closeTab(key);
		BcmDLockUtil.canUnlockOpenReport(this.getView().getPageId());
	}

	/**
	 * Stores the mutex key in the main view's page cache under page id + number + suffix. The
	 * number is the template number when sorted by entity and the org number otherwise, so each
	 * tab of the page has its own slot.
	 */
	@Override
	protected void setLocalMutexKey(String mutexKey) {
		String number;
		if (this.isSortByEntity()) {
			number = this.getTemplateModel().getNumber();
		} else {
			Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
			String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);// 组织维度编码
			number = orgNumber;
		}
		this.getView().getMainView().getPageCache()
				.put(this.getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
	}

	@Override
	protected String getLocalMutexKey() {
		String number = getMutexLockNumber();
		return this.getView().getMainView().getPageCache()
				.get(this.getView().getPageId() + number + "pageCache_oldMutexKey");
	}

	/**
	 * Variant for a tab that is not the current one; releaseAllMutex passes each tab's template
	 * and org numbers.
	 */
	protected String getLocalMutexKey(String tmpNumber, String orgNumber) {
		String number = getMutexLockNumber(tmpNumber, orgNumber);
		return this.getView().getMainView().getPageCache()
				.get(this.getView().getPageId() + number + "pageCache_oldMutexKey");
	}

	private String getMutexLockNumber() {
		String number;
		if (this.isSortByEntity()) {
			number = this.getTemplateModel().getNumber();
		} else {
			Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
			String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);// 组织维度编码
			number = orgNumber;
		}
		return number;
	}

	private String getMutexLockNumber(String tmpNumber, String orgNumber) {
		String number;
		if (this.isSortByEntity()) {
			number = tmpNumber;
		} else {

			number = orgNumber;
		}
		return number;
	}

	/**
	 * Memoises only a true answer in the page cache; a false answer deserializes the report
	 * postman on every call. A missing postman throws.
	 */
	@Override
	protected boolean isSortByEntity() {
		if (this.getPageCache().get("isSortByEntity") != null) {
			return true;
		}
		String postmanSerial = (String) this.getFormCustomParam("reportpostman");
		if (StringUtils.isEmpty(postmanSerial)) {
			throw new KDBizException("not found ReportPostman Info!");
		}
		AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
		if (postman.isSortByEntity()) {
			this.getPageCache().put("isSortByEntity", "1");
		}
		return postman.isSortByEntity();
	}

	@Override
	protected boolean isNeedMutexLock() {
		// Mutexes apply only outside source mode, with global parameter P001 on, an isolation key
		// passed to the form, and a main view present.
		if (isSource()) {
			return false;
		}
		if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
			return false;
		}
		if (StringUtils.isEmpty(getMutexCacheKey())) {
			return false;
		}
		return !ObjectUtils.isEmpty(this.getView().getMainView());
	}

	/**
	 * Releases the given key unless the page is marked locked or mutexes are off, and clears this
	 * tab's slot when it held that key.
	 */
	protected void releaseOldMutexLock(String key) {
		String locked = this.getPageCache().get("pageCache_locked");
		if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
			if (!isNeedMutexLock()) {
				return;
			}
			String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62",
					"fi-bcm-formplugin", new Object[0]);
			MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
			if (key.equals(this.getLocalMutexKey())) {
				this.setLocalMutexKey(null);
			}
		}
	}


	/**
	 * 强制解锁
	 **/
	@Override
	public void forceReleaseMutex() {
		// Offers a forced unlock only when the app cache under the isolation key already records
		// this report's mutex key.
		if (!isNeedMutexLock()) {
			return;
		}

		Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
		if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
			getView().showConfirm(
					ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]),
					"", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					new ConfirmCallBackListener("forceReleaseMutex", this));
		}
	}

	@Override
	protected String getMutexCacheKey() {
		return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
	}

	@Override
	public void pageRelease(final EventObject e) {
		releaseAllMutex();
	}

	/**
	 * 释放所有解锁
	 */
	private void releaseAllMutex() {
		// Releases every tab's stored mutex key and clears its slot when the page goes away. If
		// mutexes are not needed, the whole loop ends at the first tab holding a key.
		for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
			String tmpNumber = templateModel.getNumber();
			String orgNum = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
			String mutexHolder = getView().getMainView().getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey");
			if (mutexHolder != null) {
				String locked = this.getPageCache().get("pageCache_locked");
				if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
					if (!isNeedMutexLock()) {
						return;
					}
					String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin",
							new Object[0]);
					MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
					getView().getMainView().getPageCache().put(
							getView().getPageId() + getMutexLockNumber(tmpNumber, orgNum) + "pageCache_oldMutexKey", null);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("forceReleaseMutex".equals(callBackId)) {
			String mutexCacheKey = getMutexKey();
			String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
			// The forced release targets "bcm_reportentity", the same entity releaseAllMutex
			// uses. On success the toolbar is locked and the sheet cells are
			// unlocked for editing.
			boolean bool = MutexServiceHelper.release(getMutexKey(), "bcm_reportentity", opDesc);
			// lockToolbar(true) passes true to setRPTEnable, which enables the edit buttons and
			// clears the notSave marker; the sheet cells are then unlocked and the key is claimed
			// again for this page.
			if (bool) {
				// 强制后解锁
				lockToolbar(true);
				lockSheet(false);

				requestMutex(mutexCacheKey);
				setLocalMutexKey(mutexCacheKey);
				getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120",
						"fi-bcm-formplugin", new Object[0]));

			}
		}
	}

	/**
	 * Locks or unlocks the whole used sheet on the client, starting at row 0, column 0.
	 */
	private void lockSheet(boolean islock) {
		Sheet sheet = getEffectiveSheet();
		if (islock) {
			new SpreadEasyInvoker(getClientViewProxy(), "report")
					.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		} else {
			new SpreadEasyInvoker(getClientViewProxy(), "report")
					.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		}
	}

	@Override
	protected boolean isPC() {

		// Both fields are read only when the page model has them; without either, the parent
		// decides.
		DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties()
				.containsKey("bcm_currencymembertree")
						? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;

		DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties()
				.containsKey("bcm_processmembertree")
						? getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;

		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		if (currency != null && process != null && ids != null) {

			String queryCurrency = null;
			Object entity = ids.get(DimTypesEnum.ENTITY);
			if (entity != null) {
				DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
						Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
						Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				if (orgCurrency != null) {
					queryCurrency = orgCurrency.getString("number");
				}

				// The page currency is resolved for the selected process with zero year and
				// period, and the result counts as PC when it differs from the org's currency for
				// the report year and period. For example, EC resolving to the org's own currency
				// gives false.
				Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
						(long) entity, process.getString("number"), currency.getString("number"), 0L, 0L);

				return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
			}

			return super.isPC();

		} else {
			return super.isPC();
		}

	}

	@Override
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		// 源表快捷菜单定制
		if (this.isSource()) {
			SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(),
					MapInitHelper.ofMap("isHide", true));
		} else {
			super.setSpreadCommonStyle(invoker);
			if (ConfigServiceHelper.getGlobalBoolParam("P004") && !this.isNewTab())
				invoker.addContextMenuItem("queryOlapOp",
						ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin",
								new Object[0]),
						new String[] { "viewport" });
			if (this.getTemplateModel().isSaveByDim() && !this.isFromQuery()) {
				invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("快捷表式调整",
						"AbstractMultiReportPlugin_238", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
			}
		}
	}

	@Override
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
		if (this.getTemplateModel().isSaveByDim() && !this.isFromQuery()) {
			invoker.addContextMenuItem("tableAdjust", ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
					"fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
		}
	}

	@Override
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
		if (ConfigServiceHelper.getGlobalBoolParam("P004") && !this.isNewTab()) {
			invoker.addContextMenuItem("queryOlapOp",
					ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin", new Object[0]),
					new String[] { "viewport" });
		}
	}

	public void queryOlapOp() {
		// Opens the OLAP operation trace for the selected cell's dimension combination in a new
		// main tab; nothing happens without cell info.
		checkPerm("queryOlapOp");
		Map<String, Object> cellInfo = getCellInfo();
		if (cellInfo == null) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_traceolapop");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formparam.setCustomParam("comb", cellInfo.get("dimNumber2MembNumber"));
		formparam.setCustomParam("cube", this.getModelNumber());
		formparam.setCustomParam("modelid", String.valueOf(getModelId()));
		this.getView().showForm(formparam);
	}

	@Override
	protected void initDefaultFirstFilterDomain(ORM orm) {
		super.initDefaultFirstFilterDomain(orm);
	}

	private void openAnalysisHelperView(boolean isCellSelect) {
		// isCellSelect means refresh only: without an open helper, tracked by
		// AnalysisHelperPageId, the method returns. A stale id is removed from the page cache.
		String pageId = getPageCache().get("AnalysisHelperPageId");
		if (pageId == null && isCellSelect) {
			return;
		}
		IFormView helperView = getView().getMainView().getView(pageId);
		if (helperView == null && isCellSelect) {
			getPageCache().remove("AnalysisHelperPageId");
			return;
		}
		boolean isOpenForm = helperView == null;
		Map<String, String> commonMemberMap = getCommonMemberMap();
		dealCurrency(commonMemberMap);
		SpreadSelector selector = this.getSpreadSelector();
		Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
		List<Map<String, Integer>> selections = selector.getSelections();
		// When the helper is being opened, a bad cell throws through buildExceptionMsg; when
		// refreshing, the message is carried to the helper in errorMsg instead.
		String errorMsg = checkAndBuildCells(isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
		// Cells with the same dimension combination collapse into the first one.
		selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);
		if (StringUtils.isEmpty(errorMsg)) {
			QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(
					MemberReader.findModelNumberById(getModelId()));
			new ReportStyleHandle(this).addCommonDimensions(queryStatusCommandInfo);
			errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo, commonMemberMap,
					selectedCellsInfoMap, false);
			if (StringUtils.isNotEmpty(errorMsg)) {
				// In refresh mode buildExceptionMsg only returns the message, and the helper
				// receives errorMsg through its parameters.
				buildExceptionMsg(isOpenForm, errorMsg);
			}
		}
		Sheet effectiveSheet = getEffectiveSheet();
		int unit = (Integer) effectiveSheet.getUserObject("dataunit");
		Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,
				getModelId());
		if (isOpenForm) {
			// A selection whose changing dimensions are more than the helper supports is refused
			// before the floating form opens.
			if (!checkResult.p1) {
				getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。",
						"AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number",
					new QFilter("model", "=", getModelId()).toArray());
			Map<Object, DynamicObject> dimMap = doc.stream()
					.collect(Collectors.toMap(k -> (Object) k.getLong("id"), v -> v));
			List<String> dimNums = dimMap.values().stream().map(o -> o.getString("number"))
					.collect(Collectors.toList());
			// Dimensions of the model that are not in the common filter are passed as row and
			// column dimensions.
			dimNums.removeAll(commonMemberMap.keySet());
			FormShowParameter param = new FormShowParameter();
			OpenStyle openStyle = param.getOpenStyle();
			openStyle.setShowType(ShowType.Floating);
			openStyle.setFloatingDirection(FloatingDirection.BottomRight);
			param.setFormId("bcm_analysis_helper");
			String newPageId = getPageIdAndCache(getPageCache(), "bcm_analysis_helper");
			getPageCache().put("AnalysisHelperPageId", newPageId);
			param.setPageId(newPageId);
			param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			param.setCustomParam("changeDim", checkResult.p2);
			param.setCustomParam("isMutilchangeDim", Boolean.valueOf(!checkResult.p1.booleanValue()));
			param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(dimNums));
			param.setCustomParam("unit", String.valueOf(unit));
			param.setCustomParam("KEY_MODEL_ID", getModelId());
			getView().showForm(param);
		} else {
			CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh",
					isCellSelect);
			helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap",
					ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
			helperView.getFormShowParameter().setCustomParam("isMutilchangeDim",
					Boolean.valueOf(!checkResult.p1.booleanValue()));
			helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
			helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
			sendMsg(this.getView(), com1);
		}
	}

	private String checkAndBuildCells(boolean isOpenForm, Map<String, String> commonMemberMap, SpreadSelector selector,
			Map<String, Map<String, String>> selectedCellsInfoMap, List<Map<String, Integer>> selections) {
		String errorMsg = "";
		// Without a multi-selection list, the selector rectangle is walked row by row; isEnd also
		// stops the outer loop after the first error.
		if (CollectionUtils.isEmpty(selections)) {
			boolean isEnd = false;
			for (int i = selector.getStartRow(); i < selector.getEndRow() + 1 && !isEnd; i++) {
				for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
					errorMsg = processCell(i, j, isOpenForm, selectedCellsInfoMap, commonMemberMap);
					if (StringUtils.isNotEmpty(errorMsg)) {
						isEnd = true;
						break;
					}
				}
			}
		} else {
			for (Map<String, Integer> selection : selections) {
				errorMsg = processCell(selection.get("row").intValue(),
						selection.get("col").intValue(), isOpenForm, selectedCellsInfoMap, commonMemberMap);
				if (StringUtils.isNotEmpty(errorMsg)) {
					break;
				}
			}
		}
		return errorMsg;
	}

	private String processCell(int row, int col, boolean isOpenForm,
			Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
		Cell cell = getEffectiveSheet().getCell(row, col);
		// A cell outside the MD data domain is an error for the whole selection; otherwise its
		// dimension map is recorded under its Excel address.
		if (!cell.isMdDataDomain()) {
			return buildExceptionMsg(isOpenForm, ResManager.loadKDString("所选单元格无有效维度组合。",
					"AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[0]));
		}
		selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), getCellDimMemberMap(cell, false));
		return "";
	}

	/**
	 * Throws when opening the helper and returns the message when refreshing it.
	 */
	private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
		if (isOpenForm) {
			throw new KDBizException(exceptionMsg);
		}
		return exceptionMsg;
	}

	/**
	 * Keeps the first cell for each distinct dimension map in selection order; A1 and B1 with
	 * equal combinations leave only A1.
	 */
	private Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(
			Map<String, Map<String, String>> selectedCellsInfoMap) {
		Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
		for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
			if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())) {
				selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
			}
		}
		return selectedCellsInfoMapDuplicate;
	}

	/**
	 * Combines the common members with the cell's own members, the cell winning, and records the
	 * result under the cell's Excel address; cells without members are skipped.
	 */
	private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap,
			Map<String, String> commonMemberMap, Cell cell) {
		List<IDimMember> memberList = cell.getMemberFromUserObject();
		if (memberList != null) {
			Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
			dimValueMap.putAll(commonMemberMap);
			for (IDimMember dimMember : memberList) {
				String dimNumber = dimMember.getDimension().getNumber();
				String number = dimMember.getNumber();
				dimValueMap.put(dimNumber, number);
			}
			selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
		}
	}

	@Override
	protected void checkAndSendMsgToAnalysisHelper() {
		openAnalysisHelperView(true);
	}

	/**
	 * Marks selected formula cells with lockFormula=true, the mark unLockCalculate removes. A
	 * selection of extended cells only gets its own tip, and a selection without lockable formula
	 * cells gets another.
	 */
	public void lockCalculate() {
		checkPerm("lockcalculate");
		SelectCell selectCell = this.getSelectCell();
		List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
		if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null
				&& selectCell.getSelectOtherCell() == null) {
			getView().showTipNotification(ResManager.loadKDString("拓展数据区域不支持该操作。", "AbstractMultiReportPlugin_240",
					"fi-bcm-formplugin", new Object[0]));
			return;
		} else if (selectCellWithFormulaWithoutLock == null) {
			getView().showTipNotification(ResManager.loadKDString("无可锁定公式取数的单元格。", "AbstractMultiReportPlugin_241",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		StringBuilder sb = new StringBuilder();
		int size = selectCellWithFormulaWithoutLock.size();
		int flag = size - 1;
		for (int i = 0; i < size; i++) {
			Cell cell = selectCellWithFormulaWithoutLock.get(i);
			cell.setUserObject("lockFormula", true);
			sb.append(cell.getExcelAxis());
			if (i != flag) {
				sb.append("|");
			}
		}
		cacheSpreadModel();
		this.setReportStausBar(null);
		getView().showSuccessNotification(
				ResManager.loadKDString("锁定成功。", "AbstractMultiReportPlugin_243", "fi-bcm-formplugin", new Object[0]));
		saveOpLog(
				ResManager.loadKDString("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin",
						new Object[0]),
				ResManager.loadKDString("%1s,%2s,%3s,%4s 锁定单元格:%5s", "CslReportProcessPlugin_31", "fi-bcm-formplugin",
						new Object[0]),
				sb);
	}

	
 


	/**
	 * Sorts each selected cell into one group, in this order: extended rows (extrowpkid set),
	 * formula cells without a lock message, and all others.
	 */
	public SelectCell getSelectCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell != null) {
					if (cell.getUserObject("extrowpkid") != null) {
						selectCell.addExtCell(cell);
					} else if ((cell.hasFormula())
							&& (StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null)))) {
						selectCell.addCellWithFormulaWithoutLock(cell);
					} else {
						selectCell.addOtherCell(cell);
					}
				}
			}
		}
		return selectCell;
	}

	/**
	 * Collects selected cells that carry lockFormula and report no lock message.
	 */
	public SelectCell getLockFormulaCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell != null) {
					if ((cell.getUserObject("lockFormula") != null)
							&& (StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null)))) {
						selectCell.addLockFormulaCell(cell);
					}
				}
			}
		}
		return selectCell;
	}

	/**
	 * Returns (float-area cells with their own MyCompany, all other selected cells). As soon as
	 * fixed and extended cells have both been seen, it returns two empty lists, which tableAdjust
	 * then reports as nothing to adjust.
	 */
	private Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(
			Map<String, Object> selectColNumAndExtModelNum, boolean isMycompany) {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		List<Map<String, String>> selectDimCell = new ArrayList(10);
		
		List<Map<String, String>> floatSelectDimCell = new ArrayList(10);
		String cube = getModelNumber();
		boolean isSelectDimCell = false;
		boolean isSelectExtCell = false;
		SpreadManager sm = this.getSpreadModel();
		int firstExtColFlag = -1;
		long modelId = getModelId();
		
		Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
		// In MyCompany mode, each area's float ranges are mapped to the MyCompany conversion of
		// its first base point, for cells inside them to use.
		if (isMycompany) {
			// 如果是公司取数，需要获取选中的浮动范围及浮动范围的公司
			for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
				List<RangeModel> rangeModels = p.getFloatDataArea();
				// 公司自动转换公司
				List<BasePointInfo> basePoints = p.getBasePoints();
				if (!basePoints.isEmpty()) {
					String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p), cube);
					floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
				}
				
			}
		}

		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			List<String> extCols = new ArrayList<>();
			
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				if ((isSelectDimCell) && (isSelectExtCell)) {
					return new Pair(new ArrayList(1), new ArrayList(1));
				} 
				Cell cell = sheet.getCell(i, j);
				// A cell tagged by tableAdjust's lock check is untagged and excluded.
				if (cell.getUserObject("canTableAdjust") != null) {
					cell.removeUserObject("canTableAdjust");
				}	else if (cell.getUserObject("extrowpkid") != null) {
					isSelectExtCell = true;
					Map<String, String> map = new HashMap<>(16);
					
					// 判断表格是否为 枚举 或者 文本类型的表格，提交扩展表数据时不处理
					DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm, dataTypeMap);
					
					// Extended cells count only for DEFAULT, UNCURRENCY or CURRENCY data, since
					// text or enum columns are not submitted.
					if(DataTypeEnum.DEFAULT == cellDataType || DataTypeEnum.UNCURRENCY == cellDataType || DataTypeEnum.CURRENCY == cellDataType) {
						String extrowpkid = String.valueOf((Object) cell.getUserObject("extrowpkid"));
						map.put("extrowpkid", extrowpkid);
						selectDimCell.add(map);

						// 只取第一个选中扩展单元格所在行的扩展列
						if ((firstExtColFlag == -1) || (firstExtColFlag == i)) {
							String extModelNumber = sm.getExtModelNumber(i, j);
							extCols.add(sm.getExtHeadCol2(i, j));
							selectColNumAndExtModelNum.put("extModelNumber", extModelNumber);
							selectColNumAndExtModelNum.put("extModelExtColsNumber", extCols);
							firstExtColFlag = i;
						}
					}

				} else if (cell.isMdDataDomain() && (cell.getUserObject("KEY_DIM_FLAG") != null)) {
					isSelectDimCell = true;
					Map<String, String> map = new HashMap<>(16);
					Object value = cell.getValue();
					map.put("cellvalue", value == null ? "" : value.toString());
					List<DimMember> dims = (List<DimMember>)cell.getUserObject("KEY_DIM_FLAG");
					for (DimMember mem : dims) {
						// Entity is stored as "number|id", with the id of the entity found by
						// getPar_SonNum, which checkDimMemCanSave later splits apart.
						if ("Entity".equals(mem.getDimension().getNumber())) {
							IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
							map.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
						} else {
							map.put(mem.getDimension().getNumber(), mem.getNumber());
						}
					}
					if (isMycompany) {
						boolean isInFloat = false;
						for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
							List<RangeModel> key = floatRange2num.getKey();
							if (PositionInfo.isInArea(key, cell)) {
								map.put("MyCompany", floatRange2num.getValue());
								floatSelectDimCell.add(map);
								isInFloat = true;
								break;
							}
						}
						if(!isInFloat) {
							selectDimCell.add(map);
						}
						
					} else {
						selectDimCell.add(map);
					} 
				}
			}
		}
		// Extended entries are made unique by extrowpkid and sorted by it as strings.
		if (isSelectExtCell) {
			selectDimCell = (List)selectDimCell
					.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> {
						return new TreeSet<Map<String, String>>(Comparator.comparing(map -> {
							return map.get("extrowpkid");
						}));
					}), ArrayList::new));
		}
		return new Pair(floatSelectDimCell, selectDimCell);
	}
	
	@Override
	protected void checkAndFixHideMember(Cell cell, boolean addMem) {
		// The period supplier is cached on the spread model before HideLogicImpl fixes hidden
		// members.
		SpreadManager sm = this.getSpreadModel();
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
		HideLogicImpl.checkAndFixHideMember(this.getModelId(), this.getSpreadModel(), cell, addMem);
	}

	@Override
	// 取出缓存的chk选中单元格，并重设选区
	public Cell getCHKReportFixCell() {
		// Takes the cached CHK cell stored as "row@col", removes it, and selects that single cell;
		// it returns null when none is cached.
		String chk_selectcell = getPageCache().get("chk_SelectCell");
		if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell)) {
			return null;
		} 
			int row = Integer.parseInt(chk_selectcell.split("@")[0]);
			int col = Integer.parseInt(chk_selectcell.split("@")[1]);
			getPageCache().remove("chk_SelectCell");
			SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
			String sj = ObjectSerialUtil.toByteSerialized(selector);
			getPageCache().put("spread_selector", sj);
			return getEffectiveSheet().getCell(row, col);
	}

	/**
	 * 处理浮动单元格与周边表格填充
	 */  
	@Override
	protected boolean setMsgBack2Cell(int r, int c, String entitynumber,
		boolean noUpdateSeq, boolean isnewMem) {
		// Caches the period supplier, then lets TemplateFloatUtil fill the float cell and its
		// neighbours.
		SpreadManager sm = this.getSpreadModel();
		ReportSpecialVariableUtil.cachePeriodSupplier(sm,
			(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
		return TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), sm,
			r, c, entitynumber, noUpdateSeq, isnewMem, null, null);
	}

	@Override
	protected void registSpreadShortcutKey() {
		// Adds a shortcut key that triggers showDetailMsg.
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDetailMsg", "A", true, true,
				true);
	}

	/**
	 * 工具栏：详细信息
	 */
	public void showDetailMsg() {
		// Shows the member analysis of the top-left selected cell in a modal dialog; nothing
		// happens when the cell has no dimension map.
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
		if (cellInfo == null) {
			return;
		}
		String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", msg);
		getView().showForm(formparam);
	}

	// ---------------------------------报表扩展-----------------------------------
	/**
	 * 选择扩展数据合并设置打开弹窗处理逻辑
	 */
	private void selectExtMergeType() {
		//期间已关闭或未开启，不允许操作
		if (checkPeriodCanNotSave()) {
			// Needs an open data period; the chosen merge type returns through bcm_extmergetype.
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002","AbstractMultiReportPlugin_52",
				"fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 弹出汇总弹窗界面让选择保留组织还是不保留组织
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_extmergetype");
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}


	/**
	 * 开启异步处理拓展表数据
	 */
	private void extTY(boolean keepEntity) {
		// Opens a progress dialog tied to this page id, then runs ExtMergeThread on the pool, so
		// the log entry is written right after starting, not after completion. The result arrives
		// through extty_callback.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("\u6570\u636e\u6c47\u603b", "CslReportProcessPlugin_295",
			"fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
		ExtMergeThread dt = new ExtMergeThread(getSpreadModel(),
				MemberReader.findModelSNumberById(this.getModelId()),
				this.getOrgRelaMembSupplier(), pageId, keepEntity);

		ThreadPoolService.runExtMergeThread(() ->{
			dt.run();

		});
		String msg = "";
		if (keepEntity) {
			msg = String.format(ResManager.loadKDString("%s \u6c47\u603b\u62d3\u5c55\u6570\u636e-\u4fdd\u7559\u6765\u6e90\u7ec4\u7ec7",
				"CslReportProcessPlugin_38", "fi-bcm-formplugin", new Object[0]),
				getReportMsgForLog());
		} else {
			msg = String.format(ResManager.loadKDString("%s \u6c47\u603b\u62d3\u5c55\u6570\u636e-\u4e0d\u4fdd\u7559\u6765\u6e90\u7ec4\u7ec7",
				"CslReportProcessPlugin_39", "fi-bcm-formplugin", new Object[0]),
				getReportMsgForLog());
		}
		writeLog(ResManager.loadKDString("\u6c47\u603b\u62d3\u5c55\u6570\u636e", "CslReportProcessPlugin_37", "fi-bcm-formplugin", new Object[0]), msg);
	}

	/**
	 * 拓展表数据汇总回调处理
	 */
	private void extTYCallback() {
		// An error left in exterror by the background work is shown for 5000 and cleared;
		// otherwise the page refreshes as after the refresh button, without the mutex step.
		Object error = getPageCache().get("exterror");
		if (error != null) {
			getView().showTipNotification(error.toString(), 5000);
			getPageCache().remove("exterror");
		} else {
			if (getPageCache().get("isTop") != null) {
				ThreadCache.put("isTop", "0");
			}
			getPageCache().remove("isClosePageConfirm");
			getPageCache().remove("before_convert_change_confirm");
			refresh();
			setICMemeberBackgroundColor();
			controlSpreadStyle(null);
		}
	}


	//--------------------------------按报表合并汇总--------------------------------------------------//
	private void showMergeParma() {
		// Needs an open data period; the dialog's answer returns through mergeByTemplate.
		if (checkPeriodCanNotSave()) {
			getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002","AbstractMultiReportPlugin_52",
				"fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_choosemergepparam");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
		getView().showForm(showParameter);
	}

	/**
	 * 执行使用模板合并
	 */
	private void execMergeSumBYTemplate(boolean isContainNotMergeMember) {
		//公共维度参数
		Map<String,Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		//组织上下文
		Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		// Leaf entities have nothing to merge. For others a progress dialog opens and
		// MergeSumThread runs on the pool with the current template and common members; completion
		// returns through mergesum_callback.
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgPair.p1);
		if(orgTreeNode.isLeaf()){//叶子节点不处理
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("\u6309\u8868\u5408\u5e76\u6c47\u603b", "CslReportProcessPlugin_298",
			"fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
		Pair<Long, String> modelPair = Pair.onePair(getModelId(),this.getModelNumber());
		
		Long currentTplId = (Long)this.getCurrentReportTabInfo().getTemplateId();
		MergeSumThread mergeSumThread = new MergeSumThread(modelPair,currentTplId, currentReportCommonParam4Pair,pageId);
		mergeSumThread.setContainNotMergeMember(isContainNotMergeMember);
		// 执行汇总线程
		ThreadPoolService.runExtMergeThread(mergeSumThread::run);
	}
	
	/**
	 * 按模板合并回调
	 */
	private void execMergeSumByTplCallBack() {
		// 使用汇总回调处理
		extTYCallback();
	}
	

	/**
	 * 重写拓展表处理显示一次的逻辑
	 */
	@Override
	public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
		// After rows or columns are inserted in a show-once area, copies the members of the source
		// line into each new line, up to the dynamic range end, and refills each new line.
		// Deletions are ignored. For a vertical base point with insert index 10, two inserted
		// lines and show-once column 3, cell (10,3)'s members go to (11,3) and (12,3).
		if ((excuteInfo.getMethod() == RowColExcuteEnum.DELETEROW)
				|| (excuteInfo.getMethod() == RowColExcuteEnum.DELETECOL)) {
			return;
		}
		List<Integer> opDatas = excuteInfo.getOperationdata();
		if (opDatas.isEmpty()) {
			return;
		}
		int insertIndex = opDatas.get(0);
		int opSize = excuteInfo.getOperationdata().size();
		List<Integer> rcIndex = this.getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
		if (rcIndex.isEmpty()) {
			return;
		}
		BasePointInfo basePointInfo = this.getSpreadModel().getInAreaBasePosInfo(insertIndex);
		if (basePointInfo == null) {
			return;
		}
		RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
		int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
		int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
		Sheet sheet = this.getEffectiveSheet();
		for (int i = 1; i <= opSize; i++) {
			int currentLoopIndex = insertIndex + i;
			if (startIndex > currentLoopIndex || endIndex < currentLoopIndex) {
				break;
			}
			for (Integer index : rcIndex) {
				Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex)
						: sheet.getCell(currentLoopIndex, index);
				Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex)
						: sheet.getCell(insertIndex, index);
				for (IDimMember e : extendedCell.getMemberUserObject()) {
					// Members are deep copied so that the new cells do not share member objects
					// with the source cell.
					IDimMember copyDim = (IDimMember) ObjectSerialUtil.deepCopy((DimMember) e);
					cell.addDim2UserObject(copyDim);
				}

			}
			int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
			int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
			TemplateFloatUtil.setMsgBack2Cell(this.getModelId(), this.getSpreadModel(), r, c);
		}
		cacheSpreadModel();
	}

	/**
	 * 锁定取数区域
	 */
	@Override

	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		// Locks every data area on the client; RangeModel's y values are rows and its x values are
		// columns.
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
			RangeModel rangeModel = new RangeModel(e.getAreaRange());
			invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(),
					rangeModel.getRowSize(), rangeModel.getColSize());
		});
	}
}
