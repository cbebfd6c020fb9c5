/*
 * Describes what override handling decided for one import row: the row wrapper, the old and new
 * parent numbers, the original and overriding member objects, and whether the member must be
 * updated at all. isSkip builds the "nothing to do" case with only the row set.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class OverrideResultEntry {
	private ImportBillIndexWrap billWrap;
	private String oldParentNumber;
	private String newParentNumber;
	private DynamicObject originDy;
	private DynamicObject overridDy;
    //  is need to update the member or create a new member.
	private boolean isNeedOverride = true;

	/**
	 * Only the row is set here; parents and member objects stay null until the setters are called.
	 */
	public OverrideResultEntry(ImportBillIndexWrap billWrap) {
		this.billWrap = billWrap;
	}
	public OverrideResultEntry(ImportBillIndexWrap billWrap, String oldParentNumber, String newParentNumber,
			 DynamicObject overridDy, boolean isNeedOverride) {
		super();
		this.billWrap = billWrap;
		this.oldParentNumber = oldParentNumber;
		this.newParentNumber = newParentNumber;
		this.overridDy = overridDy;
		this.isNeedOverride = isNeedOverride;
	}

	public OverrideResultEntry(ImportBillIndexWrap billWrap, String oldParentNumber, String newParentNumber,
			DynamicObject originDy, DynamicObject overridDy, boolean isNeedOverride) {
		// This delegates to the five-argument constructor, so the only extra step is storing the
		// original member object.
		this(billWrap, oldParentNumber, newParentNumber, overridDy, isNeedOverride);
		this.originDy = originDy;
	}

	/**
	 * skip the item, no override needed.
	 * @param billWrap
	 * @return
	 */
	public static OverrideResultEntry isSkip(ImportBillIndexWrap billWrap) {
		// A skipped entry carries only the row wrapper; the parent numbers and member objects stay
		// null.
		OverrideResultEntry entry = new OverrideResultEntry(billWrap);
		entry.setIsNeedOverride(false);
		return entry;
	}

	public String getOldParentNumber() {
		return oldParentNumber;
	}

	public void setOldParentNumber(String oldParentNumber) {
		this.oldParentNumber = oldParentNumber;
	}

	public String getNewParentNumber() {
		return newParentNumber;
	}

	public void setNewParentNumber(String newParentNumber) {
		this.newParentNumber = newParentNumber;
	}

	public DynamicObject getOverridDy() {
		return overridDy;
	}

	public void setOverridDy(DynamicObject overridDy) {
		this.overridDy = overridDy;
	}

	public boolean isNeedOverride() {
		return isNeedOverride;
	}

	public void setIsNeedOverride(boolean needOverride) {
		isNeedOverride = needOverride;
	}

	public ImportBillIndexWrap getBillWrap() {
		return billWrap;
	}

	public void setBillWrap(ImportBillIndexWrap billWrap) {
		this.billWrap = billWrap;
	}

	public DynamicObject getOriginDy() {
		return originDy;
	}

	public void setOriginDy(DynamicObject originDy) {
		this.originDy = originDy;
	}

}
