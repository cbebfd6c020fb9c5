/*
 * Imports spreadsheet rows into a dimension in batches while holding a lock on that dimension.
 * resolveExcel hands each uploaded file to a sheet handler built on the shared import context and
 * then marks that file resolved. _importData works on the same context: per file, it polls the
 * data queue for bills, groups them into batches of about getBatchImportSize rows, saves each
 * batch and records successes and failures in that file's ImportLogger. A file's loop ends only
 * when the file is resolved and both its queue and leftovers are empty. Afterwards, failed rows
 * are written out per file, totals go to the import log and progress is set to 100.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;

import org.apache.commons.lang3.StringUtils;

public class BcmBatchImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(BcmBatchImportPlugin.class);

    /**
     * 心跳
     */
    private HeartBeat heartbeat = new HeartBeat();

    /*
    * 只显示编码（number）这一个导入方式参数
    * */
    @Override
    public List<ComboItem> getOverrideFieldsConfig(){
       List<ComboItem> onlyNumberShow = new ArrayList(10);
        for(ComboItem item : super.getOverrideFieldsConfig()){
            // Items are matched on their value, not their label; if the parent offers no "number"
            // item, the result is an empty list.
            if("number".equals(item.getValue())){
                onlyNumberShow.add(item);
            }
        }

        return onlyNumberShow;
    }

    /**
     * 在维度锁内执行导入，避免同一维度被并发导入
     */
    @Override
    protected void importData() {
        // The option must be present and hold a numeric text, or parsing throws before any lock is
        // taken.
        Long dimensionId = Long.parseLong(ctx.getOption().get("BcmDimensionId").toString());
        // The lock is awaited for only 10 ms. The message passed with it is formatted with the
        // current user's name.
        DimensionLockHelper.executeWithDimensionLock(dimensionId, 10, TimeUnit.MILLISECONDS
                , String.format(ResManager.loadKDString("“%s”正在执行数据导入，请稍后再试。", "BcmBatchImportPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()), () -> {
                    _importData();
                    return null;
                });
    }

    /**
     * Runs the per-file batching loop, then sums the totals across files. Every Throwable is
     * logged and swallowed here, and the finally block still clears the save API and runs
     * afterImport.
     */
    protected void _importData() {
        try {
            long aTick = System.currentTimeMillis();
            this.beforeImport();
            boolean isShowStackTrace = SystemParamServiceHelper.isShowStackTrace();

            for (String url : this.ctx.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = this.ctx.getDataQueue(url);
                // The logger holds this same list, so logger.getDelRows().size() is the count of
                // bills saved for this file.
                List<int[]> delRows = new ArrayList(this.getBatchImportSize());
                ImportLogger logger = this.ctx.getLogger(url);
                logger.setDelRows(delRows);
                // Holds bills already taken from the queue but not yet placed in a batch; the loop
                // cannot end while any remain.
                List<ImportBillData> leftRowdatas = new ArrayList(this.getBatchImportSize());

                List<ImportBillData> billdatas = new ArrayList(this.getBatchImportSize());
                List<ImportBillData> tempBilldatas = new ArrayList(this.getBatchImportSize());
                while (checkHasDataLeft(url, dataQ, leftRowdatas)) {
                    // 导入被中止时退出
                    IAppCache cache = AppCache.get(EntityMetadataCache.getDataEntityType(getBillFormId()).getAppId());
                    // The break leaves only this file's loop. Later files are still processed and
                    // totals are still written. Removing the key first means the flag stops a
                    // single loop only.
                    if (cache.get("IMPT_SUSPEND_" + getBillFormId(), String.class) != null) {
                        cache.remove("IMPT_SUSPEND_" + getBillFormId());
                        break;
                    }

                    int leftRowDatasCount = countBatchRows(leftRowdatas);
                    // Counts rows, not bills: with a batch size of 100 and leftovers spanning 40
                    // rows, needCount is 40.
                    int needCount = this.getBatchImportSize() - leftRowDatasCount;
                    // Leftovers are flushed when they already fill a batch or when no more data
                    // can arrive. Otherwise the code reads from the queue instead.
                    if ((needCount <= 0 || !checkHasDataLeft(url, dataQ, null)) && leftRowDatasCount > 0) {
                        filterFromLeftRowDatas(leftRowdatas, billdatas);
                        log.info(String.format("----BatchImportPlugin--当前分批：共%d行%d单", countBatchRows(billdatas), billdatas.size()));
                        this.beforeSave(billdatas, logger);
                        if (!billdatas.isEmpty()) {
                            int firstRow = billdatas.get(0).getStartIndex();
                            ApiResult apiResult = null;
                            try {
                                apiResult = this.save(billdatas, logger);
                            } catch (KDBizException bizException) {
                                // A batch-level exception counts every bill in the batch as
                                // failed, logged once at the batch's first row.
                                logger.log(firstRow, bizException.getMessage()).setFailed(logger.getFailed() + billdatas.size());
                            } catch (Throwable ex) {
                                log.error(ex);
                                if (isShowStackTrace) {
                                    logger.log(firstRow, ex).setFailed(logger.getFailed() + billdatas.size());
                                } else {
                                    String importErrMsg = ResManager.loadKDString("保存异常，请查日志分析。", "BcmBatchImportPlugin_0"
                                            , "fi-bcm-formplugin", new Object[0]);
                                    logger.log(firstRow, ex instanceof KDBizException ? ex.getMessage() : importErrMsg)
                                            .setFailed(logger.getFailed() + billdatas.size());
                                }
                            } finally {
                                // With a null apiResult, buildResult does nothing, so a failed
                                // save adds no rows to delRows.
                                this.buildResult(apiResult, delRows, billdatas, url);
                            }
                        }

                        // The total counts bills, failed plus saved, not spreadsheet rows.
                        logger.setTotal(logger.getFailed() + logger.getDelRows().size());
                        if (!billdatas.isEmpty()) {
                            int lastEndIndex = billdatas.get(billdatas.size() - 1).getEndIndex();
                            billdatas.clear();
                            // With lastEndIndex 250 and getLastRowIndex 1000, progress is 25. It
                            // is capped at 99 so that only the final call reports 100.
                            this.ctx.feedbackProgress(Math.min(99, lastEndIndex * 100 / logger.getLastRowIndex()), logger, null);
                        }
                    } else {
                        int needRowsCount = needCount;
                        // The three-second timeout lets the loop re-check the suspend flag and the
                        // resolve state while the queue is empty. A null or empty bill is simply
                        // skipped.
                        ImportBillData billdata = dataQ.poll(3L, TimeUnit.SECONDS);
                        if (billdata != null && !billdata.isEmpty()) {
                            leftRowdatas.add(billdata);
                            // Each bill uses at least one row of the need, even when its end index
                            // is below its start.
                            needRowsCount -= Math.max(1, billdata.getEndIndex() - billdata.getStartIndex() + 1);
                            if (needRowsCount > 0) {
                                // drainTo limits bills, not rows. With 97 rows needed, up to 97
                                // bills may be drained, and multi-row bills can overshoot the
                                // need. filterFromLeftRowDatas later caps what goes into the
                                // batch.
                                dataQ.drainTo(tempBilldatas, needRowsCount);
                                for (ImportBillData tempBill : tempBilldatas) {
                                    if (tempBill != null && !tempBill.isEmpty()) {
                                        leftRowdatas.add(tempBill);
                                        needRowsCount -= Math.max(1, tempBill.getEndIndex() - tempBill.getStartIndex() + 1);
                                    }
                                }

                                tempBilldatas.clear();
                            }

                            // Without forced batching, whatever was just gathered is saved at
                            // once. With it, saving waits until the batch is full or no more data
                            // can arrive.
                            if (!this.isForceBatch() || needRowsCount <= 0 || !checkHasDataLeft(url, dataQ, null)) {
                                filterFromLeftRowDatas(leftRowdatas, billdatas);
                                log.info(String.format("----BatchImportPlugin--当前分批：共%d行%d单", countBatchRows(billdatas), billdatas.size()));
                                this.beforeSave(billdatas, logger);
                                if (!billdatas.isEmpty()) {
                                    int firstRow = billdatas.get(0).getStartIndex();
                                    ApiResult apiResult = null;
                                    try {
                                        apiResult = this.save(billdatas, logger);
                                    } catch (KDBizException bizException) {
                                        logger.log(firstRow, bizException.getMessage()).setFailed(logger.getFailed() + billdatas.size());
                                    } catch (Throwable ex) {
                                        log.error(ex);
                                        if (isShowStackTrace) {
                                            logger.log(firstRow, ex).setFailed(logger.getFailed() + billdatas.size());
                                        } else {
                                            String importErrMsg = ResManager.loadKDString("保存异常，请查日志分析。", "BcmBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
                                            logger.log(firstRow, ex instanceof KDBizException ? ex.getMessage() : importErrMsg).setFailed(logger.getFailed() + billdatas.size());
                                        }
                                    } finally {
                                        this.buildResult(apiResult, delRows, billdatas, url);
                                    }
                                }

                                logger.setTotal(logger.getFailed() + logger.getDelRows().size());
                                if (!billdatas.isEmpty()) {
                                    int lastEndIndex = billdatas.get(billdatas.size() - 1).getEndIndex();
                                    billdatas.clear();
                                    this.ctx.feedbackProgress(Math.min(99, lastEndIndex * 100 / logger.getLastRowIndex()), logger, null);
                                }
                            }
                        }
                    }
                }

                // The last value logged is whether the logger is null, not the logger itself.
                log.info(String.format("----BatchImportPlugin--：ctx=%s url:%s logger:%s", ctx, url, logger == null));
                // The warning is attached only when this file's resolve flag was never set, for
                // example when the loop left early through the suspend break.
                this.ctx.feedbackProgress(99, logger, !this.ctx.isResolveComplete(url) ?
                        ResManager.loadKDString("解析线程超时,未完成。", "BcmBatchImportPlugin_1"
                                , "fi-bcm-formplugin", new Object[0]) : null);
                this.beforeEndLogStatistic(logger);
            }

            int total = 0;
            int failed = 0;
            Iterator urlIterator = this.ctx.getAllUrls().iterator();

            String url;
            while (urlIterator.hasNext()) {
                url = (String) urlIterator.next();
                ImportLogger logger = this.ctx.getLogger(url);
                total += logger.getTotal();
                // If the logger's row index stopped short of the last row, every bill not saved is
                // counted as failed. Otherwise the logger's own failure count is used.
                failed += (logger.getRowIndex() < logger.getLastRowIndex() - 1) ? (logger.getTotal() - logger.getDelRows().size()) : logger.getFailed();

                log.info(String.format("----BatchImportPlugin--：total=%s failed:%s logger.getRowIndex():%s",
                        total, failed, logger.getRowIndex()));
                // A failed-data file is produced when any bill failed or when rows were left
                // unread.
                if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
                    this.outputFailedData(url, logger);
                }
            }

            Map<String, Object> retdata = new HashMap(16);
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", this.ctx.getUrlLoggers());
            try {
                // A failure to persist the log is only logged, so the final progress of 100 is
                // still sent.
                ImportLogHelper.logAll(this.ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            } catch (Exception e) {
                log.error("Failed to persistent import log for " + e.getMessage(), e);
            }

            this.ctx.feedbackProgress(100, null, null);
            log.info(String.format("----BatchImportPlugin--end：cost time: %s", System.currentTimeMillis() - aTick));
        } catch (Throwable e) {
            log.error(e);
        } finally {
            this.getSaveWebApi().clear();
            this.afterImport();
        }

    }


    /**
     * Reads each file in turn with one ExcelReader. Whatever happens, the finally block marks the
     * file resolved, and this is what lets the import loop for that file finish.
     */
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = this.ctx.getOption();
        for (String url : this.ctx.getAllUrls()) {
            try (
                    InputStream in = service.getInputStream(url);) {
                MainEntityType mainEntityType = this.buildMainEntityType(null);
                // A query entity type is replaced by its underlying main entity type before it is
                // handed to the sheet handler.
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }
                reader.read(in, new BcmBatchImportSheetHandler(this.ctx, mainEntityType, url, option, heartbeat));
            } catch (Throwable e) {
                log.error(e);
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    this.ctx.getLogger(url).log(0, e);
                } else {
                    // The exception's own message is shown only when its cause is a
                    // KDBizException; every other case gets the generic parse message.
                    Throwable cause = e.getCause();
                    String importErrMsg = ResManager.loadKDString("解析异常，请查日志分析。", "BcmBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
                    this.ctx.getLogger(url).log(0, cause instanceof KDBizException ? e.getMessage() : importErrMsg);
                }

                // The file refused counts as a failed row, as a failed bill does; the empty bill
                // spanning rows 0 to 0 queued for it adds nothing to any batch.
                this.ctx.getLogger(url).fail().tick();
                this.ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                this.ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * Empty hooks: beforeImport runs before any file, beforeEndLogStatistic after each file's
     * loop, and afterImport in the final cleanup even after an error.
     */
    protected void beforeImport() {
    }


    protected void beforeEndLogStatistic(ImportLogger logger) {
    }

    protected void afterImport() {
    }


    /**
     * 返回是否还有待处理的数据
     */
    private boolean checkHasDataLeft(String url, LinkedBlockingQueue<ImportBillData> dataQ, List<ImportBillData> leftRowdatas) {
        // Passing null for leftRowdatas asks only whether more data can still arrive. Parsing is
        // unfinished or the queue is non-empty.
        return !this.ctx.isResolveComplete(url)
                || !dataQ.isEmpty()
                || leftRowdatas != null && !leftRowdatas.isEmpty();
    }


    /**
     * Bills whose end index is below their start add nothing here, unlike the at-least-one-row
     * rule used in the loops. For bills spanning rows 3–5 and 6–6, the result is 3 + 1 = 4.
     */
    protected int countBatchRows(List<ImportBillData> billdatas) {
        int countRows = 0;
        for (ImportBillData billdata : billdatas) {
            if (billdata.getEndIndex() >= billdata.getStartIndex()) {
                countRows += billdata.getEndIndex() - billdata.getStartIndex() + 1;
            }
        }
        return countRows;
    }


    /**
     * Moves bills from the front of leftRowdatas into rowdatas until the row need is met. The
     * index stays at 0 because each remove shifts the list.
     */
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        int batchSize = this.getBatchImportSize();
        int needRowsCount = batchSize - this.countBatchRows(rowdatas);
        int i = 0;

        int billRowSpan;
        // The last bill may overshoot the need. With a batch of 100 and spans of 60 then 50, both
        // are taken, giving 110 rows.
        for (; i < leftRowdatas.size() && needRowsCount > 0; needRowsCount -= Math.max(1, billRowSpan)) {
            ImportBillData billdata = leftRowdatas.get(i);
            billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
            // A bill longer than a whole batch is flagged as big. A true answer stops filling so
            // the bill stays for a later batch.
            if (this.checkIfRefPrevData(billdata, billRowSpan > batchSize)) {
                break;
            }
            billdata = leftRowdatas.remove(i);
            rowdatas.add(billdata);

        }

        // Ensures progress: if nothing could be taken, the first leftover is moved anyway, so the
        // loop never spins on a non-empty list.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }
    }

    /**
     * Returns false by default, so filling is never stopped early.
     */
    protected boolean checkIfRefPrevData(ImportBillData importBillData, boolean isBigData) {
        return false;
    }

    /**
     * Reads per-bill results from the save response. Each result's "dindex" is the bill's position
     * in billdatas, and that position maps the result back to the bill's rows. The method returns
     * once every result has been handled.
     */
    private void buildResult(ApiResult apiResult, List<int[]> delRows, List<ImportBillData> billdatas, String url) {
        if (apiResult != null) {
            List<Map<String, Object>> billResults = (List) apiResult.getData();
            Iterator billResultIterator = billResults.iterator();


            while (true) {
                while (true) {
                    while (billResultIterator.hasNext()) {
                        Map<String, Object> billResult = (Map) billResultIterator.next();
                        // A saved bill adds its [start, end] row range to delRows, which later
                        // feeds the logger's total and success count.
                        if ((Boolean) billResult.get("success")) {
                            List<Object> successIds = new ArrayList(10);
                            successIds.add(billResult.get("id"));
                            Integer dindex = (Integer) billResult.get("dindex");
                            delRows.add(new int[]{billdatas.get(dindex).getStartIndex(), billdatas.get(dindex).getEndIndex()});
                        } else if (billResult.containsKey("convertResult")) {
                            Map<Integer, List<String>> convertResult = (Map) billResult.get("convertResult");
                            Iterator entryIterator = convertResult.entrySet().iterator();

                            while (entryIterator.hasNext()) {
                                Map.Entry<Integer, List<String>> entry = (Map.Entry) entryIterator.next();
                                this.ctx.getLogger(url).log(entry.getKey(), StringUtils.join(((List) entry.getValue()).toArray(), ";"));
                            }

                            this.ctx.getLogger(url).fail();
                        } else {
                            // When the message is blank, it is rebuilt from "data": a map whose
                            // AllErrorOrValidateInfo entries supply messages, or a list of
                            // OperateErrorInfo. The messages are concatenated with no separator.
                            Object msg = (String) billResult.get("message");
                            if (StringUtils.isBlank((CharSequence) msg)) {
                                Object objData = billResult.get("data");
                                if (objData instanceof Map) {
                                    Object errData = (Map) objData;
                                    if (errData != null && !Boolean.TRUE.equals(((Map) errData).get("success"))) {
                                        List<Map<String, Object>> errList = (List) ((Map) errData).get("AllErrorOrValidateInfo");
                                        if (errList != null && !errList.isEmpty()) {
                                            StringBuilder stb = new StringBuilder();
                                            Iterator errInfoIterator = errList.iterator();

                                            while (errInfoIterator.hasNext()) {
                                                Map<String, Object> errinfo = (Map) errInfoIterator.next();
                                                stb.append(errinfo.get("message"));
                                            }

                                            msg = stb.toString();
                                        }
                                    }
                                } else if (objData instanceof List) {
                                    List<OperateErrorInfo> errData = (List) objData;
                                    if (!errData.isEmpty()) {
                                        StringBuilder stb = new StringBuilder();
                                        Iterator errInfoIterator = errData.iterator();

                                        while (errInfoIterator.hasNext()) {
                                            OperateErrorInfo errinfo = (OperateErrorInfo) errInfoIterator.next();
                                            stb.append(errinfo.getMessage());
                                        }

                                        msg = stb.toString();
                                    }
                                }
                            }
                            Integer dindex = (Integer) billResult.get("dindex");
                            // Other failures are logged once at the bill's first row and count as
                            // one failure.
                            this.ctx.getLogger(url).log(billdatas.get(dindex).getStartIndex(), (String) msg).fail();
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Reopens the uploaded file and passes it to a failed-sheet handler with the logger and file
     * service. Errors are logged at row 0 and never rethrown, so the totals that follow still run.
     */
    private void outputFailedData(String url, ImportLogger logger) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            InputStream in = service.getInputStream(url);
            Throwable primaryError = null;
            try {
                ExcelReader reader = new ExcelReader();
                reader.read(in, new BatchImportFailedSheetHandler(this.ctx, logger, service));
            } catch (Throwable readError) {
                primaryError = readError;
                throw readError;
            } finally {
                if (in != null) {
                    // If reading failed, an error during close is attached as suppressed, so the
                    // read error is the one rethrown.
                    if (primaryError != null) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        in.close();
                    }
                }

            }

        } catch (Throwable e) {
            // In the non-stack-trace branch, a KDBizException shows its own message and anything
            // else shows the generic file-generation message.
            log.error(e);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                logger.log(0, e);
            } else {
                logger.log(0, e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("文件生成失败，请查看日志分析。", "BcmBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

}
