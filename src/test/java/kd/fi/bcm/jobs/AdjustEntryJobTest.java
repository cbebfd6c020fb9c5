package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The adjustment entry page (bcm_adjustoffset_entry, RptAdjustOffsetPlugin) opened as the adjustment query list's link opens
 * it, on an adjustment imported as adjust.txt imports it: its flow buttons change the stored adjustment.
 */
public class AdjustEntryJobTest {
    private final JobHost host = new JobHost().signIn();
    private DynamicObject adjust;

    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @Before
    public void importedAdjustment() throws java.io.IOException {
        AdjustJobTest.modelWithEntryMembers(host);
        AdjustJobTest.importAdjustment(host, folder.getRoot(), "ADJ-001", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        adjust = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("number", "=", "ADJ-001").toArray()).get("id"), "bcm_rptadjust");
        host.enableOrgView(adjust.getLong("model_id"), QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
    }

    @After
    public void restore() {
        host.restore();
    }

    /** The entry page opened from the adjustment query list (bcm_rptadjustquery_edit) of the adjustment's period: its number's link. */
    private IFormView openEntry() {
        host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\" opentype=adjust f7Cache={\"scenario\":"
                + adjust.getLong("scenario_id") + ",\"year\":" + adjust.getLong("year_id") + ",\"period\":" + adjust.getLong("period_id") + "}",
                "item toolbarap btn_query", "use bcm_rptadjustquery_edit", "link number 0");
        return host.run("use bcm_adjustoffset_entry", "print");
    }

    /** An adjustment submitted from its entry page is audited there: the stored status becomes audited, with its reviewer. */
    @Test
    public void auditOnTheEntryPageAuditsTheStoredAdjustment() {
        IFormView page = openEntry();
        assertEquals(host.printed(), "bcm_adjustoffset_entry", page.getFormShowParameter().getFormId());
        host.run("item toolbarap btn_submit", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}",
                "use bcm_adjustoffset_entry", "item toolbarap btn_audit");
        assertTrue(host.printed(), ((kd.bos.form.AbstractFormView) page).getMessages().toString().contains("已审核成功。"));
        assertEquals("a submitted adjustment is not edited on its page", Boolean.FALSE, ((kd.bos.form.AbstractFormView) page).getEnableStates().get("btn_save"));
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_rptadjust", "status, reviewer", new QFilter("id", "=", adjust.getPkValue()).toArray());
        assertEquals(host.printed(), "D", stored.getString("status"));
        assertTrue(stored.getLong("reviewer") != 0L);
    }

    /**
     * The licensed entry list's btn_save (RptAdjustdListPlugin behind its check, on the platform's list of bcm_rptadjust given the list's
     * scenario, year and period): without a selected row refused; with two it opens the batch save dialog bcm_adjust_save, whose confirm
     * with auto submit submits the adjustment saved on its entry page and refuses the new one just imported (its status stays).
     */
    @Test
    public void batchSaveDialogFromTheListsSaveSubmitsTheSavedAdjustment() throws java.io.IOException {
        licensedListClick("btn_save", "[tip] 请至少选择一行数据进行操作。");
        assertEquals(host.printed(), "bcm_adjust_save", host.run("use bcm_adjust_save").getFormShowParameter().getFormId());
        host.run("set autosubmit true", "click btn_confirm");
        kd.bos.threads.ThreadPool.awaitAll();
        assertEquals(host.printed(), "[bcm_rptadjust[ADJ-001, C], bcm_rptadjust[ADJ-002, " + adjust.getString("status") + "]]",
                QueryServiceHelper.query("bcm_rptadjust", "number, status", null, "number").toString());
    }

    /**
     * The licensed entry list's btn_continue (behind its check): without a selected row refused; on both rows it opens the year and period
     * choice bcm_adjustelimselect (M_M01 has no period before it, so none is given: 无法找到默认的下一期间。), whose confirm without a
     * period is refused; M_M02 picked, both are reversed into it.
     */
    @Test
    public void yearAndPeriodChoiceFromTheListsContinueReversesIntoThePeriodPicked() throws java.io.IOException {
        licensedListClick("btn_continue", "[tip] 请选择要操作的调整抵销分录。");
        kd.bos.form.AbstractFormView page = host.run("use bcm_adjustelimselect", "item toolbarap btn_confirm");
        assertEquals(host.printed(), "bcm_adjustelimselect [[error] 请选择财年、期间]", page.getFormShowParameter().getFormId() + " " + JobHost.errors(page));
        long next = AdjustJobTest.memberId(new QFilter("model", "=", adjust.getLong("model_id")), "bcm_periodmembertree", "M_M02");
        host.run("f7 year " + adjust.getLong("year_id"), "f7 period " + next, "item toolbarap btn_confirm");
        kd.bos.threads.ThreadPool.awaitAll();
        assertEquals(host.printed(), "[5, 10]", QueryServiceHelper.query("bcm_rptadjustdata", "credit", new QFilter("adjust.period", "=", next).and("credit", ">", 0)
                .toArray()).stream().map(row -> row.getBigDecimal("credit").intValue()).sorted().collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The licensed entry list's plug-in (behind its check) on the platform's list of bcm_rptadjust given the list's scenario, year, period
     * and org view, with ADJ-001 saved and ADJ-002 new: the toolbar item clicked without a selected row is refused with the tip given,
     * then clicked on both rows.
     */
    private void licensedListClick(String item, String refusal) throws java.io.IOException {
        openEntry(); // ADJ-001 saved on its entry page; ADJ-002 imported, new
        host.run("item toolbarap btn_save", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "close");
        AdjustJobTest.importAdjustment(host, folder.getRoot(), "ADJ-002", new String[] {"AJ01", "1001", "5", ""}, new String[] {"AJ01", "1002", "", "5"});
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + adjust.getLong("model_id"), "set scenario "
                + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"), "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, item, item));
        assertTrue(list.getMessages().toString(), list.getMessages().contains(refusal));
        host.run("select 0 1");
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, item, item));
    }

    /**
     * The licensed entry list bcm_rptadjustentry_djust (its layout's columns registered) opened behind its check on the model, with ADJ-001
     * and ADJ-002 imported (process ADJ, business type ADJUSTSUBLEVEL), its scenario, year, period and org view set: the organisation it
     * focuses first lists none; E01 picked in its tree, its rows, read through its plug-in's provider ListDataProviderExt4Adjust, show
     * both adjustments of the model with their process member's name and their business type's name in place of the stored numbers.
     */
    @Test
    public void licensedEntryListShowsTheAdjustmentsThroughItsProvider() throws java.io.IOException {
        AdjustJobTest.importAdjustment(host, folder.getRoot(), "ADJ-002", new String[] {"AJ01", "1001", "5", ""}, new String[] {"AJ01", "1002", "", "5"});
        kd.bos.form.AbstractFormView list = licensedEntryList("bcm_rptadjustentry_djust", "KEY_MODEL_ID=" + adjust.getLong("model_id"));
        host.run("set scenario " + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"),
                "f7 cslscheme " + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.bos.list.BillList grid = list.getControl("billlistap");
        assertEquals(host.printed(), 0, grid.getCurrentListAllRowCollection().size()); // the organisation it focuses first (汇率组织) has none
        host.run("node treeview_entity " + adjust.getString("entity_id"), "print");
        StringBuilder rows = new StringBuilder();
        for (kd.bos.entity.datamodel.ListSelectedRow row : grid.getCurrentListAllRowCollection()) {
            rows.append(row.getNumber()).append(' ').append(row.get("process")).append(' ').append(row.get("bussnesstype")).append(' ')
                    .append(((DynamicObject) row.get("model")).getString("number")).append("; ");
        }
        assertEquals(host.printed(), "ADJ-001 调整分录 调整下级 M001; ADJ-002 调整分录 调整下级 M001; ", rows.toString());
    }

    /** The licensed entry lists' plug-in past its licence check: the check refuses for want of a licence (as from the launcher), and the page opens on. */
    public static class PastTheLicence extends kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin {
        @Override
        public void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
            super.preOpenForm(e);
            assertEquals("No licence is installed on the stand-in platform.", e.getCancelMessage());
            e.setCancel(false);
        }
    }

    /** The licensed entry list (its number) opened on the app home with the parameters given, behind its check: its registered plug-in past the check for this open. */
    private kd.bos.form.AbstractFormView licensedEntryList(String formId, String... parameters) {
        java.util.List<String> plugins = kd.bos.form.FormMetadataCache.getFormConfig(formId).getPlugins();
        java.util.List<String> registered = new java.util.ArrayList<>(plugins);
        plugins.replaceAll(plugin -> kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin.class.getName().equals(plugin) ? PastTheLicence.class.getName() : plugin);
        try {
            return host.run("use bcm_apphome", "open " + formId + " " + String.join(" ", parameters));
        } finally {
            plugins.clear();
            plugins.addAll(registered);
        }
    }

    /**
     * The licensed entry list's btn_addnew (behind its check) on an organisation and an entry catalog picked in its trees opens the new
     * adjustment's basic information bcm_adjust_basicinfo (refused before an organisation is picked): an OK without a name is refused; its
     * organisation box is hidden (the page opened from the list's organisation tree takes the node picked); its entry catalog's list
     * offers the model's entry catalogs and refuses the working papers' one; its
     * number, name and business type open the entry page on them under the catalog; a second keeps the number its code rule gives.
     */
    @Test
    public void basicInfoFromTheListsAddNewOpensTheNewAdjustmentsEntryPage() throws java.io.IOException {
        host.run("use bcm_apphome", "open bcm_adjustmange KEY_MODEL_ID=" + adjust.getLong("model_id"), "node templatecatalog 分录分类", "click btn_addnew",
                "set number AC01", "set name Reclass", "op save", "close", "close");
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + adjust.getLong("model_id"), "set scenario "
                + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"), "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        kd.bos.form.control.events.ItemClickEvent addNew = new kd.bos.form.control.events.ItemClickEvent(list, "btn_addnew", "btn_addnew");
        try {
            plugin.itemClick(addNew);
            org.junit.Assert.fail("opened without an organisation");
        } catch (kd.bos.exception.KDBizException refused) {
            assertEquals("选中组织Id不存在。", refused.getMessage());
        }
        kd.bos.form.control.TreeView orgTree = new kd.bos.form.control.TreeView(); // the licensed list's trees, which the platform's list lacks
        orgTree.setKey("treeview_entity");
        kd.bos.form.control.TreeView catalogTree = new kd.bos.form.control.TreeView();
        catalogTree.setKey("treeview_caltlog");
        plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(orgTree, "", adjust.getString("entity_id")));
        String catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "AC01").toArray()).getString("id");
        plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(catalogTree, "", catalog));
        plugin.itemClick(addNew);
        kd.bos.form.AbstractFormView info = host.run("use bcm_adjust_basicinfo", "set number ADJ-101", "set bussnesstype RADJ", "click btn_ok");
        assertEquals(host.printed(), "[[tip] 名称不能为空。]", info.getMessages().toString());
        host.run("f7 entity"); // opened from the organisation tree, the page hides its organisation box
        assertEquals(host.printed(), "[error] f7 entity: the page hides it", info.getMessages().get(1));
        // its entry catalog through its list (the model's entry catalogs and the root): the working papers' catalog refused, AC01 picked
        long papers = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "MERGE_WP").toArray()).getLong("id");
        host.run("f7 templatecatalog " + papers, "f7 templatecatalog", "select 1", "click btnok", "use bcm_adjust_basicinfo");
        assertEquals(host.printed(), "[error] f7 templatecatalog: " + papers + " is not in the list its pick shows", info.getMessages().get(2));
        assertEquals(host.printed(), "AC01", ((DynamicObject) info.getModel().getValue("templatecatalog")).getString("number"));
        IFormView entry = host.run("set name Reclass", "click btn_ok", "use bcm_adjustoffset_entry");
        plugin.itemClick(addNew); // a second one keeps the number its code rule gives
        IFormView second = host.run("use bcm_adjust_basicinfo", "set name Second", "set bussnesstype RADJ", "click btn_ok", "use bcm_adjustoffset_entry");
        assertEquals(host.printed(), "bcm_adjustoffset_entry ADJ-101 Reclass RADJ " + catalog, entry.getFormShowParameter().getFormId() + " "
                + entry.getModel().getValue("number") + " " + entry.getModel().getValue("name") + " " + entry.getModel().getValue("bussnesstype") + " "
                + entry.getModel().getValue("templatecatalog_id"));
        assertEquals(host.printed(), "BCM_RPTADJUST-# Second " + catalog, String.valueOf(second.getModel().getValue("number")).replaceAll("\\d+$", "#") + " " + second.getModel().getValue("name") + " "
                + second.getModel().getValue("templatecatalog_id"));
    }

    /**
     * The licensed entry list's btn_createlinkage: without a selected row refused; on the saved and the new adjustment it opens the
     * confirm page bcm_confirm_creatlinkage, whose OK (keep manual changes) makes the linkages of the saved one and refuses the new one.
     */
    @Test
    public void linkageConfirmFromTheListMakesTheSavedAdjustmentsLinkage() throws java.io.IOException {
        licensedListClick("btn_createlinkage", "[tip] 请选择要执行的数据。");
        assertEquals(host.printed(), "bcm_confirm_creatlinkage", host.run("use bcm_confirm_creatlinkage").getFormShowParameter().getFormId());
        host.run("set radiogroupfield \"2\"", "click btn_ok");
        kd.bos.threads.ThreadPool.awaitAll();
        DynamicObject progress = QueryServiceHelper.queryOne("bcm_adjustprogressentity", "count, successcount, errorcount",
                new QFilter("operationtype", "=", kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION.getValue()).toArray());
        assertEquals(host.printed(), "2 1 1", progress.getInt("count") + " " + progress.getInt("successcount") + " " + progress.getInt("errorcount"));
    }

    /**
     * The licensed entry list's btn_move: without a selected row refused; on both it opens bcm_templatemove_adjust over the model's entry
     * catalogs (made on bcm_adjustmange), which refuses a step before a search and puts both adjustments under the catalog picked.
     */
    @Test
    public void moveFromTheListPutsTheAdjustmentsUnderTheCatalog() throws java.io.IOException {
        host.run("use bcm_apphome", "open bcm_adjustmange KEY_MODEL_ID=" + adjust.getLong("model_id"), "node templatecatalog 分录分类", "click btn_addnew",
                "set number AC01", "set name Reclass", "op save", "close", "close");
        long catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "AC01").toArray()).getLong("id");
        licensedListClick("btn_move", "[tip] 请选择要移动的模板记录。");
        kd.bos.form.AbstractFormView move = host.run("use bcm_templatemove_adjust", "click searchnext");
        assertEquals(host.printed(), "bcm_templatemove_adjust [[tip] 请先输入需要搜索的内容后按回车键。]", move.getFormId() + " " + move.getMessages());
        host.run("node templatecatalog " + catalog, "click bar_add");
        assertEquals(host.printed(), "[" + catalog + ", " + catalog + "]", QueryServiceHelper.query("bcm_rptadjust", "catalog", null).stream()
                .map(row -> row.getLong("catalog")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /** The entry page's split screen (btn_spiltscrean -> bcm_adjust_container) shows the adjustment; a second open is refused while it is shown. */
    @Test
    public void splitScreenShowsTheAdjustmentOnce() {
        IFormView entry = openEntry();
        IFormView container = host.run("item toolbarap btn_spiltscrean", "use bcm_adjust_container", "print");
        assertEquals(host.printed(), "bcm_adjust_container", container.getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.printed().contains("control Label[labelap] text=编码|ADJ-001 ； 名称|Imported"));
        host.run("use " + entry.getPageId(), "item toolbarap btn_spiltscrean");
        assertTrue(host.printed(), ((kd.bos.form.AbstractFormView) entry).getMessages().contains("[tip] 分屏模式已经开启，请勿重复打开。"));
    }

    /**
     * The split screen's add-entry (bcm_adjust_container's btn_addentry, through AdjustWSMsgProcessService) with the app home's
     * socket page open: with nothing typed in the bottom report it is refused (没有填写任何值。); with 300 at 1001 and -300 at
     * 1002 of the template BS01 picked in the split screen's tree, the values come to the entry page as two rows of manual
     * entries, which its save keeps with the adjustment.
     */
    @Test
    public void splitScreenAddsTheBottomReportsValuesAsEntries() {
        long template = entryTemplate(adjust.getLong("model_id"));
        host.run("use bcm_apphome", "open bcm_apphome_websocket");
        IFormView entry = openEntry();
        host.run("item toolbarap btn_spiltscrean", "node treeview_template " + template);
        IFormView container = host.run("use bcm_adjust_container", "item toolbarap btn_addentry");
        assertTrue(host.printed(), ((kd.bos.form.AbstractFormView) container).getMessages().contains("[tip] 没有填写任何值。"));
        host.run("use " + entry.getPageId(), "spread adjustreport selectedSpread sel=1,1", "use " + entry.getPageCache().get("spiltscrean_pageId"),
                "spread report updateCellValue cell=1,1,300", "spread report updateCellValue cell=2,1,-300", "use bcm_adjust_container", "item toolbarap btn_addentry",
                "use " + entry.getPageId(), "item toolbarap btn_save", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "account.number, debit, description",
                new QFilter("adjust", "=", adjust.getPkValue()).and("description", "=", "手工分录").toArray(), "account.number")) {
            rows.add(row.getString("account.number") + " " + row.getBigDecimal("debit").stripTrailingZeros().toPlainString());
        }
        assertEquals(host.printed(), "[1001 300, 1002 -300]", rows.toString());
    }

    /** A socket message as the adjustment pages build it (a zoom sent to the bottom report) is read back; one also carrying a URI is refused. */
    @Test
    public void socketMessageIsReadOnlyWithTheClassesAMessageHolds() {
        kd.fi.bcm.business.websocket.BcmWebSocketCommand message = kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor.createBcmWebSocketCommand("bcm_adjustoffset_bottom",
                "bcm_adjustoffset_bottom", "page", "page", new kd.fi.bcm.formplugin.pageinteraction.CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", java.math.BigDecimal.ONE));
        kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor.dealProducerWSOrder(message);
        assertEquals("page", kd.fi.bcm.business.websocket.BcmWebSocketCommand.deSerializedBytes(message.toByteSerialized()).getConsumer().getPageId());
        message.addCommandTag(java.net.URI.create("http://localhost/"));
        assertNull(kd.fi.bcm.business.websocket.BcmWebSocketCommand.deSerializedBytes(message.toByteSerialized()));
    }

    /**
     * The report template BS01 saved by dimension on the template list's sheet editor (MRpt, FY2026, M_M01 on its page; hidden
     * members EC, IRpt, the entry audit trail AJ01, ICNone, Actual, PRCGAAP, DataType; rows 1001 and 1002, column CT01) and
     * assigned to E01 on the list's distribution page; its id.
     */
    private long entryTemplate(long modelId) {
        String sheet = "{\"sheets\":{\"Entries\":{\"name\":\"Entries\",\"rowCount\":20,\"columnCount\":10}}}";
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "item toolbarap btn_addcustomtemplate", "set number BS01", "set name Entries", "set issavebydim true", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting",
                "custom pagepanel drop [\"pagepanel\",\"bcm_entitymembertree!entity!viewpanel\"]");
        String[][] pages = {{"bcm_scenemembertree!scenario", "MRpt"}, {"bcm_fymembertree!year", "FY2026"}, {"bcm_periodmembertree!period", "M_M01"}};
        for (String[] page : pages) {
            host.run("custom pagepanel drop [\"pagepanel\",\"" + page[0] + "!viewpanel\"]", "click " + page[0] + "!pagepanel",
                    "node membertreeap " + memberId(modelId, page[0].split("!")[0], page[1]), "click addoneb", "click btnok", "use bcm_template_dimsetting");
        }
        String[][] hidden = {{"currency!currency", "EC"}, {"process!process", "IRpt"}, {"audittrial!audittrail", "AJ01"}, {"ic!internalcompany", "ICNone"},
                {"datasort!datasort", "Actual"}, {"rule!multigaap", "PRCGAAP"}, {"userdefined!datatype", "DataType"}};
        for (String[] pick : hidden) {
            kd.bos.form.AbstractFormView picker = host.run("f7 bcm_" + pick[0].replace("!", "membertree!") + "!viewpanel");
            host.run("bcm_ltreerlist".equals(picker.getFormId()) ? "select 2" : "row treeentryentity " + ReportPageJobTest.row(picker, pick[1]), "click btnok",
                    "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting", "set area A1:B3",
                "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate");
        String[][] headers = {{"1", "0", "1001"}, {"2", "0", "1002"}, {"0", "1", "CT01"}};
        for (String[] header : headers) {
            kd.bos.form.AbstractFormView picker = host.run("spread template_spread f7Click r=" + header[0] + " c=" + header[1]);
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, header[2]), "click btnok", "use bcm_multiviewtemplate");
        }
        host.run("tab tab_view tab_style", "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close");
        long template = memberId(modelId, "bcm_templateentity", "BS01");
        host.run("use bcm_templatelist", "select 0", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + memberId(modelId, "bcm_entitymembertree", "E01"), "click addoneb", "click btnok", "use bcm_template_distribution",
                "row dentity 0", "node temcatalogtree " + template, "item toolbarap btn_distribute", "close", "close");
        return template;
    }

    private static long memberId(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }

    /** An adjustment saved on its entry page but not submitted cannot be audited: the page shows the refusal and the stored status stays saved. */
    @Test
    public void auditOfAnUnsubmittedAdjustmentIsRefused() {
        IFormView page = openEntry();
        host.run("item toolbarap btn_save", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}",
                "use bcm_adjustoffset_entry", "item toolbarap btn_audit");
        assertTrue(host.printed(), ((kd.bos.form.AbstractFormView) page).getMessages().contains("[error] RptAdjustOffsetPlugin: KDBizException: 审核失败：\n分录ADJ-001状态为“已保存”，不能审核。"));
        assertEquals("B", QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", adjust.getPkValue()).toArray()).getString("status"));
    }

    /** Copy on the entry page makes a temporarily saved copy of the stored adjustment with its entry rows. */
    @Test
    public void copyOnTheEntryPageCopiesTheAdjustmentWithItsRows() {
        openEntry();
        host.run("item toolbarap btn_copy", "print");
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "id, status, number", new QFilter("id", "!=", adjust.getPkValue()).toArray());
        assertEquals(host.printed(), "A", copy.getString("status"));
        assertEquals(host.printed(), 2, QueryServiceHelper.query("bcm_rptadjustdata", "debit", new QFilter("adjust", "=", copy.get("id")).toArray()).size());
    }

    /** The entry page's linkage repeat check (btn_checkTarLinkRepeat) names the adjustment whose two linkage rows come from one source row. */
    @Test
    public void linkageRepeatCheckOnTheEntryPageNamesTheAdjustment() {
        // two linkage rows of the adjustment itself, stored here: the list's make linkage (AdjustCreateLinkageOperation, LinkageMappingService.rebuildLinkage)
        // puts the linkage rows it makes into a linkage adjustment of their own, never into the source adjustment whose page runs this check
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("adjust", adjust.getPkValue());
            row.set("linksource", 500L);
            row.set("dseq", String.valueOf(seq));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        IFormView page = openEntry();
        host.run("item toolbarap btn_checkTarLinkRepeat", "print");
        assertTrue(host.printed(), host.printed().contains("分录ADJ-001的第1,2行联动目标重复。"));
    }

    /**
     * The entry sheet's shortcut showVervsionView opens the version view (bcm_version_view), whose query shows the name of
     * the instance and the manifest of the jar on the class path whose name is given, with the jar's path; no message for a jar
     * that neither it nor the platform's service finds.
     */
    @Test
    public void versionViewFromTheEntrySheetShowsTheJarsManifest() {
        openEntry();
        IFormView view = host.run("spread adjustreport invokePluginMethod invokemethod=showVervsionView", "use bcm_version_view");
        assertEquals(host.printed(), "bcm_version_view", view.getFormShowParameter().getFormId());
        String jar = null;
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            jar = jar == null && entry.endsWith(".jar") ? entry : jar;
        }
        String name = new java.io.File(jar).getName();
        host.run("set jarname " + name.substring(0, name.length() - ".jar".length()), "item toolbarap query");
        String version = (String) view.getModel().getValue("version");
        assertTrue(version, version.startsWith(kd.bos.instance.Instance.getAppName() + ":\nManifest-Version:"));
        assertTrue(version, version.endsWith("p:" + jar + "<br>"));
        host.run("set jarname nosuchjar", "item toolbarap query"); // found neither on the page's class path nor by the platform's service
        assertEquals(host.printed(), "no message", view.getModel().getValue("version"));
        assertEquals(host.printed(), "[]", JobHost.errors(view).toString());
    }

    /** An elimination written to the cube (AdjustCheckServiceHelper.doSysToMdd, as the check run calls it) lands in its row's cell once, however often it is written. */
    @Test
    public void eliminationRowsAreWrittenToTheirCubeCellOnce() {
        long modelId = adjust.getLong("model_id");
        for (int written = 0; written < 2; written++) {
            kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper.doSysToMdd(modelId, adjust.getLong("scenario_id"), adjust.getLong("year_id"), adjust.getLong("period_id"),
                    java.util.Collections.singletonList(adjust.getLong("id")), true);
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Entity", "Account", "Process", "Year");
        select.addMeasures("FMONEY");
        select.addFilter("Process", new String[] {"ADJ"});
        java.util.Map<String, Object> cells = kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, "M001");
        assertEquals(cells.toString(), "{E01|1002|ADJ|FY2026=-10, E01|1001|ADJ|FY2026=10}", cells.toString());
    }
    /**
     * The licensed entry list's row double-click (RptAdjustdListPlugin behind its check: the launcher refuses the list, so its plug-in runs
     * on the app home's page given the list's parameters) opens the stored adjustment on its type's draft page (bcm_rptadjustdraft_adjust),
     * under its own id, which refuses a group whose debit and credit differ and saves the changed amounts to the stored rows; the elimination and report
     * lists' double-click open it on their draft pages (bcm_rptadjustdraft_offset, bcm_rptadjustdraft_merge).
     */
    @Test
    public void draftPageFromTheListsRowDoubleClickSavesAChangedAmount() {
        IFormView home = host.current();
        home.getFormShowParameter().setCustomParam("opentype", "adjust");
        home.getPageCache().put("KEY_MODEL_ID", String.valueOf(adjust.getLong("model_id")));
        home.getModel().setValue("model", adjust.getDynamicObject("model"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin list = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        list.setView(home);
        list.listRowDoubleClick(new kd.bos.list.events.ListRowClickEvent(home, new kd.bos.entity.datamodel.ListSelectedRow(adjust.getPkValue()), null));
        kd.bos.form.AbstractFormView draft = host.run("use bcm_rptadjustdraft_adjust");
        assertEquals(host.printed(), "[]", JobHost.errors(draft).toString());
        // the page id names the stored adjustment, as the linkage page's view of its source page (actionViewSourcePage) looks it up
        assertTrue(draft.getPageId(), draft.getPageId().endsWith("-" + adjust.getPkValue() + "source"));
        String save = "spread adjustreport invokePluginMethod invokemethod=actionSave data={}";
        host.run("spread adjustreport updateCellValue cell=1,13,25", "item toolbarap btn_save", "use " + draft.getPageId(), save); // row 1's debit
        assertTrue(host.printed(), draft.getMessages().contains("[tip] 第2,3行分录借贷不平衡（G1）：借方合计25，贷方合计10。"));
        host.run("use " + draft.getPageId(), "spread adjustreport updateCellValue cell=2,14,25", "item toolbarap btn_save", "use " + draft.getPageId(), save); // row 2's credit
        assertTrue(host.printed(), draft.getMessages().contains("[success] 已保存成功。"));
        // the stored adjustment's two rows carry the new amounts; no other adjustment was made
        assertEquals(host.printed(), "[bcm_rptadjustdata[" + adjust.getPkValue() + ", 25, 0], bcm_rptadjustdata[" + adjust.getPkValue() + ", 0, 25]]",
                QueryServiceHelper.query("bcm_rptadjustdata", "adjust, debit, credit", null).toString());
        // the elimination and report lists' double-click open the offset and merge draft pages on the stored adjustment
        for (String[] type : new String[][] {{"elim", "bcm_rptadjustdraft_offset"}, {"rpt", "bcm_rptadjustdraft_merge"}}) {
            home.getFormShowParameter().setCustomParam("opentype", type[0]);
            list.listRowDoubleClick(new kd.bos.list.events.ListRowClickEvent(home, new kd.bos.entity.datamodel.ListSelectedRow(adjust.getPkValue()), null));
            kd.bos.form.AbstractFormView page = host.run("use " + type[1]);
            assertEquals(host.printed(), type[1] + " ADJ-001 []", page.getFormId() + " " + page.getModel().getValue("number") + " " + JobHost.errors(page));
        }
    }

    /**
     * The licensed entry list's adjustcvtsetting (behind its check) opens the multi-currency setting bcm_adjustcvtsetting on the
     * user's model: two rows, E01 and its currency CNY picked on their member pickers and the root Entity with CNY, saved
     * (保存成功。) as the model's settings with their members; a cancel with a change unsaved asks first.
     */
    @Test
    public void multiCurrencySettingFromTheListIsSavedWithItsMembers() {
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + adjust.getLong("model_id"), "set scenario "
                + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"), "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "adjustcvtsetting", "adjustcvtsetting"));
        kd.bos.form.AbstractFormView page = host.run("use bcm_adjustcvtsetting");
        assertEquals(host.printed(), "bcm_adjustcvtsetting", page.getFormId());
        long cny = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id");
        String[] orgs = {adjust.getString("entity_id"), QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "Entity").toArray()).getString("id")};
        for (int row = 0; row < 2; row++) {
            host.run("use bcm_adjustcvtsetting", "newrow entryentity", "row entryentity " + row, "click entitytxt", "node membertreeap " + orgs[row], "click addoneb",
                    "click btnok", "use bcm_adjustcvtsetting", "click currencytxt", "node membertreeap " + cny, "click addoneb", "click btnok");
        }
        host.run("use bcm_adjustcvtsetting", "item toolbarap btn_cancel");
        assertEquals(host.printed(), 1, page.getPendingConfirms().size());
        host.run("confirm no", "use bcm_adjustcvtsetting", "item toolbarap btn_save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.append(row.getString("entitytxt")).append(' ').append(row.getString("currencytxt")).append("; ");
        }
        assertEquals(host.printed(), "Org1 人民币; 组织 人民币; ", rows.toString());
        assertEquals(host.printed(), "[Entity, Currency, Entity, Currency]", QueryServiceHelper.query("bcm_entrycvtcurrency", "entryentity.dimensionnum", null).stream()
                .map(row -> row.getString("entryentity.dimensionnum")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The licensed entry list's btn_copyfrom (behind its check) on M_M02 and the adjustment's organisation opens the copy page
     * bcm_reportadjustcopyfrom over the adjustments' list: a copy with none picked is refused; ADJ-001 picked is copied into M_M02.
     */
    @Test
    public void copyPageFromTheListCopiesThePickedAdjustmentIntoTheListsPeriod() {
        long february = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("number", "=", "M_M02").toArray()).getLong("id");
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + adjust.getLong("model_id"), "set scenario "
                + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + february, "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        kd.bos.form.control.TreeView orgTree = new kd.bos.form.control.TreeView(); // the licensed list's tree, which the platform's list lacks
        orgTree.setKey("treeview_entity");
        plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(orgTree, "", adjust.getString("entity_id")));
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_copyfrom", "btn_copyfrom"));
        kd.bos.form.AbstractFormView copy = host.run("use bcm_reportadjustcopyfrom", "click btn_copy");
        assertEquals(host.printed(), "bcm_reportadjustcopyfrom [[tip] 请至少选择一行数据进行操作。]", copy.getFormId() + " " + copy.getMessages().subList(1, 2));
        host.run("use bcm_rptadjust_list", "select 0", "use bcm_reportadjustcopyfrom", "click btn_copy");
        kd.bos.threads.ThreadPool.awaitAll();
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("period", "=", february).toArray()).size());
    }

    /**
     * The licensed entry list's btn_sharefromother (behind its check) on E02, imported into a second legal view VM01 (the organisation import
     * gives it its base member; the model given an exchange change type CT09), opens bcm_sharefromother over the adjustments' list: a share
     * with none picked is refused; ADJ-001 of E01 picked there is shared to E02 as a new adjustment placed at E02: its header's
     * organisation and its rows' organisation, merge and cube organisation E02, in its source's status (they stayed at E01, temporarily saved).
     */
    @Test
    public void shareFromOtherOrganisationsSharesThePickedAdjustment() throws java.io.IOException {
        kd.bos.form.AbstractFormView share = shareToE02("CNY");
        assertTrue(host.printed(), share.getFormId().equals("bcm_sharefromother") && share.getMessages().contains("[tip] 请选择要操作的调整抵销分录"));
        assertEquals(host.printed(), "[E02 E02 " + adjust.getString("status") + "]", QueryServiceHelper.query("bcm_rptadjust", "entity.number, belongorg.number, status",
                new QFilter("entity.number", "=", "E02").toArray()).stream().map(row -> row.getString("entity.number") + " " + row.getString("belongorg.number") + " "
                + row.getString("status")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(host.printed(), "[E02 E02 E02 CNY 0 0 10, E02 E02 E02 CNY 0 0 0]", rowsMadeAtE02());
    }

    /**
     * Shared to E02 of VM01 in USD, ADJ-001's rows are converted from E01's CNY at the period-end rate of the rate page's plan RP01
     * (CNY->USD 0.5): in USD at the rate, debit 5, the source's 10 kept before conversion (they stayed in CNY at 10, unconverted).
     */
    @Test
    public void shareToAnOrganisationOfAnotherCurrencyConvertsItsRows() throws java.io.IOException {
        usdAtHalfACny();
        shareToE02("USD");
        assertEquals(host.printed(), "[E02 E02 E02 USD 0.5 10 5, E02 E02 E02 USD 0.5 0 0]", rowsMadeAtE02());
    }

    /**
     * ADJ-001's Bank row typed on its entry page at E05, made in USD below E01 (the adjustment's merge node), saved, submitted and audited,
     * then shared to E02 in USD: E01's Cash row goes to E02 at 0.5 (debit 5), E05's stays in USD at 1 (credit 10), and the group, balanced
     * before conversion, is closed by a rate difference row (entryrowtype 1) of CT09, the change type handed on: debit 5, its sum 5 in its
     * account's direction, as the converted rows' sums (it was -5).
     */
    @Test
    public void shareLeavingAGroupUnbalancedClosesItWithARateDifferenceRow() throws java.io.IOException {
        usdAtHalfACny();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E05", "set name Org5", "set currency 2", "op save", "close", "close");
        openEntry();
        host.run("spread adjustreport updateCellValue cell=2,3,E05", "item toolbarap btn_save", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}",
                "use bcm_adjustoffset_entry", "item toolbarap btn_submit", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}",
                "use bcm_adjustoffset_entry", "item toolbarap btn_audit");
        shareToE02("USD");
        assertEquals(host.printed(), "[E02 E02 E02 USD 0.5 10 5, E05 E02 E05 USD 1 0 0, E05 E02 E05 USD 0 0 5]", rowsMadeAtE02());
        DynamicObject difference = QueryServiceHelper.queryOne("bcm_rptadjustdata", "changetype.number, entryrowtype, credit, summoney",
                new QFilter("adjust.entity.number", "=", "E02").and("entryrowtype", "=", "1").toArray());
        assertEquals(host.printed(), "CT09 1 0 5", difference.getString("changetype.number") + " " + difference.getString("entryrowtype") + " "
                + amount(difference, "credit") + " " + amount(difference, "summoney"));
    }

    /**
     * ADJ-001 shared to E02 and then copied on the copy page (bcm_reportadjustcopyfrom, btn_copy) into M_M02: the copy holds none of
     * its source's shares (it held ADJ-001's share row and allshareorg E02).
     */
    @Test
    public void copyOfASharedAdjustmentHoldsNoneOfItsShares() throws java.io.IOException {
        shareToE02("CNY");
        long february = AdjustJobTest.memberId(new QFilter("model", "=", adjust.getLong("model_id")), "bcm_periodmembertree", "M_M02");
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "open bcm_reportadjustcopyfrom KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\" bcm_fymembertree="
                + adjust.getLong("year_id") + " bcm_scenemember=" + adjust.getLong("scenario_id") + " bcm_periodmembertree=" + february + " bcm_entitymembertree=\""
                + adjust.getLong("entity_id") + "\"", "use bcm_rptadjust_list");
        java.util.List<String> numbers = ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(kd.bos.entity.datamodel.ListSelectedRow::getNumber).collect(java.util.stream.Collectors.toList());
        host.run("select " + numbers.indexOf("ADJ-001"), "use bcm_reportadjustcopyfrom", "click btn_copy");
        kd.bos.threads.ThreadPool.awaitAll();
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("period", "=", february).toArray()).get("id"), "bcm_rptadjust");
        assertEquals(host.printed(), "0 null", copy.getDynamicObjectCollection("shareentry").size() + " " + copy.getString("allshareorg"));
    }

    /**
     * ADJ-001 shared to E02 in USD with no CNY->USD rate kept: no copy is made, and the share's progress record counts the adjustment as
     * failed, with the failure's message (it counted no failure: errorcount 0, status 1, successful).
     */
    @Test
    public void shareThatFailsCountsItsAdjustmentAsFailed() throws java.io.IOException {
        usdInTheModel();
        shareToE02("USD");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_adjustprogressentity", "count, errorcount, status, failedlog", new QFilter("operationtype", "=",
                kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.SHAREOPERATION.getValue()).toArray());
        assertEquals(host.printed(), "1 1 2 CNY到USD的汇率未设置。", record.getInt("count") + " " + record.getInt("errorcount") + " " + record.getString("status").trim()
                + " " + record.getString("failedlog"));
        assertEquals(host.printed(), "[]", rowsMadeAtE02());
    }

    /**
     * ADJ-001, audited on its entry page, shared from there to E05 in USD (no CNY->USD rate kept) and E06 in CNY, picked in that order:
     * both are tried, E06 gets its copy, which ADJ-001's share entry names, and the record counts one success and one failure (the failure
     * at E05 ended the share: no copy at E06, errorcount 2, the share entry empty).
     */
    @Test
    public void shareGoesOnPastAnOrganisationWhereItFails() {
        usdInTheModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E05", "set name Org5", "set currency 2", "op save", "close", "item toolbarap baritemaddsub", "set number E06",
                "set name Org6", "set currency 1", "op save", "close", "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number CT09", "set name Exchange", "set isexchange true", "op save", "close", "close");
        openEntry();
        QFilter ofModel = new QFilter("model", "=", adjust.getLong("model_id"));
        host.run("item toolbarap btn_submit", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}",
                "use bcm_adjustoffset_entry", "item toolbarap btn_audit", "use bcm_adjustoffset_entry", "item toolbarap btn_sharesetting",
                "node membertreeap " + AdjustJobTest.memberId(ofModel, "bcm_entitymembertree", "E05"), "click addoneb",
                "node membertreeap " + AdjustJobTest.memberId(ofModel, "bcm_entitymembertree", "E06"), "click addoneb", "click btn_createnew");
        kd.bos.threads.ThreadPool.awaitAll();
        DynamicObject record = QueryServiceHelper.queryOne("bcm_adjustprogressentity", "count, successcount, errorcount", new QFilter("operationtype", "=",
                kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.SHAREOPERATION.getValue()).toArray());
        assertEquals(host.printed(), "2 1 1", record.getInt("count") + " " + record.getInt("successcount") + " " + record.getInt("errorcount"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(adjust.getPkValue(), "bcm_rptadjust");
        assertEquals(host.printed(), "[E06 E06] E06", source.getDynamicObjectCollection("shareentry").stream().map(share -> share.getDynamicObject("shareorg").getString("number")
                + " " + share.getDynamicObject("shareadjust").getDynamicObject("entity").getString("number")).collect(java.util.stream.Collectors.toList()) + " " + source.getString("allshareorg"));
    }

    /**
     * After a share page and a copy page (bcm_reportadjustcopyfrom) were closed, a second share page's list is its own: ADJ-001 picked
     * there is shared to E02 with cover, a new copy in place of the first (the closed copy page's list stayed open and took the pick: the
     * share page refused, 请选择要操作的调整抵销分录, and the first copy stayed).
     */
    @Test
    public void secondSharePageSharesTheAdjustmentPickedInItsOwnList() throws java.io.IOException {
        shareToE02("CNY");
        long first = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("entity.number", "=", "E02").toArray()).getLong("id");
        String dims = " bcm_fymembertree=" + adjust.getLong("year_id") + " bcm_scenemember=" + adjust.getLong("scenario_id") + " bcm_periodmembertree=" + adjust.getLong("period_id");
        String e02 = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "E02").toArray()).getString("id");
        host.run("use bcm_apphome", "open bcm_reportadjustcopyfrom KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"" + dims + " bcm_entitymembertree=\""
                + adjust.getLong("entity_id") + "\"", "use bcm_reportadjustcopyfrom", "close");
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "open bcm_sharefromother KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"" + dims
                + " bcm_entitymembertree=\"" + e02 + "\" selectorgid=\"" + e02 + "\"", "use bcm_rptadjust_list", "set scenario " + adjust.getLong("scenario_id"),
                "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"));
        java.util.List<String> numbers = ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(kd.bos.entity.datamodel.ListSelectedRow::getNumber).collect(java.util.stream.Collectors.toList());
        kd.bos.form.AbstractFormView share = host.run("select " + numbers.indexOf("ADJ-001"), "use bcm_sharefromother", "click btn_covernew");
        kd.bos.threads.ThreadPool.awaitAll();
        assertEquals(host.printed(), "[]", share.getMessages().stream().filter(message -> message.startsWith("[tip]")).collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(host.printed(), first != QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter("entity.number", "=", "E02").toArray()).getLong("id"));
    }

    /** USD brought into the model on the dimension manager. */
    private void usdInTheModel() {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 1", "click btnok", "close", "close");
    }

    /** USD brought into the model and the rate page's plan RP01 with CNY->USD 0.5 in ADJ-001's scenario, year and period. */
    private void usdAtHalfACny() {
        long modelId = adjust.getLong("model_id");
        QFilter ofModel = new QFilter("model", "=", modelId);
        usdInTheModel();
        host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set number RP01", "set name Plan1", "op save", "close");
        host.run("node treeviewap " + AdjustJobTest.memberId(ofModel, "bcm_entitymembertree", "RP01"), "f7 scenario " + adjust.getLong("scenario_id"),
                "f7 year " + adjust.getLong("year_id"), "f7 period " + adjust.getLong("period_id"), "item toolbarap_entryentity bar_addrow",
                "f7 source " + AdjustJobTest.memberId(ofModel, "bcm_currencymembertree", "CNY") + " 0",
                "set target " + AdjustJobTest.memberId(ofModel, "bcm_currencymembertree", "USD") + " 0", "set periodend 0.5 0", "item toolbarap save", "close");
    }

    /**
     * The skip-level copy (bcm_reportadjustcopyfrom, opened as the licensed list's btn_copyfrom opens it on E02, made in VE01 in CNY,
     * and M_M02; btn_skiporgcopy) places ADJ-001's copy at E02 in M_M02: its header's organisation, its rows' organisation, merge and
     * cube organisation (they stayed at E01).
     */
    @Test
    public void skipLevelCopyIsPlacedAtTheOrganisationInThePeriodNamed() {
        long modelId = adjust.getLong("model_id");
        long february = AdjustJobTest.memberId(new QFilter("model", "=", modelId), "bcm_periodmembertree", "M_M02");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E02", "set name Org2", "set currency 1", "op save", "close", "close");
        host.run("open bcm_reportadjustcopyfrom KEY_MODEL_ID=\"" + modelId + "\" bcm_fymembertree=" + adjust.getLong("year_id") + " bcm_scenemember="
                + adjust.getLong("scenario_id") + " bcm_periodmembertree=" + february + " bcm_entitymembertree=\"" + AdjustJobTest.memberId(new QFilter("model", "=", modelId), "bcm_entitymembertree", "E02") + "\"",
                "use bcm_rptadjust_list", "select 0", "use bcm_reportadjustcopyfrom", "click btn_skiporgcopy");
        kd.bos.threads.ThreadPool.awaitAll();
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "entity.number, belongorg.number, period", new QFilter("entity.number", "=", "E02").toArray());
        assertEquals(host.printed(), "E02 E02 " + february, copy.getString("entity.number") + " " + copy.getString("belongorg.number") + " " + copy.getLong("period"));
        assertEquals(host.printed(), "[E02 E02 E02 CNY 0 0 10, E02 E02 E02 CNY 0 0 0]", rowsMadeAtE02());
    }

    /**
     * E02 in the currency given, imported into a second legal view VM01 (the model given an exchange change type CT09), and the licensed
     * entry list's btn_sharefromother (behind its check) on it: the share page's btn_createnew clicked with no adjustment picked (the page
     * handed back), then with ADJ-001 picked.
     */
    private kd.bos.form.AbstractFormView shareToE02(String currency) throws java.io.IOException {
        java.io.File orgs = JobHost.workbook(folder.newFile("orgs.xlsx"), new String[][] {{"x # bcm_entitymemberimp # bcm"}, {""},
                {"dimension.number", "cslscheme.number", "currency.number", "storagetype", "parent.number", "number", "name", "isindependentorg", "isinnerorg"},
                {"Dimension", "Scheme", "Currency", "Storage type", "Parent", "Number", "Name", "Independent", "Inner"},
                {"Entity", "VM01", currency, "2", "Entity", "E02", "Org2", "true", "true"}});
        host.run("use bcm_apphome", "open bcm_cslscheme model=" + adjust.getLong("model_id") + " isScheme=true", "set number VM01", "set name VM01", "set islegalorgview true", "op save", "close",
                "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + adjust.getLong("model_id") + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number CT09", "set name Exchange", "set isexchange true", "op save", "close", "node treeviewap 组织(E)", "node cslschemetree VM01",
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + orgs, "click btnok", "close", "close", "close");
        String target = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "E02").toArray()).getString("id");
        kd.bos.form.AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + adjust.getLong("model_id"), "set scenario "
                + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period " + adjust.getLong("period_id"), "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        kd.bos.form.control.TreeView orgTree = new kd.bos.form.control.TreeView(); // the licensed list's tree, which the platform's list lacks
        orgTree.setKey("treeview_entity");
        plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(orgTree, "", target));
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_sharefromother", "btn_sharefromother"));
        kd.bos.form.AbstractFormView share = host.run("use bcm_sharefromother", "click btn_createnew");
        host.run("use bcm_rptadjust_list", "set scenario " + adjust.getLong("scenario_id"), "set year " + adjust.getLong("year_id"), "set period "
                + adjust.getLong("period_id"), "select 0", "use bcm_sharefromother", "click btn_createnew");
        kd.bos.threads.ThreadPool.awaitAll();
        return share;
    }

    /** Each row of the adjustment made at E02 (shared or copied there), in its order: its organisation, merge, cube organisation, currency, rate, debit before conversion and debit. */
    private static String rowsMadeAtE02() {
        return QueryServiceHelper.query("bcm_rptadjustdata", "entity.number, merge.number, olaporg, currency.number, rate, cvtbeforedebit, debit",
                new QFilter("adjust.entity.number", "=", "E02").toArray(), "dseq").stream().map(row -> row.getString("entity.number") + " " + row.getString("merge.number")
                + " " + row.getString("olaporg") + " " + row.getString("currency.number") + " " + amount(row, "rate") + " " + amount(row, "cvtbeforedebit") + " "
                + amount(row, "debit")).collect(java.util.stream.Collectors.toList()).toString();
    }

    private static String amount(DynamicObject row, String field) {
        return row.getBigDecimal(field) == null ? "null" : row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
