// Stand-in for the host platform: base of plug-ins of list pages with a tree pane.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    private final TreeListModel ownModel = new TreeListModel();

    public AbstractTreeListPlugin() {
    }

    public TreeListModel getTreeModel() {
        if (getView() instanceof IListView) {
            ITreeListView tree = ((IListView) getView()).getTreeListView();
            if (tree != null) {
                return tree.getTreeModel();
            }
        }
        return ownModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
