package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * The DI execution detail page (di_executdetailreport, DIExecuteDetailPlugin and DIExecutDetailQuery) opened with what
 * the DI collect list passes: its import stages the rows the scheme's source system answers and collects them into the cube.
 */
public class DIExecuteJobTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final JobHost host = new JobHost().signIn();
    private long modelId;

    @Before
    public void model() {
        modelId = IntegrationSchemeJobTest.productsAndModel(host);
    }

    @After
    public void restore() {
        kd.bos.olap.dataSources.OlapCube.get("IS").delete(java.util.Collections.singletonMap("Entity", java.util.Collections.singletonList("E02")));
        host.restore();
    }

    /**
     * A scheme made through its pages (an Account mapping from the source's bd_accountview, the organisation, year, period,
     * scenario and currency mapped by single-member sheets, assigned to the organisation): the page's query before any import
     * shows no rows without an error; its import stages the
     * source's rows of the run (its import tab lists them with their columns), writes the mapped sum to the cube and stages
     * each source row on the cell (the convert tab), which links back to its source row. A source account that no mapping
     * reaches fails the run: its row is staged, nothing is written.
     */
    @Test
    public void importStagesTheSourceRowsAndCollectsThemIntoTheCube() throws java.io.IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = accountScheme(host, folder, modelId, org, "MRpt", new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"},
                {"Scenario", "MRpt", "MRpt"}, {"Currency", "EC", "CNY"}});
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"1001\",\"amount\":100},{\"org\":\"S-E02\",\"bd_accountview\":\"1001\",\"amount\":20.5},"
                + "{\"org\":\"S-E09\",\"bd_accountview\":\"1001\",\"amount\":7}]");
        ReportShowParameter open = new ReportShowParameter();
        open.setFormId("di_executdetailreport");
        open.setCustomParam("modelId", modelId);
        open.setCustomParam("scenarioId", member("bcm_scenemembertree", "MRpt"));
        open.setCustomParam("yearId", member("bcm_fymembertree", "FY2026"));
        open.setCustomParam("yearNumber", "FY2026");
        open.setCustomParam("periodId", member("bcm_periodmembertree", "M_M01"));
        open.setCustomParam("periodNumber", "M_M01");
        open.setCustomParam("currencyId", member("bcm_currencymembertree", "EC"));
        open.setCustomParam("schemeId", schemeId);
        open.setCustomParam("orgId", org);
        open.setCustomParam("executeId", 4711L);
        host.run("use bcm_apphome").showForm(open);
        // before the scheme's first import its staging tables are not named: the query shows no rows, and logs no error
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream logged = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(logged, true));
        AbstractFormView page;
        try {
            page = host.run("use di_executdetailreport", "query");
        } finally {
            System.setErr(err);
        }
        assertEquals(logged.toString(), "[]", rows(page, "fid").toString());
        assertTrue(logged.toString(), !logged.toString().contains("ERROR"));
        host.run("item toolbarap btn_import");

        assertTrue(host.printed(), page.getMessages().contains("[success] 导入完成。"));
        assertEquals("[1001 100, 1001 20.5]", rows(page, "fbd_accountview", "famount").toString());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency");
        select.addMeasures("FMONEY");
        assertEquals("{E02|1001|EC=120.5}", OlapServiceHelper.queryData(select, "IS").toString());
        host.run("use di_executdetailreport", "tab tabap tabpageap1");
        assertEquals("[1001 100, 1001 20.5]", rows(page, "faccount_t", "famount_s").toString());
        // a converted row picked in the report's grid links back to its source row on the import tab; none picked, it is refused
        host.run("print", "item toolbarap btn_link", "row reportlistap 1", "item toolbarap btn_link");
        assertTrue(host.printed(), host.printed().contains(", faccount_t=1001, ")); // print shows the report list's rows
        assertEquals(host.printed(), 1, java.util.Collections.frequency(page.getMessages(), "[tip] 请选择一条转换或导出的数据"));
        assertEquals("[1001 20.5]", rows(page, "fbd_accountview", "famount").toString());
        // btn_look on the imported rows refused; on a converted row it opens the row's mapping detail, which lists no traced mapping
        AbstractFormView detail = host.run("item toolbarap btn_look", "tab tabap tabpageap1", "row reportlistap 0", "item toolbarap btn_look");
        assertEquals(host.printed(), "di_mappingdetail 没有查询到关联的映射数据。 true", detail.getFormId() + " " + detail.getModel().getValue("mappingtype")
                + " " + page.getMessages().contains("[tip] 请选择一条转换的数据"));
        host.run("close");

        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"9999\",\"amount\":5}]");
        host.run("use di_executdetailreport", "item toolbarap btn_import", "tab tabap tabpageap");
        assertEquals("[9999 5]", rows(page, "fbd_accountview", "famount").toString());
        assertEquals("{E02|1001|EC=120.5}", OlapServiceHelper.queryData(select, "IS").toString());
        assertTrue(QueryServiceHelper.queryOne("di_isschemecollectlog", "error", new QFilter("collectorstate", "=", 4).toArray())
                .getString("error").contains("以下源成员没有映射：Account:9999"));
        // the member mapping page (from its menu) on a DI scheme: its scheme picker offers the model's DI schemes only (source product
        // DI...), not this ledger scheme
        long diScheme = diScheme(host, modelId);
        AbstractFormView mapping = host.run("use bcm_apphome", "open di_membermapping modelId=" + modelId, "f7 scheme " + schemeId);
        assertTrue(host.printed(), mapping.getMessages().contains("[error] f7 scheme: " + schemeId + " is not in the list its pick shows"));
        // the Entity mapping's members imported on the page's import (the sheet a user would upload)
        java.io.File members = JobHost.workbook(folder.newFile("DI01-Entity.xlsx"), new String[]{"Entity-fnumber # bcm_issinglemap"}, new String[0], new String[0],
                new String[0], new String[]{"E02", "", "U01"});
        host.run("f7 scheme " + diScheme, "item toolbarap btn_import", "upload " + members.getPath(), "click btnok", "close", "use di_membermapping");
        // the staging table's indexes, on the page the member mapping page's shortcut opens (addTableIndex, di_tableindex): a table
        // not on the table route refused; an index added on the ledger scheme's import table and listed by the next search
        AbstractFormView index = host.run("spread commemspread invokePluginMethod invokemethod=addTableIndex", "set tablename t_sec_user", "click btn_search");
        assertTrue(host.printed(), index.getFormId().equals("di_tableindex") && index.getMessages().contains("[error] This table does not exist in the routing table"));
        host.run("set tablename t_bcm_di_imp_" + schemeId, "click btn_search", "set indexname idx_" + schemeId, "set mulcombofield \",fsrcentity,\"", "click btn_addindex", "click btn_search");
        assertTrue(host.printed(), index.getControl("labelap1").toString().contains("idx_" + schemeId + ":fsrcentity;"));
        // the page's export (btn_export): the DI scheme's mappings with a source listed on the picker (bos_listf7 over di_dimmappingf7),
        // the picked one's member mappings written in the layout the import reads
        AbstractFormView picker = host.run("close", "use di_membermapping", "item toolbarap btn_export");
        assertTrue(host.printed(), picker.getPlugins().stream().anyMatch(plugin -> plugin instanceof kd.fi.bcm.formplugin.intergration.di.DIDimMappingF7ListPlugin));
        java.io.File file = new java.io.File(folder.getRoot(), "mappings.xlsx");
        host.run("select 0", "click btnok", "use di_membermapping", "download " + file.getPath());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(file)) {
            org.apache.poi.ss.usermodel.Sheet entity = book.getSheet("Entity-fnumber");
            assertEquals(host.printed(), "Entity-fnumber # bcm_issinglemap E02 U01", entity.getRow(0).getCell(0).getStringCellValue() + " "
                    + entity.getRow(4).getCell(0).getStringCellValue() + " " + entity.getRow(4).getCell(2).getStringCellValue());
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A first import whose run fails (its one source row on an account that no mapping reaches) is shown as a failure on the page,
     * without the completion tip.
     */
    @Test
    public void failedImportIsShownAsAFailure() throws java.io.IOException {
        long org = host.newOrg(modelId, "E02", "Org2");
        long schemeId = accountScheme(host, folder, modelId, org, "MRpt", new String[][]{{"Entity", "E02", "S-E02"}, {"Year", "FY2026", "2026"}, {"Period", "M_M01", "01"},
                {"Scenario", "MRpt", "MRpt"}, {"Currency", "EC", "CNY"}});
        host.run("source NGACC [{\"org\":\"S-E02\",\"bd_accountview\":\"9999\",\"amount\":5}]");
        AbstractFormView page = host.run("use bcm_apphome", "open di_executdetailreport modelId=" + modelId + " scenarioId=" + member("bcm_scenemembertree", "MRpt")
                + " yearId=" + member("bcm_fymembertree", "FY2026") + " yearNumber=FY2026 periodId=" + member("bcm_periodmembertree", "M_M01")
                + " periodNumber=M_M01 currencyId=" + member("bcm_currencymembertree", "EC") + " schemeId=" + schemeId + " orgId=" + org + " executeId=4711",
                "query", "item toolbarap btn_import");
        assertTrue(host.printed(), page.getMessages().contains("[error] 数据导入失败，请查看日志。") && !page.getMessages().contains("[success] 导入完成。"));
    }

    /**
     * A DI scheme DI01 of the model on the platform's user table t_sec_user, made on the DI scheme list (the product DI entered on its
     * plain page, the import mode IM01 made on its list from its menu and picked), each of its dimension mappings given the source
     * fnumber (a base entity its save makes of the table's column) on the mapping list di_dimmaplist, but the rows of the
     * dimensions named (tagdim), which take the first member the default member picker lists; its id.
     */
    static long diScheme(JobHost host, long modelId, String... defaulted) {
        host.run("use bcm_apphome", "open bcm_isproduct", "set number DI", "set name DI", "op save", "close");
        host.run("open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"", "open di_importmodelist modelId=" + modelId, "item toolbarap btn_add",
                "set number IM01", "set name Replace", "set importmode \"1\"", "click btn_ok", "close", "close");
        host.run("node templatecatalog 方案分类", "item toolbarap btn_add", "set number DI01", "set name Users", "set extendstable t_sec_user",
                "f7 importmodeid " + id("di_importmode", "IM01"), "set singlemetric fid", "item toolbarap btn_save", "close");
        long scheme = id("bcm_isscheme", "DI01");
        AbstractFormView mappings = host.run("use bcm_dischemelist", "open di_dimmaplist", "f7 scheme " + scheme);
        for (int row = 0; row < mappings.getModel().getEntryRowCount("entryentity"); row++) {
            if (java.util.Arrays.asList(defaulted).contains(mappings.getModel().getEntryEntity("entryentity").get(row).getString("tagdim"))) {
                host.run("row entryentity " + row, "click tagdimdefvalue", "row entryentity 0", "click btn_confirm", "use di_dimmaplist");
                continue;
            }
            AbstractFormView sources = host.run("row entryentity " + row, "click srcdim");
            int fnumber = 0;
            while (!"fnumber".equals(sources.getModel().getEntryEntity("entryentity").get(fnumber).getString("number"))) {
                fnumber++;
            }
            host.run("row entryentity " + fnumber, "click addoneb", "click btnok", "use di_dimmaplist");
        }
        host.run("item toolbarap btn_save", "close");
        return scheme;
    }

    private static List<String> rows(AbstractFormView page, String... columns) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) page.getControl("reportlistap")).getReportModel().getRows()) {
            StringBuilder text = new StringBuilder();
            for (String column : columns) {
                Object value = row.get(column);
                text.append(text.length() > 0 ? " " : "").append(value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private long member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)}).getLong("id");
    }

    /**
     * The scheme IS01 of the ledger source made through its pages on the model: its source dimension bd_accountview mapped
     * on the Account dimension, its organisation, year, period, scenario and currency mappings each on a source dimension,
     * the scheme assigned to the organisation and the single-member mappings (dimension, model member, source member)
     * imported from sheets on the DI import page, the organisation's period M_M01 of the scenario and FY2026 opened; its id.
     */
    static long accountScheme(JobHost host, TemporaryFolder folder, long modelId, long org, String scenario, String[][] singles) throws java.io.IOException {
        host.run("use bcm_apphome", "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew",
                "set number IS01", "f7 issrc " + id("bcm_isproduct", "NGACC"), "op save", "close", "select 0", "item toolbarap basehan");
        IntegrationSchemeJobTest.sourceDimension(host, "bd_accountview", "Account");
        long schemeId = QueryServiceHelper.queryOne("bcm_isscheme", "id", null).getLong("id");
        host.run("use bcm_isschemelist", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number Account", "set name Account", "newrow isdimmaptargentry",
                "set tagdimension " + QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Account").toArray()).getLong("id")
                + " 0", "newrow isdimmapsrcentry", "set srcdimension " + id("bcm_isbaseentlist", "bd_accountview") + " 0", "op save");
        IntegrationSchemeJobTest.contextSources(host, schemeId);
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "select 0", "item toolbarap btn_assign", "click btn_selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_isschemeassign", "item toolbarap btn_distribute");
        for (String[] single : singles) {
            java.io.File sheet = JobHost.workbook(folder.newFile(single[0] + ".xlsx"), new String[]{single[0] + " # bcm_issinglemap"},
                    new String[0], new String[0], new String[0], new String[]{single[1], "", single[2]});
            host.run("use bcm_apphome", "open di_memberimportstart schemeId=" + schemeId + " modelNumber=" + QueryServiceHelper.queryOne("bcm_model", "number",
                    new QFilter("id", "=", modelId).toArray()).getString("number") + " title=Members", "upload " + sheet.getPath(), "click btnok");
        }
        // the organisation's data period opened on the period page (periods managed: CM012 on)
        java.util.function.BiFunction<String, String, Long> member = (entity, number) -> QueryServiceHelper.queryOne(entity, "id",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM012", "set name Period", "set config \"1\"", "op save",
                "close", "open bcm_periodmanageentity", "set scenario " + member.apply("bcm_scenemembertree", scenario), "set year " + member.apply("bcm_fymembertree",
                "FY2026"), "set period " + member.apply("bcm_periodmembertree", "M_M01"), "set entity " + org, "row treeentryentity 0", "item toolbarap opendataperiod", "close");
        return schemeId;
    }

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }
}
