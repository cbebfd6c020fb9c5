/*
 * Describes one floating area by its current range and its original range, each written as two
 * cell positions joined by a colon. Each row count takes the row of the first cell, as given by
 * ExcelUtils.pos2Y, away from the row of the second and adds one, so rows 3 and 6 give 4.
 * Instances sort by the first cell of the original range, comparing the row first and then the
 * column.
 */
package kd.fi.bcm.formplugin.report.export;

import kd.fi.bcm.common.util.ExcelUtils;

import org.jetbrains.annotations.NotNull;

public class FloatAreaInfo implements Comparable<FloatAreaInfo> {
	private String dynRange;
	private String orginDynRange;

    public FloatAreaInfo(String dynRange, String orginDynRange) {
		this.dynRange = dynRange;
		this.orginDynRange = orginDynRange;
	}

	public int getFloatRowCount() {
		return ExcelUtils.pos2Y(dynRange.split(":")[1]) - ExcelUtils.pos2Y(dynRange.split(":")[0]) + 1;
	}

	public int getOrgFloatRowCount() {
		return ExcelUtils.pos2Y(orginDynRange.split(":")[1]) - ExcelUtils.pos2Y(orginDynRange.split(":")[0]) + 1;
	}

	public String getDynRange() {
		return dynRange;
	}

	public void setDynRange(String dynRange) {
		this.dynRange = dynRange;
	}

	public String getOrginDynRange() {
		return orginDynRange;
	}

	public void setOrginDynRange(String orginDynRange) {
		this.orginDynRange = orginDynRange;
	}

	@Override
	public int compareTo(@NotNull FloatAreaInfo o) {
		int row1 = ExcelUtils.pos2Y(getOrginDynRange().split(":")[0]);
		int row2 = ExcelUtils.pos2Y(o.getOrginDynRange().split(":")[0]);
		int col1 = ExcelUtils.pos2X(getOrginDynRange().split(":")[0]);
		int col2 = ExcelUtils.pos2X(o.getOrginDynRange().split(":")[0]);
		if (row1 > row2) {
			return 1;
		}
		if (row1 < row2) {
			return -1;
		}
		if (col1 > col2) {
			return 1;
		}
		if (col1 < col2) {
			return -1;
		}
		return 0;
	}
}
