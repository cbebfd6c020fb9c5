// Stand-in for the host platform: listener of clicks on a tree menu's nodes.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {

    default void treeMenuClick(TreeNodeEvent evt) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent evt) {
    }
}
