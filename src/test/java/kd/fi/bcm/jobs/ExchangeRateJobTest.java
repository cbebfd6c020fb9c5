package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Exchange rates: the rate maintenance (bcm_exchangerate_maintain, ExchangeRateMaintainPlugin). */
public class ExchangeRateJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @After
    public void restore() {
        host.restore();
        OlapServiceHelper.dropCubeSchemes("M002"); // the second model's cube, which the rate import below writes
    }

    /**
     * A rate plan added from the maintenance (bcm_exchangerateplan_edit), a rate row added to its table (its precision 4
     * set first: 0.92345 is kept as 0.9235) and saved, no command failing: the rate is stored (bcm_exchagerate) and written to the cube as the plan's closing rate from USD to EUR; while the
     * plan's data period is not open (periods managed) the table refuses to add a row. The rate plans' root RateEntity
     * is the new model's.
     */
    @Test
    public void aRateIsAddedToAPlansTableAndSaved() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        long scenarioId = member(modelId, "bcm_scenemembertree", "MRpt");
        MergeControlJobTest.periodsManaged(host, modelId);
        MergeControlJobTest.ratePage(host, modelId);
        AbstractFormView page = host.run("item toolbarap_entryentity bar_addrow");
        assertTrue(host.printed(), page.getMessages().toString().contains("当前组织数据期间已关闭或未开启"));
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
        // the plug-in's own single-member picker of leaf members serves the scenario, year and period
        assertTrue(page.getControl("period") instanceof kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext);

        MergeControlJobTest.openPeriod(host, modelId, "RP01");
        MergeControlJobTest.rate(host, 0, "USD", "EUR", "0.92345");
        host.run("set average 0.9 0", "item toolbarap save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功，已重新计算三角汇率。"));
        assertEquals("[]", JobHost.errors(page).toString());
        assertFalse(host.printed(), host.printed().contains("failed: "));
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "entity.number,source.number,target.number,periodend",
                new QFilter("scene", "=", scenarioId).toArray());
        assertEquals("RP01 USD EUR 0.9235", rate.getString("entity.number") + " " + rate.getString("source.number") + " "
                + rate.getString("target.number") + " " + rate.getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency", "InternalCompany");
        select.addFilter("Account", new String[] { "ClosingRate" });
        select.addMeasures("FMONEY");
        assertEquals("{RP01|ClosingRate|USD|EUR=0.9235}", OlapServiceHelper.queryData(select, "M001").toString());

        // a rate formula set on the formula page (bcm_rateformulasetting, ExchangeRateFormulaPlugin) and calculated:
        // the average rate (the model's preset rate account AverageRate) becomes the closing rate less 1 %; a formula reading a
        // rate not kept is told
        long average = member(modelId, "bcm_accountmembertree", "AverageRate");
        // the formula typed on its editor (formulatext -> bcm_convertformula_edit, CvtFormulaEditPlugin): Chinese text refused
        AbstractFormView editor = host.run("item toolbarap btn_configformula", "newrow rateformulaentry", "set account " + average + " 0",
                "row rateformulaentry 0", "click formulatext", "click confirm", "custom cvtformulasettingtext getText 汇率*0.99");
        assertEquals("bcm_convertformula_edit", editor.getFormId());
        assertTrue(host.printed(), host.printed().contains("公式中不能包含中文和中文字符。"));
        AbstractFormView formulas = host.run("click confirm", "custom cvtformulasettingtext getText CVT(\"exchange@ClosingRate\")*0.99",
                "use bcm_rateformulasetting");
        assertEquals("期末汇率*0.99", formulas.getModel().getValue("formulatext", 0));
        host.run("set status 1 0", "click btnok", "use bcm_exchangerate_maintain", "item toolbarap btn_calculateformula");
        DynamicObject calculated = QueryServiceHelper.queryOne("bcm_exchagerate", "average", new QFilter("scene", "=", scenarioId).toArray());
        assertEquals("0.9143", calculated.getBigDecimal("average").stripTrailingZeros().toPlainString());
        assertTrue(host.printed(), page.getMessages().contains("[success] 汇率公式计算已完成。"));
        host.run("item toolbarap btn_configformula", "set formula CVT(\"preexchange@preClosingRate\") 0", "click btnok", "use bcm_exchangerate_maintain",
                "item toolbarap btn_calculateformula");
        assertEquals("0.9143", QueryServiceHelper.queryOne("bcm_exchagerate", "average", new QFilter("scene", "=", scenarioId).toArray())
                .getBigDecimal("average").stripTrailingZeros().toPlainString());
        java.util.List<kd.bos.log.api.AppLogInfo> logs = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory
                .getService(kd.bos.log.api.ILogService.class)).getEntries();
        assertTrue(logs.get(logs.size() - 1).getOpDescription().contains("USD -> EUR: 没有preexchange@preClosingRate的汇率"));
    }

    /**
     * A model that does not manage periods (no CM012): every period is open, so the plan's scenario, year and period are
     * picked and a rate is typed and saved at once; a new row starts at precision 15 (the rate columns' scale), so the
     * rate typed before any precision is kept as typed. The system import brings in the rate of the platform's rate table.
     */
    @Test
    public void aRateIsTypedOnAModelThatDoesNotManagePeriods() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        AbstractFormView page = host.run("item toolbarap_entryentity bar_addrow", "f7 source " + member(modelId, "bcm_processmembertree", "USD") + " 0",
                "set target " + member(modelId, "bcm_currencymembertree", "EUR") + " 0", "set periodend 0.92876 0", "item toolbarap save");
        assertFalse(host.printed(), page.getMessages().toString().contains("当前组织数据期间已关闭或未开启"));
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功，已重新计算三角汇率。"));
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "precision,periodend", null);
        assertEquals("15 0.92876", rate.getInt("precision") + " " + rate.getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        // the system import (btn_sysimport -> bcm_exchangesysimport) lists a rate table's rates (entered on the platform's rate page
        // bd_exrate_tree) in force at the period's end, USD->EUR 0.93 (not 0.91, before it); the pair holding a rate, its import
        // asks first, and confirmed it holds 0.93 and its reverse 1.07527
        host.run("use bcm_apphome", "open bd_exratetable", "set number ERT01", "set name Base", "op save", "close");
        long table = QueryServiceHelper.queryOne("bd_exratetable", "id", new QFilter("number", "=", "ERT01").toArray()).getLong("id");
        host.run("open bd_exrate_tree", "set number R1", "f7 exctable " + table, "f7 orgcur 2", "f7 cur 4", "set effectdate 2025-12-01T00:00:00",
                "set excval 0.91", "set indirectexrate 1.0989", "set enable \"1\"", "op save", "close", "open bd_exrate_tree", "set number R2", "f7 exctable " + table,
                "f7 orgcur 2", "f7 cur 4", "set effectdate 2026-01-01T00:00:00", "set excval 0.93", "set indirectexrate 1.07527", "set enable \"1\"", "op save", "close");
        AbstractFormView sysImport = host.run("use bcm_exchangerate_maintain", "item toolbarap btn_sysimport", "node treeview " + table);
        assertEquals("bcm_exchangesysimport 1", sysImport.getFormId() + " " + ((kd.bos.list.BillList) sysImport.getControl("billlistap")).getCurrentListAllRowCollection().size());
        host.run("select 0", "click btnok", "use bcm_exchangerate_maintain", "confirm yes");
        assertTrue(host.printed(), page.getMessages().contains("[success] 从系统引入已完成。"));
        assertEquals("0.93", QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", new QFilter("source.number", "=", "USD").toArray())
                .getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        assertEquals("1.07527", QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", new QFilter("target.number", "=", "USD").toArray())
                .getBigDecimal("periodend").stripTrailingZeros().toPlainString());
    }

    /**
     * The BOY rate columns, locked for all rows while CM009 is off (setEnable(FALSE, -1, ...)), refuse a typed rate as any
     * locked field does; with CM009 on, the page opened again takes it and saves it.
     */
    @Test
    public void beginningOfYearRatesAreTypedOnlyWithCm009On() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        AbstractFormView page = host.run("item toolbarap_entryentity bar_addrow", "f7 source " + member(modelId, "bcm_processmembertree", "USD") + " 0",
                "set target " + member(modelId, "bcm_currencymembertree", "EUR") + " 0", "set periodend 0.92876 0", "set beginyear 0.9 0");
        assertTrue(host.printed(), page.getMessages().contains("[error] set beginyear: the page locked it in row 0"));
        host.run("item toolbarap save", "close", "use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM009", "set name Boy",
                "set config \"1\"", "op save", "close");
        host.run("use bcm_apphome", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap " + member(modelId, "bcm_entitymembertree", "RP01"),
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "set beginyear 0.9 0", "item toolbarap save");
        assertEquals("0.9", QueryServiceHelper.queryOne("bcm_exchagerate", "beginyear", null).getBigDecimal("beginyear").stripTrailingZeros().toPlainString());
    }

    /**
     * Triangle rates: the base pairs EUR->HKD and EUR->USD set on the triangle setting (bcm_trianglerate,
     * TriangleRatePlugin; its source picker lists the currencies' process members under TCF) and the rates entered; the
     * calculation derives HKD->USD (1.08 / 8.5) and its reverse, which the table shows. A pair set twice is refused.
     */
    @Test
    public void triangleRateIsDerivedFromTwoBasePairs() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.periodsManaged(host, modelId);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.openPeriod(host, modelId, "RP01");
        MergeControlJobTest.rate(host, 0, "EUR", "HKD", "8.5");
        MergeControlJobTest.rate(host, 1, "EUR", "USD", "1.08");
        long eur = member(modelId, "bcm_currencymembertree", "EUR");
        String[] pairs = { "item toolbarap save", "item toolbarap btn_triangleratesetting", "newrow baseentryentity", "set basescurrency " + eur + " 0",
                "set basetcurrency " + member(modelId, "bcm_currencymembertree", "HKD") + " 0", "newrow baseentryentity", "set basescurrency " + eur + " 1",
                "set basetcurrency " + member(modelId, "bcm_currencymembertree", "USD") + " 1" };
        AbstractFormView setting = host.run(pairs);
        host.run("set basetcurrency " + member(modelId, "bcm_currencymembertree", "HKD") + " 1", "click btnok");
        assertTrue(host.printed(), setting.getMessages().contains("[tip] 存在相同记录，请修改。"));
        host.run("set basetcurrency " + member(modelId, "bcm_currencymembertree", "USD") + " 1", "click btnok");
        AbstractFormView page = host.run("use bcm_exchangerate_maintain", "item toolbarap btn_triangleratecalc");

        assertEquals("[]", JobHost.errors(page).toString());
        assertFalse(host.printed(), host.printed().contains("failed: "));
        java.util.List<String> rows = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(r -> rows.add(rateRow(r)));
        assertEquals("[HKD->USD 0.1270588235, USD->HKD 7.8703703704, EUR->HKD 8.5, EUR->USD 1.08]", rows.toString());
    }

    /**
     * A model with multi-GAAP on and IFRS9 added under MultiGAAP beside its preset PRCGAAP: the rate HKD->EUR saved goes
     * into the cube under the members the rate import names, the preset change type EndingBalance and the rule PRCGAAP
     * (a cell naming no rule was refused), is read back by the maintenance, and G51's HKD cash converts at it into G50's EUR.
     */
    @Test
    public void aRateIsSavedAndConvertedOnAMultiGaapModel() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M773", "set number M773", "set name Group773",
                "set isdetailtomonth true", "set isspptmultrule true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M773").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 多准则(MG)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number IFRS9", "set name IFRS9", "op save", "close", "close", "use bcm_apphome");
        MergeControlJobTest.groupInEuro(host, modelId);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        AbstractFormView page = host.run("item toolbarap save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功，已重新计算三角汇率。"));
        page = host.run("close", "use bcm_apphome", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"",
                "node treeviewap " + member(modelId, "bcm_entitymembertree", "RP01"), "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"));
        assertEquals("0.1175", page.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001,C@HKD,CT@YTD,MG@PRCGAAP', 1000);");
        host.run(MergeControlJobTest.mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency", "ChangeType", "MultiGAAP");
        select.addFilter("Account", new String[] { "1001", "ClosingRate" });
        select.addMeasures("FMONEY");
        assertEquals(host.printed(), "{G51|1001|EUR|YTD|PRCGAAP=117.5000, G51|1001|HKD|YTD|PRCGAAP=1000, RP01|ClosingRate|HKD|EndingBalance|PRCGAAP=0.1175}",
                new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M773")).toString());
    }

    /** The scenario picked on the rate picker page (bcm_singlemember_rate) that the maintenance's scenario field opens. */
    /**
     * Rates copied from another period (copyfromother -> bcm_exchangerate_copyfrom, ExchangeRateCopy) overwrite the
     * period's pairs with the source's; a source period without rates is refused.
     */
    @Test
    public void ratesAreCopiedFromAnotherPeriod() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        MergeControlJobTest.rate(host, 1, "EUR", "USD", "1.08");
        long month2 = member(modelId, "bcm_periodmembertree", "M_M02");
        host.run("item toolbarap save", "f7 period " + month2, "set periodend 0.2 0", "item toolbarap save");
        AbstractFormView copy = host.run("item toolbarap copyfromother", "f7 scene " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M03"), "op copy");
        assertEquals("bcm_exchangerate_copyfrom", copy.getFormId());
        assertTrue(host.printed(), copy.getMessages().contains("[error] 来源期间没有汇率。"));
        QFilter hkdToEur = new QFilter("period", "=", month2).and("source.number", "=", "HKD");
        assertEquals(0, new java.math.BigDecimal("0.2").compareTo(QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", hkdToEur.toArray()).getBigDecimal("periodend")));
        host.run("f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "op copy");
        assertEquals(0, new java.math.BigDecimal("0.1175").compareTo(QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", hkdToEur.toArray()).getBigDecimal("periodend")));
        assertEquals(2, QueryServiceHelper.query("bcm_exchagerate", "id", new QFilter("period", "=", month2).toArray()).size());
    }

    @Test
    public void aScenarioIsPickedOnTheRatePicker() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long scenarioId = member(modelId, "bcm_scenemembertree", "MRpt");
        AbstractFormView page = host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd",
                "set number RP01", "set name Plan1", "op save", "close");
        AbstractFormView picker = host.run("f7 scenario");
        assertEquals("bcm_singlemember_rate", picker.getFormId());
        java.util.List<String> numbers = new java.util.ArrayList<>();
        picker.getModel().getEntryEntity("treeentryentity").forEach(r -> numbers.add(r.getString("number")));
        host.run("row treeentryentity " + numbers.indexOf("MRpt"), "click btnok");
        assertTrue(host.printed(), picker.isClosed());
        assertEquals(scenarioId, ((DynamicObject) page.getModel().getValue("scenario")).getLong("id"));
    }

    /** The scenario the rate picker's search finds, or its down arrow steps to, is the one its OK picks. */
    @Test
    public void theScenarioASearchFindsIsTheOneTheRatePickerReturns() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)");
        for (String scenario : new String[] { "SQ1 Alpha", "SQ2 Beta", "SQ3 Gamma" }) {
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + scenario.substring(0, 3),
                    "set name " + scenario.substring(4), "op save", "close");
        }
        AbstractFormView page = host.run("close", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"");
        host.run("f7 scenario", "search searchap sq", "click imagedown", "click btnok");
        assertEquals(member(modelId, "bcm_scenemembertree", "SQ2"), ((DynamicObject) page.getModel().getValue("scenario")).getLong("id"));
        host.run("use bcm_exchangerate_maintain", "f7 scenario", "search searchap alpha", "click btnok");
        assertEquals(member(modelId, "bcm_scenemembertree", "SQ1"), ((DynamicObject) page.getModel().getValue("scenario")).getLong("id"));
    }

    /**
     * The rate maintenance's export (btn_export): refused with no rate picked, also after a row deleted (the grid drops it
     * from its selection); two rates picked download as their sheet rows, in the columns the rate import reads. EUR->HKD
     * then changed to 9.3 and saved, the file imported: as new its rows are refused (they exist), as an override
     * EUR->HKD comes back at 8.5.
     */
    @Test
    public void ratesPickedAreExportedAndImportBack() throws java.io.IOException {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        MergeControlJobTest.rate(host, 1, "EUR", "HKD", "8.5");
        MergeControlJobTest.rate(host, 2, "EUR", "USD", "1.08");
        AbstractFormView page = host.run("row entryentity 2", "item toolbarap_entryentity bar_delrow", "item toolbarap save", "item toolbarap btn_export");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择记录"));
        java.io.File file = folder.newFile("rates.xlsx");
        host.run("row entryentity 0 1", "item toolbarap btn_export", "download " + file);
        assertEquals(host.printed(), "[M001 HKD EUR 0.1175 RP01, M001 EUR HKD 8.5 RP01]",
                PermJobTest.sheetRows(file, "model.shownumber", "source.number", "target.number", "periodend", "entity.number").toString());
        QFilter eurToHkd = new QFilter("source.number", "=", "EUR").and("target.number", "=", "HKD");
        host.run("set periodend 9.3 1", "item toolbarap save");
        assertEquals("9.3", QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", eurToHkd.toArray()).getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        host.run("item toolbarap btn_import", "upload " + file, "click btnok", "print", "close", "close");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=0\n  control Label[failed] text=2"));
        host.run("item toolbarap btn_import", "set importtype override", "set keyfields id", "upload " + file, "click btnok", "print", "close", "close");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=2"));
        assertEquals("8.5", QueryServiceHelper.queryOne("bcm_exchagerate", "periodend", eurToHkd.toArray()).getBigDecimal("periodend").stripTrailingZeros().toPlainString());
    }

    /**
     * Two rates of M001 exported, the sheet's model column changed to M002 (made through the model list, its
     * currencies and plan RP01 as M001's) as a user edits it, and imported on M002's rate page (successall 2): the import
     * leaves the BOY rates unset while CM009 is off, and the page picking the period and the page opened again show the
     * two rates, no error (the rate table's columns start at 0, as its decimal columns do on the platform).
     */
    @Test
    public void ratesImportedIntoAnotherModelOpenOnItsRatePage() throws java.io.IOException {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        MergeControlJobTest.rate(host, 1, "EUR", "HKD", "8.5");
        java.io.File file = folder.newFile("rates.xlsx");
        host.run("item toolbarap save", "row entryentity 0 1", "item toolbarap btn_export", "download " + file, "close", "use bcm_apphome");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(file))) {
            int model = 0;
            while (!"model.shownumber".equals(book.getSheetAt(0).getRow(2).getCell(model).getStringCellValue())) {
                model++; // the column keys on row 3
            }
            for (int row = 4; row <= 5; row++) {
                book.getSheetAt(0).getRow(row).getCell(model).setBlank(); // the export writes it as inline text
                book.getSheetAt(0).getRow(row).getCell(model).setCellValue("M002");
            }
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                book.write(out);
            }
        }
        assertEquals("[M002 HKD EUR, M002 EUR HKD]", PermJobTest.sheetRows(file, "model.shownumber", "source.number", "target.number").toString());
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Group2", "set isdetailtomonth true",
                "op save", "close", "close");
        long second = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + second + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 1 2 3",
                "click btnok", "close", "close");
        MergeControlJobTest.ratePage(host, second);
        host.run("item toolbarap btn_import", "upload " + file, "click btnok", "print", "close", "close");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=2"));
        AbstractFormView page = host.run("f7 period " + member(second, "bcm_periodmembertree", "M_M01"));
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(2, page.getModel().getEntryRowCount("entryentity"));
        page = host.run("close", "use bcm_apphome", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + second + "\"");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        java.util.List<String> rows = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(r -> rows.add(rateRow(r)));
        assertEquals("[HKD->EUR 0.1175, EUR->HKD 8.5]", rows.toString());
    }

    /**
     * Rates typed for M_M01, then M_M02 picked: the page copies them into it and saves them (复制并保存成功), the
     * BOY rates the copy clears while CM009 is off reading 0, as a decimal column does; a rate typed there and saved, the page
     * opened again and M_M02 picked again show the copied rates, no error.
     */
    @Test
    public void ratesCopiedIntoANewPeriodOpenOnTheRatePage() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        MergeControlJobTest.rate(host, 1, "EUR", "USD", "1.08");
        long month2 = member(modelId, "bcm_periodmembertree", "M_M02");
        AbstractFormView page = host.run("item toolbarap save", "f7 period " + month2);
        assertTrue(host.printed(), page.getMessages().contains("[success] 复制并保存成功，当前汇率从上一期复制得到。"));
        host.run("set periodend 0.2 0", "item toolbarap save", "close", "use bcm_apphome");
        page = host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "f7 period " + month2);
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        java.util.List<String> rows = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(r -> rows.add(rateRow(r) + " " + r.get("beginyear")));
        assertEquals("[HKD->EUR 0.2 0, EUR->USD 1.08 0]", rows.toString());
    }

    /**
     * Four rates exported, the sheet edited as a user edits it (period M_M02, one target the unknown currency XYZ,
     * one period-end rate emptied) and imported: the XYZ row is refused, the empty rate makes the import refuse the rest of its
     * batch, and each row is counted once.
     */
    @Test
    public void aRefusedBatchCountsEachOfItsRowsOnce() throws java.io.IOException {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.1175");
        MergeControlJobTest.rate(host, 1, "EUR", "HKD", "8.5");
        MergeControlJobTest.rate(host, 2, "EUR", "USD", "1.08");
        MergeControlJobTest.rate(host, 3, "USD", "EUR", "0.9");
        java.io.File file = folder.newFile("rates.xlsx");
        host.run("item toolbarap save", "row entryentity 0 1 2 3", "item toolbarap btn_export", "download " + file);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(file))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            java.util.List<String> keys = new java.util.ArrayList<>();
            sheet.getRow(2).forEach(cell -> keys.add(cell.getStringCellValue())); // the column keys on row 3
            for (int row = 4; row <= 7; row++) {
                sheet.getRow(row).getCell(keys.indexOf("period.number")).setBlank(); // the export writes it as inline text
                sheet.getRow(row).getCell(keys.indexOf("period.number")).setCellValue("M_M02");
            }
            sheet.getRow(6).getCell(keys.indexOf("target.number")).setBlank();
            sheet.getRow(6).getCell(keys.indexOf("target.number")).setCellValue("XYZ");
            sheet.getRow(7).getCell(keys.indexOf("periodend")).setBlank();
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                book.write(out);
            }
        }
        host.run("item toolbarap btn_import", "upload " + file, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[handlecount] text=4\n  control Label[success] text=0\n  control Label[failed] text=4"));
        assertEquals(0, QueryServiceHelper.query("bcm_exchagerate", "id", new QFilter("period", "=", member(modelId, "bcm_periodmembertree", "M_M02")).toArray()).size());
    }

    /**
     * The import buttons of the rate maintenance (btn_import) and the conversion difference list (bar_import) open the host's
     * import start page with the plug-in the code names (bcm_exchangerateimport, bcm_convertdiffimport). The rate import's
     * template columns written here as a user's file (no form here makes one): EUR to HKD comes in, a row of the unknown
     * target XYZ is refused (系统中不存在导入的目标币编码). The copying logic's member picker (bcm_singlemember_ratelogic), opened as
     * its caller opens it with an int f7Value, refuses the scenario root (not a leaf) and returns MRpt.
     */
    @Test
    public void importsOpenOnTheStartPageAndTheLogicPickerRefusesARoot() throws java.io.IOException {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        AbstractFormView start = host.run("item toolbarap btn_import");
        assertEquals("bcm_batch_bos_importstart bcm_exchagerate", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));
        String model = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter("id", "=", modelId).toArray()).getString("shownumber");
        java.io.File sheet = JobHost.workbook(folder.newFile("rates.xlsx"),
                new String[] { "model.shownumber", "scene.number", "fy.number", "period.number", "entity.number", "source.number", "target.number", "precision", "periodend", "average", "userdefine", "mutual" },
                new String[] { model, "MRpt", "FY2026", "M_M01", "RP01", "EUR", "HKD", "4", "8.5", "8.4", "0", "false" },
                new String[] { model, "MRpt", "FY2026", "M_M01", "RP01", "EUR", "XYZ", "4", "9", "9", "0", "false" });
        host.run("upload " + sheet, "click btnok", "print");
        java.util.List<String> rates = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_exchagerate", "target.number", new QFilter("model", "=", modelId).toArray()).forEach(r -> rates.add(r.getString("target.number")));
        assertEquals(host.printed(), "[HKD]", rates.toString());
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1\n  control Label[failed] text=1"));
        start = host.run("close", "close", "use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "item toolbarap bar_import");
        assertEquals("bcm_batch_bos_importstart bcm_convertdiffentity", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));

        kd.bos.form.FormShowParameter picker = new kd.bos.form.FormShowParameter();
        picker.setFormId("bcm_singlemember_ratelogic");
        picker.setCustomParam("entity", "bcm_scenemembertree");
        picker.setCustomParam("modelId", String.valueOf(modelId));
        picker.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        picker.setCustomParam("dimId", QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Scenario").toArray()).getLong("id"));
        picker.setCustomParam("f7Value", Integer.valueOf(-1));
        host.run("close", "close");
        host.current().showForm(picker);
        AbstractFormView page = host.run("use bcm_singlemember_ratelogic");
        java.util.List<String> numbers = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("treeentryentity").forEach(r -> numbers.add(r.getString("number")));
        host.run("row treeentryentity " + numbers.indexOf("Scenario"), "click btnok");
        assertEquals(host.printed(), "bcm_singlemember_ratelogic [[error] SingleMemberf74RatePlugin: KDBizException: 请选择明细节点。]", page.getFormId() + " " + page.getMessages());
        host.run("row treeentryentity " + numbers.indexOf("MRpt"), "click btnok");
        assertEquals(host.printed(), "true MRpt", page.isClosed() + " " + ((DynamicObject) page.getReturnData()).getString("number"));
    }

    /** A rate file's row of a rate plan the model lacks is refused by the import's checks, the file's other row comes in. */
    @Test
    public void aRateRowOfAnUnknownPlanIsRefusedAlone() throws java.io.IOException {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        String model = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter("id", "=", modelId).toArray()).getString("shownumber");
        java.io.File sheet = JobHost.workbook(folder.newFile("rates.xlsx"),
                new String[] { "model.shownumber", "scene.number", "fy.number", "period.number", "entity.number", "source.number", "target.number", "precision", "periodend", "average", "userdefine", "mutual" },
                new String[] { model, "MRpt", "FY2026", "M_M01", "RP01", "EUR", "HKD", "4", "8.5", "8.4", "0", "false" },
                new String[] { model, "MRpt", "FY2026", "M_M01", "RP09", "EUR", "HKD", "4", "9", "9", "0", "false" });
        host.run("item toolbarap btn_import", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1\n  control Label[failed] text=1"));
    }

    /**
     * A rate plan saved with shared scenes (issharescene, mulscene: MRpt and SQ1, a leaf scenario made on the manager) opens
     * again with them (btnedit), and a rate entered for it at MRpt is read at SQ1 for the same year and period; RP01, without
     * sharing, keeps its rate at MRpt alone.
     */
    @Test
    public void aPlansSharedScenesAreSavedAndItsRatesReadInEach() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number SQ1", "set name Alpha", "op save", "close", "close");
        long mrpt = member(modelId, "bcm_scenemembertree", "MRpt");
        long sq1 = member(modelId, "bcm_scenemembertree", "SQ1");
        long m01 = member(modelId, "bcm_periodmembertree", "M_M01");
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "USD", "EUR", "0.92");
        AbstractFormView page = host.run("item toolbarap save", "click btnadd", "set number RP10", "set name Plan10", "set issharescene true",
                "f7 mulscene " + mrpt + "," + sq1, "op save", "close");
        long plan = member(modelId, "bcm_entitymembertree", "RP10");
        AbstractFormView edit = host.run("node treeviewap " + plan, "click btnedit");
        assertEquals(host.printed(), "[" + mrpt + ", " + sq1 + "]", edit.getModel().getDataEntity().getDynamicObjectCollection("mulscene").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(java.util.stream.Collectors.toList()).toString());
        host.run("close", "f7 scenario " + mrpt, "f7 period " + m01);
        MergeControlJobTest.rate(host, 0, "USD", "EUR", "0.91");
        host.run("item toolbarap save", "f7 scenario " + sq1, "f7 period " + m01);
        assertEquals(host.printed(), "[USD->EUR 0.91]", page.getModel().getEntryEntity("entryentity").stream().map(ExchangeRateJobTest::rateRow)
                .collect(java.util.stream.Collectors.toList()).toString());
        host.run("node treeviewap " + member(modelId, "bcm_entitymembertree", "RP01"), "f7 scenario " + sq1, "f7 period " + m01);
        assertEquals(host.printed(), 0, page.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * A rate plan renamed on the plan page (btnedit) and saved keeps its place under RateEntity (parent, long number, level,
     * order, leaf), its creation and its rates, and the period page lists it at level 3.
     */
    @Test
    public void anEditedPlanKeepsItsPlaceAndItsRates() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.rate(host, 0, "USD", "EUR", "0.92");
        long planId = member(modelId, "bcm_entitymembertree", "RP01");
        QFilter[] plan = new QFilter("id", "=", planId).toArray();
        String place = "parent,longnumber,level,dseq,isleaf,createtime";
        String before = QueryServiceHelper.queryOne("bcm_entitymembertree", place, plan).toString();
        AbstractFormView page = host.run("item toolbarap save", "click btnedit", "set name Plan1b", "op save", "close");
        assertEquals(before, QueryServiceHelper.queryOne("bcm_entitymembertree", place, plan).toString());
        assertEquals(host.printed(), "[USD->EUR 0.92]", page.getModel().getEntryEntity("entryentity").stream().map(ExchangeRateJobTest::rateRow)
                .collect(java.util.stream.Collectors.toList()).toString());
        AbstractFormView periods = host.run("open bcm_periodmanageentity", "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "set entity " + planId);
        assertEquals(host.printed(), 3, periods.getModel().getValue("level", 0));
    }

    /**
     * Two rate plans, each given its own permission class on the plan page (RP01 on btnedit, RP02 as it is added) and saved:
     * the class is recorded for the plan, so btnedit shows it again and the maintenance's permission map (of a user who is no
     * administrator) reads both plans; a class changed replaces it, one emptied removes it.
     */
    @Test
    public void aPlansPermissionClassIsRecordedAndShownAgain() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        host.run("open bcm_permissionclass model=" + modelId, "set number PQ1", "set name PQ1", "click confirm", "use bcm_apphome",
                "open bcm_permissionclass model=" + modelId, "set number PQ2", "set name PQ2", "click confirm");
        long pq1 = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PQ1").toArray()).getLong("id");
        long pq2 = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PQ2").toArray()).getLong("id");
        MergeControlJobTest.ratePage(host, modelId);
        host.run("click btnedit", "f7 permclass " + pq1, "op save", "close", "click btnadd", "set number RP02", "set name Plan2",
                "f7 permclass " + pq2, "op save", "close");
        long rp01 = member(modelId, "bcm_entitymembertree", "RP01");
        long rp02 = member(modelId, "bcm_entitymembertree", "RP02");
        assertEquals(host.printed(), "[" + pq1 + ", " + pq2 + "]", "[" + shownClass(rp01) + ", " + shownClass(rp02) + "]");
        // the maintenance's map of the user 2 (no administrator, no class given to him): both plans without permission
        assertEquals(host.printed(), "[" + rp01 + ", " + rp02 + "]", PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree",
                String.valueOf(modelId), "2").get("1").stream().sorted().collect(java.util.stream.Collectors.toList()).toString());
        host.run("node treeviewap " + rp01, "click btnedit", "f7 permclass " + pq2, "op save", "close",
                "node treeviewap " + rp02, "click btnedit", "set permclass null", "op save", "close");
        assertEquals(host.printed(), "[" + pq2 + ", null]", "[" + shownClass(rp01) + ", " + shownClass(rp02) + "]");
    }

    /** The permission class the plan page (btnedit on the plan's node) shows, its id or null. */
    private Object shownClass(long plan) {
        DynamicObject permClass = (DynamicObject) host.run("node treeviewap " + plan, "click btnedit").getModel().getValue("permclass");
        host.run("close");
        return permClass == null ? null : permClass.getPkValue();
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }

    /** A rate row as "source->target period-end rate". */
    private static String rateRow(DynamicObject row) {
        return row.getDynamicObject("source").getString("number") + "->" + row.getDynamicObject("target").getString("number") + " "
                + row.getBigDecimal("periodend").stripTrailingZeros().toPlainString();
    }
}
