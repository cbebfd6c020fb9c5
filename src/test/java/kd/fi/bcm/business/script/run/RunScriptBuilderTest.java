/*
 * Seeds cube RB01 with three cells through a parsed business-rule script and drives the run-script
 * builder against it. The builder copies ATTotal/IRpt values into EntityInput/RAdj for entities
 * E01 and E02, then clears EntityInput for E02, and the cube is read after each run. A separate
 * test nests one XDM method call inside another and checks the generated formula text.
 */
package kd.fi.bcm.business.script.run;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.computing.BizRuleScript;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;

/** Cube scripts built and run: a copy between processes over a range of organisations, a clear; an XDM expression. */
public class RunScriptBuilderTest {

    @Test
    public void copyOverTheRangeThenClear() {
        // Seeds E01/A1=5, E02/A2=6 and E03/A1=7 under ATTotal and IRpt, and E03 lies outside the
        // copy scope below.
        BizRuleScript.parse("save('E@E01,AT@ATTotal,BP@IRpt,A@A1', 5); save('E@E02,AT@ATTotal,BP@IRpt,A@A2', 6);"
                + "save('E@E03,AT@ATTotal,BP@IRpt,A@A1', 7);").run("RB01", new TreeMap<>());
        RunScriptBuilder copy = new RunScriptBuilder("RB01");
        // The parts are appended in order: target v(...), equals sign, source v(...);
        // endRunExpress then closes the expression before the scope is added.
        copy.appendV(new PairList<String, String>().addPair("AuditTrail", "EntityInput").addPair("Process", "RAdj"));
        copy.appendEqualSign();
        copy.appendV(new PairList<String, String>().addPair("AuditTrail", "ATTotal").addPair("Process", "IRpt"));
        copy.endRunExpress();
        copy.addDimensionScope("Entity", new String[] {"E01", "E02"});
        // The scope wraps the whole expression, as runs(scope(...), "target=source");.
        assertEquals("runs(scope(\"Entity@E01,Entity@E02\"), \"v('AuditTrail@EntityInput,Process@RAdj')=v('AuditTrail@ATTotal,Process@IRpt')\");",
                copy.toScript());
        copy.runScript();
        // Keys read Entity|Process|Account, and E03's 7 is not copied because the scope names only
        // E01 and E02.
        assertEquals("{E01|RAdj|A1=5, E02|RAdj|A2=6}", cells("EntityInput"));

        RunScriptBuilder clear = new RunScriptBuilder("RB01");
        clear.appendV(PairList.newWithParam("AuditTrail", "EntityInput"));
        clear.appendEqualSign();
        // A null right-hand side makes the run empty the target cells instead of copying into
        // them.
        clear.appendStr(null);
        clear.endRunExpress();
        clear.addDimensionScope("Entity", new String[] {"E02"});
        clear.runScript();
        // Only E02 was in the clearing scope, so E01's copied 5 stays.
        assertEquals("{E01|RAdj|A1=5}", cells("EntityInput"));
    }

    @Test
    public void xdmExpressionOfModelAndMethods() {
        CommonFormulaModel scope = new CommonFormulaModel();
        XdmExpressionGenerator.appendXdmModel(scope, "EXT01");
        XdmExpressionGenerator.appendMethod(scope, "XDMScope", "Scenario['S1'],Year['FY2026']");
        CommonFormulaModel formula = new CommonFormulaModel();
        XdmExpressionGenerator.appendXdmModel(formula, "EXT01");
        // The scope model's generated expression is the last argument, so the output nests
        // XDM('EXT01').XDMScope(...) inside getColSum.
        XdmExpressionGenerator.appendMethod(formula, "getColSum", "'F1'," + XdmExpressionGenerator.generateFormulaExpression(scope));
        assertEquals("X(\"XDM('EXT01').getColSum('F1',XDM('EXT01').XDMScope(Scenario['S1'],Year['FY2026']))\")",
                XdmExpressionGenerator.generateFormulaFunction(formula));
    }

    /**
     * Reads RB01 for one audit-trail member over Entity, Process and Account into a TreeMap, so
     * keys print sorted and the string compares the same on every run.
     */
    private static String cells(String auditTrail) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("AuditTrail", new String[] {auditTrail});
        select.addDims("Entity", "Process", "Account");
        select.addMeasures("FMONEY");
        return new TreeMap<>(OlapServiceHelper.queryData(select, "RB01")).toString();
    }
}
