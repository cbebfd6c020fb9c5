// Stand-in for the host platform: the handler of a real-time job: it keeps the task's progress and data in its TaskInfo.
package kd.bos.schedule.server.realtime;

import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskInfo;

public class RealtimeJobHandler extends AbstractJobHandler {
    private final TaskInfo taskInfo;

    public RealtimeJobHandler(String jobId, TaskInfo taskInfo) {
        super(jobId, taskInfo.getId());
        this.taskInfo = taskInfo;
    }

    @Override
    public void sendMessage(MessageInfo message) {
        convertMessage(message);
        synchronized (taskInfo) {
            taskInfo.setProgress(message.getProgress());
            taskInfo.setDesc(message.getContent());
        }
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
