// Stand-in for the host platform: the tree pane of a list page; node clicks go to its listeners.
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
}
