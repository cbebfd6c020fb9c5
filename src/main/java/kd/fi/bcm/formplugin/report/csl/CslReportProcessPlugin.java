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

    private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");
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

    private static final String PAGECACHE_LOCKED = "pageCache_locked";
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    private static final String[] all = {"btn_mergesum", "btn_mergeext", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_selectdynaitem",
            "btn_postil", "btn_dataunit", "query_export", "btn_more_normal", "btn_calculate", "btn_modify", "btn_offset", "btn_refresh", "btn_more"};
    private static final String[] rpt = {"btn_mergesum", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_datacollect", "btn_selectdynaitem",
            "btn_postil", "btn_dataunit", "btn_more_normal", "btn_refresh", "btn_viewversioindata"};
    private static final String[] cs = {"btn_mergesum", "btn_mergeext", "btn_save", "btn_offset", "btn_refresh", "btn_more", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_viewversioindata"};
    private static final List<String> ADJ_PROCESS = Arrays.asList("ERpt", "Rpt");

    @Override
    public String getPermEntityId() {
        // The permission entity gets a suffix for the cste and query process types. Any other
        // type, or no type, uses the plain entity id.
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

    @Override
    protected boolean isCsl() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            // A consolidation view needs process type rpt and an entity that is not a leaf.
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }

    @Override
    protected void refreshReport() {

        // A refresh caused by a save keeps the data set cache, unless an ext formula calculation
        // is still pending in the page cache.
        if (!ThreadCache.exists("save2refresh") || getPageCache().get("calExtVFormula") != null) {
            closeDataSetCache();
        }
        super.refreshReport();

        initBtnState();
        setSaveBtnEnabe();
        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        updateFrontFormulaToData();
        // When isCutTable is set, the client sheet is trimmed past the used area. A margin of 10
        // rows and 5 columns is left beyond the effective sheet's maximum counts.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }
        // The sync flag is cleared only after the whole refresh has finished.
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

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The open-report lock is keyed by page id. Any failure in this method, including the
            // lock, surfaces as a KDBizException built from the first cause message.
            BcmDLockUtil.lockOpenReport(getView().getPageId());
            super.afterCreateNewData(e);

            getOrCacheFloatPageSizeByPageCache();
            if (ConfigServiceHelper.isHwApp() || ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
                getView().setVisible(false, new String[]{"reporttab"});
            }

            // This gives the save button a busy tip with timeout 1 for itemClick, plus control
            // loading.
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

    private boolean isATTotal() {
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    /**
     * The audit trial member is first replaced by its associated storage member, if one exists,
     * and then compared with ATTotal.
     */
    private boolean isATTotal4Save() {
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(getModelNumber());
        if (table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi) != null) {
            audi = table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi);
        }
        return "ATTotal".equals(audi);
    }

    @Override
    protected DynamicObject getProcessDefaultMember() {
        // In a consolidation view the default process member is EIRpt of the current model.
        if (isCsl()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add(NUMBER, "=", "EIRpt");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
            return dyna;
        }
        return super.getProcessDefaultMember();
    }

    @Override
    protected DynamicObject getAuditTrialDefaultMember() { // 数据处理页面，默认是本级
        // The cste data processing page defaults the audit trial to EntityInput.
        if (isCSTE()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add(NUMBER, "=", "EntityInput");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
            return dyna;
        }
        return super.getAuditTrialDefaultMember();
    }

    private void configControl() {
        setRPTEnable(true, "btn_save");
        setRPTEnable(false, "btn_modify");
        hideBtn("btn_offset");
        getView().setVisible(isCSTE(), new String[]{"btn_collect"});
    }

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

    @Override
    protected void initBtnState() {
        // With no entity the whole toolbar is hidden and no other button rule runs.
        if (noEntity()) {
            getView().setVisible(false, new String[]{"toolbarap"});
            return;
        }
        getView().setVisible(true, new String[]{"toolbarap"});
        if (isCsl() || isCSTE()) {
            // All buttons are hidden first and then the per-mode set is shown. The lists overlap,
            // so reversing the two calls would hide buttons that should be visible.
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
        // The rules below run after the parent's button setup, so their hiding and disabling win
        // over it.
        super.initBtnState();

        boolean isOnlyRead = isOrgRead();
        if (isOnlyRead) {
            // A read-only organisation keeps its buttons visible but disabled.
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
        // Report common params must hold a numeric entity id under the entity dimension number. It
        // is mapped to the base member before the own-org template is looked up.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(), orgId);
        // The formula log view is shown only when isSupportNewMytemplate is on and the org
        // template has no data yet.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate")  //未启用此参数，或组织模板已有数据
                || ((orgTemplate != null && !StringUtils.isEmpty(orgTemplate.getString("data"))))) {
            getView().setVisible(false, new String[]{"bar_formulalogview"});
        }
        String bizAppId = getBizAppId();
        if (StringUtil.equals(bizAppId, ApplicationTypeEnum.RPT.getAppnum())){
            getView().setVisible(false, new String[]{"btn_analysishelper"});

        }

        // A source view hides every editing and export entry.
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
        // A report with floating areas and a page size of zero or more loses save, calculate and
        // workflow buttons. This check also fills the page-size cache on first use.
        if(getSpreadModel().hasFloat() && getOrCacheFloatPageSizeByPageCache() >= 0){
            hideBtn("btn_mergesum", "btn_showdim", "btn_analysishelper", "btn_hidedim", "btn_more_normal", "btn_more","btn_more_float",
                "btn_dataunit", "btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate",
                "btn_datacollect", "allclean", "btn_allclean", "btn_checkupchk", "btn_ybcarried", "btn_convert", "btn_copyhis","btn_extdata2olap");
        }
    }

    /**
     * The float page size is read from the model setting once per page and then kept in the page
     * cache as a string. Later calls parse that cached string.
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
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();

        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        // Bounding box of the posted cells. Starts sit at 1000000 and ends at 0, so the first cell
        // always replaces them. With no posted values the starts stay at 1000000.
        Recorder<Integer> x_start = new Recorder(1000000);
        Recorder<Integer> x_end = new Recorder(0);
        Recorder<Integer> y_start = new Recorder(1000000);
        Recorder<Integer> y_end = new Recorder(0);
        data.getValues().stream().forEach(c -> {
            x_start.setRecord(Math.min((Integer) c.get("c"), (Integer) x_start.getRecord()));
            y_start.setRecord(Math.min((Integer) c.get("r"), (Integer) y_start.getRecord()));
            x_end.setRecord(Math.max((Integer) c.get("c"), (Integer) x_end.getRecord()));
            y_end.setRecord(Math.max((Integer) c.get("r"), (Integer) y_end.getRecord()));
        });
        // The area lookup uses only the top-left corner of the box. When that cell is in an
        // extended area, or in no area at all, nothing is written back and false is returned.
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow((Integer) y_start.getRecord(), (Integer) x_start.getRecord());
        if(ps != null && ps.getExtendInfo() == null) {
            reportStyleHandle.setRangeModel(new RangeModel((Integer) x_start.getRecord(), (Integer) x_end.getRecord(), (Integer) y_start.getRecord(), (Integer) y_end.getRecord()));
            List<Map<String, Object>> cells = reportStyleHandle.statusControlRedirect(false, true);
            if (!cells.isEmpty()) {
                // Cells are written back in display units. With unitSize 3 the unit is 1000, so a
                // stored 12345000 is sent as 12345. Division by a power of ten always terminates,
                // so divide without a scale cannot fail on a non-terminating result.
                int unitSize = getReportUnitInfo();
                BigDecimal unit = BigDecimal.TEN.pow(unitSize);
                List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
                for (Map<String, Object> cell : cells) {
                    Integer r = (Integer) cell.get("r");
                    Integer c = (Integer) cell.get("c");
                    Cell sCell = getEffectiveSheet().getCell(r, c);
                    if (sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) { // 只Excel可见公式不处理
                        continue;
                    }
                    if (!(sCell.hasReactMember() || getSpreadModel().getFilter().isHasReactFixMember())) { // 单元格有反应成员或全局过滤有反应成员时才处理
                        continue;
                    }
                    Object value = sCell.getValue();
                    LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                    cellMap.put("r", r);
                    cellMap.put("c", c);
                    // Scaling applies only for a non-zero unit, a non-null value and a cell whose
                    // type is DEFAULT or CURRENCY. Every other value is sent unchanged.
                    if (unitSize != 0 && value != null && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY)) {
                        // The first else belongs to the instanceof check. The last else catches
                        // text that is not a number, and that text is kept as it is.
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
                // True is returned only when at least one cell was pushed back to the client. An
                // empty list returns false even though cells matched.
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

    @Override
    protected void actionRefresh() {
        super.actionRefresh();
        anchor();
    }

    @Override
    protected void itemClickFresh() {
        // The top flag is passed to this thread's refresh only when the page cache marks it.
        if (getPageCache().get("isTop") != null) {
            ThreadCache.put("isTop", "0");
        }
        // Pending confirmation flags are dropped before refreshing so that the next action asks
        // again.
        getPageCache().remove("isClosePageConfirm");
        getPageCache().remove("before_convert_change_confirm");
        this.refresh();
        this.setICMemeberBackgroundColor();
        // Styling and mutex control run after refresh, because refresh rebuilds the sheet they act
        // on.
        controlSpreadStyle(null);
        mutexControl();
    }
}
