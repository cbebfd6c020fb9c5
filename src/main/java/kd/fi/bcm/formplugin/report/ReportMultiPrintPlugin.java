/*
 * Adapts the multi-report export form for printing by hiding the pack-download and float-display
 * options and supplying a print service along with the name of the background task class. Each
 * report returned from the job is turned into a PDF that the client then downloads. downloadFile
 * does nothing here, so output reaches the client through refreshSpread.
 */
package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.spread.util.SpreadUtils;

/**
 * 多维报表多页打印实现逻辑
 */
public class ReportMultiPrintPlugin extends ReportMultiExportPlugin {

    private static NumberFormat format = NumberFormat.getInstance();
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportMultiPrintPlugin.class);
    static {
        //允许分组所用逗号
        format.setGroupingUsed(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //隐藏打包下载和浮动显示
        getView().setVisible(false, "pack_download", "floatdisplay");
    }

    @Override
    public NewReportMultiPrintService getTaskComsumerService() {
        return new NewReportMultiPrintService();
    }

    @Override
    public String getTaskClassName() {
        // ReportMultiExportTask runs this job, and because it receives a
        // NewReportMultiPrintService it saves no URL records.
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    @Override
    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {

    }

    /**
     * 将返回的报表内容转换为pdf并下发下载
     */
    @Override
    public void refreshSpread(String msg, byte[] result) {
        // The returned bytes are read as UTF-8 spread JSON, converted to PDF bytes and stored in
        // the temp file cache as msg + ".pdf" with a timeout of 100.
        InputStream excelStream = new ByteArrayInputStream(result);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String json = SpreadUtils.getStrFromInsByCode(excelStream, StandardCharsets.UTF_8);
        ByteArrayOutputStream out = null;
        String pdfURL = "";
        try {
            out = SpreadUtils.getByteArrayOutputStream(json);
            pdfURL = cache.saveAsUrl(msg + ".pdf", out.toByteArray(), 100);
        } catch (Exception e) {
            // On failure an error notification is shown and the method returns before the download
            // action is added.
            logger.error(e);
            getView().showErrorNotification(ResManager.loadKDString("打印失败。", "ReportMultiPrintPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        } finally {
            // Both streams are closed whether or not the conversion succeeded, and close errors
            // are only logged.
            try {
                if (null != out) {
                    out.close();
                }
                if (null != excelStream) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        // Reached only after a successful save, so the client downloads the PDF URL.
        this.getView().getService(IClientViewProxy.class).addAction("download", pdfURL);
    }
}
