package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The template distribution's import (DistributionImport) and the adjustment entry settings' import (AdjSettingBatchImportPlugin),
 *  through the launcher's import way in. */
public class TemplateImportJobTest {
    private final JobHost host = new JobHost().signIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A row naming a template made through the template forms and the model's organisation becomes a distribution
     * record; a row naming a template the model lacks is refused.
     */
    @Test
    public void distributionRowsImportedAndUnknownTemplateRefused() throws Exception {
        long modelId = host.newModel();
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "BalanceSheet");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_apphome");
        java.io.File sheet = JobHost.workbook(folder.newFile("distribution.xlsx"),
                new String[] { "template.number", "memrangdecombo", "effectway", "entity.number" },
                new String[] { "BS01", "10", "1", "Entity" }, new String[] { "NOPE", "10", "1", "Entity" });

        host.run("import kd.fi.bcm.formplugin.template.DistributionImport bcm_distributionentity " + sheet.getPath()
                + " importtype=overridenew BcmModelId=" + modelId);

        assertTrue(host.printed(), host.printed().contains("编码为NOPE模板在当前体系不存在。"));
        DynamicObject record = QueryServiceHelper.queryOne("bcm_distributionentity", "template.number,entity.number,memrangdecombo", null);
        assertTrue(host.printed(), record != null);
        assertEquals("BS01", record.getString("template.number"));
        assertEquals("Entity", record.getString("entity.number"));
    }

    /** Adjustment entry settings without a status, or with one that is neither 1 nor 0, are refused row by row. */
    @Test
    public void adjustmentSettingRowsWithoutAValidStatusAreRefused() throws Exception {
        host.newModel();
        java.io.File sheet = JobHost.workbook(folder.newFile("adjsetting.xlsx"), new String[] { "number", "name", "status" },
                new String[] { "AS01", "Setting", "" }, new String[] { "AS02", "Setting2", "9" });
        host.run("import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingBatchImportPlugin bcm_adjsetting " + sheet.getPath() + " importtype=new");
        assertTrue(host.printed(), host.printed().contains("2 read, 2 failed"));
        assertTrue(host.printed(), host.printed().contains("row 0: [状态字段不能为空。]") && host.printed().contains("row 1: [状态字段填写错误。]"));
    }
}
