/*
 * Builds users U1 and U2, a group G1 holding U1, two models and three task catalogs before each
 * test, then asks the task helper for U1's catalogs, tasks and task-status rows. U1 reaches C1
 * directly and C2 through the group, while C3 is U2's only. Every result below therefore leaves C3
 * and its task R9 out. Catalogs, tasks and status rows are linked by references saved in the
 * entity store, which is emptied before the setup and restored after each test.
 */
package kd.fi.bcm.business.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** The user's tasks: catalogs distributed to the user or to the user's groups, by application, task type and status. */
public class MyTaskServiceHelperTest {
    private Object store;
    /**
     * U1's id as a string, the form in which the helper takes the user.
     */
    private String user;
    /**
     * Id of catalog C2, which is on the reporttype 1 model, reaches U1 through G1 and is the one
     * the CM filter returns.
     */
    private long cmCatalog;
    /**
     * Id of catalog C1, which is on the reporttype 2 model and distributed to U1 directly.
     */
    private long rptCatalog;

    @Before
    public void distribute() {
        store = EntityStore.snapshot();
        EntityStore.restore(new HashMap<String, Object>());
        DynamicObject me = save("bos_user", "number", "U1");
        DynamicObject other = save("bos_user", "number", "U2");
        DynamicObject group = save("bos_usergroup", "number", "G1");
        // This membership row is the only link between U1 and G1, and through it C2 reaches U1.
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
        staff.set("usergroup", group);
        staff.set("user", me);
        SaveServiceHelper.save(new DynamicObject[] { staff });
        user = String.valueOf(me.getPkValue());
        DynamicObject cm = save("bcm_model", "reporttype", "1");
        DynamicObject rpt = save("bcm_model", "reporttype", "2");
        // C2 is saved before C1, yet the unfiltered list below returns C1 first.
        DynamicObject byGroup = catalog("C2", cm, "bos_usergroup", group);
        DynamicObject direct = catalog("C1", rpt, "bos_user", me);
        DynamicObject notMine = catalog("C3", cm, "bos_user", other);
        cmCatalog = (Long) byGroup.getPkValue();
        rptCatalog = (Long) direct.getPkValue();
        // R1 has task type 2 and N1 type 3, both in C2; R9 is type 2 but sits in U2's C3.
        DynamicObject report = task(byGroup, "R1", "2");
        task(byGroup, "N1", "3");
        DynamicObject foreign = task(notMine, "R9", "2");
        // R1 gets two status rows, 1 and then 0, and R9 one row with 0; the status counts below
        // include R1's two and not R9's.
        status(report, "1");
        status(report, "0");
        status(foreign, "0");
    }

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void catalogsOfTheUserDirectlyOrByGroupAndOfTheApplication() {
        // With no application filter both of U1's catalogs come back, the directly distributed C1
        // before the group's C2.
        assertEquals("[" + rptCatalog + ", " + cmCatalog + "]", MyTaskServiceHelper.getTaskCataLogByUserAndApplication(user, null).toString());
        assertEquals("[" + cmCatalog + "]", MyTaskServiceHelper.getTaskCataLogByUserAndApplication(user, ApplicationTypeEnum.CM).toString());
        // User id "0" matches no user or group, so the result is empty rather than null.
        assertEquals("[]", MyTaskServiceHelper.getTaskCataLogByUserAndApplication("0", null).toString());
    }

    @Test
    public void tasksOfTheUserByTaskType() {
        // Type 2 alone gives only R1, since N1 is type 3 and R9 is in U2's catalog.
        assertEquals("[R1]", names(MyTaskServiceHelper.getTaskByUser(user, null, new String[] { "2" }, "name", "name")));
        List<DynamicObject> both = new ArrayList<>();
        // The result is walked with for-each and copied into a list for the names helper.
        for (DynamicObject task : MyTaskServiceHelper.getTaskByUser4Union(user, null, new String[] { "2", "3" }, "name", "name")) {
            both.add(task);
        }
        // Types 2 and 3 together bring both C2 tasks, N1 and R1, in name order.
        assertEquals("[N1, R1]", names(both));
    }

    @Test
    public void taskStatusRowsSplitIntoDoneAndPending() {
        String[] reports = { "2" };
        // Both of R1's status rows count for type 2, while R9's row lies in U2's catalog and is
        // left out.
        assertEquals(2, MyTaskServiceHelper.getALLTaskNum(user, reports).size());
        // Of R1's two rows the done list holds the one with status 1, and the pending list the one
        // with status 0.
        assertEquals("1", MyTaskServiceHelper.getDoneTaskNum(user, reports).get(0).getString("taskstatus"));
        assertEquals(1, MyTaskServiceHelper.getDoneTaskNum(user, reports).size());
        assertEquals("0", MyTaskServiceHelper.getPendingTaskNum(user, reports).get(0).getString("taskstatus"));
        // The pending row reaches its catalog through reporttask.taskcatalog.id, which leads back
        // to C2.
        assertEquals(cmCatalog, MyTaskServiceHelper.getPendingTaskNum(user, reports).get(0).getLong("reporttask.taskcatalog.id"));
        // No task has type 5, so no status row matches.
        assertEquals(0, MyTaskServiceHelper.getALLTaskNum(user, new String[] { "5" }).size());
    }

    /**
     * Collects each task's name in list order into a printable list.
     */
    private static String names(List<DynamicObject> tasks) {
        List<String> names = new ArrayList<>();
        for (DynamicObject task : tasks) {
            names.add(task.getString("name"));
        }
        return names.toString();
    }

    /**
     * Creates and saves a row with a single field set and returns it with its assigned id.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /**
     * Saves a catalog on the model, then a distribution whose one entry names the receiver type
     * (bos_user or bos_usergroup) and the receiver. The catalog is saved first so the distribution
     * references a row that already has its id.
     */
    private static DynamicObject catalog(String number, DynamicObject model, String type, DynamicObject users) {
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_taskcatalog");
        catalog.set("number", number);
        catalog.set("model", model);
        SaveServiceHelper.save(new DynamicObject[] { catalog });
        DynamicObject dis = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        dis.set("taskcatalog", catalog);
        DynamicObject row = dis.getDynamicObjectCollection("userdisentry").addNew();
        row.set("etype", type);
        row.set("eusers", users);
        SaveServiceHelper.save(new DynamicObject[] { dis });
        return catalog;
    }

    /**
     * Saves a task config under the catalog with the given name and task type and returns it.
     */
    private static DynamicObject task(DynamicObject catalog, String name, String type) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_taskconfig");
        task.set("name", name);
        task.set("taskcatalog", catalog);
        task.set("tasktype", type);
        SaveServiceHelper.save(new DynamicObject[] { task });
        return task;
    }

    /**
     * Adds one status row for the task; a task may get several, as R1 does.
     */
    private static void status(DynamicObject task, String taskStatus) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_taskstatus");
        row.set("reporttask", task);
        row.set("taskstatus", taskStatus);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }
}
