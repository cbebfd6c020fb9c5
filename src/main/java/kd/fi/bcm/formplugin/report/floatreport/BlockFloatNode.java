/*
 * Tree node for float members, keyed by a row or column index and a member value. Children are
 * held in a set, and addChildNode searches the whole subtree under this node before adding a new
 * child directly beneath it.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.HashSet;
import java.util.Set;

/**
 * 块浮动节点
 */
public class BlockFloatNode {

    /**
     * 上一轮行列号
     */
    public int pre_rcIndex = -1;
    /**
     * 行列号
     */
    public int rcIndex;
    /**
     * 成员值
     */
    public String value;

    /**
     * Holds direct children only; deeper levels hang off each child.
     */
    Set<BlockFloatNode> child = new HashSet<>(16);

    public BlockFloatNode(int rcIndex, String value) {
        this.rcIndex = rcIndex;
        this.value = value;
    }

    /**
     * Only this constructor sets pre_rcIndex; the two-argument one leaves it at -1.
     */
    public BlockFloatNode(int pre_rcIndex, int rcIndex, String value) {
        this.pre_rcIndex = pre_rcIndex;
        this.rcIndex = rcIndex;
        this.value = value;
    }

    /**
     * 重置节点
     */
    public void reSetNode(int rcIndex, String value) {
        this.rcIndex = rcIndex;
        this.value = value;
        // Drops the whole subtree; pre_rcIndex keeps its value.
        this.child.clear();
    }

    /**
     * 添加孩子节点
     */
    public boolean addChildNode(int rcIndex, String value) {
        // Returns false when a node with this index and value already exists anywhere in this
        // subtree, this node included.
        BlockFloatNode blockFloatNode = searchBlockNode(rcIndex, value);
        if (blockFloatNode == null) {
            return child.add(new BlockFloatNode(rcIndex, value));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Keeps Object's identity hash, while equals below compares only value and ignores both
        // indexes.
        return super.hashCode();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null || this.value == null) {
            return false;
        }
        return this.value.equals(((BlockFloatNode) obj).value);
    }

    /**
     * 查找节点
     */
    public BlockFloatNode searchBlockNode(int rcIndex, String value) {
        // Depth-first search: this node first, then each child's subtree in set order. Both index
        // and value must match.
        if (this.rcIndex == rcIndex && this.value.equals(value)) {
            return this;
        }
        for (BlockFloatNode blockFloatNode : this.child) {
            BlockFloatNode childNode = blockFloatNode.searchBlockNode(rcIndex, value);
            if (childNode != null) {
                return childNode;
            }
        }
        return null;
    }
}
