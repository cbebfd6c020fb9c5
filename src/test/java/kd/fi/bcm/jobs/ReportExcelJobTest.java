package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.business.model.excel.ApiResponseModel;

/** The Excel client's web API (ExcelPlugin, through the launcher's api command) stays behind the licence. */
public class ReportExcelJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** A call of the client is checked against the licence first; the stand-in licence service refuses it. */
    @Test
    public void excelClientCallIsRefusedWithoutALicence() {
        host.run("api " + ExcelPlugin.class.getName() + " method=getUserInfo param=1");

        ApiResponseModel response = (ApiResponseModel) ((ApiResult) host.launcher.getLastAnswer()).getData();
        assertFalse(host.printed(), response.isSuccess());
        assertEquals("No licence is installed on the stand-in platform.", response.getBackData());
    }
}
