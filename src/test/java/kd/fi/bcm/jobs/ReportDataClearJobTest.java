package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The model data clear page (bcm_dataclear, DataClearPlugin): a model's business records go, its metadata stays. */
public class ReportDataClearJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Confirmed, the clear deletes the chosen model's report records and keeps the model and its members; without a model it is refused. */
    @Test
    public void clearDeletesTheModelsRecordsAndKeepsItsMetadata() {
        long modelId = host.newModel();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        record.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[] { record });
        AbstractFormView page = host.run("open bcm_dataclear", "click btn_confirm");
        assertEquals("[[error] DataClearPlugin: KDBizException: 请指定体系。]", JobHost.errors(page).toString());

        host.run("set model " + modelId, "click btn_confirm", "confirm yes");
        assertEquals(host.printed(), 1, JobHost.errors(page).size());
        QFilter ofModel = new QFilter("model", "=", modelId);
        assertFalse("the report record is gone", QueryServiceHelper.exists("bcm_reportlistentity", ofModel.toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", modelId).toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_entitymembertree", ofModel.toArray()));
    }
}
