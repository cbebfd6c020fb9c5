// Stand-in for the host platform: the plug-in of the role edit form; it loads the role's permission data once the form is bound,
// lists the permission items on the role's function permission tree and keeps those ticked when the role is saved.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RoleEditNewPlugin extends AbstractBillPlugIn {
    /** The function permission tree: a node "entity|permission item" for each entity and permission item the platform holds. */
    private static final String TREE = "tree_funcperm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = getControl(TREE);
        String app = getView().getFormShowParameter().getAppId();
        TreeNode root = new TreeNode("", String.valueOf(app), String.valueOf(app));
        List<String> granted = granted(String.valueOf(getModel().getDataEntity().getPkValue()));
        for (DynamicObject entity : QueryServiceHelper.query("bos_entityobject", "id,name", new QFilter[0])) {
            for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "id,name", new QFilter[0])) {
                String id = entity.getString("id") + "|" + item.getString("id");
                root.addChild(new TreeNode(root.getId(), id, entity.getString("name") + " " + item.getString("name")));
                if (granted.contains(id)) {
                    tree.treeNodeCheck(root.getId(), id, true);
                }
            }
        }
        tree.addNode(root);
        initializeDataPermCache();
    }

    /** Loads the role's data permissions for the form; subclasses add their own caches. The stand-in keeps none of its own. */
    protected void initializeDataPermCache() {
    }

    /** A saved role keeps the ticked nodes as its permissions (perm_roleperm, its rows t_perm_rolepermdetial). */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String roleId = String.valueOf(getModel().getDataEntity().getPkValue());
        DynamicObject perm = BusinessDataServiceHelper.loadSingle("perm_roleperm", "id,roleid,roleperm", new QFilter("roleid", "=", roleId).toArray());
        perm = perm == null ? BusinessDataServiceHelper.newDynamicObject("perm_roleperm") : perm;
        perm.set("roleid", roleId);
        perm.getDynamicObjectCollection("roleperm").clear();
        List<String[]> ticked = new ArrayList<>();
        for (String node : ((TreeView) getControl(TREE)).getTreeState().getCheckedNodeIds()) {
            String[] entityItem = node.split("\\|");
            if (entityItem.length == 2) {
                DynamicObject row = perm.getDynamicObjectCollection("roleperm").addNew();
                row.set("bizapp", BusinessDataServiceHelper.loadSingle(AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId(), "bos_devportal_bizapp"));
                row.set("entity", BusinessDataServiceHelper.loadSingle(entityItem[0], "bos_entityobject"));
                row.set("permitem", BusinessDataServiceHelper.loadSingle(entityItem[1], "perm_permitem"));
                ticked.add(entityItem);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {perm});
        DB.execute(DBRoute.permission, "delete from t_perm_rolepermdetial where fid = ?", new Object[] {perm.getString("id")});
        for (String[] entityItem : ticked) {
            DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, fentitytypeid, fpermitemid) values (?, ?, ?)",
                    new Object[] {perm.getString("id"), entityItem[0], entityItem[1]});
        }
    }

    private static List<String> granted(String roleId) {
        List<String> granted = new ArrayList<>();
        DynamicObject perm = QueryServiceHelper.queryOne("perm_roleperm", "id", new QFilter("roleid", "=", roleId).toArray());
        if (perm != null) {
            DB.query(DBRoute.permission, "select fentitytypeid, fpermitemid from t_perm_rolepermdetial where fid = ?",
                    new Object[] {perm.getString("id")}, rs -> {
                        while (rs.next()) {
                            granted.add(rs.getString(1) + "|" + rs.getString(2));
                        }
                        return granted;
                    });
        }
        return granted;
    }
}
