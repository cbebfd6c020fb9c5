/*
 * Handles a click on a background task entry. After the base handling it queries the task. If the
 * task has ended, it marks the task to be cleared and only shows a message. If the view that
 * started the task is gone, it shows a different message. Otherwise it opens the progress form
 * modally on that parent view, passing the job form info, its app id and the task id as custom
 * parameters, and records the new form's page id.
 */
package kd.fi.bcm.formplugin.report;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

import org.apache.commons.lang3.StringUtils;

public class ReportExportTaskClickPlugin extends AbstractTaskClick {
	@Override
	public void click(ClickEventArgs e) {
		super.click(e);
		TaskInfo taskInfo = queryTask();
		IFormView parentView = this.getParentView();
		// 父view已经被前台关闭，则不显示
		if (taskInfo.isTaskEnd()) {
			e.setClearTask(true);
			getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面。", "ReportExportTaskClickPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (parentView == null) {
			getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "ReportExportTaskClickPlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 显示进度窗口
		this.showProgressForm(parentView);
	}

	@Override
	public void itemClick(ItemClickEventArgs e) {
		// Only the base handling runs for item clicks.
		super.itemClick(e);

	}


	/*
	 * 显示进度窗口
	 */
	private void showProgressForm(IFormView view) {
		// 如果已经存在
		if (this.isExistProgressForm()) {
			// Returns early when isExistProgressForm reports an existing progress form, so no new
			// form is opened.
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
			showParameter.setCaption(this.getJobFormInfo().getCaption());
		}
		// 设置参数
		showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
		// The whole job form info is serialized to JSON so it can travel as a string custom
		// parameter.
		String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
		showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());

		view.showForm(showParameter);
		getMainView().sendFormAction(view);	//通知main主页面， 本界面的html代码

		// The page id is read after showForm so it is the id of the form just opened.
		this.setProgressPageId(showParameter.getPageId());
	}

}
