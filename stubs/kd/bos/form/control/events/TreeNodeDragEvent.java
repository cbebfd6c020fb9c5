// Stand-in for the host platform: event of a tree node dragged under another parent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;
    private final Object fromParentId;
    private final Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object fromParentId, Object toParentId) {
        super(source, fromParentId, nodeId);
        this.fromParentId = fromParentId;
        this.toParentId = toParentId;
    }

    public Object getFromParentId() {
        return fromParentId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
