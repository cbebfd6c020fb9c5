// Stand-in for the host platform: dispatches a job from a page and reports its end back to the page.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

/**
 * Runs the job's task to its end, then opens the task progress form ("sch_taskprogress") on the view
 * with the job's close callback and closes it returning {"taskinfo": TaskInfo as JSON}, as the
 * platform's progress form does when its task ends; the page's plug-in gets it in closedCallBack. A job with a
 * click class also stays in the user's background task list (BackgroundTaskList).
 */
public final class JobForm {
    public static final String PROGRESS_FORM = "sch_taskprogress";

    private JobForm() {
    }

    public static String dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // the schedule service keeps the job's parameters as JSON: its task gets them parsed back (an object as a map of its fields)
        jobInfo.setParams(JSON.parseObject(JSON.toJSONString(jobInfo.getParams())));
        JobFormInfo info = new JobFormInfo(jobInfo);
        info.setCloseCallBack(closeCallBack);
        info.setParentPageId(view == null ? null : view.getPageId());
        return dispatch(info, view);
    }

    /** Returns the id of the task that ran. */
    public static String dispatch(JobFormInfo info, IFormView view) {
        TaskInfo taskInfo = TaskRunner.run(info.getJobInfo());
        if (view != null && info.getClickClassName() != null) {
            BackgroundTaskList.add(info, taskInfo, view);
        }
        if (view != null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(PROGRESS_FORM);
            p.getOpenStyle().setShowType(ShowType.Modal);
            if (info.getCaption() != null) {
                p.setCaption(info.getCaption());
            }
            p.getCustomParams().put("sch_clientjobinfo", JSON.toJSONString(info));
            p.getCustomParams().put("sch_taskid", taskInfo.getId());
            p.setCloseCallBack(info.getCloseCallBack());
            view.showForm(p);
            IFormView progress = view.getView(p.getPageId());
            if (progress != null) {
                Map<String, Object> returnData = new HashMap<>();
                returnData.put("taskinfo", JSON.toJSONString(taskInfo));
                progress.returnDataToParent(returnData);
                progress.close();
            }
        }
        return taskInfo.getId();
    }
}
