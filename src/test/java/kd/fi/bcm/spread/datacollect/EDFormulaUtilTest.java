/*
 * Checks the formula pass over a spreadsheet with one extended data area. The first test builds
 * the area by hand and sets a calculated column. It then checks that calExtFormula fills that
 * column row by row and evaluates a sum formula over it. The second test checks what happens to a
 * cell whose formula does not parse.
 */
package kd.fi.bcm.spread.datacollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/** Formulas over an extended data area: a calculated column row by row, a sum cell over the area. */
public class EDFormulaUtilTest {

    @Test
    public void calculatedColumnAndSumCellAreCalculated() {
        // Row 0 carries the ext_col tags that name each column, so the EDC("qty") and
        // edc("amount") references resolve to columns A, B and C of the area.
        SpreadManager sm = new SpreadManager("R", null);
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.getCell(0, 0).setUserObject("ext_col", "qty");
        sheet.getCell(0, 1).setUserObject("ext_col", "price");
        sheet.getCell(0, 2).setUserObject("ext_col", "amount");
        // The area A2:C3 covers rows 1 and 2, so amount is worked out for exactly those two rows.
        PositionInfo area = new PositionInfo("A2", "A2:C3");
        ExtendInfo ext = new ExtendInfo("EM01", "G01");
        ext.setCalculateInfos(Collections.singletonList(new CalculateInfo("amount", "EDC(\"qty\")*EDC(\"price\")")));
        area.setExtendInfos(ext);
        sm.getAreaManager().addArea(area, null, null);
        sheet.getCell(1, 0).setValue("2");
        sheet.getCell(1, 1).setValue("3.5");
        sheet.getCell(2, 0).setValue("4");
        sheet.getCell(2, 1).setValue("1");
        // Sits below the area; edc("amount") here stands for the amount cells of the area, giving
        // 7.0 + 4 + 1 = 12.0.
        sheet.getCell(4, 2).setFormula("=edc(\"amount\")+1");

        assertTrue(EDFormulaUtil.checkHasSumCal(sm));
        EDFormulaUtil.calExtFormula("M1", sm);

        // Row 1 gives 2 × 3.5 = 7.0 and row 2 gives 4 × 1 = 4, each in the amount column C.
        assertEquals("7.0", sheet.getCell(1, 2).valueToString());
        assertEquals("4", sheet.getCell(2, 2).valueToString());
        assertEquals("12.0", sheet.getCell(4, 2).valueToString());
        // The unit cell of the sum cell is the amount cell of the area's first row.
        assertEquals(sheet.getCell(1, 2), EDFormulaUtil.getXSumCellUnitCell(sm, sheet.getCell(4, 2)));
    }

    @Test
    public void formulaThatDoesNotParseLeavesTheCellEmpty() {
        SpreadManager sm = new SpreadManager("R", null);
        Sheet sheet = sm.getBook().getSheet(0);
        // The bare word total makes the formula fail to parse; the earlier value "old" is set only
        // to show that it gets cleared.
        sheet.getCell(0, 0).setFormula("=edc(\"x\")+total");
        sheet.getCell(0, 0).setValue("old");
        EDFormulaUtil.calExtFormula("M1", sm);
        assertEquals("", sheet.getCell(0, 0).valueToString());
    }
}
