package kd.fi.bcm.jobs;

import static kd.fi.bcm.jobs.MergeControlJobTest.groupInEuro;
import static kd.fi.bcm.jobs.MergeControlJobTest.member;
import static kd.fi.bcm.jobs.MergeControlJobTest.mergeList;
import static kd.fi.bcm.jobs.MergeControlJobTest.rate;
import static kd.fi.bcm.jobs.MergeControlJobTest.ratePage;
import static kd.fi.bcm.jobs.MergeControlJobTest.runRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * The merge control list's conversion of G51 (HKD) into G50's EUR, on data made through the forms as
 * launcher/merge-convert.txt makes M116's: each cell at the rate its account's rate type names, the setting's audit trails,
 * the conversion differences, the special rate rows.
 */
public class ConvertJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * Profit and loss 6010 at the average rate, equity 4010 not converted, asset 1122 at the period-end rate: G51's cells
     * become 870 * 0.11 and 2750 * 0.12, 4010 is not written; G52's liability 2610 at the historical rate, which the rate
     * table does not keep, is refused.
     */
    @Test
    public void eachCellConvertsAtItsAccountsRateType() {
        long modelId = setting(true, "1122 1", "6010 10", "4010 3 0", "2610 2 3");
        runRule(host, modelId, "G51", "save('A@6010,C@HKD', 870); save('A@4010,C@HKD', 615); save('A@1122,C@HKD', 2750); save('E@G52,A@2610,C@HKD', 1450);");
        AbstractFormView list = convert(modelId, 1, 2);
        assertEquals(host.printed(), "{1122|IRpt|EntityInput=330, 6010|IRpt|EntityInput=95.7}", euro("G51"));
        assertTrue(host.printed(), list.getMessages().toString().contains("G52:没有维护HKD到EUR的历史汇率。"));
        assertEquals("{}", euro("G52"));
    }

    /**
     * A second conversion replaces what the first one wrote and nothing else: with the audit trail choice 2 each cell keeps its
     * audit trail; then 6010's HKD amount emptied, a EUR cell typed under CCADJ by a rule, and with choice 1 (RptDS) G51 converted
     * again: its EUR cells are RptDS's and the CCADJ cell, the first run's EntityInput, EJE and 6010 cells gone.
     */
    @Test
    public void aSecondConversionReplacesWhatTheFirstWrote() {
        long modelId = setting(false, "1122 1", "6010 10");
        runRule(host, modelId, "G51", "save('A@1122,C@HKD,AT@EntityInput', 2750); save('A@1122,C@HKD,AT@EJE', 180); save('A@6010,C@HKD', 870);");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|IRpt|EJE=21.6, 1122|IRpt|EntityInput=330, 6010|IRpt|ATNone=95.7}", euro("G51"));
        runRule(host, modelId, "G51", "save('A@6010,C@HKD', null); save('A@1122,C@EUR,BP@CCADJ,AT@EJE', 5);");
        host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "set radio_convertaudittrial \"1\"",
                "f7 convertaudittrial " + member(modelId, "bcm_audittrialmembertree", "RptDS"), "item toolbarap bar_save", "close");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|CCADJ|EJE=5, 1122|IRpt|RptDS=351.6}", euro("G51"));
    }

    /**
     * With the audit trail choice 1 (EntityInput) and the difference member CWP, the conversion difference CD1 (effective in
     * FY2026 M_M01) writes its right side into 4110 under CWP, in the process of the converted cells (IRpt).
     */
    @Test
    public void differenceIsWrittenWithTheConvertedCellsMembers() {
        long modelId = setting(true, "1122 1", "4110 3 0");
        runRule(host, modelId, "G51", "save('A@1122,C@HKD', 2750);");
        host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "f7 cvtdiffaudittrial "
                + member(modelId, "bcm_audittrialmembertree", "CWP"), "item toolbarap bar_save", "close", "use bcm_apphome",
                "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new", "set number CD1", "set name Diff1", "set priority \"1\"",
                "newrow entryentity", "f7 yearcol " + member(modelId, "bcm_fymembertree", "FY2026") + " 0", "f7 periodcol "
                + member(modelId, "bcm_periodmembertree", "M_M01") + " 0", "click btn_confirm", "use bcm_convertdiffmainpage", "item toolbarap bar_save",
                "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.4110\")=V(\"A.1122\",\"C.CvtAfter\")",
                "use bcm_convertdiffmainpage", "close", "close");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|IRpt|EntityInput=330, 4110|IRpt|CWP=330}", euro("G51"));
    }

    /**
     * A special rate row gives G51 the plan RP02 (0.13) over the standard RP01 (0.12): the new row decides, the row disabled
     * does not, the row enabled again but effective in M_M02 only (its text naming the period) does not in M_M01.
     */
    @Test
    public void specialRateRowDecidesOnlyWhileEnabledAndEffective() {
        long modelId = setting(true, "1122 1");
        host.run("use bcm_apphome", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set number RP02",
                "set name Plan2", "op save", "close");
        host.run("node treeviewap " + member(modelId, "bcm_entitymembertree", "RP02"));
        rate(host, 0, "HKD", "EUR", "0.13");
        AbstractFormView setting = host.run("item toolbarap save", "close", "use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"",
                "item toolbarap bar_specialrate", "op newentry", "set executionorder 1 0", "f7 plan " + member(modelId, "bcm_entitymembertree", "RP02")
                + " 0", "click entitymember_1_1", "node membertreeap " + member(modelId, "bcm_entitymembertree", "G51"), "click addoneb", "click btnok",
                "use bcm_convert_setting", "item toolbarap bar_save");
        runRule(host, modelId, "G51", "save('A@1122,C@HKD', 1000);");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|IRpt|EntityInput=130}", euro("G51"));
        host.run("use " + setting.getPageId(), "row planentry 0", "item toolbarap bar_disable");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|IRpt|EntityInput=120}", euro("G51"));
        host.run("use " + setting.getPageId(), "row planentry 0", "item toolbarap bar_enable", "click planexpireddate", "newrow entryentity",
                "f7 yearcol " + member(modelId, "bcm_fymembertree", "FY2026") + " 0", "f7 periodcol " + member(modelId, "bcm_periodmembertree", "M_M02") + " 0",
                "click btn_confirm", "use bcm_convert_setting", "item toolbarap bar_save");
        assertEquals(host.printed(), "适用2026年本年2期;", setting.getModel().getValue("planexpireddate", 0));
        convert(modelId, 1);
        assertEquals(host.printed(), "{1122|IRpt|EntityInput=120}", euro("G51"));
    }

    /** A row delete on the conversion setting answered No keeps the page's unsaved rows. */
    @Test
    public void declinedRowDeleteKeepsTheUnsavedRows() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        AbstractFormView setting = host.run("open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_specialrate",
                "op newentry", "op newentry", "row planentry 0", "op deleteentry", "confirm no");
        assertEquals(host.printed(), 2, setting.getModel().getEntryEntity("planentry").size());
    }

    /**
     * Each scenario picker of the setting is its own: MRpt picked into a special rate row's scenario, then into
     * a special formula row's scenario2, which maps to the same dimension, goes into the formula row; the period M_M01 is refused there.
     */
    @Test
    public void specialFormulaRowsScenarioIsPickedInItsOwnPicker() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long scenario = member(modelId, "bcm_scenemembertree", "MRpt");
        AbstractFormView setting = host.run("open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_specialrate",
                "op newentry", "op newentry2", "f7 scenario " + scenario + " 0", "f7 scenario2 " + scenario + " 0",
                "f7 scenario2 " + member(modelId, "bcm_periodmembertree", "M_M01") + " 0");
        assertEquals(host.printed(), scenario + " " + scenario, setting.getModel().getEntryRowEntity("planentry", 0).getDynamicObject("scenario").getPkValue()
                + " " + setting.getModel().getEntryRowEntity("convertformulaentry", 0).get("scenario2"));
        assertEquals(host.printed(), "[[error] f7 scenario2: " + member(modelId, "bcm_periodmembertree", "M_M01") + " is not in the list its pick shows]",
                JobHost.errors(setting).toString());
    }

    /**
     * A report cell's conversion formula gives its converted amount: on a template of 6010 (average rate) and 1122 (period-end
     * rate) under the change type CT01 (this period, made with the scenario ACT the template's page names on the dimension
     * manager) in EUR, G51's report page (bcm_cslreportprocess: only the licensed report list opens it, so it is opened with
     * the postman as ReportPageJobTest does) shows HKD 870 and 2750 converted, and its conversion formula view (bar_cvtformulaview)
     * shows on each the formula its amount is: 数 (the amount typed) times the rate named, RP01's average 0.11 or period-end 0.12.
     */
    @Test
    public void reportCellsConversionFormulaGivesItsConvertedAmount() {
        long modelId = setting(true, "6010 10", "1122 1");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number CT01", "set name Moves", "set changeway \"1\"", "op save", "close", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "f7 sceneperiod "
                + member(modelId, "bcm_periodmembertree", "M_M01"), "op save", "close", "close");
        runRule(host, modelId, "G51", "save('A@6010,C@HKD,CT@CT01,DS@Actual', 870); save('A@1122,C@HKD,CT@CT01,DS@Actual', 2750);");
        convert(modelId, 1);
        long template = ReportPageJobTest.laidOutTemplate(host, modelId, "BS16", "Rates", "", new String[][] { { "1", "0", "6010" }, { "2", "0", "1122" },
                { "0", "1", "CT01" } }, "EUR");
        AbstractFormView page = ReportPageJobTest.open(host, modelId, template, "G51", "EUR", member(modelId, "bcm_scenemembertree", "MRpt"),
                member(modelId, "bcm_periodmembertree", "M_M01"));
        host.run("use " + page.getPageId(), "item toolbarap bar_cvtformulaview");
        AbstractFormView view = host.run("spread report invokePluginMethod invokemethod=showCvtFormulaView data={\"sheets\":{\"S\":{}}}");
        String sent = ((kd.bos.mvc.form.ClientViewProxy) view.getService(kd.bos.form.IClientViewProxy.class)).getActions().toString();
        Map<String, String> rates = new TreeMap<>();
        rates.put("平均汇率", "0.11");
        rates.put("期末汇率", "0.12");
        String[] typed = { null, "870", "2750" };
        java.util.List<String> cells = new java.util.ArrayList<>();
        java.util.regex.Matcher formula = java.util.regex.Pattern.compile("\\{r=(\\d), c=1, v=数\\*([^}]+)}").matcher(sent);
        while (formula.find()) {
            int row = Integer.parseInt(formula.group(1));
            BigDecimal amount = new BigDecimal(ReportPageJobTest.report(page).getSpreadModel().getBook().getSheet(0).getCell(row, 1).getValue().toString());
            cells.add(row + " " + formula.group(2) + (new BigDecimal(typed[row]).multiply(new BigDecimal(rates.get(formula.group(2)))).compareTo(amount) == 0
                    ? "" : " but " + amount));
        }
        assertEquals(sent, "[1 平均汇率, 2 期末汇率]", cells.toString());
    }

    /**
     * A new model's rate accounts are the account page's rate types: a user-defined rate added under ExchangeRate takes the
     * number UserdefinedRate1, accounts at the period-end, average, custom and user-defined rates are taken (5 is no item), and
     * G51's cells convert at RP01's period-end 0.12, average 0.11, custom 0.13 and user-defined 0.14.
     */
    @Test
    public void accountPageTakesTheNewModelsRateAccounts() {
        long modelId = groupInEuro(host);
        AbstractFormView rateAccount = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 1", "item toolbarap baritemaddsub", "op save");
        assertEquals(host.printed(), "UserdefinedRate1", rateAccount.getModel().getValue("number"));
        host.run("close");
        for (String account : new String[] { "1131 1", "1132 2", "1133 4", "1134 UserdefinedRate1" }) {
            String[] field = account.split(" ");
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + field[0], "set name A" + field[0],
                    "set accounttype \"1\"", "set exchange \"" + field[1] + "\"");
            assertEquals(host.printed(), "[]", JobHost.errors(host.current()).toString());
            host.run("op save", "close");
        }
        AbstractFormView refused = host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set exchange \"5\"");
        assertTrue(host.printed(), refused.getMessages().contains("[error] set exchange: 5 is not among the items its combo lists"));
        host.run("close", "close");
        ratePage(host, modelId);
        rate(host, 0, "HKD", "EUR", "0.12");
        host.run("set average 0.11 0", "set userdefine 0.13 0", "set userdefinedrate1 0.14 0", "item toolbarap save", "close");
        standardSetting(modelId, true);
        runRule(host, modelId, "G51", "save('A@1131,C@HKD', 100); save('A@1132,C@HKD', 100); save('A@1133,C@HKD', 100); save('A@1134,C@HKD', 100);");
        convert(modelId, 1);
        assertEquals(host.printed(), "{1131|IRpt|EntityInput=12, 1132|IRpt|EntityInput=11, 1133|IRpt|EntityInput=13, 1134|IRpt|EntityInput=14}", euro("G51"));
    }

    /**
     * G50 in EUR over G51 and G52 in HKD, the accounts ("number type [rate-type]": the rate type typed where not the page's own
     * for the type, profit and loss 10 at the average rate, asset 1 at the period-end rate) added on the dimension manager, RP01's
     * HKD->EUR period-end 0.12 and average 0.11, and the standard conversion setting: RP01, balance 1, profit and loss 4,
     * equity 6, the audit trail choice 1 (EntityInput) or 2.
     */
    private long setting(boolean byMember, String... accounts) {
        long modelId = groupInEuro(host);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)");
        for (String account : accounts) {
            String[] field = account.split(" ");
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + field[0], "set name A" + field[0],
                    "set accounttype \"" + field[1] + "\"", field.length > 2 ? "set exchange \"" + field[2] + "\"" : "print", "op save", "close");
        }
        host.run("close");
        ratePage(host, modelId);
        rate(host, 0, "HKD", "EUR", "0.12");
        host.run("set average 0.11 0", "item toolbarap save", "close");
        standardSetting(modelId, byMember);
        return modelId;
    }

    /** The standard conversion setting: RP01, balance 1, profit and loss 4, equity 6, the audit trail choice 1 (EntityInput) or 2. */
    private void standardSetting(long modelId, boolean byMember) {
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\""
                + modelId + "\"", "f7 exchagerate " + member(modelId, "bcm_entitymembertree", "RP01"), "set balance_radio 1", "set profitloss_radio 4",
                "set rights_radio 6", "set radio_convertaudittrial \"" + (byMember ? 1 : 2) + "\"", "item toolbarap bar_save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        host.run("close");
    }

    /** The merge list's conversion of its rows. */
    private AbstractFormView convert(long modelId, int... rows) {
        AbstractFormView list = host.run(mergeList(modelId));
        for (int row : rows) {
            host.run("row treeentryentity " + row, "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        }
        return list;
    }

    /** The organisation's cells in EUR by account, process and audit trail, without trailing zeros. */
    private static String euro(String org) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account", "Process", "AuditTrail");
        select.addFilter("Entity", new String[] { org });
        select.addFilter("Currency", new String[] { "EUR" });
        select.addMeasures("FMONEY");
        Map<String, String> cells = new TreeMap<>();
        OlapServiceHelper.queryData(select, "M001").forEach((key, value) -> cells.put(key, new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString()));
        return cells.toString();
    }
}
