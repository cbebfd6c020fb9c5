/*
 * Carries one flag telling whether a member number has a non-shared storage type.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * 成员编码信息
 */
public class MemNumberInfoVO {

	//是否有非共享类型
	private boolean isHasNonShareType;

	public boolean isHasNonShareType() {
		return isHasNonShareType;
	}

	public void setHasNonShareType(boolean hasNonShareType) {
		isHasNonShareType = hasNonShareType;
	}
}
