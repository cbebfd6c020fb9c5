// Stand-in for the host platform: base of import plug-ins; takes the bills read from the files in batches and saves them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin implements Runnable, kd.bos.entity.plugin.IImportDataPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs = Collections.emptyList();
    protected MainEntityType mainEntityType;
    private final java.util.concurrent.atomic.AtomicInteger nextStep = new java.util.concurrent.atomic.AtomicInteger();

    public BatchImportPlugin() {
    }

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs == null ? Collections.<String>emptyList() : startArgs;
        nextStep.set(0);
        return this;
    }

    public ImportContext getCtx() {
        return ctx;
    }

    public String getBillFormId() {
        return ctx == null ? null : ctx.getBillFormId();
    }

    /** The entity type of the bills imported (a config of import fields is not applied: the bill's own type). */
    protected MainEntityType buildMainEntityType(JSONObject config) {
        String formId = getBillFormId();
        return formId == null ? null : EntityMetadataCache.getDataEntityType(formId);
    }

    /**
     * Runs the next step it was started with ("resolveExcel" or "importData"): the import page hands the plug-in to
     * one worker a step, so that the sheets are read while the bills are imported.
     */
    @Override
    public void run() {
        int step = nextStep.getAndIncrement();
        if (step >= startArgs.size()) {
            return;
        }
        if ("resolveExcel".equals(startArgs.get(step))) {
            resolveExcel();
        } else if ("importData".equals(startArgs.get(step))) {
            try {
                importData();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads each file of the file service with the standard sheet handler: the first row names the fields, each later row is a bill. */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new kd.bos.impt.ExcelReader().read(in, new BatchImportSheetHandler(ctx, buildMainEntityType(null), url, ctx.getOption(), null));
            } catch (java.io.IOException | RuntimeException e) {
                ctx.getLogger(url).log(0, e);
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public String getDefaultImportType() {
        return "new";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    public AbstractOperateWebApi getSaveWebApi() {
        return null;
    }

    /**
     * Takes the bills of each file in batches while its sheets are read, each batch full (getBatchImportSize bills) but the
     * last, taken once the file is read: beforeSave, then save; the failures go to
     * the file's log, a batch the plug-in refuses (its step throws) as the failure of its bills. At the end the import log gets the result and the page the full progress.
     */
    protected void importData() throws Throwable {
        int total = 0;
        int failed = 0;
        for (String url : ctx.getAllUrls()) {
            LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
            ImportLogger logger = ctx.getLogger(url);
            while (!ctx.isResolveComplete(url) || !queue.isEmpty()) {
                if (!ctx.isResolveComplete(url) && queue.size() < getBatchImportSize()) { // a batch is taken full, or once the file is read
                    Thread.sleep(10);
                    continue;
                }
                ImportBillData first = queue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                List<ImportBillData> batch = new ArrayList<>();
                batch.add(first);
                queue.drainTo(batch, getBatchImportSize() - 1);
                logger.setTotal(logger.getTotal() + batch.size());
                int size = batch.size();
                int failedBefore = logger.getFailed();
                int startIndex = first.getStartIndex();
                try {
                    saveBatch(batch, logger);
                } catch (RuntimeException e) {
                    // the plug-in's refusal of the batch (an exception of its beforeSave or save) fails its bills, logged at the first;
                    // each counted once, those the plug-in failed itself before it threw among them
                    logger.log(startIndex, e).setFailed(failedBefore + size);
                }
            }
            total += logger.getTotal();
            failed += logger.getFailed();
        }
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("complete", Boolean.TRUE);
        result.put("info", ctx.getUrlLoggers());
        kd.bos.data.ImportLogHelper.logAll(ctx.getLogId(), com.alibaba.fastjson.JSON.toJSONString(result), total, failed);
        ctx.feedbackProgress(100, null, null);
    }

    /** beforeSave, then save of a batch; each failed bill of the save's result is logged with its own message at its row. */
    private void saveBatch(List<ImportBillData> batch, ImportLogger logger) {
        beforeSave(batch, logger);
        if (!batch.isEmpty()) {
            ApiResult result = save(batch, logger);
            if (result != null && !result.getSuccess() && result.getData() instanceof List) {
                // The bill results: each failed bill logged with its own message at its row.
                for (Object bill : (List<?>) result.getData()) {
                    Map<?, ?> billResult = (Map<?, ?>) bill;
                    if (Boolean.FALSE.equals(billResult.get("success"))) {
                        Object index = billResult.get("index");
                        logger.log(index instanceof Number ? ((Number) index).intValue() : batch.get(0).getStartIndex(),
                                String.valueOf(billResult.get("message"))).fail();
                    }
                }
            } else if (result != null && !result.getSuccess()) {
                logger.log(batch.get(0).getStartIndex(), result.getMessage()).fail();
            }
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves each bill as a new entity of the import's form, with the bill's values as its fields. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getBillFormId());
            for (Map.Entry<String, Object> value : bill.getData().entrySet()) {
                object.set(value.getKey(), value.getValue());
            }
            objects.add(object);
        }
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        return ApiResult.success(objects.size());
    }
}
