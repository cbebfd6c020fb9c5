/*
 * Change type tree node with no behaviour of its own beyond AbstractDimensionTreeNode, so getType
 * returns an empty string.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.ITreeNode;

public class ChangeTypeTreeNode extends AbstractDimensionTreeNode {
	
	public ChangeTypeTreeNode(String id, String name, String number, String storagetype) {
		super(id, name, number, storagetype);
	}

	public ChangeTypeTreeNode(String id, String name) {
		super(id, name);
	}

	public ChangeTypeTreeNode(String id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}
	
}
