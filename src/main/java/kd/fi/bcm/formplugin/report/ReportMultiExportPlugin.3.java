package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    String excelfiletype;

    /**
     * 显示所有组织
     */
    private void showSelectOrgView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = getOrgList();
        if (orgList != null) {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        } else {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }
        Object cslscheme = this.getModel().getValue("cslscheme");
        if (null != cslscheme) {
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
        }
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 选择模板
     */

    private void showSelectReportView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempatetreef7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    public boolean isJQ() {
        try {
            String excelfiletype = (String) this.getModel().getValue("excelfiletype");
            // "3" is the file type that makes the pickers show custom properties. A model without
            // this field lands in the catch and counts as false.
            return "3".equals(excelfiletype);

        } catch (Exception e) {
            log.error("isSBJQ" + e);
        }
        return false;
    }


    /**
     * 获取组织列表
     */
    private List<Map<String, String>> getOrgList() {
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orgentry");
            // Returns null rather than an empty list, so callers must check for it;
            // showSelectOrgView then sends an empty JSON array instead.
            if (entryEntity.isEmpty()) {
                return null;
            }
            List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
            // The first row decides the layout for all rows. A filled org_number means
            // organisation members; otherwise every row is read as a custom property member, which
            // also carries its property id as "pid".
            if (((DynamicObject) entryEntity.get(0)).get("org_number") != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number", object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number", object.getString("number"));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return null;
        }

    }


    private void showMultiF7(String entityForm, String closeCallbackkey) {

        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entityForm);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("model", "=", getModelId()));
        List<Long> ids = new ArrayList<>(16);
        String key = "";
        DynamicObjectCollection entryEntity;
        if ("bcm_entitymembertree".equals(entityForm)) {
            // For entity members, system members, exchange-rate members and non-stored members are
            // excluded, which leaves only storage-type members from the current model.
            filters.add(new QFilter("IsSysMember", "!=", 1));
            filters.add(new QFilter("IsExchangeRate", "!=", "1"));
            filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
            entryEntity = this.getModel().getEntryEntity("orgentry");
            key = "org_number_id";
        } else {
            // From a work paper only the MSN template type is offered; otherwise the common
            // template types are offered.
            filters.add(isFromWorkPaper() ? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "") : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));


            entryEntity = this.getModel().getEntryEntity("reportentry");
            key = "report_number_id";
            if (isFromWorkPaper()) {
                param.setCustomParam("fromworkpaper", true);
            }

        }
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong(key));
        }
        // Rows already in the grid come up preselected, so confirming the picker returns the full
        // new selection rather than an addition to it.
        param.setSelectedRows(ids.toArray());
        //增加权限过滤成员
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        // Model managers see every member. Other users have the ids returned under permission key
        // "1" removed, and nothing is filtered when that list is empty.
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                filters.add(new QFilter("id", "not in", noPermIds));
            }
        }
        listFilter.setQFilters(filters);
        param.setListFilterParameter(listFilter);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
        this.getView().showForm(param);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("reportnewentry".equals(actionKey)) {
            fillBackReportEntrys(e);
        }
        else if ("orgnewentry".equals(actionKey)) {
            setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)) {
            fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            setClickLable(e, "sheetclick", "sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            setClickLable(e, "fileclick", "filerule");
        } else if ("iniclick".equals(actionKey)) {
            setClickLable(e, "iniclick", "inirule");
        } else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            // planDetailId is read from the page cache before the return data is checked;
            // loadSingle below relies on it being set when the plan was saved.
            String planDetailId = getPageCache().get("planDetailId");
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            //取消
            if (returnData == null) {
                return;
            }
            String planId = String.valueOf(returnData.get("planId"));
            // String.valueOf never returns null, so a missing planId is stored as the text "null".
            if (planId != null) {
                getPageCache().put("planId", planId);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
            getModel().setValue("currentplan", dynamicObject.getString("name"));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin"));
        } else if ("bar_planlist".equals(actionKey)) {//批量导出方案设置listdailog callback
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                // This is stored even when planId is null, so the cache can hold "null"; the file
                // name rule is only looked up for a non-null plan.
                this.getPageCache().put("planId", String.valueOf(planId));
                if (planId != null) {
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }
                // Loading runs inside beginInit/endInit so that setting the plan's values fires no
                // change events; updateView then repaints the whole form.
                this.getModel().beginInit();
                initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }

        } else if ("taskcloseback".equals(actionKey)) {
            taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)) {
            Object returnData = e.getReturnData();
            if (returnData == null) {
                return;
            }
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null) {
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject) dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    // Replaces the trailing "," after the last member with ";" so each dimension
                    // reads "name:m1,m2;". When a dimension has no members, the ":" written after
                    // its name is the character replaced instead.
                    sb.setCharAt(sb.length() - 1, ';');

                }
            }
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            // Writes to the first selected row only; an empty selection throws here, since the
            // callback assumes exactly one report row was active when the filter was opened.
            getModel().setValue("filterdim", sb.toString(), selectIndexs[0]);
            getModel().setValue("filterdimdata", JSONObject.toJSONString(dims), selectIndexs[0]);

        }

    }

    /**
     * The result holds "taskinfo" as JSON. Its data carries "data" with file cache keys, "message"
     * when there is an error, and "noEffOrgs" for organisations that were skipped.
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map<String, Object>) returnData;
            log.error("taskCompleteCallback" + result.toString());
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    // The page cache keyed by task id makes this run once per task, so a repeated
                    // close callback for the same finished task neither logs again nor re-triggers
                    // downloads.
                    if (taskInfo.isTaskEnd() && getPageCache().get(taskInfo.getId()) == null) {
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String) dataObj.get("message");
                        // Marked before logging and downloading, so a failure further down still
                        // leaves the task flagged as handled.
                        getPageCache().put(taskInfo.getId(), "1");
                        // A non-empty message marks the export as failed in the operation log, but
                        // any URLs it returned are still downloaded below.
                        if (StringUtils.isNotEmpty(message)) {
                            if (isFromWorkPaper()) {
                                writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
                                        OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.FAIL.getName());
                            } else {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
                            }
                            getView().showTipNotification(message);
                        } else {
//                            下载日志
                            if (isFromWorkPaper()) {
                                writeLog(OpItemEnum.EXPORT_FROM_WORKPAPER.getName(),
                                        OpItemEnum.EXPORT_FROM_WORKPAPER.getName() + ResultStatusEnum.SUCCESS.getName());
                            } else {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
                            }
                        }
                        if (urls != null && !urls.isEmpty()) {
                            for (Object o : urls.toArray()) {
                                // Only forms whose entity defines "ispreview" can preview; other
                                // forms read no such field and always download.
                                if (getModel().getDataEntityType().getProperties().containsKey("ispreview")) {
//                                   生成pdf预览
                                    if ((Boolean) getModel().getValue("ispreview")) {
                                        previewPDF(o);
                                    } else  {
                                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                                        proxy.addAction("download", o.toString());
                                    }
                                }else {
                                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                                    proxy.addAction("download", o.toString());
                                }


                            }
                            // 添加导出结果的错误提示
                            String orgs = (String) dataObj.get("noEffOrgs");
                            // Skipped organisations are reported only when at least one file was
                            // produced; the detail text is built from the raw org list.
                            if (StringUtils.isNotEmpty(orgs)) {
                                String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                                this.getView().showMessage(ResManager.loadKDString("执行完毕，部分组织“未分配集成方案”或者“未在集成方案维度组合映射中维护”未导出。",
                                        "ReportMultiExportPlugin_38", "fi-bcm-formplugin"),
                                        detail, MessageTypes.Default);
                            }
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("无可导出的内容。",
                                    "ReportMultiExportPlugin_52", "fi-bcm-formplugin"));
                        }
                        return;
                    }
                }
            }
            // Reached whenever the return data lacks a usable finished task, including a task that
            // is not yet ended and one already handled.
            getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。",
                    "ReportMultiExportPlugin_54", "fi-bcm-formplugin"));


        }


    }

    /**
     * Reads the exported file from the temp file cache by the given key and uploads it as a PDF.
     * The form id plus a random UUID in the file name keeps concurrent previews from sharing a
     * path.
     */
    private void previewPDF(Object o) {
//    bos动态表单预览pdf
        RequestContext rc = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                getView().getFormShowParameter().getAppId(),
                getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(),
                "preview");
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(o.toString());
        String pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要打开的表单
        showParameter.setFormId("bcm_printpreview");
        // 设置打开方式为在主页新标签页面打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //  设置标题是否显示
        showParameter.setShowTitle(false);
        // 获取预览URL路径
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        // 打开表单弹窗
        this.getView().showForm(showParameter);

    }

    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            QFBuilder qf = new QFBuilder("id", "in", ids);

            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name", qf.toArray());
            int newSize = ids.size();
            DynamicObjectCollection doc = getModel().getEntryEntity("reportentry");

            // Keyed by template number so filter settings survive reselection; two rows with the
            // same number make toMap throw on the duplicate key.
            Map<String, DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"), v -> v));
