/*
 * Shows the current user's pending, done and total task counts as clickable labels on a card, and
 * opens the matching task list when one is clicked. afterCreateNewData builds the user's task tree
 * with TaskTreeBulider, marks and counts it with MyTaskTreeUtil into a Counter, writes the numbers
 * to the labels and caches the parent view's page id. click later reads that cached id, so the
 * list opens under the parent page; the count step must therefore run before any click.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.task.Counter;
import kd.fi.bcm.formplugin.task.MyTaskTreeUtil;
import kd.fi.bcm.formplugin.tree.task.TaskTreeBulider;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;

/**
 * @desc 应用-任务卡片
 */
public class CardTaskPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // The three keys are both the label controls and the cases handled in click; a label not
        // registered here gets no click events.
        this.addClickListeners("pendingnum","donenum","allnum");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        inittasknum();
    }

    private void inittasknum() {
        boolean isTrue=true;
        String userId = RequestContext.get().getUserId();
        Map<String, Integer> map = new HashMap<String, Integer>();
        Counter count = new Counter();
        TaskTreeBulider builder = new TaskTreeBulider();
        // Every flag is passed as true, and the tree is built for the current user within the app
        // returned by ModelUtil.queryApp.
        TaskTreeNode root = builder.initTree(userId, isTrue, isTrue, isTrue, isTrue, isTrue, ModelUtil.queryApp(this.getView()));
        // When no tree is built, the Counter is read as it was created.
        if (root != null) {
            TreeNode virtualRoot = root.toTreeNode();
            MyTaskTreeUtil.setTreeNodeStatus(virtualRoot);
            // Statuses are set on the tree first, and counting then runs over that same marked
            // tree.
            MyTaskTreeUtil.countNumber(virtualRoot, count);
        }
        map.put("pendingnum", count.getTaskUndone());
        // All is derived as done plus undone; for example, 3 done and 5 pending show 8.
        map.put("allnum", count.getTaskDone() + count.getTaskUndone());
        map.put("donenum", count.getTaskDone());
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            ((Label)this.getControl(entry.getKey())).setText(entry.getValue().toString());
        }
        //获取父页面的pageId
        String parentPage = this.getView().getParentView().getPageId();
        // Kept for showListView, which passes it as the page to open the list under.
        this.getPageCache().put("appPageId",parentPage);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        FormShowParameter param = new FormShowParameter();
        // Pending opens bcm_executetask with status unoverdue, while done and all open bcm_mytask
        // with their own status. Any other key does nothing.
        switch (key){
            case "pendingnum":
                param.setCustomParam("status", "unoverdue");
                showListView("bcm_executetask",param);
                break;
            case "donenum":
                param.setCustomParam("status", "done");
                showListView("bcm_mytask",param);
                break;
            case "allnum":
                param.setCustomParam("status", "all");
                showListView("bcm_mytask",param);
                break;
        }
    }

    private void showListView(String formid, FormShowParameter param) {
        PageParamModel pageModel = new PageParamModel(getView(), true,this.getPageCache().get("appPageId"),formid, param);
        OpenMenuPageUtil.showFormViewByParam(pageModel);
    }


}
