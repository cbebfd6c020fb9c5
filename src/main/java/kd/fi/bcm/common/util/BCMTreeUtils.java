package kd.fi.bcm.common.util;

// AUTO-SKELETON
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

    public static void filterTree(kd.bos.entity.tree.TreeNode p0, Object p1) {
        
    }
}
