/*
 * Base node for dimension member trees, adding a number, a storage type and a child counter to
 * AbstractTreeNode; getType returns an empty string and setType ignores its argument unless a
 * subclass overrides them.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

public class AbstractDimensionTreeNode extends AbstractTreeNode<Object> {

	protected static final long serialVersionUID = 1L;

	protected String finalname;
	
	protected String number;
	
	protected String storagetype;
	
	/**
	 * Rises on each addChild and falls only when removeChild succeeds; children added to the list
	 * some other way are not counted, and setChildsize overwrites it.
	 */
	protected int childsize = 0;
	
	
	public AbstractDimensionTreeNode(String id, String name, String number, String storagetype) {
		super(id, name);
		this.number = number;
		this.storagetype = storagetype;
	}
	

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

	public int getChildsize() {
		return childsize;
	}

	public void setChildsize(int childsize) {
		this.childsize = childsize;
	}

	/**
	 * Leaves number and storagetype null.
	 */
	public AbstractDimensionTreeNode(String id, String name) {
		super(id, name);
	}

	public AbstractDimensionTreeNode(String id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}
	
	public String getType(){
		return "";
	}
	
	public void setType(String Type){
		
	}
	
}
