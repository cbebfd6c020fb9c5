// Stand-in for the host platform: the plug-in of the form that assigns permissions to a user directly, on the models of the
// consolidation app (dimension DIM_BCM_MODEL). The user picked (user) lists the models he holds grants on (orglist: org) and the
// model the page is opened on (KEY_MODEL_ID); the tree of all function permissions (tree_allfunctionperm: a node
// "entity|permission item" for each entity and permission item the platform holds) is ticked, btn_addnode gives the ticked items
// to the models of the rows picked, btn_delnode takes them. Save (baritem_save) runs the grant as a background task (GrantTask),
// whose progress page closes with its task info (taskcloseback), which taskCallBack shows.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {
    private static final String DIM_TYPE = "DIM_BCM_MODEL";
    private static final String TREE = "tree_allfunctionperm";
    /** Page cache: model id -> the "entity|permission item" the page gives the user on it. */
    private static final String GRANTS = "directgrants";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_addnode", "btn_delnode");
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = getControl(TREE);
        String app = getView().getFormShowParameter().getAppId();
        TreeNode root = new TreeNode("", String.valueOf(app), String.valueOf(app));
        for (DynamicObject item : QueryServiceHelper.query("perm_functionperm", "entitytype,permitem.id,permitem.name", new QFilter[0])) {
            root.addChild(new TreeNode(root.getId(), item.getString("entitytype") + "|" + item.getString("permitem.id"),
                    item.getString("entitytype") + " " + item.getString("permitem.name")));
        }
        tree.addNode(root);
    }

    /** A user picked: his models and what he holds on each, and the model the page is opened on. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"user".equals(e.getProperty().getName())) {
            return;
        }
        Map<String, List<String>> grants = new LinkedHashMap<>();
        Object opened = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (opened != null) {
            grants.put(opened.toString(), new ArrayList<>());
        }
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user != null) {
            for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org,entryentity.entitytype,entryentity.permitem", new QFilter[] {
                    new QFilter("user", "=", user.getLong("id")), new QFilter("dimtype", "=", DIM_TYPE) })) {
                grants.computeIfAbsent(row.getString("org"), model -> new ArrayList<>())
                        .add(row.getString("entryentity.entitytype") + "|" + row.getString("entryentity.permitem"));
            }
        }
        getModel().deleteEntryData("orglist");
        for (String model : grants.keySet()) {
            getModel().setValue("org", Long.valueOf(model), getModel().createNewEntryRow("orglist"));
        }
        getPageCache().put(GRANTS, JSON.toJSONString(grants));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (!"btn_addnode".equals(key) && !"btn_delnode".equals(key) || getPageCache().get(GRANTS) == null) {
            return;
        }
        Map<String, List<String>> grants = JSON.parseObject(getPageCache().get(GRANTS), LinkedHashMap.class);
        int[] rows = ((EntryGrid) getControl("orglist")).getSelectRows();
        for (int row : rows) {
            List<String> items = grants.get(getModel().getEntryRowEntity("orglist", row).getString("org_id"));
            for (Map<String, Object> node : ((TreeView) getControl(TREE)).getTreeState().getCheckedNodes()) {
                String item = String.valueOf(node.get("id"));
                items.remove(item);
                if ("btn_addnode".equals(key) && item.contains("|")) {
                    items.add(item);
                }
            }
        }
        getPageCache().put(GRANTS, JSON.toJSONString(grants));
    }

    /** Save: the grant runs as a background task; its progress page hands the task's end back (taskcloseback). */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (!"baritem_save".equals(evt.getItemKey()) || user == null || getPageCache().get(GRANTS) == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("user", user.getLong("id"));
        params.put("app", AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId());
        params.put("grants", getPageCache().get(GRANTS));
        JobInfo job = new JobInfo();
        job.setName("直接授权");
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(GrantTask.class.getName());
        job.setParams(params);
        JobForm.dispatch(job, getView(), new CloseCallBack(this, "taskcloseback"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("taskcloseback".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            taskCallBack((Map<?, ?>) e.getReturnData());
        }
    }

    /** The task's end: its failure, or the grant saved. */
    protected void taskCallBack(Map<?, ?> returnData) {
        TaskInfo task = JSON.parseObject(String.valueOf(returnData.get("taskinfo")), TaskInfo.class);
        if (task.isFailed()) {
            getView().showErrorNotification(task.getErrorMessage());
        } else {
            getView().showSuccessNotification("授权成功。");
        }
    }

    /** The grant: each model's items given to the user, those he held and the page took away taken from him. */
    public static class GrantTask extends AbstractTask {
        @Override
        @SuppressWarnings("unchecked")
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            long user = ((Number) params.get("user")).longValue();
            String app = (String) params.get("app");
            Map<String, List<String>> grants = JSON.parseObject((String) params.get("grants"), LinkedHashMap.class);
            for (Map.Entry<String, List<String>> model : grants.entrySet()) {
                Long modelId = Long.valueOf(model.getKey());
                for (DynamicObject held : QueryServiceHelper.query("perm_userperm", "entryentity.entitytype,entryentity.permitem", new QFilter[] {
                        new QFilter("user", "=", user), new QFilter("dimtype", "=", DIM_TYPE), new QFilter("org", "=", modelId) })) {
                    String item = held.getString("entryentity.entitytype") + "|" + held.getString("entryentity.permitem");
                    if (held.getString("entryentity.permitem") != null && !model.getValue().contains(item)) {
                        PermissionServiceHelper.userDirectAssignPerm(user, DIM_TYPE, modelId, items(app, item), false);
                    }
                }
                for (String item : model.getValue()) {
                    PermissionServiceHelper.userDirectAssignPerm(user, DIM_TYPE, modelId, items(app, item), true);
                }
            }
            Map<String, Object> data = new HashMap<>();
            data.put("msgType", "successNotice");
            feedbackCustomdata(data);
        }

        private static Map<String, Map<String, List<String>>> items(String app, String item) {
            String[] entityItem = item.split("\\|");
            return Collections.singletonMap(app, Collections.singletonMap(entityItem[0], Collections.singletonList(entityItem[1])));
        }
    }
}
