// Stand-in for the host platform: a message handler that belongs to one job and task.
package kd.bos.schedule.api;

public abstract class AbstractJobHandler implements MessageHandler {
    private final String jobId;
    private final String taskId;

    protected AbstractJobHandler(String jobId, String taskId) {
        this.jobId = jobId;
        this.taskId = taskId;
    }

    /** Tags the message with this handler's job and task ids. */
    public MessageInfo convertMessage(MessageInfo message) {
        message.setId(jobId);
        message.setTaskId(taskId);
        return message;
    }
}
