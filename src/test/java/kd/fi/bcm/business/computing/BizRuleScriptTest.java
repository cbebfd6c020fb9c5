package kd.fi.bcm.business.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.TreeMap;

import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/** The rule script: JavaScript that compiles, its rule functions run over the cube in the rule's context. */
public class BizRuleScriptTest {

    @Test
    public void scriptsThatDoNotCompileAreToldWithTheirLine() {
        assertNull(BizRuleScript.check("// a comment only\nlet x = v(\"A@1\", 0);\nif (x > 1) {\n save(\"A@2\", x);\n}"));
        assertEquals("第2行：syntax error", BizRuleScript.check("let x = 1;\nlet y = ;"));
        assertEquals("第1行：missing ) after argument list", BizRuleScript.check("save(\"A@2\", 1;"));
    }

    /**
     * v() reads (a default for an empty cell), save() writes in round()'s decimals; a later line reads an earlier write;
     * a cell text "dimension.member" names LastPeriod relative to the context (December of the year before the first).
     */
    @Test
    public void statementsRunInOrderInTheContext() {
        BizRuleExecParam param = new BizRuleExecParam("RS01");
        param.addCommonParamPair("Entity", 1L, "E01");
        param.addCommonParamPair("Year", 2L, "FY2026");
        param.addCommonParamPair("Period", 3L, "M_M01");
        int written = BizRuleScript.parse("save(\"Account@A1\", 4); // seed\nround(2);\n"
                + "save(\"A@A2,AuditTrail@EJE\", v(\"A@A1\") / 3 + v(\"A@A9\", 1));\nendRound();\n"
                + "save(\"Account.A3,Period.LastPeriod\", v(\"Account.A1,Period.CurrentPeriod\"));").run(param);

        assertEquals(3, written);
        assertEquals("{E01|FY2025|M_M12|A3|null=4, E01|FY2026|M_M01|A1|null=4, E01|FY2026|M_M01|A2|EJE=2.33}",
                cells("RS01", "Entity", "Year", "Period", "Account", "AuditTrail"));
    }

    /** runs() computes its expression for each member of its range and each cell that the right side reads. */
    @Test
    public void runsGoesOverTheRangeAndTheCellsRead() {
        BizRuleScript.parse("save('E@E01,A@A1,C@USD', 2); save('E@E01,A@A1,C@CNY', 3); save('E@E02,A@A1,C@USD', 5);\n"
                + "runs(scope('E@E01,E@E02,E@E03'), \"v('A@A2')=v('A@A1') > 2 ? v('A@A1') * 10 : 0\");").run("RS02", new TreeMap<>());

        assertEquals("{E01|A1|CNY=3, E01|A1|USD=2, E01|A2|CNY=30, E01|A2|USD=0, E02|A1|USD=5, E02|A2|USD=50}",
                cells("RS02", "Entity", "Account", "Currency"));
    }

    /** A failing function call is told with its line; so is a runs expression that is no cell assignment. */
    @Test
    public void failuresOfTheRunAreToldWithTheirLine() {
        assertRunFails("let a = 1;\nsave(\"Nowhere@X\", a);", "第2行：维度不存在：Nowhere");
        assertRunFails("runs(scope('E@E01'), \"1 + 1\");", "第1行：不是 v() 单元格赋值：1 + 1");
        assertRunFails("undefinedFunction();", "第1行：ReferenceError: \"undefinedFunction\" is not defined.");
    }

    private static void assertRunFails(String script, String message) {
        try {
            BizRuleScript.parse(script).run("RS03", new TreeMap<>());
            fail(script);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static String cells(String cube, String... dimensions) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dimensions);
        select.addMeasures(BizRuleScript.MEASURE);
        return new TreeMap<>(OlapServiceHelper.queryData(select, cube)).toString();
    }
}
