/*
 * Reuses the inherited move dialog as a directory picker: confirming returns the focused node's
 * state map to the parent form and closes the dialog.
 */
package kd.fi.bcm.formplugin.form;

import java.util.Map;

import kd.bos.form.control.TreeView;

public class DocumentTreePlugin extends FileListEntityMovePlugin {
    @Override
    public void doConfirm() {
        TreeView tree = (TreeView)this.getControl("treeviewap");
        Map<String,Object> map = tree.getTreeState().getFocusNode();
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
