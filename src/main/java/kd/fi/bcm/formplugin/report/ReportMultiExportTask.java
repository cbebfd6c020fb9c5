/*
 * Runs a background job that rebuilds a serialized multi-report export service from the job
 * parameters and has it write spreadsheet files. Those files are zipped into one package when
 * isPackDownload is set, and replaced by zipped INI or XML output when isJQExport is set. Progress
 * goes back to the client through a consumer handed to the service, and that consumer also stops
 * the job when a stop is requested. Before exporting, a job with more reports than the configured
 * exportReport_Max claims a shared cache key, and other large jobs wait until it is released.
 * Except for print services, each resulting URL is saved as a bcm_exporturllist record, and at the
 * end the job clears the key if it still holds this job's id.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 多维报表多页中文件导出任务
 */
public class ReportMultiExportTask extends AbstractTask {

	protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException{
		// Holds the report count so that, on failure, the service's completed-sheet counter can be
		// set to it; for example, 12 reports gives a counter of 12.
		Recorder<Integer> times = new Recorder<Integer>(0);
		// Stays null until the "service" parameter is deserialized, and the catch block uses that
		// null to choose the early failure result.
		Recorder<ReportMultiExportService> serviceRecord = new Recorder<ReportMultiExportService>(null);
		String reportMultiExportTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务","ReportMultiExportTask_0","fi-bcm-formplugin", new Object[0]);
		
		// Progress 0 is sent before any work so the client sees that the task has started.
		feedbackProgress(0, reportMultiExportTask_0, null);
		List<String> data = new ArrayList<>(16);
		String message="";
		Date beginTime = TimeServiceHelper.now();
		try {
			if (isStop()) {
				stop();
			}
			if (params.containsKey("service")) {
				String serviceStr = (String) params.get("service");
				serviceRecord.setRecord((ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
				// 进度回调，任务被终止时结束任务
				Consumer<Integer> fillback_consumer = p -> {
                    // Each progress report from the service also serves as a stop check; on a stop
                    // it first sends 100 so the client's progress closes.
                    if (isStop()) {
                        feedbackProgress(100, reportMultiExportTask_0,null);
                        stop();
                    } else {
                        feedbackProgress(p, reportMultiExportTask_0, null);
                    }
                };
				serviceRecord.getRecord().setTaskConsumer(fillback_consumer);
				serviceRecord.getRecord().initService();
				// Runs after initService because the wait decision needs the size of
				// tempReportInfo.
				waitForBigTaskBefore(serviceRecord);
				times.setRecord(serviceRecord.getRecord().tempReportInfo.getSize());
				if (serviceRecord.getRecord().isPackDownload) {
					// The list that doEport_Excels returns is dropped here, and only the single
					// zip URL built from fileNm2UrlMap is kept.
					serviceRecord.getRecord().doExport_Excels();
					data.add(serviceRecord.getRecord().zipFile("", serviceRecord.getRecord().fileNm2UrlMap));
				} else {
					//生成多个xls并保存到缓存中 并拼装url以list形式返回
					data = serviceRecord.getRecord().doExport_Excels();
				}

				// Each of the INI and XML steps replaces data with the zipFiles result, so when
				// both flags are set only the list from the XML step remains.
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
		}
		catch (Exception e) {
			// A failure before the service exists sends success "false" and returns early, so no
			// URL records are saved.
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
			// An unsupported-spread cause gives its own message; any other failure but a stop its
			// trace, so the client reports the export as failed.
			if (e.getCause() instanceof UnSupportSpreadJsonException) {
				message = e.getCause().getMessage();
			} else if (!isStop()) {
				message = ThrowableHelper.toString(e);
			}
			log.error(e);
		}
		// 存储下载链接
		if (!(serviceRecord.getRecord() instanceof NewReportMultiPrintService)) {
			List<DynamicObject> urlDys = new ArrayList<>(16);
			HashMap<String, String> fileNameMap = serviceRecord.getRecord().getFileNm2UrlMap();
			for (String url : data) {
				DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
				urlDy.set("url", url);
				if (!serviceRecord.getRecord().isPackDownload && !serviceRecord.getRecord().isJQExport) {
					if (getKey(fileNameMap,url) != null) {
						// The file name is the fileNameMap key whose value is this URL, with a
						// time suffix inserted before its first dot; for example "a.xls" becomes
						// "a_<yyyy>_<MM>_<dd>_<mm>_<ss>.xls".
						urlDy.set("filename", StringUtils.replaceOnce(getKey(fileNameMap,url), ".", DateTimeUtils.format(new Date(), "_yyyy_MM_dd_mm_ss") + "."));
					} else {
						urlDy.set("filename", getKey(fileNameMap,url));
					}
				} else {
					// Packed and isJQExport results give every URL the zip file name plus ".zip".
					urlDy.set("filename", serviceRecord.getRecord().getZipFileName() + ".zip");
				}
				urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
				// createdate records when the task started and modifydate records when the record
				// was saved; log stays empty unless a failure was caught.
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
		// Once the service exists, "true" is sent even after a caught failure, and the failure
		// text travels in message.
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
		try {
			// Releases the large-export slot only when the cached id matches this job's id, so the
			// next waiting job can go ahead; errors here are only logged, because the result has
			// already been sent.
			String taskIdKey = (String) GlobalCacheServiceHelper.getCommonCache().getIfPresent("exportReport_Max");
			String jobid ="";
			// The job id can be read only from an AbstractJobHandler; otherwise it stays empty and
			// the key is left untouched.
			if (this.getMessageHandler() instanceof AbstractJobHandler) {
				jobid = ((AbstractJobHandler) this.getMessageHandler()).convertMessage(new MessageInfo()).getId();
			}
			if (taskIdKey != null && taskIdKey.equals(jobid)) {
				GlobalCacheServiceHelper.getCommonCache().invalidateByKey("exportReport_Max");
			}
		} catch (Exception e) {
			log.error("multiexporttask_end"+e);
		}
	}

	/**
	 * Does nothing when exportReport_Max is not configured. Otherwise a job over the limit puts
	 * its own id into the key if the key is absent. A pool thread then polls every 3 seconds while
	 * the key holds another job's id, and the caller blocks on the latch until that thread counts
	 * down.
	 */
	private void waitForBigTaskBefore(Recorder<ReportMultiExportService> serviceRecord) {
		String maxStr = ConfigServiceHelper.getStringParamNoModel("exportReport_Max");
		if(StringUtils.isNotEmpty(maxStr)){
			int maxValue = Integer.parseInt(maxStr);
			String jobid = ((RealtimeJobHandler) this.getMessageHandler()).convertMessage(new MessageInfo()).getId();
			if (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue) {
				GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", ()->jobid);
			}
			CountDownLatch latch = new CountDownLatch(1);
			ThreadPoolService.runInReportExportThread2(() -> {
				try{
					boolean isHasRunning = true;
					while (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue && isHasRunning) {
						String taskIdKey = GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () ->jobid);
						// Waiting ends when the key is empty or already holds this job's id.
						if (StringUtils.isEmpty(taskIdKey) || jobid.equals(taskIdKey)) {
							isHasRunning = false;
							break;
						}
						if (isHasRunning) {
							ThreadCache.remove("local-cache");
							Thread.sleep(3000);
							GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () ->jobid);
						}
					}
					if (!isHasRunning) {
						latch.countDown();
					}

					// Jobs at or below the limit count down at once without polling; a second
					// countDown on the latch has no effect once it reaches zero.
					if (serviceRecord.getRecord().tempReportInfo.getSize() <= maxValue) {
						latch.countDown();
						return;
					}
				}catch (InterruptedException e1) {
					log.error(e1);
				}
			});
			if (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue) {
				GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () ->jobid);
			}
			try {
				latch.await();
			} catch (Exception e) {
				log.error(e);
			}
		}
	}
	@Override
	protected boolean isStop() {
		return super.isStop();
	}

	@Override
	public void stop() throws KDException{
		super.stop();
	}

	@Override
	protected void checkIsStop() {
		super.checkIsStop();
	}

	/**
	 * Reverse lookup that scans every entry and returns the key of the last entry, in iteration
	 * order, whose value equals the given value, or "" when none matches.
	 */
	public static String getKey(HashMap<String, String> map, String value) {
		String mapKey = "";
		for (Map.Entry<String, String>entry: map.entrySet()) {
			if(entry.getValue().equals(value))
				mapKey = entry.getKey();
		}
		return mapKey;
	}
}
