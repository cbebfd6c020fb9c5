package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** The lists of rules, merge and conversion open from the app home on a new model with what their openers pass. */
public class RulesListsJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    @Test
    public void listsOpenOnTheModelWithTheirOpenersParameters() {
        long modelId = host.newModel();
        long scenarioId = member(modelId, "bcm_scenemembertree", "Scenario");
        long yearId = member(modelId, "bcm_fymembertree", "FY2026");
        long periodId = member(modelId, "bcm_periodmembertree", "Period");
        // a top organisation: the merge control list's check status link of an org right under Entity
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", modelId);
        org.set("number", "E01");
        org.set("name", "E01");
        org.set("parent", member(modelId, "bcm_entitymembertree", "Entity"));
        SaveServiceHelper.save(new DynamicObject[] { org });
        Map<String, Pair<Long, String>> mergedim = new HashMap<>();
        mergedim.put("model", Pair.onePair(modelId, "M001"));
        mergedim.put("scenario", Pair.onePair(scenarioId, "Scenario"));
        mergedim.put("year", Pair.onePair(yearId, "FY2026"));
        mergedim.put("period", Pair.onePair(periodId, "Period"));
        mergedim.put("org", Pair.onePair(org.getLong("id"), "E01"));
        for (String open : new String[] { "bcm_bizruledeleterecord KEY_MODEL_ID=\"" + modelId + "\"",
                "bcm_brexecuteinfo modelid=\"" + modelId + "\"", "bcm_convertdifflist", "bcm_exchangerate_maintain",
                "bcm_showprogress KEY_MODEL_ID=" + modelId + " scenario=" + scenarioId + " year=" + yearId + " period=" + periodId,
                "bcm_mergecheckshowbybp bpType=rpt title=E01 mergedim=" + ObjectSerialUtil.toByteSerialized(mergedim) }) {
            host.run("use bcm_apphome", "open " + open);
            assertEquals(open, "[]", JobHost.errors(host.current()).toString());
        }
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
}
