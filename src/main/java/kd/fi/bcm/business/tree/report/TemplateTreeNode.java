package kd.fi.bcm.business.tree.report;


import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * Node of a template tree: either a template catalog or a template (istemplate). A catalog is
 * valid when some template hangs below it; a template is always valid.
 */
public class TemplateTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private boolean istemplate;

    private boolean isvalid = true;

    /** A node made without a number (a tree's root, as "root") goes by its id as its number. */
    public TemplateTreeNode(String id, String name) {
        super(id, name);
        this.number = id;
    }

    public TemplateTreeNode(String id, String name, ITreeNode<Object> parent) {
        super(id, name, parent);
    }

    public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
        super(id, name);
        this.number = number;
        this.istemplate = istemplate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIstemplate() {
        return istemplate;
    }

    public void setIstemplate(boolean istemplate) {
        this.istemplate = istemplate;
    }

    public boolean isIsvalid() {
        return isvalid;
    }

    public void setIsvalid(boolean isvalid) {
        this.isvalid = isvalid;
    }
}
