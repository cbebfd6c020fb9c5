package kd.fi.bcm.common.util;

import java.io.Serializable;

public class BCMTreeUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static int getMaxCount(long p0) {
        return 0;
    }

    public static int getMaxCount(Long p0) {
        return 0;
    }

    public static void spreadAllNode(kd.bos.entity.tree.TreeNode p0) {
        
    }

    public static void setEntryNode(kd.bos.entity.tree.TreeNode p0, java.util.List<java.util.Map<String,String>> p1, String p2) {
        
    }

    public static void setEntryNode(kd.bos.entity.tree.TreeNode p0, java.util.List<java.util.Map<String,String>> p1, Object p2) {
        
    }

    /** Removes from the tree every node that does not match and has no matching node below it; returns the root. */
    public static kd.bos.entity.tree.TreeNode filterTree(kd.bos.entity.tree.TreeNode root, java.util.function.Predicate<kd.bos.entity.tree.TreeNode> keep) {
        if (root == null || root.getChildren() == null) {
            return root;
        }
        java.util.Iterator<kd.bos.entity.tree.TreeNode> it = root.getChildren().iterator();
        while (it.hasNext()) {
            kd.bos.entity.tree.TreeNode child = it.next();
            filterTree(child, keep);
            boolean hasChildren = child.getChildren() != null && !child.getChildren().isEmpty();
            if (!keep.test(child) && !hasChildren) {
                it.remove();
            }
        }
        return root;
    }

    private static void unusedFilterTree(kd.bos.entity.tree.TreeNode p0, Object p1) {
        
    }
}
