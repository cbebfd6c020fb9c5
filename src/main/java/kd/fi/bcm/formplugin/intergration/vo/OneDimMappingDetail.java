/*
 * Mutable bean pairing a source dimension and value with a target dimension and value. It has no
 * constructor, so all four fields stay null until set.
 */
package kd.fi.bcm.formplugin.intergration.vo;

public class OneDimMappingDetail {
	String srcDim;
	String targDim;
	String srcValue;
	String targValue;

	public String getSrcDim() {
		return srcDim;
	}

	public void setSrcDim(String srcDim) {
		this.srcDim = srcDim;
	}

	public String getTargDim() {
		return targDim;
	}

	public void setTargDim(String targDim) {
		this.targDim = targDim;
	}

	public String getSrcValue() {
		return srcValue;
	}

	public void setSrcValue(String srcValue) {
		this.srcValue = srcValue;
	}

	public String getTargValue() {
		return targValue;
	}

	public void setTargValue(String targValue) {
		this.targValue = targValue;
	}



}
