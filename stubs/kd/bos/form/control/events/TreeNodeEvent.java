// Stand-in for the host platform: event of a tree node clicked, expanded or queried.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;
    private final int rowKey;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source, parentNodeId, nodeId, -1);
    }

    /** An event of a row of a tree-shaped grid. */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.rowKey = rowKey;
    }

    /** The row of a tree-shaped grid the event is about; -1 for a tree. */
    public int getRowKey() {
        return rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
