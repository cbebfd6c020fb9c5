/*
 * On execute, submits a background BIZ job that runs ReportMultiExportTask, then lets the normal
 * operation proceed. The job parameters carry the export service that the form stored in its page
 * cache. The job form's close callback returns to ReportMultiExportPlugin.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;

/**
 * 报表批量导出操作，提交后台导出任务
 */
public class ReportExportOp extends DefaultDynamicFormOperate {
    @Override
    public OperationResult execute() {
        dispatch();
        return super.execute();
    }

    private void dispatch() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("cm");
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setName("report_multiexport");
        // A new random id per dispatch, so repeated executions create separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.ReportMultiExportTask");
        Map<String, Object> params = new HashMap<>();
        params.put("time",100);
        // Reads the value the form put in its page cache under "exportservice"; the task receives
        // it as "service".
        params.put("service", getView().getPageCache().get("exportservice"));
        jobInfo.setParams(params);
        // When the job form closes, the "taskcloseback" action is raised on
        // ReportMultiExportPlugin.
        CloseCallBack closeCallBack = new CloseCallBack("kd.fi.bcm.formplugin.report.ReportMultiExportPlugin", "taskcloseback");
        JobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    @Override
    protected OperationResult invokeOperation() {

        return super.invokeOperation();
    }
}
