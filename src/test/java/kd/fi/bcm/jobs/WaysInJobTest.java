package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's other ways in, through the launcher: a web-API call, an Excel import, a scheduled task's text parameter. */
public class WaysInJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The dimension web API answers the dimensions of the model named; without a model number it refuses. */
    @Test
    public void webApiCallReachesItsPlugin() {
        DynamicObject model = model("WI01");
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        dimension.set("model", model);
        dimension.set("number", "Entity");
        SaveServiceHelper.save(new DynamicObject[] { dimension });

        host.run("api kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin number=WI01 reportType=\"1\"");
        ApiResult result = (ApiResult) host.launcher.getLastAnswer();
        assertTrue(host.printed(), result.getSuccess());
        assertTrue(host.printed(), host.printed().contains("\"number\":\"Entity\""));

        host.run("api kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin reportType=\"1\"");
        assertTrue(host.printed(), host.printed().contains("failed 000001 param modelNumber is required."));
    }

    /** A quoted task parameter stays text: the task record job reads its record id as a String. */
    @Test
    public void quotedTaskParameterArrivesAsText() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_taskrecord");
        record.set("status", "0");
        SaveServiceHelper.save(new DynamicObject[] { record });

        host.run("task kd.fi.bcm.task.TaskRecordTask taskRecordId=" + record.getPkValue() + " operate=end");
        assertTrue(host.printed(), host.printed().contains("ClassCastException"));
        host.run("task kd.fi.bcm.task.TaskRecordTask taskRecordId=\"" + record.getPkValue() + "\" operate=end");

        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.TaskRecordTask"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(record.getPkValue(), "bcm_taskrecord").getString("status"));
    }

    private static DynamicObject model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", number);
        model.set("shownumber", number);
        model.set("reporttype", "1");
        SaveServiceHelper.save(new DynamicObject[] { model });
        return model;
    }
}
