/*
 * Runs TaskScheduleHelper against the platform's scheduling entities sch_schedule, sch_job and
 * sch_taskdefine. createSchedule makes one schedule and one job per task record. The schedule is
 * planned by a cron text built from the begin time, or else the end time, and job parameters tell
 * the job which run it is. updateTaskRecordEndTime moves only end-run schedules, and
 * deleteSchedule removes a schedule together with its job. Each test first registers a task
 * definition for TaskRecordTask, which createSchedule needs, and removes it afterwards.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.task.TaskRecordTask;

public class TaskScheduleHelperTest {

    private static Date at(int year, int month, int day, int hour, int minute, int second) {
        // Months are given 1-based here and shifted for GregorianCalendar, whose months start at
        // 0.
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Before
    public void registerTaskClass() {
        // Any earlier definition for the same class is removed first, so only one exists during
        // the test.
        QFilter f = new QFilter("classname", "=", TaskRecordTask.class.getName());
        DeleteServiceHelper.delete("sch_taskdefine", f.toArray());
        DynamicObject def = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
        // The id is a text made from a prefix and a generated long.
        def.set("id", "TD" + EntityStore.genLongId());
        def.set("number", "bcm_taskrecord");
        def.set("classname", TaskRecordTask.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{def});
    }

    @After
    public void unregisterTaskClass() {
        // Deleting by number also removes a definition whose class name a test has changed.
        DeleteServiceHelper.delete("sch_taskdefine", new QFilter("number", "=", "bcm_taskrecord").toArray());
    }

    private static Map<String, String> jobParams(DynamicObject job) {
        Map<String, String> m = new HashMap<>();
        // Each job parameter is one row of entryentity holding a name and a value.
        for (DynamicObject row : job.getDynamicObjectCollection("entryentity")) {
            m.put(row.getString("paramname"), row.getString("paramvalue"));
        }
        return m;
    }

    private static DynamicObject schedule(String id) {
        return BusinessDataServiceHelper.loadSingle(id, "sch_schedule");
    }

    private static DynamicObject jobOf(DynamicObject schedule) {
        // The schedule refers to its job through job.id.
        return BusinessDataServiceHelper.loadSingle(schedule.getString("job.id"), "sch_job");
    }

    // ---- dateToCron

    @Test
    public void cronHoldsSecondMinuteHourDayAndMonth() {
        // The fields are second, minute, hour, day of month and month, followed by "?" for the day
        // of week, with no year and no leading zeros, so a midnight hour appears as 0.
        assertEquals("50 50 10 7 8 ?", TaskScheduleHelper.dateToCron(at(2024, 8, 7, 10, 50, 50)));
        assertEquals("0 5 0 31 12 ?", TaskScheduleHelper.dateToCron(at(2024, 12, 31, 0, 5, 0)));
    }

    // ---- createSchedule: one schedule and job per task record

    @Test
    public void beginTimeIsPlannedAndExpiryIsAnHourAfterTheEnd() {
        long record = EntityStore.genLongId();
        String id = TaskScheduleHelper.createSchedule(record, at(2030, 3, 1, 9, 0, 0), at(2030, 3, 1, 18, 30, 0));
        DynamicObject s = schedule(id);
        // Names are built from the record id, with SKDP for the schedule and SKDJ for its job.
        assertEquals("cm_bcm_taskrecord_" + record + "_SKDP_S", s.getString("number"));
        assertEquals("0 0 9 1 3 ?", s.getString("plan"));
        // The schedule expires an hour after the end time, so an end at 18:30 gives 19:30.
        assertEquals(at(2030, 3, 1, 19, 30, 0), s.getDate("endtime"));
        DynamicObject job = jobOf(s);
        assertEquals("cm_bcm_taskrecord_" + record + "_SKDJ_S", job.getString("number"));
        assertEquals(TaskRecordTask.class.getName(), job.getString("classname"));
        Map<String, String> p = jobParams(job);
        assertEquals(String.valueOf(record), p.get(TaskScheduleHelper.TaskRecordId));
        // A begin time, when given, makes this a begin run even though an end time is also set.
        assertEquals(TaskScheduleHelper.OperateBegin, p.get(TaskScheduleHelper.Operate));
    }

    @Test
    public void endTimeAloneMakesAnEndRun() {
        long record = EntityStore.genLongId();
        String id = TaskScheduleHelper.createSchedule(record, null, at(2030, 5, 2, 8, 0, 0));
        DynamicObject s = schedule(id);
        assertEquals("0 0 8 2 5 ?", s.getString("plan"));
        // Without a begin time, the plan comes from the end time and the job is marked as an end
        // run.
        assertEquals(TaskScheduleHelper.OperateEnd, jobParams(jobOf(s)).get(TaskScheduleHelper.Operate));
    }

    @Test
    public void secondCallForTheSameRecordReturnsTheSameSchedule() {
        long record = EntityStore.genLongId();
        String first = TaskScheduleHelper.createSchedule(record, at(2030, 3, 1, 9, 0, 0), null);
        String second = TaskScheduleHelper.createSchedule(record, at(2031, 1, 1, 9, 0, 0), null);
        assertEquals(first, second);
        // The existing schedule is returned unchanged: its plan still holds the first begin time,
        // not the second.
        assertEquals("0 0 9 1 3 ?", schedule(first).getString("plan"));
    }

    @Test
    public void noTimesGiveNoSchedule() {
        // With neither time there is nothing to plan, and an empty id comes back.
        assertEquals("", TaskScheduleHelper.createSchedule(EntityStore.genLongId(), null, null));
    }

    @Test(expected = KDBizException.class)
    public void missingTaskClassIsAnError() {
        // the scheduler's definitions name another class (none at all: the stand-in answers those the host settings declare)
        DynamicObject def = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "id,number,classname", new QFilter("number", "=", "bcm_taskrecord").toArray());
        // With no definition left naming TaskRecordTask, createSchedule throws KDBizException.
        def.set("classname", "kd.fi.bcm.task.OtherTask");
        SaveServiceHelper.save(new DynamicObject[]{def});
        TaskScheduleHelper.createSchedule(EntityStore.genLongId(), new Date(), null);
    }

    // ---- updateTaskRecordEndTime: only schedules already armed for their end run

    @Test
    public void onlyEndRunSchedulesTakeTheNewEndTime() {
        String begin = TaskScheduleHelper.createSchedule(EntityStore.genLongId(), at(2030, 3, 1, 9, 0, 0), at(2030, 3, 2, 9, 0, 0));
        String end = TaskScheduleHelper.createSchedule(EntityStore.genLongId(), null, at(2030, 3, 2, 9, 0, 0));
        // Both schedules share the same end time, but only the end-run one is moved.
        TaskScheduleHelper.updateTaskRecordEndTime(Arrays.asList(begin, end), at(2030, 4, 4, 12, 0, 0));
        assertEquals("0 0 9 1 3 ?", schedule(begin).getString("plan"));
        assertEquals("0 0 12 4 4 ?", schedule(end).getString("plan"));
        // The moved schedule's expiry again falls one hour after the new end, so 12:00 gives
        // 13:00.
        assertEquals(at(2030, 4, 4, 13, 0, 0), schedule(end).getDate("endtime"));
    }

    // ---- deleteSchedule: schedule and job go together

    @Test
    public void deletingAScheduleDeletesItsJob() {
        String id = TaskScheduleHelper.createSchedule(EntityStore.genLongId(), at(2030, 3, 1, 9, 0, 0), null);
        String jobId = schedule(id).getString("job.id");
        TaskScheduleHelper.deleteSchedule(id);
        assertNull(schedule(id));
        // The job is queried by its own id because the schedule that pointed to it is gone.
        assertEquals(0, QueryServiceHelper.query("sch_job", "id", new QFilter("id", "=", jobId).toArray()).size());
        TaskScheduleHelper.deleteSchedule("");
        // An empty id and an empty set are accepted without error.
        TaskScheduleHelper.deleteSchedule(Collections.<String>emptySet());
    }

    @Test
    public void jobParamsAreRebuiltFromTheMap() {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        Map<String, Object> p = new HashMap<>();
        p.put("a", 1);
        TaskScheduleHelper.setJobParams(job, p);
        p.put("b", "x");
        TaskScheduleHelper.setJobParams(job, p);
        TaskScheduleHelper.setJobParams(job, new HashMap<String, Object>());
        // The two-key map leaves two rows, and the later call with an empty map does not remove
        // them.
        assertEquals(2, job.getDynamicObjectCollection("entryentity").size());
        // The params text field is filled as well as the rows.
        assertNotNull(job.getString("params"));
        assertEquals("1", jobParams(job).get("a"));
    }
}
