package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Permissions: the role permission query report (BcmRolePermissionListDataRpt). */
public class PermJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The report lists each role's granted items of the apps still installed, by role number. */
    @Test
    public void rolePermissionReportListsGrantsOfInstalledApps() {
        DynamicObject cm = named("bos_devportal_bizapp", "cm", "Consolidation");
        DynamicObject gone = named("bos_devportal_bizapp", "old", "Retired app");
        DeleteServiceHelper.delete("bos_devportal_bizapp", new QFilter[] { new QFilter("number", "=", "old") });
        DynamicObject view = named("perm_permitem", "view", "View");
        DynamicObject report = named("bos_entityobject", "bcm_report", "Report");
        grant(named("perm_role", "R02", "Reviewer"), cm, report, view);
        grant(named("perm_role", "R01", "Preparer"), cm, report, view);
        grant(named("perm_role", "R03", "Legacy"), gone, report, view);

        JobHost.form("bcm_rolepermission_rpt", "report", "kd.fi.bcm.formplugin.perm.BcmRolePermissionListDataRpt");
        AbstractFormView page = host.run("open bcm_rolepermission_rpt", "query");

        assertEquals("[]", JobHost.errors(page).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) page.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("number") + " " + row.getString("bizapp") + " " + row.getString("permitem"));
        }
        assertEquals(host.printed(), "[R01 Consolidation View, R02 Consolidation View]", rows.toString());
    }

    private static DynamicObject named(String entity, String number, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    private static void grant(DynamicObject role, DynamicObject app, DynamicObject entity, DynamicObject item) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        perm.set("roleid", role);
        DynamicObjectCollection rows = perm.getDynamicObjectCollection("roleperm");
        DynamicObject row = rows.addNew();
        row.set("bizapp", app);
        row.set("entity", entity);
        row.set("permitem", item);
        SaveServiceHelper.save(new DynamicObject[] { perm });
    }
}
