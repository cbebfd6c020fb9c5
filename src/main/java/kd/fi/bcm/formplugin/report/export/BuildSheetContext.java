/*
 * Carries the inputs for building one sheet as a single serializable object: the file being
 * filled, a number string, a template record, a fiscal-year and period pair, and an organisation
 * record. The constructor sets each field, each setter can replace it afterwards, and the getters
 * return the references they hold.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class BuildSheetContext implements Serializable {
	private FileInfo fileInfo;
	private String number;
	private DynamicObject temp;
	private FYPeriodPair currenctfp;
	private DynamicObject currentOrg;

	public BuildSheetContext(FileInfo fileInfo, String number, DynamicObject temp, FYPeriodPair currenctfp,
			DynamicObject currentOrg) {
		this.fileInfo = fileInfo;
		this.number = number;
		this.temp = temp;
		this.currenctfp = currenctfp;
		this.currentOrg = currentOrg;
	}


	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public DynamicObject getTemp() {
		return temp;
	}

	public void setTemp(DynamicObject temp) {
		this.temp = temp;
	}

	public FYPeriodPair getCurrenctfp() {
		return currenctfp;
	}

	public void setCurrenctfp(FYPeriodPair currenctfp) {
		this.currenctfp = currenctfp;
	}

	public DynamicObject getCurrentOrg() {
		return currentOrg;
	}

	public void setCurrentOrg(DynamicObject currentOrg) {
		this.currentOrg = currentOrg;
	}
}
