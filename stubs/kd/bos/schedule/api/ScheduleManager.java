// Stand-in for the host platform: the scheduler service, told when stored schedules and jobs change.
package kd.bos.schedule.api;

public interface ScheduleManager {
    void afterAddSchedule(String scheduleId);

    void afterUpdateSchedule(String scheduleId);

    void afterDeleteSchedule(String scheduleId);

    void afterUpdateJob(String jobId);

    void afterDeleteJob(String jobId);

    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);

    void enableJob(String jobId);

    void disableJob(String jobId);
}
