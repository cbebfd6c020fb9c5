// Stand-in for the host platform: kinds of scheduled jobs.
package kd.bos.schedule.api;

public enum JobType {
    /** Run at once for the user who asked for it. */
    REALTIME,
    /** A business job run by a schedule. */
    BIZ
}
