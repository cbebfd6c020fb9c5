// Stand-in for the host platform: a node of a menu tree.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeMenuNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private List<TreeMenuNode> children;
    private String iconUrl;
    private String activedIconUrl;

    public TreeMenuNode() {
    }

    public TreeMenuNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeMenuNode> children) {
        this.children = children;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setActivedIconUrl(String activedIconUrl) {
        this.activedIconUrl = activedIconUrl;
    }

    /** Hands this node, then its descendants down to maxLevel levels below it, to the consumer. */
    public void iterate(int maxLevel, Consumer<TreeMenuNode> consumer) {
        consumer.accept(this);
        if (maxLevel <= 0 || getChildren() == null) {
            return;
        }
        for (TreeMenuNode c : new ArrayList<>(getChildren())) {
            c.iterate(maxLevel - 1, consumer);
        }
    }

    public TreeMenuNode getTreeNode(String nodeId, int maxLevel) {
        if (id != null && id.equalsIgnoreCase(nodeId)) {
            return this;
        }
        if (maxLevel > 0 && getChildren() != null) {
            for (TreeMenuNode c : getChildren()) {
                TreeMenuNode n = c.getTreeNode(nodeId, maxLevel - 1);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    public int getNodeLevel(String nodeId, int startLevel) {
        if (id != null && id.equalsIgnoreCase(nodeId)) {
            return startLevel;
        }
        if (getChildren() != null) {
            for (TreeMenuNode c : getChildren()) {
                int l = c.getNodeLevel(nodeId, startLevel + 1);
                if (l != -1) {
                    return l;
                }
            }
        }
        return -1;
    }
}
