package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.List path;

    public SearchResult(java.util.List<kd.bos.entity.tree.TreeNode> p0) {
    }

    public SearchResult() {
    }

    public void setPath(java.util.List<String> p0) {
        this.path = p0;
    }

    public kd.bos.entity.tree.TreeNode next(int p0) {
        return null;
    }

    public java.util.List getPath() {
        return path;
    }

    public Object getPrevious() {
        return null;
    }

    public Object getNext() {
        return null;
    }
}
