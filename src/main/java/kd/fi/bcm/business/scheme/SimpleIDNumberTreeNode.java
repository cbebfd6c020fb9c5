/*
 * Holds a serializable copy of a member tree node, taken from an IDNumberTreeNode when it is
 * constructed. The parent field is copied recursively, so each node carries its own chain of
 * ancestor copies up to the root. Later changes to the source tree do not reach the copy.
 */
package kd.fi.bcm.business.scheme;

/** A serializable copy of a member tree node: id, number, name, dimension, model, parent and leaf flag. */
public class SimpleIDNumberTreeNode implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String dimNum;
    private long modelId;
    private Object id;
    private kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode parent;
    private boolean leaf;

    public SimpleIDNumberTreeNode(kd.fi.bcm.common.cache.IDNumberTreeNode node) {
        this.id = node.getId();
        this.number = node.getNumber();
        this.name = node.getName();
        this.dimNum = node.getDimNumber();
        // A missing model id becomes 0.
        this.modelId = node.getModelId() == null ? 0L : node.getModelId();
        this.leaf = node.isLeaf();
        // Recursion copies every ancestor; a root node gets a null parent.
        this.parent = node.getParent() == null ? null : new SimpleIDNumberTreeNode(node.getParent());
    }

    public String getDimNum() {
        return dimNum;
    }

    public Object getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
