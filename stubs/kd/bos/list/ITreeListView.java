// Stand-in for the host platform: the tree pane of a list page.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {
    TreeListModel getTreeModel();

    TreeNode getRoot();

    void addTreeNodeClickListener(TreeNodeClickListener listener);
}
