/*
 * Cursor over tree-search hits that steps forward or back through a fixed list.
 */
package kd.fi.bcm.formplugin;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeSearchResult implements Serializable{

    private static final long serialVersionUID = 1L;
    private List<TreeNode> searchNodes;

    private int pos;

    public TreeSearchResult(List<TreeNode> searchNodes) {
        this.searchNodes = searchNodes;
        // -1 means the cursor is before the first hit, so next(1) returns element 0.
        this.pos = -1;
    }

    public TreeNode next(int step) {
        pos += step;
        if (pos >= 0 && pos < this.searchNodes.size()) {
            return this.searchNodes.get(pos);
        }
        // When the step goes out of range it is undone. With 3 hits at pos 2, next(1) returns null
        // and pos stays 2.
        pos -= step; // 回退
        return null;
    }

    public TreeNode get() {
        if (pos >= 0 && pos < this.searchNodes.size()) {
            return this.searchNodes.get(pos);
        }
        return null;
    }
}
