// Stand-in for the host platform: listener of tree nodes checked or unchecked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
