package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Jobs of the report page, reached from My tasks (bcm_executetask, a task list made and distributed on the task settings page)
 * or, for the analysis helper and the trace, opened as bcm_cslreportprocess with the postman My tasks' tree hands it (the task's
 * scenario, year, period and currency member): a report on a template laid out on the template forms (accounts 1001 and 1002 on
 * its rows, a formula in D2) for the organisation E01 in CNY made on the dimension manager, saved, read back, its
 * formulas collected, exported, printed, analysed and traced.
 */
public class ReportPageJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    private long modelId;
    private long templateId;

    @Before
    public void modelAndTemplate() {
        modelId = reportModel(host);
        templateId = laidOutTemplate(host, modelId, "BS01", "Balance", "\"1\":{\"0\":{\"value\":\"Cash\"},\"3\":{\"formula\":\"=100+50\"}}",
                HEADERS, "EC");
    }

    /**
     * The report-to-voucher cell picker (ReportToVoucherPlugin, opened as the app's menu would): the model picked and the scenario build its
     * template tree, a confirm with no cell is refused, and each cell picked on a template's report shows its own position, the last
     * going back to its opener as the template, model, scenario and position.
     */
    @Test
    public void reportToVoucherHandsThePickedCellBack() {
        // the scenario picked in its single-member picker (the model's leaf scenarios)
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_reporttovoucher KEY_MODEL_ID=" + modelId, "f7 model " + modelId,
                "f7 scenario " + memberId(modelId, "bcm_scenemembertree", "ACT"), "click btn_confirm");
        assertTrue(page.getMessages().toString(), page.getMessages().contains("[message] 请选择单元格位置"));
        host.run("node treeview_entity " + templateId, "spread report selectedSpread sel=1,1");
        assertEquals(host.printed(), "Balance!B2", page.getModel().getValue("position"));
        host.run("spread report selectedSpread sel=2,0");
        assertEquals(host.printed(), "Balance!A3", page.getModel().getValue("position"));
        host.run("click btn_confirm");
        java.util.Map<?, ?> picked = (java.util.Map<?, ?>) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) page.getReturnData());
        assertEquals(host.printed(), "true A3 " + templateId + " " + modelId, page.isClosed() + " " + picked.get("position") + " " + picked.get("templateid") + " "
                + picked.get("modelid"));
    }

    /** The model M001 with months, the platform currency CNY taken into it and the organisation E01 in CNY, the accounts 1001 and
     *  1002 and the scenario ACT on M_M01, made on the model list and the dimension manager; the model's id. */
    static long reportModel(JobHost host) {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        String period = String.valueOf(memberId(modelId, "bcm_periodmembertree", "M_M01"));
        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close",
                "node treeviewap 情景(S)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual",
                "f7 sceneperiod " + period, "op save", "close", "close");
        return modelId;
    }

    static final String[][] HEADERS = { { "1", "0", "1001" }, { "2", "0", "1002" }, { "0", "1", "ChangeType" } };

    /**
     * The template (number, name) made on the template list and laid out on its sheet editor's member tab: organisation,
     * scenario ACT, year FY2026, period M_M01 and the other dimensions on its page panel, the data area A1:B3 with its
     * header cells' members picked (row, column, member number), the currency member on its hidden panel and the sheet's
     * data table cells (formulas) saved; its id.
     */
    static long laidOutTemplate(JobHost host, long modelId, String number, String name, String cells, String[][] headers, String currency, String... basics) {
        return laidOutTemplateIn("A1:B3", host, modelId, number, name, cells, headers, currency, basics);
    }

    /** As {@link #laidOutTemplate}, with the data area given. */
    static long laidOutTemplateIn(String area, JobHost host, long modelId, String number, String name, String cells, String[][] headers, String currency,
            String... basics) {
        return laidOutTemplateOn("ACT", area, host, modelId, number, name, cells, headers, currency, basics);
    }

    /** As {@link #laidOutTemplateIn}, with the page's scenario given. */
    static long laidOutTemplateOn(String scenario, String area, JobHost host, long modelId, String number, String name, String cells, String[][] headers,
            String currency, String... basics) {
        String sheet = "{\"sheets\":{\"" + name + "\":{\"name\":\"" + name + "\",\"rowCount\":20,\"columnCount\":10,\"data\":{\"dataTable\":{" + cells + "}}}}}";
        long root = TemplateJobTest.rootCatalog(modelId);
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate",
                "set number " + number, "set name " + name);
        host.run(basics); // the basic page's other fields set
        host.run("op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet,
                "tab tab_view tab_memb", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting");
        String[][] pages = { { "bcm_entitymembertree!entity", null }, { "bcm_scenemembertree!scenario", scenario }, { "bcm_fymembertree!year", "FY2026" },
                { "bcm_periodmembertree!period", "M_M01" } };
        for (String[] page : pages) { // each page dimension dragged from the hidden panel to the page panel, its member picked
            host.run("custom pagepanel drop [\"pagepanel\",\"" + page[0] + "!viewpanel\"]");
            if (page[1] != null) {
                host.run("click " + page[0] + "!pagepanel", "node membertreeap " + memberId(modelId, page[0].split("!")[0], page[1]), "click addoneb",
                        "click btnok", "use bcm_template_dimsetting");
            }
        }
        String[][] hidden = { { "currency!currency", currency }, { "process!process", "IRpt" }, { "audittrial!audittrail", "EntityInput" },
                { "ic!internalcompany", "ICNone" }, { "datasort!datasort", "Actual" }, { "rule!multigaap", "PRCGAAP" }, { "userdefined!datatype", "DataType" } };
        for (String[] pick : hidden) { // each hidden dimension's member picked on its single-member picker (the intercompany one a list)
            AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            if ("bcm_ltreerlist".equals(picker.getFormId())) {
                List<Object> ids = new java.util.ArrayList<>();
                ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> ids.add(r.getPrimaryKeyValue()));
                host.run("select " + ids.indexOf(memberId(modelId, "bcm_icmembertree", pick[1])), "click btnok", "use bcm_template_dimsetting");
                continue;
            }
            host.run("row treeentryentity " + row(picker, pick[1]), "click btnok", "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting",
                "set area " + area, "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate");
        for (String[] header : headers) { // each header cell's member picked on the picker it opens
            AbstractFormView picker = host.run("spread template_spread f7Click r=" + header[0] + " c=" + header[1]);
            for (int parent = 3; parent < header.length; parent++) { // the parents named after the member expanded on the picker's tree
                host.run("row treeentryentity " + row(picker, header[parent]) + " expand");
            }
            host.run("row treeentryentity " + row(picker, header[2]), "click btnok", "use bcm_multiviewtemplate");
        }
        host.run("tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "use bcm_apphome");
        return QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }

    private long cnyId() {
        return QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id");
    }

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The report reached from My tasks (launcher/report.txt): two typed cells saved (the client answers the save with the
     * sheet's JSON, which records the report), and read back on the page opened again; the saved report committed once
     * marked prepared, its task marked done, and the task card counts it done. The model holding the report stays.
     */
    @Test
    public void myTasksReportSavesTypedCellsAndReadsThemBack() {
        AbstractFormView page = openFromMyTasks();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "spread report updateCellValue cell=2,1,50",
                "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20}}}");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        assertEquals("[]", JobHost.errors(page).toString());
        assertEquals("B", QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter("model", "=", modelId).toArray()).getString("reportstatus"));
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Entity", "Scenario", "Period", "Currency", "Process", "AuditTrail", "InternalCompany", "DataSort", "MultiGAAP", "DataType", "Account");
        select.addMeasures("FMONEY");
        // the typed cells are kept under the template's hidden-panel members too
        assertEquals("{E01|ACT|M_M01|CNY|IRpt|EntityInput|ICNone|Actual|PRCGAAP|DataType|1001=300.00, E01|ACT|M_M01|CNY|IRpt|EntityInput|ICNone|Actual|PRCGAAP|DataType|1002=50.00}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M001")).toString());
        page = host.run("close", "use bcm_card_mytask", "click pendingnum", "tab reporttab");
        assertEquals(host.printed(), "bcm_executetask 300.00 50.00", page.getFormId() + " " + report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 1).getValue()
                + " " + report(page).getSpreadModel().getBook().getSheet(0).getCell(2, 1).getValue());
        host.run("spread report selectedSpread sel=1,1", "item toolbarap btn_commit");
        assertTrue(host.printed(), page.getMessages().get(page.getMessages().size() - 1).contains("item btn_commit: the page hides it"));
        host.run("item toolbarap btn_complete", "item toolbarap btn_commit");
        assertEquals("[success] 操作成功。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals("C", QueryServiceHelper.queryOne("bcm_taskstatus", "reportstatus", new QFilter("model", "=", modelId).toArray()).getString("reportstatus"));
        host.run("item toolbarap btn_alltaskcompleted", "close", "use bcm_executetask", "close", "open bcm_card_mytask", "print");
        assertTrue(host.printed(), host.printed().endsWith("control Label[pendingnum] text=0\n  control Label[donenum] text=1\n  control Label[allnum] text=1\n"));
        // a model holding a report is not deleted from the model list (ModelDeleteUtil: 已经存在报表记录)
        AbstractFormView models = host.run("close", "open bcm_modelpermlist", "select 0", "item toolbarap tbldel", "confirm yes");
        assertTrue(host.printed(), models.getMessages().contains("[tip] “Group”已经存在报表记录，删除失败。"));
        assertTrue(QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", modelId).toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", modelId).toArray()));
    }

    /**
     * With the model's setting CM037 (approval flow) on, the commit and the return ask for a description first
     * (bcm_rptdescription), kept on the report and as a description row: the commit is hidden while the report is prepared;
     * the commit and the return of the completed report keep theirs.
     */
    @Test
    public void approvalFlowKeepsTheDescriptionOfEachCommitAndReturn() {
        AbstractFormView page = commitAndReturnWithDescriptions();
        assertEquals("[success] 操作成功。", page.getMessages().get(page.getMessages().size() - 1));
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus,description", new QFilter("model", "=", modelId).toArray());
        assertEquals("Returned", report.getString("description"));
        List<String> rows = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_rptdescriptionentity", "operation,description", new QFilter("model", "=", modelId).toArray(), "createtime,id")
                .forEach(r -> rows.add(r.getString("operation") + " " + r.getString("description")));
        assertEquals("[btn_commit Checked, btn_back Returned]", rows.toString());
    }

    /** With CM037 on, My tasks' report saved, its commit hidden while prepared, then committed (Checked) and returned (Returned). */
    private AbstractFormView commitAndReturnWithDescriptions() {
        host.run("open bcm_configsetting", "set model " + modelId, "set number CM037", "set name Approval", "set config \"1\"", "op save", "close");
        AbstractFormView page = openFromMyTasks();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20}}}");
        host.run("item toolbarap btn_commit");
        assertTrue(host.printed(), page.getMessages().get(page.getMessages().size() - 1).contains("item btn_commit: the page hides it"));
        AbstractFormView dialog = host.run("use bcm_executetask", "item toolbarap btn_complete", "item toolbarap btn_commit");
        assertEquals("bcm_rptdescription", dialog.getFormId());
        host.run("set description Checked", "click btn_ok",
                "use bcm_executetask", "item toolbarap btn_back", "set description Returned", "click btn_ok");
        return page;
    }

    /**
     * The report list's description link (ReportListPlugin.ShowDescription, behind the licence: opened with the parameters the
     * link passes) lists the report's descriptions on bcm_showdescription: the commit's and the return's; btn_delete with none
     * picked or on the older row is refused, on the newest row it deletes that row.
     */
    @Test
    public void descriptionListDeletesOnlyTheNewestOwnRow() {
        commitAndReturnWithDescriptions();
        host.run("close", "use bcm_apphome");
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_showdescription");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", modelId);
        show.setCustomParam("reportRecordId", listRecord());
        show.setCustomParam("entityId", "bcm_report_list");
        show.setCustomParam("currency", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(
                kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id("bcm_currencymembertree", "EC"), "bcm_currencymembertree")));
        show.setCustomParam("isCommit", false);
        AbstractFormView page = showDescriptions(show);
        host.run("print", "click btn_delete");
        assertEquals(host.printed(), "[tip] 请选择自己创建的最近一次注释数据。", page.getMessages().get(page.getMessages().size() - 1));
        host.run("select 0", "click btn_delete");
        assertEquals(host.printed(), "[tip] 仅可删除自己创建的最近一次注释数据。", page.getMessages().get(page.getMessages().size() - 1));
        host.run("close", "use bcm_apphome");
        page = showDescriptions(show);
        host.run("select 1", "click btn_delete", "print");
        assertEquals(host.printed(), "[success] 删除成功。", page.getMessages().get(page.getMessages().size() - 1));
        List<String> rows = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_rptdescriptionentity", "description", new QFilter("model", "=", modelId).toArray())
                .forEach(r -> rows.add(r.getString("description")));
        assertEquals("[Checked]", rows.toString());
    }

    /**
     * The id of the report list's record of E01's report (bcm_reportlistentity), made by the licensed list's plug-in
     * (ReportListPlugin behind its check, on the platform's list of its records given the list's model, scenario, year, period,
     * currency, organisation display and scope and status boxes): the list opened, E01 clicked in its organisation tree.
     */
    private Object listRecord() {
        AbstractFormView list = host.run("use bcm_apphome", "list bcm_reportlistentity", "set model " + modelId, "set scenario " + id("bcm_scenemembertree", "ACT"),
                "set year " + id("bcm_fymembertree", "FY2026"), "set period " + id("bcm_periodmembertree", "M_M01"), "set currency " + id("bcm_currencymembertree", "EC"),
                "set showorgtype 4", "set combofield me", "set box_all true");
        kd.bos.form.container.Tab tab = new kd.bos.form.container.Tab(); // the licensed list's tabs and organisation tree, which the platform's list lacks
        kd.bos.form.control.TreeView orgTree = new kd.bos.form.control.TreeView();
        for (kd.bos.form.control.Control control : new kd.bos.form.control.Control[] { tab, orgTree }) {
            control.setKey(control == tab ? "tabap" : "treeview_entity");
            control.setView(list);
            list.getControls().put(control.getKey(), control);
        }
        tab.activeTab("tabpageap_entity");
        kd.fi.bcm.formplugin.report.ReportListPlugin plugin = new kd.fi.bcm.formplugin.report.ReportListPlugin();
        plugin.setView(list);
        plugin.afterCreateNewData(new java.util.EventObject(list));
        plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(orgTree, "", String.valueOf(id("bcm_entitymembertree", "E01"))));
        long report = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter("model", "=", modelId).toArray()).getLong("id");
        return QueryServiceHelper.queryOne("bcm_reportlistentity", "id", new QFilter("report", "=", report).toArray()).get("id");
    }

    private AbstractFormView showDescriptions(FormShowParameter show) {
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        assertEquals("bcm_showdescription", host.run("use " + page.getPageId()).getFormId());
        return page;
    }

    /**
     * On a template whose column C names no ChangeType member (area A1:C3, as report.txt's), C2 is no data cell: B2 typed and saved
     * twice (1234.5, then 1300) with C2 typed beside it, My tasks' report opened again reads B2 1300 and C2 nothing, and the cube
     * holds B2's cell, under its ChangeType member, alone, written once a save.
     */
    @Test
    public void cellsThatNoMemberNamesAreNeitherReadNorWritten() {
        templateId = laidOutTemplateIn("A1:C3", host, modelId, "BS07", "Wide", "", HEADERS, "EC");
        AbstractFormView page = openFromMyTasks();
        java.util.Date typed = new java.util.Date();
        host.run("spread report updateCellValue cell=1,1,1234.5", "spread report updateCellValue cell=1,2,99", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(), "spread report updateCellValue cell=1,1,1300",
                "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent");
        page = host.run("close", "use bcm_card_mytask", "click pendingnum", "tab reporttab");
        assertEquals(host.printed(), "1300.00 null", report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 1).getValue() + " "
                + report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 2).getValue());
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Entity", "Currency", "Account", "ChangeType");
        select.addMeasures("FMONEY");
        assertEquals("{E01|CNY|1001|ChangeType=1300.00}", OlapServiceHelper.queryData(select, "M001").toString());
        // each save wrote the one cell changed
        assertEquals(2, kd.bos.olap.dataSources.OlapCube.get("M001").getHistory("FMONEY", typed, null).size());
    }

    /**
     * The report's float member maintenance (bcm_floatmember_maintain, the report page's floatmember): BS01's row A3 floats the accounts
     * below Account, new ones beside 1001 (the float setting's newmembas); on My tasks' report a name typed at A3 that is no account
     * opens the paste page bcm_floatmem_paste (FloatLogicImpl.pasteFloat), where taking it as an existing member with none picked is
     * refused, the existing member's picker offers the float's accounts (a currency refused, 1001 picked fills the row) and adding it
     * saves it; on the maintenance two rows are added below it, the save with one unnamed is refused, both
     * named they are saved as accounts of the model, of 1001's type (9) beside it.
     */
    @Test
    public void floatMembersAddedOrPastedOnTheReportAreSavedAsAccounts() {
        String sheet = "{\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId), "select 0", "dblclick 0",
                "tab tab_view tab_memb", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet,
                "spread template_spread selectedSpread sel=2,0", "item toolbarap btn_floatsetting", "item toolbarap bar-add", "set area A3:A3",
                "item toolbarap bar-confirm", "row entryentity 0", "set isfloat true 0", "click floatmemtext", "node membertreeap " + id("bcm_accountmembertree", "Account"),
                "click addoneb", "click btnok", "use bcm_template_floatsetting", "row entryentity 0", "click newmembas", "row treeentryentity 2", "click btnok",
                "use bcm_template_floatsetting", "click btn-confirm", "use bcm_multiviewtemplate", "tab tab_view tab_style",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "close", "use bcm_apphome");
        openFromMyTasks();
        AbstractFormView paste = host.run("spread report selectedSpread sel=2,0", "spread report updateCellValue cell=2,0,Cashbox", "set deal \"2\" 0", "click btn_save");
        assertEquals(host.printed(), "bcm_floatmem_paste [[tip] 请选择已有成员。]", paste.getFormId() + " " + paste.getMessages());
        long ec = id("bcm_currencymembertree", "EC");
        host.run("f7 member " + ec + " 0", "f7 member " + id("bcm_accountmembertree", "1001") + " 0");
        assertEquals(host.printed(), "[[error] f7 member: " + ec + " is not in the list its pick shows] 1001", JobHost.errors(paste) + " "
                + ((DynamicObject) paste.getModel().getValue("member", 0)).getString("number"));
        AbstractFormView maintain = host.run("set deal \"1\" 0", "click btn_save", "use bcm_executetask", "spread report selectedSpread sel=2,0",
                "item toolbarap floatmember", "item toolbarap addrow", "item toolbarap addrow", "set name Petty 1", "click btn_save");
        assertEquals(host.printed(), "bcm_floatmember_maintain [[tip] 浮动成员名称不能为空。]", maintain.getFormId() + " " + maintain.getMessages());
        host.run("set name Deposit 2", "click btn_save");
        assertEquals(host.printed(), 3, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", modelId)
                .and("name", "in", new String[] { "Petty", "Deposit", "Cashbox" }).and("accounttype", "=", "9").toArray()).size());
    }

    /**
     * A business rule run from its page (EIRpt, in EC: the organisation's CNY) on the report's organisation and period: the cell
     * it names with the template's process and hidden-panel members is read on My tasks' report; the one it names by its
     * account and process only is kept under those dimensions' default members (ATNone, ICNone, EndingBalance, ...), read by the model OLAP
     * query API, but is no cell of the report; one that names no account (several base members, none a None member) is refused.
     */
    @Test
    public void ruleCellNamedWithTheHiddenPanelMembersIsReadOnTheReport() {
        openFromMyTasks();
        String script = "save(\"A@1001,Process@IRpt,AuditTrail@EntityInput,InternalCompany@ICNone,DataSort@Actual,MultiGAAP@PRCGAAP,DataType@DataType,"
                + "ChangeType@ChangeType\", 345.6); save(\"A@1002,Process@IRpt\", 58); save(\"Process@IRpt\", 1);";
        host.run("close", "use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 默认币报表(EIRpt)", "item toolbarap bar_add",
                "set config_type \"1\"", "click btn_ok", "set number R1", "set name R1", "item toolbarap bar_save",
                "custom debugcontent return_script_data_save " + java.util.Base64.getEncoder().encodeToString(script.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "item toolbarap bar_excute", "f7 entity " + id("bcm_entitymembertree", "E01"), "f7 scenario " + id("bcm_scenemembertree", "ACT"),
                "f7 year " + id("bcm_fymembertree", "FY2026"), "f7 period " + id("bcm_periodmembertree", "M_M01"),
                "f7 currency " + id("bcm_currencymembertree", "EC"), "click bar_ok", "close", "close", "close");
        assertTrue(host.printed(), host.printed().contains("IllegalStateException: The cube M001 refuses a cell that names no member of [Account]"));
        AbstractFormView page = host.run("use bcm_card_mytask", "click pendingnum", "tab reporttab");
        assertEquals(host.printed(), "bcm_executetask 345.6 null", page.getFormId() + " " + report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 1).getValue()
                + " " + report(page).getSpreadModel().getBook().getSheet(0).getCell(2, 1).getValue());
        host.run("api kd.fi.bcm.formplugin.model.ModelOlapDataQueryPlugin {\"modelShowNumber\":\"M001\",\"modelName\":\"Group\",\"filter\":{\"Entity\":[\"E01\"],"
                + "\"Scenario\":[\"ACT\"],\"Year\":[\"FY2026\"],\"Period\":[\"M_M01\"],\"Currency\":[\"CNY\"],\"Account\":[\"*\"]}}");
        assertTrue(host.printed(), host.printed().contains("\"E01|1002|M_M01|FY2026|ACT|CNY|IRpt|ATNone|ICNone|EndingBalance|DSNone|PRCGAAP|DataType|58\"]"));
    }

    /**
     * My tasks' execution page on the report (bcm_executetask, from the app home's task card): a task list on ACT, FY2026
     * and M_M01 made on the task settings page with a report task holding the template, the template distributed to E01
     * and the list to the signed-in user (user 1); the client shows the report tab.
     */
    private AbstractFormView openFromMyTasks() {
        host.run("open bcm_tasklist KEY_MODEL_ID=\"" + modelId + "\"", "click btn_addnew", "set scenario " + id("bcm_scenemembertree", "ACT"),
                "set year " + id("bcm_fymembertree", "FY2026"), "set period " + id("bcm_periodmembertree", "M_M01"), "click confirm", "use bcm_tasklist",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number T01", "set name Balance", "set tasktype \"3\"",
                "f7 reporttemplates " + templateId, "op save", "close", "item toolbarap btn_temdistribute", "click selectorg",
                "node membertreeap " + id("bcm_entitymembertree", "E01"), "click addoneb", "click btnok", "use bcm_template_distribution",
                "row dentity 0", "node temcatalogtree " + templateId, "item toolbarap btn_distribute", "close");
        host.run("item toolbarap btn_userdistribute", "set taskcatalog " + QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("model", "=", modelId).toArray()).getLong("id"), "newrow userdisentry", "set etype bos_user 0", "set eusers 1 0", "op save", "close");
        return host.run("open bcm_card_mytask", "click pendingnum", "tab reporttab");
    }

    /**
     * The formula collection calculates the report's formula cell for the organisation, marks the template collected
     * (bcm_datacollect) and tells the count; a batch run passes a collected template unless it is collected again, as the
     * collected-data page collects its picked template; a formula cell it cannot calculate (=D2-13, saved on the sheet
     * editor) is listed on its log list with the reason. With a collection order set, the collected-data page asks first
     * (bcm_confirm_getdata); sorted (issort), the templates set before the one picked run with it, in the order set.
     */
    @Test
    public void formulaCollectionCalculatesTheFormulaCells() {
        AbstractFormView page = openFromMyTasks();
        host.run("item toolbarap btn_datacollect");
        assertTrue(host.printed(), page.getMessages().contains("[confirm OK datacollectlog] Balance公式取数成功。 / [点击此处]"));
        assertEquals(new BigDecimal("150"), report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 3).getValue());
        long org = id("bcm_entitymembertree", "E01");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter("org", "=", org).and("template", "=", templateId).toArray());
        assertEquals("3", record.getString("collectstatus"));

        assertEquals("0!0!0", batch(org, false));
        assertEquals("1!0!0", batch(org, true));
        host.run("close", "use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "select 0", "dblclick 0", "item toolbarap btn_save", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"Balance\":"
                + "{\"name\":\"Balance\",\"rowCount\":20,\"columnCount\":10,\"data\":{\"dataTable\":{\"1\":{\"3\":{\"formula\":\"=100+50\"},\"4\":{\"formula\":\"=D2-13\"}}}}}}}");
        // the collected-data page (bcm_datacollection) collects the template distributed to E01 again, its row picked
        AbstractFormView collected = host.run("close", "open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + id("bcm_scenemembertree", "ACT"), "f7 year " + id("bcm_fymembertree", "FY2026"), "f7 period " + id("bcm_periodmembertree", "M_M01"),
                "row treeentryentity 0 expand", "row treeentryentity 1", "item toolbarap executecollect", "close", "use bcm_datacollection");
        assertEquals(host.printed(), "[]", JobHost.errors(collected).toString());
        assertTrue(collected.getMessages().toString(), collected.getMessages().toString().contains("opened bcm_datacollectprocess")); // the run's progress
        assertEquals("BS01 3", collected.getModel().getEntryEntity("treeentryentity").get(1).getString("tempnumber") + " "
                + collected.getModel().getEntryEntity("treeentryentity").get(1).getString("executestatus"));
        // its record (bcm_collectrecord) is listed among the finished runs of the progress page (process), the run done
        AbstractFormView progress = host.run("item toolbarap process", "set showsuccess true", "select 0");
        assertTrue(host.printed(), progress.getControl("count").toString().contains("text=取数报表:1张, 已处理: 1张"));
        assertEquals(100, ((kd.bos.form.control.ProgressBar) progress.getControl("progressbarap")).getPercent());
        host.run("close", "use bcm_datacollection");
        kd.bos.list.BillList log = (kd.bos.list.BillList) host.run("item toolbarap collectlog").getControl("billlistap");
        assertEquals(host.printed(), "E2 不是函数调用：D2", log.getCurrentListAllRowCollection().get(0).get("dims") + " "
                + log.getCurrentListAllRowCollection().get(0).get("error"));
        // with a collection order set for the template (the template list's btn_setorder), the collection first asks on
        // bcm_confirm_getdata; its OK (collected again) runs it
        AbstractFormView confirm = host.run("close", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "item toolbarap btn_setorder",
                "node membertreeap " + templateId, "click addoneb", "click btnok", "close", "use bcm_datacollection", "item toolbarap executecollect");
        assertEquals("bcm_confirm_getdata", confirm.getFormId());
        int shown = collected.getMessages().size();
        host.run("set isrecollect true", "click btn_ok");
        assertTrue(host.printed(), collected.getMessages().subList(shown, collected.getMessages().size()).toString().contains("[success] 取数执行中"));
        // with the sort option (issort) on, the templates set before the one picked run with it, in the order set: BS02 (its formula
        // cell E7 =D7-1 failing as BS01's E2 does), made and distributed to E01 on the template list, set before BS01; BS01's row alone picked
        long root = TemplateJobTest.rootCatalog(modelId);
        host.run("close", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + root, "item toolbarap btn_addcustomtemplate", "set number BS02",
                "set name Income", "op confirm", "item toolbarap btn_save", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":"
                + "{\"Income\":{\"name\":\"Income\",\"rowCount\":20,\"columnCount\":10,\"data\":{\"dataTable\":{\"6\":{\"3\":{\"formula\":\"=100+50\"},"
                + "\"4\":{\"formula\":\"=D7-1\"}}}}}}}", "close", "use bcm_templatelist");
        long second = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("model", "=", modelId).and("number", "=", "BS02").toArray()).getLong("id");
        host.run("node templatecatalog " + root, "select 1", "item toolbarap btn_distribution", "click selectorg", "node membertreeap "
                + id("bcm_entitymembertree", "E01"), "click addoneb", "click btnok", "use bcm_template_distribution", "row dentity 0", "item toolbarap btn_distribute",
                "close", "use bcm_templatelist", "item toolbarap btn_setorder", "click delallb", "node membertreeap " + second, "click addoneb",
                "node membertreeap " + templateId, "click addoneb", "click btnok", "close", "close");
        collected = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + id("bcm_scenemembertree", "ACT"),
                "f7 year " + id("bcm_fymembertree", "FY2026"), "f7 period " + id("bcm_periodmembertree", "M_M01"), "row treeentryentity 0 expand");
        int picked = 1;
        while (!"BS01".equals(collected.getModel().getEntryEntity("treeentryentity").get(picked).getString("tempnumber"))) {
            picked++;
        }
        host.run("row treeentryentity " + picked, "item toolbarap executecollect", "set issort true", "set isrecollect true", "click btn_ok",
                "use bcm_datacollection");
        assertEquals(host.printed(), "[]", JobHost.errors(collected).toString());
        assertEquals("3", QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter("template", "=", second).toArray()).getString("collectstatus"));
        List<String> logged = new java.util.ArrayList<>(); // each run's failed cells, as it logs them: BS02's E7 before BS01's E2 in the sorted run
        QueryServiceHelper.query("bcm_datacollectlog", "dims", new QFilter("model", "=", modelId).toArray(), "id").forEach(r -> logged.add(r.getString("dims")));
        assertEquals("[E2, E2, E7, E2]", logged.toString());
    }

    /**
     * The general ledger's period check of a collection (DataCollectedNewPlugin.checkGlBookClosing) on the monthly management
     * scenario MRpt (the model's preset, as it details to months): E01's ledger book, entered on gl_accountbook and answered by the ledger stand-in
     * GLAccountBookService, standing in the period refuses the collection; moved on to the next period, it lets it run.
     */
    @Test
    public void ledgerBookStillInThePeriodRefusesTheCollection() {
        openFromMyTasks();
        host.run("close", "use bcm_apphome", "open bos_org", "set number E01",
                "set name E01", "op save", "close", "open bd_period", "set number 2026-01", "set periodyear 2026", "set periodnumber 1", "op save", "close",
                "open bd_period", "set number 2026-02", "set periodyear 2026", "set periodnumber 2", "op save", "close");
        long january = QueryServiceHelper.queryOne("bd_period", "id", new QFilter("number", "=", "2026-01").toArray()).getLong("id");
        host.run("open gl_accountbook", "set number B01", "set name Book01", "f7 org " + QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter("number", "=", "E01").toArray()).getLong("id"), "f7 curperiod " + january, "op save", "close");
        AbstractFormView collected = host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + id("bcm_scenemembertree", "MRpt"),
                "f7 year " + id("bcm_fymembertree", "FY2026"), "f7 period " + id("bcm_periodmembertree", "M_M01"), "row treeentryentity 0 expand",
                "row treeentryentity 1", "item toolbarap executecollect");
        assertTrue(host.printed(), collected.getMessages().contains("[tip] E01总账未结账, 不执行取数。"));
        long book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter("number", "=", "B01").toArray()).getLong("id");
        host.run("bill gl_accountbook " + book, "f7 curperiod " + QueryServiceHelper.queryOne("bd_period", "id", new QFilter("number", "=", "2026-02").toArray())
                .getLong("id"), "op save", "close", "use bcm_datacollection", "item toolbarap executecollect", "close", "use bcm_datacollection");
        assertEquals(host.printed(), "BS01 3", collected.getModel().getEntryEntity("treeentryentity").get(1).getString("tempnumber") + " "
                + collected.getModel().getEntryEntity("treeentryentity").get(1).getString("executestatus"));
    }

    /**
     * The collection by organisation (AutoDataCollectByOrgPlugin, the operation autocollect of an organisation's member page that the
     * dimension manager opens) collects the templates distributed to the organisation on MRpt in the current month (no organisation
     * is mapped to another period on bcm_org_period): run on E02 before a template is distributed to it, it collects nothing; with BS01
     * distributed to E02, the collected-data page shows E02's BS01 未执行 until the collection by organisation runs, then collected (3).
     */
    @Test
    public void collectionByOrganisationCollectsTheTemplatesDistributedToIt() {
        long org = host.newOrg(modelId, "E02", "Org2", "f7 currency " + cnyId());
        String[] collect = { "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VE02", "link number 0 treeentryentity", "op autocollect", "close", "close" };
        host.run(collect);
        assertTrue(host.printed(), host.printed().contains("autocollect: success"));
        assertTrue(host.printed(), QueryServiceHelper.query("bcm_datacollect", "id", new QFilter("org", "=", org).toArray()).isEmpty());
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId), "select 0",
                "item toolbarap btn_distribution", "click selectorg", "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_template_distribution",
                "row dentity 0", "item toolbarap btn_distribute", "close", "close");
        java.time.LocalDate today = java.time.LocalDate.now();
        String[] collected = { "use bcm_apphome", "open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + id("bcm_scenemembertree", "MRpt"),
                "f7 year " + id("bcm_fymembertree", "FY" + today.getYear()), "f7 period " + id("bcm_periodmembertree", String.format("M_M%02d", today.getMonthValue())),
                "row treeentryentity 0 expand" };
        AbstractFormView page = host.run(collected);
        assertEquals(host.printed(), "E02 BS01 未执行", page.getModel().getValue("orgnumber", 1) + " " + page.getModel().getValue("tempnumber", 1) + " "
                + page.getModel().getValue("executestatus", 1));
        host.run("close");
        host.run(collect);
        page = host.run(collected);
        assertEquals(host.printed(), "E02 BS01 3", page.getModel().getValue("orgnumber", 1) + " " + page.getModel().getValue("tempnumber", 1) + " "
                + page.getModel().getValue("executestatus", 1));
    }

    /**
     * A collection of the report still running (its record bcm_datacollect ready to run) refuses the report's formula
     * collection with a link; the link opens the collected-data page (bcm_datacollection, DataCollectedNewPlugin) on the
     * report's model; on the report's scenario, year and period there, resetting with no row picked asks for one and the template's row reset
     * marks it not run, so the report's collection then runs.
     */
    @Test
    public void runningCollectionLinksToTheCollectedDataPageThatResetsIt() {
        AbstractFormView page = openFromMyTasks();
        host.run("item toolbarap btn_datacollect");
        long org = id("bcm_entitymembertree", "E01");
        // a run of the template left running elsewhere (no form here leaves one running): its record marked ready in code
        kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(kd.fi.bcm.common.enums.DataCollectRecordEnum.READY.index, modelId,
                id("bcm_scenemembertree", "ACT"), id("bcm_fymembertree", "FY2026"), id("bcm_periodmembertree", "M_M01"), org, templateId, 0L);
        host.run("item toolbarap btn_datacollect");
        assertTrue(host.printed(), page.getMessages().toString().contains("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。#{0}可尝试重置执行状态后重试。"));
        AbstractFormView collected = host.run("confirm custom clickthis");
        assertEquals(host.printed(), "bcm_datacollection", collected.getFormShowParameter().getFormId());
        host.run("f7 scenario " + id("bcm_scenemembertree", "ACT"), "f7 year " + id("bcm_fymembertree", "FY2026"),
                "f7 period " + id("bcm_periodmembertree", "M_M01"), "item toolbarap btn_resetstatus");
        assertTrue(host.printed(), collected.getMessages().toString().contains("请选择具体行。"));
        host.run("row treeentryentity 0 expand", "row treeentryentity 1", "item toolbarap btn_resetstatus", "confirm yes");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter("org", "=", org).and("template", "=", templateId).toArray());
        assertEquals(host.printed(), "0", record.getString("collectstatus"));
        host.run("close", "use bcm_executetask", "item toolbarap btn_datacollect");
        assertTrue(host.printed(), page.getMessages().toString().contains("Balance公式取数成功。"));
    }

    /**
     * The collected-data page refreshed (btn_refresh) with the organisation expanded writes the organisation's template rows
     * again; the executing template's row picked on the refreshed page and reset marks its record (bcm_datacollect) to be run (1).
     */
    @Test
    public void executingCollectionResetOnTheRefreshedCollectedDataPage() {
        openFromMyTasks();
        host.run("item toolbarap btn_datacollect");
        long org = id("bcm_entitymembertree", "E01");
        // a run of the template left executing elsewhere (no form here leaves one executing): its record marked so in code
        kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(kd.fi.bcm.common.enums.DataCollectRecordEnum.EXCUTING.index, modelId,
                id("bcm_scenemembertree", "ACT"), id("bcm_fymembertree", "FY2026"), id("bcm_periodmembertree", "M_M01"), org, templateId, 0L);
        AbstractFormView collected = host.run("close", "use bcm_apphome", "open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + id("bcm_scenemembertree", "ACT"), "f7 year " + id("bcm_fymembertree", "FY2026"),
                "f7 period " + id("bcm_periodmembertree", "M_M01"), "row treeentryentity 0 expand", "item toolbarap btn_refresh");
        assertEquals(host.printed(), "BS01 2", collected.getModel().getValue("tempnumber", 1) + " " + collected.getModel().getValue("executestatus", 1));
        host.run("row treeentryentity 1", "item toolbarap btn_resetstatus", "confirm yes");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter("org", "=", org).and("template", "=", templateId).toArray());
        assertEquals(host.printed(), "1", record.getString("collectstatus"));
    }

    /** The report exported as PDF: the sheet the client sends back becomes a PDF file offered for download. */
    @Test
    public void reportExportedAsPdf() throws Exception {
        AbstractFormView page = openFromMyTasks();
        String sheet = "{\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":300}}}}}}}";
        String sent = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(sheet));
        host.run("item toolbarap export_pdf", "spread report invokePluginMethod invokemethod=exportPDF data=" + sent);
        String download = null;
        for (String action : ((ClientViewProxy) page.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        try (InputStream pdf = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            assertEquals("%PDF", new String(Arrays.copyOf(IOUtils.toByteArray(pdf), 4), StandardCharsets.US_ASCII));
        }
    }

    /** The report list's print (bcm_reportlistmultiprint, opened with the list's parameters) prints the chosen report as a PDF. */
    @Test
    public void reportListPrintsTheChosenReports() throws Exception {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_reportlistmultiprint");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("KEY_MODEL_NUMBER", "M001");
        show.setCustomParam("cslscheme", 0L);
        // the template distributed to the organisation on the distribution page the template list opens
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "select 0", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + id("bcm_entitymembertree", "E01"), "click addoneb", "click btnok", "use bcm_template_distribution",
                "item toolbarap btn_distribute", "close", "close", "use bcm_apphome");
        show.setCustomParam("scenario", id("bcm_scenemembertree", "ACT"));
        show.setCustomParam("year", id("bcm_fymembertree", "FY2026"));
        show.setCustomParam("period", id("bcm_periodmembertree", "M_M01"));
        show.setCustomParam("currency", cnyId());
        show.setCustomParam("selecttemplate", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) templateId)));
        show.setCustomParam("org", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) id("bcm_entitymembertree", "E01"))));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + page.getPageId(), "item toolbarap bar_confirm");
        String download = null;
        for (String action : ((ClientViewProxy) page.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null && !download.isEmpty());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download);
                org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(in)) {
            assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(pdf).contains("Cash"));
        }
        // the print's task stays in the background task list; clicked once ended (ReportExportTaskClickPlugin, registered as
        // sch_taskprogress_rptexport) it says so on the main page and is cleared from the list
        AbstractFormView home = host.run("bgtask 0", "use bcm_apphome", "bgtask");
        assertTrue(String.valueOf(home.getMessages()), home.getMessages().get(home.getMessages().size() - 1).endsWith("任务已经结束，可以在此处打开结果查看界面。"));
        assertTrue(host.printed(), host.printed().endsWith("> bgtask\n  no background tasks\n"));
    }

    /**
     * The report list's export page (bcm_reportlistmultiexport, opened with the list's parameters, as the licensed list
     * opens it) adds report rows through its template picker (bcm_tempatetreef7, TemplateTreeListPlugin, from the grid's
     * reportnewentry): the templates BS11 and BS12 (made and enabled on the template list in a catalog) picked on it come
     * back as the page's report rows; OK with none picked empties them.
     */
    @Test
    public void exportPageTemplatePickerReturnsThePickedTemplates() {
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "click btn_addnew", "set number C01", "set name Sheets", "op save", "use bcm_templatelist", "node templatecatalog Sheets");
        for (String number : new String[] { "BS11", "BS12" }) {
            host.run("item toolbarap btn_addcustomtemplate", "set number " + number, "set name " + number, "op confirm",
                    "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_templatelist");
        }
        host.run("node templatecatalog Sheets", "select 0 1", "item toolbarap btn_enable", "close", "use bcm_templatelist", "close", "use bcm_apphome");
        long first = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS11").toArray()).getLong("id");
        long second = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS12").toArray()).getLong("id");
        AbstractFormView page = listExportPage();
        AbstractFormView picker = host.run("use " + page.getPageId(), "op reportnewentry");
        assertEquals(host.printed(), "bcm_tempatetreef7", picker.getFormShowParameter().getFormId());
        host.run("node treeviewap " + QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "C01").toArray()).getLong("id"),
                "print", "select 0 1", "click btnok", "use " + page.getPageId());
        assertEquals(host.printed(), 2, page.getModel().getEntryEntity("reportentry").size());
        assertEquals(host.printed(), Arrays.asList(first, second), Arrays.asList(page.getModel().getEntryEntity("reportentry").get(0).getLong("report_number_id"),
                page.getModel().getEntryEntity("reportentry").get(1).getLong("report_number_id")));
        host.run("op reportnewentry", "select", "click btnok");
        assertEquals(host.printed(), 0, page.getModel().getEntryEntity("reportentry").size());
    }

    /** The export page's template picker: BS11 and BS12 ticked, BS12 then removed from the picker's picked-items box, OK
     *  brings BS11 alone back as the page's report row. */
    @Test
    public void exportPageTemplatePickerDropsATemplateRemovedFromItsPickedBox() {
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "click btn_addnew", "set number C01", "set name Sheets", "op save", "use bcm_templatelist", "node templatecatalog Sheets");
        for (String number : new String[] { "BS11", "BS12" }) {
            host.run("item toolbarap btn_addcustomtemplate", "set number " + number, "set name " + number, "op confirm",
                    "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_templatelist");
        }
        host.run("node templatecatalog Sheets", "select 0 1", "item toolbarap btn_enable", "close", "use bcm_templatelist", "close", "use bcm_apphome");
        long first = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS11").toArray()).getLong("id");
        long second = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS12").toArray()).getLong("id");
        String catalog = "node treeviewap " + QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "C01").toArray()).getLong("id");
        AbstractFormView page = listExportPage();
        AbstractFormView picker = host.run("use " + page.getPageId(), "op reportnewentry", catalog, "select 0 1");
        ((kd.bos.list.F7SelectedList) picker.getControl("f7selectedlistap")).removeItem(String.valueOf(second));
        host.run("click btnok");
        assertEquals(host.printed(), Arrays.asList(first), page.getModel().getEntryEntity("reportentry").stream().map(row -> row.getLong("report_number_id"))
                .collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The export page's orgnewentry (bcm_reportlistmultiexport opened with the licensed list's parameters, on E01; the page
     * cancels the add line and opens its organisation picker bcm_mulmemberf7base_tem, run by its template plug-in
     * MultipleMemberF7TemPlugin): the picker opens with the page's E01 picked and OK keeps E01's row; E02 (made under it on
     * the dimension manager) picked beside it, both come back as the page's two organisation rows.
     */
    @Test
    public void exportPageOrgPickerAddsThePickedOrganisations() {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2", "op save", "close", "close");
        AbstractFormView page = listExportPage();
        AbstractFormView picker = host.run("use " + page.getPageId(), "op orgnewentry");
        assertEquals(host.printed(), "bcm_mulmemberf7base_tem [E01]", picker.getFormId() + " " + picker.getModel().getEntryEntity("entryentity1").stream()
                .map(row -> row.getString("mnum1")).collect(java.util.stream.Collectors.toList()));
        host.run("click btnok");
        assertEquals(host.printed(), 1, page.getModel().getEntryRowCount("orgentry"));
        host.run("use " + page.getPageId(), "op orgnewentry", "node membertreeap " + id("bcm_entitymembertree", "E02"), "click addoneb", "click btnok");
        assertEquals(host.printed(), "[E01, E02]", page.getModel().getEntryEntity("orgentry").stream().map(row -> row.getString("org_number.number"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The export page's sheet rule (sheetclick opens bcm_filesheetnamerule, MultiExportFileRulePlugin): the report number and
     * the organisation number picked together both move to the chosen rules, and confirmed, the page shows them.
     */
    @Test
    public void exportSheetRuleMovesBothPickedRules() {
        AbstractFormView page = listExportPage();
        AbstractFormView rule = host.run("use " + page.getPageId(), "click sheetclick", "row toselectentryentity 0 1", "click btngo");
        assertEquals(host.printed(), "[reportname, reportnumber, orgnumber]", rule.getModel().getEntryEntity("selectentryentity").stream()
                .map(row -> row.getString("selectednumber")).collect(java.util.stream.Collectors.toList()).toString());
        host.run("click bar_confirm", "use " + page.getPageId());
        assertEquals(host.printed(), "Label[sheetclick] text=报表名称报表编码组织编码", String.valueOf(page.getControl("sheetclick")));
    }

    /** The sheet rule set on the export page without a plan is shown again on the page opened later. */
    @Test
    public void exportSheetRuleWithoutPlanIsKeptForThePageOpenedAgain() {
        AbstractFormView page = listExportPage();
        host.run("use " + page.getPageId(), "click sheetclick", "row toselectentryentity 0", "click btngo", "click bar_confirm", "use " + page.getPageId(), "close");
        assertEquals(host.printed(), "Label[sheetclick] text=报表名称报表编码", String.valueOf(listExportPage().getControl("sheetclick")));
    }

    /** The report list's export page opened with the parameters the licensed list hands it (ACT, FY2026, M_M01, CNY, E01). */
    private AbstractFormView listExportPage() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_reportlistmultiexport");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("KEY_MODEL_NUMBER", "M001");
        show.setCustomParam("cslscheme", 0L);
        show.setCustomParam("scenario", id("bcm_scenemembertree", "ACT"));
        show.setCustomParam("year", id("bcm_fymembertree", "FY2026"));
        show.setCustomParam("period", id("bcm_periodmembertree", "M_M01"));
        show.setCustomParam("currency", cnyId());
        show.setCustomParam("selecttemplate", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) 0L)));
        show.setCustomParam("org", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) id("bcm_entitymembertree", "E01"))));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        return (AbstractFormView) views.get(views.size() - 1);
    }

    /**
     * BS02 (the change type CT01 made on the dimension manager on its column, saved by dimension, in EC) and the cell of its 1001
     * collected: a scheme of the ledger source with its Account mapping and default-value mappings of the template's other members,
     * imported on the DI execution detail page in E01's currency CNY (100 + 20.5).
     */
    private void collectedCellOfBS02() throws java.io.IOException {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number CT01", "set name Change", "op save", "close", "close");
        templateId = laidOutTemplate(host, modelId, "BS02", "Trace", "", new String[][] { { "1", "0", "1001" }, { "2", "0", "1002" }, { "0", "1", "CT01" } }, "EC",
                "set issavebydim true");
        // the ledger source and its cloud target (preset products of the platform, entered on their plain page), the scheme
        host.run("use bcm_apphome", "open bcm_isproduct", "set number NGACC", "set name Ledger", "op save", "close", "open bcm_isproduct", "set number NG",
                "set name Cloud", "op save", "close");
        long scheme = DIExecuteJobTest.accountScheme(host, folder, modelId, id("bcm_entitymembertree", "E01"), "ACT", new String[][] { { "Entity", "E01", "E01" },
                { "Year", "FY2026", "2026" }, { "Period", "M_M01", "01" }, { "Scenario", "ACT", "ACT" } });
        // the template's hidden-panel members (and its column's change type) given as default-value mappings of the scheme
        String[][] defaults = { { "Process", "IRpt" }, { "AuditTrail", "EntityInput" }, { "InternalCompany", "ICNone" }, { "ChangeType", "CT01" },
                { "DataSort", "Actual" }, { "MultiGAAP", "PRCGAAP" }, { "DataType", "DataType" } };
        host.run("use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_dimmapping");
        for (String[] mapping : defaults) {
            AbstractFormView picker = host.run("use bcm_isdimmapview", "item toolbarap addnew", "set number " + mapping[0], "set name " + mapping[0],
                    "newrow isdimmaptargentry", "set tagdimension " + QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId)
                            .and("number", "=", mapping[0]).toArray()).getLong("id") + " 0", "row isdimmaptargentry 0", "click tagdimdefvalue");
            int row = 0;
            while (!mapping[1].equals(picker.getModel().getEntryEntity("entryentity").get(row).getString("number"))) {
                row++;
            }
            host.run("row entryentity " + row, "click btn_confirm", "use bcm_isdimmap", "op save");
        }
        host.run("close", "close");
        host.run("source NGACC [{\"org\":\"E01\",\"bd_accountview\":\"1001\",\"amount\":100},{\"org\":\"E01\",\"bd_accountview\":\"1001\",\"amount\":20.5}]",
                "use bcm_apphome", "open di_executdetailreport modelId=" + modelId + " scenarioId=" + id("bcm_scenemembertree", "ACT") + " yearId="
                + id("bcm_fymembertree", "FY2026") + " yearNumber=FY2026 periodId=" + id("bcm_periodmembertree", "M_M01") + " periodNumber=M_M01 currencyId="
                + id("bcm_currencymembertree", "CNY") + " schemeId=" + scheme + " orgId=" + id("bcm_entitymembertree", "E01") + " executeId=4711",
                "query", "item toolbarap btn_import", "close");
    }

    /**
     * With the new link switched on in the settings, a data cell of a template saved by dimension (accounts on rows,
     * the change type CT01 on its column) traced on My tasks' report lists the source rows that an integration
     * collection wrote the cell from: a scheme of the ledger source with its Account mapping, made on the scheme pages,
     * imported on the DI execution detail page in E01's currency CNY (launcher/integration-di.txt). A link-page row of
     * the ledger becomes its ACCT formula. On the same page, the cell of 1002, typed and saved, which no collection wrote,
     * opens the data trace page with its row (a double click right of its heads leaves no loading mask); a header cell is
     * refused. The working-paper trace (bcm_linkdata) of the collected cell lists the same source rows; on another period the
     * cell has none.
     */
    @Test
    public void tracedCellListsItsCollectedSourceRows() throws java.io.IOException {
        collectedCellOfBS02();
        // the working-paper trace bcm_linkdata (CM054 on; the report page's newLinkData on the collected cell, behind the licence): its
        // own trace (btn_link) on the cell (row 3, column 2: 1001 CT01 under E01 IRpt CNY) opens the source rows the collection wrote;
        // its source detail (linkDetail) takes dynamic members only; with the period M_M02 picked, the cell is empty and has no source
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM054", "set name Trace", "set config \"1\"", "op save",
                "close");
        open();
        AbstractFormView linkdata = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=newLinkData");
        AbstractFormView sources = host.run("spread spreadap selectedSpread sel=3,2", "item toolbarap btn_link");
        assertEquals(host.printed(), "bcm_formulalist 120.5 2", sources.getFormId() + " " + sources.getModel().getValue("tracenumber") + " "
                + sources.getModel().getEntryRowCount("formulalist"));
        host.run("use " + linkdata.getPageId(), "spread spreadap invokePluginMethod invokemethod=linkDetail");
        assertTrue(host.printed(), linkdata.getMessages().contains("[tip] 联查明细数据来源仅动态计算的维度组合。"));
        // members without data kept (the sheet laid out again, btn_fold): a page member picked refreshes the values only
        host.run("set iscontainson true", "item toolbarap btn_fold");
        int shown = host.printed().length();
        host.run("f7 bcm_periodmembertree " + id("bcm_periodmembertree", "M_M02"));
        assertTrue(host.printed(), !host.printed().substring(shown).contains("failed:"));
        host.run("spread spreadap selectedSpread sel=3,2", "item toolbarap btn_link");
        assertEquals(host.printed(), "[tip] 当前数据不存在追溯信息。 []", linkdata.getMessages().get(linkdata.getMessages().size() - 1) + " " + JobHost.errors(linkdata));
        host.run("spread spreadap selectedSpread sel=4,2", "spread spreadap invokePluginMethod invokemethod=linkDetail", "close", "use bcm_apphome");
        assertTrue(host.printed(), linkdata.getMessages().contains("[tip] 请选择有效的多维数据单元格后再试。"));
        host.run("open bcm_configsetting", "set number isSupportNewLink", "set name NewLink", "set config \"1\"", "op save", "close");
        openFromMyTasks();
        AbstractFormView link;
        AbstractFormView trace;
        AbstractFormView page;
        try {
            link = host.run("spread report selectedSpread sel=1,1", "item toolbarap linkquery");
            trace = host.run("close", "use bcm_executetask", "spread report updateCellValue cell=2,1,7", "item toolbarap btn_save",
                    "spread report invokePluginMethod invokemethod=invokeSaveEvent", "spread report selectedSpread sel=2,1", "item toolbarap linkquery");
            host.run("spread report doubleClickLockedCell r=1 c=40");
            assertTrue("a double click right of the heads leaves no loading mask", !trace.isLoading());
            // a header cell, which names no member combination: refused
            page = host.run("close", "use bcm_executetask", "spread report selectedSpread sel=0,0", "item toolbarap linkquery");
        } finally {
            ConfigServiceHelper.remove(0L, "isSupportNewLink");
        }
        assertTrue(host.printed(), page.getMessages().contains("[tip] 不存在联查公式。"));
        String sent = ((ClientViewProxy) trace.getService(IClientViewProxy.class)).getActions().toString();
        assertEquals(host.printed(), "bcm_datatrace []", trace.getFormId() + " " + JobHost.errors(trace));
        assertTrue(sent, sent.contains("{r=1, c=3, v=Bank|1002}") && sent.contains("{r=1, c=6, v=7.00}") && sent.contains("{r=1, c=7, v=7.00}"));
        assertEquals(host.printed(), "bcm_formulalist 120.5", link.getFormId() + " " + link.getModel().getValue("tracenumber"));
        // the collected cell, written under every default-value member, is the report cell with its hidden-panel members
        assertEquals("Account:1001|AuditTrail:EntityInput|ChangeType:CT01|Currency:CNY|DataSort:Actual|DataType:DataType|Entity:E01|InternalCompany:ICNone"
                + "|MultiGAAP:PRCGAAP|Period:M_M01|Process:IRpt|Scenario:ACT|Year:FY2026", link.getModel().getValue("traceinfo_tag"));
        assertEquals(JobHost.errors(link).toString(), 2, link.getModel().getEntryRowCount("formulalist"));
        assertEquals("IS01 {\"amount\":100,\"bd_accountview\":\"1001\",\"org\":\"E01\"}", link.getModel().getEntryEntity("formulalist").get(0).getString("detail"));
        // a ledger source row of the link page as its ACCT formula (TransFormulaUtil); a text that is no such row gives none
        assertEquals("ACCT(\"E01\",\"\",\"1001\",\"\",0,0)", kd.fi.bcm.business.integration.util.TransFormulaUtil.transGLGroup2Acct(
                link.getModel().getEntryEntity("formulalist").get(0).getString("detail")));
        assertEquals("", kd.fi.bcm.business.integration.util.TransFormulaUtil.transGLGroup2Acct("{\"org\":\"E01\",\"amount\":1}"));
    }

    /**
     * The working-paper trace from My tasks' report of BS02, whose currency is EC (launcher/integration-di.txt, end): CM054 on,
     * the report page's newLinkData on the collected cell opens bcm_linkdata over E01 IRpt EC; its btn_link finds the cell's source
     * as under E01's currency CNY (the collection wrote it there) and opens its two rows; a double click on "+  E01" unfolds it
     * (E01 EIRpt CNY, 120.5 beside it), and so it does again with members without data kept (iscontainson, btn_fold).
     */
    @Test
    public void workingPaperTraceFromMyTasksFindsTheSourceOfAnECCellAndUnfolds() throws java.io.IOException {
        collectedCellOfBS02();
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM054", "set name Trace", "set config \"1\"", "op save",
                "close");
        openFromMyTasks();
        AbstractFormView linkdata = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=newLinkData");
        AbstractFormView sources = host.run("spread spreadap selectedSpread sel=3,2", "item toolbarap btn_link");
        assertEquals(host.printed(), "bcm_formulalist 120.5 2", sources.getFormId() + " " + sources.getModel().getValue("tracenumber") + " "
                + sources.getModel().getEntryRowCount("formulalist"));
        String sheet = host.run("close", "use " + linkdata.getPageId()).getControl("spreadap").toString();
        assertTrue(sheet, sheet.contains("{r=2, c=2, v=    EC|"));
        host.run("spread spreadap doubleClickLockedCell r=0 c=2");
        String unfolded = linkdata.getControl("spreadap").toString().substring(sheet.length());
        assertTrue(unfolded + JobHost.errors(linkdata), unfolded.contains("{r=1, c=3, v=    EIRpt|") && unfolded.contains("{r=3, c=3, v=120.5}"));
        host.run("set iscontainson true", "item toolbarap btn_fold", "spread spreadap doubleClickLockedCell r=0 c=2");
        assertEquals(host.printed(), "[]", JobHost.errors(linkdata).toString());
        assertTrue(host.printed(), linkdata.getControl("spreadap").toString().endsWith("{r=3, c=4, v=120.5}]]"));
    }

    /**
     * The export page's filterdim on a report row (bcm_reportlistmultiexport opened with the licensed list's parameters) opens
     * bcm_rptfilterdimsetting (ReportFilterDimSetPlugin): a row for each linked page dimension of the row's template (Account,
     * ticked on BS01's dimension setting with 1001 and 1002 picked); the members picked on its list (both) go back to the row
     * as its filter, which the page opened again shows.
     */
    @Test
    public void exportRowKeepsTheFilterMembersPickedOnItsTemplatesDimensions() {
        String sheet = "data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "select 0", "dblclick 0", "tab tab_view tab_memb", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model " + sheet,
                "item toolbarap btn_dimsetting", "set bcm_accountmembertree!account!rankpanel!cb true", "click bcm_accountmembertree!account!pagepanel!fd",
                "node membertreeap " + id("bcm_accountmembertree", "1001"), "click addoneb", "node membertreeap " + id("bcm_accountmembertree", "1002"),
                "click addoneb", "click btnok", "use bcm_template_dimsetting", "op confirm", "use bcm_multiviewtemplate", "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave " + sheet, "close", "use bcm_templatelist", "select 0",
                "item toolbarap btn_enable", "close", "use bcm_apphome");
        listExportPage();
        AbstractFormView setting = host.run("use bcm_reportlistmultiexport", "op reportnewentry", "node treeviewap " + TemplateJobTest.rootCatalog(modelId),
                "select 0", "click btnok", "use bcm_reportlistmultiexport", "row reportentry 0", "click filterdim");
        assertEquals(host.printed(), "bcm_rptfilterdimsetting Account", setting.getFormId() + " "
                + setting.getModel().getEntryEntity("entryentity").get(0).getDynamicObject("dim").getString("number"));
        AbstractFormView export = host.run("row entryentity 0", "click member", "select 0 1", "click btnok", "use bcm_rptfilterdimsetting", "click btn_save",
                "use bcm_reportlistmultiexport");
        assertEquals(host.printed(), "科目:Cash,Bank;", export.getModel().getValue("filterdim", 0));
        setting = host.run("click filterdim");
        assertEquals(host.printed(), "Cash,Bank []", setting.getModel().getValue("member", 0) + " " + JobHost.errors(setting));
    }

    /**
     * The report page's notes (the annotate tab's annotation page, bcm_notelist, NoteListPlugin) list the notes of the cell
     * selected: a file attached to the cell of 1001 on the attachment page (the same file again refused) is its note, which
     * the page opened again lists on that cell and not on the cell of 1002.
     */
    @Test
    public void noteListShowsTheNotesOfTheSelectedCell() throws java.io.IOException {
        java.io.File file = folder.newFile("basis.txt");
        java.nio.file.Files.write(file.toPath(), "basis".getBytes());
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=1,1", "tab annotatetab attachment", "set attachmenttype \"1\"",
                "upload " + file + " attachmentpanelap", "upload " + file + " attachmentpanelap");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 文件名称重复。"));
        long note = QueryServiceHelper.queryOne("bcm_chknoteinfo", "id", new QFilter("dimensionstr", "like", "%Account|1001%").toArray()).getLong("id");
        for (int row = 1; row <= 2; row++) {
            host.run("close", "use bcm_apphome");
            open();
            AbstractFormView notes = host.run("spread report selectedSpread sel=" + row + ",1", "tab annotatetab annotation", "print");
            assertEquals(host.printed(), "bcm_notelist []", notes.getFormId() + " " + JobHost.errors(notes));
            kd.bos.list.BillList list = (kd.bos.list.BillList) notes.getControl("notelist");
            assertEquals(host.printed(), row == 1 ? "[" + note + "]" : "[]", java.util.Arrays.toString(list.getCurrentListAllRowCollection().getPrimaryKeyValues()));
        }
    }

    /**
     * The analysis helper opened from the report page's toolbar on a selected cell runs the model's preset
     * period-on-period plan (CMP-by-Period) over the cell's cube values of the months of the year total: each
     * month's amount, its change from the month before and that change's rate.
     */
    @Test
    public void analysisHelperComparesTheSelectedCellByPeriod() {
        templateId = laidOutTemplate(host, modelId, "BS03", "Helper", "", HEADERS, "EC");
        open();
        host.run("spread report updateCellValue cell=1,1,40", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent", "close", "use bcm_cslreportprocess", "close", "use bcm_apphome");
        open(id("bcm_scenemembertree", "ACT"), id("bcm_periodmembertree", "M_M02"));
        host.run("spread report updateCellValue cell=1,1,50", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use bcm_cslreportprocess");
        host.run("spread report selectedSpread sel=1,1", "item toolbarap btn_analysishelper"); // the helper presets the model's plans
        AbstractFormView helper = host.run("set analysis_scheme " + id("bcm_analysishelper", "CMP-by-Period"));
        assertEquals(host.printed(), "bcm_analysis_helper []", helper.getFormId() + " " + JobHost.errors(helper));
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : helper.getModel().getEntryEntity("compared_datatable")) {
            rows.append(row.getString("analysismember")).append(' ').append(row.getString("fmoneydata")).append(' ')
                    .append(row.getString("balancedata")).append(' ').append(row.getString("percentagedata")).append(';');
        }
        assertTrue(rows.toString(), rows.toString().startsWith("M_M01 40.00 - -;M_M02 50.00 10.00 25.00%;M_M03 0 -50.00 -100.00%;"));
    }

    /**
     * The helper's btn_maxsize shows the chart of the plan chosen enlarged on bcm_analysis_max: the default plan's bar of the
     * cell, then the period comparison's bars over the months.
     */
    @Test
    public void analysisHelperChartIsShownEnlarged() {
        templateId = laidOutTemplate(host, modelId, "BS03", "Helper", "", HEADERS, "EC");
        open();
        host.run("spread report updateCellValue cell=1,1,40", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "use bcm_cslreportprocess", "spread report selectedSpread sel=1,1", "item toolbarap btn_analysishelper");
        AbstractFormView max = host.run("click btn_maxsize");
        assertEquals("bcm_analysis_max", max.getFormId());
        assertTrue(host.printed(), max.getControl("customchartap").toString().contains("BarSeries 变动类型=[40.0]"));
        max = host.run("close", "use bcm_analysis_helper", "set analysis_scheme " + id("bcm_analysishelper", "CMP-by-Period"), "click btn_maxsize");
        assertTrue(host.printed(), max.getControl("customchartap").toString().contains("BarSeries 1001=[40.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]"));
    }

    /**
     * With CM055 on, the report page's split screen (btn_newtap) opens bcm_unrefreshreport (SwitchUnRefreshReportPlugin): the
     * report in its tab (the tab selected opens the report page in it); closing the tab while its report holds a typed, unsaved
     * cell asks first, and No keeps it; closed on Yes, the last tab closes the page.
     */
    @Test
    public void splitScreenAsksBeforeClosingAnUnsavedTab() {
        host.run("open bcm_configsetting", "set model " + modelId, "set number CM055", "set name Split", "set config \"1\"", "op save", "close");
        open();
        AbstractFormView split = host.run("item toolbarap btn_newtap");
        String tab = ((kd.bos.form.container.Tab) split.getControl("tabap")).getCurrentTab();
        AbstractFormView inner = host.run("tab tabap " + tab);
        assertEquals(host.printed(), "bcm_unrefreshreport bcm_cslreportprocess []", split.getFormId() + " " + inner.getFormId() + " " + JobHost.errors(split));
        host.run("use " + inner.getPageId(), "tab reporttab " + ((kd.bos.form.container.Tab) inner.getControl("reporttab")).getCurrentTab(),
                "spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "use " + split.getPageId(), "custom tabap closeTab " + tab);
        assertTrue(host.printed(), split.getMessages().get(split.getMessages().size() - 1).contains("[Balance]"));
        host.run("confirm no");
        assertEquals(false, split.isClosed());
        host.run("custom tabap closeTab " + tab, "confirm yes");
        assertEquals(true, split.isClosed());
    }

    /**
     * The report page's table adjustment (the cells' context menu tableAdjust, on a template saved by dimension) on B2:B3
     * opens bcm_tableadjustment (TableAdjustPlugin), a row a cell with its report value; refused while the model has no
     * audit trail under ADJE whose source is the table adjustment (AT01 then added on the dimension manager). The amounts
     * entered are saved to the cube under RAdj and AT01, and the report page refreshed.
     */
    @Test
    public void tableAdjustmentSavesTheAdjustmentOfEachCell() {
        templateId = laidOutTemplate(host, modelId, "BS03", "Adjusted", "", HEADERS, "EC", "set issavebydim true");
        AbstractFormView page = open();
        host.run("spread report updateCellValue cell=1,1,100", "spread report updateCellValue cell=2,1,200", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(), "spread report selectedSpread sel=1,1,2,1",
                "spread report invokePluginMethod invokemethod=tableAdjust");
        assertTrue(host.printed(), JobHost.errors(page).contains("[error] 缺失数据来源为表式调整的审计线索成员，不可表式调整。"));
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 审计线索(AT)");
        host.run("row treeentryentity " + row(manager, "ADJE"), "item toolbarap baritemaddsub", "set number AT01", "set name Adjusted", "set datasource 2", "op save",
                "close", "close", "use " + page.getPageId());
        AbstractFormView adjust = host.run("spread report invokePluginMethod invokemethod=tableAdjust");
        List<String> rows = new java.util.ArrayList<>();
        adjust.getModel().getEntryEntity("entryentity").forEach(r -> rows.add(r.getString("accountnumber") + " " + r.getString("cellvalue")));
        assertEquals(host.printed(), "bcm_tableadjustment [1001 100.00, 1002 200.00]", adjust.getFormId() + " " + rows);
        host.run("set adjustdata 20 0", "set adjustdata 30 1", "click btn_save");
        assertEquals("[success] 保存成功。", page.getMessages().get(page.getMessages().size() - 1));
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Process", "AuditTrail", "Account");
        select.addMeasures("FMONEY");
        assertEquals("{IRpt|EntityInput|1001=100.00, IRpt|EntityInput|1002=200.00, RAdj|AT01|1001=20, RAdj|AT01|1002=30}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M001")).toString());
    }

    /**
     * The report page's merge of extended data (btn_mergeext, shown on the unweaved report with the global setting isSupExtMerge
     * on, saved on bcm_configsetting) asks on bcm_extmergetype (ExtMergeTypePlugin) whether the source
     * organisations are kept; its confirm hands the choice back and the page merges on a progress page, logging the choice
     * (kept, then not kept).
     */
    @Test
    public void extendedDataMergeTakesTheChoiceOfItsTypePage() {
        host.run("use bcm_apphome", "open bcm_configsetting", "set number isSupExtMerge", "set name SupExtMerge", "set config \"1\"", "op save", "close");
        try {
            AbstractFormView page = open();
            kd.bos.log.api.LocalLogService log = (kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class);
            int logged = log.getEntries().size();
            for (String keep : new String[] { "1", "0" }) {
                AbstractFormView type = host.run("use " + page.getPageId(), "item toolbarap btn_mergeext");
                assertEquals(host.printed(), "bcm_extmergetype", type.getFormId());
                host.run("set iskeepentity " + keep, "click btn_confirm");
                assertTrue(host.printed(), page.getMessages().get(page.getMessages().size() - 1).contains("opened bcm_datacollect_progress"));
            }
            List<String> merges = new java.util.ArrayList<>();
            log.getEntries().subList(logged, log.getEntries().size()).forEach(l -> merges.add(l.getOpDescription()));
            assertEquals(host.printed(), "[M001: FY2026,M_M01,E01,BS01 Balance 汇总拓展数据-保留来源组织, M001: FY2026,M_M01,E01,BS01 Balance 汇总拓展数据-不保留来源组织] []",
                    merges + " " + JobHost.errors(page));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isSupExtMerge");
        }
    }

    /** A selected cell outside the report's dimension area opens no helper: the page tells that it has no valid dimension combination. */
    @Test
    public void analysisHelperRefusesACellWithoutDimensions() {
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=0,0", "item toolbarap btn_analysishelper");
        assertEquals(host.printed(), "bcm_cslreportprocess", host.current().getFormId());
        assertTrue(host.printed(), page.getMessages().toString().contains("所选单元格无有效维度组合。"));
    }

    /**
     * The report page's merge by template (btn_mergesum) asks on bcm_choosemergepparam whether to take the members not
     * merged (unchecked at first); its OK hands the choice to the report page, which merges E01's children (E02, made on the
     * dimension manager) on the template on a progress page.
     */
    @Test
    public void mergeByTemplateTakesTheChoiceOfItsParameterPage() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number E02", "set name Org2", "op save", "close", "close", "use bcm_apphome");
        AbstractFormView page = open();
        AbstractFormView choose = host.run("item toolbarap btn_mergesum");
        assertEquals(host.printed(), "bcm_choosemergepparam false", choose.getFormId() + " " + choose.getModel().getValue("checkmerge"));
        host.run("set checkmerge true", "click btn_ok");
        assertTrue(host.printed(), page.getMessages().toString().contains("opened bcm_datacollect_progress"));
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
    }

    /**
     * The report's conversion formula view (bar_cvtformulaview, the client handing the sheet back: bcm_tempcvtformula_view, which
     * only this licensed page opens) shows the sheet sent, locked, for the report's scenario, and the conversion formula on the
     * cells of leaf accounts only: the model's standard conversion setting saved on its page (balance at the closing rate, the
     * rate plan RP01 made on the rate maintenance), the balance account 1010 at the closing rate with 1011 under it and the
     * change type CT01 (this period) made on the dimension manager, a template BS02 with 1010 and 1011 on its rows and CT01 on
     * its column: 1011's cell shows 数*期末汇率, the parent 1010's none.
     */
    @Test
    public void conversionFormulaViewShowsTheSheetLocked() {
        host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set number RP01", "set name Plan1", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "set balance_radio 1", "f7 exchagerate " + id("bcm_entitymembertree", "RP01"),
                "f7 cvtdiffaudittrial " + id("bcm_audittrialmembertree", "TraDif"), "item toolbarap bar_save", "close", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number 1010", "set name Current", "set accounttype \"1\"", "op save", "close");
        host.run("row treeentryentity " + row(host.run("use bcm_dimensionmanager"), "1010"), "item toolbarap baritemaddsub", "set number 1011", "set name Petty",
                "set accounttype \"1\"", "op save", "close", "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number CT01", "set name Moves", "set changeway \"1\"", "op save", "close", "close", "use bcm_apphome");
        long template = laidOutTemplate(host, modelId, "BS02", "Rates", "", new String[][] { { "1", "0", "1010" }, { "2", "0", "1011", "1010" }, { "0", "1", "CT01" } }, "EC");
        AbstractFormView page = open(host, modelId, template, id("bcm_scenemembertree", "ACT"), id("bcm_periodmembertree", "M_M01"));
        host.run("use " + page.getPageId(), "item toolbarap bar_cvtformulaview");
        AbstractFormView view = host.run("spread report invokePluginMethod invokemethod=showCvtFormulaView data={\"sheets\":{\"S\":{}}}");
        assertEquals(host.printed(), "bcm_tempcvtformula_view []", view.getFormId() + " " + JobHost.errors(view));
        String sent = ((kd.bos.mvc.form.ClientViewProxy) view.getService(kd.bos.form.IClientViewProxy.class)).getActions().toString();
        assertTrue(sent, sent.contains("template_spread.setSpreadJson[{\"sheets\"") && sent.contains("template_spread.updataValue[[{r=2, c=1, v=数*期末汇率}]]"));
    }

    /**
     * The report's formula log view (bar_formulalogview, the client handing the sheet back: bcm_formula_log_view) shows the
     * template's formula cells for the organisation after a formula collection; its log of a formula cell (bar_collectlog on
     * D2, bcm_collectloginfo) shows the cell's formula and that it was collected; asked with no cell selected it is refused.
     */
    @Test
    public void formulaLogViewTellsTheCollectionOfAFormulaCell() {
        AbstractFormView page = open();
        host.run("item toolbarap btn_datacollect", "use " + page.getPageId(), "item toolbarap bar_formulalogview");
        AbstractFormView view = host.run("spread report invokePluginMethod invokemethod=showFormulaLogView data={}");
        assertEquals(host.printed(), "bcm_formula_log_view []", view.getFormId() + " " + JobHost.errors(view));
        assertEquals("E01", view.getFormShowParameter().getCustomParam("orgNumber"));
        host.run("item toolbarap bar_collectlog");
        assertTrue(host.printed(), view.getMessages().toString().contains("请先选中单元格。"));
        AbstractFormView log = host.run("spread template_spread selectedSpread sel=1,3", "item toolbarap bar_collectlog");
        assertEquals(host.printed(), "bcm_collectloginfo D2 =100+50 当前单元格公式取数成功。", log.getFormId() + " " + log.getModel().getValue("title") + " "
                + log.getModel().getValue("formula") + " " + log.getModel().getValue("info"));
    }

    /**
     * A typed cell's cube operation records (the report's queryOlapOp on the selected cell, bcm_traceolapop, reading the cell's
     * members, the cube and the model): each save of the cell is a row with its value; a row's transaction link shows its
     * cube command (bcm_traceolapmsg).
     */
    @Test
    public void cubeOperationRecordsListTheCellsSaves() {
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,40", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(),
                "spread report updateCellValue cell=1,1,45", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "use " + page.getPageId());
        AbstractFormView trace = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=queryOlapOp");
        assertEquals(host.printed(), "bcm_traceolapop []", trace.getFormId() + " " + JobHost.errors(trace));
        StringBuilder values = new StringBuilder();
        for (DynamicObject row : trace.getModel().getEntryEntity("entryentity")) {
            values.append(row.getBigDecimal("value").stripTrailingZeros().toPlainString()).append(' ');
        }
        assertEquals("1001 E01", ((DynamicObject) trace.getModel().getValue("account")).getString("number") + " "
                + ((DynamicObject) trace.getModel().getValue("entity")).getString("number"));
        assertTrue(values.toString(), values.toString().contains("40 ") && values.toString().contains("45 "));
        AbstractFormView command = host.run("link transactionid 0 entryentity"); // a record's cube command (bcm_traceolapmsg)
        assertEquals(host.printed(), "bcm_traceolapmsg []", command.getFormId() + " " + JobHost.errors(command));
        assertTrue(String.valueOf(command.getModel().getValue("detail")), String.valueOf(command.getModel().getValue("detail")).contains("\"type\":\"SAVE\""));
    }

    /** The trace tells leaf data by the leaf processes and audit trails of the model asked for, not of the model asked first. */
    @Test
    public void traceTellsLeafDataByTheModelAsked() {
        boolean first = kd.fi.bcm.formplugin.datatrace.DataTraceHelper.isLeafNodeData("IRpt", "AT01", modelId);
        host.run("use bcm_apphome", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Group2",
                "op save", "close", "close");
        long second = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + second + "\"", "node treeviewap 审计线索(AT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number AT01", "set name Manual", "set datasource 3", "op save", "close", "close");
        assertEquals(host.printed(), "false true", first + " " + kd.fi.bcm.formplugin.datatrace.DataTraceHelper.isLeafNodeData("IRpt", "AT01", second));
    }

    /**
     * The history of a cell (the report's cellHistoryDataTrace on a cell typed and saved twice, on a template in EC, which the
     * save keeps under E01's CNY: bcm_rowhistorydata_log) shows the cell's members on its pickers and lists the cell's changes
     * since the model's dimensions were made, the newest first, with the user and time.
     */
    @Test
    public void cellHistoryShowsTheCellsMembers() {
        templateId = laidOutTemplate(host, modelId, "BS06", "History", "", HEADERS, "EC");
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,100", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(),
                "spread report updateCellValue cell=1,1,7", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "use " + page.getPageId());
        AbstractFormView history = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=cellHistoryDataTrace");
        assertEquals(host.printed(), "bcm_rowhistorydata_log Org1 []", history.getFormId() + " " + history.getModel().getValue("bcm_entitymembertree")
                + " " + history.getMessages());
        StringBuilder changes = new StringBuilder();
        for (DynamicObject row : history.getModel().getEntryEntity("entryentity")) {
            changes.append(row.getBigDecimal("amountfield").toPlainString()).append(' ').append(row.getDynamicObject("userfield").getString("number"))
                    .append(row.getDate("datetimefield") != null ? " " : " no time ");
        }
        assertEquals(host.printed(), "7.00 administrator 100.00 administrator ", changes.toString());
    }

    /**
     * A template with a saved report is not deleted from the template list: its delete (btn_deltemplate, confirmed) opens the
     * deletion notice bcm_deleteinfo_popup, whose btnmore opens the template's compilation records bcm_organizationrecord (E01's report).
     */
    @Test
    public void templateWithAReportShowsItsRecordsInsteadOfBeingDeleted() {
        String page = open().getPageId();
        host.run("use " + page, "spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,300", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page,
                "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"rowCount\":20}}}");
        AbstractFormView notice = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "select 0", "item toolbarap btn_deltemplate", "confirm ok");
        assertEquals(host.printed(), "bcm_deleteinfo_popup", notice.getFormId());
        AbstractFormView records = host.run("click btnmore");
        assertEquals(host.printed(), "bcm_organizationrecord", records.getFormId());
        assertEquals(host.printed(), 1, ((BillList) records.getControl("billlistap")).queryBillDataCount());
        assertTrue(QueryServiceHelper.exists("bcm_templateentity", new QFilter("id", "=", templateId).toArray()));
    }

    /**
     * A selected cell's dimension and field information on My tasks' report (fetchCellInfo: bcm_crossdiminfo) lists the cell's
     * members; a cell outside the report's area is refused.
     */
    @Test
    public void cellInformationListsTheCellsMembers() {
        AbstractFormView page = openFromMyTasks();
        AbstractFormView info = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=fetchCellInfo");
        assertEquals(host.printed(), "bcm_crossdiminfo", info.getFormId());
        String text = ((kd.bos.form.control.CodeEdit) info.getControl("showmessage")).getText();
        assertTrue(text, text.contains("FY2026") && text.contains("E01") && text.contains("1001"));
        host.run("close", "spread report selectedSpread sel=0,9", "spread report invokePluginMethod invokemethod=fetchCellInfo");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择有效的单元格。"));
    }

    /**
     * A cell of two ledger formulas linked to the ledger (item linkgl) lists its formulas on bcm_rptlinkquerylist (FormulaList,
     * reading the link's item and formulas), the organisation, year and period filled in where a formula leaves them empty;
     * OK with none picked is refused; a picked one goes to the ledger, which does not know E01 (no ledger here).
     */
    @Test
    public void ledgerLinkOfACellOfTwoFormulasListsThem() {
        templateId = laidOutTemplate(host, modelId, "BS05", "Ledger", "\"1\":{\"3\":{\"formula\":\"=ACCT(\\\"E01\\\",\\\"\\\",\\\"1001\\\",\\\"Y\\\",0,0)"
                + "+ACCT(\\\"\\\",\\\"\\\",\\\"1002\\\",\\\"Y\\\",0,0)\"}}", HEADERS, "EC");
        open();
        AbstractFormView list = host.run("spread report selectedSpread sel=1,3", "item toolbarap linkgl");
        assertEquals(host.printed(), "bcm_rptlinkquerylist []", list.getFormId() + " " + JobHost.errors(list));
        assertEquals("ACCT(\"E01\",\"\",\"1001\",\"Y\",\"2026\",\"1\") ACCT(\"E01\",\"\",\"1002\",\"Y\",\"2026\",\"1\")",
                list.getModel().getEntryEntity("formulalist").get(0).getString("detail") + " " + list.getModel().getEntryEntity("formulalist").get(1).getString("detail"));
        host.run("click btnok");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择需要联查的明细信息"));
        host.run("row formulalist 1", "click btnok");
        assertTrue(host.printed(), list.getMessages().toString().contains("找不到组织：E01"));
    }

    /**
     * The source detail bcm_sourcedetail from the report page's linkDataSource (launcher/report-analysis.txt): with CM006 on and
     * the Account dimension computing dynamically, 1003 over 1004 and 1006, 1006 over 1007, 1006 and 1003 saved as dynamic on
     * their member pages; on a template naming them on its rows 1004 and 1007 typed: the link on 1004 (stored) is refused, on
     * 1003 the page lists 1004 and 1007 (below the dynamic 1006), on 1006 it lists 1007.
     */
    @Test
    public void sourceDetailListsTheStoredMembersBelowADynamicCell() {
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM006", "set name Dynamic", "set config \"1\"", "op save",
                "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "click btnedit", "set isexcdycompute true",
                "click bar_confirm", "op save", "click bar_confirm", "use bcm_dimensionmanager");
        String[][] members = { { "Account", "1003", "Assets" }, { "1003", "1004", "Cash2" }, { "1003", "1006", "Deposits" }, { "1006", "1007", "Term" } };
        for (String[] member : members) { // each added under its parent, the tree opened down to it
            AbstractFormView manager = host.run("use bcm_dimensionmanager");
            if ("1007".equals(member[1])) {
                host.run("row treeentryentity " + row(manager, "1003") + " expand");
            }
            host.run("row treeentryentity " + row(manager, member[0]), "item toolbarap baritemaddsub", "set number " + member[1], "set name " + member[2],
                    "op save", "close");
        }
        for (String dynamic : new String[] { "1006", "1003" }) { // a parent's member page offers 动态计算
            AbstractFormView manager = host.run("use bcm_dimensionmanager");
            host.run("row treeentryentity " + row(manager, "1003") + " expand");
            host.run("link number " + row(manager, dynamic) + " treeentryentity", "set storagetype \"5\"", "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        templateId = laidOutTemplateIn("A1:B5", host, modelId, "BS06", "Assets", "", new String[][] { { "1", "0", "1003" }, { "2", "0", "1004", "1003" },
                { "3", "0", "1006", "1003" }, { "4", "0", "1007", "1003", "1006" }, { "0", "1", "EndingBalance" } }, "EC");
        AbstractFormView page = openFromMyTasks();
        host.run("spread report updateCellValue cell=2,1,300", "spread report updateCellValue cell=4,1,120", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(), "spread report selectedSpread sel=2,1",
                "spread report invokePluginMethod invokemethod=linkDataSource");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 联查明细数据来源仅动态计算的维度组合。"));
        StringBuilder shown = new StringBuilder();
        for (int cell : new int[] { 1, 3 }) {
            AbstractFormView detail = host.run("use " + page.getPageId(), "spread report selectedSpread sel=" + cell + ",1",
                    "spread report invokePluginMethod invokemethod=linkDataSource");
            java.util.Map<String, Object> rows = new java.util.TreeMap<>(); // listed in the cube's order
            detail.getModel().getEntryEntity("entryentity").forEach(row -> rows.put(row.getString("account"), row.get("data")));
            shown.append(detail.getFormId()).append(" ").append(rows).append(";");
        }
        assertEquals(host.printed(), "bcm_sourcedetail {1004|Cash2=300.00, 1007|Term=120.00};bcm_sourcedetail {1007|Term=120.00};", shown.toString());
    }

    /**
     * A parent account reads as the total of its children (launcher/report-analysis.txt): 5100 over 5101 and 5102 added on the
     * dimension manager, a template naming them on its rows; 420.75 and 90 saved on the report from My tasks, the page opened
     * again shows 510.75 at 5100.
     */
    @Test
    public void parentAccountShowsTheTotalOfItsChildren() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)");
        for (String[] member : new String[][] { { "Account", "5100" }, { "5100", "5101" }, { "5100", "5102" } }) {
            AbstractFormView manager = host.run("use bcm_dimensionmanager");
            host.run("row treeentryentity " + row(manager, member[0]), "item toolbarap baritemaddsub", "set number " + member[1], "set name A" + member[1],
                    "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        templateId = laidOutTemplateIn("A1:B4", host, modelId, "BS07", "Funds", "", new String[][] { { "1", "0", "5100" }, { "2", "0", "5101", "5100" },
                { "3", "0", "5102", "5100" }, { "0", "1", "ChangeType" } }, "EC");
        openFromMyTasks();
        host.run("spread report updateCellValue cell=2,1,420.75", "spread report updateCellValue cell=3,1,90", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent");
        AbstractFormView page = host.run("close", "use bcm_card_mytask", "click pendingnum", "tab reporttab");
        assertEquals(host.printed(), "510.75", String.valueOf(report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 1).getValue()));
    }

    /**
     * The report's version save (btn_saveversion, the client handing the sheet back: bcm_reportversion, which reads the report's
     * template, organisation, scenario, year, period and currency) keeps the report as versions V1 and V2; the version view
     * (btn_viewversioindata) opens on the first; asked before any version is kept, it tells there is none.
     */
    @Test
    public void reportVersionsAreSavedAndViewed() {
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,40", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(), "item toolbarap btn_viewversioindata");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 当前报表没有版本数据。"));
        for (String version : new String[] { "V1 First", "V2 Second" }) {
            AbstractFormView save = host.run("item toolbarap btn_saveversion", "spread report invokePluginMethod invokemethod=showReportVersionSaveView data={}");
            assertEquals(host.printed(), "bcm_reportversion", save.getFormId());
            host.run("set versionnumber " + version.split(" ")[0], "set versionname " + version.split(" ")[1], "op save", "use " + page.getPageId());
        }
        assertEquals(2, QueryServiceHelper.query("bcm_reportversion", "id", new QFilter("templateid", "=", templateId).toArray()).size());
        AbstractFormView view = host.run("item toolbarap btn_viewversioindata");
        assertEquals(host.printed(), "bcm_reportversionview V1 First", view.getFormId() + " " + view.getModel().getValue("versionnumber") + " "
                + view.getModel().getValue("versionname"));
    }

    /**
     * The cell's version compare (the cells' context menu compareverdata) on a report kept as version V1 opens
     * bcm_versiondatacompare with a row for the version: its number and name.
     */
    @Test
    public void versionCompareListsTheSavedVersions() {
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=1,1", "spread report updateCellValue cell=1,1,40", "item toolbarap btn_save",
                "spread report invokePluginMethod invokemethod=invokeSaveEvent", "use " + page.getPageId(), "item toolbarap btn_saveversion",
                "spread report invokePluginMethod invokemethod=showReportVersionSaveView data={}", "set versionnumber V1", "set versionname First",
                "op save", "use " + page.getPageId());
        AbstractFormView compare = host.run("spread report selectedSpread sel=1,1", "spread report invokePluginMethod invokemethod=compareverdata");
        assertEquals(host.printed(), "bcm_versiondatacompare [] 1 V1 First", compare.getFormId() + " " + JobHost.errors(compare) + " "
                + compare.getModel().getEntryRowCount("entryentity") + " " + compare.getModel().getValue("versionnumber", 0) + " "
                + compare.getModel().getValue("versionname", 0));
    }

    /**
     * A formula of two functions typed on the template editor's formula picker (f(x) on a cell, btnformula) lists its functions on
     * bcm_rptformulaedit (RptFormulaListPlugin, reading the picker's formulas); OK with none picked is refused, a picked one goes
     * back to the picker with its row, which opens that function's wizard on it.
     */
    @Test
    public void pickerFormulaListHandsBackTheFunctionPicked() {
        AbstractFormView picker = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "select 0", "dblclick 0", "spread template_spread selectedSpread sel=3,3", "spread template_spread showFormulaPanel r=3 c=3",
                "set txtadvance_tag ACCT(\"E01\",\"\",\"1001\",\"Y\",0,0)+ACCT(\"E01\",\"\",\"1002\",\"Y\",0,0)");
        AbstractFormView list = host.run("click btnformula");
        assertEquals(host.printed(), "bcm_rptformulaedit 2", list.getFormId() + " " + list.getModel().getEntryRowCount("formulalist"));
        host.run("click btnok");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择公式"));
        AbstractFormView wizard = host.run("row formulalist 1", "click btnok");
        assertEquals("{formula=ACCT(\"E01\",\"\",\"1002\",\"Y\",0,0), rowSelect=1}", new java.util.TreeMap<>((java.util.Map<?, ?>) list.getReturnData()).toString());
        assertEquals("1", picker.getPageCache().get("rowSelect"));
        assertEquals(host.printed(), "bcm_formulaparam_wide", wizard.getFormId());
    }

    /** The batch collection of the organisation's template, collected again or not; its counts "success!fail!tip". */
    private String batch(long org, boolean again) {
        Multimap<Long, Long> rows = HashMultimap.create();
        rows.put(org, templateId);
        DCContext context = new DCContext(SimpleItem.newOne(modelId, "M001"), SimpleItem.newOne(id("bcm_scenemembertree", "ACT"), "ACT"),
                SimpleItem.newOne(id("bcm_fymembertree", "FY2026"), "FY2026"), SimpleItem.newOne(id("bcm_periodmembertree", "M_M01"), "M_M01"), rows);
        context.setRealSelectRow(HashMultimap.create());
        context.setReCollect(again);
        DataCollectService service = new DataCollectService(context);
        service.excute();
        return service.getCounts();
    }

    static AbstractMultiReportPlugin report(AbstractFormView page) {
        for (IFormPlugin plugin : page.getPlugins()) {
            if (plugin instanceof AbstractMultiReportPlugin) {
                return (AbstractMultiReportPlugin) plugin;
            }
        }
        throw new AssertionError("no report plug-in on " + page.getFormId());
    }

    private AbstractFormView open() {
        return open(id("bcm_scenemembertree", "ACT"), id("bcm_periodmembertree", "M_M01"));
    }

    private AbstractFormView open(long scenario, long period) {
        return open(host, modelId, templateId, scenario, period);
    }

    /** The report page on E01 in CNY, FY2026, the scenario and period, for the template. */
    static AbstractFormView open(JobHost host, long modelId, long templateId, long scenario, long period) {
        return open(host, modelId, templateId, "E01", "CNY", scenario, period);
    }

    /** The report page on the organisation in the currency (numbers), FY2026, the scenario and period, for the template. */
    static AbstractFormView open(JobHost host, long modelId, long templateId, String org, String currency, long scenario, long period) {
        // the postman My tasks' tree hands the report page (TaskTreeBulider): the task's scenario, year, period and currency member
        AbstractReportPostman postman = new ReportPostmanByEntity(memberId(modelId, "bcm_entitymembertree", org), scenario,
                memberId(modelId, "bcm_fymembertree", "FY2026"), period, memberId(modelId, "bcm_currencymembertree", currency), modelId);
        postman.addPair(templateId, null);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_cslreportprocess");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("model_number", "M001");
        show.setCustomParam("processtype", "rpt");
        show.setCustomParam("menutype", "report");
        show.setCustomParam("isonlyquery", "false");
        show.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        // the client shows the report tab the page made current: its data is read then
        host.run("use " + page.getPageId(), "tab reporttab " + ((kd.bos.form.container.Tab) page.getControl("reporttab")).getCurrentTab());
        return page;
    }

    /** The row of the member (number) in a member picker's tree. */
    static int row(AbstractFormView picker, String number) {
        int row = 0;
        while (!number.equals(picker.getModel().getEntryEntity("treeentryentity").get(row).getString("number"))) {
            row++;
        }
        return row;
    }

    private static long memberId(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }

    private long id(String entity, String number) {
        return memberId(modelId, entity, number);
    }

    private static MultiViewTemplateProcess editor(AbstractFormView sheet) {
        for (IFormPlugin plugin : sheet.getPlugins()) {
            if (plugin instanceof MultiViewTemplateProcess) {
                return (MultiViewTemplateProcess) plugin;
            }
        }
        throw new AssertionError("no sheet editor on " + sheet.getFormId());
    }

    /**
     * Pages no code opens, opened as an app menu or the licensed list would: bcm_reporttovoucher and bcm_chkreportprocess
     * (refused without the report's postman info), bcm_extenddata_rpt (no extended data rows here), the bases
     * bcm_multireportexport and bcm_multireportpage (empty), and the list's new
     * export page bcm_reportlistmultiexport_new with the list's parameters.
     */
    @Test
    public void pagesNoCodeOpensOpenAsTheirMenuOrTheListWould() {
        for (String form : new String[] { "bcm_reporttovoucher", "bcm_chkreportprocess", "bcm_extenddata_rpt", "bcm_multireportexport",
                "bcm_multireportpage" }) {
            assertEquals(host.printed(), form, host.run("use bcm_apphome", "open " + form + " KEY_MODEL_ID=" + modelId).getFormShowParameter().getFormId());
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_reportlistmultiexport_new");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("cslscheme", 0L);
        show.setCustomParam("selecttemplate", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) templateId)));
        show.setCustomParam("org", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) id("bcm_entitymembertree", "E01"))));
        host.run("use bcm_apphome").showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        assertEquals(host.printed(), "bcm_reportlistmultiexport_new", views.get(views.size() - 1).getFormShowParameter().getFormId());
    }

    /**
     * Pages opened with their licensed openers' parameters: the report list's non-financial record page bcm_nofinancialentity
     * (ReportListPlugin.openNoFinanaialPage, a template with no record yet: a new record), and the table adjustment's base page
     * bcm_basetableadjustment with the parameters the report page's tableAdjust passes (model, cube): it takes ADJE's child
     * whose data source is table adjustment, AT01, as the adjustment's audit trail. With CM054 on, the report page's context
     * menu newLinkData on a saved cell of a template saved by dimension opens the working-paper trace bcm_linkdata.
     */
    @Test
    public void pagesOpenWithTheirLicensedOpenersParameters() {
        kd.bos.base.BaseShowParameter record = new kd.bos.base.BaseShowParameter();
        record.setFormId("bcm_nofinancialentity");
        record.setParentFormId("bcm_report_list");
        record.setCustomParam("template_id", templateId);
        record.setCustomParam("dimensionPk", "{\"scenario\":" + id("bcm_scenemembertree", "ACT") + ",\"entity\":" + id("bcm_entitymembertree", "E01")
                + ",\"model\":\"" + modelId + "\"}");
        host.run("use bcm_apphome").showForm(record);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        assertEquals(host.printed(), "bcm_nofinancialentity", host.run("use " + views.get(views.size() - 1).getPageId(), "print").getFormId());
        AbstractFormView manager = host.run("close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 审计线索(AT)");
        host.run("row treeentryentity " + row(manager, "ADJE"), "item toolbarap baritemaddsub", "set number AT01", "set name Adjusted", "set datasource 2", "op save",
                "close", "close", "use bcm_apphome");
        FormShowParameter base = new FormShowParameter();
        base.setFormId("bcm_basetableadjustment");
        base.setCustomParam("model", modelId);
        base.setCustomParam("cube", "M001");
        host.current().showForm(base);
        views = SessionManager.getCurrent().getViews();
        AbstractFormView page = host.run("use " + views.get(views.size() - 1).getPageId(), "print");
        assertEquals(host.printed(), "bcm_basetableadjustment AT01", page.getFormId() + " " + page.getPageCache().get("adjustAtMem"));
        host.run("close", "use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM054", "set name Trace", "set config \"1\"", "op save",
                "close");
        templateId = laidOutTemplate(host, modelId, "BS05", "Traced", "", HEADERS, "EC", "set issavebydim true");
        page = open();
        host.run("spread report updateCellValue cell=1,1,100", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "use " + page.getPageId(), "spread report selectedSpread sel=1,1");
        AbstractFormView trace = host.run("spread report invokePluginMethod invokemethod=newLinkData", "print");
        assertEquals(host.printed(), "bcm_linkdata 报表编制：底稿式追溯 []", trace.getFormId() + " " + trace.getFormShowParameter().getCaption() + " " + JobHost.errors(trace));
    }
}
