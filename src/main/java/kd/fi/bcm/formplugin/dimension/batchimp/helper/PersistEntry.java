/*
 * Bundles what one import row needs to be saved: the row wrapper, the member tree object, the
 * member object and an optional list of member permission objects.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * persist entry
 */
public class PersistEntry {

	private ImportBillIndexWrap billWrap;

	private DynamicObject memberTreeDy;

	private DynamicObject memberDy;

	/**
	 * Stays null when the three-argument constructor is used, unless the setter assigns it later.
	 */
	private List<DynamicObject> memPermissions;

	public PersistEntry(ImportBillIndexWrap billWrap, DynamicObject memberTreeDy, DynamicObject memberDy) {
		super();
		this.billWrap = billWrap;
		this.memberTreeDy = memberTreeDy;
		this.memberDy = memberDy;
	}

	public PersistEntry(ImportBillIndexWrap billWrap, DynamicObject memberTreeDy, DynamicObject memberDy,
			List<DynamicObject> memPermissions) {
		super();
		this.billWrap = billWrap;
		this.memberTreeDy = memberTreeDy;
		this.memberDy = memberDy;
		this.memPermissions = memPermissions;
	}

	public ImportBillIndexWrap getBillWrap() {
		return billWrap;
	}

	public void setBillWrap(ImportBillIndexWrap billWrap) {
		this.billWrap = billWrap;
	}

	public DynamicObject getMemberTreeDy() {
		return memberTreeDy;
	}

	public void setMemberTreeDy(DynamicObject memberTreeDy) {
		this.memberTreeDy = memberTreeDy;
	}

	public DynamicObject getMemberDy() {
		return memberDy;
	}

	public void setMemberDy(DynamicObject memberDy) {
		this.memberDy = memberDy;
	}

	public List<DynamicObject> getMemPermissions() {
		return memPermissions;
	}

	public void setMemPermissions(List<DynamicObject> memPermissions) {
		this.memPermissions = memPermissions;
	}

}
