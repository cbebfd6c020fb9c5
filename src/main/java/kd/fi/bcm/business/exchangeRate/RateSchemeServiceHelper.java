package kd.fi.bcm.business.exchangeRate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/** The rate plan tree of the exchange rate maintenance form. */
public class RateSchemeServiceHelper {

    /**
     * Shows the rate plans (org rows with id, name, number) as children of one root in the tree
     * view and returns the root with the plans as its children, in the rows' order; the plan
     * names follow the show type (name, number, or both).
     */
    public static OrgTreeNode buildLeftTree(DynamicObjectCollection collection, TreeView treeView, String showType) {
        OrgTreeNode root = new OrgTreeNode("0", kd.bos.dataentity.resource.ResManager.loadKDString("汇率方案", "RateSchemeServiceHelper_0", "fi-bcm-business"));
        root.setNumber("RateRoot");
        TreeNode viewRoot = new TreeNode("", root.getId(), root.getName());
        viewRoot.setIsOpened(true);
        for (DynamicObject row : collection) {
            if ("RateEntity".equals(row.getString("number"))) {
                // the plans' root member is the tree's root: its plans are listed under it
                continue;
            }
            String id = row.getString("id");
            String text = TreeBuilder.formatDisplayName(showType, row.getString("name"), row.getString("number"), null);
            OrgTreeNode plan = new OrgTreeNode(id, text, row.getString("number"), row.getString("name"), null);
            plan.setParent(root);
            root.addChild(plan);
            viewRoot.addChild(new TreeNode(root.getId(), id, text));
        }
        if (treeView != null) {
            treeView.deleteAllNodes();
            treeView.addNode(viewRoot);
        }
        return root;
    }
}
