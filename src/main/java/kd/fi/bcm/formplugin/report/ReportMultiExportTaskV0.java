/*
 * Runs a background job that deserializes a multi-report export service from the "service"
 * parameter, initializes it and attaches a progress consumer. The service then exports
 * spreadsheets, zipping them when isPackDownload is set, and when isJQExport is set the output is
 * replaced by zipped INI or XML files. In this file a stop is checked only once, before
 * deserialization, and progress callbacks just forward the percentage. URLs are saved as
 * bcm_exporturllist records only for NewReportMultiExportServiceV0 services, and the result map is
 * then sent to the client.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多维报表多页导出任务
 */
public class ReportMultiExportTaskV0 extends AbstractTask {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTaskV0.class);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Holds the report count, which the catch block writes into the service's completed-sheet
        // counter.
        Recorder<Integer> times = new Recorder<>(0);
        Recorder<ReportMultiExportServiceV0> serviceRecord = new Recorder<>(null);

        String reportMultiExportTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMultiExportTask_0", "fi-bcm-formplugin", new Object[0]);
        feedbackProgress(0, reportMultiExportTask_0, null);
        List<String> data = new ArrayList<>(16);
        String message = "";
        Date beginTime = TimeServiceHelper.now();
        try {
            if (isStop()) {
                stop();
            }
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                // The service comes in as a serialized string under the "service" key; the record
                // stays null if deserialization fails.
                serviceRecord.setRecord((ReportMultiExportServiceV0) ObjectSerialUtil.deSerializedBytes(serviceStr));

                serviceRecord.getRecord().initService();
                times.setRecord(serviceRecord.getRecord().tempReportInfo.getSize());

                // Forwards the service's percentage unchanged, with no stop check.
                Consumer<Integer> fillback_consumer = p -> feedbackProgress(p, reportMultiExportTask_0, null);
                serviceRecord.getRecord().setTaskConsumer(fillback_consumer);

                if (serviceRecord.getRecord().isPackDownload) {
                    serviceRecord.getRecord().doExport_Excels();
                    // Pack download keeps the zipFiles list instead of the individual spreadsheet
                    // URLs.
                    data.addAll(serviceRecord.getRecord().zipFiles(""));
                } else {
                    //生成多个xls并保存到缓存中 并拼装url以list形式返回
                    data = serviceRecord.getRecord().doExport_Excels();
                }

                // The XML step runs after the INI step and replaces its list, so with both flags
                // set only the XML zip list remains.
                if (serviceRecord.getRecord().isJQExport) {
                    if (serviceRecord.getRecord().isExportINI) {
                        serviceRecord.getRecord().doMultiExport_IniFile();
                        data.clear();
                        data.addAll(serviceRecord.getRecord().zipFiles(""));
                    }

                    if (serviceRecord.getRecord().isExportXml) {
                        serviceRecord.getRecord().doExport_Xml();
                        data.clear();
                        data.addAll(serviceRecord.getRecord().zipFiles(""));
                    }
                }
            }
        } catch (Exception e) {
            // A failure before the service exists sends success "false" and returns without saving
            // anything.
            if (serviceRecord.getRecord() == null) {
                log.error(e);
                Map<String, Object> failResult = new HashMap<>();
                failResult.put("success", "false");
                failResult.put("data", data);
                failResult.put("message", message);
                feedbackCustomdata(failResult);
                return;
            }
            // 异常结束后完成
            serviceRecord.getRecord().setCompleteSheet(new AtomicInteger(times.getRecord()));
            // Any other failure, a stop included, is reported as the full exception text.
            if (e.getCause() instanceof UnSupportSpreadJsonException) {
                message = e.getCause().getMessage();
            } else {
                message = ThrowableHelper.toString(e);
            }
            log.error(e);
        }

        // Only NewReportMultiExportServiceV0 instances store their download links.
        if (serviceRecord.getRecord() instanceof NewReportMultiExportServiceV0) {
            // 存储下载链接
            List<DynamicObject> urlDys = new ArrayList<>(16);
            HashMap<String, String> fileNameMap = serviceRecord.getRecord().getFileNm2UrlMap();
            for (String url : data) {
                DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
                urlDy.set("url", url);
                if (!serviceRecord.getRecord().isPackDownload && !serviceRecord.getRecord().isJQExport) {
                    if (getKey(fileNameMap, url) != null) {
                        // The file name is the key whose value is this URL, with a time suffix
                        // before its first dot, so "a.xls" becomes
                        // "a_<yyyy>_<MM>_<dd>_<mm>_<ss>.xls".
                        urlDy.set("filename", StringUtils.replaceOnce(getKey(fileNameMap, url), ".", DateTimeUtils.format(new Date(), "_yyyy_MM_dd_mm_ss") + "."));
                    } else {
                        urlDy.set("filename", getKey(fileNameMap, url));
                    }
                } else {
                    // Packed and isJQExport results name every record after the zip file.
                    urlDy.set("filename", serviceRecord.getRecord().getZipFileName() + ".zip");
                }
                urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                urlDy.set("createdate", beginTime);
                urlDy.set("modifydate", TimeServiceHelper.now());
                urlDy.set("type", Integer.toString(serviceRecord.getRecord().getPageSourceEnum().getIndex()));
                urlDy.set("log", message);
                urlDy.set("model", serviceRecord.getRecord().getModelId());
                urlDys.add(urlDy);
            }
            SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));
        }

        Map<String, Object> result = new HashMap<>();
        // "true" is sent even after a caught failure, and the failure text goes in message.
        result.put("success", "true");// 表示后台执行成功
        result.put("data", data);// 结果集合
        result.put("message", message);
        result.put("fileNm2OrgMap", serviceRecord.getRecord().fileNm2OrgMap);// 文件名称与组织长名称映射
        result.put("zipName", serviceRecord.getRecord().getZipFileName());
        result.put("fileList", serviceRecord.getRecord().getFileList().stream().collect(Collectors.joining(",")));
        result.put("noEffOrgs", serviceRecord.getRecord().getNoEffectiveOrg().stream().collect(Collectors.joining(",")));
        // 回调客户端处理
        log.warn("multiexport---------task----------" + String.join(",", data) + TimeServiceHelper.now());
        feedbackCustomdata(result);
    }

    /**
     * Scans all entries and returns the key of the last one, in iteration order, whose value
     * matches, or "" when none does.
     */
    public static String getKey(HashMap<String, String> map, String value) {
        String mapKey = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                mapKey = entry.getKey();
            }
        }
        return mapKey;
    }
}
