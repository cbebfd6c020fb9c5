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
        // the apps and the operation log rows are the host's data, which no form here makes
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

    /**
     * The function permission log shows, for the model chosen, the rows of roles (of no model) that the role page (RoleEditPlugin)
     * put out of and back into use, of this app only.
     */
    @Test
    public void functionPermissionLogShowsTheRoleRowsOfTheApp() {
        long model = MyTaskJobTest.model(host);
        host.run("open bcm_perm_role appId=cm", "set number RV7", "set name Reviewer", "op save", "op disable", "op enable", "close");
        host.run("open bcm_perm_role appId=bcm", "set number RV8", "set name Other", "op save", "op disable", "close");

        AbstractFormView page = host.run("open bcm_functionperm_log appId=cm", "set model " + model);

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        List<String> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bcm_functionpermlog");
            shown.add(log.getLong("modelid") + " " + log.getString("appnumber"));
        }
        assertEquals(host.printed(), "[17299999999 cm, 17299999999 cm]", shown.toString());
    }

    /** Exporting the function permission log before a model is chosen is refused. */
    @Test
    public void functionPermissionLogExportNeedsAModel() {
        AbstractFormView page = host.run("open bcm_functionperm_log", "item toolbarap btn_export");
        assertEquals(host.printed(), "[[error] 请选择体系。]", JobHost.errors(page).toString());
    }

}
