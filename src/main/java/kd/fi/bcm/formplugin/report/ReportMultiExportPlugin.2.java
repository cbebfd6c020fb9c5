package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    protected String periodKey = "startperiod";

    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;

    /**
     * Fills the report entry from the "selecttemplate" param and, when "org" has ids, the org
     * entry too. Both params are cast straight to JSONArray, so a missing param fails here before
     * any guard runs.
     */
    public void initEntry() {
        Long[] orgIds = (Long[]) ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            // The service map has no order we can rely on, so rows are rebuilt in the order the
            // ids were passed. An id the service did not return still gets a row, with a null
            // value.
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id:tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            // Old rows are cleared first, so calling this again replaces the entry rather than
            // adding to it.
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            // The row count must match the map size, because initEntryModel fills rows by
            // position.
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        // With no orgs the org entry and the currency columns keep their current state.
        if (orgIds != null && orgIds.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            this.getView().setVisible(true, new String[]{"cynumber"});
            this.getView().setVisible(true, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                // An org with no currency keeps an empty cynumber instead of throwing.
                if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) {
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            // Values set straight on the entry rows reach the client only after this refresh.
            this.getView().updateView("orgentry");
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] orgIds) {
        String selectField = "number,name,isleaf,currency.number";
        // Returns entity tree members for the given ids from cache. Ids that are not found just do
        // not appear, so the org entry can have fewer rows than ids passed in.
        return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /**
     * Defaults the filter: every status box ticked, "box_all" on, pack download off.
     */
    public void initFilterControl() {
        initDataModel();
        setAllCheckbox(true);
        setCheckbox("box_all", true);
        setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";
        // Only these toolbar items need the export permission check. The flag given is false for
        // the print subclass.
        if (Lists.newArrayList("bar_confirm", "bar_plansave", "bar_plansaveas", "bar_planlist", "bar_download").contains(key))
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(), !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        switch (key) {
            case "bar_confirm":
                // Dataunit is a power of ten. For example, dataunit 4 gives a divisor of 10^4 =
                // 10000, so 123456 shows as 12.3456.
                viewDataunit = Integer.parseInt(getModel().getValue("dataunit").toString());
                boolean isDealScale = isDealScale();
                // A scale of -1 means decimals are not handled. That also stops the pattern suffix
                // below from being built.
                scale = isDealScale ? ((BigDecimal) getModel().getValue("scale")).intValue() : -1;
                divisor = BigDecimal.valueOf(Math.pow(10, viewDataunit));
                // For example, scale 2 gives the suffix ".00". Note that scaleStr is only added
                // to, never reset, so a second confirm on the same page appends again.
                if (scale > 0) {
                    scaleStr = ".";
                    for (int i = 0; i < scale; i++) {
                        scaleStr += "0";
                    }
                }
                // Print always takes the current path. Export takes the V0 path only when the
                // model's "isExportV0" parameter is set.
                if (this instanceof ReportMultiPrintPlugin){
                    initAndRefreshSpeadReport();
                } else if(!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0")) {
                    initAndRefreshSpeadReport();
                } else {
                    initAndRefreshSpeadReportV0();
                }
                IFormView parentView = this.getView().getParentView();
                // When print runs under a parent page, the success log goes to the parent and the
                // plain export log is skipped.
                if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), Long.valueOf(getModelId()));
                    break;
                }
                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName());
                break;
            case "bar_plansave":
                if (!checkData())
                    return;
                // Once a plan detail id is cached for this page, saving updates that record
                // instead of adding another.
                planDeatilId = this.getPageCache().get("planDetailId");
                if (planDeatilId != null) {
                    updatePlan(planDeatilId);
                } else {
                    planDeatilId = getNewPlanDetailId(false);
                }
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            case "bar_plansaveas":
                if (!checkData())
                    return;
                // Save-as always makes a new detail record, even when one is already cached.
                planDeatilId = getNewPlanDetailId(true);
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            case "bar_planlist":
                if (!checkData())
                    return;
                openListShowView("bcm_planlist", "bar_planlist");
                break;
            case "bar_download":
                // Lists export files for this model that the current user created, filtered by
                // source type, so report and work paper exports stay apart.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bcm_exporturllist");
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setMultiSelect(true);
                showParameter.setShowTitle(true);
                showParameter.setLookUp(false);
                showParameter.setCustomParam("modelId", getModelId());
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", Long.valueOf(getModelId())));
                filters.add(new QFilter("creater", "=", Long.valueOf(getUserId())));//添加只能查看自己的功能
                int type = isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));//添加报表/工作底稿批量导出入口过滤
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));//区分批量导出与工作底稿导出
                showParameter.getListFilterParameter().setQFilters(filters);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 保存方案
     *
     * @param isSaveOtherNew true表示另存为，false表示保存
     */
    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        String planDetailId;
        planDetailId = savePlan();
        this.getPageCache().put("planDetailId", planDetailId);
        String ruleId = this.getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            if (dynamicObject != null) {
                if (isSaveOtherNew) {
                    //间接另存的逻辑
                    DynamicObject copyNew = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                    DynamicObjectUtils.copy(dynamicObject, copyNew);
                    copyNew.set("plan", planDetailId);
                    SaveServiceHelper.save(new DynamicObject[]{copyNew});
                    this.getPageCache().remove("ruleId");
                } else {
                    dynamicObject.set("plan", planDetailId);
                    SaveServiceHelper.update(dynamicObject);
                    this.getPageCache().remove("ruleId");
                }
            }
        } else {
            // With no cached rule, the naming label is reset from the current file type value.
            setLabelName((String.valueOf(this.getModel().getValue("excelfiletype"))));//命名
        }
        return planDetailId;
    }

    /**
     * 校验数据
     *
     * @return true:成功 false:失败
     */
    private boolean checkData() {
        boolean result = true;
        DynamicObject obj = ((DynamicObject) this.getModel().getValue("model"));
        if (obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "ReportMultiExportPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * 打开动态表单添加修改方案
     *
     * @param formId
     * @param actionId
     * @param planDeatilId
     * @param isSave       true表示保存，false表示另存为
     */
    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId", planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");// 区分上下文类型
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);//是否是多维打印
        formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansave":
                Object planId = this.getPageCache().get("planId");
                // This check covers a plan that was cached but later deleted. It falls back to
                // add-new instead of editing a record that is gone.
                boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                if (flag) {
                    formShowParameter.setPkId(planId);
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                } else {
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
            case "bar_plansaveas":
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开列表动态显示
     *
     * @param formId
     * @param actionId
     */
    private void openListShowView(String formId, String actionId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("planId", this.getPageCache().get("planId"));
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");// 区分上下文类型
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);//是否是多维打印
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setShowTitle(true);
        formShowParameter.setAppId(getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds an unsaved detail record from the current form values and page cache. The name is
     * fixed, the status is "A" and the record is enabled.
     */
    private DynamicObject getBatchExportPlanDetail() {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("name", "kingdee");
        dynamicObject.set("status", "A");
        dynamicObject.set("enable", "1");
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("scenario", model.getValue("scenario"));//场景
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));//合并套次
        dynamicObject.set("currency", model.getValue("currency"));//币种
        dynamicObject.set("reportdata", model.getValue("reportdata"));//数据表
        dynamicObject.set("box_all", model.getValue("box_all"));//全部
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));//未编制
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));//编制中
        dynamicObject.set("box_complete", model.getValue("box_complete"));//已编制
        dynamicObject.set("box_commit", model.getValue("box_commit"));//已提交
        dynamicObject.set("box_back", model.getValue("box_back"));//已驳回
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));//命名规则
        dynamicObject.set("dataunit", model.getValue("dataunit"));//显示单位
        dynamicObject.set("scale", model.getValue("scale"));//小数位数
        dynamicObject.set("stylesource", model.getValue("stylesource"));//样式
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));//浮点显示
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));// 是否打包下载选择
        dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));//sheet页命名
        dynamicObject.set("filename", this.getPageCache().get("fileclick"));//文件命名
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        // If the form has no watermark field, the watermark of the cached detail record is carried
        // over, so saving from this form does not clear it.
        if (model.getProperty("watermark") != null) {
            dynamicObject.set("watermark", model.getValue("watermark"));
        } else {
            String planDetailId = this.getPageCache().get("planDetailId");
            if (StringUtils.isNotEmpty(planDetailId)) {
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark", new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
                if (obj != null)
                    dynamicObject.set("watermark", obj.getString("watermark"));
            }
        }
        return dynamicObject;
    }

    /**
     * Copies only the listed columns into new rows of the target collection. An empty source
     * leaves the target as it is. Note that the report entry's "filterdimdata" is stored as
     * "filterdim".
     */
    private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection reportEntry, String entryName, String numberName) {
        if (!reportEntry.isEmpty()) {
            DynamicObject reportEntryNew;
            DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
            for (DynamicObject obj : reportEntry) {
                reportEntryNew = new DynamicObject(reportEntryNews.getDynamicObjectType());
                reportEntryNew.set(numberName, obj.get(numberName));
                reportEntryNew.set("seq", obj.get("seq"));
                if ("orgentry".equals(entryName)) {
                    reportEntryNew.set("membrange", obj.get("membrange"));
                    reportEntryNew.set("definedprop_number", obj.get("definedprop_number"));
                } else if ("reportentry".equals(entryName)) {
                    reportEntryNew.set("definednumber", obj.get("definednumber"));
                    reportEntryNew.set("definedname", obj.get("definedname"));
                    reportEntryNew.set("filterdim", obj.get("filterdimdata"));
                }
                reportEntryNews.add(reportEntryNew);
            }
        }
    }

    /**
     * Returns null when the save returns no objects.
     */
    private String savePlan() {
        String id = null;
        DynamicObject obj = getBatchExportPlanDetail();
        DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{obj});
        int len = ids.length;
        if (len > 0) {
            id = String.valueOf(ids[0].getPkValue());
        }
        return id;
    }

    /**
     * Writes the form over an existing detail record. A missing id makes loadSingle's result null
     * and fails on the first set.
     */
    private void updatePlan(String planDetailId) {
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));//合并套次
        dynamicObject.set("scenario", model.getValue("scenario"));//场景
        dynamicObject.set("currency", model.getValue("currency"));//币种
        dynamicObject.set("reportdata", model.getValue("reportdata"));//数据表
        dynamicObject.set("box_all", model.getValue("box_all"));//全部
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));//未编制
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));//编制中
        dynamicObject.set("box_complete", model.getValue("box_complete"));//已编制
        dynamicObject.set("box_commit", model.getValue("box_commit"));//已提交
        dynamicObject.set("box_back", model.getValue("box_back"));//已驳回
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));//命名规则
        dynamicObject.set("dataunit", model.getValue("dataunit"));//显示单位
        dynamicObject.set("scale", model.getValue("scale"));//小数位数
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("stylesource", model.getValue("stylesource"));//样式
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));//浮点显示
        dynamicObject.set("pack_download", model.getValue("pack_download"));// 是否打包下载选择
        // Unlike a new plan, a form without a watermark field leaves the stored watermark
        // unchanged.
        if (model.getProperty("watermark") != null) {
            dynamicObject.set("watermark", model.getValue("watermark"));
        }
        dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));//sheet页命名
        dynamicObject.set("filename", this.getPageCache().get("fileclick"));//文件命名
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        //删除分录，在重新写入
        QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
        // Stored entry rows are deleted by id before new rows are appended. If this were skipped,
        // buildEntry would add to the loaded rows and duplicate them on every save.
        List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream().map(id -> id.get("reportentry.id")).collect(Collectors.toList());
        if (!entryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
        }
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream().map(id -> id.get("orgentry.id")).collect(Collectors.toList());
        if (!orgEntryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
        }
        buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The grid's default add-row is cancelled, and rows are added through the selectors below
        // instead. Work paper mode picks templates from a multi-select F7.
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if ("reportnewentry".equals(operateKey)) {
                if (isFromWorkPaper()) {
                    showMultiF7("bcm_templateentity", "reportnewentry");
                } else {
                    showSelectReportView();
                }
            } else if ("orgnewentry".equals(operateKey)) {
                showSelectOrgView();
            }
        }
    }

}
