// Stand-in for the host platform: the tree pane of a list page; a node clicked becomes the current one, its listeners hear of it
// and the list is queried anew.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ITreeListView;

public class TreeListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeNode getRoot() {
        return treeModel.getRoot();
    }

    @Override
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    /** A click on a node of the tree pane (by its id): it becomes the current node, its listeners hear of it, the list is queried anew. */
    public void clickNode(String nodeId, ListView list) {
        treeModel.setCurrentNodeId(nodeId);
        kd.bos.form.control.events.TreeNodeEvent evt = new kd.bos.form.control.events.TreeNodeEvent(this, getRoot().getId(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(evt);
        }
        list.refresh();
    }
}
