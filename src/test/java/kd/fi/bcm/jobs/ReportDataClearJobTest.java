package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The model data clear page (bcm_dataclear, DataClearPlugin): a model's business records go, its metadata stays. */
public class ReportDataClearJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Confirmed, the clear deletes the chosen model's report records (a report saved on the report page) and keeps the model and its
     *  members; without a model it is refused. */
    @Test
    public void clearDeletesTheModelsRecordsAndKeepsItsMetadata() {
        long modelId = ReportPageJobTest.reportModel(host);
        long templateId = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "EC");
        ReportPageJobTest.open(host, modelId, templateId, ReportProcessJobTest.id("bcm_scenemembertree", modelId, "ACT"),
                ReportProcessJobTest.id("bcm_periodmembertree", modelId, "M_M01"));
        host.run("spread report updateCellValue cell=1,1,300", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent",
                "use bcm_cslreportprocess", "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"Balance\":{}}}"); // the client sends its sheet back
        QFilter ofModel = new QFilter("model", "=", modelId);
        assertTrue(host.printed(), QueryServiceHelper.exists("bcm_reportentity", ofModel.toArray()));
        AbstractFormView page = host.run("close", "use bcm_apphome", "open bcm_dataclear", "click btn_confirm");
        assertEquals("[[error] DataClearPlugin: KDBizException: 请指定体系。]", JobHost.errors(page).toString());

        host.run("set model " + modelId, "click btn_confirm", "confirm yes");
        assertEquals(host.printed(), 1, JobHost.errors(page).size());
        assertFalse("the report record is gone", QueryServiceHelper.exists("bcm_reportentity", ofModel.toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", modelId).toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_entitymembertree", ofModel.toArray()));
    }
}
