// Stand-in for the host platform: listener asked for the children of an expanded tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
