package kd.fi.bcm.business.tree.virtualload;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * Light member node for trees that are loaded level by level in the member picker: id, display
 * name, number and storage type.
 */
public class SimpleTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private String storagetype;

    public SimpleTreeNode(String id, String name) {
        super(id, name);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }
}
