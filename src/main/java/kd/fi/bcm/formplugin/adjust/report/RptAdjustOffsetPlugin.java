/*
 * Drives the form that edits one adjustment/offset record as a spreadsheet (control key
 * "adjustreport"), with a panel of header dimension F7 fields above it. Page setup fills the
 * adjust model from the form's custom parameters, builds the sheet and the header fields from that
 * model, and applies row and column permission styles. Later header edits flow back into the model
 * through propertyChanged and are written back with cacheAdjustModel. Toolbar clicks are routed in
 * itemClick, and actions that could lose edits go through a confirm dialog whose callback id is
 * resolved in confirmCallBack. State that must survive between requests sits in the page cache,
 * such as the F7 key maps, button toggles, the sort flag, org data for new entries and
 * split-screen ids, while a companion bottom form exchanges CommandParam messages with this
 * plugin.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ArrayListMultimap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCM003SpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSceneVersionSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.UserObject;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 调整报告抵消页面插件
 *
 * Spreadsheet adjustment form that opens check reports for the selected entries, recalculates
 * formula rows per group, refreshes exchange-rate differences and handles confirm callbacks.
 *
 * <pre>
 *  调整分录报表
 * </pre>
 *
 * Form plugin for the offset adjustment draft. It keeps the header dimension fields, the cached
 * adjust model and the entry spreadsheet in step, and builds the F7 controls and lookup filters
 * for both.
 *
 * @description 抵消表插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * Page-cache key of the "show other currencies" toggle. itemClick flips the stored value
     * between "1" and "0" (the same literal key is used there), and setColumnVisble shows the
     * per-currency columns, whose keys contain "_", only while the value is "1".
     */
    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";

    /**
     * Value of the show-more-currency toggle while per-currency columns are hidden; a missing
     * value is treated the same way by setColumnVisble and itemClick.
     */
    private static final String UN_DISPLAY = "0";

    /**
     * Value of the show-more-currency toggle while per-currency columns are shown.
     */
    private static final String DISPLAY = "1";

    /**
     * Page-cache key under which viewDimensionInfo stores the serialized list of linkage mappings
     * when the selected row matches more than one mapping.
     */
    private static final String MAPPINGLIST_KEY = "dyList";

    /**
     * Page-cache key holding the id of the linkage mapping currently displayed in the tab grids,
     * stored next to the mapping list above.
     */
    private static final String MAPPING_CURRENTID = "currentID";

    /**
     * Key of the permission-class header field; setDefaultValue writes the model's class into it
     * and registerListener attaches the model-specific class filter to it.
     */
    private static final String PERMISSION_CLASS = "permclass";

    /**
     * Key of the header entity (merge node) field; getOrgFilter reads its long number as the
     * parent of the selectable org range.
     */
    private static final String ENTITY = "entity";

    /**
     * Custom-parameter key of the scenario id, the same literal that setDefaultValue reads for new
     * records and item navigation writes when switching records.
     */
    private static final String SCENARIO_ID = "scenarioId";

    /**
     * Key of the template catalog header field and custom parameter; beforeF7Select restricts its
     * picker by catalog type and permission class.
     */
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    /**
     * Toolbar key of share setting; itemClick opens the share page with it and closedCallBack
     * recognises the result by the same string.
     */
    private static final String btn_sharesetting = "btn_sharesetting";

    /**
     * Toolbar key of shared-entry search; also the close-callback id that closedCallBack routes to
     * openShareAdjustPage.
     */
    private static final String btn_shareentrysearch = "btn_shareentrysearch";


    /**
     * Opens a stored adjustment record in its own main-window tab, built from a freshly loaded
     * model rather than from this page's model; used after a copy and when the shared-entry search
     * returns another record.
     */
    private class OpenAdjustPage {
        /**
         * Primary key of the bcm_rptadjust record to open; appended to this page's id to form the
         * target page id, so one record maps to one tab.
         */
        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        private void openPage() {
            // The record is loaded anew here; a deleted record stops the call with a business
            // exception before any page is opened.
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();

            // Example: page id "P1" and pkId 88 give "P188"; a second call for record 88 finds
            // that page in the main view and only activates it.
            String pageId = getView().getPageId() + pkId;
            // 页面未打开时新建，否则激活已打开的页面
            if (mainPageView.getView(pageId) == null) {

                // The child form's open type is derived from the record's process number through
                // getOpenTypeByProcess.
                String opentype = getOpenTypeByProcess(sProcess);

                FormShowParameter param = new FormShowParameter();
                // The record opens in the offset entry form in edit status, as a new tab inside
                // the main window's tab area.
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");

                // The child receives the model id, merge node, process, currency flag and this
                // header's scenario, year and period ids, plus the whole model serialized under
                // adjust_model further down.
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am.getMultiplecurrency());
                param.setCustomParam("op_scene", getCtx().getScenarioId());
                param.setCustomParam("op_year", getCtx().getFyId());
                param.setCustomParam("op_period", getCtx().getPeriodId());
                // Only records linked to a check record (non-zero check record id) get their
                // Process and Currency members completed and are flagged view-only.
                if (am.getCheckrecordId() != 0) {
                    setCheckrecordInfo(am);
                }
                // Set after setCheckrecordInfo, so this Boolean replaces the "false" string that
                // method stores under the same key.
                am.put("isIncludeLinkage", Boolean.FALSE);
                // Highest group index already used by the record's entries, looked up by the
                // record id and passed as maxgroup.
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup",maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                // The form is shown through the parent view, and the queued client action is then
                // pushed to that parent with sendFormAction.
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {
                // Reuse path: the tab that already shows this record is activated instead of a
                // duplicate being opened.
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        /**
         * Builds an AdjustModel from the stored bcm_rptadjust row with this pkId; the outer
         * plugin's own model is left untouched.
         */
        private AdjustModel getAdjustModel() {
            AdjustModel am = new AdjustModel();
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24", "fi-bcm-formplugin",new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * 获取单据打开的类型：调整、抵消、报表
         *
         * @param sProcess
         * @return
         */
        protected String getOpenTypeByProcess(String sProcess) {
            // Case-insensitive mapping from process number to open type: e.g. "irpt" gives "rpt",
            // "CCADJ" gives "adjust", and any other number, such as "RAdj", falls through to
            // "elim". sProcess must not be null, since equalsIgnoreCase is called on it.
            String opentype = "";
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS") ||
                    sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")
            ) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am) {
            // Completes common dimensions for a record opened from a check record. The Process
            // entry always gets the process member whose number equals the record's process; a
            // Currency entry without a member gets the currency member whose number matches the
            // merge node's currency for the record's year and period.
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                if ("Process".equals(entry.getDimension().getNumber())) {
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                } else if ("Currency".equals(entry.getDimension().getNumber()) && null == entry.getMember()) {
                    DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                    DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number", new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
                    Member member = new Member();
                    member.setId(currencyDim.getLong("id"));
                    member.setName(currencyDim.getString("name"));
                    member.setNumber(currencyDim.getString("number"));
                    entry.setMember(member);
                }
            }
            // The model is flagged view-only and without linkage; openPage then overwrites the
            // linkage flag with a Boolean.
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }

    /**
     * Handles commands from the companion forms, branching on the operation name: returnEntry
     * carries entry rows to write into the sheet, changeOrg the org id for new entries,
     * addSelectedTap the open report tabs, and closedSpiltScreanModel the page id of a split
     * screen that is closing.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {
            // Entries are refused when the record is committed or audited, or when its data
            // permission is anything but read-write; the refusal is collected as a sheet-level
            // error with row -1.
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) ||
                    RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为提交或者审核状态，无法生成分录", "RptAdjustOffsetPlugin_64", "fi-bcm-formplugin", new Object[0]));
            } else if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录", "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
            } else {

                // The first parameter is the list of row maps, one map per entry, keyed by column
                // sign.
                addEntryToReport((List) com.getParam().get(0));
            }
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            // The org id is cached before buildOrgCache, because that method reads it back from
            // the page cache; addEntryToReport later writes the same id into the Entity column of
            // every new row.
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            // Tab keys are joined by prefixing each with ';' and dropping the first character
            // afterwards: tabs "a" and "b" give ";a;b" and then "a;b". With no tabs nothing is
            // cached, so earlier values stay in place.
            StringBuilder repTemplateIds = new StringBuilder();
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            // The current tab name stays null when no tab is selected and is cached as such.
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            String spiltPageId = (String) com.getParam().get(0);
            // Only the split page this form opened is acted on; a closing message from any other
            // split page is ignored.
            if (StringUtil.equals(spiltPageId, getSpiltScreanPageId())) {
                clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 分录添加到report中，每条分录占一行
     *
     * @param entryList
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        // Inserts one blank row per entry just below the selector's start row and fills them in
        // list order; all cell writes are collected first and posted in a single
        // handleUpdateMulvalueAfterEvent call.
        Sheet sheet = getEffectiveSheet();
        if (!entryList.isEmpty()) {
            Map<String, Integer> indexmap = createOrGetIndexMap();

            // Example: with the selection starting at row 4, three entries land in rows 5, 6 and
            // 7.
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            // Org id cached by the changeOrg command; every row written by this call gets this
            // same entity.
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // 实体列在下面单独写入
                    if ("Entity".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    Integer colIndex;
                    // A single amount goes to debit or credit by the account's balance direction:
                    // when the account node's drcrdirect equals BORROW_PLUS_lOAN_MINUS's index the
                    // key becomes "debit", otherwise "credit", and with multi-currency saving it
                    // gets the "cvtbefore" prefix, e.g. "cvtbeforedebit". The row's Account number
                    // is looked up in the model's member cache for this.
                    if ("summoney".equals(entry.getKey())) {
                        String prefixStr = isMultiCurrencySave() ? "cvtbefore" : "";
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap.get(prefixStr +
                                (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(entry.getKey());
                    }
                    // Keys without a matching column in the current layout are dropped without
                    // notice.
                    if (colIndex != null) {
                        postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }
                // 生成分录都做个标记
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("description"), ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0])));
                // 增加实体
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"), entryOrgId));

                beginRow++;
            }
            // 写入期间关闭模糊查询
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            // Positions are rebuilt because the inserted rows shift every later row index.
            getAreaPositionManger().clear();// 重新计算项目
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            // An empty list inserts nothing and only shows a tip.
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 覆写 Spread 的 key
     *
     * @return
     */
    @Override
    public String getSpreadKey() {
        // Key of the spreadsheet control; the client calls in this class pass the same literal
        // "adjustreport", so the two must stay equal.
        return "adjustreport";
    }

    /**
     * Appends a one-by-one lock range at (rowIndex, colIndex) to cells; callers batch these ranges
     * and send them in one invokeLockCellMethod call.
     */
    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        Map<String, Object> cell = new HashMap(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }

    /**
     * 选中cell
     *
     * @param row
     * @param col
     * @param rc
     * @param cc
     */
    @SDKMark
    protected void setSelectCell(int row, int col, int rc, int cc) {
        // Sends a selection of rc rows by cc columns, starting at (row, col), to the client
        // spread.
        Map<String, Object> params = new HashMap(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);

        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 插入空白行
     *
     * @param sheet
     * @param rowNumber
     * @return
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Refreshes the shared indexMap field first, because the Currency column index is read
        // from it at the end of this method.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);

        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);


        // Every insert happens at the same index, pushing earlier blank rows down: rowNumber 5 and
        // count 3 yield blank rows 5 to 7, and the old row 5 moves to row 8.
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            // 服务端插入行
            sheet.insertRow(rowNumber);
        }

        // The client gets the same repeated index list, so it mirrors the server-side inserts one
        // by one.
        map.put("data", insertRowNumbers);// 先把行都插入
        // The last inserted row is selected, in the selector's start column.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        // New rows get the F7 cell setup, then a white background and grey borders across all
        // columns.
        setF7Cell(nums);
        // 新增背景
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        // 增加边框
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        // Outside the RAdj process the whole Currency column is locked on the client for 4000 rows
        // from row 0; in RAdj it stays editable, matching the column blocking in
        // handleUpdateMulvalueBeforeEvent.
        Integer currIndex = indexMap.get("Currency");
        if (currIndex != null){
            if (!"RAdj".equals(getAdjustModel().getProcess())) {// 非RAdj过程锁定币别列
                Map<String, Object> cel = new HashMap(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
                cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));
            }
        }
        // Returns the count it was given, not a count of rows actually created.
        return insertCount;
    }

    /**
     * Initialises a freshly opened page. setDefaultValue must run before initPage, because
     * initPage builds the sheet and the header F7s from the adjust model that setDefaultValue
     * fills; the page is then marked unmodified so the setup writes do not count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Previous and next are visible only when the caller passed more than one record id in
        // showAdjustList.
        getView().setVisible(getShowAdjustList().size() > 1, "btn_last", "btn_next");
        // isInitPage is true only while this setup runs and is reset at the end.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);// 设置界面为未修改
        ((AdvContainer) getControl("advconap")).setCollapse(true);

        // 切换分录时选中groupNum单元格
        selectDefaultCell();

        // The inherited post-event handling runs once after all setup writes and after the default
        // selection is placed.
        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    private void selectDefaultCell() {

        // Selects the group-number cell of the requested entry. A non-empty groupnum parameter
        // wins and is matched against cell values; otherwise a non-zero adjustdata.id is matched
        // against the id inside each cell's adjustDataInfo. The first match is selected, and
        // nothing happens when neither parameter is given or nothing matches.
        String groupNum = getFormCustomParam("groupnum", "");// 序号
        Long adjustDataId = LongUtil.toLong(getFormCustomParam("adjustdata.id"));// 调整数据id
        if (StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L) {
            Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
            // Only the group-number column is scanned, so the selection always lands in that
            // column.
            List<Cell> cells = getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum, cell.getValue())){
                        setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
                        return;
                    }
                } else {
                    // 根据调整数据id选中
                    if (adjustDataId != 0L && cell != null && cell.getUserObject("adjustDataInfo") != null){
                        Map info = (Map)cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong(info.get("id")).equals(adjustDataId)) {
                            setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 注册快捷键：分录入库日志、版本查看
     */
    private void registSpreadShortcutKey() {
        // F10 and F9 are bound to the names of the two public methods below,
        // showAdjustRecomputeLog and showVervsionView.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog", "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "adjustreport", "showVervsionView", "F9", true, true, true);
    }

    public void showAdjustRecomputeLog() {
        // Opens the bcm_error_log list for this model in a new main tab, newest entries first,
        // with quick filtering enabled.
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model", getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        listShowParameter2.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "in", getModelId())), "createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        getView().showForm(listShowParameter2);
    }

    public void showVervsionView() {
        // Opens the bcm_version_view form as a modal dialog without parameters.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * 绑定数据事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // After the base binding, a lock notice is shown when one exists; it only warns, while
        // save and submit are stopped by the mutex validator added in initSpreadValidators.
        super.afterBindData(e);
        tryMutexLock();
    }

    /**
     * 检查互斥锁，被锁定时提示
     */
    private void tryMutexLock() {
        // isMutexLocked yields an empty or null string when nothing is locked; any other text is
        // the message shown as a tip.
        String mutexLocked = isMutexLocked();
        if (StringUtils.isNotEmpty(mutexLocked)) {
            getView().showTipNotification(mutexLocked);
        }
    }

    /**
     * 启用编码规则
     */
    private void initCodeRuleData() {
        // Applies code-rule settings to the number field, only for new records opened with
        // isUseCodeRule true. The showNumber parameter must then be present, since it is read with
        // toString; it and the flag are cached. The number field is hidden when isAddView is
        // FALSE, otherwise disabled when isModifiable is FALSE; a missing parameter counts as
        // neither.
        if (!isAddNew()) {
            return;
        }
        Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
        if (null == isUseCodeRule || !BooleanUtils.toBoolean(isUseCodeRule.toString())) {
            return;
        }
        Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
        Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
        String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();

        getPageCache().put("showNumber", showNumber);
        getPageCache().put("isUseCodeRule", isUseCodeRule.toString());

        if (Boolean.FALSE.equals(isAddView)) {
            getView().setVisible(Boolean.FALSE, "number");
        } else if (Boolean.FALSE.equals(isModifiable)) {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    /**
     * Turns on zoom handling; zoomChange forwards each change to the bottom form.
     */
    @Override
    public boolean isOpenZoomChange() {
        return true;
    }

    /**
     * 非新增时锁定已审核表单，新增时锁定首行，之后重置调整锁定单元格
     */
    private void loadSpreadTableDataAndLockCol() {
        // Relocks cells after a rebuild: existing records go through lockAuditedSheet, new ones
        // lock only the header row across all columns, and both then reapply the adjustment locks
        // through restAjustLockCell.
        if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            lockAuditedSheet();
        }else {
            // 锁定第一行
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
        }
        restAjustLockCell();
    }

    /**
     * bindCtrlMapping runs at initialisation so the dynamic header F7 properties listed in
     * f7MapFields exist before values are bound; the entity F7 is registered as a picker that
     * offers non-leaf members only.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        // 主体F7只显示非叶子成员
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Runs before a formula is stored. For any column that getHeader resolves to a header cell the
     * event is cancelled, the formula removed, the cell's current value written back and a
     * row-level notice collected; columns without a header keep their formulas.
     */
    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

        Cell cell = (Cell) e.getSource();
        // 调整分录借贷、金额单元格不可以设置公式
        if (getHeader(cell.getCol()) != null) {
            this.getErrorCatcher().collectMsg(cell.getRow(),
                    ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1", "fi-bcm-formplugin", new Object[0]));
            // 拦截不抛出事件
            e.setCancel(true);
            // 取消公式
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            // 去除公式后仍设置原来的值
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }

    }

    /**
     * 过滤掉不允许手工修改的单元格数据
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {

        // Filters a batch of multi-cell values in place before they are applied. The blocked
        // column set is the fixed no-manual-change list plus, outside RAdj, the Currency column;
        // it is built before the empty check.
        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map(p -> getAreaPositionManger().getColIndexBySign(p)).collect(Collectors.toSet());
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            noNeedManualChangedColSet.add(getAreaPositionManger().getColIndexBySign("Currency"));
        }
        if (values.isEmpty()) {
            return;
        }

        // Rows come from the first and last entries, so the batch is taken to be in row order.
        // Example: values for rows 150 to 160 on a sheet whose maximum row count is 155 get styles
        // for 11 rows starting at 150.
        int startRow = Integer.parseInt(values.get(0).get("r").toString());
        int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());

        // 超出表格行数时补套样式
        if (endRow > this.getEffectiveSheet().getMaxRowCount()) {
            this.repairSpreadStyle(startRow, endRow - startRow + 1);
        }
        // Header values (row 0) and blocked columns are dropped; sequence and group-number values
        // are dropped too and their server cells cleared, so these numbers can't be typed in.
        values.removeIf(cellData -> {
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());

            //标题的数据不需要处理和设置
            //不允许手工修改的列不需要处理
            if (row < 1 || noNeedManualChangedColSet.contains(col)) {
                return true;
            } else if (seqIndex ==  col || groupIndex == col) {
                getAdjustSheetHandler().setCellValue(row, col, null);
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * After the base class applies the values, column visibility is recomputed, since new values
     * can change whether all rows share a member, and the same-dimension-column caption is
     * refreshed.
     */
    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        super.handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();
        setBtnKeyShowName("btn_showsamecolmun", isBtnKeyShow("btn_showsamecolmun"));
    }

    /**
     * 给新增的行补套单元格样式
     */
    private void repairSpreadStyle(int r, int rc) {
        // Applies column styles to rc new rows starting at row r. Dimension columns get the F7
        // style, except Currency outside RAdj, which is locked; keys containing "rate" get four
        // decimals and money keys two. Order matters: "rate_EUR" is caught by the rate test before
        // the money tests.
        Map<String, Integer> indexMap = createOrGetIndexMap();
        for (String colmn : indexMap.keySet()) {
            // 维度列
            if (getCtx().getSctx().getNumberMap().containsKey(colmn)) {
                if ("Currency".equals(colmn) && !"RAdj".equals(getAdjustModel().getProcess())) {
                    getAdjustSheetHandler().setCellLock(r, rc, createOrGetIndexMap().get(colmn), 1);
                } else {
                    getAdjustSheetHandler().setCellF7Style(r, createOrGetIndexMap().get(colmn), rc, 1, 0, 0);
                }
                continue;
            }
            // 汇率
            if (colmn.contains("rate")) {
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.0000");
                continue;
            }
            // 金额
            if (colmn.contains("cvtbefore") || colmn.contains("debit") || colmn.contains("credit")
                    || colmn.contains("summoney")) {
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.00");
                continue;

            }

        }

    }


    /**
     * 调整分录分类对应的权限
     *
     * 调整报告编辑 权限
     */
    private boolean getAdjustPermClassStyle() {
        // Tells whether the user may edit under the record's permission class. Model managers and
        // records without a class always pass; anyone else passes only when the class's data
        // permission for this user and model is "3".
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (!modelManage && getAdjustModel().getPermClass() != null) {
            // 非模型管理员且设置了权限类时按权限类判断
            String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), ((DynamicObject) getAdjustModel().getPermClass()).getString("id"),
                    String.valueOf(getModelId()));
            return "3".equals(permission);
        }
        return true;
    }

    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        // Adds validators by operation key on top of the base ones. Operations under report-page
        // data-permission control get the mutex, permission-class, scene-version,
        // dimension-permission, archive-status and CM003 checks; the switch below then adds
        // common, non-empty and dimension checks per button.
        super.initSpreadValidators(e);
        // 调整报告提交、保存 校验
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            e.addValidator(new AbstractSpreadValidator() {

                @Override
                protected String getValidatorKey() {
                    return "mutexLocked#AbstractSpreadValidator";
                }

                @Override
                protected void beforeValidate() {
                }

                @Override
                protected void dealValidate() {
                    // A mutex error does not stop the validator; the permission-class checks below
                    // still run.
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        addErrorMessage(-1, mutexLocked);
                    }
                    // 是否系统管理员/模型管理员
                    boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
                    if (!isModelOwner) {
                        // 获取分类的权限类
                        ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap(
                                "bcm_templatecatalog", String.valueOf(getModelId()),
                                RequestContext.get().getUserId());
                        // 无权限操作，校验提交,保存
                        long templatecatalog = LongUtil.toLong(getAdjustModel().getTemplatecatalog());
                        if (templatecatalog != 0) {
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权",
                                        "AdjustCheckPermValidator_3",
                                        "fi-bcm-business", new Object[0]));
                                return;
                            }
                            // 只读权限操作，校验提交,保存
                            List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                            if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类只读",
                                        "AdjustCheckPermValidator_4",
                                        "fi-bcm-business", new Object[0]));
                                return;
                            }
                        }

                    }
                }

            });
            // 场景版本校验，和调整页面版本不一致的 不能操作
            e.addValidator(new AdjustSceneVersionSpreadValidator());
            // 调整报告单 功能的维度权限校验
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(true));
            // 调整报告单 归档状态校验
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
            e.addValidator(new AdjustCheckCM003SpreadValidator());
        }

        switch (e.getOperationKey()) {
            case "btn_tempsave":
                // 一般校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                break;
            case "btn_save":
            case "btn_submit":
                // 排序标记 先恢复到user obj
                e.getCtx().addUserObject("sortFlag", getPageCache().get("sortFlag"));
                // 一般校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                // 借贷方不可同时为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 维度合法性校验
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_adddiffentry":
            case "btn_createlinkage":
                // 借贷方不可同时为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 维度合法性校验
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_saveastmp":
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_checkbalance":
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(false));
                break;
            default:
                break;
        }

    }

    /**
     * 调整模型 成员选择
     */
    @Override
    public void spreadF7Click(int row, int col) {
        // Opens a single-member picker for a dimension column cell, with one branch each for
        // Account, Entity, audit trail and all other dimensions; non-dimension columns do nothing.
        // Each branch loads this model's bcm_dimension row by number and builds the picker from
        // its id.
        Cell header = getHeader(col);
        // 非维度列
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }

        Map<String, Object> customData;
        IDimension idimension = header.getDimensions().get(0);
        String number = idimension.getNumber();

        // Clears any isNotPermFilterF7 left in the form's custom parameters before a new picker
        // opens.
        getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");
        if (PresetConstant.ACCOUNT_DIM.equals(number)) {
            // 科目维度
            QFilter numberFilter = new QFilter("number", "=", number);
            numberFilter.and("model", "=", this.getModelId());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel",
                    new QFilter[]
                            { numberFilter });
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true,
                    AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));

            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            // 显示全部年度、期间成员
            f7.setDisplayAllFyOrPeriodMemb(true);

            customData = new HashMap<>(16);
            customData.put("yearId", getAdjustModel().getYearId());
            customData.put("periodId", getAdjustModel().getPeriodId());

            f7.setCustomData(customData);

            // The dimension row is passed as the event's original value;
            // beforeSingleMemberF7Select reads its number and fieldmapped to build the member
            // filter before the picker is clicked.
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);
            f7.click();

            // 实体维度
        } else if (PresetConstant.ENTITY_DIM.equals(number)) {
            // The header's entitysign tells a merge-node column ("bcm_mergenode") apart from an
            // ordinary entity column; it must be set for entity columns, since equals is called on
            // it.
            String entitysign = (String) getHeader(col).getUserObject("entitysign");
            int scope = this.parseOrgScope();

            // 合并节点列或范围为1时只显示非叶子成员 否则显示叶子和非叶子成员
            SingleF7TypeEnum f7TypeEnum = !entitysign.equals("bcm_mergenode") && 1 != scope ? SingleF7TypeEnum.COMMON
                    : SingleF7TypeEnum.NOLEAF;

            QFilter numberFilter = new QFilter("number", "=", number);
            numberFilter.and("model", "=", this.getModelId());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            { numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "org", null, true, f7TypeEnum);

            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            // 显示全部年度、期间成员
            f7.setDisplayAllFyOrPeriodMemb(true);
            // This plugin also listens to the entity picker, so beforeF7Select can set its close
            // callback, caption and list parameters.
            f7.addBeforeF7SelectListener(this);
            Map<String, Object> customParam = new HashMap<>(16);

            DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=",
                    getAdjustModel().getYearId()).toArray());

            customParam.put("periodId", getAdjustModel().getPeriodId());
            customParam.put("scenarioId", getAdjustModel().getScenarioId());
            customParam.put("yearNum", year.getString("number"));
            customParam.put("enableScheme", Boolean.FALSE);

            // 独立控股合并时不按权限过滤
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                // The permission-free flag rides in the picker's custom data, not in the form
                // parameters cleared above.
                customParam.put("isNotPermFilterF7", "1");
            }

            customParam.put("cslscheme", UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));

            f7.setCustomData(customParam);
            // The custom filter limits choices by scope and, for relation processes, by the row's
            // merge node; see getOrgFilter.
            f7.setCustomFilter(getOrgFilter(parseOrgScope(), row, entitysign));
            f7.click();
        } else if (PresetConstant.AUDITTRIAL_DIM.equals(number)) {
            // 获取审计信息维度
            QFilter numberFilter = new QFilter("number", "=", number);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            {
                                    new QFilter("model", "=", getModelId()), numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);

            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);

            // Only leaf audit-trail members with datasource "3" are offered: their ids are
            // preloaded and passed as a filter list, and an empty result passes no list at all.
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            QFilter[] filters = new QFilter[]
                    { qf };
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
            Map<String, Object> customParam = new HashMap<>(16);
            if (!idList.isEmpty()) {
                customParam.put("filter",
                        idList.stream().map(p -> (Long) p).collect(Collectors.toList()));
            }
            f7.setCustomData(customParam);
            f7.click();
        } else {
            // 其他维度
            QFilter numberFilter = new QFilter("number", "=", number);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            {
                                    new QFilter("model", "=", getModelId()), numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true,
                    AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            // 本公司维度
            if (PresetConstant.MYCOMPANY_DIM.equals(number)) {
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }

            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);
            f7.click();
        }
    }

    /**
     * 获取某个单元格的组织F7可以选择的范围
     *
     * @param orgScopeType organization scope type的值
     * @return 返回的过滤条件
     */
    protected QFilter getOrgFilter(int orgScopeType, int row, String entitysign) {
        // Builds the entity picker filter for a row. The parent is the header entity's long
        // number, replaced for relation processes by the row's merge node. Scope 2 allows strict
        // descendants, other scopes the parent plus descendants; scope 1, forced for merge-node
        // columns, keeps non-leaf members, and RADJ records allow only the merge node.
        String value = (String) getFormCustomParam("opentype");
        QFilter orgQFb = new QFilter("model", "=", getAdjustModel().getModelId());
        // Any non-null opentype parameter, whatever its value, restricts the choice to members
        // with isexchangerate "0".
        if (null != value) {
            // 指定打开类型时只取非汇率主体
            orgQFb.and("isexchangerate", "=", "0");
        }
        // Long numbers chain ancestors with '!': parent "G!H" matches descendants such as "G!H!S1"
        // through the pattern "G!H!%".
        String plongnumber = ((DynamicObject) getModel().getValue(ENTITY)).getString("longnumber");

        if (entitysign.equals("bcm_mergenode")) {
            // 合并节点固定只能选非叶子成员
            orgScopeType = 1;
        } else {
            indexMap = createOrGetIndexMap();
            // 独立控股合并时取当前行合并节点的长编码
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                // Relation processes take the parent from the merge node picked in this same row,
                // read from the cell's membid; a merge node that can't be resolved leaves the
                // header entity as parent.
                Integer mergeIndex = indexMap.get("bcm_mergenode");
                if (mergeIndex != null) {
                    IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(
                            MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                            (Long) getEffectiveSheet().getCell(row, mergeIndex).getUserObject("membid"));
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
                        plongnumber = mergeTree.getLongNumber();
                    }
                }
            }
        }

        // A header entity without a long number falls back to the default consolidation org, with
        // that org itself allowed.
        if (plongnumber == null) {
            // 取默认合并组织作为顶级
            DynamicObject org = getDefaultCslOrg();
            plongnumber = org.getString("longnumber");
            orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%")
                    .or(new QFilter("longnumber", "=", plongnumber)));
        } else {
            // 只能选下级成员
            if (orgScopeType == 2) {
                orgQFb.and("longnumber", "!=", plongnumber);

                // 在表格内合并时只能选下一层
                if (getAdjustModel().isMergeinspread()) {
                    orgQFb.and("parent.longnumber", "=", plongnumber);
                } else {
                    orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%"));
                }

            } else {
                orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%")
                        .or(new QFilter("longnumber", "=", plongnumber)));
            }
        }

        if (orgScopeType == 1) {
            // 只取非叶子成员
            orgQFb.and("isleaf", "=", "0");
        }

        // RADJ narrows the choice to the record's merge node on top of all other conditions.
        if (getAdjustModel().isRADJ()) {
            orgQFb.and("id", "=", getAdjustModel().getMergeId());
        }
        return orgQFb;
    }



    // Commands for another form are forwarded to the split-screen page when one is open
    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        // A command is rerouted only when its receiver differs from this view's form id and a
        // split-screen page id exists; it then goes over the web socket to the split page,
        // otherwise the base dispatch handles it.
        String spiltScreanPageId = getSpiltScreanPageId();
        if (!com.getReceiver().equals(curview.getFormShowParameter().getFormId()) && spiltScreanPageId != null) {
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), spiltScreanPageId, spiltScreanPageId, com);
        } else {
            super.disPatchMsg(curview, com);
        }
    }

    /**
     * Routes toolbar clicks after the base class has handled them. Buttons that would discard
     * edits, such as refresh, record navigation and exchange difference, ask first through a
     * confirm dialog whose callback id confirmCallBack resolves; the others act at once.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_spiltscrean".equals(key)) {
            // Only one split screen at a time; isSpiltScreanModel checks both the split page and
            // its web socket.
            if (isSpiltScreanModel()) {
                getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Before splitting, the bottom form is found by form id in the page pool; if its
                // plugin holds data not yet sent to this page, the user is asked whether to
                // generate entries first (callback addEntry_comfirm) and the split waits for the
                // answer.
                Map<String, String> map = getPagePool(getPageCache());
                Optional<String> pageIdOp = map.entrySet().stream().filter((p) -> {
                    return StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom");
                }).map(Map.Entry::getKey).findFirst();
                if (pageIdOp.isPresent()) {
                    IFormView bottomView = getView().getView(pageIdOp.get());
                    if (bottomView != null) {
                        FormViewPluginProxy proxy = bottomView.getService(FormViewPluginProxy.class);
                        Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream().filter((p) -> {
                            return p instanceof RptAdjustOffsetTemplatePlugin;
                        }).findFirst();
                        if (pluginOp.isPresent()) {
                            RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin)pluginOp.get();
                            if (plugin.needUpdateListToMainPage()) {
                                this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
                                return;
                            }
                        }
                    }
                }

                this.showSpiltScreanView();
            }
        } else if (!"btn_last".equals(key) && !"btn_next".equals(key)) {
            // Asks the bottom form for its entries with the getEntry command; entry lists arriving
            // from it are handled in dealMsg's returnEntry branch.
            if ("btn_addentry".equalsIgnoreCase(key)) {
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
                this.sendMsg(this.getView(), com);
            } else if ("btn_inputmode".equalsIgnoreCase(key)) {
                // Flips the input mode between "summoney" (one amount column) and "debit" (debit
                // and credit columns), saves the choice as the user's preference, and labels the
                // button with the mode a further click would switch to.
                String inputMode = this.getModel().getValue("inputmode").toString();
                Map<String, Object> inputCaptionInfo = new HashMap(16);
                if ("summoney".equals(inputMode)) {
                    this.setInputMode(false);
                    this.getModel().setValue("inputmode", "debit");
                    inputCaptionInfo.put("text", new LocaleString(ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0])));
                } else {
                    this.setInputMode(true);
                    this.getModel().setValue("inputmode", "summoney");
                    inputCaptionInfo.put("text", new LocaleString(ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])));
                }

                this.getView().updateControlMetadata("btn_inputmode", inputCaptionInfo);
                this.setColumnVisble();
            } else if ("btn_showcalcount".equals(key)) {
                this.switchHoverBtn(key);
            } else if ("btn_showsamecolmun".equals(key)) {
                this.switchHoverBtn(key);
            } else if (!"btn_back".equals(key) && !"btn_audit".equals(key) && !"btn_ratify".equals(key)) {
                // Sharing and shared-entry search open pages whose results come back in
                // closedCallBack under the same keys.
                if ("btn_sharesetting".equals(key)) {
                    this.openShareSettingPage();
                } else if ("btn_shareentrysearch".equals(key)) {
                    this.openShareSearchPage();
                } else if ("btn_saveastmp".equals(key)) {
                    // Opens the template dialog with the header's business, balance and journal
                    // types and the scheme; a chosen template comes back under saveAsTmp.
                    BaseShowParameter bs = new BaseShowParameter();
                    bs.setFormId("bcm_adjusttemplate");
                    bs.setCustomParam("KEY_MODEL_ID", this.getModelId());
                    bs.setCustomParam("bussnesstype", this.getModel().getValue("bussnesstype"));
                    bs.setCustomParam("balancetype", this.getModel().getValue("balancetype"));
                    bs.setCustomParam("journaltype", this.getModel().getValue("journaltype"));
                    bs.setCustomParam("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
                    bs.getOpenStyle().setShowType(ShowType.Modal);
                    bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
                    this.getView().showForm(bs);
                } else {
                    if ("btn_adddiffentry".equals(key)) {
                        // With unsaved edits the user is asked to save first (callback
                        // save_comfirm_adddiffentry); otherwise the exchange difference is
                        // recalculated at once. Either way the click ends here.
                        if (this.isModifyStatus()) {
                            this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
                        } else {
                            this.adddiffentry();
                        }

                        return;
                    }

                    if ("btn_showmorecurrency".equals(key)) {
                        Map<String, Object> captionInfo = new HashMap(16);
                        // The caption names the next action, showing or hiding other currencies; a
                        // missing toggle value counts as hidden, so the first click turns it to
                        // "1".
                        if ("1".equals(this.getPageCache().get("showMoreCurrencyValue"))) {
                            this.getPageCache().put("showMoreCurrencyValue", "0");
                            captionInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
                        } else {
                            this.getPageCache().put("showMoreCurrencyValue", "1");
                            captionInfo.put("text", new LocaleString(ResManager.loadKDString("隐藏其他币别", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[0])));
                        }

                        this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
                        this.setColumnVisble();
                    } else {
                        if ("btn_layout".equals(key)) {
                            this.openDimSettingPage();
                        } else if ("dcsort".equals(key)) {
                            this.showSortDc(true);
                        } else if ("cdsort".equals(key)) {
                            this.showSortDc(false);
                        } else if ("btn_set_style".equals(key)) {
                            this.showSetStyle();
                        } else if ("btn_refresh_style".equals(key)) {
                            // A modified page asks before refreshing (callback refreshSpreadData),
                            // since refresh rebuilds everything from storage.
                            if (!this.isModifyStatus()) {
                                this.refresh();
                            } else {
                                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
                            }
                        } else if ("btn_viewcheckrecord".equals(key)) {
                            this.openCheckDetailPage();
                        } else{
                            if ("btn_checkTarLinkRepeat".equals(key)) {
                                // The loading mask is removed in finally even when the check
                                // throws; the operation result goes to the multi-message panel.
                                try {
                                    this.getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
                                    AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()));
                                    tarLinkCheckService.excute();
                                    OperationResult result = tarLinkCheckService.getOperationResult();
                                    ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
                                    return;
                                } finally {
                                    this.getView().hideLoading();
                                }
                            }

                            if ("btn_recollectdata".equals(key)) {
                                boolean flag = true;

                                // Success shows a notice and failure shows the exception message;
                                // the finally block always hides the mask and writes the console
                                // log with the outcome flag, also when the catch returns early.
                                try {
                                    this.getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
                                    this.recollectdata();
                                    this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
                                } catch (Exception e) {
                                    flag = false;
                                    this.getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[]{e.getMessage()}));
                                    return;
                                } finally {
                                    this.getView().hideLoading();
                                    this.writeOperationLogForConsole(ResManager.loadKDString("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", new Object[0]), flag);
                                }
                            } else {
                                if ("btn_attachment".equals(key)) {
                                    FormShowParameter showParameter = new FormShowParameter();
                                    showParameter.setFormId("bcm_adjustattchemt");
                                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                                    // The attachment dialog receives only the record id.
                                    showParameter.setCustomParam("pkId", this.getAdjustModel().getId());
                                    this.getView().showForm(showParameter);
                                } else {
                                    if ("btn_copy".equals(key)) {
                                        // Copy works from the stored record, so unsaved edits must
                                        // be saved first.
                                        if (this.isModifyStatus()) {
                                            this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                                            return;
                                        }

                                        this.openNewAdjustPageAfterCopy();
                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // Back, audit and ratify are carried out by the base class; here totals, control
                // visibility and column visibility are refreshed for the new status.
                this.resetMoney();
                this.setVisible();
                this.setColumnVisble();
            }
        } else {
            // Record navigation: the current record's position in showAdjustList is searched; when
            // it is absent nothing happens.
            List<Long> adjustList = this.getShowAdjustList();
            int nowIndex = -1;

            for (int i = 0; i < adjustList.size(); ++i) {
                if (this.getAdjustModel().getId() == adjustList.get(i)) {
                    nowIndex = i;
                }
            }

            if (nowIndex == -1) {
                return;
            }

            // Moving before the first or past the last record collects a notice and stops.
            if ("btn_last".equals(key)) {
                if (nowIndex == 0) {
                    this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                --nowIndex;
            } else if ("btn_next".equals(key)) {
                if (nowIndex == adjustList.size() - 1) {
                    this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                ++nowIndex;
            }

            // An unmodified page switches at once: the neighbour record's model replaces the
            // adjust field, the parameters page setup reads are overwritten and cached, and the
            // page refreshes. With edits the confirm callback id carries the target, e.g.
            // "refreshSpreadData_1001".
            if (!this.isModifyStatus()) {
                adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex));
                this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(this.getAdjustModel().getSourceType()));
                this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                this.getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(this.getAdjustModel().getMergeId()));
                this.getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                this.getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                this.getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                this.getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                this.getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                this.getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());

                this.getView().cacheFormShowParameter();
                this.refresh();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
            }
        }
    }

    /**
     * Reloads from storage in this order: the cached spread model is dropped, header fields
     * re-read, the sheet rebuilt, any split screen told to close, and the page marked unmodified.
     */
    private void refresh() {
        this.clearSpreadModel();
        this.refreshBaseData();
        this.refreshSpreadData();
        this.closeSpiltScreanPage();
        this.setModifyStatus(false);
    }

    private List<Long> getShowAdjustList() {
        // The id list arrives as a serialized string parameter; an empty or missing one gives an
        // empty list, which keeps previous and next hidden.
        String showAdjustListStr = (String)this.getFormCustomParam("showAdjustList");
        return StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() : (List)ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
    }

    private void openNewAdjustPageAfterCopy() {
        // Copies the stored record, logs one copy action around the run, and opens the copy in its
        // own tab. The source must exist in storage, otherwise only a tip is shown.
        if (QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            AdjustCopyOperation copyOperation = new AdjustCopyOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()), false);
            copyOperation.getAdjLog().loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.COPYOPERATION, this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), 1));
            copyOperation.excute();
            copyOperation.getAdjLog().endLog();
            OperationResult operationResult = copyOperation.getOperationResult();
            Long newAdjustId = copyOperation.getSrc2tarAdjustIdMap().get(this.getAdjustModel().getId());
            // The source-to-copy id map gives the new record; a missing or zero id counts as
            // failure, and the shown text joins the result message and all Error-level messages
            // with ';', or falls back to a generic copy failure text.
            if (newAdjustId != null && newAdjustId != 0) {
                (new RptAdjustOffsetPlugin.OpenAdjustPage(newAdjustId)).openPage();
            } else {
                List<String> errorInfo = new ArrayList(16);
                if (StringUtils.isNotEmpty(operationResult.getMessage())) {
                    errorInfo.add(operationResult.getMessage());
                }

                if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
                    operationResult.getAllErrorInfo().forEach((e) -> {
                        if (e.getLevel() == ErrorLevel.Error) {
                            errorInfo.add(e.getMessage());
                        }

                    });
                }

                if (!errorInfo.isEmpty()) {
                    this.getView().showErrorNotification(String.join(";", errorInfo));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。", "RptAdjustOffsetPlugin_37", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private void showSpiltScreanView() {
        // Relates this page to a newly generated global id, then opens the container form in a new
        // window with the common parameters, name, number and both page ids, and hides the in-page
        // bottom panel.
        this.setPageRelation(this.getView().getPageId(), GlobalIdUtil.genGlobalLongId() + "");
        FormShowParameter bs = new FormShowParameter();
        OpenStyle os = bs.getOpenStyle();
        os.setShowType(ShowType.NewWindow);
        bs.setFormId("bcm_adjust_container");
        bs.getCustomParams().putAll(this.getCommonCustomParamMap());
        bs.setCustomParam("name", this.getAdjustModel().getName());
        bs.setCustomParam("number", this.getAdjustModel().getNumber());
        bs.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        bs.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        bs.setCustomParam("mainview_pageId", this.getMainPageId());
        // from_guide_page is set only when this page itself was opened from the guide page.
        if (GuidePageUtils.isFromGuide(this.getView())) {
            bs.setCustomParam("from_guide_page", Boolean.TRUE);
        }

        this.getView().showForm(bs);
        this.setReportPanel(true);
    }

    /**
     * Column visibility is recomputed after every save event.
     */
    protected void invokeSaveEvent(String saveStatus) {
        super.invokeSaveEvent(saveStatus);
        this.setColumnVisble();
    }

    /**
     * A toggle is on when the page cache holds a value under its key that ConfigServiceHelper
     * resolves as true; setBtnKeyShow writes "1" or removes the key.
     */
    private boolean isBtnKeyShow(String btnKey) {
        return ConfigServiceHelper.resolverConfigParam(this.getPageCache().get(btnKey));
    }

    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            this.getPageCache().put(btnKey, "1");
        } else {
            this.getPageCache().remove(btnKey);
        }

    }

    /**
     * Toggles the stored state, recomputes column visibility, then relabels the button from the
     * new state.
     */
    private void switchHoverBtn(String btnKey) {
        this.setBtnKeyShow(btnKey, !this.isBtnKeyShow(btnKey));
        this.setColumnVisble();
        this.setBtnKeyShowName(btnKey, this.isBtnKeyShow(btnKey));
    }





    /**
     * Labels a toggle button as "hide" or "show" followed by its column name, chosen by
     * btnKeyShow. For the same-dimension-column button the stored state is first reset from the
     * columns: on exactly when no dimension column is hidden.
     */
    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        String btnName = "";
        switch (btnKey) {
            case "btn_showcalcount":
                btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_showsamecolmun":
                setBtnKeyShow("btn_showsamecolmun", getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null).noneMatch(Colmun::isHidden));
                btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text",
                new LocaleString(
                        (btnKeyShow ? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin", new Object[0])) + btnName)));

    }

    private void openCheckDetailPage() {
        // Finds check records linked to the selected entries. Entry ids come from the
        // adjustDataInfo of each selected row's group-number cell; with no selection list the
        // selector's row range is scanned instead. With no entry id, every check record linked to
        // the whole record is used.
        Set<Long> recordIds = new HashSet<>(16);
        List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
        Set<Long> entryIds = new HashSet<>(16);
        Sheet sheet = getEffectiveSheet();
        Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");

        if (CollectionUtils.isEmpty(selections)) {
            for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
                if (row >= 0) {
                    Cell cell = sheet.getCell(row, groupNumColIndex);
                    if (cell == null || cell.getUserObject("adjustDataInfo") == null)
                        continue;
                    Map info = (Map) cell.getUserObject("adjustDataInfo");
                    if (info != null && LongUtil.toLong(info.get("id")).longValue() != 0L)
                        entryIds.add(LongUtil.toLong(info.get("id")));
                }
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                // Every cell of a selection maps to its row's group-number cell, so a multi-column
                // selection visits a row several times; the id set removes the repeats.
                for (int row = selection.get("row").intValue(); row < selection.get("row").intValue() + selection.get("rowCount").intValue(); row++) {
                    for (int col = selection.get("col").intValue(); col < selection.get("col").intValue() + selection.get("colCount").intValue(); col++) {
                        if (col >= 0 && row >= 0) {
                            Cell cell = sheet.getCell(row, groupNumColIndex);
                            if (cell == null || cell.getUserObject("adjustDataInfo") == null)
                                continue;
                            Map info = (Map) cell.getUserObject("adjustDataInfo");
                            if (info != null && LongUtil.toLong(info.get("id")).longValue() != 0L)
                                entryIds.add(LongUtil.toLong(info.get("id")));
                        }
                    }
                }
            }
        }
        if (entryIds.isEmpty()) {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", Long.valueOf(getAdjustModel().getId()))));
        } else {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
        }
        // No linked check record gives a tip and opens nothing.
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            openCheckDetailPage(new ArrayList(recordIds));
        }
    }

    private void openCheckDetailPage(List<Long> ids) {
        // Opens the check detail tab for the ids or activates it when already open. The page id
        // combines this page, the app, the user and the hash of the ids joined by '_': ids 3 and 7
        // give "3_7", so the same selection reuses its tab.
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = getView().getMainView(), parentView = getView().getParentView();
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        // A new tab is also opened when there is no parent view; it is then shown from this view
        // and the action pushed to the main view, or to this view when there is no main view.
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            mainPageView = (mainPageView == null) ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            param.setCustomParam("KEY_ISROOT", isAdmin);
            param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
            param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
            param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
            // The check parameter carries id/number pairs for model, scenario, year, period and
            // merge node, with the numbers read from the member cache.
            CheckParam checkParam = new CheckParam(Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())), Pair.onePair(getAdjustModel().getScenarioId(), MemberReader.findScenaMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getScenarioId())).getNumber()), Pair.onePair(getAdjustModel().getYearId(), MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber()), Pair.onePair(getAdjustModel().getPeriodId(), MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getPeriodId())).getNumber()), Pair.onePair(getAdjustModel().getMergeId(), MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getMergeId())).getNumber()), null, true, true, null, "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("showstyle", "numbername");
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
        // One log line records how many reports were opened.
        if (ids != null && ids.size() > 0) {
            writeLog(OpItemEnum.DETIALREPORT.getName(), ids.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
        // Two queries: link-mapping rows of the check-record business type that match qFilter give
        // check-record entry ids in linkid, then the check records owning those entries give the
        // record ids. An empty result at either step returns an empty set.
        Set<Long> recordIds = new HashSet<>(16);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elimentry.id,linkid", new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), qFilter});
        if (mappings == null || mappings.isEmpty()) {
            return recordIds;
        }
        QFilter qfCheck = new QFilter("entryentity.id", "in", mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
        if (records == null || records.isEmpty()) {
            return recordIds;
        }

        recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

        return recordIds;
    }

    private void recollectdata() {
        // Recomputes formula-driven amounts. Pass one groups non-empty, non-separator rows by
        // group-number text and records per row the group cell's number, the "BN()" marker, or an
        // expression registered with the calculation service; all expressions are then evaluated
        // in one batch.
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell groupCell = null;
        String ruleexpr = null;
        // The calculation context is bound to the record's model, year, period and scenario.
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(Long.valueOf(getAdjustModel().getModelId())), Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId()), Long.valueOf(getAdjustModel().getPeriodId()), Long.valueOf(getAdjustModel().getScenarioId()));
        CalculateService calcService = new CalculateService(calContext);
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row))
                continue;
            groupCell = getEffectiveSheet().getCell(row, groupIndex.intValue());
            ruleexpr = (String) groupCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(groupCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                value = calcService.addCalculateExpress(ruleexpr);
            }
            // Rows without a group value all share the key "null"; a null value is stored as 0,
            // since the Guava table rejects nulls.
            calTable.put(groupCell.getValue() + "", Integer.valueOf(row), (value == null) ? Integer.valueOf(0) : value);
        }

        calcService.batchCalculate();
        // With multi-currency saving, amounts go into the converted-before debit and credit
        // columns, otherwise into debit and credit.
        Integer deIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        Integer ceIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        // A holder object is used because the lambda below can't reassign a local variable.
        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            // Per row the target column is debit when the row's debit cell is non-zero, else
            // credit; a BN() row is only remembered as the balancing row. Expression rows are
            // evaluated and written at once, so the sums read afterwards already contain the new
            // values.
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey().intValue(), deIndex, BigDecimal.class);
                if (cellValue != null && BigDecimal.ZERO.compareTo(cellValue) != 0) {
                    realIndex.set(deIndex);
                } else {
                    realIndex.set(ceIndex);
                }
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                    continue;
                }
                if (valueOb instanceof ExpressStatus) {
                    valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
                    if (valueOb == null)
                        valueOb = BigDecimal.ZERO;
                    summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
                    handleMutiUpdateSummuryValue(summoryDataTable);
                    summoryDataTable.clear();
                }
                // Both sums cover every non-BN row of the group, evaluated or not; a BN() row is
                // skipped by the continue above.
                debitSum = debitSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey().intValue(), deIndex.intValue()).getValue()));
                creditSum = creditSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey().intValue(), ceIndex.intValue()).getValue()));
            }

            // The balancing row gets debit minus credit, negated when its debit cell exists, in
            // the column chosen for the last row visited. Example: debits 100 and credits 30 give
            // 70, or -70 when the row has a debit cell.
            if (blRow != null) {
                summoryDataTable.put(blRow, realIndex.get(), (getEffectiveSheet().getCell(blRow.intValue(), deIndex.intValue()) == null) ? debitSum.subtract(creditSum) : debitSum.subtract(creditSum).negate());
            }
        });
        // Balancing rows of all groups are written together at the end.
        handleMutiUpdateSummuryValue(summoryDataTable);
    }

    private void adddiffentry() {
        // Recalculates exchange-rate difference entries for the stored record when the model has
        // entry exchange rates enabled. The sheet is rebuilt from storage unless the result failed
        // with a non-zero bill count, in which case the messages are shown and the sheet stays as
        // is.
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        if (QueryServiceHelper.exists("bcm_rptadjust", Long.valueOf(getAdjustModel().getId())) && isEntryExchangeRate) {
            OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Sets.newHashSet(new Long[]{getAdjustModel().getId()}));
            if (!op.isSuccess() && op.getBillCount() != 0) {
                ShowOperationMsgUtil.showOperationResultMulti(op, ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), getView(), null);
            } else {
                // Clearing the stored JSON makes refreshSheetData build a fresh sheet instead of
                // restoring the previous client layout.
                getAdjustModel().setSpreadJson(null);
                buildSpreadData();
                getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                setModifyStatus(false);

            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }


    private void refreshBaseData() {
        // Re-reads number, name, journal, business and balance types, catalog and description from
        // the stored record; a deleted record leaves the header as it is.
        QFilter qf = new QFilter("id", "=", Long.valueOf(getAdjustModel().getId()));
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        if (adjust != null) {
            IDataModel model = getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", Long.valueOf(adjust.getLong("templatecatalog.id")));
            model.setValue("description", adjust.getString("description"));
        }
    }

    /**
     * Resolves the confirm dialogs opened by itemClick. All callback ids are fixed strings except
     * record navigation, which carries the target id after "refreshSpreadData_"; the inherited
     * post-event handling runs after every answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        switch (messageBoxClosedEvent.getCallBackId()) {
            // 刷新数据
            case "refreshSpreadData":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    refresh();
                }
                break;

            case "save_comfirm_adddiffentry":
                // Yes validates and saves before the difference is calculated; No skips saving but
                // still calculates.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 点击是，先保存再计算汇差
                    spreadValidate("btn_save");
                    this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                    setModifyStatus(false);
                }
                adddiffentry();
                break;
            case "addEntry_comfirm":
                // Yes replays a btn_addentry click to pull the bottom form's entries; No opens the
                // split screen right away.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    ItemClickEvent itemClickEvent = new ItemClickEvent(new Object(), "btn_addentry", "");
                    this.itemClick(itemClickEvent);
                } else {
                    this.showSpiltScreanView();
                }
                break;
            default:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
                    // Example: callback id "refreshSpreadData_1001" loads record 1001 into the
                    // adjust field before the refresh.
                    Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
                    adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
                    // isLinkPage and selectOrgId are read through getAdjustModel(), the other
                    // parameters from the rebuilt one.
                    getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
                    getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                    getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                    getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(getAdjustModel().getMergeId()));
                    getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                    getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                    getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                    getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                    getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                    getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
                    getView().cacheFormShowParameter();
                    refresh();
                }
                break;
        }

        doAfterSpreadEventHandle();
    }



    /**
     * 设置样式
     */
    private void showSetStyle() {
        // Opens the style dialog modally, with the model serialized into both the page cache and
        // the parameters; on close (setstyle) closedCallBack reapplies the sheet and permission
        // styles.
        AdjustModel adjustModel = getAdjustModel();
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式","RptAdjustOffsetPlugin_17", "fi-bcm-formplugin",
                new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }



    /**
     * 排序
     *
     * @param isDc
     */
    private void showSortDc(boolean isDc) {
        // Reorders entry rows debit-first (isDc true) or credit-first inside the runs computed by
        // getSortDc, then rewrites the sheet server- and client-side. A sheet holding only the
        // header row, or one already in that order, is left alone with a notice.
        String message = isDc ? ResManager.loadKDString("先借后贷","RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("先贷后借","RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。","RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Integer> sortDc = getSortDc(isDc);
        boolean sortFlag = false;
        // The order counts as sorted when position i holds row i+1 for every i: [1, 2, 3] is
        // sorted, [2, 1, 3] is not.
        for (int i = 0; i < sortDc.size(); i++) {
            int index = i + 1;
            if (index != sortDc.get(i)) {
                sortFlag = true;
                break;
            }
        }
        if (!sortFlag) {
            String msg =
                    String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。","RptAdjustOffsetPlugin_21", "fi-bcm-formplugin",
                                    new Object[0]),
                            message);
            getView().showSuccessNotification(msg);
            return;
        }
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // The old rows are copied out before clear(), since the new sheet is written in place from
        // this snapshot.
        List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
        // Only the first indexMap.size() columns are copied for each row.
        int maxcount = indexMap.size();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        List<Map<String, Object>> cellColors = new ArrayList<>(10);
        String entrysource = null;
        String entryrowtype = null;
        // All entry rows are reset to a white background before the row colours are recomputed
        // below.
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
        getEffectiveSheet().clear();
        for (int row = 0; row < maxRow; row++) {
            // Row 0 keeps the header; row n takes the old row found at sortDc[n - 1].
            List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
            for (int col = 0; col < maxcount; col++) {
                Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                // Numbers go through setBigDecimalValue, other values are copied as they are;
                // formula, change flags and user objects travel with the cell, and header
                // dimensions are re-added only for row 0.
                if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
                    AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
                } else {
                    newcell.setValue(oldcell.getValue());
                }
                newcell.setFormula(oldcell.getFormula());
                newcell.setChangeVal(oldcell.isChangeVal());
                newcell.setMdDataDomain(oldcell.isMdDataDomain());
                oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                if (row != 0) {
                    cellValues.add(
                            AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                } else {
                    if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension(oldcell.getDimensions().get(0));
                    }
                }
            }
            // Row colouring skips rows whose row type starts with "=" and rows with sources "2",
            // "4" or "6"; row types "1" and "2", and rows of link pages, get fixed background
            // colours.
            if (row != 0) {
                Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
                entryrowtype = entryRowTypeCell != null && entryRowTypeCell.getValue() != null ? entryRowTypeCell.getValue().toString() : "";

                if(entryrowtype != null && entryrowtype.startsWith("=")){
                    continue;
                }
                Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
                entrysource = entrySourceCell != null && entrySourceCell.getValue() != null ? entrySourceCell.getValue().toString() : "";
                if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals((entrysource))) {
                    continue;
                }
                if ("1".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                } else if ("2".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                } else if (isLinkPage()) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                }
            }
        }
        cacheSpreadModel(getSpreadModel());
        cacheTrueOrFalseFlag("close_window", false);
        // sortFlag marks the sheet as sorted: handleCellSelectEvent then shows a read-only tip on
        // link pages, and save or submit copy it into the validator context.
        getPageCache().put("sortFlag", "1");
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        refreshSheetStyle();
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        // The whole sheet is locked at the end, after the regular lock pass.
        loadSpreadTableDataAndLockCol();
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
                sheet.getMaxColumnCount() + 1, "#C0C0C0");
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        refreshSheetPermStyle();
    }

    /**
     * 根据字段分组
     *
     * @param groupIndex
     * @param entityIndex
     * @return
     */
    private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        // Splits entry rows into runs of consecutive rows. A run continues while rows share the
        // group-number value and the same has-entity state; rows without a group value join only
        // runs that also lack one. Each run is stored under a key made of the group value, its
        // first row and the entity state, in sheet order.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            // A missing entity cell leaves both names null; a missing group cell alone keeps the
            // entity value.
            if (groupCell != null && entityCell != null) {
                groupName = (String) groupCell.getValue();
                entity = (String) entityCell.getValue();
            } else if (groupCell == null && entityCell == null) {
                groupName = null;
                entity = null;
            } else if (groupCell == null && entityCell != null) {
                entity = (String) entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // flag is true when the row has no entity value; rows whose entity presence differs
            // never share a run.
            flag = entity == null ? true : false;
            if (!list.contains(i)) {
                list.add(i);
            }
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell1 = sheetTable.get(j).get(groupIndex);
                Cell entityCell1 = sheetTable.get(j).get(entityIndex);
                if (groupCell1 != null && entityCell1 != null) {
                    if (groupName != null && groupName.equals(groupCell1.getValue())) {
                        //分录组号相等,判断分录合并与不合并
                        if (flag == (entityCell1.getValue() == null ? true : false)) {
                            if (!list.contains(j)) {
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            // On the first row that breaks the run, i is set to that row minus
                            // one, so the outer loop's i++ resumes exactly at it.
                            j--;
                            i = j;
                            break;
                        }
                    } else {
                        if (flag == (entityCell1.getValue() == null ? true : false) && groupName == null && groupCell1.getValue() == null ) {
                            if (!list.contains(j)){
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            j--;
                            i = j;
                            break;
                        }
                    }
                } else if (groupCell1 == null && entityCell1 == null) {
                    if (groupName == null && entity == null) {
                        if (!list.contains(j)){
                            list.add(j);
                            rowCount = j + 1;
                        }
                    } else {
                        j--;
                        i = j;
                        break;
                    }
                } else if (groupCell1 == null && entityCell1 != null) {
                    if (groupName == null) {
                        if (flag == (entityCell1.getValue() == null ? true : false)) {
                            if (!list.contains(j)){
                                list.add(j);
                                rowCount = j + 1;
                            }
                        } else {
                            j--;
                            i = j;
                            break;
                        }
                    } else {
                        j--;
                        i = j;
                        break;
                    }
                } else {
                    if (groupName == null && flag){
                        if (!list.contains(j)){
                            list.add(j);
                            rowCount = j + 1;
                        }
                    }else{
                        j--;
                        i = j;
                        break;
                    }
                }
            }

            // Example: a run starting at row 5 with group "3" and an entity gets key "35_false"; a
            // run without group value starting at row 9 gets "null9".
            if (groupName == null) {
                groupName = "null" + i;
            } else {
                groupName += i + "_" + flag;
            }

            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            // Returns early once a run reaches the last row of the table.
            if (rowCount == sheetTable.size()) {
                return groupMap;
            }
        }
        return groupMap;
    }

    /**
     * 根据借贷字段先借后贷or先贷后借排序
     *
     * @param flag ：true:先借后贷;false:先贷后借
     * @return
     */
    private List<Integer> getSortDc(boolean flag) {
        // Returns the new order of row indexes, header excluded. Columns are located by the header
        // cells' entitysign; in each run rows whose debit cell holds a value go to the debit list
        // and the rest to credit, and the lists are appended in the requested order. Rows with
        // neither cell count as debit when sorting debit-first, else as credit.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        int debitIndex = 0;
        int creditIndex = 0;
        int groupIndex = 0;
        int entityIndex = 0;
        // Header cells without entitysign are skipped; a missing sign leaves its index at 0.
        List<Cell> cells = sheetTable.get(0);
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).getUserObject("entitysign") != null) {
                String entitysign = cells.get(i).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = i;
                        break;
                    case "credit":
                        creditIndex = i;
                        break;
                    case "groupnum":
                        groupIndex = i;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = i;
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());
        //1、先按分录组号排序
        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            //2、再按借贷字段排序
            for (Integer value : valueList) {
                // Example: in run [4, 5, 6] where only row 5 has a debit value, debit-first yields
                // [5, 4, 6] and credit-first [4, 6, 5].
                Cell dcCell = sheetTable.get(value).get(debitIndex);
                Cell cdCell = sheetTable.get(value).get(creditIndex);
                if (null == dcCell && null == cdCell) {
                    if (flag) {
                        debitList.add(value);
                    } else {
                        creditList.add(value);
                    }
                } else {
                    if (dcCell == null) {
                        creditList.add(value);
                    } else {
                        if (null == dcCell.getValue()) {
                            creditList.add(value);
                        } else {
                            debitList.add(value);
                        }
                    }
                }
            }
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }



    /**
     * 页面布局设置
     */
    private void openDimSettingPage() {
        // Opens the layout dialog modally with the serialized model, the header's period and year,
        // business type, merge node, open type and the cached spread model; its result comes back
        // under dim_setting and is applied by dealDimSetting.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        // The merge-node entry is given the merge id as its member before the model is serialized.
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局","RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "dim_setting");
        param.setCloseCallBack(closeCallBack);
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String)getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 分录查询
     */
    private void openShareSearchPage() {
        // Opens the shared-entry search list filtered to this record's id; the record picked there
        // returns under btn_shareentrysearch and is opened by openShareAdjustPage when it differs
        // from this one.
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 共享设置
     */
    private void openShareSettingPage() {
        // Sharing is offered only for audited records; the share page receives this record's id
        // and the header's model, scenario, year and period.
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Map<String, Object> formParameter;
            Object[] primaryKeyValues;

            // 基于调整单分出
            primaryKeyValues = new Object[] {adjustModel.getId()};
            long modelId = getModelId();

            formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this, modelId, new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。",
                    "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 准备共享属性
     *
     * @param primaryKeyValues
     * @param modelId
     * @return
     */
    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
        // Builds the share page parameters from the form's header fields: commonDim holds model,
        // scenario, year and period ids, customData the same ids with their numbers, plus the
        // record ids as a set and the model id.
        Map<String, Long> commonDim = Maps.newHashMap();
        //公共属性
        DynamicObject dataEntity = getModel().getDataEntity(true);
        commonDim.put("model", dataEntity.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
        commonDim.put("scenario", scenarioDyn.getLong("id"));
        DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
        commonDim.put("year", yearDyn.getLong("id"));
        DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDyn.getLong("id");
        commonDim.put("period", periodId);

        //公共数据
        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId", periodId);
        customData.put("sceneId", scenarioDyn.getLong("id"));
        customData.put("yearId", yearDyn.getLong("id"));
        customData.put("scenarioNum", scenarioDyn.getString("number"));
        customData.put("periodNum", periodDyn.getString("number"));
        customData.put("yearNum", yearDyn.getString("number"));

        //定义参数
        Map<String, Object> formParameter = Maps.newHashMap();
        formParameter.put("commonDim", commonDim);
        formParameter.put("customData", customData);
        formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
        formParameter.put("model", modelId);
        return formParameter;
    }
    
    /**
     * 复制来源的单据不允许操作
     * @return
     */
    @Override
    public boolean getOperationPerm(){
        // A page opened from the copy entry, whose parent page id starts with "copyFrom", never
        // allows operations, whatever the inherited permission says.
        return !isCopyFrom() && super.getOperationPerm();
    }


    private void setCellLockForCvtDiffRow() {
        // Locks dimension cells of generated rows by their entryrowtype: type "1" locks Account
        // and ChangeType, type "2" also Inter-company and every user-defined dimension column. All
        // ranges go to the client in one call, and none is sent when no row qualifies.
        Sheet sheet = this.getEffectiveSheet();
        int size = this.getEffectiveSheet().getMaxRowCount();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
        Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
        Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
        Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
        List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);

        Set<Map.Entry<String, Integer>> set = indexmap.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            String dimNumber = entry.getKey();
            // User-defined dimension columns are keys that map to the user-defined member tree and
            // are neither non-dimension keys nor rate or money keys.
            if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber)
                    && !dimNumber.startsWith("rate") && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit") && !dimNumber.startsWith("summoney")) {
                useDefinedDimensionColindexs.add(entry.getValue());
            }
        }

        List<Map<String, Object>> cells = new ArrayList(10);
        // Row 0 is the header and is never locked here; rows without a row-type value are skipped.
        for (int i = 1; i < size; i++) {
            Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
            if (entryRowTypeCell.getValue() != null) {
                String entryRowType = String.valueOf(entryRowTypeCell.getValue());
                // 当前行维度科目列锁定
                if ("1".equals(entryRowType)) {
                    getlockCell(i, accountColIndex, cells);
                    if (changeTypeColIndex != null) {
                        getlockCell(i, changeTypeColIndex, cells);
                    }
                } else if ("2".equals(entryRowType)) {
                    getlockCell(i, accountColIndex, cells);
                    if (changeTypeColIndex != null) {
                        getlockCell(i, changeTypeColIndex, cells);
                    }
                    if (interComanyColIndex != null) {
                        getlockCell(i, interComanyColIndex, cells);
                    }
                    if (!useDefinedDimensionColindexs.isEmpty()) {
                        for (Integer colIndex : useDefinedDimensionColindexs) {
                            getlockCell(i, colIndex, cells);
                        }
                    }
                }
            }
        }
        if (cells != null && cells.size() > 0) {
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
        }
    }

    protected void showFromView(String tab, String form) {
        // Embeds form into the container named tab of this view, reusing the page id cached for
        // that form and passing the common parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), form, true));
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 联查传递操作界面
     */
    private Map<String, ?> getCommonCustomParamMap() {
        // Parameters shared with the bottom form and the split window. With merging inside the
        // spreadsheet, the default consolidation org replaces the merge node as selectOrgId; the
        // currency id comes from the Currency common entry, and isLock is true for committed or
        // audited records.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("model", this.getModelId());
        Long mergeid = getAdjustModel().getMergeId();
        if (getAdjustModel().isMergeinspread()) {
            mergeid = getDefaultCslOrg().getLong("id");
        }
        paramMap.put("selectOrgId", Long.toString(mergeid));
        Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
        paramMap.put("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
        paramMap.put("yearId", getAdjustModel().getYearId());
        paramMap.put("perioId", getAdjustModel().getPeriodId());
        paramMap.put("scenarioId", getAdjustModel().getScenarioId());
        paramMap.put("cslscheme", getValue("cslscheme_id"));
        for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                paramMap.put("currencyId", com.getMember() == null ? null : com.getMember().getId());
                break;
            }
        }
        paramMap.put("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
        paramMap.put("bussinessType", this.getModel().getValue("bussnesstype"));
        paramMap.put("bussinessTypeName", this.getValue("businesstypetext"));
        paramMap.put("mergeinSpread", this.getAdjustModel().isMergeinspread());
        paramMap.put("isRADJ", this.getAdjustModel().isRADJ());
        return paramMap;
    }

    @Override
    protected void initPage() {
        // Builds the sheet and then hides context menu items; batchLoadAfterDimSettingSheet also
        // calls this to rebuild after a layout change.
        buildSpreadData();
        hideContextMenuItems();
    }

    /**
     * Rebuilds the header F7 panel in a fixed order: controls first, then the matching dynamic
     * properties, then their values, since values can only be set on properties that exist.
     */
    protected void initCommonF7() {
        this.initPageViewPanel();
        this.bindCtrlMapping();
        this.initDefaultFirstMemberFromModel();
        this.getView().updateView("fieldsetpanelap");
    }

    @Override
    protected void buildSpreadData() {
        // Link pages always rebuild from scratch, so stored JSON and data are dropped before
        // refreshSheetData runs.
        if (isLinkPage()) {
            getAdjustModel().setSpreadJson(null);
            getAdjustModel().setData(null);
        }
        // New records start with the same-dimension-column toggle on and its caption set to match.
        if (this.isAddNew()) {
            this.setBtnKeyShow("btn_showsamecolmun", true);
            this.setBtnKeyShowName("btn_showsamecolmun", true);
        }
        this.refreshSheetData();
        this.setColumnVisble();

        this.initCommonF7();

        this.setCommonTitle();
        // New records are fully editable; existing ones get missing old-layout columns added and
        // permission styling applied.
        if (this.isAddNew()) {
            this.setOperationPerm(true);
            setVisible();
        } else {
            updateOldSheet();
            refreshSheetPermStyle();
        }
        calMoney();

        this.setTitle();

        // Totals, title and the manual-adjustment lock style come last, after permissions are
        // known; copy is hidden on link pages.
        AdjustStyleBuildServiceHelper.buildManualAdjustLockSpreadStyle(getAdjustSheetHandler(), true, getOperationPerm(), isLinkPage());
        this.getView().setVisible(!isLinkPage(), new String[]{"btn_copy"});
    }

    protected void refreshSheetData() {
        // Three sources: a template load re-maps the current sheet; a record without stored JSON
        // gets a fresh manual sheet and an empty client grid; stored JSON goes to the client as is
        // and is restyled. Either way the area position manager is pointed at the resulting spread
        // model.
        if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
            this.refreshSheetDataBySm(this.getEffectiveSheet());
            this.refreshSheetStyle();
        } else {
            String spreadjson = getAdjustModel().getSpreadJson();
            if (StringUtils.isEmpty(spreadjson)) {
                AdjustModelBuildServiceHelper.buildManualSpreadModel(getAdjustSheetHandler(), isLinkPage());
                // The empty grid is sized with slack: max(current rows, 100) + 100 rows and the
                // current max column + 5; e.g. 30 rows give 200.
                spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100, this.getAdjustSheetHandler().getCurrentMaxCol() + 5);
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
                this.refreshSheetStyle();
                SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, this.getEffectiveSheet().getMaxRowCount(), this.getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
            }
            AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());
            AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
        }
        getAreaPositionManger().setSpreadManager(this.getSpreadModel(), true);
    }

    protected void refreshSheetDataBySm(Sheet sheet) {
        // Reads the current sheet's entries keyed by row, clears and rebuilds the header, then
        // posts each value into the column with the same key in the new layout; keys without a
        // column are skipped.
        LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
        AdjustModelBuildServiceHelper.clearSpreadManger(getSpreadModel());
        AdjustModelBuildServiceHelper.buildAdjustSpreadHead(getAdjustSheetHandler());
        AdjustStyleBuildServiceHelper.buildManualAdjustHeadSpreadStyle(getAdjustSheetHandler());

        int row = 0;
        Integer entityCol = AdjustModelUtil.createOrGetIndexMap(this.getEffectiveSheet()).get("Entity");
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<LinkedHashMap<String, Object>>(entryList.size());

        for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
            row = Integer.parseInt(entry.getKey());
            for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
                int col = this.createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
                if (col != -1) {
                    Object value = cellSet.getValue();
                    // 按模板新增的调整分录中，组织列取合并节点
                    if (value != null && entityCol != null && col == entityCol && getAdjustModel().isRADJ()
                            && "addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))
                            && "bcm_adjustoffset_entry".equals(this.getView().getEntityId())) {
                        value = getAdjustModel().getMergeId();
                    }
                    postDataInfoList.add(MapInitHelper.ofCvMap(row, col, value));
                }
            }
        }
        this.handleUpdateMulvalueAfterEvent(postDataInfoList);
        AdjustStyleBuildServiceHelper.buildManualAdjustEntrySpreadStyle(getAdjustSheetHandler(), isLinkPage());
        // The client grid is replaced with an empty one sized like the fresh-sheet path in
        // refreshSheetData.
        String spreadjson = AdjustStyleBuildServiceHelper.buildEmptyJson(Math.max(this.getEffectiveSheet().getMaxRowCount(), 100) + 100, this.getAdjustSheetHandler().getCurrentMaxCol() + 5);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), this.getSpreadKey(), spreadjson);
    }

    /**
     * After the header entity changes, every row whose Entity cell holds a member is re-posted
     * with its own member id, so the cell-change handling runs again for it.
     */
    private void updateEntityCellCurrency() {
        Integer entityCol = this.createOrGetIndexMap().get("Entity");
        int maxRow = this.getEffectiveSheet().getMaxRowCount();
        for (int i = 1; i < maxRow; i++) {
            Cell orgCell = this.getEffectiveSheet().getCell(i, entityCol);
            if (orgCell.getUserObject("membnumber") != null) {
                this.handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
            }
        }
    }

    private void refreshSheetPermStyle() {
        // The index map is rebuilt first because column positions may have changed; data
        // permission is then computed by refreshAdjustDataPermStyle.
        indexMap = null;
        indexMap = createOrGetIndexMap();
        refreshAdjustDataPermStyle();
        boolean hasOperationPerm = true;
        Integer entrySource = indexMap.get("entrysource");
        if (entrySource != null) {
            // 分录来源为8的分录只读
            hasOperationPerm = !"8".equals(this.getEffectiveSheet().getCell(1, entrySource).getValue() + "");
        }
        // Operations are allowed only when row 1's entry source is not "8", data permission is
        // read-write and the permission class allows editing.
        this.setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && this.getAdjustPermClassStyle());
        // A read parameter or a missing operation right locks the sheet and the whole toolbar on
        // the client.
        if (this.getFormCustomParam("read") != null || !this.getOperationPerm()) {
            // 设置锁定状态
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));

            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "adjustreport", true);
        }
        this.setVisible();
    }

    private void refreshAdjustDataPermStyle() {
        // 当登录用户是体系管理员时，操作权限都既算。
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getAdjustModel().getModelId());
        if (modelManage) {
            this.setDataPerm(PermEnum.READWRITE.getValue());
        } else {
            int dataPerm = checkCommDimDataPermStyle(); // 校验公共维度权限
            // 校验按行权限

            Set<Integer> bigicmalColSet = getBigicmalColSet();
            // When the common dimensions are already short of read-write, the read-only check
            // below is skipped.
            boolean isLocked = dataPerm != PermEnum.READWRITE.getValue();
            List<Integer> realEffectRowList = getRealEffectRows();
            for (SpreadDimensionEntry sEntry : this.getAdjustModel().getSpreadDimensionEntries()) {
                // 动态挂接情况下，基表组织列使用内关联限制不锁定
                if ("Entity".equals(sEntry.getDimension().getNumber()) && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                    continue;
                }
                int col = this.getAreaPositionManger().getColIndexBySign(sEntry.getDimension().getNumber());
                HashMultimap<Long, Integer> result = HashMultimap.create();

                realEffectRowList.forEach(row -> {
                    // Rows are grouped by member id so each member is checked once; id 0, an empty
                    // cell, is skipped.
                    Long membId = LongUtil.toLong(this.getEffectiveSheet().getCell(row, col).getUserObject("membid"));
                    if (membId != 0L) {
                        result.put(membId, row);
                    }
                });

                Set<Long> noPermSet = PermissionServiceImpl.getInstance(this.getModelId()).matchNoPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet());
                if (!noPermSet.isEmpty()) {
                    // 无权限成员所在行的金额列用*遮盖
                    for (Long noPermId : noPermSet) {
                        for (Integer r : result.get(noPermId)) {
                            for (int c : bigicmalColSet) {
                                this.getAdjustSheetHandler().setCellValue(r, c, "********************************************************************************", true);
                            }
                            // r is an Integer, so remove deletes that row value, not the element
                            // at that index.
                            realEffectRowList.remove(r);
                        }
                    }
                    dataPerm = PermEnum.NOPERM.getValue();
                    isLocked = true;
                }

                // 有只读权限的成员
                if (!isLocked && !CollectionUtils.isEmpty(PermissionServiceImpl.getInstance(this.getModelId()).matchReadPermMembers(sEntry.getDimension().getId(), sEntry.getDimension().getMemberEntityNumber(), result.keySet()))) {
                    isLocked = true;
                    dataPerm = PermEnum.READONLY.getValue();
                }
            }
            this.setDataPerm(dataPerm);
        }
    }

    /**
     * Column indexes of all keys that isBigicmalCol accepts; the stream is parallel but the result
     * is a plain set.
     */
    private Set<Integer> getBigicmalColSet() {
        return this.createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    /**
     * Tests one cell's member permission against targetEnum; the Entity column of relation
     * processes always reports false.
     */
    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        // 动态挂接情况下，基表组织列使用内关联限制不锁定
        if ("Entity".equals(dimNum) && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            return false;
        }
        return targetEnum.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(),
                LongUtil.toLong(this.getEffectiveSheet().getCell(row, this.createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
                dimNum);
    }

    /*
     * 公共维度校验字段与key有区别,此处处理下
     */
    private int checkCommDimDataPermStyle() {
        // Checks each common member: the merge-node entry uses the merge id under header key
        // "entity", the others their F7 key. No-permission members are shown as "***" in the
        // header and recorded; the result is no-permission if any was recorded, then read-only if
        // any, else read-write.
        Map<String, Integer> permMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
        this.getAdjustModel().getCommDimensionEntries().forEach(com -> {
            if (com.getMember() == null) {
                return;
            }
            String key = null;
            int dimPerm;
            if (com.getNumber().equals("bcm_mergenode")) {
                dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), getAdjustModel().getMergeId(), com.getDimension().getNumber());
                key = "entity";
            } else {
                dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), com.getMember().getId(), com.getDimension().getNumber());
                key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
            }
            // 针对无权限的维度，使用***来清除其中内容
            if (PermEnum.NOPERM.getValue() == dimPerm) {
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
                memberDyna.set("id", com.getMember().getId());
                memberDyna.set("number", "***");
                memberDyna.set("name", "***");
                this.getModel().setValue(key, memberDyna);
                permMap.put(key, dimPerm);
            }
        });
        int perm = PermEnum.READWRITE.getValue();
        if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
            perm = PermEnum.NOPERM.getValue();
        } else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
            perm = PermEnum.READONLY.getValue();
        }
        return perm;
    }


    private void refreshSheetStyle() {
        // Rewrites each dimension cell's text from its membid through the input member reader,
        // then aligns money columns, matching keys equal to a money sign or starting with it plus
        // "_", such as "debit_EUR".
        int maxRow = this.getEffectiveSheet().getMaxRowCount();
        int maxCol = this.getEffectiveSheet().getMaxColumnCount();
        this.getEffectiveSheet().iteratorRangeCells(1, maxRow, 0, maxCol, (cell) -> {
            if (!CollectionUtils.isEmpty(this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
                String dimNumber = this.getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
                DimMemberNode dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
                if (dimMemberNode != null) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), dimMemberNode.toString());
                }
            }
        });

        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        AdjustModelUtil.moneyCols.forEach((sign) -> {
            indexMap.entrySet().forEach((entry) -> {
                String key = entry.getKey();
                Integer col = entry.getValue();
                if (key != null && (key.equals(sign) || key.startsWith(sign + "_")) && col != null) {
                    getAdjustSheetHandler().setAlign(1, maxRow, col, 1, 2);
                }
            });
        });
    }

    private void setReportPanel(boolean isHidden) {
        // In split-screen mode the in-page panel always stays hidden, and the split window is
        // closed when getDataPerm() is not 1 or the record is committed or audited. Otherwise the
        // panel is hidden or shown, and showing loads the bottom form into bottom_template.
        if (this.isSpiltScreanModel()) {
            SplitContainer bottomTemplate = (SplitContainer) getControl("splitcontainerap2");
            bottomTemplate.hidePanel(SplitDirection.down, true);
            if (getDataPerm() != 1
                    || RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {// 锁定跟无权限一样处理
                closeSpiltScreanPage();
            }
        } else {
            SplitContainer bottomTemplate = (SplitContainer) getControl("splitcontainerap2");
            bottomTemplate.hidePanel(SplitDirection.down, isHidden);
            if (!isHidden) {
                showFromView("bottom_template", "bcm_adjustoffset_bottom");
            }
        }
    }

    private void setProcessValue(String process) {
        // Sets the Process common entry to the member with this number in the model from the model
        // parameter and re-caches the model; a missing member only shows a tip asking to upgrade
        // the model.
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("number", "=", process);
        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name", new QFilter[]{qFilter});
        if (obj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), process));
        } else {
            for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
                    Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
                    member.setDimension(com.getDimension());
                    com.setMember(member);
                    this.cacheAdjustModel(this.getAdjustModel());
                    break;
                }
            }
        }
    }

	
	/**
	 * 设置货币币种值
	 */
	private void setCurrencyValue(boolean isDC) {
		// Sets the Currency common entry to member "DC" when isDC, otherwise "EC", then re-caches
		// the model once after the loop.
		for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
				QFilter qFilter2 = new QFilter("model", "=", Long.valueOf(this.getAdjustModel().getModelId()));
				qFilter2.and("number", "=", isDC ? "DC" : "EC");
				DynamicObject cur = QueryServiceHelper.queryOne(
						DimEntityNumEnum.getEntieyNumByNumber("currency"), "id,number,name",
						new QFilter[] { qFilter2 });
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
				member.setDimension(com.getDimension());
				com.setMember(member);
			}
		}
		cacheAdjustModel(this.getAdjustModel());
	}
	
	/**
	 * 为旧表格补齐缺失的列，并刷新列名
	 */
	private void updateOldSheet() {
		// Upgrades sheets saved before newer columns existed. Without "rate", converted-before
		// money columns are inserted at the debit position and a rate column at debit + 4; other
		// missing columns are appended at the end. The index map is then reset and all header
		// captions refreshed from the current name map.
		indexMap = createOrGetIndexMap();
		if (!indexMap.containsKey("rate")) {
			Integer start = indexMap.get("debit");
			getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("汇率", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		if (!indexMap.containsKey("summoney")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("金额", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(getAreaPositionManger().getCurrentMaxCol(), 1, "#,##0.00");
		}
		if (!indexMap.containsKey("entryrowtype")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("分录行类型", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("entrysource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("分录来源", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("linksource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("关联主附联动", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("ischanged")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("是否手工修改", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if (!indexMap.containsKey("calculatecontent")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("备注", "AdjustModelUtil_19", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		indexMap = null;
		// 刷新时，将列名刷新
		Map<String, String> nameMap = AdjustModelBuildServiceHelper.getColumnNameMap(getAdjustSheetHandler());
		AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).forEach((key, col) -> {
			String colName = nameMap.get(key);
			if (StringUtils.isNotEmpty(colName)) getAdjustSheetHandler().setCellValue(Integer.valueOf(0), col, nameMap.get(key));
		});
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	// 设置默认值
	protected void setDefaultValue() {
		
		// Fills the adjust model and header fields at page open. New records take their values
		// from custom parameters; existing ones only reload their permission class. Merge node,
		// scheme and display texts are then derived and written to the header, and the page ends
		// unmodified.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		if (modelId != 0) {
			getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		// For new records the model values come only from the custom parameters of this open, e.g.
		// year, period, scenario, process and names.
		if (isAddNew()) {
			// 从上下文获取参数信息，新增之后第一次写入到对象中
			// 初始化AdjustModel对象的信息
			this.getAdjustModel().setYearId(
					(Long) this.getView().getFormShowParameter().getCustomParam("yearId"));
			this.getAdjustModel().setPeriodId(
					(Long) this.getView().getFormShowParameter().getCustomParam("perioId"));
			this.getAdjustModel().setScenarioId(
					(Long) this.getView().getFormShowParameter().getCustomParam("scenarioId"));
			this.getAdjustModel().setLinkCreateType(
					(String) this.getView().getFormShowParameter().getCustomParam("linkcreatetype"));
			this.getAdjustModel()
					.setBussnesstype((String) this.getView().getFormShowParameter().getCustomParam("bussnesstype"));
			this.getAdjustModel().setName((String) this.getView().getFormShowParameter().getCustomParam("name"));
			this.getAdjustModel().setNumber((String) this.getView().getFormShowParameter().getCustomParam("number"));
			this.getAdjustModel().setProcess((String) this.getView().getFormShowParameter().getCustomParam("process"));
			this.getAdjustModel().setTemplatecatalog(
					this.getView().getFormShowParameter().getCustomParam("templatecatalog") == null ? "0"
							: this.getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
			this.getAdjustModel()
					.setDescription((String) this.getView().getFormShowParameter().getCustomParam("description"));
			// Without a mergeid parameter the default consolidation org is used, and the same id
			// becomes the owning org.
			long mergeid = this.getView().getFormShowParameter().getCustomParam("mergeid") == null
					? getDefaultCslOrg().getLong("id") : Long.parseLong(this.getView().getFormShowParameter()
							.getCustomParam("mergeid").toString());
			this.getAdjustModel().setMergeId(mergeid);
			this.getAdjustModel().setBelongOrg(mergeid);
			this.getAdjustModel().setEntrySource("0");
			// balancetype must be present; an empty value means 1.
			String balancetype = this.getView().getFormShowParameter().getCustomParam("balancetype").toString();
			this.getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype) ? 1 : Integer.parseInt(balancetype));
			this.getAdjustModel().setUpdatecycle("0");
			this.getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
			this.getAdjustModel().setMultiplecurrency((String) this.getFormCustomParam("multiplecurrency"));
			this.getAdjustModel()
					.setPermClass(this.getView().getFormShowParameter().getCustomParam("permclass"));
			// 设置过程
			setProcessValue(this.getAdjustModel().getProcess());
			// 设置币种成员
			setCurrencyValue("RAdj".equals(this.getAdjustModel().getProcess()));
		} else {
			// Existing records load their permission class from the class entity; without one the
			// model keeps its value.
			DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust",
					Long.valueOf(this.getAdjustModel().getId()), Long.valueOf(getModelId()));
			if (perm != null) {
				this.getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// Merge id 0 falls back to the default org; otherwise the merge node's scheme is written
		// to the header and cached in the form parameters.
		if (this.getAdjustModel().getMergeId() == 0) {
			this.getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		} else {
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", Long.valueOf(this.getAdjustModel().getMergeId())).toArray());
			if (merge != null) {
				getModel().setValue("cslscheme", Long.valueOf(merge.getLong("cslscheme")));
				this.getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				this.getView().cacheFormShowParameter();
			}
		}
		// 币种
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();
		// With no converted-before currency the text comes from the foreigncurrencyName parameter,
		// otherwise from that currency's name.
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext = !StringUtils.isBlank((String) this.getView().getFormShowParameter()
					.getCustomParam("foreigncurrencyName")) ? (String) this.getView().getFormShowParameter()
							.getCustomParam("foreigncurrencyName") : "";
		} else {
			QFilter filter = new QFilter("id", "=", Long.valueOf(cvtBeforeCurrencyId));
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		// Link pages always use balance type 2.
		if (isLinkPage()) {
			this.getAdjustModel().setBalancetype(2);
		}
		// 折算前币种
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		getModel().setValue("linkcreatetype", this.getAdjustModel().getLinkCreateType());
		getModel().setValue("templatecatalog", this.getAdjustModel().getTemplatecatalog());
		getModel().setValue("number", this.getAdjustModel().getNumber());
		getModel().setValue("name", this.getAdjustModel().getName());
		getModel().setValue("journaltype", Integer.valueOf(this.getAdjustModel().getJournaltype()));
		getModel().setValue("description", this.getAdjustModel().getDescription());
		getModel().setValue("entity", Long.valueOf(this.getAdjustModel().getMergeId()));
		getModel().setValue("updatecycle", this.getAdjustModel().getUpdatecycle());
		getModel().setValue("entrysource", this.getAdjustModel().getEntrySource());
		getModel().setValue("balancetype", Integer.valueOf(this.getAdjustModel().getBalancetype()));
		// 权限类
		getModel().setValue("permclass", this.getAdjustModel().getPermClass());
		// 业务类型
		getModel().setValue("bussnesstype", this.getAdjustModel().getBussnesstype());
		// The business type combo offers just two items, sub-level and layer-level adjustment,
		// captioned from the model's business type map.
		Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(this.getAdjustModel().getBussnesstype()));
		ComboEdit combo = (ComboEdit) this.getView().getControl("bussnesstype");
		List<ComboItem> comboItems = new ArrayList<>(10);
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())),
				BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())),
				BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		// 多币种转换
		String multiplecurrency = this.getAdjustModel().getMultiplecurrency();
		String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext", "1".equals(multiplecurrency) ? strYes : strNo);
		// 录入模式
		String inputMode = this.getInputMode();
		String inputModeName = "summoney".equalsIgnoreCase(inputMode)
				? ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> captionInfo2 = new HashMap<>(16);
		captionInfo2.put("text", new LocaleString(inputModeName));
		getView().updateControlMetadata("btn_inputmode", captionInfo2);
		getModel().setValue("inputmode", inputMode);
		// 从复制入口打开时选中“1”，否则为“0”
		getModel().setValue("combofield", this.isCopyFrom() ? "1" : Character.valueOf('0'));
		// KEY_MODEL_ID is cached only when a non-zero model parameter was given.
		getPageCache().put(cache);
		this.cacheSpreadModel();
		
		// 已提交时权限类不可修改
		String status = getAdjustModel().getStatus();
		// Committed records keep their permission class.
		if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { "permclass" });
		}
		
		this.setModifyStatus(false);
	}
	
	private boolean isCopyFrom() {
		// A copy page is recognised by a parent page id starting with "copyFrom".
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}
	
	private String getInputMode() {
		// Reads the user's saved selection for this app; issummury true, or no saved selection,
		// gives "summoney", otherwise "debit".
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
				ModelUtil.queryApp(getView()));
		return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";
	}
	
	// 录入模式
	private void setInputMode(boolean isSummury) {
		// Saves the mode into the user's existing selection with onlyModel off; without a saved
		// selection nothing is stored.
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
				ModelUtil.queryApp(getView()));
		if (userSelectModel == null) {
			return;
		}
		userSelectModel.setOnlyModel(false);
		userSelectModel.setIsSummury(isSummury);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
	
	// 缓存组织数据
	private void buildOrgCache() {
		// Caches name, number and the model's matching currency member of the org chosen for new
		// entries, then refreshes the header's business type, multi-currency and foreign currency
		// texts. KEY_MODEL_ID and entryOrgId must already be cached; a currency the model lacks
		// leaves the currency keys unset.
		Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
		Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
		AdjustModel am = getAdjustModel();
		DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
		// 组织相关的缓存信息
		getPageCache().put("entryOrgName", mem.getString("name"));
		getPageCache().put("entryOrgNumber", mem.getString("number"));
		QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
		QFilter filter2 = new QFilter("model", "=", modelId);
		DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number",
				new QFilter[] { filter1, filter2 });
		if (currency != null) {
			getPageCache().put("entryOrgCurrency", currency.getString("id"));
			getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
		}
		// 业务类型
		Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));
		// 多币种转换
		String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext",
				"1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext = !StringUtils
					.isBlank((String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) this.getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", Long.valueOf(cvtBeforeCurrencyId));
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		this.setModifyStatus(false);
	}
	
	/**
	 * 设置列显示
	 */
	private void setColumnVisble() {
		// Decides each column's visibility from input mode, conversion, the other-currency toggle
		// and whether a dimension has one member in every row. Only columns whose state changes,
		// or that were never applied, are touched; any dimension column change rebuilds the header
		// F7s, since hidden dimensions show up there.
		List<Integer> effectRowList = getRealEffectRows();
		boolean isNeedInitF7 = false;
		
		// group 1: 需要处理的列。借贷模式，只展示借贷金额，汇率；金额式只展示金额，汇率
		boolean isDebit = "debit".equalsIgnoreCase(getModel().getValue("inputmode").toString());
		// Conversion is on when isMultipleCurrency reports it, which also drives rate and
		// converted-before columns.
		boolean isConvert = isMultipleCurrency();
		// group 2： 是否展示其他币种的金额
		boolean isShowOtherCurrency = "1".equals(getPageCache().get("showMoreCurrencyValue"));
		// group 3： 是否展示各行成员相同的维度列
		boolean isShowSameColmun = effectRowList.size() < 2 || !ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),
				"CM051") || isBtnKeyShow("btn_showsamecolmun");
		
		for (String colKey : getAreaPositionManger().createOrGetIndexMap().keySet()) {
			Colmun colmun = getAreaPositionManger().getColmunBySign(colKey);
			if (colmun == null) continue;
			
			int colIndex = getAreaPositionManger().getColIndexBySign(colKey);
			boolean isHidden = false;
			
			// Bookkeeping columns are always hidden; money and rate columns follow the mode, e.g.
			// in debit mode with conversion "cvtbeforedebit" shows and "cvtbeforesummoney" hides.
			if ("entrysource".equals(colKey) || "entryrowtype".equals(colKey)
					|| "linksource".equals(colKey) || "ischanged".equals(colKey)) {
				isHidden = true;
			} else if (colKey.equals("calculatecontent")) {
				isHidden = !isBtnKeyShow("btn_showcalcount");
			} else if (colKey.equals("summoney")) {
				isHidden = isDebit;
			} else if (colKey.equals("rate")) {
				isHidden = !isConvert;
			} else if (colKey.equals("debit") || colKey.equals("credit")) {
				isHidden = !isDebit;
			} else if (colKey.equals("cvtbeforesummoney")) {
				isHidden = isDebit || !isConvert;
			} else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")) {
				isHidden = !isDebit || !isConvert;
			} else if (colKey.contains("_")) {
				if (!isShowOtherCurrency) {
					isHidden = true;
				} else if (colKey.startsWith("summoney")) {
					isHidden = isDebit;
				} else if (colKey.startsWith("debit") || colKey.startsWith("credit")) {
					isHidden = !isDebit;
				} else if (colKey.startsWith("rate")) {
					isHidden = !isConvert;
				}
			} else if (colmun.getDim() != null) {
				// 实体、科目和币种列不隐藏
				if (isShowSameColmun || "Entity".equals(colmun.getDim().getNumber())
						|| "Account".equals(colmun.getDim().getNumber())
						|| "Currency".equals(colmun.getDim().getNumber())) {
					isHidden = false;
				} else {
					// 所有行成员相同时隐藏该列，并将该成员作为默认值
					Set<Long> membIdList = effectRowList.parallelStream()
							.map(r -> getEffectiveSheet().getCell(r.intValue(), colIndex).getUserObject("membid", Long.valueOf(0L)))
							.collect(Collectors.toSet());
					
					Long memId;
					if (membIdList.size() == 1 && LongUtil.isvalidLong(memId = membIdList.iterator().next())) {
						isHidden = true;
						colmun.setDefaultValue(memId);
					} else {
						colmun.setDefaultValue(0L);
					}
				}
			}
			// A column is skipped when its init flag is already cleared and its stored hidden
			// state equals the new one; the flag is cleared on first processing, so every column
			// is applied at least once.
			if (!colmun.isInit() && !(colmun.isHidden() ^ isHidden)) continue;
			
			colmun.setHidden(isHidden);
			colmun.setInit(false);
			getAdjustSheetHandler().setColumnVisible(new int[] { colIndex }, !isHidden);
			if (colmun.getDim() != null) isNeedInitF7 = true;
		}
		
		if (isNeedInitF7) this.initCommonF7();
	}


	@Override
	public void setVisible() {
		// Refreshes button visibility, then hides the bottom panel for ratified, committed or
		// audited records or without operation rights.
		AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), isLinkPage(), getAdjustModel());
		boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(this.getAdjustModel().getStatus());
		this.setReportPanel(isHiden || !this.getOperationPerm());
		// When the CMLink feature is listed for this system, the linkage buttons and field are
		// hidden.
		if (BlackListUtils.hasFeatureInCm("CMLink")) {
			this.getView().setVisible(false, new String[] {"btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype"});
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		this.getModel().setDataChanged(true);
		String changesign = e.getProperty().getName();

		// Input mode changes are handled by itemClick and do not mark the page modified.
		if ("inputmode".equalsIgnoreCase(changesign)) {
			return;
		}

		if (changesign.startsWith("bcm_")) {
			// The dimension number is the text after the last '_': "bcm_accountmembertree_account"
			// gives "account", compared case-insensitively with each entry's number.
			String number = changesign.substring(changesign.lastIndexOf('_') + 1);

			for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
				if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
					continue;
				}
				
				DynamicObject temp = (DynamicObject) this.getModel().getValue(changesign);
				Member member = null;
				if (temp != null) {
					// The chosen member is redirected to a child where configured; a not-found or
					// non-leaf result is rejected and cleared. A redirected id that differs from
					// the chosen one is written back, which raises this event again for the field.
					IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(this.getModelId(), com.getNumber(), temp);
					if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。","RptAdjustOffsetPlugin_54","fi-bcm-formplugin",new Object[0]));
						this.getModel().setValue(changesign, null);
					} else {
						// MyCompany accepts RELATE_ENTITY but no other system variable.
						if (DimTypesEnum.MYCOMPANY.getNumber().equals(com.getDimension().getNumber()) && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
							this.getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。","RptAdjustTemplateEditPlugin_48","fi-bcm-formplugin",new Object[0]));
							this.getModel().setValue(changesign, null);
						} else {
							member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
							member.setDimension(com.getDimension());
							if (node.getId().longValue() != temp.getLong("id")) {
								this.getModel().setValue(e.getProperty().getName(), node.getId());
							}

							if ("ChangeType".equalsIgnoreCase(com.getDimension().getNumber())) {
								convertRowData(getRealEffectRows());
							}
						}
					}
				}

				// A cleared or rejected value leaves the entry without a member; the model is
				// cached either way.
				com.setMember(member);
				cacheAdjustModel(adjust);
				break;
			}

			// Scenario changes re-check the scenario/period configuration for the period field.
			if (("bcm_scenemembertree_scenario").equals(changesign)) {
				DimensionServiceHelper.checkSPConfig(false,
						(DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"),
						this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
			}
			
			if (("bcm_currencymembertree_currency").equals(changesign)) {
				// While a layout change reloads the page (DIM_SETTING set), currency events are
				// ignored.
				String dimSetting = this.getPageCache().get("DIM_SETTING");
				if (dimSetting != null) {
					return;
				}
				Optional<CommDimensionEntry> curOp = getAdjustModel().getCommDimensionEntries().stream().filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
				DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
				// Clearing the currency is undone: the old value is restored inside
				// beginInit/endInit, so no new change event fires.
				if (obj == null) {
					Object oldValue = e.getChangeSet()[0].getOldValue();
					this.getModel().beginInit();
					this.getModel().setValue(changesign, oldValue);
					this.getModel().endInit();
					return;
				}
				if (curOp.isPresent()) {
					Member curMem = curOp.get().getMember();
					if (curMem == null) {
						curMem = new Member();
						curOp.get().setMember(curMem);
					}
					curMem.setId(obj.getLong("id"));
				}
				this.getPageCache().put("currencyId", obj.getString("id"));
				// The bottom form is told of the new currency, then per-currency columns are
				// recomputed and the spread model cached.
				CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "changeCurrency");
				sendMsg(this.getView(), com);
				setColumnVisble();
				cacheSpreadModel();
			}

		} else if (changesign.equals("entity")) {
			// An entity change re-posts entity cells, then caches both the model and the spread
			// model.
			this.updateEntityCellCurrency();
			cacheAdjustModel(this.getAdjustModel());
			cacheSpreadModel();
		} else if (changesign.equals("bussnesstype")) {
			// An empty business type is refused by restoring the old value.
			if (e.getChangeSet()[0].getNewValue() == null) {
				this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
				return;
			}
			String processNumber = null;
			BusinessTypeEnum newValue = BusinessTypeEnum
					.searchByName(e.getChangeSet()[0].getNewValue().toString());
			// Layer-level maps to process "CADJ" and sub-level to "ADJ"; any other type restores
			// the old value.
			if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
				processNumber = "CADJ";
				this.getAdjustModel().setProcess(processNumber);
			} else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
				processNumber = "ADJ";
				this.getAdjustModel().setProcess(processNumber);
			} else {
				this.getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
			}
			if (newValue != null) {
				this.getModel().setValue("businesstypetext", newValue.getText());
				this.getAdjustModel().setBussnesstype(newValue.getName());
			}
			DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree",
					"id,name,number", new QFilter[]{
							new QFilter("model", "=", this.getAdjustModel().getModelId()),
							new QFilter("number", "=", processNumber)});
			// Process entries take the loaded member, the model is cached, and the adjust field is
			// cleared; the header process field is set with the data-changed flag reset before and
			// after.
			if (process != null) {
				this.getAdjustModel().getCommDimensionEntries().stream()
						.filter(com -> com.getDimension().getNumber().equals("Process"))
						.forEach(com -> {
							com.getMember().setId(process.getLong("id"));
							com.getMember().setNumber(process.getString("number"));
							com.getMember().setName(process.getString("name"));
						});
				cacheAdjustModel(getAdjustModel());
				this.adjust = null;
				this.getModel().setDataChanged(false);
				this.getModel().setValue(this.sugarF7Key("bcm_processmembertree", "Process"), process);
				this.getModel().setDataChanged(false);
				

			}
			this.setTitle();

		} else if ("number".equals(changesign)) {
			this.getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustModel(getAdjustModel());

		} else if ("name".equals(changesign)) {
			this.getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustModel(getAdjustModel());

		}  else if ("balancetype".equals(changesign)) {
			this.getAdjustModel().setBalancetype(Integer.parseInt(e.getChangeSet()[0].getNewValue().toString()));
			cacheAdjustModel(getAdjustModel());

		} else if ("templatecatalog".equals(changesign)) {

			Object catalogId = this.getValue("templatecatalog_id");
			this.getAdjustModel().setTemplatecatalog(catalogId == null ? null : catalogId.toString());
			cacheAdjustModel(getAdjustModel());

		}
		// These display-only fields do not mark the page modified.
		if ("linkagename".equals(changesign) || "linkagenumber".equals(changesign)
				|| "multiplecurrencytext".equals(changesign)) {
			return;
		}
		this.setModifyStatus(true);

	}

	/**
	 * Posts an empty value into column 0 of each given row as a summary update, to re-trigger that
	 * handling for those rows, then runs the post-event handling.
	 */
	private void convertRowData(List<Integer> effectRows) {
		Table<Integer, Integer, Object> groupDataTable = HashBasedTable.create();
		effectRows.forEach(row -> groupDataTable.put(row, 0, ""));
		this.handleMutiUpdateSummuryValue(groupDataTable);
		this.doAfterSpreadEventHandle();
	}

	/**
	 * Adds each header F7 key listed in f7MapFields as a base-data property when the entity type
	 * lacks it, using the text before the last '_' as the base entity; without the cached list
	 * nothing happens.
	 */
	private void bindCtrlMapping() {
		String f7MapFields = this.getPageCache().get("f7MapFields");

		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}

		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		for (String field : fields) {

			// Example: "bcm_accountmembertree_account" is added with base entity
			// "bcm_accountmembertree".
			if (!props.containsKey(field)) {

				DataEntityUtils.addBasedataF7ToMainEntity(
						((Container) this.getControl("fieldsetpanelap")),
						mainEntityType, field, unpackEntityNumber(field), this.getModel(),
						this.getView());
			}
		}

	}

	/**
	 * Counterpart of splitDimNumByF7key: returns the part before the last '_'.
	 */
	private String unpackEntityNumber(String f7Key) {
		return f7Key.substring(0, f7Key.lastIndexOf('_'));
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (ctrlKey.endsWith("entity") && !ctrlKey.equals("entity")) {
			BasedataEdit ed = (BasedataEdit) this.getControl("org");
			ed.setKey(ctrlKey);
			this.setOrgFilter(ed, -1, "bcm_mergenode");
			ed.addBeforeF7SelectListener(this);
			e.setControl(ed);
		} else if (ctrlKey.startsWith("bcm_")) {
			// "bcm_" keys get a single-member F7 whose dimension id comes from f7KeyValueMap: 0
			// throws, and -1, used for locked or hidden fields, keeps the default control.
			String dimNum = this.splitDimNumByF7key(ctrlKey);
			Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyValueMap"), Map.class);
			long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
			if (dimId == 0L) {
				throw new KDBizException("not found dimension number ->" + dimNum);
			} else if (dimId == -1L) {
				return;
			}
			BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, ctrlKey, this, false, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
			// The header audit-trail field offers only leaf members with datasource "3", like the
			// cell picker.
			if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
				QFilter qf = new QFilter("model", "=", this.getAdjustModel().getModelId());
				qf.and("isleaf", "=", "1");
				qf.and("datasource", "=", "3");
				sf7.setCustomFilter(qf);
			}

			e.setControl(sf7);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();

		if (!actionId.endsWith("process") && !actionId.endsWith("entity") && !actionId.equals("org")) {
			if ("btn_sharesetting".equals(actionId)) {
				this.showShareentirySettingTip(evt);
			} else if ("btn_shareentrysearch".equals(actionId)) {
				openShareAdjustPage(evt);
			} else if ("saveAsTmp".equals(actionId)) {
				// A chosen template opens the common offset form with the template, this sheet and
				// this model serialized.
				if (evt.getReturnData() != null) {
					DynamicObject obj = (DynamicObject) evt.getReturnData();
					FormShowParameter fs = new FormShowParameter();
					fs.setFormId("bcm_adjustoffset_common");
					fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
					fs.setCustomParam("KEY_MODEL_ID", this.getModelId());
					fs.setCustomParam("model", this.getModelId());
					fs.setCustomParam("maxgroup", Integer.valueOf(0));
					fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
					fs.setCustomParam("adjust_model",ObjectSerialUtil.toByteSerialized(getAdjustModel()));
					fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(fs);
				}
			} else if ("dim_setting".equals(actionId)) {
				dealDimSetting(evt);
				this.refreshSheetStyle();
			} else if ("setstyle".equals(actionId)) {
				this.refreshSheetStyle();
				this.refreshSheetPermStyle();
			}
		} else {
			// An empty picker result changes nothing and skips the post-event handling.
			if (ObjectUtils.isEmpty(evt.getReturnData())) {
				return;
			}

			this.setModifyStatus(true);
			int row = this.getSpreadSelector().getStartRow();
			int col = this.getSpreadSelector().getStartCol();
			Object input;
			// A list selection is written as "name|number" text, a single object as its id.
			if (evt.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
				input = rows.getName() + "|" + rows.getNumber();
			} else {
				DynamicObject dy = (DynamicObject) evt.getReturnData();
				input = dy.getLong("id");
			}
			this.handleUpdateCellvalue(row, col, input);
		}
		this.doAfterSpreadEventHandle();
	}

	private void dealDimSetting(ClosedCallBackEvent evt) {
		// DIM_SETTING is set while the new layout loads, so currency events are ignored; the
		// other-currency map is reset and rows are reconverted afterwards.
		if (evt.getReturnData() != null) {
			this.getPageCache().put("DIM_SETTING", "dimsetting");
			this.getPageCache().put("otherCurrencyMap", null);
			batchLoadAfterDimSettingSheet(getAdjustModel(), getEffectiveSheet(), (AdjustModel) evt.getReturnData());
			this.getPageCache().remove("DIM_SETTING");
			convertRowData(getRealEffectRows());
		}
	}

	protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet,AdjustModel newAdjustModel) {
		// Moves data from the old layout into the new one. Old common members (except Entity) and
		// old row values are captured first, the page is rebuilt for the new model, then every
		// column of the new layout is refilled by key.
		Map<String, Long> oldComMap = new HashMap<String, Long>(16);
		oldAdjustModel.getCommDimensionEntries().stream().filter(entry -> !"Entity".equals(entry.getDimension().getNumber())).forEach(entry -> {oldComMap.put(entry.getDimension().getNumber(), entry.getMember() == null ? 0L : entry.getMember().getId());});
		LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
		List<Integer> effectRows = getRealEffectRows();
		// The new model drops its JSON and data so initPage builds a fresh sheet for the new
		// layout.
		newAdjustModel.setSpreadJson(null);
		newAdjustModel.setData(null);
		clearSpreadModel();
		this.adjust = newAdjustModel;
		initPage();
		int maxRow = Math.max(oldSheet.getMaxRowCount(),getEffectiveSheet().getMaxRowCount());
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
		Object value = null;

		// Rows run up to the larger of the old and new row counts; Currency is skipped and old
		// values that are missing post null.
		for (int row = 1; row <= maxRow; row++) {
			boolean isEffectiveRow = effectRows.contains(row);
			String rowStr = Integer.toString(row);
			for (Map.Entry<String, Integer> p : getAreaPositionManger().createOrGetIndexMap().entrySet()) {
				if ("Currency".equals(p.getKey())) {
					continue;
				}
				// Rows with entries take a former common dimension's member: moving Account from
				// header to sheet copies its member into each such row.
				if (isEffectiveRow && oldComMap.containsKey(p.getKey())) {
					value = oldComMap.get(p.getKey());
				} else {
					value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(p.getKey());
				}
				postDataInfoList.add(MapInitHelper.ofCvMap(row, p.getValue(), value));
			}
		}
		// Positions are rebuilt for the new layout before the values are posted.
		getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
		handleUpdateMulvalueAfterEvent(postDataInfoList);
		setColumnVisble();
		cacheAdjustModel(adjust);
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		Cell header = this.getHeader(args.getC());
		if (header != null && !CollectionUtils.isEmpty(header.getDimensions())) {
			String dimNum = header.getDimensions().get(0).getNumber();
			String entitysign = (String) header.getUserObject("entitysign");
			QFilter filtdetail = new QFilter("1", "=", 1);

			// Non-entity columns exclude members with the shared storage type.
			if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
				filtdetail.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			}
			

			String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(this.getAdjustModel().getModelId()), this.getAdjustModel().getYearId()).getNumber();
			String periodId = this.getAdjustModel().getPeriodId() + "";
			String sceneId = this.getAdjustModel().getScenarioId() + "";
			if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
				DynamicObject tempFy;
				DynamicObject tempPeriod;
				// Account lookups use the header's year and period fields when set, otherwise the
				// record's year and period.
				if (entitysign.equals("bcm_accountmembertree")) {
					tempFy = (DynamicObject) this.getModel().getValue("bcm_fymembertree_year");
					if (tempFy != null) {
						yearNum = tempFy.getString("number");
					}

					tempPeriod = (DynamicObject) this.getModel().getValue("bcm_periodmembertree_period");
					if (tempPeriod != null) {
						periodId = tempPeriod.getString("id");
					}
				} else if (entitysign.equals("bcm_audittrialmembertree")) {
					QFilter qf = new QFilter("datasource", "=", "3");
					qf.and("isleaf", "=", "1");
					qf.and("model", "=", this.getModelId());
					filtdetail.and(qf);
				} else if (entitysign.equals("bcm_currencymembertree")) {
					QFilter qf = new QFilter("isleaf", "=", "1");
					qf.and("number", "not in", new String[] { "EC", "DC" });
					filtdetail.and(qf);
				} else if (AdjustDimRedirectHelper.isNoSupportRedirct(dimNum)) {
					filtdetail.and(new QFilter("isleaf", "=", "1"));
				}
			} else {
				// Entity and merge-node columns use the org filter list and then search the entity
				// member tree.
				for (QFilter qf : this.getOrgFilterList(this.parseOrgScope(), args.getR(), entitysign)) {
					filtdetail.and(qf);
				}
				entitysign = "bcm_entitymembertree";
			}

			this.dealSpecialDimensionFilter(dimNum, filtdetail);

			// Column-specific conditions from spreadF7LookUpDataFilter are added after the
			// subclass hook.
			spreadF7LookUpDataFilter(filtdetail, args);
			args.setCountEnd(10);
			// Permission filtering applies except for entity lookups in relation processes.
			boolean needPerm = !entitysign.equals("bcm_entitymembertree")
					|| !OrgRelaProcessMembPool.isRelaProcess(this.adjust.getProcess());

			SpreadUtils.spreadF7lookUpData(getClientViewProxy(),
					"adjustreport", entitysign, dimNum, args, this.getModelId(),
					filtdetail, yearNum, periodId, true, sceneId, needPerm);
		}
	}
	
	/**
	 * Empty hook called for every lookup and picker filter; subclasses may add conditions to
	 * filtdetail.
	 */
	@SDKMark
	protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
		
	}


    /**
     * Shows the share result only when the dialog returned an OperationResult.
     */
    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }

    /**
     * 回调返回的调整单与当前调整单不同时，打开该调整单
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        // Null or the current record's id does nothing; the returned value must be a Long id.
        Object returnData = evt.getReturnData();
        if (returnData == null || ((Long) returnData).longValue() == getAdjustModel().getId()) {
            return;
        }
        new OpenAdjustPage(returnData).openPage();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        // The header MyCompany field also offers the adjustment system variables.
        if ("bcm_mycompanymembertree_mycompany".equals(key)) {
            BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
            source.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }

        FormShowParameter formShowParameter = event.getFormShowParameter();

        // The process picker's caption names the adjustment type derived from the opentype
        // parameter.
        if (key.endsWith("process")) {
            CloseCallBack callBack = new CloseCallBack(this, key);
            formShowParameter.setCloseCallBack(callBack);
            formShowParameter.setCaption(String.format(ResManager.loadKDString("过程成员-%s", "RptAdjustOffsetPlugin_42", "fi-bcm-formplugin", new Object[0]), AdjustTypeEnum.getAdjustTypeByVal((String) getFormCustomParam("opentype")).getName()));
        } else if (key.equals("entity")) {
            // The header entity can't be switched once an Entity common member is set or
            // ifComCanChange denies it.
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber()) && com.getMember() != null) {
                    throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。", "RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
                }
            }
            if (!ifComCanChange())
                throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。", "RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
        } else if (key.endsWith("entity") || key.equals("org")) {
            // Entity pickers return through closedCallBack under the field key and receive scheme,
            // scenario, year and period for the org list.
            CloseCallBack callBack = new CloseCallBack(this, key);
            FormShowParameter showParameter = formShowParameter;
            showParameter.setCloseCallBack(callBack);
            showParameter.setCaption(ResManager.loadKDString("组织成员-", "RptAdjustOffsetPlugin_44", "fi-bcm-formplugin", new Object[0]));
            showParameter.setCustomParam("modelId", getModelId());
            DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
            if (cslScheme != null) {
                showParameter.setCustomParam("cslscheme", cslScheme.getLong("id"));
            }
            showParameter.setCustomParam("isAdjustOrg", "1");
            //needDistinctNumber：是否需要根据号码排重
            showParameter.setCustomParam("needDistinctNumber", "true");
            showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
            showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
            showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                showParameter.setCustomParam("isAdjustOrg", "1");
            }
        } else if (key.endsWith("period")) {
            // Period pickers first check the scenario/period configuration, then filter periods by
            // the header scenario.
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
            DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), getModel(), "bcm_periodmembertree_period");
            DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
        }

        // User-defined dimension pickers are filtered by model, dimension number and the dimension
        // id from f7KeyValueMap.
        if (key.startsWith("bcm_userdefinedmembertree")) {
            String number = splitDimNumByF7key(key);
            BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
            bdEdit.getQFilters().add(new QFilter("model", "=", getAdjustModel().getModelId()));
            bdEdit.getQFilters().add(new QFilter("dimension.number", "=", number));
            Map<String, Object> f7map = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            Long dimId = Long.parseLong(String.valueOf(f7map.get(number)));
            event.getCustomQFilters().add(new QFilter("dimension.id", "=", dimId));
        }

        // Catalog choices are limited to type "3" or top-level catalogs in this model; non-admins
        // also lose catalogs whose class gives them no or read-only access.
        if (key.equalsIgnoreCase("templatecatalog")) {
            PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(this.getModelId()));
            QFilter model = new QFilter("model", "=", this.getModelId());
            QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            if (!isAdmin) {
                Set<Long> writePermList = PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog", new DataTypeEnum[]{DataTypeEnum.NO, DataTypeEnum.READ});
                finalFilters.and("id", "not in", writePermList);
            }
            event.setCustomQFilters(Collections.singletonList(finalFilters));
        }
        //审计轨迹
        if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
            // The header audit-trail picker offers only leaf members with datasource "3".
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            if (event.getCustomQFilters() == null) {
                event.setCustomQFilters(new ArrayList<>());
            }
            event.getCustomQFilters().add(qf);

        }
    }

    @Override
    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
        // Adds column-specific conditions: account-mapped dimensions are limited by the row's
        // account, Account itself excludes calculated members, and RADJ entity columns allow only
        // the merge node.
        Cell cell = getHeader(args.getC());
        if (cell.getDimensions().size() == 0) {
            return;
        }
        String number = cell.getDimensions().get(0).getNumber();
        String entitysign = (String) cell.getUserObject("entitysign");
        if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {
            int row = args.getR();
            QFilter dimMapFilter = getDimMapFilter(number, row);
            if (dimMapFilter != null) {
                filter.and(dimMapFilter);
            }
        } else if ("bcm_accountmembertree".equals(entitysign)) {
            filter.and(new QFilter("iscaltype", "=", false));
        } else if (getAdjustModel().isRADJ()) {
            //限制实体成员为合并节点
            if ("bcm_entitymembertree".equals(entitysign)) {
                filter.and(new QFilter("id", "=", getAdjustModel().getMergeId()));
            }
        }

    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (!(source instanceof BasedataEditSingleMemberF7)) {
            return;
        }
        Object originalValue = event.getOriginalValue();
        if (!(originalValue instanceof DynamicObject)) {
            return;
        }
        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
        QFilter dimMapFilter = new QFilter("1", "=", 1);
        DynamicObject orgVal = (DynamicObject) originalValue;
        String dimNumber = orgVal.getString("number");
        // Account allows non-leaf or non-calculated members, Currency excludes EC and DC.
        if ("Account".equals(dimNumber)) {
            dimMapFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'", new Object[0]));
        } else if ("Currency".equals(dimNumber)) {
            dimMapFilter.and("number", "not in", new String[]{"EC", "DC"});
        } else {
            String fieldmapped = orgVal.getString("fieldmapped");
            // Account-mapped or field-mapped dimensions use the row's account mapping, and
            // Inter-company is also limited to leaves; a null mapping lets all members through
            // except for that leaf rule.
            if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || !StringUtils.isEmpty(fieldmapped)) {
                int row = event.getRow();
                dimMapFilter = getDimMapFilter(dimNumber, row);
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                    if (dimMapFilter == null) {
                        dimMapFilter = new QFilter("isleaf", "=", "1");
                    } else {
                        dimMapFilter.and("isleaf", "=", "1");
                    }
                }
            }
        }
        // The hook runs before the filter is set; a null filter leaves the picker unfiltered.
        dealSpecialDimensionFilter(dimNumber, dimMapFilter);
        if (dimMapFilter != null) {
            f7.setCustomFilter(dimMapFilter);
        }
    }

    private QFilter getDimMapFilter(String dimNumber, int row) {
        // Finds the row's account cell and limits dimNumber to the member ids mapped to that
        // account, read from a page-cached map; without an account cell or mapping it returns
        // null.
        QFilter qFilter = null;
        Cell account = this.getHeaderBySignAndRow("bcm_accountmembertree", row);
        if (account != null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, getPageCache());
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            if (dimIds != null) {
                qFilter = new QFilter("id", "in", dimIds);
            }
        }
        return qFilter;
    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        setModifyStatus(true);
    }

    /**
     * 设定成员选定面板
     */
    private void initPageViewPanel() {
        // Rebuilds the header field panel from the model and caches its "bcm_" keys joined by ';'
        // as f7MapFields, e.g. "bcm_a_x;bcm_b_y", for bindCtrlMapping.
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder  sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }

    /**
     * 用调整单公共维度成员及隐藏列默认值初始化F7的值
     */
    private void initDefaultFirstMemberFromModel() {

        // Fills the header F7s from common entries, skipping Entity and, when the model has no IC
        // entities, Inter-company, then from hidden columns' default members.
        boolean isContainEmptyDim = false;

        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {

            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())){
                continue;
            } else if ( DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && (!QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId()))) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            // Each member is resolved through the member cache and set as a new base-data object
            // with id, number and name.
            IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(), entityNum, e.getMember().getId());
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        // Hidden columns with a default member show it in their read-only header field.
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum1 = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree1 = BcmThreadCache.findNodeById(getCurModelNumber(), colmun.getDim().getNumber(), LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna1 = BusinessDataServiceHelper.newDynamicObject(entityNum1);
                memberDyna1.set("id", tree1.getBaseTreeNode().getId());
                memberDyna1.set("number", tree1.getNumber());
                memberDyna1.set("name", tree1.getName());
                getModel().setValue(sugarF7Key(entityNum1, colmun.getDim().getNumber()), memberDyna1);
            }
        });
        ((AdvContainer) this.getControl("advconap1")).setCollapse(!isContainEmptyDim);

    }

    /**
     * 确定维度F7的可编辑性并加入面板
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        // Adds header F7 fields: editable dimensions first, then scenario, year, period, process
        // and locked ones, then read-only copies for hidden sheet columns.
        Map<String, Object> f7KeyValueMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {

            // 合并节点维度不添加
            if ("bcm_mergenode".equals(e.getNumber())) {
                continue;
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && (!QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId()))) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            // 场景、年、期间、过程维度放入锁定项并隐藏
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber())) {
                // Non-editable fields are stored as -1 in f7KeyValueMap, which onGetControl reads
                // to skip building a picker.
                lockedItems.add(f7Field);
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
                f7Field.setVisible("");
            } else if ("Scenario".equals(e.getDimension().getNumber()) || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
                f7Field.setVisible("");
            } // 锁定的F7维度只读
            else if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                f7Field.setLock("new,edit,view");
                lockedItems.add(f7Field);
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
            } else {
                // 其余维度可编辑
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), e.getDimension().getId());
                pageviewpanel.getItems().add(f7Field);
            }
        }
        pageviewpanel.getItems().addAll(lockedItems);

        //添加隐藏列的维度，只读
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new Dimension(colmun.getDim(), DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), -1L);
            }
        });

        // The map is cached as JSON so onGetControl and beforeF7Select can read it on later
        // requests.
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    private EntryFieldAp buildF7FieldAp(Dimension dim) {
        // Builds a left-aligned base-data field whose key is the member entity and dimension
        // number, lowercased and joined by '_', showing name and number.
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        String f7key = (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());
        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField(basedata);

        // Dimensions flagged by queryUserDefineDimSet get an empty visibility setting.
        if (queryUserDefineDimSet(dim.getNumber()).p1) {
            f7Field.setVisible("");
        }
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        // User-defined dimension setting for this model and permission class; buildF7FieldAp reads
        // its p1.
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    /**
     * 默认维度是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        // Header F7 fields are shown by default; subclasses may return true to hide them.
        return false;
    }


    /**
     * F7的key对应的维度名键
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Same key format as buildF7FieldAp: ("bcm_processmembertree", "Process") gives
        // "bcm_processmembertree_process".
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    private String splitDimNumByF7key(String f7key) {
        // Text after the last '_', the key used in f7KeyValueMap.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        // Prefix test on the member entity number.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }


    public BigDecimal getZoom() {
        // Zoom from the zoomChange parameter, 1 when absent.
        String zoom = (String) getView().getFormShowParameter().getCustomParam("zoomChange");
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Zoom changes are forwarded to the bottom form.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry","bcm_adjustoffset_bottom","zoomChange",zoomChange);
        sendMsg(getView(), com);
    }



    /**
     * @param e
     * @Description 注册F7选择及翻页按钮监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Catalog F7 selections go through beforeF7Select; link pages also listen to the ten pairs
        // of mapping paging buttons; the permission class field gets the model filter.
        BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
        if (bdEdit != null)
            bdEdit.addBeforeF7SelectListener(this);
        if (isLinkPage()) {
            this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7",
                    "pageup8", "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
                    "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
        BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
        if (permissionClass != null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }


    /**
     * @param selectCell
     * @Description 在编辑单元格事件后调用
     */
    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        // Applies the dependent cell updates computed for the edited cell to the server sheet,
        // recalculates totals from cache and marks the row changed.
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", getClientViewProxy(), null);
        cellValues.forEach(cell -> {
            getAdjustSheetHandler().setCellValue((Integer) cell.get(SpreadProperties.UpdataValueMethod.R.k()), (Integer) cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k()));
        });

        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());//增加变化数据标识
    }

    /**
     * 添加、删除行列操作额外操作
     *
     * @param e
     */
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Row or column inserts and removals mark the page modified and recalculate totals.
        super.RemoveOrAddRowCol(e);
        //重置走脏数据状态
        this.setModifyStatus(true);
        calMoney();
    }

    /**
     * @Description 行列互转后回调事件
     * @param: e
     * @return: void
     */
    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // Rows added by a row/column swap get the column styles, starting at the first operation
        // row; visibility is recomputed in every case.
        if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
            repairSpreadStyle((((AskExcuteInfo) e.getSource()).getOperationdata().get(0)), ((AskExcuteInfo) e.getSource()).getOperationdata().size());
        }
        setColumnVisble();
    }


    /**
     * @Description 组号列单击事件触发一些固定属性的赋值
     * @param: selectCell
     * @return: void
     */
    @Override
    protected void dealSpecialCellValue(Cell selectCell) {
        //重置走脏数据状态
        this.setModifyStatus(true);
        // Link pages only: editing the source column sets it to 4, the row-type column to 0, and
        // group-number or sequence cells are cleared on server and client with the row restyled.
        if (!isLinkPage()) return;
        Sheet sheet = getEffectiveSheet();
        Integer rowNum = selectCell.getRow();
        Integer colNum = selectCell.getCol();
        Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
        if (colNum.equals(indexMap.get("entrysource"))) {
            cell.setValue(4);
        } else if (colNum.equals(indexMap.get("entryrowtype"))) {
            cell.setValue(0);
        } else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
            //清空组号列并重置行样式
            cell.setValue(null);
            List<Map<String, Object>> cellValues = new ArrayList<>(8);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
            SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNum, 0, 1, sheet.getMaxColumnCount(), "#C0C0C0");
        }
        addChangeDataSign(selectCell.getRow());//增加变化数据标识
    }

    /**
     * 提交后铺盖报表面板，并锁定底侧分录信息
     *
     * @param
     */
    @Override
    protected void afterSubmit() {
        // After submit the bottom panel hides and the bottom form is told to lock.
        this.setReportPanel(true);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(this.getView(), com);
    }

    /**
     * 收回后恢复面板，并解锁底侧分录信息
     *
     * @param
     */
    @Override
    protected void afterBack() {
        // Withdrawal shows the panel again and unlocks the bottom form.
        this.setReportPanel(false);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(this.getView(), com);
    }

    /**
     * 审核后回调
     *
     * @param
     */
    @Override
    protected void afterRatify() {
        // Ratify only hides the panel.
        this.setReportPanel(true);
    }


    /**
     * @param
     * @Description 是否是多币种
     */
    private boolean isMultipleCurrency() {
        // True when the base class reports conversion, the form parameter is "1", or the model's
        // multiplecurrency is "1".
        return isConvert() || "1".equals(this.getFormCustomParam("multiplecurrency")) || "1".equals(getAdjustModel().getMultiplecurrency());
    }

    @Override
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"))) {
                String[] split = key.split("_");
                if (split != null && split.length > 1) {
                    numberSet.add(key.split("_")[1]);
                }
            }
        }
        List<DimMember> memberList = new ArrayList<>(10);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        if (!numberSet.isEmpty()) {
            for (String curNum : numberSet) {
                IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
                if (IDNumberTreeNode.NotFoundTreeNode == orgNode) continue;
                kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
                DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
                memb.setId(orgNode.getId());
                memberList.add(memb);
            }
        }
        if (isIncludeDefaultCurrency) {
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(getPageCache().get("selectOrgId")),
                    Long.parseLong(getPageCache().get("yearId")),
                    Long.parseLong(getPageCache().get("perioId")));
            long id = defaultCurrency.getLong("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(id);
            memberList.add(memb);
        }
        return memberList;
    }


    @Override
    protected boolean isCalcBefore() {
        // Multi-currency pages calculate converted-before values.
        return isMultipleCurrency();
    }

    /**
     * 是否需要在保存时保存多币种数据
     */
    @Override
    protected boolean isMultiCurrencySave() {
        // Multi-currency pages also save those values.
        return isMultipleCurrency();
    }


    /**
     * 锁定当前选中的单元格
     *
     */
    private void lockSingleSelectCell(SpreadPostDataInfo data) {
        // Locks the selected cell when the text in column 1 of its row has no '-' or contains the
        // run of '=' characters.
        int rowIdx = data.getSelRows().get(0);
        Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
        if (cell.getValue() != null) {
            String value = cell.getValue().toString();
            if (!value.contains("-") || value.contains("===============")) {
                List<Map<String, Object>> cells = new ArrayList<>(10);
                Map<String, Object> cel = new HashMap<>(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
                cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cel);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
            }
        }
    }

    @Override
    protected void handleCellSelectEvent(NotifyEvent e) {
        super.handleCellSelectEvent(e);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        // Link pages only: a sorted sheet shows a read-only tip, the header row is ignored, and
        // otherwise the selected cell is locked and the row's linkage mapping shown.
        if (isLinkPage()) {
            if ("1".equals(getPageCache().get("sortFlag"))) {
                this.getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            //首行不处理
            if (data.getSelRows().get(0) == 0)
                return;
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows());
        }
    }

    /**
     * 展示选中行对应的联动映射信息
     */
    private void viewDimensionInfo(List<Integer> rowList) {
        // Shows the linkage mapping behind the selected row in ten tab grids, which are cleared
        // first.
        Cell cell = getEffectiveSheet().getCell(rowList.get(0), 0);//第一列
        IDataModel model = this.getModel();
        model.deleteEntryData("entity1");
        model.deleteEntryData("entity2");
        model.deleteEntryData("entity3");
        model.deleteEntryData("entity4");
        model.deleteEntryData("entity5");
        model.deleteEntryData("entity6");
        model.deleteEntryData("entity7");
        model.deleteEntryData("entity8");
        model.deleteEntryData("entity9");
        model.deleteEntryData("entity10");
        model.setValue("linkagedescription", null);
        // Rows without adjust data hide the tabs and show the placeholder picture.
        Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjust == null) {
            this.getView().setVisible(false, "tabap");
            this.getView().setVisible(true, "picflex");
            IDataModel model1 = this.getModel();
            model1.setValue("linkagenumber", null);
            model1.setValue("linkagename", null);
            model1.setValue("linkagedescription", null);
            return;
        }
        this.getView().setVisible(true, "tabap");
        this.getView().setVisible(false, "picflex");
        // The row's adjust data gives the mapping entry ids; mappings owning those entries are
        // loaded next.
        DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata",//调整数据
                "id,entryentity.mappingentry,account",
                new QFilter("id", "=", adjust.get("id")).toArray());
        long mappingentryId = 0L;
        Set<Long> sourceSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dataColl) {
            mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
            sourceSet.add(mappingentryId);
        }
        DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",//联动映射方案
                "id,name,number,description,entryentity.id",
                new QFilter("entryentity.id", "in", sourceSet).toArray());
        // No mapping hides all ten tabs and clears the header texts.
        if (mappingColl.isEmpty()) {
            String[] items = new String[10];
            for (int i = 0; i < 10; i++) {
                items[i] = "tag" + (i + 1);
            }
            this.getView().setVisible(false, items);
            this.getView().setVisible(false, "tabap");
            this.getView().setVisible(true, "picflex");
            IDataModel model1 = this.getModel();
            model1.setValue("linkagenumber", null);
            model1.setValue("linkagename", null);
            model1.setValue("linkagedescription", null);
            return;
        }
        DynamicObject mappingObj = (mappingColl.get(0));
        boolean single = false;
        if (mappingColl.size() == 1) {
            single = true;
        } else {
            // With several mappings the list and the first id are cached for paging.
            IPageCache pageCache = this.getPageCache();
            List<DynamicObject> dyList = new ArrayList<>(10);
            dyList.addAll(mappingColl);
            pageCache.put("dyList", toByteSerialized(dyList));
            pageCache.put("currentID", mappingObj.get("id").toString());
        }
        initTag(mappingObj, single);
    }


    private void initTag(DynamicObject mappingObj, boolean single) {
        // Loads the mapping header and every mapping row with the same number that is valid for
        // this scenario, grouped by group number.
        IDataModel model = this.getModel();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
                "id,name,number,description,status",
                new QFilter("id", "=", mappingObj.get("id")).toArray());
        model.setValue("linkagename", queryOne.get("name"));
        // Status "0" appends the disabled suffix to the number.
        model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status")) ? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[]{}) : ""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), getScenarioId()));
        qf.add("number", "=", queryOne.get("number"));
        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping"
                , LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        for (DynamicObject toViewSource : viewData) {
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            //记录组名
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);
            List<DynamicObject> dataSet = null;
            if ((dataSet = groupMap.get(groupnum)) == null) {
                dataSet = new ArrayList<>(10);
            }
            // The selected entry goes first in its group and that group's tab is activated.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
                dataSet.add(0, toViewSource);
                Tab tab = this.getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        List<String> pageItem = new ArrayList<>(16);
        List<String> visibleItem = new ArrayList<>(16);
        List<String> disVisibleItem = new ArrayList<>(16);
        // Tabs tag1 to tag10 are shown only when their group has rows; paging is enabled only with
        // several mappings.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                disVisibleItem.add("tag" + i);
            } else {
                visibleItem.add("tag" + i);
                visibleItem.add("pageup" + i);
                visibleItem.add("pagedown" + i);
            }
            pageItem.add("pageup" + i);
            pageItem.add("pagedown" + i);
        }
        if (!disVisibleItem.isEmpty()) {
            this.getView().setVisible(false, disVisibleItem.toArray(new String[0]));
        }
        if (!visibleItem.isEmpty()) {
            this.getView().setVisible(true, visibleItem.toArray(new String[0]));
        }
        this.getView().setEnable(!single, pageItem.toArray(new String[0]));

        //现在填充基础页面信息
        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = this.getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }
        fillEntryDataForTag(groupMap);
    }

    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        // Fills grid entity<n> for group n with source, operator, weight and link type suffixed by
        // n: group 3 writes source3 into entity3.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            this.getView().updateView("entity" + groupKey);
        }
    }

    @Override
    public void actionSave(String spreadJson) {
        // After saving, visibility is refreshed; when canCloseWindow is "true" the page closes
        // without prompting.
        super.actionSave(spreadJson);
        //设置列是否可见
        setVisible();
        setColumnVisble();
        if ("true".equals(this.getPageCache().get("canCloseWindow"))) {
            this.setModifyStatus(false);
            this.getView().close();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // A split window is told to close when this page is released.
        super.pageRelease(e);
        if (isSpiltScreanModel()) {
            closeSpiltScreanPage();
        }
    }

    /**
     * 通知关闭分屏页面
     */
    private void closeSpiltScreanPage() {
        // Sent over the web socket to the bottom form in the split window.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry",
                "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
        AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(), com);
    }

    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim) {
        // Opens the share org picker with the given parameters plus the entity dimension id; a
        // model without an entity dimension only shows a tip.
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        formShowParameter.setCustomParams(commonDim);

        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
                QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
        if (queryOne == null) {
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }

    @Override
    public boolean isSpiltScreanModel() {
        // Split mode needs both the split page and its web socket to be alive.
        String newSpiltScreanPageId = getSpiltScreanPageId();
        return (getView().getView(newSpiltScreanPageId) != null
                && BcmWebSocketManger.isWSAlive(BcmWebSocketManger.buildWSIdentifytype("bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(), RequestContext.getOrCreate().getTenantId(), RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId)));
    }

}
