package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;

/** Consolidated report: the progress dialog of a data collection (bcm_datacollect_progress, CslReportProgressFormPlugin). */
public class ReportJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The dialog follows the progress the report page's worker writes, cannot be closed early and closes at 100. */
    @Test
    public void progressDialogClosesWhenTheCollectionIsDone() {
        IFormView report = host.current();
        report.getPageCache().put("datacollect_progress", "50");
        AbstractFormView dialog = host.run("open bcm_datacollect_progress ppageId=" + report.getPageId());
        ProgressBar bar = dialog.getControl("progressbarap");

        bar.tick();
        assertEquals(50, bar.getPercent());
        host.run("close");
        assertFalse("closing before the end is refused", dialog.isClosed());
        assertTrue(dialog.getMessages().toString(), dialog.getMessages().get(dialog.getMessages().size() - 1).startsWith("[tip] "));

        report.getPageCache().put("datacollect_progress", "100");
        bar.tick();
        assertEquals(100, bar.getPercent());
        assertTrue(dialog.isClosed());
        assertEquals("[]", JobHost.errors(dialog).toString());
    }

    /** The app home's socket page names the user's console channel to its component; an event that holds no command sends nothing back. */
    @Test
    public void socketPageNamesTheUsersChannel() {
        AbstractFormView page = host.run("open bcm_apphome_websocket");
        kd.bos.ext.form.control.CustomControl socket = page.getControl("bcmapphomewebsocket");
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        assertTrue(socket.toString(), socket.toString().contains("identifytype=CONSOLE_" + context.getAccountId() + "_" + context.getTenantId() + "_" + context.getUserId() + "_"));
        host.run("custom bcmapphomewebsocket onMessage {\"text\":1}");
        assertFalse(host.printed(), ((kd.bos.mvc.form.ClientViewProxy) page.getService(kd.bos.form.IClientViewProxy.class)).getActions().toString().contains("sendDynamicFormAction"));
        assertEquals("[]", JobHost.errors(page).toString());
    }

    /** The version compare page opened as the consolidated report opens it names the selected cell (row 1, column 1: B2) and its value. */
    @Test
    public void versionCompareNamesTheSelectedCell() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        kd.bos.dataentity.entity.DynamicObject currency = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new kd.bos.orm.query.QFilter[] { ofModel, new kd.bos.orm.query.QFilter("number", "not in", java.util.Arrays.asList("DC", "EC")) });
        // The consolidated report passes its template, organisation (E01 in CNY, made on the dimension manager), scenario, year, period,
        // currency and selected cell.
        InnerTradeJobTest.legalOrg(host, modelId);
        long org = ReportProcessJobTest.id("bcm_entitymembertree", modelId, "E01");
        TemplateJobTest.newTemplateSheet(host, modelId, "T1", "T1");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        kd.bos.form.FormShowParameter compare = new kd.bos.form.FormShowParameter();
        compare.setFormId("bcm_versiondatacompare");
        compare.setCustomParam("KEY_MODEL_ID", modelId);
        compare.setCustomParam("tmpid", String.valueOf(ReportProcessJobTest.id("bcm_templateentity", modelId, "T1")));
        compare.setCustomParam("reportOrgId", org);
        compare.setCustomParam("cyId", currency.getPkValue());
        for (String dimension : new String[] { "scene:bcm_scenemembertree", "year:bcm_fymembertree", "period:bcm_periodmembertree" }) {
            compare.setCustomParam(dimension.split(":")[0] + "Id", kd.bos.servicehelper.QueryServiceHelper.queryOne(dimension.split(":")[1], "id", ofModel.toArray()).getLong("id"));
        }
        compare.setCustomParam("selrow", 1);
        compare.setCustomParam("selcol", 1);
        compare.setCustomParam("value", "10");
        host.run("use bcm_apphome").showForm(compare);
        AbstractFormView versions = host.run("use bcm_versiondatacompare");
        assertEquals(host.printed(), "bcm_versiondatacompare []", versions.getFormId() + " " + JobHost.errors(versions));
        assertEquals("B2 10", versions.getModel().getValue("cellrange") + " " + versions.getModel().getValue("cellvalue")); // the selected cell named
    }

    /** The report records list of a chosen model, year, period and organisation reads its rows through ReportListDataProvider. */
    @Test
    public void reportRecordsListReadsThroughItsDataProvider() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        StringBuilder choices = new StringBuilder();
        for (String field : new String[] { "year:bcm_fymembertree", "period:bcm_periodmembertree", "entity:bcm_entitymembertree" }) {
            choices.append(",set ").append(field.split(":")[0]).append(' ')
                    .append(kd.bos.servicehelper.QueryServiceHelper.queryOne(field.split(":")[1], "id", ofModel.toArray()).getLong("id"));
        }
        // a report list row, as the licensed report list (refused here, the only maker of such rows) stores it
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        record.set("model", modelId);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] { record });
        java.util.List<String> steps = new java.util.ArrayList<>(java.util.Arrays.asList("use bcm_apphome", "open bcm_reportlistentity_list", "set model " + modelId));
        steps.addAll(java.util.Arrays.asList(choices.substring(1).split(",")));
        AbstractFormView page = host.run(steps.toArray(new String[0]));
        kd.bos.list.BillList rows = (kd.bos.list.BillList) page.getControl("billlistap");
        rows.refresh(); // the list queried again with the chosen values, as its refresh does
        assertEquals(host.printed(), kd.fi.bcm.formplugin.report.ReportListDataProvider.class, rows.getListModel().getProvider().getClass());
        assertEquals(host.printed(), 1, rows.getListModel().getProvider().getData(0, 10).size());
    }

    /**
     * The report list's btn_floating_area_defaults (behind the licence: bcm_report_float_defaults opened with the parameters the
     * list passes) keeps the user's two float display choices for the model on OK; a cancel keeps nothing, and the page opened
     * again starts from the kept choices.
     */
    @Test
    public void floatDefaultsAreKeptOnOkOnly() {
        long modelId = host.newModel();
        AbstractFormView page = floatDefaults(modelId);
        assertEquals("false false", page.getModel().getValue("isshowfloattext") + " " + page.getModel().getValue("isshowfloatnullorzero"));
        host.run("set isshowfloattext true", "click btnok");
        assertTrue(host.printed(), page.isClosed());
        page = floatDefaults(modelId);
        host.run("set isshowfloatnullorzero true", "click btncancel");
        page = floatDefaults(modelId);
        assertEquals(host.printed(), "true false", page.getModel().getValue("isshowfloattext") + " " + page.getModel().getValue("isshowfloatnullorzero"));
        host.run("set isshowfloattext false", "set isshowfloatnullorzero true", "click btnok");
        assertEquals("false true", floatDefaults(modelId).getModel().getValue("isshowfloattext") + " "
                + kd.fi.bcm.formplugin.template.util.TemplateFloatUtil.isTrue("isHideNullOrZero", false, kd.fi.bcm.common.enums.ApplicationTypeEnum.CM, String.valueOf(modelId)));
        assertEquals("[]", JobHost.errors(page).toString());
    }

    private AbstractFormView floatDefaults(long modelId) {
        kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
        show.setFormId("bcm_report_float_defaults");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        host.run("use bcm_apphome").showForm(show);
        return host.run("use bcm_report_float_defaults");
    }

    /**
     * The independent report tab (bcm_reportlistentitylay, as an app menu opens it) opens the page its custom parameter names
     * with the parameters given (the template list of a model); without one, the licensed report list, refused.
     */
    @Test
    public void reportTabOpensThePageItsMenuNames() {
        long modelId = host.newModel();
        AbstractFormView tab = host.run("use bcm_apphome", "open bcm_reportlistentitylay");
        assertTrue(host.printed(), tab.getMessages().contains("[error] No licence is installed on the stand-in platform."));
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_reportlistentitylay custom=\"formId:bcm_templatelist|KEY_MODEL_ID:" + modelId + "\"");
        assertEquals(host.printed(), "bcm_templatelist " + modelId, page.getFormId() + " " + ((kd.bos.dataentity.entity.DynamicObject) page.getModel().getValue("modelbd")).getPkValue());
        assertEquals("[]", JobHost.errors(page).toString());
    }
}
