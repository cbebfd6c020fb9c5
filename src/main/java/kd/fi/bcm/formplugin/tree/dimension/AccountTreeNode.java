/*
 * Account tree node that keeps the account type and serves it through getType and setType instead
 * of the base class's empty type.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.ITreeNode;

public class AccountTreeNode extends AbstractDimensionTreeNode {

	
    private String accounttype;
	
	public AccountTreeNode(String id, String name, String number, String storagetype,String accounttype) {
		super(id, name, number, storagetype);
		this.accounttype = accounttype;
	}
	
	@Override
	public String getType(){
		return this.accounttype;
	}
	
	@Override
	public void setType(String accounttype){
		this.accounttype = accounttype;
	}
	
	/**
	 * These constructors leave number, storagetype and accounttype null.
	 */
	public AccountTreeNode(String id, String name) {
		super(id, name);
	}

	public AccountTreeNode(String id, String name, ITreeNode<Object> parent) {
		super(id, name, parent);
	}


	
	
}
