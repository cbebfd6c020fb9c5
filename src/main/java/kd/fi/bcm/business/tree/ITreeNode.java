package kd.fi.bcm.business.tree;

import java.util.List;
import java.util.function.Consumer;

/**
 * A node of the application's own in-memory trees (organisations, templates, dimension members,
 * tasks). T is the payload a node carries.
 */
public interface ITreeNode<T> {

    String getId();

    String getName();

    /** The parent node, typed as the caller needs it (the node classes of one tree share a type). */
    <N extends ITreeNode<T>> N getParent();

    void setParent(ITreeNode<T> parent);

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    boolean removeChild(ITreeNode<T> child);

    boolean isLeaf();

    T getData();

    void setData(T data);

    /**
     * Finds the node with the given id among this node and its descendants, looking at most
     * maxLevel levels down; null when not found.
     */
    ITreeNode<T> getTreeNode(String id, int maxLevel);

    /**
     * Visits this node and its descendants down to maxLevel levels below it (0 visits only this
     * node), parents before children.
     */
    void iterate(int maxLevel, Consumer<ITreeNode<T>> consumer);
}
