// Stand-in for the host platform: the base of a plug-in that handles clicks on a background task of the user.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private TaskInfo taskInfo;
    private IFormView mainView;
    private String progressPageId;

    /** Set by the task list before it sends a click. */
    public void initialize(JobFormInfo jobFormInfo, TaskInfo taskInfo, IFormView mainView) {
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
        this.taskId = taskInfo == null ? null : taskInfo.getId();
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public void itemClick(ItemClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The page that started the task; null when it is closed. */
    public IFormView getParentView() {
        if (mainView == null || jobFormInfo == null || jobFormInfo.getParentPageId() == null) {
            return null;
        }
        return mainView.getView(jobFormInfo.getParentPageId());
    }

    public boolean isExistProgressForm() {
        IFormView parent = getParentView();
        return progressPageId != null && parent != null && parent.getView(progressPageId) != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
