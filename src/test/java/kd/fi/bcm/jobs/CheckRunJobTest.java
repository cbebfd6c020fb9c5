package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The reconciliation run from the check main page (CheckMainPagePlugin, its task ActionCheckTask): a template made
 * through the template pages, assigned to a merge node, checked against the cube for the node's organisations.
 */
public class CheckRunJobTest {
    private final JobHost host = new JobHost().signIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * E01's receivable from E02 (100) and E02's payable to E01 (80) become a check record of each side; before the
     * template is assigned, the run names the merge node that has none.
     */
    @Test
    public void checkRunMakesARecordOfEachPairFromTheCube() throws IOException {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        template(modelId, null);
        checkOn(modelId, merge);
        assertTrue(String.valueOf(host.messages()), host.messages().get(host.messages().size() - 1)
                .endsWith("如下组织没有分配已启用且适用当前有效期间的对账模板：P01\n"));

        assign(merge);
        cells(modelId);
        AbstractFormView page = host.run("use bcm_checkmainpage", "item toolbarap btn_check", "print");
        assertEquals("[message] 对账任务已执行完成。", page.getMessages().get(page.getMessages().size() - 1));
        assertTrue(host.printed(), host.printed().contains("BillList[billlistap] bcm_checkrecord, 2 rows shown of 2"));
        List<String> records = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("bcm_checkrecord", "number, entity.number, myecmoney, opecmoney, cvtdifmoney, status",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            records.add(record.getString("number") + " " + record.getString("entity.number") + " " + record.getBigDecimal("myecmoney").intValue() + "/"
                    + record.getBigDecimal("opecmoney").intValue() + "=" + record.getBigDecimal("cvtdifmoney").intValue() + " " + record.getString("status"));
        }
        assertEquals("[CT01_E01_E02 P01 100/80=20 1, CT01_E02_E01 P01 -80/-100=20 1]", records.toString());
        DynamicObject row = QueryServiceHelper.queryOne("bcm_checkrecord", "entryentity.entryorg.number, entryentity.entrycompany.number, "
                + "entryentity.entrydebitaccout.number, entryentity.entrydebit", new QFilter("number", "=", "CT01_E01_E02").toArray());
        assertEquals("E01 E02 1122 100", row.getString("entryentity.entryorg.number") + " " + row.getString("entryentity.entrycompany.number") + " "
                + row.getString("entryentity.entrydebitaccout.number") + " " + row.getBigDecimal("entryentity.entrydebit").intValue());
    }

