/*
 * Checks that an initial period set for an organisation is stored and shown in the initial period
 * list. Setup signs in, saves a data source and model IP01 through their forms, then reads back
 * the model, its Entity root member and its scenario. It stores one child organisation, E01, under
 * that root. The test filters the list to that model, scenario and root, sets year and period in
 * the dialog, and checks both the stored record and the list row.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Period initialisation (InitPeriodListPlugin, InitPeriodSetPlugin) on a model made through its form. */
public class AdjustInitPeriodJobTest {
    /**
     * A fresh host per test, signed in by setup and restored after each test.
     */
    private JobHost host;
    private long modelId;
    private long rootId;
    private long scenarioId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        BaseShowParameter source = new BaseShowParameter();
        source.setFormId("bcm_datasourceedit");
        host.current().showForm(source);
        host.run("use bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber IP01", "set number IP01", "set name Init", "set reporttype 1", "op save", "close", "close");
        modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "IP01").toArray()).getLong("id");
        QFilter ofModel = new QFilter("model", "=", modelId);
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, longnumber", new QFilter[] {ofModel, new QFilter("number", "=", "Entity")});
        rootId = root.getLong("id");
        // Takes the model's single scenario member; the list and the dialog are both filtered on
        // it.
        scenarioId = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id");
        // The dimension manager's organisation page asks for an organisation view first (dimension part): the organisation is stored as its save stores one
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", modelId);
        org.set("number", "E01");
        org.set("name", "Sub one");
        org.set("parent", rootId);
        // The child's long number is the parent's long number joined to its own number by "!".
        org.set("longnumber", root.getString("longnumber") + "!E01");
        org.set("storagetype", "2");
        org.set("dseq", 1);
        SaveServiceHelper.save(new DynamicObject[] {org});
    }

    @After
    public void restore() {
        host.restore();
    }

    /** The organisation under the chosen member is listed without an initial period; the one set in the dialog is kept and listed. */
    @Test
    public void initialPeriodSetForAnOrganisationIsListed() {
        AbstractFormView list = host.run("open bcm_initperiodlist", "set model " + modelId, "set scenario " + scenarioId, "set entity " + rootId, "set selectstatus \"2\"");
        // Expects exactly one row, E01, the only child stored under the root.
        assertEquals(host.printed(), 1, list.getModel().getEntryRowCount("entryentity"));
        assertEquals("-", list.getModel().getValue("initperiod", 0));
        // Row 0 is selected first so that the dialog opens on that organisation.
        AbstractFormView dialog = host.run("row entryentity 0", "item toolbarap btn_initperiod");
        assertEquals(host.printed(), "bcm_setinitperiod", dialog.getFormId());
        host.run("item toolbarap btn_save");
        // A save before the year and period are filled is expected to give only a tip.
        assertTrue(host.printed(), dialog.getMessages().toString().contains("[tip]"));
        host.run("set inityear \"2026\"", "set initperiod \"1\"", "item toolbarap btn_save");

        DynamicObject kept = QueryServiceHelper.queryOne("bcm_initperiod", "inityear, initperiod", new QFilter("model", "=", modelId).toArray());
        assertEquals("1", kept.getString("initperiod"));
        assertEquals(2026, kept.getInt("inityear"));
        // The list view opened before the dialog is expected to show the year and period joined as
        // "2026-1".
        assertEquals(host.printed(), "2026-1", list.getModel().getValue("initperiod", 0));
    }
}
