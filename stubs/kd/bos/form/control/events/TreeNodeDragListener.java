// Stand-in for the host platform: listener of tree nodes dragged.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {

    void treeNodeDragged(TreeNodeDragEvent evt);
}
