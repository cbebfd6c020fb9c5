package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Push to EA (bcm_ea_datapush_form, EADataPushBillPlugin) opened from the model list's btn_olapextract, its scheme page bcm_ea_datapushschempop. */
public class EADataPushJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A save before the organisation, account, year and period are picked is refused; the organisation E01, the accounts 1001 and
     * 1002 made in the dimension manager, the year and the period picked on the member picker and saved as scheme S01, whose rows
     * hold the picked members; the export to a flat file writes the two cells imported on the model list; a second scheme under the
     * number S01 is refused on the scheme page.
     */
    @Test
    public void pickedMembersSavedAsAPushSchemeAndExported() throws java.io.IOException {
        long modelId = host.newModel();
        InnerTradeJobTest.legalOrg(host, modelId);
        for (String account : new String[] { "1001", "1002" }) {
            host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                    "item toolbarap baritemaddsub", "set number " + account, "set name A" + account, "op save", "close", "close");
        }
        long year = QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "like", "FY%") }).get(0).getLong("id");
        String cells = ";M_YearTotal;" + BusinessDataServiceHelper.loadSingle(year, "bcm_fymembertree").getString("number")
                + ";Scenario;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;DataType;";
        ModelConfigJobTest.importCells(host, folder.getRoot(), "E01;1001" + cells + "100\nE01;1002" + cells + "40");
        AbstractFormView push = host.run("close", "item toolbarap btn_olapextract", "item toolbarap btn_save");
        assertEquals("bcm_ea_datapush_form", push.getFormId());
        assertEquals("[]", JobHost.errors(push).toString());
        assertTrue(push.getMessages().toString(), push.getMessages().contains("[tip] 请选择组织、科目、财年、期间。"));
        pick("entity", memberId("bcm_entitymembertree", modelId, "E01"));
        pick("account", memberId("bcm_accountmembertree", modelId, "1001"), memberId("bcm_accountmembertree", modelId, "1002"));
        pick("year", year);
        pick("period", memberId("bcm_periodmembertree", modelId, "M_YearTotal"));
        assertEquals("A1001,A1002", push.getModel().getValue("account"));
        host.run("item toolbarap btn_save", "set number S01", "set name Push1", "click btn_ok");
        assertTrue(push.getMessages().toString(), push.getMessages().contains("[success] 保存成功。"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_ea_datapushschemdata", "id",
                new QFilter[] { new QFilter("number", "=", "S01"), new QFilter("model", "=", modelId) }).getLong("id"), "bcm_ea_datapushschemdata");
        assertEquals("Push1", scheme.getString("name"));
        List<Long> members = new ArrayList<>();
        scheme.getDynamicObjectCollection("commembentry").forEach(row -> members.add(row.getLong("commembid")));
        assertEquals(members.toString(), 5, members.size());
        assertTrue(members.toString(), members.contains(memberId("bcm_accountmembertree", modelId, "1001"))
                && members.contains(memberId("bcm_accountmembertree", modelId, "1002")));
        host.run("use bcm_ea_datapush_form", "item toolbarap btn_exp_scheme");
        assertTrue(push.getMessages().toString(), push.getMessages().stream().anyMatch(m -> m.startsWith("[message] 数据导出成功,总数据：2，")));
        // a new scheme (save as) under the same number is refused on the scheme page
        AbstractFormView pop = host.run("use bcm_ea_datapush_form", "item toolbarap btn_save_as", "set number S01", "set name Push2", "click btn_ok");
        assertEquals("bcm_ea_datapushschempop", pop.getFormId());
        assertTrue(pop.getMessages().toString(), pop.getMessages().contains("[tip] 编码重复。"));
        assertEquals(1, QueryServiceHelper.query("bcm_ea_datapushschemdata", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /** Picks the members on the member picker that the push page's dimension field opens. */
    private void pick(String field, long... memberIds) {
        host.run("use bcm_ea_datapush_form", "click " + field);
        for (long memberId : memberIds) {
            host.run("node membertreeap " + memberId, "click addoneb");
        }
        host.run("click btnok", "use bcm_ea_datapush_form");
    }

    private static long memberId(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
}
