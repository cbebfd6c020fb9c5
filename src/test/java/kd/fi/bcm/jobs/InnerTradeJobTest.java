package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inner trade: a template made through the paper template forms, its report opened from the report list, and the
 * history of the report's selected rows (InnerTradeTemplatePlugin, IntrReportListPlugin, IntrCslReportFillInPlugin,
 * IntrHistoryPlugin).
 */
public class InnerTradeJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The history of the report's selected rows (bcm_intrhistory) opens on what the report passes: an inner-trade
     * template laid out and saved through the paper template list over the data model, assigned to E01 on the
     * assignment page, its report opened from the report list; a row typed and selected on the report.
     */
    @Test
    public void historyOpensOnTheReportsSelectedRows() {
        long modelId = openReport();
        AbstractFormView history = host.run("spread report selectedSpread sel=2,0 sels=2,0,1,4", "item toolbarap btn_linkhistory");
        assertEquals(host.printed(), "bcm_intrhistory", history.getFormShowParameter().getFormId());
        assertEquals("[]", JobHost.errors(history).toString());
        DynamicObject entity = (DynamicObject) history.getModel().getValue("entity");
        DynamicObject currency = (DynamicObject) history.getModel().getValue("currency");
        assertEquals("E01 MRpt CNY", entity.getString("number") + " " + ((DynamicObject) history.getModel().getValue("scenario")).getString("number")
                + " " + currency.getString("number"));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "usage,mergenode.number,areapoint,status",
                new QFilter("model", "=", modelId).toArray());
        assertEquals("1 DM01 A2:D2 1", template.getString("usage") + " " + template.getString("mergenode.number") + " "
                + template.getString("areapoint") + " " + template.getString("status"));
    }

    /**
     * A report-information formula made on the template editor's formula panel is evaluated on the report it opens:
     * A1 selected, f(x), newrptinfo on the picker (bcm_formulapicker, RptFormulaPlugin), 组织名称 on its field page
     * (bcm_formulaparam, FormulaEditPlugin), confirmed; the saved template's A1 shows the reporting organisation's name
     * on E01's report (AbstractIntrReportPlugin.caculateRptInfoFormula).
     */
    @Test
    public void reportInformationFormulaShowsTheReportingOrganisation() {
        openReport(formulaPanel("entity.name"));
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.formplugin.innertrade.report.AbstractIntrReportPlugin) ((AbstractFormView) host.current())
                .getPlugins().get(0)).getSpreadModel().getBook().getSheet(0);
        assertEquals("Org1", sheet.getCell(0, 0).getValue());
    }

    /** The inner-trade editor refuses the amount unit (template.data) chosen on the field page: A1 keeps no formula. */
    @Test
    public void amountUnitFormulaIsRefusedByTheInnerTradeEditor() {
        long modelId = newModelWithMonths(host);
        newTemplate(host, modelId, tradeDataModel(host, modelId), formulaPanel("template.data"));
        AbstractFormView editor = (AbstractFormView) host.current();
        assertTrue(editor.getMessages().toString(), editor.getMessages().contains("[tip] 暂不支持金额单位设置。"));
        assertEquals(null, ((kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin) editor.getPlugins().get(0))
                .getSpreadModel().getBook().getSheet(0).getCell(0, 0).getFormula());
    }

    /** A column inserted on the template editor before the first column of the field area (A2:D2) moves the area to B2:E2. */
    @Test
    public void columnInsertedBeforeTheFieldAreaMovesTheArea() {
        long modelId = newModelWithMonths(host);
        newTemplate(host, modelId, tradeDataModel(host, modelId), "spread internaltransaction askExecute method=insertCol data=[0]");
        assertEquals(host.printed(), "B2:E2", QueryServiceHelper.queryOne("bcm_papertemplate", "areapoint",
                new QFilter("model", "=", modelId).toArray()).getString("areapoint"));
    }

    /**
     * On the template editor: A1 selected, the sheet's f(x), newrptinfo on the formula picker (its first node), the given
     * report information chosen on the function's field page and confirmed.
     */
    private static String[] formulaPanel(String reportInformation) {
        return new String[] { "spread internaltransaction selectedSpread sel=0,0", "spread internaltransaction showFormulaPanel r=0 c=0",
                "click btnconfirm", "set reportinfonew " + reportInformation, "click btn_confirm", "use bcm_papertemplateedit" };
    }

    /** A typed row whose buyer has no intercompany member (E02 is no inner organisation) is refused by the report's save. */
    @Test
    public void buyerWithoutIntercompanyMemberIsRefused() {
        openReport();
        String sheet = "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}";
        AbstractFormView report = host.run(sheet, "item toolbarap btn_save", sheet);
        assertTrue(report.getMessages().toString(), report.getMessages().contains("[tip] \"往来组织\"为必录项，请补充完整第\"3\"行的信息后再保存。"));
    }

    /** The history asks for a data row: the header row selected is refused on the report. */
    @Test
    public void historyWithoutADataRowIsRefused() {
        openReport();
        AbstractFormView report = host.run("spread report selectedSpread sel=1,0 sels=1,0,1,4", "item toolbarap btn_linkhistory");
        assertEquals("bcm_intrcslreport", report.getFormShowParameter().getFormId());
        assertTrue(report.getMessages().toString(), report.getMessages().contains("[tip] 请选择有效的数据行。"));
    }

    /**
     * The list's export (btn_multiexport, the report's row ticked) opens the inner-trade export page (bcm_intrmutilexport) on the
     * list's organisation and template; two plans saved on it are listed by its plan list (bar_planlist, bcm_planlist, which
     * reads the page's model, user and export type): both confirmed together are refused, the first deleted, the one left
     * picked and taken as the page's current plan; its download list (bar_download) opens bcm_exporturllist.
     */
    @Test
    public void exportPlansAreListedDeletedAndPicked() {
        openReport();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        assertEquals(host.printed(), "bcm_intrmutilexport", export.getFormId());
        assertEquals("E01", export.getModel().getEntryEntity("orgentry").get(0).getString("number"));
        assertEquals("T01", export.getModel().getEntryEntity("intrtemplateentry").get(0).getDynamicObject("intr_template_number").getString("number"));
        host.run("item toolbarap bar_plansave", "set name Plan1", "set applicationscope \"1\"", "op save", "use " + export.getPageId(),
                "item toolbarap bar_plansaveas", "set name Plan2", "set applicationscope \"2\"", "op save", "use " + export.getPageId());
        AbstractFormView plans = host.run("item toolbarap bar_planlist");
        assertEquals(host.printed(), "bcm_planlist", plans.getFormId());
        assertEquals("Plan1 Plan2", plans.getModel().getEntryEntity("entryentity").get(0).getString("plan.name") + " "
                + plans.getModel().getEntryEntity("entryentity").get(1).getString("plan.name"));
        host.run("row entryentity 0 1", "click btn_confirm");
        assertTrue(plans.getMessages().toString(), plans.getMessages().contains("[error] 确认方案不可选中多行。"));
        host.run("row entryentity 0", "click btn_delete");
        assertTrue(plans.getMessages().toString(), plans.getMessages().contains("[success] 方案删除成功。"));
        assertEquals(1, plans.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, QueryServiceHelper.query("bcm_batchexportplan", "id", new QFilter("name", "=", "Plan2").toArray()).size()
                + QueryServiceHelper.query("bcm_batchexportplan", "id", new QFilter("name", "=", "Plan1").toArray()).size());
        host.run("row entryentity 0", "click btn_confirm");
        assertEquals("Plan2", export.getModel().getValue("currentplan"));
        AbstractFormView files = host.run("use " + export.getPageId(), "item toolbarap bar_download");
        assertEquals(host.printed(), "bcm_exporturllist", files.getFormId());
        assertEquals("[]", JobHost.errors(files).toString());
    }

    /**
     * The export page (btn_multiexport) exports T01's reports of E01: a start period after the end period is refused
     * (没有有效财年期间范围。); over M_M01 to M_M02 bar_confirm exports one file a period, the download list (bar_download)
     * lists both, and downloading the two picked rows hands their files to the client and takes the rows off the list.
     * The two rows E03 -> E04 and E04 -> E03 saved on the report under DC are in M_M01's file (kept under E01's CNY).
     */
    @Test
    public void exportFilesAreListedAndDownloaded() throws java.io.IOException {
        long modelId = savedRows();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        String m01 = String.valueOf(member("bcm_periodmembertree", modelId, "M_M01"));
        String m02 = String.valueOf(member("bcm_periodmembertree", modelId, "M_M02"));
        host.run("f7 startperiod " + m02, "item toolbarap bar_confirm");
        assertTrue(export.getMessages().toString(), export.getMessages().toString().contains("没有有效财年期间范围。"));
        host.run("use " + export.getPageId(), "f7 startperiod " + m01, "f7 endperiod " + m02, "item toolbarap bar_confirm");
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_exporturllist", "url,filename", new QFilter("model", "=", modelId).toArray());
        assertEquals(rows.toString(), 2, rows.size());
        DynamicObject firstPeriod = rows.get(0).getString("filename").contains("_1期_") ? rows.get(0) : rows.get(1);
        StringBuilder exported = new StringBuilder();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(firstPeriod.getString("url"));
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> exported.append(cell).append(' ')));
        }
        assertEquals("E03 E04 Sale 100.0 E04 E03 Rent 250.0 ", exported.toString());
        AbstractFormView files = host.run("use " + export.getPageId(), "item toolbarap bar_download");
        assertEquals(host.printed(), "bcm_exporturllist", files.getFormId());
        assertEquals(host.printed(), 2, ((BillList) files.getControl("billlistap")).queryBillDataCount());
        host.run("select 0 1", "item toolbarap bar_download");
        String actions = ((ClientViewProxy) files.getService(IClientViewProxy.class)).getActions().toString();
        assertTrue(actions, actions.contains("download: " + rows.get(0).getString("url")) && actions.contains("download: " + rows.get(1).getString("url")));
        assertEquals(0, QueryServiceHelper.query("bcm_exporturllist", "id", new QFilter("model", "=", modelId).toArray()).size());
        assertEquals("[]", JobHost.errors(files).toString());
    }

    /**
     * A pack download (bar_packdownload) of a listed file that is gone from the temporary files by then (its time there
     * passed) offers no zip: the row stays on the list and no download is logged.
     */
    @Test
    public void packDownloadOfAGoneFileKeepsItsRow() {
        long modelId = savedRows();
        host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport", "item toolbarap bar_confirm");
        AbstractFormView files = host.run("item toolbarap bar_download");
        assertEquals(host.printed(), 1, ((BillList) files.getControl("billlistap")).queryBillDataCount());
        String url = QueryServiceHelper.queryOne("bcm_exporturllist", "url", new QFilter("model", "=", modelId).toArray()).getString("url");
        // its time passes: the stand-in, which keeps the file in its folder under the URL's id, has it no longer
        assertTrue(url, new java.io.File(System.getProperty("stub.tempfile.dir", "target/tempfile"), url.substring(url.indexOf("&id=") + 4)).delete());
        kd.bos.log.api.LocalLogService log = (kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class);
        int logged = log.getEntries().size();
        host.run("select 0", "item toolbarap bar_packdownload");
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_exporturllist", "id", new QFilter("model", "=", modelId).toArray()).size());
        assertEquals(logged, log.getEntries().size());
    }

    /**
     * The export page's naming rules (fileclick and sheetclick open bcm_filesheetnamerule): the organisation's name added to
     * the file rule names the exported file with it; the sheet rule emptied is refused (右侧选项不可为空), then the report number
     * picked instead.
     */
    @Test
    public void exportNamingRulesNameTheFiles() {
        long modelId = savedRows();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        AbstractFormView rule = host.run("click fileclick", "row toselectentryentity 0", "click btngo", "click bar_confirm");
        assertEquals("bcm_filesheetnamerule", rule.getFormId());
        rule = host.run("use " + export.getPageId(), "click sheetclick", "row selectentryentity 0", "click btnback", "click bar_confirm");
        assertTrue(host.printed(), rule.getMessages().contains("[error] 右侧选项不可为空"));
        host.run("row toselectentryentity 0", "click btngo", "click bar_confirm", "use " + export.getPageId(), "item toolbarap bar_confirm");
        assertEquals("Label[fileclick] text=财年名称期间名称组织编码组织名称 Label[sheetclick] text=报表编码", export.getControl("fileclick") + " "
                + export.getControl("sheetclick"));
        String file = QueryServiceHelper.queryOne("bcm_exporturllist", "filename", new QFilter("model", "=", modelId).toArray()).getString("filename");
        assertTrue(file, file.startsWith("2026年1期E01Org1_"));
    }

    /**
     * The export page's sheet rule set with a joiner (sheetclick, two rules picked, joiner "_") and kept in a plan: the plan picked
     * on the page opened again hands the kept joiner to the sheet rule's page (bcm_filesheetnamerule), which shows it.
     */
    @Test
    public void exportSheetRuleJoinerIsKeptForThePageOpenedAgain() {
        savedRows();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        AbstractFormView rule = host.run("click sheetclick", "row toselectentryentity 0", "click btngo", "set joiner \"1\"", "click bar_confirm");
        assertEquals(host.printed(), "bcm_filesheetnamerule", rule.getFormId());
        host.run("use " + export.getPageId(), "item toolbarap bar_plansave", "set name Plan1", "set applicationscope \"1\"", "op save",
                "use " + export.getPageId(), "close", "use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport",
                "item toolbarap bar_planlist", "row entryentity 0", "click btn_confirm", "use bcm_intrmutilexport");
        rule = host.run("click sheetclick");
        assertEquals(host.printed(), "bcm_filesheetnamerule 1", rule.getFormId() + " " + rule.getModel().getValue("joiner"));
    }

    /**
     * The export page's template add line (reportnewentry: IntrReportMultiExportPlugin cancels it and opens the template list,
     * bos_listf7 of bcm_papertemplate, passing the page's template rows as chosen): it lists T01 (its rows saved), ticked as the
     * page's row, and OK with none newly ticked keeps the template row.
     * (Its orgnewentry: innertrade.txt alone, as its picker, given the page's org view, keeps a field for it in the stand-in's
     * form type, which the other tests' pickers would then read.)
     */
    @Test
    public void exportTemplateAddLineAddsThePickedTemplate() {
        savedRows();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        AbstractFormView list = host.run("op reportnewentry");
        BillList templates = (BillList) list.getControl("billlistap");
        assertEquals(host.printed(), "bos_listf7 1 [T01]", list.getFormId() + " " + templates.queryBillDataCount() + " "
                + templates.getSelectedRows().stream().map(kd.bos.entity.datamodel.ListSelectedRow::getNumber).collect(java.util.stream.Collectors.toList()));
        host.run("click btnok");
        assertEquals(host.printed(), "[T01]", export.getModel().getEntryEntity("intrtemplateentry").stream()
                .map(row -> row.getDynamicObject("intr_template_number").getString("number")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /** The template list of the export page's add line opens with the page's T01 ticked; T01 unticked, OK leaves the page no template row. */
    @Test
    public void exportTemplateUntickedInTheListLeavesThePage() {
        savedRows();
        AbstractFormView export = host.run("use bcm_intrreportlist", "row entryentity 0", "item toolbarap btn_multiexport");
        host.run("op reportnewentry", "unselect 0", "click btnok");
        assertEquals(host.printed(), 0, export.getModel().getEntryEntity("intrtemplateentry").size());
    }

    /** T01's report records (the paper template list's btn_intrreportlist, bcm_intrreportrecord) list E01's report opened. */
    @Test
    public void reportRecordsOfTheTemplateListed() {
        openReport();
        AbstractFormView records = host.run("spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={}", "spread report updateCellValue cell=2,0,E03",
                "spread report updateCellValue cell=2,1,E04", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=actionSaveSpreadJson "
                + "data={\"sheets\":{\"S\":{\"data\":{\"dataTable\":{\"2\":{\"0\":{\"value\":\"E03\"},\"1\":{\"value\":\"E04\"},\"2\":{\"value\":\"Sale\"},\"3\":{\"value\":100}}}}}}}",
                "use bcm_papertemplatelist", "item toolbarap btn_intrreportlist");
        assertTrue(records.getMessages().toString(), records.getMessages().contains("[tip] 请选择要查询的模板。"));
        records = host.run("node templatecatalog 内部交易模板", "select 0", "item toolbarap btn_intrreportlist");
        assertEquals(host.printed(), "bcm_intrreportrecord", records.getFormId());
        assertEquals(host.printed(), 1, ((BillList) records.getControl("billlistap")).queryBillDataCount());
    }

    /** T01's versions (btn_version, bcm_papertplversionlist; newversion, bcm_papertplversionedit): a version expiring before it takes
     *  effect is refused; V2.0 made, V1.0 then expires before it. */
    @Test
    public void newVersionOfAPaperTemplate() {
        long modelId = newModelWithMonths(host);
        newTemplate(host, modelId, tradeDataModel(host, modelId));
        AbstractFormView edit = host.run("close", "use bcm_papertemplatelist", "select 0", "item toolbarap btn_version", "item advcontoolbarap newversion",
                "set expiringdate 2020-01-01T00:00:00", "item advcontoolbarap btn_createandopen");
        assertEquals(host.printed(), "bcm_papertplversionedit", edit.getFormId());
        assertTrue(edit.getMessages().toString(), edit.getMessages().contains("[tip] 失效日期必须晚于生效日期。"));
        host.run("set expiringdate 2030-12-31T00:00:00", "item advcontoolbarap btn_createandopen");
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_papertemplate", "versionnumber,effectivedate,expiringdate",
                new QFilter("model", "=", modelId).toArray(), "versionnumber");
        assertEquals(host.printed(), 2, versions.size());
        assertTrue(versions.toString(), versions.get(0).getDate("expiringdate").before(versions.get(1).getDate("effectivedate")));
    }

    /** {@link #openReport}, then the rows E03 -> E04 (Sale, 100) and E04 -> E03 (Rent, 250) saved on the report under DC; the model's id. */
    private long savedRows() {
        long modelId = openReport();
        host.run("spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={}", "spread report updateCellValue cell=2,0,E03",
                "spread report updateCellValue cell=2,1,E04", "spread report updateCellValue cell=3,0,E04", "spread report updateCellValue cell=3,1,E03",
                "spread report updateCellValue cell=3,2,Rent", "spread report updateCellValue cell=3,3,250",
                "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{\"data\":{\"dataTable\":{"
                + "\"2\":{\"0\":{\"value\":\"E03\"},\"1\":{\"value\":\"E04\"},\"2\":{\"value\":\"Sale\"},\"3\":{\"value\":100}},"
                + "\"3\":{\"0\":{\"value\":\"E04\"},\"1\":{\"value\":\"E03\"},\"2\":{\"value\":\"Rent\"},\"3\":{\"value\":250}}}}}}}");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
        return modelId;
    }

    /**
     * The extended model list's btn_datadump (DM01 picked, from the dimension manager) opens bcm_extdatadump
     * (ExtendsDataDumpPlugin): its OK before a scenario is picked is refused; on MRpt, FY2026 and M_M01, confirmed, the report's
     * two rows are deleted and the result page bcm_extdata_dump_tip (ExtendsDataDumpLogPlugin) opens.
     */
    @Test
    public void dataDumpClearsTheReportsRows() {
        long modelId = savedRows();
        assertEquals(2, QueryServiceHelper.query("bcm_extenddata_bus", "id", new QFilter("period", "=", "M_M01").toArray()).size());
        AbstractFormView dump = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap extendsmodel",
                "select 0", "item toolbarap btn_datadump", "click btn_ok");
        assertEquals(host.printed(), "bcm_extdatadump [[tip] 缺失必选维度 - 情景]", dump.getFormId() + " " + dump.getMessages());
        AbstractFormView tip = host.run("f7 scene " + member("bcm_scenemembertree", modelId, "MRpt"), "f7 year " + member("bcm_fymembertree", modelId, "FY2026"),
                "f7 period " + member("bcm_periodmembertree", modelId, "M_M01"), "click btn_ok", "confirm yes");
        assertEquals(host.printed(), "bcm_extdata_dump_tip", tip.getFormId());
        assertEquals(0, QueryServiceHelper.query("bcm_extenddata_bus", "id", new QFilter("period", "=", "M_M01").toArray()).size());
    }

    /**
     * The report page's tableAdjust on cells of an extended data area opens bcm_tableadjustment_exten (ExtenTableAdjustPlugin)
     * with the rows' ids, the data model DM01 and its columns picked: opened with those parameters (no report here lays out an
     * extended area) on the report's two saved rows, with ADJE's child AT01 of data source table adjustment, it lists both rows
     * with their values.
     */
    @Test
    public void extendedTableAdjustmentListsTheSelectedRows() {
        long modelId = savedRows();
        AbstractFormView manager = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 审计线索(AT)");
        host.run("row treeentryentity " + ReportPageJobTest.row(manager, "ADJE"), "item toolbarap baritemaddsub", "set number AT01", "set name Adjusted",
                "set datasource 2", "op save", "close", "close", "use bcm_apphome");
        java.util.List<java.util.Map<String, String>> cells = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_extenddata_bus", "id", new QFilter("period", "=", "M_M01").toArray())
                .forEach(r -> cells.add(new java.util.HashMap<>(java.util.Collections.singletonMap("extrowpkid", r.getString("id")))));
        java.util.Map<String, String> common = new java.util.HashMap<>();
        String[][] members = { { "Entity", "E01" }, { "Scenario", "MRpt" }, { "Year", "FY2026" }, { "Period", "M_M01" }, { "Currency", "DC" }, { "Process", "IRpt" } };
        for (String[] member : members) {
            common.put(member[0], member[1]);
        }
        kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
        show.setFormId("bcm_tableadjustment_exten");
        show.setCustomParam("model", modelId);
        show.setCustomParam("cube", "M001");
        show.setCustomParam("selectDimCell", cells);
        show.setCustomParam("commonMember", common);
        show.setCustomParam("extModelNumber", "DM01");
        show.setCustomParam("selects", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(new java.util.ArrayList<>(java.util.Arrays.asList("INTR_AMT"))));
        host.current().showForm(show);
        java.util.List<kd.bos.form.IFormView> views = kd.bos.mvc.SessionManager.getCurrent().getViews();
        AbstractFormView page = host.run("use " + views.get(views.size() - 1).getPageId(), "print");
        assertEquals(host.printed(), "bcm_tableadjustment_exten E03 Sale 100 E04 Rent 250 []", page.getFormId() + " " + page.getModel().getValue("entity", 0) + " "
                + page.getModel().getValue("textext1", 0) + " " + page.getModel().getValue("numext1", 0) + " " + page.getModel().getValue("entity", 1) + " "
                + page.getModel().getValue("textext1", 1) + " " + page.getModel().getValue("numext1", 1) + " " + JobHost.errors(page));
    }

    /**
     * The list's period copy (btn_periodcopy, the report's row ticked on M_M02) opens bcm_intrreportcopy: the list's own
     * year and period as the source are refused; from M_M01 the report and its two rows are copied to M_M02.
     */
    @Test
    public void periodCopyCopiesTheReportsRows() {
        long modelId = savedRows();
        String m02 = String.valueOf(member("bcm_periodmembertree", modelId, "M_M02"));
        AbstractFormView copy = host.run("use bcm_intrreportlist", "f7 period " + m02, "row entryentity 0", "item toolbarap btn_periodcopy",
                "f7 year " + member("bcm_fymembertree", modelId, "FY2026"), "f7 period " + m02, "click btn_ok");
        assertEquals("bcm_intrreportcopy", copy.getFormId());
        assertTrue(copy.getMessages().toString(), copy.getMessages().contains("[tip] 目标财年期间不能与源财年期间一致。"));
        host.run("f7 period " + member("bcm_periodmembertree", modelId, "M_M01"), "click btn_ok");
        assertTrue(host.printed(), host.printed().contains("[success] 选中的组织和模板对应的本币位底稿数据已经复制成功，请在底稿编制中进行数据查看。"));
        assertEquals(2, QueryServiceHelper.query("bcm_extenddata_bus", "id", new QFilter("period", "=", "M_M02").toArray()).size());
    }

    /**
     * A model with months, E01 (over E02), the data model, the template T01 saved and assigned to E01 through their
     * forms, the report list on MRpt, FY2026, M_M01, DC and E01, and T01's report of E01 opened from it with a row
     * E01-E02 typed in; the model's id.
     */
    private long openReport(String... editorSteps) {
        long modelId = newModelWithMonths(host);
        long org = newOrg(modelId);
        newTemplate(host, modelId, tradeDataModel(host, modelId), editorSteps);
        host.run("use bcm_papertemplatelist", "item toolbarap btn_assign", "node temcatalogtree Intr", "newrow dentity", "set entity " + org + " 0",
                "set oid " + org + " 0", "set rangevalue 10 0", "set pid \"\" 0", "row dentity 0", "item toolbarap btn_assign");
        assertTrue(host.messages().toString(), host.messages().contains("[success] 分配成功。"));
        host.run("use bcm_apphome", "open bcm_intrreportlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + member("bcm_fymembertree", modelId, "FY2026"), "f7 period " + member("bcm_periodmembertree", modelId, "M_M01"),
                "f7 currency " + member("bcm_currencymembertree", modelId, "CNY"), "f7 cslscheme " + member("bcm_cslscheme", modelId, "VE01"),
                "node treeview_entity " + org, "link templatenumber 0 entryentity");
        // the report's tab is chosen, as the client does for the tab the page activates
        host.run("tab reporttab " + ((Tab) host.current().getControl("reporttab")).getCurrentTab(),
                "spread report updateCellValue cell=2,0,E01", "spread report updateCellValue cell=2,1,E02",
                "spread report updateCellValue cell=2,2,Sale", "spread report updateCellValue cell=2,3,100");
        assertEquals("[]", JobHost.errors(host.current()).toString());
        return modelId;
    }

    /** E01 made by {@link #legalOrg}, E02 and the inner organisations E03 and E04 under it; E01's id. */
    private long newOrg(long modelId) {
        legalOrg(host, modelId);
        host.run("node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2",
                "op save", "close");
        for (String inner : new String[] { "E03", "E04" }) {
            host.run("node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + inner, "set name " + inner,
                    "set isinnerorg true", "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        host.enableOrgView(modelId, member("bcm_cslscheme", modelId, "VE01")); // the report list's view picker offers enabled views
        return member("bcm_entitymembertree", modelId, "E01");
    }

    /**
     * The organisation E01 under the Entity root of a legal org view VE01 of its own, made in the dimension manager with the
     * platform currency CNY, which the manager's system import brings into the model first; the manager stays open.
     */
    static void legalOrg(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 0", "click btnok", "close", "close", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01",
                "set name VE01", "set islegalorgview true", "op save", "close", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E01", "set name Org1", "set isindependentorg true",
                "set currency " + QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id"),
                "op save", "close");
    }

    /** IntrTmplDimFieldScopePlugin: the template editor's btn_dim_scope opens bcm_intrdimfieldscope on the seller and buyer rows (no
     *  member scope yet) and the enum field 业务类型 of the field area (all its values); its scope cleared, OK is refused; Sale picked,
     *  the scope goes back to the template, which keeps it with its save: opened again from the list, the page shows Sale. 业务类型
     *  fixed there, OK without its fixed member is refused; the fixed member's pick offers the field's enum values only (the Entity
     *  dimension's id refused), Rent picked is kept with the save, and T01's entry setting offers Rent alone as its business type. */
    @Test
    public void dimensionScopeKeptWithTheTemplate() {
        long modelId = newModelWithMonths(host);
        newTemplate(host, modelId, InvestTemplateJobTest.extendedModel(host, modelId, "2", "DM01", "InternalCompany",
                new String[] { "INTR_001", "业务类型", "6", "Sale", "Rent" }, new String[] { "INTR_AMT", "金额", "1" }));
        AbstractFormView scope = host.run("use bcm_papertemplateedit", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_dim_scope");
        assertEquals(host.printed(), "bcm_intrdimfieldscope Entity InternalCompany null INTR_001 Sale,Rent", scope.getFormId() + " "
                + scope.getModel().getValue("dimnum", 0) + " " + scope.getModel().getValue("dimnum", 1) + " " + scope.getModel().getValue("isfix", 0)
                + " " + scope.getModel().getValue("dimnum", 2) + " " + scope.getModel().getValue("memberscope", 2));
        host.run("set memberscope \"\" 2", "click btnok");
        assertTrue(host.printed(), JobHost.errors(scope).contains("[error] 请填写业务类型的成员范围。"));
        host.run("row dimentry 2", "click memberscope", "select 0", "click btnok", "use bcm_intrdimfieldscope", "click btnok",
                "use bcm_papertemplateedit", "item toolbarap btn_save",
                "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close");
        AbstractFormView again = host.run("use bcm_papertemplatelist", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_dim_scope");
        assertEquals(host.printed(), "bcm_intrdimfieldscope false false Sale", again.getFormId() + " " + again.getModel().getValue("isfix", 0) + " "
                + again.getModel().getValue("isfix", 1) + " " + again.getModel().getValue("memberscope", 2));
        host.run("set isfix true 2", "click btnok");
        assertTrue(host.printed(), JobHost.errors(again).contains("[error] 请填写业务类型的固定成员。"));
        Object entityDim = again.getModel().getValue("dimid", 0);
        long rent = QueryServiceHelper.queryOne("bcm_enumvalue", "id", new QFilter("enumvalue", "=", "Rent").toArray()).getLong("id");
        host.run("row dimentry 2", "f7 fixvalue", "print", "close", "use bcm_intrdimfieldscope"); // the list tells the values by their text
        assertTrue(host.printed(), host.printed().contains(rent + " 业务类型 enumvalue=Rent"));
        host.run("f7 fixvalue " + entityDim + " 2", "f7 fixvalue " + rent + " 2", "click btnok", "use bcm_papertemplateedit",
                "item toolbarap btn_save", "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close");
        assertTrue(host.printed(), JobHost.errors(again).contains("[error] f7 fixvalue: " + entityDim + " is not in the list its pick shows"));
        AbstractFormView fixed = host.run("use bcm_papertemplatelist", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_dim_scope");
        assertEquals(host.printed(), "true Rent", fixed.getModel().getValue("isfix", 2) + " "
                + ((DynamicObject) fixed.getModel().getValue("fixvalue", 2)).getString("enumvalue"));
        host.run("close", "use bcm_papertemplateedit", "item toolbarap btn_entryset", "use bcm_adjsettinglist", "item toolbarap btn_addnew",
                "use bcm_adjsetting", "print");
        assertTrue(host.printed(), host.printed().contains("ComboEdit[businesstype] field=businesstype, items=[Rent=Rent]\n"));
    }

    /** IntrFieldF7Plugin: the trade field picker bcm_intrfieldf7 (no code opens it), opened as a trade template's field would on the
     *  seller's data model DM01, lists DM01's three fields; OK with none picked is refused, the amount picked goes back with DM01. */
    @Test
    public void tradeFieldPickedOnTheFieldPicker() {
        long modelId = host.newModel();
        long dataModel = tradeDataModel(host, modelId);
        AbstractFormView picker = host.run("use bcm_apphome", "open bcm_intrfieldf7 KEY_MODEL_ID=" + modelId + " seller=" + dataModel, "click btnok");
        assertEquals(host.printed(), "bcm_intrfieldf7 3 [[tip] 请选择“拓展维度成员”。]", picker.getFormId() + " "
                + picker.getModel().getEntryRowCount("entryentity") + " " + picker.getMessages());
        Object amount = picker.getModel().getValue("id", 2);
        kd.fi.bcm.common.Tuple<?, ?, ?> picked = (kd.fi.bcm.common.Tuple<?, ?, ?>) host.run("row entryentity 2", "click btnok").getReturnData();
        assertEquals(host.printed(), dataModel + " " + amount, picked.p1 + " " + picked.p2);
    }

    /** The data source and a model M001 with months made through their forms. */
    static long newModelWithMonths(JobHost host) {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
    }

    /**
     * Lays out and saves the inner-trade template T01 (usage 1, one data model) through the template forms, the given
     * editor steps taken before the save.
     */
    static void newTemplate(JobHost host, long modelId, long dataModel, String... editorSteps) {
        host.run("use bcm_apphome", "open bcm_papertemplatelist KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"), "node templatecatalog 内部交易模板",
                "item toolbarap btn_addtemplate", "set number T01", "set name Intr", "set usage 1", "op confirm", "close",
                "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "spread internaltransaction selectedSpread sel=1,0", "item toolbarap btn_filed_area", "f7 mergenode " + dataModel,
                "click btn_save", "use bcm_papertemplateedit", "tab tabview tab_style",
                "spread internaltransaction updateCellValue cell=1,0,本方组织", "spread internaltransaction updateCellValue cell=1,1,往来组织");
        host.run(editorSteps);
        host.run("item toolbarap btn_save", "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
    }

    /**
     * The data model DM01 of a transaction group of the model's extended dimension over its business type and amount
     * fields, with the counterparty as its dimension, made through the dimension forms. (The template carries the seller
     * and the buyer itself as the first two columns of its field area.)
     */
    static long tradeDataModel(JobHost host, long modelId) {
        return InvestTemplateJobTest.extendedModel(host, modelId, "2", "DM01", "InternalCompany",
                new String[] { "INTR_001", "业务类型", "3" }, new String[] { "INTR_AMT", "金额", "1" });
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }
}
