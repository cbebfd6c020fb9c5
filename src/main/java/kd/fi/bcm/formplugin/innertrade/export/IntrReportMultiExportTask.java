/*
 * Runs as a scheduled background job that rebuilds an intra-trade export service from the
 * serialized string under the "service" parameter and runs its export. The service's progress is
 * relayed to the job's progress feedback. Each resulting URL and file name becomes a saved
 * bcm_exporturllist row. Every row carries the shared creation time, the user, the model and any
 * error text. The URL set is then sent back as custom data.
 */
package kd.fi.bcm.formplugin.innertrade.export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description：导出作业
 */
public class IntrReportMultiExportTask extends AbstractTask {

    private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportMultiExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.startWatch();
        // The holder starts empty so the service can be set inside the try block and still be read
        // by the row loop below. That loop only has entries to process once a service was
        // deserialized and returned files.
        Recorder<IntrReportMultiExportService> serviceRecord = new Recorder<>(null);

        String startMessage = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMultiExportTask_0",
                "fi-bcm-formplugin", new Object[0]);
        feedbackProgress(0, startMessage, null);

        // Maps each file URL to its file name. It stays empty when no "service" parameter is given
        // or when the export fails before returning.
        Map<String, String> data = new HashMap<>(16);
        String message = "";
        Date now = TimeServiceHelper.now();
        try {
            if (isStop()) {
                stop();
            }
            if (map.containsKey("service")) {
                String serviceStr = (String) map.get("service");
                serviceRecord.setRecord(ObjectSerialUtil.deSerializedBytes(serviceStr));

                // Progress from the service is reported with the same start message, so only the
                // percentage changes between updates.
                serviceRecord.getRecord().setTaskConsumer((progress) -> feedbackProgress(progress, startMessage, null));

                // When packing, the per-file map returned by doExportExcels is dropped and only
                // the entries from zipFiles are kept. Otherwise the per-file map is used as is.
                if (serviceRecord.getRecord().isPackDownload()) {
                    serviceRecord.getRecord().doExportExcels();
                    data.putAll(serviceRecord.getRecord().zipFiles());
                } else {
                    data = serviceRecord.getRecord().doExportExcels();
                }

            }
        } catch (Exception e) {
            // Failures are not rethrown. The error text goes into every saved row's log and into
            // the result's message, while "success" stays "true".
            message = ThrowableHelper.toString(e);
            log.error(e);
        }

        List<DynamicObject> urlDys = new ArrayList(16);
        SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");
        for (Map.Entry<String, String> kv : data.entrySet()) {
            DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
            urlDy.set("url", kv.getKey());
            urlDy.set("filename", addTimeStamp(sdfss, kv.getValue()));
            urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
            // One time value, taken before the export ran, is shared by every row's create and
            // modify dates.
            urlDy.set("createdate", now);
            urlDy.set("modifydate", now);
            urlDy.set("type", ExportPageSourceEnum.INTR.getIndex());
            urlDy.set("log", message);
            urlDy.set("model", serviceRecord.getRecord().getModelId());

            urlDys.add(urlDy);
        }

        SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));

        Set<String> urls = data.keySet();
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        result.put("data", urls);
        result.put("message", message);

        log.infoEnd("内部交易导出文件路径：" + String.join(",", urls));
        feedbackCustomdata(result);

    }

    /**
     * Inserts an underscore and the current time before the last dot, so "report.xlsx" becomes
     * "report_" plus the yyyyMMddHHmmss stamp plus ".xlsx". The stamp is taken on each call, not
     * from the job's start time.
     */
    private String addTimeStamp(SimpleDateFormat sdfss, String fileName) {
        String name = StringUtils.substringBeforeLast(fileName, ".");
        String ext = StringUtils.substringAfterLast(fileName, ".");

        return name + "_" + sdfss.format(new Date()) + "." + ext;
    }

}
