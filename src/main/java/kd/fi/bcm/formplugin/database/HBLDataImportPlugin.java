/*
 * Imports amounts from one uploaded txt file into the OLAP cube of the selected model. An entry
 * grid maps each of the model's dimensions to a column position, and the uploaded file URLs are
 * kept serialized in the page cache. The import button validates the cached upload and hands the
 * file to the inner importer on an async task. The importer reads the whole file once in batches
 * of up to 100000 rows to check members and periods, then reads it again and saves each batch to
 * the cube. Progress and errors travel through a cached progress object that the progress bar
 * listener polls to show an error form, a tip or a success notice and to write operation logs.
 */
package kd.fi.bcm.formplugin.database;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.model.ModelOlapDataOpeLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.vo.ImportResult;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据导入插件
 */
public class HBLDataImportPlugin extends AbstractBaseFormPlugin implements UploadListener, ProgresssListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(HBLDataImportPlugin.class);

    private static final String model = "model";
    private static final String dimension = "dimension";
    private static final String index = "index";
    private static final String ctl_default = "default";
    private static final String entryentity = "entryentity";
    /**
     * Page cache key for the set of uploaded file URLs, serialized to a string; upload and
     * afterRemove maintain it and the import button reads it.
     */
    private static final String CACHE_URL = "cache_url";
    /**
     * Name of the trailing amount column; initDimIndexMappingAndDefaultValue appends it after the
     * dimension numbers in dimKeys, and it is filtered out again before cells are saved.
     */
    private static final String METRIC_NAME = "FMONEY";
    private static final String TOOLBAR_PANEL = "toolbarap";
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    private static final String PROGRESSBAR_PANEL = "progressbarap";
    private static final String BCM_DATA_IMPORT_ERROR_TIPS = "bcm_dataimporterrortips";
    private static final String DELIMITER = ",";
    private static final String TEXT_FORMAT = "txt";
    /**
     * Custom parameter put on the model F7 list to pass on whether the current user manages the
     * current application.
     */
    private static final String ISMANAGER = "ISMANAGER";
    /**
     * Custom parameter of this form naming the calling form; it feeds the permission helpers, and
     * an empty string is used when it is absent.
     */
    private static final String PARENTFORMID = "parentFormId";

    // 数据导入操作
    private String getOperationImport() {
        // Operation name passed to writeLog for both successful and failed imports.
        return ResManager.loadKDString("导入", "HBLDataImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    // 数据导入操作成功
    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("导入成功。", "HBLDataImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    // 数据导入操作失败
    private String getOperationStatusFail() {
        return ResManager.loadKDString("导入失败", "HBLDataImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the default-field click, toolbar item clicks, attachment uploads and progress-bar
        // polling to this plugin; without the progress listener onProgress never runs and the
        // async import's outcome is never shown.
        super.registerListener(e);
        this.addClickListeners(ctl_default);
        this.addItemClickListeners(TOOLBAR_PANEL);
        AttachmentPanel attach = getControl(ATTACHMENT_PANEL);
        attach.addUploadListener(this);
        ProgressBar progressbar = getControl(PROGRESSBAR_PANEL);
        progressbar.addProgressListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the model field's F7 is narrowed; other F7 fields keep their default list.
        if (model.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 当前模型超级管理员标识
            String billFormId = "";
            if (this.getView() != null && this.getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId = (String) this.getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
            // The manager flag and the permitted model ids both depend on the application resolved
            // from the view and on the calling form id.
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(sign, billFormId));
            // 当前用户有权限的模型列表
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId, sign);
            // The first filter keeps only models the user has permission on; the second narrows by
            // report type.
            QFilter qFilter = new QFilter("id", "in", modelIds);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(qFilter);
            QFilter qf = null;
            // CM shows only CM-type models, while RPT shows both PUB and RPT types; both filters
            // are set together on the list.
            if (ApplicationTypeEnum.CM == sign) {
                qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
            } else if (ApplicationTypeEnum.RPT == sign) {
                qf = new QFilter("model.ReportType", "=", ApplicationTypeEnum.PUB.getOIndex())
                        .or(new QFilter("model.ReportType", "=", ApplicationTypeEnum.RPT.getOIndex()));
            }
            qFilters.add(qf);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_import".equals(itemKey)) {
            Set<String> cachedUrl = getCachedUrl();
            // Guards run in order: a file must be uploaded, only one file is allowed, and a model
            // must be selected; getModelId returns 0 when the model field is empty.
            if (CollectionUtils.isEmpty(cachedUrl)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先上传需要导入的文件。", "HBLDataImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (cachedUrl.size() > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("只允许导入一个文件。", "HBLDataImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (getModelId() == 0L) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择模型。", "HBLDataImportPlugin_selectModel", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The bar is restarted at 0 and shown before the async work begins so that onProgress
            // polling picks up the cached progress values written by the importer.
            ProgressBar progressbarap = getControl(PROGRESSBAR_PANEL);
            progressbarap.start();
            progressbarap.setPercent(0);
            getView().setVisible(Boolean.TRUE, PROGRESSBAR_PANEL);
            new HBLDataImportProgress(0, ResManager.loadKDString("开始导入", "HBLDataImportPlugin_3", "fi-bcm-formplugin", new Object[0])).cache(getView());

            // Switches the form's app id to the CM application number before the import starts.
            getView().getFormShowParameter().setAppId(ApplicationTypeEnum.CM.appnum);
            // The counting constructor reads the model number and mapping rows on this request
            // thread and runs check, so a bad mapping throws here before any file is read.
            HBLDataImport dataImport = new HBLDataImport(cachedUrl.size());
            for (String file_url : cachedUrl) {
                try {
                    TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // Splits the URL query into a key/value map, e.g. "?configKey=k1&id=7" gives
                    // {configKey=k1, id=7}; a parameter with no "=" makes p[1] throw, which the
                    // catch below turns into a business error.
                    String[] reqParams = new URL(file_url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    String configkey = map.get("configKey");
                    String id = map.get("id");
                    // The content is fetched here only to test existence and extension; the
                    // importer fetches it again by the same key and id.
                    TempFileCacheDownloadable.Content content = fileCache.get(configkey, id);
                    // A file that has expired from the temp cache is skipped, and the progress is marked as failed.
                    if (content == null) {
                        new HBLDataImportProgress(-1, ResManager.loadKDString("请先上传需要导入的文件。", "HBLDataImportPlugin_4", "fi-bcm-formplugin", new Object[0])).cache(getView());
                        continue;
                    }
                    // Only a file name ending in txt (any case) is accepted; see checkTextFormat.
                    if (!checkTextFormat(content)) {
                        throw new KDBizException(ResManager.loadKDString("导入文件只能是txt格式。", "HBLDataImportPlugin_26", "fi-bcm-formplugin", new Object[0]));
                    }
                    // The import runs on an async task, so this handler returns at once and all
                    // further results arrive through the progress cache read by onProgress.
                    BatchProcessHelper.handleAsync(() -> dataImport.importData(fileCache, configkey, id));
                } catch (Exception e) {
                    // Any failure while parsing the URL or checking the file is logged, written as
                    // a failed import operation and rethrown as a business exception.
                    log.error("error", e);
                    writeLog(getOperationImport(), getOperationStatusFail());
                    throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()), new Object[0]);
                }
            }
        } else if ("btn_tpl".equals(itemKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection mappingCollection = dataEntity.getDynamicObjectCollection(entryentity);
            // The no-argument importer carries no state; it is only used here to validate the
            // mapping rows.
            HBLDataImport hblDataImport = new HBLDataImport();
            //导入前检查
            hblDataImport.check(mappingCollection);
            try {
                // Rows whose index is not all digits (rows relying on a default value) are left
                // out, and the rest are sorted numerically, e.g. indexes "2","1" put the dimension
                // of row "1" first, so the template's column order matches the import order.
                List<DynamicObject> sortedList = mappingCollection.stream()
                        .filter(v -> NumberUtils.isDigits(v.getString(index)))
                        .sorted(Comparator.comparingInt(v -> Integer.parseInt(v.getString(index))))
                        .collect(Collectors.toList());
                // Dimension names are joined with ";", e.g. "Entity;Account".
                String h = sortedList.stream()
                        .map(v -> v.getDynamicObject(dimension).getString("name"))
                        .collect(Collectors.joining(";"));
                //导出txt
                String lineSeparator = "\r\n";
                // Builds the template text: the "!DATA" marker line, an instruction line, then the
                // header names with a trailing ";" (added only when there is at least one name)
                // before the amount column.
                String content = String.format(ResManager.loadKDString("!DATA%1$s请按下面格式填写数据(每条数据占一行)%2$s%3$s%4$s金额",
                        "HBLDataImportPlugin_7", "fi-bcm-formplugin", new Object[0]), lineSeparator, lineSeparator, h, StringUtils.isNotBlank(h) ? ";" : "");
                // The text is written to a downloadable txt file whose URL the view then
                // downloads.
                String url = ImportAndExportUtil.writeJsFile(content, ResManager.loadKDString("数据导入模版", "HBLDataImportPlugin_9", "fi-bcm-formplugin", new Object[0]), TEXT_FORMAT);
                getView().download(url);
            } catch (Exception e) {
                log.error("error", e);
                throw new KDBizException(e.getMessage());
            }
        } else if ("btn_flush".equals(itemKey)) {
            // Refresh rebuilds the mapping rows from the model's dimensions and empties the
            // attachment panel.
            initMappingEntry();
            getView().updateView(entryentity);
            // 刷新上传附件面板
            Control attachmentControl = getView().getControl(ATTACHMENT_PANEL);
            AttachmentPanel panel = (AttachmentPanel) attachmentControl;
            List<Map<String, Object>> attachmentData = panel.getAttachmentData();
            // Removes each attachment currently listed in the panel.
            attachmentData.forEach(panel::remove);
            getView().updateView(ATTACHMENT_PANEL);
        }
    }

    // 导入数据操作日志
    private void saveOpeLogOfOlaoData(Boolean opeResult, String reason) {
        // Writes one olap-data import log record on an async task; operesult is "1" for success
        // and "2" for failure, and the reason is stored only on failure.
        BatchProcessHelper.handleAsync(() -> {
            DynamicObject dyLog = BusinessDataServiceHelper.newDynamicObject("bcm_olapdata_opelog");
            // The model id is read from the form inside the task, when the record is built.
            long modelId = getModelId();
            dyLog.set("model", modelId);
            dyLog.set("operesult", opeResult ? "1" : "2");
            dyLog.set("opetype", ModelOlapDataOpeLogEnum.OPE_IMPORT.getCode());
            dyLog.set("reason", opeResult ? "" : reason);
            dyLog.set("traceid", RequestContext.get().getTraceId());
            dyLog.set("creator", RequestContext.get().getCurrUserId());
            dyLog.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyLog});
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeFieldName = e.getProperty().getName();
        if (model.equals(changeFieldName)) {
            //模型变更，刷新维度过滤条件
            dimensionAddModelFilter();
            // A model change rebuilds the dimension F7 filter and the mapping rows before the
            // selection bookkeeping below.
            initMappingEntry();

            // A cleared model is reset to the id last cached under KEY_MODEL_ID, so once a model
            // has been chosen the field cannot stay empty.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
            if (modelId == null) {
                getModel().setValue(model, this.getPageCache().get("KEY_MODEL_ID"));
            } else {
                // Choosing the model already cached returns early, so the user-selection record is
                // only saved on a real change.
                if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                this.getPageCache().put("KEY_MODEL_ID", modelId);
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            }
        } else if (index.equals(changeFieldName)) {
            // Entering an index clears the default value on the same row, so a row is driven by
            // its column position rather than a default.
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() != null) {
                int rowIndex = changeData.getRowIndex();
                getModel().setValue(ctl_default, null, rowIndex);
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Set<String> urlSet = getCachedUrl();
        // Each uploaded file adds its "url" entry to the cached set; the set drops duplicate URLs.
        for (Object url : urls) {
            Map<String, Object> urlTemp = (Map<String, Object>) url;
            urlSet.add((String) urlTemp.get("url"));
        }
        // 保存
        saveUrlCache(urlSet);
    }

    /**
     * Mirrors upload: each removed attachment's URL is dropped from the cached set, which is then
     * stored again.
     */
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Set<String> urlSet = getCachedUrl();
        for (Object url : urls) {
            Map<String, Object> urlTemp = (Map<String, Object>) url;
            urlSet.remove(urlTemp.get("url"));
        }
        // 保存
        saveUrlCache(urlSet);
    }

    /**
     * Returns a new empty set when nothing is cached, otherwise the deserialized set; callers
     * change it and must pass it to saveUrlCache for the change to persist.
     */
    private Set<String> getCachedUrl() {
        Set<String> urlSet = Sets.newHashSet();
        String cacheUrl = getPageCache().get(CACHE_URL);
        if (StringUtil.isNotEmpty(cacheUrl)) {
            urlSet = (Set<String>) ObjectSerialUtil.deSerializedBytes(cacheUrl);
        }
        return urlSet;
    }

    private void saveUrlCache(Set<String> urlSet) {
        // An empty set removes the key instead of storing it, so getCachedUrl then returns a new
        // empty set.
        if (CollectionUtils.isEmpty(urlSet)) {
            getPageCache().remove(CACHE_URL);
            return;
        }
        getPageCache().put(CACHE_URL, ObjectSerialUtil.toByteSerialized(urlSet));
    }

    @Override
    public void afterBindData(EventObject e) {
        // After data binding the dimension F7 is limited to the current model.
        dimensionAddModelFilter();
    }

    private void dimensionAddModelFilter() {
        BasedataEdit tagClassEdit = this.getControl(dimension);
        // With no model selected the filter uses model id 0.
        tagClassEdit.setQFilter(QFilter.of("model = ?", this.getModelId()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The progress bar stays hidden until an import starts.
        getView().setVisible(Boolean.FALSE, PROGRESSBAR_PANEL);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        // 需要额外拿到一个模型传入进来
        Object modelIdCust = showParam.getCustomParam("modelIdCust");
        // No modelIdCust leaves the model and mapping rows untouched; 0 restores the user's last
        // saved model selection; any other value selects that model directly.
        if (modelIdCust == null) {
            return;
        } else if (modelIdCust.equals(0)) {
            // 选择模型
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
            if (StringUtils.isNotEmpty(modelId)) {
                getModel().setValue(model, Long.valueOf(modelId));
                getPageCache().put("KEY_MODEL_ID", modelId);
            }
        } else {
            getModel().setValue(model, ConvertUtil.convertObjToLong(modelIdCust));
            // The id is cached as a string so propertyChanged can compare it with the F7 selection
            // id.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdCust));
        }
        // 初始化维度录入分组
        initMappingEntry();
    }

    // 初始化顺序号分录
    private void initMappingEntry() {
        // With no dimensions returned the existing mapping rows are left as they are.
        List<Long> dimensionIds = getAllDimensionIds();
        if (CollectionUtils.isEmpty(dimensionIds)) {
            return;
        }
        setInitEntryValue(dimensionIds);
    }

    private List<Long> getAllDimensionIds() {
        return DimensionServiceHelper.getDimensionIdListByModel(getModelId());
    }

    // 初始化维度分录数据
    private void setInitEntryValue(List<Long> dimensionIds) {
        IDataModel dataModel = this.getModel();
        // Existing rows are deleted, then one row is created per dimension in the order the helper
        // returns them.
        dataModel.deleteEntryData(entryentity);
        int size = dimensionIds.size();
        dataModel.batchCreateNewEntryRow(entryentity, size);
        for (int i = 0; i < size; i++) {
            Long dimensionId = dimensionIds.get(i);
            dataModel.setValue(dimension, dimensionId, i);
            // Indexes are 1..n in row order, which passes check, and because the index cells are
            // locked, row order always matches index order for these rows.
            dataModel.setValue(index, i + 1, i);
            this.getView().setEnable(Boolean.FALSE, i, index);
        }
    }

    @Override
    public long getModelId() {
        // Returns 0 when no model is chosen; callers throughout the class treat 0 as "no model".
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(model);
        if (modelDyn != null) {
            return modelDyn.getLong("id");
        } else {
            return 0L;
        }
    }
    //进度条
    public void onProgress(ProgressEvent progressEvent) {
        // Called on each progress-bar poll; it reads the progress the importer cached on the view
        // and acts on it. -1 means the import stopped: a plain message is shown as a tip and
        // logged as a failed olap operation, while per-row results open the error-tips form. 100
        // shows success and writes the success log; any other value just moves the bar.
        ProgressBar progressbar = getControl(PROGRESSBAR_PANEL);
        HBLDataImportProgress progressData = HBLDataImportProgress.fromCache(getView());
        if (Objects.nonNull(progressData)) {
            int percent = progressData.getPercent();
            String message = progressData.getMessage();
            List<ImportResult> detailInfoList = progressData.getDetailInfoList();

            if (percent == -1) {
                progressEvent.setProgress(0);
                progressbar.stop();
                getView().setVisible(Boolean.FALSE, new String[]{PROGRESSBAR_PANEL});
                // A failure with no per-row details, such as a header or empty-file error, is
                // shown as a tip with the cached message.
                if (detailInfoList == null || detailInfoList.isEmpty()) {
                    getView().showTipNotification(message);
                    saveOpeLogOfOlaoData(Boolean.FALSE, message);
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BCM_DATA_IMPORT_ERROR_TIPS);
                parameter.setCaption(ResManager.loadKDString("错误提示", "HBLDataImportPlugin_21", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // Per-row results are serialized into the "msg" parameter for the modal error
                // form; this path writes the failed operation log only through writeLog.
                parameter.setCustomParam("msg", toByteSerialized(detailInfoList));
                getView().showForm(parameter);
                writeLog(getOperationImport(), getOperationStatusFail());
            } else {
                // Intermediate values from the importer are 0, 25 and 60.
                progressEvent.setProgress(percent);
                if (percent == 100) {
                    getView().showSuccessNotification(getOperationStatusSuccess());
                    progressbar.stop();
                    getView().setVisible(Boolean.FALSE, PROGRESSBAR_PANEL);
                    // 导入成功,记录操作日志
                    writeLog(getOperationImport(), getOperationStatusSuccess());
                }
            }
        }
    }

    /**
     * Holds the state of one import run: separator and lineNum parsed from the header, the mapped
     * dimension keys, the current batch of rows and its check results. checkAllData sets separator
     * and lineNum before handleInputStream and validateOlapData use them, so the check pass must
     * run first.
     */
    private class HBLDataImport {

        /**
         * Collects file-level errors and the file name of a successful import; the bill count is
         * the number of files.
         */
        private OperationResult result = null;


        /**
         * Rows of the current batch, with continuation lines already merged; it stays null in the
         * no-argument constructor.
         */
        private List<String> rowDatas = null;
        /**
         * Dimension numbers in mapping-row order followed by FMONEY, so its length is mapping rows
         * + 1.
         */
        private String[] dimKeys;
        private String modelNumber;
        /**
         * Field separator taken from the file header, either ";" or ",".
         */
        private String separator;
        /**
         * Line counter reported in row errors; it starts past the header lines and grows once per
         * row checked, so a row merged from several physical lines counts once.
         */
        private int lineNum;
        /**
         * Raw row text mapped to its split fields for the current batch; LinkedListMultimap keeps
         * insertion order and keeps identical rows as separate entries.
         */
        private  final Multimap<String, String[]> tempSaveData = LinkedListMultimap.create();
        /**
         * Batch entries after currency substitution; validateOlapData or removeFmoney later trims
         * each value to the dimension fields only.
         */
        private final Multimap<String, String[]> waitSaveData = LinkedListMultimap.create();
        /**
         * One result per row of the current batch, in file order, with line number, fields, member
         * map and errors.
         */
        private List<ImportResult> importResults = new ArrayList<>(10);
        /**
         * Fixed order used to build each row's period-check string, giving
         * Entity,Scenario,Year,Period.
         */
        private final List<String> dimOrder = Stream.of("Entity","Scenario","Year","Period").collect(Collectors.toList());

        /**
         * Used only by the template button to run check on the mapping rows.
         */
        public HBLDataImport(){
        }
        /**
         * Reads the mapping once, up front, on the caller's thread; the row buffer is created
         * here.
         */
        public HBLDataImport(int count) {
            this.initDimIndexMappingAndDefaultValue();
            this.result = new OperationResult();
            this.result.setBillCount(count);
            this.rowDatas = Lists.newArrayList();
        }

        public OperationResult getResult() {
            return result;
        }

        /**
         * Requires a selected model, since the model's number is read without a null test; it
         * validates the mapping, then fills dimKeys in mapping-row order.
         */
        private void initDimIndexMappingAndDefaultValue() {
            DynamicObject dataEntity = HBLDataImportPlugin.this.getModel().getDataEntity(true);
            this.modelNumber = dataEntity.getDynamicObject(model).getString("number");
            DynamicObjectCollection mappingCollection = dataEntity.getDynamicObjectCollection(entryentity);
            this.check(mappingCollection);
            int size = mappingCollection.size();
            // One extra slot holds the amount, e.g. three mapping rows give [dim1, dim2, dim3,
            // FMONEY].
            dimKeys = new String[size + 1];
            boolean[] isIndexFlag = new boolean[size];
            int count = 0;
            // 按分录顺序收集维度编码
            for (int i = 0; i < size; i++) {
                DynamicObject mappingRow = mappingCollection.get(i);

                DynamicObject dimensionDyn = mappingRow.getDynamicObject(dimension);
                String dimNumber = dimensionDyn.getString("number");

                dimKeys[count] = dimNumber;
                isIndexFlag[i] = true;
                count++;
            }
            dimKeys[count] = METRIC_NAME;
        }

        /**
         * Every row needs an index or a default value, indexes must not repeat, and the indexes
         * must add up to 1+2+…+k for k indexed rows. count adds seq - index per indexed row:
         * indexes 1,3 give (1-1)+(2-3) = -1 and are rejected, while 3,1,2 give 0 and pass. A
         * non-numeric index makes Integer.valueOf throw.
         */
        private void check(DynamicObjectCollection mappingCollection) {
            Set<Integer> indexContain = Sets.newHashSet();
            int count = 0;
            int seq = 1;
            for (DynamicObject row : mappingCollection) {
                final String mapingIndexStr = row.getString(index);
                String defaultName = row.getString(ctl_default);
                if (StringUtils.isEmpty(mapingIndexStr) && StringUtils.isEmpty(defaultName)) {
                    throw new KDBizException(ResManager.loadKDString("导入顺序码和缺省值不能同时为空。", "HBLDataImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
                }
                if (StringUtils.isNotEmpty(mapingIndexStr)) {
                    final Integer indexTemp = Integer.valueOf(mapingIndexStr);
                    if (indexContain.contains(indexTemp)) {
                        throw new KDBizException(ResManager.loadKDString("导入顺序码不可重复。", "HBLDataImportPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    }
                    count += seq - indexTemp;
                    indexContain.add(indexTemp);
                    seq++;
                }
            }

            if (count != 0) {
                throw new KDBizException(ResManager.loadKDString("导入顺序码必须从1开始且必须连续。", "HBLDataImportPlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
        }

        /**
         * 导入txt
         *
         * @param fileCache
         * @param configkey
         * @param id
         */
        public void importData(TempFileCacheDownloadable fileCache, String configkey, String id) {
            // Batch buffers are cleared first. Progress moves to 25 before the check pass, 60
            // after it and 100 after saving. A failed check has already cached a -1 progress with
            // its message, so it simply returns.
            rowDatas.clear();
            waitSaveData.clear();
            // Each pass fetches its own content and opens its own stream, because the stream read
            // by checkAllData is consumed and closed.
            TempFileCacheDownloadable.Content contentCheck = fileCache.get(configkey, id);
            //检查数据，分批检查，不一定通过
            //进度条进度
            new HBLDataImportProgress(25).cache(getView());
            if (!checkAllData(contentCheck)) {
                log.error("olap data is error!");
                return;
            }
            log.info("olap data is right!");
            new HBLDataImportProgress(60).cache(getView());
            //处理数据
            TempFileCacheDownloadable.Content content = fileCache.get(configkey, id);
            // Saving reads the file a second time and writes batches of rows to the cube.
            handleInputStream(content);
            new HBLDataImportProgress(100).cache(getView());
            // The file name is recorded as the success id, and a success record goes to the olap
            // operation log.
            result.addSuccessPkId(content.getFilename());
            saveOpeLogOfOlaoData(Boolean.TRUE, "");
        }

        private boolean checkAllData(TempFileCacheDownloadable.Content contentCheck) {
            // 导入数据的格式及成员校验
            Set<String> orgNums = MemberReader.getAllNodeFromCache("bcm_entitymembertree",
                    getModelId()).values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());

            // Entity member numbers are loaded once; appendDataOfPreRow uses them to tell a new
            // row from a continuation line.
            String noneData = String.format(ResManager.loadResFormat("“%s” 文件内无数据。",
                    "HBLDataImportPlugin_18", "fi-bcm-formplugin", new Object[0]), contentCheck.getFilename());
            String errorData = String.format(ResManager.loadResFormat("“%s”不符合规范。",
                    "HBLDataImportPlugin_19", "fi-bcm-formplugin", new Object[0]), contentCheck.getFilename());
            // Header rules: the first line must start with "!DATA" and split on "!" into exactly 4
            // parts, the third being ";" or "," and the fourth "true" or "false"; e.g.
            // "!DATA!;!true" splits to ["", "DATA", ";", "true"].
            try (InputStream inputStream = contentCheck.getInputStream(); Scanner scanner = new Scanner(inputStream);) {
                if (scanner.hasNextLine()) {
                    // \p{C} strips control and format characters, such as a byte-order mark,
                    // before the header test.
                    String nextLine = scanner.nextLine().replaceAll("\\p{C}", "");
                    if (StringUtils.isEmpty(nextLine) || ! nextLine.trim().startsWith("!DATA")) {
                        addError(errorData);
                        new HBLDataImportProgress(-1, errorData).cache(getView());
                        return false;
                    }
                    String[] tipStrs = nextLine.split("!");
                    if (tipStrs.length != 4 || !(";".equals(tipStrs[2]) || ",".equals(tipStrs[2])) || !(Boolean.TRUE.toString().equals(tipStrs[3]) || Boolean.FALSE.toString().equals(tipStrs[3]))) {
                        addError(errorData);
                        new HBLDataImportProgress(-1, errorData).cache(getView());
                        return false;
                    }
                    separator = tipStrs[2];
                    lineNum = 1;
                    // "true" means a column-header line follows and is skipped; lineNum records
                    // how many lines the header part took.
                    if (Boolean.TRUE.toString().equals(tipStrs[3])) {
                        // If "true" is given but no further line exists, nextLine throws
                        // NoSuchElementException, which is reported below as an empty file.
                        scanner.nextLine();
                        lineNum = 2;
                    }
                    // A header with no lines after it is reported as a file without data.
                    if (scanner.hasNextLine()) {
                        int sum = 0;
                        while (scanner.hasNextLine()) {
                            nextLine = scanner.nextLine();
                            nextLine = nextLine.replaceAll("\\p{C}", "");
                            // Blank lines and continuation lines are taken up by the previous row
                            // and never start a new row.
                            boolean isAppend = appendDataOfPreRow(rowDatas, nextLine, orgNums);
                            if (isAppend) {
                                continue;
                            }
                            rowDatas.add(nextLine);
                            // Every 100000 rows are checked as one batch and then dropped from
                            // memory; the first failing batch stops the pass.
                            if (++sum == 100000) {
                                // 分批检查
                                if (!checkDataOfBatch()) {
                                    return false;
                                }
                                sum = 0;
                            }
                        }
                        // 检查最后不满10万之内的数据
                        if (rowDatas.size() > 0) {
                            // Checks the last partial batch.
                            if (!checkDataOfBatch()) {
                                return false;
                            }
                        }
                    } else {
                        addError(noneData);
                        new HBLDataImportProgress(-1, noneData).cache(getView());
                        return false;
                    }
                } else {
                    addError(noneData);
                    new HBLDataImportProgress(-1, noneData).cache(getView());
                    return false;
                }
            } catch (NoSuchElementException e) {
                // A missing line while reading the header is reported as an empty file.
                addError(noneData);
                new HBLDataImportProgress(-1, noneData).cache(getView());
                return false;
            } catch (Exception e) {
                // Other errors cache a -1 progress with the exception message before rethrowing on
                // the async thread.
                new HBLDataImportProgress(-1, e.getMessage()).cache(getView());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), e.getMessage());
            }
            return true;
        }

        /**
         * Returns true when the line is used up here (blank, or appended to the previous row). A
         * line without the separator, or one whose first field is not an entity number, is joined
         * to the previous row with the system line separator. E.g. with ";" and entity E01,
         * "E01;A;100" starts a row but "X;5" extends it.
         */
        private boolean appendDataOfPreRow(List<String> rowDatas, String nextLine, Set<String> orgNums) {
            if (StringUtils.isEmpty(nextLine)) {
                return true;
            }
            // 追加上一行末尾数据
            if (nextLine.contains(separator)) {
                String[] nextLineArr = nextLine.split(separator);
                String fisrtField = nextLineArr[0];
                // Only a first field that is a known entity number starts a new row, so the entity
                // must be the first column of each row.
                if (!orgNums.contains(fisrtField)) {
                    String preLine = rowDatas.remove(rowDatas.size() - 1);
                    preLine += System.getProperty("line.separator") + nextLine;
                    rowDatas.add(preLine);
                    return true;
                }
            } else {
                // This and the branch above remove the previous row from the list, so there must
                // already be a row to extend.
                String preLine = rowDatas.remove(rowDatas.size() - 1);
                preLine += System.getProperty("line.separator") + nextLine;
                rowDatas.add(preLine);
                return true;
            }
            return false;
        }

        /**
         * Splits and validates the batch; it passes only if every result is still marked passed.
         * On failure all results go to the cache with progress -1. Batch buffers are cleared on
         * both paths so the next batch starts empty.
         */
        private boolean checkDataOfBatch() {
            genOlapData();
            validateOlapData();
            boolean isSuccess =  importResults.stream().allMatch(ImportResult::isCheckStatus);
            List<String> infoList = new ArrayList<>();
            if (!isSuccess) {
                // The sort is stable, so failed rows come first while keeping file order inside
                // each group.
                importResults = importResults.stream().sorted(Comparator.comparingInt(x -> x.isCheckStatus()?1:0)).collect(Collectors.toList());
                new HBLDataImportProgress(-1, infoList, importResults, ResManager.loadResFormat("数据格式不符合规范。",
                        "HBLDataImportPlugin_20", "fi-bcm-formplugin", new Object[0])).cache(getView());
                // The failing results were copied into the progress object before these clears.
                rowDatas.clear();
                waitSaveData.clear();
                importResults.clear();
                return false;
            }
            rowDatas.clear();
            waitSaveData.clear();
            importResults.clear();
            return true;
        }

        /**
         * Cuts each value to the dimension fields, dropping the amount and any extra fields, e.g.
         * [E, A, C, 100] becomes [E, A, C].
         */
        private void removeFmoney() {
            for (Map.Entry<String, String[]> v : waitSaveData.entries()) {
                String[] dataValues = v.getValue();
                v.setValue(Arrays.copyOf(dataValues, dimKeys.length - 1));
            }
        }

        /**
         * Follows the same row-merging and batching as checkAllData but saves instead of checking;
         * the header was already checked, so only the separator and skip flag are read again.
         */
        private void handleInputStream(TempFileCacheDownloadable.Content content) {

            Set<String> orgNums = MemberReader.getAllNodeFromCache("bcm_entitymembertree",
                    getModelId()).values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());

            try (InputStream inputStream = content.getInputStream(); Scanner scanner = new Scanner(inputStream);) {
                String nextLine = scanner.nextLine().replaceAll("\\p{C}", "");
                String[] tipStrs = nextLine.split("!");
                // The separator is set from the header once more before any row is split.
                separator = tipStrs[2];
                if (Boolean.TRUE.toString().equals(tipStrs[3])) {
                    scanner.nextLine();
                }
                int sum = 0;
                while (scanner.hasNextLine()) {
                    nextLine = scanner.nextLine();
                    nextLine = nextLine.replaceAll("\\p{C}", "");
                    boolean isAppend = appendDataOfPreRow(rowDatas, nextLine, orgNums);
                    if (isAppend) {
                        continue;
                    }
                    rowDatas.add(nextLine);
                    // Each full batch of 100000 rows is written to the cube before the next is
                    // read.
                    if (++sum == 100000) {
                        // 分批保存数据
                        transfer2Olap();
                        sum = 0;
                    }
                }
                // 检查最后不满10万之内的数据
                if (rowDatas.size() > 0) {
                    // Writes the last partial batch.
                    transfer2Olap();
                }
            } catch (Exception e) {
                new HBLDataImportProgress(-1, e.getMessage()).cache(getView());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), e.getMessage());
            }
        }

        /**
         * Order matters: saveOlapData reads the amount from each entry's raw text key and uses the
         * entry's value as cell coordinates, so removeFmoney must trim the values first.
         */
        private void transfer2Olap() {
            // 格式转换(需要转换为olap规范),更新最终数据、顺序
            genOlapData();
            // 去除字符串最后字段值
            removeFmoney();
            saveOlapData();

            rowDatas.clear();
            waitSaveData.clear();
            importResults.clear();
        }

        private void genOlapData() {
            // Rows are split with the header's separator and stored under their raw text.
            this.tempSaveData.clear();
            for (String rowData : rowDatas) {
                final String[] splitArray = rowData.split(separator);
                tempSaveData.put(rowData, splitArray);
            }
            // Finds the positions of the entity and currency dimensions in dimKeys; substitution
            // happens only when both are mapped.
            int entityIdx = -1;
            int currencyIdx = -1;
            for (int i = 0; i < dimKeys.length; i++) {
                if (PresetConstant.ENTITY_DIM.equals(dimKeys[i])) {
                    entityIdx = i;
                } else if (PresetConstant.CURRENCY_DIM.equals(dimKeys[i])) {
                    currencyIdx = i;
                }
            }
            if (entityIdx != -1 && currencyIdx != -1) {
                for (Map.Entry<String, String[]> v : tempSaveData.entries()) {
                    String[] values = v.getValue();
                    // 如果币种为EC或DC,则将本币变为该组织的实际币种
                    if (values != null && values.length == dimKeys.length) {
                        // Only rows with exactly one field per key are changed, so rows carrying
                        // split thousands separators keep their currency value. A currency value
                        // of EC or DC (any case) becomes the entity's own currency code.
                        final String currency = v.getValue()[currencyIdx];
                        final String entity = v.getValue()[entityIdx];
                        if (currency.equalsIgnoreCase("EC") || currency.equalsIgnoreCase("DC")) {
                            IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(modelNumber, entity);
                            //组织不存在,不影响下面成员校验
                            if (IDNumberTreeNode.NotFoundTreeNode != entityMember) {
                                // An unknown entity leaves EC/DC unchanged, so member validation
                                // then reports it.
                                v.getValue()[currencyIdx] = entityMember.getCurrency();
                            }
                        }
                    }
                }
            }
            // The processed entries are added to waitSaveData for validation or saving.
            waitSaveData.putAll(tempSaveData);
        }

        /**
         * 校验成员的合法性及有效性
         */
        private void validateOlapData() {
            // An empty batch produces no results.
            if (waitSaveData.size() <= 0) {
                return;
            }
            //成员检测
            SetMultimap<String, String> memberMap = HashMultimap.create();
            // memberMap gathers each dimension's distinct member numbers across the batch, so each
            // pair is looked up once below.
            HashMap<String, Long> memberNumMemberIdMap = new HashMap<>(16);
            // Sorts the period-check keys by their position in dimOrder.
            final Comparator<String> comparator = Comparator.comparingInt(dimOrder::indexOf);
            
            for (Map.Entry<String, String[]> v : waitSaveData.entries()) {
                // Incremented per row, so results report the file position after the header lines.
                lineNum ++;
                TreeMap<String, String> periodCheckDimMap = new TreeMap<>(comparator);

                String[] dataValues = v.getValue();

                // Each row gets a result recording its line number and fields; the row's stored
                // value is then cut by one field, dropping the amount from the coordinates.
                ImportResult importResult = new ImportResult();
                importResults.add(importResult);
                importResult.setIndex(lineNum);
                importResult.setDims(String.join(";", dataValues));
                // Counts in the message leave out the amount column, e.g. dimKeys of length 4 and
                // a 3-field row report 2 against 3.
                if (dataValues.length < dimKeys.length) {
                    // 维度个数不符
                    setErrorMsg(importResult, String.format(ResManager.loadResFormat(
                            "第“%1$d”行数据维度个数“%2$d”与体系维度个数“%3$d”不符。",
                            "HBLDataImportPlugin_23", "fi-bcm-formplugin", new Object[0]),
                            lineNum, dataValues.length - 1, dimKeys.length - 1));
                } else {
                    // 如果金额带千分位符(实际带有n个千分位符表示数据被拆分为了n+1个数据),则应进行拼接合并
                    if (dataValues.length > dimKeys.length) {
                        // With "," as separator, "E,A,C,1,234" splits into 5 fields for 4 keys;
                        // splitFmoney rejoins the tail into the amount "1,234".
                        dataValues = splitFmoney(dataValues);
                    }
                    HashMap<String, String> dimNumMemberNumMap = new HashMap<>(16);
                    for (int i = 0; i < dimKeys.length; i++) {
                        String dimKey = dimKeys[i];
                        // The amount column is not a member and is skipped in all maps.
                        if (!dimKey.equals(METRIC_NAME)) {
                            memberMap.put(dimKey, dataValues[i]);
                            dimNumMemberNumMap.put(dimKey, dataValues[i]);
                            // Only the four dimensions in dimOrder feed the period-check string.
                            if (dimOrder.contains(dimKey)) {
                                periodCheckDimMap.put(dimKey, dataValues[i]);
                            }
                        }
                    }
                    importResult.setDimNumMemberNumMap(dimNumMemberNumMap);
                    // The period string is joined with "," in dimOrder order and has four parts
                    // only if all four dimensions are mapped.
                    importResult.setPeriodCheckDimStr(String.join(",", periodCheckDimMap.values()));
                }

                //剔除最后一个值
                v.setValue(Arrays.copyOf(dataValues, dataValues.length-1));
            }

            // Ids (and, for Entity, numbers) of members that exist feed the period-status check.
            final HashSet<Long> scenarioIdSet = new HashSet<>(16);
            final HashSet<Long> yearIdSet = new HashSet<>(16);
            final HashSet<Long> periodIdSet = new HashSet<>(16);
            final HashSet<String> entityNumSet = new HashSet<>(16);
            final SetMultimap<String, String> notExistDim2MemberNumMap = HashMultimap.create();
            // Each distinct dimension/member pair is looked up once; missing ones are grouped by
            // dimension.
            memberMap.forEach((dimKey, dimValue) -> {
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, dimKey, dimValue);
                if (IDNumberTreeNode.NotFoundTreeNode == memberNode) {
                    // 维度成员不存在
                    notExistDim2MemberNumMap.put(dimKey, dimValue);
                } else {
                    memberNumMemberIdMap.put(dimValue,memberNode.getId());
                    // 收集期间校验用的成员
                    switch (dimKey) {
                        case "Scenario": scenarioIdSet.add(memberNode.getId()); break;
                        case "Year": yearIdSet.add(memberNode.getId()); break;
                        case "Period": periodIdSet.add(memberNode.getId()); break;
                        case "Entity":  entityNumSet.add(dimValue); break;
                        default: break;
                    }
                }
            });

            // dimRepeat is true when one member number occurs under more than one dimension in the
            // batch, which calls for per-dimension matching below.
            Collection<String> values = memberMap.values();
            boolean dimRepeat = false;
            if (values.size() != values.stream().distinct().count()) {
                dimRepeat = true;
            }

            // Only rows with a member map (rows with the right field count) can get a
            // missing-member error.
            if (!notExistDim2MemberNumMap.isEmpty()) {
                for (ImportResult importResult : importResults) {
                    if (importResult.getDimNumMemberNumMap() == null || importResult.getDimNumMemberNumMap().isEmpty()) {
                        continue;
                    }

                    List<String> notExistMemberNum;
                    // 是否存在相同成员编码的维度
                    if (dimRepeat) {
                        // Matching per dimension keeps a number missing in one dimension from
                        // flagging a row that uses it in another dimension where it exists.
                        notExistMemberNum = new ArrayList<>(10);
                        for (String dim : notExistDim2MemberNumMap.keySet()) {
                            if (notExistDim2MemberNumMap.get(dim).contains(importResult.getDimNumMemberNumMap().get(dim))) {
                                notExistMemberNum.add(importResult.getDimNumMemberNumMap().get(dim));
                            }
                        }
                    } else {
                        // With no repeated numbers, any row value among the missing numbers is
                        // enough to flag the row.
                        notExistMemberNum = importResult.getDimNumMemberNumMap().values().stream().filter(notExistDim2MemberNumMap::containsValue).collect(Collectors.toList());
                    }
                    if (!notExistMemberNum.isEmpty()) {
                        // 成员编码不存在
                        setErrorMsg(importResult, String.format(ResManager.loadResFormat(
                        "成员“%s”不存在。",
                        "HBLDataImportPlugin_25", "fi-bcm-formplugin", new Object[0]), String.join(",", notExistMemberNum)));
                    }
                }
            }

            // 期间校验
            checkPeriod(scenarioIdSet, yearIdSet, periodIdSet, entityNumSet);
        }

        /**
         * Keeps the first dimension-count fields and joins the rest back with the separator into
         * one amount, e.g. [E, A, C, 1, 234, 567] with "," gives [E, A, C, "1,234,567"].
         */
        private String[] splitFmoney(String[] dataValues) {
            List<String> list = new ArrayList<>(16);
            Collections.addAll(list, Arrays.copyOf(dataValues, dimKeys.length - 1));
            StringBuilder sb = new StringBuilder();
            for (int i = dimKeys.length - 1; i < dataValues.length; i++) {
                sb.append(dataValues[i]);
                if (i != dataValues.length - 1) {
                    sb.append(separator);
                }
            }
            list.add(sb.toString());
            return list.toArray(new String[]{});
        }

        private void checkPeriod(HashSet<Long> scenarioIdSet, HashSet<Long> yearIdSet, HashSet<Long> periodIdSet,HashSet<String> entityNumSet) {
            // The period check runs only when the model's CM012 parameter is on.
            boolean CM012 = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (!CM012) {
                return;
            }
            // The helper's returned strings are compared directly with the period-check strings
            // built in validateOlapData, so both must use the same order and comma joining.
            Set<String> openPeriodSet = PeriodSettingHelper.batchCheckPeriodStatusForHBL(getModelId(),
                    entityNumSet, scenarioIdSet, yearIdSet, periodIdSet);
            // Only rows without earlier errors are grouped, by their period-check string.
            Map<String, List<ImportResult>> periodCheckDimSet = this.importResults.stream()
                    .filter(ImportResult::isCheckStatus)
                    .collect(Collectors.groupingBy(ImportResult::getPeriodCheckDimStr));

            // Groups whose combination is open are dropped; every group left over gets an error.
            periodCheckDimSet.keySet().removeIf(openPeriodSet::contains);

            for (Map.Entry<String, List<ImportResult>> entry : periodCheckDimSet.entrySet()) {
                String periodCheckDimStr = entry.getKey();
                String[] periodCheckDim = periodCheckDimStr.split(",");
                // Fewer than four parts means the mapping lacks one of the four period dimensions.
                if (periodCheckDim.length != 4) {
                    // 期间校验维度组合不全
                    List<ImportResult> importResults = entry.getValue();
                    // Each row in an incomplete group is marked failed with the same message.
                    for (ImportResult importResult : importResults) {
                        setErrorMsg(importResult, ResManager.loadResFormat("用于期间效验的维度组合不全。",
                                "HBLDataImportPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    }
                } else {
                    // Parts are read by their position in dimOrder.
                    String entityNumber = periodCheckDim[dimOrder.indexOf("Entity")];
                    String scenario = periodCheckDim[dimOrder.indexOf("Scenario")];
                    String year = periodCheckDim[dimOrder.indexOf("Year")];
                    String period = periodCheckDim[dimOrder.indexOf("Period")];
                    // 期间未开启或已关闭
                    List<ImportResult> importResults = periodCheckDimSet.get(periodCheckDimStr);
                    // Every row sharing a closed or unopened combination gets the same message.
                    for (ImportResult importResult : importResults) {
                        setErrorMsg(importResult, String.format(ResManager.loadResFormat(
                                "期间未开启或已关闭（情景：%1$s，财年：%2$s，期间：%3$s，组织：%4$s）。",
                                "HBLDataImportPlugin_27", "fi-bcm-formplugin", new Object[0]),
                                scenario, year, period, entityNumber));
                    }
                }
            }
        }

        //设置错误信息
        private void setErrorMsg(ImportResult importResult, String errMsg) {
            // Later errors are appended after " | ", so one row can carry several messages; any
            // error marks the row failed.
            if (importResult.getError()==null) {
                importResult.setError(errMsg);
            } else {
                importResult.setError(importResult.getError() + " | " + errMsg);
            }
            importResult.setCheckStatus(false);
        }

        /**
         * Saves one batch. Scales are loaded into the thread cache first, then one cell per entry
         * is set: numeric amounts are rounded by account or scenario scale and other amounts are
         * stored as text. The whole batch goes out in one save call.
         */
        private void saveOlapData() {
            if (waitSaveData.size() <= 0) {
                return;
            }
            // Scales are loaded again for every batch.
            this.queryAccountAndSceneAccuracy(this.modelNumber);
            //定义单元格保存信息
            SaveCommandInfo info = new SaveCommandInfo();
            // Cells use the money measure and are tagged with the A5 source.
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            OlapCommandUtil.addSourceMeasure(modelNumber, info, OlapSourceEnum.A5);
            // Coordinates are all dimension keys except FMONEY, in mapping order, matching the
            // trimmed entry values.
            String[] dims = Arrays.stream(Arrays.copyOf(dimKeys, dimKeys.length))
                    .filter(s -> !METRIC_NAME.equals(s))
                    .toArray(String[]::new);
            info.setDimensions(dims);
            //定义单元格集合
            CellSet cellSets = new CellSet(dims, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // Marks the cell set as built for saving rather than from a query.
            cellSets.setFromQuery(false);

            // Positions of account, scenario and currency come from
            // DimensionServiceHelper.sortDims, not from dimKeys.
            List<Integer> indexs = setIndex();

            waitSaveData.forEach((k, v) -> {
                // The amount comes from the raw row text; a split thousands-separator amount is
                // rejoined first.
                String[] temp = k.split(separator);
                if (temp.length > dimKeys.length) {
                    temp = splitFmoney(temp);
                }
                // Scale lookup uses the raw row fields, so EC/DC in the currency column is used as
                // written there.
                if (kd.fi.bcm.common.util.NumberUtils.isNumber(temp[temp.length - 1])) {
                    BigDecimal money = setAccuracyOfFmoney(temp, indexs);
                    cellSets.set(v, FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                } else {
                    // Non-numeric amounts are stored unchanged as text.
                    cellSets.set(v, FacTabFieldDefEnum.FIELD_MONEY.getField(), temp[temp.length-1]);
                }
            });
            //保存
            OlapServiceHelper.saveData(info, cellSets, modelNumber, false);
        }

        /**
         * Records a file-level error on the operation result under the fixed key "hbldi".
         */
        private void addError(String errorMsg) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue("hbldi");
            errorInfo.setMessage(errorMsg);
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            result.addErrorInfo(errorInfo);
        }
        private void queryAccountAndSceneAccuracy(String modelNumber){
            //账户精度
            Long modelId = MemberReader.findModelIdByNum(modelNumber);
            // The model id is looked up again from its number to filter both scale sources.
            QFilter qf = new QFilter("model", "=", modelId);
            // Account scales keyed by account number; a repeated account keeps its first scale.
            DynamicObjectCollection accountScales = QueryServiceHelper.query("bcm_accountscale", "accountnumber, scale", qf.toArray());
            Map<String, Integer> accNum2Scale = accountScales.stream().collect(Collectors.toMap(x -> x.getString("accountnumber"),
                    y -> y.getInt("scale"), (v1, v2) -> v1));
            //币种id与编码对照
            Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(SysDimensionEnum.Currency.getNumber(), modelNumber);
            // Maps currency ids to numbers so scenario scale rows can be keyed by currency number.
            Map<Long, String> currId2Nums = allNodeByDimNum.stream()
                    .collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber(),(v1, v2) -> v1));
            //场景精度
            DynamicObject[] sceneScales = BusinessDataServiceHelper.load("bcm_scenemembertree",
                    "number, scaleentry.currency, scaleentry.scale", qf.toArray());
            // Each scenario scale row adds a key "scenarioNumber_currencyNumber", e.g.
            // "Actual_USD", into the same map as account numbers.
            for (DynamicObject sceneScale : sceneScales) {
                String number = sceneScale.getString("number");
                DynamicObjectCollection scaleentry = sceneScale.getDynamicObjectCollection("scaleentry");
                if (!CollectionUtils.isEmpty(scaleentry)) {
                    for (DynamicObject dynamicObject : scaleentry) {
                        String currNum = currId2Nums.get(dynamicObject.getLong("currency.id"));
                        int scale = dynamicObject.getInt("scale");
                        accNum2Scale.put(number + "_" + currNum, scale);
                    }
                }
            }
            // The map lives in the thread cache, so setAccuracyOfFmoney finds it only when it runs
            // on the same thread; an empty map is never stored.
            if (accNum2Scale.size() > 0) {
                // 放缓存池中，当前线程有效
                ThreadCache.put("account_scene_scale", accNum2Scale);
            }
        }

        /**
         * Returns [accountIndex, scenarioIndex, currencyIndex] as positions in sortDims, matched
         * ignoring case; a dimension not found stays at position 0.
         */
        private List<Integer> setIndex() {
            int accountIndex = 0;
            int sceneIndex = 0;
            int currencyIndex = 0;
            List<String> sortDims = DimensionServiceHelper.sortDims;
            for (int i = 0; i < sortDims.size(); i++) {
                if ("account".equalsIgnoreCase(sortDims.get(i))) {
                    accountIndex = i;
                }
                if ("scenario".equalsIgnoreCase(sortDims.get(i))) {
                    sceneIndex = i;
                }
                if ("currency".equalsIgnoreCase(sortDims.get(i))) {
                    currencyIndex = i;
                }
            }
            return Arrays.asList(accountIndex, sceneIndex, currencyIndex);
        }

        /**
         * An account scale within -4..15 wins; otherwise the scenario_currency scale in that range
         * is used; otherwise, or when no scales were cached, the amount is parsed unrounded.
         */
        private BigDecimal setAccuracyOfFmoney(String[] temp, List<Integer> indexs) {
            BigDecimal money;
            Map<String, Integer> accNum2Scale =
                    (Map<String, Integer>) ThreadCache.get("account_scene_scale");
            String oriMoney = temp[temp.length-1];
            if (accNum2Scale == null) {
                money = new BigDecimal(oriMoney);
                return money;
            }
            // The account, scenario and currency values are read from the raw row at the sortDims
            // positions, so those positions must match the file's column order.
            String accountNum = temp[indexs.get(0)];
            Integer accountScale = accNum2Scale.get(accountNum);
            if (accountScale != null && ((accountScale % 1) == 0) && accountScale >= -4 && accountScale <= 15) {
                money = pricitionSettings(accountScale, oriMoney);
            } else {
                String sceneNum = temp[indexs.get(1)];
                String currNum = temp[indexs.get(2)];
                Integer sceneScale = accNum2Scale.get(sceneNum + "_" + currNum);
                if (sceneScale != null && ((sceneScale % 1) == 0) && sceneScale >= -4 && sceneScale <= 15) {
                    money = pricitionSettings(sceneScale, oriMoney);
                } else {
                    money = new BigDecimal(oriMoney);
                }
            }
            return money;
        }

        /**
         * 根据精度设置调整对应账户的精度
         * @param scale 账户/场景精度
         * @param money 账户对应的金额
         * @return 四舍五入后的金额
         */
        private BigDecimal pricitionSettings(Integer scale, String money){
            // Rounds by scale: 0 keeps the value as is, a positive scale rounds decimals half-up
            // (e.g. "12.345" with 2 gives 12.35), and a negative scale rounds the integer part to
            // a power of ten through string handling.
            BigDecimal bigDecimal;
            // Decimal point position, used only for negative scales.
            int index = money.indexOf('.');
            if(scale==0) {
                bigDecimal = new BigDecimal(money);
            } else if(scale>0){
                bigDecimal = new BigDecimal(money);
                // 精度按照四舍五入截取
                bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
            }else{
                int scaleAbs = Math.abs(scale);
                if(index != -1){
                    // The fraction is dropped before rounding, so it never affects the result,
                    // e.g. "12345.9" is treated as "12345".
                    money = money.substring(0 ,index);
                }
                int length = money.length();
                // The sign is handled apart from the digits and only reapplied at the end.
                boolean flag = money.startsWith("-");
                //负数第一位数字为“-”，不必算入比较标准
                if(flag){
                    length--;
                }
                // With no more digits than |scale| the result is 0, e.g. "45" with scale -2.
                if(length > scaleAbs){
                    // strIndex points at the first digit being removed, e.g. "12345" with scale -2
                    // gives index 3, the digit '4'.
                    int strIndex = money.length() + scale;
                    int num = Integer.parseInt(String.valueOf(money.charAt(strIndex)));
                    // Long.parseLong takes the whole prefix above the rounded position.
                    long preMoney = Long.parseLong(money.substring(0, strIndex));
                    // A removed first digit of 5 or more moves the prefix one step away from zero,
                    // e.g. "-1250" with -2: prefix -12, digit 5, giving -13 and then "-1300".
                    if(num>4){
                        if(flag){
                            preMoney--;
                        }else{
                            preMoney++;
                        }
                    }
                    // Zeros are added back, e.g. prefix 123 with scale -2 gives "12300"; the
                    // absolute value keeps a single leading "-".
                    StringBuilder sb = new StringBuilder(String.valueOf(Math.abs(preMoney)));
                    for(int i=0;i<scaleAbs;i++){
                        sb.append("0");
                    }
                    String sufMoney = sb.toString();
                    if(flag){
                        sufMoney = "-" + sufMoney;
                    }
                    bigDecimal = new BigDecimal(sufMoney);
                }else{
                    bigDecimal = new BigDecimal(0);
                }
            }
            return bigDecimal;
        }
    }

    /**
     * Compares the text after the last dot with "txt" ignoring case, e.g. "data.TXT" passes; a
     * name with no dot is compared whole, and a null name fails.
     */
    public boolean checkTextFormat(TempFileCacheDownloadable.Content content) {
        String filename = content.getFilename();
        if (filename == null) {
            return false;
        }
        String textFormat = filename.substring(filename.lastIndexOf(".") + 1);
        if (TEXT_FORMAT.equalsIgnoreCase(textFormat)) {
            return true;
        }
        return false;
    }

}
