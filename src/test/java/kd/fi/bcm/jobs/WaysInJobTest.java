package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.util.EntryGridUtils;

/** The host's other ways in, through the launcher: a web-API call, an Excel import, form metadata, a scheduled task's text parameter. */
public class WaysInJobTest {
    private final JobHost host = new JobHost().signIn();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /** The dimension web API answers the dimensions of the model named; without a model number it refuses. */
    @Test
    public void webApiCallReachesItsPlugin() {
        host.newModel();

        host.run("api kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin number=M001 reportType=\"1\"");
        ApiResult result = (ApiResult) host.launcher.getLastAnswer();
        assertTrue(host.printed(), result.getSuccess());
        assertTrue(host.printed(), host.printed().contains("\"number\":\"Entity\""));

        host.run("api kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin reportType=\"1\"");
        assertTrue(host.printed(), host.printed().contains("failed 000001 param modelNumber is required."));
    }

    /** The import page takes the uploaded sheet into the model's permission classes; a row of another model is refused. */
    @Test
    public void excelImportReachesItsPlugin() throws IOException {
        Object model = host.newModel();
        File sheet = sheet(new String[] { "model.shownumber", "number" }, new String[] { "M001", "PC01" },
                new String[] { "OTHER", "PC02" });

        // as the permission class list opens it (AbsCommonImport.invokeOperation), in the application
        FormShowParameter start = new FormShowParameter();
        start.setFormId("bcm_batch_bos_importstart");
        start.setAppId("bcm");
        start.setCustomParam("BillFormId", "bcm_permissionclass");
        start.setCustomParam("ImportPlugin", "kd.fi.bcm.formplugin.permissionclass.PermissionClassImport");
        start.setCustomParam("modelid", model);
        host.current().showForm(start);
        AbstractFormView page = host.run("use bcm_batch_bos_importstart", "upload " + sheet, "click btnok", "print");

        assertEquals(host.printed(), "bcm_batch_bos_importing", page.getFormId());
        assertFalse(host.printed(), host.printed().contains("background work failed"));
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1"));
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        DynamicObject[] saved = BusinessDataServiceHelper.load("bcm_permissionclass", "number",
                new QFilter[] { new QFilter("model", "=", model) });
        assertEquals(1, saved.length);
        assertEquals("PC01", saved[0].getString("number"));
    }

    /** A form's metadata comes from the registry: the entry grid's columns are the fields its rows hold. */
    @Test
    public void entryGridColumnsComeFromTheFormMetadata() {
        AbstractFormView page = host.run("open bcm_template_seqsetting", "newrow entryentity", "set seqnum 3 0");

        List<String> columns = new ArrayList<>();
        for (GridConfigurationRow column : EntryGridUtils.getFieldApInfo(page, "entryentity")) {
            columns.add(column.getFieldKey());
        }
        assertEquals("[seq, initvalue, seqnum]", columns.toString());
        assertEquals("[]", EntryGridUtils.getFieldApInfo(page, "noentry").toString());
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

    /** A workbook of one sheet: the field names, then the rows. */
    private File sheet(String[]... rows) throws IOException {
        return JobHost.workbook(folder.newFile("import.xlsx"), rows);
    }
}
