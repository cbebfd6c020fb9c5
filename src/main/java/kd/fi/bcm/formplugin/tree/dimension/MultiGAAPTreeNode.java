/*
 * Dimension tree node for the multi-GAAP tree; each constructor only forwards its arguments to the
 * matching AbstractDimensionTreeNode constructor and adds no state.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.ITreeNode;

public class MultiGAAPTreeNode extends AbstractDimensionTreeNode {
    public MultiGAAPTreeNode(String id, String name, String number, String storagetype) {
        super(id, name, number, storagetype);
    }

    public MultiGAAPTreeNode(String id, String name) {
        super(id, name);
    }

    public MultiGAAPTreeNode(String id, String name, ITreeNode<Object> parent) {
        super(id, name, parent);
    }
}
