package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * report opens from the task card and when it is saved (both runs recorded); the save generates the profit-and-loss
     * account's current period from the year-to-date values the rule wrote and carries the asset's ending balance of
     * the month before into its opening.
     */
    @Test
    public void reportSaveRunsItsRuleGeneratesTheCurrentPeriodAndCarriesTheOpening() throws java.io.IOException {
        int before = host.printed().length();
        long offset = 0;
        try (java.io.InputStream in = getClass().getResourceAsStream("/launcher/report-rules.txt")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (offset == 0 && line.contains("KEY_MODEL_ID")) { // the script names the ids of a fresh run; this store's run further on
                    offset = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M001").toArray()).getLong("id") - 1000000000003L;
                }
                Matcher id = Pattern.compile("10000000\\d{5}").matcher(line);
                StringBuffer shifted = new StringBuffer();
                while (id.find()) {
                    id.appendReplacement(shifted, String.valueOf(Long.parseLong(id.group()) + offset));
                }
                host.run(id.appendTail(shifted).toString());
            }
        }
        String printed = host.printed().substring(before);
        assertTrue(printed, printed.contains("bcm_brallocate [tip] 至少勾选一个规则执行方式。\n") && printed.contains("bcm_executetask [success] 保存成功。"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account", "Period", "ChangeType");
        select.addMeasures("FMONEY");
        select.setFilter("Period", new String[] {"M_M12"});
        select.setFilter("Currency", new String[] {"CNY"});
        select.setFilter("ChangeType", new String[] {"CurrentPeriod", "BOP"});
        assertEquals("{1122|M_M12|BOP=80, 6001|M_M12|CurrentPeriod=150}", OlapServiceHelper.queryData(select, "M001").toString());
        assertTrue(printed, printed.contains("BillList[billlistap] bcm_brexecuteinfoentity, 2 rows shown of 2"));
        assertEquals(0, QueryServiceHelper.query("bcm_brexecuteinfoentity", "id", new QFilter("execstatus", "!=", "1").toArray()).size());
    }
}
