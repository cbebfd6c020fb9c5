/*
 * Extends the multi-tab report view with a side panel of tabs for the template description, the
 * reasonableness-check list, cell notes and attachments, and lets the form open positioned on one
 * cell. When a map of dimension numbers to member numbers arrives under NUMTOMEMS (form parameter
 * or thread cache), afterInitShortCut moves the page process, currency and audit-trail members to
 * those members and afterLoadReport finds, selects and tags the matching cell. The chosen side tab
 * and the selected cell live in the page cache, so switching report tabs restores them.
 * Attachments hang off a bcm_chknoteinfo record keyed either by the selected cell's dimension
 * combination (attachmenttype "1") or by the report's template, scene, year, period, currency and
 * entity (type "2"), and each file is written to both bcm_chkattachment and bos_attachment.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表展现多页签
 * 
 */
public class CHKMultiTabReportProcessPlugin extends MultiTabReportProcessPlugin implements UploadListener, AttachmentMarkListener {

    /**
     * Key of the side Tab control that holds the description, check-report, annotation and
     * attachment pages.
     */
    private static final String ANNOTATE_TAB = "annotatetab";
    /**
     * Page-cache key for the last selected side tab; annotateTabSelected writes it through the
     * literal "tabselect", which is the same string.
     */
    private static final String TABSELECT = "tabselect";
    /**
     * Key under which the dimension-number to member-number map is looked up, first in the form
     * custom parameters and then in the thread cache.
     */
    private static final String NUMTOMEMS = "numtomems";
    /**
     * Form parameter holding an Excel-style cell position that afterLoadReport converts to a Point
     * and selects.
     */
    private static final String SELECTCELL = "selectCell";
    private static final String DIMENSION = "dimension";
	private static final String DESCRIPTION = "description";
    private static final String MODEL = "model";
    private static final String NUMBER = "number";
    /**
     * Field of bcm_chknoteinfo holding a cell's dimension combination string; notes and type "1"
     * attachments are matched on it.
     */
    private static final String DIMENSION_STR = "dimensionstr";
    private static final String ANNOTATION = "annotation";
    /**
     * Tab key and container target key of the embedded check-report list; the value is spelled
     * "checkkreport" and must match the form layout as written.
     */
    private static final String CHECK_REPORT = "checkkreport";
    /**
     * 是否选中报表类型为实体的页签
     */
    private static final String IS_SELECT_ENTITY_TAB = "isselectentitytab";
    /**
     * 附件面板
     */
    private static final String ATTACHMENT_PANELAP = "attachmentpanelap";
	/**
	 * Upload descriptors from the last afterUpload call; saveAttachment refills it from the page
	 * cache entry "urls" before use.
	 */
	private List<Map<String, Object>> urls;
    /**
     * Besides the base listeners, wires the side tab's selection to annotateTabSelected and makes
     * this plugin the upload, removal and mark listener of the attachment panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab reporttab = this.getControl(ANNOTATE_TAB);
        reporttab.addTabSelectListener(this::annotateTabSelected);
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANELAP);
        panel.addUploadListener(this);
        panel.addMarkListener(this);

        // The two set...Listen hooks called here have empty bodies, so these branches currently
        // only depend on the tab that is open when listeners are registered.
        if (ANNOTATION.equals(reporttab.getCurrentTab())) {
            setAnnotationListen();
        }
        if (CHECK_REPORT.equals(reporttab.getCurrentTab())) {
            setCheckReportListen();
        }
    }

    /**
     * Replays a selection of the side tab last recorded in the page cache, or of the description
     * tab when nothing is cached, so its content is reloaded for the current report.
     */
    public void selectCurAnnotateTabAgain() {
        Tab tab = this.getControl(ANNOTATE_TAB);
        String tabselect = DESCRIPTION;
        if (StringUtils.isNotEmpty(this.getPageCache().get(TABSELECT))) {
            tabselect = this.getPageCache().get(TABSELECT);
        }
        TabSelectEvent evt = new TabSelectEvent(tab, tabselect);

        annotateTabSelected(evt);
    }
    
    /**
     * New data starts with the annotation tab hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, ANNOTATION);
    }

    /**
     * After the base load, positions on a target cell when a NUMTOMEMS map is present, then
     * applies an explicit selectCell parameter, which therefore wins because it is selected last.
     */
    @Override
    protected void afterLoadReport() {
        super.afterLoadReport();
        if (hasNumtoMems()) {
            fixCellPosition();
        }

        if (getFormCustomParam(SELECTCELL) != null) {
            String cell = (String) getFormCustomParam(SELECTCELL);
            Point point = ExcelUtils.pos2Point(cell);
            this.selectCell(point.y, point.x);
        }

        Map<String, Pair<Long, String>> pageViewMemMap = this.getPageViewMember();
        // When the page process member number is "CSTE", the btn_convert button is hidden.
        if (pageViewMemMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String processNum = pageViewMemMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            if ("CSTE".equals(processNum)) {
                this.getView().setVisible(false, "btn_convert");
            }
        }
        // The attachment type defaults to "2" (report-level attachments) unless an earlier choice
        // was cached by propertyChanged under "attachmenttype".
        String type = "2";
        if (this.getPageCache().get("attachmenttype") != null) {
            type = this.getPageCache().get("attachmenttype");
        }
        this.getModel().setValue("attachmenttype", type);
        this.getView().updateView("attachmenttype");
    }

    /**
     * The flag is the mere presence of the "isHySelect" page-cache key; setHySelect(false) removes
     * it rather than storing a false value.
     */
    private boolean isHySelect() {
        return this.getPageCache().get("isHySelect") != null;
    }

