/*
 * Fills the home-page summary of the current user's tasks and opens task lists when a summary link
 * is clicked. afterCreateNewData builds the same task tree as the list plugin, counts it into a
 * Counter and writes the figures into labels. It then stores a parent page id in the page cache.
 * click passes a status filter as a custom parameter and opens the target form through
 * showListView, which reads that id back.
 */
package kd.fi.bcm.formplugin.task;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;

public class MyTaskHomePlugin extends AbstractFormPlugin implements BCMBaseFunction {
	
	private static final String STATUS = "status";

	@Override
	public void initialize() {
		super.initialize();
		// Registers the controls whose clicks reach click. Only pending, done and all open a form
		// there; the other keys fall to default.
		this.addClickListeners("pending","done","all","overnum","duenum");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String userId = RequestContext.get().getUserId();
		Counter count = new Counter();
		TaskTreeBulider builder = new TaskTreeBulider();
		TaskTreeNode root = builder.initTree(userId, true, true, true, true, true,
				ModelUtil.queryApp(this.getView()));
		// With no tree the Counter stays at zero, so every label shows 0. Status is set on the
		// nodes before countNumber, the same order refreshMyTask uses.
		if (root != null) {
			TreeNode virtualRoot = root.toTreeNode();
			MyTaskTreeUtil.setTreeNodeStatus(virtualRoot);
			MyTaskTreeUtil.countNumber(virtualRoot, count);
		}
		// Pending shows undone tasks, and all shows done plus undone. The pending and all report
		// lines add overdue and not-overdue report counts, so coming-overdue reports are not added
		// on top.
		String text1 = String.format(ResManager.loadKDString("其中超期%1$s条，即将到期%2$s条。", "MyTaskHomePlugin_0", "fi-bcm-formplugin", new Object[0]), count.getTaskHasOverdue(), count.getTaskComingOverdue());
		((Label) this.getControl("pendingnum")).setText(count.getTaskUndone() + "");
		((Label) this.getControl("donenum")).setText(count.getTaskDone() + "");
		((Label) this.getControl("allnum")).setText(count.getTaskDone() + count.getTaskUndone() + "");
		((Label) this.getControl("overnum")).setText(text1);
		((Label) this.getControl("pendingreportnum"))
				.setText(String.format(ResManager.loadKDString("包含报表%1$s条。", "MyTaskHomePlugin_1", "fi-bcm-formplugin", new Object[0]), count.getReportHasOverdue() + count.getReportUnOverdue()));
		((Label) this.getControl("donereportnum"))
				.setText(String.format(ResManager.loadKDString("包含报表%1$s条。", "MyTaskHomePlugin_1", "fi-bcm-formplugin", new Object[0]), count.getReportDone()));
		((Label) this.getControl("allreportnum")).setText(String.format(
				ResManager.loadKDString("包含报表%1$s条。", "MyTaskHomePlugin_1", "fi-bcm-formplugin", new Object[0]), count.getReportDone() + count.getReportHasOverdue() + count.getReportUnOverdue()));
		// Uses the parent view's page id, or a new global id when the form has no parent view.
		// showListView reads it back to open the target form under that page.
		String parentPage = ( this.getView().getParentView() == null ) ? (DB.genGlobalLongId() + "") : this.getView().getParentView().getPageId();
		this.getPageCache().put("appPageId", parentPage);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		FormShowParameter param = new FormShowParameter();
		// pending opens bcm_executetask with the unoverdue filter; done and all open bcm_mytask
		// with their own status value.
		switch (key) {
		case "pending":
			param.setCustomParam(STATUS, "unoverdue");
			showListView("bcm_executetask", param);
			break;
		case "done":
			param.setCustomParam(STATUS, "done");
			showListView("bcm_mytask", param);
			break;
		case "all":
			param.setCustomParam(STATUS,"all");
			showListView("bcm_mytask",param);
			break;
		default:
			break;
		}
	}

	private void showListView(String formid, FormShowParameter param) {
		PageParamModel pageModel = new PageParamModel(getView(), true, getPageCache().get("appPageId"), formid,
				param);

		OpenMenuPageUtil.showFormViewByParam(pageModel);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Pre-open handling is delegated to bcmPreOpen from BCMBaseFunction, which reaches this
		// instance through getPlugin.
		bcmPreOpen(e);
	}
	
	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}
}
