/*
 * Runs as a background scheduled task that builds the detail reconciliation workbook, writes it to
 * a downloadable file and reports the outcome as custom data. Parameters from the params map go to
 * a CheckDetailExport, which reports progress through a callback into this task. initService runs
 * before exportDetail. On success or failure, the task reports 100 percent and then sends a result
 * map holding success, fileUrl and message.
 */
package kd.fi.bcm.formplugin.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CheckDetailExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(CheckDetailExportTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Both strings come from ResManager, so they follow the user's language, and the loading
        // message is reused for every progress update.
        String FILE_NAME = ResManager.loadKDString("明细对账报告.xlsx", "CheckDetailExportTask_1", "fi-bcm-formplugin", new Object[0]);
        String LOADING_MESSAGE = ResManager.loadKDString("正在导出，请稍后。", "CheckDetailExportTask_0", "fi-bcm-formplugin", new Object[0]);
        feedbackProgress(0, LOADING_MESSAGE, null);
        String fileUrl = null;
        String message = null;
        SXSSFWorkbook wb = null;
        // Starts true and is cleared only in the catch block, so it is false exactly when a step
        // inside the try threw.
        Boolean success = true;
        try {
            // The stop request is checked only here, before any parameter is read or any data is
            // queried.
            if (isStop()) {
                this.stop();
            }
            // These casts expect the caller to have stored each key with exactly this type; a
            // mismatch throws ClassCastException, which the catch turns into a failed result.
            Long modelId = (Long) params.get("modelId");
            List<Long> ids = (List<Long>) params.get("ids");
            String createType = (String) params.get("createType");
            String showStyle = (String) params.get("showStyle");
            Integer userScale = (Integer) params.get("userScale");
            // The lambda lets the exporter push intermediate percentages through this task's
            // progress channel.
            CheckDetailExport export = new CheckDetailExport(modelId,
                    ids, createType, showStyle, userScale, (i) -> feedbackProgress(i, LOADING_MESSAGE, null));
            export.initService();
            fileUrl = ExportUtil.writeFile(export.exportDetail(), FILE_NAME);
        } catch (Exception e) {
            message = ThrowableHelper.toString(e);
            success = false;
            log.error(e);
        } finally {
            // Runs in finally, so the progress display ends at 100 whether the export worked or
            // not.
            feedbackProgress(100, LOADING_MESSAGE, null);
        }
        // On failure fileUrl stays null and message holds the exception text; on success message
        // stays null.
        Map<String, Object> result = new HashMap(3);
        result.put("success", success);
        result.put("fileUrl", fileUrl);
        result.put("message", message);
        feedbackCustomdata(result);


    }
}
