package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** The licensed report list's RPA import (bcm_rpadataimport, RpaDataImportPlugin). */
public class RpaImportJobTest {
    private final JobHost host = new JobHost().signIn();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The report list's RPA import (ReportListPlugin.openRpaDataImport, behind the licence: opened with the parameters it passes on
     * the organisation E01) offers the enabled Excel scheme XL02 assigned to E01, whose sheets Assets and Debts are mapped (sheet
     * mapping page, batch cell mapping, put in effect) on the float templates BS01 and BS02; an import without a file is refused;
     * a workbook of Assets, Debts and Notes uploaded lists a float-area row for each mapped sheet (Notes has no mapping), and with
     * the float lines given the import job writes both sheets' amounts into the cube (BS02 under its audit trail RptDS) and keeps
     * the lines for the scheme; opened again on a new upload, btn_lastscheme puts those lines back on the rows.
     */
    @Test
    public void importWritesTheMappedFloatSheetsOfTheWorkbook() throws java.io.IOException {
        long model = ReportPageJobTest.reportModel(host);
        // a change type for the templates' column: the import writes only members that hold data (the ChangeType root does not)
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number CT01", "set name Closing", "op save", "close", "close");
        long assets = floatTemplate(model, "BS01", "Assets", "EntityInput");
        long debts = floatTemplate(model, "BS02", "Debts", "RptDS");
        // the Excel source and the cloud target are the platform's preset products: no form of the project makes them (the scheme page hides an
        // Excel scheme's source system and fills its target)
        host.run("use bcm_apphome", "open bcm_isproduct", "set number EXCEL", "set name Excel", "op save", "close", "open bcm_isproduct", "set number NG",
                "set name Cloud", "op save", "close");
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + model + "\" appId=cm", "item toolbarap btn_addnew", "set number XL02", "f7 issrc " + id("bcm_isproduct", "EXCEL"),
                "upload " + workbook("scheme.xlsx", "Assets", "Debts").getPath() + " attachmentpanelap", "op save",
                "use bcm_isschemelist", "select 0", "item toolbarap btn_disable", "select 0", "item toolbarap btn_sheetmapping", "item toolbarap btn_mapping",
                "f7 template " + assets + " 0", "f7 template " + debts + " 1", "row sheetmapping 0", "click pagedim", "click bar_confirm", "use bcm_issheetmappingedit",
                "row sheetmapping 1", "click pagedim", "click bar_confirm", "use bcm_issheetmappingedit", "click btnok", "use bcm_issheetmappinglist", "select 0 1",
                "item toolbarap btn_batchmapping", "confirm yes", "select 0 1", "item toolbarap btn_enable", "close", "use bcm_isschemelist", "select 0",
                "item toolbarap btn_usable", "select 0", "item toolbarap btn_assign", "click btn_selectorg", "node membertreeap " + member(model, "bcm_entitymembertree", "E01"),
                "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute", "close", "close");
        host.run("use bcm_apphome").showForm(rpaImport(model, assets, debts));
        AbstractFormView page = host.run("use bcm_rpadataimport", "click btn_import");
        assertEquals(host.printed(), "bcm_rpadataimport [tip] 请上传数据文件后操作。", page.getFormId() + " " + page.getMessages().get(page.getMessages().size() - 1));
        host.run("upload " + workbook("data.xlsx", "Assets", "Debts", "Notes").getPath() + " attachment");
        StringBuilder rows = new StringBuilder();
        page.getModel().getEntryEntity("importinfo").forEach(row -> rows.append(row.getString("templatenum")).append(' ').append(row.getString("floatarea")).append(';'));
        assertEquals(host.printed(), "BS01 第1浮动区域;BS02 第1浮动区域;", rows.toString());
        host.run("set dataunit \"0\"", "set startline 3 0", "set endline 3 0", "set startline 3 1", "set endline 3 1", "click btn_import");
        assertEquals(host.printed(), "[success] 导入成功。", page.getMessages().get(page.getMessages().size() - 1));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "ChangeType", "AuditTrail", "Currency");
        select.addMeasures("FMONEY");
        select.addFilter("Scenario", new String[] { "ACT" });
        assertEquals(host.printed(), "{E01|1001|CT01|EntityInput|CNY=100.0, E01|1001|CT01|RptDS|CNY=200.0, E01|1002|CT01|EntityInput|CNY=200.0, E01|1002|CT01|RptDS|CNY=400.0}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M001")).toString());
        assertEquals("3-3 3-3", QueryServiceHelper.query("bcm_isexcelimport_config", "startline,endline", new QFilter("schemeid", "=", id("bcm_isscheme", "XL02")).toArray())
                .stream().map(c -> c.getInt("startline") + "-" + c.getInt("endline")).collect(java.util.stream.Collectors.joining(" ")));
        // opened again on a new upload, btn_lastscheme puts the lines kept for the scheme back on the rows
        host.run("close", "use bcm_apphome").showForm(rpaImport(model, assets, debts));
        page = host.run("use bcm_rpadataimport", "upload " + workbook("again.xlsx", "Assets", "Debts").getPath() + " attachment", "click btn_lastscheme");
        assertEquals(host.printed(), "3-3 3-3", page.getModel().getEntryEntity("importinfo").stream()
                .map(row -> row.getInt("startline") + "-" + row.getInt("endline")).collect(java.util.stream.Collectors.joining(" ")));
    }

    /** The RPA import as the report list opens it (ReportListPlugin.openRpaDataImport) on E01 of the view VE01 in ACT, FY2026, M_M01, EC. */
    private static kd.bos.form.FormShowParameter rpaImport(long model, long assets, long debts) {
        kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
        show.setFormId("bcm_rpadataimport");
        show.setParentFormId("bcm_report_list");
        String[][] context = { { "model", "bcm_model", "M001" }, { "scenario", "bcm_scenemembertree", "ACT" }, { "year", "bcm_fymembertree", "FY2026" },
                { "period", "bcm_periodmembertree", "M_M01" }, { "currency", "bcm_currencymembertree", "EC" }, { "entity", "bcm_entitymembertree", "E01" },
                { "cslscheme", "bcm_cslscheme", "VE01" } };
        for (String[] param : context) {
            show.setCustomParam(param[0] + "Id", "bcm_model".equals(param[1]) ? model : member(model, param[1], param[2]));
            show.setCustomParam(param[0] + "Num", param[2]);
        }
        // the list's map of the organisation's reports open to writing (template id to status; neither report is started: A)
        show.setCustomParam("all4Import", "{\"" + assets + "\":\"A\",\"" + debts + "\":\"A\"}");
        show.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        show.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        return show;
    }

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /** A workbook with a sheet of each name: a header row, then 1001 and 1002 with an amount each. */
    private java.io.File workbook(String file, String... sheets) throws java.io.IOException {
        java.io.File made = folder.newFile(file);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = new java.io.FileOutputStream(made)) {
            for (int s = 0; s < sheets.length; s++) {
                org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(sheets[s]);
                String[][] rows = { { "", "Amount" }, { "1001", String.valueOf(100 * (s + 1)) }, { "1002", String.valueOf(200 * (s + 1)) } };
                for (int r = 0; r < rows.length; r++) {
                    org.apache.poi.ss.usermodel.Row line = sheet.createRow(r);
                    for (int c = 0; c < 2; c++) {
                        line.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            book.write(out);
        }
        return made;
    }

    /**
     * A template saved by dimension, laid out on the template forms: organisation, scenario ACT, year FY2026, period M_M01 and the
     * currency EC on its page panel, the other dimensions' members (the audit trail given) on its hidden panel, the data area A1:B3 with 1001 and 1002 on
     * its rows and the change type CT01 on its column, and its second row made a float row of the accounts (the float setting); its id.
     */
    private long floatTemplate(long model, String number, String name, String auditTrail) {
        String sheet = "{\"sheets\":{\"" + name + "\":{\"name\":\"" + name + "\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog " + TemplateJobTest.rootCatalog(model),
                "item toolbarap btn_addcustomtemplate", "set number " + number, "set name " + name, "set issavebydim true", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting",
                "custom pagepanel drop [\"pagepanel\",\"bcm_entitymembertree!entity!viewpanel\"]");
        String[][] pages = { { "bcm_scenemembertree!scenario", "ACT" }, { "bcm_fymembertree!year", "FY2026" }, { "bcm_periodmembertree!period", "M_M01" },
                { "bcm_currencymembertree!currency", "EC" } };
        for (String[] page : pages) { // dragged from the hidden panel to the page panel, its member picked
            host.run("custom pagepanel drop [\"pagepanel\",\"" + page[0] + "!viewpanel\"]", "click " + page[0] + "!pagepanel",
                    "node membertreeap " + member(model, page[0].split("!")[0], page[1]), "click addoneb", "click btnok", "use bcm_template_dimsetting");
        }
        String[][] hidden = { { "process!process", "IRpt" }, { "audittrial!audittrail", auditTrail }, { "ic!internalcompany", "ICNone" },
                { "datasort!datasort", "Actual" }, { "rule!multigaap", "PRCGAAP" }, { "userdefined!datatype", "DataType" } };
        for (String[] pick : hidden) { // each hidden dimension's member picked on its single-member picker (the intercompany one a list)
            AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            if ("bcm_ltreerlist".equals(picker.getFormId())) {
                java.util.List<Object> ids = new java.util.ArrayList<>();
                ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> ids.add(r.getPrimaryKeyValue()));
                host.run("select " + ids.indexOf(member(model, "bcm_icmembertree", pick[1])), "click btnok", "use bcm_template_dimsetting");
                continue;
            }
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, pick[1]), "click btnok", "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting",
                "set area A1:B3", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate");
        for (String[] header : new String[][] { { "1", "0", "1001" }, { "2", "0", "1002" }, { "0", "1", "CT01" } }) { // each header cell's member picked on the picker it opens
            AbstractFormView picker = host.run("spread template_spread f7Click r=" + header[0] + " c=" + header[1]);
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, header[2]), "click btnok", "use bcm_multiviewtemplate");
        }
        AbstractFormView editor = host.run("spread template_spread selectedSpread sel=2,0", "item toolbarap btn_floatsetting", "item toolbarap bar-add",
                "set area A3:A3", "item toolbarap bar-confirm", "row entryentity 0", "set isfloat true 0", "click floatmemtext",
                "node membertreeap " + member(model, "bcm_accountmembertree", "Account"), "click addoneb", "click btnok", "use bcm_template_floatsetting",
                "click btn-confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet);
        assertEquals(host.printed(), "[]", JobHost.errors(editor).toString());
        host.run("close", "close", "use bcm_apphome");
        return member(model, "bcm_templateentity", number);
    }

    private static long member(long model, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", model).and("number", "=", number).toArray()).getLong("id");
    }
}
