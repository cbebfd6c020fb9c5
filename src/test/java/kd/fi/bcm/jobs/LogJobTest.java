package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Logs: the operation log list of the application (BcmLogOperactionListPlugin). */
public class LogJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The list shows the operation log rows of the consolidation app only. */
    @Test
    public void operationLogListShowsTheAppsRowsOnly() {
        DynamicObject cm = app("cm");
        DynamicObject gl = app("gl");
        log("L1", cm);
        log("L2", gl);
        log("L3", cm);

        AbstractFormView page = host.run("list bos_log_operation bos_log_operation_web");

        assertEquals("[]", JobHost.errors(page).toString());
        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getNumber());
        }
        assertEquals(host.printed(), "[L1, L3]", shown.toString());
    }

    private static DynamicObject app(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { app });
        return app;
    }

    private static void log(String number, DynamicObject app) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("number", number);
        log.set("bizapp", app);
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
