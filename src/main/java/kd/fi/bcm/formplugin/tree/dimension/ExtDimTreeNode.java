/*
 * Tree node carrying a number, a storage type and a child counter, built directly on
 * AbstractTreeNode rather than AbstractDimensionTreeNode, so it has no type accessors and exposes
 * the count as getChildSize without a setter.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class ExtDimTreeNode extends AbstractTreeNode<Object>{

	private static final long serialVersionUID = 1L;
	
	private String number;
	
	private String storagetype;
	
	private int childsize = 0;

	public ExtDimTreeNode(String id, String name) {
		super(id, name);
	}

	public ExtDimTreeNode(String id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}
	
	public ExtDimTreeNode(String id, String name, String number, String storagetype) {
		super(id, name);
		this.number = number;
		this.storagetype = storagetype;
	}

	/**
	 * Leaves storagetype null.
	 */
	public ExtDimTreeNode(String id, String name, String number) {
		super(id,name);
		this.number = number;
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

	public int getChildSize() {
		return childsize;
	}
	
	/**
	 * The counter tracks only addChild and removeChild calls; a removal the base class rejects
	 * leaves it unchanged.
	 */
	@Override
	public void addChild(ITreeNode<Object> child) {
		super.addChild(child);
		childsize++;
	}
	
	@Override
	public boolean removeChild(ITreeNode<Object> child) {
		boolean isremove = super.removeChild(child);
		if(isremove){
			childsize--;
		}
		return isremove;
	}
}
