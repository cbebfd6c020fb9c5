/*
 * Runs three scheduled cleanup tasks through a JobHost, the way the scheduler would. Each test
 * seeds rows, either by raw SQL into the tables or by saving entities through the ORM. It then
 * starts the task with a "task <class>" command and checks which rows are left. The host is signed
 * in fresh before each test. After each test, the two SQL-seeded tables are emptied before the
 * host itself is restored.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/** The cleanup tasks of kd.fi.bcm.task, run as the scheduler runs them (the launcher's task command). */
public class CleanupTaskJobTest {
    /**
     * Set in signIn for each test; run, printed and restore all go through it.
     */
    private JobHost host;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
    }

    @After
    public void restore() {
        // Empties the tables the tests fill with plain SQL, so rows from one test never reach the
        // next.
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis");
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_functionpermlog");
        host.restore();
    }

    /** TaskCreateDisCleanTask: task creation records older than a day go, newer ones stay. */
    @Test
    public void taskCreateRecordsOlderThanADayAreDeleted() {
        // Both rows are timed from one clock reading. Row 1 is 172,800,000 ms (two days) old and
        // row 2 is 3,600,000 ms (one hour) old, which puts them on either side of the one-day
        // cutoff.
        long now = System.currentTimeMillis();
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_taskcreate_dis (fid, fcreatetime) values (?, ?)",
                new Object[] { 1L, new Timestamp(now - 2L * 24 * 3600 * 1000) });
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_taskcreate_dis (fid, fcreatetime) values (?, ?)",
                new Object[] { 2L, new Timestamp(now - 3600 * 1000) });

        host.run("task kd.fi.bcm.task.TaskCreateDisCleanTask");

        // The host's printed output is the failure message, so a failing run shows what the task
        // printed.
        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.TaskCreateDisCleanTask"));
        List<Long> left = DB.query(BCMConstant.DBROUTE, "select fid from t_bcm_taskcreate_dis order by fid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        // Ordered by fid, so only [2] passes: the one-hour-old row stays and the two-day-old row
        // is gone.
        assertEquals("[2]", left.toString());
    }

    /** PermLogAutoCleanPlugin: past 50000 function permission log rows, the oldest rows are deleted. */
    @Test
    public void permissionLogIsTrimmedToTheNewestRows() {
        // Each row's time is base plus id seconds, so lower ids are older. Even id 50002 lies
        // about 49,998 seconds in the past.
        long base = System.currentTimeMillis() - 100000L * 1000;
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= 50002; id++) {
            rows.add(new Object[] { id, new Timestamp(base + id * 1000) });
        }
        // 50002 rows is two past the 50000 limit, so ids 1 and 2 are the oldest surplus.
        DB.executeBatch(BCMConstant.DBROUTE, "insert into t_bcm_functionpermlog (fid, fmodifytime) values (?, ?)", rows);
        List<DynamicObject> logs = new ArrayList<>();
        // Ids 1 to 3 are saved again through the bcm_functionpermlog entity with the same times.
        // The checks below query that entity for them.
        for (long id = 1; id <= 3; id++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
            log.set("id", id);
            log.set("modifytime", new Timestamp(base + id * 1000));
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));

        host.run("task kd.fi.bcm.task.PermLogAutoCleanPlugin");

        assertFalse(QueryServiceHelper.exists("bcm_functionpermlog", new QFilter[] { new QFilter("id", "in", new Long[] { 1L, 2L }) }));
        // Id 3 is the oldest row that must stay.
        assertTrue(QueryServiceHelper.exists("bcm_functionpermlog", new QFilter[] { new QFilter("id", "=", 3L) }));
    }

    /** DeletedOutEntityMainCleanTaskPlugin: member permissions of user groups that no longer exist are deleted. */
    @Test
    public void permissionsOfDeletedUserGroupsAreDeleted() {
        // G2 is deleted below, which leaves its permission row pointing at a missing group. G1's
        // row and the user's row, whose usertype is different, must both survive.
        DynamicObject kept = named("bos_usergroup", "G1");
        DynamicObject gone = named("bos_usergroup", "G2");
        DynamicObject user = named("bos_user", "U1");
        Object groupRow = perm("bos_usergroup", kept);
        Object orphanRow = perm("bos_usergroup", gone);
        Object userRow = perm("bos_user", user);
        DeleteServiceHelper.delete("bos_usergroup", new QFilter[] { new QFilter("id", "=", gone.getPkValue()) });

        // The mainTableName argument names the table the task scans.
        host.run("task kd.fi.bcm.task.DeletedOutEntityMainCleanTaskPlugin mainTableName=bcm_memberperm");

        assertFalse("permission of the deleted group removed",
                QueryServiceHelper.exists("bcm_memberperm", new QFilter[] { new QFilter("id", "=", orphanRow) }));
        assertTrue(QueryServiceHelper.exists("bcm_memberperm", new QFilter[] { new QFilter("id", "in", new Object[] { groupRow, userRow }) }));
        // Exactly two rows remain: G1's and the user's.
        assertEquals(2, QueryServiceHelper.query("bcm_memberperm", "id", new QFilter[0]).size());
    }

    /**
     * Saves a new entity carrying only a number and returns the saved object, so it can be set as
     * a permission's users value.
     */
    private static DynamicObject named(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /**
     * Returns the saved row's primary key, which the assertions then filter on.
     */
    private static Object perm(String userType, DynamicObject users) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
        row.set("usertype", userType);
        row.set("users", users);
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row.getPkValue();
    }
}
