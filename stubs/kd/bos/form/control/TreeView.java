// Stand-in for the host platform: a tree of nodes with its focus, selected, checked and expanded nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Nodes are kept by id with their parent id, in the order they came; a node added with its
 * children brings them along. The focus node is also the one selected node.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();
    private final List<TreeNode> addedWithoutChildren = new ArrayList<>();
    private final List<TreeNode> added = new ArrayList<>(); // the nodes added in this request
    private TreeNode focus;
    private boolean multi;
    private boolean rootVisible = true;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) { // registered again in a later request
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        if (!queryListeners.contains(listener)) {
            queryListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        dragListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /** Adds a node with its children; a node of a known id takes the old one's place. */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        put(node, node.getParentid());
        added.add(node);
        if (node.getChildren() == null) {
            addedWithoutChildren.add(node);
        }
    }

    /** The request's answer goes: its nodes reach the client as they stand now; later changes of them stay on the server. */
    public void answerSent() {
        takeChildrenSetAfterTheAdd();
        addedWithoutChildren.clear();
        added.clear();
    }

    /** The client gets a node added as it stands when the answer goes: children set on it after the add come along. */
    private void takeChildrenSetAfterTheAdd() {
        for (TreeNode node : new ArrayList<>(addedWithoutChildren)) {
            if (node.getChildren() != null) {
                addedWithoutChildren.remove(node);
                if (nodes.get(node.getId()) == node) {
                    put(node, parents.get(node.getId()));
                }
            }
        }
        added.forEach(this::takeChildrenAddedAfterTheAdd);
    }

    /** Children put into a child list of an added node after the add come along too. */
    private void takeChildrenAddedAfterTheAdd(TreeNode node) {
        for (TreeNode child : node.getChildren() == null || nodes.get(node.getId()) != node ? new ArrayList<TreeNode>() : node.getChildren()) {
            if (nodes.containsKey(child.getId())) {
                takeChildrenAddedAfterTheAdd(child);
            } else {
                put(child, node.getId());
            }
        }
    }

    public void addNodes(List<? extends TreeNode> list) {
        for (TreeNode node : list) {
            addNode(node);
        }
    }

    /** A node brought with its children replaces the nodes under the old one; a node without them keeps them. */
    private void put(TreeNode node, String parentId) {
        if (nodes.containsKey(node.getId()) && node.getChildren() != null) {
            List<String> below = subtree(node.getId());
            below.remove(0);
            for (String id : below) {
                nodes.remove(id);
                parents.remove(id);
            }
        }
        nodes.put(node.getId(), node);
        parents.put(node.getId(), parentId);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                put(child, node.getId());
            }
        }
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void updateNodes(List<? extends TreeNode> list) {
        addNodes(list);
    }

    public void deleteAllNodes() {
        nodes.clear();
        parents.clear();
        addedWithoutChildren.clear();
        added.clear();
        checked.clear();
        expanded.clear();
        selected.clear();
        focus = null;
    }

    /** Deletes the node and the nodes under it. */
    public void deleteNode(String nodeId) {
        for (String id : subtree(nodeId)) {
            nodes.remove(id);
            parents.remove(id);
            checked.remove(id);
            expanded.remove(id);
            selected.remove(id);
            if (focus != null && id.equals(focus.getId())) {
                focus = null;
            }
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            deleteNode(id);
        }
    }

    /** The id and the ids of all the known nodes under it. */
    private List<String> subtree(String nodeId) {
        Map<String, List<String>> children = new HashMap<>();
        for (Map.Entry<String, String> e : parents.entrySet()) {
            if (e.getValue() != null) {
                children.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
            }
        }
        List<String> ids = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        ids.add(nodeId);
        seen.add(nodeId);
        for (int i = 0; i < ids.size(); i++) {
            for (String child : children.getOrDefault(ids.get(i), new ArrayList<>())) {
                if (seen.add(child)) {
                    ids.add(child);
                }
            }
        }
        return ids;
    }

    /** Puts the focus on the node, which becomes the selected node. */
    public void focusNode(TreeNode node) {
        focus = node == null ? null : (nodes.containsKey(node.getId()) ? nodes.get(node.getId()) : node);
        selected.clear();
        if (focus != null) {
            selected.add(focus.getId());
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** Brings the node into sight: every node above it opens. */
    public void showNode(String nodeId) {
        String parent = parents.get(nodeId);
        while (parent != null && !expanded.contains(parent)) {
            expanded.add(parent);
            parent = parents.get(parent);
        }
    }

    /** Checks the node and the nodes under it. */
    public void checkNode(TreeNode node) {
        checked.add(node.getId());
        for (String id : subtree(node.getId())) {
            checked.add(id);
        }
    }

    public void checkNodes(List<? extends TreeNode> list) {
        for (TreeNode node : list) {
            checkNode(node);
        }
    }

    /** Checks the nodes only, not the nodes under them. */
    public void checkNodesWithoutChild(List<? extends TreeNode> list) {
        for (TreeNode node : list) {
            checked.add(node.getId());
        }
    }

    /** Unchecks the node and the nodes under it. */
    public void uncheckNode(String nodeId) {
        checked.removeAll(subtree(nodeId));
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            uncheckNode(id);
        }
    }

    public void unCheckNodeWithoutChild(String nodeId) {
        checked.remove(nodeId);
    }

    public TreeState getTreeState() {
        takeChildrenSetAfterTheAdd();
        return new TreeState();
    }

    /** Whether the tree shows a node of this id (the launcher's pick on a picker page of the program's own). */
    public boolean showsNode(String nodeId) {
        takeChildrenSetAfterTheAdd();
        return nodes.containsKey(nodeId);
    }

    /** The id of a node's parent, "" for a top node. */
    /** The id of the node with this text; the given value when no node has it as its text. */
    public String nodeIdOf(String idOrText) {
        takeChildrenSetAfterTheAdd();
        for (TreeNode node : nodes.values()) {
            if (!nodes.containsKey(idOrText) && idOrText.equals(node.getText())) {
                return node.getId();
            }
        }
        return idOrText;
    }

    public String parentOf(String nodeId) {
        takeChildrenSetAfterTheAdd();
        String parentId = parents.get(nodeId);
        return parentId == null ? "" : parentId;
    }

    /** A click on the node: it gets the focus, then the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (nodeId != null) {
            focusNode(node != null ? node : new TreeNode(parentId, nodeId, ""));
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeDoubleClick(evt);
        }
    }

    /** The node opens: the query listeners are asked for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expanded.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    /** The user checked or unchecked the node; a listener's cancel puts it back as it was. */
    public void treeNodeCheck(String parentId, String nodeId, boolean check) {
        boolean was = checked.contains(nodeId);
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, parentId, nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
        if (evt.isCancel()) {
            if (was) {
                checked.add(nodeId);
            } else {
                checked.remove(nodeId);
            }
        }
    }

    /** The user dragged the node from one parent to another. */
    public void treeNodeDragged(String nodeId, String fromParentId, String toParentId) {
        TreeNodeDragEvent evt = new TreeNodeDragEvent(this, nodeId, fromParentId, toParentId);
        for (TreeNodeDragListener l : new ArrayList<>(dragListeners)) {
            l.treeNodeDragged(evt);
        }
    }

    private Map<String, Object> toMap(String id) {
        TreeNode node = nodes.get(id);
        if (node == null && focus != null && id.equals(focus.getId())) {
            node = focus;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("parentid", node != null ? node.getParentid() : parents.get(id));
        map.put("text", node != null ? node.getText() : null);
        return map;
    }

    /** A snapshot of the tree's state, as the page sends it. */
    public class TreeState {

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        /** The focus node as "id", "parentid", "text" and "isParent"; null without focus. */
        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> map = toMap(focus.getId());
            // a node with children under it is a parent, as the client sends its focus node
            map.put("isParent", nodes.values().stream().anyMatch(child -> focus.getId().equals(child.getParentid()))
                    || focus.getChildren() != null && !focus.getChildren().isEmpty());
            return map;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }

        /** The nodes selected; in a multi-select tree the nodes ticked, each with "isParent", as the client sends them. */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : multi ? checked : selected) {
                Map<String, Object> map = toMap(id);
                if (multi) {
                    map.put("isParent", subtree(id).size() > 1);
                }
                list.add(map);
            }
            return list;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : checked) {
                list.add(toMap(id));
            }
            return list;
        }
    }

    @Override
    protected String state() {
        takeChildrenSetAfterTheAdd();
        StringBuilder sb = new StringBuilder();
        sb.append("nodes=").append(nodes.size()).append(", focus=").append(focus == null ? null : focus.getId());
        sb.append(", checked=").append(checked).append(", expanded=").append(expanded);
        if (multi) {
            sb.append(", multi");
        }
        if (!rootVisible) {
            sb.append(", rootHidden");
        }
        int shown = 0;
        for (Map.Entry<String, TreeNode> e : nodes.entrySet()) {
            if (shown++ == 50) {
                sb.append("\n  ... ").append(nodes.size() - 50).append(" more");
                break;
            }
            sb.append("\n  ").append(e.getKey()).append(" <- ").append(parents.get(e.getKey())).append(": ")
                    .append(e.getValue().getText());
        }
        return sb.toString();
    }
}
