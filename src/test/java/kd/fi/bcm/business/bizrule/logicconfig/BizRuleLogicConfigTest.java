/*
 * Checks the parts a configured business rule is built from: stored condition and scope texts
 * parsed and printed back, the script each part generates, and copy and clear logics whose scripts
 * are run against cube LC01. The copy and clear test first seeds cells with a script, then builds
 * a range from two scopes and an empty condition and feeds each logic's generated script back
 * through BizRuleScript.parse. The last test checks how a V formula with an expression member
 * becomes script text and which page a logic kind opens.
 */
package kd.fi.bcm.business.bizrule.logicconfig;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionClear;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionCopy;
import kd.fi.bcm.business.computing.BizRuleScript;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** A configured rule's parts: their stored texts read back, their script, and the copy and clear logics run. */
public class BizRuleLogicConfigTest {

    /**
     * Each stored text must print back unchanged from its parsed parts, and the same parts give
     * the script checked next.
     */
    @Test
    public void storedConditionAndScopeAreReadBackAndScripted() {
        // Two conditions, each ended by a semicolon: entity numbers E01,E02 and account number
        // 1001; the script joins them with ||.
        String conditions = "bcm_entitymembertree|number|2|E01,E02|1;2|bcm_accountmembertree|number|1|1001|2;";
        BizRuleComponent condition = new BizRuleComponentIfCondition(BizRuleIfCondition.parseCondition(conditions, null, 0L));
        assertEquals(conditions, condition.toString());
        assertEquals("isMember(\"Entity\", \"number\", \"in\", \"E01,E02\") || isMember(\"Account\", \"number\", \"=\", \"1001\")",
                condition.generateJsScript());

        String scopes = "Account|1001@20,1002| ;Entity| |E03;";
        BizRuleComponent scope = new BizRuleComponentScope(BizRuleScope.parseScope(scopes, 0L), 0L);
        assertEquals(scopes, scope.toString());
        assertEquals("scope(\"Account@1001.children(),Account@1002\", \"!Entity@E03\")", scope.generateJsScript());
    }

    /** A copy writes the copy source's values into each organisation of its range; a clear empties the range. */
    @Test
    public void copyAndClearLogicsRunOverTheirRange() {
        // Seeds E01 IRpt A1 = 7, E02 IRpt A1 = 8 and E02 EIRpt A1 = 1; the EIRpt cell is on
        // neither the source's process nor the range's, so it shows that neither logic touches
        // other cells.
        BizRuleScript.parse("save('E@E01,A@A1,BP@IRpt', 7); save('E@E02,A@A1,BP@IRpt', 8); save('E@E02,A@A1,BP@EIRpt', 1);").run("LC01", new TreeMap<>());
        // The copy source maps dimension BP to IRpt, the process the values are read from.
        Map<String, String> source = new LinkedHashMap<>();
        source.put("BP", "IRpt");
        BizRuleScope entities = new BizRuleScope();
        entities.setDimension("Entity");
        entities.setIncludeNumber("E01,E02");
        BizRuleScope process = new BizRuleScope();
        process.setDimension("Process");
        process.setIncludeNumber("RAdj");
        // The range is entities E01 and E02 on process RAdj.
        BizRuleComponent range = new BizRuleComponentScope(Arrays.asList(entities, process), 0L);
        // An empty condition list, so the logic applies throughout its range.
        BizRuleComponent always = new BizRuleComponentIfCondition(Arrays.asList());

        BizRuleScript.parse(new BizRuleFunctionCopy("1", "Copy", "L1", always, range, new BizRuleComponentCopySource(source)).generateJsScript().toString())
                .run("LC01", new TreeMap<>());
        // Each organisation's IRpt value now also stands on RAdj: 7 for E01, 8 for E02.
        assertEquals("{E01|IRpt|A1=7, E01|RAdj|A1=7, E02|EIRpt|A1=1, E02|IRpt|A1=8, E02|RAdj|A1=8}", cells());

        BizRuleScript.parse(new BizRuleFunctionClear("0", "Clear", "L2", always, range).generateJsScript().toString()).run("LC01", new TreeMap<>());
        // The clear removed only the two RAdj cells; the seeded cells remain.
        assertEquals("{E01|IRpt|A1=7, E02|EIRpt|A1=1, E02|IRpt|A1=8}", cells());
    }

    /** A V formula's script form keeps a member given by an expression for the script to compute; the logic pages by kind. */
    @Test
    public void vFormulaScriptFormAndLogicPages() {
        VFormula v = new VFormula();
        v.initParam(new ParamList());
        v.getParamList().add(new ParamItem("A@1001"));
        v.getParamList().add(new ParamItem("FY@ctx.FY.lastYear()"));
        // The plain member stays literal, while the expression member is spliced in with a quote
        // and plus on each side, so the script computes it when run.
        assertEquals("v('A@1001,FY@\"+ctx.FY.lastYear()+\"')", BizRuleUtil.convert2Js(v));
        // A logic code and a button key each map to their logic's page.
        assertEquals("bcm_bizrulelogicalcopy", BizRuleUtil.getLogicForm("2"));
        assertEquals("bcm_bizrulelogicalclear", BizRuleUtil.getLogicForm("btn_clear"));
    }


    /**
     * TreeMap sorts the keys so the printed cells do not depend on the query's order.
     */
    private static String cells() {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Process", "Account");
        select.addMeasures("FMONEY");
        return new TreeMap<>(OlapServiceHelper.queryData(select, "LC01")).toString();
    }
}
