// Stand-in for the host platform: runs a job's task class with a context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;

/**
 * Runs the task on a worker thread under a copy of the caller's request context (with the job's
 * language), waits for it, and returns its TaskInfo: ended, with the progress and data the task fed
 * back, and marked failed with the error message when execute threw.
 */
public final class TaskRunner {
    private static final Log LOG = LogFactory.getLog(TaskRunner.class);

    private TaskRunner() {
    }

    /** Runs the task class as a real-time job with the parameters (how the launcher runs a task). */
    public static TaskInfo run(String taskClassName, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setId(UUID.randomUUID().toString());
        job.setName(taskClassName);
        job.setJobType(kd.bos.schedule.api.JobType.REALTIME);
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        return run(job);
    }

    public static TaskInfo run(JobInfo job) {
        final TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(job.getId());
        final RequestContext rc = RequestContext.getOrCreate().copy();
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang());
        }
        final Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
        final AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            info.setFailed(true);
            info.setErrorMessage("cannot create task " + job.getTaskClassname() + ": " + e);
            info.setTaskEnd(true);
            return info;
        }
        task.attach(new RealtimeJobHandler(job.getId(), info), info);
        Thread worker = new Thread(() -> {
            RequestContext.set(rc);
            try {
                task.execute(RequestContext.get(), params);
            } catch (RuntimeException | Error e) {
                LOG.error("task " + job.getTaskClassname() + " failed", e);
                synchronized (info) {
                    info.setFailed(true);
                    info.setErrorMessage(e.getMessage());
                }
            }
        }, "task-" + info.getId());
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            try {
                task.stop();
            } catch (RuntimeException ignored) {
                // the task is told to stop; its own error does not matter here
            }
        }
        synchronized (info) {
            info.setTaskEnd(true);
        }
        return info;
    }
}
