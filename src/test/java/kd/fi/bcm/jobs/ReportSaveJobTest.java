package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * What runs on the open and save of the report reached from My tasks (launcher/report-rules.txt): a script rule
 * committed on its page and allotted on the allocation page to the report's template to run on open and on save, the
 * current-period generation of a year-to-date scenario and the opening carry of a template holding BOP.
 */
public class ReportSaveJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The allocation is refused without a run mode ticked; allotted to run on open and on save, the rule runs when the
     * report opens from the task card, when it is saved and when it opens again (the runs recorded); the save generates the profit-and-loss
     * account's current period from the year-to-date values the rule wrote and carries the asset's ending balance of
     * the month before into its opening.
     */
    @Test
    public void reportSaveRunsItsRuleGeneratesTheCurrentPeriodAndCarriesTheOpening() throws java.io.IOException {
        String printed = runScript();
        assertTrue(printed, printed.contains("bcm_brallocate [tip] 至少勾选一个规则执行方式。\n") && printed.contains("bcm_executetask [success] 保存成功。"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account", "Period", "ChangeType");
        select.addMeasures("FMONEY");
        select.setFilter("Period", new String[] {"M_M12"});
        select.setFilter("Currency", new String[] {"CNY"});
        select.setFilter("ChangeType", new String[] {"CurrentPeriod", "BOP"});
        assertEquals("{1122|M_M12|BOP=80, 6001|M_M12|CurrentPeriod=150}", OlapServiceHelper.queryData(select, "M001").toString());
        assertTrue(printed, printed.contains("BillList[billlistap] bcm_brexecuteinfoentity, 3 rows shown of 3"));
        assertEquals(0, QueryServiceHelper.query("bcm_brexecuteinfoentity", "id", new QFilter("execstatus", "!=", "1").toArray()).size());
        // the formula debug page's model, year and periods picked in their lists: M_M11's year-to-date of 6001
        assertTrue(printed, printed.contains(", txt_result=100}"));
    }

    /**
     * The scenario put in current period (dchangetype 2) and the rule writing 6001's current period of this month (150) and its
     * year-to-date of the month before (100): the report's save generates 6001's year-to-date of M_M12 as their sum (250).
     */
    @Test
    public void reportSaveGeneratesTheYearToDateOfACurrentPeriodScenario() throws java.io.IOException {
        String rule = java.util.Base64.getEncoder().encodeToString("save('A@6001,CT@CurrentPeriod', 150); save('A@6001,CT@YTD,P@LastPeriod', 100);"
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String printed = runScript(line -> line.equals("set dchangetype \"1\"") ? "set dchangetype \"2\""
                : line.startsWith("custom debugcontent ") ? line.substring(0, line.lastIndexOf(' ') + 1) + rule : line);
        assertTrue(printed, printed.contains("bcm_executetask [success] 保存成功。"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account", "Period", "ChangeType");
        select.addMeasures("FMONEY");
        select.setFilter("Account", new String[] {"6001"});
        select.setFilter("Period", new String[] {"M_M12"});
        select.setFilter("Currency", new String[] {"CNY"});
        assertEquals(printed, "{6001|M_M12|CurrentPeriod=150, 6001|M_M12|YTD=250}", OlapServiceHelper.queryData(select, "M001").toString());
    }

    /**
     * The report's conversion (its btn_convert): the top organisation's empty target and its own currency are refused;
     * USD picked goes back to the report, whose conversion reports the missing rate.
     */
    @Test
    public void reportConvertRefusesAnEmptyOrOwnTargetAndConvertsIntoThePicked() throws java.io.IOException {
        String printed = runScript();
        assertTrue(printed, printed.contains("bcm_executetask [form] opened bcm_reportconvert")
                && printed.contains("bcm_reportconvert [tip] 存在未设置的币别。")
                && printed.contains("bcm_reportconvert [tip] 折算后币别不允许为当前组织本位币。"));
        assertTrue(printed, printed.contains("bcm_executetask [message] 折算存在问题 / 没有维护CNY到USD的汇率。"));
    }

    private String runScript() throws java.io.IOException {
        return runScript(line -> line);
    }

    /** Runs the script with each line edited first. */
    private String runScript(java.util.function.UnaryOperator<String> edit) throws java.io.IOException {
        int before = host.printed().length();
        // the script names the ids of a fresh run; this store's are those of the same rows (the task list the model's only one)
        String[][] rows = { { "003", "bcm_model", "M001" }, { "054", "bcm_periodmembertree", "M_M12" }, { "052", "bcm_periodmembertree", "M_M11" }, { "061", "bcm_fymembertree", "FY2026" },
                { "066", "bcm_scenemembertree", "MRpt" }, { "296", "bcm_entitymembertree", "P01" }, { "311", "bcm_templateentity", "BS01" },
                { "354", "bcm_bizruleentity", "R01" }, { "357", "bcm_taskcatalog", null },
                { "292", "bcm_currencymembertree", "CNY" }, { "433", "bcm_currencymembertree", "USD" } };
        try (java.io.InputStream in = getClass().getResourceAsStream("/launcher/report-rules.txt")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                line = edit.apply(line);
                for (String[] row : rows) {
                    String id = String.valueOf(1000000000000L + Long.parseLong(row[0]));
                    if (line.contains(id)) {
                        QFilter filter = row[2] == null ? new QFilter("model.number", "=", "M001") : new QFilter("number", "=", row[2]);
                        line = line.replace(id, QueryServiceHelper.query(row[1], "id", filter.toArray()).get(0).getString("id"));
                    }
                }
                // the platform currency CNY is id 1 of a fresh store; this store's is set as InnerTradeJobTest.legalOrg sets it
                host.run("f7 currency 1".equals(line) ? "set currency " + QueryServiceHelper.queryOne("bd_currency", "id",
                        new QFilter("number", "=", "CNY").toArray()).getLong("id") : line);
            }
        }
        return host.printed().substring(before);
    }
}