    /**
     * The check main page's summary report (sum_report -> bcm_checksumreport, shown in the check-and-adjust report type) of the template's
     * records: refused without a period, then a row for each pair of organisations and its sums in the sheet it fills; then the records'
     * notice and the detail report's check context.
     */
    @Test
    public void summaryReportShowsEachPairOfTheTemplate() throws IOException {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        template(modelId, null);
        assign(merge);
        cells(modelId);
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM022", "set name Eliminate",
                "set config \"1\"", "op save", "close");
        checkOn(modelId, merge, "2", "btn_checkandadjust");
        AbstractFormView page = host.run("use bcm_checkmainpage", "set checktmp \"" + idOf("bcm_checktmpl", modelId, "CT01") + "\"", "set period null",
                "item toolbarap sum_report");
        assertEquals("[tip] 请输入“期间”。", page.getMessages().get(page.getMessages().size() - 1));
        AbstractFormView sum = host.run("f7 period " + idOf("bcm_periodmembertree", modelId, "M_M01"), "item toolbarap sum_report",
                "spread report selectedSpread sel=1,1", "print");
        assertEquals("bcm_checksumreport", sum.getFormId());
        // E01 against E02: the pair's row, its own amounts (E01's receivable 100, E02's payable 80), then its sum of 100 against 80
        assertTrue(host.printed(), host.printed().contains("{r=1, c=4, v=E01|E01}, {r=1, c=5, v=1122|Receivable}, {r=1, c=6, v=100}, {r=1, c=7, v=0}, "
                + "{r=1, c=8, v=E02|E02}, {r=1, c=9, v=2202|Payable}, {r=1, c=10, v=80}"));
        assertTrue(host.printed(), host.printed().contains("{r=2, c=6, v=100}, {r=2, c=7, v=0}, {r=2, c=10, v=80}"));
        // the notice of both records (btn_smartnotice -> bcm_checksmartnotice): no side chosen is refused, the notice left open to
        // correct; no report of E01 or E02 is kept, and the notice sent closes
        AbstractFormView notice = host.run("close", "use bcm_checkmainpage", "select 0 1", "item toolbarap btn_smartnotice", "set issendmy false",
                "set issendop false", "click btnok");
        assertEquals(host.printed(), "bcm_checksmartnotice [error] 至少选择其中一方发送通知。 false", notice.getFormId() + " " + notice.getMessages().get(0)
                + " " + notice.isClosed());
        host.run("set issendmy true", "click btnok");
        assertTrue(host.printed(), page.getMessages().contains("[message] 对账通知发送结果 / 暂无可通知对象。") && notice.isClosed());
        // the detail report's context view (its sheet's shortcut showCheckContext -> bcm_checkcontext_view) shows the check context of P01
        AbstractFormView context = host.run("use bcm_checkmainpage", "select 0", "item toolbarap detail_report",
                "spread report invokePluginMethod invokemethod=showCheckContext", "print");
        assertEquals("bcm_checkcontext_view", context.getFormId());
        assertTrue(host.printed(), host.printed().contains("\"entity\":{\n\t\t\t\"p1\":" + merge + ",\n\t\t\t\"p2\":\"P01\""));
    }

    /**
     * The template list's move (btn_move -> bcm_checktmplmove) refuses the tree's root and moves CT01 under the catalog picked.
     */
    @Test
    public void templateMovesUnderTheCatalogPicked() throws IOException {
        long modelId = modelWithMonths(host);
        template(modelId, null);
        AbstractFormView move = host.run("use bcm_apphome", "open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "select 0",
                "item toolbarap btn_move", "click bar_add");
        assertEquals(host.printed(), "bcm_checktmplmove [[error] 不能选择根节点。]", move.getFormId() + " " + move.getMessages());
        AbstractFormView list = host.run("node templatecatalog 内部交易抵销", "click bar_add", "use bcm_checktmpllist", "node templatecatalog 内部交易抵销");
        assertEquals(host.printed(), "CT01", ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().get(0).getNumber());
    }

    /**
     * A record's difference processing page (bcm_checkbalance, opened from the check main page's list on the record
     * picked) shows its rows; the check and adjust of a template in the manual difference mode leaves the record to be
     * eliminated by hand, so the page opens its elimination amounts: a confirm whose
     * elimination amounts do not balance is refused, a balanced one saves them and makes the record's elimination
     * entry (bcm_rptadjust) with a row for each, the record confirmed; a check and adjust run afterwards keeps it.
     */
    @Test
    public void balancePageConfirmsARecordIntoItsEliminationEntry() throws IOException {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        template(modelId, "3");
        assign(merge);
        cells(modelId);
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM022", "set name Eliminate",
                "set config \"1\"", "op save", "close");
        checkOn(modelId, merge, "2", "btn_checkandadjust");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id, entity, entity.number, scene, year, period",
                new QFilter("number", "=", "CT01_E01_E02").toArray());
        // from the main page's list in check-and-adjust mode (process ARPT): none picked it asks for a record
        host.run("use bcm_checkmainpage", "item toolbarap btn_diffprocess");
        assertEquals("[tip] 请选择一条对账记录进行差异处理。", host.messages().get(host.messages().size() - 1));
        host.run("select 0", "item toolbarap btn_diffprocess");
        AbstractFormView page = host.run("use bcm_checkbalance");
        assertEquals(String.valueOf(page.getMessages()), "[]", JobHost.errors(page).toString());
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));

        page = host.run("set entrycreelimval 100 0", "set entrydebelimval 80 1", "item toolbarap btn_submit");
        assertEquals("[message] 抵销借贷总额不相等，请检查金额", page.getMessages().get(page.getMessages().size() - 1));
        page = host.run("set entrycreelimval 80 0", "item toolbarap btn_submit");
        assertEquals(String.valueOf(page.getMessages()), "[success] 保存确认成功。", page.getMessages().get(page.getMessages().size() - 1));
        DynamicObject elimination = QueryServiceHelper.queryOne("bcm_rptadjust", "id, number, entity.number", new QFilter("checkrecord", "=", record.getLong("id")).toArray());
        assertEquals("P01", elimination.getString("entity.number"));
        assertEquals(elimination.getString("number"), QueryServiceHelper.queryOne("bcm_checkrecord", "adjustnumber",
                new QFilter("id", "=", record.getLong("id")).toArray()).getString("adjustnumber"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "entity.number, account.number, debit, credit",
                new QFilter("adjust", "=", elimination.getLong("id")).toArray(), "dseq")) {
            rows.add(row.getString("entity.number") + " " + row.getString("account.number") + " " + row.getBigDecimal("debit").intValue() + "/"
                    + row.getBigDecimal("credit").intValue());
        }
        assertEquals("[E01 1122 0/80, E02 2202 80/0]", rows.toString());
        // the confirmed record's rows keep what the page does not show (their process), and its detail report opens
        List<String> processes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_checkrecord", "entryentity.entryprocess.number",
                new QFilter("id", "=", record.getLong("id")).toArray())) {
            processes.add(row.getString("entryentity.entryprocess.number"));
        }
        assertEquals("[ARPT, ARPT]", processes.toString());
        AbstractFormView detail = host.run("close", "use bcm_checkmainpage", "select 0", "item toolbarap detail_report");
        assertEquals("bcm_checkdetail", detail.getFormShowParameter().getFormId());
        assertEquals("[]", JobHost.errors(detail).toString());

        // check and adjust afterwards keeps the confirmed record and reads the report's cells, not the elimination's
        // (process ARPT): the other side's record stays at its amounts
        host.run("use bcm_checkmainpage", "item toolbarap btn_checkandadjust");
        List<String> records = new ArrayList<>();
        for (DynamicObject kept : QueryServiceHelper.query("bcm_checkrecord", "id, number, myecmoney, opecmoney, status",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            records.add(kept.getString("number") + " " + kept.getBigDecimal("myecmoney").intValue() + "/" + kept.getBigDecimal("opecmoney").intValue()
                    + " " + kept.getString("status") + (kept.getLong("id") == record.getLong("id") ? " kept" : ""));
        }
        assertEquals("[CT01_E01_E02 100/80 2 kept, CT01_E02_E01 -80/-100 1]", records.toString());
    }

    /**
     * Check and adjust (the report type of elimination checks) takes the template's custom difference formula: a
     * difference of 20 (over 10, up to 50) gives SMALL, so both sides are taken out at 80 and the record is confirmed as
     * eliminated automatically, with its elimination entry, under the process ARPT, where the main page's list shows it;
     * while the model's parameter CM022 is off it is refused.
     */
    @Test
    public void checkAndAdjustEliminatesByTheTemplatesDifferenceFormula() throws IOException {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        template(modelId, "4");
        assign(merge);
        cells(modelId);
        checkOn(modelId, merge, "2", "btn_checkandadjust");
        assertEquals("[tip] 参数CM022设置为否，无法生成抵销数据。", host.messages().get(host.messages().size() - 1));
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM022", "set name Eliminate",
                "set config \"1\"", "op save", "close", "use bcm_checkmainpage", "item toolbarap btn_checkandadjust");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id, status, isautoelim, diffmode, adjustnumber, createtype, process.number",
                new QFilter("number", "=", "CT01_E01_E02").toArray());
        assertEquals("2 1 2 2 ARPT", record.getString("status") + " " + record.getString("isautoelim") + " " + record.getString("diffmode") + " "
                + record.getString("createtype") + " " + record.getString("process.number"));
        // the main page's list in check-and-adjust mode (process ARPT) shows the run's records
        host.run("use bcm_checkmainpage", "print");
        String list = host.printed().substring(host.printed().lastIndexOf("> print"));
        assertTrue(list, list.contains("bcm_checkrecord, 2 rows shown of 2, selected []\n    [0] " + record.getLong("id")
                + " CT01_E01_E02 myecmoney=100 opecmoney=80 status=2\n"));
        DynamicObject elimination = QueryServiceHelper.queryOne("bcm_rptadjust", "id, number", new QFilter("checkrecord", "=", record.getLong("id")).toArray());
        assertEquals(elimination.getString("number"), record.getString("adjustnumber"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "entity.number, account.number, debit, credit",
                new QFilter("adjust", "=", elimination.getLong("id")).toArray(), "dseq")) {
            rows.add(row.getString("entity.number") + " " + row.getString("account.number") + " " + row.getBigDecimal("debit").intValue() + "/"
                    + row.getBigDecimal("credit").intValue());
        }
        assertEquals("[E01 1122 0/80, E02 2202 80/0]", rows.toString());
    }

    /**
     * The check report's layout (bcm_checktmpllayoutfrom): from the template list's layout button it is the model's
     * layout of every user (user 0), where a must-show column is refused hiding and the remark and modifier are hidden,
     * the multi-row layout chosen; from the detail report's layout button (PAGE_FROM bcm_checkdetail) the user's own
     * copy of it, with the status hidden too, and the report refreshed.
     */
    @Test
    public void layoutFromTheTemplateListAndFromTheDetailReport() throws IOException {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        template(modelId, null);
        assign(merge);
        cells(modelId);
        checkOn(modelId, merge);
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_checktmpllist appId=bcm", "item toolbarap btn_layout",
                "custom show drop [\"hide\",\"checktmpl\"]");
        assertEquals("bcm_checktmpllayoutfrom", page.getFormShowParameter().getFormId());
        assertEquals("[tip] 对账模板不可隐藏。", page.getMessages().get(page.getMessages().size() - 1));
        // the layout starts with the audit trail, change type and elimination columns hidden
        host.run("custom hide drop [\"hide\",\"mark\"]", "custom hide drop [\"hide\",\"modifier\"]", "set radiogroup \"1\"", "click btn_confirm", "close");
        assertEquals("1 [entryaudittrail, entrychangetype, entrydccvtmoney, entryelimdcmoney, entryelimmoney, mark, modifier]", hiddenColumns(modelId, 0L));

        page = host.run("use bcm_checkmainpage", "select 0", "item toolbarap detail_report", "item toolbarap btn_layout",
                "custom hide drop [\"hide\",\"status\"]", "click btn_confirm", "use bcm_checkdetail");
        assertEquals("[success] 设置成功。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals("1 [entryaudittrail, entrychangetype, entrydccvtmoney, entryelimdcmoney, entryelimmoney, mark, modifier, status]", hiddenColumns(modelId, 1L));
        assertEquals("1 [entryaudittrail, entrychangetype, entrydccvtmoney, entryelimdcmoney, entryelimmoney, mark, modifier]", hiddenColumns(modelId, 0L));
    }

    /** The stored layout of the model and user: its layout kind (iscompany) and its hidden columns. */
    private static String hiddenColumns(long modelId, long userId) {
        List<String> hidden = new ArrayList<>();
        String kind = null;
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmpllayout", "iscompany, entryentity.columnnumber, entryentity.isshow",
                new QFilter("model", "=", modelId).and("user", "=", userId).toArray(), "entryentity.columnnumber")) {
            kind = row.getString("iscompany");
            if (!row.getBoolean("entryentity.isshow")) {
                hidden.add(row.getString("entryentity.columnnumber"));
            }
        }
        return kind + " " + hidden;
    }

    /**
     * The check task stays in the user's background task list; clicking it once it has ended (CheckTaskClickPlugin)
     * shows its result on the main page and clears it from the list.
     */
    @Test
    public void clickingTheEndedCheckTaskShowsItsResultAndClearsIt() {
        long modelId = modelWithMonths(host);
        long merge = organisations(modelId);
        checkOn(modelId, merge);
        host.run("bgtask");
        assertTrue(host.printed(), host.printed().endsWith("> bgtask\n  [0] 对账 (ended)\n"));
        AbstractFormView home = host.run("bgtask 0", "use bcm_apphome", "bgtask", "bgtask 0");
        assertTrue(String.valueOf(home.getMessages()), home.getMessages().get(home.getMessages().size() - 1)
                .endsWith("如下组织没有分配已启用且适用当前有效期间的对账模板：P01\n"));
        assertTrue(host.printed(), host.printed().endsWith("> bgtask\n  no background tasks\n> bgtask 0\n  no background task 0\n"));
    }

    /**
     * The merge node P01 made through the dimension manager, with the inner companies E01 and E02 added under it in its
     * org view, each saved with its intercompany member under ICEntity (OrgICMemberSaveOp).
     */
    private long organisations(long modelId) {
        long merge = host.newOrg(modelId, "P01", "Group");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VP01");
        for (String number : new String[] { "E01", "E02" }) {
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + number, "set name " + number,
                    "set isinnerorg true", "op save", "close", "node cslschemetree VP01");
        }
        host.run("close");
        host.enableOrgView(modelId, idOf("bcm_cslscheme", modelId, "VP01")); // the check main page's view picker offers enabled views
        assertEquals("InternalCompany!ICTotal!ICEntity!E01", QueryServiceHelper.queryOne("bcm_icmembertree", "longnumber",
                new QFilter("model", "=", modelId).and("number", "=", "E01").toArray()).getString("longnumber"));
        return merge;
    }

    /**
     * Template CT01 made on its page: a receivable row and a payable row against every intercompany leaf, a difference
     * row; applicable to MRpt; in the difference mode given (4: the custom difference formula; null: the page's own);
     * enabled from the list. The accounts (debit and credit direction) and the audit trail are
     * imported through the dimension manager.
     */
    private void template(long modelId, String diffMode) throws IOException {
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", new String[] { "isaccountoffset", "drcrdirect" },
                new String[] { "Account", "Account", "1122", "Receivable", "2", "true", "1" },
                new String[] { "Account", "Account", "2202", "Payable", "2", "true", "2" });
        importMembers(modelId, "审计线索(AT)", "bcm_audittrialmemberimp", new String[] { "datasource" },
                new String[] { "AuditTrail", "ADJE", "AJ01", "Elimination", "2", "3" });
        long auditTrail = idOf("bcm_audittrialmembertree", modelId, "AJ01");
        long changeType = idOf("bcm_changetypemembertree", modelId, "EndingBalance"); // a leaf: the rows' picker offers the leaves
        host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew", "set number CT01",
                "set name Receivables");
        for (int row = 0; row < 3; row++) {
            host.run("newrow entryentity", "row entryentity " + row, "click accounttree", "select " + row % 2, "click addoneb", "click btnok",
                    "use bcm_checktmpl", "f7 changetype " + changeType + " " + row, "click elimaccounttree", "select " + row % 2,
                    "click addoneb", "click btnok", "use bcm_checktmpl", "f7 elim_changetype " + changeType + " " + row,
                    "click company", "select 2", "set memrangdecombo 60", "click addoneb", "click btnok", "use bcm_checktmpl");
            for (String picker : new String[] { "audittrail", "elimaudittrail" }) {
                host.run("click " + picker, "node membertreeap " + auditTrail, "click addoneb", "click btnok", "use bcm_checktmpl");
            }
        }
        AbstractFormView page = host.run("set diffitem true 2", "click mulscenariotext", "newrow entryentity", "f7 scenario "
                + idOf("bcm_scenemembertree", modelId, "MRpt") + " 0", "set scope 10 0", "click btn_confirm", "use bcm_checktmpl");
        if ("4".equals(diffMode)) {
            // the default custom difference formula, as the editor sends its text back: each item by its sign only
            host.run("set diffmode \"4\"", "set formulatmpl \"1\"", "print");
            String shown = host.printed().substring(host.printed().lastIndexOf("data={") + 5);
            String text = com.alibaba.fastjson.JSON.parseObject(shown.substring(0, shown.indexOf('\n'))).getString("data");
            host.run("item toolbarap btn_confirm");
            page.customEvent("cvtformulasettingtext", "getText", text.replaceAll(",\"[^\"]*\"\\}", "}"));
        } else {
            if (diffMode != null) {
                host.run("set diffmode \"" + diffMode + "\"");
            }
            host.run("item toolbarap btn_confirm");
        }
        host.run("close", "node templatecatalog 内部往来抵销", "select 0", "item toolbarap btn_enable", "close");
    }

    /**
     * The template assigned on the template list's assignment page (bcm_checktmplassign, the template picked on the list):
     * the merge node and all below it picked in the organisation picker, distributed.
     */
    private void assign(long merge) {
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "select 0",
                "item toolbarap btn_assign", "use bcm_checktmplassign", "click btn_selectorg", "node membertreeap " + merge, "set memrangdecombo 50",
                "click addoneb", "click btnok", "use bcm_checktmplassign", "row dentity 0", "item toolbarap btn_distribute");
        assertTrue(host.printed(), page.getMessages().contains("[success] 分配成功。"));
    }

    /**
     * E01's receivable from E02 (100) and E02's payable to E01 (80) in MRpt FY2026 M_M01, each written into the cube by
     * a business rule run from its page on the organisation.
     */
    private void cells(long modelId) {
        long[] slice = {idOf("bcm_scenemembertree", modelId, "MRpt"), idOf("bcm_fymembertree", modelId, "FY2026"), idOf("bcm_periodmembertree", modelId, "M_M01")};
        AdjustCarryJobTest.runRule(host, "R1", "save(\"A@1122,InternalCompany@E02\", 100);", idOf("bcm_entitymembertree", modelId, "E01"), slice[0], slice[1], slice[2]);
        AdjustCarryJobTest.runRule(host, "R2", "save(\"A@2202,InternalCompany@E01\", 80);", idOf("bcm_entitymembertree", modelId, "E02"), slice[0], slice[1], slice[2]);
    }

    /** The data source DS01 and the model M001, detailed to months, made through their forms; the model's id. */
    static long modelWithMonths(JobHost host) {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
    }

    /** The check main page on the merge node's view, MRpt, FY2026, M_M01, the merge node picked as the own side; checked. */
    private void checkOn(long modelId, long merge) {
        checkOn(modelId, merge, "1", "btn_check");
    }

    /** As checkOn, of the report type (createtype) and by the button given. */
    private void checkOn(long modelId, long merge, String reportType, String button) {
        // CT01 picked in the template combo where the model has it, else all templates ("0", the combo listing none)
        DynamicObject template = QueryServiceHelper.queryOne("bcm_checktmpl", "id", new QFilter("model", "=", modelId).and("number", "=", "CT01").toArray());
        host.run("use bcm_apphome", "open bcm_checkmainpage", "set createtype \"" + reportType + "\"", "f7 cslscheme " + idOf("bcm_cslscheme", modelId, "VP01"),
                "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt"), "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"),
                "f7 period " + idOf("bcm_periodmembertree", modelId, "M_M01"), "click myorg", "node membertreeap " + merge, "click addoneb",
                "click btnok", "use bcm_checkmainpage", "set checktmp \"" + (template == null ? "0" : template.getString("id")) + "\"", "item toolbarap " + button);
    }

    /** Members imported under the dimension's root node through the dimension manager's import, from a sheet of the rows. */
    private void importMembers(long modelId, String dimensionNode, String importEntity, String[] extraFields, String[]... rows) throws IOException {
        String[] fields = { "dimension.number", "parent.number", "number", "name", "storagetype" };
        // an account sheet holds its template's rate type and entry rate columns, whose items the import sets
        String[] rates = "bcm_accountmemberimp".equals(importEntity) ? new String[] { "exchange", "entryrate" } : new String[0];
        String[] header = new String[fields.length + extraFields.length + rates.length];
        System.arraycopy(fields, 0, header, 0, fields.length);
        System.arraycopy(extraFields, 0, header, fields.length, extraFields.length);
        System.arraycopy(rates, 0, header, fields.length + extraFields.length, rates.length);
        String[][] sheet = new String[rows.length + 4][];
        sheet[0] = new String[] { "x # " + importEntity + " # bcm" };
        sheet[1] = new String[] { "" };
        sheet[2] = header;
        sheet[3] = header;
        System.arraycopy(rows, 0, sheet, 4, rows.length);
        File file = JobHost.workbook(folder.newFile(importEntity + ".xlsx"), sheet);
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap " + dimensionNode,
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + file, "click btnok", "close", "close", "close");
    }

    private static long idOf(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }
}
