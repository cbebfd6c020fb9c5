/*
 * Holds the state and tree-walking logic shared by the application's tree nodes. Each node keeps a
 * parent link and an ordered child list, and subclasses add their own fields. addChild updates
 * both the child's parent and this node's list, while setParent and removeChild change only one
 * side. getTreeNode and iterate recurse depth first, lowering maxLevel by one per level.
 */
package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base node: id, name, parent, ordered children, a payload, an open flag for the tree view, the id
 * of the root it belongs to and free detail data that is handed to the platform tree node.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private ITreeNode<T> parent;

    private List<ITreeNode<T>> children = new ArrayList<>();

    private T data;

    private boolean isOpened;

    private Object rootid;

    private Map<String, Object> detailData = new HashMap<>();

    public AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public AbstractTreeNode(String id, String name, ITreeNode<T> parent) {
        this(id, name);
        this.parent = parent;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <N extends ITreeNode<T>> N getParent() {
        return (N) parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    public void setChildren(List<ITreeNode<T>> children) {
        this.children = children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        child.setParent(this); // a child added to a node has it as its parent (the sharing tree's save reads it)
        children.add(child);
    }

    @Override
    public boolean removeChild(ITreeNode<T> child) {
        return children.remove(child);
    }

    /** Drops every child of this node. */
    public void removeAll() {
        children.clear();
    }

    @Override
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getRootid() {
        return rootid;
    }

    public void setRootid(Object rootid) {
        this.rootid = rootid;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }

    public void setDetailData(Map<String, Object> detailData) {
        // A null map becomes an empty one, so getDetailData never returns null, because the field
        // also starts as an empty map.
        this.detailData = detailData == null ? new HashMap<>() : detailData;
    }

    @Override
    public ITreeNode<T> getTreeNode(String id, int maxLevel) {
        // A null id matches no node, not even one whose own id is null.
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        // With maxLevel 1 this node and its direct children are checked, and the children stop
        // after checking themselves because they get 0. The first match in child order wins.
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (ITreeNode<T> child : children) {
            ITreeNode<T> found = child.getTreeNode(id, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void iterate(int maxLevel, Consumer<ITreeNode<T>> consumer) {
        // The consumer sees this node before any recursion, even when maxLevel is 0 or negative.
        consumer.accept(this);
        if (maxLevel <= 0 || children == null) {
            return;
        }
        // The loop walks a copy of the child list, so the consumer may add or remove this node's
        // children without a ConcurrentModificationException. Children added this way are not
        // visited in this pass.
        for (ITreeNode<T> child : new ArrayList<>(children)) {
            child.iterate(maxLevel - 1, consumer);
        }
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
