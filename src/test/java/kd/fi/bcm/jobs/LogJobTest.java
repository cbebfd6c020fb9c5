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

/** Logs: the operation log list of the application (BcmLogOperactionListPlugin), the function permission log (FunctionPermLogListPlugin). */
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

    /** The function permission log shows, for the model chosen, its rows and the rows of roles (of no model), of this app only. */
    @Test
    public void functionPermissionLogShowsTheChosenModelsRows() {
        long model = MyTaskJobTest.model(host);
        permLog("P1", model, "cm");
        permLog("P2", 17299999999L, "cm");
        permLog("P3", model, "rpt");
        permLog("P4", model + 1, "cm");

        AbstractFormView page = host.run("open bcm_functionperm_log", "set model " + model);

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getNumber());
        }
        java.util.Collections.sort((List) shown);
        assertEquals(host.printed(), "[P1, P2]", shown.toString());
    }

    /** Exporting the function permission log before a model is chosen is refused. */
    @Test
    public void functionPermissionLogExportNeedsAModel() {
        AbstractFormView page = host.run("open bcm_functionperm_log", "item toolbarap btn_export");
        assertEquals(host.printed(), "[[error] 请选择体系。]", JobHost.errors(page).toString());
    }

    private static void permLog(String number, long model, String app) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
        log.set("number", number);
        log.set("modelid", model);
        log.set("appnumber", app);
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
