/*
 * Serializable description of one column of a check report: its code, display name, whether it
 * holds amounts, how its detail header cells merge, its width, and a position that is set later
 * through setIndex. The code, name, amount flag and merge mode are fixed at construction.
 */
package kd.fi.bcm.formplugin.check.sum;

import java.io.Serializable;

/**
 * 平衡表列
 * 
 */
public class CheckReportColumn implements Serializable {

	private static final long serialVersionUID = 778741661497563802L;

	// 列编码
	private String number;
	// 列名称
	private String name;
	//列顺序
	private Integer index;
	
	// 是否金额列
	private boolean isDigital;
	// 明细列头合并单元格，0：不合并，1:合并，2：年合并，3：年+期间合并
	private int mergeType = 0;
	// 列宽，默认 120
	private int colWidth = 120;
	
	/**
	 * Leaves colWidth at its default of 120 and index as null.
	 */
	public CheckReportColumn(String number, String name, boolean isDigital, int mergeType) {
		super();
		this.number = number;
		this.name = name;
		this.isDigital = isDigital;
		this.mergeType = mergeType;
	}

	public CheckReportColumn(String number, String name, boolean isDigital, int mergeType, int colWidth) {
		super();
		this.number = number;
		this.name = name;
		this.isDigital = isDigital;
		this.mergeType = mergeType;
		this.colWidth = colWidth;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * Index is the only field that can change after construction, and getIndex returns null until
	 * this is called.
	 */
	public void setIndex(Integer index) {
		this.index =index;
	}
	
	public Integer getIndex() {
		return index;
	}
	
	public boolean isDigital() {
		return isDigital;
	}
	
	public int getMergeType() {
		return mergeType;
	}

	public int getColWidth() {
		return colWidth;
	}
}
