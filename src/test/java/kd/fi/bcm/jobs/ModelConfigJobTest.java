package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Models: editing a stored model from its view (ModelDetailsViewEditPlugin -> ModelEdit), the OLAP operation logs of the model list. */
public class ModelConfigJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The model's view opens its form; the edit button saves the new name and description and the view shows the name. */
    @Test
    public void editingAStoredModelSavesItAndTheViewShowsIt() {
        long modelId = host.newModel();
        host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model", "set name Group2", "set description Main",
                "click btn_edit", "use bcm_modelview", "print");
        assertTrue(host.printed(), host.printed().contains("Label[mnumber] text=M001 Group2"));
        assertEquals("Main", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("description"));
    }

    /** The model list's log buttons open the data operation log and the OLAP operation log on the selected model (none selected is refused); its clear page lists the clear schemes. */
    @Test
    public void olapLogsOpenOnTheSelectedModel() {
        long modelId = host.newModel();
        AbstractFormView list = host.run("open bcm_modelpermlist", "item toolbarap btn_olapopelog");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请选中一行再进行操作。"));
        AbstractFormView log = host.run("select 0", "item toolbarap btn_olapopelog");
        assertEquals("bcm_olapdata_list", log.getFormId());
        assertEquals("[]", JobHost.errors(log).toString());
        assertEquals(modelId, ((Number) log.getFormShowParameter().getCustomParam("model")).longValue());
        AbstractFormView records = host.run("use bcm_modelpermlist", "item toolbarap btn_log");
        assertEquals("bcm_modelolap_recordpage", records.getFormId());
        assertEquals("[]", JobHost.errors(records).toString());
        // the clear page's scheme button opens the saved clear schemes of the model
        AbstractFormView schemes = host.run("use bcm_modelpermlist", "item toolbarap btn_clear", "click btn_change");
        assertEquals("bcm_modelolap_temp", schemes.getFormId());
        assertEquals("[]", JobHost.errors(schemes).toString());
        // a dimension's clear field opens the member picker on that dimension of the model
        AbstractFormView picker = host.run("close", "click clear_account");
        assertEquals("bcm_mulmemberf7base_tem", picker.getFormId());
        assertEquals("[]", JobHost.errors(picker).toString());
        assertEquals("Account", picker.getPageCache().get("mnumber"));
    }

    /** The my-task card's count opens the task list in the app's menu tab on its status. */
    @Test
    public void taskCardCountOpensTheMenuPageOfTheTaskList() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_card_mytask", "click donenum");
        assertEquals("bcm_mytask", list.getFormId());
        assertEquals("[]", JobHost.errors(list).toString());
        assertTrue(list.getPageId(), list.getPageId().startsWith("mytask"));
        assertEquals(Boolean.TRUE, list.getModel().getValue("finish"));
    }

    /** An earlier start year set on the stored model adds the fiscal years before the old first one; a later one is refused. */
    @Test
    public void anEarlierStartYearAddsItsFiscalYears() {
        long modelId = host.newModel();
        AbstractFormView form = host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model");
        int first = Integer.parseInt((String) form.getModel().getValue("startfy"));
        host.run("set startfy \"" + (first + 1) + "\"");
        assertTrue(form.getMessages().toString(), form.getMessages().contains("[tip] 不允许选择比原本大的财年。"));
        host.run("set startfy \"" + (first - 2) + "\"", "click btn_edit");
        assertTrue(form.getMessages().toString(), form.getMessages().contains("[success] 保存成功。"));
        int year = 1996 + first;
        QFilter years = new QFilter("model", "=", modelId).and("number", "in", new String[] { "FY" + (year - 2), "FY" + (year - 1) });
        assertEquals(2, QueryServiceHelper.query("bcm_fymembertree", "id", years.toArray()).size());
        assertEquals(String.valueOf(first - 2), BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("startfy"));
    }
}
