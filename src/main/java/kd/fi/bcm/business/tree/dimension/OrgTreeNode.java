package kd.fi.bcm.business.tree.dimension;


import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * Node of an organisation (entity) tree. The name is the display text built from the show type;
 * the final name is the member's own name.
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private String finalname;

    private String storagetype;

    private String currency;

    public OrgTreeNode(String id, String name) {
        super(id, name);
        this.finalname = name;
    }

    public OrgTreeNode(String id, String name, ITreeNode<Object> parent) {
        super(id, name, parent);
        this.finalname = name;
    }

    public OrgTreeNode(String id, String name, String number, String finalname, String storagetype) {
        super(id, name);
        this.number = number;
        this.finalname = finalname;
        this.storagetype = storagetype;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFinalname() {
        return finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
    /** The number of child nodes (0 for a leaf). */
    public int getChildSize() {
        return getChildren() == null ? 0 : getChildren().size();
    }

}
