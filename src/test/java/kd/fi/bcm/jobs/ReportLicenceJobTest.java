package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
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
 * The report list (bcm_report_list, ReportListPlugin) sits behind the group report licence; what only its report page reaches is
 * tried from behind the check, the report page opened with the postman the list hands it.
 */
public class ReportLicenceJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** On the seeded platform (past 4.0) the licence service is asked; it refuses, so the list does not open. */
    @Test
    public void reportListIsRefusedWithoutALicence() {
        IFormView home = host.current();

        host.run("open bcm_report_list");

        assertTrue("no report list page opened", host.current() == home);
        assertTrue(JobHost.errors(home).toString(), JobHost.errors(home).contains("[error] No licence is installed on the stand-in platform."));
    }

    /**
     * The report of another organisation (bcm_multireportprocess, MultiTabReportProcessPlugin) that the check list on the report
     * page's check tab (bcm_checkreport, CheckReportListPlugin) opens from a result's link, the link's key the call of the side's
     * formula (A, B, ...) that names a template cell of another organisation. Behind the licence: the report page opened with
     * the licensed list's postman. BS01 distributed to E01, E02 and E03, the cash cells saved (E02 80, E03 30, E01 100); the
     * check formula Cash made for E01 on the check formula pages: BS01's cash cell double-clicked on the report panel = E02's and
     * E03's cash of BS01 + E02's 1002 named without a template (typed). The report page's check fails it (left 100, E01's cash
     * under the audit trail ATTotal the panel names, the total of its EntityInput; right 110); the right result's link A opens E02's BS01 report
     * (80.00), B E03's (30.00); C names no template and is refused.
     */
    @Test
    public void checkListOpensTheReportsOfTheOrganisationsItsFormulaNames() {
        long model = ReportPageJobTest.reportModel(host);
        long cny = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id");
        long[] orgs = { id(model, "bcm_entitymembertree", "E01"), host.newOrg(model, "E02", "Org2", "set isindependentorg true", "set currency " + cny),
                host.newOrg(model, "E03", "Org3", "set isindependentorg true", "set currency " + cny) };
        long template = ReportPageJobTest.laidOutTemplate(host, model, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "EC");
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=\"" + model + "\"", "select 0", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + orgs[0], "click addoneb", "node membertreeap " + orgs[1], "click addoneb", "node membertreeap " + orgs[2], "click addoneb",
                "click btnok", "use bcm_template_distribution", "row dentity 0 1 2", "node temcatalogtree " + template, "item toolbarap btn_distribute", "close", "close");
        saveCash(model, template, orgs[1], 80);
        saveCash(model, template, orgs[2], 30);
        AbstractFormView page = saveCash(model, template, orgs[0], 100);
        AbstractFormView formula = host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + model + "\"", "node treeview_entity " + orgs[0],
                "item toolbarap bar_new", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "set name Cash", "click btn_confirm",
                "use bcm_chksettingrpt", "node treeview_tmp " + template, "spread report doubleClickLockedCell r=1 c=1", "use bcm_checkedformula");
        String item = String.valueOf(((kd.bos.ext.form.control.CustomControl) formula.getControl("formulasettingtext")).getData());
        String sign = item.substring(item.indexOf("formula_temp_"), item.indexOf("formula_temp_") + 18);
        host.run("use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText {\"" + sign + "\",\"Cash\"}="
                + cell("\"@TMP.BS01\",\"E.E02\",\"A.1001\"") + "+" + cell("\"@TMP.BS01\",\"E.E03\",\"A.1001\"") + "+" + cell("\"E.E02\",\"A.1002\""),
                "use bcm_checkedmainpage", "close", "select 0", "item toolbarap bar_enable", "close", "use " + page.getPageId(), "item toolbarap btn_checkupchk",
                "tab annotatetab checkkreport");
        assertEquals(host.printed(), "[tip] 勾稽检查不通过，请查看检验报告。 100 110", page.getMessages().get(page.getMessages().size() - 1) + " "
                + QueryServiceHelper.queryOne("bcm_chkreport", "leftresult", new QFilter("org", "=", orgs[0]).toArray()).getString("leftresult") + " "
                + QueryServiceHelper.queryOne("bcm_chkreport", "rightresult", new QFilter("org", "=", orgs[0]).toArray()).getString("rightresult"));
        String list = "bcm_checkreportE01FY2026M_M01" + template + page.getPageId();
        AbstractFormView e02 = host.run("use " + list, "link rightresult 0 key=A");
        assertEquals(host.printed(), "bcm_multireportprocess Org2 80.00", e02.getFormId() + " " + e02.getFormShowParameter().getCaption() + " " + cash(e02));
        AbstractFormView e03 = host.run("use " + list, "link rightresult 0 key=B");
        assertEquals(host.printed(), "bcm_multireportprocess Org3 30.00", e03.getFormId() + " " + e03.getFormShowParameter().getCaption() + " " + cash(e03));
        AbstractFormView refused = host.run("use " + list, "link rightresult 0 key=C");
        assertEquals(host.printed(), "[tip] 该勾稽公式未关联任何报表模板，无法定位。", refused.getMessages().get(refused.getMessages().size() - 1));
    }

    /**
     * A result's link to a cell of the report page's own organisation on another template (BS02, 1002 on its first row, not on the second
     * as on BS01 shown) opens BS02's tab on the page and focuses that cell there.
     */
    @Test
    public void checkListFocusesTheCellOnAnotherTemplateOfTheSameOrganisation() {
        long model = ReportPageJobTest.reportModel(host);
        long e01 = id(model, "bcm_entitymembertree", "E01");
        long bs01 = ReportPageJobTest.laidOutTemplate(host, model, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "EC");
        long bs02 = ReportPageJobTest.laidOutTemplate(host, model, "BS02", "Other", "", new String[][] { { "1", "0", "1002" }, { "2", "0", "1001" },
                { "0", "1", "ChangeType" } }, "EC");
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=\"" + model + "\"", "select 0", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + e01, "click addoneb", "click btnok", "use bcm_template_distribution", "row dentity 0", "node temcatalogtree " + bs01,
                "node temcatalogtree " + bs02, "item toolbarap btn_distribute", "close", "close");
        AbstractFormView page = saveCash(model, bs01, e01, 100);
        AbstractFormView formula = host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + model + "\"", "node treeview_entity " + e01,
                "item toolbarap bar_new", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "set name Cash", "click btn_confirm",
                "use bcm_chksettingrpt", "node treeview_tmp " + bs01, "spread report doubleClickLockedCell r=1 c=1", "use bcm_checkedformula");
        String item = String.valueOf(((kd.bos.ext.form.control.CustomControl) formula.getControl("formulasettingtext")).getData());
        String sign = item.substring(item.indexOf("formula_temp_"), item.indexOf("formula_temp_") + 18);
        AbstractFormView list = host.run("use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText {\""
                + sign + "\",\"Cash\"}=" + cell("\"@TMP.BS02\",\"E.E01\",\"A.1002\""), "use bcm_checkedmainpage", "close", "select 0", "item toolbarap bar_enable",
                "close", "use " + page.getPageId(), "item toolbarap btn_checkupchk", "tab annotatetab checkkreport",
                "use bcm_checkreportE01FY2026M_M01" + bs01 + page.getPageId(), "link rightresult 0 key=A");
        String focused = "";
        for (String action : ((kd.bos.mvc.form.ClientViewProxy) page.getService(kd.bos.form.IClientViewProxy.class)).getActions()) {
            focused = action.startsWith("invokeControlMethod: report.setSelections") ? action : focused;
        }
        assertEquals(host.printed(), "[] " + bs02 + " true", JobHost.errors(list) + " " + ((Tab) page.getControl("reporttab")).getCurrentTab().split("\\|")[1] + " "
                + focused.contains("r=1, c=1"));
    }

    /** A V call of the check formula on the given members and the members of BS01's page (process, audit trail, ...). */
    private static String cell(String members) {
        return "V(" + members + ",\"CT.ChangeType\",\"BP.IRpt\",\"AT.EntityInput\",\"IC.ICNone\",\"DS.Actual\",\"MG.PRCGAAP\",\"DT.DataType\")";
    }

    /** The cash cell (B2) of the report page, its tab shown as the client shows it. */
    private String cash(AbstractFormView page) {
        host.run("tab reporttab " + ((Tab) page.getControl("reporttab")).getCurrentTab());
        for (kd.bos.form.plugin.IFormPlugin plugin : page.getPlugins()) {
            if (plugin instanceof kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin) {
                return String.valueOf(((kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin) plugin).getSpreadModel().getBook().getSheet(0).getCell(1, 1).getValue());
            }
        }
        return null;
    }

    /** The report page of the organisation on BS01 (ACT, FY2026, M_M01, CNY), opened with the postman the licensed list hands it, its cell of 1001 saved. */
    private AbstractFormView saveCash(long model, long template, long org, int cash) {
        AbstractReportPostman postman = new ReportPostmanByEntity(org, id(model, "bcm_scenemembertree", "ACT"), id(model, "bcm_fymembertree", "FY2026"),
                id(model, "bcm_periodmembertree", "M_M01"), id(model, "bcm_currencymembertree", "CNY"), model);
        postman.addPair(template, null);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_cslreportprocess");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        show.setCustomParam("model_number", "M001");
        show.setCustomParam("processtype", "rpt");
        show.setCustomParam("menutype", "report");
        show.setCustomParam("isonlyquery", "false");
        show.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + page.getPageId(), "tab reporttab " + ((Tab) page.getControl("reporttab")).getCurrentTab(), "spread report selectedSpread sel=1,1",
                "spread report updateCellValue cell=1,1," + cash, "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(),
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20}}}");
        return page;
    }

    private static long id(long model, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", model).and("number", "=", number).toArray()).getLong("id");
    }
}
