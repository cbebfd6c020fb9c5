/*
 * Runs the progress form for a dimension batch import: on new data it reads the import settings
 * from the form's custom parameters, saves an import log record, builds an ImportContext and hands
 * the "resolveExcel" and "importData" steps to a shared static thread pool. Each progress event
 * reads a JSON status string from the page cache entry "Cached_Import_Logger", updates the row
 * labels, and on completion shows a success or failure panel and clears the suspend and start
 * marks. In dry-run mode a diff button can appear that opens a dimension comparison tab in the
 * parent view and closes this form. Button visibility is re-applied by setContinueImportUnVisible
 * after binding, after starting and after every progress event, so its hiding rules win over
 * earlier steps.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.plugin.ImportingPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

public class BcmBatchImportingPlugin extends ImportingPlugin {

    private static final Log log = LogFactory.getLog(ImportingPlugin.class);


    /**
     * Option key under which the parent view is put into the import context; the other option keys
     * match the custom parameter names copied into it.
     */
    public static final String OPTION_KEY_IMPORTING_VIEW = "dimension_manager_view";
    public static final String OPTION_KEY_IMPORT_MODEL_ID = "BcmModelId";
    public static final String OPTION_KEY_IMPORT_DIMENSION_ID = "BcmDimensionId";
    public static final String KEY_IS_DRYRUN_PATTERN = "IsDryRunPattern";
    public static final String CACHE_KEY_IMPORT_RESULT = "dim_import_ret1";
    public static final String CACHE_KEY_IMPORT_RESULT_LOG = "dim_import_ret1_log";
    /**
     * Parent page cache key holding this form's show parameters serialized to Base64.
     */
    public static final String CACHE_KEY_DRYRUN_FORMPARAMS = "dryRun_import_parms";
    private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";



    // 用户开始标记
    private static final String CHECK_START_KEY = "CHECK_START_KEY";
    // 用户完成标记
    private static final String CHECK_FINISHED_KEY = "CHECK_FINISHED_KEY";
    // 标记
    private static final String FINISHED_MARK = "START_MARK";

    /**
     * Static, so every instance of this form submits its import work to the same pool and shares
     * its thread limit.
     */
    private static final ThreadPool myThreadPool;

    /**
     * Upper thread bound for the pool, from the system property bos.importing.thread.max with 12
     * as the default.
     */
    public static final int MY_THREAD_COUNT;


    static {

        // A non-numeric property value such as "abc" throws NumberFormatException, which is
        // logged, and 12 is kept; no range check is applied to a parsed number.
        int threadmax = 12;
        try {
            String s = System.getProperty("bos.importing.thread.max", "12");
            threadmax = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            log.error("config: -bos.importing.thread.max param  error!");
        }
        MY_THREAD_COUNT = threadmax;
        // The pool is built once at class load with the name, 2 and MY_THREAD_COUNT as its bounds.
        myThreadPool = ThreadPools.newCachedThreadPool("BcmImportThreadPool", 2, MY_THREAD_COUNT);
    }

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(new String[]{"btngodiff"});
        // The dry-run flag is compared with Boolean literals through Objects.equals, so a missing
        // or non-Boolean value matches neither branch and leaves both buttons as the form defines
        // them.
        Object isDryRun = this.getView().getFormShowParameter().getCustomParam(KEY_IS_DRYRUN_PATTERN);
        if (Objects.equals(false, isDryRun)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btngodiff"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnresult"});
        }
        if (Objects.equals(true, isDryRun)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnresult"});
        }
        // Suspend is hidden at start; superOnProgress shows it while rows are being processed.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnsuspend"});
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setContinueImportUnVisible();
    }



    /**
     * Only btngodiff is handled here; every other click goes to the base importing plugin.
     */
    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btngodiff".equals(controlKey)) {
            FormShowParameter params = this.getView().getFormShowParameter();
            // The dimension id must be stored as a Long, or this cast fails.
            Long dimensionId = (Long)params.getCustomParam(OPTION_KEY_IMPORT_DIMENSION_ID);
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_dimensioncomp");
            parameter.setCustomParam("dimensionId", String.valueOf(dimensionId));
            QFilter idQf = new QFilter("id", "=", dimensionId);
            DynamicObject entityName = null;
            // Dimensions found in bcm_dimension_ext always compare against bcm_structofextend;
            // otherwise the member model entity is read from the dimension's own record.
            if (QueryServiceHelper.exists("bcm_dimension_ext", dimensionId)) {
                parameter.setCustomParam("entityName", "bcm_structofextend");
            } else {
                entityName = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{idQf});
                parameter.setCustomParam("entityName", entityName.getString("membermodel"));
            }

            // The tab is opened from the parent view and registered under its form and page ids,
            // so it stays open after this form is closed on the next lines.
            parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
            parameter.setParentPageId(parentView.getPageId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parentView.showForm(parameter);
            view.close();
        }else {
            super.click(evt);
        }
    }
    /**
     * Starts the import as soon as the form's data is created; the result panels and end buttons
     * stay hidden until progress reaches 100.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        view.setVisible(Boolean.FALSE, new String[]{"failpanel", "successpanel", "btnclose", "btnok",
                "suspendpanel", "btngodiff"});
        FormShowParameter params = getView().getFormShowParameter();
        String appid = (String)params.getCustomParam("ServiceAppId");
        String checkRightAppId = (String)params.getCustomParam("CheckRightAppId");
        String billFormId = (String)params.getCustomParam("BillFormId");
        String listName = (String)params.getCustomParam("ListName");
        // ForUpdateMultiLangFields 为 true 时导入动态多语言数据，使用 BatchImportPlugin
        String pluginName = (String)params.getCustomParam("ImportPlugin");
        String url = (String)params.getCustomParam("Url");
        String opSaveKey = (String)params.getCustomParam("OpSave");
        String importType = (String)params.getCustomParam("Type");
        String keyfields = (String)params.getCustomParam("KeyFields");
        // The flag is parsed from a string, so null or any text other than "true" (ignoring case)
        // gives false.
        boolean forUpdateMultiLangFields = Boolean.parseBoolean((String)params.getCustomParam("ForUpdateMultiLangFields"));
        Label title = (Label)this.getControl("title");
        title.setText(listName);
        // The log is saved first because its primary key becomes the context's log id and the
        // progress id cached in both this page and the parent page.
        Object logId = this.createImportlog(billFormId, listName);
        this.getView().getParentView().getPageCache().put("IMPORT_PROGRESS_ID", logId.toString());
        this.getPageCache().put("IMPORT_PROGRESS_ID", logId.toString());
        ProgressBar progress = (ProgressBar)this.getControl("progressbarap");

        try {
            progress.start();
            RequestContext rc = RequestContext.get();
            ImportContext ctx = new ImportContext(
                    getView(),
                    logId.toString(),
                    appid,
                    checkRightAppId,
                    listName,
                    billFormId,
                    opSaveKey,
                    url).addOption("importtype", importType)
                    .addOption("KeyFields", keyfields)
                    .addOption("ForUpdateMultiLangFields", forUpdateMultiLangFields)
                    .addOption("BcmModelId", params.getCustomParam("BcmModelId"))
                    .addOption("BcmDimensionId", params.getCustomParam("BcmDimensionId"));
            // 导入成功后，跳转参数要放到导入的上层界面中。
            String dryRunParams = SerializationUtils.serializeToBase64(params);
            this.getView().getParentView().getPageCache().put(CACHE_KEY_DRYRUN_FORMPARAMS, dryRunParams);
            ctx.addOption(OPTION_KEY_IMPORTING_VIEW, this.getView().getParentView());
            // Enum imports also need the enum item id in the context.
            if ("bcm_enum_new_import".equals(billFormId)) {
                ctx.addOption("enumitemId", params.getCustomParam("enumitemId"));
            }
            // 设置 是否演练模式
            ImportContextHolder.setIsDryRunImport((Boolean) params.getCustomParam(KEY_IS_DRYRUN_PATTERN));
            // ForUpdateMultiLangFields 为 false 且配置了导入插件时，使用自定义插件，否则使用 BatchImportPlugin
            Object importPlugin = !forUpdateMultiLangFields && StringUtils.isNotBlank(pluginName) ? (IImportDataPlugin) Class.forName(pluginName).newInstance() : new BatchImportPlugin();
            // A plugin that is a BatchImportPlugin gets the request context, import context and
            // both step names itself before it is submitted.
            if (importPlugin instanceof BatchImportPlugin) {
                BatchImportPlugin batchPlugin = ((BatchImportPlugin)importPlugin).setContext(rc, ctx, Arrays.asList(new String[]{"resolveExcel", "importData"}));
                myThreadPool.submit(batchPlugin);
                myThreadPool.submit(batchPlugin);
            } else {
                // Other plugins run as two ImportDataTask jobs sharing one ImportConfig, one per
                // step name.
                ImportConfig conf = new ImportConfig(getView(), ctx);
                myThreadPool.submit(new ImportDataTask(rc, conf, "resolveExcel"));
                myThreadPool.submit(new ImportDataTask(rc, conf, "importData"));
            }
        } catch (Throwable ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "BcmBatchImportingPlugin_0", "fi-bcm-formplugin", new Object[0]));
            String errMsg = ex instanceof KDBizException ? ex.getMessage() :
                    ResManager.loadKDString("引入过程中失败，请查日志分析", "BcmBatchImportingPlugin_1", "fi-bcm-formplugin", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            ImportLogHelper.append(logId, errMsg);
        }
        setContinueImportUnVisible();
    }

    /**
     * Saves a new bos_importlog record with bill status "C" and import status "0", numbered by the
     * code rule service, then caches its key under the ImportDataTask key for this bill form and
     * page and returns it.
     */
    private Object createImportlog(String billFormId, String name) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject)objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", TimeServiceHelper.now());
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, (Object)null);
        dyn.set("billno", billno);
        // save returns the saved objects; the first one carries the assigned primary key read
        // below.
        dyn = (DynamicObject)BusinessDataWriter.save(objType, new Object[]{dyn})[0];
        this.getPageCache().put(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), dyn.getPkValue() + "");
        return dyn.getPkValue();
    }


    /**
     * With no cached status the parsed object is null, nothing is updated and progress 0 is
     * reported.
     */
    private void superOnProgress(ProgressEvent evt) {
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        log.info("Cached_Import_Logger<----" + cacheLogStr);
        IFormView view = this.getView();
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // The normal branch needs a non-negative progress and no "err" key; otherwise the
            // error text is shown and the bar is stopped.
            if (importProgress >= 0 && !info.containsKey("err")) {
                Label currRow = (Label)this.getControl("currentrow");
                Label rowCount = (Label)this.getControl("rowcount");
                Label handlecount = (Label)this.getControl("handlecount");
                int row = info.getIntValue("curRowNum");
                // The total row count is clamped to at least 0, and the current row labels are
                // only set when curRowNum is non-negative.
                int lastrow = Math.max(0, info.getIntValue("totalRowNum"));
                view.setVisible(Boolean.TRUE, new String[]{"btnsuspend"});
                view.setVisible(Boolean.FALSE, new String[]{"buttonap"});
                int total = info.getIntValue("total");
                if (row >= 0) {
                    currRow.setText(row + "");
                    rowCount.setText(lastrow + "");
                }
                handlecount.setText(total + "");
                // At 100 or more the import is finished: the import panel and its buttons are
                // hidden and buttonap is shown again.
                if (importProgress >= 100) {
                    view.hideLoading();
                    view.setVisible(Boolean.FALSE, new String[]{"importpanel", "btncancel", "btnsuspend", "suspendpanel"});
                    view.setVisible(Boolean.TRUE, new String[]{"buttonap"});
                    int failed = info.getIntValue("failed");
                    Map meta;
                    if (failed > 0) {
                        Label success = (Label)this.getControl("success");
                        Label fail = (Label)this.getControl("failed");
                        // Success is derived as total minus failed; for total 50 and failed 3 the
                        // labels read 47 and 3.
                        success.setText(total - failed + "");
                        fail.setText(failed + "");
                        view.setVisible(Boolean.TRUE, new String[]{"failpanel"});
                        // 只有引入情况下，有这个参数，检查失败后， 确认按钮可用
                        if (StringUtils.isNotBlank((CharSequence)view.getFormShowParameter().getCustomParam("OperateKey"))){
                            view.setVisible(Boolean.TRUE, new String[]{"btnok"});
                        }
                        // The same "gr" metadata value is applied to whichever result panel is
                        // shown.
                        meta = new HashMap();
                        meta.put("gr", 1);
                        view.updateControlMetadata("failpanel", meta);
                    } else {
                        Label success = (Label)this.getControl("successall");
                        success.setText(total + "");
                        view.setVisible(Boolean.TRUE, new String[]{"successpanel"});
                        meta = new HashMap();
                        meta.put("gr", 1);
                        view.updateControlMetadata("successpanel", meta);
                    }
                    // 完成后移除暂停缓存
                    this.getAppCache(view).remove(this.getSuspendKey(view));
                    // Dropping the start mark and setting the finished mark records in the page
                    // cache that this run has ended.
                    this.getPageCache().remove(CHECK_START_KEY);
                    this.getPageCache().put(CHECK_FINISHED_KEY, FINISHED_MARK);

                }

                // Once a positive total row count is known, the progress bar's "itime" metadata is
                // set to 3000.
                if (lastrow > 0) {
                    Map<String, Object> meta = new HashMap();
                    meta.put("itime", 3000);
                    view.updateControlMetadata("progressbarap", meta);
                }

            } else {
                String err = info.containsKey("err") ? (String)info.get("err") : ResManager.loadKDString("引入过程遇到未知错误。", "BcmBatchImportingPlugin_2", "fi-bcm-formplugin", new Object[0]);
                view.showErrorNotification(err);
                ProgressBar progressbar = (ProgressBar)this.getControl("progressbarap");
                progressbar.stop();
            }
        }
        // The event always carries the parsed progress, including a negative one, so onProgress
        // can test it afterwards.
        evt.setProgress(importProgress);
    }

    /**
     * Looks up the app cache of the application that owns the entity named by BillFormId.
     */
    private IAppCache getAppCache(IFormView view) {
        String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
        String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
        return AppCache.get(appId);
    }

    /**
     * For a bill form id of "bcm_x" the key is "IMPT_SUSPEND_bcm_x".
     */
    private String getSuspendKey(IFormView view) {
        String billFormId = (String)view.getFormShowParameter().getCustomParam("BillFormId");
        return "IMPT_SUSPEND_" + billFormId;
    }

    /**
     * In dry-run mode with progress at 100 or more, the status is read again and btngodiff is
     * shown only when at least one row succeeded; total 10 with failed 10 leaves it hidden.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        superOnProgress(evt);
        if (Objects.equals(true,this.getView().getFormShowParameter().getCustomParam(KEY_IS_DRYRUN_PATTERN))
                && evt.getProgress() >=100) {
            String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
            JSONObject info = JSON.parseObject(cacheLogStr);
            int total = info.getIntValue("total");
            int failed = info.getIntValue("failed");
            if ((total - failed) > 0){
                this.getView().setVisible(Boolean.TRUE, new String[]{"btngodiff"});
            }
        }
        // Runs last so imports started from user-defined properties or default values keep the
        // diff and OK buttons hidden even after they were shown above.
        setContinueImportUnVisible();
    }

    /**
     * A non-empty fromUserDefinedPropertyImport or fromDimDefaultValue parameter hides both
     * btngodiff and btnok; with neither set, visibility is left unchanged.
     */
    private void setContinueImportUnVisible(){
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String definedPro = (String)showParam.getCustomParam("fromUserDefinedPropertyImport");
        String defaultValue = (String)showParam.getCustomParam("fromDimDefaultValue");
        if (StringUtils.isNotEmpty(definedPro) || StringUtils.isNotEmpty(defaultValue)){
            this.getView().setVisible(false,new String[]{"btngodiff"});
            this.getView().setVisible(false,new String[]{"btnok"});
        }
    }
}
