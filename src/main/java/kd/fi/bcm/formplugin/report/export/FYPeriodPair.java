/*
 * Pairs a key string with a fiscal-year record and a period record. ExportGCExcelCache picks the
 * pair whose key equals the first two '|'-separated parts of an export entry key. isCommonPeriod
 * makes the same exact comparison and throws if key is null.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FYPeriodPair implements Serializable{
	private String key;
	private DynamicObject fy;
	private DynamicObject period;

	public FYPeriodPair(String key, DynamicObject fy, DynamicObject period) {
		 this.key = key ;
		 this.fy= fy;
		 this.period= period;
	}

	public boolean isCommonPeriod(String skey) {
		return key.equals(skey);
	}
	public String getKey() {
		return key ;
	}
	public DynamicObject getFy() {
		return fy ;
	}
	public DynamicObject getPeriod() {
		return period ;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFy(DynamicObject fy) {
		this.fy = fy;
	}

	public void setPeriod(DynamicObject period) {
		this.period = period;
	}
}
