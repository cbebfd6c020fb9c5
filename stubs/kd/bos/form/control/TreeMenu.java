// Stand-in for the host platform: a menu shown as a tree; clicks on its nodes go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
    private final List<TreeMenuNode> nodes = new ArrayList<>();
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addNodes(List<? extends TreeMenuNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    public void treeMenuClick(Object parentNodeId, Object nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(listeners)) {
            l.treeMenuClick(evt);
        }
    }

    @Override
    protected String state() {
        return "nodes=" + nodes.size();
    }
}