//            清空分录
            getModel().deleteEntryData("reportentry");
            // Clearing happens before this check, so an empty or unresolved selection leaves the
            // report grid empty.
            if (newSize <= 0 || id2newDys == null || id2newDys.isEmpty()) {
                return;
            }
            // Rows are created for every selected id, but i only advances for ids that loaded, so
            // ids not found in the cache leave trailing blank rows. For example, 5 ids with 4
            // loaded give 5 rows with the last one empty.
            int[] rows = getModel().batchCreateNewEntryRow("reportentry", newSize);
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    // Matching by number carries filterdim and filterdimdata over to a template
                    // that was already in the grid.
                    DynamicObject oldObj = oldEntry.get(object.getString("number"));
                    getModel().setValue("report_number", object, rows[i]);
                    if (oldObj != null) {
                        getModel().setValue("filterdim", oldObj.getString("filterdim"), rows[i]);
                        getModel().setValue("filterdimdata", oldObj.getString("filterdimdata"), rows[i]);
                    }
                    i++;
                }
            }

            this.getView().updateView("reportentry");


        }
    }

    /**
     * 维护组织组分录
     */
    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        if (e.getReturnData() != null) {
            // If the first returned member has no pid1, it is treated as an organisation member;
            // otherwise the whole result is filled back as custom property members.
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc != null && !newdoc.isEmpty()) {
                Object pid1 = newdoc.get(0).get("pid1");
                if (org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString())) {
                    fillBackOrgProp(newdoc);
                } else {
                    fillBackDefinedProp(newdoc);
                }
                //刷新字段显示控制
                initShowFiledControl();
            }

        }
    }


}
