package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Investment engines: the shareholding ratio recalculation, the change-case data processing, the structure table. */
public class InvestEngineJobTest {
    private final InvestJobTest invest = new InvestJobTest();
    private final JobHost host = invest.host;

    @After
    public void restore() {
        invest.restore();
    }

    /** The merge organisation G01 (Group) whose holding company is P01, over P01 and C01; as rows of the organisation import. */
    static final String[][] GROUP = { { "Entity", "G01", "Group", "false", "false", "P01" }, { "G01", "P01", "Parent", "true", "true", "" },
            { "G01", "C01", "Child", "true", "true", "" } };

    /**
     * The relation search's recalculation (InvRelationSearchPlugin -> bcm_recalculateform -> InvCalculateShareRelaService) on
     * G01 (holding company P01, set by the organisation import) with P01 holding 60 % of C01, C01 50 % and P01 20 % of C02
     * from 2026-01-01 (saved on the investees' shareholding pages): refused while the period of its organisations is not
     * open (periods managed: CM012); once opened on the period setting page, the page shows the direct ratios (entryentity1), the holding company's
     * multi-layer share in C02, 50 (20 + 60 % of 50, entryentity3), and the January changes as dynamic ratios with their
     * ratios (entryentity100), listed and exported on the relation log list; saved, they are the relation report's change table, whose investee link is refused by the
     * licence of the report list it opens.
     */
    @Test
    public void relationSearchRecalculatesTheShareRatios() throws java.io.IOException {
        long modelId = holdings();
        invest.periodsManaged(modelId);
        String[] recalculate = { "item toolbarap btn_recalculate", "set staticstock true", "set dynamicstock true", "set caltype \"0\"",
                "set calcrange \"0\"", "click btn_ok", "use bcm_invrelation_search" };
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"));
        host.run(recalculate);
        assertTrue(host.printed(), host.printed().contains("[tip] 没有可重算的组织（无权限或期间未开启）。"));
        invest.openPeriod(modelId, "MRpt", "M_M01", "G01");
        host.run("use bcm_invrelation_search");
        System.setProperty("bcm.watchlog.debug", "true"); // debug mode (WatchLoggerUtil.isDebug): the recalculation then opens its trace message
        host.run(recalculate);
        System.clearProperty("bcm.watchlog.debug");
        assertTrue(host.printed(), host.printed().contains("[success] G01：静态股比4条，动态股比3条。"));
        // the trace message (bcm_investtracemsg), once its progress bar polls, shows the recalculation's trace log: the holdings
        // read and the ratios made, among them the holding company's multi-layer share in C02
        AbstractFormView trace = host.run("use bcm_investtracemsg", "tick");
        com.alibaba.fastjson.JSONObject log = com.alibaba.fastjson.JSON.parseObject((String) trace.getModel().getValue("detail"));
        com.alibaba.fastjson.JSONObject multiLayer = log.getJSONArray("orgs").getJSONObject(0).getJSONArray("staticratios").getJSONObject(3);
        assertEquals(host.printed(), "G01 3 P01 C02 50", log.getJSONArray("orgs").getJSONObject(0).getString("org") + " " + multiLayer.getString("invrelatype")
                + " " + multiLayer.getString("shareholder") + " " + multiLayer.getString("investee") + " " + multiLayer.getString("equvscale"));
        host.run("close", "use bcm_invrelation_search");
        kd.bos.entity.datamodel.IDataModel page = host.current().getModel();
        DynamicObject direct = page.getEntryEntity("entryentity1").get(0);
        assertEquals("60 40", direct.getBigDecimal("confirmscale1").toPlainString() + " " + direct.getBigDecimal("minconfirmscale1").toPlainString());
        DynamicObject multi = page.getEntryEntity("entryentity3").get(0);
        assertEquals(member(modelId, "bcm_icmembertree", "P01") + " 50", multi.getLong("shareholder3.id") + " " + multi.getBigDecimal("confirmscale3").toPlainString());
        DynamicObject dynamic = page.getEntryEntity("entryentity100").get(0);
        assertEquals("0 60 60", dynamic.getBigDecimal("openscale").toPlainString() + " " + dynamic.getBigDecimal("changescale").toPlainString() + " "
                + dynamic.getBigDecimal("sharescale").toPlainString());
        // its export (btn_export, the org view VP01 picked) writes the dynamic ratios (bcm_dynamicstockratio, by InvChangeAcctExportPlugin) a row each
        host.run("f7 cslscheme " + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VP01").toArray()).getLong("id"),
                "item toolbarap btn_export", "download target/dynamicstockratio.xlsx");
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File("target/dynamicstockratio.xlsx"))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            assertEquals("bcm_dynamicstockratio 60.0 6", sheet.getRow(0).getCell(0).getStringCellValue() + " " + sheet.getRow(4).getCell(8) + " " + sheet.getLastRowNum());
        }
        // the relation log list (btn_relationlog) lists the period's 4 ratios and exports the rows picked; a period without any is refused
        host.run("item toolbarap btn_relationlog", "print", "select 0 1", "item toolbarap btn_export", "download target/invrelationlog.xlsx");
        assertEquals("bcm_invrelationloglist", host.current().getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.printed().contains("4 rows shown of 4") && host.printed().contains("downloaded target/invrelationlog.xlsx"));
        host.run("set period " + member(modelId, "bcm_periodmembertree", "M_M02"), "item toolbarap btn_export", "close", "use bcm_invrelation_search");
        assertTrue(host.printed(), host.printed().contains("[tip] 无数据导出"));
        // the saved changes on the relation report's change table (bcm_invsharereport, type 5): an investee's link opens the
        // licensed report list (bcm_report_list), which the licence refuses
        host.run("item toolbarap btn_save", "use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "f7 cslscheme "
                + QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VP01").toArray()).getLong("id"), "item toolbarap btn_report",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"),
                "set reporttype \"5\"", "link investeecompanyname 1 treeentryentity");
        assertEquals("bcm_invsharereport", host.current().getFormShowParameter().getFormId());
        assertTrue(host.printed(), JobHost.errors(host.current()).contains("[error] No licence is installed on the stand-in platform."));
        // the structure copy (btn_copydata -> bcm_mergestructcopy, MergeStructCopyPlugin) into M_M02: its own period as source
        // refused, from M_M01 with the ratios ticked the four ratios copied
        long m02 = member(modelId, "bcm_periodmembertree", "M_M02");
        AbstractFormView copy = host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + m02, "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"), "item toolbarap btn_copydata",
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + m02, "set investref true", "click btn_ok");
        assertEquals("bcm_mergestructcopy", copy.getFormId());
        assertTrue(host.printed(), copy.getMessages().contains("[tip] 目标情景财年期间不能与源情景财年期间一致。"));
        host.run("f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "click btn_ok");
        assertEquals(4, QueryServiceHelper.query("bcm_invrelation", "id", new QFilter("period", "=", m02).toArray()).size());
    }

    /**
     * A relation deleted on the relation search: G01's January direct relations recalculated (P01 -> C01, C01 -> C02,
     * P01 -> C02, entryentity1), the third row clicked; the multi-layer grid's own delete (delentry3) deletes nothing while
     * no row of its grid is chosen; the direct grid's delete (delentry1) deletes the clicked row, saved; the search opened
     * again on G01 lists the other two.
     */
    @Test
    public void relationDeletedOnTheSearchIsGoneOnReopening() {
        long modelId = holdings();
        invest.periodsManaged(modelId);
        invest.openPeriod(modelId, "MRpt", "M_M01", "G01");
        String[] search = { "use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "node tree_org " + member(modelId, "bcm_entitymembertree", "G01") };
        host.run(search);
        DynamicObject deleted = host.run("item toolbarap btn_recalculate", "set staticstock true", "set dynamicstock true", "set caltype \"0\"", "set calcrange \"0\"",
                "click btn_ok", "use bcm_invrelation_search").getModel().getEntryEntity("entryentity1").get(2);
        String pair = deleted.getLong("shareholder1.id") + ">" + deleted.getLong("investeecompany1.id");
        AbstractFormView page = host.run("row entryentity1 2", "item advcontoolbarap3 delentry3 delentry3");
        assertEquals(host.printed(), "3 1", page.getModel().getEntryRowCount("entryentity1") + " " + page.getModel().getEntryRowCount("entryentity3"));
        host.run("item advcontoolbarap1 delentry1 delentry1", "item toolbarap btn_save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        host.run("close");
        java.util.List<String> shown = new java.util.ArrayList<>();
        host.run(search).getModel().getEntryEntity("entryentity1").forEach(row -> shown.add(row.getLong("shareholder1.id") + ">" + row.getLong("investeecompany1.id")));
        assertTrue(pair + " " + shown, shown.size() == 2 && !shown.contains(pair));
    }

    /**
     * The change-case handling list runs a record's case on the cube and withdraws it (InvCaseHandleListPlugin btn_handle /
     * btn_back, InvCasePageDimRunService): the enabled case CASE01 with its mapping row (target DC / EIRpt / Sca, 加, source
     * DC / IRpt / EntityInput) made on its page and distributed to the view of C01 (added by merger in March, as its member
     * page records it) (InvestJobTest.distributedCase), C01's March IRpt data put in by a script rule run from its page,
     * C01 loaded from the list's load page; running adds the data to its EIRpt / Sca cell, a second run is refused until it
     * is withdrawn, and withdrawing takes the amount back; the log list lists, deletes and clears their log rows.
     */
    @Test
    public void changeCaseRunsOnTheCubeAndIsWithdrawn() {
        long modelId = invest.newModelWithMonths();
        long scheme = invest.distributedCase(modelId);
        String[] period = { "f7 entity " + member(modelId, "bcm_entitymembertree", "C01"), "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M03") };
        host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"1\"", "click btn_ok",
                "set number R001", "set name Seed", "item toolbarap bar_save", "custom debugcontent return_script_data_save " + java.util.Base64.getEncoder().encodeToString(
                        "save('A@Account,C@DC,AT@EntityInput,IC@ICNone,CT@CFNone,DS@DSNone,MG@PRCGAAP,DT@Actual', 80);".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "item toolbarap bar_excute");
        host.run(period);
        host.run("click bar_ok", "close", "close", "close");
        host.run("use bcm_apphome", "open bcm_invchangehandle", "set model " + modelId, "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 cslscheme " + scheme, "item toolbarap btn_loadorg", "set isallcase \"1\"",
                "click btn_ok", "use bcm_invchangehandle", "select 0", "item toolbarap btn_handle", "select 0", "item toolbarap btn_handle");
        assertTrue(host.printed(), host.printed().contains("[success] 成功执行 1 条，失败0条。"));
        assertTrue(host.printed(), host.printed().contains("记录已成功执行，请先撤回。"));
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Entity", "Process", "AuditTrail");
        select.addMeasures("FMONEY");
        assertEquals("{C01|EIRpt|Sca=80, C01|IRpt|EntityInput=80}", new java.util.TreeMap<>(kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, "M001")).toString());
        host.run("select 0", "item toolbarap btn_back");
        assertTrue(host.printed(), host.printed().contains("[success] 成功撤回 1 条，失败0条。"));
        assertEquals("{C01|IRpt|EntityInput=80}", kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, "M001").toString());
        // the log list (btn_log): a row a run, the refused run and the withdrawal; deleting with none picked is refused
        AbstractFormView log = host.run("item toolbarap btn_log", "item toolbarap btn_delete", "select 0", "item toolbarap btn_delete");
        assertEquals("bcm_invcasehandleloglist", log.getFormId());
        assertTrue(host.printed(), host.printed().contains("[tip] 请至少选择一条记录进行操作。"));
        assertEquals(2, ((kd.bos.list.BillList) log.getControl("billlistap")).queryBillDataCount());
        host.run("item toolbarap btn_clear");
        assertEquals(0, QueryServiceHelper.query("bcm_invchangehandlelog", "id", new QFilter[0]).size());
    }

    /**
     * The relation report's structure table (InvRelationReportPlugin, opened as bcm_invsharereport by the shareholding list's btn_report; its btn_report -> bcm_recalculatereport -> InvStructureTableService)
     * for G01 (holding company P01, set by the organisation import) with P01 holding 60 % of C01, C01 50 % and P01 20 % of C02:
     * C01 is kept under P01 with that share and listed under the holding company's row, C02 under C01 with its other holder
     * P01's share written as the page writes numbers (20).
     */
    @Test
    public void structureTableIsGeneratedFromTheShareholdings() {
        long modelId = holdings();
        long scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter("number", "=", "VP01").toArray()).getLong("id");
        // the report opened by the shareholding list's report button, refused before the list's org view is chosen
        host.run("use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_report");
        assertEquals("[tip] 组织视图不能为空！", host.messages().get(host.messages().size() - 1));
        host.run("f7 cslscheme " + scheme, "item toolbarap btn_report");
        assertEquals("bcm_invsharereport", host.current().getFormShowParameter().getFormId());
        host.run("f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M03"),
                "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"), "set reporttype \"1\"", "item toolbarap btn_report",
                "set calcrange \"1\"", "click btn_ok", "use bcm_invsharereport");
        assertTrue(host.printed(), host.printed().contains("[success] 生成报告成功。"));
        DynamicObject row = QueryServiceHelper.queryOne("bcm_invstructuretable", "entity.number,pentity.number,directscale", new QFilter("entity.number", "=", "C01").toArray());
        assertEquals("C01 P01 60", row.getString("entity.number") + " " + row.getString("pentity.number") + " " + row.getBigDecimal("directscale").stripTrailingZeros().toPlainString());
        assertEquals(3, host.current().getModel().getEntryEntity("entryentity").size());
        assertTrue(String.valueOf(host.current().getModel().getEntryRowEntity("entryentity", 1).get("companylevel2")).contains("Child"));
        DynamicObject c02 = host.current().getModel().getEntryRowEntity("entryentity", 2);
        assertEquals("Grandchild 50 Parent 20", c02.get("companylevel3") + " " + c02.get("directscale") + " " + c02.get("shareholder1") + " " + c02.get("indirectscale1"));
    }

    /**
     * The merge structure imported from the relation search's structimport (the host's import page over bcm_mergestructinfo running
     * MergeStructImportNewPlugin on the page's scenario, year and period): P01, C01 and C02 under G01 kept with their merge flags, C01
     * under P01 refused.
     */
    @Test
    public void mergeStructureImportedFromTheRelationSearch() throws java.io.IOException {
        long modelId = holdings();
        String[] head = { "model.shownumber", "scenario.number", "year.number", "period.number", "orgpnumber", "orgnumber", "ismerge" };
        java.io.File sheet = JobHost.workbook(java.io.File.createTempFile("struct", ".xlsx"), head, new String[] { "M001", "MRpt", "FY2026", "M_M01", "G01", "P01", "true" },
                new String[] { "M001", "MRpt", "FY2026", "M_M01", "G01", "C02", "false" }, new String[] { "M001", "MRpt", "FY2026", "M_M01", "P01", "C01", "true" });
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"),
                "item toolbarap structimport", "upload " + sheet, "click btnok");
        assertTrue(host.printed(), host.printed().contains("3 read, 1 failed: {2=[组织编码【C01】与上级组织编码【P01】的上下级关系不成立！]}"));
        assertEquals("[bcm_mergestructinfo[C02, false], bcm_mergestructinfo[P01, true]]",
                QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,ismerge", new QFilter("orgpnumber", "=", "G01").toArray(), "orgnumber").toString());
    }

    /**
     * The merge nodes' data sources imported from the relation search's nodeimport (the host's import page over bcm_mergesetentity
     * running MergeNodeImportPlugin) for the scenario ACT, whose applicable period M_M01 is picked on its member page: G01's and P01's
     * kept, an unknown organisation refused.
     */
    @Test
    public void mergeNodeSourcesImportedFromTheRelationSearch() throws java.io.IOException {
        long modelId = holdings();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "f7 sceneperiod " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "op save", "close", "close");
        String[] head = { "model.shownumber", "scenario.number", "year.number", "period.number", "org.number", "mergedatasource" };
        java.io.File sheet = JobHost.workbook(java.io.File.createTempFile("nodes", ".xlsx"), head, new String[] { "M001", "ACT", "FY2026", "M_M01", "G01", "2" },
                new String[] { "M001", "ACT", "FY2026", "M_M01", "X99", "1" }, new String[] { "M001", "ACT", "FY2026", "M_M01", "P01", "2" });
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member(modelId, "bcm_scenemembertree", "ACT"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"), "item toolbarap nodeimport", "upload " + sheet, "click btnok");
        assertTrue(host.printed(), host.printed().contains("3 read, 1 failed: {2=[当前体系组织编码[X99]不存在！]}"));
        assertEquals("[bcm_mergesetentity[G01, 2], bcm_mergesetentity[P01, 2]]",
                QueryServiceHelper.query("bcm_mergesetentity", "org.number,mergedatasource", null, "org.number").toString());
    }

    /** G01's organisations and C02 under it imported, P01 holding 60 % of C01 (InvestJobTest.addShareholding), and on C02's shareholding page C01 holding 50 % and P01 20 %. */
    /**
     * The recalculated ratios are C02's ownership references in the dimension manager's member references (memreferreport ->
     * bcm_memreferreport); the row's link opens the ownership reference report (bcm_invrela_refreport): the relations'
     * organisation, scenario, year and period.
     */
    @Test
    public void memberReferencesOpenTheOwnershipReferenceReport() {
        long modelId = holdings();
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"), "item toolbarap btn_recalculate", "set staticstock true",
                "set dynamicstock true", "set caltype \"0\"", "set calcrange \"0\"", "click btn_ok");
        AbstractFormView report = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VP01", "row treeentryentity 2 3", "item toolbarap memreferreport", "link detail 2 entryentity");
        assertEquals(host.printed(), "bcm_invrela_refreport G01 MRpt FY2026 M_M01", report.getFormId() + " " + report.getModel().getValue("org", 0) + " "
                + report.getModel().getValue("scene", 0) + " " + report.getModel().getValue("year", 0) + " " + report.getModel().getValue("period", 0));
    }

    /**
     * The effect templates of direct relations (bcm_invrlt_effect_temp, the relation search's btn_linktemp1 on two ticked rows of its
     * direct-investment grid, after the recalculation): IT21 and IT22, of relation type 1 and audited on their page; a row with its
     * applicability but no template is refused; IT21 applicable and IT22 an exception go back to the relation search, which shows them
     * on both ticked rows.
     * A row's shareholder is picked in the list of its member picker (bcm_ltreerlist: the model's leaf intercompany members but
     * ICNone): ICNone is refused, C01 taken.
     */
    @Test
    public void effectTemplatesGoBackToTheRelationSearch() {
        long modelId = holdings();
        long[] templates = new long[2];
        for (int i = 0; i < 2; i++) {
            host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario", "select 0", "click btnok", "use bcm_invelimlist",
                    "node templatecatalog 模板分类", "item toolbarap tblnew new", "set billno IT2" + (i + 1), "set name Direct2" + (i + 1),
                    "f7 invrelatypebase " + member(modelId, "bcm_invrelatype", "1"), "op save", "op audit", "close", "close");
            templates[i] = QueryServiceHelper.queryOne("bcm_invelimtemplate", "id", new QFilter("billno", "=", "IT2" + (i + 1)).toArray()).getLong("id");
        }
        AbstractFormView search = host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "G01"),
                "item toolbarap btn_recalculate", "set staticstock true", "set dynamicstock true", "set caltype \"0\"", "set calcrange \"0\"", "click btn_ok",
                "use bcm_invrelation_search", "row entryentity3 0", "f7 shareholder3 " + member(modelId, "bcm_icmembertree", "ICNone"),
                "f7 shareholder3 " + member(modelId, "bcm_icmembertree", "C01"));
        assertTrue(host.printed(), host.printed().contains("f7 shareholder3: " + member(modelId, "bcm_icmembertree", "ICNone") + " is not in the list its pick shows"));
        assertEquals(member(modelId, "bcm_icmembertree", "C01"), search.getModel().getEntryEntity("entryentity3").get(0).getLong("shareholder3.id"));
        AbstractFormView effect = host.run("row entryentity1 0 1", "item advcontoolbarap1 btn_linktemp1", "newrow entity_temp", "set isexcept \"0\" 0", "click btnok");
        assertEquals(host.printed(), "bcm_invrlt_effect_temp [[error] InvRltEffectTempPlugin: KDBizException: 权益模板第1行模板编码不能为空。]",
                effect.getFormId() + " " + JobHost.errors(effect));
        search = host.run("f7 temp " + templates[0] + " 0", "newrow entity_temp", "f7 temp " + templates[1] + " 1", "set isexcept \"1\" 1",
                "click btnok", "use bcm_invrelation_search");
        for (int row = 0; row < 2; row++) {
            assertEquals(host.printed(), "true Direct21; Direct22 " + templates[0] + ":0;" + templates[1] + ":1", effect.isClosed() + " "
                    + String.valueOf(search.getModel().getValue("linktemptxt1", row)).trim() + " " + search.getModel().getValue("linktempid1", row));
        }
    }

    /**
     * A relation changed on the relation search after its recalculation (the first direct row, P01 -> C01, given C02 as its
     * shareholder through its member list; the investee's list opens too) is saved (btn_save) and shown again: the static
     * grids keep their rows after the save, and the search reopened on G01 shows the changed row.
     */
    @Test
    public void changedRelationIsShownAgainAfterItsSave() {
        long modelId = holdings();
        String[] open = { "use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "G01") };
        host.run(open);
        long holder = member(modelId, "bcm_icmembertree", "C02");
        AbstractFormView search = host.run("item toolbarap btn_recalculate", "set staticstock true", "set dynamicstock true", "set caltype \"0\"",
                "set calcrange \"0\"", "click btn_ok", "use bcm_invrelation_search", "row entryentity1 0", "f7 investeecompany1", "close",
                "f7 shareholder1 " + holder + " 0", "item toolbarap btn_save");
        assertTrue(host.printed(), host.printed().contains("[success] 保存成功。") && search.getModel().getEntryRowCount("entryentity1") == 3);
        search = host.run(open);
        assertEquals(host.printed(), holder + " 3 1", search.getModel().getEntryEntity("entryentity1").get(0).getLong("shareholder1.id") + " "
                + search.getModel().getEntryRowCount("entryentity1") + " " + search.getModel().getEntryRowCount("entryentity3"));
    }

    private long holdings() {
        long modelId = invest.addShareholding(GROUP[0], GROUP[1], GROUP[2], new String[] { "G01", "C02", "Grandchild", "true", "true", "" });
        host.enableOrgView(modelId, member(modelId, "bcm_cslscheme", "VP01")); // the view pickers offer enabled views
        host.run("open bcm_invsharerelalist model=" + modelId, "node tree_org Grandchild", "item toolbarap btn_addnew");
        String[][] holders = { { "C01", "50" }, { "P01", "20" } };
        for (int row = 0; row < holders.length; row++) {
            // the row clicked before its shareholder is picked: the page fills the holder currency of the row clicked
            host.run(row == 0 ? "row orgentryentity 0" : "newrow orgentryentity", "row orgentryentity " + row, "set shareholderid " + member(modelId, "bcm_icmembertree", holders[row][0]) + " " + row,
                    "set sharescale " + holders[row][1] + " " + row, "set investamount 100 " + row,
                    "set investdate 2026-01-01T00:00:00 " + row, "f7 invchangetype1 " + QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter[0]).getLong("id") + " " + row);
        }
        host.run("item tbmain bar_save", "close", "close");
        return modelId;
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
}
