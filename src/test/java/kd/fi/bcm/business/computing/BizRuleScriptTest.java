package kd.fi.bcm.business.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/** The rule script: what parses, and statements run in order over the cube with the rule's context. */
public class BizRuleScriptTest {

    @Test
    public void scriptsThatDoNotParseAreTold() {
        assertNull(BizRuleScript.check("// a comment only\n"));
        assertEquals("not an assignment: v(\"A.1\")", BizRuleScript.check("v(\"A.1\")"));
        assertEquals("unknown function: sum(\"A.1\")", BizRuleScript.check("v(\"A.1\") = sum(\"A.1\")"));
        assertEquals("the left side is not one v() cell: 3 = 4", BizRuleScript.check("3 = 4"));
    }

    /** A later statement reads what an earlier one wrote; comments and a cell without value (zero) are passed over. */
    @Test
    public void statementsRunInOrderInTheContext() {
        BizRuleExecParam param = new BizRuleExecParam("RS01");
        param.addCommonParamPair("Entity", 1L, "E01");
        int written = BizRuleScript.parse("v(\"Account.A1\") = 4 // seed\nv(\"A.A2\", \"AuditTrail.EJE\") = v(\"A.A1\") / 8 + v(\"A.A9\");")
                .run(param);

        assertEquals(2, written);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "AuditTrail");
        select.addMeasures(BizRuleScript.MEASURE);
        assertEquals("{E01|A1|null=4, E01|A2|EJE=0.5}", OlapServiceHelper.queryData(select, "RS01").toString());
        assertEquals(new BigDecimal("0.5"), OlapServiceHelper.queryData(select, "RS01").get("E01|A2|EJE"));
    }
}
