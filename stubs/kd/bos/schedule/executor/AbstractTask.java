// Stand-in for the host platform: the base of a task class that a job runs with a context and a parameter map.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private static final Log LOG = LogFactory.getLog(AbstractTask.class);

    private MessageHandler messageHandler;
    private TaskInfo taskInfo;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Called by the runner before execute. */
    void attach(MessageHandler handler, TaskInfo info) {
        this.messageHandler = handler;
        this.taskInfo = info;
    }

    public MessageHandler getMessageHandle() {
        return messageHandler;
    }

    public MessageHandler getMessageHandler() {
        return getMessageHandle();
    }

    /** Reports how far the task is (0-100) and what it does now; a Map as third argument is fed back as custom data. */
    public void feedbackProgress(int progress, String desc, Object customData) {
        MessageHandler handler = getMessageHandle();
        if (handler != null) {
            MessageInfo msg = new MessageInfo();
            msg.setProgress(progress);
            msg.setContent(desc);
            handler.sendMessage(msg);
        } else if (taskInfo != null) {
            taskInfo.setProgress(progress);
            taskInfo.setDesc(desc);
        }
        LOG.info("task {} {}% {}", getClass().getSimpleName(), progress, desc);
        if (customData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) customData;
            feedbackCustomdata(data);
        }
    }

    /** Hands data to whoever waits for the task; it comes back as the TaskInfo's data (JSON). */
    public void feedbackCustomdata(Map<String, Object> data) {
        if (taskInfo != null) {
            synchronized (taskInfo) {
                taskInfo.setData(JSON.toJSONString(data));
            }
        }
    }

    public void stop() throws KDException {
        stopped = true;
    }

    protected boolean isStop() {
        return stopped;
    }

    /** Ends the task with an exception once a stop was asked for. */
    protected void checkIsStop() {
        if (stopped) {
            throw new KDException(new ErrorCode("TaskStopped", "The task was stopped."));
        }
    }
}
