package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Adjustments: the attachment panel of an adjustment (AdjustAttachmentPlugin). */
public class AdjustJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The entry page's attachments (btn_attachment opens bcm_adjustattchemt with the adjustment's pkId): two files uploaded
     * onto the panel are kept as attachments of the adjustment after OK; the button shows them again, and OK there keeps them once.
     */
    @Test
    public void uploadedFilesBecomeAttachmentsOfTheAdjustment() throws java.io.IOException {
        modelWithEntryMembers();
        importAdjustment("ADJ-201", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-201");
        AbstractFormView page = host.run("item toolbarap btn_attachment", "use bcm_adjustattchemt");
        assertEquals(host.printed(), "bcm_adjustattchemt []", page.getFormId() + " " + JobHost.errors(page));
        java.io.File memo = folder.newFile("elimination-memo.txt");
        java.io.File rates = folder.newFile("rates.txt");
        host.run("upload " + memo.getPath() + " attachmentpanelap", "upload " + rates.getPath() + " attachmentpanelap", "click btnok");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        Object adjustId = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ-201").toArray()).get("id");
        List<String> names = new ArrayList<>();
        for (Map<String, Object> stored : AttachmentServiceHelper.getAttachments("bcm_rptadjust", adjustId, "attachmentpanelap")) {
            names.add(stored.get("name") + "");
        }
        assertEquals(host.printed(), "[elimination-memo.txt, rates.txt]", names.toString());
        page = host.run("close", "use " + entry.getPageId(), "item toolbarap btn_attachment", "use bcm_adjustattchemt");
        assertEquals(host.printed(), 2, ((AttachmentPanel) page.getControl("attachmentpanelap")).getAttachmentData().size());
        host.run("click btnok");
        assertEquals(host.printed(), 2, AttachmentServiceHelper.getAttachments("bcm_rptadjust", adjustId, "attachmentpanelap").size());
    }

    /**
     * The custom member picker bcm_singlememberf7_custom (SingleMemberF74CustomPlugin; no code opens this number), opened as an outside
     * caller opens it on the change type tree, with the int f7Value its plug-in reads: the parent ChangeType is refused, the leaf CT01 returned.
     */
    @Test
    public void customMemberPickerRefusesAParentChangeType() {
        long modelId = modelWithEntryMembers();
        kd.bos.form.FormShowParameter picker = new kd.bos.form.FormShowParameter();
        picker.setFormId("bcm_singlememberf7_custom");
        picker.setCustomParam("entity", "bcm_changetypemembertree");
        picker.setCustomParam("modelId", String.valueOf(modelId));
        picker.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        picker.setCustomParam("dimId", kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id", new kd.bos.orm.query.QFilter("model", "=", modelId)
                .and("number", "=", "ChangeType").toArray()).getLong("id"));
        picker.setCustomParam("f7Value", Integer.valueOf(-1));
        host.current().showForm(picker);
        AbstractFormView page = host.run("use bcm_singlememberf7_custom", "row treeentryentity 0", "click btnok");
        assertEquals(host.printed(), "bcm_singlememberf7_custom [[error] SingleMemberF74CustomPlugin: KDBizException: 请选择明细节点。]", page.getFormId() + " " + page.getMessages());
        host.run("row treeentryentity 19", "click btnok"); // after the root and ChangeType's 18 preset members
        assertEquals(host.printed(), "true CT01", page.isClosed() + " " + ((DynamicObject) page.getReturnData()).getString("number"));
    }

    /** The adjustment entry lists (RptAdjustdListPlugin) sit behind the licence: from the launcher they stay refused. */
    @Test
    public void adjustmentEntryListsAreRefusedWithoutALicence() {
        kd.bos.form.IFormView home = host.current();
        host.run("open bcm_rptadjustentry_merge", "open bcm_rptadjustentry_offset");
        assertTrue("no entry list opened", host.current() == home);
        assertTrue(JobHost.errors(home).toString(), JobHost.errors(home).contains("[error] No licence is installed on the stand-in platform."));
    }

    /** The progress page (AdjustOperationProgressPlugin) that the list opens after a background operation lists its record: the balance check of an unbalanced adjustment failed, with the reason in its log. */
    @Test
    public void progressPageListsTheBalanceCheckAndItsFailure() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long scenario = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id");
        long year = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_fymembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "FY2026")}).getLong("id");
        long period = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", ofModel.toArray()).getLong("id");
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("number", "ADJ-002");
        adjust.set("balancetype", "1");
        SaveServiceHelper.save(new DynamicObject[] { adjust });
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjust.getPkValue());
        row.set("debit", new java.math.BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] { row });

        new kd.fi.bcm.business.adjust.operation.AdjustBalanceCheckReportOperation(modelId, scenario, year, period, java.util.Collections.singletonList(adjust.getLong("id"))).asynexcute();
        Map<String, Object> dimensions = new HashMap<>();
        dimensions.put("model", modelId);
        dimensions.put("scenario", scenario);
        dimensions.put("year", year);
        dimensions.put("period", period);
        kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.openAdjustOperLog(host.current(), kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.CHECK_BALANCE_OPERATION, dimensions, null);
        AbstractFormView page = host.run("use bcm_adjustoperprogress", "click progrefresh", "print");
        kd.bos.list.BillList list = (kd.bos.list.BillList) page.getControl("billlistap");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(host.printed(), 1, list.getCurrentListAllRowCollection().size());
        DynamicObject record = kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.getAdjLogFromCache((Long) list.getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
        assertEquals(1, record.getInt("errorcount"));
        assertTrue(record.getString("failedlog"), record.getString("failedlog").contains("ADJ-002"));
    }

    /** The lists of the part open on a new model with what their openers pass (the data difference from the query list's filter, the linked templates from a report cell). */
    @Test
    public void listsOpenOnTheModelWithTheirOpenersParameters() {
        long modelId = host.newModel();
        for (String open : new String[] { "bcm_adjustmange KEY_MODEL_ID=" + modelId, "bcm_adjustdatadiff KEY_MODEL_ID=" + modelId,
                "bcm_adjustprogresstip log=\"ok;\" status=\"1\" operationtype=1" }) {
            host.run("use bcm_apphome", "open " + open);
            assertEquals(open, "[]", JobHost.errors(host.current()).toString());
        }
        // The org views' root catalog (the model form does not make it), then a scheme through its form, as the entry list has one.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        root.set("model", modelId);
        root.set("number", "Views");
        root.set("nodetype", "0");
        root.set("level", 1);
        SaveServiceHelper.save(new DynamicObject[] { root });
        host.run("use bcm_apphome", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number V01", "set name Legal", "op save", "close");
        long scheme = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_cslscheme", "id", new kd.bos.orm.query.QFilter("number", "=", "V01").toArray()).getLong("id");
        AbstractFormView templates = host.run("use bcm_apphome", "open bcm_adjusttemplatelist model=" + modelId + " cslscheme=" + scheme, "use bcm_adjusttemplatelist");
        assertEquals(host.printed(), "bcm_adjusttemplatelist []", templates.getFormId() + " " + JobHost.errors(templates));
        kd.bos.list.ListShowParameter linked = new kd.bos.list.ListShowParameter();
        linked.setFormId("bcm_linkagerpttmplquery");
        // The platform hands custom parameters over as JSON: the opener's template ids arrive as text keys.
        linked.setCustomParam("tmplIds2name", java.util.Collections.singletonMap("1", "T1"));
        host.run("use bcm_apphome").showForm(linked);
        assertEquals(host.printed(), "[]", JobHost.errors(host.run("use bcm_linkagerpttmplquery")).toString());
    }

    /**
     * The adjustment query (bcm_rptadjustquery_edit, opened as the entry list opens it: its scenario, year and period as
     * f7Cache, the list's open type): its query lists the period's rows of an imported adjustment and its difference view sums
     * each adjustment's debit less credit; the row's link opens the entry page on the adjustment; without a period the query asks for one.
     */
    @Test
    public void adjustmentQueryListsThePeriodsImportedRowsAndTheirDifference() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-203", new String[] {"AJ01", "1001", "50", ""}, new String[] {"AJ01", "1002", "", "50"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        String f7Cache = "f7Cache={\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt") + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026");
        AbstractFormView query = host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust " + f7Cache
                + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01") + "}", "use bcm_rptadjustquery_edit", "item toolbarap btn_query");
        assertEquals(host.printed(), "[]", JobHost.errors(query).toString());
        assertEquals(host.printed(), 2, ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection().size());
        DynamicObject difference = host.run("use bcm_adjustdatadiff").getModel().getEntryEntity("entryentity").get(0);
        assertEquals("ADJ-203 0", difference.getString("adjustnumber") + " " + difference.getBigDecimal("diff").stripTrailingZeros().toPlainString());
        AbstractFormView entry = host.run("use bcm_rptadjustquery_edit", "link number 0", "use bcm_adjustoffset_entry");
        assertEquals(host.printed(), "bcm_adjustoffset_entry []", entry.getFormId() + " " + JobHost.errors(entry));
        // the entry page saves (status B), copies (a temporarily saved copy with both rows), submits and audits the imported adjustment
        String save = "spread adjustreport invokePluginMethod invokemethod=actionSave data={}";
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), save, "use " + entry.getPageId(), "item toolbarap btn_copy");
        DynamicObject copy = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id, status", new kd.bos.orm.query.QFilter("number", "!=", "ADJ-203").toArray());
        assertEquals(host.printed(), "A 2", copy.getString("status") + " " + kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "id",
                new kd.bos.orm.query.QFilter("adjust", "=", copy.get("id")).toArray()).size());
        host.run("use " + entry.getPageId(), "item toolbarap btn_submit", "use " + entry.getPageId(), save, "use " + entry.getPageId(), "item toolbarap btn_audit");
        assertTrue(host.printed(), entry.getMessages().containsAll(java.util.Arrays.asList("[success] 已保存成功。", "[success] 提交成功。", "[success] 已审核成功。")));
        assertEquals("D", kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "status", new kd.bos.orm.query.QFilter("number", "=", "ADJ-203").toArray()).getString("status"));
        assertEquals(host.printed(), "[]", JobHost.errors(entry).toString());

        AbstractFormView noPeriod = host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust " + f7Cache + "}",
                "use bcm_rptadjustquery_edit", "item toolbarap btn_query");
        assertTrue(noPeriod.getMessages().toString(), noPeriod.getMessages().toString().contains("请选择完整：情景，财年，期间维度成员。"));
    }

    /**
     * Rows typed on the entry page (entry source 3, 手工): an imported adjustment opened from the query, two rows typed (Cash debit 20,
     * Bank credit 20) and saved twice; the query lists its four rows once, and a typed row's number opens the adjustment on the plain
     * entry page (not the link page) with its four rows, which a save keeps.
     */
    @Test
    public void typedRowsAreSavedOnceAndOpenThePlainEntryPage() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-701", new String[] {"AJ01", "1001", "50", ""}, new String[] {"AJ01", "1002", "", "50"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView query = host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt")
                + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01") + "}", "use bcm_rptadjustquery_edit",
                "item toolbarap btn_query");
        AbstractFormView entry = host.run("link number 0", "use bcm_adjustoffset_entry");
        String[][] rows = {{"1001|Cash", "13,20"}, {"1002|Bank", "14,20"}};
        for (int row = 3; row < 3 + rows.length; row++) {
            for (String cell : new String[] {"3,E01", "4," + rows[row - 3][0], "5,AJ01", "6,ICNone", "7,CT01", "8,PRCGAAP", rows[row - 3][1]}) {
                host.run("spread adjustreport updateCellValue cell=" + row + "," + cell);
            }
        }
        String save = "spread adjustreport invokePluginMethod invokemethod=actionSave data={}";
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), save, "use " + entry.getPageId(), "item toolbarap btn_save", "use " + entry.getPageId(), save);
        assertEquals(host.printed(), "[]", JobHost.errors(entry).toString());
        List<String> listed = new ArrayList<>();
        host.run("use " + query.getPageId(), "item toolbarap btn_query");
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject data = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "entrysource, account.number account, debit, credit",
                    new kd.bos.orm.query.QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            listed.add(data.getString("entrysource") + " " + data.getString("account") + " " + data.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " "
                    + data.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        assertEquals(host.printed(), 4, listed.size());
        assertTrue(listed.toString(), listed.containsAll(java.util.Arrays.asList("7 1001 50 0", "7 1002 0 50", "3 1001 20 0", "3 1002 0 20")));
        AbstractFormView typed = host.run("use " + query.getPageId(), "link number " + listed.indexOf("3 1001 20 0"), "use bcm_adjustoffset_entry");
        assertEquals(host.printed(), "ADJ-701 false []", typed.getModel().getValue("number") + " " + Boolean.TRUE.equals(typed.getFormShowParameter().getCustomParam("isLinkPage")) + " " + JobHost.errors(typed));
        host.run("item toolbarap btn_save", "use " + typed.getPageId(), save, "use " + query.getPageId(), "item toolbarap btn_query");
        assertEquals(host.printed(), 4, ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /**
     * The difference view (bcm_adjustdatadiff) sums decimal amounts in full: ADJ-821 imported (Cash debit 64.25, Bank credit 64.25),
     * opened from the query, two rows typed (Cash debit 11.5, Bank credit 11.5) and saved; the view shows 75.75 on each side, diff 0.
     */
    @Test
    public void differenceViewSumsTypedAndImportedDecimalAmounts() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-821", new String[] {"AJ01", "1001", "64.25", ""}, new String[] {"AJ01", "1002", "", "64.25"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView query = host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt")
                + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01") + "}", "use bcm_rptadjustquery_edit",
                "item toolbarap btn_query");
        AbstractFormView entry = host.run("link number 0", "use bcm_adjustoffset_entry");
        String[][] rows = {{"1001|Cash", "13,11.5"}, {"1002|Bank", "14,11.5"}};
        for (int row = 3; row < 3 + rows.length; row++) {
            for (String cell : new String[] {"3,E01", "4," + rows[row - 3][0], "5,AJ01", "6,ICNone", "7,CT01", "8,PRCGAAP", rows[row - 3][1]}) {
                host.run("spread adjustreport updateCellValue cell=" + row + "," + cell);
            }
        }
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), entry.getMessages().contains("[success] 已保存成功。"));
        DynamicObject difference = host.run("use " + query.getPageId(), "item toolbarap btn_query", "use bcm_adjustdatadiff").getModel().getEntryEntity("entryentity").get(0);
        assertEquals(host.printed(), "ADJ-821 75.75 75.75 0", difference.getString("adjustnumber") + " " + difference.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " "
                + difference.getBigDecimal("crebit").stripTrailingZeros().toPlainString() + " " + difference.getBigDecimal("diff").stripTrailingZeros().toPlainString());
    }

    /**
     * The query's account box opens the member picker bcm_multiplememberf7_adj: removing a row before one is chosen is refused;
     * Cash picked narrows the query to Cash's row, Bank in its place to Bank's.
     */
    @Test
    public void memberPickerNarrowsTheAdjustmentQuery() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-203", new String[] {"AJ01", "1001", "50", ""}, new String[] {"AJ01", "1002", "", "50"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView query = host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt")
                + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01") + "}", "use bcm_rptadjustquery_edit");
        java.util.List<String> accounts = new java.util.ArrayList<>();
        for (String number : new String[] {"1001", "1002"}) {
            AbstractFormView picker = host.run("use " + query.getPageId(), "click bcm_accountmembertree_account", "click delallb", "click deloneb",
                    "node membertreeap " + memberId(ofModel, "bcm_accountmembertree", number), "click addoneb");
            assertEquals(host.printed(), "bcm_multiplememberf7_adj [[tip] 请先选择操作数据行。]", picker.getFormId() + " " + picker.getMessages());
            host.run("click btnok", "use " + query.getPageId(), "item toolbarap btn_query");
            kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection();
            accounts.add(rows.size() + " " + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "account.number number",
                    new kd.bos.orm.query.QFilter("id", "=", rows.get(0).getPrimaryKeyValue()).toArray()).getString("number"));
        }
        assertEquals(host.printed(), "[1 1001, 1 1002]", accounts.toString());
    }

    /**
     * The query's process and audit-trail pickers (the page's multi-select process and audittrail fields): the process picker lists
     * the processes the query offers (ADJ, DADJ and DEJE among them); DADJ picked leaves out the imported adjustment's rows
     * (process ADJ), ADJ picked lists them again; the audit-trail picker lists AJ01, which picked fills its box (Entry).
     */
    @Test
    public void processAndAuditTrailPickersFilterTheAdjustmentQuery() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-203", new String[] {"AJ01", "1001", "50", ""}, new String[] {"AJ01", "1002", "", "50"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView query = host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt")
                + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01") + "}", "use bcm_rptadjustquery_edit");
        List<String> listed = new ArrayList<>();
        for (String number : new String[] {"DADJ", "ADJ"}) {
            AbstractFormView picker = host.run("use " + query.getPageId(), "click bcm_processmembertree_process");
            List<String> offered = new ArrayList<>();
            ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> offered.add(row.getNumber()));
            assertTrue(host.printed(), offered.containsAll(java.util.Arrays.asList("ADJ", "DADJ", "DEJE")));
            host.run("select " + offered.indexOf(number), "click btnok", "use " + query.getPageId(), "item toolbarap btn_query");
            listed.add(query.getModel().getValue("bcm_processmembertree_process") + " " + ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection().size());
        }
        assertEquals(host.printed(), "[DADJ 0, 调整分录 2]", listed.toString());
        AbstractFormView picker = host.run("use " + query.getPageId(), "click bcm_audittrialmembertree_audittrail");
        assertEquals(host.printed(), "bcm_audittrialmembertree 1", ((kd.bos.list.BillList) picker.getControl("billlistap")).getEntityId() + " "
                + ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().size());
        host.run("select 0", "click btnok", "use " + query.getPageId(), "item toolbarap btn_query");
        assertEquals(host.printed(), "Entry 2", query.getModel().getValue("bcm_audittrialmembertree_audittrail") + " "
                + ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection().size());
        assertEquals(host.printed(), "[]", JobHost.errors(query).toString());
    }

    /**
     * A 抵销调整 adjustment (business type EADJ), made where the program makes one: the licensed entry list's btn_addnew (behind its
     * check: its plug-in on the platform's list of bcm_rptadjust, E01 and the entry catalog AC01 picked in its trees) opens the basic
     * information bcm_adjust_basicinfo as adjust.txt opens it; 抵销调整 picked, the list opens the entry page on the process EADJ
     * (AbstractAdjustBaseListPlugin's mapping, opened as erpt). Two rows typed on its sheet under the audit trail AJ01 are saved
     * (已保存成功。), and the adjustment query with EADJ picked on its process picker lists both rows under EADJ.
     */
    @Test
    public void eliminationAdjustmentIsSavedAndListedUnderItsProcess() {
        long modelId = modelWithEntryMembers();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        String period = "\"scenario\":" + memberId(ofModel, "bcm_scenemembertree", "MRpt") + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026")
                + ",\"period\":" + memberId(ofModel, "bcm_periodmembertree", "M_M01");
        host.run("open bcm_adjustmange KEY_MODEL_ID=" + modelId, "node templatecatalog 分录分类", "click btn_addnew", "set number AC01", "set name Reclass", "op save", "close", "close");
        host.enableOrgView(modelId, memberId(ofModel, "bcm_cslscheme", "VE01")); // the view picker offers enabled views
        AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + modelId, "set scenario " + memberId(ofModel, "bcm_scenemembertree", "MRpt"),
                "set year " + memberId(ofModel, "bcm_fymembertree", "FY2026"), "set period " + memberId(ofModel, "bcm_periodmembertree", "M_M01"),
                "f7 cslscheme " + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_cslscheme", "id", new kd.bos.orm.query.QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        for (String[] picked : new String[][] {{"treeview_entity", String.valueOf(memberId(ofModel, "bcm_entitymembertree", "E01"))},
                {"treeview_caltlog", kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new kd.bos.orm.query.QFilter("number", "=", "AC01").toArray()).getString("id")}}) {
            kd.bos.form.control.TreeView tree = new kd.bos.form.control.TreeView(); // the licensed list's trees, which the platform's list lacks
            tree.setKey(picked[0]);
            plugin.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(tree, "", picked[1]));
        }
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_addnew", "btn_addnew"));
        AbstractFormView entry = host.run("use bcm_adjust_basicinfo", "set name Elim", "set description Elim", "set bussnesstype EADJ", "click btn_ok",
                "use bcm_adjustoffset_entry", "f7 bcm_audittrialmembertree_audittrail", "row treeentryentity 0", "click btnok", "use bcm_adjustoffset_entry");
        String[][] rows = {{"1001|Cash", "13,10"}, {"1002|Bank", "14,10"}}; // debit 10 on Cash, credit 10 on Bank
        for (int row = 1; row <= rows.length; row++) {
            for (String cell : new String[] {"3,E01", "4," + rows[row - 1][0], "5,ICNone", "6,CT01", "7,PRCGAAP", "8,DataType", rows[row - 1][1]}) {
                host.run("spread adjustreport updateCellValue cell=" + row + "," + cell);
            }
        }
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), entry.getMessages().contains("[success] 已保存成功。"));
        AbstractFormView picker = host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=erpt f7Cache={" + period + "}",
                "use bcm_rptadjustquery_edit", "click bcm_processmembertree_process");
        List<String> offered = new ArrayList<>();
        ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> offered.add(row.getNumber()));
        AbstractFormView query = host.run("select " + offered.indexOf("EADJ"), "click btnok", "use bcm_rptadjustquery_edit", "item toolbarap btn_query");
        List<String> listed = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) query.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject data = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "adjust.bussnesstype type, process.number process, account.number account",
                    new kd.bos.orm.query.QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
            listed.add(data.getString("type") + " " + data.getString("process") + " " + data.getString("account"));
        }
        assertEquals(host.printed(), "[EADJ EADJ 1001, EADJ EADJ 1002]", listed.toString());
    }

    /**
     * The query's plans: btn_save opens the plan's basic information (bcm_adjustquerybase), which refuses a plan without a name
     * and a number the model's plans have; the two named plans are kept (bcm_rptadjustqueryplan).
     */
    @Test
    public void queryPlansAreSavedFromTheBasicInformationPage() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        host.run("open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id")
                + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", ofModel.toArray()).getLong("id") + "}");
        AbstractFormView base = host.run("use bcm_rptadjustquery_edit", "item toolbarap btn_save", "use bcm_adjustquerybase", "set number QP01", "set applyscope \"1\"", "item toolbarap btn_ok");
        host.run("set name Plan1", "item toolbarap btn_ok", "use bcm_rptadjustquery_edit", "item toolbarap btn_save", "set number QP01", "set name Plan2", "set applyscope \"1\"", "item toolbarap btn_ok");
        AbstractFormView second = (AbstractFormView) host.current();
        host.run("set number QP02", "item toolbarap btn_ok");
        assertEquals(host.printed(), "bcm_adjustquerybase [[tip] 请填写“名称”。] [[tip] “编码”重复。]", base.getFormId() + " " + base.getMessages() + " " + second.getMessages());
        assertEquals(host.printed(), 2, kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustqueryplan", "number", ofModel.toArray()).size());
    }

    /**
     * The query's btn_baselist opens the licensed plan list bcm_rptadjustquery_list, refused from the launcher. Behind its check
     * (RptAdjustQueryListPlugin on the platform's list of bcm_rptadjustqueryplan, given the query's model as btn_baselist gives it)
     * it lists the model's plans, none of another model's; a plan's number link opens the query page on that plan.
     */
    @Test
    public void planListOpensTheQueryOnAPlan() {
        long modelId = host.newModel();
        long otherModel = host.newModel();
        for (long model : new long[] {otherModel, modelId}) {
            kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", model);
            host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + model + "\" opentype=adjust f7Cache={\"scenario\":" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id")
                    + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", ofModel.toArray()).getLong("id") + "}");
            for (String plan : new String[] {"QP01 0", "QP02 1"}) {
                host.run("use bcm_rptadjustquery_edit", "item toolbarap btn_save", "use bcm_adjustquerybase", "set number " + plan.split(" ")[0], "set name Plan" + plan.split(" ")[0],
                        "set applyscope \"" + plan.split(" ")[1] + "\"", "item toolbarap btn_ok");
            }
        }
        AbstractFormView query = host.run("use bcm_rptadjustquery_edit", "item toolbarap btn_baselist");
        assertTrue(host.printed(), query.getMessages().contains("[error] No licence is installed on the stand-in platform."));
        AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjustqueryplan");
        list.getFormShowParameter().setCustomParam("model", modelId);
        kd.fi.bcm.formplugin.adjust.report.RptAdjustQueryListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustQueryListPlugin();
        list.addPlugin(plugin);
        plugin.afterCreateNewData(null);
        kd.bos.list.BillList rows = (kd.bos.list.BillList) list.getControl("billlistap");
        rows.refresh();
        assertEquals(host.printed(), 2, rows.getCurrentListAllRowCollection().size());
        AbstractFormView plan = host.run("link number 1", "use bcm_rptadjustquery_edit");
        assertEquals(host.printed(), "bcm_rptadjustquery_list -> " + plan.getModel().getValue("number"), "bcm_rptadjustquery_list -> "
                + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustqueryplan", "number", new kd.bos.orm.query.QFilter("id", "=", rows.getCurrentListAllRowCollection().get(1).getPrimaryKeyValue()).toArray()).getString("number"));
    }

    /**
     * The entry page's btn_saveastmp: its basic information bcm_adjusttemplate refuses a number the model's templates have; the
     * template page bcm_adjustoffset_common it opens (btn_save1, then the sheet sent back) keeps each template with the entry's rows.
     */
    @Test
    public void entryIsSavedAsCommonTemplates() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-205", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-205");
        List<String> refused = new ArrayList<>();
        for (String number : new String[] {"TPL-X", "TPL-X", "TPL-Y"}) {
            AbstractFormView base = host.run("use " + entry.getPageId(), "item toolbarap btn_saveastmp", "use bcm_adjusttemplate", "set number " + number,
                    "set name Tpl" + number, "click btn_confirm");
            if (base.getMessages().contains("[tip] \"编码\"已经存在，请修改后重试。")) {
                refused.add(number);
                host.run("close");
                continue;
            }
            AbstractFormView common = host.run("use bcm_adjustoffset_common", "item toolbarap btn_save1", "use bcm_adjustoffset_common",
                    "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
            assertTrue(host.printed(), common.getMessages().contains("[success] 保存成功。"));
            host.run("close");
        }
        assertEquals(host.printed(), "[TPL-X]", refused.toString());
        assertEquals(host.printed(), "[bcm_adjusttemplate[TPL-X, TplTPL-X], bcm_adjusttemplate[TPL-Y, TplTPL-Y]]",
                kd.bos.servicehelper.QueryServiceHelper.query("bcm_adjusttemplate", "number, name", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "number").toString());
    }

    /** bcm_adjusttemplate opened on a template to edit (its serialized model) shows and hands back the template's own balance type. */
    @Test
    public void templateOpenedForEditKeepsItsBalanceType() {
        long modelId = host.newModel();
        kd.fi.bcm.business.adjust.model.AdjustTemplateModel template = new kd.fi.bcm.business.adjust.model.AdjustTemplateModel();
        template.setNumber("TPL-E");
        template.setName("Edit");
        template.setBussnesstype("ADJUSTSUBLEVEL");
        template.setBalanceType("0");
        AbstractFormView base = host.run("use bcm_apphome", "open bcm_adjusttemplate KEY_MODEL_ID=" + modelId + " model="
                + kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(template));
        assertEquals(host.printed(), "0", String.valueOf(base.getModel().getValue("balancetype")));
    }

    /**
     * The entry page's btn_layout (bcm_adjust_layout): the account dragged into the page dimensions is refused; the audit trail,
     * AJ01 on both rows, is taken there, and the entry page's save keeps it as a common dimension of the adjustment.
     */
    @Test
    public void pageLayoutMovesTheAuditTrailIntoThePageDimensions() throws java.io.IOException {
        modelWithEntryMembers();
        importAdjustment("ADJ-206", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-206");
        AbstractFormView layout = host.run("item toolbarap btn_layout", "use bcm_adjust_layout", "custom commompanel drop [\"commompanel\",\"account\"]",
                "custom commompanel drop [\"commompanel\",\"audittrail\"]");
        assertEquals(host.printed(), "bcm_adjust_layout [[tip] 该维度不可拖到通用维度。]", layout.getFormId() + " " + layout.getMessages());
        host.run("click btn_confirm", "use " + entry.getPageId(), "item toolbarap btn_save", "use " + entry.getPageId(),
                "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), entry.getMessages().contains("[success] 已保存成功。"));
        List<String> common = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjust", "commembentry.commembid member", new kd.bos.orm.query.QFilter("number", "=", "ADJ-206").toArray())) {
            DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_audittrialmembertree", "number", new kd.bos.orm.query.QFilter("id", "=", row.getLong("member")).toArray());
            if (member != null) {
                common.add(member.getString("number"));
            }
        }
        assertEquals(host.printed(), "[AJ01]", common.toString());
    }

    /**
     * The difference view (bcm_adjustdatadiff) of an adjustment's period keeps it with its amounts after its entry page lays it out
     * anew (its change type taken into the page dimensions) and saves it: ADJ-207 in M_M01 and its copy into M_M02
     * (bcm_reportadjustcopyfrom), whose page dimensions name M_M02.
     */
    @Test
    public void laidOutAdjustmentAndCopyStayInTheirPeriodsDifferenceView() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-207", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        String members = memberId(ofModel, "bcm_scenemembertree", "MRpt") + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":";
        host.run("use bcm_apphome", "open bcm_reportadjustcopyfrom KEY_MODEL_ID=\"" + modelId + "\" bcm_fymembertree=" + memberId(ofModel, "bcm_fymembertree", "FY2026")
                + " bcm_scenemember=" + memberId(ofModel, "bcm_scenemembertree", "MRpt") + " bcm_periodmembertree=" + memberId(ofModel, "bcm_periodmembertree", "M_M02")
                + " bcm_entitymembertree=\"" + memberId(ofModel, "bcm_entitymembertree", "E01") + "\"", "use bcm_rptadjust_list", "select 0", "use bcm_reportadjustcopyfrom",
                "click btn_copy", "close", "close");
        for (String period : new String[] {"M_M01", "M_M02"}) {
            AbstractFormView query = host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + members
                    + memberId(ofModel, "bcm_periodmembertree", period) + "}", "use bcm_rptadjustquery_edit");
            host.run("item toolbarap btn_query", "link number 0", "use bcm_adjustoffset_entry", "item toolbarap btn_layout", "use bcm_adjust_layout",
                    "custom commompanel drop [\"commompanel\",\"changetype\"]", "click btn_confirm", "use bcm_adjustoffset_entry",
                    "item toolbarap btn_save", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "close");
            DynamicObject difference = host.run("use " + query.getPageId(), "item toolbarap btn_query", "use bcm_adjustdatadiff").getModel().getEntryEntity("entryentity").get(0);
            assertEquals(host.printed(), period + " 10 10", period + " " + difference.getBigDecimal("debit").intValue() + " " + difference.getBigDecimal("crebit").intValue());
            host.run("close", "use " + query.getPageId(), "close");
        }
    }

    /**
     * A copy's save changes only the copy: ADJ-208, saved on its entry page (which keeps its sheet), copied into M_M02 on
     * bcm_reportadjustcopyfrom; the copy, opened from M_M02's query with its rows, saved with its debit and credit changed to 20:
     * ADJ-208 keeps its rows in M_M01 at 10, the copy has rows of its own in M_M02 at 20.
     */
    @Test
    public void copySavedInItsPeriodLeavesTheSourcesRows() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-208", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-208");
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "close");
        String source = rowsOf(new kd.bos.orm.query.QFilter("adjust.number", "=", "ADJ-208"));
        assertTrue(source, source.endsWith(" M_M01 10"));
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        host.run("use bcm_apphome", "open bcm_reportadjustcopyfrom KEY_MODEL_ID=\"" + modelId + "\" bcm_fymembertree=" + memberId(ofModel, "bcm_fymembertree", "FY2026")
                + " bcm_scenemember=" + memberId(ofModel, "bcm_scenemembertree", "MRpt") + " bcm_periodmembertree=" + memberId(ofModel, "bcm_periodmembertree", "M_M02")
                + " bcm_entitymembertree=\"" + memberId(ofModel, "bcm_entitymembertree", "E01") + "\"", "use bcm_rptadjust_list", "select 0", "use bcm_reportadjustcopyfrom",
                "click btn_copy", "close", "close", "use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":"
                + memberId(ofModel, "bcm_scenemembertree", "MRpt") + ",\"year\":" + memberId(ofModel, "bcm_fymembertree", "FY2026") + ",\"period\":"
                + memberId(ofModel, "bcm_periodmembertree", "M_M02") + "}", "use bcm_rptadjustquery_edit", "item toolbarap btn_query", "link number 0");
        AbstractFormView copy = host.run("use bcm_adjustoffset_entry", "spread adjustreport updateCellValue cell=1,13,20", "spread adjustreport updateCellValue cell=2,14,20",
                "item toolbarap btn_save", "use bcm_adjustoffset_entry", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "use bcm_adjustoffset_entry");
        assertTrue(host.printed(), copy.getMessages().contains("[success] 已保存成功。"));
        assertEquals(host.printed(), source, rowsOf(new kd.bos.orm.query.QFilter("adjust.number", "=", "ADJ-208")));
        String copied = rowsOf(new kd.bos.orm.query.QFilter("adjust.number", "!=", "ADJ-208"));
        assertTrue(copied, copied.endsWith(" M_M02 20"));
    }

    /** The stored rows the filter picks: their ids, their periods and their debit. */
    private static String rowsOf(kd.bos.orm.query.QFilter filter) {
        List<Long> ids = new ArrayList<>();
        java.util.Set<String> periods = new java.util.TreeSet<>();
        java.math.BigDecimal debit = java.math.BigDecimal.ZERO;
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "id, period.number period, debit", filter.toArray())) {
            ids.add(row.getLong("id"));
            periods.add(row.getString("period"));
            debit = debit.add(row.getBigDecimal("debit"));
        }
        java.util.Collections.sort(ids);
        return ids + " " + String.join(",", periods) + " " + debit.stripTrailingZeros().toPlainString();
    }

    /** The entry page's btn_set_style (bcm_spread_setstyle): numbers only, but the account's name too, kept for the entry page's dimensions (bcm_spreadstyle) and shown again. */
    @Test
    public void sheetStyleIsKeptForTheEntryPage() throws java.io.IOException {
        modelWithEntryMembers();
        importAdjustment("ADJ-204", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-204");
        host.run("item toolbarap btn_set_style", "use bcm_spread_setstyle", "click lab_shownumber", "set isshowname \"1\" 1", "click btn_ok_cur", "use " + entry.getPageId(), "item toolbarap btn_set_style");
        StringBuilder shown = new StringBuilder();
        for (DynamicObject row : host.run("use bcm_spread_setstyle").getModel().getEntryEntity("entryentity")) {
            shown.append(row.getString("dimensionname")).append(row.getString("isshownumber")).append(row.getString("isshowname")).append(' ');
        }
        assertEquals(host.printed(), "组织10 科目11 审计线索10 往来组织10 变动类型10 多准则10 ", shown.toString());
        assertEquals(6, kd.bos.servicehelper.QueryServiceHelper.query("bcm_spreadstyle", "id", new kd.bos.orm.query.QFilter("pagenumber", "=", "bcm_adjustoffset_entry").toArray()).size());
    }

    /**
     * The entry page's share (btn_sharesetting -> bcm_multif7_adjshareorg): refused until the adjustment is audited; then shared to
     * E02 and E03 (in CNY, with a change type of rate differences, as the share asks for one): a copy of the adjustment at each, kept in
     * its share entry, which the share search (btn_shareentrysearch -> bcm_adjustsharesearch) lists, a row for each share.
     */
    @Test
    public void auditedAdjustmentIsSharedToAnOrganisation() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-205", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView entry = openEntry("ADJ-205");
        String save = "spread adjustreport invokePluginMethod invokemethod=actionSave data={}";
        host.run("item toolbarap btn_save", "use " + entry.getPageId(), save, "use " + entry.getPageId(), "item toolbarap btn_sharesetting");
        assertTrue(host.printed(), entry.getMessages().contains("[tip] 单据未审核不允许进行共享操作。"));
        host.run("use " + entry.getPageId(), "item toolbarap btn_submit", "use " + entry.getPageId(), save, "use " + entry.getPageId(), "item toolbarap btn_audit",
                "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01", "item toolbarap baritemaddsub",
                "set number E02", "set name Org2", "set currency 1", "op save", "close", "item toolbarap baritemaddsub", "set number E03", "set name Org3",
                "set currency 1", "op save", "close", "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number CT02", "set name Rate", "set isexchange true", "op save", "close", "close");
        long org = memberId(new kd.bos.orm.query.QFilter("model", "=", modelId), "bcm_entitymembertree", "E02");
        AbstractFormView share = host.run("use " + entry.getPageId(), "item toolbarap btn_sharesetting", "use bcm_multif7_adjshareorg", "node membertreeap " + org, "click addoneb",
                "node membertreeap " + memberId(new kd.bos.orm.query.QFilter("model", "=", modelId), "bcm_entitymembertree", "E03"), "click addoneb", "click btn_createnew");
        assertEquals(host.printed(), "bcm_multif7_adjshareorg []", share.getFormId() + " " + JobHost.errors(share));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id", new kd.bos.orm.query.QFilter("number", "=", "ADJ-205").toArray()).get("id"), "bcm_rptadjust");
        DynamicObject shared = source.getDynamicObjectCollection("shareentry").get(0);
        assertEquals(host.printed(), org + " " + org, shared.getDynamicObject("shareorg").getPkValue() + " " + shared.getDynamicObject("shareadjust").getDynamicObject("entity").getPkValue());
        AbstractFormView search = host.run("use " + entry.getPageId(), "item toolbarap btn_shareentrysearch");
        assertEquals(host.printed(), 2, ((kd.bos.list.BillList) search.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /** The list's storage log (bcm_showdetailoplog, opened as the licensed list opens it): its query is refused without a period, and with one opens its result page. */
    @Test
    public void storageLogQueryAsksForThePeriod() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        String open = "open bcm_showdetailoplog model=" + modelId + " scenario=" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id")
                + " year=" + memberId(ofModel, "bcm_fymembertree", "FY2026") + " period=";
        AbstractFormView log = host.run(open + "null", "item toolbarap btn_query");
        assertEquals(host.printed(), "[[error] AdjustOperationLogQueryPlugin: KDBizException: 情景、财年、期间是必录项，请输入。]", JobHost.errors(log).toString());
        AbstractFormView result = host.run("close", open + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", ofModel.toArray()).getLong("id"), "item toolbarap btn_query");
        assertEquals(host.printed(), "bcm_query_result", result.getFormId());
    }

    /** The storage log's query runs on the period picked after the log opened without one. */
    @Test
    public void storageLogQueryRunsOnThePeriodPickedAfterOpening() {
        long modelId = host.newModel();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView log = host.run("open bcm_showdetailoplog model=" + modelId + " scenario=" + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id")
                + " year=" + memberId(ofModel, "bcm_fymembertree", "FY2026") + " period=null", "item toolbarap btn_query");
        assertEquals(host.printed(), "[[error] AdjustOperationLogQueryPlugin: KDBizException: 情景、财年、期间是必录项，请输入。]", JobHost.errors(log).toString());
        AbstractFormView result = host.run("set period " + kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", ofModel.toArray()).getLong("id"),
                "item toolbarap btn_query");
        assertEquals(host.printed(), "bcm_query_result", result.getFormId());
    }

    /** The adjustment template list opens on a model that has no consolidation scheme yet. */
    @Test
    public void templateListOpensOnAModelWithoutAScheme() {
        long modelId = host.newModel();
        AbstractFormView templates = host.run("use bcm_apphome", "open bcm_adjusttemplatelist model=" + modelId, "use bcm_adjusttemplatelist");
        assertEquals(host.printed(), "bcm_adjusttemplatelist []", templates.getFormId() + " " + JobHost.errors(templates));
    }

    /** The id of the model's member of the given tree entity and number. */
    static long memberId(kd.bos.orm.query.QFilter ofModel, String entity, String number) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", number)}).getLong("id");
    }

    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    /**
     * The entry list's import (btn_import hands AdjustCommonImportPlugin to the import page; tried through the launcher's
     * import, behind the list's licence): a sheet naming a model that does not exist is refused as a whole, the refusal the
     * import's failure at its first row, as is a sheet of adjustments in two periods; a row naming a parent member is refused with its reason.
     */
    @Test
    public void adjustmentImportRefusesASheetOfAnUnknownModel() throws java.io.IOException {
        host.newModel();
        java.io.File sheet = JobHost.workbook(folder.newFile("adjust.xlsx"),
                new String[] {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "org_imp.number", "account_imp.number", "debit_imp", "credit_imp"},
                new String[] {"M404", "ADJ-101", "Imported", "Scenario", "FY2026", "Period", "ADJUSTSUBLEVEL", "Entity", "Account", "10", ""});
        host.run("import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust " + sheet.getPath());
        assertTrue(host.printed(), host.printed().contains("import bcm_rptadjust: 1 read, 1 failed\n    row 1: [体系编码不存在。]"));
        // a row of the model whose entry (entryentity.*) names the Account root: refused with its reason at its row
        sheet = JobHost.workbook(folder.newFile("root.xlsx"),
                new String[] {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "entryentity.org_imp.number", "entryentity.account_imp.number", "entryentity.debit_imp"},
                new String[] {"M001", "ADJ-102", "Imported", "Scenario", "FY2026", "Period", "ADJUSTSUBLEVEL", "Entity", "Account", "10"});
        host.run("import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust " + sheet.getPath());
        assertTrue(host.printed(), host.printed().contains("第2行account_imp列的Account值Account值为非明细节点，不可用。"));
        // two adjustments of the model in two periods: refused as a whole
        String[] header = {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "entryentity.debit_imp"};
        sheet = JobHost.workbook(folder.newFile("periods.xlsx"), header, new String[] {"M001", "ADJ-103", "Imported", "MRpt", "FY2026", "M_M01", "ADJUSTSUBLEVEL", "10"},
                new String[] {"M001", "ADJ-104", "Imported", "MRpt", "FY2026", "M_M02", "ADJUSTSUBLEVEL", "10"});
        host.run("import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust " + sheet.getPath());
        assertTrue(host.printed(), host.printed().contains("import bcm_rptadjust: 2 read, 2 failed\n    row 1: [分录导入只支持在同一体系的情景，财年和期间下。]"));
    }

    /**
     * A model detailed to months (its form's flag) whose organisation E01 has a currency, with the leaf accounts 1001 and
     * 1002, the ChangeType member CT01 and the audit trail member AJ01 of entry adjustments (data source 3), all made
     * through the dimension manager's forms; the model's id.
     */
    private long modelWithEntryMembers() {
        return modelWithEntryMembers(host);
    }

    static long modelWithEntryMembers(JobHost host) {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "op save", "close", "close");
        long modelId = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model", "id", new kd.bos.orm.query.QFilter("number", "=", "M001").toArray()).getLong("id");
        host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01", "set name VE01", "set islegalorgview true", "op save", "close",
                "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"",
                "node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 0", "click btnok", "use bcm_dimensionmanager",
                "node treeviewap 组织(E)", "node cslschemetree VE01", "item toolbarap baritemaddsub", "set number E01", "set name Org1", "set currency 1", "op save", "close",
                "node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close",
                "node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub", "set number AJ01", "set name Entry", "set datasource 3", "op save", "close",
                "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number CT01", "set name Change", "op save", "close");
        assertEquals(host.printed(), "[]", JobHost.errors(host.run("use bcm_dimensionmanager")).toString());
        host.run("close");
        return modelId;
    }

    /** Imports the adjustment (its number) of E01 in M_M01 with a row of each (audit trail, account, debit, credit) given. */
    private void importAdjustment(String number, String[]... rows) throws java.io.IOException {
        importAdjustment(host, folder.getRoot(), number, rows);
    }

    static void importAdjustment(JobHost host, java.io.File folder, String number, String[]... rows) throws java.io.IOException {
        String[][] sheet = new String[rows.length + 1][];
        sheet[0] = new String[] {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "entity.number",
                "process_imp.number", "datasort_imp.number", "entryentity.org_imp.number", "entryentity.multigaap_imp.number", "entryentity.datatype_imp.number", "entryentity.changetype_imp.number",
                "entryentity.icorg_imp.number", "entryentity.currency_imp.number", "entryentity.isdefaultcurrency", "entryentity.groupnum",
                "entryentity.audittrail_imp.number", "entryentity.account_imp.number", "entryentity.debit_imp", "entryentity.credit_imp"};
        for (int r = 0; r < rows.length; r++) {
            sheet[r + 1] = new String[] {"M001", number, "Imported", "MRpt", "FY2026", "M_M01", "ADJUSTSUBLEVEL", "E01", "ADJ", "Actual", "E01", "PRCGAAP", "DataType",
                    "CT01", "ICNone", "EC", "true", "G1", rows[r][0], rows[r][1], rows[r][2], rows[r][3]};
        }
        host.run("use bcm_apphome", "import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust "
                + JobHost.workbook(new java.io.File(folder, number + ".xlsx"), sheet).getPath());
    }

    /**
     * A valid import row: the import fills the row's members through the field map of the model's dimensions (members made
     * through the forms) and saves the adjustment; an audit trail member of another data source (the preset EJE) is
     * refused at its row.
     */
    @Test
    public void adjustmentImportSavesARowOfTheModelsMembers() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-200", new String[] {"EJE", "1001", "10", ""});
        assertTrue(host.printed(), host.printed().contains("EJE值EJE数据来源不是分录调整，不可用。"));
        importAdjustment("ADJ-201", new String[] {"AJ01", "1001", "10", ""});
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "adjust.number, entity.number, account.number, audittrail.number, changetype.number, debit",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray());
        assertEquals("ADJ-201 E01 1001 AJ01 CT01 10", row.getString("adjust.number") + " " + row.getString("entity.number") + " " + row.getString("account.number") + " "
                + row.getString("audittrail.number") + " " + row.getString("changetype.number") + " " + row.getBigDecimal("debit").stripTrailingZeros().toPlainString());
    }

    /** An adjustment imported again under the number it is stored with is refused as it is, and stores none of its rows. */
    @Test
    public void adjustmentImportedAgainStoresNoneOfItsRows() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-201", new String[] {"AJ01", "1001", "10", ""});
        importAdjustment("ADJ-201", new String[] {"AJ01", "1002", "20", ""});
        assertTrue(host.printed(), host.printed().contains("该分录已经存在不可导入。"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust.number, account.number",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray())) {
            rows.add(row.getString("adjust.number") + " " + row.getString("account.number"));
        }
        assertEquals(host.printed(), "[ADJ-201 1001]", rows.toString());
    }

    /**
     * An adjustment imported in a before-conversion currency (the header's cvtbeforecurrency): its rows' amounts before
     * conversion are converted into its rows' amounts; a row that gives no rate is converted at 1 (from its own currency EC into it).
     */
    @Test
    public void adjustmentImportConvertsTheAmountsBeforeConversion() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        String[] header = {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "entity.number", "process_imp.number",
                "datasort_imp.number", "cvtbeforecurrency.number", "entryentity.org_imp.number", "entryentity.multigaap_imp.number", "entryentity.datatype_imp.number",
                "entryentity.changetype_imp.number", "entryentity.icorg_imp.number", "entryentity.currency_imp.number", "entryentity.groupnum", "entryentity.audittrail_imp.number",
                "entryentity.account_imp.number", "entryentity.cvtbeforedebit", "entryentity.cvtbeforecredit"};
        String[] row = {"M001", "ADJ-R42", "Foreign", "MRpt", "FY2026", "M_M01", "ADJUSTSUBLEVEL", "E01", "ADJ", "Actual", "CNY", "E01", "PRCGAAP", "DataType", "CT01", "ICNone", "EC", "G1", "AJ01"};
        String[] debit = java.util.Arrays.copyOf(row, header.length);
        String[] credit = java.util.Arrays.copyOf(row, header.length);
        System.arraycopy(new String[] {"1001", "1750", ""}, 0, debit, row.length, 3);
        System.arraycopy(new String[] {"1002", "", "1750"}, 0, credit, row.length, 3);
        host.run("use bcm_apphome", "import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust "
                + JobHost.workbook(folder.newFile("cvt.xlsx"), header, debit, credit).getPath());
        assertTrue(host.printed(), host.printed().contains("2 read, 0 failed"));
        List<String> amounts = new ArrayList<>();
        for (DynamicObject stored : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "account.number, cvtbeforedebit, cvtbeforecredit, debit, credit",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "account.number")) {
            amounts.add(stored.getString("account.number") + " " + stored.getBigDecimal("cvtbeforedebit").stripTrailingZeros().toPlainString() + "/"
                    + stored.getBigDecimal("cvtbeforecredit").stripTrailingZeros().toPlainString() + " " + stored.getBigDecimal("debit").stripTrailingZeros().toPlainString()
                    + "/" + stored.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        assertEquals("[1001 1750/0 1750/0, 1002 0/1750 0/1750]", amounts.toString());
    }

    /**
     * The entry page's rate difference (btn_adddiffentry) on an adjustment imported in CNY whose group balances before
     * conversion (10 each side) but not after (at its rows' rates 6.5 and 6.4: 65 debit, 64 credit): the difference row on
     * the model's rate difference account 6603, a credit-side account made on the dimension manager's account page and
     * picked on the multi-currency setting's rate difference row, credits 1 with its sum in that account's direction
     * (credit less debit), as the entry's other rows keep theirs.
     */
    @Test
    public void rateDifferenceRowKeepsItsSumInItsAccountsDirection() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 6603", "set name FX", "set drcrdirect \"2\"", "op save", "close", "close");
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long account = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel,
                new kd.bos.orm.query.QFilter("number", "=", "6603")}).getLong("id");
        host.run("use bcm_apphome", "open bcm_adjustcvtsetting", "newrow ratediffentry", "row ratediffentry 0", "click rate_account", "node membertreeap " + account,
                "click addoneb", "click btnok", "use bcm_adjustcvtsetting", "item toolbarap btn_save", "close");
        String[] header = {"model.shownumber", "number", "name", "scenario.number", "year.number", "period.number", "bussnesstype", "entity.number", "process_imp.number",
                "datasort_imp.number", "cvtbeforecurrency.number", "entryentity.org_imp.number", "entryentity.multigaap_imp.number", "entryentity.datatype_imp.number",
                "entryentity.changetype_imp.number", "entryentity.icorg_imp.number", "entryentity.currency_imp.number", "entryentity.groupnum", "entryentity.audittrail_imp.number",
                "entryentity.account_imp.number", "entryentity.rate_imp", "entryentity.cvtbeforedebit", "entryentity.cvtbeforecredit"};
        String[] row = {"M001", "ADJ-501", "Foreign", "MRpt", "FY2026", "M_M01", "ADJUSTSUBLEVEL", "E01", "ADJ", "Actual", "CNY", "E01", "PRCGAAP", "DataType", "CT01", "ICNone", "EC", "G1", "AJ01"};
        String[] debit = java.util.Arrays.copyOf(row, header.length);
        String[] credit = java.util.Arrays.copyOf(row, header.length);
        System.arraycopy(new String[] {"1001", "6.5", "10", ""}, 0, debit, row.length, 4);
        System.arraycopy(new String[] {"1002", "6.4", "", "10"}, 0, credit, row.length, 4);
        host.run("use bcm_apphome", "import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin bcm_rptadjust "
                + JobHost.workbook(folder.newFile("ADJ-501.xlsx"), header, debit, credit).getPath());
        openEntry("ADJ-501");
        host.run("item toolbarap btn_adddiffentry");
        DynamicObject diff = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "account.number, debit, credit, summoney",
                new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("entryrowtype", "=", "1")});
        assertEquals(host.printed(), "6603 0/1=1", diff.getString("account.number") + " " + diff.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/"
                + diff.getBigDecimal("credit").stripTrailingZeros().toPlainString() + "=" + diff.getBigDecimal("summoney").stripTrailingZeros().toPlainString());
    }

    /** The entry page (bcm_adjustoffset_entry) opened on the stored adjustment (its number) as the entry list opens it. */
    private AbstractFormView openEntry(String number) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id",
                new kd.bos.orm.query.QFilter("number", "=", number).toArray()).get("id"), "bcm_rptadjust");
        kd.fi.bcm.business.adjust.model.AdjustModel am = new kd.fi.bcm.business.adjust.model.AdjustModel();
        am.loadDynaObj2Model(stored);
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(am.getModelId()));
        param.setCustomParam("opentype", "adjust");
        param.setCustomParam("model", am.getModelId());
        param.setCustomParam("process", "ADJ");
        param.setCustomParam("op_scene", am.getScenarioId());
        param.setCustomParam("op_year", am.getYearId());
        param.setCustomParam("op_period", am.getPeriodId());
        param.setStatus(kd.bos.bill.OperationStatus.EDIT);
        param.setCustomParam("cslscheme", 0L);
        param.setCustomParam("adjust_model", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(am));
        host.run("use bcm_apphome").showForm(param);
        return host.run("use bcm_adjustoffset_entry");
    }

    /**
     * Saving an entry from its sheet: the entry page builds its sheet from the adjustment's stored rows; its save checks
     * the sheet's rows (a group whose debit and credit differ is refused) and, with the sheet the client sends back, saves
     * the adjustment (status B) with its rows.
     */
    @Test
    public void entrySheetBuiltFromStoredRowsIsSaved() throws java.io.IOException {
        modelWithEntryMembers();
        importAdjustment("ADJ-202", new String[] {"AJ01", "1001", "10", ""});
        importAdjustment("ADJ-201", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        AbstractFormView page = openEntry("ADJ-202");
        host.run("item toolbarap btn_save");
        assertTrue(host.printed(), page.getMessages().toString().contains("第2行分录借贷不平衡（G1）：借方合计10，贷方合计0。"));
        page = openEntry("ADJ-201");
        host.run("item toolbarap btn_save", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), page.getMessages().toString().contains("已保存成功。"));
        DynamicObject stored = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id, status", new kd.bos.orm.query.QFilter("number", "=", "ADJ-201").toArray());
        assertEquals("B", stored.getString("status"));
        assertEquals(2, kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "id", new kd.bos.orm.query.QFilter("adjust", "=", stored.get("id")).toArray()).size());
    }

    /**
     * Imports a common adjustment template through the template import: its first row (header fields, its first common
     * dimension and sheet row, and an effective period where it is longer), then rows of a common dimension and a sheet row each (the dimension, member, spread
     * dimension, group, account, debit, credit), with the model's AuditTrail AJ01, ChangeType CT01, MultiGAAP PRCGAAP,
     * InternalCompany ICNone and DataSort Actual.
     */
    private void importCommonTemplate(String[] first, String[]... more) throws java.io.IOException {
        String[][] common = {{"AuditTrail", "AJ01"}, {"ChangeType", "CT01"}, {"MultiGAAP", "PRCGAAP"}, {"InternalCompany", "ICNone"}, {"DataSort", "Actual"}};
        String[][] sheet = new String[2 + more.length + common.length][];
        String[] header = {"model.shownumber", "number", "name.zh_CN", "templatecatalog.number", "executeorder", "desc", "bussnesstype", "linkcreatetype",
                "balancetype", "journaltype", "multiplecurrency", "tmplscenario.scenario.number", "tmplscenario.scope", "tmplscenario.isexcept",
                "commembentry.comdimension.number", "commembentry.commembnumber", "spreadmembentry.spreaddimension.number",
                "data.groupnum", "data.account.number", "data.debit", "data.credit", "effective.applytype", "effective.yearscope",
                "effective.effectiveyear.number", "effective.effectiveperiod.number"};
        sheet[0] = java.util.Arrays.copyOf(header, first.length);
        sheet[1] = first;
        for (int r = 0; r < more.length + common.length; r++) {
            // a row of the template's entries only: its common dimension and its sheet row
            String[] row = new String[first.length];
            java.util.Arrays.fill(row, "");
            String[] cells = r < more.length ? more[r] : common[r - more.length];
            System.arraycopy(cells, 0, row, 14, cells.length);
            sheet[r + 2] = row;
        }
        int logs = kd.bos.servicehelper.QueryServiceHelper.query("bos_importlog", "id", new kd.bos.orm.query.QFilter[0]).size();
        host.run("use bcm_apphome", "import kd.fi.bcm.formplugin.adjust.importplugin.AdjComTplBatchImportPlugin bcm_commadjust_tpl_import "
                + JobHost.workbook(folder.newFile(first[1] + ".xlsx"), sheet).getPath());
        // the import ran to its end past afterSaveBatch (the import pattern set, as the import page sets it) and logged its result
        assertEquals(host.printed(), logs + 1, kd.bos.servicehelper.QueryServiceHelper.query("bos_importlog", "id", new kd.bos.orm.query.QFilter[0]).size());
    }

    /**
     * The paper template list's btn_invstimport on 报表调整模板 opens the import start page for the bill form bcm_commadjust_tpl_import:
     * its three templates come in; imported again, each is refused (the model holds its number).
     */
    @Test
    public void commonTemplatesAreImportedFromTheListsImport() {
        long modelId = modelWithEntryMembers();
        for (int round = 0; round < 2; round++) {
            AbstractFormView start = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "set scenario " + memberId(new kd.bos.orm.query.QFilter("model", "=", modelId),
                    "bcm_scenemembertree", "MRpt"), "node templatecatalog 报表调整模板", "item toolbarap btn_invstimport");
            assertEquals(host.printed(), "bcm_commadjust_tpl_import", start.getFormShowParameter().getCustomParam("BillFormId"));
            host.run("upload src/main/resources/launcher/data/adjust-templates.xlsx", "click btnok", "print", "close", "close", "close");
        }
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=3") && host.printed().contains("control Label[failed] text=3"));
        assertEquals(3, kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "id", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * Saving from the adjustment template editor (bcm_adjustpapertempedit, opened from the paper template list's number):
     * the imported template TPL02, renamed there and saved with the sheet the client sends back, stays the template
     * (bcm_papertemplate: its id, group, type, catalog, common dimensions, sheet, effective period and scenario settings), listed and
     * reopened under its new name; a number the numbering rule refuses is not saved.
     */
    @Test
    public void templateEditorSavesTheTemplate() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        // a detail member of DataType, imported in the dimension manager (its DataType tree shown with isstate 1; its root takes no member form child)
        java.io.File dataTypes = JobHost.workbook(folder.newFile("dt.xlsx"), new String[][] {{"x # bcm_userdefinedmemberimp # bcm"}, {""},
                {"dimension.number", "parent.number", "number", "name", "storagetype"}, {"D", "P", "N", "M", "S"}, {"DataType", "DataType", "DT01", "Amount", "2"}});
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" isstate=\"1\"", "node treeviewap 数据类型(DT)", "row treeentryentity 0",
                "item toolbarap barimportcc", "upload " + dataTypes, "click btnok", "close", "close", "node treeviewap 数据类型(DT)", "print");
        assertTrue(host.printed(), host.printed().contains("longnumber=DataType!DT01"));
        host.run("close");
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "close");
        importCommonTemplate(new String[] {"M001", "TPL02", "Reclass", "PRTADJUST", "1", "", "RADJ", "1", "1", "1", "0", "MRpt", "10", "0", "Process", "",
                "Account", "1", "1002", "10", "", "1", "2", "FY2026", "M_M01"}, new String[] {"Currency", "EC", "", "1", "1001", "", "10"}, new String[] {"DataType", "DT01"});
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        DynamicObject imported = BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "id",
                new kd.bos.orm.query.QFilter("number", "=", "TPL02").toArray()).get("id"), "bcm_papertemplate");
        DynamicObject period = imported.getDynamicObjectCollection("effective").get(0);
        AbstractFormView editor = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 报表调整模板",
                "link number 0", "use bcm_adjustpapertempedit", "set number TPL@02", "item toolbarap btn_save");
        assertTrue(host.printed(), editor.getMessages().toString().contains("模板编码不可包含半角数字"));
        host.run("set number TPL02", "set name Reclass2", "item toolbarap btn_save", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "[]", JobHost.errors(editor).toString());
        assertTrue(host.printed(), editor.getMessages().contains("[success] 保存成功。"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(imported.getPkValue(), "bcm_papertemplate");
        assertEquals("Reclass2 TPL02", saved.getString("name") + " " + saved.getString("number"));
        assertEquals(sheetText(imported), sheetText(saved));
        for (String field : new String[] {"group", "templatetype", "templatecatalog", "status"}) {
            assertEquals(field, String.valueOf(imported.get(field) instanceof DynamicObject ? ((DynamicObject) imported.get(field)).getPkValue() : imported.get(field)),
                    String.valueOf(saved.get(field) instanceof DynamicObject ? ((DynamicObject) saved.get(field)).getPkValue() : saved.get(field)));
        }
        assertEquals(imported.getDynamicObjectCollection("commembentry").size(), saved.getDynamicObjectCollection("commembentry").size());
        DynamicObject effective = saved.getDynamicObjectCollection("effective").get(0);
        assertEquals(period.getLong("effectiveyear") + " " + period.getLong("effectiveperiod"), effective.getLong("effectiveyear") + " " + effective.getLong("effectiveperiod"));
        editor = host.run("close", "use bcm_papertemplatelist", "node templatecatalog 报表调整模板", "print", "link number 0", "use bcm_adjustpapertempedit");
        assertTrue(host.printed(), host.printed().contains("TPL02 Reclass2"));
        assertEquals(host.printed(), "Reclass2 MRpt 月报 []", editor.getModel().getValue("name") + " " + editor.getModel().getValue("scenarioset") + " " + JobHost.errors(editor));
    }

    /**
     * The entry catalogs: the entry list's btn_catalog page (bcm_adjustmange, opened as the licensed list opens it, with
     * KEY_MODEL_ID) makes the catalogs AC01 and AC02 through the catalog form and refuses to delete its root; the template
     * editor's catalog picker (bcm_adjustcatalogf7) lists them, and the one picked there is saved as the template's catalog,
     * which the catalog page then refuses to delete.
     */
    @Test
    public void entryCatalogsMadeOnTheCatalogPageArePickedForATemplate() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        kd.bos.form.FormShowParameter catalogs = new kd.bos.form.FormShowParameter();
        catalogs.setFormId("bcm_adjustmange");
        catalogs.setCustomParam("KEY_MODEL_ID", modelId);
        catalogs.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        host.run("use bcm_apphome").showForm(catalogs);
        AbstractFormView page = host.run("use bcm_adjustmange");
        for (String[] catalog : new String[][] {{"AC01", "Reclass"}, {"AC02", "Elimination"}}) {
            host.run("use " + page.getPageId(), "node templatecatalog 分录分类", "click btn_addnew", "set number " + catalog[0], "set name " + catalog[1], "op save", "close");
        }
        host.run("use " + page.getPageId(), "node templatecatalog 分录分类", "click btn_delete");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 根节点不能删除。"));
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());

        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "close");
        importCommonTemplate(new String[] {"M001", "TPL03", "Reclass", "PRTADJUST", "1", "", "RADJ", "1", "1", "1", "0", "MRpt", "10", "0", "Process", "",
                "Account", "1", "1002", "10", ""}, new String[] {"Currency", "EC", "", "1", "1001", "", "10"}, new String[] {"DataType", "DataType"});
        AbstractFormView editor = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 报表调整模板",
                "link number 0", "use bcm_adjustpapertempedit");
        AbstractFormView picker = host.run("f7 adjustcatalog", "use bcm_adjustcatalogf7", "print");
        assertEquals(host.printed(), "[]", JobHost.errors(picker).toString());
        // the picker lists the model's entry catalogs, its root under the name 分录分类; AC02 is picked
        assertTrue(host.printed(), host.printed().contains(" root 分录分类") && host.printed().contains(" AC01 Reclass"));
        long ac02 = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new kd.bos.orm.query.QFilter("number", "=", "AC02").toArray()).getLong("id");
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = ((kd.bos.list.BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection();
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).getPrimaryKeyValue().equals(ac02)) {
                host.run("select " + row);
            }
        }
        host.run("click btnok");
        assertEquals(host.printed(), "[]", JobHost.errors(editor).toString());
        host.run("use " + editor.getPageId(), "item toolbarap btn_save", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), editor.getMessages().contains("[success] 保存成功。"));
        assertEquals(host.printed(), "AC02", kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "adjustcatalog.number",
                new kd.bos.orm.query.QFilter("number", "=", "TPL03").toArray()).getString("adjustcatalog.number"));
        host.run("use " + page.getPageId(), "node templatecatalog Elimination", "click btn_delete");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 所选分类或其下级分类已被通用分录模板引用，无法删除。"));
    }

    /**
     * A currency typed into the currency column of a template editor (bcm_adjustpapertempedit) whose process is not RAdj (the
     * imported TPL04, business type RADJ, process IRpt, its Currency a sheet dimension) is taken as EC, as the template import takes
     * it: CNY typed on its rows is saved as EC.
     */
    @Test
    public void templateEditorTakesACurrencyTypedOutsideRAdjAsEC() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "close");
        importCommonTemplate(new String[] {"M001", "TPL04", "Reclass", "PRTADJUST", "1", "", "RADJ", "1", "1", "1", "0", "MRpt", "10", "0", "Process", "",
                "Account", "1", "1002", "10", ""}, new String[] {"", "", "Currency", "1", "1001", "", "10"}, new String[] {"DataType", "DataType"});
        AbstractFormView editor = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 报表调整模板",
                "link number 0", "use bcm_adjustpapertempedit", "spread adjustreport updateCellValue cell=1,4,CNY", "spread adjustreport updateCellValue cell=2,4,CNY", "item toolbarap btn_save",
                "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "[]", JobHost.errors(editor).toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "id",
                new kd.bos.orm.query.QFilter("number", "=", "TPL04").toArray()).get("id"), "bcm_papertemplate");
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.spread.domain.view.SpreadManager) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
                saved.getString("data"))).getBook().getSheet(0);
        assertEquals(host.printed(), "币种 EC EC", sheet.getCell(0, 4).getValue() + " " + sheet.getCell(1, 4).getUserObject("membnumber") + " "
                + sheet.getCell(2, 4).getUserObject("membnumber"));
    }

    /** The filled rows of a stored template's sheet (its data). */
    private static String sheetText(DynamicObject template) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.spread.domain.view.SpreadManager) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
                template.getString("data"))).getBook().getSheet(0);
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < sheet.getMaxRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            boolean filled = false;
            for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                Object value = sheet.getCell(row, col).getValue();
                filled |= value != null;
                line.append(value).append('|');
            }
            text.append(filled ? line.append('\n') : "");
        }
        return text.toString();
    }

    /**
     * Batch creation from a common template (the entry list's btn_createauto: its options page bcm_createautoelimset, then
     * the list's AdjustBatchOrgTreeNodeThreadExcute under a progress record): the template TPL01, imported through the
     * template import, whose debit is the formula GETJLENTRY(E01's adjustments on 1001)*2 and whose credit row is BN(),
     * makes an adjustment of E01 with the formula calculated (2 x the imported 10) and the balance; options without a
     * business type are refused.
     */
    @Test
    public void batchCreationMakesAnAdjustmentFromACommonTemplate() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        importAdjustment("ADJ-201", new String[] {"AJ01", "1001", "10", ""}, new String[] {"AJ01", "1002", "", "10"});
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "close");
        importCommonTemplate(new String[] {"M001", "TPL01", "Reclass", "PRTADJUST", "1", "", "ADJUSTSELFLEVEL", "1", "1", "1", "0", "MRpt", "10", "0", "Process", "",
                "Account", "1", "1002", "=GETJLENTRY(\"E01\",\"10\",\"A.1001\",\"1\")*2", ""}, new String[] {"Currency", "EC", "", "1", "1001", "", "=BN()"},
                new String[] {"DataType", "DataType"});
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        long templateId = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "id", new kd.bos.orm.query.QFilter("number", "=", "TPL01").toArray()).getLong("id");
        // enabled from the template list, on the adjustment template catalog
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 报表调整模板", "select 0", "item toolbarap btn_enable");
        assertTrue(host.printed(), host.messages().contains("[success] 已启用。"));
        // the template's editor, opened from the list on its number, reads the template's scenario settings: disabled and enabled again there
        AbstractFormView editor = host.run("link number 0", "use bcm_adjustpapertempedit", "item toolbarap btn_disable", "use bcm_adjustpapertempedit", "item toolbarap btn_enable");
        assertEquals(host.printed(), "MRpt 月报", editor.getModel().getValue("scenarioset"));
        assertEquals(host.printed(), "[]", JobHost.errors(editor).toString());
        assertTrue(host.printed(), editor.getMessages().containsAll(java.util.Arrays.asList("[success] 禁用成功。", "[success] 启用成功。")));

        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "E01")}).getLong("id");
        AbstractFormView options = host.run("use bcm_apphome", "open bcm_createautoelimset model=" + modelId + " selectNodeId=\"" + org + "\"", "use bcm_createautoelimset",
                "set createadjust false", "click btnok");
        assertTrue(host.printed(), options.getMessages().toString().contains("业务类型不能为空。"));
        options.getModel().setValue("commonpapers", new Object[] {templateId});
        host.run("set createadjust true", "click btnok");
        kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam param = (kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam) options.getReturnData();

        // the list's batchGenAutoElim on its selected organisation in MRpt, FY2026, M_M01
        long scenario = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "MRpt")}).getLong("id");
        long year = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_fymembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "FY2026")}).getLong("id");
        long period = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "M_M01")}).getLong("id");
        kd.fi.bcm.business.adjust.operation.AdjustOperationContext actx = new kd.fi.bcm.business.adjust.operation.AdjustOperationContext(modelId, scenario, year, period);
        kd.fi.bcm.business.tree.dimension.OrgTreeNode node = new kd.fi.bcm.business.tree.dimension.OrgTreeNode(String.valueOf(org), "Org1");
        kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.excuteInThread(kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.CREATEAUTOOPERATION,
                kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.dimensionsOf(modelId, scenario, year, period), new kd.fi.bcm.business.adjust.operation.OperationRunable() {
                    @Override
                    public void run(Map<String, Object> f7Map, kd.fi.bcm.business.adjust.operation.AdjRecordLog log) {
                        kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute excutor = new kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute(actx, org, param, log);
                        excutor.setOrgTreeNode(node);
                        excutor.excute();
                    }

                    @Override
                    public int getCount() {
                        return 1;
                    }
                });
        // the list then opens the operation's progress page
        kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.openAdjustOperLog(host.current(), kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.CREATEAUTOOPERATION,
                kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper.dimensionsOf(modelId, scenario, year, period), null);
        AbstractFormView progress = host.run("use bcm_adjustoperprogress", "click progrefresh");
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) progress.getControl("billlistap")).getCurrentListAllRowCollection().size());
        DynamicObject record = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_adjustprogressentity", "successcount, errorcount, failedlog", ofModel.toArray());
        assertEquals(record.getString("failedlog"), "1 0", record.getInt("successcount") + " " + record.getInt("errorcount"));
        List<String> created = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust.entity.number, adjust.status, account.number, debit, credit",
                new kd.bos.orm.query.QFilter("adjust.template", "=", templateId).toArray(), "seq")) {
            created.add(row.getString("adjust.entity.number") + " " + row.getString("adjust.status") + " " + row.getString("account.number") + " "
                    + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " " + row.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        assertEquals("[E01 A 1002 20 0, E01 A 1001 0 20]", created.toString());
    }

    /**
     * A schedule plan of automatic entries (createautoadjust: RptCreateAutoAdjust calls AdjustMsService.createAutoAdjust) on E01
     * in M_M04, from the common templates: run while no template is enabled it makes nothing (没有可生成的自动分录。); with TPL01
     * (1002 debit 10, 1001 credit 10, continued each period) imported and enabled on the paper template list it makes TPL01's
     * adjustment of E01 there (生成自动分录完成。), which its entry page, opened from the query, lays out from TPL01's dimensions; its
     * save is refused by CM003 (the model has none, then its item 手工 off) and, with 手工 switched on, keeps its rows, still automatic
     * (source type 2).
     */
    @Test
    public void scheduledPlanMakesTheAutomaticEntries() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        DynamicObject made = madeByAutoPlan(modelId);
        assertEquals("[没有可生成的自动分录。, 生成自动分录完成。]", scheduleLog(modelId).toString());
        assertEquals("E01 M_M04 2 Reclass", made.getString("entity.number") + " " + made.getString("period.number") + " " + made.getString("sourcetype") + " " + made.getString("name"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "account.number, debit, credit",
                new kd.bos.orm.query.QFilter("adjust", "=", made.get("id")).toArray(), "seq")) {
            rows.add(row.getString("account.number") + " " + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " " + row.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        assertEquals("[1002 10 0, 1001 0 10]", rows.toString());
        // opened from the query of M_M04 (its process) on the entry page, it lays out the template's columns and saves (status B) with its values
        DynamicObject process = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjustdata", "process", new kd.bos.orm.query.QFilter("adjust", "=", made.get("id")).toArray());
        AbstractFormView entry = host.run("use bcm_apphome", "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + made.get("scenario.id")
                + ",\"year\":" + made.get("year.id") + ",\"period\":" + made.get("period.id") + ",\"Process\":" + process.get("process") + "}", "use bcm_rptadjustquery_edit",
                "item toolbarap btn_query", "link number 0", "use bcm_adjustoffset_entry");
        // the entry page's save checks (AdjustControlConstant: btn_save) ask CM003, which the model lacks: its rows' entry source 手工 is not allowed
        String refused = "[[error] RptAdjustOffsetPlugin: KDBizException: 自动生成的调整抵销分录不支持打回或修改，如需执行该操作，请联系管理员。]";
        host.run("item toolbarap btn_save");
        assertEquals(host.printed(), refused, JobHost.errors(entry).toString());
        // CM003 made on the common setting page; on its items' page (bcm_childconfig) 手工 (entry source 3) is off until switched on
        entry.getMessages().clear();
        host.run("open bcm_configsetting", "set model " + modelId, "set number CM003", "set name Param003", "set config \"1\"", "op save", "close",
                "open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter", "link number 0", "op save", "close",
                "use " + entry.getPageId(), "item toolbarap btn_save");
        assertEquals(host.printed(), refused, JobHost.errors(entry).toString());
        entry.getMessages().clear();
        AbstractFormView items = host.run("use bcm_configsettinglist", "link number 0");
        assertEquals("3", items.getModel().getEntryEntity("entryentity").get(2).getString("businesstypevalue"));
        host.run("set isshow true 2", "op save", "close", "use " + entry.getPageId(), "item toolbarap btn_save", "use " + entry.getPageId(),
                "spread adjustreport invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "[]", JobHost.errors(entry).toString());
        assertTrue(host.printed(), entry.getMessages().contains("[success] 已保存成功。"));
        rows.clear();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust.status, adjust.sourcetype, entity.number, account.number, debit, credit",
                new kd.bos.orm.query.QFilter("adjust", "=", made.get("id")).toArray(), "seq")) {
            rows.add(row.getString("adjust.status") + " " + row.getString("adjust.sourcetype") + " " + row.getString("entity.number") + " " + row.getString("account.number") + " "
                    + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " " + row.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        // still automatic (source type 2): the save keeps the types AdjustSaveOperation.NOCHANGESOURCETYPESET holds
        assertEquals("[B 2 E01 1002 10 0, B 2 E01 1001 0 10]", rows.toString());
    }

    /**
     * A schedule plan of continuing entries (continueentry: RptContinueEntryOperator calls AdjustMsService.continueEntry) on E01,
     * picked on the member picker, in M_M05 continues the period-continued adjustment the automatic entry plan made in M_M04
     * (生成延续分录完成。); run again, nothing is left to continue (没有可延续的分录).
     */
    @Test
    public void scheduledPlanMakesTheContinuingEntries() throws java.io.IOException {
        long modelId = modelWithEntryMembers();
        DynamicObject made = madeByAutoPlan(modelId);
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long may = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", "M_M05")}).getLong("id");
        runPlan(modelId, "CONT", 1, "set dispatchtype continueentry", "click entity", "node membertreeap " + made.getLong("entity.id"), "click addoneb", "click btnok",
                "use bcm_dispatchparam", "f7 scenario " + made.getLong("scenario.id"), "f7 year " + made.getLong("year.id"), "f7 period " + may);
        host.run("task schedule id=CONT");
        assertEquals("[没有可生成的自动分录。, 生成自动分录完成。, 生成延续分录完成。, 没有可延续的分录]", scheduleLog(modelId).toString());
        DynamicObject continued = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "extendfrom, status, entity.number",
                new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("period", "=", may)});
        assertEquals(made.getLong("id") + " B E01", continued.getLong("extendfrom") + " " + continued.getString("status") + " " + continued.getString("entity.number"));
    }

    /**
     * TPL01 imported, the plan AUTO of automatic entries on E01 in MRpt, FY2026, M_M04 (the adjust template chosen, organisation only)
     * run once before TPL01 is enabled on the paper template list and once after; the adjustment it made.
     */
    private DynamicObject madeByAutoPlan(long modelId) throws java.io.IOException {
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "close");
        importCommonTemplate(new String[] {"M001", "TPL01", "Reclass", "PRTADJUST", "1", "", "RADJ", "1", "1", "1", "0", "MRpt", "10", "0", "Process", "", "Account",
                "1", "1002", "10", ""}, new String[] {"Currency", "EC", "", "1", "1001", "", "10"}, new String[] {"DataType", "DataType"});
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        String[] ids = new String[4];
        String[][] members = {{"bcm_scenemembertree", "MRpt"}, {"bcm_fymembertree", "FY2026"}, {"bcm_periodmembertree", "M_M04"}, {"bcm_entitymembertree", "E01"}};
        for (int i = 0; i < ids.length; i++) {
            ids[i] = kd.bos.servicehelper.QueryServiceHelper.queryOne(members[i][0], "id", new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("number", "=", members[i][1])}).getString("id");
        }
        runPlan(modelId, "AUTO", 0, "set dispatchtype createautoadjust", "f7 scenario " + ids[0], "f7 year " + ids[1], "f7 period " + ids[2], "f7 mergeentity " + ids[3],
                "set createadjust true", "set iscommonpaperselected true", "set orgscope \"1\"");
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "node templatecatalog 报表调整模板", "select 0", "item toolbarap btn_enable", "close",
                "task schedule id=AUTO");
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_rptadjust", "id, name, sourcetype, entity.id, entity.number, scenario.id, year.id, period.id, period.number",
                new kd.bos.orm.query.QFilter[] {ofModel, new kd.bos.orm.query.QFilter("period", "=", Long.parseLong(ids[2]))});
    }

    /** A plan (its number, its row on the plan list) of one step made on the step page (its type and parameters set by the steps given), saved, enabled and run once. */
    private void runPlan(long modelId, String number, int row, String... step) {
        host.run("use bcm_apphome", "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number " + number, "set name " + number,
                "f7 executor 1", "click execplan", "set plan \"0 0 2 * * ?\"", "op save", "use bcm_intelschedule", "click addlabel", "set name " + number,
                "set laststatus \"0\"", "set resulttype \"1\"", "set sendtype \"1\"");
        host.run(step);
        host.run("click btn_ok", "use bcm_intelschedule", "op save", "close", "use bcm_intelschedulelist", "select " + row, "item toolbarap1 btn_enable", "close",
                "task schedule id=" + number);
    }

    /** The messages of the model's schedule plan runs, in their order. */
    private static List<String> scheduleLog(long modelId) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject log : kd.bos.servicehelper.QueryServiceHelper.query("bcm_intelschedule_log", "desc", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "id")) {
            messages.add(log.getString("desc"));
        }
        return messages;
    }

    /**
     * Batch creation from an invested-company template at the merge node P01: the shareholding P01 -> C01 (60 %) saved on
     * the investee's page (InvestJobTest), the template made on its page from the elimination template list (an offset
     * account made on the dimension manager's account page; the debit Getinvper(share scale)*1000 typed in the formula editor,
     * a BN credit), assigned to P01 on the list's assignment page (bcm_invelim_distribution: without an organisation
     * picked it is refused), makes P01's elimination of the relation, 600 each side, once audited on its page; while it
     * is only saved it makes none.
     */
    @Test
    public void batchCreationMakesAnEliminationFromAnInvestedCompanyTemplate() throws java.io.IOException {
        long[] made = investedTemplateAssignedToP01(null);
        List<String> created = new ArrayList<>();
        for (String status : new String[] {"A", "C"}) {
            if ("C".equals(status)) {
                host.run("use bcm_invelimtemplate", "op audit");
            }
            for (String row : eliminationsOfP01(made)) {
                created.add(status + " " + row);
            }
        }
        assertEquals(host.printed(), "[C P01 P01->C01 1501 600 0, C P01 P01->C01 1501 0 600]", created.toString());
    }

    /**
     * Batch creation in a quarter takes the shareholdings dated up to the quarter's end: with P01 -> C01 dated 2026-05-01 on
     * the investee's page and the quarters Q_Q1 and Q_Q2 made by the save of a model detailed to quarters, P01 gets no
     * elimination in Q_Q1 and the relation's in Q_Q2.
     */
    @Test
    public void batchCreationInAQuarterTakesTheShareholdingsUpToItsEnd() throws java.io.IOException {
        long[] made = investedTemplateAssignedToP01(new InvestJobTest() {
            @Override
            long newModelWithMonths() { // M001 detailed to quarters too: its save makes Q_Q1 to Q_Q4 (switched on later, its edit page saves none)
                host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                        "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                        "set isdetailtoqrt true", "op save", "close", "close");
                return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model", "id", new kd.bos.orm.query.QFilter("shownumber", "=", "M001").toArray()).getLong("id");
            }
        }, null);
        host.run("use bcm_invelimtemplate", "op audit");
        host.run("use bcm_apphome", "open bcm_invsharerelalist model=" + made[0], "node tree_org Child", "item toolbarap btn_addnew",
                "set investdate 2026-05-01T00:00:00 0", "item tbmain bar_save", "close", "close");
        assertEquals(host.printed(), "[]", eliminationsOfP01(made, "Q_Q1").toString());
        assertEquals(host.printed(), "[P01 P01->C01 1501 600 0, P01 P01->C01 1501 0 600]", eliminationsOfP01(made, "Q_Q2").toString());
    }

    /** The assignment details (btn_detail, bcm_templateassigndetail) of P01's record: a withdrawal with none picked is refused; withdrawn
     *  and assigned again to P01 and all below it (range 50), the template applies to P01 and C01. */
    @Test
    public void assignmentDetailsListTheOrganisationsOfTheRange() throws java.io.IOException {
        investedTemplateAssignedToP01(null);
        AbstractFormView assignment = host.run("use bcm_invelim_distribution", "click btn_unassign");
        assertTrue(host.printed(), assignment.getMessages().contains("[tip] 请选择要反分配记录的数据行。"));
        AbstractFormView details = host.run("select 0", "click btn_unassign", "confirm yes", "set rangevalue 50 0", "row dentity 0",
                "item toolbarap btn_assign", "click btn_detail");
        List<Object> names = new ArrayList<>();
        details.getModel().getEntryEntity("entryentity1").forEach(row -> names.add(row.get("entity1")));
        assertEquals("bcm_templateassigndetail", details.getFormId());
        assertEquals(host.printed(), "[Child, Parent]", names.stream().map(String::valueOf).sorted().collect(java.util.stream.Collectors.toList()).toString()); // C01 and P01, as the test data names them, in any order
    }

    /**
     * An invested-company template of a relation type (its invrelatypebase, picked on its page) eliminates the relations
     * of that type only: the shareholding P01 -> C01 is a direct investment, so a template of minority holdings makes
     * nothing for it, until P01's relations of the period (bcm_invrelation, as the relation search keeps them) give the
     * pair that type. P01's picker of the templates of that type assigned to it lists the template.
     */
    @Test
    public void investedCompanyTemplateEliminatesRelationsOfItsTypeOnly() throws java.io.IOException {
        long[] made = investedTemplateAssignedToP01(kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.MinRelaType);
        host.run("use bcm_invelimtemplate", "op audit");
        assertEquals(host.printed(), "[]", eliminationsOfP01(made).toString());
        // P01's template picker of a relation type (bcm_invelimtplassign, opened as its outside caller does): IT01 listed and preselected, an id not listed (1) selects nothing
        AbstractFormView picker = host.run("open bcm_invelimtplassign model=" + made[0] + " orgId=" + made[1] + " invrelatypeNumber=\"5\" categorized=\"1\" value=[{\"id\":" + made[2] + "},{\"id\":1}]");
        assertEquals(host.printed(), "bcm_invelimtplassign [" + made[2] + "]", picker.getFormId() + " " + java.util.Arrays.toString(((kd.bos.list.BillList) picker.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()));
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", made[0]);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
        relation.set("model", made[0]);
        relation.set("orgunit", made[1]);
        String[][] members = {{"scenario", "bcm_scenemembertree", "MRpt"}, {"year", "bcm_fymembertree", "FY2026"}, {"period", "bcm_periodmembertree", "M_M03"},
                {"shareholder", "bcm_icmembertree", "P01"}, {"investeecompany", "bcm_entitymembertree", "C01"}};
        for (String[] member : members) {
            relation.set(member[0], kd.bos.servicehelper.QueryServiceHelper.queryOne(member[1], "id", new kd.bos.orm.query.QFilter[] {ofModel,
                    new kd.bos.orm.query.QFilter("number", "=", member[2])}).getLong("id"));
        }
        relation.set("invrelatype", kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.MinRelaType.getType());
        relation.set("isdelete", "0");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        assertEquals(host.printed(), "[P01 P01->C01 1501 600 0, P01 P01->C01 1501 0 600]", eliminationsOfP01(made).toString());
    }

    /**
     * The shareholding P01 -> C01 (InvestJobTest), an offset account 1501 made on the dimension manager's account page and the
     * saved invested-company template IT01 (of the relation type given, one of the model's preset relation types, picked on its page), assigned to
     * P01 on the template list's assignment page; the model's, P01's and the template's ids.
     */
    private long[] investedTemplateAssignedToP01(kd.fi.bcm.common.enums.invest.InvRelaTypeEnum relationType) throws java.io.IOException {
        return investedTemplateAssignedToP01(new InvestJobTest(), relationType);
    }

    /** As investedTemplateAssignedToP01, the shareholding added by the InvestJobTest given. */
    private long[] investedTemplateAssignedToP01(InvestJobTest invest, kd.fi.bcm.common.enums.invest.InvRelaTypeEnum relationType) throws java.io.IOException {
        long modelId = invest.addShareholding();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        long p01 = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel,
                new kd.bos.orm.query.QFilter("number", "=", "P01")}).getLong("id");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1501", "set name LTI", "set isaccountoffset true", "op save", "close", "close", "use bcm_apphome");
        // an offset account as the offset-account pickers filter it (its part's isaccountoffset)
        long account = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel,
                new kd.bos.orm.query.QFilter("number", "=", "1501"), new kd.bos.orm.query.QFilter("accountpart.isaccountoffset", "=", true)}).getLong("id");
        long scenario = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new kd.bos.orm.query.QFilter[] {ofModel,
                new kd.bos.orm.query.QFilter("number", "=", "MRpt")}).getLong("id");
        // the list's scenario is the new template's scenario set (scenarioset, must-input): with none picked its save is refused
        host.run("open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "node templatecatalog 模板分类", "item toolbarap tblnew new", "set billno IT00",
                "set name Holding", "op save");
        assertTrue(host.printed(), host.printed().contains("save: failed scenarioset 不能为空"));
        host.run("close", "set scenario " + scenario, "node templatecatalog 模板分类", "item toolbarap tblnew new", "set billno IT01", "set name Holding",
                "newrow invelimtplentry", "row invelimtplentry 0", "f7 account " + account + " 0", "click ruleexpr",
                "custom invchangeformulatext getText Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000", "use bcm_invelimtemplate",
                "newrow invelimtplentry", "row invelimtplentry 1", "f7 account " + account + " 1", "click ruleexprdept", "click bn", "click confirm",
                "custom invchangeformulatext getText {\"bn\"}", "use bcm_invelimtemplate");
        if (relationType != null) {
            // the model's preset relation type of that number (its save makes the built-in types)
            DynamicObject type = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_invrelatype", "id", new kd.bos.orm.query.QFilter[] {ofModel,
                    new kd.bos.orm.query.QFilter("number", "=", relationType.getType())});
            host.run("f7 invrelatypebase " + type.getLong("id"));
        }
        AbstractFormView page = host.run("op save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        AbstractFormView assignment = host.run("use bcm_invelimlist", "item toolbarap btn_distribute", "use bcm_invelim_distribution",
                "node temcatalogtree Holding", "item toolbarap btn_assign");
        assertTrue(host.printed(), assignment.getMessages().contains("[tip] 请选择要分配的组织。"));
        host.run("click btn_selectentity", "node membertreeap " + p01, "click addoneb", "click btnok", "use bcm_invelim_distribution", "row dentity 0",
                "item toolbarap btn_assign");
        assertTrue(host.printed(), assignment.getMessages().contains("[success] 分配成功。"));
        // the page lists the assignment (its template filed in the catalog root the model's save makes, under the root's long number)
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) assignment.getControl("billlistap")).getCurrentListAllRowCollection().size());
        return new long[] {modelId, p01, (Long) page.getModel().getDataEntity().getPkValue()};
    }

    /** Batch creation of invested-company eliminations at P01 in MRpt, FY2026, M_M03: the rows made from the template (organisation, relation, account, debit, credit). */
    private List<String> eliminationsOfP01(long[] made) {
        return eliminationsOfP01(made, "M_M03");
    }

    /** As eliminationsOfP01, in the period of the number given. */
    private List<String> eliminationsOfP01(long[] made, String period) {
        kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam param = new kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam();
        param.setScope(1);
        param.setCreateElim(true);
        param.setInvestTempSelected(true);
        long[] slice = new long[3];
        String[][] members = {{"bcm_scenemembertree", "MRpt"}, {"bcm_fymembertree", "FY2026"}, {"bcm_periodmembertree", period}};
        for (int i = 0; i < members.length; i++) {
            slice[i] = kd.bos.servicehelper.QueryServiceHelper.queryOne(members[i][0], "id", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("model", "=", made[0]),
                    new kd.bos.orm.query.QFilter("number", "=", members[i][1])}).getLong("id");
        }
        kd.fi.bcm.business.adjust.operation.AdjustOperationContext actx = new kd.fi.bcm.business.adjust.operation.AdjustOperationContext(made[0], slice[0], slice[1], slice[2]);
        new kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute(actx, made[1], param, new kd.fi.bcm.business.adjust.operation.AdjRecordLog()).excute();
        List<String> created = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_rptadjustdata", "adjust.entity.number, adjust.description, account.number, debit, credit",
                new kd.bos.orm.query.QFilter("adjust.template", "=", made[2]).toArray(), "seq")) {
            created.add(row.getString("adjust.entity.number") + " " + row.getString("adjust.description") + " " + row.getString("account.number") + " "
                    + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " " + row.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        return created;
    }

    /**
     * Common adjustment templates made from the paper template list on the 报表调整模板 catalog (btn_addtemplate): the
     * basic-information page (bcm_adjustpapertemplate) refuses a number the model's templates have and one BCMNumberRule
     * refuses, and its OK hands the template's attributes (AdjustTemplateControlEnum) to the editor (bcm_adjustpapertempedit),
     * which lays out the sheet and, with its common members picked, saves the template under the catalog; the list shows
     * both with their attributes and reopens one; the execute order page (btn_executeorder on both: bcm_adjustpapertemporder)
     * refuses 0 and saves, logs and lists 7 on both.
     */
    @Test
    public void commonTemplatesAreMadeFromTheListAndOrdered() {
        long modelId = modelWithEntryMembers();
        String[] editor = {"use bcm_adjustpapertempedit", "f7 bcm_audittrialmembertree_audittrail", "row treeentryentity 3", "click btnok",
                "use bcm_adjustpapertempedit", "f7 bcm_datasortmembertree_datasort", "row treeentryentity 1", "click btnok",
                "use bcm_adjustpapertempedit", "item toolbarap btn_save", "use bcm_adjustpapertempedit",
                "spread adjustreport invokePluginMethod invokemethod=actionSave data={}"};
        // the list's scenario, which a new template's scenario setting starts from
        long scenario = memberId(new kd.bos.orm.query.QFilter("model", "=", modelId), "bcm_scenemembertree", "MRpt");
        AbstractFormView basic = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "set scenario " + scenario, "node templatecatalog 报表调整模板",
                "item toolbarap btn_addtemplate", "set number TPL11", "set name First", "click btn_ok");
        assertEquals(host.printed(), "[]", JobHost.errors(basic).toString());
        // its save before the common members are picked is refused
        AbstractFormView saved = host.run("use bcm_adjustpapertempedit", "item toolbarap btn_save");
        assertTrue(host.printed(), saved.getMessages().toString().contains("通用维[审计线索, 数据分类]成员为空或者成员已被删除，请检查。"));
        saved = host.run(editor);
        assertTrue(host.printed(), saved.getMessages().contains("[success] 保存成功。"));
        assertEquals(host.printed(), 1, JobHost.errors(saved).size());
        basic = host.run("close", "use bcm_papertemplatelist", "item toolbarap btn_addtemplate", "set number TPL11", "set name Second", "click btn_ok");
        assertTrue(host.printed(), basic.getMessages().contains("[tip] 编码“TPL11”已存在。"));
        host.run("set number TPL@12", "click btn_ok");
        assertTrue(host.printed(), basic.getMessages().toString().contains("模板编码不可包含半角数字"));
        host.run("set number TPL12", "set bussnesstype RADJ", "set balancetype \"0\"", "click btn_ok");
        saved = host.run(editor);
        assertEquals(host.printed(), "[]", JobHost.errors(saved).toString());

        List<String> templates = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_papertemplate", "number, name, templatecatalog.name, bussnesstype, balancetype, linkcreatetype, multiplecurrency",
                new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "number")) {
            templates.add(row.getString("number") + " " + row.getString("name") + " " + row.getString("templatecatalog.name") + " " + row.getString("bussnesstype") + " "
                    + row.getString("balancetype") + " " + row.getString("linkcreatetype") + " " + row.getString("multiplecurrency"));
        }
        assertEquals("[TPL11 First 报表调整模板 ADJUSTLAYERLEVEL 1 0 0, TPL12 Second 报表调整模板 RADJ 0 0 0]", templates.toString());
        // the sheet's common dimensions keep the members picked on the editor's panel
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        DynamicObject second = BusinessDataServiceHelper.loadSingle(kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "id",
                new kd.bos.orm.query.QFilter("number", "=", "TPL12").toArray()).get("id"), "bcm_papertemplate");
        List<Long> commonMembers = new ArrayList<>();
        second.getDynamicObjectCollection("commembentry").forEach(row -> commonMembers.add(row.getLong("commembid")));
        assertTrue(commonMembers.toString(), commonMembers.containsAll(java.util.Arrays.asList(memberId(ofModel, "bcm_audittrialmembertree", "AJ01"),
                memberId(ofModel, "bcm_datasortmembertree", "Actual"))));
        AbstractFormView list = host.run("close", "use bcm_papertemplatelist", "node templatecatalog 报表调整模板");
        kd.bos.list.BillList bills = (kd.bos.list.BillList) list.getControl("billlistap");
        assertEquals(host.printed(), 2, bills.getCurrentListAllRowCollection().size());
        List<String> columns = new ArrayList<>();
        bills.getShowListColumns().forEach(column -> columns.add(column.getListFieldKey()));
        assertTrue(columns.toString(), columns.containsAll(java.util.Arrays.asList("bussnesstype", "balancetype", "linkcreatetype", "multiplecurrency", "executeorder")));
        AbstractFormView reopened = host.run("link number 1", "use bcm_adjustpapertempedit");
        assertEquals(host.printed(), "Second RADJ 0 []", reopened.getModel().getValue("name") + " " + reopened.getModel().getValue("bussnesstype") + " "
                + reopened.getModel().getValue("balancetype") + " " + JobHost.errors(reopened));

        int logged = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)).getEntries().size();
        AbstractFormView order = host.run("close", "use bcm_papertemplatelist", "select 0 1", "item toolbarap btn_executeorder", "set executeorder 0", "click btnok");
        assertEquals(host.printed(), "bcm_adjustpapertemporder", order.getFormId());
        assertTrue(host.printed(), order.getMessages().contains("[tip] 执行顺序只能输入范围为[1,99998]内最多2位小数的数字。"));
        list = host.run("set executeorder 7", "click btnok", "use bcm_papertemplatelist");
        assertEquals(host.printed(), "[]", JobHost.errors(order).toString());
        assertTrue(host.printed(), list.getMessages().contains("[success] 保存成功。"));
        List<String> orders = new ArrayList<>();
        bills.getCurrentListAllRowCollection().forEach(row -> orders.add(row.getNumber() + " " + ((java.math.BigDecimal) row.get("executeorder")).stripTrailingZeros().toPlainString()));
        assertEquals("[TPL11 7, TPL12 7]", orders.toString());
        List<kd.bos.log.api.AppLogInfo> logs = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)).getEntries();
        assertEquals(logged + 2, logs.size());
        assertTrue(logs.get(logged).toString(), logs.get(logged).getOpDescription().contains("TPL11 First 99999—>7"));
    }

    /**
     * A common adjustment template made from the list with effective periods (bcm_expire_date_f7: FY2026, M_M01 and M_M02) and
     * saved on its editor reopens from the list with the text its stored periods give.
     */
    @Test
    public void reopenedTemplateShowsTheTextOfItsEffectivePeriods() {
        long modelId = modelWithEntryMembers();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        AbstractFormView basic = host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "set scenario " + memberId(ofModel, "bcm_scenemembertree", "MRpt"),
                "node templatecatalog 报表调整模板", "item toolbarap btn_addtemplate", "click effectivetext", "newrow entryentity",
                "f7 yearcol " + memberId(ofModel, "bcm_fymembertree", "FY2026"), "f7 periodcol " + memberId(ofModel, "bcm_periodmembertree", "M_M01") + ","
                        + memberId(ofModel, "bcm_periodmembertree", "M_M02"), "click btn_confirm", "use bcm_adjustpapertemplate");
        assertEquals(host.printed(), "适用2026年本年1期2期;", basic.getModel().getValue("effectivetext"));
        host.run("set number TPL31", "set name Dated", "click btn_ok", "use bcm_adjustpapertempedit", "f7 bcm_audittrialmembertree_audittrail", "row treeentryentity 3", "click btnok",
                "use bcm_adjustpapertempedit", "f7 bcm_datasortmembertree_datasort", "row treeentryentity 1", "click btnok", "use bcm_adjustpapertempedit",
                "item toolbarap btn_save", "use bcm_adjustpapertempedit", "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "close");
        AbstractFormView reopened = host.run("use bcm_papertemplatelist", "node templatecatalog 报表调整模板", "link number 0", "use bcm_adjustpapertempedit");
        assertEquals(host.printed(), "TPL31 适用2026年本年1期2期;", reopened.getModel().getValue("number") + " " + reopened.getModel().getValue("effectivetext"));
    }

    /** The list's btn_assign on 报表调整模板 (bcm_adjusttemplateassign): picking organisations before a template is refused; TPL11 assigned to E01 is kept and its details list E01. */
    @Test
    public void commonTemplateIsAssignedToAnOrganisation() {
        long modelId = modelWithEntryMembers();
        kd.bos.orm.query.QFilter ofModel = new kd.bos.orm.query.QFilter("model", "=", modelId);
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId, "set scenario " + memberId(ofModel, "bcm_scenemembertree", "MRpt"),
                "node templatecatalog 报表调整模板", "item toolbarap btn_addtemplate", "set number TPL11", "set name First", "click btn_ok", "use bcm_adjustpapertempedit",
                "f7 bcm_audittrialmembertree_audittrail", "row treeentryentity 3", "click btnok", "use bcm_adjustpapertempedit", "f7 bcm_datasortmembertree_datasort",
                "row treeentryentity 1", "click btnok", "use bcm_adjustpapertempedit", "item toolbarap btn_save", "use bcm_adjustpapertempedit",
                "spread adjustreport invokePluginMethod invokemethod=actionSave data={}", "close");
        long template = memberId(ofModel, "bcm_papertemplate", "TPL11");
        AbstractFormView assign = host.run("use bcm_papertemplatelist", "node templatecatalog 报表调整模板", "item toolbarap btn_assign", "use bcm_adjusttemplateassign", "click btn_selectentity");
        assertTrue(host.printed(), assign.getMessages().contains("[tip] 请选择左树模板。"));
        host.run("node temcatalogtree " + template, "click btn_selectentity", "use bcm_mulmemberf7base_dis", "node membertreeap " + memberId(ofModel, "bcm_entitymembertree", "E01"),
                "click addoneb", "click btnok", "use " + assign.getPageId(), "item toolbarap btn_save");
        assertTrue(host.printed(), assign.getMessages().contains("[success] 分配成功。"));
        assertEquals(host.printed(), memberId(ofModel, "bcm_entitymembertree", "E01"), kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templateassignrecord", "entity",
                new kd.bos.orm.query.QFilter("template", "=", template).toArray()).getLong("entity"));
        // its details (btn_detail -> bcm_adjusttmpassigndetail): a row for the organisation the template reaches
        AbstractFormView detail = host.run("item toolbarap btn_detail", "use bcm_adjusttmpassigndetail");
        assertEquals(host.printed(), "[TPL11|First E01|Org1]", detail.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("template") + " " + row.getString("entity")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The entry catalogs' list bcm_adjtemcaloglist (AdjTemCalogPlugin; no code opens it: a menu of the app would, on the model):
     * AC01 and AC02, made on the catalog page, under their names, and the model's root catalog (stored 模板分类) under 分录分类. The move
     * dialog bcm_adjmodelmove over them refuses a step before a search and stops at the last row found.
     */
    @Test
    public void entryCatalogListNamesTheRootAsEntryCatalogs() {
        long modelId = host.newModel();
        for (String[] catalog : new String[][] {{"AC01", "Reclass"}, {"AC02", "Elimination"}}) {
            host.run("use bcm_apphome", "open bcm_adjustmange KEY_MODEL_ID=" + modelId, "node templatecatalog 分录分类", "click btn_addnew",
                    "set number " + catalog[0], "set name " + catalog[1], "op save", "close", "close");
        }
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_adjtemcaloglist KEY_MODEL_ID=" + modelId);
        assertEquals("bcm_adjtemcaloglist", list.getFormId());
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            rows.add(row.getNumber() + " " + row.getName());
        }
        assertTrue(host.printed(), rows.containsAll(java.util.Arrays.asList("root 分录分类", "AC01 Reclass", "AC02 Elimination")));
        // the move dialog bcm_adjmodelmove (no code opens it: opened with the entry list's move parameters) steps through a search's rows
        AbstractFormView move = host.run("use bcm_apphome", "open bcm_adjmodelmove KEY_MODEL_ID=\"" + modelId + "\" cataLogType=[{\"property\":\"catalogtype\",\"cp\":\"=\",\"value\":\"1\"}]"
                + " entryentity=bcm_rptadjust cataLogEntryentity=bcm_templatecatalog", "click searchnext", "search searchap a", "click searchnext", "click searchnext");
        assertEquals(host.printed(), "bcm_adjmodelmove [[tip] 请先输入需要搜索的内容后按回车键。, [tip] 当前选中的是最后一条内容。] Elimination", move.getFormId() + " " + move.getMessages() + " "
                + ((kd.bos.form.control.TreeView) move.getControl("templatecatalog")).getTreeState().getFocusNode().get("text"));
    }

    /**
     * The GETJLENTRY formula page bcm_getjlentryformula (GetJLEntryFormulaPlugin; no code here opens it: a template's formula
     * editor opens it on the formula of the cell): an invalid formula is refused; a formula's merge node, scope, members and
     * compute type fill the page's fields, and its confirm gives back the formula rebuilt from them.
     */
    @Test
    public void entryFormulaPageRebuildsTheFormulaFromItsFields() {
        long modelId = modelWithEntryMembers(host);
        AbstractFormView invalid = host.run("use bcm_apphome", "open bcm_getjlentryformula KEY_MODEL_ID=" + modelId + " formula=GETJLENTRY(E01)");
        assertEquals(host.printed(), "[[error] GetJLEntryFormulaPlugin: KDBizException: GETJLENTRY(E01) 无效公式]", JobHost.errors(invalid).toString());
        AbstractFormView page = host.run("close", "open bcm_getjlentryformula KEY_MODEL_ID=" + modelId + " formula=GETJLENTRY(\"E01\",\"1\",\"A.1001,CT.CT01\",\"1\")");
        assertEquals(host.printed(), "E01 1001 CT01 1", page.getModel().getDataEntity().getDynamicObject("bcm_merge").getString("number") + " "
                + page.getModel().getDataEntity().getDynamicObject("bcm_account").getString("number") + " "
                + page.getModel().getDataEntity().getDynamicObject("bcm_changetype").getString("number") + " " + page.getModel().getValue("computetype"));
        host.run("op confirm");
        assertEquals(host.printed(), "GETJLENTRY(\"E01\",\"1\",\"A.1001,CT.CT01\",\"1\")", page.getReturnData());
    }

    /** The generation way page bcm_invelimbatchgen (no code here opens it): its OK hands the way chosen back and closes. */
    @Test
    public void generationWayPageHandsBackTheWayChosen() {
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_invelimbatchgen", "set genway \"2\"");
        assertEquals(host.printed(), "bcm_invelimbatchgen", page.getFormId());
        host.run("click btn_ok");
        assertEquals(host.printed(), "true {genway=2}", page.isClosed() + " " + page.getReturnData());
    }
}
