// Stand-in for the host platform: the scheduler's in-process state: which schedules and jobs it knows and has enabled.
package kd.bos.schedule.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalScheduleManager implements ScheduleManager {
    private static final Log LOG = LogFactory.getLog(LocalScheduleManager.class);

    /** Schedule id to enabled. */
    private final Map<String, Boolean> schedules = new ConcurrentHashMap<>();
    /** Job id to enabled. */
    private final Map<String, Boolean> jobs = new ConcurrentHashMap<>();

    @Override
    public void afterAddSchedule(String scheduleId) {
        schedules.put(scheduleId, Boolean.TRUE);
        LOG.info("schedule {} added", scheduleId);
    }

    @Override
    public void afterUpdateSchedule(String scheduleId) {
        schedules.putIfAbsent(scheduleId, Boolean.TRUE);
        LOG.info("schedule {} updated", scheduleId);
    }

    @Override
    public void afterDeleteSchedule(String scheduleId) {
        schedules.remove(scheduleId);
        LOG.info("schedule {} deleted", scheduleId);
    }

    @Override
    public void afterUpdateJob(String jobId) {
        jobs.putIfAbsent(jobId, Boolean.TRUE);
        LOG.info("job {} updated", jobId);
    }

    @Override
    public void afterDeleteJob(String jobId) {
        jobs.remove(jobId);
        LOG.info("job {} deleted", jobId);
    }

    @Override
    public void enableSchedule(String scheduleId) {
        schedules.put(scheduleId, Boolean.TRUE);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        schedules.put(scheduleId, Boolean.FALSE);
    }

    @Override
    public void enableJob(String jobId) {
        jobs.put(jobId, Boolean.TRUE);
    }

    @Override
    public void disableJob(String jobId) {
        jobs.put(jobId, Boolean.FALSE);
    }

    /** The enabled schedules, for a look at the scheduler's state. */
    public Set<String> getEnabledSchedules() {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        schedules.forEach((id, on) -> {
            if (on) {
                ids.add(id);
            }
        });
        return Collections.unmodifiableSet(ids);
    }
}
