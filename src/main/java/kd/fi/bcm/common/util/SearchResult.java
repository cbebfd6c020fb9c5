package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The tree nodes found by a search, with a cursor for stepping through them, and the ids of the
 * nodes on the way to them (to open the tree there).
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TreeNode> searchNodes;
    private int pos = -1;
    private List<String> path = new ArrayList<>();

    public SearchResult(List<TreeNode> searchNodes) {
        this.searchNodes = searchNodes;
    }

    /** Moves by step (may be negative); past either end returns null and the cursor stays. */
    public TreeNode next(int step) {
        pos += step;
        if (pos >= 0 && pos < searchNodes.size()) {
            return searchNodes.get(pos);
        }
        pos -= step;
        return null;
    }

    public TreeNode getNext() {
        return next(1);
    }

    public TreeNode getPrevious() {
        return next(-1);
    }

    public TreeNode get() {
        return pos >= 0 && pos < searchNodes.size() ? searchNodes.get(pos) : null;
    }

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path == null ? new ArrayList<>() : path;
    }
}
