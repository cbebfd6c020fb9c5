/*
 * Checks the float areas on sheet 0 and rejects any floating line whose floated member cells are
 * only partly filled. For each base point it walks every line of the dynamic range along the float
 * direction. At each floated, non-sequence inner line's offset it reads the cell and records
 * whether it is blank or filled, then decides for that line.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

import org.apache.commons.lang3.StringUtils;

public class ReportOPValidator {
	
	
	/**
	 * Returns false when a floating line has some floated members filled in and others left blank.
	 */
	public static boolean validateFloatMemberInput(SpreadManager sm) {
		Sheet sheet = sm.getBook().getSheet(0);
		// True when the cell carries no member, so a null or empty member counts as blank.
		Predicate<Cell> testHasValue = cell -> cell.getMemberFromUserObject()==null || cell.getMemberFromUserObject().isEmpty();
		Predicate<Map<String,String>> testHasNullValue = m->m.values().contains(null);
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
				RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
				// Horizontal floats step lines along X and measure inner-line offsets from the Y
				// start; vertical floats swap the axes.
				int startIndex = basePoint.isDirectHoriz() ? baseRangeModel.getX_start() : baseRangeModel.getY_start();
				int endIndex = basePoint.isDirectHoriz() ? baseRangeModel.getX_end() : baseRangeModel.getY_end();
				int rangeStartIndex = basePoint.isDirectHoriz() ? baseRangeModel.getY_start() : baseRangeModel.getX_start();
				Cell cell;
				for (int i = startIndex; i <= endIndex; i++) {
					boolean isAllFloatBlank= true;
					boolean ishasFloatBlank = false;
					Map<String, String> loopRCs = new HashMap<>(16);
					for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
						if (!basePointInnerLineInfo.isFloated() || basePointInnerLineInfo.isSeq()) {
							continue;
						}
						int offset = basePointInnerLineInfo.getOffset();
						// A negative offset has no cell in the range, so that inner line is
						// skipped.
						if (offset < 0) {
							continue;
						}
						int index = rangeStartIndex + offset;
						if (basePoint.isDirectHoriz()) {
							cell = sheet.getCell(index, i);
						} else {
							cell = sheet.getCell(i, index);
						}
						// A company dimension with a numberfrom source is marked "1" like a blank
						// but sets neither flag, so it alone never fails a line.
						if(DimTypesEnum.MYCOMPANY.getNumber().equals(basePointInnerLineInfo.getDimension().getNumber())
								&& StringUtils.isNotEmpty(basePointInnerLineInfo.getNumberfrom())) {
							loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(), "1");
							continue;
						}
						
						// Blank cells map their dimension to "1" and filled ones to null; a later
						// inner line with the same dimension overwrites the earlier entry.
						if (testHasValue.test(cell)) {
							loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(),"1");
							ishasFloatBlank = true;
						} else {
							isAllFloatBlank = false;
							loopRCs.put(basePointInnerLineInfo.getDimension().getNumber(),null);
						}
					}
					
					// Fails on a mixed line. For example, with one floated member filled and one
					// empty, both flags are set and the map holds a null.
					if(ishasFloatBlank && (!isAllFloatBlank) && (testHasNullValue.test(loopRCs))) {
						return false;
					}  
				}


			}
		}
		return true;
	}

}
