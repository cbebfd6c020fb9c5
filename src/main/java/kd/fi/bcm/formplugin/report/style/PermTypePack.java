/*
 * Holds one PermEnum permission type; copyPack returns a new pack with the same value, which can
 * then be changed independently.
 */
package kd.fi.bcm.formplugin.report.style;

import kd.fi.bcm.common.enums.PermEnum;

public class PermTypePack {
	public PermEnum permType;

	public void setPermType(PermEnum permType) {
		this.permType = permType;
	}

	public PermEnum getPermType() {
		return permType;
	}

	public PermTypePack copyPack() {
		PermTypePack copy = new PermTypePack();
		copy.permType = permType;
		return copy;
	}
}
