// Stand-in for the host platform: a node of a tree shown by a tree control (id, parent id, text, children, data).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean leaf;
    private String color;
    private String icon;
    private boolean disabled;
    private boolean expend;
    private String type;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** Removes the direct child with the id; the removed node, or null. */
    public TreeNode deleteChildNode(String childId) {
        if (children == null) {
            return null;
        }
        Iterator<TreeNode> it = children.iterator();
        while (it.hasNext()) {
            TreeNode c = it.next();
            if (c.getId().equals(childId)) {
                it.remove();
                return c;
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node with the id in this subtree, looking at most maxLevel levels down. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, maxLevel - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** The level of the node with the id, counting this node as startLevel; -1 if absent. */
    public int getNodeLevel(String nodeId, int startLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return startLevel;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int l = c.getNodeLevel(nodeId, startLevel + 1);
                if (l != -1) {
                    return l;
                }
            }
        }
        return -1;
    }

    /** The first node whose text contains the given text, looking at most maxLevel levels down. */
    public TreeNode getTreeNodeByText(String search, int maxLevel) {
        if (text != null && search != null && text.contains(search)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNodeByText(search, maxLevel - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** Adds every node whose text contains the given text to the list, and returns the list. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int maxLevel) {
        if (text != null && search != null && text.contains(search)) {
            found.add(this);
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(found, search, maxLevel - 1);
            }
        }
        return found;
    }

    /** The ids from this node down to the node with the id (both included); empty if absent. */
    public List<String> getChildPath(String nodeId) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : getChildPathNodes(nodeId)) {
            ids.add(n.getId());
        }
        return ids;
    }

    /** The nodes from this node down to the node with the id (both included); empty if absent. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        findPath(nodeId, path);
        return path;
    }

    private boolean findPath(String nodeId, List<TreeNode> path) {
        path.add(this);
        if (nodeId != null && nodeId.equals(id)) {
            return true;
        }
        if (children != null) {
            for (TreeNode c : children) {
                if (c.findPath(nodeId, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    /** Visits this node and its descendants down to maxLevel levels. */
    public void iterate(int maxLevel, Consumer<TreeNode> consumer) {
        consumer.accept(this);
        if (maxLevel > 0 && children != null) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(maxLevel - 1, consumer);
            }
        }
    }
}
