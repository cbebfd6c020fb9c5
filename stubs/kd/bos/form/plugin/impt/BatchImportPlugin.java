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

public class BatchImportPlugin implements Runnable {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs = Collections.emptyList();
    protected MainEntityType mainEntityType;

    public BatchImportPlugin() {
    }

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs == null ? Collections.<String>emptyList() : startArgs;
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

    /** Runs the steps it was started with: "resolveExcel" and/or "importData". */
    @Override
    public void run() {
        for (String step : startArgs) {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else if ("importData".equals(step)) {
                try {
                    importData();
                } catch (RuntimeException | Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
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

    /** Takes the bills of each file in batches: beforeSave, then save; the failures go to the file's log. */
    protected void importData() throws Throwable {
        for (String url : ctx.getAllUrls()) {
            LinkedBlockingQueue<ImportBillData> queue = ctx.getDataQueue(url);
            ImportLogger logger = ctx.getLogger(url);
            List<ImportBillData> batch = new ArrayList<>();
            while (!queue.isEmpty()) {
                queue.drainTo(batch, getBatchImportSize());
                logger.setTotal(logger.getTotal() + batch.size());
                beforeSave(batch, logger);
                if (!batch.isEmpty()) {
                    ApiResult result = save(batch, logger);
                    if (result != null && !result.getSuccess()) {
                        logger.log(batch.get(0).getStartIndex(), result.getMessage()).fail();
                    }
                }
                batch = new ArrayList<>();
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
