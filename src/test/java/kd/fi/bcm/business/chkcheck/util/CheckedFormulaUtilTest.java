package kd.fi.bcm.business.chkcheck.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;

/** The formula editor's text turned into check formulas: items, comparison, calculation and factor checks. */
public class CheckedFormulaUtilTest {

    private final IPageCache cache = new PageCache("chk");

    /** Items become their cached formulas (with their templates where stored), split at the comparison outside brackets. */
    @Test
    public void itemsBecomeTheirFormulasAndTheFormulaSplitsAtItsComparison() {
        cache.put("formula_fx_a", "V(\"A.1122\")");
        cache.put("formula_temp_b", "V(\"A.2202\")");
        cache.put("formula_temp_bformula_withtemp", "V(\"@TMP.BS\",\"A.2202\")");
        Object[] result = CheckedFormulaUtil.changeVFuntionToNumber("{\"formula_fx_a\",\"Receivable\"}+1>={\"formula_temp_b\",\"Payable\"}", cache);
        CheckedFormulaUtil.FormulaBuilder sides = (CheckedFormulaUtil.FormulaBuilder) result[0];
        assertEquals("V(\"A.1122\")+1|>=|V(\"A.2202\")", sides.getLeftsb() + "|" + sides.getCompsb() + "|" + sides.getRigntsb());
        assertEquals("V(\"A.1122\")+1>=V(\"@TMP.BS\",\"A.2202\")", result[2]);

        ChkFormulaModel model = new ChkFormulaModel();
        CheckedFormulaUtil.checkFormula("{\"formula_fx_a\",\"Receivable\"}<>{\"formula_temp_b\",\"Payable\"}", cache, model,
                "V(\"A.1122\")<>V(\"A.2202\")");
        assertEquals("V(\"A.1122\")|V(\"A.2202\")|5|V(\"@TMP.BS\",\"A.2202\")",
                model.getLeftformula() + "|" + model.getRightformula() + "|" + model.getComparetype() + "|" + model.getRformulatemp());
        assertEquals("IF(V(\"A.1\")>0,1,0)", CheckedFormulaUtil.transToFormulaOld("IF(V(\"A.1\")>0,1,0)", cache).getLeftsb());
    }

    /** A plain formula needs a comparison and sides that calculate; an item no longer cached is refused. */
    @Test
    public void formulasWithoutComparisonOrCalculationOrWithALostItemAreRefused() {
        cache.put("formula_fx_a", "V(\"A.1122\")");
        refused(() -> CheckedFormulaUtil.checkFormula("x", cache, new ChkFormulaModel(), "V(\"A.1122\")"), "公式中必须有比较符。");
        refused(() -> CheckedFormulaUtil.checkFormula("x", cache, new ChkFormulaModel(), "V(\"A.1122\")*=2"), "公式无法计算，请检查公式。");
        refused(() -> CheckedFormulaUtil.changeVFuntionToNumber("{\"formula_fx_gone\",\"Cash\"}=0", cache), "公式项“Cash”已失效，请重新添加。");
    }

    /** A check template's difference formula may use only the template page's factors. */
    @Test
    public void differenceFormulaTakesOnlyTheTemplatesFactors() {
        CheckedFormulaUtil.checkCanExcecuteDiff("if(abs(CVT(\"check@diff\"))>10,CVT(\"diffmodetype@2\"),CVT(\"dc0@dc0\"))", "", true);
        refused(() -> CheckedFormulaUtil.checkCanExcecuteDiff("CVT(\"check@other\")", "", true), "公式因子check@other不存在。");
        refused(() -> CheckedFormulaUtil.checkCanExcecuteDiff("CVT(\"check@diff\"", "", true), "公式无法计算，请检查公式。");
    }

    /** Text items must be closed and stand inside a call; they are left out of the check for full-width signs. */
    @Test
    public void textItemsAreClosedAndInsideCalls() {
        assertTrue(CheckedFormulaUtil.validFormulaTextItem("V(\"A.现金（一）\")=0"));
        assertFalse(CheckedFormulaUtil.validFormulaTextItem("V(\"A.1\")=\"x\""));
        assertFalse(CheckedFormulaUtil.validFormulaTextItem("V(\"A.1)=0"));
        assertEquals("V()=0", CheckedFormulaUtil.removeTextFormulaItem("V(\"A.现金（一）\")=0"));
    }

    private static void refused(Runnable call, String message) {
        try {
            call.run();
            fail("not refused: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
