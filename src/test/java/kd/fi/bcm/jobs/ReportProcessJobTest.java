package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

/**
 * The report page that the (licensed) report list opens (bcm_cslreportprocess, CslReportProcessPlugin over
 * MultiTabReportProcessPlugin), opened directly with the parameters the list passes, on a model and a template
 * made through their forms.
 */
public class ReportProcessJobTest {
    private final JobHost host = new JobHost().signIn();
    private long modelId;
    private long templateId;

    @Before
    public void modelAndTemplate() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber RP01", "set number RP01", "set name Rpt", "set reporttype 1", "op save");
        modelId = id("bcm_model", null, "RP01");
        long root = TemplateJobTest.rootCatalog(modelId);
        AbstractFormView list = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId);
        host.run("node templatecatalog " + root, "item toolbarap btn_addcustomtemplate",
                "set number RB01", "set name Balance", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use " + list.getPageId(), "close");
        templateId = id("bcm_templateentity", null, "RB01");
    }

    @After
    public void restore() {
        host.restore();
    }

    /** The page opens one report tab for the organisation and template of the postman, for its scenario, year and period. */
    @Test
    public void reportPageOpensTheTemplateForTheOrganisation() {
        long entity = id("bcm_entitymembertree", modelId, "Entity");
        // the report in CNY, the platform currency brought into the model on the dimension manager
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 0",
                "click btnok", "close", "close");
        AbstractReportPostman postman = new ReportPostmanByEntity(entity, id("bcm_scenemembertree", modelId, "Scenario"),
                id("bcm_fymembertree", modelId, "FY2026"), id("bcm_periodmembertree", modelId, "Period"), id("bcm_currencymembertree", modelId, "CNY"), modelId);
        postman.addPair(templateId, null);

        AbstractFormView page = open(postman);

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        String tab = ((Tab) page.getControl("reporttab")).getCurrentTab();
        assertTrue(tab, tab.startsWith(entity + "|" + templateId + "|"));

        host.run("item toolbarap btn_complete");
        assertTrue("an unsaved report is not completed: " + page.getMessages(), page.getMessages().contains("[tip] 当前选中的报表未保存，请先进行保存。"));
    }

    /** The page seeds its filter members while its model is in its initialisation, and ends it: a value set afterwards raises its change events. */
    @Test
    public void reportPageEndsItsModelsInitialisation() {
        AbstractReportPostman postman = new ReportPostmanByEntity(id("bcm_entitymembertree", modelId, "Entity"), id("bcm_scenemembertree", modelId, "Scenario"),
                id("bcm_fymembertree", modelId, "FY2026"), id("bcm_periodmembertree", modelId, "Period"), id("bcm_currencymembertree", modelId, "EC"), modelId);
        postman.addPair(templateId, null);

        AbstractFormView page = open(postman);
        host.run("tab reporttab " + ((Tab) page.getControl("reporttab")).getCurrentTab());

        assertEquals(host.printed(), "[] false", JobHost.errors(page) + " " + page.getModel().isInitialized());
    }

    /** Without the list's postman the page refuses to open a report. */
    @Test
    public void reportPageWithoutPostmanIsRefused() {
        AbstractFormView page = open(null);
        assertTrue(page.getMessages().toString(), JobHost.errors(page).toString().contains("not found ReportPostman Info!"));
    }

    private AbstractFormView open(AbstractReportPostman postman) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_cslreportprocess");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("model_number", "RP01");
        show.setCustomParam("processtype", "rpt");
        show.setCustomParam("menutype", "report");
        show.setCustomParam("isonlyquery", "false");
        show.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + page.getPageId());
        return page;
    }

    static long id(String entity, Long modelId, String number) {
        QFilter filter = modelId == null ? new QFilter("number", "=", number) : new QFilter("model", "=", modelId).and("number", "=", number);
        return QueryServiceHelper.queryOne(entity, "id", filter.toArray()).getLong("id");
    }
}
