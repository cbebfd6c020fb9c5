/*
 * Background task that tracks a batch of scheme execution records and reports progress. Every 5
 * seconds it counts how many of the ids in the "logSet" parameter have a collect status of
 * success, fail or complete. It reports that count as a percentage of the batch. It stops at 100
 * percent, or once 60 seconds have passed, in which case it sends a custom "msg" saying the work
 * continues in the background.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class SubmitIntegrateTask extends AbstractTask {

    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,SubmitIntegrateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        //表头异步任务监听进度
        String reportMultiExportTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMultiExportTask_0", "fi-bcm-formplugin", new Object[0]);
        String timeoutMsg = ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]);

        this.feedbackProgress(0, reportMultiExportTask_0, null);
        // logSet must be a List of execution record ids. An empty list gives 0/0, which is NaN,
        // and NaN converts to progress 0, so only the timeout ends the loop.
        List<Long> logSet = (List<Long>) params.get("logSet");
        QFilter idQf = new QFilter("id", "in", logSet);
        // Statuses are compared as strings of the enum values.
        QFilter statusQf = new QFilter("collectstatus", "in", new String[]{CollectStatusEnum.SUCCESS.getValue()+"",CollectStatusEnum.FAIL.getValue()+"",CollectStatusEnum.COMPLETE.getValue()+""});
        QFilter[] qFilters = {idQf,statusQf};
        //任务开始时间
        Long startTime = System.currentTimeMillis();
        //任务查询，频率5秒一次
        while (true){
            try {
                // Sleeping comes first, so the first check happens after 5 seconds. An interrupt
                // is rethrown as a RuntimeException.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            DynamicObjectCollection exeObj = QueryServiceHelper.query("bcm_isschemeexecuterec", "id", qFilters);
            // For example, 3 finished out of 4 gives 75.
            Double v = Double.parseDouble(exeObj.size()+"") / Double.parseDouble(logSet.size()+"") * 100;
            int vInt = v.intValue();
            this.feedbackProgress(vInt, reportMultiExportTask_0, null);
            if (vInt>=100){
                break;
            }
            //等待时间超过阈值
            if ((System.currentTimeMillis() - startTime) > 60000) {

                Map<String, Object> customData = new HashMap(16);
                customData.put("msg", timeoutMsg);
                this.feedbackCustomdata(customData);
                break;
            }
        }
    }
}
