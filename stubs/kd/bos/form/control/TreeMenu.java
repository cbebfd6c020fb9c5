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

    /** A user's click on the node of that id or, failing that, of that text (at any level of the menu). */
    public void clickNode(String idOrText) {
        List<TreeMenuNode> all = new ArrayList<>();
        nodes.forEach(node -> node.iterate(10, all::add));
        TreeMenuNode clicked = all.stream().filter(node -> idOrText.equals(node.getId())).findFirst()
                .orElse(all.stream().filter(node -> idOrText.equals(node.getText())).findFirst().orElse(null));
        if (clicked == null) {
            throw new IllegalArgumentException("No node " + idOrText + " in the menu " + getKey());
        }
        treeMenuClick(clicked.getParentid(), clicked.getId());
    }

    /** The nodes with their parents and names, children under their parents. */
    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder("nodes=" + nodes.size());
        nodes.forEach(node -> node.iterate(10, shown -> sb.append("\n  ").append(shown.getId()).append(" <- ")
                .append(shown.getParentid()).append(": ").append(shown.getText())));
        return sb.toString();
    }
}
