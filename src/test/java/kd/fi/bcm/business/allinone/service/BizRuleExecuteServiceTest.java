/*
 * Runs business rules placed on process members of one model and reads the written cube cells
 * back. The rule helper saves a process member, a rule whose content is a script, and the record
 * placing that rule on that process; the test places three such rules and asks the service to run
 * two processes in USD. The cube query lists every cell with its seven dimension members, so the
 * result shows both which rules ran and where they wrote.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** The rules of a conversion's processes run in the context's organisation, period and target currency. */
public class BizRuleExecuteServiceTest {
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    /** The rules placed on IRpt and RAdj run, each with its process; a rule on another process does not. */
    @Test
    public void rulesOfTheGivenProcessesRunInTheCurrency() {
        // Emptied here rather than in a constructor; the snapshot field was taken before this
        // line, and the @After method puts it back.
        EntityStore.restore(new HashMap<String, Object>());
        DynamicObject model = save(BusinessDataServiceHelper.newDynamicObject("bcm_model"), "BR01");
        save(member("bcm_currencymembertree", model), "USD");
        rule(model, "IRpt", "save(\"Account@A1\", 1);");
        rule(model, "RAdj", "save(\"Account@A2\", 2);");
        rule(model, "ERpt", "save(\"Account@A3\", 3);");
        // Read against the key layout of the assertion, E01, FY2026, M_M01 and MRpt fill Entity,
        // Year, Period and Scenario in the written cells.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(model.getPkValue(), "BR01"), SimpleItem.newOne(11L, "E01"),
                SimpleItem.newOne(12L, "FY2026"), SimpleItem.newOne(13L, "M_M01"), SimpleItem.newOne(14L, "MRpt"), false);

        // Only IRpt and RAdj are named, so the rule on ERpt is not run.
        new BizRuleExecuteService(ctx).executeRule(Arrays.asList("IRpt", "RAdj"), "USD");

        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Year", "Period", "Scenario", "Currency", "Process", "Account");
        select.addMeasures("FMONEY");
        // TreeMap sorts the keys so the string does not depend on the query's order; A3 is absent
        // because the ERpt rule did not run, and each script's account and value appear under its
        // own process.
        assertEquals("{E01|FY2026|M_M01|MRpt|USD|IRpt|A1=1, E01|FY2026|M_M01|MRpt|USD|RAdj|A2=2}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "BR01")).toString());
    }

    /**
     * Each call adds one process member named by processNumber and one rule numbered R plus that
     * number, so the three calls make distinct rules.
     */
    private static void rule(DynamicObject model, String processNumber, String script) {
        DynamicObject process = save(member("bcm_processmembertree", model), processNumber);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentity");
        rule.set("model", model);
        rule.set("content", script);
        rule.set("executetype", "0");
        save(rule, "R" + processNumber);
        DynamicObject placed = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
        placed.set("model", model);
        placed.set("member", process);
        placed.set("bizrule", rule);
        SaveServiceHelper.save(new DynamicObject[] {placed});
    }

    /**
     * Returns an unsaved object with only its model set; callers pass it to save, which gives it a
     * number.
     */
    private static DynamicObject member(String entity, DynamicObject model) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", model);
        return member;
    }

    /**
     * Sets the number, saves, and returns the same object so calls can be nested.
     */
    private static DynamicObject save(DynamicObject object, String number) {
        object.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }
}
