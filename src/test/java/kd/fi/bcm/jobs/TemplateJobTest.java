package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Report templates: the catalog tree and list (TemplateListPlugin, TemplateCatalogEditPlugin), a new template's
 * basic information (BCMTemplateEditPlugin) and its sheet editor's save (MultiViewTemplateProcess), and the
 * version list of a template (TplVersionListPlugin); working paper templates (WorkPaperTemplateListPlugin, WorkPaperTemplatePlugin,
 * TemplatePageSettingPlugin); a template's layout on the sheet editor's member tab (TemplateDimSettingPlugin, TemplateDataAreaSettingPlugin,
 * TemplateRankSettingPlugin, TemplateFloatSettingPlugin, TemplateSeqSettingPlugin).
 */
public class TemplateJobTest {
    private final JobHost host = new JobHost().signIn();
    private String openList;

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A catalog added under the root through its form, then a template filed in it and saved from its sheet editor; its catalog
     * picker (bcm_filelistentitytree) refuses an id its tree shows no catalog of.
     */
    @Test
    public void catalogAndTemplateMadeThroughTheirForms() {
        Object root = model();
        AbstractFormView unnumbered = host.run(openList, "node templatecatalog " + root, "click btn_addnew", "set name Balance", "op save");
        assertEquals(host.printed(), "[[error] 编码 不能为空]", JobHost.errors(unnumbered).toString()); // base data: no save without a number
        host.run("set number C01", "op save", "use bcm_templatelist");
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id,parent,sequence,model", new QFilter("number", "=", "C01").toArray());
        assertEquals(host.printed(), root, catalog.getLong("parent"));
        assertEquals(1, catalog.getInt("sequence"));

        AbstractFormView basic = host.run("node templatecatalog " + catalog.getLong("id"), "item toolbarap btn_addcustomtemplate");
        long modelId = catalog.getLong("model"); // an id its tree shows no catalog of
        host.run("f7 templatecatalog " + modelId);
        assertTrue(host.printed(), JobHost.errors(basic).contains("[error] f7 templatecatalog: " + modelId + " is not in the list its pick shows"));
        assertEquals(catalog.getLong("id"), ((DynamicObject) basic.getModel().getValue("templatecatalog")).getPkValue());
        AbstractFormView sheet = host.run("set number BS01", "set name BalanceSheet", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        assertTrue(host.printed(), basic.isClosed());
        assertEquals(host.printed(), "bcm_multiviewtemplate", sheet.getFormId());
        assertEquals("[]", JobHost.errors(sheet).toString());

        DynamicObject saved = QueryServiceHelper.queryOne("bcm_templateentity", "id,templatecatalog,versionnumber,status",
                new QFilter("number", "=", "BS01").toArray());
        assertEquals(catalog.getLong("id"), saved.getLong("templatecatalog"));
        assertEquals("1", saved.getString("status"));
        // a second template in the same catalog follows the first in the model's sequence and is listed beside it
        host.run("close", "use bcm_templatelist", "node templatecatalog " + catalog.getLong("id"), "item toolbarap btn_addcustomtemplate",
                "set number BS02", "set name Income", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        DynamicObject second = QueryServiceHelper.queryOne("bcm_templateentity", "templatecatalog,sequence", new QFilter("number", "=", "BS02").toArray());
        assertEquals(host.printed(), catalog.getLong("id") + " 2", second.getLong("templatecatalog") + " " + second.getInt("sequence"));
        AbstractFormView list = host.run("close", "use bcm_templatelist", "node templatecatalog " + catalog.getLong("id"));
        assertEquals(host.printed(), 2, ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());

        // edit: the row opens the sheet editor, its basic information is renamed, the save keeps the same template
        host.run("select 0", "dblclick 0", "item toolbarap btn_baseinfo", "set name BalanceSheet2", "op confirm", "use bcm_multiviewtemplate",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        DynamicObject edited = QueryServiceHelper.queryOne("bcm_templateentity", "id,name", new QFilter("number", "=", "BS01").toArray());
        assertEquals(host.printed(), "BalanceSheet2", edited.getString("name"));
        assertEquals(saved.getLong("id"), edited.getLong("id"));
    }

    /** TplVersionListPlugin and TplVersionEditPlugin: a new version of a listed template is made and opened in the sheet editor; the
     *  version list then holds the template's two versions (not the other template PL01), and "open template" opens the chosen one. */
    @Test
    public void newVersionOfATemplate() {
        Object root = model();
        String save = "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}";
        host.run(openList, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number PL01", "set name Income", "op confirm", save,
                "close", "use bcm_templatelist", "item toolbarap btn_addcustomtemplate", "set number BS01", "set name BalanceSheet", "op confirm", save,
                "close", "use bcm_templatelist", "node templatecatalog " + root, "select 1", "item toolbarap btn_version");
        AbstractFormView edit = host.run("item toolbarap newversion");
        assertEquals(host.printed(), "V2.0", edit.getModel().getValue("versionnum"));
        AbstractFormView sheet = host.run("item toolbarap btn_createandopen");
        assertEquals(host.printed(), "bcm_multiviewtemplate", sheet.getFormId());
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "id,versionnumber,status",
                new QFilter("number", "=", "BS01").toArray(), "versionnumber");
        assertEquals(2, versions.size());
        assertEquals(0, new BigDecimal("2").compareTo(versions.get(1).getBigDecimal("versionnumber")));
        assertEquals("0", versions.get(1).getString("status"));

        AbstractFormView list = host.run("close", "use bcm_templatelist", "node templatecatalog " + root, "select 1", "item toolbarap btn_version");
        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getPrimaryKeyValue());
        }
        assertEquals(host.printed(), "[" + versions.get(0).getLong("id") + ", " + versions.get(1).getLong("id") + "]", shown.toString());
        AbstractFormView opened = host.run("select 1", "item advcontoolbarap btn_opentpl");
        assertTrue(host.printed(), list.isClosed() && opened.getPageId().endsWith(versions.get(1).getString("id")));
    }

