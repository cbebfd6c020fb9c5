/*
 * Handles a click on a scheduled task entry. If the task has ended, it clears the task and shows a
 * follow-up for the two task classes it knows. Otherwise it reopens the modal task progress form
 * on the page that started the task. The progress form receives the serialized job info and the
 * task id, and its page id is kept on this plugin.
 */
package kd.fi.bcm.formplugin.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class CheckTaskClickPlugin extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = this.queryTask();
		IFormView parentView = getParentView();
		// Finished tasks are cleared; the follow-up depends on the task class name, and any other
		// class gets no message.
		if (taskInfo.isTaskEnd()) { 
			e.setClearTask(true);
			String taskClassname = this.getJobFormInfo().getJobInfo().getTaskClassname();
			// Check task results go to CheckHelper, while the detail export only tells the user to
			// look for the downloaded file in the browser.
			if ("kd.fi.bcm.business.check.task.ActionCheckTask".equals(taskClassname)) {
				CheckHelper.handleCheckResult(getMainView(), taskInfo);
			}else if (CheckDetailExportTask.class.getName().equals(taskClassname)) {
				getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在浏览器查看下载的文件。",
						"CheckMainPagePlugin_89", "fi-bcm-formplugin", new Object[0]));
			}
		} else if (parentView == null) {
			getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "CheckMainPagePlugin_90", "fi-bcm-formplugin", new Object[0]));
		} else
			showProgressForm(parentView);
	}

	/**
	 * 显示进度界面
	 */
	private void showProgressForm(IFormView view) {
		// Guards against opening a second progress form for the same task.
		if (!isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("sch_taskprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			if (!StringUtils.isBlank(this.getJobFormInfo().getCaption()))
				showParameter.setCaption(this.getJobFormInfo().getCaption());
			showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
			// Job info travels as JSON under sch_clientjobinfo, together with the app id and task
			// id, so the progress form can follow this task.
			String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
			showParameter.getCustomParams().put("sch_taskid", getTaskId());
			showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
			view.showForm(showParameter);
			// The form is shown on the parent view, so that view's actions are sent through the
			// main view that received the click.
			getMainView().sendFormAction(view);
			setProgressPageId(showParameter.getPageId());
		}
	}


}
