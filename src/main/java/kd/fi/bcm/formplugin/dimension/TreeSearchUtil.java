package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Walks the nodes of a tree view's tree.
 */
public class TreeSearchUtil {

    private TreeSearchUtil() {
    }

    /** The node and all nodes below it, depth first, each parent before its children. */
    public static List<TreeNode> getNodeList(TreeNode root) {
        List<TreeNode> result = new ArrayList<>();
        if (root != null) {
            collect(root, result);
        }
        return result;
    }

    private static void collect(TreeNode node, List<TreeNode> result) {
        result.add(node);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                collect(child, result);
            }
        }
    }
}