    /** TplVersionEditPlugin: on a model detailed to months, a new version effective from 2027-01-01 lists the twelve preset months
     *  as its start period (each carries its end month); M_M04 picked in that list is saved with the version. */
    @Test
    public void newVersionTakesItsStartPeriodFromTheList() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId), "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name BalanceSheet", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "close", "use bcm_templatelist", "select 0", "item toolbarap btn_version", "item toolbarap newversion", "set effectivedate 2027-01-01T00:00:00");
        AbstractFormView periods = host.run("f7 startperiod");
        assertEquals(host.printed(), 12, ((BillList) periods.getControl("billlistap")).getCurrentListAllRowCollection().size());
        long april = memberId(modelId, "bcm_periodmembertree", "M_M04");
        host.run("select 3", "click btnok", "use bcm_tplversionedit", "item toolbarap btn_createandopen");
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray(), "versionnumber");
        assertEquals(host.printed(), april, kd.fi.bcm.business.util.TemplateStartPeriodUtil.getTempStartPeriod(versions.get(1).getLong("id")));
    }

    /** The part's launcher example (launcher/template.txt) runs to a listed template. */
    @Test
    public void launcherExampleListsTheTemplate() throws java.io.IOException {
        // the script names the ids of a fresh run; this store's are those of the same rows (MX01's members), once made
        String[][] rows = { { "003", "bcm_model", "MX01" }, { "037", "bcm_fymembertree", "FY2026" }, { "030", "bcm_periodmembertree", "M_YearTotal" },
                { "040", "bcm_scenemembertree", "Scenario" }, { "362", "bcm_scenemembertree", "ACT" }, { "907", "fidm_model", "MX01" }, { "970", "bcm_model", "MX03" },
                { "580", "bcm_model", "MX02" }, { "617", "bcm_scenemembertree", "Scenario", "MX02" }, { "1267", "bcm_scenemembertree", "BUD", "MX02" } };
        try (java.io.InputStream in = getClass().getResourceAsStream("/launcher/template.txt")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                for (String[] row : rows) {
                    QFilter filter = new QFilter("number", "=", row[2]);
                    DynamicObject found = QueryServiceHelper.queryOne(row[1], "id", (row[1].endsWith("membertree") ? filter.and("model.number", "=", row.length > 3 ? row[3] : "MX01") : filter).toArray());
                    line = found == null ? line : line.replace(String.valueOf(1000000000000L + Long.parseLong(row[0])), found.getString("id"));
                }
                host.run(line);
            }
        }
        assertTrue(host.printed(), host.printed().contains(" BS01 BalanceSheet"));
        // the ids picked through their lists were offered there (the reset's year and period, the module catalog's model, the cycle
        // tables' scenario ACT, a leaf); the cycle table's picker refuses the Scenario root, which is no leaf once ACT is under it, and
        // the paper template list's picker on MX02 refuses MX01's ACT and MX02's root, on MX01 then MX02's BUD
        String refused = host.printed();
        for (String[] member : new String[][] { { "MX01", "Scenario" }, { "MX01", "ACT" }, { "MX02", "Scenario" }, { "MX02", "BUD" } }) {
            long id = memberId(QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", member[0]).toArray()).getLong("id"), "bcm_scenemembertree", member[1]);
            assertTrue(host.printed(), refused.contains("[error] f7 scenario: " + id + " is not in the list its pick shows"));
            refused = refused.replace("[error] f7 scenario: " + id + " is not in the list its pick shows", "");
        }
        assertTrue(host.printed(), host.printed().contains("状态重置成功") && !host.printed().matches("(?s).*\\[error\\] f7 (year|period|model): .*")
                && refused.indexOf("[error] f7 scenario: ") < 0);
    }

    /** Basic information without a name is refused and the page stays open. */
    @Test
    public void templateWithoutNameIsRefused() {
        Object root = model();
        host.run(openList, "node templatecatalog " + root);
        AbstractFormView basic = host.run("item toolbarap btn_addcustomtemplate", "set number BS02", "op confirm");
        assertTrue(host.printed(), JobHost.errors(basic).toString().contains("模板名称和编码不能为空"));
        assertTrue(!basic.isClosed());
    }

    /** ContentFramePlugin (bcm_contentframe): the frame shows the content service's page for the signed-in account. */
    @Test
    public void contentFrameShowsTheContentServicePage() {
        AbstractFormView frame = host.run("open bcm_contentframe");
        assertEquals("[]", JobHost.errors(frame).toString());
        assertTrue(frame.getControl("iframeap").toString(), frame.getControl("iframeap").toString().endsWith("/content?accountId=1"));
    }

    /** A working paper template made from the working paper list: saving before its page layout is refused; the layout's
     *  members picked (the scenario ACT made in the dimension manager), the template is saved in the model's merge working
     *  paper catalog and listed. */
    @Test
    public void workingPaperTemplateLaidOutAndSaved() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "op save", "close", "close");
        String sheet = java.util.Base64.getEncoder().encodeToString(kd.fi.bcm.spread.util.GZIPUtils.compress("{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}"));
        AbstractFormView paper = host.run("open bcm_paperlist KEY_MODEL_ID=" + modelId, "item toolbarap btn_add", "set number WP01", "set name Paper",
                "op confirm", "item toolbarap btn_save");
        assertTrue(paper.getMessages().toString(), paper.getMessages().contains("[tip] 请先进行页面布局。"));
        AbstractFormView setting = host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_dimsetting",
                "spread template_spread invokePluginMethod invokemethod=actionGetSpreadJson data=" + sheet);
        // the preset columns name the new model's preset process members: the elimination EJE (a leaf) and CSTE under CT
        assertEquals("[]", JobHost.errors(setting).toString());
        assertEquals("抵销分录,ATNone,本位币 合并抵销,ATNone,本位币", setting.getModel().getValue("col_pre_1") + " " + setting.getModel().getValue("col_pre_2"));
        // a column's name cleared is named again from its members
        host.run("set col_pre_1 \"\"");
        assertEquals("抵销分录,ATNone,本位币", setting.getModel().getValue("col_pre_1"));
        String[][] picks = { { "scenario", "bcm_scenemembertree", "ACT" }, { "year", "bcm_fymembertree", "FY2026" },
                { "period", "bcm_periodmembertree", "M_YearTotal" }, { "datatype", "bcm_userdefinedmembertree", "DataType" },
                { "account!0", "bcm_accountmembertree", "Account" }, { "changetype!0", "bcm_changetypemembertree", "ChangeType" } };
        for (String[] pick : picks) {
            host.run("click " + pick[0], "node membertreeap " + memberId(modelId, pick[1], pick[2]), "click addoneb", "click btnok", "use bcm_paper_pagesetting");
        }
        // two columns added on the column page btnaddcol opens (bcm_coldimension): without a name or members it is refused, a third
        // named as the first is refused too
        AbstractFormView column = host.run("click btnaddcol", "click confirm", "set colname Adjusted",
                "f7 process " + memberId(modelId, "bcm_processmembertree", "IRpt"), "f7 audittrail " + memberId(modelId, "bcm_audittrialmembertree", "EntityInput"),
                "f7 currency " + memberId(modelId, "bcm_currencymembertree", "EC"), "click confirm");
        assertEquals(host.printed(), "bcm_coldimension true [[tip] 存在必录项未填写。]", column.getFormId() + " " + column.isClosed() + " " + column.getMessages());
        host.run("use bcm_paper_pagesetting", "click btnaddcol", "set colname Eliminated", "f7 process " + memberId(modelId, "bcm_processmembertree", "EJE"),
                "f7 audittrail " + memberId(modelId, "bcm_audittrialmembertree", "EJE"), "f7 currency " + memberId(modelId, "bcm_currencymembertree", "EC"),
                "click confirm", "use bcm_paper_pagesetting");
        AbstractFormView same = host.run("click btnaddcol", "set colname Adjusted", "click confirm");
        assertTrue(host.printed(), same.getMessages().toString().contains("当前组件名称与已添加组件列名称重复。"));
        host.run("close", "use bcm_paper_pagesetting");
        assertEquals("个别报表,EntityInput,本位币 抵销分录,EJE,本位币", setting.getModel().getValue("col_defined_3") + " " + setting.getModel().getValue("col_defined_4"));
        host.run("click btn_confirm", "use bcm_papertmpl_process", "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet);
        assertEquals("[]", JobHost.errors(paper).toString());
        assertTrue(paper.getMessages().toString(), paper.getMessages().contains("[success] 保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_templateentity", "name,templatecatalog.number", new QFilter("number", "=", "WP01").toArray());
        assertEquals("Paper MERGE_WP", saved.getString("name") + " " + saved.getString("templatecatalog.number"));
        AbstractFormView list = host.run("close", "use bcm_paperlist");
        assertEquals(1, ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /** An old-format working paper template (WP01 laid out and saved, kept as old) whose own column Adjusted has no process
     *  member is upgraded all the same (WorkPaperUpdataService), the column keeping no process. */
    @Test
    public void oldWorkingPaperWithAColumnWithoutProcessIsUpgraded() {
        workingPaperTemplateLaidOutAndSaved();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFilter("number", "=", "WP01").toArray()).get("id"), "bcm_templateentity");
        kd.fi.bcm.spread.domain.view.SpreadManager sheet = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(saved.getString("rptdata"));
        List<kd.fi.bcm.formplugin.workingpaper.model.Column> columns = kd.fi.bcm.formplugin.util.WorkPaperUtil.getColumnList(sheet);
        columns.stream().filter(c -> "Adjusted".equals(c.getHeaderName())).forEach(c -> c.getProcess().p2 = null);
        kd.fi.bcm.formplugin.util.WorkPaperUtil.saveColumnList(sheet, columns);
        saved.set("rptdata", kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toJson(sheet));
        saved.set("isoldtemplate", true);
        SaveServiceHelper.save(new DynamicObject[] { saved });

        kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(saved.getDynamicObject("model").getLong("id"));
        DynamicObject upgraded = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "bcm_templateentity");
        assertFalse(upgraded.getBoolean("isoldtemplate"));
        kd.fi.bcm.spread.domain.view.SpreadManager after = kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(upgraded.getString("rptdata"));
        assertEquals(1, kd.fi.bcm.formplugin.util.WorkPaperUtil.getColumnList(after).stream()
                .filter(c -> "Adjusted".equals(c.getHeaderName()) && c.getProcess().p2 == null).count());
    }

    /** WorkPaperFormulaEditPlugin (bcm_paper_formulaedit, opened by the column page's chineseformula on a formula column of the
     *  paper layout): the layout's columns are its factors, a function is refused and the formula goes back in the columns' names. */
    @Test
    public void formulaColumnTakesTheFormulaOfTheLayoutsColumns() {
        long modelId = host.newModel();
        String sheet = java.util.Base64.getEncoder().encodeToString(kd.fi.bcm.spread.util.GZIPUtils.compress("{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}"));
        AbstractFormView setting = host.run("open bcm_paperlist KEY_MODEL_ID=" + modelId, "item toolbarap btn_add", "set number WP01", "set name Paper",
                "op confirm", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_dimsetting",
                "spread template_spread invokePluginMethod invokemethod=actionGetSpreadJson data=" + sheet);
        AbstractFormView editor = host.run("click btnaddcol", "set isformula true", "set colname Diff", "click chineseformula", "set colfactor rpt",
                "set colfactor elim", "custom formulasettingtext f(x)");
        assertEquals(host.printed(), "bcm_paper_formulaedit [[tip] 不支持函数。]", editor.getFormId() + " " + editor.getMessages());
        AbstractFormView column = host.run("click confirm", "custom formulasettingtext getText CVT(\"rpt\")-CVT(\"elim\")", "use bcm_coldimension");
        assertEquals(host.printed(), "CVT(\"rpt\")-CVT(\"elim\") 个别报表-抵销", column.getModel().getValue("formula") + " " + column.getModel().getValue("chineseformula"));
        host.run("click confirm", "use bcm_paper_pagesetting");
        assertEquals(host.printed(), "个别报表-抵销", setting.getModel().getValue("col_defined_3"));
    }

    /** TemplatePageSettingPlugin: the paper layout's first column dropped onto its own place stays where it is. */
    @Test
    public void columnDroppedOntoItselfStaysInPlace() {
        long modelId = host.newModel();
        String sheet = java.util.Base64.getEncoder().encodeToString(kd.fi.bcm.spread.util.GZIPUtils.compress("{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}"));
        AbstractFormView setting = host.run("open bcm_paperlist KEY_MODEL_ID=" + modelId, "item toolbarap btn_add", "set number WP01", "set name Paper",
                "op confirm", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_dimsetting",
                "spread template_spread invokePluginMethod invokemethod=actionGetSpreadJson data=" + sheet,
                "custom col_pre_0 drop [\"col_pre_0\",\"col_pre_0\"]");
        assertEquals(host.printed(), "[]", JobHost.errors(setting).toString());
        assertEquals("个别报表,ATNone,本位币", setting.getModel().getValue("col_pre_0"));
    }

    /** The working paper list (bcm_workpaper_list) from the merge control list's showworkpaper on the enabled WP01 and two
     *  organisations in CNY (E01, E02 under it): a row for each organisation, its link and double-click open the working
     *  paper (bcm_workpaper) of that organisation; WP01 disabled on the template list, the double-click is refused. */
    @Test
    public void workingPaperOpenedFromTheListRowOfEachOrganisation() {
        workingPaperTemplateLaidOutAndSaved();
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        host.run("select 0", "item toolbarap btn_enable", "close", "close");
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2", "set currency 1", "op save", "close", "close");
        long e01 = memberId(modelId, "bcm_entitymembertree", "E01");
        AbstractFormView list = host.run("open bcm_mergecontrollist appId=bcm", "f7 scenario " + memberId(modelId, "bcm_scenemembertree", "ACT"),
                "f7 year " + memberId(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + memberId(modelId, "bcm_periodmembertree", "M_YearTotal"),
                "f7 entity " + e01, "row treeentryentity 0", "item mergetoolbarap showworkpaper");
        assertEquals(host.printed(), "bcm_workpaper_list 1", list.getFormId() + " " + ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
        AbstractFormView paper = host.run("link template.number 0");
        assertEquals(host.printed(), "bcm_workpaper 工作底稿 : Org1 []", paper.getFormId() + " " + paper.getFormShowParameter().getCaption() + " " + JobHost.errors(paper));
        assertTrue(host.printed(), paper.getControl("reporttab").toString().contains("currentTab=" + e01 + "|"));
        paper = host.run("close", "use bcm_workpaper_list", "node treeview_entity " + memberId(modelId, "bcm_entitymembertree", "E02"), "dblclick 0");
        assertEquals(host.printed(), "bcm_workpaper 工作底稿 : Org2 []", paper.getFormId() + " " + paper.getFormShowParameter().getCaption() + " " + JobHost.errors(paper));
        host.run("close", "open bcm_paperlist KEY_MODEL_ID=" + modelId, "select 0", "item toolbarap btn_disable", "close", "close");
        host.run("use bcm_workpaper_list", "dblclick 0");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 编码为WP01的工作底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。"));
    }

    /** The working paper list's multi-export (btn_batchexport opens bcm_reportlistmultiexport on E02's node): WP01
     *  saved with the sheet the client sends once laid out (the layout's headings in rows 1 and 2) and enabled, ACT given the year
     *  total as its period on the dimension manager; with no paper picked the export is refused (模板不可为空。); E01, E02 and WP01
     *  picked, with a file for each paper (excelfiletype 1) it gives one workbook, a sheet for each organisation holding the
     *  layout's headings and its organisation's row under them. */
    @Test
    public void workingPaperListExportsThePickedPaperForEachOrganisation() throws Exception {
        workingPaperTemplateLaidOutAndSaved();
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        String laidOut = java.util.Base64.getEncoder().encodeToString(kd.fi.bcm.spread.util.GZIPUtils.compress("{\"sheets\":{\"S\":{\"rowCount\":20,"
                + "\"columnCount\":10,\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":\"Account\"},\"3\":{\"value\":\"个别报表\"}},\"2\":{\"1\":{\"value\":\"Account\"}}}}}}}"));
        host.run("link number 0", "spread template_spread invokePluginMethod invokemethod=actionSave data=" + laidOut, "close", "use bcm_paperlist",
                "select 0", "item toolbarap btn_enable", "close", "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"",
                "node treeviewap 情景(S)", "link number 1 treeentryentity", "f7 sceneperiod " + memberId(modelId, "bcm_periodmembertree", "M_YearTotal"),
                "op save", "close", "close");
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2", "set currency 1", "op save", "close", "close");
        long e01 = memberId(modelId, "bcm_entitymembertree", "E01");
        long e02 = memberId(modelId, "bcm_entitymembertree", "E02");
        AbstractFormView export = host.run("open bcm_mergecontrollist appId=bcm", "f7 scenario " + memberId(modelId, "bcm_scenemembertree", "ACT"),
                "f7 year " + memberId(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + memberId(modelId, "bcm_periodmembertree", "M_YearTotal"),
                "f7 entity " + e01, "row treeentryentity 0", "item mergetoolbarap showworkpaper", "node treeview_entity " + e02,
                "item toolbarap btn_batchexport", "item toolbarap bar_confirm");
        assertEquals(host.printed(), "bcm_reportlistmultiexport [[error] ReportMultiExportPlugin: KDBizException: 模板不可为空。]", export.getFormId() + " " + JobHost.errors(export));
        java.io.File file = new java.io.File("target/WP01-export-test.xlsx");
        host.run("op orgnewentry", "node membertreeap " + e01, "click addoneb", "node membertreeap " + e02, "click addoneb", "click btnok",
                "use " + export.getPageId(), "op reportnewentry", "select 0", "click btnok", "use " + export.getPageId(), "set excelfiletype 1",
                "item toolbarap bar_confirm", "download " + file.getPath());
        assertTrue(host.printed(), host.printed().contains("downloaded " + file.getPath()));
        List<String> sheets = new ArrayList<>();
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(file)) {
            for (org.apache.poi.ss.usermodel.Sheet sheet : book) {
                sheets.add(sheet.getSheetName() + ": " + sheet.getRow(1).getCell(3).getStringCellValue() + " " + sheet.getRow(2).getCell(3).getStringCellValue());
            }
        }
        assertEquals(host.printed(), "[E01: 个别报表 E01 Org1, E02: 个别报表 E02 Org2]", sheets.toString());
    }

    /** The sheet editor's member tab (tab_memb, the client sending its sheet back): the dimension setting page's page members
     *  picked, a data area with its row and column dimensions, a row float of the accounts and a sequence column laid out;
     *  the template's save keeps them (its areas, and the sheet's float and sequence settings). */
    @Test
    public void reportTemplateLaidOutWithFloatAndSequenceAreas() {
        long modelId = host.newModel();
        // a scenario that reports on the year total (the period picker offers the periods of the scenario picked)
        AbstractFormView scenario = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual",
                "f7 sceneperiod " + memberId(modelId, "bcm_periodmembertree", "M_YearTotal"), "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(scenario).toString());
        host.run("close", "close");
        openDimSetting(modelId);
        String[][] pages = { { "bcm_entitymembertree!entity", null, null }, { "bcm_scenemembertree!scenario", "bcm_scenemembertree", "ACT" },
                { "bcm_fymembertree!year", "bcm_fymembertree", "FY2026" }, { "bcm_periodmembertree!period", "bcm_periodmembertree", "M_YearTotal" },
                { "bcm_currencymembertree!currency", "bcm_currencymembertree", "EC" }, { "bcm_processmembertree!process", "bcm_processmembertree", "IRpt" },
                { "bcm_audittrialmembertree!audittrail", "bcm_audittrialmembertree", "EntityInput" },
                { "bcm_datasortmembertree!datasort", "bcm_datasortmembertree", "Actual" },
                { "bcm_rulemembertree!multigaap", "bcm_rulemembertree", "MultiGAAP" },
                { "bcm_userdefinedmembertree!datatype", "bcm_userdefinedmembertree", "DataType" } };
        for (String[] page : pages) { // each dimension dragged from the hidden panel to the page panel, its member picked
            host.run("custom pagepanel drop [\"pagepanel\",\"" + page[0] + "!viewpanel\"]");
            if (page[1] != null) {
                host.run("click " + page[0] + "!pagepanel", "node membertreeap " + memberId(modelId, page[1], page[2]), "click addoneb",
                        "click btnok", "use bcm_template_dimsetting");
            }
        }
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        AbstractFormView editor = host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1",
                "item toolbarap btn_areasetting", "set area A1:C4", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate",
                "spread template_spread selectedSpread sel=2,0", "item toolbarap btn_floatsetting", "item toolbarap bar-add", "set area A3:A3",
                "item toolbarap bar-confirm", "row entryentity 0", "set isfloat true 0", "click floatmemtext",
                "node membertreeap " + memberId(modelId, "bcm_accountmembertree", "Account"), "click addoneb", "click btnok",
                "use bcm_template_floatsetting");
        // the float's sort setting (bcm_float_sortsetting): the same column twice and a TOP on the float column are refused;
        // A ascending, then B ascending with TOP 5 go back to the float row
        AbstractFormView order = host.run("row entryentity 0", "click sorttopsetting", "item advcontoolbarap bar-add", "item advcontoolbarap bar-add",
                "row entryentity 0", "set orderby 0 0", "row entryentity 1", "set orderby 0 1", "click btn-confirm", "set orderby 2 1", "set top 5 1",
                "row entryentity 0", "set top 3 0", "click btn-confirm");
        assertEquals(host.printed(), "bcm_float_sortsetting true", order.getFormId() + " " + order.isClosed());
        assertTrue(host.printed(), order.getMessages().containsAll(java.util.Arrays.asList("[tip] 排序依据设置重复，请重新设置。",
                "[tip] TOP只能在数据区域内设置，请重新设置。")));
        AbstractFormView floatPage = host.run("use bcm_template_floatsetting");
        assertEquals("A列，升序；\nB列，升序，TOP：5", floatPage.getModel().getValue("sorttopsetting", 0));
        editor = host.run("click btn-confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=2,1",
                "item toolbarap btn_seqsetting", "item advcontoolbarap bar-add", "row entryentity 0", "set area D1:D4 0", "set isfixedvalue true 0",
                "set fixvalue A 0", "click btn_confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet);
        assertEquals("[]", JobHost.errors(editor).toString());
        long id = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        kd.fi.bcm.business.template.model.TemplateModel saved = kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(id);
        kd.fi.bcm.business.template.model.AreaRangeEntry area = saved.getAreaRangeEntries().get(0);
        assertEquals(host.printed(), "A1:C4 Account ChangeType 10", area.getAreaRange() + " " + area.getRowDimEntries().get(0).getDimension().getNumber()
                + " " + area.getColDimEntries().get(0).getDimension().getNumber() + " " + saved.getPageDimensionEntries().size());
        kd.fi.bcm.spread.domain.view.builder.PositionInfo position = kd.fi.bcm.business.util.SpreadMemUtil.querySpreadManager(id)
                .getAreaManager().getPostionInfoSet().iterator().next();
        kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo line = position.getBasePoints().get(0).getBasePointInnerLineInfo().get(0);
        assertEquals("A3:A3 Account true D1:D4", position.getBasePoints().get(0).getDynaRange() + " " + line.getDimension().getNumber() + " "
                + line.isFloated() + " " + position.getSequenceInfo().getSeqArea());
        List<Object> sortSettings = new ArrayList<>();
        position.getBasePoints().get(0).getTopSettingOrder().forEach(setting -> sortSettings.add(new java.util.TreeMap<>(setting)));
        assertEquals("[{memshowone=false, orderby=0, sortorder=0, top=0}, {memshowone=false, orderby=2, sortorder=0, top=5}]", sortSettings.toString());

        // opened again from its list, the page dimensions' multi-select pickers (added by the page to its entity) hold their members
        AbstractFormView reopened = host.run("close", "use bcm_templatelist", "node templatecatalog " + rootCatalog(modelId), "select 0",
                "dblclick 0");
        assertEquals(host.printed(), "[]", JobHost.errors(reopened).toString());
        host.run("print");
        assertTrue(host.printed(), host.printed().contains("bcm_year=[" + memberId(modelId, "bcm_fymembertree", "FY2026") + "]"));
    }

    /** The dimension setting page refuses a page dimension without a member and stays open. */
    @Test
    public void dimensionSettingWithoutPageMemberIsRefused() {
        AbstractFormView setting = openDimSetting(host.newModel());
        host.run("custom pagepanel drop [\"pagepanel\",\"bcm_fymembertree!year!viewpanel\"]", "op confirm");
        assertTrue(setting.getMessages().toString(), setting.getMessages().contains("[tip] 请选择页面维成员。"));
        assertTrue(!setting.isClosed());
    }

    /** The dimension setting page's hidden panel: each hidden dimension's member picked on its single-member picker
     *  (bcm_singlemember; the period picker after the scenario), the layout confirmed with a data area and the template
     *  saved; its view point members read back from the store. Confirming before a hidden member is picked is refused. */
    @Test
    public void hiddenPanelMembersPickedAndSaved() {
        long modelId = host.newModel();
        AbstractFormView setting = openDimSetting(modelId);
        host.run("op confirm");
        assertTrue(setting.getMessages().toString(), setting.getMessages().contains("[tip] 请选择隐藏维成员。"));
        assertTrue(!setting.isClosed());
        String[][] hidden = HIDDEN;
        AbstractFormView editor = pickHiddenAndSave(hidden);
        assertTrue(host.printed(), setting.isClosed());
        assertEquals("[]", JobHost.errors(editor).toString());
        long id = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        List<String> view = new ArrayList<>();
        for (kd.fi.bcm.business.template.model.ViewPointDimensionEntry entry : kd.fi.bcm.business.util.TemplateUtil.getTemplateModel(id).getViewPointDimensionEntries()) {
            view.add(entry.getDimension().getNumber() + "=" + entry.getMember().getNumber());
        }
        assertEquals(host.printed(), "[Entity=Entity, Period=M_YearTotal, Year=FY2026, Scenario=Scenario, Currency=EC, Process=IRpt, AuditTrail=EntityInput, "
                + "DataSort=Actual, MultiGAAP=PRCGAAP, DataType=DataType, InternalCompany=ICNone]", view.toString());

        // BS01 opened again from its list (its scenario a view point), then BS02 laid out with its scenario and year on the page
        // panel and opened again: its page dimensions' multi-select pickers hold their members
        host.run("close", "use bcm_templatelist", "node templatecatalog " + rootCatalog(modelId), "select 0", "dblclick 0", "close");
        openDimSetting(modelId, "BS02");
        long scenario = memberId(modelId, "bcm_scenemembertree", "Scenario");
        long year = memberId(modelId, "bcm_fymembertree", "FY2026");
        host.run("custom pagepanel drop [\"pagepanel\",\"bcm_scenemembertree!scenario!viewpanel\"]", "click bcm_scenemembertree!scenario!pagepanel",
                "node membertreeap " + scenario, "click addoneb", "click btnok", "use bcm_template_dimsetting",
                "custom pagepanel drop [\"pagepanel\",\"bcm_fymembertree!year!viewpanel\"]", "click bcm_fymembertree!year!pagepanel",
                "node membertreeap " + year, "click addoneb", "click btnok", "use bcm_template_dimsetting");
        String[][] hiddenOthers = { hidden[0], hidden[2], hidden[4], hidden[5], hidden[6], hidden[7], hidden[8], hidden[9] };
        pickHiddenAndSave(hiddenOthers);
        host.run("close", "use bcm_templatelist", "node templatecatalog " + rootCatalog(modelId), "select 1", "dblclick 1", "print");
        assertTrue(host.printed(), host.printed().contains("bcm_scenario=[" + scenario + "], bcm_year=[" + year + "]}"));
    }

    private static final String[][] HIDDEN = { { "entity!entity", "Entity" }, { "scene!scenario", "Scenario" }, { "period!period", "M_YearTotal" },
            { "fy!year", "FY2026" }, { "currency!currency", "EC" }, { "process!process", "IRpt" }, { "audittrial!audittrail", "EntityInput" },
            { "datasort!datasort", "Actual" }, { "rule!multigaap", "PRCGAAP" }, { "userdefined!datatype", "DataType" } };

    /** Weave information (bcm_weaveinfoentity, TemplateWeaveInfoPlugin) from the style tab's btn_weaveinfo: refused inside the data
     *  area; a unit and a date go back to the sheet's cells, and the unit cell opened again reads its text and kind back. */
    @Test
    public void weaveInformationGoesBackToTheSheet() {
        openDimSetting(host.newModel());
        AbstractFormView editor = pickHiddenAndSave(HIDDEN);
        host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_weaveinfo");
        assertTrue(editor.getMessages().toString(), editor.getMessages().contains("[tip] 请选择区域外的单元格后重试。"));
        host.run("spread template_spread selectedSpread sel=5,0", "item toolbarap btn_weaveinfo", "set weavetext Group", "item toolbarap baritemsave",
                "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=5,1", "item toolbarap btn_weaveinfo", "set weavetext 2026-12",
                "set weavefield 2", "item toolbarap baritemsave", "use bcm_multiviewtemplate");
        assertTrue(host.printed(), editor.getControl("template_spread").toString().contains("[[{r=5, c=0, v=Group 编制单位}]][[{r=5, c=1, v=2026-12 编制日期}]]"));
        AbstractFormView again = host.run("spread template_spread selectedSpread sel=5,0", "item toolbarap btn_weaveinfo");
        assertEquals(host.printed(), "bcm_weaveinfoentity Group 1", again.getFormId() + " " + again.getModel().getValue("weavetext") + " "
                + again.getModel().getValue("weavefield"));
    }

    /** Report parameters (bcm_reportparam, RptParamPlugin) from the style tab's btn_rptparam: deleting an organisation row with none
     *  picked is refused; its check boxes (1 or 0 set, read as true or false) ticked and confirmed go back to the template and read back. */
    @Test
    public void reportParametersGoBackToTheTemplate() {
        openDimSetting(host.newModel());
        pickHiddenAndSave(HIDDEN);
        AbstractFormView param = host.run("item toolbarap btn_rptparam", "click deleterow");
        assertTrue(param.getMessages().toString(), param.getMessages().contains("[tip] 请先选择操作数据行。"));
        AbstractFormView again = host.run("set isautocalculate true", "set ischeckstatus true", "click confirm", "use bcm_multiviewtemplate",
                "item toolbarap btn_rptparam");
        assertEquals(host.printed(), "bcm_reportparam true true", again.getFormId() + " " + again.getModel().getValue("isautocalculate") + " "
                + again.getModel().getValue("ischeckstatus"));
    }

    /** The member combination of a data cell (bcm_template_membsetlist, TemplateMembSetting4SpreadF7Plugin) from the cross view's
     *  btn_modifycross on B2 of the area A1:C4: OK with the account alone is refused; with the change type too B2 shows both members. */
    @Test
    public void dataCellTakesTheMemberCombinationPicked() {
        long modelId = host.newModel();
        openDimSetting(modelId);
        AbstractFormView editor = pickHiddenAndSave(HIDDEN);
        AbstractFormView combination = host.run("tab tab_view tab_cross",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data={\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}",
                "spread template_spread selectedSpread sel=1,1",
                "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_modifycross",
                "f7 bcm_accountmembertree " + memberId(modelId, "bcm_accountmembertree", "Account"), "op confirm");
        assertEquals(host.printed(), "bcm_template_membsetlist [[tip] 存在未选择的成员！]", combination.getFormId() + " " + combination.getMessages());
        host.run("f7 bcm_changetypemembertree " + memberId(modelId, "bcm_changetypemembertree", "ChangeType"), "op confirm", "use bcm_multiviewtemplate");
        assertTrue(host.printed(), editor.getControl("template_spread").toString().contains("[[{r=1, c=1, v=Account 科目;ChangeType 变动类型}]]"));
    }

    /** Each hidden dimension's member (its member tree and number) picked on its single-member picker, the layout confirmed with a
     *  data area A1:C4 and the template saved; the sheet editor. */
    private AbstractFormView pickHiddenAndSave(String[][] hidden) {
        for (String[] pick : hidden) {
            AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            int row = 0;
            while (!pick[1].equals(picker.getModel().getEntryEntity("treeentryentity").get(row).getString("number"))) {
                row++;
            }
            host.run("row treeentryentity " + row, "click btnok", "use bcm_template_dimsetting");
        }
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        return host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1",
                "item toolbarap btn_areasetting", "set area A1:C4", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate",
                "tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet);
    }

    /** A new template BS01 saved from its sheet editor, whose member tab opens the dimension setting page. */
    private AbstractFormView openDimSetting(long modelId) {
        return openDimSetting(modelId, "BS01");
    }

    private AbstractFormView openDimSetting(long modelId, String number) {
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        long root = rootCatalog(modelId);
        return host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + root,
                "item toolbarap btn_addcustomtemplate", "set number " + number, "set name BalanceSheet", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting");
    }

    /**
     * The reset of report records from the template list (btn_reset opens bcm_reportentry_delete, RptEntryDeletePlugin): the report
     * of BS01 saved on the report page (编制中) is reset for FY2026 and the periods M_M01 and M_M02 picked on the reset page, which
     * refuses OK while no period is picked; the list tells how many were reset and the record is gone.
     */
    @Test
    public void reportRecordResetFromTheTemplateList() {
        long modelId = ReportPageJobTest.reportModel(host);
        long templateId = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "\"1\":{\"0\":{\"value\":\"Cash\"}}",
                ReportPageJobTest.HEADERS, "EC");
        AbstractFormView report = ReportPageJobTest.open(host, modelId, templateId, memberId(modelId, "bcm_scenemembertree", "ACT"),
                memberId(modelId, "bcm_periodmembertree", "M_M01"));
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + report.getPageId(),
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20}}}",
                "close");
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_reportentity", "id", new QFilter("template", "=", templateId).toArray()).size());

        AbstractFormView reset = host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId),
                "select 0", "item toolbarap btn_reset", "set year " + memberId(modelId, "bcm_fymembertree", "FY2026"), "click btn_ok");
        assertEquals(host.printed(), "bcm_reportentry_delete [[tip] 请选择财年期间。]", reset.getFormId() + " " + reset.getMessages());
        AbstractFormView list = host.run("set period " + memberId(modelId, "bcm_periodmembertree", "M_M01") + "," + memberId(modelId, "bcm_periodmembertree", "M_M02"),
                "click btn_ok", "confirm yes", "use bcm_templatelist");
        assertEquals(host.printed(), "bcm_templatelist true", list.getFormId() + " " + reset.isClosed());
        assertTrue(host.printed(), list.getMessages().contains("[message] 状态重置成功，共重置1条记录。"));
        assertTrue(host.printed(), !QueryServiceHelper.exists("bcm_reportentity", new QFilter("template", "=", templateId).toArray()));
    }

    /**
     * Cycle tables on the template list's cycle-table view: CT01 made on its form, the templates BS01 and BS02 distributed to it on
     * the page btn_distocycletable opens (bcm_tempdis_cycletable; the root focused is refused on the list, no template focused on the
     * page), and CT01 distributed to the organisation root on the page btn_distoentity opens (bcm_cycletabledis_entity; no cycle
     * table focused is refused).
     */
    @Test
    public void cycleTableDistributedToTemplatesAndOrganisation() {
        Object root = model();
        long modelId = QueryServiceHelper.queryOne("bcm_templatecatalog", "model", new QFilter("id", "=", root).toArray()).getLong("model");
        for (String number : new String[] { "BS01", "BS02" }) {
            host.run("use bcm_apphome", openList, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number " + number,
                    "set name " + number, "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                    "close");
        }
        AbstractFormView list = host.run("use bcm_templatelist", "item toolbarap cycletable_view", "click btn_addnew", "set number CT01", "set name Monthly",
                "f7 scenario " + memberId(modelId, "bcm_scenemembertree", "Scenario"), "op save", "use bcm_templatelist", "node templatecatalog 套表",
                "item toolbarap btn_distocycletable");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择下级套表后再操作。"));
        long cycleTable = QueryServiceHelper.queryOne("bcm_cycletable", "id", new QFilter("number", "=", "CT01").toArray()).getLong("id");
        AbstractFormView templates = host.run("node templatecatalog " + cycleTable, "item toolbarap btn_distocycletable", "item toolbarap btn_distribute");
        assertEquals(host.printed(), "bcm_tempdis_cycletable [[tip] 请选择要分配的模板。]", templates.getFormId() + " " + templates.getMessages());
        for (String number : new String[] { "BS01", "BS02" }) {
            host.run("node temcatalogtree " + QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", number).toArray()).getLong("id"),
                    "item toolbarap btn_distribute");
        }
        List<String> distributed = new ArrayList<>();
        QueryServiceHelper.query("bcm_tempdiscycletable", "template.number,cycletable.number", new QFilter("model", "=", modelId).toArray(), "template.number")
                .forEach(row -> distributed.add(row.getString("template.number") + "@" + row.getString("cycletable.number")));
        assertEquals(host.printed(), "[BS01@CT01, BS02@CT01]", distributed.toString());

        AbstractFormView organisations = host.run("close", "use bcm_templatelist", "item toolbarap btn_distoentity", "click selectorg",
                "node membertreeap " + memberId(modelId, "bcm_entitymembertree", "Entity"), "click addoneb", "click btnok", "use bcm_cycletabledis_entity",
                "item toolbarap btn_distribute");
        assertEquals(host.printed(), "bcm_cycletabledis_entity [[tip] 请选择要分配的套表。]", organisations.getFormId() + " "
                + organisations.getMessages().subList(1, organisations.getMessages().size()));
        host.run("node cycletabletree " + cycleTable, "item toolbarap btn_distribute");
        DynamicObject toOrg = QueryServiceHelper.queryOne("bcm_cycletabledisentity", "cycletable.number,entity.number", new QFilter("model", "=", modelId).toArray());
        assertEquals(host.printed(), "CT01 Entity", toOrg.getString("cycletable.number") + " " + toOrg.getString("entity.number"));
        // its details (bcm_disentity_details) list the records shown: the cycle table with its organisation
        AbstractFormView details = host.run("click details");
        assertEquals(host.printed(), "bcm_disentity_details CT01 组织", details.getFormId() + " "
                + details.getModel().getValue("cycletablenumber1", 0) + " " + details.getModel().getValue("entity2", 0));
    }

    /** The template distribution (the list's btn_distribution, two templates picked) to the organisation root, effective; a
     *  withdrawal with no record picked is refused; its details (bcm_distribution_details) list each template with the organisation. */
    @Test
    public void distributionDetailsListEachTemplate() {
        long modelId = host.newModel();
        twoTemplates(modelId);
        AbstractFormView distribution = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId),
                "select 0 1", "item toolbarap btn_distribution", "click selectorg", "node membertreeap " + memberId(modelId, "bcm_entitymembertree", "Entity"),
                "click addoneb", "click btnok", "use bcm_template_distribution", "set org_effectway 1 0", "row dentity 0", "item toolbarap btn_distribute",
                "click deletedistribution");
        assertTrue(host.printed(), distribution.getMessages().contains("[tip] 请选择要反分配记录的数据行。"));
        AbstractFormView details = host.run("click details");
        assertEquals(host.printed(), "bcm_distribution_details BS01 组织 BS02 组织", details.getFormId() + " "
                + details.getModel().getValue("tempnumber1", 0) + " " + details.getModel().getValue("entity1", 0) + " "
                + details.getModel().getValue("tempnumber1", 1) + " " + details.getModel().getValue("entity1", 1));
    }

    /** My templates (bcm_mytemplate, the app's menu): BS01 and BS02 distributed to E01 are listed for it; a row's double-click opens
     *  E01's own copy bcm_mytemplatemulview, where a member cell's picker is refused and the client's actionSave stores the copy. */
    @Test
    public void myTemplatesSavedAsTheOrganisationsOwnCopies() {
        long modelId = host.newModel();
        InnerTradeJobTest.legalOrg(host, modelId);
        twoTemplates(modelId);
        long org = memberId(modelId, "bcm_entitymembertree", "E01");
        // the client sends its sheet gzip in Base64
        String save = "spread template_spread invokePluginMethod invokemethod=actionSave data="
                + java.util.Base64.getEncoder().encodeToString(kd.fi.bcm.spread.util.GZIPUtils.compress("{\"sheets\":{\"S\":{}}}"));
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId), "select 0 1",
                "item toolbarap btn_distribution", "click selectorg", "node membertreeap " + org, "click addoneb", "click btnok",
                "use bcm_template_distribution", "row dentity 0", "item toolbarap btn_distribute", "close",
                "open bcm_mytemplate KEY_MODEL_ID=" + modelId, "node treeview_org " + org);
        AbstractFormView copy = host.run("select 0", "dblclick 0", "spread template_spread f7Click r=1 c=1", save);
        assertEquals(host.printed(), "bcm_mytemplatemulview true true", copy.getFormId() + " "
                + copy.getMessages().contains("[tip] 不允许个性化修改成员，请到基础模板中修改。") + " " + copy.getMessages().contains("[success] 保存成功"));
        host.run("close", "use bcm_mytemplate", "select 1", "dblclick 1", save, "close");
        assertEquals(host.printed(), 2, QueryServiceHelper.query("bcm_orgrpttemplate", "template", new QFilter("org", "=", org)
                .and("isorgrpt", "=", 1).toArray()).size());
    }

    /**
     * A template's catalog picked on the catalog tree its basic page's catalog field opens (bcm_filelistentitytree, DocumentTreePlugin):
     * the search's next before a search is refused; the catalog Income picked goes back to the page and the template is filed in it.
     */
    @Test
    public void templateCatalogPickedOnTheCatalogTree() {
        Object root = model();
        host.run(openList, "node templatecatalog " + root, "click btn_addnew", "set number C02", "set name Income", "op save", "use bcm_templatelist");
        long income = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "C02").toArray()).getLong("id");
        AbstractFormView tree = host.run("node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number BS05", "set name Cash",
                "f7 templatecatalog", "click searchnext");
        assertEquals(host.printed(), "bcm_filelistentitytree [[tip] 请先输入需要搜索的内容后按回车键。]", tree.getFormId() + " " + tree.getMessages());
        AbstractFormView basic = host.run("node treeviewap " + income, "click btn_confirm", "use bcm_templateentity");
        assertEquals(host.printed(), income, ((DynamicObject) basic.getModel().getValue("templatecatalog")).getLong("id"));
        host.run("op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        assertEquals(host.printed(), income, QueryServiceHelper.queryOne("bcm_templateentity", "templatecatalog", new QFilter("number", "=", "BS05").toArray())
                .getLong("templatecatalog"));
    }

    /**
     * The formula fetch's default page members (the template list's btn_dc_pagesetting opens bcm_templatepagemember,
     * PageDimMemSetPlugin): refused for a template not saved by dimension; for BS06, saved by dimension with EC and DC of the
     * currency on its page panel, the page shows the currency row, whose pick lists the template's currency leaves (the
     * currency root refused), EC picked there is saved (bcm_pageselect) and shown again.
     */
    @Test
    public void defaultPageMembersOfTheFormulaFetchSet() {
        Object root = model();
        long modelId = QueryServiceHelper.queryOne("bcm_templatecatalog", "model", new QFilter("id", "=", root).toArray()).getLong("model");
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        host.run(openList, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number BS01", "set name Plain", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "use bcm_templatelist",
                "item toolbarap btn_addcustomtemplate", "set number BS06", "set name Stock", "set issavebydim true", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting",
                "custom pagepanel drop [\"pagepanel\",\"bcm_currencymembertree!currency!viewpanel\"]", "click bcm_currencymembertree!currency!pagepanel",
                "node membertreeap " + memberId(modelId, "bcm_currencymembertree", "EC"), "click addoneb",
                "node membertreeap " + memberId(modelId, "bcm_currencymembertree", "DC"), "click addoneb", "click btnok", "use bcm_template_dimsetting");
        String[][] hidden = { { "bcm_entitymembertree!entity", "0" }, { "bcm_scenemembertree!scenario", "0" }, { "bcm_periodmembertree!period", "1" },
                { "bcm_fymembertree!year", "2" }, { "bcm_processmembertree!process", "5" }, { "bcm_audittrialmembertree!audittrail", "2" },
                { "bcm_datasortmembertree!datasort", "1" }, { "bcm_rulemembertree!multigaap", "1" }, { "bcm_userdefinedmembertree!datatype", "0" } };
        for (String[] pick : hidden) {
            host.run("f7 " + pick[0] + "!viewpanel", "row treeentryentity " + pick[1], "click btnok", "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting",
                "set area A1:C4", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close");
        AbstractFormView list = host.run("use bcm_templatelist", "node templatecatalog " + root, "select 0", "item toolbarap btn_dc_pagesetting");
        assertTrue(host.printed(), list.getMessages().toString().contains("无维度模板不支持设置公式取数默认页面维设置"));
        AbstractFormView page = host.run("node templatecatalog " + root, "select 1", "item toolbarap btn_dc_pagesetting");
        assertEquals(host.printed(), "bcm_templatepagemember bcm_currencymembertree", page.getFormId() + " " + page.getModel().getValue("pagedim", 0));
        long ec = memberId(modelId, "bcm_currencymembertree", "EC");
        long currencyRoot = memberId(modelId, "bcm_currencymembertree", "Currency");
        host.run("row entryentity 0", "f7 member " + currencyRoot + " 0");
        assertTrue(host.printed(), JobHost.errors(page).toString().contains("f7 member: " + currencyRoot + " is not in the list its pick shows"));
        host.run("f7 member " + ec + " 0", "click bar_confirm");
        assertTrue(host.printed(), page.isClosed());
        assertEquals(ec, QueryServiceHelper.queryOne("bcm_pageselect", "member", new QFilter("template", "=",
                QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS06").toArray()).getLong("id")).toArray()).getLong("member"));
        AbstractFormView again = host.run("use bcm_templatelist", "node templatecatalog " + root, "select 1", "item toolbarap btn_dc_pagesetting");
        assertEquals(host.printed(), ec, ((DynamicObject) again.getModel().getValue("member", 0)).getLong("id"));
    }

    /**
     * The default page members of a template (the sheet editor's btn_setreportdata opens bcm_reportdata_seting with the model and the
     * template, ReportDataSelectSchemeSetPlugin): the model's preset schemes are listed with their currency, process and audit trail;
     * a new row with a name but no process is refused, two new rows with their process and audit trail are saved for the template
     * (bcm_reportdata_custseting) and listed when the page is opened again.
     */
    @Test
    public void defaultPageMembersOfATemplateSaved() {
        Object root = model();
        long modelId = QueryServiceHelper.queryOne("bcm_templatecatalog", "model", new QFilter("id", "=", root).toArray()).getLong("model");
        AbstractFormView page = host.run(openList, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number BS01",
                "set name Balance", "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "item toolbarap btn_setreportdata");
        assertEquals(host.printed(), "bcm_reportdata_seting [] 9", page.getFormId() + " " + JobHost.errors(page) + " "
                + page.getModel().getEntryRowCount("entryentity"));
        assertEquals("默认币报表 " + memberId(modelId, "bcm_processmembertree", "EIRpt"), page.getModel().getValue("name", 0) + " "
                + ((DynamicObject) page.getModel().getValue("process", 0)).getLong("id"));
        long adje = memberId(modelId, "bcm_audittrialmembertree", "ADJE");
        host.run("op newentry", "set name Mine 9", "click btn_save");
        assertTrue(host.printed(), JobHost.errors(page).toString().contains("名称，过程，审计线索为必填项，请检查是否存在必录项未填。"));
        host.run("f7 process " + memberId(modelId, "bcm_processmembertree", "EIRpt") + " 9", "f7 audittrail " + adje + " 9",
                "op newentry", "set name Second 10", "f7 process " + memberId(modelId, "bcm_processmembertree", "ERAdj") + " 10",
                "f7 audittrail " + memberId(modelId, "bcm_audittrialmembertree", "EntityInput") + " 10", "click btn_save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功"));
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        assertEquals(host.printed(), 11, QueryServiceHelper.query("bcm_reportdata_custseting", "id", new QFilter("template", "=", template).toArray()).size());
        AbstractFormView again = host.run("close", "use bcm_multiviewtemplate", "item toolbarap btn_setreportdata");
        assertEquals(host.printed(), "Mine " + adje + " Second", again.getModel().getValue("name", 9) + " "
                + ((DynamicObject) again.getModel().getValue("audittrail", 9)).getLong("id") + " " + again.getModel().getValue("name", 10));
    }

    /**
     * The disclosure component list (the template list's btn_modulelist opens fidm_sectionlist, SectionListPlugin): refused while
     * the model has no disclosure model; with one over the model (fidm_model, another app's data, entered on its plain page under the
     * model's id) the list opens on it and tells that the model has no report slices.
     */
    @Test
    public void componentListOpensOnTheDisclosureModel() {
        Object root = model();
        long modelId = QueryServiceHelper.queryOne("bcm_templatecatalog", "model", new QFilter("id", "=", root).toArray()).getLong("model");
        AbstractFormView list = host.run(openList, "item toolbarap btn_modulelist");
        assertTrue(host.printed(), list.getMessages().contains("[error] 当前体系未启用披露管理功能无法查看组件列表"));
        // a disclosure model over the consolidation model (modeltype 1)
        host.run("use bcm_apphome", "open fidm_model", "set id " + modelId, "set number M001", "set name Disclosure", "set modeltype \"1\"", "set model " + modelId,
                "op save", "close", "use " + list.getPageId());
        AbstractFormView components = host.run("item toolbarap btn_modulelist");
        assertEquals(host.printed(), "fidm_sectionlist [[tip] 当前体系无报表切片数据。]", components.getFormId() + " " + components.getMessages());
    }

    /** ComponentEditPlugin: on the model's disclosure model (fidm_model) and its module catalog MC01 (fidm_modulecatalog; both another
     *  app's data, entered on their plain pages) the sheet editor's btn_component opens the component page bcm_component_info
     *  on the cell selected (a single cell: the whole sheet, ALL); its confirm with no number is refused; CP01 under MC01 is saved as the
     *  component and the disclosure model's module. */
    @Test
    public void componentPageOpensOnTheAreaSelected() {
        long modelId = host.newModel();
        host.run("open fidm_model", "set number M001", "set name Disclosure", "set model " + modelId, "op save", "close");
        long disclosure = QueryServiceHelper.queryOne("fidm_model", "id", new QFilter("number", "=", "M001").toArray()).getLong("id");
        host.run("open fidm_modulecatalog", "set number MC01", "set name Notes", "set model " + disclosure, "set catalogtype \"1\"", "set status C", "op save",
                "close");
        DynamicObject catalog = QueryServiceHelper.queryOne("fidm_modulecatalog", "id", new QFilter("number", "=", "MC01").toArray());
        newTemplateSheet(host, modelId, "BS01", "Balance");
        AbstractFormView component = host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_component", "click btn_confrim");
        assertEquals(host.printed(), "bcm_component_info ALL [[tip] 请填写必填项。]", component.getFormId() + " "
                + component.getModel().getValue("selectedarea") + " " + component.getMessages());
        host.run("set number CP01", "set name Cash", "f7 catalog", "select 0", "click btnok", "use bcm_component_info", "click btn_confrim");
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "catalog,properties", new QFilter("number", "=", "CP01").toArray());
        assertEquals(host.printed(), catalog.getLong("id") + " true", module.getLong("catalog") + " " + component.isClosed());
        assertTrue(module.getString("properties"), QueryServiceHelper.exists("bcm_component_info", new QFilter("number", "=", "CP01").toArray()));
    }

    /**
     * Paper template catalogs made on the form the paper template list's btn_addnew opens (bcm_papertemplatecatalog, its catalog
     * entity, served by TemplateCatalogEditPlugin): IC01 and IC02 under the elimination catalog, a second IC01 refused there.
     */
    @Test
    public void paperTemplateCatalogsMadeOnTheirForm() {
        long modelId = host.newModel();
        host.run("open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 投资抵消模板", "click btn_addnew", "set number IC01", "set name Holdings", "op save", "use bcm_papertemplatelist",
                "node templatecatalog 投资抵消模板");
        AbstractFormView catalog = host.run("click btn_addnew", "set number IC01", "set name Holdings2", "op save");
        assertEquals(host.printed(), "bcm_papertemplatecatalog [[tip] 投资抵消模板已存在编码为IC01的方案分类。]", catalog.getFormId() + " " + catalog.getMessages());
        host.run("set number IC02", "op save");
        List<String> saved = new ArrayList<>();
        QueryServiceHelper.query("bcm_papertemplatecatalog", "number,parent.name", new QFilter("model", "=", modelId).and("number", "like", "IC%").toArray(), "number")
                .forEach(row -> saved.add(row.getString("number") + "@" + row.getString("parent.name")));
        assertEquals(host.printed(), "[IC01@投资抵消模板, IC02@投资抵消模板]", saved.toString());
    }

    /** The paper template list's scenario picker, the leaf single-member picker its plug-in builds, offers the picked model's
     *  leaves (each model's leaf made under its Scenario root in the dimension manager): with M002 picked, M001's ACT and
     *  M002's root are refused, M002's BUD is picked; with M001 picked then, M002's BUD is refused and M001's ACT picked. */
    @Test
    public void paperTemplateListPicksALeafScenarioOfThePickedModel() {
        long first = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Second", "op save", "close", "close");
        long second = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        for (Object[] leaf : new Object[][] { { first, "ACT" }, { second, "BUD" } }) {
            host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + leaf[0] + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                    "item toolbarap baritemaddsub", "set number " + leaf[1], "set name " + leaf[1], "op save", "close", "close");
        }
        long act = memberId(first, "bcm_scenemembertree", "ACT");
        long root = memberId(second, "bcm_scenemembertree", "Scenario");
        long bud = memberId(second, "bcm_scenemembertree", "BUD");
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + second, "f7 scenario " + act,
                "f7 scenario " + root, "f7 scenario " + bud);
        assertEquals(host.printed(), "BUD", ((DynamicObject) list.getModel().getValue("scenario")).getString("number"));
        // M001 picked on the same page: its picker, made for each request, offers M001's leaves
        host.run("f7 model " + first, "f7 scenario " + bud, "f7 scenario " + act);
        assertEquals(host.printed(), "[[error] f7 scenario: " + act + " is not in the list its pick shows, [error] f7 scenario: " + root
                + " is not in the list its pick shows, [error] f7 scenario: " + bud + " is not in the list its pick shows]", JobHost.errors(list).toString());
        assertEquals(host.printed(), "ACT", ((DynamicObject) list.getModel().getValue("scenario")).getString("number"));
    }

    /** DMMultipleMemberF7: the disclosure member picker bcm_dm_multiplememberf7 (no code opens it), opened as a disclosure report's
     *  member setting would on the model's Process dimension: an add with no member picked is refused; IRpt and EIRpt added go back. */
    @Test
    public void disclosureMembersPickedOnTheModelsDimension() {
        long modelId = host.newModel();
        long dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Process").toArray()).getLong("id");
        AbstractFormView picker = host.run("use bcm_apphome", "open bcm_dm_multiplememberf7 KEY_MODEL_ID=\"" + modelId + "\" dimensionid=" + dimension, "click addoneb");
        assertEquals(host.printed(), "bcm_dm_multiplememberf7 [[tip] 请先选择需要操作的成员。]", picker.getFormId() + " " + picker.getMessages());
        host.run("node membertreeap " + memberId(modelId, "bcm_processmembertree", "IRpt"), "click addoneb",
                "node membertreeap " + memberId(modelId, "bcm_processmembertree", "EIRpt"), "click addoneb", "click btnok");
        DynamicObjectCollection picked = (DynamicObjectCollection) ((java.util.Map<?, ?>) picker.getReturnData()).get("doc");
        assertEquals(host.printed(), "IRpt EIRpt", picked.get(0).getString("mnum1") + " " + picked.get(1).getString("mnum1"));
    }

    /** DmSingleMemberF7: the disclosure single-member picker fidm_singlemember, opened as its editor BasedataEditSingleMemberF7Dm
     *  does on the Process dimension: a step to a match before any search is refused; the root found by its number is the only
     *  match, so a step down is refused; the row of IRpt picked
     *  goes back. */
    @Test
    public void disclosureSingleMemberPickedOnTheDimensionTree() {
        long modelId = host.newModel();
        long dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Process").toArray()).getLong("id");
        AbstractFormView picker = host.run("use bcm_apphome", "open fidm_singlemember entity=bcm_processmembertree modelId=" + modelId + " KEY_MODEL_ID="
                + modelId + " dimId=" + dimension, "click imageup");
        assertEquals(host.printed(), "fidm_singlemember [[tip] 请先搜索需要的内容。]", picker.getFormId() + " " + picker.getMessages());
        host.run("search searchap Process", "click imagedown");
        assertEquals(host.printed(), "[tip] 当前选中的是最后一条内容。", picker.getMessages().get(picker.getMessages().size() - 1));
        host.run("row treeentryentity " + ReportPageJobTest.row(picker, "IRpt"), "click btnok");
        assertEquals(host.printed(), "IRpt true", ((DynamicObject) picker.getReturnData()).getString("number") + " " + picker.isClosed());
    }

    private static long memberId(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }

    /** A model made through its form, whose save makes the root of its template catalogs; the template list opens on the model. */
    /** The template order (the list's btn_template_order, bcm_template_order_popup): with no template, OK is refused; BS01
     *  dragged onto BS02 and saved gives BS02 the first place and BS01 the second. */
    @Test
    public void templatesOrderedByDragging() {
        long modelId = host.newModel();
        AbstractFormView order = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "item toolbarap btn_template_order", "click btnok");
        assertEquals("bcm_template_order_popup", order.getFormId());
        assertTrue(order.getMessages().toString(), order.getMessages().contains("[tip] 没有任何数据，不需要保存。"));
        long[] ids = twoTemplates(modelId);
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "item toolbarap btn_template_order",
                "custom datapanel drop [\"sign_" + ids[1] + "\",\"sign_" + ids[0] + "\"]", "click btnok");
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_templateentity", "number,sequence", new QFilter("model", "=", modelId).toArray(), "sequence");
        assertEquals(host.printed(), "BS02 1 BS01 2", rows.get(0).getString("number") + " " + rows.get(0).getInt("sequence") + " "
                + rows.get(1).getString("number") + " " + rows.get(1).getInt("sequence"));
    }

    /** The template move (the list's btn_movetemplate, bcm_templatemove): no template picked is refused; BS01 and BS02 picked
     *  and moved to the catalog Balance focused on its tree are stored under it. */
    @Test
    public void templatesMovedToTheCatalogPicked() {
        long modelId = host.newModel();
        long[] ids = twoTemplates(modelId);
        AbstractFormView list = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId),
                "click btn_addnew", "set number C01", "set name Balance", "op save", "use bcm_templatelist",
                "node templatecatalog " + rootCatalog(modelId), "item toolbarap btn_movetemplate");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请选择要移动的模板记录。"));
        AbstractFormView move = host.run("select 0 1", "item toolbarap btn_movetemplate");
        assertEquals("bcm_templatemove", move.getFormId());
        host.run("node templatecatalog Balance", "click bar_add");
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_templateentity", "templatecatalog.name name", new QFilter("id", "in", new Object[] {ids[0], ids[1]}).toArray());
        assertEquals(host.printed(), "Balance Balance", rows.get(0).getString("name") + " " + rows.get(1).getString("name"));
    }

    /** The data collection order (the list's btn_setorder, bcm_datacol_setorder): adding with no template picked is refused;
     *  BS02 then BS01 picked on its tree and saved are stored in that order (bcm_datacollectorder). */
    @Test
    public void dataCollectionOrderSaved() {
        long modelId = host.newModel();
        long[] ids = twoTemplates(modelId);
        AbstractFormView order = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "item toolbarap btn_setorder", "click addoneb");
        assertEquals("bcm_datacol_setorder", order.getFormId());
        assertTrue(order.getMessages().toString(), order.getMessages().contains("[tip] 请先选择需要操作的成员。"));
        host.run("node membertreeap " + ids[1], "click addoneb", "node membertreeap " + ids[0], "click addoneb", "click btnok");
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_datacollectorder", "template,setorder", new QFilter("model", "=", modelId).toArray(), "setorder");
        assertEquals(host.printed(), ids[1] + " 1 " + ids[0] + " 2", rows.get(0).getLong("template") + " " + rows.get(0).getInt("setorder") + " "
                + rows.get(1).getLong("template") + " " + rows.get(1).getInt("setorder"));
    }

    /** The formula sync (the list's btn_sync_formulas, shown with the global setting isShowSynscFormulas on): a model without
     *  templates is refused; BS01 and BS02 synced, the report list (btn_sync_formulas_report, bcm_formulasreport_list) shows each. */
    @Test
    public void formulaSyncReportListsEachTemplate() {
        long modelId = host.newModel();
        host.run("open bcm_configsetting", "set number isShowSynscFormulas", "set name SyncFormulas", "set config \"1\"", "op save", "close");
        try {
            AbstractFormView list = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "item toolbarap btn_sync_formulas");
            assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 没有可以执行公式同步的新模板，不需要同步。"));
            twoTemplates(modelId);
            list = host.run("close", "open bcm_templatelist KEY_MODEL_ID=" + modelId);
            assertEquals(Boolean.TRUE, list.getVisibleStates().get("btn_sync_formulas_report"));
            AbstractFormView report = host.run("item toolbarap btn_sync_formulas", "item toolbarap btn_sync_formulas_report");
            assertEquals("bcm_formulasreport_list", report.getFormId());
            List<String> shown = new ArrayList<>();
            for (ListSelectedRow row : ((BillList) report.getControl("billlistap")).getCurrentListAllRowCollection()) {
                shown.add(row.get("template.number") + " " + row.get("reportdetails"));
            }
            assertTrue(host.printed(), shown.size() == 2 && shown.contains("BS01 前后端公式一致，不需要同步。") && shown.contains("BS02 前后端公式一致，不需要同步。"));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isShowSynscFormulas");
        }
    }

    /** Templates BS01 and BS02 made and saved through the template list; their ids. */
    /**
     * Pages no code opens, opened as the app's menu would: the template pick list bcm_templatelistentity lists the model's two
     * templates; the paper template pick list bcm_papertemplatef7 opens for the adjustment catalog; the sheet analysis
     * bcm_spreadanaly sends a tag that is no serialized template to the sheet as it is; the inner-trade deletion notice
     * bcm_intrtmpl_deleteinfo hands the ids back; bcm_templatepreview, bcm_template_membsetting, bcm_templatelistmove and
     * bcm_dm_permclass declare nothing of their own and open on the model.
     */
    @Test
    public void pagesNoCodeOpensOpenFromTheMenu() {
        long modelId = host.newModel();
        long[] templates = twoTemplates(modelId);
        AbstractFormView picks = host.run("use bcm_apphome", "open bcm_templatelistentity KEY_MODEL_ID=" + modelId);
        assertEquals(host.printed(), "bcm_templatelistentity 2", picks.getFormId() + " " + ((BillList) picks.getControl("billlistap")).getCurrentListAllRowCollection().size());
        assertEquals("bcm_papertemplatef7", host.run("close", "open bcm_papertemplatef7 catalog=PRTADJUST").getFormId());
        AbstractFormView analysis = host.run("close", "open bcm_spreadanaly KEY_MODEL_ID=" + modelId, "set largetextfield_tag notatemplate", "click btn_analytxt");
        String sent = ((kd.bos.mvc.form.ClientViewProxy) analysis.getService(kd.bos.form.IClientViewProxy.class)).getActions().toString();
        assertTrue(host.printed(), analysis.getFormId().equals("bcm_spreadanaly") && sent.contains("spreadap.") && sent.contains("notatemplate"));
        AbstractFormView notice = host.run("close", "open bcm_intrtmpl_deleteinfo tmplIds=" + templates[0] + "," + templates[1], "click btnmore");
        assertEquals(host.printed(), "bcm_intrtmpl_deleteinfo true " + templates[0] + "," + templates[1], notice.getFormId() + " " + notice.isClosed() + " " + notice.getReturnData());
        for (String bare : new String[] {"bcm_templatepreview", "bcm_template_membsetting", "bcm_templatelistmove", "bcm_dm_permclass"}) {
            assertEquals(host.printed(), bare + " []", host.run("use bcm_apphome", "open " + bare + " KEY_MODEL_ID=" + modelId).getFormId() + " " + JobHost.errors(host.run("print")));
        }
    }

    private long[] twoTemplates(long modelId) {
        for (String number : new String[] {"BS01", "BS02"}) {
            newTemplateSheet(host, modelId, number, number);
            host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close", "close");
        }
        return new long[] {ReportProcessJobTest.id("bcm_templateentity", modelId, "BS01"), ReportProcessJobTest.id("bcm_templateentity", modelId, "BS02")};
    }

    /**
     * The sheet editor's showDiff (the shortcut, answered by the client's sheet) opens bcm_celldifference on the cells where
     * the client's sheet and the editor's differ; its newentry takes the client's values into the editor, so compared again
     * only the formula cell differs.
     */
    @Test
    public void cellDifferenceListsTheClientsCellsAndTakesTheirValues() {
        newTemplateSheet(host, host.newModel(), "BS01", "Balance");
        String client = "spread template_spread invokePluginMethod invokemethod=showDiff data={\"sheets\":{\"S\":{\"data\":{\"dataTable\":"
                + "{\"1\":{\"1\":{\"value\":\"Bank\"},\"2\":{\"formula\":\"=1+3\"}}}}}}}";
        AbstractFormView diff = host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}",
                "spread template_spread invokePluginMethod invokemethod=showDiff", client);
        assertEquals("bcm_celldifference", diff.getFormId());
        assertEquals("[B2 Bank, C2 =1+3]", differences(diff));
        diff = host.run("op newentry", "use bcm_multiviewtemplate", client);
        assertEquals("[C2 =1+3]", differences(diff));
    }

    /**
     * Two templates picked on the template list and exported (btn_export) come back through its import page (btn_import ->
     * bcm_templateimport) as new versions of each; OK before a file is uploaded is refused. The exported file's text analysed on
     * the sheet analysis page (bcm_spreadanaly) reads as the two templates: index 1 sends the second template's sheet (its cell
     * CellBS02) to the page's sheet, index 0 the first's.
     */
    @Test
    public void exportedTemplatesImportBackAsNewVersions() throws Exception {
        long modelId = host.newModel();
        for (String number : new String[] { "BS01", "BS02" }) { // each with its number in its cell B2
            newTemplateSheet(host, modelId, number, number);
            host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{\"data\":{\"dataTable\":{\"1\":{\"1\":"
                    + "{\"value\":\"Cell" + number + "\"}}}}}}}", "close", "close");
        }
        java.io.File file = java.io.File.createTempFile("templates", ".json");
        AbstractFormView page = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId), "select 0 1",
                "item toolbarap btn_export", "download " + file, "item toolbarap btn_import", "click btnok");
        assertEquals("bcm_templateimport", page.getFormId());
        assertTrue(host.printed(), page.getMessages().toString().contains("请先上传导入数据。"));
        host.run("upload " + file + " attachmentpanelap", "click btnok");
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query("bcm_templateentity", "number", new QFilter("model", "=", modelId).toArray(), "number").forEach(r -> numbers.add(r.getString("number")));
        assertEquals("[BS01, BS01, BS02, BS02]", numbers.toString());
        AbstractFormView analysis = host.run("use bcm_apphome", "open bcm_spreadanaly KEY_MODEL_ID=" + modelId, "paste largetextfield_tag " + file,
                "set largetextfield 1", "click btn_analytxt");
        List<String> sent = ((kd.bos.mvc.form.ClientViewProxy) analysis.getService(kd.bos.form.IClientViewProxy.class)).getActions();
        assertEquals(sent.toString(), "total 2 temp", analysis.getModel().getValue("dec"));
        String tag = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).startsWith("invokeControlMethod: spreadap.setSpreadJson[") && !sent.get(0).contains(tag.substring(0, 40)));
        assertEquals("{\"sheets\":{\"BS02\":{\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":\"CellBS02\"}}}},\"name\":\"BS02\"}}}", sheetSent(analysis));
        host.run("set largetextfield 0", "click btn_analytxt");
        assertTrue(sheetSent(analysis), sheetSent(analysis).contains("\"BS01\":{\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":\"CellBS01\""));
    }

    /**
     * BS01 and BS02 exported from the template list, the first carrying a value of a class that no export holds (a URI): the
     * import page refuses the file (文件格式不正确或已损坏，请检查。) and imports nothing.
     */
    @Test
    public void templateFileHoldingAnotherClassIsRefused() throws Exception {
        long modelId = host.newModel();
        java.io.File file = exportHoldingAnotherClass(modelId);
        AbstractFormView page = host.run("item toolbarap btn_import", "upload " + file + " attachmentpanelap", "click btnok");
        assertTrue(host.printed(), JobHost.errors(page).toString().contains("文件格式不正确或已损坏"));
        assertEquals(2, QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /** The same file's text analysed on the sheet analysis page (bcm_spreadanaly) reads as no template: no count is shown. */
    @Test
    public void analysisOfATemplateFileHoldingAnotherClassReadsNoTemplate() throws Exception {
        long modelId = host.newModel();
        java.io.File file = exportHoldingAnotherClass(modelId);
        AbstractFormView analysis = host.run("use bcm_apphome", "open bcm_spreadanaly KEY_MODEL_ID=" + modelId, "paste largetextfield_tag " + file,
                "click btn_analytxt");
        assertEquals(host.printed(), "bcm_spreadanaly null", analysis.getFormId() + " " + analysis.getModel().getValue("dec"));
    }

    /** BS01 and BS02 made, exported from the template list (left open) and the first given a URI; the file. */
    private java.io.File exportHoldingAnotherClass(long modelId) throws java.io.IOException {
        twoTemplates(modelId);
        java.io.File file = java.io.File.createTempFile("templates", ".json");
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId), "select 0 1",
                "item toolbarap btn_export", "download " + file);
        kd.fi.bcm.business.template.model.TemplateModel[] templates = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
                new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        templates[0].put("note", java.net.URI.create("http://localhost/"));
        java.nio.file.Files.write(file.toPath(), kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(templates).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
    }

    /** The sheet the page last sent to its spreadap (the client's setSpreadJson, its gzipped text uncompressed). */
    private static String sheetSent(AbstractFormView page) {
        List<String> sent = ((kd.bos.mvc.form.ClientViewProxy) page.getService(kd.bos.form.IClientViewProxy.class)).getActions();
        String last = sent.get(sent.size() - 1);
        return kd.fi.bcm.common.util.ObjectSerialUtil.uncompress(last.substring(last.indexOf('[') + 1, last.length() - 1));
    }

    private static String differences(AbstractFormView diff) {
        List<String> cells = new ArrayList<>();
        diff.getModel().getEntryEntity("treeentryentity").forEach(r -> cells.add(r.getString("location") + " "
                + (r.getString("frontformula").isEmpty() ? r.get("frontvalue") : r.getString("frontformula"))));
        return cells.toString();
    }

    /**
     * A catalog saved with a permission class made on the class page keeps it (bcm_permclass_entity), and the data permission
     * log lists each change under the consolidation app: the class given to the new catalog, then PQ1 replaced by PQ2 on its
     * page opened again (btn_modify).
     */
    @Test
    public void catalogSavedWithAPermissionClassIsLogged() {
        Object root = model();
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M001").toArray()).getLong("id");
        List<String> classes = new ArrayList<>();
        for (String number : new String[] { "PQ1", "PQ2" }) {
            host.run("use bcm_apphome", "open bcm_permissionclass model=" + modelId, "set number " + number, "set name " + number, "click confirm");
            classes.add(QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", number).toArray()).getString("id"));
        }
        AbstractFormView page = host.run("use bcm_apphome", openList, "node templatecatalog " + root, "click btn_addnew", "set number TQ1",
                "set name Balance", "set permclass " + classes.get(0), "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        long catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "TQ1").toArray()).getLong("id");
        host.run("use bcm_templatelist", "node templatecatalog " + catalog, "click btn_modify", "set permclass " + classes.get(1), "op save");

        assertEquals(classes.get(1), kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getPermissionClassEntity("bcm_templatecatalog",
                catalog, modelId).getString("permclass"));
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("bcm_datapermlog", "modelid,operate,oldpermclassnumber,permclassnumber,appnumber",
                new QFilter("objectnumber", "=", "Balance").toArray(), "id")) {
            logs.add((log.getLong("modelid") == modelId) + " " + log.getString("operate") + " " + log.getString("oldpermclassnumber") + " "
                    + log.getString("permclassnumber") + " " + log.getString("appnumber"));
        }
        assertEquals(host.printed(), "[true 报表模板分类 null PQ1 cm, true 报表模板分类 PQ1 PQ2 cm]", logs.toString());
    }

    private Object model() {
        long modelId = host.newModel();
        openList = "open bcm_templatelist KEY_MODEL_ID=" + modelId;
        return rootCatalog(modelId);
    }

    /**
     * The editor's btn_extendareasetting on a cell of a template whose page holds the seven dimensions an extended data area
     * needs (each member picked on the dimension setting page, the hidden ones on theirs) opens the extended data model
     * choice bcm_extdatamodel_select: its confirm without a model is refused; the trade data model DM01 picked, the area
     * B2 is set and its row and column setting bcm_extarea_newrs opens on DM01's dimensions and fields.
     */
    @Test
    public void extendedDataAreaTakesTheModelPicked() {
        long modelId = ReportPageJobTest.reportModel(host);
        long dataModel = InnerTradeJobTest.tradeDataModel(host, modelId);
        extendedDataAreaChoice(modelId, false);
        AbstractFormView choice = host.run("click btn-confirm");
        assertEquals(host.printed(), "bcm_extdatamodel_select [tip] 请选择“拓展数据模型”。", choice.getFormId() + " " + choice.getMessages().get(0));
        AbstractFormView rows = host.run("f7 extdatamodel " + dataModel, "click btn-confirm", "print");
        assertEquals(host.printed(), "bcm_extarea_newrs 4", rows.getFormId() + " " + rows.getModel().getEntryEntity("entryentity").size());
        assertTrue(host.printed(), rows.getFormShowParameter().getCaption().contains("【B2:B2】") && rows.getFormShowParameter().getCaption().contains("DM01"));
    }

    /** A template BS01 (read-only or not) laid out as {@link #templateWithItsPageLaidOut}; B2 picked on its sheet editor and its
     *  btn_extendareasetting clicked: the extended data model choice. */
    private AbstractFormView extendedDataAreaChoice(long modelId, boolean readOnly) {
        templateWithItsPageLaidOut(modelId, readOnly);
        return host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_extendareasetting");
    }

    /** A template BS01 (read-only or not) whose page holds the dimensions an extended data area needs, laid out on its dimension
     *  setting page; its sheet editor. */
    private AbstractFormView templateWithItsPageLaidOut(long modelId, boolean readOnly) {
        String sheet = "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{\"name\":\"S\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId), "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name S", "set isonlyread " + readOnly, "op confirm");
        host.run(sheet, "tab tab_view tab_memb", sheet.replace("actionSave", "syncroStyle2Model"), "item toolbarap btn_dimsetting");
        String[][] pages = { { "bcm_entitymembertree!entity", "E01" }, { "bcm_scenemembertree!scenario", "ACT" }, { "bcm_fymembertree!year", "FY2026" },
                { "bcm_periodmembertree!period", "M_M01" }, { "bcm_currencymembertree!currency", "EC" }, { "bcm_processmembertree!process", "IRpt" },
                { "bcm_audittrialmembertree!audittrail", "EntityInput" } };
        for (String[] page : pages) {
            host.run("custom pagepanel drop [\"pagepanel\",\"" + page[0] + "!viewpanel\"]", "click " + page[0] + "!pagepanel",
                    "node membertreeap " + memberId(modelId, page[0].split("!")[0], page[1]), "click addoneb", "click btnok", "use bcm_template_dimsetting");
        }
        AbstractFormView ic = host.run("f7 bcm_icmembertree!internalcompany!viewpanel");
        List<Object> ids = new ArrayList<>();
        ((BillList) ic.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> ids.add(r.getPrimaryKeyValue()));
        host.run("select " + ids.indexOf(memberId(modelId, "bcm_icmembertree", "ICNone")), "click btnok", "use bcm_template_dimsetting");
        for (String[] pick : new String[][] { { "datasort!datasort", "Actual" }, { "rule!multigaap", "PRCGAAP" }, { "userdefined!datatype", "DataType" } }) {
            AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, pick[1]), "click btnok", "use bcm_template_dimsetting");
        }
        return host.run("op confirm", "use bcm_multiviewtemplate");
    }

    /** TemplateDimSettingPlugin: AuditTrail dragged onto the row/column panel, then ChangeType dragged from there onto the page panel,
     *  which holds it; its page button opens ChangeType's member picker, and the root picked is its page member. */
    @Test
    public void dimensionMovedFromTheRowColumnPanelTakesAPageMember() {
        long modelId = host.newModel();
        String sheet = "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        newTemplateSheet(host, modelId, "BS01", "S");
        host.run(sheet, "tab tab_view tab_memb", sheet.replace("actionSave", "syncroStyle2Model"), "item toolbarap btn_dimsetting",
                "custom rankpanel drop [\"rankpanel\",\"bcm_audittrialmembertree!audittrail!viewpanel\"]");
        AbstractFormView setting = host.run("custom pagepanel drop [\"pagepanel\",\"bcm_changetypemembertree!changetype!rankpanel\"]");
        assertEquals(host.printed(), "[]", JobHost.errors(setting).toString());
        AbstractFormView picker = host.run("click bcm_changetypemembertree!changetype!pagepanel");
        assertEquals(host.printed(), "bcm_mulmemberf7base_tem", picker.getFormId());
        host.run("node membertreeap " + memberId(modelId, "bcm_changetypemembertree", "ChangeType"), "click addoneb", "click btnok");
        assertEquals(host.printed(), "变动类型", setting.getModel().getValue("bcm_changetypemembertree!changetype!pagepanel"));
    }

    /** ExtendDataAreaTopSettingPlugin: a read-only template's extended area shows TOP, which opens bcm_extarea_topsetting; its confirm
     *  needs a top field; the picker offers DM01's data field alone, and the field with its count goes back to the area, read again
     *  when the setting is opened anew. */
    @Test
    public void extendedDataAreaTopTakesADataField() {
        long modelId = ReportPageJobTest.reportModel(host);
        long dataModel = InnerTradeJobTest.tradeDataModel(host, modelId);
        extendedDataAreaChoice(modelId, true);
        AbstractFormView top = host.run("f7 extdatamodel " + dataModel, "click btn-confirm", "click top", "click btn-confirm");
        assertEquals(host.printed(), "bcm_extarea_topsetting [tip] top设置中top字段不能为空。", top.getFormId() + " " + top.getMessages().get(0));
        BillList fields = (BillList) host.run("f7 topfields").getControl("billlistap");
        assertEquals(host.printed(), "[金额]", fields.getCurrentListAllRowCollection().stream().map(ListSelectedRow::getName).toList().toString());
        AbstractFormView rows = host.run("select 0", "click btnok", "use bcm_extarea_topsetting", "set topcount 5", "click btn-confirm", "use bcm_extarea_newrs");
        assertEquals(host.printed(), "Top：INTR_AMT|金额；Top数：5；", String.valueOf(rows.getModel().getValue("top")));
        AbstractFormView again = host.run("click top");
        assertEquals(host.printed(), "5", String.valueOf(again.getModel().getValue("topcount")));
        host.run("set topcount 3", "click btn-confirm", "use bcm_extarea_newrs");
        assertEquals(host.printed(), "Top：INTR_AMT|金额；Top数：3；", String.valueOf(rows.getModel().getValue("top")));
    }

    /** ExtendDataAreaOtherShowSettingPlugin: the top setting's othersetting (hidden by the top setting's afterCreateNewData, so only
     *  its click as the opener makes it reaches it) opens bcm_extarea_othertotal on DM01's columns other than its data field; a name
     *  for the business type alone is refused (the counterparty must be named too), both named go back to the top setting. */
    @Test
    public void extendedDataAreaOtherColumnsNamed() {
        long modelId = ReportPageJobTest.reportModel(host);
        long dataModel = InnerTradeJobTest.tradeDataModel(host, modelId);
        extendedDataAreaChoice(modelId, true);
        host.run("f7 extdatamodel " + dataModel, "click btn-confirm", "click top", "f7 topfields", "select 0", "click btnok", "use bcm_extarea_topsetting");
        AbstractFormView other = host.run("click othersetting");
        StringBuilder rows = new StringBuilder(other.getFormId());
        other.getModel().getEntryEntity("entryentity").forEach(row -> rows.append(' ').append(row.getString("number")).append('=').append(row.getString("textfield")));
        assertEquals(host.printed(), "bcm_extarea_othertotal InternalCompany=往来组织 INTR_001=业务类型", rows.toString());
        host.run("set customname Type 1", "click btn-confirm");
        assertTrue(host.printed(), other.getMessages().get(0).contains("必录字段或唯一性校验字段“InternalCompany”必需设置显示值。"));
        AbstractFormView top = host.run("set customname Party 0", "click btn-confirm", "use bcm_extarea_topsetting");
        assertEquals(host.printed(), "{InternalCompany=Party, INTR_001=Type}", String.valueOf(top.getModel().getValue("othersetting")));
    }

    /** ExtendDataAreaCalSettingPlugin, ExtendCalLogicSettingPlugin: the confirmed area's btn_extdatacalsetting opens bcm_extarea_calsetting, a
     *  row for DM01's number field; the row's formula bcm_extarea_caldetails refuses the column itself and a cell, takes another formula,
     *  and the area keeps it. */
    @Test
    public void extendedDataAreaCalculationChecksItsFormula() {
        long modelId = ReportPageJobTest.reportModel(host);
        long dataModel = InnerTradeJobTest.tradeDataModel(host, modelId);
        extendedDataAreaChoice(modelId, false);
        AbstractFormView formula = host.run("f7 extdatamodel " + dataModel, "click btn-confirm", "click btn-confirm", "use bcm_multiviewtemplate",
                "spread template_spread selectedSpread sel=2,1", "item toolbarap btn_extdatacalsetting", "row entryentity 0", "click callogicsetting",
                "set extfoumulaedittext EDC(\"INTR_AMT\")*2", "click btn_confirm", "set extfoumulaedittext A1*2", "click btn_confirm");
        assertEquals(host.printed(), "bcm_extarea_caldetails [[error] ExtendCalLogicSettingPlugin: KDBizException: 公式中包含无效的拓展字段【INTR_AMT|金额】，请修改公式后重新保存。, "
                + "[error] ExtendCalLogicSettingPlugin: KDBizException: 拓展数据区域中公式设置不允许设置引用单元格。]", formula.getFormId() + " " + JobHost.errors(formula));
        host.run("set extfoumulaedittext ROUND(100/3,2)", "click btn_confirm", "use bcm_extarea_calsetting", "click btn-confirm", "use bcm_multiviewtemplate");
        AbstractFormView again = host.run("item toolbarap btn_extdatacalsetting");
        assertEquals(host.printed(), "bcm_extarea_calsetting INTR_AMT ROUND(100/3,2)", again.getFormId() + " "
                + again.getModel().getValue("number", 0) + " " + again.getModel().getValue("callogicsetting", 0));
    }

    /** CheckExtendsFormulaFormPlugin: BS01 saved with its area; a check formula's report panel (bcm_chksettingrpt) shows BS01 (its tab
     *  opens on the formula's organisation E01 at the year and period of BS01's page, no error logged) and a locked cell of the area's
     *  number column double-clicked opens bcm_extendsformula on DM01 and that field, and on the model, whose currency it picks. */
    @Test
    public void extendedDataAreaCellOpensTheCheckFormulasExtendedFormula() {
        long modelId = ReportPageJobTest.reportModel(host);
        long dataModel = InnerTradeJobTest.tradeDataModel(host, modelId);
        extendedDataAreaChoice(modelId, false);
        host.run("f7 extdatamodel " + dataModel, "click btn-confirm", "click btn-confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{\"name\":\"S\",\"rowCount\":20,\"columnCount\":10}}}");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("model", "=", modelId).and("number", "=", "BS01").toArray()).getLong("id");
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + memberId(modelId, "bcm_entitymembertree", "E01"),
                "item toolbarap bar_new", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "set name ExtAmt", "click btn_confirm");
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream logged = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(logged, true));
        try {
            host.run("use bcm_chksettingrpt", "node treeview_tmp " + template);
        } finally {
            System.setErr(err);
        }
        assertTrue(logged.toString(), !logged.toString().contains("ERROR"));
        // the tab of BS01 (its key the template's id) shows E01, the formula's organisation, at the year and period picked on BS01's page
        AbstractFormView panel = host.run("use bcm_chksettingrpt");
        kd.fi.bcm.formplugin.report.multi.ReportCacheService tabs = new kd.fi.bcm.formplugin.report.multi.ReportCacheService(panel.getPageCache());
        kd.fi.bcm.formplugin.report.multi.ReportTabInfo tab = tabs.getReportTabInfoManager().getCurrSelectReportTabInfo();
        java.util.Map<String, String> page = new java.util.TreeMap<>();
        tabs.getReportTabModel(tab).getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> page.put(m.getDimension().getNumber(), m.getNumber()));
        assertEquals(host.printed(), template + " E01 FY2026 M_M01", tab.getTabKey() + " " + page.get("Entity") + " " + page.get("Year") + " " + page.get("Period"));
        AbstractFormView formula = host.run("spread report doubleClickLockedCell r=2 c=4");
        assertEquals(host.printed(), "bcm_extendsformula INTR_AMT", formula.getFormId() + " " + ((DynamicObject) formula.getModel().getValue("extendsfield")).getString("number"));
        // the page is on the formula's model, so its currency list opens and takes the model's CNY
        host.run("f7 currency " + memberId(modelId, "bcm_currencymembertree", "CNY"));
        assertEquals(host.printed(), "[] CNY", formula.getMessages() + " " + ((DynamicObject) formula.getModel().getValue("currency")).getString("number"));
    }

    /** TemplateSeqAreaListPlugin: a second area's sequence neither fixed nor counting anew needs the range it continues from; its
     *  fromarea opens bcm_template_seqarea_list on the other sequences (the first area's, counting anew from 1), and the row picked
     *  goes back to it and is kept with the template. */
    @Test
    public void sequenceContinuesFromTheRangePickedOnTheList() {
        long modelId = ReportPageJobTest.reportModel(host);
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        templateWithItsPageLaidOut(modelId, false);
        host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:C4", "item toolbarap btn_confirm",
                "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_seqsetting",
                "item advcontoolbarap bar-add", "row entryentity 0", "set area D1:D4 0", "set isfixedvalue false 0", "set isrecount true 0", "set initvalue 1 0", "click btn_confirm", "use bcm_multiviewtemplate",
                "spread template_spread selectedSpread sel=10,0", "item toolbarap btn_areasetting", "set area A11:C14", "item toolbarap btn_confirm",
                "op confirm", "use bcm_multiviewtemplate");
        AbstractFormView seq = host.run("spread template_spread selectedSpread sel=10,0", "item toolbarap btn_seqsetting", "item advcontoolbarap bar-add", "row entryentity 0", "set area D11:D14 0",
                "set isfixedvalue false 0", "set isrecount false 0", "click btn_confirm");
        assertEquals(host.printed(), "[tip] 不重新计数时，延续自范围为必填项。", seq.getMessages().get(0));
        AbstractFormView list = host.run("click fromarea");
        assertEquals(host.printed(), "bcm_template_seqarea_list [D1:D4 A1:C4 1]", list.getFormId() + " "
                + list.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("area") + " " + r.get("dataarea") + " " + r.get("initvalue")).toList());
        host.run("row entryentity 0", "click btn_confirm", "use bcm_template_seqsetting", "click btn_confirm", "use bcm_multiviewtemplate",
                "tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet);
        long id = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        List<String> sequences = new ArrayList<>();
        kd.fi.bcm.business.util.SpreadMemUtil.querySpreadManager(id).getAreaManager().getPostionInfoSet().forEach(p -> sequences.add(p.getSequenceInfo().getSeqArea()
                + (p.getSequenceInfo().getFromarea() == null ? "" : "<" + p.getSequenceInfo().getFromarea().getSeqArea())));
        java.util.Collections.sort(sequences);
        assertEquals(host.printed(), "[D11:D14<D1:D4, D1:D4]", sequences.toString());
    }

    /** SingleMemberF74loatPlugin: a float row over Account opens its new member position bcm_singlemember_float (newmembas); the root
     *  is refused, 1001 picked and then 1002 in its place go back to the row. */
    @Test
    public void floatRowTakesTheNewMemberPositionPicked() {
        long modelId = ReportPageJobTest.reportModel(host);
        templateWithItsPageLaidOut(modelId, false);
        host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:C4", "item toolbarap btn_confirm",
                "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "spread template_spread selectedSpread sel=2,0",
                "item toolbarap btn_floatsetting", "item toolbarap bar-add", "set area A3:A3", "item toolbarap bar-confirm", "row entryentity 0",
                "set isfloat true 0", "click floatmemtext", "node membertreeap " + memberId(modelId, "bcm_accountmembertree", "Account"), "click addoneb",
                "click btnok", "use bcm_template_floatsetting");
        AbstractFormView picker = host.run("row entryentity 0", "click newmembas", "row treeentryentity 0", "click btnok");
        assertEquals(host.printed(), "bcm_singlemember_float [tip] 不可选择根节点", picker.getFormId() + " " + picker.getMessages().get(0));
        AbstractFormView floatPage = host.run("row treeentryentity " + ReportPageJobTest.row(picker, "1001"), "click btnok", "use bcm_template_floatsetting");
        assertEquals(host.printed(), String.valueOf(memberId(modelId, "bcm_accountmembertree", "1001")), String.valueOf(floatPage.getModel().getValue("newmemarea", 0)));
        picker = host.run("row entryentity 0", "click newmembas");
        host.run("row treeentryentity " + ReportPageJobTest.row(picker, "1002"), "click btnok", "use bcm_template_floatsetting");
        assertEquals(host.printed(), "“Bank”的同级 " + memberId(modelId, "bcm_accountmembertree", "1002"),
                floatPage.getModel().getValue("newmembas", 0) + " " + floatPage.getModel().getValue("newmemarea", 0));
    }

    /** The float's sort setting (bcm_float_sortsetting) with its row's orderby cleared confirms as the first column, A ascending. */
    @Test
    public void floatSortRowWithItsOrderByClearedConfirms() {
        long modelId = ReportPageJobTest.reportModel(host);
        templateWithItsPageLaidOut(modelId, false);
        host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:C4", "item toolbarap btn_confirm",
                "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=2,0", "item toolbarap btn_floatsetting",
                "item toolbarap bar-add", "set area A3:A3", "item toolbarap bar-confirm", "row entryentity 0", "set isfloat true 0", "click floatmemtext",
                "node membertreeap " + memberId(modelId, "bcm_accountmembertree", "Account"), "click addoneb", "click btnok", "use bcm_template_floatsetting");
        AbstractFormView order = host.run("row entryentity 0", "click sorttopsetting", "item advcontoolbarap bar-add", "row entryentity 0",
                "set orderby null 0", "click btn-confirm");
        assertEquals(host.printed(), "[] true", JobHost.errors(order) + " " + order.isClosed());
        assertEquals("A列，升序", host.run("use bcm_template_floatsetting").getModel().getValue("sorttopsetting", 0));
    }

    /** A float range reaching from the row headers into the data cells (A3:B3 of the area A1:C4) is refused by the float setting. */
    @Test
    public void floatRangeReachingIntoTheDataCellsIsRefused() {
        templateWithItsPageLaidOut(ReportPageJobTest.reportModel(host), false);
        AbstractFormView floatPage = host.run("spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:C4",
                "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=2,0",
                "item toolbarap btn_floatsetting", "item toolbarap bar-add", "set area A3:B3", "item toolbarap bar-confirm");
        assertEquals(host.printed(), "bcm_template_floatsetting [[error] TemplateFloatSettingPlugin: KDBizException: 所选范围不可设置当前区域的浮动。] 0",
                floatPage.getFormId() + " " + JobHost.errors(floatPage) + " " + floatPage.getModel().getEntryEntity("entryentity").size());
    }

    /** After an empty search rebuilds a new template's organisation picker (bcm_singlemember), the row its grid focuses is the member
     *  its OK returns. */
    @Test
    public void pickerFocusesTheMemberItsOkReturnsAfterAnEmptySearch() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "item toolbarap baritemaddscheme",
                "set number VQ1", "set name Trade", "set islegalorgview true", "op save", "close", "node cslschemetree Trade");
        for (String org : new String[] { "Q1 North", "Q2 Summit", "Q3 Harbor" }) { // Q1 under the view, Q2 and Q3 under Q1 (row 0)
            host.run("item toolbarap baritemaddsub", "set number " + org.substring(0, 2), "set name " + org.substring(3), "op save", "close", "row treeentryentity 0");
        }
        String sheet = "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        newTemplateSheet(host, modelId, "BS01", "S");
        host.run(sheet, "tab tab_view tab_memb", sheet.replace("actionSave", "syncroStyle2Model"), "item toolbarap btn_dimsetting");
        AbstractFormView picker = host.run("f7 bcm_entitymembertree!entity!viewpanel", "search searchap summit", "search searchap");
        int focus = ((TreeEntryGrid) picker.getControl("treeentryentity")).getEntryState().getFocusRow();
        String focused = picker.getModel().getEntryRowEntity("treeentryentity", focus).getString("number");
        AbstractFormView setting = host.run("click btnok", "use bcm_template_dimsetting");
        assertEquals(host.printed(), focused, ((DynamicObject) setting.getModel().getValue("bcm_entitymembertree!entity!viewpanel")).getString("number"));
    }

    /** The root template catalog that the model's save made; its id. */
    static long rootCatalog(long modelId) {
        return QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("model", "=", modelId).and("parent.id", "=", 0L).toArray()).getLong("id");
    }

    /** A template (number, name) added under the model's root catalog through the template list and its basic information; its sheet editor. */
    static AbstractFormView newTemplateSheet(JobHost host, long modelId, String number, String name) {
        return host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + rootCatalog(modelId),
                "item toolbarap btn_addcustomtemplate", "set number " + number, "set name " + name, "op confirm");
    }
}
