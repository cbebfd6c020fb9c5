// Stand-in for the host platform: one import run (page, form, files, options, the bills read and the log of each file).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String logId;
    private final String appId;
    private final String checkRightAppId;
    private final String listName;
    private final String billFormId;
    private final String opSaveKey;
    private final List<String> urls = new ArrayList<>();
    private final Map<String, Object> option = new LinkedHashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new ConcurrentHashMap<>();
    private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();
    private final Map<String, Boolean> resolveComplete = new ConcurrentHashMap<>();
    private boolean newFormat;
    private boolean batchByEntry;
    private int batchEntryRowSize = 1000;
    private int progress;

    public ImportContext(IFormView view, String logId, String appId, String checkRightAppId, String listName,
            String billFormId, String opSaveKey, String url) {
        this.view = view;
        this.logId = logId;
        this.appId = appId;
        this.checkRightAppId = checkRightAppId;
        this.listName = listName;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        if (url != null) {
            for (String u : url.split(",")) {
                if (!u.trim().isEmpty()) {
                    urls.add(u.trim());
                }
            }
        }
    }

    public IFormView getView() {
        return view;
    }

    public String getLogId() {
        return logId;
    }

    public String getAppId() {
        return appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public String getListName() {
        return listName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getOpSaveKey() {
        return opSaveKey;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public ImportContext addOption(String key, Object value) {
        option.put(key, value);
        return this;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return dataQueues.computeIfAbsent(url, k -> new LinkedBlockingQueue<ImportBillData>());
    }

    public void addBillData(String url, ImportBillData bill) {
        getDataQueue(url).add(bill);
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return loggers;
    }

    public boolean isResolveComplete(String url) {
        return Boolean.TRUE.equals(resolveComplete.get(url));
    }

    public void setResolveComplete(String url) {
        resolveComplete.put(url, Boolean.TRUE);
    }

    public boolean isNewFormat() {
        return newFormat;
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    public boolean isBatchByEntry() {
        return batchByEntry;
    }

    public void setBatchByEntry(boolean batchByEntry) {
        this.batchByEntry = batchByEntry;
    }

    public int getBatchEntryRowSize() {
        return batchEntryRowSize;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Reports how far the import is to the page of the import (page cache "Cached_Import_Logger": progress, the row
     * reached and the last row of the file of the logger, the bills read and failed of all files; "err" the detail
     * of a failure).
     */
    public void feedbackProgress(int progress, ImportLogger logger, Object detail) {
        this.progress = progress;
        if (view != null) {
            com.alibaba.fastjson.JSONObject info = new com.alibaba.fastjson.JSONObject();
            info.put("progress", progress);
            info.put("curRowNum", logger == null ? -1 : logger.getRowIndex());
            info.put("totalRowNum", logger == null ? -1 : logger.getLastRowIndex());
            int total = 0;
            int failed = 0;
            for (ImportLogger each : loggers.values()) {
                total += each.getTotal();
                failed += each.getFailed();
            }
            info.put("total", total);
            info.put("failed", failed);
            if (detail != null) {
                info.put("err", String.valueOf(detail));
            }
            view.getPageCache().put("importprogress", String.valueOf(progress));
            view.getPageCache().put("Cached_Import_Logger", info.toJSONString());
        }
    }
}