    private void setHySelect(boolean flag) {
        if (flag) {
            this.getPageCache().put("isHySelect", "1");
        } else {
            this.getPageCache().remove("isHySelect");
        }

    }

    /**
     * Scans the effective sheet for the cell described by the NUMTOMEMS map and hands the match to
     * handleCell. The parameter is cleared from the cached show parameter first so a later reload
     * does not repeat the jump. With an "extendsfield" entry the match is made on the extension
     * header column; otherwise a multidimensional cell matches when none of its members conflicts
     * with the map.
     */
    @Override
    public void fixCellPosition() {
        Map<String, String> map = getNumToMems();
        if (getFormCustomParam(NUMTOMEMS) != null) {
            this.getView().getFormShowParameter().getCustomParams().put(NUMTOMEMS, null);
            this.getView().cacheFormShowParameter();
        }
        // changeBp mutates the map in place, so a process value "CS" is compared as "Rpt" below.
        changeBp(map);
        SpreadManager spreadModel = this.getSpreadModel();
        String extFieldNumber = map.get("extendsfield");
        getEffectiveSheet().iteratorCellsByPredicateBreak(c -> {
            if (c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)) {
                // A dimension missing from the map does not constrain the match. Example: map
                // {Entity=E01, Account=A100} rejects a cell with Entity E01 and Account A200, but
                // accepts one with Entity E01, Account A100 and any period member.
                boolean flag = true;
                for (IDimMember dimMember : c.getMemberFromUserObject()) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey().equals(dimMember.getDimension().getNumber())
                                && !entry.getValue().equals(dimMember.getNumber())) {
                            flag = false;
                        }
                    }
                }
                if (flag) {
                    handleCell(c);
                    // A true result reports this cell as the match to the iterator.
                    return true;
                }
                return false;
            } else {
                // When an extension field number is given, or the cell is not a multidimensional
                // data cell, the match is made on the extension header column text of the cell
                // instead; without a field number such a cell never matches.
                if (StringUtils.isNotEmpty(extFieldNumber) && extFieldNumber.equals(spreadModel.getExtHeadCol2(c.getRow(), c.getCol()))) {
                    handleCell(c);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Order matters: the cell is stored in the current tab info before it is selected, so
     * reportTabSelected can restore it, and is then given its red tag.
     */
    private void handleCell(Cell c) {
        recordChkReportSelectCell(c);// 记录选中单元格
        selectCell(c.getRow(), c.getCol());
        setCellTag(c);// 设置单元格标志
    }

    /**
     * Sends one point map to the client "setCellTag" method and remembers the tagged cell as
     * "row@col", e.g. "5@3" for row 5, column 3.
     */
    private void setCellTag(Cell c) {
        List<Map<String, Object>> markRedPoints = Collections
                .singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(c.getRow(), c.getCol(), true));
        SpreadClientInvoker.invokeMethod(this.getView().getService(IClientViewProxy.class), "setCellTag", "report",
                markRedPoints);
        this.getPageCache().put("chkMarkCell", c.getRow() + "@" + c.getCol());
    }

    /**
     * Failures while storing the selection are only logged so that the selection and tagging in
     * handleCell still run.
     */
    private void recordChkReportSelectCell(Cell c) {
        try {
            this.getCurrentReportTabInfo().setSelectCell(c.getRow(), c.getCol());
            this.cacherReportTabManager();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Selects a single cell (row and column counts of 1) centred in the viewport on the client,
     * then stores the serialized SpreadSelector under "spread_selector". While the thread cache
     * has "reloadReportSchema", the same value is also stored as "spread_selector_init".
     */
    protected void selectCell(int row, int col) {
        Map<String, Object> params = new HashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        Map<String, Object> pos = new HashMap<>();
        pos.put("row", "center");
        pos.put("col", "center");
        params.put("position", pos);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "report", params);
        SpreadSelector selector = new SpreadSelector(row, col, row, col);
        String sj = ObjectSerialUtil.toByteSerialized(selector);
        if (ThreadCache.exists("reloadReportSchema")) {
            this.getPageCache().put("spread_selector_init", sj);
        }

        this.getPageCache().put("spread_selector", sj);
    }

    @Override
    protected void afterInitPage() {
        super.afterInitPage();
    }

    /**
     * When a NUMTOMEMS jump is pending (or the page-cache flag is set), aligns the page dimensions
     * with the map: process first, then currency and audit trail. Any early return on the process
     * member also skips the currency and audit-trail alignment and leaves the flag set.
     */
    @Override
    protected void afterInitShortCut() {
        super.afterInitShortCut();
        if (isHySelect() || hasNumtoMems()) {
            DynamicObject processDy = getHyMemb(DimTypesEnum.PROCESS.getNumber(), "bcm_processmembertree");
            if (processDy == null) {
                return;
            }
            boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo()
                    .containsFilterKey(PresetConstant.PROCESS_DIM);
            // A process filter the user set on this report tab is kept unless the application is
            // in the consolidation case.
            if (hasManualSetting && !isCsl()) {
            	// 手动设置过流程且非合并场景时，不需要联动修正
                return;
            }

            // 判断当前主界面是否存在业务流程维度
            boolean isExistAssignDim = this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream()
                    .anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM));
            if (!isExistAssignDim) {
                return;
            }

            // The page dimension is rebuilt holding only the loaded member and swapped into the
            // spread filter, then the form field and the remembered page-view filter are set to
            // the same member so selector, model and filter agree.
            IDimension dim = ObjectConvertUtils.toIDimension(processDy.getDynamicObject(DIMENSION));
            IDimMember m = ObjectConvertUtils.toDimMember(processDy, dim);
            dim.addMember(m);
            this.getSpreadModel().getFilter().changePageDim(dim);

            //修正当前视图处理的选择器
            this.getModel().getDataEntity().set("bcm_processmembertree", processDy);
            rememberPageViewDimFilter("bcm_processmembertree", convertDyna2Map(processDy));

            setHyCYDynamicObject();
            setHyATDynamicObject();

            // Cleared only after a successful alignment, so a skipped run is retried on the next
            // call.
            setHySelect(false);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_batchnote".equals(evt.getItemKey())) {
            batchNote();
        }
    }

    /**
     * 批量填写/修改批注
     */
    private void batchNote() {
        IFormView chkReportView = this.getView().getView(buildChkreportListPageId());
        if (chkReportView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CHKMultiTabReportProcessPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        BillList billList = chkReportView.getControl("billlistap");
        if (billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CHKMultiTabReportProcessPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        ChkCheckReportListHelper.openBatchNoteView(this, getView(),
                billList.getSelectedRows().getPrimaryKeyValues());
    }


    /**
     * Same steps as the process alignment for the currency dimension, skipped when the map has no
     * currency entry, the tab already has a currency filter, or the page has no currency
     * dimension.
     */
    private void setHyCYDynamicObject() {
        DynamicObject cyDy = getHyMemb(DimTypesEnum.CURRENCY.getNumber(), "bcm_currencymembertree");
        if (cyDy == null) {
            return;
        }
        IDimension dim = ObjectConvertUtils.toIDimension(cyDy.getDynamicObject(DIMENSION));
        boolean hasCYSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(DimTypesEnum.CURRENCY.getNumber());
        if (hasCYSetting) {
            return;
        }

        // 判断当前主界面是否存在币种维度
        boolean isExistCYAssignDim = this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream()
                .anyMatch(d -> d.getNumber().equals(DimTypesEnum.CURRENCY.getNumber()));
        if (!isExistCYAssignDim) {
            return;
        }

        IDimMember cyM = ObjectConvertUtils.toDimMember(cyDy, dim);
        dim.addMember(cyM);
        this.getSpreadModel().getFilter().changePageDim(dim);

        //修正当前视图处理的选择器
        this.getModel().getDataEntity().set("bcm_currencymembertree", cyDy);
        rememberPageViewDimFilter("bcm_currencymembertree", convertDyna2Map(cyDy));
    }

    /**
     * Same steps for the audit-trail dimension, with the same three reasons to skip.
     */
    private void setHyATDynamicObject() {
        DynamicObject atDy = getHyMemb(DimTypesEnum.AUDITTRIAL.getNumber(), "bcm_audittrialmembertree");
        if (atDy == null) {
            return;
        }
        IDimension dim = ObjectConvertUtils.toIDimension(atDy.getDynamicObject(DIMENSION));
        boolean hasATSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(DimTypesEnum.AUDITTRIAL.getNumber());
        if (hasATSetting) {
            return;
        }

        // 判断当前主界面是否存在审计线索维度
        boolean isExistATAssignDim = this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(
                d -> d.getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber()));
        if (!isExistATAssignDim) {
            return;
        }

        IDimMember atM = ObjectConvertUtils.toDimMember(atDy, dim);
        dim.addMember(atM);
        this.getSpreadModel().getFilter().changePageDim(dim);


        //修正当前视图处理的选择器
        this.getModel().getDataEntity().set("bcm_audittrialmembertree", atDy);
        rememberPageViewDimFilter("bcm_audittrialmembertree", convertDyna2Map(atDy));
    }
    /**
     * Looks up the member for one dimension number in the NUMTOMEMS map, preferring the form
     * parameter over the thread cache. Returns null when there is no map or no entry; otherwise
     * loads the bcm entity by model id and number from the cache.
     */
    private DynamicObject getHyMemb(String dimNum, String entity) {
        Map<String, String> map;
        if (getFormCustomParam(NUMTOMEMS) == null) {
            map = (Map<String, String>) ThreadCache.get(NUMTOMEMS);
        } else {
            map = (Map<String, String>) getFormCustomParam(NUMTOMEMS);
        }

        if (map != null && map.get(dimNum) != null) {
            changeBp(map);
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", getModelId());
            qf.add(NUMBER, "=", map.get(dimNum));
            return BusinessDataServiceHelper.loadSingleFromCache(entity, qf.toArray());
        }

        return null;
    }

    /**
     * Rewrites a process member number of "CS" to "Rpt" in the given map; other values, including
     * a missing key, leave it unchanged.
     */
    private void changeBp(Map<String, String> map) {
        String s = map.get(DimTypesEnum.PROCESS.getNumber());
        if (s != null && s.equals("CS")) {
            map.put(DimTypesEnum.PROCESS.getNumber(), "Rpt");
        }
    }

    /**
     * Cancels removing an attachment once the report status is commit or complete, showing the
     * matching message.
     */
    public void remove(UploadEvent evt) {
        if (ReportStatusEnum.COMMIT.status().equals(getCurrentReportStatus())) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("报表已上报，不可修改数据。", "CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin"));
            return;
        } else if (ReportStatusEnum.COMPLETE.status().equals(getCurrentReportStatus())) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("报表已编制完成，不可修改数据。", "CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin"));
            return;
        }
    }

    private void setCheckReportListen() {
    }

    private void setAnnotationListen() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_chknoteedit":
                // 批注编辑界面关闭后重新加载合理性检查列表
                checkReportTab();
                break;
            case "btn_batchnote":
                if (evt.getReturnData() != null) {
                    // The returned note text and the ids under page-cache key "batchNoteIds" are
                    // both byte-serialized strings and are decoded before the batch update.
                    String note = (String) deSerializedBytes(evt.getReturnData().toString());
                    Object[] ids = (Object[]) deSerializedBytes(this.getPageCache().get("batchNoteIds"));
                    ChkCheckReportListHelper.batchNoteReports(this.getView(), ids, note, getModelId(), getCslschemeId());
                    checkReportTab();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without an entity; otherwise caches the tab key for later restoration and loads
     * the content of that tab: template description, check list, note list or attachment panel.
     */
    private void annotateTabSelected(TabSelectEvent e) {
        if (noEntity()) {
            return;
        }

        String tabKey = e.getTabKey();
        // 加入缓存
        this.getPageCache().put("tabselect", tabKey);
        switch (tabKey) {
            case DESCRIPTION:
                editDescriptionAction();
                break;
		case CHECK_REPORT:
                checkReportTab();
                break;
            case ANNOTATION:
                this.setAnnotationListen();
                showNotePanel();
                break;
            case "attachment":
                this.showAttachmentPanel();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propname = e.getProperty().getName();
        // A change of scene, year or period re-activates the current side tab so its content
        // follows the new report.
        if ("bcm_scenemembertree".equals(propname) || "bcm_fymembertree".equals(propname)
                || "bcm_periodmembertree".equals(propname)) {
            String tabKey = ((Tab) getControl(ANNOTATE_TAB)).getCurrentTab();

            Tab t = getControl(ANNOTATE_TAB);
            if (t != null) {
                t.activeTab(tabKey);
                t.selectTab(tabKey);
            }
        }

        // Process, audit-trail or currency changes alter getCommonFilter's inputs, so the check
        // list is rebuilt.
        if ("bcm_processmembertree".equals(propname)
                || "bcm_audittrialmembertree".equals(propname)
                || "bcm_currencymembertree".equals(propname)) {
            checkReportTab();
        }
        
        // The chosen attachment type is cached so afterLoadReport restores it, and the panel is
        // redrawn for that type.
        if ("attachmenttype".equals(propname)) {
        	String type = (String) getModel().getValue("attachmenttype");
            this.getPageCache().put("attachmenttype", type);
            showAttachmentPanel();
        }
    }

	

    /**
     * Opens the check-report list form inside the "checkkreport" container the first time, passing
     * filter, template, model, period, year, entity and scheme parameters and a computed page id.
     * Later calls find that view by the same page id and only reset its list filter, adding a
     * scheme condition of the current scheme or 0, then refresh and activate it.
     */
    private void checkReportTab() {
        FormShowParameter para = new FormShowParameter();

        long cslschemeId = getCslschemeId();
        IFormView view = this.getView();
        if (view.getView(buildChkreportListPageId()) == null) {
            para.setFormId("bcm_checkreport");
            para.getOpenStyle().setTargetKey(CHECK_REPORT);
            para.getOpenStyle().setShowType(ShowType.InContainer);
            para.setCustomParam("commonFilter", getCommonFilter().recombine());
            // 模板编码
            para.setCustomParam("tempNumber", getTemplateModel().getNumber());
            para.setCustomParam("modelid", getModelId());
            para.setCustomParam("isselectentitytab", getView().getFormShowParameter().getCustomParam(IS_SELECT_ENTITY_TAB));
            Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
            Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
            // 取当前报表的期间、年度和组织
            para.setCustomParam("report_period_id", idMap.get(DimTypesEnum.PERIOD));
            para.setCustomParam("report_period_number", numberMap.get(DimTypesEnum.PERIOD));
            para.setCustomParam("report_year_id", idMap.get(DimTypesEnum.YEAR));
            para.setCustomParam("report_year_number", numberMap.get(DimTypesEnum.YEAR));
            para.setCustomParam("report_entity", numberMap.get(DimTypesEnum.ENTITY));
            // 批注检查方案
            para.setCustomParam("cslscheme", cslschemeId);
            para.setCustomParam("currrentreport", ((Tab) getControl("reporttab")).getCurrentTab());
            para.setParentPageId(view.getPageId());
            // 记录合理性检查列表的PageID
            para.setPageId(buildChkreportListPageId());
            this.getView().showForm(para);
        } else {
            IFormView chkReportView = view.getView(buildChkreportListPageId());
            BillList billlistap = chkReportView.getControl("billlistap");
            billlistap.getFilterParameter()
                    .setFilter(getFilter().and(new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L))));
            billlistap.refresh();
            chkReportView.activate();
            view.sendFormAction(chkReportView);
        }
    }

    /**
     * For the report application the model's default scheme is used; otherwise the "cslscheme"
     * form parameter is converted to a long.
     */
    protected long getCslschemeId() {
        if (getApplicationType() == ApplicationTypeEnum.RPT) {
            // 报表应用取默认方案
            return CslSchemeServiceHelper.getRptDefaultSchemeId(getModelId());
        } else {
            // 其他取表单参数中的方案
            return LongUtil.toLong(getFormCustomParam("cslscheme"));
        }
    }

    /**
     * The page id joins entity, year and period numbers, template id and this page id, e.g.
     * "bcm_checkreport" + "E01" + "Y1" + "P3" + 1001 + page id, so each report context gets its
     * own embedded list.
     */
    protected String buildChkreportListPageId() {
        Map<DimTypesEnum, Object> currentReportCommonParam = this.getCurrentReportCommonParam(NUMBER);
        return "bcm_checkreport" + currentReportCommonParam.get(DimTypesEnum.ENTITY)
                + currentReportCommonParam.get(DimTypesEnum.YEAR) + currentReportCommonParam.get(DimTypesEnum.PERIOD)
                + getTemplateId() + getView().getPageId();
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        this.cacheSpreadModel();

        String tabselect = DESCRIPTION;
        Tab reporttab = this.getControl(ANNOTATE_TAB);
        if (StringUtils.isNotEmpty(this.getPageCache().get(TABSELECT))) {
            tabselect = this.getPageCache().get(TABSELECT);
        }
        reporttab.selectTab(tabselect);
        reporttab.activeTab(tabselect);
        reporttab.click();

        if (this.getCurrentReportTabInfo().getSelRow() != -1 && this.getCurrentReportTabInfo().getSelCol() != -1) {
            this.selectCell(this.getCurrentReportTabInfo().getSelRow(), this.getCurrentReportTabInfo().getSelCol());
        }
    }

		/**
	 * 合理性检查列表过滤条件
     */
	private QFilter getFilter() {
        // Combines the context conditions with the template's check-formula condition.
        return getCommonFilter().and(getIdsFilter());
    }

    /**
     * 合理性检查列表公共过滤条件
     */
    private QFilter getCommonFilter() {
        // Both permission results are cached in ThreadCache per user and model id, so each check
        // runs at most once per thread for that pair.
        long currUserId = Long.parseLong(RequestContext.get().getUserId());
        boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + currUserId + getModelId(),
                () -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, getModelId()));
        if (checkMGStatus) {
            boolean auditPermValid = (boolean) ThreadCache.get("checkMGStatus_noperm_" + currUserId + getModelId(),
                    () -> !checkECSubmitStatus());
            if (auditPermValid) {
                // The constant condition "1 = 0" makes the list show no rows when status checking
                // applies and checkECSubmitStatus fails.
                return new QFilter("1", "=", 0);
            }
        }
        Map<DimTypesEnum, Object> commonParams = getCurrentReportCommonParam("id");
        Object scenarioid = commonParams.get(DimTypesEnum.SCENARIO);
        Object yearid = commonParams.get(DimTypesEnum.YEAR);
        Object periodid = commonParams.get(DimTypesEnum.PERIOD);
        Object currencyid = commonParams.get(DimTypesEnum.CURRENCY);

        Map<DimTypesEnum, Object> commonNumber = this.getCurrentReportCommonParam(NUMBER);
        String cyNum = commonNumber.get(DimTypesEnum.CURRENCY).toString();
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());

        List<Long> processIds = getProcessIds(process);

        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        Object orgId = ids.get(DimTypesEnum.ENTITY);

        // For EC or DC currencies the actual currency member is derived from the organisation and
        // process; a template not saved by dimension always uses EC, and the id of the translated
        // currency number replaces the page currency id.
        if (CurrencyEnum.EC.getNumber().equals(cyNum) || CurrencyEnum.DC.getNumber().equals(cyNum)) {
            if (!getTemplateModel().isSaveByDim()) {
                cyNum = CurrencyEnum.EC.getNumber();
            }
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, process, cyNum, 0L, 0L);
            QFilter numberFilter = new QFilter(NUMBER, "=", pair.p2);
            QFilter modelFilter = new QFilter("model.id", "=", getModelId());
            DynamicObject currencyDynaObj = QueryServiceHelper.queryOne("bcm_currencymembertree",
                    "id, name, number", new QFilter[] { numberFilter, modelFilter });
            currencyid = currencyDynaObj.getLong("id");
        }

        QFilter modelqf = new QFilter(MODEL, "=", getModelId());
        // All entity members with the current entity number in the model are taken, so the list
        // covers each of them as org.
        DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id",
                new QFilter[] { new QFilter(NUMBER, "=", commonNumber.get(DimTypesEnum.ENTITY)), modelqf });
        Map<Object, DynamicObject> orgs = orgDoc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        QFilter qFilter = new QFilter("org", "in", orgs.keySet().toArray());

        // 上级组织为当前组织的上级或0
        qFilter.and("orgparent", "in", Arrays.asList(orgs.get(orgId).getLong("parent.id"), 0L));

        qFilter.and("scenario", "=", scenarioid);
        qFilter.and("year", "=", yearid);
        qFilter.and("period", "=", periodid);
        qFilter.and("currency", "=", currencyid);

        // The process condition is only added when at least one process id was found.
        if (CollectionUtils.isNotEmpty(processIds)) {
            qFilter.and("process", "in", processIds);
        }
        return qFilter;
    }


    /**
     * Keeps rows with a non-zero check formula that belongs to the formula settings found for this
     * template's number.
     */
    private QFilter getIdsFilter() {
        QFilter qFilter = new QFilter("chkformula", "!=", 0);
        List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(
                Lists.newArrayList(getTemplateModel().getNumber()), getModelId());
        qFilter.and("chkformula", "in", settingIds);
        return qFilter;
    }

    /**
     * When the given process is one of the ERptProcess or RptProcess groups, ids of every member
     * of that group are collected; otherwise only the given process is looked up. Negative ids are
     * dropped before returning.
     */
    private List<Long> getProcessIds(String process) {
        List<Long> list = new ArrayList<>();
        if (ParamConstant.ERptProcess.contains(process)) {
            ParamConstant.ERptProcess
                    .forEach(p -> list.add(MemberReader.findProcessMemberByNum(getModelNumber(), p).getId()));
        } else if (ParamConstant.RptProcess.contains(process)) {
            ParamConstant.RptProcess
                    .forEach(p -> list.add(MemberReader.findProcessMemberByNum(getModelNumber(), p).getId()));
        } else {
            list.add(MemberReader.findProcessMemberByNum(getModelNumber(), process).getId());
        }
        list.removeIf(id -> id < 0);
        return list;
    }


    // 加载模板描述
    private void editDescriptionAction() {
        // Loads the template's description field by id and shows it in the rich-text editor.
        long tempId = getTemplateId();

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", tempId);
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "description", qfBuilder.toArray());

        RichTextEditor rap = this.getControl("editdescription");
        rap.setText(temp.getString(DESCRIPTION));

    }

    @Override
    protected void chkNote(NotifyEvent e) {
        super.chkNote(e);
        Tab reporttab = this.getControl(ANNOTATE_TAB);
        if (ANNOTATION.equals(reporttab.getCurrentTab())) {
            showNotePanel();
        }
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    /**
     * Shows the bcm_notelist form inside the annotation container, passing the note filter in
     * recombined form.
     */
    private void showNotePanel() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_notelist");
        para.getOpenStyle().setTargetKey(ANNOTATION);
        para.getOpenStyle().setShowType(ShowType.InContainer);
        para.setCustomParam("qfilter", getNoteFilter().recombine());
        this.getView().showForm(para);
    }

    /**
     * Without a multidimensional selected cell, a constant condition is used instead of the model
     * and combination conditions.
     */
    private QFilter getNoteFilter() {
        DimensionCombination dc = pakageDimensionCombination();
        if (dc == null) {
            return new QFilter("1", "like", "-1");
        }
        QFilter filter = new QFilter(MODEL, "like", getModelId());
        QFilter dimStrFilter = new QFilter(DIMENSION_STR, "like", dc.getDimensionCombineStr());
        return filter.and(dimStrFilter);
    }
    
    @Override
    public void upload(UploadEvent evt) {
        if (ReportStatusEnum.COMMIT.status().equals(getCurrentReportStatus())) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("报表已上报，不可修改数据。", "CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin"));
            return;
        } else if (ReportStatusEnum.COMPLETE.status().equals(getCurrentReportStatus())) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("报表已编制完成，不可修改数据。", "CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin"));
            return;
        }
        if ((isOnlyReadTemplate() || isUsageQueryTemplate()) && !isEPM()) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47", "fi-bcm-formplugin"));
            return;
        }

        String type = (String) getModel().getValue("attachmenttype");
        DimensionCombination dimCombination = pakageDimensionCombination();
        if (dimCombination == null && "1".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin"));
            evt.setCancel(true);
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL, "=", getModelId());
        QFilter type1Filter = new QFilter(DIMENSION_STR, "in", getReportCellsCombineStr());
        QFilter type2Filter = getAttachmentReportFilter("");
        type1Filter.or(type2Filter);
        qfBuilder.add(type1Filter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", qfBuilder.toArray());
        // Note-info ids may come from either attachment type, so a name used on any cell or at
        // report level blocks the upload.
        Set<Long> ids = doc.stream().map(d -> {return d.getLong("id");}).collect(Collectors.toSet());

        DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment", "name", 
        		new QFilter[] {new QFilter("noteinfo", "in", ids)});
        Set<String> names = attachments.stream().map(a -> {return a.getString("name");}).collect(Collectors.toSet());
        for (Object url : evt.getUrls()) {
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, Object> urlMap = (LinkedHashMap<String, Object>) url;
            String tempName = urlMap.get("name").toString();
            if (names.contains(tempName)) {
                this.getView().showTipNotification(ResManager.loadKDString("文件名称重复。", "CHKMultiTabReportProcessPlugin_012", "fi-bcm-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void afterUpload(UploadEvent evt) {
        // The descriptors are cached as JSON under "urls" before saving, because saveAttachment
        // reads them back from the page cache; a failed conversion becomes a system-error
        // KDException.
        this.urls = new ArrayList<>(10);
        for (Object o : evt.getUrls()) {
            urls.add((Map<String, Object>) o);
        }
        try {
            this.getPageCache().put("urls", JSONUtils.toString(urls));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        boolean isSuecess = this.saveAttachment();

        String type = (String) getModel().getValue("attachmenttype");
        if (isSuecess) {
        	// For cell attachments the start cell gets an "A" corner mark on the client and a
        	// "setCornerMark" user object, and caching the spread model keeps that flag.
        	if ("1".equals(type)) {
        		List<Map<String, Integer>> rangedetails = new ArrayList<>(16);
        		Map<String, Integer> rangedetail = new HashMap<>(16);
                rangedetail.put("r", this.getSpreadSelector().getStartRow());
                rangedetail.put("c", this.getSpreadSelector().getStartCol());
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                rangedetails.add(rangedetail);
                
                this.getEffectiveSheet()
	                .getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol())
	                .setUserObject("setCornerMark", true);
                this.cacheSpreadModel();
                
                CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangedetails, "A", true);
        	}
        } else {
            evt.setCancel(true);
        }
    }

    @SuppressWarnings("unchecked")
    public void afterRemove(UploadEvent evt) {
        Set<String> uids = new HashSet<>(16);

        for (Object o : evt.getUrls()) {
            uids.add((String) ((Map<String, Object>) o).get("uid"));
        }
        QFilter filter = new QFilter("uid", "in", uids);
        DeleteServiceHelper.delete("bcm_chkattachment", new QFilter[] {filter});
        
        String type = (String) getModel().getValue("attachmenttype");
        DimensionCombination dimCombination = pakageDimensionCombination();
        // With type "1" and no multidimensional cell the method stops after the row deletion,
        // leaving platform attachments and marks as they are.
        if ("1".equals(type) && dimCombination == null) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin"));
            return;
        }

        DynamicObject noteInfo = getCHKNoteInfo(dimCombination);
        for (String uid : uids) {
            AttachmentServiceHelper.remove("bcm_chknoteinfo", noteInfo.getLong("id"), uid);
        }

        DynamicObject[] dys = getAttachmentDys(); 
        if ((dys == null || dys.length == 0) && "1".equals(type)) {
        	List<Map<String, Integer>> rangedetails = new ArrayList<>(16);
    		Map<String, Integer> rangedetail = new HashMap<>(16);
            rangedetail.put("r", this.getSpreadSelector().getStartRow());
            rangedetail.put("c", this.getSpreadSelector().getStartCol());
            rangedetail.put("rc", 1);
            rangedetail.put("cc", 1);
            rangedetails.add(rangedetail);
            
            CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangedetails, "", false);
            this.getEffectiveSheet()
            	.getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol())
            	.removeUserObject("setCornerMark");
            this.cacheSpreadModel();
        }
    }

    @SuppressWarnings("unchecked")
	protected void showAttachmentPanel() {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        String type = (String) getModel().getValue("attachmenttype");
        if ("1".equals(type)) {
            attachmentPanel.bindData(new ArrayList<>(16));
        }
        
        DynamicObject[] dys = getAttachmentDys();
        if (dys == null) {
        	return;
        }

        // Several attachment rows can share a note info, so ids are gathered into a set and each
        // note info's attachments are fetched once.
        Set<Long> notefoIds = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            notefoIds.add(dy.getLong("noteinfo.id"));
        }

        List<Map<String, Object>> attachs = new ArrayList<>(16);
        for (Long notefoId : notefoIds) {
            attachs.addAll(AttachmentServiceHelper.getAttachments("bcm_chknoteinfo", notefoId, ATTACHMENT_PANELAP));
        }

        attachmentPanel.bindData(attachs);
    }

    /**
     * Type "1" selects attachments whose note info has the selected cell's dimension combination
     * and returns null without such a cell; any other type selects by the report-level fields of
     * the note info.
     */
    private DynamicObject[] getAttachmentDys() {
    	String type = (String) getModel().getValue("attachmenttype");
    	DimensionCombination dc = pakageDimensionCombination();
    	if ("1".equals(type) && dc == null) {
    		return null;
    	}
    	QFilter filter = new QFilter("noteinfo.model", "=", getModelId());
        QFilter dimStrFilter = new QFilter("noteinfo." + DIMENSION_STR, "=", dc != null ? dc.getDimensionCombineStr() : "");
        QFilter reportFilter =  getAttachmentReportFilter("noteinfo");
        QFilter[] filters = new QFilter[] {filter, "1".equals(type) ? dimStrFilter : reportFilter};
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_chkattachment", getSelectedProperties(), filters);
		return dys;
    }
    
    /**
     * With an empty key the conditions name the entity's own fields; with "noteinfo" they become
     * "noteinfo.template", "noteinfo.scene" and so on, letting attachment rows be filtered through
     * their note info.
     */
    private QFilter getAttachmentReportFilter(String basedataKey) {
    	String key = basedataKey.isEmpty() ? "" : basedataKey + ".";
    	// 获取报表请求基本参数
        Map<String, Long> filterMap = getRecordFilter();
        QFilter reportFilter = new QFilter(key + "template", "=", this.getTemplateId())
    			.and(key + "scene", "=", filterMap.get("bcm_scenemembertree"))
                .and(key + "year", "=", filterMap.get("bcm_fymembertree"))
                .and(key + "period", "=", filterMap.get("bcm_periodmembertree"))
                .and(key + "currency", "=", filterMap.get("bcm_currencymembertree"))
                .and(key + "entity", "=", filterMap.get("bcm_entitymembertree"));
		return reportFilter;
    }

    /**
     * Stores the panel's description for an attachment in the bos_attachment row whose FNUMBER
     * equals the attachment uid, as written by saveAttachmentData.
     */
    public void mark(AttachmentMarkEvent evt) {
        QFilter filter = new QFilter("FNUMBER", "=", evt.getUid());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bos_attachment", "FATTACHMENTDES,fdescription",
                new QFilter[] {filter});
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        dy.set("fdescription", evt.getDescription());
        SaveServiceHelper.save(new DynamicObject[] {dy});
    }

    /**
     * Returns false without a cell for type "1" or without cached upload data. For each file,
     * moves the temporary file to the file service under the note info, builds a bcm_chkattachment
     * row and writes a bos_attachment row. The note info is saved before the attachment rows that
     * point to it.
     */
    private boolean saveAttachment() {
    	String type = (String) getModel().getValue("attachmenttype");
    	DimensionCombination dimCombination = pakageDimensionCombination();
    	if (dimCombination == null && "1".equals(type)) {
    		this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin"));
    		return false;
    	}
        if (this.getPageCache().get("urls") == null) {
            return false;
        }

        DynamicObject noteInfo = getCHKNoteInfo(dimCombination);

        try {
            urls = (List<Map<String, Object>>) JSONUtils.cast(this.getPageCache().get("urls"), List.class);
        } catch (IOException e) {
            // A parse failure is only logged, leaving urls as set by afterUpload.
            log.error("io error", e);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> url : urls) {
            String tempurl = url.get("url").toString();
            String tempName = url.get("name").toString();
            String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm", "bcm_chknoteinfo",
                    noteInfo.getLong("id"), tempName);
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_chkattachment");
            
            dy.set("id", DB.genGlobalLongId());
            dy.set("noteinfo", noteInfo);
            dy.set("modifydate", TimeServiceHelper.now());
            dy.set("modifier", RequestContext.getOrCreate().getUserId());
            dy.set("name", url.get("name"));
            dy.set("size", url.get("size"));
            dy.set("uid", url.get("uid"));
            dy.set("url", urlstr);
            dy.set("type", url.get("type"));
            dy.set("description", url.get("description"));
            list.add(dy);

            saveAttachmentData(url, noteInfo, urlstr);
        }
        SaveServiceHelper.save(new DynamicObject[] {noteInfo});
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * Links the stored file to the note info in bos_attachment with status "A" and the upload's
     * uid as fnumber, which is how mark later finds it.
     */
    private void saveAttachmentData(Map<String, Object> url, DynamicObject noteInfo, String urlstr) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_chknoteinfo");
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", noteInfo.get("id"));
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", url.get("creator"));
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", url.get("creator"));
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", ATTACHMENT_PANELAP);
        SaveServiceHelper.save(new DynamicObject[] {dynObj});
    }

    private String getSelectedProperties() {
        return "url,name,size,uid,type,description,modifier,modifydate,noteinfo";
    }

    /**
     * Finds the note info for a type "1" cell by model and dimension string, or otherwise by model
     * and report-level fields. When none exists a new, unsaved record is built with a new global
     * id; type "1" also stores the string and the number of dimensions (e.g. 8 for an 8-key
     * combination), type "2" the report fields.
     */
    private DynamicObject getCHKNoteInfo(DimensionCombination dimCombination) {
    	String type = (String) getModel().getValue("attachmenttype");
    	Map<String, Long> filterMap = getRecordFilter();
    	QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL, "=", getModelId());
        if ("1".equals(type) && dimCombination != null) {
        	qfBuilder.add(DIMENSION_STR, "=", dimCombination.getDimensionCombineStr());
        } else {
        	qfBuilder.add(getAttachmentReportFilter(""));
        }
        
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_chknoteinfo", "id", qfBuilder.toArray());
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_chknoteinfo");
            dy.set("id", DB.genGlobalLongId());
            dy.set(MODEL, getModelId());
            dy.set("attachmenttype", type);
            if ("1".equals(type) && dimCombination != null) {
            	dy.set(DIMENSION_STR, dimCombination.getDimensionCombineStr());
            	dy.set("dimensionsum", dimCombination.keySet().size());
            	dy.set("template", getTemplateId());
            }
            if ("2".equals(type)) {
            	dy.set("scene", filterMap.get("bcm_scenemembertree"));
                dy.set("year", filterMap.get("bcm_fymembertree"));
                dy.set("period", filterMap.get("bcm_periodmembertree"));
                dy.set("currency", filterMap.get("bcm_currencymembertree"));
                dy.set("entity", filterMap.get("bcm_entitymembertree"));
                dy.set("template", getTemplateId());
            }
        }
        return dy;
    }

    /**
     * Starts from commonFilterMap and replaces each value with its id: the entity through
     * getEntityBaseMemberId, every other entry by a cast to Long. Only existing keys are
     * overwritten, so the map keeps its size.
     */
    private Map<String, Long> getRecordFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        filterMap.entrySet().forEach(e -> {
            if ("bcm_entitymembertree".equals(e.getKey())) {
                filterMap.put(e.getKey(), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
            } else {
                filterMap.put(e.getKey(), (Long) getFilterVal(e.getKey(), filterMap));
            }
        });
        return filterMap;
    }


    @Override
    protected void beforeDelReport(DynamicObject report) {
        super.beforeDelReport(report);

        Map<DimTypesEnum, Object> nummap = this.getCurrentReportCommonParam(NUMBER);
        Map<DimTypesEnum, Object> idmap = this.getCurrentReportCommonParam("id");
        ICalContext ctx = new CalContext(this.getModelNumber(), this.getModelId(),
                (Long) idmap.get(DimTypesEnum.YEAR), (Long) idmap.get(DimTypesEnum.PERIOD),
                (Long) idmap.get(DimTypesEnum.SCENARIO));

        Map<String, List<String>> org2TempNums = new HashMap<>();
        org2TempNums.put(this.getRealOrgInfo().p2, Collections.singletonList(this.getTemplateModel().getNumber()));
        ctx.setProperty("org2TempNums", org2TempNums);
        ctx.setProperty("currency", nummap.get(DimTypesEnum.CURRENCY));
        ctx.setProperty("year", nummap.get(DimTypesEnum.YEAR));
        ctx.setProperty("period", nummap.get(DimTypesEnum.PERIOD));
        ChkCheckStatusHelper.resetCheckStatus(ctx);

    }

    /**
     * 获取选中单元格维度组合
     */
    public DimensionCombination pakageDimensionCombination() {
        try {
            // Called only to test whether a selector exists; the value is fetched again below.
            this.getSpreadSelector();
        } catch (KDBizException e) {
            return null;
        }
        Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
        if (!cell.isMdDataDomain()) {
            return null;
        }
        // 维度
        DimensionCombination dimCombination = new DimensionCombination(getModelId());
        Map<String, String> dimMemberMap = SpreadMemberUtil.getCellDimMemberMap(this.getSpreadModel(),
                getCurrentReportCommonParam(NUMBER, true), cell, getModelId(), false);
        SpreadMemberUtil.dealCellOrgDimMemMap(dimMemberMap);

        dimCombination.putAll(dimMemberMap);
        return dimCombination;
	}
	
    /**
     * Page members and the organisation number are resolved once, then each multidimensional cell
     * adds its combination string; equal strings are not merged, so the list can hold duplicates.
     */
    public List<String> getReportCellsCombineStr() {
		List<String> dimsStr = new ArrayList<>(16);
		SpreadManager sm = getSpreadModel();
		Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam(NUMBER, true);
		long modelId = getModelId();
		
		Map<String, String> pageMemberMap = new HashMap<>(16);
		String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, sm, pageMemberMap);
		getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                // 维度
                DimensionCombination dimCombination = new DimensionCombination(modelId);
                Map<String, String> dimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, false);
                SpreadMemberUtil.dealCellOrgDimMemMap(dimMemberMap);

				dimCombination.putAll(dimMemberMap);
				dimsStr.add(dimCombination.getDimensionCombineStr());
            }
        });
		return dimsStr;
	}
}
