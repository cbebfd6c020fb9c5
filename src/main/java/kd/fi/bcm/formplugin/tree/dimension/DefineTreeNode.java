/*
 * Tree node for define members that relies wholly on AbstractDimensionTreeNode and keeps its empty
 * type.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.ITreeNode;

public class DefineTreeNode extends AbstractDimensionTreeNode {
	
	public DefineTreeNode(String id, String name, String number, String storagetype) {
		super(id, name, number, storagetype);
	}

	public DefineTreeNode(String id, String name) {
		super(id, name);
	}

	public DefineTreeNode(String id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}
}
